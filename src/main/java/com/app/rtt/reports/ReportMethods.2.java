package com.app.rtt.reports;

import android.content.Context;

import androidx.preference.PreferenceManager;
import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.DeviceModel;
import com.lib.customtools.WebApi;
import com.lib.logger.Logger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportMethods {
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
                            int first_point = last_index;

                            // The scan runs from the end to find the last point with a non-zero
                            // fuel value. The forward pass below stops at that index, so trailing
                            // zero readings are never processed. If none is found, first_point
                            // keeps the previous track's index, which is 0 for the first track.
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

                                        currentRow.setMetric(metric);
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
}
