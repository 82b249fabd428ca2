/*
 * Runs an ARCore session and feeds each camera frame and camera matrix to the native "armedia"
 * renderer, keeping named anchors in step between ARCore and the native scene. onCreate builds the
 * native viewer and the empty maps. onStart installs ARCore, gets camera permission, creates a
 * shared-camera session, then builds the GL view whose renderer calls update() each frame.
 * update() passes the YUV image and matrices to native code, refreshes image and plane anchors,
 * and sends found/lost events to the actions manager and the IARCoreListener. The public
 * add/remove methods create ARCore anchors and mirror them into anchors_names_data,
 * anchors_names_types and the native side; location tracker callbacks re-anchor at the camera.
 */
package com.cydarix.armediametasdk.rendering.arcore;

import android.app.AlertDialog;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.location.Location;
import android.media.Image;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.Size;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Toast;

import com.google.ar.core.Anchor;
import com.google.ar.core.ArCoreApk;
import com.google.ar.core.AugmentedImage;
import com.google.ar.core.AugmentedImageDatabase;
import com.google.ar.core.Camera;
import com.google.ar.core.CameraConfig;
import com.google.ar.core.CameraConfigFilter;
import com.google.ar.core.Config;
import com.google.ar.core.Frame;
import com.google.ar.core.HitResult;
import com.google.ar.core.Plane;
import com.google.ar.core.Pose;
import com.google.ar.core.Session;
import com.google.ar.core.TrackingState;
import com.google.ar.core.exceptions.CameraNotAvailableException;
import com.google.ar.core.exceptions.UnavailableApkTooOldException;
import com.google.ar.core.exceptions.UnavailableArcoreNotInstalledException;
import com.google.ar.core.exceptions.UnavailableDeviceNotCompatibleException;
import com.google.ar.core.exceptions.UnavailableSdkTooOldException;
import com.google.ar.core.exceptions.UnavailableUserDeclinedInstallationException;
import com.cydarix.armediametasdk.math.Quaternion;
import com.cydarix.armediametasdk.math.Vector3;
import com.cydarix.armediametasdk.math.Vector3f;
import com.cydarix.armediametasdk.math.Vector4f;
import com.cydarix.armediametasdk.rendering.arcore.Helpers.CameraPermissionHelper;
import com.cydarix.armediametasdk.rendering.arcore.listener.IARCoreListener;
import com.cydarix.armediametasdk.rendering.arcore.listener.IARCoreOpenGLRendererListener;
import com.cydarix.armediametasdk.rendering.arcore.renderer.ARCoreOpenGLRenderer;
import com.cydarix.armediametasdk.rendering.arcore.renderer.ARCoreOpenGLSurface;
import com.cydarix.armediametasdk.rendering.core.ARMediaActionsManager;
import com.cydarix.armediametasdk.rendering.core.ARMediaEvent;
import com.cydarix.armediametasdk.rendering.core.ARObject;
import com.cydarix.armediametasdk.rendering.core.IARMediaEventSourceListener;
import com.cydarix.armediametasdk.rendering.core.IARMediaRenderingListener;
import com.cydarix.armediametasdk.tracking.ARMediaLicenseManager;
import com.cydarix.armediametasdk.tracking.ARMediaLocationTracker;
import com.cydarix.armediametasdk.tracking.IARMediaLocationTrackerListener;
import com.cydarix.armediametasdk.tracking.IARMediaLocationTrackerLoopListener;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the GL renderer callbacks (update, takeScreenshot, initAREnvironment, surface events)
 * through its base type, and also serves as the location tracker's listener, a named event source
 * and the target of both gesture detectors.
 */
public class ARCoreActivity extends IARCoreOpenGLRendererListener implements IARMediaLocationTrackerListener, IARMediaLocationTrackerLoopListener, IARMediaEventSourceListener, GestureDetector.OnGestureListener, ScaleGestureDetector.OnScaleGestureListener
{

    /**
     * Loads the native library when the class is first used, so every native* method below
     * resolves before any instance calls it.
     */
    static
    {
        System.loadLibrary("armedia");
    }

    /**
     * Kind of each registered anchor, stored per name in anchors_names_types;
     * getTypeForAnchorWithName returns ARAnchorTypeNone only when that map itself is null.
     */
    private enum ARAnchorType
    {
        ARAnchorTypeNone,
        ARAnchorTypeEnvironment,
        ARAnchorTypeCamera,
        ARAnchorTypeWorld,
        ARAnchorTypeImage,
        ARAnchorTypePlane,
        ARAnchorTypeLocation
    }

    /**
     * Set through the enable* methods and checked by each add method and by the per-frame refresh;
     * useImageAnchors and useLocationAnchors are also read in onStart, so they must be set before
     * the session is created to take effect.
     */
    private boolean useEnvironmentAnchors;
    private boolean useCameraAnchors;
    private boolean useWorldAnchors;
    private boolean useImageAnchors;
    private boolean useLocationAnchors;
    private boolean usePlaneAnchors;

    /**
     * Name to ARCore anchor for every anchor type; the duplicate-name checks of all add methods
     * use this map, and anchors_names_types is kept with the same keys.
     */
    private HashMap<String, Anchor> anchors_names_data;
    private HashMap<String, ARAnchorType> anchors_names_types;
    /**
     * Objects attached to locations; picking and rotateGLFrame walk only this list.
     */
    private Vector<ARObject> objects;
    /**
     * Objects attached per anchor name; the lists are created on first attach and kept when
     * emptied.
     */
    private HashMap<String, ArrayList<ARObject>> anchor_objects;
    private HashMap<String, ArrayList<ARObject>> location_objects;
    /**
     * Named geographic targets; each is re-projected relative to current_location whenever the
     * location tracker reports a new position.
     */
    private HashMap<String, Location> locations;
    private Location current_location;

    /**
     * Created in onStart only when image anchors are enabled; each added image reconfigures the
     * session with it.
     */
    private AugmentedImageDatabase imageDatabase;
    /**
     * Names of removed images; the image refresh and tracking checks skip these, so ARCore
     * reporting the image again does not bring back its anchor or its events.
     */
    private ArrayList<String> removedImages;

    private String applicationKey;
    private String name;

    private Session session;
    private boolean installRequested;
    /**
     * 16-element buffers that ARCore overwrites every frame before they are handed to native code.
     */
    private float[] projection_matrix;
    private float[] view_matrix;
    /**
     * Scratch pose arrays; several methods replace them with the arrays returned by Pose, so later
     * writes go into whichever array was assigned last.
     */
    private float[] _pos;
    private float[] _rot;
    private Bitmap screenshot;
    /**
     * Clip distances used for the projection matrix on the next update; changed through
     * setCameraNearAndFar.
     */
    private float near = 0.03f;
    private float far = 1000f;

    // give actions manager local reference
    private ARMediaActionsManager actions_manager;
    private ARMediaLocationTracker arMediaLocationTracker;
    private VelocityTracker mVelocityTracker;
    private GestureDetector gd;
    private ScaleGestureDetector sgd;
    private boolean orientation_changed;
    private IARMediaRenderingListener rendering_listener;
    private IARCoreListener arcore_listener;

    private ViewGroup renderingView;

    // ARMedia Rendered Objects
    private ARObject gesturesObject = null;
    private ARObject pickedObject = null;

