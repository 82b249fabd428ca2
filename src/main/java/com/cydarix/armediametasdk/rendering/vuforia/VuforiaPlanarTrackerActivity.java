/*
 * Hosts an augmented-reality view that connects the Android lifecycle, OpenGL surface callbacks
 * and touch gestures to the native tracking and rendering libraries loaded when the class is first
 * used. On first start, onStart runs a status state machine: initApplication, a background Vuforia
 * init task, passing the configuration file, and a background tracker-data load, after which the
 * GL view is attached and the camera started. Each renderer update runs the native update, reads
 * the active trigger list and turns differences from the previous list into found and lost events
 * for the actions manager and the planar listener. ARObjects are held in a flat vector and in
 * per-keyframe vectors keyed by the last path component, mirroring native add and remove calls,
 * while mShutdownLock keeps the two background native tasks from overlapping.
 */
package com.cydarix.armediametasdk.rendering.vuforia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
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
import com.cydarix.armediametasdk.rendering.core.ARMediaEvent;
import com.cydarix.armediametasdk.rendering.core.ARObject;
import com.cydarix.armediametasdk.rendering.core.IARMediaEventSourceListener;
import com.cydarix.armediametasdk.rendering.core.IARMediaRenderingListener;
import com.cydarix.armediametasdk.rendering.vuforia.listener.IVuforiaOpenGLRendererListener;
import com.cydarix.armediametasdk.rendering.vuforia.listener.IVuforiaPlanarListener;
import com.cydarix.armediametasdk.rendering.vuforia.renderer.VuforiaOpenGLRenderer;
import com.cydarix.armediametasdk.rendering.vuforia.renderer.VuforiaOpenGLSurface;

import java.nio.Buffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends the renderer listener so the GL renderer can call surfaceCreated, surfaceChanged,
 * initAREnvironment, update and takeScreenshot here, and implements both gesture listeners so
 * setTouchEvent can route touches back into this class.
 */
public class VuforiaPlanarTrackerActivity extends IVuforiaOpenGLRendererListener implements IARMediaEventSourceListener, GestureDetector.OnGestureListener, ScaleGestureDetector.OnScaleGestureListener {

    protected static final String TAG = "ARMEDIA_PLANAR";

    static {
        // Both libraries are loaded in this static block, before any instance exists, so the
        // native methods declared below are resolved by the time onCreate calls
        // nativeCreateViewer.
        System.loadLibrary("Vuforia");
        System.loadLibrary("armedia");
    }

    /**
     * onStart sets mCurrentCamera to the back-camera value on first start, and
     * INVALID_SCREEN_ROTATION marks mLastScreenRotation as unknown until the next camera-running
     * update.
     */
    static final int CAMERA_DIRECTION_DEFAULT = 0;
    static final int CAMERA_DIRECTION_BACK = 1;
    private static final int INVALID_SCREEN_ROTATION = -1;

    /**
     * Obtained on the first onDown, cleared on each later onDown, fed by onScroll and recycled in
     * onDestroy.
     */
    private VelocityTracker mVelocityTracker = null;

    // AR-ENGINE STUFF (Open-GL)
    private GLSurfaceView glView; // the GLSurfaceView on which content is drawn
    /**
     * Created in onStart on first start only, so takeScreenshot() must not be called before
     * onStart has run.
     */
    private VuforiaOpenGLRenderer ar_renderer = null; // the custom renderer

    // AR-ENGINE STUFF (Vuforia)
    private String applicationKey;
    private String thirdPartyApplicationKey;
    /**
     * Flat list used by picking, enabling and billboard adjustment; addObjectToKeyframe rejects
     * any object already in it, so an object enters it at most once through that method.
     */
    private Vector<ARObject> objects; // vector of all AR-objects

    private String configurationFile;
    /**
     * Keys are the last path component of a keyframe name, and each vector is created by
     * setupKeyframeData the first time an object is added for that key.
     */
    private Map<String, Vector<ARObject>> targets_objects; // vector of all AR-objects associated to a specific target

    // FEEDBACK
    private ARMediaActionsManager actions_manager;
    /**
     * Trigger names that were active at the previous update; updateTriggerStatuses compares
     * against it and then replaces it wholesale.
     */
    private ArrayList<String> m_triggersStatus;

    // TAP & GESTURES
    private ARObject pickedObject = null;
    /**
     * Only this object is rotated by scrolls and scaled by pinches, and while it is null both
     * gestures do nothing.
     */
    private ARObject gesturesObject = null;
    private IARMediaRenderingListener listener_rendering = null; // rendering listener
    private IVuforiaPlanarListener listener_planar_tracker = null; // tracker listener
    // FLAGS
    private boolean showActivityIndicatorWhenBusy = false;

    // VIEWS
    private ViewGroup renderingView;
    /**
     * Created hidden in onCreate, shown by setConfigurationFile when the busy flag is set, hidden
     * again when LoadTrackerTask finishes, and put into the view tree at the INITED step.
     */
    private ProgressBar activityIndicator;
    /**
     * Replaced on each successful GL read; if the read throws, the previous bitmap stays.
     */
    private Bitmap screenshot = null;

    // If we're just starting the application, or we're resuming it (ex. for coming from background)
    private boolean first_start = true;

