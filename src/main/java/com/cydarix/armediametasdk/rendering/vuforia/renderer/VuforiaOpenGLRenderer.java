package com.cydarix.armediametasdk.rendering.vuforia.renderer;

import android.opengl.GLSurfaceView;
import android.util.Log;

import com.cydarix.armediametasdk.rendering.vuforia.listener.IVuforiaOpenGLRendererListener;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Forwards GLSurfaceView events to the listener. AR setup is deferred to the first frame after
 * each surface creation or resize, so it runs with a current GL context.
 */
public class VuforiaOpenGLRenderer implements GLSurfaceView.Renderer {


	private int width;
	private int height;
	private IVuforiaOpenGLRendererListener view_ctrl;
	private volatile boolean takeScreenshot;


	private boolean environment_inited;

	public VuforiaOpenGLRenderer(IVuforiaOpenGLRendererListener view_ctrl)
	{
		Log.i("WARNING", "VuforiaOpenGLRenderer 2");

		this.view_ctrl = view_ctrl;

		environment_inited = false;
		takeScreenshot = false;
	}


	// Called when the surface is created or recreated.
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		Log.i ("WARNING", "onSurfaceCreated");
		// Forces initAREnvironment on the next frame for the new surface.
		environment_inited = false;


		view_ctrl.surfaceCreated();
		// A screenshot request still pending when the surface is recreated is dropped.
		takeScreenshot = false;


	}


	// Called when the surface changed size.
	public void onSurfaceChanged(GL10 gl, int width, int height)
	{


		Log.i ("WARNING", "onSurfaceChanged");


		this.width = width;
		this.height = height;

		view_ctrl.surfaceChanged(width, height);
		// Set after surfaceChanged so the next onDrawFrame re-runs initAREnvironment with the new
		// size.
		environment_inited = false;
	}


	// Called to draw the current frame.
	public void onDrawFrame(GL10 gl)
	{

		if(!this.environment_inited)
		{
			view_ctrl.initAREnvironment();
			environment_inited = true;
		}

		view_ctrl.update();


		// Runs after update() in the same frame. Clearing the flag before the capture means each
		// request yields one capture, and one made during it gets the next.
		if(this.environment_inited && takeScreenshot)
		{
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

	/**
	 * Requests a capture on the next onDrawFrame. Repeated calls before that frame still give a
	 * single capture.
	 */
	public void takeScreenshot()
	{
		takeScreenshot = true;
	}


}
