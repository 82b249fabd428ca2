// Stand-in for ARCore's AugmentedImageDatabase (com.google.ar.core; the served AAR needs the
// device's ARCore service): the named images a session looks for, with their physical widths.
// The stand-in camera sees no pixels, so a session finds a placed image by its name alone.
package com.google.ar.core;

import android.graphics.Bitmap;

import java.util.LinkedHashMap;
import java.util.Map;

public class AugmentedImageDatabase {
    private final Map<String, Float> widths = new LinkedHashMap<>();

    public AugmentedImageDatabase(Session session) {
    }

    /** Adds the image under its name and returns its index in the database. */
    public int addImage(String name, Bitmap bitmap, float widthInMeters) {
        widths.put(name, widthInMeters);
        return widths.size() - 1;
    }

    boolean contains(String name) {
        return widths.containsKey(name);
    }
}
