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
 * Builds zone entry and exit reports in the format given by report.getFileFormat(): 0 is PDF, 1 is
 * CSV separated by ';', and 2 is an Excel xlsx workbook. getSaveReportType() sets the file layout.
 * A value of 1 writes one file per device and records each file in the database as soon as that
 * device is finished. Any other value writes every device into one shared file, which is finalized
 * and recorded once, after the loop.
 */
public class ReportMethods {

    /**
     * Returns true only when report is null. Every other path returns false, including paths where
     * a write failed and was only logged. motoRows itself must not be null. Entries whose device
     * or row list is null are skipped. Group titles are emitted whenever the date or zone differs
     * from the previous row, so each row list is expected to arrive already grouped in that order.
     * An ungrouped list repeats the titles.
     */
    public static boolean generateGeozoneReportFile(Context context, Report report, HashMap<Commons.DeviceInfo, List<ReportViewModel.GeoRow>> motoRows,
                                             String reportDates, String startDate, String endDate, String Tag)
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        if (report == null)
            return true;

        String label = getSheetName(context, report);

        // Шрифт по умолчанию
        BaseFont bf = getBaseFont(report);

        String folder = sharedPreferences.getString("pref_app_folder", "");

        // This file, the stream, the workbook, the sheet, the writer and the PDF document all
        // outlive a single pass. In the shared-file mode, the objects created for the first device
        // are reused for every later device. They are only closed or saved in the block after the
        // loop.
        File reportFile = null;

        FileOutputStream fout = null;

        XSSFWorkbook xlswb = null;

        XSSFSheet xlssheet = null;
        XSSFFont xlsfont = null;

        Document document = null;
        OutputStreamWriter writer = null;
        Font font = null;
        Font font1 = null;
        Font font2 = null;
        Font font3 = null;

        // These are declared outside the loop, so a value that fails to parse keeps the setting
        // from the previous pass, or 0 on the first. A row view of 0 selects the full view, with
        // one line per event. Any other value selects the short view, which joins an entry time
        // and an exit time into one line. A sort type of 0 puts the zone name in the first column
        // and groups rows under date titles. A sort type of 1 puts the date first and groups rows
        // under zone titles.
        int prefMotoGeoRowView = 0, prefMotoGeoSortType = 0;
        // The row counter is shared by all devices and never reset. Each Excel block therefore
        // starts below the previous one. The currRow += 2 at the end of each block leaves blank
        // rows between devices.
        int currRow = 0;

