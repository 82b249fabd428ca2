/*
 * Parses one scene from JSON: a target string, a required list of states built as Status objects,
 * and an optional list of initial behaviours. Each initial behaviour is kept twice, as a parsed
 * Behaviour and as its JSON text. getBehaviours_for_json turns that text back into JSONObjects
 * when called.
 */
package com.dallatix.FocusRealtaAumentata.bean;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Scene implements Serializable {

    private String target;
    private ArrayList<Status> sfm;
    private ArrayList<Behaviour> behaviours;
    /**
     * Holds the JSON text of each behaviour instead of a JSONObject, which does not implement
     * Serializable, so the raw form survives when the scene is serialized.
     */
    private ArrayList<String> behaviours_for_json;

    Scene(JSONObject jsonObject) {

        if (jsonObject != null) {
            try {
                this.target = jsonObject.getString("target");

                // sfm is required: if it is missing, target is set but sfm and both behaviour
                // lists stay null.
                JSONArray sfm = jsonObject.getJSONArray("sfm");
                this.sfm = new ArrayList<>();
                for (int i = 0; i < sfm.length(); i++) {
                    Status status = new Status(sfm.getJSONObject(i));
                    this.sfm.add(status);
                }

                if (jsonObject.has("behaviour_init")) {
                    JSONArray behaviours = jsonObject.getJSONArray("behaviour_init");
                    this.behaviours = new ArrayList<>();
                    this.behaviours_for_json = new ArrayList<>();
                    for (int i = 0; i < behaviours.length(); i++) {
                        this.behaviours_for_json.add(behaviours.getJSONObject(i).toString());
                        Behaviour behaviour = new Behaviour(behaviours.getJSONObject(i));
                        this.behaviours.add(behaviour);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public ArrayList<Status> getSfm() {
        return sfm;
    }

    public void setSfm(ArrayList<Status> sfm) {
        this.sfm = sfm;
    }

    public ArrayList<Behaviour> getBehaviours() {
        return behaviours;
    }

    public void setBehaviours(ArrayList<Behaviour> behaviours) {
        this.behaviours = behaviours;
    }

    /**
     * Builds fresh JSONObjects from the stored text on each call, so callers can change them
     * without touching the scene. When behaviour_init was absent it returns an empty list, while
     * getBehaviours returns null.
     */
    public ArrayList<JSONObject> getBehaviours_for_json() {
        ArrayList<JSONObject> behaviours_json = new ArrayList<>();
        if (behaviours_for_json != null) {
            for (String json : behaviours_for_json) {
                try {
                    behaviours_json.add(new JSONObject(json));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return behaviours_json;
    }
}
