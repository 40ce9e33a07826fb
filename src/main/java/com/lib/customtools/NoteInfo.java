package com.lib.customtools;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A message that the account reply can carry in its "note" object: id, app ("0" for every app or
 * the app codes it is meant for), type (1 error, 2 warning, 3 notification, 4 mail, 5 ads, 6 ban),
 * text (HTML), repeat (how often to show it, 0 = no limit) and period (minutes between shows).
 */
public class NoteInfo {
    private int id;
    private String app = "";
    private int type;
    private String text = "";
    private int repeat;
    private int period;

    /**
     * Reads the note of an account reply; false when the reply carries none.
     */
    public boolean loadNote(String json) {
        try {
            JSONObject note = new JSONObject(json).optJSONObject("note");
            if (note == null) return false;
            id = note.getInt("id");
            app = note.optString("app", "0");
            type = note.optInt("type", 3);
            text = note.optString("text", "");
            repeat = note.optInt("repeat", 0);
            period = note.optInt("period", 0);
            return true;
        } catch (JSONException | NullPointerException e) {
            return false;
        }
    }

    public int getId() {
        return id;
    }

    public String getApp() {
        return app;
    }

    public int getType() {
        return type;
    }

    public String getText() {
        return text;
    }

    public int getRepeat() {
        return repeat;
    }

    public int getPeriod() {
        return period;
    }
}
