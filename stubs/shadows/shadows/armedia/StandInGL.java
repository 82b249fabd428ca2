package shadows.armedia;

import android.opengl.GLSurfaceView;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

/**
 * Stands in for the device's OpenGL behind a screen's GL thread (not on this machine): drawFrame
 * runs one frame of a renderer as the GL thread does, and reading that frame back gives blank
 * pixels, since the stand-in renderer draws no scene.
 */
public final class StandInGL {

    /** One frame of renderer on a width x height surface. */
    public static void drawFrame(GLSurfaceView.Renderer renderer, int width, int height) {
        GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class}, (proxy, method, args) -> null);
        renderer.onSurfaceChanged(gl, width, height);
        renderer.onDrawFrame(gl);
    }
}
