/*
 * Front end for location and orientation tracking, gated by the flags valid, ready and paused.
 * Callers set the key, may call setupTrackerWithConfigurationFile, then initTracker, which checks
 * the key and builds an ARMediaLocomotionManager. startTracker starts its sensors; each frame,
 * track copies the motion rotation into ARMediaLocomotionUtilities, where getPose reads it.
 * getLocation reads coordinates straight from the locomotion manager's location manager. Nothing
 * but the setters and getters works until the key is valid and init has succeeded.
 */
package com.cydarix.armediametasdk.tracking;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;

public class ARMediaLocationTracker
{
	

	private static final long ARMEDIA_TRACKER_INIT_SLEEP_TIME = 15;
	// Must load this library to run signature check
	static
	{
		// Loaded once when the class initializes, which makes the native key routine in
		// ARMediaLicenseManager callable.
		System.loadLibrary("armedia");
	}

	// The single instance of the LocationTracker
	private static ARMediaLocationTracker instance = null;
	private static String TAG =  "ARMEDIA_LOCATION_TRACKER";

	// The initLocationListener to notify
	private IARMediaLocationTrackerListener listener;

	private String applicationID;
	private int poseTrackerIdx;
	private volatile boolean mustStopThread; 
	private void notifyOfThreadComplete() 
	{
		threadFinished = true;
	}
	private boolean threadFinished;

	private Activity context;

	private ARMediaLocomotionManager locomotionManager = null;

	private int width;
	private int height;

	/**
	 * Checks the key given to setKey against this tracker's package name and stores the result in
	 * valid. On failure the alert is built through runOnUiThread, so it appears on the UI thread
	 * whichever thread called initTracker.
	 */
	private void checkApplicationKey()
	{

		valid = ARMediaLicenseManager.getInstance(context).checkApplicationKey(applicationID, applicationKey);

		if(!valid)
		{
			context.runOnUiThread(new Runnable() {
				public void run() {  
					AlertDialog.Builder builder1 = new AlertDialog.Builder(context);
					builder1.setMessage("Please be sure to use the ARMedia Tracker SDK with the app for which you have a valid license for.")
					.setTitle("Application Key not valid.");


					AlertDialog alert = builder1.create();

					alert.show();

				}});	
		}

	}


	/**
	 * Public, so objects beyond the getInstance singleton can be made; each starts with no
	 * listener, not valid, not ready and paused.
	 */
	public ARMediaLocationTracker(Activity act) 
	{
		this.applicationID = act.getPackageName();

		this.poseTrackerIdx = -1;
		mustStopThread = false;
		threadFinished = false;
		context = act;
		listener = null;
	}


	// Public method for accessing a singleton
	public static ARMediaLocationTracker getInstance(Activity act)
	{

		if (instance == null) 
		{
			instance =  new ARMediaLocationTracker(act);			
		}
		return instance;
	}

	// Sets the delegate for the instance.
	public void setInitLocationListener(IARMediaLocationTrackerListener location_listener)
	{
		// Only the first listener sticks; once one is set, later calls are ignored.
		if (this.listener == null) {
			this.listener = location_listener;
		}
	}

	public String getKey() {
		return applicationKey;
	}

	public void setKey(String application_key) {
		this.applicationKey = application_key;
	}

	public String getConfigurationFile() {
		return this.configurationFile;
	}

	public void setConfigurationFile(String config_file) {
		this.configurationFile = config_file;
	}

	private String applicationKey = "";
	private String configurationFile = "";

	public boolean isValid() {
		return valid;
	}


	public boolean isPaused() {
		return paused;
	}

	public boolean isReady() {
		return ready;
	}


	private boolean valid = false;
	private boolean paused = true;
	private boolean ready = false;
	private boolean useQuickInit = true;



	// Performs the basic initialization, may take some time
	private boolean initTrackerBlocking()
	{
		// After a success, repeat calls return true without rechecking the key; cleanupTracker
		// clears the manager so the next call redoes both steps.
		if (locomotionManager != null) {
			Log.i("TAG", "WARNING: tracker already initd.");
			return true;
		}

		// Check the application key against the package name
		checkApplicationKey();

		if (!valid)
		{
			Log.i(TAG,"Initializing visual tracker...ERROR (application key not valid).");
			return false;
		}

		// Init location manager
		locomotionManager = new ARMediaLocomotionManager(context);
		if (locomotionManager == null) {
			Log.i("TAG", "WARNING: location tracker not initialized.");
			return false;
		}
		locomotionManager.updateInterval(1.0f, 30);
		locomotionManager.useBestAccuracy(true);
		// ready is set only on this path, so a rejected key leaves startTracker, track and the
		// pose and location getters inert.
		this.ready = true;
		return true;
	}


