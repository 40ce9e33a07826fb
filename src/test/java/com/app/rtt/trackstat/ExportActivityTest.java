/*
 * Tests ExportActivity on a track that TrackPath.getTrack first loads and caches, the way
 * TrackFragment does. trackOfYesterday resets the server, makes the account paid and points the
 * app and export folders at a temporary directory. The activity then gets the tracker code and the
 * same params as JSON, so it exports that cached day. The first test picks each of the five types
 * in the spinner and checks every file for the first point's latitude, the last point's longitude
 * and a mark of its format, and then checks point counts, UTC times and feet. The second closes
 * the screen while an export is still running and checks that the file is still written but no
 * result AlertDialog comes up.
 */
package com.app.rtt.trackstat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.app.rtt.viewer.R;
import com.app.rtt.viewer.Shown;
import com.app.rtt.viewer.TrackPath;
import com.google.gson.Gson;
import com.lib.customtools.HttpTools;
import com.lib.customtools.WebApi;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Track export: ExportActivity, opened as TrackFragment opens it (code and the track
 * parameters as JSON), writes the cached track of yesterday as GPX, KML (LineString and gx:Track),
 * PLT and CSV, each file holding the track's points (times in ISO 8601 UTC, PLT altitudes in feet).
 */
@RunWith(RobolectricTestRunner.class)
public class ExportActivityTest {
    /**
     * Tracker code whose track is loaded and then passed to the activity under "code".
     */
    private static final String CAR = "20000000000000000000001";
    private final Context context = ApplicationProvider.getApplicationContext();
    /**
     * TemporaryFolder gives each test a fresh directory and deletes it afterwards, so exported
     * files from one test never satisfy the next one's checks.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Car's track of yesterday (params gets the day) loaded as TrackFragment loads it, which caches it; exports go to out. */
    private ArrayList<TrackPath.TrackPoint> trackOfYesterday(File out, TrackPath.TrackParams params) {
        // The reset makes the track of yesterday come from the server's initial data; both tests
        // expect 60 points from it.
        assertEquals("ok", HttpTools.HttpsGetRequest(WebApi.getHttpsApiDomainPath(context) + "/_admin/reset", ""));
        com.app.rtt.viewer.Paid.demo(context); // an unpaid tracker has today's track only
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // Login, app folder and export folder are stored as the app stores them. commit() writes
        // them before getTrack and the activity read them, and dir_text must later show the export
        // path.
        settings.edit().putString("pref_lgt_login", "demo@example.com").putString("pref_lgt_passwd", "demo")
                .putString("pref_app_folder", folder.getRoot().getAbsolutePath()).putString("pref_export_folder", out.getAbsolutePath())
                .putString("export_folder_tree", "content://com.android.externalstorage.documents/tree/primary%3AExport").commit();
        // Yesterday by the local calendar; Calendar.add rolls the month back as needed, so on the
        // 1st it gives the last day of the previous month.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -1);
        // setDate fills the caller's params object, which the caller then hands to the activity as
        // JSON, so the export asks for the same day that was cached.
        params.setDate(List.of(day));
        return TrackPath.getTrack(context, CAR, params, new TrackPath.TrackInfo(), true, null).getPoints();
    }

