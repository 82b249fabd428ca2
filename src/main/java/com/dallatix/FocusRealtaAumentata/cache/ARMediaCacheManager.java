package com.dallatix.FocusRealtaAumentata.cache;

import android.os.AsyncTask;

import com.dallatix.FocusRealtaAumentata.MagazineActivity;
import com.dallatix.FocusRealtaAumentata.bean.ARPackage;
import com.dallatix.FocusRealtaAumentata.data.ConnectionManagerRead;
import com.dallatix.FocusRealtaAumentata.data.ConnectionManagerWrite;
import com.dallatix.FocusRealtaAumentata.manager.DirectoryManager;
import com.dallatix.FocusRealtaAumentata.util.FileSystemUtil;
import com.dallatix.FocusRealtaAumentata.util.ZipUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Objects;

import org.json.JSONObject;

/**
 * Gestisce il download di tutti gli elementi remoti collegati all'experience in modo da non rendere necessaria
 * la connessione dal dispositivo in fruizione
 * Le diverse cache sono rese separate tra loro da un id (che derive dall'id dell'edicola che stesse ha spedito i parametri di riconoscimento)
 */
public class ARMediaCacheManager {
    /**
     * Shared instance returned by getInstance; objects built with the public constructor are
     * separate and do not share its state.
     */
    private static ARMediaCacheManager mInstance;
    private boolean skip_save_cache;
    private boolean isDownloadError;

    private String REMOTE_URL;  // Url addessato al servizio
    private String magazine_id; // ID dell'edicola che ha fornito i parametri di riconoscimento
    private String camera_trigger;
    /**
     * Set to true after the first successful read and never reset, so later selectCache calls keep
     * the entries already loaded instead of reading the folder again.
     */
    private boolean skip_read_cache = false; // Serve a evitare la rilettura della cartella cache

    private LinkedList<HashMap<String, String>> assets_download_queue; // Elenco dei file da scaricare
    private String path; // Path di base della directory di cache
    private int file_downloaded; // Numero di file scaricati
    private DirectoryManager directoryManager;
    private HashMap<String, AssetCacheEntry> cache_assets; // Struttura che conterrà i dati della cache
    private String experience_id;
    private int experience_totalSize = 0;
    private int partial_size_downloaded = 0;
    private float download_perc_completed = 0;
    private MagazineActivity magazine_activity;

    private ARMediaCacheManager() {
    }

    /**
     * REMOTE_URL is joined directly to the file name, so it must end with a path separator.
     */
    public ARMediaCacheManager(String remoteUrl) {
        REMOTE_URL = remoteUrl;
    }

    /**
     * Creates the shared instance on first use, with no locking.
     */
    public static ARMediaCacheManager getInstance() {
        if (mInstance == null) {
            mInstance = new ARMediaCacheManager();
        }
        return mInstance;
    }

    public void setApplicationContext(MagazineActivity activity) {
        magazine_activity = activity;
    }

    public void setCameraTrigger(String camera_trigger) {
        this.camera_trigger = camera_trigger;
    }

    /**
     * Imposta il path in cui risiedono i file remoti di un'experience
     *
     * @param remotePath il path remoto al quale aggiungere il file name per scaricare il file richiesto
     */
    public void setRemotePath(String remotePath) {
        REMOTE_URL = remotePath;
    }

    /**
     * Seleziona la cache dell'edicola indicata leggendone il contenuto e prepara una nuova coda di download
     *
     * @param path                        il path per la cache
     * @param magazine_for_cache_settings l'id dell'edicola
     */
    public void selectCache(String path, String magazine_for_cache_settings) {
        // Another magazine's cache is read again: the one read before belongs to the last magazine.
        if (!magazine_for_cache_settings.equals(this.magazine_id)) {
            this.skip_read_cache = false;
        }
        // Seleziona la cache
        this.magazine_id = magazine_for_cache_settings;
        // file_downloaded is the index of the next queue entry, so it restarts at 0 because the
        // queue is replaced below.
        this.file_downloaded = 0;
        this.isDownloadError = false;
        this.path = path;
        this.directoryManager = DirectoryManager.getInstance(path);

        // readCache needs magazine_id and directoryManager, so both must be set before this call.
        this.readCache();
        this.skip_save_cache = false;

        // Crea la coda di download
        this.assets_download_queue = new LinkedList<>();
    }

