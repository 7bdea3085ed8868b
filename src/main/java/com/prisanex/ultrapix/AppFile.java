/*
 * Static fields shared across the app: the licence key, two Audience Network placement ids, a
 * package-name marker for the cracked-app check, and the pro flag.
 */
package com.prisanex.ultrapix;

/**
 * App-wide settings and state: the Play licence key, the Audience Network placements and the pro
 * flag that MainActivity sets.
 */
public class AppFile {

    // A placeholder, not a key: purchases whose signature it cannot verify are not accepted.
    public static String licenseKey = "LICENSE_KEY_PLACEHOLDER";
    public static String nativeBannerPlacementId = "NATIVE_BANNER_PLACEMENT_ID";
    public static String interstitialPlacementId = "INTERSTITIAL_PLACEMENT_ID";
    // Package-name part of a patcher, checked by rule 506 of checkForCrackedApp.
    public static String patcherPackageMarker = "chelpus";
    /**
     * Static, so it outlives a test; AppHost.reset sets it back to false after each one.
     */
    public static boolean proVersion;
}
