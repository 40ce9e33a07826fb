/*
 * Runs every server call on the app's executor and hands its outcome to the main thread through a
 * Handler, so the LiveData values are only set there. All requests go to one endpoint and carry
 * the login, the password from the default shared preferences and an action name: get, add, edit
 * or delete. A successful save or delete posts its code first and then starts a fresh load from
 * page 1, so list observers see the change after the action result. Marker images are cached as
 * files in one folder: getImageFromPng looks one up by name, and loadImageFromServer writes one
 * and reports it for an object id.
 */
package com.app.rtt.statobjects;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;
import androidx.preference.PreferenceManager;

import com.app.rtt.viewer.App_Application;
import com.app.rtt.viewer.Constants;
import com.app.sqlwrapper.SQL_DataBaseManager;
import com.google.gson.annotations.SerializedName;
import com.lib.customtools.CustomTools;
import com.lib.customtools.HttpTools;
import com.lib.customtools.WebApi;
import com.lib.logger.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The account's stationary objects (points of interest) from the stationary-objects API
 * (WebApi.getStatObjectsPhpPath): loadStatObjects reads them page by page into
 * getStatObjectsLiveData and mirrors them into the local table table_stat_objects (the map's
 * object dialog and the reports read it); saveStatObject and deleteStatObject change one object
 * and report the server's code in getActionResult. Marker images are PNG files named
 * "<icon>_<color>.png" in the app's files folder, downloaded on demand (loadImageFromServer).
 */
public class StatObjectsViewModel extends AndroidViewModel {
    private static final String Tag = "StatObjectsViewModel";
    /**
     * Subfolder of the app's private files directory that holds the downloaded marker PNGs.
     */
    private static final String IMAGE_FOLDER = "statobjects";

    /**
     * Replaced as a whole on every load. The list inside is handed to observers, and the manage
     * screen sorts it in place.
     */
    private final MutableLiveData<StatObjectsData> statObjectsLiveData = new MutableLiveData<>();
    /**
     * One post per download, tagged with the object id so the observer can tell which marker it
     * belongs to.
     */
    private final MutableLiveData<ImageFile> imageFileFromServer = new MutableLiveData<>();
    /**
     * Set to null by the manage screen after reading, so each code is handled once.
     */
    private final MutableLiveData<Integer> actionResult = new MutableLiveData<>();

    public StatObjectsViewModel(@NonNull Application application) {
        super(application);
    }

    /** One stationary object: type 1 is shown for every tracker, type 2 belongs to the tracker code (or ident). */
    public static class StatObject implements Comparable<StatObject> {
        private int id;
        private int type = 1;
        private String code = "";
        private String ident = "";
        private String name = "";
        @SerializedName("icon")
        private String iconId = "1";
        private String color = "red";
        @SerializedName("lat")
        private double latitude;
        @SerializedName("lon")
        private double longitude;
        /**
         * Transient, so Gson neither reads nor writes it. It is a local display flag that starts
         * true on every new or parsed object.
         */
        private transient boolean show = true;

        public int getId() { return id; }
        public void setId(int id) { this.id = id; }
        public int getType() { return type; }
        public void setType(int type) { this.type = type; }
        /**
         * The string getters turn null into "", so callers can compare and send them without null
         * checks. getIconId has no such guard.
         */
        public String getCode() { return code == null ? "" : code; }
        public void setCode(String code) { this.code = code; }
        public String getIdent() { return ident == null ? "" : ident; }
        public void setIdent(String ident) { this.ident = ident; }
        public String getName() { return name == null ? "" : name; }
        public void setName(String name) { this.name = name; }
        public String getIconId() { return iconId; }
        public void setIconId(String iconId) { this.iconId = iconId; }
        public String getColor() { return color == null ? "" : color; }
        public void setColor(String color) { this.color = color; }
        public double getLatitude() { return latitude; }
        public void setLatitude(double latitude) { this.latitude = latitude; }
        public double getLongitude() { return longitude; }
        public void setLongitude(double longitude) { this.longitude = longitude; }
        public boolean isShow() { return show; }
        public void setShow(boolean show) { this.show = show; }

        /** By name, then by id: 0 only for the same object. */
        @Override
        public int compareTo(StatObject other) {
            // For example, "home" (id 3) and "Home" (id 5) compare equal by name, so id 3 sorts
            // first.
            int result = getName().compareToIgnoreCase(other.getName());
            return result != 0 ? result : Integer.compare(id, other.id);
        }
    }

    /** The loaded objects and how many the account has. */
    public static class StatObjectsData {
        private final List<StatObject> statObjects;
        private final int objectCount;

        public StatObjectsData(List<StatObject> statObjects, int objectCount) {
            this.statObjects = statObjects;
            this.objectCount = objectCount;
        }

