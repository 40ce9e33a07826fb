package com.app.rtt.reports;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.app.rtt.Geofences.GeoZone;
import com.app.rtt.reports.ReportViewModel.GeoRow;
import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.DeviceModel;
import com.lib.customtools.WebApi;
import com.lib.logger.Logger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class ReportMethods {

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
                    // The last entry in trackerZonesList with at least one available zone is used.
                    // Later entries replace earlier ones.
                    if (trackerZonesList != null && trackerZonesList.size() != 0) {
                        for (ReportViewModel.TrackerZones zones : trackerZonesList) {
                            if (zones != null && zones.getZones() != null && (zones.getZones().getZone1().isAvailabe() ||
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
}
