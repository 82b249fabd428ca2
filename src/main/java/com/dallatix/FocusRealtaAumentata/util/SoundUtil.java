package com.dallatix.FocusRealtaAumentata.util;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.File;

/**
 * One audio player shared by every screen: starting a track ends the one before it.
 */
public class SoundUtil {
    private static SoundUtil mInstance;
    private final Context context;
    private MediaPlayer mediaPlayer;
    private String current_path;
    private SoundUtilListner listner;

    private SoundUtil(Context context) {
        this.context = context;
    }

    public static SoundUtil getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new SoundUtil(context.getApplicationContext());
        }
        return mInstance;
    }

    public void setSoundUtilListner(SoundUtilListner listner) {
        this.listner = listner;
    }

    /**
     * Stops the current track and plays the file at path from the start. A null path, or a file
     * the player cannot open, only stops.
     */
    public void playSound(String path) {
        stopSound();
        if (path == null) {
            return;
        }

        mediaPlayer = MediaPlayer.create(context, Uri.fromFile(new File(path)));
        if (mediaPlayer == null) {
            return;
        }
        current_path = path;
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                stopSound();
                if (listner != null) {
                    listner.onAudioEnd();
                }
            }
        });
        mediaPlayer.start();
    }

    /**
     * Like playSound, but the track already playing from the same path goes on undisturbed.
     */
    public void playSoundNoSameAudio(String path) {
        if (isPlaying() && current_path.equals(path)) {
            return;
        }
        playSound(path);
    }

    public void pauseSound() {
        if (isPlaying()) {
            mediaPlayer.pause();
        }
    }

    public void stopSound() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        current_path = null;
    }

    /**
     * Pauses the track from path while it plays and resumes it while it is paused; any other path
     * is played from the start.
     */
    public void toggleSound(String path) {
        if (mediaPlayer != null && current_path.equals(path)) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            } else {
                mediaPlayer.start();
            }
        } else {
            playSound(path);
        }
    }

    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }
}