	// Initialize the tracker and notify the listener of the result
	public boolean initTracker()
	{
		// The listener, if set, is told the outcome synchronously on the calling thread before
		// this returns.
		Boolean success = initTrackerBlocking();
		if (success)
		{
			if (this.listener != null) {
				listener.trackerInitializationCompleted(true, this);
			}
			return true;
		} else {
			if (this.listener != null) {
				listener.trackerInitializationCompleted(false, this);
			}
			return false;
		}
	}

	/**
	 * Drops the manager and clears ready and valid, so the next initTracker rebuilds it and checks
	 * the key again; sensors are stopped by stopTracker, not here.
	 */
	public void cleanupTracker()
	{
		if (locomotionManager != null) {
			
			locomotionManager = null;
			this.ready = false;
			this.valid = false;
		}
	}

	/**
	 * Returns early once init has succeeded; otherwise it resets valid, paused and ready, so it
	 * belongs before initTracker, which sets them again.
	 */
	public void setupTrackerWithConfigurationFile(String config_file, int screenWidth, int screenHeight)
	{
		// Don't do anything if we're already ready
		if (this.ready) {
			return;
		}

		// Unset some variables
		this.valid = false;
		this.paused = true;
		this.ready = false;


		this.configurationFile = config_file;

		// Save screen size in case they are changed after startup
		this.width = screenWidth;
		this.height = screenHeight;
		

	}

	public void startTracker()
	{
		// Check state
		if (!valid || !ready) {
			return ;
		}

		this.paused = false;
		if (locomotionManager != null) {
			locomotionManager.start();
		} else {
			Log.i("TAG", "WARNING: location/motion manager not initd.");
		}
	}

	public void stopTracker()
	{
		// paused is set even when there is no manager, so track stops copying at once.
		this.paused = true;
		if (locomotionManager != null) {
			locomotionManager.stop();
		}
	}

	public void track() 
	{
		if (!valid || !ready) {
			return;
		}

		if (paused) {
			return;
		}

		
		// The rotation is copied only while motion tracking is started; otherwise the shared
		// matrix keeps its earlier contents, all zeros at first.
		if (locomotionManager.isMotionStarted()) 
		{
			ARMediaLocomotionUtilities.rotation_matrix = locomotionManager.instance_motion.getRotationMatrix();
		}
		
		
		
	}

	public boolean isTracking()
	{
		// True only when the key is valid, init succeeded, the tracker isn't paused, and location
		// tracking was started.
		if (!valid || !ready || paused) {
			return false;
		}
		if (locomotionManager != null) {
			return locomotionManager.isLocationStarted();
		} else {
			return false;
		}
	}


	public void getPose(double[] pose_mat) 
	{
		// Ignores paused, so after stopTracker it still returns the last matrix track copied.
		// pose_mat needs at least 16 slots; each float is widened to double.
		if (!valid || !ready)
		{
			return;
		}

		// Get the pose
		for (int index = 0; index < 16; index++)
			pose_mat[index] = ARMediaLocomotionUtilities.rotation_matrix[index];
		
		return; 
	}


	public void  getLocation(double[] location)
	{
		// Writes latitude, longitude and altitude into slots 0 to 2 only after startTracker has
		// created the location manager; otherwise the array is left as passed. Like getPose, it
		// ignores paused.
		if (!valid || !ready)
		{
			return;
		}

		if(locomotionManager != null)
		{
			if(locomotionManager.instance_location != null)
			{
				location[0] = locomotionManager.instance_location.getCurrent_lat();
				location[1] = locomotionManager.instance_location.getCurrent_lng();
				location[2] = locomotionManager.instance_location.getCurrent_alt();
			}
		}
	}
	
	public void getProjectionMatrix(double[] projection_matrix)
	{
		Log.i("WARNING", "getProjectionMatrix not implemented");
		
	}

	public void locationCoordinatesUpdated()
	{


	}
	
	/**
	 * Needs a successful initTracker and a startTracker before it, because it goes through both
	 * the locomotion manager and its location manager without null checks.
	 */
	public void setInitLocationLoopListener(IARMediaLocationTrackerLoopListener list)
	{
		locomotionManager.setInitLocationLoopListener(list);
	}

}
