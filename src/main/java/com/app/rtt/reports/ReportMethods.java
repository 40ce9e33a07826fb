package com.app.rtt.reports;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.preference.PreferenceManager;

import com.app.rtt.Geofences.GeoZone;
import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.DeviceModel;
import com.app.rtt.viewer.TrackPath;
import com.app.sqlwrapper.SQL_DataBaseManager;
import com.app.sqlwrapper.SQL_DataBaseWrapper;
import com.lib.customtools.CustomTools;
import com.lib.customtools.HttpTools;
import com.lib.customtools.WebApi;
import com.lib.logger.Logger;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Helpers that load track points for trackers, load geofence zone settings for trackers,
 * and load stat objects from the local database or the server.
 */
public class ReportMethods {

    public static List<ReportViewModel.TrackData> loadTracks(Context context, List<Commons.DeviceInfo> data, Calendar startCal, Calendar finishCal, String paramName, String TAG, boolean cancel) {
        List<ReportViewModel.TrackData> result = new ArrayList<>();
        Logger.v(TAG, "GetTrackPointsTask execute. Trackers count to load tracks: " + (data != null ? data.size() : "0"), true);
        Logger.v(TAG, "Start load time: " + System.currentTimeMillis(), false);
        for (int i = 0; i < data.size(); i++) {
            if (cancel) break;
            ReportViewModel.TrackData report = new ReportViewModel.TrackData(startCal, finishCal);
            Commons.DeviceInfo deviceInfo = data.get(i);
            report.setTracker(deviceInfo);
            String imei = deviceInfo.GetHideCode();
            String responseString = null;
            TrackPath.TrackInfo trackInfo = new TrackPath.TrackInfo();

            if (!imei.equals("")) {
                Logger.v(TAG, "Start load request time: " + System.currentTimeMillis(), false);
                if (!cancel)
                    responseString = TrackPath.loadTracks(context, imei, report.getTrackParams());
                Logger.v(TAG, "Stop load request time: " + System.currentTimeMillis(), false);
                Logger.d(TAG, "Track loaded. Request: " + responseString, false);
                if (responseString == null || responseString.isEmpty() || cancel) {
                    report.setResult(ReportViewModel.TrackData.RESULT_NO_END_DATA);
                    Logger.v(TAG, "Tracker waypoints for imei " + imei + " was loaded. Error of loading.", true);
                } else {
                    ArrayList<DeviceModel> trackPoints;
                    if (paramName == null || paramName.isEmpty())
                        trackPoints = DeviceModel.fromGson(context, responseString);
                    else
                        trackPoints = DeviceModel.fromGson(context, responseString, paramName);
                    // a single point at 0,0 means no real track data
                    if (trackPoints.size() == 1 && trackPoints.get(0).getLatitude() == 0.0 && trackPoints.get(0).getLongitude() == 0.0) {
                        trackPoints.clear();
                    }
                    Logger.v(TAG, "Tracker waypoints  for imei " + imei + " was loaded. Points count: " + (trackPoints != null ? trackPoints.size() : "null"), true);
                    report.getTrackInfoList().add(trackInfo);
                    if (trackPoints != null && trackPoints.size() > 1) {
                        report.setResult(ReportViewModel.TrackData.RESULT_OK);
                        report.getTrackPoints().addAll(trackPoints);
                    } else if (trackPoints == null) {
                        Logger.v(TAG, "Tracker waypoints  for imei " + imei + " loaded failure. No internet connection", true);
                        report.setResult(ReportViewModel.TrackData.RESULT_NO_INTERNET);
                    } else if (trackPoints.size() == 0) {
                        Logger.v(TAG, "Tracker waypoints  for imei " + imei + " is empty. ", true);
                        report.setResult(ReportViewModel.TrackData.RESULT_NO_TRACK);
                    }
                }
            }
            result.add(report);
        }
        Logger.v(TAG, "Stop load time: " + System.currentTimeMillis(), false);
        return result;
    }


