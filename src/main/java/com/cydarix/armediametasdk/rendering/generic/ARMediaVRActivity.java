/*
 * Hosts a native 3D viewer inside an activity. The viewer is created in onCreate and destroyed in
 * onDestroy. A translucent OpenGL ES 3 surface and a busy indicator are attached in the first
 * onStart, when the application key checks out. That surface's renderer is an
 * ARMediaOpenGLRenderer built with this activity as its listener, and the listener methods here
 * forward surface, frame and screenshot work to native calls. ARObjects are registered natively by
 * identifier and mirrored in a Java list that picking walks. Touches passed to setTouchEvent
 * rotate one chosen object on horizontal drags and scale it on pinches.
 */
package com.cydarix.armediametasdk.rendering.generic;

import android.app.Activity;
import android.app.AlertDialog;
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
import com.cydarix.armediametasdk.rendering.core.ARMediaOpenGLRenderer;
import com.cydarix.armediametasdk.rendering.core.ARObject;
import com.cydarix.armediametasdk.rendering.core.IARMediaOpenGLRendererListener;
import com.cydarix.armediametasdk.rendering.core.IARMediaRenderingListener;
import com.cydarix.armediametasdk.tracking.ARMediaLicenseManager;

import java.nio.IntBuffer;
import java.util.Iterator;
import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;


public class ARMediaVRActivity extends IARMediaOpenGLRendererListener implements GestureDetector.OnGestureListener, ScaleGestureDetector.OnScaleGestureListener
{
    protected static final String TAG = "ARMEDIA_VR";
    /**
     * Optional; every notification below is skipped while it is null.
     */
    private IARMediaRenderingListener listener_rendering = null;

    /**
     * Result of the last pickObjectFromScreenLocation call; null when the hit object is disabled
     * or no listed object matched.
     */
    private ARObject pickedObject = null;
    /**
     * The one object that drags rotate and pinches scale; gestures do nothing while it is null.
     */
    private ARObject gesturesObject = null;
    private boolean showActivityIndicatorWhenBusy = false;
    private ProgressBar activityIndicator;

    /**
     * Created in the first onStart; takeScreenshot() dereferences it, so calling that earlier
     * throws a NullPointerException.
     */
    private ARMediaOpenGLRenderer ar_renderer = null;
    private GLSurfaceView glView;
    private boolean must_take_screenshot = false;
    /**
     * Replaced by each successful capture; keeps the previous image when a capture fails.
     */
    private Bitmap screenshot = null;

    private GestureDetector gd;
    private ScaleGestureDetector sgd;
    /**
     * Obtained at the first onDown and reused across gestures; recycled in onDestroy.
     */
    private VelocityTracker mVelocityTracker;

    ARMediaActionsManager actions_manager;

    private int camera_width, camera_height;

    /**
     * Optional container for the GL view. It must be set before the first onStart, the only place
     * it is used to attach views.
     */
    private ViewGroup arView;

    /**
     * Read by onStart for the license check, so it has to be set before the activity starts.
     */
    private String applicationKey;

    /**
     * Java-side mirror of the objects the native viewer accepted. It is created in onCreate, so
     * addObject and removeObject need onCreate to have run.
     */
    private Vector<ARObject> objects;

    /**
     * Result of the latest license check; onStart reads it to decide whether to attach views and
     * send the display size to native code.
     */
    private boolean valid = false;

    private boolean can_init;
    /**
     * Set by onConfigurationChanged and cleared by the next surfaceChanged.
     */
    private boolean change_config_called = false;


    static
    {
        // Loads the native library when the class is first loaded, so every native method below is
        // bound before any instance exists.
        System.loadLibrary("armedia");
    }

