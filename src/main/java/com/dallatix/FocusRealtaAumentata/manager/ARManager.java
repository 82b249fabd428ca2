/*
 * Builds and tears down the AR scene graph for one marker. Under each keyframe object named after
 * the marker it hangs an "_sfm" root, under that one hidden node per "AR" status, and under each
 * status a plain and a gestures sub-node that hold one transform node per transform with its
 * model. setupARManager must run before startStatus and stopStatus, which show or hide a status
 * node, bind gestures and register models with the action manager; releaseARManager undoes setup
 * when given the same Scene. Models are made once per asset name from files in the media cache and
 * kept in ar_models, with their kind in ar_models_type, which removeStatus uses to destroy them.
 * Whichever of the two activities is set decides where keyframe objects, gestures and executers
 * come from.
 */
package com.dallatix.FocusRealtaAumentata.manager;

import com.dallatix.FocusRealtaAumentata.Location.LocationActivity;
import com.dallatix.FocusRealtaAumentata.MagazineActivity;
import com.dallatix.FocusRealtaAumentata.action.executer.CustomExecuter;
import com.dallatix.FocusRealtaAumentata.action.source.ARMovieCustom;
import com.dallatix.FocusRealtaAumentata.bean.Asset;
import com.dallatix.FocusRealtaAumentata.bean.Scene;
import com.dallatix.FocusRealtaAumentata.bean.Status;
import com.dallatix.FocusRealtaAumentata.bean.Transform;
import com.dallatix.FocusRealtaAumentata.cache.ARMediaCacheManager;
import com.dallatix.FocusRealtaAumentata.cache.AssetCacheEntry;
import com.cydarix.armediametasdk.rendering.core.ARButton;
import com.cydarix.armediametasdk.rendering.core.ARImage;
import com.cydarix.armediametasdk.rendering.core.ARModel;
import com.cydarix.armediametasdk.rendering.core.ARObject;
import com.cydarix.armediametasdk.rendering.core.ARText;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;
import java.util.Vector;

import org.json.JSONException;

class ARManager {
	/**
	 * Kind recorded per model in ar_models_type so removeStatus can cast a model to its class
	 * before destroying it; the create methods record ARModelType, ARImageType, ARMovieType and
	 * ARButtonType.
	 */
	@SuppressWarnings("unused")
	private enum ARType {
		ARObjectType,
		ARModelType,
		ARImageType,
		ARMovieType,
		ARButtonType,
		ARTextType
	}

    private ExperienceManager experienceManager;
    /**
     * Activities copied from the ExperienceManager at construction; code below calls whichever is
     * non-null, and where both are set the location activity's keyframe objects and executers win
     * because it is checked second.
     */
    private MagazineActivity magazineActivity;
    private LocationActivity locationActivity;

	/* SFM */
	private ARObject sfm_object;
	/**
	 * Maps a model's asset name to the sub-status node (plain or gestures) its transform was
	 * attached under, so removeStatus can reach it; a model used by several transforms keeps only
	 * the last one's node.
	 */
	private HashMap<String, ARObject> object_subStatus;

    private HashMap<String, ArrayList<ARObject>> transforms;
    /**
     * Non-interactive transform nodes keyed "sub_<status>", and on the next line interactive ones
     * keyed "sub_<status>_gestures"; removeStatus returns early when either key is missing, and
     * startStatus reads the gestures list to decide gesture binding.
     */
    private HashMap<String, ArrayList<ARObject>> sub_status_transforms;
    private HashMap<String, ArrayList<ARObject>> sub_status_transforms_gestures;

    /**
     * Group node per "AR" status name, child of sfm_object; startStatus and stopStatus toggle its
     * enabled and visible flags.
     */
    private HashMap<String, ARObject> scene_status;
    /**
     * Renderable per asset name, made at most once by the create methods and shared by every
     * transform naming that asset; no entry means the asset file was not in the cache or its type
     * has no create method.
     */
    private HashMap<String, ARObject> ar_models;
	private HashMap<String, ARType> ar_models_type;

    
    /**
     * The activities are read from the manager only here, so one set on the ExperienceManager
     * later is not seen.
     */
    ARManager(ExperienceManager em) {
        experienceManager = em;
        magazineActivity = this.experienceManager.magazineActivity;
        locationActivity = this.experienceManager.locationActivity;
    }
    