        public List<StatObject> getStatObjects() { return statObjects; }
        /**
         * The server's count of the account's objects, not the size of the list; it is 0 when
         * loading failed.
         */
        public int getObjectCount() { return objectCount; }
    }

    /** A marker image downloaded for the object statId (file null when the download failed). */
    public static class ImageFile {
        public final int statId;
        public final File file;

        public ImageFile(int statId, File file) {
            this.statId = statId;
            this.file = file;
        }
    }

    public MutableLiveData<StatObjectsData> getStatObjectsLiveData() {
        return statObjectsLiveData;
    }

    public MutableLiveData<ImageFile> getImageFileFromServer() {
        return imageFileFromServer;
    }

    /** Server code of the last save or delete: 1000 done, another code refused, 0 no answer. */
    public MutableLiveData<Integer> getActionResult() {
        return actionResult;
    }

    /**
     * Loads the objects from page (pages count from 1; 0 is the first page too) to the last one
     * and posts them with the account's object count; posts an empty list with count 0 when the
     * server does not answer or refuses.
     */
    public void loadStatObjects(int page) {
        // Uses the application context, so the background task holds no activity.
        Context context = getApplication();
        App_Application.getInstance().getExecutorService().execute(() -> {
            List<StatObject> objects = new ArrayList<>();
            // A page of 0 or below is raised to 1.
            int count = 0, current = Math.max(page, 1);
            boolean loaded = false;
            while (true) {
                // Parameters are rebuilt for each page, and only the page number changes.
                Map<String, String> params = statParams(context, "get");
                params.put("page", String.valueOf(current));
                String reply = HttpTools.get_https_post_response(context, WebApi.getStatObjectsPhpPath(context), params);
                try {
                    JSONObject object = new JSONObject(reply);
                    // A missing result reads as 0 and is treated as a refusal like any other code
                    // except 1000.
                    if (object.optInt("result") != 1000) {
                        Logger.v(Tag, "Stat objects refused: " + reply, false);
                        loaded = false;
                        break;
                    }
                    loaded = true;
                    // Overwritten on each page, so the last successful page's count is the one
                    // posted.
                    count = object.optInt("count");
                    JSONArray data = object.optJSONArray("data");
                    if (data == null || data.length() == 0) break;
                    for (int i = 0; i < data.length(); i++) objects.add(parse(data.getJSONObject(i)));
                    // Stops once the collected objects reach the count. If each page held 20 and
                    // count were 45, the loop would request pages 1, 2 and 3 (20, 40, then 45
                    // objects). A count of 0 stops after the first non-empty page.
                    if (objects.size() >= count) break;
                    current++;
                } catch (JSONException e) {
                    Logger.e(Tag, "Stat objects reply: " + reply, e, false);
                    loaded = false;
                    break;
                }
            }
            // The local table is replaced only after a fully successful load. A refusal or bad
            // reply on any page leaves the table untouched and discards the pages already read.
            if (loaded) saveToLocalTable(objects);
            else objects.clear();
            int total = loaded ? count : 0;
            // LiveData.setValue must run on the main thread, hence the Handler post from the
            // executor.
            new Handler(Looper.getMainLooper()).post(() -> statObjectsLiveData.setValue(new StatObjectsData(objects, total)));
        });
    }

    /** Creates (id 0) or changes the object on the server, then reloads the list. */
    public void saveStatObject(StatObject object) {
        Context context = getApplication();
        App_Application.getInstance().getExecutorService().execute(() -> {
            // Id 0 marks a new object, sent as "add" without an id. Any other id is sent as "edit"
            // with that id.
            Map<String, String> params = statParams(context, object.getId() == 0 ? "add" : "edit");
            if (object.getId() != 0) params.put("id", String.valueOf(object.getId()));
            params.put("name", object.getName());
            params.put("type", String.valueOf(object.getType()));
            params.put("code", object.getCode());
            params.put("icon", object.getIconId());
            params.put("color", object.getColor());
            // Coordinates are sent as Java's double text, for example 47.0 or 28.8575.
            params.put("lat", String.valueOf(object.getLatitude()));
            params.put("lon", String.valueOf(object.getLongitude()));
            postAction(context, params);
        });
    }

    public void deleteStatObject(int id) {
        Context context = getApplication();
        App_Application.getInstance().getExecutorService().execute(() -> {
            Map<String, String> params = statParams(context, "delete");
            params.put("id", String.valueOf(id));
            postAction(context, params);
        });
    }

