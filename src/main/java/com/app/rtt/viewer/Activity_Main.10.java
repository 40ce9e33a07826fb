package com.app.rtt.viewer;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.FrameLayout;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.app.lgtlogin.CheckLoginTaskComplete;
import com.app.rtt.location.TrackerPathViewModel;
import com.app.rtt.permissions.PermissionActivity;
import com.lib.customtools.CustomTools;
import com.lib.customtools.FileUtils;
import com.lib.logger.Logger;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;

@SuppressWarnings("deprecation")
public class Activity_Main extends AppCompatActivity implements ThreadComplete, IRegisterReceiver, CheckLoginTaskComplete, TopItemFragment.OnTopItemClickListener {
    private Overlay_MyLocation myLocationoverlay;
    private GeoPoint current_device;
    private MapController mMapController;
    private MapView mMapView;
    private TrackerPathViewModel trackerPathViewModel;
    private CardView errorCard;
    private boolean path_activated;
    private int firstPositionRequestCount = 1;
    private SharedPreferences settings;
    private SharedPreferences.Editor settings_editor;


    private String KEY_LOCATION_ACTIVE;

    private final ActivityResultLauncher<Intent> WriteRequestLauncher;


    @Override
    protected void onDestroy() {
        // Clears the location-active flag so a later start does not treat location as still
        // running.
        settings_editor.putBoolean(KEY_LOCATION_ACTIVE, false);
        settings_editor.apply();

        // Location updates and following are stopped before the map view is detached.
        if (this.myLocationoverlay != null) {
            this.myLocationoverlay.disableMyLocation();
            this.myLocationoverlay.disableFollowLocation();
            this.myLocationoverlay = null;
        }
        if (this.mMapView != null)
            this.mMapView.onDetach();


        AndroidGraphicFactory.clearResourceMemoryCache();
        super.onDestroy();
    }


    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Logger.e("RTTViewer_Activity_Main", "Low memory on device", true);

