/*
 * Parses the descriptive metadata of a magazine issue from JSON: id, publisher, name, year, month,
 * issue, display name, publish data, timestamp and cover paths. The constructor mixes required
 * keys, read with throwing getters, with optional keys guarded by has(). It normalizes both cover
 * paths the same way ARPackage normalizes its data path.
 */
package com.dallatix.FocusRealtaAumentata.bean;

import android.net.Uri;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class MagazineMetadata implements Serializable {
    /**
     * String fields start as empty text so their getters return non-null when an optional key is
     * absent. The int fields default to 0, and both cover fields start null.
     */
    private String product_id = "";
    private String product_publisher = "";
    private String product_name = "";
    private int product_year;
    private int product_month;
    private String product_issue = "";
    private String product_display_name = "";
    private String product_publish_data = "";
    private int product_timestamp;
    private String product_cover;
    private String product_cover_image;

    /**
     * A null JSON object leaves every field at its default. product_id is read first and is
     * required, so without it nothing else is set.
     */
    public MagazineMetadata(JSONObject jsonObject) {

        if (jsonObject != null) {
            try {
                product_id = jsonObject.getString("product_id");
                if (jsonObject.has("product_publisher")) product_publisher = jsonObject.getString("product_publisher");
                if (jsonObject.has("product_name")) product_name = jsonObject.getString("product_name");
                if (jsonObject.has("product_year")) product_year = jsonObject.getInt("product_year");
                if (jsonObject.has("product_month")) product_month = jsonObject.getInt("product_month");
                if (jsonObject.has("product_display_name")) product_display_name = jsonObject.getString("product_display_name");
                if (jsonObject.has("product_publish_data")) product_publish_data = jsonObject.getString("product_publish_data");
                // From here the keys are required again. A missing product_issue, for example,
                // leaves the timestamp and both covers at their defaults, while the optional
                // fields above are already set. The exception is printed and swallowed.
                product_issue = jsonObject.getString("product_issue");
                product_timestamp = jsonObject.getInt("product_timestamp");
                product_cover = jsonObject.getString("product_cover");
                // Decoding and then re-encoding only spaces turns "my%20cover%28v2%29.jpg" into
                // "my cover(v2).jpg" and then "my%20cover(v2).jpg".
                product_cover = Uri.decode(product_cover);

                // Re-encode spaces in the decoded file path
                product_cover = product_cover.replace(" ", "%20");

                // Unlike the getters above, optString does not throw on a missing key, so the
                // cover image is the one optional cover field. It goes through the same
                // decode-and-re-encode steps.
                String product_cover_image_temp = jsonObject.optString("product_cover_image");
                product_cover_image_temp = Uri.decode(product_cover_image_temp);

                if (product_cover_image_temp != null) {
                    product_cover_image = product_cover_image_temp.replace(" ", "%20");
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public String getProduct_id() {
        return product_id;
    }

    public void setProduct_id(String product_id) {
        this.product_id = product_id;
    }

    public String getProduct_publisher() {
        return product_publisher;
    }

    public void setProduct_publisher(String product_publisher) {
        this.product_publisher = product_publisher;
    }

    public String getProduct_name() {
        return product_name;
    }

    public void setProduct_name(String product_name) {
        this.product_name = product_name;
    }

    public int getProduct_year() {
        return product_year;
    }

    public void setProduct_year(int product_year) {
        this.product_year = product_year;
    }

    public int getProduct_month() {
        return product_month;
    }

    public void setProduct_month(int product_month) {
        this.product_month = product_month;
    }

    public String getProduct_issue() {
        return product_issue;
    }

    public String getProduct_displayName() {
        return product_display_name;
    }

    public String getProduct_publishData() {
        return product_publish_data;
    }

    public void setProduct_issue(String product_issue) {
        this.product_issue = product_issue;
    }

    public int getProduct_timestamp() {
        return product_timestamp;
    }

    public void setProduct_timestamp(int product_timestamp) {
        this.product_timestamp = product_timestamp;
    }

    public String getProduct_cover() {
        return product_cover;
    }

    public void setProduct_cover(String product_cover) {
        this.product_cover = product_cover;
    }

    public String getProduct_cover_image() {
        return product_cover_image;
    }

    public void setProduct_cover_image(String product_cover_image) {
        this.product_cover_image = product_cover_image;
    }
}
