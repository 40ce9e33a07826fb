package com.app.rtt.viewer;
import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.lgtlogin.CheckLoginTaskComplete;
import com.app.rtt.deivcefragments.DeviceRecyclerAdapter;
import com.app.rtt.deivcefragments.Tracker;
import com.app.rtt.location.TrackerPathViewModel;
import com.app.rtt.permissions.PermissionActivity;
import com.app.rtt.settings.DeviceActivity;
import com.app.rtt.settings.TarifParams;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.lib.customtools.CustomTools;
import com.lib.customtools.WebApi;
import com.lib.logger.Logger;

import eightbitlab.com.blurview.BlurView;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polygon;
import org.osmdroid.views.overlay.Polyline;

public class Activity_Main extends AppCompatActivity implements ThreadComplete, IRegisterReceiver,
        CheckLoginTaskComplete, TopItemFragment.OnTopItemClickListener {

    private GeoPoint current_device;

    private MapView mMapView;
    private MapController mMapController;
    private Polyline mPathOverlay;

    private Overlay_MyLocation myLocationoverlay;
    private ImageButton findme;
    private ImageButton del_find_me;
    private ImageView goDeviceButton;
    private TextView goTrackerTitle;
    private TextView text_distanse;
    private boolean path_activated;
    private boolean center_on_device;
    private ProgressBar progress;
    private ProgressBar bmpProgress;
    private BlurView blurView;
    private LinearLayout btnChangeMap;
    private Timer return_tracker_timer;

    private TextView bmTrackerNameText;

    private Polygon geoZone1;
    private Polygon geoZone2;
    private Polygon geoZone3;
    private Polygon geoZone4;

    private ArrayList<Commons.DeviceInfo> devices;
    private MarkerFactory markerInfo;
    private SharedPreferences settings;
    private SharedPreferences.Editor settings_editor;
    private TarifParams tarifParams;
    private TrackerPathViewModel trackerPathViewModel;
    private String KEY_LOCATION_ACTIVE;
    private String oldUsername;

    private final ArrayList<DeviceModel> deviceModels;

    private DeviceRecyclerAdapter deviceSelectAdapter;

    private RecyclerView deviceSelectBottomRV;
    private BottomSheetBehavior<CardView> deviceSelectBehavior;
    private BottomSheetBehavior<CardView> zoneBottomMenuBehavior;

    private TextView noDevice;
    private TextView demoDevice;

    private MaterialButton applyButton;
    private MaterialButton setButton;

    private ActivityResultLauncher<Intent> deviceActivityLauncher;
    private ActivityResultLauncher<Intent> loginActivityLauncher;


    private final ActivityResultLauncher<Intent> AccessFineRequestPathLauncher;
    private final ActivityResultLauncher<Intent> AccessFineRequestLauncher;

    /**
     * TimerTask runs on the Timer's own thread, so the view change is posted to the UI thread;
     * touching the view directly from here would throw.
     */
    private class HideDelFindMeBtn extends TimerTask {
        @Override
        public void run() {
            runOnUiThread(() -> del_find_me.setVisibility(View.GONE));
        }
    }


    private void initSelectDeviceDialog() {

        // GET LIST OF ALL TRACKERS
        ArrayList<Tracker> list = createTrakersList();

        // FIND NO_DEVICE TEXTVIEw
        noDevice = findViewById(R.id.device_select_no_devices);
        demoDevice = findViewById(R.id.device_select_demo_text);

        // Demo mode means both login and password are empty. If either one is stored, the real
        // device list is used.
        if (settings.getString("pref_lgt_login", "").isEmpty()
                && settings.getString("pref_lgt_passwd", "").isEmpty()){
            demoDevice.setVisibility(View.VISIBLE);
        } else {
            demoDevice.setVisibility(View.GONE);
        }

        // FIND APPLY BUTTON
        applyButton = findViewById(R.id.device_select_save_bottom_button);
        if (settings.getString("pref_lgt_login", "").isEmpty()
                && settings.getString("pref_lgt_passwd", "").isEmpty()) {
            applyButton.setText(R.string.sign_button);
            // The mode is read at click time, not when the listener is set, so a click does
            // nothing unless the mode is 1 at that moment.
            applyButton.setOnClickListener(view -> {
                if (trackerPathViewModel.getDeviceSelectMode() == 1) {
                    onDeviceSelectApplyButtonClick();
                }
            });
        } else {
            applyButton.setText(R.string.apply);
            applyButton.setOnClickListener(view -> {
                if (trackerPathViewModel.getDeviceSelectMode() == 2) {
                    onCreateMultilistApplyButtonClick(
                            trackerPathViewModel.isSelectMode(),
                            deviceSelectAdapter.getTrackers());
                }
            });
        }

        // FIND SET BUTTON
        setButton = findViewById(R.id.device_select_set_bottom_button);

        // When the tariff hides settings, the button is removed and gets no listener.
        if (!tarifParams.isHideSettings()) {
            setButton.setOnClickListener(view -> {
                hideDeviceSelectDialog();

                Intent intent = new Intent(this, DeviceActivity.class);
                // The launch is posted 300 ms after the sheet is told to hide, so it does not run
                // in the same pass as the hide call.
                new Handler().postDelayed(() -> deviceActivityLauncher.launch(intent), 300);
            });
        } else {
            setButton.setVisibility(View.GONE);
        }

        // FIND RECYCLER VIEW
        deviceSelectBottomRV = findViewById(R.id.device_select_bottom_recycler_view);

        // INIT RECYCLER ADAPTER
        deviceSelectAdapter = new DeviceRecyclerAdapter(
                this,
                list,
                markerInfo,
                deviceSelectBottomRV,
                deviceModels,
                settings);

        // SET ITEMS CLICK LISTENER
        deviceSelectAdapter.setOnItemClickListener((tracker, position) -> {
            if (trackerPathViewModel.getDeviceSelectMode() == 1) {
                onDeviceItemClick(tracker);
            } else if (trackerPathViewModel.getDeviceSelectMode() == 2) {
                onCreateMultilistItemClick(tracker, position);
            }
        });

        // SET RECYCLER VIEW VISIBILITY
        if (settings.getString("pref_lgt_login", "").isEmpty()
                && settings.getString("pref_lgt_passwd", "").isEmpty()) {
            deviceSelectBottomRV.setVisibility(View.GONE);
            // In demo mode the list is hidden and the text adds the cache-size label for the demo
            // tracker.
            demoDevice.setText(getString(R.string.demo_text)
                    + "\n\n"
                    + getString(R.string.current_cache_size)
                    + ": (Demo Tracker)");
        } else {
            deviceSelectBottomRV.setVisibility(View.VISIBLE);
            demoDevice.setText(getString(R.string.demo_text));
        }
        deviceSelectBottomRV.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        deviceSelectBottomRV.setAdapter(deviceSelectAdapter);

        // ADD LISTENER FOR BOTTOM SHEET BEHAVIOR
        deviceSelectBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    if (trackerPathViewModel.isBottomTrackMode()) {
                        // trigger trackerPathViewModel.getSelectedBottomTrackers() Observer
                        trackerPathViewModel.getSelectedBottomTrackers().setValue(
                                trackerPathViewModel.getSelectedBottomTrackers().getValue());
                    } else if (trackerPathViewModel.isParamDialogMode()) {
                        // trigger selectedTrackersForPath Observer
                        trackerPathViewModel.getSelectedTrackersForPath().setValue(
                                trackerPathViewModel.getSelectedTrackersForPath().getValue());
                    } else if (trackerPathViewModel.getLaunchedDialog() != null
                            && trackerPathViewModel.getLaunchedDialog() == zoneBottomMenuBehavior){
                        blurView.setVisibility(View.VISIBLE);
                        zoneBottomMenuBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    } else {
                        if (blurView.getVisibility() == View.VISIBLE) {
                            blurView.setVisibility(View.GONE);
                        }
                    }
                } else if (blurView.getVisibility() != View.VISIBLE) {
                    blurView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            }
        });
    }

    private void onDeviceSelectApplyButtonClick() {
        // A missing reg_state reads as -1. Only the value 2 marks registration as unconfirmed.
        int reg_state = settings.getInt("reg_state", -1);
        Intent intent = Commons.get_login_form_params(getApplicationContext());
        if (reg_state == 2) {
            intent.putExtra("reg_not_confirm", true);
        } else {
            intent.putExtra("reg_not_confirm", false);
        }

        intent.putExtra("start_from_settings", true);

        boolean r_hosting = false;
        String caption = getString(R.string.login_form_caption_lgt);

        // An empty platform keeps the default caption. Only a non-empty platform outside the main
        // domain switches to the hosting caption.
        if (!WebApi.getMonitoringPlatform(this, "").equals(""))
        {
            if (!WebApi.equalMainDomain(WebApi.getMonitoringPlatform(this, "")))
            {
                caption =  getString(R.string.login_form_caption_host);
                r_hosting = true;
            }
        }

        intent.putExtra("reg_hosting", r_hosting);
        intent.putExtra("login_caption", caption);
        // Keeps the login as it was before the login form opens.
        oldUsername = settings.getString("pref_lgt_login", "");

        hideDeviceSelectDialog();

        new Handler().postDelayed(() -> loginActivityLauncher.launch(intent), 300);

    }

    /**
     * What happens depends on which sheet opened the list, compared by object identity. From the
     * zone menu, geozones always reload and the zone menu comes back collapsed, even for a null
     * tracker. From the device list, a null tracker changes nothing.
     */
    private void onDeviceItemClick(Tracker tracker) {
        Logger.i("RTTViewer_Activity_Main", "Item.click", false);
        if (trackerPathViewModel.getLaunchedDialog() != null
            && trackerPathViewModel.getLaunchedDialog() == zoneBottomMenuBehavior){
            if (tracker != null) {
                bmTrackerNameText.setText(tracker.getTrackName());
                deviceSelectAdapter.setCurrentDevice(tracker.getCode());
                settings_editor.putString("pref_current_multiple_device", tracker.getCode());
                // commit writes synchronously, so the new code is already stored when
                // updateTopParams runs on the next line.
                settings_editor.commit();
                updateTopParams(tracker.getCode());
                current_device = GetCurrentDevicePosition();
                if (!tracker.isEnable()) {
                    CustomTools.ShowToast(getApplicationContext(), getString(R.string.device_deactivate_message));
                }
                // The lambda reads current_device when it runs, 10 ms later, not when it is
                // posted. A NullPointerException inside is logged and the rest of the block is
                // skipped.
                new Handler().postDelayed(() -> {
                    try {
                        mMapController.setCenter(current_device);
                        mMapController.animateTo(current_device);
                                        /*
                                          CALL drawpath TO SNAP POLYLINE TO CURRENT DEVICE LOCATION
                                         */
                        if (!is_followed_object_changed(1, current_device)) {
                            DrawPathToDevice(current_device, 1, trackerPathViewModel.getPathMode());
                        }
                    } catch (NullPointerException nex) {
                        Logger.e("RTTViewer_Activity_Main", "", nex, false);
                    }
                }, 10);


                if (myLocationoverlay != null) {
                    myLocationoverlay.disableFollowLocation();
                }

                // Old shapes are cleared and the map redrawn before loadGeozone, so zones of the
                // previous device never stay on screen.
                geoZone1.getPoints().clear();
                geoZone2.getPoints().clear();
                geoZone3.getPoints().clear();
                geoZone4.getPoints().clear();
                mMapView.invalidate();

                loadGeozone();
            }
            if (bmpProgress != null) bmpProgress.setVisibility(View.VISIBLE);
            hideDeviceSelectDialog();
            blurView.setVisibility(View.VISIBLE);
            zoneBottomMenuBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }else if (trackerPathViewModel.getLaunchedDialog() != null
                && trackerPathViewModel.getLaunchedDialog() == deviceSelectBehavior) {
            if (tracker != null) {
                settings_editor.putString(
                        "pref_current_multiple_device", tracker.getCode());
                settings_editor.commit();
                updateTopParams(tracker.getCode());

                current_device = GetCurrentDevicePosition();
                if (!tracker.isEnable()) {
                    CustomTools.ShowToast(getApplicationContext(), getString(R.string.device_deactivate_message));
                }

                new Handler().postDelayed(() -> {
                    try {
                        mMapController.setCenter(current_device);
                        mMapController.animateTo(current_device);
                                /*
                                  CALL drawpath TO SNAP POLYLINE TO CURRENT DEVICE LOCATION
                                 */
                        if (!is_followed_object_changed(1, current_device)) {
                            DrawPathToDevice(current_device, 1, trackerPathViewModel.getPathMode());
                        }
                    } catch (NullPointerException nex) {
                        Logger.e("RTTViewer_Activity_Main", "", nex, false);
                    }
                }, 10);


                if (myLocationoverlay != null) {
                    myLocationoverlay.disableFollowLocation();
                }

                reloadGeozones();
                hideDeviceSelectDialog();
            }
        }

        initTopSheetBehaviorVisibility();
    }

    private void reloadGeozones() {
        // The default is true, so geozones reload only when pref_hide_gezone has been stored as
        // false.
        if (!settings.getBoolean("pref_hide_gezone", true)) {
            geoZone1.getPoints().clear();
            geoZone2.getPoints().clear();
            geoZone3.getPoints().clear();
            geoZone4.getPoints().clear();
            mMapView.invalidate();

            loadGeozone();
        }
    }

    /**
     * The first call turns on tracking and following. A call while tracking is already on
     * recentres on the own position and shows the stop button. Either way the map stops centring
     * on the device.
     */
    private void startLocation() {

        if (myLocationoverlay == null)
            init_mylocation();
        if (myLocationoverlay != null) {
            if (!myLocationoverlay.isMyLocationEnabled()) {
                myLocationoverlay.setLocationEnabled(true);
                myLocationoverlay.enableMyLocation();
                myLocationoverlay.enableFollowLocation();
                myLocationoverlay.setDrawAccuracyEnabled(true);
                myLocationoverlay.setRotation(settings.getBoolean("rotate_map", false));

                // The contains check keeps the overlay from being added twice, which would draw it
                // twice.
                if (!mMapView.getOverlays().contains(myLocationoverlay))
                    mMapView.getOverlays().add(myLocationoverlay);
            } else {
                try {
                    mMapController.animateTo(myLocationoverlay.getMyLocation());
                    mMapController.setCenter(myLocationoverlay.getMyLocation());
                } catch (NullPointerException ex) {
                    Logger.e("RTTViewer_Activity_Main", "RTTViewer_Activity_Main", ex, false);
                }

                myLocationoverlay.enableFollowLocation();
                myLocationoverlay.setRotation(settings.getBoolean("rotate_map", false));
                del_find_me.setVisibility(View.VISIBLE);
                // Each call starts a new Timer that hides the button 3000 ms later, so it is shown
                // only briefly after each recentre.
                new Timer().schedule(
                        new HideDelFindMeBtn(), 3000);

            }
            center_on_device = false;

            // Written only when an overlay exists. If init_mylocation leaves it null, the stored
            // flag is unchanged.
            settings_editor.putBoolean(KEY_LOCATION_ACTIVE, true);
            settings_editor.apply();
        }

    }

    private void SetButtonFindMyLocation() {
        findme = findViewById(R.id.btn_find_me);
        findme.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CustomTools.check_permission(Activity_Main.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    startLocation();
                } else {
                    PermissionActivity.startForResult(Activity_Main.this,
                            new String[]{
                                    Manifest.permission.ACCESS_FINE_LOCATION
                            },
                            AccessFineRequestLauncher);
                }
            }
        });
    }

    /**
     * Stopping tracking also stops the path to the device and its return timer, but only if a path
     * is active and its overlay exists.
     */
    private void SetButtonDelFindMe() {
        del_find_me = findViewById(R.id.btn_del_find_me);
        del_find_me.setVisibility(View.GONE);
        del_find_me.setOnClickListener(view -> {
            if (myLocationoverlay != null) {
                myLocationoverlay.setLocationEnabled(false);
                myLocationoverlay.disableMyLocation();
                myLocationoverlay.disableFollowLocation();
                myLocationoverlay.setDrawAccuracyEnabled(false);
                myLocationoverlay.setRotation(false);
                if (path_activated) {
                    if (mPathOverlay != null) {
                        mPathOverlay.setEnabled(false);
                        goTrackerTitle.setText(R.string.viewer_distance);
                        path_activated = false;
                        myLocationoverlay.SetPath(false);
                        text_distanse.setVisibility(View.GONE);
                        if (return_tracker_timer != null) {
                            return_tracker_timer.cancel();
                            return_tracker_timer = null;
                        }
                    }
                }
                // Orientation 0 puts north back up after rotation was switched off.
                mMapView.setMapOrientation(0);
                if (mMapView.getOverlays().contains(myLocationoverlay)) {
                    mMapView.getOverlays().remove(myLocationoverlay);
                    // The field is cleared only when the overlay was on the map. Otherwise it is
                    // kept, and startLocation reuses it.
                    myLocationoverlay = null;
                }
                mMapView.invalidate();
                del_find_me.setVisibility(View.GONE);
                goDeviceButton.setEnabled(true);
                // setAlpha(int) takes 0–255, so 255 makes the button fully opaque again.
                goDeviceButton.setAlpha(255);

                settings_editor.putBoolean(KEY_LOCATION_ACTIVE, false);
                settings_editor.apply();
                clearOsmRoute();

                if (current_device != null) {
                    center_on_device = true;
                    mMapController.animateTo(current_device);
                    mMapController.setCenter(current_device);
                    mMapView.setMapOrientation(0);
                }
            }

        });

    }

    /**
     * Removes only Polylines whose id is "road_path"; other polylines, such as the path overlay,
     * stay. It also resets the route state in the view model.
     */
    private void clearOsmRoute() {
        // Удаляем полилинии маршрута ("road_path")
        for (Overlay overlay : mMapView.getOverlays()) {
            // Если это полилиния
            if (overlay != null && overlay instanceof Polyline) {
                Polyline polyline = (Polyline) overlay;
                if (polyline.getId() != null) {
                    if (polyline.getId().equals("road_path")) {
                        // Удаляем её
                        mMapView.getOverlays().remove(overlay);
                    }
                }
            }
        }

        trackerPathViewModel.setFirstPath(false);
        trackerPathViewModel.setStartLocation(null);
        trackerPathViewModel.setStopLocation(null);
    }

    /**
     * Needs at least one checked device. An empty list and a list with nothing checked give
     * different toasts.
     */
    private void showPathToTracker() {
        boolean is_isAnyDeviceActivated = false;

        for (Commons.DeviceInfo info : devices) {
            if (info.isChecked()) is_isAnyDeviceActivated = true;
        }

        if (!is_isAnyDeviceActivated) {
            if (devices.size() != 0) {
                CustomTools.ShowToast(getApplicationContext(), getString(R.string.device_noactive_toast1));
            } else {
                CustomTools.ShowToast(getApplicationContext(), getString(R.string.device_noactive_toast));
            }
            return;
        }

        if (!CustomTools.check_permission(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            PermissionActivity.startForResult(this,
                    new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION
                    },
                    AccessFineRequestPathLauncher);
        } else {
            PathOnOff(1, current_device, R.string.viewer_distance, R.string.viewer_distance_stop, true);
        }

        // Reached both after the permission request and after drawing the path; only the no-device
        // case returns before it.
        goDeviceButton.setEnabled(true);
        goDeviceButton.setAlpha(255);

    }

    private void SetButtonChangeMap() {
        btnChangeMap = findViewById(R.id.btn_change_map);
        btnChangeMap.setOnClickListener(view -> {
            boolean is_isAnyDeviceActivated = false;

            for (Commons.DeviceInfo info : devices) {
                if (info.isChecked()) is_isAnyDeviceActivated = true;
            }

            if (!is_isAnyDeviceActivated) {
                if (devices.size() != 0) {
                    CustomTools.ShowToast(getApplicationContext(), getString(R.string.device_noactive_toast1));
                } else {
                    CustomTools.ShowToast(getApplicationContext(), getString(R.string.device_noactive_toast));
                }
                return;
            }

            // The spinner is shown before the task starts; nothing in this method hides it.
            if (progress != null) progress.setVisibility(View.VISIBLE);

            startDevicePositionTask();
        });
    }

    /**
     * The tile choice is stored under a separate key for night mode. When is_bing is true,
     * new_tile is ignored and ArcGIS satellite tiles are used with DPI scaling off.
     */
    private void set_map_tile(int new_map_code, ITileSource new_tile, boolean is_bing) {
        String param_name = "map_param";

        if (!Commons.isNightMode(this)) {
            param_name = "map_param";
        } else {
            param_name = "map_param_night";
        }

        settings_editor.putInt(param_name, new_map_code);

        settings_editor.commit();

        // The centre is taken before the tile source changes and put back afterwards. If it is
        // null, the map falls back to the device position.
        IGeoPoint center = mMapView.getMapCenter();

        if (is_bing) {
            Commons.SetArcGISSatTile(this, mMapView);
            mMapView.setTilesScaledToDpi(false);
        } else {
            mMapView.setTileSource(new_tile);
            // DPI scaling is only ever switched on here. If the preference is off, the previous
            // scaling stays.
            if (settings.getBoolean("pref_hdpi_map", false))
                mMapView.setTilesScaledToDpi(true);
        }


        if (center != null) {
            mMapController.setCenter(center);
            mMapController.animateTo(center);
        } else if (current_device != null) {
            center_on_device = true;
            mMapController.setCenter(current_device);
        }

        mMapView.invalidate();

    }


    /**
     * Holds the hide_top_state read by the last hideTopPanel call. It stays 0 until hideTopPanel
     * runs, so showTopPanel does nothing before that.
     */
    private int topPanelState;

    /**
     * Saves the current hide_top_state in topPanelState, then forces the stored value to 0 only if
     * it was 1 (the default when unset).
     */
    private void hideTopPanel() {
        String device_code = settings.getString("pref_current_multiple_device", "");

        topPanelState = settings.getInt("hide_top_state", 1);

        if (settings.getInt("hide_top_state", 1) == 1) {
            updateTopParams(device_code);
            settings_editor.putInt("hide_top_state", 0);
            settings_editor.commit();
        }
    }

    /**
     * Restores hide_top_state to 1 only when hideTopPanel found it at 1, so a panel that was
     * already hidden stays hidden.
     */
    private void showTopPanel() {
        String device_code = settings.getString("pref_current_multiple_device", "");

        if (topPanelState == 1) {
            updateTopParams(device_code);
            settings_editor.putInt("hide_top_state", 1);
            settings_editor.commit();
        }
    }

    private void showAppFolderError() {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        builder.setTitle(R.string.warning_title)
                .setIcon(R.drawable.ic_warning_dialog_material)
                .setMessage(R.string.track_app_error_message)
                .setPositiveButton(R.string.i_agree_button, (dialogInterface, i) -> { /* close */ })
                .show();
    }

    /**
     * Returns the negation of showAppFolderDialog's result. Declining or cancelling shows the
     * error dialog; accepting does nothing here.
     */
    private boolean checkAppFolder(ActivityResultLauncher<Intent> launcher) {
        return !showAppFolderDialog("app_folder_tree",
                getString(R.string.api31_app_folder_message),
                launcher, new CustomTools.OnFolderSelectListener() {
                    @Override
                    public void onNegativeButtonClick() {
                        showAppFolderError();
                    }

                    @Override
                    public void onCancelDialog() {
                        showAppFolderError();
                    }

                    @Override
                    public void onPositivButtonClick() {

                    }
                });
    }

}
