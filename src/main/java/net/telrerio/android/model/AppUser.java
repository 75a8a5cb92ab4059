/*
 * The user's account state: id, auth token, credits, country, invite details and Facebook link. It
 * is Serializable, so the whole object can be serialized at once.
 */
package net.telrerio.android.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The signed-in user as the server returns it under "user".
 */
public class AppUser implements Serializable {

	int id;
	String authToken;
	int credits;
	String countryCode;
	String inviteCode;
	boolean invitable;
	boolean connectedWithFacebook;
	/**
	 * getTabPositions hands out this same list, so changes through it alter the user.
	 */
	ArrayList<String> tabPositions;

	public int getId() {
		return id;
	}

	public String getAuthToken() {
		return authToken;
	}

	public int getCredits() {
		return credits;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public String getInviteCode() {
		return inviteCode;
	}

	public boolean getInvitable() {
		return invitable;
	}

	public boolean getConnectedWithFacebook() {
		return connectedWithFacebook;
	}

	public ArrayList<String> getTabPositions() {
		return tabPositions;
	}
}
