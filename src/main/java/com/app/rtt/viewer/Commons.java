package com.app.rtt.viewer;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.core.view.WindowCompat;
import androidx.fragment.app.FragmentManager;

import com.app.rtt.deivcefragments.TrackerLinkFragment;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.lib.customtools.CustomTools;
import com.lib.customtools.FileUtils;
import com.lib.customtools.HttpTools;
import com.lib.customtools.WebApi;
import com.lib.logger.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.MapTileIndex;
import org.osmdroid.views.MapView;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * Helpers shared by the screens: the tracker list of the account (DeviceInfo, ParseDevices,
 * TaskUpdateDevicesList), the last positions, locale and theme, dates, permissions and dialogs.
 */
public class Commons {
    private static final String Tag = "RTTViewer_Commons";
    /**
     * Languages by their pref_language number: 1 en, 2 ru, 3 es, 4 et.
     */
    private static final String[] LANGUAGES = {"en", "ru", "es", "et"};
    private static Snackbar snackbar;
    private static View snackbarView;

    /**
     * One tracker of the account, a friend's tracker or an external link, as the device list
     * reply describes it.
     */
    public static class DeviceInfo {
        public String hide_code = "";
        private String deviceName = "", model = "", username = "", imei = "", date = "", groupName = "", phone = "";
        private String rProtocol = "", rHost = "", rPort = "", rImei = "", memo = "", sim1Num = "", sim1Desc = "", sim2Num = "", sim2Desc = "";
        private int icon = 1, testDevice, groupId, viewTime, sortTrack = 1, kDist, serverId = 1;
        private float kTime, kSpeed = 1;
        private boolean checked, enable = true, visible = true, retransEnable;
        private ArrayList<String> friends = new ArrayList<>();
        private TrackerLinkFragment.Link link;

        public String GetHideCode() { return hide_code; }
        public void SetHideCode(String code) { hide_code = code; }
        public String GetDeviceName() { return deviceName; }
        public void SetDeviceName(String name) { deviceName = name; }
        public String GetModel() { return model; }
        public void SetModel(String model) { this.model = model; }
        public String GetUsername() { return username; }
        public void SetUsername(String username) { this.username = username; }
        public boolean isChecked() { return checked; }
        public void SetChecked(boolean checked) { this.checked = checked; }
        public String getImei() { return imei; }
        public int getIcon() { return icon; }
        public void setIcon(int icon) { this.icon = icon; }
        public boolean isEnable() { return enable; }
        public void setEnable(boolean enable) { this.enable = enable; }
        public int getTestDevice() { return testDevice; }
        public void setTestDevice(int testDevice) { this.testDevice = testDevice; }
        public int getGroupId() { return groupId; }
        public void setGroupId(int groupId) { this.groupId = groupId; }
        public String getGroupName() { return groupName; }
        public void setGroupName(String groupName) { this.groupName = groupName; }
        public String getPhone() { return phone; }
        public ArrayList<String> getFriends() { return friends; }
        public String getDate() { return date; }
        public boolean isVisible() { return visible; }
        public float getkTime() { return kTime; }
        public int getkDist() { return kDist; }
        public float getkSpeed() { return kSpeed; }
        public int getViewTime() { return viewTime; }
        public int getSortTrack() { return sortTrack; }
        public boolean isRetransEnable() { return retransEnable; }
        public String getrProtocol() { return rProtocol; }
        public String getrHost() { return rHost; }
        public String getrPort() { return rPort; }
        public String getrImei() { return rImei; }
        public int getServerId() { return serverId; }
        public String getMemo() { return memo; }
        public String getSim1Num() { return sim1Num; }
        public String getSim1Desc() { return sim1Desc; }
        public String getSim2Num() { return sim2Num; }
        public String getSim2Desc() { return sim2Desc; }
        public TrackerLinkFragment.Link getLink() { return link; }
        public void setLink(TrackerLinkFragment.Link link) { this.link = link; }
    }

    /**
     * Loads the device list of the stored account (viewer_devices.php) on the executor it is given
     * to and hands the raw reply, "" on failure, to delegate on the main thread. Without a stored
     * login the request goes as "guest".
     */
    public static class TaskUpdateDevicesList implements Runnable {
        public ThreadComplete delegate;
        private final Context context;

        public TaskUpdateDevicesList(Context context) {
            this.context = context.getApplicationContext();
        }

        @Override
        public void run() {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            String login = preferences.getString("pref_lgt_login", "");
            Map<String, String> params = new HashMap<>();
            params.put("username", login.isEmpty() ? "guest" : login);
            if (!login.isEmpty()) {
                params.put("passmd", CustomTools.getMD5String(preferences.getString("pref_lgt_passwd", "")));
            }
            String output = HttpTools.get_https_post_response(context, WebApi.getViewDevicePhpPath(context), params);
            Logger.d(Tag, "Device list reply: " + output, false);
            new Handler(Looper.getMainLooper()).post(() -> {
                if (delegate != null) delegate.processFinish(output);
            });
        }
    }

    /**
     * The activity's context in the stored language (pref_language); the application's settings
     * are the default preferences, which the wrapped helper reads itself.
     */
    public static class ContextUtils extends com.lib.constants.ContextUtils {
        public ContextUtils(Context base) {
            super(base);
        }

        public static ContextWrapper setLocale(Context context) {
            return com.lib.constants.ContextUtils.setLocale(context);
        }

        public static ContextWrapper setLocale(Context context, SharedPreferences settings) {
            return com.lib.constants.ContextUtils.setLocale(context);
        }
    }

