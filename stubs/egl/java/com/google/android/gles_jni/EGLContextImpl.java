/*
 * Stand-in for the platform's EGL context, part of the device's graphics driver stand-in (see
 * EGLImpl): the platform's class creates an OpenGL ES wrapper that loads a native library. This
 * one has no GL behind it.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

public class EGLContextImpl extends EGLContext {

    long mEGLContext;

    public EGLContextImpl(long context) {
        mEGLContext = context;
    }

    @Override
    public GL getGL() {
        return null;
    }
}
