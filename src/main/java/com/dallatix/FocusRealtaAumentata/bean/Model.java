/*
 * Holds one named model with three flags parsed from JSON: billboard, occluder and interactive.
 */
package com.dallatix.FocusRealtaAumentata.bean;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Model implements Serializable {

    private String name;
    private boolean is_billboard;
    private boolean is_occluder;
    private boolean is_interactive;

    /**
     * name is required and read first; if it is missing, the exception is printed and all three
     * flags stay false. Each flag is optional and is false when its key is absent, through the
     * field default or, for is_interactive, the explicit else branch. A null object leaves name
     * null.
     */
    Model(JSONObject jsonObject) {

        if (jsonObject != null) {
            try {
                name = jsonObject.getString("name");
                if (jsonObject.has("is_billboard"))
                    is_billboard = jsonObject.getBoolean("is_billboard");
                if (jsonObject.has("is_occluder"))
                    is_occluder = jsonObject.getBoolean("is_occluder");
                if (jsonObject.has("is_interactive"))
                    is_interactive = jsonObject.getBoolean("is_interactive");
                else
                    is_interactive = false;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean is_billboard() {
        return is_billboard;
    }

    public void setIs_billboard(boolean is_billboard) {
        this.is_billboard = is_billboard;
    }

    public boolean is_occluder() {
        return is_occluder;
    }

    public void setIs_occluder(boolean is_occluder) {
        this.is_occluder = is_occluder;
    }

    public boolean is_interactive() {
        return is_interactive;
    }

    public void setIs_interactive(boolean is_interactive) {
        this.is_interactive = is_interactive;
    }
}
