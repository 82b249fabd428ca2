/*
 * Drives a GLSurfaceView's render loop by forwarding each surface event to a controller activity.
 * A created or resized surface clears environment_inited, so the next onDrawFrame calls
 * initAREnvironment before update. Screenshot requests from any thread set a flag that the next
 * drawn frame consumes.
 */
package com.cydarix.armediametasdk.rendering.arcore.renderer;

import android.opengl.GLSurfaceView;

import com.cydarix.armediametasdk.rendering.arcore.listener.IARCoreOpenGLRendererListener;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class ARCoreOpenGLRenderer implements GLSurfaceView.Renderer {

    private IARCoreOpenGLRendererListener view_ctrl;
    private int width, height;
    private boolean environment_inited;
    /**
     * Volatile so a request set from another thread, such as the UI thread, is seen by the GL
     * thread that reads it in onDrawFrame.
     */
    private volatile boolean takeScreenshot;

    public ARCoreOpenGLRenderer(IARCoreOpenGLRendererListener ctrl){
        super();
        view_ctrl = ctrl;
        environment_inited = false;
        takeScreenshot = false;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig eglConfig) {
        environment_inited = false;
        view_ctrl.surfaceCreated();
        takeScreenshot = false;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // Kept so takeScreenshot receives the current surface size, and exposed through getWidth
        // and getHeight.
        this.width = width;
        this.height = height;
        view_ctrl.surfaceChanged(width, height);
        environment_inited = false;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        if(!environment_inited){
            view_ctrl.initAREnvironment();
            environment_inited = true;
        }
        view_ctrl.update();
        // Capture comes after update() so it holds the frame just drawn. The flag is cleared
        // before it, so each request yields one screenshot and one made during it gets the next.
        if(environment_inited && takeScreenshot){
            takeScreenshot = false;
            view_ctrl.takeScreenshot(gl, width, height);
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void takeScreenshot(){
        takeScreenshot = true;
    }
}
