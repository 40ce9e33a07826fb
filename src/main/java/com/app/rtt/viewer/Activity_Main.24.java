package com.app.rtt.viewer;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.app.lgtlogin.CheckLoginTaskComplete;
import com.app.rtt.Geofences.CustomPaintingSurface;
import com.app.rtt.Geofences.GeoZone;
import com.app.rtt.location.TrackerPathViewModel;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

import eightbitlab.com.blurview.BlurView;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Polygon;
import org.osmdroid.views.overlay.infowindow.InfoWindow;

/**
 * Main map screen. It also receives thread and login-check completion callbacks and top-item
 * clicks.
 */
public class Activity_Main extends AppCompatActivity implements ThreadComplete, IRegisterReceiver,
        CheckLoginTaskComplete, TopItemFragment.OnTopItemClickListener {
    private BlurView blurView;
    private BottomNavigationView bottomNavigation;
    private boolean center_on_device;
    private BottomSheetBehavior<CardView> createZoneBehavior;
    private ArrayList<Commons.DeviceInfo> devices;
    private Polygon geoZone1;
    private Polygon geoZone2;
    private Polygon geoZone3;
    private Polygon geoZone4;
    private ImageView infoButton;
    private FloatingActionButton layerButton;
    private TrackPath.OnDeviceChanged listener;
    private MapView mMapView;
    private SharedPreferences settings;
    private SharedPreferences.Editor settings_editor;
    private Toolbar toolbar;
    private TrackerPathViewModel trackerPathViewModel;
    private GeoZone zone;
    private MaterialCardView zone_apply_cancel_panel;
    private ConstraintLayout zoom_layout;
    private final ArrayList<DeviceModel> deviceModels;
    /**
     * True while a geozone shape is being drawn or resized on the painting surface.
     */
    private boolean isResizeZone;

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
                    save.setOnClickListener(v12 -> {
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
}