    public static List<ReportViewModel.TrackerZones> loadGeoZones(Context context, final List<Commons.DeviceInfo> listTrackers, String TAG, boolean cancel) {

        List<ReportViewModel.TrackerZones> listTrackerZones = new ArrayList<>();

        for (final Commons.DeviceInfo tracker : listTrackers) {
            if (cancel) break;
            String responseString = null;
            if (!cancel)
                responseString = GeoZone.getAlarm(context, tracker.GetHideCode());
            GeoZone geoZone = new GeoZone(context);
            int flag = 1;
            if (responseString == null || responseString.equals("") || cancel)
                flag = 4;
            else {
                try {
                    GeoZone.ZoneD zone1 = null;
                    GeoZone.ZoneD zone2 = null;
                    GeoZone.ZoneD zone3 = null;
                    GeoZone.ZoneD zone4 = null;
                    String result;
                    if (responseString.contains("\"result\":\"002\"") || responseString.contains("\"result\":\"003\"")) {
                        result = new JSONArray(responseString).getJSONObject(0).getString("result");
                        Logger.i(TAG, "Get alarm failed: " + responseString, true);
                    } else {
                        JSONObject jsonObject = new JSONObject(responseString);
                        result = jsonObject.getString("result");
                    }
                    zone1 = new GeoZone.ZoneD();
                    zone2 = new GeoZone.ZoneD();
                    zone3 = new GeoZone.ZoneD();
                    zone4 = new GeoZone.ZoneD();
                    switch (result) {
                        case "001":
                            JSONObject jsonObject = new JSONObject(responseString);
                            if (!jsonObject.isNull("zone1")) {
                                String zoneStr = jsonObject.getString("zone1");
                                if (!zoneStr.equals("")) {
                                    String[] zoneArr = zoneStr.split(";");
                                    try {
                                        if (zoneArr.length == 4)
                                            zone1 = new GeoZone.ZoneD(Double.valueOf(zoneArr[0]),
                                                    Double.valueOf(zoneArr[1]),
                                                    Double.valueOf(zoneArr[2]),
                                                    Double.valueOf(zoneArr[3]));
                                    } catch (NumberFormatException e) {

                                        zone1 = new GeoZone.ZoneD();
                                    }
                                }

                            }
                            // geofence zone 1
                            geoZone.setZone1(zone1);
                            if (!jsonObject.isNull("zone2")) {
                                String zoneStr = jsonObject.getString("zone2");
                                if (!zoneStr.equals("")) {
                                    String[] zoneArr = zoneStr.split(";");
                                    try {
                                        if (zoneArr.length == 4)
                                            zone2 = new GeoZone.ZoneD(Double.valueOf(zoneArr[0]),
                                                    Double.valueOf(zoneArr[1]),
                                                    Double.valueOf(zoneArr[2]),
                                                    Double.valueOf(zoneArr[3]));
                                    } catch (NumberFormatException e) {
                                        zone2 = new GeoZone.ZoneD();
                                    }
                                }

                            }
                            // geofence zone 2
                            geoZone.setZone2(zone2);
                            if (!jsonObject.isNull("zone3")) {
                                String zoneStr = jsonObject.getString("zone3");
                                if (!zoneStr.equals("")) {
                                    String[] zoneArr = zoneStr.split(";");
                                    try {
                                        if (zoneArr.length == 4)
                                            zone3 = new GeoZone.ZoneD(Double.valueOf(zoneArr[0]),
                                                    Double.valueOf(zoneArr[1]),
                                                    Double.valueOf(zoneArr[2]),
                                                    Double.valueOf(zoneArr[3]));
                                    } catch (NumberFormatException e) {
                                        zone3 = new GeoZone.ZoneD();
                                    }
                                }

                            }
                            // geofence zone 3
                            geoZone.setZone3(zone3);
                            if (!jsonObject.isNull("zone4")) {
                                String zoneStr = jsonObject.getString("zone4");
                                if (!zoneStr.equals("")) {
                                    String[] zoneArr = zoneStr.split(";");
                                    try {
                                        if (zoneArr.length == 4)
                                            zone4 = new GeoZone.ZoneD(Double.valueOf(zoneArr[0]),
                                                    Double.valueOf(zoneArr[1]),
                                                    Double.valueOf(zoneArr[2]),
                                                    Double.valueOf(zoneArr[3]));
                                    } catch (NumberFormatException e) {
                                        zone4 = new GeoZone.ZoneD();
                                    }
                                }

                            }
                            // geofence zone 4
                            geoZone.setZone4(zone4);
                            if (!jsonObject.isNull("zone1_name"))
                                geoZone.setZoneName1(jsonObject.getString("zone1_name"));
                            if (!jsonObject.isNull("zone2_name"))
                                geoZone.setZoneName2(jsonObject.getString("zone2_name"));
                            if (!jsonObject.isNull("zone3_name"))
                                geoZone.setZoneName3(jsonObject.getString("zone3_name"));
                            if (!jsonObject.isNull("zone4_name"))
                                geoZone.setZoneName4(jsonObject.getString("zone4_name"));
                            if (!jsonObject.isNull("ListON_onoff")) {
                                String value = jsonObject.getString("ListON_onoff");
                                // on tracker
                                try {
                                    geoZone.setTrackerTurnOn(Integer.valueOf(value));
                                } catch (NumberFormatException e) {
                                    geoZone.setTrackerTurnOn(2);
                                }
                            }
                            if (!jsonObject.isNull("ListON")) {
                                String value = jsonObject.getString("ListON");
                                // type on tracker
                                try {
                                    geoZone.setTrackerTypeOn(Integer.valueOf(value));
                                } catch (NumberFormatException e) {
                                    geoZone.setTrackerTypeOn(2);
                                }
                            }
                            if (!jsonObject.isNull("ListOFF_onoff")) {
                                String value = jsonObject.getString("ListOFF_onoff");
                                // off tracker
                                try {
                                    geoZone.setTrackerTurnOff(Integer.valueOf(value));
                                } catch (NumberFormatException e) {
                                    geoZone.setTrackerTurnOff(2);
                                }

                            }
                            if (!jsonObject.isNull("ListOFF")) {
                                String value = jsonObject.getString("ListOFF");
                                // type off tracker
                                try {
                                    geoZone.setTrackerTypeOff(Integer.valueOf(value));
                                } catch (NumberFormatException e) {
                                    geoZone.setTrackerTypeOff(2);
                                }

                            }
                            if (!jsonObject.isNull("ListSLEEP_onoff")) {
                                String value = jsonObject.getString("ListSLEEP_onoff");
                                // sleep tracker
                                try {
                                    geoZone.setTrackerSleep(Integer.valueOf(value));
                                } catch (NumberFormatException e) {
                                    geoZone.setTrackerSleep(2);
                                }
                            }
                            if (!jsonObject.isNull("ListSLEEP")) {
                                String value = jsonObject.getString("ListSLEEP");
                                // type sleep tracker
                                try {
                                    geoZone.setTrackerSleepType(Integer.valueOf(value));
                                } catch (NumberFormatException e) {
                                    geoZone.setTrackerSleepType(2);
                                }
                            }
                            if (!jsonObject.isNull("time_off")) {
                                String value = jsonObject.getString("time_off");
                                try {
                                    geoZone.setTrackerTimeOff(Integer.valueOf(value));
                                } catch (NumberFormatException e) {
                                    geoZone.setTrackerTimeOff(0);
                                }

                            }
                            if (!jsonObject.isNull("listZONE_tzone1")) {
                                String value = jsonObject.getString("listZONE_tzone1");
                                // position in zones
                                try {
                                    geoZone.setStateObjectZone1(Integer.valueOf(value));
                                } catch (NumberFormatException e) {
                                    geoZone.setStateObjectZone1(0);
                                }

                            }
                            if (!jsonObject.isNull("listZONE_tzone2")) {
                                String value = jsonObject.getString("listZONE_tzone2");
                                // position in zones
                                try {
                                    geoZone.setStateObjectZone2(Integer.valueOf(value));
                                } catch (NumberFormatException e) {
                                    geoZone.setStateObjectZone2(0);
                                }

                            }
                            if (!jsonObject.isNull("listZONE_tzone3")) {
                                String value = jsonObject.getString("listZONE_tzone3");
                                // position in zones
                                try {
                                    geoZone.setStateObjectZone3(Integer.valueOf(value));
                                } catch (NumberFormatException e) {
                                    geoZone.setStateObjectZone3(0);
                                }

                            }
                            if (!jsonObject.isNull("listZONE_tzone4")) {
                                String value = jsonObject.getString("listZONE_tzone4");
                                // position in zones
                                try {
                                    geoZone.setStateObjectZone4(Integer.valueOf(value));
                                } catch (NumberFormatException e) {
                                    geoZone.setStateObjectZone4(0);
                                }
                            }
                            // -------------------------------------------------------------------------------------
                            // ON
                            if (!jsonObject.isNull("listZONE_onoff1")) {
                                String value = jsonObject.getString("listZONE_onoff1");
                                try {
                                    geoZone.setAlarmZoneOn1(Integer.valueOf(value));
                                } catch (NumberFormatException e) {
                                    geoZone.setAlarmZoneOn1(2);
                                }

                            }
                            if (!jsonObject.isNull("listZONE_onoff2")) {
                                String value = jsonObject.getString("listZONE_onoff2");
                                try {
                                    geoZone.setAlarmZoneOn2(Integer.valueOf(value));
                                } catch (NumberFormatException e) {
                                    geoZone.setAlarmZoneOn2(2);
                                }

                            }
                            if (!jsonObject.isNull("listZONE_onoff3")) {
                                String value = jsonObject.getString("listZONE_onoff3");
                                try {
                                    geoZone.setAlarmZoneOn3(Integer.valueOf(value));
                                } catch (NumberFormatException e) {
                                    geoZone.setAlarmZoneOn3(2);
                                }

                            }
                            if (!jsonObject.isNull("listZONE_onoff4")) {
                                String value = jsonObject.getString("listZONE_onoff4");
                                try {
                                    geoZone.setAlarmZoneOn4(Integer.valueOf(value));
                                } catch (NumberFormatException e) {
                                    geoZone.setAlarmZoneOn4(2);
                                }
                            }
                            // -------------------------------------------------------------------------------------
                            // type alarm
                            if (!jsonObject.isNull("ListNTF1")) {
                                String value = jsonObject.getString("ListNTF1");
                                try {
                                    geoZone.setAlarmZoneType1(Integer.valueOf(value));
                                } catch (NumberFormatException e) {
                                    geoZone.setAlarmZoneType1(2);
                                }

                            }
                            if (!jsonObject.isNull("ListNTF2")) {
                                String value = jsonObject.getString("ListNTF2");
                                try {
                                    geoZone.setAlarmZoneType2(Integer.valueOf(value));
                                } catch (NumberFormatException e) {
                                    geoZone.setAlarmZoneType2(2);
                                }
                            }
                            if (!jsonObject.isNull("ListNTF3")) {
                                String value = jsonObject.getString("ListNTF3");
                                try {
                                    geoZone.setAlarmZoneType3(Integer.valueOf(value));
                                } catch (NumberFormatException e) {
                                    geoZone.setAlarmZoneType3(2);
                                }

                            }
                            if (!jsonObject.isNull("ListNTF4")) {
                                String value = jsonObject.getString("ListNTF4");
                                try {
                                    geoZone.setAlarmZoneType4(Integer.valueOf(value));
                                } catch (NumberFormatException e) {
                                    geoZone.setAlarmZoneType4(2);
                                }

                            }
                            Logger.i(TAG, "Get alarm request succesfully", true);
                            break;
                        case "002":
                            flag = 2;
                            break;
                        case "003":
                            if (tracker.GetHideCode().equals(GeoZone.robotCode)) {
                                flag = 3;
                            } else {
                                geoZone.setTrackerTurnOn(2);
                                geoZone.setTrackerTypeOn(2);
                                geoZone.setTrackerTurnOff(2);
                                geoZone.setTrackerTypeOff(2);
                                geoZone.setTrackerSleep(2);
                                geoZone.setTrackerSleepType(2);
                                geoZone.setTrackerTimeOff(0);

                                geoZone.setStateObjectZone1(0);
                                geoZone.setStateObjectZone2(0);
                                geoZone.setStateObjectZone3(0);
                                geoZone.setStateObjectZone4(0);

                                geoZone.setAlarmZoneOn1(2);
                                geoZone.setAlarmZoneOn2(2);
                                geoZone.setAlarmZoneOn3(2);
                                geoZone.setAlarmZoneOn4(2);

                                geoZone.setAlarmZoneType1(2);
                                geoZone.setAlarmZoneType2(2);
                                geoZone.setAlarmZoneType3(2);
                                geoZone.setAlarmZoneType4(2);

                                zone1 = new GeoZone.ZoneD();
                                zone2 = new GeoZone.ZoneD();
                                zone3 = new GeoZone.ZoneD();
                                zone4 = new GeoZone.ZoneD();

                                geoZone.setZone1(zone1);
                                geoZone.setZone2(zone2);
                                geoZone.setZone3(zone3);
                                geoZone.setZone4(zone4);
                            }
                            break;
                        default:
                            flag = 1;
                            break;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Logger.i(TAG, "Get alarm json error: " + e.getMessage(), true);
                    flag = 1;
                }
            }
            listTrackerZones.add(new ReportViewModel.TrackerZones(tracker, geoZone, flag));
        }
        return listTrackerZones;
    }


    public static StatObjects getStatObjects(Context context, String TAG, boolean cancel) {
        String responseString = "";
        String[] columns = {"_id", "stat_id", "stat_type", "stat_code", "stat_name", "stat_pic", "stat_lat", "stat_lon"};

        if (!cancel) {
            SQLiteDatabase dataBase = SQL_DataBaseManager.getInstance().openDatabase();
            Logger.v(TAG, "Get data for stat objects from database", true);
            List<StatObject> localPoints = new ArrayList<>();

            try {
                Cursor mCursor = SQL_DataBaseWrapper.GetValues(dataBase, columns, "", "table_stat_objects");
                if (mCursor != null && mCursor.getCount() != 0) {
                    if (mCursor.moveToFirst()) {
                        do {
                            if (!cancel) {
                                StatObject staticObject = new StatObject();
                                staticObject.setId(mCursor.getInt(1));
                                staticObject.setType(mCursor.getInt(2));
                                staticObject.setCode(mCursor.getString(3));
                                staticObject.setName(mCursor.getString(4));
                                staticObject.setImage(mCursor.getString(5));
                                staticObject.setLat(Double.parseDouble(mCursor.getString(6)));
                                staticObject.setLon(Double.parseDouble(mCursor.getString(7)));
                                localPoints.add(staticObject);
                            } else break;
                        } while (mCursor.moveToNext());
                    }
                    mCursor.close();
                }
                Logger.v(TAG, "Count of stat objects is " + localPoints.size(), true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            SQL_DataBaseManager.getInstance().closeDatabase();

            if (localPoints.size() != 0) {
                Logger.v(TAG, "Add stat obnjects from local repository " + localPoints.size(), true);
                return new StatObjects(1000, localPoints.size(), localPoints);

            } else {
                Logger.v(TAG, "Local repository is empty. Load data for stat objects from server.", true);
                if (!cancel)
                    responseString = loadStatObjects(context);
                return new StatObjects(responseString);
            }
        } else return null;
    }

    public static String loadStatObjects(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String _login = sharedPref.getString("pref_lgt_login", "");
        String _passw = sharedPref.getString("pref_lgt_passwd", "");

        String passw = CustomTools.getMD5String(_passw);

        Map<String, String> paramsReq = new HashMap<>();
        paramsReq.put("username", _login);
        paramsReq.put("passmd", passw);
        paramsReq.put("action", "get");
        paramsReq.put("app", "mda");
        return HttpTools.get_https_post_response(context, WebApi.getStatObjectsPhpPath(context), paramsReq);
    }
}
