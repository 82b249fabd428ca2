/*
 * Callbacks around planar tracking: before and after tracking, a named keyframe found or lost, and
 * the initialization status, each with an untyped data object.
 */
package com.cydarix.armediametasdk.rendering.easyar.listener;

public interface IEasyARPlanarListener {
    void preTrackingCallbackWithData(Object data);
    void postTrackingCallbackWithData(Object data);
    void foundKeyframeWithNameAndData(String frame, Object data);
    void lostKeyframeWithNameAndData(String frame, Object data);
    void trackingInitializedWithStatusAndData(boolean status, Object data);
}
