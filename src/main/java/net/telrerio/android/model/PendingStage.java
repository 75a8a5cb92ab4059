/*
 * Describes one stage of a multi-stage offer: its id, stage number, time to complete, credits and
 * action, plus an optional UTC start time. secondsToUnlock turns that start time into a countdown
 * measured against the device clock.
 */
package net.telrerio.android.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import net.telrerio.android.ui.common.ABOLog;

public class PendingStage implements Serializable {

	@SerializedName("uuid")
	private String uuid;
	@SerializedName("stage")
	private int stage;
	@SerializedName("seconds_to_complete")
	private int secondsToComplete;
	@SerializedName("credits")
	private int credits;
	@SerializedName("action")
	private String action;
	/**
	 * Kept as the raw string; secondsToUnlock parses it again on every call.
	 */
	@SerializedName("active_from")
	private String activeFrom;

	public PendingStage() {
		super();
	}

	public PendingStage(final String uuid, final int stage, final int secondsToComplete, final int credits, final String action) {
		super();
		this.uuid = uuid;
		this.stage = stage;
		this.secondsToComplete = secondsToComplete;
		this.credits = credits;
		this.action = action;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(final String uuid) {
		this.uuid = uuid;
	}

	public int getStage() {
		return stage;
	}

	public void setStage(final int stage) {
		this.stage = stage;
	}

	public int getSecondsToComplete() {
		return secondsToComplete;
	}

	public void setSecondsToComplete(final int secondsToComplete) {
		this.secondsToComplete = secondsToComplete;
	}

	public int getCredits() {
		return credits;
	}

	public void setCredits(final int credits) {
		this.credits = credits;
	}

	public String getAction() {
		return action;
	}

	public void setAction(final String action) {
		this.action = action;
	}

	public String getActiveFrom() {
		return activeFrom;
	}

	public void setActiveFrom(final String activeFrom) {
		this.activeFrom = activeFrom;
	}

	/**
	 * Returns the seconds left until the active-from time (UTC) is reached,
	 * or -1 if it is missing, unparseable or already passed.
	 */
	public int secondsToUnlock() {
		if (getActiveFrom() != null) {
			// Reads the current device time once, so the comparison and the subtraction use the
			// same instant.
			final Date actualTime = Calendar.getInstance().getTime();
			Date activeFromTime = null;

			try {
				// A new formatter is built on each call. The trailing Z is matched as a literal,
				// not read as an offset, so the time zone has to be set to UTC explicitly.
				final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
				dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
				activeFromTime = dateFormat.parse(getActiveFrom());
			} catch (ParseException e) {
				// A parse failure is logged and leaves activeFromTime null, which falls through to
				// -1.
				ABOLog.d("PendingStage", "ParseException" + e.getLocalizedMessage());
			}

			// after is strict, so a start time equal to now also yields -1.
			if (activeFromTime != null && activeFromTime.after(actualTime)) {
				// The millisecond difference is divided by 1000 and truncated: a start time 90,500
				// ms ahead returns 90.
				return (int) ((activeFromTime.getTime() - actualTime.getTime()) / 1000);
			}
		}

		return -1;
	}

}
