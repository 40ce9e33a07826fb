// Stand-in for org.osmdroid.bonuspack.kml.KmlFolder (osmbonuspack, not served by any registry).
// Called members only: the root of a KmlDocument, holding the coordinates of each geometry.
package org.osmdroid.bonuspack.kml;

import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;

import java.util.ArrayList;

public class KmlFolder {
    final ArrayList<ArrayList<GeoPoint>> mCoordinates = new ArrayList<>();

    /** The box around every point, or null when the folder holds none. */
    public BoundingBox getBoundingBox() {
        ArrayList<GeoPoint> all = new ArrayList<>();
        for (ArrayList<GeoPoint> points : mCoordinates) all.addAll(points);
        return all.isEmpty() ? null : BoundingBox.fromGeoPoints(all);
    }
}
