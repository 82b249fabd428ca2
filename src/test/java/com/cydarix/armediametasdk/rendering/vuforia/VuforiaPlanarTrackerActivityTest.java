package com.cydarix.armediametasdk.rendering.vuforia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.os.Looper;
import android.view.MotionEvent;

import com.cydarix.armediametasdk.math.Vector4f;
import com.cydarix.armediametasdk.rendering.core.ARButton;
import com.cydarix.armediametasdk.rendering.core.ARObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import shadows.armedia.StandInRenderer;

@RunWith(RobolectricTestRunner.class)
public class VuforiaPlanarTrackerActivityTest {

    private VuforiaPlanarTrackerActivity activity;

    @Before
    public void startActivity() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity = Robolectric.buildActivity(VuforiaPlanarTrackerActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void refusedVuforiaKeyShowsTheLicenceDialog() {
        // In this environment Vuforia refuses the key at setup, so the latest alert dialog carries
        // that init error as its message.
        assertEquals("INIT_LICENSE_ERROR_INVALID_KEY",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void horizontalDragRotatesTheGesturesObjectAboutZ() {
        ARObject object = new ARObject();
        activity.setARObjectForGestures(object);
        // Both moves keep y at 500 and step x by 100 (100 → 200 → 300), so the drag is purely
        // horizontal and gives two scroll steps.
        activity.setTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 500, 0));
        activity.setTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 200, 500, 0));
        activity.setTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_MOVE, 300, 500, 0));

        // Each of the two scroll steps of a purely horizontal drag turns by 1.75 / 50, so angle = 0.07:
        // x, y, z = axis * sin(angle / 2), w = cos(angle / 2)
        Vector4f q = object.getRotation();
        // With the axis along z, the quaternion has zero x and y, and z and w are the sine and
        // cosine of half of 0.07.
        assertEquals(0, q.x, 1e-6);
        assertEquals(0, q.y, 1e-6);
        assertEquals(Math.sin(0.035), q.z, 1e-6);
        assertEquals(Math.cos(0.035), q.w, 1e-6);
    }

    @Test
    public void touchPicksTheChildUnderItUnlessDisabled() {
        ARObject parent = new ARObject();
        ARObject child = new ARObject();
        parent.addChild(child);
        activity.addObjectToKeyframe(parent, "targets/page1.xml");
        // The object is added under a path but looked up by the bare file name, and the test
        // expects it to be found that way.
        assertSame(parent, activity.getObjectsForKeyframe("page1.xml").get(0));

        StandInRenderer.nextTouchHits(child.getObjectIdentifier());
        activity.pickObjectFromScreenLocation(new Point(10, 10));
        assertSame(child, activity.getPickedObject());

        // No hit is queued this time, so the pick finds nothing and clears the earlier picked
        // child.
        activity.pickObjectFromScreenLocation(new Point(10, 10));
        assertNull(activity.getPickedObject());

        // A disabled object is skipped even when the renderer reports it under the touch.
        child.enabled = false;
        StandInRenderer.nextTouchHits(child.getObjectIdentifier());
        activity.pickObjectFromScreenLocation(new Point(10, 10));
        assertNull(activity.getPickedObject());

        // A button disabled and enabled again can be picked again.
        ARButton button = new ARButton("play.png", 0.2f, 0.1f);
        parent.addChild(button);
        button.setEnabled(false);
        StandInRenderer.nextTouchHits(button.getObjectIdentifier());
        activity.pickObjectFromScreenLocation(new Point(10, 10));
        assertNull(activity.getPickedObject());
        // Re-enabling through setEnabled makes the button pickable again, so the disabled state is
        // not sticky.
        button.setEnabled(true);
        StandInRenderer.nextTouchHits(button.getObjectIdentifier());
        activity.pickObjectFromScreenLocation(new Point(10, 10));
        assertSame(button, activity.getPickedObject());
    }
}
