/*
 * Shows points of interest as pins placed at map coordinates in an AR view, and plays the content
 * attached to the pin the user taps. onCreate loads a locations magazine from local storage and
 * hands it to ExperienceManager. It registers a receiver that marks trigger downloads as complete,
 * then places one billboard pin per trigger at that trigger's latitude and longitude. A tap on a
 * pin whose download has finished hides all pins, selects that trigger's scene through
 * updateTrigger and sends an on_touch event to ARMediaActionsManager, which calls back execute
 * with play, play_scene or pause actions. The close button brings the pins back and releases the
 * active scene; leaving the screen stores start_type "last" and returns to Splash.
 */
package com.dallatix.FocusRealtaAumentata.Location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import com.dallatix.FocusRealtaAumentata.R;
import com.dallatix.FocusRealtaAumentata.Splash;
import com.dallatix.FocusRealtaAumentata.bean.Asset;
import com.dallatix.FocusRealtaAumentata.bean.Magazine;
import com.dallatix.FocusRealtaAumentata.bean.Trigger;
import com.dallatix.FocusRealtaAumentata.cache.ARMediaCacheManager;
import com.dallatix.FocusRealtaAumentata.cache.AssetCacheEntry;
import com.dallatix.FocusRealtaAumentata.manager.AnalyticsManager;
import com.dallatix.FocusRealtaAumentata.manager.DirectoryManager;
import com.dallatix.FocusRealtaAumentata.manager.ExperienceManager;
import com.dallatix.FocusRealtaAumentata.util.GeneralUtil;
import com.dallatix.FocusRealtaAumentata.util.SoundUtil;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.cydarix.armediametasdk.math.Vector3f;
import com.cydarix.armediametasdk.math.Vector4f;
import com.cydarix.armediametasdk.rendering.core.ARImage;
import com.cydarix.armediametasdk.rendering.core.ARMediaAction;
import com.cydarix.armediametasdk.rendering.core.ARMediaActionsManager;
import com.cydarix.armediametasdk.rendering.core.ARMediaEvent;
import com.cydarix.armediametasdk.rendering.core.ARObject;
import com.cydarix.armediametasdk.rendering.core.IARMediaActionExecuterListener;
import com.cydarix.armediametasdk.rendering.core.IARMediaEventSourceListener;
import com.cydarix.armediametasdk.rendering.core.IARMediaRenderingListener;
import com.cydarix.armediametasdk.rendering.vuforia.VuforiaLocationTrackerActivity;
import com.cydarix.armediametasdk.rendering.vuforia.listener.IVuforiaLocationListener;
import com.cydarix.armediametasdk.tracking.ARMediaTrackerUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the AR tracker activity and also as its own rendering, tracking, event-source and
 * action-executer listener, so the SDK calls back into this instance.
 */
