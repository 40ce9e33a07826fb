// Stand-in for org.osmdroid.bonuspack.routing.Road (osmbonuspack, not served by any registry).
// Called members only. Routing is a remote service: this road is the straight line through the waypoints,
// its length the sum of the great-circle legs and its duration that length at AVERAGE_SPEED_KMH.
package org.osmdroid.bonuspack.routing;

import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;

import java.util.ArrayList;

public class Road {
    public static final int STATUS_INVALID = -1;
    public static final int STATUS_OK = 0;
    static final double AVERAGE_SPEED_KMH = 50;

    public int mStatus = STATUS_INVALID;
    /** km */
    public double mLength;
    /** seconds */
    public double mDuration;
    public ArrayList<GeoPoint> mRouteHigh = new ArrayList<>();
    public BoundingBox mBoundingBox;

    public Road(ArrayList<GeoPoint> waypoints) {
        if (waypoints == null || waypoints.size() < 2) return;
        mRouteHigh = new ArrayList<>(waypoints);
        for (int i = 1; i < waypoints.size(); i++)
            mLength += waypoints.get(i - 1).distanceToAsDouble(waypoints.get(i)) / 1000;
        mDuration = mLength / AVERAGE_SPEED_KMH * 3600;
        mBoundingBox = BoundingBox.fromGeoPoints(mRouteHigh);
        mStatus = STATUS_OK;
    }
}
