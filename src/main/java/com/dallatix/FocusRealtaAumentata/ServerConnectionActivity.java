/*
 * Decides at startup which content to fetch or open, then hands off to the matching screen.
 * onCreate secures the camera permission, then go registers broadcast receivers, loads the server
 * configuration and calls checkLastMagazine. When online, checkLastMagazine branches on the stored
 * start_type; when offline, it opens an issue that is already downloaded. Online work is sent as
 * intents to SynchService through JobService, and broadcast receivers carry each step on: the
 * covers actions lead to a tracker request for the first listed issue, the trackers actions lead
 * to MagazineActivity, and the locations actions lead to LocationActivity. The request methods and
 * receivers share syncServiceIntent and magazine_to_open, and an offline failure retries after 10
 * seconds on a Timer.
 */
package com.dallatix.FocusRealtaAumentata;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.dallatix.FocusRealtaAumentata.Location.LocationActivity;
import com.dallatix.FocusRealtaAumentata.bean.MagazineMetadata;
import com.dallatix.FocusRealtaAumentata.manager.ConfigurationManager;
import com.dallatix.FocusRealtaAumentata.manager.DirectoryManager;
import com.dallatix.FocusRealtaAumentata.services.DownloadService;
import com.dallatix.FocusRealtaAumentata.services.JobService;
import com.dallatix.FocusRealtaAumentata.services.SynchService;
import com.dallatix.FocusRealtaAumentata.util.GeneralUtil;

