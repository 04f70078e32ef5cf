/*
 * A plain ProgressBar subclass with only the constructor that layout inflation uses, so it is
 * declared in XML and takes all its attributes, max included, from there.
 */
package com.velleria.wifizq.booster.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Speed gauge: setProgress takes the speed in kb/s, up to the max given in the layout.
 */
public class MyView extends ProgressBar {

    public MyView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
