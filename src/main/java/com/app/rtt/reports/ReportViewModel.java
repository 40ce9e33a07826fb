/*
 * Keeps the user's reports and the built files in two SQLite tables, and builds report files on
 * the app's shared executor. buildReport posts RESULT_RUNNING, then runReport loads tracks or
 * events for the trackers and period, asks the ReportMethods generator of the report's type for
 * rows and, when any exist, lets the matching file writer produce the file. saveReportFile bumps a
 * static counter as files are recorded, and buildReport compares it before and after a run to tell
 * a written file from none. The load and delete methods work on the executor and post lists to
 * LiveData on the main thread. The nested classes carry one run's tracks, geofences, rows and the
 * generators' ReportResult.
 */
package com.app.rtt.reports;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;
import androidx.preference.PreferenceManager;

import com.app.rtt.Geofences.GeoZone;
import com.app.rtt.viewer.App_Application;
import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.DeviceModel;
import com.app.rtt.viewer.TrackPath;
import com.app.sqlwrapper.SQL_DataBaseManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lib.customtools.WebApi;
import com.lib.logger.Logger;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Reports: the reports the user set up (table_reports), the files built from them
 * (table_report_files), and the worker that builds a report for trackers and a period: it loads
 * what the report type needs from the server (tracks, geofences, stationary objects, events),
 * turns it into rows with the ReportMethods generators and writes the file (PDF, CSV or XLSX)
 * with them, which records it (saveReportFile). getWorkerResult gets a Bundle whose "result" is
 * RESULT_RUNNING while it works, then RESULT_DONE, RESULT_NO_DATA (the generators found no rows or
 * refused, "code" = their code) or RESULT_NO_TRACKERS.
 */
public class ReportViewModel extends AndroidViewModel {
    /**
     * Log tag passed to the generators and used for this class's own log lines.
     */
    private static final String Tag = "ReportViewModel";
    /**
     * Values of the "result" key in the worker bundle; the "code" key carries a generator's
     * failure code, or 0.
     */
    public static final int RESULT_RUNNING = -1, RESULT_DONE = 0, RESULT_NO_DATA = 1, RESULT_NO_TRACKERS = 4;
    /**
     * Package-visible so other report classes can name the same tables.
     */
    static final String TABLE_REPORTS = "table_reports", TABLE_REPORT_FILES = "table_report_files";
    /** Group intervals of the parameters report (param_report_group_type) in minutes. */
    private static final long[] INTERVALS = {5, 15, 30, 60, 24 * 60};

    /**
     * Static and volatile: set true on the main thread in buildReport and false on the worker, and
     * read from isReportWorkerRunning on any instance.
     */
    private static volatile boolean workerRunning;
    /** Files recorded by saveReportFile: a build that records none wrote no file. */
    private static final java.util.concurrent.atomic.AtomicInteger savedFiles = new java.util.concurrent.atomic.AtomicInteger();
    /**
     * Receives every bundle from postWorkerResult, always through setValue on the main thread.
     */
    private final MutableLiveData<Bundle> workerResult = new MutableLiveData<>();
    private final MutableLiveData<List<ReportFile>> files = new MutableLiveData<>();
    private final MutableLiveData<List<Report>> reports = new MutableLiveData<>();

    public ReportViewModel(@NonNull Application application) {
        super(application);
    }

    public MutableLiveData<Bundle> getWorkerResult() {
        return workerResult;
    }

    public MutableLiveData<List<ReportFile>> getFiles() {
        return files;
    }

    public MutableLiveData<List<Report>> getReports() {
        return reports;
    }

    public boolean isReportWorkerRunning() {
        return workerRunning;
    }

    /** The report's built-in types with their default settings, one per type. */
    public static List<Report> getDefaultReports(Context context) {
        // One report per ReportType in ordinal order, named from report_type_names by that same
        // ordinal, with the type's default fields.
        List<Report> list = new ArrayList<>();
        for (Report.ReportType type : Report.ReportType.values()) {
            Report report = new Report(type);
            report.setReportName(Report.getTypeName(context, type));
            setDefaultFields(report);
            list.add(report);
        }
        return list;
    }

    /** The settings the generators read, at their defaults for the report's type. */
    public static void setDefaultFields(Report report) {
        // The map is cleared first, so switching types leaves no key of the old type behind.
        report.getFields().clear();
        switch (report.getReportType()) {
            case MOVEMENT:
                // String values become text edits and Boolean values checkboxes in
                // CreateReportActivity, so a value's Java type decides its widget.
                report.put("move_min_speed", "3");
                break;
            case OIL:
                report.put("oil_report_type", "1");
                report.put("oil_input_num", "fuel");
                report.put("oil_input_change_value", "10");
                report.put("oil_min_rate", "7");
                report.put("oil_max_rate", "10");
                report.put("move_min_speed", "3");
                break;
            case GEOZONE:
                report.put("geo_form_type", "0");
                report.put("geo_sort_type", "0");
                report.put("geo_event_type", "0");
                report.put("geo_format_type", "0");
                // Puts four keys, geo_zone_1 to geo_zone_4, each the text "true" rather than a
                // Boolean.
                for (int i = 1; i <= 4; i++) report.put("geo_zone_" + i, "true");
                report.put("geo_time_calc", "true");
                break;
            case MOTO_HOURS:
                report.put("moto_param_name", "engine");
                report.put("moto_engine_on", "1");
                report.put("moto_engine_off", "0");
                // -1 is the value isEngineStart treats as "no threshold set".
                report.put("moto_more_value", "-1");
                report.put("move_min_speed", "3");
                break;
            case STATS:
                report.put("stat_report_type", "0");
                report.put("stat_calc_type", "1");
                report.put("stat_radius", "0.2");
                // An empty string, not a missing key.
                report.put("stat_obj_assinged", "");
                break;
            case PARAMS:
                report.put("param_report_type", "0");
                report.put("param_field_name", "speed");
                report.put("param_min_value", "");
                report.put("param_max_value", "60");
                // The only Boolean defaults, so PARAMS is the one type whose form shows
                // checkboxes.
                report.put("param_include_range", false);
                report.put("param_deviation", "");
                report.put("param_report_group_type", "0");
                // The text of an empty JSON array.
                report.put("param_report_name_list", "[]");
                report.put("param_report_avg_check", false);
                break;
            case EVENTS:
                // No settings: runReport then finds no event_types key and passes a null type
                // filter.
                break;
        }
    }

