/*
 * Drives ARCoreActivity under Robolectric through a Host subclass that records each listener
 * callback as a short string in heard, so tests assert on what the session reported. The camera
 * permission gates the session: without it no start is heard, after granting it a pause and resume
 * starts tracking, and refusing it closes the screen. running() grants the permission, poses the
 * camera 1.5 m up looking down and runs one frame. Tests then place planes and images through
 * DeviceStandIn and call update() to process the next frame.
 */
package com.cydarix.armediametasdk.rendering.arcore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.provider.Settings;
import android.view.ViewGroup;

import com.cydarix.armediametasdk.Behaviours;
import com.cydarix.armediametasdk.rendering.arcore.listener.IARCoreListener;
import com.cydarix.armediametasdk.rendering.core.ARObject;
import com.google.ar.core.DeviceStandIn;
import com.google.ar.core.Pose;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import shadows.armedia.StandInRenderer;

@RunWith(RobolectricTestRunner.class)
public class ARCoreActivityTest {

    /** A host app's AR screen: its key, every anchor kind, and a listener of what the session reports. */
    public static class Host extends ARCoreActivity implements IARCoreListener {
        /**
         * Callback log in arrival order, holding strings such as "found poster" or "add
         * plane_anchor_0" that the tests match with contains.
         */
        final List<String> heard = new ArrayList<>();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // Key, listener and every anchor kind are set before super.onCreate, so they are
            // already in place while the activity's own creation runs.
            setApplicationKey("host-app-key");
            setARCoreListener(this);
            enableEnvironmentAnchors(true);
            enableCameraAnchors(true);
            enableWorldAnchors(true);
            enablePlaneAnchors(true);
            enableImageAnchors(true);
            enableLocationAnchors(true);
            super.onCreate(savedInstanceState);
        }

