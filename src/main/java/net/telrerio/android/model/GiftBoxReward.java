/*
 * Serializable record of what a gift-box day grants: the day number, credits, an integer boost and
 * that boost's countdown.
 */
package net.telrerio.android.model;

import java.io.Serializable;

public class GiftBoxReward implements Serializable {
	int day;
	int credits;
	/**
	 * A whole-number boost, whereas GiftBox keeps its boost_factor as a float.
	 */
	int boost;
	int boost_countdown;

	public int getDay() {
		return day;
	}

	public void setDay(int day) {
		this.day = day;
	}

	public int getCredits() {
		return credits;
	}

	public void setCredits(int credits) {
		this.credits = credits;
	}

	public int getBoost() {
		return boost;
	}

	public void setBoost(int boost) {
		this.boost = boost;
	}

	public int getBoost_countdown() {
		return boost_countdown;
	}

	public void setBoost_countdown(int boost_countdown) {
		this.boost_countdown = boost_countdown;
	}
}