    /** Lock serializing the Vuforia initialization and tracker loading tasks */
    private final Object mShutdownLock = new Object();

    /** AppStatus */
    private static final int APPSTATUS_UNINITED         = -1;
    /**
     * The numeric order matters because updateApplicationStatus compares statuses with
     * greater-than to drop a late INITED request.
     */
    private static final int APPSTATUS_INIT_APP         =  0;
    private static final int APPSTATUS_INIT_VUFORIA     =  1;
    private static final int APPSTATUS_INIT_TRACKER     =  2;
    private static final int APPSTATUS_INIT_APP_AR      =  3;
    private static final int APPSTATUS_LOAD_TRACKER     =  4;
    private static final int APPSTATUS_INITED           =  5;
    private static final int APPSTATUS_CAMERA_STOPPED   =  6;
    private static final int APPSTATUS_CAMERA_RUNNING   =  7;

    /** Current application state */
    private int mAppStatus = APPSTATUS_UNINITED;

    /**
     * update writes the current display rotation here after each camera-running frame, and
     * onConfigurationChanged resets it to the invalid marker.
     */
    private int mLastScreenRotation = INVALID_SCREEN_ROTATION;
    /**
     * Set in onStart before the state machine starts, because InitVuforiaTask passes it to
     * nativeSetInitParametersVuforia.
     */
    private int mVuforiaFlags = 0;
    int mCurrentCamera = CAMERA_DIRECTION_DEFAULT;

    /**
     * Reads the whole framebuffer as RGBA bytes and rebuilds it as an ARGB bitmap: GL row y
     * becomes bitmap row height-y-1 (with height 4, GL row 0 lands in row 3), and in each pixel
     * the lowest and third bytes swap while the other two stay. If glReadPixels throws, the method
     * returns without touching the previous screenshot or notifying the listener.
     */
    @Override
    public final void takeScreenshot(GL10 gl, int width, int height) {
        final int screenshotSize = width * height;
        int pixelsBuffer[] = new int[screenshotSize];
        int pixels[] = new int[screenshotSize];
        IntBuffer ib = IntBuffer.wrap(pixelsBuffer);
        ((Buffer) ib).position(0);
        int bindex;
        try {
            gl.glReadPixels(0, 0, width, height, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, ib);
            // OpenGL bitmap is upside-down and BGR, fix bitmap.
            for (int y = 0; y < height; y++) {
                bindex = y * width;
                for (int x = 0; x < width; x++) {
                    int pix = pixelsBuffer[bindex + x];
                    // Worked example: 0xAABBCCDD keeps 0xAA00CC00, moves 0xBB down to the low byte
                    // and 0xDD up to the third byte, giving 0xAADDCCBB; the mask is applied before
                    // the shift, so the sign bit cannot spread.
                    pixels[(height - y - 1) * width + x] = (pix & 0xff00ff00) | ((pix & 0x00ff0000) >> 16) | ((pix & 0x000000ff) << 16);
                }
            }
        } catch (Exception e) {
            return;
        }

        screenshot = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        if(listener_rendering!=null) listener_rendering.screenshotReady();

    }

    /**
     * Puts a fresh empty vector under the key, replacing any existing one, so it is only called
     * when the key is absent.
     */
    private void setupKeyframeData(String keyframe){
        Vector<ARObject> newObjVector = new Vector<>();
        targets_objects.put(keyframe, newObjVector);
        nativeSetupKeyframeData(keyframe);
    }

    /**
     * Splits on '/' and keeps the last piece: "a/b/c.xml" gives "c.xml", a name without a slash
     * comes back whole, and "a/b/" gives "b" because split drops trailing empty strings.
     */
    public String lastPathComponent(String path){
        String[]  parts = path.split("/");
        return parts[parts.length-1];
    }

    /**
     * The Java map uses the stripped name, but the native add receives the full keyframe string.
     * The keyframe entry is created before the duplicate check, so a rejected add can still leave
     * an empty vector registered. Because the duplicate check is against the flat list, an object
     * already held under one keyframe cannot be added to a second one through this method.
     */
    public void addObjectToKeyframe(ARObject obj, String keyframe)
    {
        if(obj == null) return;

        if(targets_objects==null){
            Log.i("ARMEDIA_PLANAR","WARNING: must init structures before adding objects to any keyframe.");
            return;
        }

        String keyframe_id_last_component =  lastPathComponent(keyframe);

        if(!targets_objects.containsKey(keyframe_id_last_component)){
            setupKeyframeData(keyframe_id_last_component);
        }

        if (objects.contains(obj)) {
            Log.i("ARMEDIA_PLANAR","WARNING: object already added (won't add again).");
            return;
        }

        // The Java lists change only when the native side accepts the object, which keeps both
        // sides consistent on failure.
        boolean ok = nativeAddObject(obj.getObjectIdentifier(), keyframe);

        if (ok) {
            targets_objects.get(keyframe_id_last_component).add(obj);
            objects.add(obj);
        }
        else {
            Log.i("ARMEDIA_PLANAR","WARNING: could not add specified object.");
        }

    }

