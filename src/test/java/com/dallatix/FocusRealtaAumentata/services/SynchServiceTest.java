/*
 * Runs SynchService through JobService.enqueueWork, with intents built from the app's
 * configuration as its callers build them, against the content server or a one-off local server.
 * Results are detected through broadcasts: listen registers a receiver that appends to heard, and
 * each test waits with host.runUntil until enough have arrived. It then inspects unpacked files,
 * the issue's saved cache JSON, ARMediaCacheManager and the saved issue list. Setup resets the
 * directory manager and download cache and starts the server; teardown shuts the host down before
 * stopping the server.
 */
package com.dallatix.FocusRealtaAumentata.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.dallatix.FocusRealtaAumentata.Fresh;
import com.dallatix.FocusRealtaAumentata.R;
import com.dallatix.FocusRealtaAumentata.cache.ARMediaCacheManager;
import com.dallatix.FocusRealtaAumentata.cache.AssetCacheEntry;
import com.dallatix.FocusRealtaAumentata.data.ConnectionManagerRead;
import com.dallatix.FocusRealtaAumentata.manager.ConfigurationManager;
import com.dallatix.FocusRealtaAumentata.manager.DirectoryManager;

import contentserver.ContentServer;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.AndroidHost;

@RunWith(RobolectricTestRunner.class)
public class SynchServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AndroidHost host = new AndroidHost(null);
    /**
     * Every broadcast heard by the receivers that listen registers, in arrival order.
     */
    private final List<Intent> heard = new ArrayList<>();
    private DirectoryManager directoryManager;
    private ContentServer server;

    @Before
    public void start() throws Exception {
        directoryManager = DirectoryManager.getInstance(app.getFilesDir().getPath());
        directoryManager.resetManager();
        Fresh.downloadCache();
        server = Fresh.server();
    }

    @After
    public void stop() {
        host.shutdown();
        server.stop();
    }

    @Test
    public void pageSetIsDownloadedUnzippedAndFiledInTheCacheThenAnnounced() {
        // The receiver is registered before the work is enqueued, so an early broadcast is not
        // missed.
        listen("COMPLETED_DOWNLOAD_trigger_id");
        // As MagazineActivity asks for one page's packages; SynchService hands them to DownloadService.
        JobService.enqueueWork(app, request("download_magazine").putExtra("magazine_id", "1002").putExtra("experience_id", "page9_1002"));
        assertTrue(host.runUntil(() -> !heard.isEmpty(), 30000));

        assertEquals("page9_1002", heard.get(0).getStringExtra("trigger_id"));
        // The quiz package is unpacked into its asset folder, which then holds only index.html.
        assertArrayEquals(new String[]{"index.html"}, new File(app.getFilesDir(), "magazines/1002/assets/quiz_1002").list());
        // The issue's cache JSON, parsed into entries keyed by package name. Only the page's quiz
        // package is filed, with its package path as data.
        HashMap<String, AssetCacheEntry> cache = new ConnectionManagerRead().readCacheFile(directoryManager.readMagazineCacheJson("1002"));
        assertEquals(Set.of("quiz_1002"), cache.keySet());
        assertEquals("/quiz.zip", cache.get("quiz_1002").getPackage_data());
    }

    @Test
    public void aPackageWhoseDownloadFailsIsNotFiledInTheCache() {
        listen("COMPLETED_DOWNLOAD_trigger_id");
        // The download path is pointed at a folder where the package is not found. The completion
        // broadcast still arrives, so the wait ends, but no cache entry is made.
        JobService.enqueueWork(app, request("download_magazine").putExtra("magazine_id", "1002").putExtra("experience_id", "page9_1002")
                .putExtra("REMOTE_URL_PATH_DOWNLOAD", "/files/missing/"));
        assertTrue(host.runUntil(() -> !heard.isEmpty(), 30000));
        assertNull(ARMediaCacheManager.getInstance().readCacheForEntryWithKey("quiz_1002"));
    }

    @Test
    public void theListOfIssuesAskedAgainAnnouncesItsCoversAgain() {
        listen("COMPLETED_DOWNLOAD_covers");
        JobService.enqueueWork(app, request("download_magazines"));
        // Two identical requests must give two broadcasts; the second is not skipped as already
        // done.
        assertTrue(host.runUntil(() -> heard.size() == 1, 30000));
        JobService.enqueueWork(app, request("download_magazines"));
        assertTrue(host.runUntil(() -> heard.size() == 2, 30000));
    }

    @Test
    public void aSingleIssueSentAsAnObjectIsSavedAsAListAndItsCoverFetched() throws Exception {
        // A server with one published issue, which it sends as an object, not as a list.
        HttpServer single = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        single.createContext("/", exchange -> {
            // Any path under /files/ answers with the bytes of "cover". Every other path gets the
            // issue list with one issue as a bare object.
            byte[] body = (exchange.getRequestURI().getPath().startsWith("/files/") ? "cover" : "{\"data\":{\"magazines_metadata\":"
                    + "{\"product_id\":\"1002\",\"product_issue\":\"12\",\"product_timestamp\":1714521600,"
                    + "\"product_cover\":\"cover_1002.jpg\",\"product_cover_image\":\"cover_1002.jpg\"}}}").getBytes(StandardCharsets.UTF_8);
            // The declared length must match the body exactly for the response to be complete.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        single.start();
        try {
            listen("COMPLETED_DOWNLOAD_covers");
            // Only REMOTE_SERVER is overridden; the other settings still come from the
            // configuration.
            JobService.enqueueWork(app, request("download_magazines").putExtra("REMOTE_SERVER", "http://localhost:" + single.getAddress().getPort()));
            assertTrue(host.runUntil(() -> !heard.isEmpty(), 30000));
            // getJSONArray throws unless the saved list is an array, so the single object must
            // have been wrapped in a list.
            JSONArray saved = directoryManager.readListMagazinesMetadataJson().getJSONObject("data").getJSONArray("magazines_metadata");
            assertEquals("1002", saved.getJSONObject(0).getString("product_id"));
        } finally {
            // Stopped at once, even when an assertion fails.
            single.stop(0);
        }
    }

    @Test
    public void anIssueTheServerRefusesEndsTheTrackerRequestWithNothingDownloaded() {
        listen("COMPLETED_DOWNLOAD_trackers");
        // The server refuses issue 9999, yet the trackers broadcast must still be sent.
        JobService.enqueueWork(app, request("download_magazine_only_trackers").putExtra("magazine_id", "9999"));
        assertTrue(host.runUntil(() -> !heard.isEmpty(), 30000));

        // No issue JSON is saved and DownloadService was never left running.
        assertNull(directoryManager.readMagazineJson("9999"));
        assertFalse(host.isServiceRunning(DownloadService.class));
    }

    /** A SynchService request with the server settings, as its callers build it. */
    private Intent request(String op) {
        // Reads the app's config resource and copies its five server keys into the request. A key
        // missing from the table would be put as a null extra.
        ConfigurationManager configurationManager = new ConfigurationManager();
        configurationManager.initConfiguration(app, R.raw.config);
        Hashtable<String, String> configuration = configurationManager.getLocalConfiguration();
        Intent intent = new Intent(app, SynchService.class).putExtra("op", op);
        for (String key : new String[]{"CLIENT_ID", "REMOTE_SERVER", "REMOTE_URL_PATH", "REMOTE_URL_PATH_UPLOAD", "REMOTE_URL_PATH_DOWNLOAD"}) {
            intent.putExtra(key, configuration.get(key));
        }
        return intent;
    }

    private void listen(String action) {
        // Registered on the application context, so broadcasts are heard whichever component sends
        // them.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, new IntentFilter(action));
    }
}
