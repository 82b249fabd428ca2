package com.dallatix.FocusRealtaAumentata.manager;

import com.dallatix.FocusRealtaAumentata.util.FileSystemUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gestisce le cartelle e i file json dell'applicazione sotto il path di base:
 * <pre>
 * magazines_metadata.json       elenco delle edicole (la risposta intera del server)
 * covers/                       copertine, "product_id.ext"
 * downloaded_magazines.json     {"downloaded_list":[{"product_id":...}]}
 * locations.json                esperienze geolocalizzate (geo_exp)
 * magazines/ID/magazine.json    dettagli di un'edicola o di un'experience
 * magazines/ID/cache.json       indice della cache dei package
 * magazines/ID/assets/          package scaricati, "package_id/package_data"
 * magazines/ID/tracker/         file .xml e .dat del tracker
 * </pre>
 * In modalità test QR la stessa struttura sta nella cartella test_qr del path di base, finché
 * resetManager non torna a quella normale; l'elenco delle edicole e le copertine, che non fanno
 * parte di un'experience, restano al path di base.
 */
public class DirectoryManager {
    private static DirectoryManager mInstance;
    private String basePath;
    private boolean testQR = false;

    private DirectoryManager() {
    }

    /**
     * Every caller shares one manager; the path given last is the base path, and the test QR mode
     * set earlier stays on.
     */
    public static DirectoryManager getInstance(String basePath) {
        if (mInstance == null) {
            mInstance = new DirectoryManager();
        }
        mInstance.basePath = basePath;
        return mInstance;
    }

    private String getRootPath() {
        return testQR ? basePath + File.separator + "test_qr" : basePath;
    }

    public void initFolders() {
        new File(getMagazinesMetadataDirectory()).mkdirs();
        new File(getRootPath() + File.separator + "magazines").mkdirs();
    }

    public void resetManager() {
        testQR = false;
    }

    public void clearTestDir() {
        FileSystemUtil.deleteRecursive(new File(basePath + File.separator + "test_qr"));
    }

    public void setManagerForTestQR() {
        testQR = true;
        initFolders();
    }

    public String getMagazinesMetadataDirectory() {
        return basePath + File.separator + "covers";
    }

    public boolean writeMagazinesMetadataJson(JSONObject magazines) {
        return writeJson(new File(basePath, "magazines_metadata.json"), magazines);
    }

    public JSONObject readListMagazinesMetadataJson() {
        return readJson(new File(basePath, "magazines_metadata.json"));
    }

    private String getMagazineBaseFolder(String magazine_id) {
        return getRootPath() + File.separator + "magazines" + File.separator + magazine_id;
    }

    public boolean writeMagazineJson(JSONObject magazine, String magazine_id) {
        return writeJson(new File(getMagazineBaseFolder(magazine_id), "magazine.json"), magazine);
    }

    /**
     * @return i dettagli salvati, oppure null se assenti
     */
    public JSONObject readMagazineJson(String magazine_id) {
        return readJson(new File(getMagazineBaseFolder(magazine_id), "magazine.json"));
    }

    public boolean writeMagazineCacheJson(JSONObject cache, String magazine_id) {
        return writeJson(new File(getMagazineBaseFolder(magazine_id), "cache.json"), cache);
    }

    public JSONObject readMagazineCacheJson(String magazine_id) {
        return readJson(new File(getMagazineBaseFolder(magazine_id), "cache.json"));
    }

    public String getMagazineFolderWithID(String magazine_id) {
        return getMagazineBaseFolder(magazine_id) + File.separator + "assets";
    }

    public String getTrackerFolderWithMagazineID(String magazine_id) {
        return getMagazineBaseFolder(magazine_id) + File.separator + "tracker";
    }

    public boolean writeCompletedDownloadMagazines(JSONObject downloaded) {
        return writeJson(new File(getRootPath(), "downloaded_magazines.json"), downloaded);
    }

    public JSONObject readCompletedDownloadMagazines() {
        return readJson(new File(getRootPath(), "downloaded_magazines.json"));
    }

    /**
     * Replaces the saved locations with the latest geo_exp.
     */
    public boolean updateLocationsToFile(JSONObject geo_exp) {
        return writeJson(new File(getRootPath(), "locations.json"), geo_exp);
    }

    public JSONObject getLocationsFromFile() {
        return readJson(new File(getRootPath(), "locations.json"));
    }

    /**
     * Deletes package_data (a file, or a folder with its content) from every package folder of the
     * magazine that holds it.
     */
    public void deleteAssetsFromMagazine(String magazine_id, String package_data) {
        File[] packages = new File(getMagazineFolderWithID(magazine_id)).listFiles();
        if (packages != null) {
            for (File package_folder : packages) {
                FileSystemUtil.deleteRecursive(new File(package_folder, package_data));
            }
        }
    }

    private boolean writeJson(File file, JSONObject jsonObject) {
        try {
            file.getParentFile().mkdirs();
            OutputStream outputStream = new FileOutputStream(file);
            outputStream.write(jsonObject.toString().getBytes(StandardCharsets.UTF_8));
            outputStream.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * @return il contenuto del file, oppure null se il file manca o non è un oggetto json
     */
    private JSONObject readJson(File file) {
        if (!file.exists()) {
            return null;
        }
        try {
            InputStream inputStream = new FileInputStream(file);
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = inputStream.read(buffer)) != -1) {
                data.write(buffer, 0, count);
            }
            inputStream.close();
            return new JSONObject(new String(data.toByteArray(), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
