/*
 * Builds and tears down, for each scene target of a Content, a three-level AR object tree: a
 * target root attached to the active activity, a loader child under it, and an animated spinner
 * image under the loader. setupARLoaderManager must run before releaseARLoaderManager or
 * hideLoaderDataForTarget. Within setup each target is created before its loader, and the loader
 * before its image, because each step looks up the previous map entry by target name. The
 * collections are keyed by target name and shared by every create, destroy and hide step, and the
 * activities are copied from the ExperienceManager at construction.
 */
package com.dallatix.FocusRealtaAumentata.manager;

import android.app.Activity;

import com.dallatix.FocusRealtaAumentata.Location.LocationActivity;
import com.dallatix.FocusRealtaAumentata.MagazineActivity;
import com.dallatix.FocusRealtaAumentata.bean.Content;
import com.dallatix.FocusRealtaAumentata.bean.Scene;
import com.cydarix.armediametasdk.rendering.core.ARImage;
import com.cydarix.armediametasdk.rendering.core.ARObject;
import com.cydarix.armediametasdk.tracking.ARMediaTrackerUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

public class ARLoaderManager {



    private ExperienceManager      experienceManager;
    private MagazineActivity       magazineActivity;
    private LocationActivity locationActivity;

    /**
     * Target names in the order scenes were set up; a target in two scenes is added twice, while
     * the maps below keep only the last object for that name.
     */
    private ArrayList<String>              list_targets;
    /**
     * Each map is keyed by target name: roots attached to the activity, their loader children, and
     * the spinner images under those loaders.
     */
    private HashMap<String, ARObject>      ar_targets;
    private HashMap<String, ARObject>      ar_loaders;
    private HashMap<String, ARObject>      ar_images;

    ARLoaderManager(ExperienceManager _experienceManager)
    {
        experienceManager                   = _experienceManager;
        magazineActivity                    = experienceManager.magazineActivity;
        locationActivity                    = experienceManager.locationActivity;

        list_targets                        = new ArrayList<String>();
        ar_targets                          = new HashMap<String, ARObject>();
        ar_loaders                          = new HashMap<String, ARObject>();
        ar_images                           = new HashMap<String, ARObject>();
    }

    private void dealloc()
    {
        cleanupARLoaderManager();
    }

    /**
     * Nulls every field, so any create, destroy or hide call after this throws
     * NullPointerException on the collections.
     */
    private void   cleanupARLoaderManager()
    {
        experienceManager                               = null;
        magazineActivity                                = null;
        locationActivity                                = null;
        list_targets                                    = null;
        ar_targets                                      = null;
        ar_loaders                                      = null;
        ar_images                                       = null;
    }

    /**
     * For each scene, records the target name and then builds root, loader and image in that
     * order; the asset extraction inside createImageLoaderData repeats for every scene.
     */
    void setupARLoaderManager(Content _content)
    {
        for(Scene scene : _content.getScenes())
        {
            list_targets.add(scene.getTarget());
            createTargetData(scene.getTarget());
            createLoaderData(scene.getTarget());
            createImageLoaderData(scene.getTarget());
        }

    }

    public void     releaseARLoaderManager(Content _content){
        for(Scene scene : _content.getScenes())
        {
            // remove(Object) drops only the first matching name, so a target set up twice stays
            // listed once.
            list_targets.remove(scene.getTarget());
            destroyTargetData(scene.getTarget());
            destroyLoaderData(scene.getTarget());
            destroyImageLoaderData(scene.getTarget());
        }
    }

    private void   createTargetData(String _target)
    {
        ARObject tmp_object = new ARObject(true);
        tmp_object.setName(_target);
        tmp_object.setEnabled(true);
        tmp_object.setBillboard(false);
        ar_targets.put(_target, tmp_object);

        // Both activities may receive the object; a null activity is simply skipped.
        if (magazineActivity != null)
           magazineActivity.addObjectToKeyframe(tmp_object, _target);

        if (locationActivity != null)
            locationActivity.addObjectToLocationWithName(tmp_object, _target);

    }

    private void   destroyTargetData(String _target)
    {
        ARObject object = ar_targets.get(_target);

        if (magazineActivity != null)
           magazineActivity.removeObjectFromKeyframe(object, _target);

        if (locationActivity != null)
            locationActivity.removeObjectFromLocationWithName(object, _target);

    }

    private ARObject getARObjectFromTarget(String _target)
    {
        return ar_targets.get(_target);
    }

