/*
 * Static helpers that write a message to the Android log at error, warning, debug or info level,
 * always under one fixed tag.
 */
package com.cydarix.armediametasdk.rendering.core;

import android.util.Log;

public class DebugLog
{
    private static final String LOGTAG = "Vuforia";

    public static final void LOGE(String data)
    {
        Log.e(LOGTAG, data);
    }

    public static final void LOGW(String data)
    {
        Log.w(LOGTAG, data);
    }

    public static final void LOGD(String data)
    {
        Log.d(LOGTAG, data);
    }

    public static final void LOGI(String data) {
        Log.i(LOGTAG, data);
    }
}
