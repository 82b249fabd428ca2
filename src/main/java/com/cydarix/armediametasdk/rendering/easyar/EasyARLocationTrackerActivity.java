/*
 * Runs a camera activity that places AR objects at named geographic locations. It starts the
 * EasyAR engine and a GL view, runs an ARMediaLocationTracker, and sends each location fix and
 * each frame's pose to native code. Startup goes from onCreate to initTask, which prepares native
 * code off the UI thread, then initialises the tracker, adds the views and starts the camera;
 * trackerInitializationCompleted then starts tracking and loads the projection matrix. Location
 * names key several parallel maps (coordinates, enabled flag, attached objects, distance), and
 * each add, remove or move updates both native code and these maps. Touch input rotates and scales
 * one chosen object.
 */
package com.cydarix.armediametasdk.rendering.easyar;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.location.Location;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Bundle;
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
import android.widget.Toast;

import cn.easyar.CameraDevice;
import cn.easyar.Engine;

import com.cydarix.armediametasdk.math.Quaternion;
import com.cydarix.armediametasdk.math.Vector3;
import com.cydarix.armediametasdk.math.Vector3f;
import com.cydarix.armediametasdk.math.Vector4f;
import com.cydarix.armediametasdk.rendering.core.ARMediaActionsManager;
import com.cydarix.armediametasdk.rendering.core.ARObject;
import com.cydarix.armediametasdk.rendering.core.IARMediaEventSourceListener;
import com.cydarix.armediametasdk.rendering.core.IARMediaRenderingListener;
import com.cydarix.armediametasdk.rendering.easyar.listener.IEasyARLocationListener;
import com.cydarix.armediametasdk.rendering.easyar.listener.IEasyAROpenGLRendererListener;
import com.cydarix.armediametasdk.rendering.easyar.renderer.EasyAROpenGLRenderer;
import com.cydarix.armediametasdk.rendering.easyar.renderer.EasyAROpenGLSurface;
import com.cydarix.armediametasdk.tracking.ARMediaLicenseManager;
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

@SuppressWarnings({"JniMissingFunction", "unused"})
public class EasyARLocationTrackerActivity extends IEasyAROpenGLRendererListener implements IARMediaLocationTrackerListener, IARMediaLocationTrackerLoopListener, IARMediaEventSourceListener, GestureDetector.OnGestureListener, ScaleGestureDetector.OnScaleGestureListener {

    static {
        // Both libraries are loaded when the class is initialised, so the native methods declared
        // below can be resolved before onCreate calls the first of them.
        System.loadLibrary("EasyAR");
        System.loadLibrary("armedia");
    }

    // Data C++ >
    private ARObject gesturesObject = null;
    // Every object attached to at least one location, each held once;
    // removeObjectFromLocationWithName drops an object from here only when no location list still
    // holds it.
    private Vector<ARObject> objects;

    // Internal >
    protected static final String TAG = "EASYAR_LOCATION";
    // Created in onCreate; the null checks elsewhere cover calls that arrive before it exists.
    private ARMediaLocationTracker arMediaLocationTracker;
    private VelocityTracker mVelocityTracker;
    private GestureDetector gd;
    private ScaleGestureDetector sgd;
    // Set only after native preparation and camera start both succeed in initTask, and it gates
    // all tracking work in update().
    private boolean appReady = false;
    // Sixteen doubles that getPose overwrites on every frame before they go to nativeUpdate.
    private double[] m_rotation_matrix;
    // Sixteen doubles filled once from the tracker when it finishes initialising.
    private double[] proj_matrix;
    // Latest fix from the tracker; null until the first one, and updateLocations does nothing
    // while it is null.
    private Location current_location;

    // Data Java >
    private Map<String, Vector<ARObject>> targets_objects;
    // Distance returned by native code for each location name on the last update; only enabled
    // locations get a fresh value.
    private Map<String, Float> targets_distances;
    private HashMap<String, Boolean> targets_enables;
    // Rebuilt from targets_distances on each updateLocations call, with entries in ascending
    // distance order (nearest first).
    private HashMap<String, Float> closestLocations;
    private Map<String, Location> targets_locations;

