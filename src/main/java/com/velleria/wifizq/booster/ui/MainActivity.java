/*
 * Sets the main screen up as a two-page pager. FragmentPagerAdapter calls getItem only when a
 * page's fragment does not exist yet. The page count and the page titles both come from titles, so
 * that array decides how many pages there are.
 */
package com.velleria.wifizq.booster.ui;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.velleria.wifizq.R;

/**
 * Main screen: the Wi-Fi list page first, the speed test page second.
 */
public class MainActivity extends FragmentActivity {

    private final String[] titles = {"连接WiFi", "WiFi测速"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ViewPager viewPager = findViewById(R.id.view_pager);
        // This constructor keeps setUserVisibleHint calls, which both pages rely on.
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Any position other than 0 gets a TestWifiFragment, so an added third title would
                // produce a second speed test page.
                return position == 0 ? new LinkWiFiFragment() : new TestWifiFragment();
            }

            @Override
            public int getCount() {
                return titles.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }
        });
    }
}
