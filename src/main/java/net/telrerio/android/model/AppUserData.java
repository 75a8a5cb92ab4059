package net.telrerio.android.model;

import java.util.ArrayList;

/**
 * The answer of the user endpoints: the user with the state that comes with it.
 */
public class AppUserData {

	AppUser user;
	ArrayList<Banner> banners;
	ArrayList<Test> activeTestGroups;
	ArrayList<Offer> uncollectedOffers;
	String fbLoginErrorMessage;

	public AppUser getUser() {
		return user;
	}

	public ArrayList<Banner> getBanners() {
		return banners;
	}

	public ArrayList<Test> getActiveTestGroups() {
		return activeTestGroups;
	}

	public ArrayList<Offer> getUncollectedOffers() {
		return uncollectedOffers;
	}

	public String getFbLoginErrorMessage() {
		return fbLoginErrorMessage;
	}
}
