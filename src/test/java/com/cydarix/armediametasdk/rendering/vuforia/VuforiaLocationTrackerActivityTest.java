/*
 * Checks two paths of the location tracker activity. When the tracker reports a failed init, the
 * activity shows one more dialog and tells the tracking listener false. Removing a named location
 * also drops the object attached to it. AsyncTask work runs inline, and the main looper is drained
 * before the checks, so setup has finished first.
 */
package com.cydarix.armediametasdk.rendering.vuforia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.os.Looper;

import com.cydarix.armediametasdk.rendering.core.ARObject;
import com.cydarix.armediametasdk.rendering.vuforia.listener.IVuforiaLocationListener;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class VuforiaLocationTrackerActivityTest {

    @Test
    public void failedTrackerInitShowsItsDialogAndARemovedLocationTakesItsObjectOff() {
        // Running AsyncTask work on the calling thread makes the activity's background init
        // complete inside setup(), not later on a pool thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        VuforiaLocationTrackerActivity activity = Robolectric.buildActivity(VuforiaLocationTrackerActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // What the location tracker calls when it refuses its key, with a tracking listener set.
        List<Boolean> statuses = new ArrayList<>();
        activity.setTrackingListener(new IVuforiaLocationListener() {
            public void trackingInitializedWithStatus(boolean works) { statuses.add(works); }
            public void locationUpdated() {}
        });
        // Setup may already have shown dialogs, such as for the refused licence, so the check
        // counts against this baseline and expects exactly one more.
        int shown = ShadowDialog.getShownDialogs().size();
        activity.trackerInitializationCompleted(false, activity.armediaLocationTracker);
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        assertEquals(List.of(false), statuses);

        ARObject statue = new ARObject(true);
        activity.addLocationWithName("fountain", new Location("gps"));
        activity.addObjectToLocationWithName(statue, "fountain");
        // The object was attached only through the location, so removing the location should leave
        // getObjects() empty.
        activity.removeLocationWithName("fountain");
        assertTrue(activity.getObjects().isEmpty());
    }
}
