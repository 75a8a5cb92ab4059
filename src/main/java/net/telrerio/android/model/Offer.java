/*
 * Models one offer as read from JSON through Gson, with field defaults that stand when a key is
 * absent. It derives display data from its fields: a category position, a label string resource, a
 * star rating and a start-offer flag read from the quality tags. An instance can also stand in for
 * a banner slot. equalsUncollected compares two offers by title, credits and icon.
 */
package net.telrerio.android.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.telrerio.android.R;
import net.telrerio.android.ui.common.Constants;

public class Offer implements Serializable {

	private String id;
	private String provider;
	private String title;
	@SerializedName("display_title")
	private String displayTitle;
	/**
	 * -1 marks credits as unset; equalsUncollected treats two unset values as equal.
	 */
	private int credits = -1;
	private float price;
	private String requiredActions;
	private String icon;
	private String link;
	public int borders;
	@SerializedName("time_to_payout")
	private int timeToPayout;
	/**
	 * Defaults to true; setInApp also maps null back to true.
	 */
	@SerializedName("in_app")
	private Boolean inApp = true;
	private Boolean promoted = false;
	@SerializedName("boosted_credits")
	private int boostedCredits = 0;
	@SerializedName("pixel_url")
	private String pixelUrl;
	@SerializedName("show_detail")
	private boolean showDetail;
	private int payoutBoost;
	@SerializedName("security_token")
	private String securityToken;
	private int userCredits;
	private String type;
	/**
	 * Set to true by the Banner constructor; the full constructor takes it as an argument.
	 */
	private Boolean isBannerPlaceholder = false;
	private Banner banner = null;
	@SerializedName("bundle_id")
	private String bundleId;
	/**
	 * Free-form tags from the quality_tags key; getStars and isStartOffer scan them by substring.
	 */
	@SerializedName("quality_tags")
	ArrayList<String> qualityTags;
	@SerializedName("video_url")
	private String videoUrl;

	private Map<String, Object> unknownParameters;

	/**
	 * This constructor allocates an empty tag list, so getStars returns -1 and isStartOffer
	 * returns false until tags arrive.
	 */
	public Offer() {
		super();
		unknownParameters = new HashMap<>(20);
		qualityTags = new ArrayList<>();
	}

	/**
	 * Leaves qualityTags null; the tag readers check for null and then report -1 and false.
	 */
	public Offer(String id, String provider, String title, int credits, float price, String requiredActions, String icon, String link, Boolean inApp) {
		super();
		this.id = id;
		this.provider = provider;
		this.title = title;
		this.credits = credits;
		this.price = price;
		this.requiredActions = requiredActions;
		this.icon = icon;
		this.link = link;
		this.inApp = inApp;
		unknownParameters = new HashMap<>(20);
	}

	public Offer(String id, String provider, String title, String displayTitle, int credits, float price, String requiredActions, String icon, String link, int timeToPayout, Boolean inApp, Boolean promoted, int boostedCredits, String pixelUrl, boolean showDetail, int payoutBoost, String securityToken, int userCredits, String type, Boolean isBannerPlaceholder, Banner banner, String bundleId, ArrayList<String> qualityTags, String videoUrl) {
		super();
		this.id = id;
		this.provider = provider;
		this.title = title;
		this.displayTitle = displayTitle;
		this.credits = credits;
		this.price = price;
		this.requiredActions = requiredActions;
		this.icon = icon;
		this.link = link;
		this.timeToPayout = timeToPayout;
		this.inApp = inApp;
		this.promoted = promoted;
		this.boostedCredits = boostedCredits;
		this.pixelUrl = pixelUrl;
		this.showDetail = showDetail;
		this.payoutBoost = payoutBoost;
		this.securityToken = securityToken;
		this.userCredits = userCredits;
		this.type = type;
		this.isBannerPlaceholder = isBannerPlaceholder;
		this.banner = banner;
		this.bundleId = bundleId;
		this.qualityTags = qualityTags;
		this.videoUrl = videoUrl;
		unknownParameters = new HashMap<>(20);
	}

	/**
	 * Builds a placeholder that carries only a banner; the other fields keep their initializer
	 * defaults, with credits at -1 and inApp true.
	 */
	public Offer(Banner banner) {
		super();
		isBannerPlaceholder = true;
		this.banner = banner;

	}

	public String getIcon() {
		if ((icon.contains("assets/front/fb-like_offer_icon.png") || icon.contains("assets/front/invite-icon-twitter.png")) && icon.startsWith("http://")) {
			icon = icon.replace("http://", "https://");
		}
		return icon;
	}

	public void setIcon(final String icon) {
		this.icon = icon;
	}

	public String getProvider() {
		return provider;
	}

