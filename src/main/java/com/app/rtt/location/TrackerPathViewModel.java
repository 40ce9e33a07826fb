package com.app.rtt.location;

import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.app.lgtlogin.DeviceViewModel;
import com.app.rtt.Geofences.GeoZone;
import com.app.rtt.deivcefragments.Tracker;
import com.app.rtt.settings.dao.TopSheetParam;
import com.lib.constants.Connection;
import com.app.rtt.viewer.DeviceModel;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import android.content.Context;
import android.text.format.Formatter;

import org.osmdroid.bonuspack.routing.OSRMRoadManager;
import org.osmdroid.bonuspack.routing.Road;
import org.osmdroid.util.GeoPoint;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * State of the map screen: the trackers' last positions, the top panel and the screen's modes.
 */
public class TrackerPathViewModel extends AndroidViewModel {
    /**
     * Top panel parameters when the user has chosen none ("top_sheet_params").
     */
    private static final String[] DEFAULT_TOP_PARAMS = {"speed", "diff_time", "battery"};

    private final MutableLiveData<List<DeviceModel>> deviceModelsData = new MutableLiveData<>();
    private final MutableLiveData<List<TopItem>> topPanelItemValue = new MutableLiveData<>();
    private final MutableLiveData<List<TopSheetParam>> topSheetParamsData = new MutableLiveData<>();
    private BottomSheetBehavior<?> launchedDialog;
    private int deviceSelectMode;
    private boolean selectMode, needFirstTracker;
    private String oldAutoUpdateState = "";
    private final MutableLiveData<Connection.Account> accountData = new MutableLiveData<>();
    private String tempPass = "";

    /**
     * A value of the top panel: parameter code and its text.
     */
    public static class TopItem {
        private final String code, value;

        public TopItem(String code, String value) {
            this.code = code;
            this.value = value;
        }

        public String getCode() { return code; }
        public String getValue() { return value; }
    }

    public TrackerPathViewModel(@NonNull Application application) {
        super(application);
    }

    /**
     * The trackers of a position reply; they also become getDeviceModelsData().
     */
    public List<DeviceModel> parseDeviceModel(String reply) {
        ArrayList<DeviceModel> models = DeviceModel.fromJson(getApplication(), reply);
        deviceModelsData.postValue(models);
        return models;
    }

    public MutableLiveData<List<DeviceModel>> getDeviceModelsData() { return deviceModelsData; }

    public MutableLiveData<List<TopItem>> getTopPanelItemValue() { return topPanelItemValue; }

    public void setTopItemValue(List<TopItem> items) {
        set(topPanelItemValue, items);
    }

    public MutableLiveData<List<TopSheetParam>> getTopSheetParamsData() { return topSheetParamsData; }

    /**
     * Loads the top panel parameters ("top_sheet_params", a Gson list) into
     * getTopSheetParamsData(); without reload only when none are loaded yet.
     */
    public void getTopSheetParams(boolean reload) {
        if (!reload && topSheetParamsData.getValue() != null) return;
        List<TopSheetParam> params = null;
        try {
            params = new Gson().fromJson(PreferenceManager.getDefaultSharedPreferences(getApplication()).getString("top_sheet_params", ""),
                    new TypeToken<ArrayList<TopSheetParam>>() {}.getType());
        } catch (JsonSyntaxException ignored) {
        }
        if (params == null) {
            params = new ArrayList<>();
            for (String code : DEFAULT_TOP_PARAMS) params.add(new TopSheetParam(code));
        }
        set(topSheetParamsData, params);
    }

    public BottomSheetBehavior<?> getLaunchedDialog() { return launchedDialog; }
    public void setLaunchedDialog(BottomSheetBehavior<?> launchedDialog) { this.launchedDialog = launchedDialog; }
    public int getDeviceSelectMode() { return deviceSelectMode; }
    public void setDeviceSelectMode(int deviceSelectMode) { this.deviceSelectMode = deviceSelectMode; }
    public boolean isSelectMode() { return selectMode; }
    public void setSelectMode(boolean selectMode) { this.selectMode = selectMode; }
    public boolean isNeedFirstTracker() { return needFirstTracker; }
    public void setNeedFirstTracker(boolean needFirstTracker) { this.needFirstTracker = needFirstTracker; }
    public void setOldAutoUpdateState(String oldAutoUpdateState) { this.oldAutoUpdateState = oldAutoUpdateState; }

    private static <T> void set(MutableLiveData<T> data, T value) {
        if (Looper.myLooper() == Looper.getMainLooper()) data.setValue(value);
        else data.postValue(value);
    }

    public MutableLiveData<Connection.Account> getAccountData() { return accountData; }

    /** The password last checked by loadAccount, which the finance screen is opened with. */
    public String getTempPass() { return tempPass; }

    /**
     * Checks the account's password again (before the finance screen); the account of the answer,
     * or an empty one with result 0, goes to getAccountData().
     */
    public void loadAccount(String login, String password) {
        tempPass = password;
        DeviceViewModel.loadAccount(getApplication(), login, password, accountData);
    }

