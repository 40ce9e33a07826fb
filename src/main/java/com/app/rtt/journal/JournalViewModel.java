/*
 * Holds the journal screen's chosen dates and runs its loads. getJournal builds a key from its
 * request parameters. A repeat of the last successful key within RELOAD_TIME re-emits the cached
 * rows. Otherwise the request runs on the app executor, the JSON reply is parsed into rows, and
 * the results are set on the main thread. Only a successful load updates loadKey and loadTime, so
 * a failed one is retried on the next call.
 */
package com.app.rtt.journal;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.core.util.Pair;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;
import androidx.preference.PreferenceManager;

import com.app.rtt.reports.ReportViewModel;
import com.app.rtt.viewer.App_Application;
import com.app.rtt.viewer.Commons;
import com.lib.logger.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * The event journal of a period (JournalActivity): the chosen days and the events the server
 * computed for them (Commons.getTrackerEvents). A load of the same trackers and days within
 * RELOAD_TIME of the last one is answered from the rows already loaded, until resetLoadTime.
 * getJournalResultData gets 0 after a load and 1 when the server could not be read or refused.
 */
public class JournalViewModel extends AndroidViewModel {
    private static final String Tag = "JournalViewModel";
    /**
     * Five minutes in milliseconds: 5 * 60 * 1000 = 300000.
     */
    private static final long RELOAD_TIME = 5 * 60 * 1000;

    private final MutableLiveData<ArrayList<JournalEventRow>> eventRows = new MutableLiveData<>();
    private final MutableLiveData<Integer> journalResultData = new MutableLiveData<>();
    private Calendar startDate, stopDate;
    private Pair<Long, Long> datesRange;
    /**
     * The time loadKey was last loaded. After resetLoadTime it is 0, so the elapsed time exceeds
     * RELOAD_TIME and the cache check fails for any key.
     */
    private long loadTime;
    private String loadKey = "";

    public JournalViewModel(@NonNull Application application) {
        super(application);
    }

    /** The trackers of the stored device list (pref_devices_list) that have an IMEI. */
    public static ArrayList<Commons.DeviceInfo> getDevices(Context context) {
        ArrayList<Commons.DeviceInfo> devices = new ArrayList<>();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            // On a parse error the trackers collected so far are kept and the error is logged, so
            // the result may be empty but is never null.
            for (Commons.DeviceInfo device : Commons.ParseDevices(context, preferences.getString("pref_devices_list", ""), false))
                if (!device.getImei().isEmpty()) devices.add(device);
        } catch (JSONException e) {
            Logger.e(Tag, "Device list", e, false);
        }
        return devices;
    }

    public MutableLiveData<ArrayList<JournalEventRow>> getEventRows() {
        return eventRows;
    }

    public MutableLiveData<Integer> getJournalResultData() {
        return journalResultData;
    }

    public Calendar getStartDate() {
        return startDate;
    }

    public void setStartDate(Calendar startDate) {
        this.startDate = startDate;
    }

    public Calendar getStopDate() {
        return stopDate;
    }

    public void setStopDate(Calendar stopDate) {
        this.stopDate = stopDate;
    }

    public Pair<Long, Long> getDatesRange() {
        return datesRange;
    }

    public void setDatesRange(Pair<Long, Long> datesRange) {
        this.datesRange = datesRange;
    }

    public void resetLoadTime() {
        loadTime = 0;
    }

    /**
     * Loads the events of the trackers imeiCsv from start to stop ("yyyy-MM-dd"), of eventType
     * (-1 all) or the types in event (codes joined by ","; null all). hosting builds the rows' map
     * links on the monitoring platform.
     */
    public void getJournal(String imeiCsv, int eventType, String event, String start, String stop, boolean hosting) {
        // A null event appears in the key as "null", but it is sent to the server as an empty
        // string.
        String key = imeiCsv + "|" + eventType + "|" + event + "|" + start + "|" + stop;
        if (key.equals(loadKey) && System.currentTimeMillis() - loadTime < RELOAD_TIME && eventRows.getValue() != null) {
            // Setting the same list again makes observers redraw from the cache without a network
            // call; journalResultData keeps its previous value.
            eventRows.setValue(eventRows.getValue());
            return;
        }
        Context context = getApplication();
        App_Application.getInstance().getExecutorService().execute(() -> {
            String reply = Commons.getTrackerEvents(context, imeiCsv, eventType, event == null ? "" : event,
                    Commons.getCurrentLocale(context), start, stop);
            ArrayList<JournalEventRow> rows = null;
            try {
                JSONArray array = new JSONArray(reply);
                // The first object holds the status, where 1000 means accepted, and the event
                // objects follow from index 1. An empty or non-JSON reply throws and, like a
                // refusal, ends with rows null.
                if (array.getJSONObject(0).optInt("result") == 1000) {
                    rows = new ArrayList<>();
                    for (int i = 1; i < array.length(); i++)
                        rows.add(parseRow(context, array.getJSONObject(i), hosting));
                } else {
                    Logger.v(Tag, "Journal refused: " + reply, false);
                }
            } catch (JSONException e) {
                Logger.e(Tag, "Journal reply: " + reply, e, false);
            }
            ArrayList<JournalEventRow> loaded = rows;
            // LiveData.setValue must run on the main thread. getJournal also reads loadKey and
            // loadTime there, because it calls setValue itself.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (loaded != null) {
                    loadKey = key;
                    loadTime = System.currentTimeMillis();
                    journalResultData.setValue(0);
                    eventRows.setValue(loaded);
                } else {
                    // A failure reports 1 and replaces the shown rows with an empty list.
                    journalResultData.setValue(1);
                    eventRows.setValue(new ArrayList<>());
                }
            });
        });
    }

    private static JournalEventRow parseRow(Context context, JSONObject object, boolean hosting) {
        JournalEventRow row = new JournalEventRow();
        row.setImei(object.optString("imei"));
        row.setDeviceName(object.optString("device"));
        row.setDate(object.optString("d"));
        row.setTime(object.optString("t"));
        row.setEventDate(object.optString("dEvent"));
        row.setEventTime(object.optString("tEvent"));
        row.setText(object.optString("text"));
        row.setEventType(object.optInt("eventtype"));
        // The position is "latitude,longitude". Any value that does not split into exactly two
        // parts leaves the row's coordinates and link unset.
        String[] coords = object.optString("position").split(",");
        if (coords.length == 2) {
            try {
                row.setLatitude(Double.parseDouble(coords[0]));
                row.setLongitude(Double.parseDouble(coords[1]));
                row.setLink(ReportViewModel.getMapLink(context, row.getLatitude(), row.getLongitude(), hosting));
            } catch (NumberFormatException e) {
                // no position
            }
        }
        return row;
    }
}