    public interface OnWritePermission {
        void onResult(int requestCode, boolean granted);
    }

    /**
     * The trackers of a device list reply ({"result":"ok","Data":[{"username","code","device",
     * "devname","icon",...}]}); the account's own trackers get the "mydevice" user name and the
     * trackers whose hide code is in "checked_items" are checked.
     */
    public static ArrayList<DeviceInfo> ParseDevices(Context context, String json, boolean writeLog) throws JSONException {
        ArrayList<DeviceInfo> list = new ArrayList<>();
        if (json == null || json.isEmpty()) return list;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String login = preferences.getString("pref_lgt_login", "");
        List<String> checked = Arrays.asList(preferences.getString("checked_items", "").split(";"));
        JSONArray data = new JSONObject(json).optJSONArray("Data");
        for (int i = 0; data != null && i < data.length(); i++) {
            JSONObject item = data.getJSONObject(i);
            DeviceInfo info = new DeviceInfo();
            info.hide_code = item.optString("code");
            info.deviceName = item.optString("devname");
            info.model = item.optString("device");
            info.username = item.optString("username");
            if (!login.isEmpty() && info.username.equalsIgnoreCase(login)) {
                info.username = context.getString(R.string.mydevice);
            }
            info.imei = item.optString("imei");
            info.icon = item.optInt("icon", 1);
            info.enable = item.optInt("enable", 1) == 1;
            info.testDevice = item.optInt("testdevice");
            info.groupId = item.optInt("groupid");
            info.groupName = item.optString("groupname");
            info.phone = item.optString("phone");
            info.visible = item.optInt("visible", 1) == 1;
            info.date = item.optString("date");
            JSONArray friends = item.optJSONArray("friends");
            for (int j = 0; friends != null && j < friends.length(); j++) info.friends.add(friends.getString(j));
            info.kTime = (float) item.optDouble("ktime", 0);
            info.kDist = item.optInt("kdist");
            info.kSpeed = (float) item.optDouble("kspeed", 1);
            info.viewTime = item.optInt("viewtime");
            info.sortTrack = item.optInt("sorttrack", 1);
            info.retransEnable = item.optInt("retrans") == 1;
            info.rProtocol = item.optString("rprotocol");
            info.rHost = item.optString("rhost");
            info.rPort = item.optString("rport");
            info.rImei = item.optString("rimei");
            info.serverId = item.optInt("server", 1);
            info.memo = item.optString("memo");
            info.sim1Num = item.optString("sim1num");
            info.sim1Desc = item.optString("sim1desc");
            info.sim2Num = item.optString("sim2num");
            info.sim2Desc = item.optString("sim2desc");
            info.checked = checked.contains(info.hide_code);
            list.add(info);
        }
        Logger.d(Tag, "Parsed devices: " + list.size(), writeLog);
        return list;
    }

