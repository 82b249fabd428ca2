/*
 * A SurfaceView that registers itself as its own holder callback. Its three callbacks are empty,
 * so surface creation, resize and destruction cause no action here.
 */
package com.cydarix.armediametasdk.rendering.easyar.renderer;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.cydarix.armediametasdk.rendering.easyar.listener.IEasyAROpenGLRendererListener;

public class EasyAROpenGLSurface extends SurfaceView implements SurfaceHolder.Callback{
    public EasyAROpenGLSurface(Context context, IEasyAROpenGLRendererListener view_ctrl) {
        super(context);
        getHolder().addCallback(this);
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    public void surfaceCreated(SurfaceHolder holder) {
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