import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServerConnectionActivity extends Activity {

    /**
     * Server sent by requestMagazinesList; readServerConfig leaves it null in nearme mode.
     */
    String server_address_to_connect;
    /**
     * Issue or experience id for the tracker request and later for MagazineActivity; it is set
     * from the back-issue id, the QR id or the first entry of the stored list, depending on the
     * path.
     */
    private String magazine_to_open;

    DirectoryManager directoryManager;
    GeneralUtil generalUtil;

    RelativeLayout loadingPanel;

    /**
     * The last intent sent to SynchService; each request method replaces it, and the receivers
     * stop that service through it.
     */
    Intent syncServiceIntent;
    /**
     * Read from the launching intent and forwarded unchanged to MagazineActivity.
     */
    private boolean from_qr;
    // The offline retry timer of magazine_not_found, cancelled in onDestroy.
    private Timer myTimer;

    ConfigurationManager configurationManager;
    /**
     * Keys read from R.raw.config by readServerConfig, such as CLIENT_ID and the remote URL paths,
     * copied into every SynchService request.
     */
    Hashtable<String, String> localConfiguration;
    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private final int REQUEST_CAMERA=1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        GeneralUtil.setWindowSettings(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        loadingPanel = (RelativeLayout) findViewById(R.id.loadingPanel);
        // Nothing here hides the panel again; it stays until another screen is started.
        loadingPanel.setVisibility(View.VISIBLE);

        from_qr = getIntent().getBooleanExtra("FROM_QR",false);

        /*
        Below API 23 the manifest permissions are granted at installation
        */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            /*
            Checking for CAMERA permission
            */
            if (ContextCompat.checkSelfPermission(this,Manifest.permission.CAMERA)==PackageManager.PERMISSION_GRANTED)
            {
                go();
            } else  {
                /*
                If permission is not granted checking if user declined permission when asked earlier
                */
                if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                    Toast.makeText(this, "Camera permission is necessary to show the camera preview", Toast
                            .LENGTH_SHORT).show();
                }
                /*
                After this point you wait for callback in onRequestPermissionsResult(int, String[], int[]) overriden method
                */
                this.requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
            }
        } else {
            go();
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CAMERA:
                // go runs for this request code whether or not the camera was granted, so startup
                // continues after a denial too.
                go();
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void go() {
        // Receivers are registered before any request is enqueued so that a completion broadcast
        // sent soon after the work starts is not missed. Each pair covers the success action and
        // its _errors variant, so both outcomes move on to the next step.
        registerReceiver(continueToDownloadTracker, new IntentFilter("COMPLETED_DOWNLOAD_covers"));
        registerReceiver(continueToDownloadTracker, new IntentFilter("COMPLETED_DOWNLOAD_covers_errors"));

        // The default is last when the key is missing; readServerConfig uses the same default,
        // while checkLastMagazine uses an empty default that then matches no case.
        String start_type = getSharedPreferences("Magazines", MODE_PRIVATE).getString("start_type", "last");
        // Only one of the two screen receivers is registered, which is why onDestroy guards each
        // unregister.
        if(start_type.equals("nearme")) {
            registerReceiver(continueToLocationActivity, new IntentFilter("COMPLETED_DOWNLOAD_locations"));
            registerReceiver(continueToLocationActivity, new IntentFilter("COMPLETED_DOWNLOAD_locations_errors"));
        } else {
            registerReceiver(continueToMagazineActivity, new IntentFilter("COMPLETED_DOWNLOAD_trackers"));
            registerReceiver(continueToMagazineActivity, new IntentFilter("COMPLETED_DOWNLOAD_trackers_errors"));
        }

        // This must run first, because checkLastMagazine uses directoryManager and
        // localConfiguration, which it sets.
        readServerConfig();
        checkLastMagazine();
    }

    private void checkLastMagazine()
    {
        // When online, the stored start_type picks the request; a value outside the four cases
        // does nothing and schedules no retry.
        if (GeneralUtil.isOnline(ServerConnectionActivity.this)) {
            SharedPreferences pref = getSharedPreferences("Magazines", MODE_PRIVATE);
            String backIssueId = pref.getString("magazine_backissue_ID", "");
            String qrIssueId = pref.getString("magazine_qr_ID", "");
            String start_type = pref.getString("start_type", "");

            switch(start_type){
                case "last":
                {
                    directoryManager.resetManager();
                    SharedPreferences.Editor editor = pref.edit();
                    // Clearing the whole Magazines file also removes start_type, so a later read
                    // falls back to its default.
                    editor.clear();
                    editor.apply();
                    // When a covers action arrives, continueToDownloadTracker reads the stored
                    // list and requests the trackers of its first issue.
                    requestMagazinesList();
                }
                break;

                case "old":
                {
                    // Running downloads are stopped before the chosen issue's trackers are
                    // requested.
                    stopAllServices();
                    // backIssueId was read above, before the preferences are cleared.
                    magazine_to_open = backIssueId;
                    directoryManager.resetManager();
                    SharedPreferences.Editor editor = pref.edit();
                    editor.clear();
                    editor.apply();
                    requestTrackerMagazineToOpen();
                }
                break;

                case "test":
                {
                    stopAllServices();
                    magazine_to_open = qrIssueId;
                    directoryManager.resetManager();
                    // Test mode empties its own directory and, unlike the other cases, keeps the
                    // preferences.
                    directoryManager.clearTestDir();
                    directoryManager.setManagerForTestQR();
                    requestTrackerExperienceToOpen();
                }
                break;

                case "nearme": {
                    stopAllServices();
                    directoryManager.resetManager();
                    // This is called before the clear because it reads current_magazine from the
                    // same preferences; clearing first would send an empty experience_id.
                    requestLocationExperiencesToOpen();
                    SharedPreferences.Editor editor = pref.edit();
                    editor.clear();
                    editor.apply();
                }
                break;
            }
        } else {
           try {
                // Offline: a missing file, a missing key or an empty array throws here and ends in
                // magazine_not_found through the catch below.
                JSONObject listMagazines = directoryManager.readListMagazinesMetadataJson();
                JSONObject data = listMagazines.getJSONObject("data");
                JSONArray magazines_metadata = data.getJSONArray("magazines_metadata");
                // The first metadata entry is taken as the latest published issue.
                JSONObject single_magazine = magazines_metadata.getJSONObject(0);
                MagazineMetadata magazineMetadata = new MagazineMetadata(single_magazine);

                String productIdLastPublished = magazineMetadata.getProduct_id();

                JSONObject completedDownloadMagazines = directoryManager.readCompletedDownloadMagazines();
                JSONArray completedDownloadMagazines_array  = completedDownloadMagazines.getJSONArray("downloaded_list");
                boolean lastPublishedIsDownloaded = false;
                int moreRecent = 0;
                // Looks for the latest issue among the downloaded ones, tracking the highest
                // numeric product id seen before any match. Example: latest 12, downloaded 9 and
                // 11, gives no match and moreRecent 11, so issue 11 opens. A non-numeric id makes
                // parseInt throw into the catch.
                for (int j = 0; j < completedDownloadMagazines_array.length(); j++)
                {
                    JSONObject product = completedDownloadMagazines_array.getJSONObject(j);
                    String productId = product.getString("product_id");
                    if(productId.equals(productIdLastPublished))
                    {
                        lastPublishedIsDownloaded = true;
                        break;
                    }else{
                        int prodId = Integer.parseInt(productId);
                        if(prodId > moreRecent){
                            moreRecent = prodId;
                        }
                    }
                }

                if(!lastPublishedIsDownloaded) {
                    // moreRecent stays 0 when nothing was downloaded or every id is 0 or negative,
                    // and then there is nothing to open.
                    if(moreRecent > 0) {
                        productIdLastPublished = "" + moreRecent;
                    }else{
                        magazine_not_found();
                        return;
                    }
                }

                Intent intent = new Intent(ServerConnectionActivity.this, MagazineActivity.class);
                intent.putExtra("magazine_id", productIdLastPublished);
                intent.putExtra("isoffline", true);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                overridePendingTransition(0, 0);
                startActivity(intent);
                finish();

            }catch (Exception e)
            {
                e.printStackTrace();
                magazine_not_found();
                return;
            }
        }
    }

    /**
     * Shows the error toast, then calls checkLastMagazine again after 10000 ms on a Timer thread.
     * This repeats until a connection is found or an issue can be opened, or until the screen is
     * destroyed, which cancels the timer. The toast goes through runOnUiThread because the retries
     * do not run on the UI thread.
     */
    private void magazine_not_found(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ServerConnectionActivity.this, getResources().getString(R.string.login_error), Toast.LENGTH_LONG).show();
            }
        });

        myTimer = new Timer();
        myTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                checkLastMagazine();
            }
        }, 10000);
    }

    /**
     * Final step for the issue paths: it stops SynchService, opens MagazineActivity on
     * magazine_to_open and finishes, so going back does not return here.
     */
    private final BroadcastReceiver continueToMagazineActivity = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // getComponent is non-null whenever a request method has built syncServiceIntent,
            // since each one names SynchService explicitly.
            if (syncServiceIntent.getComponent() != null) {
                stopService(syncServiceIntent);
                Intent intent_magazine_activity = new Intent(ServerConnectionActivity.this,  MagazineActivity.class);
                intent_magazine_activity.putExtra("magazine_id", magazine_to_open);
                intent_magazine_activity.putExtra("FROM_QR", from_qr);
                intent_magazine_activity.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent_magazine_activity);
                finish();
            } else {
                Toast.makeText(getApplicationContext(), "Si è verificato un errore", Toast.LENGTH_SHORT).show();
            }


        }
    };

    /**
     * Fires on the locations actions in nearme mode and opens LocationActivity; unlike the other
     * two receivers, it does not stop SynchService.
     */
    private final BroadcastReceiver continueToLocationActivity = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (syncServiceIntent.getComponent() != null) {
                Intent intent_location_activity = new Intent(ServerConnectionActivity.this,  LocationActivity.class);
                intent_location_activity.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent_location_activity);
                finish();
            } else {
                Toast.makeText(getApplicationContext(), "Si è verificato un errore", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Fires on the covers actions: the first list entry becomes magazine_to_open and its trackers
     * are requested, whose trackers actions then reach continueToMagazineActivity.
     */
    private final BroadcastReceiver continueToDownloadTracker = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (syncServiceIntent.getComponent() != null) {
                stopService(syncServiceIntent);

                JSONObject listMagazines = directoryManager.readListMagazinesMetadataJson();
                try {
                    JSONObject data = listMagazines.getJSONObject("data");
                    JSONArray magazines_metadata = data.getJSONArray("magazines_metadata");

                    // An empty list shows a dialog whose button requests the list again; this
                    // receiver stays registered, so the next covers action is handled here again.
                    if(magazines_metadata.length() != 0)
                    {
                        JSONObject single_magazine = magazines_metadata.getJSONObject(0);
                        MagazineMetadata magazineMetadata = new MagazineMetadata(single_magazine);
                        magazine_to_open = magazineMetadata.getProduct_id();
                        requestTrackerMagazineToOpen();
                    } else{
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ServerConnectionActivity.this);

                                // set title
                                alertDialogBuilder.setTitle("Attenzione!");

                                // set dialog message
                                alertDialogBuilder
                                        .setMessage("Non ci sono numeri pubblicati!")
                                        .setNeutralButton("Riprova",new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,int id) {
                                                requestMagazinesList();
                                            }
                                        });


                                AlertDialog alertDialog = alertDialogBuilder.create();
                                alertDialog.show();
                            }
                        });
                    }
                } catch (Exception e) {
                    // A missing or malformed list ends as the offline path does with nothing to open.
                    e.printStackTrace();
                    magazine_not_found();
                }
            } else {
                Toast.makeText(getApplicationContext(), "Si è verificato un errore", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Requests the issue list. REMOTE_SERVER comes from server_address_to_connect here, while the
     * other request methods read it straight from localConfiguration; both hold the same value
     * outside nearme mode.
     */
    public void requestMagazinesList() {
        syncServiceIntent = new Intent(this, SynchService.class);
        syncServiceIntent.putExtra("op","download_magazines");
        syncServiceIntent.putExtra("CLIENT_ID",localConfiguration.get("CLIENT_ID"));
        syncServiceIntent.putExtra("REMOTE_SERVER",server_address_to_connect);
        syncServiceIntent.putExtra("REMOTE_URL_PATH",localConfiguration.get("REMOTE_URL_PATH"));
        syncServiceIntent.putExtra("REMOTE_URL_PATH_UPLOAD", localConfiguration.get("REMOTE_URL_PATH_UPLOAD"));
        syncServiceIntent.putExtra("REMOTE_URL_PATH_DOWNLOAD",localConfiguration.get("REMOTE_URL_PATH_DOWNLOAD"));

        JobService.enqueueWork(getApplicationContext(), syncServiceIntent);
    }

    /**
     * Requests only the trackers of magazine_to_open, sent as magazine_id.
     */
    void requestTrackerMagazineToOpen() {
        syncServiceIntent = new Intent(this, SynchService.class);
        syncServiceIntent.putExtra("op","download_magazine_only_trackers");
        syncServiceIntent.putExtra("magazine_id",magazine_to_open);
        syncServiceIntent.putExtra("CLIENT_ID",localConfiguration.get("CLIENT_ID"));
        syncServiceIntent.putExtra("REMOTE_SERVER",localConfiguration.get("REMOTE_SERVER"));
        syncServiceIntent.putExtra("REMOTE_URL_PATH",localConfiguration.get("REMOTE_URL_PATH"));
        syncServiceIntent.putExtra("REMOTE_URL_PATH_UPLOAD", localConfiguration.get("REMOTE_URL_PATH_UPLOAD"));
        syncServiceIntent.putExtra("REMOTE_URL_PATH_DOWNLOAD",localConfiguration.get("REMOTE_URL_PATH_DOWNLOAD"));

        JobService.enqueueWork(getApplicationContext(), syncServiceIntent);
    }

    /**
     * Same as the magazine variant but for a QR test experience, sent as experience_id.
     */
    void requestTrackerExperienceToOpen() {
        syncServiceIntent = new Intent(this, SynchService.class);
        syncServiceIntent.putExtra("op","download_experience_only_trackers");
        syncServiceIntent.putExtra("experience_id",magazine_to_open);
        syncServiceIntent.putExtra("CLIENT_ID",localConfiguration.get("CLIENT_ID"));
        syncServiceIntent.putExtra("REMOTE_SERVER",localConfiguration.get("REMOTE_SERVER"));
        syncServiceIntent.putExtra("REMOTE_URL_PATH",localConfiguration.get("REMOTE_URL_PATH"));
        syncServiceIntent.putExtra("REMOTE_URL_PATH_UPLOAD", localConfiguration.get("REMOTE_URL_PATH_UPLOAD"));
        syncServiceIntent.putExtra("REMOTE_URL_PATH_DOWNLOAD",localConfiguration.get("REMOTE_URL_PATH_DOWNLOAD"));

        JobService.enqueueWork(getApplicationContext(), syncServiceIntent);
    }

    /**
     * Requests the location experience named by current_magazine in the preferences; if the key is
     * absent, an empty id is sent.
     */
    void requestLocationExperiencesToOpen() {
        SharedPreferences mPrefs = getSharedPreferences("Magazines", MODE_PRIVATE);
        String current_magazine_ID = mPrefs.getString("current_magazine", "");

        syncServiceIntent = new Intent(this, SynchService.class);
        syncServiceIntent.putExtra("op","download_location_experience");
        syncServiceIntent.putExtra("experience_id",current_magazine_ID);
        syncServiceIntent.putExtra("CLIENT_ID",localConfiguration.get("CLIENT_ID"));
        syncServiceIntent.putExtra("REMOTE_SERVER",localConfiguration.get("REMOTE_SERVER"));
        syncServiceIntent.putExtra("REMOTE_URL_PATH",localConfiguration.get("REMOTE_URL_PATH"));
        syncServiceIntent.putExtra("REMOTE_URL_PATH_UPLOAD", localConfiguration.get("REMOTE_URL_PATH_UPLOAD"));
        syncServiceIntent.putExtra("REMOTE_URL_PATH_DOWNLOAD",localConfiguration.get("REMOTE_URL_PATH_DOWNLOAD"));

        JobService.enqueueWork(getApplicationContext(), syncServiceIntent);
    }

    private void readServerConfig() {
        configurationManager = new ConfigurationManager();
        // Loads the settings from the raw config resource, which localConfiguration then holds.
        configurationManager.initConfiguration(ServerConnectionActivity.this, R.raw.config);
        localConfiguration = configurationManager.getLocalConfiguration();

        // DirectoryManager is obtained through getInstance and rooted at the app's private files
        // directory; initFolders runs before any read or reset of it.
        directoryManager = DirectoryManager.getInstance(this.getFilesDir().getPath());
        generalUtil = new GeneralUtil();
        directoryManager.initFolders();

        String start_type = getSharedPreferences("Magazines", MODE_PRIVATE).getString("start_type", "last");
        if(!start_type.equals("nearme"))
            server_address_to_connect = localConfiguration.get("REMOTE_SERVER");
    }

    /**
     * Stops DownloadService and SynchService so that a new targeted download does not run
     * alongside earlier work.
     */
    private void stopAllServices() {
        // stop services
        Intent servicedown = new Intent(this.getBaseContext(), DownloadService.class);
        stopService(servicedown);

        Intent sy = new Intent(this.getBaseContext(), SynchService.class);
        stopService(sy);
    }

    @Override
    protected void onDestroy() {
        // Each unregister has its own try because unregisterReceiver throws for a receiver that
        // was never registered. That happens for one of the two screen receivers, or for all three
        // when go never ran.
        try {
            unregisterReceiver(continueToDownloadTracker);
        } catch (Exception e) {

        }
        try {
            unregisterReceiver(continueToMagazineActivity);
        } catch (Exception e) {

        }
        try {
            unregisterReceiver(continueToLocationActivity);
        } catch (Exception e) {

        }
        // Cancels the pending offline retry so that checkLastMagazine does not run after the
        // screen is gone.
        if (myTimer != null) {
            myTimer.cancel();
        }
        super.onDestroy();
    }

}
