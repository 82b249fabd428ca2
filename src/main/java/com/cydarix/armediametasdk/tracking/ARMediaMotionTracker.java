package com.cydarix.armediametasdk.tracking;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;

/**
 * Checks the application key, then owns an ARMediaLocomotionManager that runs motion only and
 * exposes its rotation matrix. The motion-only twin of ARMediaLocationTracker.
 */
public class ARMediaMotionTracker
{
	private static String TAG = "ARMEDIA_MOTION_TRACKER";

	// Must load this library to run signature check
	static
	{
		System.loadLibrary("armedia");
	}

	private IARMediaMotionTrackerListener listener;

	private String applicationID;
	private String applicationKey = "";

	private Activity context;

	private ARMediaLocomotionManager locomotionManager = null;

	private boolean valid = false;
	private boolean paused = true;
	private boolean ready = false;

	public ARMediaMotionTracker(Activity act)
	{
		this.applicationID = act.getPackageName();
		context = act;
		listener = null;
	}

	// Sets the delegate for the instance.
	public void setInitMotionListener(IARMediaMotionTrackerListener motion_listener)
	{
		if (this.listener == null) {
			this.listener = motion_listener;
		}
	}

	public void setKey(String application_key) {
		this.applicationKey = application_key;
	}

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
					builder1.create().show();
				}});
		}
	}

	private boolean initTrackerBlocking()
	{
		if (locomotionManager != null) {
			return true;
		}

		checkApplicationKey();

		if (!valid)
		{
			Log.i(TAG,"Initializing motion tracker...ERROR (application key not valid).");
			return false;
		}

		locomotionManager = new ARMediaLocomotionManager(context);
		this.ready = true;
		return true;
	}

	// Initialize the tracker and notify the listener of the result
	public boolean initTracker()
	{
		boolean success = initTrackerBlocking();
		if (this.listener != null) {
			listener.trackerInitializationCompleted(success, this);
		}
		return success;
	}

	public void cleanupTracker()
	{
		if (locomotionManager != null) {
			locomotionManager = null;
			this.ready = false;
			this.valid = false;
		}
	}

	public void startTracker()
	{
		if (!valid || !ready) {
			return;
		}
		this.paused = false;
		locomotionManager.startMotionOnly();
	}

	public void stopTracker()
	{
		this.paused = true;
		if (locomotionManager != null) {
			locomotionManager.stopMotionOnly();
		}
	}

	public void track()
	{
		if (!valid || !ready || paused) {
			return;
		}
		if (locomotionManager.isMotionStarted())
		{
			ARMediaLocomotionUtilities.rotation_matrix = locomotionManager.instance_motion.getRotationMatrix();
		}
	}

	/**
	 * pose_mat must hold at least 16 entries. It is left untouched when not valid or not ready.
	 */
	public void getPose(double[] pose_mat)
	{
		if (!valid || !ready)
		{
			return;
		}
		for (int index = 0; index < 16; index++)
			pose_mat[index] = ARMediaLocomotionUtilities.rotation_matrix[index];
	}
}
