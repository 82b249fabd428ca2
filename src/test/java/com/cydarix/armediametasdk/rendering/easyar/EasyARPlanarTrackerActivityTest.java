/*
 * Runs EasyARPlanarTrackerActivity with a refused EasyAR key, then drives keyframe tracking by
 * hand through updateTriggerStatuses. That method takes the names seen in a frame and reports
 * found and lost changes to the Scanner listener, which records them in heard. A behaviour tied to
 * on_keyframe_found hides the keyframe's model, and picking, dragging and screenshots are checked
 * on the same screen.
 */
package com.cydarix.armediametasdk.rendering.easyar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.os.Bundle;
import android.view.MotionEvent;

import cn.easyar.Engine;

import com.cydarix.armediametasdk.Behaviours;
import com.cydarix.armediametasdk.rendering.core.ARMediaActionsManager;
import com.cydarix.armediametasdk.rendering.core.ARObject;
import com.cydarix.armediametasdk.rendering.easyar.listener.IEasyARPlanarListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import shadows.armedia.StandInRenderer;

@RunWith(RobolectricTestRunner.class)
public class EasyARPlanarTrackerActivityTest {

    /** A host app's scanner: its keys and a listener of what the tracker reports. */
    public static class Scanner extends EasyARPlanarTrackerActivity implements IEasyARPlanarListener {
        /**
         * Found and lost reports in order, as "found <name>" and "lost <name>"; an init report
         * would appear as "init true" or "init false".
         */
        final List<String> heard = new ArrayList<>();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setApplicationKey("host-app-key");
            setThirdPartyApplicationKey("easyar-key");
            setPlanarListener(this);
            super.onCreate(savedInstanceState);
        }

        public void preTrackingCallbackWithData(Object data) {}
        public void postTrackingCallbackWithData(Object data) {}
        public void foundKeyframeWithNameAndData(String frame, Object data) { heard.add("found " + frame); }
        public void lostKeyframeWithNameAndData(String frame, Object data) { heard.add("lost " + frame); }
        public void trackingInitializedWithStatusAndData(boolean status, Object data) { heard.add("init " + status); }
    }

    @Test
    public void engineRefusesTheKeyAndBehindItKeyframesShowTheirObjects() throws JSONException {
        Scanner scanner = Robolectric.buildActivity(Scanner.class).setup().get();
        assertEquals(Engine.errorMessage(), ShadowToast.getTextOfLatestToast());
        // The refused key stops initialization before any listener call; not even a failed init is
        // reported.
        assertTrue(scanner.heard.isEmpty());

        // Behind the refusal: the keyframe, its object and the behaviours a successful init joins.
        ARObject model = new ARObject(true);
        model.setName("poster-model");
        Behaviours.hideOn("on_keyframe_found", model);
        ARMediaActionsManager.getInstance().addEventSource(scanner);
        // The keyframe is added from the path targets/poster; its objects are then read back under
        // poster, the last part of that path.
        scanner.addKeyframe("targets/poster");
        scanner.addObjectToKeyframe(model, "targets/poster");
        assertEquals(Arrays.asList(model), scanner.getObjectsForKeyframe("poster"));

        // Three frames: poster seen, poster still seen, nothing seen. Only changes are reported,
        // so the second frame adds nothing and heard is exactly found, then lost.
        scanner.updateTriggerStatuses(new ArrayList<>(Arrays.asList("poster")));
        scanner.updateTriggerStatuses(new ArrayList<>(Arrays.asList("poster")));
        scanner.updateTriggerStatuses(new ArrayList<>());
        assertEquals(Arrays.asList("found poster", "lost poster"), scanner.heard);
        // The model stays hidden after the loss: the found event ran the hide and no behaviour
        // shows it again.
        assertFalse(model.isVisible());

        StandInRenderer.nextTouchHits(model.getObjectIdentifier());
        scanner.pickObjectFromScreenLocation(new Point(120, 90));
        assertSame(model, scanner.getPickedObject());
        // With no hit queued, the pick finds nothing and the earlier picked object is cleared.
        scanner.pickObjectFromScreenLocation(new Point(1, 1));
        assertNull(scanner.getPickedObject());

        // A drag turns the gestures object; a screenshot waits for a renderer.
        scanner.setARObjectForGestures(model);
        // A 200 px rightward drag turns the model 0.035 rad about z, read as quaternion z =
        // sin(0.035 / 2).
        scanner.setTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 300, 0));
        scanner.setTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 300, 300, 0));
        assertEquals(Math.sin(0.035 / 2), model.getRotation().z, 1e-5);
        scanner.takeScreenshot();
        assertNull(scanner.getScreenshot());
    }
}
