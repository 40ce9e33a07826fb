// Stand-in for org.osmdroid.bonuspack.routing.RoadManager (osmbonuspack, not served by any registry).
// Called members only: a road for the waypoints, and the map overlay that draws a road.
package org.osmdroid.bonuspack.routing;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Polyline;

import java.util.ArrayList;

public abstract class RoadManager {

    public abstract Road getRoad(ArrayList<GeoPoint> waypoints);

    public static Polyline buildRoadOverlay(Road road) {
        Polyline line = new Polyline();
        line.setPoints(road.mRouteHigh);
        return line;
    }
}
