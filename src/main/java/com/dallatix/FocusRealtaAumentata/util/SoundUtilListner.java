package com.dallatix.FocusRealtaAumentata.util;

/**
 * Told by SoundUtil when the track it plays reaches its end.
 */
public interface SoundUtilListner {
    void onAudioEnd();
}