        if (this.mMapView != null && this.mMapView.getTileProvider() != null)
            this.mMapView.getTileProvider().clearTileCache();
    }


    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.i("RTTViewer_Activity_Main", "onActivityResult", false);
        // Every returned result restarts the first-position request count at 1.
        this.firstPositionRequestCount = 1;

        switch (requestCode) {

            case 3001:
                reloadMapData();
                break;


            case 4:
                if (CustomTools.check_permission(this, Manifest.permission.ACCESS_FINE_LOCATION))
                    PathOnOff(1, this.current_device, R.string.viewer_distance,
                            R.string.viewer_distance_stop, true);
                break;


            case 5:
                if (CustomTools.check_permission(this, Manifest.permission.ACCESS_FINE_LOCATION))
                    startLocation();
                break;


            case 20005:

                // The folder is stored only on the new storage API and only when the picker
                // returned OK.
                if (FileUtils.isNewApiRequired() && resultCode == RESULT_OK) {
                    Uri treeUri = data.getData();
                    if (!FileUtils.writeStorageFolder(this, treeUri, "app_folder_tree")) {
                        CustomTools.ShowToast(this, getString(R.string.param_save_error));
                    } else if (FileUtils.getFullPathFromTreeUri(this, treeUri).length() != 0) {
                        settings.edit().putString("app_folder_tree", treeUri.toString()).commit();
                        settings.edit().putString("pref_app_folder",
                                FileUtils.getFullPathFromTreeUri(getApplicationContext(), treeUri)).commit();
                    }
                }

                // Runs whatever the picker result was, and asks again while write permission is
                // still missing.
                if (!Commons.checkWritePermission(this)) {
                    PermissionActivity.startForResult(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WriteRequestLauncher);
                }
                break;

        }
    }

    /**
     * Stores the chosen tree as the app folder. Returns false on a null Uri or when it cannot be
     * written, and changes no setting in those cases.
     */
    private boolean setAppFolder(Uri Data) {
        if (Data != null) {
            String folder = FileUtils.getFullPathFromTreeUri(getApplicationContext(), Data);

            boolean writeStorageFolder = FileUtils.writeStorageFolder(this, Data, "app_folder_tree");
            if (!writeStorageFolder) {
                CustomTools.ShowToast(this, getString(R.string.param_save_error));
                return false;
            }

            // Keeps read and write access to the tree after the app restarts, so the stored Uri
            // stays usable.
            getContentResolver().takePersistableUriPermission(Data, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            settings_editor.putString("pref_app_folder", folder).commit();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                Logger.setLogFolder(Data);

            // If the map folder is the same path and has no tree Uri yet, it reuses this one so
            // the folder is not picked twice.
            if (settings.getString("pref_map_folder", "").equals(folder) &&
                    settings.getString("map_folder_tree", "").isEmpty()) {
                settings_editor.putString("map_folder_tree", Data.toString()).commit();
            }

            if (settings.getString("pref_mapsforge_folder", "").equals(folder) &&
                    settings.getString("mapsforge_folder_tree", "").isEmpty()) {
                settings_editor.putString("mapsforge_folder_tree", Data.toString()).commit();
            }
            return true;
        }
        return false;
    }

    /**
     * Same flow as setAppFolder for the map folder, with the other two folders cross-filled the
     * same way.
     */
    private boolean setMapFolder(Uri Data) {
        if (Data != null) {
            String folder = FileUtils.getFullPathFromTreeUri(getApplicationContext(), Data);

            boolean writeStorageFolder = FileUtils.writeStorageFolder(this, Data, "map_folder_tree");
            if (!writeStorageFolder) {
                CustomTools.ShowToast(this, getString(R.string.param_save_error));
                return false;
            }

            settings_editor.putString("pref_map_folder", folder).commit();

            if (settings.getString("pref_app_folder", "").equals(folder) &&
                    settings.getString("app_folder_tree", "").isEmpty()) {
                settings_editor.putString("app_folder_tree", Data.toString()).commit();
            }
            if (settings.getString("pref_mapsforge_folder", "").equals(folder) &&
                    settings.getString("mapsforge_folder_tree", "").isEmpty()) {
                settings_editor.putString("mapsforge_folder_tree", Data.toString()).commit();
            }
            return true;
        }
        return false;
    }

    /**
     * Same flow for the mapsforge folder, with the app and map folders cross-filled when their
     * paths match.
     */
    private boolean setMapsforgeFolder(Uri Data) {
        if (Data != null) {
            String folder = FileUtils.getFullPathFromTreeUri(getApplicationContext(), Data);

            boolean writeStorageFolder = FileUtils.writeStorageFolder(this, Data, "mapsforge_folder_tree");
            if (!writeStorageFolder) {
                CustomTools.ShowToast(this, getString(R.string.param_save_error));
                return false;
            }

            settings_editor.putString("pref_mapsforge_folder", folder).commit();

            if (settings.getString("pref_app_folder", "").equals(folder) &&
                    settings.getString("app_folder_tree", "").isEmpty()) {
                settings_editor.putString("app_folder_tree", Data.toString()).commit();
            }
            if (settings.getString("pref_map_folder", "").equals(folder) &&
                    settings.getString("map_folder_tree", "").isEmpty()) {
                settings_editor.putString("map_folder_tree", Data.toString()).commit();
            }
            return true;
        }
        return false;
    }

    /**
     * Rebuilds the map view from scratch and keeps the user's view where possible.
     */
    private void reloadMapData() {
        // Zoom and center are read before the old view is removed. A zoom of 0 means no earlier
        // view existed.
        double zoom = 0;
        IGeoPoint mapCenter = null;
        if (this.mMapView != null) {
            zoom = this.mMapView.getZoomLevelDouble();
            mapCenter = this.mMapView.getMapCenter();
        }
        FrameLayout mainLayout = (FrameLayout) findViewById(R.id.viewer_mapview);
        if (this.mMapView != null) {
            mainLayout.removeView(this.mMapView);
            this.mMapView = null;
        }
        if (this.errorCard != null)
            this.errorCard.setVisibility(View.GONE);
        final CardView noDeviceCard = (CardView) (findViewById(R.id.nodevice_card));
        noDeviceCard.setVisibility(View.GONE);
        setStartParams();
        init_map();
        createActivity();
        // The path is redrawn only when a stop location exists and the point type is not -1.
        if (this.path_activated)
            if (this.trackerPathViewModel.getStopLocation() != null
                    && this.trackerPathViewModel.getPointType() != -1)
                DrawPathToDevice(this.trackerPathViewModel.getStopLocation(), this.trackerPathViewModel.getPointType(),
                        this.trackerPathViewModel.getPathMode());
        if (this.mMapView != null && this.mMapController != null)
            if (zoom != 0 && mapCenter != null) {
                this.mMapController.setZoom(zoom);
                this.mMapController.setCenter(mapCenter);
                this.StartTimer();
            } else if (this.current_device != null) {
                // Posted so centering waits until the new view has been laid out.
                this.mMapView.post(() -> this.mMapController.setCenter(this.current_device));
            }
    }

}
