package com.app.rtt.viewer;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.app.lgtlogin.CheckLoginTaskComplete;
import com.app.rtt.Geofences.GeoZone;
import com.app.rtt.deivcefragments.TrackerLinkFragment;
import com.app.rtt.location.TrackerPathViewModel;
import com.app.rtt.statobjects.StatObjectsViewModel;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lib.constants.Connection;
import com.lib.customtools.CustomTools;
import com.lib.customtools.HttpTools;
import com.lib.customtools.WebApi;
import com.lib.customtools.retrofits.DevicePositionPost;
import com.lib.logger.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.OverlayItem;

public class Activity_Main extends AppCompatActivity
        implements ThreadComplete, IRegisterReceiver, CheckLoginTaskComplete, TopItemFragment.OnTopItemClickListener {

    private ProgressBar progress;
    private BottomSheetBehavior<CardView> createZoneBehavior;
    private BottomSheetBehavior<CardView> quickZoneBehavior;
    private BottomNavigationView bottomNavigation;

    private Timer zoom_timer;
    private GeoZone zone;
    private boolean isResizeZone;
    private StatObjectsViewModel statObjectsViewModel;

    private TrackerPathViewModel trackerPathViewModel;
    private boolean path_activated;

    private GeoPoint current_statobj;

    private Timer update_position_timer;

    private ArrayList<Commons.DeviceInfo> devices;
    private SharedPreferences settings;
    private SharedPreferences.Editor settings_editor;
    private Overlay_MyLocation myLocationoverlay;

    private Overlay_DevicePoint my_overlay;

    private int login_approved;

    private Connection.Account account;

    private class UpdatePosition extends TimerTask {
        @Override
        public void run() {
            if (devicesPosition != null && devicesPosition.isAlive()) {
                Logger.v("RTTViewer_Activity_Main", "Get device position task not completed. Stop force", true);

                devicesPosition.interrupt();

            }

            startDevicePositionTask();

            runOnUiThread(() -> {
                try {
                    Logger.v("RTTViewer_Activity_Main", "Timer Update Position", true);

                } catch (NullPointerException e) {
                    Logger.e("RTTViewer_Activity_Main", "", e, false);
                }
            });

        }
    }

    private class SndTask extends TimerTask {

        private final Activity_Main serv;

        public SndTask(Activity_Main sub_class) {
            this.serv = sub_class;
        }

        @Override
        public void run() {
            Logger.v("RTTViewer_Activity_Main", "Timer Task enabled", true);
            runOnUiThread(() -> {
                zoom_timer = null;
                if (zoom_layout != null) {
                    zoom_layout.setVisibility(View.GONE);
                }

                if (layerButton != null) {
                    layerButton.hide();
                }

                if (settings.getBoolean("pref_hide_bottom_panel", true)) {
                    if (bottomNavigation != null) {
                        hideBottomNavigationView(bottomNavigation);
                    }
                }
            });
        }
    }

    private void StartTimer() {
        String items_checked = settings.getString("checked_items", "");
        if (IsAutoUpdate()) {
            Logger.d("RTTViewer_Activity_Main", "Start auto update timer.", false);
            if (!items_checked.equals("")) {
                if (update_position_timer == null) {
                    update_position_timer = new Timer();

                } else {
                    update_position_timer.cancel();
                    update_position_timer = new Timer();

                }

                int timeout = GetUpdateTime(settings.getString("pref_auto_update_position", ""));

                if (timeout <= 0) {
                    timeout = 10000;

                }
                try {
                    update_position_timer.schedule(new UpdatePosition(), 2000, timeout);

                } catch (NullPointerException e) {
                    Logger.e("RTTViewer_Activity_Main", "", e, false);
                }

            } else {
                if (progress != null) {
                    progress.setVisibility(View.VISIBLE);
                }
                startDevicePositionTask();
            }
        } else {
            if (progress != null) {
                progress.setVisibility(View.VISIBLE);
            }
            startDevicePositionTask();
        }
    }

    private int GetUpdateTime(String mode) {
        String[] time_values = getResources().getStringArray(R.array.update_time);
        if (mode.equals(time_values[1])) {
            return 10000;

        } else
            if (mode.equals(time_values[2])) {
                return 20000;

            } else
                if (mode.equals(time_values[3])) {
                    return 30000;

                } else
                    if (mode.equals(time_values[4])) {
                        return 40000;

                    } else
                        if (mode.equals(time_values[5])) {
                            return 60000;

                        } else
                            if (mode.equals(time_values[6])) {
                                return 180000;

                            } else
                                if (mode.equals(time_values[7])) {
                                    return 300000;

                                }

        return 0;
    }

    private boolean IsAutoUpdate() {
        String[] time_values = getResources().getStringArray(R.array.update_time);
        boolean ret = false;
        String preference_auto_update_value = settings.getString("pref_auto_update_position", "");
        if (!preference_auto_update_value.equals("")) {
            if (!preference_auto_update_value.equals(time_values[0])) {
                ret = true;
            }

        }
        if (preference_auto_update_value.equals("")) {

            try {
                settings_editor.putString("pref_auto_update_position", time_values[1]); // 10 s
                settings_editor.commit();
            } catch (IndexOutOfBoundsException e) {
                Logger.e("RTTViewer_Activity_Main", "", e, false);
            }
        }

        return ret;
    }

    private int GetStrokeWidth() {
        int stroke = 3;
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
            stroke = 4;

        } else
            if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                    == Configuration.SCREENLAYOUT_SIZE_SMALL) {
                stroke = 3;

            } else
                if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                        == Configuration.SCREENLAYOUT_SIZE_LARGE) {
                    stroke = 6;

                } else
                    if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                            == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                        stroke = 8;

                    }
        return stroke;
    }

    private void showStatObjects() {
        Logger.d("RTTViewer_Activity_Main", "Show stat objects.", false);
        if (isStatObjectShow()) {
            if(statObjectsViewModel.getStatObjectsLiveData().getValue() != null) {
                List<StatObjectsViewModel.StatObject> statObjects =
                        statObjectsViewModel.getStatObjectsLiveData().getValue().getStatObjects();
                if (statObjects != null) {
                    Drawable marker_draw = getResources().getDrawable(R.drawable.stat_obj_default);
                    for (StatObjectsViewModel.StatObject obj: statObjects){
                        int color = Color.BLACK;
                        switch (obj.getColor()) {
                            case "red": {
                                color = Color.RED;
                                break;
                            }
                            case "blue": {
                                color = Color.BLUE;
                                break;
                            }
                            case "green": {
                                color = Color.GREEN;
                                break;
                            }
                        }
                        File image = StatObjectsViewModel.getImageFromPng(this, obj.getIconId()+".png");
                        if (image != null) {
                            marker_draw = CustomTools.get_drawable_from_path(this, image.getAbsolutePath());
                            if (marker_draw == null) {
                                marker_draw = getResources().getDrawable(R.drawable.stat_obj_default);
                            }
                            marker_draw.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                            GeoPoint point = new GeoPoint(obj.getLatitude(), obj.getLongitude());
                            String title = obj.getName();
                            String id = String.valueOf(obj.getId());
                            OverlayItem_Marker item = new OverlayItem_Marker(title, "",
                                    point, 2, id);
                            item.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
                            if (marker_draw != null) {
                                item.setMarker(marker_draw);
                            }
                            my_overlay.addOverlayItem(item);
                        } else {
                            if(CustomTools.haveNetworkConnection(this, "RTTViewer_Activity_Main")) {
                                statObjectsViewModel.loadImageFromServer(obj.getIconId(), obj.getColor(), obj.getId());
                            } else {
                                if (marker_draw == null) {
                                    marker_draw = getResources().getDrawable(R.drawable.stat_obj_default);
                                }
                                GeoPoint point = new GeoPoint(obj.getLatitude(), obj.getLongitude());
                                String title = obj.getName();
                                String id = String.valueOf(obj.getId());
                                OverlayItem_Marker item = new OverlayItem_Marker(title, "",
                                        point, 2, id);
                                item.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
                                if (marker_draw != null) {
                                    item.setMarker(marker_draw);
                                }
                                my_overlay.addOverlayItem(item);
                            }
                        }
                    }
                }
            }
        }
    }

    public void showOnlySelectedStatObject(StatObjectsViewModel.StatObject selectedObj){
        clearStatObjects();
        if(statObjectsViewModel.getStatObjectsLiveData().getValue() != null) {
            List<StatObjectsViewModel.StatObject> statObjects =
                    statObjectsViewModel.getStatObjectsLiveData().getValue().getStatObjects();
            if (statObjects != null) {
                Drawable marker_draw = getResources().getDrawable(R.drawable.stat_obj_default);
                for(StatObjectsViewModel.StatObject obj: statObjects){
                    if(obj.compareTo(selectedObj) == 0){
                        File image = StatObjectsViewModel.getImageFromPng(this, obj.getIconId()+".png");
                        if (image != null) {
                            marker_draw = CustomTools.get_drawable_from_path(this, image.getAbsolutePath());
                            if (marker_draw == null) {
                                marker_draw = getResources().getDrawable(R.drawable.stat_obj_default);
                            }

                            GeoPoint point = new GeoPoint(obj.getLatitude(), obj.getLongitude());
                            String title = obj.getName();
                            String id = String.valueOf(obj.getId());
                            OverlayItem_Marker item = new OverlayItem_Marker(title, "",
                                    point, 2, id);
                            item.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
                            if (marker_draw != null) {
                                item.setMarker(marker_draw);
                            }
                            my_overlay.addOverlayItem(item);
                        } else {
                            if(CustomTools.haveNetworkConnection(this, "RTTViewer_Activity_Main")) {
                                statObjectsViewModel.loadImageFromServer(obj.getIconId(), obj.getColor(), obj.getId());
                            } else {
                                if (marker_draw == null) {
                                    marker_draw = getResources().getDrawable(R.drawable.stat_obj_default);
                                }
                                GeoPoint point = new GeoPoint(obj.getLatitude(), obj.getLongitude());
                                String title = obj.getName();
                                String id = String.valueOf(obj.getId());
                                OverlayItem_Marker item = new OverlayItem_Marker(title, "",
                                        point, 2, id);
                                item.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
                                if (marker_draw != null) {
                                    item.setMarker(marker_draw);
                                }
                                my_overlay.addOverlayItem(item);
                            }
                        }
                    }
                }
            }
        }
    }

    private void clearStatObjects(){
        int i = 0;
        while (i < my_overlay.size()){
            if(my_overlay.getItem(i).GetItemType() == 2) {
                my_overlay.remove_item(i);
            } else {
                i++;
            }
        }
    }

    private void ShowStatObjInfoDlg(String object_id,
                                    String object_name,
                                     String object_lat,
                                     String object_lon,
                                    String dev_info) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.statobj_info, null, false);
        Dialog dlg = new Dialog(this, android.R.style.Theme_Panel);
        TextView txt_name = view.findViewById(R.id.statobj_name_text);
        txt_name.setText(object_name);
        TextView txt_lat = view.findViewById(R.id.statobj_text_lat);
        txt_lat.setText(object_lat);
        TextView txt_lon = view.findViewById(R.id.statobj_text_lon);
        txt_lon.setText(object_lon);
        TextView txt_info = view.findViewById(R.id.statobj_type_text);
        txt_info.setText(dev_info);

        Button set_button = view.findViewById(R.id.set_objects_button);
        set_button.setOnClickListener(v -> startStatObjectProfile(object_id, dlg));
        GeoPoint point = null;
        double lat = 0;
        double lon = 0;
        try {
            lat = Double.valueOf(object_lat);
            lon = Double.valueOf(object_lon);
            point = new GeoPoint(lat, lon);

        } catch (NumberFormatException e) {
            Logger.e("RTTViewer_Activity_Main", "", e, false);
        }
        CardView send_button_card = view.findViewById(R.id.send_button_card);
        TextView send_button = view.findViewById(R.id.send_button);

        if(myLocationoverlay != null) {
            if (myLocationoverlay.GetType() == 2 && path_activated && current_statobj.equals(point)) {
                Logger.i("RTTViewer_Activity_Main", "window is the same", false);
                send_button.setText(getString(R.string.objs_follow_text_stop));
            } else {
                Logger.i("RTTViewer_Activity_Main", "window is not the same", false);
            }
        }

        if(lat != 0 && lon != 0) {
            GeoPoint finalPoint = point;
            send_button_card.setOnClickListener(v -> {
                dlg.dismiss();
                PathOnOff(2,
                        finalPoint,
                            R.string.sned_coords_button1,
                            R.string.objs_follow_text_stop, true);
            });
        } else {
            send_button_card.setVisibility(View.GONE);
        }

        Rect r = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
        int width = (int) (r.width() * 0.9f);


        dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dlg.setContentView(view);
        dlg.setCancelable(true);
        dlg.setCanceledOnTouchOutside(true);
        dlg.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        dlg.show();
    }

    private void hideBottomNavigationView(BottomNavigationView view) {
        if (bottomNavigation.getTranslationY() == 0 ) {
            ConstraintLayout rootView = findViewById(R.id.constraint_root);
            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone(rootView);
            constraintSet.connect(R.id.viewer_mapview, ConstraintSet.BOTTOM,
                    ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
            constraintSet.applyTo(rootView);
            bottomNavigation.animate().translationY(bottomNavigation.
                    getHeight()).setDuration(200).start();

        }

    }

    private void showBottomNavigationView(BottomNavigationView view) {
        ConstraintLayout rootView = findViewById(R.id.constraint_root);
        bottomNavigation.animate().translationY(0).setDuration(200).
                withEndAction(() -> {
                    ConstraintSet constraintSet = new ConstraintSet();
                    constraintSet.clone(rootView);
                    constraintSet.connect(R.id.viewer_mapview, ConstraintSet.BOTTOM,
                            R.id.bottom_navigation, ConstraintSet.TOP);
                    constraintSet.applyTo(rootView);
                }).start();

    }

    private void setZoomTime() {
        if (zoom_timer == null) {
            if (settings.getString("pref_hide_time", "").equals("")) {
                settings.edit().putString("pref_hide_time", "5").commit();
            }
            int time = 1000 * 5;
            try {
                time = 1000 * Integer.valueOf(settings.getString("pref_hide_time", "5"));
            } catch (NumberFormatException e) {
                Logger.e("RTTViewer_Activity_Main", "", e, false);
            }
            if (time <= 0) {
                time = 1000 * 5;
            }
            zoom_timer = new Timer();
            zoom_timer.schedule(new SndTask(this), time);

        }

    }

    private void loadGeozone() {


        boolean show_items = false;
        if (createZoneBehavior.getState() == BottomSheetBehavior.STATE_HIDDEN &&
                quickZoneBehavior.getState() == BottomSheetBehavior.STATE_HIDDEN) {
            show_items = true;
        }

        ArrayList<Commons.DeviceInfo> copyOfDevices;
        synchronized(devices)                          {
            copyOfDevices = (ArrayList<Commons.DeviceInfo>) devices.
                    clone();
        }

        boolean is_item_active = true;
        for (Commons.DeviceInfo dev : copyOfDevices) {
            if (dev.GetHideCode().equals(getCurrentDevice())) {
                is_item_active = dev.isEnable();
            }
        }

        if (!settings.getBoolean("pref_hide_gezone", true)) {
            if (show_items &&
                    !isResizeZone &&
                    is_item_active &&
                    zone != null) {
                trackerPathViewModel.
                        loadGeozonesData(getCurrentDevice(), zone);
            }
        } else {
            if (show_items &&
                    !isResizeZone &&
                    is_item_active &&
                    zone != null) {
                loadZoneWithoutDraw();
            }
        }
    }

    private String GetMultipleDevicesPosition() {
        String items_checked = settings.getString("checked_items", "");
        String links = settings.getString("ext_links", "");
        if (links.length() != 0) {
            Gson gson = new Gson();
            ArrayList<TrackerLinkFragment.Link> ext_links_list =
                    gson.fromJson(links, new TypeToken<ArrayList<TrackerLinkFragment.Link>>() {}.getType());

            String[] devs_array = items_checked.split(";");
            ArrayList<String> devs_list = new ArrayList<>();
            if (ext_links_list != null) {
                for (int i = 0; i < devs_array.length; i++) {
                    devs_list.add(devs_array[i]);
                }

                for (TrackerLinkFragment.Link link : ext_links_list) {
                    long start = parseStringDate(link.getStart());
                    long stop = parseStringDate(link.getStop());
                    long now = System.currentTimeMillis();
                    boolean is_link_active = true;
                    if (start != 0 && now < start) {
                        is_link_active = false;
                    }
                    if (stop != 0 && now > stop) {
                        is_link_active = false;
                    }
                    if (!link.isValid() ||
                            !is_link_active) {
                        if (devs_list.contains(Commons.getLinkCode(link.getCode()))) {
                            devs_list.remove(Commons.getLinkCode(link.getCode()));
                        }
                    }
                }

            }
            items_checked = "";
            for (int i = 0; i < devs_list.size(); i++) {
                if (i > 0) {
                    items_checked += (";");
                }
                items_checked += (devs_list.get(i));
            }
        }

        String response = null;
        if (!items_checked.equals("") &&
                CustomTools.haveNetworkConnection(this, "RTTViewer_Activity_Main"))
         {

            int app_version = 1;
            try {
                PackageInfo pack_info = getPackageManager()
                        .getPackageInfo(getPackageName(), 0);
                app_version = pack_info.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                Logger.e("get app version", "", e, false);
            }
            loadGeozone();
            String login = settings.getString("pref_lgt_login", "");
            String passwd = settings.getString("pref_lgt_passwd", "");


            if(login.equals("")) {
                login = "guest";
            }

            Map<String, String> post_params = new HashMap<>();
            post_params.put("username", login);
            post_params.put("code", items_checked);
            post_params.put("tgst", "mda");
            post_params.put("tgsv", "14");
            post_params.put("country_code", account != null ? account.getCountry() :
                    settings.getString("pref_country", "ru"));
            post_params.put("lang_code", Commons.getCurrentLocale(this));
            Logger.v("RTTViewer_Activity_Main", "GetMultipleDevicesPosition lang =  " + post_params.get("lang_code") + " country = " + post_params.get("country_code"), false);
            String md5pass = CustomTools.getMD5String(passwd);
            if(!login.equals("guest")) {
                post_params.put("pass", md5pass);
            }
            new DevicePositionPost(login, items_checked,
                    "mda", "14",
                    !login.equals("guest")? md5pass : null);

            response = HttpTools.get_https_post_response(this,
                    WebApi.getViewDevicePositionPhpPath(this),
                    post_params);
        } else {
            if (login_approved == 3) {
                Connection.TaskLoginConfirmThread thread = new Connection.TaskLoginConfirmThread(this);
                thread.delegate = this;
                thread.setParams(settings.getString("pref_lgt_login", ""),
                            settings.getString("pref_lgt_passwd", "")).start();
            }
        }
        return response;
    }
}
