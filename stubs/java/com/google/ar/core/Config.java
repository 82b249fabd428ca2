// Stand-in for ARCore's Config (com.google.ar.core; the served AAR needs the device's ARCore
// service): the settings a session runs with.
package com.google.ar.core;

public class Config {
    public enum FocusMode {
        FIXED,
        AUTO
    }

    private FocusMode focusMode = FocusMode.FIXED;
    private AugmentedImageDatabase augmentedImageDatabase;

    Config() {
    }

    Config(Config other) {
        focusMode = other.focusMode;
        augmentedImageDatabase = other.augmentedImageDatabase;
    }

    public Config setFocusMode(FocusMode focusMode) {
        this.focusMode = focusMode;
        return this;
    }

    public Config setAugmentedImageDatabase(AugmentedImageDatabase database) {
        augmentedImageDatabase = database;
        return this;
    }

    AugmentedImageDatabase getAugmentedImageDatabase() {
        return augmentedImageDatabase;
    }
}
