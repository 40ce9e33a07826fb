package com.app.rtt.viewer;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.lgtlogin.CheckLoginTaskComplete;
import com.app.rtt.Geofences.GeoZone;
import com.app.rtt.deivcefragments.AddTrackerActivity;
import com.app.rtt.deivcefragments.DeviceRecyclerAdapter;
import com.app.rtt.finances.FinanceActivity;
import com.app.rtt.location.TrackerPathViewModel;
import com.app.rtt.permissions.PermissionActivity;
import com.app.rtt.settings.DeviceActivity;
import com.app.rtt.settings.TarifParams;
import com.app.rtt.statobjects.StatObjectAdapter;
import com.app.rtt.statobjects.StatObjectsViewModel;
import com.app.rtt.trackstat.TrackStatFragment;
import com.app.rtt.viewer.adapters.TracksAdapter;
import com.app.rtt.viewer.databinding.MainPortBinding;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.lib.constants.Connection;
import com.lib.customtools.CustomTools;
import com.lib.customtools.FileUtils;
import com.lib.customtools.WebApi;
import com.lib.logger.Logger;
import com.lib.topsheetbehavior.TopSheetBehavior;

import eightbitlab.com.blurview.BlurView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.bonuspack.routing.Road;
import org.osmdroid.bonuspack.routing.RoadManager;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polygon;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.infowindow.InfoWindow;

/**
 * Main map screen. It shows trackers, tracks, geozones and stat objects on an osmdroid map, with
 * bottom sheets and a top sheet for each feature.
 */
public class Activity_Main extends AppCompatActivity implements ThreadComplete, IRegisterReceiver, CheckLoginTaskComplete, TopItemFragment.OnTopItemClickListener {

    private Connection.Account account;
    private MaterialButton applyButton;
    private OnBackPressedCallback backCallback;
    private MainPortBinding binding;
    private BlurView blurView;
    private ProgressBar bmpProgress;
    private ImageView bottomAddTrackerButton;
    private MaterialCheckBox bottomCacheCheck;
    private BottomNavigationView bottomNavigation;
    private TextView bottomTrackCountTitle;
    private RelativeLayout bottomTrackerSelectButton;
    private ImageButton btn_next;
    private ImageButton btn_previouse;
    private boolean center_on_device;
    private ImageView clearTrackButton;
    private BottomSheetBehavior<CardView> createZoneBehavior;
    private CardView createZoneSheet;
    private ImageView dayNightButton;
    private MaterialButton detailButton;
    private CardView deviceBottomSheet;
    private DeviceRecyclerAdapter deviceSelectAdapter;
    private BottomSheetBehavior<CardView> deviceSelectBehavior;
    private CardView deviceSelectSheet;
    private BottomSheetBehavior<CardView> deviceSheetBehavior;
    private ArrayList<Commons.DeviceInfo> devices;
    private DrawerLayout drawer;
    private CardView errorCard;
    private ImageButton findme;
    private Polygon geoZone1;
    private Polygon geoZone2;
    private Polygon geoZone3;
    private Polygon geoZone4;
    private ImageView goDeviceButton;
    private TextView goTrackerTitle;
    private ImageView infoButton;
    private MaterialCardView infoDialog;
    private IntentFilter intent_filter;
    private MaterialSwitch invertSwitch;
    private boolean isThemeNeedRestart;
    private RelativeLayout langLayout;
    private ImageView langNavButton;
    private FloatingActionButton layerButton;
    private TrackPath.OnDeviceChanged listener;
    private MapController mMapController;
    private MapView mMapView;
    private Polyline mPathOverlay;
    private BottomSheetBehavior<CardView> mapSelectBehavior;
    private CardView mapSelectSheet;
    private Overlay_DevicePoint my_overlay;
    private NavigationView navigationView;
    private TextView noDevice;
    private boolean oncreate;
    private boolean path_activated;
    private ProgressDialog pd;
    private ProgressBar progress;
    private BottomSheetBehavior<CardView> quickZoneBehavior;
    private CardView quickZoneSheet;
    private MaterialButton setButton;
    private SharedPreferences settings;
    private SharedPreferences.Editor settings_editor;
    private CardView speedCard;
    private BottomSheetBehavior<CardView> statObjectBehavior;
    private Button statObjectCreateButton;
    private TextView statObjectNoText;
    private MaterialSwitch statObjectOnSwitch;
    private ProgressBar statObjectProgress;
    private RecyclerView statObjectRecyclerView;
    private CardView statObjectSheet;
    private ImageView statObjectUpdateButton;
    private StatObjectsViewModel statObjectsViewModel;
    private TabLayout tabLayout;
    private TarifParams tarifParams;
    private TextView text_distanse;
    private Toolbar toolbar;
    private TopSheetBehavior<CardView> topSheetBehavior;
    private TracksAdapter trackAdapter;
    private MaterialButton trackButton;
    private MaterialButton trackLoadedButton;
    private CardView trackOptionsCV;
    private CardView trackSelectCard;
    private TrackerPathViewModel trackerPathViewModel;
    private CardView tracksBottomSheet;
    private CardView tracksParamSheet;
    private BottomSheetBehavior<CardView> tracksSheetBehavior;
    private GeoZone zone;
    private BottomSheetBehavior<CardView> zoneBottomMenuBehavior;
    private CardView zoneBottomMenuSheet;
    private CardView zoneBottomSheet;
    private BottomSheetBehavior<CardView> zoneSheetBehavior;
    private MaterialCardView zone_apply_cancel_panel;
    private ConstraintLayout zoom_layout;
    private Timer zoom_timer;
    /**
     * Starts at 1 and is reset to 1 whenever the day/night mode is switched.
     */
    private int firstPositionRequestCount = 1;
    private int lang_pref;
    private final ArrayList<DeviceModel> deviceModels = new ArrayList<>();
    private int selectedTrack;
    private int tarifType;
    /**
     * track_info and trackDistances are parallel: index i of one describes the same track as index
     * i of the other.
     */
    private ArrayList<JSONObject> track_info;
    private ArrayList<Double> trackDistances;
    private ActivityResultLauncher<Intent> financeLauncher;
    BroadcastReceiver bcreceiver;
    private boolean isAlreadyShowing;
    private View.OnClickListener view_dev_info;
    private boolean geozoneLoaded;
    private boolean isResizeZone;
    private String oldUsername;
    /**
     * Set in onCreate. The geozone observer draws zones only after this is true.
     */
    private boolean isStart;
    private boolean needClearCache;
    private ActivityResultLauncher<Intent> trackModeBottomLauncher;
    private ActivityResultLauncher<Intent> showTrackBottomLauncher;
    private ActivityResultLauncher<Intent> addTrackerLauncher;
    /**
     * Bottom padding measured for the create-zone sheet while the keyboard is open. It is valid
     * only while imeWasVisible is true.
     */
    private int calculatedPadding;
    private boolean imeWasVisible;
    private int size;
    private ActivityResultLauncher<Intent> deviceActivityLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isAlreadyShowing = false;

        // Runs before inflation, so the chosen locale is in place for the inflated views.
        lang_pref = Commons.initLocale(this);

        binding = MainPortBinding.inflate(getLayoutInflater());
        View view = binding.getRoot();
        setContentView(view);
        // With edge-to-edge enabled, the inset listeners below are what keep content clear of the
        // system bars.
        WindowCompat.enableEdgeToEdge(getWindow());

        Logger.i("RTTViewer_Activity_Main", "onCreate", true);
        Logger.i("RTTViewer_Activity_Main", "Task Activity onCreate start", true);
        settings = App_Application.getInstance().getSettings();

        // Находим NavigationView и применяем отступы
        navigationView = findViewById(R.id.nav_view);
        // On API 29 and above, the drawer is fitted between the bars with margins and an explicit
        // height. For example, a parent of 2400 px with a top of 80 and a bottom of 48 gives 2272
        // px. Older versions use padding instead.
        ViewCompat.setOnApplyWindowInsetsListener(navigationView, (v, insets) -> {
            Insets systemBarsInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            if (Build.VERSION.SDK_INT > 28) {
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                layoutParams.height = ((View) v.getParent()).getHeight() - systemBarsInsets.top - systemBarsInsets.bottom;
                // Устанавливаем верхний и нижний отступы
                layoutParams.topMargin = systemBarsInsets.top; // Отступ сверху под статус-бар
                layoutParams.bottomMargin = systemBarsInsets.bottom; // Отступ снизу под навигационную панель
                v.setLayoutParams(layoutParams);

                return insets;
            } else {
                v.setPadding(v.getPaddingLeft(), systemBarsInsets.top, v.getPaddingRight(), systemBarsInsets.bottom);

                return insets;
            }
        });
        dayNightButton =  navigationView.getHeaderView(0).findViewById(R.id.day_night_button);
        setDayNightMode();

