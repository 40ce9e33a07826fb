package com.app.rtt.reports;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import androidx.preference.PreferenceManager;
import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;
import com.github.mikephil.charting.charts.LineChart;
import com.itextpdf.text.BadElementException;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;
import com.lib.logger.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.charts.AxisCrosses;
import org.apache.poi.ss.usermodel.charts.AxisPosition;
import org.apache.poi.ss.usermodel.charts.ChartDataSource;
import org.apache.poi.ss.usermodel.charts.DataSources;
import org.apache.poi.ss.usermodel.charts.LegendPosition;
import org.apache.poi.ss.usermodel.charts.LineChartData;
import org.apache.poi.ss.usermodel.charts.ValueAxis;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFChart;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFDrawing;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xssf.usermodel.charts.XSSFCategoryAxis;

public class ReportMethods {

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
                        String[] colNames = context.getResources().getStringArray(R.array.report_oil_col_header);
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
                                //first data row, used as the chart's source range start
                                if(pointsSheetStartRow == -1)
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
                        // column 2. It covers rows.size() rows from the first data row written in
                        // this call.
                        ChartDataSource<Number> xs = DataSources.fromNumericCellRange(sheet, new CellRangeAddress(pointsSheetStartRow, pointsSheetStartRow + rows.size() - 1, 0, 0));
                        ChartDataSource<Number> ys1 = DataSources.fromNumericCellRange(sheet, new CellRangeAddress(pointsSheetStartRow, pointsSheetStartRow + rows.size() - 1, 2, 2));

                        data.addSeries(xs, ys1);
                        chart2Xlsx.plot(data, bottomAxis, leftAxis);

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

                            String footText = context.getString(R.string.oil_sensor_footer, String.format("%.2f", rows.get(0).getVol()), String.format("%.2f", rows.get(rows.size()-1).getVol()), rows.get(0).getMetric(), String.format("%.2f", curG), String.format("%.2f", rows.get(rows.size() - 1).getDisatance() / 1000.0));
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

}
