package com.app.rtt.reports;

import android.app.Application;
import androidx.lifecycle.AndroidViewModel;

public class ReportViewModel extends AndroidViewModel {
    public ReportViewModel(Application application) { super(application); }
    public static class TrackData {}
    public static class TrackerZones {}
    public static class EventRow {}
    public static class GeoRow {}
    public static class MotoRow {}
    public static class MovementRow {}
    public static class OilSensorRow {}
    public static class ParamRow {}
    public static class StatRow {}
    public static class StatEvent {}
    public static class ReportResult {}
    public static class EventReportSuccess extends ReportResult {}
    public static class EventReportFailure extends ReportResult {}
    public static class GeoReportSuccess extends ReportResult {}
    public static class GeoReportFailure extends ReportResult {}
    public static class MotoReportSuccess extends ReportResult {}
    public static class MotoReportFailure extends ReportResult {}
    public static class OilReportSuccess extends ReportResult {}
    public static class OilReportFailure extends ReportResult {}
    public static class ParamReportSuccess extends ReportResult {}
    public static class ParamReportFailure extends ReportResult {}
    public static class StatReportFailure extends ReportResult {}
}
