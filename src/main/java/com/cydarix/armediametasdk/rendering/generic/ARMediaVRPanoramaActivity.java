/*
 * Shows a panorama in an OpenGL view and overlays named spots that the device's motion can look
 * around. onCreate creates the native viewer, the object list, the 16-element pose array and the
 * motion tracker, and it turns motion on. The first onStart builds the renderer and GLSurfaceView,
 * places them in the view hierarchy, reports the display size to native code and starts tracker
 * initialization, whose result arrives in trackerInitializationCompleted. On each updateTracker
 * call, the tracker pose is copied into rotate_matrix and handed to nativeDrawFrame between the
 * pre- and post-rendering callbacks. Spots are ARObjects kept in the objects list and registered
 * natively by identifier.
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
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.cydarix.armediametasdk.math.Vector3f;
import com.cydarix.armediametasdk.rendering.core.ARImage;
import com.cydarix.armediametasdk.rendering.core.ARMediaActionsManager;
import com.cydarix.armediametasdk.rendering.core.ARMediaOpenGLRenderer;
import com.cydarix.armediametasdk.rendering.core.ARObject;
import com.cydarix.armediametasdk.rendering.core.IARMediaMotionListener;
import com.cydarix.armediametasdk.rendering.core.IARMediaOpenGLRendererListener;
import com.cydarix.armediametasdk.rendering.core.IARMediaRenderingListener;
import com.cydarix.armediametasdk.tracking.ARMediaMotionTracker;
import com.cydarix.armediametasdk.tracking.IARMediaMotionTrackerListener;

import java.io.File;
import java.nio.IntBuffer;
import java.util.Iterator;
import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

/*!
 @class ARMediaVRPanoramaActivity
 @abstract   This class allows the developer to display a panorama in a GLSurfaceView
 */
public class ARMediaVRPanoramaActivity  extends IARMediaOpenGLRendererListener implements IARMediaMotionTrackerListener, GestureDetector.OnGestureListener, ScaleGestureDetector.OnScaleGestureListener {
    
    /**
     * Tag used for the warnings this class logs with Log.i.
     */
    protected static final String TAG = "ARMEDIA_PANORAMA";
    
    // AR Media Motion Tracker
    protected ARMediaMotionTracker armediaMotionTracker;
    
    /**
     * Both listeners stay null until set, and every callback site checks for null, so no callbacks
     * fire until they are set.
     */
    private IARMediaRenderingListener listener_rendering=null;
    private IARMediaMotionListener listener_tracking=null;
    
    /**
     * Written only by pickObjectFromScreenLocation; holds null when nothing was hit or the hit
     * object is disabled.
     */
    private ARObject pickedObject=null;
    /**
     * Read in onStart and in trackerInitializationCompleted, so it must be set before the first
     * onStart for the indicator to appear at launch.
     */
    private boolean showActivityIndicatorWhenBusy=false;
    private String applicationKey;
    /**
     * When set before the first onStart, this container receives the GL view and indicator, and
     * its existing children are removed; otherwise the window's content view is used.
     */
    private ViewGroup arView;
    
    private ARMediaOpenGLRenderer ar_renderer=null;
    private GLSurfaceView glView;
    private ProgressBar activityIndicator;
    
    private boolean can_init;
    /**
     * Gates pose reading in updateTracker and the tracker stop and start in onPause and onResume.
     */
    private boolean motionEnabled;
    
    ARMediaActionsManager actions_manager;
    
    // Camera parameters
    private int camera_width;
    private int camera_height;
    
    private boolean must_take_screenshot=false;
    /**
     * Filled by the GL takeScreenshot and returned by getScreenshot; a failed read leaves the
     * previous bitmap in place.
     */
    private Bitmap screenshot=null;
    /**
     * Set by onConfigurationChanged and cleared by the next surfaceChanged.
     */
    private boolean change_config_called=false;
    
    /**
     * Top-level objects that native code accepted, allocated in onCreate; name lookups, picking
     * and billboard adjustment all walk this list, so the spot methods need onCreate to have run.
     */
    private Vector<ARObject> objects;
    /**
     * Sixteen doubles for a 4x4 pose; getPose fills it in place, and when motion is off it keeps
     * the last pose read.
     */
    private double[] rotate_matrix;
    
