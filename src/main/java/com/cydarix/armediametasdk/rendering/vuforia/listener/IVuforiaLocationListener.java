/*
 * Callback contract for a location tracker: one call reports whether location tracking could
 * start, another signals a location update.
 */
package com.cydarix.armediametasdk.rendering.vuforia.listener;

public interface IVuforiaLocationListener {

	/**
	 * Callback
	 * 
	 */
	void trackingInitializedWithStatus(boolean locationTrackingWorks);

	/**
	 * Callback
	 */
	void locationUpdated();
	
}
