/*
 * Serialises a map of asset cache entries into a JSON object holding an "assets" array, using the
 * same four package_ field names the reader expects. Any exception during the build makes it
 * return null instead of a partial object.
 */
package com.dallatix.FocusRealtaAumentata.data;

import com.dallatix.FocusRealtaAumentata.cache.AssetCacheEntry;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConnectionManagerWrite {






    public JSONObject writeCacheToJsonObject(HashMap<String, AssetCacheEntry> caches)
    {
        try
        {
            JSONObject jsonObject = new JSONObject();

            JSONArray assets = new JSONArray();

            // Array order follows HashMap iteration, so it is not stable between runs.
            for(String key : caches.keySet()){
                AssetCacheEntry cache = caches.get(key);
                JSONObject asset = new JSONObject();
                asset.put("package_id", cache.getPackage_id());
                asset.put("package_data", cache.getPackage_data());
                asset.put("package_timestamp", cache.getPackage_timestamp());
                asset.put("package_size", cache.getPackage_size());
                assets.put(asset);
            }
            jsonObject.put("assets", assets);
            return jsonObject;

        }
        catch (Exception e)
        {
            // A null map or a null entry raises NullPointerException here and also ends as null.
            e.printStackTrace();
            return null;
        }
    }

}
