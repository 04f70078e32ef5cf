/*
 * Wraps the system WifiManager to start a scan and keep the results available at that moment.
 * getWifiList returns null until startScan has run.
 */
package com.velleria.wifizq.booster.utils;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import java.util.List;

public class WifiAdmin {

    private WifiManager mWifiManager;
    private List<ScanResult> mWifiList;

    public WifiAdmin(Context context) {
        mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /** Starts a scan and takes the scan results. */
    public void startScan(Context context) {
        mWifiManager.startScan();
        // startScan finishes later, so these are the results the manager already holds, not those
        // of the scan just requested.
        mWifiList = mWifiManager.getScanResults();
    }

    public List<ScanResult> getWifiList() {
        return mWifiList;
    }
}
