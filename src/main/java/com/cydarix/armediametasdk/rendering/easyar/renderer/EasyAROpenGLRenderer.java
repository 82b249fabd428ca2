/*
 * Adapts GLSurfaceView's renderer callbacks to an IEasyAROpenGLRendererListener. Surface creation
 * and resize are forwarded, and each resets a flag so that the listener's initAREnvironment runs
 * once at the start of the next frame. Every frame then calls update. A pending screenshot request
 * is served right after update, using the surface size cached at the last resize.
 */
package com.cydarix.armediametasdk.rendering.easyar.renderer;

import android.opengl.GLSurfaceView;

import com.cydarix.armediametasdk.rendering.easyar.listener.IEasyAROpenGLRendererListener;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class EasyAROpenGLRenderer implements GLSurfaceView.Renderer {

    private IEasyAROpenGLRendererListener view_ctrl;
    private int width, height;
    /**
     * Set by takeScreenshot() from any thread and read in onDrawFrame on the GL thread; volatile
     * makes the write visible there.
     */
    private volatile boolean takeScreenshot;

    private boolean environment_inited = false;

    public EasyAROpenGLRenderer(IEasyAROpenGLRendererListener view_ctrl) {
        super();
        this.view_ctrl = view_ctrl;
        environment_inited = false;
        takeScreenshot = false;
    }

    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        environment_inited = false;
        view_ctrl.surfaceCreated();
        takeScreenshot = false;
    }

    public void onSurfaceChanged(GL10 gl, int width, int height) {
        this.width = width;
        this.height = height;
        view_ctrl.surfaceChanged(width, height);
        // Reset after forwarding, so the first frame after any resize sets up the environment
        // again.
        environment_inited = false;
    }

    public void onDrawFrame(GL10 gl) {
        if( !environment_inited ) {
            view_ctrl.initAREnvironment();
            environment_inited = true;
        }

        view_ctrl.update();

        // must be called after update so that models were already drawn on scene!
        if( environment_inited && takeScreenshot ) {
            // The flag is cleared before the capture, so one request gives one screenshot and one
            // made during it gets the next.
            takeScreenshot = false;
            view_ctrl.takeScreenshot(gl, width, height);
        }
    }

    public int getWidth()
    {
        return width;
    }

    public int getHeight()
    {
        return height;
    }

    public void takeScreenshot()
    {
        takeScreenshot = true;
    }

}
