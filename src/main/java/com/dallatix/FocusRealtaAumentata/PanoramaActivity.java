package com.dallatix.FocusRealtaAumentata;

import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.dallatix.FocusRealtaAumentata.action.executer.CustomExecuter;
import com.dallatix.FocusRealtaAumentata.bean.Asset;
import com.dallatix.FocusRealtaAumentata.bean.Status;
import com.dallatix.FocusRealtaAumentata.bean.Transform;
import com.dallatix.FocusRealtaAumentata.cache.ARMediaCacheManager;
import com.dallatix.FocusRealtaAumentata.cache.AssetCacheEntry;
import com.dallatix.FocusRealtaAumentata.manager.AnalyticsManager;
import com.dallatix.FocusRealtaAumentata.manager.ExperienceManager;
import com.dallatix.FocusRealtaAumentata.util.GeneralUtil;
import com.dallatix.FocusRealtaAumentata.util.SoundUtil;
import com.dallatix.FocusRealtaAumentata.util.SoundUtilListner;
import com.cydarix.armediametasdk.math.Vector3f;
import com.cydarix.armediametasdk.rendering.core.ARMediaActionsManager;
import com.cydarix.armediametasdk.rendering.core.ARMediaEvent;
import com.cydarix.armediametasdk.rendering.core.IARMediaMotionListener;
import com.cydarix.armediametasdk.rendering.generic.ARMediaVRPanoramaActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows a scene360 status. Of its transforms, the one whose asset has type "image360" gives the
 * panorama image; every other transform's asset image becomes a spot, in the direction of the
 * transform's translation. The status's behaviours drive the actions: touching a spot sends
 * "on_touch" with its name, and the audio assets play through CustomExecuter and the shared
 * SoundUtil player.
 */
public class PanoramaActivity extends ARMediaVRPanoramaActivity implements IARMediaMotionListener {

    private Status status;
    private HashMap<String, Asset> assets;

    private ARMediaActionsManager actionsManager;
    private ArrayList<CustomExecuter> executers;
    private AnalyticsManager analytics_manager;

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        GeneralUtil.setWindowSettings(this);
        // As in MagazineActivity, the listener and key are set before super.onCreate. The motion
        // tracker checks the key in onStart; the panorama and its spots do not depend on it.
        setTrackingListener(this);
        setApplicationKey("YOUR_APPLICATION_KEY");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_panorama);
        setARView((ViewGroup) findViewById(R.id.panorama_frame));

        status = (Status) getIntent().getSerializableExtra("status");
        assets = (HashMap<String, Asset>) getIntent().getSerializableExtra("assets");
        ArrayList<String> behavioursArray = (ArrayList<String>) getIntent().getSerializableExtra("behavioursArray");

        for (Transform transform : ((Status.Scene360) status.getData()).getTransforms()) {
            Asset asset = Objects.requireNonNull(assets.get(transform.getModel().getName()));
            if (asset.getType().equals("image360")) {
                setPanorama(packagePathForAsset(asset));
            } else {
                addSpotWithName(asset.getName(), packagePathForAsset(asset));
                // Heading clockwise from +y, then elevation above the horizon, as the SDK takes them.
                Vector3f t = transform.getTranslation();
                moveSpotWithNameToAngle(asset.getName(), (float) Math.toDegrees(Math.atan2(t.x, t.y)));
                moveSpotWithNameToElevation(asset.getName(), (float) Math.toDegrees(Math.atan2(t.z, Math.hypot(t.x, t.y))));
            }
        }

        actionsManager = ARMediaActionsManager.getInstance();
        actionsManager.setBehavioursFromArray(ExperienceManager.getInstance().convertBehavioursArrayFromStringToJson(behavioursArray));

        // As ARManager does for an AR status: one executer for each audio and ARMovie asset. A
        // name that already has an executer keeps it.
        executers = new ArrayList<>();
        for (Asset asset : assets.values()) {
            if (asset.getType().equals("audio") || asset.getType().equals("ARMovie")) {
                CustomExecuter executer = new CustomExecuter(asset.getName(), this);
                executers.add(executer);
                actionsManager.addActionExecuter(executer);
            }
        }

        findViewById(R.id.panorama_frame).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    pickObjectFromScreenLocation(new Point((int) event.getX(), (int) event.getY()));
                    if (getPickedObject() != null) {
                        JSONObject jsonData = new JSONObject();
                        try {
                            jsonData.put("name", "on_touch");
                            jsonData.put("source", getPickedObject().getName());
                        } catch (JSONException exception) {
                            exception.printStackTrace();
                        }
                        actionsManager.handle(new ARMediaEvent(jsonData));
                    }
                }
                return true;
            }
        });
    }

    /**
     * <magazine assets>/<package_id>/<package_data> of the asset's data_package_ref, as ARManager
     * builds it.
     */
    private String packagePathForAsset(Asset asset) {
        String path = null;
        try {
            AssetCacheEntry cacheEntry = ARMediaCacheManager.getInstance().readCacheForEntryWithKey(Objects.requireNonNull(asset.getData().get("data_package_ref")).getString("data_value"));
            path = ARMediaCacheManager.getInstance().getSelectedMagazineAssetsPath() + File.separator + cacheEntry.getPackage_id() + File.separator + cacheEntry.getPackage_data();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return path;
    }

    @Override
    public void trackingInitializedWithStatus(boolean success) {
        if (!success) {
            Log.i("WARNING", "Initialization failed: Could not init the tracker");
        }
    }

    /**
     * Starts this screen's analytics session on the first audio play; onStop sends and ends it.
     */
    public void initAnalytics() {
        if (analytics_manager == null) {
            analytics_manager = new AnalyticsManager(this, ExperienceManager.getInstance().getSelectedMagazineID());
            analytics_manager.startAnalytics();
        }
    }

    /**
     * Also reached through rewindAudio, for audio that was already playing when this screen opened.
     */
    public void playAudioWithID(String asset_id) {
        Asset selected_asset = Objects.requireNonNull(assets.get(asset_id));
        SoundUtil.getInstance(this).playSound(packagePathForAsset(selected_asset));

        initAnalytics();
        try {
            analytics_manager.countAudioPlay(Objects.requireNonNull(selected_asset.getData().get("data")).getString("data_value"), status.getName(), ExperienceManager.getInstance().getExperienceID());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setAudioListner(SoundUtilListner listner) {
        SoundUtil.getInstance(this).setSoundUtilListner(listner);
    }

    public boolean isPlaying() {
        return SoundUtil.getInstance(this).isPlaying();
    }

    public void pauseAudio() {
        SoundUtil.getInstance(this).pauseSound();
    }

    public void stopAudio() {
        SoundUtil.getInstance(this).stopSound();
    }

    /**
     * Stopping first makes playback start over from the beginning.
     */
    public void rewindAudio(String asset_id) {
        SoundUtil.getInstance(this).stopSound();
        playAudioWithID(asset_id);
    }

    public void toggleAudio(String asset_id) {
        SoundUtil.getInstance(this).toggleSound(packagePathForAsset(Objects.requireNonNull(assets.get(asset_id))));
    }

    @Override
    public void onStop() {
        if (analytics_manager != null) {
            analytics_manager.stopAnalytics();
            analytics_manager = null;
        }
        super.onStop();
    }

    /**
     * The executers point at this activity, so they leave the shared actions manager with it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        for (CustomExecuter executer : executers) {
            actionsManager.removeActionExecuter(executer);
        }
    }
}
