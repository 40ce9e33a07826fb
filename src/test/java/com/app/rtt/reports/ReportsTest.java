/*
 * Tests report building end to end, from the report screen down to the files it writes, and also
 * through ReportMethods and ReportViewModel called directly. Before each test, login() resets the
 * server's seeded data, makes the account paid and stores the login, a fresh output folder and the
 * device list in the default preferences that the app code reads. A screen test opens
 * MainReportActivity and picks a tab. build() then drives that tab's form and waits for the view
 * model's worker result, and returns the files that newly appeared under the folder's Reports
 * directory. Output is read back with POI for XLSX, with iText for PDF, or as CP1251 text for CSV,
 * and matched against rows that follow from the seeded trips. waitFor() advances the paused main
 * looper while worker threads run in real time.
 */
package com.app.rtt.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;
import com.google.android.material.tabs.TabLayout;

import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.DeviceModel;
import com.app.rtt.viewer.R;
import com.app.rtt.viewer.Shown;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.lib.customtools.CustomTools;
import com.lib.customtools.HttpTools;
import com.lib.customtools.WebApi;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFChart;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Before;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTLineSer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/**
 * Each report type built on the report screen (opened as the map screen opens it) for Car and
 * Phone over yesterday and today, as XLSX and as PDF; the files hold what the stand-in server's
 * seeded trips imply for yesterday (a 22-minute stop at 08:40, the geofence Home entered at 09:08,
 * the Office visited from 08:36, speed 75 at 08:08, a refuel of the fuel sensor at 09:02).
 */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {
    /**
     * The Robolectric application context, and the default preferences through which the tests
     * hand the login, folder, language and device list to the app.
     */
    private final Context context = ApplicationProvider.getApplicationContext();
    private final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
    /**
     * Formatted as yyyy-MM-dd, the form the XLSX date column and the CSV "Date:" line use. JUnit
     * builds a new instance for each test, so each test computes its own value.
     */
    private final String yesterday;
    /**
     * Set by login() to a new temporary directory for each test; reports land in its Reports
     * subdirectory.
     */
    private File folder;

    public ReportsTest() {
        // Calendar rolls the month back as needed, so on the first of a month this gives the last
        // day of the month before.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -1);
        yesterday = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day.getTime());
    }

    /**
     * Polls at most 300 times, each time sleeping 50 ms of real time and then advancing the main
     * looper by 50 ms, which lets results that worker threads post run. The whole wait is capped
     * at about 15 s. The final check evaluates the condition once more, so a condition that turns
     * true on the last round still passes; one that never holds fails the test.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(condition.getAsBoolean());
    }

    @Before
    public void login() throws Exception {
        // Clears the cached static default factory through reflection, because the field is
        // private; the next ViewModelProvider then makes a factory for this test's application,
        // not one left from an earlier test.
        Field factory = ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
        factory.setAccessible(true);
        factory.set(null, null);
        // Every expected row below depends on the server's seeded trips, so the reset must answer
        // "ok" before anything else runs.
        assertEquals("ok", HttpTools.HttpsGetRequest(WebApi.getHttpsApiDomainPath(context) + "/_admin/reset", ""));
        com.app.rtt.viewer.Paid.account(context, "demo@example.com", 6, 0); // reports need tariff 6; an unpaid tracker has today's track only
        Map<String, String> params = new HashMap<>();
        params.put("username", "demo@example.com");
        // The device list request takes the MD5 of the password, not the password itself.
        params.put("passmd", CustomTools.getMD5String("demo"));
        folder = Files.createTempDirectory("reports").toFile();
        // commit() writes synchronously, so all four values are in place before any screen reads
        // them. The device list is stored as the raw reply string of the post.
        settings.edit().putString("pref_lgt_login", "demo@example.com").putString("pref_lgt_passwd", "demo")
                .putString("pref_app_folder", folder.getAbsolutePath())
                .putString("pref_devices_list", HttpTools.get_https_post_response(context, WebApi.getViewDevicePhpPath(context), params)).commit();
    }

    /** Every row of every sheet, its cells joined by " | ". */
    private static List<String> xlsxRows(File file) throws Exception {
        // Rows of all sheets go into one list, in sheet order. Because every cell is followed by "
        // | ", an expected prefix that ends with " | " matches whole cells only: "09:08:00 | "
        // does not match a cell holding "09:08:001".
        List<String> rows = new ArrayList<>();
        try (XSSFWorkbook workbook = new XSSFWorkbook(new FileInputStream(file))) {
            for (Sheet sheet : workbook)
                for (Row row : sheet) {
                    StringBuilder text = new StringBuilder();
                    // POI's cell iterator skips cells that were never created, so a missing middle
                    // cell shifts later cells left in the joined text.
                    for (Cell cell : row) text.append(cell.toString()).append(" | ");
                    rows.add(text.toString());
                }
        }
        return rows;
    }

    private static String pdfText(File file) throws Exception {
        // iText numbers pages from 1, so the loop runs up to getNumberOfPages() inclusive. A
        // newline separates the text of each page.
        PdfReader reader = new PdfReader(file.getAbsolutePath());
        StringBuilder text = new StringBuilder();
        for (int page = 1; page <= reader.getNumberOfPages(); page++) text.append(PdfTextExtractor.getTextFromPage(reader, page)).append('\n');
        reader.close();
        return text.toString();
    }

    private static boolean hasRow(List<String> rows, String start) {
        // True when any row begins with the given text; an empty start matches any row.
        return rows.stream().anyMatch(row -> row.startsWith(start));
    }

    /** Builds the report type in the form of the types tab; the file it wrote. */
    private File build(MainReportActivity screen, ReportFragment types, Report.ReportType type, int format) throws Exception {
        // Uses the enum ordinal as the list position, which assumes the types tab lists the types
        // in enum order. The assertion then demands exactly one new file, and its message lists
        // what was added.
        List<File> added = build(screen, types, type.ordinal(), format);
        assertEquals(added.toString(), 1, added.size());
        return added.get(0);
    }

    /** Builds the report at that position of the tab's list for Car and Phone over yesterday and today; the files it wrote. */
    private List<File> build(MainReportActivity screen, ReportFragment tab, int position, int format) throws Exception {
        // Snapshot of the names already in Reports. list() returns null before the directory
        // exists, as on the first build, so that case counts as no names.
        List<String> before = Arrays.asList(new File(folder, "Reports").list() == null ? new String[0] : new File(folder, "Reports").list());
        View view = new View(tab.requireView());
        RecyclerView list = view.find(R.id.report_list);
        // Scrolling and then idling lays out the row; findViewHolderForAdapterPosition returns
        // null for a row that has not been laid out.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        Shown.tap(list.findViewHolderForAdapterPosition(position).itemView);
        LinearLayout trackers = view.find(R.id.report_trackers_layout);
        // Every child of the trackers layout is cast to CheckBox. A box is ticked only if its
        // label is exactly Car or Phone, and every other box is unticked.
        for (int i = 0; i < trackers.getChildCount(); i++) {
            CheckBox box = (CheckBox) trackers.getChildAt(i);
            Shown.check(box, box.getText().toString().equals("Car") || box.getText().toString().equals("Phone"));
        }
        Calendar day = Calendar.getInstance();
        // Today is formatted before day is moved back one day, so the start field gets yesterday
        // and the stop field gets today, both as dd.MM.yyyy.
        String today = new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(day.getTime());
        day.add(Calendar.DAY_OF_MONTH, -1);
        Shown.type(view.find(R.id.report_start_edit), new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(day.getTime()));
        Shown.type(view.find(R.id.report_stop_edit), today);
        // The format constant is used as the spinner position.
        Shown.pick(view.find(R.id.report_format_spinner), format);
        Shown.tap(view.find(R.id.report_build_button));
        // The view model is scoped to the screen activity.
        ReportViewModel model = new ViewModelProvider(screen).get(ReportViewModel.class);
        // Waits until a result has been posted and is no longer RESULT_RUNNING; the next line
        // requires RESULT_DONE and names the list position in its failure message.
        waitFor(() -> model.getWorkerResult().getValue() != null && model.getWorkerResult().getValue().getInt("result") != ReportViewModel.RESULT_RUNNING);
        assertEquals("report " + position, ReportViewModel.RESULT_DONE, model.getWorkerResult().getValue().getInt("result"));
        List<File> added = new ArrayList<>();
        // A file counts as added when its name was not in the snapshot, so files from earlier
        // builds in the same test are not returned again.
        for (String name : new File(folder, "Reports").list())
            if (!before.contains(name)) added.add(new File(new File(folder, "Reports"), name));
        return added;
    }

    /** findViewById in a fragment's view. */
    private static class View {
        final android.view.View root;
        View(android.view.View root) { this.root = root; }
        @SuppressWarnings("unchecked")
        <T extends android.view.View> T find(int id) { return (T) root.findViewById(id); }
    }

    private MainReportActivity openReports() {
        // setup() takes the activity through create, start and resume. The intent names the app's
        // own package, and the idle afterwards runs whatever the screen posted while starting.
        MainReportActivity screen = Robolectric.buildActivity(MainReportActivity.class,
                new Intent(context, MainReportActivity.class).setPackage(context.getPackageName())).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /** The screen's tab of report types. */
    private static ReportFragment typesTab(MainReportActivity screen) {
        return reportsTab(screen, ReportFragment.MODE_TYPES);
    }

    private static ReportFragment reportsTab(MainReportActivity screen, int mode) {
        // Tabs are told apart by the "mode" argument. The method returns null when no fragment
        // matches, and callers assert on that.
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments())
            if (fragment instanceof ReportFragment && fragment.requireArguments().getInt("mode") == mode)
                return (ReportFragment) fragment;
        return null;
    }

    /** The files tab's list, shown. */
    private static RecyclerView filesList(MainReportActivity screen) {
        // Tab index 2 is the files tab. Idling after the tap lets its fragment attach; if more
        // than one FilesFragment is found, the last one is kept.
        Shown.tap(((TabLayout) screen.findViewById(R.id.tab_layout)).getTabAt(2).view);
        shadowOf(Looper.getMainLooper()).idle();
        FilesFragment files = null;
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments())
            if (fragment instanceof FilesFragment) files = (FilesFragment) fragment;
        assertNotNull(files);
        return files.requireView().findViewById(R.id.files_list);
    }

    @Test
    public void eachReportTypeIsWrittenAsXlsxAndPdf() throws Exception {
        MainReportActivity screen = openReports();
        ReportFragment types = typesTab(screen);
        assertNotNull(types);

        // For each type, the start of one row its XLSX must contain.
        Map<Report.ReportType, String> expected = new HashMap<>();
        expected.put(Report.ReportType.MOVEMENT, "08:40:00 | 09:02:00 | 22 min 0 s | Stop | ");
        expected.put(Report.ReportType.GEOZONE, "Home | Entry | 09:08:00 | ");
        // The moto-hours row starts with a counter cell of 0, then yesterday's date and a start
        // time of 08:00:00.
        expected.put(Report.ReportType.MOTO_HOURS, "0 | " + yesterday + " | 08:00:00 | ");
        expected.put(Report.ReportType.STATS, yesterday + " 08:36:00 | ");
        expected.put(Report.ReportType.PARAMS, "08:08:00 | 75.00 | ");
        expected.put(Report.ReportType.OIL, yesterday + " | 09:02:00 | 61.6 | Refuel | ");
        expected.put(Report.ReportType.EVENTS, "Entered a geofence | Entered Home | 09:08:00 | ");
        // Each type is built twice, XLSX first and then PDF. Seven types in the map at two files
        // each give the fourteen files counted at the end. A type missing from the map would pass
        // null to hasRow and fail.
        for (Report.ReportType type : Report.ReportType.values()) {
            List<String> rows = xlsxRows(build(screen, types, type, Report.FORMAT_XLSX));
            assertTrue(type + ": " + rows, hasRow(rows, expected.get(type)));
            // Every XLSX must also carry the IMEI header row of Car.
            assertTrue(type + ": " + rows, hasRow(rows, "IMEI: 860000000000001"));
            String pdf = pdfText(build(screen, types, type, Report.FORMAT_PDF));
            assertTrue(type + ": " + pdf, pdf.contains("860000000000001"));
            // Picks the value to look for in the PDF. That is the first cell, except for moto
            // hours, whose first cell "0" would match almost any text. Its row splits into "0",
            // the date and "08:00:00", so index 2, the time, is taken instead.
            String first = expected.get(type).split(" \\| ")[expected.get(type).startsWith("0 |") ? 2 : 0];
            // a date and time may wrap in its table cell
            for (String part : first.split(" ")) assertTrue(type + " " + part + ": " + pdf, pdf.contains(part));
        }

        // the files tab lists the fourteen files
        RecyclerView fileList = filesList(screen);
        // The list fills in asynchronously, so the count is polled rather than read once.
        waitFor(() -> fileList.getAdapter().getItemCount() == 14);
    }

    /**
     * The movement report as CSV and XLSX, Car stopped today after yesterday's trips: a movement row
     * keeps its columns (no coordinates, then its average speed), each day's distance sums that
     * day's rows alone.
     */
    @Test
    public void aMovementCsvKeepsItsColumnsAndTotalsEachDayAlone() throws Exception {
        // Gives the tracker with this code a point at rest today, so Car has a day today after
        // yesterday's trips and a second day total.
        assertEquals("ok", HttpTools.HttpsGetRequest(WebApi.getHttpsApiDomainPath(context)
                + "/_admin/move?code=20000000000000000000001&lat=55.7601&lon=37.6250&speed=0", ""));
        MainReportActivity screen = openReports();
        // The CSV is read in CP1251, the same encoding as the windows-1251 used by later tests.
        List<String> lines = Files.readAllLines(build(screen, typesTab(screen), Report.ReportType.MOVEMENT, Report.FORMAT_CSV).toPath(),
                java.nio.charset.Charset.forName("CP1251"));
        List<String[]> csv = new ArrayList<>();
        int movements = 0;
        for (String line : lines) {
            // The limit of -1 keeps trailing empty fields. Without it, an empty last column would
            // be dropped, and fields[4] or fields[5] could go out of range.
            String[] fields = line.split(";", -1);
            csv.add(fields);
            // Column 3 names the row kind. A movement row has an empty column 4, where coordinates
            // would be, and a column 5 with exactly two decimals, such as "42.50".
            if (fields.length > 3 && fields[3].equals("Movement")) {
                movements++;
                assertEquals(line, "", fields[4]);
                assertTrue(line, fields[5].matches("\\d+\\.\\d\\d"));
            }
        }
        assertTrue(lines.toString(), movements > 0);
        List<String[]> xlsx = new ArrayList<>();
        // XLSX rows are split back into cells, and the trailing " | " leaves one empty final
        // field.
        for (String row : xlsxRows(build(screen, typesTab(screen), Report.ReportType.MOVEMENT, Report.FORMAT_XLSX))) xlsx.add(row.split(" \\| ", -1));
        // more day totals than trackers: Car's today follows its yesterday
        assertTrue(dayTotals(csv) > 2);
        // More than two totals means Car has totals for both days as well as Phone's.
        assertTrue(dayTotals(xlsx) > 2);
    }

    /** Checks that each day's distance is the sum of that day's rows (column 6); how many day totals there are. */
    private static int dayTotals(List<String[]> rows) {
        // Keeps a running sum of column 6 over Movement and Stop rows, and resets it after each
        // "Distance per day, km" row. For example, rows of 1.2 and 3.4 km need a total of 4.6,
        // within 0.05. The length check comes first, so row[3] is read only on rows long enough.
        double day = 0;
        int totals = 0;
        for (String[] row : rows) {
            if (row.length > 6 && (row[3].equals("Movement") || row[3].equals("Stop"))) day += Double.parseDouble(row[6]);
            if (row[0].equals("Distance per day, km")) {
                assertEquals(String.join(";", row), day, Double.parseDouble(row[1]), 0.05);
                day = 0;
                totals++;
            }
        }
        return totals;
    }

    private Commons.DeviceInfo tracker(String name) {
        // The first tracker whose name matches; null if none does, which later calls do not guard
        // against.
        for (Commons.DeviceInfo device : com.app.rtt.journal.JournalViewModel.getDevices(context))
            if (device.GetDeviceName().equals(name)) return device;
        return null;
    }

    /** The tracker's track of yesterday and today from the server. */
    private ReportViewModel.TrackData track(String name) {
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_MONTH, -1);
        // Loads tracks from one day back until now for the one tracker, and returns the single
        // track.
        return ReportMethods.loadTracks(context, Arrays.asList(tracker(name)), start, Calendar.getInstance(), null, "test", false).get(0);
    }

    /** A track of the tracker made of the points of a track reply. */
    private ReportViewModel.TrackData track(String name, String reply) {
        // Both ends of the period are now, and the points come from parsing the JSON reply.
        ReportViewModel.TrackData track = new ReportViewModel.TrackData(Calendar.getInstance(), Calendar.getInstance());
        track.setTracker(tracker(name));
        track.getTrackPoints().addAll(DeviceModel.fromGson(context, reply));
        return track;
    }

    /** A tracker whose track lacks the engine port is left out of the moto-hours rows; the trackers after it still get theirs. */
    @Test
    public void motoHoursSkipOnlyTheTrackWithoutTheEnginePort() {
        // Two points of Phone at speed 40, two minutes apart, with no engine field at all.
        ReportViewModel.TrackData noEngine = track("Phone", "[{\"lat\":55.72,\"lng\":37.57,\"d\":\"" + yesterday + "\",\"t\":\"08:00:00\",\"speed\":40},"
                + "{\"lat\":55.721,\"lng\":37.571,\"d\":\"" + yesterday + "\",\"t\":\"08:02:00\",\"speed\":40}]");
        ReportViewModel.TrackData car = track("Car");
        HashMap<Commons.DeviceInfo, List<ReportViewModel.MotoRow>> rows = new HashMap<>();
        // The default moto-hours report is taken from the list by enum ordinal. The track the
        // report skips comes back in getTracks(), while Car's rows are keyed by its DeviceInfo,
        // and the first row begins yesterday.
        ReportViewModel.ReportResult result = ReportMethods.createMotoReport(context,
                ReportViewModel.getDefaultReports(context).get(Report.ReportType.MOTO_HOURS.ordinal()), Arrays.asList(noEngine, car), rows, "test", false);
        assertEquals(Arrays.asList(noEngine), result.getTracks());
        assertNotNull(rows.toString(), rows.get(car.getTracker()));
        assertEquals(yesterday, rows.get(car.getTracker()).get(0).getBeginDate());
    }

    /** The parameters report on a change of more than 10 % of fuel, where a point of the track lacks fuel: the changes are still found. */
    @Test
    public void aParamsChangeReportGoesOnPastAPointWithoutTheParameter() {
        Report report = ReportViewModel.getDefaultReports(context).get(Report.ReportType.PARAMS.ordinal());
        report.put("param_field_name", "fuel");
        // An empty maximum, so only the deviation of 10 % applies.
        report.put("param_max_value", "");
        report.put("param_deviation", "10");
        // The template takes the minute and an optional fuel field. It gives points at 08:00 with
        // fuel 50, 08:02 with no fuel, 08:04 with 50 and 08:06 with 60. The step from 50 to 60 is
        // 20 % of 50, above 10 %, so the last row must be 08:06 with 60.
        String point = "{\"lat\":55.72,\"lng\":37.57,\"d\":\"" + yesterday + "\",\"t\":\"08:0%d:00\"%s}";
        ReportViewModel.TrackData car = track("Car", "[" + String.format(point, 0, ",\"fuel\":50") + "," + String.format(point, 2, "") + ","
                + String.format(point, 4, ",\"fuel\":50") + "," + String.format(point, 6, ",\"fuel\":60") + "]");
        HashMap<Commons.DeviceInfo, List<ReportViewModel.ParamRow>> rows = new HashMap<>();
        assertTrue(ReportMethods.createParamReport(context, report, Arrays.asList(car), rows, "test", false).isSuccess());
        ReportViewModel.ParamRow last = rows.get(car.getTracker()).get(rows.get(car.getTracker()).size() - 1);
        assertEquals("08:06:00", last.getTime());
        assertEquals(60, last.getParamValue(), 0);
    }

    /** Phone, which has no geofence, drives into Car's Home: the geozone report for both checks Phone against no zone of Car's. */
    @Test
    public void theGeozoneReportChecksEachTrackerAgainstItsOwnZones() throws Exception {
        // Puts the tracker with this code at rest at those coordinates today; the docstring ties
        // this to Phone reaching Car's Home.
        assertEquals("ok", HttpTools.HttpsGetRequest(WebApi.getHttpsApiDomainPath(context)
                + "/_admin/move?code=20000000000000000000002&lat=55.7601&lon=37.6250&speed=0", ""));
        MainReportActivity screen = openReports();
        List<String> rows = xlsxRows(build(screen, typesTab(screen), Report.ReportType.GEOZONE, Report.FORMAT_XLSX));
        assertTrue(rows.toString(), hasRow(rows, "Home | Entry | 09:08:00 | "));
        // Remembers the last IMEI header seen. Every Home row must lie under Car's header, IMEI
        // 860000000000001, which the events test below also matches to Car.
        String imei = "";
        for (String row : rows) {
            if (row.startsWith("IMEI: ")) imei = row;
            if (row.startsWith("Home | ")) assertTrue(rows.toString(), imei.startsWith("IMEI: 860000000000001"));
        }
    }

    /** With Russian chosen the PDF holds the report's Cyrillic captions in the shipped font, no font error printed. */
    @Test
    public void aReportInRussianWritesItsCyrillicCaptionsToThePdf() throws Exception {
        // Language value "2" selects Russian; commit() stores it before the screen opens.
        settings.edit().putString("pref_language", "2").commit();
        java.io.ByteArrayOutputStream errors = new java.io.ByteArrayOutputStream();
        java.io.PrintStream stderr = System.err;
        // Captures standard error with autoflush on; the finally block restores it even when an
        // assertion fails.
        System.setErr(new java.io.PrintStream(errors, true));
        try {
            MainReportActivity screen = openReports();
            String pdf = pdfText(build(screen, typesTab(screen), Report.ReportType.MOVEMENT, Report.FORMAT_PDF));
            assertTrue(pdf, pdf.contains("Отчёт по движению"));
            assertTrue(pdf, pdf.contains("Трекер: Car"));
        } finally {
            System.setErr(stderr);
        }
        // Checked after the stream is restored, so a failure message is printed normally.
        assertTrue(errors.toString(), !errors.toString().contains("arial.ttf"));
    }

    /** An events report set up on the saved tab with a file for each tracker: Car's and Phone's CSV each hold all their events, both listed. */
    @Test
    public void anEventsReportWithAFileForEachTrackerWritesEveryTrackersEvents() throws Exception {
        // The controller is kept so the screen can be stopped while the form is open and brought
        // back afterwards.
        ActivityController<MainReportActivity> controller = Robolectric.buildActivity(MainReportActivity.class,
                new Intent(context, MainReportActivity.class).setPackage(context.getPackageName())).setup();
        MainReportActivity screen = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        // Tab 1 is the saved reports tab.
        Shown.tap(((TabLayout) screen.findViewById(R.id.tab_layout)).getTabAt(1).view);
        shadowOf(Looper.getMainLooper()).idle();
        ReportFragment saved = reportsTab(screen, ReportFragment.MODE_SAVED);
        Shown.tap(saved.requireView().findViewById(R.id.report_create_button));
        // Robolectric records the started activity without launching it, so the test builds the
        // form itself from that intent.
        Intent create = shadowOf(screen).getNextStartedActivity();
        // Stops the screen while the form is in front, as in the app; the restart and resume later
        // bring it back to the saved list.
        controller.pause().stop();
        CreateReportActivity form = Robolectric.buildActivity(CreateReportActivity.class, create).setup().get();
        Shown.type(form.findViewById(R.id.report_name_edit), "Events per tracker");
        // The type spinner's positions follow the enum ordinals, and the format spinner's follow
        // the format constants.
        Shown.pick(form.findViewById(R.id.report_type_spinner), Report.ReportType.EVENTS.ordinal());
        Shown.pick(form.findViewById(R.id.report_file_format_spinner), Report.FORMAT_CSV);
        Shown.check(form.findViewById(R.id.report_per_tracker_check), true);
        Shown.tap(form.findViewById(R.id.report_save_button));
        // The form finishes once the report has been saved.
        waitFor(form::isFinishing);
        controller.restart().resume();
        RecyclerView list = saved.requireView().findViewById(R.id.report_list);
        // The new saved report must be the only entry.
        waitFor(() -> list.getAdapter().getItemCount() == 1);

        List<File> files = build(screen, saved, 0, Report.FORMAT_CSV);
        // With a file for each tracker, the one build writes two files.
        assertEquals(files.toString(), 2, files.size());
        for (File file : files) {
            String csv = new String(Files.readAllBytes(file.toPath()), "windows-1251");
            // A file is Car's when its name holds Car's IMEI; otherwise it is taken as Phone's.
            boolean car = file.getName().contains("860000000000001");
            assertTrue(csv, csv.startsWith("Events report Period: ") && csv.contains("Tracker: " + (car ? "Car" : "Phone")));
            // Car's file holds the Home entry, and Phone's must not mention Home at all.
            assertTrue(csv, car ? csv.contains("Entered a geofence;Entered Home;09:08:00;") : !csv.contains("Entered Home"));
            // Counts event rows: two fields, then a time as hh:mm:ss, then anything. Each file
            // needs more than one.
            long rows = Arrays.stream(csv.split("\n")).filter(line -> line.matches("[^;]*;[^;]*;\\d\\d:\\d\\d:\\d\\d;.*")).count();
            assertTrue(csv, rows > 1);
        }
        // the files tab lists both, newest first
        filesList(screen);
        ReportViewModel model = new ViewModelProvider(screen).get(ReportViewModel.class);
        Set<String> paths = files.stream().map(File::getAbsolutePath).collect(Collectors.toSet());
        // The two newest entries must be these two files, compared as sets so their order between
        // themselves does not matter.
        waitFor(() -> model.getFiles().getValue() != null && model.getFiles().getValue().size() >= 2
                && paths.equals(model.getFiles().getValue().subList(0, 2).stream().map(ReportFile::getFilePath).collect(Collectors.toSet())));
    }

    /** A fuel report of Car and of Phone, whose fuel sensor reads 0 all along: Car's rows, and Phone's header without rows or footer. */
    @Test
    public void aFuelReportWritesATrackerWhoseSensorReadsZeroWithoutRows() throws Exception {
        // Sets the server's nofuel key to the tracker code; the finally block clears it with an
        // empty value.
        String admin = WebApi.getHttpsApiDomainPath(context) + "/_admin/set?key=nofuel&value=";
        assertEquals("ok", HttpTools.HttpsGetRequest(admin + "20000000000000000000002", ""));
        try {
            MainReportActivity screen = openReports();
            List<String> rows = xlsxRows(build(screen, typesTab(screen), Report.ReportType.OIL, Report.FORMAT_XLSX));
            assertTrue(rows.toString(), hasRow(rows, yesterday + " | 09:02:00 | 61.6 | Refuel | "));
            // Finds Phone's header by the whole row text, trailing separator included.
            int phone = rows.indexOf("IMEI: 860000000000002 | ");
            assertTrue(rows.toString(), phone >= 0);
            // From Phone's header up to the next report title or the end, no row may start with a
            // date cell or with the Start volume footer.
            for (String row : rows.subList(phone, rows.size())) {
                if (row.startsWith("Fuel report")) break;
                assertTrue(rows.toString(), !row.matches("\\d{4}-\\d\\d-\\d\\d \\|.*") && !row.startsWith("Start volume"));
            }
        } finally {
            HttpTools.HttpsGetRequest(admin, "");
        }
    }

    /** A fuel report of Car and Phone in one XLSX: each tracker's chart plots its own rows, from the row under its column names. */
    @Test
    public void aFuelXlsxChartsEachTrackersOwnRows() throws Exception {
        MainReportActivity screen = openReports();
        File file = build(screen, typesTab(screen), Report.ReportType.OIL, Report.FORMAT_XLSX);
        // The text of the first column header cell, used to locate each tracker's table.
        String columns = context.getResources().getStringArray(R.array.report_oil_sensor_col_header)[0];
        try (XSSFWorkbook workbook = new XSSFWorkbook(new FileInputStream(file))) {
            XSSFSheet sheet = workbook.getSheetAt(0);
            List<Integer> tables = new ArrayList<>();
            for (Row row : sheet)
                if (row.getCell(0) != null && row.getCell(0).toString().equals(columns)) tables.add(row.getRowNum() + 1);
            List<Integer> charted = new ArrayList<>();
            // For each series of each chart's first line chart, takes both the category and the
            // value range. For example, "Sheet!$A$5:$A$9" becomes "$A$5:$A$9", whose first row is
            // 4.
            for (XSSFChart chart : sheet.getDrawingPatriarch().getCharts())
                for (CTLineSer series : chart.getCTChart().getPlotArea().getLineChartArray(0).getSerArray())
                    for (String range : new String[]{series.getCat().getNumRef().getF(), series.getVal().getNumRef().getF()})
                        charted.add(CellRangeAddress.valueOf(range.substring(range.indexOf('!') + 1)).getFirstRow());
            assertEquals(2, tables.size());
            // Both ranges of the first chart must start at the first table and both ranges of the
            // second chart at the second.
            assertEquals(Arrays.asList(tables.get(0), tables.get(0), tables.get(1), tables.get(1)), charted);
        }
        assertTrue(file.delete()); // the files tab of another case lists only its own files
    }

    /** Yesterday's events of Car and Phone, a CSV for each tracker: each file names the day of its events. */
    @Test
    public void anEventsReportOfOneDayNamesTheDayInEachTrackersFile() throws Exception {
        // Built directly on the application, with no screen or form involved.
        ReportViewModel model = new ReportViewModel((android.app.Application) context);
        Report report = ReportViewModel.getDefaultReports(context).get(Report.ReportType.EVENTS.ordinal());
        report.setFileFormat(Report.FORMAT_CSV);
        // With save type 1 the test expects a separate file for each tracker, two in all.
        report.setSaveReportType(1);
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -1);
        // The same Calendar as start and stop gives a period of one day, yesterday.
        model.buildReport(report, Arrays.asList(tracker("Car"), tracker("Phone")), day, day);
        waitFor(() -> model.getWorkerResult().getValue().getInt("result") != ReportViewModel.RESULT_RUNNING);
        // Only this build has written into this test's folder, so every file listed is one of its
        // two.
        File[] files = new File(folder, "Reports").listFiles();
        assertEquals(2, files.length);
        for (File file : files) {
            String csv = new String(Files.readAllBytes(file.toPath()), "windows-1251");
            // The Date line must stand on its own line, holding yesterday.
            assertTrue(csv, csv.contains("\nDate: " + yesterday + "\n"));
            assertTrue(file.delete()); // the files tab of another case lists only its own files
        }
    }

    @Test
    public void aPeriodWithoutPointsWritesNoFile() throws Exception {
        // The same direct path, for a day a week back.
        ReportViewModel model = new ReportViewModel((android.app.Application) context);
        Report report = ReportViewModel.getDefaultReports(context).get(Report.ReportType.MOVEMENT.ordinal());
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -7);
        // The first two trackers of the device list, over a single day.
        model.buildReport(report, com.app.rtt.journal.JournalViewModel.getDevices(context).subList(0, 2), day, day);
        waitFor(() -> model.getWorkerResult().getValue().getInt("result") != ReportViewModel.RESULT_RUNNING);
        assertEquals(ReportViewModel.RESULT_NO_DATA, model.getWorkerResult().getValue().getInt("result"));
        // No data means no file: the Reports directory is either absent or empty.
        assertTrue(new File(folder, "Reports").list() == null || new File(folder, "Reports").list().length == 0);
    }
}
