/*
 * Runs an EasyAR planar image tracker with a native renderer behind it, as an Android activity.
 * onCreate creates the native viewer at the real screen size and checks both keys. If the engine,
 * camera and image tracker are all available, it builds a translucent GL ES 3 view and starts
 * native preparation on a background task; when that succeeds, the task attaches the views and
 * starts the camera. On each frame, update advances the native side, reads which keyframes are
 * tracked now, and compares them with the previous frame to send found and lost events. A Java
 * registry of ARObjects per keyframe name mirrors the native additions, and touch gestures rotate
 * or scale one chosen object.
 */
package com.cydarix.armediametasdk.rendering.easyar;

import android.app.AlertDialog;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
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
import cn.easyar.ImageTracker;

import com.cydarix.armediametasdk.math.Quaternion;
import com.cydarix.armediametasdk.math.Vector3;
import com.cydarix.armediametasdk.math.Vector3f;
import com.cydarix.armediametasdk.math.Vector4f;
import com.cydarix.armediametasdk.rendering.core.ARMediaActionsManager;
import com.cydarix.armediametasdk.rendering.core.ARMediaEvent;
import com.cydarix.armediametasdk.rendering.core.ARObject;
import com.cydarix.armediametasdk.rendering.core.IARMediaEventSourceListener;
import com.cydarix.armediametasdk.rendering.core.IARMediaRenderingListener;
import com.cydarix.armediametasdk.rendering.easyar.listener.IEasyAROpenGLRendererListener;
import com.cydarix.armediametasdk.rendering.easyar.listener.IEasyARPlanarListener;
import com.cydarix.armediametasdk.rendering.easyar.renderer.EasyAROpenGLRenderer;
import com.cydarix.armediametasdk.rendering.easyar.renderer.EasyAROpenGLSurface;
import com.cydarix.armediametasdk.tracking.ARMediaLicenseManager;

import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes renderer callbacks (surface, per-frame update, screenshot pixels), acts as an event source
 * named "_application_", and feeds the two gesture detectors through setTouchEvent.
 */
public class EasyARPlanarTrackerActivity extends IEasyAROpenGLRendererListener implements IARMediaEventSourceListener, GestureDetector.OnGestureListener, ScaleGestureDetector.OnScaleGestureListener {

    protected static final String TAG = "EASYAR_PLANAR";

    /**
     * Obtained on the first onDown and cleared on each later one, so a scroll's velocity is
     * measured from that gesture's own down event; recycled in onDestroy.
     */
    private VelocityTracker mVelocityTracker;	// used to recognize flinging/swiping gestures
    private GestureDetector gd;					// used to recognize flinging/swiping gestures
    private ScaleGestureDetector sgd;
    /**
     * Keyframe names tracked on the previous frame; updateTriggerStatuses replaces the whole list
     * each frame after comparing against it.
     */
    private ArrayList<String> m_triggersStatus;	// used to keep track of trigger statuses in order to send trigger events to listeners...
    private GLSurfaceView glView;
    /**
     * onCreate reads applicationKey for the license check and thirdPartyApplicationKey for
     * Engine.initialize, so their setters only affect those checks when called before onCreate.
     */
    private String applicationKey, configurationFile, thirdPartyApplicationKey;

    private IARMediaRenderingListener listener_rendering = null;
    private IEasyARPlanarListener listener_planar_tracker = null;

    /**
     * Every object added to any keyframe, each held once, because addObjectToKeyframe refuses an
     * object that is already here.
     */
    private Vector<ARObject> objects;
    /**
     * Maps a keyframe key (the last path component of the target) to the objects attached to it;
     * each object in a group is also in objects.
     */
    private Map<String, Vector<ARObject>> targets_objects;
    private ARMediaActionsManager actions_manager;
    /**
     * Null until the first successful capture; each capture replaces it and getScreenshot returns
     * the latest one.
     */
    private Bitmap screenshot = null;
    /**
     * Optional container for the GL view; when it is null, setupViews uses the activity's content
     * view instead.
     */
    private ViewGroup renderingView;
    private ProgressBar activityIndicator;

    private EasyAROpenGLRenderer ar_renderer;

