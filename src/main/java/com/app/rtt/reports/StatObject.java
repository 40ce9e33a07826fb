package com.app.rtt.reports;

/**
 * A stationary object as the reports use it (a row of table_stat_objects or of the server's list):
 * id, type (1 all trackers, 2 one tracker), tracker code, name, image and position.
 */
public class StatObject {
    private int id;
    private int type;
    private String code = "";
    private String name = "";
    private String image = "";
    private double lat;
    private double lon;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
    public String getCode() { return code; }
    public void setCode(String code) { this.code = code; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getImage() { return image; }
    public void setImage(String image) { this.image = image; }
    public double getLat() { return lat; }
    public void setLat(double lat) { this.lat = lat; }
    public double getLon() { return lon; }
    public void setLon(double lon) { this.lon = lon; }
}
