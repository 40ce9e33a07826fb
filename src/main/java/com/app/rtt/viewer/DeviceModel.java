/*
 * Turns a position reply, a JSON array of point objects, into DeviceModel instances. fromGson
 * walks the array with org.json, maps each element onto fields with Gson, then attaches the raw
 * element and fills a per-point map of numeric values and extra data. The info panel getters later
 * read labels and values back from that raw element through section(). Keys missing from the reply
 * leave boxed fields null, which the has...() methods test and several getters turn into 0. A JSON
 * or Gson syntax failure is logged and ends parsing early.
 */
package com.app.rtt.viewer;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * One tracker position (or track point) as the position reply (viewer_coos_s.php) gives it: a
 * JSON array of objects {"code","result","cdev","lat","lng","d","t","utc","diff_time","act",
 * "gpslbs","speed","azimuth",...}. A sensor the tracker does not report is absent (has...()).
 */
public class DeviceModel {
    /**
     * Log tag for the parse failure message in fromGson.
     */
    private static final String Tag = "RTTViewer_DeviceModel";

    /**
     * Sections of the info panel and the reply keys they list.
     */
    private static final String[] GPS = {"gpsquantity", "gpsaccuracy", "gpshdop", "gpsnoant"};
    private static final String[] GLONASS = {"glonassquantity", "glonassaccuracy"};
    private static final String[] GSM = {"gsmlevel", "gsmaccuracy", "gsmnosim", "gsmnoant"};
    private static final String[] APP = {"appver"};
    private static final String[] TEMPERATURE = {"temper", "inttemper", "exttemper", "oiltemper", "coolanttemper"};
    private static final String[] BATTERY = {"battery", "perbattery", "intbattery", "extbattery", "extsbattery"};
    private static final String[] MOTION = {"motion", "engine"};
    /**
     * No field holds odometr (likewise signal), so these values reach the panel only through the
     * raw object that section() reads.
     */
    private static final String[] ODOMETR = {"odometr"};
    private static final String[] ACCEL = {"accelerometer", "accelerometerx", "accelerometery", "accelerometerz", "caralarm", "carshock", "carinclination"};
    private static final String[] SIGNAL = {"signal"};
    private static final String[] SOS = {"sos"};
    private static final String[] EVENTS = {"eventtext"};
    /**
     * section() emits lines in array order, so reordering a key array reorders that panel's lines.
     */
    private static final String[] INPUTS = {"in1", "in2", "in3", "in4", "in5", "in6", "in7", "in8", "in9"};

    /**
     * Gson builds the model through its implicit no-arg constructor, so these initializers
     * survive; a point without d or t reads "" rather than null.
     */
    public String d = "", t = "";
    private String code = "", gpslbs = "", eventcode = "", battery, perbattery, intbattery, extbattery;
    /**
     * Defaults that apply when the reply omits the key: act 3, wieventcode 1 and enabled 1, so
     * isEnabled() is true unless the reply sends another value.
     */
    private int result, cdev, diff_time, act = 3, wieventcode = 1, status, enabled = 1;
    private long utc, id;
    private double lat, lng;
    /**
     * Boxed so an absent key stays null and has...() can tell "not reported" from a reported zero;
     * the primitive getters below collapse both to 0.
     */
    private Double speed, altitude, gpshdop, extsbattery, temper, inttemper, exttemper, oiltemper, coolanttemper;
    private Float azimuth;
    private Integer gpsquantity, gpsaccuracy, gpsnoant, glonassquantity, glonassaccuracy, gsmlevel, gsmaccuracy, gsmnosim, gsmnoant;
    private Integer motion, engine, accelerometer, accelerometerx, accelerometery, accelerometerz, caralarm, carshock, carinclination, sos;
    private Integer in1, in2, in3, in4, in5, in6, in7, in8, in9;
    /**
     * Gson fills this from the reply's "bigdata" array; an explicit null there replaces the empty
     * list, hence the fallback in getBigData().
     */
    private ArrayList<BigData> bigdata = new ArrayList<>();
    /**
     * The raw object, for the info panel sections.
     */
    private transient JSONObject source = new JSONObject();
    /**
     * Numeric values by reply key (Double) and extra data by its id (BigData), for the reports.
     */
    private transient HashMap<String, Object> diffFields = new HashMap<>();

