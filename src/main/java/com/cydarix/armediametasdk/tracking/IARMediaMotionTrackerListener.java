/*
 * initTracker calls it on every call once a listener is set, even if already initialized.
 */
package com.cydarix.armediametasdk.tracking;

/** Told whether ARMediaMotionTracker.initTracker succeeded. */
public interface IARMediaMotionTrackerListener {
	void trackerInitializationCompleted(boolean success, ARMediaMotionTracker tracker);
}
