/*
 * Drives a full app start in one test. It grants every permission the manifest requests, sets up
 * fake Wi-Fi, resolves the launcher activity through the package manager and runs it. It then
 * advances the clock past the splash delay, starts whatever activity the splash launched, and
 * switches its pager to the second page. At each stop, show prints the visible texts and renders
 * the window to a PNG. Nothing is asserted; the output is for inspection.
 */
package com.velleria.wifizq;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app in Robolectric from the launcher intent, as a user would, with the permissions it
 * asks for granted, on a Wi-Fi device with three networks in range, connected to one. Prints the texts of the splash, the Wi-Fi page and the speed test page and
 * writes a PNG of each under target/. Run with: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Read from the package info, so the granted list follows the manifest rather than a fixed
        // set.
        String[] permissions = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(app).grantPermissions(permissions);
        // Runs before any activity is created, so the first screens already see Wi-Fi on and
        // connected to Home.
        WifiDevice.set("Home");
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class is taken from the launcher intent, so the test follows whichever activity the
        // manifest marks as launcher.
        Class<? extends Activity> splashClass =
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);

        Activity splash = Robolectric.buildActivity(splashClass, launcher).setup().get();
        show("splash", splash);
        // 2.5 seconds of main-looper time lets the splash's delayed start run. If nothing was
        // started, next is null and the println below throws.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        Intent next = shadowOf(splash).getNextStartedActivity();
        System.out.println("splash finished: " + splash.isFinishing() + ", next: " + next.getComponent().getClassName());

        Class<? extends Activity> mainClass =
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        // Built with the splash's own intent, so any extras it carried reach the main screen.
        Activity main = Robolectric.buildActivity(mainClass, next).setup().get();
        // Two seconds let the Wi-Fi page's delayed status updates run before the capture.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        show("wifi_page", main);
        ViewPager pager = main.findViewById(R.id.view_pager);
        // false skips the scroll animation, so one idle puts the page in place.
        pager.setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        show("speed_test_page", main);
    }

    private static void show(String name, Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + name + " ==");
        printTexts(root);
        // The decor view must have been laid out, because createBitmap throws on a zero width or
        // height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // FileOutputStream does not create directories, so the target directory must already
        // exist.
        try (FileOutputStream out = new FileOutputStream(new File("target", name + ".png"))) {
            // The quality argument has no effect for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void printTexts(View view) {
        // Skips hidden views and those wholly off screen, such as pager pages out of view,
        // together with all their children.
        if (!view.isShown() || !view.getGlobalVisibleRect(new android.graphics.Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
