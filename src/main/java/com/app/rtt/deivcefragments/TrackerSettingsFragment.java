/*
 * Edits the per-device settings of one tracker inside a TrackerEditActivity host: time, distance
 * and speed correction values, track sorting, time display, retransmission host, port, IMEI and
 * protocol, a memo and two SIM entries. onCreateView finds the device by the imei argument in the
 * JSON list kept in shared preferences and fills the widgets from it. Each widget's listener then
 * writes its value into the host's getTracker() copy and calls setEnable. setEnable compares that
 * copy with getLoadedTracker() field by field, tints changed fields, turns Save and Cancel on or
 * off and reports the dirty state to the host. Save checks the port, calls the host's saveData and
 * on success copies the edited values into the loaded copy; Cancel writes the loaded values back
 * into the widgets. setTariffVisibility shows or hides the retransmission section, and it runs
 * again whenever the tariff screen returns.
 */
package com.app.rtt.deivcefragments;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.app.rtt.payments.TariffChangeActivity;
import com.app.rtt.settings.TarifParams;
import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.Commons.DeviceInfo;
import com.app.rtt.viewer.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.lib.customtools.CustomTools;
import com.lib.customtools.WebApi;

import java.util.ArrayList;

import org.json.JSONException;

public class TrackerSettingsFragment extends Fragment {
    /**
     * Log tag passed to CustomTools.haveNetworkConnection before the disconnect flow goes on; it
     * holds the runtime class name.
     */
    private final String Tag = this.getClass().getName();

    protected SharedPreferences preferences;
    private View mView;
    /**
     * Host activity, set by a cast in onCreateView, so this fragment must be hosted by a
     * TrackerEditActivity. It owns two tracker copies: getTracker(), which every listener writes
     * to, and getLoadedTracker(), the last saved state that setEnable compares against and Cancel
     * restores from.
     */
    private TrackerEditActivity activity;

    private AppCompatSpinner speedSpinner, sortSpinner, viewtimeSpinner, rProtocolSpinner;
    private TextInputEditText timeEdit, distEdit, rServerEdit, rPortEdit, rImeiEdit;
    private TextInputEditText memoEdit, sim1NumEdit, sim1DescEdit, sim2NumEdit, sim2DescEdit;
    private Button cancelButton, saveButton, disconnectButton, changeTarifButton;
    private TextInputLayout portLayout;

    /**
     * Choices for the speed spinner. Index 0 is a localized label that stands for a factor of 1,
     * and the other entries are matched by string against String.valueOf of the stored float. This
     * makes their exact spelling matter, for example "3.6" must equal String.valueOf(3.6f).
     */
    private ArrayList<String> speedList;

    /**
     * Matching entry from the preferences device list, used only to fill the widgets on creation.
     * It stays null when the list is empty, fails to parse or has no entry with this imei, and the
     * widgets then stay at their defaults.
     */
    private DeviceInfo tracker;
    private ArrayList<DeviceInfo> devices;
    /**
     * Device IMEI from the "imei" argument. After a successful save with a host and port but no
     * retransmission IMEI, it is also copied into the retransmission IMEI.
     */
    private String imei = "";

    /**
     * Section with the retransmission fields, shown only when setTariffVisibility finds the
     * platform and tariff allow it; noretransLayout is shown in its place otherwise.
     */
    private LinearLayout retransLayout;
    private LinearLayout noretransLayout;

    private final static int TARIF_REQUEST = 5000;

