package com.app.rtt.viewer;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.Observer;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.app.lgtlogin.CheckLoginTaskComplete;
import com.app.rtt.deivcefragments.TileRecycleAdapter;
import com.app.rtt.deivcefragments.Tracker;
import com.app.rtt.deivcefragments.TrackerLinkFragment;
import com.app.rtt.journal.JournalFilter;
import com.app.rtt.location.TrackerPathViewModel;
import com.app.rtt.settings.DeviceActivity;
import com.app.rtt.settings.TarifParams;
import com.app.rtt.statobjects.StatObjectsViewModel;
import com.app.rtt.viewer.adapters.TopParamsAdapter;
import com.app.sqlwrapper.SQL_DataBaseManager;
import com.app.sqlwrapper.SQL_DataBaseWrapper;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lib.constants.Connection;
import com.lib.customtools.CustomTools;
import com.lib.customtools.FileUtils;
import com.lib.customtools.WebApi;
import com.lib.logger.Logger;

import eightbitlab.com.blurview.BlurView;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.infowindow.InfoWindow;

/**
 * Main map screen. Implements ThreadComplete for background task results, CheckLoginTaskComplete
 * for the login thread and IRegisterReceiver for osmdroid, and handles top-item clicks.
 */
public class Activity_Main extends AppCompatActivity implements ThreadComplete, IRegisterReceiver, CheckLoginTaskComplete, TopItemFragment.OnTopItemClickListener {

    private BlurView blurView;
    private BottomNavigationView bottomNavigation;
    private TextView bottomTrackCountTitle;
    private boolean center_on_device;
    private GeoPoint current_device;
    private GeoPoint current_statobj;
    private TextView deviceCountText;
    private BottomSheetBehavior<CardView> deviceSelectBehavior;
    private ArrayList<Commons.DeviceInfo> devices;
    private CardView errorCard;
    private MaterialCardView fullCard;
    private MapController mMapController;
    private MapView mMapView;
    private MarkerFactory markerInfo;
    private Overlay_DevicePoint my_overlay;
    private NavigationView navigationView;
    private boolean oncreate;
    private ProgressBar progress;
    private SharedPreferences settings;
    private SharedPreferences.Editor settings_editor;
    private StatObjectsViewModel statObjectsViewModel;
    private TarifParams tarifParams;
    private RecyclerView tileRV;
    // top panel
    private MaterialCardView topBalanceLayout;
    private TopParamsAdapter topParamsAdapter;
    private ViewPager2 topParamsViewPager;
    private MaterialCardView topSheet;
    private TrackerPathViewModel trackerPathViewModel;
    private BottomSheetBehavior<CardView> tracksParamsBehavior;
    private BottomSheetBehavior<CardView> tracksSheetBehavior;
    private ConstraintLayout zoom_layout;
    private Timer zoom_timer;
    /**
     * Starts at 1 and is set back to 1 whenever the login, tracker, tariff, device, map-settings
     * or settings screens return.
     */
    private int firstPositionRequestCount = 1;
    private final int DEVICE_ACTIVITY_REQUEST;
    private int lang_pref;
    private final ArrayList<DeviceModel> deviceModels;
    private final ArrayList<TrackPath.TrackInfo> trackInfoList;
    private int selectedTrack;
    private final int PERMISSION_LOCATION_ACTIVITY;
    private final int PERMISSION_LOCATION_ACTIVITY_PATH;
    private final int WRITE_REQUEST;
    private final int ACCESS_FINE_REQUEST;
    private final int ACCESS_FINE_REQUEST_PATH;
    private int infoTabSelected;
    private int tarifType;
    private String KEY_LOCATION_ACTIVE;
    private int selected_count;
    private ArrayList<JSONObject> track_info;
    private boolean is_apply_to_all;
    private int lastColor;
    // Таймер обновления позиции
    private Timer update_position_timer;
    private long move_counter;
    // Результат авторизации
    private int login_approved;
    // Параметры отображения данных
    private int track_color;
    private int track_width;
    private int tracker_color;
    private int tracker_size;
    float xPos;
    float yPos;
    float dx;
    float dy;
    private ArrayList<SelectedParamsInfo> params_set;
    private ArrayList<Double> trackDistances;
    /**
     * Bound to the looper of the thread that constructs the activity.
     */
    public final Handler mHandler;
    final Runnable close_zoom;
    private ActivityResultLauncher<Intent> journalLauncher;
    private ActivityResultLauncher<Intent> financeLauncher;
    private ActivityResultLauncher<Intent> quickZonePresetSettingsLauncher;
    BroadcastReceiver bcreceiver;
    private String titleMessage;
    private ActivityResultLauncher<Intent> statObjectManagerLauncher;
    private boolean isAlreadyShowing;
    private View.OnClickListener view_dev_info;
    Handler onDevTap;
    private boolean one_track_clicked;
    private String tempShowDeviceCode;
    private boolean geozoneLoaded;
    private boolean isResizeZone;
    private String oldUsername;
    private boolean isStart;
    private boolean needClearCache;
    private int oldMapLayer;
    private int oldMapType;
    private boolean statObjectsLoaded;
    private final ActivityResultLauncher<Intent> trackModeLauncher;
    private ActivityResultLauncher<Intent> showTrackModeLauncher;
    private ActivityResultLauncher<Intent> trackModeBottomLauncher;
    private ActivityResultLauncher<Intent> showTrackBottomLauncher;
    private boolean alreadyPressed;
    private ActivityResultLauncher<Intent> loginActivityLauncher;
    private ActivityResultLauncher<Intent> addTrackerLauncher;
    private float initX;
    private float initY;
    private int calculatedPadding;
    private boolean imeWasVisible;
    private ActivityResultLauncher<Intent> tarifResultLauncher;
    private int size;
    private ThreadComplete taskListener;
    private final ActivityResultLauncher<Intent> mapsForgeFolderLauncher;
    private final ActivityResultLauncher<Intent> settingsMapLauncher;
    private final ActivityResultLauncher<Intent> countryLauncher;
    private final ActivityResultLauncher<Intent> firstRunActivityLauncher;
    private final ActivityResultLauncher<Intent> AccessFineRequestPathLauncher;
    private final ActivityResultLauncher<Intent> AccessFineRequestLauncher;
    private final ActivityResultLauncher<Intent> WriteRequestLauncher;
    private ActivityResultLauncher<Intent> deviceActivityLauncher;
    private int topPanelState;
    ActivityResultLauncher<Intent> showAppFolderTrackLauncher;
    ActivityResultLauncher<Intent> showTrackLauncher;
    ActivityResultLauncher<Intent> showAppFolderTrackDialogLauncher;
    private Observer<List<Tracker>> paramsObserver;

