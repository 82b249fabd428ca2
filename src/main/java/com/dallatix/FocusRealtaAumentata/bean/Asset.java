package com.dallatix.FocusRealtaAumentata.bean;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Asset implements Serializable {

    private String name;
    private String type;
    private String subtype;
    /**
     * The "data" object is kept as JSON text, because JSONObject is not Serializable and this
     * class is.
     */
    private String data;

    /**
     * "name", "type" and "data" are required. A missing one stops parsing there, and the fields
     * read after it stay null. "subtype" is optional and stays null when absent.
     */
    Asset(JSONObject jsonObject) {

        if (jsonObject != null) {
            try {
                this.name = jsonObject.getString("name");
                this.type = jsonObject.getString("type");
                if (jsonObject.has("subtype"))
                    this.subtype = jsonObject.getString("subtype");
                this.data = jsonObject.getJSONObject("data").toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getSubtype() {
        return subtype;
    }

    /**
     * Each call parses the stored text into fresh JSONObjects, keyed by data name (e.g.
     * "data_package_ref"); each value holds its "data_value".
     */
    public Map<String, JSONObject> getData() {
        Map<String, JSONObject> data_map = new HashMap<>();
        if (data != null) {
            try {
                JSONObject json = new JSONObject(data);
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    data_map.put(key, json.getJSONObject(key));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return data_map;
    }
}