    /**
     * Native removal happens first, then the object leaves this keyframe's vector. It leaves
     * objects only when no keyframe vector still contains it, which is the case in which
     * not_used_anymore stays true. The keyframe must already have been set up.
     */
    public void removeObjectFromKeyframe(ARObject obj, String keyframe) {
        if (obj == null) {
            return;
        }
        nativeRemoveObject(obj.getObjectIdentifier(), keyframe);
        String keyframe_id_last_component = lastPathComponent(keyframe);
        // Vector.remove matches with equals, and when the object is not in this keyframe the
        // vector stays unchanged while the scan below still runs.
        targets_objects.get(keyframe_id_last_component).remove(obj);


        // if we just removed the unique occurrence of the object (belonging to only one keyframe),
        // also remove it from the general vector collecting all objects
        boolean not_used_anymore = true;
        for (Vector<ARObject> keyframe_objects : targets_objects.values()) {
            if (keyframe_objects.contains(obj)) {
                not_used_anymore = false;
                break;
            }
        }
        if (not_used_anymore) {
            objects.remove(obj);
        }
    }

    /**
     * Accepts a full path or a bare name, returns the map's own vector so callers' changes affect
     * the tracked state, and returns null for a keyframe that was never set up.
     */
    public Vector<ARObject> getObjectsForKeyframe(String keyframe_name) {
        String keyframe_id_last_component = lastPathComponent(keyframe_name);
        return targets_objects.get(keyframe_id_last_component);
    }

    /**
     * Returns the live vector itself, not a copy.
     */
    public Vector<ARObject> getObjects() {
        return objects;
    }

    /**
     * Delegates to the renderer; the GL overload above stores the bitmap and notifies the
     * rendering listener through screenshotReady.
     */
    public void takeScreenshot() {
        ar_renderer.takeScreenshot();
    }

    /**
     * The native pick runs first and the id is read afterwards, with -1 meaning nothing was hit.
     * Each top-level object's tree is searched in list order, the first match wins, and a disabled
     * match sets the result to null and stops the search. When the id is not -1 but no object
     * matches, pickedObject keeps its previous value.
     */
    public void pickObjectFromScreenLocation(Point p) {
        nativePickObjectFromScreenLocation(p.x, p.y);
        int picked_object_id = nativeGetPickedKeyframe();
        if (picked_object_id != -1) {
            Vector<ARObject> keyframe_objs = objects;
            // TODO: improve search using some kind of hash table / map
            for (ARObject obj : keyframe_objs) {
                pickedObject = obj.searchForObjectWithObjectId(picked_object_id);
                if (pickedObject!= null) {

                    if(pickedObject.enabled==false) pickedObject = null;
                    return;
                }
            }
        }
        else {
            pickedObject = null;
        }
    }
    public void setCameraNearAndFar(float nearPlane, float farPlane) {
        nativeSetCameraNearAndFar(nearPlane, farPlane);
    }

    public ARObject getPickedObject() { return pickedObject; }
    public void setRenderingListener(IARMediaRenderingListener l) {
        listener_rendering = l;
    }
    public void setPlanarListener(IVuforiaPlanarListener l) { listener_planar_tracker = l;}
    /**
     * Read by setConfigurationFile to show the indicator and by LoadTrackerTask to hide it.
     */
    public void mustShowActivityIndicatorWhenBusy(boolean value) {
        showActivityIndicatorWhenBusy = value;
    }
    public Bitmap getScreenshot() {return screenshot;}
    /**
     * The key is stored and forwarded to native right away, with no dependence on the
     * initialization state.
     */
    public void setApplicationKey(String applicationKey) {
        this.applicationKey = applicationKey;
        nativeSetApplicationKey(applicationKey);
    }

    public void setThirdPartyApplicationKey(String thirdPartyApplicationKey) {
        this.thirdPartyApplicationKey = thirdPartyApplicationKey;
        nativeSetThirdPartyApplicationKey(thirdPartyApplicationKey);
    }
    public String getApplicationKey() { return this.applicationKey; }
    public String getThirdPartyApplicationKey() { return this.thirdPartyApplicationKey; }
    /**
     * Requires onCreate to have run when the busy flag is set, since the indicator is created
     * there. The native side gets the real display size before the file name. A file set before
     * onStart is also sent again by the INIT_APP_AR step of the state machine.
     */
    public void setConfigurationFile(String configurationFile) {
        if(showActivityIndicatorWhenBusy) activityIndicator.setVisibility(View.VISIBLE);

        this.configurationFile = configurationFile;
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        // getRealSize reports the full display size without subtracting system decoration areas.
        display.getRealSize(size);
        int w = size.x;
        int h =	size.y;

        nativeSurfaceChanged(w, h);
        nativeSetConfigurationFile(this.configurationFile);
    }

    public String getConfigurationFile() { return configurationFile; }
    public void setARView(ViewGroup viewGroup) {
        renderingView = viewGroup;
    }

    public void updateRenderView() { }
    public ViewGroup getARView() { return renderingView; }


