/*
 * Shows the user's trackers as one flat list of group header rows, each followed by its tracker
 * rows, with sorting, expand and collapse, selection for display, and server actions on each
 * tracker. onCreateView takes the device list and the selected-code list from the hosting
 * DeviceActivity. createTrakersList, with getDeviceGroup and addGroupItems, turns those devices
 * into rows, and the adapter's click handlers change them. Server work runs on background threads
 * or the app executor, and their results are posted back to the main looper. Most results end in
 * updateAllData, which rebuilds both row lists. The selection is saved as a ';'-joined string
 * under "checked_items" after every change.
 */
package com.app.rtt.deivcefragments;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.rtt.payments.PaymentActivity;
import com.app.rtt.settings.DeviceActivity;
import com.app.rtt.settings.TarifParams;
import com.app.rtt.viewer.App_Application;
import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.MarkerFactory;
import com.app.rtt.viewer.R;
import com.app.rtt.viewer.ThreadComplete;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lib.customtools.CustomTools;
import com.lib.customtools.WebApi;
import com.lib.logger.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host must be a DeviceActivity, since getActivity() and requireActivity() are cast to it
 * throughout. The "position" argument picks the page kind: 0 lists devices whose user name equals
 * the mydevice string, and any other value lists the remaining devices grouped by user name.
 */
public class MyTrackersFragment extends Fragment {
    /**
     * View-type codes returned by getItemViewType. onCreateViewHolder inflates the group layout
     * for GROUP_HOLDER and the tracker layout for any other code.
     */
    public static final int GROUP_HOLDER = 1;
    public static final int ITEM_HOLDER = 2;
    /**
     * Used both as the log tag and as the tag passed to every network-availability check.
     */
    private final String Tag = "TrackerMode";
    private View mView;
    private CardView smsSheet;
    private BottomSheetBehavior<CardView> smsSheetBehavior;
    private RadioGroup radioGroup;
    private RadioButton createRadioButton;
    private RadioButton nameRadioButton;
    private RadioButton modelRadioButton;
    private RadioButton imeiRadioButton;
    private RadioButton iconRadioButton;
    private RadioButton activeRadioButton;
    private CheckBox upCheck;
    private CheckBox downCheck;
    private ImageButton addButton;
    private ImageButton updateButton;
    private ImageButton saveButton;
    private ImageButton sortButton;
    private Button groupButton;
    private RecyclerView recyclerView;
    private RecyclerView smsRecyclerView;
    private TrackerListAdapter trackerListAdapter;
    private LinearLayout noitemLayout;
    private SharedPreferences preferences;
    private Commons.TaskUpdateDevicesList taskUpdateDevicesList;
    private TrackerVisibilityTask visibilityTask;
    /**
     * The same list object the activity returned. Refreshes clear it and refill it in place rather
     * than assigning a new list, so any other holder of that object sees the new devices.
     */
    private ArrayList<Commons.DeviceInfo> deviceInfo;
    /**
     * Rows now on screen, in display order. When a group is collapsed its item rows are removed
     * from here but kept in loadedTrackers.
     */
    private ArrayList<Tracker> trackers;
    /**
     * Complete row list built alongside trackers. ArrayList.addAll copies references, so both
     * lists hold the same Tracker objects until a rebuild, and flag changes on one show in the
     * other. Expanding a group re-inserts its items from here.
     */
    private ArrayList<Tracker> loadedTrackers;
    /**
     * SMS command collections stored per login. loadSmsCommands always puts an unnamed placeholder
     * entry at index 0, and picking it in the sheet means "no collection".
     */
    private ArrayList<SmsCollection> smsCollections;
    private GroupClearTask groupUpdateTask;
    private ProgressBar progressBar;
    private PayTrackerTask payTrackerTask;
    private EnableTrackerTask enableTrackerTask;
    private RelativeLayout buttonLayout;
    /**
     * Codes (hide codes, not IMEIs) of trackers chosen for display, obtained from the activity.
     * addSelected keeps it free of duplicates, and getSelected joins it for "checked_items".
     */
    private ArrayList<String> selectedTrackers;
    /**
     * True while the sort panel is open and the list is shrunk beneath it.
     */
    private boolean isFilterShown = false;
    /**
     * Height of the list captured when the sort panel opens, so that closing it animates back to
     * the same size.
     */
    private int recycleHeight = 0;
    /**
     * Tariff code from "tarid". Codes 4 and 5 put every own device under the default header with
     * no custom groups, and they also block group settings on the main platform.
     */
    private int userTariff = 4;
    /**
     * Copied from the "position" argument. 0 selects the own-devices page, and every other value
     * selects the page of other users' devices.
     */
    private int fragmentType = 0;
    private int GROUP_EDIT_REQUEST = 100;
    private int TRACKER_ATIVITY_REQUEST = 101;
    private int ADD_TRACKER_REQUEST = 102;
    /**
     * Supplies the tariff cost and account balance used to price enabling a disabled tracker.
     */
    private TarifParams tarifParams;
    private String userName;
    /**
     * Replaced by the current locale in onCreateView and passed to the pay and enable tasks.
     */
    private String lang = "ru";
    /**
     * Resolves icon resources for rows, and reloads its device data after each refresh from the
     * server.
     */
    private MarkerFactory markerFactory;

    public MyTrackersFragment() {
    }

    /**
     * Stores the page position in the arguments, so that onCreateView can read it back into
     * fragmentType after any recreation.
     */
    public static MyTrackersFragment newInstance(int position) {
        MyTrackersFragment pageFragment = new MyTrackersFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        pageFragment.setArguments(args);
        return pageFragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.mytrackers_fragment_layout, container, false);

        addButton = mView.findViewById(R.id.add_button);
        updateButton = mView.findViewById(com.lorvito.updater.R.id.update_button);
        groupButton = mView.findViewById(R.id.group_button);
        sortButton = mView.findViewById(R.id.sort_button);
        recyclerView = mView.findViewById(R.id.device_recycleview);
        noitemLayout = mView.findViewById(R.id.no_item_layout);
        radioGroup = mView.findViewById(R.id.radio_group);
        createRadioButton = mView.findViewById(R.id.create_radio);
        nameRadioButton = mView.findViewById(R.id.name_radio);
        modelRadioButton = mView.findViewById(R.id.model_radio);
        imeiRadioButton = mView.findViewById(R.id.imei_radio);
        iconRadioButton = mView.findViewById(R.id.icon_radio);
        activeRadioButton = mView.findViewById(R.id.active_radio);
        saveButton = mView.findViewById(R.id.save_button);
        upCheck = mView.findViewById(R.id.sort_up_check);
        downCheck = mView.findViewById(R.id.sort_down_check);
        progressBar = mView.findViewById(R.id.progressBar2);
        buttonLayout = mView.findViewById(R.id.buttons_layout);

