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
import com.lib.logger.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.common.usermodel.HyperlinkType;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFHyperlink;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Static helpers that turn report rows into report files.
 */
public class ReportMethods {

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
                                                        XSSFHyperlink link = (XSSFHyperlink) xlsfile.getCreationHelper().createHyperlink(HyperlinkType.URL);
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

}
