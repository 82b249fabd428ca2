package com.cydarix.armediametasdk.rendering.core;

/**
 * Renderer listener for ARMedia SDK
 *
 * Include this listener to be able to access GL Camera data and apply custom camera effects.
 */
abstract class IARMediaOpenGLRendererCameraListener extends IARMediaOpenGLRendererListener
{

    /**
     * This function gets called when the Camera screen has been created,
     * it returns the width and height values of Camera screen
     *
     * @param width  - the width of the Camera screen
     * @param height - the height of the Camera screen
     */
    protected abstract void onCameraViewStarted(int width, int height);

    /**
     * This function gets called whenever the Camera frame is called
     * it returns the bytes array of Camera frame
     *
     * @param data - the bytes array of Camera frame
     */
    protected abstract void onCameraFrame(byte[] data);

}