    /**
     * Set only after native preparation succeeds and the camera resumes; until then update skips
     * all native tracking work.
     */
    private boolean appReady = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake while the camera view is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        try {
            // Any exception from setting the immersive flags is printed and ignored, so setup
            // still continues.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                                                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE 			// shows layout as if this bar was always visible...
                                                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION	// shows layout as if this bar was always visible...
                                                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN		// shows layout as if this bar was always visible...
                                                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                                                | View.SYSTEM_UI_FLAG_FULLSCREEN);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The native viewer must exist before nativeSetupOSG sizes it.
        nativeCreateViewer();

        Display display = getWindowManager().getDefaultDisplay();
        Point screenSize = new Point();
        // getRealSize includes the areas under the system bars, which matches the full-screen,
        // hide-navigation layout set above.
        display.getRealSize(screenSize);

        nativeSetupOSG(screenSize.x, screenSize.y);

        // Only shows a dialog when the key is rejected; onCreate still goes on with the EasyAR
        // setup.
        checkApplicationKey();

        objects = new Vector<ARObject>();
        targets_objects = new HashMap<String, Vector<ARObject>>();
        m_triggersStatus = new ArrayList<String>();

        activityIndicator = new ProgressBar(this);
        activityIndicator.setIndeterminate(true);
        activityIndicator.setVisibility(View.GONE);

        // create the gesture detectors in order to allow for model manipulation...
        gd = new GestureDetector(this, this);
        // The scale detector receives multi-touch events and the gesture detector receives
        // single-pointer events; setTouchEvent chooses between them.
        sgd = new ScaleGestureDetector(this, this);

        // EasyAR is initialized with the third-party key, which must already be set at this point.
        if (!Engine.initialize(this, thirdPartyApplicationKey)) {
            Log.e("ERROR", "Initialization Failed (wrong EasyAR application key).");
            Toast.makeText(this, Engine.errorMessage(), Toast.LENGTH_LONG).show();
            // The early returns below leave glView and ar_renderer null. onPause and onResume
            // check glView for this reason.
            return;
        } else {
            Log.i("DEBUG", "Initialization Successful (correct EasyAR application key).");
        }

        if (!CameraDevice.isAvailable()) {
            Toast.makeText(this, "CameraDevice not available.", Toast.LENGTH_LONG).show();
            return;
        }

        if (!ImageTracker.isAvailable()) {
            Toast.makeText(this, "ImageTracker not available.", Toast.LENGTH_LONG).show();
            if (listener_planar_tracker != null)
                listener_planar_tracker.trackingInitializedWithStatusAndData(false, null);
            return;
        } else {
            if (listener_planar_tracker != null)
                listener_planar_tracker.trackingInitializedWithStatusAndData(true, null);
        }

        new EasyAROpenGLSurface(this, this);

        ar_renderer = new EasyAROpenGLRenderer(this);
        glView = new GLSurfaceView(this);
        // Requests an OpenGL ES 3 context for the renderer.
        glView.setEGLContextClientVersion(3);

