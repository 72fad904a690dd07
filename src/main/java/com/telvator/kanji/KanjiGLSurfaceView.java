package com.telvator.kanji;

import android.content.Context;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The engine's view. Calls into the engine (BfgLibWrapper.setEvent) are queued here so they run on
 * the GL thread. The renderer is a plain one that clears each frame; the engine draws nothing else
 * from Java.
 */
public class KanjiGLSurfaceView extends GLSurfaceView {

    public KanjiGLSurfaceView(Context context) {
        super(context);
        setRenderer(new Renderer() {
            @Override
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            }

            @Override
            public void onSurfaceChanged(GL10 gl, int width, int height) {
                gl.glViewport(0, 0, width, height);
            }

            @Override
            public void onDrawFrame(GL10 gl) {
                gl.glClearColor(0f, 0f, 0f, 1f);
                gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
            }
        });
    }

    public void setEvent(Runnable event) {
        queueEvent(event);
    }
}