    private void   createLoaderData(String _target)
    {
        ARObject tmp_object = new ARObject(true);
        tmp_object.setName(_target + "_loader");
        tmp_object.setEnabled(true);
        tmp_object.setBillboard(false);
        // Throws NullPointerException if createTargetData has not yet run for this name.
        ar_targets.get(_target).addChild(tmp_object);

        ar_loaders.put(_target, tmp_object);

    }

    private void   destroyLoaderData(String _target)
    {
        ARObject parent = ar_targets.get(_target);
        ARObject child = ar_loaders.get(_target);

        // A missing loader is skipped, but a loader whose target root is missing makes
        // requireNonNull throw.
        if (child != null)
           Objects.requireNonNull(parent).removeChild(child);

        }

    void hideLoaderDataForTarget(String _target)
    {
        ARObject loader = ar_loaders.get(_target);
        if (loader == null)return;

        // Iterates over a copy of the children so that removeChild does not change the list being
        // traversed.
        for (ARObject tmp_ar_object : new ArrayList<>(loader.getAllChildren()))
        {
           tmp_ar_object.setEnabled(false);
           loader.removeChild(tmp_ar_object);
        }

        // The loader itself is disabled after its children, so nothing under it stays visible for
        // this target.
        loader.setEnabled(false);
    }

    /**
     * Returns the magazine activity only when no location activity is set; if both are set the
     * location one is returned, and if neither is set the result is null and createImageLoaderData
     * fails on it.
     */
    private Activity getActivity(){
        if(magazineActivity != null && locationActivity==null)return magazineActivity;
        return locationActivity;
    }

    private void   createImageLoaderData(String _target)
    {
        // Loader images are kept in an images_loader folder under the app's internal files
        // directory, which is created on first use.
        final String loader_image_folder = getActivity().getFilesDir().getAbsolutePath() + File.separator + "images_loader";
        if (!new File(loader_image_folder).exists()) new File(loader_image_folder).mkdirs();

        // Copies the bundled images/loader assets into that folder so the frames can be read by
        // file path.
        ARMediaTrackerUtilities.extractAssetsFolder(loader_image_folder, "images/loader", getActivity().getAssets());

        // Frame paths spinner.png, then spinner2.png up to spinner24.png, 24 in all, in list
        // order.
        ArrayList<String> tmp_list = new ArrayList<String>()
        {{
            add(loader_image_folder + File.separator + "spinner" + ".png");
            add(loader_image_folder + File.separator + "spinner2" + ".png");
            add(loader_image_folder + File.separator + "spinner3" + ".png");
            add(loader_image_folder + File.separator + "spinner4" + ".png");
            add(loader_image_folder + File.separator + "spinner5" + ".png");
            add(loader_image_folder + File.separator + "spinner6" + ".png");
            add(loader_image_folder + File.separator + "spinner7" + ".png");
            add(loader_image_folder + File.separator + "spinner8" + ".png");
            add(loader_image_folder + File.separator + "spinner9" + ".png");
            add(loader_image_folder + File.separator + "spinner10" + ".png");
            add(loader_image_folder + File.separator + "spinner11" + ".png");
            add(loader_image_folder + File.separator + "spinner12" + ".png");
            add(loader_image_folder + File.separator + "spinner13" + ".png");
            add(loader_image_folder + File.separator + "spinner14" + ".png");
            add(loader_image_folder + File.separator + "spinner15" + ".png");
            add(loader_image_folder + File.separator + "spinner16" + ".png");
            add(loader_image_folder + File.separator + "spinner17" + ".png");
            add(loader_image_folder + File.separator + "spinner18" + ".png");
            add(loader_image_folder + File.separator + "spinner19" + ".png");
            add(loader_image_folder + File.separator + "spinner20" + ".png");
            add(loader_image_folder + File.separator + "spinner21" + ".png");
            add(loader_image_folder + File.separator + "spinner22" + ".png");
            add(loader_image_folder + File.separator + "spinner23" + ".png");
            add(loader_image_folder + File.separator + "spinner24" + ".png");

        }};
        // The ARImage is built from the frame list with width and height both 5.5.
        ARImage tmp_image = new ARImage(tmp_list, 5.5f, 5.5f);
        tmp_image.setName(_target + "_loader_img");
        tmp_image.setBillboard(false);
        // Throws if createLoaderData has not run for this target.
        Objects.requireNonNull(ar_loaders.get(_target)).addChild(tmp_image);
        ar_images.put(_target, tmp_image);
    }

    private void   destroyImageLoaderData(String _target)
    {
        ARObject parent = ar_loaders.get(_target);
        ARImage child = (ARImage) ar_images.get(_target);
        // Throws NullPointerException when no loader exists for the target.
        Objects.requireNonNull(parent).removeChild(child);
    }

    public void dump() {

    }
}
