/*
 * Pairs an ARMediaLocationManager with an ARMediaMotionManager, creating each lazily the first
 * time it is started. start and stop act on both, and the Only variants act on one. The
 * location_started and motion_started flags record what is running; ARMediaLocationTracker reads
 * them to decide whether it is tracking and whether to copy the rotation matrix. finalize
 * unregisters both managers' sensors.
 */
package com.cydarix.armediametasdk.tracking;

import android.app.Activity;
import android.util.Log;

public class ARMediaLocomotionManager 
{

	private static ARMediaLocomotionManager instance = null;
	protected static ARMediaLocomotionManager getInstance(Activity act)
	{
		if (instance == null) {
			instance  = new ARMediaLocomotionManager(act);
		}
		return instance;
	}

	/**
	 * Package-visible so ARMediaLocationTracker can read the rotation matrix and coordinates
	 * directly; each stays null until its start method first runs.
	 */
	protected ARMediaMotionManager instance_motion = null;
	protected ARMediaLocationManager instance_location = null;


	private Activity context;

	private float update_interval;
	private float update_distance;
	private float accuracy ;
	private float desired_accuracy;
	private boolean useBestAccuracy;

	private boolean location_started;
	private boolean motion_started;

	public ARMediaLocomotionManager(Activity context_)
	{
		this.context = context_;
		this.accuracy = 0.0f;
		this.desired_accuracy = 1000.0f;
		this.location_started = false;
		this.motion_started = false;
		this.update_interval = 1.0f;
		this.update_distance = 30.0f;
	}


	/**
	 * Runs only if the garbage collector finalizes this object, which Java doesn't guarantee, so
	 * stop is the dependable way to release the sensors.
	 */
	@Override
	public void finalize()
	{
		cleanupLocationTracking();
		cleanupMotionTracking();

	}

	public void start() 
	{
		startLocationTracking();
		startMotionTracking();
	}

	public void  stop() 
	{
		stopLocationTracking();
		stopMotionTracking();
	}


	public void  startLocationOnly()
	{
		startLocationTracking();
	}

	public void  startMotionOnly()
	{
		startMotionTracking();
	}

	public void  stopLocationOnly()
	{
		stopLocationTracking();
	}

	public void  stopMotionOnly()
	{
		stopMotionTracking();
	}





	public boolean setupLocationTracking () 
	{
		if (instance_location == null) 
		{
			// The location manager's constructor reads the last known fixes and may show the GPS
			// toast, so these happen on the first start, not when this object is built.
			instance_location = new ARMediaLocationManager(context);
		}
		if (instance_location == null) 
		{

			Log.i("LOG","WARNING: could not create Location Manager.");
			return false;
		}

		return true;
	}

	void startLocationTracking () 
	{

		if (!setupLocationTracking()) 
		{

			return;
		}

		if (instance_location == null) 
		{
			Log.i("TAG","WARNING: could not start location tracking.");
			return;
		}

		// Start tracking
		instance_location.registerSensors ();
		// Marked started once the request is posted, before the main looper has registered the
		// updates.
		this.location_started = true;
	}

	void stopLocationTracking () 
	{
		if (instance_location == null)
		{

			Log.i("TAG","WARNING: could not stop location tracking.");
			return;
		}

		// Stop tracking
		instance_location.unregisterSensors();

		this.location_started = false;
	}

	void cleanupLocationTracking ()
	{
		if (this.instance_location != null)
		{

			instance_location.unregisterSensors();
		}
	}

	boolean setupMotionTracking () 
	{
		if (instance_motion == null)
		{
			instance_motion = new ARMediaMotionManager(context);
		}

		if (instance_motion == null)
		{
			Log.i("TAG","WARNING: could not create Motion Manager.");
			return false;
		}

		return true;
	}

	 void startMotionTracking()
	 {
		// Setup
		if (!setupMotionTracking())
		{
			// If motion setup fails, this also unregisters the location updates that start
			// registered just before; location_started is left as it was.
			cleanupLocationTracking();
			return;
		}

		// Start Motion Manager
		if (instance_motion == null)
		{

			Log.i("TAG","WARNING: could not start Motion Manager.");
			return;
		}

		instance_motion.registerSensors();
		
		// Once set, ARMediaLocationTracker.track copies the motion manager's rotation matrix on
		// each call.
		this.motion_started = true;
	}

	 void stopMotionTracking () 
	 {

		// Stop tracking
		if (instance_motion != null)
		{
			instance_motion.unregisterSensors();
		}

		// Flag is set -> we don't care if already set
		this.motion_started = false;
	}

	 void cleanupMotionTracking () 
	 {
		if (instance_motion != null) 
		{
			instance_motion.unregisterSensors();
		}
	}

	 protected boolean isMotionStarted() 
	 {
		return  motion_started;
	}

	 protected boolean isLocationStarted () 
	 {
		return this.location_started;
	}

	 /**
	  * Stores the interval and distance; ARMediaLocationTracker passes 1.0 and 30.
	  */
	 protected void updateInterval ( float desired, float distance) 
	 {
		update_interval = desired;
		update_distance = distance;
	}

	 protected void useBestAccuracy ( boolean use_best)
	 {
		this.useBestAccuracy = use_best;
	}
	 
	 
	 /**
	  * Requires instance_location, so startLocationTracking must have run. It sets the listener,
	  * first one only, then calls setInitialPosition so the listener gets the best last known fix
	  * right away.
	  */
	 public void setInitLocationLoopListener(IARMediaLocationTrackerLoopListener list)
	 {
		 instance_location.setInitLocationLoopListener(list);
		 instance_location.setInitialPosition();
	 }
	 

}
