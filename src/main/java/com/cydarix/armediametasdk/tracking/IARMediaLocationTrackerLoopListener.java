package com.cydarix.armediametasdk.tracking;

import android.location.Location;

/** Told of every location fix while location tracking runs. */
public interface IARMediaLocationTrackerLoopListener {
	void trackerDidUpdateLocation(Location location);
}