    /**
     * Clears the maps through cleanupARManager, then drops the manager and magazine references; it
     * detaches nothing from the scene graph, which is what releaseARManager does.
     */
    private void dealloc() {
    	cleanupARManager();
    	experienceManager = null;
        magazineActivity = null;
    }

    /**
     * Rebuilds every map from scratch, creates the "_sfm" root for scene.getTarget() and one node
     * tree per "AR" status. Only when the current root was made for this same target is the old
     * graph released first; otherwise the old maps are replaced without detaching anything.
     */
    void setupARManager(final Scene scene) {
    	/* Check sfm object */
		if (sfm_object != null && sfm_object.getName().equals(scene.getTarget() + "_sfm")) {
			/* Full release of the marker data if the sfm object belongs to the same marker */
			releaseARManager(scene);
			ar_models = new HashMap<>();
			ar_models_type = new HashMap<>();
			transforms = new HashMap<>();
			sub_status_transforms = new HashMap<>();
			sub_status_transforms_gestures = new HashMap<>();
			object_subStatus = new HashMap<>();
			scene_status = new HashMap<>();
			// The root must exist before setupAllStatus, since createStatusData attaches each
			// status node to sfm_object.
			createSceneData(scene.getTarget());
			setupAllStatus(scene.getSfm());
		}
		else {
			ar_models = new HashMap<>();
			ar_models_type = new HashMap<>();
			transforms = new HashMap<>();
			sub_status_transforms = new HashMap<>();
			sub_status_transforms_gestures = new HashMap<>();
			object_subStatus = new HashMap<>();
			scene_status = new HashMap<>();
			createSceneData(scene.getTarget());
			setupAllStatus(scene.getSfm());
		}
    }
    
    //#pragma mark - Status release
    void releaseARManager(final Scene scene) {
		// Statuses go first and the root is detached next, while the maps are still filled;
		// cleanupARManager clears them last because removeStatus and destroyStatusData read them.
		removeAllStatus(scene.getSfm());
    	destroySceneData(scene.getTarget());
    	cleanupARManager();
    }
    
    /**
     * Clears and drops every map and the root reference without destroying any object. Afterwards
     * startStatus throws on the null maps until setupARManager runs again.
     */
    private void cleanupARManager() {
    	sfm_object = null;
    	if (sub_status_transforms != null) {sub_status_transforms.clear();}
		sub_status_transforms = null;
		if (sub_status_transforms_gestures != null) {sub_status_transforms_gestures.clear();}
		sub_status_transforms_gestures = null;
    	if (object_subStatus != null) {object_subStatus.clear();}
    	object_subStatus = null;
    	if (scene_status != null) {scene_status.clear();}
    	scene_status = null;
    	if (ar_models != null) {ar_models.clear();}
    	ar_models = null;
		if (ar_models_type != null) {ar_models_type.clear();}
		ar_models_type = null;
		if (transforms != null) {transforms.clear();}
		transforms = null;
    }
    
    private void createSceneData(String marker_name) {
		sfm_object = new ARObject(true);
        sfm_object.setName(marker_name + "_sfm");
        sfm_object.setEnabled(true);
		// The location activity's list replaces the magazine one when both exist; with neither,
		// requireNonNull throws NullPointerException.
		Vector<ARObject> objects = magazineActivity != null ? magazineActivity.getObjectsForKeyframe(marker_name) : null;
		objects = locationActivity != null ? locationActivity.getObjectsForKeyframe(marker_name) : objects;
        for(ARObject object : Objects.requireNonNull(objects)) {
        	// Every keyframe object whose name equals the marker exactly gets the root as a child,
        	// so several matches each get it.
        	if(object.getName().equals(marker_name)) {
                object.addChild(sfm_object);
			}
		}
    }
    
