package com.app.rtt.journal;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.app.rtt.viewer.Commons;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * What the journal shows, as JournalFilterActivity stored it: the trackers (IMEIs, none = every
 * tracker of the account) and the event types (none = every type). Read from the preferences when
 * created.
 */
public class JournalFilter {
    static final String PREF_DEVICES = "journal_filter_devices";
    static final String PREF_EVENTS = "journal_filter_events";

    private final SharedPreferences preferences;
    private final Set<String> devices = new LinkedHashSet<>();
    private final Set<Integer> events = new LinkedHashSet<>();

    public JournalFilter(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        for (String imei : preferences.getString(PREF_DEVICES, "").split(","))
            if (!imei.isEmpty()) devices.add(imei);
        for (String code : preferences.getString(PREF_EVENTS, "").split(",")) {
            try {
                if (!code.isEmpty()) events.add(Integer.parseInt(code));
            } catch (NumberFormatException e) {
                // an unknown entry filters nothing
            }
        }
    }

    /** The chosen trackers' IMEIs joined by ",", "" when none is chosen. */
    public String devicesToString() {
        return String.join(",", devices);
    }

    /** The IMEIs of the given trackers joined by ",". */
    public static String getDevicesImei(ArrayList<Commons.DeviceInfo> devices) {
        StringBuilder imei = new StringBuilder();
        for (Commons.DeviceInfo device : devices) {
            if (device.getImei().isEmpty()) continue;
            if (imei.length() != 0) imei.append(",");
            imei.append(device.getImei());
        }
        return imei.toString();
    }

    public Set<String> getDevices() {
        return devices;
    }

    public Set<Integer> getEvents() {
        return events;
    }

    /** Whether the row passes the filter: its tracker and its type are chosen (or none is). */
    public boolean isShown(JournalEventRow row) {
        return (devices.isEmpty() || devices.contains(row.getImei()))
                && (events.isEmpty() || events.contains(row.getEventType()));
    }

    /** Stores the chosen trackers and event types. */
    public void save(Set<String> devices, Set<Integer> events) {
        this.devices.clear();
        this.devices.addAll(devices);
        this.events.clear();
        this.events.addAll(events);
        StringBuilder codes = new StringBuilder();
        for (Integer code : events) {
            if (codes.length() != 0) codes.append(",");
            codes.append(code);
        }
        preferences.edit().putString(PREF_DEVICES, String.join(",", devices)).putString(PREF_EVENTS, codes.toString()).apply();
    }

    /** Forgets the filter (the account changed). */
    public void clearAll() {
        save(new LinkedHashSet<>(), new LinkedHashSet<>(Arrays.asList()));
    }
}
