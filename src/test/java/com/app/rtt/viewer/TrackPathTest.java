/*
 * Tests TrackPath against the server with the demo account logged in and its trackers paid, each
 * test starting from a reset. Tracks are asked for yesterday, because an unpaid tracker has
 * today's track only. pref_app_folder points at a JUnit temporary folder, so each test's track
 * cache starts empty. Calls that answer through a callback on the main looper are awaited by
 * polling a one-element box.
 */
package com.app.rtt.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.test.core.app.ApplicationProvider;

import com.lib.customtools.HttpTools;
import com.lib.customtools.WebApi;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Tracks: a day's track of Car is loaded from the stand-in server, cached under the app
 * folder and read back from the cache; deleting points removes them on the server; parkings and the
 * days with data come from the stored points.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackPathTest {
    private static final String CAR = "20000000000000000000001";
    private final Context context = ApplicationProvider.getApplicationContext();
    private final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
    /**
     * JUnit creates a fresh folder for each test and deletes it afterwards; it becomes the app
     * folder, so no cached track survives between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String server(String path) {
        return HttpTools.HttpsGetRequest(WebApi.getHttpsApiDomainPath(context) + path, "");
    }

    @Before
    public void login() throws Exception {
        assertEquals("ok", server("/_admin/reset"));
        Paid.demo(context); // an unpaid tracker has today's track only
        settings.edit().putString("pref_lgt_login", "demo@example.com").putString("pref_lgt_passwd", "demo")
                .putString("pref_app_folder", folder.getRoot().getAbsolutePath()).commit();
    }

    /**
     * Calendar.add rolls across month ends, so on the first of a month this gives the previous
     * month's last day.
     */
    private static TrackPath.TrackParams yesterday() {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -1);
        TrackPath.TrackParams params = new TrackPath.TrackParams();
        params.setDate(List.of(day));
        return params;
    }

    /**
     * Locale.US keeps the formatted date in ASCII digits whatever the default locale is.
     */
    private static String ymd(Calendar c) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getTime());
    }

    /** Runs a request that answers on the main looper and waits for it. */
    private <T> T await(Object[] box) throws InterruptedException {
        // Up to 200 waits of 50 ms, about 10 seconds. On a timeout it returns null instead of
        // throwing. The cast is unchecked, so a wrong type fails only where the caller uses the
        // value.
        for (int i = 0; i < 200 && box[0] == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        @SuppressWarnings("unchecked") T value = (T) box[0];
        return value;
    }

    @Test
    public void dayTrackIsLoadedCachedAndReadFromTheCache() throws Exception {
        TrackPath.TrackParams params = yesterday();
        TrackPath.TrackInfo info = new TrackPath.TrackInfo();
        boolean[] ended = new boolean[1];
        // The fifth argument decides the source: this test expects true to accept the cached day
        // and false to ask the server. The callback reports true once the load has ended.
        TrackPath.TrackPoints track = TrackPath.getTrack(context, CAR, params, info, true, e -> ended[0] = e);
        assertTrue(ended[0]);
        assertEquals(60, track.getPoints().size());
        assertEquals(60, info.getAllPoint());
        assertEquals(CAR, info.getCode());
        assertTrue(info.getAllDistance() > 1);
        assertEquals("0", info.getMinSpeed());
        // The cache must exist right after the first load, and readCache must return exactly the
        // server's answer.
        assertTrue(TrackPath.cacheExist(context, params, CAR, 60_000));
        assertEquals(track.getServerAnswer(), TrackPath.readCache(context, params, CAR));

        // the day is gone on the server: the cache still has it, the server no more
        Object[] reply = new Object[1];
        // ALL with id 0 deletes the whole day; 1000 is the reply expected on success.
        TrackPath.deletePoints(context, CAR, ymd(params.getDate().get(0)), 0, TrackPath.DeletePointType.ALL, r -> reply[0] = r);
        assertEquals("1000", await(reply));
        assertEquals(60, TrackPath.getTrack(context, CAR, params, new TrackPath.TrackInfo(), true, null).getPoints().size());
        assertEquals(0, TrackPath.getTrack(context, CAR, params, new TrackPath.TrackInfo(), false, null).getPoints().size());
    }

    @Test
    public void deletedPointIsGoneFromTheServerAndTheNextLoad() throws Exception {
        TrackPath.TrackParams params = yesterday();
        // A null TrackInfo is accepted, and false makes the load go to the server.
        TrackPath.TrackPoint first = TrackPath.getTrack(context, CAR, params, null, false, null).getPoints().get(0);
        long id = first.getModel().getId();
        Object[] reply = new Object[1];
        TrackPath.deletePoints(context, CAR, first.getModel().getDate(), id, TrackPath.DeletePointType.SINGLE, r -> reply[0] = r);
        assertEquals("1000", await(reply));

        // The comma after the id keeps a short id from matching a longer one; for example, id 1
        // would otherwise also match id 10.
        assertFalse(server("/_admin/track?code=" + CAR).contains("\"id\":" + id + ","));
        ArrayList<TrackPath.TrackPoint> again = TrackPath.getTrack(context, CAR, params, null, false, null).getPoints();
        // 59 is the day's 60 points minus the one deleted.
        assertEquals(59, again.size());
        for (TrackPath.TrackPoint p : again) assertTrue(p.getModel().getId() != id);
    }

    @Test
    public void parkingAndDaysWithDataComeFromTheStoredPoints() throws Exception {
        TrackPath.TrackParams params = yesterday();
        // Thresholds of 10 and 30 bracket the one 20-minute stop at 08:40: with 10 the stop counts
        // as a parking, with 30 it is too short and none is found.
        params.setTimePark(10);
        ArrayList<TrackPath.ParkPoint> parks = TrackPath.getPark(context, CAR, params);
        assertEquals(1, parks.size());
        assertEquals(20, parks.get(0).getMinutes());
        assertTrue(parks.get(0).getStart().endsWith("08:40:00"));

        Object[] days = new Object[1];
        TrackPath.getDates(context, List.of(CAR), d -> days[0] = d);
        List<Calendar> dates = await(days);
        assertNotNull(dates);
        // The first date with data must be yesterday, the day the track was loaded for.
        assertEquals(ymd(params.getDate().get(0)), ymd(dates.get(0)));
        // a period longer than the stop finds none
        params.setTimePark(30);
        assertEquals(0, TrackPath.getPark(context, CAR, params).size());
        // The stored points are not filtered by the parking threshold, so all 60 points still come
        // back as a JSON array.
        assertEquals(60, new JSONArray(TrackPath.loadTracks(context, CAR, params)).length());
    }
}