    /**
     * This method reads back the current GL frame, flips it vertically, swaps red and blue and stores it as the screenshot bitmap.
     *
     */
    protected final void takeScreenshot(GL10 gl, int w, int h)
    {
        // Two full-frame int buffers: b takes the raw pixels and bt the flipped, converted ones.
        // At 1080 by 1920 each holds 2,073,600 ints.
        final int b[]=new int[w*h];
        final int bt[]=new int[w*h];
        final IntBuffer ib=IntBuffer.wrap(b);
        ib.position(0);
        try {
            // glReadPixels reads from the current GL context, so this must run on the thread where
            // that context is current.
            gl.glReadPixels(0, 0, w, h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, ib);
            int i, k;
            for(i=0; i<h; i++) {
                for (k = 0; k < w; k++) {
                    int pix = b[i * w + k];
                    // Keeps alpha and green in place and exchanges the lowest and third bytes,
                    // turning GL's red and blue order into the ARGB int layout the bitmap expects.
                    // For example, 0x11223344 becomes 0x11443322. The masked value shifted right
                    // is never negative, so the arithmetic shift adds no sign bits.
                    pix = ((pix & 0xff00ff00)) |
                            ((pix & 0x000000ff) << 16) |
                            ((pix & 0x00ff0000) >> 16);
                    // GL rows start at the bottom of the image, so row i moves to row h - i - 1;
                    // with h = 480, row 0 lands at row 479.
                    bt[(h - i - 1) * w + k] = pix;
                }
            }
        }catch(Exception e){
            // Any failure returns before a bitmap is made, so the old screenshot stays and the
            // listener is not told.
            return;
        }

        screenshot = Bitmap.createBitmap(bt, w, h, Bitmap.Config.ARGB_8888);

        // The listener is told only after the new bitmap is stored, so getScreenshot called from
        // screenshotReady returns it.
        if (this.listener_rendering != null)
            this.listener_rendering.screenshotReady();
    }

    /**
     * This method requests a screenshot to be taken on the next drawn frame.
     *
     */
    public void takeScreenshot() {
        // Forwards to the renderer built in onStart, so this must not be called before then.
        this.ar_renderer.takeScreenshot();
    }

    /**
     * This method is used to add an ARObject to the rendering pipeline.
     *
     */
    public void addObject(ARObject object) {
        // Null and already listed objects are ignored; contains compares with equals.
        if (object == null)
            return;
        if (this.objects.contains(object))
            return;
        // The object joins the Java list only when the native side returns true for its
        // identifier, so the list holds only objects the viewer accepted.
        if (nativeAddObject(object.getObjectIdentifier()) == true)
            this.objects.add(object);
        else
            Log.i(TAG, "WARNING: could not add specified object.");
    }

    /**
     * This method is used to remove an ARObject from the rendering pipeline.
     *
     */
    public void removeObject(ARObject object) {
        if (object == null)
            return;
        // Both sides are updated without checking membership, so an object that was never added
        // still has its identifier passed to native code.
        this.objects.remove(object);
        nativeRemoveObject(object.getObjectIdentifier());
    }

    /**
     * This method is called by the rendering pipeline to draw the current frame, between the pre and post rendering callbacks.
     *
     */
    public void updateTracker() {
        if (this.listener_rendering != null)
            this.listener_rendering.preRenderingCallback();
        nativeDrawFrame();
        if (this.listener_rendering != null)
            this.listener_rendering.postRenderingCallback();
    }

    /**
     * This method is used to activate flat render enabled lighting.
     *
     */
    public void setEnableLighting(boolean flat_render_enable_lighting) {
        nativeSetEnableLighting(flat_render_enable_lighting);
    }

    /**
     * This method is used to get the current state of flat render enabled lighting.
     *
     */
    public boolean getEnabledLighting() {
        return nativeGetEnabledLighting();
    }

    /**
     * This method is used to set the listener interface for listening for rendering callback events.
     *
     */
    public void setRenderingListener(IARMediaRenderingListener listener_rendering) {
        this.listener_rendering = listener_rendering;
    }

    /**
     * This method activates or disactivates the activity indicator to be shown when loading and parsing objects.
     *
     */
    public void mustShowActivityIndicatorWhenBusy(boolean showActivityIndicatorWhenBusy) {
        this.showActivityIndicatorWhenBusy = showActivityIndicatorWhenBusy;
    }

    /**
     * This method returns the ARObject last picked onscreen.
     *
     */
    public ARObject getPickedObject() {
        return this.pickedObject;
    }

    /**
     * This method returns the bitmap image from the last taken screenshot.
     *
     */
    public Bitmap getScreenshot() {
        return this.screenshot;
    }

    /**
     * This method sets the application key to be used to verify tracker licensing.
     *
     */
    public void setApplicationKey(String application_key) {
        this.applicationKey = application_key;
    }

    /**
     * This method retrieves the current set application key to be used to verify tracker licensing.
     *
     */
    public String getApplicationKey() {
        return this.applicationKey;
    }

