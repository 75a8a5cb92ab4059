/*
 * Serializable status of a staged offer: its bundle id, title and icon, running and maximum credit
 * totals, the last stage finished and the stage still pending. Both stages are PendingStage
 * objects, so a caller can ask the pending one for secondsToUnlock.
 */
package net.telrerio.android.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class StatusStage implements Serializable {

	@SerializedName("bundle_id")
	private String bundleId;
	private String title;
	private String icon;
	@SerializedName("last_completed_stage")
	private PendingStage lastCompletedStage;
	/**
	 * Kept as a string, not a number, so any arithmetic on it needs parsing first; the same holds
	 * for maximumCredits.
	 */
	@SerializedName("total_credits")
	private String totalCredits;
	@SerializedName("maximum_credits")
	private String maximumCredits;
	/**
	 * Same type as lastCompletedStage; either stays null when its JSON key is absent.
	 */
	@SerializedName("pending_stage")
	private PendingStage pendingStage;

	public StatusStage() {
		super();
	}

	/**
	 * Takes pendingStage before maximumCredits, an order unlike the fields', so check argument
	 * positions when calling it.
	 */
	public StatusStage(final String bundleId, final String title, final String icon, final PendingStage lastCompletedStage, final String totalCredits, final PendingStage pendingStage, final String maximumCredits) {
		super();
		this.bundleId = bundleId;
		this.title = title;
		this.icon = icon;
		this.lastCompletedStage = lastCompletedStage;
		this.totalCredits = totalCredits;
		this.pendingStage = pendingStage;
		this.maximumCredits = maximumCredits;
	}

	public String getBundleId() {
		return bundleId;
	}

	public String getTitle() {
		return title;
	}

	public String getIcon() {
		return icon;
	}

	public PendingStage getLastCompletedStage() {
		return lastCompletedStage;
	}

	public String getTotalCredits() {
		return totalCredits;
	}

	public PendingStage getPendingStage() {
		return pendingStage;
	}

	public void setBundleId(final String bundleId) {
		this.bundleId = bundleId;
	}

	public void setTitle(final String title) {
		this.title = title;
	}

	public void setIcon(final String icon) {
		this.icon = icon;
	}

	public void setLastCompletedStage(final PendingStage lastCompletedStage) {
		this.lastCompletedStage = lastCompletedStage;
	}

	public void setTotalCredits(final String totalCredits) {
		this.totalCredits = totalCredits;
	}

	public void setPendingStage(final PendingStage pendingStage) {
		this.pendingStage = pendingStage;
	}

	public String getMaximumCredits() {
		return maximumCredits;
	}

	public void setMaximumCredits(final String maximumCredits) {
		this.maximumCredits = maximumCredits;
	}
}
