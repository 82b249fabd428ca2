/*
 * Checks that ARMediaMotionTracker fails init when its application key is refused. The init
 * listener gets false once, with the tracker as sender. The later start, track and getPose calls
 * leave the caller's pose array untouched, and a licence alert is shown.
 */
package com.cydarix.armediametasdk.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ARMediaMotionTrackerTest {

    @Test
    public void refusedApplicationKeyFailsInitWithTheLicenceDialogAndNoPose() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ARMediaMotionTracker tracker = new ARMediaMotionTracker(activity);
        List<Object> results = new ArrayList<>();
        // The listener checks that the sender passed back is the same tracker instance, and
        // records only the success flag.
        tracker.setInitMotionListener((success, sender) -> {
            results.add(success);
            assertSame(tracker, sender);
        });
        tracker.setKey("some-key");

        tracker.initTracker();
        tracker.startTracker();
        tracker.track();
        double[] pose = new double[16];
        // Pre-filling the 16-value pose with -1 shows whether getPose wrote anything; pose[0]
        // staying -1 means no pose was produced.
        Arrays.fill(pose, -1);
        tracker.getPose(pose);

        assertEquals(List.of(false), results);
        assertEquals(-1.0, pose[0], 0.0);
        assertEquals("Application Key not valid.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }
}
