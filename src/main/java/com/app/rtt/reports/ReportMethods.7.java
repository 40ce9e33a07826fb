package com.app.rtt.reports;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;
import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;
import com.google.gson.Gson;
import com.itextpdf.text.Anchor;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Font;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;
import com.lib.customtools.WebApi;
import com.lib.logger.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.common.usermodel.HyperlinkType;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONException;

public class ReportMethods {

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
            Commons.DeviceInfo info = (Commons.DeviceInfo) entry.getKey();
            List<ReportViewModel.StatRow> rows = (List<ReportViewModel.StatRow>) entry.getValue();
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
        Set<String> finalI = new HashSet<>();
        if(devInfo != null){
            for (Commons.DeviceInfo info : devInfo) {
                if(hideCodes.contains(info.GetHideCode())){
                    finalI.add(info.getImei());
                }
            }
        }
        // An empty result means nothing was resolved, so the hide codes are passed through as they
        // are.
        if(finalI.size() == 0)
            finalI = hideCodes;
        return finalI;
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

}
