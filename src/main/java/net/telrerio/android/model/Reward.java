package net.telrerio.android.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A reward of the rewards list: a brand with its gift cards, or a top reward with its value.
 */
public class Reward implements Serializable {

	int id;
	String name;
	int credits;
	String iconMonochrome;
	String value;
	String currency;
	Boolean sold;
	String color;
	ArrayList<GiftCard> giftCards;

	public int getId() {
		return id;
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

	public String getIconMonochrome() {
		return iconMonochrome;
	}

	public String getValue() {
		return value;
	}

	public String getCurrency() {
		return currency;
	}

	public Boolean getSold() {
		return sold;
	}

	public String getColor() {
		return color;
	}

	public ArrayList<GiftCard> getGiftCards() {
		return giftCards;
	}

	public void setGiftCards(ArrayList<GiftCard> giftCards) {
		this.giftCards = giftCards;
	}
}
