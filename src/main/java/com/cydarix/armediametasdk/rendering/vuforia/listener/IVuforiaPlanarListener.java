/*
 * Callback contract for marker-based tracking, with an opaque data object passed on each call. It
 * reports whether tracking started and when a named keyframe is found or lost. It also brackets
 * tracking with a call before and a call after.
 */
package com.cydarix.armediametasdk.rendering.vuforia.listener;

public interface IVuforiaPlanarListener {
	
	/**
	 * Callback
	 * 
	 */
	void trackingInitializedWithStatusAndData(boolean markerTrackingWorks, Object data);

	/**
	 * Callback
	 */
	void foundKeyframeWithNameAndData(String nameKeyFrame, Object data);
	
	/**
	 * Callback
	 */
	void lostKeyframeWithNameAndData(String nameKeyFrame, Object data);
	
	/**
	 * Called before tracking
	 */
	void preTrackingCallbackWithData(Object data);
	
	/**
	 * Called after tracking
	 */
	void postTrackingCallbackWithData(Object data);
	
	
}