    // ---- Building a report ----

    /**
     * Builds the report for the trackers from the day start to the day stop (both included) on
     * the worker thread; the outcome goes to getWorkerResult.
     */
    public void buildReport(Report report, List<Commons.DeviceInfo> trackers, Calendar start, Calendar stop) {
        // No trackers: the outcome is posted at once and no worker starts.
        if (trackers == null || trackers.isEmpty()) {
            postWorkerResult(RESULT_NO_TRACKERS, 0);
            return;
        }
        // Set before the task is queued, so isReportWorkerRunning is already true when this method
        // returns.
        workerRunning = true;
        postWorkerResult(RESULT_RUNNING, 0);
        // the captions in the language chosen in the app, as the screens show them
        Context context = Commons.ContextUtils.setLocale(getApplication());
        // The passed report is changed: its assigned trackers become the hide codes of the given
        // trackers. ReportFragment passes a copy for this reason.
        report.getAssignedTrackers().clear();
        for (Commons.DeviceInfo tracker : trackers) report.getAssignedTrackers().add(tracker.GetHideCode());
        App_Application.getInstance().getExecutorService().execute(() -> {
            int[] outcome;
            // The counter before this run; saveReportFile increments it for each file recorded.
            int saved = savedFiles.get();
            try {
                outcome = runReport(context, report, trackers, start, stop);
                // the generators return true only for a missing report, so whether a file was
                // written is told by the files they recorded
                if (outcome[0] == RESULT_DONE && savedFiles.get() == saved) outcome = new int[]{RESULT_NO_DATA, 0};
            } catch (RuntimeException e) {
                // Any runtime failure in loading or generating is logged and reported as no data
                // with code 0.
                Logger.e(Tag, "Report failed", e, true);
                outcome = new int[]{RESULT_NO_DATA, 0};
            }
            // Cleared before the final post, so an observer reacting to the result already sees
            // the worker stopped.
            workerRunning = false;
            postWorkerResult(outcome[0], outcome[1]);
        });
    }

    private void postWorkerResult(int result, int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("result", result);
        bundle.putInt("code", code);
        // LiveData.setValue works only on the main thread: called there (the early no-trackers
        // exit) the value is set at once, and from the worker it is posted.
        if (Looper.myLooper() == Looper.getMainLooper()) workerResult.setValue(bundle);
        else new Handler(Looper.getMainLooper()).post(() -> workerResult.setValue(bundle));
    }