    /**
     * Stores the IMEI in the fragment arguments under "imei", which onCreateView reads back, so
     * the value survives fragment re-creation by the framework.
     */
    public static TrackerSettingsFragment newInstance(String imei) {
        Bundle args = new Bundle();
        args.putString("imei", imei);
        TrackerSettingsFragment fragment = new TrackerSettingsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the view, loads the tracker from preferences, fills the widgets and attaches
        // listeners. The widgets are filled before the text watchers are added, so the initial
        // setText calls do not write into the host's tracker or call setEnable.
        mView = inflater.inflate(R.layout.tracker_settings_fragment_layout, container, false);
        preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        activity = (TrackerEditActivity) getActivity();
        Bundle args = getArguments();
        if (args != null) {
            this.imei = args.getString("imei");
        }

        try {
            // Parses the stored device list from preferences, with "" as the default when nothing
            // is stored. On a JSONException devices stays null and the loop below is skipped.
            devices = Commons.ParseDevices(getContext(), preferences.getString("pref_devices_list", ""), true);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (devices != null && devices.size() != 0) {
            // The loop has no break, so if several entries share this IMEI the last one wins. The
            // comparison calls equals on each entry's IMEI, so an entry with a null IMEI would
            // throw.
            for (DeviceInfo tr_closing : devices) {
                if (tr_closing.getImei().equals(imei)) {
                    tracker = tr_closing;
                }
            }
        }

        // Index 0 is the "no correction" label; the speed listener maps position 0 to factor 1 and
        // every other position to Float.parseFloat of its entry.
        speedList = new ArrayList<>();
        speedList.add(getString(R.string.not_corr_text));
        speedList.add("0.278");
        speedList.add("0.539");
        speedList.add("0.622");
        speedList.add("0.869");
        speedList.add("1.151");
        speedList.add("1.609");
        speedList.add("1.852");
        speedList.add("3.6");

        sim1NumEdit = mView.findViewById(R.id.sim1_num_edit);
        sim1DescEdit = mView.findViewById(R.id.sim1_desc_edit);
        sim2NumEdit = mView.findViewById(R.id.sim2_num_edit);
        sim2DescEdit = mView.findViewById(R.id.sim2_desc_edit);
        memoEdit = mView.findViewById(R.id.memo_edit);
        speedSpinner = mView.findViewById(R.id.speed_spinner);
        sortSpinner = mView.findViewById(R.id.sort_spinner);
        viewtimeSpinner = mView.findViewById(R.id.timedata_spinner);
        timeEdit = mView.findViewById(R.id.time_edit);
        distEdit = mView.findViewById(R.id.odometr_edit);
        saveButton = mView.findViewById(R.id.save_button);
        cancelButton = mView.findViewById(com.lorvito.updater.R.id.cancel_button);
        disconnectButton = mView.findViewById(R.id.disconnect_button);

        portLayout = mView.findViewById(R.id.rport_layout);
        rProtocolSpinner = mView.findViewById(R.id.rprotocol_spinner);
        rServerEdit = mView.findViewById(R.id.rserver_edit);
        rPortEdit = mView.findViewById(R.id.rport_edit);
        rImeiEdit = mView.findViewById(R.id.rimei_edit);
        retransLayout = mView.findViewById(R.id.retrans_layout);
        noretransLayout = mView.findViewById(R.id.no_retrans_layout);
        changeTarifButton = mView.findViewById(R.id.change_tarif_button);

        // Must run after retransLayout and noretransLayout are looked up above, because it sets
        // their visibility.
        setTariffVisibility();

        changeTarifButton.setOnClickListener(v -> {
            // The checks run in order and the first that applies stops the click. A toast appears
            // when both login and password are empty. A dialog appears when the login contains "*"
            // or when the "apppass" preference is non-zero. The click does nothing when a
            // monitoring platform is set that is not the main domain. Only when none of these
            // apply is the tariff screen opened.
            if (preferences.getString("pref_lgt_login", "").equals("") && preferences.getString("pref_lgt_passwd", "").equals("")) {
                CustomTools.ShowToast(requireContext(), getString(R.string.adddevice_answ_1003));
                return;
            }
            if (!preferences.getString("pref_lgt_login", "").equals("") && preferences.getString("pref_lgt_login", "").contains("*")) {
                Commons.showAlertDialog(requireActivity(), getString(R.string.option_not_available));
                return;
            }
            if (preferences.getInt("apppass", 0) != 0) {
                Commons.showAlertDialog(requireActivity(), getString(R.string.option_not_available1));
                return;
            }
            // Mirrors the platform test in setTariffVisibility: an empty platform string or one
            // matching the main domain lets the tariff screen open, any other platform returns
            // without feedback.
            if (!WebApi.getMonitoringPlatform(requireContext(), "").equals("") && !WebApi.equalMainDomain(WebApi.getMonitoringPlatform(requireContext(), ""))) {
                return;
            }

            Intent tariffChangeActivity = new Intent(requireContext(), TariffChangeActivity.class);
            // The launcher's result callback calls setTariffVisibility, so a tariff change made on
            // that screen updates the retransmission section when it returns.
            TarifRequestLauncher.launch(tariffChangeActivity);

        });

        String[] sortTrackName = getResources().getStringArray(R.array.sorttrack_type);
        String[] viewTimeName = getResources().getStringArray(R.array.viewtime_type);
        String[] retransProtocols=getResources().getStringArray(R.array.retrans_protocols);

        // All four spinners use the same dropdown item layout. setEnable casts each spinner's
        // selected view to TextView to tint it, which relies on that layout's root being a
        // TextView.
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(
                getContext(), android.R.layout.simple_spinner_dropdown_item, speedList);
        speedSpinner.setAdapter(spinnerArrayAdapter);

        ArrayAdapter<String> sortArray = new ArrayAdapter<>(
                getContext(), android.R.layout.simple_spinner_dropdown_item, sortTrackName);
        sortSpinner.setAdapter(sortArray);

        ArrayAdapter<String> viewArray = new ArrayAdapter<>(
                getContext(), android.R.layout.simple_spinner_dropdown_item, viewTimeName);
        viewtimeSpinner.setAdapter(viewArray);

        ArrayAdapter<String> retransArray = new ArrayAdapter<>(
                getContext(), android.R.layout.simple_spinner_dropdown_item, retransProtocols);
        rProtocolSpinner.setAdapter(retransArray);

        // Retransmission fields are filled here only when retransmission is enabled; the block
        // below sets the same three fields again whenever a tracker was found.
        if (tracker!=null && tracker.isRetransEnable()) {
            rServerEdit.setText(tracker.getrHost());
            rPortEdit.setText(tracker.getrPort());
            rImeiEdit.setText(tracker.getrImei());
        }


        if (tracker != null) {
            timeEdit.setText(String.valueOf(tracker.getkTime()));
            distEdit.setText(String.valueOf(tracker.getkDist()));
            rServerEdit.setText(tracker.getrHost());
            rPortEdit.setText(tracker.getrPort());
            rImeiEdit.setText(tracker.getrImei());

            // The disconnect button only makes sense when a retransmission target exists, so it is
            // hidden if either host or port is empty; the save callback repeats this rule after
            // each successful save.
            if (tracker.getrHost().equals("") || tracker.getrPort().equals("")) {
                disconnectButton.setVisibility(View.GONE);
            } else {
                disconnectButton.setVisibility(View.VISIBLE);
            }

            // Factor 1 selects the label at index 0. Any other value is found by string match; for
            // example 1.609f gives "1.609", which is at index 6. A value with no matching entry
            // leaves the spinner at its default position.
            float sp = tracker.getkSpeed();
            int idx = 0;
            if (sp != 1) {
                for (String sl : speedList) {
                    if (sl.equals(String.valueOf(sp))) {
                        speedSpinner.setSelection(idx);
                        break;
                    }
                    idx++;
                }
            } else {
                speedSpinner.setSelection(0);
            }
            // Protocol codes map to positions: "2" to 0, "3" to 1, anything else to 0. The
            // protocol listener maps back the same way, position 0 to "2" and position 1 to "3".
            switch (tracker.getrProtocol()){
                case "2":
                   rProtocolSpinner.setSelection(0);
                   break;
                case "3":
                    rProtocolSpinner.setSelection(1);
                    break;
                default:
                    rProtocolSpinner.setSelection(0);
                    break;
            }

            // Stored view-time codes 1, 2 and 4 map to positions 0, 1 and 2; other codes leave the
            // spinner where it is. The viewtime listener applies the reverse mapping.
            switch (tracker.getViewTime()) {
                case 1:
                    viewtimeSpinner.setSelection(0);
                    break;
                case 2:
                    viewtimeSpinner.setSelection(1);
                    break;
                case 4:
                    viewtimeSpinner.setSelection(2);
                    break;
            }
            // Sort codes are stored from 1 while spinner positions start at 0, so code 1 selects
            // position 0. The sort listener adds the 1 back.
            sortSpinner.setSelection(tracker.getSortTrack() - 1);
            memoEdit.setText(tracker.getMemo());
            sim1NumEdit.setText(tracker.getSim1Num());
            sim1DescEdit.setText(tracker.getSim1Desc());
            sim2NumEdit.setText(tracker.getSim2Num());
            sim2DescEdit.setText(tracker.getSim2Desc());

        }


        // Asks for confirmation, then clears the retransmission fields and saves. Without a
        // network connection nothing is changed and only a toast is shown.
        disconnectButton.setOnClickListener(v -> new MaterialAlertDialogBuilder(requireActivity())
                .setTitle(com.lorvito.updater.R.string.warning_title)
                .setMessage(R.string.disconnect_warning)
                .setPositiveButton(com.lorvito.updater.R.string.yes, (dialog, which) -> {
                    if (CustomTools.haveNetworkConnection(requireContext(), Tag)) {

                        // Each setText here fires its watcher, so the host's tracker gets an empty
                        // host, port and IMEI before the save runs.
                        rProtocolSpinner.setSelection(0);
                        rServerEdit.setText("");
                        rPortEdit.setText("");
                        rImeiEdit.setText("");

                        // Runs the save listener synchronously. The port is now empty, so port
                        // validation is skipped. After a successful save the disconnect button is
                        // hidden, because the host is empty.
                        saveButton.callOnClick();
                    } else {
                        CustomTools.ShowToast(requireContext(), getString(R.string.no_internet));
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show()
        );

        timeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    if (activity != null) {
                        activity.getTracker().setkTime(Float.parseFloat(timeEdit.getText().toString()));
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                setEnable();
            }
        });


        distEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    if (activity != null) {
                        activity.getTracker().setkDist(Integer.parseInt(distEdit.getText().toString()));
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                setEnable();
            }
        });

        rServerEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    if (activity != null) {
                        activity.getTracker().setrHost(rServerEdit.getText().toString());
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                setEnable();
            }
        });


        rPortEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Clears any port error shown by a failed save as soon as the user starts editing
                // the port.
                portLayout.setErrorEnabled(false);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    if (activity != null) {
                        activity.getTracker().setrPort(rPortEdit.getText().toString());
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                setEnable();
            }
        });

        rImeiEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    if (activity != null) {
                        activity.getTracker().setrImei(rImeiEdit.getText().toString());
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                setEnable();
            }
        });

        speedSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (activity != null) {
                    // Position 0 is the label entry and cannot be parsed, so it is stored as
                    // factor 1; for example position 8 stores 3.6f.
                    activity.getTracker().setkSpeed(position == 0 ? 1 : Float.parseFloat(speedList.get(position)));
                }
                setEnable();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        viewtimeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position to code: 0 to 1, 1 to 2, 2 to 4; any other position keeps the default
                // 1.
                int val = 1;
                switch (position) {
                    case 0:
                        val = 1;
                        break;

                    case 1:
                        val = 2;
                        break;

                    case 2:
                        val = 4;
                        break;

                }
                if (activity != null) {
                    activity.getTracker().setViewTime(val);
                }
                setEnable();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (activity != null) {
                    // Position 0 is stored as sort code 1, matching the minus one used when the
                    // spinner is filled.
                    activity.getTracker().setSortTrack(position + 1);
                }
                setEnable();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        rProtocolSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 gives "2" and position 1 gives "3"; any other position stores an
                // empty code.
                String st="";
                switch (position) {
                    case 0:
                        st="2";
                        break;

                    case 1:
                        st="3";
                        break;
                }
                if (activity != null) {
                    activity.getTracker().setrProtocol(st);
                }
                setEnable();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Restores every widget from the host's loaded tracker. Each setText and setSelection
        // fires the matching listener, which writes the loaded value back into the edited tracker
        // and calls setEnable. Once all fields match again, Save and Cancel are turned off.
        cancelButton.setOnClickListener(v -> {
            if (activity != null && activity.getLoadedTracker() != null) {
                timeEdit.setText(String.valueOf(activity.getLoadedTracker().getkTime()));
                distEdit.setText(String.valueOf(activity.getLoadedTracker().getkDist()));
                rServerEdit.setText(activity.getLoadedTracker().getrHost());
                rPortEdit.setText(activity.getLoadedTracker().getrPort());
                rImeiEdit.setText(activity.getLoadedTracker().getrImei());
                memoEdit.setText(activity.getLoadedTracker().getMemo());
                sim1NumEdit.setText(activity.getLoadedTracker().getSim1Num());
                sim1DescEdit.setText(activity.getLoadedTracker().getSim1Desc());
                sim2NumEdit.setText(activity.getLoadedTracker().getSim2Num());
                sim2DescEdit.setText(activity.getLoadedTracker().getSim2Desc());

                float sp = activity.getLoadedTracker().getkSpeed();
                int idx = 0;
                // Same speed lookup as on creation: 1 selects the label at index 0, and other
                // values are matched by their String.valueOf form.
                if (sp != 1) {

                    for (String sl : speedList) {
                        if (sl.equals(String.valueOf(sp))) {
                            speedSpinner.setSelection(idx);
                            break;
                        }
                        idx++;
                    }
                } else {
                    speedSpinner.setSelection(0);
                }

                switch (activity.getLoadedTracker().getViewTime()) {
                    case 1:
                        viewtimeSpinner.setSelection(0);
                        break;
                    case 2:
                        viewtimeSpinner.setSelection(1);
                        break;
                    case 4:
                        viewtimeSpinner.setSelection(2);
                        break;
                }
                sortSpinner.setSelection(activity.getLoadedTracker().getSortTrack() - 1);

                // Only "3" selects position 1; every other code, "2" included, selects position 0.
                switch (activity.getLoadedTracker().getrProtocol()) {
                    case "3":
                        rProtocolSpinner.setSelection(1);
                        break;
                    default:
                        rProtocolSpinner.setSelection(0);
                        break;
                }

                // Clears the current focus on the host window so no field keeps its cursor after
                // the reset.
                if (activity.getWindow().getCurrentFocus() != null) {
                    activity.getWindow().getCurrentFocus().clearFocus();
                }
                CustomTools.ShowToast(getContext(), getString(R.string.clear_hint));

            }
        });


        memoEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    if (activity != null) {
                        activity.getTracker().setMemo(memoEdit.getText().toString());
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                setEnable();
            }
        });

        sim1NumEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {


            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    if (activity != null) {
                        activity.getTracker().setSim1Num(sim1NumEdit.getText().toString());
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                setEnable();
            }
        });

        sim1DescEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {


            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    if (activity != null) {
                        activity.getTracker().setSim1Desc(sim1DescEdit.getText().toString());
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                setEnable();
            }
        });

        sim2NumEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {


            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    if (activity != null) {
                        activity.getTracker().setSim2Num(sim2NumEdit.getText().toString());
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                setEnable();
            }
        });

        sim2DescEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {


            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    if (activity != null) {
                        activity.getTracker().setSim2Desc(sim2DescEdit.getText().toString());
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                setEnable();
            }
        });

        // Validates the port, then asks the host to save. An empty or whitespace-only port skips
        // the check, so clearing retransmission is allowed.
        saveButton.setOnClickListener(v -> {

            if (activity != null) {
                if (rPortEdit.getText().toString().trim().length() != 0) {
                    try {
                        int port = Integer.parseInt(rPortEdit.getText().toString());
                        // Accepted range is 1000 to 49151 inclusive: 999 and 49152 show the error
                        // and stop the save, while 8080 passes. Text that does not parse as an
                        // int, such as "80a", is rejected the same way by the catch below.
                        if (port < 1000 || port > 49151) {
                            portLayout.setError(getString(R.string.port_value_error));
                            portLayout.setErrorEnabled(true);
                            return;
                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        portLayout.setError(getString(R.string.port_value_error));
                        portLayout.setErrorEnabled(true);
                        return;
                    }
                }

                // The callback treats id 0 as success; any other id leaves both tracker copies
                // unchanged, so the fields stay marked as changed and can be saved again.
                activity.saveData(2, id -> {

                    if (id == 0) {
                        // Copying every edited field into the loaded tracker makes the two copies
                        // equal. The setEnable call below then clears the highlights and turns
                        // Save and Cancel off.
                        activity.getLoadedTracker().setkTime(activity.getTracker().getkTime());
                        activity.getLoadedTracker().setkDist(activity.getTracker().getkDist());
                        activity.getLoadedTracker().setkSpeed(activity.getTracker().getkSpeed());
                        activity.getLoadedTracker().setSortTrack(activity.getTracker().getSortTrack());
                        activity.getLoadedTracker().setViewTime(activity.getTracker().getViewTime());
                        activity.getLoadedTracker().setrProtocol(activity.getTracker().getrProtocol());
                        activity.getLoadedTracker().setrHost(activity.getTracker().getrHost());
                        activity.getLoadedTracker().setrPort(activity.getTracker().getrPort());
                        activity.getLoadedTracker().setrImei(activity.getTracker().getrImei());
                        activity.getLoadedTracker().setMemo(activity.getTracker().getMemo());
                        activity.getLoadedTracker().setSim1Num(activity.getTracker().getSim1Num());
                        activity.getLoadedTracker().setSim1Desc(activity.getTracker().getSim1Desc());
                        activity.getLoadedTracker().setSim2Num(activity.getTracker().getSim2Num());
                        activity.getLoadedTracker().setSim2Desc(activity.getTracker().getSim2Desc());
                        setEnable();
                        // Same visibility rule as on creation, checked on the values just saved.
                        if (activity.getTracker().getrHost().equals("") || activity.getTracker().getrPort().equals("")) {
                            disconnectButton.setVisibility(View.GONE);
                        } else {
                            disconnectButton.setVisibility(View.VISIBLE);
                            // When a retransmission target is set but no retransmission IMEI was
                            // given, the device's own IMEI is used. It is written to both copies
                            // before setText, so the watcher that setText fires finds them equal
                            // and the buttons stay off.
                            if (activity.getTracker().getrImei().equals("")){
                                activity.getTracker().setrImei(imei);
                                activity.getLoadedTracker().setrImei(imei);
                                rImeiEdit.setText(imei);
                            }

                        }


                        CustomTools.ShowToast(getContext(), getString(R.string.save_data_ok));

                        // requireActivity throws when the fragment is detached, so the null check
                        // applies only to the window and its focused view.
                        Activity act = requireActivity();
                        if (act != null && act.getWindow() != null && act.getWindow().getCurrentFocus() != null) {
                            act.getWindow().getCurrentFocus().clearFocus();
                        }


                    }
                });
            }

        });

        return mView;
    }


    /**
     * Registered as a field initializer, because the AndroidX result API requires registration
     * before the fragment is created. Whatever result comes back, only the tariff-dependent
     * visibility is refreshed.
     */
    private final ActivityResultLauncher<Intent> TarifRequestLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> setTariffVisibility()
    );

    /**
     * Hides retransmission when the monitoring platform is empty or the main domain and the tariff
     * id is 5 or lower. Examples: tariff 3 on the main domain shows noretransLayout; tariff 6 on
     * the main domain shows retransLayout; any other platform shows retransLayout whatever the
     * tariff.
     */
    private void setTariffVisibility() {
        TarifParams tarifParams = new TarifParams(requireContext());

        if ((WebApi.getMonitoringPlatform(requireContext(), "").equals("") || WebApi.equalMainDomain(WebApi.getMonitoringPlatform(requireContext(), "")))
                && tarifParams.getTarifId() <= 5
        ) {
            retransLayout.setVisibility(View.GONE);
            noretransLayout.setVisibility(View.VISIBLE);
        } else {
            retransLayout.setVisibility(View.VISIBLE);
            noretransLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Compares the edited tracker with the loaded one field by field and tints each differing
     * widget with colorChanged, resetting the others to color_text. Save and Cancel are turned on
     * only if at least one field differs, and the result goes to the host through setUpdated(1,
     * change). It does nothing when there is no host activity.
     */
    private void setEnable() {
        if (activity != null) {
            boolean change = false;

            // The protocol is compared ignoring case, while the other string fields use exact
            // equals, so "abc" and "ABC" count as the same protocol but as different hosts.
            if (!activity.getTracker().getrProtocol().equalsIgnoreCase(activity.getLoadedTracker().getrProtocol())) {
                change = true;
                // getSelectedView returns null until the spinner has laid out its selected item,
                // so the tint is skipped then while the change flag still counts.
                if (rProtocolSpinner.getSelectedView() != null)
                    ((TextView) rProtocolSpinner.getSelectedView()).setTextColor(getResources().getColor(R.color.colorChanged));
            } else {
                if (rProtocolSpinner.getSelectedView() != null)
                    ((TextView) rProtocolSpinner.getSelectedView()).setTextColor(getResources().getColor(R.color.color_text));
            }

            if (!activity.getTracker().getrHost().equals(activity.getLoadedTracker().getrHost())) {
                change = true;
                rServerEdit.setTextColor(getResources().getColor(R.color.colorChanged));
            } else {
                rServerEdit.setTextColor(getResources().getColor(R.color.color_text));
            }

            if (!activity.getTracker().getrPort().equals(activity.getLoadedTracker().getrPort())) {
                change = true;
                rPortEdit.setTextColor(getResources().getColor(R.color.colorChanged));
            } else {
                rPortEdit.setTextColor(getResources().getColor(R.color.color_text));
            }

            if (!activity.getTracker().getrImei().equals(activity.getLoadedTracker().getrImei())) {
                change = true;
                rImeiEdit.setTextColor(getResources().getColor(R.color.colorChanged));
            } else {
                rImeiEdit.setTextColor(getResources().getColor(R.color.color_text));
            }

            // Floats are compared exactly, so a time that parses to the same float as the loaded
            // value, such as "1.0" against 1, counts as unchanged.
            if (activity.getTracker().getkTime() != activity.getLoadedTracker().getkTime()) {
                change = true;
                timeEdit.setTextColor(getResources().getColor(R.color.colorChanged));
            } else {
                timeEdit.setTextColor(getResources().getColor(R.color.color_text));
            }

            if (activity.getTracker().getkDist() != activity.getLoadedTracker().getkDist()) {
                change = true;
                distEdit.setTextColor(getResources().getColor(R.color.colorChanged));
            } else {
                distEdit.setTextColor(getResources().getColor(R.color.color_text));
            }

            // Speed is also compared as an exact float; choosing the label entry stores 1, which
            // equals a loaded factor of 1.
            if (activity.getTracker().getkSpeed() != activity.getLoadedTracker().getkSpeed()) {
                change = true;
                if (speedSpinner.getSelectedView() != null)
                    ((TextView) speedSpinner.getSelectedView()).setTextColor(getResources().getColor(R.color.colorChanged));
            } else {
                if (speedSpinner.getSelectedView() != null)
                    ((TextView) speedSpinner.getSelectedView()).setTextColor(getResources().getColor(R.color.color_text));
            }

            // Sort and view-time codes are ints, compared after the spinner listeners have mapped
            // positions back to codes.
            if (activity.getTracker().getSortTrack() != activity.getLoadedTracker().getSortTrack()) {
                change = true;
                if (sortSpinner.getSelectedView() != null)
                    ((TextView) sortSpinner.getSelectedView()).setTextColor(getResources().getColor(R.color.colorChanged));
            } else {
                if (sortSpinner.getSelectedView() != null)
                    ((TextView) sortSpinner.getSelectedView()).setTextColor(getResources().getColor(R.color.color_text));
            }

            if (activity.getTracker().getViewTime() != activity.getLoadedTracker().getViewTime()) {
                change = true;
                if (viewtimeSpinner.getSelectedView() != null)
                    ((TextView) viewtimeSpinner.getSelectedView()).setTextColor(getResources().getColor(R.color.colorChanged));
            } else {
                if (viewtimeSpinner.getSelectedView() != null)
                    ((TextView) viewtimeSpinner.getSelectedView()).setTextColor(getResources().getColor(R.color.color_text));
            }

            if (!activity.getTracker().getMemo().equals(activity.getLoadedTracker().getMemo())) {
                change = true;
                memoEdit.setTextColor(getResources().getColor(R.color.colorChanged));
            } else {
                memoEdit.setTextColor(getResources().getColor(R.color.color_text));

            }

            if (!activity.getTracker().getSim1Num().equals(activity.getLoadedTracker().getSim1Num())) {
                change = true;
                sim1NumEdit.setTextColor(getResources().getColor(R.color.colorChanged));
            } else {
                sim1NumEdit.setTextColor(getResources().getColor(R.color.color_text));

            }

            if (!activity.getTracker().getSim1Desc().equals(activity.getLoadedTracker().getSim1Desc())) {
                change = true;
                sim1DescEdit.setTextColor(getResources().getColor(R.color.colorChanged));
            } else {
                sim1DescEdit.setTextColor(getResources().getColor(R.color.color_text));

            }

            if (!activity.getTracker().getSim2Num().equals(activity.getLoadedTracker().getSim2Num())) {
                change = true;
                sim2NumEdit.setTextColor(getResources().getColor(R.color.colorChanged));
            } else {
                sim2NumEdit.setTextColor(getResources().getColor(R.color.color_text));

            }

            if (!activity.getTracker().getSim2Desc().equals(activity.getLoadedTracker().getSim2Desc())) {
                change = true;
                sim2DescEdit.setTextColor(getResources().getColor(R.color.colorChanged));
            } else {
                sim2DescEdit.setTextColor(getResources().getColor(R.color.color_text));

            }


            // Save and Cancel are always enabled or disabled together, so Cancel is available only
            // when there is something to revert.
            if (change) {
                saveButton.setEnabled(true);
                cancelButton.setEnabled(true);
            } else {
                saveButton.setEnabled(false);
                cancelButton.setEnabled(false);
            }
            // The host receives the combined dirty state for this page under key 1, recomputed
            // from every field each time this method runs.
            activity.setUpdated(1, change);
        }
    }
}
