package com.app.rtt.viewer;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.lgtlogin.CheckLoginTaskComplete;
import com.app.rtt.deivcefragments.Tile;
import com.app.rtt.deivcefragments.TileRecycleAdapter;
import com.app.rtt.location.TrackerPathViewModel;
import com.app.rtt.settings.Activity_Settings_Map;
import com.app.rtt.settings.DeviceActivity;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

import eightbitlab.com.blurview.BlurView;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.modules.SqlTileWriter;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;

public class Activity_Main extends AppCompatActivity implements
        ThreadComplete, IRegisterReceiver, CheckLoginTaskComplete, TopItemFragment.OnTopItemClickListener {

    private MapView mMapView;
    private MapController mMapController;
    private SharedPreferences settings;
    private SharedPreferences.Editor settings_editor;
    private final ArrayList<DeviceModel>deviceModels = new ArrayList<>();
    private Overlay_DevicePoint my_overlay;
    private Overlay_MyLocation myLocationoverlay;
    private RecyclerView tileRV;
    private int tracker_color;
    private BlurView blurView;
    private BottomSheetBehavior<CardView> mapSelectBehavior;
    private BottomSheetBehavior<CardView> tracksParamsBehavior;
    private BottomSheetBehavior<CardView> deviceSelectBehavior;
    private CardView mapSelectSheet;
    private MaterialButton tileSetButton;
    private MaterialSwitch invertSwitch;
    private String oldUsername;
    private TrackerPathViewModel trackerPathViewModel;
    private TrackPath.TrackParams trackParams;
    private boolean is_apply_to_all;
    private boolean needClearCache;
    private int oldMapLayer;
    private int oldMapType;
    private boolean center_on_device;
    private ProgressBar progress;
    private ActivityResultLauncher<Intent> deviceActivityLauncher;
    private ActivityResultLauncher<Intent> settingsActivityLauncher;

    private void SetLoadType(final JSONObject j_object) {
        boolean load_from_cache  = true;
        boolean ask_before = false;

        // If "codes" is missing, this stays empty. load_from_cache then stays true, and the cache
        // path runs with no codes to check.
        JSONArray codes_array        = new JSONArray();

        try {
            codes_array =  j_object.getJSONArray("codes");
        } catch (JSONException e) {
            Logger.e("RTTViewer_Activity_Main", "", e, false);
        }

        if(trackerPathViewModel.isShowFromCache()) {
            Logger.v("RTTViewer_Activity_Main", "Cache show flag enabled. Load from cache first.", false);
        }

        //Check every track
        for (int i = 0; i < codes_array.length(); i++) {
            JSONObject element;   //составляем JSON строку запроса треков устройств
            try {
                element = codes_array.getJSONObject(i);
                if (element != null) {
                    String code = element.getString("code");
                    boolean fresh;
                    if(trackerPathViewModel.isShowFromCache()) {
                        fresh = TrackPath.cacheExist(getApplicationContext(), trackParams, code);
                    } else {
                        // Unless the cache-only flag is set, a track's cache counts as fresh only
                        // if it is younger than 3 minutes (3 × 60000 = 180000 ms). Any older or
                        // missing file sends the whole request to the server.
                        fresh = TrackPath.cacheExist(getApplicationContext(), trackParams, code, DateUtils.MINUTE_IN_MILLIS * 3L);
                    }
                    if (!fresh) {
                        load_from_cache = false;
                        ask_before = true;      //есть файлы просроченного кеша, запрашиваем что делать
                        // The flag is written into the shared request object, so TaskGetTrack and
                        // the dialog see which codes lack a usable cache.
                        element.put("no_cache", true);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (load_from_cache) {
            Logger.v("RTTViewer_Activity_Main", "Cache present. Load from cache.", false);
            for (int i = 0; i < codes_array.length(); i++) { //составляем JSON строку запроса треков устройств
                JSONObject element = new JSONObject();
                try {
                    // Every element is checked again here, and ask_before is set if a cache file
                    // is gone by now. Without apply_to_all, only the first code is checked.
                    if (codes_array != null) {
                        element = codes_array.getJSONObject(i);
                    } else {
                        element = null;
                    }

                } catch (JSONException e) {
                    Logger.e("RTTViewer_Activity_Main", "", e, false);
                }

                String currentTrackCode = "";
                try {
                    currentTrackCode = element != null ? element.getString("code") : "";
                } catch (JSONException e) {
                    Logger.e("RTTViewer_Activity_Main", "", e, false);
                }

                if(trackerPathViewModel.isShowFromCache()) {
                    if (!TrackPath.cacheExist(getApplicationContext(), trackParams, currentTrackCode)) {
                        try {
                            element.put("no_cache", true);
                        } catch (JSONException e) {
                            Logger.e("RTTViewer_Activity_Main", "", e, false);
                        }
                        ask_before = true;      //есть файлы просроченного кеша, запрашиваем что делать
                    }
                } else {
                    if (!TrackPath.cacheExist(getApplicationContext(), trackParams, currentTrackCode, DateUtils.MINUTE_IN_MILLIS * 3L)) {
                        try {
                            element.put("no_cache", true);
                        } catch (JSONException e) {
                            Logger.e("RTTViewer_Activity_Main", "", e, false);
                        }
                        ask_before = true;      //есть файлы просроченного кеша, запрашиваем что делать
                    }
                }
                if (!is_apply_to_all) {
                    break;
                }
            }

            try {
                // On the cache path "type" is "1" and "load_from_inet" starts false. The dialog
                // may later switch it to true.
                j_object.put("type", "1");
                j_object.put("apply_to_all", is_apply_to_all);
                j_object.put("load_from_inet", false);
            } catch (JSONException e) {
                Logger.e("RTTViewer_Activity_Main", "", e, false);
            }

            if (ask_before) {
                CreateApplyDlg(j_object);
            } else {        //если все файлы в кеше - грузим из кеша
                // Without track permissions, no load starts and no message is shown.
                if (isTrackPermissionsEnabled()) {
                    new TaskGetTrack("SetLoadType 2").setParams(j_object).start();
                }
            }

        } else {
            Logger.v("RTTViewer_Activity_Main", "Cache epsent or expired. Load from server.", false);
            if (CustomTools.haveNetworkConnection(getApplicationContext(), "RTTViewer_Activity_Main")) {   //если есть интернет - грузим с сервера
                try {
                    // On the server path "type" is "0". Without a network connection nothing is
                    // requested and only a toast is shown.
                    j_object.put("type", "0");
                    j_object.put("apply_to_all", is_apply_to_all);
                    if (isTrackPermissionsEnabled()) {
                        new TaskGetTrack("SetLoadType 1").setParams(j_object).start();
                    }
                } catch (JSONException e) {
                    Logger.e("RTTViewer_Activity_Main", "", e, false);
                }
            } else {
                CustomTools.ShowToast(getApplicationContext(), getString(R.string.no_internet));
            }
        }
    }

    private void initTileDialog() {
        mapSelectSheet = findViewById(R.id.map_select_bottom_sheet);
        mapSelectBehavior = BottomSheetBehavior.from(mapSelectSheet);
        mapSelectBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);

        tileRV = findViewById(R.id.tile_select_bottom_recycler_view);
        tileRV.setLayoutManager(new LinearLayoutManager(this));
        tileSetButton = findViewById(R.id.map_set_bottom_button);
        ArrayList<Tile> tiles = getTileList();

        // invertSwitch, settings and settings_editor must already be set before this runs, because
        // they are used here without lookup.
        invertSwitch.setChecked(settings.getBoolean("invert_switch", false));
        invertSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // commit() writes synchronously, so the new value is stored before setNightMode runs.
            settings_editor.putBoolean("invert_switch", isChecked).commit();
            setNightMode();
            if(my_overlay != null) {
                my_overlay.setTextColor(tracker_color);
            }
        });

        TileRecycleAdapter adapter = new TileRecycleAdapter(this, tiles, tileRV, true, settings);
        // These store the layer and type that were active when the sheet was built, read from the
        // day or night keys. Both default to 1.
        oldMapLayer = settings.getInt(!Commons.isNightMode(this) ? "map_param" : "map_param_night", 1);
        oldMapType = settings.getInt(!Commons.isNightMode(this) ? "map_type" : "map_type_night", 1);
        Logger.d("RTTViewer_Activity_Main", "Map layer = " + oldMapLayer + ". Map type = " + oldMapType, false);

        adapter.setOnItemClickListener((item, pos) -> {
            mapSelectBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            int mapParam = settings.getInt(Commons.isNightMode(this) ? "map_param_night" : "map_param" , 1);
            // Only online and user tiles set needClearCache. Choosing MapsForge (12) or the
            // offline map (13) never does, and reselecting the current tile changes nothing.
            if(item.getId() != 12 && item.getId() != 13 && mapParam != item.getId()){
                needClearCache = true;
            }
            if(mapParam != item.getId()) {
                // Ids 1–11 are online sources, 12 is MapsForge (map_type 2), 13 is the offline map
                // (the only one with pref_offline_map true), and 14 and up are user tiles. Day and
                // night settings are stored under separate keys.
                if(item.getId() < 12){ //online maps
                    settings_editor.putInt(Commons.isNightMode(this) ? "map_param_night" : "map_param" , item.getId()).commit();
                    settings_editor.putInt(Commons.isNightMode(this) ? "map_type_night" : "map_type" , 1).commit();
                    settings_editor.putBoolean("pref_offline_map", false).commit();
                } else if (item.getId() == 13) { //offline map
                    settings_editor.putInt(Commons.isNightMode(this) ? "map_param_night" : "map_param" , item.getId()).commit();
                    settings_editor.putInt(Commons.isNightMode(this) ? "map_type_night" : "map_type" , 1).commit();
                    settings_editor.putBoolean("pref_offline_map", true).commit();
                } else if (item.getId() == 12){ //mapsforge
                    settings_editor.putInt(Commons.isNightMode(this) ? "map_param_night" : "map_param" , item.getId()).commit();
                    settings_editor.putInt(Commons.isNightMode(this) ? "map_type_night" : "map_type" , 2).commit();
                    settings_editor.putBoolean("pref_offline_map", false).commit();
                } else if (item.getId() >= 14){ //user maps
                    settings_editor.putInt(Commons.isNightMode(this) ? "map_param_night" : "map_param" , item.getId()).commit();
                    settings_editor.putInt(Commons.isNightMode(this) ? "map_type_night" : "map_type" , 1).commit();
                    settings_editor.putBoolean("pref_offline_map", false).commit();
                }
                reloadMapData();
            }
        });

        adapter.setOnClearClickListener((item, pos) -> {
            mapSelectBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);

            MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(this);
            dialog.setTitle(getString(R.string.warning_map_clear_title))
                    .setMessage(getString(R.string.map_clear_cache))
                    .setCancelable(true)
                    .setNegativeButton(getString(R.string.no), null)
                    .setPositiveButton(getString(R.string.yes), (dialogInterface, i) -> {
                        clearAllMapCache();
                    });
            dialog.show();
        });

        tileRV.setAdapter(adapter);

        tileSetButton.setOnClickListener(v -> {
            mapSelectBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            // Saves the login as it was before the map settings screen opens.
            oldUsername = settings.getString("pref_lgt_login", "");
            Intent intent = new Intent(this, Activity_Settings_Map.class);
            // The launch is delayed 300 ms, after the sheet has been asked to hide.
            new Handler().postDelayed(() -> {
                settingsActivityLauncher.launch(intent);
            }, 300L);
        });

        // Keeps the blur visible exactly while this sheet is in any state other than hidden.
        mapSelectBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View view, int i) {
                if(i == BottomSheetBehavior.STATE_HIDDEN && blurView.getVisibility() == View.VISIBLE) {
                    blurView.setVisibility(View.GONE);
                } else if(i != BottomSheetBehavior.STATE_HIDDEN && blurView.getVisibility() != View.VISIBLE){
                    blurView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onSlide(@NonNull View view, float v) {

            }
        });
    }

    private void clearAllMapCache() {
        if(progress != null) {
            progress.setVisibility(View.VISIBLE);
        }
        // Clearing the tile cache and purging the SQL cache run off the main thread. Only hiding
        // the progress bar is posted back to the main looper.
        Thread thread = new Thread(() -> {
            mMapView.getTileProvider().clearTileCache();
            new SqlTileWriter().purgeCache(mMapView.getTileProvider().getTileSource().name());
            new Handler(Looper.getMainLooper()).post(() -> {
                // Skipped if the activity is finishing, so views of a closing screen are not
                // changed.
                if(!isFinishing() && progress != null) {
                    progress.setVisibility(View.GONE);
                }
            });
        });
        thread.start();
    }

    private ArrayList<Tile> getTileList(){
        ArrayList<Tile> items = new ArrayList<>();
        String[] tilesName = getResources().getStringArray(R.array.map_type);

        // Group headers use ids 100–102, which are outside every range the click handler writes
        // for real tiles.
        Tile tile = new Tile(100, getString(R.string.tile_online_group), "");
        tile.setType(Tile.ItemType.GROUP);
        items.add(tile);

        // Online tiles are numbered from 1 in array order, and ArcGIS is fixed at 11. If the array
        // grew past 10 names, ids would reach 11 or higher, where the click handler reads them as
        // ArcGIS or offline maps.
        int i = 1;
        for(String name : tilesName){
            Tile item = new Tile(i++, name, getString(R.string.tile_hint) + " " + name);
            item.setParentId(100);
            items.add(item);
        }
        Tile arcgis = new Tile(11, getString(R.string.tile_arcgis_satellite), getString(R.string.tile_hint) + " ArcGIS");
        arcgis.setParentId(100);
        items.add(arcgis);

        Tile offline = new Tile(101, getString(R.string.tile_offline_group), "");
        offline.setType(Tile.ItemType.GROUP);
        items.add(offline);

        Tile mapsForge = new Tile(12, getString(R.string.pref_offline_map_mapsforge_title), getString(R.string.tile_hint1) + " MapsForge");
        mapsForge.setParentId(101);
        items.add(mapsForge);
        Tile osm = new Tile(13, getString(R.string.pref_offline_map), getString(R.string.tile_hint2));
        osm.setParentId(101);
        items.add(osm);

        // User tiles keep their stored ids. With an empty string or an empty list, no user group
        // header is added.
        String json = settings.getString("user_tiles", "");
        if(json.length() != 0) {
            ArrayList<Tile> userTiles = new Gson().fromJson(json, new TypeToken<ArrayList<Tile>>(){}.getType());
            if(userTiles != null && userTiles.size() != 0){
                Tile user = new Tile(102, getString(R.string.tile_user_group), "");
                user.setType(Tile.ItemType.GROUP);
                items.add(user);

                for(Tile userTile : userTiles){
                    userTile.setParentId(102);
                    items.add(userTile);
                }
            }
        }

        return items;
    }

    private void showTileDialog(){
        // The device sheet is closed first, so two sheets are never open at once.
        if(deviceSelectBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN) {
            hideDeviceSelectDialog();
        }
        if(mapSelectBehavior.getState() == BottomSheetBehavior.STATE_HIDDEN) {
            blurView.setVisibility(View.VISIBLE);
            mapSelectBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    private void CreateApplyDlg(final JSONObject j_object){
        View view = ((LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.custom_alert, null, false);
        Rect displayRectangle = new Rect();
        Window window = getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
        // The dialog is 80% of the visible display width, e.g. 1080 px → 864 px.
        final Dialog dialog = new Dialog(this, android.R.style.Theme_Panel) ;
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setContentView(view);
        dialog.getWindow().setLayout((int)(displayRectangle.width() * 0.80f), LinearLayout.LayoutParams.WRAP_CONTENT);
        // The dialog cannot be cancelled, so the user must choose Yes or No, and one of them
        // starts the track load.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        TextView t = view.findViewById(R.id.Alert_Message);
        t.setText(R.string.track_no_cache_error);

        t = view.findViewById(R.id.Alert_Yes);
        t.setOnClickListener(v -> {
            // Without a network connection, Yes only shows a toast and the dialog stays open.
            if(CustomTools.haveNetworkConnection(getApplicationContext(), "RTTViewer_Activity_Main")) {
                dialog.dismiss();
                try {
                    j_object.put("load_from_inet", true);
                    if (isTrackPermissionsEnabled()) {
                        new TaskGetTrack("CreateApplyDialog 1").setParams(j_object).start();
                    }
                } catch (JSONException e) {
                    Logger.e("RTTViewer_Activity_Main", "", e, false);
                }
            } else {
                CustomTools.ShowToast(getApplicationContext(), getString(R.string.no_internet));
            }
        });

        t = view.findViewById(R.id.Alert_No);
        t.setOnClickListener(v -> {
            dialog.dismiss();
            try {
                // No still loads, but with load_from_inet false.
                j_object.put("load_from_inet", false);
                if (isTrackPermissionsEnabled()) {
                    new TaskGetTrack("CreateApplyDialog 2").setParams(j_object).start();
                }
            } catch (JSONException e) {
                Logger.e("RTTViewer_Activity_Main", "", e, false);
            }
        });

        dialog.show();
    }

    private void DeleteCacheFolder(String message, final DocumentFile dir_name) {
        DeleteCacheFolder(message, null, dir_name);
    }

    private void DeleteCacheFolder(String message, final File dir_name) {
        DeleteCacheFolder(message, dir_name, null);
    }

    /**
     * If both are given, dir_name (File) is used. df is used only when dir_name is null.
     */
    private void DeleteCacheFolder(String message, final File dir_name, DocumentFile df) {

        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.warning_title)
                .setMessage(message)
                .setPositiveButton(R.string.yes, (dialog, which) -> {
                    try {
                        boolean delete_ok;
                        if(dir_name != null){
                            delete_ok = CustomTools.deleteDir(dir_name);
                        } else {
                            delete_ok = CustomTools.deleteDir(df);
                        }
                        if (delete_ok) {
                            CustomTools.ShowToast(this, getString(R.string.tracks_cache_delete_ok));
                        } else {
                            CustomTools.ShowToast(this, getString(R.string.tracks_cache_delete_fail));
                        }
                    } catch (NullPointerException e){
                        Logger.e("RTTViewer_Activity_Main", "", e, false);
                    }
                    if(tracksParamsBehavior != null) {
                        blurView.setVisibility(View.VISIBLE);
                        tracksParamsBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                        trackerPathViewModel.loadCacheInfo(getApplicationContext(), getCurrentDevice());
                    }
                })
                .setNegativeButton(R.string.no, (dialog, which) -> {
                    blurView.setVisibility(View.VISIBLE);
                    tracksParamsBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                })
                .setOnDismissListener(dialog -> {
                    if(tracksParamsBehavior.getState() != BottomSheetBehavior.STATE_EXPANDED){
                        blurView.setVisibility(View.VISIBLE);
                        tracksParamsBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    }
                })
                .show();
    }

    /**
     * All values are stored as strings. load_from_inet always starts false.
     */
    private JSONObject CreateJObject(String type, String is_multiple, String is_apply_to_all, JSONArray codes_array, String color_index) {
        JSONObject object = null;

        try {
            object = new JSONObject();
            object.put("type", type);
            object.put("multiple", is_multiple);
            object.put("apply_to_all", is_apply_to_all);
            object.put("color_index", color_index);
            object.put("load_from_inet", false);
            object.put("codes", codes_array);
        } catch (JSONException e) {
            Logger.e("RTTViewer_Activity_Main", "", e, false);
        }
        return object;
    }

    private void SetButtonRotateMap() {
        final LinearLayout btnRotateMap = findViewById(R.id.btn_rotate_map);
        btnRotateMap.setOnClickListener(v -> {
            ImageView rotateMapImg = findViewById(R.id.rotate_map_img);
            if (settings.getBoolean("rotate_map", false)) {
                rotateMapImg.setImageResource(R.drawable.kompas);
                settings_editor.putBoolean("rotate_map", false);
                settings_editor.commit();
                mMapView.setMapOrientation(0);

                if (myLocationoverlay != null && myLocationoverlay.isMyLocationEnabled()) {
                    Logger.i("RTTViewer_Activity_Main", "my location enabled", false);
                    // The flag was just set to false, so this passes false.
                    myLocationoverlay.setRotation(settings.getBoolean("rotate_map", false));
                }
            } else {
                rotateMapImg.setImageResource(R.drawable.kompas2);
                settings_editor.putBoolean("rotate_map", true);
                settings_editor.commit();

                if (center_on_device) {
                    Logger.i("RTTViewer_Activity_Main", "center on device enabled", false);
                    JSONObject deviceData = Commons.GetDeviceData(this,
                            1, settings.getString("pref_current_multiple_device", ""));
                    if (deviceData != null) {
                        try {
                            float r;
                            float az = Float.valueOf(deviceData.getString("azimuth"));
                            // With rotation on and centering on a device, the map turns by 360 −
                            // azimuth, e.g. azimuth 90 → orientation 270.
                            r = 360 - az;
                            mMapView.setMapOrientation(r);
                        } catch (java.lang.NumberFormatException e) {
                        } catch (JSONException e) {
                        }
                    }
                } else if (myLocationoverlay != null && myLocationoverlay.isMyLocationEnabled()) {
                    Logger.i("RTTViewer_Activity_Main", "my location enabled", false);
                    myLocationoverlay.setRotation(settings.getBoolean("rotate_map", false));
                }

            }
            // Trackers are redrawn after every toggle, in either direction.
            ShowTrackersPosition(true);
        });
    }

    private void CreateDevicesList() {
        Intent intent = new Intent(this, DeviceActivity.class);
        // The "nocheck" preference is passed to the device list screen. The result comes back
        // through deviceActivityLauncher.
        intent.putExtra("nocheck", settings.getBoolean("device_nocheck", false));
        deviceActivityLauncher.launch(intent);
    }

    private void SpanToOverlay() {
        if(deviceModels == null || deviceModels.size() == 0)
        {
            CustomTools.ShowToast(getApplicationContext(), getString(R.string.no_tracker_selected));
            return;
        }
        // Integer MIN/MAX act as start values, and the first device replaces them. One device
        // gives a zero span centred on it.
        double latitude_max = Integer.MIN_VALUE;
        double longitude_max = Integer.MIN_VALUE;
        double latitude_min = Integer.MAX_VALUE;
        double longitude_min = Integer.MAX_VALUE;

        for(DeviceModel model : deviceModels){
            double latitude = model.getLatitude();
            double longitude = model.getLongitude();

            latitude_max = Math.max(latitude, latitude_max);
            latitude_min = Math.min(latitude, latitude_min);

            longitude_max = Math.max(longitude, longitude_max);
            longitude_min = Math.min(longitude, longitude_min);
        }

        // For example, latitudes 10 and 20 give a span of 10 and a centre latitude of 15. The same
        // applies to longitude.
        mMapController.zoomToSpan(Math.abs(latitude_max-latitude_min), Math.abs(longitude_max-longitude_min));
        mMapController.animateTo(new GeoPoint((latitude_max+latitude_min)/2, (longitude_max+longitude_min)/2));
    }
}
