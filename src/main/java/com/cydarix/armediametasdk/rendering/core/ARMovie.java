/*
 * Wraps a native movie keyed by the inherited obj_id. The constructors create it with a size, a
 * pivot passed as an enum ordinal, a loop flag and an auto-start flag. play, pause, rewind and
 * togglePause forward to native code and then send the matching event to actions_manager. execute
 * maps the action names play, pause and rewind onto these methods and passes any other name to
 * ARObject.execute.
 */
package com.cydarix.armediametasdk.rendering.core;

import android.media.AudioTrack;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ARMovie extends ARObject
{
    /**
     * Only the ordinal reaches native code, so the declaration order is part of that contract.
     * MovieMiddleCenter is ordinal 4, and reordering the constants changes the pivot the native
     * side receives.
     */
    public enum ARMoviePivotType {
        MovieTopLeft, MovieTopCenter, MovieTopRight, MovieMiddleLeft, MovieMiddleCenter, MovieMiddleRight, MovieBottomLeft, MovieBottomCenter, MovieBottomRight
    };

    private static native void nativeCreateARMovie(int objId, String filename, float actualWidth, float actualHeight, int pivot_point_idx, boolean loop, boolean auto_start);

    private static native void nativeDestroyARMovie(int objId);

    private static native void nativePlayARMovie(int objId);

    private static native void nativePauseARMovie(int objId);

    private static native void nativeRewindARMovie(int objId);

    private static native int nativeTogglePauseARMovie(int objId);

    private static native void nativeSetLoopARMovie(int objId, boolean loop);

    private static native float nativeGetCurrentTime(int objId);

    private static native String nativeGetFilename(int objId);

    protected static AudioTrack mAudioTrack;
    /**
     * Mirrors the loop value sent to native code. Constructors without a loop argument leave it
     * false, matching the false they pass.
     */
    private boolean loop = false;

    public ARMovie(String filename, float width, float height)
    {
        // The defaults are a MovieMiddleCenter pivot, no looping and no auto-start.
        nativeCreateARMovie(obj_id, filename, width, height, ARMoviePivotType.MovieMiddleCenter.ordinal(), false, false);
    }

    public ARMovie(String filename, float width, float height, ARMoviePivotType pivotType, boolean loop)
    {
        this.loop = loop;
        nativeCreateARMovie(obj_id, filename, width, height, pivotType.ordinal(), loop, false);
    }

    public ARMovie(String filename, float width, float height, ARMoviePivotType pivotType)
    {
        nativeCreateARMovie(obj_id, filename, width, height, pivotType.ordinal(), false, false);
    }

    public ARMovie(String filename, float width, float height, boolean loop, boolean autoStart)
    {
        this.loop = loop;
        // This is the only constructor that passes auto-start. Auto-started playback emits no
        // on_play from Java, because play() is not called.
        nativeCreateARMovie(obj_id, filename, width, height, ARMoviePivotType.MovieMiddleCenter.ordinal(), loop, autoStart);
    }

    @Override
    public void destroy() {
        // The native movie is destroyed before ARObject teardown, while obj_id still refers to it.
        nativeDestroyARMovie(obj_id);
        super.destroy();
    }

    public void play() {
        nativePlayARMovie(obj_id);
        Log.i("DEBUG", "play VIDEO");
        Log.i("DEBUG", "play VIDEO: " + actions_manager);
        JSONObject j = new JSONObject();
        try
        {
            j.put("name", "on_play");
            j.put("source", ( name == null ? "_anonymous_" : name ));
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

    public void pause() {
        nativePauseARMovie(obj_id);
        JSONObject j = new JSONObject();
        try
        {
            // Pausing is reported as on_pause, with the same "_anonymous_" fallback for the source
            // as the other events.
            j.put("name", "on_pause");
            j.put("source", ( name == null ? "_anonymous_" : name ));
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

    public void rewind() {
        nativeRewindARMovie(obj_id);
        JSONObject j = new JSONObject();
        try
        {
            // Rewinding emits on_rewind after the native call returns.
            j.put("name", "on_rewind");
            j.put("source", ( name == null ? "_anonymous_" : name ));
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

    public void togglePause() {
        int t = nativeTogglePauseARMovie(obj_id);
        // A native result of -1 sends no event. A result of 1 sends on_play, and any other value
        // sends on_pause.
        if (t != -1) {
            JSONObject j = new JSONObject();
            try
            {
                j.put("name", t == 1 ? "on_play" : "on_pause");
                j.put("source", ( name == null ? "_anonymous_" : name ));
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

    public boolean getLoop() {
        return loop;
    }

    public void setLoop(boolean loop) {
        // The cached field and the native setting are updated together, so getLoop stays in step
        // with what was last sent.
        this.loop = loop;
        nativeSetLoopARMovie(obj_id, loop);
    }

    public float getCurrentTime() {
        // The native side is queried on every call, and nothing is cached here.
        return nativeGetCurrentTime(obj_id);
    }

    public String getFilename() {
        return nativeGetFilename(obj_id);
    }

    public void execute(ARMediaAction action) {
        // A null action is ignored. A name other than play, pause or rewind goes to
        // ARObject.execute.
        if (action == null)
            return;

        if (action.getName().equals("play")) {
            play();
            return;
        }

        if (action.getName().equals("pause")) {
            pause();
            return;
        }

        if (action.getName().equals("rewind")) {
            rewind();
            return;
        }

        super.execute(action);
    }
}
