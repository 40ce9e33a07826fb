package com.app.rtt.viewer;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;

import com.app.lgtlogin.CheckLoginTaskComplete;
import com.app.rtt.deivcefragments.Tracker;
import com.app.rtt.location.TrackerPathViewModel;
import com.app.rtt.statobjects.StatObjectsViewModel;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Polyline;

public class Activity_Main extends AppCompatActivity implements  ThreadComplete, IRegisterReceiver, CheckLoginTaskComplete, TopItemFragment.OnTopItemClickListener {

    private boolean center_on_device;

    private GeoPoint current_device;

    private GeoPoint current_statobj;

    private ArrayList<Commons.DeviceInfo> devices;

    private ImageView goDeviceButton;

    private TextView goTrackerTitle;

    //Контейнер плашки анимации
    private MaterialCardView infoDialog;

    private MapController mMapController;

    private MapView mMapView;

    private Polyline mPathOverlay;

    private Overlay_MyLocation myLocationoverlay;

    private Overlay_DevicePoint my_overlay;

    private boolean path_activated;

    //глобальный progress dialog главной активити
    private ProgressDialog pd;

    private Timer return_tracker_timer;

    private SharedPreferences settings;
    private SharedPreferences.Editor settings_editor;

    private StatObjectsViewModel statObjectsViewModel;

    private TextView text_distanse;

    private TrackerPathViewModel trackerPathViewModel;

    private final ArrayList<DeviceModel> deviceModels;

    private String KEY_LOCATION_ACTIVE;

    private boolean alreadyPressed;

    //приближаем карту так, чтобы все точки из массива поместились на экране
    private void SpanToBoundingBox(JSONArray bbox) {
        // The extremes start at opposite ends of the float range, so the first readable point sets
        // all four. A point without lat or lon is logged and skipped. If no point is readable, the
        // start values go into the box unchanged.
        float min_lon = Float.MAX_VALUE;
        float max_lat = -Float.MAX_VALUE;
        float max_lon = -Float.MAX_VALUE;
        float min_lat = Float.MAX_VALUE;
        for (int i = 0; i < bbox.length(); i++) {
            try {
                JSONObject point = bbox.getJSONObject(i);
                // Narrowing to float keeps about 7 significant digits.
                float lat = (float) point.getDouble("lat");
                float lon = (float) point.getDouble("lon");
                max_lat = Math.max(lat, max_lat);
                min_lat = Math.min(lat, min_lat);
                max_lon = Math.max(lon, max_lon);
                min_lon = Math.min(lon, min_lon);
            } catch (JSONException e) {
                Logger.e("RTTViewer_Activity_Main", "", e, false);
            }
        }
        // Example: (55.7, 37.6) and (55.8, 37.4) give a box of lat 55.7..55.8 and lon 37.4..37.6.
        ArrayList<GeoPoint> corners = new ArrayList<>();
        corners.add(new GeoPoint(max_lat, max_lon));
        corners.add(new GeoPoint(max_lat, min_lon));
        corners.add(new GeoPoint(min_lat, max_lon));
        corners.add(new GeoPoint(min_lat, min_lon));
        BoundingBox box = BoundingBox.fromGeoPoints(corners);
        mMapView.zoomToBoundingBox(box, true);
        mMapView.invalidate();
    }

    private String getCurrentDevice() {
        Logger.v("RTTViewer_Activity_Main",
                "Current device is " + settings.getString("pref_current_multiple_device", ""), false);
        return settings.getString("pref_current_multiple_device", "");
    }

    /**
     * Nothing happens when the editor or the device is null. commit() writes before returning, so
     * the log line below reads the stored code.
     */
    private void setCurrentDevice(Commons.DeviceInfo device_info) {
        if (settings_editor != null && device_info != null) {
            settings_editor.putString("pref_current_multiple_device", device_info.GetHideCode());
            settings_editor.commit();
            updateTopParams(device_info.GetHideCode());
            Logger.v("RTTViewer_Activity_Main",
                    "Current device is " + settings.getString("pref_current_multiple_device", ""), false);
        }
    }

    private void setCurrentDevice(Tracker tracker) {
        if (settings_editor != null && tracker != null) {
            settings_editor.putString("pref_current_multiple_device", tracker.getCode());
            settings_editor.commit();
            updateTopParams(tracker.getCode());
            Logger.v("RTTViewer_Activity_Main",
                    "Current device is " + settings.getString("pref_current_multiple_device", ""), false);
        }
    }

