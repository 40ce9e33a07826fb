package com.app.rtt.viewer;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.drawerlayout.widget.DrawerLayout;

import com.app.lgtlogin.CheckLoginTaskComplete;
import com.app.rtt.deivcefragments.Tracker;
import com.app.rtt.deivcefragments.TrackerLinkFragment;
import com.app.rtt.settings.DeviceActivity;
import com.app.rtt.settings.TarifParams;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lib.logger.Logger;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import org.osmdroid.tileprovider.IRegisterReceiver;

public class Activity_Main extends AppCompatActivity
        implements ThreadComplete, IRegisterReceiver, CheckLoginTaskComplete,
        TopItemFragment.OnTopItemClickListener {

    private DrawerLayout drawer;
    private int size;

    private SharedPreferences settings;
    private SharedPreferences.Editor settings_editor;

    private ArrayList<Commons.DeviceInfo> devices;

    private ActivityResultLauncher<Intent> deviceActivityLauncher;
    private TarifParams tarifParams;

    /**
     * Builds the group header list. Group ids ascend from the default group through own-device
     * groups, then one group per other user, then the links group.
     */
    private List<Tracker> getDeviceGroup() {
        Tracker item;
        LinkedHashMap<Integer, String> linkedHashMap = new LinkedHashMap<Integer, String>();
        ArrayList<Tracker> items = new ArrayList<>();

        int tar = settings.getInt("tarid", 4);

        item = new Tracker();

        // The default group (id 0) is listed only when "checked_items" holds a non-empty value.
        if (settings.getString("checked_items", "").length() != 0) {
            item.setItemType(Tracker.ItemType.GROUP);
            item.setTrackName(getString(R.string.device_default_group));
            item.setId(0);
            items.add(item);
        }

        // With tariff 4 or 5, m stays 1, so other users' groups are numbered from 1.
        int m = 1;

        // Own devices are grouped only when the tariff is not 4 or 5
        if (tar != 4 && tar != 5) {

            for (Commons.DeviceInfo inf : devices) {
                if (inf.GetUsername().equals(getString(R.string.mydevice)) && inf.getGroupId() != 0 && inf.isChecked() && inf.getLink() == null) {
                    // We put in hash group name for device
                    linkedHashMap.put(
                            inf.getGroupId(),
                            inf.getGroupName().length() != 0 ? inf.getGroupName() : String.valueOf(inf.getGroupId())
                    );
                }
            }

            // Sets m one past the highest own group id. For example, own groups 3 and 7 give m =
            // 8, so the first other user's group gets 8 and the next 9.
            for (Integer id : linkedHashMap.keySet()) {
                if (id > m)
                    m = id;
            }

            m++;
        }

        // Each other user gets one group. A user whose name equals an existing group name joins
        // that group instead of getting a new id.
        for (Commons.DeviceInfo inf : devices) {
            if (!inf.GetUsername().equals(getString(R.string.mydevice)) && inf.isChecked() && inf.getLink() == null) {
                boolean g_exists = false;
                for (Integer id : linkedHashMap.keySet()) {
                    if (linkedHashMap.get(id).equals(inf.GetUsername())) {
                        inf.setGroupId(id);
                        g_exists = true;
                    }
                }

                // "robot" devices never get a new group and keep their current group id.
                if (!g_exists && !inf.GetUsername().equals("robot")) {
                    // An empty username is shown as the numeric group id.
                    linkedHashMap.put(m, (inf.GetUsername().length() != 0 ? inf.GetUsername() : String.valueOf(m))); // Group name instead of user
                    inf.setGroupId(m);
                    m++;
                }
            }
        }

        // LinkedHashMap keeps insertion order, so groups appear in the order they were first seen.
        for (Integer id : linkedHashMap.keySet()) {
            Tracker g_item = new Tracker();
            g_item.setId(id);
            g_item.setTrackName(linkedHashMap.get(id));
            g_item.setItemType(Tracker.ItemType.GROUP);
            items.add(g_item);
        }

        // The links group appears only when at least one stored link has isShown() set.
        String js_ext_links = settings.getString("ext_links", "");

        if (js_ext_links.length() != 0) {
            ArrayList<TrackerLinkFragment.Link> extlinks;
            extlinks = new Gson().fromJson(js_ext_links, new TypeToken<ArrayList<TrackerLinkFragment.Link>>(){}.getType());
            boolean show_extlinks = false;

            if (extlinks != null && extlinks.size() != 0) {
                for (TrackerLinkFragment.Link link : extlinks)
                    if (link.isShown()) {
                        show_extlinks = true;
                    }

                if (show_extlinks) {
                    // Adding Group item group for links
                    Tracker g_item = new Tracker();
                    // m + 1 is above every group id handed out before it, so the links group
                    // cannot share an id with a device group.
                    g_item.setId(m + 1);
                    g_item.setTrackName(getString(R.string.device_link));
                    g_item.setItemType(Tracker.ItemType.GROUP);
                    items.add(g_item);
                }
            }
        }

        for (Tracker item_ : items) {
            int d_group = item_.getParentId();
        }

        return items;
    }

    /**
     * Adds the checked, unlinked devices of group g_id and returns how many were added.
     */
    private int addGroupItems(int g_id, ArrayList<Tracker> items) {
        int tar = settings.getInt("tarid", 4);
        int c_count = 0;

        // Under tariff 4 or 5 this overwrites every device's group id with 0, so all devices fall
        // under the default group.
        for (Commons.DeviceInfo inf : devices) {
            // For private observer do not grouping devices
            if (tar == 4 || tar == 5)
                inf.setGroupId(0);

            if (inf.getGroupId() == g_id && inf.isChecked() && inf.getLink() == null) {
                items.add(setItem(g_id, inf));
                c_count++;
            }
        }

        return c_count;
    }

    /**
     * Adds only linked devices whose group name equals the device_link string. Returns true when
     * at least one was added.
     */
    private boolean addGroupLinks(int id, ArrayList<Tracker> items) {
        int tar = settings.getInt("tarid", 4);
        boolean g_check = false;

        for (Commons.DeviceInfo inf : devices) {
            if (inf.getGroupName().equals(getString(R.string.device_link)) && inf.isChecked() && inf.getLink() != null) {
                items.add(setItem(id, inf));
                if (inf.isChecked())
                    g_check = true;
            }
        }

        return g_check;
    }

    /**
     * Device rows always get id 0. The parent id ties each row to its group header.
     */
    private Tracker setItem(int group_id, Commons.DeviceInfo inf) {
        Tracker item = new Tracker();
        item.setId(0);
        item.setTrackName(inf.GetDeviceName());
        item.setModel(inf.GetModel());
        item.setImei(inf.getImei());
        item.setCode(inf.GetHideCode());
        item.setItemType(Tracker.ItemType.ITEM);
        item.setParentId(group_id);
        item.setIconId(inf.getIcon());
        item.setShown(inf.isChecked());
        item.setEnable(inf.isEnable());
        item.setDate(inf.getDate());
        item.setTestDrive(inf.getTestDevice());
        item.setUsername(inf.GetUsername());
        item.setVisible(inf.isVisible());
        item.setPhone(inf.getPhone());
        item.setFriends(inf.getFriends());
        if (inf.getLink() != null)
            item.setLink(inf.getLink());

        return item;
    }

    /**
     * With stored external links, the user chooses to keep or delete them. Every path ends in
     * reloadMapData().
     */
    private void showLinkDialog() {
        String js_ext_links = settings.getString("ext_links", "");

        if (js_ext_links.length() != 0) {
            MaterialAlertDialogBuilder dlg = new MaterialAlertDialogBuilder(this);
            dlg.setTitle(getString(R.string.block_device_title));
            dlg.setIcon(R.drawable.ic_warning_dialog_material);
            dlg.setMessage(getString(R.string.delete_link_login_message));
            dlg.setPositiveButton(R.string.stay_button, (dlgInterface, i) -> {
                reloadMapData();
            });
            dlg.setNegativeButton(R.string.delete, (dlgInterface, i) -> {
                // commit() writes synchronously, so the reload already sees the links cleared.
                settings_editor.putString("ext_links", "").commit();
                reloadMapData();
            });
            dlg.show();
        } else {
            reloadMapData();
        }
    }

    private void showDeviceAlert(boolean show) {
        if (show) {
            CardView nodevice_card;
            Button btn_device_setting;
            TextView title_text, warning_text;
            boolean show_device_setting = false;

            nodevice_card = findViewById(R.id.nodevice_card);
            btn_device_setting = findViewById(R.id.tracker_button);
            title_text = findViewById(R.id.title_text);
            warning_text = findViewById(R.id.warning_text);

            // When devices exist but none is active, the texts switch to the "not active" wording.
            // Otherwise the layout's own texts stay.
            if (devices.size() != 0) {
                show_device_setting = true;
            }

            Logger.i("RTTViewer_Activity_Main", "No devices added or activated: Device count: " + devices.size(), false);

            if (show_device_setting) {
                title_text.setText(getString(R.string.device_noactive_title1));
                warning_text.setText(getString(R.string.device_noactive_warning1));
            }

            if (!tarifParams.isHideSettings()) {
                btn_device_setting.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent it = new Intent(Activity_Main.this, DeviceActivity.class);
                        // Clears "device_nocheck" before DeviceActivity opens.
                        settings_editor.putBoolean("device_nocheck", false).commit();
                        deviceActivityLauncher.launch(it);
                    }
                });
            } else {
                btn_device_setting.setVisibility(View.GONE);
            }

            Animation slide_up = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bottom_up);

            nodevice_card.startAnimation(slide_up);

            nodevice_card.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns the index of the entry equal to the field text. With no match it returns
     * alert_tmp.length, e.g. 2 for {"a","b"} and "c".
     */
    private static int getAutoCompleteSelectedItemPosition(MaterialAutoCompleteTextView alertSpinner, String[] alert_tmp) {
        int position = 0;
        String selection = alertSpinner.getText().toString();

        for (String val : alert_tmp) {
            if (val.equals(selection)) {
                break;
            }
            position++;
        }

        return position;
    }

    /**
     * Starts at 0, so the first back press always shows the prompt.
     */
    private long exitTime = 0;

    /**
     * Returns true to consume the back press and show the prompt. A second press within 3000 ms
     * returns false and lets the exit go ahead.
     */
    private boolean twoClickExit() {
        boolean click_enabled = settings.getBoolean("pref_2click_exit", false);

        if (click_enabled) {
            Logger.v("RTTViewer_Activity_Main", "Two click to exit enabled.", false);

            if ((System.currentTimeMillis() - exitTime) > 3000) {
                Snackbar snackbar;

                // The snackbar lasts 3000 ms, the same span as the exit window.
                snackbar = Snackbar.make(drawer, getString(R.string.click_to_exit_message), 3000);
                View sbView = snackbar.getView();
                TextView tw = (TextView) sbView.findViewById(R.id.snackbar_text);
                tw.setTextSize(17);
                tw.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                CoordinatorLayout.LayoutParams sb_params = (CoordinatorLayout.LayoutParams) sbView.getLayoutParams();
                sb_params.setMargins(sb_params.leftMargin + 10, sb_params.topMargin, sb_params.rightMargin + 10, sb_params.bottomMargin + 5);
                sbView.setLayoutParams(sb_params);
                sbView.setBackgroundColor(getResources().getColor(R.color.colorNavHeader));
                snackbar.show();

                exitTime = System.currentTimeMillis();

                return true;
            }

            return false;
        }

        return false;
    }
}
