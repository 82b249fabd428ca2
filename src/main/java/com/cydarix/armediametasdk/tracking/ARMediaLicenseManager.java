/*
 * Process-wide license checker that validates an application key through a native routine. The key
 * is paired either with an ID the caller passes or with the package name read from the first
 * Activity given to getInstance.
 */
package com.cydarix.armediametasdk.tracking;

import android.app.Activity;
import android.util.Log;

public class ARMediaLicenseManager {

	private static ARMediaLicenseManager istanza = null;
	/**
	 * Bound from the native library that ARMediaLocationTracker loads in its static block; calling
	 * it before that library is loaded throws UnsatisfiedLinkError.
	 */
	private static native boolean  nativeCheckApplicationKey(String ai, String ak);
	private String applicationID;


	private ARMediaLicenseManager(Activity act)
	{
		this.applicationID = act.getPackageName();
	}

	public static ARMediaLicenseManager getInstance(Activity act)
	{
		// Created lazily and without synchronization; later calls ignore act, so applicationID
		// comes from the first Activity passed in.
		if (istanza == null) {
			istanza  = new ARMediaLicenseManager(act);
		}

		return istanza;
	}


	//Controlla la validità dell'applicationKey
	protected boolean checkApplicationKey(String application_ID, String application_Key)
	{
		return nativeCheckApplicationKey(application_ID, application_Key);
	}

	public boolean checkApplicationKey(String application_Key)
	{
		return nativeCheckApplicationKey(applicationID, application_Key);
	}
	
	protected boolean checkSignatureForFileAtPath(int len, String file_path)
	{
		Log.i("WARNING", "checkSignatureForFileAtPath not implemented");
		
		return false;
	}

}
