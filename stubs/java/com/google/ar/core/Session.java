// Stand-in for ARCore's Session (com.google.ar.core; the served AAR loads arcore_sdk_jni and needs
// the device's ARCore service): runs the stand-in camera over the world DeviceStandIn holds.
// Each update() gives a Frame with the camera at its current pose; a plane, or an image the
// configured database holds, is found on the first update() after it is placed.
package com.google.ar.core;

import android.content.Context;

import com.google.ar.core.exceptions.CameraNotAvailableException;
import com.google.ar.core.exceptions.UnavailableApkTooOldException;
import com.google.ar.core.exceptions.UnavailableArcoreNotInstalledException;
import com.google.ar.core.exceptions.UnavailableDeviceNotCompatibleException;
import com.google.ar.core.exceptions.UnavailableSdkTooOldException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class Session {
    public enum Feature {
        SHARED_CAMERA
    }

    private static final List<CameraConfig> CAMERA_CONFIGS = Arrays.asList(new CameraConfig(640, 480, 60));

    private final Set<Feature> features;
    private Config config = new Config();
    private CameraConfig cameraConfig = CAMERA_CONFIGS.get(0);
    private int cameraTextureName;
    private final List<Anchor> anchors = new ArrayList<>();
    final Set<Trackable> found = new LinkedHashSet<>();
    int displayRotation, displayWidth, displayHeight;
    private long framesSinceResume;

    public Session(Context context, Set<Feature> features) throws UnavailableArcoreNotInstalledException,
            UnavailableApkTooOldException, UnavailableSdkTooOldException, UnavailableDeviceNotCompatibleException {
        this.features = features;
    }

    public void setCameraTextureName(int textureId) {
        cameraTextureName = textureId;
    }

    /** A copy of the config in use. */
    public Config getConfig() {
        return new Config(config);
    }

    public void configure(Config config) {
        this.config = new Config(config);
    }

    public List<CameraConfig> getSupportedCameraConfigs(CameraConfigFilter filter) {
        return new ArrayList<>(CAMERA_CONFIGS);
    }

    public void setCameraConfig(CameraConfig cameraConfig) {
        this.cameraConfig = cameraConfig;
    }

    public CameraConfig getCameraConfig() {
        return cameraConfig;
    }

    public void setDisplayGeometry(int displayRotation, int widthPx, int heightPx) {
        this.displayRotation = displayRotation;
        displayWidth = widthPx;
        displayHeight = heightPx;
    }

    public void resume() throws CameraNotAvailableException {
        framesSinceResume = 0;
    }

    public void pause() {
    }

    public void close() {
    }

    public Frame update() throws CameraNotAvailableException {
        List<Trackable> updated = new ArrayList<>();
        for (Plane plane : DeviceStandIn.planes)
            if (found.add(plane))
                updated.add(plane);
        AugmentedImageDatabase database = config.getAugmentedImageDatabase();
        for (AugmentedImage image : DeviceStandIn.images)
            if (database != null && database.contains(image.getName()) && found.add(image))
                updated.add(image);
        // The camera delivers its first image one frame after the session resumes.
        boolean imageReady = framesSinceResume++ > 0;
        return new Frame(this, new Camera(DeviceStandIn.cameraPose, cameraConfig.intrinsics), imageReady, updated);
    }

    public Anchor createAnchor(Pose pose) {
        return new Anchor(pose, anchors);
    }
}
