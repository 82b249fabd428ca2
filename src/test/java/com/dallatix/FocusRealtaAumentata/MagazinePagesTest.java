package com.dallatix.FocusRealtaAumentata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydarix.armediametasdk.rendering.core.ARButton;
import com.cydarix.armediametasdk.rendering.core.ARImage;
import com.cydarix.armediametasdk.rendering.core.ARMediaAction;
import com.cydarix.armediametasdk.rendering.core.ARMediaActionsManager;
import com.cydarix.armediametasdk.rendering.core.ARMediaEvent;
import com.cydarix.armediametasdk.rendering.core.ARModel;
import com.cydarix.armediametasdk.rendering.core.ARMovie;
import com.cydarix.armediametasdk.rendering.core.ARObject;
import com.cydarix.armediametasdk.rendering.core.ARText;
import com.cydarix.armediametasdk.rendering.core.IARMediaActionExecuterListener;
import com.dallatix.FocusRealtaAumentata.bean.Asset;
import com.dallatix.FocusRealtaAumentata.cache.ARMediaCacheManager;
import com.dallatix.FocusRealtaAumentata.manager.ExperienceManager;
import com.dallatix.FocusRealtaAumentata.media.video.VideoViewPlayerActivity;
import com.dallatix.FocusRealtaAumentata.services.DownloadService;
import com.dallatix.FocusRealtaAumentata.services.SynchService;
import com.dallatix.FocusRealtaAumentata.util.SoundUtil;

import contentserver.ContentServer;
import host.AndroidHost;
import shadows.armedia.StandInRenderer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The magazine screen's pages (issue 1002 of the stand-in server). Vuforia refuses the app's key, so
 * the tests call what the SDK calls once its init has succeeded (trackingInitializedWithStatusAndData)
 * and when its tracker reports the pages in view (updateTriggerStatuses), and tell the renderer
 * stand-in which object lies under a touch.
 */
@RunWith(RobolectricTestRunner.class)
public class MagazinePagesTest {

    private static final String COVER = "cover_1002";
    private ContentServer server;
    private AndroidHost host;
    private MagazineActivity magazine;
    /**
     * Collects what the host prints, including each screen's first frame, so a test can check what
     * the screen showed.
     */
    private final ByteArrayOutputStream screens = new ByteArrayOutputStream();

    @Before
    public void openNewestIssue() throws Exception {
        Fresh.downloadCache();
        server = Fresh.server();
        // The print stream autoflushes, so screens.toString() sees the host's output as soon as it
        // is written.
        host = new AndroidHost(new PrintStream(screens, true));
        host.launch(Splash.class);
        assertTrue(host.runUntil(() -> host.current() instanceof MagazineActivity, 60000));
        magazine = (MagazineActivity) host.current();
        // A null data argument is what the test passes for a successful init; Vuforia itself
        // refuses the key.
        magazine.trackingInitializedWithStatusAndData(true, null);
    }

    @After
    public void close() {
        // The nested try/finally stops the server even if host shutdown fails, freeing port 8765
        // for the next test.
        try {
            host.shutdown();
        } finally {
            server.stop();
        }
    }

    @Test
    public void openingAnIssueShowsItsCoverAndDownloadsTheFramedPageFirst() {
        // The cover shows for 2.5 s of real time: the host prints the screen's first frame.
        assertTrue(screens.toString().contains("[screen] MagazineActivity [Stand-in Monthly 12, 01/05/2024, Inquadra le pagine di Focus 12"));
        assertNotNull(((ImageView) magazine.findViewById(R.id.cover_image)).getDrawable());

        frame(COVER); // while the first page in the queue is downloading
        // The pattern accepts a percentage starting 1-9, for example "37%", but not "0%" or "05%".
        // String.valueOf turns a missing ARText into "null", which also fails, so the wait goes
        // on.
        assertTrue(host.runUntil(() -> String.valueOf(progressText()).matches("[1-9]\\d*%"), 30000)); // past its first 0%
        ExperienceManager experiences = ExperienceManager.getInstance();
        assertTrue(host.runUntil(() -> experiences.isDownloadCompleteForTarget(COVER), 30000));
        // Framing the cover moves it to the front of the queue, so it completes while page5 is
        // still pending.
        assertFalse(experiences.isDownloadCompleteForTarget("page5_1002"));
        assertNotNull(find("video_1002"));
        assertTrue(host.runUntil(() -> experiences.isDownloadCompleteForTarget("page5_1002")
                && experiences.isDownloadCompleteForTarget("page9_1002") && downloadsEnded(), 30000));
        // 4000 ms of host time passes the 2.5 s cover, after which the cover layout is gone and
        // the AR frame shows.
        host.advance(4000);
        assertEquals(View.GONE, magazine.findViewById(R.id.cover_layout).getVisibility());
        assertEquals(View.VISIBLE, magazine.findViewById(R.id.content_frame).getVisibility());
        assertEquals(View.GONE, magazine.findViewById(R.id.instruction_alert).getVisibility());

        magazine.showDownloadProgressText("page2_1002"); // a page with no scene has no objects yet

        host.pressBack();
        // Without the list of issues, the screen opens with no title and date.
        assertTrue(new File(magazine.getFilesDir(), "magazines_metadata.json").delete());
        magazine = (MagazineActivity) host.open(new Intent(magazine, MagazineActivity.class)
                .putExtra("magazine_id", "1002").putExtra("FROM_QR", true), -1);
        assertEquals(View.GONE, magazine.findViewById(R.id.cover_layout).getVisibility());
        assertEquals("", text(R.id.cover_name));
        // Waits for the reopened screen's downloads to stop before teardown shuts the host.
        assertTrue(host.runUntil(this::downloadsEnded, 30000));
    }

