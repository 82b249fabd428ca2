/*
 * Builds an action from a JSON object holding a target, a name and an optional parameters object,
 * and exposes them through getters and setters. Each part is read in its own try block, so a
 * failure in one leaves the others intact. A missing target or name leaves that field null and
 * only logs a warning.
 */
package com.cydarix.armediametasdk.rendering.core;

import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ARMediaAction {

    private String target;
    private String name;
    /**
     * Created first, so it is never null: it stays empty when parameters is absent or JSON null.
     */
    private HashMap<String, String> parameters;

    public ARMediaAction(JSONObject action_dict)  {
        parameters = new HashMap<String, String>();

        try {
            if (action_dict.has("target"))
                this.setTarget(action_dict.getString("target"));
            else
                Log.i("WARNING", "Could not add action (missing target).");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            if (action_dict.has("name"))
                this.setName(action_dict.getString("name"));
            else
                Log.i("WARNING","Could not init action (missing name).");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            JSONObject parameters_dict = null;
            // isNull also catches an explicit "parameters": null, which getJSONObject would
            // reject.
            if (!action_dict.has("parameters") || action_dict.isNull("parameters")) {
                Log.i("WARNING","no parameters specified for action.");
            }
            else{
                parameters_dict = action_dict.getJSONObject("parameters");
                if (parameters_dict != null) {
                    // get all fields
                    Iterator<String> iter = parameters_dict.keys();
                    String key;
                    while (iter.hasNext()) {
                        key = iter.next();
                        // getString coerces non-string values, so {"speed": 2} stores the string
                        // "2".
                        this.parameters.put(key, parameters_dict.getString(key));
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public HashMap<String, String> getParameters() {
        return parameters;
    }
}
