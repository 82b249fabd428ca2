/*
 * Tests the QR scanning screen in two ways. Online, it is opened over the newest issue: an
 * unreadable code gets a dialog, and a JSON code with an id then opens that experience in test
 * mode with its own files. Offline, a scan gets the no-connection dialog. Each test builds and
 * shuts down its own host.
 */
package com.dallatix.FocusRealtaAumentata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.View;

import com.dallatix.FocusRealtaAumentata.services.DownloadService;
import com.dallatix.FocusRealtaAumentata.services.SynchService;

import contentserver.ContentServer;
import host.AndroidHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class QRActivityTest {

    @Test
    public void scannedExperienceOpensInTestModeAfterAnUnknownCode() throws Exception {
        Fresh.downloadCache();
        ContentServer server = Fresh.server();
        AndroidHost host = new AndroidHost(System.out);
        try {
            host.launch(Splash.class);
            // The two waits are separate and get 60 s each: first for the magazine screen, then
            // for both services to stop.
            assertTrue(host.runUntil(() -> host.current() instanceof MagazineActivity, 60000));
            assertTrue(host.runUntil(() -> !host.isServiceRunning(SynchService.class) && !host.isServiceRunning(DownloadService.class), 60000));
            host.open(new Intent(host.current(), QRActivity.class), -1);

            // Text that is not JSON is rejected with a dialog. Its neutral button dismisses it
            // before the next scan.
            host.scan("no json here");
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Codice non riconosciuto", shadowOf(dialog).getTitle());
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
            host.step();
            host.scan("{\"id\": \"2001\"}");

            // The wait ends only on a magazine screen showing issue 2001.
            assertTrue(host.runUntil(() -> host.current() instanceof MagazineActivity
                    && "2001".equals(((MagazineActivity) host.current()).getSelectedMagazineID()), 60000));
            // Test mode stores start_type "test" and the scanned id, and keeps the tracker under
            // test_qr instead of the normal magazines folder. The fast QR button is shown only in
            // this mode.
            SharedPreferences prefs = host.current().getSharedPreferences("Magazines", 0);
            assertEquals("test", prefs.getString("start_type", ""));
            assertEquals("2001", prefs.getString("magazine_qr_ID", ""));
            assertTrue(new File(host.current().getFilesDir(), "test_qr/magazines/2001/tracker/qr2001.xml").exists());
            assertEquals(View.VISIBLE, host.current().findViewById(R.id.fast_qr_button).getVisibility());
        } finally {
            host.shutdown();
            server.stop();
        }
    }

    @Test
    public void offlineScanShowsNoConnection() {
        Context app = RuntimeEnvironment.getApplication();
        // A null active network takes the device offline before the QR screen opens.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        AndroidHost host = new AndroidHost(null);
        host.open(new Intent(app, QRActivity.class), -1);
        host.scan("{\"id\": \"2001\"}");
        assertEquals("Nessuna connessione", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        host.shutdown();
    }
}
