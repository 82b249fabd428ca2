/*
 * Plays one cached video full screen. onCreate reads the Asset and the start time from the intent,
 * resolves the file through the shared ARMediaCacheManager, then seeks the VideoView and starts
 * it.
 */
package com.dallatix.FocusRealtaAumentata.media.video;

import android.app.Activity;
import android.os.Bundle;
import android.widget.VideoView;

import com.dallatix.FocusRealtaAumentata.R;
import com.dallatix.FocusRealtaAumentata.bean.Asset;
import com.dallatix.FocusRealtaAumentata.cache.ARMediaCacheManager;
import com.dallatix.FocusRealtaAumentata.cache.AssetCacheEntry;
import com.dallatix.FocusRealtaAumentata.util.GeneralUtil;

import java.io.File;
import java.util.Objects;

import org.json.JSONException;

/**
 * Plays an asset's video full screen, from "current_time" (seconds). The file is the cache entry
 * of the asset's data_package_ref, at <magazine assets>/<package_id>/<package_data> as for
 * ARMovieCustom.
 */
public class VideoViewPlayerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title feature can only be requested before content is added, which setContentView
        // does.
        GeneralUtil.setWindowSettings(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_view_player);

        Asset asset = (Asset) getIntent().getSerializableExtra("asset");
        // Without the extra, playback begins at 0.
        double current_time = getIntent().getDoubleExtra("current_time", 0.0);

        // Stays null when reading the cache key throws JSONException.
        String video_path = null;
        try {
            // The cache key is the "data_value" string of the asset's "data_package_ref" object.
            AssetCacheEntry cacheEntry = ARMediaCacheManager.getInstance().readCacheForEntryWithKey(Objects.requireNonNull(Objects.requireNonNull(asset).getData().get("data_package_ref")).getString("data_value"));
            video_path = ARMediaCacheManager.getInstance().getSelectedMagazineAssetsPath() + File.separator + cacheEntry.getPackage_id() + File.separator + cacheEntry.getPackage_data();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        VideoView video_view = findViewById(R.id.video_view);
        video_view.setVideoPath(video_path);
        // VideoView positions are in milliseconds.
        video_view.seekTo((int) (current_time * 1000));
        video_view.start();
    }
}
