package com.dallatix.FocusRealtaAumentata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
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
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import shadows.armedia.StandInRenderer;

/** The magazine screen of the newest issue, reached through the start flow with its downloads done. */
@RunWith(RobolectricTestRunner.class)
public class MagazineStatusesAndMenuTest {

    private ContentServer server;
    private AndroidHost host;
    private MagazineActivity magazine;

    @Before
    public void openNewestIssue() throws Exception {
        // A new process: the download cache singleton has no reset of its own.
        ReflectionHelpers.setStaticField(ARMediaCacheManager.class, "mInstance", null);
        server = new ContentServer(Paths.get("target", "uploads"));
        server.start(8765);
        host = new AndroidHost(System.out);
        host.launch(Splash.class);
        assertTrue(host.runUntil(() -> host.current() instanceof MagazineActivity
                && !host.isServiceRunning(SynchService.class) && !host.isServiceRunning(DownloadService.class), 120000));
        magazine = (MagazineActivity) host.current();
        // What VPTA calls once Vuforia has initialised; the stand-in Vuforia refuses the licence.
        magazine.trackingInitializedWithStatusAndData(true, null);
    }

    @After
    public void close() {
        host.shutdown();
        server.stop();
    }

    /** The camera loses what it saw, then sees target (VPTA's found callback and on_keyframe_found). */
    private void frame(String target) {
        magazine.updateTriggerStatuses(new ArrayList<>());
        magazine.updateTriggerStatuses(new ArrayList<>(Arrays.asList(target)));
        host.step();
    }

    private void touch(View view, ARObject object) {
        StandInRenderer.nextTouchHits(object.getObjectIdentifier());
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        host.step();
    }

    private static ARObject find(Iterable<ARObject> objects, String name) {
        for (ARObject o : objects) {
            ARObject found = name.equals(o.getName()) ? o : find(o.getAllChildren(), name);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void coverButtonGoesTo360SceneWhoseSpotPlaysAudio() {
        String audio = ARMediaCacheManager.getInstance().getSelectedMagazineAssetsPath() + "/audio_1002/voice.mp3";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(magazine, Uri.fromFile(new File(audio))),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        frame("cover_1002");
        touch(magazine.findViewById(R.id.content_frame), find(magazine.getObjects(), "button_1002"));

        PanoramaActivity panorama = (PanoramaActivity) host.current();
        assertEquals("cover_360", ((Status) panorama.getIntent().getSerializableExtra("status")).getName());
        ARObject spot = find(ReflectionHelpers.<Iterable<ARObject>>getField(panorama, "objects"), "spot_1002");
        assertEquals(25, spot.getTranslation().y, 1e-4); // straight ahead, on the horizon
        assertEquals(0, spot.getTranslation().z, 1e-4);
        assertFalse(SoundUtil.getInstance(panorama).isPlaying());
        touch(panorama.findViewById(R.id.panorama_frame), spot);
        assertTrue(SoundUtil.getInstance(panorama).isPlaying());
    }

    @Test
    public void videoPageOpensThePlayerOnItsClip() {
        frame("page5_1002");
        VideoView video = ((VideoViewPlayerActivity) host.current()).findViewById(R.id.video_view);
        assertTrue(shadowOf(video).getVideoPath().endsWith("/video_1002//clip.mp4"));
        assertTrue(new File(shadowOf(video).getVideoPath()).exists());
    }

    @Test
    public void quizPageOpensItsLocalIndexAndLinksNeedAConnection() {
        frame("page9_1002");
        host.advance(200);
        String url = shadowOf((WebView) host.current().findViewById(R.id.mybrowser)).getLastLoadedUrl();
        assertTrue(url, url.endsWith("/quiz_1002/index.html"));
        assertTrue(new File(url.substring("file://".length())).exists());

        host.pressBack();
        shadowOf((ConnectivityManager) magazine.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        frame("cover_1002");
        touch(magazine.findViewById(R.id.content_frame), find(magazine.getObjects(), "image_1002"));
        assertEquals(View.VISIBLE, host.current().findViewById(R.id.connection_need).getVisibility());
    }
}
