/*
 * An activity that shows a native-rendered OpenGL scene, optionally rotated each frame by a pose
 * from a motion tracker, and keeps a Java list of scene objects that mirrors what the native side
 * accepted. onCreate creates the native viewer, the tracker, the renderer and the GLSurfaceView,
 * then starts tracker initialisation. Its outcome arrives in trackerInitializationCompleted, which
 * hides the busy indicator, starts tracking if motion is enabled and informs the tracking
 * listener. The overridden renderer-listener callbacks pass surface events to native code;
 * updateTracker reads the pose into rotate_matrix and draws a frame. Picking and screenshots go
 * through native or renderer calls and leave their results in fields that getters return.
 */
package com.cydarix.armediametasdk.rendering.generic;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.cydarix.armediametasdk.rendering.core.ARMediaActionsManager;
import com.cydarix.armediametasdk.rendering.core.ARMediaOpenGLRenderer;
import com.cydarix.armediametasdk.rendering.core.ARObject;
import com.cydarix.armediametasdk.rendering.core.IARMediaMotionListener;
import com.cydarix.armediametasdk.rendering.core.IARMediaOpenGLRendererListener;
import com.cydarix.armediametasdk.rendering.core.IARMediaRenderingListener;
import com.cydarix.armediametasdk.tracking.ARMediaMotionTracker;
import com.cydarix.armediametasdk.tracking.IARMediaMotionTrackerListener;

import java.nio.IntBuffer;
import java.util.Iterator;
import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

/**
 * Most native methods are static, so the native viewer state belongs to the process rather than to
 * an instance; it is created in onCreate and torn down in onDestroy.
 */
public class ARMediaVRMotionActivity extends IARMediaOpenGLRendererListener implements IARMediaMotionTrackerListener{

	    protected static final String TAG = "ARMEDIA_VRMOTION";
	    private GLSurfaceView glView = null;
	    ARMediaActionsManager actions_manager = null;
	    /**
	     * Holds only objects that nativeAddObject accepted, so Java and native scenes stay in
	     * step. Picking uses it to map ids back to objects, and rotation uses it to adjust
	     * billboards. It is created in onCreate, so addObject, removeObject and picking need
	     * onCreate to have run.
	     */
	    private Vector<ARObject> objects;
	    private boolean motionEnabled;
	    private String applicationKey;
	    private ViewGroup arView;
	    protected ARMediaMotionTracker armediaMotionTracker;
	    private IARMediaRenderingListener listener_rendering = null;
	    private IARMediaMotionListener listener_tracking = null;
	    private int camera_width,camera_height;
	    private boolean can_init;
	    private ProgressBar activityIndicator; //Activity indicator shown while busy
	    private ARObject pickedObject = null;
	    private boolean showActivityIndicatorWhenBusy = false;
	    private ARMediaOpenGLRenderer ar_renderer = null;
	    
	    private boolean must_take_screenshot = false;
	    private Bitmap screenshot = null;
	    
	    /**
	     * Loads the native library when the class loads, before any native method can be called.
	     */
	    static 
	    {
	    	System.loadLibrary("armedia");
	    }
	    /**
	     * Reads w*h pixels from the current framebuffer. glReadPixels returns rows bottom-up, each
	     * int holding bytes R,G,B,A as 0xAABBGGRR, so rows are flipped and red and blue swapped to
	     * give ARGB_8888. Example: 0xFF112233 gives blue 0x11 and red 0x00330000; the kept part is
	     * 0xFF002200, so the result is 0xFF332211.
	     */
	    @Override
	    protected final void takeScreenshot(GL10 gl, int w, int h)
	    {
	        int b[]=new int[w*h];
	        int bt[]=new int[w*h];
	        IntBuffer ib = IntBuffer.wrap(b);
	        ib.position(0);
	        try{
	            gl.glReadPixels(0, 0, w, h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, ib);
	            // flip vertically and swap red/blue channels
	            for(int i=0;i<h;++i){
	            	int offset1=i*w;
	            	int offset2=(h-i-1)*w;
	            	for(int j=0;j<w;++j){
	            		int texturePixel=b[offset1+j];
	            		int blue=(texturePixel>>16)&0xFF;
	            		int red=(texturePixel<<16)&0x00FF0000;
	            		int pixel=(texturePixel&0xFF00FF00)| red | blue;
	            		bt[offset2+j] = pixel;
	            	}
	            }
	            
	        }catch(Exception e){return;}//Ignore read failures
	        // The bitmap is stored before screenshotReady fires, so a listener can read it through
	        // getScreenshot inside that callback.
	        screenshot = Bitmap.createBitmap(bt, w, h, Bitmap.Config.ARGB_8888);
	        if(listener_rendering!=null)
	        {
	        	listener_rendering.screenshotReady();
	        }
	    }
		