    /**
     * This method verifies tracking licensing and handles error messages.
     *
     */
    private void checkApplicationKey(final Activity ctx, String application_key) {
        ARMediaLicenseManager manager = ARMediaLicenseManager.getInstance(ctx);
        // valid is overwritten on every call, so the newest check decides what onStart does.
        this.valid = manager.checkApplicationKey(application_key);

        if (!this.valid)
            ctx.runOnUiThread(new Runnable() {
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                    builder.setMessage("Please be sure to use the ARMedia Tracker SDK with the app for which you have a valid license for.").setTitle("Application Key not valid.");
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            });
    }

    public void setARView (ViewGroup arview) {
        this.arView = arview;
    }

    public ViewGroup getARView() {
        return this.arView;
    }

    /*---------------------------------------------------
     | Called when the activity is first created.
     *--------------------------------------------------*/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The native viewer is created before the activity's own setup, so it exists before any
        // object can be added.
        nativeCreateViewer();
        super.onCreate(savedInstanceState);

        // Matches the translucent format that onStart gives the GL surface holder.
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        // Keeps the display on while this activity's window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        this.activityIndicator = new ProgressBar(this);
        activityIndicator.setIndeterminate(true);
        // Created hidden; onStart adds it next to the GL view.
        activityIndicator.setVisibility(View.GONE);

        this.objects = new Vector<>();

