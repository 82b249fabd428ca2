/*
 * Wraps the Android LocationManager to keep the latest latitude, longitude, altitude and accuracy,
 * plus distance and bearing to a settable destination. The constructor seeds the position from the
 * last network fix, then overwrites it with the last GPS fix if there is one. registerSensors
 * subscribes this object to network and GPS updates through the main looper. Each
 * onLocationChanged forwards the fix to the loop listener, stores it, and refills dist_results,
 * which the distance and bearing getters read. setInitialPosition repeats the seeding and reports
 * the chosen fix to the listener.
 */
package com.cydarix.armediametasdk.tracking;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.widget.Toast;

public class ARMediaLocationManager implements LocationListener
{

	/**
	 * Minimum time between updates in milliseconds, passed as minTime to requestLocationUpdates.
	 */
	private static final int LOCATION_UPDATE_TIMEOUT = 100;

	private LocationManager mLocationManager;

	// Current Location
	private double current_lat;
	private double current_lng;
	private double current_alt;
	private float current_accuracy;
	private double dest_lat;
	private double dest_lng;
	/**
	 * Filled by Location.distanceBetween: [0] is the distance in meters, [1] the initial bearing
	 * and [2] the final bearing in degrees. All three stay 0 until calculateDistance or a location
	 * update runs.
	 */
	private float[] dist_results;

	private static ARMediaLocationManager instance = null;
	private IARMediaLocationTrackerLoopListener listener = null;

	private Activity act;

