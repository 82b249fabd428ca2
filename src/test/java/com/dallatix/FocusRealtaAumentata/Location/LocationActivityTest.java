package com.dallatix.FocusRealtaAumentata.Location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import com.cydarix.armediametasdk.rendering.core.ARObject;
import com.dallatix.FocusRealtaAumentata.Fresh;
import com.dallatix.FocusRealtaAumentata.R;
import com.dallatix.FocusRealtaAumentata.Splash;
import com.dallatix.FocusRealtaAumentata.cache.ARMediaCacheManager;
import com.dallatix.FocusRealtaAumentata.manager.ExperienceManager;
import com.dallatix.FocusRealtaAumentata.util.SoundUtil;

import contentserver.ContentServer;
import host.AndroidHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Map;

import shadows.armedia.StandInRenderer;

@RunWith(RobolectricTestRunner.class)
public class LocationActivityTest {

    @Test
    public void nearMePinsTriggersAndPlaysTheTappedOnesScene() throws Exception {
        // Clears the cache singleton that Robolectric keeps across tests, so downloads are not
        // skipped because of files from earlier tests.
        Fresh.downloadCache();
        Application app = RuntimeEnvironment.getApplication();
        // As the magazine screen's near-me entry leaves the app before it opens Splash.
        app.getSharedPreferences("Magazines", 0).edit().putString("start_type", "nearme").putString("current_magazine", "1002").commit();
        LocationManager gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With both providers off, the start screen shows its location dialog; GPS is turned on
        // before the dialog's positive button is pressed, so the flow can go on to
        // LocationActivity.
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(gps).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // The server holds port 8765, so the finally block must stop it or later runs wait for the
        // port.
        ContentServer server = Fresh.server();
        AndroidHost host = new AndroidHost(System.out);
        try {
            host.launch(Splash.class);
            assertTrue(host.runUntil(() -> host.current() instanceof LocationStartActivity && ShadowDialog.getLatestDialog() != null, 30000));
            assertNotNull(((ImageView) host.current().findViewById(R.id.splashscreen_img)).getDrawable());
            shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertTrue(host.runUntil(() -> host.current() instanceof LocationActivity, 30000));

            LocationActivity near = (LocationActivity) host.current();
            Map<String, Location> pinned = ReflectionHelpers.getField(near, "targets_locations");
            assertEquals(45.4705, pinned.get("geo_castle").getLatitude(), 1e-9);
            assertEquals(9.1700, pinned.get("geo_harbour").getLongitude(), 1e-9);
            ExperienceManager experiences = ExperienceManager.getInstance();
            // Up to 60 s of host time is allowed for the castle target's files to arrive before
            // the scene can be played.
            assertTrue(host.runUntil(() -> experiences.isDownloadCompleteForTarget("geo_castle"), 60000));
            // What the SDK calls once Vuforia and its location tracker have initialised (both refuse the licence here).
            near.trackingInitializedWithStatus(true);
            Location here = new Location("gps");
            here.setLatitude(45.47);
            here.setLongitude(9.18);
            // The reported position at 45.47, 9.18 is fed in as a tracker location update, which
            // the pins need before they are tapped.
            near.trackerDidUpdateLocation(here);

            File voice = new File(ARMediaCacheManager.getInstance().getSelectedMagazineAssetsPath(), "audio_3001/voice.mp3");
            // Registers the scene's audio file with ShadowMediaPlayer (600000 ms long, no
            // preparation delay) so the media player can prepare and play it.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(near, Uri.fromFile(voice)), new ShadowMediaPlayer.MediaInfo(600000, 0));
            ARObject castlePin = find(near, "geo_castle_PIN_Root"), harbourPin = find(near, "geo_harbour_PIN_Root");
            StandInRenderer.nextTouchHits(castlePin.getAllChildren().get(0).getObjectIdentifier());
            View frame = near.findViewById(R.id.content_frame);
            // A single ACTION_UP on the AR frame is enough here to run the pick, and host.step()
            // then runs the posted work.
            frame.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
            host.step();
            // While a scene plays, every pin is hidden, the harbour pin included.
            assertFalse(castlePin.isVisible() || harbourPin.isVisible());
            assertEquals("castle_ar", experiences.getActiveStatus().getName());
            // The scene's on_start plays its audio through the location screen.
            assertTrue(SoundUtil.getInstance(near).isPlaying());
            // The scene hangs under the castle's location, on the loader's target object.
            ARObject castle = near.getObjectsForLocationWithName("geo_castle").get(0);
            // The scene node is the last child appended under the castle's location object.
            assertEquals("geo_castle_sfm", castle.getAllChildren().lastElement().getName());

            View close = near.findViewById(R.id.closeSceneButton);
            close.performClick();
            // Closing the scene shows both pins again and hides the close button.
            assertTrue(castlePin.isVisible() && harbourPin.isVisible());
            assertEquals(View.GONE, close.getVisibility());
            // Releasing the scene raises its on_end, whose stop action ends the audio.
            assertFalse(SoundUtil.getInstance(near).isPlaying());

            host.pressBack();
            assertTrue(host.current() instanceof Splash);
            // Leaving the location screen resets start_type from "nearme" to "last", so the next
            // Splash start does not reopen near-me.
            assertEquals("last", app.getSharedPreferences("Magazines", 0).getString("start_type", ""));
        } finally {
            host.shutdown();
            server.stop();
        }
    }

    @Test
    public void startScreenReturnsToSplashOnceLocationIsRefusedForGood() {
        LocationStartActivity start = Robolectric.setupActivity(LocationStartActivity.class);
        // Answers with the permissions the start screen actually requested, and marks both of them
        // denied.
        String[] asked = shadowOf(start).getLastRequestedPermission().requestedPermissions;
        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        // While the system would still show a rationale, the screen asks again and stays open.
        shadowOf(start.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        start.onRequestPermissionsResult(1002, asked, denied); // asked again
        assertFalse(start.isFinishing());

        shadowOf(start.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, false);
        start.onRequestPermissionsResult(1002, asked, denied); // "don't ask again": the system answers at once
        assertTrue(start.isFinishing());
        assertEquals(Splash.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Searches only the activity's top-level objects, without descending into children, and
     * returns null when no name matches.
     */
    private static ARObject find(LocationActivity near, String name) {
        for (ARObject object : near.getObjects()) if (object.getName().equals(name)) return object;
        return null;
    }
}