    //поиск следующего (0) или предыдущего (1) выбранного устройства
    private String FindDeviceByCode(String code, int next_previouse){
        // checked_items is a ";"-separated list that wraps around. With "a;b;c", next (0) after
        // "c" is "a" and previous (1) before "a" is "c". If code occurs more than once, the last
        // match wins.
        String current_code = code;
        String next_code = "";


        String[] checked_items = settings.getString("checked_items", "").split(";");
        for(int i = 0; i < checked_items.length; i++){
            if(checked_items[i].equals(current_code)){
                if(next_previouse == 0){
                    if(i + 1 > checked_items.length - 1){
                        next_code = checked_items[0];
                    }else{
                        next_code = checked_items[i + 1];
                    }
                }else if(next_previouse == 1){
                    if(i - 1 < 0){
                        next_code = checked_items[checked_items.length - 1];
                    }else{
                        next_code = checked_items[i - 1];
                    }
                }
            }
        }

        // An unknown code, or a direction other than 0 or 1, falls back to the first checked
        // entry.
        if(next_code.equals("") && checked_items != null && checked_items.length > 0){
            return checked_items[0];
        }

        return next_code;
    }

    private void setStatObjectsVisibily(){
        if(!isStatObjectShow() || statObjectsViewModel.getStatObjectsLiveData().getValue() == null)
            return;

        StatObjectsViewModel.StatObjectsData rowData = statObjectsViewModel.getStatObjectsLiveData().getValue();
        List<StatObjectsViewModel.StatObject> rows = rowData.getStatObjects();

        //получаем маркеры стат. объектов
        for(int i = 0; i < my_overlay.size(); i++){
            OverlayItem_Marker item = my_overlay.getItem(i);
            // Type 2 marks stat object markers; other markers are left alone.
            if(item.GetItemType() != 2){ //если это не статобъект - переходим к другому
                continue;
            }

            String code = item.GetHideCode();

            // Each row is marked shown first. A geo object (type 2) tied to a tracker other than
            // the current device then loses its marker and is marked hidden. Rows with no tracker
            // code stay visible for every device.
            for(StatObjectsViewModel.StatObject row : rows){
                row.setShow(true);
                if(row.getType() == 2){ //если гео объект
                    if(code.equals(String.valueOf(row.getId()))){
                        String trackCode = getTrackerCode(row);
                        if(!trackCode.isEmpty() && !getCurrentDevice().equals(trackCode)){
                            my_overlay.remove_item(i);
                            row.setShow(false);
                        }
                    }
                }
            }
        }
    }


    private String getTrackerCode(StatObjectsViewModel.StatObject st){
        String trackCode = st.getCode();
        // Falls back from code to ident, and returns an empty string when both are empty.
        if(trackCode.isEmpty() && !st.getIdent().isEmpty()){
            trackCode = st.getIdent();
        }
        return trackCode;
    }

    /**
     * iter_type follows FindDeviceByCode: 0 for next, 1 for previous.
     */
    private void IterateDevices(int iter_type) {
        settings.getString("multiple_device_position", "");
        String current_item = settings.getString("pref_current_multiple_device", "");
        String pos = FindDeviceByCode(current_item, iter_type);
        // An empty result means no checked devices. Then only the geozones are reloaded.
        if (!pos.equals("")) {
            settings_editor.putString("pref_current_multiple_device", pos);
            settings_editor.commit();

            GeoPoint signal_pnt = null;
            for(DeviceModel model : deviceModels) {
                if (model.getCode().equals(pos)) {
                    signal_pnt = new GeoPoint(model.getLatitude(), model.getLongitude());
                    break;
                }
            }

            // A device with no known position is centred at (0, 0).
            if (signal_pnt == null) {
                signal_pnt = new GeoPoint(0, 0);
            }
            try {
                final GeoPoint final_signal_pnt = signal_pnt;
                Handler handler = new Handler();
                // The no-argument Handler posts to the current thread's looper, so the map moves
                // 10 ms later. current_device is updated at once.
                handler.postDelayed(() -> {
                    mMapController.setCenter(final_signal_pnt);
                    mMapController.animateTo(final_signal_pnt);
                    }
                    , 10);

                current_device = signal_pnt;
                center_on_device = true;
            } catch (NullPointerException e) {
                Logger.e("RTTViewer_Activity_Main", "", e, false);
            }


            settings.getString("pref_devices_list", "");
            String st_id = pos;

            updateTopParams(st_id);

            try {
                // The path is redrawn only while it still follows a device (type 1).
                if (!is_followed_object_changed(1, current_device)) {
                    DrawPathToDevice(current_device, 1, trackerPathViewModel.getPathMode());
                }
            } catch (NullPointerException e) {
                Logger.e("RTTViewer_Activity_Main", "", e, false);
            }
            // Selecting another device turns off follow-my-location and stores that in settings.
            if (myLocationoverlay != null) {
                myLocationoverlay.setLocationEnabled(false);
                myLocationoverlay.disableFollowLocation();
                settings_editor.putBoolean(KEY_LOCATION_ACTIVE, false);
                settings_editor.apply();
            }
        }

        reloadGeozones();
    }

