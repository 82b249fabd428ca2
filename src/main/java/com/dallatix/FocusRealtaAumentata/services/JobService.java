package com.dallatix.FocusRealtaAumentata.services;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Starts the service named by the intent. From Android O on it is started as a foreground
 * service, so it may run while the app is in the background; SynchService and DownloadService
 * call startForeground as soon as they are created. Callers stop it with stopService.
 */
public class JobService {

    public static void enqueueWork(Context context, Intent work) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(work);
        } else {
            context.startService(work);
        }
    }
}
