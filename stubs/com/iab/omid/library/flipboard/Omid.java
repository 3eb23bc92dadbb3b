// Stand-in for the IAB Open Measurement SDK's Omid entry point (partner build); no served package.
package com.iab.omid.library.flipboard;

import android.content.Context;

public final class Omid {
    private static final String VERSION = "1.2.0";
    private static boolean active;

    private Omid() {
    }

    public static String getVersion() {
        return VERSION;
    }

    /** Activates the SDK when the caller's API version has the SDK's major version. */
    public static boolean activateWithOmidApiVersion(String omidApiVersion, Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Application Context cannot be null");
        }
        if (omidApiVersion == null || !majorOf(omidApiVersion).equals(majorOf(VERSION))) {
            return false;
        }
        active = true;
        return true;
    }

    public static boolean isActive() {
        return active;
    }

    private static String majorOf(String version) {
        int dot = version.indexOf('.');
        return dot < 0 ? version : version.substring(0, dot);
    }
}
