package com.app.rtt.Geofences;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.app.rtt.viewer.Commons;
import com.lib.customtools.HttpTools;
import com.lib.customtools.WebApi;
import com.lib.logger.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Polygon;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The four geofences of a tracker and its on/off rules as the server keeps them
 * (viewer4_get_alarm.php): each zone a rectangle with a name, an alarm switch (1 on, 2 off) and an
 * alarm type (2 e-mail, 3 SMS, 4 log, 5 Telegram, 6 Viber, 7 VK, 8 MAX); the tracker is switched on
 * or off when it enters or leaves zones (ListON..., ListOFF..., ListSLEEP..., time_off).
 * saveZone (tracker_saveZone.php) stores one zone, saveAllSettings (viewer_set_alarm.php) the rules.
 */
public class GeoZone {
    private static final String Tag = "RTTViewer_GeoZone";
    /** The demo tracker: its zones are shown but may not be changed (result "003"). */
    public static final String robotCode = "86456123453142658763587";

    private final Context context;
    /** Requests one after the other, so a zone is saved before the settings that follow it. */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /** Incremented by stopLoad: a load started before it reports nothing. */
    private volatile int loadId;
    /** Of the last load: 1 loaded, 2 error, 3 the tracker's zones may not be changed, 4 no answer; 0 none yet. */
    private int resultCode;

    private ZoneD zone1 = new ZoneD(), zone2 = new ZoneD(), zone3 = new ZoneD(), zone4 = new ZoneD();
    private String zoneName1 = "", zoneName2 = "", zoneName3 = "", zoneName4 = "";
    private int alarmZoneOn1 = 2, alarmZoneOn2 = 2, alarmZoneOn3 = 2, alarmZoneOn4 = 2;
    private int alarmZoneType1 = 2, alarmZoneType2 = 2, alarmZoneType3 = 2, alarmZoneType4 = 2;
    private int stateObjectZone1, stateObjectZone2, stateObjectZone3, stateObjectZone4;
    private int trackerTurnOn = 2, trackerTypeOn = 2, trackerTurnOff = 2, trackerTypeOff = 2, trackerSleep = 2, trackerSleepType = 2, trackerTimeOff;

    /**
     * A zone rectangle: left and right are its north and south latitudes, top and bottom its west
     * and east longitudes (a point is inside when right &lt; lat &lt; left and top &lt; lon &lt;
     * bottom). The server gives it as "left;right;top;bottom"; all zero = no zone.
     */
    public static class ZoneD {
        private double left, right, top, bottom;

        public ZoneD() {
        }

        public ZoneD(double left, double right, double top, double bottom) {
            set(left, right, top, bottom);
        }

        public void set(double left, double right, double top, double bottom) {
            this.left = left;
            this.right = right;
            this.top = top;
            this.bottom = bottom;
        }

        public double getLeft() { return left; }
        public double getRight() { return right; }
        public double getTop() { return top; }
        public double getBottom() { return bottom; }

        /** The zone has an area. */
        public boolean isAvailabe() {
            return left != right && top != bottom;
        }

        String toServer() {
            return String.format(Locale.US, "%.6f;%.6f;%.6f;%.6f", left, right, top, bottom);
        }
    }

    /** The end of getZoneFromServer, on the main thread, with getResultCode(). */
    public interface OnZoneLoaded {
        void onLoaded(int result);
    }

    public GeoZone(Context context) {
        this.context = context.getApplicationContext();
    }

    /** The server's zones and rules of a tracker (blocking); "" when it could not be reached. */
    public static String getAlarm(Context context, String code) {
        Map<String, String> params = Commons.accountParams(context, null, null);
        params.put("code", code);
        String reply = HttpTools.get_https_post_response(context, WebApi.getAlarmPhpPath(context), params);
        return reply == null ? "" : reply;
    }

    /**
     * Loads the zones and rules of a tracker into this object; listener gets getResultCode() on
     * the main thread, unless stopLoad came first.
     */
    public void getZoneFromServer(String code, OnZoneLoaded listener) {
        final int id = loadId;
        executor.execute(() -> {
            String reply = getAlarm(context, code);
            new Handler(Looper.getMainLooper()).post(() -> {
                if (id != loadId) return;
                resultCode = parse(reply);
                if (listener != null) listener.onLoaded(resultCode);
            });
        });
    }

    /** Answers of loads already started are dropped. */
    public void stopLoad() {
        loadId++;
    }

    public int getResultCode() { return resultCode; }

