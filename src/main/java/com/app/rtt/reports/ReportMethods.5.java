package com.app.rtt.reports;

import android.content.Context;

import androidx.preference.PreferenceManager;
import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.DeviceModel;
import com.google.gson.Gson;
import com.lib.customtools.WebApi;
import com.lib.logger.Logger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ReportMethods {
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
                                break;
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
            ReportViewModel.GeoReportFailure geoReportFailure = new ReportViewModel.GeoReportFailure(1, report, tracksToGenerate);
            return geoReportFailure;
        }
    }

    public static boolean isInRadius(ReportViewModel.StatRow statRow, DeviceModel model) {
        // The stored radius is scaled by 1000 before it is compared with distanceBetween. For
        // example, radius 1 gives 1000, and a point at exactly that distance counts as inside.
        float _rad = (float) statRow.getRadius() * 1000f;
        return (statRow != null && model != null && ReportViewModel.distanceBetween(model, statRow.getLatitude(), statRow.getLongitude()) <= _rad);
    }
}