    @Test
    public void cachedTrackIsExportedInEveryFormat() throws Exception {
        File out = folder.newFolder("export");
        TrackPath.TrackParams params = new TrackPath.TrackParams();
        ArrayList<TrackPath.TrackPoint> points = trackOfYesterday(out, params);
        // The cached day holds 60 points; the file checks below count against this number.
        assertEquals(60, points.size());

        Intent intent = new Intent(context, ExportActivity.class).putExtra("code", CAR).putExtra("params", new Gson().toJson(params));
        ExportActivity export = Robolectric.buildActivity(ExportActivity.class, intent).setup().get();
        assertEquals(out.getAbsolutePath(), ((TextView) export.findViewById(R.id.dir_text)).getText().toString());
        // files and marks are indexed by spinner position: 0 GPX, 1 KML LineString, 2 KML
        // gx:Track, 3 PLT, 4 CSV. Only the first two characters of each name are typed (t0, t1,
        // ...), and the file the test then reads carries the extension the activity added.
        String[] files = {"t0.gpx", "t1.kml", "t2.kml", "t3.plt", "t4.csv"};
        String[] marks = {"<trkpt", "<coordinates>", "<gx:coord>", ", 20", "\n"};
        for (int type = 0; type < files.length; type++) {
            Shown.pick(export.findViewById(R.id.type_spinner), type);
            Shown.type(export.findViewById(R.id.filename_text), files[type].substring(0, 2));
            Shown.tap(export.findViewById(R.id.export_button));
            File file = new File(out, files[type]);
            // The export writes on another thread, so this polls for up to 10 s until the file is
            // non-empty, running main-looper tasks between rounds. If the file never appears,
            // readAllBytes below throws and the test fails.
            for (int i = 0; i < 200 && file.length() == 0; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            String text = new String(Files.readAllBytes(file.toPath()));
            assertTrue(files[type], text.contains(String.valueOf(points.get(0).getModel().getLatitude())));
            assertTrue(files[type], text.contains(String.valueOf(points.get(59).getModel().getLongitude())));
            // Each file must contain the mark listed for its type at the same index.
            assertTrue(files[type], text.contains(marks[type]));
        }
        String csv = new String(Files.readAllBytes(new File(out, "t4.csv").toPath()));
        // 60 points plus one more line give 61 pieces; String.split drops trailing empty strings,
        // so a final newline adds nothing to the count.
        assertEquals(61, csv.split("\n").length);
        String gpx = new String(Files.readAllBytes(new File(out, "t0.gpx").toPath()));
        // Splitting on "<trkpt" leaves one piece before the first point and one per point: 1 + 60
        // = 61.
        assertEquals(61, gpx.split("<trkpt").length);

        // GPX and KML times are ISO 8601 in UTC, PLT altitudes in feet as its header says
        com.app.rtt.viewer.DeviceModel first = points.get(0).getModel();
        // Truncating to whole seconds makes Instant.toString give the yyyy-MM-ddTHH:mm:ssZ form
        // with no fraction, which must appear in both GPX <time> and gx:Track <when>.
        String time = java.time.Instant.ofEpochMilli(first.getUtc()).truncatedTo(java.time.temporal.ChronoUnit.SECONDS).toString();
        assertTrue(gpx, gpx.contains("<time>" + time + "</time>"));
        String track = new String(Files.readAllBytes(new File(out, "t2.kml").toPath()));
        assertTrue(track, track.contains("<when>" + time + "</when>"));
        String plt = new String(Files.readAllBytes(new File(out, "t3.plt").toPath()));
        assertTrue(plt.contains("Altitude is in Feet") && first.getAltitude() > 0);
        // Feet are metres divided by 0.3048 and rounded; for example 100 m gives 328.08, which is
        // written as 328. The line must read lat, lon, 1, feet, then an empty field.
        assertTrue(plt, plt.contains(first.getLatitude() + ", " + first.getLongitude() + ", 1, " + Math.round(first.getAltitude() / 0.3048) + ",, "));
    }

    @Test
    public void anExportEndingAfterTheScreenIsClosedShowsNoResultOnIt() throws Exception {
        File out = folder.newFolder("export");
        TrackPath.TrackParams params = new TrackPath.TrackParams();
        // The same 60-point day is cached first, so the export started below has data to write.
        assertEquals(60, trackOfYesterday(out, params).size());
        Intent intent = new Intent(context, ExportActivity.class).putExtra("code", CAR).putExtra("params", new Gson().toJson(params));
        ActivityController<ExportActivity> screen = Robolectric.buildActivity(ExportActivity.class, intent).setup();
        Shown.type(screen.get().findViewById(R.id.filename_text), "closed");
        // performClick is called straight away and the looper is not idled, so the export is still
        // under way when the screen closes.
        Shown.shown(screen.get().findViewById(R.id.export_button)).performClick(); // no idle: the export is still running
        screen.get().getOnBackPressedDispatcher().onBackPressed();
        // Back press, then pause, stop and destroy, so the activity is gone before the export
        // finishes.
        screen.pause().stop().destroy();
        File file = new File(out, "closed.gpx");
        // Keeps waiting while the file is empty or the main looper has nothing queued, so the loop
        // ends once the file is written and the export's result has been posted. The cap is 200
        // rounds of 50 ms.
        for (int i = 0; i < 200 && (file.length() == 0 || shadowOf(Looper.getMainLooper()).isIdle()); i++) Thread.sleep(50); // written, its result posted
        // Runs the posted result against the destroyed activity; the assertions below check that
        // it wrote the file and showed no result dialog.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(file.length() > 0);
        // only the progress shown by the export button: no result dialog on the closed screen's window
        assertFalse(ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
    }
}
