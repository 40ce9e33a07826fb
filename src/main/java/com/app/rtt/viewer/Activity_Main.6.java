package com.app.rtt.viewer;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.view.WindowInsetsControllerCompat;

import com.app.lgtlogin.CheckLoginTaskComplete;
import com.app.rtt.deivcefragments.DeviceRecyclerAdapter;
import com.app.rtt.deivcefragments.Tracker;
import com.app.rtt.journal.JournalActivity;
import com.app.rtt.location.TrackerPathViewModel;
import com.app.rtt.payments.TariffChangeActivity;
import com.app.rtt.reports.MainReportActivity;
import com.app.rtt.settings.TarifParams;
import com.app.sqlwrapper.SQL_DataBaseWrapper;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lib.customtools.CustomTools;
import com.lib.customtools.WebApi;
import com.lib.logger.Logger;

import eightbitlab.com.blurview.BlurView;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;

public class Activity_Main extends AppCompatActivity
        implements ThreadComplete, IRegisterReceiver, CheckLoginTaskComplete,
        TopItemFragment.OnTopItemClickListener{
    private boolean isThemeNeedRestart;

    private TrackerPathViewModel trackerPathViewModel;
    private BottomNavigationView bottomNavigation;
    private ActivityResultLauncher<Intent> journalLauncher;
    private ActivityResultLauncher<Intent> tarifResultLauncher;

    //================================ START TRACKING VARS ================================//
    private int noTrack = 0;


    //================================ END TRACKING VARS ================================//

    //================================ START INFO BOTTOM MENU VARS ================================//

    private TextView bmTrackerNameText;
    //================================ END INFO BOTTOM MENU VARS ================================//

    //================================ START ZONES BOTTOM MENU VARS ================================//
    private BottomSheetBehavior<CardView> zoneBottomMenuBehavior;

    private BottomSheetBehavior<CardView> tracksSheetBehavior;
    private TrackPath.TrackParams trackParams;

    // Все нижние медю
    private BlurView blurView;
    private final ArrayList<TrackPath.TrackInfo> trackInfoList;
    private ArrayList<Double> trackDistances;
    private ArrayList<JSONObject> track_info;
    private DeviceRecyclerAdapter deviceSelectAdapter;
    private TarifParams tarifParams;
    private ArrayList<Commons.DeviceInfo> devices;
    private GeoPoint current_device;
    private CardView speedCard;
    private MapController mMapController;
    private MapView mMapView;
    private SharedPreferences settings;
    private android.content.SharedPreferences.Editor settings_editor;
    private ImageView dayNightButton;
    private ImageView langNavButton;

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
}