    /** The result and generator code of one build. */
    static int[] runReport(Context context, Report report, List<Commons.DeviceInfo> trackers, Calendar start, Calendar stop) {
        // Day format of the event query's period.
        String dayFormat = "yyyy-MM-dd";
        // The period as "yyyyMMdd-yyyyMMdd" for the file writers, while begin and end carry it as
        // "dd.MM.yyyy".
        String dates = format(start, "yyyyMMdd") + "-" + format(stop, "yyyyMMdd");
        String begin = format(start, "dd.MM.yyyy"), end = format(stop, "dd.MM.yyyy");
        ReportResult result;
        if (report.getReportType() == Report.ReportType.EVENTS) {
            List<EventRow> rows = new ArrayList<>();
            // event_types is read as comma-separated text: "a,b" becomes {"a","b"}, and a missing
            // key gives "" and so a null filter.
            String types = String.valueOf(report.getFields().containsKey("event_types") ? report.getFields().get("event_types") : "");
            result = ReportMethods.getTrackerEvents(context, report, trackers, -1, types.isEmpty() ? null : types.split(","),
                    Commons.getCurrentLocale(context), format(start, dayFormat), format(stop, dayFormat), rows, Tag, false);
            // A failed query or no events ends the run with the generator's code, before any file
            // is written.
            if (!result.isSuccess() || rows.isEmpty()) return new int[]{RESULT_NO_DATA, result.getCode()};
            ReportMethods.generateEventsReportFile(context, report, rows, dates, begin, end, Tag);
            // The event writer is only reached when there are rows; buildReport still checks that
            // a file got recorded.
            return new int[]{RESULT_DONE, 0};
        }
        // One track load serves every non-event type; GEOZONE and STATS then load their own extra
        // data.
        List<TrackData> tracks = ReportMethods.loadTracks(context, trackers, start, stop, null, Tag, false);
        switch (report.getReportType()) {
            case MOVEMENT: {
                HashMap<Commons.DeviceInfo, List<MovementRow>> rows = new HashMap<>();
                ReportMethods.createMoveReport(context, report, tracks, rows, Tag, false);
                // createMoveReport's return value is not used here, so only empty rows can stop
                // this branch, always with code 0.
                if (isEmpty(rows)) return new int[]{RESULT_NO_DATA, 0};
                ReportMethods.generateMoveReportFile(context, report, rows, dates, begin, end, Tag);
                break;
            }
            case OIL: {
                // getOilType 1 builds fuel-sensor rows; any other value builds the movement report
                // for the oil report.
                if (ReportMethods.getOilType(report) == 1) {
                    HashMap<Commons.DeviceInfo, List<OilSensorRow>> rows = new HashMap<>();
                    result = ReportMethods.createOilSensorReport(context, report, tracks, rows, Tag, false);
                    if (!result.isSuccess() || isEmpty(rows)) return new int[]{RESULT_NO_DATA, result.getCode()};
                    ReportMethods.generateOilSensorReportFile(context, report, rows, dates, begin, end, Tag, null);
                } else {
                    HashMap<Commons.DeviceInfo, List<MovementRow>> rows = new HashMap<>();
                    ReportMethods.createMoveReport(context, report, tracks, rows, Tag, false);
                    if (isEmpty(rows)) return new int[]{RESULT_NO_DATA, 0};
                    ReportMethods.generateMoveReportFile(context, report, rows, dates, begin, end, Tag);
                }
                break;
            }
            case GEOZONE: {
                // Geofences are fetched per tracker and passed along with the tracks.
                List<TrackerZones> zones = ReportMethods.loadGeoZones(context, trackers, Tag, false);
                HashMap<Commons.DeviceInfo, List<GeoRow>> rows = new HashMap<>();
                result = ReportMethods.createGeozoneReport(context, report, tracks, zones, rows, Tag, false);
                // code 0: the trackers without geofences are left out, the others' rows are written
                if (!result.isSuccess() && result.getCode() != 0 || isEmpty(rows)) return new int[]{RESULT_NO_DATA, result.getCode()};
                ReportMethods.generateGeozoneReportFile(context, report, rows, dates, begin, end, Tag);
                break;
            }
            case MOTO_HOURS: {
                HashMap<Commons.DeviceInfo, List<MotoRow>> rows = new HashMap<>();
                result = ReportMethods.createMotoReport(context, report, tracks, rows, Tag, false);
                if (!result.isSuccess() || isEmpty(rows)) return new int[]{RESULT_NO_DATA, result.getCode()};
                ReportMethods.generateMotoReportFile(context, report, rows, dates, begin, end, Tag);
                break;
            }
            case STATS: {
                // The stationary objects are loaded once for all trackers; a null result is passed
                // to the writer as an empty list.
                StatObjects statObjects = ReportMethods.getStatObjects(context, Tag, false);
                HashMap<Commons.DeviceInfo, List<StatRow>> rows = new HashMap<>();
                result = ReportMethods.createStatReport(context, report, tracks, statObjects, rows, Tag, false);
                if (!result.isSuccess() || isEmpty(rows)) return new int[]{RESULT_NO_DATA, result.getCode()};
                ReportMethods.generateStatReportFile(context, report, rows, statObjects != null ? statObjects.getList() : new ArrayList<>(),
                        dates, begin, end, Tag);
                break;
            }
            case PARAMS: {
                HashMap<Commons.DeviceInfo, List<ParamRow>> rows = new HashMap<>();
                result = ReportMethods.createParamReport(context, report, tracks, rows, Tag, false);
                if (!result.isSuccess() || isEmpty(rows)) return new int[]{RESULT_NO_DATA, result.getCode()};
                ReportMethods.generateParamReportFile(context, report, rows, dates, begin, end, Tag);
                break;
            }
            default:
                // Every current type is handled above (EVENTS returned earlier), so this is
                // reached only by a type added to the enum without a case.
                return new int[]{RESULT_NO_DATA, 0};
        }
        // Reached after a writer ran; buildReport may still downgrade this when no file was
        // recorded.
        return new int[]{RESULT_DONE, 0};
    }

    private static <T> boolean isEmpty(HashMap<Commons.DeviceInfo, List<T>> rows) {
        // True for an empty map or when every list is null or empty; one tracker with one row
        // makes it false.
        for (List<T> list : rows.values())
            if (list != null && !list.isEmpty()) return false;
        return true;
    }

    private static String format(Calendar calendar, String pattern) {
        // A fresh formatter on each call, since SimpleDateFormat is not thread-safe; it formats in
        // the device time zone with ASCII digits.
        return new SimpleDateFormat(pattern, Locale.US).format(calendar.getTime());
    }

    /** Track parameters for the days from start to stop as one interval. */
    static TrackPath.TrackParams createTrackParams(Calendar start, Calendar stop) {
        TrackPath.TrackParams params = new TrackPath.TrackParams();
        params.setPeriod(1);
        // Both days of the period, from 00:00 of the first to 23:59 of the last, so the whole stop
        // day is included.
        params.setDate(Arrays.asList(start, stop));
        params.setTimeFrom("00:00");
        params.setTimeTo("23:59");
        return params;
    }

    // ---- Helpers the generators call ----

    /** Metres from the point to lat, lon. */
    public static double distanceBetween(DeviceModel point, double lat, double lon) {
        float[] result = new float[1];
        // The platform writes the distance in metres into result[0].
        Location.distanceBetween(point.getLatitude(), point.getLongitude(), lat, lon, result);
        return result[0];
    }

    /** The address of the place from the platform's geocoder; its coordinates when none is known. */
    public static String getAddress(Context context, double lat, double lon) {
        try {
            // Without a geocoder on the device the coordinates are returned.
            if (Geocoder.isPresent()) {
                // At most one match is asked for; the platform call can block on network I/O, so
                // callers should be off the main thread.
                List<Address> addresses = new Geocoder(context, Locale.getDefault()).getFromLocation(lat, lon, 1);
                // An address with no lines has a maximum line index of -1 and is skipped.
                if (addresses != null && !addresses.isEmpty() && addresses.get(0).getMaxAddressLineIndex() >= 0)
                    return addresses.get(0).getAddressLine(0);
            }
        } catch (Exception e) {
            // Any geocoder error is only logged, and the coordinates are used.
            Logger.e(Tag, "Geocoder", e, false);
        }
        // Six decimals with a point in every locale: lat 1.5, lon 2.25 gives "1.500000, 2.250000".
        return String.format(Locale.US, "%.6f, %.6f", lat, lon);
    }

