package com.dallatix.FocusRealtaAumentata.bean;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serializable side of one behaviour entry, {"source", "name", "parameters", "actions"}, the JSON
 * the SDK's ARMediaEvent reads. Only the actions are kept; the owners hold the entry's text for the
 * SDK.
 */
public class Behaviour implements Serializable {

    private ArrayList<Action> actions;

    /**
     * "actions" is optional. When it is absent, getActions returns an empty list.
     */
    Behaviour(JSONObject jsonObject) {
        this.actions = new ArrayList<>();

        try {
            if (jsonObject.has("actions")) {
                JSONArray actions = jsonObject.getJSONArray("actions");
                for (int i = 0; i < actions.length(); i++) {
                    this.actions.add(new Action(actions.getJSONObject(i)));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public ArrayList<Action> getActions() {
        return actions;
    }
}
