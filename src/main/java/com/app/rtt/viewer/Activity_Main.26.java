package com.app.rtt.viewer;
import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;

import com.app.lgtlogin.CheckLoginTaskComplete;
import com.app.rtt.Geofences.GeoZone;
import com.google.android.material.card.MaterialCardView;
import com.lib.customtools.CustomTools;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.views.MapView;

/**
 * Main screen built around an osmdroid MapView. The part here fills the geofence zone dialog and
 * wires its four rows to the map.
 */
public class Activity_Main extends AppCompatActivity implements ThreadComplete, IRegisterReceiver, CheckLoginTaskComplete, TopItemFragment.OnTopItemClickListener {

    private MapView mMapView; //osm map view

    private MaterialCardView infoDialog;

    private GeoZone zone;
    private int tarifType;
    private boolean alreadyPressed;

    /**
     * Binds the four zone rows inside the inflated dialog view v. Zones are numbered 1 to 4, and
     * each number selects its own getZoneN/getAlarmZoneOnN/getZoneNameN getters. The tap listeners
     * read the zone field when tapped, not when set up, so they always act on the current zone.
     */
    private void initZoneDialogLayout(View v, final Dialog dialog) {
        RelativeLayout zone1Layout = v.findViewById(R.id.zone1_layout);
        RelativeLayout zone2Layout = v.findViewById(R.id.zone2_layout);
        RelativeLayout zone3Layout = v.findViewById(R.id.zone3_layout);
        RelativeLayout zone4Layout = v.findViewById(R.id.zone4_layout);

        // A tap on an enabled zone zooms the map to it, with a 10% inset on each side
        zone1Layout.setOnClickListener(view -> {
            // The alarm flag is checked before the geometry. A zone whose flag is not 1 shows the
            // warning toast even if it has no geometry. An enabled zone with null geometry does
            // nothing at all.
            if (zone.getAlarmZoneOn1() == 1) {
                if (zone.getZone1() != null) {
                    // The offset is 10% of each span and always positive because of Math.abs. For
                    // example, edges at 30.0 and 30.5 give a 0.05 offset on each of those two
                    // edges.
                    double leftRight = Math.abs(zone.getZone1().getLeft() - zone.getZone1().getRight()) * 0.1;
                    double topBottom = Math.abs(zone.getZone1().getTop() - zone.getZone1().getBottom()) * 0.1;

                    BoundingBox boundingBox = new BoundingBox(zone.getZone1().getLeft() + leftRight, zone.getZone1().getBottom() + topBottom,
                            zone.getZone1().getRight() - leftRight, zone.getZone1().getTop() - topBottom);
                    // The zoom is queued on the map's UI thread message queue, so it runs after
                    // this click has been handled instead of inside it.
                    mMapView.post(new Runnable() {
                        @Override
                        public void run() {
                            mMapView.zoomToBoundingBox(boundingBox, true);
                        }
                    });

                    // The info card is hidden only while it is showing and alreadyPressed is
                    // false. Otherwise it stays as it is.
                    if (infoDialog.getVisibility() == View.VISIBLE) {
                        if (!alreadyPressed) {
                            hideAnimationInfoDialog();
                        }
                    }
                }
            } else {
                CustomTools.ShowToast(getApplicationContext(), getString(R.string.zone_disable_warning));
            }

        });

        // Same behaviour as zone 1, using the zone 2 getters.
        zone2Layout.setOnClickListener(view -> {
            if (zone.getAlarmZoneOn2() == 1) {
                if (zone.getZone2() != null) {
                    double leftRight = Math.abs(zone.getZone2().getLeft() - zone.getZone2().getRight()) * 0.1;
                    double topBottom = Math.abs(zone.getZone2().getTop() - zone.getZone2().getBottom()) * 0.1;

                    BoundingBox boundingBox = new BoundingBox(zone.getZone2().getLeft() + leftRight, zone.getZone2().getBottom() + topBottom,
                            zone.getZone2().getRight() - leftRight, zone.getZone2().getTop() - topBottom);
                    mMapView.post(new Runnable() {
                        @Override
                        public void run() {
                            mMapView.zoomToBoundingBox(boundingBox, true);
                        }
                    });

                    if (infoDialog.getVisibility() == View.VISIBLE) {
                        if (!alreadyPressed) {
                            hideAnimationInfoDialog();
                        }
                    }
                }
            } else {
                CustomTools.ShowToast(getApplicationContext(), getString(R.string.zone_disable_warning));
            }

        });

        // Same behaviour as zone 1, using the zone 3 getters.
        zone3Layout.setOnClickListener(view -> {
            if (zone.getAlarmZoneOn3() == 1) {
                if (zone.getZone3() != null) {
                    double leftRight = Math.abs(zone.getZone3().getLeft() - zone.getZone3().getRight()) * 0.1;
                    double topBottom = Math.abs(zone.getZone3().getTop() - zone.getZone3().getBottom()) * 0.1;

                    BoundingBox boundingBox = new BoundingBox(zone.getZone3().getLeft() + leftRight, zone.getZone3().getBottom() + topBottom,
                            zone.getZone3().getRight() - leftRight, zone.getZone3().getTop() - topBottom);
                    mMapView.post(new Runnable() {
                        @Override
                        public void run() {
                            mMapView.zoomToBoundingBox(boundingBox, true);
                        }
                    });

                    if (infoDialog.getVisibility() == View.VISIBLE) {
                        if (!alreadyPressed) {
                            hideAnimationInfoDialog();
                        }
                    }
                }
            } else {
                CustomTools.ShowToast(getApplicationContext(), getString(R.string.zone_disable_warning));
            }

        });

        // Same behaviour as zone 1, using the zone 4 getters.
        zone4Layout.setOnClickListener(view -> {
            if (zone.getAlarmZoneOn4() == 1) {
                if (zone.getZone4() != null) {
                    double leftRight = Math.abs(zone.getZone4().getLeft() - zone.getZone4().getRight()) * 0.1;
                    double topBottom = Math.abs(zone.getZone4().getTop() - zone.getZone4().getBottom()) * 0.1;

                    BoundingBox boundingBox = new BoundingBox(zone.getZone4().getLeft() + leftRight, zone.getZone4().getBottom() + topBottom,
                            zone.getZone4().getRight() - leftRight, zone.getZone4().getTop() - topBottom);
                    mMapView.post(new Runnable() {
                        @Override
                        public void run() {
                            mMapView.zoomToBoundingBox(boundingBox, true);
                        }
                    });

                    if (infoDialog.getVisibility() == View.VISIBLE) {
                        if (!alreadyPressed) {
                            hideAnimationInfoDialog();
                        }
                    }
                }
            } else {
                CustomTools.ShowToast(getApplicationContext(), getString(R.string.zone_disable_warning));
            }

        });


        // Tariff type 4 only offers the fourth zone
        if (tarifType == 4) {
            // These rows are only hidden. Their listeners and texts are still set up below.
            zone1Layout.setVisibility(View.GONE);
            zone2Layout.setVisibility(View.GONE);
            zone3Layout.setVisibility(View.GONE);
        }

        TextView zoneNameText1 = v.findViewById(R.id.zone_name_text);
        TextView zoneNameText2 = v.findViewById(R.id.zone_name_text2);
        TextView zoneNameText3 = v.findViewById(R.id.zone_name_text3);
        TextView zoneNameText4 = v.findViewById(R.id.zone_name_text4);

        TextView zoneEnableText1 = v.findViewById(R.id.zone_enable_text);
        TextView zoneEnableText2 = v.findViewById(R.id.zone_enable_text2);
        TextView zoneEnableText3 = v.findViewById(R.id.zone_enable_text3);
        TextView zoneEnableText4 = v.findViewById(R.id.zone_enable_text4);

        TextView zoneAlertText1 = v.findViewById(R.id.zone_alert_text);
        TextView zoneAlertText2 = v.findViewById(R.id.zone_alert_text2);
        TextView zoneAlertText3 = v.findViewById(R.id.zone_alert_text3);
        TextView zoneAlertText4 = v.findViewById(R.id.zone_alert_text4);

        ImageView menu1Button = v.findViewById(R.id.more_button);
        ImageView menu2Button = v.findViewById(R.id.more_button2);
        ImageView menu3Button = v.findViewById(R.id.more_button3);
        ImageView menu4Button = v.findViewById(R.id.more_button4);

        // The menu index is 1-based and matches the zone number of the row.
        menu1Button.setOnClickListener(view -> showItemMenu(1, view));

        menu2Button.setOnClickListener(view -> showItemMenu(2, view));

        menu3Button.setOnClickListener(view -> showItemMenu(3, view));

        menu4Button.setOnClickListener(view -> showItemMenu(4, view));

        // With no zone loaded, the texts keep whatever the layout defines.
        if (zone != null) {

            // A row counts as created only when its geometry exists and isAvailabe() is true.
            // Otherwise it shows the "not created" label with "-" placeholders.
            if (zone.getZone1() != null && zone.getZone1().isAvailabe()) {
                zoneNameText1.setText(zone.getZoneName1());
                // Only an alarm flag of exactly 1 reads as enabled. Any other value shows as
                // disabled.
                zoneEnableText1.setText(zone.getAlarmZoneOn1() == 1 ? getString(R.string.zone_enabled) : getString(R.string.zone_disabled));
                zoneAlertText1.setText(getAlarmType(zone.getAlarmZoneType1()));
            } else {
                zoneNameText1.setText(getString(R.string.zone_not_create));
                zoneEnableText1.setText("-");
                zoneAlertText1.setText("-");
            }

            if (zone.getZone2() != null && zone.getZone2().isAvailabe()) {
                zoneNameText2.setText(zone.getZoneName2());
                zoneEnableText2.setText(zone.getAlarmZoneOn2() == 1 ? getString(R.string.zone_enabled) : getString(R.string.zone_disabled));
                zoneAlertText2.setText(getAlarmType(zone.getAlarmZoneType2()));
            } else {
                zoneNameText2.setText(getString(R.string.zone_not_create));
                zoneEnableText2.setText("-");
                zoneAlertText2.setText("-");
            }

            if (zone.getZone3() != null && zone.getZone3().isAvailabe()) {
                zoneNameText3.setText(zone.getZoneName3());
                zoneEnableText3.setText(zone.getAlarmZoneOn3() == 1 ? getString(R.string.zone_enabled) : getString(R.string.zone_disabled));
                zoneAlertText3.setText(getAlarmType(zone.getAlarmZoneType3()));
            } else {
                zoneNameText3.setText(getString(R.string.zone_not_create));
                zoneEnableText3.setText("-");
                zoneAlertText3.setText("-");
            }

            if (zone.getZone4() != null && zone.getZone4().isAvailabe()) {
                zoneNameText4.setText(zone.getZoneName4());
                zoneEnableText4.setText(zone.getAlarmZoneOn4() == 1 ? getString(R.string.zone_enabled) : getString(R.string.zone_disabled));
                zoneAlertText4.setText(getAlarmType(zone.getAlarmZoneType4()));
            } else {
                zoneNameText4.setText(getString(R.string.zone_not_create));
                zoneEnableText4.setText("-");
                zoneAlertText4.setText("-");
            }

        }
    }

}
