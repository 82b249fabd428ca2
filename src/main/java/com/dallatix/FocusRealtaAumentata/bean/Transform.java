package com.dallatix.FocusRealtaAumentata.bean;

import com.cydarix.armediametasdk.math.Vector3f;
import com.cydarix.armediametasdk.math.Vector4f;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Transform implements Serializable {

    private String id;
    private Model model;
    private Vector4f rotation;
    private Vector3f translation;
    private Vector3f scale;

    /**
     * All keys are required and read in order: "id", "model", "rotation" as [x, y, z, w] (a
     * quaternion, w last), "translation" and "scale" as [x, y, z]. A missing one stops parsing
     * there, and the fields read after it stay null.
     */
    Transform(JSONObject jsonObject) {

        if (jsonObject != null) {
            try {
                this.id = jsonObject.getString("id");
                this.model = new Model(jsonObject.getJSONObject("model"));

                JSONArray rotation = jsonObject.getJSONArray("rotation");
                this.rotation = new Vector4f((float) rotation.getDouble(0), (float) rotation.getDouble(1),
                        (float) rotation.getDouble(2), (float) rotation.getDouble(3));

                this.translation = vector3f(jsonObject.getJSONArray("translation"));
                this.scale = vector3f(jsonObject.getJSONArray("scale"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private static Vector3f vector3f(JSONArray xyz) throws JSONException {
        return new Vector3f((float) xyz.getDouble(0), (float) xyz.getDouble(1), (float) xyz.getDouble(2));
    }

    public String getId() {
        return id;
    }

    public Model getModel() {
        return model;
    }

    public Vector4f getRotation() {
        return rotation;
    }

    public Vector3f getTranslation() {
        return translation;
    }

    public Vector3f getScale() {
        return scale;
    }
}
