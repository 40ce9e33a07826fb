package com.app.rtt.reports;

import android.content.Context;

import com.app.rtt.viewer.R;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A report as the user set it up (CreateReportActivity) and keeps it in the report list: its type,
 * name, file format (0 PDF, 1 CSV, 2 XLSX), whether each tracker gets a file of its own
 * (saveReportType 1) or all share one (0), the type's settings (getFields, keys as the generators
 * in ReportMethods read them) and the trackers (hide codes) it is built for.
 */
public class Report {
    public enum ReportType {MOVEMENT, GEOZONE, MOTO_HOURS, STATS, PARAMS, OIL, EVENTS}

    public static final int FORMAT_PDF = 0, FORMAT_CSV = 1, FORMAT_XLSX = 2;

    private long id;
    private String reportName = "";
    private ReportType reportType = ReportType.MOVEMENT;
    private int fileFormat = FORMAT_XLSX;
    private int saveReportType;
    private boolean ignoreLbs;
    private HashMap<String, Object> fields = new HashMap<>();
    private Set<String> assignedTrackers = new LinkedHashSet<>();

    public Report() {
    }

    public Report(ReportType reportType) {
        this.reportType = reportType;
    }

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public String getReportName() { return reportName == null ? "" : reportName; }
    public void setReportName(String reportName) { this.reportName = reportName; }
    public ReportType getReportType() { return reportType; }
    public void setReportType(ReportType reportType) { this.reportType = reportType; }
    public int getFileFormat() { return fileFormat; }
    public void setFileFormat(int fileFormat) { this.fileFormat = fileFormat; }
    public int getSaveReportType() { return saveReportType; }
    public void setSaveReportType(int saveReportType) { this.saveReportType = saveReportType; }
    public boolean isIgnoreLbs() { return ignoreLbs; }
    public void setIgnoreLbs(boolean ignoreLbs) { this.ignoreLbs = ignoreLbs; }
    public HashMap<String, Object> getFields() { return fields; }
    public void put(String key, Object value) { fields.put(key, value); }
    public Set<String> getAssignedTrackers() { return assignedTrackers; }
    public void setAssignedTrackers(Set<String> assignedTrackers) { this.assignedTrackers = assignedTrackers; }

    /** The name of the report's type in the app's language. */
    public String getReportTypeToString(Context context) {
        return getTypeName(context, reportType);
    }

    public static String getTypeName(Context context, ReportType type) {
        return context.getResources().getStringArray(R.array.report_type_names)[type.ordinal()];
    }

    /** The file extension of the format, as the generators append it to the file name. */
    public String getExtension() {
        return fileFormat == FORMAT_PDF ? "pdf" : fileFormat == FORMAT_CSV ? "csv" : "xlsx";
    }
}
