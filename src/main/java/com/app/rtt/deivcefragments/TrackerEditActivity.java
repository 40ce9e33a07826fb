/*
 * Hosts a tabbed editor for one tracker, picked by the IMEI in the launching intent, and uploads
 * the changed settings in the background. onCreate finds that device in the cached device list and
 * keeps two Trackers built from it: one to edit and one left untouched. It also sizes the pager by
 * platform and device kind. Public methods such as setUpdated, showApplyButton, getTracker and
 * saveData let other code mark tabs dirty, edit the working copy and start an upload.
 * UploadTrackerParamsTask compares the edited Tracker with the loaded device record, sends only
 * the differences and reports per-field errors on the main thread. Back press checks the dirty
 * flags before leaving, and a successful save returns the tracker as JSON.
 */
package com.app.rtt.deivcefragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.app.rtt.payments.TariffChangeActivity;
import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.tabs.TabLayout;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.google.gson.Gson;
import com.lib.customtools.CustomTools;
import com.lib.customtools.WebApi;
import com.lib.logger.Logger;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Starts with RESULT_CANCELED and switches to RESULT_OK only after an upload in which no changed
 * field failed, so the caller can tell a saved edit from a plain exit.
 */
public class TrackerEditActivity extends AppCompatActivity {
    private final String Tag = "Edit tracker";
    /**
     * Number of pager tabs. It is 11 on the main platform for the device's own app-tracker, one
     * fewer on a third-party platform (no friends tab), and two fewer again for other devices, so
     * 11, 10, 9 or 8. It is fixed in onCreate before the adapter is built, because the adapter
     * sizes its fragment array from it.
     */
    private int COUNT_PAGER_FRAGMENT = 11;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private TrackerPagerAdapter pagerAdapter;
    /**
     * Obtained from this activity's ViewModelProvider, so it lives as long as the activity scope
     * and is the instance any requester in that scope gets.
     */
    private TrackerFriendViewModel friendViewModel;
    /**
     * Holds the most recent upload thread; each saveData call replaces it with a new one and does
     * not wait on the previous one.
     */
    private UploadTrackerParamsTask uploadTrackerParamsTask;
    private ProgressBar progressBar;

    /**
     * Read from the intent's "tracker" extra. It stays null when the extra is absent; then no
     * device matches and onCreate finishes the activity.
     */
    private String imei;
    /**
     * Working copy returned by getTracker(). The upload compares it with device, and on success it
     * is what gets returned as JSON.
     */
    private Tracker tracker;
    /**
     * Second Tracker built from the same device record and returned by getLoadedTracker().
     * getTracker(DeviceInfo) builds a new object on each call, so setter edits made through the
     * working copy do not land here.
     */
    private Tracker loadedTracker;
    /**
     * Parsed from the "pref_devices_list" preference. The upload task also uses it to build group
     * member lists and group names.
     */
    private ArrayList<Commons.DeviceInfo> devices;
    /**
     * The matched entry from devices. It is the baseline the upload compares the edited tracker
     * against.
     */
    private Commons.DeviceInfo device;
    /**
     * Friends taken from the friends tab at the latest save. It keeps its previous value, possibly
     * null, when that tab's fragment is not available.
     */
    private ArrayList<TrackerFriendFragment.Friend> friendsList;

    private Button saveButton;

    /**
     * Fallback code, replaced in onCreate by the current locale and then passed to the server
     * calls.
     */
    private String lang = "ru";
    private Toolbar toolbar;

    /**
     * Per-position dirty flags written by setUpdated; checkUpdateData treats any true entry as
     * unsaved changes.
     */
    private SparseBooleanArray updated = new SparseBooleanArray();
    protected SharedPreferences preferences;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the app locale before the activity uses it, then
        // SplitCompat.installActivity gives this activity access to code and resources from
        // installed split modules.
        super.attachBaseContext(Commons.ContextUtils.setLocale(newBase));

        SplitCompat.installActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Commons.initLocale(this);
        setContentView(R.layout.tracker_edit_layout);

        // Read once here and handed to each upload task the activity starts.
        lang = Commons.getCurrentLocale(getApplicationContext());

        //Requesting to turn the full screen mode(include navigation bar)
        RelativeLayout root = findViewById(R.id.tracker_edit_layout_root);
        Commons.EnableEgdeToEdgeforActivity(this, getWindow(), root);

        tabLayout = findViewById(R.id.tab_layout);
        viewPager = findViewById(R.id.view_pager);
        saveButton = findViewById(R.id.save_button);

        progressBar = findViewById(com.lorvito.updater.R.id.progress);