    /**
     * The native viewer is created before super.onCreate and before any Java structure, so it
     * exists by the time later lifecycle callbacks and native calls reach it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        nativeCreateViewer();

        // setup AR-stuff
        super.onCreate(savedInstanceState);

        objects = new Vector<ARObject>();
        targets_objects= new HashMap<String,Vector<ARObject>>();

        m_triggersStatus = new ArrayList<String>();

        // create ProgressBar (activity indicator)
        activityIndicator = new ProgressBar(this);
        activityIndicator.setIndeterminate(true);
        activityIndicator.setVisibility(View.GONE);
    }

    /**
     * Immersive flags and gesture detectors are reapplied on every start, while the state machine,
     * renderer and views are built only on first start.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // keep the screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        try
        {
            int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            getWindow().getDecorView().setSystemUiVisibility(uiOptions);
        }catch(Exception e)
        {
            e.printStackTrace();
        }
        if(first_start)
        {

            // Flags and camera are set before the state machine because the INIT_VUFORIA step
            // starts a task that reads mVuforiaFlags.
            mVuforiaFlags = 8;
            mCurrentCamera = CAMERA_DIRECTION_BACK;

            // Runs INIT_APP and then INIT_VUFORIA synchronously; the latter only starts a
            // background task, so onStart returns before the native side is ready.
            updateApplicationStatus(APPSTATUS_INIT_APP);


            // The shared singleton is the default, and setActionsManager can replace it later.
            actions_manager = ARMediaActionsManager.getInstance();


            VuforiaOpenGLSurface s =  new VuforiaOpenGLSurface(this,this);

            ar_renderer = new VuforiaOpenGLRenderer(this); // the custom renderer

            glView = new GLSurfaceView(this);
            // Requests an ES 3 context kept across pauses, 8 bits per colour channel with alpha, a
            // 16-bit depth buffer and no stencil, on a translucent surface ordered as a media
            // overlay above other surface views.
            glView.setEGLContextClientVersion(3);
            glView.setPreserveEGLContextOnPause(true);
            glView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
            glView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
            glView.setRenderer(ar_renderer);
            glView.setZOrderMediaOverlay(true);

            // A container set through setARView before onStart is emptied and used; otherwise the
            // activity's content root is used. Either way only the 1x1 surface is inserted now, at
            // index 0, and the GL view follows at the INITED step.
            if (renderingView != null) {
                renderingView.removeAllViews();
                renderingView.addView(s, 0, new ViewGroup.LayoutParams(1, 1));
            }
            else {
                final ViewGroup controlRoot= (ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content);
                controlRoot.addView(s, 0, new ViewGroup.LayoutParams(1, 1));
            }
        }

        // initiate GestureDetector
        gd = new GestureDetector(this, this);
        sgd = new ScaleGestureDetector(this,this);
    }

    private GestureDetector gd = null;
    private ScaleGestureDetector sgd = null;
    /**
     * Events with more than one pointer go only to the scale detector, all others only to the
     * gesture detector. It must be called after onStart, because both detectors are null until
     * then.
     */
    public void setTouchEvent(MotionEvent event) {
        if(event.getPointerCount() > 1)
            sgd.onTouchEvent(event);
        else
            gd.onTouchEvent(event);
    }



    /**
     * The GL view pauses before the native side, and first_start is cleared so the next onStart
     * does not rebuild everything.
     */
    @Override
    protected void onPause()
    {
        // pause GLView
        super.onPause();
        if (glView != null)
        {
            glView.onPause();
        }
        // pause Vuforia view
        nativePause();
        nativePauseVuforia();

        first_start = false;
    }

