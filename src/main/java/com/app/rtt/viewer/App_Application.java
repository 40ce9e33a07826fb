/*
 * Sets up the app process: on creation it keeps itself as the static instance, starts the shared
 * database manager, fills the web parameter table when it is empty and points osmdroid at the map
 * folder. Afterwards it holds state the screens share through getInstance: a cached thread pool
 * for background work, plus the server list and default server that setServers and
 * setDefaultServer read from an account reply. getInstance returns null until onCreate has run.
 */
package com.app.rtt.viewer;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.app.rtt.deivcefragments.Server;
import com.app.sqlwrapper.SQL_DataBaseManager;
import com.app.sqlwrapper.SQL_DataBaseWrapper;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.config.Configuration;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The application: its settings, the executor for background requests, the tracking servers of
 * the account and the app's database.
 */
public class App_Application extends Application {
    private static final String Tag = "RTTViewer_App_Application";
    private static App_Application instance;
    /**
     * One cached pool shared by every caller of getExecutorService; idle threads are reused and
     * new ones are made as tasks arrive.
     */
    private final ExecutorService executorService = Executors.newCachedThreadPool();
    private ArrayList<Server> servers = new ArrayList<>();
    /**
     * Stays 1 until an account reply with a readable "defaultserver" is taken.
     */
    private int defaultServer = 1;

    /**
     * Web parameter codes and their names, in the order of table_params_web.
     */
    private static final String[] PARAM_CODES = {"lat", "lng", "device", "devname", "username", "d", "t", "speed", "azimuth",
            "altitude", "battery", "diff_time", "perbattery", "intbattery", "extbattery"};
    /**
     * Parallel to PARAM_CODES: entry i names code i, so both arrays must keep the same length and
     * order (15 each), or set_web_param_table mislabels rows or reads past the end.
     */
    private static final int[] PARAM_NAMES = {R.string.param_latitude, R.string.param_longitude, R.string.param_device,
            R.string.param_device_name, R.string.param_user, R.string.param_last_update_date, R.string.param_last_update_time,
            R.string.param_speed, R.string.param_azimuth, R.string.param_high, R.string.param_battery, R.string.device_info_difftime,
            R.string.device_info_perbattery, R.string.device_info_intbattery, R.string.device_info_extbattery1};

    public static App_Application getInstance() {
        return instance;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Makes the code and resources of installed split modules reachable from this context
        // before onCreate runs.
        SplitCompat.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // the manifest's application theme, which views inflated with this context (version list cards) need
        setTheme(getApplicationInfo().theme);
        // Set before the database work, so code reached from here can already use getInstance.
        instance = this;
        SQL_DataBaseManager.initializeInstance(new SQL_DataBaseWrapper(this));
        // The count query runs on this open; set_web_param_table opens and closes the manager
        // again for its own writes, and the close below ends this outer open.
        if (DatabaseUtils.queryNumEntries(SQL_DataBaseManager.getInstance().openDatabase(), Constants.TABLE_PARAMS_WEB) == 0) {
            set_web_param_table(this);
        }
        SQL_DataBaseManager.getInstance().closeDatabase();
        Configuration.getInstance().setUserAgentValue("lgtmd");
        // pref_map_folder overrides the default, which is an "osmdroid" folder under the app's
        // external files dir, or under internal files when there is none.
        File osmdroid = new File(getSettings().getString("pref_map_folder", Commons.getMapPath(this)));
        Configuration.getInstance().setOsmdroidBasePath(osmdroid);
        // The tile cache sits inside the map folder, so changing the folder moves the cache too.
        Configuration.getInstance().setOsmdroidTileCache(new File(osmdroid, "tiles"));
    }

    public SharedPreferences getSettings() {
        return PreferenceManager.getDefaultSharedPreferences(this);
    }

    public ExecutorService getExecutorService() {
        return executorService;
    }

    /**
     * Takes the servers ("servers": [[id, name, ip], ...]) of an account reply.
     */
    public void setServers(String accountJson) {
        try {
            JSONArray list = new JSONObject(accountJson).getJSONArray("servers");
            // The list is built aside and swapped in only after every entry parses, so a malformed
            // reply keeps the previous servers; element 2 (ip) is not read.
            ArrayList<Server> result = new ArrayList<>();
            for (int i = 0; i < list.length(); i++) {
                JSONArray server = list.getJSONArray(i);
                result.add(new Server(server.getInt(0), server.getString(1)));
            }
            // The field is replaced, not changed, so a list handed out by getServers earlier keeps
            // its old entries.
            servers = result;
        } catch (JSONException e) {
            Logger.w(Tag, "No servers in the account reply", false);
        }
    }

    public ArrayList<Server> getServers() {
        return servers;
    }

    /**
     * Takes the default server ("defaultserver") of an account reply.
     */
    public void setDefaultServer(String accountJson) {
        try {
            // A missing or non-integer value leaves the previous default in place.
            defaultServer = new JSONObject(accountJson).getInt("defaultserver");
        } catch (JSONException e) {
            Logger.w(Tag, "No default server in the account reply", false);
        }
    }

    public int getDefaultServer() {
        return defaultServer;
    }

    /**
     * Writes one row per web parameter with its name in the current language; callers empty the
     * table first.
     */
    public static void set_web_param_table(Context context) {
        SQLiteDatabase db = SQL_DataBaseManager.getInstance().openDatabase();
        try {
            // One date stamps every row written in this run.
            String date = CustomTools.get_current_date(".", 1);
            for (int i = 0; i < PARAM_CODES.length; i++) {
                ContentValues row = new ContentValues();
                row.put(Constants.WEB_PARAM_CODE, PARAM_CODES[i]);
                // Names resolve in the context's current language, so refilling the table after a
                // language change relabels the rows.
                row.put(Constants.WEB_PARAM_NAME, context.getString(PARAM_NAMES[i]));
                row.put(Constants.WEB_PARAM_DATE, date);
                db.insert(Constants.TABLE_PARAMS_WEB, null, row);
            }
        } finally {
            // Closed in finally, so an exception during the inserts still releases the database; a
            // failed insert returns -1 and the loop goes on.
            SQL_DataBaseManager.getInstance().closeDatabase();
        }
    }
}
