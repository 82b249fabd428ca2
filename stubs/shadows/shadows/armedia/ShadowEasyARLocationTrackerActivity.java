// Stand-in for the SDK renderer libarmedia (native, not on this machine) behind
// EasyARLocationTrackerActivity: Robolectric shadow of the natives whose Java default breaks the
// screen's flow. The renderer accepts every object it is given, and picking asks
// StandInRenderer what lies under the touch.
package shadows.armedia;

import com.cydarix.armediametasdk.rendering.easyar.EasyARLocationTrackerActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(EasyARLocationTrackerActivity.class)
public class ShadowEasyARLocationTrackerActivity extends ShadowActivity {

    @Implementation
    protected static boolean nativeAddObjectToLocationWithName(int object_id, String name) {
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
    protected static int nativeGetPickedKeyframe() {
        return StandInRenderer.picked();
    }
}
