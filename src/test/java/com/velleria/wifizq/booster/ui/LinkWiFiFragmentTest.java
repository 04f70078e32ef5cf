/*
 * Tests the Wi-Fi page through the main screen. Each test sets the fake device with WifiDevice,
 * opens MainActivity and runs the main looper. It then taps list rows, presses dialog buttons or
 * sends broadcasts, and checks texts, toasts, the last enabled network and the saved
 * configurations. Row positions follow the scan order Home, Office, Cafe. The helpers share the
 * activity in main, so open must run before text or tap.
 */
package com.velleria.wifizq.booster.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velleria.wifizq.R;
import com.velleria.wifizq.WifiDevice;
import com.velleria.wifizq.booster.utils.WiFiPreference;
import com.velleria.wifizq.booster.utils.WifiPswDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LinkWiFiFragmentTest {

    private MainActivity main;

    /** Opens the main screen and waits for the Wi-Fi page's first status. */
    private void open() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // One second of looper time lets the page's first status reach the screen. The test that
        // checks the loading layout builds the activity itself so it can look before this.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private void tap(int row) {
        ListView list = main.findViewById(R.id.wifi_list);
        // The row view, position and id are passed as a real tap would pass them, with the id
        // equal to the position as MyAdapter returns it.
        list.performItemClick(list.getChildAt(row), row, row);
        // Runs whatever the click posted, such as showing a dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private WifiConfiguration saved(String ssid) {
        for (WifiConfiguration configuration : WifiDevice.wifiManager().getConfiguredNetworks()) {
            // Compared in quoted form, the way configurations are stored.
            if (configuration.SSID.equals("\"" + ssid + "\"")) {
                return configuration;
            }
        }
        // null means the SSID has no saved configuration.
        return null;
    }

    @Test
    public void mainScreenHoldsTheWifiPageThenTheSpeedTestAndHidesAdButtons() {
        WifiDevice.set("Home");
        open();
        // Both pages exist right after setup, because the pager also creates the page next to the
        // current one.
        List<Fragment> pages = main.getSupportFragmentManager().getFragments();
        assertEquals(2, pages.size());
        assertTrue(pages.get(0) instanceof LinkWiFiFragment);
        assertTrue(pages.get(1) instanceof TestWifiFragment);
        assertEquals(View.GONE, main.findViewById(R.id.ad_btn_link).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.ad_btn).getVisibility());
    }

    @Test
    public void listShowsOneRowPerNetworkWithItsSignal() {
        WifiDevice.set("Home");
        open();
        ListView list = main.findViewById(R.id.wifi_list);
        // All three rows are laid out, so the child count equals the number of networks.
        assertEquals(3, list.getChildCount());
        assertEquals("Office", ((TextView) list.getChildAt(1).findViewById(R.id.tv_item_ssid)).getText().toString());
        // Cafe's level -70 with MyAdapter's dBm suffix.
        assertEquals("-70dBm", ((TextView) list.getChildAt(2).findViewById(R.id.tv_item_level)).getText().toString());
    }

    @Test
    public void statusShowsTheConnectedSsidAndHidesLoading() {
        WifiDevice.set("Home");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Checked before the looper runs, the loading layout is still shown; after one second it
        // is gone and the SSID is filled in.
        assertEquals(View.VISIBLE, main.findViewById(R.id.program_loading_layout).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Home", text(R.id.tv_wifi_ssid));
        assertEquals(View.GONE, main.findViewById(R.id.program_loading_layout).getVisibility());
    }

    @Test
    public void statusWithoutConnectionOrWithWifiOff() {
        WifiDevice.set(null);
        open();
        assertEquals("未连接WiFi", text(R.id.tv_wifi_ssid));
        assertEquals("未连接", text(R.id.tv_wifi_link_state));

        // The shadow keeps the disabled state, and the second open builds a new activity that sees
        // it, so a toast appears and the list is hidden.
        shadowOf(WifiDevice.wifiManager()).setWifiState(WifiManager.WIFI_STATE_DISABLED);
        open();
        assertEquals("请先开启WiFi", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, main.findViewById(R.id.wifi_list).getVisibility());
    }

    @Test
    public void tapOnAnOpenNetworkAddsAndEnablesItsConfiguration() {
        WifiDevice.set("Home");
        open();
        // Row 2 is Cafe, which is open, so no dialog appears: a configuration with key management
        // NONE is added and enabled at once.
        tap(2);
        WifiConfiguration cafe = saved("Cafe");
        assertTrue(cafe.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
        // first in the pair is the id of the network most recently enabled.
        assertEquals(cafe.networkId, (int) shadowOf(WifiDevice.wifiManager()).getLastEnabledNetwork().first);
        assertEquals("连接成功", text(R.id.tv_wifi_link_state));
    }

    @Test
    public void tapOnASecuredNetworkAsksItsPassword() {
        WifiDevice.set("Home");
        open();
        tap(1);
        WifiPswDialog dialog = (WifiPswDialog) ShadowDialog.getLatestDialog();
        // Pressing ok with an empty field sends null, so no configuration is added and the status
        // shows the wrong-password text.
        dialog.findViewById(R.id.btn_psw_ok).performClick();
        assertEquals("密码错误", text(R.id.tv_wifi_link_state));
        assertNull(saved("Office"));
        assertFalse(dialog.isShowing());

        tap(1);
        dialog = (WifiPswDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_psw)).setText("secret12");
        dialog.findViewById(R.id.btn_psw_ok).performClick();
        WifiConfiguration office = saved("Office");
        assertEquals("\"secret12\"", office.preSharedKey);
        assertTrue(office.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
        assertEquals(office.networkId, (int) shadowOf(WifiDevice.wifiManager()).getLastEnabledNetwork().first);
    }

    @Test
    public void tapOnASavedNetworkUsesItsConfigurationAndOnTheConnectedOneSaysSo() {
        WifiDevice.set("Home");
        WifiConfiguration office = new WifiConfiguration();
        office.SSID = "\"Office\"";
        // With Office already saved, the tap enables that id directly and no password is asked
        // for.
        int officeId = WifiDevice.wifiManager().addNetwork(office);
        open();
        tap(1);
        assertEquals(officeId, (int) shadowOf(WifiDevice.wifiManager()).getLastEnabledNetwork().first);
        // No dialog was shown at any point in this test.
        assertNull(ShadowDialog.getLatestDialog());

        // Row 0 is Home, the network the fake device is connected to.
        tap(0);
        assertEquals("已经连接...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void connectionBroadcastsUpdateTheStatusAndForgetAWrongPassword() {
        WifiDevice.set("Home");
        open();
        tap(1);
        WifiPswDialog dialog = (WifiPswDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_psw)).setText("oldpass1");
        dialog.findViewById(R.id.btn_psw_ok).performClick();
        // Right after ok the status names Office, even though the fake connection info still says
        // Home.
        assertEquals("Office", text(R.id.tv_wifi_ssid));

        // The connection info still names Home when the supplicant completes. The page therefore
        // ends on Home, shows a toast, removes the Office entry it had just added, and counts an
        // error for Office.
        main.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        main.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NEW_STATE, (android.os.Parcelable) SupplicantState.COMPLETED));
        // Runs the receivers the broadcasts reached.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Home", text(R.id.tv_wifi_ssid));
        assertEquals("连接成功", text(R.id.tv_wifi_link_state));
        assertEquals("密码可能修改了哟", ShadowToast.getTextOfLatestToast());
        assertNull(saved("Office"));
        // The count lives in shared preferences of the test's application, so it is read here
        // through a new WiFiPreference.
        assertTrue(WiFiPreference.getInstance(RuntimeEnvironment.getApplication()).getPassWordErrorCount("Office") > 0);
    }

    @Test
    public void contactButtonShowsTheContactDialog() {
        WifiDevice.set("Home");
        open();
        // The contact button is expected to open some dialog, and the test only checks that one is
        // showing.
        main.findViewById(R.id.contact).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
