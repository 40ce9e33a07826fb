package com.app.rtt.viewer;
import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.lifecycle.Observer;

import com.app.lgtlogin.CheckLoginTaskComplete;
import com.app.rtt.Geofences.GeoZone;
import com.app.rtt.deivcefragments.Tracker;
import com.app.rtt.finances.FinanceActivity;
import com.app.rtt.location.TrackerPathViewModel;
import com.app.rtt.payments.TariffChangeActivity;
import com.app.rtt.permissions.FirstRunActivity;
import com.app.rtt.permissions.PermissionActivity;
import com.app.rtt.profile.ProfileActivity;
import com.app.rtt.settings.Activity_Settings;
import com.app.rtt.settings.Activity_Settings_UpdatePO;
import com.app.rtt.settings.TarifParams;
import com.app.rtt.viewer.databinding.MainPortBinding;
import com.app.sqlwrapper.SQL_DataBaseWrapper;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.play.core.splitinstall.SplitInstallManager;
import com.google.android.play.core.splitinstall.SplitInstallManagerFactory;
import com.lib.customtools.CustomTools;
import com.lib.customtools.FileUtils;
import com.lib.customtools.WebApi;
import com.lib.logger.Logger;

import eightbitlab.com.blurview.BlurView;
import java.util.ArrayList;
import java.util.Set;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Polygon;
import org.osmdroid.views.overlay.infowindow.InfoWindow;

/**
 * Main map screen. It acts as the callback target for worker threads and login checks, registers
 * receivers for osmdroid, and handles taps from the top item fragment.
 */
public class Activity_Main extends AppCompatActivity implements ThreadComplete, IRegisterReceiver, CheckLoginTaskComplete, TopItemFragment.OnTopItemClickListener {

    private NavigationView navigationView;
    private MapView mMapView;
    private SharedPreferences settings;
    private SharedPreferences.Editor settings_editor;
    private DrawerLayout drawer;
    private ProgressBar progress;
    private ActivityResultLauncher<Intent> settingsActivityLauncher;
    private ActivityResultLauncher<Intent> loginActivityLauncher;
    private ActivityResultLauncher<Intent> showTrackModeLauncher;
    private final ActivityResultLauncher<Intent> trackModeLauncher;
    private TarifParams tarifParams;
    private GeoZone zone;
    private String oldUsername;
    private BottomSheetBehavior<CardView> tracksSheetBehavior;
    private BottomSheetBehavior<CardView> deviceSheetBehavior;
    private BottomSheetBehavior<CardView> zoneSheetBehavior;
    private BlurView blurView;
    private Polygon geoZone1;
    private Polygon geoZone2;
    private Polygon geoZone3;
    private Polygon geoZone4;
    private Observer<ArrayList<Tracker>> tracksObserver;
    private TrackerPathViewModel trackerPathViewModel;
    private MainPortBinding binding;
    private TextView bottomTrackCountTitle;
    private MaterialCheckBox bottomCacheCheck;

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

}
