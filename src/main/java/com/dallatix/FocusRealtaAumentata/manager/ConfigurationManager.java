package com.dallatix.FocusRealtaAumentata.manager;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

/**
 * Legge la configurazione dell'applicazione da una risorsa raw di righe chiave=valore
 * (CLIENT_ID, REMOTE_SERVER, REMOTE_URL_PATH, REMOTE_URL_PATH_DOWNLOAD, REMOTE_URL_PATH_UPLOAD).
 */
public class ConfigurationManager {
    private final Hashtable<String, String> localConfiguration = new Hashtable<>();

    /**
     * Lines without "=" and lines starting with "#" are skipped; the value is everything after the
     * first "=", so it may hold "=" itself.
     */
    public void initConfiguration(Context context, int rawId) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(context.getResources().openRawResource(rawId), StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                int separator = line.indexOf('=');
                if (line.startsWith("#") || separator < 0) {
                    continue;
                }
                localConfiguration.put(line.substring(0, separator).trim(), line.substring(separator + 1).trim());
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public Hashtable<String, String> getLocalConfiguration() {
        return localConfiguration;
    }
}
