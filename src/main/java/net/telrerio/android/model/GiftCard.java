package net.telrerio.android.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

import java.io.Serializable;

/**
 * A gift card of a reward: on sale in the rewards list, or reserved by the user with its state and
 * code. Gson reads it by field name in snake case, Jackson by the names given here.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GiftCard implements Serializable {

	@JsonProperty("id")
	int id;
	@JsonProperty("name")
	String name;
	@JsonProperty("credits")
	int credits;
	@JsonProperty("icon_monochrome")
	String iconMonochrome;
	@JsonProperty("color")
	String color;
	@JsonProperty("sold")
	Boolean sold;
	@JsonProperty("code")
	String code;
	@JsonProperty("state")
	String state;
	@JsonProperty("reserved_at")
	String reservedAt;
	@JsonProperty("redeem_link")
	String redeemLink;
	@JsonProperty("icon")
	String icon;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getCredits() {
		return credits;
	}

	public void setCredits(int credits) {
		this.credits = credits;
	}

	public String getIconMonochrome() {
		return iconMonochrome;
	}

	public void setIconMonochrome(String iconMonochrome) {
		this.iconMonochrome = iconMonochrome;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public Boolean isSold() {
		return sold;
	}

	public void setSold(Boolean sold) {
		this.sold = sold;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getState() {
		return state;
	}

	public String getReservedAt() {
		return reservedAt;
	}

	public String getRedeemLink() {
		return redeemLink;
	}

	public String getIcon() {
		return icon;
	}
}
