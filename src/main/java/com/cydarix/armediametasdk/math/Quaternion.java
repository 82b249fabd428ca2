package com.cydarix.armediametasdk.math;

/** A rotation of angle radians about an axis: x, y, z = axis * sin(angle / 2), w = cos(angle / 2). */
public class Quaternion {
    private final double x;
    private final double y;
    private final double z;
    private final double w;

    public Quaternion(Vector3 axis, double angle) {
        double s = Math.sin(angle / 2);
        x = axis.getX() * s;
        y = axis.getY() * s;
        z = axis.getZ() * s;
        w = Math.cos(angle / 2);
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

    public double getW() {
        return w;
    }
}
