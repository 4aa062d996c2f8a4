/*
 * Stand-in for the device's graphics driver (EGL), which Robolectric lacks: the platform's
 * EGLImpl loads a native library. On the test class path this class comes before the android-all
 * jar, so EGLContext.getEGL() hands out this one. It reports one configuration of a GPU whose
 * largest surface is 4096 pixels wide.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class EGLImpl implements EGL10 {

    static final int MAX_PBUFFER_WIDTH = 4096;

    private final EGLDisplay display = new EGLDisplay() { };
    private final EGLConfig config = new EGLConfig() { };

    @Override public EGLDisplay eglGetDisplay(Object nativeDisplay) { return display; }
    @Override public boolean eglInitialize(EGLDisplay display, int[] version) { return true; }
    @Override public boolean eglTerminate(EGLDisplay display) { return true; }

    @Override
    public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int size, int[] count) {
        if (configs != null && size > 0) configs[0] = config;
        count[0] = 1;
        return true;
    }

    @Override
    public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) {
        // Every attribute except the largest pbuffer width reads as 0, whatever the config is,
        // where a real driver reports the config's actual values.
        value[0] = attribute == EGL_MAX_PBUFFER_WIDTH ? MAX_PBUFFER_WIDTH : 0;
        return true;
    }

    @Override public boolean eglChooseConfig(EGLDisplay d, int[] a, EGLConfig[] c, int s, int[] n) { return eglGetConfigs(d, c, s, n); }
    @Override public boolean eglCopyBuffers(EGLDisplay d, EGLSurface s, Object p) { return false; }
    /**
     * Creating a context or a surface gives null here, unlike the platform class, which returns
     * the EGL_NO_CONTEXT or EGL_NO_SURFACE objects when creation fails.
     */
    @Override public EGLContext eglCreateContext(EGLDisplay d, EGLConfig c, EGLContext s, int[] a) { return null; }
    @Override public EGLSurface eglCreatePbufferSurface(EGLDisplay d, EGLConfig c, int[] a) { return null; }
    @Override public EGLSurface eglCreatePixmapSurface(EGLDisplay d, EGLConfig c, Object p, int[] a) { return null; }
    @Override public EGLSurface eglCreateWindowSurface(EGLDisplay d, EGLConfig c, Object w, int[] a) { return null; }
    @Override public boolean eglDestroyContext(EGLDisplay d, EGLContext c) { return true; }
    @Override public boolean eglDestroySurface(EGLDisplay d, EGLSurface s) { return true; }
    @Override public EGLContext eglGetCurrentContext() { return null; }
    @Override public EGLDisplay eglGetCurrentDisplay() { return display; }
    @Override public EGLSurface eglGetCurrentSurface(int readdraw) { return null; }
    @Override public int eglGetError() { return EGL_SUCCESS; }
    @Override public boolean eglMakeCurrent(EGLDisplay d, EGLSurface r, EGLSurface w, EGLContext c) { return false; }
    @Override public boolean eglQueryContext(EGLDisplay d, EGLContext c, int a, int[] v) { return false; }
    @Override public String eglQueryString(EGLDisplay d, int name) { return ""; }
    @Override public boolean eglQuerySurface(EGLDisplay d, EGLSurface s, int a, int[] v) { return false; }
    @Override public boolean eglReleaseThread() { return true; }
    @Override public boolean eglSwapBuffers(EGLDisplay d, EGLSurface s) { return false; }
    @Override public boolean eglWaitGL() { return true; }
    @Override public boolean eglWaitNative(int engine, Object bindTarget) { return true; }
}
