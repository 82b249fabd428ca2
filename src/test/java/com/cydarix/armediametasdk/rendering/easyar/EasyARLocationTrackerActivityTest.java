package com.cydarix.armediametasdk.rendering.easyar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;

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
        int locationUpdates;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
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
        assertEquals(Engine.errorMessage(), ShadowToast.getTextOfLatestToast());

        // Behind the refusal: a location, its object and the tracker's location updates.
        ARObject statue = new ARObject(true);
        finder.addLocationWithName("fountain", at(45.4642, 9.1900));
        finder.addObjectToLocationWithName(statue, "fountain");
        assertEquals(Arrays.asList(statue), finder.getObjectsForLocationWithName("fountain"));
        finder.trackerDidUpdateLocation(at(45.4650, 9.1900));
        assertEquals(1, finder.locationUpdates);

        StandInRenderer.nextTouchHits(statue.getObjectIdentifier());
        finder.pickObjectFromScreenLocation(new Point(50, 60));
        assertSame(statue, finder.getPickedObject());
        // A disabled object can't be picked.
        finder.setEnableAllObjectsForLocationWithName(false, "fountain");
        StandInRenderer.nextTouchHits(statue.getObjectIdentifier());
        finder.pickObjectFromScreenLocation(new Point(50, 60));
        assertNull(finder.getPickedObject());
    }

    private static Location at(double latitude, double longitude) {
        Location location = new Location("gps");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }
}