public class LocationActivity extends VuforiaLocationTrackerActivity implements IVuforiaLocationListener,
        IARMediaRenderingListener, IARMediaEventSourceListener, IARMediaActionExecuterListener {

    private ExperienceManager experienceManager;
    private AnalyticsManager analyticsManager;
    private FloatingActionButton close_button;
    /**
     * Stays null when the locations file is missing, which sends onCreate to the warning alert and
     * leaves poi_pins and both receivers null.
     */
    private Magazine locations_magazine;
    /**
     * Pin root objects keyed by trigger name, filled by initLocations and walked by
     * setPinsVisibility.
     */
    private HashMap<String, ARObject> poi_pins;
    /**
     * Trigger whose scene is currently selected; null until the first pin tap, then set by
     * updateTrigger and released by the close button.
     */
    private String act_trigger_id;
    private ARMediaActionsManager actionsManager;
    /**
     * The filters and receivers are created only when the magazine loads, which is why onDestroy
     * null-checks the receivers before unregistering them.
     */
    IntentFilter filter;
    IntentFilter filter_trigger;
    BroadcastReceiver mReceiver;
    BroadcastReceiver mReceiverTrigger;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        GeneralUtil.setWindowSettings(this);

        // Listeners and keys are handed to the base activity before super.onCreate runs.
        setRenderingListener(this);
        setTrackingListener(this);
        setApplicationKey("YOUR_ARMEDIA_APPLICATION_KEY");

        setThirdPartyApplicationKey("YOUR_VUFORIA_LICENSE_KEY");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_location);

        // content_frame hosts the AR view and also gets the touch listener set further down.
        setARView((ViewGroup) findViewById(R.id.content_frame));

        uiHandling();

        actionsManager = ARMediaActionsManager.getInstance();
        // The shared actions manager is reset before this screen registers its pin images and
        // itself as event sources and executers.
        actionsManager.reset();

        analyticsManager = new AnalyticsManager(this);

        experienceManager = ExperienceManager.getInstance(this);

        DirectoryManager manager = DirectoryManager.getInstance(getFilesDir().getPath());
        // A null result is not parsed, so locations_magazine stays null and the warning path is
        // taken.
        JSONObject magazine_obj = manager.getLocationsFromFile();

        if(magazine_obj != null){
            locations_magazine = new Magazine(magazine_obj);
        }

        if (locations_magazine == null) {

            launchWarningAlert();
        } else {
            // The magazine is given to the manager before pins and loaders are set up, and before
            // any tap asks whether a download is complete.
            experienceManager.setupWithMagazine(locations_magazine);
            // handling nearbys receivers
            filter = new IntentFilter();
            filter.addAction("COMPLETED_DOWNLOAD_locations");
            filter.addAction("COMPLETED_DOWNLOAD_trigger_id");
            mReceiver = new LocationsReceiver();
            registerReceiver(mReceiver, filter);

            filter_trigger = new IntentFilter();
            filter_trigger.addAction("COMPLETED_DOWNLOAD_trigger_id");
            // The receiver keeps its own reference to the manager, so it stays usable until
            // onDestroy unregisters it, even after the activity's field is set to null.
            mReceiverTrigger = new TriggerReceiver(this.experienceManager);
            registerReceiver(mReceiverTrigger, filter_trigger);

            // Must exist before initLocations, which puts one entry per trigger into it.
            poi_pins = new HashMap<>();
            initLocations(locations_magazine.getContent().getTriggers());
            experienceManager.setupLoaders();

        }

        findViewById(R.id.content_frame).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {

                // Every touch goes to the base class first; picking happens only when the finger
                // is lifted.
                setTouchEvent(event);

                int action = event.getActionMasked();
                if (action == MotionEvent.ACTION_UP) {
                    pickObjectFromScreenLocation(new Point((int)event.getX(), (int)event.getY()));
                    if (getPickedObject() != null){
                        ARObject arObject = getPickedObject();
                        // For a pin, the trigger key is the object name minus its suffix, e.g.
                        // "p7_PIN_Image" gives "p7" and "p7_loader_img" gives "p7".
                        if (didPickALocationPIN(arObject)) {
                            String key = null;
                            if (arObject.getName().endsWith("_loader_img")) {
                                key = arObject.getName().replace("_loader_img", "");
                            }
                            if (arObject.getName().endsWith("PIN_Image")){
                                key = arObject.getName().replace("_PIN_Image", "");
                            }

                            // A name that matched neither suffix gives no key, and the touch is
                            // not consumed.
                            if (key == null)
                                return false;

                            // Taps on a pin are ignored until TriggerReceiver has marked that
                            // trigger's download as complete.
                            if(!experienceManager.isDownloadCompleteForTarget(key))
                                return false;

                            // Hiding the pins also shows the close button, and updateTrigger then
                            // swaps in the tapped trigger's scene.
                            setPinsVisibility(false);
                            updateTrigger(key);
                            // The event reads
                            // {"name":"on_touch","parameters":{"keyframe":key},"source":key}, and
                            // ARMediaActionsManager matches it against the registered sources.
                            JSONObject json_object = new JSONObject();
                            JSONObject parameters = new JSONObject();
                            try {
                                parameters.put("keyframe", key);
                                json_object.put("name", "on_touch");
                                json_object.put("parameters", parameters);
                                json_object.put("source", getPickedObject() == null ? "_anonymous_" : key);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            ARMediaEvent event_touch = new ARMediaEvent(json_object);
                            if (actionsManager != null){
                                actionsManager.handle(event_touch);
                            }

                            return true;
                        } else {
                            // A tap on any other object sends an on_touch event with no
                            // parameters, whose source is the object's own name.
                            JSONObject json_object = new JSONObject();
                            try {
                                json_object.put("name", "on_touch");
                                json_object.put("source", arObject.getName());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            ARMediaEvent event_touch = new ARMediaEvent(json_object);
                            if (actionsManager != null){
                                actionsManager.handle(event_touch);
                            }
                        }

                    }
                }

                // Touches are consumed even when nothing was picked, so content_frame keeps
                // receiving the whole gesture.
                return true;
            }
        });

    }

    private void uiHandling(){

        FloatingActionButton back_button = (FloatingActionButton) findViewById(R.id.backButton);
        close_button = (FloatingActionButton) findViewById(R.id.closeSceneButton);

        back_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Close reverses a pin tap: pins come back, the button hides itself, and the active
        // trigger's scene is released.
        close_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                setPinsVisibility(true);

                close_button.setVisibility(View.GONE);

                experienceManager.releaseSFMFromTarget(act_trigger_id);
            }
        });

    }

    private void launchWarningAlert(){ // Launch a warning alert asking the user to leave this screen.

        // Posted to the UI thread so the dialog can be raised from any thread.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(LocationActivity.this);
                builder.setTitle("");
                builder.setMessage("Si è verificato un errore durante il caricamento. Riprova più tardi.");
                builder.setNeutralButton("Chiudi", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Closing the dialog leaves through onBackPressed, which stores start_type
                        // and opens Splash.
                        LocationActivity.this.onBackPressed();
                    }
                });

                builder.create().show();
            }
        });

    }

    private void setPinsVisibility(boolean flag){ // Set the visibility of the POI PINs.

        for (ARObject pin : poi_pins.values()) {
            pin.setVisible(flag);
        }

        // Showing the pins does not hide the close button; the close handler hides it itself.
        if (!flag)
            close_button.setVisibility(View.VISIBLE);

    }

    private boolean didPickALocationPIN(ARObject arObject) { // Detect if the user has selected a POI PIN
        boolean isImage = arObject instanceof ARImage;
        boolean hasCorrespondingName = isImage && (arObject.getName().endsWith("_loader_img") || arObject.getName().endsWith("_PIN_Image"));

        return isImage && hasCorrespondingName;
    }
    private ARImage createPOI(String trigger_id) { // Create the PIN image related to the POIs

        // The bundled "images" asset folder is extracted into files/images on every call, that is
        // once per trigger, and the pin then loads location.png from there.
        String images_cache = getFilesDir().getAbsolutePath() + File.separator + "images";

        if (!new File(images_cache).exists()) {
            new File(images_cache).mkdirs();
        }

        ARMediaTrackerUtilities.extractAssetsFolder(images_cache, "images", getAssets());

        String pin_image_path = images_cache + File.separator + "location.png";

        ARImage pin = new ARImage(pin_image_path, 3.f, 3.f);
        pin.setName(trigger_id + "_PIN_Image");
        pin.setRotation(new Vector4f(0.707f, -0.707f, 0.f, 0.f));

        return pin;
    }

    private void initLocations(ArrayList<Trigger> triggers) { // Init the POIs.

        // Latitude and longitude are stored as strings; a value that is not a number throws
        // NumberFormatException here and ends onCreate.
        for (Trigger e_trigger : triggers) {


            String trigger_id = e_trigger.getName();
            Trigger.Data trigger_data = e_trigger.getData();


            // The Location only carries coordinates, so its provider name is left empty.
            Location location = new Location("");
            location.setLatitude(Double.parseDouble(trigger_data.getLatitude()));
            location.setLongitude(Double.parseDouble(trigger_data.getLongitude()));

            addLocationWithName(trigger_id, location);

            // A billboard root holds the pin image; the root is anchored to the trigger's
            // location, while the image is what gets picked and what raises events.
            ARObject pin_root = new ARObject(true);
            pin_root.setName(trigger_id + "_PIN_Root");
            pin_root.setScale(new Vector3f(1.f, 1.f, 1.f));
            pin_root.setTranslation(new Vector3f(0.f, 0.f, 0.f));
            pin_root.setBillboard(true);

            ARImage pin_image = createPOI(trigger_id);
            pin_root.addChild(pin_image);

            addObjectToLocationWithName(pin_root, trigger_id);

            poi_pins.put(trigger_id, pin_root);
            // Registering the image as event source and executer lets touch events name it and
            // lets actions be aimed at it.
            actionsManager.addEventSource(pin_image);
            actionsManager.addActionExecuter(pin_image);
        }

    }

    /**
     * Switches the active scene: it releases the previous trigger's scene, registers this activity
     * as event source and executer on each call, selects the new scene and records its id.
     */
    void updateTrigger(String keyframe_id) {
        if (act_trigger_id != null){
            if(!act_trigger_id.equals("")){ // Release the previous SFM.
                experienceManager.releaseSFMFromTarget(act_trigger_id);
            }
        }
        actionsManager.addEventSource(this);
        actionsManager.addActionExecuter(this);
        experienceManager.selectSFMFromTarget(keyframe_id);
        act_trigger_id = keyframe_id;

    }

    @Override
    public void onBackPressed()
    {

        // Back does not simply finish: it stores start_type "last" in the "Magazines" preferences,
        // opens Splash and finishes this screen.
        SharedPreferences preferences = getSharedPreferences("Magazines", MODE_PRIVATE);
        SharedPreferences.Editor savingEditor = preferences.edit();
        savingEditor.putString("start_type", "last");
        savingEditor.apply();

        startActivity(new Intent(this, Splash.class));
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Analytics run between onStart and onStop, matching the screen being visible.
        analyticsManager.startAnalytics();
    }

    @Override
    public void onStop() {
        super.onStop();
        analyticsManager.stopAnalytics();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The manager is deallocated and the fields cleared, and receivers are unregistered inside
        // a try because unregisterReceiver throws IllegalArgumentException for a receiver that is
        // not registered.
        if (experienceManager != null){
            experienceManager.dealloc();
        }
        experienceManager = null;
        actionsManager = null;
        analyticsManager = null;

        try {
            if (mReceiver != null) {
                this.unregisterReceiver(mReceiver);
            }

            if (mReceiverTrigger != null) {
                this.unregisterReceiver(mReceiverTrigger);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void screenshotReady() {

    }

    @Override
    public void preRenderingCallback() {

    }

    @Override
    public void postRenderingCallback() {

    }

    @Override
    public void execute(ARMediaAction action) {

        // Actions are dispatched by name; names other than play, play_scene and pause are ignored.
        if (action == null) return;

        String action_name = action.getName();

        switch (action_name){
            case "play":
                playAudioWithID(action.getTarget());
                break;
            case "play_scene":
                // The scene named in the action's "name" parameter is applied first, so the count
                // uses the experience id after the change.
                experienceManager.changeStatus(action.getParameters().get("name"));
                analyticsManager.countExperience(experienceManager.getExperienceID());
                break;
            case "pause":
                pauseAudio();
                break;
        }
    }

    /**
     * The file path joins assets path, package id and package data with separators, e.g.
     * ".../assets" + "/" + "p7" + "/" + "voce.mp3" -> ".../assets/p7/voce.mp3".
     */
    public void playAudioWithID(String asset_id) {
        // The asset's "data_package_ref" entry holds, under "data_value", the key of the cache
        // entry that supplies the package id and file name for the path.
        HashMap<String, Asset> data_map = experienceManager.getAssetsMap();
        Asset audio = data_map.get(asset_id);
        String audio_asset_path_tosend = null;
        AssetCacheEntry audio_cache_entry;

        String package_id_audio;

        // An unknown asset_id throws NullPointerException here, which is not caught. A
        // JSONException leaves the path null, and then nothing is played.
        try {

            package_id_audio = Objects.requireNonNull(Objects.requireNonNull(audio).getData().get("data_package_ref")).getString("data_value");
            audio_cache_entry = ARMediaCacheManager.getInstance().readCacheForEntryWithKey(package_id_audio);

            audio_asset_path_tosend = ARMediaCacheManager.getInstance().getSelectedMagazineAssetsPath() + File.separator +
                    audio_cache_entry.getPackage_id() + File.separator + audio_cache_entry.getPackage_data();

        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        // Playback starts only after the path is built; the JSONException branch above returns
        // before this line.
        SoundUtil.getInstance(this).playSound(audio_asset_path_tosend);

        try {
            // The count uses the asset's "data" value with the current scene and experience ids,
            // and a failure here is only logged because the sound is already playing.
            analyticsManager.countAudioPlay(Objects.requireNonNull(Objects.requireNonNull(audio).getData().get("data")).getString("data_value"), experienceManager.getSceneID(), experienceManager.getExperienceID());
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public void stopAllAudio() {
        SoundUtil.getInstance(this).stopSound();
    }

    public void pauseAudio() {
        SoundUtil.getInstance(this).pauseSound();
    }

    /**
     * Passes an object to the base activity so the user's gestures act on it.
     */
    public void setupGesturesFor(ARObject _object){
        this.setARObjectForGestures(_object);
    }

    public AnalyticsManager getAnalyticsManager() {
        return analyticsManager;
    }

    @Override
    public void trackingInitializedWithStatus(boolean ok) {
        if (ok) {
            if (experienceManager == null) {
                experienceManager = ExperienceManager.getInstance(this);
            }
        }
        else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(LocationActivity.this);
                    builder.setTitle("Warning");
                    builder.setMessage("Could not init the tracker.");
                    builder.setNeutralButton("Close", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    });

                    builder.create().show();
                }
            });
        }
    }

    @Override
    public void locationUpdated() {
        Log.i("DEBUG", "locationUpdated...");
    }

    /**
     * Registered in onCreate for both download actions, but onReceive does nothing.
     */
    public static class LocationsReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles "COMPLETED_DOWNLOAD_trigger_id" broadcasts by reading the "trigger_id" extra and
     * marking that trigger as downloaded, so the touch handler starts accepting taps on its pin,
     * then asks the manager to update it.
     */
    public static class TriggerReceiver extends BroadcastReceiver {
        private ExperienceManager experienceManager;

        public TriggerReceiver(ExperienceManager experienceManager) {
            this.experienceManager = experienceManager;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String trigger_id = intent.getStringExtra("trigger_id");
            System.out.println("DEBUG - download downloadedAllAssetsForTriggerForGUI: " + trigger_id);

            this.experienceManager.setDownloadCompleteForTarget(trigger_id);
            this.experienceManager.update(trigger_id);
        }
    }

}
