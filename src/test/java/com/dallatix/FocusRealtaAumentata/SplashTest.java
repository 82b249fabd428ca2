/*
 * Checks how Splash routes on the start_type stored in the "Magazines" preferences. A stored
 * "test" is reset to "last" at launch; the route then asks for internet and storage permissions
 * and reaches ServerConnectionActivity, which asks for the camera. A stored "nearme" is kept and
 * leads to LocationStartActivity without any permission request.
 */
package com.dallatix.FocusRealtaAumentata;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.INTERNET;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;

import com.dallatix.FocusRealtaAumentata.Location.LocationStartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.AndroidHost;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    @Test
    public void launchResetsStartTypeAsksForStorageThenServerConnectionAsksForTheCamera() {
        SharedPreferences preferences = RuntimeEnvironment.getApplication().getSharedPreferences("Magazines", 0);
        // commit stores the value synchronously, before Splash reads it.
        preferences.edit().putString("start_type", "test").commit();
        AndroidHost host = new AndroidHost(null);
        try {
            Activity splash = host.launch(Splash.class);
            // Read straight after launch, so the reset happens while Splash is created.
            assertEquals("last", preferences.getString("start_type", null));

            assertTrue(host.runUntil(() -> host.current() instanceof ServerConnectionActivity, 30000));
            // Exactly these three permissions, in this order, in Splash's last request. The camera
            // is requested separately by the next screen.
            assertArrayEquals(new String[]{INTERNET, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE},
                    shadowOf(splash).getLastRequestedPermission().requestedPermissions);
            assertArrayEquals(new String[]{CAMERA}, shadowOf(host.current()).getLastRequestedPermission().requestedPermissions);
        } finally {
            host.shutdown();
        }
    }

    @Test
    public void nearMeIsKeptAndGoesToTheLocationScreenWithoutAskingForStorage() {
        SharedPreferences preferences = RuntimeEnvironment.getApplication().getSharedPreferences("Magazines", 0);
        preferences.edit().putString("start_type", "nearme").commit();
        AndroidHost host = new AndroidHost(null);
        try {
            Activity splash = host.launch(Splash.class);

            assertTrue(host.runUntil(() -> host.current() instanceof LocationStartActivity, 30000));
            assertEquals("nearme", preferences.getString("start_type", null));
            // null means Splash made no permission request at all.
            assertNull(shadowOf(splash).getLastRequestedPermission());
        } finally {
            host.shutdown();
        }
    }
}
