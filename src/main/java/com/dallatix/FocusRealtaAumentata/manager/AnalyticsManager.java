/*
 * Collects usage counts for one reading session and uploads them when the session ends. The
 * constructor reads CLIENT_ID and the upload address from the app's raw config through
 * ConfigurationManager. startAnalytics stamps the start time and empties the event map, and the
 * count methods add to that map through count. stopAnalytics then turns the map into one JSON body
 * and posts it on a new thread. The enabled flag, set by toggleAnalytics, gates both counting and
 * sending, but it does not gate startAnalytics.
 */
package com.dallatix.FocusRealtaAumentata.manager;

import android.content.Context;

import com.dallatix.FocusRealtaAumentata.R;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Conta gli eventi di una sessione (da startAnalytics a stopAnalytics) e li invia al server alla
 * chiusura, in un solo POST json a REMOTE_SERVER + REMOTE_URL_PATH_UPLOAD:
 * {"type":"analytics", "client_id", "magazine_id", "session_start", "session_end" (secondi),
 * "events":[{"event", ...parametri dell'evento..., "count"}]}.
 * Events with the same name and parameters share one entry.
 */
public class AnalyticsManager {
    /**
     * Null when the one-argument constructor is used; JSONObject.put then leaves the "magazine_id"
     * key out of the body.
     */
    private final String magazine_id;
    private final Hashtable<String, String> configuration;
    private boolean enabled = true;
    /**
     * Seconds since the epoch; it stays 0 until startAnalytics is first called.
     */
    private long session_start;
    /**
     * Keyed by the entry's JSON text without "count"; the LinkedHashMap keeps first-seen order,
     * which becomes the order of the "events" array.
     */
    private LinkedHashMap<String, JSONObject> events = new LinkedHashMap<>();

    public AnalyticsManager(Context context, String magazine_id) {
        this.magazine_id = magazine_id;
        ConfigurationManager configurationManager = new ConfigurationManager();
        configurationManager.initConfiguration(context, R.raw.config);
        this.configuration = configurationManager.getLocalConfiguration();
    }

    public AnalyticsManager(Context context) {
        this(context, null);
    }

    /**
     * Sessions opened from a QR test code are not counted.
     */
    public void toggleAnalytics(boolean from_qr) {
        // Stays off until toggleAnalytics(false) is called on this instance; startAnalytics does
        // not turn it back on.
        this.enabled = !from_qr;
    }

    public void startAnalytics() {
        this.session_start = System.currentTimeMillis() / 1000;
        // Drops anything counted before the session began.
        this.events = new LinkedHashMap<>();
    }

    /**
     * Sends the session off the main thread; nothing is sent while analytics are off.
     */
    public void stopAnalytics() {
        if (!this.enabled) {
            return;
        }

        final JSONObject session = new JSONObject();
        try {
            session.put("type", "analytics");
            session.put("client_id", configuration.get("CLIENT_ID"));
            session.put("magazine_id", magazine_id);
            session.put("session_start", session_start);
            session.put("session_end", System.currentTimeMillis() / 1000);
            // The array holds the same JSONObject entries that count keeps updating.
            session.put("events", new JSONArray(events.values()));
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        // A fresh map is set before the upload starts, so counts made after this point go into a
        // new set and cannot change the entries already in session.
        this.events = new LinkedHashMap<>();

        final String upload_url = configuration.get("REMOTE_SERVER") + configuration.get("REMOTE_URL_PATH_UPLOAD");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(upload_url).openConnection();
                    // 10000 ms is 10 seconds for connecting and again for reading; on a timeout or
                    // any other error the exception is printed and this session's data is dropped,
                    // with no retry.
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setDoOutput(true);
                    OutputStream os = connection.getOutputStream();
                    os.write(session.toString().getBytes(StandardCharsets.UTF_8));
                    os.close();
                    // Reading the status completes the request.
                    connection.getResponseCode();
                    connection.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * @param parameters coppie nome, valore
     */
    private void count(String event, String... parameters) {
        if (!this.enabled) {
            return;
        }
        try {
            JSONObject entry = new JSONObject();
            entry.put("event", event);
            // Parameters are read as name, value pairs: countGo2Link(u, s, e) gives i = 0, 2, 4
            // and the keys url, scene, experience.
            for (int i = 0; i < parameters.length; i += 2) {
                entry.put(parameters[i], parameters[i + 1]);
            }
            // The key is taken before "count" is added, so every later call with the same event
            // and the same values in the same order builds the same text and finds this entry.
            String key = entry.toString();
            if (events.containsKey(key)) {
                entry = events.get(key);
            } else {
                events.put(key, entry);
            }
            // optInt gives 0 when "count" is absent, so a new entry starts at 1; for example,
            // countAR("on") called twice leaves {"event":"AR","status":"on","count":2}.
            entry.put("count", entry.optInt("count") + 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void countExperience(String experience) {
        count("experience", "experience", experience);
    }

    public void countGo2Link(String url, String scene, String experience) {
        count("go2link", "url", url, "scene", scene, "experience", experience);
    }

    public void countAudioPlay(String data, String scene, String experience) {
        count("audio_play", "data", data, "scene", scene, "experience", experience);
    }

    public void countAR(String status) {
        count("AR", "status", status);
    }

    public void count360(String status) {
        count("360", "status", status);
    }

    public void count2DVideo(String status) {
        count("2DVideo", "status", status);
    }

    public void countHTML5(String status) {
        count("HTML5", "status", status);
    }

    /**
     * A different component, status or target value gives a separate entry.
     */
    public void countShowARMovie(String component, String status, String target) {
        count("show_ARMovie", "component", component, "status", status, "target", target);
    }

    public void countShowARImage(String component, String status, String target) {
        count("show_ARImage", "component", component, "status", status, "target", target);
    }

    public void countShowARButton(String component, String status, String target) {
        count("show_ARButton", "component", component, "status", status, "target", target);
    }

    public void countShowARModel(String component, String status, String target) {
        count("show_ARModel", "component", component, "status", status, "target", target);
    }
}
