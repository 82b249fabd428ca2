/*
 * Wraps a native 3D model keyed by the inherited obj_id. The constructors create the native model,
 * and most methods forward to a native call. play, stop and toggle also build an ARMediaEvent and
 * pass it to actions_manager. execute maps action names onto these methods and hands any other
 * name to ARObject.execute. OnModelAnimationBegin and OnModelAnimationEnd turn animation
 * notifications into events routed through the ARMediaActionsManager singleton.
 */
package com.cydarix.armediametasdk.rendering.core;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ARModel extends ARObject
{
    /**
     * Holds the last value passed to setOccluder, so isOccluder answers without a native call.
     */
    private boolean occluder = false;

    private static native void nativeCreateARModel(int objId, String filename);

    private static native void nativeDestroyARModel(int objId);

    private static native void nativeSetAsOccluder(int objId, boolean is_occluder);

    private static native void nativePlay(int objId);

    private static native void nativeStop(int objId);

    private static native int nativeToggle(int objId);

    private static native void nativeSetDurationForAnimation(int objId, float duration, String animationName);

    private static native void nativeLoopAnimation(int objId, String animationName, boolean loop);

    private static native void nativeAddAnimation(int objId, String animationName);

    private static native void nativeRemoveAnimation(int objId, String animationName);

    private static native void nativeSetupAnimations(int objId);

    private static native void nativeCleanupAnimations(int objId);

    private static native String[] nativeGetAnimationNames(int objId);

    private void loadFile(String filename, boolean is_occ) {
        // obj_id comes from ARObject, whose constructor finishes before this subclass constructor
        // body calls loadFile.
        nativeCreateARModel(obj_id, filename);
        // The native occluder call is only made for true, because the field already starts as
        // false.
        if (is_occ)
            setOccluder(true);
    }

    public ARModel(String filename)
    {
        loadFile(filename, false);
    }

    public ARModel(String filename, boolean is_occ)
    {
        loadFile(filename, is_occ);
    }

    public void destroy() {
        // The native model is destroyed first, while obj_id still refers to it, and then
        // ARObject's own teardown runs.
        nativeDestroyARModel(obj_id);
        super.destroy();
    }

    public void setName(String name) {
        // After the inherited name is updated, the native animation state is cleaned up and then
        // set up again for this object.
        super.setName(name);
        cleanupAnimations();
        setupAnimations();
    }

    public boolean isOccluder() {
        return occluder;
    }

    public void setOccluder(boolean is_occluder) {
        occluder = is_occluder;
        nativeSetAsOccluder(obj_id, occluder);
    }

    public void setupAnimations() {
        nativeSetupAnimations(obj_id);
    }

    public void cleanupAnimations() {
        nativeCleanupAnimations(obj_id);
    }

    public void play() {
        nativePlay(obj_id);

        // The event is {"name":"on_play","source":name} and is handled synchronously, right after
        // the native play call.
        JSONObject j = new JSONObject();
        try
        {
            j.put("name", "on_play");
            // An unnamed model reports its source as "_anonymous_".
            j.put("source", (name == null ? "_anonymous_" : name));
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        ARMediaEvent e = new ARMediaEvent(j);
        if (actions_manager != null)
            actions_manager.handle(e);
        else
            Log.i("DEBUG", "empty actions manager...");
    }

    public void stop() {
        nativeStop(obj_id);

        JSONObject j = new JSONObject();
        try
        {
            j.put("name", "on_stop");
            j.put("source", (name == null ? "_anonymous_" : name));
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        ARMediaEvent e = new ARMediaEvent(j);
        if (actions_manager != null)
            actions_manager.handle(e);
        else
            Log.i("DEBUG", "empty actions manager...");
    }

    public void toggle() {
        int t = nativeToggle(obj_id);
        // A native result of -1 sends no event. A result of 1 sends on_play, and any other value,
        // for example 0, sends on_stop.
        if (t != -1) {
            JSONObject j = new JSONObject();
            try
            {
                j.put("name", t == 1 ? "on_play" : "on_stop");
                j.put("source", (name == null ? "_anonymous_" : name));
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            ARMediaEvent e = new ARMediaEvent(j);
            if (actions_manager != null)
                actions_manager.handle(e);
            else
                Log.i("DEBUG", "empty actions manager...");
        }
    }

    public String[] getAnimationsNames() {
        return nativeGetAnimationNames(obj_id);
    }

    public void addAnimation(String animationIdentifier) {
        nativeAddAnimation(obj_id, animationIdentifier);
    }

    public void removeAnimation(String animationIdentifier) {
        nativeRemoveAnimation(obj_id, animationIdentifier);
    }

    public void setDurationForAnimation(float duration, String animationName) {
        // Durations of zero or less, such as 0 or -1.5, never reach the native side.
        if (duration <= 0)
            return;
        nativeSetDurationForAnimation(obj_id, duration, animationName);
    }

    public void loopAnimation(String animationName, boolean loop) {
        nativeLoopAnimation(obj_id, animationName, loop);
    }

    public void startAnimation(String animationIdentifier) {
        // The model is played first, which fires on_play, and only then is the animation added.
        play();
        addAnimation(animationIdentifier);
    }

    public void stopAnimation(String animationIdentifier) {
        removeAnimation(animationIdentifier);
    }

    public void pauseAnimation(boolean restart) {
        // Pausing is a full stop() and emits on_stop.
        stop();
    }

    public void togglePauseAnimation() {
        toggle();
    }

    /**
     * Dispatches on the action name. Each matched branch returns, and any name not listed here
     * goes to ARObject.execute.
     */
    public void execute(ARMediaAction action) {
        if (action == null)
            return;

        if (action.getName().equals("add_animation")) {
            // The animation name comes from the "name" parameter. Without it, a warning is logged
            // and nothing runs.
            String animationName = action.getParameters().get("name");
            if (animationName == null) {
                Log.i("WARNING", "animation_name parameter not found for action " + action.getName());
                return;
            }
            Log.i("DEBUG", "addAnimation: " + animationName);
            startAnimation(animationName);
            return;
        }

        if (action.getName().equals("remove_animation")) {
            String animationName = action.getParameters().get("name");
            if (animationName == null) {
                Log.i("WARNING", "animation_name parameter not found for action " + action.getName());
                return;
            }
            stopAnimation(animationName);
            return;
        }

        if (action.getName().equals("loop_animation")) {
            String animationName = action.getParameters().get("name");
            // Boolean.valueOf is true only for "true" in any letter case. For example, "TRUE"
            // gives true, while "yes" or a missing parameter gives false.
            boolean loop = Boolean.valueOf(action.getParameters().get("loop"));
            if (animationName == null) {
                Log.i("WARNING", "animation_name parameter not found for action " + action.getName());
                return;
            }
            loopAnimation(animationName, loop);
            return;
        }

        if (action.getName().equals("play")) {
            play();
            return;
        }

        if (action.getName().equals("stop")) {
            stop();
            return;
        }

        if (action.getName().equals("toggle")) {
            toggle();
            return;
        }

        super.execute(action);
    }

    /**
     * Null or empty arguments drop the notification. Otherwise the event is
     * {"name":"on_animation_begin","source":src_name,"parameters":{"name":action_name}}, and
     * ARMediaEvent copies the parameter into its map.
     */
    void OnModelAnimationBegin(String src_name, String action_name) {
        if (src_name == null || src_name.equals("") || action_name == null || action_name.equals(""))
            return;

        JSONObject j = new JSONObject();
        JSONObject p = new JSONObject();
        try
        {
            j.put("name", "on_animation_begin");
            j.put("source", src_name);
            p.put("name", action_name);
            j.put("parameters", p);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        ARMediaEvent e = new ARMediaEvent(j);
        // The singleton replaces the inherited actions_manager before dispatch, so later play,
        // stop and toggle calls on this model also use it.
        actions_manager = ARMediaActionsManager.getInstance();

        if (actions_manager != null)
            actions_manager.handle(e);
        else
            Log.i("DEBUG", "empty actions manager...");
    }

    void OnModelAnimationEnd(String src_name, String action_name) {
        if (src_name == null || src_name.equals("") || action_name == null || action_name.equals(""))
            return;

        JSONObject j = new JSONObject();
        JSONObject p = new JSONObject();
        try
        {
            // This mirrors OnModelAnimationBegin, but the event name is "on_animation_end".
            j.put("name", "on_animation_end");
            j.put("source", src_name);
            p.put("name", action_name);
            j.put("parameters", p);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        ARMediaEvent e = new ARMediaEvent(j);
        actions_manager = ARMediaActionsManager.getInstance();

        if (actions_manager != null)
            actions_manager.handle(e);
        else
            Log.i("DEBUG", "empty actions manager...");
    }
}