        toolbar = findViewById(com.lorvito.updater.R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(com.lorvito.updater.R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(view -> finish());

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        //On a third-party monitoring platform there is no friends tab
        if ((!WebApi.getMonitoringPlatform(this, "").equals("")) && !WebApi.equalMainDomain(WebApi.getMonitoringPlatform(this, "")))
            COUNT_PAGER_FRAGMENT--;

        if (getIntent() != null && getIntent().getExtras() != null)
            imei = getIntent().getExtras().getString("tracker");

        // A parse failure leaves devices null, so no tracker is found and the activity finishes
        // below.
        try {
            devices = Commons.ParseDevices(this, preferences.getString("pref_devices_list", ""), true);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (devices != null && devices.size() != 0) {
            // There is no break, so when several entries share the IMEI the last one wins. The two
            // getTracker calls give two distinct objects from the same record.
            for (Commons.DeviceInfo device : devices) {
                if (device.getImei().equals(imei)) {
                    this.tracker = TrackerEditActivity.getTracker(device);
                    this.loadedTracker = TrackerEditActivity.getTracker(device);
                    this.device = device;
                }
            }
        }

        // The view model gets the IMEI before the null check below, so it is set even when the
        // activity is about to finish.
        friendViewModel = new ViewModelProvider(this).get(TrackerFriendViewModel.class);
        friendViewModel.setImei(imei);

        // Reached when nothing matched the IMEI or parsing failed; the return keeps the rest of
        // onCreate from running with a null tracker.
        if (tracker == null) {
            finish();
            return;
        }

        //Если это не собственное приложение-трекер, то отнимаем табы личных настроек устройства
        if (!(tracker.getModel().toLowerCase().contains("realtimetracker") && (tracker.getModel().toLowerCase().contains("android") || tracker.getModel().toLowerCase().contains("андроид")) && tracker.getUsername().equals(getString(R.string.mydevice))))
            COUNT_PAGER_FRAGMENT = COUNT_PAGER_FRAGMENT - 2;

        // Built only after COUNT_PAGER_FRAGMENT is settled, because its fragments array is sized
        // from that value at construction and is not resized later.
        pagerAdapter = new TrackerPagerAdapter(this.getSupportFragmentManager());

        viewPager.setAdapter(pagerAdapter);

        // Tab titles come from the adapter's getPageTitle; setUpdated later rewrites them in
        // place.
        tabLayout.setupWithViewPager(viewPager);

        // Stays hidden until showApplyButton(true) is called.
        saveButton.setVisibility(View.GONE);

        // Default result for every exit path, replaced only by an upload with no field errors.
        setResult(RESULT_CANCELED);

        setOnBackPressed();
    }

    /**
     * Marks or unmarks a tab title with a "* " prefix. Any existing prefix is stripped first, so
     * markers never stack: "Main" becomes "* Main", and marking again still gives "* Main".
     * Positions 0 to 2 map to the tab with the same index. Position 3 maps to tab
     * COUNT_PAGER_FRAGMENT - 2, which is index 9 with 11 tabs and index 7 with 9 tabs. Other
     * positions change no title.
     */
    public void setUpdated(int position, boolean updated) {
        switch (position) {
            case 0:
                if (updated)
                    tabLayout.getTabAt(0).setText("* " + tabLayout.getTabAt(0).getText().toString().replace("* ", ""));
                else
                    tabLayout.getTabAt(0).setText(tabLayout.getTabAt(0).getText().toString().replace("* ", ""));
                break;
            case 1:
                if (updated)
                    tabLayout.getTabAt(1).setText("* " + tabLayout.getTabAt(1).getText().toString().replace("* ", ""));
                else
                    tabLayout.getTabAt(1).setText(tabLayout.getTabAt(1).getText().toString().replace("* ", ""));
                break;
            case 2:
                if (updated)
                    tabLayout.getTabAt(2).setText("* " + tabLayout.getTabAt(2).getText().toString().replace("* ", ""));
                else
                    tabLayout.getTabAt(2).setText(tabLayout.getTabAt(2).getText().toString().replace("* ", ""));
                break;
            case 3:
                if (updated)
                    tabLayout.getTabAt(COUNT_PAGER_FRAGMENT - 2).setText("* " + tabLayout.getTabAt(COUNT_PAGER_FRAGMENT - 2).getText().toString().replace("* ", ""));
                else
                    tabLayout.getTabAt(COUNT_PAGER_FRAGMENT - 2).setText(tabLayout.getTabAt(COUNT_PAGER_FRAGMENT - 2).getText().toString().replace("* ", ""));
                break;
        }

        // Every position is recorded, including ones whose title was not touched, so
        // checkUpdateData still sees them.
        this.updated.put(position, updated);
    }

    public Tracker getLoadedTracker() {
        return loadedTracker;
    }

    /**
     * Starts a background upload for one group of settings, chosen by fragment: 1 for main fields,
     * 2 for extended fields and 3 for friends. Any other value sends nothing and ends on the
     * success path. With no network it shows a toast and returns, and the listener is not called.
     */
    public void saveData(int fragment, OnDataSaveListener listener) {
        if (!CustomTools.haveNetworkConnection(getApplicationContext(), "EditTracker")) {
            CustomTools.ShowToast(getApplicationContext(), getString(R.string.model_param_load_error));
            return;
        }

        // The friends tab exists only on the main platform (or when none is set), where it sits at
        // position 2. On other platforms index 2 holds TrackerLinkFragment, so the cast is not
        // attempted there.
        TrackerFriendFragment trackerFriendFragment = null;

        //Если имеем расширенный режим, то берем список друзей
        if ((WebApi.getMonitoringPlatform(this, "").equals("")) || WebApi.equalMainDomain(WebApi.getMonitoringPlatform(this, "")))
            trackerFriendFragment = (TrackerFriendFragment) pagerAdapter.getFragment(2);

        // getFragment returns null until this adapter has created that tab; friendsList then keeps
        // whatever it held before.
        if (trackerFriendFragment != null)
            friendsList = trackerFriendFragment.getFriends();

        // The task receives the tracker, device and device list references and reads them from its
        // own thread.
        uploadTrackerParamsTask = new UploadTrackerParamsTask(getApplicationContext(), tracker, device, devices, friendsList, lang, fragment, listener);
        // The task's main-thread callback hides the progress bar again.
        if (progressBar != null)
            progressBar.setVisibility(View.VISIBLE);
        // start() runs the task's run() on a new thread; results reach the UI only through the
        // Handler post at the end of run().
        uploadTrackerParamsTask.start();
    }

    public Tracker getTracker() {
        return tracker;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The toolbar title is set again on every resume.
        toolbar.setTitle(getString(R.string.tracker_title));
    }

    public void showApplyButton(boolean show) {
        saveButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns true when any position is flagged dirty and, in that case, shows a confirmation
     * dialog. Quit clears the flags and finishes; cancel only closes the dialog. Returns false
     * without any UI when nothing is flagged, leaving it to the caller to finish.
     */
    private boolean checkUpdateData() {

        boolean isUpdated = false;

        // The scan goes on past the first true entry; the result is the same either way.
        for (int i = 0; i < updated.size(); i++)
            if (updated.get(updated.keyAt(i)))
                isUpdated = true;

        if (isUpdated) {
            MaterialAlertDialogBuilder alertDialog = new MaterialAlertDialogBuilder(this);
            alertDialog.setTitle(getString(R.string.block_device_title));
            alertDialog.setIcon(com.lorvito.updater.R.drawable.ic_warning_dialog_material);
            alertDialog.setMessage(getString(R.string.save_data_warning));
            alertDialog.setPositiveButton(R.string.quit, (dialogInterface, i) -> {
                updated.clear();
                finish();
            });
            alertDialog.setNegativeButton(com.lorvito.updater.R.string.cancel, (dialogInterface, i) -> { });
            AlertDialog alert = alertDialog.create();
            alert.show();
        }

        return isUpdated;
    }

    /**
     * Registers an enabled back callback tied to this activity's lifecycle, so system back goes
     * through onBackCallBack. The toolbar arrow calls finish() directly and does not run this
     * path.
     */
    private void setOnBackPressed() {
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                onBackCallBack();
            }
        };

        getOnBackPressedDispatcher().addCallback(this, callback);
    }

    /**
     * On tab 0, TrackerMainFragment.onBack() is asked first, and only a true return moves on to
     * the unsaved-changes check; a false return leaves the activity open. On other tabs, or when
     * this adapter has not created that fragment, the check runs at once and the activity finishes
     * if nothing is dirty.
     */
    private void onBackCallBack() {
        TrackerMainFragment trackerMainFragment = (TrackerMainFragment) pagerAdapter.getFragment(0);
        if (viewPager.getCurrentItem() == 0 && trackerMainFragment != null) {
            if (trackerMainFragment.onBack()) {
                if (!checkUpdateData())
                    finish();
            }
        } else if (!checkUpdateData())
            finish();
    }

    /**
     * Copies one device record into a new Tracker of item type ITEM, with id 0 and the device's
     * group as parent. Each call creates a new object, which is why onCreate calls it twice to get
     * separate working and loaded copies.
     */
    public static Tracker getTracker(Commons.DeviceInfo item) {
        Tracker _tracker = new Tracker();

        _tracker.setId(0);
        _tracker.setTrackName(item.GetDeviceName());
        _tracker.setModel(item.GetModel());
        _tracker.setImei(item.getImei());
        _tracker.setCode(item.GetHideCode());
        _tracker.setItemType(Tracker.ItemType.ITEM);
        _tracker.setParentId(item.getGroupId());
        _tracker.setIconId(item.getIcon());
        _tracker.setShown(item.isChecked());
        _tracker.setEnable(item.isEnable());
        _tracker.setDate(item.getDate());
        _tracker.setkTime(item.getkTime());
        _tracker.setkDist(item.getkDist());
        _tracker.setkSpeed(item.getkSpeed());
        _tracker.setViewTime(item.getViewTime());
        _tracker.setSortTrack(item.getSortTrack());
        _tracker.setUsername(item.GetUsername());
        _tracker.setTestDrive(item.getTestDevice());
        _tracker.setPhone(item.getPhone());
        _tracker.setFriends(item.getFriends());
        _tracker.setrProtocol(item.getrProtocol());
        _tracker.setrHost(item.getrHost());
        _tracker.setrPort(item.getrPort());
        _tracker.setrImei(item.getrImei());
        _tracker.setServerId(item.getServerId());
        _tracker.setMemo(item.getMemo());
        _tracker.setSim1Num(item.getSim1Num());
        _tracker.setSim1Desc(item.getSim1Desc());
        _tracker.setSim2Num(item.getSim2Num());
        _tracker.setSim2Desc(item.getSim2Desc());

        return _tracker;
    }

    /**
     * The upload passes 0 when no field error occurred and 1 when the error dialog path ran.
     */
    interface OnDataSaveListener {
        void onDataSaved(int result);
    }

    /**
     * Background thread that sends one server call per changed field of the chosen group,
     * comparing the edited Tracker with the loaded device record, then posts a summary to the main
     * thread. Each results slot belongs to one field. A value of "0" means nothing was sent, a
     * reply containing "1000" counts as accepted, and anything else is reported as an error.
     */
    private class UploadTrackerParamsTask extends Thread {

        private Context context;
        private Tracker curTracker;
        private Commons.DeviceInfo prevTracker;
        private ArrayList<Commons.DeviceInfo> list;
        private ArrayList<TrackerFriendFragment.Friend> friendArrayList;
        private int fragment;
        private OnDataSaveListener listener;
        private String lang = "";
        /**
         * Fourteen slots, indexes 0 to 13: 0 name, 1 model, 2 to 6 time, distance, speed, view
         * time and sort, 7 icon, 8 group, 9 friends, 10 phone, 11 retranslator, 12 server, 13 memo
         * and SIM. Slots the chosen group does not touch keep "0" and count as unchanged.
         */
        private String results[] = new String[]{"0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0"};

        /**
         * Only stores references; no work happens until start().
         */
        public UploadTrackerParamsTask(Context context, Tracker tracker, Commons.DeviceInfo previous, ArrayList<Commons.DeviceInfo> list, ArrayList<TrackerFriendFragment.Friend> friendArrayList, String lang, int fragment, OnDataSaveListener listener) {
            this.context = context;
            curTracker = tracker;
            prevTracker = previous;
            this.lang = lang;
            this.list = list;
            this.friendArrayList = friendArrayList;
            this.fragment = fragment;
            this.listener = listener;
        }

        @Override
        public void run() {
            super.run();

            Logger.i(Tag, "Update tracker params task started", true);
            // When either record is null no request is sent, every slot stays "0", and the
            // callback below takes the success path.
            if (curTracker != null && prevTracker != null) {
                //Сравниваем основные параметры покомпонентно и отправляем только изменения
                if (fragment == 1) {
                    //Name
                    if (!(curTracker.getTrackName().equals(prevTracker.GetDeviceName()))) {
                        Logger.i(Tag, "Changing tracker name", true);
                        results[0] = Commons.updateDeviceParam(context, curTracker.getImei(), "param_set_name", curTracker.getTrackName(), lang);
                        Logger.i(Tag, "result: " + results[0], true);
                    } else
                        results[0] = "0";

                    //Model
                    if (!(curTracker.getModel().equals(prevTracker.GetModel())) && curTracker.getModelId() != 0) {
                        // A model change is sent as the numeric model id, and only when that id is
                        // non-zero. A changed model with id 0 records "0" and is not uploaded.
                        Logger.i(Tag, "Changing tracker model", true);
                        results[1] = Commons.updateDeviceParam(context, curTracker.getImei(), "param_set_model", String.valueOf(curTracker.getModelId()), lang);
                        Logger.i(Tag, "result: " + results[1], true);
                    } else
                        results[1] = "0";

                    //Icon
                    if (curTracker.getIconId() != prevTracker.getIcon()) {
                        Logger.i(Tag, "Changing tracker icon", true);
                        results[7] = Commons.updateDeviceParam(context, curTracker.getImei(), "param_set_icon", String.valueOf(curTracker.getIconId()), lang);
                        Logger.i(Tag, "result: " + results[7], true);
                    } else

                        results[7] = "0";

                    //Phone
                    if (curTracker.getPhone().equals(prevTracker.getPhone()) && curTracker.getFriends().equals(prevTracker.getFriends()))
                        results[10] = "0";
                    else {
                        // Sent when the phone or the friends entries differ. The value is the
                        // phone with every "+" removed, followed by ",entry" for each friends
                        // entry, but entries are appended only when the phone is not blank.
                        // Example: phone "+7900" with friends ["111", "222"] gives "7900,111,222";
                        // a blank phone sends the phone text alone.
                        Logger.i(Tag, "Changing tracker phone", true);
                        String phones = "";
                        if (curTracker.getPhone().trim().length() != 0)
                            for (String phone : curTracker.getFriends())
                                phones += "," + phone;

                        Logger.v("PHONE", phones, false);
                        results[10] = Commons.updateDeviceParam(context, curTracker.getImei(), "param_set_phone", curTracker.getPhone().replace("+", "") + phones, lang);
                        Logger.i(Tag, "result: " + results[10], true);
                    }

                    //Parent
                    if (curTracker.getParentId() != prevTracker.getGroupId()) {
                        // A group move rewrites whole group member lists instead of setting a
                        // field on the device. newName is looked up among the own devices' groups
                        // and stays empty if the target id is not found there.
                        Logger.i(Tag, "Changing tracker group", true);
                        int old = prevTracker.getGroupId();
                        int newGroup = curTracker.getParentId();

                        String oldName = prevTracker.getGroupName();
                        String newName = "";

                        for (Tracker group : getGroupName())
                            if (group.getId() == newGroup)
                                newName = group.getTrackName();

                        // Leaving a group rewrites the old group's list without this IMEI first.
                        // The new group's list, with this IMEI added, is sent only when the first
                        // object of that reply has result 1000; otherwise slot 8 keeps the removal
                        // reply, as it also does when the reply cannot be parsed. With no old
                        // group, only the join is sent.
                        if (old != 0) {
                            results[8] = Commons.updateGroupDevices(context, old, oldName, getOldImeiList(old));
                            if (newGroup != 0 && results[8] != null && results[8].length() != 0) {
                                try {
                                    JSONArray jsonArray = new JSONArray(results[8]);
                                    JSONObject object = jsonArray.getJSONObject(0);

                                    if (object.getInt("result") == 1000)
                                        results[8] = Commons.updateGroupDevices(context, newGroup, newName, getNewImeiList(newGroup));

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                        } else if (newGroup != 0)
                            results[8] = Commons.updateGroupDevices(context, newGroup, newName, getNewImeiList(newGroup));
                        else
                            results[8] = "";
                        Logger.i(Tag, "result: " + results[8], true);
                    } else
                        results[8] = "0";

                    // After a server change, a server command follows only when the parameter
                    // reply contains "1000"; the command's outcome is logged and not stored in
                    // results. This call takes the application context and the current locale
                    // directly instead of the task's fields.
                    if (curTracker.getServerId() != prevTracker.getServerId()) {
                        results[12] = Commons.updateDeviceParam(getApplicationContext(), curTracker.getImei(), "param_set_server", String.valueOf(curTracker.getServerId()), Commons.getCurrentLocale(getApplicationContext()));
                        if (results[12].contains("1000")) {
                            Logger.v(Tag, "Send command on server id change result = " + Commons.sendServerCommand(getApplicationContext(), curTracker.getImei(), curTracker.getServerId()), true);
                        }
                    } else
                        results[12] = "0";
                }
                //Если мы обрабатываем расширенные параметры трекера, то сравниваем время, дистанцию, скорость
                if (fragment == 2) {
                    //Ktime
                    if (curTracker.getkTime() != prevTracker.getkTime()) {
                        // This group compares each numeric field by value and sends the changed
                        // ones as decimal strings.
                        Logger.i(Tag, "Changing tracker time correction", true);
                        results[2] = Commons.updateDeviceParam(context, curTracker.getImei(), "param_set_ktime", String.valueOf(curTracker.getkTime()), lang);
                        Logger.i(Tag, "result: " + results[2], true);
                    } else
                        results[2] = "0";

                    //Kdist
                    if (curTracker.getkDist() != prevTracker.getkDist()) {
                        Logger.i(Tag, "Changing tracker distance correction", true);
                        results[3] = Commons.updateDeviceParam(context, curTracker.getImei(), "param_set_kdist", String.valueOf(curTracker.getkDist()), lang);
                        Logger.i(Tag, "result: " + results[3], true);
                    } else
                        results[3] = "0";

                    //Kspeed
                    if (curTracker.getkSpeed() != prevTracker.getkSpeed()) {
                        Logger.i(Tag, "Changing tracker speed correction", true);
                        results[4] = Commons.updateDeviceParam(context, curTracker.getImei(), "param_set_kspeed", String.valueOf(curTracker.getkSpeed()), lang);
                        Logger.i(Tag, "result: " + results[4], true);
                    } else
                        results[4] = "0";

                    //Viewtime
                    if (curTracker.getViewTime() != prevTracker.getViewTime()) {
                        Logger.i(Tag, "Changing tracker time", true);
                        results[5] = Commons.updateDeviceParam(context, curTracker.getImei(), "param_set_viewtime", String.valueOf(curTracker.getViewTime()), lang);
                        Logger.i(Tag, "result: " + results[5], true);
                    } else
                        results[5] = "0";

                    //Sorttrack
                    if (curTracker.getSortTrack() != prevTracker.getSortTrack()) {
                        Logger.i(Tag, "Changing tracker sort", true);
                        results[6] = Commons.updateDeviceParam(context, curTracker.getImei(), "param_set_sorttrack", String.valueOf(curTracker.getSortTrack()), lang);
                        Logger.i(Tag, "result: " + results[6], true);
                    } else
                        results[6] = "0";

                    //Retranslator params
                    if (!(curTracker.getrProtocol().equals(prevTracker.getrProtocol()) &&
                            curTracker.getrHost().equals(prevTracker.getrHost()) &&
                            curTracker.getrPort().equals(prevTracker.getrPort()) &&
                            curTracker.getrImei().equals(prevTracker.getrImei()))) {
                        Logger.v(Tag, "Set new retranslator params", true);
                        // Sends the whole retranslator set whenever any one of the four fields
                        // differs. An empty retransmission IMEI sends the tracker's own, as the
                        // settings tab then shows.
                        results[11] = Commons.setRetranslator(context, curTracker.getrProtocol(), curTracker.getrHost(), curTracker.getrPort(), curTracker.getrImei().isEmpty() ? imei : curTracker.getrImei(), curTracker.getImei());
                        Logger.i(Tag, "result: " + results[11], true);
                    } else
                        results[11] = "0";

                    //Memo and SIM Params
                    if (!(curTracker.getMemo().equals(prevTracker.getMemo()) &&
                            curTracker.getSim1Num().equals(prevTracker.getSim1Num()) &&
                            curTracker.getSim1Desc().equals(prevTracker.getSim1Desc()) &&
                            curTracker.getSim2Num().equals(prevTracker.getSim2Num()) &&
                            curTracker.getSim2Desc().equals(prevTracker.getSim2Desc()))) {
                        // The memo and both SIM numbers and descriptions go out together in one
                        // call when any of the five differs.
                        Logger.i(Tag, "Changing tracker memo and sim fields", true);
                        results[13] = Commons.updateSimMemoFields(context, curTracker.getImei(), curTracker.getMemo(), curTracker.getSim1Num(), curTracker.getSim1Desc(), curTracker.getSim2Num(), curTracker.getSim2Desc(), lang);
                        Logger.i(Tag, "result: " + results[13], true);
                    } else
                        results[13] = "0";
                }

                // Group 3 does no comparison with the loaded record: whenever friendArrayList has
                // entries, it sends the names of the visible friends joined by commas. For
                // example, visible A and C with hidden B give "A,C", and if none is visible an
                // empty string is sent. A null or empty list sends nothing.
                if (fragment == 3) {
                    if (friendArrayList != null && friendArrayList.size() != 0) {
                        Logger.i(Tag, "Changing tracker friends", true);
                        String friends = "";
                        for (TrackerFriendFragment.Friend friend : friendArrayList) {
                            if (friend.isVisible()) {
                                if (friends.length() > 0) friends += ",";
                                friends += friend.getName();
                            }
                        }

                        results[9] = Commons.setFriendByTrack(context, imei, friends, lang);
                        Logger.i(Tag, "result: " + results[9], true);
                    } else
                        results[9] = "0";
                }
            }

            //Show results
            new Handler(Looper.getMainLooper()).post(() -> {

                // Runs on the main thread so the progress bar and dialogs can be touched, and
                // builds one error line per failed slot.
                Logger.i(Tag, "Changing tracker task completed", true);

                if (progressBar != null)
                    progressBar.setVisibility(View.GONE);
                String errorText = "";

                // Each check below uses the same rule: a slot is an error only when it is neither
                // "0" nor contains "1000". Slots 12 and 13 reuse hint strings as their error
                // lines.
                if (!results[0].contains("1000") && !results[0].equals("0"))
                    errorText += getString(R.string.error_0) + "\n";

                if (!results[1].contains("1000") && !results[1].equals("0"))
                    errorText += getString(R.string.error_1) + "\n";

                if (!results[2].contains("1000") && !results[2].equals("0"))
                    errorText += getString(R.string.error_2) + "\n";

                if (!results[3].contains("1000") && !results[3].equals("0"))
                    errorText += getString(R.string.error_3) + "\n";

                if (!results[4].contains("1000") && !results[4].equals("0"))
                    errorText += getString(R.string.error_4) + "\n";

                if (!results[5].contains("1000") && !results[5].equals("0"))
                    errorText += getString(R.string.error_5) + "\n";

                if (!results[6].contains("1000") && !results[6].equals("0"))
                    errorText += getString(R.string.error_6) + "\n";

                if (!results[7].contains("1000") && !results[7].equals("0"))
                    errorText += getString(R.string.error_7) + "\n";

                if (!results[8].contains("1000") && !results[8].equals("0"))
                    errorText += getString(R.string.error_8) + "\n";

                if (!results[9].contains("1000") && !results[9].equals("0"))
                    errorText += getString(R.string.error_9) + "\n";

                if (!results[10].contains("1000") && !results[10].equals("0"))
                    errorText += getString(R.string.error_10) + "\n";

                // The retranslator error line also gets a reason: the reply is parsed as a JSON
                // array, and the integer "result" of its first object goes through getTparamError.
                // If parsing fails, the line still appears without the reason.
                if (!results[11].contains("1000") && !results[11].equals("0")) {
                    errorText += getString(R.string.error_11);
                    try {
                        JSONArray jsonArray = new JSONArray(results[11]);
                        JSONObject object = jsonArray.getJSONObject(0);
                        errorText += " - " + Commons.getTparamError(context, object.getInt("result"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    errorText += "\n";
                }

                if (!results[12].contains("1000") && !results[12].equals("0"))
                    errorText += getString(R.string.login_server_hint) + "\n";

                if (!results[13].contains("1000") && !results[13].equals("0"))
                    errorText += getString(R.string.memo_sim_hint) + "\n";

                //Show dialog with error
                if (errorText.length() > 0) {
                    // Any failure shows one dialog listing every failed field between a header and
                    // a footer, and the listener then gets 1; the activity result is left as it
                    // was. The dialog is not shown once the activity is finishing.
                    MaterialAlertDialogBuilder alertDialog = new MaterialAlertDialogBuilder(TrackerEditActivity.this);
                    alertDialog.setTitle(getString(R.string.error));
                    alertDialog.setIcon(com.lorvito.updater.R.drawable.ic_warning_dialog_material);
                    alertDialog.setMessage(getString(R.string.error_title) + "\n" + errorText + "\n" + getString(R.string.error_footer));
                    alertDialog.setPositiveButton(R.string.ok, (dialogInterface, i) -> {});
                    AlertDialog alert = alertDialog.create();
                    if (!isFinishing()) alert.show();

                } else {
                    // With no failures, the edited tracker is serialized with Gson into the "data"
                    // extra and the result becomes RESULT_OK, unless the activity is already
                    // finishing.
                    if (!isFinishing()) {
                        Intent intent = new Intent();
                        intent.putExtra("data", new Gson().toJson(tracker));
                        setResult(Activity.RESULT_OK, intent);
                    }

                    if (listener != null) listener.onDataSaved(0);
                    // Returning here keeps the failure callback below from also firing.
                    return;
                }

                if (listener != null) listener.onDataSaved(1);

            });
        }

        /**
         * Comma-separated IMEIs of the old group's members other than this device, i.e. the group
         * after removal. Example: members A, B and this IMEI give "A,B". Returns an empty string
         * when the device was alone in the group or list is null.
         */
        private String getOldImeiList(int oldGroupId) {
            String res = "";
            if (list != null)
                for (Commons.DeviceInfo item : list) {
                    if (item.getGroupId() == oldGroupId && !item.getImei().equals(imei)) {
                        if (res.length() > 0) res += ",";
                        res += item.getImei();
                    }
                }

            return res;
        }

        /**
         * Comma-separated IMEIs of the target group's current members with this IMEI appended
         * last: members A and B give "A,B,<imei>", and no members give the IMEI alone. The entry
         * that supplied the loaded record has the old group id, which differs from newGroupId in
         * this branch, so that entry is not matched.
         */
        private String getNewImeiList(int newGroupId) {
            String res = "";
            if (list != null)
                for (Commons.DeviceInfo item : list) {
                    if (item.getGroupId() == newGroupId) {
                        if (res.length() > 0) res += ",";
                        res += item.getImei();
                    }
                }

            // The separator is added only when there are members, so the result never starts with
            // a comma.
            if (res.length() != 0) res += ",";

            res += imei;

            return res;
        }

        /**
         * Collects the groups of devices whose username matches the own-device string, skipping
         * group 0, as GROUP-type Trackers carrying an id and a name. The LinkedHashMap keeps one
         * entry per id in first-seen order, and a later device in the same group overwrites the
         * name. A blank group name falls back to the id as text, so group 7 with no name is named
         * "7". list is non-null here, because prevTracker came from it.
         */
        private ArrayList<Tracker> getGroupName() {
            LinkedHashMap<Integer, String> hashMap = new LinkedHashMap<>();

            ArrayList<Tracker> groups = new ArrayList<>();

            for (Commons.DeviceInfo item : list)
                if (item.GetUsername().equals(getString(R.string.mydevice)) && item.getGroupId() != 0)
                    hashMap.put(item.getGroupId(), item.getGroupName().length() != 0 ? item.getGroupName() : String.valueOf(item.getGroupId()));

            for (int id : hashMap.keySet()) {
                Tracker tracker = new Tracker();
                tracker.setId(id);
                tracker.setTrackName(hashMap.get(id));
                tracker.setItemType(Tracker.ItemType.GROUP);
                groups.add(tracker);
            }

            return groups;
        }
    }

    /**
     * Creates tab fragments by position in one of two layouts. On a third-party platform the
     * friends tab is absent and every later tab moves down one index. Created instances are kept
     * so the activity can reach them through getFragment.
     */
    private class TrackerPagerAdapter extends FragmentPagerAdapter {
        /**
         * Sized once, from the count as it stood when the adapter was built in onCreate.
         */
        private Fragment fragments[] = new Fragment[COUNT_PAGER_FRAGMENT];

        public TrackerPagerAdapter(@NonNull FragmentManager fm) {
            super(fm);
        }

        /**
         * FragmentPagerAdapter calls this only when its FragmentManager has no fragment for the
         * position yet. Fragments the manager restores itself, such as after recreation, are never
         * stored in this array, so getFragment can return null for a tab that is on screen. The
         * platform check repeats on every call and has to agree with the count set in onCreate.
         */
        @NonNull
        @Override
        public Fragment getItem(int position) {

            if (!WebApi.getMonitoringPlatform(TrackerEditActivity.this, "").equals("") && !WebApi.equalMainDomain(WebApi.getMonitoringPlatform(TrackerEditActivity.this, "")))
                switch (position) {
                    case 0:
                        fragments[0] = TrackerMainFragment.newInstance(imei);
                        break;
                    case 1:
                        fragments[1] = TrackerSettingsFragment.newInstance(imei);
                        break;
                    case 2:
                        fragments[2] = TrackerLinkFragment.newInstance(imei, 0);
                        break;
                    case 3:
                        fragments[3] = AvailableParamsFragment.newInstance(imei);
                        break;
                    case 4:
                        fragments[4] = ParamsFragment.newInstance(imei);
                        break;
                    case 5:
                        fragments[5] = NotifyFragment.newInstance(imei);
                        break;
                    case 6:
                        fragments[6] = TarrFragment.newInstance(imei);
                        break;
                    case 7:
                        fragments[7] = OdometrFragment.newInstance(imei);
                        break;
                    case 8:
                        fragments[8] = RttConfFragment.newInstance(imei);
                        break;
                    case 9:
                        fragments[9] = RttComFragment.newInstance(imei);
                        break;
                }
            else
                switch (position) {
                    case 0:
                        fragments[0] = TrackerMainFragment.newInstance(imei);
                        break;
                    case 1:
                        fragments[1] = TrackerSettingsFragment.newInstance(imei);
                        break;
                    case 2:
                        fragments[2] = TrackerFriendFragment.newInstance(imei);
                        break;
                    case 3:
                        fragments[3] = TrackerLinkFragment.newInstance(imei, 0);
                        break;
                    case 4:
                        fragments[4] = AvailableParamsFragment.newInstance(imei);
                        break;
                    case 5:
                        fragments[5] = ParamsFragment.newInstance(imei);
                        break;
                    case 6:
                        fragments[6] = NotifyFragment.newInstance(imei);
                        break;
                    case 7:
                        fragments[7] = TarrFragment.newInstance(imei);
                        break;
                    case 8:
                        fragments[8] = OdometrFragment.newInstance(imei);
                        break;
                    case 9:
                        fragments[9] = RttConfFragment.newInstance(imei);
                        break;
                    case 10:
                        fragments[10] = RttComFragment.newInstance(imei);
                        break;
                }

            return fragments[position];
        }

        /**
         * May return null; both callers in this class check for it.
         */
        public Fragment getFragment(int pos) {
            return fragments[pos];
        }

        @Override
        public int getCount() {
            return COUNT_PAGER_FRAGMENT;
        }

        /**
         * Titles follow the same two position layouts as getItem, and positions outside the layout
         * get an empty title.
         */
        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {

            if (!WebApi.getMonitoringPlatform(TrackerEditActivity.this, "").equals("") && !WebApi.equalMainDomain(WebApi.getMonitoringPlatform(TrackerEditActivity.this, "")))
                switch (position) {
                    case 0:
                        return getResources().getString(R.string.tracker_main);
                    case 1:
                        return getResources().getString(R.string.tracker_settings);
                    case 2:
                        return getResources().getString(R.string.device_link);
                    case 3:
                        return getResources().getString(R.string.device_avail);
                    case 4:
                        return getResources().getString(R.string.device_settings);
                    case 5:
                        return getResources().getString(R.string.device_notification);
                    case 6:
                        return getResources().getString(R.string.device_tarr);
                    case 7:
                        return getResources().getString(R.string.device_odometr);
                    case 8:
                        return getResources().getString(R.string.device_rtt_conf);
                    case 9:
                        return getResources().getString(R.string.device_rtt_com);
                    default:
                        return "";
                }
            else
                switch (position) {
                    case 0:
                        return getResources().getString(R.string.tracker_main);
                    case 1:
                        return getResources().getString(R.string.tracker_settings);
                    case 2:
                        return getResources().getString(R.string.tracker_friends);
                    case 3:
                        return getResources().getString(R.string.device_link);
                    case 4:
                        return getResources().getString(R.string.device_avail);
                    case 5:
                        return getResources().getString(R.string.device_settings);
                    case 6:
                        return getResources().getString(R.string.device_notification);
                    case 7:
                        return getResources().getString(R.string.device_tarr);
                    case 8:
                        return getResources().getString(R.string.device_odometr);
                    case 9:
                        return getResources().getString(R.string.device_rtt_conf);
                    case 10:
                        return getResources().getString(R.string.device_rtt_com);
                    default:
                        return "";
                }
        }
    }

    /**
     * Standalone thread that sets one device parameter through Commons.updateDeviceParam and
     * passes the raw reply to the listener on the main thread; with a null listener the reply is
     * only logged. Being static, it holds no reference to an activity instance.
     */
    public static class SetDeviceParamTask extends Thread {
        private OnRequestComplete listener;
        private String imei, param, value, lang;
        private Context context;

        public SetDeviceParamTask(Context context, String imei, String param, String value, String lang, OnRequestComplete listener) {
            this.listener = listener;
            this.imei = imei;
            this.param = param;
            this.value = value;
            this.lang = lang;
            this.context = context;
        }

        @Override
        public void run() {
            super.run();
            Logger.i("SetDeviceParamTask", "Set device param for imei: " + imei + " param: " + param + " value = " + value, true);
            String result = Commons.updateDeviceParam(context, imei, param, value, lang);

            new Handler(Looper.getMainLooper()).post(() -> {
                Logger.i("SetDeviceParamTask", "Task completed. Result: " + result, true);
                if (listener != null)
                    listener.onComplete(result);
            });
        }
    }

    /**
     * Receives the unparsed reply string.
     */
    public interface OnRequestComplete {
        void onComplete(String result);
    }

    /**
     * Guards opening the tariff screen. Empty stored login and password give a toast. A login
     * containing "*", or a non-zero "apppass" preference, gives a not-available dialog. Only when
     * all checks pass and the platform is the main one, or none is set, does TariffChangeActivity
     * start; on a third-party platform the click does nothing.
     */
    private View.OnClickListener tarrifButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (preferences.getString("pref_lgt_login", "").equals("") && preferences.getString("pref_lgt_passwd", "").equals("")) {
                CustomTools.ShowToast(TrackerEditActivity.this, getString(R.string.adddevice_answ_1003));
                return;
            }

            if (!preferences.getString("pref_lgt_login", "").equals("") && preferences.getString("pref_lgt_login", "").contains("*")) {
                Commons.showAlertDialog(TrackerEditActivity.this, getString(R.string.option_not_available));
                return;
            }

            if (preferences.getInt("apppass", 0) != 0) {
                Commons.showAlertDialog(TrackerEditActivity.this, getString(R.string.option_not_available1));
                return;
            }

            if (WebApi.getMonitoringPlatform(TrackerEditActivity.this, "").equals("") || WebApi.equalMainDomain(WebApi.getMonitoringPlatform(TrackerEditActivity.this, ""))) {

                Intent intent = new Intent(TrackerEditActivity.this, TariffChangeActivity.class);
                startActivity(intent);
            }
        }
    };

    /**
     * Returns the single listener held by the activity; every call gives the same instance.
     */
    public View.OnClickListener getTarrifButtonClickListener() {
        return tarrifButtonClickListener;
    }

}
