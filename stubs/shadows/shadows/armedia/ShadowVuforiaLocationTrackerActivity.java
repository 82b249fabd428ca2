package shadows.armedia;

import com.cydarix.armediametasdk.rendering.vuforia.VuforiaLocationTrackerActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Stands in for the natives of VuforiaLocationTrackerActivity (the Vuforia engine and the libarmedia
 * renderer) whose Java default would break the Java flow. Every other native keeps its default.
 */
@Implements(VuforiaLocationTrackerActivity.class)
public class ShadowVuforiaLocationTrackerActivity extends ShadowActivity {

    /** Vuforia refuses the licence key (INIT_LICENSE_ERROR_INVALID_KEY): this stand-in holds none. */
    @Implementation
    protected int nativeInitVuforia() {
        return -5;
    }

    /** The renderer accepts every object. */
    @Implementation
    protected static boolean nativeAddObjectToLocationWithName(int objectIdentifier, String name) {
        return true;
    }

    @Implementation
    protected static boolean nativeRemoveObjectFromLocationWithName(int object_id, String name) {
        return true;
    }

    @Implementation
    protected static void nativePickObjectFromScreenLocation(float x, float y) {
        StandInRenderer.pick(x, y);
    }

    @Implementation
    protected static int nativeGetPickedObjectID() {
        return StandInRenderer.picked();
    }
}
