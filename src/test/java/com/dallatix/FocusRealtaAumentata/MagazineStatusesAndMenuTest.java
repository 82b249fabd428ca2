/*
 * Drives the magazine screen of the newest issue end to end through AndroidHost. Before each test,
 * Splash is launched against a fresh content server and download cache, and the test waits until
 * the magazine screen is current and both the sync and download services have stopped. The tests
 * then feed the screen the inputs its tracking and rendering side would send: a target sighting
 * (frame), a touch that hits a chosen AR object (touch), button clicks and clock advances. They
 * read back the current activity, view visibility, intent extras, files and cache entries. The
 * host, server and magazine fields are set in openNewestIssue and released in close, so every test
 * relies on that order.
 */
package com.dallatix.FocusRealtaAumentata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.cydarix.armediametasdk.rendering.core.ARObject;
import com.dallatix.FocusRealtaAumentata.bean.Status;
import com.dallatix.FocusRealtaAumentata.cache.ARMediaCacheManager;
import com.dallatix.FocusRealtaAumentata.media.video.VideoViewPlayerActivity;
import com.dallatix.FocusRealtaAumentata.services.DownloadService;
import com.dallatix.FocusRealtaAumentata.services.SynchService;
import com.dallatix.FocusRealtaAumentata.util.SoundUtil;

import contentserver.ContentServer;
import host.AndroidHost;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import shadows.armedia.StandInGL;
import shadows.armedia.StandInRenderer;

/** The magazine screen of the newest issue, reached through the start flow with its downloads done. */
@RunWith(RobolectricTestRunner.class)
public class MagazineStatusesAndMenuTest {

    /**
     * Started anew before each test and stopped in close, after the host has shut down.
     */
    private ContentServer server;
    private AndroidHost host;
    private MagazineActivity magazine;

    @Before
    public void openNewestIssue() throws Exception {
        // Prepared before anything is launched, because the start flow reads the download cache as
        // soon as Splash runs.
        Fresh.downloadCache();
        server = Fresh.server();
        host = new AndroidHost(System.out);
        host.launch(Splash.class);
        // A false result means the 120 s ran out first. Waiting for both services to stop keeps
        // later assertions from racing with page downloads the screen has started.
        assertTrue(host.runUntil(() -> host.current() instanceof MagazineActivity
                && !host.isServiceRunning(SynchService.class) && !host.isServiceRunning(DownloadService.class), 120000));
        // Cannot fail, because the wait above only succeeds once the current activity is a
        // MagazineActivity.
        magazine = (MagazineActivity) host.current();
        // What VPTA calls once Vuforia has initialised; the stand-in Vuforia refuses the licence.
        magazine.trackingInitializedWithStatusAndData(true, null);
    }

    @After
    public void close() {
        // The host is shut down before the server is stopped, so nothing the host runs is still
        // using a server that has gone.
        host.shutdown();
        server.stop();
    }

    /** The camera loses what it saw, then sees target (VPTA's found callback and on_keyframe_found). */
    private void frame(String target) {
        // Reporting the empty list first clears the earlier sighting. Without it, seeing the same
        // target twice in a row would not count as a new sighting.
        magazine.updateTriggerStatuses(new ArrayList<>());
        magazine.updateTriggerStatuses(new ArrayList<>(Arrays.asList(target)));
        // One step lets the screen act on the sighting, for example by starting another activity,
        // before the caller reads host.current().
        host.step();
    }

    private void touch(View view, ARObject object) {
        // Must come before the dispatch: it presets which object the renderer reports as hit by
        // the next touch, so the touch position does not matter.
        StandInRenderer.nextTouchHits(object.getObjectIdentifier());
        // Only an ACTION_UP event, at (10, 10) with down and event times of 0, is dispatched. The
        // hit is already decided by the line above.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        host.step();
    }