    /**
     * Mirror of createSceneData: detaches the current root from the same keyframe objects, so it
     * must run before cleanupARManager nulls sfm_object.
     */
    private void destroySceneData(String marker_name) {
		Vector<ARObject> objects = magazineActivity != null ? magazineActivity.getObjectsForKeyframe(marker_name) : null;
		objects = locationActivity != null ? locationActivity.getObjectsForKeyframe(marker_name) : objects;
        for(ARObject object : Objects.requireNonNull(objects)) {
        	if(object.getName().equals(marker_name)) {
                object.removeChild(sfm_object);
			}
		}
	}
    
    /**
     * Status nodes start disabled and hidden, so nothing of a status shows until startStatus
     * enables it.
     */
    private void createStatusData(String name) {
        ARObject status_object = new ARObject(true);
        status_object.setName(name);
        status_object.setEnabled(false);
        status_object.setVisible(false);
        scene_status.put(name, status_object);
		sfm_object.addChild(status_object);
    }
    
    /**
     * Destroys the node but leaves its entry in scene_status; cleanupARManager clears the map
     * afterwards.
     */
    private void destroyStatusData(String name) {
    	if (scene_status != null) {
    		ARObject status_object = scene_status.get(name);
    		if (status_object != null) {
    			status_object.destroy();
			}
		}
    }
	
	/**
	 * Only statuses typed "AR" get nodes, built in list order; a list of three typed "AR",
	 * something else, "AR" builds two status trees.
	 */
	private void setupAllStatus(final ArrayList<Status> statuses) {
		for (Status status : statuses) {
			if (status.getType().equals("AR")) {
				createStatusData(status.getName());
				setupStatus(status);
			}
		}
	}

	/**
	 * Children and models of each status are removed before its status node is destroyed.
	 */
	private void removeAllStatus(final ArrayList<Status> statuses) {
		for (Status status : statuses) {
			if (status.getType().equals("AR")) {
				removeStatus(status);
				destroyStatusData(status.getName());
			}
		}
	}
	