    /**
     * Resumes in reverse of onPause: Vuforia, then the native viewer, then the GL view.
     */
    @Override
    protected void onResume()
    {
        // resume Vuforia view
        super.onResume();
        nativeResumeVuforia();
        nativeResume();
        // resume GLView
        if (glView != null)
        {
            glView.onResume();
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        first_start = false;
    }

    /**
     * The native side is stopped and destroyed before the Java lists are dropped. After this, any
     * method that touches objects or targets_objects throws a NullPointerException. The actions
     * manager is reset because the default one is a shared singleton.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        nativeStopVuforia();

        nativeDestroyViewer();
        // TO-DO: re-think about memory deallocation

        objects.clear();
        objects = null;

        targets_objects.clear();
        targets_objects = null;

        ar_renderer=null;

        listener_rendering = null;
        renderingView = null;
        configurationFile="";

        if(actions_manager!=null) actions_manager.reset();
        actions_manager=null;

        if(mVelocityTracker!=null) mVelocityTracker.recycle();
    }


    /**
     * Resetting the rotation marks it unknown until the next camera-running update records the new
     * one.
     */
    @Override
    public void onConfigurationChanged(Configuration config)
    {
        super.onConfigurationChanged(config);

        storeScreenDimensions();
        mLastScreenRotation = INVALID_SCREEN_ROTATION;
    }

    /**
     * Maps display rotation plus orientation to a frame rotation in degrees. ROTATION_0 gives 0 in
     * landscape and 270 otherwise. ROTATION_90 gives 90 in portrait and 0 otherwise. ROTATION_180
     * gives 180 in landscape and 90 otherwise. ROTATION_270 gives 270 in portrait and 180
     * otherwise.
     */
    private void rotateGLFrame() {
        int orientation = getResources().getConfiguration().orientation;

        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        if (rotation == Surface.ROTATION_0) {
            if(orientation == Configuration.ORIENTATION_LANDSCAPE)
                nativeRotateFrame(0);
            else
                nativeRotateFrame(270);
        } else if(rotation == Surface.ROTATION_90) {
            if(orientation == Configuration.ORIENTATION_PORTRAIT)
                nativeRotateFrame(90);
            else
                nativeRotateFrame(0);
        } else if(rotation == Surface.ROTATION_180) {
            if(orientation == Configuration.ORIENTATION_LANDSCAPE)
                nativeRotateFrame(180);
            else nativeRotateFrame(90);

        } else if (rotation == Surface.ROTATION_270) {
            if(orientation == Configuration.ORIENTATION_PORTRAIT)
                nativeRotateFrame(270);
            else
                nativeRotateFrame(180);
        }
        // Every object in the flat list gets a billboard adjustment after the native frame
        // rotation, so this needs the lists created in onCreate.
        for (ARObject obj : objects) {
            obj.adjustBillboardForOrientation(-1);
        }
    }

    // ----------------------------------------------------------------
    // -- Custom methods --------------------------------------------
    // ----------------------------------------------------------------
    @Override
    public void surfaceCreated() { nativeSurfaceCreated();}
    @Override
    public void surfaceChanged(int w, int h) { nativeSurfaceChanged(w,h);}
    /**
     * Frame rotation is configured here through rotateGLFrame, using the current orientation and
     * display rotation.
     */
    @Override
    public void initAREnvironment() {
        rotateGLFrame();
    }
    void setEnable(boolean v) {
        nativeSetEnable(v);
    }
    /**
     * The native call receives the stripped name; applying it to an already stripped key leaves
     * the key unchanged, which setEnableForAllKeyframes relies on.
     */
    void setEnableForKeyframe(boolean v, String keyframe) {
        String keyframe_component = lastPathComponent(keyframe);
        nativeSetEnableForKeyframe(v, keyframe_component);
    }
    /**
     * These two change only the Java enabled flag, which pickObjectFromScreenLocation checks. The
     * keyframe variant looks the name up as given, so it expects the stored key (the last path
     * component), not a full path.
     */
    void setEnableAllObjects(boolean v) { for (ARObject obj : objects) obj.enabled = v;}
    void setEnableAllObjectsForKeyframe(boolean v, String keyframe) {
        for (ARObject obj : targets_objects.get(keyframe)) obj.enabled = v;
    }

    void setEnableForAllKeyframes(boolean v) {
        for (String key : targets_objects.keySet()) {
            setEnableForKeyframe(v, key);
        }
    }

    /**
     * Compares the active list with the previous one. Previous [A, B] and active [B, C] fire found
     * for C and lost for A, and leave B silent. A new name listed twice fires found twice, because
     * the previous list does not change during the loop. On found, the planar listener is called
     * before the event is handled; on lost, the event comes first.
     */
    public void updateTriggerStatuses(ArrayList<String> activeTriggers) {
        String key;
        Iterator<String> it = activeTriggers.iterator();
        while (it.hasNext())
        {
            key = it.next();

            if(!m_triggersStatus.contains(key))
            {
                if(listener_planar_tracker!=null) listener_planar_tracker.foundKeyframeWithNameAndData(key, null);

                // Event shape: name, source "_application_" from getName, and parameters holding
                // the anonymous tracker and the keyframe name, or the anonymous placeholder when
                // the name is null.
                JSONObject jsonAction  = new JSONObject();
                JSONObject jsonParams  = new JSONObject();

                try {
                    jsonAction.put("name",	  	"on_keyframe_found");
                    jsonAction.put("source",	this.getName());
                    jsonParams.put("tracker",		"_anonymous_");
                    jsonParams.put("keyframe",key!=null?key:"_anonymous_");
                    jsonAction.put("parameters",jsonParams);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                ARMediaEvent evt = new ARMediaEvent(jsonAction);
                if(actions_manager!=null) actions_manager.handle(evt);
                else Log.i("DEBUG", "empty actions manager...");
            }
        }

        // Loops over the previous list, which stays unchanged until the assignment at the end.
        for(String m_triggerStatus:m_triggersStatus)
        {
            if(!activeTriggers.contains(m_triggerStatus))
            {
                //TODO: trigger lost events associated with objects keyframes

                JSONObject jsonAction  = new JSONObject();
                JSONObject jsonParams  = new JSONObject();

                try {
                    jsonAction.put("name",	  	"on_keyframe_lost");
                    jsonAction.put("source",	this.getName());
                    jsonParams.put("tracker",		"_anonymous_");

                    jsonParams.put("keyframe",m_triggerStatus!=null?m_triggerStatus:"_anonymous_");
                    jsonAction.put("parameters",jsonParams);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                ARMediaEvent evt = new ARMediaEvent(jsonAction);
                if(actions_manager!=null) actions_manager.handle(evt);
                else Log.i("DEBUG", "empty actions manager...");

                if(listener_planar_tracker!=null) listener_planar_tracker.lostKeyframeWithNameAndData(m_triggerStatus, null);
            }
        }

        // Keeps the caller's list object itself; update passes a new list on every frame.
        m_triggersStatus = activeTriggers;
    }


    /*
        The application status is a finite state machine.
        If we're just launching the app, app must go through these steps:
        INIT_APP -> INIT_VUFORIA -> INIT_TRACKER -> INIT_APP_AR -> LOAD_TRACKER -> INITED -> CAMERA_RUNNING
     */
    // An async task to initialize AR asynchronously
    private class InitVuforiaTask extends AsyncTask<Void, Integer, Boolean>
    {
        // Initialize with invalid value:
        private int mProgressValue = -1;


        /**
         * Holds the lock for the whole sequence: deinit first, then set parameters, then call
         * nativeInitVuforia repeatedly, resetting fusion providers each time, until it returns a
         * negative error, reaches 100 or the task is cancelled. At 100 the prepare result goes
         * only to the planar listener, called here on the background thread, and does not affect
         * the return value. A final value of 100 returns true and any negative code returns false.
         */
        protected Boolean doInBackground(Void... params)
        {

            synchronized (mShutdownLock) {

                nativeDeinitVuforia();

                nativeSetInitParametersVuforia(VuforiaPlanarTrackerActivity.this, mVuforiaFlags);

                do {
                    nativeSetAllowedFusionProvidersVuforia(1);

                    mProgressValue = nativeInitVuforia();

                    publishProgress(mProgressValue);

                } while (!isCancelled() && mProgressValue >= 0
                        && mProgressValue < 100);

                if(100 == mProgressValue) {
                    boolean res = nativePrepareVuforia();
                    if(listener_planar_tracker!=null) listener_planar_tracker.trackingInitializedWithStatusAndData(res,null);

                }
                return (mProgressValue > 0);
            }
        }

        /**
         * Progress is published on each loop but ignored here.
         */
        protected void onProgressUpdate(Integer... values)
        {
        }


        /**
         * Success moves to INIT_TRACKER, which chains synchronously through INIT_APP_AR to
         * LOAD_TRACKER. Failure shows a dialog with the named error code, and its button ends the
         * process.
         */
        protected void onPostExecute(Boolean result)
        {
            if (result)
            {
                Log.i("INFO","InitVuforiaTask::onPostExecute: Vuforia initialization successful");


                updateApplicationStatus(APPSTATUS_INIT_TRACKER);
            } else
            {
                AlertDialog dialog = new AlertDialog.Builder(
                        VuforiaPlanarTrackerActivity.this).create();
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog,
                                                int which)
                            {
                                System.exit(1);
                            }
                        });


                final String logMessage = getInitializationErrorString(mProgressValue);
                Log.i("ERROR","InitVuforiaTask::onPostExecute: " + logMessage+ " Exiting.");
                dialog.setMessage(logMessage);
                dialog.show();
            }
        }
    }

