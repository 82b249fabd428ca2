/*
 * Runs EasyARLocationTrackerActivity under Robolectric with keys the EasyAR engine refuses, then
 * shows that location, picking, gesture and screenshot calls still work on the screen's own state.
 * The Finder subclass sets both keys and itself as tracking listener before creation and counts
 * locationUpdated calls. at() builds the locations from latitude and longitude.
 */
package com.cydarix.armediametasdk.rendering.easyar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.view.MotionEvent;

import cn.easyar.Engine;

import com.cydarix.armediametasdk.rendering.core.ARObject;
import com.cydarix.armediametasdk.rendering.easyar.listener.IEasyARLocationListener;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import shadows.armedia.StandInRenderer;

@RunWith(RobolectricTestRunner.class)
public class EasyARLocationTrackerActivityTest {

    /** A host app's location screen: its keys and a listener of location updates. */
    public static class Finder extends EasyARLocationTrackerActivity implements IEasyARLocationListener {
        /**
         * Counts locationUpdated callbacks; the single fix in the test raises one.
         */
        int locationUpdates;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // Keys and listener are set before super.onCreate so they are in place when the
            // activity's creation runs.
            setApplicationKey("host-app-key");
            setThirdPartyApplicationKey("easyar-key");
            setTrackingListener(this);
            super.onCreate(savedInstanceState);
        }

        public void locationUpdated() { locationUpdates++; }
        public void trackingInitializedWithStatus(boolean status) {}
    }

    @Test
    public void engineRefusesTheKeyAndBehindItLocationsHoldTheirObjects() {
        Finder finder = Robolectric.buildActivity(Finder.class).setup().get();
        // The engine's refusal of the key reaches the user as a toast carrying
        // Engine.errorMessage().
        assertEquals(Engine.errorMessage(), ShadowToast.getTextOfLatestToast());

        // Behind the refusal: a location, its object and the tracker's location updates.
        ARObject statue = new ARObject(true);
        finder.addLocationWithName("fountain", at(45.4642, 9.1900));
        finder.addObjectToLocationWithName(statue, "fountain");
        assertEquals(Arrays.asList(statue), finder.getObjectsForLocationWithName("fountain"));
        // Before the first fix a location can be added and removed again.
        finder.addLocationWithName("kiosk", at(45.4700, 9.1800));
        finder.removeLocationWithName("kiosk");
        // Only fountain remains, and this one fix reaches the listener once.
        finder.trackerDidUpdateLocation(at(45.4650, 9.1900));
        assertEquals(1, finder.locationUpdates);

        StandInRenderer.nextTouchHits(statue.getObjectIdentifier());
        finder.pickObjectFromScreenLocation(new Point(50, 60));
        assertSame(statue, finder.getPickedObject());
        // A disabled object can't be picked.
        finder.setEnableAllObjectsForLocationWithName(false, "fountain");
        StandInRenderer.nextTouchHits(statue.getObjectIdentifier());
        finder.pickObjectFromScreenLocation(new Point(50, 60));
        // With every object of fountain disabled, the queued hit yields no picked object.
        assertNull(finder.getPickedObject());

        // A drag turns the gestures object; a screenshot waits for a renderer.
        finder.setARObjectForGestures(statue);
        // Down at x 100, then a move to x 300, is a 200 px rightward drag; the statue's quaternion
        // z becomes sin(0.035 / 2), a 0.035 rad turn about z.
        finder.setTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 300, 0));
        finder.setTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 300, 300, 0));
        assertEquals(Math.sin(0.035 / 2), statue.getRotation().z, 1e-5);
        finder.takeScreenshot();
        assertNull(finder.getScreenshot());

        // Removing the location takes its object out of the screen's objects.
        finder.removeLocationWithName("fountain");
        // Removing fountain drops statue, the only object left, so getObjects is empty.
        assertTrue(finder.getObjects().isEmpty());
    }

    /**
     * Provider "gps" with only latitude and longitude set; the other fields keep Location's
     * defaults.
     */
    private static Location at(double latitude, double longitude) {
        Location location = new Location("gps");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }
}
