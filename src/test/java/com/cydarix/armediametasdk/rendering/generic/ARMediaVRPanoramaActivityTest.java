/*
 * Drives ARMediaVRPanoramaActivity, whose motion tracking fails to initialize, through its
 * dialogs, its panorama picture and the spots placed around the viewer. A spot lies 25 units from
 * the centre and is moved by heading and elevation by name. The tests trace the resulting
 * translation and show that a removed spot no longer moves by its name.
 */
package com.cydarix.armediametasdk.rendering.generic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.os.Bundle;
import android.view.ViewGroup;

import com.cydarix.armediametasdk.rendering.core.ARObject;

import java.io.File;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import shadows.armedia.StandInRenderer;

@RunWith(RobolectricTestRunner.class)
public class ARMediaVRPanoramaActivityTest {

    /** A host app's panorama: its key and one spot named "north". */
    public static class Panorama extends ARMediaVRPanoramaActivity {
        final ARObject spot = new ARObject(true);

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setApplicationKey("host-app-key");
            // The spot is named before addSpot so the later move calls find it by this name.
            super.onCreate(savedInstanceState);
            spot.setName("north");
            addSpot(spot);
        }
    }

    @Test
    public void spotsAreAddedPickedMovedAndRemovedWhileMotionIsRefused() throws IOException {
        ActivityController<Panorama> controller = Robolectric.buildActivity(Panorama.class).setup();
        Panorama panorama = controller.get();
        assertEquals("Initialization failed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // Leaving and coming back keeps the GL view and the indicator.
        controller.pause().stop().start().resume();
        assertEquals(2, ((ViewGroup) panorama.findViewById(android.R.id.content)).getChildCount());
        // A successful initialization shows no failure; a failed one shows it and tells the listener.
        int shown = ShadowDialog.getShownDialogs().size();
        // Success shows no dialog; failure shows one more and reports false to the listener set
        // just before it.
        panorama.trackerInitializationCompleted(true, null);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        Boolean[] status = new Boolean[1];
        panorama.setTrackingListener(success -> status[0] = success);
        panorama.trackerInitializationCompleted(false, null);
        assertEquals(Boolean.FALSE, status[0]);
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        File picture = new File(panorama.getFilesDir(), "panorama.jpg");
        picture.createNewFile();
        panorama.setPanorama(picture.getPath());

        ARObject spot = panorama.spot;
        // addSpot turns the spot into a billboard.
        assertTrue(spot.isBillboard());
        StandInRenderer.nextTouchHits(spot.getObjectIdentifier());
        panorama.pickObjectFromScreenLocation(new Point(160, 120));
        assertSame(spot, panorama.getPickedObject());

        // From 25 units ahead (+y) to heading 90 (+x), then 30 degrees up.
        panorama.moveSpotWithNameToAngle("north", 90);
        assertEquals(25, spot.getTranslation().x, 1e-4);
        assertEquals(0, spot.getTranslation().y, 1e-4);
        // Elevation 30 keeps the heading: z = 25 sin 30 = 12.5, and x = 25 cos 30, about 21.65.
        panorama.moveSpotWithNameToElevation("north", 30);
        assertEquals(12.5, spot.getTranslation().z, 1e-4);
        assertEquals(25 * Math.cos(Math.toRadians(30)), spot.getTranslation().x, 1e-4);

        // Added twice and removed once, the spot no longer moves by name: heading 0 would bring x
        // to 0, yet x stays about 21.65.
        panorama.addSpot(spot);
        panorama.removeSpot(spot);
        panorama.moveSpotWithNameToAngle("north", 0);
        assertEquals(25 * Math.cos(Math.toRadians(30)), spot.getTranslation().x, 1e-4);
    }
}
