package com.dallatix.FocusRealtaAumentata.bean;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Trigger implements Serializable {

    private String name;
    private Data data;

    /**
     * "name" and "data" are required. The name is the target of the scene the trigger opens.
     */
    Trigger(JSONObject jsonObject) {

        if (jsonObject != null) {
            try {
                this.name = jsonObject.getString("name");
                this.data = new Data(jsonObject.getJSONObject("data"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public String getName() {
        return name;
    }

    public Data getData() {
        return data;
    }

    /**
     * The trigger's place. "latitude" and "longitude" are kept as the text sent; numbers are
     * stored in their string form.
     */
    public static class Data implements Serializable {
        private String latitude;
        private String longitude;

        Data(JSONObject jsonObject) {

            try {
                this.latitude = jsonObject.getString("latitude");
                this.longitude = jsonObject.getString("longitude");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public String getLatitude() {
            return latitude;
        }

        public String getLongitude() {
            return longitude;
        }
    }
}
