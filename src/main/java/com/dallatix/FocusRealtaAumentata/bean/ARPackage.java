/*
 * Holds one downloadable package entry read from a JSON object: an id, a data path, a timestamp
 * and a size string. The package-private constructor does all the reading, and Content and
 * Util.parsePackage build these objects from JSON arrays. The setters let callers overwrite any
 * field afterwards.
 */
package com.dallatix.FocusRealtaAumentata.bean;

import android.net.Uri;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ARPackage implements Serializable {

    private String package_id;
    private String package_data;
    private Long package_timestamp;
    private String package_size;

    /**
     * Reads the four keys in order with throwing getters, so the first missing or mistyped key
     * stops the rest: without package_data, for example, only package_id is set and the other
     * fields stay null. The error is printed and never rethrown.
     */
    ARPackage(JSONObject jsonObject) {

        try {
            this.package_id = jsonObject.getString("package_id");
            this.package_data = jsonObject.getString("package_data");
            // Percent escapes are decoded and then only spaces go back to %20, so "a%20b%28c%29"
            // becomes "a b(c)" and then "a%20b(c)".
            this.package_data = Uri.decode(this.package_data);

            // Re-encode spaces in the decoded file path
            this.package_data = this.package_data.replace(" ", "%20");

            this.package_timestamp = jsonObject.getLong("package_timestamp");
            this.package_size = jsonObject.getString("package_size");
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public String getPackage_id() {
        return package_id;
    }

    public void setPackage_id(String package_id) {
        this.package_id = package_id;
    }

    public String getPackage_data() {
        return package_data;
    }

    public void setPackage_data(String package_data) {
        this.package_data = package_data;
    }

    public Long getPackage_timestamp() {
        return package_timestamp;
    }

    public void setPackage_timestamp(Long package_timestamp) {
        this.package_timestamp = package_timestamp;
    }

    public String getPackage_size() {
        return package_size;
    }

    public void setPackage_size(String package_size) {
        this.package_size = package_size;
    }

    @Override
    public String toString() {
        return "package_id: '" + package_id + "', package_data: '" + package_data + "', " +
                "package_timestamp: '" + package_timestamp + "', package_size: '" + package_size + "'";
    }
}
