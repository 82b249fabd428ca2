/*
 * Creates a native image object from one or more image files, an offset pair and a pivot, under
 * the inherited obj_id, and in destroy releases the native side before calling the superclass.
 * List inputs are joined into one comma-separated string; a single string is passed as given.
 */
package com.cydarix.armediametasdk.rendering.core;

import java.util.ArrayList;

public class ARImage extends ARObject {

    public ARImage(String filenames, float dx, float dy) {
        super();
        nativeCreateARImage(obj_id, filenames, dx, dy, ARImage.ARPivotType.MiddleCenter.ordinal());
    }

    public ARImage(String filenames, float dx, float dy, ARPivotType ptype) {
        super();
        nativeCreateARImage(obj_id, filenames, dx, dy, ptype.ordinal());
    }

    public ARImage(ArrayList<String> filenames, float dx, float dy) {
        super();
        String filenames_str = arrayListToString(filenames);
        nativeCreateARImage(obj_id, filenames_str, dx, dy, ARImage.ARPivotType.MiddleCenter.ordinal());
    }
    public ARImage(ArrayList<String> filenames, float dx, float dy, ARPivotType ptype) {
        super();
        String filenames_str = arrayListToString(filenames);
        nativeCreateARImage(obj_id, filenames_str, dx, dy, ptype.ordinal());
    }

    /**
     * Joins with commas and no spaces, e.g. ["a.png", "b.png"] gives "a.png,b.png"; an empty list
     * gives "".
     */
    public String arrayListToString(ArrayList<String> list) {
        int list_size = list.size();

        if ( list_size == 0 )
            return "" ;

        String list_string = "";
        for (int i = 0; i < list.size() - 1; i++) {
            list_string += list.get(i) + ",";
        }
        list_string += list.get(list.size() - 1);

        return list_string;
    }

    public void destroy() {
        nativeDestroyARImage(obj_id);
        super.destroy();
    }

    public enum ARPivotType {
            TopLeft, TopCenter, TopRight,
            MiddleLeft, MiddleCenter, MiddleRight,
            BottomLeft, BottomCenter, BottomRight
    }

    /**
     * ptype_id is an ARPivotType ordinal, so reordering the constants changes which pivot the
     * native code receives.
     */
    private static native void nativeCreateARImage( int _obj_id, String _filenames, float dx, float dy, int ptype_id);

    private static native void nativeDestroyARImage(int a_id);
}