    private GeoPoint GetCurrentDevicePosition(){
        settings.getString("multiple_device_position", "");
        String current_item = settings.getString("pref_current_multiple_device", "");
        String pos = current_item;
        GeoPoint signal_pnt = null;
        if(deviceModels != null && deviceModels.size() != 0) {
            // There is no break, so with duplicate codes the last model wins. Returns null when
            // nothing matches.
            for(DeviceModel model : deviceModels) {
                if (model.getCode().equals(pos)) {
                    signal_pnt = new GeoPoint(model.getLatitude(), model.getLongitude());
                }
            }
        }

        return signal_pnt;
    }

    //расстояние от текущего местоположения до точки (км)
    private void CalculateDistance(GeoPoint end_pnt) {
        // With no last fix the NullPointerException is caught and logged, and the text keeps its
        // old value.
        if (myLocationoverlay != null) {
            float[] results = new float[1];
            try {
                myLocationoverlay.getLastFix();
                Location.distanceBetween(myLocationoverlay.getLastFix().getLatitude(),
                        myLocationoverlay.getLastFix().getLongitude(), end_pnt.getLatitude(),
                        end_pnt.getLongitude(), results);
                // Metres to km, rounded up to one decimal: 1234 m gives 1.234, shown as 1.3.
                float distance_km = new BigDecimal(results[0] / 1000.0F).setScale(1, RoundingMode.UP).floatValue();
                text_distanse.setVisibility(View.VISIBLE);
                text_distanse.setText(getString(R.string.viewer_distance_title) + " " + String.valueOf(distance_km) + " "
                        + getString(R.string.viewer_km));
            } catch (NullPointerException e) {
                Logger.e("RTTViewer_Activity_Main", "", e, false);
            }
        }
    }

    //mode 0 - маршрут по дорогам, иначе - прямая линия
    private void DrawPathToDevice(GeoPoint end_pnt, int type, int mode) {
        // Draws only while a path is switched on and both overlays and the target exist. The road
        // route comes back later through the view model and is not drawn here.
        if (path_activated && mPathOverlay != null && myLocationoverlay != null && end_pnt != null) {
            Logger.i("RTTViewer_Activity_Main", "DrawPathToDevice. Current mode = " + mode, true);
            GeoPoint my_location = myLocationoverlay.getMyLocation();
            myLocationoverlay.SetPath(true);
            myLocationoverlay.SetType(type);
            trackerPathViewModel.setPointType(type);
            // Mode 0 asks for a road route when online, or offline when road data is already held.
            // Otherwise it falls back to a straight line, as any other mode does.
            if (mode == 0) {
                if (CustomTools.haveNetworkConnection(getApplicationContext(), "RTTViewer_Activity_Main")) {
                    trackerPathViewModel.getOsmPath(my_location, end_pnt);
                    return;
                }
                if (trackerPathViewModel.getRoadData().getValue() != null) {
                    trackerPathViewModel.getOsmPath(my_location, end_pnt);
                    return;
                }
                getLinePath(end_pnt, type, my_location);
                return;
            }
            getLinePath(end_pnt, type, my_location);
        }
    }

    private void getLinePath(GeoPoint end_pnt, int type, GeoPoint my_location) {
        try {
            ArrayList<GeoPoint> points = new ArrayList<>();
            // Without an own fix the line holds only the end point.
            if (my_location != null) {
                points.add(my_location);
                mPathOverlay.setPoints(points);
            }
            points.add(end_pnt);
            mPathOverlay.setPoints(points);
            // Color and width come from settings, defaulting to the overlay's current values.
            mPathOverlay.setColor(settings.getInt("path_color", mPathOverlay.getColor()));
            mPathOverlay.setWidth(settings.getInt("path_width", Math.round(mPathOverlay.getWidth())));
            CalculateDistance(end_pnt);
            myLocationoverlay.SetPath(true);
            myLocationoverlay.SetType(type);
            mPathOverlay.setVisible(true);
            mMapView.invalidate();
            //при первом построении пути показываем обе точки
            if (trackerPathViewModel.isFirstPath()) {
                trackerPathViewModel.setFirstPath(false);
                BoundingBox box = new BoundingBox();
                double max_lat = Math.max(my_location.getLatitude(), end_pnt.getLatitude());
                double min_lat = Math.min(my_location.getLatitude(), end_pnt.getLatitude());
                box.set(max_lat, Math.max(my_location.getLongitude(), end_pnt.getLongitude()), min_lat,
                        Math.min(my_location.getLongitude(), end_pnt.getLongitude()));
                mMapView.post(() -> mMapView.zoomToBoundingBox(box, true));
            }
        } catch (NullPointerException e) {
            Logger.i("RTTViewer_Activity_Main", "DrawPathToDevice:" + e.getMessage(), true);
        }
    }