    // ---- tracks, route and geofences of the map screen ----
    private final MutableLiveData<ArrayList<Tracker>> selectedTrackersForPath = new MutableLiveData<>();
    private final MutableLiveData<ArrayList<Tracker>> selectedBottomTrackers = new MutableLiveData<>();
    private final MutableLiveData<CacheInfo> cacheInfoData = new MutableLiveData<>();
    private final MutableLiveData<Road> roadData = new MutableLiveData<>();
    /** The zones of the current tracker after loadGeozonesData. */
    public final MutableLiveData<GeoZone> geoZoneMutableLiveData = new MutableLiveData<>();
    private boolean bottomTrackMode, paramDialogMode, showFromCache, needClearCache, firstPath;
    /** -1 none, 1 a zone is being created, 2 a quick zone. */
    private int createZoneMode = -1;
    /** 0 road route, 1 straight line. */
    private int pathMode;
    /** What the route leads to: 1 a tracker, 2 a stationary object, -1 none. */
    private int pointType = -1;
    private GeoPoint startLocation, stopLocation;
    private Object centeredStatObject;

    /** Sizes of the track cache: the whole cache folder and the current tracker's part. */
    public static class CacheInfo {
        private final String path, allSize, currentSize;

        public CacheInfo(String path, String allSize, String currentSize) {
            this.path = path;
            this.allSize = allSize;
            this.currentSize = currentSize;
        }

        public String getPath() { return path; }
        public String getAllSize() { return allSize; }
        public String getCurrentSize() { return currentSize; }
    }

    /** The trackers chosen in the track parameters sheet. */
    public MutableLiveData<ArrayList<Tracker>> getSelectedTrackersForPath() { return selectedTrackersForPath; }
    /** The trackers chosen in the tracks bottom sheet. */
    public MutableLiveData<ArrayList<Tracker>> getSelectedBottomTrackers() { return selectedBottomTrackers; }
    public boolean isBottomTrackMode() { return bottomTrackMode; }
    public void setBottomTrackMode(boolean bottomTrackMode) { this.bottomTrackMode = bottomTrackMode; }
    public boolean isParamDialogMode() { return paramDialogMode; }
    public void setParamDialogMode(boolean paramDialogMode) { this.paramDialogMode = paramDialogMode; }
    public boolean isShowFromCache() { return showFromCache; }
    public void setShowFromCache(boolean showFromCache) { this.showFromCache = showFromCache; }
    public boolean isNeedClearCache() { return needClearCache; }
    public void setNeedClearCache(boolean needClearCache) { this.needClearCache = needClearCache; }
    public int getCreateZoneMode() { return createZoneMode; }
    public void setCreateZoneMode(int createZoneMode) { this.createZoneMode = createZoneMode; }
    public int getPathMode() { return pathMode; }
    public void setPathMode(int pathMode) { this.pathMode = pathMode; }
    public boolean isFirstPath() { return firstPath; }
    public void setFirstPath(boolean firstPath) { this.firstPath = firstPath; }
    public int getPointType() { return pointType; }
    public void setPointType(int pointType) { this.pointType = pointType; }
    public GeoPoint getStartLocation() { return startLocation; }
    public void setStartLocation(GeoPoint startLocation) { this.startLocation = startLocation; }
    public GeoPoint getStopLocation() { return stopLocation; }
    public void setStopLocation(GeoPoint stopLocation) { this.stopLocation = stopLocation; }

    /** The stationary object the map is centred on (a StatObjectsViewModel.StatObject), null none. */
    @SuppressWarnings("unchecked")
    public <T> T getCenteredStatObject() { return (T) centeredStatObject; }
    public void setCenteredStatObject(Object centeredStatObject) { this.centeredStatObject = centeredStatObject; }

    public MutableLiveData<CacheInfo> getCacheInfoData() { return cacheInfoData; }

    /** Measures the track cache (pref_app_folder/cache) and the part of tracker code into getCacheInfoData(). */
    public void loadCacheInfo(Context context, String code) {
        new Thread(() -> {
            String folder = PreferenceManager.getDefaultSharedPreferences(context).getString("pref_app_folder", "");
            File cache = new File(folder + "/cache");
            cacheInfoData.postValue(new CacheInfo(cache.getAbsolutePath(), Formatter.formatShortFileSize(context, size(cache)),
                    Formatter.formatShortFileSize(context, size(new File(cache, code == null ? "" : code)))));
        }).start();
    }

    private static long size(File file) {
        if (file.isFile()) return file.length();
        long sum = 0;
        File[] files = file.listFiles();
        if (files != null) for (File f : files) sum += size(f);
        return sum;
    }

    public MutableLiveData<Road> getRoadData() { return roadData; }

    /** The road route from start to stop (RoadManager), into getRoadData(); start and stop are kept for a straight line. */
    public void getOsmPath(GeoPoint start, GeoPoint stop) {
        startLocation = start;
        stopLocation = stop;
        if (start == null || stop == null) return;
        new Thread(() -> {
            ArrayList<GeoPoint> waypoints = new ArrayList<>();
            waypoints.add(start);
            waypoints.add(stop);
            roadData.postValue(new OSRMRoadManager(getApplication(), "RTTViewer").getRoad(waypoints));
        }).start();
    }

    /** Loads the zones of tracker code into zone and hands it to geoZoneMutableLiveData. */
    public void loadGeozonesData(String code, GeoZone zone) {
        zone.getZoneFromServer(code, result -> geoZoneMutableLiveData.setValue(zone));
    }
}
