/*
 * Exercises GeoZone against the service reached through WebApi and HttpTools, with /_admin
 * endpoints used to reset data and read what was stored. Before each test the data is reset and
 * the demo credentials are written to default preferences. load starts getZoneFromServer and runs
 * the main looper until the callback reports a code. alarmWhen polls the admin alarm record until
 * a key has the expected value, since saves reach the service only after the calls return. The
 * codes checked are 1 for the account's own tracker, 3 for a friend's tracker and the demo
 * tracker, and 2 for an unknown code.
 */
package com.app.rtt.Geofences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.test.core.app.ApplicationProvider;

import com.lib.customtools.HttpTools;
import com.lib.customtools.WebApi;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Geofences: a zone of Car is saved with its name and alarm rule and read back; the
 * tracker's on/off rules are saved; a friend's tracker and the demo tracker are refused.
 */
@RunWith(RobolectricTestRunner.class)
public class GeoZoneTest {
    private static final String CAR = "20000000000000000000001";
    private final Context context = ApplicationProvider.getApplicationContext();

    private String server(String path) {
        return HttpTools.HttpsGetRequest(WebApi.getHttpsApiDomainPath(context) + path, "");
    }

    @Before
    public void login() {
        // The reset must answer "ok" before credentials are stored, so each test starts from the
        // same server data.
        assertEquals("ok", server("/_admin/reset"));
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("pref_lgt_login", "demo@example.com")
                .putString("pref_lgt_passwd", "demo").commit();
    }

    /**
     * Polls up to 200 times at 50 ms, about 10 s, idling the main looper so a callback posted
     * there can run; -1 comes back if no callback came.
     */
    private int load(GeoZone zone, String code) throws InterruptedException {
        int[] result = {-1};
        zone.getZoneFromServer(code, r -> result[0] = r);
        for (int i = 0; i < 200 && result[0] == -1; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result[0];
    }

    private JSONObject alarmWhen(String key, String value) throws Exception {
        JSONObject alarm = null;
        // Up to 200 reads 50 ms apart; the last record read is returned even if it never matched,
        // so the caller's assertion reports the mismatch.
        for (int i = 0; i < 200; i++, Thread.sleep(50))
            if ((alarm = new JSONObject(server("/_admin/alarm?code=" + CAR))).getString(key).equals(value)) break;
        return alarm;
    }

    @Test
    public void savedZoneAndRulesAreReadBack() throws Exception {
        GeoZone zone = new GeoZone(context);
        assertEquals(1, load(zone, CAR));
        assertEquals("Home", zone.getZoneName1());
        assertTrue(zone.getZone1().isAvailabe());
        assertFalse(zone.getZone2().isAvailabe());

        zone.setZoneName2("Office");
        zone.setAlarmZoneOn2(1);
        zone.setAlarmZoneType2(5);
        zone.setTrackerTurnOn(1);
        zone.setTrackerTypeOn(2);
        zone.setTrackerTimeOff(30);
        // Zone 2 is saved with four coordinates; the read-back below returns the first as getLeft
        // and the last as getBottom.
        zone.saveZone(CAR, 2, 1, new GeoZone.ZoneD(55.80, 55.79, 37.50, 37.52), "Office");
        zone.saveAllSettings(CAR);
        // The wait keys on time_off, set through saveAllSettings, before the zone and on/off
        // fields are checked.
        JSONObject alarm = alarmWhen("time_off", "30");
        assertEquals("1", alarm.getString("listZONE_tzone2"));
        assertEquals("1", alarm.getString("ListON_onoff"));

        GeoZone again = new GeoZone(context);
        assertEquals(1, load(again, CAR));
        assertEquals("Office", again.getZoneName2());
        assertEquals(1, again.getAlarmZoneOn2());
        assertEquals(5, again.getAlarmZoneType2());
        assertEquals(55.80, again.getZone2().getLeft(), 1e-6);
        assertEquals(37.52, again.getZone2().getBottom(), 1e-6);
        assertEquals(1, again.getTrackerTurnOn());
        assertEquals(30, again.getTrackerTimeOff());

        // a zone saved as zeros is deleted
        again.saveZone(CAR, 2, 1, new GeoZone.ZoneD(), "");
        assertEquals("", alarmWhen("zone2", "").getString("zone2"));
    }

    @Test
    public void zonesOfAFriendsOrTheDemoTrackerMayNotBeChanged() throws Exception {
        assertEquals(3, load(new GeoZone(context), "20000000000000000000004"));
        assertEquals(3, load(new GeoZone(context), GeoZone.robotCode));
        assertEquals(2, load(new GeoZone(context), "99999999999999999999999"));
        // stopLoad drops an answer still on its way
        GeoZone zone = new GeoZone(context);
        int[] result = {-1};
        zone.getZoneFromServer(CAR, r -> result[0] = r);
        // stopLoad right after the request: after 20 idles, about 1 s, the callback has not run
        // and getResultCode is still 0.
        zone.stopLoad();
        for (int i = 0; i < 20; i++, Thread.sleep(50)) shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-1, result[0]);
        assertEquals(0, zone.getResultCode());
    }
}
