/*
 * Mutable counters that ReadFile's download loop updates as bytes arrive.
 */
package com.velleria.wifizq.booster.utils;

/**
 * Progress of one speed test download.
 */
public class NetWorkSpeedInfo {

    public long hadFinishedBytes = 0;
    public long totalBytes = 0;
}
