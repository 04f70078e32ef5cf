/*
 * Configures Robolectric's shadow WifiManager and ConnectivityManager so the app sees Wi-Fi
 * enabled, three networks in range and a chosen connection state. Tests call set before building
 * an activity. Each call replaces the scan results, the connection info and the Wi-Fi network
 * info.
 */
package com.velleria.wifizq;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Arrays;

/** Sets up the device's Wi-Fi through Robolectric's shadows, for the start and the tests. */
public class WifiDevice {

    /**
     * Two PSK networks and one open network, listed in this order. The tests' row positions follow
     * that order: 0 Home, 1 Office, 2 Cafe.
     */
    public static final ScanResult HOME = ShadowScanResult.newInstance("Home", "00:00:00:00:00:01", "[WPA2-PSK-CCMP][ESS]", -45, 2412);
    public static final ScanResult OFFICE = ShadowScanResult.newInstance("Office", "00:00:00:00:00:02", "[WPA2-PSK-CCMP][ESS]", -60, 2437);
    /**
     * "[ESS]" alone names no security, so WifiUtils sets Cafe up as an open network.
     */
    public static final ScanResult CAFE = ShadowScanResult.newInstance("Cafe", "00:00:00:00:00:03", "[ESS]", -70, 2462);

    public static WifiManager wifiManager() {
        return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
    }

    /** Wi-Fi on with the three networks in range, connected to connectedSsid, or to none if null. */
    public static void set(String connectedSsid) {
        shadowOf(wifiManager()).setWifiState(WifiManager.WIFI_STATE_ENABLED);
        shadowOf(wifiManager()).setScanResults(Arrays.asList(HOME, OFFICE, CAFE));
        // A fresh WifiInfo with no SSID set is what the app sees when connectedSsid is null.
        WifiInfo info = ShadowWifiInfo.newInstance();
        if (connectedSsid != null) {
            shadowOf(info).setSSID(connectedSsid);
        }
        shadowOf(wifiManager()).setConnectionInfo(info);
        // The state and the detailed state are set to match, so isConnected and
        // isConnectedOrConnecting agree.
        NetworkInfo.DetailedState state = connectedSsid == null ? NetworkInfo.DetailedState.DISCONNECTED : NetworkInfo.DetailedState.CONNECTED;
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The arguments are the detailed state, the Wi-Fi type, subtype 0, available true, and the
        // state.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(state,
                ConnectivityManager.TYPE_WIFI, 0, true, connectedSsid == null ? NetworkInfo.State.DISCONNECTED : NetworkInfo.State.CONNECTED));
    }
}
