/*
 * Serializable state of one gift-box day: whether it can be redeemed, a countdown, the credits it
 * gives, and a boost with its own countdown and factor.
 */
package net.telrerio.android.model;

import java.io.Serializable;

public class GiftBox implements Serializable {
	int     day;
	boolean redeemable;
	int     countdown;
	int     credits;
	int     boost_countdown;
	/**
	 * A float, unlike the integer boost in GiftBoxReward, so fractional values such as 1.5 fit.
	 */
	float   boost_factor;

	public int getDay() {
		return day;
	}

	public void setDay(int day) {
		this.day = day;
	}

	public boolean isRedeemable() {
		return redeemable;
	}

	public void setRedeemable(boolean redeemable) {
		this.redeemable = redeemable;
	}

	public int getCountdown() {
		return countdown;
	}

	public void setCountdown(int countdown) {
		this.countdown = countdown;
	}

	public int getCredits() {
		return credits;
	}

	public void setCredits(int credits) {
		this.credits = credits;
	}

	public int getBoost_countdown() {
		return boost_countdown;
	}

	public void setBoost_countdown(int boost_countdown) {
		this.boost_countdown = boost_countdown;
	}

	public float getBoost_factor() {
		return boost_factor;
	}

	public void setBoost_factor(float boost_factor) {
		this.boost_factor = boost_factor;
	}
}