    /**
     * The web map link of the place: on the main site, or on the monitoring platform when secure
     * (a hosting platform or a sub-account).
     */
    public static String getMapLink(Context context, double lat, double lon, boolean secure) {
        // secure picks the monitoring platform host; otherwise the main site's https path.
        String host = secure ? WebApi.getHttpMonitoringPlatform(context) : WebApi.getHttpsDomainPath(context);
        // The coordinates enter the query as Java prints doubles, e.g. 1.5 and 2.25 become
        // "1.5,2.25", with zoom 13 and the osm layer.
        return host + "/default.php?ch=maps&coo=" + lat + "," + lon + "&z=13&t=osm";
    }

    /** Sets the row's map link to its position. */
    public static void getMapLink(Context context, MovementRow row, boolean secure) {
        // Overload for movement rows: computes the link from the row's own position and stores it
        // in the row.
        row.setMapLink(getMapLink(context, row.getLatitide(), row.getLongitude(), secure));
    }

    /** The group interval (param_report_group_type index) in milliseconds. */
    public static long getInterval(int type) {
        // Minutes times 60,000: index 3 gives 60 × 60,000 = 3,600,000 ms and index 4 gives
        // 86,400,000 ms, while an index outside 0..4 such as 7 or -1 falls back to 5 minutes,
        // 300,000 ms.
        return INTERVALS[type >= 0 && type < INTERVALS.length ? type : 0] * 60 * 1000;
    }

    /**
     * Whether the engine runs at this input value: above valMore when that is set (not -1),
     * otherwise when the value is valOn (and not valOff).
     */
    public static boolean isEngineStart(int valOn, int valOff, int valMore, double value) {
        // With a threshold set, only the comparison counts: valMore 5 and value 6 gives true, and
        // value 5 gives false.
        if (valMore != -1) return value > valMore;
        // Otherwise an exact match is needed: valOn 1, valOff 0 and value 1 gives true, and 0.5
        // gives false; equal valOn and valOff never count as running.
        return value == valOn && value != valOff;
    }

    // ---- Stored reports and files ----

