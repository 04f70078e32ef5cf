/*
 * Shows the SSID and a password field. The ok button passes the text to the listener and then
 * closes, while cancel closes without calling it. Click handlers are attached in onCreate, after
 * the layout is set.
 */
package com.velleria.wifizq.booster.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.velleria.wifizq.R;

/**
 * Asks for the password of ssid. Confirm hands it to the listener, or null when the field is
 * empty; cancel only closes.
 */
public class WifiPswDialog extends Dialog {

    public interface OnCustomDialogListener {
        /**
         * Called once per press of ok, before the dialog closes.
         */
        void back(String pass);
    }

    private String ssid;
    private OnCustomDialogListener customDialogListener;

    public WifiPswDialog(Context context, String ssid, OnCustomDialogListener customDialogListener) {
        super(context);
        this.ssid = ssid;
        this.customDialogListener = customDialogListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_wifi_psw);
        ((TextView) findViewById(R.id.tv_psw_ssid)).setText(ssid);
        // Declared final so the click handler can read the field's text at the moment of the
        // click.
        final EditText passwordEdit = findViewById(R.id.et_psw);
        findViewById(R.id.btn_psw_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String password = passwordEdit.getText().toString();
                // For example, pressing ok with nothing typed calls back(null), and "abc" calls
                // back("abc").
                customDialogListener.back(password.isEmpty() ? null : password);
                dismiss();
            }
        });
        findViewById(R.id.btn_psw_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