		/**
		 * Only forwards the request to the renderer and returns nothing; getScreenshot keeps
		 * returning the previous bitmap until a new one is stored. ar_renderer exists only after
		 * onCreate.
		 */
		public void takeScreenshot()
		{
			ar_renderer.takeScreenshot();
		}
		
	    private static native void nativeCreateViewer();
	    private static native void nativeDestroyViewer();
	    private static native void nativeDestroy();
	    private static native void nativeSurfaceCreated();
	    private static native void nativeSurfaceChanged(int w, int h);
	    private static native void nativeDrawFrame(double rotate_matrix[]);
	    private static native void nativeSetMotionCameraPosition(float rx, float ry, float rz, boolean rot);
	    private static native void nativeRefreshCamera(boolean invert);
	    private static native void nativeRotateFrame(int rotateFrame);//degrees
	    private static native void nativePickObjectFromScreenLocation(float x, float y);
	    private static native int nativeGetPickedObjectID();
	    private static native boolean nativeAddObject(int object_id);
	    private static native void nativeRemoveObject(int object_id);
	    private static native void nativeSetupForMotion(boolean enable_motion);

	    
	    /**
	     * Null and already-present objects (by equals) are ignored. The object joins the list only
	     * if the native side accepts its identifier, otherwise only a warning is logged.
	     */
	    public void addObject(ARObject object)
	    {
	    	if(object==null) return;
	    	if(objects.contains(object)) return;
	    	if(nativeAddObject(object.getObjectIdentifier()))
			{
				objects.add(object);
			}
			else
			{
				Log.i(TAG,"WARNING: could not add specified object.");
			}
	    }
	    /**
	     * Removes from both sides unconditionally; an object that was never added still has its
	     * identifier sent to nativeRemoveObject.
	     */
	    public void removeObject(ARObject object)
	    {
	    	if(object == null) return;
	    	objects.remove(object);
	    	nativeRemoveObject(object.getObjectIdentifier());
	    }
	    
	    /**
	     * Stops the tracker without clearing motionEnabled, so a later onResume restarts it if
	     * motion is enabled.
	     */
	    public void pauseTracker()
	    {
	    	if(armediaMotionTracker!=null)
	    	{
	    		armediaMotionTracker.stopTracker();
	    	}
	    }
	    
	    public void resumeTracker()
	    {
	    	if(armediaMotionTracker!=null)
	    	{
	    		armediaMotionTracker.startTracker();
	    	}
	    }
	    
	    
	    /**
	     * A 4x4 matrix as 16 doubles that getPose fills. It is allocated in onCreate; while motion
	     * is disabled it is not updated, so frames use the last pose, all zeros if none was read.
	     */
	    private double rotate_matrix[];
	    @Override
	    public void updateTracker() {
	    	if(motionEnabled)
	    	{
	    		if(armediaMotionTracker!=null)
	    		{
		    		armediaMotionTracker.track();
		    		armediaMotionTracker.getPose(rotate_matrix);
	    		}
	    	}
	    	if(listener_rendering!=null)
	    	{
	    		listener_rendering.preRenderingCallback();
	    	}
	    	nativeDrawFrame(rotate_matrix);
	    	if(listener_rendering!=null)
	    	{
	    		listener_rendering.postRenderingCallback();
	    	}
	    }
	    
	    
	    /**
	     * When enabling, native setup runs before the tracker starts; when disabling, the tracker
	     * stops before native setup is switched off.
	     */
	    public void enableMotion(boolean enable)
	    {
	    	motionEnabled = enable;
			
			if(motionEnabled==true)
			{
				nativeSetupForMotion(true);
				
				if(armediaMotionTracker!=null)
				{
					armediaMotionTracker.startTracker();
				}
			}
			else
			{
				if(armediaMotionTracker!=null)
				{
					armediaMotionTracker.stopTracker();
				}
				nativeSetupForMotion(false);
			}
	    }
	    
