/*
 * One callback, handed both the init result and the tracker that produced it.
 */
package com.cydarix.armediametasdk.tracking;

/** Told whether ARMediaLocationTracker.initTracker succeeded. */
public interface IARMediaLocationTrackerListener {
	void trackerInitializationCompleted(boolean success, ARMediaLocationTracker tracker);
}