        smsRecyclerView = mView.findViewById(R.id.sms_recycle);
        smsRecyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        smsSheet = mView.findViewById(R.id.sms_bottom_sheet);
        // The SMS sheet starts hidden. The assign button opens it only from the hidden state, and
        // onBackPressed closes it.
        smsSheetBehavior = BottomSheetBehavior.from(smsSheet);
        smsSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);

        preferences = PreferenceManager.getDefaultSharedPreferences(requireContext());
        tarifParams = new TarifParams(requireContext());

        // Empty when no one is logged in. Several handlers below refuse to act when both the login
        // and the password are empty.
        userName = preferences.getString("pref_lgt_login", "");
        userTariff = preferences.getInt("tarid", 4);

        // Without arguments fragmentType stays 0, so the page behaves as the own-devices page.
        if (getArguments() != null) {
            fragmentType = getArguments().getInt("position");
        }

        markerFactory = new MarkerFactory(requireContext());

        // Shared with the activity. Changes made here are visible to the activity as well, and
        // they are also written back to "checked_items".
        selectedTrackers = ((DeviceActivity) getActivity()).getSelectedTrackers();

        progressBar.setVisibility(View.GONE);

        lang = Commons.getCurrentLocale(requireContext());

        if (getActivity() != null)
            deviceInfo = ((DeviceActivity) getActivity()).getDeviceInfo();

        // On the page with position 1 the devices are first ordered by IMEI using UserUpComp, and
        // the sort buttons are hidden. sortTracker does nothing when fragmentType is not 0, so
        // this IMEI order within groups is the order shown.
        if (fragmentType == 1) {
            Collections.sort(deviceInfo, new UserUpComp());
            buttonLayout.setVisibility(View.GONE);
        }

        trackers = new ArrayList<>();
        loadedTrackers = new ArrayList<>();
        // Sort index 0 to 5 means date, name, model, IMEI, icon, active. The same order is used by
        // the save handler's switch and by sortTracker's cases.
        int radioSelected = preferences.getInt("device_sort", 0);
        switch (radioSelected) {
            case 0:
                createRadioButton.setChecked(true);
                break;
            case 1:
                nameRadioButton.setChecked(true);
                break;
            case 2:
                modelRadioButton.setChecked(true);
                break;
            case 3:
                imeiRadioButton.setChecked(true);
                break;
            case 4:
                iconRadioButton.setChecked(true);
                break;
            case 5:
                activeRadioButton.setChecked(true);
                break;
        }

        // A stored 0 means ascending, shown by the up box. Any other value, including the default
        // 1, means descending.
        if (preferences.getInt("device_sort_up", 1) == 0) {
            upCheck.setChecked(true);
            downCheck.setChecked(false);
        } else {
            upCheck.setChecked(false);
            downCheck.setChecked(true);
        }

        // The two checkboxes behave as a radio pair, and clicking either one always leaves exactly
        // one of them checked.
        upCheck.setOnClickListener(view -> {
            upCheck.setChecked(true);
            downCheck.setChecked(false);
        });

        downCheck.setOnClickListener(view -> {
            upCheck.setChecked(false);
            downCheck.setChecked(true);
        });

        // Saves the chosen sort index and direction, re-sorts both row lists, and closes the sort
        // panel by restoring the list's earlier height.
        saveButton.setOnClickListener(v -> {
            int selected = 0;
            switch (radioGroup.getCheckedRadioButtonId()) {
                case R.id.create_radio:
                    selected = 0;
                    break;
                case R.id.name_radio:
                    selected = 1;
                    break;
                case R.id.model_radio:
                    selected = 2;
                    break;
                case R.id.imei_radio:
                    selected = 3;
                    break;
                case R.id.icon_radio:
                    selected = 4;
                    break;
                case R.id.active_radio:
                    selected = 5;
                    break;
            }

            preferences.edit().putInt("device_sort", selected).commit();

            boolean checkedUp = upCheck.isChecked();
            boolean checkedDown = downCheck.isChecked();

            // If neither box were checked the direction would be saved as 0 (ascending). The two
            // listeners above keep one box checked, so that case does not arise from clicks.
            int checked = 0;

            if (checkedUp) checked = 0;
            if (checkedDown) checked = 1;

            preferences.edit().putInt("device_sort_up", checked).commit();

            // Re-sorts trackers and loadedTrackers in the same way, then redraws every row, since
            // positions can change anywhere.
            sortTracker(selected);
            trackerListAdapter.notifyDataSetChanged();

            // recycleHeight was captured when the panel opened, so the list grows back from its
            // shrunk height to its full height.
            slideView(recyclerView, recyclerView.getHeight(), recycleHeight);

            // Runs 400 ms later, after slideView's 300 ms animation, so the list is re-anchored
            // below the button bar only once it has its full height. One row or none means at most
            // the default header, so the empty-state layout is shown again.
            new Handler().postDelayed(() -> {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) recyclerView.getLayoutParams();
                params.addRule(RelativeLayout.BELOW, R.id.buttons_layout);
                recyclerView.setLayoutParams(params);
                if (trackers.size() <= 1) {
                    noitemLayout.setVisibility(View.VISIBLE);
                }
            }, 400);

            isFilterShown = false;

        });

        // The rows have to exist before the adapter is attached, because the adapter reads
        // trackers directly for its count and its bindings.
        createTrakersList(radioSelected);

        trackerListAdapter = new TrackerListAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setAdapter(trackerListAdapter);

        // On the own-devices page the empty-state layout is hidden only if there is more than the
        // default header. On other pages it is always hidden.
        if ((fragmentType == 0) && (trackers.size() > 1)) {
            noitemLayout.setVisibility(View.GONE);
        } else if (fragmentType != 0) {
            noitemLayout.setVisibility(View.GONE);
        }

        // Opening removes the BELOW rule so the list can be resized freely, then shrinks it to its
        // height divided by 2.5: a height of 1000 px gives 400 px. Closing animates back and
        // restores the rule after the animation.
        sortButton.setOnClickListener(v -> {
            if (!isFilterShown) {
                recycleHeight = recyclerView.getHeight();
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) recyclerView.getLayoutParams();
                params.removeRule(RelativeLayout.BELOW);
                recyclerView.setLayoutParams(params);
                slideView(recyclerView, recyclerView.getHeight(), (int) (recyclerView.getHeight() / 2.5));
                isFilterShown = true;
                noitemLayout.setVisibility(View.GONE);
            } else {
                slideView(recyclerView, recyclerView.getHeight(), recycleHeight);

                // Restores the anchor below the button bar once the 300 ms height animation has
                // finished.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) recyclerView.getLayoutParams();
                        params.addRule(RelativeLayout.BELOW, R.id.buttons_layout);
                        recyclerView.setLayoutParams(params);

                    }
                }, 400);

                isFilterShown = false;
                // A second delayed task shows the empty state when the list holds at most the
                // default header.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (trackers.size() <= 1) {
                            noitemLayout.setVisibility(View.VISIBLE);
                        }
                    }
                }, 400);
            }
        });

        // Reloads the device list from the server, but only when a login and a password are both
        // stored. On "ok" the shared device list, both row lists and the sibling pages are
        // refreshed.
        updateButton.setOnClickListener(v -> {
            if (!preferences.getString("pref_lgt_login", "").equals("") && !preferences.getString("pref_lgt_passwd", "").equals("")) {
                if (CustomTools.haveNetworkConnection(requireContext(), Tag)) {
                    progressBar.setVisibility(View.VISIBLE);
                    taskUpdateDevicesList = new Commons.TaskUpdateDevicesList(requireContext());
                    taskUpdateDevicesList.delegate = new ThreadComplete() {
                        @Override
                        public void processFinish(String output) {
                            // The result may arrive after the fragment has been detached.
                            // Returning here skips touching views and the context that belong to
                            // it.
                            if (isDetached())
                                return;

                            if (progressBar != null) {
                                progressBar.setVisibility(View.GONE);
                            }
                            if (output != null) {

                                // Stays empty if the reply is not JSON or lacks "result", so the
                                // "ok" test below fails and the cached list is left unchanged.
                                String result = "";

                                Logger.i("TaskUpdateDevicesList", "Load devices", true);

                                JSONObject reader = null;
                                try {
                                    reader = new JSONObject(new String(output));
                                } catch (JSONException e) {
                                    Logger.e(Tag, "", e, false);
                                }
                                try {
                                    if (reader != null) {
                                        result = reader.getString("result");
                                    }
                                } catch (JSONException e) {
                                    Logger.e(Tag, "", e, false);
                                }

                                if (result.equalsIgnoreCase("ok")) {
                                    // The raw reply is cached first and then parsed back from the
                                    // preference, so the stored copy and the parsed devices always
                                    // match.
                                    preferences.edit().putString("pref_devices_list", output).commit();
                                    deviceInfo.clear();

                                    try {
                                        deviceInfo.addAll(Commons.ParseDevices(requireContext(), preferences.getString("pref_devices_list", ""), true));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    } catch (IllegalStateException e) {
                                        e.printStackTrace();
                                    }

                                    if (deviceInfo == null)
                                        deviceInfo = new ArrayList<>();

                                    int radioSelected = preferences.getInt("device_sort", 0);

                                    // createTrakersList only appends, so both lists must be
                                    // emptied first or every row would appear twice.
                                    trackers.clear();
                                    loadedTrackers.clear();

                                    createTrakersList(radioSelected);

                                    trackerListAdapter.notifyDataSetChanged();

                                    // The other device pages are asked to refresh too, because
                                    // they are built from the same device list.
                                    if (getActivity() != null) {
                                        ((DeviceActivity) getActivity()).updateFriendFragment();
                                        ((DeviceActivity) getActivity()).updateLinkFragment();
                                    }
                                }
                            }
                        }
                    };
                    // Runs on the application's shared executor. The delegate receives the reply
                    // text, or null.
                    App_Application.getInstance().getExecutorService().execute(taskUpdateDevicesList);
                } else {
                    CustomTools.ShowToast(requireContext(), (getString(R.string.no_internet)));
                }
            }
        });

        // Checks run in this order: login and password present, a login without '*', "apppass"
        // equal to 0, and a network connection. Only then does the add screen open, and its result
        // is handled by AddTrackerRequestLauncher.
        addButton.setOnClickListener(v -> {

            if ((preferences.getString("pref_lgt_login", "").equals("")) || (preferences.getString("pref_lgt_passwd", "").equals(""))) {
                Commons.showAlertDialog(getActivity(), getString(R.string.adddevice_answ_1003));
                return;
            }

            if (!preferences.getString("pref_lgt_login", "").equals("")) {
                if (preferences.getString("pref_lgt_login", "").contains("*")) {
                    Commons.showAlertDialog(getActivity(), getString(R.string.option_not_available));
                    return;
                }
            }

            if (preferences.getInt("apppass", 0) != 0) {
                Commons.showAlertDialog(getActivity(), getString(R.string.option_not_available1));
                return;
            }

            if (CustomTools.haveNetworkConnection(requireContext(), Tag)) {
                Intent intent = new Intent(getActivity().getApplicationContext(), AddTrackerActivity.class);
                AddTrackerRequestLauncher.launch(intent);
            } else {
                CustomTools.ShowToast(requireContext(), getString(R.string.no_internet) + " " + getString(R.string.add_tracker_notadded));
            }
        });

        // Refreshes from the server once when the view is created, if a connection is available.
        // Until the reply arrives the rows come from the activity's cached list.
        if (CustomTools.haveNetworkConnection(requireContext(), Tag)) {
            updateButton.callOnClick();
        }

        DeviceActivity activity = ((DeviceActivity) requireActivity());

        if (activity != null) {
            // A non-empty code from the activity opens the editor for that tracker right away.
            // This uses the rows built from the cached list, and startEditActivity does nothing if
            // the code is not among them.
            if (activity.getCode().length() != 0) {
                startEditActivity(activity.getCode());
            }
        }

        return mView;
    }

    @Override
    public void onResume() {
        // SMS collections are reloaded on each resume, so assignments changed on another screen
        // are reflected in the rows.
        super.onResume();
        loadSmsCommands();
    }

    /**
     * Reads the JSON stored under "sms_collection_" plus the login, or clears the list when
     * nothing is stored. It then inserts the placeholder at index 0 and redraws. A non-empty
     * stored value replaces the whole list, so repeated calls never stack placeholders.
     */
    private void loadSmsCommands() {
        String json = preferences.getString("sms_collection_" + preferences.getString("pref_lgt_login", ""), "");

        if ((json == null) || (json.length() == 0)) {
            if (smsCollections != null)
                smsCollections.clear();
        } else {
            Gson gson = new Gson();
            this.smsCollections = gson.fromJson(json, new TypeToken<ArrayList<SmsCollection>>() {
            }.getType());
        }

        // Gson returns null for some inputs, so an empty list is used instead before the
        // placeholder is added.
        if (smsCollections == null)
            smsCollections = new ArrayList<>();

        SmsCollection collection = new SmsCollection();
        collection.setName(getString(R.string.sms_unselect_commands));

        smsCollections.add(0, collection);

        trackerListAdapter.notifyDataSetChanged();
    }

    /**
     * Rebuilds everything from the device list cached in preferences, without any network call.
     * updateAllData uses it after a server refresh.
     */
    public void updateFragmentData() {
        deviceInfo.clear();
        try {
            deviceInfo.addAll(Commons.ParseDevices(requireContext(), preferences.getString("pref_devices_list", ""), true));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (deviceInfo == null)
            deviceInfo = new ArrayList<>();

        int radioSelected = preferences.getInt("device_sort", 0);

        trackers.clear();
        loadedTrackers.clear();

        createTrakersList(radioSelected);

        trackerListAdapter.notifyDataSetChanged();

    }

    /**
     * Appends the code only if it is not already present. A duplicate call leaves the list
     * unchanged.
     */
    private void addSelected(String code) {
        boolean isFound = false;
        for (String imei : selectedTrackers) {
            if (imei.equals(code)) {
                isFound = true;
            }
        }
        if (!isFound)
            selectedTrackers.add(code);
    }

    /**
     * Walks backwards so that removing an element does not shift the ones still to be checked.
     * Every copy of the code is removed.
     */
    private void removeSelected(String code) {
        for (int i = selectedTrackers.size() - 1; i >= 0; i--) {
            if (selectedTrackers.get(i).equals(code))
                selectedTrackers.remove(i);
        }
    }

    /**
     * Removes tracker rows with the given IMEI and leaves group rows untouched. Walking backwards
     * keeps the remaining indexes valid.
     */
    private void removeByImei(ArrayList<Tracker> list, String imei) {
        for (int i = list.size() - 1; i >= 0; i--) {
            if ((list.get(i).getItemType() == Tracker.ItemType.ITEM) && imei.equals(list.get(i).getImei()))
                list.remove(i);
        }
    }

    /**
     * Joins the selected codes with ';': ["A","B"] gives "A;B", and an empty selection gives "".
     */
    private String getSelected() {
        String result = "";
        for (String imei : selectedTrackers) {
            if (result.length() != 0) {
                result = result + ";";
            }

            result = result + imei;
        }
        return result;
    }

    /**
     * A group-clear thread still running when the fragment pauses is interrupted.
     */
    @Override
    public void onPause() {
        super.onPause();

        if ((groupUpdateTask != null) && (groupUpdateTask.isAlive())) {
            groupUpdateTask.interrupt();
        }

    }

    /**
     * Rebuilds the rows by appending to trackers: the default header (id 0) and its devices come
     * first, then each group from getDeviceGroup followed by its devices. Every header's shown
     * flag is true when any of its devices is checked. With an empty device list nothing is added.
     */
    private void createTrakersList(int select) {

        if (deviceInfo == null || deviceInfo.size() == 0)
            return;

        // Must run before addGroupItems on the other-users page, because getDeviceGroup assigns
        // the group ids that addGroupItems matches on.
        List<Tracker> group = getDeviceGroup();

        Tracker default_group = new Tracker();
        default_group.setItemType(Tracker.ItemType.GROUP);
        // The two pages label the default header with different strings. The clearing check
        // further down compares against the own-devices label only.
        default_group.setTrackName((fragmentType == 0) ? getString(R.string.device_default_group) : getString(R.string.device_default_group1));
        default_group.setId(0);
        // Headers start open: their items are listed under them.
        default_group.setExpanded(true);

        trackers.add(default_group);

        // Example: devices A (group 0, checked) and B (group 3, unchecked) on tariff 1 give the
        // rows [Default, A, Group 3, B], where Default is shown and Group 3 is not.
        boolean isShow = addGroupItems(0);

        default_group.setShown(isShow);

        if (fragmentType == 0) {
            // On tariffs 4 and 5 no custom group headers are added. addGroupItems has already
            // placed every own device under the default header in that case.
            if ((userTariff != 4) && (userTariff != 5)) {
                for (Tracker tracker : group) {
                    trackers.add(tracker);
                    isShow = addGroupItems(tracker.getId());
                    tracker.setShown(isShow);
                }
            }
        } else {
            for (Tracker tracker : group) {
                trackers.add(tracker);
                isShow = addGroupItems(tracker.getId());
                tracker.setShown(isShow);
            }
        }

        // A lone own-devices default header means there are no devices to show, so the list is
        // emptied and the empty state can appear.
        if (trackers.size() == 1) {
            if (trackers.get(0).getTrackName().equals(getString(R.string.device_default_group))) {
                trackers.clear();
            }
        }

        // Taken before sorting, and sortTracker then applies the same order to both lists, so
        // items re-inserted on expand keep the displayed order.
        loadedTrackers.addAll(trackers);

        sortTracker(select);

        // The empty-state layout is hidden only while the activity is not finishing.
        if ((loadedTrackers != null) && (loadedTrackers.size() != 0))
            if ((noitemLayout != null) && (getActivity()) != null) {
                if (!getActivity().isFinishing())
                    noitemLayout.setVisibility(View.GONE);
            }

    }

    /**
     * Chooses a comparator from the sort index and the up box, and sorts both row lists the same
     * way. On pages other than the own-devices page it does nothing.
     */
    private void sortTracker(int select) {
        if (fragmentType == 0) {
            switch (select) {
                case 0:
                    if (upCheck.isChecked()) {
                        Collections.sort(trackers, new DateUpComp());
                        Collections.sort(loadedTrackers, new DateUpComp());
                    } else {
                        Collections.sort(trackers, new DateDownComp());
                        Collections.sort(loadedTrackers, new DateDownComp());
                    }
                    break;
                case 1:
                    if (upCheck.isChecked()) {
                        Collections.sort(trackers, new NameUpComp());
                        Collections.sort(loadedTrackers, new NameUpComp());
                    } else {
                        Collections.sort(trackers, new NameDownComp());
                        Collections.sort(loadedTrackers, new NameDownComp());
                    }
                    break;
                case 2:
                    if (upCheck.isChecked()) {
                        Collections.sort(trackers, new ModelUpComp());
                        Collections.sort(loadedTrackers, new ModelUpComp());
                    } else {
                        Collections.sort(trackers, new ModelDownComp());
                        Collections.sort(loadedTrackers, new ModelDownComp());
                    }
                    break;
                case 3:
                    if (upCheck.isChecked()) {
                        Collections.sort(trackers, new ImeiUpComp());
                        Collections.sort(loadedTrackers, new ImeiUpComp());
                    } else {
                        Collections.sort(trackers, new ImeiDownComp());
                        Collections.sort(loadedTrackers, new ImeiDownComp());
                    }
                    break;
                case 4:
                    if (upCheck.isChecked()) {
                        Collections.sort(trackers, new IconUpComp());
                        Collections.sort(loadedTrackers, new IconUpComp());
                    } else {
                        Collections.sort(trackers, new IconDownComp());
                        Collections.sort(loadedTrackers, new IconDownComp());
                    }
                    break;
                case 5:
                    if (upCheck.isChecked()) {
                        Collections.sort(trackers, new ActiveUpComp());
                        Collections.sort(loadedTrackers, new ActiveUpComp());
                    } else {
                        Collections.sort(trackers, new ActiveDownComp());
                        Collections.sort(loadedTrackers, new ActiveDownComp());
                    }
                    break;
            }
        }
    }

    /**
     * Appends one tracker row built from a device. The row's id is always 0, and the group it
     * belongs to is held in parentId. Rows are identified by code, the device's hide code.
     */
    private void setItem(int groupId, Commons.DeviceInfo item) {
        Tracker tracker = new Tracker();
        tracker.setId(0);
        tracker.setTrackName(item.GetDeviceName());
        tracker.setModel(item.GetModel());
        tracker.setImei(item.getImei());
        tracker.setCode(item.GetHideCode());
        tracker.setItemType(Tracker.ItemType.ITEM);
        tracker.setParentId(groupId);
        tracker.setIconId(item.getIcon());
        // The row's shown flag starts from the device's checked state, which is what the row
        // checkbox and the header checkbox display.
        tracker.setShown(item.isChecked());
        tracker.setEnable(item.isEnable());
        tracker.setDate(item.getDate());
        tracker.setTestDrive(item.getTestDevice());
        tracker.setVisible(item.isVisible());
        tracker.setPhone(item.getPhone());
        tracker.setFriends(item.getFriends());

        trackers.add(tracker);
    }

    /**
     * Appends rows for the devices that belong under groupId and returns true if any of them is
     * checked. On the own-devices page with tariff 4 or 5 the group id is ignored, so every own
     * device lands under whichever header is being filled, which is the default one.
     */
    private boolean addGroupItems(int groupId) {

        boolean isShow = false;
        for (Commons.DeviceInfo deviceInfo : deviceInfo) {

            if ((userTariff == 4) || (userTariff == 5)) {
                if (fragmentType == 0) {
                    if (deviceInfo.GetUsername().equals(getString(R.string.mydevice))) {
                        setItem(groupId, deviceInfo);
                        if (deviceInfo.isChecked())
                            isShow = true;
                    }
                } else {
                    // On the other-users page the ids were set just before by getDeviceGroup, so
                    // each user's devices match the header made for that user name.
                    if (deviceInfo.getGroupId() == groupId) {
                        if (!deviceInfo.GetUsername().equals(getString(R.string.mydevice))) {
                            setItem(groupId, deviceInfo);
                            if (deviceInfo.isChecked())
                                isShow = true;
                        }
                    }
                }
            } else {
                // On the own-devices page with any other tariff, a device needs both the matching
                // group id and the mydevice user name.
                if (fragmentType == 0) {
                    if (deviceInfo.getGroupId() == groupId) {
                        if (deviceInfo.GetUsername().equals(getString(R.string.mydevice))) {
                            setItem(groupId, deviceInfo);
                            if (deviceInfo.isChecked())
                                isShow = true;
                        }
                    }
                } else {
                    if (deviceInfo.getGroupId() == groupId) {
                        if (!deviceInfo.GetUsername().equals(getString(R.string.mydevice))) {
                            setItem(groupId, deviceInfo);
                            if (deviceInfo.isChecked())
                                isShow = true;
                        }
                    }
                }
            }
        }

        return isShow;
    }

    /**
     * Returns the name of the first collection that has this code assigned, or "-" when none has
     * it or there are no collections.
     */
    private String getCollection(String code) {

        if ((smsCollections == null) || (smsCollections.size() == 0))
            return "-";

        for (SmsCollection collection : smsCollections) {
            if (collection.isTrackerAssigned(code)) {
                return collection.getName();
            }
        }

        return "-";
    }

    /**
     * Builds one header per group. On the own-devices page: each non-zero group id, named after
     * the group or, if that name is empty, the id as text. On the other-users page: one header per
     * user name other than "robot", and each device's group id is overwritten with that header's
     * id.
     */
    private List<Tracker> getDeviceGroup() {
        // LinkedHashMap keeps the order in which groups are first seen, and that order becomes the
        // order of the headers. A repeated id keeps its place and takes the later name.
        Map<Integer, String> groups = new LinkedHashMap<>();
        List<Tracker> groupList = new ArrayList<>();


        // Counter for the other-users page. Example: users ann, bob, ann receive group ids 1, 2,
        // 1.
        int id = 1;

        for (Commons.DeviceInfo deviceInfo : deviceInfo) {
            if (fragmentType == 0) {
                if (deviceInfo.GetUsername().equals(getString(R.string.mydevice))) {
                    if (deviceInfo.getGroupId() != 0) {
                        groups.put(deviceInfo.getGroupId(), (deviceInfo.getGroupName().length() != 0) ? deviceInfo.getGroupName() : String.valueOf(deviceInfo.getGroupId()));
                    }
                }
            } else {
                if (!deviceInfo.GetUsername().equals(getString(R.string.mydevice))) {

                    boolean isFound = false;
                    // Matching is by header name, so a device whose user name equals an existing
                    // name joins that header's id.
                    for (int key : groups.keySet()) {
                        if (groups.get(key).equals(deviceInfo.GetUsername())) {
                            isFound = true;
                            deviceInfo.setGroupId(key);
                        }
                    }

                    if (!isFound) {

                        // Devices of the "robot" user get no header and keep the group id they
                        // already had.
                        if (!deviceInfo.GetUsername().equals("robot")) {
                            // An empty user name gets the id as its name, such as "3". Later empty
                            // names do not equal "3", so each of them starts a new group.
                            groups.put(id, (deviceInfo.GetUsername().length() != 0) ? deviceInfo.GetUsername() : String.valueOf(id));
                            deviceInfo.setGroupId(id);
                            id++;
                        }
                    }
                }
            }
        }

        for (int key : groups.keySet()) {
            Tracker tracker = new Tracker();
            tracker.setId(key);
            tracker.setTrackName(groups.get(key));
            tracker.setItemType(Tracker.ItemType.GROUP);
            // Headers start expanded because addGroupItems lists their items right after them.
            tracker.setExpanded(true);
            groupList.add(tracker);
        }


        return groupList;
    }

    /**
     * Animates a view's height from currentHeight to newHeight over 300 ms by writing layout
     * params on each frame and requesting a layout. Callers that change layout rules wait 400 ms
     * so the animation has ended first.
     */
    public static void slideView(View view, int currentHeight, int newHeight) {

        ValueAnimator slideAnimator = ValueAnimator
                .ofInt(currentHeight, newHeight)
                .setDuration(300);

        /* We use an update listener which listens to each tick
         * and manually updates the height of the view  */

        slideAnimator.addUpdateListener(animation1 -> {
            Integer value = (Integer) animation1.getAnimatedValue();
            view.getLayoutParams().height = value;
            view.requestLayout();
        });

        /*  We use an animationSet to play the animation  */

        AnimatorSet animationSet = new AnimatorSet();
        animationSet.setInterpolator(new AccelerateDecelerateInterpolator());
        animationSet.play(slideAnimator);
        animationSet.start();
    }

    /**
     * Returns true when the back press was used to hide an open SMS sheet. It returns false when
     * the sheet was already hidden.
     */
    public boolean onBackPressed() {
        if (smsSheetBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN) {
            smsSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            return true;
        }
        return false;
    }

    /**
     * Binds the rows of trackers. Header and tracker rows share one holder class but use different
     * layouts.
     */
    private class TrackerListAdapter extends RecyclerView.Adapter<TrackerListAdapter.TrackerListViewHolder> {

        @NonNull
        @Override
        public TrackerListViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {

            View view;

            if (viewType != GROUP_HOLDER) {
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.device_tracker_item, viewGroup, false);
                return new TrackerListViewHolder(view);
            } else {
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.device_group_item, viewGroup, false);
                return new TrackerListViewHolder(view);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull TrackerListViewHolder trackerListViewHolder, int position) {


            // Header rows show the name, the group checkbox and an icon that depends on whether
            // the group is expanded.
            if (getItemViewType(position) == GROUP_HOLDER) {
                trackerListViewHolder.groupCaption.setText(trackers.get(position).getTrackName());
                trackerListViewHolder.groupShowCheck.setChecked(trackers.get(position).isShown());
                trackerListViewHolder.dropImage.setImageResource(trackers.get(position).isExpanded() ? R.drawable.btn_close : R.drawable.btn_open);

                // Other-users pages have no group settings, so the settings button is hidden and
                // the checkbox is moved left of the dropdown into the freed space.
                if (fragmentType != 0) {
                    trackerListViewHolder.settingsButton.setVisibility(View.GONE);
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) trackerListViewHolder.groupShowCheck.getLayoutParams();
                    params.addRule(RelativeLayout.LEFT_OF, R.id.dropdown_button);
                    trackerListViewHolder.groupShowCheck.setLayoutParams(params);
                }

            } else {
                trackerListViewHolder.nameText.setText(trackers.get(position).getTrackName());
                trackerListViewHolder.modelText.setText(trackers.get(position).getModel());
                trackerListViewHolder.imeiText.setText(trackers.get(position).getImei());
                trackerListViewHolder.statusText.setText(trackers.get(position).getTrackName());

                // Own devices: a disabled tracker gets a grey icon and a disabled checkbox, so it
                // cannot be selected from the row.
                if (fragmentType == 0) {
                    if (trackers.get(position).isEnable()) {
                        trackerListViewHolder.icon.setImageResource(markerFactory.getIconById(trackers.get(position).getIconId(), MarkerFactory.TYPE_ICON_GREEN));
                        trackerListViewHolder.showCheck.setEnabled(true);
                    } else {
                        trackerListViewHolder.icon.setImageResource(markerFactory.getIconById(trackers.get(position).getIconId(), MarkerFactory.TYPE_ICON_GREY));
                        trackerListViewHolder.showCheck.setEnabled(false);
                    }
                }

                trackerListViewHolder.showCheck.setChecked(trackers.get(position).isShown());
                // Sets the enabled or disabled label. On other-users pages the branch below may
                // replace it or hide it.
                trackerListViewHolder.statusText.setText(trackers.get(position).isEnable() ? MyTrackersFragment.this.getString(R.string.device_enable) : MyTrackersFragment.this.getString(R.string.device_disable));

                // Other users' devices need to be both visible and enabled for a green icon and a
                // usable checkbox. Otherwise the status line says "deactivated" when disabled, or
                // "disabled" when only hidden.
                if (fragmentType != 0) {
                    if ((trackers.get(position).isVisible()) && (trackers.get(position).isEnable())) {
                        trackerListViewHolder.icon.setImageResource(markerFactory.getIconById(trackers.get(position).getIconId(), MarkerFactory.TYPE_ICON_GREEN));
                        trackerListViewHolder.showCheck.setEnabled(true);
                    } else {
                        trackerListViewHolder.icon.setImageResource(markerFactory.getIconById(trackers.get(position).getIconId(), MarkerFactory.TYPE_ICON_GREY));
                        trackerListViewHolder.showCheck.setEnabled(false);
                    }

                    trackerListViewHolder.imeiText.setVisibility(View.GONE);

                    if ((trackers.get(position).isEnable()) && (trackers.get(position).isVisible())) {
                        trackerListViewHolder.statusText.setVisibility(View.GONE);
                    } else {
                        if (!trackers.get(position).isEnable()) {
                            trackerListViewHolder.statusText.setVisibility(View.VISIBLE);
                            trackerListViewHolder.statusText.setText(getString(R.string.device_deactivate));
                        } else {
                            if (!trackers.get(position).isVisible()) {
                                trackerListViewHolder.statusText.setVisibility(View.VISIBLE);
                                trackerListViewHolder.statusText.setText(getString(R.string.device_disable));
                            }
                        }
                    }

                    // The SMS block appears only for devices with a non-blank phone, and it names
                    // the assigned collection or "-".
                    if (trackers.get(position).getPhone().trim().length() != 0) {
                        trackerListViewHolder.smsLayoyt.setVisibility(View.VISIBLE);
                        trackerListViewHolder.smsStatusText.setText(Html.fromHtml(getString(R.string.sms_tracker_friends_status_text, getCollection(trackers.get(position).getCode()))));
                    } else {
                        trackerListViewHolder.smsLayoyt.setVisibility(View.GONE);
                    }
                }

                // Test-drive trackers show the days left from getDayCount, which can be 0 or below
                // once the trial period has passed.
                if (trackers.get(position).getTestDrive() == 1) {
                    trackerListViewHolder.infoText.setVisibility(View.VISIBLE);
                    int day = getDayCount(trackers.get(position));
                    trackerListViewHolder.infoText.setText(getString(R.string.test_tracker_info, String.valueOf(day)));
                } else {
                    trackerListViewHolder.infoText.setVisibility(View.GONE);
                }

            }

        }

        @Override
        public int getItemCount() {
            return trackers.size();
        }

        /**
         * Anything that is not a tracker row is treated as a header.
         */
        @Override
        public int getItemViewType(int position) {
            if (trackers.get(position).getItemType() == Tracker.ItemType.ITEM) {
                return ITEM_HOLDER;
            } else {
                return GROUP_HOLDER;
            }
        }


        /**
         * findViewById returns null for views absent from the inflated layout, so each listener is
         * attached only when its view exists. That is how one holder serves both row kinds.
         */
        private class TrackerListViewHolder extends RecyclerView.ViewHolder {
            private CardView groupCard;
            private CardView itemCard;
            private RelativeLayout groupLayout;
            private ImageView icon;
            private ImageView dropImage;
            private ImageView settingsButton;
            private ImageView smsAssignButton;
            private TextView groupCaption;
            private TextView nameText;
            private TextView modelText;
            private TextView imeiText;
            private TextView statusText;
            private TextView smsStatusText;
            private TextView infoText;
            private CheckBox showCheck;
            private MaterialCheckBox groupShowCheck;
            private CardView smsLayoyt;


            public TrackerListViewHolder(@NonNull View itemView) {
                super(itemView);

                itemCard = itemView.findViewById(R.id.tracker_recycle);
                groupLayout = itemView.findViewById(R.id.group_layout);
                groupCard = itemView.findViewById(R.id.group_title_card);
                dropImage = itemView.findViewById(R.id.dropdown_button);
                settingsButton = itemView.findViewById(R.id.settings_button);
                groupCaption = itemView.findViewById(R.id.group_name_text);

                nameText = itemView.findViewById(R.id.name_text);
                infoText = itemView.findViewById(R.id.info_text);
                modelText = itemView.findViewById(R.id.model_text);
                imeiText = itemView.findViewById(R.id.imei_text);
                statusText = itemView.findViewById(R.id.status_text);
                icon = itemView.findViewById(R.id.icon_image);
                showCheck = itemView.findViewById(R.id.show_item_checkbox);
                groupShowCheck = itemView.findViewById(R.id.show_group_checkbox);

                smsLayoyt = itemView.findViewById(R.id.sms_status_layout);
                smsAssignButton = itemView.findViewById(R.id.assign_button);
                smsStatusText = itemView.findViewById(R.id.status_sms_text);

                // Opens the SMS sheet for this tracker only while it is hidden. A size of 1 or
                // less means only the placeholder exists, so there is nothing to assign and a
                // toast is shown instead.
                if (smsAssignButton != null) {
                    smsAssignButton.setOnClickListener(view -> {
                        int pos = getAdapterPosition();
                        if (pos != RecyclerView.NO_POSITION) {
                            if (smsSheetBehavior.getState() == BottomSheetBehavior.STATE_HIDDEN) {
                                loadSmsCommands();
                                if ((smsCollections == null) || (smsCollections.size() <= 1)) {
                                    CustomTools.ShowToast(requireContext(), getString(R.string.sms_no_commands));

                                } else {
                                    // The adapter gets the fragment's own collection list, so a
                                    // pick in the sheet changes smsCollections directly.
                                    SmsAdapter adapterSms = new SmsAdapter(smsCollections, trackers.get(pos).getCode());
                                    smsRecyclerView.setAdapter(adapterSms);
                                    smsSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                                }
                            }
                        }
                    });
                }

                // Collapsing removes this header's tracker rows from trackers, announcing each
                // removal at its index. Expanding re-inserts them from loadedTrackers right after
                // the header. Example: a header at 2 with three trackers puts them back at 3, 4
                // and 5.
                if (groupCard != null) {
                    groupCard.setOnClickListener(view -> {
                        if (trackers.get(getAdapterPosition()).isExpanded()) {
                            for (int i = trackers.size() - 1; i >= 0; i--) {
                                if ((trackers.get(i).getItemType() == Tracker.ItemType.ITEM) && (trackers.get(i).getParentId() == trackers.get(getAdapterPosition()).getId())) {
                                    trackers.remove(i);
                                    notifyItemRemoved(i);
                                }
                            }

                            trackers.get(getAdapterPosition()).setExpanded(false);
                            dropImage.setImageResource(R.drawable.btn_open);
                        } else {
                            trackers.get(getAdapterPosition()).setExpanded(true);
                            dropImage.setImageResource(R.drawable.btn_close);

                            // Taken before the insertion. When the header was the last row, the
                            // list scrolls afterwards so the newly shown trackers come into view.
                            boolean isScroll = (getAdapterPosition() == getItemCount() - 1);

                            int pos = getAdapterPosition() + 1;

                            for (Tracker tracker : loadedTrackers) {
                                if ((tracker.getParentId() == trackers.get(getAdapterPosition()).getId()) && (tracker.getItemType() == Tracker.ItemType.ITEM)) {
                                    trackers.add(pos, tracker);
                                    notifyItemInserted(pos);
                                    pos = pos + 1;
                                }
                            }

                            if (isScroll) {
                                recyclerView.scrollToPosition(getItemCount() - 1);
                            }

                        }
                    });
                }

                // Toggles whether this tracker is shown, enforcing the activity's limits. It then
                // updates the selection, "checked_items", the shared device list and the header's
                // shown flag.
                if (showCheck != null) {
                    showCheck.setOnClickListener(view -> {
                        int pos = getAdapterPosition();

                        if (pos != RecyclerView.NO_POSITION) {
                            boolean checked = trackers.get(pos).isShown();
                            boolean newChecked = !checked;

                            // With no login and no password, checking a tracker first asks for
                            // confirmation. On yes, every other tracker and every external link is
                            // hidden, so only this tracker remains selected.
                            if ((preferences.getString("pref_lgt_login", "").equals("")) && (preferences.getString("pref_lgt_passwd", "").equals("")) && (!checked)) {
                                MaterialAlertDialogBuilder materialAlertDialogBuilder;
                                materialAlertDialogBuilder = new MaterialAlertDialogBuilder(requireActivity());
                                materialAlertDialogBuilder.setTitle(MyTrackersFragment.this.getString(R.string.block_device_title));
                                materialAlertDialogBuilder.setIcon(com.lorvito.updater.R.drawable.ic_warning_dialog_material);
                                materialAlertDialogBuilder.setMessage(MyTrackersFragment.this.getString(R.string.demo_warning_message));
                                materialAlertDialogBuilder.setPositiveButton(com.lorvito.updater.R.string.yes, (dialogInterface, i) -> {
                                    selectedTrackers.clear();
                                    for (Tracker tracker : loadedTrackers) {
                                        if (tracker.getItemType() == Tracker.ItemType.ITEM)
                                            tracker.setShown(false);
                                    }
                                    addSelected(trackers.get(pos).getCode());
                                    trackers.get(pos).setShown(newChecked);

                                    // External links are stored as JSON under "ext_links". Each
                                    // one is marked hidden and the list is written back.
                                    String json = preferences.getString("ext_links", "");

                                    if (json.length() != 0) {
                                        Gson gson = new Gson();
                                        ArrayList<TrackerLinkFragment.Link> link = gson.fromJson(json, new TypeToken<ArrayList<TrackerLinkFragment.Link>>() {
                                        }.getType());

                                        if (link != null) {
                                            for (TrackerLinkFragment.Link link1 : link) {
                                                link1.setShown(false);
                                            }

                                            preferences.edit().putString("ext_links", gson.toJson(link)).commit();
                                        }

                                    }

                                    preferences.edit().putString("checked_items", getSelected()).commit();

                                    ((DeviceActivity) getActivity()).updateLinkFragment();

                                    notifyDataSetChanged();

                                });

                                // Declining resets the checkbox, which the click had already
                                // toggled.
                                materialAlertDialogBuilder.setNegativeButton(R.string.no, (dialogInterface, i) -> showCheck.setChecked(false));
                                materialAlertDialogBuilder.create().show();
                                return;
                            }

                            // Example with a limit of 4: when 4 are selected, a new check is
                            // refused and the box is reset. When only 1 is selected, unchecking it
                            // is refused and the box stays checked.
                            if (getActivity() != null) {
                                int limit = ((DeviceActivity) getActivity()).getTrackerLimit();
                                int selectedItems = ((DeviceActivity) getActivity()).getSelectedTracker();

                                if ((!checked) && (selectedItems == limit)) {
                                    CustomTools.ShowToast(requireContext(), getString(R.string.viewer_no_more_devices));
                                    showCheck.setChecked(false);
                                    return;
                                }
                                if ((checked) && (selectedItems == 1)) {
                                    CustomTools.ShowToast(requireContext(), getString(R.string.no_tracker_selected1));
                                    showCheck.setChecked(true);
                                    return;
                                }
                            }

                            // The new state is applied to the row, then to the saved selection,
                            // then to every device in the shared list with the same code.
                            trackers.get(pos).setShown(newChecked);

                            if (!checked) {
                                addSelected(trackers.get(pos).getCode());
                            } else {
                                removeSelected(trackers.get(pos).getCode());
                            }

                            preferences.edit().putString("checked_items", getSelected()).commit();

                            for (Commons.DeviceInfo deviceInfo1 : deviceInfo) {
                                if (deviceInfo1.GetHideCode().equals(trackers.get(pos).getCode())) {
                                    deviceInfo1.SetChecked(newChecked);
                                }
                            }

                            // The header stays shown if this tracker is now shown or any of its
                            // siblings in either list is shown. The loops also copy the new state
                            // to the rows with this code in both lists.
                            int parent = trackers.get(pos).getParentId();
                            boolean parentTitle = newChecked;

                            for (Tracker tracker : loadedTrackers) {
                                if ((tracker.getParentId() == parent) && (tracker.getItemType() == Tracker.ItemType.ITEM) && (tracker.isShown()))
                                    parentTitle = true;

                                if (tracker.getCode().equals(trackers.get(pos).getCode())) {
                                    tracker.setShown(newChecked);
                                }
                            }

                            for (Tracker tracker : trackers) {
                                if ((tracker.getParentId() == parent) && (tracker.getItemType() == Tracker.ItemType.ITEM) && (tracker.isShown()))
                                    parentTitle = true;

                                if (tracker.getCode().equals(trackers.get(pos).getCode())) {
                                    tracker.setShown(newChecked);
                                }
                            }

                            // Updates the first row whose id equals the parent id, and redraws
                            // that single row only if its flag changed.
                            int i = 0;
                            for (Tracker tracker : trackers) {
                                if (tracker.getId() == parent) {
                                    if (tracker.isShown() != parentTitle) {
                                        tracker.setShown(parentTitle);
                                        notifyItemChanged(i);
                                    }
                                    break;
                                }
                                i++;
                            }

                            for (Tracker tracker : loadedTrackers) {
                                if (tracker.getId() == parent) {
                                    tracker.setShown(parentTitle);
                                    break;
                                }
                            }

                        }
                    });
                }

                // Selects or clears every enabled tracker of the group in loadedTrackers.
                // Selection stops at the activity's limit. Clearing stops rather than leave no
                // tracker selected.
                if (groupShowCheck != null) {
                    groupShowCheck.setOnClickListener(view -> {
                        int pos = getAdapterPosition();

                        if (pos != RecyclerView.NO_POSITION) {
                            int parent = trackers.get(pos).getId();

                            boolean checked = trackers.get(pos).isShown();
                            boolean newChecked = !checked;
                            trackers.get(pos).setShown(newChecked);

                            // Ends up true if at least one tracker was selected during a
                            // select-all, or if a clear was stopped. It then decides whether the
                            // header keeps its checkmark.
                            boolean fullCheck = false;

                            int limit = ((DeviceActivity) getActivity()).getTrackerLimit();
                            int selectedItems = ((DeviceActivity) getActivity()).getSelectedTracker();

                            for (Tracker tracker : loadedTrackers) {
                                if ((tracker.getParentId() == parent) && (tracker.getItemType() == Tracker.ItemType.ITEM) && (tracker.isEnable())) {

                                    // Example with a limit of 4 and 3 selected: the first enabled
                                    // tracker makes 4, the next one hits the limit, a toast is
                                    // shown and the loop stops.
                                    if (!checked) {
                                        if (selectedItems < limit) {
                                            addSelected(tracker.getCode());
                                            tracker.setShown(newChecked);
                                            fullCheck = true;
                                            selectedItems++;
                                        } else {
                                            CustomTools.ShowToast(requireContext(), getString(R.string.tracker_group_select_error));
                                            break;
                                        }
                                    } else {
                                        // Each removal asks the activity for its current selected
                                        // count. At 1 the header is forced back to shown and the
                                        // loop stops.
                                        if (tracker.isShown()) {
                                            if (((DeviceActivity) getActivity()).getSelectedTracker() > 1) {
                                                removeSelected(tracker.getCode());
                                                tracker.setShown(newChecked);
                                                fullCheck = false;
                                                selectedItems--;
                                            } else {
                                                trackers.get(pos).setShown(true);
                                                CustomTools.ShowToast(requireContext(), getString(R.string.tracker_group_select_error2));
                                                fullCheck = true;
                                                break;
                                            }
                                        }
                                    }
                                }

                            }

                            preferences.edit().putString("checked_items", getSelected()).commit();

                            // Copies the updated objects from loadedTrackers into the displayed
                            // list by code, in case the two hold different objects for a tracker.
                            for (int j = 0; j < loadedTrackers.size(); j++) {
                                Tracker tracker = loadedTrackers.get(j);
                                if ((tracker.getParentId() == parent) && (tracker.getItemType() == Tracker.ItemType.ITEM)) {
                                    for (int i = 0; i < trackers.size(); i++) {
                                        if (trackers.get(i).getCode().equals(tracker.getCode())) {
                                            trackers.set(i, tracker);
                                        }
                                    }
                                }
                            }

                            // A select-all that selected nothing unchecks the header. The toast
                            // shown depends on whether the limit was already reached.
                            if (!checked) {
                                if (!fullCheck) {
                                    trackers.get(pos).setShown(false);
                                    if (selectedItems < limit) {
                                        CustomTools.ShowToast(requireContext(), getString(R.string.not_select_items));
                                    } else {
                                        CustomTools.ShowToast(requireContext(), getString(R.string.tracker_group_select_error1));
                                    }
                                }
                            }

                            notifyDataSetChanged();

                        }
                    });
                }


                {
                    // Group settings need stored credentials. Tariffs 4 and 5 on the main
                    // platform, or with no platform set, get a notice instead of the menu.
                    if (settingsButton != null) {
                        settingsButton.setOnClickListener(view -> {
                            if ((preferences.getString("pref_lgt_login", "").equals("")) && (preferences.getString("pref_lgt_passwd", "").equals(""))) {
                                Commons.showAlertDialog(getActivity(), getString(R.string.adddevice_answ_1003));
                                return;
                            }

                            if ((userTariff == 4) || (userTariff == 5)) {
                                if (WebApi.getMonitoringPlatform(requireContext(), "").equals("") || WebApi.equalMainDomain(WebApi.getMonitoringPlatform(requireContext(), ""))) {
                                    MaterialAlertDialogBuilder materialAlertDialogBuilder;
                                    materialAlertDialogBuilder = new MaterialAlertDialogBuilder(requireActivity());
                                    materialAlertDialogBuilder.setTitle(MyTrackersFragment.this.getString(R.string.block_device_title));
                                    materialAlertDialogBuilder.setIcon(com.lorvito.updater.R.drawable.ic_warning_dialog_material);
                                    materialAlertDialogBuilder.setMessage(MyTrackersFragment.this.getString(R.string.delete_tarif_error));
                                    materialAlertDialogBuilder.setPositiveButton(R.string.ok, (dialogInterface, i) -> {
                                    });

                                    materialAlertDialogBuilder.create().show();
                                    return;
                                }
                            }

                            // The default header (id 0) offers only "create" as item 0. Other
                            // headers offer "edit" as item 0 and "clear" as item 1.
                            PopupMenu popupMenu = new PopupMenu(getActivity(), settingsButton);
                            int pos = getAdapterPosition();

                            if (pos == RecyclerView.NO_POSITION)
                                return;

                            if (trackers.get(pos).getId() == 0) {
                                popupMenu.getMenu().add(0, 0, 0, getString(R.string.device_popup_create));
                                popupMenu.show();
                            } else {
                                popupMenu.getMenu().add(0, 0, 0, getString(R.string.device_popup_edit));
                                popupMenu.getMenu().add(0, 1, 0, getString(R.string.device_popup_clear));
                                popupMenu.show();
                            }

                            popupMenu.setOnMenuItemClickListener(menuItem -> {
                                int id = menuItem.getItemId();

                                // Item 0 opens the group editor in mode 0 (new group) or mode 1
                                // (rename, with the current name). The same login, "apppass" and
                                // credential checks run first, and a refusal still returns true so
                                // the click counts as handled.
                                if (id == 0) {
                                    Intent intent = new Intent(getActivity(), GroupEditActivity.class);
                                    if (trackers.get(pos).getId() == 0) {
                                        intent.putExtra("mode", 0);
                                    } else {
                                        intent.putExtra("mode", 1);
                                        intent.putExtra("name", trackers.get(pos).getTrackName());
                                    }


                                    if (trackers.get(pos).getId() == 0) {
                                        if (!preferences.getString("pref_lgt_login", "").equals("")) {
                                            if (preferences.getString("pref_lgt_login", "").contains("*")) {
                                                Commons.showAlertDialog(getActivity(), getString(R.string.option_not_available));
                                                return true;
                                            }
                                        }
                                    }

                                    if (preferences.getInt("apppass", 0) != 0) {
                                        Commons.showAlertDialog(getActivity(), getString(R.string.option_not_available1));
                                        return true;
                                    }

                                    if ((preferences.getString("pref_lgt_login", "").equals("")) && (preferences.getString("pref_lgt_passwd", "").equals(""))) {
                                        Commons.showAlertDialog(getActivity(), getString(R.string.adddevice_answ_1003));
                                        return true;
                                    }

                                    intent.putExtra("id", trackers.get(pos).getId());

                                    GroupEditRequestLauncher.launch(intent);
                                }

                                // Item 1 asks for confirmation, then starts GroupClearTask with an
                                // empty IMEI list. The task is kept in groupUpdateTask so onPause
                                // can interrupt it.
                                if (id == 1) {
                                    if (preferences.getInt("apppass", 0) != 0) {
                                        Commons.showAlertDialog(getActivity(), getString(R.string.option_not_available1));
                                    } else {

                                        MaterialAlertDialogBuilder materialAlertDialogBuilder;
                                        materialAlertDialogBuilder = new MaterialAlertDialogBuilder(requireActivity());
                                        materialAlertDialogBuilder.setTitle(MyTrackersFragment.this.getString(R.string.block_device_title));
                                        materialAlertDialogBuilder.setIcon(com.lorvito.updater.R.drawable.ic_warning_dialog_material);
                                        materialAlertDialogBuilder.setMessage(MyTrackersFragment.this.getString(R.string.device_group_no_trackers2));
                                        materialAlertDialogBuilder.setPositiveButton(com.lorvito.updater.R.string.yes, (dialogInterface, i) -> {
                                            if (CustomTools.haveNetworkConnection(requireContext(), Tag)) {
                                                groupUpdateTask = new GroupClearTask(trackers.get(pos).getId(), trackers.get(pos).getTrackName(), "");
                                                groupUpdateTask.start();
                                            } else {
                                                CustomTools.ShowToast(requireContext(), getString(R.string.device_group_no_internet));
                                            }
                                        });
                                        materialAlertDialogBuilder.setNegativeButton(R.string.no, (dialogInterface, i) -> {
                                        });
                                        materialAlertDialogBuilder.create().show();
                                    }
                                }

                                return true;
                            });
                        });
                    }

                    // The tracker row click handles several cases. On the own-devices page it
                    // offers enabling for a disabled tracker, a trial dialog for a test-drive
                    // tracker, or the editor. On other pages it offers to hide or show an enabled
                    // tracker, or shows a warning for a disabled one.
                    if (itemCard != null) {
                        itemCard.setOnClickListener(view -> {
                            int pos = getAdapterPosition();

                            if (pos != RecyclerView.NO_POSITION) {

                                if (!preferences.getString("pref_lgt_login", "").equals("")) {
                                    if (preferences.getString("pref_lgt_login", "").contains("*")) {
                                        Commons.showAlertDialog(getActivity(), getString(R.string.option_not_available));
                                        return;
                                    }
                                }

                                // setItem gives every tracker row id 0, so for tracker rows this
                                // check refuses whenever "apppass" is non-zero.
                                if ((trackers.get(pos).getId() == 0) && (preferences.getInt("apppass", 0) != 0)) {
                                    Commons.showAlertDialog(getActivity(), getString(R.string.option_not_available1));
                                    return;
                                }

                                if (fragmentType == 0) {

                                    if (!trackers.get(pos).isEnable()) {
                                        // The price is for the rest of the month: the daily cost
                                        // is the tariff cost divided by the month's days, times
                                        // the days left, divided by 100. Example: cost 3000 in a
                                        // 30-day month on day 10 gives 100 × 20 / 100 = 20.
                                        Calendar calendar = Calendar.getInstance();
                                        int day = calendar.getActualMaximum(Calendar.DATE);
                                        int dayLeft = day - calendar.get(Calendar.DAY_OF_MONTH);

                                        double costOneDay = (tarifParams.getTarifCost() / day);
                                        double costCurrentDay = (costOneDay * dayLeft) / 100;
                                        MaterialAlertDialogBuilder materialAlertDialogBuilder;
                                        materialAlertDialogBuilder = new MaterialAlertDialogBuilder(requireActivity());
                                        materialAlertDialogBuilder.setTitle(MyTrackersFragment.this.getString(R.string.enable_tracker_title));
                                        materialAlertDialogBuilder.setMessage(MyTrackersFragment.this.getString(R.string.enable_tracker));
                                        materialAlertDialogBuilder.setPositiveButton(com.lorvito.updater.R.string.yes, (dialogInterface, i) -> {
                                                    // With enough balance, enabling proceeds after the
                                                    // credential and network checks. Otherwise a dialog
                                                    // offers a top-up, and offers hiding only if the
                                                    // tracker is currently shown.
                                                    if (tarifParams.getBalance() >= costCurrentDay) {
                                                        if ((selectedTrackers.size() == 1) && (trackers.get(pos).isEnable())) {
                                                            Commons.showAlertDialog(getActivity(), getString(R.string.no_tracker_selected1));
                                                        } else {
                                                            if ((preferences.getString("pref_lgt_login", "").equals("")) && (preferences.getString("pref_lgt_passwd", "").equals(""))) {
                                                                Commons.showAlertDialog(getActivity(), getString(R.string.adddevice_answ_1003));
                                                            } else {
                                                                if (CustomTools.haveNetworkConnection(requireContext(), Tag)) {
                                                                    enableTrackerTask = new EnableTrackerTask(requireContext(), trackers.get(pos).getImei(), lang);
                                                                    if (progressBar != null) {
                                                                        progressBar.setVisibility(View.VISIBLE);
                                                                    }
                                                                    enableTrackerTask.start();
                                                                } else {
                                                                    CustomTools.ShowToast(requireContext(), getString(R.string.device_group_no_internet));
                                                                }
                                                            }
                                                        }
                                                    } else {
                                                        MaterialAlertDialogBuilder materialAlertDialogBuilder1;
                                                        materialAlertDialogBuilder1 = new MaterialAlertDialogBuilder(requireActivity());
                                                        materialAlertDialogBuilder1.setTitle(MyTrackersFragment.this.getString(R.string.block_device_title));
                                                        materialAlertDialogBuilder1.setIcon(com.lorvito.updater.R.drawable.ic_warning_dialog_material);
                                                        materialAlertDialogBuilder1.setMessage(MyTrackersFragment.this.getString(R.string.balance_no_activate));
                                                        // Finishes the host activity before opening the
                                                        // payment screen.
                                                        materialAlertDialogBuilder1.setPositiveButton(R.string.calc_apply_button, (dialogInterface2, i2) -> {


                                                            if (getActivity() != null)
                                                                getActivity().finish();

                                                            Intent intent = new Intent(requireContext(), PaymentActivity.class);
                                                            startActivity(intent);

                                                        });

                                                        if (trackers.get(pos).isShown()) {
                                                            materialAlertDialogBuilder1.setNegativeButton(R.string.hide_button, (dialogInterface2, i2) -> {
                                                                trackers.get(pos).setShown(false);

                                                                if ((selectedTrackers != null) && (preferences != null)) {
                                                                    removeSelected(trackers.get(pos).getCode());
                                                                    preferences.edit().putString("checked_items", getSelected()).commit();
                                                                    trackerListAdapter.notifyDataSetChanged();
                                                                }
                                                            });
                                                        }

                                                        materialAlertDialogBuilder1.create().show();
                                                    }


                                                }
                                        );
                                        materialAlertDialogBuilder.setNegativeButton(R.string.no, (dialogInterface, i) -> {
                                        });
                                        materialAlertDialogBuilder.create().show();

                                        return;
                                    }

                                    // Test-drive trackers get a dialog with the days left and the
                                    // quoted tariff name, or no name when it is empty. Its buttons
                                    // pay, delete or close.
                                    if (trackers.get(pos).getTestDrive() == 1) {
                                        String tarName = preferences.getString("tarname", "");
                                        int day = getDayCount(trackers.get(pos));

                                        MaterialAlertDialogBuilder materialAlertDialogBuilder;
                                        materialAlertDialogBuilder = new MaterialAlertDialogBuilder(requireActivity());
                                        materialAlertDialogBuilder.setTitle(MyTrackersFragment.this.getString(R.string.block_device_title));
                                        materialAlertDialogBuilder.setIcon(com.lorvito.updater.R.drawable.ic_warning_dialog_material);
                                        materialAlertDialogBuilder.setMessage(MyTrackersFragment.this.getString(R.string.test_tracker_message, String.valueOf(day), (tarName.length() != 0) ? "\"" + tarName + "\"" : ""));
                                        materialAlertDialogBuilder.setPositiveButton(R.string.apply_tariff, (dialogInterface, i) -> {

                                            if (CustomTools.haveNetworkConnection(requireContext(), Tag)) {

                                                MaterialAlertDialogBuilder materialAlertDialogBuilder1;
                                                materialAlertDialogBuilder1 = new MaterialAlertDialogBuilder(requireActivity());
                                                materialAlertDialogBuilder1.setTitle(MyTrackersFragment.this.getString(R.string.test_tracker_paid_title));
                                                String cost = preferences.getString("tarcost", "");
                                                double price = 0;
                                                if (cost.length() != 0) {
                                                    try {
                                                        // "tarcost" is divided by 100 for display: "12345"
                                                        // shows as 123.45 with two decimals. An unparsable
                                                        // value leaves the price at 0.
                                                        price = Double.parseDouble(cost) / 100;
                                                    } catch (NumberFormatException e) {
                                                        e.printStackTrace();
                                                    }
                                                }

                                                String balance = preferences.getString("balance", "");
                                                if (balance.length() != 0) {
                                                    try {
                                                        Double.parseDouble(balance);
                                                    } catch (NumberFormatException e) {
                                                        e.printStackTrace();
                                                    }
                                                }

                                                String currency = preferences.getString("currency", "");

                                                materialAlertDialogBuilder1.setMessage(MyTrackersFragment.this.getString(R.string.pay_tracker_info, String.format("%.2f", price) + " " + currency));
                                                materialAlertDialogBuilder1.setPositiveButton(R.string.ok, (dialogInterface12, i12) -> {

                                                    if (CustomTools.haveNetworkConnection(requireContext(), Tag)) {
                                                        payTrackerTask = new PayTrackerTask(requireContext(), trackers.get(pos).getImei(), lang);
                                                        payTrackerTask.start();
                                                    } else {
                                                        CustomTools.ShowToast(requireContext(), getString(R.string.device_group_no_internet));
                                                    }

                                                });
                                                materialAlertDialogBuilder1.setNegativeButton(com.lorvito.updater.R.string.cancel, (dialogInterface1, i1) -> {

                                                });

                                                // Created unconditionally, but it is added to the
                                                // dialog only on the main platform.
                                                CheckBox checkBox = new CheckBox(getActivity());

                                                // On another platform the pay dialog has no terms
                                                // checkbox, so OK is enabled at once.
                                                if (!WebApi.getMonitoringPlatform(requireContext(), "").equals("") && !WebApi.equalMainDomain(WebApi.getMonitoringPlatform(requireContext(), ""))) {
                                                    materialAlertDialogBuilder1.create().show();
                                                } else {

                                                    RelativeLayout layout = new RelativeLayout(getActivity());
                                                    layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                                                    LinearLayout.LayoutParams paramsItem = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                                    paramsItem.setMargins(50, 30, 4, 4);
                                                    checkBox.setLayoutParams(paramsItem);
                                                    // Gives the checkbox an id so the text view can be
                                                    // placed to its right.
                                                    checkBox.setId(R.id.check_item);
                                                    layout.addView(checkBox);

                                                    TextView textView = new TextView(getActivity());
                                                    textView.setText(Html.fromHtml(getString(R.string.add_tracker_law_apply)));
                                                    textView.setTextColor(getResources().getColor(R.color.color_text));
                                                    // Tapping the terms text opens the "paid" terms page
                                                    // in a browser. On another platform it shows a
                                                    // notice instead.
                                                    textView.setOnClickListener(view1 -> {
                                                        if (!WebApi.getMonitoringPlatform(requireContext(), "").equals("") && !WebApi.equalMainDomain(WebApi.getMonitoringPlatform(requireContext(), ""))) {
                                                            MaterialAlertDialogBuilder materialAlertDialogBuilderText = new MaterialAlertDialogBuilder(requireActivity());
                                                            materialAlertDialogBuilderText.setTitle(MyTrackersFragment.this.getString(com.lorvito.updater.R.string.warning_title));
                                                            materialAlertDialogBuilderText.setMessage(MyTrackersFragment.this.getString(R.string.add_tracker_law_message));
                                                            materialAlertDialogBuilderText.setPositiveButton(R.string.ok, (dialogInterface12, whichButton) -> {
                                                            });
                                                            materialAlertDialogBuilderText.create().show();
                                                            return;
                                                        }
                                                        String url = WebApi.getTermsPath(requireActivity(), "paid");
                                                        Intent intent1 = new Intent(Intent.ACTION_VIEW);
                                                        intent1.setData(Uri.parse(url));
                                                        startActivity(intent1);
                                                    });

                                                    RelativeLayout.LayoutParams paramsText = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                                    paramsText.addRule(RelativeLayout.RIGHT_OF, R.id.check_item);
                                                    paramsText.addRule(RelativeLayout.CENTER_VERTICAL);
                                                    paramsText.setMargins(0, 30, 0, 0);
                                                    textView.setLayoutParams(paramsText);
                                                    layout.addView(textView);

                                                    materialAlertDialogBuilder1.setView(layout);
                                                    AlertDialog alert = materialAlertDialogBuilder1.create();
                                                    alert.show();
                                                    // Dialog buttons exist only after show(), so OK is
                                                    // disabled here. The checkbox listener then enables
                                                    // OK while the box is checked.
                                                    alert.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);

                                                    checkBox.setOnCheckedChangeListener((compoundButton, b) -> {
                                                        if (b) {
                                                            alert.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                                                        } else {
                                                            alert.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                                                        }
                                                    });
                                                }

                                            } else {
                                                CustomTools.ShowToast(requireContext(), getString(R.string.device_group_no_internet));
                                            }

                                        });
                                        materialAlertDialogBuilder.setNeutralButton(R.string.close, (dialogInterface, i) -> {
                                        });

                                        // Deletion asks for confirmation, then runs a delete task.
                                        // A reply containing "1000" counts as success and removes
                                        // the tracker's rows from both lists.
                                        materialAlertDialogBuilder.setNegativeButton(R.string.delete, (dialogInterface, i) -> {
                                            MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(requireActivity());
                                            dialog.setTitle(R.string.delete_tracker_title);
                                            dialog.setMessage(R.string.delete_test_message)
                                                    .setPositiveButton(com.lorvito.updater.R.string.yes, (dialog1, id) -> {
                                                                if (CustomTools.haveNetworkConnection(requireActivity(), Tag)) {
                                                                    String deleteImei = trackers.get(pos).getImei();
                                                                    // The IMEI is captured before the task starts, so
                                                                    // the rows removed later are those of the tracker
                                                                    // that was clicked, even if positions have changed.
                                                                    new TrackerMainFragment.DeleteTask(requireContext(), progressBar, deleteImei, result -> {
                                                                        if (isAdded() && !isDetached()) {
                                                                            if (progressBar != null) {
                                                                                progressBar.setVisibility(View.GONE);
                                                                            }
                                                                            if ((trackers != null) && (result != null) && result.contains("1000")) {
                                                                                removeByImei(trackers, deleteImei);
                                                                                removeByImei(loadedTrackers, deleteImei);
                                                                                trackerListAdapter.notifyDataSetChanged();
                                                                            }
                                                                        }
                                                                        if (result.contains("1000")) {
                                                                            CustomTools.ShowToast(requireContext(), getString(R.string.del_tacker_success));
                                                                        } else {
                                                                            CustomTools.ShowToast(requireContext(), getString(R.string.del_tacker_error));
                                                                        }
                                                                    }).start();
                                                                } else {
                                                                    CustomTools.ShowToast(requireContext(), getString(R.string.no_internet));
                                                                }
                                                            }
                                                    )
                                                    .setNegativeButton(R.string.no, null).show();

                                        });


                                        materialAlertDialogBuilder.create().show();

                                        return;
                                    }

                                    // Regular enabled own trackers open the editor by IMEI.
                                    // TrackerActivityRequestLauncher applies the returned edits.
                                    Intent intent = new Intent(requireContext(), TrackerEditActivity.class);
                                    intent.putExtra("tracker", trackers.get(pos).getImei());

                                    TrackerActivityRequestLauncher.launch(intent);


                                    return;
                                }


                                // Other users' enabled trackers can be hidden or shown, and the
                                // dialog wording follows the current visibility.
                                if (trackers.get(pos).isEnable()) {

                                    MaterialAlertDialogBuilder materialAlertDialogBuilder;
                                    materialAlertDialogBuilder = new MaterialAlertDialogBuilder(requireActivity());

                                    if (trackers.get(pos).isVisible()) {
                                        materialAlertDialogBuilder.setTitle(MyTrackersFragment.this.getString(R.string.hide_tracker_title));
                                        materialAlertDialogBuilder.setMessage(MyTrackersFragment.this.getString(R.string.hide_tracker_message));
                                    } else {
                                        materialAlertDialogBuilder.setTitle(MyTrackersFragment.this.getString(R.string.show_tracker_title));
                                        materialAlertDialogBuilder.setMessage(MyTrackersFragment.this.getString(R.string.show_tracker_message));
                                    }

                                    materialAlertDialogBuilder.setPositiveButton(com.lorvito.updater.R.string.yes, (dialogInterface, i) -> {
                                        // Hiding is refused when this tracker is the only selected
                                        // one, so at least one tracker stays selected.
                                        if ((selectedTrackers.size() == 1) && (trackers.get(pos).isVisible())) {
                                            Commons.showAlertDialog(getActivity(), getString(R.string.no_tracker_selected1));
                                        } else {
                                            if ((preferences.getString("pref_lgt_login", "").equals("")) && (preferences.getString("pref_lgt_passwd", "").equals(""))) {
                                                Commons.showAlertDialog(getActivity(), getString(R.string.adddevice_answ_1003));
                                            } else {
                                                if (CustomTools.haveNetworkConnection(requireContext(), Tag)) {
                                                    // Sends 0 to hide a visible tracker and 1 to show a
                                                    // hidden one.
                                                    visibilityTask = new TrackerVisibilityTask(requireContext(), trackers.get(pos).getCode(), trackers.get(pos).isVisible() ? 0 : 1);
                                                    if (progressBar != null) {
                                                        progressBar.setVisibility(View.VISIBLE);
                                                    }
                                                    visibilityTask.start();
                                                } else {
                                                    CustomTools.ShowToast(requireContext(), getString(R.string.device_group_no_internet));
                                                }
                                            }
                                        }
                                    });

                                    materialAlertDialogBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {

                                        }
                                    });

                                    materialAlertDialogBuilder.create().show();

                                } else {
                                    // A disabled tracker from another user only gets a warning,
                                    // plus a hide button if it is currently shown.
                                    MaterialAlertDialogBuilder materialAlertDialogBuilder;

                                    materialAlertDialogBuilder = new MaterialAlertDialogBuilder(requireActivity());
                                    materialAlertDialogBuilder.setTitle(MyTrackersFragment.this.getString(R.string.block_device_title));
                                    materialAlertDialogBuilder.setIcon(com.lorvito.updater.R.drawable.ic_warning_dialog_material);
                                    materialAlertDialogBuilder.setMessage(getString(R.string.device_deactivate_warning));
                                    materialAlertDialogBuilder.setPositiveButton(R.string.close, (dialogInterface, i) -> {

                                    });

                                    if (trackers.get(pos).isShown()) {
                                        materialAlertDialogBuilder.setNegativeButton(R.string.hide_button, (dialogInterface, i) -> {
                                            trackers.get(pos).setShown(false);

                                            if ((selectedTrackers != null) && (preferences != null)) {
                                                removeSelected(trackers.get(pos).getCode());
                                                preferences.edit().putString("checked_items", getSelected()).commit();
                                                trackerListAdapter.notifyDataSetChanged();
                                            }
                                        });
                                    }

                                    materialAlertDialogBuilder.create().show();
                                }


                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Sends a visibility change for one tracker on its own thread, then applies an "ok" reply to
     * both row lists and the selection on the main looper, and reloads the device list.
     */
    private class TrackerVisibilityTask extends Thread {
        private final Context context;
        private final String deviceCode;
        private final int visibility;
        private int selected = 0;
        private int limit = 4;

        /**
         * Runs on the main thread when created. The selected count and the limit are captured
         * then, keeping 0 and 4 if no activity is attached.
         */
        public TrackerVisibilityTask(Context context, String deviceCode, int visibility) {
            this.context = context;
            this.deviceCode = deviceCode;
            this.visibility = visibility;

            if (getActivity() != null) {
                selected = ((DeviceActivity) getActivity()).getSelectedTracker();
                limit = ((DeviceActivity) getActivity()).getTrackerLimit();
            }
        }

        @Override
        public void run() {
            super.run();
            // The network call runs on this thread. Only the reply handling is posted to the main
            // looper.
            String output = Commons.updateTrackerVisibilty(context, deviceCode, visibility);

            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> {

                // An empty or null reply is an error: a toast is shown and the progress bar
                // hidden.
                if ((output == null) || (output.length() == 0)) {
                    CustomTools.ShowToast(requireContext(), getString(R.string.model_param_load_error));
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }
                    return;
                }

                // Only the exact text "ok" counts as success, ignoring case. On success the
                // progress bar is hidden later by updateDeviceList's callback.
                if (output.equalsIgnoreCase("ok")) {

                    if (trackers != null) {
                        for (Tracker tracker : trackers) {
                            if (tracker.getCode().equals(deviceCode)) {
                                tracker.setVisible(visibility == 1);
                                if (visibility == 0)
                                    tracker.setShown(false);

                                // Showing selects the tracker only if fewer than the limit were
                                // selected when the task was created. Hiding always deselects it
                                // and saves the selection.
                                if (selected < limit) {
                                    if (visibility == 1) {
                                        tracker.setShown(true);
                                        if ((selectedTrackers != null) && (preferences != null)) {
                                            addSelected(deviceCode);
                                            preferences.edit().putString("checked_items", getSelected()).commit();
                                        }
                                    }
                                }

                                if (visibility == 0) {
                                    tracker.setShown(false);

                                    if ((selectedTrackers != null) && (preferences != null)) {
                                        removeSelected(deviceCode);
                                        preferences.edit().putString("checked_items", getSelected()).commit();
                                    }
                                }

                            }
                        }
                    }

                    if (loadedTrackers != null) {
                        for (Tracker tracker : loadedTrackers) {
                            if (tracker.getCode().equals(deviceCode)) {
                                tracker.setVisible(visibility == 1);

                                if (visibility == 0)
                                    tracker.setShown(false);

                                // In the complete list a shown tracker is marked shown only when
                                // nothing was selected at creation time. The displayed rows
                                // usually share these objects anyway.
                                if (selected == 0) {
                                    if (selected < limit) {
                                        if (visibility == 1) {
                                            tracker.setShown(true);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    if (trackerListAdapter != null)
                        trackerListAdapter.notifyDataSetChanged();

                    // Refreshes the cached device list from the server. The rows are not rebuilt
                    // here.
                    updateDeviceList();
                } else {
                    CustomTools.ShowToast(requireContext(), getString(R.string.model_param_load_error));
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }
                }
            });


        }
    }

    /**
     * Sends a group update for groupId with the given name and IMEI list on its own thread. On
     * result 1000, the devices of that group move to the default group locally and everything is
     * rebuilt.
     */
    private class GroupClearTask extends Thread {

        private int groupId;
        private String groupName;
        private String imeiList;

        public GroupClearTask(int groupId, String groupName, String imeiList) {
            this.groupId = groupId;
            this.groupName = groupName;
            this.imeiList = imeiList;
        }

        @Override
        public void run() {
            super.run();

            // Posting to the main looper lets this thread show and hide the progress bar.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> {
                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                }
            });

            // Blocking call made off the main thread. The reply is parsed only after posting back.
            String output = Commons.updateGroupDevices(requireContext(), groupId, groupName, imeiList);

            handler.post(() -> {

                if (progressBar != null) {
                    progressBar.setVisibility(View.INVISIBLE);
                }

                if ((output != null) && (output.length() != 0)) {

                    int result = -1;

                    try {
                        // Expects a JSON array whose first object carries an integer "result". A
                        // reply that is not JSON is only printed.
                        JSONArray reader = new JSONArray(output);
                        JSONObject jsonObject = reader.getJSONObject(0);
                        result = jsonObject.getInt("result");

                        // 1000 is the success code here. Locally the affected devices get group 0
                        // and an empty group name.
                        if (result == 1000) {
                            for (Commons.DeviceInfo info : deviceInfo) {
                                if (info.getGroupId() == groupId) {
                                    info.setGroupId(0);
                                    info.setGroupName("");
                                }
                            }

                            updateAllData();
                        } else {

                            CustomTools.ShowToast(requireContext(), getString(R.string.device_group_server_error));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    CustomTools.ShowToast(requireContext(), getString(R.string.device_group_server_error));
                }

            });

        }
    }

    /**
     * Fetches the device list and caches it when the result is "ok". It also stores "apppass",
     * using 0 when the field is null, and updates the marker data. It does not rebuild the rows.
     */
    private void updateDeviceList() {
        taskUpdateDevicesList = new Commons.TaskUpdateDevicesList(requireContext());
        taskUpdateDevicesList.delegate = output -> {

            if (output != null) {
                JSONObject reader = null;

                Logger.i("TaskUpdateDevicesList", "Load devices", true);

                try {
                    reader = new JSONObject(new String(output));
                } catch (JSONException e) {
                    Logger.e(Tag, "", e, false);
                }
                String result = "";
                try {
                    if (reader != null) {
                        result = reader.getString("result");

                        // "apppass" is read before the "ok" check, so it is updated whenever the
                        // reply contains a "result".
                        if (reader.isNull("apppass"))
                            preferences.edit().putInt("apppass", 0).commit();
                        else
                            preferences.edit().putInt("apppass", reader.getInt("apppass")).commit();
                    }
                } catch (JSONException e) {
                    Logger.e(Tag, "", e, false);
                }

                if (result.equalsIgnoreCase("ok")) {
                    preferences.edit().putString("pref_devices_list", output).commit();
                }

                if (markerFactory != null)
                    markerFactory.updateDevices();
            }

            if (progressBar != null) {
                progressBar.setVisibility(View.INVISIBLE);
            }
        };
        App_Application.getInstance().getExecutorService().execute(taskUpdateDevicesList);
    }

    /**
     * Rebuilds the rows at once from the locally edited device list, then fetches the server list.
     * When it arrives the cache is updated, updateFragmentData reparses it, and the rows are
     * rebuilt with the sort index read at the start.
     */
    private void updateAllData() {
        progressBar.setVisibility(View.VISIBLE);

        int radioSelected = preferences.getInt("device_sort", 0);

        // Both lists are emptied before the immediate rebuild, because createTrakersList appends.
        trackers.clear();
        loadedTrackers.clear();

        createTrakersList(radioSelected);

        trackerListAdapter.notifyDataSetChanged();

        taskUpdateDevicesList = new Commons.TaskUpdateDevicesList(requireContext());
        taskUpdateDevicesList.delegate = new ThreadComplete() {
            @Override
            public void processFinish(String output) {
                if (output != null) {
                    JSONObject reader = null;

                    Logger.i("TaskUpdateDevicesList", "Load devices", true);

                    try {
                        reader = new JSONObject(new String(output));
                    } catch (JSONException e) {
                        Logger.e(Tag, "", e, false);
                    }
                    String result = "";
                    try {
                        if (reader != null) {
                            result = reader.getString("result");
                        }
                    } catch (JSONException e) {
                        Logger.e(Tag, "", e, false);
                    }

                    if (result.equalsIgnoreCase("ok")) {
                        preferences.edit().putString("pref_devices_list", output).commit();
                    }

                    if (markerFactory != null)
                        markerFactory.updateDevices();

                }

                if (progressBar != null) {
                    progressBar.setVisibility(View.INVISIBLE);
                }

                updateFragmentData();

                trackers.clear();
                loadedTrackers.clear();

                createTrakersList(radioSelected);

                trackerListAdapter.notifyDataSetChanged();
            }
        };

        // Asks the host's SMS page to refresh as well, since tracker data is about to change.
        DeviceActivity activity = ((DeviceActivity) requireActivity());

        if (activity != null) {
            activity.updateSmsFragment();
        }

        App_Application.getInstance().getExecutorService().execute(taskUpdateDevicesList);
    }

    /**
     * Lists SMS collections in the bottom sheet for one tracker code. Tapping an entry moves the
     * code to that collection, or to none for the placeholder at 0, then saves the collections
     * without the placeholder.
     */
    private class SmsAdapter extends RecyclerView.Adapter<SmsAdapter.ViewHolder> {

        private ArrayList<SmsCollection> list;
        private String code;

        public SmsAdapter(ArrayList<SmsCollection> list, String code) {
            this.list = list;
            this.code = code;
        }

        @NonNull
        @Override
        public SmsAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
            View view = null;
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.sms_commannds_item, viewGroup, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull SmsAdapter.ViewHolder viewHolder, int position) {

            viewHolder.nameText.setText(list.get(position).getName());
            viewHolder.descText.setText(list.get(position).getDescription());
        }


        @Override
        public int getItemCount() {
            return list.size();
        }

        /**
         * Replaces the backing list, but does not notify the adapter.
         */
        public void setList(ArrayList<SmsCollection> list) {
            this.list = list;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            private TextView nameText;
            private TextView descText;
            private CardView cv;
            private ImageView icon;
            private ImageView menuButton;

            public ViewHolder(@NonNull View itemView) {
                super(itemView);

                descText = itemView.findViewById(R.id.desc_text);
                nameText = itemView.findViewById(R.id.name_text);
                menuButton = itemView.findViewById(R.id.more_button);
                cv = itemView.findViewById(R.id.sms_card);
                icon = itemView.findViewById(androidx.media.R.id.icon);

                // The click hides the sheet, removes the code from the first collection that has
                // it, and adds it to the chosen one unless the placeholder was picked.
                cv.setOnClickListener(view -> {
                    int pos = getAdapterPosition();

                    if (pos != RecyclerView.NO_POSITION) {
                        smsSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);

                        if (smsCollections != null) {
                            for (SmsCollection smsCollection : smsCollections) {
                                if (smsCollection.isTrackerAssigned(code)) {
                                    smsCollection.removeTracker(code);
                                    break;
                                }
                            }

                            // Position 0 is the placeholder, so picking it just removes the
                            // assignment.
                            if (pos != 0) {
                                list.get(pos).addTracker(code);
                            }

                            // The placeholder is dropped before saving, so the stored JSON holds
                            // only real collections. loadSmsCommands adds it back on its next
                            // call.
                            smsCollections.remove(0);

                            // Saved under the same login-specific key that loadSmsCommands reads.
                            preferences.edit().putString("sms_collection_" + preferences.getString("pref_lgt_login", ""), new Gson().toJson(smsCollections)).commit();

                            trackerListAdapter.notifyDataSetChanged();
                        }
                    }

                });

                menuButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Pays for a test-drive tracker on its own thread. On success the device is marked as no
     * longer a test device, everything is rebuilt, and the paid amount is shown.
     */
    private class PayTrackerTask extends Thread {
        private Context context;
        private String imei;
        private String lang;

        public PayTrackerTask(Context context, String imei, String lang) {
            this.context = context;
            this.imei = imei;
            this.lang = lang;
        }

        @Override
        public void run() {
            super.run();

            // Blocking call. The reply is handled on the main looper.
            String result = Commons.setPayTracker(context, imei, lang);

            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> {
                if ((result == null) || (result.length() == 0)) {
                    CustomTools.ShowToast(requireContext(), getString(R.string.device_load_timeout_error));
                    return;
                }

                try {
                    // The reply is a JSON array: element 0 holds "result", and element 1 is an
                    // array whose first object may hold "pay" and "currency".
                    JSONArray reader = new JSONArray(result);
                    JSONObject jsonObject = reader.getJSONObject(0);

                    int error = jsonObject.getInt("result");

                    // 1000 means paid. Test status 0 is set on every device with this IMEI before
                    // the rebuild.
                    if (error == 1000) {
                        for(Commons.DeviceInfo info : deviceInfo) {
                            if(info.getImei().equals(imei)) {
                                info.setTestDevice(0);
                            }
                        }

                        updateAllData();

                        if (getActivity() != null) {
                            MaterialAlertDialogBuilder materialAlertDialogBuilder;
                            materialAlertDialogBuilder = new MaterialAlertDialogBuilder(requireContext());
                            materialAlertDialogBuilder.setTitle(MyTrackersFragment.this.getString(R.string.block_device_title));
                            materialAlertDialogBuilder.setIcon(com.lorvito.updater.R.drawable.ic_complete);

                            String cost = "";

                            try {
                                JSONArray readerCost = new JSONArray(result);
                                // If either field is null or missing, the cost text stays empty in
                                // the success message.
                                JSONObject jsonObjectCost = readerCost.getJSONArray(1).getJSONObject(0);

                                if ((!jsonObjectCost.isNull("pay")) && (!jsonObjectCost.isNull("currency")))
                                    cost = jsonObjectCost.getString("pay") + " " + jsonObjectCost.getString("currency");

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            materialAlertDialogBuilder.setMessage(MyTrackersFragment.this.getString(R.string.pay_tracker_complete, cost));
                            materialAlertDialogBuilder.setPositiveButton(R.string.ok, (dialogInterface, i) -> {
                            });

                            materialAlertDialogBuilder.create().show();
                        }
                    } else {
                        // Other codes are turned into a message by getTparamError.
                        CustomTools.ShowToast(requireContext(), Commons.getTparamError(requireContext(), error));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            });
        }
    }

    /**
     * Enables a tracker on the server on its own thread. On result 1000 the device is marked
     * enabled, selected if there is room, and everything is rebuilt.
     */
    private class EnableTrackerTask extends Thread {
        private Context context;
        private String imei;
        private String lang;

        public EnableTrackerTask(Context context, String imei, String lang) {
            this.context = context;
            this.imei = imei;
            this.lang = lang;
        }

        @Override
        public void run() {
            super.run();

            String result = Commons.enableTracker(context, imei, lang);

            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> {
                // The progress bar was shown by the enable dialog, and it is hidden before the
                // reply is examined.
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
                if ((result == null) || (result.length() == 0)) {
                    CustomTools.ShowToast(requireContext(), getString(R.string.device_load_timeout_error));
                    return;
                }

                try {
                    JSONArray reader = new JSONArray(result);

                    JSONObject jsonObject = reader.getJSONObject(0);
                    int error = jsonObject.getInt("result");
                    if (error == 1000) {

                        for (Commons.DeviceInfo info : deviceInfo) {
                            if (info.getImei().equals(imei)) {

                                info.setEnable(true);

                                if (getActivity() != null) {
                                    int limit = ((DeviceActivity) getActivity()).getTrackerLimit();
                                    // Example with a limit of 4: when 2 are selected, the enabled
                                    // tracker is checked and added, and "checked_items" is saved.
                                    if (selectedTrackers.size() < limit) {
                                        info.SetChecked(true);
                                        addSelected(info.GetHideCode());
                                        preferences.edit().putString("checked_items", getSelected()).commit();
                                    }
                                }
                            }
                        }

                        updateAllData();

                    } else {
                        // Failures show the error text together with the message for the returned
                        // code. A reply that is not JSON shows only the error text.
                        if (getActivity() != null)
                            Commons.showAlertDialog(getActivity(), getString(R.string.enable_tracker_error) + " " + Commons.getTparamError(requireContext(), error));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    CustomTools.ShowToast(requireContext(), getString(R.string.enable_tracker_error));
                }
            });

        }
    }

    /**
     * Opens the editor for the tracker with this code and returns true. It returns false if no
     * displayed row has the code. With several matches the last one wins, since the loop does not
     * stop early.
     */
    public boolean startEditActivity(String code) {
        Intent intent = new Intent(requireContext(), TrackerEditActivity.class);

        Tracker tracker = null;

        for (Tracker t : trackers) {
            if (t.getCode().equals(code)) {
                tracker = t;
            }
        }

        if (tracker == null)
            return false;

        intent.putExtra("tracker", tracker.getImei());

        TrackerActivityRequestLauncher.launch(intent);

        return true;
    }

    /**
     * Applies the group editor's result to the shared device list, then rebuilds through
     * updateAllData. It expects the extras "oldid", "newid", "imei" (comma-separated) and "name".
     */
    private final ActivityResultLauncher<Intent> GroupEditRequestLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Intent data = result.getData();

                    if ((data == null) || (data.getExtras() == null))
                        return;

                    // Bundle.getInt returns 0 for a missing key, which would be read as the
                    // default group.
                    int oldId = data.getExtras().getInt("oldid");
                    int newId = data.getExtras().getInt("newid");

                    String selected = data.getExtras().getString("imei");
                    String name = data.getExtras().getString("name");

                    // "111,222" becomes ["111","222"], and each entry is compared to a device's
                    // IMEI.
                    String[] selectedItems = selected.split(",");

                    if (oldId == newId) {
                        // Devices of this group or without a group are assigned by the returned IMEI list
                        for (Commons.DeviceInfo deviceInfo : deviceInfo) {
                            if ((deviceInfo.getGroupId() == oldId) || (deviceInfo.getGroupId() == 0)) {
                                boolean isModified = false;
                                for (String item : selectedItems) {
                                    if (deviceInfo.getImei().equals(item)) {
                                        isModified = true;
                                    }
                                }
                                if (isModified) {
                                    deviceInfo.setGroupName(name);
                                    deviceInfo.setGroupId(newId);
                                } else {
                                    deviceInfo.setGroupId(0);
                                    deviceInfo.setGroupName("");
                                }
                            }

                        }
                    } else {
                        // Listed devices of the old group move to the new group id
                        for (Commons.DeviceInfo deviceInfo : deviceInfo) {
                            if (deviceInfo.getGroupId() == oldId) {
                                for (String item : selectedItems) {
                                    if (deviceInfo.getImei().equals(item)) {
                                        deviceInfo.setGroupName(name);
                                        deviceInfo.setGroupId(newId);
                                    }
                                }
                            }
                        }
                    }

                    updateAllData();
                }
            });

    /**
     * Copies the edited name, model, group and icon from the returned Tracker JSON onto every
     * device with its IMEI. The group name is looked up from the headers, then everything is
     * rebuilt.
     */
    private final ActivityResultLauncher<Intent> TrackerActivityRequestLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {

                if (result.getResultCode() == Activity.RESULT_OK) {
                    Intent data = result.getData();
                    if (data != null) {
                        Gson gson = new Gson();

                        String json = data.getExtras().getString("data");

                        // Gson returns null for a null or empty string, and then no device is
                        // changed.
                        Tracker tracker = gson.fromJson(json, Tracker.class);

                        if (tracker != null) {
                            for (Commons.DeviceInfo info : deviceInfo) {
                                if (info.getImei().equals(tracker.getImei())) {
                                    info.SetDeviceName(tracker.getTrackName());
                                    info.SetModel(tracker.getModel());
                                    info.setGroupId(tracker.getParentId());
                                    info.setIcon(tracker.getIconId());

                                    // On the own-devices page getDeviceGroup lists only groups
                                    // that already contain own devices, so a group id without any
                                    // keeps the device's old group name.
                                    for (Tracker tracker1 : getDeviceGroup()) {
                                        if (tracker1.getId() == tracker.getParentId()) {
                                            info.setGroupName(tracker1.getTrackName());
                                            break;
                                        }
                                    }
                                }
                            }
                        }

                    }

                    // Rebuilds whenever the editor returned OK, even without data.
                    updateAllData();
                }
            });

    /**
     * After a tracker is added, reloads the device list and rebuilds the rows. If an "imei" extra
     * came back and the selection is below the limit, the new tracker is also selected.
     */
    private final ActivityResultLauncher<Intent> AddTrackerRequestLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {

                if (result.getResultCode() == Activity.RESULT_OK) {
                    if (progressBar != null) {
                        progressBar.setVisibility(View.VISIBLE);
                    }

                    taskUpdateDevicesList = new Commons.TaskUpdateDevicesList(requireContext());
                    taskUpdateDevicesList.delegate = new ThreadComplete() {
                        @Override
                        public void processFinish(String output) {
                            if (output != null) {
                                JSONObject reader = null;


                                Logger.i("TaskUpdateDevicesList", "Load devices", true);

                                try {
                                    reader = new JSONObject(new String(output));
                                } catch (JSONException e) {
                                    Logger.e(Tag, "", e, false);
                                }
                                // Named status because result already refers to the activity
                                // result used further down.
                                String status = "";
                                try {
                                    if (reader != null) {
                                        status = reader.getString("result");
                                    }
                                } catch (JSONException e) {
                                    Logger.e(Tag, "", e, false);
                                }

                                if (status.equalsIgnoreCase("ok")) {
                                    preferences.edit().putString("pref_devices_list", output).commit();

                                    deviceInfo.clear();

                                    try {
                                        deviceInfo.addAll(Commons.ParseDevices(requireContext(), preferences.getString("pref_devices_list", ""), true));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    if (deviceInfo == null)
                                        deviceInfo = new ArrayList<>();

                                    int radioSelected = preferences.getInt("device_sort", 0);

                                    trackers.clear();
                                    loadedTrackers.clear();

                                    createTrakersList(radioSelected);

                                    if ((result.getData() != null) && (result.getData().getExtras() != null)) {
                                        if (result.getData().getExtras().containsKey("imei")) {
                                            String imei = result.getData().getExtras().getString("imei");
                                            for (Tracker tracker : trackers) {
                                                if (tracker.getImei().equals(imei)) {
                                                    // The new tracker is selected only while fewer than
                                                    // the limit are selected.
                                                    int limit = ((DeviceActivity) getActivity()).getTrackerLimit();
                                                    if (selectedTrackers.size() < limit) {
                                                        tracker.setShown(true);
                                                        selectedTrackers.add(tracker.getCode());
                                                        preferences.edit().putString("checked_items", getSelected()).commit();
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    trackerListAdapter.notifyDataSetChanged();

                                }

                                if (markerFactory != null)
                                    markerFactory.updateDevices();

                            }

                            if (progressBar != null) {
                                progressBar.setVisibility(View.INVISIBLE);
                            }

                            // More than one row means there is at least one device, so the
                            // empty-state layout is hidden.
                            if (trackers.size() > 1)
                                noitemLayout.setVisibility(View.GONE);
                        }
                    };
                    App_Application.getInstance().getExecutorService().execute(taskUpdateDevicesList);
                }
            });

    /**
     * Trial days left: 7 minus the whole days since the tracker's date. Example: a date 2.5 days
     * ago gives 7 − 2 = 5, and 10 days ago gives −3. A date that cannot be parsed gives 7.
     */
    public static int getDayCount(Tracker item) {
        int day = 0;

        Date now = new Date();

        // Parsed with the pattern "yyyy-MM-dd HH:mm:ss" in the default time zone.
        String currency = item.getDate();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        Date testDate = null;
        try {
            testDate = format.parse(currency);
            // Dividing by 86400000 gives days, and the int cast drops the fraction.
            day = 7 - (int) ((now.getTime() - testDate.getTime()) / (86400000f));
        } catch (ParseException e) {
            e.printStackTrace();
            day = 7;
        }

        return day;
    }

    /**
     * Orders item rows that share a parent. Test-drive items come first, then the rest, each part by
     * date text ascending; with the "yyyy-MM-dd HH:mm:ss" format, text order is also time order. Group
     * rows, and items under different parents, compare as 0.
     */
    public static class DateUpComp implements Comparator<Tracker> {
        @Override
        public int compare(Tracker e1, Tracker e2) {

            if (e1.getItemType() == Tracker.ItemType.GROUP)
                return 0;

            if (e2.getItemType() == Tracker.ItemType.GROUP)
                return 0;

            if (e1.getParentId() == e2.getParentId()) {

                if (e1.getTestDrive() == 1 && e2.getTestDrive() != 1)
                    return -1;

                if (e2.getTestDrive() == 1 && e1.getTestDrive() != 1) {
                    return 1;
                }

                return (e1.getDate().compareToIgnoreCase(e2.getDate()));
            }

            return 0;
        }
    }

    /**
     * Same as DateUpComp except that dates within a parent compare newest first. Test-drive
     * trackers still come before the others.
     */
    public static class DateDownComp implements Comparator<Tracker> {
        @Override
        public int compare(Tracker e1, Tracker e2) {

            if (e1.getItemType() == Tracker.ItemType.GROUP)
                return 0;

            if (e2.getItemType() == Tracker.ItemType.GROUP)
                return 0;

            if (e1.getParentId() == e2.getParentId()) {

                if (e1.getTestDrive() == 1 && e2.getTestDrive() != 1)
                    return -1;

                if (e2.getTestDrive() == 1 && e1.getTestDrive() != 1) {
                    return 1;
                }

                return (e2.getDate().compareToIgnoreCase(e1.getDate()));
            }

            return 0;
        }
    }

    /**
     * Orders devices by IMEI ascending, ignoring case. Any pair involving a "robot" device
     * compares as 0.
     */
    public static class UserUpComp implements Comparator<Commons.DeviceInfo> {
        @Override
        public int compare(Commons.DeviceInfo e1, Commons.DeviceInfo e2) {

            if (!e1.GetUsername().equals("robot") && !e2.GetUsername().equals("robot")) {
                return (e1.getImei().compareToIgnoreCase(e2.getImei()));
            }

            return 0;
        }
    }

    /**
     * For trackers under the same parent: test-drive trackers first, then names A to Z, ignoring
     * case. Group rows and trackers under different parents compare as 0.
     */
    public static class NameUpComp implements Comparator<Tracker> {
        @Override
        public int compare(Tracker e1, Tracker e2) {

            if (e1.getItemType() == Tracker.ItemType.GROUP)
                return 0;

            if (e2.getItemType() == Tracker.ItemType.GROUP)
                return 0;

            if (e1.getParentId() == e2.getParentId()) {

                if (e1.getTestDrive() == 1 && e2.getTestDrive() != 1)
                    return -1;

                if (e2.getTestDrive() == 1 && e1.getTestDrive() != 1) {
                    return 1;
                }

                return (e1.getTrackName().compareToIgnoreCase(e2.getTrackName()));
            }

            return 0;
        }
    }

    /**
     * Like NameUpComp but names Z to A. Test-drive trackers still come first.
     */
    public static class NameDownComp implements Comparator<Tracker> {
        @Override
        public int compare(Tracker e1, Tracker e2) {

            if (e1.getItemType() == Tracker.ItemType.GROUP)
                return 0;

            if (e2.getItemType() == Tracker.ItemType.GROUP)
                return 0;

            if (e1.getParentId() == e2.getParentId()) {

                if (e1.getTestDrive() == 1 && e2.getTestDrive() != 1)
                    return -1;

                if (e2.getTestDrive() == 1 && e1.getTestDrive() != 1) {
                    return 1;
                }

                return (e2.getTrackName().compareToIgnoreCase(e1.getTrackName()));
            }

            return 0;
        }
    }

    /**
     * For trackers under the same parent: test-drive first, then model names ascending, ignoring
     * case.
     */
    public static class ModelUpComp implements Comparator<Tracker> {
        @Override
        public int compare(Tracker e1, Tracker e2) {

            if (e1.getItemType() == Tracker.ItemType.GROUP)
                return 0;

            if (e2.getItemType() == Tracker.ItemType.GROUP)
                return 0;

            if (e1.getParentId() == e2.getParentId()) {

                if (e1.getTestDrive() == 1 && e2.getTestDrive() != 1)
                    return -1;

                if (e2.getTestDrive() == 1 && e1.getTestDrive() != 1) {
                    return 1;
                }

                return (e1.getModel().compareToIgnoreCase(e2.getModel()));
            }

            return 0;
        }
    }

    /**
     * Model names descending within a parent, after the test-drive trackers.
     */
    public static class ModelDownComp implements Comparator<Tracker> {
        @Override
        public int compare(Tracker e1, Tracker e2) {

            if (e1.getItemType() == Tracker.ItemType.GROUP)
                return 0;

            if (e2.getItemType() == Tracker.ItemType.GROUP)
                return 0;

            if (e1.getParentId() == e2.getParentId()) {

                if (e1.getTestDrive() == 1 && e2.getTestDrive() != 1)
                    return -1;

                if (e2.getTestDrive() == 1 && e1.getTestDrive() != 1) {
                    return 1;
                }

                return (e2.getModel().compareToIgnoreCase(e1.getModel()));
            }

            return 0;
        }
    }

    /**
     * IMEI text ascending within a parent, ignoring case, after the test-drive trackers. This is
     * text order, so "9" sorts after "10".
     */
    public static class ImeiUpComp implements Comparator<Tracker> {
        @Override
        public int compare(Tracker e1, Tracker e2) {

            if (e1.getItemType() == Tracker.ItemType.GROUP)
                return 0;

            if (e2.getItemType() == Tracker.ItemType.GROUP)
                return 0;

            if (e1.getParentId() == e2.getParentId()) {

                if (e1.getTestDrive() == 1 && e2.getTestDrive() != 1)
                    return -1;

                if (e2.getTestDrive() == 1 && e1.getTestDrive() != 1) {
                    return 1;
                }

                return (e1.getImei().compareToIgnoreCase(e2.getImei()));
            }

            return 0;
        }
    }

    /**
     * IMEI text descending within a parent, after the test-drive trackers.
     */
    public static class ImeiDownComp implements Comparator<Tracker> {
        @Override
        public int compare(Tracker e1, Tracker e2) {

            if (e1.getItemType() == Tracker.ItemType.GROUP)
                return 0;

            if (e2.getItemType() == Tracker.ItemType.GROUP)
                return 0;

            if (e1.getParentId() == e2.getParentId()) {

                if (e1.getTestDrive() == 1 && e2.getTestDrive() != 1)
                    return -1;

                if (e2.getTestDrive() == 1 && e1.getTestDrive() != 1) {
                    return 1;
                }

                return (e2.getImei().compareToIgnoreCase(e1.getImei()));
            }

            return 0;
        }
    }

    /**
     * Icon ids ascending within a parent by their difference: icons 3 and 7 give −4, so 3 comes
     * first. Test-drive trackers come before the rest.
     */
    public static class IconUpComp implements Comparator<Tracker> {
        @Override
        public int compare(Tracker e1, Tracker e2) {

            if (e1.getItemType() == Tracker.ItemType.GROUP)
                return 0;

            if (e2.getItemType() == Tracker.ItemType.GROUP)
                return 0;

            if (e1.getParentId() == e2.getParentId()) {

                if (e1.getTestDrive() == 1 && e2.getTestDrive() != 1)
                    return -1;

                if (e2.getTestDrive() == 1 && e1.getTestDrive() != 1) {
                    return 1;
                }

                return (e1.getIconId() - e2.getIconId());
            }

            return 0;
        }
    }

    /**
     * Icon ids descending within a parent: icons 3 and 7 give 4, so 7 comes first.
     */
    public static class IconDownComp implements Comparator<Tracker> {
        @Override
        public int compare(Tracker e1, Tracker e2) {

            if (e1.getItemType() == Tracker.ItemType.GROUP)
                return 0;

            if (e2.getItemType() == Tracker.ItemType.GROUP)
                return 0;

            if (e1.getParentId() == e2.getParentId()) {

                if (e1.getTestDrive() == 1 && e2.getTestDrive() != 1)
                    return -1;

                if (e2.getTestDrive() == 1 && e1.getTestDrive() != 1) {
                    return 1;
                }

                return (e2.getIconId() - e1.getIconId());
            }

            return 0;
        }
    }

    /**
     * Boolean.compare puts false before true, so disabled trackers precede enabled ones within a
     * parent, after the test-drive trackers.
     */
    public static class ActiveUpComp implements Comparator<Tracker> {
        @Override
        public int compare(Tracker e1, Tracker e2) {

            if (e1.getItemType() == Tracker.ItemType.GROUP)
                return 0;

            if (e2.getItemType() == Tracker.ItemType.GROUP)
                return 0;

            if (e1.getParentId() == e2.getParentId()) {

                if (e1.getTestDrive() == 1 && e2.getTestDrive() != 1)
                    return -1;

                if (e2.getTestDrive() == 1 && e1.getTestDrive() != 1) {
                    return 1;
                }

                return Boolean.compare(e1.isEnable(), e2.isEnable());
            }

            return 0;
        }
    }

    /**
     * Enabled trackers come before disabled ones within a parent, after the test-drive trackers.
     */
    public static class ActiveDownComp implements Comparator<Tracker> {
        @Override
        public int compare(Tracker e1, Tracker e2) {

            if (e1.getItemType() == Tracker.ItemType.GROUP)
                return 0;

            if (e2.getItemType() == Tracker.ItemType.GROUP)
                return 0;

            if (e1.getParentId() == e2.getParentId()) {

                if (e1.getTestDrive() == 1 && e2.getTestDrive() != 1)
                    return -1;

                if (e2.getTestDrive() == 1 && e1.getTestDrive() != 1) {
                    return 1;
                }

                return Boolean.compare(e2.isEnable(), e1.isEnable());
            }

            return 0;
        }
    }

}
