/*
 * Robolectric test that asks TrackerPathViewModel for a route between two points and polls the
 * main looper until getRoadData() holds a road. It checks that the road's status is OK, that the
 * route ends at the tracker point, and that both end points are kept.
 */
package com.app.rtt.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.bonuspack.routing.Road;
import org.osmdroid.util.GeoPoint;
import org.robolectric.RobolectricTestRunner;

/**
 * The route to a tracker runs through getOsmPath: the road arrives in getRoadData() and the
 * ends are kept for a straight line.
 */
@RunWith(RobolectricTestRunner.class)
public class RouteTest {
    @Test
    public void routeToATrackerRunsThroughGetOsmPath() throws Exception {
        TrackerPathViewModel model = new TrackerPathViewModel(ApplicationProvider.<Application>getApplicationContext());
        GeoPoint me = new GeoPoint(55.75, 37.61), tracker = new GeoPoint(55.7601, 37.6250);
        model.getOsmPath(me, tracker);
        // Polls up to 200 times with 50 ms pauses; idling the looper delivers the value posted
        // from the routing thread.
        for (int i = 0; i < 200 && model.getRoadData().getValue() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Road road = model.getRoadData().getValue();
        assertNotNull(road);
        assertEquals(Road.STATUS_OK, road.mStatus);
        // The last point of mRouteHigh must be exactly the tracker point passed in.
        assertEquals(tracker, road.mRouteHigh.get(road.mRouteHigh.size() - 1));
        assertEquals(me, model.getStartLocation());
        assertEquals(tracker, model.getStopLocation());
    }
}