    private int parse(String reply) {
        if (reply == null || reply.isEmpty()) return 4;
        try {
            if (reply.contains("\"result\":\"002\"") || reply.contains("\"result\":\"003\"")) {
                String result = new JSONArray(reply).getJSONObject(0).getString("result");
                return result.equals("003") ? 3 : 2;
            }
            JSONObject o = new JSONObject(reply);
            if (!o.optString("result").equals("001")) return 2;
            zone1 = zone(o, "zone1");
            zone2 = zone(o, "zone2");
            zone3 = zone(o, "zone3");
            zone4 = zone(o, "zone4");
            zoneName1 = o.optString("zone1_name");
            zoneName2 = o.optString("zone2_name");
            zoneName3 = o.optString("zone3_name");
            zoneName4 = o.optString("zone4_name");
            trackerTurnOn = number(o, "ListON_onoff", 2);
            trackerTypeOn = number(o, "ListON", 2);
            trackerTurnOff = number(o, "ListOFF_onoff", 2);
            trackerTypeOff = number(o, "ListOFF", 2);
            trackerSleep = number(o, "ListSLEEP_onoff", 2);
            trackerSleepType = number(o, "ListSLEEP", 2);
            trackerTimeOff = number(o, "time_off", 0);
            stateObjectZone1 = number(o, "listZONE_tzone1", 0);
            stateObjectZone2 = number(o, "listZONE_tzone2", 0);
            stateObjectZone3 = number(o, "listZONE_tzone3", 0);
            stateObjectZone4 = number(o, "listZONE_tzone4", 0);
            alarmZoneOn1 = number(o, "listZONE_onoff1", 2);
            alarmZoneOn2 = number(o, "listZONE_onoff2", 2);
            alarmZoneOn3 = number(o, "listZONE_onoff3", 2);
            alarmZoneOn4 = number(o, "listZONE_onoff4", 2);
            alarmZoneType1 = number(o, "ListNTF1", 2);
            alarmZoneType2 = number(o, "ListNTF2", 2);
            alarmZoneType3 = number(o, "ListNTF3", 2);
            alarmZoneType4 = number(o, "ListNTF4", 2);
            return 1;
        } catch (JSONException e) {
            Logger.i(Tag, "Get alarm json error: " + e.getMessage(), true);
            return 2;
        }
    }

    private static ZoneD zone(JSONObject o, String key) {
        String[] v = o.optString(key).split(";");
        try {
            if (v.length == 4)
                return new ZoneD(Double.parseDouble(v[0]), Double.parseDouble(v[1]), Double.parseDouble(v[2]), Double.parseDouble(v[3]));
        } catch (NumberFormatException ignored) {
        }
        return new ZoneD();
    }

