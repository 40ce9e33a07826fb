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
import java.util.List;

import org.apache.poi.common.usermodel.HyperlinkType;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ReportMethods {

    /**
     * Writes an events report in the format from getFileFormat: 0 is PDF, 1 is CSV, 2 is XLSX.
     */
    public static boolean generateEventsReportFile(Context context, Report report, List<ReportViewModel.EventRow> rows, String reportDates, String startDate, String endDate, String TAG) {
        SharedPreferences s = PreferenceManager.getDefaultSharedPreferences(context);

        // The only path that returns true, and nothing is written on it.
        if(report == null) return true;

        String sheetName = getSheetName(context, report);

        // CP1251 is a single-byte Windows Cyrillic code page. The writer replaces characters
        // outside it with a substitute rather than failing.
        final String FILE_CHARACTER_SET = "CP1251";

        HorizontalAlignment alignLeft = HorizontalAlignment.LEFT;

        Font fontTitle = null;
        Font fontHeadTable = null;
        Font fontBody = null;

        BaseFont baseFont = getBaseFont(report);

        String appFolder = s.getString("pref_app_folder", "");
        String date = "";
        String imei = "";
        String eventDate = "";

        File file = null;

        OutputStreamWriter bufferWriter = null; //for csv file

        Document document = null; //for pdf file

        XSSFWorkbook xlsWorkbook = null; //for xls file
        CellStyle cellStyleNumber = null;
        CellStyle cellStyleBlue = null;
        CellStyle cellStyle = null;
        CellStyle linkStyle = null;
        XSSFFont font = null;
        XSSFFont font2 = null;
        XSSFFont font3 = null;
        XSSFSheet sheet = null;
        XSSFRow drow = null;
        XSSFCell cell = null;
        int row = 0; //current sheet row of xls file
        int index = 0; //index of the event in the list

        boolean createNewDevice = false;
        boolean saveReportToDb = false;


        for (ReportViewModel.EventRow eventRow :
             rows) {
            if(eventRow != null && report != null && report.getReportType() == Report.ReportType.EVENTS) {

                //FORMAT CSV
                if(report.getFileFormat() == 1) {
                    try {
                        if (index == 0) {
                            date = eventRow.getDeviceName();
                            imei = eventRow.getImei();
                            createNewDevice = true;
                        } else if (!date.equals(eventRow.getDeviceName())) {
                            // A new device section starts only when both the device name and the
                            // IMEI differ from the current ones. A change in just one of them
                            // keeps writing into the current device's section.
                            if (!imei.equals(eventRow.getImei())) {
                                date = eventRow.getDeviceName();
                                imei = eventRow.getImei();
                                createNewDevice = true;
                                // Raised only on a device change after the first row, never for
                                // the first device, so this flag never passes the first device's
                                // file to saveReportToDb.
                                saveReportToDb = true;
                            }
                        }

                        if(createNewDevice) {
                            // Save type 1 gives each device its own file. Otherwise a single file
                            // for the whole report is created on the first device only and kept
                            // open.
                            if (report.getSaveReportType() == 1) {
                                file = createReportFile(report, appFolder, ".csv", imei, reportDates, TAG);
                                bufferWriter = new OutputStreamWriter(new FileOutputStream(file), FILE_CHARACTER_SET);
                            } else if (file == null && bufferWriter == null) {
                                file = createReportFile(report, appFolder, ".csv", imei, reportDates, TAG);
                                bufferWriter = new OutputStreamWriter(new FileOutputStream(file), FILE_CHARACTER_SET);
                            }
                        }

                        if(createNewDevice || index == 0) {
                            // A device name with exactly one comma is split into two header
                            // arguments. Any other name goes in whole, with an empty second
                            // argument.
                            String[] authorValues = date.split(",");
                            if (authorValues != null && authorValues.length == 2)
                                bufferWriter.append(context.getString(R.string.report_event_header, startDate + " - " + endDate, authorValues[0], authorValues[1], imei).replace("\n", " ") + "\n\n");
                            else
                                bufferWriter.append(context.getString(R.string.report_event_header, startDate + " - " + endDate, date, "", imei).replace("\n", " ") + "\n\n");
                        }

                        String[] columns = context.getResources().getStringArray(R.array.report_events_col_header);

                        if(createNewDevice) {
                            for (int i = 0; i < columns.length; i++) {
                                if(columns[i] == null) continue;
                                // The separator test uses the array position, so no ";" is written
                                // after the last column.
                                bufferWriter.append(columns[i] + (i != (columns.length-1) ? ";" : ""));
                            }
                            bufferWriter.append("\n");

                            createNewDevice = false;
                        }

                        // A date line is written whenever the date differs from the previous
                        // row's. Rows must arrive sorted by device and then date to get one
                        // heading per day.
                        if(index == 0 || !eventDate.equals(eventRow.getDate())) {
                            eventDate = eventRow.getDate();
                            bufferWriter.append(context.getString(R.string.geo_zone_date_title, eventDate) + "\n");
                        }

                        String parsedString = Commons.parseTrackerEventCode(context, eventRow.getEvent()) + ";" +
                                eventRow.getDescription() + ";" +
                                eventRow.getTime() + ";";

                        // Newlines are removed so the address cannot split one record across
                        // several lines.
                        if(eventRow.getAddress().isEmpty()) parsedString += ";";
                        else parsedString += eventRow.getAddress().replace("\n", "") + ";";

                        // Written only when both coordinates are nonzero, so a point with either
                        // coordinate exactly 0 gets an empty field. The pair is joined with a
                        // space because ";" is the field separator.
                        if(eventRow.getLatitude() != 0 && eventRow.getLongitude() != 0) parsedString += eventRow.getLatitude() + " " + eventRow.getLongitude() + ";";
                        else parsedString += ";";
                        // The link is the last field, so no separator follows it.
                        if(!eventRow.getLink().isEmpty()) parsedString += eventRow.getLink();

                        bufferWriter.append(parsedString + "\n");

                        // In per-device mode the file is closed and recorded right after the row
                        // that started the new device. The writer is then dropped, and the next
                        // device change opens a fresh one.
                        if(report.getSaveReportType() == 1 && saveReportToDb) {
                            bufferWriter.close();
                            bufferWriter = null;

                            saveReportToDb(report, file, imei, startDate, endDate, TAG);
                            saveReportToDb = false;
                        }
                    } catch (IOException e) {
                        // A write failure is only printed. The loop goes on, and later rows may
                        // still reach the same writer.
                        e.printStackTrace();
                    }
                }

                //FORMAT EXCEL
                if(report.getFileFormat() == 2) {
                    if (index == 0) {
                        date = eventRow.getDeviceName();
                        imei = eventRow.getImei();
                        createNewDevice = true;
                    } else if (!date.equals(eventRow.getDeviceName())) {
                        if (!imei.equals(eventRow.getImei())) {
                            date = eventRow.getDeviceName();
                            imei = eventRow.getImei();
                            createNewDevice = true;
                            saveReportToDb = true;
                        }
                    }

                    if(createNewDevice) {
                        //create file
                        if (report.getSaveReportType() == 1) {
                            // In per-device mode the sheet is named after the report type. The
                            // shared file uses the name from getSheetName.
                            file = createReportFile(report, appFolder, ".xlsx", imei, reportDates, TAG);

                            xlsWorkbook = new XSSFWorkbook();
                            sheet = xlsWorkbook.createSheet(report.getReportTypeToString(context));

                            sheet.setDefaultColumnWidth(30);

                        } else if(file == null && xlsWorkbook == null) {
                            file = createReportFile(report, appFolder, ".xlsx", imei, reportDates, TAG);

                            xlsWorkbook = new XSSFWorkbook();
                            sheet = xlsWorkbook.createSheet(sheetName);

                            sheet.setDefaultColumnWidth(30);
                        }
                    }

                    // Fonts and styles are created again for every row, so each event adds three
                    // fonts and four cell styles to the workbook.
                    if(xlsWorkbook != null && sheet != null) {
                        font = xlsWorkbook.createFont();
                        font.setFontName("Calibri");
                        font.setFontHeightInPoints((short) 16);
                        font.setColor( IndexedColors.BLACK.getIndex() );

                        font2 = xlsWorkbook.createFont();
                        font2.setFontName("Calibri");
                        font2.setFontHeightInPoints((short) 12);
                        font2.setColor( IndexedColors.BLUE.getIndex() );

                        font3 = xlsWorkbook.createFont();
                        font3.setFontName("Calibri");
                        font3.setFontHeightInPoints((short) 12);
                        font3.setColor( IndexedColors.BLACK.getIndex() );

                        DataFormat format = xlsWorkbook.createDataFormat();

                        cellStyleNumber = xlsWorkbook.createCellStyle();
                        cellStyleNumber.setDataFormat(format.getFormat("0.00"));
                        cellStyleNumber.setFont(font3);

                        cellStyleBlue = xlsWorkbook.createCellStyle();
                        cellStyleBlue.setFont(font2);
                        cellStyleBlue.setAlignment(HorizontalAlignment.CENTER);

                        cellStyle = xlsWorkbook.createCellStyle();
                        cellStyle.setFont(font);
                        cellStyle.setAlignment(HorizontalAlignment.CENTER);

                        linkStyle = xlsWorkbook.createCellStyle();
                        linkStyle.setFont(font2);
                        linkStyle.setAlignment(HorizontalAlignment.LEFT);

                        if(createNewDevice) {
                            String[] authorValues = date.split(",");
                            if (authorValues != null && authorValues.length == 2) {
                                String[] header = context.getString(R.string.report_event_header, startDate + " - " + endDate, authorValues[0], authorValues[1], imei).split("\n");
                                for (String headerStr : header) {
                                    drow = sheet.createRow(row++);

                                    // Each header line gets its own row, with the text centered in
                                    // column 4.
                                    setXlsCellMessage(drow, font, 4, headerStr, HorizontalAlignment.CENTER);
                                    drow.getCell(4).setCellStyle(cellStyle);
                                }
                            } else {
                                String[] header = context.getString(R.string.report_event_header, startDate + " - " + endDate, date, "", imei).split("\n");
                                for (String headerStr : header) {
                                    drow = sheet.createRow(row++);

                                    setXlsCellMessage(drow, font, 4, headerStr, HorizontalAlignment.CENTER);
                                    drow.getCell(4).setCellStyle(cellStyle);
                                }
                            }
                        }

                        String[] columns = context.getResources().getStringArray(R.array.report_events_col_header);

                        if(createNewDevice) {
                            //leave one empty row before the column headers
                            row++;

                            drow = sheet.createRow(row++);

                            int setCell = 0;
                            for (int j = 0; j < columns.length; j++) {
                                if (columns[j] == null) continue;

                                // Null headers are skipped and the rest go into consecutive cells,
                                // so the header row has no gaps.
                                setXlsCellMessage(drow, font2, setCell++, columns[j], HorizontalAlignment.CENTER);
                                drow.getCell(setCell - 1).setCellStyle(cellStyleBlue);
                            }
                            createNewDevice = false;
                        }

                        if(index == 0 || !eventDate.equals(eventRow.getDate())) {
                            int rr = row;
                            eventDate = eventRow.getDate();
                            drow = sheet.createRow(row++);
                            cell = drow.createCell(0);
                            // A new cell has no style of its own, so POI returns the workbook's
                            // default style. Setting its font and alignment therefore changes
                            // every cell that still uses that default.
                            XSSFCellStyle style = cell.getCellStyle();

                            style.setFont(font3);
                            style.setAlignment(HorizontalAlignment.CENTER);

                            cell.setCellStyle(style);
                            cell.setCellValue(context.getString(R.string.geo_zone_date_title, eventDate));

                            // Merges from column 0 through columns.length inclusive, one cell more
                            // than the header count. With six headers the date row spans A to G.
                            sheet.addMergedRegion(new CellRangeAddress(rr, rr, 0, columns.length));
                        }

                        drow = sheet.createRow(row++);

                        setXlsCellMessage(drow, font3, 0, Commons.parseTrackerEventCode(context, eventRow.getEvent()), alignLeft);
                        setXlsCellMessage(drow, font3, 1, eventRow.getDescription(), alignLeft);
                        setXlsCellMessage(drow, font3, 2, eventRow.getTime(), alignLeft);
                        if(!eventRow.getAddress().isEmpty()) setXlsCellMessage(drow, font3, 3, eventRow.getAddress(), alignLeft);
                        else setXlsCellMessage(drow, font3, 3, "", alignLeft);
                        // Same nonzero rule as the CSV branch. Here ";" can join the pair because
                        // each value sits in its own cell.
                        if (eventRow.getLatitude() != 0 && eventRow.getLongitude() != 0)
                            setXlsCellMessage(drow, font3, 4, eventRow.getLatitude() + ";" + eventRow.getLongitude(), alignLeft);
                        else setXlsCellMessage(drow, font3, 4, "", alignLeft);
                        if(!eventRow.getLink().isEmpty()) {
                            cell = drow.createCell(5);
                            cell.setCellStyle(linkStyle);

                            CreationHelper createHelper = xlsWorkbook.getCreationHelper();
                            Hyperlink link = createHelper.createHyperlink(HyperlinkType.URL);
                            link.setAddress(eventRow.getLink());
                            link.setLabel(eventRow.getLink());
                            cell.setHyperlink(link);
                            cell.setCellValue(eventRow.getLink());
                        } else setXlsCellMessage(drow, font3, 5, "", alignLeft);

                        if(report.getSaveReportType() == 1 && saveReportToDb) {
                            // The workbook is written to the current device's file before that
                            // file is recorded.
                            saveXlsReport(file, xlsWorkbook);
                            saveReportToDb(report, file, imei, startDate, endDate, TAG);
                            saveReportToDb = false;
                        }
                    }
                }

                //FORMAT PDF
                if(report.getFileFormat() == 0) {
                    if (index == 0) {
                        date = eventRow.getDeviceName();
                        imei = eventRow.getImei();
                        createNewDevice = true;
                    } else if (!date.equals(eventRow.getDeviceName())) {
                        if (!imei.equals(eventRow.getImei())) {
                            date = eventRow.getDeviceName();
                            imei = eventRow.getImei();
                            createNewDevice = true;
                            saveReportToDb = true;
                        }
                    }

                    if(createNewDevice) {
                        //create file
                        if (report.getSaveReportType() == 1) {
                            // eventRow.getImei() equals imei here, because imei was just updated
                            // from this row.
                            file = createReportFile(report, appFolder, ".pdf", eventRow.getImei(), reportDates, TAG);
                        } else if(file == null) {
                            file = createReportFile(report, appFolder, ".pdf", eventRow.getImei(), reportDates, TAG);
                        }
                    }

                    // PDF output happens only when the report file exists on disk. Otherwise the
                    // row is skipped without any log.
                    if(file != null && file.exists()) {
                        try {
                            fontTitle = new Font(baseFont, 20, Font.BOLD);
                            fontTitle.setColor(BaseColor.BLACK);
                            fontHeadTable = new Font(baseFont, 12, Font.NORMAL);
                            fontHeadTable.setColor(BaseColor.BLUE);
                            fontBody = new Font(baseFont, 12, Font.BOLDITALIC);
                            fontBody.setColor(BaseColor.DARK_GRAY);
                            Font fontBody2 = new Font(baseFont, 12, Font.NORMAL);
                            fontBody2.setColor(BaseColor.BLACK);


                            //Create document page
                            if(report.getSaveReportType() == 1) {
                                // A3 landscape gives the columns room. In shared mode the document
                                // is opened once and stays open until after the loop.
                                document = new Document(PageSize.A3.rotate());
                                PdfWriter.getInstance(document, new FileOutputStream(file.getAbsoluteFile())); //Write page
                                document.open(); //Open document page
                            } else if(document == null) {
                                document = new Document(PageSize.A3.rotate());
                                PdfWriter.getInstance(document, new FileOutputStream(file.getAbsoluteFile())); //Write page
                                document.open(); //Open document page
                            }

                            String[] columns = context.getResources().getStringArray(R.array.report_events_col_header);

                            if(createNewDevice) {

                                String[] authorValues = date.split(",");
                                if (authorValues != null && authorValues.length == 2) {
                                    Paragraph title = new Paragraph(context.getString(R.string.report_event_header, startDate + " - " + endDate, authorValues[0], authorValues[1], imei), fontTitle);
                                    title.setAlignment(Element.ALIGN_CENTER);
                                    document.add(title);
                                } else {
                                    Paragraph title = new Paragraph(context.getString(R.string.report_event_header, startDate + " - " + endDate, date, "", imei), fontTitle);
                                    title.setAlignment(Element.ALIGN_CENTER);
                                    document.add(title);
                                }
                            }

                            // Every event builds its own table and adds it to the document. An
                            // event adds six data cells, so it fills exactly one table row only
                            // when the header array has six entries.
                            PdfPTable dTable = new PdfPTable(columns.length); //create table from columns counts
                            dTable.setWidthPercentage(100);

                            if(createNewDevice) {
                                for (int j = 0; j < columns.length; j++) {
                                    if (columns[j] == null) continue;

                                    setCellMessage(fontHeadTable, dTable, columns[j]);
                                }

                                createNewDevice = false;
                            }

                            if(index == 0 || !eventDate.equals(eventRow.getDate())) {
                                eventDate = eventRow.getDate();
                                PdfPCell dCell = new PdfPCell();
                                Paragraph paragraph = new Paragraph(context.getString(R.string.geo_zone_date_title, eventDate), fontBody);
                                paragraph.setAlignment(Element.ALIGN_LEFT);
                                dCell.setPaddingBottom(10f);
                                dCell.addElement(paragraph);
                                dCell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
                                // Spans all columns, so the date takes a full table row above the
                                // events.
                                dCell.setColspan(columns.length);
                                dTable.addCell(dCell);
                            }

                            setCellMessage(fontBody2, dTable, Commons.parseTrackerEventCode(context, eventRow.getEvent()));
                            setCellMessage(fontBody2, dTable, eventRow.getDescription());
                            setCellMessage(fontBody2, dTable, eventRow.getTime());
                            if(eventRow.getAddress().isEmpty()) setCellMessage(fontBody2, dTable, "");
                            else setCellMessage(fontBody2, dTable, eventRow.getAddress().replace("\n", ""));

                            if(eventRow.getLatitude() != 0 && eventRow.getLongitude() != 0) setCellMessage(fontBody2, dTable, eventRow.getLatitude() + ";" + eventRow.getLongitude());
                            else setCellMessage(fontBody2, dTable, "");

                            if(eventRow.getLink().isEmpty()) setCellMessage(fontBody2, dTable, "");
                            else {
                                Anchor link = new Anchor(eventRow.getLink(), fontHeadTable);
                                link.setReference(eventRow.getLink());

                                PdfPCell dCell = new PdfPCell();
                                Paragraph p = new Paragraph();
                                p.setAlignment(Element.ALIGN_LEFT);
                                p.add(link);
                                dCell.setPaddingBottom(10f);
                                dCell.addElement(p);
                                dCell.setPaddingBottom(10f);
                                dCell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
                                dTable.addCell(dCell);
                            }

                            document.add(dTable);

                            if(report.getSaveReportType() == 1 && saveReportToDb) {
                                document.close();
                                document = null;
                                saveReportToDb(report, file, imei, startDate, endDate, TAG);
                                saveReportToDb = false;
                            }
                        } catch (DocumentException | IOException | NullPointerException e) {
                            e.printStackTrace();
                            Logger.e(TAG, "Error of create pdf document with exception " + e.getMessage(), true);
                        }
                    }
                }
            }

            index++;
        }

        // In shared mode the single file is finished once here. It is recorded with the IMEIs of
        // all trackers assigned to the report, not just the devices seen in rows.
        if(report.getSaveReportType() != 1) {
            if(report.getFileFormat() == 0 && document != null) {
                if(document.isOpen()) document.close();
            }
            if(report.getFileFormat() == 2 && xlsWorkbook != null && file != null) saveXlsReport(file, xlsWorkbook);
            if(report.getFileFormat() == 1 && bufferWriter != null) {
                try {
                    bufferWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if(file != null) {
                ReportFile reportFile = new ReportFile();
                reportFile.setBeginDate(startDate);
                reportFile.setEndDate(endDate);

                // An empty report name falls back to the file name.
                if(!report.getReportName().isEmpty()) reportFile.setReportName(report.getReportName());
                else reportFile.setReportName(file.getName());

                reportFile.setFilePath(file.getAbsolutePath());
                reportFile.setAssignedTrackers(getAssignedTrackersImei(context, report.getAssignedTrackers()));
                reportFile.setReportId(report.getId());

                ReportViewModel.saveReportFile(reportFile, TAG);
            }
        }

        // Returns false whenever a report was given, even if some or all output failed.
        return false;
    }

    /**
     * Records one report file in the database under a single tracker IMEI. A null file records
     * nothing. The name falls back to the file name when the report has none.
     */
    public static void saveReportToDb(Report report, File file, String imei, String startDateString, String endDateString, String TAG) {
        //save file report info to database
        if(file != null) {
            ReportFile reportFile = new ReportFile();
            reportFile.setBeginDate(startDateString);
            reportFile.setEndDate(endDateString);

            if(!report.getReportName().isEmpty()) reportFile.setReportName(report.getReportName());
            else reportFile.setReportName(file.getName());

            reportFile.setFilePath(file.getAbsolutePath());
            reportFile.getAssignedTrackers().add(imei);
            reportFile.setReportId(report.getId());

            ReportViewModel.saveReportFile(reportFile, TAG);
        }
    }
}