    /**
     * Distance from the viewer at which new spots are placed, also used as the sphere radius by
     * moveSpotWithNameToElevation.
     */
    static final float ARMEDIA_DEFAULT_DISTANCE=25; 
    
    /**
     Reads the current GL frame back into a bitmap and notifies the rendering listener.
     */
    @Override
    protected final void takeScreenshot(GL10 gl, int width, int height) {
        
        // One int per pixel, since each RGBA pixel is four bytes; at 1080x1920 that is 2,073,600
        // ints, about 8 MB for each of the two arrays.
        int screenshotSize = width * height;
        int pixelsBuffer[] = new int[screenshotSize];
        int bitmapSource[] = new int[screenshotSize];
        
        IntBuffer buffer = IntBuffer.wrap(pixelsBuffer);
        buffer.position(0);
        try {
            // Each RGBA pixel is read into an int in the device's byte order, which on
            // little-endian devices yields 0xAABBGGRR, while ARGB_8888 wants 0xAARRGGBB.
            gl.glReadPixels(0, 0, width, height, GL10.GL_RGBA,GL10.GL_UNSIGNED_BYTE, buffer);
            
            // Swap red and blue channels and flip the image vertically
            int i, k;
            for (i = 0; i < height; i++) {
                for (k = 0; k < width; k++) {
                    int texturePixel = pixelsBuffer[i * width + k];
                    // Example: 0x80332211 gives blue 0x33, red 0x110000 and kept bits 0x80002200,
                    // so pixel becomes 0x80112233, with alpha and green unchanged; the masks also
                    // strip sign bits from the shifts.
                    int blue  = (texturePixel >> 16) & 0xff;
                    int red   = (texturePixel << 16) & 0x00FF0000;
                    int pixel = (texturePixel & 0xFF00FF00) | red | blue;
                    // GL rows start at the bottom and Bitmap rows at the top, so with height 4,
                    // source row 0 lands in row 3.
                    bitmapSource[(height - i - 1) * width + k] = pixel;
                }
            }
            
        } catch (Exception e) {
            // On failure no bitmap is made and the listener is not called.
            return;
        }
        screenshot=Bitmap.createBitmap(bitmapSource, width, height, Bitmap.Config.ARGB_8888);
        
        // The bitmap is assigned before the callback, so getScreenshot inside screenshotReady
        // returns this frame; the callback runs on the thread that called this method.
        if (listener_rendering!=null)
            listener_rendering.screenshotReady();
        
    }
    
    
    /**
     * ar_renderer is created in the first onStart, so this needs onStart to have run.
     */
    public void takeScreenshot() {
        ar_renderer.takeScreenshot();
    }
    
    
    /**
     * Rejects null and objects already in the list by equals, and lists the object only if native
     * code accepted it; unlike addSpot, it sets no billboard or position and does not refit the
     * view.
     */
    private void addObject(ARObject object) {
        
        if (object==null)
            return;
        
        if (objects.contains(object))
            return;
        
        if (nativeAddObject(object.getObjectIdentifier()))
            objects.add(object);
        else
            Log.i(TAG, "WARNING: could not add specified object.");
        
    }
    
    
    /**
     * Removes from the list first, then from native code, even when the object was never listed.
     */
    private void removeObject(ARObject object) {
        
        if (object==null)
            return;
        
        objects.remove(object);
        nativeRemoveObject(object.getObjectIdentifier());
        
    }
    
    
    private void fitViewToObjects() {
        nativeFitViewToObjects();
    }
    
    
    /**
     * A path that does not exist is ignored without any message.
     */
    public void setPanorama(String filename) {
        File f=new File(filename);
        if (f.exists()==true)
            nativeSetPanorama(filename);
    }
    
    
    public void setCameraFOV(float fov) {
        nativeSetCameraFOV(fov);
    }
    
    
    public void resetCameraFOV(float fov) {
        nativeResetCameraFOV(); 
    }
    
    
    public void flipHorizontal(boolean flip) {
        nativeFlipHorizontal(flip);
    }
    
    
    public void flipVertical(boolean flip) {
        nativeFlipVertical(flip);
    }
    
    
    public void setOffsetAngle(float angle) {
        nativeSetOffsetAngle(angle);
    }
    
    
    /**
     * Duplicates are detected with equals on the list; billboard mode and the default position at
     * (0, 25, 0) are set only when native code accepts the object, but the view is refitted in
     * either case.
     */
    public void addSpot(ARObject object) {
        
        if (object==null)
            return;
        
        if (objects.contains(object)) {
            Log.i("WARNING", "spot already added (won't add again)");
            return;
        }
        
        if (nativeAddObject(object.getObjectIdentifier())) {
            object.setBillboard(true);
            object.setTranslation(new Vector3f(0, ARMEDIA_DEFAULT_DISTANCE, 0));
            objects.add(object);
        }
        else
            Log.i(TAG, "WARNING: could not add specified spot.");
        
        fitViewToObjects();
    }
    
    
    /**
     * Removes natively first, then from the list, and does not refit the view.
     */
    public void removeSpot(ARObject object) {
        
        if (object==null)
            return;
        
        nativeRemoveObject(object.getObjectIdentifier());
        objects.remove(object);
        
    }
    
    
    /**
     * Empty name or filename returns without change, and a name already used by a listed object is
     * not added again.
     */
    public void addSpotWithName(String name, String filename) {
        
        if (name.equals(""))
            return;
        
        if (filename.equals(""))
            return;
        
        // Could be already present
        for (ARObject o : objects) {
            if (o.name.equals(name)) {
                return;
            }
        }
        
        // Only the root's identifier is registered natively; the image is attached as its child,
        // and billboard mode is set on the child rather than the root.
        ARObject root=new ARObject(true);
        root.setName(name);
        root.setTranslation(new Vector3f(0, ARMEDIA_DEFAULT_DISTANCE, 0));
        
        ARImage img=new ARImage(filename, 5, 5);
        img.setName(name);
        img.setBillboard(true);
        root.addChild(img);
        
        if (nativeAddObject(root.getObjectIdentifier()))
            objects.add(root);
        else
            Log.i(TAG, "WARNING: could not add specified object.");
        
        fitViewToObjects();
        
    }
    
    
    /**
     * Removes every listed object with this name; removal goes through the iterator so the list
     * can shrink during the walk without a ConcurrentModificationException.
     */
    public void removeSpotWithName(String name) {
        
        if (name==null || name.isEmpty()==true)
            return;
        if (objects==null)
            return;
        
        Iterator<ARObject> i = objects.iterator();
        while (i.hasNext()) {
            ARObject o = i.next();
            if (o.name.equals(name)) {
                nativeRemoveObject(o.getObjectIdentifier());
                i.remove();
            }
        }
        
    }
    
    
    /**
     * Every object whose name is the same reference or equal is moved, so a null name matches
     * objects with a null name.
     */
    public void moveSpotWithNameToAngle(String name, float angle) {
        
        for (ARObject o : objects) {
            if (o.name==name || (o.name!=null && o.name.equals(name))) {
                // Keeps the current horizontal radius and z, changing only the direction in the
                // x-y plane.
                float rad=(float)Math.sqrt(o.translation.x*o.translation.x+o.translation.y*o.translation.y);
                // The angle is measured from +y toward +x: a spot at (0, 25, 0) moved to 90 gets
                // math_angle 0 and lands at (25, 0, z); 0 leaves it at (0, 25).
                float math_angle=90 - angle;
                float x = (float)(rad * Math.cos(Math.toRadians(math_angle))); 
                float y = (float)(rad * Math.sin(Math.toRadians(math_angle))); 
                o.setTranslation(new Vector3f(x, y, o.translation.z));
            }
        }
        
    }
    
    
    public void moveSpotWithNameToElevation(String name, float elevation) {
        
        for (ARObject o : objects) {
            if (o.name==name || (o.name!=null && o.name.equals(name))) {
                // Places the spot on a sphere of the default radius, not its current distance;
                // elevation 30 gives z 12.5 and horizontal radius about 21.65.
                float z = ARMEDIA_DEFAULT_DISTANCE * (float)Math.sin(Math.toRadians(elevation));
                float rad=ARMEDIA_DEFAULT_DISTANCE*(float)Math.cos(Math.toRadians(elevation));
                // The existing azimuth is kept; a spot at (0, 25, 0) has angle π/2 and becomes (0,
                // 21.65, 12.5) at elevation 30, and one at x = y = 0 gets angle 0 and moves onto
                // the +x side.
                float angle=(float)Math.atan2(o.translation.y, o.translation.x);
                float x = rad * (float)Math.cos(angle); 
                float y = rad * (float)Math.sin(angle); 
                o.setTranslation(new Vector3f(x, y, z));
            }
        }
        
    }
    
    
    /*----------------------------------------------------------------------*/
    /*   IMPLEMENT "IARMediaMotionTrackerListener" PROTOCOL OPTIONAL METHODS  */
    /*----------------------------------------------------------------------*/
    
