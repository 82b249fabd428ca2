/*
 * Converts JSON objects into plain Java values: a server address string from a config object, and
 * a map of asset cache entries from a cache file object. Both methods return null when given null
 * or when any expected key is missing or has the wrong type.
 */
package com.dallatix.FocusRealtaAumentata.data;

import com.dallatix.FocusRealtaAumentata.cache.AssetCacheEntry;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConnectionManagerRead {



    public String readServerConfigToJsonObject(JSONObject jsonObject)
    {

        if(jsonObject == null)return null;
        else{
            String mapped_service="";
            try
            {
                // getString throws when "address" is absent, which the catch turns into a null
                // return.
                mapped_service = jsonObject.getString("address");
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return null;
            }
            return mapped_service;
        }

    }

    public HashMap<String, AssetCacheEntry> readCacheFile(JSONObject jsonObject)
    {
        HashMap<String, AssetCacheEntry> caches = new HashMap<String, AssetCacheEntry>();
        if (jsonObject == null)
        {
            // A null input gives null rather than an empty map, so callers must check for both.
            return null;
        }

        try
        {

            JSONArray assets_list = jsonObject.getJSONArray("assets");
            for(int i=0; i < assets_list.length(); i++){
                JSONObject asset = assets_list.getJSONObject(i);
                String id = asset.getString("package_id");
                String data = asset.getString("package_data");
                long timestamp = asset.getLong("package_timestamp");
                long size = asset.getLong("package_size");
                AssetCacheEntry cache = new AssetCacheEntry(id, data, timestamp, size);
                // Entries are keyed by package_id, so a duplicate id keeps only the last entry in
                // the array.
                caches.put(id, cache);
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
            // One bad asset discards every entry already parsed, since the partial map is never
            // returned.
            return null;
        }
        return caches;
    }

}