    @Test
    public void framingADownloadedPagePlaysItsSceneAndLosingItReleasesIt() {
        SoundUtil sound = startCover();
        assertTrue(find("image_1002") instanceof ARImage);
        assertTrue(find("button_1002") instanceof ARButton);
        assertTrue(find("model_1002") instanceof ARModel);
        assertTrue(find("video_1002").isEnabled() && find("video_1002") instanceof ARMovie);
        assertTrue(find("cover_ar").isVisible());
        // Once the scene is playing, the cover's loader object is disabled.
        assertFalse(find(COVER + "_loader").isEnabled());
        assertTrue(sound.isPlaying());
        assertEquals(View.VISIBLE, magazine.findViewById(R.id.c2a_layout).getVisibility());
        assertNotNull(((ImageView) magazine.findViewById(R.id.image_c2a)).getDrawable());
        // The call-to-action layout hides after 5000 ms of host time.
        host.advance(5000);
        assertEquals(View.GONE, magazine.findViewById(R.id.c2a_layout).getVisibility());

        // Framing no page releases the cover's scene: its audio stops and its scene node is gone
        // from the tree.
        frame();
        assertFalse(sound.isPlaying());
        assertNull(find(COVER + "_sfm"));
    }

    @Test
    public void touchingAnObjectRunsItsBehaviours() throws JSONException {
        SoundUtil sound = startCover();
        // A probe hears the audio's on_play and on_stop, beside the scene's own behaviours.
        List<String> raised = new ArrayList<>();
        ARMediaActionsManager actions = ExperienceManager.getInstance().getActionManager();
        // The probe records each action routed to it, by name, in the order raised.
        actions.addActionExecuter(new IARMediaActionExecuterListener() {
            public void execute(ARMediaAction action) { raised.add(action.getName()); }
            public String getName() { return "probe"; }
        });
        List<ARMediaEvent> behaviours = ReflectionHelpers.getField(actions, "events");
        // Two events are added straight into the manager's private list, each with source
        // audio_1002 and one action aimed at the probe. The audio's on_play and on_stop then show
        // up in raised.
        for (String event : new String[]{"on_play", "on_stop"}) {
            behaviours.add(new ARMediaEvent(new JSONObject().put("source", "audio_1002").put("name", event)
                    .put("actions", new JSONArray().put(new JSONObject().put("target", "probe").put("name", event)))));
        }
        // The audio is playing after startCover, so the first touch stops it, raising on_stop, and
        // the second plays it, raising on_play.
        touch("model_1002"); // toggles the audio
        assertFalse(sound.isPlaying());
        touch("model_1002");
        assertTrue(sound.isPlaying());
        assertEquals(Arrays.asList("on_stop", "on_play"), raised);

        touch("video_1002"); // pauses the audio, shows the video full screen
        assertFalse(sound.isPlaying());
        assertTrue(host.current() instanceof VideoViewPlayerActivity);
        Intent video = host.current().getIntent();
        assertEquals("video_1002", ((Asset) video.getSerializableExtra("asset")).getName());
        assertEquals(0.0, video.getDoubleExtra("current_time", -1), 0); // the renderer stand-in plays nothing
        // Returns from the video screen and re-frames the cover so its scene answers touches
        // again.
        backAndReframe();

        touch("image_1002"); // opens the link
        assertTrue(host.current() instanceof QuizActivity);
        assertEquals("https://www.example.com/", host.current().getIntent().getStringExtra("url"));
        backAndReframe();

        // The button is fetched before the touch, so the same object is checked after the scene
        // switches to cover_360.
        ARObject button = find("button_1002");
        touch("button_1002"); // stops the audio and goes to the 360 scene
        assertTrue(button.isSelected());
        assertEquals("cover_360", ExperienceManager.getInstance().getActiveStatus().getName());
        assertTrue(host.current() instanceof PanoramaActivity);
    }

