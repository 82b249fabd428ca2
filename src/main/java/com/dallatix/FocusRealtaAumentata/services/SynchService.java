/*
 * Runs as a started service that, per start command, posts a JSON query chosen by the "op" extra
 * and turns the reply into JSON files, cover images and download jobs. The magazine list path
 * saves metadata, then downloads covers one by one and ends with a covers broadcast. Magazine,
 * experience and location paths fill an asset map or tracking list and pass one trigger at a time
 * to DownloadService through JobService.enqueueWork; a COMPLETED_DOWNLOAD_trigger_id broadcast
 * then stops that job and, for assets, starts the next, as two progress flags decide. Network
 * calls run in doInBackground; results, onStartCommand and the receiver share the fields on the
 * main thread.
 */
package com.dallatix.FocusRealtaAumentata.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.dallatix.FocusRealtaAumentata.R;
import com.dallatix.FocusRealtaAumentata.bean.ARPackage;
import com.dallatix.FocusRealtaAumentata.bean.Magazine;
import com.dallatix.FocusRealtaAumentata.bean.MagazineMetadata;
import com.dallatix.FocusRealtaAumentata.manager.DirectoryManager;
import com.dallatix.FocusRealtaAumentata.query.ARMediaQueryManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * It offers no binding, since onBind returns null, and on API 26 and later it runs in the
 * foreground with one notification for as long as it lives.
 */
public class SynchService extends Service {

    /**
     * Registered in onCreate and unregistered in onDestroy; it advances the download queue when a
     * COMPLETED_DOWNLOAD_trigger_id broadcast arrives.
     */
    BroadcastReceiver mReceiver;

    /**
     * Obtained from DirectoryManager.getInstance with the app's files directory on every start
     * command; all JSON files and covers are written through it.
     */
    private DirectoryManager directoryManager;
    /**
     * Rebuilt on every start command with the CLIENT_ID extra; it builds the JSON bodies the tasks
     * post, and doInBackground reads it from a pool thread.
     */
    private ARMediaQueryManager arMediaQueryManager;
    /**
     * Server prefix from the REMOTE_SERVER extra, joined directly with the path extras to form
     * request and download URLs, so any separator must already be in the extras.
     */
    private String remote_server_address;
    /**
     * Id sent to DownloadService as magazine_id by the asset and tracker starts; the experience
     * operations store their experience_id here too, and each later start command overwrites it.
     */
    private String magazine_id;

    /**
     * intent is the latest start intent, read again later for REMOTE_URL_PATH_DOWNLOAD; intent_req
     * is the job intent built by the last start method, kept so the matching stop method can pass
     * it to stopService.
     */
    private Intent intent, intent_req;
    /**
     * DownloadReceiver reads these two flags to decide what a completion broadcast means; each
     * start method that enqueues a job sets one and clears the other.
     */
    private boolean isDownloadingAssets = false;
    private boolean isDownloadingTracker = false;
    /**
     * Triggers still to download, keyed by trigger id; processTriggerAssetsStart sends one entry
     * and processTriggerAssetsStop removes it, so the map shrinks by one per completion until it
     * is empty.
     */
    private HashMap<String, ArrayList<ARPackage>> assetsPackagesStack_experience;
    /**
     * Tracking packages sent as a single job under the trigger id tracking_ plus magazine_id; set
     * by the two tracker tasks just before processTriggerTrackerStart reads it.
     */
    private ArrayList<ARPackage> trackingPackagesStack;
    /**
     * Entry sent by the last processTriggerAssetsStart; its key is what processTriggerAssetsStop
     * removes, so stop must run before the next start replaces it.
     */
    private Map.Entry<String, ArrayList<ARPackage>> assetsPackagesStack_experience_entry;
    /**
     * Maps product id to cover file name; a Hashtable rejects null keys and values, so a metadata
     * entry with a null id or cover makes put throw.
     */
    private Hashtable<String, String> coverList; //hash table for covers images
    /**
     * Number of covers finished so far; it is also the position of the next cover in the table's
     * key order, which DownloadCoversTask uses to find that cover.
     */
    private int indexFileDownloading = 0;

    //experience comprehensive size ~
    private Integer experience_totalSize = 0;

    //connection settings
    private int connectionTimeout = 30000;

