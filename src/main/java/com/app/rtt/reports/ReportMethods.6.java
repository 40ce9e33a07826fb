package com.app.rtt.reports;

import android.content.Context;

import androidx.preference.PreferenceManager;
import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.DeviceModel;
import com.app.rtt.viewer.R;
import com.google.gson.Gson;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.pdf.BaseFont;
import com.lib.customtools.WebApi;
import com.lib.logger.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRow;

public class ReportMethods {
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
}
