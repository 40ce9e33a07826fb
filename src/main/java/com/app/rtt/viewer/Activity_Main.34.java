package com.app.rtt.viewer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.preference.PreferenceManager;

import com.app.lgtlogin.CheckLoginTaskComplete;
import com.app.rtt.location.TrackerPathViewModel;
import com.app.rtt.traffic.TileUpdater;
import com.app.rtt.traffic.YandexTilesOverlay;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lib.customtools.CustomTools;
import com.lib.customtools.HttpTools;
import com.lib.customtools.WebApi;
import com.lib.logger.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.bonuspack.kml.KmlDocument;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;

public class Activity_Main extends AppCompatActivity implements ThreadComplete, IRegisterReceiver,
        CheckLoginTaskComplete, TopItemFragment.OnTopItemClickListener {
    private BottomNavigationView bottomNavigation;
    private boolean center_on_device;
    private GeoPoint current_device;
    private ImageButton del_find_me;
    private ArrayList<Commons.DeviceInfo> devices;
    private CardView errorCard;
    private MaterialCardView infoDialog;
    private FloatingActionButton layerButton;
    private MapController mMapController;
    private MapView mMapView;
    private MarkerFactory markerInfo;
    private Overlay_MyLocation myLocationoverlay;
    private Overlay_DevicePoint my_overlay;
    private ProgressBar progress;
    private SharedPreferences settings;
    private SharedPreferences.Editor settings_editor;
    private YandexTilesOverlay tiles_overlay_traffic;
    private TrackerPathViewModel trackerPathViewModel;
    private ConstraintLayout zoom_layout;
    private Timer zoom_timer;
    /**
     * This counts attempts at the first position load. Its value 1 marks that no load has run yet.
     */
    private int firstPositionRequestCount = 1;
    private final ArrayList<DeviceModel> deviceModels;
    private String KEY_LOCATION_ACTIVE;
    private boolean isStart;
    private boolean statObjectsLoaded;
    private int size;

    class TaskGetTrack extends Thread {

        private HashMap<String, String> trackCacheList;
        private JSONObject j_object = new JSONObject();

        /**
         * This is false when "apply_to_all" is missing or is not a boolean.
         */
        private boolean is_apply() {
            try {
                return j_object.getBoolean("apply_to_all");
            } catch (JSONException e) {
                Logger.e("RTTViewer_Activity_Main", "", e, false);
            }
            return false;
        }

        /**
         * This falls back to type 1 when the key is missing or not a number.
         */
        private int get_type() {
            try {
                return j_object.getInt("type");
            } catch (JSONException e) {
                Logger.e("RTTViewer_Activity_Main", "", e, false);
            } catch (NumberFormatException e) {
                Logger.e("RTTViewer_Activity_Main", "", e, false);
            }
            return 1;
        }

        private boolean is_track_empty(KmlDocument mKml) {
            try {
                // An inverted box (north and east at Integer.MIN_VALUE, south and west at
                // Integer.MAX_VALUE) is read as one that never received a point, so the track is
                // empty. A missing root or box, or an illegal argument, also counts as empty.
                return mKml.mKmlRoot.getBoundingBox().getLatNorth() == -2147483648 &&
                        mKml.mKmlRoot.getBoundingBox().getLonEast() == -2147483648 &&
                        mKml.mKmlRoot.getBoundingBox().getLatSouth() == 2147483647 &&
                        mKml.mKmlRoot.getBoundingBox().getLonWest() == 2147483647;
            } catch (NullPointerException e) {
                Logger.e("RTTViewer_Activity_Main", "", e, false);
            } catch (IllegalArgumentException e) {
                Logger.e("RTTViewer_Activity_Main", "", e, false);
            }
            return true;
        }

        /**
         * The file name is the MD5 of the raw response, under a folder per device. Identical
         * responses map to the same file and overwrite it. parse_kml must build the path the same
         * way to find it.
         */
        private File save_kml(KmlDocument mKml, String resp, String deviceID) {

            String cache_folder = settings.getString("pref_app_folder", "") + "/" + "cache" + "/" + deviceID;
            File mkFile = new File(cache_folder);
            if (!mkFile.exists()) mkFile.mkdirs();

            String fileName = CustomTools.getMD5String(resp);

            File curFile = new File(cache_folder + "/" + fileName);
            mKml.saveAsKML(curFile);
            return curFile;
        }

        /**
         * If no cached file exists for this response, an empty document is returned.
         */
        private KmlDocument parse_kml(String deviceID, String resp) {
            KmlDocument mKml = new KmlDocument();
            String cache_folder = settings.getString("pref_app_folder", "") + "/" + "cache" + "/" + deviceID;
            String fileName = CustomTools.getMD5String(resp);

            File curFile = new File(cache_folder + "/" + fileName);
            if (curFile.exists()) {
                mKml.parseKMLFile(curFile);
            }
            return mKml;
        }

        /**
         * This returns a copy without the entry at index. An index outside the array gives a full
         * copy. An exception stops the copy and returns what was collected so far.
         */
        private JSONArray remove_JSONArray(JSONArray arr_in, int index) {
            JSONArray arr = new  JSONArray();
            try {
                for (int i = 0; i < arr_in.length(); i++)
                    if (i != index) arr.put(arr_in.get(i));
            } catch (Exception e) {
                Logger.e("RTTViewer_Activity_Main", "", e, false);
            }
            return arr;
        }

        /**
         * This never returns null. There is an empty string when there is no cache list or no
         * entry for the device.
         */
        private String getDeviceCache(String deviceID) {
            String result = "";
            if (trackCacheList != null) {
                result = trackCacheList.get(deviceID);
            }
            if (result != null) return result;
            return "";
        }
    }

    class TaskGetMultipleDevicesPosition extends Thread {
        private String request = "";

        @Override
        public void run() {
            Logger.d("TaskGetMultipleDevicesPosition", "Task start.", false);
            // Only the first load retries. The counter starts at 1 and grows on every attempt,
            // success or not, so tries #1 to #3 run and the loop stops at 4. Every later run makes
            // a single request.
            if (firstPositionRequestCount == 1) {
                do {
                    Logger.i("TaskGetMultipleDevicesPosition", "Load position. Try #" + firstPositionRequestCount, true);
                    request = GetMultipleDevicesPosition();
                    firstPositionRequestCount++;
                }
                while (HttpTools.getRequestResult() == 1 && (request == null || request.isEmpty()) && firstPositionRequestCount < 4);
            } else {
                Logger.i("TaskGetMultipleDevicesPosition", "Load position.", true);
                request = GetMultipleDevicesPosition();
            }
            if (request != null && !request.equals("") && trackerPathViewModel != null) {
                deviceModels.clear();
                deviceModels.addAll(trackerPathViewModel.parseDeviceModel(request));
            }

            if (deviceModels != null && deviceModels.size() != 0) {
                settings_editor.putString("multiple_device_position", request);
                settings_editor.commit();
            }

            new Handler(Looper.getMainLooper()).post(() -> {
                if (isStart && mMapView != null) {
                    if (progress != null)
                        progress.setVisibility(View.GONE);
                    // A timeout is taken as result code 1 with an empty but non-null response. In
                    // the other branch the error card is hidden only while it shows the timeout
                    // text, so other error messages stay visible.
                    if (HttpTools.getRequestResult() == 1 && request != null && request.isEmpty()) { // Timeout exception
                        showErrorMessage(getString(R.string.device_load_timeout_error), "Get device position task");
                        Logger.e("RTTViewer_Activity_Main", "Load position failed: timeout exception", true);
                    } else {
                        if (errorCard != null) {
                            TextView error_message = findViewById(R.id.error_message);
                            if (error_message.getText().toString().equals(getString(R.string.device_load_timeout_error)))
                                errorCard.setVisibility(View.GONE);
                        }
                    }

                    if (request != null && !request.equals("")) {
                        // A shown device with no model in the response gets a placeholder that
                        // carries only its code, so it stays in the list. The label lets the inner
                        // loop skip straight to the next device on the first match.
                        nextDevice:
                        for (Commons.DeviceInfo device : devices) {
                            if (device.getLink() != null) {
                                if (device.getLink().isShown()) {
                                    for (int i = 0; i < deviceModels.size(); i++) {
                                        if (device.GetHideCode().equals(deviceModels.get(i).getCode()))
                                            continue nextDevice;
                                    }
                                    DeviceModel mDev = new DeviceModel();
                                    mDev.setCode(device.GetHideCode());
                                    deviceModels.add(mDev);
                                }
                            }
                        }

                        boolean loginFailed = false;
                        // This walks backwards so removing an entry does not shift the ones still
                        // to be checked. Any number of models with result code 1 leads to a single
                        // login error message.
                        for (int i = deviceModels.size() - 1; i >= 0; i--) {
                            if (deviceModels.get(i).getResultCode() == 1) {
                                deviceModels.remove(i);
                                loginFailed = true;
                            }
                        }
                        if (loginFailed) {
                            showErrorMessage(getString(R.string.error_code_1002), "Get device position task");
                            Logger.i("RTTViewer_Activity_Main", "Load position failed. Login or password failed", true);
                        }
                        if (deviceModels != null && deviceModels.size() != 0) {
                            runOnUiThread(() -> {
                                ShowTrackersPosition(true);
                                String selectedDevID = settings.getString("pref_current_multiple_device", "");
                                if ((infoDialog.getVisibility() == View.VISIBLE) && (!selectedDevID.equals(""))) {
                                    settings.getString("pref_devices_list", "");
                                    Commons.GetDeviceData(Activity_Main.this, 1, selectedDevID);
                                    // the last matching model and device are used
                                    DeviceModel deviceModel = new DeviceModel();
                                    // If nothing matches, the blank DeviceModel is used. The
                                    // device lookup below can likewise leave device null.
                                    for (DeviceModel e : deviceModels) {
                                        if (e.getCode().equals(selectedDevID)) {
                                            deviceModel = e;
                                        }
                                    }
                                    hideTopPanel();
                                    Commons.DeviceInfo device = null;
                                    for (Commons.DeviceInfo e : devices) {
                                        if (e.GetHideCode().equals(selectedDevID)) {
                                            device = e;
                                        }
                                    }
                                    showDeviceInfo(device, selectedDevID, deviceModel, markerInfo.getIcon(selectedDevID, getTrackerIconColor(selectedDevID)), false);
                                }
                                updateTopParams(selectedDevID);
                            });
                        }

                        if ((tiles_overlay_traffic != null) && tiles_overlay_traffic.isEnabled()) {
                            Logger.i("RTTViewer_Activity_Main", "traffic on", true);
                            long current_timestamp = System.currentTimeMillis();
                            // When no timestamp is stored yet, the current time is passed instead.
                            long last_timestamp = settings.getLong("last_timestamp", current_timestamp);
                            String timestamp_json = settings.getString("traffic_timestamp", "");
                            if (TileUpdater.is_time_for_update(timestamp_json, last_timestamp)) {
                                Logger.i("RTTViewer_Activity_Main", "update tiles", true);
                                App_Application.getInstance().getExecutorService().execute(new UpdateTraffic());
                            } else Logger.i("RTTViewer_Activity_Main", "not a time for update tiles", true);
                        }
                        Logger.i("RTTViewer_Activity_Main", "Load position completed", true);
                    } else {
                        // With no response and no checked items, the models are cleared, the empty
                        // response is stored, and the map is emptied. It is then re-centred on (0,
                        // 0) from a post 10 ms later, so the re-centre runs after the current
                        // message finishes.
                        if (settings.getString("checked_items", "").equals("")) {
                            deviceModels.clear();
                            settings_editor.putString("multiple_device_position", request);
                            settings_editor.commit();
                            my_overlay.Clear();
                            mMapView.invalidate();
                            new Handler().postDelayed(() -> mMapController.setCenter(new GeoPoint(0, 0)), 10);
                            ShowTrackersPosition(true);
                        }
                    }

                    // Static objects are shown only while they have not been loaded yet and the
                    // preference asks for them.
                    if (!statObjectsLoaded)
                        if (settings.getBoolean("statobjs_show_hide", false)) {
                            showStatObjects();
                        }
                }
                Logger.d("TaskGetMultipleDevicesPosition", "Task finish.", false);
            });
        }
    }

    private class ReturnToObject extends TimerTask {
        @Override
        public void run() {
            runOnUiThread(() -> {
                // With own location active, the overlay is enabled and added to the map only the
                // first time. After that the map is centred on the current fix and follow mode is
                // re-applied. Centring on own location clears center_on_device.
                if (settings.getBoolean(KEY_LOCATION_ACTIVE, false)) {
                    if (myLocationoverlay != null) {
                        if (!myLocationoverlay.isMyLocationEnabled()) {
                            try {
                                myLocationoverlay.enableMyLocation();
                                myLocationoverlay.enableFollowLocation();
                                myLocationoverlay.setDrawAccuracyEnabled(true);
                                myLocationoverlay.setRotation(settings.getBoolean("rotate_map", false));
                                mMapView.getOverlays().add(myLocationoverlay);
                            } catch (RuntimeException e) {
                                Logger.i("RTTViewer_Activity_Main", "Return object: " + e.getMessage(), false);
                            }
                        } else {
                            try {
                                mMapController.animateTo(myLocationoverlay.getMyLocation());
                                mMapController.setCenter(myLocationoverlay.getMyLocation());
                            }
                            catch (NullPointerException e) {
                                Logger.e("RTTViewer_Activity_Main", "", e, false);
                            }
                            myLocationoverlay.enableFollowLocation();
                            myLocationoverlay.setRotation(settings.getBoolean("rotate_map", false));
                        }
                        center_on_device = false;
                    }
                } else {
                    // Otherwise the map returns to the last device, north up, and the path to it
                    // is redrawn.
                    if (current_device != null) {
                        center_on_device = true;
                        mMapController.animateTo(current_device);
                        mMapController.setCenter(current_device);
                        mMapView.setMapOrientation(0);
                        ShowTrackersPosition(true);
                        DrawPathToDevice(current_device, 1, trackerPathViewModel.getPathMode());
                    }
                }
            });
        }
    }

    private class HideDelFindMeBtn extends TimerTask {
        @Override
        public void run() {
            runOnUiThread(() -> del_find_me.setVisibility(View.GONE));
        }
    }

    private class PaymentTask implements Runnable {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String result = "";
        int apptoken = 0;
        long time = 0;
        String username = preferences.getString("pref_lgt_login", "");

        public PaymentTask() {}

        @Override
        public void run() {
            Logger.i("RTTViewer_Activity_Main", "Get token for payment", false);
            // Without a stored login no token is requested. "1000" is used as the result, so the
            // browser still opens, but the URL carries no username or token.
            apptoken = Commons.randInt(1000000, 999999999);
            if (!username.equals("")) {
                result = Commons.getToken(getApplicationContext(), apptoken);
            } else {
                result = "1000";
            }

            if (result != null) {
                if (result.length() != 0) {
                    time = System.currentTimeMillis();
                }
            }

            new Handler(Looper.getMainLooper()).post(() -> {
                Logger.i("RTTViewer_Activity_Main", "Token " + apptoken + " created. Result: " + result, false);
                if (progress != null) {
                    progress.setVisibility(View.GONE);
                }

                if ((result != null) && (result.length() != 0) && result.contains("1000")) {
                    // The browser opens only if the token result is under a minute old.
                    if (System.currentTimeMillis() - time < 60000) {
                        String url;
                        String domain = WebApi.getMonitoringPlatform(Activity_Main.this, "");
                        // A monitoring platform other than the main domain gets its own https URL.
                        // Otherwise the main https domain path is used.
                        if (!domain.equals("") && !WebApi.equalMainDomain(domain)) {
                            if (!username.equals("")) {
                                url = "https://" + WebApi.getMonitoringPlatform(Activity_Main.this, "") + "/index.php?&username=" + username + "&apptoken=" + apptoken;
                            } else {
                                url = "https://" + WebApi.getMonitoringPlatform(Activity_Main.this, "") + "/";
                            }
                        } else {
                            if (!username.equals("")) {
                                url = WebApi.getHttpsDomainPath(Activity_Main.this) + "/index.php?&username=" + username + "&apptoken=" + apptoken;
                            } else {
                                url = WebApi.getHttpsDomainPath(Activity_Main.this);
                            }
                        }
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(browserIntent);
                    }
                }
            });
        }
    }

    public interface OnPincodeInputListener {
        void onClick(String pincode);

        void onCancel();
    }

    private class SndTask extends TimerTask {

        private final Activity_Main serv;

        public SndTask(final Activity_Main serv) {
            this.serv = serv;
        }

        @Override
        public void run() {
            Logger.v("RTTViewer_Activity_Main", "Timer Task enabled", true);
            runOnUiThread(() -> {
                // The timer reference is cleared on the UI thread when the task fires. The zoom
                // controls and layer button are then hidden, and the bottom panel too unless the
                // preference turns that off.
                zoom_timer = null;
                if (zoom_layout != null) zoom_layout.setVisibility(View.GONE);
                if (layerButton != null) layerButton.hide();
                if (settings.getBoolean("pref_hide_bottom_panel", true))
                    if (bottomNavigation != null) hideBottomNavigationView(bottomNavigation);
            });
        }
    }

    public class SelectedParamsInfo {
        private String param_code;
        private int column_id;

        public void set_param_code(String param_code) {
            this.param_code = param_code;
        }

        public void set_column_id(int column_id) {
            this.column_id = column_id;
        }

        public String get_param_code() {
            return param_code;
        }

        public int get_column_id() {
            return column_id;
        }
    }
}
