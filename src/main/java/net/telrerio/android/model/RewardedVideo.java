package net.telrerio.android.model;

import java.io.Serializable;
import java.util.HashMap;

/**
 * A video intent the server made for the user: its id, its placement and the reward for watching
 * the video.
 */
public class RewardedVideo implements Serializable {

	String id;
	String placement;
	HashMap<String, Object> reward;
	HashMap<String, Object> requestParams;

	public String getId() {
		return id;
	}

	public String getPlacement() {
		return placement;
	}

	public HashMap<String, Object> getReward() {
		return reward;
	}

	/** What the video network needs to play the video and report it watched. */
	public HashMap<String, Object> getRequestParams() {
		return requestParams;
	}
}
