// Stand-in for the SDK renderer libarmedia (native, not on this machine) behind
// EasyARPlanarTrackerActivity: Robolectric shadow of the natives whose Java default breaks the
// screen's flow. The renderer accepts every object it is given, and picking asks
// StandInRenderer what lies under the touch.
package shadows.armedia;

import com.cydarix.armediametasdk.rendering.easyar.EasyARPlanarTrackerActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(EasyARPlanarTrackerActivity.class)
public class ShadowEasyARPlanarTrackerActivity extends ShadowActivity {

    @Implementation
    protected static boolean nativeAddObject(int addr, String targetName) {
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