        /**
         * Each callback appends a fixed text; the init callback appends its flag, so "init true"
         * means tracking started.
         */
        public void trackingInitializedWithStatusAndData(boolean tracking, Object data) { heard.add("init " + tracking); }
        public void foundImageAnchorWithName(String name) { heard.add("found " + name); }
        public void lostImageAnchorWithName(String name) { heard.add("lost " + name); }
        public void foundEnvironmentWithData(Object data) { heard.add("environment found"); }
        public void lostEnvironmentWithData(Object data) { heard.add("environment lost"); }
        public void locationUpdatedWithData(Object data) { heard.add("location"); }
        public void didAddAnchorWithName(String name) { heard.add("add " + name); }
        public void didRemoveAnchorWithName(String name) { heard.add("remove " + name); }
        public void didUpdateAnchorWithName(String name) { heard.add("update " + name); }
    }

    @Test
    public void sessionStartsOnlyWithTheCameraPermissionAndTheScreenClosesWithoutIt() {
        // setup() runs create, start and resume while the camera permission is not granted, so the
        // activity asks for it and no session starts.
        ActivityController<Host> controller = Robolectric.buildActivity(Host.class).setup();
        Host host = controller.get();
        assertEquals(Manifest.permission.CAMERA, shadowOf(host).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(host.heard.contains("init true"));
        // A screenshot asked for before any session exists leaves getScreenshot() null.
        host.takeScreenshot();
        assertNull(host.getScreenshot());

        // Granting alone starts nothing; the session starts only once the activity passes through
        // pause and resume again.
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        controller.pause().stop().start().resume();
        assertTrue(host.heard.contains("init true"));
        // Leaving and coming back keeps the one GL view.
        ViewGroup content = host.findViewById(android.R.id.content);
        assertEquals(1, content.getChildCount());
        controller.pause().stop().start().resume();
        assertEquals(1, content.getChildCount());

        // A second screen gets the refusal delivered directly with PERMISSION_DENIED; it finishes
        // and opens the app's details page in the system settings.
        Host refused = Robolectric.buildActivity(Host.class).setup().get();
        shadowOf(refused.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        refused.onRequestPermissionsResult(0, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(refused.isFinishing());
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(refused).getNextStartedActivity().getAction());
    }

    @Test
    public void framesTrackTheCameraAndObjectsHangOnCameraWorldPlaneAndEnvironmentAnchors() throws Exception {
        // running() has already processed a frame with no environment, so the first "environment
        // found" comes from this update.
        Host host = running();
        ARObject cube = new ARObject(true);
        cube.setName("cube");
        // The cube starts visible; its being hidden shows the environment event reached the
        // on_environment_found behaviour.
        Behaviours.hideOn("on_environment_found", cube);
        host.update();
        assertTrue(host.heard.contains("environment found"));
        assertFalse(cube.isVisible());

        // Each call returns true when its anchor is created; the cube is then listed under the
        // camera anchor.
        assertTrue(host.addCameraAnchorWithName("camera"));
        assertTrue(host.addWorldAnchorWithName("origin"));
        host.addObjectToAnchor(cube, "camera");
        assertEquals(Arrays.asList(cube), host.getObjectsForAnchor("camera"));
        // The camera anchor takes the camera's position set in running(): 0, 1.5, 0.
        assertArrayEquals(new float[] {0, 1.5f, 0}, host.getAnchorWithName("camera").getPose().getTranslation(), 1e-6f);

        // Nothing lies under the screen centre until the session finds the floor the camera looks down at.
        assertFalse(host.addEnvironmentAnchorWithName("floor"));
        // A 4 by 4 plane at the identity pose lies at the origin and is reported as
        // plane_anchor_0. The ray from the screen centre, straight down from 0, 1.5, 0, meets it
        // at 0, 0, 0, where the floor anchor lands.
        DeviceStandIn.placePlane(Pose.IDENTITY, 4, 4);
        host.update();
        assertTrue(host.heard.contains("add plane_anchor_0"));
        assertTrue(host.addEnvironmentAnchorWithName("floor"));
        assertArrayEquals(new float[] {0, 0, 0}, host.getAnchorWithName("floor").getPose().getTranslation(), 1e-5f);

        // Removing the anchor reports "remove camera" and drops the objects hung on it, so the
        // cube's list comes back empty.
        assertTrue(host.removeAnchorWithName("camera"));
        assertTrue(host.heard.contains("remove camera"));
        assertTrue(host.getObjectsForAnchor("camera").isEmpty());
    }

    @Test
    public void addedImageIsFoundAndALocationFixPlacesTheLocationAnchor() throws Exception {
        // A blank 64 by 48 PNG in the app's files folder is the image file for both names.
        Host host = running();
        File poster = new File(host.getFilesDir(), "poster.png");
        try (FileOutputStream out = new FileOutputStream(poster)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ARObject frame = new ARObject(true);
        frame.setName("frame");
        Behaviours.hideOn("on_keyframe_found", frame);
        // A removed image is passed over; the image found after it in the same frame is not.
        host.addImageWithNameFromFile("retired", poster.getPath());
        host.removeImageWithName("retired");
        host.addImageWithNameFromFile("poster", poster.getPath());
        DeviceStandIn.placeImage("retired", new Pose(new float[] {1, 0, -1}, new float[] {0, 0, 0, 1}));
        DeviceStandIn.placeImage("poster", new Pose(new float[] {0, 0, -1}, new float[] {0, 0, 0, 1}));
        host.update();
        // The hidden frame shows that finding poster also raised the on_keyframe_found behaviour.
        assertTrue(host.heard.containsAll(Arrays.asList("add poster", "found poster")));
        assertFalse(host.heard.contains("found retired"));
        assertFalse(frame.isVisible());
        // Objects hung on an image are read back by the image's name.
        host.addObjectToImage(frame, "poster");
        assertEquals(Arrays.asList(frame), host.getObjectsForImageWithName("poster"));

        ARObject statue = new ARObject(true);
        // A location with no coordinates set is enough to hold an object by name.
        host.addLocationWithName("fountain", new Location("gps"));
        host.addObjectToLocationWithName(statue, "fountain");
        assertEquals(Arrays.asList(statue), host.getObjectsForLocationWithName("fountain"));
        // The first fix adds location_anchor and the second updates it; the fixes also reach
        // locationUpdatedWithData.
        host.trackerDidUpdateLocation(new Location("gps"));
        host.trackerDidUpdateLocation(new Location("gps"));
        assertTrue(host.heard.containsAll(Arrays.asList("location", "add location_anchor", "update location_anchor")));
        // The queued hit makes the next pick report the statue's identifier, which the activity
        // resolves to the statue.
        StandInRenderer.nextTouchHits(statue.getObjectIdentifier());
        host.pickObjectFromScreenLocation(new Point(30, 30));
        assertSame(statue, host.getPickedObject());
    }

    /** A started screen whose camera, 1.5 m up and looking down, has delivered its first image. */
    private static Host running() {
        // Granting before building lets setup() start the session without the permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        DeviceStandIn.clear();
        // Quaternion -0.7071, 0, 0, 0.7071 is a -90 degree turn about x, which swings the view
        // direction 0, 0, -1 to 0, -1, 0: straight down.
        DeviceStandIn.setCameraPose(new Pose(new float[] {0, 1.5f, 0}, new float[] {-0.70710677f, 0, 0, 0.70710677f}));
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        // Initialization and one update give the session a camera image before any test step; no
        // plane exists yet, so no environment is found.
        host.initAREnvironment();
        host.update();
        assertFalse(host.heard.contains("environment found"));
        return host;
    }
}
