package com.app.rtt.reports;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A file a report was written to, as the files tab lists it: its name, path, period, the report
 * it came from and the trackers (IMEIs) it holds.
 */
public class ReportFile {
    private long id;
    private long reportId;
    private String reportName = "";
    private String filePath = "";
    private String beginDate = "";
    private String endDate = "";
    private Set<String> assignedTrackers = new LinkedHashSet<>();

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public long getReportId() { return reportId; }
    public void setReportId(long reportId) { this.reportId = reportId; }
    public String getReportName() { return reportName; }
    public void setReportName(String reportName) { this.reportName = reportName; }
    public String getFilePath() { return filePath; }
    public void setFilePath(String filePath) { this.filePath = filePath; }
    public String getBeginDate() { return beginDate; }
    public void setBeginDate(String beginDate) { this.beginDate = beginDate; }
    public String getEndDate() { return endDate; }
    public void setEndDate(String endDate) { this.endDate = endDate; }
    public Set<String> getAssignedTrackers() { return assignedTrackers; }
    public void setAssignedTrackers(Set<String> assignedTrackers) { this.assignedTrackers = new LinkedHashSet<>(assignedTrackers); }
}
