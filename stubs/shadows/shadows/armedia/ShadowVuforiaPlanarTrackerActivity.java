package shadows.armedia;

import com.cydarix.armediametasdk.rendering.vuforia.VuforiaPlanarTrackerActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Stands in for the natives of VuforiaPlanarTrackerActivity (the Vuforia engine and the libarmedia
 * renderer) whose Java default would break the Java flow. Every other native keeps its default.
 */
@Implements(VuforiaPlanarTrackerActivity.class)
public class ShadowVuforiaPlanarTrackerActivity extends ShadowActivity {

    /** Vuforia refuses the licence key (INIT_LICENSE_ERROR_INVALID_KEY): this stand-in holds none. */
    @Implementation
    protected int nativeInitVuforia() {
        return -5;
    }

    /** The renderer accepts every object. */
    @Implementation
    protected static boolean nativeAddObject(int objectId, String objectKey) {
        return true;
    }

    @Implementation
    protected static void nativePickObjectFromScreenLocation(float x, float y) {
        StandInRenderer.pick(x, y);
    }

    /** The Java side reads this answer as the picked object's identifier. */
    @Implementation
    protected static int nativeGetPickedKeyframe() {
        return StandInRenderer.picked();
    }
}
