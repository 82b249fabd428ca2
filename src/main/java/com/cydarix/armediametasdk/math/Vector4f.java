package com.cydarix.armediametasdk.math;

import java.io.Serializable;

/** A mutable 4D vector of floats: a quaternion with w last, or an RGBA colour. */
public class Vector4f implements Serializable {
    public float x;
    public float y;
    public float z;
    public float w;

    public Vector4f(float x, float y, float z, float w) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
    }
}