    // An async task to load the tracker data asynchronously.
    private class LoadTrackerTask extends AsyncTask<Void, Integer, Boolean>
    {
        /**
         * Uses the same lock as InitVuforiaTask, so the two tasks' native calls cannot overlap.
         * Only a positive native result counts as success.
         */
        protected Boolean doInBackground(Void... params)
        {
            synchronized (mShutdownLock) {
                // Load the tracker data set:
                return (nativeLoadTrackerData() > 0);

            }
        }

        protected void onPostExecute(Boolean result)
        {
            Log.i("INFO","LoadTrackerTask::onPostExecute: execution "+ (result ? "successful" : "failed"));

            // The indicator is hidden whether the load succeeded or failed.
            runOnUiThread(new Runnable() { public void run(){

                if(showActivityIndicatorWhenBusy) activityIndicator.setVisibility(View.GONE);

            }});


            // Success requests INITED, which the guard ignores if the one-second timer already
            // carried the machine past it.
            if (result)
            {
                updateApplicationStatus(APPSTATUS_INITED);
            }
            else
            {
                AlertDialog dialog = new AlertDialog.Builder(VuforiaPlanarTrackerActivity.this).create();
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Close", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        System.exit(1);
                    }
                });
                dialog.setMessage("Failed to load tracker data.");
                dialog.show();
            }

        }
    }

    // Drive the application state-machine
    private synchronized void updateApplicationStatus(int appStatus)
    {
        // Exit if there is no change in status, or if INITED, which both the one-second timer and
        // LoadTrackerTask request, has already been passed
        if (mAppStatus == appStatus || (appStatus == APPSTATUS_INITED && mAppStatus > APPSTATUS_INITED))
            return;

        // Store new status value
        mAppStatus = appStatus;

        // Execute application state-machine
        switch (mAppStatus)
        {
            //Execute initApplication
            case APPSTATUS_INIT_APP:

                // Initialize application elements that do not rely on Vuforia
                // initialization
                initApplication();

                // Proceed to next application state
                updateApplicationStatus(APPSTATUS_INIT_VUFORIA);

                // The INIT_APP, INIT_TRACKER, INIT_APP_AR and INITED steps recurse into the next
                // state within this synchronized call, so one request can advance several states
                // at once.
                break;


            // Initialize Vuforia SDK asynchronously to avoid blocking the
            // main (UI) thread.
            case APPSTATUS_INIT_VUFORIA:
                try
                {
                    new InitVuforiaTask().execute();
                }
                catch (Exception e)
                {
                    Log.i("ERROR","Initializing Vuforia SDK failed");
                }
                break;


            case APPSTATUS_INIT_TRACKER:
                // The tracker was initialized successfully
                // Proceed to next application state
                updateApplicationStatus(APPSTATUS_INIT_APP_AR);

                break;

            // Pass the configuration file before loading the tracker data
            case APPSTATUS_INIT_APP_AR:
                // Sends whatever file setConfigurationFile stored; if none was set, the field is
                // still null here.
                nativeSetConfigurationFile(configurationFile);
                updateApplicationStatus(APPSTATUS_LOAD_TRACKER);
                break;

            // Starts two independent paths to INITED: a one-second timer on this thread's Handler
            // and the load task's success. Whichever comes first attaches the views and starts the
            // camera, and the second finds the status already at CAMERA_RUNNING and is dropped. If
            // the timer wins and the load later fails, the view is already attached when the
            // failure dialog appears.
            case APPSTATUS_LOAD_TRACKER:

                // Move on to INITED after one second
                Handler mHandler = new Handler();
                Runnable moveToInited = new Runnable() {
                    @Override
                    public void run() {
                        updateApplicationStatus(APPSTATUS_INITED);
                    }};
                mHandler.postDelayed(moveToInited, 1000L);

                // Start the task that will load the data
                try
                {
                    new LoadTrackerTask().execute();

                }
                catch (Exception e)
                {
                    Log.e("ERROR","Loading tracking data set failed");

                }
                break;

            case APPSTATUS_INITED:

                System.gc();

                // The GL view fills the container at index 1, above the 1x1 surface at index 0,
                // and the indicator sits on top at index 2 at its natural size.
                final ViewGroup.LayoutParams glLP = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                final ViewGroup.LayoutParams alP = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                if (renderingView != null) {


                    renderingView.addView(glView, 1, glLP);


                    renderingView.addView(activityIndicator, 2, alP);
                }
                else {
                    final ViewGroup controlRoot= (ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content);


                    controlRoot.addView(glView, 1, glLP);


                    controlRoot.addView(activityIndicator, 2, alP);
                }

                // The native side is told initialization finished only after the GL view is in the
                // tree, then the camera starts through the CAMERA_RUNNING state.
                nativeOnVuforiaInitialized();

                // Proceed to next application state
                updateApplicationStatus(APPSTATUS_CAMERA_RUNNING);

                break;

            case APPSTATUS_CAMERA_STOPPED:
                nativeStopCamera();
                break;

            case APPSTATUS_CAMERA_RUNNING:
                nativeStartCamera();
                break;

            // UNINITED has no case, so requesting it from any other state throws here.
            default:
                throw new RuntimeException("Invalid application state");
        }
    }



    private void initApplication()
    {
        // Store screen dimensions
        storeScreenDimensions();

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }


    // Pause Vuforia
    public void pauseTracker()
    {
        // These pause and resume calls bypass the state machine: mAppStatus stays CAMERA_RUNNING,
        // so update keeps calling nativeUpdate while the tracker or camera is paused.
        nativePauseTracker();
    }


    public void resumeTracker()
    {
        nativeResumeTracker();
    }

    public void pauseCamera() {
        nativeStopCamera();
    }

    public void resumeCamera() {
        nativeStartCamera();
    }

    /**
     * Pauses the tracker before stopping the camera; resume restarts them in the same order,
     * tracker first.
     */
    public void pause()
    {
        pauseTracker();
        pauseCamera();
    }

    public void resume()
    {
        resumeTracker();
        resumeCamera();
    }


    // Queries screen dimensions
    private void storeScreenDimensions()
    {
        // Query display dimensions:
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getRealSize(size);
    }

    /**
     * The pre- and post-rendering callbacks run on every call, but the native update and trigger
     * diff run only once the native side reports it is initialized and the state machine has
     * reached CAMERA_RUNNING. "a;b" becomes [a, b], and an empty string becomes an empty list,
     * which turns every previously active trigger into a lost event.
     */
    @Override
    public void update() {
        if(listener_rendering!=null) listener_rendering.preRenderingCallback();

        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        if (nativeIsInitVuforia() && mAppStatus == APPSTATUS_CAMERA_RUNNING) {
            storeScreenDimensions();
            nativeUpdate();
            // active triggers come as a ';'-separated list
            String triggers = nativeGetNewTriggersStatus();
            updateTriggerStatuses(!triggers.equals("") ? new ArrayList<String>(Arrays.asList(triggers.split(";"))) : new ArrayList<String>());
            mLastScreenRotation = rotation;
        }

        if(listener_rendering!=null) listener_rendering.postRenderingCallback();
    }

    /**
     * Replaces the default singleton; onDestroy resets whichever manager is set at that time.
     */
    @Override
    public void setActionsManager(ARMediaActionsManager e) {
        actions_manager = e;
    }

    /**
     * Used as the source field of every found and lost event built in updateTriggerStatuses.
     */
    @Override
    public String getName() {
        return "_application_";
    }

    // sets the specific object that can receive gestures actions (e.g., pick, rotate, scale).
    public void setARObjectForGestures(ARObject obj) {
        gesturesObject = obj;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {
        return false;
    }

    /**
     * Starts a fresh velocity sample at each gesture's first touch, which onScroll depends on
     * because it uses the tracker without a null check.
     */
    @Override
    public boolean onDown(MotionEvent motionEvent) {

        if(mVelocityTracker==null) mVelocityTracker = VelocityTracker.obtain();
        else mVelocityTracker.clear();
        mVelocityTracker.addMovement(motionEvent);

        return false;
    }

    @Override
    public void onShowPress(MotionEvent motionEvent) {


    }

    /**
     * Only the horizontal share of velocity matters: the object rotates about the z axis by
     * (vx/|v|)*1.75/50. A pure rightward swipe gives 0.035, a pure leftward one -0.035, and a
     * 45-degree swipe about 0.0247. Speeds at or below 0.001 pixels per second are skipped so the
     * division stays safe. Every path returns false.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float v, float v1) {
        if (gesturesObject != null) {
            mVelocityTracker.addMovement(e2);

            // A unit of 1000 makes the tracker report velocities in pixels per second.
            mVelocityTracker.computeCurrentVelocity(1000);

            float sens = 1.75f;
            float effectiveVectorX = mVelocityTracker.getXVelocity();
            float effectiveVectorY = mVelocityTracker.getYVelocity();
            float velocity = (float) Math.sqrt(effectiveVectorX * effectiveVectorX + effectiveVectorY * effectiveVectorY);

            if (velocity <= 0.001f) return false;
            Quaternion q = new Quaternion(new Vector3(0, 0, 1), (effectiveVectorX / velocity) * (sens) / 50);
            gesturesObject.rotateBy(new Vector4f((float) q.getX(), (float) q.getY(), (float) q.getZ(), (float) q.getW()));
        }
        return false;
    }

    @Override
    public void onLongPress(MotionEvent motionEvent) {

    }

    @Override
    public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
        return false;
    }

    /****OnScaleChanged Listener****/

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        if (gesturesObject != null) {

            float scale = detector.getScaleFactor();
            if (gesturesObject == null) return false;
            if(scale <= 0.05f)
                scale = 0.05f;
            if(scale >= 1.95f)
                scale = 1.95f;

            gesturesObject.scaleBy(new Vector3f(scale,scale,scale));
        }
        return true;
    }

    /**
     * Returning true accepts the gesture so onScale events follow.
     */
    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {

    }

    // ----------------------------------------------------------------
    // -- Vuforia: Java calls to native C++  ------------------------
    // ----------------------------------------------------------------

    // Initializes Vuforia prior to native AR initialization
    private native int  nativeInitVuforia();

    // Deinitializes Vuforia prior to exiting
    private native void nativeDeinitVuforia();

    // Prepare Vuforia before trackers can start
    private native boolean nativePrepareVuforia();

    // Pauses Vuforia:
    private native void nativePauseVuforia();

    // Sets Vuforia initialization parameters prior to native AR initialization
    private native void nativeSetInitParametersVuforia(Activity pVuforiaActivity, int flags);

    // Sets sensor fusion providers to be used in Vuforia
    private native void nativeSetAllowedFusionProvidersVuforia(int providers);

    // Resumes Vuforia:
    private native void nativeResumeVuforia();


    //loads the tracker data (configuration)
    private native int nativeLoadTrackerData();

    // De-initializes Vuforia SDK:
    private static native boolean nativeStopVuforia();

    /**
     * Called from the INITED step after the GL view has been attached.
     */
    private native void nativeOnVuforiaInitialized();

    // ----------------------------------------------------------------
    // -- Rendering/Updating: Java calls to native C++  --------------
    // ----------------------------------------------------------------
    private static native void nativeCreateViewer();
    private static native void nativeDestroyViewer();

    private static native void nativePause() ;
    private static native void nativeResume() ;
    private static native void nativeSetApplicationKey(String key);
    private static native void nativeSetThirdPartyApplicationKey(String key);
    private static native void nativeSetCameraNearAndFar(float nearPlane, float farPlane);
    private static native void nativeSetConfigurationFile(String fileName);


    private static native void nativeSurfaceCreated();
    private static native void nativeSurfaceChanged(int width, int height);
    private static native void nativeUpdate();
    private static native void nativeRotateFrame(int degrees);

    private static native void nativeSetEnable(boolean enable);
    private static native void nativeSetEnableForKeyframe(boolean enable, String keyframe);
    private static native void nativeSetupKeyframeData(String objectKey);

    /**
     * A false result leaves the Java lists untouched in addObjectToKeyframe.
     */
    private static native boolean nativeAddObject(int objectId, String objectKey);
    private static native void nativeRemoveObject(int objectId, String objectKey);

    /**
     * Checked by update on every frame together with the camera-running status.
     */
    private native boolean nativeIsInitVuforia();

    /**
     * Returns the active trigger names joined by ';', or an empty string when none are active.
     */
    private native String nativeGetNewTriggersStatus();
    private static native void nativePickObjectFromScreenLocation(float x, float y);
    /**
     * Returns the picked object id, or -1 when the last pick hit nothing.
     */
    private static native int nativeGetPickedKeyframe();

    private static native void nativeStopCamera();
    private static native void nativeStartCamera();

    private static native void nativeResumeTracker() ;
    private static native void nativePauseTracker() ;

    /**
     * Maps the negative codes from nativeInitVuforia to error names for the failure dialog; any
     * other value, including a positive one, maps to the unknown-error name.
     */
    private String getInitializationErrorString(int code)
    {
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
        else
        {
            return "INIT_LICENSE_ERROR_UNKNOWN_ERROR";
        }
    }


}
