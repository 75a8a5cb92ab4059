package net.telrerio.android.model;

import java.util.ArrayList;

/**
 * The gift cards of a country: the rewards with their cards, and the top rewards.
 */
public class RewardList {

	ArrayList<Reward> rewards;
	ArrayList<Reward> topRewards;

	public ArrayList<Reward> getRewards() {
		return rewards;
	}

	public ArrayList<Reward> getTopRewards() {
		return topRewards;
	}
}
