/*
 * Checks that ARMediaVRMotionActivity reports a refused key and a failed tracker initialization
 * through two dialogs and the tracking listener, while objects can still be added and picked.
 * MotionViewer registers itself as listener before creation and stores the status it is given.
 * trackerInitializationCompleted is then called directly to show that a success with no listener
 * adds no dialog.
 */
package com.cydarix.armediametasdk.rendering.generic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Point;
import android.os.Bundle;

import com.cydarix.armediametasdk.rendering.core.ARObject;
import com.cydarix.armediametasdk.rendering.core.IARMediaMotionListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import shadows.armedia.StandInRenderer;

@RunWith(RobolectricTestRunner.class)
public class ARMediaVRMotionActivityTest {

    /** A host app's motion viewer: its key, a tracking listener, one model. */
    public static class MotionViewer extends ARMediaVRMotionActivity implements IARMediaMotionListener {
        final ARObject model = new ARObject(true);
        /**
         * Null until the tracker reports, then the success flag it was given.
         */
        Boolean trackingStatus;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setApplicationKey("host-app-key");
            setTrackingListener(this);
            super.onCreate(savedInstanceState);
            addObject(model);
        }

        @Override
        public void trackingInitializedWithStatus(boolean success) {
            trackingStatus = success;
        }
    }

    @Test
    public void motionTrackerIsRefusedTheKeyWhileTheModelIsShownAndPicked() {
        MotionViewer viewer = Robolectric.buildActivity(MotionViewer.class).setup().get();
        // Setup alone ends in a failed initialization reported to the listener.
        assertEquals(Boolean.FALSE, viewer.trackingStatus);
        // The refused key's dialog, then the failed initialization's.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Of the shown dialogs, the second last is the key refusal and the last is the failed
        // initialization.
        assertEquals("Application Key not valid.", shadowOf((AlertDialog) shown.get(shown.size() - 2)).getTitle());
        assertEquals("Initialization failed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // A successful initialization without a tracking listener shows no failure.
        int count = shown.size();
        // With no listener and a successful result, the dialog count stays the same.
        viewer.setTrackingListener(null);
        viewer.trackerInitializationCompleted(true, null);
        assertEquals(count, ShadowDialog.getShownDialogs().size());

        StandInRenderer.nextTouchHits(viewer.model.getObjectIdentifier());
        viewer.pickObjectFromScreenLocation(new Point(40, 80));
        assertSame(viewer.model, viewer.getPickedObject());
    }
}