    @Test
    public void onlyTheSelectedPagesSceneAnswersAndAnUnknownSceneKeepsTheCurrentOne() throws JSONException {
        startCover();
        ExperienceManager experiences = ExperienceManager.getInstance();
        magazine.lostKeyframeWithNameAndData("page5_1002", null); // another page leaves the camera
        // Losing a page that is not the selected one leaves the cover's scene visible.
        assertTrue(find("cover_ar").isVisible());
        magazine.execute(new ARMediaAction(new JSONObject().put("name", "play_scene").put("parameters", new JSONObject().put("name", "no_such_scene"))));
        // A play_scene for an unknown name leaves the active scene as it was.
        assertEquals("cover_ar", experiences.getActiveStatus().getName());

        // The cover found again, before its on_keyframe_found picks a scene: a download's end and the loss pass.
        magazine.foundKeyframeWithNameAndData(COVER, null);
        experiences.update(COVER); // as the receiver of a finished download calls it
        magazine.lostKeyframeWithNameAndData(COVER, null);
        // After the loss, no scene is active, even though the found call and the download update
        // came first.
        assertNull(experiences.getActiveStatus());
    }

    /** Waits for the issue's downloads, then frames the cover, whose scene starts its audio. */
    private SoundUtil startCover() {
        // The audio only exists after the issue's downloads end, so the wait comes before the
        // file's media info is registered.
        assertTrue(host.runUntil(this::downloadsEnded, 60000));
        File audio = new File(ARMediaCacheManager.getInstance().getSelectedMagazineAssetsPath(), "audio_1002/voice.mp3");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(magazine, Uri.fromFile(audio)), new ShadowMediaPlayer.MediaInfo(600000, 0));
        frame(COVER);
        return SoundUtil.getInstance(magazine);
    }

    private boolean downloadsEnded() {
        // Downloads count as ended only when both the sync service and the download service have
        // stopped.
        return !host.isServiceRunning(SynchService.class) && !host.isServiceRunning(DownloadService.class);
    }

    /** The pages the camera sees now, as Vuforia's tracker reports them to the SDK. */
    private void frame(String... targets) {
        // The list is copied into a mutable ArrayList. With no arguments, the empty list reports
        // that no page is in view, and host.step() runs the work that follows.
        magazine.updateTriggerStatuses(new ArrayList<>(Arrays.asList(targets)));
        host.step();
    }

    private void backAndReframe() {
        host.pressBack();
        // Losing and then finding the cover again restarts its scene, so the next touch goes to a
        // fresh scene.
        frame();
        frame(COVER);
    }

    private void touch(String name) {
        StandInRenderer.nextTouchHits(find(name).getObjectIdentifier());
        View arView = magazine.findViewById(R.id.content_frame);
        // A full tap sends DOWN and then UP 10 ms later, and host.step() runs the behaviours the
        // tap posts.
        arView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        arView.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 10, 10, 0));
        host.step();
    }

    private String text(int id) {
        return ((TextView) magazine.findViewById(id)).getText().toString();
    }

    private String progressText() {
        for (ARObject object : magazine.getObjectsForKeyframe(COVER)) {
            if (object instanceof ARText) return StandInRenderer.textOf(object.getObjectIdentifier());
        }
        return null;
    }

    /** The cover's object with this name, searched through the tree under the cover's keyframe. */
    private ARObject find(String name) {
        // The keyframe's list is copied because children are appended to it while looping by
        // index. Appended children are visited after their level, so the first match in
        // breadth-first order is returned, or null.
        ArrayList<ARObject> objects = new ArrayList<>(magazine.getObjectsForKeyframe(COVER));
        for (int i = 0; i < objects.size(); i++) {
            if (name.equals(objects.get(i).getName())) return objects.get(i);
            if (objects.get(i).getAllChildren() != null) objects.addAll(objects.get(i).getAllChildren());
        }
        return null;
    }
}
