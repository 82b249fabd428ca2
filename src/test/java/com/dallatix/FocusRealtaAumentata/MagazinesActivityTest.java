package com.dallatix.FocusRealtaAumentata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dallatix.FocusRealtaAumentata.services.DownloadService;
import com.dallatix.FocusRealtaAumentata.services.SynchService;

import contentserver.ContentServer;
import host.AndroidHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MagazinesActivityTest {

    @Test
    public void pickedBackIssueReopensWithItsTrackers() throws Exception {
        Fresh.downloadCache();
        ContentServer server = Fresh.server();
        AndroidHost host = new AndroidHost(System.out);
        try {
            host.launch(Splash.class);
            assertTrue(host.runUntil(() -> host.current() instanceof MagazineActivity, 60000));
            assertTrue(host.runUntil(() -> !host.isServiceRunning(SynchService.class) && !host.isServiceRunning(DownloadService.class), 60000));
            host.open(new Intent(host.current(), MagazinesActivity.class), 1);
            host.step();

            ListView list = host.current().findViewById(R.id.magazines_list);
            assertEquals(2, list.getCount());
            View row = list.getChildAt(1);
            assertEquals("Stand-in Monthly 11", ((TextView) row.findViewById(R.id.card_title)).getText().toString());
            assertEquals("01/04/2024", ((TextView) row.findViewById(R.id.card_date)).getText().toString());
            assertNotNull(((ImageView) row.findViewById(R.id.card_cover)).getDrawable());
            list.performItemClick(row, 1, list.getItemIdAtPosition(1));

            assertTrue(host.runUntil(() -> host.current() instanceof MagazineActivity
                    && "1001".equals(((MagazineActivity) host.current()).getSelectedMagazineID()), 60000));
            assertTrue(new File(host.current().getFilesDir(), "magazines/1001/tracker/issue1001.xml").exists());
        } finally {
            host.shutdown();
            server.stop();
        }
    }
}
