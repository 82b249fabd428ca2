package com.dallatix.FocusRealtaAumentata.query;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the JSON bodies posted to the content server's query path:
 * {"query": "<type>", "client_id": "...", "parameters": {...}}. A null client id leaves the
 * "client_id" key out.
 */
public class ARMediaQueryManager {

    private String client_id;

    public void setClient_id(String client_id) {
        this.client_id = client_id;
    }

    /**
     * With onlyLatest false the server lists every published issue, newest first; with true only
     * the newest one.
     */
    public JSONObject createQueryForMagazinesList(boolean onlyLatest) {
        JSONObject parameters = new JSONObject();
        try {
            parameters.put("only_latest", onlyLatest);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return createQuery("magazines_list", parameters);
    }

    public JSONObject createQueryForMagazineDetails(String magazine_id) {
        JSONObject parameters = new JSONObject();
        try {
            parameters.put("magazine_id", magazine_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return createQuery("magazine_details", parameters);
    }

    /**
     * The experience id is the "id" read from a test QR code.
     */
    public JSONObject createQueryTypeMagazineDetailsTestQR(String experience_id) {
        JSONObject parameters = new JSONObject();
        try {
            parameters.put("experience_id", experience_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return createQuery("magazine_details_test_qr", parameters);
    }

    /**
     * "0" for an id means any: ("0", "0") asks for every geo experience of every issue.
     */
    public JSONObject createQueryForLocationDetails(String magazine_id, String experience_id) {
        JSONObject parameters = new JSONObject();
        try {
            parameters.put("magazine_id", magazine_id);
            parameters.put("experience_id", experience_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return createQuery("location_details", parameters);
    }

    private JSONObject createQuery(String query, JSONObject parameters) {
        JSONObject json = new JSONObject();
        try {
            json.put("query", query);
            json.put("client_id", client_id);
            json.put("parameters", parameters);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
