/*
 * Shows that ARMediaVRActivity, with its key refused, adds no view yet still picks, turns and
 * scales the model a Viewer subclass hands it. Touch events go to setTouchEvent: one-finger drags
 * rotate the gestures object about z, and two-finger pinches scale it. Rotation adds up over
 * successive drags. twoFingers builds the two-pointer events for the pinch.
 */
package com.cydarix.armediametasdk.rendering.generic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.os.Bundle;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.cydarix.armediametasdk.rendering.core.ARObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import shadows.armedia.StandInRenderer;

@RunWith(RobolectricTestRunner.class)
public class ARMediaVRActivityTest {

    /** A host app's viewer: its key, one model, the model under the gestures. */
    public static class Viewer extends ARMediaVRActivity {
        /**
         * Visible model, added after super.onCreate and set as the object every gesture acts on.
         */
        final ARObject model = new ARObject(true);

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setApplicationKey("host-app-key");
            super.onCreate(savedInstanceState);
            addObject(model);
            setARobjectForGestures(model);
        }
    }

    @Test
    public void viewerStopsAtTheRefusedKeyYetPicksTurnsAndScalesItsModel() {
        Viewer viewer = Robolectric.buildActivity(Viewer.class).setup().get();
        // The refusal shows an alert titled "Application Key not valid." and leaves the content
        // view with no children.
        assertEquals("Application Key not valid.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals(0, ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildCount());

        StandInRenderer.nextTouchHits(viewer.model.getObjectIdentifier());
        viewer.pickObjectFromScreenLocation(new Point(100, 200));
        assertSame(viewer.model, viewer.getPickedObject());
        // A pick with no hit queued returns null instead of keeping the model.
        viewer.pickObjectFromScreenLocation(new Point(5, 5));
        assertNull(viewer.getPickedObject());

        // A rightward drag turns the model 0.035 rad about z; a pinch from 400 to 600 px scales it by 1.5.
        viewer.setTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 300, 0));
        viewer.setTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 300, 300, 0));
        assertEquals(Math.sin(0.035 / 2), viewer.model.getRotation().z, 1e-5);
        // The second finger goes down with the fingers 200 px apart, then they move to 400 and 600
        // px. The scale ends at 1.5, which is 600 / 400, so the change is measured from the first
        // move's span, and the 200 px at pointer-down is not counted.
        viewer.setTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200));
        viewer.setTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, 150, 400));
        viewer.setTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, 200, 600));
        assertEquals(1.5f, viewer.model.getScale().x, 1e-4);
        // A second drag turns it on from there, 0.07 rad in all.
        viewer.setTouchEvent(MotionEvent.obtain(300, 300, MotionEvent.ACTION_DOWN, 100, 300, 0));
        viewer.setTouchEvent(MotionEvent.obtain(300, 350, MotionEvent.ACTION_MOVE, 300, 300, 0));
        // Quaternion z of sin(0.07 / 2) = sin(0.035) shows the second 0.035 rad is added to the
        // first instead of replacing it.
        assertEquals(Math.sin(0.035), viewer.model.getRotation().z, 1e-5);
    }

    /**
     * Two finger pointers, ids 0 and 1, at y 300 and x = 300 minus or plus span / 2, so they lie
     * span apart; for span 400 they sit at x 100 and 500.
     */
    private static MotionEvent twoFingers(int action, long time, float span) {
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        for (int i = 0; i < 2; i++) {
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i].x = 300 + (i == 0 ? -span : span) / 2;
            coords[i].y = 300;
        }
        // Down time 0 and event time time, pressure and size 1, from the touchscreen.
        return MotionEvent.obtain(0, time, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }
}
