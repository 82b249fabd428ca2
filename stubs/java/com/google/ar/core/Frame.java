// Stand-in for ARCore's Frame (com.google.ar.core; the served AAR needs the device's ARCore
// service): one update of the stand-in session - the camera, its image and what changed.
package com.google.ar.core;

import android.graphics.ImageFormat;
import android.media.Image;

import com.google.ar.core.exceptions.NotYetAvailableException;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Frame {
    private final Session session;
    private final Camera camera;
    private final boolean imageReady;
    private final List<Trackable> updated;

    Frame(Session session, Camera camera, boolean imageReady, List<Trackable> updated) {
        this.session = session;
        this.camera = camera;
        this.imageReady = imageReady;
        this.updated = updated;
    }

    public Camera getCamera() {
        return camera;
    }

    /** The trackables of the given type found or changed in this frame. */
    public <T extends Trackable> Collection<T> getUpdatedTrackables(Class<T> filterType) {
        List<T> result = new ArrayList<>();
        for (Trackable trackable : updated)
            if (filterType.isInstance(trackable))
                result.add(filterType.cast(trackable));
        return result;
    }

    /** The camera's YUV_420_888 image of this frame: the stand-in camera sees black. */
    public Image acquireCameraImage() throws NotYetAvailableException {
        if (!imageReady)
            throw new NotYetAvailableException("The camera has not delivered an image yet.");
        int[] size = camera.getImageIntrinsics().getImageDimensions();
        return new CameraImage(size[0], size[1]);
    }

    /**
     * Casts a ray from the camera through the screen point and returns where it meets the planes
     * the session has found, nearest first. The screen shows the whole camera image.
     */
    public List<HitResult> hitTest(float xPx, float yPx) {
        int[] size = camera.getImageIntrinsics().getImageDimensions();
        float[] local = camera.getImageIntrinsics().rayDirection(xPx * size[0] / session.displayWidth,
                yPx * size[1] / session.displayHeight);
        float[] origin = camera.getPose().getTranslation();
        float[] end = camera.getPose().transformPoint(local);
        float[] dir = {end[0] - origin[0], end[1] - origin[1], end[2] - origin[2]};
        List<HitResult> hits = new ArrayList<>();
        // Only planes are tested here, unlike ARCore's hitTest, which can also return hits on
        // feature points and other trackables.
        for (Trackable trackable : session.found) {
            if (!(trackable instanceof Plane))
                continue;
            Plane plane = (Plane) trackable;
            float[] center = plane.getCenterPose().getTranslation();
            float[] up = plane.getCenterPose().transformPoint(new float[] {0, 1, 0});
            float[] normal = {up[0] - center[0], up[1] - center[1], up[2] - center[2]};
            float t = dot(normal, new float[] {center[0] - origin[0], center[1] - origin[1], center[2] - origin[2]})
                    / dot(normal, dir);
            float[] point = {origin[0] + t * dir[0], origin[1] + t * dir[1], origin[2] + t * dir[2]};
            if (t > 0 && plane.contains(point, 1e-3f))
                hits.add(new HitResult(new Pose(point, plane.getCenterPose().getRotationQuaternion()), plane,
                        t * (float) Math.sqrt(dot(dir, dir))));
        }
        hits.sort((a, b) -> Float.compare(a.distance, b.distance));
        return hits;
    }

    private static float dot(float[] a, float[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    private static class CameraImage extends Image {
        private final int width, height;
        private final Image.Plane[] planes;

        CameraImage(int width, int height) {
            this.width = width;
            this.height = height;
            planes = new Image.Plane[] {
                    new CameraPlane(width, width * height, (byte) 0),
                    new CameraPlane(width / 2, width * height / 4, (byte) 128),
                    new CameraPlane(width / 2, width * height / 4, (byte) 128)};
            mIsImageValid = true;
        }

        @Override
        public int getFormat() {
            return ImageFormat.YUV_420_888;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public long getTimestamp() {
            // The timestamp is always 0 in this stub, whereas a real camera image carries the time
            // it was captured.
            return 0;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Image.Plane[] getPlanes() {
            throwISEIfImageIsInvalid();
            return planes;
        }

        @Override
        public void close() {
            mIsImageValid = false;
        }
    }

    /** One plane of the image: rows of rowStride one-byte pixels, all of the same value. */
    private static class CameraPlane extends Image.Plane {
        private final int rowStride;
        private final ByteBuffer buffer;

        CameraPlane(int rowStride, int size, byte value) {
            this.rowStride = rowStride;
            buffer = ByteBuffer.allocateDirect(size);
            for (int i = 0; i < size; i++)
                buffer.put(i, value);
        }

        @Override
        public int getRowStride() {
            return rowStride;
        }

        @Override
        public int getPixelStride() {
            return 1;
        }

        @Override
        public ByteBuffer getBuffer() {
            return buffer;
        }
    }
}
