/*
 * Tests ServerConnectionActivity in start type "last", as Splash leaves it. Each test stores that
 * start type, resets the directory manager and the download cache, and then launches the activity
 * on the shared host. The full test fetches the list, both covers and only the newest issue's
 * trackers before opening that issue. The empty-list test plays SynchService's part itself. With
 * no server at all, the login error is shown. Only the first test starts a server, which is why
 * shutdown checks it for null.
 */
package com.dallatix.FocusRealtaAumentata;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.dallatix.FocusRealtaAumentata.manager.DirectoryManager;
import com.dallatix.FocusRealtaAumentata.services.DownloadService;
import com.dallatix.FocusRealtaAumentata.services.SynchService;

import contentserver.ContentServer;

import java.io.File;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import host.AndroidHost;

@RunWith(RobolectricTestRunner.class)
public class ServerConnectionActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new test instance per test, so each test gets its own host.
     */
    private final AndroidHost host = new AndroidHost(null);
    private ContentServer server;

    /** As Splash leaves the app for ServerConnectionActivity. */
    @Before
    public void startTypeLast() throws Exception {
        // commit writes synchronously, so the value is stored before the activity reads it.
        app.getSharedPreferences("Magazines", 0).edit().putString("start_type", "last").commit();
        DirectoryManager.getInstance(app.getFilesDir().getPath()).resetManager();
        Fresh.downloadCache();
    }

    @After
    public void shutdown() {
        host.shutdown();
        if (server != null) server.stop();
    }

    @Test
    public void lastFlowFetchesListCoversAndNewestTrackersThenOpensTheNewestIssue() throws Exception {
        server = Fresh.server();
        host.launch(ServerConnectionActivity.class);
        assertTrue(host.runUntil(() -> host.current() instanceof MagazineActivity, 60000));

        assertEquals("1002", host.current().getIntent().getStringExtra("magazine_id"));
        File files = app.getFilesDir();
        // Covers are fetched for every listed issue, trackers only for the newest.
        assertTrue(new File(files, "covers/1002.jpg").isFile() && new File(files, "covers/1001.jpg").isFile());
        String[] tracker = new File(files, "magazines/1002/tracker").list();
        // File.list gives no order, so the names are sorted before comparing.
        Arrays.sort(tracker);
        assertArrayEquals(new String[]{"issue1002.dat", "issue1002.xml"}, tracker);
        // The magazine screen goes on downloading its pages; none of that outlives the test.
        host.runUntil(() -> !host.isServiceRunning(SynchService.class) && !host.isServiceRunning(DownloadService.class), 60000);
    }

    @Test
    public void anEmptyIssueListShowsTheNoIssuesDialogWhoseRiprovaAsksAgain() throws Exception {
        // Granting the camera up front keeps the activity from stopping at a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        host.launch(ServerConnectionActivity.class);
        // SynchService's part, answered here: an empty list, its (no) covers done.
        assertEquals("download_magazines", shadowOf(app).getNextStartedService().getStringExtra("op"));
        // An empty list is written where SynchService would save it, then the covers-done
        // broadcast is sent. The step lets the activity's receiver handle it.
        DirectoryManager.getInstance(app.getFilesDir().getPath())
                .writeMagazinesMetadataJson(new JSONObject("{\"data\":{\"magazines_metadata\":[]}}"));
        app.sendBroadcast(new Intent("COMPLETED_DOWNLOAD_covers"));
        host.step();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Non ci sono numeri pubblicati!", shadowOf(dialog).getMessage().toString());
        // Pressing the neutral button and running the main looper must start a fresh
        // download_magazines request.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("download_magazines", shadowOf(app).getNextStartedService().getStringExtra("op"));
    }

    @Test
    public void noSavedIssueListAfterTheCoversShowsTheLoginError() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        host.launch(ServerConnectionActivity.class); // with no server, SynchService saves no list
        // The 30 s wait covers SynchService failing to reach the server.
        assertTrue(host.runUntil(() -> ShadowToast.showedToast(app.getString(R.string.login_error)), 30000));
    }
}
