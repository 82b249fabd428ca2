/*
 * Top-level bean for one magazine, parsed from a JSON object with a metadata part and a content
 * part.
 */
package com.dallatix.FocusRealtaAumentata.bean;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Magazine implements Serializable {

    private MagazineMetadata metadata;
    private Content content;

    /**
     * metadata is read before content, so a missing metadata key stops parsing and leaves content
     * null as well. Errors are printed, not thrown, so callers can get a partly filled object.
     */
    public Magazine(JSONObject jsonObject) {
        try {
            JSONObject metadataObject = jsonObject.getJSONObject("metadata");
            metadata = new MagazineMetadata(metadataObject);
            JSONObject contentObject = jsonObject.getJSONObject("content");
            content = new Content(contentObject);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public MagazineMetadata getMetadata() {
        return metadata;
    }

    public void setMetadata(MagazineMetadata metadata) {
        this.metadata = metadata;
    }

    public Content getContent() {
        return content;
    }

    public void setContent(Content content) {
        this.content = content;
    }
}
