/*
 * The version check's answer: whether to update, the current version, and the update address.
 */
package net.telrerio.android.model;

public class ValidVersionData {

	boolean update;
	String currentVersion;
	String updateUrl;

	public boolean isUpdate() {
		return update;
	}

	public String getCurrentVersion() {
		return currentVersion;
	}

	public String getUpdateUrl() {
		return updateUrl;
	}
}
