/*
 * Holds the stationary objects a report uses, with the server's result and count, built either
 * from given values or by parsing a JSON reply. The count is the server's own figure and is not
 * checked against the list size.
 */
package com.app.rtt.reports;

import com.lib.logger.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The stationary objects a report uses, with the result code they were read with (1000 read;
 * the server's code otherwise, 0 when its reply could not be read).
 */
public class StatObjects {
    private int result;
    private int count;
    private List<StatObject> list = new ArrayList<>();

    public StatObjects(int result, int count, List<StatObject> list) {
        this.result = result;
        this.count = count;
        this.list = list;
    }

    /** From the stationary-objects API's reply {"result","count","data":[{"id","type","code","name","icon","lat","lon"}]}. */
    public StatObjects(String reply) {
        try {
            JSONObject object = new JSONObject(reply);
            result = object.optInt("result");
            count = object.optInt("count");
            JSONArray data = object.optJSONArray("data");
            // Items are read only when result is 1000, so any other code gives an empty list while
            // keeping that code.
            if (result == 1000 && data != null) {
                for (int i = 0; i < data.length(); i++) {
                    // An entry that is not a JSON object throws here. The objects parsed before it
                    // stay in the list, and the result stays as read.
                    JSONObject item = data.getJSONObject(i);
                    StatObject statObject = new StatObject();
                    statObject.setId(item.optInt("id"));
                    // A missing type counts as 1, and missing coordinates count as 0.
                    statObject.setType(item.optInt("type", 1));
                    statObject.setCode(item.optString("code"));
                    statObject.setName(item.optString("name"));
                    statObject.setImage(item.optString("icon"));
                    statObject.setLat(item.optDouble("lat", 0));
                    statObject.setLon(item.optDouble("lon", 0));
                    list.add(statObject);
                }
            }
        } catch (JSONException e) {
            Logger.e("StatObjects", "Reply: " + reply, e, false);
        }
    }

    public int getResult() { return result; }
    public int getCount() { return count; }
    public List<StatObject> getList() { return list; }
}