    /**
     Tells the delegate an entity requested its update.
     */    
    @Override
    public void updateTracker() {
        
        // With motion off or no tracker, rotate_matrix keeps its last pose and the frame is drawn
        // with it.
        if (motionEnabled==true) {
            if (armediaMotionTracker!=null) {
                armediaMotionTracker.track();
                
                // Retrieve transformation matrix
                armediaMotionTracker.getPose(rotate_matrix);
            }
        }
        
        // Callback
        if (listener_rendering!=null)
            listener_rendering.preRenderingCallback();
        
        // Update all nodes
        nativeDrawFrame(rotate_matrix);
        
        // Callback
        if (listener_rendering!=null)
            listener_rendering.postRenderingCallback();
    }
    
    /**
     Enables or disables the motion tracking.
     */    
    public void enableMotion(boolean enable) {
        // The flag is stored first so updateTracker sees it at once; enabling sets up native
        // motion before starting the tracker, and disabling stops the tracker before tearing
        // native motion down.
        motionEnabled=enable;
        
        if (enable==true) {
            nativeSetupForMotion(true);
            if (armediaMotionTracker!=null) {
                armediaMotionTracker.startTracker();
            }
        }
        else {
            if (armediaMotionTracker!=null) {
                armediaMotionTracker.stopTracker();
            }
            nativeSetupForMotion(false);
        }
        
    }
    