        // Asks GLSurfaceView to keep the EGL context across pauses where the device allows it, so
        // GL resources need not be rebuilt on each resume.
        glView.setPreserveEGLContextOnPause(true);
        // RGBA 8888 with a 16-bit depth buffer and no stencil. The alpha channel, the translucent
        // surface format and the media-overlay Z order let the GL layer be composited over other
        // surfaces.
        glView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);

        glView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        // GLSurfaceView requires the client version and the config chooser before setRenderer, so
        // the order of these calls matters.
        glView.setRenderer(ar_renderer);
        glView.setZOrderMediaOverlay(true);

        actions_manager = ARMediaActionsManager.getInstance();
        // nativePrepareEasyAR runs off the UI thread; onPostExecute then runs back on the UI
        // thread, where adding views is allowed.
        new initTask().execute();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * A background step for native preparation, followed by a UI-thread step that attaches the
     * views and starts the camera.
     */
    private class initTask extends AsyncTask<Void, Integer, Boolean> {
        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return nativePrepareEasyAR();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if(result) {
                java.lang.System.gc();
                setupViews();
                // If the camera does not resume, appReady stays false and update keeps skipping
                // the native calls.
                if (nativeResumeCamera())
                    appReady = true;
            } else if (listener_planar_tracker != null) {
                // A failed preparation is reported to the planar listener with the same call used
                // for a failed availability check.
                listener_planar_tracker.trackingInitializedWithStatusAndData(false, null);
            }
        }
    }

    @Override
    protected void onPause() {
        // Pauses in reverse order of onResume: GL view, native viewer, tracker, then the engine.
        super.onPause();
        if (glView != null) {
            glView.onPause();
        }
        // The native pauses run even when glView is null after an early return in onCreate.
        nativePause();
        nativePauseTracker();
        nativePauseEasyAR();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes the engine first, then the tracker and the native viewer, and the GL view last.
        nativeResumeEasyAR();
        nativeResumeTracker();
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
        // After the lists and the map are nulled, addObjectToKeyframe returns early on its null
        // check instead of touching the registry.
        nativeDestroyViewer();
        objects.clear();
        objects = null;
        targets_objects.clear();
        targets_objects = null;
        listener_rendering = null;
        renderingView = null;
        configurationFile = "";
        // onCreate takes the manager from getInstance, so reset clears the shared instance rather
        // than a private copy.
        if (actions_manager != null)
            actions_manager.reset();
        actions_manager = null;
        if (mVelocityTracker != null)
            mVelocityTracker.recycle();
    }

    @Override
    public void setActionsManager(ARMediaActionsManager manager) {
        // A manager set before onCreate reaches its setup step is replaced there by the shared
        // instance from getInstance.
        this.actions_manager = manager;
    }

    @Override
    public void surfaceCreated() {
        nativeSurfaceCreated();
    }

    @Override
    public void surfaceChanged(int width, int height) {
        nativeSurfaceChanged(width, height);
    }

    @Override
    public void initAREnvironment() {
        // Only recomputes the frame rotation, based on the current display rotation and
        // orientation.
        rotateGLFrame();
    }

    @Override
    public void update() {
        // The pre- and post-rendering callbacks run on every frame, including frames before
        // appReady is set.
        if(listener_rendering != null)
            listener_rendering.preRenderingCallback();

        if(appReady) {
            nativeUpdate();
            // The native side returns the names of the keyframes tracked now, separated by ';'.
            // Example: "a;b" gives [a, b].
            String data = nativeGetNewTriggersStatus();
            ArrayList<String> newTriggers;
            // The empty check is needed because "".split(";") returns one empty string, which
            // would count as a keyframe named "".
            if (!data.equals(""))
                newTriggers = new ArrayList<String>(Arrays.asList(data.split(";")));
            else
                newTriggers = new ArrayList<String>();
            // Example: if the last frame was [a, b] and this frame is [b, c], c is reported found
            // and a is reported lost.
            updateTriggerStatuses(newTriggers);
        }

        if(listener_rendering != null)
            listener_rendering.postRenderingCallback();
    }

    @Override
    public void takeScreenshot(GL10 gl, int w, int h) {
        // b receives the raw pixels and bt receives the reordered result; both hold w*h ints.
        int b[] = new int[w * h];
        int bt[] = new int[w * h];
        IntBuffer ib = IntBuffer.wrap(b);
        ib.position(0);
        try{
            // glReadPixels fills the buffer from the bottom row upward, so row 0 of b is the
            // bottom of the screen.
            gl.glReadPixels(0, 0, w, h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, ib);

            // flip vertically and swap red and blue channels
            int i, j, k;
            for(i=0; i<h; i++)
            {
                // k is the destination row: source row i goes to row h-i-1. Example: with h=480,
                // row 0 goes to row 479.
                for(j=0, k=(h-i-1); j<w; j++)
                {
                    int pix = b[i*w+j];
                    int pb = (pix>>16)&0xff;
                    int pr = (pix<<16)&0x00ff0000;
                    // Swaps bits 0-7 with bits 16-23 and keeps bits 8-15 and 24-31. Example:
                    // 0xFF112233 becomes 0xFF332211, which puts the channels in the order Bitmap
                    // ARGB_8888 reads.
                    int pix1 = (pix&0xff00ff00) | pr | pb;
                    bt[k*w+j] = pix1;
                }
            }
        }catch (Exception e){
            // On failure the method returns without touching screenshot or notifying the listener,
            // so getScreenshot still returns the previous capture.
            return;
        }
        screenshot = Bitmap.createBitmap(bt, w, h, Bitmap.Config.ARGB_8888);
        if(listener_rendering != null)
            listener_rendering.screenshotReady();
    }

    /**
     * Called only from addObjectToKeyframe, the first time a key is seen; it creates an empty Java
     * group before the native setup.
     */
    private void setupKeyframeData(String grpName) {
        Vector<ARObject> array = new Vector<ARObject>();
        targets_objects.put(grpName, array);
        nativeSetupKeyframeData(grpName);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        Log.i("INFO", "onConfigurationChanged");
        super.onConfigurationChanged (newConfig);
    }

    /**
     * The GL view goes in at index 0, under the progress bar at index 1. It runs only from
     * initTask's success path, after glView has been created.
     */
    private void setupViews() {
        ViewGroup.LayoutParams layoutParamsControl = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ViewGroup.LayoutParams layoutParamsProgress = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if(renderingView != null)
        {
            renderingView.addView(glView, 0, layoutParamsControl);
            renderingView.addView(activityIndicator, 1, layoutParamsProgress);
        }
        else
        {
            ViewGroup content = (ViewGroup) (this.getWindow().getDecorView().findViewById(android.R.id.content));
            content.addView(glView, 0, layoutParamsControl);
            content.addView(activityIndicator, 1, layoutParamsProgress);
        }
    }

    /**
     * Chooses the frame angle from the display rotation together with the configuration
     * orientation. The pair tells apart devices whose default orientation is portrait from those
     * whose default is landscape. Example: at ROTATION_90, a portrait configuration gives 90 and a
     * landscape one gives 0.
     */
    private void rotateGLFrame() {
        int deviceOrientation = this.getResources().getConfiguration().orientation;
        int disp = this.getWindowManager().getDefaultDisplay().getRotation();

        if (disp == Surface.ROTATION_0)
        {
            if(deviceOrientation == Configuration.ORIENTATION_LANDSCAPE)
                nativeRotateFrame(0);
            else
                nativeRotateFrame(270);
        }
        else if (disp == Surface.ROTATION_90)
        {
            if(deviceOrientation == Configuration.ORIENTATION_PORTRAIT)
                nativeRotateFrame(90);
            else
                nativeRotateFrame(0);
        }
        else if (disp == Surface.ROTATION_180)
        {
            if(deviceOrientation == Configuration.ORIENTATION_LANDSCAPE)
                nativeRotateFrame(180);
            else
                nativeRotateFrame(90);
        }
        else if (disp == Surface.ROTATION_270)
        {
            if(deviceOrientation == Configuration.ORIENTATION_PORTRAIT)
                nativeRotateFrame(270);
            else
                nativeRotateFrame(180);
        }

        // Runs after the frame rotation so that each registered object re-adjusts its billboard
        // for the new orientation.
        for (ARObject o : objects)
            o.adjustBillboardForOrientation(-1);
    }

    void setEnable(boolean enable) {
        nativeSetEnable(enable);
    }

    private void checkApplicationKey() {
        // The license manager checks applicationKey, which setApplicationKey must have set before
        // onCreate.
        boolean valid = ARMediaLicenseManager.getInstance(this).checkApplicationKey(applicationKey);
        if(!valid)
        {
            // Called from onCreate on the UI thread, so runOnUiThread runs the dialog code at
            // once. The dialog only warns and blocks nothing.
            runOnUiThread(
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            AlertDialog.Builder builder = new AlertDialog.Builder(EasyARPlanarTrackerActivity.this);

                            // Set the alert dialog title
                            builder.setTitle("Application Key not valid.")
                                    .setMessage("Please be sure to use the ARMedia Tracker SDK with the app for which you have a valid license for.");

                            AlertDialog dialog = builder.create();

                            dialog.show();
                        }
                    });
        }
    }

    public void setARObjectForGestures(ARObject object) {
        // Target of the rotate and scale gestures; while it is null, onScroll and onScale change
        // nothing.
        gesturesObject = object;
    }

    public void setTouchEvent(MotionEvent ev) {
        // A second finger sends the event only to the scale detector, so single-pointer gestures
        // in gd see no events while two fingers are down.
        if(ev.getPointerCount() > 1)
            sgd.onTouchEvent(ev);
        else
            gd.onTouchEvent(ev);
    }

    public void setEnableForKeyframe(boolean enable, String target) {
        // Reduces the path to the same key form the registry uses, so a full path and a bare name
        // reach the same native keyframe.
        String key = lastPathComponent(target);
        nativeSetEnableForKeyframe(enable, key);
    }

    public void setEnableForAllKeyframes(boolean enable) {
        // Goes over registry keys only, so a keyframe added with addKeyframe but never given an
        // object is not toggled.
        for(String key: targets_objects.keySet())
            setEnableForKeyframe(enable, key);
    }

    public void setEnableAllObjects(boolean enable) {
        // Changes only the Java enabled flag, which pickObjectFromScreenLocation checks.
        for(ARObject object: objects)
            object.enabled = enable;
    }

    public void setEnableAllObjectsForKeyframe(boolean enable, String key) {
        // The lookup uses key as given, so it must already be a last path component.
        Vector<ARObject> group = targets_objects.get(key);
        for (ARObject object : group)
            object.enabled = enable;
    }

    /**
     * All found events are sent before any lost event, each in list order. For a found keyframe
     * the planar listener is called before the actions manager; for a lost one, after it.
     */
    public void updateTriggerStatuses(ArrayList<String> triggersStatus) {
        for(String t: triggersStatus) {
            if(m_triggersStatus.contains(t)) {
                // nothing to do...
            } else {
                if(listener_planar_tracker != null)
                    listener_planar_tracker.foundKeyframeWithNameAndData(t, null);
                // fire event trigger found
                JSONObject jsonAction = new JSONObject();
                JSONObject jsonParams = new JSONObject();
                try {
                    // The event JSON has the shape {name, source: getName(), parameters: {tracker:
                    // "_anonymous_", keyframe}}.
                    jsonAction.put("name", "on_keyframe_found");
                    jsonAction.put("source", getName());
                    jsonParams.put("tracker", "_anonymous_");
                    // A null name in the list is sent as "_anonymous_".
                    jsonParams.put("keyframe", t==null? "_anonymous_" : t);
                    jsonAction.put("parameters", jsonParams);
                } catch (JSONException E) {
                    E.printStackTrace();
                }
                ARMediaEvent event_trigger_found = new ARMediaEvent(jsonAction);
                if(actions_manager != null)
                    actions_manager.handle(event_trigger_found);
                else
                    Log.i("DEBUG", "empty actions manager...");
            }
        }

        for(String t: m_triggersStatus) {
            if(triggersStatus.contains(t)) {
                // nothing to do...
            } else {
                // fire event trigger lost
                JSONObject jsonAction = new JSONObject();
                JSONObject jsonParams = new JSONObject();
                try {
                    jsonAction.put("name", "on_keyframe_lost");
                    jsonAction.put("source", getName());
                    jsonParams.put("tracker", "_anonymous_");
                    jsonParams.put("keyframe", (t == null?"_anonymous_":t));
                    jsonAction.put("parameters", jsonParams);
                } catch (JSONException E) {
                    E.printStackTrace();
                }
                ARMediaEvent event_trigger_lost = new ARMediaEvent(jsonAction);
                if(actions_manager != null)
                    actions_manager.handle(event_trigger_lost);
                else
                    Log.i("DEBUG", "empty actions manager...");
                if(listener_planar_tracker != null)
                    listener_planar_tracker.lostKeyframeWithNameAndData(t, null);
            }
        }
        // finally, store the current trigger status...
        m_triggersStatus = triggersStatus;
    }

    public void setConfigurationFile(String configuration) {
        configurationFile = configuration;
        // Stored for getConfigurationFile and also passed to the native side straight away.
        nativeSetConfigurationFile(configurationFile);
    }

    public String getConfigurationFile() {
        return this.configurationFile;
    }

    public void setApplicationKey(String key) {
        applicationKey = key;
        nativeSetApplicationKey(applicationKey);
    }

    public void setThirdPartyApplicationKey(String key) {
        thirdPartyApplicationKey = key;
        nativeSetThirdPartyApplicationKey(thirdPartyApplicationKey);
    }

    public String getApplicationKey() {
        return this.applicationKey;
    }

    public String getThirdPartyApplicationKey() { return this.thirdPartyApplicationKey; }

