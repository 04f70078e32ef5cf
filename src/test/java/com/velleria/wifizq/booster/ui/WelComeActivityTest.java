/*
 * Tests the splash screen's permission flow and its delayed hand-off to MainActivity. Permission
 * results are delivered directly with request code 10000, using grant code 0 for granted and -1
 * for denied. shouldShowRequestPermissionRationale decides whether a refusal may be asked again. A
 * refusal that cannot be asked again goes through EasyPermissions' settings dialog holder, and the
 * result coming back from it runs the check again.
 */
package com.velleria.wifizq.booster.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import pub.devrel.easypermissions.AppSettingsDialogHolderActivity;

@RunWith(RobolectricTestRunner.class)
public class WelComeActivityTest {

    /**
     * The four permissions the splash requests, in the order it requests them; one test checks the
     * last one by index.
     */
    private static final String[] PERMS = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Test
    public void grantedPermissionsOpenMainActivityOnceAfterTheDelay() {
        WelComeActivity splash = Robolectric.buildActivity(WelComeActivity.class).setup().get();
        // Back is consumed while the splash waits.
        assertTrue(splash.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        // setup alone has already sent the system permission request.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(splash).getNextStartedActivity().getAction());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMS);
        // 10000 must match the request code the splash uses.
        splash.onRequestPermissionsResult(10000, PERMS, new int[]{0, 0, 0, 0});

        // Nothing at 2400 ms and MainActivity by 2500 ms places the delay after the grant between
        // those two times.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2400));
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        // A further 2.5 seconds starts nothing more, so the hand-off happens only once.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void aRefusalThatCanBeAskedAgainStillMovesOn() {
        WelComeActivity splash = Robolectric.buildActivity(WelComeActivity.class).setup().get();
        for (String perm : PERMS) {
            // Rationale set to true marks each refusal as one that can be asked again.
            shadowOf(splash.getPackageManager()).setShouldShowRequestPermissionRationale(perm, true);
        }
        splash.onRequestPermissionsResult(10000, PERMS, new int[]{-1, -1, -1, -1});
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void permanentRefusalLeadsToSettingsAndTheCheckRunsAgainOnReturn() {
        WelComeActivity splash = Robolectric.buildActivity(WelComeActivity.class).setup().get();
        // With no rationale set, the refusal below counts as permanent.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(splash).getLastRequestedPermission().requestedPermissions[3]);
        splash.onRequestPermissionsResult(10000, PERMS, new int[]{-1, -1, -1, -1});

        Intent holderIntent = shadowOf(splash).getNextStartedActivity();
        assertEquals(AppSettingsDialogHolderActivity.class.getName(), holderIntent.getComponent().getClassName());
        // The holder activity shows the settings dialog itself, so it has to be built before the
        // dialog can be found.
        Activity holder = Robolectric.buildActivity(AppSettingsDialogHolderActivity.class, holderIntent).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("权限已经被您拒绝", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // The positive button opens the app's details page in system settings.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(holder).getNextStartedActivity().getAction());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMS);
        // With permissions now granted, the holder's result returning to the splash makes it check
        // again and move on after the same delay.
        shadowOf(splash).receiveResult(holderIntent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }
}