    /**
     Sets the position of the motion camera.
     */    
    public void setMotionCameraPosition(float x, float y, float z) {
        // The current motion flag is passed through as the native update argument.
        nativeSetMotionCameraPosition(x, y, z, motionEnabled);
    }
    
    public void refreshCamera(boolean enable) {
        nativeRefreshCamera(enable);
    }
    
    
    /**
     The object that acts as the delegate of the receiving tracking listener.
     */    
    public void setTrackingListener(IARMediaMotionListener listener) {
        listener_tracking=listener;
    }
    
    /**
     The object that acts as the delegate of the receiving rendering listener.
     */    
    public void setRenderingListener(IARMediaRenderingListener listener) {
        listener_rendering=listener;
    }
    
    
    /**
     * Takes effect on the next onStart or tracker result; it does not change an indicator already
     * shown.
     */
    public void mustShowActivityIndicatorWhenBusy(boolean show) {
        showActivityIndicatorWhenBusy=show;
    }
    
    
    /**
     * Stops the tracker whatever motionEnabled is, unlike onPause.
     */
    public void pauseTracker() {
        
        if (armediaMotionTracker!=null)
            armediaMotionTracker.stopTracker();
    }
    
    
    /**
     * Starts the tracker whatever motionEnabled is, unlike onResume.
     */
    public void resumeTracker() {
        
        if (armediaMotionTracker!=null)
            armediaMotionTracker.startTracker();
    }
    
    
    public ARObject getPickedObject() {
        return pickedObject;
    }
    
    
    public Bitmap getScreenshot() {
        return screenshot;
    }
    
    
    // Sets the KEY (ARMEDIA KEY)
    public void setApplicationKey(String key) {
        
        // Init the Tracker
        if (armediaMotionTracker==null) {
            // Creating the tracker here lets the key be set before onCreate; onCreate then reuses
            // this tracker instead of making another.
            armediaMotionTracker=new ARMediaMotionTracker(this);
            armediaMotionTracker.setInitMotionListener(this);
        }
        
        applicationKey=key;
        armediaMotionTracker.setKey(applicationKey);
    }
    
    
    public String getApplicationKey() {
        return applicationKey;
    }
    
    
    public void setARView(ViewGroup v) {
        arView=v;
    }
    
    
    public ViewGroup getARView() {
        return arView;
    }
    
    
    /*-------------------------------------------------------------*/
    /*       MEMBER FUNCTIONS AND PROPERTIES FOR ANDROID'S         */
    /*                LIFECICLE MANAGEMENT                        */
    /*-------------------------------------------------------------*/
    