    private static SQLiteDatabase openTables() {
        // Opened through the shared manager; every caller pairs it with closeDatabase in a finally
        // block.
        SQLiteDatabase db = SQL_DataBaseManager.getInstance().openDatabase();
        // Runs on every open, so the first use creates the tables; the report column holds the
        // whole Report as Gson JSON.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_REPORTS + "(_id integer primary key autoincrement, report text not null);");
        // The trackers column holds the file's tracker set as a JSON array of strings.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_REPORT_FILES + "(_id integer primary key autoincrement, report_id integer,"
                + " name text not null, path text not null, begin_date text, end_date text, trackers text);");
        return db;
    }

    /** Records a file a generator wrote. */
    public static void saveReportFile(ReportFile file, String TAG) {
        // Runs on the caller's thread, which during a build is the worker running the generator.
        SQLiteDatabase db = openTables();
        try {
            ContentValues values = new ContentValues();
            values.put("report_id", file.getReportId());
            values.put("name", file.getReportName());
            values.put("path", file.getFilePath());
            values.put("begin_date", file.getBeginDate());
            values.put("end_date", file.getEndDate());
            values.put("trackers", new Gson().toJson(file.getAssignedTrackers()));
            // The row id from insert becomes the file's id, so later deletes can address it.
            file.setId(db.insert(TABLE_REPORT_FILES, null, values));
            // Counted after the insert; buildReport compares this counter before and after a run.
            savedFiles.incrementAndGet();
            Logger.v(TAG, "Report file saved: " + file.getFilePath(), false);
        } finally {
            SQL_DataBaseManager.getInstance().closeDatabase();
        }
    }

    /** The recorded files that still exist, newest first, into getFiles. */
    public void loadFiles() {
        // Queries on the executor and posts the finished list to the main thread.
        App_Application.getInstance().getExecutorService().execute(() -> {
            List<ReportFile> list = new ArrayList<>();
            SQLiteDatabase db = openTables();
            try (Cursor cursor = db.rawQuery("SELECT _id, report_id, name, path, begin_date, end_date, trackers FROM "
                    + TABLE_REPORT_FILES + " ORDER BY _id DESC", null)) {
                while (cursor.moveToNext()) {
                    ReportFile file = new ReportFile();
                    file.setId(cursor.getLong(0));
                    file.setReportId(cursor.getLong(1));
                    file.setReportName(cursor.getString(2));
                    file.setFilePath(cursor.getString(3));
                    file.setBeginDate(cursor.getString(4));
                    file.setEndDate(cursor.getString(5));
                    // A null column gives null from Gson, and the file then keeps its default
                    // empty tracker set.
                    Set<String> trackers = new Gson().fromJson(cursor.getString(6), new TypeToken<LinkedHashSet<String>>() {}.getType());
                    if (trackers != null) file.setAssignedTrackers(trackers);
                    // A record whose file is gone is left in the table but not listed.
                    if (new File(file.getFilePath()).isFile()) list.add(file);
                }
            } finally {
                SQL_DataBaseManager.getInstance().closeDatabase();
            }
            new Handler(Looper.getMainLooper()).post(() -> files.setValue(list));
        });
    }

    /** Deletes the files and their records, then reloads the list. */
    public void deleteFiles(List<ReportFile> list) {
        App_Application.getInstance().getExecutorService().execute(() -> {
            SQLiteDatabase db = openTables();
            try {
                for (ReportFile file : list) {
                    // The result of the file delete is not checked; the record is removed either
                    // way.
                    new File(file.getFilePath()).delete();
                    db.delete(TABLE_REPORT_FILES, "_id = ?", new String[]{String.valueOf(file.getId())});
                }
            } finally {
                SQL_DataBaseManager.getInstance().closeDatabase();
            }
            // Queues a fresh load on the executor, which posts the reduced list to getFiles.
            loadFiles();
        });
    }

    /** The reports the user set up, into getReports. */
    public void loadReports() {
        App_Application.getInstance().getExecutorService().execute(() -> {
            List<Report> list = new ArrayList<>();
            SQLiteDatabase db = openTables();
            // Ascending id lists the reports oldest first.
            try (Cursor cursor = db.rawQuery("SELECT _id, report FROM " + TABLE_REPORTS + " ORDER BY _id", null)) {
                while (cursor.moveToNext()) {
                    Report report = new Gson().fromJson(cursor.getString(1), Report.class);
                    // The id comes from the row: a new report is turned into JSON before insert
                    // assigns its id, so its stored JSON carries id 0.
                    report.setId(cursor.getLong(0));
                    list.add(report);
                }
            } finally {
                SQL_DataBaseManager.getInstance().closeDatabase();
            }
            new Handler(Looper.getMainLooper()).post(() -> reports.setValue(list));
        });
    }

    /** Stores a new report (id 0) or changes it. */
    public static long saveReport(Report report) {
        SQLiteDatabase db = openTables();
        try {
            ContentValues values = new ContentValues();
            // The whole object, id included, is stored as one JSON text.
            values.put("report", new Gson().toJson(report));
            // Id 0 inserts a row and writes the new id back into the object; any other id rewrites
            // that row, and an id with no row changes nothing.
            if (report.getId() == 0) report.setId(db.insert(TABLE_REPORTS, null, values));
            else db.update(TABLE_REPORTS, values, "_id = ?", new String[]{String.valueOf(report.getId())});
            return report.getId();
        } finally {
            SQL_DataBaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * Deletes the rows by id on the executor, then reloads so getReports shows the rest.
     */
    public void deleteReports(List<Report> list) {
        App_Application.getInstance().getExecutorService().execute(() -> {
            SQLiteDatabase db = openTables();
            try {
                for (Report report : list)
                    db.delete(TABLE_REPORTS, "_id = ?", new String[]{String.valueOf(report.getId())});
            } finally {
                SQL_DataBaseManager.getInstance().closeDatabase();
            }
            loadReports();
        });
    }

    // ---- Data of one report run ----

    /**
     * The track of one tracker for the report's period: its points (from TrackPath.loadTracks)
     * and how loading went (RESULT_*).
     */
    public static class TrackData {
        /**
         * How loading a tracker's track went; a TrackData starts as RESULT_NO_TRACK until the
         * loader sets its result.
         */
        public static final int RESULT_OK = 0, RESULT_NO_TRACK = 1, RESULT_NO_INTERNET = 2, RESULT_NO_END_DATA = 3;

        private final Calendar startDate, stopDate;
        private final TrackPath.TrackParams trackParams;
        private final ArrayList<TrackPath.TrackInfo> trackInfoList = new ArrayList<>();
        private final ArrayList<DeviceModel> trackPoints = new ArrayList<>();
        private Commons.DeviceInfo tracker;
        private int result = RESULT_NO_TRACK;

        public TrackData(Calendar startDate, Calendar stopDate) {
            this.startDate = startDate;
            this.stopDate = stopDate;
            // The track request covers the same whole-day span as the report.
            trackParams = createTrackParams(startDate, stopDate);
        }

        public Calendar getStartDate() { return startDate; }
        public Calendar getStopDate() { return stopDate; }
        public TrackPath.TrackParams getTrackParams() { return trackParams; }
        public ArrayList<TrackPath.TrackInfo> getTrackInfoList() { return trackInfoList; }
        public ArrayList<DeviceModel> getTrackPoints() { return trackPoints; }
        public Commons.DeviceInfo getTracker() { return tracker; }
        public void setTracker(Commons.DeviceInfo tracker) { this.tracker = tracker; }
        public int getResult() { return result; }
        public void setResult(int result) { this.result = result; }
    }

    /** The geofences of one tracker; flag 1 loaded, 2 none set, 3 denied, 4 no answer. */
    public static class TrackerZones {
        private final Commons.DeviceInfo tracker;
        private final GeoZone zones;
        private final int flag;

        public TrackerZones(Commons.DeviceInfo tracker, GeoZone zones, int flag) {
            this.tracker = tracker;
            this.zones = zones;
            this.flag = flag;
        }

        public Commons.DeviceInfo getTracker() { return tracker; }
        /**
         * Gives the geofences only with flag 1; for every other flag it gives null even when an
         * object was passed in.
         */
        public GeoZone getZones() { return flag == 1 ? zones : null; }
        public int getFlag() { return flag; }
    }

    /** One event of the events report. */
    public static class EventRow {
        private String imei = "", deviceName = "", date = "", time = "", eventDate = "", eventTime = "", description = "", address = "", link = "";
        private int event;
        private double latitude, longitude;

        public String getImei() { return imei; }
        public void setImei(String imei) { this.imei = imei; }
        public String getDeviceName() { return deviceName; }
        public void setDeviceName(String deviceName) { this.deviceName = deviceName; }
        public String getDate() { return date; }
        public void setDate(String date) { this.date = date; }
        public String getTime() { return time; }
        public void setTime(String time) { this.time = time; }
        public String getEventDate() { return eventDate; }
        public void setEventDate(String eventDate) { this.eventDate = eventDate; }
        public String getEventTime() { return eventTime; }
        public void setEventTime(String eventTime) { this.eventTime = eventTime; }
        public String getDescription() { return description; }
        public void setDescription(String description) { this.description = description; }
        public int getEvent() { return event; }
        public void setEvent(int event) { this.event = event; }
        public double getLatitude() { return latitude; }
        public void setLatitude(double latitude) { this.latitude = latitude; }
        public double getLongitude() { return longitude; }
        public void setLongitude(double longitude) { this.longitude = longitude; }
        public String getAddress() { return address; }
        public void setAddress(String address) { this.address = address; }
        public String getLink() { return link; }
        public void setLink(String link) { this.link = link; }
    }

    /** One geofence entry or exit of the geofence report. */
    public static class GeoRow {
        private String date = "", time = "", zoneName = "", address = "", link = "";
        private int zoneNum, eventType, eventComment, reportEventMode;
        private double latitude, longitude;
        private long timeInside;
        private boolean calcTime, shown = true;
        private GeoZone.ZoneD zone;

        public String getDate() { return date; }
        public void setDate(String date) { this.date = date; }
        public String getTime() { return time; }
        public void setTime(String time) { this.time = time; }
        public String getZoneName() { return zoneName; }
        public void setZoneName(String zoneName) { this.zoneName = zoneName; }
        public int getZoneNum() { return zoneNum; }
        public void setZoneNum(int zoneNum) { this.zoneNum = zoneNum; }
        public GeoZone.ZoneD getZone() { return zone; }
        public void setZone(GeoZone.ZoneD zone) { this.zone = zone; }
        public int getEventType() { return eventType; }
        public void setEventType(int eventType) { this.eventType = eventType; }
        public int getEventComment() { return eventComment; }
        public void setEventComment(int eventComment) { this.eventComment = eventComment; }
        public int getReportEventMode() { return reportEventMode; }
        public void setReportEventMode(int reportEventMode) { this.reportEventMode = reportEventMode; }
        public double getLatitude() { return latitude; }
        public void setLatitude(double latitude) { this.latitude = latitude; }
        public double getLongitude() { return longitude; }
        public void setLongitude(double longitude) { this.longitude = longitude; }
        public long getTimeInside() { return timeInside; }
        public void setTimeInside(long timeInside) { this.timeInside = timeInside; }
        public boolean isCalcTime() { return calcTime; }
        public void setCalcTime(boolean calcTime) { this.calcTime = calcTime; }
        public boolean isShown() { return shown; }
        public void setShown(boolean shown) { this.shown = shown; }
        public String getAddress() { return address; }
        public void setAddress(String address) { this.address = address; }
        public String getLink() { return link; }
        public void setLink(String link) { this.link = link; }
    }

    /** One engine run of the engine-hours report; times in milliseconds, distance in metres. */
    public static class MotoRow {
        private String beginDate = "", beginTime = "", endDate = "", endTime = "";
        private String beginAddress = "", endAddress = "", beginLink = "", endLink = "";
        private double beginLatitude, beginLongitude, endLatitude, endLongitude, distance, avgSpeed, maxSpeed, produce;
        private long motoTime, moveTime, stopTime, startMotoTime, stopMotoTime, timeBetween;

        public String getBeginDate() { return beginDate; }
        public void setBeginDate(String beginDate) { this.beginDate = beginDate; }
        public String getBeginTime() { return beginTime; }
        public void setBeginTime(String beginTime) { this.beginTime = beginTime; }
        public String getEndDate() { return endDate; }
        public void setEndDate(String endDate) { this.endDate = endDate; }
        public String getEndTime() { return endTime; }
        public void setEndTime(String endTime) { this.endTime = endTime; }
        public String getBeginAddress() { return beginAddress; }
        public void setBeginAddress(String beginAddress) { this.beginAddress = beginAddress; }
        public String getEndAddress() { return endAddress; }
        public void setEndAddress(String endAddress) { this.endAddress = endAddress; }
        public String getBeginLink() { return beginLink; }
        public void setBeginLink(String beginLink) { this.beginLink = beginLink; }
        public String getEndLink() { return endLink; }
        public void setEndLink(String endLink) { this.endLink = endLink; }
        public double getBeginLatitude() { return beginLatitude; }
        public void setBeginLatitude(double beginLatitude) { this.beginLatitude = beginLatitude; }
        public double getBeginLongitude() { return beginLongitude; }
        public void setBeginLongitude(double beginLongitude) { this.beginLongitude = beginLongitude; }
        public double getEndLatitude() { return endLatitude; }
        public void setEndLatitude(double endLatitude) { this.endLatitude = endLatitude; }
        public double getEndLongitude() { return endLongitude; }
        public void setEndLongitude(double endLongitude) { this.endLongitude = endLongitude; }
        public double getDistance() { return distance; }
        public void setDistance(double distance) { this.distance = distance; }
        public double getAvgSpeed() { return avgSpeed; }
        public void setAvgSpeed(double avgSpeed) { this.avgSpeed = avgSpeed; }
        public double getMaxSpeed() { return maxSpeed; }
        public void setMaxSpeed(double maxSpeed) { this.maxSpeed = maxSpeed; }
        public double getProduce() { return produce; }
        public void setProduce(double produce) { this.produce = produce; }
        public long getMotoTime() { return motoTime; }
        public void setMotoTime(long motoTime) { this.motoTime = motoTime; }
        public long getMoveTime() { return moveTime; }
        public void setMoveTime(long moveTime) { this.moveTime = moveTime; }
        public long getStopTime() { return stopTime; }
        public void setStopTime(long stopTime) { this.stopTime = stopTime; }
        public long getStartMotoTime() { return startMotoTime; }
        public void setStartMotoTime(long startMotoTime) { this.startMotoTime = startMotoTime; }
        public long getStopMotoTime() { return stopMotoTime; }
        public void setStopMotoTime(long stopMotoTime) { this.stopMotoTime = stopMotoTime; }
        public long getTimeBetween() { return timeBetween; }
        public void setTimeBetween(long timeBetween) { this.timeBetween = timeBetween; }
    }

    /** One movement (event type 0) or stop (1) of the movement report; distance in metres, time in milliseconds. */
    public static class MovementRow {
        private String beginDate = "", beginTime = "", endDate = "", endTime = "", address = "", mapLink = "";
        private int eventType;
        private long eventTime;
        private double latitide, longitude, distance, avgSpeed, maxSpeed, oilRate;

        public String getBeginDate() { return beginDate; }
        public void setBeginDate(String beginDate) { this.beginDate = beginDate; }
        public String getBeginTime() { return beginTime; }
        public void setBeginTime(String beginTime) { this.beginTime = beginTime; }
        public String getEndDate() { return endDate; }
        public void setEndDate(String endDate) { this.endDate = endDate; }
        public String getEndTime() { return endTime; }
        public void setEndTime(String endTime) { this.endTime = endTime; }
        public String getAddress() { return address; }
        public void setAddress(String address) { this.address = address; }
        public String getMapLink() { return mapLink; }
        public void setMapLink(String mapLink) { this.mapLink = mapLink; }
        public int getEventType() { return eventType; }
        public void setEventType(int eventType) { this.eventType = eventType; }
        public long getEventTime() { return eventTime; }
        public void setEventTime(long eventTime) { this.eventTime = eventTime; }
        public double getLatitide() { return latitide; }
        public void setLatitide(double latitide) { this.latitide = latitide; }
        public double getLongitude() { return longitude; }
        public void setLongitude(double longitude) { this.longitude = longitude; }
        public double getDistance() { return distance; }
        public void setDistance(double distance) { this.distance = distance; }
        public double getAvgSpeed() { return avgSpeed; }
        public void setAvgSpeed(double avgSpeed) { this.avgSpeed = avgSpeed; }
        public double getMaxSpeed() { return maxSpeed; }
        public void setMaxSpeed(double maxSpeed) { this.maxSpeed = maxSpeed; }
        public double getOilRate() { return oilRate; }
        public void setOilRate(double oilRate) { this.oilRate = oilRate; }
    }

    /** One value of the fuel sensor report; event 2 filling, 1 drain, 0 none. */
    public static class OilSensorRow {
        private String date = "", time = "", metric = "", address = "";
        private int event;
        private double vol, eventVol, beforeVol, afterVol, disatance, latitude, longitude;

        public String getDate() { return date; }
        public void setDate(String date) { this.date = date; }
        public String getTime() { return time; }
        public void setTime(String time) { this.time = time; }
        public String getMetric() { return metric; }
        public void setMetric(String metric) { this.metric = metric; }
        public String getAddress() { return address; }
        public void setAddress(String address) { this.address = address; }
        public int getEvent() { return event; }
        public void setEvent(int event) { this.event = event; }
        public double getVol() { return vol; }
        public void setVol(double vol) { this.vol = vol; }
        public double getEventVol() { return eventVol; }
        public void setEventVol(double eventVol) { this.eventVol = eventVol; }
        public double getBeforeVol() { return beforeVol; }
        public void setBeforeVol(double beforeVol) { this.beforeVol = beforeVol; }
        public double getAfterVol() { return afterVol; }
        public void setAfterVol(double afterVol) { this.afterVol = afterVol; }
        public double getDisatance() { return disatance; }
        public void setDisatance(double disatance) { this.disatance = disatance; }
        public double getLatitude() { return latitude; }
        public void setLatitude(double latitude) { this.latitude = latitude; }
        public double getLongitude() { return longitude; }
        public void setLongitude(double longitude) { this.longitude = longitude; }
    }

    /** One value of the parameters report. */
    public static class ParamRow {
        private String date = "", time = "", paramName = "", uslovie = "", address = "", link = "";
        private int reportType, calcMethod;
        private double paramValue, latitude, longitude;
        /**
         * Public and nullable: null means there is no previous value.
         */
        public Double prevValue;
        private boolean present;

        public String getDate() { return date; }
        public void setDate(String date) { this.date = date; }
        public String getTime() { return time; }
        public void setTime(String time) { this.time = time; }
        public String getParamName() { return paramName; }
        public void setParamName(String paramName) { this.paramName = paramName; }
        public String getUslovie() { return uslovie; }
        public void setUslovie(String uslovie) { this.uslovie = uslovie; }
        public String getAddress() { return address; }
        public void setAddress(String address) { this.address = address; }
        public String getLink() { return link; }
        public void setLink(String link) { this.link = link; }
        public int getReportType() { return reportType; }
        public void setReportType(int reportType) { this.reportType = reportType; }
        public int getCalcMethod() { return calcMethod; }
        public void setCalcMethod(int calcMethod) { this.calcMethod = calcMethod; }
        public double getParamValue() { return paramValue; }
        public void setParamValue(double paramValue) { this.paramValue = paramValue; }
        public Double getPrevValue() { return prevValue; }
        public void setPrevValue(Double prevValue) { this.prevValue = prevValue; }
        public double getLatitude() { return latitude; }
        public void setLatitude(double latitude) { this.latitude = latitude; }
        public double getLongitude() { return longitude; }
        public void setLongitude(double longitude) { this.longitude = longitude; }
        public boolean isPresent() { return present; }
        public void setPresent(boolean present) { this.present = present; }
    }

    /** A stationary object of the objects report with the visits (events) of the tracker; radius in km. */
    public static class StatRow {
        private String imei = "", name = "", address = "", link = "";
        private double latitude, longitude, radius;
        private final List<StatEvent> eventList = new ArrayList<>();

        public String getImei() { return imei; }
        public void setImei(String imei) { this.imei = imei; }
        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public String getAddress() { return address; }
        public void setAddress(String address) { this.address = address; }
        public String getLink() { return link; }
        public void setLink(String link) { this.link = link; }
        public double getLatitude() { return latitude; }
        public void setLatitude(double latitude) { this.latitude = latitude; }
        public double getLongitude() { return longitude; }
        public void setLongitude(double longitude) { this.longitude = longitude; }
        public double getRadius() { return radius; }
        public void setRadius(double radius) { this.radius = radius; }
        public List<StatEvent> getEventList() { return eventList; }
        public int getEventsCount() { return eventList.size(); }

        /** A new visit, appended to the list. */
        public StatEvent createEvent() {
            // Each visit is appended and returned for the caller to fill, so the last one created
            // is what getLastEvent gives.
            StatEvent event = new StatEvent();
            eventList.add(event);
            return event;
        }

        public StatEvent getLastEvent() {
            // Null when the object has no visits yet.
            return eventList.isEmpty() ? null : eventList.get(eventList.size() - 1);
        }
    }

    /** One visit of a stationary object: where and when the tracker came in and left. */
    public static class StatEvent {
        private String startDate = "", startTime = "", stopDate = "", stopTime = "";
        private String inputAddress = "", outputAddress = "", inputLink = "", outputLink = "";
        private double inputLat, inputLon, outputLat, outputLon;
        private long timeInside;
        private boolean startInRadius;

        public String getStartDate() { return startDate; }
        public void setStartDate(String startDate) { this.startDate = startDate; }
        public String getStartTime() { return startTime; }
        public void setStartTime(String startTime) { this.startTime = startTime; }
        public String getStopDate() { return stopDate; }
        public void setStopDate(String stopDate) { this.stopDate = stopDate; }
        public String getStopTime() { return stopTime; }
        public void setStopTime(String stopTime) { this.stopTime = stopTime; }
        public String getInputAddress() { return inputAddress; }
        public void setInputAddress(String inputAddress) { this.inputAddress = inputAddress; }
        public String getOutputAddress() { return outputAddress; }
        public void setOutputAddress(String outputAddress) { this.outputAddress = outputAddress; }
        public String getInputLink() { return inputLink; }
        public void setInputLink(String inputLink) { this.inputLink = inputLink; }
        public String getOutputLink() { return outputLink; }
        public void setOutputLink(String outputLink) { this.outputLink = outputLink; }
        public double getInputLat() { return inputLat; }
        public void setInputLat(double inputLat) { this.inputLat = inputLat; }
        public double getInputLon() { return inputLon; }
        public void setInputLon(double inputLon) { this.inputLon = inputLon; }
        public double getOutputLat() { return outputLat; }
        public void setOutputLat(double outputLat) { this.outputLat = outputLat; }
        public double getOutputLon() { return outputLon; }
        public void setOutputLon(double outputLon) { this.outputLon = outputLon; }
        public long getTimeInside() { return timeInside; }
        public void setTimeInside(long timeInside) { this.timeInside = timeInside; }
        public boolean isStartInRadius() { return startInRadius; }
        public void setStartInRadius(boolean startInRadius) { this.startInRadius = startInRadius; }
    }

    /**
     * What building the rows of a report gave: code -1 success, otherwise a failure code of the
     * generator (its own meaning per report type), with the tracks concerned.
     */
    public static class ReportResult {
        private final int code;
        private final Report report;
        private final List<TrackData> tracks;

        public ReportResult(int code, Report report, List<TrackData> tracks) {
            this.code = code;
            this.report = report;
            // Null tracks become an empty list, so callers never get null from getTracks.
            this.tracks = tracks != null ? tracks : new ArrayList<>();
        }

        public int getCode() { return code; }
        public Report getReport() { return report; }
        public List<TrackData> getTracks() { return tracks; }
        /**
         * False here and in every failure subclass; only the *Success subclasses override it to
         * true, so the class a generator returns decides what runReport treats as success.
         */
        public boolean isSuccess() { return false; }
    }

    /**
     * Each success and failure pair below differs only in isSuccess; code, report and tracks are
     * stored the same way.
     */
    public static class EventReportSuccess extends ReportResult {
        public EventReportSuccess(int code, Report report, List<TrackData> tracks) { super(code, report, tracks); }
        @Override public boolean isSuccess() { return true; }
    }

    public static class EventReportFailure extends ReportResult {
        public EventReportFailure(int code, Report report, List<TrackData> tracks) { super(code, report, tracks); }
    }

    public static class GeoReportSuccess extends ReportResult {
        public GeoReportSuccess(int code, Report report, List<TrackData> tracks) { super(code, report, tracks); }
        @Override public boolean isSuccess() { return true; }
    }

    public static class GeoReportFailure extends ReportResult {
        public GeoReportFailure(int code, Report report, List<TrackData> tracks) { super(code, report, tracks); }
    }

    public static class MotoReportSuccess extends ReportResult {
        public MotoReportSuccess(int code, Report report, List<TrackData> tracks) { super(code, report, tracks); }
        @Override public boolean isSuccess() { return true; }
    }

    public static class MotoReportFailure extends ReportResult {
        public MotoReportFailure(int code, Report report, List<TrackData> tracks) { super(code, report, tracks); }
    }

    public static class OilReportSuccess extends ReportResult {
        public OilReportSuccess(int code, Report report, List<TrackData> tracks) { super(code, report, tracks); }
        @Override public boolean isSuccess() { return true; }
    }

    public static class OilReportFailure extends ReportResult {
        public OilReportFailure(int code, Report report, List<TrackData> tracks) { super(code, report, tracks); }
    }

    public static class ParamReportSuccess extends ReportResult {
        public ParamReportSuccess(int code, Report report, List<TrackData> tracks) { super(code, report, tracks); }
        @Override public boolean isSuccess() { return true; }
    }

    public static class ParamReportFailure extends ReportResult {
        public ParamReportFailure(int code, Report report, List<TrackData> tracks) { super(code, report, tracks); }
    }

    public static class StatReportFailure extends ReportResult {
        public StatReportFailure(int code, Report report, List<TrackData> tracks) { super(code, report, tracks); }
    }
}
