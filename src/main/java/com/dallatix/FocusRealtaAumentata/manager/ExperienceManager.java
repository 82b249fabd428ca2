/*
 * Coordinates the augmented-reality experiences of one magazine as a process-wide singleton shared
 * with a loader manager and an AR manager, both built with a reference back to it.
 * setupWithMagazine indexes scenes by target and assets by name and marks every target as not
 * tracked. When a target is selected, selectSFMFromTarget loads that scene's statuses and hands
 * the scene behaviours to the shared action manager. found, update and changeStatus then act only
 * if three things hold: the target's tracked flag is true, a download was recorded through
 * setDownloadCompleteForTarget, and a status is active. updateStatus then starts AR content or
 * opens a 360, video or HTML view and counts it in analytics. releaseSFMFromTarget clears the flag
 * and stops AR content.
 */
package com.dallatix.FocusRealtaAumentata.manager;

import com.dallatix.FocusRealtaAumentata.Location.LocationActivity;
import com.dallatix.FocusRealtaAumentata.MagazineActivity;
import com.dallatix.FocusRealtaAumentata.bean.Asset;
import com.dallatix.FocusRealtaAumentata.bean.Magazine;
import com.dallatix.FocusRealtaAumentata.bean.Scene;
import com.dallatix.FocusRealtaAumentata.bean.Status;
import com.dallatix.FocusRealtaAumentata.bean.Util;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.cydarix.armediametasdk.rendering.core.ARMediaActionsManager;
import com.cydarix.armediametasdk.rendering.core.ARMediaEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class ExperienceManager {

    /**
     * Shared by every getInstance overload and reset to null by dealloc, so the next getInstance
     * with an activity builds a fresh manager.
     */
    private static ExperienceManager instance;

    private ARManager ar_manager;
    private ARLoaderManager loader_manager;
    private AnalyticsManager analytics_manager;

    MagazineActivity magazineActivity;
    LocationActivity locationActivity;

    private ARMediaActionsManager action_manager;

    private Magazine magazine;

    /**
     * Scene per image target; a later scene with the same target replaces the earlier one.
     */
    private HashMap<String, Scene> scenesMap;
    private HashMap<String, Asset> assetsMap;
    /**
     * Statuses of the active scene only, keyed as "status_" plus the status name; refilled on each
     * target selection.
     */
    private HashMap<String, Status> statusMap;
    private LinkedList<String> experience_list;
    /**
     * Tracked flag per target: set true by selectSFMFromTarget and false by releaseSFMFromTarget;
     * found, update and changeStatus unbox it, so the current target must have an entry.
     */
    private HashMap<String, Boolean> currentStatusMap;

    /**
     * Behaviour JSON last handed to the action manager; replaced, not merged, by each
     * setupBehaviours method.
     */
    private ArrayList<JSONObject> behavioursArray;
    private ArrayList<String> downloaded_targets;

    /**
     * Empty means no target is selected; update ignores any target other than this one.
     */
    private String current_target_ID = "";

    private Scene activeScene = null;
    private Status active_Status = null;
    /**
     * Makes setupARManager run once per selection; selectSFMFromTarget clears it and found, update
     * or changeStatus set it after the first AR setup.
     */
    private boolean init_status = false;

    /**
     * Number of Found updates since construction, sent to Crashlytics as a custom key.
     */
    private int experience_counter;

    /**
     * Both constructors build the same empty state and differ only in which activity is kept and
     * asked for the analytics manager; the other activity field stays null.
     */
    private ExperienceManager(MagazineActivity magazineActivity)
    {
        this.magazineActivity = magazineActivity;
        locationActivity = null;

        this.scenesMap = new HashMap<>();
        this.assetsMap = new HashMap<>();
        this.statusMap = new HashMap<>();
        this.experience_list = new LinkedList<>();

        this.currentStatusMap = new HashMap<>();

        this.downloaded_targets = new ArrayList<>();

        this.action_manager = ARMediaActionsManager.getInstance();

        initLoaderManager();
        initARManager();

        experience_counter = 0;

        analytics_manager = magazineActivity.getAnalyticsManager();

    }

    private ExperienceManager(LocationActivity locationActivity)
    {
        this.locationActivity = locationActivity;
        magazineActivity = null;

        this.scenesMap = new HashMap<>();
        this.assetsMap = new HashMap<>();
        this.statusMap = new HashMap<>();

        this.experience_list = new LinkedList<>();

        this.currentStatusMap = new HashMap<>();

        this.downloaded_targets = new ArrayList<>();

        this.action_manager = ARMediaActionsManager.getInstance();

        initLoaderManager();
        initARManager();

        experience_counter = 0;

        analytics_manager = locationActivity.getAnalyticsManager();
    }

    /**
     * Only the first call creates the instance; later calls return it unchanged and ignore the
     * activity passed in, even one of the other kind.
     */
    public static synchronized ExperienceManager getInstance(MagazineActivity activity)
    {
        if(instance == null)
        {
            instance = new ExperienceManager(activity);
        }

        return instance;
    }

    public static synchronized ExperienceManager getInstance(LocationActivity activity)
    {
        if(instance == null)
        {
            instance = new ExperienceManager(activity);
        }

        return instance;
    }

    /**
     * Never creates an instance, so it returns null until an activity overload has run or after
     * dealloc.
     */
    public static synchronized ExperienceManager getInstance()
    {
        if(instance != null)
        {
            return instance;
        }

        return null;
    }

    /**
     * Methods to setup scene and loaders
     */

    public void setupWithMagazine(Magazine magazine)
    {
        this.magazine = magazine;
        setupScenes();
        setupAssets();

        initCurrentStatusMap();
    }

    /**
     * Scenes are visited in content order and each new target is put at the front, so the list
     * ends up reversed and without duplicates. Example: targets A, B, A give the list [B, A],
     * while scenesMap maps A to the third scene.
     */
    private void setupScenes()
    {
        for(Scene s : this.magazine.getContent().getScenes())
        {
            scenesMap.put(s.getTarget(), s);

            if(!experience_list.contains(s.getTarget()))
            {
                experience_list.addFirst(s.getTarget());
            }
        }
    }

    private void setupAssets()
    {
        for(Asset a : this.magazine.getContent().getAssets())
        {
            assetsMap.put(a.getName(), a);
        }
    }

    /**
     * The "status_" prefix must match the one used by changeStatus and getStatusFromID; a status
     * named intro is stored as "status_intro".
     */
    private void setupStatus()
    {
        if(activeScene != null)
        {
            for(Status s : activeScene.getSfm())
            {
                statusMap.put("status_"+s.getName(),s);
            }
        }
    }

    /**
     * Must run after setupScenes has a magazine, and restarts every target as not tracked.
     */
    private void initCurrentStatusMap()
    {
        for(Scene s : this.magazine.getContent().getScenes())
        {
            currentStatusMap.put(s.getTarget(), false);
        }
    }

    /**
     * Empties the collections but keeps the objects; experience_list is not cleared here.
     */
    private void cleanup()
    {
        if(this.scenesMap != null)
        {
            this.scenesMap.clear();
        }

        if(this.assetsMap != null)
        {
            this.assetsMap.clear();
        }

        if(this.statusMap != null)
        {
            this.statusMap.clear();
        }

        if(this.behavioursArray != null)
        {
            this.behavioursArray.clear();
        }

        if(this.currentStatusMap != null)
        {
            this.currentStatusMap.clear();
        }

        if(this.downloaded_targets != null)
        {
            this.downloaded_targets.clear();
        }

        this.magazine = null;
    }

    /**
     * cleanup runs before the fields are nulled, because it needs the collections to still exist.
     * After this, getInstance() returns null.
     */
    public void dealloc()
    {
        this.ar_manager = null;
        this.loader_manager = null;

        this.cleanup();

        this.magazineActivity = null;
        this.locationActivity = null;
        this.action_manager = null;

        this.analytics_manager = null;

        this.scenesMap = null;
        this.assetsMap = null;
        this.statusMap = null;
        this.currentStatusMap = null;
        this.behavioursArray = null;
        this.downloaded_targets = null;

        this.activeScene = null;
        this.active_Status = null;

        this.current_target_ID = "";

        instance = null;
    }

    /**
     * Resets only the current selection; scenes, assets, download records and tracked flags stay.
     */
    private void cleanAll()
    {
        this.activeScene = null;
        this.active_Status = null;

        if(this.statusMap != null)
        {
            this.statusMap.clear();
        }

        this.current_target_ID = "";
    }

    private void dump()
    {
    }

    /**
     * Loaders
     *
     * @field loader_manager
     */

    private void initLoaderManager()
    {
        if(this.loader_manager == null)
        {
            this.loader_manager = new ARLoaderManager(this);
        }
    }

    /**
     * Needs setupWithMagazine first, since it reads the magazine content.
     */
    public void setupLoaders()
    {
        this.loader_manager.setupARLoaderManager(this.magazine.getContent());
    }

    /**
     * Asks the loader manager to hide the loader only for targets whose download was recorded.
     */
    private void hideLoaderForTarget(String target_ID)
    {
        if(this.downloaded_targets.contains(target_ID))
        {
            this.loader_manager.hideLoaderDataForTarget(target_ID);
        }
    }

    /**
     * Recreates the list if dealloc nulled it. Duplicate ids are kept, so a target recorded twice
     * is matched twice by the loops in found and update.
     */
    public void setDownloadCompleteForTarget(String target_ID)
    {
        if(this.downloaded_targets == null)
        {
            this.downloaded_targets = new ArrayList<>();
        }

        this.downloaded_targets.add(target_ID);
    }

    /*-----------------------------------------------------------------------------------------*/

    /**
     * Case AR
     *
     * @field ar_manager
     */

    private void initARManager()
    {
        if(this.ar_manager == null)
        {
            this.ar_manager = new ARManager(this);
        }
    }

    /*-----------------------------------------------------------------------------------------*/

    /**
     * Setup ScenesStatus logic
     * @field current_target_ID
     * @field currentStatusMap
     */

    public void selectSFMFromTarget(String target_ID)
    {
        cleanAll();
        init_status = false;

        this.currentStatusMap.put(target_ID, true);

        this.current_target_ID = target_ID;

        activeScene = this.scenesMap.get(target_ID);

        if(activeScene != null)
        {
            setupStatus();
            setupBehavioursInitJSONFromSFM(activeScene);

            // Only the scene-level behaviours are active until a status is chosen.
            action_manager.setBehavioursFromArray(behavioursArray);

            found(target_ID);
        }

    }

    /**
     * The flag is cleared before release, so the Release update sees false; for 360, video and
     * quiz statuses, updateStatus then opens nothing.
     */
    public void releaseSFMFromTarget(String target_ID)
    {
        currentStatusMap.put(target_ID, false);

        release(target_ID);
    }

    /**
     * The loop runs once per matching entry in downloaded_targets, so a target recorded twice
     * hides its loader twice.
     */
    private void found(String target_ID)
    {
        if (activeScene != null)
        {
            boolean value = currentStatusMap.get(current_target_ID);

            boolean download_complete = false;
            for(String id : downloaded_targets)
            {
                if (activeScene.getTarget().equals(id))
                {
                    hideLoaderForTarget(target_ID);
                    download_complete = true;
                }
            }

            if (download_complete)
            {
                if (value)
                {
                    if (active_Status != null)
                    {
                        if (active_Status.getType().equals("AR"))
                        {
                            if (!init_status)
                            {
                                // Runs once per selection, on the first Found, Update or Change
                                // that reaches this point for an AR status.
                                ar_manager.setupARManager(activeScene);

                                init_status = true;
                            }

                        }

                        updateStatus(Util.TrackerStatusType.Found);
                    }
                }

            }

        }
    }

    private void release(String target_ID)
    {
        // As in update, only the selected target is released, and only once a status was chosen.
        if (activeScene != null && active_Status != null && target_ID.equals(current_target_ID))
        {
            updateStatus(Util.TrackerStatusType.Release);

            Scene scene = scenesMap.get(target_ID);

            if (active_Status.getType().equals("AR"))
            {
                // requireNonNull makes a release for a target absent from scenesMap fail here
                // rather than inside the AR manager.
                ar_manager.releaseARManager(Objects.requireNonNull(scene));
            }

        }
    }

    /*-----------------------------------------------------------------------------------------*/

    /**
     * Preparation before to do an action
     */

    public void update(String target_ID)
    {

        if(!this.current_target_ID.equals(target_ID))
        {
            return;
        }

        if (activeScene != null)
        {
            boolean value = currentStatusMap.get(current_target_ID);

            boolean download_complete = false;
            for(String id : downloaded_targets)
            {
                if (activeScene.getTarget().equals(id))
                {
                    hideLoaderForTarget(target_ID);
                    download_complete = true;
                }
            }

            if (download_complete)
            {
                // As in found, nothing more happens before the first changeStatus sets a status.
                if (value && active_Status != null)
                {
                    if (active_Status.getType().equals("AR"))
                    {
                        if (!init_status)
                        {
                            ar_manager.setupARManager(activeScene);

                            init_status = true;
                        }

                    }

                    updateStatus(Util.TrackerStatusType.Update);
                }

            }

        }
    }

    /*-----------------------------------------------------------------------------------------*/

    private void setupBehavioursJSONFromSFM(Scene s)
    {
        if (activeScene != null)
        {
            behavioursArray = new ArrayList<>();

            ArrayList<Status> sfm = s.getSfm();

            behavioursArray.addAll(s.getBehaviours_for_json());

            for (Status status : sfm)
            {
                switch (status.getType())
                {
                    case "AR":

                        Status.AR_VR status_ar = (Status.AR_VR) status.getData();
                        for(int i = 0; i < status_ar.getBehaviours_for_json().size(); i++)
                        {
                            behavioursArray.add(i, status_ar.getBehaviours_for_json().get(i));
                        }


                        break;
                    case "scene360":
                        Status.Scene360 scena360 = (Status.Scene360) status.getData();

                        for(int i = 0; i < scena360.getBehaviours_for_json().size(); i++)
                        {
                            behavioursArray.add(i, scena360.getBehaviours_for_json().get(i));
                        }

                        break;
                    case "video2D":
                        Status.Video2D video2D = (Status.Video2D) status.getData();

                        for(int i = 0; i < video2D.getBehaviours_for_json().size(); i++)
                        {
                            behavioursArray.add(i, video2D.getBehaviours_for_json().get(i));
                        }

                        break;
                    case "quiz":
                        Status.Quiz quiz = (Status.Quiz) status.getData();

                        for(int i = 0; i < quiz.getBehaviours_for_json().size(); i++)
                        {
                            behavioursArray.add(i, quiz.getBehaviours_for_json().get(i));
                        }

                        break;
                }
            }
        }
    }

    /**
     * Holds only the scene-level behaviours, used right after a target is selected.
     */
    private void setupBehavioursInitJSONFromSFM(Scene s)
    {
        behavioursArray = new ArrayList<>();

        behavioursArray.addAll(s.getBehaviours_for_json());

    }

    /**
     * Replaces the list with the behaviours of one status only. Inserting at 0, 1, 2 into an empty
     * list keeps their order. An unknown type leaves the list empty, and the status must not be
     * null while a scene is active, since its type is read.
     */
    private void setupBehavioursJSONFromStatus(Status status)
    {
        if (activeScene != null)
        {
            behavioursArray = new ArrayList<>();

            switch (status.getType())
            {
                case "AR":
                    Status.AR_VR status_ar = (Status.AR_VR) status.getData();

                    for(int i = 0; i < status_ar.getBehaviours_for_json().size(); i++)
                    {
                        behavioursArray.add(i, status_ar.getBehaviours_for_json().get(i));
                    }

                    break;
                case "scene360":
                    Status.Scene360 scena360 = (Status.Scene360) status.getData();

                    for(int i = 0; i < scena360.getBehaviours_for_json().size(); i++)
                    {
                        behavioursArray.add(i, scena360.getBehaviours_for_json().get(i));
                    }


                    break;
                case "video2D":
                    Status.Video2D video2D = (Status.Video2D) status.getData();

                    for(int i = 0; i < video2D.getBehaviours_for_json().size(); i++)
                    {
                        behavioursArray.add(i, video2D.getBehaviours_for_json().get(i));
                    }


                    break;
                case "quiz":
                    Status.Quiz quiz = (Status.Quiz) status.getData();

                    for(int i = 0; i < quiz.getBehaviours_for_json().size(); i++)
                    {
                        behavioursArray.add(i, quiz.getBehaviours_for_json().get(i));
                    }


                    break;
            }

        }

    }

    /*-----------------------------------------------------------------------------------------*/

    public void changeStatus(String status_id)
    {
        if (this.active_Status != null)
        {
            if (this.active_Status.getType().equals("AR"))
            {
                ar_manager.stopStatus(this.active_Status.getName());
            }

        }

        Status s = this.statusMap.get("status_"+status_id);

        setStatus(s);

        // Reads the field rather than s, so after an unknown id the behaviours of the previous
        // status are loaded again.
        setupBehavioursJSONFromStatus(this.active_Status);

        action_manager.setBehavioursFromArray(behavioursArray);

        boolean value = currentStatusMap.get(current_target_ID);
        boolean download_complete = false;


        if (this.active_Status != null)
        {
            for(String id : downloaded_targets)
            {
                if (activeScene.getTarget().equals(id))
                {
                    download_complete = true;
                }
            }
        }

        if (download_complete)
        {
            if (value)
            {

                if (active_Status != null)
                {
                    if (active_Status.getType().equals("AR"))
                    {
                        if (!init_status)
                        {
                            ar_manager.setupARManager(activeScene);

                            init_status = true;
                        }

                    }

                    updateStatus(Util.TrackerStatusType.Change);
                }
            }

        }

    }

    /**
     * A null status is ignored, so the previous status stays active.
     */
    private void setStatus(Status status)
    {
        if(status != null)
        {
            this.active_Status = status;
        }
    }

    public Status getActiveStatus()
    {
        return this.active_Status;
    }

    public Status getStatusFromID(String id)
    {
        return this.statusMap.get("status_"+id);
    }

    /**
     * Found also records the magazine product id and the status name and type as crash keys. The
     * Found, Update and Change kinds start content only while the target is tracked. Release ends
     * content only for AR statuses; for the other types the flag is already false when release
     * runs, so nothing is opened.
     */
    private void updateStatus(Util.TrackerStatusType status)
    {
        if (status == Util.TrackerStatusType.Found)
        {
            experience_counter++;

            FirebaseCrashlytics.getInstance().setCustomKey("experience_counter", experience_counter);
            FirebaseCrashlytics.getInstance().setCustomKey("last_magazine_ID", magazine.getMetadata().getProduct_id());
            FirebaseCrashlytics.getInstance().setCustomKey("last_scene_name", active_Status.getName());
            FirebaseCrashlytics.getInstance().setCustomKey("last_scene_type", active_Status.getType());
        }

        boolean value = currentStatusMap.get(current_target_ID);

        switch (this.active_Status.getType())
        {
            case "AR":
                if (status == Util.TrackerStatusType.Found || status == Util.TrackerStatusType.Update || status == Util.TrackerStatusType.Change)
                {
                    if (value)
                    {
                        // The on_start event reaches the action manager before the AR manager
                        // starts the status.
                        actionSceneBeginForScene("_application_", active_Status.getName());

                        ar_manager.startStatus(active_Status.getName());

                        analytics_manager.countAR(active_Status.getName());

                    }
                }
                else if(status == Util.TrackerStatusType.Release)
                {
                    if(active_Status != null)
                    {
                        actionSceneEndForScene(active_Status.getName());

                        ar_manager.stopStatus(active_Status.getName());
                    }

                }

                break;
            case "scene360":
                if (value)
                {
                    actionSceneBeginForScene("_360_", active_Status.getName());

                    // The behaviours go to the panorama view as JSON strings, converted from the
                    // list loaded for this status.
                    magazineActivity.openPanoramaView(active_Status, this.assetsMap, convertBehavioursArrayFromJsonToString(this.behavioursArray));

                    analytics_manager.count360(active_Status.getName());

                }

                break;
            case "video2D":
                if (value)
                {
                    Status.Video2D video2D = (Status.Video2D) active_Status.getData();
                    // The video id is the target of the first action of the first behaviour, so a
                    // video2D status needs at least one behaviour with at least one action.
                    String media_id = video2D.getBehaviours().get(0).getActions().get(0).getTarget();

                    magazineActivity.openVideoView(media_id, 0.0);

                    analytics_manager.count2DVideo(active_Status.getName());

                }

                break;
            case "quiz":
                if (value)
                {
                    actionSceneBeginForScene("_quiz_", active_Status.getName());

                    Status.Quiz quiz = (Status.Quiz) active_Status.getData();
                    // Found the same way as the video id, then used as a key into assetsMap; the
                    // asset passed on is null if no asset has that name.
                    String media_id = quiz.getBehaviours().get(0).getActions().get(0).getTarget();
                    Asset asset = assetsMap.get(media_id);

                    magazineActivity.openHTMLView(asset);

                    analytics_manager.countHTML5(active_Status.getName());
                }

                break;
        }

    }


    /**
     * return the list of string from json's list
     */

    private ArrayList<String> convertBehavioursArrayFromJsonToString(ArrayList<JSONObject> array)
    {
        ArrayList<String> temp = new ArrayList<>();

        for(JSONObject json : array)
        {
            temp.add(json.toString());
        }

        return temp;
    }

    /**
     * Each string that fails to parse is logged and skipped, so the result can be shorter than the
     * input. Example: three strings with one malformed one give two objects.
     */
    public ArrayList<JSONObject> convertBehavioursArrayFromStringToJson(ArrayList<String> array)
    {
        ArrayList<JSONObject> temp = new ArrayList<>();

        for(String json : array)
        {
            try
            {
                temp.add(new JSONObject(json));
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        return temp;
    }

    public HashMap<String, Asset> getAssetsMap()
    {
        return assetsMap;
    }

    /**
     *
     * custom action on scene begins|ends
     *
     * @param source
     * @param name
     */

    private void actionSceneBeginForScene(String source, String name)
    {
        JSONObject json = new JSONObject();
        JSONObject parameters = new JSONObject();

        try
        {
            json.put("name", "on_start");
            json.put("source", source);

            if(name == null)
            {
                name = "_anonymous_";
            }

            parameters.put("name", name);
            json.put("parameters", parameters);

        } catch (JSONException e)
        {
            e.printStackTrace();
        }

        ARMediaEvent event = new ARMediaEvent(json);

        if(action_manager != null)
        {
            action_manager.handle(event);
        }
    }

    /**
     * Same event shape as actionSceneBeginForScene, but named on_end with the fixed source
     * "_application_".
     */
    private void actionSceneEndForScene(String name)
    {
        JSONObject json = new JSONObject();
        JSONObject parameters = new JSONObject();

        try
        {
            json.put("name", "on_end");
            json.put("source", "_application_");

            if(name == null)
            {
                name = "_anonymous_";
            }

            parameters.put("name",name);
            json.put("parameters", parameters);

        } catch (JSONException e)
        {
            e.printStackTrace();
        }

        ARMediaEvent event = new ARMediaEvent(json);

        if(action_manager != null)
        {
            action_manager.handle(event);
        }
    }

    public ARMediaActionsManager getActionManager() {
        return action_manager;
    }

    public boolean isInitStatus() {
        return init_status;
    }

    /**
     * Clearing this makes the next Found, Update or Change for an AR status run setupARManager
     * again.
     */
    public void setInitStatus(boolean init_status) {
        this.init_status = init_status;
    }

    public String getExperienceID()
    {
        return this.current_target_ID;
    }

    /**
     * Needs an active status, as set by changeStatus.
     */
    public String getSceneID()
    {
        return this.active_Status.getName();
    }

    /**
     * Delegates to the magazine activity, which must be set.
     */
    public String getSelectedMagazineID()
    {
        return magazineActivity.getSelectedMagazineID();
    }

    /**
     * Counts one shown AR component against the active status and current target. Component types
     * other than the four listed are not counted, and an active status is required.
     */
    void onShowEvent(String componentName, String componentType) {

        switch (componentType)
        {
            case "ARMovie": this.analytics_manager.countShowARMovie(componentName, this.active_Status.getName(), this.current_target_ID);
                break;
            case "ARImage": this.analytics_manager.countShowARImage(componentName, this.active_Status.getName(), this.current_target_ID);
                break;
            case "ARButton": this.analytics_manager.countShowARButton(componentName, this.active_Status.getName(), this.current_target_ID);
                break;
            case "ARModel": this.analytics_manager.countShowARModel(componentName, this.active_Status.getName(), this.current_target_ID);
                break;
        }

    }

    public LinkedList<String> getExperienceList() {
        return experience_list;
    }

    /**
     * Exact string match against the recorded download ids.
     */
    public boolean isDownloadCompleteForTarget(String target_id)
    {
        return downloaded_targets.contains(target_id);
    }

}
