/*
 * Turns the device-wide received-bytes counter into a rate. The previous reading is kept in static
 * fields shared by every caller, so two callers polling at once shorten each other's intervals.
 */
package com.velleria.wifizq.booster.utils;

import android.net.TrafficStats;
import android.os.SystemClock;

public class TrafficInfo {

    private static long lastTotalRxBytes = 0;
    private static long lastTimeStamp = 0;

    /**
     * Kb received per second since the previous call; 0 on the first call, which only takes the
     * starting point.
     */
    public static long getNetSpeed() {
        long nowTotalRxBytes = TrafficStats.getTotalRxBytes();
        long nowTimeStamp = SystemClock.elapsedRealtime();
        long speed = 0;
        if (lastTimeStamp > 0 && nowTimeStamp > lastTimeStamp) {
            // Bytes per millisecond, times 1000, then divided by 1024, with integer division
            // truncating. Example: 512000 bytes in 500 ms gives 512000*1000/500 = 1024000, then
            // /1024 = 1000.
            speed = (nowTotalRxBytes - lastTotalRxBytes) * 1000 / (nowTimeStamp - lastTimeStamp) / 1024;
        }
        lastTotalRxBytes = nowTotalRxBytes;
        lastTimeStamp = nowTimeStamp;
        return speed;
    }
}
