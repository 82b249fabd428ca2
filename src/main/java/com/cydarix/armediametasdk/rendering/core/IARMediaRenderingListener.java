/*
 * Three no-argument callbacks, for before rendering, after rendering, and when a screenshot is
 * ready.
 */
package com.cydarix.armediametasdk.rendering.core;

/**
 * Rendering callback listener
 */
public interface IARMediaRenderingListener {

    public abstract void preRenderingCallback();
    public abstract void postRenderingCallback();
    public abstract void screenshotReady();

}
