/*
 * Each getInstance builds a fresh wrapper over the same private preferences file, so counts
 * persist across instances and restarts. The SSID string is used as the key exactly as passed.
 */
package com.velleria.wifizq.booster.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Password error count per SSID, kept in SharedPreferences.
 */
public class WiFiPreference {

    private SharedPreferences preferences;

    private WiFiPreference(Context context) {
        preferences = context.getSharedPreferences("wifi_password_error", Context.MODE_PRIVATE);
    }

    public static WiFiPreference getInstance(Context context) {
        return new WiFiPreference(context);
    }

    public int getPassWordErrorCount(String ssid) {
        return preferences.getInt(ssid, 0);
    }

    /** Adds one to the count. */
    public void setPassWordErrorCount(String ssid) {
        // Reads the stored count (0 when absent) and writes one more, e.g. 2 becomes 3. apply
        // writes to disk in the background.
        preferences.edit().putInt(ssid, getPassWordErrorCount(ssid) + 1).apply();
    }

    public void clearPassWordErrorCount(String ssid) {
        preferences.edit().remove(ssid).apply();
    }
}