    // Called when the activity is first created.
    @Override 
    protected void onCreate(Bundle savedInstanceState) {
        
        // Create the viewer on the C++ side
        nativeCreateViewer();
        
        // The native viewer is created before super.onCreate runs.
        super.onCreate(savedInstanceState);
        
        // Android requires window features to be requested before content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // needed when loading bitmap resource with transparency
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        // Request fullscreen mode
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        // Created before enableMotion and before any spot can be added.
        objects=new Vector<ARObject>();
        
        // Init the Tracker
        if (armediaMotionTracker==null) {
            armediaMotionTracker=new ARMediaMotionTracker(this);
            armediaMotionTracker.setInitMotionListener(this);
        }
        
        // Sixteen entries, matching the 4x4 pose filled by getPose.
        rotate_matrix=new double[16];
        
        // Configure the Activity Indicator
        activityIndicator = new ProgressBar(this);
        activityIndicator.setIndeterminate(true);
        // Hidden until onStart decides from showActivityIndicatorWhenBusy.
        activityIndicator.setVisibility(View.GONE);
        
        // Enable motion by default
        enableMotion(true);
        
        // AR Media Actions Manager
        actions_manager=ARMediaActionsManager.getInstance();
        
        
    }
    
    
    @Override
    protected void onStart() {
        super.onStart();
        
        // The renderer, the views and the motion tracker are set up on the first start only; a
        // restart reuses them.
        if (glView!=null)
            return;
        
        // Init the OpenGL renderer
        ar_renderer=new ARMediaOpenGLRenderer(this);
        
        // Create the GLSurfaceView
        glView=new GLSurfaceView(this);
        // Requests an OpenGL ES 3 context.
        glView.setEGLContextClientVersion(3);
        
        // Keeps the EGL context across glView.onPause where the device allows it, so GL resources
        // need not be rebuilt on resume.
        glView.setPreserveEGLContextOnPause(true);
        // Eight bits each for red, green, blue and alpha, a 16-bit depth buffer and no stencil
        // buffer.
        glView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        glView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        glView.setRenderer(ar_renderer);
        // Layers this GL surface as a media overlay so it is stacked above the window's ordinary
        // media surface.
        glView.setZOrderMediaOverlay(true);
        
        
        int matchParent=ViewGroup.LayoutParams.MATCH_PARENT;
        int wrap_content=ViewGroup.LayoutParams.WRAP_CONTENT;
        
        ViewGroup.LayoutParams glParams = new ViewGroup.LayoutParams(matchParent, matchParent);
        ViewGroup.LayoutParams activityParams = new ViewGroup.LayoutParams(wrap_content, wrap_content);
        // Index 0 puts the GL view first, so the indicator at index 1 is drawn over it.
        if (arView!=null) {
            
            // Clear subviews
            arView.removeAllViews();
            
            // Add the glView
            arView.addView(glView, 0, glParams);
            
            // Add the activity indicator
            arView.addView(activityIndicator, 1, activityParams);
        }
        else {
            // Fallback container is the window's standard content view.
            ViewGroup layout = (ViewGroup)getWindow().getDecorView().findViewById(android.R.id.content);
            layout.addView(glView, 0, glParams);
            layout.addView(activityIndicator, 1, activityParams);
        }
        
        Display display = getWindowManager().getDefaultDisplay();
        
        // Retrieve size
        Point size  = new Point();
        // getRealSize gives the full display, system bars included; the renderer's later
        // surfaceChanged reports the actual surface size.
        display.getRealSize(size);
        
        nativeSurfaceChanged(size.x, size.y);
        
        if (showActivityIndicatorWhenBusy==true) {
            activityIndicator.setVisibility(View.VISIBLE);
        }
        // The result is delivered through trackerInitializationCompleted.
        armediaMotionTracker.initTracker();
        
        
    }
    
