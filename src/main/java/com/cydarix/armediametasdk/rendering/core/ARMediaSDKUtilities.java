/*
 * Loads a JSON array from a file system path. The file is opened as a stream, read line by line
 * into one string, and parsed into a JSONArray. A missing file, a read error or a parse error
 * gives null instead of an exception. The nested Size class only exposes width and height getters.
 */
package com.cydarix.armediametasdk.rendering.core;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;

public class ARMediaSDKUtilities
{
    public class Size
    {
        public float getWidth()
        {
            return width;
        }

        public float getHeight()
        {
            return height;
        }

        private float width;

        private float height;
    }

    /**
     * The name is used directly as a file system path.
     */
    public static JSONArray initializeArrayFromFile(String fileName) {
        return initializeArrayFromFileInFolder(fileName, null);
    }

    /**
     * Returns null when the file cannot be opened. A missing file is silent, and any other
     * exception is printed.
     */
    private static InputStream readJsonFromFileSystem(File file) {
        InputStream inputStream = null;

        try
        {
            inputStream = new FileInputStream(file);
        }
        catch (FileNotFoundException e)
        {
            // a missing file is reported by the caller through the null stream
        }
        catch (Exception e){
            e.printStackTrace();
        }

        return inputStream;
    }

    private static JSONArray readArrayJson(InputStream inputStream) {
        // The stream is closed on every path; a null stream is skipped.
        try (InputStream stream = inputStream)
        {
            // The try-with-resources header closes the stream whether this block returns normally
            // or throws.
            if(inputStream != null)
            {
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                StringBuilder stringBuilder = new StringBuilder();

                String line;
                // readLine strips line terminators, so the lines are joined with nothing between
                // them. JSON uses line breaks only as whitespace between tokens, so valid input
                // still parses.
                while ((line = bufferedReader.readLine()) != null)
                    stringBuilder.append(line);

                // A top-level value that is not an array throws JSONException here, and the catch
                // turns it into null.
                return new JSONArray(stringBuilder.toString());
            }

            System.err.println("ERROR - I CAN'T READ FILE FOR readAssignmentListJson");
            return null;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    public static JSONArray initializeArrayFromFileInFolder(String fileName, String relativeFolderPath) {
        InputStream inputStream = readJsonFromFileSystem(new File(fileName));
        return readArrayJson(inputStream);
    }

    boolean isInsideAppBundle(String resourcePath) {
        return false;
    }
}
