/*
 * Stand-in for the ad SDK's page analytics (not the real SDK): it records nothing.
 */
package com.ad.adcoresdk.manager;

public class RHTcAgent {

    public static void onPageStart(Object page) {
    }

    public static void onPageEnd(Object page) {
    }
}