    @Override 
    protected void onPause() {
        super.onPause();
        
        // Only the tracker stop depends on motionEnabled; the glView check below is a separate
        // statement and runs on every pause.
        if (motionEnabled==true)
            if (armediaMotionTracker!=null)
                armediaMotionTracker.stopTracker();
            
            if (glView!=null)
                glView.onPause();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        // As in onPause, only the tracker start depends on motionEnabled; glView.onResume runs on
        // every resume.
        if (motionEnabled==true)
            if (armediaMotionTracker!=null)
                armediaMotionTracker.startTracker();
            
            if (glView!=null)
                glView.onResume();
    }
    
    @Override
    public void onStop() {
        super.onStop();
    }
    
    @Override
    public void onDestroy() {
        // The native viewer is destroyed, then native nodes, then the tracker is stopped and
        // cleaned up.
        super.onDestroy();
        
        // Destroy the Viewer instance
        nativeDestroyViewer();
        
        // Destroy all opengl nodes
        nativeDestroy(); 
        
        // Destroy the AR Media Tracker
        if (armediaMotionTracker!=null) {
            armediaMotionTracker.stopTracker();
            armediaMotionTracker.cleanupTracker();
        }
        
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
        change_config_called=true;
    }
    
    @Override
    public void surfaceCreated() {
        
        nativeSurfaceCreated();
    }
    
    @Override 
    public void surfaceChanged(int width, int height) {
        
        // Forwards the surface size to native code and clears the configuration-change flag.
        nativeSurfaceChanged(width, height);
        
        if (change_config_called==true)
            change_config_called=false;

    }
    