    private void PathOnOff(final int object_type, final GeoPoint end_pnt, final int str_res_on, final int str_res_off, final boolean show_dialog) {
        // Tapping the same target while its path is shown toggles the path off without asking.
        if (path_activated && !is_followed_object_changed(object_type, end_pnt)) {
            setInternalPath(object_type, end_pnt, str_res_on, str_res_off);
            return;
        }
        if(show_dialog) {
            // Choice 0 is a road route, 1 is a straight line, and 2 sends the coordinates to an
            // external map app.
            String[] strings = {getString(R.string.app_route_message), getString(R.string.app_line_message), getString(R.string.ext_app_message)};
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this).setTitle(R.string.create_route_title);
            builder.setItems(strings, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface di, int i) {
                    // Any path shown for another target is cleared before the new choice is
                    // applied.
                    if (path_activated) {
                        path_activated = false;
                        if (mPathOverlay != null) {
                            if (myLocationoverlay != null) {
                                myLocationoverlay.SetPath(false);
                                mPathOverlay.setVisible(false);
                                myLocationoverlay.SetType(0);
                                myLocationoverlay.disableFollowLocation();
                                clearOsmRoute();
                                mMapView.invalidate();
                            }
                        }
                    }

                    if(infoDialog!= null) {
                        if (infoDialog.getVisibility() == View.VISIBLE && !alreadyPressed) {
                            hideAnimationInfoDialog();
                        }
                    }

                    if (object_type == 2) {
                        goTrackerTitle.setText(R.string.viewer_distance);
                        // Remembered so is_followed_object_changed can tell a different stat
                        // object from the same one.
                        current_statobj = end_pnt;
                    }

                    switch (i) {
                        case 0:
                        case 1:
                            // Makes the first drawing of the new path zoom to show both ends.
                            trackerPathViewModel.setFirstPath(true);
                            if (i == 0) {
                                // The progress dialog appears only when online, since an offline
                                // road request may fall back to a line.
                                if(CustomTools.haveNetworkConnection(getApplicationContext(), "RTTViewer_Activity_Main")) {
                                    showLoadRouteProgressDialog();
                                }
                                trackerPathViewModel.setPathMode(0);
                            } else {
                                trackerPathViewModel.setPathMode(1);
                            }
                            // отсылаем точку позиции для рисования пути от нее к устройству
                            setInternalPath(object_type, end_pnt, str_res_on, str_res_off);
                            break;
                        case 2:
                            String current_id = getCurrentDevice();
                            String name = "";
                            ArrayList<Commons.DeviceInfo> devices = Activity_Main.this.devices;
                            if (devices != null) {

                                for (Commons.DeviceInfo device : devices) {

                                    // The name comes from the currently selected device, or a
                                    // default text when none matches.
                                    if (device.GetHideCode().equals(current_id)) {
                                        name = device.GetDeviceName();
                                    }
                                }
                            }
                            if (name.isEmpty()) {
                                name = getString(R.string.signalling_without_name);
                            }
                            Commons.sendCoordsToMap(Activity_Main.this, name, end_pnt.getLatitude(), end_pnt.getLongitude());
                            break;
                        default:
                            break;
                    }
                }
            });

            builder.show();
        }else{
            if(CustomTools.haveNetworkConnection(getApplicationContext(), "RTTViewer_Activity_Main")) {
                showLoadRouteProgressDialog();
            }
            setInternalPath(object_type, end_pnt, str_res_on, str_res_off);
        }
    }

    private void showLoadRouteProgressDialog() {
        // Only one dialog is created while pd is set. Cancel calls PathOnOff for the current
        // device with type 1, which switches an active device path off.
        if (pd == null) {
            pd = new ProgressDialog(this);
            pd.setCancelable(false);
            pd.setMessage(getString(R.string.load_tracker_path));
            pd.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    PathOnOff(1, current_device, R.string.viewer_distance, R.string.viewer_distance_stop, false);
                    dialogInterface.dismiss();
                }
            });
            pd.show();
        }
    }

    private void setInternalPath(int object_type, GeoPoint end_pnt, int str_res_on, int str_res_off) {

        // The location overlay is created lazily. If it is still null, nothing happens.
        if (myLocationoverlay == null)
            init_mylocation();

        if (myLocationoverlay != null) {
            // The same target tapped again switches the path off and also stops own-location
            // tracking, persisting that state.
            if (path_activated && !is_followed_object_changed(object_type, end_pnt)) {
                Logger.i("RTTViewer_Activity_Main", "path_activated", false);
                path_activated = false;
                text_distanse.setText("");
                text_distanse.setVisibility(View.GONE);
                if (myLocationoverlay != null) {
                    myLocationoverlay.SetPath(false);
                    mPathOverlay.setVisible(false);
                    myLocationoverlay.SetType(0);
                    myLocationoverlay.setLocationEnabled(false);
                    myLocationoverlay.disableFollowLocation();
                    settings_editor.putBoolean(KEY_LOCATION_ACTIVE, false);
                    settings_editor.apply();
                    myLocationoverlay.disableMyLocation();

                    // Cancelling first keeps at most one auto-return pending.
                    if(return_tracker_timer != null){
                        return_tracker_timer.cancel();
                        return_tracker_timer = null;
                    }

                    if(settings.getBoolean("pref_return_track", false)){
                        //длительность автовозврата (сек)
                        int return_time = 20;
                        try {
                            // The value is in seconds, read as a string. A non-number or a value
                            // below 1 gives 20; 15 schedules ReturnToObject after 15000 ms on the
                            // Timer's own thread.
                            return_time = Integer.valueOf(settings.getString("pref_return_time", "20"));
                        }catch(NumberFormatException e){

                        }
                        if(return_tracker_timer == null) {
                            return_tracker_timer = new Timer();
                            if(return_time < 1)
                                return_time = 20;
                            return_tracker_timer.schedule(new ReturnToObject(), return_time * 1000);
                        }
                    }
                }

                clearOsmRoute();

                mMapView.invalidate();
                goTrackerTitle.setText(R.string.viewer_distance);
                if (object_type == 2) {
                    goDeviceButton.setEnabled(true);
                    // ImageView.setAlpha(int) takes 0..255, so 255 is fully opaque.
                    goDeviceButton.setAlpha(255);
                }


            } else {
                Logger.i("RTTViewer_Activity_Main", "!path_activated", false);

                try {
                    try {
                        // Location is switched on only once. If enableMyLocation fails, a toast is
                        // shown and the path stays off.
                        if (!myLocationoverlay.isMyLocationEnabled()){
                            myLocationoverlay.setLocationEnabled(true);
                            if (!myLocationoverlay.enableMyLocation()) {
                                CustomTools.ShowToast(this, getString(R.string.viewer_not_location));
                                return;
                            }
                            myLocationoverlay.enableFollowLocation();
                            settings_editor.putBoolean(KEY_LOCATION_ACTIVE, true);
                            settings_editor.apply();
                            // Adds the overlay only if it is not already on the map, so it is
                            // never added twice.
                            if (!mMapView.getOverlays().contains(myLocationoverlay))
                                mMapView.getOverlays().add(myLocationoverlay);
                        }
                        myLocationoverlay.SetType(object_type);

                        // Starting a path cancels any pending auto-return.
                        if(return_tracker_timer != null){
                            return_tracker_timer.cancel();
                            return_tracker_timer = null;
                        }
                    } catch (NullPointerException e) {
                        Logger.e("RTTViewer_Activity_Main", "", e, false);
                    }

                    // Must be set before DrawPathToDevice, which draws nothing while
                    // path_activated is false.
                    path_activated = true;
                    center_on_device = false;
                    DrawPathToDevice(end_pnt, object_type, trackerPathViewModel.getPathMode());
                    goTrackerTitle.setText(R.string.cancel_go_tracker);

                } catch (NullPointerException e) {
                    CustomTools.ShowToast(this, getString(R.string.viewer_not_location));
                    Logger.e("RTTViewer_Activity_Main", "", e, true);
                }
            }
        }
    }

    //функция для определения нужно ли сменить цель, для которой идет отображение пути
    private boolean is_followed_object_changed(int object_type, GeoPoint end_pnt){
        // Expects myLocationoverlay to be non-null. Returns true when a path is shown for another
        // object type, or for a stat object at a different point. current_statobj must be set
        // before a type 2 path is active.
        if(myLocationoverlay.GetType() != object_type && path_activated){
            return true;
        }else if(myLocationoverlay.GetType() == 2 && path_activated
                && !current_statobj.equals(end_pnt)){
            return true;
        }else{
            return false;
        }
    }
}