    /**
     * Launchers are registered in the constructor because registerForActivityResult must be called
     * before the activity reaches STARTED; registering later throws.
     */
    public Activity_Main() {
        DEVICE_ACTIVITY_REQUEST = 500;
        lang_pref = 0;
        deviceModels = new ArrayList<>();
        trackInfoList = new ArrayList<>();
        selectedTrack = 0;
        PERMISSION_LOCATION_ACTIVITY = 5;
        PERMISSION_LOCATION_ACTIVITY_PATH = 4;
        WRITE_REQUEST = 1;
        ACCESS_FINE_REQUEST = 2;
        ACCESS_FINE_REQUEST_PATH = 3;
        infoTabSelected = 0;
        tarifType = 0;
        KEY_LOCATION_ACTIVE = "self_location";
        selected_count = 0;
        track_info = null;
        is_apply_to_all = true;
        lastColor = Color.RED;
        update_position_timer = new Timer();
        move_counter = 0L;
        login_approved = 3;
        track_color = Color.BLUE;
        track_width = 2;
        tracker_color = Color.BLACK;
        tracker_size = 28;
        xPos = 0.0F;
        yPos = 0.0F;
        dx = 0.0F;
        dy = 0.0F;
        params_set = new ArrayList<>();
        trackDistances = new ArrayList<>();
        mHandler = new Handler();
        // Clears zoom_timer and hides the zoom controls. The bottom navigation is hidden too
        // unless pref_hide_bottom_panel is false (default true).
        close_zoom = new Runnable() {
            @Override
            public void run() {
                zoom_timer = null;
                zoom_layout.setVisibility(View.GONE);
                if (settings.getBoolean("pref_hide_bottom_panel", true)) {
                    hideBottomNavigationView(bottomNavigation);
                }
            }
        };
        // The journal filter is cleared whatever the result code.
        journalLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            isStart = true;
            new JournalFilter(this).clearAll();
        });
        financeLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            // Временный пароль финансов действует 10 минут
            long passTime = settings.getLong("temp_pass_time", 0L);
            // passTime defaults to 0, so a missing timestamp always counts as expired. Example:
            // stored at t, back at t+601000 ms gives 601000 > 600000 (10 min), and the temporary
            // password is removed.
            if (System.currentTimeMillis() - passTime > 600000L) {
                settings_editor.remove("temp_pass_finance").commit();
            }
        });
        quickZonePresetSettingsLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> {
            // The caption refreshes only on RESULT_OK, from zone_type_position (default 0).
            if (result.getResultCode() == RESULT_OK) {
                updateQuickZoneCaption(settings.getInt("zone_type_position", 0), true);
            }
        });
        bcreceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.i("RTTViewer_Activity_Main", "bcreceiver", false);
                // Both null checks come before equals. The three actions are tested independently,
                // not as else-if.
                if (intent != null && intent.getAction() != null) {
                    if (intent.getAction().equals("update_location")) {
                        try {
                            Bundle extras = intent.getExtras();
                            // Type 1 draws the path to current_device, type 2 to current_statobj.
                            // Any other type draws nothing but still rotates the map.
                            if (extras.getInt("type") == 1) {
                                DrawPathToDevice(current_device, 1, trackerPathViewModel.getPathMode());
                            } else if (extras.getInt("type") == 2) {
                                DrawPathToDevice(current_statobj, 2, trackerPathViewModel.getPathMode());
                            }
                            if (settings.getBoolean("rotate_map", false)) {
                                try {
                                    // Orientation is the complement of the bearing: bearing 90
                                    // gives 270, bearing 0 gives 360, the same as 0.
                                    float orientation = 360.0F - extras.getFloat("bearing");
                                    mMapView.setMapOrientation(orientation);
                                } catch (NullPointerException | NumberFormatException e) {
                                    Logger.e("RTTViewer_Activity_Main", "", e, true);
                                }
                            }
                        } catch (NullPointerException e) {
                            Logger.e("RTTViewer_Activity_Main", "", e, true);
                        }
                    }
                    if (intent.getAction().equals("com.app.rtt.viewer.CompletedDownload")) {
                        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(Activity_Main.this);
                        builder.setTitle(getString(R.string.map_loaded_title));
                        builder.setMessage(getString(R.string.map_loaded));
                        builder.setPositiveButton(getString(android.R.string.yes),
                                (dialog, which) -> reloadMapData());
                        builder.setNegativeButton(getString(android.R.string.no), (dialog, which) -> {});
                        builder.show();
                    }
                    // Acts only with track permissions and tracks already shown.
                    if (intent.getAction().equals("need_reload_tracks")
                            && isTrackPermissionsEnabled() && track_info != null) {
                        // Request parameters are copied out of track_info before it is cleared
                        // below. Clearing first would leave nothing to reload.
                        JSONArray array = new JSONArray();
                        for (int i = 0; i < track_info.size(); i++) {
                            try {
                                JSONObject track = track_info.get(i);
                                JSONObject param = new JSONObject();
                                try {
                                    param.put("code", track.getString("code"));
                                    param.put("dev_name", track.getString("dev_name"));
                                    param.put("dev_model", track.getString("dev_model"));
                                    param.put("dev_user", track.getString("dev_user"));
                                    // This reload uses no_cache false with load_from_inet true.
                                    // The reload after settings uses the opposite pair.
                                    param.put("no_cache", false);
                                } catch (JSONException e) {
                                    Logger.e("RTTViewer_Activity_Main", "", e, true);
                                }
                                array.put(param);
                            } catch (IndexOutOfBoundsException e) {
                                Logger.e("RTTViewer_Activity_Main", "", e, true);
                            }
                        }
                        track_info.clear();
                        trackDistances.clear();
                        trackInfoList.clear();
                        TrackPath.clearPaths(mMapView);
                        // With zero entries nothing reloads, but the paths are already cleared, so
                        // the map ends without tracks. One entry and several entries differ only
                        // in the second and third CreateJObject arguments and the task name.
                        if (array.length() > 1) {
                            JSONObject params = CreateJObject("1", "true", "true", array, "0");
                            try {
                                params.put("no_resize", true);
                                params.put("load_from_inet", true);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            new TaskGetTrack("Recevier 1").setParams(params).start();
                        } else if (array.length() == 1) {
                            JSONObject params = CreateJObject("1", "false", "false", array, "0");
                            try {
                                params.put("no_resize", true);
                                params.put("load_from_inet", true);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            new TaskGetTrack("Recevier 2").setParams(params).start();
                        }
                    }
                }
            }
        };
        titleMessage = "";
        statObjectManagerLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> {
            isStart = true;
            if (result != null) {
                // show_stat_object carries a Gson-serialized StatObject; an empty string skips
                // centering.
                if (result.getResultCode() == RESULT_OK && result.getData() != null && result.getData().getExtras() != null) {
                    String json = result.getData().getExtras().getString("show_stat_object", "");
                    if (!json.isEmpty()) {
                        StatObjectsViewModel.StatObject statObject = new Gson()
                                .fromJson(json, StatObjectsViewModel.StatObject.class);
                        if (statObject != null) {
                            // Online, the object is centered through the view model. Offline, only
                            // an already loaded list can be shown; without one an error dialog
                            // appears.
                            if (CustomTools.haveNetworkConnection(this, "RTTViewer_Activity_Main")) {
                                trackerPathViewModel.setCenteredStatObject(statObject);
                            } else if (statObjectsViewModel.getStatObjectsLiveData().getValue() != null) {
                                // LiveData.setValue notifies observers even when given the same
                                // object. Re-posting the cached list redraws stat objects that are
                                // already loaded, without network.
                                statObjectsViewModel.getStatObjectsLiveData()
                                        .setValue(statObjectsViewModel.getStatObjectsLiveData().getValue());
                            } else {
                                new MaterialAlertDialogBuilder(this).setTitle(R.string.error)
                                        .setIcon(R.drawable.ic_warning_dialog_material)
                                        .setMessage(R.string.no_show_stat_object_load_fail)
                                        .setPositiveButton(R.string.i_agree_button, null).show();
                            }
                        }
                    }
                }
                // Whatever the result code, a non-null result reloads stat objects when online.
                if (CustomTools.haveNetworkConnection(this, "RTTViewer_Activity_Main")) {
                    if (progress != null) {
                        progress.setVisibility(View.VISIBLE);
                    }
                    // Observers receive null first, then whatever loadStatObjects posts.
                    statObjectsViewModel.getStatObjectsLiveData().setValue(null);
                    loadStatObjects();
                }
            }
        });
        isAlreadyShowing = false;
        view_dev_info = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (deviceSelectBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN) {
                    hideDeviceSelectDialog();
                }
                String code = settings.getString("pref_current_multiple_device", "");
                // Without a current device the click does nothing.
                if (!code.equals("")) {
                    settings.getString("pref_devices_list", "");
                    Commons.GetDeviceData(Activity_Main.this, 1, code);
                    DeviceModel model = null;
                    if (deviceModels != null) {
                        // There is no break, so with duplicate codes the last match wins. The
                        // DeviceInfo search below works the same way and leaves info null when the
                        // code is absent.
                        for (DeviceModel item : deviceModels) {
                            if (item.getCode().equals(code)) {
                                model = item;
                            }
                        }
                    }
                    // No model means no loaded data. The error is shown and the map is not moved.
                    if (model == null) {
                        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(Activity_Main.this);
                        builder.setTitle(getString(R.string.error))
                                .setMessage(getString(R.string.error_no_load_data))
                                .setIcon(R.drawable.ic_warning_dialog_material).setCancelable(false)
                                .setNegativeButton("\u041e\u041a", (dialog, which) -> dialog.cancel());
                        builder.show();
                        return;
                    }
                    hideTopPanel();
                    tempShowDeviceCode = code;
                    ShowTrackersPosition(true);
                    mMapController.setCenter(current_device);
                    center_on_device = true;
                    mMapController.animateTo(current_device);
                    Commons.DeviceInfo info = null;
                    for (Commons.DeviceInfo item : devices) {
                        if (item.GetHideCode().equals(code)) {
                            info = item;
                        }
                    }
                    showDeviceInfo(info, code, model,
                            markerInfo.getIcon(code, getTrackerIconColor(code)), false);
                }
            }
        };
        // Handler() without a Looper binds to the looper of the thread constructing the activity,
        // so tap messages are handled on that thread.
        onDevTap = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Bundle data = msg.getData();
                int itemType;
                try {
                    // A message without data yields -1, which matches neither branch; only the
                    // info windows are closed.
                    itemType = data.getInt("item_type");
                } catch (NullPointerException e) {
                    Logger.e("RTTViewer_Activity_Main", "", e, true);
                    itemType = -1;
                }
                if (itemType == 1) {
                    // Нажатие на трекер
                    data.getString("jstring");
                    try {
                        if (data == null || !data.containsKey("dev")) {
                            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(Activity_Main.this);
                            builder.setTitle(getString(R.string.error))
                                    .setIcon(R.drawable.ic_warning_dialog_material)
                                    .setMessage(getString(R.string.error_no_load_data))
                                    .setCancelable(false).setNegativeButton("\u041e\u041a", (dialog, which) -> dialog.cancel());
                            builder.show();
                            return;
                        }
                        new JSONObject(data.getString("dev"));
                    } catch (JSONException e) {}
                    String code = data.getString("code");
                    // The tapped tracker is committed as current before the position lookup and
                    // geozone reload that follow.
                    settings_editor.putString("pref_current_multiple_device", code);
                    settings_editor.commit();
                    current_device = GetCurrentDevicePosition();
                    center_on_device = true;
                    reloadGeozones();
                    settings.getString("pref_devices_list", "");
                    updateTopParams(code);
                    // Unlike the info button, a tap falls back to an empty DeviceModel, so the
                    // info panel opens even for an unknown code.
                    DeviceModel model = new DeviceModel();
                    if (deviceModels != null) {
                        for (DeviceModel item : deviceModels) {
                            if (item.getCode().equals(code)) {
                                model = item;
                            }
                        }
                    }
                    hideTopPanel();
                    tempShowDeviceCode = code;
                    ShowTrackersPosition(true);
                    center_on_device = true;
                    mMapController.animateTo(current_device);
                    Commons.DeviceInfo info = null;
                    for (Commons.DeviceInfo item : devices) {
                        if (item.GetHideCode().equals(code)) {
                            info = item;
                        }
                    }
                    showDeviceInfo(info, code, model,
                            markerInfo.getIcon(code, getTrackerIconColor(code)), false);
                } else if (itemType == 2) {
                    // Нажатие на стационарный объект
                    String id;
                    try {
                        id = data.getString("obj_id");
                    } catch (NullPointerException e) {
                        Logger.e("RTTViewer_Activity_Main", "", e, true);
                        id = "";
                    }
                    // The id is quoted with sqlEscapeString. A null id gives stat_id=NULL, which
                    // SQL never treats as true, so no row is read and the dialog gets empty name,
                    // coordinates and description.
                    Cursor cursor = SQL_DataBaseWrapper.GetRawValues(SQL_DataBaseManager.getInstance().openDatabase(),
                            "select * from table_stat_objects where stat_id="
                                    + (id != null ? DatabaseUtils.sqlEscapeString(id) : "NULL"));
                    String name = "";
                    String lat = "";
                    String lon = "";
                    String description = "";
                    if (cursor != null) {
                        try {
                            startManagingCursor(cursor);
                            if (cursor.moveToFirst()) {
                                name = cursor.getString(cursor.getColumnIndex("stat_name"));
                                lon = cursor.getString(cursor.getColumnIndex("stat_lon"));
                                lat = cursor.getString(cursor.getColumnIndex("stat_lat"));
                                int statType = cursor.getInt(cursor.getColumnIndex("stat_type"));
                                // Type 1 is described as available to all devices and type 2 as
                                // bound to a tracker. Any other type leaves the description empty.
                                if (statType == 1) {
                                    description = getString(R.string.objs_alldev_type);
                                } else if (statType == 2) {
                                    String statCode = cursor.getString(cursor.getColumnIndex("stat_code"));
                                    String devicesList = settings.getString("pref_devices_list", "");
                                    try {
                                        // The description uses elements 2, 1 and 0 of the found
                                        // object. Fewer than three elements throws and leaves it
                                        // empty.
                                        String[] deviceObject = Commons.FindDeviceObject(devicesList, statCode);
                                        description = getString(R.string.objs_type_tracker) + " "
                                                + deviceObject[2] + ", " + deviceObject[1] + "; " + deviceObject[0];
                                    } catch (JSONException e) {
                                        Logger.e("RTTViewer_Activity_Main", "", e, true);
                                    } catch (ArrayIndexOutOfBoundsException e) {
                                        Logger.e("RTTViewer_Activity_Main", "", e, true);
                                    }
                                }
                                Logger.i("RTTViewer_Activity_Main",
                                        name + "\r\n" + lat + " " + lon + "\r\n" + description, true);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // The cursor is closed even if reading failed. The database is released after
                    // every lookup, pairing the openDatabase above.
                    if (cursor != null) {
                        cursor.close();
                        stopManagingCursor(cursor);
                    }
                    SQL_DataBaseManager.getInstance().closeDatabase();
                    // The dialog opens even when no row matched, showing the empty defaults.
                    ShowStatObjInfoDlg(id, name, lat, lon, description);
                }
                // This runs for every message, including unknown item types.
                if (mMapView != null) {
                    InfoWindow.closeAllInfoWindowsOn(mMapView);
                }
            }
        };
        one_track_clicked = false;
        tempShowDeviceCode = "";
        geozoneLoaded = false;
        isResizeZone = false;
        oldUsername = "";
        isStart = false;
        needClearCache = false;
        oldMapLayer = -1;
        oldMapType = -1;
        statObjectsLoaded = false;
        trackModeLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            // On the newer storage API, a picked folder tree is saved before entering track mode,
            // and a cancelled picker shows the folder error. On older APIs the result is ignored
            // and track mode opens.
            if (FileUtils.isNewApiRequired()) {
                if (result.getResultCode() == RESULT_OK) {
                    if (result.getData() != null) {
                        setAppFolder(result.getData().getData());
                    }
                    setTrackMode();
                    return;
                }
                showAppFolderError();
                return;
            }
            setTrackMode();
        });
        showTrackModeLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> {
            isStart = true;
            if (FileUtils.isNewApiRequired()) {
                // A false return means no folder dialog was shown, so track mode opens at once.
                // Otherwise the picker result arrives in trackModeLauncher.
                if (!showAppFolderDialog("app_folder_tree", getString(R.string.api31_app_folder_message),
                        trackModeLauncher, new CustomTools.OnFolderSelectListener() {
                    @Override
                    public void onNegativeButtonClick() {
                        showAppFolderError();
                    }

                    @Override
                    public void onCancelDialog() {
                        showAppFolderError();
                    }

                    @Override
                    public void onPositivButtonClick() {}
                })) {
                    setTrackMode();
                    return;
                }
            } else {
                // On older APIs write permission comes first; without it only the memory error
                // appears.
                if (!Commons.checkWritePermission(this)) {
                    showMemoryDialogError();
                    return;
                }
                if (!showAppFolderDialog("app_folder_tree", getString(R.string.api31_app_folder_message),
                        trackModeLauncher, new CustomTools.OnFolderSelectListener() {
                    @Override
                    public void onNegativeButtonClick() {
                        showAppFolderError();
                    }

                    @Override
                    public void onCancelDialog() {
                        showAppFolderError();
                    }

                    @Override
                    public void onPositivButtonClick() {}
                })) {
                    setTrackMode();
                }
            }
        });
        trackModeBottomLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> {
            // This is the same folder flow as trackModeLauncher, ending in the bottom tracks
            // dialog.
            if (FileUtils.isNewApiRequired()) {
                if (result.getResultCode() == RESULT_OK) {
                    if (result.getData() != null) {
                        setAppFolder(result.getData().getData());
                    }
                    showTracksBottomDialog();
                    return;
                }
                showAppFolderError();
                return;
            }
            showTracksBottomDialog();
        });
        showTrackBottomLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> {
            isStart = true;
            if (FileUtils.isNewApiRequired()) {
                if (!showAppFolderDialog("app_folder_tree", getString(R.string.api31_app_folder_message),
                        trackModeBottomLauncher, new CustomTools.OnFolderSelectListener() {
                    @Override
                    public void onNegativeButtonClick() {
                        showAppFolderError();
                    }

                    @Override
                    public void onCancelDialog() {
                        showAppFolderError();
                    }

                    @Override
                    public void onPositivButtonClick() {}
                })) {
                    showTracksBottomDialog();
                    return;
                }
            } else {
                if (!Commons.checkWritePermission(this)) {
                    showMemoryDialogError();
                    return;
                }
                if (!showAppFolderDialog("app_folder_tree", getString(R.string.api31_app_folder_message),
                        trackModeBottomLauncher, new CustomTools.OnFolderSelectListener() {
                    @Override
                    public void onNegativeButtonClick() {
                        showAppFolderError();
                    }

                    @Override
                    public void onCancelDialog() {
                        showAppFolderError();
                    }

                    @Override
                    public void onPositivButtonClick() {}
                })) {
                    showTracksBottomDialog();
                }
            }
        });
        alreadyPressed = false;
        loginActivityLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> {
            isStart = true;
            firstPositionRequestCount = 1;
            if (result != null) {
                Intent data = result.getData();
                boolean exit;
                if (data != null) {
                    try {
                        exit = data.getBooleanExtra("exit", false);
                    } catch (NullPointerException e) {
                        Logger.e("RTTViewer_Activity_Main", "", e, false);
                        exit = false;
                    }
                } else {
                    exit = false;
                }
                // The error card is hidden only while it shows the 1002 message, compared by
                // displayed text.
                if (((TextView) findViewById(R.id.error_message)).getText().toString()
                        .equals(getString(R.string.error_code_1002))) {
                    errorCard.setVisibility(View.GONE);
                }
                // finish() does not end this callback. The username check and menu updates below
                // still run before the activity closes.
                if (exit) {
                    CustomTools.ShowToast(this, getText(R.string.login_form_autorization_required).toString());
                    finish();
                }
                try {
                    // A login different from the one before the login screen means a new account.
                    // Tariff data, current devices and the stat-objects table are reset, and
                    // without credentials the map settings are reset too.
                    if (!oldUsername.equals(settings.getString("pref_lgt_login", ""))) {
                        Logger.d("RTTViewer_Activity_Main",
                                "Username was changed. New name is "
                                + (settings.getString("pref_lgt_login", "").isEmpty() ? "empty"
                                : settings.getString("pref_lgt_login", "")), false);
                        tarifParams.remove();
                        isStart = true;
                        current_device = null;
                        ArrayList<TrackerLinkFragment.Link> links = new ArrayList<>();
                        String linksJson = settings.getString("ext_links", "");
                        if (linksJson.length() != 0) {
                            links.addAll(new Gson().<ArrayList<TrackerLinkFragment.Link>>fromJson(linksJson,
                                    new TypeToken<ArrayList<TrackerLinkFragment.Link>>() {}.getType()));
                        }
                        String checkedItems;
                        // With both login and password set, shown links become the checked items
                        // joined by ';'. Links with codes A and B give getLinkCode(A) + ";" +
                        // getLinkCode(B). Otherwise every link is hidden and the checked items are
                        // empty.
                        if (!settings.getString("pref_lgt_login", "").equals("")
                                && !settings.getString("pref_lgt_passwd", "").equals("")) {
                            checkedItems = "";
                            for (TrackerLinkFragment.Link link : links) {
                                if (link.isShown()) {
                                    if (checkedItems.length() > 0) {
                                        checkedItems = checkedItems + ";";
                                    }
                                    checkedItems = checkedItems + Commons.getLinkCode(link.getCode());
                                }
                            }
                        } else {
                            for (TrackerLinkFragment.Link link : links) {
                                if (link.isShown()) {
                                    link.setShown(false);
                                }
                            }
                            // Hidden links are written back only when the list is not empty.
                            if (links.size() != 0) {
                                settings_editor.putString("ext_links", new Gson().toJson(links));
                            }
                            checkedItems = "";
                        }
                        getResources().getStringArray(R.array.update_time);
                        trackerPathViewModel.setOldAutoUpdateState(settings.getString("pref_auto_update_position", ""));
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
                        editor.putString("pref_current_devices", "");
                        editor.putString("pref_current_multiple_device", "");
                        editor.putString("pref_devices_list", "");
                        editor.putString("pref_device_position", "");
                        editor.putString("multiple_device_position", "");
                        editor.putString("checked_items", checkedItems);
                        editor.putInt("select_limit", 4);
                        editor.putBoolean("device_nocheck", false);
                        editor.remove("check_country");
                        editor.remove("temp_pass_finance");
                        editor.remove("temp_pass_time");
                        editor.commit();
                        // The table is dropped and recreated empty, so stat objects of the
                        // previous account disappear.
                        SQL_DataBaseWrapper.ExecuteQuery("DROP TABLE IF EXISTS table_stat_objects");
                        SQL_DataBaseWrapper.ExecuteQuery("CREATE TABLE IF NOT EXISTS table_stat_objects( _id integer primary key autoincrement, stat_id text not null, stat_type tinyint not null, stat_code text not null, stat_name text not null, stat_pic text not null, stat_lat text not null, stat_lon text not null);");
                        // The editor is reused after commit. The second commit writes only what
                        // was put since the first.
                        editor.putBoolean("statobjs_show_hide", false);
                        editor.commit();
                        // Both login and password empty: online maps and the demo tracker. A login
                        // with an empty password takes the else branch, like full credentials.
                        if (settings.getString("pref_lgt_login", "").equals("")
                                && settings.getString("pref_lgt_passwd", "").equals("")) {
                            // Без авторизации - онлайн-карты и демо-трекер
                            editor.putBoolean("pref_offline_map_mapsforge", false);
                            editor.putBoolean("pref_online_maps", true);
                            editor.putBoolean("pref_offline_map", false);
                            editor.putString("pref_map_folder", Commons.getMapPath(getApplicationContext()));
                            editor.putInt("map_type", 1);
                            editor.putInt("map_type_night", 1);
                            editor.commit();
                            // The demo tracker loads only when nothing is checked and the login
                            // has no '*'.
                            if (settings.getString("checked_items", "").equals("")
                                    && !settings.getString("pref_lgt_login", "").contains("*")) {
                                center_on_device = true;
                                editor.putBoolean(KEY_LOCATION_ACTIVE, false);
                                editor.apply();
                                mMapView.setMapOrientation(0.0F);
                                // A fixed single-tracker list; the same text is stored when the
                                // server answers 001.
                                initDevices("{\"result\":\"ok\",\"cdev\":\"1\",\"Data\": [{\"username\"=\"robot\",\"code\"=\"86456123453142658763587\",\"device\"=\"GPS Robot\",\"devname\"=\"Demo tracker\",\"icon\"=\"2\"}]}");
                                ShowTrackersPosition(true);
                            }
                            deviceModels.clear();
                        } else {
                            trackerPathViewModel.setNeedFirstTracker(true);
                        }
                        // nav_send is hidden on monitoring platforms other than the main domain.
                        if (!WebApi.equalMainDomain(WebApi.getMonitoringPlatform(this))) {
                            if (navigationView != null && navigationView.getMenu() != null) {
                                MenuItem item = navigationView.getMenu().findItem(R.id.nav_send);
                                if (item != null) {
                                    item.setVisible(false);
                                }
                            }
                        }
                        statObjectsViewModel.getStatObjectsLiveData().setValue(null);
                        reloadMapData();
                        showLinkDialog();
                    }
                } catch (NullPointerException e) {
                    Logger.e("RTTViewer_Activity_Main", "", e, false);
                }
                // The policy item shows for an empty platform setting or the main domain, and is
                // hidden otherwise.
                if (!WebApi.getMonitoringPlatform(this, "").equals("")
                        && !WebApi.equalMainDomain(WebApi.getMonitoringPlatform(this, ""))) {
                    navigationView.getMenu().findItem(R.id.nav_policy).setVisible(false);
                } else {
                    navigationView.getMenu().findItem(R.id.nav_policy).setVisible(true);
                }
            }
        });
        addTrackerLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> {
            isStart = true;
            firstPositionRequestCount = 1;
            Commons.TaskUpdateDevicesList task = new Commons.TaskUpdateDevicesList(this);
            task.delegate = this;
            // The refresh runs on the application executor; the result reaches this activity's
            // processFinish via delegate.
            App_Application.getInstance().getExecutorService().execute(task);
        });
        initX = 0.0F;
        initY = 0.0F;
        calculatedPadding = -1;
        imeWasVisible = false;
        tarifResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> {
            isStart = true;
            firstPositionRequestCount = 1;
        });
        size = 0;
        // Handles the device-list response. It stores the list, rebuilds devices, picks a current
        // tracker and starts position updates, or falls back to the demo or empty list on result
        // 001. A null request is ignored.
        taskListener = new ThreadComplete() {
            @Override
            public void processFinish(String request) {
                if (request != null) {
                    Logger.i("TaskUpdateDevicesList", request, false);
                    Commons.DeviceInfo firstChecked = null;
                    JSONObject response;
                    try {
                        response = new JSONObject(new String(request));
                    } catch (JSONException e) {
                        Logger.e("RTTViewer_Activity_Main", "", e, false);
                        response = null;
                    }
                    String resultCode = "";
                    if (response != null) {
                        try {
                            resultCode = response.getString("result");
                            // isNull is true for both a JSON null and an absent key; either way
                            // apppass is stored as 0.
                            if (response.isNull("apppass")) {
                                settings_editor.putInt("apppass", 0).commit();
                            } else {
                                settings_editor.putInt("apppass", response.getInt("apppass")).commit();
                            }
                        } catch (JSONException e) {
                            Logger.e("RTTViewer_Activity_Main", "", e, false);
                        }
                    }
                    // Compared case-insensitively. An unparsable body leaves resultCode empty and
                    // skips this branch.
                    if (resultCode.equalsIgnoreCase("ok")) {
                        // The raw response is stored before ParseDevices, which reads it back from
                        // preferences.
                        settings_editor.putString("pref_devices_list", request);
                        settings_editor.commit();
                        if (markerInfo != null) {
                            markerInfo.updateDevices();
                        }
                        if (devices != null) {
                            devices.clear();
                        }
                        try {
                            devices = Commons.ParseDevices(Activity_Main.this, settings.getString("pref_devices_list", ""),
                                    false);
                            createLinkDevices();
                            // Только демо-трекер или нет трекеров
                            if (devices.size() == 1
                                    && devices.get(0).GetHideCode().equals("86456123453142658763587")
                                    || devices.size() == 0 && oncreate) {
                                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(Activity_Main.this);
                                builder.setTitle(getString(R.string.block_device_title));
                                builder.setIcon(R.drawable.ic_warning_dialog_material);
                                builder.setMessage(getString(R.string.demo_warning));
                                if (!tarifParams.isHideSettings()) {
                                    builder.setPositiveButton(R.string.nav_signal_device, (dialog, which) -> {
                                        Intent intent = new Intent(Activity_Main.this, DeviceActivity.class);
                                        intent.putExtra("nocheck",
                                                settings.getBoolean("device_nocheck", false));
                                        deviceActivityLauncher.launch(intent);
                                    });
                                }
                                builder.setNegativeButton(R.string.button_later, (dialog, which) -> {});
                                builder.show();
                            }
                            boolean hasChecked = false;
                            boolean currentChecked = false;
                            // The first checked tracker in list order is remembered. It becomes
                            // current only when the stored current device is not among the checked
                            // ones.
                            for (Commons.DeviceInfo info : devices) {
                                if (info.isChecked()) {
                                    if (info.GetHideCode().equals(getCurrentDevice())) {
                                        currentChecked = true;
                                    }
                                    hasChecked = true;
                                    if (firstChecked == null) {
                                        firstChecked = info;
                                    }
                                }
                            }
                            // With no checked tracker the device alert appears; firstChecked stays
                            // null, so the current device is left as it is.
                            if (!hasChecked) {
                                showDeviceAlert(true);
                            }
                            if (!currentChecked && firstChecked != null) {
                                setCurrentDevice(firstChecked);
                                current_device = GetCurrentDevicePosition();
                                if (current_device != null) {
                                    try {
                                        mMapController.setCenter(current_device);
                                        mMapController.animateTo(current_device);
                                    } catch (NullPointerException e) {
                                        Logger.e("RTTViewer_Activity_Main", "", e, false);
                                    }
                                }
                            }
                            startDevicePositionTask();
                        } catch (JSONException e) {
                            Logger.e("RTTViewer_Activity_Main", "", e, true);
                        }
                    } else if (request.contains("result\":\"001")) {
                        // A non-empty, non-main platform gets an empty list. An empty platform
                        // setting or the main domain gets the demo list, unless the login contains
                        // '*'.
                        if (!WebApi.getMonitoringPlatform(Activity_Main.this, "").equals("")
                                && !WebApi.equalMainDomain(WebApi.getMonitoringPlatform(Activity_Main.this, ""))) {
                            settings_editor.putString("pref_devices_list", "").commit();
                        } else if (!settings.getString("pref_lgt_login", "").contains("*")) {
                            settings_editor.putString("pref_devices_list",
                                    "{\"result\":\"ok\",\"cdev\":\"1\",\"Data\": [{\"username\"=\"robot\",\"code\"=\"86456123453142658763587\",\"device\"=\"GPS Robot\",\"devname\"=\"Demo tracker\",\"icon\"=\"2\"}]}")
                                    .commit();
                        } else {
                            settings_editor.putString("pref_devices_list", "").commit();
                        }
                        devices.clear();
                        try {
                            devices.addAll(Commons.ParseDevices(getApplicationContext(),
                                    settings.getString("pref_devices_list", ""), true));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        createLinkDevices();
                        boolean hasChecked = false;
                        for (Commons.DeviceInfo info : devices) {
                            if (info.isChecked()) {
                                hasChecked = true;
                            }
                        }
                        if (!hasChecked) {
                            showDeviceAlert(true);
                        }
                    }
                }
            }
        };
        mapsForgeFolderLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> {
            // On the newer storage API, a cancelled mapsforge folder picker undoes the map layer
            // change; any other result reloads the map.
            if (FileUtils.isNewApiRequired()) {
                if (result.getResultCode() == RESULT_OK) {
                    if (result.getData() != null) {
                        setMapsforgeFolder(result.getData().getData());
                    }
                    reloadMapData();
                    return;
                }
                mapLayerUndo();
                return;
            }
            reloadMapData();
        });
        settingsMapLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> {
            Logger.i("RTTViewer_Activity_Main", "SETTINGS_MAP", false);
            firstPositionRequestCount = 1;
            // -1 means no previous layer or type was recorded, and nothing reloads.
            if (oldMapLayer != -1 && oldMapType != -1) {
                if (!Commons.checkWritePermission(this)) {
                    // Без разрешения на запись возвращаем прежний слой карты
                    Logger.v("MapFragment", "Permission WRITE_EXTERNAL_STORAGE not granted", false);
                    // The night-mode keys are chosen by the current theme, so only the active
                    // theme's setting is restored.
                    settings.edit().putInt(!Commons.isNightMode(this) ? "map_param" : "map_param_night", oldMapLayer)
                            .commit();
                    settings_editor.putInt(!Commons.isNightMode(this) ? "map_type" : "map_type_night", oldMapType)
                            .commit();
                    reloadMapData();
                    return;
                }
                Logger.v("MapFragment", "Permission WRITE_EXTERNAL_STORAGE granted", false);
                reloadMapData();
            }
        });
        countryLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            // select_country_dialog still true means no country was chosen, and the activity
            // closes.
            if (settings.getBoolean("select_country_dialog", true)) {
                finish();
                return;
            }
            int mapParam = settings.getInt("map_param", 1);
            int mapParamNight = settings.getInt("map_param_night", 1);
            String country = settings.getString("pref_country", "");
            // A "ru" country or "ru" locale moves layer 1 to 9, for day and night separately. A
            // layer already changed from 1 is kept.
            if (!country.isEmpty() && country.equals("ru")
                    || Commons.getCurrentLocale(getApplicationContext()).equals("ru")) {
                if (mapParam == 1) {
                    settings_editor.putInt("map_param", 9);
                }
                if (mapParamNight == 1) {
                    settings_editor.putInt("map_param_night", 9);
                }
                settings_editor.commit();
                reloadMapData();
            }
            // pref_language is stored as a string, and a non-numeric value throws
            // NumberFormatException. A change from lang_pref recreates the activity before the
            // first-run alert.
            if (lang_pref != Integer.parseInt(settings.getString("pref_language", "1"))) {
                setRewriteWebParams();
                CustomTools.recreateActivityCompat(this);
                showFirstRunAlert();
                return;
            }
            showFirstRunAlert();
        });
        firstRunActivityLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> {
            settings_editor.putBoolean("first_alert", false);
            settings_editor.commit();
        });
        AccessFineRequestPathLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> {
            // The permission is checked again rather than relying on the result code.
            if (CustomTools.check_permission(this, "android.permission.ACCESS_FINE_LOCATION")) {
                PathOnOff(1, current_device, R.string.viewer_distance, R.string.viewer_distance_stop, true);
                return;
            }
            CustomTools.ShowToast(this, getString(R.string.request_location_permission_error));
        });
        AccessFineRequestLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> {
            if (CustomTools.check_permission(this, "android.permission.ACCESS_FINE_LOCATION")) {
                startLocation();
                return;
            }
            CustomTools.ShowToast(this, getString(R.string.request_location_permission_error));
        });
        WriteRequestLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> {
            // Without write permission the map is built and the activity set up anyway; with it
            // the map only reloads.
            if (!Commons.checkWritePermission(this)) {
                init_map();
                createActivity();
                return;
            }
            reloadMapData();
        });
        deviceActivityLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> {
            isStart = true;
            firstPositionRequestCount = 1;
            // buffer collects checked codes as "a;b;". Only its emptiness matters: it marks the
            // first checked tracker and decides whether polling starts.
            StringBuffer buffer = new StringBuffer();
            String currentCode = settings.getString("pref_current_multiple_device", "");
            try {
                devices.clear();
                devices.addAll(Commons.ParseDevices(getApplicationContext(),
                        settings.getString("pref_devices_list", ""), true));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (devices == null) {
                devices = new ArrayList<>();
            }
            createLinkDevices();
            int firstCheckedIndex = -1;
            boolean currentChecked = false;
            int index = 0;
            for (Commons.DeviceInfo info : devices) {
                if (info.isChecked()) {
                    if (currentCode.equals(info.GetHideCode())) {
                        currentChecked = true;
                    }
                    if (buffer.length() == 0) {
                        firstCheckedIndex = index;
                    }
                    // With no stored current device, the first checked tracker becomes current and
                    // its top params load; a blank hide code skips the params.
                    if (buffer.length() == 0 && currentCode.equals("")) {
                        setCurrentDevice(info);
                        current_device = GetCurrentDevicePosition();
                        try {
                            mMapController.setCenter(current_device);
                            mMapController.animateTo(current_device);
                        } catch (NullPointerException e) {
                            Logger.e("RTTViewer_Activity_Main", "", e, false);
                        }
                        String hideCode = info.GetHideCode();
                        if (!hideCode.equals("")) {
                            updateTopParams(hideCode);
                        }
                    }
                    buffer.append(info.GetHideCode() + ";");
                }
                index++;
            }
            if (!currentChecked) {
                Commons.DeviceInfo info;
                // With no checked tracker, firstCheckedIndex stays -1. ArrayList.get(-1) throws
                // IndexOutOfBoundsException, which the catch turns into null, so no device is made
                // current.
                try {
                    info = devices.get(firstCheckedIndex);
                } catch (IndexOutOfBoundsException e) {
                    Logger.e("RTTViewer_Activity_Main", "", e, false);
                    info = null;
                }
                if (info != null) {
                    setCurrentDevice(info);
                    current_device = GetCurrentDevicePosition();
                    try {
                        mMapController.setCenter(current_device);
                        mMapController.animateTo(current_device);
                    } catch (NullPointerException e) {
                        Logger.e("RTTViewer_Activity_Main", "", e, false);
                    }
                }
            }
            my_overlay.Clear();
            if (settings.getBoolean("statobjs_show_hide", false)) {
                showStatObjects();
            }
            mMapView.invalidate();
            // With at least one checked tracker, position polling and the timer start. With none,
            // an empty device becomes current and the timer stops.
            if (buffer.length() > 0) {
                if (progress != null) {
                    progress.setVisibility(View.VISIBLE);
                }
                startDevicePositionTask();
                StartTimer();
            } else {
                // Нет выбранных трекеров
                settings_editor.putString("checked_items", "");
                settings_editor.commit();
                Commons.DeviceInfo info = new Commons.DeviceInfo();
                info.SetHideCode("");
                info.SetDeviceName("");
                info.SetModel("");
                info.SetUsername("");
                setCurrentDevice(info);
                current_device = null;
                // A cancelled java.util.Timer cannot schedule further tasks; this timer object
                // stays unusable afterwards.
                if (update_position_timer != null) {
                    update_position_timer.cancel();
                }
            }
            reloadMapData();
        });
        topPanelState = 0;
        showAppFolderTrackLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> {
            isStart = true;
            if (result.getResultCode() == RESULT_OK) {
                Uri folder = result.getData().getData();
                if (folder != null) {
                    // If the folder cannot be stored, the flow stops with a toast. A null folder
                    // does nothing.
                    if (!FileUtils.writeStorageFolder(this, folder, "app_folder_tree")) {
                        CustomTools.ShowToast(this, getString(R.string.param_save_error));
                        return;
                    }
                    clickShowTrackButton();
                }
                return;
            }
            // Any non-OK result shows the folder error.
            showAppFolderError();
        });
        showTrackLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            isStart = true;
            if (!FileUtils.isNewApiRequired()) {
                if (!Commons.checkWritePermission(this)) {
                    showMemoryDialogError();
                    return;
                }
                if (checkAppFolder(showAppFolderTrackLauncher)) {
                    clickShowTrackButton();
                    return;
                }
            } else if (checkAppFolder(showAppFolderTrackLauncher)) {
                clickShowTrackButton();
            }
        });
        showAppFolderTrackDialogLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> {
            isStart = true;
            if (result.getResultCode() == RESULT_OK) {
                Uri folder = result.getData().getData();
                if (folder != null) {
                    if (!FileUtils.writeStorageFolder(this, folder, "app_folder_tree")) {
                        CustomTools.ShowToast(this, getString(R.string.param_save_error));
                        return;
                    }
                    CreateMultiList(false);
                }
                return;
            }
            showAppFolderError();
        });
        showTrackDialogLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> {
            isStart = true;
            if (FileUtils.isNewApiRequired()) {
                if (checkAppFolder(showAppFolderTrackLauncher)) {
                    CreateMultiList(false);
                    return;
                }
            } else {
                if (!Commons.checkWritePermission(this)) {
                    showMemoryDialogError();
                    return;
                }
                if (checkAppFolder(showAppFolderTrackLauncher)) {
                    CreateMultiList(false);
                }
            }
        });
        paramsObserver = new Observer<List<Tracker>>() {
            @Override
            public void onChanged(List<Tracker> selected) {
                if (selected != null) {
                    if (deviceCountText != null) {
                        // Only non-null entries are counted: [t1, null, t3] shows "2/" followed by
                        // the tracker total.
                        int count = 0;
                        for (Tracker tracker : selected) {
                            if (tracker != null) {
                                count++;
                            }
                        }
                        deviceCountText.setText(count + "/" + getTrackersCount(createTrakersList()));
                    }
                    // The parameter sheet opens only in param-dialog mode and outside bottom-track
                    // mode.
                    if (!trackerPathViewModel.isBottomTrackMode()
                            && trackerPathViewModel.isParamDialogMode()) {
                        Logger.d("RTTViewer_Activity_Main", "Open track param dialog", false);
                        blurView.setVisibility(View.VISIBLE);
                        tracksParamsBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    }
                }
            }
        };
        firstDateSelected = true;
        paramDialogDragging = false;
        settingsActivityLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> {
            Logger.i("RTTViewer_Activity_Main", "settingsActivityLauncher", false);
            firstPositionRequestCount = 1;
            isStart = true;
            setBasicOptions();
            if (settings.getBoolean("pref_hide_bottom_panel", true)) {
                setZoomTime();
            } else {
                showBottomNavigationView(bottomNavigation);
            }
            // Center and zoom are captured here because mMapView is discarded below; both are
            // restored onto the new view.
            IGeoPoint mapCenter = mMapView.getMapCenter();
            int zoomLevel = mMapView.getZoomLevel();
            if (settings.getBoolean("pref_hide_gezone", true)) {
                geozoneLoaded = false;
            }
            // Пересоздание карты с новыми настройками
            FrameLayout layout = (FrameLayout) findViewById(R.id.viewer_mapview);
            if (mMapView != null) {
                layout.removeView(mMapView);
                mMapView = null;
            }
            init_map();
            if (tileRV != null) {
                TileRecycleAdapter adapter = (TileRecycleAdapter) tileRV.getAdapter();
                if (adapter != null) {
                    // If the layer is unchanged, tiles refresh in place; a different layer
                    // rebuilds the tile dialog.
                    if (oldMapLayer == settings.getInt(!Commons.isNightMode(this) ? "map_param" : "map_param_night", 1)) {
                        adapter.setTiles(getTileList());
                    } else {
                        initTileDialog();
                    }
                }
            }
            // Restores the old center, falling back to the current device when there is none.
            if (mapCenter != null) {
                try {
                    mMapController.setCenter(mapCenter);
                    mMapController.animateTo(mapCenter);
                } catch (NullPointerException e) {
                    Logger.e("RTTViewer_Activity_Main", "", e, false);
                }
            } else {
                if (current_device != null) {
                    center_on_device = true;
                    try {
                        mMapController.setCenter(current_device);
                    } catch (NullPointerException e) {
                        Logger.e("RTTViewer_Activity_Main", "", e, false);
                    }
                }
            }
            try {
                mMapController.setZoom(zoomLevel);
            } catch (NullPointerException e) {
                Logger.e("RTTViewer_Activity_Main", "", e, false);
            }
            SetButtonChangeMap();
            ShowTrackersPosition(true);
            // login_approved returns to its initial value before the new login check.
            login_approved = 3;
            // Full credentials start login confirmation with this activity as delegate; otherwise
            // positions load directly.
            if (!settings.getString("pref_lgt_login", "").equals("")
                    && !settings.getString("pref_lgt_passwd", "").equals("")) {
                Connection.TaskLoginConfirmThread thread = new Connection.TaskLoginConfirmThread(this);
                thread.delegate = this;
                thread.setParams(settings.getString("pref_lgt_login", ""), settings.getString("pref_lgt_passwd", ""))
                        .start();
            } else {
                if (progress != null) {
                    progress.setVisibility(View.VISIBLE);
                }
                startDevicePositionTask();
            }
            mMapView.invalidate();
            if (fullCard.getVisibility() == View.VISIBLE) {
                Logger.i("RTTViewer_Activity_Main", "fullCard is VISIBLE", false);
                topParamsViewPager.setAdapter(null);
                topParamsAdapter = null;
            }
            if (App_Application.getInstance().getSettings().getBoolean("account_balance_visibility", false)) {
                topBalanceLayout.setVisibility(View.VISIBLE);
            } else {
                topBalanceLayout.setVisibility(View.GONE);
            }
            String currentCode = settings.getString("pref_current_multiple_device", "");
            if (!currentCode.equals("")) {
                Logger.i("RTTViewer_Activity_Main", "start updateTopParams", false);
                updateTopParams(currentCode);
                // post() runs after the pending layout pass, so the peek height and content offset
                // use measured sizes of the updated top panel.
                topSheet.post(() -> {
                    setTopSheetPeekHeight();
                    updateContentOffset(false);
                });
            }
            try {
                // This is the same account reset as after the login screen, but without tariff
                // removal, map defaults or the demo tracker.
                if (!oldUsername.equals(settings.getString("pref_lgt_login", ""))) {
                    ArrayList<TrackerLinkFragment.Link> links = new ArrayList<>();
                    String linksJson = settings.getString("ext_links", "");
                    if (linksJson.length() != 0) {
                        links.addAll(new Gson().<ArrayList<TrackerLinkFragment.Link>>fromJson(linksJson,
                                new TypeToken<ArrayList<TrackerLinkFragment.Link>>() {}.getType()));
                    }
                    String checkedItems;
                    if (!settings.getString("pref_lgt_login", "").equals("")
                            && !settings.getString("pref_lgt_passwd", "").equals("")) {
                        checkedItems = "";
                        for (TrackerLinkFragment.Link link : links) {
                            if (link.isShown()) {
                                if (checkedItems.length() > 0) {
                                    checkedItems = checkedItems + ";";
                                }
                                checkedItems = checkedItems + Commons.getLinkCode(link.getCode());
                            }
                        }
                    } else {
                        for (TrackerLinkFragment.Link link : links) {
                            if (link.isShown()) {
                                link.setShown(false);
                            }
                        }
                        if (links.size() != 0) {
                            settings_editor.putString("ext_links", new Gson().toJson(links));
                        }
                        checkedItems = "";
                    }
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
                    editor.putString("pref_current_devices", "");
                    editor.putString("pref_current_multiple_device", "");
                    editor.putString("pref_devices_list", "");
                    editor.putString("pref_device_position", "");
                    editor.putString("multiple_device_position", "");
                    editor.putString("checked_items", checkedItems);
                    editor.putInt("select_limit", 4);
                    editor.commit();
                    SQL_DataBaseWrapper.ExecuteQuery("DROP TABLE IF EXISTS table_stat_objects");
                    SQL_DataBaseWrapper.ExecuteQuery("CREATE TABLE IF NOT EXISTS table_stat_objects( _id integer primary key autoincrement, stat_id text not null, stat_type tinyint not null, stat_code text not null, stat_name text not null, stat_pic text not null, stat_lat text not null, stat_lon text not null);");
                    editor.putBoolean("statobjs_show_hide", false);
                    editor.commit();
                    showLinkDialog();
                }
                if (track_info != null) {
                    // Перезагрузка показанных треков
                    JSONArray array = new JSONArray();
                    for (int i = 0; i < track_info.size(); i++) {
                        try {
                            JSONObject track = track_info.get(i);
                            JSONObject param = new JSONObject();
                            try {
                                param.put("code", track.getString("code"));
                                param.put("dev_name", track.getString("dev_name"));
                                param.put("dev_model", track.getString("dev_model"));
                                param.put("dev_user", track.getString("dev_user"));
                                // Shown tracks reload with no_cache true and load_from_inet false.
                                param.put("no_cache", true);
                            } catch (JSONException e) {
                                Logger.e("RTTViewer_Activity_Main", "", e, false);
                            }
                            array.put(param);
                        } catch (IndexOutOfBoundsException e) {
                            Logger.e("RTTViewer_Activity_Main", "", e, false);
                        }
                    }
                    track_info.clear();
                    trackDistances.clear();
                    trackInfoList.clear();
                    TrackPath.clearPaths(mMapView);
                    if (array.length() > 1) {
                        JSONObject params = CreateJObject("1", "true", "true", array, "0");
                        try {
                            params.put("no_resize", true);
                            params.put("load_from_inet", false);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Without track permissions nothing reloads, yet track_info and the drawn
                        // paths were already cleared above.
                        if (isTrackPermissionsEnabled()) {
                            new TaskGetTrack("SetActivityLauncher 1").setParams(params).start();
                        }
                    } else if (array.length() == 1) {
                        JSONObject params = CreateJObject("1", "false", "false", array, "0");
                        try {
                            params.put("no_resize", true);
                            params.put("load_from_inet", false);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (isTrackPermissionsEnabled()) {
                            new TaskGetTrack("SetActivityLauncher 2").setParams(params).start();
                        }
                    }
                }
            } catch (NullPointerException e) {
                Logger.e("RTTViewer_Activity_Main", "", e, false);
            }
        });
        ROUTE_PATH = 0;
        LINE_PATH = 1;
        TOP_SHEET_LOG = "TopSheetLog ";
        exitTime = 0L;
        showAppFolderTrackDeviceLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> {
            isStart = true;
            if (result.getResultCode() == RESULT_OK) {
                Uri folder = result.getData().getData();
                if (folder != null) {
                    if (!FileUtils.writeStorageFolder(this, folder, "app_folder_tree")) {
                        CustomTools.ShowToast(this, getString(R.string.param_save_error));
                        return;
                    }
                    clickShowTrackDeviceInfo();
                }
                return;
            }
            showAppFolderError();
        });
        showTrackDeviceLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> {
            isStart = true;
            if (FileUtils.isNewApiRequired()) {
                if (checkAppFolder(showAppFolderTrackDeviceLauncher)) {
                    clickShowTrackDeviceInfo();
                    return;
                }
            } else {
                if (!Commons.checkWritePermission(this)) {
                    showMemoryDialogError();
                    return;
                }
                if (checkAppFolder(showAppFolderTrackDeviceLauncher)) {
                    clickShowTrackDeviceInfo();
                }
            }
        });
        tracksObserver = new Observer<ArrayList<Tracker>>() {
            @Override
            public void onChanged(ArrayList<Tracker> selected) {
                if (selected != null) {
                    bottomTrackCountTitle.setText(selected.size() + "/"
                            + getTrackersCount(createTrakersList()));
                    trackerPathViewModel.getSelectedTrackersForPath().setValue(selected);
                } else {
                    // With no selection list, the count shows "1/" when a current device exists
                    // and "0/" otherwise.
                    bottomTrackCountTitle.setText((!getCurrentDevice().isEmpty() ? "1/" : "0/")
                            + getTrackersCount(createTrakersList()));
                }
                // The bottom sheet and blur open only in bottom-track mode.
                if (trackerPathViewModel.isBottomTrackMode()) {
                    blurView.setVisibility(View.VISIBLE);
                    tracksSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            }
        };
    }
}
