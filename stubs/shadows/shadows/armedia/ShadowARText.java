package shadows.armedia;

import com.cydarix.armediametasdk.rendering.core.ARText;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the text drawing of the SDK renderer (libarmedia) behind ARText: the renderer
 * draws the text it was given last, which StandInRenderer keeps.
 */
@Implements(ARText.class)
public class ShadowARText {

    @Implementation
    protected static void nativeCreateARText(int objectId, String text, String font, float heightScale, int align) {
        StandInRenderer.drawText(objectId, text);
    }

    @Implementation
    protected static void nativeSetTextARText(int objectId, String text) {
        StandInRenderer.drawText(objectId, text);
    }
}
