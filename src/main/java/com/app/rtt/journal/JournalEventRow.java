package com.app.rtt.journal;

/**
 * One event of the journal as the server reports it (Commons.getTrackerEvents): the tracker, the
 * time the event was stored and the time it happened, its type code and text, and where it
 * happened (0, 0 when the server gave no position).
 */
public class JournalEventRow {
    /** Event type codes of the server's "eventtype". */
    public static final int EVENT_ZONE_IN = 1, EVENT_ZONE_OUT = 2, EVENT_SPEED = 3, EVENT_SENSOR = 4, EVENT_MOVE = 5, EVENT_STOP = 6;

    private String imei = "", deviceName = "", date = "", time = "", eventDate = "", eventTime = "", text = "", link = "";
    private int eventType;
    private double latitude, longitude;

    public String getImei() { return imei; }
    public void setImei(String imei) { this.imei = imei; }
    public String getDeviceName() { return deviceName; }
    public void setDeviceName(String deviceName) { this.deviceName = deviceName; }
    public String getDate() { return date; }
    public void setDate(String date) { this.date = date; }
    public String getTime() { return time; }
    public void setTime(String time) { this.time = time; }
    public String getEventDate() { return eventDate; }
    public void setEventDate(String eventDate) { this.eventDate = eventDate; }
    public String getEventTime() { return eventTime; }
    public void setEventTime(String eventTime) { this.eventTime = eventTime; }
    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
    public int getEventType() { return eventType; }
    public void setEventType(int eventType) { this.eventType = eventType; }
    public double getLatitude() { return latitude; }
    public void setLatitude(double latitude) { this.latitude = latitude; }
    public double getLongitude() { return longitude; }
    public void setLongitude(double longitude) { this.longitude = longitude; }
    public String getLink() { return link; }
    public void setLink(String link) { this.link = link; }
}
