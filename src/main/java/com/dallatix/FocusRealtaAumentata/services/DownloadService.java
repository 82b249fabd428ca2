package com.dallatix.FocusRealtaAumentata.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.dallatix.FocusRealtaAumentata.R;
import com.dallatix.FocusRealtaAumentata.bean.ARPackage;
import com.dallatix.FocusRealtaAumentata.cache.ARMediaCacheManager;
import com.dallatix.FocusRealtaAumentata.manager.DirectoryManager;
import com.dallatix.FocusRealtaAumentata.util.FileSystemUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads one package set, the assets of one trigger or the trackers of a magazine
 * ("tracking_<id>"), through the shared ARMediaCacheManager. When the set is done it broadcasts
 * "COMPLETED_DOWNLOAD_trigger_id" with the trigger id, also after a failed download, because that
 * broadcast is what moves the download chains of SynchService and MagazineActivity on.
 */
public class DownloadService extends Service {

    // One job at a time: every job uses the cache manager's single download queue.
    private ExecutorService worker;

    @Override
    public void onCreate() {
        super.onCreate();
        worker = Executors.newSingleThreadExecutor();
    }

    @SuppressWarnings("unchecked")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // JobService starts this as a foreground service, so startForeground follows every start.
        initForegroundService();

        final String magazine_id = intent.getStringExtra("magazine_id");
        final String trigger_id = intent.getStringExtra("trigger_id");
        final ArrayList<ARPackage> trigger_data = (ArrayList<ARPackage>) intent.getSerializableExtra("trigger_data");
        final int experience_totalSize = intent.getIntExtra("experience_totalSize", 0);
        // The server address already joined with the download path; file names are appended to it.
        final String remote_path = intent.getStringExtra("REMOTE_URL_PATH");

        worker.execute(new Runnable() {
            @Override
            public void run() {
                downloadPackages(magazine_id, trigger_id, trigger_data, experience_totalSize, remote_path);
            }
        });

        return START_NOT_STICKY;
    }

    private void initForegroundService() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The same channel as SynchService; createNotificationChannel leaves an existing one as it is.
            String NOTIFICATION_CHANNEL_ID = "Focus Realtà Aumentata Download Service";
            NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_ID, NotificationManager.IMPORTANCE_NONE);
            NotificationManager manager = (NotificationManager) Objects.requireNonNull(getSystemService(Context.NOTIFICATION_SERVICE));
            manager.createNotificationChannel(chan);

            Notification notification = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(R.drawable.app_icon)
                    .setContentTitle("Download dei contenuti in corso...")
                    .build();
            // SynchService uses id 1; its notification stays when this service stops.
            startForeground(2, notification);
        }
    }

    /**
     * Runs on the worker thread. The cache manager downloads one file at a time and starts the next
     * one from the main thread, so this thread only waits for the queue to end or to fail.
     */
    private void downloadPackages(String magazine_id, String trigger_id, ArrayList<ARPackage> packages, int totalSize, String remote_path) {
        ARMediaCacheManager cacheManager = ARMediaCacheManager.getInstance();
        cacheManager.setRemotePath(remote_path);
        cacheManager.selectCache(getFilesDir().getPath(), magazine_id);

        for (ARPackage ar_package : packages) {
            cacheManager.addToDownloadQueueEntryWith(ar_package, trigger_id);
        }
        cacheManager.processDownloadQueue(trigger_id, totalSize);

        while (!cacheManager.checkQueueEmpty() && !cacheManager.checkDownloadError()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // After a failure the cache index is not written, so the index on disk never names a
        // package whose download failed.
        if (!cacheManager.checkDownloadError()) {
            cacheManager.saveCache();

            if (trigger_id.startsWith("tracking_")) {
                copyTrackers(cacheManager.getSelectedMagazineAssetsPath(), packages, magazine_id);
            }
        }

        Intent intent = new Intent("COMPLETED_DOWNLOAD_trigger_id");
        intent.putExtra("trigger_id", trigger_id);
        sendBroadcast(intent);
    }

    /**
     * Copies the files of each tracker package (a dataset's .xml and .dat, or what its zip held)
     * into the magazine's tracker folder, where MagazineActivity looks for the .xml. The folder is
     * emptied first so that only the current dataset is there; the cache keeps its own copy.
     */
    private void copyTrackers(String assetsPath, ArrayList<ARPackage> packages, String magazine_id) {
        File trackerFolder = new File(DirectoryManager.getInstance(getFilesDir().getPath()).getTrackerFolderWithMagazineID(magazine_id));
        FileSystemUtil.deleteRecursive(trackerFolder);
        trackerFolder.mkdirs();

        try {
            for (ARPackage ar_package : packages) {
                for (File file : Objects.requireNonNull(new File(assetsPath, ar_package.getPackage_id()).listFiles())) {
                    if (file.isFile()) {
                        InputStream in = new FileInputStream(file);
                        OutputStream out = new FileOutputStream(new File(trackerFolder, file.getName()));
                        byte[] data = new byte[1024];
                        int count;
                        while ((count = in.read(data)) != -1) {
                            out.write(data, 0, count);
                        }
                        out.close();
                        in.close();
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        // A job already running finishes and still sends its broadcast.
        worker.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