    private ARCoreOpenGLRenderer ar_renderer;
    private GLSurfaceView glView;
    /**
     * Latest frame from update(); hit tests and camera-pose anchors read it, so anchors can only
     * be added after a frame in which tracking was reported.
     */
    private Frame currentFrame;
    /**
     * ARCore plane to the anchor created on it, so each plane gets one anchor the first time it is
     * seen.
     */
    private HashMap<Plane, Anchor> planes_anchors;

    /**
     * Suffix for plane anchor names, giving "plane_anchor_0", "plane_anchor_1" and so on.
     */
    private int plane_anchor_counter;


    // controls the location nodes repositioning
    private boolean isFreezeLocation;
    /**
     * Turned on after the first processed location update while freezing is enabled, after which
     * location updates only store the position.
     */
    private boolean skipLocationUpdate;
    /**
     * Recomputed each frame from the camera tracking state; every add method refuses to create an
     * anchor while it is false.
     */
    private boolean isTracking;
    private boolean originAnchorAdded;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The immersive flags are applied before super.onCreate, and requestFeature must run
        // before any content is set on the window.
        View decorView = getWindow().getDecorView();
        // Immersive full screen: hide the status bar and the navigation bar.
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        try {
            decorView.setSystemUiVisibility(uiOptions);
        }catch(Exception e){
          e.printStackTrace();
        }
        // When the system bars come back (the fullscreen bit is cleared), the same immersive flags
        // are applied again.
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                if((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    decorView.setSystemUiVisibility(uiOptions);
                }
            }
        });

        super.onCreate(savedInstanceState);

        // The native viewer is created before any other native call; onDestroy releases it with
        // nativeDestroyViewer.
        nativeCreateViewer();
        arMediaLocationTracker = new ARMediaLocationTracker(this);
        // Passes whatever key is stored at this point; a key set later through setApplicationKey
        // reaches native code but not this tracker.
        arMediaLocationTracker.setKey(applicationKey);
        arMediaLocationTracker.setInitLocationListener(this);

        installRequested = false;
        maybeEnableArButton();
        // init the actions manager singleton instance
        actions_manager = ARMediaActionsManager.getInstance();

        // init objects dynamic array
        objects = new Vector<>();

        anchors_names_data = new HashMap<>();
        anchors_names_types = new HashMap<>();
        anchor_objects = new HashMap<>();
        location_objects = new HashMap<>();
        planes_anchors = new HashMap<>();
        locations = new HashMap<>();
        removedImages = new ArrayList<>();

        // Allocated once and reused every frame by update().
        projection_matrix = new float[16];
        view_matrix = new float[16];

        _pos = new float[3];
        _rot = new float[4];
        plane_anchor_counter = 0;

        isFreezeLocation = false;
        skipLocationUpdate = false;

        // gestures
        gd = new GestureDetector(this, this);
        sgd = new ScaleGestureDetector(this, this);
    }

    /**
     * Polls ARCore availability; while the answer is transient it posts itself again after 200 ms,
     * and it stops once a final answer is known.
     */
    void maybeEnableArButton() {
        ArCoreApk.Availability availability = ArCoreApk.getInstance().checkAvailability(this);

        if (availability.isTransient()) {
            // Re-query at 5Hz while compatibility is checked in the background.
            new Handler().postDelayed(this::maybeEnableArButton, 200);
        }

    }

    @Override
    protected void onStart(){
        super.onStart();
        // The session is built only once; on later starts this block is skipped and only the GL
        // setup check below runs.
        if (session == null) {
            String message = null;
            try {
                // The first call may prompt for installation; after INSTALL_REQUESTED the method
                // returns and the next onStart passes false so the user is not prompted a second
                // time.
                switch (ArCoreApk.getInstance().requestInstall(this, !installRequested)) {
                    case INSTALL_REQUESTED:
                        installRequested = true;
                        return;
                    case INSTALLED:
                        break;
                }

                // Without camera permission the request is made and setup stops here; the session
                // stays null until a later onStart.
                if (!CameraPermissionHelper.hasCameraPermission(this)) {
                    CameraPermissionHelper.requestCameraPermission(this);
                    return;
                }

                // The shared-camera session lets update() read the CPU camera image with
                // acquireCameraImage instead of a camera texture.
                session = new Session(this, EnumSet.of(Session.Feature.SHARED_CAMERA));
                session.setCameraTextureName(0);

                Config config = session.getConfig();
                config.setFocusMode(Config.FocusMode.AUTO);
                session.configure(config);
                if (this.useImageAnchors) {
                    imageDatabase = new AugmentedImageDatabase(session);
                }

                // use the last of the supported camera configurations
                CameraConfigFilter filter = new CameraConfigFilter(session);
                List<CameraConfig> configs = session.getSupportedCameraConfigs(filter);
                CameraConfig mConfig = configs.get(configs.size() - 1);
                session.setCameraConfig(mConfig);
                Size imgDims = session.getCameraConfig().getImageSize();
                nativeSetViewSize(imgDims.getWidth(), imgDims.getHeight());

            } catch (UnavailableArcoreNotInstalledException
                    | UnavailableUserDeclinedInstallationException e) {
                message = "Please install ARCore";
            } catch (UnavailableApkTooOldException e) {
                message = "Please update ARCore";
            } catch (UnavailableSdkTooOldException e) {
                message = "Please update this app";
            } catch (UnavailableDeviceNotCompatibleException e) {
                message = "This device does not support AR";
            } catch (Exception e) {
                message = "Failed to create AR session";
            }

            if (message != null) {
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                return;
            }
        }
        // The GL view, its renderer and the location tracker are set up once; a restart reuses them.
        if ( glView != null ) {
            return;
        }

        // The native scene is sized to the full physical display, including the area under the
        // system bars.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getRealSize(size);
        nativeSetupOSG(size.x, size.y);

        // Surface for streaming renderer
        new ARCoreOpenGLSurface(this, this);

        // The renderer calls back into this activity; the surface below is built with this
        // activity as both of its arguments and no reference to it is kept.
        ar_renderer = new ARCoreOpenGLRenderer(this);
        // create GL View
        glView = new GLSurfaceView(this);

        // OpenGL ES 3 with 8-bit RGBA, a 16-bit depth buffer and no stencil; the translucent,
        // media-overlay surface can be drawn over other views, and the EGL context survives
        // pauses.
        glView.setEGLContextClientVersion(3);
        glView.setPreserveEGLContextOnPause(true);
        glView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        glView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        glView.setRenderer(ar_renderer);
        glView.setZOrderMediaOverlay(true);

        // Puts the GL view at index 0 of renderingView, or of the window content when none is set,
        // so setARView must be called before this first start.
        setupViews();
        orientation_changed = false;

        // Tracker initialisation starts here and its result arrives later in
        // trackerInitializationCompleted.
        if ( useLocationAnchors ) {
            arMediaLocationTracker.initTracker();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The GL view is paused before the session, so the renderer stops calling update() on a
        // paused session.
        if ( glView != null ) {
            glView.onPause();
        }
        if ( session != null ) {
            session.pause();
        }
    }

    @Override
    protected void onResume(){
        super.onResume();

        // No session means setup failed or is still waiting for install or permission, so nothing
        // is resumed.
        if ( session == null ) {
            return;
        }
        try {
            session.resume();
            // The listener is used without a null check, so setARCoreListener must be called
            // before the activity resumes.
            this.arcore_listener.trackingInitializedWithStatusAndData(true, null);
        } catch ( CameraNotAvailableException e ) {
            Toast.makeText(this, "Camera not available. Try restarting the app.", Toast.LENGTH_LONG).show();
            this.arcore_listener.trackingInitializedWithStatusAndData(false, null);
            // With the session dropped to null, update() returns early on every frame and the next
            // onStart builds a new session.
            session = null;
            return;
        }

        // The GL view resumes only after the session, so the renderer's first update() sees a
        // running session.
        if ( glView != null ) {
            glView.onResume();
        }
    }

    @Override
    protected void onStop(){
        super.onStop();
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // The actions manager may be the singleton from getInstance, so this reset reaches every
        // other user of that instance.
        nativeDestroyViewer();
        if ( actions_manager != null ) {
            actions_manager.reset();
        }
        if ( session != null ) {
            session.close();
            session = null;
        }
        if ( mVelocityTracker != null ) {
            mVelocityTracker.recycle();
        }
	}

	/**
	 * Handles a denied camera permission: informs the user and closes the activity.
	 */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        // The request code and results are ignored; the permission state is read again directly,
        // and the granted case does nothing here.
        if (!CameraPermissionHelper.hasCameraPermission(this)) {
            Toast.makeText(this,
                    "Camera permission is needed to run this application", Toast.LENGTH_LONG).show();
            if (!CameraPermissionHelper.shouldShowRequestPermissionRationale(this)) {
                // Permission denied with checking "Do not ask again".
                CameraPermissionHelper.launchPermissionSettings(this);
            }
            finish();
        }
    }

    @Override
    public boolean onDown(MotionEvent event) {
        // The velocity tracker is created lazily on the first touch and cleared at each new
        // gesture, so onScroll only measures the current drag.
        if(mVelocityTracker == null) {
            // Retrieve a new VelocityTracker object to watch the velocity of a motion.
            mVelocityTracker = VelocityTracker.obtain();
        }
        else {
            // Reset the velocity tracker back to its initial state.
            mVelocityTracker.clear();
        }
        // Add a user's movement to the tracker.
        mVelocityTracker.addMovement(event);

        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }


    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        if ( gesturesObject != null ) {
            // try to keep the scaling from having "large jumps"
            float scale_factor = detector.getScaleFactor();
            if (gesturesObject == null) {
                return false;
            }
            if (scale_factor <= 0.05f) {
                scale_factor = 0.05f;
            }
            if (scale_factor >= 1.95f) {
                scale_factor = 1.95f;
            }
            gesturesObject.scaleBy(new Vector3f(scale_factor, scale_factor, scale_factor));
        }
        // Returning true tells the detector the event was used, so each factor is relative to the
        // previous scale event.
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if ( gesturesObject != null ) {
            // mVelocityTracker was created in onDown, which the gesture detector calls before any
            // scroll.
            mVelocityTracker.addMovement(e2);

            // When you want to determine the velocity, call
            // computeCurrentVelocity(). Then call getXVelocity()
            // and getYVelocity() to retrieve the velocity for each pointer ID.
            mVelocityTracker.computeCurrentVelocity(1000);
            // Velocities are in pixels per second because of the 1000 ms unit above.
            float x_velocity = mVelocityTracker.getXVelocity();
            float y_velocity = mVelocityTracker.getYVelocity();

            float total_velocity = (float) Math.sqrt(x_velocity * x_velocity + y_velocity * y_velocity);
            // The threshold avoids dividing by zero below when the finger has not moved.
            if ( total_velocity > 0.001f ) {
                // the velocity needs to be reduced to be on the same scale with the scroll
                float value = 1.75f;
                // Only the direction of horizontal speed counts: the angle is (vx/|v|)*1.75/50, at
                // most 0.035 in magnitude; e.g. vx=300, vy=400 gives |v|=500 and an angle of
                // 0.6*0.035=0.021 about the z axis, applied once per scroll event.
                Quaternion q = new Quaternion(new Vector3(0, 0, 1), (x_velocity/total_velocity)*value/50.0f);

                gesturesObject.rotateBy(new Vector4f((float)q.getX(), (float)q.getY(), (float)q.getZ(), (float)q.getW()));
            }
        }
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {}
    @Override
    public boolean onSingleTapUp(MotionEvent e) { return false; }
    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) { return true; }
    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {}
    @Override
    public void onLongPress(MotionEvent event) {}

    @Override
    public void surfaceCreated() {}

    @Override
    public void surfaceChanged(int width, int height) {}

    @Override
    public void initAREnvironment() {
        // Needs a non-null session, because rotateGLFrame sets the session display geometry.
        rotateGLFrame();
    }

    public void enableEnvironmentAnchors(boolean value) {
        useEnvironmentAnchors = value;
    }

    public void enableCameraAnchors(boolean value) {
        useCameraAnchors = value;
    }

    public void enableWorldAnchors(boolean value) {
        useWorldAnchors = value;
    }

    public void enablePlaneAnchors(boolean value) {
        usePlaneAnchors = value;
    }

    public void enableImageAnchors(boolean value) {
        useImageAnchors = value;
    }

    public void enableLocationAnchors(boolean value) {
        useLocationAnchors = value;
    }

    public HashMap<String, Anchor> getAnchors() {
        return anchors_names_data;
    }

    public HashMap<String, ARAnchorType> getAnchorsWithType() {
        return anchors_names_types;
    }

    public Anchor getAnchorWithName(String name) {
        // Returns null when there is no session, even if named anchors are still stored.
        if ( anchors_names_data == null ) {
            return null;
        }
        if ( session == null ) {
            return null;
        }
        return anchors_names_data.get(name);
    }

    public void setTrackerName(String tracker_name) {
        this.name = tracker_name;
    }

    public String getTrackerName() {
        return this.name;
    }

    @Override
    public void update() {
        // Listeners get the pre-rendering call even when there is no session; the post call below
        // runs after frame processing, also when that processing threw.
        if ( rendering_listener != null ) {
            rendering_listener.preRenderingCallback();
        }
        if ( session == null ) {
            return;
        }
        try {
            currentFrame = session.update();
            Camera camera = currentFrame.getCamera();

            // The CPU image is YUV_420_888, so planes 0, 1 and 2 are the Y, U and V buffers handed
            // to native code with the image size.
            Image image = currentFrame.acquireCameraImage();
            Image.Plane[] planes = image.getPlanes();
            ByteBuffer bufY = planes[0].getBuffer();
            ByteBuffer bufU = planes[1].getBuffer();
            ByteBuffer bufV = planes[2].getBuffer();
            if (orientation_changed) {
                orientation_changed = false;
            }
            nativeUpdate(image.getWidth(), image.getHeight(), bufY, bufU, bufV);

            // The projection uses the current near and far values, and the focal lengths and image
            // size passed with it describe the CPU image, not the screen.
            camera.getProjectionMatrix(projection_matrix, 0, near, far);
            camera.getViewMatrix(view_matrix, 0);

            float[] fLengths = camera.getImageIntrinsics().getFocalLength();
            int[] dims = camera.getImageIntrinsics().getImageDimensions();
            setupProjectionMatrix(projection_matrix, fLengths, dims);
            setupViewMatrix(view_matrix);
            // The camera image is closed once native code and the matrices are done with it, so
            // ARCore can hand out the next one.
            image.close();

            // Evaluated every frame, so notifyTrackingStatus sends a found or lost notification on
            // each frame, not only when tracking changes.
            isTracking = ( ( camera.getTrackingState() == TrackingState.TRACKING ) ? true : false );
            notifyTrackingStatus();

            if (useImageAnchors) {
                // Only images ARCore updated in this frame are refreshed and checked.
                Collection<AugmentedImage> updatedAugmentedImages = currentFrame.getUpdatedTrackables(AugmentedImage.class);
                refreshImageAnchors(updatedAugmentedImages);
                checkImageTrackingState(updatedAugmentedImages);
            }

            if ( usePlaneAnchors ) {
                Collection<Plane> planes_list = currentFrame.getUpdatedTrackables(Plane.class);
                refreshPlaneAnchors(planes_list);
                checkPlaneTrackingState(planes_list);
            }

            if (useLocationAnchors) {
                if ( arMediaLocationTracker != null ) {
                    arMediaLocationTracker.track();
                }
            }

        } catch ( Throwable e ) {
            Log.e("WARNING", "Exception on the OpenGL thread", e);
        }
        if ( rendering_listener != null ) {
            rendering_listener.postRenderingCallback();
        }
    }


    /**
     * The first sighting of an image creates an ARCore anchor at its centre pose and registers it
     * as an image anchor; later sightings only send the new centre pose to native code and keep
     * the first ARCore anchor.
     */
    private void refreshImageAnchors(Collection<AugmentedImage> updatedAugmentedImages) {
        if ( !useImageAnchors ) {
            return;
        }
        for (AugmentedImage augmentedImage : updatedAugmentedImages) {
            String image_name = augmentedImage.getName();
            if ( removedImages.contains(image_name) ) {
                continue;
            }
            // check if we need to update or add a new one
            Pose poseLocal = augmentedImage.getCenterPose();

            _pos = poseLocal.getTranslation();
            _rot = poseLocal.getRotationQuaternion();
            if (!anchors_names_data.containsKey(image_name)) {
                Anchor anchor = augmentedImage.createAnchor(poseLocal);
                // The false localize flag matches every other anchor type except camera anchors.
                nativeConfigureAnchorWithName(image_name, _pos, _rot, false);

                anchors_names_data.put(image_name, anchor);
                anchors_names_types.put(image_name, ARAnchorType.ARAnchorTypeImage);
                arcore_listener.didAddAnchorWithName(image_name);
            } else {
                nativeUpdateAnchor(image_name, _pos, _rot);
                arcore_listener.didUpdateAnchorWithName(image_name);
            }
        }
    }

    /**
     * For each image updated this frame, TRACKING sends found plus an on_keyframe_found event, and
     * any other state sends lost plus on_keyframe_lost, both with parameters {tracker:
     * "_anonymous_", keyframe: image name}.
     */
    private void checkImageTrackingState(Collection<AugmentedImage> updatedAugmentedImages) {
        for (AugmentedImage augmentedImage : updatedAugmentedImages) {
            if ( removedImages.contains(augmentedImage.getName()) ) {
                continue;
            }
            if (augmentedImage.getTrackingState() == TrackingState.TRACKING) {
                this.arcore_listener.foundImageAnchorWithName(augmentedImage.getName());
                JSONObject validating_action_object = new JSONObject();
                JSONObject validating_action_parameters = new JSONObject();
                try {
                    validating_action_object.put("name", "on_keyframe_found");
                    validating_action_object.put("source", "_application_");
                    validating_action_parameters.put("tracker", "_anonymous_");
                    validating_action_parameters.put("keyframe", augmentedImage.getName());
                    validating_action_object.put("parameters", validating_action_parameters);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                ARMediaEvent validate_event = new ARMediaEvent(validating_action_object);
                if ( actions_manager != null ) {
                    actions_manager.handle(validate_event);
                } else {
                    Log.i("DEBUG", "empty actions manager...");
                }
            } else {
                this.arcore_listener.lostImageAnchorWithName(augmentedImage.getName());
                JSONObject validating_action_object = new JSONObject();
                JSONObject validating_action_parameters = new JSONObject();
                try {
                    validating_action_object.put("name", "on_keyframe_lost");
                    validating_action_object.put("source", "_application_");
                    validating_action_parameters.put("tracker", "_anonymous_");
                    validating_action_parameters.put("keyframe", augmentedImage.getName());
                    validating_action_object.put("parameters", validating_action_parameters);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                ARMediaEvent validate_event = new ARMediaEvent(validating_action_object);
                if ( actions_manager != null ) {
                    actions_manager.handle(validate_event);
                } else {
                    Log.i("DEBUG", "empty actions manager...");
                }
            }
        }
    }


    /**
     * A plane seen before has each anchor attached to it matched back to its name, and native code
     * gets the plane's centre pose and extents; a new plane gets an anchor at its centre, a
     * "plane_anchor_N" name and a drawn rectangle.
     */
    private void refreshPlaneAnchors(Collection<Plane> planes_list) {
        if ( !usePlaneAnchors ) {
            return;
        }
        for (Plane plane : planes_list) {
            Pose poseLocal = plane.getCenterPose();
            _pos = poseLocal.getTranslation();
            _rot = poseLocal.getRotationQuaternion();

            float extent_x = plane.getExtentX();
            float extent_z = plane.getExtentZ();

            if (planes_anchors.containsKey(plane) ) {
                // The plane's anchors are compared against every stored anchor, so the cost is
                // anchors on the plane times all registered names.
                Collection<Anchor> anchors = plane.getAnchors();
                for ( Anchor anchor : anchors) {
                    for (String anchor_name : anchors_names_data.keySet()) {
                        Anchor obtained_anchor = anchors_names_data.get(anchor_name);
                        if (anchor.equals(obtained_anchor)) {
                            nativeUpdateAnchor(anchor_name, _pos, _rot);
                            nativeUpdatePlaneRect(anchor_name, extent_x, extent_z);
                            this.arcore_listener.didUpdateAnchorWithName(anchor_name);
                        }
                    }
                }
            } else {
                for ( Plane plane_value : planes_anchors.keySet() ) {
                    if ( plane_value.equals(plane) ) {
                        return;
                    }
                }
                // stick an anchor on the plane
                Anchor anchor = plane.createAnchor(poseLocal);
                // the poses need to use the anchor object data
                String plane_anchor_name = "plane_anchor_"+plane_anchor_counter++;
                // send the positions and rotations back to the c++ side
                nativeConfigureAnchorWithName(plane_anchor_name, _pos, _rot, false);
                nativeDrawPlaneRect(plane_anchor_name, extent_x, extent_z);
                // use the anchor data
                anchors_names_data.put(plane_anchor_name, anchor);
                anchors_names_types.put(plane_anchor_name, ARAnchorType.ARAnchorTypePlane);
                planes_anchors.put(plane, anchor);
                this.arcore_listener.didAddAnchorWithName(plane_anchor_name);
            }
        }
    }

    private void checkPlaneTrackingState(Collection<Plane> planes_list) {
        for (Plane plane : planes_list) {
            if ( plane.getTrackingState() == TrackingState.TRACKING ) {
            } else {
            }
        }
    }

    /**
     * Called every frame: tracking sends on_environment_found, anything else on_environment_lost,
     * both with no parameters and source "_application_".
     */
    private void notifyTrackingStatus() {
        if ( this.isTracking ) {
            // The listener is dereferenced without a null check, so it must be set before frames
            // arrive.
            this.arcore_listener.foundEnvironmentWithData(null);
            JSONObject validating_action_object = new JSONObject();
            try {
                validating_action_object.put("name", "on_environment_found");
                validating_action_object.put("source", "_application_");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            ARMediaEvent validate_event = new ARMediaEvent(validating_action_object);
            if ( actions_manager != null ) {
                actions_manager.handle(validate_event);
            } else {
                Log.i("DEBUG", "empty actions manager...");
            }
        } else {
            this.arcore_listener.lostEnvironmentWithData(null);
            JSONObject validating_action_object = new JSONObject();
            try {
                validating_action_object.put("name", "on_environment_lost");
                validating_action_object.put("source", "_application_");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            ARMediaEvent validate_event = new ARMediaEvent(validating_action_object);
            if ( actions_manager != null ) {
                actions_manager.handle(validate_event);
            } else {
                Log.i("DEBUG", "empty actions manager...");
            }
        }
    }

    public void setCameraNearAndFar(float near, float far) {
        this.near = near;
        this.far = far;
    }

    @Override
    public void takeScreenshot(GL10 gl, int w, int h) {
        int bytes[] = new int[w*h];
        int bitmaps_source[] = new int[w*h];

        IntBuffer intBuffer = IntBuffer.wrap(bytes);
        intBuffer.position(0);
        try {
            // Each int read holds the R, G, B, A bytes of one pixel in memory order; the loop
            // swaps the bits 0-7 and 16-23 channels and keeps the other two.
            gl.glReadPixels(0, 0, w, h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, intBuffer);
            int offset1, offset_2;
            for (int i = 0; i < h; i++) {
                offset1 = i * w;
                // GL rows start at the bottom, so source row i goes to row h-i-1; with h=3, row 0
                // lands in row 2.
                offset_2 = (h - i - 1) * w;
                for (int j = 0; j < w; j++) {
                    int texturePixel = bytes[offset1 + j];
                    int blue_channel = (texturePixel >> 16) & 0xff;
                    int red_channel = (texturePixel << 16) & 0x00ff0000;
                    // Example: 0xFF3366CC gives blue 0x33, red 0x00CC0000 and kept bits
                    // 0xFF006600, so the stored pixel is 0xFFCC6633.
                    int pixel_colors = (texturePixel & 0xff00ff00) | red_channel | blue_channel;
                    bitmaps_source[offset_2 + j] = pixel_colors;
                }
            }
        } catch ( Exception e ) {
            // A failed read leaves the previous screenshot in place and sends no screenshotReady.
            return;
        }
        screenshot = Bitmap.createBitmap(bitmaps_source, w, h, Bitmap.Config.ARGB_8888);
        if ( rendering_listener != null ) {
            rendering_listener.screenshotReady();
        }
    }

    private void rotateGLFrame() {
        int screen_rotation = 0;
        int display_rot = getWindowManager().getDefaultDisplay().getRotation();
        // Landscape maps display rotations 0, 90, 180 and 270 to -90, 0, 90 and 180 degrees;
        // portrait is always -90 whatever the display rotation, and any other orientation stays at
        // 0.
        switch (this.getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                switch (display_rot) {
                    case Surface.ROTATION_0: screen_rotation = -90; break;
                    case Surface.ROTATION_90: screen_rotation = 0; break;
                    case Surface.ROTATION_180: screen_rotation = 90; break;
                    case Surface.ROTATION_270: screen_rotation = 180; break;
                }
            break;
            case Configuration.ORIENTATION_PORTRAIT:
                screen_rotation = -90;
            break;
        }

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getRealSize(size);
        nativeRotateFrame((float)screen_rotation, size.x, size.y);
        // The session gets the raw display rotation and the real screen size so its projection and
        // hit tests match the screen.
        session.setDisplayGeometry(display_rot, size.x, size.y);
        // Only objects attached to locations are in this list, so only they get the billboard
        // adjustment.
        for (ARObject obj : objects ) {
            obj.adjustBillboardForOrientation(-1);
        }
    }

    public void pickObjectFromScreenLocation(Point point) {
        nativePickObjectFromScreenLocation(point.x, point.y);
        // -1 means nothing was hit; any other value is matched against the object trees in
        // `objects`.
        int objectID = nativeGetPickedKeyframe();
        if (objectID != -1) {
            for (ARObject object : objects ) {
                // The first root whose tree contains the ID ends the search, and a disabled match
                // yields null; objects attached only to anchors are not in `objects` and cannot be
                // picked here.
                pickedObject = object.searchForObjectWithObjectId(objectID);
                if (pickedObject != null) {
                    if ( pickedObject.enabled == false ) {
                        pickedObject = null;
                    }

                    break;
                }
            }
        } else {
            pickedObject = null;
        }
    }

    // checks the license with the loaded application key
    private boolean checkApplicationKey() {
        // Asks the license manager singleton; on failure a dialog is shown on the UI thread and
        // false is returned.
        boolean result = ARMediaLicenseManager.getInstance(this).checkApplicationKey(applicationKey);
        if ( !result ) {
            runOnUiThread(() -> {
                AlertDialog.Builder builder = new AlertDialog.Builder(getApplicationContext());
                builder.setTitle("Application Key not valid.")
                        .setMessage("Please be sure to use the ARMedia Tracker SDK with the app for which you have a valid license for.");

                builder.create().show();
            });
            return false;
        }
        return true;
    }

    // adds the provided application key in the native app
    public void setApplicationKey(String app_key){
        applicationKey = app_key;
        // The key is stored and also sent to native code straight away.
        nativeSetApplicationKey(applicationKey);
    }

    // returns the application key
    public String getApplicationKey() {
        return applicationKey;
    }

    // marks which ARObject is used for the gestures
    public void setARObjectForGestures(ARObject sceneNode) {
        gesturesObject = sceneNode;
    }

    // event listener for MotionEvents
    public void setTouchEvent(MotionEvent e) {
        // Multi-touch events go only to the scale detector and single-touch events only to the
        // gesture detector, so a pinch never feeds the scroll rotation.
        int pointer_count = e.getPointerCount();
        if(pointer_count > 1) {
            sgd.onTouchEvent(e);
        } else {
            gd.onTouchEvent(e);
        }
    }

    // sets the rendering listener
    public void setRenderingListener(IARMediaRenderingListener listener) {
        rendering_listener = listener;
    }

    public void setARCoreListener(IARCoreListener listener) {
        arcore_listener = listener;
    }

    // sets the UI element for this AR View
    public void setARView(ViewGroup view) {
        renderingView = view;
    }

    // returns the last obtained screen capture
    public Bitmap getScreenshot() {
        return screenshot;
    }

    // interface method, takes a screenshot
    public void takeScreenshot() {
        if ( ar_renderer != null ) {
            // Only a request: the image is produced later through takeScreenshot(GL10, int, int),
            // and getScreenshot returns null until the first one is ready.
            ar_renderer.takeScreenshot();
        }
    }

    // returns the object picked by the last pickObjectFromScreenLocation call
    public ARObject getPickedObject() {
        return pickedObject;
    }

    // SETUP VIEWS
    private void setupViews(){
        // layout that holds everything
        // our view layout is changed
        ViewGroup.LayoutParams layout_params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        );
        // Index 0 places the GL view behind the container's existing children.
        if ( renderingView != null ) {
            renderingView.addView(glView, 0, layout_params);
        } else {
            // add all of these views to the main activity view
            View view = getWindow().getDecorView();
            ViewGroup view_grp = (ViewGroup) view.findViewById(android.R.id.content);
            view_grp.addView(glView, 0, layout_params);
        }
    }

    // camera calculations
    public void setupProjectionMatrix(float[] proj_matrix, float[] focal_lengths, int[] image_dims) {
        nativeSetupProjectionMatrix(proj_matrix, focal_lengths, image_dims);
    }
    public void setupViewMatrix(float[] view_matrix) {
        nativeSetupViewMatrix(view_matrix);
    }

    @Override
    public void setActionsManager(ARMediaActionsManager manager) {
        actions_manager = manager;
    }

    @Override
    public void trackerInitializationCompleted(boolean isSuccess, ARMediaLocationTracker tracker) {
        // On success the tracker starts and this activity receives its position updates through
        // trackerDidUpdateLocation.
        if ( isSuccess ) {
            arMediaLocationTracker.startTracker();
            arMediaLocationTracker.setInitLocationLoopListener(this);
        } else {
            runOnUiThread(() -> {
                AlertDialog.Builder builder = new AlertDialog.Builder(ARCoreActivity.this);
                builder.setTitle("Initialization failed");
                builder.setMessage("Could not init the tracker.");
                builder.setNeutralButton("Close", (dialog, which) -> {

                });
                builder.create().show();
            });
        }
        // The listener hears the result in both cases, after the failure dialog has been queued.
        if ( arcore_listener != null ) {
            arcore_listener.trackingInitializedWithStatusAndData(isSuccess, null);
        }
    }

    @Override
    public void trackerDidUpdateLocation(Location new_location) {
        // The position is stored even when updates are skipped, so getCurrentLocation stays
        // current while a frozen location is in force.
        current_location = new_location;
        if ( skipLocationUpdate ) {
            return;
        }
        if ( arMediaLocationTracker != null ) {
            this.arcore_listener.locationUpdatedWithData(null);
            // Creates "location_anchor" at the camera on the first update and moves it to the
            // camera on later ones, before the locations are re-projected against it.
            addLocationAnchorWithName("location_anchor");
            updateLocations();
            // With freezing on, this first processed update is the last one that moves anchors and
            // locations.
            if ( isFreezeLocation ) {
                skipLocationUpdate = true;
            }
            // The event carries {tracker: "_anonymous_", location: {latitude, longitude,
            // altitude}} from the new position.
            JSONObject validating_action_object = new JSONObject();
            JSONObject validating_action_parameters = new JSONObject();
            JSONObject validating_action_loc = new JSONObject();
            try {
                validating_action_object.put("name", "on_location_updated");
                validating_action_object.put("source", "_application_");
                validating_action_parameters.put("tracker", "_anonymous_");
                validating_action_loc.put("latitude", new_location.getLatitude());
                validating_action_loc.put("longitude", new_location.getLongitude());
                validating_action_loc.put("altitude", new_location.getAltitude());
                validating_action_parameters.put("location", validating_action_loc);
                validating_action_object.put("parameters", validating_action_parameters);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            ARMediaEvent validate_event = new ARMediaEvent(validating_action_object);
            if ( actions_manager != null ) {
                actions_manager.handle(validate_event);
            } else {
                Log.i("DEBUG", "empty actions manager...");
            }
        }
    }

    /**
     * Read on the next location update; once skipLocationUpdate is set, turning freezing off does
     * not clear it.
     */
    public void setFreezeLocation(boolean value) {
        isFreezeLocation = value;
    }

    /**
     * Requires current_location to be set; trackerDidUpdateLocation stores it before calling this.
     */
    private void updateLocations() {
        if ( arMediaLocationTracker == null ) {
            return;
        }
        if ( locations == null ) {
            return;
        }
        // recalculate the locations from the current location
        double current_loc_data[] = {current_location.getLatitude(), current_location.getLongitude(), current_location.getAltitude()};

        // Native code gets the device position first, then each named location is placed relative
        // to it.
        nativeUpdateLocations(current_loc_data[0], current_loc_data[1], current_loc_data[2]);
        Set<String> keys = locations.keySet();
        for (String key : keys ) {
            updateLocationWithName(key);
        }
    }

    /**
     * Needs current_location to be non-null; the float returned by the native call is not used.
     */
    public void updateLocationWithName(String key) {
        Location loc = locations.get(key);
        if ( loc != null ) {
            double current_loc_data[] = {current_location.getLatitude(), current_location.getLongitude(), current_location.getAltitude()};
            double location_loc_data[] = {loc.getLatitude(), loc.getLongitude(), loc.getAltitude()};
            nativeUpdateLocationWithName(key, current_loc_data[0], current_loc_data[1], current_loc_data[2], location_loc_data[0], location_loc_data[1], location_loc_data[2]);
        }
    }

    public boolean addEnvironmentAnchorWithName(String name) {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getRealSize(size);
        int width = size.x;
        int height = size.y;
        // The screen centre from the real display size; e.g. 1080x2400 gives the point (540,
        // 1200).
        Point point = new Point(width / 2, height / 2);
        return addEnvironmentAnchorWithNameAtLocation(name, point);
    }

    // add a world anchor from the XY position on the screen
    public boolean addEnvironmentAnchorWithNameAtLocation(String anchor_name, Point screen_location) {
        // Checks in order: feature enabled, non-empty unique name, session present, tracking; each
        // failure returns false with nothing created.
        if ( !useEnvironmentAnchors ) {
            return false;
        }
        if ( anchor_name == null || anchor_name.equals("") ) {
            return false;
        }
        if (anchors_names_data.containsKey(anchor_name)) {
            return false;
        }
        if ( session == null ) {
            return false;
        }
        if ( !isTracking ) {
            return false;
        }
        List<HitResult> hit_results = currentFrame.hitTest(screen_location.x, screen_location.y);
        if(hit_results == null || hit_results.isEmpty()) {
            return false;
        }

        // Only the first hit result is used; an empty result list returns false.
        HitResult hitResult = hit_results.get(0);
        Anchor anchor = hitResult.createAnchor();

        Pose pose = anchor.getPose();
        _pos = pose.getTranslation();
        // we pass null rot because we don't have any rotation here...
        nativeConfigureAnchorWithName(anchor_name, _pos, null, false);

        anchors_names_data.put(anchor_name, anchor);
        anchors_names_types.put(anchor_name, ARAnchorType.ARAnchorTypeEnvironment);
        // Listeners are notified only after both maps hold the new anchor.
        this.arcore_listener.didAddAnchorWithName(anchor_name);

        return true;
    }

    public boolean addCameraAnchorWithName(String name) {
        return addCameraAnchorWithNameAndOffset(name, 0.f);
    }

    public boolean addCameraAnchorWithNameAndOffset(String name, float offset) {
        if ( !useCameraAnchors ) {
            return false;
        }
        if ( name == null || name.equals("") ) {
            return false;
        }
        if (anchors_names_data.containsKey(name)) {
            return false;
        }
        if ( session == null ) {
            return false;
        }
        if ( !isTracking ) {
            return false;
        }
        Camera camera = currentFrame.getCamera();
        Pose poseLocal = camera.getPose();
        _pos = poseLocal.getTranslation();
        // The offset is subtracted from the world z coordinate, not along the camera's view
        // direction; e.g. camera at (0, 1.5, 2) with offset 0.5 gives (0, 1.5, 1.5).
        _pos[2] -= offset;
        _rot = poseLocal.getRotationQuaternion();
        Pose new_pose = new Pose(_pos, _rot);
        // The ARCore anchor takes the camera rotation, while native code gets only the position
        // with localize set to true.
        Anchor anchor = session.createAnchor(new_pose);

        nativeConfigureAnchorWithName(name, _pos, null, true);

        anchors_names_data.put(name, anchor);
        anchors_names_types.put(name, ARAnchorType.ARAnchorTypeCamera);
        this.arcore_listener.didAddAnchorWithName(name);

        return true;
    }

    // adds an origin (0,0,0) anchor; calling it again while the origin anchor is marked as added resets the flag
    public boolean addWorldAnchorWithName(String name) {
        if (!originAnchorAdded) {
            originAnchorAdded = addWorldAnchorWithNameAndPosition(name, new Vector3(0,0,0));
        } else {
            originAnchorAdded = false;
        }

        return originAnchorAdded;
    }

    // add anchors at specific locations in ARMedia
    public boolean addWorldAnchorWithNameAndPosition(String name, Vector3 position) {
        if ( !useWorldAnchors ) {
            return false;
        }
        if ( name == null || name.equals("") ) {
            return false;
        }
        if (anchors_names_data.containsKey(name)) {
            return false;
        }

        if ( session == null ) {
            return false;
        }
        if ( !isTracking ) {
            return false;
        }

        // swap the y and z axes of the given position
        _pos[0] = (float)position.getX();
        _pos[1] = (float)position.getZ();
        _pos[2] = (float)-position.getY();
        // A fixed rotation of (1, 0, 0, 0) in ARCore's x, y, z, w order is used for every world
        // anchor.
        _rot[0] = 1.0f;
        _rot[1] = 0.0f;
        _rot[2] = 0.0f;
        _rot[3] = 0.0f;
        Pose new_pose = new Pose(_pos, _rot);
        Anchor anchor = session.createAnchor(new_pose);

        nativeConfigureAnchorWithName(name, _pos, null, false);

        anchors_names_data.put(name, anchor);
        anchors_names_types.put(name, ARAnchorType.ARAnchorTypeWorld);
        this.arcore_listener.didAddAnchorWithName(name);

        return true;
    }

    public boolean removeAnchorWithName(String name) {
        if (anchors_names_data.containsKey(name)) {

            // Attached objects are removed from native code first, then the ARCore anchor is
            // detached so ARCore stops tracking it; an unknown name returns false and changes
            // nothing.
            if ( anchor_objects.containsKey(name) ) {
                ArrayList<ARObject> objects = anchor_objects.get(name);
                // iterate over a copy, removeObjectFromAnchor modifies the list
                for ( ARObject obj : new ArrayList<>(objects) ) {
                    removeObjectFromAnchor(obj, name);
                }
            }
            anchors_names_data.get(name).detach();
            anchors_names_data.remove(name);
            anchors_names_types.remove(name);
            nativeRemoveAnchorWithName(name);
            this.arcore_listener.didRemoveAnchorWithName(name);
            return true;
        }
        return false;
    }

    public ARAnchorType getTypeForAnchorWithName(String name) {
        if ( anchors_names_types == null ) {
            return ARAnchorType.ARAnchorTypeNone;
        }
        // Unknown names return null, not ARAnchorTypeNone.
        return anchors_names_types.get(name);
    }

    public void addImageWithNameFromFile(String name, String path) {
        addImageWithNameFromFileAndWidth(name, path, 1.0f);
    }

    // add an image from an image file path
    public void addImageWithNameFromFileAndWidth(String name, String path, float width) {
        // Width is the image's physical width in metres for ARCore; addImageWithNameFromFile uses
        // 1.0.
        if ( width <= 0.0f ) {
            return;
        }
        if ( !useImageAnchors ) {
            return;
        }
        if (anchors_names_data.containsKey(name)) {
            return;
        }
        if ( session == null ) {
            return;
        }

        Bitmap bitmap = BitmapFactory.decodeFile(path);
        imageDatabase.addImage(name, bitmap, width);

        // The session is reconfigured after each image so ARCore starts detecting with the
        // enlarged database.
        Config config = session.getConfig();
        config.setAugmentedImageDatabase(imageDatabase);
        session.configure(config);
    }

    public void removeImageWithName(String name) {
        if ( !useImageAnchors ) {
            Log.i("WARNING", "Cannot remove image. Image anchors are disabled");
            return;
        }
        // The name is listed before the anchor is removed, so the next frame cannot recreate it;
        // it stays listed, and later sightings of that image are skipped.
        removedImages.add(name);
        removeAnchorWithName(name);
    }

    public void addObject(ARObject object) {
        if(object == null) {return;}
        // Only native code is told; the object is not recorded in any list on the Java side.
        nativeAddObject(object.getObjectIdentifier());
    }

    public void addObjectToAnchor(ARObject object, String anchor_name) {
        if(object == null) {return;}
        // An object already attached to this anchor is ignored, and the anchor must exist in
        // anchors_names_data before anything is attached.
        if (anchor_objects.containsKey(anchor_name)) {
            if ( anchor_objects.get(anchor_name).contains(object) ) {
                return;
            }
        }
        boolean contains_anchor = anchors_names_data.containsKey(anchor_name);
        if(contains_anchor == false) {
            Log.i("DEBUG", "Cannot find an anchor with name "+anchor_name);
            return;
        }
        nativeAddObjectToAnchor(object.getObjectIdentifier(), anchor_name);
        ArrayList<ARObject> object_list;
        if (anchor_objects.containsKey(anchor_name)) {
            object_list = anchor_objects.get(anchor_name);
        } else {
            object_list = new ArrayList<>();
        }
        object_list.add(object);
        anchor_objects.put(anchor_name, object_list);
    }

    public void addObjectToImage(ARObject object, String image_name) {
        addObjectToAnchor(object, image_name);
    }

    public void removeObjectFromAnchor(ARObject object, String anchor_name) {
        if(object == null) {return;}
        if (!anchor_objects.containsKey(anchor_name) ) { // no objects with that anchor name
            return;
        }
        nativeRemoveObjectFromAnchor(object.getObjectIdentifier(), anchor_name);
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N) {
            ArrayList<ARObject> anchor_object_list = anchor_objects.get(anchor_name);
            anchor_object_list.remove(object);
            anchor_objects.put(anchor_name, anchor_object_list);
        }
    }

    public void removeObjectFromImageWithName(ARObject object, String image_name) {
        removeObjectFromAnchor(object, image_name);
    }

    // coordinates for locations
    public void addLocationWithName(String location_name, Location loc) {
        // The first coordinates registered under a name are kept; later calls with the same name
        // are ignored.
        if ( !useLocationAnchors ) {
            return;
        }
        if (locations.containsKey(location_name)) {
            return;
        }
        nativeAddLocationWithName(location_name);
        locations.put(location_name, loc);
    }

    public void addObjectToLocationWithName(ARObject object, String location_name) {
        if(object == null) {return;}
        if ( location_objects == null ) {
            return;
        }

        // The location name does not have to be registered yet; its object list is created on
        // demand.
        if ( location_objects.isEmpty() ) {
            location_objects.put(location_name, new ArrayList<>());
        } else if ( !location_objects.containsKey(location_name) ) {
            location_objects.put(location_name, new ArrayList<>());
        }
        nativeAddObjectToLocationWithName(object.getObjectIdentifier(), location_name);
        location_objects.get(location_name).add(object);
        // The object is added to `objects` only once, however many locations hold it.
        if(objects.contains(object) == false) {
            objects.add(object);
        }
    }

    public void removeObjectFromLocationWithName(ARObject object, String location_name) {
        if(object == null) {return;}
        if (!location_objects.containsKey(location_name)) { // no objects with that location name
            return;
        }
        if (location_objects.get(location_name).contains(object)) {
            location_objects.get(location_name).remove(object);
            nativeRemoveObjectFromLocationWithName(object.getObjectIdentifier(), location_name);

            // `objects` keeps the object while another location still holds it.
            boolean still_attached = false;
            for ( ArrayList<ARObject> list : location_objects.values() ) {
                still_attached = still_attached || list.contains(object);
            }
            if ( !still_attached ) {
                objects.remove(object);
            }
        }
    }

    /**
     * Unlike the other add methods, an existing name is moved rather than refused, which is how
     * every location update repositions "location_anchor".
     */
    public boolean addLocationAnchorWithName(String name) {
        if ( !useLocationAnchors ) {
            return false;
        }
        if ( name == null || name.equals("") ) {
            return false;
        }
        if ( session == null ) {
            return false;
        }
        if ( !isTracking ) {
            return false;
        }
        Camera camera = currentFrame.getCamera();
        Pose poseLocal = camera.getPose();
        _pos = poseLocal.getTranslation();
        // The same fixed (1, 0, 0, 0) rotation as world anchors; native code gets only the camera
        // position.
        _rot[0] = 1.0f;
        _rot[1] = 0.0f;
        _rot[2] = 0.0f;
        _rot[3] = 0.0f;

        if ( anchors_names_data.containsKey(name) ) {
            nativeUpdateAnchor(name, _pos, _rot);
            this.arcore_listener.didUpdateAnchorWithName(name);
        } else {
            Pose new_pose = new Pose(_pos, _rot);
            Anchor anchor = session.createAnchor(new_pose);
            nativeConfigureAnchorWithName(name, _pos, null, false);
            // The registered locations are attached to the anchor only when it is first created.
            nativeAttachLocationsToAnchor(name);

            anchors_names_data.put(name, anchor);
            anchors_names_types.put(name, ARAnchorType.ARAnchorTypeLocation);
            this.arcore_listener.didAddAnchorWithName(name);
        }

        return true;
    }

    public Location getCurrentLocation() {
        return current_location;
    }

    public Vector<ARObject> getObjects() {
        return objects;
    }

    /**
     * Returns the live list stored for the anchor, or null when nothing was ever attached to that
     * name.
     */
    public ArrayList<ARObject> getObjectsForAnchor(String name) {

        if (anchor_objects.containsKey(name)) {
            return anchor_objects.get(name);
        }

        return null;
    }

    /**
     * Returns a new list, filled only when the name is registered as an image anchor; otherwise it
     * is empty.
     */
    public ArrayList<ARObject> getObjectsForImageWithName(String image_name) {
        ArrayList<ARObject> image_objects = new ArrayList<ARObject>();
        Set<String> keys = anchor_objects.keySet();
        for ( String container_key : keys ) {
            if ( container_key.equals(image_name) && anchors_names_types.get(container_key) == ARAnchorType.ARAnchorTypeImage ) {
                for ( ARObject sceneObject : anchor_objects.get(container_key)) {
                    image_objects.add(sceneObject);
                }
            }
        }
        return image_objects;
    }

    /**
     * Returns a copy of the objects attached to that location, or an empty list.
     */
    public ArrayList<ARObject> getObjectsForLocationWithName(String location_name) {
        ArrayList<ARObject> location_objects = new ArrayList<ARObject>();
        Set<String> keys = this.location_objects.keySet();
        for ( String container_key : keys ) {
            if ( container_key.equals(location_name) ) {
                for ( ARObject sceneObject : this.location_objects.get(container_key)) {
                    location_objects.add(sceneObject);
                }
            }
        }
        return location_objects;
    }

    @Override
    public String getName() {
        // Matches the "source" value written into every event this class sends.
        return "_application_";
    }

    public void pause() {
        if ( session != null ) {
            session.pause();
        }
    }

    /**
     * Requires a non-null session; on camera failure the session is dropped, and the listener is
     * not told.
     */
    public void resume() {
        try {
            session.resume();
        } catch ( CameraNotAvailableException e ) {
            Toast.makeText(this, "Camera not available. Try restarting the app.", Toast.LENGTH_LONG).show();
            session = null;
            return;
        }
    }

    /**
     * Returns the ID of the object hit by the last pick, or -1 when nothing was hit.
     */
    private static native int nativeGetPickedKeyframe();

    private static native void nativeSetApplicationKey(String key);

    private static native void nativeSetupOSG(int width, int height);

    private static native void nativeSetViewSize(int width, int height);

    private static native void nativeRotateFrame(float rotation, int rotation_width, int rotation_height);

    private static native void nativeUpdate(int width, int height, ByteBuffer lum, ByteBuffer u, ByteBuffer v);

    private static native void nativeDrawPlaneRect(String anchor_name, float extent_x, float extent_z);

    private static native void nativeCreateViewer();

    private static native void nativeDestroyViewer();

    private static native void nativeSetupViewMatrix(float[] view_matrix);

    private static native void nativeSetupProjectionMatrix(float[] projection_matrix, float[] focal_lengths, int[] image_dims);

    private static native void nativePickObjectFromScreenLocation(float x, float y);

    private static native void nativeAddObject(int node_id);

    private static native void nativeAddObjectToAnchor(int node_id, String anchor_name);

    private static native void nativeAddLocationWithName(String location_name);

    private static native void nativeAttachLocationsToAnchor(String anchor_name);

    private static native void nativeAddObjectToLocationWithName(int node_id, String location_name);

    protected static native float nativeUpdateLocationWithName(String location_name, double current_loc_lat, double current_loc_long, double current_loc_alt, double final_loc_lat, double final_loc_long, double final_loc_alt);

    private static native void nativeUpdateLocations(double latitude, double longitude, double altitude);

    private static native void nativeRemoveObjectFromAnchor(int node_id, String anchor_name);

    private static native void nativeRemoveObjectFromLocationWithName(int node_id, String location_name);

    private static native void nativeUpdatePlaneRect(String anchor_name, float extent_x, float extent_z);

    /**
     * Rotation may be null, as environment, camera, world and location anchors pass; localize is
     * true only for camera anchors.
     */
    private static native void nativeConfigureAnchorWithName(String anchor_name, float[] position, float[] rotation, boolean localize);

    private static native void nativeUpdateAnchor(String anchor_name, float[] position, float[] rotation);

    private static native void nativeRemoveAnchorWithName(String anchor_name);



}