	/**
	 * Builds the tree for one status: registers executers for audio and movie assets, creates each
	 * transform's model, wraps it in a transform node and hangs it under the plain or gestures
	 * sub-node. The data must be Status.AR_VR or the cast throws ClassCastException, and
	 * createStatusData must have run first for status_object.
	 */
	private void setupStatus(final Status status) {
		if (status == null) {
			return;
		}

		ArrayList<ARObject> transforms_subStatus = new ArrayList<>();
		ArrayList<ARObject> transforms_subStatus_gestures = new ArrayList<>();

		Status.AR_VR data = (Status.AR_VR) status.getData();
		ARObject status_object = scene_status.get(status.getName());
		// Both sub-nodes are made on every call but only attached to status_object once a
		// transform of their kind appears, so a status without interactive transforms has no
		// gestures node in its tree.
		ARObject sub_gestures_status_object = new ARObject(true);
		sub_gestures_status_object.setName("sub_" + status.getName() + "_gestures");
		sub_gestures_status_object.setEnabled(true);
		ARObject sub_status_object = new ARObject(true);
		sub_status_object.setName("sub_" + status.getName());
		sub_status_object.setEnabled(true);

		// Every "audio" or "ARMovie" asset in the whole map gets a CustomExecuter named after it,
		// not only those used by this status, and this runs again for each status set up.
		for(String key : experienceManager.getAssetsMap().keySet()) {
			Asset asset = experienceManager.getAssetsMap().get(key);
			// With neither activity set the executer handed to the action manager is null.
			if(Objects.requireNonNull(asset).getType().equals("audio")) {
				CustomExecuter executer = null;
				if (magazineActivity != null) {
					executer = new CustomExecuter(asset.getName(), magazineActivity);
				}
				if (locationActivity != null) {
					executer = new CustomExecuter(asset.getName(), locationActivity);
				}
				experienceManager.getActionManager().addActionExecuter(executer);
			}
			if(asset.getType().equals("ARMovie")) {
				CustomExecuter executer = null;
				if (magazineActivity != null) {
					executer = new CustomExecuter(asset.getName(), magazineActivity);
				}
				if (locationActivity != null) {
					executer = new CustomExecuter(asset.getName(), locationActivity);
				}
				experienceManager.getActionManager().addActionExecuter(executer);
			}
		}

		boolean hasInteractiveObject = false;
		/* │-┐Transforms setup
		   │ └┐iterate transforms
		   │  └Identifica la scelta (model - button) */
		for (Transform transform : data.getTransforms()) {
			// The transform's model name is the key into the assets map; an unknown name makes
			// requireNonNull below throw.
			String assetName = transform.getModel().getName();
			Asset asset = experienceManager.getAssetsMap().get(assetName);

			// Asset type picks the class: "ARObject" gives an ARModel, while "ARImage", "ARButton"
			// and "ARVideo" get their own; other types create nothing. A JSONException is printed
			// and the transform is still built, with a null model_object.
			if(Objects.requireNonNull(asset).getType().equals("ARObject")) {
				try {
					createModel(asset);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			else if(asset.getType().equals("ARImage")) {
				try {
					createImage(asset);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			if(asset.getType().equals("ARButton")) {
				try {
					createButton(asset);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (asset.getType().equals("ARVideo")) {
				try {
					createVideo(asset);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// Each transform's asset also gets a CustomExecuter, whatever its type.
			CustomExecuter executer = null;
			if (magazineActivity != null) {
				executer = new CustomExecuter(asset.getName(), magazineActivity);
			}
			if (locationActivity != null) {
				executer = new CustomExecuter(asset.getName(), locationActivity);
			}
			experienceManager.getActionManager().addActionExecuter(executer);

			// Named by transform id so removeStatus can find the node again by id.
			ARObject transform_object = new ARObject(true);
			transform_object.setBillboard(transform.getModel().is_billboard());
			// Null when the file was absent or the type has no create method; it is still passed
			// to addChild below.
			ARObject model_object = ar_models.get(transform.getModel().getName());
			transform_object.setName(transform.getId());
			transform_object.setBillboard(transform.getModel().is_billboard());
			transform_object.setRotation(transform.getRotation());
			transform_object.setTranslation(transform.getTranslation());
			transform_object.setScale(transform.getScale());
			if(model_object != null) {
				model_object.setBillboard(transform.getModel().is_billboard());
			}

			/* │ ┌o------------------------------------------------------------------------------------------------------o */
			if(transform.getModel().is_interactive()) {
				/* QUI SUB STATUS GESTURES */
				Objects.requireNonNull(status_object).addChild(sub_gestures_status_object);
				// Interactive transforms go under the gestures node, whose parent status_object
				// later gets the gesture binding; a status name without a node makes
				// requireNonNull above throw.
				sub_gestures_status_object.addChild(transform_object);
				transform_object.addChild(model_object);
				transforms_subStatus_gestures.add(transform_object);

				// Keyed by model name, so removeStatus reaches the sub-node through the model
				// rather than the transform.
				object_subStatus.put(transform.getModel().getName(), sub_gestures_status_object);
				hasInteractiveObject = true;
			}
			else {
				/* QUI SUB STATUS */
				Objects.requireNonNull(status_object).addChild(sub_status_object);
				// Non-interactive transforms go under the plain sub-node.
				sub_status_object.addChild(transform_object);
				transform_object.addChild(model_object);
				transforms_subStatus.add(transform_object);

				object_subStatus.put(transform.getModel().getName(), sub_status_object);
			}
			/* │ └o------------------------------------------------------------------------------------------------------o */
		}

		// The maps may be null if cleanupARManager ran without a later setup; recreating them
		// keeps the puts below working.
		if(sub_status_transforms == null) {
			sub_status_transforms = new HashMap<>();
		}
		if(sub_status_transforms_gestures == null) {
			sub_status_transforms_gestures = new HashMap<>();
		}
		// Lists are stored even when empty; startStatus reads the gestures entry of every status
		// it starts.
		sub_status_transforms.put("sub_" + status.getName(), transforms_subStatus);
		sub_status_transforms_gestures.put("sub_" + status.getName() + "_gestures", transforms_subStatus_gestures);

		// Gestures are bound to the whole status node only when at least one transform is
		// interactive; otherwise the binding is cleared with null.
		if(hasInteractiveObject) {
			if (magazineActivity != null) {
				magazineActivity.setupGesturesFor(status_object);
			}
			if (locationActivity != null) {
				locationActivity.setupGesturesFor(status_object);
			}
		}
		else {
			if (magazineActivity != null) {
				magazineActivity.setupGesturesFor(null);
			}
			if (locationActivity != null) {
				locationActivity.setupGesturesFor(null);
			}
		}
	}
	
	/**
	 * Undoes setupStatus for one status in two passes, non-interactive transforms first, then
	 * interactive ones. It needs the same Status data as at setup, since transforms are matched by
	 * id and models by name, and returns quietly when the lists were never stored.
	 */
	private void removeStatus(final Status status) {
        if (status == null || sub_status_transforms == null || sub_status_transforms_gestures == null) {
            return;
        }

        ArrayList<ARObject> transforms_subStatus = sub_status_transforms.get("sub_" + status.getName());
        if(transforms_subStatus == null) {
            return;
        }
        ArrayList<ARObject> transforms_subStatus_gestures = sub_status_transforms_gestures.get("sub_" + status.getName() + "_gestures");
        if(transforms_subStatus_gestures == null) {
        	return;
		}

        Status.AR_VR data = (Status.AR_VR) status.getData();
        ARObject status_object = scene_status.get(status.getName());

		/* Remove the Non Interactive Transforms */
        for (Transform transform : data.getTransforms()) {
    		if (!transform.getModel().is_interactive()) {
            	ARObject tr_object = null;
            	// Linear search by transform id: if several nodes share an id the last one wins,
            	// and with no match tr_object stays null, so removing it from the list changes
            	// nothing.
            	for (ARObject object : transforms_subStatus) {
                	if(object.getName().equals(transform.getId())) {
						tr_object = object;
                	}
            	}
            	ARObject model = ar_models.get(transform.getModel().getName());
            	// All teardown is skipped when any of the three is missing, as when the model file
            	// was never downloaded.
            	if(status_object != null && model != null && tr_object != null) {
            		ARObject sub_status_object = object_subStatus.get(transform.getModel().getName());
            		tr_object.removeChild(model);
					// This transform is detached from the sub-status object, which is destroyed once
					// it has no children left; other transforms sharing it stay in place.
					Objects.requireNonNull(sub_status_object).removeChild(tr_object);
					if (sub_status_object.getAllChildren().size() == 0) {
						sub_status_object.destroy();
					}
            		// The sub-node is removed from status_object only while the status still has
            		// children; status_object itself is destroyed later by destroyStatusData.
            		if (status_object.getAllChildren().size() != 0) {
                		status_object.removeChild(sub_status_object);
            		}
            		tr_object.destroy();
            		// The recorded kind picks the cast before destroy; a model with no recorded
            		// kind makes requireNonNull throw.
            		switch (Objects.requireNonNull(ar_models_type.get(model.getName()))) {
						case ARModelType: {
							((ARModel) model).destroy();
							break;
						}
						case ARImageType: {
							((ARImage) model).destroy();
							break;
						}
						case ARMovieType: {
							((ARMovieCustom) model).destroy();
							break;
						}
						case ARButtonType: {
							((ARButton) model).destroy();
							break;
						}
						case ARTextType: {
							((ARText) model).destroy();
							break;
						}
                		case ARObjectType: {
							model.destroy();
                			break;
						}
					}
				}
            	transforms_subStatus.remove(tr_object);
    		}
        }

        // The plain list's key is dropped once its transforms are gone, so a second call returns
        // at the first lookup.
        sub_status_transforms.remove("sub_" + status.getName());
		/* Remove the Interactive Transforms */
		for (Transform transform : data.getTransforms()) {
			if (transform.getModel().is_interactive()) {
				ARObject tr_object = null;
				for (ARObject object : transforms_subStatus_gestures) {
					if(object.getName().equals(transform.getId())) {
						tr_object = object;
					}
				}
				ARObject model = ar_models.get(transform.getModel().getName());
				if (status_object != null && model != null && tr_object != null) {
					ARObject sub_status_object = object_subStatus.get(transform.getModel().getName());
					// Unlike the first pass, the sub-node is destroyed only if already empty;
					// otherwise just this transform is detached from it.
					if (Objects.requireNonNull(sub_status_object).getAllChildren().size() == 0) {
						sub_status_object.destroy();
					} else {
						sub_status_object.removeChild(tr_object);
					}
					if (status_object.getAllChildren().size() != 0) {
						status_object.removeChild(sub_status_object);
					}
					tr_object.destroy();
					// Interactive models are destroyed directly, without the cast by kind.
					model.destroy();
				}
				transforms_subStatus_gestures.remove(tr_object);
			}
		}

		sub_status_transforms_gestures.remove("sub_" + status.getName() + "_gestures");
    }
    
    /**
     * Needs setupARManager for this scene and a status with this name, or the lookups throw. Shows
     * the call-to-action now and asks for it hidden after 5000, enables and shows the status node,
     * then enables every model in ar_models, not only this status's.
     */
    void startStatus(final String name) {
		showCall2Action();
		hideCall2Action(5000);

		activeModelGroup(name);
		// setupStatus binds gestures for each status in turn, so the last one set up would keep
		// them: the started status binds its own object again, or none without interactive transforms.
		ARObject gestures_object = sub_status_transforms_gestures.get("sub_" + name + "_gestures").isEmpty() ? null : scene_status.get(name);
		if (magazineActivity != null) {
			magazineActivity.setupGesturesFor(gestures_object);
		}
		if (locationActivity != null) {
			locationActivity.setupGesturesFor(gestures_object);
		}
		// Models were already registered with the action manager when created, so these adds
		// repeat that registration for each model.
		for (String s : ar_models.keySet()) {
			ar_models.get(s).setEnabled(true);
			experienceManager.getActionManager().addEventSource(ar_models.get(s));
			experienceManager.getActionManager().addActionExecuter(ar_models.get(s));
		}
    }
    
    /**
     * Tolerates null maps after cleanup, since deactiveModelGroup and the ar_models check both
     * handle them. Models are removed from the action manager only when listed there.
     */
    void stopStatus(final String name) {
		hideCall2Action(0);

		deactiveModelGroup(name);

        if (ar_models != null) {
            for (String s : ar_models.keySet()) {
                if (experienceManager.getActionManager().getEventSources().contains(ar_models.get(s))) {
                    experienceManager.getActionManager().removeEventSource(ar_models.get(s));
                }
                if (experienceManager.getActionManager().getActionExecuters().contains(ar_models.get(s))) {
                    experienceManager.getActionManager().removeActionExecuter(ar_models.get(s));
                }
            }
        }
    }
    
    /**
     * Throws NullPointerException for a status name that has no node.
     */
    private void activeModelGroup(final String name) {
		/* Group */
        ARObject status_object = scene_status.get(name);
        Objects.requireNonNull(status_object).setEnabled(true);
		status_object.setVisible(true);
    }
    
    /**
     * Unlike activeModelGroup, unknown names and null maps are ignored.
     */
    private void deactiveModelGroup(final String name) {
    	if (scene_status != null) {
			ARObject status_object = scene_status.get(name);
	        if (status_object != null) {
				status_object.setEnabled(false);
				status_object.setVisible(false);
	        }
    	}
    }

    private void dump() {
    }

    /**
     * Resolves the package as <assets>/<package id>/<package data>; if that file is absent it
     * returns with nothing stored, so the transform gets a null model. Otherwise it makes the
     * ARModel once per asset name, records it with its kind, registers it as event source and
     * executer, and reports it through onShowEvent with the "data" value.
     */
    private void createModel(final Asset asset) throws JSONException {
		// requireNonNull throws if the data has no "data_package_ref"; a JSONException from
		// getString goes up to setupStatus.
		AssetCacheEntry cacheEntry = ARMediaCacheManager.getInstance().readCacheForEntryWithKey(Objects.requireNonNull(asset.getData().get("data_package_ref")).getString("data_value"));
		String package_path = ARMediaCacheManager.getInstance().getSelectedMagazineAssetsPath() + File.separator + cacheEntry.getPackage_id() + File.separator + cacheEntry.getPackage_data();

		/* check if dnloaded */
		File file = new File(package_path);
		if (!file.exists()) {
			return;
		}

		/* create if not exists */
		if (ar_models.get(asset.getName()) == null) {
			ARModel model = new ARModel(package_path);
			model.setName(asset.getName());

			ar_models.put(asset.getName(),model);
			ar_models_type.put(asset.getName(), ARType.ARModelType);

			experienceManager.getActionManager().addEventSource(model);
			experienceManager.getActionManager().addActionExecuter(model);

			model.setEnabled(true);
			model.setVisible(false);
			try {
				// Only this lookup is caught, so a missing "data" entry leaves the stored model in
				// place.
				experienceManager.onShowEvent(Objects.requireNonNull(asset.getData().get("data")).getString("data_value"), "ARModel");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Same flow as createModel, plus a size from "data_width" and "data_height"; these go through
	 * Float.parseFloat, so a non-numeric value throws NumberFormatException, which setupStatus
	 * does not catch.
	 */
	private void createVideo(final Asset asset) throws JSONException {
		AssetCacheEntry cacheEntry = ARMediaCacheManager.getInstance().readCacheForEntryWithKey(Objects.requireNonNull(asset.getData().get("data_package_ref")).getString("data_value"));
		String package_path = ARMediaCacheManager.getInstance().getSelectedMagazineAssetsPath() + File.separator + cacheEntry.getPackage_id() + File.separator + cacheEntry.getPackage_data();

		/* check if dnloaded */
		File file = new File(package_path);
		if (!file.exists()) {
			return;
		}

		/* create if not exists */
		if (ar_models.get(asset.getName()) == null) {
			float w = Float.parseFloat(Objects.requireNonNull(asset.getData().get("data_width")).getString("data_value"));
			float h = Float.parseFloat(Objects.requireNonNull(asset.getData().get("data_height")).getString("data_value"));

			ARMovieCustom video = null;
			// Subtype "alpha" uses the five-argument alpha variant. Any other subtype, or none,
			// uses the plain movie.
			if (asset.getSubtype() != null && asset.getSubtype().equals("alpha")) {
				video = new ARMovieCustom(package_path, w, h, false, true);
			} else {
				video = new ARMovieCustom(package_path, w, h);
			}
			if (magazineActivity != null) {
				// Only the magazine activity is handed to the movie; with the location activity
				// alone it gets none.
				Objects.requireNonNull(video).setActivity(magazineActivity);
			}
			video.setName(asset.getName());

			if (ar_models == null) {
				ar_models = new HashMap<>();
			}
			if (ar_models_type == null) {
				ar_models_type = new HashMap<>();
			}

			ar_models.put(asset.getName(),video);
			ar_models_type.put(asset.getName(), ARType.ARMovieType);

			experienceManager.getActionManager().addEventSource(video);
			experienceManager.getActionManager().addActionExecuter(video);

			video.setEnabled(true);
			video.setVisible(false);
			// Movies are set not to loop.
			video.setLoop(false);
			try {
				experienceManager.onShowEvent(Objects.requireNonNull(asset.getData().get("data")).getString("data_value"), "ARMovie");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Needs both the enabled and pressed images on disk; if either is missing no button is made.
	 * Its size comes from the enabled image, and onShowEvent gets the asset name rather than a
	 * "data" value.
	 */
	private void createButton(final Asset asset) throws JSONException {
		AssetCacheEntry cacheEntry_enabled = ARMediaCacheManager.getInstance().readCacheForEntryWithKey(Objects.requireNonNull(asset.getData().get("data_enabled_image_package_ref")).getString("data_value"));
		// As for the other assets, the file is <assets>/<package id>/<package data>. For example
		// "/a", "12" and "b.png" give "/a/12/b.png".
		String package_path_enabled = ARMediaCacheManager.getInstance().getSelectedMagazineAssetsPath() + File.separator + cacheEntry_enabled.getPackage_id() + File.separator + cacheEntry_enabled.getPackage_data();

		AssetCacheEntry cacheEntry_pressed = ARMediaCacheManager.getInstance().readCacheForEntryWithKey(Objects.requireNonNull(asset.getData().get("data_pressed_image_package_ref")).getString("data_value"));
		String package_path_pressed = ARMediaCacheManager.getInstance().getSelectedMagazineAssetsPath() + File.separator + cacheEntry_pressed.getPackage_id() + File.separator + cacheEntry_pressed.getPackage_data();

		/* check if dnloaded */
        File file_enabled = new File(package_path_enabled);

        File file_pressed = new File(package_path_pressed);

        if (!file_enabled.exists() || !file_pressed.exists()) {
            return;
        }

        /* create if not exists */
        if (ar_models.get(asset.getName()) == null) {
            float w = Float.parseFloat(Objects.requireNonNull(asset.getData().get("data_enabled_image_width")).getString("data_value"));
            float h = Float.parseFloat(Objects.requireNonNull(asset.getData().get("data_enabled_image_height")).getString("data_value"));

            ARButton button = new ARButton(package_path_enabled, package_path_pressed, w, h);
            button.setName(asset.getName());

            ar_models.put(asset.getName(),button);
			ar_models_type.put(asset.getName(), ARType.ARButtonType);

            experienceManager.getActionManager().addEventSource(button);
            experienceManager.getActionManager().addActionExecuter(button);

            button.setEnabled(true);
            button.setVisible(false);

			experienceManager.onShowEvent(asset.getName(), "ARButton");
        }
	}

	/**
	 * Like createVideo without the subtype choice: an ARImage of the parsed width and height from
	 * one cached file.
	 */
	private void createImage(final Asset asset) throws JSONException {
		AssetCacheEntry cacheEntry = ARMediaCacheManager.getInstance().readCacheForEntryWithKey(Objects.requireNonNull(asset.getData().get("data_package_ref")).getString("data_value"));
		String package_path = ARMediaCacheManager.getInstance().getSelectedMagazineAssetsPath() + File.separator + cacheEntry.getPackage_id() + File.separator + cacheEntry.getPackage_data();

		/* check if dnloaded */
		File file = new File(package_path);
		if (!file.exists()) {
			return;
		}

		/* create if not exists */
		if (ar_models.get(asset.getName()) == null) {
			float w = Float.parseFloat(Objects.requireNonNull(asset.getData().get("data_width")).getString("data_value"));
			float h = Float.parseFloat(Objects.requireNonNull(asset.getData().get("data_height")).getString("data_value"));

			ARImage image = new ARImage(package_path, w, h);
			image.setName(asset.getName());

			ar_models.put(asset.getName(),image);
			ar_models_type.put(asset.getName(), ARType.ARImageType);

			experienceManager.getActionManager().addEventSource(image);
			experienceManager.getActionManager().addActionExecuter(image);

			image.setEnabled(true);
			image.setVisible(false);
			try {
				experienceManager.onShowEvent(Objects.requireNonNull(asset.getData().get("data")).getString("data_value"), "ARImage");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Reads the active status's c2a asset name; when set, its cached file is shown through the
	 * magazine activity only, with a wait of 0. An asset name missing from the map makes
	 * requireNonNull throw, while a JSONException is printed and nothing is shown.
	 */
	private void showCall2Action() {
		if(experienceManager.getActiveStatus().getC2a() != null) {
			Asset asset = experienceManager.getAssetsMap().get(experienceManager.getActiveStatus().getC2a());
			try {
				AssetCacheEntry cacheEntry = ARMediaCacheManager.getInstance().readCacheForEntryWithKey(Objects.requireNonNull(Objects.requireNonNull(asset).getData().get("data_package_ref")).getString("data_value"));
				String package_path = ARMediaCacheManager.getInstance().getSelectedMagazineAssetsPath() + File.separator + cacheEntry.getPackage_id() + File.separator + cacheEntry.getPackage_data();

				/* check if dnloaded */
				File file = new File(package_path);
				if(file.exists()) {
					if (magazineActivity != null) {
						magazineActivity.setC2a(package_path);
						magazineActivity.showC2a(true, 0);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Only the magazine activity hides the call-to-action; startStatus passes 5000 as the wait and
	 * stopStatus 0.
	 */
	private void hideCall2Action(long wait) {
        if (magazineActivity != null) {
            magazineActivity.showC2a(false, wait);
        }
	}
}
