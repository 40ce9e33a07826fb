package com.app.rtt.viewer;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.app.lgtlogin.CheckLoginTaskComplete;
import com.app.rtt.Geofences.CustomPaintingSurface;
import com.app.rtt.Geofences.GeoZone;
import com.app.rtt.Geofences.PaintHelpFragment;
import com.app.rtt.Geofences.QuickZonePresetSettingsActivity;
import com.app.rtt.location.TrackerPathViewModel;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputEditText;
import com.lib.customtools.CustomTools;

import eightbitlab.com.blurview.BlurView;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Polygon;

public class Activity_Main extends AppCompatActivity implements ThreadComplete, IRegisterReceiver,CheckLoginTaskComplete, TopItemFragment.OnTopItemClickListener{

    private MapView mMapView;

    private GeoZone zone;

    private Toolbar toolbar;
    private SharedPreferences settings;
    private SharedPreferences.Editor settings_editor;

    private BottomSheetBehavior<CardView> createZoneBehavior;
    private BottomSheetBehavior<CardView> quickZoneBehavior;

    private MaterialAutoCompleteTextView onSpinner;
    private MaterialAutoCompleteTextView offSpinner;

    private MaterialCardView infoDialog;

    private Polygon geoZone4;

    private ImageButton findme;
    private ImageButton btn_next;
    private ImageButton btn_previouse;


    private ActivityResultLauncher<Intent> quickZonePresetSettingsLauncher;

    private final ArrayList<DeviceModel> deviceModels = new ArrayList<>();;

    private ArrayList<Commons.DeviceInfo> devices;

    private MaterialCardView zone_apply_cancel_panel;

    private BlurView blurView;

    private FloatingActionButton layerButton;
    private ImageView infoButton;
    private ImageView goDeviceButton;


    private TrackerPathViewModel trackerPathViewModel;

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
            intent.putExtra("current_device_lat", curItemModel.get().getLatitude());
            intent.putExtra("current_device_lon", curItemModel.get().getLongitude());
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

                    // osmdroid's destinationPoint takes metres then a bearing in degrees, so w is
                    // the half-extent north–south (bearings 0 and 180) and h the half-extent
                    // east–west (90 and 270). With the small preset's defaults of 25 and 25, the
                    // zone is 50 m by 50 m.
                    GeoPoint topPoint = center.destinationPoint(w, 0);
                    GeoPoint bottomPoint = center.destinationPoint(w, 180);

                    GeoPoint leftPoint = center.destinationPoint(h, 90);
                    GeoPoint rightPoint = center.destinationPoint(h, 270);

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
                            // case it is 2.
                            int zoneType = 1;

                            if ((curItemModel.get().getLatitude() > cur.getRight()) && (curItemModel.get().getLatitude() < cur.getLeft()) && (curItemModel.get().getLongitude() < cur.getBottom()) && (curItemModel.get().getLongitude() > cur.getTop()))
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

}