	    /**
	     * The current motionEnabled value is passed as the rot flag, so the same call behaves
	     * according to the motion mode.
	     */
	    public void setMotionCameraPosition(float rx, float ry, float rz)
	    {
	    	nativeSetMotionCameraPosition(rx,ry,rz,motionEnabled);
	    }
	    
	    public void refreshCamera(boolean invert)
	    {
	    	nativeRefreshCamera(invert);
	    }
	    
	    public void setTrackingListener(IARMediaMotionListener _tracking_listener)
	    {
	    	listener_tracking = _tracking_listener;
	    }
	    
	    public void setRenderingListener(IARMediaRenderingListener _rendering_listener)
	    {
	    	listener_rendering = _rendering_listener;
	    }
	    
	    /**
	     * Read in onCreate to show the indicator and in trackerInitializationCompleted to hide it,
	     * so it only shows the indicator if set before onCreate runs.
	     */
	    public void mustShowActivityIndicatorWhenBusy(boolean must_show)
	    {
	    	showActivityIndicatorWhenBusy = must_show;
	    }
	    
	    public ARObject getPickedObject()
	    {
	    	return pickedObject;
	    }
	    
	    public Bitmap getScreenshot()
	    {
	    	return screenshot;
	    }
	    
	    /**
	     * Creates the tracker if needed, so a key can be set before onCreate; onCreate then reuses
	     * that tracker instead of making another.
	     */
	    public void setApplicationKey(String _applicationKey)
	    {
	    	if(armediaMotionTracker==null)
	    	{
	    		armediaMotionTracker = new ARMediaMotionTracker(this);
	    		armediaMotionTracker.setInitMotionListener(this);
	    	}
	    	applicationKey = _applicationKey;
	    	armediaMotionTracker.setKey(_applicationKey);
	    }
	    public String getApplicationKey()
	    {
	    	return applicationKey;
	    }
	    
	    /**
	     * Only honoured if set before onCreate, which is where the views are placed in this
	     * container instead of the window content.
	     */
	    public void setARView(ViewGroup _arview)
	    {
	    	arView = _arview;
	    }
	    
	    public ViewGroup getARView()
	    {
	    	return arView;
	    }
	    
