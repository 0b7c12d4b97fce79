// Stand-in for the Amazon ad SDK's registration: no ad service can be had here.
package com.amazon.device.ads;

public class AdRegistration {
    public static void enableLogging(boolean enabled) {
    }

    public static void enableTesting(boolean enabled) {
    }

    /** Refuses an empty key, as the ad service would. */
    public static void setAppKey(String key) {
        if (key == null || key.trim().isEmpty()) {
            throw new IllegalArgumentException("The ad app key is empty.");
        }
    }
}
