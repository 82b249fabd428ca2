// Stand-in for the SDK renderer libarmedia (native, not on this machine) behind
// ARCoreActivity: Robolectric shadow of the natives whose Java default breaks the screen's flow.
// Picking asks StandInRenderer what lies under the touch.
package shadows.armedia;

import com.cydarix.armediametasdk.rendering.arcore.ARCoreActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(ARCoreActivity.class)
public class ShadowARCoreActivity extends ShadowActivity {

    @Implementation
    protected static void nativePickObjectFromScreenLocation(float x, float y) {
        StandInRenderer.pick(x, y);
    }

    @Implementation
    protected static int nativeGetPickedKeyframe() {
        return StandInRenderer.picked();
    }
}
