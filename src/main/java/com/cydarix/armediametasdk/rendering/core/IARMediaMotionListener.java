/*
 * Single callback taking a boolean success flag for tracking initialization.
 */
package com.cydarix.armediametasdk.rendering.core;

/**
 * Motion event listener
 */
public interface IARMediaMotionListener {

    public abstract void trackingInitializedWithStatus(boolean success);

}
