package com.dallatix.FocusRealtaAumentata.util;

import java.io.File;

public class FileSystemUtil {

    /**
     * Deletes a file, or a folder with everything inside it. A path that does not exist is left
     * alone.
     */
    public static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            File[] children = fileOrDirectory.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursive(child);
                }
            }
        }
        fileOrDirectory.delete();
    }
}
