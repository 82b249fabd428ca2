/*
 * Builds magazine-details and location-details queries with ARMediaQueryManager and posts them to
 * the content server the way SynchService does. The "data" of each answer is then parsed into the
 * beans, and the test reads down their nesting: packages, assets, scenes, behaviours and actions,
 * statuses with AR/VR and 360 data, and transforms with their model, rotation, translation and
 * scale. It also checks that the whole issue serializes, and that the location answer yields
 * triggers with coordinates.
 */
package com.dallatix.FocusRealtaAumentata.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dallatix.FocusRealtaAumentata.Fresh;
import com.dallatix.FocusRealtaAumentata.bean.Asset;
import com.dallatix.FocusRealtaAumentata.bean.Content;
import com.dallatix.FocusRealtaAumentata.bean.Magazine;
import com.dallatix.FocusRealtaAumentata.bean.Scene;
import com.dallatix.FocusRealtaAumentata.bean.Status;
import com.dallatix.FocusRealtaAumentata.bean.Transform;
import com.dallatix.FocusRealtaAumentata.bean.Trigger;

import contentserver.ContentServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ARMediaQueryManagerTest {

    @Test
    public void serverAnswersToTheBuiltQueriesParseIntoTheBeans() throws Exception {
        ContentServer server = Fresh.server();
        try {
            ARMediaQueryManager queries = new ARMediaQueryManager();
            // The client id is set before any query is built.
            queries.setClient_id("focus");
            Magazine issue = new Magazine(post(queries.createQueryForMagazineDetails("1002")).getJSONObject("magazine"));
            Content content = issue.getContent();
            assertEquals("1002", issue.getMetadata().getProduct_id());
            // The declared package size must equal the byte length of the tracker file the server
            // serves, as a decimal string. The path is relative to the working directory.
            assertEquals(String.valueOf(new File("stubs/server/catalogue/files/issue1002.xml").length()), content.getTrackingPackages().get(0).getPackage_size());
            // Compared as a list, so the keys must also come back in the server's order.
            assertEquals(List.of("cover_1002", "page5_1002", "page9_1002"), new ArrayList<>(content.getAssetsPackages().keySet()));
            Asset button = content.getAssets().get(2);
            assertEquals("ARButton", button.getType());
            assertEquals("button_on_1002", button.getData().get("data_enabled_image_package_ref").getString("data_value"));

            Scene cover = content.getScenes().get(0);
            assertEquals("_application_", cover.getBehaviours().get(0).getActions().get(0).getTarget());
            Status ar = cover.getSfm().get(0);
            assertEquals("c2a_1002", ar.getC2a());
            // The cover's first status carries AR/VR data; its third transform is the interactive
            // model.
            Transform model = ((Status.AR_VR) ar.getData()).getTransforms().get(2);
            assertTrue(model.getModel().is_interactive());
            // A delta of 0 requires the parsed floats to be exact.
            assertEquals(0.7071f, model.getRotation().x, 0);
            assertEquals(10f, model.getTranslation().z, 0);
            assertEquals(20f, model.getScale().y, 0);
            assertEquals("video_1002", ar.getData().getBehaviours().get(2).getActions().get(1).getTarget());
            assertEquals("spot_1002", ((Status.Scene360) cover.getSfm().get(1).getData()).getTransforms().get(1).getModel().getName());
            // Statuses and assets travel in intent extras.
            new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(issue);

            Magazine geo = new Magazine(post(queries.createQueryForLocationDetails("0", "0")).getJSONObject("geo_exp"));
            Trigger harbour = geo.getContent().getTriggers().get(1);
            assertEquals("geo_harbour", harbour.getName());
            // Coordinates stay strings exactly as sent, trailing zeros included.
            assertEquals("45.4520", harbour.getData().getLatitude());
            assertEquals("9.1700", harbour.getData().getLongitude());
        } finally {
            server.stop();
        }
    }

    /** The answer's "data", as SynchService posts a query. */
    private static JSONObject post(JSONObject query) throws Exception {
        // Fixed local address and port, so this reaches the content server only if it listens
        // there.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:8765/query").openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json");
        // Needed before getOutputStream, so the JSON can be sent as the request body.
        connection.setDoOutput(true);
        // Closing the stream completes the body before the response is read.
        try (OutputStream out = connection.getOutputStream()) {
            out.write(query.toString().getBytes(StandardCharsets.UTF_8));
        }
        // The whole response is read as UTF-8. getJSONObject throws if the answer has no "data"
        // object.
        return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("data");
    }
}
