/*
 * Stand-in for the ad SDK's ad callback (not the real SDK).
 */
package com.ad.adcoresdk.module;

import android.view.View;

public interface AdCallBack {

    void onShow(View view, int type);

    void onError(int code, String message);

    void onClick(View view, int type);

    void onClose();

    void onLoaded();

    void onSkip();
}
