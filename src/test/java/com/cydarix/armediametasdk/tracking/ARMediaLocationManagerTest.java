/*
 * Checks that ARMediaLocationManager.setInitialPosition reads the last known fix at the moment it
 * is called and prefers GPS while that provider is enabled. A network fix at 45.0 exists before
 * the manager is built, and a GPS fix at 45.5 is added only afterwards. The expected result is
 * latitude 45.5, with the init listener hearing the GPS location.
 */
package com.cydarix.armediametasdk.tracking;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ARMediaLocationManagerTest {

    @Test
    public void initialPositionTakesTheGpsFixWhileGpsIsOn() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The fine-location grant lets the manager read last known locations from the shadow
        // LocationManager.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 45.0));
        ARMediaLocationManager manager = new ARMediaLocationManager(activity);
        // The GPS fix comes after the manager was made.
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 45.5));
        List<Location> heard = new ArrayList<>();
        manager.setInitLocationLoopListener(heard::add);

        manager.setInitialPosition();

        // 45.5 can only come from the GPS fix set after construction, since the network fix is
        // 45.0.
        assertEquals(45.5, manager.getCurrent_lat(), 1e-9);
        // The listener registered through setInitLocationLoopListener receives the chosen location
        // as its first call.
        assertEquals(LocationManager.GPS_PROVIDER, heard.get(0).getProvider());
    }

    /**
     * Builds a provider-tagged Location whose only set coordinate is the latitude, which is all
     * the assertions read.
     */
    private static Location fix(String provider, double latitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        return location;
    }
}