    public boolean getSkipSaveCache() {
        return this.skip_save_cache;
    }

    /**
     * Esegue la lettura della cache dell'experience dell'edicola correntemente in funzione
     */
    private void readCache() {
        // The rest of the method runs only until the selected magazine's cache file has been read
        // once.
        if (this.skip_read_cache) {
            // Semplice giro di controllo in modo da non eseguire la verifica della cartella e creare un sovraccarico
            // evitabile
            return;
        }

        try {
            // A null result means this magazine has no cache file yet; the map starts empty and
            // skip_read_cache stays false, so the next selection reads again.
            JSONObject object_temp = this.directoryManager.readMagazineCacheJson(magazine_id);

            if (object_temp == null) {
                this.cache_assets = new HashMap<>();
            } else {
                ConnectionManagerRead manager = new ConnectionManagerRead();
                this.cache_assets = manager.readCacheFile(object_temp);

                this.skip_read_cache = true;
            }
        } catch (Exception e) {
            // On failure cache_assets keeps its previous value, which may still be null.
            e.printStackTrace();
        }
    }

    /**
     * Ritorna l'elemento della cache associato alla chiave indicata
     *
     * @param key l'id del package
     * @return l'elemento della cache, oppure null se assente
     */
    public AssetCacheEntry readCacheForEntryWithKey(String key) {
        // Estrae l'elemento richiesto dai dati della cache già letti
        try {
            if (this.cache_assets != null) {
                return this.cache_assets.get(key);
            }

            return null;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Ritorna il path dove sono collocati i file di un'edicola (i suoi asset)
     *
     * @return il path degli asset contenuti nella cache dell'edicola selezionata in precedenza
     */
    public String getSelectedMagazineAssetsPath() {
        // Rebuilt from the path last passed to selectCache.
        if (this.directoryManager == null) {
            this.directoryManager = DirectoryManager.getInstance(path);
        }

        return this.directoryManager.getMagazineFolderWithID(this.magazine_id);
    }

    /**
     * Verifica se l'elemento di json richiesto è stato processato e salvato un precedenza
     * dal download
     *
     * @param package_id        l'id del package
     * @param package_timestamp il timestamp
     * @param package_data      il nome del file del package
     * @return vero in caso sia contenuto
     */
    private boolean isCurrentElementInCache(String package_id, Long package_timestamp,
                                            String package_data) {
        try {
            // Matches on the entry's package_id, not on the map key; the first entry with that id
            // decides the result.
            for (String key : this.cache_assets.keySet()) {
                AssetCacheEntry cache_entry = this.cache_assets.get(key);
                if (Objects.requireNonNull(cache_entry).getPackage_id().equals(package_id)) {
                    // E' identico se ha il medesimo timestamp
                    if (cache_entry.getPackage_timestamp().longValue() == package_timestamp.longValue() &&
                            cache_entry.getPackage_data().equals(package_data)) {
                        return true;
                    } else {
                        // Cancello dalla cache
                        directoryManager.deleteAssetsFromMagazine(magazine_id, cache_entry.getPackage_data());
                        return false;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Also returned when no entry has this id, or when a lookup throws (for example a null
        // timestamp).
        return false;
    }

    /**
     * Scrive il file json delle entry di cache sulla memoria persistente del dispositivo
     */
    public void saveCache() {
        // Scrive il Json della cache
        try {
            // Writes every entry in the map, including those put there by doInBackground before
            // their download ended.
            if (this.cache_assets != null) {
                ConnectionManagerWrite c_w = new ConnectionManagerWrite();
                JSONObject cache_data = c_w.writeCacheToJsonObject(this.cache_assets);
                this.directoryManager.writeMagazineCacheJson(cache_data, magazine_id);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Aggiunge alla lista di download l'indicazione di un file necessario al funzionamento
     * dell'experience
     *
     * @param ar_package package append to download queue
     */
    public void addToDownloadQueueEntryWith(ARPackage ar_package, String experience_id) {
        try {
            // Evita i doppioni
            for (HashMap<String, String> queued : this.assets_download_queue) {
                String package_id = queued.get("package_id");
                if (!Objects.requireNonNull(package_id).equals("") && package_id.equals(ar_package.getPackage_id())) {
                    return;
                }
            }

            HashMap<String, String> asset_metadata_temp = new HashMap<>();
            asset_metadata_temp.put("package_id", ar_package.getPackage_id());
            asset_metadata_temp.put("package_data", ar_package.getPackage_data());
            asset_metadata_temp.put("package_timestamp", ar_package.getPackage_timestamp().toString());
            asset_metadata_temp.put("package_size", ar_package.getPackage_size());
            asset_metadata_temp.put("experience_id", experience_id);

            // Queue order is download order; entries are never removed, only passed by
            // file_downloaded.
            this.assets_download_queue.add(asset_metadata_temp);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean checkDownloadError() {
        return this.isDownloadError;
    }

    /**
     * Verifica che i file richiesti per la visualizzazione dell'experience
     * siano stati scaricati
     *
     * @return vero in caso tutti i file richiesti siano stati scaricati
     */
    public boolean checkQueueEmpty() {
        // Also true for an empty queue, since both values are 0.
        return (this.file_downloaded == this.assets_download_queue.size());
    }

    /**
     * Avvia le operazioni di download partendo dal primo file non ancora scaricato contenuto nell'elenco
     *
     * @param experience_id l'id dell'experience
     * @param totalSize     la dimensione totale dell'experience
     */
    public void processDownloadQueue(String experience_id, int totalSize) {
        this.experience_id = experience_id;
        this.experience_totalSize = totalSize;
        try {
            // With a single package the overall percentage starts from 0.
            if (this.assets_download_queue.size() == 1) {
                this.download_perc_completed = 0;
            }

            // Only one task is started per call; the next one starts from onPostExecute, so files
            // download one at a time even on the thread pool.
            if (this.file_downloaded < this.assets_download_queue.size()) {
                HashMap<String, String> asset_metadata_temp =
                        this.assets_download_queue.get(this.file_downloaded);
                DownloadFilesTask task = new DownloadFilesTask();
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, asset_metadata_temp);
            } else {
                // Queue finished: progress totals are cleared for the next experience.
                this.download_perc_completed = 0;
                this.partial_size_downloaded = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Esegue il download dei file necessari alla visualizzazione di una experience selezionata dall'utente
     * memorizzando il file scaricato in una directory dedicata rappresentata dall'id dell'edicola a cui i vari asset
     * si riferiscono
     */
    public class DownloadFilesTask extends AsyncTask<HashMap<String, String>, Integer, Long> {
        /**
         * Read when the task is created, so a later setRemotePath does not affect a task already
         * built.
         */
        private String REMOTE_URL_PATH = ARMediaCacheManager.this.REMOTE_URL;
        /**
         * Kept in a field so onPostExecute can add it to the downloaded total.
         */
        private String package_size;
        /**
         * Kept in a field so onPostExecute can drop the package's entry when its download fails.
         */
        private String package_id;
        private float max_perc_on_package;

        DownloadFilesTask() {
        }

        @SuppressWarnings("deprecation")
        @SafeVarargs
        @Override
        protected final Long doInBackground(HashMap<String, String>... params) {
            HashMap<String, String> asset_metadata_temp = params[0];

            try {
                package_id = asset_metadata_temp.get("package_id");
                String package_data = asset_metadata_temp.get("package_data");
                String package_timestamp = asset_metadata_temp.get("package_timestamp");
                package_size = asset_metadata_temp.get("package_size");

                // This package's share of the overall percentage: 250 of a 1000 total gives 25.
                // Float division avoids truncation; a total of 0 gives an infinite or NaN share
                // instead of an exception.
                max_perc_on_package = ((float) Integer.parseInt(Objects.requireNonNull(package_size))) / ARMediaCacheManager.this.experience_totalSize * 100;

                String remotePathFile = this.REMOTE_URL_PATH + package_data;

                // Path locali del package e del file, che devono restare nella cartella dell'edicola
                String magazineFolder = ARMediaCacheManager.this.directoryManager.getMagazineFolderWithID(ARMediaCacheManager.this.magazine_id);
                String directoryPath = magazineFolder + File.separator + package_id;
                String filePath = directoryPath + File.separator + package_data;

                // Canonical paths stop ids or file names containing ".." or separators from
                // leaving the magazine folder; -1 marks the download as failed.
                if (!isInsideFolder(new File(magazineFolder), new File(directoryPath)) ||
                        !isInsideFolder(new File(directoryPath), new File(filePath))) {
                    return (long) -1;
                }

                // A cache hit returns the package size as success so it is counted like a
                // download; a size of 0 returns 0, which onPostExecute treats as an error, as it
                // does a download of no bytes.
                if (ARMediaCacheManager.this.isCurrentElementInCache(package_id, Long.parseLong(Objects.requireNonNull(package_timestamp)), package_data)) {
                    System.out.println("DEBUG - ELEMENTO PRESENTE IN CACHE " + package_id);
                    ARMediaCacheManager.this.skip_save_cache = true;
                    // Come da esito dell'operazione
                    return Long.parseLong(package_size);
                } else {
                    // Creo un elemento temporaneo per l'aggiunta ma prima della conferma finale definitiva di salvataggio
                    AssetCacheEntry ans_asset_temp = new AssetCacheEntry(package_id, package_data, Long.parseLong(package_timestamp),
                            Long.parseLong(package_size));
                    // The entry goes in the map before the download runs; onPostExecute drops it
                    // again if the download fails.
                    ARMediaCacheManager.this.cache_assets.put(package_id, ans_asset_temp);
                }

                // Crea la cartella del package
                File mediaStorageDir = new File(directoryPath);

                if (!mediaStorageDir.exists()) {
                    // Creates one level only; downloadFile also calls mkdirs on the parent.
                    mediaStorageDir.mkdir();
                }

                return downloadFile(remotePathFile, filePath, package_data);

            } catch (Exception e) {
                e.printStackTrace();
            }

            return (long) -1;
        }

        private boolean isInsideFolder(File base, File target) throws IOException {
            String basePath = base.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            // The separator is added so that "/a/b" does not accept "/a/bc"; canonical paths
            // already resolve ".." and links.
            return targetPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
        }

        private Long downloadFile(String urlFile, String filePath, String file_name) throws IOException {
            String[] package_data_temp = file_name.split("\\.");

            // Case-insensitive extension check: "model.ZIP" is an archive, a name without a dot is
            // not.
            boolean isZip = package_data_temp.length > 1 && package_data_temp[package_data_temp.length - 1].equalsIgnoreCase("ZIP");
            URL remoteUrlFile = new URL(urlFile);
            URLConnection remoteUrlFileConnection = remoteUrlFile.openConnection();
            remoteUrlFileConnection.setUseCaches(false);
            // -1 when the server gives no length; then only the initial 0 progress is published.
            int totalFileSize = remoteUrlFileConnection.getContentLength();
            File file = new File(filePath);
            // Data goes to a .tmp file and is renamed only after all streams close, so a partial
            // file never has the final name.
            File temp_file = new File(filePath + ".tmp");
            File fileParent = new File(Objects.requireNonNull(file.getParent()));

            if (!fileParent.exists() || !fileParent.isDirectory()) {
                fileParent.mkdirs();
            }

            if (temp_file.exists()) {
                temp_file.delete();
            }
            if (file.exists()) {
                file.delete();
            }


            String filePathUnzip = "";

            if (isZip) {
                // Drops the four characters ".zip": ".../p1/model.zip" gives ".../p1/model/".
                // isZip guarantees that extension.
                filePathUnzip = filePath.substring(0, filePath.length() - 4) + File.separator;
                System.out.println("DEBUG - IS ZIP FILE, filePathUnzip: " + filePathUnzip);
            }

            // Cancella file precedenti estratti prima di rifare l'estrazione
            FileSystemUtil.deleteRecursive(new File(filePathUnzip));

            BufferedInputStream inputStream = new BufferedInputStream(remoteUrlFileConnection.getInputStream());
            FileOutputStream fileOutputStream = new FileOutputStream(temp_file);
            BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream, 1024);

            byte[] data = new byte[1024];
            long total = 0;
            int bytesRead = 0;
            // One percent of the file: 250000 bytes gives 2500, and progress is published each
            // time total passes the next 2500-byte mark.
            int percentMark = totalFileSize / 100;

            this.publishProgress(0);

            // read returns -1 only at end of stream; a read of 0 bytes just continues.
            while ((bytesRead = (inputStream.read(data, 0, data.length))) >= 0) {
                total += bytesRead;
                if (totalFileSize > 0 && total > percentMark) {
                    percentMark += totalFileSize / 100;
                    // total is a long, so total * 100 does not overflow for large files.
                    this.publishProgress((int) (total * 100 / totalFileSize));
                }

                bufferedOutputStream.write(data, 0, bytesRead);
            }

            // Richiudo i flussi procedendo alla conferma del download
            bufferedOutputStream.close();
            fileOutputStream.close();
            inputStream.close();
            temp_file.renameTo(file);

            System.out.println("DEBUG - CHECK FILE " + file.getPath() + " - " + file.exists());
            if (isZip) {
                // Unzip del file
                ZipUtil zipUtil = new ZipUtil();
                // Extracts into the package folder; the archive is deleted only after a successful
                // extraction.
                boolean unzipOk = zipUtil.unzip(fileParent.getPath() + File.separator, file.getName());
                if (!unzipOk) {
                    // Errore confermare il ritorno -1
                    System.out.println("DEBUG - ERRORE DURANTE UNZIP DEL FILE " + fileParent.getPath() + File.separator + file.getName());
                    return (long) -1;
                } else {
                    // cancello file zippato
                    new File(filePath).delete();
                }
            }

            // Number of bytes received, used as the success result.
            return total;
        }

        @SuppressWarnings("deprecation")
        @Override
        protected void onPostExecute(Long ans) {
            // An error, or a package of no bytes, sets the flag, drops the package's entry and does
            // not start the next download, so the queue stops here.
            if (ans <= 0) {
                ARMediaCacheManager.this.isDownloadError = true;
                ARMediaCacheManager.this.cache_assets.remove(package_id);
            } else {
                // Esito della operazione in caso di successo
                if (ans != 0) {
                    // Anche gli elementi già presenti in cache contano tra quelli scaricati
                    ARMediaCacheManager.this.file_downloaded++;
                    ARMediaCacheManager.this.partial_size_downloaded += Integer.parseInt(package_size);
                    // Running share of the experience: 250 + 500 of 1000 gives 75.
                    ARMediaCacheManager.this.download_perc_completed = (float) ARMediaCacheManager.this.partial_size_downloaded / ARMediaCacheManager.this.experience_totalSize * 100;

                    // Esegue il prossimo download in coda
                    ARMediaCacheManager.this.processDownloadQueue(ARMediaCacheManager.this.experience_id,
                            ARMediaCacheManager.this.experience_totalSize);
                }
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);

            // Progress inside this package scaled to its share: a share of 25 at 40% adds 10.
            float perc_temp = (max_perc_on_package * progress[0]) / 100;
            float current_perc = ARMediaCacheManager.this.download_perc_completed + perc_temp;
            // The UI is updated only when the whole part of the combined percentage is a multiple
            // of 5.
            if ((int) current_perc % 5 == 0) {
                if (ARMediaCacheManager.this.camera_trigger != null && ARMediaCacheManager.this.experience_id != null) {

                    // magazine_activity must have been set with setApplicationContext before any
                    // download reports progress.
                    ARMediaCacheManager.this.magazine_activity.showDownloadProgressText(ARMediaCacheManager.this.camera_trigger);

                    // The number is shown only for the experience the camera currently recognizes.
                    if (ARMediaCacheManager.this.camera_trigger.equals(ARMediaCacheManager.this.experience_id)) {
                        ARMediaCacheManager.this.magazine_activity.updateDownloadProgressText(Integer.toString((int) current_perc));
                        // Above 95 the text is cleared and hidden; no update is made at exactly
                        // 100 unless it also passes this check.
                        if (current_perc > 95) {
                            ARMediaCacheManager.this.magazine_activity.clearDownloadProgressText();
                            ARMediaCacheManager.this.magazine_activity.hideDownloadProgressText(ARMediaCacheManager.this.camera_trigger);
                        }
                    }
                }
            }
        }
    }
}