//	**************************************************************************************************************************************************************************
// 	TARGETS
//	**************************************************************************************************************************************************************************

    public String lastPathComponent(String s) {
        // Example: "dir/pic.jpg" gives "pic.jpg", and a string with no '/' comes back whole.
        // "a/b/" gives "b" because split drops trailing empty strings. A null argument throws
        // NullPointerException.
        String[] elements = s.split("/");
        return elements[elements.length-1];
    }

    public void addObjectToKeyframe(ARObject object, String target) {
        if(object == null)
            return;

        if(targets_objects == null)
        {
            // This holds after onDestroy, which nulls the map.
            Log.i("EASYAR_PLANAR", "WARNING: must init structures before adding objects to any keyframe.");
            return;
        }

        String key = lastPathComponent(target);

        if(!targets_objects.containsKey(key))
        {
            Log.i("EASYAR_PLANAR", "must setup keyframe data for the 1st time...");
            // The group is created before the native add, so it stays, possibly empty, even when
            // nativeAddObject fails.
            setupKeyframeData(key);
        }

        // The check covers all keyframes, so through this method an object can belong to only one
        // keyframe.
        if(objects.contains(object))
        {
            Log.i("EASYAR_PLANAR", "WARNING: object already added (won't add again).");
            return;
        }

        // The native call gets the full target, while the Java registry is keyed by its last path
        // component. Both Java lists are updated only when the native side accepts the object.
        if(nativeAddObject(object.getObjectIdentifier(), target))
        {
            Vector<ARObject> group = targets_objects.get(key);
            group.add(object);
            objects.add(object);
        }
        else
            Log.i("EASYAR_PLANAR", "WARNING: could not add specified object.");
    }


    public void removeObjectFromKeyframe(ARObject object, String target) {
        if(object == null)
            return;

        // Native removal runs before the Java lookup. An unregistered target has no group.
        nativeRemoveObject(object.getObjectIdentifier(), target);
        String key = lastPathComponent(target);
        Vector<ARObject> group = targets_objects.get(key);
        if(group != null)
            group.remove(object);

        // The object leaves the flat list only when no group still holds it.
        boolean removeFromAllObjects = true;
        for(Vector<ARObject> g: targets_objects.values())
            if(g.contains(object))
            {
                removeFromAllObjects = false;
                break;
            }
        if(removeFromAllObjects)
            objects.remove(object);
    }

    public Vector<ARObject> getObjectsForKeyframe(String target) {
        String key = lastPathComponent(target);
        // Returns the live group vector, or null for a keyframe that has never had an object
        // added.
        return targets_objects.get(key);
    }

    public Vector<ARObject> getObjects() {
        // Returns the live list rather than a copy, so changes made by callers affect the
        // registry.
        return objects;
    }