    /**
     * An extra value a tracker reports (fuel level sensors, CAN data...): dataType "3" is not a
     * parameter.
     */
    public static class BigData {
        /**
         * Keys missing from a data entry leave "" here, which getBigData(Context) relies on when
         * it calls equals and isEmpty.
         */
        private String id = "", name = "", value = "", dataType = "", prefix = "";

        public String getId() { return id; }
        public String getName() { return name; }
        public String getValue() { return value; }
        public String getDataType() { return dataType; }
        public String getPrefix() { return prefix; }
    }

    /**
     * Same as fromGson without a filter: every numeric key and every extra-data id ends up in
     * getDiffFields().
     */
    public static ArrayList<DeviceModel> fromJson(Context context, String json) {
        return fromGson(context, json, null);
    }

    public static ArrayList<DeviceModel> fromGson(Context context, String json) {
        return fromGson(context, json, null);
    }

    /**
     * Points of a reply; with paramName only that value is kept in getDiffFields(). A reply that
     * does not parse gives an empty list.
     */
    public static ArrayList<DeviceModel> fromGson(Context context, String json, String paramName) {
        // Points parsed before a failing element stay in this list, because it is returned after
        // the catch; only a reply failing at the first element yields an empty list.
        ArrayList<DeviceModel> list = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(json);
            Gson gson = new Gson();
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                // Gson re-reads the element's string form; transient fields are skipped, so source
                // and diffFields keep their empty initial values until set just below.
                DeviceModel model = gson.fromJson(item.toString(), DeviceModel.class);
                // The raw element backs getParams(), section() and getEventsData().
                model.source = item;
                for (Iterator<String> keys = item.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    // Only values org.json parsed as Number are kept, widened to Double; quoted
                    // numbers, booleans and nulls are dropped. Example:
                    // {"speed":40,"lat":"55.1","utc":1700} with no paramName stores speed→40.0 and
                    // utc→1700.0 but not lat; with paramName "speed" only speed→40.0.
                    if ((paramName == null || paramName.equals(key)) && item.get(key) instanceof Number)
                        model.diffFields.put(key, ((Number) item.get(key)).doubleValue());
                }
                // Extra data is stored under its id after the numeric keys, so an id equal to a
                // reply key replaces that Double, and two entries sharing an id leave the later
                // one.
                for (BigData data : model.getBigData())
                    if (paramName == null || paramName.equals(data.id)) model.diffFields.put(data.id, data);
                list.add(model);
            }
        } catch (JSONException | JsonSyntaxException e) {
            // Earlier points remain in the returned list; the message carries the parser's own
            // error text.
            Logger.e(Tag, "Points reply does not parse: " + e.getMessage(), false);
        }
        return list;
    }

    public String getCode() { return code; }
    public void setCode(String code) { this.code = code; }
    public int getResultCode() { return result; }
    public int getCdev() { return cdev; }
    public double getLatitude() { return lat; }
    public double getLongitude() { return lng; }
    public String getDate() { return d; }
    public String getTime() { return t; }
    public long getUtc() { return utc; }
    public long getId() { return id; }
    public int getDiff_time() { return diff_time; }
    public int getAct() { return act; }
    public String getGpslbs() { return gpslbs; }
    /**
     * Any value other than exactly 1 reads as disabled.
     */
    public boolean isEnabled() { return enabled == 1; }
    public int getStatus() { return status; }
    public String getEventcode() { return eventcode; }
    public int getWieventcode() { return wieventcode; }
    /**
     * An unreported speed reads 0 here; callers that must tell it apart use hasSpeed().
     */
    public double getSpeed() { return speed != null ? speed : 0; }
    public float getAzimuth() { return azimuth != null ? azimuth : 0; }
    public double getAltitude() { return altitude != null ? altitude : 0; }
    public String getBattery() { return battery; }
    public String getPerbattery() { return perbattery; }
    public String getIntbattery() { return intbattery; }
    public String getExtbattery() { return extbattery; }
    public Double getExtsbattery() { return extsbattery; }
    /**
     * Same field as getGpsquantity(), but 0 instead of null when the tracker sends no satellite
     * count.
     */
    public int getSatCount() { return gpsquantity != null ? gpsquantity : 0; }
    public Integer getGpsquantity() { return gpsquantity; }
    public int getGpsaccuracy() { return gpsaccuracy != null ? gpsaccuracy : 0; }
    public double getGpshdop() { return gpshdop != null ? gpshdop : 0; }
    public Integer getGpsnoant() { return gpsnoant; }
    public Integer getGlonassquantity() { return glonassquantity; }
    public Integer getGlonassaccuracy() { return glonassaccuracy; }
    public Integer getGsmlevel() { return gsmlevel; }
    public Integer getGsmaccuracy() { return gsmaccuracy; }
    public Integer getGsmnosim() { return gsmnosim; }
    public Integer getGsmnoant() { return gsmnoant; }
    public Double getTemper() { return temper; }
    public Double getInttemper() { return inttemper; }
    public Double getExttemper() { return exttemper; }
    public Double getOiltemper() { return oiltemper; }
    public Double getCoolanttemper() { return coolanttemper; }
    public Integer getMotion() { return motion; }
    public Integer getEngine() { return engine; }
    public Integer getAccelerometer() { return accelerometer; }
    public Integer getAccelerometerx() { return accelerometerx; }
    public Integer getAccelerometery() { return accelerometery; }
    public Integer getAccelerometerz() { return accelerometerz; }
    public Integer getCaralarm() { return caralarm; }
    public Integer getCarshock() { return carshock; }
    public Integer getCarinclination() { return carinclination; }
    public int getSos() { return sos != null ? sos : 0; }
    public Integer getIn1() { return in1; }
    public Integer getIn2() { return in2; }
    public Integer getIn3() { return in3; }
    public Integer getIn4() { return in4; }
    public Integer getIn5() { return in5; }
    public Integer getIn6() { return in6; }
    public Integer getIn7() { return in7; }
    public Integer getIn8() { return in8; }
    public Integer getIn9() { return in9; }
    /**
     * The fallback list is fresh and not stored, so adding to it does not change the model.
     */
    public ArrayList<BigData> getBigData() { return bigdata != null ? bigdata : new ArrayList<>(); }
    /**
     * Returns the live map filled by fromGson, not a copy.
     */
    public HashMap<String, Object> getDiffFields() { return diffFields; }

    public boolean hasSpeed() { return speed != null; }
    public boolean hasAzimuth() { return azimuth != null; }
    public boolean hasAltitude() { return altitude != null; }
    public boolean hasBattery() { return battery != null; }
    public boolean hasPerBattery() { return perbattery != null; }
    public boolean hasIntBattery() { return intbattery != null; }
    public boolean hasExtBattery() { return extbattery != null; }
    public boolean hasExtsBattery() { return extsbattery != null; }
    public boolean hasGpsQuantity() { return gpsquantity != null; }
    public boolean hasGpsAccuracy() { return gpsaccuracy != null; }
    public boolean hasGpsHdop() { return gpshdop != null; }
    public boolean hasGpsNoant() { return gpsnoant != null; }
    public boolean hasGlonassQuantity() { return glonassquantity != null; }
    public boolean hasGlonassAccuracy() { return glonassaccuracy != null; }
    public boolean hasGsmLevel() { return gsmlevel != null; }
    public boolean hasGsmAccuracy() { return gsmaccuracy != null; }
    public boolean hasGsmSim() { return gsmnosim != null; }
    public boolean hasGsmNoant() { return gsmnoant != null; }
    public boolean hasTemper() { return temper != null; }
    public boolean hasIntTemper() { return inttemper != null; }
    public boolean hasExtTemper() { return exttemper != null; }
    public boolean hasOilTemper() { return oiltemper != null; }
    public boolean hasCoolAntTemper() { return coolanttemper != null; }
    public boolean hasMotion() { return motion != null; }
    public boolean hasEngine() { return engine != null; }
    public boolean hasAcceleromter() { return accelerometer != null; }
    public boolean hasAccelerometerX() { return accelerometerx != null; }
    public boolean hasAccelerometerY() { return accelerometery != null; }
    public boolean hasAccelerometerZ() { return accelerometerz != null; }
    public boolean hasCarAlarm() { return caralarm != null; }
    public boolean hasCarShock() { return carshock != null; }
    public boolean hasCarInclination() { return carinclination != null; }
    public boolean hasSos() { return sos != null; }
    public boolean hasIn1() { return in1 != null; }
    public boolean hasIn2() { return in2 != null; }
    public boolean hasIn3() { return in3 != null; }
    public boolean hasIn4() { return in4 != null; }
    public boolean hasIn5() { return in5 != null; }
    public boolean hasIn6() { return in6 != null; }
    public boolean hasIn7() { return in7 != null; }
    public boolean hasIn8() { return in8 != null; }
    public boolean hasIn9() { return in9 != null; }

    /**
     * Reply keys of the values this point carries.
     */
    public ArrayList<String> getParams() {
        // Lists every key of the raw element in org.json's iteration order, including core keys
        // like code and lat and keys whose value is JSON null.
        ArrayList<String> params = new ArrayList<>();
        for (Iterator<String> keys = source.keys(); keys.hasNext(); ) params.add(keys.next());
        return params;
    }

    /**
     * Charge for the top panel: the percentage when reported, else the voltage.
     */
    public String getBattery(Context context) {
        // Percentage wins over voltage: perbattery "80" with battery "12.4" gives "80%"; battery
        // alone gives "12.4 V"; neither gives "-".
        if (perbattery != null) return perbattery + "%";
        return battery != null ? battery + " V" : "-";
    }

    public String getGPSData(Context context) { return section(context, GPS); }
    public String getGlonassData(Context context) { return section(context, GLONASS); }
    public String getGsmData(Context context) { return section(context, GSM); }
    public String getAppData(Context context) { return section(context, APP); }
    public String getTemperature(Context context) { return section(context, TEMPERATURE); }
    public String getBatteryData(Context context) { return section(context, BATTERY); }
    public String getMotionData(Context context) { return section(context, MOTION); }
    public String getOdometrData(Context context) { return section(context, ODOMETR); }
    public String getAccelData(Context context) { return section(context, ACCEL); }
    public String getSignalData(Context context) { return section(context, SIGNAL); }
    public String getSosData(Context context) { return section(context, SOS); }
    /**
     * Read straight from the raw object with no label; optString gives "" when eventtext is
     * absent.
     */
    public String getEventsData(Context context) { return source.optString("eventtext"); }
    public String getInputData(Context context) { return section(context, INPUTS); }

    /**
     * Extra values other than dataType "3", one "name: value prefix" line each.
     */
    public String getBigData(Context context) {
        // Lines are joined with "<br>" only between entries, so there is no leading or trailing
        // break.
        StringBuilder html = new StringBuilder();
        for (BigData data : getBigData())
            if (!data.dataType.equals("3"))
                html.append(html.length() != 0 ? "<br>" : "").append(data.name.isEmpty() ? data.id : data.name).append(": ").append(data.value).append(' ').append(data.prefix);
        return html.toString();
    }

    /**
     * "Label: value" lines (HTML) of the keys the point carries, "" when it carries none.
     */
    private String section(Context context, String[] keys) {
        // Builds the HTML that the get...Data(Context) wrappers return for their key arrays.
        StringBuilder html = new StringBuilder();
        for (String key : keys) {
            // isNull is true both for a missing key and for an explicit JSON null, so neither
            // produces a line.
            if (source.isNull(key)) continue;
            // The label is looked up by the key with a "core_param_" prefix, so a new key also
            // needs a resource of that name; the value is the raw element's object as text,
            // unformatted.
            html.append(html.length() != 0 ? "<br>" : "").append(CustomTools.get_string(context, "core_param_" + key)).append(": ").append(source.opt(key));
        }
        return html.toString();
    }
}
