package com.dallatix.FocusRealtaAumentata.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtil {

    /**
     * Estrae l'archivio zipName, che si trova in location, nella stessa cartella
     *
     * @param location la cartella dell'archivio, terminata dal separatore
     * @param zipName  il nome dell'archivio
     * @return vero se tutte le voci sono state estratte
     */
    public boolean unzip(String location, String zipName) {
        try {
            String basePath = new File(location).getCanonicalPath() + File.separator;
            ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(location + zipName));
            byte[] buffer = new byte[1024];
            ZipEntry entry;

            while ((entry = zipInputStream.getNextEntry()) != null) {
                File target = new File(location + entry.getName());
                // Entries whose name leads out of location ("../x", absolute names) fail the
                // whole extraction.
                if (!target.getCanonicalPath().startsWith(basePath)) {
                    zipInputStream.close();
                    return false;
                }

                if (entry.isDirectory()) {
                    target.mkdirs();
                } else {
                    target.getParentFile().mkdirs();
                    BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(target), 1024);
                    int count;
                    while ((count = zipInputStream.read(buffer, 0, buffer.length)) != -1) {
                        outputStream.write(buffer, 0, count);
                    }
                    outputStream.close();
                }
                zipInputStream.closeEntry();
            }
            zipInputStream.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
