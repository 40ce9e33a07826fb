package com.app.rtt.viewer;
import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.lifecycle.ViewModelProvider;

import com.app.lgtlogin.CheckLoginTaskComplete;
import com.app.rtt.deivcefragments.DeviceRecyclerAdapter;
import com.app.rtt.deivcefragments.Tracker;
import com.app.rtt.location.TrackerPathViewModel;
import com.app.rtt.permissions.PermissionActivity;
import com.app.rtt.profile.ProfileViewModel;
import com.app.rtt.settings.DeviceActivity;
import com.app.rtt.settings.TarifParams;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.lib.constants.Connection;
import com.lib.customtools.Country;
import com.lib.customtools.CustomTools;
import com.lib.customtools.FileUtils;
import com.lib.logger.Logger;

import eightbitlab.com.blurview.BlurView;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;

public class Activity_Main extends AppCompatActivity implements
		ThreadComplete, IRegisterReceiver, CheckLoginTaskComplete, TopItemFragment.OnTopItemClickListener
{
    private TrackPath.TrackParams trackParams;
    private ArrayList<JSONObject> track_info;
    private ArrayList<Commons.DeviceInfo> devices;

    private MapView mMapView;

    private MapController mMapController;

    private Overlay_MyLocation myLocationoverlay;

    private ProgressBar progress;

    private boolean center_on_device;
    private GeoPoint current_device;
    private String KEY_LOCATION_ACTIVE;

    private TextView noDevice;
    private SharedPreferences settings;
    private SharedPreferences.Editor settings_editor;
    private int size;
    private ImageButton btn_previouse;
    private ImageButton btn_next;
    private ImageView goDeviceButton;
    private ArrayList<Double> trackDistances;

    private BlurView blurView;
    private CardView speedCard;
    private BottomSheetBehavior<CardView> deviceSelectBehavior;
    private DeviceRecyclerAdapter deviceSelectAdapter;

    private MaterialButton applyButton;
    private MaterialButton setButton;

    private final ArrayList<DeviceModel> deviceModels;

    private final ArrayList<TrackPath.TrackInfo> trackInfoList;
    private Connection.Account account;
    private ActivityResultLauncher<Intent> deviceActivityLauncher;
    ActivityResultLauncher<Intent> showAppFolderTrackDialogLauncher;
    ActivityResultLauncher<Intent> showTrackDialogLauncher;
    private TarifParams tarifParams;
    private TrackerPathViewModel trackerPathViewModel;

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
                            final String balance = format.format((float) result.getBalance() / (float) 100);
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
                selectedTrackers = (ArrayList<Tracker>) trackerPathViewModel.getSelectedBottomTrackers().getValue();
            }
            else
                selectedTrackers = (ArrayList<Tracker>) trackerPathViewModel.getSelectedTrackersForPath().getValue();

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

}
