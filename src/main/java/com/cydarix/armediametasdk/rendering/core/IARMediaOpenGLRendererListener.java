package com.cydarix.armediametasdk.rendering.core;

import androidx.fragment.app.FragmentActivity;

import javax.microedition.khronos.opengles.GL10;

/**
 * Renderer listener for ARMedia SDK
 */
public abstract class IARMediaOpenGLRendererListener extends FragmentActivity
{

    /**
     * Initializes the ARMedia SDK environment.
     */
    protected abstract void initAREnvironment();

    /**
     * Updates the tracker data when the tracking has been started
     */
    protected abstract void updateTracker();

    /**
     * Gets called when the surface has been created
     */
    protected abstract void surfaceCreated();

    /**
     * This function gets called when the screen has been created
     * it returns the width and height values of the screen
     *
     * @param width  - SurfaceChanged width
     * @param height - SurfaceChanged height
     */
    protected abstract void surfaceChanged(int width, int height);

    /**
     * This function gets called after a surface change in order to take a screenshot.
     *
     * @param gl     - the GL instance
     * @param width  - width of the screenshot
     * @param height - height of the screenshot
     */
    protected abstract void takeScreenshot(GL10 gl, int width, int height);


}
