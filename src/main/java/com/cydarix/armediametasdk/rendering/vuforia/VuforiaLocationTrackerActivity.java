package com.cydarix.armediametasdk.rendering.vuforia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.location.Location;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.cydarix.armediametasdk.math.Quaternion;
import com.cydarix.armediametasdk.math.Vector3;
import com.cydarix.armediametasdk.math.Vector3f;
import com.cydarix.armediametasdk.math.Vector4f;
import com.cydarix.armediametasdk.rendering.core.ARMediaActionsManager;
import com.cydarix.armediametasdk.rendering.core.ARObject;
import com.cydarix.armediametasdk.rendering.core.IARMediaEventSourceListener;
import com.cydarix.armediametasdk.rendering.core.IARMediaRenderingListener;
import com.cydarix.armediametasdk.rendering.vuforia.listener.IVuforiaLocationListener;
import com.cydarix.armediametasdk.rendering.vuforia.listener.IVuforiaOpenGLRendererListener;
import com.cydarix.armediametasdk.rendering.vuforia.renderer.VuforiaOpenGLRenderer;
import com.cydarix.armediametasdk.rendering.vuforia.renderer.VuforiaOpenGLSurface;
import com.cydarix.armediametasdk.tracking.ARMediaLocationTracker;
import com.cydarix.armediametasdk.tracking.IARMediaLocationTrackerListener;
import com.cydarix.armediametasdk.tracking.IARMediaLocationTrackerLoopListener;

import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

/**
 * AR Media Tracker Activity class.
 * <p/>
 * A class supporting the activity of the AR Media tracker framework.
 */
public class VuforiaLocationTrackerActivity extends IVuforiaOpenGLRendererListener implements IARMediaLocationTrackerListener, IARMediaLocationTrackerLoopListener, IARMediaEventSourceListener, android.view.GestureDetector.OnGestureListener, ScaleGestureDetector.OnScaleGestureListener {

    int mCurrentCamera = CAMERA_DIRECTION_DEFAULT;
    protected static final String TAG = "VUFORIA_LOCATION";
    private static final int APPSTATUS_UNINITED = -1;
    private static final int APPSTATUS_INIT_APP = 0;
    private static final int APPSTATUS_INIT_VUFORIA = 1;
    private static final int APPSTATUS_INIT_TRACKER = 2;
    private static final int APPSTATUS_INIT_APP_AR = 3;
    private static final int APPSTATUS_LOAD_TRACKER = 4;
    private static final int APPSTATUS_INITED = 5;
    private static final int APPSTATUS_CAMERA_STOPPED = 6;
    private static final int APPSTATUS_CAMERA_RUNNING = 7;
    private static final int INVALID_SCREEN_ROTATION = -1;

    private int mAppStatus = APPSTATUS_UNINITED;
    private int mLastScreenRotation = INVALID_SCREEN_ROTATION;
    private int mVuforiaFlags = 0;

    /*!
     * @property ar_renderer:VuforiaOpenGLRenderer
     * @abstract The renderer for the engine.
     */
    private VuforiaOpenGLRenderer ar_renderer = null;

    /*!
     * @property applicationKey:String
     * @abstract The application key.
     */
    private String applicationKey;

    /*!
     * @property thirdPartyApplicationKey:String
     * @abstract The third party application key.
     */
    private String thirdPartyApplicationKey;


    /*!
     * @property renderingView:ViewGroup
     * @dicussion A concrete sub-class of a ViewGroup where the render will be shown.
     */
    private ViewGroup renderingView;

    /*!
     * @property glView:GLSurfaceView
     * @dicussion The OpenGL surface view.
     */
    private GLSurfaceView glView;

    /*!
     * @property activityIndicator:ProgressBar
     * @dicussion Shows an animating activity indicator.
     */
    private ProgressBar activityIndicator;


    private void initApplication() {
        storeScreenDimensions();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void storeScreenDimensions() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getRealSize(size);
        int screenWidth = size.x;
        int screenHeight = size.y;
    }

