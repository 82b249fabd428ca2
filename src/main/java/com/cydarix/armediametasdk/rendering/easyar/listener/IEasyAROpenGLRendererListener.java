/*
 * Abstract activity base that EasyAROpenGLRenderer drives: it gets surface creation and size, a
 * one-time environment setup, per-frame updates and screenshot requests carrying the GL object and
 * size.
 */
package com.cydarix.armediametasdk.rendering.easyar.listener;

import androidx.fragment.app.FragmentActivity;

import javax.microedition.khronos.opengles.GL10;

public abstract class IEasyAROpenGLRendererListener extends FragmentActivity {
    abstract public void surfaceCreated();
    abstract public void surfaceChanged(int width, int height);
    abstract public void initAREnvironment();
    abstract public void update();
    abstract public void takeScreenshot(GL10 gl, int w, int h);
}
