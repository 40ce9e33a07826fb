// Stand-in for org.osmdroid.bonuspack.routing.OSRMRoadManager (osmbonuspack, not served by any registry).
// The OSRM routing service is remote: getRoad returns the straight Road through the waypoints (see Road).
package org.osmdroid.bonuspack.routing;

import android.content.Context;

import org.osmdroid.util.GeoPoint;

import java.util.ArrayList;

public class OSRMRoadManager extends RoadManager {

    public OSRMRoadManager(Context context, String userAgent) {
    }

    @Override
    public Road getRoad(ArrayList<GeoPoint> waypoints) {
        return new Road(waypoints);
    }
}
