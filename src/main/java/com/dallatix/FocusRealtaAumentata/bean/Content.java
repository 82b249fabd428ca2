/*
 * Builds the content tree of one magazine from JSON: tracking and asset download packages, assets,
 * scenes and optional triggers. The constructor reads these parts in a fixed order and passes each
 * array element to its bean's constructor. Nested asset package groups are flattened by
 * Util.parsePackage. A JSONException stops parsing at that point and is only printed, so the
 * fields read after it stay null.
 */
package com.dallatix.FocusRealtaAumentata.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Content implements Serializable {

    private ArrayList<ARPackage> trackingPackages;
    private LinkedHashMap<String, ArrayList<ARPackage>> assetPackages;
    private ArrayList<Asset> assets;
    private ArrayList<Scene> scenes;
    private ArrayList<Trigger> triggers;

    /**
     * download_packages and asset_packages are fetched first, so if either is missing nothing else
     * is read. tracking_packages and triggers are optional, and their fields stay null when
     * absent. assets and scenes are required.
     */
    Content(JSONObject jsonObject) {
        try {
            JSONObject download_packages = jsonObject.getJSONObject("download_packages");
            JSONObject asset_packages = download_packages.getJSONObject("asset_packages");

            if (download_packages.has("tracking_packages")) {
                JSONArray tracking_packages = download_packages.getJSONArray("tracking_packages");
                this.trackingPackages = new ArrayList<>();
                for (int i = 0; i < tracking_packages.length(); i++) {
                    ARPackage arPackage = new ARPackage(tracking_packages.getJSONObject(i));
                    trackingPackages.add(arPackage);
                }
            }

            this.assetPackages = new LinkedHashMap<>();
            // Each pass gives parsePackage a fresh map, so assetPackages ends as the flattened map
            // of the whole asset_packages object. With no keys the loop doesn't run and the empty
            // map above remains.
            for (int i = 0; i < asset_packages.length(); i++) {
                assetPackages = Util.parsePackage(asset_packages, new LinkedHashMap<String, ArrayList<ARPackage>>());
            }

            JSONArray assets = jsonObject.getJSONArray("assets");
            this.assets = new ArrayList<>();
            for (int i = 0; i < assets.length(); i++) {
                Asset asset = new Asset(assets.getJSONObject(i));
                this.assets.add(asset);
            }

            JSONArray scenes = jsonObject.getJSONArray("scenes");
            this.scenes = new ArrayList<>();
            for (int i = 0; i < scenes.length(); i++) {
                Scene scene = new Scene(scenes.getJSONObject(i));
                this.scenes.add(scene);
            }

            if (jsonObject.has("triggers")) {
                JSONArray triggers = jsonObject.getJSONArray("triggers");
                this.triggers = new ArrayList<>();
                for (int i = 0; i < triggers.length(); i++) {
                    Trigger trigger = new Trigger(triggers.getJSONObject(i));
                    this.triggers.add(trigger);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public ArrayList<ARPackage> getTrackingPackages() {
        return trackingPackages;
    }

    /**
     * Returns the lists keyed by innermost group name, in the order parsePackage met them.
     */
    public LinkedHashMap<String, ArrayList<ARPackage>> getAssetsPackages() {
        return assetPackages;
    }

    public ArrayList<Asset> getAssets() {
        return assets;
    }

    public ArrayList<Scene> getScenes() {
        return scenes;
    }

    public ArrayList<Trigger> getTriggers() {
        return triggers;
    }

}