//	GESTURE RECOGNITION HEADERS
    /*
     * (non-Javadoc)
     *
     * @see android.view.GestureDetector.OnGestureListener#onDown(android.view.MotionEvent)
     */
    @Override
    public boolean onDown(MotionEvent e) {
        if(mVelocityTracker == null) {
            // Retrieve a new VelocityTracker object to watch the velocity of a
            // motion.
            mVelocityTracker = VelocityTracker.obtain();
        } else {
            // Reset the velocity tracker back to its initial state.
            mVelocityTracker.clear();
        }

        // The down event starts the sample set that onScroll adds to and measures.
        mVelocityTracker.addMovement(e);
        return false;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.view.GestureDetector.OnGestureListener#onFling(android.view.MotionEvent, android.view.MotionEvent, float, float)
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.view.GestureDetector.OnGestureListener#onLongPress(android.view.MotionEvent)
     */
    @Override
    public void onLongPress(MotionEvent e) {
    }

    /*
     * (non-Javadoc)
     *
     * @see android.view.GestureDetector.OnGestureListener#onScroll(android.view.MotionEvent, android.view.MotionEvent, float, float)
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // The rotation is only about the z axis, and its angle depends only on the horizontal
        // share of the velocity.
        if(gesturesObject != null) {
            float rspeed = 1.75f;
            mVelocityTracker.addMovement(e2);

            // When you want to determine the velocity, call computeCurrentVelocity(). Then call getXVelocity() and getYVelocity() to retrieve the velocity for each pointer ID.
            // Make sure to compute the velocity before calling getXVelocity() and getYVelocity()
            mVelocityTracker.computeCurrentVelocity(1000);

            final float vX = mVelocityTracker.getXVelocity();
            final float vY = mVelocityTracker.getYVelocity();

            // vT is the speed, the length of the (vX, vY) vector.
            float vT = (float) Math.sqrt(vX*vX+vY*vY);

            // The threshold prevents dividing by a speed of zero or near zero.
            if(vT > 0.001f) {
                Vector3 axis = new Vector3(0, 0, 1);
                // Example: vX=300 and vY=400 give vT=500 and radians = 1.75*0.6/50 = 0.021. The
                // size is at most 1.75/50 = 0.035 per scroll event, and the sign follows the
                // horizontal direction.
                float radians = rspeed * (vX/vT) / 50;

                Quaternion quat = new Quaternion(axis, radians);
                double x = quat.getX();
                double y = quat.getY();
                double z = quat.getZ();
                double w = quat.getW();
                Vector4f rotation = new Vector4f((float)x, (float)y, (float)z, (float)w);
                // The quaternion components are passed to rotateBy in x, y, z, w order.
                gesturesObject.rotateBy(rotation);
            }
        }
        return false;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.view.GestureDetector.OnGestureListener#onShowPress(android.view.MotionEvent)
     */
    @Override
    public void onShowPress(MotionEvent e) {
    }

    /*
     * (non-Javadoc)
     *
     * @see android.view.GestureDetector.OnGestureListener#onSingleTapUp(android.view.MotionEvent)
     */
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.view.ScaleGestureDetector.OnScaleGestureListener#onScaleBegin(android.view.ScaleGestureDetector)
     */
    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // Returning true lets the detector go on delivering onScale for this gesture.
        return true;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.view.ScaleGestureDetector.OnScaleGestureListener#onScale(android.view.ScaleGestureDetector)
     */
    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        if(gesturesObject != null) {
            // Because onScale returns true, each factor is relative to the previous event, and
            // scaleBy applies the factors one after another.
            float s = detector.getScaleFactor();
            if(gesturesObject != null) {
                // Limits each step to the range [0.05, 1.95]. Example: 2.3 becomes 1.95, and 0.01
                // becomes 0.05. The same factor is applied on all three axes.
                if(s<=0.05f)
                    s=0.05f;
                if(s>=1.95f)
                    s=1.95f;
                Vector3f scale = new Vector3f(s, s, s);
                gesturesObject.scaleBy(scale);
            }
        }
        return true;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.view.ScaleGestureDetector.OnScaleGestureListener#onScaleEnd(android.view.ScaleGestureDetector)
     */
    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }

//	********************************

    public void pickObjectFromScreenLocation(Point point) {
        // The native hit test records the hit, and nativeGetPickedKeyframe returns its id, or -1
        // when nothing was hit.
        nativePickObjectFromScreenLocation(point.x, point.y);
        int hitId = nativeGetPickedKeyframe();
        if(hitId != -1) {
            for(ARObject o: objects) {
                // Each registered object searches its own tree for the id, and the first match
                // stops the loop.
                pickedObject = o.searchForObjectWithObjectId(hitId);
                if(pickedObject != null) {
                    // A disabled match gives null instead of continuing the search with the next
                    // object.
                    if(pickedObject.enabled == false)
                        pickedObject = null;
                    break;
                }
            }
        } else
            pickedObject = null;
    }

    public void setCameraNearAndFar(float cameraNear, float cameraFar) {
        nativeSetCameraNearAndFar(cameraNear, cameraFar);
    }

    /**
     * Result of the last pickObjectFromScreenLocation call: null after a miss or a disabled hit.
     */
    private ARObject pickedObject = null;
    private ARObject gesturesObject = null;

    public ARObject getPickedObject() {
        return pickedObject;
    }

    public void setRenderingListener(IARMediaRenderingListener l) {
        listener_rendering = l;
    }

    public void setPlanarListener(IEasyARPlanarListener l) {
        listener_planar_tracker = l;
    }

    public Bitmap getScreenshot() {
        return screenshot;
    }

    //	DEALING WITH VIEWS
    // to be set up in order to define a 'containing view' for the GLView defined internally...
    public void setARView(ViewGroup view) {
        // Takes effect only when it is set before initTask's success path runs setupViews.
        renderingView = view;
    }

    public ViewGroup getARView() {
        return renderingView;
    }


