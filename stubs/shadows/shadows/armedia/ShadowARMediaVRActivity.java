// Stand-in for the SDK renderer libarmedia (native, not on this machine) behind
// ARMediaVRActivity: Robolectric shadow of the natives whose Java default breaks the
// screen's flow. The renderer accepts every object it is given, and picking asks
// StandInRenderer what lies under the touch.
package shadows.armedia;

import com.cydarix.armediametasdk.rendering.generic.ARMediaVRActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(ARMediaVRActivity.class)
public class ShadowARMediaVRActivity extends ShadowActivity {

    @Implementation
    protected static boolean nativeAddObject(int objectID) {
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
