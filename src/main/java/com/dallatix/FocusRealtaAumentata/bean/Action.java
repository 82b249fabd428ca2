package com.dallatix.FocusRealtaAumentata.bean;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serializable side of one action, {"target", "name", "parameters"}, the JSON the SDK's
 * ARMediaAction reads. The target names an executer: an asset or "_application_".
 */
public class Action implements Serializable {

    private String target;

    /**
     * "target" is required; without it getTarget returns null.
     */
    Action(JSONObject jsonObject) {

        try {
            this.target = jsonObject.getString("target");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getTarget() {
        return target;
    }
}
