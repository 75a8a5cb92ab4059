package com.zendesk.sdk.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.zendesk.logger.Logger;
import com.zendesk.sdk.model.settings.MobileSettings;
import com.zendesk.sdk.network.impl.ZendeskGsonProvider;

import java.util.concurrent.TimeUnit;

/**
 * Class to help set and retrieve the mobile SDK settings for the configured Zendesk instance.
 *
 */
public class SdkSettingsStorage {

    private static final String LOG_TAG = "SdkSettingsStorage";

    private static final String PREFERENCES_FILE = "ZendeskConfigStorage";
    private static final String MOBILE_SETTINGS_KEY = "mobileconfiguration";
    private static final String MOBILE_SETTINGS_TIMESTAMP_KEY = "mobileconfigurationtimestamp";

    private final SharedPreferences mSharedPreferences;

    SdkSettingsStorage(Context context) {
        // Requires a non-null context. Unlike IdentityStorage, there is no null check here.
        this.mSharedPreferences = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
    }

    /**
     * Check if there are stored settings
     *
     * @return {@code true} if there are stored settings for the current application, {@code false}
     * otherwise
     */
    public boolean hasStoredSdkSettings() {
        return mSharedPreferences.contains(MOBILE_SETTINGS_KEY);
    }

    /**
     * Check the last update time to see if an update is required.
     *
     * @param timeValue Amount of time the stored settings must not have exceeded in time.
     * @param timeUnit  TimeUnit the time value is in
     * @return {@code true} if the stored configuration settings are still up to date, {@code false}
     * if they have expired or were never stored
     */
    public boolean areSettingsUpToDate(long timeValue, TimeUnit timeUnit) {
        // -1 marks settings that were never stored, or were deleted.
        Long lastUpdateTimestamp = mSharedPreferences.getLong(MOBILE_SETTINGS_TIMESTAMP_KEY, -1);
        if (lastUpdateTimestamp == -1) {
            return false;
        }

        // Example: timeValue 1 with HOURS gives 3,600,000 ms, so settings saved 30 minutes ago are
        // up to date. The test is strict, so exactly at the limit counts as expired. A clock set
        // backwards gives a negative age, which counts as up to date.
        return System.currentTimeMillis() - lastUpdateTimestamp <
                TimeUnit.MILLISECONDS.convert(timeValue, timeUnit);
    }

    /**
     * @return {@link MobileSettings} stored in shared preferences, or null if there is no
     * configuration file stored for the current app
     */
    @Nullable
    public MobileSettings getStoredSettings() {

        final String serialisedSettings = mSharedPreferences.getString(MOBILE_SETTINGS_KEY, null);
        MobileSettings settings = null;
        // Only a missing key skips parsing. Any stored string is passed to Gson.
        if (serialisedSettings != null) {
            Logger.d(LOG_TAG, "Found stored settings");
            final Gson zendeskGson = ZendeskGsonProvider.INSTANCE.getZendeskGson();
            try {
                settings = zendeskGson.fromJson(serialisedSettings, MobileSettings.class);
                Logger.d(LOG_TAG, "Successfully deserialised settings from storage");
            } catch (JsonSyntaxException e) {
                // Corrupt json: remove the stored settings and return null
                Logger.e(LOG_TAG, "Error deserialising MobileSettings from storage, going to remove stored settings");
                // This clears the whole preferences file, timestamp included, so
                // areSettingsUpToDate and hasStoredSdkSettings both return false afterwards.
                deleteStoredSettings();
            }
        } else {
            Logger.w(LOG_TAG, "No stored configuration was found, returning null settings");
        }

        return settings;
    }

    /**
     * Set the SDK settings for the current configured Zendesk instance
     *
     * @param sdkSettings {@link MobileSettings} to store
     */
    public void setStoredSettings(MobileSettings sdkSettings) {

        if (sdkSettings == null) {
            Logger.e(LOG_TAG, "Not going to save null MobileSettings, use deleteStoredSettings()");
            return;
        }

        final Gson zendeskGson = ZendeskGsonProvider.INSTANCE.getZendeskGson();
        final String json = zendeskGson.toJson(sdkSettings);

        // Settings and timestamp are written in one edit, so the timestamp always matches the
        // stored settings.
        mSharedPreferences.edit()
                .putString(MOBILE_SETTINGS_KEY, json)
                .putLong(MOBILE_SETTINGS_TIMESTAMP_KEY, System.currentTimeMillis())
                .apply();

        Logger.d(LOG_TAG, "Successfully saved settings to storage");
    }

    /**
     * Delete the SDK settings for the current configured Zendesk instance.
     */
    public void deleteStoredSettings() {
        Logger.d(LOG_TAG, "Deleting stored settings");
        // clear() removes every key in ZendeskConfigStorage, not only the two settings keys.
        mSharedPreferences.edit()
                .clear()
                .apply();
    }
}
