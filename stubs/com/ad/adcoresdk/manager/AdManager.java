/*
 * Stand-in for the ad SDK's AdManager (not the real SDK): it has no ads. init tells the handler
 * 101 (no splash ad), hasAd is false and showAd reports an error to its callback.
 */
package com.ad.adcoresdk.manager;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.ViewGroup;

import com.ad.adcoresdk.module.AdCallBack;

public class AdManager {

    private static final AdManager INSTANCE = new AdManager();

    public static AdManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context, Handler handler) {
        handler.sendEmptyMessage(101);
    }

    public boolean hasAd() {
        return false;
    }

    public void showAd(int type, Activity activity, AdCallBack callBack, ViewGroup container, int width, int height) {
        if (callBack != null) {
            callBack.onError(-1, "no ad");
        }
    }

    public void showFullAd(Activity activity) {
    }
}
