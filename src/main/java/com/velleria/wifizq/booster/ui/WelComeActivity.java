/*
 * Acts as the gate into the app. onCreate asks for four runtime permissions through
 * EasyPermissions, and each callback leads to AdManager.init or to another request. Leaving always
 * goes through next, which starts MainActivity and finishes this activity; delayNext defers that
 * by 2.5 seconds on skipView's message queue. The back key is swallowed, so the user cannot leave
 * the splash any other way.
 */
package com.velleria.wifizq.booster.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ad.adcoresdk.manager.AdManager;
import com.ad.adcoresdk.manager.RHTcAgent;
import com.ad.adcoresdk.module.AdCallBack;
import com.ad.adcoresdk.tools.Lg;
import com.velleria.wifizq.R;

import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Splash screen. Once the permissions are granted, or refused without never ask again, it
 * initializes AdManager with mHandler. mHandler shows a splash ad on message 100, or moves on after
 * a delay on message 101.
 */
public class WelComeActivity extends Activity implements EasyPermissions.PermissionCallbacks {

    /**
     * One request code is shared by the permission request, the settings dialog and the check in
     * onActivityResult, which ties the three together.
     */
    private final int RC_STATE_AND_LOCATION = 10000;
    private TextView skipView;
    private FrameLayout mSplashContainer;
    private ViewGroup container;
    /**
     * Read by onResume and by the ad error callback. While it is false, onResume does not jump
     * ahead and an ad error schedules delayNext.
     */
    private Boolean canJump = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        skipView = findViewById(R.id.skip_view);
        mSplashContainer = findViewById(R.id.splash_container);
        // Looks up the same view id as mSplashContainer, and next clears both.
        container = findViewById(R.id.splash_container);

        // Kept invisible; delayNext only uses it as a target for postDelayed.
        skipView.setVisibility(View.INVISIBLE);
        requestPermissions();

        RHTcAgent.onPageStart(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions sends the result on to onPermissionsGranted or onPermissionsDenied. When
        // every permission is granted, it also calls the annotated requestPermissions again.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);

    }


    /**
     * The annotation makes EasyPermissions call this again once all four permissions are granted,
     * and that second call reaches AdManager.init.
     */
    @AfterPermissionGranted(RC_STATE_AND_LOCATION)
    private void requestPermissions() {
        String[] perms = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (!EasyPermissions.hasPermissions(this, perms)) {
            EasyPermissions.requestPermissions(this, "为保证APP正常使用，需要申请以下权限", RC_STATE_AND_LOCATION, perms);
        } else {
            AdManager.getInstance().init(getApplicationContext(),mHandler);
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        switch (requestCode) {
            case RC_STATE_AND_LOCATION: {
                // AdManager is initialized once: by requestPermissions when all are granted, else by
                // onPermissionsDenied.
            }
            break;
            default:
                break;
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // On a permanent denial, the settings dialog opens with the same request code, and
        // onActivityResult asks again when the user returns. Otherwise AdManager is initialized
        // even though permissions are missing.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this)
                    .setTitle("权限已经被您拒绝")
                    .setRationale("如果不打开权限则无法使用该功能,点击确定去打开权限")
                    .setRequestCode(RC_STATE_AND_LOCATION)
                    .build().show();
        } else {
            AdManager.getInstance().init(getApplicationContext(),mHandler);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_STATE_AND_LOCATION) {
            requestPermissions();
        }
    }

    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    // mHandler is the handler given to AdManager.init. On 100, closing or skipping
                    // the ad leaves at once, and an error waits 2.5 seconds before leaving.
                    case 100:
                        AdManager.getInstance().showAd(3, WelComeActivity.this, new AdCallBack() {
                            @Override
                            public void onShow(View view, int manufactor) {

                            }

                            @Override
                            public void onError(int code, String message) {
                                if (!canJump)
                                    delayNext();
                            }

                            @Override
                            public void onClick(View view, int manufactor) {

                            }

                            @Override
                            public void onClose() {
                                next();
                            }

                            @Override
                            public void onLoaded() {

                            }

                            @Override
                            public void onSkip() {
                                next();
                            }
                        }, mSplashContainer, 0, 0);
                        break;
                    case 101:
                        delayNext();
                        break;
                }
            } catch (Throwable e) {
                delayNext();

                Lg.e(e);
            }
            super.handleMessage(msg);
        }
    };

    /**
     * MainActivity is started before finish. Clearing the containers removes the ad views the
     * splash was holding.
     */
    public void next() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        mSplashContainer.removeAllViews();
        container.removeAllViews();
        finish();
    }

    public void delayNext() {
        skipView.postDelayed(new Runnable() {
            @Override
            public void run() {
                next();
            }
        }, 2500);
    }

    @Override
    protected void onResume() {
        super.onResume();
        RHTcAgent.onPageStart(this);
        if (canJump)
            next();
    }

    @Override
    protected void onPause() {
        super.onPause();
        RHTcAgent.onPageEnd(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the back key, so the splash cannot be closed before next runs.
        if (keyCode == KeyEvent.KEYCODE_BACK)
            return true;

        return super.onKeyDown(keyCode, event);
    }
}