    @Override
    public void initAREnvironment() {
        // Applies the current display rotation to the frame and re-adjusts billboards.
        rotateGLFrame();
    }
    
    
    @Override
    public void trackerInitializationCompleted(boolean result, ARMediaMotionTracker t) {
        
        // Which branch runs depends on result. View changes go through runOnUiThread, so they run
        // on the UI thread whichever thread calls this.
        if (result) {
            runOnUiThread(new Runnable() {
                
                @Override
                public void run() {
                    if (showActivityIndicatorWhenBusy==true) {
                        if (activityIndicator!=null) {
                            activityIndicator.setVisibility(View.GONE);
                        }
                    }
                }
            });
            
            // Start the tracker
            armediaMotionTracker.startTracker();
            
            // Enable motion
            enableMotion(true);
        }
        else {
            runOnUiThread(new Runnable() {
                
                @Override
                public void run() {
                    if (showActivityIndicatorWhenBusy==true) {
                        if (activityIndicator!=null) {
                            activityIndicator.setVisibility(View.GONE);
                        }
                    }
                    // The Close button's listener does nothing, so the button only dismisses the
                    // dialog, which AlertDialog does by default.
                    AlertDialog.Builder builder = new AlertDialog.Builder(ARMediaVRPanoramaActivity.this);
                    builder.setTitle("Initialization failed");
                    builder.setMessage("Could not init the tracker.");
                    
                    builder.setNeutralButton("Close", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        
                    }
                    });
                    
                    // Create the AlertDialog object and show it
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }
            });
        }
        
        // Called on the caller's thread in both branches, possibly before the posted UI work has
        // run.
        if (listener_tracking!=null)
            listener_tracking.trackingInitializedWithStatus(result);
    }
    
    /**
     * The frame angle depends only on display rotation: 0 gives 0, 90 gives -90, 180 gives 180 and
     * 270 gives 90, and each orientation branch passes the same value.
     */
    private void rotateGLFrame() {
        
        // Check the interface orientation and rotate the frame accordingly
        int orientation = getResources().getConfiguration().orientation;
        int rotation=getWindowManager().getDefaultDisplay().getRotation();
        
        if (rotation==Surface.ROTATION_0) {
            if (orientation==Configuration.ORIENTATION_LANDSCAPE)
                nativeRotateFrame(0);
            else
            nativeRotateFrame(0);
        }
        else if (rotation==Surface.ROTATION_90) {
            if (orientation==Configuration.ORIENTATION_PORTRAIT)
                nativeRotateFrame(-90);
            else
            nativeRotateFrame(-90);
        }
        else if (rotation==Surface.ROTATION_180) {
            if (orientation==Configuration.ORIENTATION_LANDSCAPE)
                nativeRotateFrame(180);
            else
            nativeRotateFrame(180);
        }
        else if (rotation==Surface.ROTATION_270) {
            if (orientation==Configuration.ORIENTATION_PORTRAIT) 
                nativeRotateFrame(90);
            else
            nativeRotateFrame(90);
        }
        
        // Update billboard based on the interface orientation
        System.out.println("INTERFACE ORIENTATION: "+objects.size());
        // Every top-level object, spots included, gets its billboard adjusted with -1.
        for (ARObject o : objects)
            o.adjustBillboardForOrientation(-1);
        
    }
    
    
    /**
     * Picks natively at the screen point and maps the returned ID back to an object; -1 means
     * nothing was hit.
     */
    public void pickObjectFromScreenLocation(Point location) {
        
        nativePickObjectFromScreenLocation(location.x, location.y);
        int pick=nativeGetPickedObjectID();
        
        // Search for the picked object
        if (pick!=-1) {
            for (ARObject o : objects) {
                // Each top-level object's subtree is searched in list order, and the first match
                // ends the loop; a match that is disabled is cleared to null.
                pickedObject = o.searchForObjectWithObjectId(pick);
                if (pickedObject!=null) {
                    
                    if (pickedObject.enabled==false)
                        pickedObject=null;
                    
                    break;
                }
            }
        }
        else {
            // When native code reports a hit but objects is empty, the loop never runs and the
            // previous pick stays.
            pickedObject=null;
        }
        
    }
    
    
    /*----------------------------------------------------------------------*/
    /*  Native code which will call into our engines for real work  */
    /*----------------------------------------------------------------------*/
    //
    // Our own native functions, implemented inside our JNI layer.
    //
    private static native void nativeCreateViewer();
    private static native void nativeDestroyViewer();
    
    /**
     * Returns whether native code accepted the object, which decides whether Java lists it.
     */
    private static native boolean nativeAddObject(final int objectId);
    private static native void nativeRemoveObject(final int objectId);
    private static native void nativeFitViewToObjects();
    
    private static native void nativeSetPanorama(String filename);
    private static native void nativeSetCameraFOV(float fov);
    private static native void nativeResetCameraFOV();
    private static native void nativeFlipHorizontal(boolean horizontally);
    private static native void nativeFlipVertical(boolean vertically);
    private static native void nativeSetOffsetAngle(float angle);
    
    private static native void nativeRotateFrame(int angle);
    private static native void nativeSurfaceCreated();
    private static native void nativeSurfaceChanged(int width, int height);
    private static native void nativeDestroy();
    private static native void nativeDrawFrame(double rotate_matrix[]);
    
    private static native void nativeSetupForMotion(boolean enable);
    private static native void nativeSetMotionCameraPosition(float x, float y, float z, boolean update);
    private static native void nativeRefreshCamera(boolean flush);
    
    private static native void nativePickObjectFromScreenLocation(float x, float y);
    private static native int nativeGetPickedObjectID();
    
    // This defines the library "libarmedia" which our Android NDK
    // module will build
    // The runtime will look for libarmedia.so
    static 
    {
        // Runs once when the class is initialized, before any native method, including
        // nativeCreateViewer, can be called.
        System.loadLibrary("armedia");
    }
    
    /**
     * The gesture and scale callbacks here consume nothing: each boolean one returns false and the
     * void ones do nothing.
     */
    @Override
    public boolean onDown(MotionEvent arg0) {
        return false;
    }
    
    
    @Override
    public boolean onFling(MotionEvent arg0, MotionEvent arg1, float arg2, float arg3) {
        return false;
    }
    
    @Override
    public void onLongPress(MotionEvent arg0) {
        
    }
    
    @Override
    public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2, float arg3) {
        return false;
    }
    
    @Override
    public void onShowPress(MotionEvent arg0) {
        
    }
    
    @Override
    public boolean onSingleTapUp(MotionEvent arg0) {
        return false;
    }
    
    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        return false;
    }
    
    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return false;
    }
    
    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        
    }
    
    
}
