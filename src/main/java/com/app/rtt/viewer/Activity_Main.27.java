package com.app.rtt.viewer;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.cardview.widget.CardView;

import com.app.lgtlogin.CheckLoginTaskComplete;
import com.app.rtt.Geofences.GeoZone;
import com.app.rtt.deivcefragments.Tracker;
import com.app.rtt.location.TrackerPathViewModel;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.lib.customtools.CustomTools;
import com.lib.customtools.WebApi;

import eightbitlab.com.blurview.BlurView;
import java.util.ArrayList;
import java.util.List;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Polygon;

public class Activity_Main extends AppCompatActivity implements ThreadComplete, IRegisterReceiver,
        CheckLoginTaskComplete,
        TopItemFragment.OnTopItemClickListener {

    private ActivityResultLauncher<Intent> loginActivityLauncher;

    private boolean alreadyPressed;

    private String oldUsername;

    public TrackPath.TrackParams getLoadTraksParams(){
        return trackParams;
    }

    private BottomSheetBehavior<CardView> zoneBottomMenuBehavior;

    private MaterialCardView infoDialog;

    private GeoZone zone;

    private Polygon geoZone1;
    private Polygon geoZone2;
    private Polygon geoZone3;
    private Polygon geoZone4;

    private final ArrayList<DeviceModel> deviceModels;

    private MapView mMapView;

    private ArrayList<Commons.DeviceInfo> devices;

    private BlurView blurView;

    private TrackPath.TrackParams trackParams;

    private SharedPreferences settings;
    private SharedPreferences.Editor settings_editor;

    private TrackerPathViewModel trackerPathViewModel;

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
}
