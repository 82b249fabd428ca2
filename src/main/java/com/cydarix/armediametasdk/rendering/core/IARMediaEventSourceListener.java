package com.cydarix.armediametasdk.rendering.core;

/**
 * Event source listener for all ARMedia objects
 */
public interface IARMediaEventSourceListener {

    /**
     * Gives the source the manager that handles its events.
     */
    public abstract void setActionsManager(ARMediaActionsManager manager);
    public abstract String getName();

}
