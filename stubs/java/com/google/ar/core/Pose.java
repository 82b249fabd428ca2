// Stand-in for ARCore's Pose (com.google.ar.core; the served AAR needs the device's ARCore
// service): a rigid transformation from local to world space, a rotation quaternion (x, y, z, w)
// about the origin followed by a translation. Every getter returns a fresh array.
package com.google.ar.core;

public class Pose {
    public static final Pose IDENTITY = new Pose(new float[] {0, 0, 0}, new float[] {0, 0, 0, 1});

    private final float tx, ty, tz;
    private final float qx, qy, qz, qw;

    public Pose(float[] translation, float[] rotation) {
        tx = translation[0];
        ty = translation[1];
        tz = translation[2];
        qx = rotation[0];
        qy = rotation[1];
        qz = rotation[2];
        qw = rotation[3];
    }

    public float[] getTranslation() {
        return new float[] {tx, ty, tz};
    }

    public float[] getRotationQuaternion() {
        return new float[] {qx, qy, qz, qw};
    }

    /** The pose that transforms a point first by rhs, then by this: this.toMatrix() * rhs.toMatrix(). */
    public Pose compose(Pose rhs) {
        float[] t = transformPoint(rhs.getTranslation());
        float[] q = {
                qw * rhs.qx + qx * rhs.qw + qy * rhs.qz - qz * rhs.qy,
                qw * rhs.qy - qx * rhs.qz + qy * rhs.qw + qz * rhs.qx,
                qw * rhs.qz + qx * rhs.qy - qy * rhs.qx + qz * rhs.qw,
                qw * rhs.qw - qx * rhs.qx - qy * rhs.qy - qz * rhs.qz};
        return new Pose(t, q);
    }

    /** The opposite transformation: the conjugate rotation, then the translation rotated back and negated. */
    public Pose inverse() {
        Pose rotation = new Pose(new float[] {0, 0, 0}, new float[] {-qx, -qy, -qz, qw});
        float[] t = rotation.transformPoint(new float[] {-tx, -ty, -tz});
        return new Pose(t, rotation.getRotationQuaternion());
    }

    /** Rotates the point by the quaternion (v + 2w(u x v) + 2u x (u x v)), then translates it. */
    public float[] transformPoint(float[] point) {
        float cx = qy * point[2] - qz * point[1];
        float cy = qz * point[0] - qx * point[2];
        float cz = qx * point[1] - qy * point[0];
        float ccx = qy * cz - qz * cy;
        float ccy = qz * cx - qx * cz;
        float ccz = qx * cy - qy * cx;
        return new float[] {
                point[0] + 2 * (qw * cx + ccx) + tx,
                point[1] + 2 * (qw * cy + ccy) + ty,
                point[2] + 2 * (qw * cz + ccz) + tz};
    }

    /** Writes the 4x4 matrix of this pose, column-major, into dest from offset. */
    public void toMatrix(float[] dest, int offset) {
        dest[offset] = 1 - 2 * (qy * qy + qz * qz);
        dest[offset + 1] = 2 * (qx * qy + qz * qw);
        dest[offset + 2] = 2 * (qx * qz - qy * qw);
        dest[offset + 3] = 0;
        dest[offset + 4] = 2 * (qx * qy - qz * qw);
        dest[offset + 5] = 1 - 2 * (qx * qx + qz * qz);
        dest[offset + 6] = 2 * (qy * qz + qx * qw);
        dest[offset + 7] = 0;
        dest[offset + 8] = 2 * (qx * qz + qy * qw);
        dest[offset + 9] = 2 * (qy * qz - qx * qw);
        dest[offset + 10] = 1 - 2 * (qx * qx + qy * qy);
        dest[offset + 11] = 0;
        dest[offset + 12] = tx;
        dest[offset + 13] = ty;
        dest[offset + 14] = tz;
        dest[offset + 15] = 1;
    }
}
