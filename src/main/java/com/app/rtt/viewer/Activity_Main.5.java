package com.app.rtt.viewer;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.app.lgtlogin.CheckLoginTaskComplete;
import com.app.rtt.Geofences.GeoZone;
import com.app.rtt.deivcefragments.DeviceRecyclerAdapter;
import com.app.rtt.location.TrackerPathViewModel;
import com.app.rtt.payments.PaymentActivity;
import com.app.rtt.payments.TariffChangeActivity;
import com.app.rtt.settings.DeviceActivity;
import com.app.rtt.settings.TarifParams;
import com.app.rtt.statobjects.StatObjectManageActivity;
import com.app.rtt.statobjects.StatObjectsViewModel;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.lib.customtools.CustomTools;
import com.lib.customtools.WebApi;

import eightbitlab.com.blurview.BlurView;
import java.util.ArrayList;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.views.MapView;

public class Activity_Main extends AppCompatActivity implements ThreadComplete, IRegisterReceiver,
  CheckLoginTaskComplete, TopItemFragment.OnTopItemClickListener {

  private SharedPreferences settings;
  private SharedPreferences.Editor settings_editor;

  private TrackerPathViewModel trackerPathViewModel;
  private MapView mMapView;
  private BlurView blurView;

  private TextView noDevice, demoDevice;
  private MaterialButton applyButton, setButton;

  private boolean alreadyPressed;

  // BottomSheet
  private BottomSheetBehavior<CardView> deviceSelectBehavior;
  private RecyclerView deviceSelectBottomRV;
  private DeviceRecyclerAdapter deviceSelectAdapter;

  // Stat objects
  private BottomSheetBehavior<CardView> statObjectBehavior;
  private TextView statObjectNoText;
  private Button statObjectCreateButton;
  private StatObjectsViewModel statObjectsViewModel;

  private ImageView statObjectUpdateButton;
  private MaterialSwitch statObjectOnSwitch;

  // GeoZone
  private CardView zoneBottomMenuSheet;
  private BottomSheetBehavior<CardView> zoneBottomMenuBehavior;
  private RelativeLayout bmSelectTrackerButton;
  private TextView bmTrackerNameText, bmZone1NameText, bmZone1AlertText, bmZone1EnableText,
    bmZone2NameText, bmZone2AlertText, bmZone2EnableText,
    bmZone3NameText, bmZone3AlertText, bmZone3EnableText,
    bmZone4NameText, bmZone4AlertText, bmZone4EnableText;
  private ImageView bmZone1MoreButton, bmZone2MoreButton, bmZone3MoreButton, bmZone4MoreButton;
  private ProgressBar bmpProgress;
  private GeoZone zone;

  private ArrayList<Commons.DeviceInfo> devices;

  private int tarifType;
  private TarifParams tarifParams;

  private boolean center_on_device;
  private MaterialCardView infoDialog;

  private ActivityResultLauncher<Intent> statObjectManagerLauncher;
  private ActivityResultLauncher<Intent> deviceActivityLauncher;
  private ActivityResultLauncher<Intent> tarifResultLauncher;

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

    // With tarifType 4 only the fourth zone row stays visible, so zones 1 to 3 cannot be opened
    // from this menu.
    if(tarifType==4){
      rl1.setVisibility(View.GONE);
      rl2.setVisibility(View.GONE);
      rl3.setVisibility(View.GONE);
    }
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
}
