/*
 * Exercises the start flow when ServerConnectionActivity finds no connection. The outcome depends
 * on what is stored: the newest downloaded issue opens offline, otherwise the highest downloaded
 * id opens. Leaving the screen cancels its ten-second recheck, and with nothing downloaded a login
 * error is shown and the check repeats until the network returns. The fields are built per test
 * instance. network holds the active network before any test clears it, so a test can restore it.
 */
package com.dallatix.FocusRealtaAumentata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.dallatix.FocusRealtaAumentata.manager.DirectoryManager;
import com.dallatix.FocusRealtaAumentata.services.DownloadService;
import com.dallatix.FocusRealtaAumentata.services.SynchService;

import contentserver.ContentServer;
import host.AndroidHost;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** No connection when ServerConnectionActivity checks (Splash has set start_type "last"). */
@RunWith(RobolectricTestRunner.class)
public class ServerConnectionActivityOfflineTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    /**
     * Captured before any test sets the network to null, so it can be restored later.
     */
    private final NetworkInfo network = connectivity.getActiveNetworkInfo();
    /**
     * Shared instance keyed by the files directory path. It is reset before each test so no
     * earlier test's stored lists carry over.
     */
    private final DirectoryManager files = DirectoryManager.getInstance(app.getFilesDir().getPath());

    @Before
    public void newProcess() throws Exception {
        files.resetManager();
        Fresh.downloadCache();
    }

    @Test
    public void newestDownloadedIssueOpensOffline() throws Exception {
        ContentServer server = Fresh.server();
        AndroidHost online = new AndroidHost(null);
        online.launch(Splash.class);
        assertTrue(online.runUntil(() -> online.current() instanceof MagazineActivity
                && !online.isServiceRunning(SynchService.class) && !online.isServiceRunning(DownloadService.class), 120000));
        // The online host and server are both gone before the network is cut, so the offline run
        // cannot reach them.
        online.shutdown();
        server.stop();

        shadowOf(connectivity).setActiveNetworkInfo(null);
        AndroidHost host = new AndroidHost(System.out);
        host.launch(Splash.class);
        assertTrue(host.runUntil(() -> host.current() instanceof MagazineActivity, 30000));
        assertEquals("1002", host.current().getIntent().getStringExtra("magazine_id"));
        // The newest issue, 1002, opens with the isoffline extra set.
        assertTrue(host.current().getIntent().getBooleanExtra("isoffline", false));
        host.shutdown();
    }

    @Test
    public void withTheNewestNotDownloadedTheHighestDownloadedIdOpens() throws Exception {
        // The newest issue, 1002, is missing from the downloaded list. Of "1001" and "998", 1001
        // must win, so the ids are compared as numbers, not as text (as text, "998" would sort
        // higher).
        files.writeMagazinesMetadataJson(new JSONObject("{\"data\":{\"magazines_metadata\":[{\"product_id\":\"1002\"}]}}"));
        files.writeCompletedDownloadMagazines(new JSONObject("{\"downloaded_list\":[{\"product_id\":\"1001\"},{\"product_id\":\"998\"}]}"));
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // The camera permission is granted up front, so the activity does not stop to request it.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ServerConnectionActivity connection = Robolectric.setupActivity(ServerConnectionActivity.class);
        Intent opened = shadowOf(connection).getNextStartedActivity();
        assertEquals(MagazineActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("1001", opened.getStringExtra("magazine_id"));
    }

    @Test
    public void leavingTheScreenEndsItsChecksAgain() throws Exception {
        shadowOf(connectivity).setActiveNetworkInfo(null);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Runs the whole lifecycle through destroy. The single toast comes from the first check.
        Robolectric.buildActivity(ServerConnectionActivity.class).setup().pause().stop().destroy();
        assertEquals(1, ShadowToast.shownToastCount());
        // Waits 10.5 s of real time, past the ten-second recheck, then runs whatever the main
        // looper has due. A second toast would mean the recheck outlived the screen.
        Thread.sleep(10500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void nothingDownloadedShowsLoginErrorAndChecksAgainTenSecondsLater() throws Exception {
        shadowOf(connectivity).setActiveNetworkInfo(null);
        AndroidHost host = new AndroidHost(System.out);
        ContentServer server = null;
        try {
            host.launch(Splash.class);
            // Offline with nothing downloaded, the first check shows the login error.
            assertTrue(host.runUntil(() -> ShadowToast.showedToast(app.getString(R.string.login_error)), 30000));
            long shown = System.currentTimeMillis();

            // Bringing the server and network back lets the next check succeed. At least 9000 ms
            // between the toast and the magazine screen shows that the activity waited for its
            // recheck rather than retrying at once.
            server = Fresh.server();
            shadowOf(connectivity).setActiveNetworkInfo(network);
            assertTrue(host.runUntil(() -> host.current() instanceof MagazineActivity, 60000));
            assertTrue(System.currentTimeMillis() - shown >= 9000);
        } finally {
            host.shutdown();
            // server is still null if the test failed before starting it.
            if (server != null) server.stop();
        }
    }
}
