/*
 * A plain SurfaceView that registers itself as the callback of its own SurfaceHolder; the three
 * callbacks are empty, so surface creation, resizing and destruction are received but change
 * nothing.
 */
package com.cydarix.armediametasdk.rendering.arcore.renderer;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.cydarix.armediametasdk.rendering.arcore.listener.IARCoreOpenGLRendererListener;

public class ARCoreOpenGLSurface extends SurfaceView implements
        SurfaceHolder.Callback {
    public ARCoreOpenGLSurface(Context context, IARCoreOpenGLRendererListener view_ctrl) {
        super(context);
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) { }

}
