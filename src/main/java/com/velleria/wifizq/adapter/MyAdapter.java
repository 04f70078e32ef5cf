/*
 * Backs a list of Wi-Fi networks. The list view asks getCount for the number of rows, then calls
 * getView for each row, and getView reuses a recycled row when one is passed. Each row's two text
 * views are filled from the scan result at the same position. The row count comes from data while
 * every row reads scanResults, so data must never be longer than scanResults.
 */
package com.velleria.wifizq.adapter;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velleria.wifizq.R;

import java.util.List;

/**
 * One row per item of data; row i shows the SSID and signal strength of scanResults.get(i).
 */
public class MyAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<Object> data;
    private List<ScanResult> scanResults;

    public MyAdapter(Context context, List<Object> data, List<ScanResult> scanResults) {
        this.inflater = LayoutInflater.from(context);
        this.data = data;
        this.scanResults = scanResults;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return scanResults.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Only a fresh row is inflated, since a recycled one already has the item layout.
            // Passing parent with false gives the row layout params without attaching it.
            convertView = inflater.inflate(R.layout.item_wifi, parent, false);
        }
        ScanResult scanResult = scanResults.get(position);
        ((TextView) convertView.findViewById(R.id.tv_item_ssid)).setText(scanResult.SSID);
        ((TextView) convertView.findViewById(R.id.tv_item_level)).setText(scanResult.level + "dBm");
        return convertView;
    }
}