	public ARMediaLocationManager (Activity act)
	{

		this.act = act;
		this.dist_results = new float[3];

		current_lat = 0.0;
		current_lng = 0.0;
		current_alt = 0.0;
		current_accuracy = 0.0f;
		dest_lat =1.0e-5;
		dest_lng =1.0e-4;
		mLocationManager = (LocationManager)act.getSystemService(Context.LOCATION_SERVICE);
		//set last fix
		{
			// getLastKnownLocation can throw, for instance SecurityException when location
			// permission is missing; any exception leaves the zero position in place.
			try
			{
				Location loc = mLocationManager.getLastKnownLocation (LocationManager.NETWORK_PROVIDER);
				if(loc != null)
				{
					current_lat = loc.getLatitude ();
					current_lng = loc.getLongitude ();
					current_alt = loc.getAltitude();
					current_accuracy = loc.getAccuracy();
				}
			}
			catch (Exception ex)
			{

			}
		}

		{
			// Runs after the network block, so a GPS fix, when present, overwrites the network
			// one.
			try
			{
				if (!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
				{
					Toast toast = Toast.makeText (act, "Your GPS sensor seems to be OFF. We recommend to enable it", Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show ();
				}

				Location loc = mLocationManager.getLastKnownLocation (LocationManager.GPS_PROVIDER);

				if(loc != null)
				{
					current_lat = loc.getLatitude ();
					current_lng = loc.getLongitude ();
					current_alt = loc.getAltitude();
					current_accuracy = loc.getAccuracy();	
				}

			}
			catch (Exception ex)
			{
				// Any exception from the GPS lookup, such as a missing permission, shows this
				// warning instead.
				Toast toast = Toast.makeText (act, "Your location sensors seems to be OFF. We recommend to enable it", Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show ();
			}

		}
	}

	public double getCurrent_lat() {
		return current_lat;
	}
	
	public double getCurrent_lng() {
		return current_lng;
	}
	
	public double getCurrent_alt() {
		return current_alt;
	}
	
	public double getCurrentAccuracy()
	{
		return current_accuracy;
	}
	
	/**
	 * Repeats the constructor's seeding without toasts, but takes the GPS fix only when the GPS
	 * provider is enabled. ARMediaLocomotionManager calls it right after setting the listener, so
	 * that listener gets a fix at once.
	 */
	public void setInitialPosition()
	{
		
		Location loc = null;
		
		try
		{
			loc = mLocationManager.getLastKnownLocation (LocationManager.NETWORK_PROVIDER);

			if(loc != null)
			{
				current_lat = loc.getLatitude ();
				current_lng = loc.getLongitude ();
				current_alt = loc.getAltitude();
				current_accuracy = loc.getAccuracy();
			}
		}
		catch (Exception ex)
		{

		}


		try
		{
			if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
			{
				Location gps_loc = mLocationManager.getLastKnownLocation (LocationManager.GPS_PROVIDER);
				if (gps_loc != null)
					loc = gps_loc;
			}

			// If the network lookup threw and GPS gave nothing, loc is still null here and the
			// fields keep their old values.
			if(loc != null)
			{
				current_lat = loc.getLatitude ();
				current_lng = loc.getLongitude ();
				current_alt = loc.getAltitude();
				current_accuracy = loc.getAccuracy();
			}
		}
		catch (Exception ex)
		{

		}
		
		// loc holds the GPS fix when GPS is on and has one, else the network fix. Nothing is reported
		// if neither provider had one.
		if(listener != null && loc != null)
			listener.trackerDidUpdateLocation(loc);
	}


	public double getDest_lat() {
		return dest_lat;
	}

	public void setDest_lat(double dest_lat) {
		this.dest_lat = dest_lat;
	}


	public double getDest_lng() {
		return dest_lng;
	}


	public void setDest_lng(double dest_lng) {
		this.dest_lng = dest_lng;
	}

	/**
	 * Arrives on the main thread because registerSensors makes its requests from a Runnable posted
	 * to the main looper. The listener is called before the fields change, so getters read inside
	 * it still return the previous fix.
	 */
	@Override
	public void onLocationChanged(Location location) 
	{
		if(listener != null)
			listener.trackerDidUpdateLocation(location);

		this.current_lat = location.getLatitude();
		this.current_lng = location.getLongitude();
		this.current_alt = location.getAltitude();
		this.current_accuracy = location.getAccuracy();

		// Distance and bearings are refreshed on every fix; changing the destination alone doesn't
		// refresh them, but calculateDistance does.
		Location.distanceBetween(current_lat, current_lng, dest_lat, dest_lng, dist_results);

	}

	public float getDistanceFromDestination()
	{
		return dist_results[0];
	}

	/**
	 * Mean of initial and final bearing in degrees, taken the short way round. For example, 10 and
	 * 20 give 15, and 170 and -170 give 180.
	 */
	public float getBearingFromDestination()
	{
		float bearing = (dist_results[1] + dist_results[2])/2.0f;
		// Example: -170 and 160 average to -5, their gap of 330 exceeds 180, and since -5 is not
		// positive, 180 is added, giving 175.
		if (Math.abs(dist_results[1] - dist_results[2]) > 180.0f)
			bearing += (bearing > 0) ? -180.0f : 180.0f;
		return bearing;
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	/**
	 * Calls unregisterSensors first so repeated calls don't stack registrations. Network updates
	 * need 10 m of movement and GPS updates 1 m. Both requests share one try, so an exception from
	 * the network request also skips the GPS request, and the failure is silent.
	 */
	public void registerSensors()
	{
		unregisterSensors();
		final ARMediaLocationManager list = this;
		//record location
		Handler handler = new Handler(act.getMainLooper());
		handler.post(new Runnable()
		{

			@Override
			public void run() 
			{
				try
				{
					mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, LOCATION_UPDATE_TIMEOUT,10, list);
					mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_UPDATE_TIMEOUT,1, list);
				}
				catch(Exception ex)
				{

				}
			}
		});

	}


	/**
	 * Runs at once on the calling thread, while registerSensors' requests wait in the main
	 * looper's queue; a call made before that post runs doesn't cancel them.
	 */
	public void unregisterSensors()
	{
		mLocationManager.removeUpdates (this);
	}


	/**
	 * Use after setDest_lat or setDest_lng to refresh distance and bearing without waiting for a
	 * new fix.
	 */
	public void calculateDistance()
	{
		Location.distanceBetween(current_lat, current_lng, dest_lat, dest_lng, dist_results);
	}

	public static ARMediaLocationManager getInstance(Activity act)
	{
		if (instance == null) {
			instance = new ARMediaLocationManager(act);
		}

		return instance;
	}
	
	
	/**
	 * The first call that finds no listener stores its argument; while a listener is set, later
	 * calls are ignored.
	 */
	public void setInitLocationLoopListener(IARMediaLocationTrackerLoopListener list)
	{
		if(this.listener == null)
			this.listener = list;
	}
	
	


}
