/*
 * Activity base whose abstract hooks the OpenGL renderer calls: surface creation and resizing, a
 * setup step before the first frame of each new surface or size, a per-frame update, and requested
 * screenshots.
 */
package com.cydarix.armediametasdk.rendering.vuforia.listener;

import android.app.Activity;

import javax.microedition.khronos.opengles.GL10;

public abstract class IVuforiaOpenGLRendererListener extends Activity{

	public abstract void surfaceChanged(int width, int height);
	public abstract void surfaceCreated();
	public abstract void initAREnvironment();
	public abstract void update();
	public abstract void takeScreenshot(GL10 gl, int screenWidth, int screenHeight);

}
