/*
 * Builds one event from a JSON definition: a source, a name, a map of string parameters and a list
 * of ARMediaAction objects built from the "actions" array. Each of the four fields is read in its
 * own try block, so a JSONException while reading one field is printed and the other fields are
 * still read. ARModel and ARMovie build these events from small JSON objects and pass them to the
 * actions manager's handle method.
 */
package com.cydarix.armediametasdk.rendering.core;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ARMediaEvent
{
    public ARMediaEvent(JSONObject definition) {
        // A null definition leaves source and name null and leaves parameters and actions empty.
        if (definition != null) {
            try
            {
                if (definition.has("source"))
                    setSource(definition.getString("source"));
                else
                    Log.i("WARNING", "Could not add event (missing source).");
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            try
            {
                if (definition.has("name"))
                    setName(definition.getString("name"));
                else
                    Log.i("WARNING", "Could not init event (missing name).");
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            try
            {
                // The isNull check skips an explicit JSON null, so getJSONObject is only called on
                // a real value.
                if (definition.has("parameters") && !definition.isNull("parameters")) {
                    JSONObject params = definition.getJSONObject("parameters");
                    if (params != null) {
                        Iterator<String> keys = params.keys();
                        while( keys.hasNext() ) {
                            String key = keys.next();
                            // Values are read with getString into the shared map. If a value
                            // throws, the loop ends in the catch and keeps only the keys added
                            // before it.
                            getParameters().put(key, params.getString(key));
                        }
                    }
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            try
            {
                if (definition.has("actions")) {
                    JSONArray actions = definition.getJSONArray("actions");
                    // Each element must be a JSON object. The first element that is not one ends
                    // the loop through the catch, and actions already added stay in the list.
                    for (int i = 0; i < actions.length(); ++i) {
                        getActions().add(new ARMediaAction(actions.getJSONObject(i)));
                    }
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * The field itself is returned, so entries the constructor or callers put here change this
     * event's parameters.
     */
    public HashMap<String, String> getParameters() {
        return parameters;
    }

    public ArrayList<ARMediaAction> getActions() {
        return actions;
    }

    private String source;
    private String name;
    private HashMap<String, String> parameters = new HashMap<String, String>();
    private ArrayList<ARMediaAction> actions = new ArrayList<ARMediaAction>();
}