    /**
     * Creating a Service component
     * Used for performing long-running operations in the background, without a user interface
     */
    @Override
    public void onCreate() {
        // The foreground notification is posted before anything else, and the receiver is
        // registered once here rather than on every start command.
        super.onCreate();
        /**
         * For new Android version
         */
        initForegroundService();

        //Fase di registration del broadcaster receiver
        mReceiver = new DownloadReceiver();
        // Registered without a handler, so onReceive runs on the main thread, the same thread as
        // onPostExecute and onStartCommand, which also change the queue fields.
        registerReceiver(mReceiver, new IntentFilter("COMPLETED_DOWNLOAD_trigger_id") );
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Called again on each start; on API 26 and later it re-posts notification id 1, replacing
        // the one from onCreate rather than adding a second.
        initForegroundService();
        // Kept for later reads of REMOTE_URL_PATH_DOWNLOAD by processCoversStart,
        // DownloadCoversTask and the start methods, which therefore use whichever intent arrived
        // last.
        this.intent = intent;

        // The queue and its total size are rebuilt on every start command. The experience and
        // location tasks later replace the queue with the full map from the magazine content.
        assetsPackagesStack_experience = new HashMap<String, ArrayList<ARPackage>>();
        experience_totalSize = 0;

        // With START_STICKY the system may restart the service with a null intent; then nothing is
        // fetched and only the notification is set up.
        if (intent != null) {

            //COMMON DATA
            String op = intent.getStringExtra("op");
            directoryManager = DirectoryManager.getInstance(this.getFilesDir().getPath());
            // A new query manager is made for each start, and running tasks read the field when
            // they build their body, so they use the newest manager and its CLIENT_ID.
            arMediaQueryManager = new ARMediaQueryManager();
            arMediaQueryManager.setClient_id(intent.getStringExtra("CLIENT_ID"));
            remote_server_address = intent.getStringExtra("REMOTE_SERVER"); //REMOTE SERVER

            //SYNCH OPERATIONS
            if (op != null && op.equals("download_magazines")) {
                // Each op value launches one AsyncTask on the thread pool with the server prefix
                // plus REMOTE_URL_PATH as its only argument; a missing or unknown op launches
                // nothing, and one string can match only one of these checks.
                DownloadMagazinesTask downloadMagazinesTask = new DownloadMagazinesTask();
                downloadMagazinesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, remote_server_address + intent.getStringExtra("REMOTE_URL_PATH"));
            }
            if (op != null && op.equals("download_magazine")) {
                magazine_id = intent.getStringExtra("magazine_id");
                String experience_id = intent.getStringExtra("experience_id");
                // Fetches the magazine and queues only the asset entry whose key equals
                // experience_id.
                DownloadMagazineAssetsTask downloadTriggerIdTask = new DownloadMagazineAssetsTask(magazine_id, experience_id);
                downloadTriggerIdTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, remote_server_address + intent.getStringExtra("REMOTE_URL_PATH"));
            }
            if (op != null && op.equals("download_magazine_only_trackers")) {
                magazine_id = intent.getStringExtra("magazine_id");
                DownloadMagazineTrackersTask downloadTriggerIdTrackersTask = new DownloadMagazineTrackersTask(magazine_id);
                downloadTriggerIdTrackersTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, remote_server_address + intent.getStringExtra("REMOTE_URL_PATH"));
            }
            if (op != null && op.equals("download_experience")) {
                // The experience operations put experience_id into magazine_id, so it becomes the
                // magazine_id extra and, for trackers, part of the tracking_ trigger id sent to
                // DownloadService.
                magazine_id = intent.getStringExtra("experience_id");
                DownloadExperienceAssetsTask downloadTriggerExperienceAssetsTask = new DownloadExperienceAssetsTask(magazine_id);
                downloadTriggerExperienceAssetsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, remote_server_address + intent.getStringExtra("REMOTE_URL_PATH"));
            }
            if (op != null && op.equals("download_experience_only_trackers")) {
                magazine_id = intent.getStringExtra("experience_id");
                DownloadExperienceTrackersTask downloadTriggerExperienceTrackersTask = new DownloadExperienceTrackersTask(magazine_id);
                downloadTriggerExperienceTrackersTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, remote_server_address + intent.getStringExtra("REMOTE_URL_PATH"));
            }
            if (op != null && op.equals("download_location_experience")) {
                magazine_id = intent.getStringExtra("experience_id");
                // This task sends COMPLETED_DOWNLOAD_locations and may then queue assets as the
                // experience task does.
                DownloadLocationExperience downloadLocationExperience = new DownloadLocationExperience(magazine_id);
                downloadLocationExperience.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, remote_server_address + intent.getStringExtra("REMOTE_URL_PATH"));
            }
        }

        return START_STICKY; //The system re-creates the service after it has been killed.
    }


    /**
     * Creating a Foreground Service for Tracker
     */
    private void initForegroundService() {
        // Below API 26 nothing is posted and the service runs as an ordinary background service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "Focus Realtà Aumentata Download Service";
            String channelName = "Focus Realtà Aumentata Download Service";
            // A channel whose id already exists is not created twice, so repeated calls reuse one
            // channel; IMPORTANCE_NONE is the lowest importance level.
            NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);
            NotificationManager manager = (NotificationManager) Objects.requireNonNull(getSystemService(Context.NOTIFICATION_SERVICE));
            manager.createNotificationChannel(chan);

            Notification notification = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(R.drawable.app_icon)
                    .setContentTitle("Controllo dei contenuti in corso...")
                    .setContentText("")
                    .build();
            // The id 1 is fixed, so every call updates the same notification; stopForeground in
            // onTaskRemoved removes it.
            startForeground(1, notification);
        }
    }

    /**
     * Download cover
     */
    private void processCoversStart() {
        // An empty list means there are no covers, so completion is broadcast at once and no task
        // starts.
        if (this.coverList.size() != 0) {
            String local_filename;
            String remote_path;

            // Takes the first key in the Hashtable's iteration order; DownloadCoversTask later
            // skips as many keys as covers done, so both rely on that order staying the same while
            // the table is not changed.
            String product_id = this.coverList.keySet().iterator().next();
            String cover_filename = this.coverList.get(product_id);
            String local_filename_extension = "";
            // The extension is the text after the last dot when that dot is not the first
            // character: cover.jpg gives jpg and archive.tar.gz gives gz, while cover and .png
            // give an empty extension and a local name ending in a bare dot.
            int i = cover_filename.lastIndexOf('.');
            if (i > 0) {
                local_filename_extension = cover_filename.substring(i + 1);
            }

            //path
            remote_path = remote_server_address + intent.getStringExtra("REMOTE_URL_PATH_DOWNLOAD") + cover_filename;
            // The local file is named by product id, not by the remote name: product p1 with cover
            // a/b.jpg is saved as the metadata directory plus p1.jpg.
            local_filename = directoryManager.getMagazinesMetadataDirectory() + File.separator + product_id + "." + local_filename_extension;

            DownloadCoversTask downloadCoversTask = new DownloadCoversTask(remote_path, local_filename);
            // Each task downloads one cover and its onPostExecute starts the next, so covers are
            // fetched one at a time.
            downloadCoversTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } else {
            Intent intent_ = new Intent("COMPLETED_DOWNLOAD_covers");
            sendBroadcast(intent_);
        }
    }

    /**
     * Trigger tracker
     */
    private void processTriggerTrackerStart() {


        // An empty tracking list broadcasts COMPLETED_DOWNLOAD_trackers at once and leaves both
        // flags as they were.
        if (trackingPackagesStack.size() != 0) {

            // Marks the tracker job as running, so the next COMPLETED_DOWNLOAD_trigger_id
            // broadcast runs processTriggerTrackerStop.
            isDownloadingTracker = true;
            isDownloadingAssets = false;

            // All tracking packages go into one job here, whereas assets go one trigger per job.
            intent_req = new Intent(getBaseContext(), DownloadService.class);
            intent_req.putExtra("magazine_id", magazine_id);
            intent_req.putExtra("trigger_id", "tracking_" + magazine_id);
            intent_req.putExtra("trigger_data", trackingPackagesStack);
            // experience_totalSize is the sum that this request's magazine task added. The
            // experience and location tasks add nothing to it.
            intent_req.putExtra("experience_totalSize", experience_totalSize);
            // The download base is the server prefix plus REMOTE_URL_PATH_DOWNLOAD from the latest
            // start intent.
            intent_req.putExtra("REMOTE_URL_PATH", remote_server_address + this.intent.getStringExtra("REMOTE_URL_PATH_DOWNLOAD"));

            // The intent names DownloadService but is handed to JobService.enqueueWork; intent_req
            // is still kept for stopService in the stop method.
            JobService.enqueueWork(getApplicationContext(), intent_req);
        } else {
            Intent intent_ = new Intent("COMPLETED_DOWNLOAD_trackers");
            sendBroadcast(intent_);
        }
    }

    /**
     * Reset Tracker services
     */
    private void processTriggerTrackerStop() {
        // Stops DownloadService with the tracker job's intent, clears the tracker flag so later
        // broadcasts are ignored, and reports the trackers as done.
        stopService(intent_req);
        isDownloadingTracker = false;

        Intent intent = new Intent("COMPLETED_DOWNLOAD_trackers");
        sendBroadcast(intent);
    }

    /**
     * Trigger ID
     */
    private void processTriggerAssetsStart() {
        // An empty map enqueues and broadcasts nothing and leaves the flags unchanged; this is how
        // the asset chain ends after its last trigger.
        if (assetsPackagesStack_experience.size() != 0) {

            isDownloadingTracker = false;
            isDownloadingAssets = true;

            // A HashMap has no fixed order, so which trigger goes first is unspecified; the chosen
            // entry is kept for the stop method.
            assetsPackagesStack_experience_entry = assetsPackagesStack_experience.entrySet().iterator().next();
            intent_req = new Intent(getBaseContext(), DownloadService.class);
            intent_req.putExtra("magazine_id", magazine_id);
            intent_req.putExtra("trigger_id", assetsPackagesStack_experience_entry.getKey());
            intent_req.putExtra("trigger_data", assetsPackagesStack_experience_entry.getValue());
            intent_req.putExtra("experience_totalSize", experience_totalSize);
            intent_req.putExtra("REMOTE_URL_PATH", remote_server_address + this.intent.getStringExtra("REMOTE_URL_PATH_DOWNLOAD"));

            JobService.enqueueWork(getApplicationContext(), intent_req);
        }

    }

    /**
     * Reset trigger id services
     */
    private void processTriggerAssetsStop() {
        // Runs before processTriggerAssetsStart in DownloadReceiver: it stops the job just
        // finished and removes its trigger, so the next start picks another entry. Removing a key
        // that is already gone changes nothing.
        stopService(intent_req);
        assetsPackagesStack_experience.remove(assetsPackagesStack_experience_entry.getKey());
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // When the user removes the app's task, the notification is taken down and the service
        // stops itself, which leads to onDestroy.
        super.onTaskRemoved(rootIntent);
        /**
         * For new Android version
         */
        stopForeground(true);
        stopSelf();
    }


    @Override
    public IBinder onBind(Intent arg0) {
        // Returning null means clients cannot bind; the service is driven only by start intents
        // and broadcasts.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clearing both flags first makes any completion broadcast that still arrives before
        // unregistering fall through the receiver without action.
        isDownloadingAssets = false;
        isDownloadingTracker = false;

        stopAll();

        Log.i("DEBUG", "END - SYNC SERVICE");

        // unregisterReceiver throws if the receiver is not registered, so the exception is caught
        // and only printed.
        try{
            if (mReceiver != null){
                unregisterReceiver(mReceiver);
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    public void stopAll() {
        // Explicit intent for DownloadService; stopService stops it if it is running and does
        // nothing otherwise.
        Intent intent = new Intent(getBaseContext(), DownloadService.class);
        stopService(intent);
    }

    /**
     * AsyncTask Operations
     */
    class DownloadMagazinesTask extends AsyncTask<String, Void, JSONObject> {

        /**
         * Set in doInBackground on a pool thread and read in onPostExecute on the main thread, so
         * a timeout adds a toast to the usual error handling.
         */
        boolean timeoutError = false;

        /**
         * The table is created when the task is built on the main thread, so every magazines
         * request starts with an empty cover list that onPostExecute then fills, and no cover
         * counted as downloaded.
         */
        DownloadMagazinesTask(){
            //special cover images stack
            coverList = new Hashtable<>();
            indexFileDownloading = 0;
        }

        @Override
        protected JSONObject doInBackground(String... urls) {

            // Posts a JSON body and reads the whole reply; any failure, including a parse error,
            // yields null, which onPostExecute treats as an error.
            StringBuilder result = new StringBuilder();
            JSONObject jsonObject;
            BufferedReader bufferedReader;
            HttpURLConnection connection;

            try {
                connection = (HttpURLConnection) new URL(urls[0]).openConnection();
                connection.setReadTimeout(connectionTimeout);
                connection.setConnectTimeout(connectionTimeout);
                // POST with output enabled; the body is written before getInputStream, which sends
                // the request and waits for the reply.
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type","application/json");
                connection.setDoInput(true);
                connection.setDoOutput(true);

                JSONObject postJsonObject = arMediaQueryManager.createQueryForMagazinesList(false);

                OutputStream os = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, StandardCharsets.UTF_8));

                writer.write(postJsonObject.toString());
                writer.flush();
                writer.close();
                // For an HTTP error status HttpURLConnection throws here, so such replies also end
                // as null.
                InputStream responseStream = connection.getInputStream();

                bufferedReader = new BufferedReader(new InputStreamReader(responseStream, StandardCharsets.UTF_8));
                String line;

                // readLine drops line breaks, so the reply is joined into one line, which
                // JSONObject parses the same way.
                while ((line = bufferedReader.readLine()) != null) {
                    result.append(line);
                }
                bufferedReader.close();
                responseStream.close();
                connection.disconnect();
                os.close();

                // A reply that is not a JSON object throws here and is handled like a network
                // failure.
                jsonObject = new JSONObject(result.toString());

            } catch (Exception e) {

                if (e instanceof SocketTimeoutException){
                    timeoutError = true;
                }

                e.printStackTrace();
                jsonObject = null;

            }

            return jsonObject;
        }

        @Override
        protected void onPostExecute(JSONObject jobj) {
            super.onPostExecute(jobj);

            // The toast only informs; since jobj is null after a timeout, the error broadcast
            // below still follows.
            if (timeoutError){
                Toast.makeText(getApplicationContext(), R.string.slow_connection, Toast.LENGTH_LONG).show();
            }

            try {
                if (jobj != null) {

                    // The full reply is saved first; if the save returns false, no covers are
                    // fetched and the error broadcast is sent.
                    if (directoryManager.writeMagazinesMetadataJson(jobj)){ //magazine covers json

                        JSONArray jsonArray_magazinesMetadata = null;
                        // A missing data or magazines_metadata key throws JSONException, which the
                        // catch below turns into COMPLETED_DOWNLOAD_covers_errors.
                        JSONObject json_magazinesMetadata = jobj.getJSONObject("data");

                        //Params
                        Object magazines_metadata = json_magazinesMetadata.get("magazines_metadata");

                        //puo essere un oggetto quando un solo risultato, un array quando piu risultati
                        if (!json_magazinesMetadata.isNull("magazines_metadata")) {
                            // An array is used as it is; any other non-null value, such as a
                            // single object, is wrapped below.
                            if (magazines_metadata instanceof JSONArray) {
                                jsonArray_magazinesMetadata = json_magazinesMetadata.getJSONArray("magazines_metadata");
                            } else {
                                // A single magazine is saved again as a one-entry array, the form
                                // that the readers of the list expect.
                                jsonArray_magazinesMetadata = new JSONArray().put(magazines_metadata);
                                json_magazinesMetadata.put("magazines_metadata", jsonArray_magazinesMetadata);
                                // The reply is written a second time so that the saved file holds
                                // the array form.
                                directoryManager.writeMagazinesMetadataJson(jobj);
                            }
                        }

                        // requireNonNull throws when magazines_metadata was JSON null and the
                        // array was never set, so that case also ends in the error broadcast;
                        // otherwise, for example, three entries add three covers.
                        for (int i = 0; i < Objects.requireNonNull(jsonArray_magazinesMetadata).length(); i++) {
                            MagazineMetadata magazineMetadata = new MagazineMetadata(jsonArray_magazinesMetadata.getJSONObject(i));
                            // Entries with the same product id overwrite one another, so the table
                            // holds one cover per id and can have fewer covers than the array has
                            // entries.
                            coverList.put(magazineMetadata.getProduct_id(), magazineMetadata.getProduct_cover_image());
                        }

                        /**
                         * process covers
                         * */
                        processCoversStart();
                    }
                    else {
                        Intent intent_ = new Intent("COMPLETED_DOWNLOAD_covers_errors");
                        sendBroadcast(intent_);
                    }

                } else { //errore

                    Intent intent_ = new Intent("COMPLETED_DOWNLOAD_covers_errors");
                    sendBroadcast(intent_);
                }

            } catch (Exception e) {
                e.printStackTrace();

                Intent intent_ = new Intent("COMPLETED_DOWNLOAD_covers_errors");
                sendBroadcast(intent_);
            }

        }
    }

    class DownloadCoversTask extends AsyncTask<String, Integer, Long> {

        private String remote_path;
        private String local_path;
        boolean timeoutError = false;

        DownloadCoversTask(String remote_path, String local_path){

            this.remote_path = remote_path;
            this.local_path = local_path;
        }

        @Override
        protected Long doInBackground(String... params) {

            try {

                // The remote and local paths come from the constructor; the execute arguments are
                // not read.
                URL url = new URL(remote_path);
                URLConnection cn = url.openConnection();
                cn.setUseCaches(false);

                // getContentLength connects and returns -1 when the server sends no length; then
                // no progress is published.
                int fileSize = cn.getContentLength();
                File file = new File(local_path);
                File file_temp = new File(local_path+".tmp");
                // The parent folder is made with mkdir, which creates only the last level, so the
                // directories above it must already exist.
                File cashfileDirectory = new File(Objects.requireNonNull(file.getParent()));


                if (!cashfileDirectory.exists() || !cashfileDirectory.isDirectory()) {
                    cashfileDirectory.mkdir();
                }

                //se esiste ma e' corrotto
                if (file_temp.exists()){
                    // A leftover .tmp file comes from an interrupted run and is deleted before
                    // anything else.
                    file_temp.delete();
                }

                //se esiste gia
                if (file.exists()){
                    // A cover already saved is not fetched again and its length is returned as the
                    // result; an empty file returns 0, which onPostExecute handles as a failure.
                    return file.length();
                }

                InputStream input = new BufferedInputStream(cn.getInputStream());
                FileOutputStream fileOutput = new FileOutputStream(file_temp);
                // Bytes go to the .tmp file first; the final name appears only after a complete
                // read, through renameTo below.
                BufferedOutputStream buffer = new BufferedOutputStream(fileOutput,1024);



                byte data[] = new byte[1024];
                long total = 0;
                int count, progress, new_progress;
                // progress is one hundredth of the size and new_progress the next byte count at
                // which a value is published. Example: size 50000 gives step 500; the first 1024
                // bytes exceed 0, so 2 percent is published and the threshold becomes 500, and
                // since each read adds more than one step, every read publishes. Sizes under 100
                // give step 0.
                progress = fileSize/100;
                new_progress = 0;
                publishProgress(0);

                // read returns -1 at end of stream and, asked for 1024 bytes, never returns 0, so
                // the loop ends only at end of stream or by exception.
                while ((count = input.read(data, 0, 1024)) >= 0) {
                    total += count;
                    if (fileSize >0 && total > new_progress){
                        new_progress+= progress;
                        // total is a long, so total * 100 cannot overflow int even for large
                        // files.
                        publishProgress((int) ((total * 100) / fileSize));
                    }
                    buffer.write(data, 0, count);
                }

                // The streams are closed before renameTo, so the whole buffer is flushed to the
                // .tmp file before it takes the final name.
                buffer.close();
                fileOutput.close();
                input.close();

                //sostituisci file
                file_temp.renameTo(file);

                // total is the number of bytes read; an empty body returns 0, which is handled as
                // a failure.
                return total; //successo operazione

            } catch (Exception e) {
                if (e instanceof SocketTimeoutException){
                    timeoutError = true;
                }

                e.printStackTrace();
            }
            // Any exception ends here with -1, which stops the cover chain in onPostExecute.
            return -1L;
        }

        @Override
        protected void onPostExecute(Long result) {
            super.onPostExecute(result);

            if (timeoutError){
                Toast.makeText(getApplicationContext(), R.string.slow_connection, Toast.LENGTH_LONG).show();
            }

            // Only a positive byte count continues the chain; 0 or -1 broadcasts
            // COMPLETED_DOWNLOAD_covers_errors and fetches no more covers.
            if (result > 0 ) {

                //Next file cover to download
                indexFileDownloading++;
                // The count is raised before the check: with 3 covers, the first success makes it
                // 1 and the third makes it 3, equal to the size, which ends the chain.
                if (indexFileDownloading == coverList.size()) {
                    Intent intent = new Intent("COMPLETED_DOWNLOAD_covers");
                    sendBroadcast(intent);
                } else {
                    String local_filename;
                    String remote_path;

                    // The next cover is found by skipping as many keys as covers done: with index
                    // 2 the loop skips the first two keys and the next key is the third cover, so
                    // position 0 matches the key that processCoversStart used.
                    Iterator<String> keys = coverList.keySet().iterator();
                    for (int i = 0; i < indexFileDownloading; i++) {
                        if (keys.hasNext()) {
                            keys.next();
                        }
                    }

                    if (keys.hasNext()) {
                        String product_id = keys.next();
                        String cover_filename = coverList.get(product_id);
                        String local_filename_extension = "";
                        int i = cover_filename.lastIndexOf('.');
                        if (i > 0) {
                            local_filename_extension = cover_filename.substring(i + 1);
                        }

                        //path
                        remote_path = remote_server_address + intent.getStringExtra("REMOTE_URL_PATH_DOWNLOAD") + cover_filename;
                        local_filename = directoryManager.getMagazinesMetadataDirectory() + File.separator + product_id + "." + local_filename_extension;

                        DownloadCoversTask downloadCoversTask = new DownloadCoversTask(remote_path, local_filename);
                        downloadCoversTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        // Reached only if the table has fewer keys than the index implies; the
                        // chain then stops with a toast and no broadcast.
                        Toast.makeText(getApplicationContext(), "Si è verificato un errore", Toast.LENGTH_SHORT).show();
                    }
                }
            }
            else {
                Intent intent_ = new Intent("COMPLETED_DOWNLOAD_covers_errors");
                sendBroadcast(intent_);
            }
        }
    }

    class DownloadMagazineAssetsTask extends AsyncTask<String, Void, JSONObject> {

        boolean timeoutError = false;
        private String magazine_id;
        private String experience_id;

        DownloadMagazineAssetsTask(String magazine_id, String experience_id){
            this.magazine_id = magazine_id;
            this.experience_id = experience_id;
        }

        @Override
        protected JSONObject doInBackground(String... urls) {

            StringBuilder result = new StringBuilder();
            JSONObject jsonObject;
            BufferedReader bufferedReader;
            HttpURLConnection connection;

            try {
                connection = (HttpURLConnection) new URL(urls[0]).openConnection();
                connection.setReadTimeout(connectionTimeout);
                connection.setConnectTimeout(connectionTimeout);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type","application/json");
                connection.setDoInput(true);
                connection.setDoOutput(true);

                // Same request steps as DownloadMagazinesTask, posting a magazine details query
                // for this task's magazine_id.
                JSONObject postJsonObject = arMediaQueryManager.createQueryForMagazineDetails(magazine_id);

                OutputStream os = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, StandardCharsets.UTF_8));

                writer.write(postJsonObject.toString());
                writer.flush();
                writer.close();
                InputStream responseStream = connection.getInputStream();

                bufferedReader = new BufferedReader(new InputStreamReader(responseStream, StandardCharsets.UTF_8));
                String line;

                while ((line = bufferedReader.readLine()) != null) {
                    result.append(line);
                }
                bufferedReader.close();
                responseStream.close();
                connection.disconnect();
                os.close();

                jsonObject = new JSONObject(result.toString());

            } catch (Exception e) {

                if (e instanceof SocketTimeoutException){
                    timeoutError = true;
                }

                e.printStackTrace();
                jsonObject = null;

            }

            return jsonObject;
        }

        @Override
        protected void onPostExecute(JSONObject jobj) {
            super.onPostExecute(jobj);

            if (timeoutError){
                Toast.makeText(getApplicationContext(), R.string.slow_connection, Toast.LENGTH_LONG).show();
            }

            try {
                if (jobj != null) {

                    JSONObject magazine = null;
                    // Only a magazine that is a JSON object is saved and used; an array or JSON
                    // null leaves magazine null and leads to the error broadcast, and a missing
                    // key throws into the catch.
                    JSONObject json_magazine = jobj.getJSONObject("data");

                    //Params
                    Object jobj_magazine = json_magazine.get("magazine");

                    //dati del prodotto/magazine da salvare per futuri utilizzi
                    //TODO controlla se esistono aggiornamenti
                    if (!json_magazine.isNull("magazine")) {

                        if (jobj_magazine instanceof JSONObject) {
                            magazine = json_magazine.getJSONObject("magazine");

                            //write json in directory
                            directoryManager.writeMagazineJson(magazine, magazine_id);
                        }
                    }


                        //Write Experience Details
                        if (magazine != null) {

                            //logiche per download dei vari assets TRIGGER
                            Magazine magazine_ = new Magazine(magazine);

                            // Keeps only the entry whose key equals experience_id, adding it to
                            // the map made in onStartCommand; with no match the map stays empty
                            // and processTriggerAssetsStart enqueues nothing.
                            for (Map.Entry<String, ArrayList<ARPackage>> entry : magazine_.getContent().getAssetsPackages().entrySet()) {

                                if (entry.getKey().equals(experience_id)) {
                                    assetsPackagesStack_experience.put(entry.getKey(), entry.getValue());
                                }
                            }

                            //comprehensive size
                            for (Iterator<Map.Entry<String, ArrayList<ARPackage>>> iterator =
                                 assetsPackagesStack_experience.entrySet().iterator(); iterator.hasNext(); ) {
                                Map.Entry<String, ArrayList<ARPackage>> entry = iterator.next();
                                for (ARPackage aRpackage : entry.getValue()) {
                                    // Sizes are strings parsed as int and summed, so packages of
                                    // 1200 and 800 give 2000; a size that is not a number throws,
                                    // and the catch sends the error broadcast.
                                    experience_totalSize += Integer.parseInt(aRpackage.getPackage_size());
                                }
                            }

                            // Starts the first asset job; later ones follow from DownloadReceiver.
                            processTriggerAssetsStart();

                        } else { //errore
                            // Errors here use COMPLETED_DOWNLOAD_trigger_id, the action this
                            // service's own receiver listens for; the receiver acts on it only if
                            // a progress flag is set.
                            Intent intent_ = new Intent("COMPLETED_DOWNLOAD_trigger_id");
                            sendBroadcast(intent_);
                        }

                } else { //errore

                    Intent intent_ = new Intent("COMPLETED_DOWNLOAD_trigger_id");
                    sendBroadcast(intent_);
                }

            } catch (Exception e) {
                e.printStackTrace();

                Intent intent_ = new Intent("COMPLETED_DOWNLOAD_trigger_id");
                sendBroadcast(intent_);
            }

        }
    }

    /**
     * Works like DownloadMagazineAssetsTask but takes the magazine's tracking packages instead of
     * its assets.
     */
    class DownloadMagazineTrackersTask extends AsyncTask<String, Void, JSONObject> {

        private String magazine_id;
        boolean timeoutError = false;

        DownloadMagazineTrackersTask(String magazine_id){
            this.magazine_id = magazine_id;
        }

        @Override
        protected JSONObject doInBackground(String... urls) {

            StringBuilder result = new StringBuilder();
            JSONObject jsonObject;
            BufferedReader bufferedReader;
            HttpURLConnection connection;

            try {
                connection = (HttpURLConnection) new URL(urls[0]).openConnection();
                connection.setReadTimeout(connectionTimeout);
                connection.setConnectTimeout(connectionTimeout);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type","application/json");
                connection.setDoInput(true);
                connection.setDoOutput(true);

                JSONObject postJsonObject = arMediaQueryManager.createQueryForMagazineDetails(magazine_id);

                OutputStream os = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, StandardCharsets.UTF_8));

                writer.write(postJsonObject.toString());
                writer.flush();
                writer.close();
                InputStream responseStream = connection.getInputStream();

                bufferedReader = new BufferedReader(new InputStreamReader(responseStream, StandardCharsets.UTF_8));
                String line;

                while ((line = bufferedReader.readLine()) != null) {
                    result.append(line);
                }
                bufferedReader.close();
                responseStream.close();
                connection.disconnect();
                os.close();

                jsonObject = new JSONObject(result.toString());

            } catch (Exception e) {

                if (e instanceof SocketTimeoutException){
                    timeoutError = true;
                }

                e.printStackTrace();
                jsonObject = null;
                System.out.println("DEBUG - DownloadMagazineTrackersTask: " + urls[0]);
            }

            return jsonObject;
        }

        @Override
        protected void onPostExecute(JSONObject jobj) {
            super.onPostExecute(jobj);

            if (timeoutError){
                Toast.makeText(getApplicationContext(), R.string.slow_connection, Toast.LENGTH_LONG).show();
            }

            try {
                if (jobj != null) {

                    JSONObject magazine = null;
                    JSONObject json_magazine = jobj.getJSONObject("data");

                    //Params
                    Object jobj_magazine = json_magazine.get("magazine");

                    //dati del prodotto/magazine da salvare per futuri utilizzi
                    //TODO controlla se esistono aggiornamenti
                    if (!json_magazine.isNull("magazine")) {

                        if (jobj_magazine instanceof JSONObject) {
                            magazine = json_magazine.getJSONObject("magazine");

                            //write json in directory
                            //TODO update writeJSON
                            directoryManager.writeMagazineJson(magazine, magazine_id);
                        }
                    }

                    //Write Experience Details
                    if (magazine != null) {

                        //logiche per download dei vari assets TRIGGER
                        Magazine magazine_ = new Magazine(magazine);
                        // The whole tracking list from the magazine replaces any earlier list.
                        trackingPackagesStack = magazine_.getContent().getTrackingPackages();

                        //comprehensive size
                        for (ARPackage aRpackage : trackingPackagesStack) {
                            // Each tracking package size is added to the total, so packages of 300
                            // and 700 add 1000; a non-numeric size throws and ends in the trackers
                            // broadcast.
                            experience_totalSize += Integer.parseInt(aRpackage.getPackage_size());
                        }

                        processTriggerTrackerStart();

                    } else { //errore
                        // Failure paths send the same COMPLETED_DOWNLOAD_trackers action as a
                        // finished job, so a listener cannot tell them apart by action alone.
                        Intent intent_ = new Intent("COMPLETED_DOWNLOAD_trackers");
                        sendBroadcast(intent_);
                    }

                } else { //errore

                    Intent intent_ = new Intent("COMPLETED_DOWNLOAD_trackers");
                    sendBroadcast(intent_);
                }

            } catch (Exception e) {
                e.printStackTrace();

                Intent intent_ = new Intent("COMPLETED_DOWNLOAD_trackers");
                sendBroadcast(intent_);
            }

        }
    }

    /**
     * Fetches details for the id and queues every asset entry of the result, not just one trigger.
     */
    class DownloadExperienceAssetsTask extends AsyncTask<String, Void, JSONObject> {

        private String magazine_id;
        boolean timeoutError = false;

        DownloadExperienceAssetsTask(String magazine_id){
            this.magazine_id = magazine_id;
        }

        @Override
        protected JSONObject doInBackground(String... urls) {

            StringBuilder result = new StringBuilder();
            JSONObject jsonObject;
            BufferedReader bufferedReader;
            HttpURLConnection connection;

            try {
                connection = (HttpURLConnection) new URL(urls[0]).openConnection();
                connection.setReadTimeout(connectionTimeout);
                connection.setConnectTimeout(connectionTimeout);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type","application/json");
                connection.setDoInput(true);
                connection.setDoOutput(true);

                // Uses createQueryTypeMagazineDetailsTestQR instead of the details query of the
                // magazine tasks.
                JSONObject postJsonObject = arMediaQueryManager.createQueryTypeMagazineDetailsTestQR(magazine_id);

                OutputStream os = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, StandardCharsets.UTF_8));

                writer.write(postJsonObject.toString());
                writer.flush();
                writer.close();
                InputStream responseStream = connection.getInputStream();

                bufferedReader = new BufferedReader(new InputStreamReader(responseStream, StandardCharsets.UTF_8));
                String line;

                while ((line = bufferedReader.readLine()) != null) {
                    result.append(line);
                }
                bufferedReader.close();
                responseStream.close();
                connection.disconnect();
                os.close();

                jsonObject = new JSONObject(result.toString());

            } catch (Exception e) {

                if (e instanceof SocketTimeoutException){
                    timeoutError = true;
                }

                e.printStackTrace();
                jsonObject = null;

            }

            return jsonObject;
        }

        @Override
        protected void onPostExecute(JSONObject jobj) {
            super.onPostExecute(jobj);

            if (timeoutError){
                Toast.makeText(getApplicationContext(), R.string.slow_connection, Toast.LENGTH_LONG).show();
            }

            try {
                if (jobj != null) {

                    JSONObject magazine = null;
                    JSONObject json_magazine = jobj.getJSONObject("data");

                    //Params
                    Object jobj_magazine = json_magazine.get("magazine");

                    //dati del prodotto/magazine da salvare per futuri utilizzi
                    //TODO controlla se esistono aggiornamenti
                    if (!json_magazine.isNull("magazine")) {

                        if (jobj_magazine instanceof JSONObject) {
                            magazine = json_magazine.getJSONObject("magazine");

                            //write json in directory
                            //TODO update writeJSON
                            directoryManager.writeMagazineJson(magazine, magazine_id);
                        }
                    }

                    //Write Experience Details
                    if (magazine != null) {

                        //logiche per download dei vari assets TRIGGER
                        Magazine magazine_ = new Magazine(magazine);
                        // Replaces the map made in onStartCommand with the full assets map, so
                        // every trigger in it is downloaded in turn.
                        assetsPackagesStack_experience = magazine_.getContent().getAssetsPackages();

                        processTriggerAssetsStart();

                    } else { //errore
                        // Errors here use COMPLETED_DOWNLOAD_magazine_id, an action that this
                        // service does not register for.
                        Intent intent_ = new Intent("COMPLETED_DOWNLOAD_magazine_id");
                        sendBroadcast(intent_);
                    }

                } else { //errore

                    Intent intent_ = new Intent("COMPLETED_DOWNLOAD_magazine_id");
                    sendBroadcast(intent_);
                }

            } catch (Exception e) {
                e.printStackTrace();

                Intent intent_ = new Intent("COMPLETED_DOWNLOAD_magazine_id");
                sendBroadcast(intent_);
            }

        }
    }

    /**
     * Same query as DownloadExperienceAssetsTask, but sends the tracking packages as one job.
     */
    class DownloadExperienceTrackersTask extends AsyncTask<String, Void, JSONObject> {

        private String magazine_id;
        boolean timeoutError = false;

        DownloadExperienceTrackersTask(String magazine_id){
            this.magazine_id = magazine_id;
        }

        @Override
        protected JSONObject doInBackground(String... urls) {

            StringBuilder result = new StringBuilder();
            JSONObject jsonObject;
            BufferedReader bufferedReader;
            HttpURLConnection connection;

            try {
                connection = (HttpURLConnection) new URL(urls[0]).openConnection();
                connection.setReadTimeout(connectionTimeout);
                connection.setConnectTimeout(connectionTimeout);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type","application/json");
                connection.setDoInput(true);
                connection.setDoOutput(true);

                JSONObject postJsonObject = arMediaQueryManager.createQueryTypeMagazineDetailsTestQR(magazine_id);

                OutputStream os = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, StandardCharsets.UTF_8));

                writer.write(postJsonObject.toString());
                writer.flush();
                writer.close();
                InputStream responseStream = connection.getInputStream();

                bufferedReader = new BufferedReader(new InputStreamReader(responseStream, StandardCharsets.UTF_8));
                String line;

                while ((line = bufferedReader.readLine()) != null) {
                    result.append(line);
                }
                bufferedReader.close();
                responseStream.close();
                connection.disconnect();
                os.close();

                jsonObject = new JSONObject(result.toString());

            } catch (Exception e) {

                if (e instanceof SocketTimeoutException){
                    timeoutError = true;
                }

                e.printStackTrace();
                jsonObject = null;

            }

            return jsonObject;
        }

        @Override
        protected void onPostExecute(JSONObject jobj) {
            super.onPostExecute(jobj);

            if (timeoutError){
                Toast.makeText(getApplicationContext(), R.string.slow_connection, Toast.LENGTH_LONG).show();
            }

            try {
                if (jobj != null) {

                    JSONObject magazine = null;
                    JSONObject json_magazine = jobj.getJSONObject("data");

                    //Params
                    Object jobj_magazine = json_magazine.get("magazine");

                    //dati del prodotto/magazine da salvare per futuri utilizzi
                    //TODO controlla se esistono aggiornamenti
                    if (!json_magazine.isNull("magazine")) {

                        if (jobj_magazine instanceof JSONObject) {
                            magazine = json_magazine.getJSONObject("magazine");

                            //write json in directory
                            directoryManager.writeMagazineJson(magazine, magazine_id);
                        }
                    }

                    //Write Experience Details
                    if (magazine != null) {

                        //logiche per download dei vari assets TRIGGER
                        Magazine magazine_ = new Magazine(magazine);
                        trackingPackagesStack = magazine_.getContent().getTrackingPackages();

                        processTriggerTrackerStart();

                    } else { //errore
                        Intent intent_ = new Intent("COMPLETED_DOWNLOAD_trackers");
                        sendBroadcast(intent_);
                    }

                } else { //errore

                    Intent intent_ = new Intent("COMPLETED_DOWNLOAD_trackers");
                    sendBroadcast(intent_);
                }

            } catch (Exception e) {
                e.printStackTrace();

                Intent intent_ = new Intent("COMPLETED_DOWNLOAD_trackers");
                sendBroadcast(intent_);
            }

        }
    }


    /**
     * Created and registered in onCreate; it holds no state of its own and reads the service's
     * flags.
     */
    public class DownloadReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // The tracker flag is tested first. Each start method sets one flag and clears the
            // other, so at most one of these branches applies. When neither flag is set, which is
            // the case before any start, once the tracker job has ended and after onDestroy, the
            // broadcast is ignored.
            if(isDownloadingTracker) {

                processTriggerTrackerStop();

            } else if (isDownloadingAssets){

                // Stop comes before start so the finished trigger is removed before the next is
                // picked; otherwise the same entry could be chosen again.
                processTriggerAssetsStop();
                // After the last trigger the map is empty and start returns without clearing
                // isDownloadingAssets, so a further broadcast runs this pair again, calling
                // stopService and removing a key already gone.
                processTriggerAssetsStart();
            }

        }
    }

    /**
     * Fetches location data, saves it, and then queues its assets as DownloadExperienceAssetsTask
     * does.
     */
    class DownloadLocationExperience extends AsyncTask<String, Void, JSONObject> {

        boolean timeoutError = false;

        DownloadLocationExperience(String experience_id){
        }

        @Override
        protected JSONObject doInBackground(String... urls) {

            StringBuilder result = new StringBuilder();
            JSONObject jsonObject;
            BufferedReader bufferedReader;
            HttpURLConnection connection;

            try {
                connection = (HttpURLConnection) new URL(urls[0]).openConnection();
                connection.setReadTimeout(connectionTimeout);
                connection.setConnectTimeout(connectionTimeout);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type","application/json");
                connection.setDoInput(true);
                connection.setDoOutput(true);

                //domanda di location aperta, che non contiene riferimenti ad esperienze
                JSONObject postJsonObject = arMediaQueryManager.createQueryForLocationDetails("0", "0");

                // Same request steps as the other tasks, posting the location details query.
                OutputStream os = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, StandardCharsets.UTF_8));

                writer.write(postJsonObject.toString());
                writer.flush();
                writer.close();
                InputStream responseStream = connection.getInputStream();

                bufferedReader = new BufferedReader(new InputStreamReader(responseStream, StandardCharsets.UTF_8));
                String line;

                while ((line = bufferedReader.readLine()) != null) {
                    result.append(line);
                }
                bufferedReader.close();
                responseStream.close();
                connection.disconnect();
                os.close();

                jsonObject = new JSONObject(result.toString());

            } catch (Exception e) {

                if (e instanceof SocketTimeoutException){
                    timeoutError = true;
                }

                e.printStackTrace();
                jsonObject = null;

            }

            return jsonObject;
        }

        @Override
        protected void onPostExecute(JSONObject jobj) {
            super.onPostExecute(jobj);

            if (timeoutError){
                Toast.makeText(getApplicationContext(), R.string.slow_connection, Toast.LENGTH_LONG).show();
            }

            try {
                if (jobj != null) {

                    JSONObject magazine = null;
                    // The reply's data.geo_exp object is both saved as locations and parsed as a
                    // Magazine for its assets.
                    JSONObject json_magazine = jobj.getJSONObject("data");

                    //PARAMS
                    Object jobj_magazine = json_magazine.get("geo_exp");

                    if (!json_magazine.isNull("geo_exp")) {

                        if (jobj_magazine instanceof JSONObject) {
                            magazine = json_magazine.getJSONObject("geo_exp");

                            //save locations to file
                            directoryManager.updateLocationsToFile(magazine);
                            // On success COMPLETED_DOWNLOAD_locations is sent here, before assets
                            // are queued, and the error paths below send the same action.
                            sendBroadcast(new Intent("COMPLETED_DOWNLOAD_locations"));

                        }
                    }

                    //Write Experience Details
                    if (magazine != null) {

                        // If parsing into Magazine throws, the catch sends
                        // COMPLETED_DOWNLOAD_locations a second time.
                        Magazine magazine_ = new Magazine(magazine);

                        // Replaces the asset map with every entry from the location data and
                        // starts the first job.
                        assetsPackagesStack_experience = magazine_.getContent().getAssetsPackages();
                        processTriggerAssetsStart();

                    } else { //errore
                        Intent intent_ = new Intent("COMPLETED_DOWNLOAD_locations");
                        sendBroadcast(intent_);
                    }

                } else { //errore

                    Intent intent_ = new Intent("COMPLETED_DOWNLOAD_locations");
                    sendBroadcast(intent_);
                }

            } catch (Exception e) {
                e.printStackTrace();

                Intent intent_ = new Intent("COMPLETED_DOWNLOAD_locations");
                sendBroadcast(intent_);
            }

        }
    }

}