	public void setProvider(final String provider) {
		this.provider = provider;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(final String title) {
		this.title = title;
	}

	public int getCredits() {
		return credits;
	}

	public void setCredits(final int credits) {
		this.credits = credits;
	}

	public String getLink() {
		return link;
	}

	public void setLink(final String link) {
		this.link = link;
	}

	public String getId() {
		return id;
	}

	public void setId(final String id) {
		this.id = id;
	}

	public float getPrice() {
		return price;
	}

	public void setPrice(final int price) {
		this.price = price;
	}

	public String getRequiredActions() {
		return requiredActions;
	}

	public void setRequiredActions(final String requiredActions) {
		this.requiredActions = requiredActions;
	}

	public void setPromoted(final Boolean promoted) {
		this.promoted = promoted;
	}

	public void setBoostedCredits(final int boostedCredits) {
		this.boostedCredits = boostedCredits;
	}

	public void setPayoutBoost(final int payoutBoost) {
		this.payoutBoost = payoutBoost;
	}

	public void setSecurityToken(final String securityToken) {
		this.securityToken = securityToken;
	}

	public void setUserCredits(final int userCredits) {
		this.userCredits = userCredits;
	}

	public String getSecurityToken() {
		return securityToken;
	}

	public int getPayoutBoost() {
		return payoutBoost;
	}

	public int getBoostedCredits() {
		return boostedCredits;
	}

	public Boolean getPromoted() {
		return promoted;
	}

	public int getUserCredits() {
		return userCredits;
	}

	public Boolean getInApp() {
		return inApp;
	}

	public void setInApp(final Boolean inApp) {
		this.inApp = inApp;
		// Null is replaced by true, matching the field's default.
		if (inApp == null) {
			this.inApp = true;
		}
	}

	public Boolean getIsBannerPlaceholder() {
		return isBannerPlaceholder;
	}

	public Banner getBanner() {
		return banner;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getPosition() {
		// Stays empty when type is null or matches none of the names below.
		String position = "";
		if (type != null) {
			// The names are checked in order with contains, so the first match wins: a type
			// containing both game and deal gives 1.
			if (type.contains(Constants.META_TYPE_VIDEO)) {
				position = "0";
			} else if (type.contains("game")) {
				position = "1";
			} else if (type.contains("registration")) {
				position = "2";
			} else if (type.contains("survey")) {
				position = "3";
			} else if (type.contains("deal")) {
				position = "4";
			} else if (type.contains("mixed")) {
				position = "5";
			}
		}
		return position;
	}

	public int getTypeTextId() {
		if (type != null) {
			// Downloads is tested before video, so a type containing both gets the offertype_cpi
			// label. Any other non-null type falls back to the task label.
			if (type.contains(Constants.META_TYPE_DOWNLOADS)) {
				return R.string.offertype_cpi;
			} else if (type.contains(Constants.META_TYPE_VIDEO)) {
				return R.string.offertype_video;
			} else {
				return R.string.offertype_task;
			}
		}
		// -1 means there is no type at all; it is not a resource id.
		return -1;
	}

	public String getBundleId() {
		return bundleId;
	}

	public void setBundleId(final String bundleId) {
		this.bundleId = bundleId;
	}

	public int getStars() {
		// set separates a parsed 0 from having no star tag, since both would leave stars at 0.
		boolean set = false;
		int stars = 0;
		if (qualityTags != null && !qualityTags.isEmpty()) {
			for (int i = 0; i < qualityTags.size(); i++) {
				// Every tag containing the stars marker is tried, and a later match overwrites an
				// earlier result.
				if (qualityTags.get(i).contains(Constants.QUALITY_TAG_STARS)) {
					try {
						// Reads the number before the first underscore: a matching tag whose
						// prefix is 4 yields 4. A non-numeric prefix throws, and the exception is
						// printed and the tag skipped.
						stars = Integer.valueOf(qualityTags.get(i).split("_")[0]);
						set = true;
					} catch (final Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		if (set) {
			return stars;
		} else {
			return -1;
		}
	}

	public Boolean isStartOffer() {
		// Stops at the first tag containing the start-offer marker; null tags are skipped.
		Boolean found = false;
		try {
			if (qualityTags != null && !qualityTags.isEmpty()) {
				for (final String qualityTag : qualityTags) {
					if (qualityTag != null && qualityTag.contains(Constants.QUALITY_TAG_START_OFFER)) {
						found = true;
						break;
					}
				}
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return found;
	}

	public String getVideoUrl() {
		return videoUrl;
	}

	public void setVideoUrl(final String videoUrl) {
		this.videoUrl = videoUrl;
	}

	/**
	 * Checks whether the given offer has the same title, credits and icon as this one.
	 */
	public boolean equalsUncollected(Object o) {
		if (o == null) {
			return false;
		}
		// Accepts an Offer or any subclass, then compares the three fields with null-safe checks.
		if (Offer.class.isAssignableFrom(o.getClass())) {
			Offer sComp = (Offer) o;
			// The credits test reduces to plain equality: if this offer's credits are -1 the
			// other's must also be -1, otherwise the numbers must match. Title and icon treat two
			// nulls as equal.
			if ((this.title == null ? sComp.title != null : !this.title.equals(sComp.title)) || (this.credits == -1 ? sComp.credits != -1 : this.credits != sComp.credits) || (this.icon == null ? sComp.icon != null : !this.icon.equals(sComp.icon))) {
				return false;
			}
			return true;
		}
		return false;
	}

	public void setQualityTags(final ArrayList<String> qualityTags) {
		this.qualityTags = qualityTags;
	}
}