	    @Override
	    protected void onCreate(Bundle savedInstanceState) {
	    	// The native viewer is created before super.onCreate, so it exists before any later
	    	// setup or callback uses it.
	    	nativeCreateViewer();
	        super.onCreate(savedInstanceState);
	        
	        // Window features must be requested before content is added, which happens further
	        // down.
	        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.getWindow().setFormat(PixelFormat.TRANSLUCENT); 
	        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	        
	        objects = new Vector<ARObject>();
	        
	        //init motion tracking
	        if(armediaMotionTracker == null)
    		{
    			armediaMotionTracker = new ARMediaMotionTracker(this);
    			armediaMotionTracker.setInitMotionListener(this);
    		}
	        // Allocated before the renderer is created, so updateTracker always has a buffer to
	        // fill and pass to native code.
	        rotate_matrix = new double[16];
	        
	        activityIndicator = new ProgressBar(this);
	        activityIndicator.setIndeterminate(true);
	        activityIndicator.setVisibility(View.GONE);
	        
	        //setup motion
	        enableMotion(false);
	        
	        ar_renderer = new ARMediaOpenGLRenderer(this);
	        glView = new GLSurfaceView(this);
	        // 8 bits per colour channel with alpha, a 16-bit depth buffer and no stencil. Together
	        // with the translucent surface format, this lets transparent parts of the scene show
	        // what lies beneath.
	        glView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
	        glView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
	        glView.setRenderer(ar_renderer);
	        glView.setZOrderMediaOverlay(true);
	        
	        actions_manager = ARMediaActionsManager.getInstance();
	        
	        ViewGroup.LayoutParams layoutParamsFull = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
	    	ViewGroup.LayoutParams layoutParamsSmall = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
	    	// The GL view goes at index 0 filling the parent, and the indicator above it at index
	    	// 1.
	    	if(arView==null)
	    	{
	    		ViewGroup parentViewGroup = (ViewGroup)(this.getWindow().getDecorView().findViewById(android.R.id.content));
	    		parentViewGroup.addView(this.glView, 0, layoutParamsFull);
	    		parentViewGroup.addView(this.activityIndicator, 1, layoutParamsSmall);
	    	}
	    	else
	    	{
	    		// Any existing children of the supplied container are removed first.
	    		arView.removeAllViews();
	    		arView.addView(this.glView, 0, layoutParamsFull);
	    		arView.addView(this.activityIndicator, 1, layoutParamsSmall);
	    	}
	        
	    	//get screen resolution
	    	Display display = getWindowManager().getDefaultDisplay(); 
	        Point size = new Point();
	    	display.getSize(size);
			
			//init GL frame
			nativeSurfaceChanged(size.x, size.y);
			
			if(showActivityIndicatorWhenBusy==true)
			{
				activityIndicator.setVisibility(View.VISIBLE);
			}
			
			//init motion
			armediaMotionTracker.initTracker();
	    }
	    
	    @Override
	    protected void onStart() {
	        super.onStart();
	    }
	    
	    @Override
	    protected void onPause() {
	        super.onPause();
	        // The tracker only runs while motion is enabled, so it is only stopped and restarted
	        // in that case.
	        if(motionEnabled)
	        {
	        	if(armediaMotionTracker!=null)
		    	{
		    		armediaMotionTracker.stopTracker();
		    	}
	        }
	        if(glView!=null)
	        {
	        	glView.onPause();
	        }
	    }
	
	    @Override
	    protected void onResume() {
	        super.onResume();
	        if(motionEnabled)
	        {
	        	if(armediaMotionTracker!=null)
		    	{
		    		armediaMotionTracker.startTracker();
		    	}
	        }
	        if(glView!=null)
	        {
	        	glView.onResume();
	        }
	    }
	    
	    @Override
	    public void onStop() {
	        super.onStop();
	    }
	    
	    @Override
	    public void onDestroy()
	    {
	        // Native viewer state is destroyed before the tracker is stopped and cleaned up.
	        super.onDestroy();
	        nativeDestroyViewer();
	        nativeDestroy();
	        if(armediaMotionTracker!=null)
	    	{
	    		armediaMotionTracker.stopTracker();
	    		armediaMotionTracker.cleanupTracker();
	    	}
	    }
	    
