/*
 * Turns named AR media actions into audio commands on whichever screen it was built for, and
 * reports what happened back as events. Each constructor sets one of the three activity fields,
 * and execute tests them in a fixed order and dispatches on the action name to play, pause, stop,
 * rewind or toggle audio on that screen. Once a command takes effect, a private helper builds a
 * JSON event holding the event name and this executer's name as source, and hands it to the
 * actions manager. A play on the panorama or magazine screen registers this object as that
 * screen's audio listener, so the end of the clip later reaches onAudioEnd and raises on_end.
 */
package com.dallatix.FocusRealtaAumentata.action.executer;

import com.dallatix.FocusRealtaAumentata.Location.LocationActivity;
import com.dallatix.FocusRealtaAumentata.MagazineActivity;
import com.dallatix.FocusRealtaAumentata.PanoramaActivity;
import com.dallatix.FocusRealtaAumentata.util.SoundUtil;
import com.dallatix.FocusRealtaAumentata.util.SoundUtilListner;
import com.cydarix.armediametasdk.rendering.core.ARMediaAction;
import com.cydarix.armediametasdk.rendering.core.ARMediaActionsManager;
import com.cydarix.armediametasdk.rendering.core.ARMediaEvent;
import com.cydarix.armediametasdk.rendering.core.IARMediaActionExecuterListener;
import com.cydarix.armediametasdk.rendering.core.IARMediaEventSourceListener;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomExecuter implements IARMediaActionExecuterListener, IARMediaEventSourceListener, SoundUtilListner {
    /**
     * Identifies this executer and is sent as the source of every event it raises; _anonymous_ is
     * sent in its place when it is null.
     */
    private String name;
    /**
     * Starts as the shared instance from ARMediaActionsManager.getInstance() and may be replaced
     * through setActionsManager. Events go to whichever manager was set last, and none are sent
     * while it is null.
     */
    private ARMediaActionsManager actionsManager;

    /**
     * Only the field matching the constructor used is set; execute reads all three to pick the
     * screen.
     */
    private PanoramaActivity panoramaActivity;
    private LocationActivity locationActivity;
    private MagazineActivity magazineActivity;

    public CustomExecuter (String name, PanoramaActivity panoramaActivity) {
        this.panoramaActivity = panoramaActivity;
        this.name = name;
        this.actionsManager = ARMediaActionsManager.getInstance();
    }

    public CustomExecuter (String name, LocationActivity locationActivity) {
        this.locationActivity = locationActivity;
        this.name = name;
        this.actionsManager = ARMediaActionsManager.getInstance();
    }

    public CustomExecuter (String name, MagazineActivity magazineActivity) {
        this.magazineActivity = magazineActivity;
        this.name = name;
        this.actionsManager = ARMediaActionsManager.getInstance();
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public void setActionsManager(ARMediaActionsManager actionsManager) {
        this.actionsManager = actionsManager;
    }

    private ARMediaActionsManager getActionsManager() {
        return actionsManager;
    }

    /**
     * Sends on_play with this executer as source. The five execute_on_*_event helpers differ only
     * in the event name; a JSONException while building is printed, and the event is still sent
     * with whatever keys were stored.
     */
    private void execute_on_play_event() {
        JSONObject eventContent = new JSONObject();
        try {
            eventContent.put("name", "on_play");
            eventContent.put("source", this.name != null ? this.name : "_anonymous_");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ARMediaEvent event = new ARMediaEvent(eventContent);
        ARMediaActionsManager actionManager = getActionsManager();
        // A null manager, possible after setActionsManager(null), drops the event instead of
        // failing.
        if (actionManager != null) {
            actionManager.handle(event);
        }
    }

    private void execute_on_pause_event() {
        JSONObject eventContent = new JSONObject();
        try {
            eventContent.put("name", "on_pause");
            eventContent.put("source", this.name != null ? this.name : "_anonymous_");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ARMediaEvent event = new ARMediaEvent(eventContent);
        ARMediaActionsManager actionManager = getActionsManager();
        if (actionManager != null) {
            actionManager.handle(event);
        }
    }

    private void execute_on_stop_event() {
        JSONObject eventContent = new JSONObject();
        try {
            eventContent.put("name", "on_stop");
            eventContent.put("source", this.name != null ? this.name : "_anonymous_");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ARMediaEvent event = new ARMediaEvent(eventContent);
        ARMediaActionsManager actionManager = getActionsManager();
        if (actionManager != null) {
            actionManager.handle(event);
        }
    }

    private void execute_on_rewind_event() {
        JSONObject eventContent = new JSONObject();
        try {
            eventContent.put("name", "on_rewind");
            eventContent.put("source", this.name != null ? this.name : "_anonymous_");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ARMediaEvent event = new ARMediaEvent(eventContent);
        ARMediaActionsManager actionManager = getActionsManager();
        if (actionManager != null) {
            actionManager.handle(event);
        }
    }

    private void execute_on_end_event() {
        JSONObject eventContent = new JSONObject();
        try {
            eventContent.put("name", "on_end");
            eventContent.put("source", this.name != null ? this.name : "_anonymous_");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ARMediaEvent event = new ARMediaEvent(eventContent);
        ARMediaActionsManager actionManager = getActionsManager();
        if (actionManager != null) {
            actionManager.handle(event);
        }
    }


    /**
     * A null action is ignored. Names not handled in the chosen screen's switch do nothing and
     * raise no event.
     */
    @Override
    public void execute(ARMediaAction action) {
        if (action == null) return;

        // Panorama is checked first, magazine second, location third. The location screen has no
        // rewind, toggle or completion listener, so there only play, pause and stop act.
        if (panoramaActivity != null) {
            switch (action.getName()) {
                case "play":
                    // Analytics are set up before the audio starts. on_play is raised without
                    // checking that playback actually began.
                    panoramaActivity.initAnalytics();
                    panoramaActivity.playAudioWithID(action.getTarget());
                    // Registering this object as listener lets the end of the clip reach
                    // onAudioEnd, which raises on_end.
                    panoramaActivity.setAudioListner(this);

                    // Notificare l'evento.
                    execute_on_play_event();
                    break;
                case "pause":
                    // Pause, stop and rewind act only while audio is playing, so repeating them on
                    // a silent screen raises no event.
                    if (panoramaActivity.isPlaying()) {
                        panoramaActivity.pauseAudio();

                        // Notificare l'evento.
                        execute_on_pause_event();
                    }
                    break;
                case "stop":
                    if (panoramaActivity.isPlaying()) {
                        panoramaActivity.stopAudio();

                        // Notificare l'evento.
                        execute_on_stop_event();
                    }
                    break;
                case "rewind":
                    if (panoramaActivity.isPlaying()) {
                        // The action's target identifies the clip here, as it does for play and
                        // toggle.
                        panoramaActivity.rewindAudio(action.getTarget());

                        // Notificare l'evento.
                        execute_on_rewind_event();
                    }
                    break;
                case "toggle":
                    panoramaActivity.toggleAudio(action.getTarget());

                    // The event follows the state after the toggle: stopped raises on_stop.
                    if (!panoramaActivity.isPlaying()) {
                        // Notificare in questo caso l'evento di stop.
                        execute_on_stop_event();
                    } else {
                        // Notificare in questo caso l'evento di play.
                        execute_on_play_event();
                    }
                    break;
            }
        } else if (magazineActivity != null) {
            switch (action.getName()) {
                case "play":
                    magazineActivity.playAudioWithID(action.getTarget());
                    // Same flow as the panorama play, without the analytics setup.
                    magazineActivity.setAudioListner(this);

                    // Notificare l'evento.
                    execute_on_play_event();
                    break;
                case "pause":
                    if (magazineActivity.isPlaying()) {
                        magazineActivity.pauseAudio();

                        // Notificare l'evento.
                        execute_on_pause_event();
                    }
                    break;
                case "stop":
                    if (magazineActivity.isPlaying()) {
                        magazineActivity.stopAudio();

                        // Notificare l'evento.
                        execute_on_stop_event();
                    }
                    break;
                case "rewind":
                    if (magazineActivity.isPlaying()) {
                        magazineActivity.rewindAudio(action.getTarget());

                        // Notificare l'evento.
                        execute_on_rewind_event();
                    }
                    break;
                case "toggle":
                    magazineActivity.toggleAudio(action.getTarget());

                    // The event follows the state after the toggle: stopped raises on_stop.
                    if (!magazineActivity.isPlaying()) {
                        // Notificare in questo caso l'evento di stop.
                        execute_on_stop_event();
                    } else {
                        // Notificare in questo caso l'evento di play.
                        execute_on_play_event();
                    }
                    break;
            }
        } else if (locationActivity != null) {
            switch (action.getName()) {
                case "play":
                    // Unlike the other screens, play here does not register this object as audio
                    // listener, so this path never leads to on_end.
                    locationActivity.playAudioWithID(action.getTarget());

                    // Notificare l'evento.
                    execute_on_play_event();
                    break;
                case "pause":
                    // The location screen's playing state is read from the SoundUtil instance for
                    // that activity rather than from the activity, and stop calls stopAllAudio
                    // instead of stopAudio.
                    if (SoundUtil.getInstance(locationActivity).isPlaying()) {
                        locationActivity.pauseAudio();

                        // Notificare l'evento.
                        execute_on_pause_event();
                    }
                    break;
                case "stop":
                    if (SoundUtil.getInstance(locationActivity).isPlaying()) {
                        locationActivity.stopAllAudio();

                        // Notificare l'evento.
                        execute_on_stop_event();
                    }
                    break;
            }
        }
    }

    /**
     * Reached through the SoundUtilListner interface once audio started by a registering play
     * ends. It raises on_end so that an action bound to that event can follow.
     */
    @Override
    public void onAudioEnd() {
        // Notificare l'evento di fine audio al fine di effettuare un'eventuale azione.
        execute_on_end_event();
    }
}
