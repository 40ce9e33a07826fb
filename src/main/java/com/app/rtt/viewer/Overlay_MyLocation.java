package com.app.rtt.viewer;

import android.content.Context;
import android.content.Intent;
import android.location.Location;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.mylocation.IMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

/**
 * The phone's own position on the map (osmdroid's location provider). On every fix it announces
 * "update_location" with "type" (1 the route goes to the current tracker, 2 to the current
 * stationary object, 0 none, as SetType/SetPath chose) and "bearing", so the map redraws the route
 * and, with rotation on, turns with the phone.
 */
public class Overlay_MyLocation extends MyLocationNewOverlay {
    private final Context context;
    private int type;
    private boolean path, rotation, locationEnabled;

    public Overlay_MyLocation(Context context, MapView mapView, IMyLocationProvider provider) {
        super(provider, mapView);
        this.context = context.getApplicationContext();
    }

    /** What the route leads to: 1 the current tracker, 2 the current stationary object. */
    public void SetType(int type) { this.type = type; }
    public int GetType() { return type; }
    /** The route follows the own position. */
    public void SetPath(boolean path) { this.path = path; }
    /** The map turns with the phone's bearing. */
    public void setRotation(boolean rotation) { this.rotation = rotation; }
    /** The own position is shown and announced. */
    public void setLocationEnabled(boolean locationEnabled) {
        this.locationEnabled = locationEnabled;
        setEnabled(locationEnabled);
    }

    @Override
    public void onLocationChanged(Location location, IMyLocationProvider source) {
        super.onLocationChanged(location, source);
        if (!locationEnabled || location == null || !path && !rotation) return;
        Intent intent = new Intent("update_location");
        intent.putExtra("type", path ? type : 0);
        intent.putExtra("bearing", rotation ? location.getBearing() : 0f);
        context.sendBroadcast(intent);
    }
}