    private static int number(JSONObject o, String key, int otherwise) {
        try {
            return Integer.parseInt(o.optString(key));
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    /** The rectangle around a drawn polygon's points. */
    public ZoneD getZoneFromPolygon(Polygon polygon) {
        double north = -90, south = 90, west = 180, east = -180;
        for (GeoPoint p : polygon.getActualPoints()) {
            north = Math.max(north, p.getLatitude());
            south = Math.min(south, p.getLatitude());
            west = Math.min(west, p.getLongitude());
            east = Math.max(east, p.getLongitude());
        }
        return polygon.getActualPoints().isEmpty() ? new ZoneD() : new ZoneD(north, south, west, east);
    }

    /**
     * Stores zone zoneNum (1-4) of a tracker: its rectangle (all zero deletes it), its name and
     * whether the tracker is inside it now (zoneIn 2) or not (1).
     */
    public void saveZone(String code, int zoneNum, int zoneIn, ZoneD zone, String name) {
        Map<String, String> params = Commons.accountParams(context, null, null);
        params.put("code", code);
        params.put("zone", String.valueOf(zoneNum));
        params.put("zonein", String.valueOf(zoneIn));
        params.put("value", (zone == null ? new ZoneD() : zone).toServer());
        params.put("name", name);
        executor.execute(() -> Logger.i(Tag, "Save zone " + zoneNum + ": "
                + HttpTools.get_https_post_response(context, WebApi.getTrackerSaveZonePhpPath(context), params), true));
    }

    /** Stores the alarm switches and types of the four zones and the tracker's on/off rules. */
    public void saveAllSettings(String code) {
        Map<String, String> params = Commons.accountParams(context, null, null);
        params.put("code", code);
        int[] on = {alarmZoneOn1, alarmZoneOn2, alarmZoneOn3, alarmZoneOn4};
        int[] type = {alarmZoneType1, alarmZoneType2, alarmZoneType3, alarmZoneType4};
        String[] names = {zoneName1, zoneName2, zoneName3, zoneName4};
        for (int i = 0; i < 4; i++) {
            params.put("listZONE_onoff" + (i + 1), String.valueOf(on[i]));
            params.put("ListNTF" + (i + 1), String.valueOf(type[i]));
            params.put("zone" + (i + 1) + "_name", names[i]);
        }
        params.put("ListON_onoff", String.valueOf(trackerTurnOn));
        params.put("ListON", String.valueOf(trackerTypeOn));
        params.put("ListOFF_onoff", String.valueOf(trackerTurnOff));
        params.put("ListOFF", String.valueOf(trackerTypeOff));
        params.put("ListSLEEP_onoff", String.valueOf(trackerSleep));
        params.put("ListSLEEP", String.valueOf(trackerSleepType));
        params.put("time_off", String.valueOf(trackerTimeOff));
        executor.execute(() -> Logger.i(Tag, "Save zone settings: "
                + HttpTools.get_https_post_response(context, WebApi.getZonePhpPath(context), params), true));
    }

    public ZoneD getZone1() { return zone1; }
    public void setZone1(ZoneD zone1) { this.zone1 = zone1; }
    public ZoneD getZone2() { return zone2; }
    public void setZone2(ZoneD zone2) { this.zone2 = zone2; }
    public ZoneD getZone3() { return zone3; }
    public void setZone3(ZoneD zone3) { this.zone3 = zone3; }
    public ZoneD getZone4() { return zone4; }
    public void setZone4(ZoneD zone4) { this.zone4 = zone4; }
    public String getZoneName1() { return zoneName1; }
    public void setZoneName1(String zoneName1) { this.zoneName1 = zoneName1; }
    public String getZoneName2() { return zoneName2; }
    public void setZoneName2(String zoneName2) { this.zoneName2 = zoneName2; }
    public String getZoneName3() { return zoneName3; }
    public void setZoneName3(String zoneName3) { this.zoneName3 = zoneName3; }
    public String getZoneName4() { return zoneName4; }
    public void setZoneName4(String zoneName4) { this.zoneName4 = zoneName4; }
    public int getAlarmZoneOn1() { return alarmZoneOn1; }
    public void setAlarmZoneOn1(int alarmZoneOn1) { this.alarmZoneOn1 = alarmZoneOn1; }
    public int getAlarmZoneOn2() { return alarmZoneOn2; }
    public void setAlarmZoneOn2(int alarmZoneOn2) { this.alarmZoneOn2 = alarmZoneOn2; }
    public int getAlarmZoneOn3() { return alarmZoneOn3; }
    public void setAlarmZoneOn3(int alarmZoneOn3) { this.alarmZoneOn3 = alarmZoneOn3; }
    public int getAlarmZoneOn4() { return alarmZoneOn4; }
    public void setAlarmZoneOn4(int alarmZoneOn4) { this.alarmZoneOn4 = alarmZoneOn4; }
    public int getAlarmZoneType1() { return alarmZoneType1; }
    public void setAlarmZoneType1(int alarmZoneType1) { this.alarmZoneType1 = alarmZoneType1; }
    public int getAlarmZoneType2() { return alarmZoneType2; }
    public void setAlarmZoneType2(int alarmZoneType2) { this.alarmZoneType2 = alarmZoneType2; }
    public int getAlarmZoneType3() { return alarmZoneType3; }
    public void setAlarmZoneType3(int alarmZoneType3) { this.alarmZoneType3 = alarmZoneType3; }
    public int getAlarmZoneType4() { return alarmZoneType4; }
    public void setAlarmZoneType4(int alarmZoneType4) { this.alarmZoneType4 = alarmZoneType4; }
    public void setStateObjectZone1(int stateObjectZone1) { this.stateObjectZone1 = stateObjectZone1; }
    public void setStateObjectZone2(int stateObjectZone2) { this.stateObjectZone2 = stateObjectZone2; }
    public void setStateObjectZone3(int stateObjectZone3) { this.stateObjectZone3 = stateObjectZone3; }
    public void setStateObjectZone4(int stateObjectZone4) { this.stateObjectZone4 = stateObjectZone4; }
    public int getTrackerTurnOn() { return trackerTurnOn; }
    public void setTrackerTurnOn(int trackerTurnOn) { this.trackerTurnOn = trackerTurnOn; }
    public int getTrackerTypeOn() { return trackerTypeOn; }
    public void setTrackerTypeOn(int trackerTypeOn) { this.trackerTypeOn = trackerTypeOn; }
    public int getTrackerTurnOff() { return trackerTurnOff; }
    public void setTrackerTurnOff(int trackerTurnOff) { this.trackerTurnOff = trackerTurnOff; }
    public int getTrackerTypeOff() { return trackerTypeOff; }
    public void setTrackerTypeOff(int trackerTypeOff) { this.trackerTypeOff = trackerTypeOff; }
    public void setTrackerSleep(int trackerSleep) { this.trackerSleep = trackerSleep; }
    public void setTrackerSleepType(int trackerSleepType) { this.trackerSleepType = trackerSleepType; }
    public int getTrackerTimeOff() { return trackerTimeOff; }
    public void setTrackerTimeOff(int trackerTimeOff) { this.trackerTimeOff = trackerTimeOff; }
}
