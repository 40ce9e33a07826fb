/*
 * Hosts four tabs for managing trackers and keeps the state they share: the device list parsed
 * from pref_devices_list, the selected tracker codes read from checked_items, the select limit and
 * an optional tracker code from the intent. Tabs reach that state through the getters, and the
 * activity calls back into a tab only when that tab is built and has a view. setDeviceEnable
 * applies a selection to a device list. Back is first offered to a tracker tab before the activity
 * finishes.
 */
package com.app.rtt.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.preference.PreferenceManager;

import com.app.rtt.deivcefragments.MyTrackersFragment;
import com.app.rtt.deivcefragments.SmsManagerFragment;
import com.app.rtt.deivcefragments.TrackerLinkFragment;
import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;
import com.app.rtt.viewer.databinding.DevicesActivityLayoutBinding;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.lib.logger.Logger;

import org.json.JSONException;

import java.util.ArrayList;

/**
 * The tracker list: own trackers, friends' trackers, external links and SMS command collections,
 * one tab each. The tabs share the device list parsed from "pref_devices_list" and the codes shown
 * on the map (getSelectedTrackers, which the tabs save as "checked_items"). Action
 * "createcommand" opens the SMS tab; the "code" extra asks the own-trackers tab to open that
 * tracker's editor.
 */
public class DeviceActivity extends AppCompatActivity {
    private final String Tag = "DeviceActivity";
    private DevicesActivityLayoutBinding binding;
    private DevicePagerAdapter pagerAdapter;
    private SharedPreferences preferences;
    private ArrayList<Commons.DeviceInfo> deviceInfo = new ArrayList<>();
    private final ArrayList<String> selectedTrackers = new ArrayList<>();
    private String code = "";

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(Commons.ContextUtils.setLocale(newBase));
        SplitCompat.installActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Commons.initLocale(this);
        binding = DevicesActivityLayoutBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        Commons.EnableEgdeToEdgeforActivity(this, getWindow(), binding.devicesActivityRoot);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        try {
            // On a parse error the list stays empty, so the tabs get no devices rather than a
            // crash.
            deviceInfo = Commons.ParseDevices(this, preferences.getString("pref_devices_list", ""), true);
        } catch (JSONException e) {
            Logger.e(Tag, "", e, false);
        }
        // checked_items is a semicolon-separated list of codes, and empty pieces, such as those
        // from an empty pref or a trailing semicolon, are skipped.
        for (String item : preferences.getString("checked_items", "").split(";"))
            if (!item.isEmpty()) selectedTrackers.add(item);
        // The code stays empty unless the intent carries one.
        if (getIntent().getStringExtra("code") != null) code = getIntent().getStringExtra("code");

        pagerAdapter = new DevicePagerAdapter(getSupportFragmentManager());
        binding.viewPager.setAdapter(pagerAdapter);
        binding.tabLayout.setupWithViewPager(binding.viewPager);
        // Index 3 is the SMS tab in the pager's page order.
        if ("createcommand".equals(getIntent().getAction())) binding.viewPager.setCurrentItem(3);

        // On a tracker tab the open SMS sheet closes first.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                Fragment fragment = pagerAdapter.getFragment(binding.viewPager.getCurrentItem());
                // Only a MyTrackersFragment can absorb back, and only when its onBackPressed
                // returns true. On any other tab, or on one not yet built, the activity finishes.
                if (!(fragment instanceof MyTrackersFragment && ((MyTrackersFragment) fragment).onBackPressed())) finish();
            }
        });
    }

    public String getCode() {
        return code;
    }

    public ArrayList<Commons.DeviceInfo> getDeviceInfo() {
        return deviceInfo;
    }

    public ArrayList<String> getSelectedTrackers() {
        return selectedTrackers;
    }

    /**
     * Returns how many codes are selected, not a code.
     */
    public int getSelectedTracker() {
        return selectedTrackers.size();
    }

    public int getTrackerLimit() {
        // Defaults to four trackers when select_limit is unset.
        return preferences.getInt("select_limit", 4);
    }

    /**
     * Marks the devices shown on the map: those whose code is in checked, and that are visible and,
     * unless nocheck, enabled, up to limit of them in list order.
     */
    public static void setDeviceEnable(Context context, SharedPreferences settings, ArrayList<String> checked,
                                       ArrayList<Commons.DeviceInfo> devices, boolean nocheck, int limit) {
        if (devices == null) return;
        ArrayList<String> kept = new ArrayList<>();
        for (Commons.DeviceInfo device : devices) {
            // A device is shown only if its code is selected, it is visible, it is enabled unless
            // nocheck is set, and fewer than limit distinct codes are already shown. For example,
            // with limit 2 and three such devices, the third is unchecked.
            boolean show = checked.contains(device.GetHideCode()) && device.isVisible()
                    && (nocheck || device.isEnable()) && kept.size() < limit;
            device.SetChecked(show);
            // The flag is set on every device, so devices not chosen are cleared. A later device
            // whose code is already kept does not add to the count.
            if (show && !kept.contains(device.GetHideCode())) kept.add(device.GetHideCode());
        }
    }

    /**
     * The friends' trackers tab rebuilds its rows from the stored device list.
     */
    public void updateFriendFragment() {
        Fragment fragment = pagerAdapter.getFragment(1);
        // The cast assumes page 1 is a MyTrackersFragment, as getItem builds it. A page without a
        // view is skipped, not updated.
        if (fragment != null && fragment.getView() != null) ((MyTrackersFragment) fragment).updateFragmentData();
    }

    /**
     * The links tab reloads "ext_links".
     */
    public void updateLinkFragment() {
        Fragment fragment = pagerAdapter.getFragment(2);
        if (fragment != null && fragment.getView() != null) ((TrackerLinkFragment) fragment).updateLinks();
    }

    /**
     * The SMS tab reloads the stored collections.
     */
    public void updateSmsFragment() {
        Fragment fragment = pagerAdapter.getFragment(3);
        if (fragment != null && fragment.getView() != null) ((SmsManagerFragment) fragment).updateFragmentData();
    }

    private class DevicePagerAdapter extends FragmentPagerAdapter {
        private final Fragment[] fragments = new Fragment[4];

        DevicePagerAdapter(@NonNull FragmentManager fm) {
            // With this behaviour only the current page reaches the resumed state, and the other
            // pages stay started.
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                case 1:
                    // Pages 0 and 1 use the same fragment class and are told apart by the position
                    // passed to newInstance.
                    fragments[position] = MyTrackersFragment.newInstance(position);
                    break;
                case 2:
                    fragments[2] = TrackerLinkFragment.newInstance(null, TrackerLinkFragment.MODE_EXTERNAL_LINK);
                    break;
                default:
                    fragments[3] = new SmsManagerFragment();
            }
            return fragments[position];
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // After recreation, FragmentPagerAdapter reattaches existing fragments from the
            // FragmentManager without calling getItem, so the array is filled here too. Otherwise
            // getFragment would return null for restored pages.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragments[position] = fragment;
            return fragment;
        }

        /**
         * Null for a page the adapter has not built yet.
         */
        Fragment getFragment(int position) {
            return fragments[position];
        }

        @Override
        public int getCount() {
            // The page count follows the array's four slots, which must match the four titles
            // below and the cases in getItem.
            return fragments.length;
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            int[] titles = {R.string.tracker_main, R.string.tracker_friends, R.string.device_link, R.string.sms_label};
            return getString(titles[position]);
        }
    }
}
