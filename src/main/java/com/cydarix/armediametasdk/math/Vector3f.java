package com.cydarix.armediametasdk.math;

import java.io.Serializable;

/** A mutable 3D vector of floats (translation, scale). */
public class Vector3f implements Serializable {
    public float x;
    public float y;
    public float z;

    public Vector3f() {
    }

    public Vector3f(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
