/*
 * Tests the speed test page against a local HTTP server. open builds the main screen, switches to
 * the second page and points the fragment's private url field at the server by reflection. The
 * main looper advances only when the test drives it, so waitForTheEnd sleeps in real time for the
 * download thread and feeds a fake receive counter to ShadowTrafficStats between steps. A run
 * counts as over when the button text returns to its start label.
 */
package com.velleria.wifizq.booster.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.sun.net.httpserver.HttpServer;
import com.velleria.wifizq.R;
import com.velleria.wifizq.WifiDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTrafficStats;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TestWifiFragmentTest {

    /**
     * Accepts a whole positive kb/s count, e.g. 320kb/s, or one decimal in M/s, e.g. 1.2M/s; 0kb/s
     * does not match.
     */
    private static final String SPEED = "[1-9]\\d*kb/s|\\d+\\.\\dM/s";
    private MainActivity main;

    /** Opens the main screen on the speed test page, with the download pointed at url. */
    private void open(String url) throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        // Looks the field up by name, so renaming it in the fragment makes this throw
        // NoSuchFieldException.
        Field field = TestWifiFragment.class.getDeclaredField("url");
        field.setAccessible(true);
        // Index 1 is the speed test fragment, which exists once the pager has shown the second
        // page.
        field.set(main.getSupportFragmentManager().getFragments().get(1), url);
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** Runs the main looper in step with real time until the run is over, feeding the receive counter. */
    private void waitForTheEnd(AtomicInteger received) throws InterruptedException {
        // At most 150 steps of 100 ms, about 15 seconds, so a run that never ends leaves the loop
        // and fails the asserts instead of hanging.
        for (int i = 0; i < 150 && !"开始测速".equals(text(R.id.tv_test_btn)); i++) {
            Thread.sleep(100);
            // The total follows what the server has written, so each poll of the received bytes
            // sees real growth; a fixed counter never grows.
            ShadowTrafficStats.setTotalRxBytes(received.get());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    @Test
    public void aRunDownloadsForFiveSecondsAndShowsTheSpeeds() throws Exception {
        AtomicInteger received = new AtomicInteger();
        // Port 0 lets the system pick a free port, which is read back from getAddress when the URL
        // is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Declares 5 × 65536 = 327680 bytes, so the client gets a content length up front.
            exchange.sendResponseHeaders(200, 5 * 65536);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 5; i++) {
                    out.write(new byte[65536]);
                    out.flush();
                    received.addAndGet(65536);
                    // An 800 ms pause after each chunk spreads the body over about four seconds,
                    // giving several polls with traffic.
                    Thread.sleep(800);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        try {
            WifiDevice.set("Home");
            open("http://127.0.0.1:" + server.getAddress().getPort() + "/speed");
            main.findViewById(R.id.linLay_start_test).performClick();
            assertEquals("测速中···", text(R.id.tv_test_btn));
            // A second press while a run is going must not start another run.
            main.findViewById(R.id.linLay_start_test).performClick();
            assertEquals("测速已开始，请稍后!", ShadowToast.getTextOfLatestToast());

            waitForTheEnd(received);
            assertEquals("开始测速", text(R.id.tv_test_btn));
            assertTrue(text(R.id.tv_test_wifi_max_speed), text(R.id.tv_test_wifi_max_speed).matches(SPEED));
            assertTrue(text(R.id.tv_test_wifi_avg_speed), text(R.id.tv_test_wifi_avg_speed).matches(SPEED));
            assertTrue(((MyView) main.findViewById(R.id.myview_wifi_speed)).getProgress() > 0);
            assertEquals(View.VISIBLE, main.findViewById(R.id.linlay_test_over).getVisibility());
        } finally {
            // Stops at once, without waiting for open exchanges to finish.
            server.stop(0);
        }
    }

    @Test
    public void noSpeedMeasuredShowsTheError() throws Exception {
        WifiDevice.set("Home");
        // Connecting to port 1 is expected to fail, so no bytes arrive.
        open("http://127.0.0.1:1/speed");
        main.findViewById(R.id.linLay_start_test).performClick();
        // A counter fixed at -1 gives no growth, so no speed is measured and the error toast
        // follows.
        waitForTheEnd(new AtomicInteger(-1));
        assertEquals("测试异常，请切换网络后重试!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startNeedsWifiOnAndConnected() throws Exception {
        WifiDevice.set(null);
        open("http://127.0.0.1:1/speed");
        main.findViewById(R.id.linLay_start_test).performClick();
        assertEquals("请先连接WiFi", ShadowToast.getTextOfLatestToast());

        // Off and not connected together give the Wi-Fi-off toast, so the Wi-Fi state is checked
        // before the connection, and no run starts.
        shadowOf(WifiDevice.wifiManager()).setWifiState(WifiManager.WIFI_STATE_DISABLED);
        main.findViewById(R.id.linLay_start_test).performClick();
        assertEquals("请先开启WIFI", ShadowToast.getTextOfLatestToast());
        assertEquals("开始测速", text(R.id.tv_test_btn));
    }
}
