/*
 * The start: runs the content server stand-in and the app on the Android host stand-in, from its
 * launcher activity, printing each screen, until the magazine screen shows the newest issue's cover
 * and its downloads have finished. Run by the README's start command (mvn test -Dtest=StartApp).
 */
package host;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ImageView;

import com.dallatix.FocusRealtaAumentata.MagazineActivity;
import com.dallatix.FocusRealtaAumentata.R;
import com.dallatix.FocusRealtaAumentata.Splash;
import com.dallatix.FocusRealtaAumentata.services.DownloadService;
import com.dallatix.FocusRealtaAumentata.services.SynchService;

import contentserver.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        ContentServer server = new ContentServer(Paths.get("target", "uploads"));
        server.start(8765);
        AndroidHost host = new AndroidHost(System.out);
        try {
            host.launch(Splash.class);
            assertTrue("the magazine screen did not show the newest issue's cover",
                    host.runUntil(() -> showsCover(host.current()), 60000));
            MagazineActivity magazine = (MagazineActivity) host.current();
            System.out.println("[cover] issue " + magazine.getSelectedMagazineID() + " shown with its cover image");
            assertTrue("the downloads did not finish", host.runUntil(() ->
                    !host.isServiceRunning(SynchService.class) && !host.isServiceRunning(DownloadService.class), 120000));
            host.advance(1000);
            System.out.println("[done] downloads finished for issue " + magazine.getSelectedMagazineID());
        } finally {
            host.shutdown();
            server.stop();
        }
    }

    /** The cover shows for 2.5 s of real time, then hides; its image stays set. */
    private static boolean showsCover(Activity activity) {
        if (!(activity instanceof MagazineActivity)) return false;
        ImageView image = activity.findViewById(R.id.cover_image);
        return image != null && image.getDrawable() != null;
    }
}
