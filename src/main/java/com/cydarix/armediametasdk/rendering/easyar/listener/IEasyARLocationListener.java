/*
 * Callbacks for location updates and for the outcome of tracking initialization.
 */
package com.cydarix.armediametasdk.rendering.easyar.listener;

public interface IEasyARLocationListener {
    void locationUpdated();
    void trackingInitializedWithStatus(boolean status);
}
