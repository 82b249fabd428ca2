package com.cydarix.armediametasdk.rendering.core;

/**
 * Action listener for all ARMedia SDK objects
 */
public interface IARMediaActionExecuterListener {

    /**
     * Runs the given action; getName identifies the target of actions.
     */
    public abstract void execute(ARMediaAction action);
    public abstract String getName();

}
