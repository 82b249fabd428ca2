/*
 * Models one state of a scene's state list, parsed from JSON: a name, an initial flag, a type
 * string, an optional c2a string and an optional typed data payload. The payload class is chosen
 * by which data_* key is present. Every payload subclass extends Data, which reads an optional
 * behaviour array and keeps both the parsed Behaviour objects and their JSON text. Subclasses read
 * their own fields after the Data constructor has run: transform lists, a start time or a data
 * string.
 */
package com.dallatix.FocusRealtaAumentata.bean;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Status implements Serializable {

    private String name;
    private boolean is_initial;
    private String type;
    private Data data;
    private String c2a;

    /**
     * name, is_initial and type are required and read in that order. The first missing one stops
     * parsing and leaves c2a and data null.
     */
    Status(JSONObject jsonObject) {

        if (jsonObject != null) {
            try {
                this.name = jsonObject.getString("name");
                this.is_initial = jsonObject.getBoolean("is_initial");
                this.type = jsonObject.getString("type");

                // A present but empty c2a is treated like an absent one, so getC2a returns either
                // null or non-empty text; for example "c2a":"" gives null.
                if (jsonObject.has("c2a") && !jsonObject.getString("c2a").isEmpty())
                    this.c2a = jsonObject.getString("c2a");
                else
                    this.c2a = null;

                // Only the first matching key in the order data_quiz, data_360, data_video2d,
                // data_ar_vr is used, so an object with both data_360 and data_video2d yields a
                // Scene360. With none of them, data stays null.
                if (jsonObject.has("data_quiz")) {
                    this.data = new Quiz(jsonObject.getJSONObject("data_quiz"));
                } else if (jsonObject.has("data_360")) {
                    this.data = new Scene360(jsonObject.getJSONObject("data_360"));
                } else if (jsonObject.has("data_video2d")) {
                    this.data = new Video2D(jsonObject.getJSONObject("data_video2d"));
                } else if (jsonObject.has("data_ar_vr")) {
                    this.data = new AR_VR(jsonObject.getJSONObject("data_ar_vr"));
                }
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

    public boolean is_initial() {
        return is_initial;
    }

    public void setIs_initial(boolean is_initial) {
        this.is_initial = is_initial;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public String getC2a() {
        return c2a;
    }

    public void setC2a(String c2a) {
        this.c2a = c2a;
    }

    /**
     * Base payload shared by every subtype. Its constructor reads the optional behaviour array,
     * and each subclass calls it first through super before reading its own keys.
     */
    public static class Data implements Serializable {
        private ArrayList<Behaviour> behaviours;
        private ArrayList<String> behaviours_for_json;

        /**
         * Each element goes into both lists at the same index, once as JSON text and once as a
         * Behaviour. Without a behaviour key both lists stay null. A JSONException part way
         * through keeps the elements already added.
         */
        Data(JSONObject jsonObject) {

            if (jsonObject != null) {
                try {
                    if (jsonObject.has("behaviour")) {
                        JSONArray behaviours = jsonObject.getJSONArray("behaviour");
                        this.behaviours = new ArrayList<>();
                        this.behaviours_for_json = new ArrayList<>();
                        for (int j = 0; j < behaviours.length(); j++) {
                            this.behaviours_for_json.add(behaviours.getJSONObject(j).toString());
                            Behaviour behaviour = new Behaviour(behaviours.getJSONObject(j));
                            this.behaviours.add(behaviour);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        public ArrayList<Behaviour> getBehaviours() {
            return behaviours;
        }

        public void setBehaviours(ArrayList<Behaviour> behaviours) {
            this.behaviours = behaviours;
        }

        /**
         * Re-parses the stored text into new JSONObjects on each call, and returns an empty list,
         * not null, when no behaviour array was read.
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

    /**
     * Adds nothing to Data; only the subtype records that the state came from data_quiz.
     */
    public static class Quiz extends Data implements Serializable {

        Quiz(JSONObject jsonObject) {
            super(jsonObject);
        }
    }

    public static class Scene360 extends Data implements Serializable {
        private ArrayList<Transform> transforms;

        /**
         * transforms is set to an empty list before the required transforms array is read. A
         * missing array therefore leaves an empty list instead of null, with the behaviours
         * already read by super.
         */
        Scene360(JSONObject jsonObject) {
            super(jsonObject);

            try {
                this.transforms = new ArrayList<>();
                JSONArray transforms = jsonObject.getJSONArray("transforms");
                for (int i = 0; i < transforms.length(); i++) {
                    Transform transform = new Transform(transforms.getJSONObject(i));
                    this.transforms.add(transform);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public ArrayList<Transform> getTransforms() {
            return transforms;
        }

        public void setTransforms(ArrayList<Transform> transforms) {
            this.transforms = transforms;
        }
    }

    public static class AR_VR extends Data implements Serializable {
        private ArrayList<Transform> transforms;

        /**
         * Parses like Scene360: behaviours through super, then a required transforms array into a
         * list that stays empty if the key is missing.
         */
        AR_VR(JSONObject jsonObject) {
            super(jsonObject);

            try {
                this.transforms = new ArrayList<>();
                JSONArray transforms = jsonObject.getJSONArray("transforms");
                for (int i = 0; i < transforms.length(); i++) {
                    Transform transform = new Transform(transforms.getJSONObject(i));
                    this.transforms.add(transform);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public ArrayList<Transform> getTransforms() {
            return transforms;
        }

        public void setTransforms(ArrayList<Transform> transforms) {
            this.transforms = transforms;
        }
    }

    public static class Video2D extends Data implements Serializable {
        private Double start_time;

        Video2D(JSONObject jsonObject) {
            super(jsonObject);

            try {
                // start_time is optional, so getStart_time returns null rather than 0 when it is
                // absent.
                if (jsonObject.has("start_time"))
                    this.start_time = jsonObject.getDouble("start_time");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public Double getStart_time() {
            return start_time;
        }

        public void setStart_time(Double start_time) {
            this.start_time = start_time;
        }
    }

    /**
     * Web, External and Document each add one optional string read from the data key, left null
     * when absent.
     */
    public static class Web extends Data implements Serializable {
        private String data;

        public Web(JSONObject jsonObject) {
            super(jsonObject);

            try {
                if (jsonObject.has("data"))
                    this.data = jsonObject.getString("data");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public String getData() {
            return data;
        }

        public void setData(String data) {
            this.data = data;
        }
    }

    public static class External extends Data implements Serializable {
        private String data;

        public External(JSONObject jsonObject) {
            super(jsonObject);

            try {
                if (jsonObject.has("data"))
                    this.data = jsonObject.getString("data");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public String getData() {
            return data;
        }

        public void setData(String data) {
            this.data = data;
        }
    }

    public static class Document extends Data implements Serializable {
        private String data;

        public Document(JSONObject jsonObject) {
            super(jsonObject);

            try {
                if (jsonObject.has("data"))
                    this.data = jsonObject.getString("data");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public String getData() {
            return data;
        }

        public void setData(String data) {
            this.data = data;
        }
    }
}
