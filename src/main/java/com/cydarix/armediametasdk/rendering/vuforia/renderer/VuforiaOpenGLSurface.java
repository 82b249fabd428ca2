/*
 * SurfaceView that registers itself as its own holder callback and asks for the push-buffer
 * surface type. Its three holder callbacks are empty, so surface create, change and destroy events
 * end here. It keeps the package manager and the renderer listener handed to its constructor.
 */
package com.cydarix.armediametasdk.rendering.vuforia.renderer;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.cydarix.armediametasdk.rendering.vuforia.listener.IVuforiaOpenGLRendererListener;

public class VuforiaOpenGLSurface extends SurfaceView implements SurfaceHolder.Callback
{

	private static final String TAG = "ARMEDIA_GLSURFACE";

	private IVuforiaOpenGLRendererListener view_ctrl;
	private PackageManager packageManager;


	public VuforiaOpenGLSurface(Context context, IVuforiaOpenGLRendererListener view_ctrl)
	{
		super(context);

		this.packageManager = context.getPackageManager();
		this.view_ctrl = view_ctrl;

		// Setup the display
		SurfaceHolder sh = getHolder();
		// Registering this view as the callback sends the holder's create, change and destroy
		// events to the three empty methods below.
		sh.addCallback(this);
		sh.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

	}


	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
	}


	public void surfaceCreated(SurfaceHolder holder)
	{
	}


	public void surfaceDestroyed(SurfaceHolder holder)
	{
	}


}
