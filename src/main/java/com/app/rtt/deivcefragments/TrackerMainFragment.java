package com.app.rtt.deivcefragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.app.rtt.viewer.App_Application;
import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;
import com.google.android.material.textfield.TextInputEditText;
import com.lib.customtools.CustomTools;
import com.lib.customtools.HttpTools;
import com.lib.customtools.WebApi;
import com.lib.logger.Logger;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONException;

/**
 * Main tab of the tracker editor: name, model, icon, group, phone numbers and server. Every edit
 * goes into the activity's working copy (getTracker()) and is compared with the saved copy
 * (getLoadedTracker()); Save sends the main parameter group (saveData(1)).
 */
public class TrackerMainFragment extends Fragment {
    private final String Tag = this.getClass().getName();

    private TrackerEditActivity activity;
    private TextInputEditText nameEdit, modelEdit, iconEdit, phoneEdit, friend1Edit, friend2Edit;
    private AppCompatSpinner groupSpinner, serverSpinner;
    private Button saveButton, cancelButton;
    private FrameLayout searchFrame;
    private final ArrayList<Group> groups = new ArrayList<>();
    private ArrayList<Server> servers;
    /**
     * True while fill() writes the fields, so the watchers do not read half-filled fields back.
     */
    private boolean filling;

    public static TrackerMainFragment newInstance(String imei) {
        Bundle args = new Bundle();
        args.putString("imei", imei);
        TrackerMainFragment fragment = new TrackerMainFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.tracker_main_fragment_layout, container, false);
        // The host must be TrackerEditActivity, because the cast fails for any other activity.
        activity = (TrackerEditActivity) getActivity();

        nameEdit = mView.findViewById(R.id.name_edit);
        modelEdit = mView.findViewById(R.id.model_edit);
        iconEdit = mView.findViewById(R.id.icon_edit);
        phoneEdit = mView.findViewById(R.id.phone_edit);
        friend1Edit = mView.findViewById(R.id.friend1_edit);
        friend2Edit = mView.findViewById(R.id.friend2_edit);
        groupSpinner = mView.findViewById(R.id.group_spinner);
        serverSpinner = mView.findViewById(R.id.server_spinner);
        saveButton = mView.findViewById(R.id.save_button);
        cancelButton = mView.findViewById(R.id.cancel_button);
        searchFrame = mView.findViewById(R.id.search);
        ((TextInputEditText) mView.findViewById(R.id.imei_edit)).setText(activity.getTracker().getImei());

        groups.clear();
        groups.add(new Group(0, getString(R.string.device_default_group)));
        groups.addAll(getDeviceGroup());
        groupSpinner.setAdapter(new CustomAdapter(requireContext(), R.layout.spinner_row, groups));

