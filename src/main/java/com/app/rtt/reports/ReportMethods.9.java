package com.app.rtt.reports;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;
import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;
import com.itextpdf.text.Anchor;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.common.usermodel.HyperlinkType;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Static helpers that write movement and oil reports as CSV, XLSX or PDF. The file format codes
 * are 0 for PDF, 1 for CSV and 2 for XLSX. A save type of 1 gives one file per device; any other
 * save type writes all devices into one shared file.
 */
public class ReportMethods {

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
                                bw.append(listMovementRows.get(i).getEventType() == 0 ? context.getString(R.string.device_motion_total_1) : context.getString(R.string.device_motion_total_0) + ";");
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


}