        settings_editor = settings.edit();
        setTitle(getString(R.string.app_name));
        tarifParams = new TarifParams(getApplicationContext());
        trackerPathViewModel = new ViewModelProvider(this).get(TrackerPathViewModel.class);

        // These flags survive recreation through the saved state.
        if (savedInstanceState != null) {
            needClearCache = savedInstanceState.getBoolean("clear_cache");
            oldUsername = savedInstanceState.getString("user");
        }
        isStart = true;

        recreateWebParams();

        final String multiple_device_position = settings.getString("multiple_device_position", "");
        trackerPathViewModel.getDeviceModelsData().observe(this, deviceModels_got -> {
            if (deviceModels_got != null) {
                deviceModels.clear();
                deviceModels.addAll(deviceModels_got);
                // Live device updates recentre the map only while oncreate is set.
                if (oncreate) {
                    String code = getCurrentDevice();
                    for (DeviceModel model : deviceModels) {
                        if (model.getCode().equals(code)) {
                            if (mMapView != null && mMapController != null) {
                                mMapController.setCenter(new GeoPoint(model.getLatitude(), model.getLongitude()));
                            }
                        }
                    }
                }
            }
        });
        // Cached positions are loaded before any network data. The view centres on the current
        // device only if the map and controller already exist.
        if (!multiple_device_position.equals("")) {
            deviceModels.addAll(trackerPathViewModel.parseDeviceModel(multiple_device_position));
            String code = getCurrentDevice();
            for (DeviceModel model : deviceModels) {
                if (model.getCode().equals(code)) {
                    if (mMapView != null && mMapController != null) {
                        mMapController.setCenter(new GeoPoint(model.getLatitude(), model.getLongitude()));
                    }
                }
            }
        }
        Logger.i("RTTViewer_Activity_Main", "Task device model", true);
        AppBarLayout appBar = findViewById(R.id.app_bar);
        TypedValue tv = new TypedValue();
        // Resolved once from the theme and reused by the inset listeners below. It is 0 if the
        // attribute cannot be resolved.
        final int actionBarHeight = getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)
                ? TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics()) : 0;
        ViewCompat.setOnApplyWindowInsetsListener(appBar, (v, insets) -> {
            int statusBarHeight = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top;

            // Устанавливаем высоту AppBarLayout
            ViewGroup.LayoutParams params = v.getLayoutParams();
            // The bar grows by the status bar height, and the top padding pushes the toolbar below
            // it. For example, 168 + 72 gives a height of 240 px with 72 px of top padding.
            params.height = actionBarHeight + statusBarHeight;
            v.setLayoutParams(params);

            // Устанавливаем отступ сверху для AppBarLayout
            v.setPadding(
                    v.getPaddingLeft(),
                    statusBarHeight,
                    v.getPaddingRight(),
                    v.getPaddingBottom()
            );

            return insets;
        });
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Tapping the toolbar cycles the top sheet. From expanded or hidden it goes to collapsed,
        // and from any other state it goes to hidden.
        toolbar.setOnClickListener(v -> {
            if (topSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                topSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            } else if (topSheetBehavior.getState() == BottomSheetBehavior.STATE_HIDDEN) {
                topSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            } else {
                topSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            }
        });
        drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            // Closing the drawer also folds the language panel back into its button.
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                if (langLayout.getVisibility() == View.VISIBLE) {
                    langLayout.setVisibility(View.INVISIBLE);
                    langNavButton.setVisibility(View.VISIBLE);
                }
            }
        };
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        speedCard = findViewById(R.id.speed_card);//скорость
        errorCard = findViewById(R.id.error_card);
        trackOptionsCV = findViewById(R.id.track_card);
        ConstraintLayout trackerl = findViewById(R.id.track_card_root);
        // Same sizing as the app bar, but taken from the system bars' top inset.
        ViewCompat.setOnApplyWindowInsetsListener(trackerl, (v, insets) -> {
            int statusBarHeight = insets.getInsets(WindowInsetsCompat.Type.systemBars()).top;

            ViewGroup.LayoutParams params = v.getLayoutParams();
            params.height = actionBarHeight + statusBarHeight;
            v.setLayoutParams(params);

            v.setPadding(
                    v.getPaddingLeft(),
                    statusBarHeight,
                    v.getPaddingRight(),
                    v.getPaddingBottom()
            );

            return insets;
        });
        trackLoadedButton = findViewById(R.id.track_loaded_button);
        trackButton = findViewById(R.id.track_info_button);
        detailButton = findViewById(R.id.track_detail_button);

        infoDialog = findViewById(R.id.info_dialog_layout);

        CoordinatorLayout root = findViewById(R.id.hide_panels_root);
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            int bottom = insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom;
            v.setPadding(
                    v.getPaddingLeft(),
                    insets.getInsets(WindowInsetsCompat.Type.systemBars()).top,
                    v.getPaddingRight(),
                    bottom
            );
            return insets;
        });

        final RelativeLayout map_bottom_Content_Sheet = findViewById(R.id.map_select_bottom_sheet_content);
        final RelativeLayout device_bottom_Sheet = findViewById(R.id.device_bottom_sheet_content);
        final RelativeLayout geozone_bottom_Sheet = findViewById(R.id.geozone_bottom_sheet_content);
        final RelativeLayout tracks_bottom_Sheet = findViewById(R.id.tracks_bottom_sheet_content);
        final RelativeLayout device_select_Sheet = findViewById(R.id.device_select_bottom_sheet_content);
        final RelativeLayout track_params_Sheet = findViewById(R.id.track_params_bottom_sheet_content);
        final ConstraintLayout quick_zone_Sheet = findViewById(R.id.quick_zone_bottom_sheet_content);
        final ConstraintLayout create_zone_Sheet = findViewById(R.id.create_zone_bottom_sheet_content);
        final RelativeLayout zone_menu_Sheet = findViewById(R.id.zone_menu_bottom_sheet_content);
        final RelativeLayout stat_object_select = findViewById(R.id.stat_object_select_bottom_sheet_content);
        final RelativeLayout track_select_Sheet = findViewById(R.id.track_select_bottom_sheet_content);


        // Получите видимую высоту экрана
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;

        CoordinatorLayout rootLayout = findViewById(R.id.hide_bottom_panels_root);
        // Only sheets that are visible during this inset pass get bottom padding. A sheet shown
        // later is padded on the next dispatch of insets.
        ViewCompat.setOnApplyWindowInsetsListener(rootLayout, (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            boolean isImeVisible = windowInsets.isVisible(WindowInsetsCompat.Type.ime());

            if (mapSelectSheet.getVisibility()
                    == View.VISIBLE) {
                setBottomPadding(
                        map_bottom_Content_Sheet,
                        insets.bottom
                );
                // Peek height is in pixels: 330 plus the navigation bar, so a 48 px bar gives 378.
                mapSelectBehavior.setPeekHeight(330 + insets.bottom, false);
            }

            if (deviceBottomSheet.getVisibility()
                    == View.VISIBLE) {
                setBottomPadding(
                        device_bottom_Sheet,
                        insets.bottom);
                View peekDivider = findViewById(R.id.device_bottom_sheet_peek_devider);
                setPeekHeightTo(deviceSheetBehavior,
                        deviceBottomSheet,
                        peekDivider,
                        insets.bottom);
            }

            if (zoneBottomSheet.getVisibility()
                    == View.VISIBLE) {
                setBottomPadding(
                        geozone_bottom_Sheet,
                        insets.bottom);
            }

            if (tracksBottomSheet.getVisibility() == View.VISIBLE) {
                setBottomPadding(
                        tracks_bottom_Sheet,
                        insets.bottom
                );
            }
            if (deviceSelectSheet.getVisibility() == View.VISIBLE) {
                setBottomPadding(device_select_Sheet, insets.bottom);
            }

            if (tracksParamSheet.getVisibility() == View.VISIBLE) {
                setBottomPadding(
                        track_params_Sheet,
                        insets.bottom
                );
            }

            if (quickZoneSheet.getVisibility() == View.VISIBLE) {
                setBottomPadding(
                        quick_zone_Sheet,
                        insets.bottom
                );
            }


            if (createZoneSheet.getVisibility()
                    == View.VISIBLE) {
                Logger.i("RTTViewer_Activity_Main", "createZoneSheet setOnApplyWindowInsetsListener visible", false);
                Insets imeInsets = windowInsets.getInsets(WindowInsetsCompat.Type.ime());
                int bottomPadding;

                // The keyboard padding is measured once, when the keyboard first appears. Later
                // inset passes reuse calculatedPadding while the keyboard stays open. Hiding the
                // keyboard resets imeWasVisible to false, so the next opening measures again.
                if (isImeVisible) {
                    if (isImeVisible == imeWasVisible) {
                        // Отступ уже посчитан для открытой клавиатуры
                        bottomPadding = calculatedPadding;
                    } else {
                        Logger.i("RTTViewer_Activity_Main", "createZoneSheet keyboard is visible", false);
                        bottomPadding = InsetsHelper.calculateRequiredBottomPadding(
                                findViewById(R.id.create_zone_text), create_zone_Sheet, imeInsets, insets);
                        Logger.i("RTTViewer_Activity_Main", "createZoneSheet bottomPadding = " + bottomPadding, false);
                        imeWasVisible = isImeVisible;
                        calculatedPadding = bottomPadding;
                    }
                } else {
                    // Клавиатура скрыта — используем стандартный отступ
                    Logger.i("RTTViewer_Activity_Main", "createZoneSheet keyboard not visible", false);
                    bottomPadding = insets.bottom;
                    Logger.i("RTTViewer_Activity_Main", "createZoneSheet bottomPadding = " + bottomPadding, false);
                    imeWasVisible = false;
                }
                setBottomPadding(create_zone_Sheet, bottomPadding);
            } else {
                Logger.i("RTTViewer_Activity_Main", "createZoneSheet setOnApplyWindowInsetsListener invisible", false);
            }

            if (zoneBottomMenuSheet.getVisibility()
                    == View.VISIBLE) {
                setBottomPadding(zone_menu_Sheet, insets.bottom);
            }

            if (statObjectSheet.getVisibility() == View.VISIBLE) {
                setBottomPadding(stat_object_select, insets.bottom);
            }

            if (trackSelectCard.getVisibility() == View.VISIBLE) {
                setBottomPadding(track_select_Sheet, insets.bottom);
            }
            return windowInsets;
        });

        tabLayout = findViewById(R.id.tabs);
        goDeviceButton = findViewById(R.id.btn_go_to_device);
        clearTrackButton = findViewById(R.id.track_clear_bottom_button);
        bottomNavigation = findViewById(R.id.bottom_navigation);
        unselectBottomItems();
        tabLayout.addTab(tabLayout.newTab().setText(R.string.info_tab_main));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.info_tab_tracks));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.info_tab_zone));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.info_tab_notify));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.device_rtt_conf));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.device_rtt_com));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.sms_label));
        BottomNavigationMenuView menuView = (BottomNavigationMenuView) bottomNavigation.getMenuView();

        // Menu children are addressed by position, so this needs at least three items. Items 0 and
        // 2 get 20 dp icons, and item 1 is tinted green.
        ImageView imageView = (ImageView) menuView.getChildAt(0).findViewById(R.id.navigation_bar_item_icon_view);
        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // 20 dp is converted to pixels and truncated. At a density of 2.75 this gives 55 px.
        params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, dm);
        params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, dm);
        imageView.setLayoutParams(params);


        imageView = (ImageView) menuView.getChildAt(2).findViewById(R.id.navigation_bar_item_icon_view);
        params = imageView.getLayoutParams();
        dm = getResources().getDisplayMetrics();
        params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, dm);
        params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, dm);
        imageView.setLayoutParams(params);

        imageView = ((ImageView) menuView.getChildAt(1).findViewById(R.id.navigation_bar_item_icon_view));
        imageView.setColorFilter(getResources().getColor(R.color.colorPrimaryGreen));

        setUpBlurView();

        tracksSheetBehavior = BottomSheetBehavior.from(
                tracksBottomSheet = findViewById(R.id.tracks_bottom_sheet));
        tracksSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        clearTrackButton.setOnClickListener(v -> {
            if (isTrackShown()) {
                clearTracks();
            }
            resetTracksDialogState();
            tracksSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        });

        deviceSheetBehavior = BottomSheetBehavior.from(
                deviceBottomSheet = findViewById(R.id.device_bottom_sheet));
        deviceSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);

        zoneSheetBehavior = BottomSheetBehavior.from(
                zoneBottomSheet = findViewById(R.id.geozone_bottom_sheet));
        zoneSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);

        infoButton = findViewById(R.id.info_track_button);
        infoButton.setOnClickListener(view_dev_info);
        infoButton.setVisibility(View.VISIBLE);

        deviceSelectBehavior = BottomSheetBehavior.from(
                deviceSelectSheet = findViewById(R.id.device_select_bottom_sheet));
        hideDeviceSelectDialog();

        quickZoneBehavior = BottomSheetBehavior.from(
                quickZoneSheet = findViewById(R.id.quick_zone_bottom_sheet));
        quickZoneBehavior.setFitToContents(true);
        quickZoneBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        quickZoneBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                // The hide is treated as closing the quick zone only when isResizeZone is false.
                // During a resize, the toolbar, top sheet and info button stay hidden, and
                // create-zone mode keeps its value.
                if (newState == BottomSheetBehavior.STATE_HIDDEN && !isResizeZone) {
                    toolbar.setVisibility(View.VISIBLE);
                    restoreTopSheetState();
                    infoButton.setVisibility(View.VISIBLE);
                    trackerPathViewModel.setCreateZoneMode(-1);
                }
                // The blur follows the sheet: it is shown in any state other than hidden and
                // removed when the sheet is hidden. The other sheets below repeat this rule.
                if (newState == BottomSheetBehavior.STATE_HIDDEN && blurView.getVisibility() == View.VISIBLE) {
                    blurView.setVisibility(View.GONE);
                } else if (newState != BottomSheetBehavior.STATE_HIDDEN && blurView.getVisibility() != View.VISIBLE) {
                    blurView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            }
        });

        createZoneBehavior = BottomSheetBehavior.from(
                createZoneSheet = findViewById(R.id.create_zone_bottom_sheet));
        createZoneBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        createZoneBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                // Управляет видимостью BlurView и меню после закрытия панели
                if (newState == BottomSheetBehavior.STATE_HIDDEN && !isResizeZone) {
                    loadGeozone();
                    btn_next.setVisibility(View.VISIBLE);
                    btn_previouse.setVisibility(View.VISIBLE);
                    findme.setVisibility(View.VISIBLE);
                    goDeviceButton.setVisibility(View.VISIBLE);
                    toolbar.setVisibility(View.VISIBLE);
                    restoreTopSheetState();
                    infoButton.setVisibility(View.VISIBLE);
                    trackerPathViewModel.setCreateZoneMode(-1);
                    showBottomNavigationView(bottomNavigation);
                }
                if (newState == BottomSheetBehavior.STATE_HIDDEN && blurView.getVisibility() == View.VISIBLE) {
                    blurView.setVisibility(View.GONE);
                } else if (newState != BottomSheetBehavior.STATE_HIDDEN && blurView.getVisibility() != View.VISIBLE) {
                    blurView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            }
        });

        initGeoZoneMenuDialog();
        zoneBottomMenuBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                if (newState == BottomSheetBehavior.STATE_HIDDEN && blurView.getVisibility() == View.VISIBLE) {
                    blurView.setVisibility(View.GONE);
                } else if (newState != BottomSheetBehavior.STATE_HIDDEN && blurView.getVisibility() != View.VISIBLE) {
                    blurView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            }
        });

        zone_apply_cancel_panel = findViewById(R.id.bottom_create_panel);

        /*трансформирует корневой layout и дочерние, вызывается повторно при каждом getRootWindowInsets()*/
        CoordinatorLayout hide_zone_panel = findViewById(R.id.hide_zone_panels_root);
        ViewCompat.setOnApplyWindowInsetsListener(hide_zone_panel, (v, insets) -> {
            int bottom = insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom;
            v.setPadding(
                    v.getPaddingLeft(),
                    v.getPaddingTop(),
                    v.getPaddingRight(),
                    bottom
            );

            // The apply/cancel panel is padded only while visible, using the same bottom inset as
            // its root.
            if (zone_apply_cancel_panel.getVisibility() == View.VISIBLE) {
                setBottomPadding(zone_apply_cancel_panel, bottom);
            }
            return insets;
        });


        statObjectBehavior = BottomSheetBehavior.from(
                statObjectSheet = findViewById(R.id.stat_object_select_bottom_sheet));
        statObjectBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        statObjectBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                if (newState == BottomSheetBehavior.STATE_HIDDEN && blurView.getVisibility() == View.VISIBLE) {
                    blurView.setVisibility(View.GONE);
                } else if (newState != BottomSheetBehavior.STATE_HIDDEN && blurView.getVisibility() != View.VISIBLE) {
                    blurView.setVisibility(View.VISIBLE);
                }
                // Once the stat object sheet is hidden, the top sheet visibility is recomputed.
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    initTopSheetBehaviorVisibility();
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            }
        });
        statObjectRecyclerView = findViewById(R.id.stat_object_recycler_view);
        statObjectRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        statObjectOnSwitch = findViewById(R.id.statobject_onoff_switch);

        statObjectsViewModel = new ViewModelProvider(this).get(StatObjectsViewModel.class);
        statObjectNoText = findViewById(R.id.no_statobject_text);
        statObjectCreateButton = findViewById(R.id.no_statobject_button);
        statObjectUpdateButton = findViewById(R.id.stat_object_update_button);
        statObjectProgress = findViewById(R.id.stat_object_progress);

        statObjectUpdateButton.setOnClickListener(v -> {
            if (CustomTools.haveNetworkConnection(this, "RTTViewer_Activity_Main")) {
                statObjectProgress.setVisibility(View.VISIBLE);
                statObjectsViewModel.getStatObjectsLiveData().setValue(null);
                loadStatObjects();
            } else {
                CustomTools.ShowToast(this, getString(R.string.no_internet));
            }
        });
        statObjectOnSwitch.setChecked(isStatObjectShow());
        statObjectOnSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> setStatObjectShow(isChecked));
        statObjectCreateButton.setOnClickListener(d -> {
            // This button is both "create" and "retry", told apart only by its current label text.
            // A retry restores the "create" texts before loading page 1.
            if (statObjectCreateButton.getText().toString().equals(getString(R.string.retry))) {
                if (CustomTools.haveNetworkConnection(this, "RTTViewer_Activity_Main")) {
                    statObjectNoText.setVisibility(View.GONE);
                    statObjectCreateButton.setVisibility(View.GONE);
                    statObjectNoText.setText(R.string.statobj_no_item1);
                    statObjectCreateButton.setText(R.string.create);
                    statObjectsViewModel.loadStatObjects(1);
                } else {
                    CustomTools.ShowToast(this, getString(R.string.no_internet));
                }
            } else {
                startStatObjectProfile();
            }
        });
        // A downloaded image is matched to a marker by comparing the hide code with statId as a
        // string. A file that cannot be decoded falls back to the default stat object drawable.
        statObjectsViewModel.getImageFileFromServer().observe(this, data -> {

            if (data == null) return;
            if (my_overlay == null) return;
            for (OverlayItem_Marker item : my_overlay.getDisplayedItems()) {
                if (item.GetHideCode().equals(String.valueOf(data.statId))) {
                    if (data.file != null) {
                        Drawable dr = CustomTools.get_drawable_from_path(this, data.file.getAbsolutePath());
                        if (dr == null) {
                            dr = getResources().getDrawable(R.drawable.stat_obj_default);
                        }
                        if (dr != null) {
                            item.setMarker(dr);
                        }
                        mMapView.invalidate();
                    }
                }
            }
        });
        // A null value skips the list update but still reaches the progress check below.
        statObjectsViewModel.getStatObjectsLiveData().observe(this, statObjects -> {

            if (statObjects != null) {
                if (statObjects.getStatObjects() != null) {
                    StatObjectAdapter statObjectAdapter = new StatObjectAdapter(this, statObjects, devices);
                    statObjectAdapter.setSelectMode(true);
                    statObjectAdapter.setListener((item, position) -> {
                        if (statObjectOnSwitch.isChecked()) {
                            GeoPoint point = new GeoPoint(item.getLatitude(), item.getLongitude());
                            center_on_device = false;
                            blurView.setVisibility(View.GONE);
                            statObjectBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                            // animateTo and setCenter are posted, so they run after the zoomTo
                            // call below and after the sheet has started hiding. The zoom is
                            // applied first and the centring second.
                            mMapView.post(() -> {
                                mMapController.animateTo(point);
                                mMapController.setCenter(point);
                            });
                            mMapController.zoomTo(18.0);
                        } else {
                            CustomTools.ShowToast(this, getString(R.string.enable_stat_objects_for_show));
                        }
                    });
                    // The list is sorted in place, and the adapter holds the same object, so it
                    // shows the sorted order.
                    Collections.sort(statObjects.getStatObjects());
                    statObjectRecyclerView.setAdapter(statObjectAdapter);
                    if (statObjects.getObjectCount() != 0) {
                        statObjectNoText.setVisibility(View.GONE);
                        statObjectCreateButton.setVisibility(View.GONE);
                        statObjectOnSwitch.setVisibility(View.VISIBLE);
                    } else {
                        statObjectNoText.setVisibility(View.VISIBLE);
                        statObjectCreateButton.setVisibility(View.VISIBLE);
                        statObjectOnSwitch.setVisibility(View.GONE);
                        // Unchecking the switch here fires its change listener, so
                        // setStatObjectShow(false) is stored as well.
                        statObjectOnSwitch.setChecked(false);
                    }
                    if (isStatObjectShow()) {
                        clearStatObjects();
                        showStatObjects();
                    }
                    // A pending centring request is found by compareTo == 0 against the loaded
                    // list. If it is not found, a dialog is shown and the request is kept. If it
                    // is found while stat objects are hidden, only that object is shown and the
                    // request is cleared.
                    if (trackerPathViewModel.getCenteredStatObject() != null) {
                        StatObjectsViewModel.StatObject objectForCenter = trackerPathViewModel.getCenteredStatObject();
                        boolean centered = false;
                        for (StatObjectsViewModel.StatObject object : statObjects.getStatObjects()) {
                            if (object.compareTo(objectForCenter) == 0) {
                                GeoPoint point = new GeoPoint(objectForCenter.getLatitude(), objectForCenter.getLongitude());
                                center_on_device = false;

                                mMapView.post(() -> {
                                    mMapController.animateTo(point);
                                    mMapController.setCenter(point);
                                });
                                mMapController.zoomTo(18.0);
                                centered = true;
                                break;
                            }
                        }
                        if (!centered) {
                            new MaterialAlertDialogBuilder(this)
                                    .setTitle(R.string.error)
                                    .setIcon(R.drawable.ic_warning_dialog_material)
                                    .setMessage(R.string.no_show_stat_object_zone)
                                    .setPositiveButton(R.string.i_agree_button, null)
                                    .show();
                        } else {
                            if (!isStatObjectShow()) {
                                showOnlySelectedStatObject(trackerPathViewModel.getCenteredStatObject());
                                trackerPathViewModel.setCenteredStatObject(null);
                            }
                        }
                    }
                    if (progress != null) progress.setVisibility(View.GONE);
                }
            }
            // The "ready" toast appears only when a user-triggered refresh had made the progress
            // visible.
            if (statObjectProgress != null && statObjectProgress.getVisibility() == View.VISIBLE) {
                statObjectProgress.setVisibility(View.GONE);
                CustomTools.ShowToast(this, getString(R.string.ready_button));
            }
        });
        // Stat objects are not loaded while a theme restart is pending.
        if (!isThemeNeedRestart) {
            loadStatObjects();
        }
        Button addMoneyButton = findViewById(R.id.account_balance_add_button);
        addMoneyButton.setOnClickListener(v -> {
            openPayment();
        });
        trackerPathViewModel.getTopSheetParams(true);

        tracksSheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                // Hiding any of these three sheets clears the bottom selection, restarts the zoom
                // timer and restores the top sheet.
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    if (blurView.getVisibility() == View.VISIBLE) {
                        blurView.setVisibility(View.GONE);
                    }
                    unselectBottomItems();
                    setZoomTime();
                    restoreTopSheetState();
                } else if (newState != BottomSheetBehavior.STATE_HIDDEN && blurView.getVisibility() != View.VISIBLE) {
                    blurView.setVisibility(View.VISIBLE);
                }
                // The clear button is offered only while a track is on the map.
                if (isTrackShown()) {
                    clearTrackButton.setVisibility(View.VISIBLE);
                } else {
                    clearTrackButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            }
        });
        deviceSheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    if (blurView.getVisibility() == View.VISIBLE) {
                        blurView.setVisibility(View.GONE);
                    }
                    unselectBottomItems();
                    setZoomTime();
                    restoreTopSheetState();
                } else if (newState != BottomSheetBehavior.STATE_HIDDEN && blurView.getVisibility() != View.VISIBLE) {
                    blurView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            }
        });
        zoneSheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    if (blurView.getVisibility() == View.VISIBLE) {
                        blurView.setVisibility(View.GONE);
                    }
                    unselectBottomItems();
                    setZoomTime();
                    restoreTopSheetState();
                } else if (newState != BottomSheetBehavior.STATE_HIDDEN && blurView.getVisibility() != View.VISIBLE) {
                    blurView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            }
        });

        // layers sheet
        final RelativeLayout zoneLayout = findViewById(R.id.zone_layout);
        final RelativeLayout proxyZoneLayout = findViewById(R.id.proxy_zone);
        final RelativeLayout quickLayout = findViewById(R.id.quick_layout);
        final RelativeLayout manageTrackersLayout = findViewById(R.id.manage_trackers_layout);
        final RelativeLayout showTrackersLayout = findViewById(R.id.show_trackers_layout);
        final RelativeLayout goTrackerLayout = findViewById(R.id.go_tracker_layout);
        final RelativeLayout selectTrackerLayout = findViewById(R.id.select_tracker_layout);
        final RelativeLayout journalLayout = findViewById(R.id.journal_layout);
        final RelativeLayout reportLayout = findViewById(R.id.report_layout);
        final RelativeLayout statLayout = findViewById(R.id.stat_layout);
        goTrackerTitle = findViewById(R.id.go_tracker_title);
        bottomCacheCheck = findViewById(R.id.cache_check);
        bottomTrackCountTitle = findViewById(R.id.tracker_bottom_count);
        bottomTrackerSelectButton = findViewById(R.id.tracker_bottom_layout);
        bottomAddTrackerButton = findViewById(R.id.add_device_bottom_button);
        final RelativeLayout selectDayLayout = findViewById(R.id.select_day_layout);
        final RelativeLayout todayLayout = findViewById(R.id.today_layout);
        final RelativeLayout yestodayLayout = findViewById(R.id.yestoday_layout);
        final RelativeLayout hourLayout = findViewById(R.id.hour_layout);
        ImageView hourSetButton = findViewById(R.id.hour_set_button);
        layerButton = findViewById(R.id.layer_button);
        progress = findViewById(R.id.progress);
        initTopSheet();
        initTopSheetBehaviorVisibility();
        bottomCacheCheck.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            trackerPathViewModel.setShowFromCache(isChecked);
        });
        bottomTrackerSelectButton.setOnClickListener(v -> {
            blurView.setVisibility(View.GONE);
            tracksSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            initTrackParams();
            CreateMultiList(true);
        });

        selectDayLayout.setOnClickListener(v -> {
            blurView.setVisibility(View.GONE);
            tracksSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            showParamDialog();

        });

        todayLayout.setOnClickListener(v -> {
            // A null tracker selection blocks all three quick periods.
            if (trackerPathViewModel.getSelectedBottomTrackers().getValue() == null) {
                CustomTools.ShowToast(this, getString(R.string.track_list_empty_error));
                return;
            }
            List<Calendar> cal = new ArrayList<>();
            cal.add(Calendar.getInstance());
            showTracksForDate(cal);
        });

        yestodayLayout.setOnClickListener(v -> {
            if (trackerPathViewModel.getSelectedBottomTrackers().getValue() == null) {
                CustomTools.ShowToast(this, getString(R.string.track_list_empty_error));
                return;
            }
            List<Calendar> cal = new ArrayList<>();
            Calendar temp = Calendar.getInstance();
            Date date = new Date();
            // "Yesterday" is now minus a fixed 86,400,000 ms (24 × 60 × 60 × 1000).
            date.setTime(System.currentTimeMillis() - (24 * 60 * 60 * 1000L));
            temp.setTime(date);
            cal.add(temp);
            showTracksForDate(cal);
        });

        hourLayout.setOnClickListener(v -> {
            if (trackerPathViewModel.getSelectedBottomTrackers().getValue() == null) {
                CustomTools.ShowToast(this, getString(R.string.track_list_empty_error));
                return;
            }
            List<Calendar> cal = new ArrayList<>();
            // The hour mode passes the current time alongside today's date.
            long hour = System.currentTimeMillis();
            cal.add(Calendar.getInstance());

            showTracksForDate(cal, hour);
        });

        hourSetButton.setOnClickListener(v -> {
            // Menu item ids 0 to 3 map to the stored values 60, 120, 180 and 240. Any other id
            // stores 60. A stored value outside these four leaves no item checked.
            String[] t = getResources().getStringArray(R.array.track_time_limits);
            PopupMenu popupMenu = new PopupMenu(this, hourSetButton);
            int hour = settings.getInt("track_limit_time", 60);
            for (int i = 0; i < t.length; i++) {
                MenuItem item = popupMenu.getMenu().add(Menu.NONE, i, Menu.NONE, t[i]);
                item.setCheckable(true);
                if (hour == 60) {
                    if (i == 0) item.setChecked(true);
                }
                if (hour == 120) {
                    if (i == 1) item.setChecked(true);
                }
                if (hour == 180) {
                    if (i == 2) item.setChecked(true);
                }
                if (hour == 240) {

                    if (i == 3) item.setChecked(true);
                }
            }
            popupMenu.setOnMenuItemClickListener(menuItem -> {
                int resHour = 60;
                if (menuItem.getItemId() == 0) resHour = 60;
                else if (menuItem.getItemId() == 1) resHour = 120;
                else if (menuItem.getItemId() == 2) resHour = 180;
                else if (menuItem.getItemId() == 3) resHour = 240;
                ((TextView) findViewById(R.id.hour_track_title)).setText(getString(R.string.hour_title, resHour));
                settings_editor.putInt("track_limit_time", resHour).apply();
                return true;
            });
            Logger.v("RTTViewer_Activity_Main", "Show popup menu",false);
            popupMenu.show();
        });

        bottomAddTrackerButton.setOnClickListener(v -> {
            if (CustomTools.haveNetworkConnection(this, "RTTViewer_Activity_Main")) {
                Intent addTerminal = new Intent(this, AddTrackerActivity.class);
                addTrackerLauncher.launch(addTerminal);
            } else
                CustomTools.ShowToast(this
                        , getString(R.string.no_internet) + " " + getString(R.string.add_tracker_notadded));
        });
        zoneLayout.setOnClickListener(v -> {
            zoneSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            // The 400 ms delay lets the hide animation of the current sheet run before the next
            // one opens.
            new Handler().postDelayed(this::showZoneBottomDialog, 400);
        });
        proxyZoneLayout.setOnClickListener(v -> {
            blurView.setVisibility(View.GONE);
            zoneSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        });

        quickLayout.setOnClickListener(v -> {
            blurView.setVisibility(View.GONE);
            zoneSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            new Handler().postDelayed(this::showQuickZone, 400);
        });
        manageTrackersLayout.setOnClickListener(v -> {
            blurView.setVisibility(View.GONE);
            deviceSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            initTopSheetBehaviorVisibility();
            SetBntSelect();
        });
        showTrackersLayout.setOnClickListener(v -> {
            blurView.setVisibility(View.GONE);
            deviceSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            showAllTrackers();
            initTopSheetBehaviorVisibility();
        });
        goTrackerLayout.setOnClickListener(v -> {
            blurView.setVisibility(View.GONE);
            deviceSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            showPathToTracker();
            initTopSheetBehaviorVisibility();
        });
        selectTrackerLayout.setOnClickListener(v -> {
            blurView.setVisibility(View.GONE);
            deviceSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            // Nothing opens until the adapter exists. An empty list shows the no-device text,
            // which opens DeviceActivity unless settings are hidden by the tariff.
            if (deviceSelectAdapter != null) {
                deviceSelectAdapter.setCurrentDevice(getCurrentDevice());
                deviceSelectAdapter.updateTrackersList(createTrakersList());
                if (deviceSelectAdapter.getItemCount() == 0) {
                    noDevice.setVisibility(View.VISIBLE);
                    if (!tarifParams.isHideSettings()) {
                        noDevice.setOnClickListener(v1 -> {
                            Intent i = new Intent(this, DeviceActivity.class);
                            i.putExtra("nocheck", settings.getBoolean("device_nocheck", false));
                            deviceActivityLauncher.launch(i);
                        });
                    } else {
                        noDevice.setText(getString(R.string.no_device_title1));
                    }
                } else {
                    noDevice.setVisibility(View.GONE);
                }
                // Opens in single-device mode 1. Multi-select is off, so only the set button is
                // shown.
                trackerPathViewModel.setDeviceSelectMode(1);
                trackerPathViewModel.setSelectMode(false);
                deviceSelectAdapter.setMaySelect(false);
                applyButton.setVisibility(View.GONE);
                setButton.setVisibility(View.VISIBLE);
                trackerPathViewModel.setLaunchedDialog(deviceSelectBehavior);
                showDeviceSelectDialog();
            }
        });
        journalLayout.setOnClickListener(v -> {
            blurView.setVisibility(View.GONE);
            deviceSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            showJournal();
        });
        reportLayout.setOnClickListener(v -> {
            blurView.setVisibility(View.GONE);
            deviceSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            showReport();
        });
        statLayout.setOnClickListener(v -> {
            deviceSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            new Handler().postDelayed(this::showStatObjectDialog, 400);
        });


        // Any bottom item first hides the top sheet and stops the zoom timer, so panels are not
        // hidden while a sheet is in use.
        bottomNavigation.setOnItemSelectedListener(menuItem -> {
            hideTopSheet();
            if (zoom_timer != null) {
                zoom_timer.cancel();
                zoom_timer = null;
            }
            if (menuItem.getItemId() == R.id.bottom_geozones) {
                showGeozoneBottomDialog();
                return true;
            } else if (menuItem.getItemId() == R.id.bottom_devices) {
                showDeviceBottomDialog();
                return true;
            } else if (menuItem.getItemId() == R.id.bottom_tracks) {
                Commons.checkWritePermission(this, (requestCode, isAllGranted) -> {
                    // With the newer storage API, a folder must be chosen first. The tracks dialog
                    // opens at once only if no folder dialog had to be shown. Otherwise write
                    // permission is required.
                    if (FileUtils.isNewApiRequired()) {
                        boolean isShowFolderDialog = showAppFolderDialog("app_folder_tree", getString(R.string.api31_app_folder_message), trackModeBottomLauncher, new CustomTools.OnFolderSelectListener() {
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
                                // Nothing to do
                            }
                        });
                        if (!isShowFolderDialog) {
                            showTracksBottomDialog();
                        }
                    } else {
                        if (isAllGranted) {
                            showTracksBottomDialog();
                            return;
                        }

                        Intent intent = PermissionActivity.getIntent(getApplicationContext(), new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE});
                        if (intent != null) {
                            showTrackBottomLauncher.launch(intent);
                        }
                    }
                });
                return true;
            }

            // Return false if the item isn't handled
            return false;
        });
        // INVISIBLE rather than GONE, so the dialog keeps its layout space.
        infoDialog.setVisibility(View.INVISIBLE);

        trackLoadedButton.setOnClickListener(v -> {
            showLoadedTracks();
        });
        trackButton.setOnClickListener(v -> {
            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            TrackStatFragment trackfragment = (TrackStatFragment) manager.findFragmentByTag("trackfragment");
            // A single track opens its chart directly, unless the fragment is already present.
            // Several tracks open a menu with one entry per track.
            if (trackDistances.size() == 1) {
                if (trackfragment == null) {
                    trackfragment = new TrackStatFragment();
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    transaction.replace(R.id.chart_layout, trackfragment, "trackfragment");
                    transaction.commit();
                    ConstraintLayout.LayoutParams zoomLayoutParams = (ConstraintLayout.LayoutParams) zoom_layout.getLayoutParams();
                    // The zoom controls are anchored above the chart, and the bottom navigation is
                    // hidden to make room for it.
                    zoomLayoutParams.bottomToTop = R.id.chart_layout;
                    hideBottomNavigationView(bottomNavigation);
                    setTrackLayoutParams(true);
                }
            } else {
                ContextThemeWrapper ctw = new ContextThemeWrapper(this, R.style.PopupMenu);
                PopupMenu popupMenu = new PopupMenu(ctw, trackButton);
                int size = trackDistances.size();
                if (size != 0) {
                    for (int i = 0; i < size; i++) {
                        MenuItem item
                                = popupMenu.getMenu().add(Menu.NONE,
                                i,
                                Menu.NONE,
                                String.format("%.2f", trackDistances.get(i)) + " km");

                        int color;
                        try {
                            // A track with no "color" field is shown in red.
                            color = track_info.get(i).getInt("color");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            color = Color.RED;
                        }
                        Drawable drawable = getResources().getDrawable(R.drawable.ic_track);
                        drawable.setTint(color);
                        item.setIcon(drawable);
                        item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                    }
                    // Force the popup helper to show item icons
                    try {
                        Field[] fields = popupMenu.getClass().getDeclaredFields();
                        for (Field field : fields) {
                            if ("mPopup".equals(field.getName())) {
                                field.setAccessible(true);
                                Object menuPopupHelper = field.get(popupMenu);
                                Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
                                Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
                                setForceIcons.invoke(menuPopupHelper, true);
                                break;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    popupMenu.setOnMenuItemClickListener(item -> {
                        // The item id is the index into track_info, set when the menu was built.
                        int pos = item.getItemId();
                        JSONObject info;
                        try {
                            info = track_info.get(pos);
                        } catch (ArrayIndexOutOfBoundsException e) {
                            Logger.e("RTTViewer_Activity_Main", "", e, false);
                            info = null;
                        }
                        if (info != null) {
                            JSONArray array = new JSONArray();
                            try {
                                array = info.getJSONArray("bbox");
                                SpanToBoundingBox(array);
                            } catch (JSONException e) {
                                Logger.e("RTTViewer_Activity_Main", "", e, false);
                            }
                            if (trackButton != null) {
                                int set_color;
                                selectedTrack = pos;
                                try {
                                    set_color = info.getInt("color");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    set_color = Color.RED;
                                }
                                Drawable dr = getApplicationContext().getResources().getDrawable(R.drawable.ic_arrow_drop_down);
                                // The drawables are sized to 60 × 60 px.
                                dr.setBounds(0, 0, 60, 60);
                                dr.setTint(Color.BLACK); // указанный цвет будет добавлен к изображению
                                Drawable dr_arrow = getApplicationContext().getResources().getDrawable(R.drawable.ic_track);
                                dr_arrow.setBounds(0, 0, 60, 60);
                                dr_arrow.setTint(set_color);
                                trackButton.setCompoundDrawables(null, null, dr_arrow, null);
                                clearPointMarkers();
                                if (listener != null)
                                    listener.onChange();
                                // In this branch the transaction begun on the click has not been
                                // committed yet, so it can be committed here. A transaction may be
                                // committed only once, so this must stay the only commit on this
                                // path.
                                if (manager.findFragmentByTag("trackfragment") == null) {
                                    TrackStatFragment newFragment = new TrackStatFragment();
                                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                                    transaction.replace(R.id.chart_layout, newFragment, "trackfragment");
                                    transaction.commit();
                                    ConstraintLayout.LayoutParams zoomLayoutParams = (ConstraintLayout.LayoutParams) zoom_layout.getLayoutParams();
                                    zoomLayoutParams.bottomToTop = R.id.chart_layout;
                                    hideBottomNavigationView(bottomNavigation);
                                    setTrackLayoutParams(true);
                                }
                                if (trackAdapter != null) {
                                    trackAdapter.setLastColor(set_color);
                                }
                            }

                        }
                        return true;
                    });
                    popupMenu.show();
                }
            }
        });
        detailButton.setOnClickListener(v -> {
            // The button's label is the toggle state: "show" draws the track points, and anything
            // else removes them.
            if (detailButton.getText().toString().equals(getString(R.string.track_button_show))) {
                detailButton.setText(getString(R.string.track_button_clear));
                TrackPath.showPoints(mMapView, true);
            } else {
                detailButton.setText(getString(R.string.track_button_show));
                TrackPath.showPoints(mMapView, false);
            }
        });
        zone = new GeoZone(getApplicationContext());

        setNavigationViewItems();

        // The send item is hidden when the platform is not the main domain.
        if (!WebApi.equalMainDomain(WebApi.getHttpMonitoringPlatform(this, settings))) {
            if (navigationView != null) {
                if (navigationView.getMenu() != null) {
                    MenuItem nav_send = navigationView.getMenu().findItem(R.id.nav_send);
                    if (nav_send != null) {
                        nav_send.setVisible(false);
                    }
                }
            }
        }

        TextView version = navigationView.getHeaderView(0).findViewById(R.id.textView1);
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String versionName = pInfo.versionName;
            version.setText(getString(R.string.version_cap) + ' ' + versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        langNavButton = navigationView.getHeaderView(0).findViewById(R.id.floatingActionButton);

        invertSwitch = findViewById(R.id.invert_switch);

        dayNightButton.setOnClickListener(v -> {
            // With no stored choice, the current system mode is the default. The opposite mode is
            // then stored.
            boolean isNightModes = settings.getBoolean("user_night_modes", Commons.isNightMode(this));
            if (isNightModes) {
                dayNightButton.setImageResource(R.drawable.ic_day);
            } else {
                dayNightButton.setImageResource(R.drawable.ic_night);
            }
            settings_editor.putBoolean("user_night_modes", !isNightModes).apply();
            // The theme is written with commit, so it is on disk before setNightMode applies the
            // new mode. true is stored as "0" (day) and false as "1".
            settings_editor.putString("pref_theme", isNightModes ? "0" : "1").commit();
            firstPositionRequestCount = 1;
            Commons.setNightMode(!isNightModes);
        });

        checkEnabledLanguage();
        langNavButton.setOnClickListener(v -> {
            if (langLayout.getVisibility() != View.VISIBLE) {
                enterReveal();
            }
        });

        String[] langid = getResources().getStringArray(R.array.language_int_values);
        // The stored language is a numeric string. The first entry of language_int_values is the
        // default.
        setLanguageButtonImage(Integer.valueOf(settings.getString("pref_language", langid[0])));

        langLayout = findViewById(R.id.lang_layout);

        setStartParams();
        intent_filter = new IntentFilter();
        intent_filter.addAction("update_location");
        intent_filter.addAction("need_reload_tracks");
        intent_filter.addAction("com.app.rtt.viewer.CompletedDownload");
        // A failed registration is logged only, and onCreate continues without the receiver.
        try {
            Logger.v("RTTViewer_Activity_Main", "register receiver", false);
            registerReceiver(bcreceiver, intent_filter);
        } catch (RuntimeException e) {
            Logger.v("RTTViewer_Activity_Main", "register receiver exception", false);
        }

        text_distanse = findViewById(R.id.text_distance);
        //текст с расстоянием
        path_activated = false;//флаг активации построения пути
        center_on_device = true;
        // Map rotation is switched off at every start.
        settings_editor.putBoolean("rotate_map", false);
        settings_editor.apply();
        init_map();
        createActivity();
        // The policy item is shown when no platform is set or the platform is the main domain.
        if (!WebApi.getMonitoringPlatform(this, "").equals("")) {
            if (WebApi.equalMainDomain(WebApi.getMonitoringPlatform(this, ""))) {
                Menu menu = this.navigationView.getMenu();
                menu.findItem(R.id.nav_policy).setVisible(true);
            } else {
                Menu menu = this.navigationView.getMenu();
                menu.findItem(R.id.nav_policy).setVisible(false);
            }
        } else {
            Menu menu = this.navigationView.getMenu();
            menu.findItem(R.id.nav_policy).setVisible(true);
        }
        // change_map is a one-shot flag. The warning appears only when the active map type, day or
        // night, is 2, and the flag is removed afterwards.
        if (settings.getBoolean("change_map", false)) {
            if (!Commons.isNightMode(this)) {
                if (settings.getInt("map_type", 1) == 2) {
                    new MaterialAlertDialogBuilder(this)
                            .setTitle(R.string.warning_title)
                            .setIcon(R.drawable.ic_warning_dialog_material)
                            .setMessage(getString(R.string.map_folder_changed_message, settings.getString("pref_mapsforge_folder", "")))
                            .setPositiveButton(R.string.i_agree_button, null)
                            .show();
                }
            } else {
                if (settings.getInt("map_type_night", 1) == 2) {
                    new MaterialAlertDialogBuilder(this)
                            .setTitle(R.string.warning_title)
                            .setIcon(R.drawable.ic_warning_dialog_material)
                            .setMessage(getString(R.string.map_folder_changed_message, settings.getString("pref_mapsforge_folder", "")))
                            .setPositiveButton(R.string.i_agree_button, null)
                            .show();
                }
            }
            settings_editor.remove("change_map").commit();
        }

        trackerPathViewModel.getAccountData().observe(this, account -> {
            if (account != null) {
                // Result 1000 opens the finance screen, and any other result shows a toast. The
                // value is reset to null so it is not handled twice. The progress is hidden in
                // every case.
                if (account.getResult() == 1000) {
                    FinanceActivity.startActivity(this, trackerPathViewModel.getTempPass(), financeLauncher);
                } else {
                    CustomTools.ShowToast(getApplicationContext(), getString(R.string.login_confirm_answ_1002));
                }
                trackerPathViewModel.getAccountData().postValue(null);
            }
            binding.progress.setVisibility(View.GONE);
        });
        // Each new road replaces the previous one. The old overlay is found by its id "road_path",
        // and the progress dialog is dismissed whether or not routing succeeded.
        trackerPathViewModel.getRoadData().observe(this, road -> {
            for (Overlay overlay :
                    mMapView.getOverlays()) {
                if (overlay != null) {
                    if (overlay instanceof Polyline) {
                        Polyline line = (Polyline) overlay;
                        if (line.getId() != null) {
                            if (line.getId().equals("road_path")) {
                                mMapView.getOverlays().remove(overlay);
                            }
                        }
                    }
                }
            }
            if (pd != null && pd.isShowing()) {
                try {
                    pd.dismiss();
                    pd = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (road != null) {
                if (road.mStatus == Road.STATUS_OK) {
                    double time = road.mDuration;
                    double distance = road.mLength;

                    try {
                        // The distance is rounded up to one decimal, so 3.21 is shown as 3.3. The
                        // text is labelled with the viewer_km string.
                        BigDecimal d_bd = new BigDecimal(distance).setScale(1, RoundingMode.UP);
                        float distance_out = d_bd.floatValue();
                        text_distanse.setVisibility(View.VISIBLE);
                        text_distanse.setText(getString(R.string.viewer_distance_title) + ' ' + distance_out + ' ' + getString(R.string.viewer_km));
                    } catch (NullPointerException e) {
                        Logger.e("RTTViewer_Activity_Main", "", e, false);
                    }
                    Polyline roadOverlay = RoadManager.buildRoadOverlay(road);
                    // Width and colour fall back to those of mPathOverlay when no path setting is
                    // stored, so mPathOverlay must exist before any road arrives.
                    roadOverlay.setWidth(settings.getInt("path_width", Math.round(mPathOverlay.getWidth())));
                    roadOverlay.setColor(settings.getInt("path_color", mPathOverlay.getColor()));
                    roadOverlay.setId("road_path");
                    // The road goes in at index 0 so it is drawn under the other overlays, which
                    // are drawn in list order.
                    mMapView.getOverlays().add(0, roadOverlay);
                    mMapView.invalidate();
                    if (road.mBoundingBox != null) {
                        // The map is zoomed to the route's bounding box only for the first path.
                        // Later updates of the same route keep whatever view the user has set.
                        if (trackerPathViewModel.isFirstPath()) {
                            trackerPathViewModel.setFirstPath(false);
                            mMapView.post(() -> mMapView.zoomToBoundingBox(road.mBoundingBox, true));
                        }
                    }

                } else {
                    // The error snackbar appears only on the first attempt. After that, a failed
                    // route falls back to getLinePath whenever start, stop and a point type other
                    // than -1 are all known.
                    if (trackerPathViewModel.isFirstPath()) {
                        Snackbar snackbar_del_zone = Snackbar.make(
                                findViewById(R.id.viewer_mapview),
                                getString(R.string.path_load_error),
                                Snackbar.LENGTH_LONG);
                        snackbar_del_zone.setBackgroundTint(getResources().getColor(R.color.md_theme_errorContainer));
                        snackbar_del_zone.setTextColor(getResources().getColor(R.color.md_theme_error));
                        snackbar_del_zone.setAnchorView(findViewById(R.id.bottom_navigation));
                        snackbar_del_zone.show();
                    }
                    if (trackerPathViewModel.getStartLocation() != null &&
                            trackerPathViewModel.getStopLocation() != null &&
                            trackerPathViewModel.getPointType() != -1) {
                        getLinePath(trackerPathViewModel.getStopLocation(), trackerPathViewModel.getPointType(), trackerPathViewModel.getStartLocation());
                    }
                }
            }
        });
        // Runs only after isStart is set. The four polygons are created once and then reused, with
        // their point lists cleared before each refill.
        trackerPathViewModel.geoZoneMutableLiveData.observe(this, zone -> {
            if (isStart)
                if (zone != null) {
                    this.zone = zone;
                    InfoWindow.closeAllInfoWindowsOn(mMapView);
                    ArrayList<GeoPoint> pointsList1 = new ArrayList<>();
                    ArrayList<GeoPoint> pointsList2 = new ArrayList<>();
                    ArrayList<GeoPoint> pointsList3 = new ArrayList<>();
                    ArrayList<GeoPoint> pointsList4 = new ArrayList<>();
                    if (geoZone1 != null)
                        geoZone1.getPoints().clear();
                    else
                        geoZone1 = new Polygon();
                    if (geoZone2 != null)
                        geoZone2.getPoints().clear();
                    else
                        geoZone2 = new Polygon();
                    if (geoZone3 != null)
                        geoZone3.getPoints().clear();
                    else
                        geoZone3 = new Polygon();
                    if (geoZone4 != null)
                        geoZone4.getPoints().clear();
                    else
                        geoZone4 = new Polygon();
                    // Zones 1 to 3 are drawn only for tarifType 3, while zone 4 is filled for
                    // every tariff. A zone gets points only when it is available and its alarm
                    // flag equals 1.
                    if (tarifType == 3) {
                        if (this.zone.getZone1() != null) {
                            if (this.zone.getZone1().isAvailabe() && this.zone.getAlarmZoneOn1() == 1) {
                                // The four corners are added in a fixed order, forming a closed
                                // rectangle: left-top, right-top, right-bottom, left-bottom.
                                pointsList1.add(new GeoPoint(this.zone.getZone1().getLeft(), this.zone.getZone1().getTop()));
                                pointsList1.add(new GeoPoint(this.zone.getZone1().getRight(), this.zone.getZone1().getTop()));
                                pointsList1.add(new GeoPoint(this.zone.getZone1().getRight(), this.zone.getZone1().getBottom()));
                                pointsList1.add(new GeoPoint(this.zone.getZone1().getLeft(), this.zone.getZone1().getBottom()));
                                geoZone1.setPoints(pointsList1);
                                geoZone1.setTitle(this.zone.getZoneName1());
                            }
                        }
                        if (this.zone.getZone2() != null) {
                            if (this.zone.getZone2().isAvailabe() && this.zone.getAlarmZoneOn2() == 1) {
                                pointsList2.add(new GeoPoint(this.zone.getZone2().getLeft(), this.zone.getZone2().getTop()));
                                pointsList2.add(new GeoPoint(this.zone.getZone2().getRight(), this.zone.getZone2().getTop()));
                                pointsList2.add(new GeoPoint(this.zone.getZone2().getRight(), this.zone.getZone2().getBottom()));
                                pointsList2.add(new GeoPoint(this.zone.getZone2().getLeft(), this.zone.getZone2().getBottom()));
                                geoZone2.setPoints(pointsList2);
                                geoZone2.setTitle(this.zone.getZoneName2());
                            }
                        }
                        if (this.zone.getZone3() != null) {
                            if (this.zone.getZone3().isAvailabe() && this.zone.getAlarmZoneOn3() == 1) {
                                pointsList3.add(new GeoPoint(this.zone.getZone3().getLeft(), this.zone.getZone3().getTop())); // top
                                pointsList3.add(new GeoPoint(this.zone.getZone3().getRight(), this.zone.getZone3().getTop())); // top
                                pointsList3.add(new GeoPoint(this.zone.getZone3().getRight(), this.zone.getZone3().getBottom())); // bottom
                                pointsList3.add(new GeoPoint(this.zone.getZone3().getLeft(), this.zone.getZone3().getBottom())); // bottom
                                geoZone3.setPoints(pointsList3);
                                geoZone3.setTitle(this.zone.getZoneName3());
                            }
                        }

                    }
                    if (this.zone.getZone4() != null) {
                        if (this.zone.getZone4().isAvailabe() && this.zone.getAlarmZoneOn4() == 1) {
                            pointsList4.add(new GeoPoint(this.zone.getZone4().getLeft(), this.zone.getZone4().getTop()));
                            pointsList4.add(new GeoPoint(this.zone.getZone4().getRight(), this.zone.getZone4().getTop()));
                            pointsList4.add(new GeoPoint(this.zone.getZone4().getRight(), this.zone.getZone4().getBottom()));
                            pointsList4.add(new GeoPoint(this.zone.getZone4().getLeft(), this.zone.getZone4().getBottom()));
                            geoZone4.setPoints(pointsList4);
                            geoZone4.setTitle(this.zone.getZoneName4());
                        }
                    }
                    mMapView.invalidate();
                    geozoneLoaded = true;
                }
            // When the zone menu sheet is the dialog that was launched, its values are refreshed
            // here. The return below leaves only this observer call, and deviceSelectAdapter must
            // already be set.
            if (trackerPathViewModel.getLaunchedDialog() != null) {
                if (trackerPathViewModel.getLaunchedDialog() == zoneBottomMenuBehavior) {
                    setBottomZonesValues();
                    if (bmpProgress != null) {
                        bmpProgress.setVisibility(View.GONE);
                    }
                    String zoneManageAvailable = isZoneManageAvailable(deviceSelectAdapter.getCurrentDevice());
                    if (zoneManageAvailable != null) {
                        findViewById(R.id.bmd_zones_layout).setVisibility(View.GONE);
                        findViewById(R.id.sorry_layout).setVisibility(View.VISIBLE);
                        ((TextView) findViewById(R.id.sorry_text)).setText(zoneManageAvailable);
                        return;
                    } else {
                        findViewById(R.id.bmd_zones_layout).setVisibility(View.VISIBLE);
                        findViewById(R.id.sorry_layout).setVisibility(View.GONE);
                    }

                }
            }
        });

        // The map cache is cleared at most once per request, after which the flag is reset.
        if (trackerPathViewModel.isNeedClearCache()) {
            clearAllMapCache();
            trackerPathViewModel.setNeedClearCache(false);
        }
        backCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {

                // If handleBack returns false, nothing was left to close and the activity
                // finishes. Otherwise, with pref_hide_bottom_panel on (default true), the zoom
                // timer is restarted.
                if (!handleBack()) {
                    finish();
                    return;
                }
                if (settings.getBoolean("pref_hide_bottom_panel", true)) {
                    setZoomTime();
                }
            }
        };
        getOnBackPressedDispatcher().addCallback(this, backCallback);
    }

}
