package net.telrerio.android;

/**
 * Build constants that the Android Gradle plugin would generate; this build has no flavors.
 */
public final class BuildConfig {
    public static final String FLAVOR = "";
}