    // Rendering >
    private ViewGroup renderingView;
    private ProgressBar activityIndicator;
    private EasyAROpenGLRenderer ar_renderer;
    private GLSurfaceView glView;

    // Listeners >
    private IARMediaRenderingListener listener_rendering = null;
    private IEasyARLocationListener listener_tracking = null;
    private Bitmap screenshot = null;

    // Image Picking >
    private ARObject pickedObject = null;

    // applicationKey is read in onCreate, so setApplicationKey must be called before that for the
    // license check and the tracker to see it.
    private String applicationKey, thirdPartyApplicationKey;

    private ARMediaActionsManager actions_manager;

    // Runs nativePrepareEasyAR on a background thread, then finishes startup on the UI thread in
    // onPostExecute.
    private class initTask extends AsyncTask<Void, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(Void... nothing) {
            // The result decides whether onPostExecute carries on with startup.
            return nativePrepareEasyAR();
        }

        @Override
        protected void onProgressUpdate(Integer... v) {

        }

        @Override
        protected void onPostExecute(Boolean result) {
            // On false nothing else runs here, so appReady stays false and update() never tracks.
            if (result) {
                arMediaLocationTracker.initTracker();
                System.gc();
                // glView already exists at this point, because onCreate starts this task only
                // after building it.
                setupViews();
                if (nativeResumeCamera()) {
                    appReady = true;
                }
            }
        }
    }

    // Activity lifecycle =====================================================================>>
    @SuppressLint("InlinedApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The steps below run in a fixed order: the native viewer is created and sized, the key is
        // checked, the tracker and data maps are built, then EasyAR is initialised and the GL view
        // made.
        super.onCreate(savedInstanceState);

        //get our window and ask it to be fullscreen and keep screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Immersive sticky hides the status and navigation bars; the layout flags let content draw
        // behind them without relayouts when they reappear.
        final int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        try {
            getWindow().getDecorView().setSystemUiVisibility(flags);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        nativeCreateViewer();
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();

        // getRealSize gives the full panel size including areas used by system bars, which matches
        // the full-screen flags set above.
        display.getRealSize(size);
        nativeSetupOSG(size.x, size.y);

        // Validate the application key
        checkApplicationKey();

        // The tracker is built only after checkApplicationKey, and it receives the same key.
        arMediaLocationTracker = new ARMediaLocationTracker(this);

        // Pass the key to the tracker.
        arMediaLocationTracker.setKey(applicationKey);

        arMediaLocationTracker.setInitLocationListener(EasyARLocationTrackerActivity.this);

        objects = new Vector<>();
        targets_objects = new HashMap<>();
        targets_locations = new HashMap<>();
        targets_distances = new HashMap<>();
        targets_enables = new HashMap<>();
        closestLocations = new HashMap<>();
        m_rotation_matrix = new double[16];
        proj_matrix = new double[16];

        this.activityIndicator = new ProgressBar(this);
        this.activityIndicator.setIndeterminate(true);
        this.activityIndicator.setVisibility(View.GONE);

        gd = new GestureDetector(this, this);
        sgd = new ScaleGestureDetector(this, this);

        // If EasyAR rejects the key, or below if no camera is available, onCreate stops here:
        // ar_renderer, glView and actions_manager stay null and initTask never runs.
        if (!Engine.initialize(this, thirdPartyApplicationKey)) {
            Log.e("ERROR", "Initialization Failed (wrong EasyAR application key).");
            Toast.makeText(this, Engine.errorMessage(), Toast.LENGTH_LONG).show();

            return;
        }
        else {
            Log.i("DEBUG", "Initialization Successful (correct EasyAR application key).");
        }

        if (!CameraDevice.isAvailable()) {
            Toast.makeText(this, "CameraDevice not available.", Toast.LENGTH_LONG).show();

            return;
        }

        new EasyAROpenGLSurface(this, this);

        ar_renderer = new EasyAROpenGLRenderer(this);

        glView = new GLSurfaceView(this);
        // Requests an OpenGL ES 3 context with 8 bits per RGBA channel, a 16-bit depth buffer and
        // no stencil buffer.
        glView.setEGLContextClientVersion(3);
        glView.setPreserveEGLContextOnPause(true);
        glView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);

        // A translucent surface format together with setZOrderMediaOverlay lets the GL surface
        // draw over other surface views with transparent areas showing through.
        glView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        glView.setRenderer(ar_renderer);
        glView.setZOrderMediaOverlay(true);

        actions_manager = ARMediaActionsManager.getInstance();

        // Launched last, so the tracker and glView that onPostExecute uses already exist.
        new initTask().execute();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // glView is null when onCreate returned early.
        if (glView != null) {
            glView.onPause();
        }

        // Pausing runs from the GL view inward to EasyAR; onResume runs the same steps in reverse.
        nativePause();
        pauseTracker();
        nativePauseEasyAR();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // EasyAR resumes first and the GL view last, the reverse of the order used in onPause.
        nativeResumeEasyAR();
        resumeTracker();
        nativeResume();

        if (glView != null) {
            glView.onResume();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Native viewer teardown runs before the Java-side collections are cleared.
        nativeDestroyViewer();

        objects.clear();
        objects = null;

        targets_objects.clear();
        targets_objects = null;

        targets_enables.clear();
        targets_enables = null;

        closestLocations.clear();
        closestLocations = null;

        listener_rendering = null;
        renderingView = null;

        if (actions_manager != null) {
            actions_manager.reset();
        }

        actions_manager = null;

        // The velocity tracker exists only if a touch reached onDown, so it is recycled only then.
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
        }
    }
    // Activity lifecycle =======================================================================<<

    // ARMedia SDK Listener callbacks <<
    @Override
    public void trackerInitializationCompleted(boolean success, ARMediaLocationTracker locationTracker) {
        // On success the loop listener is registered only after the tracker has started.
        if (success) {
            arMediaLocationTracker.startTracker();

            arMediaLocationTracker.setInitLocationLoopListener(EasyARLocationTrackerActivity.this);

            // proj_matrix is filled right before nativeSetupProjectionMatrix is called.
            arMediaLocationTracker.getProjectionMatrix(proj_matrix);
            nativeSetupProjectionMatrix();

            if (listener_tracking != null) {
                listener_tracking.trackingInitializedWithStatus(success);
            }
        }
        else {
            // runOnUiThread posts the dialog to the UI thread whichever thread the callback
            // arrives on.
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(EasyARLocationTrackerActivity.this);

                    builder.setTitle("Initialization failed");
                    builder.setMessage("Could not init the tracker.");
                    builder.setNeutralButton("Close", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Do nothing
                        }
                    });
                    builder.create().show();
                }
            });
        }
    }

    // Stores the fix, tells the tracking listener, then updates all locations against it.
    public void trackerDidUpdateLocation(Location location) {
        this.current_location = location;

        if (listener_tracking != null) {
            listener_tracking.locationUpdated();
        }

        updateLocations();
    }

    // A fresh VelocityTracker is obtained on the first touch and cleared on later ones, so each
    // gesture measures speed from its own start.
    public boolean onDown(MotionEvent e) {
        if (mVelocityTracker == null) {
            // Retrieve a new VelocityTracker object to watch the velocity of a motion.
            mVelocityTracker = VelocityTracker.obtain();
        }
        else {
            mVelocityTracker.clear();
        }

        // Add a user's movement to the tracker.
        mVelocityTracker.addMovement(e);

        // Returning false here does not stop the detector from later calling onScroll.
        return false;
    }

    public void onShowPress(MotionEvent e) {

    }

    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    public void onLongPress(MotionEvent e) {
    }

    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    // Rotates the gesture object about the z axis using only the direction of the horizontal
    // velocity; the speed is normalised away.
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (gesturesObject != null) {
            float velX, velY;

            // mVelocityTracker is set in onDown, which the detector calls before any scroll.
            mVelocityTracker.addMovement(e2);

            // A unit of 1000 gives the velocity in pixels per second.
            mVelocityTracker.computeCurrentVelocity(1000);

            velX = mVelocityTracker.getXVelocity();
            velY = mVelocityTracker.getYVelocity();

            float length = (float) Math.sqrt(velX * velX + velY * velY);

            // Near-zero speed is skipped so the division by length below cannot blow up.
            if (length <= 0.001f) {
                return false;
            }

            // velX / length lies in [-1, 1], so the amount passed is at most 1.75 / 50 = 0.035
            // either way; for example, a purely rightward drag gives +0.035 and a leftward one
            // -0.035, whatever the speed.
            Quaternion orientation = new Quaternion(new Vector3(0, 0, 1), ((velX / length) * 1.75f) / 50);

            this.gesturesObject.rotateBy(new Vector4f((float) orientation.getX(), (float) orientation.getY(), (float) orientation.getZ(), (float) orientation.getW()));
        }

        return false;
    }

    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return true;
    }

    // Each scale event multiplies the object's scale by the detector's factor for that step, so
    // the steps compound over a pinch.
    public boolean onScale(ScaleGestureDetector detector) {
        if (gesturesObject != null) {
            float factor = detector.getScaleFactor();

            if (gesturesObject == null) {
                return false;
            }

            // The factor is clamped to [0.05, 1.95]; for example 2.3 becomes 1.95 and 0.01 becomes
            // 0.05, which caps how far one event can grow or shrink the object.
            if (factor <= 0.05f) {
                factor = 0.05f;
            }

            if (factor >= 1.95f) {
                factor = 1.95f;
            }

            this.gesturesObject.scaleBy(new Vector3f(factor, factor, factor));
        }

        // Returning true tells the detector the event was handled, so the next factor is measured
        // from this one.
        return true;
    }

    public void onScaleEnd(ScaleGestureDetector detector) {
    }

    public String getName() {
        return ("_application_");
    }

    public void setActionsManager(ARMediaActionsManager actionsManager) {
        actions_manager = actionsManager;
    }
    // EasyAR renderer listener callbacks >>

    @Override
    public void surfaceCreated() {
        nativeSurfaceCreated();
    }

    @Override
    public void surfaceChanged(int w, int h) {
        nativeSurfaceChanged(w, h);
    }

    @Override
    public void initAREnvironment() {
        // Recomputes the frame rotation whenever the renderer sets up its AR environment.
        rotateGLFrame();
    }

    // Called once per rendered frame; the rendering listener's pre and post callbacks fire on
    // every frame, even before appReady is set.
    @Override
    public void update() {
        // PRE-RENDER TICK CALLBACK
        if (listener_rendering != null) {
            listener_rendering.preRenderingCallback();
        }

        if (appReady) {
            if (arMediaLocationTracker != null) {
                arMediaLocationTracker.track();
                // getPose overwrites m_rotation_matrix in place, and the same array goes to
                // nativeUpdate.
                arMediaLocationTracker.getPose(m_rotation_matrix);

                nativeUpdate(m_rotation_matrix);
            }
        }

        // POST-RENDER TICK CALLBACK
        if (listener_rendering != null) {
            listener_rendering.postRenderingCallback();
        }
    }

    // Reads back the current frame, converts it into an ARGB_8888 bitmap, stores it in screenshot
    // and tells the rendering listener.
    @Override
    public void takeScreenshot(GL10 gl, int width, int height) {
        int b[] = new int[width * height];
        int bt[] = new int[width * height];
        IntBuffer ib = IntBuffer.wrap(b);
        ib.position(0);

        try {
            gl.glReadPixels(0, 0, width, height, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, ib);

            // flip vertically and swap the red and blue channels
            for (int i = 0, k = 0; i < height; i++, k++) {
                for (int j = 0; j < width; j++) {
                    int pix = b[i * width + j];
                    int pb = (pix >> 16) & 0xff;
                    int pr = (pix << 16) & 0x00ff0000;
                    // Bits 16-23 and 0-7 are swapped and bits 24-31 and 8-15 are kept; for
                    // example, 0xAABBCCDD becomes 0xAADDCCBB.
                    int pix1 = (pix & 0xff00ff00) | pr | pb;
                    bt[(height - k - 1) * width + j] = pix1;
                }
            }
        } catch (Exception e) {
            // On a failed read the screenshot keeps its earlier value and the listener is not
            // told.
            return;
        }

        screenshot = Bitmap.createBitmap(bt, width, height, Bitmap.Config.ARGB_8888);

        if (listener_rendering != null) {
            listener_rendering.screenshotReady();
        }
    }
    // EasyAR renderer listener callbacks <<

    // EasyAR =====================================================================>>
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.i("INFO", "onConfigurationChanged");

        super.onConfigurationChanged(newConfig);
    }

    // The GL view goes in at index 0, full size, and the progress indicator at index 1, so the
    // indicator draws on top; setARView must be called before startup ends for a custom container
    // to be used instead of the activity's content view.
    private void setupViews() {
        final ViewGroup.LayoutParams ll = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        final ViewGroup.LayoutParams l = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ViewGroup vg;

        if (renderingView != null) {
            vg = renderingView;

            vg.addView(glView, 0, ll);
            vg.addView(activityIndicator, 1, l);
        }
        else {
            vg = (ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content);

            vg.addView(glView, 0, ll);
            vg.addView(activityIndicator, 1, l);
        }
    }

    private void rotateGLFrame() {
        // Together with the display rotation, the orientation picks the frame rotation for both
        // natural-portrait and natural-landscape devices.
        final int orientation = getResources().getConfiguration().orientation;
        // The choices below are: rotation 0 gives 0 in landscape else 270, 90 gives 90 in portrait
        // else 0, 180 gives 180 in landscape else 90, 270 gives 270 in portrait else 180; for
        // example, a phone held upright in its natural portrait position gives 270.
        final int rotation = getWindowManager().getDefaultDisplay().getRotation();

        if (rotation == Surface.ROTATION_0) {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE)
                this.nativeRotateFrame(0);
            else {
                this.nativeRotateFrame(270);
            }
        }
        else if (rotation == Surface.ROTATION_90) {
            if (orientation == Configuration.ORIENTATION_PORTRAIT)
                this.nativeRotateFrame(90);
            else {
                this.nativeRotateFrame(0);
            }
        }
        else if (rotation == Surface.ROTATION_180) {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE)
                this.nativeRotateFrame(180);
            else {
                this.nativeRotateFrame(90);
            }
        }
        else if (rotation == Surface.ROTATION_270) {
            if (orientation == Configuration.ORIENTATION_PORTRAIT)
                this.nativeRotateFrame(270);
            else {
                this.nativeRotateFrame(180);
            }
        }

        // After the frame rotation changes, each attached object's billboard is adjusted, with -1
        // passed as the argument.
        for (ARObject object : objects) {
            object.adjustBillboardForOrientation(-1);
        }
    }

    // Turns location tracking on or off; the camera is not touched.
    void setEnable(boolean on) {
        if (on) {
            resumeTracker();
        }
        else {
            pauseTracker();
        }
    }

    @SuppressWarnings("ConstantConditions")
    private void checkApplicationKey() {
        // The failure only shows a dialog; onCreate goes on with startup either way.
        if (!ARMediaLicenseManager.getInstance(this).checkApplicationKey(this.applicationKey)) {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder;

                    builder = new AlertDialog.Builder(EasyARLocationTrackerActivity.this);
                    builder.setTitle("Application Key not valid.")
                            .setMessage("Please be sure to use the ARMedia Tracker SDK with the app for which you have a valid license for.");

                    AlertDialog alert = builder.create();

                    alert.show();
                }
            });
        }
    }
    // EasyAR =======================================================================<<

    // JNI =========================================================================>>
    private static native boolean nativePrepareEasyAR();

    private static native boolean nativeResumeCamera();

    private static native void nativeSurfaceCreated();

    private static native void nativeSurfaceChanged(int w, int h);

    private static native void nativeCreateViewer();

    private static native void nativeSetupOSG(int w, int h);

    private static native void nativeDestroyViewer();

    private static native void nativeSetupProjectionMatrix();

    private static native void nativeUpdate(double[] pose_mat);

    private static native void nativeRotateFrame(int orientation);

    private static native void nativePauseEasyAR();

    private static native void nativeResumeEasyAR();

    private static native void nativeResume();

    private static native void nativePause();

    // JNI ========================================================================<<

    // JNI BACK =======================================================================>>
    @SuppressWarnings("unused")
    private static native void nativeUpdateLocations(double lat, double lon, double alt);

    @SuppressWarnings("unused")
    protected static native float nativeUpdateLocationWithName(String locationName, double lat, double lon, double alt, double lat_ref, double lon_ref, double alt_ref);

    @SuppressWarnings("JniMissingFunction")
    protected static native void nativeAddLocationWithName(String name);

    @SuppressWarnings("JniMissingFunction")
    protected static native boolean nativeAddObjectToLocationWithName(int object_id, String name);

    @SuppressWarnings("JniMissingFunction")
    protected static native void nativeRemoveLocationWithName(String name);

    @SuppressWarnings("JniMissingFunction")
    protected static native boolean nativeRemoveObjectFromLocationWithName(int object_id, String name);

    private static native void nativeSetApplicationKey(String applicationKey);

    private static native void nativeSetThirdPartyApplicationKey(String applicationKey);

    private static native void nativePickObjectFromScreenLocation(float x, float y);

    private static native int nativeGetCaptureWidth();

    private static native int nativeGetCaptureHeight();

    private static native int nativeGetPickedKeyframe();

    private static native void nativeSetCameraNearAndFar(float near, float far);
    // JNI BACK =========================================================================<<

    public void setARObjectForGestures(ARObject new_object) {
        gesturesObject = new_object;
    }

    // Multi-pointer events go only to the scale detector and single-pointer events only to the
    // gesture detector, so a pinch never also rotates the object.
    public void setTouchEvent(MotionEvent ev) {
        if (ev.getPointerCount() > 1) {
            sgd.onTouchEvent(ev);
        }
        else {
            gd.onTouchEvent(ev);
        }
    }

    public void setEnableForLocationWithName(boolean enabled, String name) {
        // Only the flag changes; updateLocationWithName checks it on the next update.
        targets_enables.put(name, enabled);
    }

    public void setEnableForAllLocations(boolean enabled) {
        // Covers only names present in targets_locations, that is, those added through
        // addLocationWithName.
        for (String name : targets_locations.keySet()) {
            setEnableForLocationWithName(enabled, name);
        }
    }

    // Sets the flag on every object attached to any location.
    public void setEnableAllObjects(boolean enabled) {
        for (ARObject obj : objects) {
            obj.enabled = enabled;
        }
    }

    public void setEnableAllObjectsForLocationWithName(boolean enabled, String name) {
        // name must have been added through addLocationWithName, which creates its object list.
        for (ARObject obj : targets_objects.get(name)) {
            obj.enabled = enabled;
        }
    }

    // Sends the current fix and this location's reference coordinates to native code and stores
    // the distance it returns.
    public void updateLocationWithName(String name) {
        // The flag is unboxed here, so name must have an entry in targets_enables, which
        // addLocationWithName creates.
        if (!targets_enables.get(name)) {
            return;
        }

        Location location = targets_locations.get(name);

        if (location == null) {
            return;
        }

        // current_location must be non-null; updateLocations checks this before it calls here.
        double[] coords = {current_location.getLatitude(), current_location.getLongitude(), current_location.getAltitude()};
        double[] coords_ref = {location.getLatitude(), location.getLongitude(), location.getAltitude()};

        float dist = nativeUpdateLocationWithName(name, coords[0], coords[1], coords[2], coords_ref[0], coords_ref[1], coords_ref[2]);

        targets_distances.put(name, dist);
    }

    // Returns the first location, in map iteration order, whose list holds obj, or null if none
    // does.
    public String getLocationNameWithAttachedObject(ARObject obj) {
        String name = null;

        for (String key : targets_objects.keySet()) {
            if (targets_objects.get(key).contains(obj)) {
                name = key;
                break;
            }
        }

        return name;
    }

    public void addObjectToLocationWithName(ARObject obj, String name) {
        if (obj == null) {
            return;
        }

        // Objects can be attached only once at least one location exists.
        if (targets_objects == null || targets_objects.isEmpty()) {
            return;
        }

        Vector<ARObject> objs = targets_objects.get(name);

        // avoid double attaching for keyframes
        if (objs != null) {
            if (!objs.isEmpty()) {
                if (objs.contains(obj)) {
                    Log.i("WARNING", "object already added to specified location target (won't add again).");
                    return;
                }
            }
        }

        // The Java lists change only if native code accepts the attach; name must have been added
        // before, since its list is fetched without a null check.
        boolean res = nativeAddObjectToLocationWithName(obj.getObjectIdentifier(), name);

        if (res) {
            targets_objects.get(name).clear(); // only a single object per location is kept
            targets_objects.get(name).add(obj);

            // The contains check keeps each object in objects only once even when it sits at
            // several locations.
            if (!objects.contains(obj)) {
                objects.add(obj);
            }
        }
    }

    public Vector<ARObject> getObjectsForLocationWithName(String name) {
        return targets_objects.get(name);
    }

    // Registers a location by name; native code is told on every call, but the Java maps are
    // filled only the first time, and a new location starts enabled with an empty object list.
    public void addLocationWithName(String name, Location loc) {
        if (targets_locations == null) {
            Log.i("WARNING", "locations data structures not init yet.");
            return;
        }

        nativeAddLocationWithName(name);

        // A repeated name keeps its first coordinates; updateLocationWithNameWithLocation is the
        // way to move it.
        if (targets_locations.containsKey(name)) {
            return;
        }

        targets_enables.put(name, true);
        targets_locations.put(name, loc);
        targets_objects.put(name, new Vector<ARObject>());
    }

    public void removeLocationWithName(String name) {
        Vector<ARObject> objs = targets_objects.get(name);

        // Objects are detached while the location's entry still exists, and only then is the
        // location removed natively and from the maps. The loop walks a copy, since each removal
        // edits the list.
        for (ARObject obj : new Vector<>(objs)) {
            removeObjectFromLocationWithName(obj, name);
        }

        nativeRemoveLocationWithName(name);

        targets_objects.remove(name);
        targets_locations.remove(name);
        targets_distances.remove(name);

        // Refreshing afterwards rebuilds closestLocations without the removed name.
        updateLocations();
    }

    // Detaches obj in native code first, and only if that succeeds updates the Java lists.
    public void removeObjectFromLocationWithName(ARObject obj, String name) {
        if (obj == null) {
            return;
        }

        boolean res = nativeRemoveObjectFromLocationWithName(obj.getObjectIdentifier(), name);

        if (res) {
            targets_objects.get(name).remove(obj);

            // remove object for ARMedia "objects" structure if the ar object is not associated anymore to any target
            // of the current application
            boolean found_somewhere = false;

            // Scans every location's list, the removed one included, before deciding whether obj
            // leaves objects.
            for (Vector<ARObject> object_array : targets_objects.values()) {
                if (!found_somewhere && object_array.contains(obj)) {
                    found_somewhere = true;
                    break;
                }
            }

            if (!found_somewhere) {
                objects.remove(obj);
            }
        }
    }

    // Only names already registered are moved; unknown names are ignored and nothing is refreshed.
    public void updateLocationWithNameWithLocation(String name, Location loc) {
        Location dest = targets_locations.get(name);

        if (dest == null) {
            return;
        }

        targets_locations.put(name, loc);

        updateLocations();
    }

    // Sends the current fix to native code, refreshes each location's distance, then rebuilds
    // closestLocations.
    private void updateLocations() {
        if (arMediaLocationTracker == null) {
            return;
        }

        if (targets_locations == null) {
            return;
        }

        // Nothing to update before the tracker's first location fix.
        if (current_location == null) {
            return;
        }

        double[] coords = {current_location.getLatitude(), current_location.getLongitude(), current_location.getAltitude()};

        nativeUpdateLocations(coords[0], coords[1], coords[2]);

        for (String name : targets_locations.keySet()) {
            updateLocationWithName(name);
        }

        // A copy is passed because the sort removes entries from the map it is given.
        closestLocations = sortHashMapByValuesD(new HashMap<String, Float>(targets_distances));
    }

    @SuppressWarnings("unchecked")
    private HashMap<String, Float> sortHashMapByValuesD(HashMap<String, Float> passedMap) {
        List mapKeys = new ArrayList(passedMap.keySet());
        List mapValues = new ArrayList(passedMap.values());
        Collections.sort(mapValues);
        Collections.sort(mapKeys);

        // A LinkedHashMap keeps the sorted insertion order though the declared type is HashMap.
        HashMap<String, Float> sortedMap = new LinkedHashMap<>();

        Iterator valueIt = mapValues.iterator();

        while (valueIt.hasNext()) {
            Object val = valueIt.next();
            Iterator keyIt = mapKeys.iterator();

            while (keyIt.hasNext()) {
                Object key = keyIt.next();
                String comp1 = passedMap.get(key).toString();
                String comp2 = val.toString();

                if (comp1.equals(comp2)) {
                    passedMap.remove(key);
                    mapKeys.remove(key);
                    sortedMap.put((String) key, (Float) val);

                    break;
                }
            }
        }

        return sortedMap;
    }

    // Stores the key for onCreate's license check and tracker, and also passes it to native code.
    public void setApplicationKey(String key) {
        this.applicationKey = key;

        nativeSetApplicationKey(key);
    }

    // Engine.initialize in onCreate reads this key, so it must be set before onCreate runs.
    public void setThirdPartyApplicationKey(String key) {
        this.thirdPartyApplicationKey = key;

        nativeSetThirdPartyApplicationKey(key);
    }

    public String getApplicationKey() {
        return applicationKey;
    }

    public String getThirdPartyApplicationKey() {
        return thirdPartyApplicationKey;
    }

    // Returns the text after the last slash; for example, "a/b/c.png" gives "c.png", and a string
    // with no slash comes back whole.
    public String lastPathComponent(String string) {
        String[] path = string.split("/");
        int num_comp = path.length;

        return (path[num_comp - 1]);
    }

    // Looks up the attached objects by the name's final path part, so "dir/pic.jpg" finds the list
    // stored under "pic.jpg".
    public Vector<ARObject> getObjectsForKeyframe(String name) {
        String filename = lastPathComponent(name);

        return targets_objects.get(filename);
    }

    public Vector<ARObject> getObjects() {
        return objects;
    }

    // Asks native code to pick at the screen point, then reads the picked identifier back; -1
    // means nothing was hit.
    public void pickObjectFromScreenLocation(Point location) {
        nativePickObjectFromScreenLocation(location.x, location.y);

        int object_id = nativeGetPickedKeyframe();

        if (object_id != -1) {
            // Each top-level object is searched through searchForObjectWithObjectId, and the first
            // match ends the loop; a disabled match is dropped, leaving pickedObject null.
            for (ARObject obj : objects) {
                pickedObject = obj.searchForObjectWithObjectId(object_id);

                if (pickedObject != null) {
                    if (!pickedObject.enabled)
                        this.pickedObject = null;

                    break;
                }
            }
        }
        else {
            this.pickedObject = null;
        }
    }

    public void setCameraNearAndFar(float near, float far) {
        nativeSetCameraNearAndFar(near, far);
    }

    public ARObject getPickedObject() {
        return pickedObject;
    }

    public void setRenderingListener(IARMediaRenderingListener listener) {
        listener_rendering = listener;
    }

    public void setTrackingListener(IEasyARLocationListener listener) {
        listener_tracking = listener;
    }

    public Bitmap getScreenshot() {
        return screenshot;
    }

    public void setARView(ViewGroup vg) {
        renderingView = vg;
    }

    public ViewGroup getARView() {
        return renderingView;
    }

    public void pauseTracker() {
        if (arMediaLocationTracker != null)
            arMediaLocationTracker.stopTracker();
    }

    public void resumeTracker() {
        if (arMediaLocationTracker != null)
            arMediaLocationTracker.startTracker();
    }

    public void pauseCamera() {
        nativePauseCamera();
    }

    public void resumeCamera() {
        nativeResumeCamera();
    }

    // Stops the tracker, then the camera; resume() starts them in the same order.
    public void pause() {
        pauseTracker();

        nativePauseCamera();
    }

    public void resume() {
        resumeTracker();

        nativeResumeCamera();
    }

    private static native void nativePauseCamera();

    public int getCaptureWidth() {
        return (nativeGetCaptureWidth());
    }

    public int getCaptureHeight() {
        return (nativeGetCaptureHeight());
    }

    // Only requests a capture; the bitmap is produced later by the GL-side takeScreenshot, and
    // getScreenshot returns it once screenshotReady fires.
    public void takeScreenshot() {
        if (ar_renderer != null) {
            ar_renderer.takeScreenshot();
        }
    }

}
