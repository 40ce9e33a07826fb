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
import java.util.Collections;
import java.util.Comparator;
import com.app.rtt.reports.ReportViewModel.GeoRow;
import com.google.gson.Gson;
import java.util.HashSet;
import java.util.Set;
import com.app.rtt.viewer.R;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.pdf.BaseFont;
import java.io.File;
import java.io.IOException;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRow;
import com.itextpdf.text.Anchor;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.Font;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Iterator;
import org.apache.poi.common.usermodel.HyperlinkType;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import com.itextpdf.text.Element;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.xssf.usermodel.XSSFHyperlink;
import android.graphics.Bitmap;
import com.github.mikephil.charting.charts.LineChart;
import com.itextpdf.text.BadElementException;
import com.itextpdf.text.Image;
import java.io.FileNotFoundException;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.charts.AxisCrosses;
import org.apache.poi.ss.usermodel.charts.AxisPosition;
import org.apache.poi.ss.usermodel.charts.ChartDataSource;
import org.apache.poi.ss.usermodel.charts.DataSources;
import org.apache.poi.ss.usermodel.charts.LegendPosition;
import org.apache.poi.ss.usermodel.charts.LineChartData;
import org.apache.poi.ss.usermodel.charts.ValueAxis;
import org.apache.poi.xssf.usermodel.XSSFChart;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFDrawing;
import org.apache.poi.xssf.usermodel.charts.XSSFCategoryAxis;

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

    static public ReportViewModel.ReportResult getTrackerEvents(Context context, Report report,
                                                      List<Commons.DeviceInfo> trackers,
                                                      int eventType, String[] event,
                                                      String lang, String startDate, String endDate,
                                                      List<ReportViewModel.EventRow> rows,
                                                      String Tag, boolean needCancel) {
        Logger.v(Tag, "Get tracker events from server.", true);
        ReportViewModel.ReportResult report_result = null;
        String imei = "";
        String text = "";
        // The secure flag is true when a monitoring platform is set and differs from the main
        // domain, or when the stored login contains "*". It only changes how map links are built.
        boolean secure = (!WebApi.getMonitoringPlatform(context, "").equals("") && !WebApi.equalMainDomain(WebApi.getMonitoringPlatform(context, "")))
                || PreferenceManager.getDefaultSharedPreferences(context).getString("pref_lgt_login", "").contains("*");

        if (trackers != null && trackers.size() != 0) {
            for (Commons.DeviceInfo device: trackers) {
                if (needCancel) {
                    break;
                }

                if (!imei.isEmpty()) {
                    imei += ",";
                }

                imei += device.getImei();
            }

            Logger.v(Tag, "Load data for trackers imei: " + imei, true);
            // imei is a comma-joined list, for example "111,222" for two trackers.
            text = Commons.getTrackerEvents(context, imei, eventType, "", lang, startDate, endDate);

            if (text != null && !text.isEmpty()) {
                try {
                    JSONArray array = new JSONArray(text);
                    JSONObject response = array.getJSONObject(0);

                    if (response != null && !response.isNull("result")) {
                        int result = response.getInt("result");

                        // Events are parsed only for code 1000. Any other code is passed unchanged
                        // to EventReportFailure.
                        if (result == 1000) {
                            // The first array element holds the result code, events follow it
                            for (int i = 1; i < array.length(); i++) {
                                JSONObject object = array.getJSONObject(i);

                                if (object != null) {
                                    ReportViewModel.EventRow data = new ReportViewModel.EventRow();

                                    if (!object.isNull("imei")) {
                                        data.setImei(object.getString("imei"));
                                    }

                                    if (!object.isNull("device")) {
                                        data.setDeviceName(object.getString("device"));
                                    }

                                    if (!object.isNull("d")) {
                                        data.setDate(object.getString("d"));
                                    }

                                    if (!object.isNull("t")) {
                                        data.setTime(object.getString("t"));
                                    }

                                    if (!object.isNull("dEvent")) {
                                        data.setEventDate(object.getString("dEvent"));
                                    }

                                    if (!object.isNull("tEvent")) {
                                        data.setEventTime(object.getString("tEvent"));
                                    }


                                    if (!object.isNull("text")) {
                                        data.setDescription(object.getString("text"));
                                    }

                                    if (!object.isNull("eventtype")) {
                                        String zone_type = object.getString("eventtype");

                                        if (!zone_type.isEmpty()) {
                                            try {
                                                data.setEvent(Integer.parseInt(zone_type));
                                            }
                                            catch (NumberFormatException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }

                                    if (!object.isNull("position")) {
                                        String coordSet = object.getString("position");

                                        if (!coordSet.isEmpty()) {
                                            // A position is expected as "lat,lon". For example,
                                            // "55.7,37.6" gives 55.7 and 37.6. Any other number of
                                            // parts leaves the row without coordinates.
                                            String[] coords = coordSet.split(",");

                                            if (coords != null && coords.length == 2) {
                                                double latitude = 0, longitude = 0;

                                                try {
                                                    latitude = Double.parseDouble(coords[0]);
                                                    longitude = Double.parseDouble(coords[1]);
                                                }
                                                catch (NumberFormatException e) {
                                                    e.printStackTrace();
                                                    Logger.e(Tag, "Error of converting coords of event.", true);
                                                    // Zeroing longitude makes the check below skip the
                                                    // point even when latitude parsed.
                                                    longitude = 0;
                                                }

                                                // A zero in either coordinate is treated as no
                                                // position. The row is still kept, just without
                                                // coordinates, address or link.
                                                if (latitude != 0 && longitude != 0) {
                                                    data.setLatitude(latitude);
                                                    data.setLongitude(longitude);
                                                    data.setAddress(ReportViewModel.getAddress(context, latitude, longitude));
                                                    data.setLink(ReportViewModel.getMapLink(context, latitude, longitude, secure));
                                                }
                                            }
                                        }
                                    }

                                    // With a filter, a row is added at most once, and only if its
                                    // event code equals one of the listed codes. An empty or
                                    // non-numeric entry compares as 0.
                                    if (event != null && event.length != 0) {
                                        for (String event_name : event) {
                                            if (needCancel) {
                                                break;
                                            }

                                            int code = 0;

                                            if (!event_name.isEmpty()) {
                                                try {
                                                    code = Integer.parseInt(event_name);
                                                }
                                                catch (NumberFormatException e) {
                                                    e.printStackTrace();
                                                }
                                            }

                                            if (data.getEvent() == code) {
                                                rows.add(data);
                                                break;
                                            }
                                        }
                                    }
                                    else {
                                        rows.add(data);
                                    }
                                }
                            }

                            report_result = new ReportViewModel.EventReportSuccess(-1, report, null);
                        }
                        else {
                            report_result = new ReportViewModel.EventReportFailure(result, report, null);
                        }
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    // Code 2 marks a response that is not valid JSON, and code 1 below marks an
                    // empty response.
                    report_result = new ReportViewModel.EventReportFailure(2, report, null);
                }
            }
            else {
                report_result = new ReportViewModel.EventReportFailure(1, report, null);
            }
        }

        // Sorting compares imei, then date, then time as plain strings, so the order is
        // chronological only if the server's formats sort as text. rows belongs to the caller, so
        // any rows already in it are sorted along with the new ones.
        if (rows.size() != 0) {
            Collections.sort(rows, new Comparator<ReportViewModel.EventRow>() {
                @Override
                public int compare(ReportViewModel.EventRow rowA, ReportViewModel.EventRow rowB) {
                    int result = rowA.getImei().compareTo(rowB.getImei());

                    if (result != 0) {
                        return result;
                    }

                    result = rowA.getDate().compareTo(rowB.getDate());

                    if (result != 0) {
                        return result;
                    }

                    return rowA.getTime().compareTo(rowB.getTime());
                }
            });
        }

        // A null or empty tracker list, or a response without "result", still reports success with
        // code -1.
        return report_result != null ? report_result : new ReportViewModel.EventReportSuccess(-1, report, null);
    }

    /**
     * A missing key turns into the text "null", which fails to parse, so 0 is returned. Any other
     * non-numeric value also yields 0.
     */
    static public int getOilType(Report report) {
        try {
            if (report.getFields().size() != 0 && report.getFields().containsKey("oil_report_type")) {
                return Integer.parseInt(String.valueOf(report.getFields().get("oil_report_type")));
            }
            else {
                return Integer.parseInt(String.valueOf(report.getFields().get("oil_report_type")));
            }
        }
        catch (NumberFormatException e) {
            e.printStackTrace();
        }

        return 0;
    }

    static public ReportViewModel.ReportResult createOilSensorReport(Context context, Report report,
                                                           List<ReportViewModel.TrackData> tracks_data,
                                                           HashMap<Commons.DeviceInfo, List<ReportViewModel.OilSensorRow>> reports,
                                                           String Tag, boolean needCancel) {
        Logger.v(Tag, "Generate oil sensor report.", true);
        List<ReportViewModel.TrackData> no_data_tracks = new ArrayList<>();

        if (report.getReportType() == Report.ReportType.OIL) {
            int type = getOilType(report);
            String port = "";
            // This threshold is used when the change value is empty or cannot be parsed.
            double min_oil_value = 10;
            String metric = "";

            // Only type 1 sets a port. With any other type the port stays empty, isFieldPresent
            // returns 1 and the first track is treated as having no data.
            if (type == 1) {
                port = String.valueOf(report.getFields().get("oil_input_num"));

                if (port.isEmpty()) {
                    return new ReportViewModel.OilReportFailure(0, report, tracks_data);
                }

                try {
                    String oil_change_value = (String)report.getFields().get("oil_input_change_value");

                    if (!oil_change_value.isEmpty()) {
                        min_oil_value = Double.parseDouble(oil_change_value);
                    }
                }
                catch (NumberFormatException e) {
                    e.printStackTrace();
                    Logger.e(Tag, "Error of parsing oil change value. " + e.getMessage() + ". Set default value is 10", true);
                }
            }

            // These values are shared by all tracks and are not reset between them, so the stop
            // state, distance and last position carry from one track into the next.
            int track_status = 0;
            int last_index = 0;

            double dist = 0, old_lat = 0, old_lon = 0, stop_fuel = 0, stop_lat = 0, stop_lon = 0;
            boolean isStop = false;
            // first_row is replaced only when the backward search finds a non-zero value, so it
            // can hold a row from an earlier track.
            ReportViewModel.OilSensorRow first_row = null;

            for (ReportViewModel.TrackData track : tracks_data) {
                if (needCancel) {
                    break;
                }

                if (track != null) {
                    List<DeviceModel> trackPoints = track.getTrackPoints();
                    Commons.DeviceInfo device = track.getTracker();
                    List<ReportViewModel.OilSensorRow> details_rows = new ArrayList<>();

                    if (trackPoints != null && trackPoints.size() != 0) {
                        // Only the first point decides whether the whole track has data. 0 means
                        // it has data, 1 means the field is absent, and -1 means it reads -1.
                        track_status = isFieldPresent(port, trackPoints.get(0));

                        if (track_status == 0) {
                            // Search backwards for the last point with a non-zero fuel value
                            int first_point = 0;

                            // The scan runs from the end to find the last point with a non-zero
                            // fuel value. The forward pass below stops at that index, so trailing
                            // zero readings are never processed. If none is found, first_point
                            // stays 0, so only the first point is read and the track gives no rows.
                            for (int i = trackPoints.size() - 1; i >= 0; i--) {
                                if (needCancel) {
                                    first_point = last_index;
                                    break;
                                }

                                double fuelFirst = getValueFromInputPort(trackPoints.get(i), port, Tag);
                                if (fuelFirst != 0) {
                                    first_row = createOilSensorRow(trackPoints.get(i), fuelFirst);
                                    metric = getOilMetric(trackPoints.get(i), port);
                                    first_row.setMetric(metric);
                                    first_point = i;
                                    break;
                                }
                            }

                            ReportViewModel.OilSensorRow currentRow = null;

                            for (int i = 0; i <= first_point; i++) {
                                if (needCancel) {
                                    break;
                                }

                                DeviceModel point = trackPoints.get(i);

                                if (!port.isEmpty()) {
                                    double fuel = getValueFromInputPort(point, port, Tag);

                                    // A speed of 3.0 or less counts as stopped. The position and
                                    // fuel are recorded only on the first such point, so a long
                                    // stop keeps its starting values.
                                    if (point.getSpeed() == 0 || point.getSpeed() <= 3.0) {
                                        if (!isStop) {
                                            stop_lat = point.getLatitude();
                                            stop_lon = point.getLongitude();
                                            stop_fuel = getValueFromInputPort(point, port, Tag);
                                            isStop = true;
                                        }
                                    }

                                    Logger.d(Tag, "Check stop event. Value = " + isStop + ". Oil vol = " + stop_fuel, false);

                                    // Distance grows only while moving and only after the first
                                    // row exists. The step uses the previous point's coordinates
                                    // and is skipped while these are still zero.
                                    if (currentRow != null && old_lat != 0 && old_lon != 0) {
                                        if (!isStop) {
                                            dist += ReportViewModel.distanceBetween(point, old_lat, old_lon);
                                        }
                                    }

                                    if (fuel != 0) {
                                        if (currentRow == null) {
                                            Logger.d(Tag, "Create first row for oil rate.", false);

                                            currentRow = createOilSensorRow(point, fuel);
                                            currentRow.setMetric(metric);
                                            saveOilRow(details_rows, 0, currentRow);
                                        }
                                        else {
                                            Logger.d(Tag, "Check point on charge/discharge.", false);

                                            // The stop closes at the first point with non-zero
                                            // speed, and the fuel there is compared with the fuel
                                            // recorded when the stop began.
                                            if ((point.getSpeed() != 0 || point.getSpeed() > 3.0) && isStop) {
                                                double fuel_diff = getValueFromInputPort(point, port, Tag);

                                                Logger.d(Tag, "Stop event changed on move. Oil vol = " + fuel_diff, false);

                                                // The difference is fuel at the start of the stop
                                                // minus fuel after it. For example, 40 before and 65
                                                // after gives -25, which is event 2 and is logged as
                                                // Charge. 65 before and 40 after gives 25, which is
                                                // event 1 and is logged as Discharge.
                                                double diff = stop_fuel - fuel_diff;

                                                // The threshold is strict, so with the default of 10
                                                // a change of exactly 10 is not reported.
                                                if (Math.abs(diff) > min_oil_value) {
                                                    int event = 0;

                                                    if (diff < 0) {
                                                        event = 2;
                                                    }
                                                    else {
                                                        event = 1;
                                                    }

                                                    currentRow = createOilSensorRow(point, fuel);
                                                    // The row takes its date, time and volume from the
                                                    // moving point but its position and address from
                                                    // where the stop began.
                                                    currentRow.setLatitude(stop_lat);
                                                    currentRow.setLongitude(stop_lon);
                                                    currentRow.setAddress(ReportViewModel.getAddress(context, stop_lat, stop_lon));
                                                    currentRow.setEvent(event);
                                                    currentRow.setEventVol(Math.abs(diff));
                                                    currentRow.setBeforeVol(stop_fuel);
                                                    currentRow.setAfterVol(fuel_diff);

                                                    Logger.d(Tag, "Set new event charge/discharge." +
                                                            "\nEvent type = " + (event == 2 ? "Charge" : "Discharge") +
                                                            "\nFuel difference = " + currentRow.getEventVol() +
                                                            "\nAddress: " + currentRow.getAddress(), false);

                                                    currentRow.setMetric(metric);
                                                    // dist is never reset, so each saved row carries the
                                                    // distance accumulated since processing of the first
                                                    // track began.
                                                    saveOilRow(details_rows, dist, currentRow);
                                                }

                                                // The stop is cleared even when the change stays
                                                // below the threshold, so the next stop records a
                                                // fresh start volume.
                                                isStop = false;
                                            }
                                        }
                                    }

                                    old_lat = point.getLatitude();
                                    old_lon = point.getLongitude();

                                    Logger.d(Tag, "Rows size = " + details_rows.size(), false);
                                }

                                // The last non-zero point is appended as the closing row. When
                                // first_point is 0 no closing row is added.
                                if (first_point != 0) {
                                    if (i == first_point) {
                                        if (first_row == null) {
                                            double value = getValueFromInputPort(point, port, Tag);
                                            first_row = createOilSensorRow(point, value);
                                        }

                                        first_row.setMetric(metric);
                                        saveOilRow(details_rows, dist, first_row);
                                    }
                                }
                            }

                            if (device != null) {
                                // A device that appears in two tracks keeps only the rows of the
                                // later track.
                                reports.put(device, details_rows);
                            }

                            last_index = first_point;
                        }
                        else {
                            no_data_tracks.add(track);
                            // The first track with no usable data stops processing of every
                            // remaining track, so no_data_tracks holds only that one.
                            break;
                        }
                    }
                }
            }

            Logger.v(Tag, "Generate report finished", true);

            // track_status comes from the track that failed, so it can only be 1 or -1 here.
            // Status 1 maps to failure code 1 and -1 maps to code 3.
            if (no_data_tracks.size() != 0) {
                if (track_status == 1) {
                    return new ReportViewModel.OilReportFailure(1, report, no_data_tracks);
                }
                else if (track_status == -1) {
                    return new ReportViewModel.OilReportFailure(3, report, no_data_tracks);
                }
            }

            return new ReportViewModel.OilReportSuccess(-1, report, tracks_data);
        }

        // Any report type other than OIL fails with code 2.
        return new ReportViewModel.OilReportFailure(2, report, tracks_data);
    }

    /**
     * Returns 0 when the port holds BigData or a number other than -1. Returns -1 when the number
     * is -1. Returns 1 when the port is empty, there are no fields, or the value has another type.
     */
    static public int isFieldPresent(String port, DeviceModel point) {
        if (!port.isEmpty() && point.getDiffFields() != null && point.getDiffFields().size() != 0) {
            if (point.getDiffFields().get(port) instanceof DeviceModel.BigData) {
                return 0;
            }
            else if (point.getDiffFields().get(port) instanceof Double ||
                     point.getDiffFields().get(port) instanceof Integer) {
                double value = Double.parseDouble(String.valueOf(point.getDiffFields().get(port)));

                if (value == -1) {
                    return -1;
                }

                return 0;
            }
        }

        return 1;
    }

    /**
     * Expects getDiffFields() to be non-null. An absent, empty or unparsable value yields 0, which
     * the report treats as no reading.
     */
    static public double getValueFromInputPort(DeviceModel point, String port, String Tag) {
        double value = 0;

        if (point.getDiffFields().get(port) instanceof DeviceModel.BigData) {
            String data = ((DeviceModel.BigData)point.getDiffFields().get(port)).getValue();
            Logger.v(Tag, "Convert oil rate from input #" + port +
                    ". Result value in port: " + data, false);

            if (!data.isEmpty()) {
                try {
                    value = Double.parseDouble(data);
                }
                catch (NumberFormatException e) {
                    Logger.e(Tag, "Error of converting. " + e.getMessage(), true);
                }
            }
        }

        if (point.getDiffFields().get(port) instanceof Double ||
            point.getDiffFields().get(port) instanceof Integer) {
            value = Double.parseDouble(String.valueOf(point.getDiffFields().get(port)));
        }

        return value;
    }

    /**
     * Copies only the volume, date, time and coordinates. The event, address and metric are set by
     * the caller.
     */
    static public ReportViewModel.OilSensorRow createOilSensorRow(DeviceModel point, double volume) {
        ReportViewModel.OilSensorRow row = new ReportViewModel.OilSensorRow();
        row.setVol(volume);

        row.setDate(point.getDate());
        row.setTime(point.getTime());
        row.setLatitude(point.getLatitude());
        row.setLongitude(point.getLongitude());

        return row;
    }

    /**
     * Matches the port against a name or id ignoring case and returns the first match's prefix, or
     * "" when nothing matches.
     */
    static public String getOilMetric(DeviceModel point, String port) {
        for (DeviceModel.BigData data : point.getBigData()) {
            if (data.getName().equalsIgnoreCase(port) || data.getId().equalsIgnoreCase(port)) {
                return data.getPrefix();
            }
        }

        return "";
    }

    /**
     * The distance is set before the row is added, so every stored row carries it.
     */
    static public void saveOilRow(List<ReportViewModel.OilSensorRow> details_rows, double dist, ReportViewModel.OilSensorRow currentRow) {
        currentRow.setDisatance(dist);
        details_rows.add(currentRow);
    }

    public static void createMoveReport(Context context, Report report, List<ReportViewModel.TrackData> datas, final HashMap<Commons.DeviceInfo, List<ReportViewModel.MovementRow>> reportData, String Tag, boolean isNeedCancel){
        Logger.v(Tag, "Generate movement/oil report.", true);

        double common_oil_rate = 0;
        double oil_min_rate = 0;

        // Rates are read only for OIL reports whose oil type is not 1. If parsing fails, the
        // unparsed rate stays 0, which disables calcOilRate.
        if (report.getReportType() == Report.ReportType.OIL && getOilType(report) != 1){
            try {
                oil_min_rate = Double.parseDouble(String.valueOf(report.getFields().get("oil_min_rate")));
                common_oil_rate = Double.parseDouble(String.valueOf(report.getFields().get("oil_max_rate")));
            }
            catch (NumberFormatException e){
                Logger.e(Tag, "Error of converting oil rates. " + e.getMessage(), true);
            }
        }

        boolean isFirstPointFind = true;
        for (ReportViewModel.TrackData trackData: datas){
            if(isNeedCancel)
                break;
            if(trackData == null)
                continue;
            List<DeviceModel> track = trackData.getTrackPoints();
            Commons.DeviceInfo deviceInfo = trackData.getTracker();

            ReportViewModel.MovementRow vs = null;
            int pointCount = 0;
            double summSpeed = 0;
            int index = 0;
            double lastLat = 0;
            double lastLon = 0;
            List<ReportViewModel.MovementRow> rowViewsModel = new ArrayList<>();

            double speedMin = 3;
            // A missing field becomes the string "null", which fails to parse and keeps the
            // default of 3.
            String minSpeed = String.valueOf(report.getFields().get("move_min_speed"));
            if (!minSpeed.isEmpty()) {
                try {
                    speedMin = Double.parseDouble(minSpeed);
                }
                catch (NumberFormatException e){
                    Logger.e(Tag,"Error of converting min speed value. Error: " + e.getMessage(),true);
                }
            }

            // An empty track still yields an (empty) entry for its tracker
            if (track != null && track.size() != 0) {
                for (DeviceModel dm : track){
                    if(isNeedCancel)
                        break;
                    // With LBS ignored, only points whose gpslbs is "A" are kept.
                    if(report.isIgnoreLbs() && !dm.getGpslbs().equalsIgnoreCase("A")){
                        Logger.d(Tag, "Point from LBS. Skip ignored.", false);
                        continue;
                    }
                    // Coordinates of (0, 0) are treated as a missing fix.
                    if (dm.getLatitude() == 0 && dm.getLongitude() == 0){
                        Logger.d(Tag, "Null coords. Point skipped", false);
                        continue;
                    }

                    summSpeed += dm.getSpeed();

                    // summSpeed adds every speed, but only nonzero speeds are counted. The average
                    // is therefore over moving points: speeds 0, 20 and 40 give 60 / 2 = 30.
                    if (dm.getSpeed() != 0){
                        pointCount++;
                    }

                    if (vs == null){
                        Logger.d(Tag, "Create first row point.", false);
                        vs = createRow(dm);
                        lastLat = dm.getLatitude();
                        lastLon = dm.getLongitude();

                        if (dm.getSpeed() == 0 || dm.getSpeed() < speedMin) {
                            vs.setEventType(getRealStopState(track,speedMin, index, dm, Tag));
                        }
                        else {
                            vs.setEventType(0);
                            Logger.d(Tag, "Set movement event", false);
                        }
                    }
                    else {
                        Logger.d(Tag, "Check next row point.", false);

                        int tmpEventType = 1;
                        // Moving requires a speed strictly above speedMin, so a point exactly at
                        // speedMin counts as slow here.
                        if (dm.getSpeed() != 0 && dm.getSpeed() > speedMin) {
                            if (vs.getEventType() == 1) {
                                double distance = ReportViewModel.distanceBetween(dm, vs.getLatitide(), vs.getLongitude());

                                // A stop ends only once the vehicle is more than 100 m from where
                                // the stop row began. Faster points within that radius stay in the
                                // stop.
                                if (distance <= 100) {
                                    Logger.d(Tag, "Set stop event. Distance < 100 meters", false);
                                    tmpEventType = 1;
                                }
                                else {
                                    isFirstPointFind = true;
                                    Logger.d(Tag, "Set movement event because distance > 100 m.", false);
                                    tmpEventType = 0;
                                }

                                // If the stop row lasted under 5 minutes and the vehicle has moved
                                // more than 100 m away, the whole stop row is relabelled as
                                // movement. The comparison below then extends it instead of
                                // opening a new row.
                                long duration = Commons.dateTimeToLong(dm.getDate(), dm.getTime()) - Commons.dateTimeToLong(vs.getBeginDate(), vs.getBeginTime());
                                if (duration < 300000L && tmpEventType == 0) {
                                    Logger.d(Tag, "Change event in row from stop to move. Time less than 5 minutes (" + Commons.getDurationBreakdown(context, duration) + ")" , false);
                                    vs.setEventType(0);
                                }
                            }
                            else {
                                isFirstPointFind = true;
                                Logger.d(Tag, "Current type is movement.", false);
                                tmpEventType = 0;
                            }
                        }
                        else {
                            // Only the first slow point after a moving one runs the look-ahead.
                            // Later slow points count as stops directly until a moving point sets
                            // the flag again.
                            if (isFirstPointFind) {
                                tmpEventType = getRealStopState(track, speedMin, index, dm, Tag);
                                isFirstPointFind = false;
                            }
                            else {
                                tmpEventType = 1;
                            }
                        }

                        // A date change always closes the current row. saveRow may still merge it
                        // into the previous row when the types match.
                        if (!dm.getDate().equalsIgnoreCase(vs.getBeginDate())) {
                            Logger.d(Tag, "Set a new event. Change date need.", false);

                            setOilRate(report, vs, 0, 0);
                            saveRow(context, rowViewsModel, vs, summSpeed, pointCount, oil_min_rate, common_oil_rate, Tag);

                            vs = createRow(dm);
                            vs.setEventType(tmpEventType);
                            pointCount = 0;
                            summSpeed = 0;
                        }
                        else if (vs.getEventType() == tmpEventType) {
                            Logger.d(Tag, "Event is old. Change not need.", false);

                            if (lastLat != 0 && lastLon != 0) {
                                double distance = ReportViewModel.distanceBetween(dm, lastLat, lastLon);
                                vs.setDistance(vs.getDistance() + distance);
                            }

                            vs.setEndDate(dm.getDate());
                            vs.setEndTime(dm.getTime());
                            vs.setMaxSpeed(Math.max(vs.getMaxSpeed(), dm.getSpeed()));
                            lastLat = dm.getLatitude();
                            lastLon = dm.getLongitude();
                        }
                        else {
                            Logger.d(Tag, "Set a new event. Change need.", false);

                            setOilRate(report, vs, 0, 0);
                            saveRow(context, rowViewsModel, vs, summSpeed, pointCount, oil_min_rate, common_oil_rate, Tag);

                            vs = createRow(dm);
                            vs.setEventType(tmpEventType);
                            pointCount = 0;
                            summSpeed = 0;
                        }
                    }
                    Logger.d(Tag, "Rows size = " + rowViewsModel.size(), false);
                    index++;
                }

                // Saves the row still open when the track ends.
                if (vs != null){
                    setOilRate(report, vs, 0, 0);
                    saveRow(context, rowViewsModel, vs, summSpeed, pointCount, oil_min_rate, common_oil_rate, Tag);
                }
            }
            // Trackers that are null get no entry. An empty track still maps its tracker to an
            // empty list.
            if(deviceInfo != null){
                reportData.put(deviceInfo, rowViewsModel);
            }
        }

        Logger.v(Tag, "Generate report finished", true);
    }

    public static void saveRow(Context context, List<ReportViewModel.MovementRow> rowViewsModel, ReportViewModel.MovementRow vs, double summSpeed, int pointCount, double oil_min_rate, double common_oil_rate, String Tag){
        Logger.d(Tag, "Save row to list." + vs.getAddress(), false);

        if (vs.getEventType() == 0 && pointCount != 0 && summSpeed != 0){
            vs.setAvgSpeed(summSpeed / pointCount);

            Logger.d(Tag, "Set avg speed to: " + vs.getAvgSpeed(), false);
        }

        vs.setAddress(ReportViewModel.getAddress(context, vs.getLatitide(), vs.getLongitude()));
        Logger.d(Tag, "Set address to: " + vs.getAddress(), false);

        long start = Commons.dateTimeToLong(vs.getBeginDate(), vs.getBeginTime());
        long end = Commons.dateTimeToLong(vs.getEndDate(), vs.getEndTime());
        // If either conversion returns -1, the event time is left as it was.
        if (start != -1 && end != -1){
            vs.setEventTime(end - start);
        }

        // Stop rows always report zero distance.
        if (vs.getEventType() == 1){
            vs.setDistance(0);
        }

        calcOilRate(vs, oil_min_rate, common_oil_rate);

        boolean useShortLink = false;
        // && binds tighter than ||. Short links are used when a platform other than the main
        // domain is set, or when the login contains '*'.
        if (!WebApi.getMonitoringPlatform(context, "").equals("") && !WebApi.equalMainDomain(WebApi.getMonitoringPlatform(context, "")) || PreferenceManager.getDefaultSharedPreferences(context).getString("pref_lgt_login", "").contains("*")){
            useShortLink = true;
        }
        // A row of the same type as the last saved row is merged into it. Times and distances are
        // added, and average speed and oil rate are the plain mean of the two rows. For example,
        // averages of 30 and 50 give 40 whatever the point counts.
        if (rowViewsModel.size() != 0){
            ReportViewModel.MovementRow previous = rowViewsModel.get(rowViewsModel.size() - 1);
            if (previous.getEventType() == vs.getEventType()){
                Logger.d(Tag, "Previous row has equals type. Union two rows.", false);

                previous.setEndDate(vs.getEndDate());
                previous.setEndTime(vs.getEndTime());
                previous.setDistance(previous.getDistance() + vs.getDistance());
                previous.setEventTime(previous.getEventTime() + vs.getEventTime());
                previous.setAvgSpeed((previous.getAvgSpeed() + vs.getAvgSpeed()) / 2);
                previous.setOilRate((previous.getOilRate() + vs.getOilRate()) / 2);
                previous.setMaxSpeed(Math.max(previous.getMaxSpeed(), vs.getMaxSpeed()));

                ReportViewModel.getMapLink(context, previous.getLatitide(), previous.getLongitude(), useShortLink);
                rowViewsModel.set(rowViewsModel.size() - 1, previous);
            }
            else {
                Logger.d(Tag, "Add new row", false);

                // When the type changes on the same date, the previous row is stretched to end
                // where this row begins, so there is no gap between them.
                if (previous.getEndDate().equalsIgnoreCase(vs.getBeginDate())){

                    previous.setEndDate(vs.getBeginDate());
                    previous.setEndTime(vs.getBeginTime());

                    long start2 = Commons.dateTimeToLong(previous.getBeginDate(), previous.getBeginTime());
                    long end2 = Commons.dateTimeToLong(previous.getEndDate(), previous.getEndTime());
                    if (start2 != -1 && end2 != -1){
                        long millis = end2 - start2;
                        previous.setEventTime(millis);
                    }

                    ReportViewModel.getMapLink(context, previous, useShortLink);
                    rowViewsModel.set(rowViewsModel.size() - 1, previous);
                }
                ReportViewModel.getMapLink(context, vs, useShortLink);
                rowViewsModel.add(vs);
            }
        }
        else {
            rowViewsModel.add(vs);
        }
    }

    /**
     * Applies only to OIL reports with oil type 1. A rateCount of 0 leaves the rate unchanged
     * rather than dividing by zero.
     */
    public static void setOilRate(Report report, ReportViewModel.MovementRow vs, double oilRateCommmon, int rateCount){
        int oilType = getOilType(report);
        if (report.getReportType() == Report.ReportType.OIL && oilType == 1){
            if (rateCount != 0)
                vs.setOilRate(oilRateCommmon / rateCount);
        }
    }

    /**
     * Oil is estimated only when both rates are nonzero, the row has distance and no rate is set
     * yet. Distance in metres is turned into km, and the rates are per 100 km. At an average of 20
     * or less the oil_max_rate value is used, above 20 oil_min_rate. Example: 15000 m at an
     * average of 30 with oil_min_rate 8 gives 15 * 8 / 100 = 1.2. An average speed of 0 leaves the
     * rate at 0.
     */
    public static void calcOilRate(ReportViewModel.MovementRow vs, double oil_min_rate, double common_oil_rate){
        if (oil_min_rate != 0 && common_oil_rate != 0.0 && vs.getDistance() != 0 && vs.getOilRate() == 0) {
            if (vs.getAvgSpeed() != 0 && vs.getAvgSpeed() <= 20) {
                vs.setOilRate((vs.getDistance() / 1000) * common_oil_rate / 100);
            }
            if (vs.getAvgSpeed() != 0 && vs.getAvgSpeed() > 20) {
                vs.setOilRate((vs.getDistance() / 1000) * oil_min_rate / 100);
            }
        }
    }

    /**
     * A new row begins and ends at the same point, and its maximum speed starts at that point's
     * speed.
     */
    public static ReportViewModel.MovementRow createRow(DeviceModel dm){
        ReportViewModel.MovementRow vs = new ReportViewModel.MovementRow();
        vs.setBeginDate(dm.getDate());
        vs.setEndDate(dm.getDate());
        vs.setBeginTime(dm.getTime());
        vs.setEndTime(dm.getTime());
        vs.setLatitide(dm.getLatitude());
        vs.setLongitude(dm.getLongitude());
        vs.setMaxSpeed(dm.getSpeed());
        return vs;
    }

    /**
     * Looks ahead from index through points no more than 300000 ms (5 minutes) after dm. If any of
     * them is faster than minSpeed, the stop is too short and 0 (movement) is returned. Otherwise
     * 1 (stop) is returned. Example: a stop at 10:00:00 followed by a point at 10:03:00 at 10 km/h
     * with minSpeed 3 yields 0.
     */
    public static int getRealStopState(List<DeviceModel> track, double minSpeed, int index, DeviceModel dm, String Tag){
        Logger.d(Tag, "Check event type real state for stop.", false);

        int nextIndex = index;
        while (nextIndex < track.size()) {
            long timeToNextPoint = Commons.dateTimeToLong(track.get(nextIndex).getDate(), track.get(nextIndex).getTime()) - Commons.dateTimeToLong(dm.getDate(), dm.getTime());
            if (timeToNextPoint <= 300000L) {
                if (track.get(nextIndex).getSpeed() != 0 && track.get(nextIndex).getSpeed() > minSpeed) {
                    Logger.d(Tag, "Stop event less then 300 seconds. Set movement event.", false);
                    return 0;
                }
            }
            else
                break;

            nextIndex += 1;
        }
        Logger.d(Tag, "Stop event more then 300 seconds. Set stop event.", false);
        return 1;
    }

    public static ReportViewModel.ReportResult createGeozoneReport(Context _context, Report
            report, List<ReportViewModel.TrackData> trackDataList, List<ReportViewModel.TrackerZones>
                                                                           trackerZonesList, HashMap<Commons.DeviceInfo, List<ReportViewModel.GeoRow>> reportMap, final String Tag, boolean needStop) {
        Logger.v(Tag, "Generate geozone report.", true);

        List<ReportViewModel.TrackData> failedTrackDataList = new ArrayList<>();

        if (report.getReportType() != Report.ReportType.GEOZONE) {
            Logger.v(Tag, "Stop generating geozone report. Report type in template is not geozone", true);
            return new ReportViewModel.GeoReportFailure(1, report, trackDataList);
        }

        String geo_form_type = String.valueOf(report.getFields().get("geo_form_type"));
        final int geo_form_type_value = !geo_form_type.isEmpty() ? Integer.parseInt(geo_form_type) : 0;

        String geo_sort_type = String.valueOf(report.getFields().get("geo_sort_type"));
        final int geoSortValue = geo_sort_type != null && !geo_sort_type.isEmpty() ? Integer.parseInt(geo_sort_type) : 0;

        String geo_event_type = String.valueOf(report.getFields().get("geo_event_type"));
        final int geoEventValue = !geo_event_type.isEmpty() ? Integer.parseInt(geo_event_type) : 2;

        boolean zone1show;
        boolean zone2show;
        boolean zone3show;
        boolean zone4show;

        // Boolean.valueOf gives true only for the text "true", ignoring case. Any other text,
        // including "null" for a missing field, gives false.
        if (geo_form_type_value == 1) {
            try {
                zone1show = Boolean.valueOf(String.valueOf(report.getFields().get("geo_zone_1")));
            } catch (Exception e) {
                Logger.e(Tag, "Error of parsing zone1 checked state. Set value off", true);
                e.printStackTrace();
                zone1show = true;
            }

            try {
                zone2show = Boolean.valueOf(String.valueOf(report.getFields().get("geo_zone_2")));
            } catch (Exception e) {
                Logger.e(Tag, "Error of parsing zone2 checked state. Set value off", true);
                e.printStackTrace();
                zone2show = true;
            }

            try {
                zone3show = Boolean.valueOf(String.valueOf(report.getFields().get("geo_zone_3")));
            } catch (Exception e) {
                Logger.e(Tag, "Error of parsing zone3 checked state. Set value off", true);
                e.printStackTrace();
                zone3show = true;
            }

            try {
                zone4show = Boolean.valueOf(String.valueOf(report.getFields().get("geo_zone_4")));
            } catch (Exception e) {
                Logger.e(Tag, "Error of parsing zone4 checked state. Set value off", true);
                e.printStackTrace();
                zone4show = true;
            }
        } else {
            // Outside form type 1, rows for every zone are shown.
            zone1show = true;
            zone2show = true;
            zone3show = true;
            zone4show = true;
        }

        // Any value other than "true" turns time recalculation off.
        final boolean isRecalcTime = Boolean.valueOf(String.valueOf(report.getFields().get("geo_time_calc")));

        // These are declared outside the tracker loop, so the last point and entry row of one
        // tracker are still set when the next tracker starts.
        DeviceModel prevPoint = null;
        GeoRow prevRow = null;

        for (ReportViewModel.TrackData trackData : trackDataList) {
            if (!needStop) {
                if (trackData != null) {
                    List<DeviceModel> trackList = trackData.getTrackPoints();
                    Commons.DeviceInfo trackerInfo = trackData.getTracker();
                    List<GeoRow> geoRowList = new ArrayList<>();

                    GeoZone zone = null;
                    boolean isTrackerContainZones = false;
                    // The tracker's own entry in trackerZonesList is used when it has at least one
                    // available zone.
                    if (trackerZonesList != null && trackerZonesList.size() != 0) {
                        for (ReportViewModel.TrackerZones zones : trackerZonesList) {
                            if (zones != null && zones.getTracker() == trackerInfo && zones.getZones() != null && (zones.getZones().getZone1().isAvailabe() ||
                                    zones.getZones().getZone2().isAvailabe() ||
                                    zones.getZones().getZone3().isAvailabe() ||
                                    zones.getZones().getZone4().isAvailabe())) {
                                zone = zones.getZones();
                                isTrackerContainZones = true;
                            }
                        }
                    }

                    // A tracker without available zones is recorded as failed and the loop moves
                    // on. One such tracker makes the whole result a failure, even though the other
                    // trackers still get rows.
                    if (!isTrackerContainZones) {
                        Logger.v(Tag, "Tracker not contain available zones. Skipped", true);
                        failedTrackDataList.add(trackData);
                        continue;
                    }

                    if (trackList != null && trackList.size() != 0) {
                        int pointNum = 0;
                        String firstEnterDate = "";
                        String firstEnterTime = "";

                        for (DeviceModel point : trackList) {
                            if (needStop) {
                                break;
                            }

                            // Points at exactly 0,0 are skipped without advancing pointNum or
                            // prevPoint. The next real point is therefore compared with the last
                            // real one.
                            if (point.getLatitude() == 0 && point.getLongitude() == 0) {
                                Logger.d(Tag, "Null coords. Point skipped", false);
                                continue;
                            }
                            int currZoneLocation = getZonePointInside(zone, point);
                            if (currZoneLocation != 0) {
                                Logger.d(Tag, "Point inside zone #" + currZoneLocation + ". Point num = " + pointNum, false);
                                // pointNum counts only points that were not skipped. If the first
                                // such point is already inside a zone, no entry row is written.
                                // Its date and time are kept as the start of the stay instead.
                                if (pointNum != 0) {
                                    Logger.d(Tag, "Tracker inside zone. Event INPUT.", false);

                                    if (prevPoint != null) {
                                        int prevZoneLocation = getZonePointInside(zone, prevPoint);
                                        // Rows are written only when the zone number changes.
                                        // Consecutive points in the same zone add nothing. Moving
                                        // straight from one zone to another writes an exit row for
                                        // the old zone and then an entry row for the new one.
                                        if (prevZoneLocation != currZoneLocation) {
                                            Logger.d(Tag, "Changed prev zone inside state on new value.", false);
                                            if (prevZoneLocation != 0) {
                                                Logger.d(Tag, "Prev zone state was zone #" + prevZoneLocation + ". Set event OUTPUT, and add row", false);
                                                // Event type 2 is an exit. Its comment is 0 when a
                                                // matching entry row exists and 1 when it does not.
                                                GeoRow row = createGeoRow(_context, zone1show, zone2show, zone3show, zone4show, isRecalcTime,
                                                        zone, point, prevZoneLocation, 2, prevRow != null && prevRow.getEventType() == 1 ? 0 : 1);
                                                row.setReportEventMode(geoEventValue);

                                                // The duration pairs this exit with the entry row
                                                // created when the zone was entered. If the track
                                                // began inside a zone, the start point's date and
                                                // time are used instead. They are cleared
                                                // afterwards, so only the first exit uses them.
                                                if (prevRow != null && prevRow.getEventType() == 1) {
                                                    long firstEnterTimestamp = Commons.dateTimeToLong(prevRow.getDate(), prevRow.getTime());
                                                    row.setTimeInside(Commons.dateTimeToLong(row.getDate(), row.getTime()) - firstEnterTimestamp);
                                                } else if (!firstEnterTime.isEmpty() && !firstEnterDate.isEmpty()) {
                                                    long firstEnterTimestamp = Commons.dateTimeToLong(firstEnterDate, firstEnterTime);
                                                    row.setTimeInside(Commons.dateTimeToLong(row.getDate(), row.getTime()) - firstEnterTimestamp);
                                                    firstEnterDate = "";
                                                    firstEnterTime = "";
                                                }

                                                geoRowList.add(row);
                                            }
                                            Logger.d(Tag, "Prev zone state was zone #" + prevZoneLocation + ". Set event INPUT to new zone, and add row", false);
                                            // The entry row is kept in prevRow so the next exit
                                            // can take its time inside from it.
                                            prevRow = createGeoRow(_context, zone1show, zone2show, zone3show, zone4show, isRecalcTime,
                                                    zone, point, currZoneLocation, 1, 0);
                                            prevRow.setReportEventMode(geoEventValue);

                                            geoRowList.add(prevRow);
                                        }
                                    }
                                } else {
                                    firstEnterTime = point.getTime();
                                    firstEnterDate = point.getDate();
                                    Logger.d(Tag, "Tracker turn on inside. Row create skipped.", false);
                                }
                            } else {
                                Logger.d(Tag, "Tracker out of range", false);
                                if (prevPoint != null) {
                                    int prevZoneLocation = getZonePointInside(zone, prevPoint);
                                    if (prevZoneLocation != 0) {
                                        Logger.d(Tag, "Prev zone state was zone #" + prevZoneLocation + ". Set event OUTPUT, and add row", false);
                                        GeoRow row = createGeoRow(_context, zone1show, zone2show, zone3show, zone4show, isRecalcTime,
                                                zone, point, prevZoneLocation, 2, prevRow != null && prevRow.getEventType() == 1 ? 0 : 1);
                                        row.setReportEventMode(geoEventValue);

                                        if (prevRow != null && prevRow.getEventType() == 1) {
                                            long firstEnterTimestamp = Commons.dateTimeToLong(prevRow.getDate(), prevRow.getTime());
                                            row.setTimeInside(Commons.dateTimeToLong(row.getDate(), row.getTime()) - firstEnterTimestamp);
                                        } else if (!firstEnterTime.isEmpty() && !firstEnterDate.isEmpty()) {
                                            long firstEnterTimestamp = Commons.dateTimeToLong(firstEnterDate, firstEnterTime);
                                            row.setTimeInside(Commons.dateTimeToLong(row.getDate(), row.getTime()) - firstEnterTimestamp);
                                            firstEnterDate = "";
                                            firstEnterTime = "";
                                        }

                                        long prevRowTimestamp = Commons.dateTimeToLong(prevPoint.getDate(), prevPoint.getTime());
                                        long prevPositionDiff = Commons.dateTimeToLong(point.getDate(), point.getTime()) - prevRowTimestamp;

                                        // A gap of more than 5 minutes and 100 m marks lost GPS between the two points
                                        if (prevPositionDiff > (5 * 60 * 1000) && (ReportViewModel.distanceBetween(point, prevPoint.getLatitude(), prevPoint.getLongitude()) > 100) && prevRow != null) {
                                            prevRow.setEventComment(2);
                                            // prevRow is the same object already in geoRowList, so
                                            // the comment change above is visible there. This set
                                            // writes it into the last slot.
                                            geoRowList.set(geoRowList.size() - 1, prevRow);
                                            row.setEventComment(3);
                                            long lastEnterTimestamp = Commons.dateTimeToLong(prevRow.getDate(), prevRow.getTime());
                                            row.setTimeInside(Commons.dateTimeToLong(prevPoint.getDate(), prevPoint.getTime()) - lastEnterTimestamp);
                                        }

                                        geoRowList.add(row);
                                    }
                                }
                            }
                            pointNum++;
                            prevPoint = point;
                        }
                    }

                    // Rows are stored only for a tracker with info attached.
                    if (trackerInfo != null) {
                        // Sort type 1 orders by zone number, then by date, then by time. Date and
                        // time compare as strings, so the order is chronological only if their
                        // formats sort that way. Otherwise rows stay in track order.
                        if (geoSortValue == 1) {
                            Collections.sort(geoRowList, new Comparator<GeoRow>() {
                                @Override
                                public int compare(GeoRow p1, GeoRow p2) {
                                    int result = Integer.compare(p1.getZoneNum(), p2.getZoneNum());
                                    if (result != 0) {
                                        return result;
                                    } else if ((result = p1.getDate().compareTo(p2.getDate())) != 0) {
                                        return result;
                                    } else {
                                        return p1.getTime().compareTo(p2.getTime());
                                    }
                                }
                            });
                        }
                        // HashMap.put replaces any rows already stored for an equal tracker key.
                        reportMap.put(trackerInfo, geoRowList);
                    }
                }
            } else {
                break;
            }
        }

        Logger.v(Tag, "Generate report finished", true);

        // Success requires that no tracker was skipped for lacking zones. Failure code 0 carries
        // only the skipped trackers. Code 1 is returned earlier, for a template that is not a
        // geozone report.
        if (failedTrackDataList.size() == 0) {
            return new ReportViewModel.GeoReportSuccess(-1, report, trackDataList);
        } else {
            return new ReportViewModel.GeoReportFailure(0, report, failedTrackDataList);
        }
    }

    // Returns the number of the zone containing the point (a later zone wins), or 0 if none
    public static int getZonePointInside(GeoZone zone, DeviceModel point) {
        int zoneNum = 0;
        if (zone != null && point != null) {
            if (zone.getZone1() != null && zone.getZone1().isAvailabe()) {
                // Latitude must lie strictly between Right and Left, and longitude strictly
                // between Top and Bottom. A point on an edge counts as outside.
                if (point.getLatitude() < zone.getZone1().getLeft() &&
                        point.getLatitude() > zone.getZone1().getRight() &&
                        point.getLongitude() > zone.getZone1().getTop() &&
                        point.getLongitude() < zone.getZone1().getBottom()) {
                    zoneNum = 1;
                }
            }

            if (zone.getZone2() != null && zone.getZone2().isAvailabe()) {
                if (point.getLatitude() < zone.getZone2().getLeft() &&
                        point.getLatitude() > zone.getZone2().getRight() &&
                        point.getLongitude() > zone.getZone2().getTop() &&
                        point.getLongitude() < zone.getZone2().getBottom()) {
                    zoneNum = 2;
                }
            }

            if (zone.getZone3() != null && zone.getZone3().isAvailabe()) {
                if (point.getLatitude() < zone.getZone3().getLeft() &&
                        point.getLatitude() > zone.getZone3().getRight() &&
                        point.getLongitude() > zone.getZone3().getTop() &&
                        point.getLongitude() < zone.getZone3().getBottom()) {
                    zoneNum = 3;
                }
            }

            if (zone.getZone4() != null && zone.getZone4().isAvailabe()) {
                if (point.getLatitude() < zone.getZone4().getLeft() &&
                        point.getLatitude() > zone.getZone4().getRight() &&
                        point.getLongitude() > zone.getZone4().getTop() &&
                        point.getLongitude() < zone.getZone4().getBottom()) {
                    // Zone 4 returns at once. Zones 1 to 3 only set zoneNum, so a later match
                    // overrides an earlier one.
                    return 4;
                }
            }
        }

        return zoneNum;
    }

    public static GeoRow createGeoRow(Context _context, boolean zone1show,
                                      boolean zone2show, boolean zone3show, boolean zone4show,
                                      boolean isRecalcTime, GeoZone geoZone,
                                      DeviceModel point, int zoneNum, int eventType, int eventComment) {
        String domain = WebApi.getMonitoringPlatform(_context, "");
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(_context);
        boolean fake_server = false;

        // The map link switches mode when a monitoring platform other than the main domain is set,
        // or when the saved login contains '*'.
        if ((!domain.equals("") && !WebApi.equalMainDomain(WebApi.getMonitoringPlatform(_context, "")))
                || pref.getString("pref_lgt_login", "").contains("*")) {
            fake_server = true;
        }

        GeoRow row = new GeoRow();
        // A zoneNum outside 1 to 4 leaves zone, name and shown unset. For 1 to 4, geoZone must not
        // be null.
        switch (zoneNum) {
            case 1:
                row.setZone(geoZone.getZone1());
                row.setZoneName(geoZone.getZoneName1());
                row.setShown(zone1show);
                break;
            case 2:
                row.setZone(geoZone.getZone2());
                row.setZoneName(geoZone.getZoneName2());
                row.setShown(zone2show);
                break;
            case 3:
                row.setZone(geoZone.getZone3());
                row.setZoneName(geoZone.getZoneName3());
                row.setShown(zone3show);
                break;
            case 4:
                row.setZone(geoZone.getZone4());
                row.setZoneName(geoZone.getZoneName4());
                row.setShown(zone4show);
                break;
        }

        row.setZoneNum(zoneNum);
        row.setDate(point.getDate());
        row.setTime(point.getTime());
        row.setEventType(eventType);
        row.setEventComment(eventComment);
        row.setLatitude(point.getLatitude());
        row.setLongitude(point.getLongitude());
        row.setAddress(ReportViewModel.getAddress(_context, point.getLatitude(), point.getLongitude()));
        row.setLink(ReportViewModel.getMapLink(_context, point.getLatitude(), point.getLongitude(), fake_server));
        row.setCalcTime(isRecalcTime);
        return row;
    }

    public static ReportViewModel.ReportResult createMotoReport(Context context,
                                                                 Report report,
                                                                 List<ReportViewModel.TrackData> tracksToGenerate,
                                                                 HashMap<Commons.DeviceInfo,
                                                                         List<ReportViewModel.MotoRow>> generatedReport,
                                                                 String loggerTag, boolean cancel) {
        Logger.v(loggerTag, "Generate moto-hours report.", true);
        List<ReportViewModel.TrackData> badTracks = new ArrayList<>();
        boolean hosting = false;

        // Because && binds tighter than ||, this reads as (non-empty platform that is not the main
        // domain) OR (a login containing '*'). The resulting flag only changes how getMapLink
        // builds links.
        if (!WebApi.getMonitoringPlatform(context, "").equals("")
                && !WebApi.equalMainDomain(WebApi.getMonitoringPlatform(context, ""))
                || PreferenceManager.getDefaultSharedPreferences(context).getString("pref_lgt_login", "").contains("*"))
            hosting = true;

        ReportViewModel.MotoReportFailure motoReportFailure;

        String item;

        if (report.getReportType() == Report.ReportType.MOTO_HOURS) {
            // An empty engine parameter name is reported as failure code 2 with all tracks.
            String _portVal = String.valueOf(report.getFields().get("moto_param_name"));

            if (_portVal.isEmpty()) {
                return new ReportViewModel.MotoReportFailure(2, report, tracksToGenerate);
            }

            // Defaults apply when a field is empty or fails to parse: on = 1, off = 0, more = -1.
            // A parse failure is only logged.
            int valOn = 1, valOff = 0, valMore = -1;
            item = String.valueOf(report.getFields().get("moto_engine_on"));

            if (!item.isEmpty()) {
                try {
                    valOn = Integer.parseInt(item);
                } catch (NumberFormatException ex) {
                    Logger.e(loggerTag, "Error of parsing Engine ON value. " + ex.getMessage(), true);
                }
            }

            item = String.valueOf(report.getFields().get("moto_engine_off"));

            if (!item.isEmpty()) {
                try {
                    valOff = Integer.parseInt(item);
                } catch (NumberFormatException ex) {
                    Logger.e(loggerTag, "Error of parsing Engine OFF value. " + ex.getMessage(), true);
                }
            }

            item = String.valueOf(report.getFields().get("moto_more_value"));

            if (!item.isEmpty()) {
                try {
                    valMore = Integer.parseInt(item);
                } catch (NumberFormatException ex) {
                    Logger.e(loggerTag, "Error of parsing Engine more field value. " + ex.getMessage(), true);
                }
            }

            ReportViewModel.MotoRow prevMotoRow = null;
            double minSpeed = 3;
            double lastLat = 0, lastLon = 0;

            long moveDriveTimeStart = 0, moveDriveTimeStop = 0;
            double dist = 0;
            List<DeviceModel> trackData;
            Commons.DeviceInfo trackingDevice;
            List<ReportViewModel.MotoRow> rows = null;

            for (ReportViewModel.TrackData track : tracksToGenerate) {
                if (cancel)
                    break;

                if (track != null) {
                    trackData = track.getTrackPoints();
                    trackingDevice = track.getTracker();
                    rows = new ArrayList<>();

                    // minSpeed is re-read for every track. A parse failure keeps the value from
                    // before, which starts at 3.
                    item = String.valueOf(report.getFields().get("move_min_speed"));

                    if (!item.isEmpty()) {
                        try {
                            minSpeed = Double.parseDouble(item);
                        } catch (NumberFormatException ex) {
                            Logger.e(loggerTag, "Error of converting min speed value. Error: " + ex.getMessage(), true);
                        }
                    }

                    if (trackData != null && trackData.size() != 0) {
                        // The port check is made only for tracks with two or more points. A
                        // single-point track goes straight to row building.
                        if (trackData.size() > 1) {
                            boolean isEngineFieldPresent = false;

                            for(DeviceModel model: trackData) {
                                // A result of 0 from isFieldPresent is what counts as the port
                                // being present. One such point anywhere in the track is enough.
                                if(isFieldPresent(_portVal, model) == 0) {
                                    isEngineFieldPresent = true;
                                    break;
                                }
                            }

                            if (!isEngineFieldPresent) {
                                Logger.v(loggerTag, "Skip generating report for device " + track.getTracker().getImei() + ". No engine port in request.", true);
                                badTracks.add(track);
                                continue;
                            }
                        }

                        ReportViewModel.MotoRow motoRow = null;
                        ReportViewModel.MotoRow row;
                        double avgSpeed = 0, avgSpeedCount = 0;

                        for (DeviceModel model : trackData) {
                            if (cancel)
                                break;

                            // Points at exactly 0,0 are skipped before any state changes, so they
                            // neither start or end rows nor move lastLat/lastLon.
                            if (model.getLatitude() == 0 && model.getLongitude() == 0) {
                                Logger.d(loggerTag, "Null coords. Point skipped", false);
                                continue;
                            }

                            if (ReportViewModel.isEngineStart(valOn, valOff, valMore, getValueFromInputPort(model, _portVal, loggerTag))) {
                                Logger.d(loggerTag, "Engine ON. Write values to row.", false);
                                if (motoRow == null) {
                                    Logger.d(loggerTag, "Create first row point.", false);
                                    row = createMotoRow(context, model, hosting);
                                    motoRow = row;
                                } else {// row is active
                                    Logger.d(loggerTag, "Set end values on row point.", false);
                                    row = motoRow;
                                    setMotoRowEndValues(row, model);
                                    row.setMaxSpeed(Math.max(row.getMaxSpeed(), model.getSpeed()));
                                }

                                // Вождение
                                if (model.getSpeed() != 0f && model.getSpeed() > minSpeed) {
                                    // Only samples faster than minSpeed count toward average
                                    // speed, distance and drive time. A speed of exactly 0 never
                                    // counts, even when minSpeed is negative.
                                    avgSpeed += model.getSpeed();
                                    avgSpeedCount++;
                                    // Distance is added only once a previous non-zero position
                                    // exists. lastLat/lastLon below are updated on every engine-on
                                    // sample, slow ones included.
                                    if (lastLat != 0 && lastLon != 0)
                                        dist += ReportViewModel.distanceBetween(model, lastLat, lastLon);

                                    if (moveDriveTimeStart == 0)
                                        moveDriveTimeStart = Commons.dateTimeToLong(model.getDate(), model.getTime());

                                    moveDriveTimeStop = Commons.dateTimeToLong(model.getDate(), model.getTime());
                                } else {// Стоянка(Стоит)
                                    if (moveDriveTimeStart != 0) {
                                        // A drive segment runs from its first to its last fast
                                        // sample, not to the slow sample that ends it. For
                                        // example, stamps 1000 and 4000 add 3000 to moveTime.
                                        row.setMoveTime(row.getMoveTime() + (moveDriveTimeStop - moveDriveTimeStart));
                                        moveDriveTimeStart = 0;
                                        moveDriveTimeStop = 0;
                                    }
                                }

                                lastLat = model.getLatitude();
                                lastLon = model.getLongitude();
                            } else {// Engine off
                                Logger.d(loggerTag, "Engine OFF. Write row to report", false);
                                if (motoRow != null) {
                                    row = motoRow;

                                    // A drive segment still open when the engine goes off is
                                    // closed here before motoTime is computed. Without this, its
                                    // time would be lost or carried into the next row.
                                    if (moveDriveTimeStart != 0) {
                                        row.setMoveTime(row.getMoveTime() + (moveDriveTimeStop - moveDriveTimeStart));
                                        moveDriveTimeStart = 0;
                                        moveDriveTimeStop = 0;
                                    }

                                    // The end fields are updated only on engine-on samples, so
                                    // motoTime spans from the first to the last engine-on point.
                                    // The engine-off sample itself adds no time.
                                    long s = Commons.dateTimeToLong(row.getBeginDate(), row.getBeginTime());
                                    row.setMotoTime(Commons.dateTimeToLong(row.getEndDate(), row.getEndTime()) - s);

                                    // Engine hours form a running counter across kept rows. This
                                    // row starts where the previous kept row stopped. For example,
                                    // previous stop 5000 plus motoTime 2000 gives stopMotoTime
                                    // 7000. timeBetween is the gap from the previous row's end to
                                    // this row's begin.
                                    if (prevMotoRow != null) {
                                        motoRow.setStartMotoTime(prevMotoRow.getStopMotoTime());
                                        s = Commons.dateTimeToLong(prevMotoRow.getEndDate(), prevMotoRow.getEndTime());
                                        motoRow.setTimeBetween(Commons.dateTimeToLong(row.getBeginDate(), row.getBeginTime()) - s);
                                    } else {
                                        motoRow.setStartMotoTime(0);
                                        motoRow.setTimeBetween(0);
                                    }

                                    motoRow.setStopMotoTime(motoRow.getStartMotoTime() + motoRow.getMotoTime());
                                    // Stop time is whatever part of the engine-on span was not
                                    // spent driving. For example, motoTime 600000 minus moveTime
                                    // 420000 gives 180000.
                                    motoRow.setStopTime(motoRow.getMotoTime() - motoRow.getMoveTime());

                                    // A row with no fast samples gets average speed 0 instead of
                                    // dividing by zero.
                                    if (avgSpeedCount != 0)
                                        motoRow.setAvgSpeed(avgSpeed / avgSpeedCount);
                                    else
                                        motoRow.setAvgSpeed(0);

                                    motoRow.setDistance(dist);

                                    motoRow.setEndAddress(ReportViewModel.getAddress(context, model.getLatitude(), model.getLongitude()));
                                    motoRow.setEndLink(ReportViewModel.getMapLink(context, model.getLatitude(), model.getLongitude(), hosting));

                                    // Добавляем строку с двигателем
                                    if (motoRow.getMotoTime() != 0) {
                                        // A row with zero motoTime has only one engine-on point,
                                        // because begin and end are the same sample, and it is
                                        // dropped. A row that starts more than 10000
                                        // dateTimeToLong units after the previous kept row ends
                                        // becomes a new row. A closer row is folded into the last
                                        // row.
                                        if (motoRow.getTimeBetween() > 10000) {
                                            rows.add(motoRow);
                                            prevMotoRow = motoRow;
                                        } else {
                                            // Merging extends the last kept row in place and
                                            // leaves prevMotoRow alone. Within one track
                                            // prevMotoRow is the same object as that last row, so
                                            // the next row's timeBetween is measured from the
                                            // merged end, not from the original end.
                                            if (rows.size() != 0) {
                                                ReportViewModel.MotoRow lastRow = rows.get(rows.size() - 1);
                                                joinRows(motoRow, lastRow);
                                                rows.set(rows.size() - 1, lastRow);
                                            } else {
                                                rows.add(motoRow);
                                                prevMotoRow = motoRow;
                                            }
                                        }
                                    }

                                    // Clearing motoRow makes the next engine-on sample open a new
                                    // row. The per-row accumulators are reset with it, and the
                                    // drive timers were already reset above.
                                    motoRow = null;

                                    dist = 0;
                                    avgSpeed = 0;
                                    avgSpeedCount = 0;
                                }
                            }
                        }
                    }

                    // Each device gets its row list even when it is empty. A device that appears
                    // in two tracks keeps only the later list.
                    if (trackingDevice != null) {
                        generatedReport.put(trackingDevice, rows);
                    }
                }
            }

            Logger.v(loggerTag, "Generate report finished", true);

            // Failure code 0 carries only the tracks that had no engine port. Success uses -1.
            if (badTracks.size() != 0) {
                return new ReportViewModel.MotoReportFailure(0, report, badTracks);
            }
            return new ReportViewModel.MotoReportSuccess(-1, report, tracksToGenerate);
        } else {
            Logger.v(loggerTag, "Stop generating moto-hours report. Report type in template is not moto-hours", true);
            // Code 1 means the template is not a moto-hours report.
            motoReportFailure = new ReportViewModel.MotoReportFailure(1, report, tracksToGenerate);
            return motoReportFailure;
        }
    }

    public static ReportViewModel.MotoRow createMotoRow(Context context, DeviceModel model, boolean hosting) {
        ReportViewModel.MotoRow row = new ReportViewModel.MotoRow();
        row.setBeginDate(model.getDate());
        row.setBeginTime(model.getTime());
        row.setBeginLatitude(model.getLatitude());
        row.setBeginLongitude(model.getLongitude());
        row.setBeginAddress(ReportViewModel.getAddress(context, row.getBeginLatitude(), row.getBeginLongitude()));
        row.setBeginLink(ReportViewModel.getMapLink(context, row.getBeginLatitude(), row.getBeginLongitude(), hosting));
        // A new row begins and ends at the same sample, so its motoTime is 0 until a later
        // engine-on sample extends it.
        setMotoRowEndValues(row, model);
        row.setMaxSpeed(model.getSpeed());
        return row;
    }

    public static void setMotoRowEndValues(ReportViewModel.MotoRow row, DeviceModel model) {
        row.setEndDate(model.getDate());
        row.setEndTime(model.getTime());
        row.setEndLatitude(model.getLatitude());
        row.setEndLongitude(model.getLongitude());
    }

    public static void joinRows (ReportViewModel.MotoRow currentRow, ReportViewModel.MotoRow lastRow) {
        lastRow.setEndDate(currentRow.getEndDate());
        lastRow.setEndTime(currentRow.getEndTime());
        lastRow.setEndLatitude(currentRow.getEndLatitude());
        lastRow.setEndLongitude(currentRow.getEndLongitude());
        lastRow.setEndAddress(currentRow.getEndAddress());
        lastRow.setEndLink(currentRow.getEndLink());
        lastRow.setMotoTime(lastRow.getMotoTime() + currentRow.getMotoTime());
        lastRow.setMoveTime(lastRow.getMoveTime() + currentRow.getMoveTime());
        lastRow.setStopTime(lastRow.getStopTime() + currentRow.getStopTime());
        // lastRow keeps its own startMotoTime and timeBetween, so only the stop counter is
        // recomputed. For example, start 5000 plus merged motoTime 3000 gives 8000.
        lastRow.setStopMotoTime(lastRow.getStartMotoTime() + lastRow.getMotoTime());
        lastRow.setDistance(lastRow.getDistance() + currentRow.getDistance());
        lastRow.setMaxSpeed(Math.max(lastRow.getMaxSpeed(), currentRow.getMaxSpeed()));
        // The speeds are a plain mean of the two row averages, not weighted by sample count. For
        // example, 40 over 2 samples joined with 60 over 10 samples gives 50.
        lastRow.setAvgSpeed((lastRow.getAvgSpeed() + currentRow.getAvgSpeed()) / 2);
    }

    public static ReportViewModel.ReportResult createStatReport(final Context context, final Report report,
                                                                final List<ReportViewModel.TrackData> tracksToGenerate,
                                                                final StatObjects statObjects, HashMap<Commons.DeviceInfo,
                                                                                                       List<ReportViewModel.StatRow>> generatedReport,
                                                                String loggerTag, boolean cancel) {
        Logger.v(loggerTag, "Generate stat report.", true);
        List<ReportViewModel.TrackData> badTracks = new ArrayList<>();
        Set<String> assignedObjects = new HashSet<>();
        boolean hosting = false;

        if (!WebApi.getMonitoringPlatform(context, "").equals("")
                && !WebApi.equalMainDomain(WebApi.getMonitoringPlatform(context, ""))
                || PreferenceManager.getDefaultSharedPreferences(context).getString("pref_lgt_login", "").contains("*"))
            hosting = true;

        List<StatObject> objectsList = new ArrayList<>();

        if (report.getReportType() == Report.ReportType.STATS) {
            int reportType = 0; // 0 - detail report, 1 - by object report
            String reportTypeValue = String.valueOf(report.getFields().get("stat_report_type"));

            if (reportTypeValue != null && !reportTypeValue.isEmpty())
                reportType = Integer.parseInt(reportTypeValue);

            int calculationType = 0;
            reportTypeValue = String.valueOf(report.getFields().get("stat_calc_type"));

            if (reportTypeValue != null && !reportTypeValue.isEmpty())
                calculationType = Integer.parseInt(reportTypeValue);

            double radius = 1;
            reportTypeValue = String.valueOf(report.getFields().get("stat_radius"));

            if (reportTypeValue != null && !reportTypeValue.isEmpty())
                radius = Double.parseDouble(reportTypeValue);

            reportTypeValue = (String) report.getFields().get("stat_obj_assinged");

            if (reportTypeValue != null && !reportTypeValue.isEmpty()) {
                try {
                    // If the selected-object list cannot be parsed, the report falls back to all
                    // objects.
                    assignedObjects = new Gson().fromJson(reportTypeValue, Set.class);
                } catch (Exception ex) {
                    Logger.e(loggerTag, "Error of load selected stat objects from json. Set all objects state mode." , true);
                    ex.printStackTrace();
                    calculationType = 1;
                }
            }

            ReportViewModel.StatRow row;
            ReportViewModel.StatEvent event;
            DeviceModel prevPoint = null;
            List<DeviceModel> positions;
            Commons.DeviceInfo trackingDevice;
            List<ReportViewModel.StatRow> rows = null;

            if (statObjects != null && statObjects.getList() != null)
                objectsList.addAll(statObjects.getList());

            for (ReportViewModel.TrackData track : tracksToGenerate) {
                if (cancel)
                    break;

                if (track != null) {
                    positions = track.getTrackPoints();
                    trackingDevice = track.getTracker();
                    rows = new ArrayList<>();

                    // Tracks without points are skipped and get no entry in generatedReport.
                    if (positions == null || positions.size() == 0)
                        continue;

                    if (reportType == 0) {// Detail report
                        for (StatObject object : objectsList) {
                            // Mode 0 keeps only objects whose id string matches a selected id, and
                            // each object is added at most once. Any other mode adds every object.
                            if (calculationType == 0) {// Report for selected objects
                                for (String objId : assignedObjects) {
                                    if (objId.equals(String.valueOf(object.getId()))) {
                                        row = new ReportViewModel.StatRow();
                                        row.setName(object.getName());
                                        row.setLatitude(object.getLat());
                                        row.setLongitude(object.getLon());
                                        row.setAddress(ReportViewModel.getAddress(context, row.getLatitude(), row.getLongitude()));
                                        row.setLink(ReportViewModel.getMapLink(context, row.getLatitude(), row.getLongitude(), hosting));
                                        row.setRadius(radius);
                                        rows.add(row);
                                        break;
                                    }
                                }
                            } else {// Add all objects from system
                                row = new ReportViewModel.StatRow();
                                row.setName(object.getName());
                                row.setLatitude(object.getLat());
                                row.setLongitude(object.getLon());
                                row.setAddress(ReportViewModel.getAddress(context, row.getLatitude(), row.getLongitude()));
                                row.setLink(ReportViewModel.getMapLink(context, row.getLatitude(), row.getLongitude(), hosting));
                                row.setRadius(radius);
                                rows.add(row);
                            }
                        }

                        for (DeviceModel point : positions) {
                            if (cancel)
                                break;

                            if (point.getLatitude() == 0 && point.getLongitude() == 0) {
                                Logger.d(loggerTag, "Null coords. Point skipped", false);
                                continue;
                            }

                            // prevPoint is the same for every object row while this point is
                            // checked, and it advances only after all rows. Each object therefore
                            // sees the same previous and current pair.
                            for (ReportViewModel.StatRow statRow : rows) {
                                if (isInRadius(statRow, point)) {
                                    // An event is opened on entry into the radius. If the very
                                    // first usable point is already inside, the event is marked as
                                    // starting inside the radius.
                                    if (prevPoint == null) {
                                        event = statRow.createEvent();
                                        event.setStartDate(point.getDate());
                                        event.setStartTime(point.getTime());
                                        event.setInputLat(point.getLatitude());
                                        event.setInputLon(point.getLongitude());
                                        event.setInputAddress(ReportViewModel.getAddress(context, event.getInputLat(), event.getInputLon()));
                                        event.setInputLink(ReportViewModel.getMapLink(context, event.getInputLat(), event.getInputLon(), hosting));
                                        event.setStartInRadius(true);
                                    } else {
                                        // A point that stays inside the radius leaves the open
                                        // event untouched. Only the outside-to-inside transition
                                        // opens a new one.
                                        if (!isInRadius(statRow, prevPoint)) {
                                            event = statRow.createEvent();
                                            event.setStartDate(point.getDate());
                                            event.setStartTime(point.getTime());
                                            event.setInputLat(point.getLatitude());
                                            event.setInputLon(point.getLongitude());
                                            event.setInputAddress(ReportViewModel.getAddress(context, event.getInputLat(), event.getInputLon()));
                                            event.setInputLink(ReportViewModel.getMapLink(context, event.getInputLat(), event.getInputLon(), hosting));
                                        }
                                    }
                                } else {
                                    if (prevPoint != null) {
                                        event = statRow.getLastEvent();

                                        if (event != null) {
                                            // The event is closed by the first point outside the
                                            // radius, so timeInside runs up to that exit point.
                                            // For example, entry at 1000 and exit at 61000 gives
                                            // 60000. An event still inside at the end of the track
                                            // keeps no stop values.
                                            if (isInRadius(statRow, prevPoint)) {
                                                event.setStopDate(point.getDate());
                                                event.setStopTime(point.getTime());
                                                event.setOutputLat(point.getLatitude());
                                                event.setOutputLon(point.getLongitude());
                                                event.setOutputAddress(ReportViewModel.getAddress(context, event.getOutputLat(), event.getOutputLon()));
                                                event.setOutputLink(ReportViewModel.getMapLink(context, event.getOutputLat(), event.getOutputLon(), hosting));

                                                long s = Commons.dateTimeToLong(event.getStartDate(), event.getStartTime());
                                                event.setTimeInside(Commons.dateTimeToLong(event.getStopDate(), event.getStopTime()) - s);
                                            }
                                        }
                                    }
                                }
                            }

                            prevPoint = point;
                        }
                    } else {// Short report
                        if (positions.size() == 0)
                            continue;

                        // The short report produces a single row per device, named after the
                        // tracker, and its events are measured against objRow.
                        row = new ReportViewModel.StatRow();
                        row.setName(trackingDevice.GetDeviceName());
                        row.setImei(trackingDevice.getImei());

                        ReportViewModel.StatRow objRow = new ReportViewModel.StatRow();

                        // Each matching selected object overwrites objRow, so the last matching
                        // object in objectsList is the one measured.
                        for (StatObject object : objectsList) {
                            for (String objId : assignedObjects) {
                                if (objId.equals(String.valueOf(object.getId()))) {
                                    objRow.setName(object.getName());
                                    objRow.setLatitude(object.getLat());
                                    objRow.setLongitude(object.getLon());
                                    objRow.setAddress(ReportViewModel.getAddress(context, objRow.getLatitude(), objRow.getLongitude()));
                                    objRow.setLink(ReportViewModel.getMapLink(context, objRow.getLatitude(), objRow.getLongitude(), hosting));
                                    objRow.setRadius(radius);
                                    break;
                                }
                            }
                        }

                        for (DeviceModel point : positions) {
                            if (point.getLatitude() == 0 && point.getLongitude() == 0) {
                                Logger.d(loggerTag, "Null coords. Point skipped", false);
                                continue;
                            }

                            if (isInRadius(objRow, point)) {
                                if (prevPoint == null) {
                                    event = row.createEvent();
                                    event.setStartDate(point.getDate());
                                    event.setStartTime(point.getTime());
                                    event.setInputLat(point.getLatitude());
                                    event.setInputLon(point.getLongitude());
                                    event.setInputAddress(ReportViewModel.getAddress(context, event.getInputLat(), event.getInputLon()));
                                    event.setInputLink(ReportViewModel.getMapLink(context, event.getInputLat(), event.getInputLon(), hosting));
                                    event.setStartInRadius(true);
                                } else {
                                    if (!isInRadius(objRow, prevPoint)) {
                                        event = row.createEvent();
                                        event.setStartDate(point.getDate());
                                        event.setStartTime(point.getTime());
                                        event.setInputLat(point.getLatitude());
                                        event.setInputLon(point.getLongitude());
                                        event.setInputAddress(ReportViewModel.getAddress(context, event.getInputLat(), event.getInputLon()));
                                        event.setInputLink(ReportViewModel.getMapLink(context, event.getInputLat(), event.getInputLon(), hosting));
                                    }
                                }
                            } else {
                                if (prevPoint != null) {
                                    event = row.getLastEvent();

                                    if (event != null) {
                                        if (isInRadius(objRow, prevPoint)) {
                                            event.setStopDate(point.getDate());
                                            event.setStopTime(point.getTime());
                                            event.setOutputLat(point.getLatitude());
                                            event.setOutputLon(point.getLongitude());
                                            event.setOutputAddress(ReportViewModel.getAddress(context, event.getOutputLat(), event.getOutputLon()));
                                            event.setOutputLink(ReportViewModel.getMapLink(context, event.getOutputLat(), event.getOutputLon(), hosting));

                                            long s = Commons.dateTimeToLong(event.getStartDate(), event.getStartTime());
                                            event.setTimeInside(Commons.dateTimeToLong(event.getStopDate(), event.getStopTime()) - s);
                                        }
                                    }
                                }
                            }

                            prevPoint = point;
                        }

                        // The device row is added after every point has been processed, so it
                        // holds all entry and exit events for the track.
                        rows.add(row);
                    }

                    if (trackingDevice != null) {
                        generatedReport.put(trackingDevice, rows);
                    }
                }
            }

            Logger.v(loggerTag, "Generate report finished", true);

            if (badTracks.size() != 0) {
                // Code 1 with the bad tracks is the failure path here. Success uses -1.
                return new ReportViewModel.StatReportFailure(1, report, badTracks);
            }
            return new ReportViewModel.GeoReportSuccess(-1, report, tracksToGenerate);
        } else {
            Logger.v(loggerTag, "Stop generating stat report.", true);
            // Code 1 with all tracks means the template is not a stats report.
            return new ReportViewModel.GeoReportFailure(1, report, tracksToGenerate);
        }
    }

    public static boolean isInRadius(ReportViewModel.StatRow statRow, DeviceModel model) {
        // The stored radius is scaled by 1000 before it is compared with distanceBetween. For
        // example, radius 1 gives 1000, and a point at exactly that distance counts as inside.
        float _rad = (float) statRow.getRadius() * 1000f;
        return (statRow != null && model != null && ReportViewModel.distanceBetween(model, statRow.getLatitude(), statRow.getLongitude()) <= _rad);
    }

    /**
     * Builds parameter report rows for each loaded track and puts them into mapParams. It runs in
     * one of two modes: condition mode (reportType 0) checks one parameter against a min, max,
     * range or percent change; list mode (reportType 1) writes the selected parameters per time
     * interval and per day, optionally averaged.
     */
    public static ReportViewModel.ReportResult createParamReport(Context context, Report currentReport, List<ReportViewModel.TrackData> mapLoadedData, HashMap<Commons.DeviceInfo, List<ReportViewModel.ParamRow>> mapParams, String TAG, boolean cancel) {
        Logger.v(TAG, "Generate param report.", true);
        List<ReportViewModel.TrackData> failureTracks = new ArrayList<>();
        int reportType = 0;
        double findValueMin = 0.0;
        double findValueMax = 0.0;
        int valueConditionId = -1;
        String paramName = "";
        ArrayList<String> selectedParams = new ArrayList<>();
        // With no group type set, rows are grouped into 5-minute intervals: 5 * 60 * 1000 = 300000
        // ms.
        long interval = 5 * 60 * 1000;
        double changePercent = 0.0;
        boolean checkAvgValue = false;
        boolean hideLinks = false;

        String monitoringPlatform = WebApi.getMonitoringPlatform(context, "");

        // Map links are hidden when a monitoring platform other than the main domain is
        // configured, or when the stored login contains "*".
        if ((!monitoringPlatform.equals("") && !WebApi.equalMainDomain(WebApi.getMonitoringPlatform(context, ""))) ||
                PreferenceManager.getDefaultSharedPreferences(context).getString("pref_lgt_login", "").contains("*")) {
            hideLinks = true;
        }

        if (currentReport.getReportType() == Report.ReportType.PARAMS) {
            String pr = String.valueOf(currentReport.getFields().get("param_report_type"));
            if (pr != null && !pr.isEmpty()) {
                reportType = Integer.parseInt(pr);
            }
            if (reportType == 1) {
                //Параметр из списка
                String pi = String.valueOf(currentReport.getFields().get("param_report_group_type"));
                if (pi != null && !pi.isEmpty()) {
                    interval = ReportViewModel.getInterval(Integer.parseInt(pi));
                }
                String names = String.valueOf(currentReport.getFields().get("param_report_name_list"));
                if (names != null && !names.isEmpty()) {
                    Gson gson = new Gson();
                    // The JSON is read as a raw list and its elements are added as parameter
                    // names, so it is expected to be an array of strings.
                    ArrayList<String> list = gson.fromJson(names, ArrayList.class);
                    if (list != null) {
                        selectedParams.addAll(list);
                    }
                }
                if (currentReport.getFields().get("param_report_avg_check") != null) {
                    checkAvgValue = (boolean) currentReport.getFields().get("param_report_avg_check");
                }
            } else {
                //Варианты условий
                String pn = String.valueOf(currentReport.getFields().get("param_field_name"));
                if (pn != null && !pn.isEmpty()) {
                    paramName = pn;
                }

                boolean includeRange = false;
                if (currentReport.getFields().get("param_include_range") != null) {
                    includeRange = (boolean) currentReport.getFields().get("param_include_range");
                    // A range takes precedence. Otherwise the first non-empty field among min, max
                    // and deviation, in that order, sets the condition.
                    if (includeRange) {
                        valueConditionId = 2;
                    }
                }

                String fm = String.valueOf(currentReport.getFields().get("param_min_value"));
                if (fm != null && !fm.isEmpty()) {
                    // The value is parsed with parseInt, so the stored field must be a whole
                    // number. Text like "1.5" throws NumberFormatException here.
                    findValueMin = Integer.parseInt(fm);
                    if (!includeRange && valueConditionId == -1) {
                        valueConditionId = 0;
                    }
                }

                String fm1 = String.valueOf(currentReport.getFields().get("param_max_value"));
                if (fm1 != null && !fm1.isEmpty()) {
                    findValueMax = Integer.parseInt(fm1);
                    if (!includeRange && valueConditionId == -1) {
                        valueConditionId = 1;
                    }
                }

                String cp = String.valueOf(currentReport.getFields().get("param_deviation"));
                if (cp != null && !cp.isEmpty()) {
                    changePercent = Integer.parseInt(cp);
                    if (!includeRange && valueConditionId == -1) {
                        valueConditionId = 3;
                    }
                }
            }
        } else {
            Logger.v(TAG, "Stop generating param report.", true);
            // Only PARAMS reports are handled. Any other type returns failure code 1 together with
            // all the loaded tracks.
            return new ReportViewModel.ParamReportFailure(1, currentReport, mapLoadedData);
        }

        // This is declared outside the track loop, so the point it holds carries over from one
        // track into the next.
        DeviceModel lastPoint = null;

        for (ReportViewModel.TrackData td : mapLoadedData) {
            if (cancel) {
                break;
            }
            if (td != null) {
                List<DeviceModel> trackPoints = td.getTrackPoints();
                Commons.DeviceInfo tracker = td.getTracker();
                List<ReportViewModel.ParamRow> rows = new ArrayList<>();
                if (trackPoints != null && trackPoints.size() != 0) {
                    if (reportType == 0) {
                        for (DeviceModel dm : trackPoints) {
                            if (cancel) {
                                break;
                            }
                            //создание отчета по условию
                            if (dm.getLatitude() == 0 && dm.getLongitude() == 0) {
                                Logger.d(TAG, "Null coords. Point skipped", false);
                                continue;
                            }
                            // valueConditionId 0 keeps points below the minimum, 1 keeps points
                            // above the maximum, 2 keeps points inside the inclusive range, and 3
                            // keeps points whose change from the previous point exceeds
                            // changePercent. With -1 no condition row is added.
                            if (valueConditionId == 0) {
                                // If the field is absent, unboxing null throws
                                // NullPointerException, which is caught. findValue then stays 0,
                                // so such a point is compared as 0.
                                double findValue = 0;
                                try {
                                    findValue = (double) dm.getDiffFields().get(paramName);
                                } catch (NumberFormatException e) {
                                    Logger.e(TAG, "Error of converting param value.", true);
                                } catch (NullPointerException e) {
                                    Logger.e(TAG, "Error of converting param value. Null pointer", true);
                                }
                                if (findValue < findValueMin) {
                                    ReportViewModel.ParamRow paramRow = new ReportViewModel.ParamRow();
                                    paramRow.setReportType(reportType);
                                    paramRow.setCalcMethod(valueConditionId);
                                    paramRow.setUslovie("Min < " + String.format("%.2f", findValueMin));
                                    paramRow.setParamName(paramName);
                                    paramRow.setParamValue(findValue);
                                    paramRow.setDate(dm.getDate());
                                    paramRow.setTime(dm.getTime());
                                    paramRow.setLatitude(dm.getLatitude());
                                    paramRow.setLongitude(dm.getLongitude());
                                    paramRow.setAddress(ReportViewModel.getAddress(context, dm.getLatitude(), dm.getLongitude()));
                                    paramRow.setLink(ReportViewModel.getMapLink(context, dm.getLatitude(), dm.getLongitude(), hideLinks));
                                    rows.add(paramRow);
                                }
                            }
                            if (valueConditionId == 1) {
                                double findValue = 0;
                                try {
                                    findValue = (double) dm.getDiffFields().get(paramName);
                                } catch (NumberFormatException e) {
                                    Logger.e(TAG, "Error of converting param value.", true);
                                } catch (NullPointerException e) {
                                    Logger.e(TAG, "Error of converting param value. Null pointer", true);
                                }
                                if (findValue > findValueMax) {
                                    ReportViewModel.ParamRow paramRow = new ReportViewModel.ParamRow();
                                    paramRow.setReportType(reportType);
                                    paramRow.setCalcMethod(valueConditionId);
                                    paramRow.setUslovie("Max > " + String.format("%.2f", findValueMax));
                                    paramRow.setParamName(paramName);
                                    paramRow.setParamValue(findValue);
                                    paramRow.setDate(dm.getDate());
                                    paramRow.setTime(dm.getTime());
                                    paramRow.setLatitude(dm.getLatitude());
                                    paramRow.setLongitude(dm.getLongitude());
                                    paramRow.setAddress(ReportViewModel.getAddress(context, dm.getLatitude(), dm.getLongitude()));
                                    paramRow.setLink(ReportViewModel.getMapLink(context, dm.getLatitude(), dm.getLongitude(), hideLinks));
                                    rows.add(paramRow);
                                }
                            }
                            if (valueConditionId == 2) {
                                double findValue = 0;
                                try {
                                    findValue = (double) dm.getDiffFields().get(paramName);
                                } catch (NumberFormatException e) {
                                    Logger.e(TAG, "Error of converting param value.", true);
                                } catch (NullPointerException e) {
                                    Logger.e(TAG, "Error of converting param value. Null pointer", true);
                                }
                                if (findValue >= findValueMin && findValue <= findValueMax) {
                                    ReportViewModel.ParamRow paramRow = new ReportViewModel.ParamRow();
                                    paramRow.setReportType(reportType);
                                    paramRow.setCalcMethod(valueConditionId);
                                    paramRow.setUslovie(String.format("%.2f", findValueMin) + " < V < " + String.format("%.2f", findValueMax));
                                    paramRow.setParamName(paramName);
                                    paramRow.setParamValue(findValue);
                                    paramRow.setDate(dm.getDate());
                                    paramRow.setTime(dm.getTime());
                                    paramRow.setLatitude(dm.getLatitude());
                                    paramRow.setLongitude(dm.getLongitude());
                                    paramRow.setAddress(ReportViewModel.getAddress(context, dm.getLatitude(), dm.getLongitude()));
                                    paramRow.setLink(ReportViewModel.getMapLink(context, dm.getLatitude(), dm.getLongitude(), hideLinks));
                                    rows.add(paramRow);
                                }
                            }
                            if (valueConditionId == 3) {
                                double currentValue = 0;
                                double previousValue = 0;
                                try {
                                    currentValue = (double) dm.getDiffFields().get(paramName);
                                    if (lastPoint != null) {
                                        previousValue = (double) lastPoint.getDiffFields().get(paramName);
                                    }
                                } catch (NumberFormatException e) {
                                    Logger.e(TAG, "Error of converting param value.", true);
                                } catch (NullPointerException e) {
                                    Logger.e(TAG, "Error of converting param value. Null pointer", true);
                                }
                                // The change is measured relative to the previous point's value.
                                // For example, previous 50 and current 56 gives |6 / 50| * 100 =
                                // 12, which is flagged when changePercent is 10. The first point
                                // of a track with no earlier point is never flagged.
                                if (lastPoint != null && Math.abs(((currentValue - previousValue) / previousValue) * 100) > changePercent) {
                                    ReportViewModel.ParamRow paramRow = new ReportViewModel.ParamRow();
                                    paramRow.setReportType(reportType);
                                    paramRow.setCalcMethod(valueConditionId);
                                    paramRow.setUslovie("+/-" + String.format("%.2f", changePercent) + "%");
                                    paramRow.setParamName(paramName);
                                    paramRow.setParamValue(currentValue);
                                    paramRow.setDate(dm.getDate());
                                    paramRow.setTime(dm.getTime());
                                    paramRow.setLatitude(dm.getLatitude());
                                    paramRow.setLongitude(dm.getLongitude());
                                    paramRow.setAddress(ReportViewModel.getAddress(context, dm.getLatitude(), dm.getLongitude()));
                                    paramRow.setLink(ReportViewModel.getMapLink(context, dm.getLatitude(), dm.getLongitude(), hideLinks));
                                    rows.add(paramRow);
                                }
                            }
                            lastPoint = dm;
                        }
                    } else {
                        //создание отчета из списка
                        double[] avgValuesSum = new double[selectedParams.size()];
                        long timeBeginInterval = 0;
                        int avgCount = 0;
                        // counts processed points; a re-read point is counted again
                        int processedPoints = 0;
                        if (selectedParams.size() != 0) {
                            for (int i = 0; i < trackPoints.size(); i++) {
                                DeviceModel dm = trackPoints.get(i);

                                if (dm.getLatitude() == 0 && dm.getLongitude() == 0) {
                                    Logger.d(TAG, "Null coords. Point skipped", false);
                                    continue;
                                }

                                int indexParam = 0;
                                for (String paramSelectedName : selectedParams) {
                                    HashMap<String, Object> fields = dm.getDiffFields();
                                    if (fields.containsKey(paramSelectedName.trim())) {
                                        double value = 0;
                                        try {
                                            value = (double) dm.getDiffFields().get(paramSelectedName);
                                            if (checkAvgValue)
                                                avgValuesSum[indexParam] += value;
                                        } catch (NumberFormatException e) {
                                            Logger.e(TAG, "Error of converting param value.", true);
                                        }
                                        // This is false on the first point of a track and right
                                        // after a day-change reset. In that case the row carries
                                        // the point's own value, not an average.
                                        boolean avg = timeBeginInterval != 0;
                                        // A row is written for a parameter on the first point of
                                        // an interval, once the interval has elapsed, on a day
                                        // change, or at the last point. For example, with the
                                        // default interval a point 300000 ms after
                                        // timeBeginInterval closes the interval.
                                        if (!avg || Commons.dateTimeToLong(dm.getDate(), dm.getTime()) - timeBeginInterval >= interval ||
                                                (lastPoint != null && !lastPoint.getDate().equals(dm.getDate())) || processedPoints == trackPoints.size() - 1) {

                                            // On a day change the row is stamped with the previous
                                            // point's date, time and position, so it closes the
                                            // previous day rather than opening the new one.
                                            if (lastPoint != null && !lastPoint.getDate().equals(dm.getDate())) {
                                                ReportViewModel.ParamRow paramRow = new ReportViewModel.ParamRow();
                                                paramRow.setReportType(reportType);
                                                paramRow.setCalcMethod(valueConditionId);
                                                paramRow.setParamName(paramSelectedName);
                                                if (!checkAvgValue || !avg) {
                                                    paramRow.setParamValue(value);
                                                } else {
                                                    // If nothing was averaged yet, avgCount is 0 and the
                                                    // row is left without a value instead of dividing by
                                                    // zero.
                                                    if (avgCount != 0)
                                                        paramRow.setParamValue(avgValuesSum[indexParam] / avgCount);
                                                }
                                                paramRow.setDate(lastPoint.getDate());
                                                paramRow.setTime(lastPoint.getTime());
                                                paramRow.setLatitude(lastPoint.getLatitude());
                                                paramRow.setLongitude(lastPoint.getLongitude());
                                                paramRow.setAddress(ReportViewModel.getAddress(context, lastPoint.getLatitude(), lastPoint.getLongitude()));
                                                paramRow.setLink(ReportViewModel.getMapLink(context, lastPoint.getLatitude(), lastPoint.getLongitude(), hideLinks));
                                                rows.add(paramRow);
                                            } else {
                                                ReportViewModel.ParamRow paramRow = new ReportViewModel.ParamRow();
                                                paramRow.setReportType(reportType);
                                                paramRow.setCalcMethod(valueConditionId);
                                                paramRow.setParamName(paramSelectedName);
                                                if (!checkAvgValue || !avg) {
                                                    paramRow.setParamValue(value);
                                                } else {
                                                    if (avgCount != 0)
                                                        paramRow.setParamValue(avgValuesSum[indexParam] / avgCount);
                                                }
                                                paramRow.setDate(dm.getDate());
                                                paramRow.setTime(dm.getTime());
                                                paramRow.setLatitude(dm.getLatitude());
                                                paramRow.setLongitude(dm.getLongitude());
                                                paramRow.setAddress(ReportViewModel.getAddress(context, dm.getLatitude(), dm.getLongitude()));
                                                paramRow.setLink(ReportViewModel.getMapLink(context, dm.getLatitude(), dm.getLongitude(), hideLinks));
                                                rows.add(paramRow);
                                            }
                                        }
                                    } else {
                                        // The parameter is missing from this point. Inside a
                                        // running interval nothing is written for it. indexParam
                                        // still has to advance so that avgValuesSum stays aligned
                                        // with selectedParams.
                                        if (timeBeginInterval != 0) {
                                            if (!(Commons.dateTimeToLong(dm.getDate(), dm.getTime()) - timeBeginInterval >= interval ||
                                                    (lastPoint != null && !lastPoint.getDate().equals(dm.getDate())) || processedPoints == trackPoints.size() - 1)) {
                                                indexParam++;
                                                continue;
                                            }
                                        }

                                        if (lastPoint != null && !lastPoint.getDate().equals(dm.getDate())) {
                                            ReportViewModel.ParamRow paramRow = new ReportViewModel.ParamRow();
                                            paramRow.setReportType(reportType);
                                            paramRow.setCalcMethod(valueConditionId);
                                            paramRow.setParamName(paramSelectedName);
                                            paramRow.setDate(lastPoint.getDate());
                                            paramRow.setTime(lastPoint.getTime());
                                            paramRow.setPresent(false);
                                            rows.add(paramRow);
                                        } else {
                                            ReportViewModel.ParamRow paramRow = new ReportViewModel.ParamRow();
                                            paramRow.setReportType(reportType);
                                            paramRow.setCalcMethod(valueConditionId);
                                            paramRow.setParamName(paramSelectedName);
                                            paramRow.setDate(dm.getDate());
                                            paramRow.setTime(dm.getTime());
                                            paramRow.setPresent(false);
                                            rows.add(paramRow);
                                        }
                                    }
                                    indexParam++;
                                }
                                // If the point is still inside the current interval on the same
                                // day and is not the last one, it only adds to the average.
                                // Otherwise the interval is closed: a day change resets
                                // everything, and any other case starts a new interval at this
                                // point's time.
                                if (timeBeginInterval != 0 && Commons.dateTimeToLong(dm.getDate(), dm.getTime()) - timeBeginInterval < interval
                                        && !(lastPoint != null && !lastPoint.getDate().equals(dm.getDate())) && processedPoints != trackPoints.size() - 1) {
                                    avgCount++;
                                } else {
                                    if (lastPoint != null && !lastPoint.getDate().equals(dm.getDate())) {
                                        // Stepping back makes the loop read this same point again,
                                        // now with timeBeginInterval at 0, so it opens the new
                                        // day's interval. lastPoint is set to it below, so on the
                                        // second pass the date matches and this branch does not
                                        // fire again.
                                        i--;
                                        for (int s = 0; s < avgValuesSum.length; s++)  avgValuesSum[s] = 0;
                                        avgCount = 0;
                                        timeBeginInterval = 0;
                                    } else {
                                        timeBeginInterval = Commons.dateTimeToLong(dm.getDate(), dm.getTime());
                                        for (int s = 0; s < avgValuesSum.length; s++)  avgValuesSum[s] = 0;
                                        avgCount = 0;
                                    }
                                }
                                processedPoints++;
                                lastPoint = dm;
                            }
                        }
                    }
                    // Rows are stored per tracker. If the same tracker appears in two tracks, the
                    // later rows replace the earlier ones. Tracks with no points add no entry.
                    if (tracker != null)
                        mapParams.put(tracker, rows);
                }
            }
        }

        Logger.v(TAG, "Generate report finished", true);
        if (failureTracks.size() != 0) {
            return new ReportViewModel.ParamReportFailure(1, currentReport, failureTracks);
        } else {
            return new ReportViewModel.ParamReportSuccess(-1, currentReport, mapLoadedData);
        }
    }

    /**
     * Builds a worksheet name from the report type. "/" is replaced because sheet names may not
     * contain it. Names over 30 characters are cut to 26 plus "...", so a 40-character name
     * becomes 29 characters, within the 31-character sheet name limit.
     */
    public static String getSheetName(Context context, Report report) {
        String sn = report.getReportTypeToString(context).replace("/", "_");
        if (sn.isEmpty()) {
            // An empty type name falls back to the generic report string.
            sn = context.getString(R.string.nav_report);
        } else {
            if (sn.length() > 30) {
                sn = sn.substring(0, 26) + "...";
            }
        }

        return sn;
    }

    /**
     * Loads Arial with the CP1251 encoding and embeds it in the PDF. The result is null when the
     * file format is not 0 or loading fails, so callers must handle null.
     */
    public static BaseFont getBaseFont(Report currentReport) {
        BaseFont bfArial = null;
        try {
            if (currentReport.getFileFormat() == 0) {
                bfArial = BaseFont.createFont("/assets/fonts/arial.ttf", "CP1251", true);
            }
        } catch (DocumentException e1) {
            e1.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        return bfArial;
    }

    /**
     * Creates the output file under appFolder/Reports. mkdir creates only that last folder, so
     * appFolder itself must already exist. With saveReportType 1 the name includes the tracker
     * IMEI; otherwise one file holds all trackers. The extension is appended after "_" exactly as
     * given.
     */
    public static File createReportFile(Report currentReport, String appFolder, String extention, Commons.DeviceInfo device, String dates, String TAG) {
        String path = appFolder + "/Reports";
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdir();
        }
        File reportFile = null;
        try {
            if (currentReport.getSaveReportType() == 1) {
                String rt = currentReport.getReportType().toString().toLowerCase();
                // "oil" reports are saved with "fuel" in the file name.
                if (rt.equalsIgnoreCase("oil")) {
                    rt = "fuel";
                }
                // The current time in milliseconds keeps names distinct between calls. An existing
                // file with the same name is deleted and created again empty.
                reportFile = new File(dir, "report_" + rt + "_" + device.getImei() + "_" + dates + "_" + System.currentTimeMillis() + "_" + extention);
                if (!reportFile.exists()) {
                    reportFile.createNewFile();
                } else {
                    reportFile.delete();
                    reportFile.createNewFile();
                }
                Logger.v(TAG, "Report mode one tracker in one file. Create " + extention + " file " + reportFile.getAbsolutePath(), true);
                return reportFile;
            } else {
                String rt = currentReport.getReportType().toString().toLowerCase();
                if (rt.equalsIgnoreCase("oil")) {
                    rt = "fuel";
                }
                reportFile = new File(dir, "report_" + rt + "_" + dates + "_" + System.currentTimeMillis() + "_" + extention);
                if (!reportFile.exists()) {
                    reportFile.createNewFile();
                } else {
                    reportFile.delete();
                    reportFile.createNewFile();
                }
                Logger.v(TAG, "Report mode all trackers in one file. Create " + extention + " file " + reportFile.getAbsolutePath(), true);
                return reportFile;
            }
        } catch (IOException e) {
            // On IOException the File object may already be assigned, so it is returned even
            // though the file may not exist on disk.
            e.printStackTrace();
        }

        return reportFile;
    }

    /**
     * Same as the overload above, but takes the IMEI directly instead of a device.
     */
    public static File createReportFile(Report currentReport, String appFolder, String extention, String imei, String dates, String TAG) {
        String path = appFolder + "/Reports";
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdir();
        }
        File reportFile = null;
        try {
            if (currentReport.getSaveReportType() == 1) {
                String rt = currentReport.getReportType().toString().toLowerCase();
                if (rt.equalsIgnoreCase("oil")) {
                    rt = "fuel";
                }
                reportFile = new File(dir, "report_" + rt + "_" + imei + "_" + dates + "_" + System.currentTimeMillis() + "_" + extention);
                if (!reportFile.exists()) {
                    reportFile.createNewFile();
                } else {
                    reportFile.delete();
                    reportFile.createNewFile();
                }
                Logger.v(TAG, "Report mode one tracker in one file. Create " + extention + " file " + reportFile.getAbsolutePath(), true);
                return reportFile;
            } else {
                String rt = currentReport.getReportType().toString().toLowerCase();
                if (rt.equalsIgnoreCase("oil")) {
                    rt = "fuel";
                }
                reportFile = new File(dir, "report_" + rt + "_" + dates + "_" + System.currentTimeMillis() + "_" + extention);
                if (!reportFile.exists()) {
                    reportFile.createNewFile();
                } else {
                    reportFile.delete();
                    reportFile.createNewFile();
                }
                Logger.v(TAG, "Report mode all trackers in one file. Create " + extention + " file " + reportFile.getAbsolutePath(), true);
                return reportFile;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return reportFile;
    }

    /**
     * Records the generated file together with its date range and the device's IMEI. A null file
     * records nothing, and an empty report name falls back to the file name.
     */
    public static void saveReportToDb(Report currentReport, File reportFile, Commons.DeviceInfo device, String beginDateR, String endDateR, String TAG) {
        if (reportFile != null) {
            ReportFile rf = new ReportFile();
            rf.setBeginDate(beginDateR);
            rf.setEndDate(endDateR);
            if (!currentReport.getReportName().isEmpty()) {
                rf.setReportName(currentReport.getReportName());
            } else {
                rf.setReportName(reportFile.getName());
            }
            rf.setFilePath(reportFile.getAbsolutePath());
            rf.getAssignedTrackers().add(device.getImei());
            rf.setReportId(currentReport.getId());

            ReportViewModel.saveReportFile(rf, TAG);
        }
    }

    /**
     * Creates a cell at col, which replaces any existing cell there. It applies the font and
     * alignment to the style returned by the new cell and writes the text.
     */
    public static void setXlsCellMessage(final XSSFRow inf, XSSFFont tableTitleFont, int col, String message, final HorizontalAlignment alignment) {
        XSSFCell cell = inf.createCell(col);
        XSSFCellStyle cellStyle = cell.getCellStyle();
        cellStyle.setFont(tableTitleFont);
        cellStyle.setAlignment(alignment);
        cell.setCellStyle(cellStyle);
        cell.setCellValue(message);
    }

    /**
     * Same as above, but writes a numeric value.
     */
    public static void setXlsCellMessage(final XSSFRow inf, XSSFFont tableTitleFont, int col, double val, final HorizontalAlignment alignment) {
        XSSFCell cell = inf.createCell(col);
        XSSFCellStyle cellStyle = cell.getCellStyle();
        cellStyle.setFont(tableTitleFont);
        cellStyle.setAlignment(alignment);
        cell.setCellStyle(cellStyle);
        cell.setCellValue(val);
    }

    /**
     * Writes the stats report for every tracker in motoRows as PDF (format 0), CSV (1) or XLSX
     * (2). Output is one file per tracker when saveReportType is 1, otherwise one shared file.
     * Each file is recorded once finished.
     */
    public static boolean generateStatReportFile(Context context, Report report, HashMap<Commons.DeviceInfo,
            List<ReportViewModel.StatRow>> motoRows,
                                    List<StatObject> statObjects, String reportDates,
                                                 String startDate, String endDate, String Tag)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Checked before any file work; a null report writes nothing.
        if(report == null){
            return true;
        }
        String sheetName = getSheetName(context, report);
        BaseFont baseFont = getBaseFont(report);
        String appFolder = pref.getString("pref_app_folder", "");

        File reportFile = null;
        Document pdfDoc = null;
        OutputStreamWriter out = null;
        // next free row of the xlsx sheet, kept across trackers
        int rowIndex = 0;
        XSSFWorkbook xlsWorkBook = null;
        XSSFSheet xlsSheet = null;
        int pdfAppended = 0;
        int statReportStatType = 0;

        // In a shared file trackers appear in HashMap iteration order, which is not defined.
        for (Map.Entry<Commons.DeviceInfo, List<ReportViewModel.StatRow>> entry : motoRows.entrySet())
        {
            if(entry == null){
                continue;
            }
            Commons.DeviceInfo info = entry.getKey();
            List<ReportViewModel.StatRow> rows = entry.getValue();
            if(info == null || rows == null)
                continue;
            // Non-STATS reports skip every tracker, so no file is created and nothing is recorded.
            if(report == null || report.getReportType() != Report.ReportType.STATS)
                continue;

            // Read again for every tracker. If the field is missing or not a number, the value
            // from the previous tracker, or 0, stays. 0 selects the per-tracker layout; any other
            // number selects the layout built around one assigned stat object.
            if(report.getFields().get("stat_report_type" ) != null ){
                String type = String.valueOf(report.getFields().get("stat_report_type"));
                if(type != null && !type.isEmpty()) {
                    try {
                        statReportStatType = Integer.parseInt(type);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            if(report.getFields().get("stat_calc_type" ) != null ){
                String type = String.valueOf(report.getFields().get("stat_calc_type"));
                if(type != null && !type.isEmpty()) {
                    try {
                        Integer.parseInt(type);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // CSV
            if(report != null && report.getFileFormat() == 1) {
                try {
                    // saveReportType 1 opens a new file for every tracker. Any other value opens
                    // one file on the first tracker, keeps appending to it, and closes it only
                    // after the loop.
                    if (report.getSaveReportType() == 1) {
                        reportFile = createReportFile(report, appFolder, ".csv", info, reportDates, Tag);
                        FileOutputStream fOut = new FileOutputStream(reportFile);
                        // Written in CP1251, not UTF-8. Characters that code page lacks are
                        // replaced when encoded.
                        out = new OutputStreamWriter(fOut, "CP1251");
                    } else if (reportFile == null && out == null) {
                        reportFile = createReportFile(report, appFolder, ".csv", info, reportDates, Tag);
                        FileOutputStream fOut = new FileOutputStream(reportFile);
                        out = new OutputStreamWriter(fOut, "CP1251");
                    }
                    if(statReportStatType != 0){
                        Set<String> exsetidslist = null;
                        String ids = (String)report.getFields().get("stat_obj_assinged");
                        if(ids != null && !ids.isEmpty()){
                            Gson gson = new Gson();
                            // Matching below compares against String.valueOf(id), so the stored
                            // JSON array must hold the ids as strings. Gson reads bare JSON
                            // numbers into a raw Set as Double, and those never match. A value
                            // that is not a JSON array throws JsonSyntaxException, which the
                            // IOException catch does not handle.
                            exsetidslist = gson.fromJson(ids, Set.class);
                        }
                        String objName = "", objCoo = "", linkUrl = "";

                        if(statObjects != null && statObjects.size() != 0 && exsetidslist != null && exsetidslist.size() != 0) {
                            // Only the first stat object whose id is in the set is used. If none
                            // matches, name, coordinates and link stay empty in the header.
                            for (StatObject so : statObjects) {
                                if (exsetidslist.contains(String.valueOf(so.getId()))) {
                                    objName = so.getName();
                                    // Joined with '-' because ';' is this file's field separator
                                    // and would split the coordinates over two fields.
                                    objCoo = so.getLat() + "-" + so.getLon();
                                    // Link host rule: when the platform setting is empty or the
                                    // main domain, logins without '*' get the HTTPS domain path
                                    // and all others the HTTP platform URL. Any other platform
                                    // always gets the HTTP platform URL.
                                    if(WebApi.getMonitoringPlatform(context, "").equals("")
                                            || WebApi.equalMainDomain(WebApi.getMonitoringPlatform(context, ""))){
                                        if(!pref.getString("pref_lgt_login", "").contains("*")) {
                                            linkUrl = WebApi.getHttpsDomainPath(context) + "/default.php?ch=maps&coo=" + so.getLat() + "," + so.getLon() + "&z=13&t=osm";
                                        }else{
                                            linkUrl = WebApi.getHttpMonitoringPlatform(context) + "/default.php?ch=maps&coo=" + so.getLat() + "," + so.getLon() + "&z=13&t=osm";
                                        }
                                    }else{
                                        linkUrl = WebApi.getHttpMonitoringPlatform(context) + "/default.php?ch=maps&coo=" + so.getLat() + "," + so.getLon() + "&z=13&t=osm";
                                    }
                                    break;
                                }
                            }
                        }
                        // In CSV the object header is repeated for every tracker, also in a shared
                        // file. Shared PDFs write it only once.
                        String dates = startDate + " - " + endDate;
                        // Newlines become spaces so the header stays on one CSV line.
                        String objectHeader = context.getString(R.string.report_stat_object_header, dates, objName, objCoo, linkUrl)
                                .replace("\n", " ");
                        out.append(objectHeader+"\n\n");
                        String[] headerCaptions = objectHeader.split("\n");

                        String[] columns = context.getResources().getStringArray(R.array.report_stat_tracker_col_header);

                                // An empty row list prints a no-trackers line here. The
                                // per-tracker layout below prints only its header in that case.
                                if(rows.size() != 0) {
                                    for(int i = 0; i < rows.size(); ++i) {
                                        ReportViewModel.StatRow row = rows.get(i);
                                        String title = context.getString(R.string.stat_tracker_title_report, row.getName(), row.getImei()).replace("\n", " ");
                                        out.append(title+"\n\n");

                                        // Joins the non-null column captions with ';' into a
                                        // single header line.
                                        String rowImei = "";
                                        for(int m = 0; m < columns.length; ++m) {
                                            String colHeader = columns[m];
                                            if (colHeader == null)
                                                continue;
                                            if (!rowImei.isEmpty())
                                                rowImei += ";";

                                            rowImei += columns[m];
                                        }
                                        out.append(rowImei+"\n\n");
                                        // Rows without events get a single message instead of
                                        // event lines and a footer.
                                        if (row.getEventsCount() != 0) {
                                            long totalDuration = 0;
                                            for (ReportViewModel.StatEvent event : row.getEventList()) {
                                                String inputAddr = "";
                                                // A zero latitude or a zero longitude counts as "no
                                                // input point". The placeholder is followed by ";;"
                                                // so the empty coordinate and address fields keep
                                                // the later columns aligned.
                                                if(event.getInputLat() != 0 && event.getInputLon() != 0) {
                                                    inputAddr = event.getStartDate() + " " + event.getStartTime() + ";"
                                                            + event.getInputLat() + " " + event.getInputLon()+";"+ event.getInputAddress().replace("\n", " ");
                                                }else{
                                                    inputAddr = context.getString(R.string.turn_on_inside) + ";;";
                                                }
                                                String outputAddr = "";
                                                // Same rule for the output point: either coordinate
                                                // at zero gives the placeholder plus two empty
                                                // fields.
                                                if (event.getOutputLat() != 0 && event.getOutputLon() != 0)
                                                    outputAddr =  event.getStopDate() + " "
                                                                    + event.getStopTime() + ";"
                                                                    + event.getOutputLat() + " "
                                                                    + event.getOutputLon() + ";"
                                                                    + event.getOutputAddress().replace("\n", " ");
                                                else
                                                    outputAddr = context.getString(R.string.turn_off_inside) + ";;";

                                                // Nine ';'-separated fields per event: input time,
                                                // coordinates, address and link, the same four for
                                                // the output, then the time inside.
                                                String eventRow = inputAddr + ";" + event.getInputLink()
                                                        + ";" + outputAddr + ";" + event.getOutputLink() + ";" + Commons.getDurationBreakdown(context, event.getTimeInside())+"\n";
                                                out.append(eventRow);
                                                // Sums the time inside over all events of this row
                                                // for the footer.
                                                totalDuration += event.getTimeInside();
                                            }
                                            String strCaptions = context.getString(R.string.stat_object_event_footer,
                                                    String.valueOf(row.getEventsCount()), Commons.getDurationBreakdown(context, totalDuration)).replace("\n", " ");
                                            out.append(strCaptions+"\n\n");
                                        }else{
                                            String strCaptions = context.getString(R.string.stat_object_no_events);
                                            out.append(strCaptions+"\n\n");
                                        }
                                    }
                                }else{
                                    String strCaptions = context.getString(R.string.stat_object_no_trackers);
                                    out.append(strCaptions+"\n\n");
                                }
                    }else{
                        String dateTime = startDate + " - " + endDate;
                        out.append(context.getString(R.string.report_stat_header,
                                dateTime, info.GetDeviceName(), info.GetModel(), info.getImei()).replace("\n", " ")+"\n\n");

                        String[] columns = context.getResources().getStringArray(R.array.report_stat_tracker_col_header);
                        if(rows.size() != 0) {
                            for(int i = 0; i < rows.size(); ++i) {
                                ReportViewModel.StatRow row = rows.get(i);
                                String latlon = row.getLatitude()+";"+row.getLongitude();
                                String objNameAndAddress = context.getString(R.string.stat_object_title_report,
                                        row.getName(), latlon,
                                        row.getLink()).replace("\n", " ");
                                out.append(objNameAndAddress+"\n\n");

                                String rowImei = "";
                                for (int m = 0; m < columns.length; ++m) {
                                    String colHeader = columns[m];
                                    if (colHeader == null)
                                        continue;
                                    if (!rowImei.isEmpty())
                                        rowImei += ";";

                                    rowImei += columns[m];
                                }
                                out.append(rowImei + "\n\n");
                                if (row.getEventsCount() != 0) {
                                    long totalDuration = 0;
                                    for (ReportViewModel.StatEvent event : row.getEventList()) {
                                        String inputAddr = "";
                                        if (event.getInputLat() != 0 && event.getInputLon() != 0) {
                                            inputAddr = event.getStartDate() + " " + event.getStartTime() + ";"
                                                    + event.getInputLat() + " " + event.getInputLon() + ";" + event.getInputAddress().replace("\n", " ");
                                        } else {
                                            inputAddr = context.getString(R.string.turn_on_inside) + ";;";
                                        }
                                        String outputAddr = "";
                                        if (event.getOutputLat() != 0 && event.getOutputLon() != 0)
                                            outputAddr = event.getStopDate() + " "
                                                    + event.getStopTime() + ";"
                                                    + event.getOutputLat() + " "
                                                    + event.getOutputLon() + ";"
                                                    + event.getOutputAddress().replace("\n", " ");
                                        else
                                            outputAddr = context.getString(R.string.turn_off_inside) + ";;";

                                        String eventRow = inputAddr + ";" + event.getInputLink()
                                                + ";" + outputAddr + ";" + event.getOutputLink() + ";" + Commons.getDurationBreakdown(context, event.getTimeInside())+"\n";
                                        out.append(eventRow);
                                        totalDuration += event.getTimeInside();
                                    }
                                    String strCaptions = context.getString(R.string.stat_object_event_footer,
                                            String.valueOf(row.getEventsCount()), Commons.getDurationBreakdown(context, totalDuration)).replace("\n", " ");
                                    out.append(strCaptions + "\n\n");
                                } else {
                                    String strCaptions = context.getString(R.string.stat_object_no_events);
                                    out.append(strCaptions + "\n\n");
                                }
                            }
                        }
                    }
                    // In per-tracker mode the writer is closed and nulled here so the next tracker
                    // opens its own file, and each file gets its own database record.
                    if(report.getSaveReportType() == 1) {
                        out.close();
                        out = null;
                        saveReportToDb(report, reportFile, info, startDate, endDate, Tag);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // XLSX
            if(report != null && report.getFileFormat() == 2) {
                if (report.getSaveReportType() == 1) {
                    reportFile = createReportFile(report, appFolder, ".xlsx", info, reportDates, Tag);
                    xlsWorkBook = new XSSFWorkbook();
                    // Per-tracker workbooks name the sheet after the report type; the shared
                    // workbook uses sheetName.
                    xlsSheet = xlsWorkBook.createSheet(report.getReportTypeToString(context));
                    // Every column defaults to 30 characters wide.
                    xlsSheet.setDefaultColumnWidth(30);
                } else if (reportFile == null && xlsWorkBook == null) {
                    reportFile = createReportFile(report, appFolder, ".xlsx", info, reportDates, Tag);
                    xlsWorkBook = new XSSFWorkbook();
                    xlsSheet = xlsWorkBook.createSheet(sheetName);
                    xlsSheet.setDefaultColumnWidth(30);
                }
                if (xlsWorkBook != null && xlsSheet != null) {
                    // Fonts and styles are created for every tracker, so a shared workbook
                    // collects one more set per tracker.
                    XSSFFont h1 = xlsWorkBook.createFont();
                    h1.setFontName("Calibri");
                    h1.setFontHeightInPoints((short) 16);
                    h1.setColor(IndexedColors.BLACK.getIndex());

                    XSSFFont h3 = xlsWorkBook.createFont();
                    h3.setFontName("Calibri");
                    h3.setFontHeightInPoints((short) 12);
                    h3.setColor(IndexedColors.BLUE.getIndex());

                    XSSFFont h4 = xlsWorkBook.createFont();
                    h4.setFontName("Calibri");
                    h4.setFontHeightInPoints((short) 12);
                    h4.setColor(IndexedColors.BLACK.getIndex());

                    DataFormat format = xlsWorkBook.createDataFormat();

                    CellStyle textStyle = xlsWorkBook.createCellStyle();
                    textStyle.setDataFormat(format.getFormat("0.00"));
                    textStyle.setFont(h4);

                    CellStyle h3Style = xlsWorkBook.createCellStyle();
                    h3Style.setFont(h3);
                    h3Style.setAlignment(HorizontalAlignment.CENTER);

                    CellStyle h1Style = xlsWorkBook.createCellStyle();
                    h1Style.setFont(h1);
                    h1Style.setAlignment(HorizontalAlignment.CENTER);

                    CellStyle h3StyleLeft = xlsWorkBook.createCellStyle();
                    h3StyleLeft.setFont(h3);
                    h3StyleLeft.setAlignment(HorizontalAlignment.LEFT);

                    if(statReportStatType != 0){
                        Set<String> exsetidslist = null;
                        String ids = (String)report.getFields().get("stat_obj_assinged");
                        if(ids != null && !ids.isEmpty()){
                            Gson gson = new Gson();
                            exsetidslist = gson.fromJson(ids, Set.class);
                        }
                        String objName = "", objCoo = "", linkUrl = "";

                        if(statObjects != null && statObjects.size() != 0 && exsetidslist != null && exsetidslist.size() != 0) {
                            for (StatObject so : statObjects) {
                                if (exsetidslist.contains(String.valueOf(so.getId()))) {
                                    objName = so.getName();
                                    objCoo = so.getLat() + ";" + so.getLon();
                                    // Same choice of link host as the CSV branch, with the
                                    // conditions tested in the opposite order.
                                    if(!WebApi.getMonitoringPlatform(context, "").equals("")
                                            && !WebApi.equalMainDomain(WebApi.getMonitoringPlatform(context, ""))){
                                        linkUrl = WebApi.getHttpMonitoringPlatform(context) + "/default.php?ch=maps&coo=" + so.getLat() + "," + so.getLon() + "&z=13&t=osm";
                                    }else if(!pref.getString("pref_lgt_login", "").contains("*")) {
                                        linkUrl = WebApi.getHttpsDomainPath(context) + "/default.php?ch=maps&coo=" + so.getLat() + "," + so.getLon() + "&z=13&t=osm";
                                    }else{
                                        linkUrl = WebApi.getHttpMonitoringPlatform(context) + "/default.php?ch=maps&coo=" + so.getLat() + "," + so.getLon() + "&z=13&t=osm";
                                    }
                                    break;
                                }
                            }
                        }
                        String dates = startDate + " - " + endDate;
                        String objText = context.getString(R.string.report_stat_object_header, dates, objName, objCoo, linkUrl);
                        String[] headerCaptions = objText.split("\n");
                        for (String caption : headerCaptions) {
                            XSSFRow row = xlsSheet.createRow(rowIndex);
                            // Column 4 is the middle of the nine event columns (0 to 8), so header
                            // lines sit roughly centered over the table.
                            setXlsCellMessage(row, h1, 4, caption, HorizontalAlignment.CENTER);
                            row.getCell(4).setCellStyle(h1Style);
                            ++rowIndex;
                        }

                        String[] columns = context.getResources().getStringArray(R.array.report_stat_tracker_col_header);
                        int counter = 0;
                        int rowIndex1 = rowIndex;
                        if(rows.size() != 0) {
                            for (int i = 0; i < rows.size(); ++i) {
                                ReportViewModel.StatRow row = rows.get(i);
                                String titleText = context.getString(R.string.stat_tracker_title_report, row.getName(), row.getImei());
                                rowIndex1 = rowIndex;
                                rowIndex1++;
                                String[] headerRow = titleText.split("\n");
                                if (headerRow != null)
                                    for (String rowText : headerRow) {
                                        XSSFRow dateRow = xlsSheet.createRow(rowIndex1);
                                        setXlsCellMessage(dateRow, h3, 0, rowText, HorizontalAlignment.CENTER);
                                        int index = columns.length;
                                        // Each title line is merged from column 0 to column
                                        // columns.length so the text can run across the table.
                                        xlsSheet.addMergedRegion(new CellRangeAddress(
                                                rowIndex1,
                                                rowIndex1,
                                                0,
                                                (short) (index)));
                                        rowIndex1++;
                                    }
                                // Leaves one empty row after the title, puts the column captions
                                // on the row after that, and points rowIndex at the first event
                                // row. Example: rowIndex 3 and a one-line title give the title on
                                // row 4, captions on row 6 and events from row 7.
                                rowIndex = rowIndex1 + 2;
                                XSSFRow xlsRow = xlsSheet.createRow(rowIndex1 + 1);

                                counter = 0;
                                for (int m = 0; m < columns.length; ++m) {
                                    String colHeader = columns[m];
                                    if (colHeader == null)
                                        continue;
                                    // counter moves on only when a caption is written, so captions
                                    // are packed from column 0 even if some entries are null.
                                    setXlsCellMessage(xlsRow, h3, counter, columns[m], HorizontalAlignment.CENTER);
                                    XSSFCell cell = xlsRow.getCell(counter);
                                    cell.setCellStyle(h3Style);
                                    counter++;
                                }
                                if (row.getEventsCount() != 0) {
                                    long totalDuration = 0;
                                    for (ReportViewModel.StatEvent event : row.getEventList()) {
                                        // Moves rowIndex on by one and writes this event at its
                                        // old value. With rowIndex 7, two events land on rows 7
                                        // and 8 and leave rowIndex at 9, where the footer lines
                                        // start.
                                        rowIndex1 = rowIndex;
                                        rowIndex1++;
                                        rowIndex = rowIndex1;
                                        rowIndex1--;
                                        XSSFRow dataRow = xlsSheet.createRow(rowIndex1);
                                        if (event.getInputLat() != 0 && event.getInputLon() != 0) {
                                            setXlsCellMessage(dataRow, h3, 0, event.getStartDate() + " " + event.getStartTime(), HorizontalAlignment.CENTER);
                                            setXlsCellMessage(dataRow, h3, 1, event.getInputLat() + ";" + event.getInputLon(), HorizontalAlignment.CENTER);
                                            setXlsCellMessage(dataRow, h3, 2, event.getInputAddress(), HorizontalAlignment.CENTER);
                                        } else {
                                            setXlsCellMessage(dataRow, h3, 0, context.getString(R.string.turn_on_inside), HorizontalAlignment.CENTER);
                                            setXlsCellMessage(dataRow, h3, 1, "", HorizontalAlignment.CENTER);
                                            setXlsCellMessage(dataRow, h3, 2, "", HorizontalAlignment.CENTER);
                                        }
                                        // Link cells are built by hand, not through
                                        // setXlsCellMessage, so they can carry a URL hyperlink and
                                        // left alignment.
                                        XSSFCell cell1 = dataRow.createCell(3);
                                        cell1.setCellStyle(h3StyleLeft);
                                        CreationHelper createHelper = xlsWorkBook.getCreationHelper();
                                        Hyperlink link1 = createHelper.createHyperlink(HyperlinkType.URL);
                                        link1.setAddress(event.getInputLink());
                                        link1.setLabel(event.getInputLink());
                                        cell1.setHyperlink(link1);
                                        cell1.setCellValue(event.getInputLink());

                                        if (event.getOutputLat() != 0 && event.getOutputLon() != 0) {
                                            setXlsCellMessage(dataRow, h3, 4, event.getStopDate() + " " + event.getStopTime(), HorizontalAlignment.CENTER);
                                            setXlsCellMessage(dataRow, h3, 5, event.getOutputLat() + ";" + event.getOutputLon(), HorizontalAlignment.CENTER);
                                            setXlsCellMessage(dataRow, h3, 6, event.getOutputAddress(), HorizontalAlignment.CENTER);
                                        } else {
                                            setXlsCellMessage(dataRow, h3, 4, context.getString(R.string.turn_off_inside), HorizontalAlignment.CENTER);
                                            setXlsCellMessage(dataRow, h3, 5, "", HorizontalAlignment.CENTER);
                                            setXlsCellMessage(dataRow, h3, 6, "", HorizontalAlignment.CENTER);
                                        }
                                        XSSFCell cell2 = dataRow.createCell(7);
                                        cell2.setCellStyle(h3StyleLeft);
                                        CreationHelper createHelper1 = xlsWorkBook.getCreationHelper();
                                        Hyperlink link2 = createHelper1.createHyperlink(HyperlinkType.URL);
                                        link2.setAddress(event.getOutputLink());
                                        link2.setLabel(event.getOutputLink());
                                        cell2.setHyperlink(link2);
                                        cell2.setCellValue(event.getOutputLink());
                                        setXlsCellMessage(dataRow, h3, 8, Commons.getDurationBreakdown(context, event.getTimeInside()), HorizontalAlignment.CENTER);
                                        totalDuration += event.getTimeInside();
                                    }
                                    String strCaptions = context.getString(R.string.stat_object_event_footer,
                                            String.valueOf(row.getEventsCount()), Commons.getDurationBreakdown(context, totalDuration));
                                    headerRow = strCaptions.split("\n");
                                    if (headerRow != null) {
                                        for (String rowText : headerRow) {
                                            // Footer lines start right after the last event row,
                                            // each merged across the table. rowIndex ends past the
                                            // footer.
                                            XSSFRow dateRow = xlsSheet.createRow(rowIndex);
                                            setXlsCellMessage(dateRow, h3, 0, rowText, HorizontalAlignment.CENTER);
                                            int index = columns.length;
                                            xlsSheet.addMergedRegion(new CellRangeAddress(
                                                    rowIndex,
                                                    rowIndex,
                                                    0,
                                                    (short) (index)));
                                            rowIndex++;
                                        }
                                    }

                                } else {
                                    String strCaptions = context.getString(R.string.stat_object_no_events);
                                    // With no events the message goes one row below the captions,
                                    // leaving the row where events would start empty, and rowIndex
                                    // moves past it. Example: title ending at row 4 (rowIndex1 5),
                                    // captions on 6, message on 8, next tracker starts from 9.
                                    XSSFRow dateRow = xlsSheet.createRow(rowIndex1 + 3);
                                    setXlsCellMessage(dateRow, h3, 0, strCaptions, HorizontalAlignment.CENTER);
                                    int index = columns.length;
                                    xlsSheet.addMergedRegion(new CellRangeAddress(
                                            rowIndex1 + 3,
                                            rowIndex1 + 3,
                                            0,
                                            (short) (index)));
                                    rowIndex = rowIndex1 + 4;
                                }
                            }
                        }else{
                            String strCaptions = context.getString(R.string.stat_object_no_trackers);
                            // Skips one empty row, writes the message on the next one and leaves
                            // rowIndex just after it.
                            rowIndex+=2;
                            XSSFRow dateRow = xlsSheet.createRow(rowIndex-1);
                            setXlsCellMessage(dateRow, h3, 0, strCaptions, HorizontalAlignment.CENTER);
                            int index = columns.length;
                            xlsSheet.addMergedRegion(new CellRangeAddress(
                                    rowIndex - 1,
                                    rowIndex - 1,
                                    0,
                                    (short) (index)));
                        }
                    }else{
                        String dates1 = startDate + " - " + endDate;
                        String objText = context.getString(R.string.report_stat_header, dates1,
                                info.GetDeviceName(), info.GetModel(), info.getImei());
                        String[] headerCaptions = objText.split("\n");
                        for (String caption : headerCaptions) {
                            XSSFRow row = xlsSheet.createRow(rowIndex);
                            setXlsCellMessage(row, h1, 4, caption, HorizontalAlignment.CENTER);
                            row.getCell(4).setCellStyle(h1Style);
                            ++rowIndex;
                        }

                        String[] columns = context.getResources().getStringArray(R.array.report_stat_tracker_col_header);
                        int counter = 0;
                        int rowIndex1 = rowIndex;

                        // An empty row list writes only the header here; the object layout adds a
                        // no-trackers message.
                        if(rows.size() != 0) {
                            for(int i = 0; i < rows.size(); ++i) {
                                ReportViewModel.StatRow row = rows.get(i);
                                String titleText = context.getString(R.string.stat_object_title_report, row.getName(),
                                        row.getLatitude()+";"+row.getLongitude(), row.getLink());
                                // Same row layout as the object branch: one empty row, the title
                                // lines, one empty row, the captions, then one row per event.
                                rowIndex1 = rowIndex;
                                rowIndex1++;
                                String[] headerRow = titleText.split("\n");
                                if(headerRow != null)
                                    for(String rowText: headerRow) {
                                        XSSFRow dateRow = xlsSheet.createRow(rowIndex1);
                                        setXlsCellMessage(dateRow, h3, 0, rowText, HorizontalAlignment.CENTER);
                                        int index = columns.length;
                                        xlsSheet.addMergedRegion(new CellRangeAddress(
                                                rowIndex1,
                                                rowIndex1,
                                                0,
                                                (short) (index)));
                                        rowIndex1++;
                                    }
                                rowIndex = rowIndex1 + 2;
                                XSSFRow xlsRow = xlsSheet.createRow(rowIndex1 + 1);

                                counter = 0;
                                for (int m = 0; m < columns.length; ++m) {
                                    String colHeader = columns[m];
                                    if (colHeader == null)
                                        continue;
                                    setXlsCellMessage(xlsRow, h3, counter, columns[m], HorizontalAlignment.CENTER);
                                    XSSFCell cell = xlsRow.getCell(counter);
                                    cell.setCellStyle(h3Style);
                                    counter++;
                                }
                                if (row.getEventsCount() != 0) {
                                    long totalDuration = 0;
                                    for (ReportViewModel.StatEvent event : row.getEventList()) {
                                        rowIndex1 = rowIndex;
                                        rowIndex1++;
                                        rowIndex = rowIndex1;
                                        rowIndex1--;
                                        XSSFRow dataRow = xlsSheet.createRow(rowIndex1);
                                        if (event.getInputLat() != 0 && event.getInputLon() != 0) {
                                            setXlsCellMessage(dataRow, h3, 0, event.getStartDate() + " " + event.getStartTime(), HorizontalAlignment.CENTER);
                                            setXlsCellMessage(dataRow, h3, 1, event.getInputLat() + ";" + event.getInputLon(), HorizontalAlignment.CENTER);
                                            setXlsCellMessage(dataRow, h3, 2, event.getInputAddress(), HorizontalAlignment.CENTER);
                                        } else {
                                            setXlsCellMessage(dataRow, h3, 0, context.getString(R.string.turn_on_inside), HorizontalAlignment.CENTER);
                                            setXlsCellMessage(dataRow, h3, 1, "", HorizontalAlignment.CENTER);
                                            setXlsCellMessage(dataRow, h3, 2, "", HorizontalAlignment.CENTER);
                                        }
                                        XSSFCell cell1 = dataRow.createCell(3);
                                        cell1.setCellStyle(h3StyleLeft);
                                        CreationHelper createHelper = xlsWorkBook.getCreationHelper();
                                        Hyperlink link1 = createHelper.createHyperlink(HyperlinkType.URL);
                                        link1.setAddress(event.getInputLink());
                                        link1.setLabel(event.getInputLink());
                                        cell1.setHyperlink(link1);
                                        cell1.setCellValue(event.getInputLink());

                                        if (event.getOutputLat() != 0 && event.getOutputLon() != 0) {
                                            setXlsCellMessage(dataRow, h3, 4, event.getStopDate() + " " + event.getStopTime(), HorizontalAlignment.CENTER);
                                            setXlsCellMessage(dataRow, h3, 5, event.getOutputLat() + ";" + event.getOutputLon(), HorizontalAlignment.CENTER);
                                            setXlsCellMessage(dataRow, h3, 6, event.getOutputAddress(), HorizontalAlignment.CENTER);
                                        } else {
                                            setXlsCellMessage(dataRow, h3, 4, context.getString(R.string.turn_off_inside), HorizontalAlignment.CENTER);
                                            setXlsCellMessage(dataRow, h3, 5, "", HorizontalAlignment.CENTER);
                                            setXlsCellMessage(dataRow, h3, 6, "", HorizontalAlignment.CENTER);
                                        }
                                        XSSFCell cell2 = dataRow.createCell(7);
                                        cell2.setCellStyle(h3StyleLeft);
                                        CreationHelper createHelper1 = xlsWorkBook.getCreationHelper();
                                        Hyperlink link2 = createHelper1.createHyperlink(HyperlinkType.URL);
                                        link2.setAddress(event.getOutputLink());
                                        link2.setLabel(event.getOutputLink());
                                        cell2.setHyperlink(link2);
                                        cell2.setCellValue(event.getOutputLink());
                                        setXlsCellMessage(dataRow, h3, 8, Commons.getDurationBreakdown(context, event.getTimeInside()), HorizontalAlignment.CENTER);
                                        totalDuration += event.getTimeInside();
                                    }
                                    String strCaptions = context.getString(R.string.stat_object_event_footer,
                                            String.valueOf(row.getEventsCount()), Commons.getDurationBreakdown(context, totalDuration));
                                    headerRow = strCaptions.split("\n");
                                    if (headerRow != null) {
                                        for (String rowText : headerRow) {
                                            XSSFRow dateRow = xlsSheet.createRow(rowIndex);
                                            setXlsCellMessage(dateRow, h3, 0, rowText, HorizontalAlignment.CENTER);
                                            int index = columns.length;
                                            xlsSheet.addMergedRegion(new CellRangeAddress(
                                                    rowIndex,
                                                    rowIndex,
                                                    0,
                                                    (short) (index)));
                                            rowIndex++;
                                        }
                                    }

                                } else {
                                    String strCaptions = context.getString(R.string.stat_object_no_events);
                                    XSSFRow dateRow = xlsSheet.createRow(rowIndex1 + 3);
                                    setXlsCellMessage(dateRow, h3, 0, strCaptions, HorizontalAlignment.CENTER);
                                    int index = columns.length;
                                    xlsSheet.addMergedRegion(new CellRangeAddress(
                                            rowIndex1 + 3,
                                            rowIndex1 + 3,
                                            0,
                                            (short) (index)));
                                    rowIndex = rowIndex1 + 4;
                                }
                            }
                        }
                    }
                    // Per-tracker workbooks are written and recorded right away. xlsWorkBook is
                    // replaced by the next tracker.
                    if (report.getSaveReportType() == 1) {
                        saveXlsReport(reportFile, xlsWorkBook);
                        saveReportToDb(report, reportFile, info, startDate, endDate, Tag);
                    }
                }
            }
            // PDF
            if(report != null && report.getFileFormat() == 0) {
                if (report.getSaveReportType() == 1) {
                    reportFile = createReportFile(report, appFolder, ".pdf", info, reportDates, Tag);
                }else if (reportFile == null) {
                    reportFile = createReportFile(report, appFolder, ".pdf", info, reportDates, Tag);
                }
                // Goes on only when createReportFile left a file on disk. Otherwise this tracker
                // adds nothing to the PDF and nothing is logged.
                if(reportFile != null && reportFile.exists()) {
                    try {
                        Font bigTTF = new Font(baseFont, 20, Font.BOLD);
                        bigTTF.setColor(BaseColor.BLACK);
                        Font smallTTF = new Font(baseFont, 12, Font.NORMAL);
                        smallTTF.setColor(BaseColor.BLUE);
                        Font midTTF = new Font(baseFont, 12, Font.BOLDITALIC);
                        midTTF.setColor(BaseColor.DARK_GRAY);
                        Font tableTranslateTTF = new Font(baseFont, 12, Font.NORMAL);
                        tableTranslateTTF.setColor(BaseColor.BLACK);

                        if(report.getSaveReportType() == 1){
                            // A3 landscape gives the nine-column table room.
                            Rectangle pagesize = PageSize.A3.rotate();
                            pdfDoc = new Document(pagesize);
                            // The writer has to be attached before open(), or nothing added to the
                            // document reaches the file.
                            PdfWriter.getInstance(pdfDoc, new FileOutputStream(reportFile.getAbsoluteFile()));
                            pdfDoc.open();
                        }else {
                            // Shared mode opens the document once, on the first tracker that gets
                            // here, and closes it after the loop.
                            if (pdfDoc == null) {
                                Rectangle pagesize = PageSize.A3.rotate();
                                pdfDoc = new Document(pagesize);
                                PdfWriter.getInstance(pdfDoc, new FileOutputStream(reportFile.getAbsoluteFile()));
                                pdfDoc.open();
                            }
                        }
                        // 0 gives a header naming the tracker, then a title and table per row. Any
                        // other value gives the assigned object header, then a table per row
                        // titled with tracker name and IMEI.
                        if(statReportStatType == 0){
                            String text = context.getString(R.string.report_stat_header,
                                    startDate + " - " + endDate, info.GetDeviceName(), info.GetModel(), info.getImei());
                            Paragraph header = new Paragraph(text, bigTTF);
                            header.setAlignment(Paragraph.ALIGN_CENTER);
                            pdfDoc.add(header);

                            String[] columns = context.getResources().getStringArray(R.array.report_stat_tracker_col_header);

                            if (rows.size() != 0) {
                                for (int i = 0; i < rows.size(); ++i) {
                                    ReportViewModel.StatRow row = rows.get(i);
                                    String objNameAndAddress = context.getString(R.string.stat_object_title_report, row.getName(),
                                            row.getLatitude()+";"+row.getLongitude(), row.getLink()+"\n\n");
                                    Paragraph titlePar = new Paragraph(objNameAndAddress, midTTF);
                                    titlePar.setAlignment(Paragraph.ALIGN_LEFT);
                                    titlePar.setPaddingTop(10);
                                    pdfDoc.add(titlePar);

                                    // One table column per caption in the array.
                                    PdfPTable table = new PdfPTable(columns.length);
                                    table.setWidthPercentage(100f);

                                    for (int m = 0; m < columns.length; ++m) {
                                        String colHeader = columns[m];
                                        if (colHeader == null)
                                            continue;
                                        setCellMessage(smallTTF, table, columns[m]);
                                    }
                                    if (row.getEventsCount() != 0) {
                                        long totalDuration = 0;
                                        for (ReportViewModel.StatEvent event : row.getEventList()) {
                                            // Each event adds exactly nine cells: three input,
                                            // input link, three output, output link, duration.
                                            // PdfPTable fills cells row by row, so this count has
                                            // to equal columns.length or every later cell shifts
                                            // into the wrong column.
                                            if (event.getInputLat() != 0 && event.getInputLon() != 0) {
                                                setCellMessage(tableTranslateTTF, table, event.getStartDate() + " " + event.getStartTime());
                                                setCellMessage(tableTranslateTTF, table, event.getInputLat() + ";" + event.getInputLon());
                                                setCellMessage(tableTranslateTTF, table, event.getInputAddress());
                                            } else {
                                                setCellMessage(tableTranslateTTF, table, context.getString(R.string.turn_on_inside));
                                                setCellMessage(tableTranslateTTF, table, "");
                                                setCellMessage(tableTranslateTTF, table, "");
                                            }
                                            // Link cells are left-aligned anchors whose text and
                                            // target are both the event link.
                                            String link = event.getInputLink();
                                            Anchor anchor = new Anchor(link, smallTTF);
                                            anchor.setReference(event.getInputLink());
                                            PdfPCell cell2 = new PdfPCell();
                                            Paragraph paragraph = new Paragraph();
                                            paragraph.setAlignment(Paragraph.ALIGN_LEFT);
                                            paragraph.add(anchor);
                                            cell2.setPaddingBottom(10);
                                            cell2.addElement(paragraph);
                                            cell2.setPaddingBottom(10);
                                            cell2.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
                                            table.addCell(cell2);

                                            if (event.getOutputLat() != 0 && event.getOutputLon() != 0) {
                                                setCellMessage(tableTranslateTTF, table, event.getStopDate() + " " + event.getStopTime());
                                                setCellMessage(tableTranslateTTF, table, event.getOutputLat() + ";" + event.getOutputLon());
                                                setCellMessage(tableTranslateTTF, table, event.getOutputAddress());
                                            } else {
                                                setCellMessage(tableTranslateTTF, table, context.getString(R.string.turn_off_inside));
                                                setCellMessage(tableTranslateTTF, table, "");
                                                setCellMessage(tableTranslateTTF, table, "");
                                            }
                                            link = event.getOutputLink();
                                            Anchor anchor1 = new Anchor(link, smallTTF);
                                            anchor1.setReference(event.getOutputLink());
                                            cell2 = new PdfPCell();
                                            paragraph = new Paragraph();
                                            paragraph.setAlignment(Paragraph.ALIGN_LEFT);
                                            paragraph.add(anchor1);
                                            cell2.setPaddingBottom(10);
                                            cell2.addElement(paragraph);
                                            cell2.setPaddingBottom(10);
                                            cell2.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
                                            table.addCell(cell2);

                                            setCellMessage(tableTranslateTTF, table, Commons.getDurationBreakdown(context, event.getTimeInside()));
                                            totalDuration += event.getTimeInside();
                                        }
                                        String strCaptions = context.getString(R.string.stat_object_event_footer,
                                                String.valueOf(row.getEventsCount()), Commons.getDurationBreakdown(context, totalDuration));
                                        PdfPCell cell5 = new PdfPCell();
                                        Paragraph eventCountP = new Paragraph(strCaptions, tableTranslateTTF);
                                        eventCountP.setAlignment(Paragraph.ALIGN_LEFT);
                                        cell5.setPaddingBottom(10);
                                        cell5.addElement(eventCountP);
                                        cell5.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
                                        // The footer spans every column so the row it starts is
                                        // complete; iText leaves out an unfinished last row when a
                                        // table is added.
                                        cell5.setColspan(columns.length);
                                        table.addCell(cell5);
                                    }else{
                                        String strCaptions = context.getString(R.string.stat_object_no_events);
                                        PdfPCell cell5 = new PdfPCell();
                                        Paragraph eventCountP = new Paragraph(strCaptions, tableTranslateTTF);
                                        eventCountP.setAlignment(Paragraph.ALIGN_LEFT);
                                        cell5.setPaddingBottom(10);
                                        cell5.addElement(eventCountP);
                                        cell5.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
                                        cell5.setColspan(columns.length);
                                        table.addCell(cell5);
                                    }
                                    pdfDoc.add(table);
                                }
                            }
                        }else{
                            Set<String> exsetidslist = null;
                            String ids = (String)report.getFields().get("stat_obj_assinged");
                            if(ids != null && !ids.isEmpty()){
                                Gson gson = new Gson();
                                exsetidslist = gson.fromJson(ids, Set.class);
                            }
                            String objName = "", objCoo = "", linkUrl = "";
                            if(statObjects != null && statObjects.size() != 0 && exsetidslist != null && exsetidslist.size() != 0) {
                                for (StatObject so : statObjects) {
                                    if (exsetidslist.contains(String.valueOf(so.getId()))) {
                                        objName = so.getName();
                                        objCoo = so.getLat() + ";" + so.getLon();
                                        // Same link host rule as the other formats.
                                        if(!WebApi.getMonitoringPlatform(context, "").equals("")
                                                && !WebApi.equalMainDomain(WebApi.getMonitoringPlatform(context, ""))){
                                            linkUrl = WebApi.getHttpMonitoringPlatform(context) + "/default.php?ch=maps&coo=" + so.getLat() + "," + so.getLon() + "&z=13&t=osm";
                                        }else if(!pref.getString("pref_lgt_login", "").contains("*")) {
                                            linkUrl = WebApi.getHttpsDomainPath(context) + "/default.php?ch=maps&coo=" + so.getLat() + "," + so.getLon() + "&z=13&t=osm";
                                        }else{
                                            linkUrl = WebApi.getHttpMonitoringPlatform(context) + "/default.php?ch=maps&coo=" + so.getLat() + "," + so.getLon() + "&z=13&t=osm";
                                        }
                                        break;
                                    }
                                }
                            }

                            String dates = startDate + " - " + endDate;
                            String paragraphText = context.getString(R.string.report_stat_object_header, dates, objName, objCoo, linkUrl);
                            // the object header goes once into a shared document, or into every separate one
                            if(report.getSaveReportType() == 1 || (report.getSaveReportType() == 0 && pdfAppended == 0)) {
                                Paragraph header = new Paragraph(paragraphText, bigTTF);
                                header.setAlignment(Paragraph.ALIGN_CENTER);
                                // pdfAppended only matters in shared mode, where it stops the
                                // header being added again for later trackers.
                                if(report.getSaveReportType() == 1)
                                    pdfDoc.add(header);
                                else{
                                    pdfDoc.add(header);
                                    pdfAppended = 1;
                                }
                            }

                            String[] columns = context.getResources().getStringArray(R.array.report_stat_tracker_col_header);
                            if (rows.size() != 0) {
                                for(int i = 0; i < rows.size(); ++i) {
                                    ReportViewModel.StatRow row = rows.get(i);
                                    String titleText = context.getString(R.string.stat_tracker_title_report,
                                            row.getName(), row.getImei()+"\n\n");
                                    Paragraph titlePar = new Paragraph(titleText, midTTF);
                                    titlePar.setAlignment(Paragraph.ALIGN_LEFT);
                                    titlePar.setPaddingTop(10);
                                    pdfDoc.add(titlePar);


                                    PdfPTable table = new PdfPTable(columns.length);
                                    table.setWidthPercentage(100f);

                                    for (int m = 0; m < columns.length; ++m) {
                                        String colHeader = columns[m];
                                        if (colHeader == null)
                                            continue;
                                        setCellMessage(smallTTF, table, columns[m]);
                                    }

                                    if (row.getEventsCount() != 0) {
                                        long totalDuration = 0;
                                        for (ReportViewModel.StatEvent event : row.getEventList()) {
                                            if (event.getInputLat() != 0 && event.getInputLon() != 0) {
                                                setCellMessage(tableTranslateTTF, table,event.getStartDate() + " " + event.getStartTime());
                                                setCellMessage(tableTranslateTTF, table,event.getInputLat() + ";" + event.getInputLon());
                                                setCellMessage(tableTranslateTTF, table,event.getInputAddress());
                                            } else {
                                                setCellMessage(tableTranslateTTF, table,context.getString(R.string.turn_on_inside));
                                                setCellMessage(tableTranslateTTF, table,"");
                                                setCellMessage(tableTranslateTTF, table,"");
                                            }
                                            String link = event.getInputLink();
                                            Anchor anchor = new Anchor(link, smallTTF);
                                            anchor.setReference(event.getInputLink());
                                            PdfPCell cell2 = new PdfPCell();
                                            Paragraph paragraph = new Paragraph();
                                            paragraph.setAlignment(Paragraph.ALIGN_LEFT);
                                            paragraph.add(anchor);
                                            cell2.setPaddingBottom(10);
                                            cell2.addElement(paragraph);
                                            cell2.setPaddingBottom(10);
                                            cell2.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
                                            table.addCell(cell2);

                                            if (event.getOutputLat() != 0 && event.getOutputLon() != 0) {
                                                setCellMessage(tableTranslateTTF, table,event.getStopDate() + " " + event.getStopTime());
                                                setCellMessage(tableTranslateTTF, table,event.getOutputLat() + ";" + event.getOutputLon());
                                                setCellMessage(tableTranslateTTF, table,event.getOutputAddress());
                                            } else {
                                                setCellMessage(tableTranslateTTF, table,context.getString(R.string.turn_off_inside));
                                                setCellMessage(tableTranslateTTF, table,"");
                                                setCellMessage(tableTranslateTTF, table,"");
                                            }
                                            link = event.getOutputLink();
                                            Anchor anchor1 = new Anchor(link, smallTTF);
                                            anchor1.setReference(event.getOutputLink());
                                            cell2 = new PdfPCell();
                                            paragraph = new Paragraph();
                                            paragraph.setAlignment(Paragraph.ALIGN_LEFT);
                                            paragraph.add(anchor1);
                                            cell2.setPaddingBottom(10);
                                            cell2.addElement(paragraph);
                                            cell2.setPaddingBottom(10);
                                            cell2.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
                                            table.addCell(cell2);
                                            setCellMessage(tableTranslateTTF, table,Commons.getDurationBreakdown(context, event.getTimeInside()));
                                            totalDuration += event.getTimeInside();
                                        }

                                        String strCaptions = context.getString(R.string.stat_object_event_footer,
                                                String.valueOf(row.getEventsCount()), Commons.getDurationBreakdown(context, totalDuration));
                                        PdfPCell cell5 = new PdfPCell();
                                        Paragraph eventCountP = new Paragraph(strCaptions, tableTranslateTTF);
                                        eventCountP.setAlignment(Paragraph.ALIGN_LEFT);
                                        cell5.setPaddingBottom(10);
                                        cell5.addElement(eventCountP);
                                        cell5.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
                                        cell5.setColspan(columns.length);
                                        table.addCell(cell5);
                                    }else{
                                        String strCaptions = context.getString(R.string.stat_object_no_events);
                                        PdfPCell cell5 = new PdfPCell();
                                        Paragraph eventCountP = new Paragraph(strCaptions, tableTranslateTTF);
                                        eventCountP.setAlignment(Paragraph.ALIGN_LEFT);
                                        cell5.setPaddingBottom(10);
                                        cell5.addElement(eventCountP);
                                        cell5.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
                                        cell5.setColspan(columns.length);
                                        table.addCell(cell5);
                                    }
                                    pdfDoc.add(table);
                                }
                            }else{
                                // Only the object layout prints a message when there are no rows.
                                String strCaptions = context.getString(R.string.stat_object_no_trackers);
                                Paragraph eventCountP = new Paragraph(strCaptions, tableTranslateTTF);
                                eventCountP.setAlignment(Paragraph.ALIGN_LEFT);
                                eventCountP.setPaddingTop(10);
                                pdfDoc.add(eventCountP);
                            }
                        }

                        // Per-tracker mode closes the document, which completes the file, and
                        // records it. pdfDoc is nulled so the next tracker opens a new document.
                        if(report.getSaveReportType() == 1){
                            pdfDoc.close();
                            pdfDoc = null;
                            saveReportToDb(report,reportFile, info, startDate, endDate, Tag);
                        }
                    } catch (DocumentException | IOException | NullPointerException e) {
                        e.printStackTrace();
                        Logger.e(Tag, "Error of create pdf document with exception "+e.getMessage(), true);
                    }
                }
            }
        }
        // Shared mode finishes the single file only after all trackers are written and records one
        // ReportFile for the whole run.
        if(report != null && report.getSaveReportType() != 1) {
            // Closing the document is what writes out the finished PDF.
            if(report.getFileFormat() == 0 && pdfDoc != null) {
                if(pdfDoc.isOpen())
                    pdfDoc.close();
            }
            if(report.getFileFormat() == 2 && xlsWorkBook != null && reportFile != null) {
                saveXlsReport(reportFile, xlsWorkBook);
            }
            if(report.getFileFormat() == 1 && out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if(reportFile != null) {
                ReportFile file = new ReportFile();
                file.setBeginDate(startDate);
                file.setEndDate(endDate);
                // Falls back to the file name when the report has no name.
                if(!report.getReportName().isEmpty())
                    file.setReportName(report.getReportName());
                else{
                    file.setReportName(reportFile.getName());
                }
                file.setFilePath(reportFile.getAbsolutePath());
                // Stored as IMEIs wherever the hide codes can be resolved.
                file.setAssignedTrackers(getAssignedTrackersImei(context, report.getAssignedTrackers()));
                file.setReportId(report.getId());
                ReportViewModel.saveReportFile(file, Tag);
            }
        }
        // Returns false whenever a report was given, whether or not any file was written. Only a
        // null report gives true.
        return false;
    }

    /**
     * Maps hide codes to IMEIs using the device list stored in preferences. Codes with no matching
     * device are dropped. If none match, or the list cannot be parsed, the given set itself is
     * returned, not a copy.
     */
    public static Set<String> getAssignedTrackersImei(Context context, Set<String> hideCodes){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        List<Commons.DeviceInfo> devInfo = null;
        try {
            devInfo = Commons.ParseDevices(context, pref.getString("pref_devices_list", ""), true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Set<String> imeis = new HashSet<>();
        if(devInfo != null){
            for (Commons.DeviceInfo info : devInfo) {
                if(hideCodes.contains(info.GetHideCode())){
                    imeis.add(info.getImei());
                }
            }
        }
        // An empty result means nothing was resolved, so the hide codes are passed through as they
        // are.
        if(imeis.size() == 0)
            imeis = hideCodes;
        return imeis;
    }

    /**
     * Writes the workbook to the file, replacing its contents. A null file is ignored and any
     * error is swallowed, so callers cannot tell whether the file was written.
     */
    public static void saveXlsReport(File file, Workbook wb){
        if(file != null) {
            FileOutputStream os = null;
            try {
                os = new FileOutputStream(file);
                wb.write(os);
                os.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Adds a centered text cell with 10 points of bottom padding to the table and also returns it.
     * The cell is already in the table; adding it again would place it twice.
     */
    public static PdfPCell setCellMessage(Font tableTitleFont, PdfPTable table, String message) {
        PdfPCell cell2 = new PdfPCell();
        Paragraph p = new Paragraph(message, tableTitleFont);
        p.setAlignment(Paragraph.ALIGN_CENTER);
        cell2.setPaddingBottom(10);
        cell2.addElement(p);
        cell2.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
        table.addCell(cell2);
        return cell2;
    }

    /**
     * Returns true only when report is null. Every other path returns false, including paths where
     * a write failed and was only logged. motoRows itself must not be null. Entries whose device
     * or row list is null are skipped. Group titles are emitted whenever the date or zone differs
     * from the previous row, so each row list is expected to arrive already grouped in that order.
     * An ungrouped list repeats the titles.
     */
    public static boolean generateGeozoneReportFile(Context context, Report report, HashMap<Commons.DeviceInfo, List<ReportViewModel.GeoRow>> motoRows,
                                             String reportDates, String startDate, String endDate, String Tag)
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        if (report == null)
            return true;

        String label = getSheetName(context, report);

        // Шрифт по умолчанию
        BaseFont bf = getBaseFont(report);

        String folder = sharedPreferences.getString("pref_app_folder", "");

        // This file, the stream, the workbook, the sheet, the writer and the PDF document all
        // outlive a single pass. In the shared-file mode, the objects created for the first device
        // are reused for every later device. They are only closed or saved in the block after the
        // loop.
        File reportFile = null;

        FileOutputStream fout = null;

        XSSFWorkbook xlswb = null;

        XSSFSheet xlssheet = null;
        XSSFFont xlsfont = null;

        Document document = null;
        OutputStreamWriter writer = null;
        Font font = null;
        Font font1 = null;
        Font font2 = null;
        Font font3 = null;

        // These are declared outside the loop, so a value that fails to parse keeps the setting
        // from the previous pass, or 0 on the first. A row view of 0 selects the full view, with
        // one line per event. Any other value selects the short view, which joins an entry time
        // and an exit time into one line. A sort type of 0 puts the zone name in the first column
        // and groups rows under date titles. A sort type of 1 puts the date first and groups rows
        // under zone titles.
        int prefMotoGeoRowView = 0, prefMotoGeoSortType = 0;
        // The row counter is shared by all devices and never reset. Each Excel block therefore
        // starts below the previous one. The currRow += 2 at the end of each block leaves blank
        // rows between devices.
        int currRow = 0;

        // HashMap has no defined iteration order. In the shared-file mode this means the order of
        // device blocks in the file is unspecified. So is which device's data createReportFile
        // receives when it names the single file.
        for (Map.Entry<Commons.DeviceInfo, List<ReportViewModel.GeoRow>> itemRows: motoRows.entrySet())
        {
            if (itemRows != null) {
                Commons.DeviceInfo motoDevice = itemRows.getKey();
                List<ReportViewModel.GeoRow> rows = itemRows.getValue();

                if (motoDevice != null && rows != null && report != null && report.getReportType() == Report.ReportType.GEOZONE) {

                    // Формат отчета по зонам
                    if (report.getFields().get("geo_format_type") != null)
                    {
                        String vrep = String.valueOf(report.getFields().get("geo_format_type"));
                        if (vrep != null && !vrep.isEmpty()) {
                            try {
                                prefMotoGeoRowView = Integer.parseInt(vrep);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }

                    // Сортировка строк в отчете по зонам
                    if (report.getFields().get("geo_sort_type") != null) {
                        String stype = String.valueOf(report.getFields().get("geo_sort_type"));
                        if (stype != null && !stype.isEmpty()) {
                            try {
                                prefMotoGeoSortType = Integer.parseInt(stype);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }

                    if (report.getFileFormat() == 1) // CSV
                    {
                        try {
                            // Создаем файл отчета
                            if (report.getSaveReportType() == 1) {
                                // In the per-device mode, every device gets a new file and a new
                                // writer. The writer is closed further down, before the next pass.
                                reportFile = createReportFile(report, folder, ".csv", motoDevice, reportDates, Tag);
                                fout = new FileOutputStream(reportFile);
                                // The text is encoded as CP1251. Characters that this code page
                                // cannot represent are replaced by the writer's substitution
                                // character and do not cause an error.
                                writer = new OutputStreamWriter(fout, "CP1251");
                            }
                            else
                            if (reportFile == null && writer == null)
                            {
                                // In the shared mode, only the first device opens the file. Later
                                // devices find reportFile and writer already set, so they append
                                // to the same stream. That stream is closed after the loop.
                                reportFile = createReportFile(report, folder, ".csv", motoDevice, reportDates, Tag);
                                fout = new FileOutputStream(reportFile);
                                writer = new OutputStreamWriter(fout, "CP1251");
                            }

                            // Each device's whole block is built in memory and handed to the
                            // writer with a single append.
                            StringBuilder sb = new StringBuilder();

                            // Строка параметров отчета
                            sb.append(context.getString(
                                            R.string.report_geo_header,
                                            startDate + " - " + endDate,
                                            motoDevice.GetDeviceName(),
                                            motoDevice.GetModel(),
                                            motoDevice.getImei()).
                                    replace("\n", " ") + "\n\n");

                            // Короткий вид
                            if (prefMotoGeoRowView != 0)
                            {
                                String[] colNames = context.getResources()
                                                .getStringArray(R.array.report_geo_short_col_header);

                                // Шапка таблицы
                                for (int i = 0; i < colNames.length; i++)
                                {
                                    String cell = colNames[i];
                                    if (cell != null) {
                                        sb.append(cell);
                                        // The separator goes between header cells, not after the
                                        // last one. A null title is skipped without leaving an
                                        // empty column.
                                        sb.append(i != colNames.length - 1 ? ";" : "");
                                    }
                                }
                                sb.append("\n");

                                // This is the pending pair: slot 0 holds the entry time and slot 1
                                // holds the exit time. A line is written only when both slots are
                                // filled, after which both are cleared. "xx:xx:xx" stands in for
                                // an end that the list does not contain. Example with all rows
                                // shown and neither event filter active, given exit 08:10, entry
                                // 09:00, exit 09:30, entry 17:45. The first row gives
                                // "xx:xx:xx-08:10". The middle two rows give "09:00-09:30". The
                                // last row gives "17:45-xx:xx:xx".
                                String[] timeEvents = new String[]{"", ""};

                                if (rows.size() != 0){

                                    String history = "";
                                    // nempty counts the shown rows that got past the event
                                    // filters. With sort type 1, a value of 0 means nothing has
                                    // been counted yet for this device. Only then does a leading
                                    // exit get the placeholder start time. In this branch the
                                    // counter is not reset when the zone changes.
                                    int nempty = 0;

                                    for (int r = 0; r < rows.size(); r++)
                                    {
                                        ReportViewModel.GeoRow grow = rows.get(r);

                                        // A date title is written whenever the date differs from
                                        // the previous row's date. This also happens for rows that
                                        // are hidden and produce no data line.
                                        if (prefMotoGeoSortType == 0) // Столбец с названием зоны первый
                                        {
                                            if (history.isEmpty() || !history.equals(grow.getDate())) {
                                                history = grow.getDate();
                                                sb.append(
                                                        context.getString(R.string.geo_zone_date_title,
                                                                history)).append("\n");
                                            }
                                        }
                                        else
                                        {
                                            if (grow.isShown())
                                            {
                                                // A zone title line is written before every shown
                                                // row. The zone bounds are joined with spaces
                                                // because ';' is the CSV field separator.
                                                history = grow.getZoneName(); String zone = grow.getZone().getLeft() + " " + grow.getZone().getTop() + " "
                                                        + grow.getZone().getRight() + " " + grow.getZone().getBottom();

                                                sb.append(
                                                    context.getString(R.string.geo_zone_title,
                                                            history, zone)).append("\n");
                                            }
                                        }

                                        if (grow.isShown()) {

                                            // The times are captured before the event filters
                                            // further down. A row that those filters skip still
                                            // puts its time into the pending pair, so the pair can
                                            // later be completed by another row.
                                            if (grow.getEventType() == 1)
                                                timeEvents[0] = grow.getTime();

                                            if (grow.getEventType() == 2)
                                                timeEvents[1] = grow.getTime();

                                            if (prefMotoGeoSortType == 1) {
                                                if (nempty == 0) {
                                                    if (grow.getEventType() == 2)
                                                        timeEvents[0] = "xx:xx:xx";
                                                }
                                            }
                                            else
                                            {
                                                // With sort type 0, only the very first row of the
                                                // list can open a pair with the placeholder.
                                                if (r == 0){
                                                    if (grow.getEventType() == 2)
                                                        timeEvents[0] = "xx:xx:xx";
                                                }
                                            }

                                            // An entry in the last row has no later exit to pair
                                            // with. Its end time becomes the placeholder, so the
                                            // pair is written immediately.
                                            if (r == rows.size() - 1){
                                                if (grow.getEventType() == 1)
                                                    timeEvents[1] = "xx:xx:xx";
                                            }

                                            // reportEventMode 0 hides exit rows and mode 1 hides
                                            // entry rows. The continue skips both the output line
                                            // and the nempty increment.
                                            if (grow.getReportEventMode() == 0 && grow.getEventType() == 2)
                                                continue; // Не выводим
                                            if (grow.getReportEventMode() == 1 && grow.getEventType() == 1)
                                                continue; // Не выводим

                                            // The first column depends on the sort type. The
                                            // second column is "start-end" of the completed pair.
                                            if (!timeEvents[0].isEmpty() && !timeEvents[1].isEmpty()) {

                                                if (prefMotoGeoSortType == 0) // Столбец с названием зоны первый
                                                {
                                                    sb.append(grow.getZoneName()).append(";"); // 1 - Название зоны
                                                }
                                                else
                                                {
                                                    sb.append(grow.getDate()).append(";"); // 1 - Дата
                                                }

                                                sb.append(timeEvents[0]).append("-").append(timeEvents[1]).append(";");

                                                if (grow.isCalcTime()) {
                                                    if (grow.getTimeInside() != 0) {

                                                        String timeCaption = Commons.getDurationBreakdown(context, grow.getTimeInside());

                                                        // A non-zero event comment prefixes the duration
                                                        // with "~". A zero duration leaves the field empty.
                                                        // Rows without a calculated time show "-". Every
                                                        // branch appends exactly one separator, so the later
                                                        // columns stay aligned.
                                                        if (grow.getEventComment() != 0)
                                                            timeCaption = "~" + timeCaption;

                                                        sb.append(timeCaption).append(";");
                                                    } else
                                                        sb.append(";");
                                                } else
                                                    sb.append("-;");

                                                sb.append("\n");

                                                timeEvents[0] = "";
                                                timeEvents[1] = "";
                                            }

                                            // Only rows that passed the filters are counted,
                                            // including rows whose pair is still incomplete.
                                            nempty++; // Считаем строки с событиями
                                        }
                                    } // Проход по строкам в массиве событий по зоне/дате

                                    // A blank line ends each device's block, which separates
                                    // devices in the shared file.
                                    sb.append("\n");
                                }
                            }
                            else // полный вид
                            {
                                String[] colNames = context.getResources()
                                                .getStringArray(R.array.report_geo_full_col_header);

                                // Шапка таблицы
                                for (int i = 0; i < colNames.length; i++)
                                {
                                    String cell = colNames[i];
                                    if (cell != null) {
                                        sb.append(cell);
                                        sb.append(i != colNames.length - 1 ? ";" : "");
                                    }
                                }
                                sb.append("\n");

                                if (rows.size() != 0){

                                    String history = "";

                                    for (int r = 0; r < rows.size(); r++)
                                    {
                                        ReportViewModel.GeoRow grow = rows.get(r);

                                        if (grow.isShown())
                                        {
                                            if (prefMotoGeoSortType == 0) // Столбец с названием зоны первый
                                            {
                                                if (history.isEmpty() || !history.equals(grow.getDate())) {
                                                    history = grow.getDate();
                                                    sb.append(
                                                            context.getString(R.string.geo_zone_date_title,
                                                                    history)).append("\n");
                                                }
                                            }
                                            else
                                            {
                                                history = grow.getZoneName(); String zone = grow.getZone().getLeft() + " " + grow.getZone().getTop() + " "
                                                        + grow.getZone().getRight() + " " + grow.getZone().getBottom();

                                                sb.append(
                                                        context.getString(R.string.geo_zone_title,
                                                                history, zone)).append("\n");
                                            }
                                        }

                                        // In the full view, hidden rows stop here, after the
                                        // date-title check above. Filtered event types stop at the
                                        // two checks that follow.
                                        if (!grow.isShown()) {
                                            continue;
                                        }

                                        if (grow.getReportEventMode() == 0 && grow.getEventType() == 2) {
                                            continue; // Не выводим
                                        }

                                        if (grow.getReportEventMode() == 1 && grow.getEventType() == 1) {
                                            continue; // Не выводим
                                        }

                                        if (prefMotoGeoSortType == 0) // Столбец с названием зоны первый
                                        {
                                            sb.append(grow.getZoneName()).append(";"); // 1 - Название зоны
                                        }
                                        else
                                        {
                                            sb.append(grow.getDate()).append(";"); // 1 - Дата
                                        }

                                        // Event type 1 is written as an entry. Any other value is
                                        // written as an exit.
                                        sb.append((grow.getEventType() == 1 ? // 2 - Событие
                                                context.getString(R.string.report_input) // 1 = Вход
                                                : context.getString(R.string.report_output))) // 2 = Выход
                                                        .append(";");
                                        sb.append(grow.getTime()).append(";"); // 3 - Время

                                        // 4 - Длительность
                                        if (grow.isCalcTime()) {
                                            if (grow.getTimeInside() != 0) {

                                                String timeCaption = Commons.getDurationBreakdown(context, grow.getTimeInside());

                                                if (grow.getEventComment() != 0)
                                                    timeCaption = "~" + timeCaption;

                                                sb.append(timeCaption).append(";");
                                            }
                                            else
                                                sb.append(";");
                                        } else
                                            sb.append("-;");

                                        // 5 - Замечание
                                        if (grow.getEventComment() != 0) {

                                            int note = grow.getEventComment();

                                            // Note codes: 1 is turned on inside the zone, 2 is
                                            // turned off inside, and 3 is turned on outside. Any
                                            // other code leaves the field empty.
                                            switch (note)
                                            {
                                                case 1:
                                                    sb.append(context.getString(R.string.turn_on_inside));
                                                    break;

                                                case 2:
                                                    sb.append(context.getString(R.string.turn_off_inside));
                                                    break;

                                                case 3:
                                                    sb.append(context.getString(R.string.turn_on_outside));
                                                    break;

                                                default:
                                                    sb.append("");
                                            }

                                        } else
                                            sb.append("");

                                        // The note field's separator is appended here for every
                                        // branch, so the switch above must not append one.
                                        sb.append(";");
                                        // A newline in the address would start a new CSV record,
                                        // so newlines are flattened to spaces.
                                        sb.append(grow.getAddress().replace("\n", " ")).append(";");
                                        // Latitude and longitude share one field, separated by a
                                        // space, because ';' would split them into two columns.
                                        sb.append(grow.getLatitude()).append(" ")
                                                .append(grow.getLongitude()).append(";");
                                        sb.append(grow.getLink()).append("\n");
                                    } // Проход по строкам в массиве событий по зоне/дате

                                    sb.append("\n");
                                }
                            }

                            writer.append(sb);

                            // In the per-device mode the writer is closed here and set to null, so
                            // the cleanup after the loop does not close it a second time. The
                            // finished file is then recorded.
                            if (report.getSaveReportType() == 1) // Сразу сохраняем в БД
                            {
                                writer.close();
                                writer = null;

                                // Сохраняем параметры отчета
                                saveReportToDb(report, reportFile, motoDevice, startDate, endDate, Tag);
                            }

                        } catch (IOException ex) {
                            // An IOException is only printed. The loop continues with the next
                            // device, and the method still returns false.
                            ex.printStackTrace();
                        }
                    }

                    if (report.getFileFormat() == 2) // Excel
                    {
                        // In the per-device mode, every device gets its own workbook, with the
                        // sheet named after the report type.
                        if (report.getSaveReportType() == 1) { // Сразу сохраняем в БД

                            // Создаем файл отчета
                            reportFile = createReportFile(report, folder, ".xlsx", motoDevice, reportDates, Tag);

                            // Создаем excel docs
                            xlswb = new XSSFWorkbook();

                            // Создаем лист
                            xlssheet = xlswb.createSheet(report.getReportTypeToString(context));

                            // POI measures this width in characters and applies it to every column
                            // that has no explicit width.
                            xlssheet.setDefaultColumnWidth(30);
                        }
                        else if (reportFile == null && xlswb == null) {

                            // In the shared mode the workbook is created once, for the first
                            // device, and its sheet is named with label from getSheetName.
                            reportFile = createReportFile(report, folder, ".xlsx", motoDevice, reportDates, Tag);

                            xlswb = new XSSFWorkbook();

                            xlssheet = xlswb.createSheet(label);

                            xlssheet.setDefaultColumnWidth(30);
                        }

                        // From here on, fonts and styles are created again on every pass, so a
                        // shared workbook collects one set per device.
                        if (xlswb != null && xlssheet != null) {

                            // Получим шрифты и стили

                            // Шрифт размер 16
                            xlsfont = xlswb.createFont();
                            // The 16-point black font is used for the report header lines.
                            xlsfont.setFontName("Calibri");
                            xlsfont.setFontHeightInPoints((short) 16);
                            xlsfont.setColor(IndexedColors.BLACK.getIndex());


                            // Шрифт размер 12
                            XSSFFont xlsfontNorm1 = xlswb.createFont();
                            // The blue 12-point font is used for column titles and link cells. The
                            // black 12-point font below is used for data and group titles.
                            xlsfontNorm1.setFontName("Calibri");
                            xlsfontNorm1.setFontHeightInPoints((short) 12);
                            xlsfontNorm1.setColor(IndexedColors.BLUE.getIndex());

                            XSSFFont xlsfontHeader = xlswb.createFont();
                            xlsfontHeader.setFontName("Calibri");
                            xlsfontHeader.setFontHeightInPoints((short) 12);
                            xlsfontHeader.setColor(IndexedColors.BLACK.getIndex());

                            DataFormat formatter = xlswb.createDataFormat();

                            // Число с двумя цифрами после запятой
                            CellStyle drobStyle = xlswb.createCellStyle();
                            drobStyle.setDataFormat(formatter.getFormat("0.00"));
                            drobStyle.setFont(xlsfontHeader);

                            // Заголовок
                            CellStyle headerstyle = xlswb.createCellStyle();
                            headerstyle.setFont(xlsfontNorm1);
                            headerstyle.setAlignment(HorizontalAlignment.CENTER);

                            CellStyle headerstyle2 = xlswb.createCellStyle();
                            headerstyle2.setFont(xlsfont);
                            headerstyle2.setAlignment(HorizontalAlignment.CENTER);

                            CellStyle rstyle = xlswb.createCellStyle();
                            rstyle.setFont(xlsfontNorm1);
                            rstyle.setAlignment(HorizontalAlignment.LEFT);

                            // Строка параметров отчета
                            String[] lines = context.getString(
                                            R.string.report_geo_header,
                                            startDate + " - " + endDate,
                                            motoDevice.GetDeviceName(),
                                            motoDevice.GetModel(),
                                            motoDevice.getImei()).split("\n");

                            // The header string is split on newlines so that each line gets its
                            // own row, centred in column 4.
                            for (String line : lines)
                            {
                                // Добавим данные строки
                                XSSFRow headerrow = xlssheet.createRow(currRow++);

                                setXlsCellMessage(headerrow, xlsfont, 4, line, HorizontalAlignment.CENTER);

                                // getCell(4) relies on setXlsCellMessage having created that cell.
                                // The style set here replaces the style that call applied.
                                headerrow.getCell(4).setCellStyle(headerstyle2);
                            }

                            // Короткий вид
                            if (prefMotoGeoRowView != 0)
                            {
                                String[] colNames = context.getResources()
                                        .getStringArray(R.array.report_geo_short_col_header);

                                // Добавим строку заголовков после пустой строки
                                currRow++;
                                // The increment just before this line leaves one empty row between
                                // the header text and the column titles.
                                XSSFRow headerrow = xlssheet.createRow(currRow++);

                                // Шапка таблицы
                                int currCell = 0;

                                for (int i = 0; i < colNames.length; i++)
                                {
                                    String cell = colNames[i];
                                    if (cell != null) {
                                        // currCell counts only the titles that were actually
                                        // written. It is later used as the width of the merged
                                        // title rows: three titles give a merge over columns 0 to
                                        // 2.
                                        setXlsCellMessage(headerrow, xlsfontNorm1, currCell++, cell, HorizontalAlignment.CENTER);

                                        headerrow.getCell(currCell - 1).setCellStyle(headerstyle);
                                    }
                                }

                                String[] timeEvents = new String[]{"", ""};

                                if (rows.size() != 0){

                                    String history = "";
                                    int nempty = 0;

                                    for (int r = 0; r < rows.size(); r++)
                                    {
                                        ReportViewModel.GeoRow grow = rows.get(r);

                                        if (prefMotoGeoSortType == 0) // Столбец с названием зоны первый
                                        {
                                            if (history.isEmpty() || !history.equals(grow.getDate())) {
                                                history = grow.getDate();

                                                XSSFRow daterow = xlssheet.createRow(currRow++);

                                                XSSFCell dcell = daterow.createCell(0);
                                                CellStyle dstyle = dcell.getCellStyle();
                                                dstyle.setFont(xlsfontHeader);
                                                dstyle.setAlignment(HorizontalAlignment.CENTER);
                                                dcell.setCellStyle(dstyle);
                                                dcell.setCellValue(
                                                        context.getString(R.string.geo_zone_date_title,
                                                                grow.getDate()));
                                                // The date title is merged across all title columns
                                                // so that it reads as a band above its rows.
                                                xlssheet.addMergedRegion(new CellRangeAddress(currRow - 1, currRow - 1, 0, currCell - 1));
                                            }
                                        }
                                        else
                                        {
                                            if (grow.isShown())
                                            {
                                                // Inside a cell the zone bounds are plain text, so
                                                // ';' can serve as the joiner here.
                                                history = grow.getZoneName(); String zone = grow.getZone().getLeft()  + ";" +
                                                        grow.getZone().getTop() + ";" +
                                                        grow.getZone().getRight() + ";" +
                                                        grow.getZone().getBottom();

                                                XSSFRow zrow = xlssheet.createRow(currRow++);

                                                XSSFCell zcell = zrow.createCell(0);
                                                CellStyle zstyle = zcell.getCellStyle();
                                                zstyle.setFont(xlsfontHeader);
                                                zstyle.setAlignment(HorizontalAlignment.CENTER);
                                                zcell.setCellStyle(zstyle);
                                                zcell.setCellValue(
                                                        context.getString(R.string.geo_zone_title,
                                                                history, zone));

                                                // The zone title band spans the same columns as the
                                                // column titles.
                                                xlssheet.addMergedRegion(new CellRangeAddress(currRow - 1, currRow - 1, 0, currCell - 1));
                                            }
                                        }

                                        if (grow.isShown()) {

                                            if (grow.getEventType() == 1)
                                                timeEvents[0] = grow.getTime();

                                            if (grow.getEventType() == 2)
                                                timeEvents[1] = grow.getTime();

                                            // The placeholder rules here match the CSV short view,
                                            // so both formats pair the same events.
                                            if (prefMotoGeoSortType == 1) {
                                                if (nempty == 0) {
                                                    if (grow.getEventType() == 2)
                                                        timeEvents[0] = "xx:xx:xx";
                                                }
                                            }
                                            else
                                            {
                                                if (r == 0){
                                                    if (grow.getEventType() == 2)
                                                        timeEvents[0] = "xx:xx:xx";
                                                }
                                            }

                                            if (r == rows.size() - 1){
                                                if (grow.getEventType() == 1)
                                                    timeEvents[1] = "xx:xx:xx";
                                            }

                                            if (grow.getReportEventMode() == 0 && grow.getEventType() == 2)
                                                continue; // Не выводим
                                            if (grow.getReportEventMode() == 1 && grow.getEventType() == 1)
                                                continue; // Не выводим

                                            int currCol = 0;

                                            // Добавим данные строки
                                            XSSFRow rrow = xlssheet.createRow(currRow++);

                                            // Only a completed pair fills the row. An incomplete
                                            // pair is still counted in nempty and waits for a
                                            // later row to complete it.
                                            if (timeEvents[0].isEmpty() || timeEvents[1].isEmpty()) {
                                                nempty++;
                                                continue;
                                            }

                                            if (prefMotoGeoSortType == 0) // Столбец с названием зоны первый
                                            {
                                                setXlsCellMessage(rrow, xlsfontHeader, currCol++, grow.getZoneName(), HorizontalAlignment.LEFT); // 1 - Название зоны
                                            }
                                            else
                                            {
                                                setXlsCellMessage(rrow, xlsfontHeader, currCol++, grow.getDate(), HorizontalAlignment.LEFT); // 1 - Дата
                                            }

                                            // 2 - Время
                                            setXlsCellMessage(rrow, xlsfontHeader, currCol++, timeEvents[0] + "-" + timeEvents[1], HorizontalAlignment.LEFT);

                                            // 3 - Длительность
                                            if (grow.isCalcTime())
                                            {
                                                if (grow.getTimeInside() != 0)
                                                {
                                                    String timeCaption = Commons.getDurationBreakdown(context, grow.getTimeInside());

                                                    if (grow.getEventComment() != 0)
                                                        timeCaption = "~" + timeCaption;

                                                    setXlsCellMessage(rrow, xlsfontHeader, currCol++, timeCaption, HorizontalAlignment.LEFT);
                                                } else
                                                    setXlsCellMessage(rrow, xlsfontHeader, currCol++, "", HorizontalAlignment.LEFT);
                                            } else
                                                setXlsCellMessage(rrow, xlsfontHeader, currCol++, "-", HorizontalAlignment.LEFT);

                                            // The pair is cleared after being written, so the next
                                            // entry starts a new one.
                                            timeEvents[0] = "";
                                            timeEvents[1] = "";

                                            nempty++;
                                        }
                                    }
                                }

                                // Leaves two rows before the next device's block when they share a
                                // sheet.
                                currRow += 2;
                            }
                            else // Полный вид
                            {
                                String[] colNames = context.getResources()
                                        .getStringArray(R.array.report_geo_full_col_header);

                                // Добавим строку заголовков после пустой строки
                                currRow++;
                                XSSFRow headerrow = xlssheet.createRow(currRow++);

                                // Шапка таблицы
                                int currCell = 0;

                                for (int i = 0; i < colNames.length; i++)
                                {
                                    String cell = colNames[i];
                                    if (cell != null) {
                                        setXlsCellMessage(headerrow, xlsfontNorm1, currCell++, cell, HorizontalAlignment.CENTER);

                                        headerrow.getCell(currCell - 1).setCellStyle(headerstyle);
                                    }
                                }

                                if (rows.size() != 0){

                                    String history = "";

                                    for (int r = 0; r < rows.size(); r++) {
                                        ReportViewModel.GeoRow grow = rows.get(r);

                                        if (prefMotoGeoSortType == 0) // Столбец с названием зоны первый
                                        {
                                            if (history.isEmpty() || !history.equals(grow.getDate())) {
                                                history = grow.getDate();
                                                XSSFRow daterow = xlssheet.createRow(currRow++);

                                                XSSFCell dcell = daterow.createCell(0);
                                                CellStyle dstyle = dcell.getCellStyle();
                                                dstyle.setFont(xlsfontHeader);
                                                dstyle.setAlignment(HorizontalAlignment.CENTER);
                                                dcell.setCellStyle(dstyle);
                                                dcell.setCellValue(
                                                        context.getString(R.string.geo_zone_date_title,
                                                                grow.getDate()));
                                                xlssheet.addMergedRegion(new CellRangeAddress(currRow - 1, currRow - 1, 0, currCell - 1));
                                            }
                                        }
                                        else
                                        {
                                            if (grow.isShown())
                                            {
                                                history = grow.getZoneName();
                                                String zone = grow.getZone().getLeft()  + ";" +
                                                        grow.getZone().getTop() + ";" +
                                                        grow.getZone().getRight() + ";" + grow.getZone().getBottom();

                                                XSSFRow zrow = xlssheet.createRow(currRow++);

                                                XSSFCell zcell = zrow.createCell(0);
                                                CellStyle zstyle = zcell.getCellStyle();
                                                zstyle.setFont(xlsfontHeader);
                                                zstyle.setAlignment(HorizontalAlignment.CENTER);
                                                zcell.setCellStyle(zstyle);
                                                zcell.setCellValue(
                                                    context.getString(R.string.geo_zone_title,
                                                            history, zone));
                                                xlssheet.addMergedRegion(new CellRangeAddress(currRow - 1, currRow - 1, 0, currCell - 1));
                                            }
                                        }

                                        // In the full view, hidden rows produce no data row. With
                                        // sort type 0 they may still have produced a date title
                                        // above.
                                        if (!grow.isShown())
                                            continue;

                                        if (grow.getReportEventMode() == 0 && grow.getEventType() == 2)
                                            continue; // Не выводим

                                        if (grow.getReportEventMode() == 1 && grow.getEventType() == 1) {
                                            continue; // Не выводим
                                        }

                                        int currCol = 0;

                                        // Добавим данные строки
                                        XSSFRow rrow = xlssheet.createRow(currRow++);

                                        if (prefMotoGeoSortType == 0) // Столбец с названием зоны первый
                                        {
                                            setXlsCellMessage(rrow, xlsfontHeader, currCol++, grow.getZoneName(), HorizontalAlignment.LEFT); // 1 - Название зоны
                                        }
                                        else
                                        {
                                            setXlsCellMessage(rrow, xlsfontHeader, currCol++, grow.getDate(), HorizontalAlignment.LEFT); // 1 - Дата
                                        }

                                        // Event type 1 is written as an entry. Any other value is
                                        // written as an exit.
                                        setXlsCellMessage(rrow, xlsfontHeader, currCol++, grow.getEventType() == 1 ?
                                                context.getString(R.string.report_input) : context.getString(R.string.report_output),
                                                HorizontalAlignment.LEFT);

                                        setXlsCellMessage(rrow, xlsfontHeader, currCol++, grow.getTime(), HorizontalAlignment.LEFT);

                                        if (grow.isCalcTime()) {
                                            if (grow.getTimeInside() != 0) {

                                                String timeCaption = Commons.getDurationBreakdown(context, grow.getTimeInside());

                                                if (grow.getEventComment() != 0)
                                                    timeCaption = "~" + timeCaption;

                                                setXlsCellMessage(rrow, xlsfontHeader, currCol++, timeCaption, HorizontalAlignment.LEFT);
                                            }
                                            else
                                                setXlsCellMessage(rrow, xlsfontHeader, currCol++, "", HorizontalAlignment.LEFT);

                                        } else
                                            setXlsCellMessage(rrow, xlsfontHeader, currCol++, "-", HorizontalAlignment.LEFT);

                                        // Замечание
                                        if (grow.getEventComment() != 0) {

                                            int note = grow.getEventComment();

                                            // The note codes match the CSV branch: 1 is on inside,
                                            // 2 is off inside, and 3 is on outside.
                                            switch (note)
                                            {
                                                case 2:
                                                    setXlsCellMessage(rrow, xlsfontHeader, currCol++,
                                                            context.getString(R.string.turn_off_inside), HorizontalAlignment.LEFT);
                                                    break;

                                                case 1:
                                                    setXlsCellMessage(rrow, xlsfontHeader, currCol++,
                                                            context.getString(R.string.turn_on_inside), HorizontalAlignment.LEFT);
                                                    break;

                                                case 3:
                                                    setXlsCellMessage(rrow, xlsfontHeader, currCol++,
                                                            context.getString(R.string.turn_on_outside), HorizontalAlignment.LEFT);
                                                    break;

                                                default:
                                                    setXlsCellMessage(rrow, xlsfontHeader, currCol++, "", HorizontalAlignment.LEFT);
                                            }

                                        } else
                                            setXlsCellMessage(rrow, xlsfontHeader, currCol++, "", HorizontalAlignment.LEFT);

                                        // Адрес
                                        setXlsCellMessage(rrow, xlsfontHeader, currCol++, grow.getAddress(), HorizontalAlignment.LEFT);

                                        // Координаты
                                        setXlsCellMessage(rrow, xlsfontHeader, currCol++, grow.getLatitude() + ";" + grow.getLongitude(), HorizontalAlignment.LEFT);

                                        // Url
                                        XSSFCell cell = rrow.createCell(currCol);

                                        // rstyle gives the link cell the blue 12-point font, left
                                        // aligned.
                                        cell.setCellStyle(rstyle);

                                        // A URL-type hyperlink is used, with address and label
                                        // both set to the link. The cell value is set as well, so
                                        // the link text is visible in the sheet.
                                        Hyperlink link = xlswb.getCreationHelper().createHyperlink(HyperlinkType.URL);

                                        link.setAddress(grow.getLink());
                                        link.setLabel(grow.getLink());

                                        cell.setHyperlink(link);

                                        cell.setCellValue(grow.getLink());
                                    }
                                }

                                currRow += 2;
                            }

                            if (report.getSaveReportType() == 1) // Сразу сохраняем в БД
                            {
                                // In the per-device mode the workbook is written to its own file
                                // here, before the database record refers to that file.
                                saveXlsReport(reportFile, xlswb);

                                // Сохраняем параметры отчета
                                saveReportToDb(report, reportFile, motoDevice, startDate, endDate, Tag);
                            }
                        }
                    }

                    if (report.getFileFormat() == 0) // PDF
                    {
                        if (report.getSaveReportType() == 1) // Сразу сохраняем в БД
                        {
                            // Создаем файл отчета
                            reportFile = createReportFile(report, folder, ".pdf", motoDevice, reportDates, Tag);
                        }
                        else
                        if (reportFile == null)
                        {
                            reportFile = createReportFile(report, folder, ".pdf", motoDevice, reportDates, Tag);
                        }

                        // The PDF is written only if createReportFile produced a file that exists.
                        // Otherwise this device adds nothing to the PDF.
                        if (reportFile != null && reportFile.exists())
                        {
                            try {

                                // The 20-point bold font is used for the title. The blue font is
                                // used for column titles and links, the bold italic font for group
                                // title rows, and the plain black font for data cells.
                                font = new Font(bf, 20, Font.BOLD, BaseColor.BLACK);

                                font1 = new Font(bf, 12, Font.NORMAL, BaseColor.BLUE);

                                font2 = new Font(bf, 12, Font.BOLDITALIC, BaseColor.DARK_GRAY);

                                font3 = new Font(bf, 12, Font.NORMAL, BaseColor.BLACK);

                                if (report.getSaveReportType() == 1) // Сразу сохраняем в БД
                                {
                                    // Pages are A3 in landscape orientation to fit the wide
                                    // full-view table.
                                    Rectangle pagesize = PageSize.A3.rotate();

                                    document = new Document(pagesize);

                                    // PdfWriter.getInstance must attach the document to the output
                                    // stream before open(). Anything added to a document without
                                    // an attached writer is not written anywhere.
                                    PdfWriter.getInstance(document, new FileOutputStream(reportFile.getAbsoluteFile()));

                                    document.open();
                                }
                                else
                                if (document == null)
                                {
                                    // In the shared mode only the first device creates and opens
                                    // the document. Later devices add their title and table to the
                                    // same document.
                                    Rectangle pagesize = PageSize.A3.rotate();

                                    document = new Document(pagesize);

                                    PdfWriter.getInstance(document, new FileOutputStream(reportFile.getAbsoluteFile()));

                                    document.open();
                                }

                                // Строка параметров отчета
                                Paragraph title = new Paragraph(
                                        context.getString(
                                                R.string.report_geo_header,
                                                startDate + " - " + endDate,
                                                motoDevice.GetDeviceName(),
                                                motoDevice.GetModel(),
                                                motoDevice.getImei()), font);

                                title.setAlignment(Element.ALIGN_CENTER);
                                document.add(title);

                                // Короткий вид
                                if (prefMotoGeoRowView != 0)
                                {
                                    String[] colNames = context.getResources()
                                                    .getStringArray(R.array.report_geo_short_col_header);

                                    // The table has one column per title array entry. Each data
                                    // row must add exactly that many cells to keep the rows
                                    // aligned. Group titles span all columns.
                                    PdfPTable table = new PdfPTable(colNames.length);
                                    table.setWidthPercentage(100f);

                                    // With sort type 1 the first column holds dates, so its title
                                    // is replaced.
                                    if (prefMotoGeoSortType == 1)
                                        colNames[0] = context.getString(R.string.odo_date_label);

                                    // Шапка таблицы
                                    for (int i = 0; i < colNames.length; i++) {
                                        String cell = colNames[i];
                                        if (cell != null)
                                            setCellMessage(font1, table, cell);
                                    }

                                    String[] timeEvents = new String[]{"", ""};

                                    if (rows.size() != 0){

                                        String history = "";
                                        int nempty = 0;

                                        for (int r = 0; r < rows.size(); r++)
                                        {
                                            ReportViewModel.GeoRow grow = rows.get(r);

                                            if (prefMotoGeoSortType == 0) // Столбец с названием зоны первый
                                            {
                                                if (history.isEmpty() || !history.equals(grow.getDate())) {
                                                    history = grow.getDate();
                                                    // Формируем дату
                                                    PdfPCell cell = new PdfPCell();

                                                    Paragraph pRow0 = new Paragraph(
                                                            context.getString(R.string.geo_zone_date_title, grow.getDate()), font2);
                                                    pRow0.setAlignment(Element.ALIGN_LEFT);
                                                    cell.setPaddingBottom(10);
                                                    cell.addElement(pRow0);
                                                    cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                                                    // The date title occupies a full table row.
                                                    cell.setColspan(colNames.length);
                                                    table.addCell(cell);
                                                }
                                            }
                                            else
                                            {
                                                // A zone title is added only when the zone name
                                                // changes from the previous shown zone.
                                                if (grow.isShown() && (history.isEmpty() || !history.equals(grow.getZoneName()))) {
                                                    history = grow.getZoneName();

                                                    String zone = grow.getZone().getLeft()  + ";" +
                                                            grow.getZone().getTop() + ";" +
                                                            grow.getZone().getRight() + ";" + grow.getZone().getBottom();
                                                    // Формируем данные зоны
                                                    PdfPCell cell = new PdfPCell();

                                                    Paragraph pRow0 = new Paragraph(
                                                            context.getString(R.string.geo_zone_title, history, zone), font2);
                                                    pRow0.setAlignment(Element.ALIGN_LEFT);
                                                    cell.setPaddingBottom(10);
                                                    cell.addElement(pRow0);
                                                    cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                                                    cell.setColspan(colNames.length);
                                                    table.addCell(cell);

                                                    // Resetting the counter at each new zone lets the
                                                    // first exit of every zone group open with the
                                                    // placeholder start time.
                                                    nempty = 0;
                                                }
                                            }

                                            if (grow.isShown()) {

                                                if (grow.getEventType() == 1)
                                                    timeEvents[0] = grow.getTime();

                                                if (grow.getEventType() == 2)
                                                    timeEvents[1] = grow.getTime();

                                                if (prefMotoGeoSortType == 1) {
                                                    if (nempty == 0) {
                                                        if (grow.getEventType() == 2)
                                                            timeEvents[0] = "xx:xx:xx";
                                                    }
                                                }
                                                else
                                                {
                                                    if (r == 0){
                                                        if (grow.getEventType() == 2)
                                                            timeEvents[0] = "xx:xx:xx";
                                                    }
                                                }

                                                // An entry in the last row of the list is closed
                                                // with the placeholder, so that pair is still
                                                // written.
                                                if (r == rows.size() - 1){
                                                    if (grow.getEventType() == 1)
                                                        timeEvents[1] = "xx:xx:xx";
                                                }

                                                // These are the same event filters as in the other
                                                // formats. Times were already captured above.
                                                if (grow.getReportEventMode() == 0 && grow.getEventType() == 2)
                                                    continue; // Не выводим
                                                if (grow.getReportEventMode() == 1 && grow.getEventType() == 1)
                                                    continue; // Не выводим

                                                if (!timeEvents[0].isEmpty() && !timeEvents[1].isEmpty()) {

                                                    if (prefMotoGeoSortType == 0) // Столбец с названием зоны первый
                                                    {
                                                        setCellMessage(font3, table, grow.getZoneName()); // 1 - Название зоны
                                                    }
                                                    else
                                                    {
                                                        setCellMessage(font3, table, grow.getDate()); // 1 - Дата
                                                    }

                                                    setCellMessage(font3, table, timeEvents[0] + "-" + timeEvents[1]); // 2 - Время

                                                    if (grow.isCalcTime()) {
                                                        if (grow.getTimeInside() != 0) {

                                                            String timeCaption = Commons.getDurationBreakdown(context, grow.getTimeInside());

                                                            if (grow.getEventComment() != 0)
                                                                timeCaption = "~" + timeCaption;

                                                            setCellMessage(font3, table, timeCaption); // 3 - Длительность
                                                        } else
                                                            setCellMessage(font3, table, "");
                                                    } else
                                                        setCellMessage(font3, table, "-"); // 3 - Длительность

                                                    // The pair is cleared after being written, so the
                                                    // next entry starts a new one.
                                                    timeEvents[0] = "";
                                                    timeEvents[1] = "";
                                                }

                                                nempty++;
                                            }
                                        } // Проход по строкам в массиве событий по зоне/дате
                                    }

                                    // The table is added only after all rows are in place, which
                                    // avoids partial output if building the rows throws.
                                    document.add(table);
                                }
                                else // Все события отчета
                                {
                                    String[] colNames = context.getResources()
                                                    .getStringArray(R.array.report_geo_full_col_header);

                                    // Полный вид.
                                    PdfPTable table = new PdfPTable(colNames.length);
                                    table.setWidthPercentage(100f);

                                    if (prefMotoGeoSortType == 1)
                                        colNames[0] = context.getString(R.string.odo_date_label);

                                    // Шапка таблицы
                                    for (int i = 0; i < colNames.length; i++) {
                                        String cell = colNames[i];
                                        if (cell != null)
                                            setCellMessage(font1, table, cell);
                                    }

                                    if (rows.size() != 0){

                                        String history = "";

                                        for (int r = 0; r < rows.size(); r++)
                                        {
                                            ReportViewModel.GeoRow grow = rows.get(r);

                                            if (prefMotoGeoSortType == 0) // Столбец с названием зоны первый
                                            {
                                                if (history.isEmpty() || !history.equals(grow.getDate())) {
                                                    history = grow.getDate();
                                                    // Формируем дату
                                                    PdfPCell cell = new PdfPCell();

                                                    Paragraph pRow0 = new Paragraph(
                                                            context.getString(R.string.geo_zone_date_title, grow.getDate()), font2);
                                                    pRow0.setAlignment(Element.ALIGN_LEFT);
                                                    cell.setPaddingBottom(10);
                                                    cell.addElement(pRow0);
                                                    cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                                                    cell.setColspan(colNames.length);
                                                    table.addCell(cell);
                                                }
                                            }
                                            else
                                            {
                                                // A zone title is added only when the zone name
                                                // changes, so consecutive events in the same zone
                                                // share one title.
                                                if (grow.isShown() && (history.isEmpty() || !history.equals(grow.getZoneName()))) {
                                                    history = grow.getZoneName();

                                                    String zone = grow.getZone().getLeft()  + ";" +
                                                            grow.getZone().getTop() + ";" +
                                                            grow.getZone().getRight() + ";" + grow.getZone().getBottom();
                                                    // Формируем данные зоны
                                                    PdfPCell cell = new PdfPCell();
                                                    Paragraph pRow0 = new Paragraph(
                                                            context.getString(R.string.geo_zone_title, history, zone), font2);
                                                    pRow0.setAlignment(Element.ALIGN_LEFT);
                                                    cell.setPaddingBottom(10);
                                                    cell.addElement(pRow0);
                                                    cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                                                    cell.setColspan(colNames.length);
                                                    table.addCell(cell);
                                                }
                                            }

                                            if (!grow.isShown())
                                                continue;

                                            if (grow.getReportEventMode() == 0 && grow.getEventType() == 2)
                                                continue; // Не выводим

                                            if (grow.getReportEventMode() == 1 && grow.getEventType() == 1)
                                                continue; // Не выводим

                                            if (prefMotoGeoSortType == 0) // Столбец с названием зоны первый
                                            {
                                                setCellMessage(font3, table, grow.getZoneName()); // 1 - Название зоны
                                            }
                                            else
                                            {
                                                setCellMessage(font3, table, grow.getDate()); // 1 - Дата
                                            }

                                            // Event type 1 is written as an entry. Any other value
                                            // is written as an exit.
                                            setCellMessage(font3, table, grow.getEventType() == 1 ? // 2 - Событие
                                                    context.getString(R.string.report_input) // 1 = Вход
                                                    : context.getString(R.string.report_output)); // 2 = Выход
                                            setCellMessage(font3, table, grow.getTime());

                                            if (grow.isCalcTime()) {
                                                if (grow.getTimeInside() != 0) {

                                                    String timeCaption = Commons.getDurationBreakdown(context, grow.getTimeInside());

                                                    if (grow.getEventComment() != 0)
                                                        timeCaption = "~" + timeCaption;

                                                    setCellMessage(font3, table, timeCaption); // 4 - Длительность
                                                } else
                                                    setCellMessage(font3, table, ""); // 4 - Длительность
                                            } else
                                                setCellMessage(font3, table, "-"); // 4 - Длительность

                                            // 5 - Замечание
                                            if (grow.getEventComment() != 0) {

                                                int note = grow.getEventComment();

                                                // The note codes match the other formats: 1 is on
                                                // inside, 2 is off inside, and 3 is on outside.
                                                switch (note)
                                                {
                                                    case 1:
                                                        setCellMessage(font3, table, context.getString(R.string.turn_on_inside));
                                                        break;

                                                    case 2:
                                                        setCellMessage(font3, table, context.getString(R.string.turn_off_inside));
                                                        break;

                                                    case 3:
                                                        setCellMessage(font3, table, context.getString(R.string.turn_on_outside));
                                                        break;

                                                    default:
                                                        setCellMessage(font3, table, "");
                                                }

                                            } else
                                                setCellMessage(font3, table, "");

                                            setCellMessage(font3, table, grow.getAddress()); // Адрес
                                            setCellMessage(font3, table, grow.getLatitude() + ";" +
                                                    grow.getLongitude()); // Координаты

                                            // Url
                                            String url = grow.getLink();
                                            // An Anchor with a reference makes the link clickable
                                            // in PDF readers. font1 shows it in blue.
                                            Anchor anchor = new Anchor(url, font1);
                                            anchor.setReference(grow.getLink());

                                            PdfPCell cell2 = new PdfPCell();
                                            Paragraph pRow10 = new Paragraph();
                                            pRow10.setAlignment(Element.ALIGN_LEFT);
                                            pRow10.add(anchor);
                                            cell2.setPaddingBottom(10);
                                            cell2.addElement(pRow10);
                                            cell2.setPaddingBottom(10);
                                            cell2.setVerticalAlignment(Element.ALIGN_MIDDLE);
                                            table.addCell(cell2);


                                        }
                                    }

                                    document.add(table);
                                }

                                // In the per-device mode the document is closed here and set to
                                // null, so the cleanup after the loop does not close it again. The
                                // finished file is then recorded.
                                if (report.getSaveReportType() == 1) // Сразу сохраняем в БД
                                {
                                    document.close();
                                    document = null;

                                    // Сохраняем параметры отчета
                                    saveReportToDb(report, reportFile, motoDevice, startDate, endDate, Tag);
                                }

                            } catch (DocumentException | IOException | NullPointerException ex) {
                                // NullPointerException is caught together with the document and
                                // I/O errors. A failure in one device's PDF is logged under Tag,
                                // and the loop moves on to the next device.
                                ex.printStackTrace();
                                Logger.e(Tag, "Error of create pdf document with exception " + ex.getMessage(), true);
                            }
                        }
                    }
                }
            }
        }

        // !!!ВНИМАНИЕ!!!!
        // Если сразу сохраняем в БД, то очищаемые объекты
        // формируются при сохранении параметров отчета
        if (report.getSaveReportType() != 1)
        {
            if (report.getFileFormat() == 0){

                // A document that was never opened, or was already closed, is left alone.
                if (document != null && document.isOpen()) {
                    document.close();
                }
            }

            if (report.getFileFormat() == 2)
            {
                if (xlswb != null && reportFile != null){
                    // The shared workbook is written once, after every device's block has been
                    // added.
                    saveXlsReport(reportFile, xlswb);
                }
            }

            if (report.getFileFormat() == 1) // CSV
            {
                if (writer != null) {
                    try {
                        // A failed close is only printed. The file is still recorded below.
                        writer.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            // A database record is created only if a file was created.
            if (reportFile != null) {
                ReportFile rfile = new ReportFile();

                rfile.setBeginDate(startDate);
                rfile.setEndDate(endDate);

                // The report name is used when set. Otherwise the file name becomes the display
                // name.
                if (!report.getReportName().isEmpty())
                    rfile.setReportName(report.getReportName());
                else
                    rfile.setReportName(reportFile.getName());

                rfile.setFilePath(reportFile.getAbsolutePath());

                // The report's assigned trackers are stored with the file as their IMEIs.
                rfile.setAssignedTrackers(getAssignedTrackersImei(context, report.getAssignedTrackers()));

                rfile.setReportId(report.getId());

                ReportViewModel.saveReportFile(rfile, Tag);
            }
        }

        // Reached whether or not every device was written successfully.
        return false;
    }

    /**
     * Writes one block per device from movementTableRows, using the report's type, format and save
     * type. beginFileDate and endFileDate go into every title and into the stored file record, and
     * sdf is passed through to createReportFile. Returns true only for a null report. Any non-null
     * report returns false, whether or not each write succeeded.
     */
    public static boolean generateMoveReportFile(Context context, Report report, HashMap<Commons.DeviceInfo, List<ReportViewModel.MovementRow>> movementTableRows,
                                                 String sdf, String beginFileDate, String endFileDate, String TAG) {

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        if (report == null) return true; // report not exist

        // Only the PDF fonts use this base font.
        BaseFont bf = getBaseFont(report);

        String fileBasePath = sharedPref.getString("pref_app_folder", "");
        String reportName = getSheetName(context, report);

        // These writers live outside the device loop on purpose. In shared-file mode the first
        // device creates them and every later device appends to the same file, workbook or
        // document.
        File reportFile = null;
        OutputStreamWriter bw = null;
        Document document = null;
        FileOutputStream reportOutput;

        XSSFWorkbook wb = null;
        XSSFSheet sheet = null;

        // The row index carries across devices. This lets each device's block in a shared sheet
        // start below the previous one instead of overwriting it.
        int rowCounter = 0;

        // HashMap iteration order is unspecified, so in a shared file the order of the device
        // blocks is not fixed.
        for (Map.Entry<Commons.DeviceInfo, List<ReportViewModel.MovementRow>> entry : movementTableRows.entrySet()) {
            if (entry==null) continue;
            Commons.DeviceInfo currentDevice = entry.getKey();
            List<ReportViewModel.MovementRow> listMovementRows = entry.getValue();

            if (currentDevice == null || listMovementRows ==null) continue;
            if (report==null) continue;

            // totals are counted per device
            double distance = 0;
            double maxSpeedByDay = 0;
            double avgSpeed = 0;
            long motionTime = 0;
            long stopTime = 0;
            double totalDistance = 0;
            String speedTimeString = "";
            double maximumSpeed = 0;
            int countAvgSpeed = 0;

            // Every branch below expects the rows to be grouped by date. A day total is emitted
            // whenever a row's date differs from the previous row's, so a date that shows up again
            // later would start a second block for that day.
            if(report.getReportType() == Report.ReportType.MOVEMENT) {
                //////// create csv report
                if (report.getFileFormat() == 1) {
                    try {
                        if (report.getSaveReportType() == 1) {
                            reportFile = createReportFile(report, fileBasePath, ".csv", currentDevice, sdf, TAG);
                            reportOutput = new FileOutputStream(reportFile);
                            // The CSV is encoded as CP1251, so text outside that code page is not
                            // written as-is.
                            bw = new OutputStreamWriter(reportOutput, "CP1251");
                        } else if ((reportFile == null) && (bw == null)) {
                            reportFile = createReportFile(report, fileBasePath, ".csv", currentDevice, sdf, TAG);
                            reportOutput = new FileOutputStream(reportFile);
                            bw = new OutputStreamWriter(reportOutput, "CP1251");
                        }

                        //// add title
                        bw.append(context.getString(R.string.report_movement_header, beginFileDate + " - " + endFileDate,
                                currentDevice.GetDeviceName(), currentDevice.GetModel(), currentDevice.getImei()).replace("\n", " ") + "\n");
                        // add headers
                        String[] strArray = context.getResources().getStringArray(R.array.report_move_col_header);
                        // Joins the headers with ";" and adds none after the last one, e.g.
                        // {"A","B","C"} gives "A;B;C".
                        for (int i = 0; i < strArray.length; i++) {
                            bw.append(strArray[i] + ((i == (strArray.length - 1)) ? "" : ";"));
                        }
                        bw.append("\n");

                        ////// add rows
                        if (listMovementRows.size() != 0) {
                            for (int i = 0; i < listMovementRows.size(); i++) {
                                // The first row always gets a date line before its data, because
                                // there is no previous row to compare against.
                                if (i == 0) {
                                    //// first day date
                                    bw.append(listMovementRows.get(i).getBeginDate() + "\n");
                                } else {
                                    ///// day totals on date change
                                    if (i != 0) {
                                        // A day total is emitted only when the date differs from
                                        // the previous row's, compared ignoring case. After the
                                        // totals, the new date line follows.
                                        if (!(listMovementRows.get(i).getBeginDate()).equalsIgnoreCase(listMovementRows.get(i - 1).getBeginDate())) {
                                            //// add threshold for next day
                                            bw.append(context.getString(R.string.day_distance) + ";" + String.format("%.2f", distance / 1000) + "\n");
                                            bw.append(context.getString(R.string.day_max_speed) + ";" + String.format("%.2f", maxSpeedByDay) + "\n");
                                            bw.append(listMovementRows.get(i).getBeginDate() + "\n");
                                            // the day's accumulators restart after each day total
                                            distance = 0;
                                            maxSpeedByDay = 0;
                                        }
                                    }
                                }
                                //// update totals for day
                                distance += listMovementRows.get(i).getDistance();
                                totalDistance += listMovementRows.get(i).getDistance();
                                // Uses a strict comparison, so on equal speeds the earlier row is
                                // kept.
                                if (listMovementRows.get(i).getMaxSpeed() > maxSpeedByDay) {
                                    maxSpeedByDay = listMovementRows.get(i).getMaxSpeed();
                                }
                                // Tracks the top speed over all of this device's rows, together
                                // with the date of the row where it first occurred.
                                if (listMovementRows.get(i).getMaxSpeed() > maximumSpeed) {
                                    speedTimeString = listMovementRows.get(i).getBeginDate();
                                    maximumSpeed = listMovementRows.get(i).getMaxSpeed();
                                }

                                // Event type 0 adds to motionTime; every other type adds to
                                // stopTime.
                                if (listMovementRows.get(i).getEventType() == 0) {
                                    motionTime += listMovementRows.get(i).getEventTime();
                                } else {
                                    stopTime += listMovementRows.get(i).getEventTime();
                                }

                                // Rows with an average speed of zero are left out of the mean.
                                // E.g. 40, 0 and 60 average to (40+60)/2 = 50, not 33.33.
                                if (listMovementRows.get(i).getAvgSpeed() != 0) {
                                    avgSpeed += listMovementRows.get(i).getAvgSpeed();
                                    countAvgSpeed++; // for find avgSpeed only motion state
                                }

                                bw.append(listMovementRows.get(i).getBeginTime() + ";");
                                bw.append(listMovementRows.get(i).getEndTime() + ";");
                                bw.append(Commons.getDurationBreakdown(context,listMovementRows.get(i).getEventTime()) + ";");
                                bw.append((listMovementRows.get(i).getEventType() == 0 ? context.getString(R.string.device_motion_total_1) : context.getString(R.string.device_motion_total_0)) + ";");
                                // Coordinates, map link and address are only written for event
                                // type 1 rows. Other rows get empty fields.
                                if (listMovementRows.get(i).getEventType() == 1)
                                    bw.append(listMovementRows.get(i).getLatitide() + "," + listMovementRows.get(i).getLongitude() + ";");
                                else bw.append(";");
                                bw.append(String.format("%.2f", listMovementRows.get(i).getAvgSpeed()) + ";");
                                bw.append(String.format("%.2f", listMovementRows.get(i).getDistance() / 1000) + ";");

                                if (listMovementRows.get(i).getEventType() == 1) {
                                    bw.append(listMovementRows.get(i).getMapLink() + ";");
                                    bw.append(listMovementRows.get(i).getAddress() + ";");
                                } else {
                                    bw.append(";");
                                    bw.append("");
                                }

                                bw.append("\n");
                            }
                            ///// add day speed
                            bw.append(context.getString(R.string.day_distance) + ";" + String.format("%.2f", distance / 1000) + "\n");
                            distance = 0; // reset for next day
                            bw.append(context.getString(R.string.day_max_speed) + ";" + String.format("%.2f", maxSpeedByDay) + "\n");
                            maxSpeedByDay = 0;
                        }

                        // The guard on countAvgSpeed keeps a device with no non-zero average
                        // speeds from dividing by zero; it prints 0.00 instead.
                        bw.append(context.getString(R.string.total_time, Commons.getDurationBreakdown(context,motionTime),
                                Commons.getDurationBreakdown(context,stopTime),
                                String.format("%.2f", (countAvgSpeed != 0) ? ((avgSpeed) / countAvgSpeed) : 0),
                                String.format("%.2f", totalDistance / 1000),
                                String.format("%.2f", (maximumSpeed)),
                                speedTimeString).replace("\n", " ") + "\n");

                        // In per-device mode the file is finished and recorded right away.
                        // Clearing bw makes the next device open its own file.
                        if (report.getSaveReportType() == 1) {
                            bw.close();
                            bw=null;
                            saveReportToDb(report, reportFile, currentDevice, beginFileDate, endFileDate, TAG);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                //////// create xls report
                if (report.getFileFormat() == 2) {
                    if (report.getSaveReportType() == 1) {
                        // setDefaultColumnWidth is measured in characters.
                        reportFile = createReportFile(report, fileBasePath, ".xlsx", currentDevice, sdf, TAG);
                        wb = new XSSFWorkbook();
                        sheet = wb.createSheet(reportName);
                        sheet.setDefaultColumnWidth(30);
                    } else if ((reportFile == null) && (wb == null)) {
                        reportFile = createReportFile(report, fileBasePath, ".xlsx", currentDevice, sdf, TAG);
                        wb = new XSSFWorkbook();
                        sheet = wb.createSheet(reportName);
                        sheet.setDefaultColumnWidth(30);
                    }

                    // The device is skipped if no workbook is available to write into.
                    if ((wb == null) || (sheet == null)) continue;
                    // New fonts and styles are created for each device, including when the
                    // workbook is shared.
                    XSSFFont titleFont = wb.createFont();
                    titleFont.setFontName("Calibri");
                    titleFont.setFontHeightInPoints((short) 16);
                    titleFont.setColor(IndexedColors.BLACK.getIndex());
                    XSSFFont captionFont = wb.createFont();
                    captionFont.setFontName("Calibri");
                    captionFont.setFontHeightInPoints((short) 12);
                    captionFont.setColor(IndexedColors.BLUE.getIndex());
                    XSSFFont dataFont = wb.createFont();
                    dataFont.setFontName("Calibri");
                    dataFont.setFontHeightInPoints((short) 12);
                    dataFont.setColor(IndexedColors.BLACK.getIndex());

                    CellStyle titleStyle = wb.createCellStyle();
                    titleStyle.setFont(captionFont);
                    titleStyle.setAlignment(HorizontalAlignment.CENTER);

                    CellStyle leftStyle = wb.createCellStyle();
                    leftStyle.setFont(captionFont);
                    leftStyle.setAlignment(HorizontalAlignment.LEFT);

                    CellStyle rightStyle = wb.createCellStyle();
                    rightStyle.setFont(titleFont);
                    rightStyle.setAlignment(HorizontalAlignment.CENTER);

                    //// add title
                    String[] arrayHeaderCaption = context.getString(R.string.report_movement_header, beginFileDate + " - " + endFileDate, currentDevice.GetDeviceName(),
                            currentDevice.GetModel(), currentDevice.getImei()).split("\n");
                    for (String s : arrayHeaderCaption) {
                        XSSFRow headerRow = sheet.createRow(rowCounter);
                        setXlsCellMessage(headerRow, titleFont, 4, s, HorizontalAlignment.CENTER);
                        // Styling the cell again after setXlsCellMessage makes this style the one
                        // the cell keeps.
                        headerRow.getCell(4).setCellStyle(rightStyle);
                        rowCounter++;
                    }

                    //// add table headers
                    String[] headerArray = context.getResources().getStringArray(R.array.report_move_col_header);
                    // Leaves one blank row between the title and the column headers. E.g. with
                    // rowCounter at 3, row 3 stays empty, the headers go in row 4 and the data
                    // starts at row 5.
                    XSSFRow mRow = sheet.createRow(rowCounter + 1);
                    rowCounter += 2;
                    for (int i = 0; i < headerArray.length; i++) {
                        setXlsCellMessage(mRow, captionFont, i, headerArray[i], HorizontalAlignment.CENTER);
                        mRow.getCell(i).setCellStyle(titleStyle);
                    }
                    //// set values
                    if (listMovementRows.size() != 0) {
                        for (int i = 0; i < listMovementRows.size(); i++) {
                            if (i == 0) {
                                //// first day date
                                XSSFRow dataRow = sheet.createRow(rowCounter);
                                setXlsCellMessage(dataRow, dataFont, 0, listMovementRows.get(i).getBeginDate(), HorizontalAlignment.LEFT);
                                rowCounter++;
                            } else {
                                ///// day totals on date change
                                if (i != 0) {
                                    if (!(listMovementRows.get(i).getBeginDate()).equalsIgnoreCase(listMovementRows.get(i - 1).getBeginDate())) {
                                        // On a date change, three rows are used. E.g. with
                                        // rowCounter at 10, the day distance goes in row 10, the
                                        // max speed in row 11 and the new date in row 12, and this
                                        // row's data goes in row 13.
                                        XSSFRow dataRow = sheet.createRow(rowCounter);
                                        setXlsCellMessage(dataRow, dataFont, 0, context.getString(R.string.day_distance), HorizontalAlignment.LEFT);
                                        setXlsCellMessage(dataRow, dataFont, 1, String.format("%.2f", distance / 1000), HorizontalAlignment.LEFT);
                                        XSSFRow dataRow1 = sheet.createRow(rowCounter + 1);
                                        setXlsCellMessage(dataRow1, dataFont, 0, context.getString(R.string.day_max_speed), HorizontalAlignment.LEFT);
                                        setXlsCellMessage(dataRow1, dataFont, 1, String.format("%.2f", maxSpeedByDay), HorizontalAlignment.LEFT);
                                        rowCounter += 3;
                                        //// add new day row
                                        XSSFRow dataRow2 = sheet.createRow(rowCounter - 1);
                                        setXlsCellMessage(dataRow2, dataFont, 0, listMovementRows.get(i).getBeginDate(), HorizontalAlignment.LEFT);
                                        // the day's accumulators restart after each day total
                                        distance = 0;
                                        maxSpeedByDay = 0;
                                    }
                                }
                            }
                            //// update totals for day
                            distance += listMovementRows.get(i).getDistance();
                            totalDistance += listMovementRows.get(i).getDistance();
                            if (listMovementRows.get(i).getMaxSpeed() > maxSpeedByDay) {
                                maxSpeedByDay = listMovementRows.get(i).getMaxSpeed();
                            }
                            if (listMovementRows.get(i).getMaxSpeed() > maximumSpeed) {
                                speedTimeString = listMovementRows.get(i).getBeginDate();
                                maximumSpeed = listMovementRows.get(i).getMaxSpeed();
                            }

                            if (listMovementRows.get(i).getEventType() == 0) {
                                motionTime += listMovementRows.get(i).getEventTime();
                            } else {
                                stopTime += listMovementRows.get(i).getEventTime();
                            }

                            if (listMovementRows.get(i).getAvgSpeed() != 0) {
                                avgSpeed += listMovementRows.get(i).getAvgSpeed();
                                countAvgSpeed++; // for find avgSpeed only motion state
                            }
                            XSSFRow dataRow = sheet.createRow(rowCounter);
                            setXlsCellMessage(dataRow, dataFont, 0, listMovementRows.get(i).getBeginTime(), HorizontalAlignment.LEFT);
                            setXlsCellMessage(dataRow, dataFont, 1, listMovementRows.get(i).getEndTime(), HorizontalAlignment.LEFT);
                            setXlsCellMessage(dataRow, dataFont, 2, Commons.getDurationBreakdown(context,listMovementRows.get(i).getEventTime()), HorizontalAlignment.LEFT);
                            setXlsCellMessage(dataRow, dataFont, 3, listMovementRows.get(i).getEventType() == 0 ? context.getString(R.string.device_motion_total_1) : context.getString(R.string.device_motion_total_0), HorizontalAlignment.LEFT);
                            // Here latitude and longitude are separated by ";". The CSV uses ","
                            // so the pair stays in a single field.
                            if (listMovementRows.get(i).getEventType() == 1)
                                setXlsCellMessage(dataRow, dataFont, 4, listMovementRows.get(i).getLatitide() + ";" + listMovementRows.get(i).getLongitude(), HorizontalAlignment.LEFT);
                            else
                                setXlsCellMessage(dataRow, dataFont, 4, "", HorizontalAlignment.LEFT);
                            setXlsCellMessage(dataRow, dataFont, 5, String.format("%.2f", listMovementRows.get(i).getAvgSpeed()), HorizontalAlignment.LEFT);
                            setXlsCellMessage(dataRow, dataFont, 6, String.format("%.2f", listMovementRows.get(i).getDistance() / 1000), HorizontalAlignment.LEFT);

                            if (listMovementRows.get(i).getEventType() == 1) {
                                // A non-empty map link becomes a clickable URL cell whose address
                                // and label are both the link text. An empty one is written as
                                // plain text.
                                if (!listMovementRows.get(i).getMapLink().isEmpty()) {
                                    XSSFCell cell = dataRow.createCell(7);
                                    cell.setCellStyle(leftStyle);

                                    Hyperlink link1 = wb.getCreationHelper().createHyperlink(HyperlinkType.URL);
                                    link1.setAddress(listMovementRows.get(i).getMapLink());
                                    link1.setLabel(listMovementRows.get(i).getMapLink());
                                    cell.setHyperlink(link1);
                                    cell.setCellValue(listMovementRows.get(i).getMapLink());
                                } else {
                                    setXlsCellMessage(dataRow, dataFont, 7, listMovementRows.get(i).getMapLink(), HorizontalAlignment.LEFT);
                                }

                                setXlsCellMessage(dataRow, dataFont, 8, listMovementRows.get(i).getAddress(), HorizontalAlignment.LEFT);
                            } else {
                                setXlsCellMessage(dataRow, dataFont, 7, "", HorizontalAlignment.LEFT);
                                setXlsCellMessage(dataRow, dataFont, 8, "", HorizontalAlignment.LEFT);
                            }
                            rowCounter++;
                        }

                        ///// add day speed
                        XSSFRow dataRow = sheet.createRow(rowCounter);
                        setXlsCellMessage(dataRow, dataFont, 0, context.getString(R.string.day_distance), HorizontalAlignment.LEFT);
                        setXlsCellMessage(dataRow, dataFont, 1, String.format("%.2f", distance / 1000), HorizontalAlignment.LEFT);
                        rowCounter += 2;
                        XSSFRow dataRow1 = sheet.createRow(rowCounter - 1);
                        setXlsCellMessage(dataRow1, dataFont, 0, context.getString(R.string.day_max_speed), HorizontalAlignment.LEFT);
                        setXlsCellMessage(dataRow1, dataFont, 1, String.format("%.2f", maxSpeedByDay), HorizontalAlignment.LEFT);
                        distance = 0;
                        maxSpeedByDay = 0;

                    }
                    // Leaves one empty row between the table and the totals.
                    rowCounter++; // empty row for total
                    String[] arrayFooterCaption = context.getString(R.string.total_time, Commons.getDurationBreakdown(context,motionTime) , Commons.getDurationBreakdown(context,stopTime),
                            String.format("%.2f", (countAvgSpeed != 0) ? (avgSpeed / countAvgSpeed) : 0), String.format("%.2f", totalDistance / 1000),
                                    String.format("%.2f", (maximumSpeed)), speedTimeString).split("\n");
                    // Each line of the totals template goes in its own row in column 0.
                    for (String s : arrayFooterCaption) {
                        XSSFRow footerRow = sheet.createRow(rowCounter);
                        XSSFCell footerCell = footerRow.createCell(0);
                        XSSFCellStyle cellStyle = footerCell.getCellStyle();
                        cellStyle.setAlignment(HorizontalAlignment.CENTER);
                        cellStyle.setFont(dataFont);
                        footerCell.setCellStyle(cellStyle);
                        footerCell.setCellValue(s);
                        rowCounter++;
                    }
                    // Leaves two blank rows before the next device's block in a shared sheet.
                    rowCounter += 2; // for add next row
                    // In per-device mode each workbook is written out and recorded as soon as its
                    // device is done. In shared mode this happens once after the loop.
                    if (report.getSaveReportType() == 1) {
                        saveXlsReport(reportFile, wb);
                        saveReportToDb(report, reportFile, currentDevice, beginFileDate, endFileDate, TAG);
                    }
                }

                //////// create pdf report
                if (report.getFileFormat() == 0) {

                    if (report.getSaveReportType() == 1) {
                        reportFile = createReportFile(report, fileBasePath, ".pdf", currentDevice, sdf, TAG);
                    } else if (reportFile == null) {
                        reportFile = createReportFile(report, fileBasePath, ".pdf", currentDevice, sdf, TAG);
                    }

                    // If no file exists for this device, it is skipped and nothing is written for
                    // it.
                    if ((reportFile == null) || (!reportFile.exists())) continue; // create file exception

                    try {
                        Font title = new Font(bf, 20, Font.BOLD);
                        title.setColor(BaseColor.BLACK);

                        Font caption = new Font(bf, 12, Font.NORMAL);
                        caption.setColor(BaseColor.BLUE);

                        Font data = new Font(bf, 12, Font.NORMAL);
                        data.setColor(BaseColor.BLACK);

                        Font summary = new Font(bf, 16, Font.NORMAL);
                        data.setColor(BaseColor.BLACK);

                        Font link = new Font(bf, 12, Font.BOLD);
                        data.setColor(BaseColor.BLACK);

                        // Pages are A3 in landscape. In shared mode the document is opened only
                        // for the first device, and each later device appends its title, table and
                        // totals to it.
                        if (report.getSaveReportType() == 1) {
                            Rectangle a3Document = PageSize.A3.rotate();
                            document = new Document(a3Document);

                            reportOutput = new FileOutputStream(reportFile.getAbsoluteFile());
                            PdfWriter.getInstance(document, reportOutput);
                            document.open();
                        } else if (document == null) {
                            Rectangle a3Document = PageSize.A3.rotate();
                            document = new Document(a3Document);

                            reportOutput = new FileOutputStream(reportFile.getAbsoluteFile());
                            PdfWriter.getInstance(document, reportOutput);
                            document.open();
                        }

                        //// set title header
                        String[] headerValuesArray = new String[]{beginFileDate + " - " + endFileDate, currentDevice.GetDeviceName(),
                                currentDevice.GetModel(), currentDevice.getImei()};

                        // The cast to Object[] spreads the array into the format arguments, so the
                        // four values fill four placeholders instead of being passed as one
                        // argument.
                        Paragraph titleParagraph = new Paragraph(context.getString(R.string.report_movement_header, (Object[]) headerValuesArray), title);
                        titleParagraph.setAlignment(Paragraph.ALIGN_CENTER);
                        document.add(titleParagraph);

                        // The nine relative widths add up to 100, so each one is effectively a
                        // percentage of the table width. Every group of cells added below must be
                        // a multiple of nine, or later cells shift into the wrong columns.
                        float[] columnWidth = new float[]{8, 8, 8, 6, 12, 10, 8, 20, 20};
                        PdfPTable table = new PdfPTable(columnWidth);
                        // The table spans the full page width.
                        table.setWidthPercentage(100);

                        //// set headers
                        String[] strArray = context.getResources().getStringArray(R.array.report_move_col_header);
                        // The header array needs one entry per column for the data rows to start
                        // on a new table row.
                        for (int i = 0; i < strArray.length; i++) {
                            setCellMessage(caption, table, strArray[i]);
                        }

                        //// set values
                        if (listMovementRows.size() != 0) {
                            for (int j = 0; j < listMovementRows.size(); j++) { // store values str arrays
                                // A date row fills exactly one full row of the table. See
                                // setStartDate.
                                if (j == 0) { //// is first start date and add only month and year
                                    setStartDate(listMovementRows, data,table, j);
                                }

                                ///// day totals on date change
                                if (j != 0) {
                                    if (!(listMovementRows.get(j).getBeginDate()).equalsIgnoreCase(listMovementRows.get(j - 1).getBeginDate()))
                                    {
                                        // The distance is converted to km before it is passed in,
                                        // because setDayTotal prints the value as given. The bold
                                        // link font is used for the day totals.
                                        setDayTotal(context,distance/1000, maxSpeedByDay, link,table);
                                        setStartDate(listMovementRows, data,table, j);
                                        // In this branch the day's accumulators restart after each
                                        // day total.
                                        maxSpeedByDay = 0;
                                        distance = 0;
                                    }
                                }
                                //// update totals for day
                                distance += listMovementRows.get(j).getDistance();
                                totalDistance += listMovementRows.get(j).getDistance();
                                if (listMovementRows.get(j).getMaxSpeed() > maxSpeedByDay) {
                                    maxSpeedByDay = listMovementRows.get(j).getMaxSpeed();
                                }
                                if (listMovementRows.get(j).getMaxSpeed() > maximumSpeed) {
                                    speedTimeString = listMovementRows.get(j).getBeginDate();
                                    maximumSpeed = listMovementRows.get(j).getMaxSpeed();
                                }

                                if (listMovementRows.get(j).getEventType() == 0) {
                                    motionTime += listMovementRows.get(j).getEventTime();
                                } else {
                                    stopTime += listMovementRows.get(j).getEventTime();
                                }

                                if (listMovementRows.get(j).getAvgSpeed() != 0) {
                                    avgSpeed += listMovementRows.get(j).getAvgSpeed();
                                    countAvgSpeed++; // for find avgSpeed only motion state
                                }

                                setCellMessage(data, table, listMovementRows.get(j).getBeginTime());
                                setCellMessage(data, table, listMovementRows.get(j).getEndTime());
                                setCellMessage(data, table, Commons.getDurationBreakdown(context,listMovementRows.get(j).getEventTime()));

                                String eventTitle = listMovementRows.get(j).getEventType() == 0 ? context.getString(R.string.device_motion_total_1)
                                        : context.getString(R.string.device_motion_total_0);
                                setCellMessage(data, table, eventTitle);

                                if (listMovementRows.get(j).getEventType() == 1) {
                                    setCellMessage(data, table, listMovementRows.get(j).getLatitide() + ";" + listMovementRows.get(j).getLongitude());
                                } else {
                                    setCellMessage(data, table, "");
                                }

                                setCellMessage(data, table, String.format("%.2f", listMovementRows.get(j).getAvgSpeed()));
                                setCellMessage(data, table, String.format("%.2f", listMovementRows.get(j).getDistance() / 1000));

                                if (listMovementRows.get(j).getEventType() == 1) {
                                    if (!listMovementRows.get(j).getMapLink().isEmpty()) {
                                        // The anchor text and its target are both the map link.
                                        // The anchor is centred in its own cell with padding.
                                        Anchor anchor = new Anchor(listMovementRows.get(j).getMapLink(), caption);
                                        anchor.setReference(listMovementRows.get(j).getMapLink());
                                        PdfPCell cell;
                                        cell = new PdfPCell();
                                        Paragraph linkParagraph = new Paragraph();
                                        linkParagraph.setAlignment(Paragraph.ALIGN_CENTER);
                                        linkParagraph.add(anchor);
                                        cell.setPaddingBottom(10);
                                        cell.addElement(linkParagraph);
                                        cell.setPaddingBottom(10);
                                        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                                        table.addCell(cell);
                                    } else {
                                        setCellMessage(data, table, "");
                                    }
                                    // Each branch adds exactly two cells, link and address, which
                                    // keeps the row at nine cells.
                                    setCellMessage(data, table, listMovementRows.get(j).getAddress());
                                } else {
                                    setCellMessage(data, table, "");
                                    setCellMessage(data, table, "");
                                }
                            }

                            ///// add day speed
                            setDayTotal(context, distance / 1000, maxSpeedByDay, link, table);
                        }

                        // The device's whole table is added in one go, after all of its rows have
                        // been built.
                        document.add(table);

                        //// total
                        String[] footerValuesArray = new String[]{Commons.getDurationBreakdown(context,motionTime), Commons.getDurationBreakdown(context,stopTime),
                                String.format("%.2f", (countAvgSpeed != 0) ? (avgSpeed / countAvgSpeed) : 0), String.format("%.2f", totalDistance / 1000),
                                String.format("%.2f", (maximumSpeed)), speedTimeString};

                        Paragraph footer = new Paragraph(context.getString(R.string.total_time, (Object[]) footerValuesArray), summary);
                        document.add(footer);

                        if (report.getSaveReportType() == 1) {
                            document.close();
                            saveReportToDb(report, reportFile, currentDevice, beginFileDate, endFileDate, TAG);
                            document = null;
                        }
                    } catch (DocumentException | IOException | NullPointerException e) {
                        e.printStackTrace();
                        Logger.e(TAG, "Error of create pdf document with exception " + e.getMessage(), true);
                    }
                }

            } else {
                totalDistance = 0;
                motionTime = 0;
            }

            ////// generate oil
            if(report.getReportType() == Report.ReportType.OIL) {
                /// get oil rates from report fields
                double minRate = 7; // default value
                try {
                    // A missing field becomes the text "null" through String.valueOf. It fails to
                    // parse, so the default rate is kept.
                    if (!String.valueOf(report.getFields().get("oil_min_rate")).isEmpty())
                        minRate = Double.parseDouble(String.valueOf(report.getFields().get("oil_min_rate")));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                // The default rates apply when the field is empty, missing or not a number.
                double maxRate = 12; // default value
                try {
                    if (!String.valueOf(report.getFields().get("oil_max_rate")).isEmpty())
                        maxRate = Double.parseDouble(String.valueOf(report.getFields().get("oil_max_rate")));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                double totalOil = 0;
                double dayOil = 0;

                //////// create csv report
                if (report.getFileFormat() == 1) {
                    try {
                        if (report.getSaveReportType() == 1) {
                            reportFile = createReportFile(report, fileBasePath, ".csv", currentDevice, sdf, TAG);
                            reportOutput = new FileOutputStream(reportFile);
                            bw = new OutputStreamWriter(reportOutput, "CP1251");
                        } else if ((reportFile == null) && (bw == null)) {
                            reportFile = createReportFile(report, fileBasePath, ".csv", currentDevice, sdf, TAG);
                            reportOutput = new FileOutputStream(reportFile);
                            bw = new OutputStreamWriter(reportOutput, "CP1251");
                        }

                        //// add title
                        bw.append(context.getString(R.string.report_oil_header, beginFileDate + " - " + endFileDate,
                                currentDevice.GetDeviceName(), currentDevice.GetModel(), currentDevice.getImei()).replace("\n", " ") + "\n\n");
                        // These lines show the stored field values, not the parsed rates, so they
                        // can differ from the rates actually used after a fallback.
                        bw.append(context.getString(R.string.oil_min_title, report.getFields().get("oil_min_rate")) + "\n");
                        bw.append(context.getString(R.string.oil_max_title, report.getFields().get("oil_max_rate")) + "\n\n");

                        // add headers
                        String[] strArray = context.getResources().getStringArray(R.array.report_oil_col_header);
                        for (int i = 0; i < strArray.length; i++) {
                            bw.append(strArray[i] + ((i == (strArray.length - 1)) ? "" : ";"));
                        }
                        bw.append("\n");

                        // add rows
                        if (listMovementRows.size() != 0) {
                            double dayTotalDistance = 0;
                            double dayOilDistance = 0;
                            long dayStopTime = 0;
                            // day holds the date of the day being accumulated. It is set from the
                            // first row.
                            String day = "";
                            for (int i = 0; i < listMovementRows.size(); i++) {
                                if (i == 0) {
                                    day = listMovementRows.get(i).getBeginDate();
                                }
                                ///// accumulate the current day
                                if (day.equalsIgnoreCase(listMovementRows.get(i).getBeginDate())) {
                                    // Only type 0 rows add distance and time to the day. Despite
                                    // the name, dayStopTime sums the event time of those type 0
                                    // rows.
                                    if (listMovementRows.get(i).getEventType() == 0) {
                                        dayTotalDistance += listMovementRows.get(i).getDistance();
                                        // A row exactly at 20 is counted in the slow distance that
                                        // is charged at maxRate.
                                        if (listMovementRows.get(i).getAvgSpeed() <= 20) { // distances driven at average speed <= 20
                                            dayOilDistance += listMovementRows.get(i).getDistance();
                                        }
                                        dayStopTime += listMovementRows.get(i).getEventTime();
                                    }
                                    // The last row closes its day here, because no later row will
                                    // trigger the date-change branch.
                                    if (i == (listMovementRows.size() - 1)) {
                                        // E.g. 150000 m in total, of which 50000 m is slow, with
                                        // rates 7 and 12: (100 × 7 / 100) + (50 × 12 / 100) = 7 +
                                        // 6 = 13.00.
                                        dayOil = ((dayTotalDistance - dayOilDistance) / 1000) * minRate / 100 + (dayOilDistance / 1000) * maxRate / 100;
                                        bw.append(listMovementRows.get(i).getBeginDate() + ";" +
                                                Commons.getDurationBreakdown(context,dayStopTime) + ";" + String.format("%.2f", dayTotalDistance / 1000)
                                                + ";" + String.format("%.2f", (dayTotalDistance - dayOilDistance) / 1000) + ";" + String.format("%.2f", dayOilDistance / 1000)
                                                + ";" + String.format("%.2f", dayOil) + "\n");
                                        // The device totals only grow when a day is closed, never
                                        // row by row.
                                        totalDistance += dayTotalDistance;
                                        motionTime += dayStopTime;
                                        totalOil += dayOil;
                                    }
                                } else {
                                    // A date change closes the previous day, labelled with the
                                    // previous row's date, before the current row is counted.
                                    if (i != 0) {
                                        ///// add threshold for next day
                                        dayOil = ((dayTotalDistance - dayOilDistance) / 1000) * minRate / 100 + (dayOilDistance / 1000) * maxRate / 100;
                                        if (sheet != null) sheet.createRow(rowCounter);
                                        bw.append(listMovementRows.get(i - 1).getBeginDate() + ";"
                                                + Commons.getDurationBreakdown(context,dayStopTime)
                                                + ";" + String.format("%.2f", dayTotalDistance / 1000)
                                                + ";" + String.format("%.2f", (dayTotalDistance - dayOilDistance) / 1000)
                                                + ";" + String.format("%.2f", dayOilDistance / 1000)
                                                + ";" + String.format("%.2f", dayOil) + "\n");
                                        rowCounter++;
                                        totalDistance += dayTotalDistance;
                                        motionTime += dayStopTime;
                                        totalOil += dayOil;

                                        // The current row was not added in the branch above, so it
                                        // seeds the new day's sums here if it is a type 0 row.
                                        day = listMovementRows.get(i).getBeginDate();
                                        ///reset for next day
                                        if (listMovementRows.get(i).getEventType() == 0) {
                                            dayTotalDistance = 0 + listMovementRows.get(i).getDistance(); // reset number for next day
                                            dayOilDistance = 0;
                                            dayOil = 0;
                                            if (listMovementRows.get(i).getAvgSpeed() <= 20) { // distances driven at average speed <= 20
                                                dayOilDistance = 0 + listMovementRows.get(i).getDistance();
                                            }
                                            dayStopTime = listMovementRows.get(i).getEventTime();
                                        } else {
                                            dayTotalDistance = 0;
                                            dayOilDistance = 0;
                                            dayOil = 0;
                                            dayStopTime = 0;
                                        }
                                    }
                                }
                            }
                            rowCounter++;
                            //// total
                            bw.append("\n" + context.getString(R.string.oil_total_time, Commons.getDurationBreakdown(context,motionTime),
                                    String.format("%.2f", totalDistance / 1000), String.format("%.2f", totalOil)).replace("\n", " ") + "\n");
                        }
                        if (report.getSaveReportType() == 1) {
                            bw.close();
                            bw=null;
                            saveReportToDb(report, reportFile, currentDevice, beginFileDate, endFileDate, TAG);
                            bw = null;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                //////// create xls report
                if (report.getFileFormat() == 2) {
                    // Creates the file and workbook per device in per-device mode. In shared mode
                    // they are created only once.
                    if (report.getSaveReportType() == 1) {
                        reportFile = createReportFile(report, fileBasePath, ".xlsx", currentDevice, sdf, TAG);
                        wb = new XSSFWorkbook();
                        sheet = wb.createSheet(reportName);
                        sheet.setDefaultColumnWidth(30);
                    } else if ((reportFile == null) && (wb == null)) {
                        reportFile = createReportFile(report, fileBasePath, ".xlsx", currentDevice, sdf, TAG);
                        wb = new XSSFWorkbook();
                        sheet = wb.createSheet(reportName);
                        sheet.setDefaultColumnWidth(30);
                    }

                    // The device is skipped if no workbook is available.
                    if ((wb == null) || (sheet == null)) continue;
                    XSSFFont titleFont = wb.createFont();
                    titleFont.setFontName("Calibri");
                    titleFont.setFontHeightInPoints((short) 16);
                    titleFont.setColor(IndexedColors.BLACK.getIndex());
                    XSSFFont captionFont = wb.createFont();
                    captionFont.setFontName("Calibri");
                    captionFont.setFontHeightInPoints((short) 12);
                    captionFont.setColor(IndexedColors.BLUE.getIndex());
                    XSSFFont dataFont = wb.createFont();
                    dataFont.setFontName("Calibri");
                    dataFont.setFontHeightInPoints((short) 12);
                    dataFont.setColor(IndexedColors.BLACK.getIndex());

                    CellStyle captionStyle = wb.createCellStyle();
                    captionStyle.setFont(captionFont);
                    captionStyle.setAlignment(HorizontalAlignment.CENTER);

                    CellStyle titleStyle = wb.createCellStyle();
                    titleStyle.setFont(titleFont);
                    titleStyle.setAlignment(HorizontalAlignment.CENTER);

                    //// add title
                    String[] headerTitleArray = context.getString(R.string.report_oil_header, beginFileDate + " - " + endFileDate, currentDevice.GetDeviceName(),
                            currentDevice.GetModel(), currentDevice.getImei()).split("\n");
                    // Each header line is centred in column 2 on its own row.
                    for (String s : headerTitleArray) {
                        XSSFRow headerRow = sheet.createRow(rowCounter);
                        setXlsCellMessage(headerRow, titleFont, 2, s, HorizontalAlignment.CENTER);
                        headerRow.getCell(2).setCellStyle(titleStyle);
                        rowCounter++;
                    }
                    //// set oil rates
                    setXlsCellMessage(sheet.createRow(rowCounter + 1), titleFont, 0, context.getString(R.string.oil_min_title, report.getFields().get("oil_min_rate")), HorizontalAlignment.CENTER);
                    setXlsCellMessage(sheet.createRow(rowCounter + 2), titleFont, 0, context.getString(R.string.oil_max_title, report.getFields().get("oil_max_rate")), HorizontalAlignment.CENTER);

                    //// add table headers
                    String[] strArray = context.getResources().getStringArray(R.array.report_oil_col_header);
                    // The column headers go four rows below the title, and data starts on the row
                    // after them. E.g. with rowCounter at 3, the headers are in row 7 and data
                    // starts at row 8.
                    XSSFRow mRow = sheet.createRow(rowCounter + 4);
                    rowCounter += 5;
                    for (int i = 0; i < strArray.length; i++) {
                        setXlsCellMessage(mRow, captionFont, i, strArray[i], HorizontalAlignment.CENTER);
                        mRow.getCell(i).setCellStyle(captionStyle);
                    }
                    ////////// add rows
                    if (listMovementRows.size() != 0) {
                        double dayTotalDistance = 0;
                        double dayOilDistance = 0;
                        long dayStopTime = 0;
                        String day = "";
                        for (int i = 0; i < listMovementRows.size(); i++) {
                            if (i == 0) {
                                day = listMovementRows.get(i).getBeginDate();
                            }
                            ///// accumulate the current day
                            if (day.equalsIgnoreCase(listMovementRows.get(i).getBeginDate())) {
                                if (listMovementRows.get(i).getEventType() == 0) {
                                    dayTotalDistance += listMovementRows.get(i).getDistance();
                                    if (listMovementRows.get(i).getAvgSpeed() <= 20) { // distances driven at average speed <= 20
                                        dayOilDistance += listMovementRows.get(i).getDistance();
                                    }
                                    dayStopTime += listMovementRows.get(i).getEventTime();
                                }
                                // The last row closes its day, because no later row will trigger
                                // the date-change branch.
                                if (i == (listMovementRows.size() - 1)) {
                                    dayOil = ((dayTotalDistance - dayOilDistance) / 1000) * minRate / 100 + (dayOilDistance / 1000) * maxRate / 100;

                                    XSSFRow dataRow = sheet.createRow(rowCounter);
                                    setXlsCellMessage(dataRow, dataFont, 0, listMovementRows.get(i).getBeginDate(), HorizontalAlignment.LEFT);
                                    setXlsCellMessage(dataRow, dataFont, 1, Commons.getDurationBreakdown(context,dayStopTime), HorizontalAlignment.LEFT);
                                    setXlsCellMessage(dataRow, dataFont, 2, String.format("%.2f", dayTotalDistance / 1000), HorizontalAlignment.LEFT);
                                    setXlsCellMessage(dataRow, dataFont, 3, String.format("%.2f", (dayTotalDistance - dayOilDistance) / 1000), HorizontalAlignment.LEFT);
                                    setXlsCellMessage(dataRow, dataFont, 4, String.format("%.2f", dayOilDistance / 1000), HorizontalAlignment.LEFT);
                                    setXlsCellMessage(dataRow, dataFont, 5, String.format("%.2f", dayOil), HorizontalAlignment.LEFT);
                                    rowCounter++;
                                    totalDistance += dayTotalDistance;
                                    motionTime += dayStopTime;
                                    totalOil += dayOil;
                                }
                            } else {
                                // A date change writes the previous day's row first, then seeds
                                // the new day from the current row.
                                if (i != 0) {
                                    ///// add threshold for next day
                                    dayOil = ((dayTotalDistance - dayOilDistance) / 1000) * minRate / 100 + (dayOilDistance / 1000) * maxRate / 100;
                                    XSSFRow dataRow = sheet.createRow(rowCounter);
                                    setXlsCellMessage(dataRow, dataFont, 0, listMovementRows.get(i - 1).getBeginDate(), HorizontalAlignment.LEFT);
                                    setXlsCellMessage(dataRow, dataFont, 1, Commons.getDurationBreakdown(context,dayStopTime), HorizontalAlignment.LEFT);
                                    setXlsCellMessage(dataRow, dataFont, 2, String.format("%.2f", dayTotalDistance / 1000), HorizontalAlignment.LEFT);
                                    setXlsCellMessage(dataRow, dataFont, 3, String.format("%.2f", (dayTotalDistance - dayOilDistance) / 1000), HorizontalAlignment.LEFT);
                                    setXlsCellMessage(dataRow, dataFont, 4, String.format("%.2f", dayOilDistance / 1000), HorizontalAlignment.LEFT);
                                    setXlsCellMessage(dataRow, dataFont, 5, String.format("%.2f", dayOil), HorizontalAlignment.LEFT);
                                    rowCounter++;
                                    totalDistance += dayTotalDistance;
                                    motionTime += dayStopTime;
                                    totalOil += dayOil;

                                    day = listMovementRows.get(i).getBeginDate();
                                    ///reset for next day
                                    if (listMovementRows.get(i).getEventType() == 0) {
                                        dayTotalDistance = 0 + listMovementRows.get(i).getDistance(); // reset number for next day
                                        dayOilDistance = 0;
                                        dayOil = 0;
                                        if (listMovementRows.get(i).getAvgSpeed() <= 20) { // distances driven at average speed <= 20
                                            dayOilDistance = 0 + listMovementRows.get(i).getDistance();
                                        }
                                        dayStopTime = listMovementRows.get(i).getEventTime();
                                    } else {
                                        dayTotalDistance = 0;
                                        dayOilDistance = 0;
                                        dayOil = 0;
                                        dayStopTime = 0;
                                    }
                                }
                            }
                        }
                    }

                    // Leaves one empty row between the table and the totals.
                    rowCounter++; // empty row for total
                    String[] arrayTotalHeader = context.getString(R.string.oil_total_time, Commons.getDurationBreakdown(context,motionTime),
                            String.format("%.2f", totalDistance / 1000), String.format("%.2f", totalOil)).split("\n");

                    for (String s : arrayTotalHeader) {
                        XSSFRow footerRow = sheet.createRow(rowCounter);
                        XSSFCell footerCell = footerRow.createCell(0);
                        XSSFCellStyle cellStyle = footerCell.getCellStyle();
                        cellStyle.setAlignment(HorizontalAlignment.CENTER);
                        cellStyle.setFont(dataFont);
                        footerCell.setCellStyle(cellStyle);
                        footerCell.setCellValue(s);
                        rowCounter++;
                    }
                    // Leaves two blank rows before the next device's block in a shared sheet.
                    rowCounter += 2; // for add next row

                    if (report.getSaveReportType() == 1) {
                        saveXlsReport(reportFile, wb);
                        saveReportToDb(report, reportFile, currentDevice, beginFileDate, endFileDate, TAG);
                    }
                }


                //////// create pdf report
                if (report.getFileFormat() == 0) {
                    if (report.getSaveReportType() == 1) {
                        reportFile = createReportFile(report, fileBasePath, ".pdf", currentDevice, sdf, TAG);

                    } else if (reportFile == null) {
                        reportFile = createReportFile(report, fileBasePath, ".pdf", currentDevice, sdf, TAG);
                    }
                    // If no file exists for this device, it is skipped.
                    if ((reportFile == null) || (!reportFile.exists())) continue; // create file exception

                    try {
                        Font title = new Font(bf, 20, Font.BOLD);
                        title.setColor(BaseColor.BLACK);
                        Font caption = new Font(bf, 12, Font.NORMAL);
                        caption.setColor(BaseColor.BLUE);
                        Font data = new Font(bf, 12, Font.NORMAL);
                        data.setColor(BaseColor.BLACK);
                        Font summary = new Font(bf, 16, Font.NORMAL);
                        data.setColor(BaseColor.BLACK);
                        Font link = new Font(bf, 12, Font.BOLD);
                        data.setColor(BaseColor.BLACK);

                        // A3 landscape, as in the movement PDF. In shared mode it is opened once
                        // and reused.
                        if (report.getSaveReportType() == 1) {
                            Rectangle a3Document = PageSize.A3.rotate();
                            document = new Document(a3Document);

                            reportOutput = new FileOutputStream(reportFile.getAbsoluteFile());
                            PdfWriter.getInstance(document, reportOutput);
                            document.open();
                        } else if (document == null) {
                            Rectangle a3Document = PageSize.A3.rotate();
                            document = new Document(a3Document);

                            reportOutput = new FileOutputStream(reportFile.getAbsoluteFile());
                            PdfWriter.getInstance(document, reportOutput);
                            document.open();
                        }

                        //////  header caption and table headers
                        String[] headerTitlesArray = new String[]{beginFileDate + " - " + endFileDate,
                                currentDevice.GetDeviceName(), currentDevice.GetModel(), currentDevice.getImei()};
                        Paragraph headerTitle = new Paragraph(context.getString(R.string.report_oil_header, (Object[]) headerTitlesArray), title);
                        headerTitle.setAlignment(Paragraph.ALIGN_CENTER);
                        document.add(headerTitle);
                        //// oil rates
                        Paragraph minRateParagraph = new Paragraph(context.getString(R.string.oil_min_title, report.getFields().get("oil_min_rate")) + "\n" +
                                context.getString(R.string.oil_max_title, report.getFields().get("oil_max_rate")) + "\n\n", data);
                        minRateParagraph.setAlignment(Paragraph.ALIGN_LEFT);
                        document.add(minRateParagraph);

                        // Six equal columns. Each day adds exactly six cells, so the rows stay
                        // aligned.
                        PdfPTable table = new PdfPTable(6);
                        table.setWidthPercentage(100);

                        String[] strArray = context.getResources().getStringArray(R.array.report_oil_col_header);
                        for (int i = 0; i < strArray.length; i++) {
                            setCellMessage(caption, table, strArray[i]);
                        }
                        ////////// add rows
                        if (listMovementRows.size() != 0) {
                            double dayTotalDistance = 0;
                            double dayOilDistance = 0;
                            long dayStopTime = 0;
                            String day = "";
                            for (int i = 0; i < listMovementRows.size(); i++) {
                                if (i == 0) {
                                    day = listMovementRows.get(i).getBeginDate();
                                }
                                ///// accumulate the current day
                                if (day.equalsIgnoreCase(listMovementRows.get(i).getBeginDate())) {
                                    if (listMovementRows.get(i).getEventType() == 0) {
                                        dayTotalDistance += listMovementRows.get(i).getDistance();
                                        if (listMovementRows.get(i).getAvgSpeed() <= 20) { // distances driven at average speed <= 20
                                            dayOilDistance += listMovementRows.get(i).getDistance();
                                        }
                                        dayStopTime += listMovementRows.get(i).getEventTime();
                                        // The day's fuel figure is recomputed after every type 0
                                        // row, so it is up to date when the day closes.
                                        dayOil = ((dayTotalDistance - dayOilDistance) / 1000) * minRate / 100 + (dayOilDistance / 1000) * maxRate / 100;
                                    }
                                    if (i == (listMovementRows.size() - 1)) {
                                        setCellMessage(data, table, listMovementRows.get(i).getBeginDate());
                                        setCellMessage(data, table, Commons.getDurationBreakdown(context,dayStopTime));
                                        setCellMessage(data, table, String.format("%.2f", dayTotalDistance / 1000));
                                        setCellMessage(data, table, String.format("%.2f", (dayTotalDistance - dayOilDistance) / 1000));
                                        setCellMessage(data, table, String.format("%.2f", dayOilDistance / 1000));
                                        setCellMessage(data, table, String.format("%.2f", dayOil));

                                        totalDistance += dayTotalDistance;
                                        motionTime += dayStopTime;
                                        totalOil += dayOil;
                                    }
                                } else {
                                    if (i != 0) {
                                        // On a date change the closing day's row is written before
                                        // the current row is counted.
                                        setCellMessage(data, table, day);
                                        setCellMessage(data, table, Commons.getDurationBreakdown(context,dayStopTime));
                                        setCellMessage(data, table, String.format("%.2f", dayTotalDistance / 1000));
                                        setCellMessage(data, table, String.format("%.2f", (dayTotalDistance - dayOilDistance) / 1000));
                                        setCellMessage(data, table, String.format("%.2f", dayOilDistance / 1000));
                                        setCellMessage(data, table, String.format("%.2f", dayOil));

                                        totalDistance += dayTotalDistance;
                                        motionTime += dayStopTime;
                                        totalOil += dayOil;

                                        // The current row seeds the new day's sums if it is a type
                                        // 0 row.
                                        day = listMovementRows.get(i).getBeginDate();
                                        ///reset for next day
                                        if (listMovementRows.get(i).getEventType() == 0) {
                                            dayTotalDistance = 0 + listMovementRows.get(i).getDistance(); // reset number for next day
                                            dayOilDistance = 0;
                                            dayOil = 0;
                                            if (listMovementRows.get(i).getAvgSpeed() <= 20) { // distances driven at average speed <= 20
                                                dayOilDistance = 0 + listMovementRows.get(i).getDistance();
                                            }
                                            dayStopTime = listMovementRows.get(i).getEventTime();
                                        } else {
                                            dayTotalDistance = 0;
                                            dayOilDistance = 0;
                                            dayOil = 0;
                                            dayStopTime = 0;
                                        }
                                    }
                                }
                            }
                        }

                        document.add(table);

                        //// total caption
                        String[] arrayTotalCaption = new String[]{Commons.getDurationBreakdown(context,motionTime), String.format("%.2f", totalDistance / 1000), String.format("%.2f", totalOil)};
                        Paragraph totalOilTitle = new Paragraph(context.getString(R.string.oil_total_time, (Object[]) arrayTotalCaption), summary);
                        document.add(totalOilTitle);

                        if (report.getSaveReportType() == 1) {
                            document.close();
                            saveReportToDb(report, reportFile, currentDevice, beginFileDate, endFileDate, TAG);
                            document = null;
                        }
                    } catch (DocumentException | IOException | NullPointerException e) {
                        e.printStackTrace();
                        Logger.e(TAG, "Error of create pdf document with exception " + e.getMessage(), true);
                    }
                }
            }
        }

        // a report shared by all devices is finished here
        if (report.getSaveReportType() != 1) {
            // After the loop, a shared PDF is closed only if it was opened, since every device may
            // have been skipped.
            if (report.getFileFormat() == 0) {
                if ((document!=null)&&(document.isOpen()))
                    document.close();
            }
            // A shared workbook is written out once, after all devices have been added.
            if (report.getFileFormat() == 2) {
                if ((wb!=null)&&(reportFile!=null))
                    saveXlsReport(reportFile, wb);
            }

            // Closing the shared CSV writer flushes everything written for all devices.
            if (report.getFileFormat() == 1) {
                try {
                    if (bw!=null)
                        bw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // A shared file is recorded once here, for all assigned trackers. Per-device files
            // were already recorded inside the loop.
            if (reportFile!=null) { // register the report file
                ReportFile reportFileDb = new ReportFile();
                reportFileDb.setBeginDate(beginFileDate);
                reportFileDb.setEndDate(endFileDate);
                // If the report has no name, the file name is used instead.
                if (!report.getReportName().isEmpty())
                    reportFileDb.setReportName(report.getReportName());
                else reportFileDb.setReportName(reportFile.getName());
                reportFileDb.setFilePath(reportFile.getAbsolutePath());
                reportFileDb.setAssignedTrackers(getAssignedTrackersImei(context, (report.getAssignedTrackers())));
                reportFileDb.setReportId(report.getId());
                ReportViewModel.saveReportFile(reportFileDb, TAG);
            }
        }
        // Returns false for every non-null report, including when some devices were skipped or
        // failed.
        return false;
    }

    /**
     * Adds nine cells, which is exactly one row of the nine-column movement table: the date of row
     * j in the first column, then eight blanks.
     */
    public static void setStartDate(List<ReportViewModel.MovementRow> listMovementRows,Font data,PdfPTable table, int j){
        setCellMessage(data, table, listMovementRows.get(j).getBeginDate());
        setCellMessage(data, table, "");
        setCellMessage(data, table, "");
        setCellMessage(data, table, "");
        setCellMessage(data, table, "");
        setCellMessage(data, table, "");
        setCellMessage(data, table, "");
        setCellMessage(data, table, "");
        setCellMessage(data, table, "");
    }

    /**
     * Adds eighteen cells, which is two full rows of the nine-column table. In both rows the label
     * sits in the second column and the value in the third. The distance is printed as passed in.
     * The font parameter named data receives whatever font the caller chooses.
     */
    public static void setDayTotal(Context context,double distance, double maxSpeedByDay,Font data,PdfPTable table){
        setCellMessage(data, table, "");
        setCellMessage(data, table, context.getString(R.string.day_distance));
        setCellMessage(data, table, String.format("%.2f", distance));
        setCellMessage(data, table, "");
        setCellMessage(data, table, "");
        setCellMessage(data, table, "");
        setCellMessage(data, table, "");
        setCellMessage(data, table, "");
        setCellMessage(data, table, "");
        setCellMessage(data, table, "");
        setCellMessage(data, table, context.getString(R.string.day_max_speed));
        setCellMessage(data, table, String.format("%.2f", maxSpeedByDay));
        setCellMessage(data, table, "");
        setCellMessage(data, table, "");
        setCellMessage(data, table, "");
        setCellMessage(data, table, "");
        setCellMessage(data, table, "");
        setCellMessage(data, table, "");
    }

    /**
     * Returns true only when report is null and false in every other case, including when writing
     * failed or no device matched. The caller cannot tell from this value whether a file was
     * produced.
     */
    public static boolean generateMotoReportFile(Context context,
                                                 Report report,
                                                 HashMap<Commons.DeviceInfo, List<ReportViewModel.MotoRow>> motoRows,
                                                 String dateToStr,
                                                 String startDate,
                                                 String endDate,
                                                 String Tag) {

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (report == null) {
            return true;
        }
        String sheetName = getSheetName(context, report);
        BaseFont baseFont = getBaseFont(report);
        String appFolder = prefs.getString("pref_app_folder", "");

        // Counts written devices in CSV; in XLSX it is the next free row of the sheet
        int count = 0;

        File file = null;
        OutputStreamWriter outputStreamWriter = null;
        XSSFWorkbook workbook = null;
        XSSFSheet sheet = null;
        Document document = null;

        // The devices come from a HashMap, so their order in a shared file follows HashMap
        // iteration order, not the order they were added.
        for (Map.Entry<Commons.DeviceInfo, List<ReportViewModel.MotoRow>> item : motoRows.entrySet()) {
            Commons.DeviceInfo deviceInfo = item.getKey();
            List<ReportViewModel.MotoRow> items = item.getValue();
            // Entries with a null device or a null row list are skipped without writing a title or
            // footer.
            if (deviceInfo == null || items == null) continue;

            // Only MOTO_HOURS reports are written. For any other type every device is skipped, no
            // shared file is created and the trailing ReportFile record is not made.
            if (report != null) {
                if (report.getReportType() != Report.ReportType.MOTO_HOURS) {
                    continue;
                }
            } else {
                continue;
            }

            if (report.getFileFormat() == 1) {
                try {
                    // Per-device mode opens a fresh file for every device. Shared mode opens one
                    // file on the first device only, and later devices append to the same writer.
                    if (report.getSaveReportType() == 1) {
                        file = createReportFile(report, appFolder, ".csv", deviceInfo, dateToStr, Tag);
                        FileOutputStream fOut = new FileOutputStream(file);
                        // The CSV text is written as CP1251, so characters outside that code page
                        // cannot be written as themselves.
                        outputStreamWriter = new OutputStreamWriter(fOut, "CP1251");
                    } else if(file == null && outputStreamWriter == null) {
                        file = createReportFile(report, appFolder, ".csv", deviceInfo, dateToStr, Tag);
                        FileOutputStream fOut = new FileOutputStream(file);
                        outputStreamWriter = new OutputStreamWriter(fOut, "CP1251");
                    }
                    // Newlines are flattened to spaces because a line break would split the title
                    // across CSV records.
                    String headTitle = context.getString(R.string.report_moto_header,
                            startDate + " - " + endDate,
                            deviceInfo.GetDeviceName(),
                            deviceInfo.GetModel(),
                            deviceInfo.getImei()).replace("\n", " ");

                    outputStreamWriter.append(headTitle + "\n\n");
                    String[] csvHeader = context.getResources().getStringArray(R.array.report_moto_col_header_1);
                    String[] csvHeaderSub = context.getResources().getStringArray(R.array.report_moto_col_header_2);

                    // Header entries 1 and 3 span 2 columns and entries 2 and 4 span 3, so extra
                    // empty fields are added after them. With the row's 21 columns this means 15
                    // header entries: 14 separators plus 2 plus 4 extra give 20 separators. The
                    // XLSX merges and PDF colspans below use the same spans.
                    for (int i = 0; i < csvHeader.length; i++) {
                        outputStreamWriter.append(csvHeader[i] + (i != csvHeader.length - 1 ? ";" : ""));
                        if (i == 1 || i == 3) {
                            outputStreamWriter.append(";");
                        }
                        if (i == 2 || i == 4) {
                            outputStreamWriter.append(";;");
                        }
                    }

                    outputStreamWriter.append("\n");

                    // This leading empty field keeps the sub-header clear of column 0, which
                    // belongs to the row-number header above it.
                    outputStreamWriter.append(";");

                    // The sub-header is written twice, once under the begin group and once under
                    // the end group. The extra separator after the first pass joins the two
                    // groups.
                    for(int  r = 0; r < 2; r++) {
                        for (int i = 0; i < csvHeaderSub.length; i++) {
                            outputStreamWriter.append(csvHeaderSub[i] + (i != csvHeaderSub.length - 1 ? ";" : ""));
                        }
                        if(r == 0) {
                            outputStreamWriter.append(";");
                        }
                    }

                    // Ten trailing separators pad the sub-header row to 21 columns. Columns 0 to
                    // 10 are filled by the empty field and the two sub-header passes, and columns
                    // 11 to 20 stay empty under the single-row headers.
                    outputStreamWriter.append(";;;;;;;;;;\n");

                    long sumMotoTime = 0;
                    long sumMoveTime = 0;
                    long sumStopTime = 0;
                    double sumDistance = 0.0;

                    double maxSpeed = 0; // Максимальная скорость
                    double avgSpeed = 0.0; // Средняя скорость
                    double maxLoader = 0.0; // Отработка всего оборудования

                    int loaderCount = 0;
                    // Rows and footer are written only when the device has rows
                    if (items.size() != 0) {
                        for (int  i = 0; i < items.size(); i++) {
                            ReportViewModel.MotoRow motoRow = items.get(i);

                            // The CSV row number starts at 1, while the XLSX and PDF rows use the
                            // zero-based index. Latitude and longitude are joined with a space
                            // here because ';' is the field separator. Zero values are printed as
                            // "0" rather than as a formatted duration or number.
                            outputStreamWriter.append(("" + (i + 1) + ";"+
                                                    motoRow.getBeginDate() + ";" +
                                                    motoRow.getBeginTime() + ";" +
                                                    motoRow.getBeginAddress() + ";" +
                                                    motoRow.getBeginLatitude() + " " + motoRow.getBeginLongitude() + ";" +
                                                    motoRow.getBeginLink() + ";" +

                                                    motoRow.getEndDate() + ";" +
                                                    motoRow.getEndTime() + ";" +
                                                    motoRow.getEndAddress() + ";" +
                                                    motoRow.getEndLatitude() + " " + motoRow.getEndLongitude() + ";" +
                                                    motoRow.getEndLink() + ";" +

                                                    Commons.getDurationBreakdown(context, motoRow.getMotoTime()) + ";" +
                                                    (motoRow.getStartMotoTime() == 0 ? "0" : Commons.getDurationBreakdown(context, motoRow.getStartMotoTime())) + ";" +
                                                    (motoRow.getStopMotoTime() == 0 ? "0" : Commons.getDurationBreakdown(context, motoRow.getStopMotoTime())) + ";" +
                                                    (motoRow.getTimeBetween() == 0 ? "0" : Commons.getDurationBreakdown(context, motoRow.getTimeBetween())) + ";" +
                                                    (motoRow.getMoveTime() == 0 ? "0" : Commons.getDurationBreakdown(context, motoRow.getMoveTime())) + ";" +
                                                    (motoRow.getStopTime() == 0 ? "0" : Commons.getDurationBreakdown(context, motoRow.getStopTime())) + ";" +
                                                    (motoRow.getDistance() == 0.0 ? "0" : String.format("%.2f", motoRow.getDistance() / 1000)) + ";" +
                                                    (motoRow.getAvgSpeed() == 0 ? "0" : String.format("%.2f", motoRow.getAvgSpeed())) + ";" +
                                                    (motoRow.getMaxSpeed() == 0 ? "0" : String.format("%.2f", motoRow.getMaxSpeed())) + ";" +
                                                    (motoRow.getProduce() == 0 ? "0" : String.format("%.2f", motoRow.getProduce())) + " %").replace("\n", " ") + "\n"
                            );
                            sumMotoTime += motoRow.getMotoTime();
                            sumMoveTime += motoRow.getMoveTime();
                            sumStopTime += motoRow.getStopTime();
                            sumDistance += (motoRow.getDistance() / 1000);
                            maxSpeed = Math.max(maxSpeed, motoRow.getMaxSpeed());
                            avgSpeed += motoRow.getAvgSpeed();
                            maxLoader += motoRow.getProduce();
                            if (motoRow.getProduce() != 0.0) {
                                loaderCount++;
                            }
                        }
                        count++;

                        // Average speed is a plain mean over all rows, zeros included. Speeds 30,
                        // 0 and 60 give 90 / 3 = 30.
                        avgSpeed = avgSpeed / items.size();
                        // Produce is averaged only over rows where it is non-zero. Values 80, 0
                        // and 60 give 140 / 2 = 70. If every row is zero the sum stays 0.
                        if (loaderCount != 0) {
                            maxLoader = maxLoader / loaderCount;
                        }

                        String footerStr = context.getString(R.string.moto_footer,
                                Commons.getDurationBreakdown(context, sumMotoTime),
                                Commons.getDurationBreakdown(context, sumMoveTime),
                                Commons.getDurationBreakdown(context, sumStopTime),
                                String.format("%.2f", sumDistance),
                                String.format("%.2f", maxSpeed),
                                String.format("%.2f", avgSpeed),
                                (String.format("%.2f", maxLoader)) + " %"
                        );
                        outputStreamWriter.append("\n" + footerStr.replace("\n", " ") + "\n");
                    }

                    // In per-device mode the writer is closed and nulled before the database entry
                    // is made. A null writer is what lets the next device open its own file.
                    if(report.getSaveReportType() == 1) {
                        outputStreamWriter.close();
                        outputStreamWriter = null;
                        saveReportToDb(report, file, deviceInfo, startDate, endDate, Tag);
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // The XLSX sheet name comes from the report type in per-device mode and from
            // getSheetName in shared mode.
            if (report.getFileFormat() == 2) {
                if (report.getSaveReportType() == 1) {
                    file = createReportFile(report, appFolder, ".xlsx", deviceInfo, dateToStr, Tag);
                    workbook = new XSSFWorkbook();
                    sheet = workbook.createSheet(report.getReportTypeToString(context));
                    sheet.setDefaultColumnWidth(30);
                } else {
                    if (file == null && workbook == null) {
                        file = createReportFile(report, appFolder, ".xlsx", deviceInfo, dateToStr, Tag);
                        workbook = new XSSFWorkbook();
                        sheet = workbook.createSheet(sheetName);
                        sheet.setDefaultColumnWidth(30);
                    }
                }

                // In shared mode the workbook is created only on the first device and reused
                // afterwards.
                if (workbook == null || sheet == null) continue;
                // The device's block starts at count, which is 0 for the first device and
                // otherwise two rows below the previous footer.
                int rowNum = count;

                // Fonts and styles are created again for every device, so a shared workbook gains
                // a new set for each device.
                XSSFFont my_font = workbook.createFont();
                my_font.setFontName("Calibri");
                my_font.setFontHeightInPoints((short) 16);
                my_font.setColor(IndexedColors.BLACK.getIndex());

                XSSFFont link_font = workbook.createFont();
                link_font.setFontName("Calibri");
                link_font.setFontHeightInPoints((short) 12);
                link_font.setColor(IndexedColors.BLUE.getIndex());

                XSSFFont body_font = workbook.createFont();
                body_font.setFontName("Calibri");
                body_font.setFontHeightInPoints((short) 12);
                body_font.setColor(IndexedColors.BLACK.getIndex());

                DataFormat dataFormat = workbook.createDataFormat();
                CellStyle doubleCellStyle = workbook.createCellStyle();
                doubleCellStyle.setDataFormat(dataFormat.getFormat("0.00"));
                doubleCellStyle.setFont(body_font);

                CellStyle cellStyle = workbook.createCellStyle();
                cellStyle.setFont(link_font);
                cellStyle.setAlignment(HorizontalAlignment.CENTER);

                CellStyle cellTitleStyle = workbook.createCellStyle();
                cellTitleStyle.setFont(my_font);
                cellTitleStyle.setAlignment(HorizontalAlignment.CENTER);

                CellStyle cellLinkStyle = workbook.createCellStyle();
                cellLinkStyle.setFont(link_font);
                cellLinkStyle.setAlignment(HorizontalAlignment.LEFT);

                String headTitle = context.getString(R.string.report_moto_header,
                        startDate + " - " + endDate,
                        deviceInfo.GetDeviceName(),
                        deviceInfo.GetModel(),
                        deviceInfo.getImei());

                // Each line of the title goes into its own row, centred in column 4.
                for (String line : headTitle.split("\n")) {
                    XSSFRow row = sheet.createRow(rowNum++);
                    setXlsCellMessage(row, my_font, 4, line, HorizontalAlignment.CENTER);
                    row.getCell(4).setCellStyle(cellTitleStyle);
                }

                String[] xlsHeader = context.getResources().getStringArray(R.array.report_moto_col_header_1);
                String[] xlsHeaderSub = context.getResources().getStringArray(R.array.report_moto_col_header_2);
                // leave an empty row after the title
                rowNum++;
                // The sub-header row is fixed as the row directly under the header row before that
                // header row is created.
                int rowSub = rowNum + 1;
                XSSFRow row = sheet.createRow(rowNum++);

                int cellCount = 0;

                for (int i = 0; i < xlsHeader.length; i++) {
                    XSSFCell cell = row.createCell(cellCount);
                    CellStyle cellStyleTemp = cell.getCellStyle();
                    cellStyle.setFont(link_font);
                    cellStyle.setAlignment(HorizontalAlignment.CENTER);
                    cell.setCellStyle(cellStyle);

                    cell.setCellValue(xlsHeader[i]);
                    if (i == 1 || i == 3) {
                        // rowNum was already advanced past the header row, so rowNum - 1 is the
                        // header row being merged. cellCount skips the merged columns so the next
                        // header lands after the span.
                        sheet.addMergedRegion(new CellRangeAddress(rowNum - 1, rowNum - 1, cellCount, cellCount + 1));
                        cellCount += 1;
                    }

                    if (i == 2 || i == 4) {
                        sheet.addMergedRegion(new CellRangeAddress(rowNum - 1, rowNum - 1, cellCount, cellCount + 2));
                        cellCount += 2;
                    }

                    cellCount++;
                }
                // Skips the sub-header row so the data rows start below it.
                rowNum++;

                XSSFRow rowMain = sheet.createRow(rowSub);
                setXlsCellMessage(rowMain, link_font, 1, "", HorizontalAlignment.CENTER);

                int cellNum = 1;

                // Sub-header cells fill columns 1 to 10, once for the begin group and once for the
                // end group, under header entries 1 to 4.
                for(int r = 0; r < 2; r++) {
                    for (int i = 0; i < xlsHeaderSub.length; i++) {
                        setXlsCellMessage(rowMain, link_font, cellNum, xlsHeaderSub[i], HorizontalAlignment.CENTER);
                        rowMain.getCell(cellNum).setCellStyle(cellStyle);
                        cellNum++;
                    }
                }

                long sumMotoTime = 0;
                long sumMoveTime = 0;
                long sumStopTime = 0;
                double sumDistance = 0.0;

                double maxSpeed = 0; // Максимальная скорость
                double avgSpeed = 0.0; // Средняя скорость
                double maxLoader = 0.0; // Отработка всего оборудования

                int loaderCount = 0;
                if (items.size() != 0) {
                    for (int i = 0; i < items.size(); i++) {
                        ReportViewModel.MotoRow motoRow = items.get(i);
                        XSSFRow dataRow = sheet.createRow(rowNum++);
                        // The row number here is the zero-based index.
                        setXlsCellMessage(dataRow, body_font, 0, String.valueOf(i), HorizontalAlignment.LEFT);

                        setXlsCellMessage(dataRow, body_font, 1, motoRow.getBeginDate(), HorizontalAlignment.LEFT);
                        setXlsCellMessage(dataRow, body_font, 2, motoRow.getBeginTime(), HorizontalAlignment.LEFT);
                        setXlsCellMessage(dataRow, body_font, 3, motoRow.getBeginAddress(), HorizontalAlignment.LEFT);
                        setXlsCellMessage(dataRow, body_font, 4, motoRow.getBeginLatitude() + ";" + motoRow.getBeginLongitude(), HorizontalAlignment.LEFT);

                        // A real hyperlink is attached only when the link text is non-empty.
                        // Otherwise the cell is written as plain text.
                        if (!motoRow.getBeginLink().isEmpty()) {
                            XSSFCell tableCell = dataRow.createCell(5);
                            tableCell.setCellStyle(cellLinkStyle);
                            Hyperlink link = workbook.getCreationHelper().createHyperlink(HyperlinkType.URL);
                            link.setAddress(motoRow.getBeginLink());
                            link.setLabel(motoRow.getBeginLink());
                            // назначаем гиперссылку
                            tableCell.setHyperlink(link);
                            // задаем текст ячейки
                            tableCell.setCellValue(motoRow.getBeginLink());
                        } else {
                            setXlsCellMessage(dataRow, body_font, 5, motoRow.getBeginLink(), HorizontalAlignment.LEFT);
                        }

                        setXlsCellMessage(dataRow, body_font, 6, motoRow.getEndDate(), HorizontalAlignment.LEFT);
                        setXlsCellMessage(dataRow, body_font, 7, motoRow.getEndTime(), HorizontalAlignment.LEFT);
                        setXlsCellMessage(dataRow, body_font, 8, motoRow.getEndAddress(), HorizontalAlignment.LEFT);
                        setXlsCellMessage(dataRow, body_font, 9, motoRow.getEndLatitude() + ";" + motoRow.getEndLongitude(), HorizontalAlignment.LEFT);

                        if (!motoRow.getEndLink().isEmpty()) {
                            XSSFCell tableCell = dataRow.createCell(10);
                            tableCell.setCellStyle(cellLinkStyle);
                            Hyperlink link = workbook.getCreationHelper().createHyperlink(HyperlinkType.URL);
                            link.setAddress(motoRow.getEndLink());
                            link.setLabel(motoRow.getEndLink());
                            // назначаем гиперссылку
                            tableCell.setHyperlink(link);
                            // задаем текст ячейки
                            tableCell.setCellValue(motoRow.getEndLink());
                        } else {
                            setXlsCellMessage(dataRow, body_font, 10, motoRow.getEndLink(), HorizontalAlignment.LEFT);
                        }

                        setXlsCellMessage(dataRow, body_font, 11, Commons.getDurationBreakdown(context, motoRow.getMotoTime()), HorizontalAlignment.LEFT);
                        setXlsCellMessage(dataRow, body_font,12, (motoRow.getStartMotoTime() == 0 ? "0" :
                                Commons.getDurationBreakdown(context, motoRow.getStartMotoTime())), HorizontalAlignment.LEFT);
                        setXlsCellMessage(dataRow, body_font,13, (motoRow.getStopMotoTime() == 0 ? "0" :
                                Commons.getDurationBreakdown(context, motoRow.getStopMotoTime())), HorizontalAlignment.LEFT);
                        setXlsCellMessage(dataRow, body_font,14, (motoRow.getTimeBetween() == 0 ? "0" :
                                Commons.getDurationBreakdown(context, motoRow.getTimeBetween())), HorizontalAlignment.LEFT);
                        setXlsCellMessage(dataRow, body_font,15, (motoRow.getMoveTime() == 0 ? "0" :
                                Commons.getDurationBreakdown(context, motoRow.getMoveTime())), HorizontalAlignment.LEFT);
                        setXlsCellMessage(dataRow, body_font,16, (motoRow.getStopTime() == 0 ? "0" :
                                Commons.getDurationBreakdown(context, motoRow.getStopTime())), HorizontalAlignment.LEFT);
                        // The distance is divided by 1000 and kept as text, so the cell does not
                        // use the "0.00" numeric style.
                        setXlsCellMessage(dataRow, body_font,17, (motoRow.getDistance() == 0.0 ? "0" :
                                String.format("%.2f", motoRow.getDistance() / 1000)), HorizontalAlignment.LEFT);
                        setXlsCellMessage(dataRow, body_font,18, (motoRow.getAvgSpeed() == 0 ? "0" :
                                String.format("%.2f", motoRow.getAvgSpeed())), HorizontalAlignment.LEFT);
                        setXlsCellMessage(dataRow, body_font,19, (motoRow.getMaxSpeed() == 0 ? "0" :
                                String.format("%.2f", motoRow.getMaxSpeed())), HorizontalAlignment.LEFT);
                        setXlsCellMessage(dataRow, body_font,20, (motoRow.getProduce() == 0 ? "0" :
                                (String.format("%.2f", motoRow.getProduce()))) + " %", HorizontalAlignment.LEFT);

                        sumMotoTime += motoRow.getMotoTime();
                        sumMoveTime += motoRow.getMoveTime();
                        sumStopTime += motoRow.getStopTime();
                        sumDistance += (motoRow.getDistance() / 1000);
                        maxSpeed = Math.max(maxSpeed, motoRow.getMaxSpeed());
                        avgSpeed += motoRow.getAvgSpeed();
                        maxLoader += motoRow.getProduce();
                        if (motoRow.getProduce() != 0.0) {
                            loaderCount++;
                        }
                    }
                }
                // Leaves one empty row between the last data row and the footer.
                rowNum++;
                // Same averaging rule as the CSV branch: speed is averaged over all rows, produce
                // only over rows where it is non-zero.
                if (items.size() != 0) {
                    avgSpeed = avgSpeed / items.size();
                    if (loaderCount != 0) {
                        maxLoader = maxLoader / loaderCount;
                    }
                }

                String footerStr = context.getString(R.string.moto_footer,
                        Commons.getDurationBreakdown(context, sumMotoTime),
                        Commons.getDurationBreakdown(context, sumMoveTime),
                        Commons.getDurationBreakdown(context, sumStopTime),
                        String.format("%.2f", sumDistance),
                        String.format("%.2f", maxSpeed),
                        String.format("%.2f", avgSpeed),
                        (String.format("%.2f", maxLoader)) + " %"
                );

                // Each footer line becomes its own row, in column 0.
                for (String footerLine: footerStr.split("\n")) {
                    Cell infoCell = sheet.createRow(rowNum++).createCell(0);
                    CellStyle infoCellStyle = infoCell.getCellStyle();
                    infoCellStyle.setAlignment(HorizontalAlignment.CENTER);
                    infoCellStyle.setFont(body_font);
                    infoCell.setCellStyle(infoCellStyle);
                    infoCell.setCellValue(footerLine);
                }

                // the next device starts two rows below this footer
                count = rowNum + 2;
                if (report.getSaveReportType() == 1) {
                    saveXlsReport(file, workbook);
                    saveReportToDb(report, file, deviceInfo, startDate, endDate, Tag);
                }
            }

            // The PDF is laid out on a landscape A1 page.
            if (report.getFileFormat() == 0) {
                if (report.getSaveReportType() == 1) {
                    file = createReportFile(report, appFolder, ".pdf", deviceInfo, dateToStr, Tag);
                } else {
                    if (file == null) {
                        file = createReportFile(report, appFolder, ".pdf", deviceInfo, dateToStr, Tag);
                    }
                }

                // If the PDF file is missing on disk after creation, the device is skipped
                // entirely.
                if (file == null || !file.exists()) {
                    continue;
                }

                try {
                    // define fonts
                    Font titleFont = new Font(baseFont, 20, Font.BOLD);
                    titleFont.setColor(BaseColor.BLACK);

                    Font tableTitleFont = new Font(baseFont, 12, Font.NORMAL);
                    tableTitleFont.setColor(BaseColor.BLUE);

                    Font bodyFont = new Font(baseFont, 12, Font.NORMAL);
                    bodyFont.setColor(BaseColor.BLACK);

                    Font footerFont = new Font(baseFont, 16, Font.NORMAL);
                    bodyFont.setColor(BaseColor.BLACK);

                    Font tableFont = new Font(baseFont, 12, Font.BOLD);
                    bodyFont.setColor(BaseColor.BLACK);

                    if (report.getSaveReportType() == 1) {
                        // create new document
                        document = new Document(PageSize.A1.rotate());
                        File fileTemp = file.getAbsoluteFile();
                        PdfWriter.getInstance(document, new FileOutputStream(fileTemp));
                        document.open();
                    } else {
                        // In shared mode the document is opened once, and every later device
                        // appends its title, table and footer to it.
                        if (document == null) {
                            // create new document
                            document = new Document(PageSize.A1.rotate());
                            File fileTemp = file.getAbsoluteFile();
                            PdfWriter.getInstance(document, new FileOutputStream(fileTemp));
                            document.open();
                        }
                    }

                    String headTitle = context.getString(R.string.report_moto_header,
                            startDate + " - " + endDate,
                            deviceInfo.GetDeviceName(),
                            deviceInfo.GetModel(),
                            deviceInfo.getImei());

                    Paragraph p = new Paragraph(headTitle, titleFont);
                    p.setAlignment(Element.ALIGN_CENTER);
                    document.add(p);

                    String[] pdfHeader = context.getResources().getStringArray(R.array.report_moto_col_header_1);
                    String[] pdfHeaderSub = context.getResources().getStringArray(R.array.report_moto_col_header_2);

                    // The table has 21 columns, one for each cell written per data row: the
                    // number, five begin fields, five end fields and ten values.
                    PdfPTable table = new PdfPTable(21);
                    table.setWidthPercentage(100);
                    for (int i = 0; i < pdfHeader.length; i++) {
                        PdfPCell cell = new PdfPCell();
                        Paragraph paragraph = new Paragraph(pdfHeader[i], tableTitleFont);
                        paragraph.setAlignment(Element.ALIGN_CENTER);
                        cell.setPaddingBottom(10);
                        cell.addElement(paragraph);
                        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                        // Header entries 1 to 4 span columns and fill one row. Every other header
                        // entry takes both header rows, so the sub-header row only fills the
                        // columns under entries 1 to 4.
                        if (i == 1 || i == 3) {
                            cell.setColspan(2);
                        } else {
                            if (i == 2 || i == 4) {
                                cell.setColspan(3);
                            } else {
                                cell.setRowspan(2);
                            }
                        }
                        table.addCell(cell);
                    }

                    //Sub header
                    for (int x = 0; x < 2; x++) {
                        // Two passes put the sub-header under the begin group and then under the
                        // end group.
                        for (int y = 0; y < pdfHeaderSub.length; y++) {
                            PdfPCell cellSub = setCellMessage(tableTitleFont, table, pdfHeaderSub[y]);
                        }
                    }

                    long sumMotoTime = 0;
                    long sumMoveTime = 0;
                    long sumStopTime = 0;
                    double sumDistance = 0.0;

                    double maxSpeed = 0; // Максимальная скорость
                    double avgSpeed = 0.0; // Средняя скорость
                    double maxLoader = 0.0; // Отработка всего оборудования
                    int loaderCount = 0;
                    if (items.size() != 0) {
                        for (int i = 0; i < items.size(); i++) {
                            ReportViewModel.MotoRow motoRow = items.get(i);
                            // The PDF row number is the zero-based index.
                            PdfPCell cellNum = setCellMessage(bodyFont, table, String.valueOf(i));

                            PdfPCell cell1 = setCellMessage(bodyFont, table, motoRow.getBeginDate());
                            PdfPCell cell2 = setCellMessage(bodyFont, table, motoRow.getBeginTime());
                            PdfPCell cell3 = setCellMessage(bodyFont, table, motoRow.getBeginAddress());
                            PdfPCell cell4 = setCellMessage(bodyFont, table, motoRow.getBeginLatitude() + ";" + motoRow.getBeginLongitude());


                            // Unlike XLSX, the PDF always adds an anchor cell, even when the link
                            // text is empty.
                            Anchor linkBegin = new Anchor(motoRow.getBeginLink(), tableTitleFont);
                            linkBegin.setReference(motoRow.getBeginLink());
                            PdfPCell cell5Link = new PdfPCell();
                            Paragraph pBegin = new Paragraph();
                            pBegin.setAlignment(Element.ALIGN_LEFT);
                            pBegin.add(linkBegin);
                            cell5Link.setPaddingBottom(10);
                            cell5Link.addElement(pBegin);
                            cell5Link.setPaddingBottom(10);
                            cell5Link.setVerticalAlignment(Element.ALIGN_MIDDLE);
                            table.addCell(cell5Link);

                            PdfPCell cell6 = setCellMessage(bodyFont, table, motoRow.getEndDate());
                            PdfPCell cell7 = setCellMessage(bodyFont, table, motoRow.getEndTime());
                            PdfPCell cell8 = setCellMessage(bodyFont, table, motoRow.getEndAddress());
                            PdfPCell cell9 = setCellMessage(bodyFont, table, motoRow.getEndLatitude() + ";" + motoRow.getEndLongitude());

                            Anchor linkEnd = new Anchor(motoRow.getEndLink(), tableTitleFont);
                            linkEnd.setReference(motoRow.getEndLink());
                            PdfPCell cell10Link = new PdfPCell();
                            Paragraph pEnd = new Paragraph();
                            pEnd.setAlignment(Element.ALIGN_LEFT);
                            pEnd.add(linkEnd);
                            cell10Link.setPaddingBottom(10);
                            cell10Link.addElement(pEnd);
                            cell10Link.setPaddingBottom(10);
                            cell10Link.setVerticalAlignment(Element.ALIGN_MIDDLE);
                            table.addCell(cell10Link);


                            PdfPCell motoTimeCell = setCellMessage(bodyFont, table, Commons.getDurationBreakdown(context, motoRow.getMotoTime()));
                            PdfPCell startMotoTimeCell = setCellMessage(bodyFont, table, (motoRow.getStartMotoTime() == 0 ? "0" :
                                    Commons.getDurationBreakdown(context, motoRow.getStartMotoTime())));
                            PdfPCell stopMotoTimeCell = setCellMessage(bodyFont, table, (motoRow.getStopMotoTime() == 0 ? "0" :
                                    Commons.getDurationBreakdown(context, motoRow.getStopMotoTime())));
                            PdfPCell timeBetweenCell = setCellMessage(bodyFont, table, (motoRow.getTimeBetween() == 0 ? "0" :
                                    Commons.getDurationBreakdown(context, motoRow.getTimeBetween())));
                            PdfPCell moveTimeCell = setCellMessage(bodyFont, table, (motoRow.getMoveTime() == 0 ? "0" :
                                    Commons.getDurationBreakdown(context, motoRow.getMoveTime())));
                            PdfPCell stopTimeCell = setCellMessage(bodyFont, table, (motoRow.getStopTime() == 0 ? "0" :
                                    Commons.getDurationBreakdown(context, motoRow.getStopTime())));
                            PdfPCell distanceCell = setCellMessage(bodyFont, table, (motoRow.getDistance() == 0.0 ? "0" :
                                    String.format("%.2f", motoRow.getDistance() / 1000)));
                            PdfPCell avgSpeedCell = setCellMessage(bodyFont, table, (motoRow.getAvgSpeed() == 0 ? "0" :
                                    String.format("%.2f", motoRow.getAvgSpeed())));
                            PdfPCell maxSpeedCell = setCellMessage(bodyFont, table, (motoRow.getMaxSpeed() == 0 ? "0" :
                                    String.format("%.2f", motoRow.getMaxSpeed())));
                            PdfPCell produceCell = setCellMessage(bodyFont, table, (motoRow.getProduce() == 0 ? "0" :
                                    (String.format("%.2f", motoRow.getProduce()))) + " %");

                            sumMotoTime += motoRow.getMotoTime();
                            sumMoveTime += motoRow.getMoveTime();
                            sumStopTime += motoRow.getStopTime();
                            sumDistance += (motoRow.getDistance() / 1000);
                            maxSpeed = Math.max(maxSpeed, motoRow.getMaxSpeed());
                            avgSpeed += motoRow.getAvgSpeed();
                            maxLoader += motoRow.getProduce();
                            if (motoRow.getProduce() != 0.0) {
                                loaderCount++;
                            }
                        }
                    }
                    // The table is added only after all rows are in it, so a device with no rows
                    // still gets its header rows.
                    document.add(table);

                    // Same averaging rule as the other formats: speed over all rows, produce only
                    // over rows where it is non-zero.
                    if (items.size() != 0) {
                        avgSpeed = avgSpeed / items.size();
                        if (loaderCount != 0) {
                            maxLoader = maxLoader / loaderCount;
                        }
                    }

                    String footerStr = context.getString(R.string.moto_footer,
                            Commons.getDurationBreakdown(context, sumMotoTime),
                            Commons.getDurationBreakdown(context, sumMoveTime),
                            Commons.getDurationBreakdown(context, sumStopTime),
                            String.format("%.2f", sumDistance),
                            String.format("%.2f", maxSpeed),
                            String.format("%.2f", avgSpeed),
                            (String.format("%.2f", maxLoader)) + " %"
                    );
                    Paragraph pFooter = new Paragraph(footerStr, footerFont);
                    document.add(pFooter);

                    // In per-device mode the document is closed and nulled here. This makes the
                    // next device open a new document, and it keeps the close after the loop from
                    // running again.
                    if (report.getSaveReportType() == 1) {
                        // close the document
                        document.close();
                        document = null;
                        saveReportToDb(report, file, deviceInfo, startDate, endDate, Tag);
                    }
                } catch (DocumentException | IOException | NullPointerException e) {
                    e.printStackTrace();
                    Logger.e(Tag, "Error of create pdf document with exception " + e.getMessage(), true);
                }
            }
        }

        // Shared mode is finished only after every device has been written. Only the branch for
        // the report's own format has anything to close or save.
        if (report.getSaveReportType() != 1) {
            if (report.getFileFormat() == 0) {
                if (document != null && document.isOpen()) {
                    // close the document
                    document.close();
                }
            }
            if (report.getFileFormat() == 2 && workbook != null && file != null) {
                saveXlsReport(file, workbook);
            }

            if (report.getFileFormat() == 1 && outputStreamWriter != null) {
                try {
                    outputStreamWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Shared mode makes a single ReportFile record covering all assigned trackers.
            // Per-device files were already recorded through saveReportToDb inside the loop.
            if (file != null) {
                ReportFile reportFile = new ReportFile();
                reportFile.setBeginDate(startDate);
                reportFile.setEndDate(endDate);
                // Uses the report's own name when it has one, and the file name otherwise.
                if (!report.getReportName().isEmpty()) {
                    reportFile.setReportName(report.getReportName());
                } else {
                    reportFile.setReportName(file.getName());
                }
                reportFile.setFilePath(file.getAbsolutePath());
                reportFile.setAssignedTrackers(getAssignedTrackersImei(context, report.getAssignedTrackers()));
                reportFile.setReportId(report.getId());
                ReportViewModel.saveReportFile(reportFile, Tag);
            }
        }
        return false;
    }

    /**
     * Writes a parameter report for every device in pointsList as PDF (file format 0), CSV (1) or
     * XLSX (2). With save type 1, each device gets its own file, which is finished and recorded
     * through saveReportToDb inside the loop. With any other save type, all devices share one
     * file, which is finished and recorded once after the loop. Returns true only when report is
     * null; otherwise the result stays false. pointsList must be non-null whenever report is.
     */
    public static boolean generateParamReportFile(Context context, Report report, HashMap<Commons.DeviceInfo, List<ReportViewModel.ParamRow>> pointsList, String Dates, String beginDate, String endDate, String Tag)
    {
        boolean stop = false;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        File outputFile = null;

        HashMap<String, Object> fields = null;
        XSSFWorkbook xlsfile = null;
        XSSFSheet itemsSheet = null;
        // The folder comes from preferences, with an empty string when unset, and is passed on to
        // createReportFile.
        String appFolder = prefs.getString("pref_app_folder", "");
        String sheetName = "";
        // row is the next free sheet row. It is not reset between devices, so in combined mode
        // each device continues below the previous one in the same sheet.
        int row = 0;
        Document document = null;
        int reportType = 0;
        OutputStreamWriter streamWriter = null;

        // The sheet name and the PDF base font are resolved once and reused for every device.
        if (report != null) {
            sheetName = getSheetName(context, report);
            BaseFont baseFont = getBaseFont(report);


            // HashMap iteration order is unspecified, so this loop does not fix the order in which
            // devices appear in a combined file.
            for (Map.Entry<Commons.DeviceInfo, List<ReportViewModel.ParamRow>> pointsList_item : pointsList.entrySet()) {
                if (pointsList_item != null) {
                    Commons.DeviceInfo device = pointsList_item.getKey();
                    List<ReportViewModel.ParamRow> pointsListVal = pointsList_item.getValue();
                    // ======================================== CSV =====================================
                    if(device != null) {
                        if (pointsListVal != null) {
                            if (report != null) {
                                if (report.getReportType() == Report.ReportType.PARAMS) {
                                    if(report.getFileFormat() == 1) {
                                        try {
                                            if (report.getSaveReportType() != 1) {
                                                // In combined mode the writer is opened only for the
                                                // first device, and later devices append to the same
                                                // stream.
                                                if (outputFile == null && streamWriter==null) {
                                                    outputFile = ReportMethods.createReportFile(report, appFolder, ".csv", device, Dates, Tag);
                                                    FileOutputStream outputStream = new FileOutputStream(outputFile);
                                                    // The CSV text is encoded as CP1251 rather than the
                                                    // platform default; every append below goes through
                                                    // this encoding.
                                                    streamWriter = new OutputStreamWriter(outputStream, "CP1251");
                                                }
                                            } else {
                                                // In per-device mode a new file and writer are
                                                // created for every device.
                                                outputFile = ReportMethods.createReportFile(report, appFolder, ".csv", device, Dates, Tag);
                                                FileOutputStream outputStream = new FileOutputStream(outputFile);
                                                streamWriter = new OutputStreamWriter(outputStream, "CP1251");
                                            }

                                            // reportType is declared outside the device loop. A
                                            // device with an empty row list therefore keeps the
                                            // value left by the previous device instead of falling
                                            // back to 0.
                                            if(pointsListVal.size() > 0) {
                                                // The mode is taken from the first row, so all rows
                                                // of one device are assumed to share it.
                                                reportType = pointsListVal.get(0).getReportType();
                                            }

                                            // 0 gives one line per sample with time, value,
                                            // address, coordinates and link. Any other value
                                            // spreads consecutive rows over one line per group of
                                            // listed parameters.
                                            if(reportType == 0)
                                            {
                                                // The header text may span several lines. Its
                                                // newlines become spaces so it fills one CSV line,
                                                // followed by a blank line.
                                                streamWriter.append(context.getString(R.string.report_param_header, (beginDate + " - " + endDate), device.GetDeviceName(), device.GetModel(), device.getImei()).replace("\n", " ") + "\n\n");
                                                if (pointsListVal.size() > 0)
                                                {
                                                    streamWriter.append(context.getString(R.string.report_param_title, pointsListVal.get(0).getParamName(), pointsListVal.get(0).getUslovie()) + "\n");
                                                }

                                                String[] columns = context.getResources().getStringArray(R.array.report_param_col_header);
                                                String str = "";

                                                if (pointsListVal.size() != 0) {
                                                    String date = "";
                                                    for (int i = 0; i < pointsListVal.size(); i++) {
                                                        ReportViewModel.ParamRow paramRow = pointsListVal.get(i);

                                                        // A date title and a copy of the column header are
                                                        // written whenever the date differs from the
                                                        // previous row. Rows are expected to be grouped by
                                                        // date; a date that comes back later gets a second
                                                        // title.
                                                        if (date.isEmpty() || !date.equals(paramRow.getDate())) {
                                                            date = paramRow.getDate();

                                                            streamWriter.append(context.getString(R.string.geo_zone_date_title, date) + "\n\n");

                                                            str = "";

                                                            // Null entries in the header array are skipped, so
                                                            // the header line can have fewer fields than a data
                                                            // line.
                                                            for (int item = 0; item < columns.length; item++) {
                                                                String column = columns[item];
                                                                if (column != null) {
                                                                    if (!str.isEmpty()) {
                                                                        str = str + ";";
                                                                    }
                                                                    str = str + column;
                                                                }
                                                            }
                                                            streamWriter.append(str + "\n");
                                                        }

                                                        str = paramRow.getTime() + ";";
                                                        // %.2f follows the default locale, so the decimal
                                                        // separator may be a comma. The semicolon delimiter
                                                        // keeps such a value in one field. Example: 12.345
                                                        // becomes "12.35" or "12,35".
                                                        str = str + String.format("%.2f", paramRow.getParamValue());
                                                        // The previous value, when present, follows in
                                                        // parentheses in the same field, e.g.
                                                        // "12.35(10.00)".
                                                        if (paramRow.prevValue != null) {
                                                            str = str + "(" + String.format("%.2f", paramRow.getPrevValue()) + ")";
                                                        }
                                                        str = str + ";";
                                                        // Newlines in the address are dropped so the record
                                                        // stays on one CSV line.
                                                        str = str + paramRow.getAddress().replace("\n","") + ";";
                                                        // Latitude and longitude share one field, separated
                                                        // by a space because the semicolon is the field
                                                        // delimiter; the XLSX and PDF outputs join them with
                                                        // a semicolon instead.
                                                        str = str + paramRow.getLatitude() + " " + paramRow.getLongitude() + ";";
                                                        str = str + paramRow.getLink() + "\n";
                                                        streamWriter.append(str);
                                                    }
                                                }
                                            }
                                            else // with param fields
                                            {
                                                fields = report.getFields();
                                                // The parameter names come from the report fields
                                                // under "param_report_name_list" as a JSON array of
                                                // strings. Their order sets the column order and
                                                // must match the order in which the rows of one time
                                                // stamp arrive.
                                                String list = String.valueOf(fields.get("param_report_name_list"));
                                                ArrayList<String> params_arr = null;
                                                if (list != null && !list.isEmpty()) {
                                                    params_arr = new Gson().fromJson(list, ArrayList.class);
                                                    if(params_arr == null)
                                                    {
                                                        params_arr = new ArrayList<>();
                                                    }
                                                }
                                                streamWriter.append(context.getString(R.string.report_param_header, (beginDate + " - " + endDate), device.GetDeviceName(), device.GetModel(), device.getImei()).replace("\n", " ") + "\n\n");

                                                // One column for the time plus one per listed
                                                // parameter. Example: three names give four columns:
                                                // time, p1, p2, p3.
                                                String[] columns = new String[params_arr.size() + 1];
                                                columns[0] = context.getString(R.string.add_link_time);
                                                for(int i = 0; i < params_arr.size(); i++)
                                                {
                                                    columns[i + 1] = params_arr.get(i);
                                                }
                                                String str = "";
                                                if (pointsListVal.size() != 0) {
                                                    // values of the listed parameters share one line, one column each
                                                    int fieldsItem = 0;
                                                    String date = "";
                                                    for (int i = 0; i < pointsListVal.size(); i++) {
                                                        ReportViewModel.ParamRow paramRow = pointsListVal.get(i);

                                                        if (date.isEmpty() || !date.equals(paramRow.getDate())) {
                                                            date = paramRow.getDate();

                                                            streamWriter.append(context.getString(R.string.geo_zone_date_title, date) + "\n\n");

                                                            str = "";

                                                            for (int item = 0; item < columns.length; item++) {
                                                                String column = columns[item];
                                                                if (column != null) {
                                                                    if (!str.isEmpty()) {
                                                                        str = str + ";";
                                                                    }
                                                                    str = str + column;
                                                                }
                                                            }
                                                            streamWriter.append(str + "\n");
                                                        }

                                                        // fieldsItem is the position inside the current
                                                        // group of rows. Only the first row of a group
                                                        // writes the time, so every run of params_arr.size()
                                                        // consecutive rows must belong to one time stamp and
                                                        // arrive in the order of the names.
                                                        if(fieldsItem == 0)
                                                        {
                                                            str = paramRow.getTime() + ";";
                                                            if (paramRow.isPresent()) {
                                                                // Every value ends with ";", so lines carry a
                                                                // trailing delimiter. An absent parameter leaves its
                                                                // field empty but keeps its column.
                                                                str = str + String.format("%.2f", paramRow.getParamValue()) + ";";
                                                            } else {
                                                                str = str + ";";
                                                            }


                                                        }
                                                        else
                                                        {
                                                            if (paramRow.isPresent()) {
                                                                str = String.format("%.2f", paramRow.getParamValue()) + ";";
                                                            } else {
                                                                str = "" + ";";
                                                            }
                                                        }
                                                        streamWriter.append(str);

                                                        fieldsItem++;
                                                        // The line ends after the last parameter of a group.
                                                        // Example: with 3 names, rows 0 to 2 give
                                                        // "10:00;1.00;2.00;3.00;" and row 3 starts the next
                                                        // line.
                                                        if(fieldsItem >= params_arr.size())
                                                        {
                                                            fieldsItem = 0;
                                                            streamWriter.append("\n");
                                                        }

                                                    }
                                                }
                                            }

                                            // In per-device mode the writer is closed and cleared
                                            // here, so the next device opens its own file; this
                                            // file is recorded before moving on.
                                            if (report.getSaveReportType() == 1) {
                                                streamWriter.close();
                                                streamWriter = null;
                                                saveReportToDb(report, outputFile, device, beginDate, endDate, Tag);

                                            }
                                        } catch (IOException ex) {
                                            // The error is only printed. The loop goes on with the
                                            // next device, and in per-device mode nothing is
                                            // recorded for this one.
                                            ex.printStackTrace();
                                        }

                                    }

                                    // ======================================= XLS =====================================
                                    if (report.getFileFormat() == 2) {
                                        // Per-device mode starts a new workbook for every device
                                        // and names the sheet after the report type. Combined mode
                                        // creates one workbook for the first device, names the
                                        // sheet through getSheetName, and keeps writing into it.
                                        if (report.getSaveReportType() == 1) {
                                            outputFile = ReportMethods.createReportFile(report, appFolder, ".xlsx", device, Dates, Tag);
                                            xlsfile = new XSSFWorkbook();
                                            itemsSheet = xlsfile.createSheet(report.getReportTypeToString(context));
                                            itemsSheet.setDefaultColumnWidth(30);
                                        } else if (outputFile == null && xlsfile == null) {
                                            outputFile = ReportMethods.createReportFile(report, appFolder, ".xlsx", device, Dates, Tag);
                                            xlsfile = new XSSFWorkbook();
                                            itemsSheet = xlsfile.createSheet(sheetName);
                                            itemsSheet.setDefaultColumnWidth(30);
                                        }

                                        if (xlsfile != null && itemsSheet != null) {


                                            // Fonts and styles are created again for every device,
                                            // so a combined workbook collects one set per device.
                                            XSSFFont yearMonthFont = xlsfile.createFont();
                                            yearMonthFont.setFontName("Calibri");
                                            yearMonthFont.setFontHeightInPoints((short) 16);
                                            yearMonthFont.setColor(IndexedColors.BLACK.getIndex());

                                            XSSFFont signsFont = xlsfile.createFont();
                                            signsFont.setFontName("Calibri");
                                            signsFont.setFontHeightInPoints((short) 12);
                                            signsFont.setColor(IndexedColors.BLUE.getIndex());

                                            XSSFFont pointsFont = xlsfile.createFont();
                                            pointsFont.setFontName("Calibri");
                                            pointsFont.setFontHeightInPoints((short) 12);
                                            pointsFont.setColor(IndexedColors.BLACK.getIndex());

                                            DataFormat format = xlsfile.createDataFormat();

                                            CellStyle canwaCellPoints = xlsfile.createCellStyle();
                                            canwaCellPoints.setDataFormat(format.getFormat("0.00"));
                                            canwaCellPoints.setFont(pointsFont);

                                            CellStyle canwaBoldCellYearMounthSigns = xlsfile.createCellStyle();
                                            canwaBoldCellYearMounthSigns.setFont(signsFont);
                                            canwaBoldCellYearMounthSigns.setAlignment(HorizontalAlignment.CENTER);

                                            CellStyle canwaBoldCellYearMounth = xlsfile.createCellStyle();
                                            canwaBoldCellYearMounth.setFont(yearMonthFont);
                                            canwaBoldCellYearMounth.setAlignment(HorizontalAlignment.CENTER);

                                            CellStyle linkStyle = xlsfile.createCellStyle();
                                            linkStyle.setFont(signsFont);
                                            linkStyle.setAlignment(HorizontalAlignment.LEFT);

                                            if(pointsListVal.size() > 0) {
                                                reportType = pointsListVal.get(0).getReportType();
                                            }

                                            if(reportType == 0) {
                                                // Each line of the header becomes its own row,
                                                // placed in column 4 and centred with the 16-point
                                                // style.
                                                for (String line : context.getString(R.string.report_param_header, (beginDate + " - " + endDate), device.GetDeviceName(), device.GetModel(), device.getImei()).split("\n")) {
                                                    XSSFRow rows = itemsSheet.createRow(row++);
                                                    setXlsCellMessage(rows, yearMonthFont, 4, line, HorizontalAlignment.CENTER);
                                                    rows.getCell(4).setCellStyle(canwaBoldCellYearMounth);
                                                }

                                                if (pointsListVal.size() > 0) {
                                                    String title = context.getString(R.string.report_param_title, pointsListVal.get(0).getParamName(), pointsListVal.get(0).getUslovie());
                                                    // The pre-increment plus the following row++ leave
                                                    // one empty row before the title and move past it.
                                                    // Example: with row at 3, the title lands in row 4
                                                    // and the next free row is 5.
                                                    XSSFRow rows = itemsSheet.createRow(++row);
                                                    row++;
                                                    setXlsCellMessage(rows, signsFont, 0, title, HorizontalAlignment.LEFT);
                                                }

                                                String[] columns = context.getResources().getStringArray(R.array.report_param_col_header);

                                                if (pointsListVal.size() != 0) {
                                                    XSSFRow rows = null;
                                                    String date = "";
                                                    for (int i = 0; i < pointsListVal.size(); i++) {
                                                        ReportViewModel.ParamRow paramRow = pointsListVal.get(i);

                                                        if (date.isEmpty() || !date.equals(paramRow.getDate())) {
                                                            date = paramRow.getDate();

                                                            String titleDate = context.getString(R.string.geo_zone_date_title, date);
                                                            // Each date block takes four rows: blank, date
                                                            // title, blank, column header, and data starts right
                                                            // after the header. Example: with row at 10, the
                                                            // title goes to 11, the header to 13 and the first
                                                            // sample to 14.
                                                            XSSFRow row1 = itemsSheet.createRow(row + 1);
                                                            setXlsCellMessage(row1, signsFont, 0, titleDate, HorizontalAlignment.LEFT);
                                                            XSSFRow rowsHeader = itemsSheet.createRow(row + 3);
                                                            row += 4;

                                                            int posi = 0;

                                                            for (int item = 0; item < columns.length; item++) {
                                                                String column = columns[item];
                                                                if (column != null) {
                                                                    // posi advances only for non-null headers, so the
                                                                    // header cells stay packed from column 0.
                                                                    setXlsCellMessage(rowsHeader, signsFont, posi++, column, HorizontalAlignment.CENTER);
                                                                    rowsHeader.getCell(posi - 1).setCellStyle(canwaBoldCellYearMounthSigns);
                                                                }
                                                            }
                                                        }

                                                        rows = itemsSheet.createRow(row++);

                                                        setXlsCellMessage(rows, signsFont, 0, paramRow.getTime(), HorizontalAlignment.CENTER);

                                                        // The value goes in as text so the previous value
                                                        // can follow it in parentheses in the same cell.
                                                        String str = String.format("%.2f", paramRow.getParamValue());
                                                        if (paramRow.prevValue != null) {
                                                            str += "(" + String.format("%.2f", paramRow.getPrevValue()) + ")";
                                                        }

                                                        setXlsCellMessage(rows, signsFont, 1, str, HorizontalAlignment.CENTER);
                                                        setXlsCellMessage(rows, signsFont, 2, paramRow.getAddress(), HorizontalAlignment.CENTER);
                                                        setXlsCellMessage(rows, signsFont, 3, paramRow.getLatitude() + ";" + paramRow.getLongitude(), HorizontalAlignment.CENTER);

                                                        XSSFCell cell = rows.createCell(4);

                                                        cell.setCellStyle(linkStyle);

                                                        // The hyperlink makes the cell clickable, and
                                                        // setCellValue supplies the text shown in it; both
                                                        // use the same link.
                                                        XSSFHyperlink link = xlsfile.getCreationHelper().createHyperlink(HyperlinkType.URL);
                                                        link.setAddress(paramRow.getLink());
                                                        link.setLabel(paramRow.getLink());
                                                        cell.setHyperlink(link);
                                                        cell.setCellValue(paramRow.getLink());
                                                    }
                                                }
                                            }
                                            else    // For param fields
                                            {
                                                fields = report.getFields();
                                                String list = String.valueOf(fields.get("param_report_name_list"));
                                                ArrayList<String> params_arr = null;
                                                if (list != null && !list.isEmpty()) {
                                                    params_arr = new Gson().fromJson(list, ArrayList.class);
                                                    if(params_arr == null)
                                                    {
                                                        params_arr = new ArrayList<>();
                                                    }
                                                }

                                                for (String line : context.getString(R.string.report_param_header, (beginDate + " - " + endDate), device.GetDeviceName(), device.GetModel(), device.getImei()).split("\n")) {
                                                    XSSFRow rows = itemsSheet.createRow(row++);
                                                    setXlsCellMessage(rows, yearMonthFont, 4, line, HorizontalAlignment.CENTER);
                                                    rows.getCell(4).setCellStyle(canwaBoldCellYearMounth);
                                                }

                                                String[] columns = new String[params_arr.size() + 1];
                                                columns[0] = context.getString(R.string.add_link_time);
                                                for(int i = 0; i < params_arr.size(); i++)
                                                {
                                                    columns[i + 1] = params_arr.get(i);
                                                }

                                                if (pointsListVal.size() != 0) {
                                                    XSSFRow rows = null;
                                                    String date = "";
                                                    // rowsItem plays the same role as fieldsItem in the
                                                    // CSV branch: the value at position k goes to column
                                                    // k + 1, after the time column.
                                                    int rowsItem = 0;
                                                    for (int i = 0; i < pointsListVal.size(); i++) {
                                                        ReportViewModel.ParamRow paramRow = pointsListVal.get(i);

                                                        if (date.isEmpty() || !date.equals(paramRow.getDate())) {
                                                            date = paramRow.getDate();

                                                            String titleDate = context.getString(R.string.geo_zone_date_title, date);
                                                            XSSFRow row1 = itemsSheet.createRow(row + 1);
                                                            setXlsCellMessage(row1, signsFont, 0, titleDate, HorizontalAlignment.LEFT);
                                                            // rows points at the header row here; the next row
                                                            // with rowsItem 0 replaces it with a fresh data row.
                                                            rows = itemsSheet.createRow(row + 3);
                                                            row += 4;

                                                            int posi = 0;

                                                            for (int item = 0; item < columns.length; item++) {
                                                                String column = columns[item];
                                                                if (column != null) {
                                                                    setXlsCellMessage(rows, signsFont, posi++, column, HorizontalAlignment.CENTER);
                                                                    rows.getCell(posi - 1).setCellStyle(canwaBoldCellYearMounthSigns);
                                                                }
                                                            }
                                                        }

                                                        if(rowsItem == 0)
                                                        {
                                                            // A new sheet row starts only with the first
                                                            // parameter of a group; the following values fill
                                                            // further columns of that row.
                                                            rows = itemsSheet.createRow(row++);
                                                            setXlsCellMessage(rows, signsFont, 0, paramRow.getTime(), HorizontalAlignment.CENTER);

                                                            if(paramRow.isPresent()) {
                                                                setXlsCellMessage(rows, signsFont, 1, String.format("%.2f", paramRow.getParamValue()), HorizontalAlignment.CENTER);
                                                            }
                                                            else
                                                            {
                                                                setXlsCellMessage(rows, signsFont, 1, "", HorizontalAlignment.CENTER);
                                                            }
                                                        }
                                                        else
                                                        {
                                                            if(paramRow.isPresent()) {
                                                                setXlsCellMessage(rows, signsFont, rowsItem + 1, String.format("%.2f", paramRow.getParamValue()), HorizontalAlignment.CENTER);
                                                            }
                                                            else
                                                            {
                                                                setXlsCellMessage(rows, signsFont, rowsItem + 1, "", HorizontalAlignment.CENTER);
                                                            }
                                                        }
                                                        rowsItem++;
                                                        if(rowsItem >= params_arr.size())
                                                        {
                                                            rowsItem = 0;
                                                        }
                                                    }
                                                }
                                            }

                                            if (report.getSaveReportType() == 1) {
                                                // Per-device mode writes the workbook to disk at
                                                // once, while combined mode writes it once after the
                                                // loop.
                                                saveXlsReport(outputFile, xlsfile);

                                                saveReportToDb(report, outputFile, device, beginDate, endDate, Tag);
                                            }
                                        }
                                    }

                                    // ==================================== PDF =====================================
                                    if (report.getFileFormat() == 0) {
                                        // The PDF file is created for every device in per-device
                                        // mode, or only for the first device otherwise.
                                        if (report.getSaveReportType() == 1) {
                                            outputFile = ReportMethods.createReportFile(report, appFolder, ".pdf", device, Dates, Tag);
                                        } else if (outputFile == null) {
                                            outputFile = ReportMethods.createReportFile(report, appFolder, ".pdf", device, Dates, Tag);
                                        }

                                        if (outputFile != null) {
                                            // Pages are written only if the file exists on disk
                                            // after createReportFile.
                                            if (outputFile.exists()) {
                                                try {
                                                    Font titleFont = new Font(baseFont, 20, Font.BOLD);
                                                    titleFont.setColor(BaseColor.BLACK);
                                                    Font signsFont = new Font(baseFont, 12, Font.NORMAL);
                                                    signsFont.setColor(BaseColor.BLUE);
                                                    Font signsFont1 = new Font(baseFont, 12, Font.BOLDITALIC);
                                                    signsFont1.setColor(BaseColor.DARK_GRAY);

                                                    Font pointsFont = new Font(baseFont, 12, Font.NORMAL);
                                                    pointsFont.setColor(BaseColor.BLACK);
                                                    // The page is A3 landscape. In combined mode the
                                                    // document opened for the first device stays open,
                                                    // and later devices are appended to it.
                                                    if (report.getSaveReportType() == 1 || document == null) {
                                                        Rectangle pageSize = PageSize.A3.rotate();
                                                        document = new Document(pageSize);
                                                        PdfWriter.getInstance(document, new FileOutputStream(outputFile.getAbsoluteFile()));
                                                        document.open();
                                                    }

                                                    if (pointsListVal != null) {
                                                        if (pointsListVal.size() > 0) {
                                                            reportType = pointsListVal.get(0).getReportType();
                                                        }
                                                        if(reportType == 0) {
                                                            String title = context.getString(R.string.report_param_header, (beginDate + " - " + endDate), device.GetDeviceName(), device.GetModel(), device.getImei());
                                                            Paragraph p1 = new Paragraph(title, titleFont);
                                                            p1.setAlignment(Paragraph.ALIGN_CENTER);
                                                            document.add(p1);

                                                            if (pointsListVal.size() > 0) {
                                                                title = context.getString(R.string.report_param_title, pointsListVal.get(0).getParamName(), pointsListVal.get(0).getUslovie());

                                                                p1 = new Paragraph(title, titleFont);
                                                                p1.setAlignment(Paragraph.ALIGN_LEFT);
                                                                document.add(p1);
                                                            }

                                                            String[] columns = context.getResources().getStringArray(R.array.report_param_col_header);

                                                            PdfPTable points_inf = null;
                                                            if (pointsListVal.size() != 0) {

                                                                String date = "";
                                                                for (int i = 0; i < pointsListVal.size(); i++) {
                                                                    ReportViewModel.ParamRow paramRow = pointsListVal.get(i);

                                                                    if (date.isEmpty() || !date.equals(paramRow.getDate())) {
                                                                        // There is one table per date. The previous date's
                                                                        // table is added before the new date title, and the
                                                                        // last table is added after the loop.
                                                                        if (points_inf != null) {
                                                                            document.add(points_inf);
                                                                        }

                                                                        date = paramRow.getDate();

                                                                        String str = context.getString(R.string.geo_zone_date_title, date) + "\n\n";
                                                                        Paragraph p = new Paragraph(str, signsFont1);
                                                                        p.setAlignment(Paragraph.ALIGN_LEFT);
                                                                        p.setPaddingTop(10);
                                                                        document.add(p);
                                                                        // create a table with the column headers
                                                                        points_inf = new PdfPTable(columns.length);
                                                                        points_inf.setWidthPercentage(100);
                                                                        for (int item = 0; item < columns.length; item++) {
                                                                            String column = columns[item];
                                                                            if (column != null) {
                                                                                setCellMessage(signsFont, points_inf, column);
                                                                            }
                                                                        }
                                                                    }
                                                                    setCellMessage(pointsFont, points_inf, paramRow.getTime());
                                                                    String str = String.format("%.2f", paramRow.getParamValue());
                                                                    if (paramRow.prevValue != null) {
                                                                        str += "(" + String.format("%.2f", paramRow.getPrevValue()) + ")";
                                                                    }
                                                                    setCellMessage(pointsFont, points_inf, str);
                                                                    setCellMessage(pointsFont, points_inf, paramRow.getAddress());
                                                                    setCellMessage(pointsFont, points_inf, paramRow.getLatitude() + ";" + paramRow.getLongitude());

                                                                    // The link text is an anchor whose reference is the
                                                                    // same URL, so it can be followed from the PDF.
                                                                    Anchor anchor = new Anchor(paramRow.getLink(), signsFont);
                                                                    anchor.setReference(paramRow.getLink());
                                                                    PdfPCell cell = new PdfPCell();
                                                                    Paragraph p_link = new Paragraph();
                                                                    p_link.setAlignment(Paragraph.ALIGN_LEFT);

                                                                    p_link.add(anchor);
                                                                    cell.setPaddingBottom(10);
                                                                    cell.addElement(p_link);
                                                                    cell.setPaddingBottom(10);
                                                                    cell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
                                                                    points_inf.addCell(cell);
                                                                }

                                                            }

                                                            if (points_inf != null) {
                                                                document.add(points_inf);
                                                            }
                                                        }
                                                        else
                                                        {
                                                            fields = report.getFields();
                                                            String list = String.valueOf(fields.get("param_report_name_list"));
                                                            ArrayList<String> params_arr = null;
                                                            if (list != null && !list.isEmpty()) {
                                                                params_arr = new Gson().fromJson(list, ArrayList.class);
                                                                if(params_arr == null)
                                                                {
                                                                    params_arr = new ArrayList<>();
                                                                }
                                                            }

                                                            String title = context.getString(R.string.report_param_header, (beginDate + " - " + endDate), device.GetDeviceName(), device.GetModel(), device.getImei());
                                                            Paragraph p1 = new Paragraph(title, titleFont);
                                                            p1.setAlignment(Paragraph.ALIGN_CENTER);
                                                            document.add(p1);

                                                            String[] columns = new String[params_arr.size() + 1];
                                                            columns[0] = context.getString(R.string.add_link_time);
                                                            for(int i = 0; i < params_arr.size(); i++)
                                                            {
                                                                columns[i + 1] = params_arr.get(i);
                                                            }

                                                            PdfPTable params_inf = null;
                                                            if (pointsListVal.size() != 0) {
                                                                String date = "";
                                                                int fieldsItem = 0;
                                                                for (int i = 0; i < pointsListVal.size(); i++) {
                                                                    ReportViewModel.ParamRow paramRow = pointsListVal.get(i);

                                                                    if (date.isEmpty() || !date.equals(paramRow.getDate())) {
                                                                        if (params_inf != null) {
                                                                            document.add(params_inf);
                                                                        }

                                                                        date = paramRow.getDate();

                                                                        String str = context.getString(R.string.geo_zone_date_title, date) + "\n\n";
                                                                        Paragraph p = new Paragraph(str, signsFont1);
                                                                        p.setAlignment(Paragraph.ALIGN_LEFT);
                                                                        p.setPaddingTop(10);
                                                                        document.add(p);
                                                                        // create a table with the column headers
                                                                        params_inf = new PdfPTable(columns.length);
                                                                        params_inf.setWidthPercentage(100);
                                                                        for (int item = 0; item < columns.length; item++) {
                                                                            String column = columns[item];
                                                                            if (column != null) {
                                                                                setCellMessage(signsFont, params_inf, column);
                                                                            }
                                                                        }
                                                                    }
                                                                    if(params_inf != null) {
                                                                        if (fieldsItem == 0) {
                                                                            setCellMessage(pointsFont, params_inf, paramRow.getTime());
                                                                            if (paramRow.isPresent()) {
                                                                                setCellMessage(pointsFont, params_inf, String.format("%.2f", paramRow.getParamValue()));
                                                                            } else {
                                                                                setCellMessage(pointsFont, params_inf, "");
                                                                            }
                                                                        } else {
                                                                            if (paramRow.isPresent()) {
                                                                                setCellMessage(pointsFont, params_inf, String.format("%.2f", paramRow.getParamValue()));
                                                                            } else {
                                                                                setCellMessage(pointsFont, params_inf, "");
                                                                            }
                                                                        }

                                                                        fieldsItem++;
                                                                        if (fieldsItem >= params_arr.size()) {
                                                                            fieldsItem = 0;
                                                                        }
                                                                    }
                                                                }

                                                            }

                                                            if (params_inf != null) {
                                                                document.add(params_inf);
                                                            }
                                                        }
                                                    }

                                                    if (report.getSaveReportType() == 1) {
                                                        // Per-device mode closes the document so the file is
                                                        // complete before it is recorded. Clearing document
                                                        // makes the next device open a new one.
                                                        document.close();
                                                        document = null;
                                                        saveReportToDb(report, outputFile, device, beginDate, endDate, Tag);
                                                    }
                                                } catch (DocumentException | IOException | NullPointerException ex) {
                                                    ex.printStackTrace();
                                                    String message = "Error of create pdf document with exception " + ex.getMessage();
                                                    Logger.e(Tag, message, true);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // In combined mode the single shared output is finished here, once, after every device
            // has been written.
            if (report.getSaveReportType() != 1) {
                if (report.getFileFormat() == 0 && document != null) {
                    // The isOpen check keeps an already closed document from being closed again.
                    if (document.isOpen()) {
                        document.close();
                    }
                } else if (report.getFileFormat() == 2 && xlsfile != null && outputFile != null) {
                    saveXlsReport(outputFile, xlsfile);
                } else if (report.getFileFormat() == 1 && streamWriter != null) {
                    try {
                        streamWriter.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // The combined file is registered once, together with the IMEIs of the trackers
                // assigned to the report.
                if (outputFile != null) {
                    ReportFile reportFileModel = new ReportFile();
                    reportFileModel.setBeginDate(beginDate);
                    reportFileModel.setEndDate(endDate);

                    // An empty report name falls back to the file name.
                    if (!report.getReportName().isEmpty()) {
                        reportFileModel.setReportName(report.getReportName());
                    } else {
                        reportFileModel.setReportName(outputFile.getName());
                    }

                    reportFileModel.setFilePath(outputFile.getAbsolutePath());
                    reportFileModel.setAssignedTrackers(getAssignedTrackersImei(context, report.getAssignedTrackers()));
                    reportFileModel.setReportId(report.getId());

                    ReportViewModel.saveReportFile(reportFileModel, Tag);
                }
            }

            return stop;
        }
        else
        {
            // A null report writes nothing and returns true.
            return true;
        }
    }

    public static boolean generateOilSensorReportFile(Context context, Report report, HashMap<Commons.DeviceInfo, List<ReportViewModel.OilSensorRow>> parsedRows, String reportDates, String startDateTime, String endDateTime, String Tag, LineChart chart)
    {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // A null report returns true immediately. Every other path, including one that writes no
        // file, returns false.
        if(report == null)
            return true;

        String sheetName = getSheetName(context, report);
        BaseFont bf = getBaseFont(report);

        // Report files go to the folder stored under the pref_app_folder preference, which
        // defaults to an empty string.
        String filePath = sharedPref.getString("pref_app_folder", "");
        File reportFile = null;

        OutputStreamWriter osw = null;
        int currentRowIndex = 0;
        PdfPTable table = null;
        Document document = null;

        int pointsSheetStartRow = -1;
        XSSFSheet sheet = null;
        XSSFWorkbook wb = null;

        // HashMap iteration order is unspecified, so the order of devices within a shared file is
        // not fixed.
        for (Map.Entry<Commons.DeviceInfo, List<ReportViewModel.OilSensorRow>> item : parsedRows.entrySet())
        {
            if(item != null)
            {
                Commons.DeviceInfo deviceInfo = item.getKey();
                List<ReportViewModel.OilSensorRow> rows = item.getValue();
                // Only oil reports whose oil type is 1 produce output. Other entries, and entries
                // with a null device or row list, are skipped without writing anything.
                if (deviceInfo == null || rows == null || report == null || report.getReportType() != Report.ReportType.OIL || getOilType(report) != 1)
                    continue;

                // The derived total restarts for every device, so each footer reflects only that
                // device's rows.
                double curG = 0;

                if (report.getFileFormat() == 1) {

                    try
                    {
                        // With save type 1, each device gets its own file. Otherwise the first
                        // device that reaches here creates one shared file, and later devices
                        // append to the same writer.
                        if(report.getSaveReportType() == 1)
                        {
                            reportFile = createReportFile(report, filePath, ".csv", deviceInfo, reportDates, Tag);
                            FileOutputStream fos = new FileOutputStream(reportFile);
                            // The CSV is written in CP1251 with ';' as the separator.
                            osw = new OutputStreamWriter(fos, "CP1251");
                        }
                        else if(reportFile == null && osw == null)
                        {
                            reportFile = createReportFile(report, filePath, ".csv", deviceInfo, reportDates, Tag);
                            FileOutputStream fos = new FileOutputStream(reportFile);
                            osw = new OutputStreamWriter(fos, "CP1251");
                        }

                        // Newlines in the header are replaced by spaces so the header occupies one
                        // CSV line instead of breaking the record layout.
                        osw.append(context.getString(R.string.report_oil_header, startDateTime + " - " + endDateTime, deviceInfo.GetDeviceName(), deviceInfo.GetModel(), deviceInfo.getImei()).replace("\n", " ") + "\n\n");

                        //table header
                        String inputNum = String.valueOf(report.getFields().get("oil_input_num"));
                        osw.append(context.getString(R.string.oil_sensor_hint, inputNum) + "\n");
                        String[] colNames = context.getResources().getStringArray(R.array.report_oil_sensor_col_header);
                        for (int i = 0; i < colNames.length; ++i)
                            osw.append(colNames[i] + ((i == colNames.length - 1) ? "" : ";") );
                        osw.append("\n");
                        if(rows.size() == 0) {}
                        else {

                            //rows
                            if(rows.size() != 0) {
                                for (int i = 0; i < rows.size(); ++i) {
                                    ReportViewModel.OilSensorRow row = rows.get(i);

                                    // The derived total starts at the first row's volume, adds the
                                    // event volume of every event-2 row, and subtracts the last
                                    // row's volume. For example, a first volume of 50, one event
                                    // of 30 and a last volume of 40 give 50 + 30 - 40 = 40. With a
                                    // single row the start and end cancel, leaving only that row's
                                    // event volume, if any.
                                    if (i == 0)
                                        curG = row.getVol();

                                    if (row.getEvent() == 2)
                                        curG += row.getEventVol();

                                    if (i == rows.size() - 1)
                                        curG -= row.getVol();

                                    // Both branches emit nine fields, so distance always lands in
                                    // the eighth column. A non-event row leaves the event type,
                                    // event volume, before and after fields empty, plus the
                                    // trailing address.
                                    osw.append(row.getDate() + ";" + row.getTime() + ";" + String.format("%.2f", row.getVol()) + ";");
                                    if (row.getEvent() != 0)
                                        osw.append((row.getEvent() == 2 ? context.getString(R.string.fuel_hint) : context.getString(R.string.drop_hint)) + ";" + String.format("%.2f", row.getEventVol()) + ";" + String.format("%.2f", row.getBeforeVol()) + ";" + String.format("%.2f", row.getAfterVol()) + ";" + String.format("%.2f", row.getDisatance() / 1000.0) + ";" + row.getAddress() + "\n");
                                    else
                                        osw.append(";;;;" + String.format("%.2f", row.getDisatance() / 1000.0) + ";\n");
                                }
                            }

                            currentRowIndex++;
                            osw.append( "\n" + context.getString(R.string.oil_sensor_footer, String.format("%.2f", rows.get(0).getVol()), String.format("%.2f", rows.get(rows.size()-1).getVol()), rows.get(0).getMetric(), String.format("%.2f", curG), String.format("%.2f", rows.get(rows.size() - 1).getDisatance() / 1000.0)).replace("\n", " ") + "\n");
                        }

                        // In per-device mode the file is closed and recorded immediately. Nulling
                        // the writer forces the next device to open a fresh file, and continue
                        // skips the remaining format checks for this device.
                        if(report.getSaveReportType() == 1)
                        {
                            osw.close();
                            osw = null;
                            saveReportToDb(report, reportFile, deviceInfo, startDateTime, endDateTime, Tag);
                            osw = null;
                            continue;
                        }
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }

                if (report.getFileFormat() == 2)
                {

                    // A per-device workbook names its sheet after the report type, while the
                    // shared workbook uses the precomputed sheet name.
                    if(report.getSaveReportType() == 1)
                    {
                        reportFile = createReportFile(report, filePath, ".xlsx", deviceInfo, reportDates, Tag);
                        wb = new XSSFWorkbook();
                        sheet = wb.createSheet(report.getReportTypeToString(context));
                        //width of columns
                        sheet.setDefaultColumnWidth(30);
                    }
                    else if (reportFile == null && wb == null)
                    {
                        reportFile = createReportFile(report, filePath, ".xlsx", deviceInfo, reportDates, Tag);
                        wb = new XSSFWorkbook();
                        sheet = wb.createSheet(sheetName);
                        //width of columns
                        sheet.setDefaultColumnWidth(30);
                    }

                    if(wb != null && sheet != null)
                    {
                        // Create a font
                        XSSFFont font20 = wb.createFont();
                        font20.setFontName("Calibri");
                        font20.setFontHeightInPoints((short)16);
                        font20.setColor(IndexedColors.BLACK.getIndex());
                        XSSFFont font12b = wb.createFont();
                        font12b.setFontName("Calibri");
                        font12b.setFontHeightInPoints((short)12);
                        font12b.setColor(IndexedColors.BLUE.getIndex());
                        XSSFFont font12bl = wb.createFont();

                        font12bl.setFontName("Calibri");
                        font12bl.setFontHeightInPoints((short)12);
                        font12bl.setColor(IndexedColors.BLACK.getIndex());
                        DataFormat format = wb.createDataFormat();
                        CellStyle dataStyle = wb.createCellStyle();
                        dataStyle.setDataFormat(format.getFormat("0.00"));
                        dataStyle.setFont(font12bl);


                        CellStyle style = wb.createCellStyle();
                        style.setFont(font12b);
                        style.setAlignment(HorizontalAlignment.CENTER);
                        CellStyle style1 = wb.createCellStyle();
                        style1.setFont(font20);
                        style1.setAlignment(HorizontalAlignment.CENTER);

                        // Each line of the multi-line header becomes its own row, centred in
                        // column 4 with the 16 pt title style.
                        String nameString[] = context.getString(R.string.report_oil_header, startDateTime + " - " + endDateTime, deviceInfo.GetDeviceName(), deviceInfo.GetModel(), deviceInfo.getImei()).split("\n");
                        for (String nameItem : nameString)
                        {
                            XSSFRow row = sheet.createRow(currentRowIndex);
                            setXlsCellMessage(row, font20, 4, nameItem, HorizontalAlignment.CENTER);
                            XSSFCell cell = row.getCell(4);
                            cell.setCellStyle(style1);
                            currentRowIndex++;
                        }

                        //create table header
                        currentRowIndex++;
                        XSSFRow rowHeader = sheet.createRow(currentRowIndex);
                        setXlsCellMessage(rowHeader, font20, 0, context.getString(R.string.oil_sensor_hint, String.valueOf(report.getFields().get("oil_input_num"))), HorizontalAlignment.CENTER);

                        // The two increments leave a blank row between the input hint and the
                        // column names.
                        currentRowIndex++;
                        //cell name table header
                        String[] colNames = context.getResources().getStringArray(R.array.report_oil_sensor_col_header);
                        currentRowIndex++;
                        XSSFRow row = sheet.createRow(currentRowIndex);
                        for (int i = 0; i < colNames.length; ++i) {
                            setXlsCellMessage(row, font12b, i, colNames[i], HorizontalAlignment.CENTER);
                            XSSFCell cell = row.getCell(i);
                            cell.setCellStyle(style);
                        }
                        currentRowIndex++;
                        //rows
                        if(rows.size() != 0) {
                            for (int i = 0; i < rows.size(); ++i) {
                                //the device's first data row, used as its chart's source range start
                                if(i == 0)
                                    pointsSheetStartRow = currentRowIndex;

                                XSSFRow xlsRow = sheet.createRow(currentRowIndex);
                                currentRowIndex++;

                                ReportViewModel.OilSensorRow rowParams = rows.get(i);

                                if (i == 0)
                                    curG = rowParams.getVol();

                                if (rowParams.getEvent() == 2)
                                    curG += rowParams.getEventVol();

                                if (i == rows.size() - 1)
                                    curG -= rowParams.getVol();

                                setXlsCellMessage(xlsRow, font12bl, 0, rowParams.getDate(), HorizontalAlignment.LEFT);
                                setXlsCellMessage(xlsRow, font12bl, 1, rowParams.getTime(), HorizontalAlignment.LEFT);
                                setXlsCellMessage(xlsRow, font12bl, 2, rowParams.getVol(), HorizontalAlignment.LEFT);
                                // This restyles a cell that was just created, so it must follow
                                // the setXlsCellMessage call for the same column.
                                setCellNumericFormat(xlsRow, 2, dataStyle);
                                // Event rows fill columns 3 to 8. Other rows leave column 3
                                // without a cell and put empty text in 4 to 6 and 8, keeping
                                // distance numeric in column 7.
                                if (rowParams.getEvent() != 0)
                                {
                                    setXlsCellMessage(xlsRow, font12bl, 3, (rowParams.getEvent() == 2 ? context.getString(R.string.fuel_hint) : context.getString(R.string.drop_hint)), HorizontalAlignment.LEFT);
                                    setXlsCellMessage(xlsRow, font12bl, 4, rowParams.getEventVol(), HorizontalAlignment.LEFT);
                                    setXlsCellMessage(xlsRow, font12bl, 5, rowParams.getBeforeVol(), HorizontalAlignment.LEFT);
                                    setXlsCellMessage(xlsRow, font12bl, 6, rowParams.getAfterVol(), HorizontalAlignment.LEFT);
                                    setXlsCellMessage(xlsRow, font12bl, 7, rowParams.getDisatance() / 1000.0, HorizontalAlignment.LEFT);
                                    setCellNumericFormat(xlsRow, 7, dataStyle);
                                    setXlsCellMessage(xlsRow, font12bl, 8, rowParams.getAddress(), HorizontalAlignment.LEFT);
                                }
                                else
                                {
                                    setXlsCellMessage(xlsRow, font12bl, 4, "", HorizontalAlignment.LEFT);
                                    setXlsCellMessage(xlsRow, font12bl, 5, "", HorizontalAlignment.LEFT);
                                    setXlsCellMessage(xlsRow, font12bl, 6, "", HorizontalAlignment.LEFT);
                                    setXlsCellMessage(xlsRow, font12bl, 7, rowParams.getDisatance() / 1000.0, HorizontalAlignment.LEFT);
                                    setCellNumericFormat(xlsRow, 7, dataStyle);
                                    setXlsCellMessage(xlsRow, font12bl, 8, "", HorizontalAlignment.LEFT);
                                }
                            }
                        }
                        currentRowIndex++;

                        // The footer quotes the first and last rows and the chart plots the rows,
                        // so a device without rows gets neither, as in the CSV branch.
                        if(rows.size() != 0) {
                            String footItems[] = context.getString(R.string.oil_sensor_footer, String.format("%.2f", rows.get(0).getVol()), String.format("%.2f", rows.get(rows.size()-1).getVol()), rows.get(0).getMetric(), String.format("%.2f", curG), String.format("%.2f", rows.get(rows.size() - 1).getDisatance() / 1000.0)).split("\n");
                            for (String footerItem: footItems)
                            {
                                XSSFRow  row2 = sheet.createRow(currentRowIndex);
                                XSSFCell footerCell = row2.createCell(0);
                                CellStyle style2 = footerCell.getCellStyle();
                                style2.setAlignment(HorizontalAlignment.CENTER);
                                style2.setFont(font12bl);
                                footerCell.setCellStyle(style2);
                                footerCell.setCellValue(footerItem);
                                currentRowIndex++;
                            }

                            XSSFDrawing drawing = sheet.createDrawingPatriarch();
                            // The chart spans columns 0 to 8 and twenty rows, starting two rows below
                            // the footer. After 34 rows are skipped, the next device block starts
                            // below it. For example, a footer ending at row 40 gives a chart on rows
                            // 42 to 62, and the next content starts at row 74.
                            XSSFClientAnchor anchor = drawing.createAnchor(0, 0, 0, 0, 0, currentRowIndex + 2, 8, currentRowIndex + 22);
                            currentRowIndex += 34;

                            XSSFChart chart2Xlsx = drawing.createChart(anchor);
                            chart2Xlsx.getOrCreateLegend().setPosition(LegendPosition.TOP_RIGHT);

                            LineChartData data = chart2Xlsx.getChartDataFactory().createLineChartData();

                            // Use a category axis for the bottom axis.
                            XSSFCategoryAxis bottomAxis = chart2Xlsx.getChartAxisFactory().createCategoryAxis(AxisPosition.BOTTOM);
                            ValueAxis leftAxis = chart2Xlsx.getChartAxisFactory().createValueAxis(AxisPosition.LEFT);
                            // The category axis crosses the value axis at zero.
                            leftAxis.setCrosses(AxisCrosses.AUTO_ZERO);

                            // The series takes x values from column 0 and y values (volume) from
                            // column 2. It covers rows.size() rows from this device's first data
                            // row.
                            ChartDataSource<Number> xs = DataSources.fromNumericCellRange(sheet, new CellRangeAddress(pointsSheetStartRow, pointsSheetStartRow + rows.size() - 1, 0, 0));
                            ChartDataSource<Number> ys1 = DataSources.fromNumericCellRange(sheet, new CellRangeAddress(pointsSheetStartRow, pointsSheetStartRow + rows.size() - 1, 2, 2));

                            data.addSeries(xs, ys1);
                            chart2Xlsx.plot(data, bottomAxis, leftAxis);
                        }

                        // Per-device workbooks are saved and recorded now. A shared workbook is
                        // saved once after the loop.
                        if(report.getSaveReportType() == 1) {
                            saveXlsReport(reportFile, wb);
                            saveReportToDb(report, reportFile, deviceInfo, startDateTime, endDateTime, Tag);
                        }
                    }
                }

                if (report.getFileFormat() == 0)
                {
                    if(report.getSaveReportType() == 1)
                        reportFile = createReportFile(report, filePath, ".pdf", deviceInfo, reportDates, Tag);
                    else if(reportFile == null)
                        reportFile = createReportFile(report, filePath, ".pdf", deviceInfo, reportDates, Tag);

                    // PDF content is written only when the report file exists on disk.
                    if(reportFile != null && reportFile.exists())
                    {
                        try
                        {
                            Font font20l = new Font(bf, 20, Font.BOLD);
                            font20l.setColor(BaseColor.BLACK);
                            Font font12b = new Font(bf, 12, Font.NORMAL);
                            font12b.setColor(BaseColor.BLUE);
                            Font font12bl = new Font(bf, 12, Font.NORMAL);
                            font12bl.setColor(BaseColor.BLACK);
                            Font font16bl = new Font(bf, 16, Font.NORMAL);
                            font12bl.setColor(BaseColor.BLACK);
                            Font font12bu = new Font(bf, 12, Font.BOLD);
                            font12bl.setColor(BaseColor.BLACK);
                            
                            // Pages are A3 landscape. In shared mode the document is opened once,
                            // and every later device appends its title, table, footer and chart to
                            // it.
                            if(report.getSaveReportType() == 1)
                            {
                                Rectangle A3L = PageSize.A3.rotate();
                                document = new Document(A3L);
                                PdfWriter.getInstance(document, new FileOutputStream(reportFile.getAbsoluteFile()));
                                document.open();
                            }
                            else if(document == null) {
                                Rectangle A3L = PageSize.A3.rotate();
                                document = new Document(A3L);
                                PdfWriter.getInstance(document, new FileOutputStream(reportFile.getAbsoluteFile()));
                                document.open();
                            }

                            Paragraph title = new Paragraph(context.getString(R.string.report_oil_header, startDateTime + " - " + endDateTime, deviceInfo.GetDeviceName(), deviceInfo.GetModel(), deviceInfo.getImei()), font20l);
                            title.setAlignment(Paragraph.ALIGN_CENTER);
                            document.add(title);
                            String inputNum = String.valueOf(report.getFields().get("oil_input_num"));
                            String chapText = context.getString(R.string.oil_sensor_hint, inputNum) + "\n\n";
                            Paragraph chapHead = new Paragraph(chapText, font12bl);
                            chapHead.setAlignment(Paragraph.ALIGN_LEFT);
                            document.add(chapHead);

                            String[] colNames = context.getResources().getStringArray(R.array.report_oil_sensor_col_header);
                            // The table wraps cells into rows by column count. Every data row
                            // below adds exactly nine cells (three fixed, six event or blank), so
                            // the header array must hold nine names or the cells drift across
                            // rows.
                            table = new PdfPTable(colNames.length);
                            table.setWidthPercentage(100);

                            for (int i = 0; i < colNames.length; ++i)
                             setCellMessage(font12b, table, colNames[i]);
                            
                            if(rows.size() == 0) {
                            }
                            else {

                                //rows
                                for (int i = 0; i < rows.size(); ++i) {
                                    ReportViewModel.OilSensorRow row = rows.get(i);
                                    if (i == 0)
                                        curG = row.getVol();

                                    if (row.getEvent() == 2)
                                        curG += row.getEventVol();

                                    if (i == rows.size() - 1)
                                        curG -= row.getVol();

                                    setCellMessage(font12bl, table, row.getDate());
                                    setCellMessage(font12bl, table, row.getTime());
                                    setCellMessage(font12bl, table, String.format("%.2f", row.getVol()));
                                    if (row.getEvent() != 0) {
                                        setCellMessage(font12bl, table, (row.getEvent() == 2 ? context.getString(R.string.fuel_hint) : context.getString(R.string.drop_hint)));
                                        setCellMessage(font12bl, table, String.format("%.2f", row.getEventVol()));
                                        setCellMessage(font12bl, table, String.format("%.2f", row.getBeforeVol()));
                                        setCellMessage(font12bl, table, String.format("%.2f", row.getAfterVol()));
                                        setCellMessage(font12bl, table, String.format("%.2f", row.getDisatance() / 1000.0));
                                        setCellMessage(font12bl, table, row.getAddress());
                                    } else {
                                        setCellMessage(font12bl, table, "");
                                        setCellMessage(font12bl, table, "");
                                        setCellMessage(font12bl, table, "");
                                        setCellMessage(font12bl, table, "");
                                        setCellMessage(font12bl, table, String.format("%.2f", row.getDisatance() / 1000.0));
                                        setCellMessage(font12bl, table, "");
                                    }
                                }
                            }

                            document.add(table);

                            // An empty footer for a device without rows, as in the CSV branch.
                            String footText = rows.size() == 0 ? "" : context.getString(R.string.oil_sensor_footer, String.format("%.2f", rows.get(0).getVol()), String.format("%.2f", rows.get(rows.size()-1).getVol()), rows.get(0).getMetric(), String.format("%.2f", curG), String.format("%.2f", rows.get(rows.size() - 1).getDisatance() / 1000.0));
                            Paragraph footHead = new Paragraph(footText, font16bl);
                            document.add(footHead);

                            ChartDrawable graphPdf = new ChartDrawable(context, rows);
                            Bitmap image = graphPdf.getBitmap();

                            // the chart is written to a temporary JPEG, then embedded into the document
                            File file_fe = new File(PreferenceManager.getDefaultSharedPreferences(context).getString("pref_app_folder", ""), "test.jpg");
                            String filePath_fe = "";
                            FileOutputStream fout = null;
                            try {
                                fout = new FileOutputStream(file_fe);
                                if (null != image) {
                                    image.compress(Bitmap.CompressFormat.JPEG, 100, fout);
                                    fout.close();
                                }
                                filePath_fe = file_fe.getAbsolutePath();
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            if (!filePath_fe.isEmpty()) {

                                try
                                {
                                    Image img = Image.getInstance(filePath_fe);
                                    img.setAlignment(Paragraph.ALIGN_CENTER);
                                    document.add(img);
                                } catch (BadElementException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }

                            }

                            // Closing the document flushes the per-device PDF before it is
                            // recorded. Nulling it makes the next device open a new one.
                            if(report.getSaveReportType() == 1)
                            {
                                document.close();
                                saveReportToDb(report, reportFile, deviceInfo, startDateTime, endDateTime, Tag);
                                document = null;
                            }
                        }
                        catch (DocumentException | IOException | NullPointerException e)
                        {
                            e.printStackTrace();
                            Logger.e(Tag, "Error of create pdf document with exception " + e.getMessage(), true);
                        }
                    }
                }
            }

        }

        // In shared mode the single open PDF, workbook or CSV writer is finished only here, after
        // every device has been appended. One file record then covers all devices.
        if(report.getSaveReportType() != 1)
        {
            if(report.getFileFormat() == 0)
            {
                if(document != null && document.isOpen())
                    document.close();
            }

            if(report.getFileFormat() == 2 && wb != null && reportFile != null)
                saveXlsReport(reportFile, wb);

            if(report.getFileFormat() == 1)
            {
                if(osw != null) {
                    try {
                        osw.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            if(reportFile != null) {
              ReportFile rf = new ReportFile();
              rf.setBeginDate(startDateTime);
              rf.setEndDate(endDateTime);
              // The report's own name is preferred; the file name is the fallback when it is
              // empty.
              if(!report.getReportName().isEmpty())
                rf.setReportName(report.getReportName());
              else
                rf.setReportName(reportFile.getName());
              rf.setFilePath(reportFile.getAbsolutePath());
              rf.setAssignedTrackers(getAssignedTrackersImei(context, report.getAssignedTrackers()));
              rf.setReportId(report.getId());
              ReportViewModel.saveReportFile(rf, Tag);
            }

        }

        return false;
    }

    /**
     * Applies the given style and numeric type to a cell that already exists in the row.
     * XSSFRow.getCell returns null for a column never set, so this must run after that column is
     * written.
     */
    public static void setCellNumericFormat(XSSFRow xlsRow, int i, CellStyle dataStyle)
    {
        XSSFCell xlsCell = xlsRow.getCell(i);
        xlsCell.setCellStyle(dataStyle);
        xlsCell.setCellType(CellType.NUMERIC);
    }

    /**
     * Writes an events report in the format from getFileFormat: 0 is PDF, 1 is CSV, 2 is XLSX.
     */
    /**
     * Whether the events row at index ends its device's rows: none follows, or the next one starts
     * another device (both its name and its IMEI differ from the current ones).
     */
    private static boolean isDevicesLastRow(List<ReportViewModel.EventRow> rows, int index, String name, String imei) {
        return index == rows.size() - 1 || !name.equals(rows.get(index + 1).getDeviceName()) && !imei.equals(rows.get(index + 1).getImei());
    }

    public static boolean generateEventsReportFile(Context context, Report report, List<ReportViewModel.EventRow> rows, String reportDates, String startDate, String endDate, String TAG) {
        SharedPreferences s = PreferenceManager.getDefaultSharedPreferences(context);

        // The only path that returns true, and nothing is written on it.
        if(report == null) return true;

        String sheetName = getSheetName(context, report);

        // CP1251 is a single-byte Windows Cyrillic code page. The writer replaces characters
        // outside it with a substitute rather than failing.
        final String FILE_CHARACTER_SET = "CP1251";

        HorizontalAlignment alignLeft = HorizontalAlignment.LEFT;

        Font fontTitle = null;
        Font fontHeadTable = null;
        Font fontBody = null;

        BaseFont baseFont = getBaseFont(report);

        String appFolder = s.getString("pref_app_folder", "");
        String date = "";
        String imei = "";
        String eventDate = "";

        File file = null;

        OutputStreamWriter bufferWriter = null; //for csv file

        Document document = null; //for pdf file

        XSSFWorkbook xlsWorkbook = null; //for xls file
        CellStyle cellStyleNumber = null;
        CellStyle cellStyleBlue = null;
        CellStyle cellStyle = null;
        CellStyle linkStyle = null;
        XSSFFont font = null;
        XSSFFont font2 = null;
        XSSFFont font3 = null;
        XSSFSheet sheet = null;
        XSSFRow drow = null;
        XSSFCell cell = null;
        int row = 0; //current sheet row of xls file
        int index = 0; //index of the event in the list

        boolean createNewDevice = false;
        boolean saveReportToDb = false;


        for (ReportViewModel.EventRow eventRow :
             rows) {
            if(eventRow != null && report != null && report.getReportType() == Report.ReportType.EVENTS) {

                //FORMAT CSV
                if(report.getFileFormat() == 1) {
                    try {
                        if (index == 0) {
                            date = eventRow.getDeviceName();
                            imei = eventRow.getImei();
                            createNewDevice = true;
                        } else if (!date.equals(eventRow.getDeviceName())) {
                            // A new device section starts only when both the device name and the
                            // IMEI differ from the current ones. A change in just one of them
                            // keeps writing into the current device's section.
                            if (!imei.equals(eventRow.getImei())) {
                                date = eventRow.getDeviceName();
                                imei = eventRow.getImei();
                                createNewDevice = true;
                                eventDate = "";
                            }
                        }

                        if(createNewDevice) {
                            // Save type 1 gives each device its own file. Otherwise a single file
                            // for the whole report is created on the first device only and kept
                            // open.
                            if (report.getSaveReportType() == 1) {
                                file = createReportFile(report, appFolder, ".csv", imei, reportDates, TAG);
                                bufferWriter = new OutputStreamWriter(new FileOutputStream(file), FILE_CHARACTER_SET);
                            } else if (file == null && bufferWriter == null) {
                                file = createReportFile(report, appFolder, ".csv", imei, reportDates, TAG);
                                bufferWriter = new OutputStreamWriter(new FileOutputStream(file), FILE_CHARACTER_SET);
                            }
                        }

                        if(createNewDevice || index == 0) {
                            // A device name with exactly one comma is split into two header
                            // arguments. Any other name goes in whole, with an empty second
                            // argument.
                            String[] authorValues = date.split(",");
                            if (authorValues != null && authorValues.length == 2)
                                bufferWriter.append(context.getString(R.string.report_event_header, startDate + " - " + endDate, authorValues[0], authorValues[1], imei).replace("\n", " ") + "\n\n");
                            else
                                bufferWriter.append(context.getString(R.string.report_event_header, startDate + " - " + endDate, date, "", imei).replace("\n", " ") + "\n\n");
                        }

                        String[] columns = context.getResources().getStringArray(R.array.report_events_col_header);

                        if(createNewDevice) {
                            for (int i = 0; i < columns.length; i++) {
                                if(columns[i] == null) continue;
                                // The separator test uses the array position, so no ";" is written
                                // after the last column.
                                bufferWriter.append(columns[i] + (i != (columns.length-1) ? ";" : ""));
                            }
                            bufferWriter.append("\n");

                            createNewDevice = false;
                        }

                        // A date line is written whenever the date differs from the previous
                        // row's, and at each device's first row. Rows must arrive sorted by
                        // device and then date to get one heading per day.
                        if(index == 0 || !eventDate.equals(eventRow.getDate())) {
                            eventDate = eventRow.getDate();
                            bufferWriter.append(context.getString(R.string.geo_zone_date_title, eventDate) + "\n");
                        }

                        String parsedString = Commons.parseTrackerEventCode(context, eventRow.getEvent()) + ";" +
                                eventRow.getDescription() + ";" +
                                eventRow.getTime() + ";";

                        // Newlines are removed so the address cannot split one record across
                        // several lines.
                        if(eventRow.getAddress().isEmpty()) parsedString += ";";
                        else parsedString += eventRow.getAddress().replace("\n", "") + ";";

                        // Written only when both coordinates are nonzero, so a point with either
                        // coordinate exactly 0 gets an empty field. The pair is joined with a
                        // space because ";" is the field separator.
                        if(eventRow.getLatitude() != 0 && eventRow.getLongitude() != 0) parsedString += eventRow.getLatitude() + " " + eventRow.getLongitude() + ";";
                        else parsedString += ";";
                        // The link is the last field, so no separator follows it.
                        if(!eventRow.getLink().isEmpty()) parsedString += eventRow.getLink();

                        bufferWriter.append(parsedString + "\n");

                        // In per-device mode the file is closed and recorded after the device's
                        // last row: the next row starts another device, or none follows. The
                        // writer is then dropped, and the next device opens a fresh one.
                        saveReportToDb = isDevicesLastRow(rows, index, date, imei);
                        if(report.getSaveReportType() == 1 && saveReportToDb) {
                            bufferWriter.close();
                            bufferWriter = null;

                            saveReportToDb(report, file, imei, startDate, endDate, TAG);
                            saveReportToDb = false;
                        }
                    } catch (IOException e) {
                        // A write failure is only printed. The loop goes on, and later rows may
                        // still reach the same writer.
                        e.printStackTrace();
                    }
                }

                //FORMAT EXCEL
                if(report.getFileFormat() == 2) {
                    if (index == 0) {
                        date = eventRow.getDeviceName();
                        imei = eventRow.getImei();
                        createNewDevice = true;
                    } else if (!date.equals(eventRow.getDeviceName())) {
                        if (!imei.equals(eventRow.getImei())) {
                            date = eventRow.getDeviceName();
                            imei = eventRow.getImei();
                            createNewDevice = true;
                            eventDate = "";
                        }
                    }

                    if(createNewDevice) {
                        //create file
                        if (report.getSaveReportType() == 1) {
                            // In per-device mode the sheet is named after the report type. The
                            // shared file uses the name from getSheetName.
                            file = createReportFile(report, appFolder, ".xlsx", imei, reportDates, TAG);

                            xlsWorkbook = new XSSFWorkbook();
                            sheet = xlsWorkbook.createSheet(report.getReportTypeToString(context));

                            sheet.setDefaultColumnWidth(30);

                        } else if(file == null && xlsWorkbook == null) {
                            file = createReportFile(report, appFolder, ".xlsx", imei, reportDates, TAG);

                            xlsWorkbook = new XSSFWorkbook();
                            sheet = xlsWorkbook.createSheet(sheetName);

                            sheet.setDefaultColumnWidth(30);
                        }
                    }

                    // Fonts and styles are created again for every row, so each event adds three
                    // fonts and four cell styles to the workbook.
                    if(xlsWorkbook != null && sheet != null) {
                        font = xlsWorkbook.createFont();
                        font.setFontName("Calibri");
                        font.setFontHeightInPoints((short) 16);
                        font.setColor( IndexedColors.BLACK.getIndex() );

                        font2 = xlsWorkbook.createFont();
                        font2.setFontName("Calibri");
                        font2.setFontHeightInPoints((short) 12);
                        font2.setColor( IndexedColors.BLUE.getIndex() );

                        font3 = xlsWorkbook.createFont();
                        font3.setFontName("Calibri");
                        font3.setFontHeightInPoints((short) 12);
                        font3.setColor( IndexedColors.BLACK.getIndex() );

                        DataFormat format = xlsWorkbook.createDataFormat();

                        cellStyleNumber = xlsWorkbook.createCellStyle();
                        cellStyleNumber.setDataFormat(format.getFormat("0.00"));
                        cellStyleNumber.setFont(font3);

                        cellStyleBlue = xlsWorkbook.createCellStyle();
                        cellStyleBlue.setFont(font2);
                        cellStyleBlue.setAlignment(HorizontalAlignment.CENTER);

                        cellStyle = xlsWorkbook.createCellStyle();
                        cellStyle.setFont(font);
                        cellStyle.setAlignment(HorizontalAlignment.CENTER);

                        linkStyle = xlsWorkbook.createCellStyle();
                        linkStyle.setFont(font2);
                        linkStyle.setAlignment(HorizontalAlignment.LEFT);

                        if(createNewDevice) {
                            String[] authorValues = date.split(",");
                            if (authorValues != null && authorValues.length == 2) {
                                String[] header = context.getString(R.string.report_event_header, startDate + " - " + endDate, authorValues[0], authorValues[1], imei).split("\n");
                                for (String headerStr : header) {
                                    drow = sheet.createRow(row++);

                                    // Each header line gets its own row, with the text centered in
                                    // column 4.
                                    setXlsCellMessage(drow, font, 4, headerStr, HorizontalAlignment.CENTER);
                                    drow.getCell(4).setCellStyle(cellStyle);
                                }
                            } else {
                                String[] header = context.getString(R.string.report_event_header, startDate + " - " + endDate, date, "", imei).split("\n");
                                for (String headerStr : header) {
                                    drow = sheet.createRow(row++);

                                    setXlsCellMessage(drow, font, 4, headerStr, HorizontalAlignment.CENTER);
                                    drow.getCell(4).setCellStyle(cellStyle);
                                }
                            }
                        }

                        String[] columns = context.getResources().getStringArray(R.array.report_events_col_header);

                        if(createNewDevice) {
                            //leave one empty row before the column headers
                            row++;

                            drow = sheet.createRow(row++);

                            int setCell = 0;
                            for (int j = 0; j < columns.length; j++) {
                                if (columns[j] == null) continue;

                                // Null headers are skipped and the rest go into consecutive cells,
                                // so the header row has no gaps.
                                setXlsCellMessage(drow, font2, setCell++, columns[j], HorizontalAlignment.CENTER);
                                drow.getCell(setCell - 1).setCellStyle(cellStyleBlue);
                            }
                            createNewDevice = false;
                        }

                        if(index == 0 || !eventDate.equals(eventRow.getDate())) {
                            int rr = row;
                            eventDate = eventRow.getDate();
                            drow = sheet.createRow(row++);
                            cell = drow.createCell(0);
                            // A new cell has no style of its own, so POI returns the workbook's
                            // default style. Setting its font and alignment therefore changes
                            // every cell that still uses that default.
                            XSSFCellStyle style = cell.getCellStyle();

                            style.setFont(font3);
                            style.setAlignment(HorizontalAlignment.CENTER);

                            cell.setCellStyle(style);
                            cell.setCellValue(context.getString(R.string.geo_zone_date_title, eventDate));

                            // Merges from column 0 through columns.length inclusive, one cell more
                            // than the header count. With six headers the date row spans A to G.
                            sheet.addMergedRegion(new CellRangeAddress(rr, rr, 0, columns.length));
                        }

                        drow = sheet.createRow(row++);

                        setXlsCellMessage(drow, font3, 0, Commons.parseTrackerEventCode(context, eventRow.getEvent()), alignLeft);
                        setXlsCellMessage(drow, font3, 1, eventRow.getDescription(), alignLeft);
                        setXlsCellMessage(drow, font3, 2, eventRow.getTime(), alignLeft);
                        if(!eventRow.getAddress().isEmpty()) setXlsCellMessage(drow, font3, 3, eventRow.getAddress(), alignLeft);
                        else setXlsCellMessage(drow, font3, 3, "", alignLeft);
                        // Same nonzero rule as the CSV branch. Here ";" can join the pair because
                        // each value sits in its own cell.
                        if (eventRow.getLatitude() != 0 && eventRow.getLongitude() != 0)
                            setXlsCellMessage(drow, font3, 4, eventRow.getLatitude() + ";" + eventRow.getLongitude(), alignLeft);
                        else setXlsCellMessage(drow, font3, 4, "", alignLeft);
                        if(!eventRow.getLink().isEmpty()) {
                            cell = drow.createCell(5);
                            cell.setCellStyle(linkStyle);

                            CreationHelper createHelper = xlsWorkbook.getCreationHelper();
                            Hyperlink link = createHelper.createHyperlink(HyperlinkType.URL);
                            link.setAddress(eventRow.getLink());
                            link.setLabel(eventRow.getLink());
                            cell.setHyperlink(link);
                            cell.setCellValue(eventRow.getLink());
                        } else setXlsCellMessage(drow, font3, 5, "", alignLeft);

                        // As in the CSV branch, after the device's last row.
                        saveReportToDb = isDevicesLastRow(rows, index, date, imei);
                        if(report.getSaveReportType() == 1 && saveReportToDb) {
                            // The workbook is written to the current device's file before that
                            // file is recorded.
                            saveXlsReport(file, xlsWorkbook);
                            saveReportToDb(report, file, imei, startDate, endDate, TAG);
                            saveReportToDb = false;
                        }
                    }
                }

                //FORMAT PDF
                if(report.getFileFormat() == 0) {
                    if (index == 0) {
                        date = eventRow.getDeviceName();
                        imei = eventRow.getImei();
                        createNewDevice = true;
                    } else if (!date.equals(eventRow.getDeviceName())) {
                        if (!imei.equals(eventRow.getImei())) {
                            date = eventRow.getDeviceName();
                            imei = eventRow.getImei();
                            createNewDevice = true;
                            eventDate = "";
                        }
                    }

                    if(createNewDevice) {
                        //create file
                        if (report.getSaveReportType() == 1) {
                            // eventRow.getImei() equals imei here, because imei was just updated
                            // from this row.
                            file = createReportFile(report, appFolder, ".pdf", eventRow.getImei(), reportDates, TAG);
                        } else if(file == null) {
                            file = createReportFile(report, appFolder, ".pdf", eventRow.getImei(), reportDates, TAG);
                        }
                    }

                    // PDF output happens only when the report file exists on disk. Otherwise the
                    // row is skipped without any log.
                    if(file != null && file.exists()) {
                        try {
                            fontTitle = new Font(baseFont, 20, Font.BOLD);
                            fontTitle.setColor(BaseColor.BLACK);
                            fontHeadTable = new Font(baseFont, 12, Font.NORMAL);
                            fontHeadTable.setColor(BaseColor.BLUE);
                            fontBody = new Font(baseFont, 12, Font.BOLDITALIC);
                            fontBody.setColor(BaseColor.DARK_GRAY);
                            Font fontBody2 = new Font(baseFont, 12, Font.NORMAL);
                            fontBody2.setColor(BaseColor.BLACK);


                            //Create document page
                            if(report.getSaveReportType() == 1 && createNewDevice) {
                                // A3 landscape gives the columns room. In per-device mode each
                                // device's document is opened at its first row and closed after its
                                // last. In shared mode it is opened once and stays open until after
                                // the loop.
                                document = new Document(PageSize.A3.rotate());
                                PdfWriter.getInstance(document, new FileOutputStream(file.getAbsoluteFile())); //Write page
                                document.open(); //Open document page
                            } else if(document == null) {
                                document = new Document(PageSize.A3.rotate());
                                PdfWriter.getInstance(document, new FileOutputStream(file.getAbsoluteFile())); //Write page
                                document.open(); //Open document page
                            }

                            String[] columns = context.getResources().getStringArray(R.array.report_events_col_header);

                            if(createNewDevice) {

                                String[] authorValues = date.split(",");
                                if (authorValues != null && authorValues.length == 2) {
                                    Paragraph title = new Paragraph(context.getString(R.string.report_event_header, startDate + " - " + endDate, authorValues[0], authorValues[1], imei), fontTitle);
                                    title.setAlignment(Element.ALIGN_CENTER);
                                    document.add(title);
                                } else {
                                    Paragraph title = new Paragraph(context.getString(R.string.report_event_header, startDate + " - " + endDate, date, "", imei), fontTitle);
                                    title.setAlignment(Element.ALIGN_CENTER);
                                    document.add(title);
                                }
                            }

                            // Every event builds its own table and adds it to the document. An
                            // event adds six data cells, so it fills exactly one table row only
                            // when the header array has six entries.
                            PdfPTable dTable = new PdfPTable(columns.length); //create table from columns counts
                            dTable.setWidthPercentage(100);

                            if(createNewDevice) {
                                for (int j = 0; j < columns.length; j++) {
                                    if (columns[j] == null) continue;

                                    setCellMessage(fontHeadTable, dTable, columns[j]);
                                }

                                createNewDevice = false;
                            }

                            if(index == 0 || !eventDate.equals(eventRow.getDate())) {
                                eventDate = eventRow.getDate();
                                PdfPCell dCell = new PdfPCell();
                                Paragraph paragraph = new Paragraph(context.getString(R.string.geo_zone_date_title, eventDate), fontBody);
                                paragraph.setAlignment(Element.ALIGN_LEFT);
                                dCell.setPaddingBottom(10f);
                                dCell.addElement(paragraph);
                                dCell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
                                // Spans all columns, so the date takes a full table row above the
                                // events.
                                dCell.setColspan(columns.length);
                                dTable.addCell(dCell);
                            }

                            setCellMessage(fontBody2, dTable, Commons.parseTrackerEventCode(context, eventRow.getEvent()));
                            setCellMessage(fontBody2, dTable, eventRow.getDescription());
                            setCellMessage(fontBody2, dTable, eventRow.getTime());
                            if(eventRow.getAddress().isEmpty()) setCellMessage(fontBody2, dTable, "");
                            else setCellMessage(fontBody2, dTable, eventRow.getAddress().replace("\n", ""));

                            if(eventRow.getLatitude() != 0 && eventRow.getLongitude() != 0) setCellMessage(fontBody2, dTable, eventRow.getLatitude() + ";" + eventRow.getLongitude());
                            else setCellMessage(fontBody2, dTable, "");

                            if(eventRow.getLink().isEmpty()) setCellMessage(fontBody2, dTable, "");
                            else {
                                Anchor link = new Anchor(eventRow.getLink(), fontHeadTable);
                                link.setReference(eventRow.getLink());

                                PdfPCell dCell = new PdfPCell();
                                Paragraph p = new Paragraph();
                                p.setAlignment(Element.ALIGN_LEFT);
                                p.add(link);
                                dCell.setPaddingBottom(10f);
                                dCell.addElement(p);
                                dCell.setPaddingBottom(10f);
                                dCell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
                                dTable.addCell(dCell);
                            }

                            document.add(dTable);

                            // As in the CSV branch, after the device's last row.
                            saveReportToDb = isDevicesLastRow(rows, index, date, imei);
                            if(report.getSaveReportType() == 1 && saveReportToDb) {
                                document.close();
                                document = null;
                                saveReportToDb(report, file, imei, startDate, endDate, TAG);
                                saveReportToDb = false;
                            }
                        } catch (DocumentException | IOException | NullPointerException e) {
                            e.printStackTrace();
                            Logger.e(TAG, "Error of create pdf document with exception " + e.getMessage(), true);
                        }
                    }
                }
            }

            index++;
        }

        // In shared mode the single file is finished once here. It is recorded with the IMEIs of
        // all trackers assigned to the report, not just the devices seen in rows.
        if(report.getSaveReportType() != 1) {
            if(report.getFileFormat() == 0 && document != null) {
                if(document.isOpen()) document.close();
            }
            if(report.getFileFormat() == 2 && xlsWorkbook != null && file != null) saveXlsReport(file, xlsWorkbook);
            if(report.getFileFormat() == 1 && bufferWriter != null) {
                try {
                    bufferWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if(file != null) {
                ReportFile reportFile = new ReportFile();
                reportFile.setBeginDate(startDate);
                reportFile.setEndDate(endDate);

                // An empty report name falls back to the file name.
                if(!report.getReportName().isEmpty()) reportFile.setReportName(report.getReportName());
                else reportFile.setReportName(file.getName());

                reportFile.setFilePath(file.getAbsolutePath());
                reportFile.setAssignedTrackers(getAssignedTrackersImei(context, report.getAssignedTrackers()));
                reportFile.setReportId(report.getId());

                ReportViewModel.saveReportFile(reportFile, TAG);
            }
        }

        // Returns false whenever a report was given, even if some or all output failed.
        return false;
    }

    /**
     * Records one report file in the database under a single tracker IMEI. A null file records
     * nothing. The name falls back to the file name when the report has none.
     */
    public static void saveReportToDb(Report report, File file, String imei, String startDateString, String endDateString, String TAG) {
        //save file report info to database
        if(file != null) {
            ReportFile reportFile = new ReportFile();
            reportFile.setBeginDate(startDateString);
            reportFile.setEndDate(endDateString);

            if(!report.getReportName().isEmpty()) reportFile.setReportName(report.getReportName());
            else reportFile.setReportName(file.getName());

            reportFile.setFilePath(file.getAbsolutePath());
            reportFile.getAssignedTrackers().add(imei);
            reportFile.setReportId(report.getId());

            ReportViewModel.saveReportFile(reportFile, TAG);
        }
    }
}
