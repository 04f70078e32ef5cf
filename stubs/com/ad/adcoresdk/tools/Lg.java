/*
 * Stand-in for the ad SDK's logger (not the real SDK).
 */
package com.ad.adcoresdk.tools;

import android.util.Log;

public class Lg {

    public static void e(Throwable e) {
        Log.e("Lg", "", e);
    }
}
