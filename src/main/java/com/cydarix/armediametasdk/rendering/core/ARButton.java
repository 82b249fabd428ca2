/*
 * Creates a native button from one or more image files, optional pressed-state images, an offset
 * pair and a pivot, and tracks its pressed state on the Java side. Every constructor funnels into
 * initWithFiles, which joins the file lists into comma-separated strings for nativeCreateARButton
 * under the inherited obj_id. Actions named toggle, press and unpress change the state; a real
 * change updates the native side and sends an on_pressed or on_unpressed event to the actions
 * manager, with the button's name as source.
 */
package com.cydarix.armediametasdk.rendering.core;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ARButton extends ARObject {

    /**
     * Java-side mirror of the native pressed state; setPressed compares against it, so pressing an
     * already pressed button sends nothing.
     */
    private boolean pressed;

    public ARButton (String filename, String pressedfilename, float dx, float dy, ARPivotType ptype) {
        super();
        Log.i("INFO", "filnames: "+ filename);
        Log.i("INFO", "filnames_pressed: "+ pressedfilename);
        initWithFile(filename,pressedfilename,dx,dy,ptype);
    }

    public ARButton (String filename, String pressedfilename, float dx, float dy) {
        super();
        initWithFile(filename,pressedfilename,dx,dy,ARPivotType.MiddleCenter);
    }

    public ARButton (String filename, float dx, float dy, ARPivotType ptype) {
        super();
        initWithFile(filename,null,dx,dy,ptype);
    }

    public ARButton (String filename, float dx, float dy) {
        super();
        initWithFile(filename,null,dx,dy,ARPivotType.MiddleCenter);
    }

    public ARButton (ArrayList<String> filenames, ArrayList<String> filenames_pressed, float dx, float dy, ARPivotType ptype) {
        super();
        Log.i("INFO", "filnames: "+ filenames.get(0));
        Log.i("INFO", "filnames_pressed: "+ filenames.get(0));
        initWithFiles(filenames, filenames_pressed, dx, dy, ptype);
    }

    public ARButton (ArrayList<String> filenames, ArrayList<String> filenames_pressed, float dx, float dy) {
        super();
        initWithFiles(filenames, filenames_pressed, dx, dy, ARPivotType.MiddleCenter);
    }

    public ARButton (ArrayList<String> filenames, float dx, float dy, ARPivotType ptype) {
        super();
        initWithFiles(filenames, null, dx, dy, ptype);
    }

    public ARButton (ArrayList<String> filenames, float dx, float dy) {
        super();
        initWithFiles(filenames, null, dx, dy, ARPivotType.MiddleCenter);
    }

    public void initWithFile(String filename, String pressedfilename, float dx, float dy, ARPivotType ptype) {
        pressed = false;

        // A null or empty filename returns before anything is created, so no native button is made
        // for this obj_id.
        if (filename == null)
            return;
        if (filename.equals(""))
            return;
        ArrayList<String> filenames = new ArrayList<String>();

        filenames.add(filename);
        ArrayList<String> filenames_pressed = null;

        // An empty pressed filename counts as none: the list stays null and becomes an empty
        // string in initWithFiles.
        if (pressedfilename != null && !pressedfilename.equals("")) {
            filenames_pressed = new ArrayList<String>();
            filenames_pressed.add(pressedfilename);
        }

        Log.i("INFO", "filnames 2: "+ filenames);
        Log.i("INFO", "filnames_pressed 2: "+ filenames_pressed);

        this.initWithFiles(filenames, filenames_pressed, dx, dy, ptype);
    }

    public void initWithFiles(ArrayList<String> filenames, ArrayList<String> filenames_pressed, float dx, float dy, ARPivotType ptype) {
        this.pressed = false;
        String filenames_str = arrayListToString(filenames);
        String filenames_pressed_str= arrayListToString(filenames_pressed);

        // The pivot is passed by ordinal, so the order of ARPivotType's constants is part of the
        // contract with the native code.
        nativeCreateARButton(obj_id, filenames_str, filenames_pressed_str, dx, dy, ptype.ordinal());
    }

    /**
     * Joins entries with commas and no spaces, e.g. ["a.png", "b.png"] becomes "a.png,b.png" and
     * ["a.png"] becomes "a.png"; null and empty lists both give "".
     */
    public String arrayListToString(ArrayList<String> list) {
        // no pressed-state images is passed as a null list
        if (list == null)
            return "";

        int list_size = list.size();

        if ( list_size == 0)
        {
            return "" ;
        }

        String list_string = "";
        for (int i = 0; i < list.size() - 1; i++) {
            list_string += list.get(i) + ",";
        }
        list_string += list.get(list.size() - 1);

        return list_string;
    }

    public void toggle() {
        setPressed(!pressed);
    }

    @Override
    public void setEnabled(boolean value) {
        // Skips the native call when the state is unchanged.
        if(this.enabled == value)
            return;
        this.enabled = value;
        nativeSetEnabledARButton(obj_id, value);
    }

    private void setPressed(boolean val) {
        if (this.pressed == val)
            return;
        // The field is updated before the event is built, so pressed already holds the new value
        // when choosing on_pressed or on_unpressed.
        this.pressed = val;
        nativeSetPressedARButton(obj_id, val);

        // warn actions manager
        JSONObject event_dict = new JSONObject();
        try {
            event_dict.put("name", pressed ? "on_pressed" : "on_unpressed");
            // Unnamed buttons report "_anonymous_" as source; event rules in the actions manager
            // are matched on this name and source.
            event_dict.put("source", (this.name == null) ? "_anonymous_" : this.name);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // With no actions manager attached the event is built and then dropped, with only a log
        // line.
        ARMediaEvent event = new ARMediaEvent(event_dict);
        if (this.actions_manager != null)
            this.actions_manager.handle(event);
        else
            Log.i("DEBUG","empty actions manager...");
    }

    /**
     * A null action is ignored; names other than toggle, press and unpress go to the superclass's
     * execute.
     */
    public void execute(ARMediaAction action) {
        if (action == null)
            return;
        if (action.getName().equals("toggle")) {
            toggle();
            return;
        }
        if (action.getName().equals("press")) {
            setPressed(true);
            return;
        }
        if (action.getName().equals("unpress")) {
            setPressed(false);
            return;
        }
        super.execute(action);
    }

    public enum ARPivotType {
            TopLeft, TopCenter, TopRight,
            MiddleLeft, MiddleCenter, MiddleRight,
            BottomLeft, BottomCenter, BottomRight
    }

    public void destroy() {
        nativeDestroyARButton(obj_id);
        super.destroy();
    }

    private static native void nativeCreateARButton( int _obj_id, String _filenames, String _filenames_pressed, float dx, float dy, int ptype_id);

    private static native void nativeDestroyARButton(int a_id);

    private static native void nativeSetEnabledARButton(int a_id, boolean is_enabled);

    private static native void nativeSetPressedARButton(int a_id, boolean is_pressed);
}