	    @Override
	    public void onConfigurationChanged(Configuration newConfig) {
	        super.onConfigurationChanged(newConfig);
	    }
	    //Renderer methods
		@Override
		public void surfaceCreated() {
			nativeSurfaceCreated();
		}
		@Override
		public void surfaceChanged(int width, int height) {
			nativeSurfaceChanged(width,height);
		}
		@Override
		public void initAREnvironment() {
			rotateGLFrame();
		}
		@Override
		public void trackerInitializationCompleted(boolean success,ARMediaMotionTracker _tracker) {
			// The indicator is hidden on the UI thread because this callback can run on another
			// thread.
			if(success)
	    	{
				this.runOnUiThread(new Runnable(){
				    @Override public void run(){
				    	//hide the activity indicator 
				        if(showActivityIndicatorWhenBusy && activityIndicator!=null)
			    		{
				        	activityIndicator.setVisibility(View.GONE);
			    		}
				    }  
				});
				// The tracker is started before the listener is told the status, and only while
				// motion is enabled, as onPause and onResume do.
				if(motionEnabled)
				{
					armediaMotionTracker.startTracker();
				}
	    	}
	    	else
	    	{
		    	this.runOnUiThread(new Runnable(){
				    @Override public void run(){
				    	//hide the activity indicator 
				        if(showActivityIndicatorWhenBusy && activityIndicator!=null)
			    		{
				        	activityIndicator.setVisibility(View.GONE);
			    		}
		            	// Shows a failure dialog whose only button dismisses it; the activity
		            	// keeps running without tracking.
		            	AlertDialog.Builder alertDialog = new AlertDialog.Builder(ARMediaVRMotionActivity.this);
		            	alertDialog.setTitle("Initialization failed");
		            	alertDialog.setMessage("Could not init the tracker.");
		            	alertDialog.setNeutralButton("Close", new DialogInterface.OnClickListener() { 
		            		@Override
		            		public void onClick(DialogInterface dialog, int which)
		            		{ 
		            		} 
		            	});
		            	alertDialog.create().show();
				    }  
				});
	    	}
	    	// The listener is told in both cases, after the tracker was started on success.
	    	if(listener_tracking!=null)
	    	{
	    		listener_tracking.trackingInitializedWithStatus(success);
	    	}
		}
		
		/**
		 * Maps display rotation to degrees for native code: 0 to 0, 90 to -90, 180 to 180, 270 to
		 * 90. In each branch both orientation cases pass the same value, and any other rotation
		 * value makes no native call. Every listed object then has its billboard adjusted.
		 */
		private void rotateGLFrame()
		{
			int orientation = getResources().getConfiguration().orientation;
	    	int rotation = getWindowManager().getDefaultDisplay().getRotation();
	    	if(rotation==Surface.ROTATION_0)
	    	{
	    		if(orientation==Configuration.ORIENTATION_LANDSCAPE)
	    		{
	    			System.out.println("ROTATE SURFACE: 0 ");
	    			nativeRotateFrame(0);
	    		}
	    		else
	    		{
	    			nativeRotateFrame(0);
	    		}
	    	}
	    	else if(rotation==Surface.ROTATION_90)
	    	{
	    		if(orientation==Configuration.ORIENTATION_PORTRAIT)
	    		{
	    			nativeRotateFrame(-90);
	    		}
	    		else
	    		{
	    			nativeRotateFrame(-90);
	    		}
	    	}
	    	else if(rotation==Surface.ROTATION_180)
	    	{
	    		if(orientation==Configuration.ORIENTATION_LANDSCAPE)
	    		{
	    			nativeRotateFrame(180);
	    		}
	    		else
	    		{
	    			nativeRotateFrame(180);
	    		}
	    		
	    	}
	    	else if(rotation==Surface.ROTATION_270)
	    	{
	    		if(orientation==Configuration.ORIENTATION_PORTRAIT)
	    		{
	    			nativeRotateFrame(90);
	    		}
	    		else
	    		{
	    			nativeRotateFrame(90);
	    		}
	    		
	    	}
	    	
	    	// adjust the billboards
	        for(ARObject _obj : objects)
	        {
	        	_obj.adjustBillboardForOrientation(-1);
	        }
		}
		//Picking
	    public void pickObjectFromScreenLocation(Point location)
	    {
	    	// The native side records the hit and returns its id, with -1 meaning no hit. If a hit
	    	// id matches no listed object, pickedObject keeps its previous value.
	    	nativePickObjectFromScreenLocation(location.x,location.y);
	    	int picked = nativeGetPickedObjectID();
	    	if(picked != -1)
	    	{
	    		Iterator<ARObject> iterator = objects.iterator();
	    		while(iterator.hasNext())
	    		{
	    			ARObject _object = iterator.next();
	    			if(_object.getObjectIdentifier()==picked)
	    			{
	    				pickedObject = _object;
	    				break;
	    			}
	    		}
	    	}
	    	else
	    	{
	    		pickedObject = null;
	    	}
	    }
}
