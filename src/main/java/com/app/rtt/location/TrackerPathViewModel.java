package com.app.rtt.location;

import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.app.lgtlogin.DeviceViewModel;
import com.app.rtt.settings.dao.TopSheetParam;
import com.lib.constants.Connection;
import com.app.rtt.viewer.DeviceModel;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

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
}