//	RECOGNIZE CLASS HELPERS

    @Override
    public String getName() {
        // This string is the "source" field of every keyframe event this class sends.
        return "_application_";
    }

    public void addKeyframe(String targetUUID) {
        String targetName = lastPathComponent(targetUUID);
        // The native side gets both the full identifier and its last path component; the Java
        // registry is not changed.
        nativeAddKeyframe(targetUUID, targetName);
    }

    public void pauseTracker() {
        nativePauseTracker();
    }

    public void resumeTracker() {
        nativeResumeTracker();
    }

    public void pauseCamera() {
        nativePauseCamera();
    }

    public void resumeCamera() {
        nativeResumeCamera();
    }

    public void pause() {
        // Unlike onPause, this leaves the engine and the native viewer running and stops only the
        // tracker and the camera.
        nativePauseTracker();
        nativePauseCamera();
    }

    public void resume() {
        // Resumes in the same order as pause(), tracker first; unlike initTask, it does not set
        // appReady from the camera result.
        nativeResumeTracker();
        nativeResumeCamera();
    }

    public int getCaptureWidth() {
        return nativeGetCaptureWidth();
    }

    public int getCaptureHeight() {
        return nativeGetCaptureHeight();
    }

    public void setSizeForKeyframe(float w, float h, String targetUUID) {
        nativeSetSizeForKeyframe(w, h, targetUUID);
    }

    public void takeScreenshot() {
        // The capture happens later, on the renderer's side, and arrives through
        // takeScreenshot(GL10, int, int) and then screenshotReady. When init stopped early,
        // ar_renderer is null and nothing happens.
        if(ar_renderer != null)
            ar_renderer.takeScreenshot();
    }

    /**
     * These natives are static, so no reference to the activity instance is passed to them.
     */
    private static native boolean nativePrepareEasyAR();
    private native static boolean nativeResumeCamera();

    private static native void nativePauseCamera();


    private static native void nativeDestroyViewer();

    private static native void nativeCreateViewer();

    private static native void nativeSetupOSG(int w, int h);

    private static native void nativeResumeTracker();

    private static native void nativePause();

    private static native void nativePauseEasyAR();

    private static native void nativePauseTracker();

    private static native void nativeSetupKeyframeData(String groupName);

    private static native void nativeResumeEasyAR();

    private static native void nativeResume();

    private static native void nativeSurfaceCreated();

    private static native void nativeSurfaceChanged(int w, int h);

    private static native void nativeRotateFrame(int angle);

    private static native void nativeSetEnable(boolean enabled);

    private static native void nativeSetConfigurationFile(String name);

    private static native void nativeSetApplicationKey(String key);
    private static native void nativeSetThirdPartyApplicationKey(String key);

    private static native void nativeSetCameraNearAndFar(float cameraNear, float cameraFar);

    private static native void nativePickObjectFromScreenLocation(float x, float y);
    private static native int nativeGetPickedKeyframe();

    private static native void nativeSetSizeForKeyframe(float width, float height, String target);

    private static native String nativeGetNewTriggersStatus();
    private static native void nativeSetEnableForKeyframe(boolean enable, String targetName);
    private static native void nativeAddKeyframe(String groupID, String grpName);
    private static native int nativeGetCaptureWidth();
    private static native int nativeGetCaptureHeight();
    private static native boolean nativeAddObject(int addr, String targetName);
    private static native void nativeUpdate();
    private static native void nativeRemoveObject(int addr, String target);

    static {
        // Runs once when the class initializes, before any native method can be called; EasyAR is
        // loaded before armedia.
        System.loadLibrary("EasyAR");
        System.loadLibrary("armedia");
    }
}
