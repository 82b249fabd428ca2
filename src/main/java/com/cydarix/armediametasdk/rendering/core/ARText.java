/*
 * Text node drawn natively. Its constructors take an ID from ARObject's default constructor and
 * create a native text object under it. The setters pass text, font, alignment and color straight
 * to native calls keyed by that ID, and only the color is kept in Java as well.
 */
package com.cydarix.armediametasdk.rendering.core;

import com.cydarix.armediametasdk.math.Vector4f;

public class ARText extends ARObject {


    // MARK: - Properties

    public enum ARAlignmentType {

        /**
         * Sent natively as ordinal(), so constant order is part of the contract: TopLeft is 0,
         * MiddleCenter is 4 and BottomRight is 8.
         */
        AlignmentTopLeft,
        AlignmentTopCenter,
        AlignmentTopRight,
        AlignmentMiddleLeft,
        AlignmentMiddleCenter,
        AlignmentMiddleRight,
        AlignmentBottomLeft,
        AlignmentBottomCenter,
        AlignmentBottomRight

    }

    private Vector4f color;


    // MARK: - Lifecycle

    public ARText(String text, String font, float heightScale) {

        // Without an explicit alignment, text is centred on MiddleCenter, ordinal 4.
        nativeCreateARText(obj_id, text, font, heightScale, ARAlignmentType.AlignmentMiddleCenter.ordinal());

    }

    public ARText(String text, String font, float heightScale, ARAlignmentType align) {

        nativeCreateARText(obj_id, text, font, heightScale, align.ordinal());

    }

    /**
     * Keeps the caller's vector and sends it as r, g, b, a; getColor returns null until this is
     * called.
     */
    public void setColor(Vector4f color) {

        this.color = color;
        nativeSetColorARText(obj_id, this.color.x, this.color.y, this.color.z, this.color.w);

    }

    public Vector4f getColor() {
        return color;
    }

    public void setText(String text) {

        nativeSetTextARText(obj_id, text);

    }

    public void setFont(String font) {

        nativeSetFontARText(obj_id, font);

    }

    public void setAlignment(ARAlignmentType align) {

        nativeSetAlignmentARText(obj_id, align.ordinal());

    }

    @Override
    public void destroy() {

        // The native text is destroyed first, then ARObject.destroy detaches the children.
        nativeDestroyARText ( this.obj_id );
        super.destroy();

    }


    // MARK: - Native methods

    private static native void nativeCreateARText(int objectId, String text, String font, float heightScale, int align);

    private static native void nativeDestroyARText(int objectId);

    private static native void nativeSetTextARText(int objectId, String text);

    private static native void nativeSetFontARText(int objectId, String font);

    private static native void nativeSetAlignmentARText(int objectId, int align);

    private static native void nativeSetColorARText(int objectId, float r, float g, float b, float a);

}
