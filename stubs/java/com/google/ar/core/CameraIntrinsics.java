// Stand-in for ARCore's CameraIntrinsics (com.google.ar.core; the served AAR needs the device's
// ARCore service): the pinhole model of the stand-in camera's image, in pixels.
package com.google.ar.core;

public class CameraIntrinsics {
    private final float focalX, focalY;
    private final float principalX, principalY;
    private final int width, height;

    CameraIntrinsics(float focalX, float focalY, float principalX, float principalY, int width, int height) {
        this.focalX = focalX;
        this.focalY = focalY;
        this.principalX = principalX;
        this.principalY = principalY;
        this.width = width;
        this.height = height;
    }

    public float[] getFocalLength() {
        return new float[] {focalX, focalY};
    }

    public int[] getImageDimensions() {
        return new int[] {width, height};
    }

    /** The camera-space direction (looking down -Z, +Y up) of the ray through image pixel (u, v). */
    float[] rayDirection(float u, float v) {
        return new float[] {(u - principalX) / focalX, -(v - principalY) / focalY, -1};
    }

    /** Writes the OpenGL projection of this image between near and far, column-major, into dest. */
    void projectionMatrix(float[] dest, int offset, float near, float far) {
        for (int i = 0; i < 16; i++)
            dest[offset + i] = 0;
        dest[offset] = 2 * focalX / width;
        dest[offset + 5] = 2 * focalY / height;
        dest[offset + 8] = 1 - 2 * principalX / width;
        dest[offset + 9] = 2 * principalY / height - 1;
        dest[offset + 10] = -(far + near) / (far - near);
        dest[offset + 11] = -1;
        dest[offset + 14] = -2 * far * near / (far - near);
    }
}
