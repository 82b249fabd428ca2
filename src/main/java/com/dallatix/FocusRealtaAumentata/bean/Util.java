/*
 * Shared JSON helpers for the bean package: two recursive flatteners and a tracker status enum.
 * parse collapses nested objects into one string map. parsePackage collapses nested package groups
 * into one ordered map of ARPackage lists, which Content uses for asset packages.
 */
package com.dallatix.FocusRealtaAumentata.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Util implements Serializable {

    public static enum TrackerStatusType {
        Found,
        Release,
        Update,
        Change
    }

    /**
     * Recurses into every value that is an object and stores each other value as a string under
     * its own key, so {"a":{"b":"x"},"c":"y"} gives b=x and c=y. When a leaf key repeats, the last
     * value read wins.
     */
    static HashMap<String, String> parse(JSONObject jsonObject, HashMap<String, String> metadata) throws JSONException {
        String value;

        Iterator<String> iterator = jsonObject.keys();

        while (iterator.hasNext()) {
            value = null;
            String key = iterator.next();

            try {
                metadata = Util.parse(jsonObject.getJSONObject(key), metadata);
            } catch (Exception e) {
                value = jsonObject.getString(key);
            }

            if (value == null) continue;

            metadata.put(key, value);
        }

        return metadata;
    }

    /**
     * Recurses into nested objects and reads every other value as an array of ARPackage, stored
     * under its own key in the shared map; {"g":{"low":[p],"high":[q]}} gives low and high. A
     * value that is not an array throws out to the caller.
     */
    static LinkedHashMap<String, ArrayList<ARPackage>> parsePackage(JSONObject jsonObject, LinkedHashMap<String, ArrayList<ARPackage>> assetPackages) throws JSONException {
        ArrayList<ARPackage> value;

        Iterator<String> iterator = jsonObject.keys();

        while (iterator.hasNext()) {
            value = null;
            String key = iterator.next();

            try {
                assetPackages = Util.parsePackage(jsonObject.getJSONObject(key), assetPackages);
            } catch (Exception e) {
                value = new ArrayList<>();
                JSONArray packages = jsonObject.getJSONArray(key);

                for (int i = 0; i < packages.length(); i++) {
                    value.add(new ARPackage(packages.getJSONObject(i)));
                }
            }

            if (value == null) continue;

            assetPackages.put(key, value);
        }
        return assetPackages;
    }
}
