/*
 * Extends the SDK movie so that, besides the movie's own handling of an action, a soundtrack
 * stored in the magazine asset cache is played, toggled, rewound or stopped along with it. execute
 * first passes the action to the base class, then resolves the action's target as a cache key into
 * a file path for SoundUtil. setActivity must be called before execute, because every branch uses
 * the magazine screen. When the soundtrack started by play ends, onAudioEnd raises on_end through
 * the shared actions manager.
 */
package com.dallatix.FocusRealtaAumentata.action.source;

import com.dallatix.FocusRealtaAumentata.MagazineActivity;
import com.dallatix.FocusRealtaAumentata.cache.ARMediaCacheManager;
import com.dallatix.FocusRealtaAumentata.cache.AssetCacheEntry;
import com.dallatix.FocusRealtaAumentata.util.SoundUtil;
import com.dallatix.FocusRealtaAumentata.util.SoundUtilListner;
import com.cydarix.armediametasdk.rendering.core.ARMediaAction;
import com.cydarix.armediametasdk.rendering.core.ARMediaActionsManager;
import com.cydarix.armediametasdk.rendering.core.ARMediaEvent;
import com.cydarix.armediametasdk.rendering.core.ARMovie;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class ARMovieCustom extends ARMovie implements SoundUtilListner {
    private MagazineActivity magazineActivity;

    public ARMovieCustom(String name, float width, float height) {
        super(name, width, height);
    }

    public ARMovieCustom(String name, float width, float height, boolean invertX, boolean invertY) {
        super(name, width, height, invertX, invertY);
    }

    public ARMovieCustom(String name, float width, float height, ARMoviePivotType pivot) {
        super(name, width, height, pivot);
    }

    public ARMovieCustom(String name, float width, float height, ARMoviePivotType pivot, boolean backface_culling) {
        super(name, width, height, pivot, backface_culling);
    }

    public void setActivity(MagazineActivity magazineActivity) {
        this.magazineActivity = magazineActivity;
    }

    @Override
    public void execute(ARMediaAction action) {

        // The base movie handles the action first, even a null one. The soundtrack steps below run
        // only for a non-null action.
        super.execute(action);

        if (action == null) return;

        switch (action.getName()) {
            case "play":
                AssetCacheEntry cacheEntry = ARMediaCacheManager.getInstance().readCacheForEntryWithKey(action.getTarget());
                // The sound file lies under the selected magazine's assets path, then the entry's
                // package id, then its package data. For example, assets path /m, id p1 and data
                // a.mp3 give /m/p1/a.mp3.
                String path = ARMediaCacheManager.getInstance().getSelectedMagazineAssetsPath() + File.separator + cacheEntry.getPackage_id() + File.separator + cacheEntry.getPackage_data();
                magazineActivity.setAudioListner(this);
                SoundUtil.getInstance(magazineActivity).playSoundNoSameAudio(path);
                break;
            case "full_screen":
                // The position is read before pause and rewind, so the full-screen view receives
                // where the movie was rather than the rewound time.
                double videoTime = this.getCurrentTime();
                SoundUtil.getInstance(magazineActivity).pauseSound();
                SoundUtil.getInstance(magazineActivity).stopSound();
                pause();
                rewind();
                magazineActivity.openVideoView(action.getTarget(), videoTime);
                break;
            case "rewind":
                // Rewind restarts the soundtrack by stopping it and playing the same file again,
                // and only while sound is playing.
                if (SoundUtil.getInstance(magazineActivity).isPlaying()) {
                    AssetCacheEntry rewindEntry = ARMediaCacheManager.getInstance().readCacheForEntryWithKey(action.getTarget());
                    String rewindPath = ARMediaCacheManager.getInstance().getSelectedMagazineAssetsPath() + File.separator + rewindEntry.getPackage_id() + File.separator + rewindEntry.getPackage_data();

                    SoundUtil.getInstance(magazineActivity).stopSound();
                    SoundUtil.getInstance(magazineActivity).playSound(rewindPath);
                }
                break;
            case "toggle":
                // The movie and the sound are toggled separately, so they stay in step only if
                // both were in the same state before.
                togglePause();
                AssetCacheEntry toggleEntry = ARMediaCacheManager.getInstance().readCacheForEntryWithKey(action.getTarget());
                String togglePath = ARMediaCacheManager.getInstance().getSelectedMagazineAssetsPath() + File.separator + toggleEntry.getPackage_id() + File.separator + toggleEntry.getPackage_data();

                SoundUtil.getInstance(magazineActivity).toggleSound(togglePath);
                break;
            case "stop":
                SoundUtil.getInstance(magazineActivity).stopSound();
                pause();
                rewind();
                break;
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
        // The event goes to the shared manager instance, and the source is the movie's own name.
        ARMediaActionsManager actionManager = ARMediaActionsManager.getInstance();
        if (actionManager != null) {
            actionManager.handle(event);
        }
    }

    @Override
    public void onAudioEnd() {
        // Notificare l'evento di fine audio al fine di effettuare un'eventuale azione.
        execute_on_end_event();
    }
}