    /**
     * Runs on the executor thread of the caller's task and blocks there until the server replies.
     */
    private void postAction(Context context, Map<String, String> params) {
        String reply = HttpTools.get_https_post_response(context, WebApi.getStatObjectsPhpPath(context), params);
        int code = 0;
        try {
            // An unreadable reply leaves code at 0, and a reply without result also reads as 0, so
            // both are reported as no answer.
            code = new JSONObject(reply).optInt("result");
        } catch (JSONException e) {
            Logger.e(Tag, "Stat object reply: " + reply, e, false);
        }
        int result = code;
        new Handler(Looper.getMainLooper()).post(() -> actionResult.setValue(result));
        // Only success triggers a reload. The new list is posted later, after the action result.
        if (result == 1000) loadStatObjects(1);
    }

    /**
     * Downloads the marker image of icon in color for the object id and posts it (the file is
     * null when it could not be loaded).
     */
    public void loadImageFromServer(String iconId, String color, int id) {
        Context context = getApplication();
        App_Application.getInstance().getExecutorService().execute(() -> {
            // Named by icon and colour only, so objects that share both share one file.
            File file = new File(getImageFolder(context), iconId + "_" + color + ".png");
            File loaded = null;
            String url = WebApi.getStatObjectsPhpPath(context) + "/icon_" + iconId + ".png?color=" + color;
            try (InputStream in = HttpTools.HttpsGetStream(url)) {
                // A null stream creates no file and posts a null file.
                if (in != null) {
                    try (OutputStream out = new FileOutputStream(file)) {
                        byte[] buffer = new byte[8192];
                        // Copies in 8 KB chunks until read returns 0 or -1.
                        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                    }
                    loaded = file;
                }
            } catch (IOException e) {
                Logger.e(Tag, "Stat object image " + url, e, false);
                // Deletes a partly written file, so getImageFromPng does not later treat it as a
                // complete image.
                file.delete();
            }
            File result = loaded;
            new Handler(Looper.getMainLooper()).post(() -> imageFileFromServer.setValue(new ImageFile(id, result)));
        });
    }

    /** The downloaded marker image name ("<icon>_<color>.png"), null while it is not there. */
    public static File getImageFromPng(Context context, String name) {
        File file = new File(getImageFolder(context), name);
        // An empty file counts as absent, so a zero-length download is not used as an image.
        return file.isFile() && file.length() != 0 ? file : null;
    }

    private static File getImageFolder(Context context) {
        File folder = new File(context.getFilesDir(), IMAGE_FOLDER);
        // Creates the folder on first use; both the image writer and the lookup go through here.
        if (!folder.exists()) folder.mkdirs();
        return folder;
    }

    private static Map<String, String> statParams(Context context, String action) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        Map<String, String> params = new HashMap<>();
        params.put("username", preferences.getString("pref_lgt_login", ""));
        // The stored password is passed through CustomTools.getMD5String before it is sent, never
        // as entered.
        params.put("passmd", CustomTools.getMD5String(preferences.getString("pref_lgt_passwd", "")));
        params.put("action", action);
        params.put("app", "mda");
        return params;
    }

    /**
     * Missing fields fall back to type 1, icon "1", lat and lon 0, and "" for the strings. A
     * missing colour therefore matches no entry in the manage screen's colour list.
     */
    private static StatObject parse(JSONObject item) {
        StatObject object = new StatObject();
        object.setId(item.optInt("id"));
        object.setType(item.optInt("type", 1));
        object.setCode(item.optString("code"));
        object.setIdent(item.optString("ident"));
        object.setName(item.optString("name"));
        object.setIconId(item.optString("icon", "1"));
        object.setColor(item.optString("color"));
        object.setLatitude(item.optDouble("lat", 0));
        object.setLongitude(item.optDouble("lon", 0));
        return object;
    }

    /** Replaces the rows of table_stat_objects by the loaded objects. */
    private static void saveToLocalTable(List<StatObject> objects) {
        // Every openDatabase here is paired with closeDatabase in the finally block, even when an
        // insert throws.
        SQLiteDatabase db = SQL_DataBaseManager.getInstance().openDatabase();
        try {
            db.beginTransaction();
            // Deletion and inserts share one transaction. If anything throws before
            // setTransactionSuccessful, endTransaction rolls back and the old rows stay.
            db.delete(Constants.TABLE_STAT_OBJECTS, null, null);
            for (StatObject object : objects) {
                ContentValues values = new ContentValues();
                // Id and coordinates are stored as text. Colour and ident are not written to the
                // table.
                values.put("stat_id", String.valueOf(object.getId()));
                values.put("stat_type", object.getType());
                values.put("stat_code", object.getCode());
                values.put("stat_name", object.getName());
                values.put("stat_pic", object.getIconId());
                values.put("stat_lat", String.valueOf(object.getLatitude()));
                values.put("stat_lon", String.valueOf(object.getLongitude()));
                db.insert(Constants.TABLE_STAT_OBJECTS, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            SQL_DataBaseManager.getInstance().closeDatabase();
        }
    }
}
