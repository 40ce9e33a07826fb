package com.app.rtt.reports;

import android.content.Context;

import androidx.preference.PreferenceManager;
import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.DeviceModel;
import com.lib.customtools.WebApi;
import com.lib.logger.Logger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ReportMethods {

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
}
