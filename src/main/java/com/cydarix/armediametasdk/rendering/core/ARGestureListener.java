/*
 * Logs each gesture callback it overrides from GestureDetector, tagged with the tool that made it,
 * and consumes none of them. Each callback writes one line under TAG with the gesture name
 * followed by the text from getTouchType. Every boolean callback returns false, so the events are
 * reported as not handled.
 */
package com.cydarix.armediametasdk.rendering.core;

import android.os.Build;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class ARGestureListener extends GestureDetector.SimpleOnGestureListener {
    public static final String TAG = "ARGestureListener";

    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {
        Log.i(TAG, "Single Tap Up" +  getTouchType(motionEvent) );
        return false;
    }

    @Override
    public void onLongPress(MotionEvent motionEvent) {
        Log.i(TAG, "Long Press" +  getTouchType(motionEvent));
    }

    @Override
    public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
        Log.i(TAG, "Scroll" +  getTouchType(motionEvent));
        return false;
    }

    @Override
    public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
        Log.i(TAG, "Fling" +  getTouchType(motionEvent));
        return false;
    }

    @Override
    public void onShowPress(MotionEvent motionEvent) {
        Log.i(TAG, "Show Press" +  getTouchType(motionEvent));
    }

    @Override
    public boolean onDown(MotionEvent motionEvent) {
        Log.i(TAG, "Down" +  getTouchType(motionEvent));
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent motionEvent) {
        Log.i(TAG, "Double tap" +  getTouchType(motionEvent));
        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent motionEvent) {
        Log.i(TAG, "Event within double tap" +  getTouchType(motionEvent));
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
        Log.i(TAG, "Single tap confirmed" +  getTouchType(motionEvent));
        return false;
    }

    /**
     * Reads the tool of pointer index 0 only, so a multi-touch event is described by its first
     * pointer. The result starts with a space to separate it from the gesture name, e.g. "Down
     * (finger)".
     */
    private static String getTouchType(MotionEvent event){
        String type = " ";
        switch (event.getToolType(0)){
            case MotionEvent.TOOL_TYPE_FINGER:
                type += "(finger)";
                break;
            case MotionEvent.TOOL_TYPE_ERASER:
                type += "(eraser)";
                break;
            case MotionEvent.TOOL_TYPE_MOUSE:
                type += "(mouse)";
                break;
            case MotionEvent.TOOL_TYPE_STYLUS:
                // For a stylus the pressure and, on Lollipop and later, the buttons are added,
                // e.g. " (stylus, pressure: 0.5, buttons pressed:  primary)", with a double space
                // because each button name carries its own leading space.
                type += "(stylus";
                type += ", pressure: " + event.getPressure();

                // MotionEvent.isButtonPressed was added in API 21, hence the version check.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    type += ", buttons pressed: " + getButtonsPressed(event);
                }
                type+=")";
                break;
            default:
                type += "(unknown tool)";
        }
        return type;
    }

    /**
     * Appends a name for each pressed button among primary, secondary, tertiary, back and forward,
     * in that order, so two buttons give " primary secondary"; with none pressed it returns
     * "none".
     */
    private static String getButtonsPressed(MotionEvent event){
        String buttons = "";
        if(event.isButtonPressed(MotionEvent.BUTTON_PRIMARY)){
            buttons += "" + " primary";
        }
        if(event.isButtonPressed(MotionEvent.BUTTON_SECONDARY)){
            buttons += "" + " secondary";
        }
        if(event.isButtonPressed(MotionEvent.BUTTON_TERTIARY)){
            buttons += "" + " tertiary";
        }
        if(event.isButtonPressed(MotionEvent.BUTTON_BACK)){
            buttons += "" + " back";
        }
        if(event.isButtonPressed(MotionEvent.BUTTON_FORWARD)){
            buttons += "" + " forward";
        }
        if(buttons.equals("")){
            buttons = "none";
        }

        return buttons;
    }
}
