package com.cydarix.armediametasdk.rendering.core;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Runs on the GL thread and passes surface lifecycle and per-frame work to the listener.
 */
public class ARMediaOpenGLRenderer implements GLSurfaceView.Renderer
{
    private IARMediaOpenGLRendererListener view_ctrl;
    private boolean environment_inited;
    private volatile boolean takeScreenshot;
    private int width;
    private int height;

    public ARMediaOpenGLRenderer(IARMediaOpenGLRendererListener view) {
        view_ctrl = view;
        environment_inited = false;
        takeScreenshot = false;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config)
    {
        // Creating or resizing the surface makes initAREnvironment run again on the next frame.
        environment_inited = false;
        view_ctrl.surfaceCreated();
        takeScreenshot = false;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height)
    {
        // Stored before the listener is told, so getWidth and getHeight already return the new
        // size during surfaceChanged.
        this.width = width;
        this.height = height;
        view_ctrl.surfaceChanged(width, height);
        environment_inited = false;
    }

    @Override
    public void onDrawFrame(GL10 gl)
    {
        if (!environment_inited) {
            view_ctrl.initAREnvironment();
            environment_inited = true;
        }

        view_ctrl.updateTracker();

        // A request is served once, after updateTracker. It is cleared before the capture, so a
        // request made during it is served on the next frame. Several requests before one frame
        // give a single capture.
        if (environment_inited && takeScreenshot) {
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

    public void takeScreenshot() {
        takeScreenshot = true;
    }
}
