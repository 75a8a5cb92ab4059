package net.telrerio.android.model;

import java.io.Serializable;

/**
 * The video-on-demand placement: its reward, and the cooldown in seconds after the number of
 * videos that starts it.
 */
public class VideoOnDemandParams implements Serializable {

	int cooldown;
	int cooldown_completions;
	float reward_value;

	public int getCooldown() {
		return cooldown;
	}

	public int getCooldown_completions() {
		return cooldown_completions;
	}

	public float getReward_value() {
		return reward_value;
	}
}
