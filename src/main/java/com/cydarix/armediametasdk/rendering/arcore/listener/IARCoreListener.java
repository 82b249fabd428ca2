/*
 * Callbacks for AR tracking events: tracking start status with data, image anchors found or lost
 * by name, environment found or lost, location updates, and anchors added, removed or updated by
 * name.
 */
package com.cydarix.armediametasdk.rendering.arcore.listener;

public interface IARCoreListener {
    void trackingInitializedWithStatusAndData(boolean tracking, Object data);
    void foundImageAnchorWithName(String name);
    void lostImageAnchorWithName(String name);
    void foundEnvironmentWithData(Object data);
    void lostEnvironmentWithData(Object data);
    void locationUpdatedWithData(Object data);

    void didAddAnchorWithName(String name);

    void didRemoveAnchorWithName(String name);

    void didUpdateAnchorWithName(String name);
}
