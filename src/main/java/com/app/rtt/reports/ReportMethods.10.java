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
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Builds the moto-hours report as PDF (file format 0), CSV (1) or XLSX (2). With save type 1 each
 * device gets its own file and its own database entry. Any other save type writes all devices into
 * one shared file, which is finished after the loop.
 */
public class ReportMethods {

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

}
