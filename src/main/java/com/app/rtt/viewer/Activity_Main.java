package com.app.rtt.viewer;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ZoomControls;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.widget.NestedScrollView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.app.lgtlogin.CheckLoginTaskComplete;
import com.app.rtt.Geofences.CustomPaintingSurface;
import com.app.rtt.Geofences.GeoZone;
import com.app.rtt.deivcefragments.DeviceRecyclerAdapter;
import com.app.rtt.deivcefragments.Tracker;
import com.app.rtt.location.TrackerPathViewModel;
import com.app.rtt.settings.TarifParams;
import com.app.rtt.statobjects.StatObjectsViewModel;
import com.app.rtt.traffic.YandexTilesOverlay;
import com.app.rtt.viewer.adapters.CardsGridItemAdapter;
import com.app.rtt.viewer.adapters.TopParamsAdapter;
import com.app.rtt.viewer.adapters.TracksAdapter;
import com.app.rtt.viewer.databinding.MainPortBinding;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDragHandleView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.timepicker.MaterialTimePicker;
import com.lib.constants.Connection;
import com.lib.topsheetbehavior.TopSheetBehavior;

import eightbitlab.com.blurview.BlurView;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import org.json.JSONObject;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polygon;
import org.osmdroid.views.overlay.Polyline;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.MenuItem;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.preference.PreferenceManager;
import com.app.rtt.deivcefragments.TileRecycleAdapter;
import com.app.rtt.deivcefragments.TrackerLinkFragment;
import com.app.rtt.journal.JournalFilter;
import com.app.rtt.settings.DeviceActivity;
import com.app.sqlwrapper.SQL_DataBaseManager;
import com.app.sqlwrapper.SQL_DataBaseWrapper;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lib.customtools.CustomTools;
import com.lib.customtools.FileUtils;
import com.lib.customtools.WebApi;
import com.lib.logger.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.overlay.infowindow.InfoWindow;
import android.util.DisplayMetrics;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ScrollView;
import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import com.app.rtt.deivcefragments.RttConfViewModel;
import com.google.android.play.core.splitcompat.SplitCompat;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.ViewGroup;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.PopupMenu;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import com.app.rtt.deivcefragments.AddTrackerActivity;
import com.app.rtt.finances.FinanceActivity;
import com.app.rtt.permissions.PermissionActivity;
import com.app.rtt.statobjects.StatObjectAdapter;
import com.app.rtt.trackstat.TrackStatFragment;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.snackbar.Snackbar;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import org.osmdroid.bonuspack.routing.Road;
import org.osmdroid.bonuspack.routing.RoadManager;
import org.osmdroid.views.overlay.Overlay;
import com.app.rtt.payments.PaymentActivity;
import com.app.rtt.payments.TariffChangeActivity;
import com.app.rtt.statobjects.StatObjectManageActivity;
import org.osmdroid.util.BoundingBox;
import androidx.core.view.WindowInsetsControllerCompat;
import com.app.rtt.journal.JournalActivity;
import com.app.rtt.reports.MainReportActivity;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import android.app.DownloadManager;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.view.Window;
import android.view.WindowManager;
import com.app.rtt.permissions.FirstRunActivity;
import com.lorvito.updater.ChangesDlg;
import com.lorvito.updater.CheckVersionThread;
import com.lorvito.updater.Updater;
import android.content.DialogInterface;
import androidx.documentfile.provider.DocumentFile;
import com.app.rtt.settings.Activity_Settings_Map;
import java.io.File;
import java.io.FileInputStream;
import java.util.Set;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.rendertheme.AssetsRenderTheme;
import org.mapsforge.map.reader.MapFile;
import org.osmdroid.events.DelayedMapListener;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.mapsforge.MapsForgeTileProvider;
import org.osmdroid.mapsforge.MapsForgeTileSource;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;
import org.osmdroid.views.overlay.TilesOverlay;
import android.graphics.Paint;
import androidx.core.content.ContextCompat;
import com.app.rtt.deivcefragments.Tile;
import com.app.rtt.traffic.TileUpdater;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.tilesource.TileSourcePolicy;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.MapTileIndex;
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;
import android.Manifest;
import com.app.rtt.profile.ProfileViewModel;
import com.app.rtt.settings.MainSettingsFragment;
import com.google.gson.JsonSyntaxException;
import com.lib.customtools.Country;
import com.lib.customtools.NoteInfo;
import com.lib.customtools.NoteStat;
import java.text.DecimalFormat;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import android.graphics.LightingColorFilter;
import com.app.rtt.settings.Activity_Color;
import java.text.ParseException;
import android.content.res.ColorStateList;
import androidx.core.util.Pair;
import com.google.android.material.timepicker.TimeFormat;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import org.osmdroid.tileprovider.modules.SqlTileWriter;
import android.location.Location;
import android.graphics.PorterDuff;
import androidx.constraintlayout.widget.ConstraintSet;
import com.lib.customtools.HttpTools;
import com.lib.customtools.retrofits.DevicePositionPost;
import java.util.HashMap;
import java.util.Map;
import org.osmdroid.views.overlay.OverlayItem;
import androidx.interpolator.view.animation.FastOutLinearInInterpolator;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;
import androidx.recyclerview.widget.GridLayoutManager;
import com.app.rtt.settings.SetTopParamsActivity;
import com.app.rtt.settings.dao.TopSheetParam;
import android.animation.Animator;
import android.view.ViewAnimationUtils;
import com.lib.downloadfile.DownloadParam;
import androidx.appcompat.widget.AppCompatEditText;
import java.io.FileFilter;
import java.util.Collection;
import java.util.HashSet;
import android.widget.AdapterView;
import com.app.rtt.Geofences.PaintHelpFragment;
import com.app.rtt.Geofences.QuickZonePresetSettingsActivity;
import com.google.android.material.textfield.TextInputEditText;
import java.util.concurrent.atomic.AtomicReference;
import org.osmdroid.views.Projection;
import java.util.LinkedHashMap;
import android.text.Html;
import android.view.Gravity;
import androidx.transition.Slide;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;
import com.app.rtt.deivcefragments.RttComFragment;
import com.app.rtt.deivcefragments.RttConfFragment;
import com.app.rtt.deivcefragments.SmsCollection;
import com.app.rtt.settings.InfoDialogSettingsActivity;
import com.app.rtt.viewer.adapters.SmsCommandAdapter;
import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import androidx.core.app.ActivityCompat;
import android.os.Environment;
import android.view.inputmethod.EditorInfo;
import com.app.rtt.profile.ProfileActivity;
import com.app.rtt.settings.Activity_Settings;
import com.app.rtt.settings.Activity_Settings_UpdatePO;
import com.google.android.play.core.splitinstall.SplitInstallManager;
import com.google.android.play.core.splitinstall.SplitInstallManagerFactory;
import com.app.rtt.traffic.Algorithms;
import com.google.gson.JsonArray;
import eightbitlab.com.blurview.RenderScriptBlur;
import android.graphics.drawable.BitmapDrawable;
import org.osmdroid.bonuspack.kml.KmlDocument;

/**
 * Main map screen. It receives background task results through ThreadComplete, login results
 * through CheckLoginTaskComplete and top-sheet item clicks through TopItemFragment, and it
 * registers broadcast receivers for the osmdroid tile provider through IRegisterReceiver.
 */
@SuppressWarnings("deprecation")
public class Activity_Main extends AppCompatActivity implements ThreadComplete, IRegisterReceiver, CheckLoginTaskComplete, TopItemFragment.OnTopItemClickListener {


    protected static final String Tag = "RTTViewer_Activity_Main";


    /**
     * A blank final. Java requires every constructor to assign it exactly once, or the class does
     * not compile.
     */
    private final int DEVICE_ACTIVITY_REQUEST;

    /**
     * Activity request codes. Each must stay distinct from every other request code in this class
     * so a result reaches the right branch. 20002, 20006 and 20007 are not used here.
     */
    private static final int SETTINGS_MAP = 20003;
    private static final int COUNTRY_REQUEST = 20004;
    private static final int APP_FOLDER_DIALOG_REQUEST = 20005;
    private static final int FIRST_RUN_REQUEST = 20001;
    private static final int MAPSFORGE_FOLDER_REQUEST = 20008;
    private static final int TRACK_MODE_REQUEST = 20009;
    private static final int TRACK_MODE_BOTTOM_REQUEST = 20010;

    //The Shared Preferences of the app
    private SharedPreferences settings;
    //Editor for above
    private SharedPreferences.Editor settings_editor;

    private int lang_pref;

    private Connection.Account account;
    private MainPortBinding binding;

    private DrawerLayout drawer;

    /**
     * The list references are final and cannot be replaced. Reload data by clearing and refilling
     * the same list, so anything holding the list sees the change.
     */
    private final ArrayList<DeviceModel> deviceModels;
    private final ArrayList<TrackPath.TrackInfo> trackInfoList;

    private int selectedTrack;

    private FloatingActionButton layerButton;

    //Related to the permission for app
    private final int PERMISSION_LOCATION_ACTIVITY;
    private final int PERMISSION_LOCATION_ACTIVITY_PATH;

    private final int WRITE_REQUEST;
    private final int ACCESS_FINE_REQUEST;
    private final int ACCESS_FINE_REQUEST_PATH;

    /**
     * Kept in a separate range from the 2000x request codes so permission results and activity
     * results cannot be confused.
     */
    private static final int ACTIVITY_REQUSET_PERMISSION = 3001;
    private int infoTabSelected;
    private int tarifType;

    private String KEY_LOCATION_ACTIVE;

    private AlertDialog loginAlert;

    /**
     * Changing any of these strings loses whatever was already stored under the old text.
     */
    private final static String TIMESTAMP = "traffic_timestamp";
    private final static String LASTTIMESTAMP = "last_timestamp";
    /**
     * Three minutes in milliseconds: 3 * 60 * 1000 = 180000. The product is computed in int and
     * then widened to long. Any longer period whose product passes 2147483647 needs an L suffix on
     * the first factor to avoid wrapping.
     */
    private static final long CACHE_EXPIRED_PERIOD = 3 * 60 * 1000;
    private static final String TOP_SHEET_MODE = "top_sheet_one_item_mode";
    private static final String TOP_SHEET_STATE = "top_sheet_state";
    private static final String TOP_SHEET_FORCE_HIDE = "top_sheet_force_hide";
    /**
     * Public so other classes can use the same text. Senders and readers must share this exact
     * string.
     */
    public static final String NEED_RELOAD_TRACKS = "need_reload_tracks";
    private int size;

    private String screenBlockType;
    private ZoomControls zoomControls;
    private long interval;
    /**
     * Starts at 1, not 0.
     */
    private int firstPositionRequestCount = 1;
    private boolean path_activated;
    private NavigationView navigationView;
    private Toolbar toolbar;
    private WindowInsetsCompat lastInsets;

    private boolean center_on_device;

    private Timer return_tracker_timer;

    private Overlay_DevicePoint my_overlay;
    private Overlay_MyLocation myLocationoverlay;
    private int noTrack = 0;
    private int chat = 0;
    /**
     * These start as empty strings, not null, until a period is chosen.
     */
    private String startDate = "";
    private String stopDate = "";
    private TaskGetMultipleDevicesPosition devicesPosition;
    private Timer update_position_timer;
    private BottomNavigationView bottomNavigation;
    private int curBottomPanelHeight;

    /**
     * Assigned once per instance. The handler and the runnable it posts stay the same object for
     * the activity's life.
     */
    public final Handler mHandler;
    final Runnable close_zoom;
    /**
     * Sample account data with one device. cdev is the device count as a string and matches the
     * single Data entry. Inside Data, names and values are joined by "=", which org.json accepts
     * in place of ":". Parse it with org.json for it to load.
     */
    public final static String DEMO_DATA = "{\"result\":\"ok\",\"cdev\":\"1\",\"Data\": [{\"username\"=\"robot\",\"code\"=\"86456123453142658763587\",\"device\"=\"GPS Robot\",\"devname\"=\"Demo tracker\",\"icon\"=\"2\"}]}";
    private ArrayList<JSONObject> track_info;
    private int selected_count;

    private ArrayList<Commons.DeviceInfo> devices;
    private ImageButton del_find_me;
    private ImageButton findme;

    private boolean is_apply_to_all;
    private TarifParams tarifParams;
    private int lastColor;


    private TabLayout tabLayout;
    private TabLayout tabParamsLayout;
    private Polygon geoZone1;
    private Polygon geoZone2;
    private Polygon geoZone3;
    private Polygon geoZone4;
    private GeoZone zone;
    private LinearLayout btnChangeMap;
    private Button trackParamSaveButton;
    private CheckBox trackParamFilterCheck;
    private SeekBar trackParamParkSeek;
    private SeekBar trackParamSmoothSeek;
    private SeekBar trackParamTurnSeek;
    private CheckBox trackParamSmoothCheck;
    private CheckBox trackParamParkCheck;
    private CheckBox trackParamIgnoreCheck;
    private RadioButton trackParamCarButton;
    private RadioButton trackParamManButton;
    private ImageView trackParamClearDate;
    private MaterialCheckBox trackParamColorTrackCheck;
    private MaterialCheckBox trackParamMoveTrackCheck;
    private TextView trackParamDateText;
    private TextView trackParamFromTime;
    private TextView trackParamToTime;
    private TextView trackParamParkText;
    private TextView trackParamTurnText;
    private TextView trackParamTypeLabel;
    private RadioGroup trackParamRadioGroup;
    private RadioGroup trackParamTypeRg;
    private String TOP_SHEET_LOG;

    /**
     * Track drawing modes. The two must hold different values or a check on one mode also matches
     * the other.
     */
    private final int ROUTE_PATH;
    private final int LINE_PATH;
    private TrackPath.TrackParams oldParams;
    private int topPanelState;
    private TrackDayDecorator trackDayDecorator;
    private long exitTime;
    private ProgressDialog pd;
    private long move_counter;
    private TextView demoDevice;
    private boolean oncreate;
    private int oldTopSheetState;


    private Dialog mapFolderDialog;


    private MapView mMapView;
    private MapController mMapController;

    private int login_approved;

    private int track_color;
    private int track_width;
    private int tracker_size;
    private int tracker_color;
    private IntentFilter intent_filter;
    private BroadcastReceiver downloadReceiver;
    BroadcastReceiver bcreceiver;
    private boolean isStart;
    private String oldUsername;
    private boolean needClearCache;

    private boolean isThemeNeedRestart;
    /**
     * Any of these non-final launchers must also be registered before the activity is started.
     * Assigning one later from a click or callback throws at registration time.
     */
    private ActivityResultLauncher<Intent> loginActivityLauncher, trackModeBottomLauncher, addTrackerLauncher, quickZonePresetSettingsLauncher,
            journalLauncher, settingsActivityLauncher,
            deviceActivityLauncher, financeLauncher, statObjectManagerLauncher,
            showTrackModeLauncher, showTrackBottomLauncher, tarifResultLauncher;
    /**
     * These final launchers must be assigned in every constructor or initializer. That also meets
     * the framework rule that registerForActivityResult is called before the activity reaches
     * STARTED; registering later throws IllegalStateException.
     */
    private final ActivityResultLauncher<Intent> trackModeLauncher, settingsMapLauncher, countryLauncher, firstRunActivityLauncher, AccessFineRequestPathLauncher,
            AccessFineRequestLauncher, WriteRequestLauncher, mapsForgeFolderLauncher;
    ActivityResultLauncher<Intent> showAppFolderTrackLauncher, showTrackLauncher, showAppFolderTrackDialogLauncher, showTrackDialogLauncher,
            showAppFolderTrackDeviceLauncher, showTrackDeviceLauncher;
    private OnBackPressedCallback backCallback;


    private ViewPager2 topParamsViewPager;
    private TopParamsAdapter topParamsAdapter;

    private Timer zoom_timer;
    private ConstraintLayout zoom_layout;
    private TextView zoomLabel;
    private SeekBar zoomSeek;
    private TextView zoomText;


    private Polyline mPathOverlay;
    private Marker playTrackMarker;
    private ArrayList<Double> trackDistances;
    private TrackPath.TrackParams trackParams;
    private boolean alreadyPressed;
    private float initX;
    private float initY;
    float xPos;
    float yPos;
    float dx;
    float dy;
    /**
     * The framework may recycle a MotionEvent once its dispatch returns. A reference kept past
     * that call stays valid only if it points to a MotionEvent.obtain copy, which must be recycled
     * when replaced.
     */
    private MotionEvent prevEvent;
    private int oldMapLayer;

    private int calculatedPadding;
    private FrameLayout contentLayout;

    private int oldMapType;
    private ArrayList<SelectedParamsInfo> params_set;
    private boolean imeWasVisible;
    private boolean isResizeZone;

    private boolean geozoneLoaded;
    private CustomPaintingSurface paint;
    private RelativeLayout bmSelectTrackerButton;
    private TextView bmTrackerNameText;
    private TextView bmZone1NameText, bmZone1AlertText, bmZone1EnableText;
    private TextView bmZone2NameText, bmZone2AlertText, bmZone2EnableText;
    private TextView bmZone3NameText, bmZone3AlertText, bmZone3EnableText;
    private TextView bmZone4NameText, bmZone4AlertText, bmZone4EnableText;
    private ImageView bmZone1MoreButton, bmZone2MoreButton, bmZone3MoreButton, bmZone4MoreButton;
    private ProgressBar bmpProgress;
    /**
     * Each BottomSheetBehavior type argument must match the class of the view it is taken from.
     * Here that is CardView for every sheet.
     */
    private BottomSheetBehavior<CardView> quickZoneBehavior;
    private String tempShowDeviceCode;
    private boolean statObjectsLoaded;
    private CardView zoneBottomSheet, createZoneSheet, mapSelectSheet, quickZoneSheet, zoneBottomMenuSheet, statObjectSheet, deviceSelectSheet;
    private BottomSheetBehavior<CardView> zoneSheetBehavior, createZoneBehavior, mapSelectBehavior, zoneBottomMenuBehavior, statObjectBehavior, deviceSelectBehavior;
    private NestedScrollView showScroll, filterScroll, paramsScroll;
    private TextView noDevice;

    private MaterialButton applyButton;
    private MaterialButton setButton;
    private MaterialButton detailButton;
    private BlurView blurView;
    private ImageView bottomAddTrackerButton;
    private MaterialCheckBox bottomCacheCheck;
    private MaterialCheckBox cacheCheck;
    private MaterialCheckBox deviceInfoCacheCheck;
    private TextView bottomTrackCountTitle;
    private RelativeLayout bottomTrackerSelectButton;
    private ImageButton btn_next;
    private ImageButton btn_previouse;
    private TextView cacheFolderText;
    private TextView currentSizeText;
    private TextView totalSizeText;
    private TextView deleteAllCache;
    private TextView deleteCurrentCache;
    private CardsGridItemAdapter cardsGridItemAdapter;
    private ConstraintLayout cardsLayout;
    private ImageView clearTrackButton;
    private TextView currentTrackerText;
    private GeoPoint current_device;
    private GeoPoint current_statobj;
    private ImageView dayNightButton;
    private CardView deviceBottomSheet;
    private BottomSheetBehavior<CardView> deviceSheetBehavior;
    private TextView deviceCountText;
    private String deviceInfoCode;
    private DeviceRecyclerAdapter deviceSelectAdapter;
    private RecyclerView deviceSelectBottomRV;
    private CardView errorCard;
    private MaterialCardView fullCard;
    private ImageView goDeviceButton;
    private TextView goTrackerTitle;
    private ImageView infoButton;
    private MaterialCardView infoDialog;
    private ProgressBar infoProgress;
    private MaterialSwitch invertSwitch;
    private RelativeLayout langLayout;
    private ImageView langNavButton;
    private TrackPath.OnDeviceChanged listener;
    private MarkerFactory markerInfo;
    private RadioButton multiRadio;
    private RadioButton periodRadio;
    private BottomSheetDialog noteBottomDialog;
    private MaterialAutoCompleteTextView offSpinner;
    private MaterialAutoCompleteTextView onSpinner;
    private ProgressBar paramDialogProgress;
    private ProgressBar progress;
    private CardView speedCard;
    private Button statObjectCreateButton;
    private TextView statObjectNoText;
    private MaterialSwitch statObjectOnSwitch;
    private ProgressBar statObjectProgress;
    private RecyclerView statObjectRecyclerView;
    private ImageView statObjectUpdateButton;
    private StatObjectsViewModel statObjectsViewModel;
    private TextView text_distanse;
    private RecyclerView tileRV;
    private MaterialButton tileSetButton;
    private MapTileProviderBasic tile_provider_traffic;
    private YandexTilesOverlay tiles_overlay_traffic;
    private MaterialTimePicker timePicker;
    private MaterialCardView topBalanceLayout;
    private BottomSheetDragHandleView topHeader;
    private MaterialCardView topSheet;
    /**
     * The type argument is CardView. MaterialCardView extends CardView, so the behavior can be
     * attached to topSheet.
     */
    private TopSheetBehavior<CardView> topSheetBehavior;
    private RecyclerView topSheetGridLayout;
    private TracksAdapter trackAdapter;
    private MaterialButton trackButton;
    private MaterialButton trackLoadedButton;
    private CardView trackOptionsCV;
    private BottomSheetBehavior<CardView> trackSelectBeavior;
    private CardView trackSelectCard;
    private RecyclerView trackSelectRV;
    private RelativeLayout trackerLayout;
    private TrackerPathViewModel trackerPathViewModel;
    private TextView trackerText;
    private CardView tracksBottomSheet;
    private CardView tracksParamSheet;
    private BottomSheetBehavior<CardView> tracksParamsBehavior;
    private BottomSheetBehavior<CardView> tracksSheetBehavior;
    private MaterialCardView zone_apply_cancel_panel;
    private String titleMessage;
    private boolean isAlreadyShowing;
    private View.OnClickListener view_dev_info;
    Handler onDevTap;
    private boolean one_track_clicked;
    private ThreadComplete taskListener;
    private Observer<List<Tracker>> paramsObserver;
    private Observer<ArrayList<Tracker>> tracksObserver;
    private boolean firstDateSelected;
    private boolean paramDialogDragging;

    /**
     * One chosen parameter: the display column it goes in and the code of the parameter. This is
     * an inner class, not a static one. Each instance keeps a reference to the activity that
     * created it and must be made through an Activity_Main instance.
     */
    public class SelectedParamsInfo {
        private int column_id;
        private String param_code;

        public void set_param_code(String new_code) {
            param_code = new_code;
        }

        public void set_column_id(int new_column_id) {
            column_id = new_column_id;
        }

        /**
         * Returns null until set_param_code has been called.
         */
        public String get_param_code() {
            return param_code;
        }

        /**
         * Returns 0 until set_column_id has been called.
         */
        public int get_column_id() {
            return column_id;
        }
    }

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
                if (itemType == Constants.ITEM_DEVICE) {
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
            FrameLayout layout = findViewById(R.id.viewer_mapview);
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

    private boolean isTrackPermissionsEnabled() {
        boolean[] result = {true};
        Commons.checkWritePermission(this, (requestCode, isGranted) -> {
            if (FileUtils.isNewApiRequired()) {
                if (!isGranted) {
                    showAppFolderError();
                    result[0] = false;
                }
            } else {
                if (!isGranted) {
                    showMemoryDialogError();
                    result[0] = false;
                }
            }
        });
        return true;
    }

    private void showMemoryDialogError() {
        MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(this);
        dialogBuilder.setTitle(R.string.warning_title).setIcon(R.drawable.ic_warning_dialog_material)
                .setMessage(R.string.track_write_error_message)
                .setPositiveButton(R.string.i_agree_button, (dialog, which) -> {
                })
                .show();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Applies the saved locale before the base context is attached, so every resource this
        // activity loads uses that language.
        super.attachBaseContext(Commons.ContextUtils.setLocale(newBase, App_Application.getInstance().getSettings()));
        // Runs after super so the split-installed code and resources are usable from this
        // activity's context.
        SplitCompat.installActivity(this);
    }

    /**
     * Every touch restarts the zoom timer: the pending one is cancelled and dropped before
     * setZoomTime() schedules a new one, so at most one stays pending. The event is still passed
     * to super, so views receive it as usual.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        Logger.v("RTTViewer_Activity_Main", "Main activity touch.", false);
        if (zoom_timer != null) {
            zoom_timer.cancel();
            zoom_timer = null;
        }
        setZoomTime();
        swipeInfoPanelOnTouch(ev);
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Each back press closes only the first open layer found, checked in this fixed order, so
     * changing the order changes which panel a press closes. Returns false only when
     * twoClickExit() is false, after the temporary keys are cleared. Every other path returns
     * true.
     */
    private boolean handleBack() {
        DrawerLayout drawer1 = findViewById(R.id.drawer_layout);

        if (drawer1.isDrawerOpen(GravityCompat.START)) {
            if (langLayout.getVisibility() == View.VISIBLE) {
                exitReveal(false);
            } else {
                drawer1.closeDrawer(GravityCompat.START);
            }
        } else {
            // alreadyPressed stays true while the hide animation runs, so repeated presses skip
            // this branch instead of starting it again. Sheets whose card is checked count as open
            // only if the behavior is not hidden and the card is visible.
            if (infoDialog.getVisibility() == View.VISIBLE && !alreadyPressed) {
                hideAnimationInfoDialog();
            } else if (trackSelectBeavior.getState() != BottomSheetBehavior.STATE_HIDDEN &&
                    trackSelectCard.getVisibility() == View.VISIBLE) {
                trackSelectBeavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                blurView.setVisibility(View.GONE);
            } else if (statObjectBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN &&
                    statObjectSheet.getVisibility() == View.VISIBLE) {
                statObjectBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                blurView.setVisibility(View.GONE);
            } else if (zoneBottomMenuBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN &&
                    zoneBottomMenuSheet.getVisibility() == View.VISIBLE) {
                blurView.setVisibility(View.GONE);
                zoneBottomMenuBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                initTopSheetBehaviorVisibility();
            } else if (quickZoneBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN &&
                    quickZoneSheet.getVisibility() == View.VISIBLE) {
                blurView.setVisibility(View.GONE);
                quickZoneBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            } else if (createZoneBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN) {
                exitFromCreateZone();
            } else if (tracksParamsBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN) {
                hideTrackParamsDialog();
                trackerPathViewModel.setParamDialogMode(false);
                // Restoring the saved params drops any edits made in the parameters dialog.
                trackParams = oldParams;
            } else if (mapSelectBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN) {
                blurView.setVisibility(View.GONE);
                mapSelectBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            } else if (deviceSelectBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN) {
                hideDeviceSelectDialog();
                if (!trackerPathViewModel.isBottomTrackMode() && !trackerPathViewModel.isParamDialogMode()) {
                    // The device sheet comes back 400 ms after the select dialog starts hiding,
                    // not at the same moment.
                    new Handler().postDelayed(() -> {
                        blurView.setVisibility(View.VISIBLE);
                        deviceSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    }, 400);
                } else if (trackerPathViewModel.isBottomTrackMode()) {
                    // Setting the same value again makes the LiveData notify its active observers,
                    // so they re-run with the current selection.
                    trackerPathViewModel.getSelectedBottomTrackers().setValue(trackerPathViewModel.getSelectedBottomTrackers().getValue());
                } else if (trackerPathViewModel.isParamDialogMode()) {
                    // Same re-emit as above, for the trackers chosen for the path.
                    trackerPathViewModel.getSelectedTrackersForPath().setValue(trackerPathViewModel.getSelectedTrackersForPath().getValue());
                } else if (trackerPathViewModel.getLaunchedDialog() != null) {
                    if (trackerPathViewModel.getLaunchedDialog() == zoneBottomMenuBehavior) {
                        blurView.setVisibility(View.VISIBLE);
                        zoneBottomMenuBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    }
                }
            } else if (deviceSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                deviceSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            } else if (deviceSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
                deviceSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                blurView.setVisibility(View.GONE);
                initTopSheetBehaviorVisibility();
            } else if (zoneSheetBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN) {
                blurView.setVisibility(View.GONE);
                zoneSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                initTopSheetBehaviorVisibility();
            } else if (tracksSheetBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN) {
                blurView.setVisibility(View.GONE);
                tracksSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                resetTracksDialogState();
                trackerPathViewModel.setShowFromCache(false);
                initTopSheetBehaviorVisibility();
            } else if (isResizeZone) {
                CustomPaintingSurface customPaintingSurface = findViewById(R.id.paintingSurface);
                Fragment frag = getSupportFragmentManager().findFragmentByTag("helpfragment");
                if (frag != null) {
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.remove(frag);
                    transaction.commit();
                    findViewById(R.id.help_fragment).setVisibility(View.GONE);
                    zone_apply_cancel_panel.setVisibility(View.VISIBLE);
                    customPaintingSurface.setVisibility(View.VISIBLE);
                } else {
                    MaterialCardView materialCardView = findViewById(R.id.bottom_edit_panel);
                    if (materialCardView.getVisibility() == View.VISIBLE) {
                        Animation bottom_down = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bottom_down);
                        materialCardView.startAnimation(bottom_down);
                        materialCardView.setVisibility(View.GONE);
                    } else {
                        zone_apply_cancel_panel.setVisibility(View.GONE);
                        customPaintingSurface.setVisibility(View.GONE);
                        ((ImageView) findViewById(R.id.settings_zone_button)).setVisibility(View.GONE);
                        blurView.setVisibility(View.VISIBLE);
                        ((ConstraintLayout) findViewById(R.id.geozone_info_container)).setVisibility(View.GONE);
                        // Mode 1 reopens the full zone creation sheet and mode 2 the quick zone
                        // sheet. Any other mode reopens neither.
                        if (trackerPathViewModel.getCreateZoneMode() == 1) {
                            createZoneBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                        } else if (trackerPathViewModel.getCreateZoneMode() == 2) {
                            quickZoneBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                        }
                        StartTimer();
                        isResizeZone = false;
                        setButtonsVisibilityOnEditZone(true);
                    }
                }
            } else {
                if (isTrackShown()) {
                    clearTracks();
                } else {
                    if (topSheetBehavior.getState() == TopSheetBehavior.STATE_EXPANDED) {
                        topSheetBehavior.setState(TopSheetBehavior.STATE_COLLAPSED);
                    } else {
                        if (!twoClickExit()) {
                            showBottomNavigationView(bottomNavigation);
                            isAlreadyShowing = false;
                            // Both removals go through the same editor, so the one commit() writes
                            // them together and synchronously.
                            settings_editor.remove("temp_pass_finance");
                            settings_editor.remove("temp_pass_time").commit();
                            return false;
                        } else {
                            return true;
                        }
                    }
                }
            }
        }
        return true;
    }

    private void hideTrackParamsDialog() {
        blurView.setVisibility(View.GONE);
        tracksParamsBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
    }

    private void hideAnimationInfoDialog() {
        // Set before the animation starts. It is reset in hideInfoDialog once the animation ends.
        alreadyPressed = true;
        if (onSpinner != null) {
            onSpinner.dismissDropDown();
        }
        if (offSpinner != null) {
            offSpinner.dismissDropDown();
        }
        // Slides the dialog right by the full screen width, for example 1080 px over 300 ms on a
        // 1080 px wide display.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        TranslateAnimation translateAnimation = new TranslateAnimation(0, displayMetrics.widthPixels, 0, 0);
        translateAnimation.setDuration(300);
        // With fill-after off, the view snaps back when the animation ends, so onAnimationEnd has
        // to hide it.
        translateAnimation.setFillAfter(false);
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                hideInfoDialog();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        infoDialog.startAnimation(translateAnimation);
    }

    /**
     * Hides the info dialog, restores the tracker markers and top panel, and tears down the
     * dialog's fragments.
     */
    private void hideInfoDialog() {
        infoDialog.setVisibility(View.INVISIBLE);
        // Clears the code of the device the dialog was showing.
        tempShowDeviceCode = "";
        ShowTrackersPosition(true);
        showTopPanel();
        dismissInfoDialog();
        alreadyPressed = false;
        blurView.setVisibility(View.GONE);
    }

    private void dismissInfoDialog() {
        // The config view model instance is cleared before its fragments are removed.
        RttConfViewModel.setInstance(null);
        // Each fragment is removed only if it is attached under its tag, so calling this with
        // neither present only resets the views. The two removals use separate transactions.
        if (getSupportFragmentManager().findFragmentByTag("rtt_com") != null) {
            getSupportFragmentManager().beginTransaction()
                    .remove(getSupportFragmentManager().findFragmentByTag("rtt_com")).commit();
        }
        if (getSupportFragmentManager().findFragmentByTag("rtt_conf") != null) {
            getSupportFragmentManager().beginTransaction()
                    .remove(getSupportFragmentManager().findFragmentByTag("rtt_conf")).commit();
        }
        TabLayout tabLayout = findViewById(R.id.tabs);
        // Expects the tab layout to hold at least one tab. The first tab is selected so the dialog
        // reopens on it.
        tabLayout.getTabAt(0).select();

        NestedScrollView scrollView1 = findViewById(R.id.scroll_main);
        ScrollView scrollView2 = findViewById(R.id.scroll_zone);
        RelativeLayout scrollView3 = findViewById(R.id.track_layout);
        ScrollView scrollView4 = findViewById(R.id.scroll_track);
        ScrollView scrollView5 = findViewById(R.id.scroll_filter);
        // Scroll positions return to the top so the next opening does not start mid-page.
        scrollView1.scrollTo(0, 0);
        scrollView2.scrollTo(0, 0);
        scrollView3.scrollTo(0, 0);
        scrollView4.scrollTo(0, 0);
        scrollView5.scrollTo(0, 0);
        // The drawer is unlocked again once the info dialog is gone.
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    /**
     * When true, the track options card takes the place of the toolbar, top sheet and info button.
     * When false, the toolbar and info button come back and the detail button text is reset to its
     * "show" label.
     */
    private void showTrackOptions(boolean show) {
        FrameLayout mapview = findViewById(R.id.viewer_mapview);
        mapview.getLayoutParams();
        if (show) {
            trackOptionsCV.setVisibility(View.VISIBLE);
            toolbar.setVisibility(View.GONE);
            hideTopSheet();
            infoButton.setVisibility(View.GONE);
        } else {
            trackOptionsCV.setVisibility(View.GONE);
            detailButton.setText(getString(R.string.track_button_show));
            toolbar.setVisibility(View.VISIBLE);
            infoButton.setVisibility(View.VISIBLE);
            if (topSheetBehavior.getState() != TopSheetBehavior.STATE_HIDDEN) {
                infoButton.setVisibility(View.VISIBLE);
            }
        }
    }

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
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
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
        ImageView imageView = menuView.getChildAt(0).findViewById(R.id.navigation_bar_item_icon_view);
        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // 20 dp is converted to pixels and truncated. At a density of 2.75 this gives 55 px.
        params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, dm);
        params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, dm);
        imageView.setLayoutParams(params);


        imageView = menuView.getChildAt(2).findViewById(R.id.navigation_bar_item_icon_view);
        params = imageView.getLayoutParams();
        dm = getResources().getDisplayMetrics();
        params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, dm);
        params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, dm);
        imageView.setLayoutParams(params);

        imageView = (menuView.getChildAt(1).findViewById(R.id.navigation_bar_item_icon_view));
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
        if (!WebApi.equalMainDomain(WebApi.getMonitoringPlatform(this, WebApi.getDomain(this, settings), settings))) {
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

  /**
   * Payment opens only when every check passes. A login or password must be set, the login must
   * not contain "*", apppass must be 0 and reg_state must not be 2. Each failure shows its own
   * message and stops.
   */
  private void openPayment(){
    if(settings.getString("pref_lgt_login","").equals("")  &&
      settings.getString("pref_lgt_passwd","").equals("")) {
      CustomTools.ShowToast(this, getString(R.string.adddevice_answ_1003));
      return;
    }
    else if(!settings.getString("pref_lgt_login","").equals("") &&
      settings.getString("pref_lgt_login","").contains("*")){
      Commons.showAlertDialog(this,getString(R.string.option_not_available));
      return;
    }
    else if(settings.getInt("apppass",0)!=0){
      Commons.showAlertDialog(this,getString(R.string.option_not_available1));
      return;
    }
    else if(settings.getInt("reg_state", -1) == 2){
      // задана учетная запись, но регистрация трекера не завершена
      Commons.showAlertDialog(this,getString(R.string.option_not_available)+"\n\n"+
        getString(R.string.registration_not_finished));
      return;
    }

    Intent intent = new Intent(this, PaymentActivity.class);
    startActivity(intent);
  }

  /**
   * Loads only while the LiveData has no value yet, so a later call after data has arrived does
   * nothing.
   */
  private void loadStatObjects(){
    if(statObjectsViewModel.getStatObjectsLiveData().getValue()==null) {
      if (CustomTools.haveNetworkConnection(this, "RTTViewer_Activity_Main")) {
        statObjectNoText.setText(R.string.statobj_no_item1);
        statObjectCreateButton.setText(R.string.create);
        statObjectsViewModel.loadStatObjects(0);
        statObjectOnSwitch.setVisibility(View.VISIBLE);
      }
      else {
        statObjectNoText.setVisibility(View.VISIBLE);
        statObjectCreateButton.setVisibility(View.VISIBLE);
        statObjectNoText.setText(R.string.load_data_no_internet);
        statObjectCreateButton.setText(R.string.retry);
        statObjectOnSwitch.setVisibility(View.GONE);
      }
    }
  }

  private void showStatObjectDialog(){
    blurView.setVisibility(View.VISIBLE);
    statObjectBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    if(isStatObjectShow()){
      statObjectUpdateButton.setVisibility(View.VISIBLE);
    }
    else
      statObjectUpdateButton.setVisibility(View.GONE);
  }

  private void startStatObjectProfile(){
    startStatObjectProfile(null, null);
  }

  /**
   * id, when not null, is passed on as "selected_id". dlg, when not null, is dismissed on every
   * path, including the refused ones.
   */
  private void startStatObjectProfile(String id, Dialog dlg) {
    // Counts as selected if at least one device in the list is checked.
    boolean userDeviceSelected = false;
    for(Commons.DeviceInfo info:devices){
      if(info.isChecked())
        userDeviceSelected = true;
    }

    if(!userDeviceSelected){
      if(devices.size()!=0)
        CustomTools.ShowToast(getApplicationContext(),getString(R.string.device_noactive_toast1));
      else
        CustomTools.ShowToast(getApplicationContext(),getString(R.string.device_noactive_toast));
    }
    else if(settings.getString("pref_lgt_login","").equals("")  &&
        settings.getString("pref_lgt_passwd","").equals("")){
      showDemoAlert();
    }
    else {
      // sysDefault is true only when a monitoring platform is set and it is not the main domain.
      boolean sysDefault = WebApi.getMonitoringPlatform(this,"").equals("") ||
          WebApi.equalMainDomain(WebApi.getMonitoringPlatform(this,"")) ?
          false : true;

      // A tariff id of 5 or less on the main or unset platform cannot open the manager. Only a
      // dialog offering a tariff change is shown.
      if(tarifParams.getTarifId()<=5 && !sysDefault){
        new MaterialAlertDialogBuilder(this)
          .setTitle(R.string.warning_title)
          .setIcon(R.drawable.ic_warning_dialog_material)
          .setMessage(R.string.delete_tarif_error)
          .setPositiveButton(R.string.device_deny_button, (dialog, which) -> {
            // The account checks run again when the button is pressed, because the settings are
            // read at that moment, not when the dialog was built.
            if (settings.getString("pref_lgt_login", "").equals("") &&
              settings.getString("pref_lgt_passwd", "").equals("")) {
              CustomTools.ShowToast(this, getString(R.string.adddevice_answ_1003));
              return;
            }
            else if (!settings.getString("pref_lgt_login", "").equals("") &&
              settings.getString("pref_lgt_login", "").contains("*")) {
              Commons.showAlertDialog(this, getString(R.string.option_not_available));
              return;
            }
            else if (settings.getInt("apppass", 0) != 0) {
              Commons.showAlertDialog(this, getString(R.string.option_not_available1));
              return;
            }

            // The platform is also read again at press time. A platform that is set but not the
            // main domain closes the dialog without opening the tariff screen.
            if(!WebApi.getMonitoringPlatform(this,"").equals("") &&
               !WebApi.equalMainDomain(WebApi.getMonitoringPlatform(this,"")))
              return;

            Intent intent = new Intent(this, TariffChangeActivity.class);
            tarifResultLauncher.launch(intent);
          })
          .setNegativeButton(R.string.close, null)
          .show();
      }
      else {
        Intent intent = new Intent(this, StatObjectManageActivity.class);
        if (id != null)
          intent.putExtra("selected_id", id);
        statObjectManagerLauncher.launch(intent);
      }
    }

    if(dlg!=null)
      dlg.dismiss();
  }

  private boolean isStatObjectShow(){
    return settings.getBoolean("statobjs_show_hide", false);
  }

  /**
   * The flag is stored first, so isStatObjectShow reflects the new state before the objects are
   * shown or cleared.
   */
  private void setStatObjectShow(boolean checked){
    settings_editor.putBoolean("statobjs_show_hide", checked).apply();
    if(checked){
      showStatObjects();
      statObjectUpdateButton.setVisibility(View.VISIBLE);
    }
    else{
      // center_on_device is set before clearing, so the next position update can centre on the
      // device once the objects are gone.
      center_on_device = true;
      clearStatObjects();
      statObjectUpdateButton.setVisibility(View.GONE);
    }
  }

  /**
   * With no login and no password, the apply button becomes a sign-in action and the list is
   * swapped for the demo text. Otherwise it applies the adapter's trackers in the current select
   * mode.
   */
  private void showDeviceSelectDialog(){
    if(settings.getString("pref_lgt_login","").isEmpty() &&
      settings.getString("pref_lgt_passwd","").isEmpty()){
      applyButton.setText(R.string.sign_button);
      applyButton.setOnClickListener((view)-> onDeviceSelectApplyButtonClick());
    }
    else{
      applyButton.setText(R.string.apply);
      applyButton.setOnClickListener((view)->
        onCreateMultilistApplyButtonClick(trackerPathViewModel.isSelectMode(), deviceSelectAdapter.getTrackers()));
    }

    if(settings.getString("pref_lgt_login","").isEmpty() &&
      settings.getString("pref_lgt_passwd","").isEmpty()) {
      deviceSelectBottomRV.setVisibility(View.GONE);
      demoDevice.setVisibility(View.VISIBLE);
      demoDevice.setText(getString(R.string.demo_text) + "\n\n" + getString(R.string.current_cache_size) + ": (Demo Tracker)");
    }
    else{
      deviceSelectBottomRV.setVisibility(View.VISIBLE);
      demoDevice.setVisibility(View.GONE);
      demoDevice.setText(getString(R.string.demo_text));
    }

    blurView.setVisibility(View.VISIBLE);
    deviceSelectBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
  }

  private void initGeoZoneMenuDialog(){
    zoneBottomMenuSheet = findViewById(R.id.zone_menu_bottom_sheet);

    zoneBottomMenuBehavior = BottomSheetBehavior.from(zoneBottomMenuSheet);
    // Starts hidden. It is shown by setting the behaviour state, not by changing view visibility.
    zoneBottomMenuBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);

    bmSelectTrackerButton = findViewById(R.id.bmd_tracker_bottom_layout);
    bmTrackerNameText = findViewById(R.id.bmd_selected_tracker_name);
    bmZone1NameText = findViewById(R.id.bmd_zone_name_text);
    bmZone1EnableText = findViewById(R.id.bmd_zone_enable_text);
    bmZone1AlertText = findViewById(R.id.bmd_zone_alert_text);
    bmZone1MoreButton = findViewById(R.id.bmd_more_button);
    bmZone2NameText = findViewById(R.id.bmd_zone_name_text2);
    bmZone2EnableText = findViewById(R.id.bmd_zone_enable_text2);
    bmZone2AlertText = findViewById(R.id.bmd_zone_alert_text2);
    bmZone2MoreButton = findViewById(R.id.bmd_more_button2);
    bmZone3NameText = findViewById(R.id.bmd_zone_name_text3);
    bmZone3EnableText = findViewById(R.id.bmd_zone_enable_text3);
    bmZone3AlertText = findViewById(R.id.bmd_zone_alert_text3);
    bmZone3MoreButton = findViewById(R.id.bmd_more_button3);
    bmZone4NameText = findViewById(R.id.bmd_zone_name_text4);
    bmZone4EnableText = findViewById(R.id.bmd_zone_enable_text4);
    bmZone4AlertText = findViewById(R.id.bmd_zone_alert_text4);
    bmZone4MoreButton = findViewById(R.id.bmd_more_button4);
    bmpProgress = findViewById(R.id.bmd_progress);

    // Hides the zone sheet and reopens the device list with selection disabled, using set instead
    // of apply. Without an adapter the click only hides the sheet.
    bmSelectTrackerButton.setOnClickListener((view)->{
      blurView.setVisibility(View.GONE);
      zoneBottomMenuBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);

      if(deviceSelectAdapter!=null) {
        if(deviceSelectAdapter.getItemCount() == 0) {
          noDevice.setVisibility(View.VISIBLE);
          // When settings are hidden, the empty-list text changes and no click opens
          // DeviceActivity.
          if(!tarifParams.isHideSettings()){
            noDevice.setOnClickListener((view1 -> {
              Intent intent = new Intent(this, DeviceActivity.class);
              intent.putExtra("nocheck", settings.getBoolean("device_nocheck",false));
              deviceActivityLauncher.launch(intent);
            }));
          }
          else
            noDevice.setText(getString(R.string.no_device_title1));
        }
        else
          noDevice.setVisibility(View.GONE);

        trackerPathViewModel.setDeviceSelectMode(1);
        trackerPathViewModel.setSelectMode(false);
        deviceSelectAdapter.setMaySelect(false);
        applyButton.setVisibility(View.GONE);
        setButton.setVisibility(View.VISIBLE);

        showDeviceSelectDialog();
      }
    });

    bmZone1MoreButton.setOnClickListener((view)-> showItemMenu(1, view));
    bmZone2MoreButton.setOnClickListener((view)-> showItemMenu(2, view));
    bmZone3MoreButton.setOnClickListener((view)-> showItemMenu(3, view));
    bmZone4MoreButton.setOnClickListener((view)-> showItemMenu(4, view));

    RelativeLayout rl1 = findViewById(R.id.bmd_zone1_layout);
    RelativeLayout rl2 = findViewById(R.id.bmd_zone2_layout);
    RelativeLayout rl3 = findViewById(R.id.bmd_zone3_layout);
    RelativeLayout rl4 = findViewById(R.id.bmd_zone4_layout);

    rl1.setOnClickListener((view)-> {
      if(zone.getAlarmZoneOn1()==1) {
        if(zone.getZone1() != null) {
          // The zoom box is the zone's rectangle pulled inward by a tenth of its span on every
          // side. For example, left 30.0 and right 31.0 give deltaLon 0.1, so the box runs from
          // 30.1 to 30.9. The same applies to the latitude edges.
          double deltaLon = Math.abs(zone.getZone1().getLeft() - zone.getZone1().getRight()) * 0.1;
          double deltaLat = Math.abs(zone.getZone1().getTop() - zone.getZone1().getBottom()) * 0.1;
          BoundingBox zoneBox = new BoundingBox(zone.getZone1().getLeft() + deltaLon,
            zone.getZone1().getBottom() + deltaLat,
            zone.getZone1().getRight() - deltaLon,
            zone.getZone1().getTop() - deltaLat);
          // Posted to the map's message queue, so the zoom runs after this click handler returns,
          // which is after the zone sheet has been hidden below.
          mMapView.post(() -> {
            mMapView.zoomToBoundingBox(zoneBox, true);
          });

          // The info card is hidden only while it is showing and alreadyPressed is false.
          if (infoDialog.getVisibility() == View.VISIBLE)
            if (!alreadyPressed)
              hideAnimationInfoDialog();
        }
        closeZoneBottomMenuDialog();
      }
      else{
        CustomTools.ShowToast(getApplicationContext(),getString(R.string.zone_disable_warning));
      }
    });
    rl2.setOnClickListener((view)->{
      if(zone.getAlarmZoneOn2()==1) {
        if(zone.getZone2() != null) {
          double deltaLon = Math.abs(zone.getZone2().getLeft() - zone.getZone2().getRight()) * 0.1;
          double deltaLat = Math.abs(zone.getZone2().getTop() - zone.getZone2().getBottom()) * 0.1;
          BoundingBox zoneBox = new BoundingBox(zone.getZone2().getLeft() + deltaLon,
            zone.getZone2().getBottom() + deltaLat,
            zone.getZone2().getRight() - deltaLon,
            zone.getZone2().getTop() - deltaLat);
          mMapView.post(() -> {
            mMapView.zoomToBoundingBox(zoneBox, true);
          });

          if (infoDialog.getVisibility() == View.VISIBLE)
            if (!alreadyPressed)
              hideAnimationInfoDialog();
        }
        closeZoneBottomMenuDialog();
      }
      else{
        CustomTools.ShowToast(getApplicationContext(),getString(R.string.zone_disable_warning));
      }
    });
    rl3.setOnClickListener((view)-> {
      if(zone.getAlarmZoneOn3()==1) {
        if(zone.getZone3() != null) {
          double deltaLon = Math.abs(zone.getZone3().getLeft() - zone.getZone3().getRight()) * 0.1;
          double deltaLat = Math.abs(zone.getZone3().getTop() - zone.getZone3().getBottom()) * 0.1;
          BoundingBox zoneBox = new BoundingBox(zone.getZone3().getLeft() + deltaLon,
            zone.getZone3().getBottom() + deltaLat,
            zone.getZone3().getRight() - deltaLon,
            zone.getZone3().getTop() - deltaLat);
          mMapView.post(() -> {
            mMapView.zoomToBoundingBox(zoneBox, true);
          });

          if (infoDialog.getVisibility() == View.VISIBLE)
            if (!alreadyPressed)
              hideAnimationInfoDialog();

          closeZoneBottomMenuDialog();
        }
      }
      else{
        CustomTools.ShowToast(getApplicationContext(),getString(R.string.zone_disable_warning));
      }
    });
    rl4.setOnClickListener((view)->{
      if(zone.getAlarmZoneOn4()==1) {
        if(zone.getZone4() != null) {
          double deltaLon = Math.abs(zone.getZone4().getLeft() - zone.getZone4().getRight()) * 0.1;
          double deltaLat = Math.abs(zone.getZone4().getTop() - zone.getZone4().getBottom()) * 0.1;
          BoundingBox zoneBox = new BoundingBox(zone.getZone4().getLeft() + deltaLon,
            zone.getZone4().getBottom() + deltaLat,
            zone.getZone4().getRight() - deltaLon,
            zone.getZone4().getTop() - deltaLat);
          mMapView.post(new Runnable() {
            @Override
            public void run() {
              mMapView.zoomToBoundingBox(zoneBox, true);
            }
          });

          if (infoDialog.getVisibility() == View.VISIBLE)
            if (!alreadyPressed)
              hideAnimationInfoDialog();
        }

        closeZoneBottomMenuDialog();
      }
      else{
        CustomTools.ShowToast(getApplicationContext(),getString(R.string.zone_disable_warning));
      }
    });
  }

  /**
   * A zone shows as not created when it is null or not available. With no zone object, the rows
   * keep their previous text.
   */
  private void setBottomZonesValues(){
    if(zone!=null){
      if(zone.getZone1()!=null && zone.getZone1().isAvailabe()) {
        bmZone1NameText.setText(zone.getZoneName1());
        bmZone1EnableText.setText(zone.getAlarmZoneOn1() == 1?this.getString(R.string.zone_enabled):
          this.getString(R.string.zone_disabled));
        bmZone1AlertText.setText(getAlarmType(zone.getAlarmZoneType1()));
      }
      else{
        bmZone1NameText.setText(getString(R.string.zone_not_create));
        bmZone1EnableText.setText("-");
        bmZone1AlertText.setText("-");
      }

      if(zone.getZone2()!=null && zone.getZone2().isAvailabe()) {
        bmZone2NameText.setText(zone.getZoneName2());
        bmZone2EnableText.setText(zone.getAlarmZoneOn2() == 1?this.getString(R.string.zone_enabled):
          this.getString(R.string.zone_disabled));
        bmZone2AlertText.setText(getAlarmType(zone.getAlarmZoneType2()));
      }
      else{
        bmZone2NameText.setText(getString(R.string.zone_not_create));
        bmZone2EnableText.setText("-");
        bmZone2AlertText.setText("-");
      }

      if(zone.getZone3()!=null && zone.getZone3().isAvailabe()) {
        bmZone3NameText.setText(zone.getZoneName3());
        bmZone3EnableText.setText(zone.getAlarmZoneOn3() == 1?this.getString(R.string.zone_enabled):
          this.getString(R.string.zone_disabled));
        bmZone3AlertText.setText(getAlarmType(zone.getAlarmZoneType3()));
      }
      else{
        bmZone3NameText.setText(getString(R.string.zone_not_create));
        bmZone3EnableText.setText("-");
        bmZone3AlertText.setText("-");
      }

      if(zone.getZone4()!=null && zone.getZone4().isAvailabe()) {
        bmZone4NameText.setText(zone.getZoneName4());
        bmZone4EnableText.setText(zone.getAlarmZoneOn4() == 1?this.getString(R.string.zone_enabled):
          this.getString(R.string.zone_disabled));
        bmZone4AlertText.setText(getAlarmType(zone.getAlarmZoneType4()));
      }
      else{
        bmZone4NameText.setText(getString(R.string.zone_not_create));
        bmZone4EnableText.setText("-");
        bmZone4AlertText.setText("-");
      }
    }
  }

  /**
   * Clears the launched dialog in the view model so it is not treated as still open.
   */
  private void closeZoneBottomMenuDialog(){
    blurView.setVisibility(View.GONE);
    trackerPathViewModel.setLaunchedDialog(null);
    zoneBottomMenuBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
    initTopSheetBehaviorVisibility();
  }

  /**
   * Returns the text of the reason zone management is refused, or null when nothing refuses it.
   * Null also comes back with no network, after a toast has been shown.
   */
  private String isZoneManageAvailable(String imei){
    boolean network = CustomTools.haveNetworkConnection(getApplicationContext(), "RTTViewer_Activity_Main");
    if(!network){
      CustomTools.ShowToast(getApplicationContext(),getString(R.string.zone_oninet));
      return null;
    }

    String selectedTracker = null;
    // noBlock starts false, so an imei that matches no device counts as not blocked, not linked
    // and not a test device.
    boolean noLink = true, noTest = true, noBlock = false;
    for(Commons.DeviceInfo di:devices){
      if(di.GetHideCode().equals(imei)) {
        // Any matching device with a link marks the tracker as linked.
        if(di.getLink()!=null)
          noLink = false;
        // the last matching device decides the test and block state
        noTest = di.getTestDevice() != 1;
        noBlock = !di.isEnable();
      }
    }

    // Reasons are checked in this order: blocked, linked, the one fixed hide code, test device.
    // Only the first that applies is returned.
    if(noBlock)
      selectedTracker = getString(R.string.block_device_text);
    else if(!noLink)
      selectedTracker = getString(R.string.zone_deny_create_link);
    else if(imei.equals("86456123453142658763587"))
      selectedTracker = getString(R.string.zone_deny_create);
    else if(!noTest)
      selectedTracker = getString(R.string.test_tracker_deny);

    return selectedTracker;
  }

    /**
     * Проверяем возможность управления зоной контроля
     */
    private void showZoneBottomDialog() {
        Commons.DeviceInfo device = null;
        boolean deviceChecked = false;
        // The first device whose hide code matches the current device wins. If none matches,
        // deviceChecked stays false and the method exits with a toast.
        for (Commons.DeviceInfo info : devices) {
            if (info.GetHideCode().equals(getCurrentDevice())) {
                device = info;
                deviceChecked = info.isChecked();
                break;
            }
        }
        if(device != null){
            bmTrackerNameText.setText(device.GetDeviceName());
        }
        // Если устройство не выбрано, показываем сообщение и возвращаемся.
        if (!deviceChecked) {
            // An empty device list gets its own message, separate from "devices exist but none is
            // active".
            if (devices.size() != 0)
                CustomTools.ShowToast(getApplicationContext(), getString(R.string.device_noactive_toast1));
            else
                CustomTools.ShowToast(getApplicationContext(), getString(R.string.device_noactive_toast));
            return;
        }
        // Access gate: empty login and password mean demo mode, a login containing "*" or a
        // non-zero "apppass" blocks the option. These checks run before any sheet state changes,
        // so a refusal leaves the UI untouched.
        if (settings.getString("pref_lgt_login", "").equals("") && settings.getString("pref_lgt_passwd", "").equals("")) {
            showDemoAlert();
            return;
        } else if (!settings.getString("pref_lgt_login", "").equals("") && settings.getString("pref_lgt_login", "").contains("*")) {
            Commons.showAlertDialog(this, getString(R.string.option_not_available));
            return;
        } else if (settings.getInt("apppass", 0) != 0) {
            Commons.showAlertDialog(this, getString(R.string.option_not_available1));
            return;
        }
        loadGeozone();
        // Seeds the alert type with "Email" only when it was never set, so an existing choice is
        // kept.
        if (settings.getString("pref_signalling_alert_type", "").equals("")) {
            settings_editor.putString("pref_signalling_alert_type", "Email");
            settings_editor.commit();
        }

        // Открываем боттом шит
        trackerPathViewModel.setLaunchedDialog(zoneBottomMenuBehavior);
        if (deviceSelectAdapter != null) {
            deviceSelectAdapter.setCurrentDevice(getCurrentDevice());
            deviceSelectAdapter.updateTrackersList(createTrakersList());
            trackerPathViewModel.setSelectMode(false);
            deviceSelectAdapter.setMaySelect(false);
        }

        // A null result means zone control is allowed. Any other value is the message shown in
        // place of the zones layout.
        String isDeviceCanControlZone = isZoneManageAvailable(deviceSelectAdapter.getCurrentDevice());
        if (isDeviceCanControlZone != null) {
            findViewById(R.id.bmd_zones_layout).setVisibility(View.GONE);
            findViewById(R.id.sorry_layout).setVisibility(View.VISIBLE);
            TextView sorry_view = findViewById(R.id.sorry_text);
            sorry_view.setText(isDeviceCanControlZone);
        } else {
            findViewById(R.id.bmd_zones_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.sorry_layout).setVisibility(View.GONE);
        }
        // With tarifType 4 only the fourth zone row stays visible, so zones 1 to 3 cannot be opened
        // from this menu. The tariff is known only once the account's reply has come, so the rows
        // are set each time the sheet is shown.
        int paidRows = tarifType == 4 ? View.GONE : View.VISIBLE;
        findViewById(R.id.bmd_zone1_layout).setVisibility(paidRows);
        findViewById(R.id.bmd_zone2_layout).setVisibility(paidRows);
        findViewById(R.id.bmd_zone3_layout).setVisibility(paidRows);
        setBottomZonesValues();
        blurView.setVisibility(View.VISIBLE);
        zoneBottomMenuBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    /**
     * change activity theme from user settings
     */
    private void setDayNightMode() {
        // Computed before the theme is applied, so it records whether the stored choice differs
        // from the theme now in effect. When the key is absent, the default false is compared, so
        // a night system theme sets the flag.
        isThemeNeedRestart = Boolean.compare(settings.getBoolean("user_night_modes", false), Commons.isNightMode(this)) != 0; // 0 = equal, 1/-1 = not equal
        if (settings.contains("user_night_modes")) {
            Logger.d("RTTViewer_Activity_Main", "Set night mode. User mode is detected", false);
            boolean mode = settings.getBoolean("user_night_modes", false);
            if (mode) {
                Logger.d("RTTViewer_Activity_Main", "Set night mode. User theme is night", false);
                dayNightButton.setImageResource(R.drawable.ic_day);
            } else {
                Logger.d("RTTViewer_Activity_Main", "Set night mode. User theme is day", false);
                dayNightButton.setImageResource(R.drawable.ic_night);
            }
            Commons.setNightMode(mode);
            WindowInsetsControllerCompat windowInsetsControllerCompat = new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
            windowInsetsControllerCompat.setAppearanceLightStatusBars(!mode);
            windowInsetsControllerCompat.setAppearanceLightNavigationBars(!mode);
        } else {
            Logger.d("RTTViewer_Activity_Main", "Set night mode. User mode not detected. Set system mode", false);
            if (Commons.isNightMode(this)) {
                Logger.d("RTTViewer_Activity_Main", "Set night mode. Theme is night", false);
                dayNightButton.setImageResource(R.drawable.ic_day);
            } else {
                Logger.d("RTTViewer_Activity_Main", "Set night mode. Theme is day", false);
                dayNightButton.setImageResource(R.drawable.ic_night);
            }

            WindowInsetsControllerCompat windowInsetsControllerCompat = new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
            windowInsetsControllerCompat.setAppearanceLightStatusBars(!Commons.isNightMode(this));
            windowInsetsControllerCompat.setAppearanceLightNavigationBars(!Commons.isNightMode(this));
        }
    }

    private void showTracksForDate(List<Calendar> dates) {
        showTracksForDate(dates, null);
    }

    private void showTracksForDate(List<Calendar> dates, Long currentTime) {
        String track_params_string = settings.getString("track_params", "");
        if (!track_params_string.equals("")) {
            Type type = new TypeToken<TrackPath.TrackParams>() {
            }.getType();
            trackParams = new Gson().fromJson(track_params_string, type);

            // The stored date list is emptied before the new dates are set, so the saved params
            // keep their other fields but never their old dates.
            trackParams.getDate().clear();
            trackParams.setDate(dates);
        } else {
            trackParams = new TrackPath.TrackParams();
            trackParams.setDate(dates);
        }

        if (currentTime != null) {
            int currentCutTime = settings.getInt("track_limit_time", 60);
            // The window ends at currentTime and starts track_limit_time minutes earlier, 60 by
            // default. For example, 60 minutes is 3,600,000 ms, so 14:30 gives the range 13:30 to
            // 14:30.
            trackParams.setTimeFrom(String.format(new SimpleDateFormat("HH:mm").format(currentTime - (currentCutTime * 60 * 1000))));
            trackParams.setTimeTo(String.format(new SimpleDateFormat("HH:mm").format(currentTime)));
            Logger.v("RTTViewer_Activity_Main", "Draw track for time period from " + trackParams.getTimeFrom() + " to " + trackParams.getTimeTo(), false);
        }

        // Old paths, distances, info and the speed card are cleared before new data is requested,
        // so tracks from a previous query are never mixed in.
        TrackPath.clearPaths(mMapView);

        if(track_info != null) track_info.clear();
        trackDistances.clear();
        trackInfoList.clear();
        speedCard.setVisibility(View.GONE);
        hideInfoFragment();

        showTrackOptions(false);

        int selectedData = 0;
        if (trackerPathViewModel.getSelectedTrackersForPath().getValue() != null) {
            selectedData = trackerPathViewModel.getSelectedTrackersForPath().getValue().size();
        }

        JSONArray jsonArray = new JSONArray();

        // Only a single selected tracker becomes the current device and re-centres the map. A
        // multi-tracker view keeps the current position.
        if (selectedData == 1) {
            Tracker selectedDevice = trackerPathViewModel.getSelectedTrackersForPath().getValue().get(0);
            if (selectedDevice != null) {
                setCurrentDevice(selectedDevice);
                current_device = GetCurrentDevicePosition();
                if (mMapController != null) {
                    mMapController.setCenter(current_device);
                    mMapController.animateTo(current_device);
                }
            }
        }
        for (int i = 0; i < selectedData; i++) {
            try {
                // The live list is re-read and bounds-checked on every pass, and trackers not
                // marked shown are skipped. So jsonArray can end up shorter than selectedData.
                if (trackerPathViewModel.getSelectedTrackersForPath().getValue() != null
                        && i < trackerPathViewModel.getSelectedTrackersForPath().getValue().size()
                        && trackerPathViewModel.getSelectedTrackersForPath().getValue().get(i) != null
                        && trackerPathViewModel.getSelectedTrackersForPath().getValue().get(i).isShown()) {
                    Tracker tracker = trackerPathViewModel.getSelectedTrackersForPath().getValue().get(i);
                    JSONObject temp = new JSONObject();
                    try {
                        temp.put("code", tracker.getCode());
                        String trackName = tracker.getTrackName();
                        // An empty track name falls back to the model, so dev_name is never empty
                        // unless the model is.
                        if (trackName.equals("")) trackName = tracker.getModel();
                        temp.put("dev_name", trackName);
                        temp.put("dev_model", tracker.getModel());
                        temp.put("dev_user", tracker.getUsername());
                        temp.put("no_cache", false);
                    } catch (JSONException e) {
                        Logger.e("RTTViewer_Activity_Main", "", e, false);
                    }
                    jsonArray.put(temp);
                }
            } catch (IndexOutOfBoundsException e) {
                Logger.e("RTTViewer_Activity_Main", "", e, false);
            }
        }
        // More than one tracker and exactly one tracker are requested with different flags. In
        // both cases the tracks sheet is hidden. With none, the sheet stays open and only a toast
        // is shown.
        if (jsonArray.length() > 1) {
            SetLoadType(CreateJObject("1", "true", "true", jsonArray, "0"));
            resetTracksDialogState();
            tracksSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        } else if (jsonArray.length() == 1) {
            SetLoadType(CreateJObject("1", "false", "false", jsonArray, "0"));
            resetTracksDialogState();
            tracksSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        } else {
            CustomTools.ShowToast(this, getString(R.string.track_list_empty_error));
        }
    }

    private void showReport() {
        if (settings.getString("pref_lgt_login", "").isEmpty() && settings.getString("pref_lgt_passwd", "").isEmpty()) {
            showDemoAlert();
            return;
        }
        // Despite its name, tariffLimit true means the report is allowed. That holds on a
        // non-empty platform other than the main domain, or with tariff id 6 or higher.
        boolean tariffLimit = !WebApi.getMonitoringPlatform(this, "").equals("") && !WebApi.equalMainDomain(WebApi.getMonitoringPlatform(this, ""));
        if(tarifParams != null && tarifParams.getTarifId() >= 6) tariffLimit = true;

        if(tariffLimit){
            MainReportActivity.start(this);
        } else {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
            builder.setTitle(R.string.warning_title);
            builder.setIcon(R.drawable.ic_warning_dialog_material);
            builder.setMessage(R.string.report_tarif_limit);
            // The login checks are repeated because the dialog button runs later. The
            // tariff-change screen opens only on an empty platform or the main domain, otherwise
            // the tap does nothing.
            builder.setPositiveButton(R.string.device_deny_button, (dialog, which) -> {
                if (settings.getString("pref_lgt_login", "").isEmpty() && settings.getString("pref_lgt_passwd", "").isEmpty()) {
                    CustomTools.ShowToast(getApplicationContext(), getString(R.string.adddevice_answ_1003));
                    return;
                } else if (!settings.getString("pref_lgt_login", "").isEmpty() && settings.getString("pref_lgt_login", "").contains("*")) {
                    Commons.showAlertDialog(this, getString(R.string.option_not_available));
                    return;
                } else if (settings.getInt("apppass", 0) != 0) {
                    Commons.showAlertDialog(this, getString(R.string.option_not_available1));
                    return;
                }
                if (WebApi.getMonitoringPlatform(getApplicationContext(), "").equals("") || WebApi.equalMainDomain(WebApi.getMonitoringPlatform(getApplicationContext(), ""))) {
                    Intent intent = new Intent(getApplicationContext(), TariffChangeActivity.class);
                    intent.setPackage(getPackageName());
                    tarifResultLauncher.launch(intent);
                }
            });
            builder.setNegativeButton(R.string.close, (dialog, id) -> {});
            builder.show();
        }
    }

    private void showJournal(){
        if (settings.getString("pref_lgt_login", "").isEmpty() && settings.getString("pref_lgt_passwd", "").isEmpty()) {
            showDemoAlert();
        }else{

            // Same rule as in showReport: true means the journal may open. Otherwise the
            // tariff-change dialog is offered.
            boolean tariffLimit = !WebApi.getMonitoringPlatform(this, "").equals("") && !WebApi.equalMainDomain(WebApi.getMonitoringPlatform(this, ""));
            if(tarifParams != null && tarifParams.getTarifId() >= 6) tariffLimit = true;

            if(tariffLimit){
                Intent intent = new Intent(this, JournalActivity.class);
                journalLauncher.launch(intent);
            } else {
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
                builder.setTitle(R.string.warning_title);
                builder.setIcon(R.drawable.ic_warning_dialog_material);
                builder.setMessage(R.string.report_tarif_limit);
                builder.setPositiveButton(R.string.device_deny_button, (dialog, which) -> {
                    if (settings.getString("pref_lgt_login", "").isEmpty() && settings.getString("pref_lgt_passwd", "").isEmpty()) {
                        CustomTools.ShowToast(getApplicationContext(), getString(R.string.adddevice_answ_1003));
                        return;
                    } else if (!settings.getString("pref_lgt_login", "").isEmpty() && settings.getString("pref_lgt_login", "").contains("*")) {
                        Commons.showAlertDialog(this, getString(R.string.option_not_available));
                        return;
                    } else if (settings.getInt("apppass", 0) != 0) {
                        Commons.showAlertDialog(this, getString(R.string.option_not_available1));
                        return;
                    }
                    if (WebApi.getMonitoringPlatform(getApplicationContext(), "").equals("") || WebApi.equalMainDomain(WebApi.getMonitoringPlatform(getApplicationContext(), ""))) {
                        Intent intent = new Intent(getApplicationContext(), TariffChangeActivity.class);
                        intent.setPackage(getPackageName());
                        tarifResultLauncher.launch(intent);
                    }
                });
                builder.setNegativeButton(R.string.close, (dialog, id) -> {});
                builder.show();
            }

        }
        if (!settings.getString("pref_lgt_login", "").isEmpty() && settings.getString("pref_lgt_passwd", "").isEmpty()) {        }
    }

    private void showAllTrackers() {
        boolean deviceSelected = false;
        // Any checked device is enough, and all devices are scanned. Without one, the user gets a
        // toast distinguishing an empty list from no active device.
        for (Commons.DeviceInfo item : devices) {
            if (item.isChecked()) {
                deviceSelected = true;
            }
        }
        if (!deviceSelected) {
            if (devices.size() != 0) {
                CustomTools.ShowToast(getApplicationContext(), getString(R.string.device_noactive_toast1));
            } else {
                CustomTools.ShowToast(getApplicationContext(), getString(R.string.device_noactive_toast));
            }
            return;
        }
        SpanToOverlay();
    }

    private void unselectBottomItems() {
        Menu menuNav = bottomNavigation.getMenu();
        // Exclusivity is turned off while clearing, since an exclusive group keeps one item
        // checked. It is turned back on afterwards so normal taps still select a single item.
        menuNav.setGroupCheckable(0, true, false);
        for (int i = 0; i < menuNav.size(); i++) {
            MenuItem menuItem = menuNav.getItem(i);
            menuItem.setChecked(false);
        }
        menuNav.setGroupCheckable(0, true, true);
    }

    /**
     * Values 1 to 4 map to the English, Russian, Spanish and Estonian flags. Any other value
     * leaves the current image unchanged.
     */
    private void setLanguageButtonImage(int languageValue) {
        if (languageValue == 1) {
            langNavButton.setImageResource(R.drawable.ic_en_flag);
        } else if (languageValue == 2) {
            langNavButton.setImageResource(R.drawable.ic_ru_flag);
        } else if (languageValue == 3) {
            langNavButton.setImageResource(R.drawable.ic_es_flag);
        } else if (languageValue == 4) {
            langNavButton.setImageResource(R.drawable.ic_et_flag);
        }
    }

    private void setTrackMode() {
        boolean deviceSelected = false;
        for (Commons.DeviceInfo item : devices) {
            if (item.isChecked()) {
                deviceSelected = true;
            }
        }
        if (!deviceSelected) {
            if (devices.size() != 0) {
                CustomTools.ShowToast(getApplicationContext(), getString(R.string.device_noactive_toast1));
            } else {
                CustomTools.ShowToast(getApplicationContext(), getString(R.string.device_noactive_toast));
            }
            return;
        }

        // A noTrack value of zero permits the track parameter dialog. Any other value shows the
        // not-available alert.
        if (noTrack == 0) {
            showParamDialog();
        } else {
            Commons.showAlertDialog(this, getString(R.string.option_not_available));
        }
    }

    /**
     * Thin wrapper that fixes the dialog style, background and warning icon for app-folder
     * prompts. It returns whatever CustomTools.setAppFoldersDialog returns.
     */
    private boolean showAppFolderDialog(
            String folderPreferece, String dialogMessage,
            ActivityResultLauncher<Intent> activityResultCallback, CustomTools.OnFolderSelectListener customClickListener){
        return CustomTools.setAppFoldersDialog(this, folderPreferece, dialogMessage, R.style.Theme_AppCompat_Dialog,
                R.drawable.dlg_background, R.drawable.ic_warning_dialog,
                activityResultCallback, customClickListener);
    }

    private void setRewriteWebParams() {
        // commit is synchronous, so the flag is persisted before a following recreate() tears the
        // activity down.
        settings_editor.putBoolean("rewrite_web_params", true);
        settings_editor.commit();
    }

    private void recreateWebParams() {
        // The flag is consumed once. It is removed and committed before the table is rebuilt, so a
        // failed rebuild is not retried on the next start.
        if (settings.getBoolean("rewrite_web_params", false)) {
            settings_editor.remove("rewrite_web_params");
            settings_editor.commit();
            Logger.v("RTTViewer_Activity_Main", "Write new web params names to db", true);
            SQL_DataBaseWrapper.ExecuteQuery("DELETE FROM table_params_web;");
            App_Application.set_web_param_table(this);
        }
    }

    private void checkEnabledLanguage() {
        if (tarifParams != null) {
            if (tarifParams.isHideLanguage()) {
                langNavButton.setVisibility(View.GONE);
            } else {
                if (tarifParams.isDenyEnglishLanguage()) {
                    String[] languages = getResources().getStringArray(R.array.language_values);
                    // Forcing "2" (Russian) when English is denied. The activity is recreated only
                    // when the running locale differs, which keeps recreate() from looping once
                    // the language matches.
                    settings.edit().putString("pref_language", "2").commit();
                    //TODO fix better checking language
                    if (!getResources().getConfiguration().locale.getLanguage().equals(Commons.getCurrentLocale(this))) {
                        setRewriteWebParams();
                        recreate();
                    }

                    // The language button stays visible but disabled, so the forced language
                    // cannot be changed from it.
                    langNavButton.setEnabled(false);
                }
                if (tarifParams.isDenyRussianLanguage()) {
                    String[] languages = getResources().getStringArray(R.array.language_values);
                    // Forcing "1" (English) when Russian is denied. If both are denied, this write
                    // runs last, so "1" is stored.
                    settings.edit().putString("pref_language", "1").commit();
                    //TODO fix better checking language
                    if (!getResources().getConfiguration().locale.getLanguage().equals(Commons.getCurrentLocale(this))) {
                        setRewriteWebParams();
                        recreate();
                    }
                    langNavButton.setEnabled(false);
                }
            }
        }
    }

    private void setStartParams() {
		String lgt_login;
		String lgt_passwd;
		int reg_state;
		lgt_login = settings.getString("pref_lgt_login", "");
		lgt_passwd = settings.getString("pref_lgt_passwd", "");
		Intent intent;
		// Credentials are empty, and a monitoring platform is set that is not the main domain.
		// Such users must log in before anything else, so the login form opens with
		// login_required.
		if (lgt_login.equals("") && lgt_passwd.equals("") && !WebApi.getMonitoringPlatform(this, "", settings).equals("") && !WebApi.equalMainDomain(WebApi.getMonitoringPlatform(this, ""))) {
			intent = Commons.get_login_form_params(this);
			intent.putExtra("login_required", true);
			// Snapshots the stored login just before the login form is launched.
			oldUsername = settings.getString("pref_lgt_login", "");
			loginActivityLauncher.launch(intent);
		}
		else {
			// First-run path, taken only while no credentials are stored and first_request is
			// unset or true.
			if (settings.getBoolean("first_request", true) && lgt_login.equals("") && lgt_passwd.equals("")) {
				if(settings.getBoolean("select_country_dialog", true)) {
					// The flag is committed synchronously before the launch, so the country picker
					// opens only once, even if the activity is recreated.
					settings.edit().putBoolean("select_country_dialog", false).commit();
                    countryLauncher.launch(FirstRunActivity.createIntent(this, 0));
				}
				// Seeds a single demo device list, only when nothing is checked yet and the stored
				// login contains no "*".
				if(settings.getString("checked_items", "").equals("") && !settings.getString("pref_lgt_login", "").contains("*")){
                    initDevices("{\"result\":\"ok\",\"cdev\":\"1\",\"Data\": [{\"username\"=\"robot\",\"code\"=\"86456123453142658763587\",\"device\"=\"GPS Robot\",\"devname\"=\"Demo tracker\",\"icon\"=\"2\"}]}");
				}
			}
		}
		// A missing reg_state reads as -1. Only the value 2 reopens the login form, marked as an
		// unconfirmed registration.
		reg_state = settings.getInt("reg_state", -1);
		if(reg_state == 2) {
			intent = Commons.get_login_form_params(this);
			boolean not_lgt = false;
			String caption = getString(R.string.login_form_caption_lgt);
			// Same platform test as above; hosting users get the host caption and
			// reg_hosting=true.
			if (!WebApi.getMonitoringPlatform(this, "").equals("") && !WebApi.equalMainDomain(WebApi.getMonitoringPlatform(this, ""))) {
				not_lgt = true;
				caption = getString(R.string.login_form_caption_host);
			}
			intent.putExtra("reg_hosting", not_lgt);
			intent.putExtra("login_caption", caption);
			intent.putExtra("reg_not_confirm", true);
			oldUsername = settings.getString("pref_lgt_login", "");
			loginActivityLauncher.launch(intent);
		}

		if(settings.getBoolean("update_available", false)){
			Logger.i("RTTViewer_Activity_Main", "update available", true);
            Long update_timestamp = settings.getLong("update_timestamp", 0);
			// update_timestamp works as a "postpone until" time: a nonzero value in the future
			// suppresses the prompt, and 0 means never postponed.
			if((update_timestamp != 0) && (update_timestamp > System.currentTimeMillis())){
				Logger.i("RTTViewer_Activity_Main", "Hide update message since  "+new SimpleDateFormat("dd.MM.yyyy").format(update_timestamp), true);
			}
			else {
				Logger.i("RTTViewer_Activity_Main", "Show update message", true);
				String params = settings.getString("update_params", "");
				if ((params == null) || (params.equals(""))) {
					Logger.i("RTTViewer_Activity_Main", "update params are empty", true);
				} else {
					try {
						// update_params is pipe-separated with at least three fields: version for
						// the title, a second value passed through, and a number parsed as long.
						// For example "2.1|x|123" gives parts[2]=123. Fewer fields or a size that is
						// no number throw, which is caught and logged.
						String parts[] = params.split("\\|");
						Updater.create_ask_dlg(this, 3, getString(R.string.new_version) + " " + parts[0], getPackageName(), settings.getString("pref_app_folder", ""), parts[1], Long.valueOf(parts[2]), true, 1);
					}
					catch (ArrayIndexOutOfBoundsException | NumberFormatException ex) {
						Logger.e("RTTViewer_Activity_Main", "", ex, true);
					}
				}
			}
		}

		// Skipped while a theme restart is pending. The flag is cleared afterwards, so the changes
		// dialog shows once.
		if((settings.getBoolean("show_update_changes", false)) && (!isThemeNeedRestart)){
			String ver_name = CustomTools.get_version_name(this);
			// The resource key is built from the version name, e.g. "2.5.1" becomes "ver_2_5_1".
			ChangesDlg.create_changes_dlg(this, this, R.layout.changes_dlg_white, 1, ver_name, CustomTools.get_string(this, "ver_"+ver_name.replace(".","_")));
			settings_editor.putBoolean("show_update_changes", false);
			settings_editor.commit();
		}
		if (settings.getBoolean("pref_check_update", true)) {
			Logger.i("RTTViewer_Activity_Main", "check for updates true", true);
			Long update_timestamp = settings.getLong("update_timestamp", 0);
			// Opposite of the prompt check above: run when never postponed (0) or when the
			// postpone time has passed.
			if((update_timestamp == 0)||(update_timestamp <= System.currentTimeMillis())) {
				Logger.i("RTTViewer_Activity_Main", "start update check", true);
				String app_name = "";
				boolean host_user = false;
				// Hosting users are checked under "hmd", all others under "md".
				if(!WebApi.getMonitoringPlatform(this, "", settings).equals("") && !WebApi.equalMainDomain(WebApi.getMonitoringPlatform(this, ""))) {
					host_user = true;
					app_name = "hmd";
				}
				else {
					app_name = "md";
				}
				int cur_version = CustomTools.get_version_code(this);
				String app_folder = settings.getString("pref_app_folder", "");
				boolean upd_notification = settings.getBoolean("pref_update_notification", false);
				// Final copies are needed because host_user and app_name are reassigned, and the
				// anonymous Runnable may only capture effectively final locals.
				final boolean hostUser = host_user;
				final String appName = app_name;
				// The no-argument Handler posts to the current thread's looper. The version check
				// thread is created and started 5000 ms later.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						CheckVersionThread check_ver_thread = new CheckVersionThread(Activity_Main.this, cur_version, 1, hostUser, app_folder, upd_notification, 1);
						check_ver_thread.setParams(appName);
						check_ver_thread.start();
					}
				}, 5000);
			}
			else{
				Logger.i("RTTViewer_Activity_Main", "next update check: "+new SimpleDateFormat("dd.MM.yyyy").format(update_timestamp), true);
			}
		}
		else{
			Logger.i("RTTViewer_Activity_Main", "check for updates false", true);
		}



		Intent i = getIntent();
		if (i != null) {
			// When the intent carries dm_ids, OK removes those downloads from DownloadManager;
			// Cancel leaves them.
			long[] ids = i.getLongArrayExtra("dm_ids");
			if (ids != null) {
				MaterialAlertDialogBuilder msg_dialog = new MaterialAlertDialogBuilder(this);
				msg_dialog.setTitle(getString(R.string.map_loaded_title));
				msg_dialog.setMessage(getString(R.string.map_cancel_load));
				msg_dialog.setPositiveButton(getString(android.R.string.ok), (dialog, which) -> {
					DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
					for(long id: ids){
						dm.remove(id);
					}
				});
				msg_dialog.setNegativeButton(getString(android.R.string.cancel), (dialog, which) -> {

				});
				msg_dialog.show();
			}
		}


		// download_ids is a comma-separated list of DownloadManager ids. Each failed download adds
		// the last path segment of its local URI, e.g. ".../maps/a.map" adds "a.map". Any
		// exception skips only that id.
		if (!settings.getString("download_ids", "").equals("")) {
			String[] ids_str = settings.getString("download_ids", "").split(",");
			String maps = "";
			boolean has_loaded = false;
			for (int i1 = 0; i1 < ids_str.length; i1++) {
				try {
					long id = Long.valueOf(ids_str[i1]);
					Cursor c = null;
					DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
					DownloadManager.Query query = new DownloadManager.Query();
					query.setFilterById(id);
					c = dm.query(query);
					if(c != null) {
						if (c.moveToFirst()) {
							int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
							if (c.getInt(columnIndex) == DownloadManager.STATUS_FAILED) {
								has_loaded = true;
								String link = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
								// A failed download may have no local URI. It still counts as
								// failed, but adds no name.
								if (link != null) {
									String parts[] = link.split("/");
									if (maps.equals("")) {
										maps = parts[parts.length - 1];
									} else {
										maps += "\n" + parts[parts.length - 1];
									}
								}
							}
						}
						c.close();
					}
				} catch (Exception ex) {
				}
			}
			if (has_loaded) {
                MaterialAlertDialogBuilder msg_dialog = new MaterialAlertDialogBuilder(this);
				msg_dialog.setTitle(getString(R.string.map_loaded_title));
				msg_dialog.setMessage(maps + getString(R.string.map_loaded_faild));
				// The stored id list is cleared only when the user confirms the dialog.
				msg_dialog.setPositiveButton(getString(android.R.string.ok), (dialog, which) -> settings_editor.putString("download_ids", "").commit());
				msg_dialog.show();
			}
		}

		// Set before the dialogs and behaviors below are initialised.
		oncreate = true;

		markerInfo = new MarkerFactory(this, settings);

		setBasicOptions();
		initSelectDeviceDialog();
		initTileDialog();
		initTrackParamsDialog();
		initTrackSelectBehavior();
	}

    /**
     * Removes the fragment tagged "trackfragment" with a close transition. Nothing is committed
     * when it is absent.
     */
    public void hideInfoFragment() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction ftTrans = fragmentManager.beginTransaction();
        TrackStatFragment tf = (TrackStatFragment) fragmentManager.findFragmentByTag("trackfragment");
		if(tf != null) {
            ftTrans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
            ftTrans.remove(tf);
			ftTrans.commit();
		}
	}

	private void showFirstRunAlert(){
		// first_alert defaults to true, so the first-run screen opens until that flag is stored as
		// false.
		if(settings.getBoolean("first_alert", true)) {
            firstRunActivityLauncher.launch(FirstRunActivity.createIntent(this, 1));
        }
	}

	/**
	 * pref_block_screen "0", "1" or "2" selects unspecified, portrait or landscape. Any other
	 * value leaves the orientation as it is.
	 */
	private void setBasicOptions(){
		screenBlockType = settings.getString("pref_block_screen","");
		if(screenBlockType.equals("0")){
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else if(screenBlockType.equals("1")){
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if(screenBlockType.equals("2")){
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		track_color = settings.getInt("track_color", Color.BLUE);
		track_width = settings.getInt("track_width", 10);
		tracker_size = settings.getInt("tracker_text_size", 28);
        setTrackerTextColor();
	}

    /**
     * Picks the tracker label colour. The map type is map_param, or map_param_night in night mode.
     * Types 10 and 11, or night mode with the invert switch on, use the night key with a white
     * default. invertSwitch is read only in night mode, so it must exist by then.
     */
    private void setTrackerTextColor(){
        boolean set_wtite = false;
        if((settings.getInt((Commons.isNightMode(this))?"map_param_night":"map_param", 1)==11) ||
                (Commons.isNightMode(this)&&invertSwitch.isChecked()) ||
                (settings.getInt((Commons.isNightMode(this))?"map_param_night":"map_param", 1)==10)
        ){
            set_wtite = true;
        }
        // For map type 11 in day mode, a stored colour equal to black is replaced by white.
        if(settings.getInt((Commons.isNightMode(this))?"map_param_night":"map_param", 1)==11){
            if(Commons.isNightMode(this)) {
                if(settings.getInt("tracker_text_color_n", Color.WHITE)!=Color.WHITE) {
                    tracker_color = settings.getInt("tracker_text_color_n", Color.WHITE);
                } else{
                    tracker_color = Color.WHITE;
                }
            } else {
                if(settings.getInt("tracker_text_color", Color.BLACK)!=Color.BLACK) {
                    tracker_color = settings.getInt("tracker_text_color", Color.BLACK);
                }else{
                    tracker_color = Color.WHITE;
                }
            }
        } else {
            tracker_color = settings.getInt((set_wtite) ? "tracker_text_color_n" : "tracker_text_color", (set_wtite) ? Color.WHITE : Color.BLACK);
        }
    }

	private void createActivity() {
        if(settings.getBoolean("pref_hide_bottom_panel", true)) {
            setZoomTime();
        }

		zoom_layout = findViewById(R.id.zoom_layout);
		zoom_layout.setVisibility(View.GONE);
		if (!CustomTools.haveNetworkConnection(this, "RTTViewer_Activity_Main"))
		{
			if(progress != null) {
				progress.setVisibility(View.GONE);
			}
		}
		else
		{
			if(progress != null) {
				progress.setVisibility(View.VISIBLE);
			}
		}
		// Starts from an empty list, so a parse failure leaves devices non-null and empty rather
		// than stale.
		devices = new ArrayList<Commons.DeviceInfo>();
		try {
			devices = Commons.ParseDevices(this, settings.getString("pref_devices_list", ""), true);
		} catch (JSONException e) {
			Logger.e("RTTViewer_Activity_Main", "", e, false);
		}
		layerButton.setOnClickListener(view -> {
            showTileDialog();
        });
		// With no parsed devices the progress bar is shown and this activity receives the refresh
		// result; otherwise taskListener does.
		if (devices.size() == 0) {
            // createLinkDevices appends to devices, so it must run after the list is parsed.
            createLinkDevices();
			if(progress != null) {
				progress.setVisibility(View.VISIBLE);
			}
            Commons.TaskUpdateDevicesList getDeviceListThread = new Commons.TaskUpdateDevicesList(this);
            getDeviceListThread.delegate = this;
            App_Application.getInstance().getExecutorService().execute(getDeviceListThread);
		} else {
			if (devices.size() != 0) {
                createLinkDevices();
                Commons.TaskUpdateDevicesList getDeviceListThread = new Commons.TaskUpdateDevicesList(this);
                getDeviceListThread.delegate = this.taskListener;
                App_Application.getInstance().getExecutorService().execute(getDeviceListThread);
			}
		}
		String cur_dev = settings.getString("pref_current_multiple_device", "");
		// Falls back to the first entry of the semicolon-separated checked_items, e.g. "a;b"
		// becomes "a", and persists it as the current device.
		if(cur_dev.equals("")){
			String devices_string = settings.getString("checked_items", "");
			if(!devices_string.equals("")) {
				cur_dev = devices_string.split(";")[0];
				settings_editor.putString("pref_current_multiple_device", cur_dev);
				settings_editor.commit();

                current_device = GetCurrentDevicePosition();
			}
		}
		if (!cur_dev.equals("")) {
			updateTopParams(cur_dev);
			ShowTrackersPosition(false);
			// With both login and password stored, the login is confirmed first; otherwise the
			// position task starts directly.
			if((!settings.getString("pref_lgt_login", "").equals("")) && (!settings.getString("pref_lgt_passwd", "").equals(""))){
                Connection.TaskLoginConfirmThread loginConfirmThread = new Connection.TaskLoginConfirmThread(this);
                loginConfirmThread.delegate = this;
                loginConfirmThread.setParams(settings.getString("pref_lgt_login", ""), settings.getString("pref_lgt_passwd", "")).start();
			} else {
				if(progress != null) {
					progress.setVisibility(View.VISIBLE);
				}
                startDevicePositionTask();
			}
		}

        // track_date is reset to the current date on every call.
        settings_editor.putString("track_date", CustomTools.get_current_date(".", 1));
        settings_editor.commit();
		SetBtnCentred();
		SetBtnNext();
		SetBtnPreviouse();
		SetButtonFindMyLocation();
		SetButtonDelFindMe();
		SetButtonChangeMap();
		SetButtonRotateMap();
		// The timer is not started while a theme restart is pending.
		if(!isThemeNeedRestart) {
			StartTimer();
		}
		if(settings.getBoolean("pref_screen_on", false)) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

    /**
     * Turns each entry of the ext_links JSON into a device entry grouped under the device_link
     * string. A null model becomes "", and the username is always empty.
     */
    private void createLinkDevices(){
        String link_list = settings.getString("ext_links", "");
        if (link_list.length() != 0) {
            Gson gson = new Gson();
            ArrayList<TrackerLinkFragment.Link> links = gson.fromJson(link_list, new TypeToken<ArrayList<TrackerLinkFragment.Link>>() {
            }.getType());
            if ((links != null) && (links.size() != 0)) {
                for (TrackerLinkFragment.Link l : links) {
                    Commons.DeviceInfo device_info = new Commons.DeviceInfo();
                    device_info.SetDeviceName(l.getDeviceName());
                    device_info.SetHideCode(Commons.getLinkCode(l.getCode()));
                    if (l.getDeviceModel() != null) {
                        device_info.SetModel(l.getDeviceModel());
                    } else {
                        device_info.SetModel("");
                    }
                    device_info.setIcon(l.getIcon());
                    device_info.SetChecked(l.isShown());
                    device_info.setLink(l);
                    device_info.SetUsername("");
                    device_info.setGroupName(Activity_Main.this.getString(R.string.device_link));
                    devices.add(device_info);
                }
            }
        }

    }

    private void initLayoutParams(){
        int orientation = this.getResources().getConfiguration().orientation;
        FrameLayout mapview = findViewById(R.id.viewer_mapview);
        setTrackLayoutParams(false);
    }

	/**
	 * Detects a rightward swipe on the visible info panel. It hides the panel when the last
	 * ACTION_MOVE is more than 200 px right of ACTION_DOWN and drifts under 50 px vertically. With
	 * no move event both differences stay 0, so nothing hides.
	 */
	private void swipeInfoPanelOnTouch(MotionEvent ev){
		Logger.v("RTTViewer_Activity_Main","InfoDialog on touch event.",false);
		if (infoDialog.getVisibility() == View.VISIBLE) {
			if (ev.getAction() == MotionEvent.ACTION_DOWN) {
				initX = ev.getX();
				initY = ev.getY();
			}
			if (ev.getAction() == MotionEvent.ACTION_UP) {
				float diffX = 0;
				float diffY = 0;
				if (prevEvent != null) {
					diffX = prevEvent.getX() - initX;
					diffY = Math.abs(prevEvent.getY() - initY);
				}
				if (diffX > 200 && (diffY < 50) && (!alreadyPressed)) {
					hideAnimationInfoDialog();
				}
				// Gesture state is reset after every ACTION_UP, so each swipe is measured on its
				// own.
				if (prevEvent != null) prevEvent.recycle();
				prevEvent = null;
				initX = 0;
				initY = 0;
			}
			if (ev.getAction() == MotionEvent.ACTION_MOVE) {
				if (prevEvent != null) prevEvent.recycle();
				prevEvent = MotionEvent.obtain(ev);
			}

		}
	}

	@Override
	public void onConfigurationChanged(@NonNull Configuration newConfiguration) {
		super.onConfigurationChanged(newConfiguration);
        // This callback means the activity was not recreated, so locale-dependent text and dialogs
        // are rebuilt here.
        lang_pref = Commons.initLocale(this);
        initLayoutParams();
        initSelectDeviceDialog();
        initTileDialog();
		initTrackParamsDialog();
		String lgt_login = settings.getString("pref_lgt_login", "");
		String account_message = lgt_login;
		if(account_message.equals("")){
			// Without a stored login the account line shows the demo mode message, and the balance
			// menu items are hidden.
			account_message = " " + getString(R.string.demo_mode_message);
		}
		titleMessage = getString(R.string.nav_account_name) + " " + account_message + " " + getString(R.string.nav_account_balance) + " -";
		if(!lgt_login.equals("")) {
			getBalance();
		}
		else{
			Menu m = navigationView.getMenu();
			TextView bal_msg = findViewById(R.id.account_balance_info_text);
			m.findItem(R.id.nav_name).setTitle(getString(R.string.nav_account_log));
			MenuItem balance = m.findItem(R.id.nav_tarif);
			balance.setTitle(getString(R.string.nav_account_tarif) +" -");
			balance.setVisible(false);
			MenuItem money = m.findItem(R.id.nav_balance);
			money.setTitle(getString(R.string.nav_account_balance) + " -");
			bal_msg.setText(getString(R.string.nav_account_balance) + " -");
			money.setVisible(false);
			MenuItem nav_finance = m.findItem(R.id.nav_finance);
			nav_finance.setVisible(false);
		}
        Rect rectgle = new Rect();
        Window window = getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectgle);

        Logger.i("RTTViewer_Activity_Main", String.valueOf(this.getResources().getConfiguration().orientation), false);

        if(topParamsViewPager != null) {
            int currentPos = topParamsViewPager.getCurrentItem();
            // Moves one page back and returns without animation, so the current page is set again.
            // At position 0 both calls target 0.
            topParamsViewPager.setCurrentItem((currentPos-1)>0?currentPos-1:0, false);
            topParamsViewPager.setCurrentItem(currentPos, false);
        }
        trackerPathViewModel.getTopSheetParams(true);

        // Selection in the device list is re-enabled only while the sheet is not hidden and the
        // model is in bottom-track or parameter-dialog mode.
        if((deviceSelectBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN) && (trackerPathViewModel.isBottomTrackMode() || trackerPathViewModel.isParamDialogMode())){
            if(deviceSelectAdapter != null) {
                deviceSelectAdapter.setMaySelect(true);
                deviceSelectAdapter.notifyDataSetChanged();
            }
        }
	}

	private void init_map() {


		// Day and night use separate preference keys. Mode 1 builds an osmdroid tile map and mode
		// 2 a mapsforge offline map. Any other value creates no MapView.
		int map_mode = !Commons.isNightMode(Activity_Main.this)
				? settings.getInt("map_type", 1)
				: settings.getInt("map_type_night", 1);

		contentLayout = findViewById(R.id.viewer_mapview);
		boolean needWrite = Commons.checkWritePermission(Activity_Main.this);
		boolean hdpi = settings.getBoolean("pref_hdpi_map", false);
		boolean back_map = settings.getBoolean("pref_offline_map", false);
		firstPositionRequestCount = 1;

		if (map_mode==1) {

			mMapView = new MapView(this);
			Logger.d("RTTViewer_Activity_Main", "Current layer type = " + mMapView.getLayerType(), false);

			String pathToOsmdroid = settings.getString("pref_map_folder", Commons.getMapPath(getApplicationContext()));
			// If the configured folder is not writable, the app-specific external folder is tried.
			// It is checked again below, and the warning is shown only when write permission is
			// needed.
			if (!CustomTools.is_write_access(pathToOsmdroid))
				pathToOsmdroid = getExternalFilesDir(null).getAbsolutePath() + "/osmdroid";

			// Set osmdroid configuration.
			if (CustomTools.is_write_access(pathToOsmdroid)) {
				File basePath = new File(pathToOsmdroid);
				org.osmdroid.config.Configuration.getInstance().setOsmdroidBasePath(basePath);

				File cacheDir = new File(pathToOsmdroid + "/tiles");
				org.osmdroid.config.Configuration.getInstance().setOsmdroidTileCache(cacheDir);
				org.osmdroid.config.Configuration.getInstance().setUserAgentValue("lgtmd");
			} else if (needWrite){
				// Show a warning if there is no write access to the map data directory
				Commons.show_alert(Activity_Main.this, getWindow(), getString(R.string.map_folder_error));
			}
			mMapView.setTileProvider(new MapTileProviderBasic(getApplicationContext()));
			int tile = this.settings.getInt(!Commons.isNightMode(this) ? "map_param" : "map_param_night", 1);
			setTile(tile);

			mMapView.setTilesScaledToDpi(hdpi);
			mMapView.setUseDataConnection(!back_map);

		} else if (map_mode == 2) {

			String mapsforgeFolderPath = settings.getString("pref_mapsforge_folder", Commons.getAppPath(getApplicationContext()));

			// The mapsforge graphic factory must exist before the render theme and MapFile objects
			// are created.
			AndroidGraphicFactory.createInstance(getApplication());
			AssetsRenderTheme mRenderTheme = null;
			try {
				// If the theme asset fails to load, mRenderTheme stays null and is passed on as
				// null.
				mRenderTheme = new AssetsRenderTheme(getAssets(), "mapsforge/" , "osmarender.xml");
			} catch (Exception e) {
				Logger.e("RTTViewer_Activity_Main", e.getMessage(), false);
			}

			mMapView = new MapView(this);
			if (FileUtils.isNewApiRequired()) {

				String mapsforgeFolder = FileUtils.getMapsForgeStorage(this);

				// An empty stored tree URI means no folder has been granted yet. Declining or
				// cancelling the picker restores the previous map layer.
				if (mapsforgeFolder.length() == 0) {
					String message = getString(R.string.api31_mapsforge_folder_message);
					showAppFolderDialog("mapsforge_folder_tree", message, mapsForgeFolderLauncher, new CustomTools.OnFolderSelectListener() {
						@Override
						public void onPositivButtonClick() {
						}

						@Override
						public void onNegativeButtonClick() {
							mapLayerUndo();
						}

						@Override
						public void onCancelDialog() {
							mapLayerUndo();
						}
					});
				} else {

					Uri uri = Uri.parse(mapsforgeFolder);
					DocumentFile mappsforgeFile = DocumentFile.fromTreeUri(this, uri);
					Logger.v("RTTViewer_Activity_Main", "Found file " + uri.getPath() + " path: " + FileUtils.getFullPathFromTreeUri(this, uri), true);
					if (mappsforgeFile != null && mappsforgeFile.exists() && mappsforgeFile.canRead()) {
						Logger.v("RTTViewer_Activity_Main", "Mapsforge folder access granted", true);
						DocumentFile[] mapsDocFiles = mappsforgeFile.listFiles();
						Logger.v("RTTViewer_Activity_Main", "Mapsforge folder access granted.", true);
						if (mapsDocFiles != null) {
							List<MapFile> mapFiles = new ArrayList<>();
							List<File> mapPaths = new ArrayList<>();
							int i = 0;
							for (DocumentFile mapsDocFile : mapsDocFiles) {
								// The ".map" match ignores case.
								if (mapsDocFile.canRead() && mapsDocFile.getName().toLowerCase().endsWith(".map")) {
									try {
										// The stream is cast to FileInputStream for MapFile. If
										// the resolver returns another stream type, the cast
										// throws, and the catch below logs the file as corrupted,
										// the same as for unreadable map data.
										mapFiles.add(new MapFile((FileInputStream) getContentResolver().openInputStream(mapsDocFile.getUri())));
										mapPaths.add(new File(FileUtils.getFullPathFromTreeUri(this, uri), mapsDocFile.getName()));
										++i;
										Logger.v("RTTViewer_Activity_Main", "Found file " + mapsDocFile.getName() + " with size " + mapsDocFile.length() + " URI " + mapsDocFile.getUri().getLastPathSegment() + ". File loaded", true);
									} catch (Exception e) {
										e.printStackTrace();
										Logger.v("RTTViewer_Activity_Main", "Found file " + mapsDocFile.getName() + " with size " + mapsDocFile.length() + " URI " + mapsDocFile.getUri().getLastPathSegment() + ". File corrupted", true);
									}
								}
							}
							Logger.v("RTTViewer_Activity_Main", "Loaded " + i + " map files.", true);
							// i counts only files that opened without error. A folder holding just
							// broken .map files therefore shows the same dialog as an empty
							// folder.
							if (i != 0) {
								MapsForgeTileSource mapsForgeTileSource = MapsForgeTileSource.createFromFiles(mapPaths.toArray(new File[]{}), mRenderTheme, "osmarender.xml");
								MapsForgeTileProvider mapsForgeTileProvider = new MapsForgeTileProvider(new SimpleRegisterReceiver(this), mapsForgeTileSource, null);
								// Clearing the cache keeps tiles drawn by an earlier tile source
								// from being shown.
								mapsForgeTileProvider.clearTileCache();
								mMapView.setTileProvider(mapsForgeTileProvider);
							} else {
								downloadMapDialog(R.string.map_nofiles_message);
							}
						} else {
							downloadMapDialog(R.string.map_nofiles_message);
						}
					} else {
						downloadMapDialog(R.string.mapsforge_scoped_empty_message);
					}
				}

			} else {
				Set<File> mapFilesSet = findMapFiles(mapsforgeFolderPath);
				// The dialog does not stop the flow. checkMapsForgeFile below also reports the
				// empty array through the error card.
				if (mapFilesSet.size() == 0) {
					downloadMapDialog(R.string.map_nofiles_message);
				}
				File[] mapFiles = mapFilesSet.toArray(new File[mapFilesSet.size()]);
				try {
					if (!FileUtils.isNewApiRequired()) {
						// Create a tile source using the currently selected render theme.
						MapsForgeTileSource mapsForgeTileSource = MapsForgeTileSource.createFromFiles(mapFiles, mRenderTheme, "osmarender.xml");
						MapsForgeTileProvider mapsForgeTileProvider = new MapsForgeTileProvider(new SimpleRegisterReceiver(this), mapsForgeTileSource, null);
						mapsForgeTileProvider.clearTileCache();
						mMapView.setTileProvider(mapsForgeTileProvider);
					}
					// Runs whether or not building the tile source threw, so each file is still
					// checked individually.
					checkMapsForgeFile(mapFiles);

				} catch (RuntimeException e) {
					e.printStackTrace();
					checkMapsForgeFile(mapFiles);
				}

			}

		}

		int w = MapView.LayoutParams.MATCH_PARENT;
		int h = MapView.LayoutParams.MATCH_PARENT;
		android.view.ViewGroup.LayoutParams layoutParams = new MapView.LayoutParams(w, h , null, 0, 0, 0);
		mMapView.setBuiltInZoomControls(false);
		mMapView.setMultiTouchControls(true);

		mMapView.setMapOrientation(0);

		mMapController = (MapController)mMapView.getController();
		mMapController.setZoom(16);

		zoomControls = findViewById(R.id.zoomcontrols);
		zoomControls.setOnZoomInClickListener(view -> mMapController.zoomIn());
		zoomControls.setOnZoomOutClickListener(view -> mMapController.zoomOut());


		// Set touch screen listener
		mMapView.setOnTouchListener((view, my_event) -> {
			Logger.v("RTTViewer_Activity_Main", "mMapView on touch event.", false);
			final int action = my_event.getAction();
			switch (action) {
				case MotionEvent.ACTION_DOWN: {
					Logger.i("RTTViewer_Activity_Main", "ACTION_DOWN", false);

					move_counter = 0;
					interval = System.currentTimeMillis();

					xPos = my_event.getRawX();
					yPos = my_event.getRawY();

					// Cancelling the hide timer keeps the zoom controls visible while the finger
					// is down. ACTION_UP restarts it through setZoomTime().
					if (zoom_timer!=null) {
						zoom_timer.cancel();
						zoom_timer = null;
					}
					if (!isResizeZone){
						ImageView fab = findViewById(R.id.rotate_map_img);
						fab.setVisibility(View.VISIBLE);
						zoom_layout.setVisibility(View.VISIBLE);
						if (layerButton != null)
							layerButton.show();
						if (settings.getBoolean("pref_hide_bottom_panel", true) && getSupportFragmentManager().findFragmentByTag("trackfragment") == null) {
							showBottomNavigationView(bottomNavigation);
							trackOptionsCV.getVisibility();
						}
					}else{
						zoom_layout.setVisibility(View.VISIBLE);
						if (layerButton != null)
							layerButton.show();
						ImageView fab = findViewById(R.id.rotate_map_img);
						fab.setVisibility(View.INVISIBLE);
					}
					break;
				}
				case MotionEvent.ACTION_MOVE: {
					Logger.i("RTTViewer_Activity_Main", "ACTION_MOVE", false);
					move_counter++;
					dx = my_event.getRawX() - xPos;
					dy = my_event.getRawY() - yPos;

					break;
				}
				case MotionEvent.ACTION_UP: {
					Logger.i("RTTViewer_Activity_Main", "ACTION_UP", false);
					setZoomTime();

					dx = mMapView.getMapScrollX();
					dy = mMapView.getMapScrollY();

					// On release dx/dy are overwritten with the map's scroll offset. Only a scroll
					// of more than 30 px on either axis stops following the device and map
					// rotation.
					if (Math.abs(dx) > 30 || Math.abs(dy) > 30) {
						if (myLocationoverlay!=null) {
							myLocationoverlay.disableFollowLocation();
							myLocationoverlay.setRotation(false);
						}

						center_on_device = false;
					}
					if (!center_on_device || settings.getBoolean(KEY_LOCATION_ACTIVE,false)){
						// A cancelled Timer cannot be rescheduled, so it is dropped here and a new
						// one is created below. This keeps at most one pending return per touch.
						if (return_tracker_timer!=null) {
							return_tracker_timer.cancel();
							return_tracker_timer = null;
						}
						if (settings.getBoolean("pref_return_track", false) ){

							int  return_tracker;
							try{
								// The return delay is stored as a string of seconds. Non-numeric
								// values and values <= 0 fall back to 20, e.g. "45" schedules the
								// return after 45000 ms.
								return_tracker = Integer.valueOf(settings.getString("pref_return_time", "20"));
							}catch(NumberFormatException ex){
								return_tracker = 20;
							}

							if (return_tracker_timer==null)
								return_tracker_timer = new Timer();
							if(return_tracker <=0)
								return_tracker = 20;
							return_tracker_timer.schedule(new ReturnToObject(), return_tracker * 1000);
						}
					}
					move_counter = 0;
					break;
				}
			}
			// Returning false lets the MapView still handle the event itself, so panning and pinch
			// zoom keep working.
			return false;
		});

		initGeozone();

		init_traffic();
		init_path();
		init_mylocation();
		init_point();

		mMapView.addMapListener(new DelayedMapListener(new MapListener() {
			@Override
			public boolean onScroll(ScrollEvent event) {
				return false;
			}

			@Override
			public boolean onZoom(ZoomEvent event) {
				//Remove markers on map
				if (isTrackShown()){
					// DelayedMapListener batches zoom events, so markers are cleared once after
					// zooming settles rather than on every step.
					TrackPath.clearMarkers(mMapView, trackParams.getZoomTrack());
				}
				return true;
			}
		}));


		// The map is attached only after its listeners and overlays are set up. setNightMode()
		// then styles the attached tiles overlay.
		contentLayout.addView(mMapView, layoutParams);
		setNightMode();

		/**
		 * Create geozones
		 * */
		TextView tv_gzone_size = findViewById(R.id.geozone_size);
		TextView tv_name_device = findViewById(R.id.device_name);	//Device name TextView
		TextView tv_name_zone = findViewById(R.id.geozone_name);
		paint = findViewById(R.id.paintingSurface);

		// Needs the MapView created above, so it must stay after the map setup.
		paint.init(mMapView);
		paint.setSizeTextView(tv_gzone_size);
		paint.setMode(CustomPaintingSurface.Mode.Polygon);
	}

	private void setNightMode() {
		if (Commons.isNightMode(Activity_Main.this)) {
			// Night layers 10 and 11 keep whatever colour filter they already have. The invert
			// switch affects only the other layers.
			if (settings.getInt("map_param_night", 1) != 11 && settings.getInt("map_param_night", 1) != 10) {
				if (invertSwitch.isChecked())
					mMapView.getOverlayManager().getTilesOverlay().setColorFilter(TilesOverlay.INVERT_COLORS);
				else
					mMapView.getOverlayManager().getTilesOverlay().setColorFilter(null);
			}
			mMapView.getOverlayManager().getTilesOverlay().setLoadingBackgroundColor(getResources().getColor(R.color.color_card_view));
			mMapView.getOverlayManager().getTilesOverlay().setLoadingLineColor(Color.argb(255, 100, 100, 100));
			invertSwitch.setVisibility(View.VISIBLE);

		} else
			invertSwitch.setVisibility(View.GONE);

		setTrackerTextColor();
	}

	private void mapLayerUndo() {
		// -1 in either field means no previous layer was recorded. In that case both keys are
		// reset to 1 and offline mode is turned off.
		if (oldMapLayer != -1 && oldMapType != -1) {
			// commit() writes synchronously, so reloadMapData() reads the restored values.
			settings.edit().putInt(Commons.isNightMode(Activity_Main.this) ? "map_param_night" : "map_param", oldMapLayer).commit();
			settings_editor.putInt(Commons.isNightMode(Activity_Main.this) ? "map_type_night" : "map_type", oldMapType).commit();
		} else {
			settings_editor.putInt(Commons.isNightMode(Activity_Main.this) ? "map_param_night" : "map_param", 1).commit();
			settings_editor.putInt(Commons.isNightMode(Activity_Main.this) ? "map_type_night" : "map_type", 1).commit();
			settings_editor.putBoolean("pref_offline_map", false).commit();
		}
		reloadMapData();
	}

	private void downloadMapDialog(int messRes) {
		// init_map can request this dialog from several branches. Only one is shown at a time.
		if (mapFolderDialog != null && mapFolderDialog.isShowing()) {
			return;
		}
		MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this)
				.setTitle(R.string.warning_title)
				.setMessage(messRes)
				.setPositiveButton(R.string.map_settings_go_text,
						(dialogInterface, i) -> {
							Intent map_settings = new Intent(this, Activity_Settings_Map.class);
							settingsMapLauncher.launch(map_settings);
						}
				)
				.setNegativeButton(R.string.set_online_map_button,
						(dialogInterface, i) -> setOnlineMapOnMapsforgeError()
				);
		// Dismissing the dialog is treated like choosing the online map.
		DialogInterface.OnCancelListener onCancelListener = dialog -> setOnlineMapOnMapsforgeError();
		builder.setOnCancelListener(onCancelListener);

		mapFolderDialog = builder.create();

		mapFolderDialog.show();
	}

	private void setOnlineMapOnMapsforgeError() {
		String currentCountry = settings.getString("pref_country", "");
		// The keys to reset follow the "user_night_modes" preference, which defaults to the
		// current night state. A Russian country setting or locale gets layer 9, every other case
		// layer 1.
		if (!settings.getBoolean("user_night_modes", Commons.isNightMode(this))) {
			if ((!currentCountry.isEmpty() && currentCountry.equals("ru")) || Commons.getCurrentLocale(getApplicationContext()).equals("ru")) {
				settings_editor.putInt("map_param", 9);
			} else {
				settings_editor.putInt("map_param", 1);
			}
			settings_editor.putInt("map_type", 1);
		} else {
			if ((!currentCountry.isEmpty() && currentCountry.equals("ru")) || Commons.getCurrentLocale(getApplicationContext()).equals("ru")) {
				settings_editor.putInt("map_param_night", 9);
			} else {
				settings_editor.putInt("map_param_night", 1);
			}
			settings_editor.putInt("map_type_night", 1);
		}
		settings_editor.commit();
		reloadMapData();
		// The tile chooser is rebuilt only if it has already been shown, so its selection matches
		// the new layer.
		if (tileRV != null && (TileRecycleAdapter)tileRV.getAdapter()!=null){
			initTileDialog();
		}
	}

	private void checkMapsForgeFile(File[] mapFiles) {
		if (mapFiles.length == 0) {
			if (errorCard != null) {
				showErrorMessage(getString(R.string.mapsforge_no_data), "Check map file");
			}
		} else {
			// The error card is hidden only when it shows the no-data message. Other errors stay
			// visible.
			if (((TextView) findViewById(R.id.error_message)).getText().toString().equals(getString(R.string.mapsforge_no_data))) {
				errorCard.setVisibility(View.GONE);
			}
			int i = 0;
			try {
				// i is declared outside the loop so that, after a throw, mapFiles[i] is the file
				// that failed. The dialog names that file and may delete it.
				for (; i < mapFiles.length; ++i) {
					new MapFile(mapFiles[i]);
				}
			} catch (RuntimeException e) {
				long loadSize = 0;
				MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
				builder.setTitle(getString(R.string.error));
				builder.setIcon(R.drawable.ic_warning_dialog_material);
				String[] mess = e.getMessage().split(":");
				try {
					// The size is read from the text after the first ':' in the exception message
					// and converted from bytes to whole megabytes, e.g. "...: 209715200" gives
					// 200. A missing part, non-numeric text or a value under 1 MB leaves loadSize
					// at 0, and the generic message is used.
					loadSize = Long.valueOf(mess[1].trim()) / 1048576;
				} catch (RuntimeException ex) {
				}
				if (loadSize != 0) {
					builder.setMessage(mapFiles[i].getName() + "\n" + getString(R.string.map_load_error) + " " + String.valueOf(loadSize) + " Mb\n" +
							getString(R.string.map_question_error));
				} else {
					builder.setMessage(mapFiles[i].getName() + "\n" + getString(R.string.map_load1_error) + " " +
							getString(R.string.map_question_error));

				}
				File finalFile = mapFiles[i];
				// "Yes" deletes the failing file before closing the activity. "No" only closes it.
				builder.setPositiveButton(getString(android.R.string.yes), (dialog, which) -> {
					finalFile.delete();
					finish();
				});
				builder.setNegativeButton(getString(android.R.string.no), (dialog, which) -> finish());
				builder.show();
			}

		}
	}

    private void setTile(int tile) {
        String[] tile_servers = null;
        String tile_name = "";

        switch (tile) {
            case 11:
                Commons.SetArcGISSatTile(this, mMapView);
                break;
            case 1:
                mMapView.setTileSource(TileSourceFactory.MAPNIK);
                break;
            case 2:
                tile_servers = new String[] {
                        "https://a.tile.openstreetmap.de/tiles/osmde/",
                        "https://b.tile.openstreetmap.de/tiles/osmde/",
                        "https://c.tile.openstreetmap.de/tiles/osmde/"
                };
                tile_name = "OpenStreetMap.DE";
                break;
            case 3:
                tile_servers = new String[] {
                        "https://a.tile.openstreetmap.fr/hot/",
                        "https://b.tile.openstreetmap.fr/hot/",
                        "https://c.tile.openstreetmap.fr/hot/"
                };
                tile_name = "OpenStreetMap.HOT";
                break;
            case 4:
                tile_servers = new String[] {
                        "https://a.tile.openstreetmap.fr/osmfr/",
                        "https://b.tile.openstreetmap.fr/osmfr/",
                        "https://c.tile.openstreetmap.fr/osmfr/"
                };
                tile_name = "OpenStreetMap.France";
                break;
            case 5:
                tile_servers = new String[] {
                        "https://a.tile.opentopomap.org/",
                        "https://b.tile.opentopomap.org/",
                        "https://c.tile.opentopomap.org/"
                };
                tile_name = "OpenTopoMap";
                break;
            case 6:
                tile_servers = new String[] {
                        "https://dev.a.tile.openstreetmap.fr/cyclosm/",
                        "https://dev.b.tile.openstreetmap.fr/cyclosm/",
                        "https://dev.c.tile.openstreetmap.fr/cyclosm/",
                };
                tile_name = "CyclOSM";
                break;
            case 7:
                tile_servers = new String[] {
                        "https://a.tile.openstreetmap.se/hydda/full/",
                        "https://b.tile.openstreetmap.se/hydda/full/",
                        "https://c.tile.openstreetmap.se/hydda/full/"
                };
                tile_name = "Hydda.Full";
                break;
            case 8:
                tile_servers = new String[] {
                        "https://stamen-tiles-a.a.ssl.fastly.net/terrain/",
                        "https://stamen-tiles-b.a.ssl.fastly.net/terrain/",
                        "https://stamen-tiles-c.a.ssl.fastly.net/terrain/"
                };
                tile_name = "Stamen.Terrain";
                break;
            case 9:
                tile_servers = new String[] {
                        "https://a.basemaps.cartocdn.com/rastertiles/voyager/",
                        "https://b.basemaps.cartocdn.com/rastertiles/voyager/",
                        "https://c.basemaps.cartocdn.com/rastertiles/voyager/"
                };
                tile_name = "CartoDB.Voyager";
                break;
            case 10:
                tile_name = "CartoDB.DarkMatter";
                tile_servers = getTileServers();
                break;
        }

        if (tile_servers != null) {
            // Built-in sources cover zoom 1 to 19 with 256 px PNG tiles. User tiles further down
            // allow zoom 0 to 20 and their own file type.
            final OnlineTileSourceBase tile_source = new XYTileSource(tile_name, 1, 19, 256, ".png", tile_servers,
                "© OpenStreetMap contributors", new TileSourcePolicy(2, 15));
            mMapView.setTileSource(tile_source);
        }
        // Ids from 14 up are user tiles, stored as a JSON list under "user_tiles". Ids 1 to 11 are
        // the built-in sources handled by the switch above.
        if (tile >= 0xE) { // tile_user
            Tile userTile = null;
            String mTitile = settings.getString("user_tiles", "");
            if (mTitile.length() != 0) {
                ArrayList<Tile> tiles = new Gson().fromJson(mTitile, new TypeToken<ArrayList<Tile>>() {}.getType());
                if (tiles != null && tiles.size() != 0) {
                    // No break, so when ids repeat, the last matching entry wins.
                    for (Tile element : tiles) {
                        if (element.getId() == tile) {
                            userTile = element;
                        }
                    }
                }
            }
            final Tile tileCopy = userTile;

            if (tileCopy != null) {
                final OnlineTileSourceBase tile_source = new OnlineTileSourceBase(tileCopy.getName(), 0, 20, 256, "." + tileCopy.getFileType(),
                        tileCopy.getServers().toArray(new String[tileCopy.getServers().size()])) {
                    // Builds the URL from the user tile's own placeholder order. Each of "{ z }",
                    // "{ y }" and "{ x }" must appear, spelled with the inner spaces. Any other
                    // spelling matches the pattern but adds nothing, so the three get calls would
                    // not all find a value.
                    @Override
                    public String getTileURLString(long pMapTileIndex) {
                        List<Integer> tmp = new ArrayList<Integer>();
                        Pattern pattern = Pattern.compile("\\{[^}]*\\}");
                        Matcher matcher = pattern.matcher(tileCopy.getXyzOrder());
                        while (matcher.find()) {
                            switch (matcher.group()) {
                                case "{ z }":
                                    tmp.add(MapTileIndex.getZoom(pMapTileIndex));
                                    break;
                                case "{ y }":
                                    tmp.add(MapTileIndex.getY(pMapTileIndex));
                                    break;
                                case "{ x }":
                                    tmp.add(MapTileIndex.getX(pMapTileIndex));
                                    break;
                            }
                        }
                        // The list order follows the placeholder order, not z/x/y. For example,
                        // with "{ z }/{ x }/{ y }" at zoom 5, x 10, y 12, the URL is base +
                        // "5/10/12" + the file ending + the extra params. A "{ y }" first would
                        // move 12 to the front.
                        return getBaseUrl() + tmp.get(0) + "/" + tmp.get(1) + "/" + tmp.get(2) + mImageFilenameEnding + tileCopy.getAdditionalParams();
                    }
                };
                mMapView.setTileSource(tile_source);
            } else {
                // The saved user tile is gone, so the map falls back to Mapnik. Map type 1 is
                // written into the day or night keys, whichever mode is current, so the next start
                // does not look for the missing tile again. Offline mode is also switched off.
                mMapView.setTileSource(TileSourceFactory.MAPNIK);
                int tmp = Commons.isNightMode(this) ? 1 : 0;
                settings_editor.putInt(tmp == 1 ? "map_param_night" : "map_param", 1).commit();
                settings_editor.putInt(tmp == 1 ? "map_type_night" : "map_type", 1).commit();
                settings_editor.putBoolean("pref_offline_map", false).commit();
            }
        }
        if (needClearCache) {
            needClearCache = false;
        }
    }

    /**
     * The dark style uses four hosts, a to d, where the other built-in sources use three.
     */
    private static String[] getTileServers() {
        return new String[] {
                "https://a.basemaps.cartocdn.com/dark_all/",
                "https://b.basemaps.cartocdn.com/dark_all/",
                "https://c.basemaps.cartocdn.com/dark_all/",
                "https://d.basemaps.cartocdn.com/dark_all/"
        };
    }

    private void initGeozone() {
        geoZone1 = new Polygon(mMapView);
        geoZone2 = new Polygon(mMapView);
        geoZone3 = new Polygon(mMapView);
        geoZone4 = new Polygon(mMapView);
        geoZone1.setFillColor(Color.argb(70, 0, 255, 0));
        geoZone1.setStrokeColor(Color.GREEN);
        geoZone1.setStrokeWidth(2.0f);

        geoZone2.setFillColor(Color.argb(70, 255, 0, 0));
        geoZone2.setStrokeColor(Color.RED);
        geoZone2.setStrokeWidth(2.0f);

        geoZone3.setFillColor(Color.argb(70, 0, 0, 255));
        geoZone3.setStrokeColor(Color.BLUE);
        geoZone3.setStrokeWidth(2.0f);

        geoZone4.setFillColor(Color.argb(70, 255, 255, 0));
        geoZone4.setStrokeColor(Color.YELLOW);
        geoZone4.setStrokeWidth(2.0f);

        // Overlays draw in list order, so zone 4 is drawn over zones 1 to 3. Each fill has alpha
        // 70 of 255, about 27 % opaque, so the map shows through.
        mMapView.getOverlays().add(geoZone1);
        mMapView.getOverlays().add(geoZone2);
        mMapView.getOverlays().add(geoZone3);
        mMapView.getOverlays().add(geoZone4);
    }

    private void init_traffic() {
        boolean isHdpi = settings.getBoolean("pref_hdpi_map", false);
        int tile_size_traffic = 256;
        // On high-density screens traffic tiles are scaled by display density. For example,
        // density 2.0 gives 256 * 2.0 = 512 px.
        if (isHdpi)
            tile_size_traffic = (int) (256 * getResources().getDisplayMetrics().density);
        tile_provider_traffic = new MapTileProviderBasic(getApplicationContext());
        tile_provider_traffic.setTileRequestCompleteHandler(mMapView.getTileRequestCompleteHandler());

        tiles_overlay_traffic = new YandexTilesOverlay(tile_provider_traffic, getBaseContext(), tile_size_traffic);

        // The traffic layer starts hidden and without network access, so it only draws tiles
        // already in the cache.
        tiles_overlay_traffic.setEnabled(false);
        tiles_overlay_traffic.setUseDataConnection(false); // кэшировать пробки

        String ts_traffic = settings.getString("traffic_timestamp", "");

        // With no saved traffic timestamp the provider keeps its default source. A source is only
        // built once a timestamp exists.
        if (ts_traffic == null || ts_traffic.equals(""))
            ;
        else
            tile_provider_traffic.setTileSource(TileUpdater.get_new_tile_source(ts_traffic, tile_size_traffic));

        mMapView.getOverlayManager().add(tiles_overlay_traffic);
    }

    private void init_path() {

        mPathOverlay = new Polyline(mMapView);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.rgb(10, 153, 255));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(GetStrokeWidth());
        mPathOverlay.getPaint().set(paint);
        // Tapping the track only closes open info windows. Returning true stops the tap from
        // reaching overlays below.
        mPathOverlay.setOnClickListener(new Polyline.OnClickListener() {
            @Override
            public boolean onClick(Polyline polyline, MapView mapView, GeoPoint eventPos) {

                if (mMapView != null) {
                    InfoWindow.closeAllInfoWindowsOn(mMapView);
                }

                return true;
            }
        });

        mMapView.getOverlays().add(mPathOverlay);
    }

    private void init_mylocation() {

        GpsMyLocationProvider imlp = new GpsMyLocationProvider(this.getBaseContext());

        myLocationoverlay = new Overlay_MyLocation(this, mMapView, imlp);

        myLocationoverlay.setDrawAccuracyEnabled(true);
        myLocationoverlay.setLocationEnabled(settings.getBoolean(this.KEY_LOCATION_ACTIVE, false));

        myLocationoverlay.runOnFirstFix(new Runnable() {
            @Override
            public void run() {
                // The first-fix callback comes from the location provider thread, so map moves are
                // posted to the UI thread. The overlay may already be nulled by onPause by then,
                // hence the checks.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (myLocationoverlay != null) {
                            if (myLocationoverlay.getMyLocation() != null) {
                                mMapController.animateTo(myLocationoverlay.getMyLocation());
                                mMapController.setCenter(myLocationoverlay.getMyLocation());
                            }
                        }
                    }
                });
            }
        });

        // Avoids adding the overlay twice when this runs again for the same overlay.
        if (!mMapView.getOverlays().contains(myLocationoverlay))
            mMapView.getOverlays().add(myLocationoverlay);
    }

    private void init_point() {

        Drawable marker = ContextCompat.getDrawable(this, R.drawable.sh_red);
        int markerWidth = marker.getIntrinsicWidth();
        int markerHeight = marker.getIntrinsicHeight();
        marker.setBounds(0, markerHeight, markerWidth, 0);

        my_overlay = new Overlay_DevicePoint(marker, this, onDevTap);
        my_overlay.SetTag(1);

        mMapView.getOverlays().add(my_overlay);

    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Keeps the cache flag and the last user name across recreation, including the one
        // triggered by a language change.
        bundle.putBoolean("clear_cache", needClearCache);
        bundle.putString("user", oldUsername);
    }

    @Override
    public void onResume() {
        // The locale is applied before any strings are read for the title and menu.
        Commons.initLocale(this);

        Logger.i("RTTViewer_Activity_Main", "onResume", false);

        isStart = true;

        if (settings == null)
            settings = PreferenceManager.getDefaultSharedPreferences(this);

        if (settings != null) {
            try {
                String username = settings.getString("pref_lgt_login", "");
                // An empty login shows demo mode. A hidden account shows " -". The balance shows "
                // -" until getBalance fills it in.
                titleMessage = new StringBuilder()
                        .append(getString(R.string.nav_account_name)).append(" ")
                        .append(username.isEmpty() ? " " + getString(R.string.demo_mode_message) : tarifParams.isHideAccount() ? " -" : username).append(" ")
                        .append(getString(R.string.nav_account_balance)).append(" -").toString();


                if (!username.isEmpty()) {
                    getBalance();
                } else {
                    Menu menu = navigationView.getMenu();

                    MenuItem loginItem = menu.findItem(R.id.nav_name);
                    loginItem.setTitle(getString(R.string.nav_account_log));

                    MenuItem tarifItem = menu.findItem(R.id.nav_tarif);
                    tarifItem.setTitle(getString(R.string.nav_account_tarif) + " -");
                    tarifItem.setVisible(false);

                    MenuItem balanceItem = menu.findItem(R.id.nav_balance);
                    balanceItem.setTitle(getString(R.string.nav_account_balance) + " -");
                    ((TextView)findViewById(R.id.account_balance_info_text)).setText(getString(R.string.nav_account_balance) + " -");
                    balanceItem.setVisible(false);
                    MenuItem finance = menu.findItem(R.id.nav_finance);
                    finance.setVisible(false);
                }

                downloadReceiver = Commons.registerDownloadReceivr(this);

                // The saved language differs from the one the activity was built with, so the
                // activity is recreated to apply it. The default "1" is used when nothing is
                // saved.
                if (!settings.getString("pref_language", "1").equals(String.valueOf(lang_pref))){
                    recreate();
                }

                reloadOnResume();
                for (File file : getExternalFilesDirs(null)) {
                    if (file != null)
                        Logger.v("RTTViewer_Activity_Main", "External: " + file.getAbsolutePath() + " can write " + file.canWrite(), false);
                }

            } catch (NullPointerException e) {
                Logger.w("RTTViewer_Activity_Main", "Error on resume with error: " + e.getMessage(), true);
            }
        }
        super.onResume();
    }

    private void reloadOnResume() {
        // oncreate is cleared in onPause, so this block is skipped on a resume that still has
        // oncreate set and runs on every later resume.
        if (!oncreate) {
            Logger.i("RTTViewer_Activity_Main", "onResume", false);
            setZoomTime();

            // проверка видимости панелей
            initTopSheetBehaviorVisibility();



            try {
                Logger.v("RTTViewer_Activity_Main", "register receiver", true);
                // Registering can throw, for example when the receiver is already registered, so
                // failures are only logged.
                this.registerReceiver(bcreceiver, intent_filter);
            } catch (RuntimeException e) {
                Logger.v("RTTViewer_Activity_Main", "register receiver exception", false);
            }


            // Auto update runs only when some devices are checked. Any earlier timer is cancelled
            // first so two update loops never run at once.
            if (IsAutoUpdate() && !settings.getString("checked_items", "").equals("")) {
                if (update_position_timer == null)
                    update_position_timer = new Timer();
                else {
                    update_position_timer.cancel();
                    update_position_timer = new Timer();
                }
                int time = GetUpdateTime(settings.getString("pref_auto_update_position", ""));
                // A period that parses to zero or less falls back to 10000 ms, because
                // Timer.schedule rejects a period that is not positive.
                if (time <= 0)
                    time = 10000;

                try {
                    // The delay of 0 fetches positions at once instead of waiting one full period.
                    update_position_timer.schedule(new UpdatePosition(), 0, time);
                } catch (NullPointerException e) {
                    Logger.e("RTTViewer_Activity_Main", "", e, false);
                }
            }

            if (settings.getBoolean("pref_screen_on", false))
                this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);



            boolean offline = settings.getBoolean("pref_offline_map", false);

            if (mMapView != null)
                mMapView.onResume();

            if (mMapView != null)
                mMapView.setUseDataConnection(!offline);

            if (settings.getBoolean(KEY_LOCATION_ACTIVE, false)) {
                // onPause removes and nulls the location overlay, so it is rebuilt on each resume
                // before it is enabled.
                init_mylocation();
                if (!myLocationoverlay.isMyLocationEnabled()) {
                    myLocationoverlay.setLocationEnabled(true);
                    myLocationoverlay.enableMyLocation();
                    myLocationoverlay.enableFollowLocation();
                }
            }

            CardView listView = findViewById(R.id.nodevice_card);
            // A visible "no device" card means the device list is empty or stale. It is hidden,
            // the progress bar is shown, and the list is reloaded on the app executor, with
            // results sent to taskListener.
            if (listView.getVisibility() == View.VISIBLE) {
                listView.setVisibility(View.INVISIBLE);
                if (progress != null)
                    progress.setVisibility(View.VISIBLE);
                Commons.TaskUpdateDevicesList task = new Commons.TaskUpdateDevicesList(this);
                task.delegate = taskListener;

                App_Application.getInstance().getExecutorService().execute(task);
            }

        }
    }

    @Override
    public void onPause() {
        Logger.i("RTTViewer_Activity_Main", "onPause", true);
        super.onPause();
        // чистим загрузчик геозон
        if (this.zone != null)
            this.zone.stopLoad();

        if (myLocationoverlay != null) {
            myLocationoverlay.disableMyLocation();
            myLocationoverlay.disableFollowLocation();
            // The overlay is nulled only when it was on the map, so a later resume rebuilds it
            // through init_mylocation.
            if (mMapView.getOverlays().contains(myLocationoverlay)) {
                mMapView.getOverlays().remove(myLocationoverlay);
                myLocationoverlay = null;
            }
        }

        // чистим таймер
        if (update_position_timer != null) {
            update_position_timer.cancel();
            update_position_timer = null;
        }

        // если таймер возврата трекера запущен
        if (return_tracker_timer != null && settings.getBoolean("pref_return_track", false)) {
            return_tracker_timer.cancel();
            return_tracker_timer = null;
        }

        if (devicesPosition != null)
            if (!devicesPosition.isAlive())
                devicesPosition.interrupt();

        // отключаем интент фильтр
        try {
            Logger.v("RTTViewer_Activity_Main", "unregister receiver", false);
            // Unregistering throws when the receiver was never registered, for example when
            // reloadOnResume skipped registration, so the error is only logged.
            this.unregisterReceiver(bcreceiver);
        } catch (RuntimeException e) {
            Logger.v("RTTViewer_Activity_Main", "register receiver exception", false);
        }


        // Clears the keep-screen-on flag only under the same setting that added it in
        // reloadOnResume.
        if (settings.getBoolean("pref_screen_on", false))
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        oncreate = false;

        if (mMapView != null)
            mMapView.onPause();

        Commons.unregisterDownloadReceiver(this, downloadReceiver);
    }

    @Override
    protected void onStop() {
        super.onStop();
        isStart = false;
    }

    /**
     * Runs on the Timer thread, not the UI thread. A position request still running from the last
     * tick is interrupted before a new one starts.
     */
    private class UpdatePosition extends TimerTask {

        @Override
        public void run() {
            // interrupt() only asks the previous fetch to stop. It may still be running when the
            // next task starts.
            if (devicesPosition != null) {
                if (devicesPosition.isAlive()) {
                    Logger.v("RTTViewer_Activity_Main", "Get device position task not completed. Stop force", true);
                    devicesPosition.interrupt();
                }
            }

            startDevicePositionTask();

            // Logging is posted to the UI thread, which keeps its order relative to other UI work.
            runOnUiThread(new Runnable() {
                @Override
                public void run(){

                    try {
                        Logger.v("RTTViewer_Activity_Main", "Timer Update Position", true);
                    } catch (NullPointerException e) {
                        Logger.e("RTTViewer_Activity_Main", "", e, false);
                    }
                }
            });
        }
    }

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

            case ACTIVITY_REQUSET_PERMISSION:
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


            case APP_FOLDER_DIALOG_REQUEST:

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
        FrameLayout mainLayout = findViewById(R.id.viewer_mapview);
        if (this.mMapView != null) {
            mainLayout.removeView(this.mMapView);
            this.mMapView = null;
        }
        if (this.errorCard != null)
            this.errorCard.setVisibility(View.GONE);
        final CardView noDeviceCard = (findViewById(R.id.nodevice_card));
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

    /**
     * Fetches account info in the background and applies it to the notes, language, country,
     * titles and navigation menu. It runs only when a login and password are stored and reg_state
     * is 0 or less; an unset reg_state reads as -1, so it counts.
     */
    private void getBalance() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        int reg_state = preferences.getInt("reg_state", -1);

        String login = preferences.getString("pref_lgt_login", "");
        String password = preferences.getString("pref_lgt_passwd", "");
        if (!login.equals("") && !password.equals("") && reg_state <= 0) {

            // Remove error card before the beginning of the next attempt
            if (errorCard != null) {
                // Only a card showing the bad-request text is hidden, because that is the error
                // this request can clear. Cards with other errors stay visible.
                if (((TextView) findViewById(R.id.error_message)).getText().toString().equals(getString(R.string.error_code_bad_request))) {
                    errorCard.setVisibility(View.GONE);
                }
            }

            Connection.TaskAccountInfoThread infoThread = new Connection.TaskAccountInfoThread(getApplicationContext());
            infoThread.delegate = (String result) -> {
                if (result == null) {
                    result = "";
                }

                String output = result;
                Logger.i("RTTViewer_Activity_Main", "Output: " + output, false);
                // Check string for JSON object at start of it's
                if (output.equals("") || !output.trim().startsWith("{")) {
                    //Output String is empty. Set last saved JSON object
                    String jsonString = settings.getString("last_req_" + login, "");
                    output = jsonString;
                }
                Logger.i("RTTViewer_Activity_Main", "Output after check: " + output, false);

                if (!output.equals("")) {
                    App_Application.getInstance().setServers(output);
                    App_Application.getInstance().setDefaultServer(output);
                    // The reply is cached per login under "last_req_" + login. Switching accounts
                    // therefore never reuses another login's data.
                    settings_editor.putString("last_req_" + login, output).apply();

                    try {
                        account = new Gson().fromJson(output, Connection.Account.class);
                    } catch (JsonSyntaxException jse) {
                        Logger.e("RTTViewer_Activity_Main", jse.toString(), true);
                    }

                    // A parse failure leaves account null. An empty Account keeps the later
                    // account.getCountry() and getVlt() calls from failing.
                    if (account == null) {
                        Logger.e("RTTViewer_Activity_Main", "Account is null. Create empty object", true);
                        account = new Connection.Account();
                    }

                    NoteInfo note = new NoteInfo();

                    if (note.loadNote(output)) {

                        // Only notes whose app is "0" or contains "md" are considered here. Other
                        // notes are ignored.
                        if (note.getApp().equals("0") || note.getApp().contains("md")) {
                            String notes = preferences.getString("notes_list", "");
                            ArrayList<NoteStat> noteStats = new ArrayList<>();
                            if (!notes.isEmpty()) {
                                noteStats.addAll(new Gson().fromJson(notes, new TypeToken<ArrayList<NoteStat>>() {}.getType()));
                            }

                            NoteStat noteStat = null;
                            if (noteStats.size() != 0) {
                                for (int i = 0; i < noteStats.size(); i++) {
                                    if (noteStats.get(i).getId() == note.getId()) {
                                        noteStat = noteStats.get(i);
                                        break;
                                    }
                                }
                            }

                            if (noteStat == null) {
                                noteStat = new NoteStat(note.getId(), 0L, 0);
                            }

                            boolean flagRepeat;
                            if (note.getRepeat() != 0) {
                                // A repeat of 0 means no limit. Otherwise the note shows while the
                                // stored count is below repeat; with repeat = 3 it shows at counts
                                // 0, 1 and 2, then stops.
                                flagRepeat = note.getRepeat() == 0 || noteStat.getShowCount() < note.getRepeat();
                            } else {
                                flagRepeat = true;
                            }

                            boolean noteShown = false;
                            if (flagRepeat) {
                                Logger.v("RTTViewer_Activity_Main", "Note repeat state is " + flagRepeat + ". Show counter = " + noteStat.getShowCount() + ". Repeat flag = " + note.getRepeat(), false);

                                boolean flagDate;
                                if (note.getPeriod() != 0) {
                                    // The period is in minutes. For example, period = 5 gives 5 *
                                    // 60 * 1000 = 300000 ms that must pass since the last show. A
                                    // note never shown has lastShowTime 0, so it passes.
                                    flagDate = note.getPeriod() == 0 || ((System.currentTimeMillis() - noteStat.getLastShowTime()) >= (note.getPeriod() * 60 * 1000));
                                } else {
                                    flagDate = true;
                                }

                                if (flagDate) {
                                    Logger.v("RTTViewer_Activity_Main", "Note period state is " + flagDate + ". Last show time period = " + noteStat.getLastShowTime() + ". Period time flag = " + note.getPeriod(), false);

                                    //Реализация показа уведомлений
                                    if (!isAlreadyShowing && (noteBottomDialog == null || !noteBottomDialog.isShowing())) {
                                        noteBottomDialog = CustomTools.showNoteMessageDialog(Activity_Main.this, note);

                                        isAlreadyShowing = true;

                                        // Note types 6 and 2 close an open login dialog so the two
                                        // dialogs do not overlap.
                                        if (note.getType() == 6 || note.getType() == 2) {
                                            if (loginAlert != null && loginAlert.isShowing()) {
                                                loginAlert.dismiss();
                                            }
                                        }

                                        noteStat.incrementShowCount();
                                        noteStat.setNow();
                                        // The stored list is replaced by this note's stat alone.
                                        // Stats for other note ids are dropped from "notes_list".
                                        noteStats.clear();
                                        noteStats.add(noteStat);

                                        if (noteStats.size() != 0) {
                                            preferences.edit().putString("notes_list", new Gson().toJson(noteStats)).apply();
                                        } else {
                                            preferences.edit().putString("notes_list", "").apply();
                                        }
                                        noteShown = true;
                                    }
                                }
                            }

                            // The login dialog is shown again unless a note has just been shown
                            if (!noteShown && loginAlert != null) {
                                loginAlert.show();
                            }
                        }
                    }


                    try {
                        Logger.d("RTTViewer_Activity_Main", "Load account finished", false);

                        JSONObject jsonObject = new JSONObject(output);

                        //Check result
                        if (jsonObject.getString("result").equals("1000")) {

                            if (tarifParams == null) {
                                tarifParams = new TarifParams(this.getApplicationContext());
                            }

                            // The deny flags are read before setParamsFromJson so the old and new
                            // values can be compared. The activity is recreated only when a deny
                            // flag turns on. Comparing only new values would recreate on every
                            // reply while the flag stays set.
                            boolean isEndDenyEnglish = tarifParams.isDenyEnglishLanguage();
                            boolean isEndDenyRussian = tarifParams.isDenyRussianLanguage();

                            tarifParams.setParamsFromJson(output);

                            String curCountry = settings.getString("pref_country", "ru");

                            // The country codes are compared without regard to case. The country
                            // list is needed to turn codes into names; if it is not cached, it is
                            // loaded first.
                            if (!curCountry.equalsIgnoreCase(account.getCountry())) {
                                String countryListString = preferences.getString("country_request_list", "");

                                if (!countryListString.isEmpty()) {
                                    Logger.d("RTTViewer_Activity_Main", "Country list not empty", false);
                                    checkAndChangeCountry(curCountry, countryListString);
                                } else {
                                    Logger.d("RTTViewer_Activity_Main", "Country list is empty", false);
                                    final ProfileViewModel profileViewModel = new ViewModelProvider(this).get(ProfileViewModel.class);
                                    // The observer reads the list again from preferences instead
                                    // of using the emitted countries. A non-empty emission with
                                    // nothing stored yet does nothing.
                                    profileViewModel.getCountryList().observe(this, countries -> {
                                        if (countries != null && countries.size() != 0) {
                                            String countryListString1 = preferences.getString("country_request_list", "");

                                            if (!countryListString1.isEmpty()) {
                                                Logger.d("RTTViewer_Activity_Main", "Country list loaded", false);
                                                checkAndChangeCountry(curCountry, countryListString1);
                                            }
                                        }

                                    });
                                    new Thread(profileViewModel::getCountry).start();
                                }
                            }

                            if (tarifParams.isDenyEnglishLanguage()) {
                                getResources().getConfiguration().locale.getLanguage();

                                // commit() writes synchronously, so the new language is stored
                                // before recreate() restarts the activity.
                                preferences.edit().putString("pref_language", "2").commit();

                                if (!isEndDenyEnglish) {
                                    String array[] = getResources().getStringArray(R.array.update_time);
                                    int i = 0;
                                    // The saved update interval is found by its index in the array
                                    // for the current locale. If no entry matches, index 0 is
                                    // used.
                                    for (int j = 0; j < array.length; j++) {
                                        if (array[j].equals(preferences.getString("pref_auto_update_position", ""))) {
                                            i = j;
                                        }
                                    }

                                    Commons.setLocale(this, 2);
                                    MainSettingsFragment.set_web_param_table(this);
                                    // The value at the same index is read again after setLocale,
                                    // so the chosen interval is kept in the new language's text.
                                    preferences.edit().putString("pref_auto_update_position", getResources().getStringArray(R.array.update_time)[i]).commit();
                                    setRewriteWebParams();
                                    this.recreate();
                                }
                            }

                            if (tarifParams.isDenyRussianLanguage()) {
                                getResources().getConfiguration().locale.getLanguage();
                                preferences.edit().putString("pref_language", "1").commit();

                                if (!isEndDenyRussian) {
                                    String array[] = getResources().getStringArray(R.array.update_time);
                                    int i = 0;
                                    for (int j = 0; j < array.length; j++) {
                                        if (array[j].equals(preferences.getString("pref_auto_update_position", ""))) {
                                            i = j;
                                        }
                                    }

                                    Commons.setLocale(this, 1);
                                    MainSettingsFragment.set_web_param_table(this);
                                    preferences.edit().putString("pref_auto_update_position", getResources().getStringArray(R.array.update_time)[i]).commit();
                                    setRewriteWebParams();
                                    this.recreate();
                                }
                            }

                            checkEnabledLanguage();

                            // Logins containing "*" get titles without the "vlt" suffix, and their
                            // tariff line shows "-". Any other non-empty login gets "vlt" and
                            // "tarname" from the reply.
                            if (!preferences.getString("pref_lgt_login", "").equals("") && preferences.getString("pref_lgt_login", "").contains("*")) {
                                // When the account is hidden, the title falls back to the balance
                                // alone. When finance is hidden too, or the balance is not
                                // visible, the app name is used.
                                if (tarifParams.isHideFinance() || tarifParams.isHideAccount()) {
                                    String title = "";
                                    if (!tarifParams.isHideAccount()) {
                                        title = getString(R.string.nav_account_name) + " " + login;
                                    } else {
                                        if (!tarifParams.isHideFinance() && tarifParams.isBalanceVisible()) {
                                            title = " " + getString(R.string.nav_account_balance) + " " + tarifParams.getBalance() + " ";
                                        }
                                    }
                                    /*
                                     *   если вдруг не получилось набрать строку, то в качестве заголовка будет название программы
                                     */
                                    if (title.length() <= 0) {
                                        titleMessage = this.getString(R.string.app_name);
                                    } else {
                                        titleMessage = title;
                                    }
                                } else {
                                    String title = "";
                                    if (tarifParams.isBalanceVisible()) {
                                        title = getString(R.string.nav_account_name) + " " + login + " " + getString(R.string.nav_account_balance) + " " + tarifParams.getBalance() + " ";
                                    } else {
                                        title = getString(R.string.nav_account_name) + " " + login;
                                    }
                                    titleMessage = title;
                                }
                            } else {
                                if (tarifParams.isHideFinance() || tarifParams.isHideAccount()) {
                                    String title = "";
                                    if (!tarifParams.isHideAccount()) {
                                        title = getString(R.string.nav_account_name) + " " + login;
                                    } else {
                                        if (!tarifParams.isHideFinance() && tarifParams.isBalanceVisible()) {
                                            title = " " + getString(R.string.nav_account_balance) + " " + tarifParams.getBalance()
                                                    + " " + jsonObject.getString("vlt");
                                        }
                                    }
                                    /*
                                     *   если вдруг не получилось набрать строку, то в качестве заголовка будет название программы
                                     */
                                    if (title.length() <= 0) {
                                        titleMessage = this.getString(R.string.app_name);
                                    } else {
                                        titleMessage = title;
                                    }
                                } else {
                                    String title = "";
                                    if (tarifParams.isBalanceVisible()) {
                                        title = getString(R.string.nav_account_name)
                                                + " " + login + " " + getString(R.string.nav_account_balance)
                                                + " " + tarifParams.getBalance() + " " + jsonObject.getString("vlt");
                                    } else {
                                        title = getString(R.string.nav_account_name) + " " + login;
                                    }
                                    titleMessage = title;
                                }

                            }

                            Menu menu = navigationView.getMenu();

                            menu.findItem(R.id.nav_name).setTitle(getString(R.string.nav_account_name) + " " + login);
                            MenuItem menuTarif = menu.findItem(R.id.nav_tarif);
                            if (tarifParams.isHideSettings()) {
                                menu.findItem(R.id.nav_device).setVisible(false);
                            }

                            // The tariff item is enabled only when no monitoring platform is set
                            // or it matches the main domain. This is the reverse of webPlatform in
                            // checkAndChangeCountry.
                            if (WebApi.getMonitoringPlatform(this, "").equals("")
                                    || WebApi.equalMainDomain(WebApi.getMonitoringPlatform(this, ""))) {
                                menuTarif.setEnabled(true);
                            } else {
                                menuTarif.setEnabled(false);
                            }

                            Button trackerButton = findViewById(R.id.tracker_button);

                            if (tarifParams.isHideSettings()) {
                                trackerButton.setVisibility(View.GONE);
                            } else {
                                trackerButton.setVisibility(View.VISIBLE);
                            }

                            if (tarifParams.isHideAccount()) {
                                // This overrides the account-name title set above, so with a
                                // hidden account the item reads as the quit entry.
                                menu.findItem(R.id.nav_name).setTitle(getString(R.string.quit_account));
                            }

                            if (!preferences.getString("pref_lgt_login", "").equals("") && preferences.getString("pref_lgt_login", "").contains("*")) {
                                menuTarif.setTitle(getString(R.string.nav_account_tarif) + " -");
                            } else {
                                menuTarif.setTitle(getString(R.string.nav_account_tarif) + " " + jsonObject.getString("tarname"));
                            }

                            menuTarif.setVisible(true);

                            tarifType = tarifParams.getTarifType();

                            // A missing "notrack" resets to 0. A missing "chat", "start" or "stop"
                            // keeps the value from the previous reply.
                            if (!jsonObject.isNull("notrack")) {
                                noTrack = jsonObject.getInt("notrack");
                            } else {
                                noTrack = 0;
                            }
                            if (!jsonObject.isNull("chat")) {
                                chat = jsonObject.getInt("chat");
                            }
                            if (!jsonObject.isNull("start")) {
                                startDate = jsonObject.getString("start");
                            }
                            if (!jsonObject.isNull("stop")) {
                                stopDate = jsonObject.getString("stop");
                            }

                            MenuItem balanceItem = menu.findItem(R.id.nav_balance);

                            MenuItem financeItem = menu.findItem(R.id.nav_finance);

                            TextView text = findViewById(R.id.account_balance_info_text);

                            // The finance item is shown whenever a login is stored, whatever the
                            // finance and balance flags are.
                            if (!preferences.getString("pref_lgt_login", "").equals("")) {
                                financeItem.setVisible(true);
                            } else {
                                financeItem.setVisible(false);
                            }

                            if (!preferences.getString("pref_lgt_login", "").equals("") && preferences.getString("pref_lgt_login", "").contains("*")) {
                                if (!tarifParams.isHideFinance()) {
                                    if (tarifParams.isBalanceVisible()) {
                                        balanceItem.setTitle(getString(R.string.nav_account_balance) + " " + tarifParams.getBalance() + " ");
                                        text.setText(getString(R.string.nav_account_balance) + " " + tarifParams.getBalance() + " ");

                                        // Green means the balance covers more than three days of
                                        // the tariff, taken as cost / 30 per day. With cost 300
                                        // the threshold is 30: a balance of 30 is red and 31 is
                                        // green.
                                        if (tarifParams.getBalance() > (tarifParams.getTarifCost() / 30.0) * 3.0) {
                                            text.setTextColor(getResources().getColor(R.color.colorGreen));
                                        } else {
                                            text.setTextColor(getResources().getColor(R.color.colorRed));
                                        }
                                        balanceItem.setVisible(true);
                                    } else {
                                        balanceItem.setVisible(false);
                                    }
                                } else {
                                    balanceItem.setVisible(false);
                                }
                            } else {
                                if (!tarifParams.isHideFinance()) {
                                    if (tarifParams.isBalanceVisible()) {
                                        balanceItem.setTitle(getString(R.string.nav_account_balance) + " "
                                                + tarifParams.getBalance() + " " + jsonObject.getString("vlt"));

                                        text.setText(getString(R.string.nav_account_balance) + " "
                                                + tarifParams.getBalance() + " " + jsonObject.getString("vlt"));
                                        if (tarifParams.getBalance() > (tarifParams.getTarifCost() / 30.0) * 3.0) {
                                            text.setTextColor(getResources().getColor(R.color.colorGreen));
                                        } else {
                                            text.setTextColor(getResources().getColor(R.color.colorRed));
                                        }
                                        balanceItem.setVisible(true);
                                    } else {
                                        balanceItem.setVisible(false);
                                    }
                                } else {
                                    balanceItem.setVisible(false);
                                }
                            }

                            // isDenyPay leaves the balance item visible but disabled.
                            if (tarifParams.isDenyPay()) {
                                balanceItem.setEnabled(false);
                            }

                        } else if (jsonObject.getString("result").equals("1002")) {
                            Logger.i("RTTViewer_Activity_Main", "result is 1002", false);
                        } else if (jsonObject.getString("result").equals("1003")) {
                            Logger.i("RTTViewer_Activity_Main", "result is 1003", false);
                        } else if (jsonObject.getString("result").equals("1004")) {
                            Logger.i("RTTViewer_Activity_Main", "result is 1004", false);
                        }

                    } catch (JSONException jsonerror) {
                        Logger.e("RTTViewer_Activity_Main", jsonerror.toString(), true);
                    }

                } else {
                    // Reached only when neither the reply nor the cache had data.
                    showErrorMessage(getString(R.string.error_code_bad_request), "RTTViewer_Activity_Main");
                }

                // The progress bar is hidden for every result, including the error path and
                // ignored result codes.
                if (progress != null) {
                    progress.setVisibility(View.GONE);
                }
            };
            // The current app locale is sent with the credentials. The delegate above is set
            // before start() so the result always has a receiver.
            infoThread.setParams(login, password, Commons.getCurrentLocale(getApplicationContext())).start();
        }
    }

    /**
     * Offers to align the app country with the account's country. If either code is not in the
     * list, nothing happens.
     */
    private void checkAndChangeCountry(String curCountry, String countryListString) {
        String currency = account.getVlt();
        String accCountryCode = "";
        String accCountryName = "";

        String curCountryCurrency = "";
        String curCountryName = "";

        // A stored answer that holds no list of countries names none, so nothing is asked.
        ArrayList<Country> countries = Country.getAllCountryFromJson(countryListString);
        if (countries == null) return;
        // The whole list is scanned. If a code appears more than once, the last match sets the
        // name, code and currency.
        for (Country cn : countries) {
            if (cn.getCode().equalsIgnoreCase(account.getCountry())) {
                accCountryName = cn.getCountry();
                accCountryCode = cn.getCode();
            }

            if (cn.getCode().equalsIgnoreCase(curCountry)) {
                curCountryCurrency = cn.getDefaultCurrency();
                curCountryName = cn.getCountry();
            }
        }

        if (!curCountryName.isEmpty() && !accCountryName.isEmpty()) {
            String finalAccCountryCode = accCountryCode;
            String finalAccCountryName = accCountryName;
            String finalCurCountryCurrency = curCountryCurrency;
            // Captured here so the dialog callback sees the platform state from the moment the
            // dialog was built.
            boolean webPlatform = !WebApi.getMonitoringPlatform(this, "").equals("")
                    && !WebApi.equalMainDomain(WebApi.getMonitoringPlatform(this, ""));
            // "check_country" defaults to true, so the question is asked once. Later mismatches
            // store the account's country code without asking.
            if (settings.getBoolean("check_country", true)) {
                new MaterialAlertDialogBuilder(this).setTitle(R.string.warning_title)
                        .setMessage(getString(R.string.country_change_account, curCountryName, accCountryName))
                        .setPositiveButton(R.string.yes, (dialogInterface, i) -> showBalanceDialog(curCountry, finalCurCountryCurrency, finalAccCountryName, finalAccCountryCode, webPlatform))
                        .setNegativeButton(R.string.no, (dialogInterface, i) -> showAppCountryChangeDialog(finalAccCountryName, finalAccCountryCode))
                        .setCancelable(false).show();
                // The flag is cleared as soon as the dialog is shown, not when it is answered.
                // Closing the app with the dialog open still counts as asked.
                settings_editor.putBoolean("check_country", false).commit();
            } else {
                settings_editor.putString("pref_country", finalAccCountryCode).commit();
            }
        }
    }

    private void showBalanceDialog(String country, String vlt, String appCountry, String appCode, boolean isHosting) {
        if(account != null) {
            if (CustomTools.haveNetworkConnection(this, "RTTViewer_Activity_Main")) {
                ProfileViewModel profileViewModel = new ViewModelProvider(this).get(ProfileViewModel.class);
                // ViewModelProvider(this) returns the same activity-scoped ProfileViewModel on
                // every call. Result 1000 is the only value treated as success, here and in the
                // balance observer.
                profileViewModel.getUpdateCountryResult().observe(this, result -> {
                    if (result != null) {
                        if (result.getResult() == 1000) {
                            progress.setVisibility(View.VISIBLE);
                            getBalance();
                            CustomTools.ShowToast(this, getString(R.string.country_complete_message));
                        } else {
                            new MaterialAlertDialogBuilder(this)
                                    .setTitle(R.string.error)
                                    .setIcon(R.drawable.ic_warning_dialog_material)
                                    .setMessage(Country.getChangeVltError(this, result.getResult()))
                                    .setPositiveButton(R.string.close, (dialog, which) -> {
                                    })
                                    .show();
                        }
                    }
                    if (progress != null) {
                        progress.setVisibility(View.GONE);
                    }
                    // Both observers are dropped only once the country update reports back. Until
                    // then the balance observer stays attached, so the agree button's result still
                    // reaches this activity.
                    profileViewModel.getCheckBalanceResult().removeObservers(this);
                    profileViewModel.getUpdateCountryResult().removeObservers(this);
                });
                profileViewModel.getCheckBalanceResult().observe(this, result -> {
                    if (progress != null) {
                        progress.setVisibility(View.GONE);
                    }
                    if (result != null) {
                        if (result.getResult() == 1000) {
                            DecimalFormat format = new DecimalFormat("#.##");
                            format.setRoundingMode(RoundingMode.FLOOR);
                            // The balance arrives in hundredths and is shown with at most two
                            // decimals, e.g. 12345 gives "123.45". FLOOR truncates instead of
                            // rounding up, so 19.999 shows as "19.99", not "20".
                            final String balance = format.format(result.getBalance() / 100.0);
                            new MaterialAlertDialogBuilder(this)
                                    .setTitle(R.string.change_country_title_dialog)
                                    .setMessage(getString(R.string.change_country_message_new_params, balance + " " + result.getVlt()))
                                    .setPositiveButton(R.string.agree_button, (dialog, which) -> {
                                        if (CustomTools.haveNetworkConnection(this, "RTTViewer_Activity_Main")) {
                                            progress.setVisibility(View.VISIBLE);
                                            profileViewModel.updateCountry(country, vlt, isHosting);
                                        } else {
                                            CustomTools.ShowToast(this, getString(R.string.model_param_load_error));
                                        }
                                    })
                                    .setNegativeButton(R.string.cancel, (dialog, which) -> {
                                        // Declining the balance terms falls back to changing only
                                        // the app's own country, which then reloads the balance.
                                        showAppCountryChangeDialog(appCountry, appCode);
                                    })
                                    .show();
                        } else {
                            new MaterialAlertDialogBuilder(this)
                                    .setTitle(R.string.error)
                                    .setIcon(R.drawable.ic_warning_dialog_material)
                                    .setMessage(Country.getChangeVltError(this, result.getResult()))
                                    .setPositiveButton(R.string.close, (dialog, which) -> {
                                    })
                                    .show();
                        }
                    }
                });
                progress.setVisibility(View.VISIBLE);
                profileViewModel.checkBalance(country, vlt, isHosting);
            } else {
                CustomTools.ShowToast(this, getString(R.string.model_param_load_error));
            }
        }
    }

    private void showAppCountryChangeDialog(String countryName, String countryCode){
        // commit() writes pref_country synchronously, so getBalance() after the dialog closes
        // already sees the new code.
        settings_editor.putString("pref_country", countryCode).commit();
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.change_country_title_dialog)
                .setMessage(getString(R.string.app_country_changed_message, countryName) + " (" + countryCode + ")")
                .setCancelable(false)
                .setPositiveButton(R.string.close, (dialog, which) -> {
                    getBalance();
                })
                .show();
    }

    private boolean isBalanceVisible(){
        // Only the first character of "rst" is read and parsed as a digit. When the key is unset,
        // the default "0000" makes the balance visible.
        int balanceFlags = Integer.parseInt(String.valueOf(settings.getString("rst", "0000").charAt(0)));
        return balanceFlags == 0; // the first digit of the "rst" flags decides whether the balance is shown
    }

    /**
     * If parsing the stored list throws, devices stays an empty list rather than null. The linked
     * devices and the device list are still rebuilt.
     */
    private void SetBntSelect() {
        if (devices == null) devices = new ArrayList<>();
        else devices.clear();

        try {
            devices = Commons.ParseDevices(this, settings.getString("pref_devices_list", ""), true);
        } catch (JSONException e) {
            Logger.e("RTTViewer_Activity_Main","", e, false);
        }
        createLinkDevices();
        CreateDevicesList();
    }

    private void SetBtnCentred(){
        // Own-location following is switched off and the off state is saved, so the map is not
        // pulled back to the user after centring. Nothing happens until a device position is
        // known.
        goDeviceButton.setOnClickListener(view -> {
            if (myLocationoverlay != null) {
                myLocationoverlay.setLocationEnabled(false);
                myLocationoverlay.disableFollowLocation();
            }
            if(current_device != null) {
                center_on_device = true;
                settings_editor.putBoolean(KEY_LOCATION_ACTIVE, false);
                settings_editor.apply();
                mMapController.animateTo(current_device);
                mMapController.setCenter(current_device);
                // Resets rotation so the map is north-up while centred on the device.
                mMapView.setMapOrientation(0);
                ShowTrackersPosition(true);

                DrawPathToDevice(current_device, 1, trackerPathViewModel.getPathMode());
            }
        });
    }

    /**
     * A quick zone needs at least one checked device, a login or password, a login without "*",
     * and apppass equal to 0. The toast for no checked device differs when the device list is
     * empty.
     */
    private void showQuickZone() {
        boolean is_present = false;
        for (Commons.DeviceInfo di : devices)
            if (di.isChecked()) is_present = true;
        if(!is_present) {
            if(devices.size() != 0)
                CustomTools.ShowToast(getApplicationContext(), getString(R.string.device_noactive_toast1));
            else
                CustomTools.ShowToast(getApplicationContext(), getString(R.string.device_noactive_toast));
        } else {
            if (settings.getString("pref_lgt_login", "").equals("")
                    && settings.getString("pref_lgt_passwd", "").equals(""))
                showDemoAlert();
            else {
                if(!settings.getString("pref_lgt_login", "").equals("")
                        && settings.getString("pref_lgt_login", "").contains("*"))
                    Commons.showAlertDialog(this, getString(R.string.option_not_available));
                else {
                    if(settings.getInt("apppass", 0) != 0)
                        Commons.showAlertDialog(this, getString(R.string.option_not_available1));
                    else
                        createQuickZoneDialog();
                }
            }
        }
    }

    private void SetBtnNext(){
        btn_next = findViewById(R.id.btn_next);
        // Next passes 0 and previous passes 1 to IterateDevices.
        btn_next.setOnClickListener(view -> IterateDevices(0));
    }

    private void SetBtnPreviouse(){
        btn_previouse = findViewById(R.id.btn_previouse);
        btn_previouse.setOnClickListener(view -> IterateDevices(1));
    }

    private void CreateMultiList(boolean is_apply) {
        // cleared by the permission callback when storage access has to be requested first
        boolean[] can_complete = {true};
        Commons.checkWritePermission(this,(request, granted) -> {
            if(FileUtils.isNewApiRequired()) {
                if(!checkAppFolder(showAppFolderTrackDialogLauncher))
                    can_complete[0] = false;
            } else {
                if(!granted) {
                    Intent intent = PermissionActivity.getIntent(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
                    if(intent != null) {
                        showTrackDialogLauncher.launch(intent);
                        can_complete[0] = false;
                    }
                }
            }
        });
        // The array lets the permission lambda clear the flag. It is read right after
        // checkWritePermission returns, so the list is built only if no storage request was
        // started by then.
        if(can_complete[0]) {

            ArrayList<Tracker> trackerList = createTrakersList();

            ArrayList<Tracker> selectedTrackers;

            boolean isBottomTrackingMode = trackerPathViewModel.isBottomTrackMode();

            if (isBottomTrackingMode) {
                selectedTrackers = trackerPathViewModel.getSelectedBottomTrackers().getValue();
            }
            else
                selectedTrackers = trackerPathViewModel.getSelectedTrackersForPath().getValue();

            // Re-applying a saved selection keeps a tracker shown only if a selected tracker with
            // the same code was shown. When codes repeat in the selection, the last match wins.
            if (is_apply && selectedTrackers != null &&  selectedTrackers.size() != 0) {
                    for (Tracker trIn1 : trackerList) {
                        trIn1.setShown(false);
                        for (Tracker trIn2 : selectedTrackers) {
                            if(trIn1.getCode().equals(trIn2.getCode())) {
                                trIn1.setShown(trIn2.isShown());
                            }
                        }
                    }
                }
            else {
                    // Without a saved selection, only the tracker of the current device starts out
                    // shown, matched directly by code or through its link code. All others are
                    // hidden.
                    for (Tracker tr : trackerList) {
                        DeviceModel deviceModel = null;
                        if ((tr.getLink() == null && tr.getCode().equals(getCurrentDevice())) || (tr.getLink() != null && Commons.getLinkCode(tr.getLink().getCode()).equals(getCurrentDevice()))) {
                            for (DeviceModel dModel : deviceModels) {
                                if (tr.getLink() == null) {
                                    if (dModel.getCode().equals(tr.getCode())) {
                                        deviceModel = dModel;
                                    }
                                } else {
                                    if (dModel.getCode().equals(Commons.getLinkCode(tr.getLink().getCode())))
                                        deviceModel = dModel;
                                }
                            }
                            // If no DeviceModel matches, the tracker keeps whatever shown flag it
                            // already had.
                            if (deviceModel != null) {
                                int device_status = Commons.checkDeviceStatus(deviceModel);
                                // Linked trackers count as status 1, so the date limit for status
                                // 0 does not apply to them. Their own link rules below decide
                                // instead.
                                if (tr.getLink() != null)
                                    device_status = 1;

                                if (!tr.isEnable()) {
                                    tr.setShown(false);
                                } else if (tr.getTestDrive() == 1) {
                                    tr.setShown(false);
                                } else if (device_status == 1 || (device_status == 0 && trackParams.getDateFullString().equals(CustomTools.get_current_date(".", 1)))) {
                                    tr.setShown(true);
                                } else {
                                    CustomTools.ShowToast(this, getString(R.string.track_free_tracker_error));
                                    tr.setShown(false);
                                }

                                // Every requested day must lie inside the link's start and stop. A
                                // bound of 0 leaves that side open. One day outside the range
                                // hides the tracker for the whole request.
                                if (tr.getLink() != null) {
                                    long link_query_date_begin = Activity_Main.parseStringDate(tr.getLink().getStart());
                                    long link_query_date_end = Activity_Main.parseStringDate(tr.getLink().getStop());

                                    boolean can_show = true;
                                    for (java.util.Calendar cl : trackParams.getDate()) {
                                        long date = cl.getTimeInMillis();

                                        if (link_query_date_begin != 0)
                                            if (date < link_query_date_begin)
                                                can_show = false;

                                        if (link_query_date_end != 0)
                                            if (date > link_query_date_end)
                                                can_show = false;
                                    }
                                    if (!tr.getLink().isValid()) {
                                        tr.setShown(false);
                                    }
                                    else if (tr.getLink().getNotrack() == 1) {
                                        tr.setShown(false);
                                    } else if (!can_show) {
                                        tr.setShown(false);
                                    }
                                }
                            }

                        } else
                            tr.setShown(false);
                    }
                }

            // With no trackers the empty label becomes the way into DeviceActivity, unless the
            // tariff hides settings.
            if (trackerList.size() == 0) {

                noDevice.setVisibility(View.VISIBLE);
                if(!tarifParams.isHideSettings()) {
                    noDevice.setOnClickListener(v -> {
                        showDeviceSelectDialog();
                        Intent i = new Intent(Activity_Main.this, DeviceActivity.class);
                        i.putExtra("nocheck", settings.getBoolean("device_nocheck", false));
                        deviceActivityLauncher.launch(i);
                    });
                } else {
                    noDevice.setText(getString(R.string.no_device_title1));
                }
            } else
                noDevice.setVisibility(View.GONE);


            // Switches the shared device sheet into multi-select mode, swapping the set button for
            // the apply button, before it is shown.
            deviceSelectAdapter.setMaySelect(true);
            deviceSelectAdapter.updateTrackersList(trackerList);

            trackerPathViewModel.setSelectMode(is_apply);
            trackerPathViewModel.setDeviceSelectMode(2);

            applyButton.setVisibility(View.VISIBLE);
            setButton.setVisibility(View.GONE);

            showDeviceSelectDialog();
        }
    }

    private void onCreateMultilistApplyButtonClick(boolean isUpdateMode, ArrayList<Tracker> trackerList) {

        // Building a new track first wipes every drawn path, the distance list and the info
        // panels, so nothing from the previous track stays on the map.
        if (!isUpdateMode) {
            TrackPath.clearPaths(mMapView);

            if (track_info != null) track_info.clear();
            trackDistances.clear();
            trackInfoList.clear();

            speedCard.setVisibility(View.GONE);
            hideInfoFragment();
            showTrackOptions(false);

            int tracker_count = trackerList.size();
            JSONArray jarray = new JSONArray();
            for (int i = 0; i < tracker_count; i++) {
                try {
                    if (trackerList.get(i).isShown()) {
                        Tracker tracker = trackerList.get(i);
                        JSONObject jo = new JSONObject();
                        try {
                            jo.put("code", tracker.getCode());
                            String username = tracker.getTrackName();
                            // An empty track name falls back to the model name for display.
                            if (username.equals(""))
                                username = tracker.getModel();
                            jo.put("dev_name", username);
                            jo.put("dev_model", tracker.getModel());
                            jo.put("dev_user", tracker.getUsername());
                            jo.put("no_cache", false);
                        } catch (JSONException ex) {
                            Logger.e("RTTViewer_Activity_Main","", ex, false);
                        }
                        jarray.put(jo);
                    }
                } catch (IndexOutOfBoundsException e){
                    Logger.e("RTTViewer_Activity_Main","", e, false);
                }
            }
            // Two or more trackers load with the two multi-tracker flags set to "true", a single
            // tracker with "false". An empty selection only shows a toast and leaves the sheet
            // open.
            if (jarray.length() > 1) {
                SetLoadType(CreateJObject("1", "true", "true", jarray, "0"));
                hideDeviceSelectDialog();
            } else if (jarray.length() == 1) {
                SetLoadType(CreateJObject("1", "false", "false", jarray, "0"));
                hideDeviceSelectDialog();
            } else
                CustomTools.ShowToast(this, getString(R.string.track_list_empty_error));
        }

        else {
            ArrayList<Tracker> selectedTrackers = new ArrayList<>();

            for (Tracker t1 : trackerList) {
                if (t1.isShown())
                    selectedTrackers.add(t1);
            }

            if (trackerPathViewModel.isBottomTrackMode())
                trackerPathViewModel.getSelectedBottomTrackers().setValue(selectedTrackers);
            else
                trackerPathViewModel.getSelectedTrackersForPath().setValue(selectedTrackers);

            hideDeviceSelectDialog();
            List<String> codesSelected = new ArrayList<>();
            for (Tracker t : selectedTrackers)
                codesSelected.add(t.getCode());
            getDatesWithData(codesSelected);
        }
    }

    /**
     * The blur and the bottom sheet are hidden together.
     */
    private void hideDeviceSelectDialog() {
        blurView.setVisibility(View.GONE);
        deviceSelectBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
    }

    private void onCreateMultilistItemClick(Tracker selectedTracker, int pos) {
        Logger.i("RTTViewer_Activity_Main","Item.click", false);
        ArrayList<Tracker> allTrackers = deviceSelectAdapter.getTrackers();
        Commons.DeviceInfo selectedDeviceInfo = null;
        // The tracker is matched to a device by its hidden code. The last match wins, and with no
        // match none of the checks below run.
        for (Commons.DeviceInfo di : devices) {
            if (di.GetHideCode().equals(selectedTracker.getCode()))
                selectedDeviceInfo = di;
        }
        if (selectedDeviceInfo != null) {
            int device_status = Commons.CheckDeviceStatus(Commons.GetDeviceData(this, 1, selectedDeviceInfo.GetHideCode()), selectedDeviceInfo.GetHideCode());
            // The date check here reads the saved "track_date" (defaulting to today) rather than
            // trackParams.
            String last_date = settings.getString("track_date", CustomTools.get_current_date(".", 1));
            if (!selectedDeviceInfo.isEnable()) {
                CustomTools.ShowToast(getApplicationContext(), getString(R.string.block_device_text));
                // Each rejection turns the tracker back off and refreshes the adapter so the
                // checkbox follows.
                selectedTracker.setShown(false);
                deviceSelectAdapter.notifyDataSetChanged();
            } else if (selectedDeviceInfo.getTestDevice() == 1) {
                CustomTools.ShowToast(getApplicationContext(), getString(R.string.test_tracker_track_deny));
                selectedTracker.setShown(false);
                deviceSelectAdapter.notifyDataSetChanged();
            } else if (device_status == 1 || (device_status == 0 && last_date.equals(CustomTools.get_current_date(".", 1)))) {
                // a track over several days may be built for one tracker only
                if(trackParams != null && trackParams.getDate().size() > 1) {
                    // Every tracker except the clicked one at pos is checked for being shown.
                    boolean is_a_track = false;
                    for (int i = 0; i < allTrackers.size(); i++) {
                        if(i != pos) {
                            if (allTrackers.get(i).isShown())
                                is_a_track = true;
                        }
                    }
                    if(is_a_track) {
                        CustomTools.ShowToast(getApplicationContext(), getString(R.string.one_tracker_error));
                        selectedTracker.setShown(false);
                        deviceSelectAdapter.notifyDataSetChanged();
                    }
                }
            } else {
                CustomTools.ShowToast(this, getString(R.string.track_free_tracker_error));
                selectedTracker.setShown(false);
                deviceSelectAdapter.notifyDataSetChanged();
            }
            // Link rules run even when an earlier branch has already turned the tracker off. Each
            // failed rule shows its own message.
            if(selectedTracker.getLink() != null) {
                long link_query_date_begin = Activity_Main.parseStringDate(selectedTracker.getLink().getStart());
                long link_query_date_end = Activity_Main.parseStringDate(selectedTracker.getLink().getStop());

                boolean can_show = true;
                for (java.util.Calendar cl : trackParams.getDate()) {
                    long date = cl.getTimeInMillis();

                    if (link_query_date_begin != 0)
                        if (date < link_query_date_begin)
                            can_show = false;

                    if (link_query_date_end != 0)
                        if (date > link_query_date_end)
                            can_show = false;
                }
                if (!selectedTracker.getLink().isValid()) {
                    CustomTools.ShowToast(this, getString(R.string.track_free_tracker_error_valid));
                    selectedTracker.setShown(false);
                    deviceSelectAdapter.notifyDataSetChanged();
                }
                else if (selectedTracker.getLink().getNotrack() == 1) {
                    CustomTools.ShowToast(this, getString(R.string.track_free_tracker_error_notrack));
                    selectedTracker.setShown(false);
                    deviceSelectAdapter.notifyDataSetChanged();
                } else if (!can_show) {
                    CustomTools.ShowToast(this, getString(R.string.track_free_tracker_error_date));
                    selectedTracker.setShown(false);
                    deviceSelectAdapter.notifyDataSetChanged();
                }
            }
        }
    }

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

    /**
     * The checks run in this order and each one stops on failure: test tracker, enable flag,
     * noTrack, storage access, then the link's validity, notrack flag and date window. If several
     * devices share a hide code, the last one in the list decides.
     */
    private void clickShowTrackButton() {
        String code = getCurrentDevice();
        boolean isTestTracker = false;
        // Starts true, so a code not found in devices passes the enable check.
        boolean isBlocked = true;
        for (Commons.DeviceInfo i : devices) {
            if (i.GetHideCode().equals(code)) {
                isTestTracker = i.getTestDevice() == 1;
                isBlocked = i.isEnable();
            }
        }
        if (isTestTracker) {
            CustomTools.ShowToast(getApplicationContext(), getString(R.string.test_tracker_deny));
            return;
        }
        if (!isBlocked) {
            CustomTools.ShowToast(getApplicationContext(), getString(R.string.block_device_text));
            return;
        }
        if (noTrack != 0) {
            Commons.showAlertDialog(this, getString(R.string.option_not_available));
            return;
        }

        // When storage access is missing, the launcher is started and this click ends here. If
        // PermissionActivity gives no intent, the click goes on without launching anything.
        if (FileUtils.isNewApiRequired()) {
            if (!checkAppFolder(showAppFolderTrackLauncher)) {
                return;
            }
        } else if (!Commons.checkWritePermission(this)) {
            Intent setIntent = PermissionActivity.getIntent(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
            if (setIntent != null) {
                showTrackLauncher.launch(setIntent);
                return;
            }
        }
        Commons.DeviceInfo curDevice = null;
        for (Commons.DeviceInfo i : devices) {
            if (i.GetHideCode().equals(getCurrentDevice()))
                curDevice = i;
        }
        boolean validStartDate = true, validStopDate = true;
        // Devices without a link skip all three link checks.
        if (curDevice != null && curDevice.getLink() != null) {
            long startDate = parseStringDate(curDevice.getLink().getStart());
            long stopDate = parseStringDate(curDevice.getLink().getStop());
            long currDate = System.currentTimeMillis();
            // A zero limit from parseStringDate leaves that side of the window open.
            if (startDate != 0 && currDate < startDate)
                validStartDate = false;
            if (stopDate != 0 && currDate > stopDate)
                validStopDate = false;
            if (!curDevice.getLink().isValid()) {
                CustomTools.ShowToast(this, getString(R.string.track_free_tracker_error_valid));
                return;
            }
            if (curDevice.getLink().getNotrack() == 1) {
                CustomTools.ShowToast(this, getString(R.string.track_free_tracker_error_notrack));
                return;
            }
            if (!validStartDate || !validStopDate) {
                CustomTools.ShowToast(this, getString(R.string.track_free_tracker_error_date));
                return;
            }
        }
        // The button toggles the track. A visible options card means a track is shown, so this
        // clears it. Unlike clearTracks, this path leaves the top sheet and info windows as they
        // are.
        if (isTrackShown()) {
            TrackPath.clearPaths(mMapView);
            speedCard.setVisibility(View.GONE);
            hideInfoFragment();
            showTrackOptions(false);
            if (track_info != null)
                track_info.clear();
            trackDistances.clear();
            trackInfoList.clear();
        } else
            showTrack(null);
    }

    private boolean isTrackShown() {
        return trackOptionsCV != null && trackOptionsCV.getVisibility() == View.VISIBLE;
    }

    private void clearTracks() {
        TrackPath.clearPaths(mMapView);
        speedCard.setVisibility(View.GONE);
        hideInfoFragment();
        showTrackOptions(false);
        if (track_info != null)
            track_info.clear();
        trackDistances.clear();
        trackInfoList.clear();
        initTopSheetBehaviorVisibility();
        InfoWindow.closeAllInfoWindowsOn(mMapView);
    }

    /**
     * Parses "yyyy-MM-dd HH:mm:ss" in the default locale and time zone. It returns 0 both for the
     * "0000-00-00" marker and for text that fails to parse, and callers treat 0 as "no limit on
     * this side". A null string throws NullPointerException here.
     */
    public static long parseStringDate(String dateString) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        if (dateString.contains("0000-00-00"))
            return 0;
        Date dateDue = null;
        try {
            dateDue = formatter.parse(dateString);
        } catch (ParseException e) {
            Logger.e("RTTViewer_" + Activity_Main.class.getSimpleName(), "Error of parsing operator date", true);
        }
        if (dateDue != null)
            return dateDue.getTime();
        return 0;
    }

    /**
     * Passing null means a fresh request for the current device. It reloads "track_params" from
     * settings and resets the date to today. Passing a code keeps the existing trackParams and
     * only creates defaults when there are none.
     */
    private void showTrack(String code) {
        TrackPath.clearPaths(mMapView);
        if (track_info != null)
            track_info.clear();
        trackDistances.clear();
        trackInfoList.clear();
        speedCard.setVisibility(View.GONE);
        hideInfoFragment();
        showTrackOptions(false);
        if (code == null) {
            String params = settings.getString("track_params", "");
            List<Calendar> currentDate = new ArrayList<>();
            currentDate.add(Calendar.getInstance());
            if (!params.equals("")) {
                // The stored JSON fixes everything but the date, which is always replaced by
                // today.
                trackParams = new Gson().fromJson(params, new TypeToken<TrackPath.TrackParams>() {
                }.getType());
                trackParams.getDate().clear();
                trackParams.setDate(currentDate);
            } else {
                trackParams = new TrackPath.TrackParams();
                trackParams.setDate(currentDate);
            }
        } else if (trackParams == null) {
            List<Calendar> currentDate = new ArrayList<>();
            currentDate.add(Calendar.getInstance());
            trackParams = new TrackPath.TrackParams();
            trackParams.setDate(currentDate);
        }
        if (!isDateInvalid(true)) {
            ArrayList<String> codes = new ArrayList<>();
            JSONObject track_data = new JSONObject();
            JSONArray codes_array = new JSONArray();
            if (code == null)
                code = getCurrentDevice();
            Logger.v("RTTViewer_" + Activity_Main.class.getSimpleName(), "Device code for show track: " + code, false);

            Commons.DeviceInfo currentDeviceObj = null;
            for (Commons.DeviceInfo obj : devices) {
                if (obj.hide_code.equals(code)) {
                    currentDeviceObj = obj;
                }
            }
            JSONObject jobj = new JSONObject();
            if (currentDeviceObj == null) {
                CustomTools.ShowToast(getApplicationContext(), getString(R.string.no_tracker_selected));
                return;
            }
            try {
                jobj.put("code", currentDeviceObj.GetHideCode());
                String deviceName = currentDeviceObj.GetDeviceName();
                // Unnamed devices are shown by their model
                if (deviceName.equals(""))
                    deviceName = currentDeviceObj.GetModel();
                jobj.put("dev_name", deviceName);
                jobj.put("dev_model", currentDeviceObj.GetModel());
                jobj.put("dev_user", currentDeviceObj.GetUsername());
                jobj.put("no_cache", false);
            } catch (JSONException e) {
                Logger.e("RTTViewer_" + Activity_Main.class.getSimpleName(), "", e, false);
            }
            // Only one device is added here, so the single-track branch below is the one that
            // runs.
            codes_array.put(jobj);
            one_track_clicked = true;
            if (codes_array.length() > 1) {
                SetLoadType(CreateJObject("1", "true", "true",
                        codes_array, "0"));
            } else if (codes_array.length() == 1) {
                SetLoadType(CreateJObject("1", "false", "false",
                        codes_array, "0"));
            } else {
                CustomTools.ShowToast(this, getString(R.string.track_list_empty_error));
            }
        }
    }

    /**
     * The blur layer follows the sheet. It is visible whenever the sheet is not hidden and gone
     * once it hides.
     */
    private void initTrackSelectBehavior() {

        trackSelectCard = findViewById(R.id.track_select_bottom_sheet);
        trackSelectBeavior = BottomSheetBehavior.from(trackSelectCard);
        trackSelectBeavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        trackSelectRV = findViewById(R.id.track_select_bottom_recycler_view);
        trackSelectRV.setLayoutManager(new LinearLayoutManager(this));
        trackAdapter = new TracksAdapter(this, new ArrayList<>(), lastColor);
        trackSelectRV.setAdapter(trackAdapter);
        trackSelectBeavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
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
        trackAdapter.setListener((item, position) -> {
            Logger.i("RTTViewer_" + Activity_Main.class.getSimpleName(), "Item.click", false);
            if (item != null) {
                JSONArray point_info = new JSONArray();
                try {
                    point_info = item.getJSONArray("bbox");
                    // Fit the map to the track's bounding box
                    SpanToBoundingBox(point_info);
                } catch (JSONException e) {
                    Logger.e("RTTViewer_" + Activity_Main.class.getSimpleName(), "", e, false);
                }

                if (trackButton != null) {
                    // Adapter positions are one ahead of track indexes. Position 1 selects track
                    // 0.
                    selectedTrack = position - 1;
                    // Red is used when the item has no "color".
                    int color = Color.RED;
                    try {
                        color = item.getInt("color");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Drawable d = getApplicationContext().getResources().getDrawable(R.drawable.ic_track);
                    // SetCompoundDrawables draws with the bounds already set on the drawable, so
                    // they must be set first.
                    d.setBounds(0, 0, 60, 60);
                    d.setTint(color);
                    trackAdapter.setLastColor(color);
                    trackButton.setCompoundDrawables(null, null, d, null);

                    // The old point marker belongs to the previous selection and is dropped before
                    // listeners are told of the change.
                    clearPointMarkers();
                    if (listener != null) {
                        listener.onChange();
                    }
                }
                blurView.setVisibility(View.GONE);
                trackSelectBeavior.setState(BottomSheetBehavior.STATE_HIDDEN);

            }

        });
    }

    private void showLoadedTracks() {
        // A null or empty track_info shows an error toast instead of the sheet.
        if (track_info != null && track_info.size() > 0) {
            trackAdapter.setTracks(track_info);
            blurView.setVisibility(View.VISIBLE);
            trackSelectBeavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        } else {
            CustomTools.ShowToast(Activity_Main.this, getString(R.string.track_not_loaded_error));
        }

    }

    /**
     * Removes only markers with the id "track_info_point". Other markers, such as "play_point",
     * stay on the map.
     */
    public void clearPointMarkers() {
        for (Overlay obj : mMapView.getOverlays()) {
            if (obj instanceof Marker) {
                Marker tmp = ((Marker) obj);
                if (tmp.getId() != null) {
                    if (obj instanceof Marker && tmp.getId().equals("track_info_point")) {
                        mMapView.getOverlayManager().remove(obj);
                    }
                }
            }
        }
    }

    public void restoreParams() {
        ConstraintLayout.LayoutParams zoomLP = (ConstraintLayout.LayoutParams) zoom_layout.getLayoutParams();
        showBottomNavigationView(bottomNavigation);
        zoomLP.bottomToTop = R.id.bottom_navigation;
    }

    public void moveToMapPosition(GeoPoint position, final DeviceModel info) {

        int pointColorValue = Color.RED;
        if (settings != null) {
            // The stored value is an id, and Activity_Color turns it into a color. Red is used
            // when settings is null.
            int id = settings.getInt("point_color", 1028);
            pointColorValue = Activity_Color.getPointColor(id);
        }
        Marker pointMarker = new Marker(mMapView);
        // At most one "track_info_point" marker is kept, so the old one is removed before this one
        // is added.
        clearPointMarkers();
        pointMarker.setId("track_info_point");
        pointMarker.setPosition(position);

        final Drawable pointDrawable = getResources().getDrawable(R.drawable.ic_navigation);
        // The same color is used as both multiplier and additive term, which tints the icon toward
        // that color.
        LightingColorFilter filter = new LightingColorFilter(pointColorValue, pointColorValue);
        pointDrawable.setColorFilter(filter);

        pointMarker.setIcon(pointDrawable);
        pointMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);


        pointMarker.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker, MapView mapView) {

                try {

                    String markerID = marker.getId();

                    // A click refreshes this device's data and opens the update dialog with the
                    // stored entry as the previous state.
                    if (info != null) {
                        String jsonString = settings.getString("pref_devices_list", "");
                        Commons.GetDeviceData(Activity_Main.this, 1, info.getCode());
                        Commons.DeviceInfo prevInfo = null;
                        for (Commons.DeviceInfo i : devices) {
                            if (i.GetHideCode().equals(info.getCode())) {
                                prevInfo = i;
                            }
                        }

                        Commons.ShowUpdateDeviceInfo(Activity_Main.this, null, prevInfo, info, R.drawable.sh_red, true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }


                // Returning true marks the click as handled, so osmdroid does not open its default
                // info window.
                return true;
            }
        });
        mMapView.getOverlayManager().add(pointMarker);

        // Zooms in to at least level 18 but never zooms out a closer view.
        if (mMapView.getZoomLevelDouble() < 18.0) {
            mMapView.getController().zoomTo(18.0);
        }
        mMapView.getController().animateTo(position);
        mMapView.getController().setCenter(position);
    }

    /**
     * False always hides the points. True shows them only under the label condition below.
     */
    public void showTrackDetail(boolean show) {
        if (show) {
            // Points are shown only while the detail button shows the "clear" label.
            if (detailButton.getText().toString().equals(getString(R.string.track_button_clear))) {
                TrackPath.showPoints(mMapView, true);
            }
        } else {
            TrackPath.showPoints(mMapView, false);
        }
    }

    /**
     * Setting the field to null makes the next playTrack create and add a new marker.
     */
    public void clearPlayTrack() {
        mMapView.getOverlayManager().remove(playTrackMarker);
        playTrackMarker = null;
        mMapView.invalidate();
    }

    /**
     * One "play_point" marker is reused across calls, and only its position and rotation change.
     * Info must be non-null because its azimuth sets the rotation.
     */
    public void playTrack(GeoPoint position, final DeviceModel info, boolean centerMap) {
        if (playTrackMarker == null) {
            playTrackMarker = new Marker(mMapView);
            playTrackMarker.setId("play_point");
            final Drawable pointDrawable = getResources().getDrawable(R.drawable.ic_play_point);
            playTrackMarker.setIcon(pointDrawable);
            playTrackMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
            playTrackMarker.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker, MapView mapView) {
                    return true;
                }

            });
            playTrackMarker.setPosition(position);
            // Turns the clockwise azimuth into osmdroid's counterclockwise marker rotation. An
            // azimuth of 90 gives 270, and 0 gives 360, which is the same as 0.
            playTrackMarker.setRotation(360 - info.getAzimuth());
            mMapView.getOverlayManager().add(playTrackMarker);
        } else {
            playTrackMarker.setPosition(position);
            playTrackMarker.setRotation(360 - info.getAzimuth());
        }
        if (centerMap)
            mMapView.getController().setCenter(position);
    }

    public void setOnDeviceChangeListener(TrackPath.OnDeviceChanged listener) {
        this.listener = listener;
    }

    /**
     * Checks the selected days in trackParams against the startDate/stopDate window. An empty
     * limit string skips the check and returns false, as does the "0000-00-00" marker on both
     * sides. This mutates the hour and minute of the Calendar objects held in
     * trackParams.getDate().
     */
    private boolean isDateInvalid(boolean isCurrentDay) {
        String[] from, to;
        long start = parseStringDate(startDate);
        long stop = parseStringDate(stopDate);
        boolean invalid = false;
        int size = trackParams.getDate().size();

        if (startDate.length() == 0 || stopDate.length() == 0)
            return false;

        if (startDate.contains("0000-00-00") && stopDate.contains("0000-00-00")) {
            invalid = false;
        } else {
            for (Calendar days : trackParams.getDate()) {
                // With several days selected, the day itself is compared rather than the time
                // range. Each day is set to 00:01, the start limit is moved to 00:01 of its day
                // and the stop limit to 23:59 of its day. So any day that shares a calendar day
                // with a limit counts as inside the window.
                if (size > 1) {
                    Calendar c1 = Calendar.getInstance();
                    c1.setTime(new Date(start));
                    c1.set(Calendar.HOUR_OF_DAY, 0);
                    c1.set(Calendar.MINUTE, 1);
                    start = c1.getTimeInMillis();
                    c1.setTime(new Date(stop));
                    c1.set(Calendar.HOUR_OF_DAY, 23);
                    c1.set(Calendar.MINUTE, 59);
                    stop = c1.getTimeInMillis();
                    days.set(Calendar.HOUR_OF_DAY, 0);
                    days.set(Calendar.MINUTE, 1);
                    if (start != 0 && stop != 0) {
                        if (!(days.getTimeInMillis() >= start
                                && days.getTimeInMillis() <= stop)) {
                            invalid = true;
                        }
                    } else if (start != 0 && stop == 0) {
                        if (!(days.getTimeInMillis() >= start)) {
                            invalid = true;
                        }
                    } else if (start == 0 && stop != 0) {
                        if (!(days.getTimeInMillis() <= stop)) {
                            invalid = true;
                        }
                    }

                } else {
                    // With one day selected, both ends of the time range are checked against the
                    // limits as they are. The first check uses the from-time and the second uses
                    // the to-time. TimeFrom and timeTo must be "HH:mm", otherwise parseInt or the
                    // index throws.
                    from = trackParams.getTimeFrom().split(":");
                    to = trackParams.getTimeTo().split(":");

                    days.set(Calendar.HOUR_OF_DAY, Integer.parseInt(from[0]));
                    days.set(Calendar.MINUTE, Integer.parseInt(from[1]));
                    if (start != 0 && stop != 0) {
                        if (days.getTimeInMillis() < start || days.getTimeInMillis() > stop) {
                            invalid = true;
                        }
                    } else if (start != 0 && stop == 0) {
                        if (days.getTimeInMillis() < start) {
                            invalid = true;
                        }
                    } else if (start == 0 && stop != 0) {
                        if (days.getTimeInMillis() > stop) {
                            invalid = true;
                        }
                    }

                    days.set(Calendar.HOUR_OF_DAY, Integer.parseInt(to[0]));
                    days.set(Calendar.MINUTE, Integer.parseInt(to[1]));
                    if (start != 0 && stop != 0) {
                        if (!(days.getTimeInMillis() >= start
                                && days.getTimeInMillis() <= stop)) {
                            invalid = true;
                        }
                    } else if (start != 0 && stop == 0) {
                        if (!(days.getTimeInMillis() >= start)) {
                            invalid = true;
                        }
                    } else if (start == 0 && stop != 0) {
                        if (!(days.getTimeInMillis() <= stop)) {
                            invalid = true;
                        }
                    }
                }
            }
        }
        // IsCurrentDay only picks which message is shown. The result is the same either way.
        if (invalid) {
            if (isCurrentDay)
                CustomTools.ShowToast(getApplicationContext(), getString(R.string.invalid_date_period1, startDate, stopDate));
            else
                CustomTools.ShowToast(getApplicationContext(), getString(R.string.invalid_date_period, startDate, stopDate));
        }
        return invalid;
    }

    /**
     * Builds trackParams only when there are none yet. Today is moved into the link window: a date
     * after the end becomes the end, and a date before the start becomes the start. A missing side
     * leaves today unbounded in that direction.
     */
    private void setTrackParams() {
        if (trackParams == null) {
            trackParams = new TrackPath.TrackParams();

            List<Calendar> currentDate = new ArrayList<>();

            if (startDate.contains("0000-00-00") && stopDate.contains("0000-00-00")) {
                currentDate.add(Calendar.getInstance());
                trackParams.setDate(currentDate);
            } else {
                long start = parseStringDate(startDate);
                long end = parseStringDate(stopDate);
                if (start != 0 && end != 0) {
                    Calendar current = Calendar.getInstance();
                    if (current.getTimeInMillis() < start) {
                        current.setTime(new Date(start));
                    } else if (current.getTimeInMillis() > end) {
                        current.setTime(new Date(end));
                    }
                    currentDate.add(current);
                    trackParams.setDate(currentDate);
                } else if (start != 0 && end == 0) {
                    Calendar current = Calendar.getInstance();
                    if (current.getTimeInMillis() < start) {
                        current.setTime(new Date(start));
                    }
                    currentDate.add(current);
                    trackParams.setDate(currentDate);
                } else if (end != 0 && start == 0) {
                    Calendar current = Calendar.getInstance();
                    if (current.getTimeInMillis() > end) {
                        current.setTime(new Date(end));
                    }
                    currentDate.add(current);
                    trackParams.setDate(currentDate);
                }
            }

        }
        // The clone is taken before the data-date request, whose callback changes trackParams.
        oldParams = (TrackPath.TrackParams) trackParams.clone();
        getDatesWithData(List.of(getCurrentDevice()));
    }

    /**
     * The progress bar is shown until the callback returns. A null list keeps the current data
     * dates, and the bar is hidden in both cases.
     */
    private void getDatesWithData(List<String> hideCodes) {
        paramDialogProgress.setVisibility(View.VISIBLE);
        TrackPath.getDates(getApplicationContext(), hideCodes, list -> {
            if (list != null) {
                trackParams.setDataDate(list);
                if (trackDayDecorator != null) {
                    trackDayDecorator.setDates(trackParams.getDataDate());
                }
            }
            if (paramDialogProgress != null)
                paramDialogProgress.setVisibility(View.GONE);
        });
    }

    // Окно расширенных настроек трэка
    private void initParamsDialogLayout(View dialogLayout, View.OnClickListener saveTrackParamsListener, boolean dark) {
        RadioGroup rgroup = dialogLayout.findViewById(R.id.period_group);
        RadioButton rbuttonDate = dialogLayout.findViewById(R.id.period_btn);
        RadioButton rbuttonMultiple = dialogLayout.findViewById(R.id.multipe_btn);
        ImageView clearButton = dialogLayout.findViewById(R.id.m_date_clear_button);
        // Period 1 means one continuous range. Any other value means a list of separate days, and
        // only that mode shows the clear button.
        if(trackParams.getPeriod() == 1) {
            rbuttonDate.setChecked(true);
            clearButton.setVisibility(View.GONE);
        } else {
            rbuttonMultiple.setChecked(true);
            clearButton.setVisibility(View.VISIBLE);
        }
        TextView dateText = dialogLayout.findViewById(R.id.date_text);
        //  Дата для трэка
        dateText.setText(trackParams.getPeriod() == 1 ? trackParams.getDateToInterval() : trackParams.getDateToString());
        rgroup.setOnCheckedChangeListener((radioGroup, i) -> {
            if(i == R.id.period_btn) {
                trackParams.setPeriod(1);
                String currVal = dateText.getText().toString();
                // Switching mode only swaps the visible separator, "-" for a range and "..." for
                // separate days, so "A-B" becomes "A...B". The stored dates stay as they are.
                currVal = currVal.replace("...","-");
                dateText.setText(currVal);
                clearButton.setVisibility(View.GONE);
            } else {
                trackParams.setPeriod(2);
                String currVal = dateText.getText().toString();
                currVal = currVal.replace("-", "...");
                dateText.setText(currVal);
                clearButton.setVisibility(View.VISIBLE);
            }
        });
        clearButton.setOnClickListener((view) -> {
            MaterialAlertDialogBuilder m = new MaterialAlertDialogBuilder(Activity_Main.this)
                    .setTitle(R.string.warning_title)
                    .setMessage(R.string.clear_selected_dates)
                    .setPositiveButton(R.string.yes, (dialogInterface, which) -> {
                        // Clearing leaves one entry, today, rather than an empty list.
                        // firstDateSelected makes the next multiple-mode pick start a fresh list,
                        // so this placeholder day is dropped instead of kept.
                        trackParams.setDate(List.of(Calendar.getInstance()));
                        dateText.setText(trackParams.getDateToString());
                        firstDateSelected = true;
                    })
                    .setNegativeButton(R.string.no, null);
            m.show();

        });
        Button trackSave = dialogLayout.findViewById(R.id.save_track_button);
        trackSave.setOnClickListener(saveTrackParamsListener);
        TextView timeFrom = dialogLayout.findViewById(R.id.track_time_from);
        TextView timeTo = dialogLayout.findViewById(R.id.track_time_to);
        timeFrom.setText(getString(R.string.track_time_from_hint) + " " + trackParams.getTimeFrom());
        timeTo.setText(getString(R.string.track_time_to_hint) + " " + trackParams.getTimeTo());

        View.OnClickListener timeListener = view -> {
            Calendar.getInstance();
            // A start or end time only applies to a single day. With more than one date the picker
            // is not opened and only a toast is shown.
            if(trackParams.getDate().size() > 1)
                CustomTools.ShowToast(getApplicationContext(), getString(R.string.time_picker_warning));
            else {
                int timeFromHour = 0;
                int timeFromMinute = 0;
                if (view.getId() == R.id.track_time_from) {
                    String curr = timeFrom.getText().toString();
                    if (!curr.equals("")) {
                        // The label text is the hint, a space, then "HH:MM", and the time is read
                        // from the second space-separated word. This holds only while the hint is
                        // a single word. Otherwise the parse throws NumberFormatException and the
                        // fallback below is used.
                        String[] time = curr.split(" ")[1].split(":");
                        try {
                            timeFromHour = Integer.valueOf(time[0]);
                            timeFromMinute = Integer.valueOf(time[1]);
                        } catch (NumberFormatException e) {
                            // An unreadable start time falls back to 00:00.
                            timeFromHour = 0;
                            timeFromMinute = 0;
                        }
                    }
                }
                int timeToHour = 0;
                int timeToMinute = 0;
                if (view.getId() == R.id.track_time_to) {
                    String curr = timeTo.getText().toString();
                    if (!curr.equals("")) {
                        String[] time = curr.split(" ")[1].split(":");
                        try {
                            timeToHour = Integer.valueOf(time[0]);
                            timeToMinute = Integer.valueOf(time[1]);
                        } catch (NumberFormatException e) {
                            // An unreadable end time falls back to 23:59, so the default covers
                            // the whole day.
                            timeToHour = 23;
                            timeToMinute = 59;
                        }
                    }
                }
                // Only the pair parsed for the clicked field reaches the picker; the other pair
                // stays at 0 and is never used.
                try {
                    timePicker = new MaterialTimePicker.Builder()
                            .setTimeFormat(TimeFormat.CLOCK_24H)
                            .setInputMode(MaterialTimePicker.INPUT_MODE_CLOCK)
                            .setTitleText(getString(R.string.param_last_update_time))
                            .setHour(view.getId() == R.id.track_time_from ? timeFromHour : timeToHour)
                            .setMinute(view.getId() == R.id.track_time_from ? timeFromMinute : timeToMinute)
                            .build();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    timePicker = new MaterialTimePicker.Builder()
                            .setTimeFormat(TimeFormat.CLOCK_24H)
                            .setInputMode(MaterialTimePicker.INPUT_MODE_CLOCK)
                            .setTitleText(getString(R.string.param_last_update_time))
                            .build();
                }

                // One handler serves both fields and branches on the captured view. Times are
                // stored zero-padded, e.g. hour 7 and minute 5 give "07:05", the same form the
                // labels are parsed from.
                View.OnClickListener tlis = viewClick -> {
                    if (view.getId() == R.id.track_time_from) {
                        timeFrom.setText(getString(R.string.track_time_from_hint) + " " + String.format("%02d", timePicker.getHour()) + ":" + String.format("%02d",timePicker.getMinute()));
                        trackParams.setTimeFrom(String.format("%02d", timePicker.getHour()) + ":" + String.format("%02d",timePicker.getMinute()));
                    }
                    if (view.getId() == R.id.track_time_to) {
                        timeTo.setText(getString(R.string.track_time_to_hint) + " " + String.format("%02d", timePicker.getHour()) + ":" + String.format("%02d",timePicker.getMinute()));
                        trackParams.setTimeTo(String.format("%02d", timePicker.getHour()) + ":" + String.format("%02d",timePicker.getMinute()));
                    }
                    // The save button follows isDateInvalid after every time change.
                    if(isDateInvalid(false)) {
                        trackSave.setEnabled(false);
                    } else {
                        trackSave.setEnabled(true);
                    }
                };
                if (timePicker != null) {
                    timePicker.addOnPositiveButtonClickListener(tlis);
                    timePicker.show(getSupportFragmentManager(), "TIME_PICKER");
                }
            }
        };
        timeFrom.setOnClickListener(timeListener);
        timeTo.setOnClickListener(timeListener);

        SeekBar trackZoom = dialogLayout.findViewById(R.id.zoom_seekbar);
        trackZoom.setProgress(trackParams.getZoomTrack());
        TextView zoomValue = dialogLayout.findViewById(R.id.zoom_text);
        TextView zoomText = dialogLayout.findViewById(R.id.zoom_label);
        zoomValue.setText(String.valueOf(trackZoom.getProgress()));
        trackZoom.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                zoomValue.setText(String.valueOf(i));
                trackParams.setZoomTrack(i);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        MaterialCheckBox sameColor = dialogLayout.findViewById(R.id.color_checkbox);
        MaterialCheckBox sameMove = dialogLayout.findViewById(R.id.move_checkbox);
        sameColor.setChecked(trackParams.isColorTrack());
        // The same-colour option is greyed (#868686) and disabled when more than one date is
        // chosen. Its checked state still comes from trackParams.
        if(trackParams.getDate().size() > 1) {
            sameColor.setEnabled(false);
            sameColor.setTextColor(Color.parseColor("#868686"));
            sameColor.setButtonTintList(ColorStateList.valueOf(Color.parseColor("#868686")));
        }
        // The mask drops the alpha byte, so a colour 0xFF1F1F1F is logged as "#1F1F1F".
        Logger.d("RTTViewer_Activity_Main","Material check box default color = "+String.format("#%06X", 0xFFFFFF & sameColor.getCurrentTextColor()),false);
        sameColor.setOnCheckedChangeListener((compoundButton, checked) -> {
            trackParams.setColorTrack(checked);
        });
        sameMove.setChecked(trackParams.isMoveTrack());
        // The zoom bar is active only while move tracking is on. This start state must match the
        // sameMove listener below.
        if(sameMove.isChecked()) {
            trackZoom.setEnabled(true);
            if(!dark) {
                zoomValue.setTextColor(getApplicationContext().getResources().getColor(R.color.color_text));
                zoomText.setTextColor(getApplicationContext().getResources().getColor((R.color.color_text)));
            } else {
                zoomValue.setTextColor(Color.parseColor("#FFFFFF"));
                zoomText.setTextColor(Color.parseColor("#FFFFFF"));
            }
        } else {
            trackZoom.setEnabled(false);
            zoomValue.setTextColor(Color.parseColor("#868686"));
            zoomText.setTextColor(Color.parseColor("#868686"));
        }
        dateText.setOnClickListener((view) -> {
            // Only tarifType 3 may open the date calendar; other tariffs get a toast.
            if (tarifType == 3) {
                if(rbuttonDate.isChecked()) {
                    Pair<Long, Long> currSelection;
                    List<Calendar> currDates = trackParams.getDate();
                    // The calendar preselects the first to last stored date. With no dates, both
                    // ends are the current time.
                    if(currDates.size() != 0)
                        currSelection = new Pair<>(currDates.get(0).getTimeInMillis(), currDates.get(currDates.size() - 1).getTimeInMillis());
                    else
                        currSelection = new Pair<>(System.currentTimeMillis(), System.currentTimeMillis());
                    // The range decorator is created once and then only gets fresh data dates.
                    // Multiple mode builds a new one on every click.
                    if (trackDayDecorator == null) {
                        trackDayDecorator = new TrackDayDecorator(this, trackParams.getDataDate());
                    } else {
                        trackDayDecorator.setDates(trackParams.getDataDate());
                    }
                    Commons.setCalendar(this, currSelection, getSupportFragmentManager(), (selection) -> {
                        List<Calendar> dates = new ArrayList<>();
                        Calendar date1 = Calendar.getInstance();
                        date1.setTime(new Date((long) selection.first));
                        dates.add(date1);
                        // Range mode stores only the two ends, not every day between. When both
                        // ends are the same instant it stores a single date, which is what
                        // re-enables the same-colour option below.
                        if(selection.second.longValue() != selection.first.longValue()) {
                            Calendar date2 = Calendar.getInstance();
                            date2.setTime(new Date((long) selection.second));
                            dates.add(date2);
                        }
                        trackParams.setDate(dates);
                        if (isDateInvalid(false)) {
                            trackParamSaveButton.setEnabled(false);
                        } else {
                            trackParamSaveButton.setEnabled(true);
                        }
                        dateText.setText(trackParams.getPeriod() == 1 ? trackParams.getDateToInterval() : trackParams.getDateToString());
                        // The same-colour option is enabled again only for exactly one date.
                        if(dates.size() == 1) {
                            sameColor.setEnabled(true);
                            sameColor.setTextColor(getApplicationContext().getResources().getColor(R.color.color_text));
                            sameColor.setButtonTintList(ColorStateList.valueOf(getApplicationContext().getResources().getColor(R.color.color_text)));
                        } else {
                            sameColor.setEnabled(false);
                            sameColor.setTextColor(Color.parseColor("#868686"));
                            sameColor.setButtonTintList(ColorStateList.valueOf(Color.parseColor("#868686")));
                        }
                    }, trackDayDecorator);
                }
                if(rbuttonMultiple.isChecked()) {
                    String label = getString(R.string.param_last_update_date) + ": ";
                    List<Calendar> dates = trackParams.getDate();
                    String dateStrings = label + trackParams.getDateToString();
                    List<Calendar> allowedDates = trackParams.getDataDate();
                    TrackDayDecorator tracksDayDecorator = new TrackDayDecorator(this, allowedDates);
                    // Right after a clear, the placeholder day is not shown as selected in the
                    // calendar.
                    if(!firstDateSelected) {
                        tracksDayDecorator.setSelectedDates(dates);
                    }
                    Commons.setCalendar(this, dateStrings, getSupportFragmentManager(),  tracksDayDecorator, (selection) -> {
                        // In multiple mode each pick adds one day to the current list. After a
                        // clear the list is started anew, so only the picked day remains.
                        List<Calendar> curDates = trackParams.getDate();
                        if(firstDateSelected) {
                            curDates = new ArrayList<>();
                            firstDateSelected = false;
                        }
                        Calendar date = Calendar.getInstance();
                        date.setTime(new Date(selection));
                        curDates.add(date);
                        // The list is kept sorted, so the first and last entries are the earliest
                        // and latest days. The range preselection in range mode depends on this
                        // order.
                        Collections.sort(curDates);
                        trackParams.setDate(curDates);
                        dateText.setText(trackParams.getDateToString());
                        if(curDates.size() == 1) {
                            sameColor.setEnabled(true);
                            sameColor.setTextColor(getApplicationContext().getResources().getColor(R.color.color_text));
                            sameColor.setButtonTintList(ColorStateList.valueOf(getApplicationContext().getResources().getColor(R.color.color_text)));
                        } else {
                            sameColor.setEnabled(false);
                            sameColor.setTextColor(Color.parseColor("#868686"));
                            sameColor.setButtonTintList(ColorStateList.valueOf(Color.parseColor("#868686")));
                        }
                    });
                }
            } else {
                CustomTools.ShowToast(getApplicationContext(), getString(R.string.material_calendar_tarif));
            }
        });
        sameMove.setOnCheckedChangeListener((compoundButton, checked) -> {
            if(checked) {
                trackZoom.setEnabled(true);
                if(!dark) {
                    zoomValue.setTextColor(getApplicationContext().getResources().getColor(R.color.color_text));
                    zoomText.setTextColor(getApplicationContext().getResources().getColor((R.color.color_text)));
                } else {
                    zoomValue.setTextColor(Color.parseColor("#FFFFFF"));
                    zoomText.setTextColor(Color.parseColor("#FFFFFF"));
                }
            } else {
                trackZoom.setEnabled(false);
                zoomValue.setTextColor(Color.parseColor("#868686"));
                zoomText.setTextColor(Color.parseColor("#868686"));
            }
            trackParams.setMoveTrack(checked);
        });
        CheckBox parkCheck = dialogLayout.findViewById(R.id.parking_checkbox);
        TextView parkText = dialogLayout.findViewById(R.id.park_time_text);
        SeekBar parkMin = dialogLayout.findViewById(R.id.park_seekbar);
        TextView parkTurnOffText = dialogLayout.findViewById(R.id.park_timeoff_text);
        SeekBar parkTurnOff = dialogLayout.findViewById(R.id.turnoff_seekbar);
        RadioGroup pgroup = dialogLayout.findViewById(R.id.type_group);
        RadioButton pManButton = dialogLayout.findViewById(R.id.man_btn);
        RadioButton pCarButton = dialogLayout.findViewById(R.id.car_btn);
        TextView pManCar = dialogLayout.findViewById(R.id.type_label);
        // The seekbar listeners are attached after these initial values. A stored value below the
        // minimum is therefore shown unclamped until the bar is moved.
        parkMin.setProgress(trackParams.getTimePark());
        parkTurnOff.setProgress(trackParams.getTimeShutdown());
        parkText.setText(getString(R.string.track_params_stop_time, String.valueOf(parkMin.getProgress())));
        parkTurnOffText.setText(getString(R.string.track_params_turn_time, String.valueOf(parkTurnOff.getProgress())));
        parkMin.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // The stop time has a minimum of 1. setProgress(1) calls this listener again with
                // 1, so the label and value are taken from getProgress() rather than i.
                if (i < 1) {
                    parkMin.setProgress(1);
                }
                parkText.setText(getString(R.string.track_params_stop_time, String.valueOf(parkMin.getProgress())));
                trackParams.setTimePark(parkMin.getProgress());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        parkTurnOff.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // The shutdown time has a minimum of 5 and is clamped the same way as the stop
                // time.
                if (i < 5) {
                    parkTurnOff.setProgress(5);
                }
                parkTurnOffText.setText(getString(R.string.track_params_turn_time, String.valueOf(parkTurnOff.getProgress())));
                trackParams.setTimeShutdown(parkTurnOff.getProgress());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        parkCheck.setChecked(trackParams.isParkTrack());
        // The start state of the parking controls must match the parkCheck listener below.
        if (parkCheck.isChecked()) {
            parkTurnOffText.setTextColor(getResources().getColor(R.color.color_text));
            parkText.setTextColor(getResources().getColor(R.color.color_text));
            parkTurnOff.setEnabled(true);
            parkMin.setEnabled(true);
            pManButton.setEnabled(true);
            pCarButton.setEnabled(true);
            pManCar.setTextColor(getResources().getColor(R.color.color_text));
            pCarButton.setTextColor(getResources().getColor(R.color.color_text));
            pManButton.setTextColor(getResources().getColor(R.color.color_text));
            pManButton.setButtonTintList(ColorStateList.valueOf(getResources().getColor((R.color.color_text))));
            pCarButton.setButtonTintList(ColorStateList.valueOf(getResources().getColor((R.color.color_text))));
        } else {
            parkTurnOffText.setTextColor(Color.parseColor("#868686"));
            parkText.setTextColor(Color.parseColor("#868686"));
            parkTurnOff.setEnabled(false);
            parkMin.setEnabled(false);
            pManButton.setEnabled(false);
            pCarButton.setEnabled(false);
            pManCar.setTextColor(Color.parseColor("#868686"));
            pCarButton.setTextColor(Color.parseColor("#868686"));
            pManButton.setTextColor(Color.parseColor("#868686"));
            pManButton.setButtonTintList(ColorStateList.valueOf((Color.parseColor("#868686"))));
            pCarButton.setButtonTintList(ColorStateList.valueOf((Color.parseColor("#868686"))));
        }
        parkCheck.setOnCheckedChangeListener((compoundButton, checked) -> {
            if (checked) {
                parkTurnOffText.setTextColor(getResources().getColor(R.color.color_text));
                parkText.setTextColor(getResources().getColor(R.color.color_text));
                parkTurnOff.setEnabled(true);
                parkMin.setEnabled(true);
                pManButton.setEnabled(true);
                pCarButton.setEnabled(true);
                pManCar.setTextColor(getResources().getColor(R.color.color_text));
                pCarButton.setTextColor(getResources().getColor(R.color.color_text));
                pManButton.setTextColor(getResources().getColor(R.color.color_text));
                pManButton.setButtonTintList(ColorStateList.valueOf(getResources().getColor((R.color.color_text))));
                pCarButton.setButtonTintList(ColorStateList.valueOf(getResources().getColor((R.color.color_text))));
            } else {
                parkTurnOffText.setTextColor(Color.parseColor("#868686"));
                parkText.setTextColor(Color.parseColor("#868686"));
                parkTurnOff.setEnabled(false);
                parkMin.setEnabled(false);
                pManButton.setEnabled(false);
                pCarButton.setEnabled(false);
                pManCar.setTextColor(Color.parseColor("#868686"));
                pCarButton.setTextColor(Color.parseColor("#868686"));
                pManButton.setTextColor(Color.parseColor("#868686"));
                pManButton.setButtonTintList(ColorStateList.valueOf((Color.parseColor("#868686"))));
                pCarButton.setButtonTintList(ColorStateList.valueOf((Color.parseColor("#868686"))));
            }
            trackParams.setParkTrack(checked);
        });
        // Type 1 selects the man button and any other value selects car. The listener only ever
        // writes 1 or 2.
        if (trackParams.getTypeMove() == 1) {
            pManButton.setChecked(true);
        } else {
            pCarButton.setChecked(true);
        }
        pgroup.setOnCheckedChangeListener((radioGroup, i) -> {
            if (i == R.id.man_btn) {
                trackParams.setTypeMove(1);
            }
            if (i == R.id.car_btn) {
                trackParams.setTypeMove(2);
            }
        });
        CheckBox sameSpeed = dialogLayout.findViewById(R.id.ignore_checkbox);
        CheckBox passEnter = dialogLayout.findViewById(R.id.filter_checkbox);
        CheckBox smoothPart = dialogLayout.findViewById(R.id.scale_checkbox);
        SeekBar smoothSeek = dialogLayout.findViewById(R.id.scale_seekbar);
        sameSpeed.setChecked(trackParams.isIgnoreCoords());
        sameSpeed.setOnCheckedChangeListener((compoundButton, checked) -> trackParams.setIgnoreCoords(checked));
        passEnter.setChecked(trackParams.isFilterTrack());
        passEnter.setOnCheckedChangeListener((compoundButton, checked) -> trackParams.setFilterTrack(checked));
        smoothPart.setChecked(trackParams.isSmoothTrack());
        if (smoothPart.isChecked()) {
            smoothSeek.setEnabled(true);
        } else {
            smoothSeek.setEnabled(false);
        }
        smoothPart.setOnCheckedChangeListener((compoundButton, checked) -> {
            if (checked) {
                smoothSeek.setEnabled(true);
            } else {
                smoothSeek.setEnabled(false);
            }
            trackParams.setSmoothTrack(checked);
        });
        smoothSeek.setProgress(trackParams.getSmoothValue());
        // The smoothing checkbox label shows the current seekbar value.
        smoothPart.setText(getString(R.string.track_params_type_scale, String.valueOf(smoothSeek.getProgress())));
        smoothSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                smoothPart.setText(getString(R.string.track_params_type_scale, String.valueOf(i)));
                trackParams.setSmoothValue(i);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    // количество трекеров без учёта групп
    private int getTrackersCount(List<Tracker> trackers) {
        int size = 0;
        // размер с учетом группы
        if (trackers != null) {
            for (Tracker tracker : trackers) {
                if (tracker.getItemType() != Tracker.ItemType.GROUP)
                    ++size;
            }
        }
        return size;
    }

    /**
     * Builds the sheet hidden and wires every control so that a change writes straight into
     * trackParams. The save button is enabled only while isDateInvalid(false) returns false after
     * a date or time change.
     */
    private void initTrackParamsDialog() {
        initTrackParams();
        tracksParamSheet = findViewById(R.id.track_params_bottom_sheet);
        tracksParamsBehavior = BottomSheetBehavior.from(tracksParamSheet);
        // The sheet starts hidden, and dialog mode is off until it is opened.
        tracksParamsBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        trackerPathViewModel.setParamDialogMode(false);
        tracksParamsBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {

                // The blur overlay follows the sheet: hidden removes it, and every other state,
                // including dragging and collapsed, shows it.
                if (newState == BottomSheetBehavior.STATE_HIDDEN && blurView.getVisibility() == View.VISIBLE) {
                    blurView.setVisibility(View.GONE);
                } else {
                    if (newState != BottomSheetBehavior.STATE_HIDDEN)
                        blurView.setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {

            }
        });

        tabParamsLayout = findViewById(R.id.track_params_tab_layout);
        // Tabs are added before the listener is registered, so the automatic selection of the
        // first tab does not run it. showScroll and the other panes are only looked up further
        // down and are still null at that point.
        tabParamsLayout.removeAllTabs();
        tabParamsLayout.addTab(tabParamsLayout.newTab().setId(1).setText(getString(R.string.tab_page_show)));
        tabParamsLayout.addTab(tabParamsLayout.newTab().setId(2).setText(getString(R.string.tab_page_filter)));
        tabParamsLayout.addTab(tabParamsLayout.newTab().setId(3).setText(getString(R.string.tracker_settings)));
        tabParamsLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tab ids 1, 2 and 3 map to the show, filter and settings panes; any other id
                // falls to the settings pane.
                if (tab.getId() == 1) {
                    showScroll.setVisibility(View.VISIBLE);
                    filterScroll.setVisibility(View.GONE);
                    paramsScroll.setVisibility(View.GONE);
                } else if (tab.getId() == 2) {
                    showScroll.setVisibility(View.GONE);
                    filterScroll.setVisibility(View.VISIBLE);
                    paramsScroll.setVisibility(View.GONE);
                } else {
                    showScroll.setVisibility(View.GONE);
                    filterScroll.setVisibility(View.GONE);
                    paramsScroll.setVisibility(View.VISIBLE);
                }

                // Picking a tab while the sheet is collapsed expands it, so the chosen pane is
                // visible.
                if (tracksParamsBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
                    blurView.setVisibility(View.VISIBLE);
                    tracksParamsBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        trackerLayout = findViewById(R.id.t_track_params_tracker_layout);
        trackerLayout.setOnClickListener(view -> {
            hideTrackParamsDialog();
            CreateMultiList(true);
        });
        showScroll = findViewById(R.id.track_params_scroll);
        filterScroll = findViewById(R.id.track_params_scroll_fiter);
        paramsScroll = findViewById(R.id.track_params_scroll_settings);
        deviceCountText = findViewById(R.id.t_tracker_count);
        cacheCheck = findViewById(R.id.t_cache_check_dlg);
        cacheFolderText = findViewById(R.id.t_folder_text);
        totalSizeText = findViewById(R.id.t_total_size_text);
        currentSizeText = findViewById(R.id.t_current_size_text);
        currentTrackerText = findViewById(R.id.t_tracker_title);
        trackerText = findViewById(R.id.t_tracker_text);
        deleteAllCache = findViewById(R.id.t_clear_total_button);
        deleteCurrentCache = findViewById(R.id.t_clear_current_button);
        trackParamRadioGroup = findViewById(R.id.t_period_group);
        periodRadio = findViewById(R.id.t_period_btn);
        multiRadio = findViewById(R.id.t_multipe_btn);
        trackParamDateText = findViewById(R.id.t_date_text);
        trackParamClearDate = findViewById(R.id.t_multiply_date_clear_button);
        // Period 1 is a date range and period 2 is a set of separate dates. The shown text swaps
        // its separator to match, "..." for separate dates and "-" for a range, and only separate
        // dates can be cleared.
        trackParamRadioGroup.setOnCheckedChangeListener((radioGroup, i) -> {

            if (i == R.id.t_period_btn) {
                trackParams.setPeriod(1);
                trackParamDateText.setText(trackParamDateText.getText().toString().replace("...", "-"));
                trackParamClearDate.setVisibility(View.GONE);
            } else {
                trackParams.setPeriod(2);
                trackParamDateText.setText(trackParamDateText.getText().toString().replace("-", "..."));
                trackParamClearDate.setVisibility(View.VISIBLE);
            }

        });
        trackParamClearDate.setOnClickListener(view -> new MaterialAlertDialogBuilder(Activity_Main.this)
                .setTitle(R.string.warning_title)
                .setMessage(R.string.clear_selected_dates)
                .setPositiveButton(R.string.yes, (dialogInterface, i) -> {
                    // Clearing leaves a single date, today, rather than an empty list. The code
                    // reading the list, such as the range lookup below, expects at least one
                    // entry.
                    trackParams.setDate(List.of(Calendar.getInstance()));
                    trackParamDateText.setText(trackParams.getDateToString());
                    firstDateSelected = true;
                })
                .setNegativeButton(R.string.no, null)
                .show());

        trackParamSaveButton = findViewById(R.id.track_params_save_track_button);
        Button trackParamCancelButton = findViewById(R.id.track_params_cancel_track_button);

        if (trackParamCancelButton != null)
            trackParamCancelButton.setOnClickListener(view -> {
                // The observer is removed before the selection is set to null, so it does not run
                // on that null value.
                trackParams = oldParams;
                trackerPathViewModel.getSelectedTrackersForPath().removeObserver(paramsObserver);
                trackerPathViewModel.getSelectedTrackersForPath().setValue(null);
                hideTrackParamsDialog();
                trackerPathViewModel.setParamDialogMode(false);
            });

        trackParamFromTime = findViewById(R.id.t_track_time_from);
        trackParamToTime = findViewById(R.id.t_track_time_to);

        View.OnClickListener onTimeClickListener = view -> {

            // A from/to time applies only to a single day; with more than one date selected, the
            // picker is refused.
            if (trackParams.getDate().size() > 1) {
                CustomTools.ShowToast(getApplicationContext(), getString(R.string.time_picker_warning));
                return;
            }

            View.OnClickListener onTimeAcceptListener = view1 -> {
                // Zero-pads both fields; hour 7 and minute 5 give "07:05".
                String timeVar = (timePicker.getHour() < 10 ? "0" : "") + timePicker.getHour() + ":" + (timePicker.getMinute() < 10 ? "0" : "") + timePicker.getMinute();
                if (view.getId() == R.id.t_track_time_from) {
                    trackParamFromTime.setText(getString(R.string.track_time_from_hint) + " " + timeVar);
                    trackParams.setTimeFrom(timeVar);
                }
                if (view.getId() == R.id.t_track_time_to) {
                    trackParamToTime.setText(getString(R.string.track_time_to_hint) + " " + timeVar);
                    trackParams.setTimeTo(timeVar);
                }
                if (isDateInvalid(false)) {
                    trackParamSaveButton.setEnabled(false);
                } else {
                    trackParamSaveButton.setEnabled(true);
                }
            };
            // Defaults used when the field is empty: 00:00 for the start time.
            int hour = 0, minute = 0;
            if (view.getId() == R.id.t_track_time_from) {
                String lastTimeStart = trackParamFromTime.getText().toString();
                if (!lastTimeStart.equals("")) {
                    // The field reads "<hint> HH:mm"; the token after the first space is split
                    // into hour and minute. A non-numeric value falls back to 00:00.
                    String[] timeSplit = lastTimeStart.split(" ")[1].split(":");
                    try {
                        hour = Integer.valueOf(timeSplit[0]);
                        minute = Integer.valueOf(timeSplit[1]);
                    } catch (NumberFormatException e) {
                        hour = 0;
                        minute = 0;
                    }
                }
            }
            if (view.getId() == R.id.t_track_time_to) {
                String lastTimeStart = trackParamToTime.getText().toString();
                if (!lastTimeStart.equals("")) {
                    String[] timeSplit = lastTimeStart.split(" ")[1].split(":");
                    // For the end time, unparsable text falls back to 23:59, the last minute of
                    // the day.
                    minute = 59;
                    try {
                        hour = Integer.valueOf(timeSplit[0]);
                        minute = Integer.valueOf(timeSplit[1]);
                    } catch (NumberFormatException e) {
                        hour = 23;
                        minute = 59;
                    }

                }
            }
            // If presetting the hour and minute throws, the picker is built again without a preset
            // time, so it still opens.
            try {
                timePicker = new MaterialTimePicker.Builder()
                        .setTimeFormat(TimeFormat.CLOCK_24H)
                        .setInputMode(MaterialTimePicker.INPUT_MODE_CLOCK)
                        .setTitleText(getString(R.string.param_last_update_time))
                        .setHour(hour)
                        .setMinute(minute)
                        .build();
            } catch (NullPointerException e) {
                e.printStackTrace();
                timePicker = new MaterialTimePicker.Builder()
                        .setTimeFormat(TimeFormat.CLOCK_24H)
                        .setInputMode(MaterialTimePicker.INPUT_MODE_CLOCK)
                        .setTitleText(getString(R.string.param_last_update_time))
                        .build();
            }

            if (timePicker != null) {
                timePicker.addOnPositiveButtonClickListener(onTimeAcceptListener);
                timePicker.show(getSupportFragmentManager(), "TIME_PICKER");
            }

        };

        trackParamFromTime.setOnClickListener(onTimeClickListener);
        trackParamToTime.setOnClickListener(onTimeClickListener);


        zoomSeek = findViewById(R.id.t_zoom_seekbar);
        zoomText = findViewById(R.id.t_zoom_text);
        zoomLabel = findViewById(R.id.t_zoom_label);
        zoomSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                zoomText.setText(String.valueOf(i));
                trackParams.setZoomTrack(i);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        trackParamColorTrackCheck = findViewById(R.id.t_color_checkbox);
        trackParamMoveTrackCheck = findViewById(R.id.t_move_checkbox);
        trackParamDateText.setOnClickListener(view -> {
            // Only tariff type 3 may change dates.
            if (tarifType == 3) {
                if (periodRadio.isChecked()) {
                    List<Calendar> calendarList = trackParams.getDate();
                    // In range mode, the calendar opens on the first and last stored dates. The
                    // dates are sorted when added, so these are the range bounds. An empty list
                    // opens on today for both ends.
                    Pair<Long, Long> dateRange = calendarList.size() != 0 ? new Pair<>(calendarList.get(0).getTimeInMillis(), calendarList.get(calendarList.size() - 1).getTimeInMillis()) : new Pair<>(System.currentTimeMillis(), System.currentTimeMillis());
                    Commons.setCalendar(Activity_Main.this, dateRange, getSupportFragmentManager(), selectedDates -> {
                        List<Calendar> dates = new ArrayList<>();
                        Calendar date1 = Calendar.getInstance();
                        date1.setTime(new Date(selectedDates.first));
                        dates.add(date1);
                        // A range whose start equals its end is stored as one date, not two.
                        if (!(selectedDates.second.equals(selectedDates.first))) {
                            Calendar date2 = Calendar.getInstance();
                            date2.setTime(new Date(selectedDates.second));
                            dates.add(date2);
                        }
                        trackParams.setDate(dates);
                        if (isDateInvalid(false)) {
                            trackParamSaveButton.setEnabled(false);
                        } else {
                            trackParamSaveButton.setEnabled(true);
                        }
                        // Range mode shows the dates as an interval; otherwise they are shown as a
                        // list.
                        String result = trackParams.getPeriod() == 1 ? trackParams.getDateToInterval() : trackParams.getDateToString();
                        trackParamDateText.setText(result);
                        // Colour-by-track is available only when exactly one date is selected.
                        if (dates.size() == 1) {
                            trackParamColorTrackCheck.setEnabled(true);
                        } else {
                            trackParamColorTrackCheck.setEnabled(false);
                        }
                    }, new TrackDayDecorator(Activity_Main.this, trackParams.getDataDate()));

                }
                if (multiRadio.isChecked()) {
                    String dialogTitle = getString(R.string.param_last_update_date) + ": ";
                    List<Calendar> datesCal = trackParams.getDate();
                    List<Calendar> dataDate = trackParams.getDataDate();
                    dialogTitle += trackParams.getDateToString();
                    TrackDayDecorator trackDayDecorator = new TrackDayDecorator(Activity_Main.this, dataDate);
                    // Right after a clear, the old selection is not pre-marked in the calendar,
                    // because the first pick will replace it.
                    if (!firstDateSelected) {
                        trackDayDecorator.setSelectedDates(datesCal);
                    }
                    Commons.setCalendar(Activity_Main.this, dialogTitle, getSupportFragmentManager(), trackDayDecorator, (date) -> {
                        List<Calendar> calendarList = trackParams.getDate();
                        if (firstDateSelected) {
                            calendarList = new ArrayList<>();
                            firstDateSelected = false;
                        }
                        Calendar newDate = Calendar.getInstance();
                        newDate.setTime(new Date(date));
                        calendarList.add(newDate);
                        // Kept sorted, so the first and last entries are the earliest and latest
                        // dates.
                        Collections.sort(calendarList);
                        trackParams.setDate(calendarList);
                        trackParamDateText.setText(trackParams.getDateToString());
                    });
                }
            } else {
                CustomTools.ShowToast(getApplicationContext(), getString(R.string.material_calendar_tarif));
            }
        });


        // Zoom applies only to move-track playback, so the zoom control and its labels are greyed
        // out when that is off.
        trackParamMoveTrackCheck.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b) {
                zoomSeek.setEnabled(true);
                zoomText.setTextColor(getApplicationContext().getResources().getColor(R.color.color_text));
                zoomLabel.setTextColor(getApplicationContext().getResources().getColor(R.color.color_text));
            } else {
                zoomSeek.setEnabled(false);
                zoomText.setTextColor(getResources().getColor(R.color.colorNavHeader));
                zoomLabel.setTextColor(getResources().getColor(R.color.colorNavHeader));
            }
            trackParams.setMoveTrack(b);
        });
        trackParamParkCheck = findViewById(R.id.t_parking_checkbox);
        trackParamParkText = findViewById(R.id.t_park_time_text);
        trackParamTurnText = findViewById(R.id.t_park_timeoff_text);
        trackParamTurnSeek = findViewById(R.id.t_turnoff_seekbar);
        trackParamParkSeek = findViewById(R.id.t_park_seekbar);
        trackParamTypeRg = findViewById(R.id.t_type_group);
        trackParamManButton = findViewById(R.id.t_man_btn);
        trackParamCarButton = findViewById(R.id.t_car_btn);
        trackParamTypeLabel = findViewById(R.id.t_type_label);
        trackParamParkSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // The minimum park time is 1. setProgress(1) calls this listener again with 1, and
                // the text and stored value read getProgress(), so 0 is never stored.
                if (i < 1) {
                    trackParamParkSeek.setProgress(1);
                }
                trackParamParkText.setText(getString(R.string.track_params_stop_time, String.valueOf(trackParamParkSeek.getProgress())));
                trackParams.setTimePark(trackParamParkSeek.getProgress());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        trackParamTurnSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

                // The minimum shutdown time is 5. It is enforced the same way as the park minimum:
                // the listener runs again, and the clamped progress is what gets stored.
                if (i < 5) {
                    trackParamTurnSeek.setProgress(5);
                }
                trackParamTurnText.setText(getString(R.string.track_params_turn_time, String.valueOf(trackParamTurnSeek.getProgress())));
                trackParams.setTimeShutdown(trackParamTurnSeek.getProgress());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // The park seekbars and the man/car choice are used only for parking detection, so they
        // are enabled and recoloured together with this check.
        trackParamParkCheck.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b) {
                trackParamTurnText.setTextColor(getResources().getColor(R.color.color_text));
                trackParamParkText.setTextColor(getResources().getColor(R.color.color_text));
                trackParamTurnSeek.setEnabled(true);
                trackParamParkSeek.setEnabled(true);
                trackParamManButton.setEnabled(true);
                trackParamCarButton.setEnabled(true);
                trackParamTypeLabel.setTextColor(getResources().getColor(R.color.color_text));
                trackParamCarButton.setTextColor(getResources().getColor(R.color.color_text));
                trackParamManButton.setTextColor(getResources().getColor(R.color.color_text));
                trackParamManButton.setButtonTintList(ColorStateList.valueOf(getResources().getColor(R.color.color_text)));
                trackParamCarButton.setButtonTintList(ColorStateList.valueOf(getResources().getColor(R.color.color_text)));
            } else {
                trackParamTurnText.setTextColor(getResources().getColor(R.color.colorNavHeader));
                trackParamParkText.setTextColor(getResources().getColor(R.color.colorNavHeader));
                trackParamTurnSeek.setEnabled(false);
                trackParamParkSeek.setEnabled(false);
                trackParamManButton.setEnabled(false);
                trackParamCarButton.setEnabled(false);
                trackParamTypeLabel.setTextColor(getResources().getColor(R.color.colorNavHeader));
                trackParamCarButton.setTextColor(getResources().getColor(R.color.colorNavHeader));
                trackParamManButton.setTextColor(getResources().getColor(R.color.colorNavHeader));
                trackParamManButton.setButtonTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorNavHeader)));
                trackParamCarButton.setButtonTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorNavHeader)));
            }
            trackParams.setParkTrack(b);
        });
        // Move type 1 is on foot and 2 is by car; any other checked id leaves the type unchanged.
        trackParamTypeRg.setOnCheckedChangeListener((radioGroup, i) -> {
            if (i == R.id.t_man_btn) {
                trackParams.setTypeMove(1);
            }
            if (i == R.id.t_car_btn) {
                trackParams.setTypeMove(2);
            }
        });
        trackParamIgnoreCheck = findViewById(R.id.t_ignore_checkbox);
        trackParamFilterCheck = findViewById(R.id.t_filter_checkbox);
        trackParamSmoothCheck = findViewById(R.id.t_scale_checkbox);
        trackParamSmoothSeek = findViewById(R.id.t_scale_seekbar);
        trackParamIgnoreCheck.setOnCheckedChangeListener((compoundButton, b) -> {
            trackParams.setIgnoreCoords(b);
        });
        trackParamFilterCheck.setOnCheckedChangeListener((compoundButton, b) -> {
            trackParams.setFilterTrack(b);
        });
        // The smoothing amount is editable only while smoothing is on. The checkbox label shows
        // the current amount.
        trackParamSmoothCheck.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b) {
                trackParamSmoothSeek.setEnabled(true);
            } else {
                trackParamSmoothSeek.setEnabled(false);
            }
            trackParams.setSmoothTrack(b);
        });
        trackParamSmoothSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                trackParamSmoothCheck.setText(getString(R.string.track_params_type_scale, String.valueOf(i)));
                trackParams.setSmoothValue(i);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        paramDialogProgress = findViewById(R.id.param_dialog_progress);

    }

	/**
	 * Opens the track-parameters bottom sheet, filled from the stored params and the current
	 * tracker selection. It does nothing unless the sheet is hidden, so a second call while it is
	 * open does not reset what the user has changed.
	 */
	private void showParamDialog() {
		if (tracksParamsBehavior.getState() == BottomSheetBehavior.STATE_HIDDEN) {
			firstDateSelected = true;
			showScroll.setVisibility(View.VISIBLE);
			filterScroll.setVisibility(View.GONE);
			paramsScroll.setVisibility(View.GONE);
			tabParamsLayout.getTabAt(0).select();

			// initTrackParams must run first: it replaces trackParams, and every later read in
			// this method uses that new object.
			initTrackParams();
			setTrackLayoutParams(false);
			setTrackParams();

			trackParamColorTrackCheck.setEnabled(true);
			trackParamSaveButton.setEnabled(true);

			ArrayList<Tracker> trakers_list = createTrakersList();
			String cur_tracker = getCurrentDevice();
			Tracker curTr = null;
			if (!cur_tracker.isEmpty()) {
				for (Tracker tracker : trakers_list) {
					if (tracker.getCode().equals(cur_tracker)) {
						curTr = tracker;
						break;
					}
				}
			}

			// Outside bottom-track mode the selection is just the current device. In bottom-track
			// mode the bottom list is reused, and the current device is the fallback only when
			// that list is null. A null current tracker leaves the selection as it was.
			if (!trackerPathViewModel.isBottomTrackMode()) {
				addCurTrackerToSelectList(curTr);
			} else {
				ArrayList<Tracker> curList = trackerPathViewModel.getSelectedBottomTrackers().getValue();
				if (curList != null) {
					trackerPathViewModel.getSelectedTrackersForPath().setValue(curList);
				} else {
					addCurTrackerToSelectList(curTr);
				}
			}

			if (trackParams.getPeriod() == 1) {
				periodRadio.setChecked(true);
				trackParamClearDate.setVisibility(View.GONE);
			} else {
				multiRadio.setChecked(true);
				trackParamClearDate.setVisibility(View.VISIBLE);
			}

			final String dt = trackParams.getPeriod() == 1 ?
						trackParams.getDateToInterval() :
						trackParams.getDateToString();
			trackParamDateText.setText(dt);
			// The old observers are removed before observing again, so reopening the sheet never
			// registers paramsObserver twice on the same owner.
			trackerPathViewModel.getSelectedTrackersForPath().removeObservers(Activity_Main.this);
			trackerPathViewModel.getSelectedTrackersForPath().observe(Activity_Main.this, paramsObserver);
			// With no selection yet, the count shows "1/" when a current device is set and "0/"
			// otherwise. The total comes from getTrackersCount.
			if (trackerPathViewModel.getSelectedTrackersForPath().getValue() == null) {
				if (trakers_list != null)
					deviceCountText.setText((getCurrentDevice().isEmpty() ? "0/" : "1/") + getTrackersCount(trakers_list));
			} else {
				if (trakers_list != null && trackerPathViewModel.getSelectedBottomTrackers().getValue() != null) {
					int i = 0;
					// Only non-null entries count toward the selected number.
					for (Tracker tracker : trackerPathViewModel.getSelectedBottomTrackers().getValue()) {
						if (tracker != null) i++;
					}
					deviceCountText.setText(i + "/" + getTrackersCount(trakers_list));
				}
			}

			if (trackerPathViewModel.isBottomTrackMode()){
				cacheCheck.setChecked(trackerPathViewModel.isShowFromCache());
			}

			zoomSeek.setProgress(trackParams.getZoomTrack());
			zoomText.setText(String.valueOf(zoomSeek.getProgress()));

			trackParamSaveButton.setOnClickListener(v -> {

				// An invalid date disables the button rather than showing an error. Nothing is
				// loaded or saved in that case.
				if (isDateInvalid(false)) {
					v.setEnabled(false);
				} else {
					if (trackerPathViewModel.getSelectedTrackersForPath().getValue() != null) {
						hideTopSheet();
						TrackPath.clearPaths(mMapView);
						if (track_info != null) {
							track_info.clear();
						}
						trackDistances.clear();
						trackInfoList.clear();
						speedCard.setVisibility(CardView.GONE);
						hideInfoFragment();
						showTrackOptions(false);

						// The size is read once, but each pass reads the live list again. A
						// shrinking list then ends in a logged IndexOutOfBoundsException instead
						// of a crash. Null or hidden trackers are skipped.
						int size = trackerPathViewModel.getSelectedTrackersForPath().getValue().size();

						JSONObject pref_obj;
						JSONArray code_list = new JSONArray();
						Tracker tracker;
						for (int i = 0; i < size; i++) {
							try {
								if (trackerPathViewModel.getSelectedTrackersForPath().getValue() != null &&
											trackerPathViewModel.getSelectedTrackersForPath().getValue().get(i) != null &&
											trackerPathViewModel.getSelectedTrackersForPath().getValue().get(i).isShown()) {
									tracker = trackerPathViewModel.getSelectedTrackersForPath().getValue().get(i);
									pref_obj = new JSONObject();

									try {

										pref_obj.put("code", tracker.getCode());

										// An empty track name falls back to the model, so dev_name
										// is still filled.
										String name = tracker.getTrackName();
										if (name.equals(""))
											name = tracker.getModel();

										pref_obj.put("dev_name", name);
										pref_obj.put("dev_model", tracker.getModel());
										pref_obj.put("dev_user", tracker.getUsername());
										pref_obj.put("no_cache", false);

									} catch (JSONException e) {
										Logger.e("RTTViewer_Activity_Main", "", e, false);
									}
									code_list.put(pref_obj);
								}
							} catch (IndexOutOfBoundsException e) {
								Logger.e("RTTViewer_Activity_Main", "", e, false);
							}
						}
						// Several trackers and a single tracker differ only in the two flag
						// strings passed to CreateJObject. With no shown tracker, a toast appears
						// and the sheet stays open with its observers attached.
						if (code_list.length() > 1) {
							trackerPathViewModel.getSelectedTrackersForPath().removeObservers(Activity_Main.this);
							resetTracksDialogState();
							trackerPathViewModel.setShowFromCache(cacheCheck.isChecked());
							SetLoadType(CreateJObject("1", "true", "true", code_list, "0"));
							hideTrackParamsDialog();
							trackerPathViewModel.setParamDialogMode(false);
						} else if (code_list.length() == 1) {
							trackerPathViewModel.getSelectedTrackersForPath().removeObservers(Activity_Main.this);
							resetTracksDialogState();
							trackerPathViewModel.setShowFromCache(cacheCheck.isChecked());
							SetLoadType(CreateJObject("1", "false", "false", code_list, "0"));
							hideTrackParamsDialog();
							trackerPathViewModel.setParamDialogMode(false);
						} else {
							CustomTools.ShowToast(this, getString(R.string.track_list_empty_error));
						}
					}
					// The params are saved even when nothing was loaded. The Gson round trip makes
					// a deep copy, so clearing dates and resetting the times to a full day changes
					// only the stored copy, not the live trackParams. commit writes synchronously.
					if (trackParams != null) {
						TrackPath.TrackParams copy_track_params =
									new Gson().fromJson(new Gson().toJson(trackParams), TrackPath.TrackParams.class);
						copy_track_params.getDate().clear();
						copy_track_params.setTimeFrom("00:00");
						copy_track_params.setTimeTo("23:59");
						settings_editor.putString("track_params", new Gson().toJson(copy_track_params));
						settings_editor.commit();
					}
				}
			});
			
			trackParamFromTime.setText(getString(R.string.track_time_from_hint)
									+ " "
									+ trackParams.getTimeFrom());
			trackParamToTime.setText(getString(R.string.track_time_to_hint)
									+ " "
									+ trackParams.getTimeTo());

			
			trackParamColorTrackCheck.setChecked(trackParams.isColorTrack());
			// The colour-track option applies to a single date only. With more than one date it is
			// locked and tinted grey, though its checked state is kept.
			if (trackParams.getDate().size() > 1) {
				trackParamColorTrackCheck.setEnabled(false);
				trackParamColorTrackCheck.setButtonTintList(ColorStateList
											.valueOf(getResources()
											.getColor(R.color.colorNavHeader)));
			}
			
			// The mask drops the alpha byte, so a colour of 0xFF757575 is logged as "#757575".
			Logger.d("RTTViewer_Activity_Main", "Material check box default color = "
						+ String.format("#%06X",
									(0xFFFFFF & trackParamColorTrackCheck.getCurrentTextColor())),
						false);
			
			trackParamColorTrackCheck.setOnCheckedChangeListener((buttonView, isChecked) ->
						trackParams.setColorTrack(isChecked));
			
			trackParamMoveTrackCheck.setChecked(trackParams.isMoveTrack());

			// The zoom seek only matters when the map follows the track. With move-track off it is
			// disabled and greyed. With it on, the text colour follows night mode.
			if (trackParamMoveTrackCheck.isChecked()) {
				zoomSeek.setEnabled(true);
				if (!Commons.isNightMode(this)) {
					zoomText.setTextColor(getApplicationContext()
												.getResources().getColor(R.color.color_text));
					zoomLabel.setTextColor(getApplicationContext()
												.getResources().getColor(R.color.color_text));
				} else {
					zoomText.setTextColor(Color.parseColor("#FFFFFF"));
					zoomLabel.setTextColor(Color.parseColor("#FFFFFF"));
				}
			} else {
				zoomSeek.setEnabled(false);
				zoomText.setTextColor(Color.parseColor("#868686"));
				zoomLabel.setTextColor(Color.parseColor("#868686"));
			}

			trackParamParkSeek.setProgress(trackParams.getTimePark());
			trackParamTurnSeek.setProgress(trackParams.getTimeShutdown());
			
			trackParamParkText.setText(getString(R.string.track_params_stop_time,
										String.valueOf(trackParamParkSeek.getProgress())));
			trackParamTurnText.setText(getString(R.string.track_params_turn_time,
										String.valueOf(trackParamTurnSeek.getProgress())));
			
			trackParamParkCheck.setChecked(trackParams.isParkTrack());
			
			// The park and turn seeks and the man/car type are only meaningful with park detection
			// on. Otherwise they are disabled and drawn in grey.
			if (trackParamParkCheck.isChecked()) {
				trackParamTurnText.setTextColor(getResources().getColor(R.color.color_text));
				trackParamParkText.setTextColor(getResources().getColor(R.color.color_text));

				trackParamTurnSeek.setEnabled(true);
				trackParamParkSeek.setEnabled(true);
				trackParamManButton.setEnabled(true);
				trackParamCarButton.setEnabled(true);
				
				trackParamTypeLabel.setTextColor(getResources().getColor(R.color.color_text));
				trackParamCarButton.setTextColor(getResources().getColor(R.color.color_text));
				trackParamManButton.setTextColor(getResources().getColor(R.color.color_text));
				
				trackParamManButton.setButtonTintList(ColorStateList
											.valueOf(getResources().getColor(R.color.color_text)));
				trackParamCarButton.setButtonTintList(ColorStateList
											.valueOf(getResources().getColor(R.color.color_text)));
			} else {
				trackParamTurnText.setTextColor(Color.parseColor("#868686"));
				trackParamParkText.setTextColor(Color.parseColor("#868686"));
				
				trackParamTurnSeek.setEnabled(false);
				trackParamParkSeek.setEnabled(false);
				trackParamManButton.setEnabled(false);
				trackParamCarButton.setEnabled(false);
				
				trackParamTypeLabel.setTextColor(Color.parseColor("#868686"));
				trackParamCarButton.setTextColor(Color.parseColor("#868686"));
				trackParamManButton.setTextColor(Color.parseColor("#868686"));
				
				trackParamManButton.setButtonTintList(ColorStateList
											.valueOf(Color.parseColor("#868686")));
				trackParamCarButton.setButtonTintList(ColorStateList
											.valueOf(Color.parseColor("#868686")));
			}
			
			if (trackParams.getTypeMove() == 1) {
				trackParamManButton.setChecked(true);
			} else {
				trackParamCarButton.setChecked(true);
			}
			
			trackParamIgnoreCheck.setChecked(trackParams.isIgnoreCoords());
			trackParamFilterCheck.setChecked(trackParams.isFilterTrack());
			trackParamSmoothCheck.setChecked(trackParams.isSmoothTrack());

			if (trackParamSmoothCheck.isChecked()) {
				trackParamSmoothSeek.setEnabled(true);
			} else {
				trackParamSmoothSeek.setEnabled(false);
			}
			
			trackParamSmoothSeek.setProgress(trackParams.getSmoothValue());
			trackParamSmoothCheck.setText(getString(R.string.track_params_type_scale,
										String.valueOf(trackParamSmoothSeek.getProgress())));

			// Until loadCacheInfo delivers, the cache fields show "-". The observer below replaces
			// them once data arrives, and it ignores a null value.
			cacheFolderText.setText(trackerPathViewModel.getCacheInfoData().getValue() != null ?
						trackerPathViewModel.getCacheInfoData().getValue().getPath() :
						"-");
			totalSizeText.setText(trackerPathViewModel.getCacheInfoData().getValue() != null ?
						trackerPathViewModel.getCacheInfoData().getValue().getAllSize() :
						"-");
			currentSizeText.setText(trackerPathViewModel.getCacheInfoData().getValue() != null ?
						trackerPathViewModel.getCacheInfoData().getValue().getCurrentSize() :
						"-");

			String trName = "-";
			for (Tracker tracker : trakers_list) {
				if (tracker.getCode().equals(getCurrentDevice())) {
					trName = tracker.getTrackName();
					break;
				}
			}

			currentTrackerText.setText(getString(R.string.current_cache_size) + ": ");
			trackerText.setText(trName);

			trackerPathViewModel.getCacheInfoData().observe(this, cacheInfo -> {
				if (cacheInfo != null) {
					cacheFolderText.setText(cacheInfo.getPath());
					totalSizeText.setText(cacheInfo.getAllSize());
					currentSizeText.setText(cacheInfo.getCurrentSize());
				}
			});

			deleteAllCache.setOnClickListener(v -> {
				// Storage is reached either through a document tree URI or through a plain folder
				// path, depending on FileUtils.isNewApiRequired. In the tree branch, an empty
				// stored URI or a missing "cache" folder deletes nothing, yet the sheet is still
				// hidden.
				if (FileUtils.isNewApiRequired()) {
					String cacheFolderPrefStr = settings.getString("app_folder_tree", "");
					if (!cacheFolderPrefStr.isEmpty()) {
						DocumentFile appDir = DocumentFile.fromTreeUri(getApplicationContext(),
									Uri.parse(cacheFolderPrefStr));
						if (appDir != null) {
							appDir = appDir.findFile("cache");
						}
						if (appDir != null) {
							DeleteCacheFolder(getString(R.string.tracks_cache_all_delete), appDir);
						}
					}
				} else {
					String cache_folder = settings.getString("pref_app_folder", "").concat("/cache");
					File appDir = new File(cache_folder);
					DeleteCacheFolder(getString(R.string.tracks_cache_all_delete), appDir);
				}
				hideTrackParamsDialog();
			});

			deleteCurrentCache.setOnClickListener(v -> {
				if (FileUtils.isNewApiRequired()) {
					String cacheFolderPrefStr = settings.getString("app_folder_tree", "");
					if (!cacheFolderPrefStr.isEmpty()) {
						DocumentFile appDir = DocumentFile.fromTreeUri(getApplicationContext(),
									Uri.parse(cacheFolderPrefStr));
						if (appDir != null) {
							appDir = appDir.findFile("cache");
						}
						if (appDir != null) {
							// A device's cache is the subfolder of "cache" named by its device
							// code.
							appDir = appDir.findFile(getCurrentDevice());
						}
						if (appDir != null) {
							DeleteCacheFolder(getString(R.string.tracks_cache_tracker_delete), appDir);
						}
					}
				} else {
					String cache_folder = settings.getString("pref_app_folder", "")
										.concat("/cache/")
										.concat(getCurrentDevice());
					File appDir = new File(cache_folder);
					DeleteCacheFolder(getString(R.string.tracks_cache_tracker_delete), appDir);
				}
				hideTrackParamsDialog();
			});

			// Order matters: bottom-track state is reset and dialog mode set before the sheet
			// expands. Cache info is requested last and fills the texts through the observer.
			resetTracksDialogState();
			trackerPathViewModel.setParamDialogMode(true);
			blurView.setVisibility(View.VISIBLE);
			tracksParamsBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);

			trackerPathViewModel.loadCacheInfo(getApplicationContext(), getCurrentDevice());
		}
	}

	private void addCurTrackerToSelectList(Tracker trackerForPath) {
		if (trackerForPath != null) {
			ArrayList<Tracker> trackerForPathList = new ArrayList<>();
			trackerForPathList.add(trackerForPath);
			trackerPathViewModel.getSelectedTrackersForPath().setValue(trackerForPathList);
		}
	}

	/**
	 * Leaves bottom-track mode. tracksObserver is detached before the value is cleared, so it is
	 * never notified with null.
	 */
	private void resetTracksDialogState() {
		trackerPathViewModel.setBottomTrackMode(false);
		trackerPathViewModel.getSelectedBottomTrackers().removeObserver(tracksObserver);
		trackerPathViewModel.getSelectedBottomTrackers().setValue(null);
	}

	/**
	 * Initialise locally persisted tracker params object
	 */
	private void initTrackParams() {
		String trackParamsStr = settings.getString("track_params", "");
		List<Calendar> dateList = new ArrayList<>();
		// Both bounds holding "0000-00-00" means no limit, so today is used without parsing.
		if (startDate.contains("0000-00-00") && stopDate.contains("0000-00-00")) {
			dateList.add(Calendar.getInstance());
		} else {
			long sDateInMillis = parseStringDate(startDate);
			long stDateInMillis = parseStringDate(stopDate);

			// A zero parse result is treated as a missing bound, so only the other bound clamps.
			// When both are zero, today is used.
			if (sDateInMillis != 0 && stDateInMillis != 0) {
				Calendar curCal = Calendar.getInstance();
				if (curCal.getTimeInMillis() < sDateInMillis) {
					curCal.setTime(new Date(sDateInMillis));
				} else if (curCal.getTimeInMillis() > stDateInMillis) {
					curCal.setTime(new Date(stDateInMillis));
				}
				dateList.add(curCal);
			} else if (sDateInMillis != 0 && stDateInMillis == 0) {
				Calendar curCal = Calendar.getInstance();
				if (curCal.getTimeInMillis() < sDateInMillis) {
					curCal.setTime(new Date(sDateInMillis));
				}
				dateList.add(curCal);
			} else if (stDateInMillis != 0 && sDateInMillis == 0) {
				Calendar curCal = Calendar.getInstance();
				if (curCal.getTimeInMillis() > stDateInMillis) {
					curCal.setTime(new Date(stDateInMillis));
				}
				dateList.add(curCal);
			} else {
				dateList.add(Calendar.getInstance());
			}
		}
		
		if (!trackParamsStr.equals("")) {
			trackParams = new Gson()
										.fromJson(
													trackParamsStr,
													new TypeToken<TrackPath.TrackParams>() {
													}.getType()
										);
			// Stored dates are dropped. The persisted copy has none, and the date must come from
			// the range computed above.
			trackParams.getDate().clear();
			trackParams.setDate(dateList);
		} else {
			trackParams = new TrackPath.TrackParams();
			trackParams.setDate(dateList);
		}
	}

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

    private class HideControlsTask extends TimerTask {

        private final Activity_Main serv;

        public HideControlsTask(Activity_Main sub_class) {
            this.serv = sub_class;
        }

        @Override
        public void run() {
            Logger.v("RTTViewer_Activity_Main", "Timer Task enabled", true);
            runOnUiThread(() -> {
                // The timer reference is cleared on the UI thread when the task fires. The zoom
                // controls and layer button are then hidden, and the bottom panel too unless the
                // preference turns that off.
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
                        File image = StatObjectsViewModel.getImageFromPng(this, obj.getIconId() + "_" + obj.getColor() + ".png");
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
                                    point, Constants.ITEM_STAT_OBJECT, id);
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
                                        point, Constants.ITEM_STAT_OBJECT, id);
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
                        File image = StatObjectsViewModel.getImageFromPng(this, obj.getIconId() + "_" + obj.getColor() + ".png");
                        if (image != null) {
                            marker_draw = CustomTools.get_drawable_from_path(this, image.getAbsolutePath());
                            if (marker_draw == null) {
                                marker_draw = getResources().getDrawable(R.drawable.stat_obj_default);
                            }

                            GeoPoint point = new GeoPoint(obj.getLatitude(), obj.getLongitude());
                            String title = obj.getName();
                            String id = String.valueOf(obj.getId());
                            OverlayItem_Marker item = new OverlayItem_Marker(title, "",
                                    point, Constants.ITEM_STAT_OBJECT, id);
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
                                        point, Constants.ITEM_STAT_OBJECT, id);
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
            zoom_timer.schedule(new HideControlsTask(this), time);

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

	private void loadZoneWithoutDraw() {
		// Zones are not reloaded while the create or quick-zone sheet is open or a zone is being
		// resized.
		if (createZoneBehavior.getState() == BottomSheetBehavior.STATE_HIDDEN
				&& quickZoneBehavior.getState() == BottomSheetBehavior.STATE_HIDDEN && !isResizeZone) {

			zone.getZoneFromServer(
					getCurrentDevice(),
					result -> {
						// The loaded flag is set only while the activity is started and the load
						// returned 1.
						if (isStart) {
							if (result == 1) {
								geozoneLoaded = true;
							}
						}

						if (trackerPathViewModel.getLaunchedDialog() != null) {
							// This is an identity check: the zone panel is refreshed only if it is
							// the dialog that was launched.
							if (trackerPathViewModel.getLaunchedDialog() == zoneBottomMenuBehavior) {
								setBottomZonesValues();
								if (bmpProgress != null) {
									bmpProgress.setVisibility(View.GONE);
								}
								String tariffAlertText = isZoneManageAvailable(deviceSelectAdapter.getCurrentDevice());

								// A non-null text means zone management is not available for this
								// device, so the explanation is shown instead of the zone list.
								if (tariffAlertText != null) {
									findViewById(R.id.bmd_zones_layout).setVisibility(View.GONE);
									findViewById(R.id.sorry_layout).setVisibility(View.VISIBLE);
									((TextView)findViewById(R.id.sorry_text)).setText(tariffAlertText);
								} else {
									findViewById(R.id.bmd_zones_layout).setVisibility(View.VISIBLE);
									findViewById(R.id.sorry_layout).setVisibility(View.GONE);
								}
							}
						}
					}
			);


		}
	}

	private void ShowTrackersPosition(boolean is_real){
		boolean show = false;
		if (deviceModels != null) {
			if (deviceModels.size() != 0) {
				if (mMapView != null) {
					// The first model's limit is written synchronously with commit, so it is
					// stored before drawing starts.
					int cdev = deviceModels.get(0).getCdev();
					settings_editor.putInt("select_limit", cdev);
					settings_editor.commit();
					try {
						show = settings.getBoolean("statobjs_show_hide", false);

						// When static objects are shown, only device markers are cleared;
						// otherwise the whole overlay is emptied.
						if (show) {
							clear_old_devices_position();
						} else {
							if (my_overlay != null) {
								my_overlay.Clear(); //  clear all from overlay
							}
						}
						String pref_devices_list = settings.getString("pref_devices_list", "");
						try {
							for (int i = 0; i < deviceModels.size(); i++) {
								// While a zone is being resized, only the current device is drawn.
								if (isResizeZone) {
									if (!deviceModels.get(i).getCode().equals(getCurrentDevice())) {
										continue;
									}
								}

								// A non-empty code limits drawing to that one device. The field
								// must not be null here.
								if (!tempShowDeviceCode.equals("")) {
									if (!tempShowDeviceCode.equals(deviceModels.get(i).getCode())) {
										continue;
									}
								}


								Double latBox;
								Double lonBox;
								latBox = deviceModels.get(i).getLatitude();
								lonBox = deviceModels.get(i).getLongitude();

								OverlayItem_Marker device_overlay_item;
								Drawable marker = null;
								int image_id = MarkerFactory.TYPE_ICON_RED;

								float azimuth = 0.0f;
								String azimuthTxt = "";
								String deviceCode = "";


								azimuthTxt = deviceModels.get(i).getCode();
								float azi = deviceModels.get(i).getAzimuth();
								float rotation = 0.0f;
								deviceCode = deviceModels.get(i).getCode();
								azimuth = azi;

								if (settings.getBoolean("rotate_map", false)) {
									if (azimuthTxt.equals(settings.getString("pref_current_multiple_device", ""))) {
										if (azimuthTxt.equals(settings.getString("pref_current_multiple_device", ""))) {
											if (center_on_device) {
												marker = markerInfo.getDrawable(azimuthTxt, MarkerFactory.TYPE_ICON_RED);
											} else {
												// The marker angle is taken relative to the current
												// map rotation; for example, an azimuth of 120 on a
												// map rotated 30 draws the marker at 90.
												rotation = azi - mMapView.getRotation();
												marker = markerInfo.getDrawable(azimuthTxt, MarkerFactory.TYPE_ICON_RED, rotation);
											}
										} else {
											float degrotation = Float.valueOf(Commons.GetDeviceData(this, 1, settings.getString("pref_current_multiple_device", "")).getString("azimuth"));
											rotation = azi - degrotation;
											if (!center_on_device) {
												rotation = azi - mMapView.getRotation();
												marker = markerInfo.getDrawable(azimuthTxt, MarkerFactory.TYPE_ICON_RED, rotation);
											} else {
												marker = markerInfo.getDrawable(azimuthTxt, MarkerFactory.TYPE_ICON_RED, rotation);
											}
										}
									} else {
										marker = markerInfo.getDrawable(azimuthTxt, MarkerFactory.TYPE_ICON_RED, azi);
									}
								} else {
									marker = markerInfo.getDrawable(azimuthTxt, MarkerFactory.TYPE_ICON_RED, azi);
								}


								// A device that is not real or not enabled is always drawn grey.
								if (is_real && deviceModels.get(i).isEnabled()) {
									int act = 3;
									// If the activity value cannot be parsed, it stays at 3 and
									// picks the red icon.
									try {
										act = deviceModels.get(i).getAct();
										azimuthTxt = deviceModels.get(i).getCode();
									} catch (NumberFormatException e) {
										Logger.e("RTTViewer_Activity_Main", "", e, true);
									}
									String status = deviceModels.get(i).getGpslbs();
									switch (act) {
										case 1: {
											if (status.equalsIgnoreCase("A")) {
												image_id = MarkerFactory.TYPE_ICON_GREEN;
											} else {
												if (status.equalsIgnoreCase("V")) {
													image_id = MarkerFactory.TYPE_ICON_BLUE;
												} else {
													if (status.equalsIgnoreCase("P")) {
														image_id = MarkerFactory.TYPE_ICON_PING;
													} else {
														if (status.equalsIgnoreCase("S")) {
															image_id = (deviceModels.get(i).getWieventcode() != 1) ? MarkerFactory.TYPE_ICON_EVENT : MarkerFactory.TYPE_ICON_GREEN;
														}
													}
												}
											}

											break;
										}

										case 2: {
											image_id = MarkerFactory.TYPE_ICON_YELLOW;
											if (status.equalsIgnoreCase("S")) {
												image_id = (deviceModels.get(i).getWieventcode() != 1) ? MarkerFactory.TYPE_ICON_EVENT : MarkerFactory.TYPE_ICON_YELLOW;
											}

											break;
										}

										case 3: {
											image_id = MarkerFactory.TYPE_ICON_RED;

											if (status.equalsIgnoreCase("S")) {
												image_id = (deviceModels.get(i).getWieventcode() != 1) ? MarkerFactory.TYPE_ICON_EVENT : MarkerFactory.TYPE_ICON_RED;
											}

											break;
										}
									}
								} else {
									image_id = (MarkerFactory.TYPE_ICON_GREY);
								}

								// Icon overrides run in a fixed order and each later one wins:
								// status colour, then grey for a disabled record or inactive link,
								// then event, then custom text, then SOS. Moving a step changes
								// which icon shows.
								for (Commons.DeviceInfo device_record : devices) {
									if (!azimuthTxt.equals(device_record.GetHideCode())) {
										continue;
									}

									if (!device_record.isEnable()) {
										image_id = (MarkerFactory.TYPE_ICON_GREY);
									}
									if (device_record.getLink() != null) {
										long linkstart = parseStringDate(device_record.getLink().getStart());
										long linkend = parseStringDate(device_record.getLink().getStop());
										long sdate = System.currentTimeMillis();

										// the link is active only between its start and stop dates (0 means unset)
										boolean start = false;
										if (linkstart == 0 || sdate >= linkstart) {
											start = true;
										}
										boolean end = true;
										// The stop time itself still counts as active, because
										// only a time strictly after it fails.
										if (linkend != 0 && sdate > linkend) {
											end = false;
										}
										if (!device_record.getLink().isValid() || !start || !end) {
											image_id = (MarkerFactory.TYPE_ICON_GREY);
											// Once the link makes the marker grey, no further
											// records are checked for this device.
											break;
										}
									}
								}
								// An event code of 1 keeps the icon chosen so far; any other code
								// switches to the event icon.
								if (!deviceModels.get(i).getEventsData(getApplicationContext()).equals("")) {
									image_id = (deviceModels.get(i).getWieventcode() != 1) ? MarkerFactory.TYPE_ICON_EVENT : image_id;
								}
								if (!deviceModels.get(i).getEventsData(getApplicationContext()).equals("") && deviceModels.get(i).getEventcode().equals("customtext")) {
									image_id = (MarkerFactory.TYPE_ICON_TEXT);
								}


								// SOS comes last so that it overrides every other icon.
								if (deviceModels.get(i).hasSos() && deviceModels.get(i).getSos() == 1) {
									image_id = MarkerFactory.TYPE_ICON_SOS;
								}

								if (deviceSelectAdapter != null) {
									deviceSelectAdapter.setDeviceModel(deviceModels);
									deviceSelectAdapter.notifyDataSetChanged();
								}


								if (settings.getBoolean("rotate_map", false)) {
									if (azimuthTxt.equals(settings.getString("pref_current_multiple_device", ""))) {
										if (center_on_device) {
											rotation = 0.0f;
											marker = markerInfo.getDrawable(deviceCode, image_id);
										} else {
											// The selected device's marker angle here is the map
											// orientation plus its own azimuth; for example, 270
											// plus 90 gives 360.
											rotation = mMapView.getMapOrientation() + azimuth;
											marker = markerInfo.getDrawable(deviceCode, image_id, rotation);
										}
									} else {
										// If no model matches the stored selection, a blank model
										// is used. When codes repeat, the last match wins.
										DeviceModel deviceModel = new DeviceModel();
										for (DeviceModel d:deviceModels) {
											if (d.getCode().equals(settings.getString("pref_current_multiple_device",""))) {
												deviceModel = d;
											}
										}
										Float degrotation;

										float declination = deviceModel.getAzimuth();
										// Turning the map by 360 minus the selected device's
										// azimuth puts that heading at the top; for example, an
										// azimuth of 90 gives an orientation of 270.
										degrotation = 360.0f - Float.valueOf(declination);

										rotation = degrotation;
										if (!center_on_device) {
											rotation = mMapView.getMapOrientation();
											marker = markerInfo.getDrawable(deviceCode, image_id, rotation + azimuth);
										} else {
											marker = markerInfo.getDrawable(deviceCode, image_id, rotation + azimuth);
										}
									}
								} else {
									marker = markerInfo.getDrawable(deviceCode, image_id, azimuth);
								}

								// The int constructor takes microdegrees, so each coordinate is
								// scaled by 1e6 and truncated toward zero; for example, a latitude
								// of 55.7558 becomes 55755800, and anything past six decimal
								// places is dropped.
								GeoPoint pnt = new GeoPoint((int) (latBox * 1e6), (int) (lonBox * 1e6));
								String mtext = "";
								// The last matching record supplies the label. An empty device
								// name falls back to the model.
								for (Commons.DeviceInfo device_record : devices) {
									if (!device_record.GetHideCode().equals(deviceModels.get(i).getCode())) {
										continue;
									}
									if (device_record.GetDeviceName().length() != 0) {
										mtext = device_record.GetDeviceName();
									} else {
										mtext = device_record.GetModel();
									}
								}
								device_overlay_item = new OverlayItem_Marker(mtext, "", pnt, Constants.ITEM_DEVICE, deviceModels.get(i).getCode());
								device_overlay_item.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
								device_overlay_item.setMarker(marker);

								if (my_overlay != null) {
									my_overlay.addOverlayItem(device_overlay_item);
									my_overlay.setTextSize(tracker_size);
									my_overlay.setTextColor(tracker_color);
								}

							}
							GeoPoint pnt = GetCurrentDevicePosition();
							if (pnt != null) {
								current_device = pnt;
								if (myLocationoverlay != null) {
									// The map is recentred on the device only when it is not
									// following the user's own location.
									if (!myLocationoverlay.isFollowLocationEnabled() && center_on_device) {
										try {
											mMapController.setCenter(current_device);
											mMapController.animateTo(current_device);
											if (settings.getBoolean("rotate_map", false)) {

												DeviceModel deviceModel = new DeviceModel();
												for (DeviceModel d:deviceModels) {
													if (d.getCode().equals(settings.getString("pref_current_multiple_device",""))) {
														deviceModel = d;
													}
												}
												float declination;
												try {
													declination = deviceModel.getAzimuth();
												} catch (NumberFormatException e) {
													Logger.e("RTTViewer_Activity_Main", "", e, false);
													declination = 0.0f;
												}
												// Same rule as the marker pass: an azimuth of 45
												// turns the map to 315. An unparsable azimuth counts
												// as 0, which gives 360.
												Float degrotation = 360.0f - Float.valueOf(declination);
												mMapView.setMapOrientation(degrotation);
											}
										} catch (NullPointerException e) {
											Logger.e("RTTViewer_Activity_Main", "", e, false);
										}
									} else {
										// A path is drawn only for overlay type 1, and only when
										// following the user or when both path end points are set.
										if (((myLocationoverlay.isFollowLocationEnabled() || (trackerPathViewModel.getStartLocation() != null && trackerPathViewModel.getStopLocation() != null)) && myLocationoverlay.GetType() == 1)) {
											try {
												DrawPathToDevice(current_device, 1, trackerPathViewModel.getPathMode());
											} catch (NullPointerException e) {
												Logger.e("RTTViewer_Activity_Main", "", e, false);
											}
										}
									}
								} else {
									if (center_on_device) {
										try {
											mMapController.setCenter(current_device);
											mMapController.animateTo(current_device);
											if (settings.getBoolean("rotate_map", false)) {
												DeviceModel deviceModel = new DeviceModel();
												for (DeviceModel d:deviceModels) {
													if (d.getCode().equals(settings.getString("pref_current_multiple_device",""))) {
														deviceModel = d;
													}
												}
												Float degrotation;

												float declination = deviceModel.getAzimuth();
												// An azimuth of 90 turns the map to 270, the same as
												// the other centering branch.
												degrotation = 360.0f - Float.valueOf(declination);
												mMapView.setMapOrientation(degrotation);
											}

										} catch (NullPointerException e) {
											Logger.e("RTTViewer_Activity_Main", "", e, false);
										}
									}
								}
								if (mMapView != null) {
									mMapView.invalidate();
								}
							}
						} catch (JSONException e) {
							Logger.e("RTTViewer_Activity_Main", "", e, false);
						}
					} catch (IndexOutOfBoundsException e){
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Uses the same activity and status mapping as the map markers, but without the grey, link,
	 * event-data or SOS overrides. It returns red if the code is not found or the activity is not
	 * 1 to 3.
	 */
	private int getTrackerIconColor(String selectedDeviceCode) {
		int image_id = MarkerFactory.TYPE_ICON_RED;
		if (deviceModels != null) {
			DeviceModel selectedDeviceModel = null;
			for (int i = 0; i < deviceModels.size(); i++) {
				if (deviceModels.get(i).getCode().equals(selectedDeviceCode)) {
					selectedDeviceModel = deviceModels.get(i);
					break;
				}
			}
			if (selectedDeviceModel != null) {
				int act = selectedDeviceModel.getAct();
				String status = selectedDeviceModel.getGpslbs();

				// In case 1, a status other than A, V, P or S keeps the red default.
				switch (act) {
					case 1: {
						if (status.equalsIgnoreCase("A")) {
							image_id = MarkerFactory.TYPE_ICON_GREEN;
						} else {
							if (status.equalsIgnoreCase("V")) {
								image_id = MarkerFactory.TYPE_ICON_BLUE;
							} else {
								if (status.equalsIgnoreCase("P")) {
									image_id = MarkerFactory.TYPE_ICON_PING;
								} else {
									if (status.equalsIgnoreCase("S")) {
										image_id = (selectedDeviceModel.getWieventcode() != 1) ? MarkerFactory.TYPE_ICON_EVENT : MarkerFactory.TYPE_ICON_GREEN;
									}
								}
							}
						}

						break;
					}

					case 2: {
						image_id = MarkerFactory.TYPE_ICON_YELLOW;
						if (status.equalsIgnoreCase("S")) {
							image_id = (selectedDeviceModel.getWieventcode() != 1) ? MarkerFactory.TYPE_ICON_EVENT : MarkerFactory.TYPE_ICON_YELLOW;
						}

						break;
					}

					case 3: {
						image_id = MarkerFactory.TYPE_ICON_RED;
						if (status.equalsIgnoreCase("S")) {
							image_id = (selectedDeviceModel.getWieventcode() != 1) ? MarkerFactory.TYPE_ICON_EVENT : MarkerFactory.TYPE_ICON_RED;
						}

						break;
					}
				}
			}

		}
		return image_id;
	}

	private void clear_old_devices_position(){
		int i = 0;
		// The index only moves on when nothing was removed, so an item that shifts into slot i is
		// still checked.
		while (i < my_overlay.size()){
			OverlayItem_Marker overlay_item_search;
			overlay_item_search = my_overlay.getItem(i);
			// Type 1 is the item type given to device markers when they are built below, so only
			// device markers are removed.
			if (overlay_item_search.GetItemType() == 1) {
				my_overlay.remove_item(i);
			}else i += 1;
		}
	}

	private void hideDevices(){
		int i = 0;
		while (i < my_overlay.size()){
			OverlayItem_Marker overlay_item_search;
			overlay_item_search = my_overlay.getItem(i);
			if (overlay_item_search.GetItemType() == 1) {
				// Device markers other than the current device are removed; all other items stay.
				if (!overlay_item_search.GetHideCode().equals(getCurrentDevice())) {
					my_overlay.remove_item(i);
					continue;
				}
			}
			i += 1;
		}
	}

    //endregion
    //region ............................................................... TopSheet
    private void initTopSheet () {
        Logger.i("RTTViewer_Activity_Main", TOP_SHEET_LOG + "initTopSheet", false);
        topSheetGridLayout = findViewById(R.id.recyclerGrid);
        topBalanceLayout = findViewById(R.id.account_balance_layout);
        fullCard = findViewById(R.id.full_param_card);
        cardsLayout = findViewById(R.id.cards_layout);
        topParamsViewPager = findViewById(R.id.item_viewpager);
        topHeader = findViewById(R.id.header);
        topSheet = findViewById(R.id.top_panel_sheet);
        topSheetBehavior = TopSheetBehavior.from(topSheet);

        settings_editor.remove("top_sheet_force_hide");
        // When nothing is saved yet, the sheet starts hidden.
        int topSheetState = settings.getInt("top_sheet_state", BottomSheetBehavior.STATE_HIDDEN);
        topSheetBehavior.setState(topSheetState);

        topSheetBehavior.addTopSheetCallback(new TopSheetBehavior.SheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                Logger.i("RTTViewer_Activity_Main", "topSheetBehavior onStateChanged", false);

                if (newState == BottomSheetBehavior.STATE_SETTLING)
                    Logger.i("RTTViewer_Activity_Main", TOP_SHEET_LOG + "newState == STATE_SETTLING", false);

                if (newState == BottomSheetBehavior.STATE_HIDDEN) { // TopSheetBehavior.STATE_HIDDEN = 5
                    Logger.i("RTTViewer_Activity_Main", TOP_SHEET_LOG + "newState == STATE_HIDDEN", false);

                    // When the sheet gets hidden while it was saved as expanded and the hide was
                    // not forced, it is sent back to collapsed instead of staying hidden. The
                    // state change is posted so the behavior finishes its current dispatch first.
                    int topSheetState = settings.getInt("top_sheet_state", BottomSheetBehavior.STATE_HIDDEN);
                    boolean forceHide = settings.getBoolean("top_sheet_force_hide", false);
                    if (!forceHide && topSheetState == BottomSheetBehavior.STATE_EXPANDED) {
                        cardsGridItemAdapter.setExpanded(false);
                        cardsGridItemAdapter.notifyDataSetChanged();
                        settings_editor.putInt("top_sheet_state", BottomSheetBehavior.STATE_COLLAPSED).commit();
                        topSheet.post(() -> {
                            topSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                            updateContentOffset(true);
                        });
                    } else { // forceHide || topSheetState != STATE_EXPANDED
                        cardsGridItemAdapter.setExpanded(false);
                        cardsGridItemAdapter.notifyDataSetChanged();
                        if (!forceHide)
                            settings_editor.putInt("top_sheet_state", newState).commit();
                        else if (topSheetState == BottomSheetBehavior.STATE_EXPANDED)
                            settings_editor.putInt("top_sheet_state", BottomSheetBehavior.STATE_COLLAPSED).commit();
                        topSheetGridLayout.post(() -> updateContentOffset(true));
                    }
                    return;
                }

                if (newState == BottomSheetBehavior.STATE_EXPANDED) { // = 3
                    Logger.i("RTTViewer_Activity_Main", TOP_SHEET_LOG + "newState == STATE_EXPANDED", false);
                    // In one-item mode the sheet is never left expanded. Expanding it is reverted
                    // to collapsed, and collapsed is saved.
                    if (settings.getBoolean("top_sheet_one_item_mode", false)) { // === one parameter mode
                        settings_editor.putInt("top_sheet_state", BottomSheetBehavior.STATE_COLLAPSED).commit();
                        topSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                        return;
                    }

                    cardsGridItemAdapter.setExpanded(true);
                    cardsGridItemAdapter.notifyDataSetChanged();
                    settings_editor.putInt("top_sheet_state", newState).commit();
                    topSheetGridLayout.post(() -> updateContentOffset(true));
                } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) { // = 4
                    Logger.i("RTTViewer_Activity_Main", TOP_SHEET_LOG + "newState == STATE_COLLAPSED", false);

                    // In one-item mode the grid is not shown, so its expanded flag is left alone.
                    if (!settings.getBoolean("top_sheet_one_item_mode", false)) { // === multi parameters mode
                        cardsGridItemAdapter.setExpanded(false);
                        cardsGridItemAdapter.notifyDataSetChanged();
                    }
                    settings_editor.putInt("top_sheet_state", newState).commit();
                    // This is posted so the peek height is measured after the adapter change has
                    // been laid out.
                    topSheetGridLayout.post(() -> {
                        setTopSheetPeekHeight();
                        updateContentOffset(true);
                    });
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                Logger.i("RTTViewer_Activity_Main", "topSheetBehavior onSlide", false);
                // Math.min only affects the logged value, not the offset.
                Logger.v("RTTViewer_Activity_Main", "slideOffset=" + Math.min(1.0f, slideOffset) + ", top=" + topSheet.getTop() + ", bottom=" + topSheet.getBottom() + ", height=" + topSheet.getHeight(), false);
                // While dragging, the content follows the sheet on every frame without animation.
                updateContentOffset(false);
            }
        });

        trackerPathViewModel.getTopSheetParamsData().observe(this, topSheetParamsListItems -> {
            if (topSheetParamsListItems != null) {
                Logger.i("RTTViewer_Activity_Main", TOP_SHEET_LOG + "trackerPathViewModel.getTopSheetParamsData()", false);
                boolean onOneItemMode = settings.getBoolean("top_sheet_one_item_mode", false);
                // The data is updated in place in the active view. The code falls through to a
                // full rebuild when the adapter for the current mode does not exist yet.
                if (!onOneItemMode && cardsGridItemAdapter != null) {
                    Logger.i("RTTViewer_Activity_Main", "getTopSheetParamsData() update data in grid", false);
                    DeviceModel topSheetData = getDeviceByCode(getCurrentDevice());
                    Commons.DeviceInfo deviceInfo = Commons.getDeviceInfoByCode(devices, getCurrentDevice());
                    updateDeviceNameAndActivity(deviceInfo, topSheetData);
                    cardsGridItemAdapter.updateItems(topSheetParamsListItems);
                    cardsGridItemAdapter.updateDevice(deviceInfo, topSheetData);
                    return;
                }
                if (onOneItemMode && topParamsAdapter != null) {
                    Logger.i("RTTViewer_Activity_Main", "getTopSheetParamsData() update data in viewpager", false);
                    DeviceModel topSheetData = getDeviceByCode(getCurrentDevice());
                    Commons.DeviceInfo deviceInfo = Commons.getDeviceInfoByCode(devices, getCurrentDevice());
                    updateDeviceNameAndActivity(deviceInfo, topSheetData);
                    topParamsAdapter.updateData(topSheetParamsListItems);
                    return;
                }

                // if grid or viewpager not fully created or recreated
                Logger.i("RTTViewer_Activity_Main", TOP_SHEET_LOG + "getTopSheetParamsData() create data", false);
                setTopSheetData(topSheetParamsListItems);
                topSheet.post(() -> {
                    setTopSheetPeekHeight();
                    updateContentOffset(true);
                });
            }
        });
    }

    private void updateContentOffset(boolean animation) {
        // Content is shifted down by the sheet's bottom edge. A negative bottom never moves
        // content upward.
        int offset = Math.max(0, topSheet.getBottom());
        if (animation) {
            contentLayout.animate().translationY(offset).setDuration(200).start();
            layerButton.animate().translationY(offset).setDuration(200).start();
            text_distanse.animate().translationY(offset).setDuration(200).start();
        } else {
            contentLayout.setTranslationY(offset);
            layerButton.setTranslationY(offset);
            text_distanse.setTranslationY(offset);
        }
    }

    private void initTopSheetBehaviorVisibility() {
        Logger.i("RTTViewer_Activity_Main", TOP_SHEET_LOG + "initTopSheetBehaviorVisibility", false);

        // The top sheet layout is only set up while the track options card is hidden.
        if (trackOptionsCV.getVisibility() != View.VISIBLE) {
            // These views are looked up here only if initTopSheet has not assigned them yet.
            if (topSheetGridLayout == null)
                topSheetGridLayout = findViewById(R.id.recyclerGrid);

            if (fullCard == null)
                fullCard = findViewById(R.id.full_param_card);

            if (topBalanceLayout == null)
                topBalanceLayout = findViewById(R.id.account_balance_layout);

            // Balance visibility comes from the application-wide settings, not from this
            // activity's preferences.
            if (App_Application.getInstance().getSettings().getBoolean("account_balance_visibility", false))
                topBalanceLayout.setVisibility(View.VISIBLE);
            else
                topBalanceLayout.setVisibility(View.GONE);

            int topSheetState = settings.getInt("top_sheet_state", BottomSheetBehavior.STATE_HIDDEN);

            if (settings.getBoolean("top_sheet_one_item_mode", false)) {
                topSheetGridLayout.setVisibility(View.GONE);
                fullCard.setVisibility(View.VISIBLE);
            }
            else {
                topSheetGridLayout.setVisibility(View.VISIBLE);
                fullCard.setVisibility(View.GONE);
            }
            Logger.i("RTTViewer_Activity_Main", TOP_SHEET_LOG + "topSheetState = " + topSheetState, false);
            Logger.i("RTTViewer_Activity_Main", TOP_SHEET_LOG + "topSheetBehavior.getState() = " + topSheetBehavior.getState(), false);

            // A sheet that is already expanded is not overridden by the saved state.
            if (topSheetBehavior != null && topSheetBehavior.getState() != topSheetState && topSheetBehavior.getState() != BottomSheetBehavior.STATE_EXPANDED) {
                Logger.i("RTTViewer_Activity_Main", TOP_SHEET_LOG + "Set topsheet start state", false);
                topSheet.post(() -> {
                    setTopSheetPeekHeight();
                    // The saved state is read again at run time, because callbacks may have
                    // changed it after it was captured. The captured value is only the fallback.
                    int savedState = settings.getInt("top_sheet_state", topSheetState);
                    topSheetBehavior.setState(savedState);
                    updateContentOffset(false);
                });
            }
        }
    }

    private void setTopSheetData(final List<TopSheetParam> params) {
        Logger.i("RTTViewer_Activity_Main", TOP_SHEET_LOG + "setTopSheetData", false);
        DeviceModel topSheetData = getDeviceByCode(getCurrentDevice());
        Commons.DeviceInfo dev = Commons.getDeviceInfoByCode(devices, getCurrentDevice());

        updateDeviceNameAndActivity(dev, topSheetData);

        // The grid must be built before the view pager, because setupViewPager reads values
        // through cardsGridItemAdapter.
        setupGrid(params, dev, topSheetData);
        setupViewPager(params);
        setupTopItemButtons();
    }

    private void setupGrid(List<TopSheetParam> params, Commons.DeviceInfo dev, DeviceModel device) {
        // calc grid column count
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // There is one column per 100dp of screen width. For example, 1080px at 2.625 density
        // gives 1080 / 262 = 4 columns.
        int spanCount = displayMetrics.widthPixels / Commons.convertDpToPixel(100.0F, getApplicationContext()); // width

        // This cap stops a short list from leaving empty columns.
        if (spanCount > params.size()) spanCount = params.size();
        // An empty params list would give a span count of 0, which GridLayoutManager rejects
        // because it needs at least 1. Falling back to 3 also keeps the modulo in getSpanSize from
        // dividing by zero.
        if (spanCount <= 0) spanCount = 3;

        // set grid layout
        int finalSpanCount = spanCount;
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, spanCount);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int totalItems = params.size();
                int spanCount = finalSpanCount;

                int remainder = totalItems % spanCount;
                if (remainder == 0 || position < totalItems - remainder) {
                    return 1;
                }

                // items of the incomplete last row share the full row width
                int lastRowStart = totalItems - remainder;
                int remainingPositions = remainder;
                int maxPositionsInRow = spanCount;

                // The incomplete last row is split so its spans still add up to spanCount, with
                // the leftover spans going to the first items of that row. With 5 items and 3
                // columns, the remainder is 2 and lastRowStart is 3, so position 3 gets 3/2+1 = 2
                // spans and position 4 gets 1. With 7 items and 3 columns, the single last item
                // gets all 3 spans.
                int positionsToSpread = maxPositionsInRow % remainingPositions;
                int positionsToAdd = position - lastRowStart < positionsToSpread ? 1 : 0;
                int spanSizeOfLastItemInRow = maxPositionsInRow / remainingPositions + positionsToAdd;

                return spanSizeOfLastItemInRow;
            }
        });

        topSheetGridLayout.setHasFixedSize(false);
        topSheetGridLayout.setLayoutManager(gridLayoutManager);

        CardsGridItemAdapter.OnItemClickListener itemClickListener = (param, position) -> animateToSingleItem(position);
        cardsGridItemAdapter = new CardsGridItemAdapter(this, params, dev, device, deviceModels, itemClickListener);
        topSheetGridLayout.setAdapter(cardsGridItemAdapter);
    }

    private void setupViewPager(List<TopSheetParam> params) {
        int topSheetPosition = settings.getInt("top_sheet_position", 0);
        List<TrackerPathViewModel.TopItem> items = new ArrayList<>();

        // The pager adapter is reused unless the number of params changed.
        if (topParamsAdapter == null || topParamsAdapter.getItemCount() != params.size()) {
            topParamsAdapter = new TopParamsAdapter(this, params);
            topParamsViewPager.setAdapter(topParamsAdapter);
            // A limit of 19 keeps up to 19 pages on each side of the current page created.
            topParamsViewPager.setOffscreenPageLimit(19);
        }
        topParamsViewPager.setCurrentItem(topSheetPosition, false);

        for (TopSheetParam param : params) {
            String paramValue = cardsGridItemAdapter.getParamValue(param);
            items.add(new TrackerPathViewModel.TopItem(param.getItemCode(), paramValue));
        }
        trackerPathViewModel.setTopItemValue(items);

        topParamsViewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                // The page is remembered only while the single-card view is showing.
                if (fullCard.getVisibility() == View.VISIBLE)
                    settings_editor.putInt("top_sheet_position", position).apply();
            }
        });

        // ViewPager2's inner RecyclerView is reached after layout. The decoration count check
        // stops a repeated setup from adding a second indicator.
        topParamsViewPager.post(() -> {
            RecyclerView recyclerView = (RecyclerView) topParamsViewPager.getChildAt(0);
            if (recyclerView != null && recyclerView.getItemDecorationCount() == 0)
                recyclerView.addItemDecoration(new PagerIndicatorDecoration(this));
        });
    }

    private void animateToSingleItem(int position) {
        // The clicked position is saved before the visibility check, so it is kept even when the
        // single card is already visible.
        settings_editor.putInt("top_sheet_position", position).apply();
        if (fullCard.getVisibility() == View.VISIBLE) return;

        // This state is remembered so animateBackToGrid can return a sheet that was collapsed to
        // collapsed.
        oldTopSheetState = topSheetBehavior.getState();

        cardsLayout.setRotationY(0);
        cardsLayout.animate()
                .scaleX(0.95f)
                .scaleY(0.95f)
                .alpha(0f)
                .setDuration(120)
                .setInterpolator(new FastOutLinearInInterpolator())
                .withEndAction(() -> {
                    topSheetGridLayout.setVisibility(View.GONE);
                    fullCard.setVisibility(View.VISIBLE);

                    // The card starts slightly enlarged and then scales down to 1, which gives a
                    // zoom-in after the fade-out.
                    cardsLayout.setScaleX(1.05f);
                    cardsLayout.setScaleY(1.05f);

                    int topSheetPosition = settings.getInt("top_sheet_position", 0);
                    topParamsViewPager.setCurrentItem(topSheetPosition, false);

                    cardsLayout.animate()
                            .scaleX(1f)
                            .scaleY(1f)
                            .alpha(1f)
                            .setDuration(180)
                            .setInterpolator(new LinearOutSlowInInterpolator())
                            .start();

                    // The single-card view always sits collapsed, with the peek height recomputed
                    // for the card.
                    topSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    topSheet.post(() -> {
                        setTopSheetPeekHeight();
                        updateContentOffset(false);
                    });
                    settings_editor.putBoolean("top_sheet_one_item_mode", true).apply();
                })
                .start();
    }

    private void animateBackToGrid() {
        cardsLayout.setRotationY(0);
        // The position is cleared so the next switch to one card starts from the item that gets
        // clicked.
        settings_editor.remove("top_sheet_position").apply();
        cardsLayout.animate()
                .scaleX(0.95f)
                .scaleY(0.95f)
                .alpha(0f)
                .setDuration(120)
                .setInterpolator(new FastOutLinearInInterpolator())
                .withEndAction(() -> {
                    topSheetGridLayout.setVisibility(View.VISIBLE);
                    fullCard.setVisibility(View.GONE);
                    settings_editor.putBoolean("top_sheet_one_item_mode", false).apply();

                    cardsLayout.setScaleX(1.05f);
                    cardsLayout.setScaleY(1.05f);

                    cardsLayout.animate()
                            .scaleX(1f)
                            .scaleY(1f)
                            .alpha(1f)
                            .setDuration(180)
                            .setInterpolator(new LinearOutSlowInInterpolator())
                            .withEndAction(() -> {
                                topSheet.post(() -> {
                                    setTopSheetPeekHeight();
                                    updateContentOffset(false);
                                });

                                // The earlier collapsed state is restored only if the sheet is now
                                // expanded.
                                if (oldTopSheetState == BottomSheetBehavior.STATE_COLLAPSED && topSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED)
                                    topSheetBehavior.setState(oldTopSheetState);
                            })
                            .start();
                })
                .start();
    }

    private void setupTopItemButtons() {
        Button settingsBtn = findViewById(R.id.top_item_params);
        settingsBtn.setOnClickListener(v -> {
            Intent intent = new Intent(this, SetTopParamsActivity.class);
            // The login is captured at launch time, before the settings screen can change it.
            oldUsername = settings.getString("pref_lgt_login", "");
            settingsActivityLauncher.launch(intent); // change top sheet params
        });
    }

    @Override
    public void onTopItemClick(String code, String name) {
        animateBackToGrid();
    }

    /**
     * A forced hide is used once: the sheet comes back collapsed. A saved expanded state is also
     * restored as collapsed.
     */
    private void restoreTopSheetState() {
        boolean forceHide = settings.getBoolean("top_sheet_force_hide", false);
        if (forceHide) {
            topSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            settings_editor.remove("top_sheet_force_hide");
            return;
        }

        int topSheetState = settings.getInt("top_sheet_state", BottomSheetBehavior.STATE_HIDDEN);
        if (topSheetState == BottomSheetBehavior.STATE_EXPANDED)
            topSheetState = BottomSheetBehavior.STATE_COLLAPSED;
        topSheetBehavior.setState(topSheetState);
    }

    private void hideTopSheet() {
        if (topSheetBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN) {
            // The flag marks this hide as deliberate, so the HIDDEN callback keeps the sheet
            // hidden instead of collapsing it.
            if (settings_editor != null)
                settings_editor.putBoolean("top_sheet_force_hide", true).apply();
            topSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        }
    }

    private void updateDeviceNameAndActivity(Commons.DeviceInfo dev, DeviceModel device) {
        String deviceName = "";
        String deviceActivity = "";
        if (device != null) {
            if (dev != null)
                deviceName = dev.GetDeviceName();
            deviceActivity = getString(R.string.device_info_difftime1) + ": " + device.d + " " + device.t + " (" + Commons.getTrackerActiveState(getApplicationContext(), device) + ")";
        }

        // The toolbar is left untouched unless both the name and the activity text are known. The
        // activity text is only built when a device model exists.
        if (deviceName.isEmpty() || deviceActivity.isEmpty()) return;

        toolbar.setTitle(deviceName);
        // The subtitle is set only when its text changed.
        if (toolbar.getSubtitle() == null || !toolbar.getSubtitle().toString().equals(deviceActivity))
            toolbar.setSubtitle(deviceActivity);
        // An act value of 1 is shown green. Any other value is shown red.
        if (device.getAct() == 1)
            toolbar.setSubtitleTextColor(getResources().getColor(R.color.COLOR_GREEN_TRANSPARENT1));
        else
            toolbar.setSubtitleTextColor(getResources().getColor(R.color.colorRed));
    }

    private void setTopSheetPeekHeight() {
        Logger.i("RTTViewer_Activity_Main", TOP_SHEET_LOG + "setTopSheetPeekHeight", false);
        int balance_height, content_height, sheetHeight;
        if (topBalanceLayout.getVisibility() == View.VISIBLE)
            balance_height = topBalanceLayout.getHeight();
        else
            balance_height = 0;
        if (fullCard.getVisibility() == View.VISIBLE)
            content_height = fullCard.getHeight();
        else
            content_height = cardsLayout.getHeight();
        // The peek height is balance + content + header + 12dp. For example, 0 + 300 + 60 + 24
        // (12dp at density 2) = 384px.
        sheetHeight = balance_height + content_height + topHeader.getHeight() + Commons.convertDpToPixel(12.0F, this);
        Logger.i("RTTViewer_Activity_Main", TOP_SHEET_LOG + "balance_height = " + balance_height + "\ncontent_height = " + content_height + "\ntopHeader.getHeight() = " + topHeader.getHeight() + "\nsheetHeight = " + sheetHeight + "\ntopSheetBehavior.getPeekHeight() = " + topSheetBehavior.getPeekHeight(), false);
        // The peek height is changed, with animation, only when it differs.
        if (topSheetBehavior.getPeekHeight() != sheetHeight) {
            Logger.i("RTTViewer_Activity_Main", TOP_SHEET_LOG + "Set new peek height: " + sheetHeight, false);
            topSheetBehavior.setPeekHeight(sheetHeight, true);
        }
    }

    //endregion
    public DeviceModel getDeviceByCode(String code) {
        // This is a linear search that returns the first match, or null when no model has the
        // code.
        for (DeviceModel deviceModel : deviceModels) {
            if (deviceModel.getCode().equals(code)) {
                return deviceModel;
            }
        }
        return null;
    }

	private void updateTopParams(String currentDevCode) {
		Logger.i("RTTViewer_Activity_Main", "updateTopParams", false);
		//Получаем настройки верхнего окошка с параметрами
		trackerPathViewModel.getTopSheetParams(true);
		// Reads the value held right now. Null or empty skips the update, so the top items keep
		// their previous values.
		List<TopSheetParam> params_set = trackerPathViewModel.getTopSheetParamsData().getValue();
		if (params_set != null && !params_set.isEmpty()) {
			//Параметры устройства
			ArrayList<TrackerPathViewModel.TopItem> params = new ArrayList<>();
			JSONObject carInfo = null;
			DeviceModel currentModel = getDeviceByCode(currentDevCode);
			Commons.DeviceInfo device = Commons.getDeviceInfoByCode(this.devices, currentDevCode);
			//Перебираем настройки и заполняем параметры
			for (TopSheetParam s : params_set) {
				Logger.i("RTTViewer_Activity_Main", "params_set.size() > 0", false);
				String itemCode = s.getItemCode();
				// "-" is the default shown whenever no branch below supplies a value, including a
				// null item code.
				String itemValue = "-";
				if (itemCode != null) {
					if (itemCode.equalsIgnoreCase("username") ||
							itemCode.equalsIgnoreCase("device") ||
							itemCode.equalsIgnoreCase("devname")) {
						if (device != null) {
							if (itemCode.equalsIgnoreCase("username")) {
								// Username is shown only for devices without a link; linked
								// devices keep "-".
								if (device.getLink() == null) {
									itemValue = device.GetUsername();
								}
							} else if (itemCode.equalsIgnoreCase("device")) {
								if (device.GetModel() != null) {
									itemValue = device.GetModel();
								}
							} else if (itemCode.equalsIgnoreCase("devname")) {
								itemValue = device.GetDeviceName();
							}
						}
					} else if (itemCode.equalsIgnoreCase("diff_time")) {
						int diff_time = 0;
						String _temp;
						if (currentModel != null) {
							diff_time = currentModel.getDiff_time();
						}
						// Rounds down through each unit, so ">" marks a lower bound. For example,
						// 59 gives "59 sec", 150 gives ">2 min", 7200 gives ">2 hour" and 90000
						// (1500 min, 25 h) gives ">1 day".
						if (diff_time < 60) {
							_temp = String.valueOf(diff_time) + " "
									+ getString(R.string.device_app_sec);
						} else {
							int temp_time = diff_time / 60;
							if (temp_time < 60) {
								_temp = ">" + String.valueOf(temp_time) + " "
										+ getString(R.string.device_app_min);
							} else {
								temp_time = temp_time / 60;
								if (temp_time < 24) {
									_temp = ">" + String.valueOf(temp_time) + " "
											+ getString(R.string.device_app_hour);
								} else {
									temp_time = temp_time / 24;
									_temp = ">" + String.valueOf(temp_time) + " "
											+ getString(R.string.device_app_day);
								}
							}
						}
						// A device without a real position keeps the placeholder value
						if (currentModel != null
								&& !(currentModel.getGpslbs().equalsIgnoreCase("s")
								&& currentModel.getLatitude() == 1.1 && currentModel.getLongitude() == 1.1)) {
							itemValue = _temp;
						}
					} else {
						if (currentModel != null && currentModel.isEnabled()) {
							carInfo = Commons.GetDeviceData(this, 1, currentDevCode);
							if (carInfo == null) {
								itemValue = "";
							} else {
								try {
									DeviceModel model = null;
									// This does not break, so if codes repeat, the last matching
									// model wins.
									for (DeviceModel d : deviceModels) {
										if (d.getCode().equals(currentDevCode)) {
											model = d;
										}
									}
									// This is the same placeholder-position test as above, written
									// in negated form. Values from carInfo are shown only when the
									// model has a real position; otherwise the item keeps "-".
									if (model != null && (!model.getGpslbs().equalsIgnoreCase("s")
											|| model.getLatitude() != 1.1 || model.getLongitude() != 1.1)) {
										if (itemCode.equalsIgnoreCase("battery")) {
											if (model != null) {
												itemValue = model.getBattery(getApplicationContext());
											} else {
												itemValue = carInfo.getString(itemCode);
											}
										} else {
											itemValue = carInfo.getString(itemCode);
										}
									}
								} catch (JSONException e) {
									Logger.e("RTTViewer_Activity_Main", "", e, false);
								} catch (NullPointerException ignored) {
									itemValue = "";
								}
							}
						}
					}
				}
				// One item per setting, in settings order, even when the code is null.
				TrackerPathViewModel.TopItem item = new TrackerPathViewModel.TopItem(itemCode, itemValue);
				params.add(item);
			}
			trackerPathViewModel.setTopItemValue(params);
		}
	}

	public TrackPath.TrackInfo getTrackParams() {
		// A negative selection or an empty list yields a fresh empty TrackInfo rather than an
		// element.
		if (selectedTrack >= 0 && trackInfoList.size() != 0) {
			return trackInfoList.get(selectedTrack);
		}
		return new TrackPath.TrackInfo();
	}

	private void showErrorMessage(String message, String error_tag) {
		try {
			TextView error_text = findViewById(R.id.error_message);
			error_text.setText(message);
			createCircularReveal(errorCard);
			ImageView btnClose = findViewById(R.id.image_close);
			btnClose.setOnClickListener(v -> errorCard.setVisibility(View.GONE));
			Logger.v(error_tag, "Error with message: " + message + " from " + error_tag, false);
		} catch (WindowManager.BadTokenException e) {
			e.printStackTrace();
		}
	}

	private void createCircularReveal(final View view) {
		if(view != null) {
			int cx = (int) view.getX() + ((view.getWidth()) / 2);
			int cy = (int) view.getY();
			// The radius is the view's diagonal. For example, a 300x400 view gives 500.
			float finalRadius = (float) Math.hypot(view.getWidth(), view.getHeight());
			try {
				// The reveal animator needs an attached view. Otherwise, and on
				// IllegalStateException, the card is simply made visible without animation.
				if (view.isAttachedToWindow()) {
					Animator anim = ViewAnimationUtils.createCircularReveal(view, cx, cy, 0, finalRadius);
					view.setVisibility(View.VISIBLE);
					anim.start();
				} else {
					view.setVisibility(View.VISIBLE);
				}
			} catch (IllegalStateException e) {
				view.setVisibility(View.VISIBLE);
				Logger.e("RTTViewer_Activity_Main", e.getMessage(), false);
			}
		}
	}

	private void initDevices(String device_list) {
		// With an empty response nothing stored or in memory changes; only a toast is shown.
		if(device_list == null || device_list.length() == 0) {
			CustomTools.ShowToast(this, getText(R.string.signalling_error_update_devices).toString());
			Logger.i("TaskUpdateDevicesList", "Loading failed", true);
			return;
		}
		Logger.i("RTTViewer_Activity_Main", "Load devices. Request: " + device_list, true);
		Commons.DeviceInfo first_selected_device = null;

		JSONObject json_devices = null;
		try {
			// If parsing fails, result stays "" and the response falls through to the "001"
			// substring test or the failure branch.
			json_devices = new JSONObject(new String(device_list));
		} catch (JSONException e) {
			Logger.e("RTTViewer_Activity_Main", "", e, false);
		}
		String result = "";
		try {
			if (json_devices != null) {
				result = json_devices.getString("result");
				if (json_devices.isNull("apppass")) {
					// A null apppass is stored as 0; commit writes synchronously.
					settings_editor.putInt("apppass", 0).commit();
				} else {
					settings_editor.putInt("apppass", json_devices.getInt("apppass")).commit();
				}
			}
		} catch (JSONException e) {
			Logger.e("RTTViewer_Activity_Main", "", e, false);
		}
		if (result.equalsIgnoreCase("ok")) {
			// The raw response is stored first and then re-read for parsing, so memory matches the
			// saved copy.
			settings_editor.putString("pref_devices_list", device_list);
			settings_editor.commit();
			if(markerInfo != null) {
				markerInfo.updateDevices();
			}
			if (this.devices != null) {
				// Cleared in place, so the field keeps the same list instance.
				this.devices.clear();
			} else {
				this.devices = new ArrayList<>();
			}
			try {
				ArrayList<Commons.DeviceInfo> parse_result = Commons.ParseDevices(this,
						settings.getString("pref_devices_list", ""), false);
				if (parse_result != null) {
					if (parse_result.size() != 0) {
						this.devices.addAll(parse_result);
					}
				}
			} catch (JSONException e) {
				Logger.e("RTTViewer_Activity_Main", "", e, false);
			}
			if (this.devices == null) {
				this.devices = new ArrayList<>();
			}
			if (settings.getBoolean("statobjs_show_hide", false)) {
				showStatObjects();
			}

			createLinkDevices();

			// Both a stored login and a stored password select the account path; otherwise the
			// demo/hosting path below runs.
			if (!settings.getString("pref_lgt_login", "").equals("")
					&& !settings.getString("pref_lgt_passwd", "").equals("")) {
				//Запрашиваем список отмеченных устройств
				ArrayList<String> list_checked_hidecodes = new ArrayList<String>();
				String checked_items = settings.getString("checked_items", "");
				if (!checked_items.equals("")) {
					// Semicolon-separated hide codes with duplicates dropped. For example,
					// "a;b;a;" becomes [a, b], because split drops the trailing empty piece.
					String[] temp_items_arr = checked_items.split(";");
					for (String s : temp_items_arr) {
						if (!list_checked_hidecodes.contains(s)) {
							list_checked_hidecodes.add(s);
						}
					}
				}

				// The limit defaults to 4 and nocheck to false when not stored.
				DeviceActivity.setDeviceEnable(this, settings, list_checked_hidecodes, devices,
						settings.getBoolean("device_nocheck", false),
						settings.getInt("select_limit", 4));
				String cdevice = getCurrentDevice();
				boolean adevice_selected = false;
				boolean cdevice_selected = false;

				// Finds whether the current device is still checked and remembers the first
				// checked device.
				for (Commons.DeviceInfo s : this.devices) {
					if (s.isChecked()) {
						if (s.GetHideCode().equals(cdevice)) {
							cdevice_selected = true;
						}
						if (first_selected_device == null) {
							first_selected_device = s;
						}
						adevice_selected = true;
					}
				}

				if (!adevice_selected) {
					showDeviceAlert(true);
				}

				// The current device is replaced only when it is no longer checked, and the map
				// recentres on the new one.
				if (!cdevice_selected && first_selected_device != null) {
					setCurrentDevice(first_selected_device);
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

				// The position task and timer start only when the stored checked list is
				// non-empty.
				if (list_checked_hidecodes.size() != 0) {
					if (progress != null)
						progress.setVisibility(View.VISIBLE);
					if (trackerPathViewModel != null && trackerPathViewModel.isNeedFirstTracker()) {
						// Select the first enabled device other than the demo one
						for (Commons.DeviceInfo di : devices) {
							if (!di.GetHideCode().equals("86456123453142658763587")) {
								if (di.isEnable()) {
									setCurrentDevice(di);
									trackerPathViewModel.setNeedFirstTracker(false);
									break;
								}
							}
						}
					}
					startDevicePositionTask();
					StartTimer();
				}
				// && binds tighter than ||, so this means "only the demo device" or "no devices at
				// all".
				if (this.devices.size() == 1 && this.devices.get(0).GetHideCode().equals("86456123453142658763587")
						|| this.devices.size() == 0) {
					MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
					builder.setTitle(getString(R.string.block_device_title));
					builder.setIcon(R.drawable.ic_warning_dialog_material);
					builder.setMessage(getString(R.string.demo_warning));

					// The device-settings button is left out when the tariff hides settings; only
					// "later" remains.
					if (!tarifParams.isHideSettings()) {
						builder.setPositiveButton(
								R.string.nav_signal_device,
								(dialog, which) -> {
									Intent newActivity = new Intent(Activity_Main.this, DeviceActivity.class);
									newActivity.putExtra("nocheck", settings.getBoolean("device_nocheck", false));
									deviceActivityLauncher.launch(newActivity);
								});
					}
					builder.setNegativeButton(R.string.button_later,
							(dialog, which) -> {

							});

					builder.show();
				}

				Logger.i("TaskUpdateDevicesList", "Data loaded", true);
			} else {
				// On a monitoring platform other than the main domain the checked list is emptied;
				// otherwise only the demo device is checked.
				if (!WebApi.getMonitoringPlatform(Activity_Main.this, "").equals("") &&
						!(WebApi.equalMainDomain(WebApi.getMonitoringPlatform(Activity_Main.this, "")))) {
					settings_editor.putString("checked_items", "");
					settings_editor.commit();
				} else {
					// The trailing ";" follows the format split at the top of the account branch.
					settings_editor.putString("checked_items", "86456123453142658763587;");
					settings_editor.commit();

					//Активируем демоустройство
					for (Commons.DeviceInfo s : this.devices) {
						if (s.GetHideCode().equals("86456123453142658763587")) {
							s.SetChecked(true);
						}
					}

					startDevicePositionTask();

					StartTimer();

				}

				Logger.i("TaskUpdateDevicesList", "Demo data loaded", true);

				//Проверим выбрано ли хотя бы одно устройство для показа трека
				boolean isChecked = false;
				for (Commons.DeviceInfo s : this.devices) {
					if (s.isChecked()) {
						isChecked = true;
					}
				}
				if (!isChecked) {
					showDeviceAlert(true);
				}
				if (progress != null)
					progress.setVisibility(View.VISIBLE);
				StartTimer();
			}
		} else if (device_list.contains("result\":\"001")) {
			//Нет устройств, но логин авторизован
			if (!WebApi.getMonitoringPlatform(Activity_Main.this, "").equals("") &&
					!(WebApi.equalMainDomain(WebApi.getMonitoringPlatform(Activity_Main.this, "")))) {
				settings_editor.putString("pref_devices_list", "").commit();
			} else {
				// A login containing "*" gets an empty list instead of the demo device list.
				if (!settings.getString("pref_lgt_login", "").contains("*")) {
					settings_editor.putString("pref_devices_list", "{\"result\":\"ok\",\"cdev\":\"1\",\"Data\": [{\"username\"=\"robot\",\"code\"=\"86456123453142658763587\",\"device\"=\"GPS Robot\",\"devname\"=\"Demo tracker\",\"icon\"=\"2\"}]}")
							.commit();
				} else {
					settings_editor.putString("pref_devices_list", "").commit();
				}
			}
			if (this.devices != null) {
				this.devices.clear();
			} else {
				this.devices = new ArrayList<>();
			}
			try {
				ArrayList<Commons.DeviceInfo> parse_result = Commons.ParseDevices(this,
						settings.getString("pref_devices_list", ""), false);
				if (parse_result != null) {
					if (parse_result.size() != 0) {
						this.devices.addAll(parse_result);
					}
				}
			} catch (JSONException e) {
				Logger.e("RTTViewer_Activity_Main", "", e, false);
			}
			createLinkDevices();
			boolean isSelect = false;
			//Проверяем выбрано ли хоть одно устройство
			for (Commons.DeviceInfo di : this.devices) {
				if (di.isChecked()) {
					isSelect = true;
					break;
				}
			}
			if (!isSelect) {
				//Если не выбрано ни одно ТС, открываем настройки отметки ТС
				showDeviceAlert(true);
			}
			StartTimer();
		} else {
			CustomTools.ShowToast(this, getText(R.string.signalling_error_update_devices).toString());
			Logger.i("TaskUpdateDevicesList", "Loading failed", true);
		}
	}

	@Override
	public void processFinish(String output) {
		if (progress != null) {
			progress.setVisibility(View.GONE);
		}
		// Responses arriving while isStart is false only hide the progress bar; the devices are
		// not touched.
		if (isStart) initDevices(output);
	}

	private void addLinkToLoadImage(String url, JSONObject carInfo, ArrayList<DownloadParam> arrayList) throws JSONException {
		Logger.i("RTTViewer_Activity_Main", "file not exist", false);
		String path_folder = "";
		try {
			// With no "/", lastIndexOf gives -1 and substring throws.
			// StringIndexOutOfBoundsException is caught here as IndexOutOfBoundsException, leaving
			// the folder "". For example, "a/b/c.png" gives "a/b".
			int last_index_markerfolder = url.lastIndexOf("/");
			path_folder = url.substring(0, last_index_markerfolder);
			Logger.i("RTTViewer_Activity_Main", path_folder, false);
		} catch (IndexOutOfBoundsException e) {
			Logger.e("RTTViewer_Activity_Main", "", e, true);
		}
		DownloadParam param = new DownloadParam();
		param.set_folder(path_folder);
		// A missing "image" key throws JSONException to the caller, and nothing is added.
		param.set_url(WebApi.getHttpsApiDomainPath(Activity_Main.this) + "/" + carInfo.getString("image"));
		arrayList.add(param);
	}

	private String get_stat_objects_list() {
		String login = settings.getString("pref_lgt_login", "");
		String passwd_md5 = settings.getString("pref_lgt_passwd", "");
		// The stored password is sent as its MD5 hash under "passmd".
		passwd_md5 = CustomTools.getMD5String(passwd_md5);

		Map<String, String> params = new HashMap<>();
		params.put("username", login);
		params.put("passmd", passwd_md5);
		params.put("action", "get");
		params.put("app", "mda");
		String response = HttpTools.get_https_post_response(this, WebApi.getStatObjectsPhpPath(this), params);

		return response;
	}

	private String TranslateStatObjAnswer(String answer) {
		String result = "";
		// Any code other than 1001–1004 yields an empty string.
		if (answer.equalsIgnoreCase("1001")) {
			result = getString(R.string.error_code_1001);
		} else if (answer.equalsIgnoreCase("1002")) {
			result = getString(R.string.error_code_1002);
		} else if (answer.equalsIgnoreCase("1003")) {
			result = getString(R.string.error_code_1003);
		} else if (answer.equalsIgnoreCase("1004")) {
			result = getString(R.string.error_code_1004);
		}
		return result;
	}

	@Override
	public void checkLoginProcessFinish(String output) {
		if (output != null && !output.equals("")) {
			String temp = "";
			try {
				// The first four characters are the status code. A shorter answer throws, so temp
				// stays "" and takes the not-approved branch.
				temp = output.substring(0, 4);
			} catch (StringIndexOutOfBoundsException e) {
				Logger.e("RTTViewer_Activity_Main", "", e, true);
			}
			Logger.d("RTTViewer_Activity_Main", "Output: " + temp, false);
			if (temp.equals("1000")) {
				Logger.i("RTTViewer_Activity_Main", "approved", false);
				// login_approved is 1 when approved, 2 when not approved and 3 when the answer was
				// empty.
				login_approved = 1;
				if (progress != null)
					progress.setVisibility(View.VISIBLE);
				startDevicePositionTask();
			} else if (temp.equals("1004")) {
				MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(Activity_Main.this);
				builder.setTitle(getString(R.string.warning_title));
				builder.setIcon(R.drawable.ic_warning_dialog_material);
				builder.setMessage(getString(R.string.account_banned));
				builder.setPositiveButton(
						R.string.i_agree_button,
						null);
				loginAlert = builder.create();
				loginAlert.setOnDismissListener(dialog -> loginAlert = null);
			} else {
				Logger.i("RTTViewer_Activity_Main", "not approved", false);
				login_approved = 2;
				if (!settings.getString("pref_lgt_login", "").equals("")
						&& !settings.getString("pref_lgt_passwd", "").equals("")
				) {
					// For reg_state 2 no dialog is shown.
					if (settings.getInt("reg_state", -1) != 2) {
						MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(Activity_Main.this);
						builder.setTitle(getString(R.string.error));
						builder.setIcon(R.drawable.ic_warning_dialog_material);
						builder.setMessage(getString(R.string.viewer_login_not_approved));

						builder.setPositiveButton(R.string.change_pass_button, (dialog, which) -> {
							try {
								// Read again at click time, not taken from the check above.
								int reg_state = settings.getInt("reg_state", -1);
								Intent nextActivity = Commons.get_login_form_params(getApplicationContext());

								if (reg_state == 2) {
									nextActivity.putExtra("reg_not_confirm", true);
								} else {
									nextActivity.putExtra("reg_not_confirm", false);
								}
								nextActivity.putExtra("start_from_settings", true);
								boolean reg_hosting = false;
								String login_caption = getString(R.string.login_form_caption_lgt);
								if (!WebApi.getMonitoringPlatform(Activity_Main.this, "").equals("") &&
										!(WebApi.equalMainDomain(WebApi.getMonitoringPlatform(Activity_Main.this, "")))) {
									reg_hosting = true;
									login_caption = getString(R.string.login_form_caption_host);
								}
								nextActivity.putExtra("reg_hosting", reg_hosting);
								nextActivity.putExtra("login_caption", login_caption);
								// Records the login in effect before the login form opens.
								oldUsername = settings.getString("pref_lgt_login", "");
								loginActivityLauncher.launch(nextActivity);
							} catch (WindowManager.BadTokenException e) {
								e.printStackTrace();
							}
						});
						builder.setNegativeButton(R.string.close, (dialog, which) -> showErrorMessage(getString(R.string.error_code_1002), "Check login process"));
						loginAlert = builder.create();
						loginAlert.setOnDismissListener(dialog -> loginAlert = null);
						loginAlert.show();
					}
				} else {
					// Without stored credentials the position task still starts.
					if (progress != null)
						progress.setVisibility(View.VISIBLE);
					startDevicePositionTask();
				}
			}
		} else {
			Logger.i("RTTViewer_Activity_Main", "can't be approved. answer null or empty", false);
			login_approved = 3;
		}
	}

	private void startDevicePositionTask() {
		// At most one position task runs at a time; a finished one is replaced by a new instance.
		if(devicesPosition != null && devicesPosition.isAlive()) return;
		devicesPosition = new TaskGetMultipleDevicesPosition();
		devicesPosition.start();
	}

    /**
     * Returns the ".map" files directly inside folder. Subfolders are not searched. A missing
     * folder yields an empty set, and the set drops duplicate entries.
     */
    public static Set<File> findMapFiles(String folder) {
        Set<File> mapFiles = new HashSet<>();
        File file = new File(folder);
        if (file.exists()) {
            mapFiles.addAll(scan(file));
        }
        return mapFiles;
    }

    private static Collection<? extends File> scan(File file) {
        List<File> files = new ArrayList<>();
        File[] listFiles = file.listFiles(new FileFilter() {

            @Override
            public boolean accept(File pathname) {
                // The suffix test ignores case, so "City.MAP" matches. It looks only at the name,
                // so a folder ending in ".map" is also accepted.
                if (pathname.getName().toLowerCase().endsWith(".map")) {
                    return true;
                }
                return false;
            }
        });
        // listFiles returns null when the path is not a directory or cannot be read, which results
        // in an empty list.
        if (listFiles != null) {
            for (int i = 0; i < listFiles.length; i++) {
                files.add(listFiles[i]);
            }
        }
        return files;
    }

    /**
     * Maps a stored alarm type code (2..8) to its label, in the same order as autoCompleteTypes.
     * Any other code, including 0 and 1, yields an empty string.
     */
    private String getAlarmType(int setting) {
        String alarm = "";
        if (setting == 2)
            alarm = getString(R.string.zone_email);
        if (setting == 3)
            alarm = getString(R.string.zone_sms);
        if (setting == 4)
            alarm = getString(R.string.zone_log);
        if (setting == 5)
            alarm = getString(R.string.zone_telegram);
        if (setting == 6)
            alarm = getString(R.string.zone_viber);
        if (setting == 7)
            alarm = getString(R.string.zone_vk);
        if (setting == 8)
            alarm = getString(R.string.zone_max);

        return alarm;
    }

    /**
     * Opens the bottom sheet for editing geozone slot 1..4 of the current device. This needs a
     * network connection and a loaded zone with result code 1. Result code 3 means creation is
     * refused. Any other code, or a null zone, triggers a fresh loadGeozone instead of opening the
     * sheet.
     */
    private void createZoneDialog(int zone_num) {
        Logger.i("RTTViewer_Activity_Main", "createZoneDialog", false);
        if (CustomTools.haveNetworkConnection(getApplicationContext(), "RTTViewer_Activity_Main")) {
            if (zone != null && zone.getResultCode() == 1) {
                InfoWindow.closeAllInfoWindowsOn(mMapView);
                trackerPathViewModel.setCreateZoneMode(1);
                String[] autoCompleteTypes = {getString(R.string.zone_email),
                        getString(R.string.zone_sms), getString(R.string.zone_log),
                        getString(R.string.zone_telegram), getString(R.string.zone_viber),
                        getString(R.string.zone_vk), getString(R.string.zone_max)};

                AppCompatEditText zone_name = findViewById(R.id.create_zone_text);
                MaterialAutoCompleteTextView zone_type = findViewById(R.id.zone_alarm_type_spinner);
                Button zone_apply = findViewById(R.id.zone_apply_button);
                MaterialSwitch zone_state = findViewById(R.id.zone_state_check_switch);
                Button zone_size = findViewById(R.id.zone_size_btn);
                ConstraintLayout geozone_info_container = findViewById(R.id.geozone_info_container);
                ImageButton zone_help = findViewById(R.id.zone_help_button);
                CustomPaintingSurface zone_painting_view = this.findViewById(R.id.paintingSurface);
                if (zone_num == 1) {
                    // An unnamed slot shows a default colour name per slot: green, red, blue,
                    // yellow for 1..4.
                    if (this.zone.getZoneName1().equals(""))
                        zone_name.setText(getString(R.string.zone_green));
                    else
                        zone_name.setText(zone.getZoneName1());

                    // A slot with no saved zone starts with its alarm switch on. An existing zone
                    // shows its stored state, where 1 means on.
                    if (zone.getZone1().isAvailabe())
                        zone_state.setChecked((this.zone.getAlarmZoneOn1() == 1));
                    else
                        zone_state.setChecked(true);
                }

                if (zone_num == 2) {
                    if (this.zone.getZoneName2().equals(""))
                        zone_name.setText(getString(R.string.zone_red));
                    else
                        zone_name.setText(zone.getZoneName2());

                    if (zone.getZone2().isAvailabe())
                        zone_state.setChecked((this.zone.getAlarmZoneOn2() == 1));
                    else
                        zone_state.setChecked(true);
                }

                if (zone_num == 3) {
                    if (this.zone.getZoneName3().equals(""))
                        zone_name.setText(getString(R.string.zone_blue));
                    else
                        zone_name.setText(zone.getZoneName3());

                    if (zone.getZone3().isAvailabe())
                        zone_state.setChecked((this.zone.getAlarmZoneOn3() == 1));
                    else
                        zone_state.setChecked(true);
                }

                if (zone_num == 4) {
                    if (this.zone.getZoneName4().equals(""))
                        zone_name.setText(getString(R.string.zone_yellow));
                    else
                        zone_name.setText(zone.getZoneName4());

                    if (zone.getZone4().isAvailabe())
                        zone_state.setChecked((this.zone.getAlarmZoneOn4() == 1));
                    else
                        zone_state.setChecked(true);
                }

                // Switching on rebuilds this slot's rectangle from its stored bounds. Switching
                // off empties the polygon's points so it is no longer drawn. The invalidate then
                // redraws the map either way.
                zone_state.setOnCheckedChangeListener((compoundButton, state) -> {
                    if (state) {
                        if (zone_num == 1) {
                            zone.setAlarmZoneOn1(1);
                            // Only slot 1 checks that the stored zone exists and is available
                            // before drawing it. The other slots read their bounds
                            // unconditionally.
                            if (zone.getZone1() != null && zone.getZone1().isAvailabe()) {
                                ArrayList<GeoPoint> points = new ArrayList<>();
                                points.add(new GeoPoint(zone.getZone1().getLeft(), zone.getZone1().getTop()));
                                points.add(new GeoPoint(zone.getZone1().getRight(), zone.getZone1().getTop()));
                                points.add(new GeoPoint(zone.getZone1().getRight(), zone.getZone1().getBottom()));
                                points.add(new GeoPoint(zone.getZone1().getLeft(), zone.getZone1().getBottom()));
                                geoZone1.setPoints(points);
                                geoZone1.setTitle(zone.getZoneName1());
                            }
                        }
                        if (zone_num == 2) {
                            zone.setAlarmZoneOn2(1);
                            ArrayList<GeoPoint> points = new ArrayList<>();
                            points.add(new GeoPoint(zone.getZone2().getLeft(), zone.getZone2().getTop()));
                            points.add(new GeoPoint(zone.getZone2().getRight(), zone.getZone2().getTop()));
                            points.add(new GeoPoint(zone.getZone2().getRight(), zone.getZone2().getBottom()));
                            points.add(new GeoPoint(zone.getZone2().getLeft(), zone.getZone2().getBottom()));
                            geoZone2.setPoints(points);
                            geoZone2.setTitle(zone.getZoneName2());
                        }
                        if (zone_num == 3) {
                            zone.setAlarmZoneOn3(1);
                            ArrayList<GeoPoint> points = new ArrayList<>();
                            points.add(new GeoPoint(zone.getZone3().getLeft(), zone.getZone3().getTop()));
                            points.add(new GeoPoint(zone.getZone3().getRight(), zone.getZone3().getTop()));
                            points.add(new GeoPoint(zone.getZone3().getRight(), zone.getZone3().getBottom()));
                            points.add(new GeoPoint(zone.getZone3().getLeft(), zone.getZone3().getBottom()));
                            geoZone3.setPoints(points);
                            geoZone3.setTitle(zone.getZoneName3());
                        }
                        if (zone_num == 4) {
                            zone.setAlarmZoneOn4(1);
                            ArrayList<GeoPoint> points = new ArrayList<>();
                            points.add(new GeoPoint(zone.getZone4().getLeft(), zone.getZone4().getTop()));
                            points.add(new GeoPoint(zone.getZone4().getRight(), zone.getZone4().getTop()));
                            points.add(new GeoPoint(zone.getZone4().getRight(), zone.getZone4().getBottom()));
                            points.add(new GeoPoint(zone.getZone4().getLeft(), zone.getZone4().getBottom()));
                            geoZone4.setPoints(points);
                            geoZone4.setTitle(zone.getZoneName4());
                        }
                    } else {
                        if (zone_num == 1)
                            geoZone1.getPoints().clear();
                        if (zone_num == 2)
                            geoZone2.getPoints().clear();
                        if (zone_num == 3)
                            geoZone3.getPoints().clear();
                        if (zone_num == 4)
                            geoZone4.getPoints().clear();
                    }
                    mMapView.invalidate();
                });

                zone_apply.setOnClickListener(v -> {
                    // An empty name blocks saving. Whitespace alone passes this check.
                    if (zone_name.getText().toString().equals("")) {
                        CustomTools.ShowToast(getApplicationContext(), getString(R.string.zone_name_empty));
                        return;
                    }
                    // Apply needs a shape for the slot: either points drawn on the polygon or an
                    // already available saved zone. The check runs before any field of zone is
                    // changed, so a rejected apply leaves the stored zone untouched.
                    if (zone_num == 1 && geoZone1.getPoints().size() == 0 && !zone.getZone1().isAvailabe()) {
                        CustomTools.ShowToast(getApplicationContext(), getString(R.string.zone_size_empty));
                        return;
                    }
                    if (zone_num == 2 && geoZone2.getPoints().size() == 0 && !zone.getZone2().isAvailabe()) {
                        CustomTools.ShowToast(getApplicationContext(), getString(R.string.zone_size_empty));
                        return;
                    }
                    if (zone_num == 3 && geoZone3.getPoints().size() == 0 && !zone.getZone3().isAvailabe()) {
                        CustomTools.ShowToast(getApplicationContext(), getString(R.string.zone_size_empty));
                        return;
                    }
                    if (zone_num == 4 && geoZone4.getPoints().size() == 0 && !zone.getZone4().isAvailabe()) {
                        CustomTools.ShowToast(getApplicationContext(), getString(R.string.zone_size_empty));
                        return;
                    }

                    // Stays null when zone_num is outside 1..4. In that case the inside check is
                    // skipped and zone_in stays 1.
                    GeoZone.ZoneD zone_data = null;

                    // The bounds are replaced only when a shape was drawn. With no points, the
                    // previously saved rectangle for this slot is kept and only the name, state
                    // and alarm type change.
                    if (zone_num == 1) {
                        if (geoZone1.getPoints().size() != 0)
                            this.zone.setZone1(this.zone.getZoneFromPolygon(geoZone1));
                        geoZone1.setTitle(zone_name.getText().toString());
                        this.zone.setZoneName1(zone_name.getText().toString());
                        // Alarm state is stored as 1 for on and 2 for off, not 0/1.
                        this.zone.setAlarmZoneOn1(zone_state.isChecked() ? 1 : 2);
                        // The stored alarm type is the dropdown position plus 2, so position 0
                        // (email) is saved as 2 and position 6 is saved as 8. This must stay in
                        // step with getAlarmType and with the "- 2" applied when the dropdown is
                        // filled.
                        this.zone.setAlarmZoneType1(getAutoCompleteSelectedItemPosition(zone_type, autoCompleteTypes) + 2);
                        zone_data = this.zone.getZone1();
                    }

                    if (zone_num == 2) {
                        if (geoZone2.getPoints().size() != 0)
                            this.zone.setZone2(this.zone.getZoneFromPolygon(geoZone2));
                        geoZone2.setTitle(zone_name.getText().toString());
                        this.zone.setZoneName2(zone_name.getText().toString());
                        this.zone.setAlarmZoneOn2((zone_state.isChecked() ? 1 : 2));
                        this.zone.setAlarmZoneType2(getAutoCompleteSelectedItemPosition(zone_type, autoCompleteTypes) + 2);
                        zone_data = this.zone.getZone2();
                    }

                    if (zone_num == 3) {
                        if (geoZone3.getPoints().size() != 0)
                            this.zone.setZone3(this.zone.getZoneFromPolygon(geoZone3));
                        geoZone3.setTitle(zone_name.getText().toString());
                        this.zone.setZoneName3(zone_name.getText().toString());
                        this.zone.setAlarmZoneOn3((zone_state.isChecked() ? 1 : 2));
                        this.zone.setAlarmZoneType3(getAutoCompleteSelectedItemPosition(zone_type, autoCompleteTypes) + 2);
                        zone_data = this.zone.getZone3();
                    }

                    if (zone_num == 4) {
                        if (geoZone4.getPoints().size() != 0)
                            this.zone.setZone4(this.zone.getZoneFromPolygon(geoZone4));
                        geoZone4.setTitle(zone_name.getText().toString());
                        this.zone.setZoneName4(zone_name.getText().toString());
                        this.zone.setAlarmZoneOn4((zone_state.isChecked() ? 1 : 2));
                        this.zone.setAlarmZoneType4(getAutoCompleteSelectedItemPosition(zone_type, autoCompleteTypes) + 2);
                        zone_data = this.zone.getZone4();
                    }

                    // 2 when the current device already lies inside the zone, otherwise 1
                    int zone_in = 1;
                    if (zone_data != null) {
                        for (DeviceModel devmodel : deviceModels) {
                            if (devmodel.getCode().equals(getCurrentDevice())) {
                                // The test is strict on every side, so a device exactly on an edge
                                // counts as outside. Latitude must lie between getRight() and
                                // getLeft(), and longitude between getTop() and getBottom(). This
                                // matches the corner order used to build the polygon, where
                                // left/right feed the latitude and top/bottom feed the longitude
                                // of each GeoPoint.
                                if (devmodel.getLatitude() > zone_data.getRight() && devmodel.getLatitude() < zone_data.getLeft()
                                        && devmodel.getLongitude() < zone_data.getBottom() && devmodel.getLongitude() > zone_data.getTop()) {
                                    zone_in = 2;
                                }
                            }
                        }
                    }

                    // The zone is written first and then all settings for the same device. Both
                    // use getCurrentDevice(), so switching device between the calls would split
                    // the save.
                    this.zone.saveZone(getCurrentDevice(), zone_num, zone_in, zone_data, zone_name.getText().toString());
                    this.zone.saveAllSettings(getCurrentDevice());

                    // Runs 500 ms later, after exitFromCreateZone below has already run. It leaves
                    // create mode (-1), then either clears all four polygons when
                    // "pref_hide_gezone" is set (default true) or reloads the zones from the
                    // stored data.
                    new Handler().postDelayed(() -> {
                        trackerPathViewModel.setCreateZoneMode(-1);
                        if (settings.getBoolean("pref_hide_gezone", true)) {
                            if (geoZone1 != null)
                                geoZone1.getPoints().clear();
                            if (geoZone2 != null)
                                geoZone2.getPoints().clear();
                            if (geoZone3 != null)
                                geoZone3.getPoints().clear();
                            if (geoZone4 != null)
                                geoZone4.getPoints().clear();

                            InfoWindow.closeAllInfoWindowsOn(mMapView);
                            mMapView.invalidate();
                            CustomTools.ShowToast(Activity_Main.this,
                                    getString(R.string.zone_hidden_message));
                        } else {
                            if (zone != null)
                                this.loadGeozone();
                        }
                    }, 500L);

                    exitFromCreateZone();
                });


                zone_help.setOnClickListener(v -> openHelpFragment(zone_painting_view));

                zone_size.setOnClickListener(v -> {
                    Logger.i("RTTViewer_Activity_Main", "createZoneDialog zone size button", false);
                    blurView.setVisibility(View.GONE);
                    createZoneBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                    hideBottomNavigationView(bottomNavigation);
                    hideTopPanel();
                    geozone_info_container.setVisibility(View.VISIBLE);

                    // isResizeZone is true only while the painting surface is editing a shape. The
                    // buttons are hidden while it is set and restored by both cancel and save.
                    isResizeZone = true;
                    setButtonsVisibilityOnEditZone(!isResizeZone);
                    zoom_layout.setVisibility(View.GONE);

                    hideDevices();
                    zone_painting_view.setDevice(null);

                    // The first time, only the help is shown and the painting panel stays hidden.
                    // commit() writes the flag synchronously, so the help is not shown again on
                    // the next tap.
                    if (settings.getBoolean("first_zone_run", true)) {
                        openHelpFragment(zone_painting_view);

                        settings_editor.putBoolean("first_zone_run", false).commit();
                    } else {
                        zone_apply_cancel_panel.setVisibility(View.VISIBLE);
                        zone_painting_view.setVisibility(View.VISIBLE);
                        zone_painting_view.setFirstDraw(true);
                        center_on_device = false;
                        TextView device_name = this.findViewById(R.id.device_name);
                        TextView zone_name1 = this.findViewById(R.id.geozone_name);
                        for (Commons.DeviceInfo dev_info : devices) {
                            if (dev_info.GetHideCode().equals(getCurrentDevice())) {
                                // Falls back to the model when the device has no name.
                                if (dev_info.GetDeviceName().length() != 0)
                                    device_name.setText(getString(R.string.zone_create_for_device) + " " + dev_info.GetDeviceName());
                                else
                                    device_name.setText(getString(R.string.zone_create_for_device) + " " + dev_info.GetModel());
                            }
                        }
                        zone_name1.setText(getString(R.string.zone_create_zone_name) + " " + zone_name.getText().toString());
                    }

                    Button cancel = this.findViewById(R.id.cancel);
                    Button save = this.findViewById(R.id.save);
                    switch (zone_num) {
                        case 1:
                            zone_painting_view.setGeoZone(geoZone1);
                            break;
                        case 2:
                            zone_painting_view.setGeoZone(geoZone2);
                            break;
                        case 3:
                            zone_painting_view.setGeoZone(geoZone3);
                            break;
                        case 4:
                            zone_painting_view.setGeoZone(geoZone4);
                            break;
                    }
                    // Cancel discards the drawing via resetZoneSet and returns to the expanded
                    // sheet without touching zone. The bottom bar comes back only when
                    // "pref_hide_bottom_panel" is off.
                    cancel.setOnClickListener(v1 -> {
                        zone_apply_cancel_panel.setVisibility(View.GONE);
                        zone_painting_view.setVisibility(View.GONE);
                        zone_painting_view.resetZoneSet();

                        geozone_info_container.setVisibility(View.GONE);

                        isResizeZone = false;
                        if (!settings.getBoolean("pref_hide_bottom_panel", false)) {
                            showBottomNavigationView(bottomNavigation);
                        }
                        setButtonsVisibilityOnEditZone(!isResizeZone);
                        ShowTrackersPosition(true);

                        blurView.setVisibility(View.VISIBLE);
                        createZoneBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    });
                    save.setOnClickListener(view -> {
                        // setNewZone runs before the points are checked. The bounds are copied
                        // into zone only if the polygon then has points, and nothing is saved to
                        // storage until Apply.
                        zone_painting_view.setNewZone();
                        if (zone_num == 1 && geoZone1.getPoints().size() != 0)
                            this.zone.setZone1(this.zone.getZoneFromPolygon(geoZone1));
                        if (zone_num == 2 && geoZone2.getPoints().size() != 0)
                            this.zone.setZone2(this.zone.getZoneFromPolygon(geoZone2));
                        if (zone_num == 3 && geoZone3.getPoints().size() != 0)
                            this.zone.setZone3(this.zone.getZoneFromPolygon(geoZone3));
                        if (zone_num == 4 && geoZone4.getPoints().size() != 0)
                            this.zone.setZone4(this.zone.getZoneFromPolygon(geoZone4));

                        zone_apply_cancel_panel.setVisibility(View.GONE);
                        zone_painting_view.setVisibility(View.GONE);
                        geozone_info_container.setVisibility(View.GONE);

                        isResizeZone = false;
                        if (!settings.getBoolean("pref_hide_bottom_panel", false)) {
                            showBottomNavigationView(bottomNavigation);
                        }
                        setButtonsVisibilityOnEditZone(!isResizeZone);
                        ShowTrackersPosition(true);

                        blurView.setVisibility(View.VISIBLE);
                        createZoneBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    });
                });
                // Items are set before the text; setText with filter=false shows the saved choice
                // without filtering the dropdown list.
                zone_type.setSimpleItems(autoCompleteTypes);
                // Reverses the "+ 2" used on apply: a stored type of 5 selects index 3 (telegram).
                // A stored value below 2, such as an unset 0, would give a negative index, so it
                // is clamped to the first entry.
                int select_type = 0;
                if (zone_num == 1)
                    select_type = this.zone.getAlarmZoneType1() - 2;

                if (zone_num == 2)
                    select_type = this.zone.getAlarmZoneType2() - 2;

                if (zone_num == 3)
                    select_type = this.zone.getAlarmZoneType3() - 2;

                if (zone_num == 4)
                    select_type = this.zone.getAlarmZoneType4() - 2;

                if (select_type < 0)
                    select_type = 0;

                zone_type.setText(autoCompleteTypes[select_type], false);

                toolbar.setVisibility(View.GONE);
                hideTopSheet();
                infoButton.setVisibility(View.GONE);
                layerButton.hide();
                blurView.setVisibility(View.VISIBLE);
                createZoneBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            } else if (zone != null && zone.getResultCode() == 3) {
                CustomTools.ShowToast(getApplicationContext(), getString(R.string.zone_deny_create));
            } else {
                loadGeozone();
            }
        } else
            CustomTools.ShowToast(getApplicationContext(), getString(R.string.zone_oninet));
    }

    /**
     * This method opens the quick-zone sheet for the current device. The create button builds a
     * rectangular zone 4 around the device's last position from the chosen preset and saves it.
     */
    private void createQuickZoneDialog() {

        // Every save path checks the network again, because the connection can drop while the
        // sheet is open.
        if(!CustomTools.haveNetworkConnection(getApplicationContext(), "RTTViewer_Activity_Main")){
            CustomTools.ShowToast(getApplicationContext(), getString(R.string.zone_oninet));
            return;
        }

        String curDevice = getCurrentDevice();

        // AtomicReference serves as a mutable holder, because the click lambdas below may need to
        // replace a model that was null when the sheet opened.
        AtomicReference<DeviceModel> curItemModel = new AtomicReference<>(Commons.getDeviceItemModel(deviceModels, getCurrentDevice()));
        AtomicReference<Commons.DeviceInfo> curItemInfo = new AtomicReference<>(Commons.getDeviceInfoByCode(devices, getCurrentDevice()));

        // Creation is refused, in this order, for blocked devices, linked devices, one fixed
        // device code and test trackers.
        if(!curItemInfo.get().isEnable()) {
            CustomTools.ShowToast(getApplicationContext(), getString(R.string.block_device_text));
            return;
        }
        if(curItemInfo.get().getLink() != null){
            CustomTools.ShowToast(getApplicationContext(), getString(R.string.zone_deny_create_link));
            return;
        }

        if(curDevice.equals("86456123453142658763587")){
            CustomTools.ShowToast(getApplicationContext(), getString(R.string.zone_deny_create));
            return;
        }
        if(curItemInfo.get().getTestDevice() == 1){
            CustomTools.ShowToast(getApplicationContext(), getString(R.string.test_tracker_deny));
            return;
        }
        hideTopPanel();

        blurView.setVisibility(View.VISIBLE);

        quickZoneBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);

        MaterialAutoCompleteTextView alert_spinner = findViewById(R.id.zone_alert_spinner);
        RadioGroup zone_size_group = findViewById(R.id.zone_size_radio_group);
        int zone_alert_position = settings.getInt("zone_type_position", 0);

        // Captions are rebuilt on every opening because the preset sizes can be edited in
        // QuickZonePresetSettingsActivity. Only the stored index is checked.
        updateQuickZoneCaption(0, zone_alert_position == 0);
        updateQuickZoneCaption(1, zone_alert_position == 1);
        updateQuickZoneCaption(2, zone_alert_position == 2);

        zone_size_group.setOnCheckedChangeListener((group, checkedId) -> {
            int selectedZoneType = 0;
            if (checkedId == R.id.zone_size_small) selectedZoneType = 0;
            else if (checkedId == R.id.zone_size_medium) selectedZoneType = 1;
            else if (checkedId == R.id.zone_size_large) selectedZoneType = 2;

            // Each change is saved immediately, so the selection survives closing the sheet
            // without pressing create.
            settings.edit().putInt("zone_type_position", selectedZoneType).apply();
        });

        TextView custom_zone_plus = findViewById(R.id.zone_size_custom_button);
        custom_zone_plus.setOnClickListener(v -> {
            Intent intent = new Intent(Activity_Main.this, QuickZonePresetSettingsActivity.class);
            // Without a loaded position the editor opens on its own default centre.
            if (curItemModel.get() == null) curItemModel.set(Commons.getDeviceItemModel(deviceModels, getCurrentDevice()));
            if (curItemModel.get() != null) {
                intent.putExtra("current_device_lat", curItemModel.get().getLatitude());
                intent.putExtra("current_device_lon", curItemModel.get().getLongitude());
            }
            quickZonePresetSettingsLauncher.launch(intent);
        });

        String[] arrId = {getString(R.string.zone_email), getString(R.string.zone_sms), getString(R.string.zone_log), getString(R.string.zone_telegram),getString(R.string.zone_viber), getString(R.string.zone_vk), getString(R.string.zone_max) };

        alert_spinner.setSimpleItems(arrId);
        // The stored index must be between 0 and 6, the range of arrId.
        alert_spinner.setText(arrId[settings.getInt("zone_alert_position", 0)], false);

        Button zone_ok_btn = findViewById(R.id.zone_bottom_create_button);

        zone_ok_btn.setOnClickListener(v -> {
            if (CustomTools.haveNetworkConnection(getApplicationContext(), "RTTViewer_Activity_Main")) {

                blurView.setVisibility(View.GONE);

                quickZoneBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);

                settings_editor.putInt("zone_alert_position", getAutoCompleteSelectedItemPosition(alert_spinner, arrId));
                settings_editor.apply();

                // The device model is looked up again on click, in case it was not yet available
                // when the sheet was built.
                if (curItemModel.get() == null) curItemModel.set(Commons.getDeviceItemModel(deviceModels, getCurrentDevice()));
                if(curItemModel.get() != null) {

                    GeoPoint center = new GeoPoint(curItemModel.get().getLatitude(), curItemModel.get().getLongitude());

                    // The size index is read back from settings rather than captured, because the
                    // radio group listener saves every change straight away.
                    int zone_alert_position2 = settings.getInt("zone_type_position", 0);
                    // An index outside 0 to 2 keeps 25 × 25.
                    float w = 25, h = 25;
                    if (zone_alert_position2 == 0) {
                        w = settings.getFloat("w_50", 25);
                        h = settings.getFloat("h_50", 25);
                    }
                    if (zone_alert_position2 == 1) {
                        w = settings.getFloat("w_100", 50);
                        h = settings.getFloat("h_100", 50);
                    }
                    if (zone_alert_position2 == 2) {
                        w = settings.getFloat("w_500", 250);
                        h = settings.getFloat("h_500", 250);
                    }

                    // osmdroid's destinationPoint takes metres then a bearing in degrees, so h is
                    // the half-extent north–south (bearings 0 and 180) and w the half-extent
                    // east–west (90 and 270), as QuickZonePresetEditor previews them. With the
                    // small preset's defaults of 25 and 25, the zone is 50 m by 50 m.
                    GeoPoint topPoint = center.destinationPoint(h, 0);
                    GeoPoint bottomPoint = center.destinationPoint(h, 180);

                    GeoPoint leftPoint = center.destinationPoint(w, 90);
                    GeoPoint rightPoint = center.destinationPoint(w, 270);

                    geoZone4.getPoints().clear();
                    ArrayList<GeoPoint> polygon = new ArrayList<>();

                    // Each corner takes the latitude of the north or south point and the longitude
                    // of the east or west point, so the polygon is a rectangle aligned to the
                    // meridians. leftPoint lies at bearing 90 and rightPoint at bearing 270.
                    GeoPoint topRight = new GeoPoint(topPoint.getLatitude(), leftPoint.getLongitude());
                    polygon.add(new GeoPoint((IGeoPoint) topRight));

                    GeoPoint bottomRight = new GeoPoint(bottomPoint.getLatitude(), leftPoint.getLongitude());
                    polygon.add(new GeoPoint((IGeoPoint) bottomRight));

                    GeoPoint bottomLeft = new GeoPoint(bottomPoint.getLatitude(), rightPoint.getLongitude());
                    polygon.add(new GeoPoint((IGeoPoint) bottomLeft));

                    GeoPoint topLeft = new GeoPoint(topPoint.getLatitude(), rightPoint.getLongitude());
                    polygon.add(new GeoPoint((IGeoPoint) topLeft));

                    geoZone4.setPoints(polygon);

                    // Conversion runs only for a non-empty polygon. Here it always holds four
                    // corners.
                    if(geoZone4.getPoints().size() != 0) zone.setZone4(zone.getZoneFromPolygon(geoZone4));

                    geoZone4.setTitle(getString(R.string.zone_yellow));
                    zone.setZoneName4(getString(R.string.zone_yellow));
                    zone.setAlarmZoneOn4(1);
                    // Alert types are stored as the spinner index plus 2, so Telegram at index 3
                    // is stored as 5. initDeviceStateDialogLayout reverses this with minus 2.
                    zone.setAlarmZoneType4(getAutoCompleteSelectedItemPosition(alert_spinner, arrId) + 2);

                    GeoZone.ZoneD cur = zone.getZone4();

                    // Zone slot 4 is saved with type 2 on creation. Delete sends 1 or 2 depending
                    // on the position test there.
                    zone.saveZone(getCurrentDevice(), 4, 2, cur, getString(R.string.zone_yellow));
                    zone.saveAllSettings(getCurrentDevice());

                    // Each margin is a tenth of the zone's span in that axis. A span of 0.002
                    // degrees gives 0.0002.
                    double delta_x = Math.abs(cur.getLeft() - cur.getRight()) * 0.1;
                    double delta_y = Math.abs(cur.getTop() - cur.getBottom()) * 0.1;

                    BoundingBox bounds = new BoundingBox(cur.getLeft() + delta_x, cur.getBottom() + delta_y, cur.getRight() - delta_x, cur.getTop() - delta_y);

                    // Posting runs the zoom on a later pass of the UI loop, after the sheet and
                    // blur visibility changes above have been queued.
                    mMapView.post(() ->{
                        mMapView.zoomToBoundingBox(bounds, true);
                    });
                }
            } else CustomTools.ShowToast(getApplicationContext(), getString(R.string.zone_oninet));
        });

        Button zone_del_btn = findViewById(R.id.zone_bottom_delete_button);

        zone_del_btn.setOnClickListener(v -> {

            new MaterialAlertDialogBuilder(this)
                    .setTitle(R.string.delete_zone_title)
                    .setMessage(R.string.quick_zone_will_deleted_meesage)
                    .setPositiveButton(R.string.yes, (dialog, which) -> {

                        if (CustomTools.haveNetworkConnection(getApplicationContext(), "RTTViewer_Activity_Main")) {

                            blurView.setVisibility(View.GONE);
                            quickZoneBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);

                            GeoZone.ZoneD cur = zone.getZone4();

                            if (curItemModel.get() == null) curItemModel.set(Commons.getDeviceItemModel(deviceModels, getCurrentDevice()));

                            // The type is 1 unless the device-position test below holds, in which
                            // case it is 2. Without a loaded position it stays 1.
                            int zoneType = 1;

                            if (curItemModel.get() != null && (curItemModel.get().getLatitude() > cur.getRight()) && (curItemModel.get().getLatitude() < cur.getLeft()) && (curItemModel.get().getLongitude() < cur.getBottom()) && (curItemModel.get().getLongitude() > cur.getTop()))
                                zoneType = 2;

                            // Deletion zeroes the coordinates and sets the alarm flag to 2, then
                            // saves, so the server copy is overwritten rather than removed.
                            cur.set(0D, 0D, 0D, 0D);

                            String name = getString(R.string.zone_yellow);
                            zone.setZoneName4(name);
                            zone.setAlarmZoneOn4(2);

                            zone.saveZone(getCurrentDevice(), 4, zoneType, cur, name);
                            zone.saveAllSettings(getCurrentDevice());

                            geoZone4.getPoints().clear();
                            mMapView.invalidate();
                            CustomTools.ShowToast(getApplicationContext(), getString(R.string.zone_deleted));

                        } else CustomTools.ShowToast(getApplicationContext(), getString(R.string.zone_oninet));
                    })
                    .setNegativeButton(R.string.no, null)
                    .show();
        });


        // Delete is enabled only when zone 4 exists and reports itself available.
        if(zone.getZone4() != null && zone.getZone4().isAvailabe())zone_del_btn.setEnabled(true);
        else zone_del_btn.setEnabled(false);

        blurView.setVisibility(View.VISIBLE);
        toolbar.setVisibility(View.GONE);
        hideTopSheet();
        infoButton.setVisibility(View.GONE);
        layerButton.hide();

        quickZoneBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        trackerPathViewModel.setCreateZoneMode(2);
    }

    /**
     * This method sets one preset's radio caption from its stored half-extents and checks that
     * preset when selected is true.
     */
    private void updateQuickZoneCaption(int selectedZoneType, boolean selected) {

        RadioGroup zone_size_group = findViewById(R.id.zone_size_radio_group);

        RadioButton zoneSize50mRadioButton = findViewById(R.id.zone_size_small);
        RadioButton zoneSize100mRadioButton = findViewById(R.id.zone_size_medium);
        RadioButton zoneSize500mRadioButton = findViewById(R.id.zone_size_large);

        switch (selectedZoneType){
            case 0:

                float w_50 = settings.getFloat("w_50", 25);
                float h_50 = settings.getFloat("h_50", 25);

                // When both sizes still equal this preset's defaults, the resource caption is kept
                // as is. Otherwise the text before the first bracketed group is kept and the real
                // size is appended. For example, w_50 = 30 and h_50 = 40 give "(60x80 <measure>
                // )", because the stored values are half-extents.
                if(w_50 == 25 && h_50 == 25) zoneSize50mRadioButton.setText(getString(R.string.zone_type1));
                else zoneSize50mRadioButton.setText(getString(R.string.zone_type1).split("\\([^)]*\\)")[0] + "(" + Math.round(w_50 * 2) + "x" + Math.round(h_50 * 2) + " " + getString(R.string.zone_measure) + " )");

                if(selected) zone_size_group.check(R.id.zone_size_small);

                break;

            case 1:

                float w_100 = settings.getFloat("w_100", 50);
                float h_100 = settings.getFloat("h_100", 50);

                if(w_100 == 50 && h_100 == 50) zoneSize100mRadioButton.setText(getString(R.string.zone_type2));
                else zoneSize100mRadioButton.setText(getString(R.string.zone_type2).split("\\([^)]*\\)")[0] + "(" + Math.round(w_100 * 2) + "x" + Math.round(h_100 * 2) + " " + getString(R.string.zone_measure) + " )");

                if(selected) zone_size_group.check(R.id.zone_size_medium);

                break;

            case 2:

                float w_500 = settings.getFloat("w_500", 250);
                float h_500 = settings.getFloat("h_500", 250);

                if(w_500 == 250 && h_500 == 250) zoneSize500mRadioButton.setText(getString(R.string.zone_type3));
                else zoneSize500mRadioButton.setText(getString(R.string.zone_type3).split("\\([^)]*\\)")[0] + "(" + Math.round(w_500 * 2) + "x" + Math.round(h_500 * 2) + " " + getString(R.string.zone_measure) + " )");

                if(selected) zone_size_group.check(R.id.zone_size_large);

                break;
        }
    }

    private void setButtonsVisibilityOnEditZone(boolean toVisible){
        ((ImageView)findViewById(R.id.rotate_map_img)).setVisibility(toVisible ? View.VISIBLE : View.INVISIBLE);
        btn_next.setVisibility(toVisible ? View.VISIBLE : View.INVISIBLE);
        btn_previouse.setVisibility(toVisible ? View.VISIBLE : View.INVISIBLE);
        findme.setVisibility(toVisible? View.VISIBLE : View.INVISIBLE);
        goDeviceButton.setVisibility(toVisible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * This only hides the blur and the create sheet. Toolbar and button visibility are left
     * unchanged.
     */
    private void   exitFromCreateZone(){
        blurView.setVisibility(View.GONE);

        createZoneBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
    }

    private void openHelpFragment(CustomPaintingSurface surface){

        FrameLayout helpLayout = findViewById(R.id.help_fragment);

        helpLayout.setVisibility(View.VISIBLE);

        zone_apply_cancel_panel.setVisibility(View.GONE);
        surface.setVisibility(View.GONE);

        final FragmentManager supportFragmentManager = getSupportFragmentManager();
        final FragmentTransaction transaction = supportFragmentManager.beginTransaction();

        PaintHelpFragment helpFragment = new PaintHelpFragment();

        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // The fragment is given a tag and placed inside help_fragment. The map surface and the
        // apply panel are hidden until it closes.
        transaction.replace(R.id.help_fragment, helpFragment, "helpfragment");
        transaction.commit();

        // The close listener removes the fragment and restores the views hidden above.
        helpFragment.setOnCloseListener(() ->{
            FragmentTransaction t = supportFragmentManager.beginTransaction();

            t.remove(helpFragment);
            t.commit();

            helpLayout.setVisibility(View.GONE);
            zone_apply_cancel_panel.setVisibility(View.VISIBLE);
            surface.setVisibility(View.VISIBLE);

        });

    }

    /**
     * This method binds the tracker on/off controls to the current zone settings. Nothing is saved
     * until apply is pressed and the network check passes.
     */
    private void initDeviceStateDialogLayout(View dialogLayout){

        MaterialSwitch onSwitch = dialogLayout.findViewById(R.id.on_switch);
        MaterialSwitch offSwitch = dialogLayout.findViewById(R.id.off_switch);

        onSpinner = dialogLayout.findViewById(R.id.on_spinner);
        offSpinner = dialogLayout.findViewById(R.id.off_spinner);

        TextInputEditText offTimeText = dialogLayout.findViewById(R.id.time_text);

        String[] types = {getString(R.string.zone_email), getString(R.string.zone_sms), getString(R.string.zone_log), getString(R.string.zone_telegram), getString(R.string.zone_viber), getString(R.string.zone_vk), getString(R.string.zone_max)};

        onSpinner.setSimpleItems(types);

        // Stored types start at 2. Values below 2 fall back to the first item.
        int type_on = zone.getTrackerTypeOn() - 2;
        if (type_on < 0) type_on = 0;

        // Passing false to setText stops the dropdown from filtering on the new text.
        onSpinner.setText(types[type_on], false);

        offSpinner.setSimpleItems(types);

        int type_off = zone.getTrackerTypeOff() - 2;
        if (type_off < 0) type_off = 0;

        offSpinner.setText(types[type_off], false);

        onSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The text is rewritten with filtering off, so the field shows the full item
                // label.
                onSpinner.setText(types[position], false);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        offSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                offSpinner.setText(types[position], false);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // setChecked only fires these listeners when the state actually changes. A switch that
        // stays unchecked therefore never disables its controls, which is why the checks after
        // setChecked do it explicitly.
        onSwitch.setOnCheckedChangeListener((v,z) ->{
            onSpinner.setEnabled(z);
            findViewById(R.id.on_layout).setEnabled(z);
        });

        offSwitch.setOnCheckedChangeListener((v,z) -> {
            offSpinner.setEnabled(z);
            offTimeText.setEnabled(z);
            findViewById(R.id.off_layout).setEnabled(z);
        });

        onSwitch.setChecked(zone.getTrackerTurnOn() == 1);
        offSwitch.setChecked(zone.getTrackerTurnOff() == 1);

        if(!onSwitch.isChecked()){
            onSpinner.setEnabled(false);
            findViewById(R.id.on_layout).setEnabled(false);
        }
        if(!offSwitch.isChecked()){
            offSpinner.setEnabled(false);
            offTimeText.setEnabled(false);
            findViewById(R.id.off_layout).setEnabled(false);
        }


        offTimeText.setText(String.valueOf(zone.getTrackerTimeOff()));

        dialogLayout.findViewById(R.id.st_apply_btn_dlg).setOnClickListener(v->{
            if (!CustomTools.haveNetworkConnection(getApplicationContext(), "RTTViewer_Activity_Main")) {
                CustomTools.ShowToast(getApplicationContext(), getString(R.string.zone_oninet));
                return;
            }
            // 1 means enabled and 2 means disabled, the same convention used for the alarm flag.
            zone.setTrackerTurnOn(onSwitch.isChecked() ? 1 : 2);
            zone.setTrackerTurnOff(offSwitch.isChecked() ? 1 : 2);

            int typeOn = getAutoCompleteSelectedItemPosition(onSpinner, types);
            zone.setTrackerTypeOn(typeOn + 2);

            int typeOff = getAutoCompleteSelectedItemPosition(offSpinner, types);
            zone.setTrackerTypeOff(typeOff + 2);

            // An empty or non-numeric time is ignored and the previous value is kept.
            try {
                int v_ = Integer.valueOf(offTimeText.getText().toString());
                zone.setTrackerTimeOff(v_);
            }catch (NumberFormatException ignored){}

            zone.saveAllSettings(getCurrentDevice());
            // The info dialog is only animated out if it is currently shown.
            if(infoDialog.getVisibility() == View.VISIBLE) hideAnimationInfoDialog();
        });
    }

    /**
     * Binds the four zone rows inside the inflated dialog view v. Zones are numbered 1 to 4, and
     * each number selects its own getZoneN/getAlarmZoneOnN/getZoneNameN getters. The tap listeners
     * read the zone field when tapped, not when set up, so they always act on the current zone.
     */
    private void initZoneDialogLayout(View v, final Dialog dialog) {
        RelativeLayout zone1Layout = v.findViewById(R.id.zone1_layout);
        RelativeLayout zone2Layout = v.findViewById(R.id.zone2_layout);
        RelativeLayout zone3Layout = v.findViewById(R.id.zone3_layout);
        RelativeLayout zone4Layout = v.findViewById(R.id.zone4_layout);

        // A tap on an enabled zone zooms the map to it, with a 10% inset on each side
        zone1Layout.setOnClickListener(view -> {
            // The alarm flag is checked before the geometry. A zone whose flag is not 1 shows the
            // warning toast even if it has no geometry. An enabled zone with null geometry does
            // nothing at all.
            if (zone.getAlarmZoneOn1() == 1) {
                if (zone.getZone1() != null) {
                    // The offset is 10% of each span and always positive because of Math.abs. For
                    // example, edges at 30.0 and 30.5 give a 0.05 offset on each of those two
                    // edges.
                    double leftRight = Math.abs(zone.getZone1().getLeft() - zone.getZone1().getRight()) * 0.1;
                    double topBottom = Math.abs(zone.getZone1().getTop() - zone.getZone1().getBottom()) * 0.1;

                    BoundingBox boundingBox = new BoundingBox(zone.getZone1().getLeft() + leftRight, zone.getZone1().getBottom() + topBottom,
                            zone.getZone1().getRight() - leftRight, zone.getZone1().getTop() - topBottom);
                    // The zoom is queued on the map's UI thread message queue, so it runs after
                    // this click has been handled instead of inside it.
                    mMapView.post(new Runnable() {
                        @Override
                        public void run() {
                            mMapView.zoomToBoundingBox(boundingBox, true);
                        }
                    });

                    // The info card is hidden only while it is showing and alreadyPressed is
                    // false. Otherwise it stays as it is.
                    if (infoDialog.getVisibility() == View.VISIBLE) {
                        if (!alreadyPressed) {
                            hideAnimationInfoDialog();
                        }
                    }
                }
            } else {
                CustomTools.ShowToast(getApplicationContext(), getString(R.string.zone_disable_warning));
            }

        });

        // Same behaviour as zone 1, using the zone 2 getters.
        zone2Layout.setOnClickListener(view -> {
            if (zone.getAlarmZoneOn2() == 1) {
                if (zone.getZone2() != null) {
                    double leftRight = Math.abs(zone.getZone2().getLeft() - zone.getZone2().getRight()) * 0.1;
                    double topBottom = Math.abs(zone.getZone2().getTop() - zone.getZone2().getBottom()) * 0.1;

                    BoundingBox boundingBox = new BoundingBox(zone.getZone2().getLeft() + leftRight, zone.getZone2().getBottom() + topBottom,
                            zone.getZone2().getRight() - leftRight, zone.getZone2().getTop() - topBottom);
                    mMapView.post(new Runnable() {
                        @Override
                        public void run() {
                            mMapView.zoomToBoundingBox(boundingBox, true);
                        }
                    });

                    if (infoDialog.getVisibility() == View.VISIBLE) {
                        if (!alreadyPressed) {
                            hideAnimationInfoDialog();
                        }
                    }
                }
            } else {
                CustomTools.ShowToast(getApplicationContext(), getString(R.string.zone_disable_warning));
            }

        });

        // Same behaviour as zone 1, using the zone 3 getters.
        zone3Layout.setOnClickListener(view -> {
            if (zone.getAlarmZoneOn3() == 1) {
                if (zone.getZone3() != null) {
                    double leftRight = Math.abs(zone.getZone3().getLeft() - zone.getZone3().getRight()) * 0.1;
                    double topBottom = Math.abs(zone.getZone3().getTop() - zone.getZone3().getBottom()) * 0.1;

                    BoundingBox boundingBox = new BoundingBox(zone.getZone3().getLeft() + leftRight, zone.getZone3().getBottom() + topBottom,
                            zone.getZone3().getRight() - leftRight, zone.getZone3().getTop() - topBottom);
                    mMapView.post(new Runnable() {
                        @Override
                        public void run() {
                            mMapView.zoomToBoundingBox(boundingBox, true);
                        }
                    });

                    if (infoDialog.getVisibility() == View.VISIBLE) {
                        if (!alreadyPressed) {
                            hideAnimationInfoDialog();
                        }
                    }
                }
            } else {
                CustomTools.ShowToast(getApplicationContext(), getString(R.string.zone_disable_warning));
            }

        });

        // Same behaviour as zone 1, using the zone 4 getters.
        zone4Layout.setOnClickListener(view -> {
            if (zone.getAlarmZoneOn4() == 1) {
                if (zone.getZone4() != null) {
                    double leftRight = Math.abs(zone.getZone4().getLeft() - zone.getZone4().getRight()) * 0.1;
                    double topBottom = Math.abs(zone.getZone4().getTop() - zone.getZone4().getBottom()) * 0.1;

                    BoundingBox boundingBox = new BoundingBox(zone.getZone4().getLeft() + leftRight, zone.getZone4().getBottom() + topBottom,
                            zone.getZone4().getRight() - leftRight, zone.getZone4().getTop() - topBottom);
                    mMapView.post(new Runnable() {
                        @Override
                        public void run() {
                            mMapView.zoomToBoundingBox(boundingBox, true);
                        }
                    });

                    if (infoDialog.getVisibility() == View.VISIBLE) {
                        if (!alreadyPressed) {
                            hideAnimationInfoDialog();
                        }
                    }
                }
            } else {
                CustomTools.ShowToast(getApplicationContext(), getString(R.string.zone_disable_warning));
            }

        });


        // Tariff type 4 only offers the fourth zone
        if (tarifType == 4) {
            // These rows are only hidden. Their listeners and texts are still set up below.
            zone1Layout.setVisibility(View.GONE);
            zone2Layout.setVisibility(View.GONE);
            zone3Layout.setVisibility(View.GONE);
        }

        TextView zoneNameText1 = v.findViewById(R.id.zone_name_text);
        TextView zoneNameText2 = v.findViewById(R.id.zone_name_text2);
        TextView zoneNameText3 = v.findViewById(R.id.zone_name_text3);
        TextView zoneNameText4 = v.findViewById(R.id.zone_name_text4);

        TextView zoneEnableText1 = v.findViewById(R.id.zone_enable_text);
        TextView zoneEnableText2 = v.findViewById(R.id.zone_enable_text2);
        TextView zoneEnableText3 = v.findViewById(R.id.zone_enable_text3);
        TextView zoneEnableText4 = v.findViewById(R.id.zone_enable_text4);

        TextView zoneAlertText1 = v.findViewById(R.id.zone_alert_text);
        TextView zoneAlertText2 = v.findViewById(R.id.zone_alert_text2);
        TextView zoneAlertText3 = v.findViewById(R.id.zone_alert_text3);
        TextView zoneAlertText4 = v.findViewById(R.id.zone_alert_text4);

        ImageView menu1Button = v.findViewById(R.id.more_button);
        ImageView menu2Button = v.findViewById(R.id.more_button2);
        ImageView menu3Button = v.findViewById(R.id.more_button3);
        ImageView menu4Button = v.findViewById(R.id.more_button4);

        // The menu index is 1-based and matches the zone number of the row.
        menu1Button.setOnClickListener(view -> showItemMenu(1, view));

        menu2Button.setOnClickListener(view -> showItemMenu(2, view));

        menu3Button.setOnClickListener(view -> showItemMenu(3, view));

        menu4Button.setOnClickListener(view -> showItemMenu(4, view));

        // With no zone loaded, the texts keep whatever the layout defines.
        if (zone != null) {

            // A row counts as created only when its geometry exists and isAvailabe() is true.
            // Otherwise it shows the "not created" label with "-" placeholders.
            if (zone.getZone1() != null && zone.getZone1().isAvailabe()) {
                zoneNameText1.setText(zone.getZoneName1());
                // Only an alarm flag of exactly 1 reads as enabled. Any other value shows as
                // disabled.
                zoneEnableText1.setText(zone.getAlarmZoneOn1() == 1 ? getString(R.string.zone_enabled) : getString(R.string.zone_disabled));
                zoneAlertText1.setText(getAlarmType(zone.getAlarmZoneType1()));
            } else {
                zoneNameText1.setText(getString(R.string.zone_not_create));
                zoneEnableText1.setText("-");
                zoneAlertText1.setText("-");
            }

            if (zone.getZone2() != null && zone.getZone2().isAvailabe()) {
                zoneNameText2.setText(zone.getZoneName2());
                zoneEnableText2.setText(zone.getAlarmZoneOn2() == 1 ? getString(R.string.zone_enabled) : getString(R.string.zone_disabled));
                zoneAlertText2.setText(getAlarmType(zone.getAlarmZoneType2()));
            } else {
                zoneNameText2.setText(getString(R.string.zone_not_create));
                zoneEnableText2.setText("-");
                zoneAlertText2.setText("-");
            }

            if (zone.getZone3() != null && zone.getZone3().isAvailabe()) {
                zoneNameText3.setText(zone.getZoneName3());
                zoneEnableText3.setText(zone.getAlarmZoneOn3() == 1 ? getString(R.string.zone_enabled) : getString(R.string.zone_disabled));
                zoneAlertText3.setText(getAlarmType(zone.getAlarmZoneType3()));
            } else {
                zoneNameText3.setText(getString(R.string.zone_not_create));
                zoneEnableText3.setText("-");
                zoneAlertText3.setText("-");
            }

            if (zone.getZone4() != null && zone.getZone4().isAvailabe()) {
                zoneNameText4.setText(zone.getZoneName4());
                zoneEnableText4.setText(zone.getAlarmZoneOn4() == 1 ? getString(R.string.zone_enabled) : getString(R.string.zone_disabled));
                zoneAlertText4.setText(getAlarmType(zone.getAlarmZoneType4()));
            } else {
                zoneNameText4.setText(getString(R.string.zone_not_create));
                zoneEnableText4.setText("-");
                zoneAlertText4.setText("-");
            }

        }
    }

    public TrackPath.TrackParams getLoadTraksParams(){
        return trackParams;
    }

    /**
     * Opens the action menu for zone slot `position` (1 to 4). Any other value leaves zone1 null,
     * so only the "create" entry is offered. Item ids 0 to 3 are read back through the `zones`
     * list, which is filled in the same order as the menu.
     */
    private void showItemMenu(int position, View v){
        PopupMenu popupMenu;
        GeoZone.ZoneD zone1 = null;
        int alarm_zone = 0;
        ArrayList<String> zones = new ArrayList<>();
        if (position == 1) {
            zone1 = zone.getZone1();
            alarm_zone = zone.getAlarmZoneOn1();
            zone.getZoneName1();
        }
        if (position == 2) {
            zone1 = zone.getZone2();
            alarm_zone =  zone.getAlarmZoneOn2();
            zone.getZoneName2();
        }
        if (position == 3) {
            zone1 = zone.getZone3();
            alarm_zone =  zone.getAlarmZoneOn3();
            zone.getZoneName3();
        }
        if (position == 4) {
            zone1 = zone.getZone4();
            alarm_zone =  zone.getAlarmZoneOn4();
            zone.getZoneName4();
        }
        // An available zone gets four entries: view, edit, delete and an on/off toggle. Otherwise
        // there is a single "create" entry, also with id 0.
        if (zone1 != null && zone1.isAvailabe()) {
            zones.add(getString(R.string.zone_view));
            zones.add(getString(R.string.zone_edit));
            zones.add(getString(R.string.zone_delete));
            // An alarm flag of 1 means the zone is enabled, so the toggle offers to turn it off.
            // Any other value offers to turn it on.
            if (alarm_zone == 1) zones.add(getString(R.string.zone_turnoff));
            else zones.add(getString(R.string.zone_turnon));
        } else zones.add(getString(R.string.zone_create));

        popupMenu = new PopupMenu(Activity_Main.this, v);
        if (zone1 != null && zone1.isAvailabe()) {
            Commons.setPopupImage(this, popupMenu.getMenu().add(0, 0, 0, getString(R.string.zone_view)), R.drawable.ic_map, getResources().getColor(R.color.colorPrimaryGreen));
            Commons.setPopupImage(this, popupMenu.getMenu().add(0, 1, 0, getString(R.string.zone_edit)), R.drawable.ic_edit, getResources().getColor(R.color.colorPrimaryGreen));
            Commons.setPopupImage(this, popupMenu.getMenu().add(0, 2, 0, getString(R.string.zone_delete)), R.drawable.ic_delete_black_24dp, getResources().getColor(R.color.colorPrimaryGreen));
            if (alarm_zone == 1) {
                Commons.setPopupImage(this, popupMenu.getMenu().add(0, 3, 0, getString(R.string.zone_turnoff)), R.drawable.ic_tracker_on_off, getResources().getColor(R.color.colorPrimaryGreen));
            } else {
                Commons.setPopupImage(this, popupMenu.getMenu().add(0, 3, 0, getString(R.string.zone_turnon)), R.drawable.ic_tracker_on_off, getResources().getColor(R.color.colorPrimaryGreen));
            }
        }
        else Commons.setPopupImage(this, popupMenu.getMenu().add(0, 0, 0, getString(R.string.zone_create)), R.drawable.ic_create_black_24dp, getResources().getColor(R.color.colorPrimaryGreen));

        Commons.showPopupWithIcons(popupMenu);
        // These are effectively final copies of zone1 and alarm_zone, which the listener lambda
        // needs because both locals are reassigned above.
        GeoZone.ZoneD finalZone = zone1;
        int finalAlarm_zone = alarm_zone;
        popupMenu.setOnMenuItemClickListener(item -> {
            int id = item.getItemId();
            if (id == 0) {
                // Id 0 is either "view" or "create" depending on how the menu was built. The first
                // `zones` entry tells them apart.
                if (zones.get(0).equals(getString(R.string.zone_view))) {
                    // Viewing works only for an enabled zone. A disabled zone just shows a warning
                    // toast.
                    if (finalAlarm_zone == 1) {
                        // commit() writes synchronously, so the flag is stored before
                        // loadGeozone() runs.
                        settings_editor.putBoolean("pref_hide_gezone", false).commit();
                        loadGeozone();
                        // The zoom runs 400 ms after loadGeozone() returns. mMapView.post then
                        // queues it on the map view.
                        new Handler().postDelayed(() -> {
                            // Each edge is pulled in by 10% of its span. For example, left 10 and
                            // right 20 give d = 1, so the box uses 11 and 19 on that axis.
                            double d = (Math.abs(finalZone.getLeft() - finalZone.getRight()))*0.1;
                            double d1 = (Math.abs(finalZone.getTop() - finalZone.getBottom()))*0.1;
                            BoundingBox boundingBox = new BoundingBox((finalZone.getLeft() + d), (finalZone.getBottom() + d1), (finalZone.getRight() - d), (finalZone.getTop() - d1));
                            mMapView.post(() -> mMapView.zoomToBoundingBox(boundingBox, true));
                        }, 400);
                        // The identity check sees whether the zone bottom sheet is the dialog
                        // currently launched. If so it is closed; otherwise a visible info dialog
                        // is hidden, unless alreadyPressed is set.
                        if (trackerPathViewModel.getLaunchedDialog() != null && trackerPathViewModel.getLaunchedDialog() == zoneBottomMenuBehavior) {
                            closeZoneBottomMenuDialog();
                        } else {
                            if (infoDialog.getVisibility() == View.VISIBLE && !alreadyPressed) hideAnimationInfoDialog();
                        }
                        initTopSheetBehaviorVisibility();
                    }
                    else CustomTools.ShowToast(getApplicationContext(), getString(R.string.zone_disable_warning));
                } else if (zones.get(0).equals(getString(R.string.zone_create))) {
                    if (trackerPathViewModel.getLaunchedDialog() != null && trackerPathViewModel.getLaunchedDialog() == zoneBottomMenuBehavior) {
                        closeZoneBottomMenuDialog();
                    } else {
                        if (infoDialog.getVisibility() == View.VISIBLE && !alreadyPressed) hideAnimationInfoDialog();
                    }
                    // createZoneDialog opens 400 ms after the sheet or info dialog has started
                    // closing.
                    new Handler().postDelayed(() -> createZoneDialog(position), 400);
                }
            }
            if (id == 1) {
                if (trackerPathViewModel.getLaunchedDialog() != null && trackerPathViewModel.getLaunchedDialog() == zoneBottomMenuBehavior) {
                    // This hides the zone sheet inline. It clears the blur and the launched-dialog
                    // marker before hiding, so the refresh at the end of the listener is skipped
                    // for this item.
                    blurView.setVisibility(View.GONE);
                    trackerPathViewModel.setLaunchedDialog(null);
                    zoneBottomMenuBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                } else {
                    if (infoDialog.getVisibility() == View.VISIBLE && !alreadyPressed) hideAnimationInfoDialog();
                }
                // The same 10%-per-edge inset as the view action.
                double d2 = (Math.abs(finalZone.getLeft() - finalZone.getRight()))*0.1;
                double d3 = (Math.abs(finalZone.getTop() - finalZone.getBottom()))*0.1;
                BoundingBox boundingBox1 = new BoundingBox((finalZone.getLeft() + d2), (finalZone.getBottom() + d3), (finalZone.getRight() - d2), (finalZone.getTop() - d3));
                Projection proj = mMapView.getProjection();
                Rect rect = proj.getScreenRect();
                IGeoPoint topLeft = proj.fromPixels(rect.left, rect.top);
                IGeoPoint bottomRight = proj.fromPixels(rect.right, rect.bottom);
                if (!((finalZone.getLeft() < topLeft.getLatitude())&&(finalZone.getRight() > bottomRight.getLatitude())&&(finalZone.getBottom() < bottomRight.getLongitude())&&(finalZone.getTop() > topLeft.getLongitude())))
                    mMapView.post(() -> mMapView.zoomToBoundingBox(boundingBox1, true));
                new Handler().postDelayed(() -> createZoneDialog(position), 400);
            }
            if (id == 2) {
                String zone_name_to_delete = "";
                if (position == 1) zone_name_to_delete = zone.getZoneName1();
                if (position == 2) zone_name_to_delete = zone.getZoneName2();
                if (position == 3) zone_name_to_delete = zone.getZoneName3();
                if (position == 4) zone_name_to_delete = zone.getZoneName4();
                new MaterialAlertDialogBuilder(Activity_Main.this)
                        .setTitle(R.string.delete_zone_title)
                        .setMessage(getString(R.string.zone_will_deleted_meesage, zone_name_to_delete))
                        .setPositiveButton(R.string.yes, (dialog, whichButton) -> {
                            // Without a network connection, deletion stops here with a toast, and
                            // neither the zone nor the map is changed.
                            if (!CustomTools.haveNetworkConnection(getApplicationContext(), "RTTViewer_Activity_Main")) {
                                CustomTools.ShowToast(getApplicationContext(), getString(R.string.zone_oninet));
                                return;
                            }
                            // Defaults to 1 and becomes 2 only when the current device's
                            // coordinates pass all four edge comparisons below. It is only passed
                            // on to saveZone.
                            int zone_inside = 1;
                            for (DeviceModel deviceModel : deviceModels) {
                                if (deviceModel.getCode().equals(getCurrentDevice())) {
                                    if (deviceModel.getLatitude() > finalZone.getRight()) {
                                        if (deviceModel.getLatitude() < finalZone.getLeft()) {
                                            if (deviceModel.getLongitude() < finalZone.getBottom()) {
                                                if (deviceModel.getLongitude() > finalZone.getTop()) {
                                                    zone_inside = 2;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // Zeroes the bounds of the ZoneD captured when the menu opened, before
                            // it is handed to saveZone.
                            finalZone.set(0, 0, 0, 0);
                            // A deleted slot gets back its default colour name for its position,
                            // and its alarm flag becomes 2 (off).
                            String name = "";
                            if (position == 1) {
                                name = getString(R.string.zone_green);
                                zone.setZoneName1(name);
                                zone.setAlarmZoneOn1(2);
                            }
                            if (position == 2) {
                                name = getString(R.string.zone_red);
                                zone.setZoneName2(name);
                                zone.setAlarmZoneOn2(2);
                            }
                            if (position == 3) {
                                name = getString(R.string.zone_blue);
                                zone.setZoneName3(name);
                                zone.setAlarmZoneOn3(2);
                            }
                            if (position == 4) {
                                name = getString(R.string.zone_yellow);
                                zone.setZoneName4(name);
                                zone.setAlarmZoneOn4(2);
                            }
                            // The zone is saved first, and then all settings for the current
                            // device.
                            zone.saveZone(getCurrentDevice(), position, zone_inside, finalZone, name);
                            zone.saveAllSettings(getCurrentDevice());
                            if (position == 1) {
                                // Clearing the polygon's points removes the zone shape. The
                                // invalidate() call below redraws the map.
                                geoZone1.getPoints().clear();
                                // The info dialog's text views are reset only while that dialog is
                                // visible.
                                if (infoDialog.getVisibility() == View.VISIBLE) {
                                    TextView zone_name = findViewById(R.id.zone_name_text);
                                    zone_name.setText(getString(R.string.zone_not_create));
                                    TextView enable_zone = findViewById(R.id.zone_enable_text);
                                    enable_zone.setText("-");
                                    TextView alert_result = findViewById(R.id.zone_alert_text);
                                    alert_result.setText("-");
                                }
                            }
                            if (position == 2) {
                                geoZone2.getPoints().clear();
                                if (infoDialog.getVisibility() == View.VISIBLE) {
                                    TextView zone_name = findViewById(R.id.zone_name_text2);
                                    zone_name.setText(getString(R.string.zone_not_create));
                                    TextView enable_zone = findViewById(R.id.zone_enable_text2);
                                    enable_zone.setText("-");
                                    TextView alert_result = findViewById(R.id.zone_alert_text2);
                                    alert_result.setText("-");
                                }
                            }
                            if (position == 3) {
                                geoZone3.getPoints().clear();
                                if (infoDialog.getVisibility() == View.VISIBLE) {
                                    TextView zone_name = findViewById(R.id.zone_name_text3);
                                    zone_name.setText(getString(R.string.zone_not_create));
                                    TextView enable_zone = findViewById(R.id.zone_enable_text3);
                                    enable_zone.setText("-");
                                    TextView alert_result = findViewById(R.id.zone_alert_text3);
                                    alert_result.setText("-");
                                }
                            }
                            if (position == 4) {
                                geoZone4.getPoints().clear();
                                if (infoDialog.getVisibility() == View.VISIBLE) {
                                    TextView zone_name = findViewById(R.id.zone_name_text4);
                                    zone_name.setText(getString(R.string.zone_not_create));
                                    TextView enable_zone = findViewById(R.id.zone_enable_text4);
                                    enable_zone.setText("-");
                                    TextView alert_result = findViewById(R.id.zone_alert_text4);
                                    alert_result.setText("-");
                                }
                            }
                            mMapView.invalidate();
                            CustomTools.ShowToast(getApplicationContext(), getString(R.string.zone_deleted));
                        })
                        .setNegativeButton(R.string.no, null).show();
            }
            // Id 3 exists only for an available zone, so `zones` has four entries and index 3 is
            // the toggle label.
            if (id == 3) {
                // Toggling needs a network connection. Without one, only a toast is shown and
                // nothing is changed or saved.
                if (CustomTools.haveNetworkConnection(getApplicationContext(), "RTTViewer_Activity_Main")) {
                    if (zones.get(3).equals(getString(R.string.zone_turnoff))) {
                        if (position == 1) {
                            // Turning off sets the flag to 2 and empties the polygon, so the zone
                            // disappears from the map.
                            zone.setAlarmZoneOn1(2);
                            geoZone1.getPoints().clear();
                            TextView enable_zone = findViewById(R.id.zone_enable_text);
                            enable_zone.setText(getString(R.string.zone_disabled));
                        }
                        if (position == 2) {
                            zone.setAlarmZoneOn2(2);
                            geoZone2.getPoints().clear();
                            TextView enable_zone = findViewById(R.id.zone_enable_text2);
                            enable_zone.setText(getString(R.string.zone_disabled));
                        }
                        if (position == 3) {
                            zone.setAlarmZoneOn3(2);
                            geoZone3.getPoints().clear();
                            TextView enable_zone = findViewById(R.id.zone_enable_text3);
                            enable_zone.setText(getString(R.string.zone_disabled));
                        }
                        if (position == 4) {
                            zone.setAlarmZoneOn4(2);
                            geoZone4.getPoints().clear();
                            TextView enable_zone = findViewById(R.id.zone_enable_text4);
                            enable_zone.setText(getString(R.string.zone_disabled));
                        }
                    } else {
                        if (position == 1) {
                            // Turning on sets the flag to 1 and rebuilds the polygon from the
                            // stored bounds.
                            zone.setAlarmZoneOn1(1);
                            if (zone.getZone1() != null) {
                                if (zone.getZone1().isAvailabe()) {
                                    ArrayList<GeoPoint> geoPoints = new ArrayList<>();
                                    // The corners are added in order around the rectangle, so the
                                    // polygon's edges do not cross.
                                    geoPoints.add(new GeoPoint(zone.getZone1().getLeft(), zone.getZone1().getTop()));
                                    geoPoints.add(new GeoPoint(zone.getZone1().getRight(), zone.getZone1().getTop()));
                                    geoPoints.add(new GeoPoint(zone.getZone1().getRight(), zone.getZone1().getBottom()));
                                    geoPoints.add(new GeoPoint(zone.getZone1().getLeft(), zone.getZone1().getBottom()));
                                    geoZone1.setPoints(geoPoints);
                                    geoZone1.setTitle(zone.getZoneName1());
                                }
                            }
                            TextView enable_zone = findViewById(R.id.zone_enable_text);
                            enable_zone.setText(getString(R.string.zone_enabled));
                        }
                        if (position == 2) {
                            zone.setAlarmZoneOn2(1);
                            ArrayList<GeoPoint> geoPoints = new ArrayList<>();
                            geoPoints.add(new GeoPoint(zone.getZone2().getLeft(), zone.getZone2().getTop()));
                            geoPoints.add(new GeoPoint(zone.getZone2().getRight(), zone.getZone2().getTop()));
                            geoPoints.add(new GeoPoint(zone.getZone2().getRight(), zone.getZone2().getBottom()));
                            geoPoints.add(new GeoPoint(zone.getZone2().getLeft(), zone.getZone2().getBottom()));
                            geoZone2.setPoints(geoPoints);
                            geoZone2.setTitle(zone.getZoneName2());
                            TextView enable_zone = findViewById(R.id.zone_enable_text2);
                            enable_zone.setText(getString(R.string.zone_enabled));
                        }
                        if (position == 3) {
                            zone.setAlarmZoneOn3(1);
                            ArrayList<GeoPoint> geoPoints = new ArrayList<>();
                            geoPoints.add(new GeoPoint(zone.getZone3().getLeft(), zone.getZone3().getTop()));
                            geoPoints.add(new GeoPoint(zone.getZone3().getRight(), zone.getZone3().getTop()));
                            geoPoints.add(new GeoPoint(zone.getZone3().getRight(), zone.getZone3().getBottom()));
                            geoPoints.add(new GeoPoint(zone.getZone3().getLeft(), zone.getZone3().getBottom()));
                            geoZone3.setPoints(geoPoints);
                            geoZone3.setTitle(zone.getZoneName3());
                            TextView enable_zone = findViewById(R.id.zone_enable_text3);
                            enable_zone.setText(getString(R.string.zone_enabled));
                        }
                        if (position == 4) {
                            zone.setAlarmZoneOn4(1);
                            ArrayList<GeoPoint> geoPoints = new ArrayList<>();
                            geoPoints.add(new GeoPoint(zone.getZone4().getLeft(), zone.getZone4().getTop()));
                            geoPoints.add(new GeoPoint(zone.getZone4().getRight(), zone.getZone4().getTop()));
                            geoPoints.add(new GeoPoint(zone.getZone4().getRight(), zone.getZone4().getBottom()));
                            geoPoints.add(new GeoPoint(zone.getZone4().getLeft(), zone.getZone4().getBottom()));
                            geoZone4.setPoints(geoPoints);
                            geoZone4.setTitle(zone.getZoneName4());
                            TextView enable_zone = findViewById(R.id.zone_enable_text4);
                            enable_zone.setText(getString(R.string.zone_enabled));
                        }
                    }
                    // Settings are saved only after the flag and polygon have changed.
                    zone.saveAllSettings(getCurrentDevice());
                    mMapView.invalidate();
                } else {
                    CustomTools.ShowToast(getApplicationContext(), getString(R.string.zone_oninet));
                }
            }
            // Refreshes the zone sheet values after any item, but only while that sheet is still
            // the launched dialog.
            if (trackerPathViewModel.getLaunchedDialog() != null && trackerPathViewModel.getLaunchedDialog() == zoneBottomMenuBehavior) {
                setBottomZonesValues();
            }
            // Returning true marks every item click as handled.
            return true;
        });
    }

    /**
     * Only the negative button is wired up, and it opens the login form. Cancelling the dialog
     * does nothing else.
     */
    private void showDemoAlert(){
        MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(this);
        alertDialogBuilder.setTitle(getString(R.string.block_device_title))
                .setMessage(getString(R.string.demo_alert_message))
                .setIcon(R.drawable.ic_warning_dialog_material)
                .setCancelable(true)
                .setNegativeButton(getString(R.string.sign_button), (dialog, which) -> {
                    // The value is -1 when no registration state is stored. Only 2 marks the
                    // registration as not confirmed.
                    int reg_state = settings.getInt("reg_state", -1);
                    Intent LoginFormParams;
                    LoginFormParams = Commons.get_login_form_params(getApplicationContext());
                    if (reg_state == 2){
                        LoginFormParams.putExtra("reg_not_confirm", true);
                    } else
                        LoginFormParams.putExtra("reg_not_confirm", false);
                    LoginFormParams.putExtra("start_from_settings", true);
                    boolean reg_hosting = false;
                    String login_caption = getString(R.string.login_form_caption_lgt);
                    // reg_hosting and the host caption are used only when a monitoring platform is
                    // set and it is not the main domain. An empty value keeps the default caption.
                    if (!WebApi.getMonitoringPlatform(this, "").equals("")) {
                        if (!WebApi.equalMainDomain(WebApi.getMonitoringPlatform(this, ""))) {
                            reg_hosting = true;
                            login_caption = getString(R.string.login_form_caption_host);
                        }
                    }
                    LoginFormParams.putExtra("reg_hosting", reg_hosting);
                    LoginFormParams.putExtra("login_caption", login_caption);
                    // Recorded before the login screen opens, so it holds the login that was in
                    // effect at launch.
                    oldUsername = settings.getString("pref_lgt_login", "");
                    loginActivityLauncher.launch(LoginFormParams);
                    dialog.dismiss();
                });
        alertDialogBuilder.show();
    }

    /**
     * Builds a flat list in which each group header is followed by its entries. A header whose
     * group adds no items is dropped, and the link entry is followed by its links.
     */
    private ArrayList<Tracker> createTrakersList(){
        ArrayList<Tracker> trackers = new ArrayList<>();

        settings.getInt("tarid", 4);
        // A null or empty device list yields an empty list.
        if (devices != null){
            if (devices.size() != 0) {
                List<Tracker> trackersGroup = getDeviceGroup();

                for (Tracker track : trackersGroup) {
                    trackers.add(track);
                    //Groups
                    if (!track.getTrackName().equals(getString(R.string.device_link))) {
                        // A return of zero is treated as an empty group.
                        int num = addGroupItems(track.getId(), trackers);
                        if (num == 0) {
                            // remove(Object) drops the first element equal to this header, which
                            // is the one just added above.
                            trackers.remove(track);
                        }
                    } else {
                        //Links
                        addGroupLinks(track.getId(), trackers);
                    }
                }
            }
        }
        return trackers;
    }

    /**
     * Builds the group header list. Group ids ascend from the default group through own-device
     * groups, then one group per other user, then the links group.
     */
    private List<Tracker> getDeviceGroup() {
        Tracker item;
        LinkedHashMap<Integer, String> linkedHashMap = new LinkedHashMap<Integer, String>();
        ArrayList<Tracker> items = new ArrayList<>();

        int tar = settings.getInt("tarid", 4);

        item = new Tracker();

        // The default group (id 0) is listed only when "checked_items" holds a non-empty value.
        if (settings.getString("checked_items", "").length() != 0) {
            item.setItemType(Tracker.ItemType.GROUP);
            item.setTrackName(getString(R.string.device_default_group));
            item.setId(0);
            items.add(item);
        }

        // With tariff 4 or 5, m stays 1, so other users' groups are numbered from 1.
        int m = 1;

        // Own devices are grouped only when the tariff is not 4 or 5
        if (tar != 4 && tar != 5) {

            for (Commons.DeviceInfo inf : devices) {
                if (inf.GetUsername().equals(getString(R.string.mydevice)) && inf.getGroupId() != 0 && inf.isChecked() && inf.getLink() == null) {
                    // We put in hash group name for device
                    linkedHashMap.put(
                            inf.getGroupId(),
                            inf.getGroupName().length() != 0 ? inf.getGroupName() : String.valueOf(inf.getGroupId())
                    );
                }
            }

            // Sets m one past the highest own group id. For example, own groups 3 and 7 give m =
            // 8, so the first other user's group gets 8 and the next 9.
            for (Integer id : linkedHashMap.keySet()) {
                if (id > m)
                    m = id;
            }

            m++;
        }

        // Each other user gets one group. A user whose name equals an existing group name joins
        // that group instead of getting a new id.
        for (Commons.DeviceInfo inf : devices) {
            if (!inf.GetUsername().equals(getString(R.string.mydevice)) && inf.isChecked() && inf.getLink() == null) {
                boolean g_exists = false;
                for (Integer id : linkedHashMap.keySet()) {
                    if (linkedHashMap.get(id).equals(inf.GetUsername())) {
                        inf.setGroupId(id);
                        g_exists = true;
                    }
                }

                // "robot" devices never get a new group and keep their current group id.
                if (!g_exists && !inf.GetUsername().equals("robot")) {
                    // An empty username is shown as the numeric group id.
                    linkedHashMap.put(m, (inf.GetUsername().length() != 0 ? inf.GetUsername() : String.valueOf(m))); // Group name instead of user
                    inf.setGroupId(m);
                    m++;
                }
            }
        }

        // LinkedHashMap keeps insertion order, so groups appear in the order they were first seen.
        for (Integer id : linkedHashMap.keySet()) {
            Tracker g_item = new Tracker();
            g_item.setId(id);
            g_item.setTrackName(linkedHashMap.get(id));
            g_item.setItemType(Tracker.ItemType.GROUP);
            items.add(g_item);
        }

        // The links group appears only when at least one stored link has isShown() set.
        String js_ext_links = settings.getString("ext_links", "");

        if (js_ext_links.length() != 0) {
            ArrayList<TrackerLinkFragment.Link> extlinks;
            extlinks = new Gson().fromJson(js_ext_links, new TypeToken<ArrayList<TrackerLinkFragment.Link>>(){}.getType());
            boolean show_extlinks = false;

            if (extlinks != null && extlinks.size() != 0) {
                for (TrackerLinkFragment.Link link : extlinks)
                    if (link.isShown()) {
                        show_extlinks = true;
                    }

                if (show_extlinks) {
                    // Adding Group item group for links
                    Tracker g_item = new Tracker();
                    // m + 1 is above every group id handed out before it, so the links group
                    // cannot share an id with a device group.
                    g_item.setId(m + 1);
                    g_item.setTrackName(getString(R.string.device_link));
                    g_item.setItemType(Tracker.ItemType.GROUP);
                    items.add(g_item);
                }
            }
        }

        for (Tracker item_ : items) {
            int d_group = item_.getParentId();
        }

        return items;
    }

    /**
     * Adds the checked, unlinked devices of group g_id and returns how many were added.
     */
    private int addGroupItems(int g_id, ArrayList<Tracker> items) {
        int tar = settings.getInt("tarid", 4);
        int c_count = 0;

        // Under tariff 4 or 5 this overwrites every device's group id with 0, so all devices fall
        // under the default group.
        for (Commons.DeviceInfo inf : devices) {
            // For private observer do not grouping devices
            if (tar == 4 || tar == 5)
                inf.setGroupId(0);

            if (inf.getGroupId() == g_id && inf.isChecked() && inf.getLink() == null) {
                items.add(setItem(g_id, inf));
                c_count++;
            }
        }

        return c_count;
    }

    /**
     * Adds only linked devices whose group name equals the device_link string. Returns true when
     * at least one was added.
     */
    private boolean addGroupLinks(int id, ArrayList<Tracker> items) {
        int tar = settings.getInt("tarid", 4);
        boolean g_check = false;

        for (Commons.DeviceInfo inf : devices) {
            if (inf.getGroupName().equals(getString(R.string.device_link)) && inf.isChecked() && inf.getLink() != null) {
                items.add(setItem(id, inf));
                if (inf.isChecked())
                    g_check = true;
            }
        }

        return g_check;
    }

    /**
     * Device rows always get id 0. The parent id ties each row to its group header.
     */
    private Tracker setItem(int group_id, Commons.DeviceInfo inf) {
        Tracker item = new Tracker();
        item.setId(0);
        item.setTrackName(inf.GetDeviceName());
        item.setModel(inf.GetModel());
        item.setImei(inf.getImei());
        item.setCode(inf.GetHideCode());
        item.setItemType(Tracker.ItemType.ITEM);
        item.setParentId(group_id);
        item.setIconId(inf.getIcon());
        item.setShown(inf.isChecked());
        item.setEnable(inf.isEnable());
        item.setDate(inf.getDate());
        item.setTestDrive(inf.getTestDevice());
        item.setUsername(inf.GetUsername());
        item.setVisible(inf.isVisible());
        item.setPhone(inf.getPhone());
        item.setFriends(inf.getFriends());
        if (inf.getLink() != null)
            item.setLink(inf.getLink());

        return item;
    }

    /**
     * With stored external links, the user chooses to keep or delete them. Every path ends in
     * reloadMapData().
     */
    private void showLinkDialog() {
        String js_ext_links = settings.getString("ext_links", "");

        if (js_ext_links.length() != 0) {
            MaterialAlertDialogBuilder dlg = new MaterialAlertDialogBuilder(this);
            dlg.setTitle(getString(R.string.block_device_title));
            dlg.setIcon(R.drawable.ic_warning_dialog_material);
            dlg.setMessage(getString(R.string.delete_link_login_message));
            dlg.setPositiveButton(R.string.stay_button, (dlgInterface, i) -> {
                reloadMapData();
            });
            dlg.setNegativeButton(R.string.delete, (dlgInterface, i) -> {
                // commit() writes synchronously, so the reload already sees the links cleared.
                settings_editor.putString("ext_links", "").commit();
                reloadMapData();
            });
            dlg.show();
        } else {
            reloadMapData();
        }
    }

    private void showDeviceAlert(boolean show) {
        if (show) {
            CardView nodevice_card;
            Button btn_device_setting;
            TextView title_text, warning_text;
            boolean show_device_setting = false;

            nodevice_card = findViewById(R.id.nodevice_card);
            btn_device_setting = findViewById(R.id.tracker_button);
            title_text = findViewById(R.id.title_text);
            warning_text = findViewById(R.id.warning_text);

            // When devices exist but none is active, the texts switch to the "not active" wording.
            // Otherwise the layout's own texts stay.
            if (devices.size() != 0) {
                show_device_setting = true;
            }

            Logger.i("RTTViewer_Activity_Main", "No devices added or activated: Device count: " + devices.size(), false);

            if (show_device_setting) {
                title_text.setText(getString(R.string.device_noactive_title1));
                warning_text.setText(getString(R.string.device_noactive_warning1));
            }

            if (!tarifParams.isHideSettings()) {
                btn_device_setting.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent it = new Intent(Activity_Main.this, DeviceActivity.class);
                        // Clears "device_nocheck" before DeviceActivity opens.
                        settings_editor.putBoolean("device_nocheck", false).commit();
                        deviceActivityLauncher.launch(it);
                    }
                });
            } else {
                btn_device_setting.setVisibility(View.GONE);
            }

            Animation slide_up = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bottom_up);

            nodevice_card.startAnimation(slide_up);

            nodevice_card.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns the index of the entry equal to the field text. With no match it returns
     * alert_tmp.length, e.g. 2 for {"a","b"} and "c".
     */
    private static int getAutoCompleteSelectedItemPosition(MaterialAutoCompleteTextView alertSpinner, String[] alert_tmp) {
        int position = 0;
        String selection = alertSpinner.getText().toString();

        for (String val : alert_tmp) {
            if (val.equals(selection)) {
                break;
            }
            position++;
        }

        return position;
    }

    /**
     * Returns true to consume the back press and show the prompt. A second press within 3000 ms
     * returns false and lets the exit go ahead.
     */
    private boolean twoClickExit() {
        boolean click_enabled = settings.getBoolean("pref_2click_exit", false);

        if (click_enabled) {
            Logger.v("RTTViewer_Activity_Main", "Two click to exit enabled.", false);

            if ((System.currentTimeMillis() - exitTime) > 3000) {
                Snackbar snackbar;

                // The snackbar lasts 3000 ms, the same span as the exit window.
                snackbar = Snackbar.make(drawer, getString(R.string.click_to_exit_message), 3000);
                View sbView = snackbar.getView();
                TextView tw = sbView.findViewById(R.id.snackbar_text);
                tw.setTextSize(17);
                tw.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                CoordinatorLayout.LayoutParams sb_params = (CoordinatorLayout.LayoutParams) sbView.getLayoutParams();
                sb_params.setMargins(sb_params.leftMargin + 10, sb_params.topMargin, sb_params.rightMargin + 10, sb_params.bottomMargin + 5);
                sbView.setLayoutParams(sb_params);
                sbView.setBackgroundColor(getResources().getColor(R.color.colorNavHeader));
                snackbar.show();

                exitTime = System.currentTimeMillis();

                return true;
            }

            return false;
        }

        return false;
    }

	/*
	 * Fills and shows the device info dialog: device fields, info tabs and their visibility,
	 * the tab selection handler, and the delete and sms actions.
	 */
	@SuppressWarnings("deprecation")
	void showDeviceInfo(final Commons.DeviceInfo device, final String code, final DeviceModel model, final int image, final boolean showbtn) {
		// The flag is raised only when the dialog opens from hidden, so refreshing an open dialog
		// keeps the current date selection state.
		if (infoDialog.getVisibility() != View.VISIBLE)
			firstDateSelected = true;
		deviceInfoCode = code;

		final Context context = getApplicationContext();

		// Blocked devices, and "s" devices whose latitude and longitude are both exactly 1.1, get
		// a warning and return before rtt_imei or any dialog field is touched.
		if(!model.isEnabled()){
			MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(this);
			dialogBuilder.setTitle(getString(R.string.block_device_title))
					.setMessage(getString(R.string.block_device_text))
					.setIcon(R.drawable.ic_warning_dialog_material).setCancelable(false)
					.setNegativeButton("ОК", (di, sm) -> {
                        di.cancel();
                    });
			dialogBuilder.show();
			return;
		}else if(model.getGpslbs().equalsIgnoreCase("s") && model.getLatitude() == 1.1 && model.getLongitude() == 1.1) {
			MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(this);
			dialogBuilder.setTitle(getString(R.string.block_device_title))
					.setMessage(getString(R.string.block_device_nodata))
					.setIcon(R.drawable.ic_warning_dialog_material).setCancelable(false)
					.setNegativeButton("ОК", (di, sm) -> {
                        di.cancel();
                    });
			dialogBuilder.show();
			return;
		}
		else{
			// Dates with data are requested for getCurrentDevice(), not for the device passed in.
			getDatesWithData(List.of(getCurrentDevice()));
		}
		// Without a device (its code is not in the list) the fields below are left as they are.
		String[] alias = (device != null) ? new String[]{device.GetDeviceName(),device.GetModel(),device.GetUsername()} : new String[]{"", "", ""};
		// An empty device name falls back to the model string.
		String data = (alias[0].equals("")) ? alias[1] : alias[0];
		String model_str = alias[1];
		String username = alias[2];
		// Linked devices show "-" as the user, so they never get the delete bar.
		if(device != null && device.getLink() != null)
			username    = "-";
		if(device != null)
			settings_editor.putString("rtt_imei", device.getImei()).commit();
		try{
			if(device != null) {
				SharedPreferences default_settings = PreferenceManager.getDefaultSharedPreferences(context);
				// The delete bar appears only in the showbtn mode and only for the logged-in
				// user's own device. The scroll view is anchored above it so the bar does not
				// cover the last fields.
				if (showbtn && username.equals(getString(R.string.mydevice))) {
					ScrollView scrollView = findViewById(R.id.scroll);
					LinearLayout bottomLayout = findViewById(R.id.delete_layout);
					((RelativeLayout.LayoutParams) scrollView.getLayoutParams()).addRule(RelativeLayout.ABOVE, R.id.delete_layout);
					bottomLayout.setVisibility(View.VISIBLE);
				}
				TextView device_name    = findViewById(R.id.device_name_text);
				if(data != null)
					device_name.setText(data);
				TextView device_model   = findViewById(R.id.device_model_text);
				device_model.setText(model_str);
				TextView user           = findViewById(R.id.user_text);
				user.setText(username);
				TextView text_lat       = findViewById(R.id.text_lat);
				// new BigDecimal(double) takes the exact binary value, and scale 4 with
				// RoundingMode.UP rounds away from zero. For example, 55.12341 becomes 55.1235 and
				// -37.00001 becomes -37.0001.
				text_lat.setText(String.valueOf((new BigDecimal(model.getLatitude()).setScale(4, RoundingMode.UP)).doubleValue()));
				TextView text_lon       = findViewById(R.id.text_lon);
				text_lon.setText(String.valueOf((new BigDecimal(model.getLongitude()).setScale(4, RoundingMode.UP)).doubleValue()));
				TextView text_date      = findViewById(R.id.text_date);
				TextView text_date_1	= findViewById(R.id.text_date1);
				text_date.setText(Commons.getTrackerActiveState(getApplicationContext(), model));
				text_date_1.setText(model.getDate() + " " + model.getTime());
				if(showbtn){
					text_date.setVisibility(View.GONE);
					findViewById(R.id.text_date_title).setVisibility(View.GONE);
				}
				TextView text_device = findViewById(R.id.text_tracker);
				// Only an act value whose string form is "1" counts as switched on; everything
				// else shows the off text.
				text_device.setText((String.valueOf(model.getAct()).equals("1"))?context.getResources().getString(R.string.device_info_turnon):context.getResources().getString(R.string.device_info_turnoff));
				if(showbtn)
					text_device.setVisibility(View.GONE);
				else
					text_device.setVisibility(View.VISIBLE);

				TextView text_speed     = findViewById(R.id.text_speed);
				text_speed.setText(String.valueOf(model.getSpeed())+" " + context.getResources().getString(R.string.device_info_spd));
				TextView text_azimuth   = findViewById(R.id.text_azimuth);
				text_azimuth.setText(String.valueOf(model.getAzimuth()));
				TextView text_altitude  = findViewById(R.id.text_altitude);
				text_altitude.setText(String.valueOf(model.getAltitude()));
				//GPS
				TextView gps_text       = findViewById(R.id.valid_title);
				MaterialCardView gps_layout      = findViewById(R.id.gps_layout);
				MaterialCardView send_layout      = findViewById(R.id.send_button_card);
				// The send card is hidden when either coordinate is exactly 0. Otherwise it starts
				// the path with current_device, not this model's coordinates.
				if(model.getLatitude() == 0 || model.getLongitude() == 0){
					send_layout.setVisibility(View.GONE);
				}
				else {
					send_layout.setOnClickListener(view -> {
						PathOnOff(1,current_device,R.string.viewer_distance,R.string.viewer_distance_stop,true);
					});
				}
				// Each info section below follows the same rule: an empty string from its getter
				// hides the card, and any other value is rendered as HTML.
				if(model.getGPSData(context).equals("")){
					gps_layout.setVisibility(View.GONE);
				}
				else {
					gps_layout.setVisibility(View.VISIBLE);
					gps_text.setText(Html.fromHtml(model.getGPSData(context)));
				}
				//GLONASS
				TextView glonass_text   = findViewById(R.id.glonass_text);
				MaterialCardView glonass_layout  = findViewById(R.id.glonass_layout);
				if(model.getGlonassData(context).equals("")){
					glonass_layout.setVisibility(View.GONE);
				}
				else {
					glonass_layout.setVisibility(View.VISIBLE);
					glonass_text.setText(Html.fromHtml(model.getGlonassData(context)));
				}
				//GSM
				TextView gsm_text       = findViewById(R.id.gsm_text);
				MaterialCardView gsm_layout      = findViewById(R.id.gsm_layout);
				// The cache checkbox is cleared on every show, so it never carries over between
				// devices.
				deviceInfoCacheCheck    = findViewById(R.id.cache_check_dlg);
				deviceInfoCacheCheck.setChecked(false);
				if(model.getGsmData(context).equals("")){
					gsm_layout.setVisibility(View.GONE);
				}
				else {
					gsm_layout.setVisibility(View.VISIBLE);
					gsm_text.setText(Html.fromHtml(model.getGsmData(context)));
				}
				//APP
				TextView app_text       = findViewById(R.id.app_text);
				MaterialCardView app_layout      = findViewById(R.id.app_layout);
				if(model.getAppData(context).equals("")){
					app_layout.setVisibility(View.GONE);
				}
				else {
					app_layout.setVisibility(View.VISIBLE);
					app_text.setText(Html.fromHtml(model.getAppData(context)));
				}
				//Температура
				TextView temp_text       = findViewById(R.id.temp_text);
				MaterialCardView temp_layout      = findViewById(R.id.temp_layout);
				if(model.getTemperature(context).equals("")){
					temp_layout.setVisibility(View.GONE);
				}
				else {
					temp_layout.setVisibility(View.VISIBLE);
					temp_text.setText(Html.fromHtml(model.getTemperature(context)));
				}
				//Батарея
				TextView bat_text       = findViewById(R.id.bat_text);
				MaterialCardView bat_layout      = findViewById(R.id.bat_layout);
				if(model.getBatteryData(context).equals("")){
					bat_layout.setVisibility(View.GONE);
				}
				else {
					bat_layout.setVisibility(View.VISIBLE);
					bat_text.setText(Html.fromHtml(model.getBatteryData(context)));
				}
				//Датчик движения
				TextView motion_text    = findViewById(R.id.motion_text);
				MaterialCardView motion_layout   = findViewById(R.id.motion_layout);
				if(model.getMotionData(context).equals("")){
					motion_layout.setVisibility(View.GONE);
				}
				else {
					motion_layout.setVisibility(View.VISIBLE);
					motion_text.setText(Html.fromHtml(model.getMotionData(context)));
				}
				//Одометр
				TextView odo_text       = findViewById(R.id.odo_text);
				MaterialCardView odo_layout      = findViewById(R.id.odo_layout);
				if(model.getOdometrData(context).equals("")){
					odo_layout.setVisibility(View.GONE);
				}
				else {
					odo_layout.setVisibility(View.VISIBLE);
					odo_text.setText(Html.fromHtml(model.getOdometrData(context)));
				}
				//Акселерометр
				TextView accel_text     = findViewById(R.id.accel_text);
				MaterialCardView accel_layout    = findViewById(R.id.accel_layout);
				if(model.getAccelData(context).equals("")){
					accel_layout.setVisibility(View.GONE);
				}
				else {
					accel_layout.setVisibility(View.VISIBLE);
					accel_text.setText(Html.fromHtml(model.getAccelData(context)));
				}
				//Уровень сигнала
				TextView signal_text    = findViewById(R.id.signal_text);
				MaterialCardView signal_layout   = findViewById(R.id.signal_layout);
				if(model.getSignalData(context).equals("")){
					signal_layout.setVisibility(View.GONE);
				}
				else {
					signal_layout.setVisibility(View.VISIBLE);
					signal_text.setText(Html.fromHtml(model.getSignalData(context)));
				}
				//SOS
				TextView sos_text       = findViewById(R.id.sos_text);
				MaterialCardView sos_layout      = findViewById(R.id.sos_layout);
				if(model.getSosData(context).equals("")){
					sos_layout.setVisibility(View.GONE);
				}
				else {
					sos_layout.setVisibility(View.VISIBLE);
					sos_text.setText(Html.fromHtml(model.getSosData(context)));
				}
				//events
				TextView event_text     = findViewById(R.id.event_text);
				ImageView event_image	= findViewById(R.id.event_image);
				MaterialCardView event_layout    = findViewById(R.id.event_layout);
				if(model.getEventsData(context).equals("")){
					event_layout.setVisibility(View.GONE);
				}
				else {
					event_layout.setVisibility(View.VISIBLE);
					// "customtext" events get the green image and a wieventcode of 1 hides the
					// image. Every other event gets the default image.
					if(model.getEventcode().equals("customtext")){
						event_image.setImageResource(R.drawable.eventgreen);
					}
					else if(model.getWieventcode() == 1){
						//don't show image
						event_image.setVisibility(View.GONE);
					}
					else{
						event_image.setImageResource(R.drawable.sh_first);
					}
					event_text.setText(Html.fromHtml(model.getEventsData(context)));
				}
				//BIG DATA
				TextView big_text = findViewById(R.id.big_text);
				MaterialCardView big_layout    = findViewById(R.id.big_layout);
				if(model.getBigData(context).equals("")){
					big_layout.setVisibility(View.GONE);
				}
				else {
					big_layout.setVisibility(View.VISIBLE);
					big_text.setText(Html.fromHtml(model.getBigData(context)));
				}
				//INPUTS
				TextView in_text = findViewById(R.id.in_text);
				MaterialCardView in_layout    = findViewById(R.id.in_layout);
				if(model.getInputData(context).equals("")){
					in_layout.setVisibility(View.GONE);
				}
				else {
					in_layout.setVisibility(View.VISIBLE);
					in_text.setText(Html.fromHtml(model.getInputData(context)));
				}

				ImageView info = findViewById(R.id.info_icon);
				TextView info_len_title = findViewById(R.id.text_lat_title);
				info_len_title.setText(getString(R.string.device_info_lat).replace(":",""));
				TextView info_lat_title = findViewById(R.id.text_lon_title);
				info_lat_title.setText(getString(R.string.device_info_lon).replace(":",""));
				info.setImageResource(image);
				infoProgress = findViewById(R.id.info_progress);
				NestedScrollView scrollMain = findViewById(R.id.scroll_main);
				ScrollView scrollZone = findViewById(R.id.scroll_zone);
				RelativeLayout trackLayout = findViewById(R.id.track_layout);
				ScrollView scrollTrack = findViewById(R.id.scroll_track);
				ScrollView scrollFilter = findViewById(R.id.scroll_filter);
				ImageView trackSortButton = findViewById(R.id.track_sort_button);
				TextView trackTitle = findViewById(R.id.track_title);
				TextView deny = findViewById(R.id.zone_deny);
				RelativeLayout deviceState = findViewById(R.id.scroll_state);
				ScrollView scrollState = findViewById(R.id.scroll_state_layout);
				FrameLayout rttConfLayout = findViewById(R.id.fragment_layout);
				FrameLayout rttCom = findViewById(R.id.fragment1_layout);
				ImageView settingsButton = findViewById(R.id.set_button);
				RecyclerView smsRecycler = findViewById(R.id.sms_recycle);
				RelativeLayout smsCommandLayout = findViewById(R.id.sms_layout);
				TextView smsNoData = findViewById(R.id.sms_no_data);
				LinearLayout smsCommandBtn = findViewById(R.id.sms_btn_layout);
				Button smsCreateBtn = findViewById(R.id.sms_create_button);
				Button smsAssignBtn = findViewById(R.id.sms_assign_button);

				trackSortButton.setOnClickListener((view)->{
					if(scrollTrack.getVisibility() == View.VISIBLE){
						trackSortButton.setImageResource(R.drawable.btn_track);
						scrollFilter.setVisibility(View.VISIBLE);
						scrollTrack.setVisibility(View.INVISIBLE);
						trackTitle.setText(context.getString(R.string.info_tab_track_filter));
					}
					else{
						trackSortButton.setImageResource(R.drawable.btn_filter);
						scrollFilter.setVisibility(View.INVISIBLE);
						scrollTrack.setVisibility(View.VISIBLE);
						trackTitle.setText(context.getString(R.string.info_tab_track_main));
					}
				});
				MaterialButton delete_button = findViewById(R.id.delete_button);
				MaterialButton deleteall_button = findViewById(R.id.deleteall_button);

				// The same tab views are reused on every call, so all seven are made visible
				// first. The rules below can then only hide them. The rules run in order, and each
				// later block can hide a tab that an earlier block showed again.
				tabLayout.getTabAt(0).view.setVisibility(View.VISIBLE);
				tabLayout.getTabAt(1).view.setVisibility(View.VISIBLE);
				tabLayout.getTabAt(2).view.setVisibility(View.VISIBLE);
				tabLayout.getTabAt(3).view.setVisibility(View.VISIBLE);
				tabLayout.getTabAt(4).view.setVisibility(View.VISIBLE);
				tabLayout.getTabAt(5).view.setVisibility(View.VISIBLE);
				tabLayout.getTabAt(6).view.setVisibility(View.VISIBLE);

				settingsButton.setVisibility(View.VISIBLE);

				// The visibility flags live in default preferences as a JSON boolean list under
				// "info_dlg_tabs". A missing key, an empty string, a string containing "{}" or a
				// parse failure all reset it to six true entries and write that default back.
				List<Boolean> tabs;
				if(default_settings.contains("info_dlg_tabs")) {
					String json = default_settings.getString("info_dlg_tabs", "");
					if (json.contains("{}") || json.length() == 0) {
						tabs = new ArrayList<>();
						tabs.add(0, true);
						tabs.add(1, true);
						tabs .add(2, true);
						tabs.add(3, true);
						tabs.add(4, true);
						tabs .add(5, true);
						default_settings.edit().putString("info_dlg_tabs", new Gson().toJson(tabs)).commit();
					}
					else
						try {
							tabs = new Gson().fromJson(json, new TypeToken<ArrayList<Boolean>>() {
							}.getType());
						}catch (Exception e){
							tabs = new ArrayList<>();
							tabs.add(0, true);
							tabs.add(1, true);
							tabs .add(2, true);
							tabs.add(3, true);
							tabs.add(4, true);
							tabs .add(5, true);
							default_settings.edit().putString("info_dlg_tabs", new Gson().toJson(tabs)).commit();
						}
				}else {
					tabs = new ArrayList<>();
					tabs.add(0, true);
					tabs.add(1, true);
					tabs .add(2, true);
					tabs.add(3, true);
					tabs.add(4, true);
					tabs .add(5, true);
					default_settings.edit().putString("info_dlg_tabs", new Gson().toJson(tabs)).commit();
				}
				// A stored list of exactly five entries gets a sixth true entry for the sms tab,
				// so tabs.get(5) below has a value. Any other short length is not padded.
				if(tabs.size() == 5){
					tabs.add(5, true);
					default_settings.edit().putString("info_dlg_tabs", new Gson().toJson(tabs)).commit();
				}

				// Entry i of the stored list controls tab i+1, so tab 0 is never hidden by these
				// flags. Changing the tab order needs the stored lists to be rewritten to match.
				if(!tabs.get(0))
					tabLayout.getTabAt(1).view.setVisibility(View.GONE);
				if(!tabs.get(1))
					tabLayout.getTabAt(2).view.setVisibility(View.GONE);
				if(!tabs.get(2))
					tabLayout.getTabAt(3).view.setVisibility(View.GONE);
				if(!tabs.get(3))
					tabLayout.getTabAt(4).view.setVisibility(View.GONE);
                if(!tabs.get(4))
                    tabLayout.getTabAt(5).view.setVisibility(View.GONE);
				if(!tabs.get(5))
					tabLayout.getTabAt(6).view.setVisibility(View.GONE);

				// the sms tab stays hidden for other users' devices without a phone number
				boolean lgt_user = device.GetUsername().equals(getString(R.string.mydevice)) || device.getPhone().length() != 0;
				// Besides the rule above, the sms tab is also hidden when the tariff has a
				// non-zero pin code or the login contains "*".
				if((tarifParams != null && (tarifParams.getPinCode() != 0 || default_settings.getString("pref_lgt_login", "").contains("*"))) || !lgt_user){
					tabLayout.getTabAt(6).view.setVisibility(View.GONE);
				}
				else{
					List<SmsCollection> smsCollection = new ArrayList<>();
					// SMS collections are stored per login under "sms_collection_" plus the login.
					// An empty or missing value becomes an empty list, so the loop below never
					// sees null.
					String json = default_settings.getString("sms_collection_" + default_settings.getString("pref_lgt_login", ""), "");
					if(json!=null && json.length()!=0 )
						smsCollection = new Gson().fromJson(json, new TypeToken<ArrayList<SmsCollection>>() {}.getType());
					else
						smsCollection = null;
					if(smsCollection == null)
						smsCollection = new ArrayList<>();

					ArrayList smsCommands = null;
					if(smsCollection != null)
						for (SmsCollection item: smsCollection) {
							if(item.getAssignedTrackers().contains(code))
								smsCommands = item.getSmsList();
						}
					// A null command list means no collection is assigned to this tracker: the
					// no-data text and the create/assign buttons are shown. An assigned but empty
					// list shows a different text and hides the buttons.
					if(smsCommands == null){
						smsCommands = new ArrayList<>();
						smsNoData.setVisibility(View.VISIBLE);
						smsCommandBtn.setVisibility(View.VISIBLE);
						smsNoData.setText(R.string.sms_nodata_dialog);
					}
					else if(smsCommands!=null && smsCommands.size() == 0){
						smsNoData.setVisibility(View.VISIBLE);
						smsCommandBtn.setVisibility(View.GONE);
						smsNoData.setText(R.string.sms_command_nodata_dialog);
					}
					else {
						smsNoData.setVisibility(View.GONE);
						smsCommandBtn.setVisibility(View.GONE);
					}
					smsCreateBtn.setOnClickListener(view->{
						hideAnimationInfoDialog();
						Intent intent = new Intent(this, DeviceActivity.class);
						intent.putExtra("nocheck", settings.getBoolean("device_nocheck", false));
						intent.setAction("createcommand");
						deviceActivityLauncher.launch(intent);
					});

					// Assigning is disabled when no collection exists at all, since there is
					// nothing to assign. The button is not re-enabled here when collections exist.
					if(smsCollection != null && smsCollection.size() == 0) {
						smsAssignBtn.setEnabled(false);
						smsAssignBtn.setTextColor(getResources().getColor(R.color.colorNavHeader));
					}

					smsAssignBtn.setOnClickListener(view->{
						hideAnimationInfoDialog();
						Intent intent = new Intent(this, DeviceActivity.class);
						intent.putExtra("nocheck", settings.getBoolean("device_nocheck", false));
						intent.setAction("assigncommand");
						intent.putExtra("code", code);
						deviceActivityLauncher.launch(intent);
					});

					// The adapter calls this callback when the device has no phone number. The
					// positive button opens the same assign screen as the assign button, passing
					// this tracker code.
					SmsCommandAdapter adapter = new SmsCommandAdapter(this, smsCommands,
							device, () -> new MaterialAlertDialogBuilder(this)
															.setTitle(R.string.warning_title)
															.setIcon(R.drawable.ic_warning_dialog_material)
															.setMessage(R.string.no_phone_set)
															.setPositiveButton(R.string.enter_phone, (d,i)->{
																hideAnimationInfoDialog();
																Intent intent = new Intent(this, DeviceActivity.class);
																intent.putExtra("nocheck", settings.getBoolean("device_nocheck", false));
																intent.setAction("assigncommand");
																intent.putExtra("code", code);
																deviceActivityLauncher.launch(intent);
															})
															.setNegativeButton(R.string.cancel, (d,i)->{})
															.show());
					smsRecycler.setLayoutManager(new LinearLayoutManager(this));
					smsRecycler.setAdapter(adapter);
				}

				// Configuration and COM tabs are shown again only for the user's own Android
				// realtimetracker that is not a test device, and only if the user's flag for that
				// tab is set. Tariff type 4 and a missing full login still hide them further down.
				if(device.GetModel().toLowerCase().contains("realtimetracker") && device.GetModel().toLowerCase().contains("android") && device.GetUsername().equals(getString(R.string.mydevice)) && device.getTestDevice()!=1)
				{
					//Configuration tab
					if(tabs.get(3))
						tabLayout.getTabAt(4).view.setVisibility(View.VISIBLE);
					//COM
                    if(tabs.get(4))
                        tabLayout.getTabAt(5).view.setVisibility(View.VISIBLE);
				}
				else{
					tabLayout.getTabAt(4).view.setVisibility(View.GONE);
					tabLayout.getTabAt(5).view.setVisibility(View.GONE);
					if(getSupportFragmentManager().findFragmentByTag("rttconf") != null)
						Logger.v("RTTViewer_Activity_Main",  "RttConf not null", false);
					else
						Logger.v("RTTViewer_Activity_Main",  "RttConf is null", false);
				}

				// A device with this exact hide code, or a test device, loses the track, zone and
				// state tabs and the settings button, whatever the stored flags say.
				if(device.GetHideCode().equals("86456123453142658763587") || device.getTestDevice()==1){
					tabLayout.getTabAt(1).view.setVisibility(View.GONE);
					tabLayout.getTabAt(2).view.setVisibility(View.GONE);
					tabLayout.getTabAt(3).view.setVisibility(View.GONE);
					settingsButton.setVisibility(View.GONE);
				}
				boolean isLgt = false;
				// A full login needs a non-empty login and password, no "*" in the login, and
				// "apppass" equal to 0. The repeated login check has no extra effect.
				if(!default_settings.getString("pref_lgt_login", "").equals("") &&
						!default_settings.getString("pref_lgt_passwd", "").equals("") &&
						!default_settings.getString("pref_lgt_login", "").equals("") &&
						!default_settings.getString("pref_lgt_login", "").contains("*") &&
						default_settings.getInt("apppass", 0) == 0)
					isLgt = true;

				if(this.tarifType == 4){
					tabLayout.getTabAt(4).view.setVisibility(View.GONE);
					tabLayout.getTabAt(5).view.setVisibility(View.GONE);
				}

				// without a full login or with an app password the device tabs are hidden
				if(!isLgt){
					settingsButton.setVisibility(View.GONE);
					// Without a full login, the track tab is hidden only when noTrack is non-zero.
					// Zone, state, configuration and COM are always hidden.
					if(noTrack != 0){
						//TRACK
						tabLayout.getTabAt(1).view.setVisibility(View.GONE);
					}
					//ZONE
					tabLayout.getTabAt(2).view.setVisibility(View.GONE);
					//STATE
					tabLayout.getTabAt(3).view.setVisibility(View.GONE);
					//Configuration tab
					tabLayout.getTabAt(4).view.setVisibility(View.GONE);
					//Communication tab
					tabLayout.getTabAt(5).view.setVisibility(View.GONE);
				}
				FragmentManager fragmentManager = getSupportFragmentManager();

				// The drawer is locked closed while the info dialog is built and shown.
				drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
				// The listener of an earlier showing is replaced, so a tab switch runs it once.
				tabLayout.clearOnTabSelectedListeners();
				tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
					@Override
					public void onTabSelected(TabLayout.Tab tab) {
                        infoTabSelected = tab.getPosition();
                        deny.setVisibility(View.GONE);
						switch (tab.getPosition()){
							case 0:{
								scrollZone.setVisibility(View.INVISIBLE);
								trackLayout.setVisibility(View.INVISIBLE);
								scrollMain.setVisibility(View.VISIBLE);
								deviceState.setVisibility(View.INVISIBLE);
								rttConfLayout.setVisibility(View.INVISIBLE);
								rttCom.setVisibility(View.INVISIBLE);
								smsCommandLayout.setVisibility(View.INVISIBLE);
								break;
							}
							case 1:{
								initTrackParams();
								setTrackParams();
								initParamsDialogLayout(getWindow().getDecorView().getRootView(),
										(view) -> clickShowTrackDeviceInfo(), false);
								RelativeLayout pathSource = findViewById(R.id.tracker_layout);
								pathSource.setVisibility(View.GONE);
								scrollZone.setVisibility(View.INVISIBLE);
								trackLayout.setVisibility(View.VISIBLE);
								scrollMain.setVisibility(View.INVISIBLE);
								deviceState.setVisibility(View.INVISIBLE);
								rttConfLayout.setVisibility(View.INVISIBLE);
								rttCom.setVisibility(View.INVISIBLE);
								smsCommandLayout.setVisibility(View.INVISIBLE);
								break;
							}
							case 2:{
								scrollZone.setVisibility(View.VISIBLE);
								trackLayout.setVisibility(View.INVISIBLE);
								scrollMain.setVisibility(View.INVISIBLE);
								deviceState.setVisibility(View.INVISIBLE);
								rttConfLayout.setVisibility(View.INVISIBLE);
								rttCom.setVisibility(View.INVISIBLE);
								smsCommandLayout.setVisibility(View.INVISIBLE);
								// A zone result code of 1 builds the zone list and 3 shows the
								// deny text instead. Anything else, including no zone loaded yet,
								// starts a fresh load.
								if(zone != null && zone.getResultCode() == 1)
                                    initZoneDialogLayout(getWindow().getDecorView().getRootView(), null);
                                else if(zone!=null && zone.getResultCode() == 3){
                                    deny.setVisibility(View.VISIBLE);
									scrollZone.setVisibility(View.GONE);
                                }
								else
									loadGeozone();
								break;
							}
							case 3:{
								scrollZone.setVisibility(View.INVISIBLE);
								trackLayout.setVisibility(View.INVISIBLE);
								scrollMain.setVisibility(View.INVISIBLE);
								deviceState.setVisibility(View.VISIBLE);
								rttConfLayout.setVisibility(View.INVISIBLE);
								rttCom.setVisibility(View.INVISIBLE);
								initDeviceStateDialogLayout(getWindow().getDecorView().getRootView());
								smsCommandLayout.setVisibility(View.INVISIBLE);
								break;
							}
                            // Tab 4 shows fragment1_layout (held in rttCom), which holds the
                            // "rtt_conf" fragment. Tab 5 shows fragment_layout (held in
                            // rttConfLayout), which holds "rtt_com". Keep these pairs in step with
                            // the transactions below.
                            case 4:{
                                rttCom.setVisibility(View.VISIBLE);
                                rttConfLayout.setVisibility(View.INVISIBLE);
                                scrollZone.setVisibility(View.INVISIBLE);
                                trackLayout.setVisibility(View.INVISIBLE);
                                scrollMain.setVisibility(View.INVISIBLE);
                                deviceState.setVisibility(View.INVISIBLE);
								smsCommandLayout.setVisibility(View.INVISIBLE);
								break;
                            }
                            case 5:{
                                rttConfLayout.setVisibility(View.VISIBLE);
                                rttCom.setVisibility(View.INVISIBLE);
                                scrollZone.setVisibility(View.INVISIBLE);
                                trackLayout.setVisibility(View.INVISIBLE);
                                scrollMain.setVisibility(View.INVISIBLE);
                                deviceState.setVisibility(View.INVISIBLE);
								smsCommandLayout.setVisibility(View.INVISIBLE);
                                break;
                            }
							case 6:{
								rttConfLayout.setVisibility(View.INVISIBLE);
								rttCom.setVisibility(View.INVISIBLE);
								scrollZone.setVisibility(View.INVISIBLE);
								trackLayout.setVisibility(View.INVISIBLE);
								scrollMain.setVisibility(View.INVISIBLE);
								deviceState.setVisibility(View.INVISIBLE);
								smsCommandLayout.setVisibility(View.VISIBLE);
								break;
							}
						}
					}
					@Override
					public void onTabUnselected(TabLayout.Tab tab) {}
					@Override
					public void onTabReselected(TabLayout.Tab tab) {}
				});

				// Each fragment is created only when its tab is visible and no fragment with that
				// tag exists yet, so reopening the dialog reuses it. The 500 and 700 ms delays
				// stagger the two commits. rtt_imei is written again just before, so the fragments
				// are created after it holds this device's IMEI.
				if(tabLayout.getTabAt(5).view.getVisibility() == View.VISIBLE && fragmentManager.findFragmentByTag("rtt_com") == null){
					settings_editor.putString("rtt_imei", device.getImei()).commit();
					new Handler().postDelayed(()->{
						infoProgress.setVisibility(View.VISIBLE);
						RttComFragment fragment = new RttComFragment();
						fragmentManager.beginTransaction()
								.replace(R.id.fragment_layout,fragment,"rtt_com")
								.commit();
					}, 500);
				}
                if(tabLayout.getTabAt(4).view.getVisibility() == View.VISIBLE && fragmentManager.findFragmentByTag("rtt_conf") == null){
                    settings_editor.putString("rtt_imei", device.getImei()).commit();
                    new Handler().postDelayed(()->{
						RttConfFragment fragment = new RttConfFragment();
						infoProgress.setVisibility(View.VISIBLE);
						fragmentManager.beginTransaction()
								.replace(R.id.fragment1_layout, fragment, "rtt_conf")
								.commit();
					}, 700);
                }

				// This restores the last chosen tab. If it is already selected, TabLayout calls
				// onTabReselected, which does nothing, so the panels keep their current
				// visibility.
				tabLayout.getTabAt(infoTabSelected).select();

				settingsButton.setOnClickListener((v)->{
					hideAnimationInfoDialog();
					startActivity(new Intent(this, InfoDialogSettingsActivity.class));
				});

				// The server reply is checked by substring, so one reply can raise several toasts.
				// Only "1000" broadcasts "need_reload_tracks". An empty or null reply leaves the
				// dialog open.
				final TrackPath.OnDateRequestCompete completeListener = (response)->{
					if(response != null && response.length() != 0) {
						if (response.contains("1000")) {
							CustomTools.ShowToast(context, context.getString(R.string.del_ok_hint));
							context.sendBroadcast(new Intent("need_reload_tracks"));

						}
						if (response.contains("1001")) {
							CustomTools.ShowToast(context, context.getString(R.string.del_1001_hint));
						}
						if (response.contains("1002")) {
							CustomTools.ShowToast(context, context.getString(R.string.del_1002_hint));
						}
						if (response.contains("1003")) {
							CustomTools.ShowToast(context, context.getString(R.string.del_1003_hint));
						}
						hideAnimationInfoDialog();
					}
				};


				final View.OnClickListener listener = (v)->{
					SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
					// The tariff type read here from preferences, defaulting to 4, is separate
					// from the tarifType field. Only type 3 may delete points; every other value
					// shows the tariff error.
					int tarifType = mPrefs.getInt("tarif_type", 4);
					if(tarifType == 3){
						blurView.setVisibility(View.GONE);
						// The info dialog and blur are hidden while the confirmation is up. Both
						// cancel paths restore them.
						infoDialog.setVisibility(View.INVISIBLE);
						MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(Activity_Main.this);
						dialogBuilder.setTitle(context.getString(R.string.block_device_title))
								.setMessage(context.getString(R.string.del_point_warning)).setCancelable(false)
								.setPositiveButton(context.getString(R.string.yes), (dialog, which)->{
									// delete_button deletes the single point and any other view
									// using this listener deletes all points. deviceInfoCode is
									// read when "yes" is pressed, so it is the code of the most
									// recently shown device.
									if(v.getId() == R.id.delete_button)
										TrackPath.deletePoints(
												context,
												deviceInfoCode,
												model.getDate(),
												model.getId(),
												TrackPath.DeletePointType.SINGLE,
												completeListener
										);
									else{
										TrackPath.deletePoints(
												context,
												deviceInfoCode,
												model.getDate(),
												model.getId(),
												TrackPath.DeletePointType.ALL,
												completeListener
										);
									}
									hideAnimationInfoDialog();
									dialog.cancel();
								}).setNegativeButton(context.getString(R.string.no), (dialog, which)-> {
                                    dialog.dismiss();
                                    infoDialog.setVisibility(View.VISIBLE);
									blurView.setVisibility(View.VISIBLE);
                                });
						dialogBuilder.show();
					}
					else{
                        blurView.setVisibility(View.GONE);
						infoDialog.setVisibility(View.INVISIBLE);
						MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(Activity_Main.this);
						dialogBuilder.setTitle(context.getString(R.string.block_device_title))
								.setMessage(context.getString(R.string.delete_tarif_error))
								.setIcon(R.drawable.ic_warning_dialog_material)
								.setCancelable(false)
								.setNegativeButton(context.getString(R.string.close), (dialog, which)-> {
                                    dialog.dismiss();
                                    infoDialog.setVisibility(View.VISIBLE);
									blurView.setVisibility(View.VISIBLE);
                                });
						dialogBuilder.show();
					}
				};
				delete_button.setOnClickListener(
						listener
				);
				deleteall_button.setOnClickListener(
						listener
				);
			}
		}catch (NullPointerException e){
			Logger.e("show device info", "", e, false);
		}
		// The slide-in runs only when the dialog was hidden, after 200 ms. The progress bar shows
		// until the transition ends, and the blur is made visible as it starts.
		if (infoDialog.getVisibility() != View.VISIBLE) {
			infoDialog.clearAnimation();
			if(progress != null)
				progress.setVisibility(View.VISIBLE);
			new Handler().postDelayed(()->{
				Slide slideRight = new Slide();
				slideRight.setDuration(300);
				slideRight.setSlideEdge(Gravity.END);
				slideRight.addListener(new Transition.TransitionListener() {
					@Override
					public void onTransitionStart(@NonNull Transition transition) {
						blurView.setVisibility(View.VISIBLE);
					}
					@Override
					public void onTransitionEnd(@NonNull Transition transition) {
						if(progress != null)
							progress.setVisibility(View.GONE);

					}
					@Override
					public void onTransitionCancel(@NonNull Transition transition) {}
					@Override
					public void onTransitionPause(@NonNull Transition transition) {}
					@Override
					public void onTransitionResume(@NonNull Transition transition) {}
				});
				TransitionManager.beginDelayedTransition(infoDialog, slideRight);
				infoDialog.setVisibility(View.VISIBLE);
			}, 200);
		}
	}

	public interface OnPincodeInputListener {
		void onClick(String pincode);
		void onCancel();
	}

	public void hideProgress(){
		if (infoProgress != null)
			infoProgress.setVisibility(View.GONE);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// 80 dp is converted to pixels on every start, using the current display density.
		curBottomPanelHeight = Commons.convertDpToPixel(80, this);
	}

	private void clickShowTrackDeviceInfo(){
		boolean show = true;
		// On the new storage API only the app folder is checked. Older versions need write
		// permission first.
		if (FileUtils.isNewApiRequired()) {
			if (!checkAppFolder(showAppFolderTrackDeviceLauncher))
				show = false;
		} else {
			if (!Commons.checkWritePermission(Activity_Main.this)) {
				Intent intent = PermissionActivity.getIntent(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
				if (intent != null) {
					// The permission screen is launched instead of showing the track. If getIntent
					// returns null, the track is shown anyway.
					showTrackDeviceLauncher.launch(intent);
					show = false;
				}
			} else {
				if (!checkAppFolder(showAppFolderTrackDeviceLauncher))
					show = false;
			}
		}
		if (show){

			if (deviceInfoCacheCheck != null)
				trackerPathViewModel.setShowFromCache(deviceInfoCacheCheck.isChecked());

			if (this.trackParams != null){
				// Serialising and parsing back with Gson gives a separate copy, so clearing the
				// date and resetting the times leaves this.trackParams untouched.
				TrackPath.TrackParams trackParamsNew = new Gson().fromJson(new Gson().toJson(this.trackParams),
						TrackPath.TrackParams.class);
				// The stored params carry no dates and span the whole day, "00:00" to "23:59".
				trackParamsNew.getDate().clear();
				trackParamsNew.setTimeFrom("00:00");
				trackParamsNew.setTimeTo("23:59");
				settings_editor.putString("track_params", new Gson().toJson(trackParamsNew));
				// commit() writes synchronously, so the saved params are on disk before showTrack
				// is called.
				settings_editor.commit();
			}

			showTrack(deviceInfoCode);
			hideAnimationInfoDialog();
		}
	}

	private void enterReveal() {
		int[] pos = new int[2];
		langNavButton.getLocationOnScreen(pos);
		int cx = pos[0] + langNavButton.getWidth() / 2;
		int cy = pos[1];


		String[] language_names = getResources().getStringArray(R.array.language_values);

		RelativeLayout en = findViewById(R.id.en);
		RelativeLayout ru = findViewById(R.id.ru);

		MaterialCheckBox checkEn = findViewById(R.id.en_check);
		MaterialCheckBox checkRu = findViewById(R.id.ru_check);

		TextView textEn = findViewById(R.id.en_text);
		TextView textRu = findViewById(R.id.ru_text);

		RelativeLayout es = findViewById(R.id.es);
		RelativeLayout et = findViewById(R.id.et);

		MaterialCheckBox checkEs = findViewById(R.id.es_check);
		MaterialCheckBox checkEt = findViewById(R.id.et_check);

		TextView textEs = findViewById(R.id.es_text);
		TextView textEt = findViewById(R.id.et_text);

		textEn.setText(language_names[0]);
		textRu.setText(language_names[1]);
		textEs.setText(language_names[2]);
		textEt.setText(language_names[3]);



		// The saved language is read as an integer, defaulting to the first entry of
		// language_int_values. Values 1 to 4 map to en, ru, es and et; any other value leaves the
		// checkboxes as they are. A non-numeric value makes Integer.valueOf throw
		// NumberFormatException.
		Integer language_sel = Integer.valueOf(settings.getString("pref_language", getResources().getStringArray(R.array.language_int_values)[0]));

		if (language_sel == 1){
			checkEn.setChecked(true);
			checkRu.setChecked(false);
			checkEs.setChecked(false);
			checkEt.setChecked(false);
		} else
		if (language_sel == 2){
			checkEn.setChecked(false);
			checkRu.setChecked(true);
			checkEs.setChecked(false);
			checkEt.setChecked(false);
		} else
		if (language_sel == 3){
			checkEn.setChecked(false);
			checkRu.setChecked(false);
			checkEs.setChecked(true);
			checkEt.setChecked(false);
		} else
		if (language_sel == 4){
			checkEn.setChecked(false);
			checkRu.setChecked(false);
			checkEs.setChecked(false);
			checkEt.setChecked(true);
		}


		en.setOnClickListener(view -> {
			checkEn.setChecked(true);
			checkRu.setChecked(false);
			checkEs.setChecked(false);
			checkEt.setChecked(false);

			boolean update = false;
			// The preference is re-read at click time rather than reusing language_sel, so a
			// second click compares against the value just saved.
			Integer language_sel1 = Integer.valueOf(settings.getString("pref_language", getResources().getStringArray(R.array.language_int_values)[0]));
			if (language_sel1 != 1)
				update = true;

			// commit() stores the choice before exitReveal, whose end may call updateLocale and
			// recreate the activity.
			settings.edit().putString("pref_language", "1").commit();

			// Web params and the button image are refreshed only when the language actually
			// changed.
			if (update) {
				setRewriteWebParams();
				setLanguageButtonImage(1);
			}

			exitReveal(update);

		});

		ru.setOnClickListener(view -> {
			boolean update = false;
			checkEn.setChecked(false);
			checkRu.setChecked(true);
			checkEs.setChecked(false);
			checkEt.setChecked(false);

			Integer language_sel1 = Integer.valueOf(settings.getString("pref_language", getResources().getStringArray(R.array.language_int_values)[0]));
			if (language_sel1 != 2)
				update = true;

			settings.edit().putString("pref_language", "2").commit();


			if (update) {
				setRewriteWebParams();
				setLanguageButtonImage(2);
			}


			exitReveal(update);

		});


		es.setOnClickListener(view -> {
			boolean update = false;
			checkEn.setChecked(false);
			checkRu.setChecked(false);
			checkEs.setChecked(true);
			checkEt.setChecked(false);

			Integer language_sel1 = Integer.valueOf(settings.getString("pref_language", getResources().getStringArray(R.array.language_int_values)[0]));
			if (language_sel1 != 3)
				update = true;
			settings.edit().putString("pref_language", "3").commit();

			if (update) {
				setRewriteWebParams();
				setLanguageButtonImage(3);
			}

			exitReveal(update);

		});


		et.setOnClickListener(view -> {
			boolean update = false;
			checkEn.setChecked(false);
			checkRu.setChecked(false);
			checkEs.setChecked(false);
			checkEt.setChecked(true);

			Integer language_sel1 = Integer.valueOf(settings.getString("pref_language", getResources().getStringArray(R.array.language_int_values)[0]));
			if (language_sel1 != 4)
				update = true;
			settings.edit().putString("pref_language", "4").commit();

			if (update) {
				setRewriteWebParams();
				setLanguageButtonImage(4);
			}

			exitReveal(update);

		});


		// The button stays hidden while the panel is open; exitReveal shows it again.
		langNavButton.setVisibility(View.GONE);

		// The panel grows from zero to full size around the point cx, cy, the horizontal centre of
		// the button's top edge, over 150 ms.
		ScaleAnimation anim =
				new ScaleAnimation(0f, 1f, 0f, 1f,
						Animation.ABSOLUTE, cx,
						Animation.ABSOLUTE, cy);

		anim.setDuration(150);
		anim.setInterpolator(new DecelerateInterpolator());


		langLayout.startAnimation(anim);
		langLayout.setVisibility(View.VISIBLE);

	}

	/**
	 * Keeps the auto-update choice by position rather than text. If the saved label is the third
	 * entry of update_time (index 2), the third entry is stored again after the locale change. A
	 * label with no match falls back to index 0.
	 */
	private void updateLocale(){

		final String[] update_times = getResources().getStringArray(R.array.update_time);

		int position = 0;
		for (int j = 0; j < update_times.length; j++)
			if (update_times[j].equals(settings.getString("pref_auto_update_position", ""))) {
				position = j;
			}

		Commons.initLocale(this);
		MainSettingsFragment.set_web_param_table(Activity_Main.this);


		// The array is read again after initLocale, so the stored label is taken from the array
		// resolved at that point.
		settings.edit().putString("pref_auto_update_position", getResources().getStringArray(R.array.update_time)[position]).commit();

		recreate();
	}

	/**
	 * Shrinks the panel to zero around a point at the button's left edge, half its height above
	 * its top. The locale is only updated after the animation ends, because recreate() would cut
	 * it off.
	 */
	private void exitReveal(boolean update) {

		int[] pos = new int[2];
		langNavButton.getLocationOnScreen(pos);

		int cx = pos[0];
		int cy = pos[1] - langNavButton.getHeight()/2;

		ScaleAnimation anim =
				new ScaleAnimation(1f, 0f, 1f, 0f,
						Animation.ABSOLUTE, cx,
						Animation.ABSOLUTE, cy);

		anim.setDuration(150);
		anim.setInterpolator(new DecelerateInterpolator());


		langLayout.startAnimation(anim);
		langLayout.setVisibility(View.INVISIBLE);

		// The listener is attached after startAnimation. It still fires, because the animation
		// begins on the next drawn frame.
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				langLayout.setVisibility(View.INVISIBLE);
				if (update)
					updateLocale();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});

		langNavButton.setVisibility(View.VISIBLE);

	}

	/**
	 * The dialog cannot be cancelled, so only the OK and Cancel buttons close it. Each calls the
	 * listener first and then dismisses.
	 */
	public static void enterPincodeDialog(Activity ctx, OnPincodeInputListener onPincodeInputListener){
		PreferenceManager.getDefaultSharedPreferences(ctx);

		MaterialAlertDialogBuilder dlgAlert = new MaterialAlertDialogBuilder(ctx);

		// On ".com" the title uses the ru message, because the pincode switches to the other
		// domain.
		int req_passwd = WebApi.getDomainPreference(ctx).equals(".com")? R.string.ru_domain_pincode_message : R.string.com_domain_pincode_message;
		dlgAlert.setTitle(ctx.getString(req_passwd));
		View view = ctx.getLayoutInflater().inflate(R.layout.pincode_alert, null);
		dlgAlert.setView(view);

		// Если назначаем кнопку для диалога через AlertDialog.Builder.
		// create() и show() нужно вызывать до назначения кнопки.

		// создаем
		final Dialog dialog = dlgAlert.create();
		dialog.setCancelable(false);
		dialog.show();


		final EditText pinCode = (EditText) dialog.findViewById(R.id.edit_password);
		final Button btnOk = (Button) dialog.findViewById(R.id.passwd_sett_button);
		// OK stays disabled until the field holds non-blank text; the TextWatcher below toggles
		// it.
		btnOk.setEnabled(false);

		btnOk.setOnClickListener(view13 -> {
			String passwd = pinCode.getText().toString();

			onPincodeInputListener.onClick(passwd);

			dialog.dismiss();
		});


		dialog.setOnDismissListener(dialog1 -> {
			try{
				InputMethodManager inputMethodManager = (InputMethodManager)   ctx.getSystemService(Activity.INPUT_METHOD_SERVICE);
				inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
			} catch (Exception e){
				e.printStackTrace();
			}
		});

		pinCode.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (s.toString().trim().length()!=0)
					btnOk.setEnabled(true);
				else
					btnOk.setEnabled(false);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});


		// привязываем к кнопке
		Button btnCancel = (Button)dialog.findViewById(R.id.passwd_cancel_button);
		btnCancel.setOnClickListener(view1 -> {

			onPincodeInputListener.onCancel();

			dialog.dismiss();
		});


		pinCode.requestFocus();
		//Open input method
		try{
			InputMethodManager inputMethodManager = (InputMethodManager)  ctx.getSystemService(Activity.INPUT_METHOD_SERVICE);
			inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		} catch (Exception e){
			e.printStackTrace();
		}

	}

	private void create_about_dlg(int res_id, final String dlg_title){

		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(res_id, null, false );

		InsetsHelper.setInsetsForDialog(view.findViewById(R.id.about_root));

		TextView about_copyright = view.findViewById(R.id.about_copyright);
		ImageView vk = view.findViewById(R.id.vk);
		ImageView facebook = view.findViewById(R.id.facebook);
		ImageView twitter = view.findViewById(R.id.twitter);
		ImageView instagram = view.findViewById(R.id.instagram);
		ImageView telegram = view.findViewById(R.id.telegram);
		ImageView youtube = view.findViewById(R.id.youtube);
		ImageView ok = view.findViewById(R.id.ok);

		RelativeLayout change_layout = view.findViewById(R.id.change_layout);
		RelativeLayout oferta_layout = view.findViewById(R.id.oferta_layout);
		RelativeLayout policy_layout = view.findViewById(R.id.policy_layout);
		String monitoring_platform = WebApi.getMonitoringPlatform(this);


		ImageView img_icon = view.findViewById(R.id.icon);

		// These are one-element arrays so the click lambda can change the captured counter and
		// timestamp.
		final int [] counts = new int[1];
		final long [] times = new long[1];

		// Ten quick clicks on the icon open the pincode dialog for switching the domain
		img_icon.setOnClickListener(view12 -> {
			if (counts[0] == 0) {
				Logger.d("RTTViewer_Activity_Main", "Click task: first click", false);
				times[0] = System.currentTimeMillis();
			}

			// The 3000 ms window is measured from the first click of a series, not from the last
			// one. A click after it starts a new series with count 1, so all ten clicks must fall
			// within 3 seconds.
			if (System.currentTimeMillis() - times[0] > 3000L) {
				Logger.d("RTTViewer_Activity_Main","Click task: time elapsed. first click", false);
				times[0] = System.currentTimeMillis();
				counts[0] = 1;
				return;
			}

			counts[0]++;

			Logger.d("RTTViewer_Activity_Main", "Click task: count = " + counts[0], false);

			// On the tenth click the counter resets to 0 and the pincode dialog opens.
			if (counts[0] == 10) {
				Logger.d("RTTViewer_Activity_Main","Click task: Ready!", false);
				counts[0] = 0;


				enterPincodeDialog(this, new OnPincodeInputListener() {
					@Override
					public void onClick(String pincode) {
						// Only the matching fixed pincode switches the domain. A wrong pincode
						// leaves pref_domain unchanged, but the activity is still recreated.
						if (WebApi.getDomainPreference(getApplicationContext()).equals(".com")){
							if (pincode.equals("8430")){
								CustomTools.ShowToast(getApplicationContext(), getString(R.string.ru_enable_message));
								settings_editor.putString("pref_domain", ".ru").commit();
							}
						} else
							if (WebApi.getDomainPreference(getApplicationContext()).equals(".ru")){
								if (pincode.equals("3864")){
									CustomTools.ShowToast(getApplicationContext(), getString(R.string.en_enable_message));
									settings_editor.putString("pref_domain", ".com").commit();
								}
							}

						try{
							InputMethodManager inputMethodManager = (InputMethodManager)  getSystemService(Activity.INPUT_METHOD_SERVICE);
							inputMethodManager.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
						} catch (Exception e){
							e.printStackTrace();
						}

						ActivityCompat.recreate(Activity_Main.this);
					}

					@Override
					public void onCancel() {
						try{
							InputMethodManager inputMethodManager = (InputMethodManager)  getSystemService(Activity.INPUT_METHOD_SERVICE);
							inputMethodManager.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
						} catch (Exception e){
							e.printStackTrace();
						}
					}
				});


			}

		});

		if (res_id == R.layout.about_help){
			String versionName;
			try {
				versionName = this.getPackageManager()
						.getPackageInfo(this.getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				Logger.e("RTTViewer_Activity_Main","", e, true);
				versionName = "";
			}
			TextView about_center = view.findViewById(R.id.about_center);
			about_center.setText(getString(R.string.about_help_text, versionName));

			// && binds tighter than ||. Hosting mode applies when a monitoring platform is set and
			// is not the main domain, or when the login contains '*'. In that mode policy, the
			// offer and all social links are hidden.
			if (!WebApi.getMonitoringPlatform(this,"").equals("") && !WebApi.equalMainDomain(WebApi.getMonitoringPlatform(this,"")) || settings.getString("pref_lgt_login","").contains("*")) {


				about_copyright.setText(getString(R.string.about_help_hosting, "http://" + monitoring_platform));

				policy_layout.setVisibility(View.INVISIBLE);
				oferta_layout.setVisibility(View.INVISIBLE);

				vk.setVisibility(View.GONE);
				facebook.setVisibility(View.GONE);
				twitter.setVisibility(View.GONE);
				instagram.setVisibility(View.GONE);
				telegram.setVisibility(View.GONE);
				youtube.setVisibility(View.GONE);
				ok.setVisibility(View.GONE);

				view.findViewById(R.id.about_social).setVisibility(View.GONE);
			} else {
				about_copyright.setText(getString(R.string.about_help_copyright, WebApi.getHttpsDomainPath(this)));
			}
		}

		// vk and ok are hidden for the en, es and et locales before SocialManager applies its set.
		if (Commons.getCurrentLocale(this).equalsIgnoreCase("en") ||
				Commons.getCurrentLocale(this).equalsIgnoreCase("es") ||
				Commons.getCurrentLocale(this).equalsIgnoreCase("et")){
			vk.setVisibility(View.GONE);
			ok.setVisibility(View.GONE);
		}

		SocialManager sm = new SocialManager();
		sm.apply(view, sm.resolveSocialSet(settings.getString("pref_country", ""), Commons.getCurrentLocale(this)));

		change_layout.setOnClickListener(view1 -> {
			// The changelog resource name is built from the first version, for example "1.2.3"
			// gives "ver_1_2_3".
			String code = CustomTools.get_string(this, "ver_" + Constants.versions[0].replace(".", "_"));
			ChangesDlg.create_changes_dlg(this, this, R.layout.changes_dlg_white , 1, Constants.versions[0], code );
		});

		oferta_layout.setOnClickListener(v -> {
			Uri address = Uri.parse( WebApi.getTermsPath(this));
			Intent openlink = new Intent(Intent.ACTION_VIEW, address);
			openlink.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(openlink);
		});

		policy_layout.setOnClickListener(v -> {
			// Records the login in effect before the first-run screen opens.
			oldUsername = settings.getString("pref_lgt_login", "");
			FirstRunActivity.startForResult(this, 3, loginActivityLauncher);
		});

		Dialog dialog = new Dialog(this, R.style.AppTheme);
		dialog.setTitle(dlg_title);
		dialog.setContentView(view);
		dialog.setCancelable(true);
		// Back cancels the dialog, but a touch outside it does not.
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(dialog1 -> dialog.dismiss());
		dialog.setOnShowListener(dialogInterface -> {
			Window window = dialog.getWindow();
			if (window != null) {
				WindowCompat.enableEdgeToEdge(window);
				InsetsHelper.setStatusBarsColor(window, Commons.isNightMode(dialog.getContext()));
			}
		});
		dialog.show();
	}

	private void startSocial(String url){
		// An empty url does nothing. A failed start, such as no app able to open the link, shows a
		// toast instead of throwing.
		if (url.length()!=0) {
			Uri address = Uri.parse(url);
			Intent openlink = new Intent(Intent.ACTION_VIEW, address);
			openlink.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				startActivity(openlink);
			} catch (Exception e) {
				CustomTools.ShowToast(this, getString(R.string.app_open_error));
			}
		}
	}

	public String getFacebookUrl(String facebook_url) {
		PackageManager packageManager = getPackageManager();

		try {
			int versionCode = packageManager.getPackageInfo("com.facebook.katana", 0).versionCode;

			// From version code 3002850 the app takes the full url through facewebmodal. Older
			// versions get a page path. Without the app installed, the plain web url is returned.
			if (versionCode >= 3002850) { //newer versions of fb app
				return "fb://facewebmodal/f?href=" + facebook_url;
			} else { //older versions of fb app
				return "fb://page/" + splitUrl(this, facebook_url);
			}
		} catch (PackageManager.NameNotFoundException e) {
			return facebook_url; //normal web url
		}
	}

	/**
	 * Returns null when ctx is null.
	 */
	static public String splitUrl(Context ctx, String url){
		if (ctx == null)
			return null;

		try {
			// split() takes a regular expression. The part after the match is returned only when
			// there are exactly two pieces, for example "host.com/name" gives "name". Otherwise,
			// including a null url whose exception is caught, url is returned unchanged.
			String parts [] = url.split(".com/");
			if (parts.length == 2)
				return parts[1];
		}catch (Exception ignored){}

		return url;
	}

    /**
     * Opens the geozone sheet only from the hidden state. The switch shows the inverse of
     * "pref_hide_gezone", which defaults to true, so zones start hidden. Each opening installs a
     * new listener, which replaces the previous one.
     */
    private void showGeozoneBottomDialog() {
        if (zoneSheetBehavior.getState() == BottomSheetBehavior.STATE_HIDDEN) {
            ((MaterialSwitch) findViewById(R.id.geozone_onoff_switch)).setChecked(!settings.getBoolean("pref_hide_gezone", true));
            ((MaterialSwitch) findViewById(R.id.geozone_onoff_switch)).setOnCheckedChangeListener((compoundButton, newState) -> {
                // The preference is stored inverted: switch on means the key is false.
                settings_editor.putBoolean("pref_hide_gezone", !newState).apply();
                if(!newState){
                    // The polygons stay attached to the map and only lose their points. A polygon
                    // that was never created is skipped.
                    if (geoZone1 != null) geoZone1.getPoints().clear();
                    if (geoZone2 != null) geoZone2.getPoints().clear();
                    if (geoZone3 != null) geoZone3.getPoints().clear();
                    if (geoZone4 != null) geoZone4.getPoints().clear();
                    // Info windows are closed so none stays open over a zone that has just been
                    // emptied.
                    InfoWindow.closeAllInfoWindowsOn(mMapView);
                    mMapView.invalidate();
                }else{
                    // Zones are redrawn only when a zone is already known; otherwise turning the
                    // switch on just saves the preference.
                    if(zone != null) loadGeozone();
                }
            });
            blurView.setVisibility(View.VISIBLE);
            zoneSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    /**
     * Clears the parameter-dialog and track modes before showing the sheet, so it opens in plain
     * device mode. Unlike the other sheets it opens collapsed.
     */
    private void showDeviceBottomDialog() {
        if (deviceSheetBehavior.getState() == BottomSheetBehavior.STATE_HIDDEN) {
            trackerPathViewModel.setParamDialogMode(false);
            trackerPathViewModel.setBottomTrackMode(false);
            blurView.setVisibility(View.VISIBLE);
            deviceSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
    }

    /**
     * Opens the track sheet preselected with the current device, then fills the checkbox and the
     * "selected/total" counter.
     */
    private void showTracksBottomDialog() {
        if (tracksSheetBehavior.getState() == BottomSheetBehavior.STATE_HIDDEN) {
            blurView.setVisibility(View.VISIBLE);
            tracksSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            trackerPathViewModel.setBottomTrackMode(true);
            // Removing the observer before observing again means repeated openings leave exactly
            // one registration.
            trackerPathViewModel.getSelectedBottomTrackers().removeObserver(tracksObserver);
            trackerPathViewModel.getSelectedBottomTrackers().observe(this, tracksObserver);
            ((TextView)findViewById(R.id.hour_track_title)).setText(getString(R.string.hour_title, settings.getInt("track_limit_time", 60)));
            trackerPathViewModel.setShowFromCache(false);//необходимо для корректного отображения флажка
            String currentDeviceTemp = getCurrentDevice();
            // Stays null when no current device is stored or no tracker in the list has a matching
            // code.
            Tracker currentDevice = null;
            if(!currentDeviceTemp.isEmpty()) {
                ArrayList<Tracker> deviceList = createTrakersList();
                if (deviceList != null) {
                    for (Tracker device : deviceList) {
                        if (device.getCode().equals(currentDeviceTemp)) {
                            currentDevice = device;
                            break;
                        }
                    }
                }
            }

            // The list can hold a single null entry, so the count below skips nulls.
            ArrayList<Tracker> selected_trackers = new ArrayList<>();
            selected_trackers.add(currentDevice);
            if(currentDeviceTemp != null) trackerPathViewModel.getSelectedBottomTrackers().setValue(selected_trackers);
            bottomCacheCheck.setChecked(trackerPathViewModel.isShowFromCache());
            if(trackerPathViewModel.getSelectedBottomTrackers().getValue() != null) {
                int selectedTrackers = 0;
                for(Tracker t : trackerPathViewModel.getSelectedBottomTrackers().getValue()) {
                    if(t != null) selectedTrackers++;
                }
                // For example, one matched device out of 5 trackers shows "1/5". An unmatched
                // device leaves [null] and shows "0/5".
                bottomTrackCountTitle.setText(selectedTrackers + "/" + getTrackersCount(createTrakersList()));
            }else{
                // Fallback used only when the view model holds no list: "1/" if a current device
                // is stored, else "0/".
                bottomTrackCountTitle.setText((!getCurrentDevice().isEmpty() ? "1/" : "0/") + getTrackersCount(createTrakersList()));
            }
        }
    }

    /**
     * Only logs the languages already installed through Play split install; nothing is requested
     * or downloaded.
     */
    private void loadUninstalledLangRes(){
        SplitInstallManager manager = SplitInstallManagerFactory.create(this);
        if (manager != null) {
            Set<String> axies = manager.getInstalledLanguages();
            if (axies != null) {
                for(String axis : axies){
                    Logger.v("RTTViewer_Activity_Main", "Loaded locale resource: " + axis, true);
                }
            }
        }
    }

    /**
     * Runs after layout via post(), so the screen positions are valid. For example, container top
     * 800, content top 850, content height 120 and offset 16 give a peek of 850+120-800+16 = 186
     * px. The peek height is applied without animation.
     */
    private static void setPeekHeightTo(BottomSheetBehavior<?> bottom_sheet_behavior, final View bottom_sheet_container, final View bottom_sheet_content, final int sibling_offset_px) {
        // Set the peek height so that it reaches the bottom of the content view plus the offset
        bottom_sheet_container.post(() -> {
            int[] containerLoc = new int[2];
            int[] panelLoc = new int[2];
            bottom_sheet_container.getLocationOnScreen(containerLoc);
            bottom_sheet_content.getLocationOnScreen(panelLoc);
            int peekHeight = (panelLoc[1] + bottom_sheet_content.getHeight()) - containerLoc[1] + sibling_offset_px;
            bottom_sheet_behavior.setPeekHeight(peekHeight, false);
        });
    }

    /**
     * Only the bottom padding changes; the other three are kept.
     */
    private static void setBottomPadding(View view, int bottom_padding) {
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), bottom_padding);
    }

    /**
     * Every branch falls through to closing the drawer and returning true, so each selection is
     * consumed.
     */
    private void setNavigationViewItems(){
        navigationView.setNavigationItemSelectedListener(item -> {
            int id = item.getItemId();

            if (id == R.id.nav_name) {
                // When the account is hidden, this item does not open a login form. It resets the
                // account and the map settings, then rebuilds the screen.
                if(!tarifParams.isHideAccount()) {
                    oldUsername = settings.getString("pref_lgt_login", "");
                    if (!settings.getString("pref_lgt_login", "").equals("") && (settings.getString("pref_lgt_login", "").equals("") || !settings.getString("pref_lgt_login", "").contains("*")) && settings.getInt("apppass", 0) == 0 && settings.getInt("reg_state", -1) != 2) {
                        Intent activity = new Intent(this, ProfileActivity.class);
                        loginActivityLauncher.launch(activity);
                    } else {
                        int stage = settings.getInt("reg_state", -1);
                        Intent activity = Commons.get_login_form_params(this);
                        // reg_state 2 is passed to the login form as an unconfirmed registration.
                        if (stage == 2) {
                            activity.putExtra("reg_not_confirm", true);
                        } else {
                            activity.putExtra("reg_not_confirm", false);
                        }
                        activity.putExtra("start_from_settings", true);
                        String login_caption = getString(R.string.login_form_caption_lgt);

                        boolean reg_hosting = false;
                        // A non-empty platform that differs from the main domain switches the form
                        // to the hosting caption and flags hosting registration.
                        if (!WebApi.getMonitoringPlatform(this, "").equals("") && !WebApi.equalMainDomain(WebApi.getMonitoringPlatform(this, ""))) {
                            login_caption = getString(R.string.login_form_caption_host);
                            reg_hosting = true;
                        }
                        activity.putExtra("reg_hosting", reg_hosting);
                        activity.putExtra("login_caption", login_caption);

                        loginActivityLauncher.launch(activity);
                    }
                }else{
                    settings_editor.putString("pref_lgt_login", "");
                    settings_editor.putString("pref_lgt_passwd", "");
                    settings_editor.putString("pref_current_devices", "");
                    settings_editor.putString("pref_current_multiple_device", "");
                    settings_editor.putString("pref_devices_list", "");
                    settings_editor.putString("pref_device_position", "");
                    settings_editor.putString("multiple_device_position", "");
                    settings_editor.putString("checked_items", "");
                    settings_editor.putInt("select_limit", 4);
                    settings_editor.putBoolean("device_nocheck", false);
                    settings_editor.putString("m_platform", "");
                    // commit() writes synchronously, so the cleared values are stored before the
                    // table rebuild and recreate() below.
                    settings_editor.commit();
                    tarifParams.remove();
                    // Dropping and recreating the table leaves the stationary objects empty while
                    // keeping the schema in place.
                    SQL_DataBaseWrapper.ExecuteQuery("DROP TABLE IF EXISTS table_stat_objects");
                    SQL_DataBaseWrapper.ExecuteQuery("CREATE TABLE IF NOT EXISTS table_stat_objects(" + // таблица стационарных объектов
                            " _id integer primary key autoincrement, stat_id text not null," +
                            " stat_type tinyint not null," +
                            " stat_code text not null," +
                            " stat_name text not null," +
                            " stat_pic text not null," +
                            " stat_lat text not null," +
                            " stat_lon text not null);");
                    settings_editor.putBoolean("statobjs_show_hide", false);
                    settings_editor.putBoolean("pref_offline_map_mapsforge", false);
                    settings_editor.putBoolean("pref_online_maps", true);
                    settings_editor.putBoolean("pref_offline_map", false);
                    // The map folder is reset to "osmdroid" under external storage, together with
                    // online maps and map type 1 for day and night.
                    String OsmdroidBasePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/osmdroid";
                    settings_editor.putString("pref_map_folder", OsmdroidBasePath);
                    settings_editor.putInt("map_type", 1);
                    settings_editor.putInt("map_type_night", 1);
                    settings_editor.commit();

                    if(settings.getString("checked_items", "").equals("") && !settings.getString("pref_lgt_login", "").contains("*")) {
                        initDevices("{\"result\":\"ok\",\"cdev\":\"1\",\"Data\": [{\"username\"=\"robot\",\"code\"=\"86456123453142658763587\",\"device\"=\"GPS Robot\",\"devname\"=\"Demo tracker\",\"icon\"=\"2\"}]}");
                    }
                    // Rebuilds the activity so every view reads the reset settings.
                    recreate();
                }
            } else if (id == R.id.nav_balance) {
                openPayment();
            }else if (id == R.id.nav_finance) {
                // Access order: no credentials shows a toast, a login containing "*" is refused,
                // and an app password asks for re-entry. Otherwise an unfinished registration
                // (reg_state 2) is refused.
                if(settings.getString("pref_lgt_login", "").equals("") && settings.getString("pref_lgt_passwd", "").equals("")) {
                    CustomTools.ShowToast(this, getString(R.string.adddevice_answ_1003));
                }else if(!settings.getString("pref_lgt_login", "").equals("") && settings.getString("pref_lgt_login", "").contains("*")){
                    Commons.showAlertDialog(this, getString(R.string.option_not_available));
                }else if(settings.getInt("apppass", 0) != 0){
                    String temp_pass = settings.getString("temp_pass_finance", "");
                    long temp_pass_time = settings.getLong("temp_pass_time", 0);
                    // 1000 * 60 * 10 = 600000 ms, so a stored finance password is reused for 10
                    // minutes. With no stored time (0), the password is always asked again.
                    if(temp_pass.isEmpty() || System.currentTimeMillis() - temp_pass_time > 1000 * 60 * 10){
                        BottomSheetDialog currentDialog = new BottomSheetDialog(this);
                        currentDialog.setContentView(R.layout.account_bottom_dialog_layout);

                        TextInputEditText passEdit = currentDialog.findViewById(R.id.pass_edit);
                        MaterialButton saveButton = currentDialog.findViewById(R.id.save_button);
                        MaterialButton closeButton = currentDialog.findViewById(R.id.close_button);

                        // The keyboard Done action runs the same path as the save button.
                        passEdit.setOnEditorActionListener((v, actionId, event) -> {
                            if (actionId == EditorInfo.IME_ACTION_DONE) {
                                saveButton.callOnClick();
                                return true;
                            }
                            return false;
                        });

                        saveButton.setOnClickListener(v -> {
                            // An empty or whitespace-only password sends nothing. The dialog still
                            // closes, as does a failed network check.
                            if(!passEdit.getText().toString().trim().isEmpty()) {
                                if (CustomTools.haveNetworkConnection(getApplicationContext(), "RTTViewer_Activity_Main")) {
                                    binding.progress.setVisibility(View.VISIBLE);
                                    trackerPathViewModel.loadAccount(settings.getString("pref_lgt_login", ""), passEdit.getText().toString().trim());
                                } else {
                                    CustomTools.ShowToast(getApplicationContext(), getString(R.string.no_internet));
                                }
                            }
                            currentDialog.dismiss();
                        });

                        closeButton.setOnClickListener(v -> {
                            passEdit.setText("");
                            currentDialog.dismiss();
                        });

                        BottomSheetBehavior<FrameLayout> dialogBehavior = currentDialog.getBehavior();
                        dialogBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                        // Expanded state with a zero peek height makes the dialog open fully
                        // rather than half-shown.
                        dialogBehavior.setPeekHeight(0);
                        currentDialog.show();
                        passEdit.requestFocus();

                    }else{
                        // The activity starts 200 ms later, after the drawer close below has
                        // already been requested.
                        new Handler().postDelayed(() -> FinanceActivity.startActivity(this), 200);
                    }
                }else{
                    if(settings.getInt("reg_state", -1) == 2){
                        Commons.showAlertDialog(this, getString(R.string.option_not_available) + "\n\n" + getString(R.string.registration_not_finished));
                    }else {
                        new Handler().postDelayed(() -> FinanceActivity.startActivity(this), 200);
                    }
                }
            }else if (id == R.id.nav_tarif) {
                // Same access checks as the finance item, plus a silent no-op on hosted platforms.
                // An app password is refused outright here instead of being asked for.
                if(settings.getString("pref_lgt_login", "").equals("") && settings.getString("pref_lgt_passwd", "").equals("")) {
                    CustomTools.ShowToast(this, getString(R.string.adddevice_answ_1003));
                }else if(!settings.getString("pref_lgt_login", "").equals("") && settings.getString("pref_lgt_login", "").contains("*")){
                    Commons.showAlertDialog(this, getString(R.string.option_not_available));
                }else if(settings.getInt("apppass", 0) != 0){
                    Commons.showAlertDialog(this, getString(R.string.option_not_available1));
                }else if(!WebApi.getMonitoringPlatform(this, "").equals("") && !WebApi.equalMainDomain(WebApi.getMonitoringPlatform(this, ""))){
                    // tariff change is offered on the main platform only
                }else if(settings.getInt("reg_state", -1) == 2){
                    Commons.showAlertDialog(this, getString(R.string.option_not_available) + "\n\n" + getString(R.string.registration_not_finished));
                }else {
                    Intent intent = new Intent(this, TariffChangeActivity.class);
                    startActivity(intent);
                }
            }else if (id == R.id.nav_site) {
                // The progress bar is shown before PaymentTask runs on the shared executor. The
                // view may be absent, hence the null check.
                if (CustomTools.haveNetworkConnection(getApplicationContext(), "RTTViewer_Activity_Main")) {
                    if(progress != null) progress.setVisibility(View.VISIBLE);
                    App_Application.getInstance().getExecutorService().execute(new PaymentTask());
                }else{
                    CustomTools.ShowToast(getApplicationContext(), getString(R.string.no_internet));
                }
            }else if (id == R.id.nav_signal) {
                showZoneBottomDialog();
            }else if (id == R.id.nav_device) {
                SetBntSelect();
            }else if (id == R.id.nav_showall) {
                showAllTrackers();
            } else if (id == R.id.nav_tracks) {
                // On newer storage APIs the track mode starts directly only when
                // showAppFolderDialog returns false. Otherwise the folder choice comes back
                // through trackModeLauncher, and cancelling or declining shows the folder error.
                Commons.checkWritePermission(this, (permissionDeniedState, shouldRequestPermission) -> {
                    if (FileUtils.isNewApiRequired()) {
                        Intent intent31 = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                        if (!showAppFolderDialog("app_folder_tree", getString(R.string.api31_app_folder_message), trackModeLauncher, new CustomTools.OnFolderSelectListener() {
                            @Override
                            public void onPositivButtonClick() { }

                            @Override
                            public void onNegativeButtonClick() {
                                showAppFolderError();
                            }

                            @Override
                            public void onCancelDialog() {
                                showAppFolderError();
                            }
                        })) {
                            resetTracksDialogState();
                            setTrackMode();
                        }
                    } else {
                        // On older APIs a true callback flag enters track mode at once. Otherwise
                        // the write-permission screen is launched, unless PermissionActivity
                        // returns no intent.
                        if (shouldRequestPermission) {
                            resetTracksDialogState();
                            setTrackMode();
                        } else {
                            Intent intent31 = PermissionActivity.getIntent(
                                    this.getApplicationContext(),
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}
                            );

                            if (intent31 != null) {
                                showTrackModeLauncher.launch(intent31);
                            }
                        }
                    }
                });
            } else if (id == R.id.nav_statobj) {// стационарные объекты
                // A login containing "*" is refused here, as in the finance and tariff items.
                if(!settings.getString("pref_lgt_login", "").isEmpty() && settings.getString("pref_lgt_login", "").contains("*")){
                    Commons.showAlertDialog(this, getString(R.string.option_not_available));
                }else {
                    startStatObjectProfile();
                }
            }else if (id == R.id.nav_report) {
                showReport();
            }else if (id == R.id.nav_journal) {
                showJournal();
            } else if (id == R.id.nav_sttings) {
                Intent activity = new Intent(this, Activity_Settings.class);
                oldUsername = settings.getString("pref_lgt_login", "");
                settingsActivityLauncher.launch(activity);
            } else if (id == R.id.nav_help) {
                startActivity(new Intent(this, Activity_Instruction.class));
            } else if (id == R.id.nav_about) {
                create_about_dlg(R.layout.about_help, getString(R.string.about));
            } else if (id == R.id.nav_update) {
                startActivity(new Intent(this, Activity_Settings_UpdatePO.class));
            } else if (id == R.id.nav_policy) {
                oldUsername = settings.getString("pref_lgt_login", "");
                FirstRunActivity.startForResult(this, 3, loginActivityLauncher);
            } else if (id == R.id.nav_send) {
                // If the package lookup fails, the version stays empty and the subject ends in
                // "ver. ".
                String appVersion = "";
                try {
                    PackageManager manager = getPackageManager();
                    PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
                    appVersion = info.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    Logger.e("RTTViewer_Activity_Main", "", e, true);
                }
                String  u = settings.getString("pref_lgt_login", "");
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setType("plain/text");
                intent.setData(Uri.parse("mailto:"));
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{WebApi.getSupportMail(this)});
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " ver. " + appVersion);
                intent.putExtra(Intent.EXTRA_TEXT, "login - " + u + "\r\n\r\n" + getString(R.string.about_message_title) + "\r\n");
                // Without an app that handles mailto:, nothing is started and no message is shown.
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(Intent.createChooser(intent, getString(R.string.about_write_to_support)));
                }
            }

            drawer.closeDrawer(GravityCompat.START);
            return true;
        });
    }

    private void setUpBlurView() {
        blurView = findViewById(R.id.blurView);
        View decorView = getWindow().getDecorView();
        ViewGroup rootView = decorView.findViewById(android.R.id.content);
        Drawable windowBackground = decorView.getBackground();
        // Without a blurView in the layout, no tap handler is set up.
        if (blurView != null) {
            blurView.setupWith(rootView)
                    .setFrameClearDrawable(windowBackground)
                    .setBlurAlgorithm(new RenderScriptBlur(this))
                    .setBlurRadius(1f)
                    .setHasFixedTransformationMatrix(true);
            // A tap on the blurred background closes every open sheet and dialog
            blurView.setOnClickListener(v -> {
                if (trackSelectBeavior.getState() != BottomSheetBehavior.STATE_HIDDEN) {
                    trackSelectBeavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                }
                if (statObjectBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN) {
                    statObjectBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                }
                if (zoneBottomMenuBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN) {
                    zoneBottomMenuBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                }
                if (createZoneBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN) {
                    createZoneBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                }
                if (quickZoneBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN) {
                    quickZoneBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                }
                // The info dialog is not hidden while alreadyPressed is set.
                if (infoDialog.getVisibility() == View.VISIBLE && !alreadyPressed) {
                    hideAnimationInfoDialog();
                }
                if (mapSelectBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN) {
                    mapSelectBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                }
                if (deviceSheetBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN) {
                    deviceSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                }
                // This sheet closes through hideDeviceSelectDialog, not through a bare state
                // change.
                if (deviceSelectBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN) {
                    hideDeviceSelectDialog();
                }
                // Closing the tracks sheet also resets its dialog state and stops showing tracks
                // from the cache.
                if (tracksSheetBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN) {
                    tracksSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                    resetTracksDialogState();
                    trackerPathViewModel.setShowFromCache(false);
                }
                if (zoneSheetBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN) {
                    zoneSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                }

                // The blur is removed only after every sheet has been asked to hide.
                blurView.setVisibility(View.GONE);

            });

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    public void setTrackLayoutParams(boolean setAllways) {
    }

    @Override
    public void destroy() {

    }

    /**
     * Fetches a new traffic timestamp on the calling thread, then swaps the traffic tile source on
     * the main thread.
     */
    public class UpdateTraffic implements Runnable {

        public void run() {
            final String timestamp = TileUpdater.update_time_stamp();

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // With no timestamp, or an empty one, nothing is cleared and the current
                    // traffic source stays in use.
                    if (isStart && mMapView != null && timestamp != null && !timestamp.equals("")) {
                        String folderName = settings.getString("pref_map_folder", Commons.getMapPath(getApplicationContext()));
                        File dir = new File(folderName + "/tiles/TrafficMD");
                        // Tiles cached under the traffic folder are deleted before the source
                        // changes, so tiles from the earlier timestamp are not reused.
                        Algorithms.removeAllFiles(dir);

                        boolean hdpi_map = settings.getBoolean("pref_hdpi_map", false);
                        int tile_size_pixels = 256;
                        if (hdpi_map) {
                            // On hdpi maps, tiles are scaled by screen density, with the fraction
                            // dropped: density 2.0 gives 512 px, and 2.625 gives 672 px.
                            tile_size_pixels = (int) (256 * getResources().getDisplayMetrics().density);
                        }

                        tile_provider_traffic.setTileSource(
                                TileUpdater.get_new_tile_source(timestamp, tile_size_pixels));

                        settings_editor.putString("traffic_timestamp", timestamp);
                        settings_editor.putLong("last_timestamp", System.currentTimeMillis());
                        // commit() writes synchronously, so both values are stored before the
                        // overlay is re-enabled.
                        settings_editor.commit();
                        // This already runs on the main thread, so runOnUiThread executes the
                        // block at once rather than queuing it.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!tiles_overlay_traffic.isEnabled()) {
                                    tiles_overlay_traffic.setEnabled(true);
                                }

                                mMapView.invalidate();
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Background thread for loading a track. Its progress dialog is built and shown in the
     * constructor.
     */
    class TaskGetTrack extends Thread {

        private static final int NOT_INET = 1;
        private static final int NOT_TRACK = 2;
        private JSONArray bbox;
        private JsonArray codes;
        private ProgressDialog progressDialog;

        private TextView custom_message;
        private ProgressBar custom_progress;
        private int first_tracks_index;
        private JSONObject j_object = new JSONObject();
        /**
         * -1 means no failure has been recorded. NOT_INET and NOT_TRACK are the failure values.
         */
        private int load_fail_reason = -1;
        private ArrayList<ArrayList<TrackPath.ParkPoint>> parkPoints = new ArrayList<>();
        private HashMap<String, String> trackCacheList;
        private boolean is_cancel_task;

        /**
         * The constructor runs on the creating thread, not the new one, so it must be called on
         * the UI thread: it inflates views and shows the dialog.
         */
        public TaskGetTrack(String caller) {
            Logger.i("TaskGetTrack", caller, true);
            trackCacheList = new HashMap<>();
            is_cancel_task = false;
            Logger.i("TaskGetTrack", "Task prepare", true);
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View progressView = inflater.inflate(R.layout.custom_progress, null, false);
            Rect displayRectangle = new Rect();
            Window window = getWindow();
            window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
            custom_message = progressView.findViewById(R.id.custom_message);
            TextView custom_caption = progressView.findViewById(R.id.custom_caption);
            custom_caption.setText(getString(R.string.track_progress_caption));
            custom_progress = progressView.findViewById(R.id.custom_progress);
            custom_progress.setIndeterminate(false);
            custom_progress.setMax(100);
            custom_progress.setProgress(0);
            MaterialButton cancelButton = progressView.findViewById(R.id.progress_cancel);
            // Cancelling sets the flag, interrupts the thread and closes the dialog. The thread
            // must check the flag itself to stop its work.
            cancelButton.setOnClickListener(v -> {
                cancelButton.setTextColor(Color.GRAY);
                is_cancel_task = true;
                TaskGetTrack.this.interrupt();
                progressDialog.dismiss();
            });
            progressDialog = new ProgressDialog(Activity_Main.this,
                    android.R.style.Theme_Panel);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Back and outside taps do not close the dialog. Only the cancel button does.
            progressDialog.setCancelable(false);
            progressDialog.show();
            // setContentView comes after show(), because the dialog's own layout is installed when
            // it is first shown and would otherwise replace this view.
            progressDialog.setContentView(progressView);
            // The dialog takes 90% of the visible frame width: 1080 px gives 972 px.
            progressDialog.getWindow()
                    .setLayout((int) ((displayRectangle.width() * 0.9f)),
                            ViewGroup.LayoutParams.WRAP_CONTENT);

            Logger.i("TaskGetTrack", "Task prepare completed", true);
        }

        /**
         * Установка параметров для TASK.
         *
         * @param params Параметры для TASK
         * @return TaskGetTrack - TASK
         */
        public TaskGetTrack setParams(JSONObject... params) {

            try {
                if (params.length > 0) {
                    j_object = params[0];
                }
            } catch (ArrayIndexOutOfBoundsException exception) {
                Logger.e("RTTViewer_Activity_Main", "", exception, false);
            }

            return this;
        }


		@Override
		public void run()
		{
			super.run();

			Logger.i("TaskGetTrack", "Task execute",true);

			ArrayList<TrackPath.TrackPoints> t_points = new ArrayList<>();

			// When the activity is not started, loading is skipped, and the finished block below
			// does nothing either.
			if(isStart)
			{
				JSONArray codes = new JSONArray();
				try
				{
					// If codes is missing, it stays an empty array and the loop does nothing.
					codes = j_object.getJSONArray("codes");
				} catch(JSONException e)
				{
					Logger.e("RTTViewer_Activity_Main", "", e, false);
				}

				((BitmapDrawable) getResources().getDrawable(R.drawable.empty_marker)).getBitmap();
				String codes_array[] = getResources().getStringArray(R.array.colors);

				int track_color_index;
				try
				{
					// A missing color_index falls back to 0, which is the activity's own
					// track_color.
					track_color_index = j_object.getInt("color_index");
				} catch(JSONException e)
				{
					Logger.e("RTTViewer_Activity_Main", "", e, false);
					track_color_index = 0;
				}

				String message_text = getString(R.string.track_progress_begin) + "\r\n\r\n" +
						getString(R.string.track_progress_count) + " " + codes.length() + "\r\n" +
						getString(R.string.track_progress_loadok) + " " + 0 + "\r\n" +
						getString(R.string.track_progress_loadfail) + " " + 0;

				final JSONArray fcodes = codes;
				final String fmessage_text = message_text;
				new Handler(Looper.getMainLooper()).post(() -> {
					if(isStart)
					{
						Logger.i("TaskGetTrack", "Task progress update", false);
						custom_progress.setProgress(0 * 100 / fcodes.length());
						custom_message.setText(fmessage_text);
						Logger.i("TaskGetTrack", "Task progress update completed", false);
					}
				});

				// An existing list is kept, so colours keep counting from tracks already on the
				// map.
				if(track_info == null || track_info.size() <= 0)
					track_info = new ArrayList<>();

				bbox = new JSONArray();

				int load_ok = 0;
				int load_fail = 0;

				for(int i = 0; i < codes.length(); i++)
				{
					if(is_cancel_task)
						break;

					String dev_code = "";
					String dev_name = "";
					String dev_user = "";
					String dev_model = "";

					boolean no_cache = false;
					boolean load_from_inet = false;

					JSONObject g_object = new JSONObject();
					// This local track_info hides the activity field of the same name, which is
					// reached through Activity_Main.this.
					TrackPath.TrackInfo track_info = new TrackPath.TrackInfo();

					try
					{
						g_object = codes.getJSONObject(i);
						dev_code = g_object.getString("code");
						dev_name = g_object.getString("dev_name");
						dev_model = g_object.getString("dev_model");
						dev_user = g_object.getString("dev_user");
						no_cache = g_object.getBoolean("no_cache");
						// load_from_inet comes from the whole request, not from the per-device
						// entry.
						load_from_inet = j_object.getBoolean("load_from_inet");
					} catch(JSONException e)
					{
						Logger.e("RTTViewer_Activity_Main", "", e, false);
					}

					TrackPath.TrackPoints track_points = null;

					// A code whose entry failed to parse is skipped, but it still counts toward
					// progress.
					if(!dev_code.equals(""))
					{
						// Tracks are read with the cache flag only when neither no_cache nor the
						// request's load_from_inet is set. Otherwise getTrack gets false.
						if(!no_cache && !load_from_inet)
						{
							if(!no_cache)
								track_points = TrackPath.getTrack(Activity_Main.this.getApplicationContext(), dev_code,
										trackParams, track_info, true, ended -> {
											if(!ended)
												Activity_Main.this.runOnUiThread(() -> CustomTools.ShowToast(Activity_Main.this.getApplicationContext(), getString(R.string.load_track_data_not_ended)));
										});
						}
						else
							track_points = TrackPath.getTrack(Activity_Main.this.getApplicationContext(), dev_code,
									trackParams, track_info, false, ended -> {
										if(!ended)
											Activity_Main.this.runOnUiThread(() -> CustomTools.ShowToast(Activity_Main.this.getApplicationContext(), getString(R.string.load_track_data_not_ended)));
									});

						// Every code with a non-empty dev_code adds an entry here, whether or not
						// its points loaded. Only successful loads add to the activity's
						// track_info.
						trackInfoList.add(track_info);

						ArrayList<TrackPath.ParkPoint> ppoints = new ArrayList<>();
						if(trackParams.isParkTrack())
						{
							ppoints = TrackPath.getPark(Activity_Main.this.getApplicationContext(), dev_code, trackParams);

							if(ppoints.size() != 0)
								parkPoints.add(ppoints);
						}

						if(track_points != null && track_points.getPoints() != null && track_points.getPoints().size() != 0)
						{
							if(track_color_index >= codes_array.length)
								track_color_index = 0;

							// Once the activity already holds loaded tracks, the colour index
							// jumps to their count, so each new track takes the next palette
							// entry. With two tracks shown, the next one uses codes_array[2];
							// past the palette's end it starts again from 0.
							if(Activity_Main.this.track_info != null && Activity_Main.this.track_info.size() != 0)
								track_color_index = Activity_Main.this.track_info.size() % codes_array.length;

							int track_color;
							// Index 0 means the activity's own track_color, not the first palette
							// entry.
							if(track_color_index == 0)
								track_color = Activity_Main.this.track_color;
							else
								track_color = Color.parseColor(codes_array[track_color_index]);

							load_ok++;

							String message_text2 = getString(R.string.track_progress_load_ok) + " \"" + dev_name + "\"\r\n\r\n" +
									getString(R.string.track_progress_count) + " " + codes.length() + "\r\n" +
									getString(R.string.track_progress_loadok) + " " + load_ok + "\r\n" +
									getString(R.string.track_progress_loadfail) + " " + load_fail;

							// Keeps the code index of the first track that produced points. The
							// finished block uses it to pick the current device and then resets it
							// to -1.
							if(first_tracks_index < 0)
								first_tracks_index = i;

							t_points.add(track_points);

							//в JSON формате формируем данные запрошенного трека
							JSONObject top = new JSONObject();
							JSONObject tleft = new JSONObject();
							JSONObject bleft = new JSONObject();
							JSONObject bright = new JSONObject();

							try
							{
								BoundingBox bb = TrackPath.computeArea(track_points.getPoints());

								top.put("lat", bb.getLatNorth());
								top.put("lon", bb.getLonEast());

								tleft.put("lat", bb.getLatNorth());
								tleft.put("lon", bb.getLonWest());

								bleft.put("lat", bb.getLatSouth());
								bleft.put("lon", bb.getLonEast());

								bright.put("lat", bb.getLatSouth());
								bright.put("lon", bb.getLonWest());

								// The field bbox collects four corners for every loaded track, in
								// the order NE, NW, SE, SW. bbox_firstpoint holds only this
								// track's corners.
								bbox.put(top);
								bbox.put(tleft);
								bbox.put(bleft);
								bbox.put(bright);

								JSONArray bbox_firstpoint = new JSONArray();
								bbox_firstpoint.put(top);
								bbox_firstpoint.put(tleft);
								bbox_firstpoint.put(bleft);
								bbox_firstpoint.put(bright);

								JSONObject track_json = new JSONObject();
								track_json.put("code", dev_code);
								track_json.put("color", track_color);
								track_json.put("dev_name", dev_name);
								track_json.put("dev_model", dev_model);
								track_json.put("dev_user", dev_user);
								track_json.put("bbox", bbox_firstpoint);
								Activity_Main.this.track_info.add(track_json);

								// lastColor is written on this worker thread, while the adapter is
								// updated on the UI thread.
								lastColor = track_color;
								if(trackAdapter != null)
									Activity_Main.this.runOnUiThread(() -> trackAdapter.setLastColor(lastColor));

							} catch(JSONException e)
							{
								Logger.e("RTTViewer_Activity_Main", "", e, false);
							}

							track_color_index++;

							message_text = message_text2;
						}
						else
						{
							load_fail++;

							// A non-null but empty point list sets reason 2, and a null result
							// sets reason 1. Only the last failure's reason is kept for the toast.
							if(track_points != null && track_points.getPoints() != null)
							{
								if(track_points.getPoints().size() == 0)
								{
									String message_text2 = getString(R.string.track_progress_load_fail) + " \"" + dev_name + "\"\r\n\r\n" +
											getString(R.string.track_progress_count) + " " + codes.length() + "\r\n" +
											getString(R.string.track_progress_loadok) + " " + load_ok + "\r\n" +
											getString(R.string.track_progress_loadfail) + " " + load_fail;

									message_text = message_text2;
									load_fail_reason = 2;
								}
							}
							else
							{
								String message_text2 = getString(R.string.track_not_inet) + "\r\n\r\n" +
										getString(R.string.track_progress_count) + " " + codes.length() + "\r\n" +
										getString(R.string.track_progress_loadok) + " " + load_ok + "\r\n" +
										getString(R.string.track_progress_loadfail) + " " + load_fail;

								message_text = message_text2;
								load_fail_reason = 1;
							}
						}
					}

					// When is_apply() is false, only one code is handled per task. The posted
					// block below feeds the codes from remove_JSONArray back into SetLoadType.
					if(!is_apply())
						break;

					// Progress counts finished codes, so the bar reaches 100 after the last one.
					// With 3 codes, after the second it shows 2 * 100 / 3 = 66.
					final int ffi = i + 1;
					final String fmessage_text2 = message_text;
					new Handler(Looper.getMainLooper()).post(() -> {
						if(isStart)
						{
							Logger.i("TaskGetTrack", "Task progress update", false);
							custom_progress.setProgress(ffi * 100 / fcodes.length());
							custom_message.setText(fmessage_text2);
							Logger.i("TaskGetTrack", "Task progress update completed", false);
						}
					});
				}

				// The cache map is keyed by the device of each track's first point, and existing
				// keys are never overwritten. Stored cache is preferred, and the server answer is
				// used only when nothing was read.
				for(TrackPath.TrackPoints tpoints : t_points)
				{
					if(tpoints.getPoints().size() == 0)
						continue;

					if(!trackCacheList.containsKey(tpoints.getPoints().get(0).getDevice()))
					{
						String dev_track_cache = TrackPath.readCache(getApplicationContext(), trackParams, tpoints.getPoints().get(0).getDevice());
						if(dev_track_cache == null || dev_track_cache.isEmpty())
							trackCacheList.put(tpoints.getPoints().get(0).getDevice(), tpoints.getServerAnswer());
						else
							trackCacheList.put(tpoints.getPoints().get(0).getDevice(), dev_track_cache);
					}
				}
			}

			// Effectively final alias so the posted lambda can use the collected tracks.
			ArrayList<TrackPath.TrackPoints> fpoints = t_points;

			// All drawing and view changes run on the main thread. isStart is checked again
			// because the activity may have stopped while the worker ran.
			new Handler(Looper.getMainLooper()).post(() -> {
				if(isStart)
				{
					Logger.i("TaskGetTrack", "Task finished",true);
					int color = Color.RED;
					if(settings != null)
						color = Activity_Color.getPointColor(settings.getInt("point_color",1028));

					try
					{
						JSONArray all_codes = new JSONArray();
						JSONArray ostatok = new JSONArray();
						try
						{
							all_codes = j_object.getJSONArray("codes");
						} catch(JSONException e)
						{
							Logger.e("RTTViewer_Activity_Main", "", e, false);
						}

						int col_index = 0;
						try
						{
							col_index = j_object.getInt("color_index");
						} catch(JSONException e)
						{
							Logger.e("RTTViewer_Activity_Main", "", e, false);
						}

						if(fpoints.size() > 0)
						{
							int col_idx;
							String codes_array[] = getResources().getStringArray(R.array.colors);

							for(TrackPath.TrackPoints tpoints : fpoints)
							{
								double dist;

								// Speed colouring applies only to a single-date request. Otherwise
								// each track gets one palette colour, with col_index restarting
								// from the request's color_index.
								if(trackParams != null && trackParams.isColorTrack() && trackParams.getDate().size() == 1)
								{
									if(!trackParams.isMoveTrack())
									{
										dist = TrackPath.drawPath(Activity_Main.this, tpoints.getPoints(), settings.getInt("track_width", 10), mMapView, getDeviceCache(tpoints.getPoints().get(0).getDevice()));
										TrackPath.MarkerDrawable markerdr = new TrackPath.MarkerDrawable(getApplicationContext(), getResources(), color, 10, TrackPath.MarkerDrawable.Type.POINT);
										TrackPath.drawPoints(Activity_Main.this, tpoints.getPoints(), mMapView, markerdr, getDeviceCache(tpoints.getPoints().get(0).getDevice()), progress);
									}
									else
									{

										TrackPath.MarkerDrawable markerdr_pre = new TrackPath.MarkerDrawable(getApplicationContext(), getResources(), Color.RED, 10, TrackPath.MarkerDrawable.Type.POINT);

										dist = TrackPath.drawPath(Activity_Main.this, tpoints.getPoints(), settings.getInt("track_width", 10), mMapView, markerdr_pre, getDeviceCache(tpoints.getPoints().get(0).getDevice()));

										markerdr_pre = new TrackPath.MarkerDrawable(getApplicationContext(), getResources(), color, 10, TrackPath.MarkerDrawable.Type.POINT);
										TrackPath.drawPoints(Activity_Main.this, tpoints.getPoints(), mMapView, markerdr_pre, getDeviceCache(tpoints.getPoints().get(0).getDevice()), progress);

									}
								}
								else
								{
									if(col_index >= codes_array.length)
										col_index = 0;

									if(col_index == 0)
										col_idx = track_color;
									else
										col_idx = Color.parseColor(codes_array[col_index]);

									col_index++;

									if(!trackParams.isMoveTrack())
									{
										dist = TrackPath.drawPath(Activity_Main.this, tpoints.getPoints(), col_idx, settings.getInt("track_width", 10), mMapView, getDeviceCache(tpoints.getPoints().get(0).getDevice()));
										TrackPath.MarkerDrawable markerdr = new TrackPath.MarkerDrawable(getApplicationContext(), getResources(), color, 10, TrackPath.MarkerDrawable.Type.POINT);
										TrackPath.drawPoints(Activity_Main.this, tpoints.getPoints(), mMapView, markerdr, getDeviceCache(tpoints.getPoints().get(0).getDevice()), progress);
									}
									else
									{
										TrackPath.MarkerDrawable markerdr_move = new TrackPath.MarkerDrawable(getApplicationContext(), getResources(), col_idx, 10, TrackPath.MarkerDrawable.Type.MOVE);
										dist = TrackPath.drawPath(Activity_Main.this, tpoints.getPoints(), col_idx, settings.getInt("track_width", 10), mMapView, markerdr_move, getDeviceCache(tpoints.getPoints().get(0).getDevice()));

										markerdr_move = new TrackPath.MarkerDrawable(getApplicationContext(), getResources(), color, 10, TrackPath.MarkerDrawable.Type.POINT);
										TrackPath.drawPoints(Activity_Main.this, tpoints.getPoints(), mMapView, markerdr_move, getDeviceCache(tpoints.getPoints().get(0).getDevice()), progress);

									}
								}

								// Each drawn track adds one distance, stored as the drawPath
								// result divided by 1000. For example, 12500 becomes 12.5.
								trackDistances.add(dist / 1000d);
							}

							center_on_device = false;
							mMapView.invalidate();

							// isNull is also true for a missing key, so the map zooms to all
							// tracks unless the request sets a non-null no_resize.
							if(j_object.isNull("no_resize"))
							{
								//перемещение карты к треку
								mMapView.post(() -> {
									final ArrayList<TrackPath.TrackPoint> all_points = new ArrayList<>();

									ArrayList<TrackPath.TrackPoints> points = fpoints;
									for(TrackPath.TrackPoints pp : points)
									{
										for(TrackPath.TrackPoint pt : pp.getPoints())
										{
											all_points.add(pt);
										}
									}

									mMapView.zoomToBoundingBox(TrackPath.computeArea(all_points), true);

									if(trackParams.isMoveTrack())
										TrackPath.clearMarkers(mMapView, trackParams.getZoomTrack());
								});

							}
							else
							{
								if(detailButton != null)
								{
									// Points are shown again only when the detail button currently
									// reads the clear label.
									if(detailButton.getText().toString().equals(getString(R.string.track_button_clear)))
										TrackPath.showPoints(mMapView, true);
								}
							}

							//логика спидкарты
							//установка видимости
							if(trackParams.getDate().size() == 1 && trackParams.isColorTrack())
								speedCard.setVisibility(View.VISIBLE);

							Activity_Main.this.showTrackOptions(true);

							initLayoutParams();

							//установка текущего (выбранного) устройства
							try
							{
								// selectedTrack becomes the last trackInfoList index whose code
								// matches the first loaded code. With no recorded index it falls
								// back to the last entry.
								if(first_tracks_index >= 0)
								{
									JSONObject first_point = all_codes.getJSONObject(first_tracks_index);
									String dev_code = first_point.getString("code");
									settings_editor.putString("pref_current_multiple_device", dev_code);
									settings_editor.commit();

									int idx = 0;
									for(TrackPath.TrackInfo ti : trackInfoList)
									{
										if(ti.getCode().equals(dev_code))
											selectedTrack = idx;

										idx++;
									}
								}
								else
									selectedTrack = trackInfoList.size() - 1;
							} catch(JSONException e)
							{
								Logger.e("RTTViewer_Activity_Main", "", e, false);
							}

							first_tracks_index = -1;

							if(trackButton != null)
							{
								Drawable drawable = getApplicationContext().getResources().getDrawable(R.drawable.ic_track);

								if(drawable != null)
								{
									// selectedTrack indexes the activity's track_info here, which
									// holds successful loads only.
									JSONObject track_data = track_info.get(selectedTrack);
									int track_color;
									try
									{
										track_color = track_data.getInt("color");
									} catch(JSONException e)
									{
										e.printStackTrace();
										track_color = lastColor;
									}

									// setCompoundDrawables uses the drawable's bounds as given, so
									// they must be set first or the icon is not sized.
									drawable.setBounds(0, 0, 60, 60);
									drawable.setTint(track_color);
									trackButton.setCompoundDrawables(null, null, drawable, null);
								}
							}

							if(one_track_clicked)
								one_track_clicked = false;
						}
						else
						{
							if(load_fail_reason == 1)
								CustomTools.ShowToast(Activity_Main.this, getString(R.string.track_not_inet));
							else
							if(load_fail_reason == 2)
								CustomTools.ShowToast(Activity_Main.this, getString(R.string.track_not_exist));
							else
								CustomTools.ShowToast(Activity_Main.this, getString(R.string.track_load_fail_error));
						}

						if(!is_apply())
						{
							ostatok = remove_JSONArray(all_codes, 0);

							try
							{
								// The colour index is stored as a string. JSONObject.getInt
								// converts numeric strings, so the next pass still reads it at the
								// start of run().
								j_object.put("color_index", String.valueOf(col_index));
							} catch(JSONException e)
							{
								Logger.e("RTTViewer_Activity_Main", "", e, false);
							}

							if(ostatok.length() > 0)
							{
								try
								{
									j_object.put("codes", ostatok);

									Activity_Main.this.SetLoadType(j_object);
								} catch(JSONException e)
								{
									Logger.e("RTTViewer_Activity_Main", "", e, false);
								}
							}
						}
					} catch(NullPointerException e)
					{
						Logger.e("RTTViewer_Activity_Main", "", e, false);
					}

					if(trackParams.isParkTrack())
					{
						for(ArrayList<TrackPath.ParkPoint> parks : parkPoints)
						{
							Drawable drj1 = getResources().getDrawable(R.drawable.parking);
							Drawable drj2 = getResources().getDrawable(R.drawable.engine_off);

							TrackPath.drawPark(Activity_Main.this.getApplicationContext(), parks, mMapView, drj1, drj2);
						}
					}

					// The dialog is dismissed only when isStart is still true.
					progressDialog.dismiss();
				}
			});
		}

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
            // The reply is parsed here; the list the UI thread reads is refilled on the UI thread
            // below.
            final List<DeviceModel> parsed = (request != null && !request.equals("") && trackerPathViewModel != null)
                    ? trackerPathViewModel.parseDeviceModel(request) : null;

            if ((parsed != null ? parsed : deviceModels).size() != 0) {
                settings_editor.putString("multiple_device_position", request);
                settings_editor.commit();
            }

            new Handler(Looper.getMainLooper()).post(() -> {
                if (parsed != null) {
                    deviceModels.clear();
                    deviceModels.addAll(parsed);
                }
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
}