    /**
     * Depth-first, pre-order search by name through each object and its getAllChildren. The first
     * match wins and the result is null when nothing matches. name must be non-null because
     * name.equals is called on it.
     */
    private static ARObject find(Iterable<ARObject> objects, String name) {
        for (ARObject o : objects) {
            ARObject found = name.equals(o.getName()) ? o : find(o.getAllChildren(), name);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void coverButtonGoesTo360SceneWhoseSpotPlaysAudio() {
        // The audio that the spot plays, under the selected issue's assets folder.
        String audio = ARMediaCacheManager.getInstance().getSelectedMagazineAssetsPath() + "/audio_1002/voice.mp3";
        // ShadowMediaPlayer only accepts data sources it has been told about. This registers the
        // file with a 3000 ms duration and no preparation delay, so the spot's sound can be
        // prepared and played.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(magazine, Uri.fromFile(new File(audio))),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        frame("cover_1002");
        // The cover's button object is touched on the AR frame, which is expected to open the 360
        // scene.
        touch(magazine.findViewById(R.id.content_frame), find(magazine.getObjects(), "button_1002"));

        // A ClassCastException here means the button led somewhere other than the panorama screen.
        PanoramaActivity panorama = (PanoramaActivity) host.current();
        assertEquals("cover_360", ((Status) panorama.getIntent().getSerializableExtra("status")).getName());
        // The panorama keeps its AR objects in a private field, read by reflection.
        ARObject spot = find(ReflectionHelpers.<Iterable<ARObject>>getField(panorama, "objects"), "spot_1002");
        assertEquals(25, spot.getTranslation().y, 1e-4); // straight ahead, on the horizon
        assertEquals(0, spot.getTranslation().z, 1e-4);
        // The sound is checked both before and after the touch, so only the spot's touch can have
        // started it.
        assertFalse(SoundUtil.getInstance(panorama).isPlaying());
        touch(panorama.findViewById(R.id.panorama_frame), spot);
        assertTrue(SoundUtil.getInstance(panorama).isPlaying());
    }

    @Test
    public void videoPageOpensThePlayerOnItsClip() {
        // The sighting alone opens the player; no touch is needed.
        frame("page5_1002");
        VideoView video = ((VideoViewPlayerActivity) host.current()).findViewById(R.id.video_view);
        // Matched exactly as the screen builds the path, doubled slash included.
        assertTrue(shadowOf(video).getVideoPath().endsWith("/video_1002//clip.mp4"));
        // The clip must really be on disk, so the page's package was downloaded and unpacked.
        assertTrue(new File(shadowOf(video).getVideoPath()).exists());
    }

    @Test
    public void quizPageOpensItsLocalIndexAndLinksNeedAConnection() {
        frame("page9_1002");
        // 200 ms of clock passes before the web view's last loaded URL is read.
        host.advance(200);
        String url = shadowOf((WebView) host.current().findViewById(R.id.mybrowser)).getLastLoadedUrl();
        assertTrue(url, url.endsWith("/quiz_1002/index.html"));
        assertTrue(new File(url.substring("file://".length())).exists());

        host.pressBack();
        // A null active network makes the device offline for the rest of the test.
        shadowOf((ConnectivityManager) magazine.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        frame("cover_1002");
        // With no connection, touching the cover's image object shows the connection_need view
        // instead of opening its link.
        touch(magazine.findViewById(R.id.content_frame), find(magazine.getObjects(), "image_1002"));
        assertEquals(View.VISIBLE, host.current().findViewById(R.id.connection_need).getVisibility());
    }

    /**
     * The click goes to whichever activity is current, then one step lets it act.
     */
    private void click(int id) {
        host.current().findViewById(id).performClick();
        host.step();
    }

    /**
     * Always reads from the magazine screen, even while another activity is on top.
     */
    private int visibility(int id) {
        return magazine.findViewById(id).getVisibility();
    }

    @Test
    public void menuOpensAndClosesHelpShowsFor4sInfoAndNearMeOpenTheirScreens() {
        host.advance(4000); // the opening instructions end
        magazine.getSharedPreferences(magazine.getPackageName(), Context.MODE_PRIVATE).edit().putBoolean("test_mode", true).apply();
        click(R.id.toggleMenu);
        // 300 ms of clock lets the menu finish opening before the entries' visibility is read.
        host.advance(300);
        for (int entry : new int[]{R.id.share_button, R.id.feedback_button, R.id.info_button, R.id.backissues_button, R.id.nearme_button}) {
            assertEquals(View.VISIBLE, visibility(entry));
        }
        click(R.id.closeMenu);
        host.advance(300);
        // After closing, the entries are GONE again and the toggle button is back.
        assertEquals(View.GONE, visibility(R.id.share_button));
        assertEquals(View.VISIBLE, visibility(R.id.toggleMenu));

        click(R.id.help_button);
        // The instructions are still visible at 3900 ms and gone at 4000 ms, which pins their
        // display time to 4 s on both sides.
        host.advance(3900);
        assertEquals(View.VISIBLE, visibility(R.id.instruction_alert));
        host.advance(100);
        assertEquals(View.GONE, visibility(R.id.instruction_alert));

        click(R.id.info_button);
        assertTrue(host.current() instanceof InfoActivity);
        host.pressBack();
        // Back on the magazine screen, near-me returns to Splash after storing "nearme" as the
        // start type in the "Magazines" preferences.
        click(R.id.nearme_button);
        assertTrue(host.current() instanceof Splash);
        assertEquals("nearme", magazine.getSharedPreferences("Magazines", Context.MODE_PRIVATE).getString("start_type", ""));
    }

    @Test
    public void screenshotIsSavedPreviewedAndSharedThroughTheFileProvider() {
        // The preview is opened and closed once first, to check that closing hides the screenshot
        // layout.
        click(R.id.share_button);
        click(R.id.close_screenshot_button);
        assertEquals(View.GONE, visibility(R.id.screenshot_layout));
        click(R.id.share_button);
        click(R.id.take_screenshot_button);
        View ar = magazine.findViewById(R.id.content_frame);
        // Taking the screenshot waits for the renderer. Drawing one frame at the AR view's size
        // produces the image, and the step lets the screen save it.
        StandInGL.drawFrame(ReflectionHelpers.getField(magazine, "ar_renderer"), ar.getWidth(), ar.getHeight());
        host.step();

        // Exactly one file must be saved in that folder, and its bitmap must be as wide as the AR
        // view.
        File[] saved = new File(Environment.getExternalStorageDirectory(), "Screenshots/FocusAR").listFiles();
        assertEquals(1, saved.length);
        assertEquals(ar.getWidth(), BitmapFactory.decodeFile(saved[0].getPath()).getWidth());
        assertEquals(View.VISIBLE, visibility(R.id.share_layout));
        click(R.id.screenshot_preview_share);
        // peekNextStartedActivity leaves the intent in place. The chooser carries the real share
        // intent in EXTRA_INTENT, whose EXTRA_STREAM is the shared Uri.
        Intent chooser = shadowOf(magazine).peekNextStartedActivity();
        Uri shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        // The Uri comes from the app's file provider (package name plus ".fileprovider") and names
        // the saved file, not a raw file path.
        assertEquals(magazine.getPackageName() + ".fileprovider", shared.getAuthority());
        assertEquals(saved[0].getName(), shared.getLastPathSegment());
    }

    @Test
    public void feedbackIsUploadedAndAnEmptyOneRefused() {
        click(R.id.feedback_button);
        // Sending with an empty text only shows the toast; nothing is uploaded.
        click(R.id.feedback_send);
        assertEquals("Scrivi il tuo messaggio prima di inviarlo", ShadowToast.getTextOfLatestToast());
        ((EditText) host.current().findViewById(R.id.feedback_text)).setText("Bella rivista");
        click(R.id.feedback_send);
        // After a successful send, the feedback screen closes back to the magazine within 10 s.
        // Exactly one upload carries the typed text.
        assertTrue(host.runUntil(() -> host.current() == magazine, 10000));
        assertEquals(1, server.uploads().stream().filter(u -> u.contains("Bella rivista")).count());
    }

    @Test
    public void backIssuePickReopensTheAppOnThatIssue() {
        click(R.id.backissues_button);
        ListView list = host.current().findViewById(R.id.magazines_list);
        // populateItems makes the shadow list lay out its rows, so getChildAt returns real views.
        shadowOf(list).populateItems();
        // Two issues are listed. Row 1 is issue 1001, the older one, with its title, date and
        // cover filled in.
        assertEquals(2, list.getCount());
        View row = list.getChildAt(1);
        assertEquals("Stand-in Monthly 11", ((TextView) row.findViewById(R.id.card_title)).getText().toString());
        assertEquals("01/04/2024", ((TextView) row.findViewById(R.id.card_date)).getText().toString());
        assertNotNull(((ImageView) row.findViewById(R.id.card_cover)).getDrawable());
        // Clicking row 1 (position 1, id 1) should restart the flow on that issue. The wait
        // requires a new MagazineActivity, not the old one, with both services stopped.
        list.performItemClick(row, 1, 1);
        assertTrue(host.runUntil(() -> host.current() instanceof MagazineActivity && host.current() != magazine
                && !host.isServiceRunning(SynchService.class) && !host.isServiceRunning(DownloadService.class), 60000));
        assertEquals("1001", ((MagazineActivity) host.current()).getSelectedMagazineID());
        assertTrue(new File(host.current().getFilesDir(), "magazines/1001/tracker/issue1001.xml").exists());
        // The download cache is now issue 1001's, without the packages of 1002.
        assertNull(ARMediaCacheManager.getInstance().readCacheForEntryWithKey("image_1002"));
        assertNotNull(ARMediaCacheManager.getInstance().readCacheForEntryWithKey("tracker_1001_xml"));

        // The cover's scene has a second, still status: gestures go to the status that is started.
        magazine = (MagazineActivity) host.current();
        // The new screen needs the same tracking-initialised call as in setup before frame can
        // drive it.
        magazine.trackingInitializedWithStatusAndData(true, null);
        frame("cover_1001");
        assertEquals("cover_ar", ((ARObject) ReflectionHelpers.getField(magazine, "gesturesObject")).getName());
    }
}