        this.actions_manager = ARMediaActionsManager.getInstance();
    }

    /*---------------------------------------------------
     | Invoked when the activity becomes visible to the user.
     *--------------------------------------------------*/
    @Override
    protected void onStart() {
        super.onStart();

        // The check runs on every start, before the early return below, so valid reflects the
        // current key even on restarts.
        this.checkApplicationKey(ARMediaVRActivity.this, this.applicationKey);

        // The renderer, the GL view and the gesture detectors are built on the first onStart only;
        // a restart reuses them.
        if (this.glView != null)
            return;
        this.ar_renderer = new ARMediaOpenGLRenderer(this);

        this.glView = new GLSurfaceView(this);
        // Requests an OpenGL ES 3 context. Preserving it on pause lets GL resources survive
        // onPause where the device allows it.
        this.glView.setEGLContextClientVersion(3);
        this.glView.setPreserveEGLContextOnPause(true);
        // 8 bits each for red, green, blue and alpha, a 16-bit depth buffer and no stencil. The
        // alpha channel together with the translucent holder format lets the surface be
        // see-through. The media overlay z order places it above a regular surface view behind it.
        this.glView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        this.glView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        this.glView.setRenderer(this.ar_renderer);
        this.glView.setZOrderMediaOverlay(true);

        // Adds the OpenGL surface view
        ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ViewGroup.LayoutParams param_act_ind = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Only a valid key attaches the views. Later starts return before this point, so the check
        // made at the first start decides.
        if (this.valid) {
            if (this.arView != null) {
                // The container is emptied first. The GL view goes at index 0 and the indicator at
                // 1, so the indicator draws above it.
                this.arView.removeAllViews();
                this.arView.addView(this.glView, 0, param);
                this.arView.addView(this.activityIndicator, 1, param_act_ind);
            }
            else {
                // Without a container, both views join the window's content frame without removing
                // anything. Index 0 puts the GL view behind any views the layout already holds.
                ViewGroup contentView = (ViewGroup) this.getWindow().getDecorView().findViewById(android.R.id.content);
                contentView.addView(this.glView, 0, param);
                contentView.addView(this.activityIndicator, 1, param_act_ind);
            }
        }

        // This is the window's usable display size. It reaches the native viewer before the GL
        // surface reports its own size through surfaceChanged.
        Display display = this.getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        int m_screenWidth = point.x;
        int m_screenHeight = point.y;

        if (this.valid) {
            System.out.println( "OnStart()" );
            nativeSurfaceChanged( m_screenWidth, m_screenHeight );
        }



        this.gd = new GestureDetector(this, this);
        this.sgd = new ScaleGestureDetector(this, this);

    }

    /**
     * Needs the detectors built in onStart. Events with more than one pointer go only to the scale
     * detector, and single-pointer events only to the gesture detector; a second finger's down
     * event, for example, reaches only the scale detector.
     */
    public void setTouchEvent(MotionEvent ev) {
        if (ev.getPointerCount() > 1)
            this.sgd.onTouchEvent(ev);
        else
            this.gd.onTouchEvent(ev);
    }

    /*---------------------------------------------------
     | Invoked when the activity loses visibility to the user.
     *--------------------------------------------------*/
    @Override
    protected void onPause() {
        super.onPause();
        // The GL view exists only after onStart, hence the null checks here and in onResume.
        // Pausing it stops its render thread from drawing.
        if (this.glView != null)
            this.glView.onPause();
    }

    /*---------------------------------------------------
     | Invoked when the activity is about to start interacting with the user.
     *--------------------------------------------------*/
    @Override
    protected void onResume() {
        super.onResume();
        if( this.glView != null)
            this.glView.onResume();
    }

    /*---------------------------------------------------
     | Invoked when the activity is no longer visible to the user.
     *--------------------------------------------------*/
    @Override
    public void onStop() {
        super.onStop();
    }

    /*---------------------------------------------------
     | Invoked before the activity is destroyed.
     *--------------------------------------------------*/
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The viewer created in onCreate is destroyed here, followed by nativeDestroy. The
        // velocity tracker is returned to its pool if a gesture ever obtained one.
        nativeDestroyViewer();
        nativeDestroy();
        if (this.mVelocityTracker != null)
            this.mVelocityTracker.recycle();
    }

    /*---------------------------------------------------
     | Invoked when the device configuration changes.
     *--------------------------------------------------*/
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only records the change; the next surfaceChanged clears it.
        this.change_config_called = true;
    }

    /*---------------------------------------------------
     |  Called when the surface is created or recreated
     *--------------------------------------------------*/
    public void surfaceCreated()
    {
        ARMediaVRActivity.nativeSurfaceCreated();

    }

    /*---------------------------------------------------
     |  Called when the surface changed size
     *--------------------------------------------------*/
    public void surfaceChanged(int width, int height)
    {
        // Sends the GL surface size to the same native call that onStart uses with the display
        // size, so this later value is the one that applies.
        nativeSurfaceChanged( width, height );

        if (this.change_config_called) {
            this.change_config_called = false;
        }
    }

    /*---------------------------------------------------
     | Nothing to initialize here
     *--------------------------------------------------*/
    public void initAREnvironment()
    {

    }



    private void rotateGLFrame() {
        int rotation;

        int orientation = getResources().getConfiguration().orientation;
        rotation = getWindowManager().getDefaultDisplay().getRotation();

        if (rotation == Surface.ROTATION_0) {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                System.out.println("ROTATE SURFACE: 0 ");
                nativeRotateFrame(0);
            } else {
                nativeRotateFrame(0);
            }
        } else if (rotation == Surface.ROTATION_90) {
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                System.out.println("ROTATE SURFACE: 90 ");
                nativeRotateFrame(-90);
            } else {
                System.out.println("ROTATE SURFACE: 0 ");
                nativeRotateFrame(-90);
            }
        } else if (rotation == Surface.ROTATION_180) {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                System.out.println("ROTATE SURFACE: 180 ");
                nativeRotateFrame(180);
            } else {
                System.out.println("ROTATE SURFACE: 90 ");
                nativeRotateFrame(180);
            }
        } else if (rotation == Surface.ROTATION_270) {
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                System.out.println("ROTATE SURFACE: 270 ");
                nativeRotateFrame(90);
            } else {
                System.out.println("ROTATE SURFACE: 180 ");
                nativeRotateFrame(90);
            }
        }

        // CHANGE MODELS ORIENTATION
        System.out.println("INTERFACE ORIENTATION: " + this.objects.size());
        Iterator<ARObject> iter = this.objects.iterator();
        while(iter.hasNext()) {
            ARObject object = iter.next();
            object.adjustBillboardForOrientation(rotation);
        }
    }

    // GESTURES SUPPORT
    public void pickObjectFromScreenLocation(Point location) {
        // The native side performs the hit test and keeps the result, which the next call reads
        // back as an object identifier.
        nativePickObjectFromScreenLocation(location.x, location.y);
        int picked_object_id = nativeGetPickedObjectID();

        // Each top-level object searches its own hierarchy for the identifier. The first match
        // ends the loop, and a disabled match is reported as null. When no object matches, the
        // last search's null stays; with an empty list the previous pick is left unchanged.
        Iterator<ARObject> iter = this.objects.iterator();
        while(iter.hasNext()) {
            ARObject object = iter.next();

            this.pickedObject = object.searchForObjectWithObjectId(picked_object_id);
            if (this.pickedObject != null) {
                if (this.pickedObject.enabled == false)
                    this.pickedObject = null;
                break;
            }
        }
    }
    /**
     * Replaces any earlier choice; null turns gestures off.
     */
    public void setARobjectForGestures(ARObject ar_object) {
        this.gesturesObject = ar_object;
    }
    public void fitViewToObjects() {
        nativeFitViewToObjects();
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Obtained once, then cleared at each new gesture so that movements from an earlier drag
        // do not feed into this one's velocity.
        if (this.mVelocityTracker == null) {
            // Retrieve a new VelocityTracker object to watch the velocity of a motion.
            this.mVelocityTracker = VelocityTracker.obtain();
        } else {
            // Reset the velocity tracker back to its initial state.
            this.mVelocityTracker.clear();
        }
        // Add a user's movement to the tracker.
        this.mVelocityTracker.addMovement(e);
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
        // Rotation around the z axis for mostly horizontal drags
        if (this.gesturesObject != null) {
            // Relies on onDown having created the tracker; the gesture detector calls onDown at
            // the start of every gesture, before any scroll.
            this.mVelocityTracker.addMovement(e2);
            // Velocity in pixels per second
            this.mVelocityTracker.computeCurrentVelocity(1000);
            float x_vel = this.mVelocityTracker.getXVelocity();
            float y_vel = this.mVelocityTracker.getYVelocity();
            // Drag speed, used to normalise the horizontal component so that the rotation step
            // depends on the drag's direction, not its speed.
            float length = (float)Math.sqrt((x_vel*x_vel + y_vel*y_vel));

            float ang_velocity_x;
            // A fixed gain and a fixed step of 1/50 = 0.02, not the real time between events.
            ang_velocity_x = 1.75f;
            float dt = 1.0f/50;

            // A nearly still finger would make the division below blow up, so it yields no
            // rotation.
            if (length <= 0.001f)
                return false;

            // Only mostly horizontal drags rotate. With x_vel = 400 and y_vel = 300, the length is
            // 500 and the angle argument is 1.75 * 0.8 * 0.02 = 0.028. With x_vel = 300 and y_vel
            // = 400, nothing happens. A leftward drag gives a negative angle.
            if (Math.abs(x_vel) >= Math.abs(y_vel)) {
                Quaternion quadRot = new Quaternion(new Vector3(0,0,1), ang_velocity_x*(x_vel/length)*dt);
                // The quaternion's x, y, z and w are handed over as a Vector4f in that order.
                this.gesturesObject.rotateBy(new Vector4f((float) quadRot.getX(), (float) quadRot.getY(), (float) quadRot.getZ(), (float) quadRot.getW()));
            }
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
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // Returning true keeps the detector reporting this scale gesture; false would make it
        // ignore the rest.
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // Scaling, clamped per event
        if (this.gesturesObject != null) {
            // The factor is the ratio to the previous scale event, so each event applies a
            // relative step.
            float scale = detector.getScaleFactor();
            ARObject obj = this.gesturesObject;
            if (obj == null)
                return false;
            // Clamping bounds each step, not the total. A factor of 2.3 becomes 1.95 and 0.02
            // becomes 0.05, but repeated events still compound.
            if (scale <= 0.05f) scale = 0.05f;
            if (scale >= 1.95f) scale = 1.95f;
            // The same factor on all three axes keeps the object's proportions.
            obj.scaleBy(new Vector3f(scale, scale, scale));
        }

        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {

    }

    /*================================================================================
     *=== NATIVE METHODS
     *================================================================================*/

    private static native void nativeSetEnableLighting(boolean flat_render_enable_lighting);

    private static native boolean nativeGetEnabledLighting();

    private static native void nativeSurfaceChanged(int m_screenWidth, int m_screenHeight);

    private static native void nativeSurfaceCreated();

    private static native void nativeDrawFrame();

    private static native void nativePickObjectFromScreenLocation(float x, float y);

    private static native int nativeGetPickedObjectID();

    private static native void nativeRotateFrame(int rotation);

    private static native void nativeFitViewToObjects();

    private static native void nativeCreateViewer();

    private static native void nativeDestroyViewer();

    private static native void nativeDestroy();

    /**
     * addObject treats true as acceptance and only then lists the object.
     */
    private static native boolean nativeAddObject(int objectID);

    private static native void nativeRemoveObject(int objectID);

    private static native void nativeShowModel(double[] param);

    private static native void nativeHideModel();

}