        // Without a server list from the account reply the server cannot be changed here.
        servers = App_Application.getInstance().getServers();
        if (servers == null || servers.size() == 0) {
            mView.findViewById(R.id.server_layout).setVisibility(View.GONE);
        } else {
            ArrayList<String> names = new ArrayList<>();
            for (Server server : servers)
                names.add(server.getName());
            serverSpinner.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_spinner_dropdown_item, names));
        }

        fill();

        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                readFields();
            }
        };
        nameEdit.addTextChangedListener(watcher);
        iconEdit.addTextChangedListener(watcher);
        phoneEdit.addTextChangedListener(watcher);
        friend1Edit.addTextChangedListener(watcher);
        friend2Edit.addTextChangedListener(watcher);

        AdapterView.OnItemSelectedListener selectListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                readFields();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };
        groupSpinner.setOnItemSelectedListener(selectListener);
        serverSpinner.setOnItemSelectedListener(selectListener);

        // The model is picked from the model search, which needs a network connection.
        modelEdit.setOnClickListener(v -> {
            if (!CustomTools.haveNetworkConnection(requireContext(), Tag)) {
                CustomTools.ShowToast(requireContext(), getString(R.string.no_internet));
                return;
            }
            SearchModelFragment fragment = new SearchModelFragment();
            fragment.addOnSelectItemListener(item -> {
                closeSearch();
                if (item != null && isAdded()) {
                    activity.getTracker().setModel(item.getName());
                    activity.getTracker().setModelId(item.getId());
                    modelEdit.setText(item.getName());
                    setEnable();
                }
            });
            searchFrame.setVisibility(View.VISIBLE);
            getChildFragmentManager().beginTransaction().replace(R.id.search, fragment, "search").commit();
        });

        // Cancel brings the working copy back to the saved one.
        cancelButton.setOnClickListener(v -> {
            Tracker tracker = activity.getTracker(), loaded = activity.getLoadedTracker();
            tracker.setTrackName(loaded.getTrackName());
            tracker.setModel(loaded.getModel());
            tracker.setModelId(loaded.getModelId());
            tracker.setIconId(loaded.getIconId());
            tracker.setParentId(loaded.getParentId());
            tracker.setPhone(loaded.getPhone());
            tracker.setFriends(new ArrayList<>(loaded.getFriends()));
            tracker.setServerId(loaded.getServerId());
            fill();
        });

        // A callback id of 0 means the save succeeded; only then does the saved copy follow.
        saveButton.setOnClickListener(v -> activity.saveData(1, id -> {
            if (id == 0 && isAdded()) {
                Tracker tracker = activity.getTracker(), loaded = activity.getLoadedTracker();
                loaded.setTrackName(tracker.getTrackName());
                loaded.setModel(tracker.getModel());
                loaded.setModelId(tracker.getModelId());
                loaded.setIconId(tracker.getIconId());
                loaded.setParentId(tracker.getParentId());
                loaded.setPhone(tracker.getPhone());
                loaded.setFriends(new ArrayList<>(tracker.getFriends()));
                loaded.setServerId(tracker.getServerId());
                setEnable();
                CustomTools.ShowToast(getContext(), getString(R.string.save_data_ok));
            }
        }));

        return mView;
    }

    /**
     * Called by the activity on back while this tab is shown: an open model search is closed and
     * false is returned, otherwise true lets the activity go on.
     */
    public boolean onBack() {
        if (searchFrame == null || searchFrame.getVisibility() != View.VISIBLE)
            return true;
        closeSearch();
        return false;
    }

    private void closeSearch() {
        Fragment search = getChildFragmentManager().findFragmentByTag("search");
        if (search != null)
            getChildFragmentManager().beginTransaction().remove(search).commit();
        searchFrame.setVisibility(View.GONE);
    }

    /**
     * Writes the working copy into the fields. A group that is not in the list is added to it,
     * named by its id, and selected.
     */
    private void fill() {
        Tracker tracker = activity.getTracker();
        filling = true;
        nameEdit.setText(tracker.getTrackName());
        modelEdit.setText(tracker.getModel());
        iconEdit.setText(String.valueOf(tracker.getIconId()));
        phoneEdit.setText(tracker.getPhone());
        friend1Edit.setText(tracker.getFriends().size() > 0 ? tracker.getFriends().get(0) : "");
        friend2Edit.setText(tracker.getFriends().size() > 1 ? tracker.getFriends().get(1) : "");
        boolean groupFound = false;
        for (int i = 0; i < groups.size(); i++)
            if (groups.get(i).getId() == tracker.getParentId()) {
                groupSpinner.setSelection(i);
                groupFound = true;
            }
        if (!groupFound) {
            groups.add(new Group(tracker.getParentId(), String.valueOf(tracker.getParentId())));
            ((CustomAdapter) groupSpinner.getAdapter()).notifyDataSetChanged();
            groupSpinner.setSelection(groups.size() - 1);
        }
        boolean serverFound = false;
        for (int i = 0; servers != null && i < servers.size(); i++)
            if (servers.get(i).getServerId() == tracker.getServerId()) {
                serverSpinner.setSelection(i);
                serverFound = true;
            }
        // A server missing from the list is not offered for change, so it is never replaced unseen.
        if (!serverFound) {
            servers = null;
            ((View) serverSpinner.getParent()).setVisibility(View.GONE);
        }
        filling = false;
        setEnable();
    }

    /**
     * Reads the fields into the working copy. An icon that does not parse keeps the previous one;
     * empty extra numbers are left out of the friends list.
     */
    private void readFields() {
        if (filling || activity == null)
            return;
        Tracker tracker = activity.getTracker();
        tracker.setTrackName(nameEdit.getText().toString());
        try {
            tracker.setIconId(Integer.parseInt(iconEdit.getText().toString()));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        tracker.setPhone(phoneEdit.getText().toString().trim());
        ArrayList<String> friends = new ArrayList<>();
        for (TextInputEditText edit : new TextInputEditText[]{friend1Edit, friend2Edit})
            if (edit.getText().toString().trim().length() != 0)
                friends.add(edit.getText().toString().trim());
        tracker.setFriends(friends);
        if (groupSpinner.getSelectedItemPosition() >= 0)
            tracker.setParentId(groups.get(groupSpinner.getSelectedItemPosition()).getId());
        if (servers != null && serverSpinner.getSelectedItemPosition() >= 0 && serverSpinner.getSelectedItemPosition() < servers.size())
            tracker.setServerId(servers.get(serverSpinner.getSelectedItemPosition()).getServerId());
        setEnable();
    }

    /**
     * Enables Save and Cancel when the working copy differs from the saved copy in a field of this
     * tab, and reports that to the activity under key 0.
     */
    private void setEnable() {
        Tracker tracker = activity.getTracker(), loaded = activity.getLoadedTracker();
        boolean change = !tracker.getTrackName().equals(loaded.getTrackName()) || !tracker.getModel().equals(loaded.getModel())
                || tracker.getIconId() != loaded.getIconId() || tracker.getParentId() != loaded.getParentId()
                || !tracker.getPhone().equals(loaded.getPhone()) || !tracker.getFriends().equals(loaded.getFriends())
                || tracker.getServerId() != loaded.getServerId();
        saveButton.setEnabled(change);
        cancelButton.setEnabled(change);
        activity.setUpdated(0, change);
    }

    /**
     * The account's own groups from the stored device list, in first-seen order; a group without a
     * name is named by its id.
     */
    private ArrayList<Group> getDeviceGroup() {
        LinkedHashMap<Integer, String> map = new LinkedHashMap<>();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(requireContext());
        try {
            for (Commons.DeviceInfo item : Commons.ParseDevices(requireContext(), preferences.getString("pref_devices_list", ""), false))
                if (item.GetUsername().equals(getString(R.string.mydevice)) && item.getGroupId() != 0)
                    map.put(item.getGroupId(), item.getGroupName().length() != 0 ? item.getGroupName() : String.valueOf(item.getGroupId()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ArrayList<Group> list = new ArrayList<>();
        for (int id : map.keySet())
            list.add(new Group(id, map.get(id)));
        return list;
    }

    /**
     * Spinner adapter of groups; each row shows the group name.
     */
    public static class CustomAdapter extends ArrayAdapter<Group> {
        public CustomAdapter(Context context, int resource, ArrayList<Group> groups) {
            super(context, resource, groups);
        }
    }

    public static class Group {
        private final int id;
        private final String name;

        public Group(int id, String name) {
            this.id = id;
            this.name = name;
        }

        public int getId() { return id; }
        public String getName() { return name; }

        @NonNull
        @Override
        public String toString() { return name; }
    }

    /**
     * Deletes a tracker of the account on the server off the main thread. The progress bar is
     * shown when the task is made; the raw reply ("" without an answer, "1000" in it = deleted)
     * goes to the listener on the main thread, which hides the bar.
     */
    public static class DeleteTask extends Thread {
        private final Context context;
        private final String imei;
        private final TrackerEditActivity.OnRequestComplete listener;

        public DeleteTask(Context context, ProgressBar progressBar, String imei, TrackerEditActivity.OnRequestComplete listener) {
            this.context = context.getApplicationContext();
            this.imei = imei;
            this.listener = listener;
            if (progressBar != null)
                progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void run() {
            super.run();
            String result = HttpTools.get_https_post_response(context, WebApi.getSaveSettingsPhpPath(context),
                    Commons.accountParams(context, "delete", imei));
            Logger.i("DeleteTask", "Delete tracker " + imei + " result: " + result, true);
            new Handler(Looper.getMainLooper()).post(() -> {
                if (listener != null)
                    listener.onComplete(result);
            });
        }
    }
}