    /**
     * Hides (0) or shows (1) a tracker for the account (devhdlist_set.php); the reply is "ok" or an
     * error code, "" without an answer.
     */
    public static String updateTrackerVisibilty(Context context, String code, int visible) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        Map<String, String> params = new HashMap<>();
        params.put("username", preferences.getString("pref_lgt_login", ""));
        params.put("passmd", CustomTools.getMD5String(preferences.getString("pref_lgt_passwd", "")));
        params.put("code", code);
        params.put("visible", String.valueOf(visible));
        return HttpTools.get_https_post_response(context, WebApi.getHideTrackerPhpPath(context), params);
    }

    /**
     * The last position object of a tracker from the stored positions reply
     * ("multiple_device_position"), or null when it has none. Type 1 looks the code up as given,
     * type 0 looks up the current tracker ("pref_current_devices").
     */
    public static JSONObject GetDeviceData(Context context, int type, String code) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (type == 0) code = preferences.getString("pref_current_devices", "");
        try {
            JSONArray positions = new JSONArray(preferences.getString("multiple_device_position", "[]"));
            for (int i = 0; i < positions.length(); i++) {
                JSONObject item = positions.getJSONObject(i);
                if (item.optString("code").equals(code)) return item;
            }
        } catch (JSONException e) {
            Logger.e(Tag, "", e, false);
        }
        return null;
    }

    /**
     * The owner, model and name ([0] username, [1] device, [2] devname) of a tracker in a device
     * list reply.
     */
    public static String[] FindDeviceObject(String devicesList, String code) throws JSONException {
        JSONArray data = new JSONObject(devicesList).getJSONArray("Data");
        for (int i = 0; i < data.length(); i++) {
            JSONObject item = data.getJSONObject(i);
            if (item.optString("code").equals(code)) {
                return new String[]{item.optString("username"), item.optString("device"), item.optString("devname")};
            }
        }
        return new String[0];
    }

    public static DeviceInfo getDeviceInfoByCode(ArrayList<DeviceInfo> devices, String code) {
        if (devices != null)
            for (DeviceInfo info : devices)
                if (info.GetHideCode().equals(code)) return info;
        return null;
    }

    public static DeviceModel getDeviceItemModel(ArrayList<DeviceModel> models, String code) {
        if (models != null)
            for (DeviceModel model : models)
                if (code != null && code.equals(model.getCode())) return model;
        return null;
    }

    /**
     * Track days a tracker allows: 1 any day, 0 only today (a free tracker).
     */
    public static int checkDeviceStatus(DeviceModel model) {
        return model.getStatus() == 1 ? 1 : 0;
    }

    public static int CheckDeviceStatus(JSONObject deviceData, String code) {
        if (deviceData == null || !deviceData.optString("code").equals(code)) return 0;
        return deviceData.optInt("status") == 1 ? 1 : 0;
    }

    /**
     * How long ago the tracker last reported: "12 sec", ">5 min", ">3 hour", ">2 day"; "-" without
     * a position.
     */
    public static String getTrackerActiveState(Context context, DeviceModel model) {
        if (model == null || model.getGpslbs().equalsIgnoreCase("s") && model.getLatitude() == 1.1 && model.getLongitude() == 1.1)
            return "-";
        int time = model.getDiff_time();
        if (time < 60) return time + " " + context.getString(R.string.device_app_sec);
        time /= 60;
        if (time < 60) return ">" + time + " " + context.getString(R.string.device_app_min);
        time /= 60;
        if (time < 24) return ">" + time + " " + context.getString(R.string.device_app_hour);
        return ">" + time / 24 + " " + context.getString(R.string.device_app_day);
    }

    /**
     * The code of an external link, also when it is stored as the full page address
     * ("https://host/dv_CODE.html").
     */
    public static String getLinkCode(String link) {
        String code = link.substring(link.lastIndexOf('/') + 1);
        if (code.startsWith("dv_")) code = code.substring(3);
        if (code.endsWith(".html")) code = code.substring(0, code.length() - 5);
        return code;
    }

    /**
     * The login form's intent with the app's extras; callers add the mode extras.
     */
    public static Intent get_login_form_params(Context context) {
        Intent intent = new Intent(context, com.app.lgtlogin.Activity_LoginForm.class);
        intent.putExtra("app_theme", isNightMode(context) ? 1 : 0);
        intent.putExtra("app_version", BuildConfig.VERSION_NAME);
        intent.putExtra("app_prefix", "md");
        intent.putExtra("device_reg", false);
        intent.putExtra("reg_logo_caption", WebApi.getLogoName(context));
        intent.putExtra("server_id", App_Application.getInstance().getDefaultServer());
        return intent;
    }

    /**
     * The stored language (pref_language, 1 en when unset) applied to the context's resources;
     * returns its number.
     */
    public static int initLocale(Context context) {
        int lang;
        try {
            lang = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("pref_language", "1"));
        } catch (NumberFormatException e) {
            lang = 1;
        }
        if (lang < 1 || lang > LANGUAGES.length) lang = 1;
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(new Locale(LANGUAGES[lang - 1]));
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return lang;
    }

    /**
     * Stores the language number and applies it.
     */
    public static void setLocale(Context context, int lang) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("pref_language", String.valueOf(lang)).commit();
        initLocale(context);
    }

    /**
     * The language code the server and the screens use: "en", "ru", "es" or "et".
     */
    public static String getCurrentLocale(Context context) {
        String lang = PreferenceManager.getDefaultSharedPreferences(context).getString("pref_language", "1");
        int index = Arrays.asList("1", "2", "3", "4").indexOf(lang);
        return LANGUAGES[Math.max(index, 0)];
    }

    public static boolean isNightMode(Context context) {
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    public static void setNightMode(boolean night) {
        AppCompatDelegate.setDefaultNightMode(night ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
    }

    /**
     * Draws the activity under the system bars, pads its root view by them and sets the bar icons
     * for the theme.
     */
    public static void EnableEgdeToEdgeforActivity(Activity activity, Window window, ViewGroup root) {
        WindowCompat.setDecorFitsSystemWindows(window, false);
        InsetsHelper.setInsets(root);
        InsetsHelper.setStatusBarsColor(window, isNightMode(activity));
    }

    public static int convertDpToPixel(float dp, Context context) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    public static int randInt(int min, int max) {
        return new Random().nextInt(max - min + 1) + min;
    }

    /**
     * Calendar date as "yyyy-MM-dd".
     */
    public static String dateToString(Calendar calendar) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(calendar.getTime());
    }

    /**
     * A "dd.MM.yyyy" or "yyyy-MM-dd" (as the server's points give it) date and "HH:mm:ss" time in
     * milliseconds, -1 when they do not parse (the reports test for -1).
     */
    public static long dateTimeToLong(String date, String time) {
        String pattern = date != null && date.matches("\\d{4}-\\d{2}-\\d{2}") ? "yyyy-MM-dd HH:mm:ss" : "dd.MM.yyyy HH:mm:ss";
        try {
            return new SimpleDateFormat(pattern, Locale.US).parse(date + " " + time).getTime();
        } catch (ParseException e) {
            return -1;
        }
    }

    /**
     * A duration in milliseconds as "1 day 2 hour 3 min 4 sec", leaving out the zero units before
     * the seconds.
     */
    public static String getDurationBreakdown(Context context, long millis) {
        long seconds = Math.max(millis, 0) / 1000;
        StringBuilder text = new StringBuilder();
        long[] values = {seconds / 86400, seconds / 3600 % 24, seconds / 60 % 60};
        int[] names = {R.string.device_app_day, R.string.device_app_hour, R.string.device_app_min};
        for (int i = 0; i < values.length; i++)
            if (values[i] != 0) text.append(values[i]).append(' ').append(context.getString(names[i])).append(' ');
        return text.append(seconds % 60).append(' ').append(context.getString(R.string.device_app_sec)).toString();
    }

    /**
     * Range picker preset to the given days; the picked range goes to the listener.
     */
    public static void setCalendar(Context context, Pair<Long, Long> selection, FragmentManager manager,
                                   MaterialPickerOnPositiveButtonClickListener<Pair<Long, Long>> listener) {
        MaterialDatePicker.Builder<Pair<Long, Long>> builder = MaterialDatePicker.Builder.dateRangePicker();
        if (selection != null) builder.setSelection(selection);
        MaterialDatePicker<Pair<Long, Long>> picker = builder.build();
        picker.addOnPositiveButtonClickListener(listener);
        picker.show(manager, "calendar");
    }

    /**
     * Text of a tparam reply code.
     */
    public static String getTparamError(Context context, int code) {
        switch (code) {
            case 1001: return context.getString(R.string.error_code_1001);
            case 1002: return context.getString(R.string.error_code_1002);
            case 1003: return context.getString(R.string.error_code_1003);
            case 1004: return context.getString(R.string.error_code_1004);
            default: return context.getString(R.string.core_server_error, code);
        }
    }

    /**
     * Text of a finance reply code.
     */
    public static String parseFinanceError(Context context, int code) {
        return getTparamError(context, code);
    }

    /**
     * Legacy storage: the write permission; scoped storage: an app folder has been chosen.
     */
    public static boolean checkWritePermission(Context context) {
        if (FileUtils.isNewApiRequired()) return !FileUtils.getAppStorage(context).isEmpty();
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public static void checkWritePermission(Context context, OnWritePermission listener) {
        listener.onResult(0, checkWritePermission(context));
    }

    /**
     * Default folder of the app's files (app-specific external storage).
     */
    public static String getAppPath(Context context) {
        File dir = context.getExternalFilesDir(null);
        return (dir != null ? dir : context.getFilesDir()).getAbsolutePath();
    }

    /**
     * Default osmdroid folder (tiles cache).
     */
    public static String getMapPath(Context context) {
        return new File(getAppPath(context), "osmdroid").getAbsolutePath();
    }

    /**
     * Listens for finished downloads of "download_ids" and announces each successful one with
     * the "com.app.rtt.viewer.CompletedDownload" broadcast.
     */
    public static BroadcastReceiver registerDownloadReceivr(Activity activity) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                List<String> ids = new ArrayList<>(Arrays.asList(preferences.getString("download_ids", "").split(",")));
                if (!ids.remove(String.valueOf(id))) return;
                DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                try (Cursor c = manager.query(new DownloadManager.Query().setFilterById(id))) {
                    if (c == null || !c.moveToFirst() || c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) != DownloadManager.STATUS_SUCCESSFUL) return;
                }
                preferences.edit().putString("download_ids", String.join(",", ids)).commit();
                context.sendBroadcast(new Intent("com.app.rtt.viewer.CompletedDownload").setPackage(context.getPackageName()));
            }
        };
        ContextCompat.registerReceiver(activity, receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), ContextCompat.RECEIVER_EXPORTED);
        return receiver;
    }

    public static void unregisterDownloadReceiver(Activity activity, BroadcastReceiver receiver) {
        if (receiver == null) return;
        try {
            activity.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            Logger.w(Tag, "Download receiver is not registered", false);
        }
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view == null) view = activity.getWindow().getDecorView();
        ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showAlertDialog(Activity activity, String message) {
        if (activity == null || activity.isFinishing()) return;
        new MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.warning)
                .setIcon(R.drawable.ic_warning_dialog_material)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    public static void show_alert(Activity activity, Window window, String message) {
        showAlertDialog(activity, message);
    }

    /**
     * A snackbar with one action on the view; hideSnackBar closes it.
     */
    public static void showSnackBar(View view, String text, String action, View.OnClickListener listener) {
        snackbar = Snackbar.make(view, text, Snackbar.LENGTH_INDEFINITE).setAction(action, listener);
        snackbarView = view;
        snackbar.show();
    }

    public static void hideSnackBar(View view) {
        if (snackbar != null && snackbarView == view) snackbar.dismiss();
    }

    public static void setPopupImage(Context context, MenuItem item, int icon, int color) {
        Drawable drawable = ContextCompat.getDrawable(context, icon);
        if (drawable != null) {
            drawable = drawable.mutate();
            drawable.setTint(color);
        }
        item.setIcon(drawable);
    }

    /**
     * Shows the popup with its item icons.
     */
    @SuppressWarnings("RestrictedApi")
    public static void showPopupWithIcons(PopupMenu popupMenu) {
        if (popupMenu.getMenu() instanceof MenuBuilder) ((MenuBuilder) popupMenu.getMenu()).setOptionalIconsVisible(true);
        popupMenu.show();
    }

    /**
     * Opens the point in a map app.
     */
    public static void sendCoordsToMap(Activity activity, String name, double latitude, double longitude) {
        Uri uri = Uri.parse("geo:" + latitude + "," + longitude + "?q=" + latitude + "," + longitude + "(" + Uri.encode(name) + ")");
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (android.content.ActivityNotFoundException e) {
            CustomTools.ShowToast(activity, activity.getString(R.string.app_open_error));
        }
    }

    /**
     * ArcGIS world imagery as the map's tile source.
     */
    public static void SetArcGISSatTile(Context context, MapView mapView) {
        mapView.setTileSource(new XYTileSource("ArcGisSatellite", 1, 19, 256, ".jpg",
                new String[]{"https://server.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile/"},
                context.getString(R.string.tile_arcgis_satellite)) {
            @Override
            public String getTileURLString(long index) {
                return getBaseUrl() + MapTileIndex.getZoom(index) + "/" + MapTileIndex.getY(index) + "/" + MapTileIndex.getX(index);
            }
        });
    }

    /**
     * The share links of a tracker the account owns (rttlink2.php, act=list):
     * [{"result":1000},[{"id","code","pass","comment","start","stop","notrack","chat","networklink","valid"}]],
     * [{"result":code}] when refused, "" without an answer.
     */
    public static String getTrackerLinks(Context context, String imei) {
        return HttpTools.get_https_post_response(context, WebApi.getLinkPhpPath(context), accountParams(context, "list", imei));
    }

    /**
     * Creates (mode 0) or changes (mode 1, the link's code) a share link of a tracker
     * (rttlink2.php, act=add). An empty date leaves that end of the period open. The reply is
     * [{"result":1000}] or another code, "" without an answer.
     */
    public static String addTrackerLink(Context context, String imei, String name, String pass, String dateFrom, String timeFrom,
                                        String dateTo, String timeTo, int linkType, int notrack, int chat, int mode, String code) {
        Map<String, String> params = accountParams(context, "add", imei);
        params.put("name", name);
        params.put("lpass", pass);
        params.put("start", dateFrom.isEmpty() ? "" : dateFrom + " " + timeFrom);
        params.put("stop", dateTo.isEmpty() ? "" : dateTo + " " + timeTo);
        params.put("network", String.valueOf(linkType));
        params.put("notrack", String.valueOf(notrack));
        params.put("chat", String.valueOf(chat));
        params.put("mode", String.valueOf(mode));
        if (code != null) params.put("code", code);
        return HttpTools.get_https_post_response(context, WebApi.getLinkPhpPath(context), params);
    }

    /**
     * Deletes share links of a tracker by their codes joined by "," (rttlink2.php, act=delete);
     * the reply is [{"result":1000}] or another code, "" without an answer.
     */
    public static String deleteTrackerLink(Context context, String imei, String codes) {
        Map<String, String> params = accountParams(context, "delete", imei);
        params.put("code", codes);
        return HttpTools.get_https_post_response(context, WebApi.getLinkPhpPath(context), params);
    }

    /** The stored account (username, passmd) with act and imei; a null act or imei is left out. */
    public static Map<String, String> accountParams(Context context, String act, String imei) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        Map<String, String> params = new HashMap<>();
        params.put("username", preferences.getString("pref_lgt_login", ""));
        params.put("passmd", CustomTools.getMD5String(preferences.getString("pref_lgt_passwd", "")));
        if (act != null) params.put("act", act);
        if (imei != null) params.put("imei", imei);
        return params;
    }

    /**
     * A date picker's selection (UTC milliseconds) as "yyyy-MM-dd".
     */
    public static String dateToYMD(Long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        return format.format(millis);
    }

    // Friends tab of the tracker editor
    /**
     * Sets which of the account's friends see a tracker the account owns (tparam.php,
     * act=settrackfriends): friends = their logins joined by ",", "" for none. The reply is
     * [{"result":1000}] or another code, "" without an answer.
     */
    public static String setFriendByTrack(Context context, String imei, String friends, String lang) {
        Map<String, String> params = accountParams(context, "settrackfriends", imei);
        params.put("friends", friends);
        params.put("lang", lang);
        return HttpTools.get_https_post_response(context, WebApi.getParamPhpPath(context), params);
    }

    // Tracker editing: tracker_saveSettings.php
    /**
     * Sets one parameter of a tracker the account owns (tracker_saveSettings.php, act=param):
     * param_set_name, param_set_model (model id), param_set_icon, param_set_phone ("phone,friend1,friend2"),
     * param_set_ktime, param_set_kdist, param_set_kspeed, param_set_viewtime, param_set_sorttrack or
     * param_set_server. The reply is [{"result":1000}] or another code, "" without an answer.
     */
    public static String updateDeviceParam(Context context, String imei, String param, String value, String lang) {
        Map<String, String> params = trackerParams(context, "param", imei, lang);
        params.put("param", param);
        params.put("value", value);
        return HttpTools.get_https_post_response(context, WebApi.getSaveSettingsPhpPath(context), params);
    }

    /**
     * Sets the note and the two SIM cards' numbers and descriptions of a tracker (act=simmemo);
     * the reply is as for updateDeviceParam.
     */
    public static String updateSimMemoFields(Context context, String imei, String memo, String sim1Num, String sim1Desc,
                                             String sim2Num, String sim2Desc, String lang) {
        Map<String, String> params = trackerParams(context, "simmemo", imei, lang);
        params.put("memo", memo);
        params.put("sim1num", sim1Num);
        params.put("sim1desc", sim1Desc);
        params.put("sim2num", sim2Num);
        params.put("sim2desc", sim2Desc);
        return HttpTools.get_https_post_response(context, WebApi.getSaveSettingsPhpPath(context), params);
    }

    /**
     * Sets the retransmission of trackerImei's data (act=retrans) by protocol to host:port under the
     * id imei; an empty host or port switches it off. The reply is [{"result":code}], 1000 = done.
     */
    public static String setRetranslator(Context context, String protocol, String host, String port, String imei, String trackerImei) {
        Map<String, String> params = trackerParams(context, "retrans", trackerImei, getCurrentLocale(context));
        params.put("rprotocol", protocol);
        params.put("rhost", host);
        params.put("rport", port);
        params.put("rimei", imei);
        return HttpTools.get_https_post_response(context, WebApi.getSaveSettingsPhpPath(context), params);
    }

    /**
     * Sends the tracker the command to report to server serverId (act=command); the reply is as for
     * updateDeviceParam.
     */
    public static String sendServerCommand(Context context, String imei, int serverId) {
        Map<String, String> params = trackerParams(context, "command", imei, getCurrentLocale(context));
        params.put("server", String.valueOf(serverId));
        return HttpTools.get_https_post_response(context, WebApi.getSaveSettingsPhpPath(context), params);
    }

    private static Map<String, String> trackerParams(Context context, String act, String imei, String lang) {
        Map<String, String> params = accountParams(context, act, imei);
        params.put("lang", lang);
        return params;
    }

    // Adding a tracker
    /**
     * Adds a tracker (IMEI without spaces, model id of the model list, name, test tracker 1, tracking
     * server id) to the account (regdevice.php); the reply is [{"result":1000}] or another code
     * for getTparamError, "" without an answer.
     */
    public static String addTracker(Context context, String imei, int modelId, String name, int testdevice, int serverId) {
        Map<String, String> params = accountParams(context, null, imei.replace(" ", ""));
        params.put("model", String.valueOf(modelId));
        params.put("name", name);
        params.put("testdevice", String.valueOf(testdevice));
        params.put("server", String.valueOf(serverId));
        return HttpTools.get_https_post_response(context, WebApi.getRegDevicePhpPath(context), params);
    }

    /**
     * Shows the card sliding up from below.
     */
    public static void animationSlideUp(androidx.cardview.widget.CardView card) {
        animationSlideUp(card, null);
    }

    public static void animationSlideUp(androidx.cardview.widget.CardView card, android.view.animation.Animation.AnimationListener listener) {
        android.view.animation.Animation animation = android.view.animation.AnimationUtils.loadAnimation(card.getContext(), R.anim.bottom_up);
        animation.setAnimationListener(listener);
        card.setVisibility(View.VISIBLE);
        card.startAnimation(animation);
    }

    // tracker list (groups, enabling and paying for a tracker): tparam.php act=group|enable|pay

    /**
     * Sets the trackers of one of the account's groups (tparam.php, act=group): id 0 creates the
     * group, an empty IMEI list removes it from its trackers. The reply is
     * [{"result":1000,"group_id":id}] or [{"result":code}], "" without an answer.
     */
    public static String updateGroupDevices(Context context, int groupId, String groupName, String imeiCsv) {
        Map<String, String> params = accountParams(context, "group", imeiCsv);
        params.put("group_id", String.valueOf(groupId));
        params.put("name", groupName);
        return HttpTools.get_https_post_response(context, WebApi.getParamPhpPath(context), params);
    }

    /**
     * Enables a disabled tracker, charged for the rest of the month (tparam.php, act=enable); the
     * reply is [{"result":1000}] or another code, "" without an answer.
     */
    public static String enableTracker(Context context, String imei, String lang) {
        Map<String, String> params = accountParams(context, "enable", imei);
        params.put("lang", lang);
        return HttpTools.get_https_post_response(context, WebApi.getParamPhpPath(context), params);
    }

    /**
     * Turns a test-drive tracker into a paid one (tparam.php, act=pay); the reply is
     * [{"result":1000},[{"pay","currency"}]] or [{"result":code}], "" without an answer.
     */
    public static String setPayTracker(Context context, String imei, String lang) {
        Map<String, String> params = accountParams(context, "pay", imei);
        params.put("lang", lang);
        return HttpTools.get_https_post_response(context, WebApi.getParamPhpPath(context), params);
    }

    // Profile (country and currency, security, notification channels, friends): tparam.php acts
    /**
     * The countries with their currencies (tparam.php, act=countries):
     * {"result":"1000","countries":[{"code","country","currencies":[...],"default"}]}, "" without an answer.
     */
    public static String getCountry(Context context) {
        Map<String, String> params = accountParams(context, "countries", null);
        params.put("lang", getCurrentLocale(context));
        return HttpTools.get_https_post_response(context, WebApi.getParamPhpPath(context), params);
    }

    /**
     * What the balance would be in the currency vlt of the country (act=country_check); nothing changes.
     * The reply is a JSON array whose element 0 is the string {"result","vlt","balance"(hundredths),"cc"}.
     * hosting: the account is on a hosting platform, where only the currency may change.
     */
    public static String checkCountryBalance(Context context, String country, String vlt, boolean hosting) {
        return HttpTools.get_https_post_response(context, WebApi.getParamPhpPath(context), countryParams(context, "country_check", country, vlt, hosting));
    }

    /**
     * Sets the account's country and currency, the balance converted (act=country_set); the reply is as
     * for checkCountryBalance.
     */
    public static String updateCountry(Context context, String country, String vlt, boolean hosting) {
        return HttpTools.get_https_post_response(context, WebApi.getParamPhpPath(context), countryParams(context, "country_set", country, vlt, hosting));
    }

    private static Map<String, String> countryParams(Context context, String act, String country, String vlt, boolean hosting) {
        Map<String, String> params = accountParams(context, act, null);
        params.put("country", country);
        params.put("vlt", vlt);
        params.put("hosting", hosting ? "1" : "0");
        return params;
    }

    /**
     * The account's notification channels (act=channels): [{"result":1000,"phone_number","email",
     * "telegram","telegram_status","viber","viber_status","vk","vk_status","max","max_status"}].
     */
    public static String getChannels(Context context) {
        return HttpTools.get_https_post_response(context, WebApi.getParamPhpPath(context), accountParams(context, "channels", null));
    }

    /**
     * One channel change: action setemail, setphone (number without "+"; an SMS code is sent),
     * checkphone (that code), settelegram, setviber, setvk or setmax ("" clears). The reply is
     * [{"result":1000|1027..1032,"paid":0|1|2}].
     */
    public static String setChannel(Context context, String action, String value) {
        Map<String, String> params = accountParams(context, action, null);
        params.put("value", value);
        return HttpTools.get_https_post_response(context, WebApi.getParamPhpPath(context), params);
    }

    /**
     * The account's friends (status 0: data = [logins]), invitations received (1) or sent (2: data =
     * {login:{"status":n}}) (act=friends): [{"result":1000,"data":...}].
     */
    public static String getFriends(Context context, String lang, int status) {
        Map<String, String> params = friendParams(context, "friends", null, lang);
        params.put("status", String.valueOf(status));
        return HttpTools.get_https_post_response(context, WebApi.getParamPhpPath(context), params);
    }

    /** Withdraws the invitation sent to login (act=friend_cancel): {"result":1000} or another code. */
    public static String inviteCancelFriend(Context context, String login, String lang) {
        return HttpTools.get_https_post_response(context, WebApi.getParamPhpPath(context), friendParams(context, "friend_cancel", login, lang));
    }

    /** Answers login's invitation (act=friend_confirm): action 0 accepts, 1 declines; {"result":1000} or another code. */
    public static String confirmFriend(Context context, String login, int action, String lang) {
        Map<String, String> params = friendParams(context, "friend_confirm", login, lang);
        params.put("action", String.valueOf(action));
        return HttpTools.get_https_post_response(context, WebApi.getParamPhpPath(context), params);
    }

    /** Ends the friendship with login (act=friend_delete): {"result":1000} or another code. */
    public static String deleteFriend(Context context, String login, String lang) {
        return HttpTools.get_https_post_response(context, WebApi.getParamPhpPath(context), friendParams(context, "friend_delete", login, lang));
    }

    /** The account's invitation code for its QR code (act=friend_qr): [{"result":1000,"code","expire"}]. */
    public static String getQrLink(Context context, String lang) {
        return HttpTools.get_https_post_response(context, WebApi.getParamPhpPath(context), friendParams(context, "friend_qr", null, lang));
    }

    /**
     * Becomes friends with login by the code of login's QR code (act=friend_qr_invite): {"result":1000},
     * 1007 wrong or expired code.
     */
    public static String inviteSendQrFriend(Context context, String login, String code, String lang) {
        Map<String, String> params = friendParams(context, "friend_qr_invite", login, lang);
        params.put("code", code);
        return HttpTools.get_https_post_response(context, WebApi.getParamPhpPath(context), params);
    }

    private static Map<String, String> friendParams(Context context, String act, String login, String lang) {
        Map<String, String> params = accountParams(context, act, null);
        if (login != null) params.put("login", login);
        params.put("lang", lang);
        return params;
    }

    /**
     * Changes the account's password (act=passchange): [{"result":1000}], 1002 wrong old password,
     * 1005 empty new password; "" without an answer.
     */
    public static String changePassword(Context context, String oldPass, String newPass) {
        Map<String, String> params = accountParams(context, "passchange", null);
        params.put("oldpass", CustomTools.getMD5String(oldPass));
        params.put("newpass", CustomTools.getMD5String(newPass));
        return HttpTools.get_https_post_response(context, WebApi.getParamPhpPath(context), params);
    }

    /**
     * Two-factor authentication (act=auth2): mode 1 on, 2 off, 3 the code by a key, 4 the code by
     * e-mail, 5 the state only. The reply is [{"result":1000,"enabled":0|1,"mode":3|4}].
     */
    public static String auth2Generate(Context context, int mode) {
        Map<String, String> params = accountParams(context, "auth2", null);
        params.put("mode", String.valueOf(mode));
        return HttpTools.get_https_post_response(context, WebApi.getParamPhpPath(context), params);
    }

    /**
     * Shows the card growing in a circle from (cx, cy), its own coordinates.
     */
    public static void enterReveal(androidx.cardview.widget.CardView card, int cx, int cy) {
        card.setVisibility(View.VISIBLE);
        if (!card.isAttachedToWindow()) return;
        float radius = (float) Math.hypot(Math.max(cx, card.getWidth() - cx), Math.max(cy, card.getHeight() - cy));
        android.view.ViewAnimationUtils.createCircularReveal(card, cx, cy, 0, radius).start();
    }

    /**
     * Hides the card shrinking in a circle to (cx, cy).
     */
    public static void exitReveal(androidx.cardview.widget.CardView card, int cx, int cy) {
        if (!card.isAttachedToWindow()) {
            card.setVisibility(View.GONE);
            return;
        }
        float radius = (float) Math.hypot(Math.max(cx, card.getWidth() - cx), Math.max(cy, card.getHeight() - cy));
        android.animation.Animator animator = android.view.ViewAnimationUtils.createCircularReveal(card, cx, cy, radius, 0);
        animator.addListener(new android.animation.AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(android.animation.Animator animation) {
                card.setVisibility(View.GONE);
            }
        });
        animator.start();
    }

    // Finance documents and company details: /api/v1.1/finance
    /**
     * One finance request (WebApi.getFinancePhp): action invoices|acts|certificates (period "yyyy-MM",
     * page, rebuild), invoice_delete (id), pdf (id), company_get, company_set (the company's fields).
     * Replies are JSON objects {"result":1000,...}; other results go through parseFinanceError.
     */
    public static String financeRequest(Context context, String action, Map<String, String> fields) {
        Map<String, String> params = accountParams(context, null, null);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // the finance screen may have been opened with the password entered again (apppass)
        String tempPass = preferences.getString("temp_pass_finance", "");
        if (!tempPass.isEmpty()) params.put("passmd", CustomTools.getMD5String(tempPass));
        params.put("action", action);
        params.put("lang", getCurrentLocale(context));
        if (fields != null) params.putAll(fields);
        return HttpTools.get_https_post_response(context, WebApi.getFinancePhp(context), params);
    }

    // SMS command collections
    /**
     * Asks for the app folder (storageTree names its preference) while none is writable; once one
     * is, opens the folder picker at it. Either way the chosen tree comes back to the launcher.
     */
    public static void showAppFolderDialog(androidx.fragment.app.FragmentActivity activity, String storageTree, String message,
                                           androidx.activity.result.ActivityResultLauncher<Intent> launcher,
                                           CustomTools.OnFolderSelectListener listener) {
        if (!CustomTools.setAppFoldersDialog(activity, storageTree, message, R.style.Theme_AppCompat_Dialog,
                R.drawable.dlg_background, R.drawable.ic_warning_dialog, launcher, listener))
            FileUtils.openStorageFolder(activity, Uri.parse(PreferenceManager.getDefaultSharedPreferences(activity).getString(storageTree, "")), launcher);
    }

    // Activity_Main (the web site opened with a sign-in token, track point info)
    /**
     * Registers a one-time token for opening the web site already logged in (tparam.php,
     * act=apptoken); the site then accepts index.php?username=<login>&apptoken=<token>. The reply is
     * [{"result":1000}] or another code, "" without an answer.
     */
    public static String getToken(Context context, int apptoken) {
        Map<String, String> params = accountParams(context, "apptoken", null);
        params.put("apptoken", String.valueOf(apptoken));
        return HttpTools.get_https_post_response(context, WebApi.getParamPhpPath(context), params);
    }

    /**
     * Opens the map screen's info panel for a point of a track (info, with its id and date) of the
     * tracker prevInfo, with the given icon; showbtn shows the delete bar for the owner's own tracker.
     */
    public static void ShowUpdateDeviceInfo(Activity activity, View anchor, DeviceInfo prevInfo, DeviceModel info,
                                            int icon, boolean showbtn) {
        if (activity instanceof Activity_Main && info != null && !activity.isFinishing())
            ((Activity_Main) activity).showDeviceInfo(prevInfo, info.getCode(), info, icon, showbtn);
    }

    // Reports and the event journal
    /**
     * Events of the trackers imeiCsv (IMEIs joined by ",") between the days startDate and endDate
     * ("yyyy-MM-dd", both included), of one type (eventType, -1 all types) or of the types listed
     * in event (codes joined by ",", "" all), computed by the server from the positions, geofence
     * crossings and sensor values it stores (tparam.php, act=events). The reply is
     * [{"result":1000},{"imei","device","d","t","dEvent","tEvent","text","eventtype","position":"lat,lon"},...]
     * or [{"result":code}], "" without an answer.
     */
    public static String getTrackerEvents(Context context, String imeiCsv, int eventType, String event, String lang,
                                          String startDate, String endDate) {
        Map<String, String> params = accountParams(context, "events", imeiCsv);
        params.put("eventtype", String.valueOf(eventType));
        params.put("event", event);
        params.put("lang", lang);
        params.put("start", startDate);
        params.put("stop", endDate);
        return HttpTools.get_https_post_response(context, WebApi.getParamPhpPath(context), params);
    }

    /** The name of a tracker event type (the "eventtype" of getTrackerEvents), the code itself when unknown. */
    public static String parseTrackerEventCode(Context context, int code) {
        String[] names = context.getResources().getStringArray(R.array.journal_event_types);
        return code >= 1 && code <= names.length ? names[code - 1] : String.valueOf(code);
    }

    // Track calendar: the days with data marked by a TrackDayDecorator
    /** The range picker with the days that have data marked. */
    public static void setCalendar(Context context, Pair<Long, Long> selection, FragmentManager manager,
                                   MaterialPickerOnPositiveButtonClickListener<Pair<Long, Long>> listener, TrackDayDecorator decorator) {
        MaterialDatePicker.Builder<Pair<Long, Long>> builder = MaterialDatePicker.Builder.dateRangePicker();
        if (selection != null) builder.setSelection(selection);
        if (decorator != null) builder.setDayViewDecorator(decorator);
        MaterialDatePicker<Pair<Long, Long>> picker = builder.build();
        picker.addOnPositiveButtonClickListener(listener);
        picker.show(manager, "calendar");
    }

    /** A one-day picker titled title (the days chosen so far) with the days that have data marked. */
    public static void setCalendar(Context context, String title, FragmentManager manager, TrackDayDecorator decorator,
                                   MaterialPickerOnPositiveButtonClickListener<Long> listener) {
        MaterialDatePicker.Builder<Long> builder = MaterialDatePicker.Builder.datePicker().setTitleText(title);
        if (decorator != null) builder.setDayViewDecorator(decorator);
        MaterialDatePicker<Long> picker = builder.build();
        picker.addOnPositiveButtonClickListener(listener);
        picker.show(manager, "calendar");
    }
}
