package shadows.armedia;

import android.opengl.GLSurfaceView;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

/**
 * Stands in for the picking of the native AR renderer (libarmedia): which object lies under a
 * touched screen point. The stand-in draws no scene, so a touch hits nothing (-1) unless a test or
 * run has said which object lies under it; that touch then hits it, and the one after hits nothing.
 * It also stands in for the device's OpenGL behind a screen's GL thread: drawFrame runs one frame
 * of a renderer, and reading that frame back gives blank pixels.
 */
public final class StandInRenderer {

    private static int underNextTouch = -1;
    private static int picked = -1;

    /** The next touch hits the object with this identifier (ARObject.getObjectIdentifier()). */
    public static void nextTouchHits(int objectId) {
        underNextTouch = objectId;
    }

    /** A touch at a screen point picks what lies under it. */
    public static void pick(float x, float y) {
        picked = underNextTouch;
        underNextTouch = -1;
    }

    /** The identifier of the object the last touch hit, or -1 when it hit nothing. */
    public static int picked() {
        return picked;
    }

    /** One frame of renderer on a width x height surface, as the GL thread draws it. */
    public static void drawFrame(GLSurfaceView.Renderer renderer, int width, int height) {
        GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class}, (proxy, method, args) -> null);
        renderer.onSurfaceChanged(gl, width, height);
        renderer.onDrawFrame(gl);
    }
}
