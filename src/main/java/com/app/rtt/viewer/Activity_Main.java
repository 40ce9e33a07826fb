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

/**
 * Main map screen. It receives background task results through ThreadComplete, login results
 * through CheckLoginTaskComplete and top-sheet item clicks through TopItemFragment, and it
 * registers broadcast receivers for the osmdroid tile provider through IRegisterReceiver.
 */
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
}
