/*
 * Scale-gesture callbacks that only log each phase and change no object.
 */
package com.cydarix.armediametasdk.rendering.core;

import android.util.Log;
import android.view.ScaleGestureDetector;

/**
 * Listener for scale gesture on ARObjects
 */
public class ARScaleGestureListener
        extends ScaleGestureDetector.SimpleOnScaleGestureListener
{

    public static final String TAG = "ARScaleGestureListener";


    /**
     * Returning true marks the event handled, so the detector measures the next scale factor from
     * here.
     */
    @Override
    public boolean onScale(ScaleGestureDetector detector)
    {
        Log.i(TAG, "onScale");
        return true;
    }


    /**
     * Returning true lets the detector continue the gesture.
     */
    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector)
    {
        Log.i(TAG, "onScaleBegin");
        return true;
    }


    @Override
    public void onScaleEnd(ScaleGestureDetector detector)
    {
        Log.i(TAG, "onScaleEnd");
    }
}
