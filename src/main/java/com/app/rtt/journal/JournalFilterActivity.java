/*
 * Builds one checkbox per tracker of the stored device list and one per event type name, each
 * pre-checked from the saved JournalFilter. Each box keeps its key in its tag: the IMEI for a
 * tracker, the event code for a type. Clear only unchecks the boxes and stores nothing. Apply
 * collects the checked tags, saves them and finishes with RESULT_OK so the caller can reload.
 * Leaving through the toolbar arrow saves nothing.
 */
package com.app.rtt.journal;

import android.content.Context;
import android.os.Bundle;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The journal's filter: which trackers and which event types it shows. Apply stores the choice
 * (JournalFilter) and returns; none chosen in a group means all of it.
 */
public class JournalFilterActivity extends AppCompatActivity {
    private final ArrayList<CheckBox> deviceBoxes = new ArrayList<>();
    private final ArrayList<CheckBox> eventBoxes = new ArrayList<>();

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the app's chosen locale, so the labels built below use that
        // language.
        super.attachBaseContext(Commons.ContextUtils.setLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Commons.initLocale(this);
        setContentView(R.layout.journal_filter_activity_layout);
        Toolbar toolBar = findViewById(R.id.toolbar);
        toolBar.setTitle(R.string.journal_filter_title);
        toolBar.setNavigationIcon(com.lorvito.updater.R.drawable.ic_arrow_back);
        toolBar.setNavigationOnClickListener(v -> finish());

        // Reads the saved choice once; Apply saves through this same instance, which also replaces
        // its sets.
        JournalFilter filter = new JournalFilter(this);
        LinearLayout devicesLayout = findViewById(R.id.filter_devices_layout);
        for (Commons.DeviceInfo device : JournalViewModel.getDevices(this)) {
            CheckBox box = new CheckBox(this);
            box.setText(device.GetDeviceName());
            box.setTag(device.getImei());
            box.setChecked(filter.getDevices().contains(device.getImei()));
            devicesLayout.addView(box);
            deviceBoxes.add(box);
        }
        LinearLayout eventsLayout = findViewById(R.id.filter_events_layout);
        String[] names = getResources().getStringArray(R.array.journal_event_types);
        for (int i = 0; i < names.length; i++) {
            CheckBox box = new CheckBox(this);
            box.setText(names[i]);
            // The code is the name's position in journal_event_types plus one, so the first name
            // gets code 1. isShown compares this code with each row's eventtype, which means the
            // order of the string array defines the codes.
            box.setTag(i + 1);
            box.setChecked(filter.getEvents().contains(i + 1));
            eventsLayout.addView(box);
            eventBoxes.add(box);
        }

        Button clearButton = findViewById(R.id.filter_clear_button);
        clearButton.setOnClickListener(v -> {
            for (CheckBox box : deviceBoxes) box.setChecked(false);
            for (CheckBox box : eventBoxes) box.setChecked(false);
        });
        Button applyButton = findViewById(R.id.filter_apply_button);
        applyButton.setOnClickListener(v -> {
            Set<String> devices = new LinkedHashSet<>();
            for (CheckBox box : deviceBoxes)
                if (box.isChecked()) devices.add((String) box.getTag());
            Set<Integer> events = new LinkedHashSet<>();
            for (CheckBox box : eventBoxes)
                if (box.isChecked()) events.add((Integer) box.getTag());
            // Empty sets are stored as they are and mean all trackers or all types, so Apply with
            // nothing checked turns the filter off.
            filter.save(devices, events);
            setResult(RESULT_OK);
            finish();
        });
    }
}
