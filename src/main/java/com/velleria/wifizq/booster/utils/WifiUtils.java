/*
 * Wraps WifiManager and ConnectivityManager for the connect flow. The flow reloads the saved
 * configurations, looks an SSID up among them, adds a configuration from a scan result when none
 * is found, and enables the network by its id. getConfiguration fills the cache in
 * mWifiConfigurations, so IsConfiguration needs it to have run first, and updateAccessPoints
 * refreshes the cache after a removal. Saved SSIDs are compared in the quoted form that
 * WifiConfiguration stores.
 */
package com.velleria.wifizq.booster.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;

public class WifiUtils {

    private WifiManager mWifiManager;
    private ConnectivityManager mConnectivityManager;
    /**
     * Null until getConfiguration runs, and not refreshed by other changes until it runs again.
     */
    private List<WifiConfiguration> mWifiConfigurations;

    public WifiUtils(Context context) {
        mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        mConnectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** One of WifiManager's WIFI_STATE_ values. */
    public int WifiCheckState() {
        return mWifiManager.getWifiState();
    }

    /** Reloads the saved configurations that IsConfiguration looks in. */
    public void getConfiguration() {
        mWifiConfigurations = mWifiManager.getConfiguredNetworks();
    }

    /** The network id of the saved configuration with this SSID (in quotes), or -1. */
    public int IsConfiguration(String ssid) {
        // Requires getConfiguration to have run, otherwise the loop meets a null list.
        for (WifiConfiguration configuration : mWifiConfigurations) {
            // Matches only the quoted form, e.g. "\"Office\"", and the first match wins.
            if (configuration.SSID.equals(ssid)) {
                return configuration.networkId;
            }
        }
        return -1;
    }

    public boolean ConnectWifi(int wifiId) {
        // Passing true also disables every other saved network, so this one is the network the
        // device tries.
        return mWifiManager.enableNetwork(wifiId, true);
    }

    /**
     * Adds a configuration for the scan result with this SSID: open, WEP or WPA/PSK by its
     * capabilities. Returns the new network id, or -1.
     */
    public int NewAddWifiConfig(List<ScanResult> scanResults, String ssid, String password) {
        // Only the first scan result with this SSID is used. An SSID not in the list gives -1
        // without adding anything.
        for (ScanResult scanResult : scanResults) {
            if (!scanResult.SSID.equals(ssid)) {
                continue;
            }
            WifiConfiguration config = new WifiConfiguration();
            // The quotes mark the SSID as text rather than hex.
            config.SSID = "\"" + ssid + "\"";
            // WEP is checked before PSK, so a capability string naming both is set up as WEP. For
            // example, "[WPA2-PSK-CCMP][ESS]" takes the PSK branch and "[ESS]" the open one.
            if (scanResult.capabilities.contains("WEP")) {
                // The quoted key goes in slot 0 as text, and WEP is expressed as key management
                // NONE.
                config.wepKeys[0] = "\"" + password + "\"";
                config.wepTxKeyIndex = 0;
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            } else if (scanResult.capabilities.contains("PSK")) {
                // Quoted, the key is taken as a passphrase rather than a hex key.
                config.preSharedKey = "\"" + password + "\"";
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            } else {
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            }
            // addNetwork returns -1 when the system refuses the configuration, so the caller gets
            // -1 both for that case and for a missing SSID.
            return mWifiManager.addNetwork(config);
        }
        return -1;
    }

    public boolean reconnect() {
        return mWifiManager.reconnect();
    }

    public boolean saveConfig() {
        return mWifiManager.saveConfiguration();
    }

    public WifiInfo getConnectedInfo() {
        return mWifiManager.getConnectionInfo();
    }

    /** The connected SSID without the quotes WifiInfo adds, or "NULL" with no connection info. */
    public String getConnectedSSID() {
        WifiInfo info = getConnectedInfo();
        if (info == null) {
            return "NULL";
        }
        String ssid = info.getSSID();
        // Strips one pair of quotes, e.g. "\"Home\"" becomes Home, and a name without quotes is
        // returned unchanged. The length check keeps a lone quote from reaching substring(1, 0).
        if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    /** Wi-Fi connected or connecting. */
    public boolean isConnectedOrConnecting() {
        // Reads the Wi-Fi network's state, not the default network's, and missing info counts as
        // not connected.
        NetworkInfo info = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return info != null && info.isConnectedOrConnecting();
    }

    /** Wi-Fi link up. */
    public boolean wifiLinkState() {
        NetworkInfo info = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return info != null && info.isConnected();
    }

    /** Forgets the saved configuration of this SSID. */
    public void updateAccessPoints(String ssid) {
        // Removes every saved entry with the quoted SSID, not only the first.
        for (WifiConfiguration configuration : mWifiManager.getConfiguredNetworks()) {
            if (configuration.SSID.equals("\"" + ssid + "\"")) {
                mWifiManager.removeNetwork(configuration.networkId);
            }
        }
        // Saving and then reloading keeps the cache in step, so a later IsConfiguration no longer
        // finds the removed id.
        mWifiManager.saveConfiguration();
        getConfiguration();
    }
}