    private void initApplicationAR() {
        if (showActivityIndicatorWhenBusy == true) activityIndicator.setVisibility(View.VISIBLE);

        // After a delay, start initializing the tracker if it isn't ready yet
        Handler handler = new Handler();
        // The Handler posts to the looper of the calling thread. If the tracker is still not ready
        // 5000 ms later, its initialization is started.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (armediaLocationTracker.isReady() == false) {
                    armediaLocationTracker.initTracker();
                }
            }
        }, 5000);
    }

    /*!
     * @property listener_rendering:IARMediaRenderingListener
     * @abstract The rendering listener.
     */
    private IARMediaRenderingListener listener_rendering = null;

    /*!
     * @method setRenderingListener
     * @abstract Sets the rendering listener.
     * @param listener:IARMediaRenderingListener The instance of the listener to receive notifications.
     */
    public void setRenderingListener(IARMediaRenderingListener listener) {
        listener_rendering = listener;
    }

    /*!
     * @property listener_tracking:IVuforiaLocationListener
     * @abstract The tarcking listener.
     */
    private IVuforiaLocationListener listener_tracking = null;

    /*!
     * @method setTrackingListener
     * @abstract Sets the tracking listener.
     * @param listener:IVuforiaLocationListener The instance of the listener to receive notifications.
     */
    public void setTrackingListener(IVuforiaLocationListener listener) {
        listener_tracking = listener;
    }


    /*!
     * @property showActivityIndicatorWhenBusy:Boolean
     * @discussion Shows an activity indicator wheel when initializing the tracker.
     */
    private boolean showActivityIndicatorWhenBusy = false;

    /*!
     * @method mustShowActivityIndicatorWhenBusy
     * @abstract Sets whether an activity indicator is shown while the tracker initializes.
     * @param show:Boolean Changes the status.
     */
    public void mustShowActivityIndicatorWhenBusy(boolean show) {
        showActivityIndicatorWhenBusy = show;
    }

    /*!
     * @property objects:Vector<ARObject>
     * @abstract The list of objects tracked by the tracker.
     */
    private Vector<ARObject> objects;

    /*!
     * @method getObjects:Vector<ARObject>
     * @return A list of ARObject managed by the tracker.
     */
    public Vector<ARObject> getObjects() {
        return objects;
    }

    private ARObject pickedObject = null;
    private Location current_location;
    private Map<String, Vector<ARObject>> targets_objects;
    private HashMap<String, Location> targets_locations;
    private HashMap<String, Float> targets_distances;
    private HashMap<String, Float> closestLocations;
    private HashMap<String, Boolean> targets_enables;
    private final Object mShutdownLock = new Object();


    /*!
     * @property armediaLocationTracker:ARMediaLocationTracker
     * @abstract The location tracker.
     */
    protected ARMediaLocationTracker armediaLocationTracker;

    /*!
     * @property rotation_matrix:Double[]
     * @abstract A matrix.
     */
    private double[] rotation_matrix;

    /*!
     * @property proj_matrix:Double[]
     * @abstract A matrix.
     */
    private double[] proj_matrix;

    /*!
     * @property screenshot:Bitmap
     * @abstract The last screenshot.
     */
    private Bitmap screenshot = null;

    /*!
     * @method getScreenshot
     * @return The last screenshot.
     */
    public Bitmap getScreenshot() {
        return screenshot;
    }

    /*!
     * @method setApplicationKey:String
     * @abstract Sets the application key.
     * @param key:String The application key.
     */
    public void setApplicationKey(String key) {
        // The key is kept in Java and also passed to native code at once.
        applicationKey = key;
        nativeSetApplicationKey(key);
    }

    /*!
     * @method setThirdPartyApplicationKey:String
     * @abstract Sets the third party application key.
     * @param key:String The third party application key.
     */
    public void setThirdPartyApplicationKey(String key) {
        thirdPartyApplicationKey = key;
        nativeSetThirdPartyApplicationKey(key);
    }

    public String getApplicationKey() {
        return applicationKey;
    }

    public String getThirdPartyApplicationKey() {
        return thirdPartyApplicationKey;
    }

    /*!
     * @method setARView:ViewGroup
     * @abstract Sets the ViewGroup where the render will be shown.
     * @param view:ViewGroup The view.
     */
    public void setARView(ViewGroup view) {
        renderingView = view;
    }

    public ViewGroup getARView() {
        return renderingView;
    }

    /*!
     * @method takeScreenshot
     * @abstract Facility method that takes a screenshot of the rendered scene.
     */
    public void takeScreenshot() {
        ar_renderer.takeScreenshot();
    }

    /*!
     * @method takeScreenshot:GL10,Int,Int
     * @abstract Facility method that takes a screenshot of the rendered scene.
     * @param gl:GL10 the GL interface handle.
     * @param width:Int the width of the rendered scene.
     * @param height:Int the height of the rendered scene.
     */
    @Override
    public final void takeScreenshot(GL10 gl, int width, int height) {
        // Reads the framebuffer into an int array of width * height pixels, flips it, swaps
        // channels, then stores the result as the last screenshot.
        int screenshotSize = width * height;
        final int[] pixelArray = new int[screenshotSize];
        final int[] flippedArray = new int[screenshotSize];
        int offsetT;
        int offsetB;
        int texturePixel;
        int blue;
        int red;

        IntBuffer buffer = IntBuffer.wrap(pixelArray);
        buffer.position(0);

        try {
            gl.glReadPixels(0, 0, width, height, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, buffer);

            // flip vertically and swap the red and blue channels
            for (int i = 0; i < height; i++) {
                offsetT = i * width;
                // GL rows start at the bottom-left and Bitmap rows at the top-left, so source row
                // i goes to row height - i - 1. With height 4, row 0 lands in row 3.
                offsetB = (height - i - 1) * width;

                for (int j = 0; j < width; j++) {
                    texturePixel = pixelArray[offsetT + j];
                    blue = (texturePixel >> 16) & 0xff;
                    red = (texturePixel << 16) & 0x00ff0000;
                    // Swaps bits 0-7 with bits 16-23 and keeps alpha and green in place. For
                    // example, 0x11223344 becomes 0x11443322: blue = 0x22, red = 0x00440000, kept
                    // = 0x11003300. This turns the RGBA bytes read by GL into the ARGB_8888 order
                    // that Bitmap.createBitmap expects.
                    flippedArray[offsetB + j] = (texturePixel & 0xff00ff00) | red | blue;
                }
            }
        } catch (Exception e) {
            // If the read or conversion throws, the previous screenshot is kept and the rendering
            // listener is not notified.
            return;
        }

        screenshot = Bitmap.createBitmap(flippedArray, width, height, Bitmap.Config.ARGB_8888);

        // The listener is told only after the screenshot field holds the new bitmap, so
        // getScreenshot inside screenshotReady returns it.
        if (listener_rendering != null) {
            listener_rendering.screenshotReady();
        }
    }

    /*!
     * @method pickObjectFromScreenLocation:Point
     * @abstract Picks/deselect an object in the space.
     * @discussion Stores the object picked out in the space, if any. Otherwise the picked object is null.
     * @param point:Point The screen location.
     */
    public void pickObjectFromScreenLocation(Point point) {
        int picked_object_id = 0;

        nativePickObjectFromScreenLocation(point.x, point.y);

        picked_object_id = nativeGetPickedObjectID();

        // A picked ID of -1 means nothing was hit under the point.
        if (picked_object_id != -1) {
            for (ARObject object : objects) {
                // Stops at the first object whose search returns a match. If none matches,
                // pickedObject is left null by the last search. With an empty list it keeps its
                // previous value.
                if ((pickedObject = object.searchForObjectWithObjectId(picked_object_id)) != null) {
                    return;
                }
            }
        } else {
            pickedObject = null;
        }
    }

    /*!
     * @method getPickedObject
     * @return The last picked object, if any.
     */
    public ARObject getPickedObject() {
        return pickedObject;
    }

    /*!
     * @method updateLocations
     * @abstract Updates the locations.
     */
    protected void updateLocations() {
        double latitude = 0.0f;
        double longitude = 0.0f;
        double altitude = 0.0f;

        // Nothing is updated until the tracker exists, the maps exist and a first location fix has
        // arrived.
        if (armediaLocationTracker == null) return;

        if (targets_locations == null) return;

        if (current_location == null) return;

        latitude = current_location.getLatitude();
        longitude = current_location.getLongitude();
        altitude = current_location.getAltitude();

        nativeUpdateLocations(latitude, longitude, altitude);

        // After the current position is pushed to native code, the distance is recomputed for
        // every registered location.
        for (String name : targets_locations.keySet()) {
            updateLocationWithName(name);
        }

        closestLocations = sortHashMapByValuesD(new HashMap<String, Float>(targets_distances));
    }

    /*!
     * @method sortHashMapByValuesD:HashMap<String,Float>
     * @abstract Sort a HashMap.
     * @param hashmap:HashMap<String,Float> the HashMap to sort.
     */
    private HashMap<String, Float> sortHashMapByValuesD(HashMap<String, Float> hashmap) {
        // Entries are removed from the argument map as they are matched, so the caller's map ends
        // up emptied.
        List<String> mapKeys = new ArrayList<String>(hashmap.keySet());
        List<Float> mapValues = new ArrayList<Float>(hashmap.values());
        Collections.sort(mapValues);
        Collections.sort(mapKeys);

        HashMap<String, Float> sortedMap = new LinkedHashMap<String, Float>();

        Iterator<Float> valueIt = mapValues.iterator();
        while (valueIt.hasNext()) {
            float val = valueIt.next();
            Iterator<String> keyIt = mapKeys.iterator();
            while (keyIt.hasNext()) {
                String key = keyIt.next();
                if (hashmap.get(key).toString().equals(val + "")) {
                    hashmap.remove(key);
                    mapKeys.remove(key);
                    sortedMap.put(key, val);
                    break;
                }
            }
        }
        return sortedMap;
    }

    /*!
     * @method updateLocationWithName:String
     * @abstract Updates a location in the memory.
     * @param name:String the name of the location.
     */
    public void updateLocationWithName(String name) {
        double latitude = 0.0;
        double longitude = 0.0;
        double altitude = 0.0;
        double targetLatitude = 0.0;
        double targetLongitude = 0.0;
        double targetAltitude = 0.0;
        Location location;
        float distance = -1.0f;

        // The name must have been added first, because a missing enable entry cannot be unboxed.
        // Disabled locations keep their last stored distance.
        if (targets_enables.get(name) == false) {
            return;
        }

        location = targets_locations.get(name);

        if (location == null) {
            return;
        }

        latitude = current_location.getLatitude();
        longitude = current_location.getLongitude();
        altitude = current_location.getAltitude();

        targetLatitude = location.getLatitude();
        targetLongitude = location.getLongitude();
        targetAltitude = location.getAltitude();

        // The distance returned by native code is stored under the location name.
        distance = nativeUpdateLocationWithName(name, latitude, longitude, altitude, targetLatitude, targetLongitude, targetAltitude);

        targets_distances.put(name, distance);
    }

    /*!
     * @method addLocationWithName:String,Location
     * @abstract Adds a location to the memory.
     * @param name:String the name of the location.
     */
    public void addLocationWithName(String name, Location location) {
        if (targets_locations == null) {
            Log.i("WARNING", "locations data structures not init yet.");

            return;
        }

        // The native call is made even when the name is already present. The Java maps then keep
        // the first location given for that name.
        nativeAddLocationWithName(name);

        // check key
        if (targets_locations.containsKey(name)) {
            return;
        }

        // A new location starts enabled, with an empty object list.
        targets_enables.put(name, true);
        targets_locations.put(name, location);

        targets_objects.put(name, new Vector<ARObject>());
    }

    /*!
     * @method getObjectsForLocationWithName:String
     * @abstract Returns the list of ARObject attached to a particular location target.
     * @param name:String the name of the location.
     */
    public Vector<ARObject> getObjectsForLocationWithName(String name) {
        return targets_objects.get(name);
    }

    void setEnable(boolean enable) {
        nativeSetEnable(enable);
    }

    /*!
     * @method setEnableAllObjects:Boolean
     * @abstract Sets the enable state of all ARObject.
     * @param enable:Boolean Changes the status.
     */
    public void setEnableAllObjects(boolean enable) {
        for (ARObject object : objects) {
            object.setEnabled(enable);
        }
    }

    /*!
     * @method setEnableAllObjectsForLocationWithName:Boolean,String
     * @abstract Enables all the ARObject for a location tarrget.
     * @param enable:Boolean Changes the status.
     * @param name:String The name of the location.
     */
    public void setEnableAllObjectsForLocationWithName(boolean enable, String name) {
        Vector<ARObject> objects;

        // The name must be registered, or iterating its list throws.
        objects = targets_objects.get(name);

        for (ARObject object : objects) {
            object.enabled = enable;
        }
    }

    /*!
     * @method setEnableForAllLocations:Boolean
     * @abstract Enables all the location targets.
     * @param enable:Boolean Changes the status.
     */
    public void setEnableForAllLocations(boolean enable) {
        for (String name : targets_locations.keySet()) {
            setEnableForLocationWithName(enable, name);
        }
    }

    /*!
     * @method setEnableForLocationWithName:Boolean,String
     * @abstract Enables a location target.
     * @param enable:Boolean Changes the status.
     * @param name:String The name of the location.
     */
    public void setEnableForLocationWithName(boolean enable, String name) {
        // Only the Java flag changes. It takes effect at the next distance update.
        targets_enables.put(name, enable);
    }

    /*!
     * @method updateLocationWithNameWithLocation:String,Location
     * @abstract Updates a location in the memory.
     * @param name:String the name of the location.
     * @param location:Location the location.
     */
    public void updateLocationWithNameWithLocation(String name, Location location) {
        if (targets_locations.get(name) == null) {
            return;
        }

        targets_locations.put(name, location);

        updateLocations();
    }

    /**
     * The name must be registered, since its object list is iterated. Objects are detached first,
     * then the native location is removed, then the Java entries. The enable flag for the name is
     * kept.
     */
    public void removeLocationWithName(String name) {
        // remove objects for location (from a copy, since each removal edits the list)
        for (ARObject object : new Vector<ARObject>(targets_objects.get(name))) {
            removeObjectFromLocationWithName(object, name);
        }

        // remove location
        nativeRemoveLocationWithName(name);

        // remove data structures
        targets_objects.remove(name);
        targets_locations.remove(name);
        targets_distances.remove(name);

        updateLocations();
    }

    /*!
     * @method getLocationNameWithAttachedObject:ARObject
     * @abstract Returns the name of a location given a particular ARObject.
     * @param object:ARObject The object.
     */
    @SuppressWarnings("Convert2streamapi")
    private String getLocationNameWithAttachedObject(ARObject object) {
        for (String name : targets_objects.keySet()) {
            if (targets_objects.get(name).contains(object)) {
                return name;
            }
        }

        return null;
    }

    /*!
     * @method addObjectToLocationWithName:ARObject,String
     * @abstract Adds an ARObject to a location.
     * @param object:ARObject
     * @param name:String
     */
    public void addObjectToLocationWithName(ARObject object, String name) {
        boolean result = false;

        if (object == null) {
            return;
        }

        // Does nothing until at least one location has been added.
        if (targets_objects == null || targets_objects.isEmpty()) {
            return;
        }

        // check key
        Vector<ARObject> objects = targets_objects.get(name);

        if (objects != null && !objects.isEmpty()) {
            if (objects.contains(object)) {
                Log.i("WARNING", "object already added to specified location target (won't add again).");

                return;
            }
        }

        result = nativeAddObjectToLocationWithName(object.getObjectIdentifier(), name);

        if (result == true) {
            // On native success, the location's list is replaced, so each location holds only the
            // most recently added object. The object is added to the global list only once.
            targets_objects.get(name).clear();
            targets_objects.get(name).add(object);

            if (!this.objects.contains(object)) {
                this.objects.add(object);
            }
        }
    }

    /*!
     * @method removeObjectFromLocationWithName:ARObject,String
     * @abstract Removes an ARObject from a location.
     * @param object:ARObject The object to be removed.
     * @param name:String The name of the location the object must be removed from.
     */
    public void removeObjectFromLocationWithName(ARObject object, String name) {
        boolean result;
        boolean not_found_elsewhere = true;

        if (object == null) {
            return;
        }

        result = nativeRemoveObjectFromLocationWithName(object.getObjectIdentifier(), name);

        if (result == true) {
            targets_objects.get(name).remove(object);

            // check if object found in any other targets
            for (Vector<ARObject> objects : targets_objects.values()) {
                if (objects.contains(object)) {
                    not_found_elsewhere = false;

                    break;
                }
            }

            // The object leaves the global list only when no location list still contains it.
            if (not_found_elsewhere == true) {
                objects.remove(object);
            }
        }
    }

    /*!
     * @method getObjectsForKeyframe:String
     * @abstract Returns the list of ARObject attached to a particular keyframe file.
     * @param keyframe:String the file name of the keyframe.
     */
    public Vector<ARObject> getObjectsForKeyframe(String keyframe) {
        // Keyframe objects are looked up by file name, using the same map as location names.
        return targets_objects.get(lastPathComponent(keyframe));
    }

    /*!
     * @method lastPathComponent:String
     * @abstract Returns the last path component of a path.
     * @param path:String The path to process.
     */
    public String lastPathComponent(String path) {
        String[] components;

        // "a/b/c.dat" gives "c.dat", and a path with no slash is returned whole. Trailing empty
        // parts are dropped, so "a/b/" gives "b". A path made only of slashes splits into an empty
        // array and throws.
        components = path.split("/");

        return components[components.length - 1];
    }

    /*!
     * @method setCameraNearAndFar:Float,Float
     * @abstract Sets the near and far planes of the camera.
     * @param near:Float The near plane.
     * @param far:Float The far plane.
     */
    public void setCameraNearAndFar(float near, float far) {
        nativeSetCameraNearAndFar(near, far);
    }


    //////////////////////////////////////////////////////////////////////////////
    // NATIVE METHODS
    //////////////////////////////////////////////////////////////////////////////

    /**
     * Load the Vuforia and armedia native libraries.
     */

    static {
        // Loaded when the class initializes, before any native method can run. Vuforia is loaded
        // first.
        System.loadLibrary("Vuforia");
        System.loadLibrary("armedia");
    }

    protected static native boolean nativeRemoveObjectFromLocationWithName(int object_id, String name);

    protected static native void nativeAddLocationWithName(String name);

    protected static native void nativeRemoveLocationWithName(String name);

    protected static native boolean nativeAddObjectToLocationWithName(int objectIdentifier, String name);

    private static native void nativeCreateViewer();

    private static native void nativeDestroy();

    private static native void nativeDestroyViewer();

    private static native void nativeShowModel(double[] matrix);

    private static native void nativeHideModel();

    private static native void nativeSetupProjectionMatrix();

    protected static native void nativeUpdateLocations(double latitude, double longitude, double altitude);

    static native void nativeStartCamera();

    static native void nativeStopCamera();

    private static native void nativeRotateFrame(int rotation);

    private static native void nativeSurfaceCreated();

    private static native void nativeSurfaceChanged(int w, int h);

    private static native void nativeUpdate();

    private static native void nativePause();

    private static native void nativeResume();

    protected static native float nativeUpdateLocationWithName(String name, double latitude, double longitude, double altitude, double target_latitude, double target_longitude, double target_altitude);

    private static native void nativeSetCameraNearAndFar(float near, float far);

    private static native int nativeInitTracker();

    static native void nativeResumeTracker();

    static native void nativePauseTracker();

    private static native void nativeSetApplicationKey(String key);

    private static native void nativeSetThirdPartyApplicationKey(String key);

    private static native int nativeGetPickedObjectID();

    private static native void nativePickObjectFromScreenLocation(float x, float y);

    private static native void nativeSetEnable(boolean enable);

    private static native void nativeSetEnableForLocationWithName(boolean enable, String name);

    private native int nativeInitVuforia();

    private native void nativeDeinitVuforia();

    private native void nativePauseVuforia();

    private native void nativeResumeVuforia();

    private native void nativeSetInitParametersVuforia(Activity activity, int vuforiaFlags);

    private native void nativeSetAllowedFusionProvidersVuforia(int newAllowedFusionProviders);

    private native boolean nativePrepareVuforia();

    public native void nativeOnVuforiaInitialized();

    private native boolean nativeIsInitVuforia();

    private static native boolean nativeStopVuforia();

    //////////////////////////////////////////////////////////////////////////////
    // END NATIVE METHODS
    //////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The native viewer is created before super.onCreate, and the maps are created right after
        // it. Methods that use the maps fail before this point unless they check for null.
        nativeCreateViewer();

        super.onCreate(savedInstanceState);

        objects = new Vector<ARObject>();
        targets_objects = new HashMap<String, Vector<ARObject>>();
        targets_locations = new HashMap<String, Location>();
        targets_distances = new HashMap<String, Float>();
        closestLocations = new HashMap<String, Float>();
        targets_enables = new HashMap<String, Boolean>();

        armediaLocationTracker = new ARMediaLocationTracker(this);
        armediaLocationTracker.setKey(applicationKey);
        armediaLocationTracker.setInitLocationListener(this);

        rotation_matrix = new double[16];
        proj_matrix = new double[16];

        activityIndicator = new ProgressBar(this);
        activityIndicator.setIndeterminate(true);
        activityIndicator.setVisibility(View.GONE);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getRealSize(size);

        // Native code gets the full physical display size before any surface exists.
        // surfaceChanged later passes the real surface size.
        nativeSurfaceChanged(size.x, size.y);

        actions_manager = ARMediaActionsManager.getInstance();
    }

    private boolean first_start = true;

    @Override
    protected void onStart() {
        super.onStart();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        try {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // first_start is cleared in onPause and onStop, so the GL view and renderer are built and
        // the state machine is started only on the first onStart of this instance.
        if (first_start == true) {
            mVuforiaFlags = 8;
            mCurrentCamera = CAMERA_DIRECTION_BACK;

            // Starts the startup chain, which continues asynchronously through InitVuforiaTask.
            updateApplicationStatus(APPSTATUS_INIT_APP);

            actions_manager = ARMediaActionsManager.getInstance();

            // OpenGL view:
            VuforiaOpenGLSurface armediaOpenGLSurface = new VuforiaOpenGLSurface(this, this);

            // render:
            ar_renderer = new VuforiaOpenGLRenderer(this);

            glView =
                    new GLSurfaceView(this);
            // Requests an OpenGL ES 3 context with 8 bits per RGBA channel, a 16-bit depth buffer
            // and no stencil buffer. The surface is translucent and placed in the media-overlay
            // layer.
            glView.setEGLContextClientVersion(3);
            glView.setPreserveEGLContextOnPause(true);
            glView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
            glView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
            glView.setRenderer(ar_renderer);
            glView.setZOrderMediaOverlay(true);

            // With a rendering view set, all of its children are removed first, so the surface is
            // child 0, as the APPSTATUS_INITED step assumes. Without one, the surface goes into
            // the window content view.
            if (renderingView != null) {
                renderingView.removeAllViews();
                renderingView.addView(armediaOpenGLSurface, 0, new ViewGroup.LayoutParams(1, 1));
            } else {
                ViewGroup content = (ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content);
                content.addView(armediaOpenGLSurface, 0, new ViewGroup.LayoutParams(1, 1));
            }
        }

        gd = new GestureDetector(this, this);
        sgd = new ScaleGestureDetector(this, this);
    }


    public void setTouchEvent(MotionEvent event) {
        // Multi-touch events go only to the scale detector, and single-touch events only to the
        // gesture detector. Both detectors are created in onStart, so this must not be called
        // before then.
        if (event.getPointerCount() > 1) {
            sgd.onTouchEvent(event);
        } else {
            gd.onTouchEvent(event);
        }
    }

    @Override
    protected void onPause() {
        // Pausing stops the tracker, then the GL view, then native rendering, then Vuforia.
        // onResume restarts them in roughly the reverse order.
        super.onPause();
        if (armediaLocationTracker != null) {
            armediaLocationTracker.stopTracker();
        }
        if (glView != null) {
            glView.onPause();
        }

        nativePause();

        nativePauseVuforia();

        first_start = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        nativeResumeVuforia();

        nativeResume();

        if (glView != null) {
            glView.onResume();
        }

        // Restarts the tracker that onPause stopped; it stays off until initialization succeeded.
        if (armediaLocationTracker != null) {
            armediaLocationTracker.startTracker();
        }
    }

    public void onStop() {
        super.onStop();
        first_start = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        /**
         * Destroy vuforia
         */
        nativeStopVuforia();
        nativeDestroyViewer();
        // After this, the object and location maps are null, so only methods that check for null
        // may still run.
        objects.clear();
        objects = null;
        targets_objects.clear();
        targets_objects = null;
        targets_locations.clear();
        targets_locations = null;
        targets_distances.clear();
        targets_distances = null;
        closestLocations.clear();
        closestLocations = null;
        targets_enables.clear();
        targets_enables = null;
        ar_renderer = null;
        listener_rendering = null;
        renderingView = null;
        if (actions_manager != null) actions_manager.reset();
        actions_manager = null;

        if (armediaLocationTracker != null) {
            armediaLocationTracker.stopTracker();
            armediaLocationTracker.cleanupTracker();
        }

        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);

        storeScreenDimensions();

        // Clears the stored rotation so the next comparison in update sees a change.
        mLastScreenRotation = INVALID_SCREEN_ROTATION;
    }

    private void rotateGLFrame() {
        Resources resources = getResources();

        int screenOrientation = resources.getConfiguration().orientation;
        int screenRotation = getWindowManager().getDefaultDisplay().getRotation();

        // Picks the frame rotation from the display rotation together with the current
        // orientation. This covers devices whose natural orientation is portrait as well as
        // landscape. For example, ROTATION_0 in portrait gives 270, and ROTATION_90 in landscape
        // gives 0.
        if (screenRotation == Surface.ROTATION_0) {
            if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                nativeRotateFrame(0);
            } else {
                nativeRotateFrame(270);
            }
        } else if (screenRotation == Surface.ROTATION_90) {
            if (screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
                nativeRotateFrame(90);
            } else {
                nativeRotateFrame(0);
            }
        } else if (screenRotation == Surface.ROTATION_180) {
            if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                nativeRotateFrame(180);
            } else {
                nativeRotateFrame(90);
            }
        } else if (screenRotation == Surface.ROTATION_270) {
            if (screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
                nativeRotateFrame(270);
            } else {
                nativeRotateFrame(180);
            }
        }

        for (ARObject object : objects) {
            object.adjustBillboardForOrientation(INVALID_SCREEN_ROTATION);
        }
    }

    @Override
    public void trackerInitializationCompleted(final boolean successfull, ARMediaLocationTracker sender) {
        // On success, the tracker starts, the loop listener is registered and the projection
        // matrix is fetched before native code is told to set it up.
        if (successfull == true) {
            armediaLocationTracker.startTracker();

            armediaLocationTracker.setInitLocationLoopListener(this);
            armediaLocationTracker.getProjectionMatrix(proj_matrix);
            nativeSetupProjectionMatrix();
        }

        // Only the indicator change and the failure dialog are posted to the UI thread. The tracking
        // listener is called on the thread that delivered this callback.
        if (successfull == true) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (showActivityIndicatorWhenBusy == true) if (activityIndicator != null) {
                        activityIndicator.setVisibility(View.GONE);
                    }
                }
            });
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (showActivityIndicatorWhenBusy == true) if (activityIndicator != null) {
                        activityIndicator.setVisibility(View.GONE);
                    }

                    AlertDialog.Builder alert = new AlertDialog.Builder(VuforiaLocationTrackerActivity.this);
                    alert.setTitle("Initialization failed");
                    alert.setMessage("Could not init the tracker.");
                    alert.setNeutralButton("Close", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    });
                    alert.create().show();
                }
            });
        }

        if (listener_tracking != null) {
            listener_tracking.trackingInitializedWithStatus(successfull);
        }
    }

    /**
     * The location must be stored before updateLocations, which reads it.
     */
    @Override
    public void trackerDidUpdateLocation(Location location) {
        // update location
        current_location = location;

        if (listener_tracking != null) {
            listener_tracking.locationUpdated();
        }

        // update
        updateLocations();
    }

    public void surfaceCreated() {
        nativeSurfaceCreated();
    }

    public void surfaceChanged(int width, int height) {
        nativeSurfaceChanged(width, height);
    }

    public void initAREnvironment() {
        rotateGLFrame();
    }

    public void updateRenderView() {

    }

    public void update() {
        int screenRotation;

        if (listener_rendering != null) {
            listener_rendering.preRenderingCallback();
        }

        screenRotation = getWindowManager().getDefaultDisplay().getRotation();

        // Camera frames and tracking are processed only after initialization has completed and the
        // camera is running. The pre-rendering and post-rendering callbacks run on every call
        // regardless.
        if (nativeIsInitVuforia() && mAppStatus == APPSTATUS_CAMERA_RUNNING) {
            storeScreenDimensions();

            nativeUpdate();

            if (armediaLocationTracker != null) {
                // check for new data
                armediaLocationTracker.track();

                // While tracking, the 16-value pose is passed to native code to show the model.
                // Otherwise the model is hidden.
                if (armediaLocationTracker.isTracking() == true) {
                    armediaLocationTracker.getPose(rotation_matrix);

                    nativeShowModel(rotation_matrix);
                } else {
                    nativeHideModel();
                }
            }

            if (screenRotation != mLastScreenRotation) {
                mLastScreenRotation = screenRotation;
            }
        }

        if (listener_rendering != null) {
            listener_rendering.postRenderingCallback();
        }
    }


    /*!
     * @property actions_manager:ARMediaActionsManager
     * @abstract The actions manager.
     */
    private ARMediaActionsManager actions_manager;

    /*!
     * @method setActionsManager:ARMediaActionsManager
     * @abstract Sets the link to the action manager.
     * @param actions_manager:ARMediaActionsManager The action manager.
     */
    public void setActionsManager(ARMediaActionsManager actions_manager) {
        this.actions_manager = actions_manager;
    }


    /**
     * Startup state machine, reached first from onStart. APPSTATUS_INIT_APP moves straight to
     * APPSTATUS_INIT_VUFORIA, which starts InitVuforiaTask. On success the task moves to
     * APPSTATUS_INIT_APP_AR, then APPSTATUS_LOAD_TRACKER, then after 1000 ms APPSTATUS_INITED, and
     * last APPSTATUS_CAMERA_RUNNING. The method is synchronized, and the lock is reentrant, so
     * these nested calls run on the same thread without blocking.
     */
    private synchronized void updateApplicationStatus(int appStatus) {
        // Setting the current status again does nothing. This also keeps a repeated request from
        // re-running a step such as starting the camera.
        if (mAppStatus == appStatus)
            return;

        mAppStatus = appStatus;

        switch (mAppStatus) {
            case APPSTATUS_INIT_APP:

                initApplication();

                updateApplicationStatus(APPSTATUS_INIT_VUFORIA);

                break;

            case APPSTATUS_INIT_VUFORIA:

                try {
                    InitVuforiaTask initVuforiaTask = new InitVuforiaTask();
                    initVuforiaTask.execute();
                } catch (Exception e) {
                    Log.i("ERROR", "Initializing Vuforia SDK failed");
                }
                break;

            case APPSTATUS_INIT_APP_AR:

                initApplicationAR();

                updateApplicationStatus(APPSTATUS_LOAD_TRACKER);
                break;

            case APPSTATUS_LOAD_TRACKER:
                // Continue loading the tracker after a delay
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateApplicationStatus(APPSTATUS_INITED);
                    }
                }, 1000);
                break;

            case APPSTATUS_INITED:
                // Hint to the virtual machine that it would be a good time to
                // run the garbage collector
                //
                // NOTE: This is only a hint. There is no guarantee that the
                // garbage collector will actually be run.
                System.gc();

                // By this point onStart has put the 1x1 surface at index 0. The GL view goes at
                // index 1 and the indicator at index 2, so both are drawn above that surface.
                // Inserting at index 1 requires the child at index 0 to exist already.
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                ViewGroup.LayoutParams params2 = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                if (renderingView != null) {
                    renderingView.addView(glView, 1, params);
                    renderingView.addView(activityIndicator, 2, params2);
                } else {
                    ViewGroup content = (ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content);
                    content.addView(glView, 1, params);
                    content.addView(activityIndicator, 2, params2);
                }

                // Runs only after the GL view is attached and just before the camera starts.
                nativeOnVuforiaInitialized();

                updateApplicationStatus(APPSTATUS_CAMERA_RUNNING);
                break;

            case APPSTATUS_CAMERA_STOPPED:

                nativeStopCamera();
                break;

            case APPSTATUS_CAMERA_RUNNING:

                nativeStartCamera();
                break;

            // APPSTATUS_UNINITED and APPSTATUS_INIT_TRACKER have no case, so passing either one
            // throws.
            default:
                throw new RuntimeException("Invalid application state");
        }
    }


    static final int CAMERA_DIRECTION_DEFAULT = 0;
    static final int CAMERA_DIRECTION_BACK = 1;

    private class InitVuforiaTask extends AsyncTask<Void, Integer, Boolean> {
        // Initialize with invalid value:
        private int mProgressValue = -1;

        /**
         * Holds mShutdownLock for the whole initialization, so other code that locks it cannot
         * interleave with it.
         */
        protected Boolean doInBackground(Void... params) {
            synchronized (mShutdownLock) {
                // Deinit runs before the init parameters are set and before the stepwise init loop
                // starts.
                nativeDeinitVuforia();

                nativeSetInitParametersVuforia(VuforiaLocationTrackerActivity.this, mVuforiaFlags);

                // Initialization runs in steps: loop until it completes,
                // fails or the task is cancelled.
                do {
                    // nativeInitVuforia reports progress in steps. The loop stops when the task is
                    // cancelled, when the value is negative (an error code), or when it reaches
                    // 100.
                    nativeSetAllowedFusionProvidersVuforia(1);

                    // Save a local copy of the latest returned progress
                    // value
                    mProgressValue = nativeInitVuforia();

                    publishProgress(mProgressValue);
                } while (!isCancelled() && mProgressValue >= 0
                        && mProgressValue < 100);

                // Prepare runs only when initialization reached exactly 100.
                if (100 == mProgressValue) {
                    nativePrepareVuforia();
                }

                // Any positive final value counts as success. Zero or a negative error code counts
                // as failure and leads to the error dialog.
                return (mProgressValue > 0);
            }
        }

        protected void onProgressUpdate(Integer... values) {
            // Do something with the progress value "values[0]", e.g. update
            // splash screen, progress bar, etc.
        }

        protected void onPostExecute(Boolean result) {
            // Done initializing Vuforia, proceed to next application
            // initialization status:

            if (result) {
                Log.i("INFO", "InitVuforiaTask::onPostExecute: Vuforia initialization successful");

                updateApplicationStatus(APPSTATUS_INIT_APP_AR);
            } else {
                AlertDialog dialog = new AlertDialog.Builder(VuforiaLocationTrackerActivity.this).create();

                dialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int id) {
                        // Pressing OK ends the whole process with status 1. The activity does not
                        // continue after this point.
                        System.exit(1);
                    }
                });

                final String errorMessage = getInitializationErrorString(mProgressValue);
                Log.i("ERROR", "InitVuforiaTask::onPostExecute: " + errorMessage + " Exiting.");

                dialog.setMessage(errorMessage);
                dialog.show();
            }
        }
    }

    /**
     * Maps the negative codes from nativeInitVuforia to readable names. Any code not listed,
     * including 0, gives the unknown-error name.
     */
    private String getInitializationErrorString(int code) {
        if (code == -2)
            return "INIT_ERROR_DEVICE_NOT_SUPPORTED";
        if (code == -3)
            return "INIT_ERROR_NO_CAMERA_ACCESS";
        if (code == -4)
            return "INIT_LICENSE_ERROR_MISSING_KEY";
        if (code == -5)
            return "INIT_LICENSE_ERROR_INVALID_KEY";
        if (code == -7)
            return "INIT_LICENSE_ERROR_NO_NETWORK_TRANSIENT";
        if (code == -6)
            return "INIT_LICENSE_ERROR_NO_NETWORK_PERMANENT";
        if (code == -8)
            return "INIT_LICENSE_ERROR_CANCELED_KEY";
        if (code == -9)
            return "INIT_LICENSE_ERROR_PRODUCT_TYPE_MISMATCH";
        if (code == -1)
            return "INIT_ERROR";
        if (code == -10)
            return "INIT_EXTERNAL_DEVICE_NOT_DETECTED";
        if (code == -11)
            return "INIT_VUFORIA_DRIVER_FAILED";

        return "INIT_LICENSE_ERROR_UNKNOWN_ERROR";
    }

    public void pauseTracker() {
        if (armediaLocationTracker != null) {
            armediaLocationTracker.stopTracker();
        }

        nativePauseTracker();
    }

    public void resumeTracker() {
        if (armediaLocationTracker != null) {
            armediaLocationTracker.startTracker();
        }

        nativeResumeTracker();
    }

    public void pauseCamera() {
        nativeStopCamera();
    }

    public void resumeCamera() {
        nativeStartCamera();
    }

    /*!
     * @method pause
     * @abstract Pauses the tracking and stops the camera.
     */
    public void pause() {
        // Stops the tracker before the camera. resume starts them in the same order.
        pauseTracker();
        pauseCamera();
    }

    /*!
     * @method resume
     * @abstract Resumes the tracking and starts the camera.
     */
    public void resume() {
        resumeTracker();
        resumeCamera();
    }


    //////////////////////////////////////////////////////////////////////////////
    // GESTURES
    //////////////////////////////////////////////////////////////////////////////

    /*!
     * @property gesturesObject:ARObject
     * @abstract Object to manipulate with gestures.
     */
    private ARObject gesturesObject = null;
    private VelocityTracker mVelocityTracker;
    private ScaleGestureDetector sgd;
    private GestureDetector gd;

    /*!
     * @method setARObjectForGestures:ARObject
     * @abstract ARObject for gestures.
     * @param object:ARObject The object.
     */
    public void setARObjectForGestures(ARObject object) {
        gesturesObject = object;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        } else {
            mVelocityTracker.clear();
        }
        mVelocityTracker.addMovement(e);
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (gesturesObject != null) {
            final int FRAMES_PER_SECOND = 50;
            final float rotFriction = 1.75f; // rotation step factor (a value > 0.0f)

            float dx;
            float dy;
            float speed;

            mVelocityTracker.addMovement(e2);
            // Velocity is in pixels per second. The tracker was obtained or cleared in onDown, so
            // onScroll depends on onDown having run for this gesture.
            mVelocityTracker.computeCurrentVelocity(1000);

            dx = mVelocityTracker.getXVelocity();
            dy = mVelocityTracker.getYVelocity();

            speed = (float) Math.sqrt(dx * dx + dy * dy);

            // Avoids dividing by a zero speed when the pointer has not moved.
            if (speed <= 0.001f) return false;

            // The rotation is always about the z axis. Its angle depends only on the horizontal
            // share of the velocity, not on the speed. A purely horizontal drag gives (1 * 1.75) /
            // 50 = 0.035 per scroll event, a purely vertical drag gives 0, and a leftward drag
            // gives -0.035.
            Quaternion quaternion = new Quaternion(new Vector3(0.0f, 0.0f, 1.0f), ((dx / speed) * rotFriction) / FRAMES_PER_SECOND);

            gesturesObject.rotateBy(new Vector4f(
                    (float) quaternion.getX(),
                    (float) quaternion.getY(),
                    (float) quaternion.getZ(),
                    (float) quaternion.getW()
            ));
        }
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        if (gesturesObject != null) {
            float sc = detector.getScaleFactor();
            if (gesturesObject == null) return false;

            // Each scale event is clamped to the range 0.05 to 1.95. For example, a factor of 2.4
            // is applied as 1.95.
            if (sc <= 0.05f) sc = 0.05f;
            if (sc >= 1.95f) sc = 1.95f;

            gesturesObject.scaleBy(
                    new Vector3f(
                            sc,
                            sc,
                            sc
                    )
            );
        }

        // Returning true marks the event as handled, so the next getScaleFactor is relative to
        // this event rather than accumulated.
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {

    }

    @Override
    public String getName() {
        return "_application_";
    }
}