        // HashMap has no defined iteration order. In the shared-file mode this means the order of
        // device blocks in the file is unspecified. So is which device's data createReportFile
        // receives when it names the single file.
        for (Map.Entry<Commons.DeviceInfo, List<ReportViewModel.GeoRow>> itemRows: motoRows.entrySet())
        {
            if (itemRows != null) {
                Commons.DeviceInfo motoDevice = itemRows.getKey();
                List<ReportViewModel.GeoRow> rows = itemRows.getValue();

                if (motoDevice != null && rows != null && report != null && report.getReportType() == Report.ReportType.GEOZONE) {

                    // Формат отчета по зонам
                    if (report.getFields().get("geo_format_type") != null)
                    {
                        String vrep = String.valueOf(report.getFields().get("geo_format_type"));
                        if (vrep != null && !vrep.isEmpty()) {
                            try {
                                prefMotoGeoRowView = Integer.parseInt(vrep);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }

                    // Сортировка строк в отчете по зонам
                    if (report.getFields().get("geo_sort_type") != null) {
                        String stype = String.valueOf(report.getFields().get("geo_sort_type"));
                        if (stype != null && !stype.isEmpty()) {
                            try {
                                prefMotoGeoSortType = Integer.parseInt(stype);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }

                    if (report.getFileFormat() == 1) // CSV
                    {
                        try {
                            // Создаем файл отчета
                            if (report.getSaveReportType() == 1) {
                                // In the per-device mode, every device gets a new file and a new
                                // writer. The writer is closed further down, before the next pass.
                                reportFile = createReportFile(report, folder, ".csv", motoDevice, reportDates, Tag);
                                fout = new FileOutputStream(reportFile);
                                // The text is encoded as CP1251. Characters that this code page
                                // cannot represent are replaced by the writer's substitution
                                // character and do not cause an error.
                                writer = new OutputStreamWriter(fout, "CP1251");
                            }
                            else
                            if (reportFile == null && writer == null)
                            {
                                // In the shared mode, only the first device opens the file. Later
                                // devices find reportFile and writer already set, so they append
                                // to the same stream. That stream is closed after the loop.
                                reportFile = createReportFile(report, folder, ".csv", motoDevice, reportDates, Tag);
                                fout = new FileOutputStream(reportFile);
                                writer = new OutputStreamWriter(fout, "CP1251");
                            }

                            // Each device's whole block is built in memory and handed to the
                            // writer with a single append.
                            StringBuilder sb = new StringBuilder();

                            // Строка параметров отчета
                            sb.append(context.getString(
                                            R.string.report_geo_header,
                                            startDate + " - " + endDate,
                                            motoDevice.GetDeviceName(),
                                            motoDevice.GetModel(),
                                            motoDevice.getImei()).
                                    replace("\n", " ") + "\n\n");

                            // Короткий вид
                            if (prefMotoGeoRowView != 0)
                            {
                                String[] colNames = context.getResources()
                                                .getStringArray(R.array.report_geo_short_col_header);

                                // Шапка таблицы
                                for (int i = 0; i < colNames.length; i++)
                                {
                                    String cell = colNames[i];
                                    if (cell != null) {
                                        sb.append(cell);
                                        // The separator goes between header cells, not after the
                                        // last one. A null title is skipped without leaving an
                                        // empty column.
                                        sb.append(i != colNames.length - 1 ? ";" : "");
                                    }
                                }
                                sb.append("\n");

                                // This is the pending pair: slot 0 holds the entry time and slot 1
                                // holds the exit time. A line is written only when both slots are
                                // filled, after which both are cleared. "xx:xx:xx" stands in for
                                // an end that the list does not contain. Example with all rows
                                // shown and neither event filter active, given exit 08:10, entry
                                // 09:00, exit 09:30, entry 17:45. The first row gives
                                // "xx:xx:xx-08:10". The middle two rows give "09:00-09:30". The
                                // last row gives "17:45-xx:xx:xx".
                                String[] timeEvents = new String[]{"", ""};

                                if (rows.size() != 0){

                                    String history = "";
                                    // nempty counts the shown rows that got past the event
                                    // filters. With sort type 1, a value of 0 means nothing has
                                    // been counted yet for this device. Only then does a leading
                                    // exit get the placeholder start time. In this branch the
                                    // counter is not reset when the zone changes.
                                    int nempty = 0;

                                    for (int r = 0; r < rows.size(); r++)
                                    {
                                        ReportViewModel.GeoRow grow = rows.get(r);

                                        // A date title is written whenever the date differs from
                                        // the previous row's date. This also happens for rows that
                                        // are hidden and produce no data line.
                                        if (prefMotoGeoSortType == 0) // Столбец с названием зоны первый
                                        {
                                            if (history.isEmpty() || !history.equals(grow.getDate())) {
                                                history = grow.getDate();
                                                sb.append(
                                                        context.getString(R.string.geo_zone_date_title,
                                                                history)).append("\n");
                                            }
                                        }
                                        else
                                        {
                                            if (grow.isShown())
                                            {
                                                // A zone title line is written before every shown
                                                // row. The zone bounds are joined with spaces
                                                // because ';' is the CSV field separator.
                                                history = grow.getZoneName(); String zone = grow.getZone().getLeft() + " " + grow.getZone().getTop() + " "
                                                        + grow.getZone().getRight() + " " + grow.getZone().getBottom();

                                                sb.append(
                                                    context.getString(R.string.geo_zone_title,
                                                            history, zone)).append("\n");
                                            }
                                        }

                                        if (grow.isShown()) {

                                            // The times are captured before the event filters
                                            // further down. A row that those filters skip still
                                            // puts its time into the pending pair, so the pair can
                                            // later be completed by another row.
                                            if (grow.getEventType() == 1)
                                                timeEvents[0] = grow.getTime();

                                            if (grow.getEventType() == 2)
                                                timeEvents[1] = grow.getTime();

                                            if (prefMotoGeoSortType == 1) {
                                                if (nempty == 0) {
                                                    if (grow.getEventType() == 2)
                                                        timeEvents[0] = "xx:xx:xx";
                                                }
                                            }
                                            else
                                            {
                                                // With sort type 0, only the very first row of the
                                                // list can open a pair with the placeholder.
                                                if (r == 0){
                                                    if (grow.getEventType() == 2)
                                                        timeEvents[0] = "xx:xx:xx";
                                                }
                                            }

                                            // An entry in the last row has no later exit to pair
                                            // with. Its end time becomes the placeholder, so the
                                            // pair is written immediately.
                                            if (r == rows.size() - 1){
                                                if (grow.getEventType() == 1)
                                                    timeEvents[1] = "xx:xx:xx";
                                            }

                                            // reportEventMode 0 hides exit rows and mode 1 hides
                                            // entry rows. The continue skips both the output line
                                            // and the nempty increment.
                                            if (grow.getReportEventMode() == 0 && grow.getEventType() == 2)
                                                continue; // Не выводим
                                            if (grow.getReportEventMode() == 1 && grow.getEventType() == 1)
                                                continue; // Не выводим

                                            // The first column depends on the sort type. The
                                            // second column is "start-end" of the completed pair.
                                            if (!timeEvents[0].isEmpty() && !timeEvents[1].isEmpty()) {

                                                if (prefMotoGeoSortType == 0) // Столбец с названием зоны первый
                                                {
                                                    sb.append(grow.getZoneName()).append(";"); // 1 - Название зоны
                                                }
                                                else
                                                {
                                                    sb.append(grow.getDate()).append(";"); // 1 - Дата
                                                }

                                                sb.append(timeEvents[0]).append("-").append(timeEvents[1]).append(";");

                                                if (grow.isCalcTime()) {
                                                    if (grow.getTimeInside() != 0) {

                                                        String timeCaption = Commons.getDurationBreakdown(context, grow.getTimeInside());

                                                        // A non-zero event comment prefixes the duration
                                                        // with "~". A zero duration leaves the field empty.
                                                        // Rows without a calculated time show "-". Every
                                                        // branch appends exactly one separator, so the later
                                                        // columns stay aligned.
                                                        if (grow.getEventComment() != 0)
                                                            timeCaption = "~" + timeCaption;

                                                        sb.append(timeCaption).append(";");
                                                    } else
                                                        sb.append(";");
                                                } else
                                                    sb.append("-;");

                                                sb.append("\n");

                                                timeEvents[0] = "";
                                                timeEvents[1] = "";
                                            }

                                            // Only rows that passed the filters are counted,
                                            // including rows whose pair is still incomplete.
                                            nempty++; // Считаем строки с событиями
                                        }
                                    } // Проход по строкам в массиве событий по зоне/дате

                                    // A blank line ends each device's block, which separates
                                    // devices in the shared file.
                                    sb.append("\n");
                                }
                            }
                            else // полный вид
                            {
                                String[] colNames = context.getResources()
                                                .getStringArray(R.array.report_geo_full_col_header);

                                // Шапка таблицы
                                for (int i = 0; i < colNames.length; i++)
                                {
                                    String cell = colNames[i];
                                    if (cell != null) {
                                        sb.append(cell);
                                        sb.append(i != colNames.length - 1 ? ";" : "");
                                    }
                                }
                                sb.append("\n");

                                if (rows.size() != 0){

                                    String history = "";

                                    for (int r = 0; r < rows.size(); r++)
                                    {
                                        ReportViewModel.GeoRow grow = rows.get(r);

                                        if (grow.isShown())
                                        {
                                            if (prefMotoGeoSortType == 0) // Столбец с названием зоны первый
                                            {
                                                if (history.isEmpty() || !history.equals(grow.getDate())) {
                                                    history = grow.getDate();
                                                    sb.append(
                                                            context.getString(R.string.geo_zone_date_title,
                                                                    history)).append("\n");
                                                }
                                            }
                                            else
                                            {
                                                history = grow.getZoneName(); String zone = grow.getZone().getLeft() + " " + grow.getZone().getTop() + " "
                                                        + grow.getZone().getRight() + " " + grow.getZone().getBottom();

                                                sb.append(
                                                        context.getString(R.string.geo_zone_title,
                                                                history, zone)).append("\n");
                                            }
                                        }

                                        // In the full view, hidden rows stop here, after the
                                        // date-title check above. Filtered event types stop at the
                                        // two checks that follow.
                                        if (!grow.isShown()) {
                                            continue;
                                        }

                                        if (grow.getReportEventMode() == 0 && grow.getEventType() == 2) {
                                            continue; // Не выводим
                                        }

                                        if (grow.getReportEventMode() == 1 && grow.getEventType() == 1) {
                                            continue; // Не выводим
                                        }

                                        if (prefMotoGeoSortType == 0) // Столбец с названием зоны первый
                                        {
                                            sb.append(grow.getZoneName()).append(";"); // 1 - Название зоны
                                        }
                                        else
                                        {
                                            sb.append(grow.getDate()).append(";"); // 1 - Дата
                                        }

                                        // Event type 1 is written as an entry. Any other value is
                                        // written as an exit.
                                        sb.append((grow.getEventType() == 1 ? // 2 - Событие
                                                context.getString(R.string.report_input) // 1 = Вход
                                                : context.getString(R.string.report_output))) // 2 = Выход
                                                        .append(";");
                                        sb.append(grow.getTime()).append(";"); // 3 - Время

                                        // 4 - Длительность
                                        if (grow.isCalcTime()) {
                                            if (grow.getTimeInside() != 0) {

                                                String timeCaption = Commons.getDurationBreakdown(context, grow.getTimeInside());

                                                if (grow.getEventComment() != 0)
                                                    timeCaption = "~" + timeCaption;

                                                sb.append(timeCaption).append(";");
                                            }
                                            else
                                                sb.append(";");
                                        } else
                                            sb.append("-;");

                                        // 5 - Замечание
                                        if (grow.getEventComment() != 0) {

                                            int note = grow.getEventComment();

                                            // Note codes: 1 is turned on inside the zone, 2 is
                                            // turned off inside, and 3 is turned on outside. Any
                                            // other code leaves the field empty.
                                            switch (note)
                                            {
                                                case 1:
                                                    sb.append(context.getString(R.string.turn_on_inside));
                                                    break;

                                                case 2:
                                                    sb.append(context.getString(R.string.turn_off_inside));
                                                    break;

                                                case 3:
                                                    sb.append(context.getString(R.string.turn_on_outside));
                                                    break;

                                                default:
                                                    sb.append("");
                                            }

                                        } else
                                            sb.append("");

                                        // The note field's separator is appended here for every
                                        // branch, so the switch above must not append one.
                                        sb.append(";");
                                        // A newline in the address would start a new CSV record,
                                        // so newlines are flattened to spaces.
                                        sb.append(grow.getAddress().replace("\n", " ")).append(";");
                                        // Latitude and longitude share one field, separated by a
                                        // space, because ';' would split them into two columns.
                                        sb.append(grow.getLatitude()).append(" ")
                                                .append(grow.getLongitude()).append(";");
                                        sb.append(grow.getLink()).append("\n");
                                    } // Проход по строкам в массиве событий по зоне/дате

                                    sb.append("\n");
                                }
                            }

                            writer.append(sb);

                            // In the per-device mode the writer is closed here and set to null, so
                            // the cleanup after the loop does not close it a second time. The
                            // finished file is then recorded.
                            if (report.getSaveReportType() == 1) // Сразу сохраняем в БД
                            {
                                writer.close();
                                writer = null;

                                // Сохраняем параметры отчета
                                saveReportToDb(report, reportFile, motoDevice, startDate, endDate, Tag);
                            }

                        } catch (IOException ex) {
                            // An IOException is only printed. The loop continues with the next
                            // device, and the method still returns false.
                            ex.printStackTrace();
                        }
                    }

                    if (report.getFileFormat() == 2) // Excel
                    {
                        // In the per-device mode, every device gets its own workbook, with the
                        // sheet named after the report type.
                        if (report.getSaveReportType() == 1) { // Сразу сохраняем в БД

                            // Создаем файл отчета
                            reportFile = createReportFile(report, folder, ".xlsx", motoDevice, reportDates, Tag);

                            // Создаем excel docs
                            xlswb = new XSSFWorkbook();

                            // Создаем лист
                            xlssheet = xlswb.createSheet(report.getReportTypeToString(context));

                            // POI measures this width in characters and applies it to every column
                            // that has no explicit width.
                            xlssheet.setDefaultColumnWidth(30);
                        }
                        else if (reportFile == null && xlswb == null) {

                            // In the shared mode the workbook is created once, for the first
                            // device, and its sheet is named with label from getSheetName.
                            reportFile = createReportFile(report, folder, ".xlsx", motoDevice, reportDates, Tag);

                            xlswb = new XSSFWorkbook();

                            xlssheet = xlswb.createSheet(label);

                            xlssheet.setDefaultColumnWidth(30);
                        }

                        // From here on, fonts and styles are created again on every pass, so a
                        // shared workbook collects one set per device.
                        if (xlswb != null && xlssheet != null) {

                            // Получим шрифты и стили

                            // Шрифт размер 16
                            xlsfont = xlswb.createFont();
                            // The 16-point black font is used for the report header lines.
                            xlsfont.setFontName("Calibri");
                            xlsfont.setFontHeightInPoints((short) 16);
                            xlsfont.setColor(IndexedColors.BLACK.getIndex());


                            // Шрифт размер 12
                            XSSFFont xlsfontNorm1 = xlswb.createFont();
                            // The blue 12-point font is used for column titles and link cells. The
                            // black 12-point font below is used for data and group titles.
                            xlsfontNorm1.setFontName("Calibri");
                            xlsfontNorm1.setFontHeightInPoints((short) 12);
                            xlsfontNorm1.setColor(IndexedColors.BLUE.getIndex());

                            XSSFFont xlsfontHeader = xlswb.createFont();
                            xlsfontHeader.setFontName("Calibri");
                            xlsfontHeader.setFontHeightInPoints((short) 12);
                            xlsfontHeader.setColor(IndexedColors.BLACK.getIndex());

                            DataFormat formatter = xlswb.createDataFormat();

                            // Число с двумя цифрами после запятой
                            CellStyle drobStyle = xlswb.createCellStyle();
                            drobStyle.setDataFormat(formatter.getFormat("0.00"));
                            drobStyle.setFont(xlsfontHeader);

                            // Заголовок
                            CellStyle headerstyle = xlswb.createCellStyle();
                            headerstyle.setFont(xlsfontNorm1);
                            headerstyle.setAlignment(HorizontalAlignment.CENTER);

                            CellStyle headerstyle2 = xlswb.createCellStyle();
                            headerstyle2.setFont(xlsfont);
                            headerstyle2.setAlignment(HorizontalAlignment.CENTER);

                            CellStyle rstyle = xlswb.createCellStyle();
                            rstyle.setFont(xlsfontNorm1);
                            rstyle.setAlignment(HorizontalAlignment.LEFT);

                            // Строка параметров отчета
                            String[] lines = context.getString(
                                            R.string.report_geo_header,
                                            startDate + " - " + endDate,
                                            motoDevice.GetDeviceName(),
                                            motoDevice.GetModel(),
                                            motoDevice.getImei()).split("\n");

                            // The header string is split on newlines so that each line gets its
                            // own row, centred in column 4.
                            for (String line : lines)
                            {
                                // Добавим данные строки
                                XSSFRow headerrow = xlssheet.createRow(currRow++);

                                setXlsCellMessage(headerrow, xlsfont, 4, line, HorizontalAlignment.CENTER);

                                // getCell(4) relies on setXlsCellMessage having created that cell.
                                // The style set here replaces the style that call applied.
                                headerrow.getCell(4).setCellStyle(headerstyle2);
                            }

                            // Короткий вид
                            if (prefMotoGeoRowView != 0)
                            {
                                String[] colNames = context.getResources()
                                        .getStringArray(R.array.report_geo_short_col_header);

                                // Добавим строку заголовков после пустой строки
                                currRow++;
                                // The increment just before this line leaves one empty row between
                                // the header text and the column titles.
                                XSSFRow headerrow = xlssheet.createRow(currRow++);

                                // Шапка таблицы
                                int currCell = 0;

                                for (int i = 0; i < colNames.length; i++)
                                {
                                    String cell = colNames[i];
                                    if (cell != null) {
                                        // currCell counts only the titles that were actually
                                        // written. It is later used as the width of the merged
                                        // title rows: three titles give a merge over columns 0 to
                                        // 2.
                                        setXlsCellMessage(headerrow, xlsfontNorm1, currCell++, cell, HorizontalAlignment.CENTER);

                                        headerrow.getCell(currCell - 1).setCellStyle(headerstyle);
                                    }
                                }

                                String[] timeEvents = new String[]{"", ""};

                                if (rows.size() != 0){

                                    String history = "";
                                    int nempty = 0;

                                    for (int r = 0; r < rows.size(); r++)
                                    {
                                        ReportViewModel.GeoRow grow = rows.get(r);

                                        if (prefMotoGeoSortType == 0) // Столбец с названием зоны первый
                                        {
                                            if (history.isEmpty() || !history.equals(grow.getDate())) {
                                                history = grow.getDate();

                                                XSSFRow daterow = xlssheet.createRow(currRow++);

                                                XSSFCell dcell = daterow.createCell(0);
                                                CellStyle dstyle = dcell.getCellStyle();
                                                dstyle.setFont(xlsfontHeader);
                                                dstyle.setAlignment(HorizontalAlignment.CENTER);
                                                dcell.setCellStyle(dstyle);
                                                dcell.setCellValue(
                                                        context.getString(R.string.geo_zone_date_title,
                                                                grow.getDate()));
                                                // The date title is merged across all title columns
                                                // so that it reads as a band above its rows.
                                                xlssheet.addMergedRegion(new CellRangeAddress(currRow - 1, currRow - 1, 0, currCell - 1));
                                            }
                                        }
                                        else
                                        {
                                            if (grow.isShown())
                                            {
                                                // Inside a cell the zone bounds are plain text, so
                                                // ';' can serve as the joiner here.
                                                history = grow.getZoneName(); String zone = grow.getZone().getLeft()  + ";" +
                                                        grow.getZone().getTop() + ";" +
                                                        grow.getZone().getRight() + ";" +
                                                        grow.getZone().getBottom();

                                                XSSFRow zrow = xlssheet.createRow(currRow++);

                                                XSSFCell zcell = zrow.createCell(0);
                                                CellStyle zstyle = zcell.getCellStyle();
                                                zstyle.setFont(xlsfontHeader);
                                                zstyle.setAlignment(HorizontalAlignment.CENTER);
                                                zcell.setCellStyle(zstyle);
                                                zcell.setCellValue(
                                                        context.getString(R.string.geo_zone_title,
                                                                history, zone));

                                                // The zone title band spans the same columns as the
                                                // column titles.
                                                xlssheet.addMergedRegion(new CellRangeAddress(currRow - 1, currRow - 1, 0, currCell - 1));
                                            }
                                        }

                                        if (grow.isShown()) {

                                            if (grow.getEventType() == 1)
                                                timeEvents[0] = grow.getTime();

                                            if (grow.getEventType() == 2)
                                                timeEvents[1] = grow.getTime();

                                            // The placeholder rules here match the CSV short view,
                                            // so both formats pair the same events.
                                            if (prefMotoGeoSortType == 1) {
                                                if (nempty == 0) {
                                                    if (grow.getEventType() == 2)
                                                        timeEvents[0] = "xx:xx:xx";
                                                }
                                            }
                                            else
                                            {
                                                if (r == 0){
                                                    if (grow.getEventType() == 2)
                                                        timeEvents[0] = "xx:xx:xx";
                                                }
                                            }

                                            if (r == rows.size() - 1){
                                                if (grow.getEventType() == 1)
                                                    timeEvents[1] = "xx:xx:xx";
                                            }

                                            if (grow.getReportEventMode() == 0 && grow.getEventType() == 2)
                                                continue; // Не выводим
                                            if (grow.getReportEventMode() == 1 && grow.getEventType() == 1)
                                                continue; // Не выводим

                                            int currCol = 0;

                                            // Добавим данные строки
                                            XSSFRow rrow = xlssheet.createRow(currRow++);

                                            // Only a completed pair fills the row. An incomplete
                                            // pair is still counted in nempty and waits for a
                                            // later row to complete it.
                                            if (timeEvents[0].isEmpty() || timeEvents[1].isEmpty()) {
                                                nempty++;
                                                continue;
                                            }

                                            if (prefMotoGeoSortType == 0) // Столбец с названием зоны первый
                                            {
                                                setXlsCellMessage(rrow, xlsfontHeader, currCol++, grow.getZoneName(), HorizontalAlignment.LEFT); // 1 - Название зоны
                                            }
                                            else
                                            {
                                                setXlsCellMessage(rrow, xlsfontHeader, currCol++, grow.getDate(), HorizontalAlignment.LEFT); // 1 - Дата
                                            }

                                            // 2 - Время
                                            setXlsCellMessage(rrow, xlsfontHeader, currCol++, timeEvents[0] + "-" + timeEvents[1], HorizontalAlignment.LEFT);

                                            // 3 - Длительность
                                            if (grow.isCalcTime())
                                            {
                                                if (grow.getTimeInside() != 0)
                                                {
                                                    String timeCaption = Commons.getDurationBreakdown(context, grow.getTimeInside());

                                                    if (grow.getEventComment() != 0)
                                                        timeCaption = "~" + timeCaption;

                                                    setXlsCellMessage(rrow, xlsfontHeader, currCol++, timeCaption, HorizontalAlignment.LEFT);
                                                } else
                                                    setXlsCellMessage(rrow, xlsfontHeader, currCol++, "", HorizontalAlignment.LEFT);
                                            } else
                                                setXlsCellMessage(rrow, xlsfontHeader, currCol++, "-", HorizontalAlignment.LEFT);

                                            // The pair is cleared after being written, so the next
                                            // entry starts a new one.
                                            timeEvents[0] = "";
                                            timeEvents[1] = "";

                                            nempty++;
                                        }
                                    }
                                }

                                // Leaves two rows before the next device's block when they share a
                                // sheet.
                                currRow += 2;
                            }
                            else // Полный вид
                            {
                                String[] colNames = context.getResources()
                                        .getStringArray(R.array.report_geo_full_col_header);

                                // Добавим строку заголовков после пустой строки
                                currRow++;
                                XSSFRow headerrow = xlssheet.createRow(currRow++);

                                // Шапка таблицы
                                int currCell = 0;

                                for (int i = 0; i < colNames.length; i++)
                                {
                                    String cell = colNames[i];
                                    if (cell != null) {
                                        setXlsCellMessage(headerrow, xlsfontNorm1, currCell++, cell, HorizontalAlignment.CENTER);

                                        headerrow.getCell(currCell - 1).setCellStyle(headerstyle);
                                    }
                                }

                                if (rows.size() != 0){

                                    String history = "";

                                    for (int r = 0; r < rows.size(); r++) {
                                        ReportViewModel.GeoRow grow = rows.get(r);

                                        if (prefMotoGeoSortType == 0) // Столбец с названием зоны первый
                                        {
                                            if (history.isEmpty() || !history.equals(grow.getDate())) {
                                                history = grow.getDate();
                                                XSSFRow daterow = xlssheet.createRow(currRow++);

                                                XSSFCell dcell = daterow.createCell(0);
                                                CellStyle dstyle = dcell.getCellStyle();
                                                dstyle.setFont(xlsfontHeader);
                                                dstyle.setAlignment(HorizontalAlignment.CENTER);
                                                dcell.setCellStyle(dstyle);
                                                dcell.setCellValue(
                                                        context.getString(R.string.geo_zone_date_title,
                                                                grow.getDate()));
                                                xlssheet.addMergedRegion(new CellRangeAddress(currRow - 1, currRow - 1, 0, currCell - 1));
                                            }
                                        }
                                        else
                                        {
                                            if (grow.isShown())
                                            {
                                                history = grow.getZoneName();
                                                String zone = grow.getZone().getLeft()  + ";" +
                                                        grow.getZone().getTop() + ";" +
                                                        grow.getZone().getRight() + ";" + grow.getZone().getBottom();

                                                XSSFRow zrow = xlssheet.createRow(currRow++);

                                                XSSFCell zcell = zrow.createCell(0);
                                                CellStyle zstyle = zcell.getCellStyle();
                                                zstyle.setFont(xlsfontHeader);
                                                zstyle.setAlignment(HorizontalAlignment.CENTER);
                                                zcell.setCellStyle(zstyle);
                                                zcell.setCellValue(
                                                    context.getString(R.string.geo_zone_title,
                                                            history, zone));
                                                xlssheet.addMergedRegion(new CellRangeAddress(currRow - 1, currRow - 1, 0, currCell - 1));
                                            }
                                        }

                                        // In the full view, hidden rows produce no data row. With
                                        // sort type 0 they may still have produced a date title
                                        // above.
                                        if (!grow.isShown())
                                            continue;

                                        if (grow.getReportEventMode() == 0 && grow.getEventType() == 2)
                                            continue; // Не выводим

                                        if (grow.getReportEventMode() == 1 && grow.getEventType() == 1) {
                                            continue; // Не выводим
                                        }

                                        int currCol = 0;

                                        // Добавим данные строки
                                        XSSFRow rrow = xlssheet.createRow(currRow++);

                                        if (prefMotoGeoSortType == 0) // Столбец с названием зоны первый
                                        {
                                            setXlsCellMessage(rrow, xlsfontHeader, currCol++, grow.getZoneName(), HorizontalAlignment.LEFT); // 1 - Название зоны
                                        }
                                        else
                                        {
                                            setXlsCellMessage(rrow, xlsfontHeader, currCol++, grow.getDate(), HorizontalAlignment.LEFT); // 1 - Дата
                                        }

                                        // Event type 1 is written as an entry. Any other value is
                                        // written as an exit.
                                        setXlsCellMessage(rrow, xlsfontHeader, currCol++, grow.getEventType() == 1 ?
                                                context.getString(R.string.report_input) : context.getString(R.string.report_output),
                                                HorizontalAlignment.LEFT);

                                        setXlsCellMessage(rrow, xlsfontHeader, currCol++, grow.getTime(), HorizontalAlignment.LEFT);

                                        if (grow.isCalcTime()) {
                                            if (grow.getTimeInside() != 0) {

                                                String timeCaption = Commons.getDurationBreakdown(context, grow.getTimeInside());

                                                if (grow.getEventComment() != 0)
                                                    timeCaption = "~" + timeCaption;

                                                setXlsCellMessage(rrow, xlsfontHeader, currCol++, timeCaption, HorizontalAlignment.LEFT);
                                            }
                                            else
                                                setXlsCellMessage(rrow, xlsfontHeader, currCol++, "", HorizontalAlignment.LEFT);

                                        } else
                                            setXlsCellMessage(rrow, xlsfontHeader, currCol++, "-", HorizontalAlignment.LEFT);

                                        // Замечание
                                        if (grow.getEventComment() != 0) {

                                            int note = grow.getEventComment();

                                            // The note codes match the CSV branch: 1 is on inside,
                                            // 2 is off inside, and 3 is on outside.
                                            switch (note)
                                            {
                                                case 2:
                                                    setXlsCellMessage(rrow, xlsfontHeader, currCol++,
                                                            context.getString(R.string.turn_off_inside), HorizontalAlignment.LEFT);
                                                    break;

                                                case 1:
                                                    setXlsCellMessage(rrow, xlsfontHeader, currCol++,
                                                            context.getString(R.string.turn_on_inside), HorizontalAlignment.LEFT);
                                                    break;

                                                case 3:
                                                    setXlsCellMessage(rrow, xlsfontHeader, currCol++,
                                                            context.getString(R.string.turn_on_outside), HorizontalAlignment.LEFT);
                                                    break;

                                                default:
                                                    setXlsCellMessage(rrow, xlsfontHeader, currCol++, "", HorizontalAlignment.LEFT);
                                            }

                                        } else
                                            setXlsCellMessage(rrow, xlsfontHeader, currCol++, "", HorizontalAlignment.LEFT);

                                        // Адрес
                                        setXlsCellMessage(rrow, xlsfontHeader, currCol++, grow.getAddress(), HorizontalAlignment.LEFT);

                                        // Координаты
                                        setXlsCellMessage(rrow, xlsfontHeader, currCol++, grow.getLatitude() + ";" + grow.getLongitude(), HorizontalAlignment.LEFT);

                                        // Url
                                        XSSFCell cell = rrow.createCell(currCol);

                                        // rstyle gives the link cell the blue 12-point font, left
                                        // aligned.
                                        cell.setCellStyle(rstyle);

                                        // A URL-type hyperlink is used, with address and label
                                        // both set to the link. The cell value is set as well, so
                                        // the link text is visible in the sheet.
                                        Hyperlink link = xlswb.getCreationHelper().createHyperlink(HyperlinkType.URL);

                                        link.setAddress(grow.getLink());
                                        link.setLabel(grow.getLink());

                                        cell.setHyperlink(link);

                                        cell.setCellValue(grow.getLink());
                                    }
                                }

                                currRow += 2;
                            }

                            if (report.getSaveReportType() == 1) // Сразу сохраняем в БД
                            {
                                // In the per-device mode the workbook is written to its own file
                                // here, before the database record refers to that file.
                                saveXlsReport(reportFile, xlswb);

                                // Сохраняем параметры отчета
                                saveReportToDb(report, reportFile, motoDevice, startDate, endDate, Tag);
                            }
                        }
                    }

                    if (report.getFileFormat() == 0) // PDF
                    {
                        if (report.getSaveReportType() == 1) // Сразу сохраняем в БД
                        {
                            // Создаем файл отчета
                            reportFile = createReportFile(report, folder, ".pdf", motoDevice, reportDates, Tag);
                        }
                        else
                        if (reportFile == null)
                        {
                            reportFile = createReportFile(report, folder, ".pdf", motoDevice, reportDates, Tag);
                        }

                        // The PDF is written only if createReportFile produced a file that exists.
                        // Otherwise this device adds nothing to the PDF.
                        if (reportFile != null && reportFile.exists())
                        {
                            try {

                                // The 20-point bold font is used for the title. The blue font is
                                // used for column titles and links, the bold italic font for group
                                // title rows, and the plain black font for data cells.
                                font = new Font(bf, 20, Font.BOLD, BaseColor.BLACK);

                                font1 = new Font(bf, 12, Font.NORMAL, BaseColor.BLUE);

                                font2 = new Font(bf, 12, Font.BOLDITALIC, BaseColor.DARK_GRAY);

                                font3 = new Font(bf, 12, Font.NORMAL, BaseColor.BLACK);

                                if (report.getSaveReportType() == 1) // Сразу сохраняем в БД
                                {
                                    // Pages are A3 in landscape orientation to fit the wide
                                    // full-view table.
                                    Rectangle pagesize = PageSize.A3.rotate();

                                    document = new Document(pagesize);

                                    // PdfWriter.getInstance must attach the document to the output
                                    // stream before open(). Anything added to a document without
                                    // an attached writer is not written anywhere.
                                    PdfWriter.getInstance(document, new FileOutputStream(reportFile.getAbsoluteFile()));

                                    document.open();
                                }
                                else
                                if (document == null)
                                {
                                    // In the shared mode only the first device creates and opens
                                    // the document. Later devices add their title and table to the
                                    // same document.
                                    Rectangle pagesize = PageSize.A3.rotate();

                                    document = new Document(pagesize);

                                    PdfWriter.getInstance(document, new FileOutputStream(reportFile.getAbsoluteFile()));

                                    document.open();
                                }

                                // Строка параметров отчета
                                Paragraph title = new Paragraph(
                                        context.getString(
                                                R.string.report_geo_header,
                                                startDate + " - " + endDate,
                                                motoDevice.GetDeviceName(),
                                                motoDevice.GetModel(),
                                                motoDevice.getImei()), font);

                                title.setAlignment(Element.ALIGN_CENTER);
                                document.add(title);

                                // Короткий вид
                                if (prefMotoGeoRowView != 0)
                                {
                                    String[] colNames = context.getResources()
                                                    .getStringArray(R.array.report_geo_short_col_header);

                                    // The table has one column per title array entry. Each data
                                    // row must add exactly that many cells to keep the rows
                                    // aligned. Group titles span all columns.
                                    PdfPTable table = new PdfPTable(colNames.length);
                                    table.setWidthPercentage(100f);

                                    // With sort type 1 the first column holds dates, so its title
                                    // is replaced.
                                    if (prefMotoGeoSortType == 1)
                                        colNames[0] = context.getString(R.string.odo_date_label);

                                    // Шапка таблицы
                                    for (int i = 0; i < colNames.length; i++) {
                                        String cell = colNames[i];
                                        if (cell != null)
                                            setCellMessage(font1, table, cell);
                                    }

                                    String[] timeEvents = new String[]{"", ""};

                                    if (rows.size() != 0){

                                        String history = "";
                                        int nempty = 0;

                                        for (int r = 0; r < rows.size(); r++)
                                        {
                                            ReportViewModel.GeoRow grow = rows.get(r);

                                            if (prefMotoGeoSortType == 0) // Столбец с названием зоны первый
                                            {
                                                if (history.isEmpty() || !history.equals(grow.getDate())) {
                                                    history = grow.getDate();
                                                    // Формируем дату
                                                    PdfPCell cell = new PdfPCell();

                                                    Paragraph pRow0 = new Paragraph(
                                                            context.getString(R.string.geo_zone_date_title, grow.getDate()), font2);
                                                    pRow0.setAlignment(Element.ALIGN_LEFT);
                                                    cell.setPaddingBottom(10);
                                                    cell.addElement(pRow0);
                                                    cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                                                    // The date title occupies a full table row.
                                                    cell.setColspan(colNames.length);
                                                    table.addCell(cell);
                                                }
                                            }
                                            else
                                            {
                                                // A zone title is added only when the zone name
                                                // changes from the previous shown zone.
                                                if (grow.isShown() && (history.isEmpty() || !history.equals(grow.getZoneName()))) {
                                                    history = grow.getZoneName();

                                                    String zone = grow.getZone().getLeft()  + ";" +
                                                            grow.getZone().getTop() + ";" +
                                                            grow.getZone().getRight() + ";" + grow.getZone().getBottom();
                                                    // Формируем данные зоны
                                                    PdfPCell cell = new PdfPCell();

                                                    Paragraph pRow0 = new Paragraph(
                                                            context.getString(R.string.geo_zone_title, history, zone), font2);
                                                    pRow0.setAlignment(Element.ALIGN_LEFT);
                                                    cell.setPaddingBottom(10);
                                                    cell.addElement(pRow0);
                                                    cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                                                    cell.setColspan(colNames.length);
                                                    table.addCell(cell);

                                                    // Resetting the counter at each new zone lets the
                                                    // first exit of every zone group open with the
                                                    // placeholder start time.
                                                    nempty = 0;
                                                }
                                            }

                                            if (grow.isShown()) {

                                                if (grow.getEventType() == 1)
                                                    timeEvents[0] = grow.getTime();

                                                if (grow.getEventType() == 2)
                                                    timeEvents[1] = grow.getTime();

                                                if (prefMotoGeoSortType == 1) {
                                                    if (nempty == 0) {
                                                        if (grow.getEventType() == 2)
                                                            timeEvents[0] = "xx:xx:xx";
                                                    }
                                                }
                                                else
                                                {
                                                    if (r == 0){
                                                        if (grow.getEventType() == 2)
                                                            timeEvents[0] = "xx:xx:xx";
                                                    }
                                                }

                                                // An entry in the last row of the list is closed
                                                // with the placeholder, so that pair is still
                                                // written.
                                                if (r == rows.size() - 1){
                                                    if (grow.getEventType() == 1)
                                                        timeEvents[1] = "xx:xx:xx";
                                                }

                                                // These are the same event filters as in the other
                                                // formats. Times were already captured above.
                                                if (grow.getReportEventMode() == 0 && grow.getEventType() == 2)
                                                    continue; // Не выводим
                                                if (grow.getReportEventMode() == 1 && grow.getEventType() == 1)
                                                    continue; // Не выводим

                                                if (!timeEvents[0].isEmpty() && !timeEvents[1].isEmpty()) {

                                                    if (prefMotoGeoSortType == 0) // Столбец с названием зоны первый
                                                    {
                                                        setCellMessage(font3, table, grow.getZoneName()); // 1 - Название зоны
                                                    }
                                                    else
                                                    {
                                                        setCellMessage(font3, table, grow.getDate()); // 1 - Дата
                                                    }

                                                    setCellMessage(font3, table, timeEvents[0] + "-" + timeEvents[1]); // 2 - Время

                                                    if (grow.isCalcTime()) {
                                                        if (grow.getTimeInside() != 0) {

                                                            String timeCaption = Commons.getDurationBreakdown(context, grow.getTimeInside());

                                                            if (grow.getEventComment() != 0)
                                                                timeCaption = "~" + timeCaption;

                                                            setCellMessage(font3, table, timeCaption); // 3 - Длительность
                                                        } else
                                                            setCellMessage(font3, table, "");
                                                    } else
                                                        setCellMessage(font3, table, "-"); // 3 - Длительность

                                                    // The pair is cleared after being written, so the
                                                    // next entry starts a new one.
                                                    timeEvents[0] = "";
                                                    timeEvents[1] = "";
                                                }

                                                nempty++;
                                            }
                                        } // Проход по строкам в массиве событий по зоне/дате
                                    }

                                    // The table is added only after all rows are in place, which
                                    // avoids partial output if building the rows throws.
                                    document.add(table);
                                }
                                else // Все события отчета
                                {
                                    String[] colNames = context.getResources()
                                                    .getStringArray(R.array.report_geo_full_col_header);

                                    // Полный вид.
                                    PdfPTable table = new PdfPTable(colNames.length);
                                    table.setWidthPercentage(100f);

                                    if (prefMotoGeoSortType == 1)
                                        colNames[0] = context.getString(R.string.odo_date_label);

                                    // Шапка таблицы
                                    for (int i = 0; i < colNames.length; i++) {
                                        String cell = colNames[i];
                                        if (cell != null)
                                            setCellMessage(font1, table, cell);
                                    }

                                    if (rows.size() != 0){

                                        String history = "";

                                        for (int r = 0; r < rows.size(); r++)
                                        {
                                            ReportViewModel.GeoRow grow = rows.get(r);

                                            if (prefMotoGeoSortType == 0) // Столбец с названием зоны первый
                                            {
                                                if (history.isEmpty() || !history.equals(grow.getDate())) {
                                                    history = grow.getDate();
                                                    // Формируем дату
                                                    PdfPCell cell = new PdfPCell();

                                                    Paragraph pRow0 = new Paragraph(
                                                            context.getString(R.string.geo_zone_date_title, grow.getDate()), font2);
                                                    pRow0.setAlignment(Element.ALIGN_LEFT);
                                                    cell.setPaddingBottom(10);
                                                    cell.addElement(pRow0);
                                                    cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                                                    cell.setColspan(colNames.length);
                                                    table.addCell(cell);
                                                }
                                            }
                                            else
                                            {
                                                // A zone title is added only when the zone name
                                                // changes, so consecutive events in the same zone
                                                // share one title.
                                                if (grow.isShown() && (history.isEmpty() || !history.equals(grow.getZoneName()))) {
                                                    history = grow.getZoneName();

                                                    String zone = grow.getZone().getLeft()  + ";" +
                                                            grow.getZone().getTop() + ";" +
                                                            grow.getZone().getRight() + ";" + grow.getZone().getBottom();
                                                    // Формируем данные зоны
                                                    PdfPCell cell = new PdfPCell();
                                                    Paragraph pRow0 = new Paragraph(
                                                            context.getString(R.string.geo_zone_title, history, zone), font2);
                                                    pRow0.setAlignment(Element.ALIGN_LEFT);
                                                    cell.setPaddingBottom(10);
                                                    cell.addElement(pRow0);
                                                    cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                                                    cell.setColspan(colNames.length);
                                                    table.addCell(cell);
                                                }
                                            }

                                            if (!grow.isShown())
                                                continue;

                                            if (grow.getReportEventMode() == 0 && grow.getEventType() == 2)
                                                continue; // Не выводим

                                            if (grow.getReportEventMode() == 1 && grow.getEventType() == 1)
                                                continue; // Не выводим

                                            if (prefMotoGeoSortType == 0) // Столбец с названием зоны первый
                                            {
                                                setCellMessage(font3, table, grow.getZoneName()); // 1 - Название зоны
                                            }
                                            else
                                            {
                                                setCellMessage(font3, table, grow.getDate()); // 1 - Дата
                                            }

                                            // Event type 1 is written as an entry. Any other value
                                            // is written as an exit.
                                            setCellMessage(font3, table, grow.getEventType() == 1 ? // 2 - Событие
                                                    context.getString(R.string.report_input) // 1 = Вход
                                                    : context.getString(R.string.report_output)); // 2 = Выход
                                            setCellMessage(font3, table, grow.getTime());

                                            if (grow.isCalcTime()) {
                                                if (grow.getTimeInside() != 0) {

                                                    String timeCaption = Commons.getDurationBreakdown(context, grow.getTimeInside());

                                                    if (grow.getEventComment() != 0)
                                                        timeCaption = "~" + timeCaption;

                                                    setCellMessage(font3, table, timeCaption); // 4 - Длительность
                                                } else
                                                    setCellMessage(font3, table, ""); // 4 - Длительность
                                            } else
                                                setCellMessage(font3, table, "-"); // 4 - Длительность

                                            // 5 - Замечание
                                            if (grow.getEventComment() != 0) {

                                                int note = grow.getEventComment();

                                                // The note codes match the other formats: 1 is on
                                                // inside, 2 is off inside, and 3 is on outside.
                                                switch (note)
                                                {
                                                    case 1:
                                                        setCellMessage(font3, table, context.getString(R.string.turn_on_inside));
                                                        break;

                                                    case 2:
                                                        setCellMessage(font3, table, context.getString(R.string.turn_off_inside));
                                                        break;

                                                    case 3:
                                                        setCellMessage(font3, table, context.getString(R.string.turn_on_outside));
                                                        break;

                                                    default:
                                                        setCellMessage(font3, table, "");
                                                }

                                            } else
                                                setCellMessage(font3, table, "");

                                            setCellMessage(font3, table, grow.getAddress()); // Адрес
                                            setCellMessage(font3, table, grow.getLatitude() + ";" +
                                                    grow.getLongitude()); // Координаты

                                            // Url
                                            String url = grow.getLink();
                                            // An Anchor with a reference makes the link clickable
                                            // in PDF readers. font1 shows it in blue.
                                            Anchor anchor = new Anchor(url, font1);
                                            anchor.setReference(grow.getLink());

                                            PdfPCell cell2 = new PdfPCell();
                                            Paragraph pRow10 = new Paragraph();
                                            pRow10.setAlignment(Element.ALIGN_LEFT);
                                            pRow10.add(anchor);
                                            cell2.setPaddingBottom(10);
                                            cell2.addElement(pRow10);
                                            cell2.setPaddingBottom(10);
                                            cell2.setVerticalAlignment(Element.ALIGN_MIDDLE);
                                            table.addCell(cell2);


                                        }
                                    }

                                    document.add(table);
                                }

                                // In the per-device mode the document is closed here and set to
                                // null, so the cleanup after the loop does not close it again. The
                                // finished file is then recorded.
                                if (report.getSaveReportType() == 1) // Сразу сохраняем в БД
                                {
                                    document.close();
                                    document = null;

                                    // Сохраняем параметры отчета
                                    saveReportToDb(report, reportFile, motoDevice, startDate, endDate, Tag);
                                }

                            } catch (DocumentException | IOException | NullPointerException ex) {
                                // NullPointerException is caught together with the document and
                                // I/O errors. A failure in one device's PDF is logged under Tag,
                                // and the loop moves on to the next device.
                                ex.printStackTrace();
                                Logger.e(Tag, "Error of create pdf document with exception " + ex.getMessage(), true);
                            }
                        }
                    }
                }
            }
        }

        // !!!ВНИМАНИЕ!!!!
        // Если сразу сохраняем в БД, то очищаемые объекты
        // формируются при сохранении параметров отчета
        if (report.getSaveReportType() != 1)
        {
            if (report.getFileFormat() == 0){

                // A document that was never opened, or was already closed, is left alone.
                if (document != null && document.isOpen()) {
                    document.close();
                }
            }

            if (report.getFileFormat() == 2)
            {
                if (xlswb != null && reportFile != null){
                    // The shared workbook is written once, after every device's block has been
                    // added.
                    saveXlsReport(reportFile, xlswb);
                }
            }

            if (report.getFileFormat() == 1) // CSV
            {
                if (writer != null) {
                    try {
                        // A failed close is only printed. The file is still recorded below.
                        writer.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            // A database record is created only if a file was created.
            if (reportFile != null) {
                ReportFile rfile = new ReportFile();

                rfile.setBeginDate(startDate);
                rfile.setEndDate(endDate);

                // The report name is used when set. Otherwise the file name becomes the display
                // name.
                if (!report.getReportName().isEmpty())
                    rfile.setReportName(report.getReportName());
                else
                    rfile.setReportName(reportFile.getName());

                rfile.setFilePath(reportFile.getAbsolutePath());

                // The report's assigned trackers are stored with the file as their IMEIs.
                rfile.setAssignedTrackers(getAssignedTrackersImei(context, report.getAssignedTrackers()));

                rfile.setReportId(report.getId());

                ReportViewModel.saveReportFile(rfile, Tag);
            }
        }

        // Reached whether or not every device was written successfully.
        return false;
    }

}
