/*
 * Stand-in for the ad SDK's privacy and contact screen (not the real SDK): a plain contact dialog.
 */
package com.ad.adcoresdk.activity;

import android.app.Activity;
import android.app.AlertDialog;

public class PrivacyActivity {

    public static void showContactDialog(Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle("联系我们")
                .setMessage("如有问题或建议，请通过应用商店的评论联系我们。")
                .setPositiveButton("确定", null)
                .show();
    }
}
