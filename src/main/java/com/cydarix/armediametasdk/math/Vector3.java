/*
 * Holds three doubles fixed at construction and only read back through getters; Quaternion's
 * constructor reads them as its rotation axis.
 */
package com.cydarix.armediametasdk.math;

/** An immutable 3D vector of doubles. */
public class Vector3 {
    private final double x;
    private final double y;
    private final double z;

    public Vector3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }
}
