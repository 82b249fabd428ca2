/*
 * Activity base that ARCoreOpenGLRenderer drives: surface events are forwarded to it,
 * initAREnvironment runs before the first frame after each surface change, update runs every
 * frame, and takeScreenshot follows a requested frame.
 */
package com.cydarix.armediametasdk.rendering.arcore.listener;

import androidx.appcompat.app.AppCompatActivity;

import javax.microedition.khronos.opengles.GL10;

public abstract class IARCoreOpenGLRendererListener extends AppCompatActivity {
    public abstract void surfaceCreated();
    public abstract void surfaceChanged(int width, int height);
    public abstract void initAREnvironment();
    public abstract void update();
    public abstract void takeScreenshot(GL10 gl, int width, int height);
}
