/*
 * Hosts an OpenGL ES 2 surface and hands drawing, resizing and lifecycle changes to native
 * GL2JNILib calls through a renderer that runs on the GLSurfaceView thread. Before rendering
 * starts, the config chooser picks an EGL config from the pixel, depth, stencil and coverage
 * settings it reads from GL2JNILib. The context and window surface factories record the display,
 * the context and the current window surface in shared fields. setCurrentContext uses those fields
 * to bind or release a context on the calling thread, and destroyContext clears them. Touch input
 * becomes (action, x, y, id) calls to GL2JNILib.touchEvent, posted through
 * GameUtils.runInMainThread.
 */
package com.jaltatec.engine;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.StringTokenizer;
import java.util.concurrent.CountDownLatch;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

public class GL2JNIView extends GLSurfaceView {

    /**
     * Runs on the GLSurfaceView render thread, and each callback makes a single GL2JNILib call.
     */
    private class Renderer implements GLSurfaceView.Renderer {

        @Override
        public void onDrawFrame(GL10 gl)
        {
            // Called once per frame while the view renders continuously, which is GLSurfaceView's
            // default render mode.
            GL2JNILib.step();
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height)
        {
            // Receives the surface size in pixels after creation and again whenever it changes.
            GL2JNILib.resize(width, height);
        }

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config)
        {
            // Paired with stateChanged(false) in ContextFactory.destroyContext, so native code
            // gets true once a context and surface exist and false before the context is torn
            // down.
            GL2JNILib.stateChanged(true);
        }
    }

    /**
     * Attribute names from the EGL_NV_coverage_sample extension, read per config only when the
     * display lists that extension.
     */
    private static int EGL_COVERAGE_BUFFERS_NV      = 0x30E0;
    private static int EGL_COVERAGE_SAMPLES_NV      = 0x30E1;
    private static int EGL_DEPTH_ENCODING_NV        = 0x30E2;
    private static int EGL_DEPTH_ENCODING_NONLINEAR_NV = 0x30E3;
    /**
     * Renderable-type bit used in the config attribute lists to require OpenGL ES 2 support.
     */
    private static int EGL_OPENGL_ES2_BIT           = 4;
    /**
     * Attribute key passed with value 2 when creating contexts, so they are OpenGL ES 2 contexts.
     */
    private static int EGL_CONTEXT_CLIENT_VERSION   = 0x3098;
    /**
     * Size of the 1x1 pbuffer surfaces made for extra contexts; EGL_NONE terminates the list.
     */
    private static int s_extraSurfaceAttribs2[] = { EGL10.EGL_WIDTH, 1, EGL10.EGL_HEIGHT, 1, EGL10.EGL_NONE };

    /**
     * Set by ContextFactory.createContext and cleared by destroyContext, so setCurrentContext
     * fails until a context exists.
     */
    private EGL10 mEgl = null;
    private EGLDisplay mDisplay = null;
    /**
     * Latest window surface from WindowSurfaceFactory, or null once it has been destroyed.
     */
    private EGLSurface mSurface = null;
    /**
     * Parallel arrays: slot 0 holds the main context and the current window surface, and
     * setCurrentContext binds the entries at the same index together.
     */
    private EGLContext[] mContexts = null;
    private EGLSurface[] mSurfaces = null;

    public GL2JNIView(Context context, AttributeSet attrs){
        super(context, attrs);
        // Asks GLSurfaceView to keep the EGL context across onPause where the device allows it, so
        // a pause does not have to go through destroyContext.
        this.setPreserveEGLContextOnPause(true);
        // A view inflated from XML is always opaque.
        init(false);
    }

    public GL2JNIView(Context context, boolean translucent) {
        super(context);
        this.setPreserveEGLContextOnPause(true);
        init(translucent);
    }

    private void init(boolean translucent) {
        // The translucent format is set on the holder before the surface is created.
        if (translucent) {
            this.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        }
        // GLSurfaceView requires the factories and config chooser to be set before setRenderer,
        // which starts the render thread and may be called only once.
        setEGLContextFactory(new ContextFactory());
        setEGLWindowSurfaceFactory(new WindowSurfaceFactory());
        setEGLConfigChooser(new ConfigChooser());
        setRenderer(new Renderer());
    }

    /**
     * Static, so it reads no view state; it keeps the sizes requested through GL2JNILib in its own
     * fields between the two chooseConfig calls.
     */
    private static class ConfigChooser implements GLSurfaceView.EGLConfigChooser {

        /**
         * Minimum colour sizes plus ES 2 support and a nonlinear depth encoding; exact colour
         * sizes are checked later, not here.
         */
        private static int s_configAttribs_nonlinear[] =
        {
            EGL10.EGL_RED_SIZE, 4,
            EGL10.EGL_GREEN_SIZE, 4,
            EGL10.EGL_BLUE_SIZE, 4,
            EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
            EGL_DEPTH_ENCODING_NV, EGL_DEPTH_ENCODING_NONLINEAR_NV,
            EGL10.EGL_NONE
        };

        /**
         * The same request without the depth-encoding attribute, used when nonlinear depth is not
         * asked for or no config offers it.
         */
        private static int s_configAttribs_default[] =
        {
            EGL10.EGL_RED_SIZE, 4,
            EGL10.EGL_GREEN_SIZE, 4,
            EGL10.EGL_BLUE_SIZE, 4,
            EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
            EGL10.EGL_NONE
        };

        ConfigChooser() {
        }

        @Override
        public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {

            // Both calls come before any GL2JNILib setting field below is read.
            GL2JNILib.initGL();
            GL2JNILib.getViewSettings();

            // query nv coverage extension support
            String extensions = egl.eglQueryString(display, EGL10.EGL_EXTENSIONS);
            // EGL_EXTENSIONS is a space-separated list, so whole tokens are compared rather than
            // searching for a substring.
            StringTokenizer st = new StringTokenizer(extensions);
            boolean nvCoverage = false;
            while (st.hasMoreTokens()) {
                if (st.nextToken().equals("EGL_NV_coverage_sample")) {
                    nvCoverage = true;
                }
            }

            // Maps the requested bits per pixel to exact channel sizes: 32 gives 8/8/8/8, 24 gives
            // 8/8/8 with no alpha, and 16 or any other value gives 5/6/5.
            switch (GL2JNILib.mPixelSize){
                case 32:
                    mRedSize = 8;
                    mGreenSize = 8;
                    mBlueSize = 8;
                    mAlphaSize = 8;
                    break;
                case 24:
                    mRedSize = 8;
                    mGreenSize = 8;
                    mBlueSize = 8;
                    mAlphaSize = 0;
                    break;
                case 16:
                default:
                    mRedSize = 5;
                    mGreenSize = 6;
                    mBlueSize = 5;
                    mAlphaSize = 0;
                    break;
            }
            // Depth and stencil act as minimums, and mCSAA is the target coverage level used in
            // the chooseConfig below.
            mDepthSize = GL2JNILib.mDepthSize;
            mStencilSize = GL2JNILib.mStencilSize;
            mCSAA = GL2JNILib.mCSAA;

            int config_attr[];
            // An eglChooseConfig call with a null array only counts the matching configs into this
            // slot.
            int num_configs[] = {0};

            // count nonlinear configs
            egl.eglChooseConfig(display, s_configAttribs_nonlinear, null, 0, num_configs);
            // Nonlinear depth is used only when it is asked for (value 1) and at least one config
            // supports it; otherwise the default list is recounted so num_configs matches
            // config_attr.
            if ((GL2JNILib.mDepthNonLinear == 1) && (num_configs[0] > 0)) {
                config_attr = s_configAttribs_nonlinear;
            }
            else {
                config_attr = s_configAttribs_default;
                egl.eglChooseConfig(display, config_attr, null, 0, num_configs);
            }

            int numConfigs = num_configs[0];
            if (numConfigs <= 0) {
                throw new IllegalArgumentException("No configs match configSpec");
            }

            EGLConfig[] configs = new EGLConfig[numConfigs];
            // The second call, with an array of exactly the counted size, fills it with the
            // matching configs.
            egl.eglChooseConfig(display, config_attr, configs, numConfigs, num_configs);
            return chooseConfig(egl, display, configs, nvCoverage);
        }

        /**
         * First keeps the configs with at least the requested depth and stencil and exactly the
         * requested RGBA sizes, then picks among them the one whose coverage level is closest to
         * mCSAA.
         */
        public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display, EGLConfig[] configs, boolean nvCoverage)
        {
            // Survivors are packed at the front of cfgs, and good counts them, so only indices
            // below good are valid.
            EGLConfig[] cfgs = new EGLConfig[configs.length];
            int good = 0;
            for (EGLConfig cfg : configs) {
                int d = findConfigAttrib(egl, display, cfg, EGL10.EGL_DEPTH_SIZE, 0);
                int s = findConfigAttrib(egl, display, cfg, EGL10.EGL_STENCIL_SIZE, 0);
                if ((d >= mDepthSize) && (s >= mStencilSize)) {
                    int r = findConfigAttrib(egl, display, cfg, EGL10.EGL_RED_SIZE, 0);
                    int g = findConfigAttrib(egl, display, cfg, EGL10.EGL_GREEN_SIZE, 0);
                    int b = findConfigAttrib(egl, display, cfg, EGL10.EGL_BLUE_SIZE, 0);
                    int a = findConfigAttrib(egl, display, cfg, EGL10.EGL_ALPHA_SIZE, 0);
                    if ((r == mRedSize) && (g == mGreenSize)
                            && (b == mBlueSize) && (a == mAlphaSize)) {
                        cfgs[good++] = cfg;
                    }
                }
            }
            // When no config has exactly the requested color sizes, the first one EGL offered
            // for the request is used.
            if (good == 0) {
                return configs[0];
            }

            EGLConfig selected = cfgs[0];
            // Example: with mCSAA 4 and candidates covering 0, 2 and 8, 0 is skipped, 2 is taken
            // at distance 2, and 8 at distance 4 does not beat it, so the config covering 2 is
            // returned; strict less-than keeps the earlier of two equally close configs.
            int selCover = Integer.MAX_VALUE; /* choose config with coverage params closest to desired */
            for (int i=0; i<good; i++) {
                EGLConfig config = cfgs[i];

                int cover = 0;  /* this is the effective csaa level */
                // Without the extension, cover stays 0 for every config, so the result is cfgs[0]
                // whatever mCSAA is.
                if (nvCoverage) {
                    /* EGL_NV_coverage_sample:
                     *   multisample coverage is buffers * samples */
                    int buffers = findConfigAttrib(egl, display, config, EGL_COVERAGE_BUFFERS_NV, 0);
                    int samples = findConfigAttrib(egl, display, config, EGL_COVERAGE_SAMPLES_NV, 0);
                    cover = buffers * samples;
                }

                /* choose nearest coverage level */
                if (mCSAA == cover) {
                    // An exact match ends the search at once, including mCSAA 0 meeting a config
                    // that has no coverage samples.
                    selected = config;
                    break;
                }
                else if ((cover > 0) && (Math.abs(cover - mCSAA) < selCover)) {
                    selected = config;
                    selCover = Math.abs(cover - mCSAA);
                }
            }
            // If no candidate had nonzero coverage and none matched exactly, this is still
            // cfgs[0].
            return selected;
        }

        /**
         * Returns defaultValue when the query fails; the answer passes through the shared mValue
         * buffer, so calls must not overlap.
         */
        private int findConfigAttrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute, int defaultValue)
        {
            return (egl.eglGetConfigAttrib(display, config, attribute, mValue)? mValue[0] : defaultValue);
        }

        private int[] mValue = new int[1];
        protected int mRedSize;
        protected int mGreenSize;
        protected int mBlueSize;
        protected int mAlphaSize;
        protected int mDepthSize;
        protected int mStencilSize;
        protected int mCSAA;
    }

    /**
     * An inner class, so it can fill the view's EGL fields that setCurrentContext and
     * destroyContext read.
     */
    private class ContextFactory implements GLSurfaceView.EGLContextFactory
    {
        ContextFactory() { }

        @Override
        public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig)
        {
            EGLContext context = null;
            try {
                // Client version 2 makes this an OpenGL ES 2 context, matching the ES 2 bit
                // required of the config.
                int attrib_list[] = { EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };
                context = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, attrib_list);

                /* init pre-started render context */
                mDisplay = display;
                // Slot 0 pairs the new context with the window surface known so far; if that
                // surface is still null here, WindowSurfaceFactory fills slot 0 when it creates
                // one.
                mEgl = egl;
                mContexts = new EGLContext[1];
                mSurfaces = new EGLSurface[1];
                mContexts[0] = context;
                mSurfaces[0] = mSurface;

                int num_configs[] = new int[1];
                // The zero values are placeholders filled from eglConfig below, and the list ends
                // by requiring pbuffer surface support.
                int extraSurfaceAttribs[] =
                {
                        EGL10.EGL_ALPHA_SIZE, 0,
                        EGL10.EGL_RED_SIZE, 0,
                        EGL10.EGL_GREEN_SIZE, 0,
                        EGL10.EGL_BLUE_SIZE, 0,
                        EGL10.EGL_DEPTH_SIZE, 0,
                        EGL10.EGL_STENCIL_SIZE, 0,
                        EGL10.EGL_RENDERABLE_TYPE, 0,
                        EGL10.EGL_SURFACE_TYPE, EGL10.EGL_PBUFFER_BIT,
                        EGL10.EGL_NONE
                };

                /* only match rendering to pbuffer, and anything except window that the config is created with */
                int lastSa4 = extraSurfaceAttribs.length - 4;
                // Copies the main config's alpha, red, green, blue, depth, stencil and
                // renderable-type values into the zero slots; the loop stops at the first nonzero
                // slot, the pbuffer bit at index 15.
                for (int i = 1; extraSurfaceAttribs[i] == 0; i += 2) {
                    egl.eglGetConfigAttrib(display, eglConfig, extraSurfaceAttribs[i-1], num_configs);
                    extraSurfaceAttribs[i] = num_configs[0];
                }

                // Counts the pbuffer-capable configs that meet those values.
                egl.eglChooseConfig(display, extraSurfaceAttribs, null, 0, num_configs);

                int numExtraSurfaces = 0;
                EGLConfig chosen = null;
                if (num_configs[0] > 0) {
                    EGLConfig configs[] = new EGLConfig[num_configs[0]];
                    egl.eglChooseConfig(display, extraSurfaceAttribs, configs, configs.length, num_configs);
                    // Any exception inside this try, this one included, is caught below and makes
                    // the method return null.
                    if (num_configs[0] != configs.length)
                        throw new java.lang.RuntimeException("something is terribly wrong");

                    for (int c = 0; c < configs.length; c++) {
                        boolean good = true;

                        /* verify all requested attributes were matched exactly */
                        for (int i = 1; i < lastSa4; i += 2) {
                            // Indices 1 to 11 cover alpha through stencil, which must equal the
                            // main config's values exactly, because eglChooseConfig treats sizes
                            // only as minimums.
                            egl.eglGetConfigAttrib(display, configs[c], extraSurfaceAttribs[i-1], num_configs);
                            if (num_configs[0] != extraSurfaceAttribs[i]) {
                                good = false;
                                break;
                            }
                        }

                        if (good) {
                            /* test for renderable type support */
                            egl.eglGetConfigAttrib(display, configs[c], extraSurfaceAttribs[lastSa4 - 1], num_configs);
                            // lastSa4 is 13, the renderable-type value slot, and the key just
                            // before it; a config passes if it shares any renderable-type bit with
                            // the main config.
                            if ((extraSurfaceAttribs[lastSa4] & num_configs[0]) != 0) {
                                // The first config that passes both checks is kept.
                                chosen = configs[c];
                                break;
                            }
                        }
                    }
                }

                /* create extra surface/context pairs */
                int i = 0;
                while (i < numExtraSurfaces) {
                    boolean error = true;
                    EGLSurface surface = egl.eglCreatePbufferSurface(display, chosen, s_extraSurfaceAttribs2);
                    EGLContext ctx = null;
                    if ((surface != null) && (surface != EGL10.EGL_NO_SURFACE)) {
                        ctx = egl.eglCreateContext(display, eglConfig, context, attrib_list);
                        if ((ctx != null) && (ctx != EGL10.EGL_NO_CONTEXT)) {
                            boolean result = mEgl.eglMakeCurrent(mDisplay, surface, surface, ctx);
                            if(result) {
                                error = false;
                                mContexts[i + 1] = ctx;
                                mSurfaces[i + 1] = surface;
                                i++;
                            }
                        }
                    }
                    if (error) {
                        if (surface != null) {
                            egl.eglDestroySurface(display, surface);
                        }
                        if (ctx != null) {
                            egl.eglDestroyContext(display, ctx);
                        }
                        numExtraSurfaces--;
                    }
                }

                if (i != (mContexts.length - 1)) {
                    EGLContext newContexts[] = new EGLContext[i + 1];
                    EGLSurface newSurfaces[] = new EGLSurface[i + 1];
                    System.arraycopy(mContexts, 0, newContexts, 0, i + 1);
                    System.arraycopy(mSurfaces, 0, newSurfaces, 0, i + 1);
                }
                // Leaves no context current on this thread before the new context is returned to
                // GLSurfaceView.
                mEgl.eglMakeCurrent(mDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            }
            catch(Exception e){
                // A null return reports the failure to GLSurfaceView.
                context = null;
            }
            return context;
        }

        @Override
        public void destroyContext(EGL10 egl, EGLDisplay display,
                                   EGLContext context)
        {
            // Any exception, such as mContexts being null after a failed createContext, is
            // swallowed, and every later step, killSelf included, is skipped.
            try {
                // Native code is told first, while the contexts it may use still exist.
                GL2JNILib.stateChanged(false);

                // Extra contexts and their pbuffers start at slot 1; the slot 0 window surface is
                // left to WindowSurfaceFactory.destroySurface, and its context is destroyed next.
                for (int i = 1; i < mContexts.length; i++) {
                    egl.eglDestroyContext(display, mContexts[i]);
                    egl.eglDestroySurface(display, mSurfaces[i]);
                }
                egl.eglDestroyContext(display, context);
                mContexts = null;
                mSurfaces = null;
                mDisplay = null;
                mEgl = null;
                // Runs only after the EGL objects above have been released and the shared fields
                // cleared.
                GameUtils.killSelf();
            }
            catch (Exception e) {}
        }
    }

    private class WindowSurfaceFactory implements GLSurfaceView.EGLWindowSurfaceFactory
    {
        WindowSurfaceFactory() { }

        @Override
        public EGLSurface createWindowSurface(EGL10 egl, EGLDisplay display, EGLConfig config, Object nativeWindow)
        {
            // A null attribute list gives the default window surface.
            EGLSurface result = egl.eglCreateWindowSurface(display, config, nativeWindow, null);
            mSurface = result;
            // Once createContext has made the arrays, slot 0 tracks the window surface, so
            // setCurrentContext(0) binds the live window.
            if (mSurfaces != null)
                mSurfaces[0] = result;
            return result;
        }

        @Override
        public void destroySurface(EGL10 egl, EGLDisplay display, EGLSurface surface) {
            egl.eglDestroySurface(display, surface);
            mSurface = null;
            // With slot 0 cleared, setCurrentContext(0) returns false until a new window surface
            // is created.
            if(mSurfaces != null)
                mSurfaces[0] = null;
        }
    }

    /**
     * Binds the context and surface in slot index on the calling thread, using that surface for
     * both drawing and reading, or releases the binding when index is negative. The arrays hold
     * one slot here, so 0 is the only index that can succeed; an out-of-range index, or a call
     * before createContext, throws, is caught and returns false.
     */
    public boolean setCurrentContext(int index)
    {
        boolean result = false;
        try {
            if(index < 0)
                result = mEgl.eglMakeCurrent(mDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            else
                result = mEgl.eglMakeCurrent(mDisplay, mSurfaces[index], mSurfaces[index], mContexts[index]);
        }
        catch (Exception e) {}
        return result;
    }

    /**
     * Runs the events queued so far, such as the engine's release on quit, before the GL thread
     * is told to exit, which would drop them.
     */
    @Override
    protected void onDetachedFromWindow()
    {
        // queueEvent runs runnables on the GL thread in order, so when this marker counts down,
        // every event queued before it has run; this thread blocks until then or until it is
        // interrupted.
        final CountDownLatch queuedEventsDone = new CountDownLatch(1);
        queueEvent(new Runnable() {
            @Override
            public void run() {
                queuedEventsDone.countDown();
            }
        });
        try {
            queuedEventsDone.await();
        }
        catch (InterruptedException e) {}
        // Only now is the GL thread told to stop.
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        final int a;

        // Example: for a second finger going down, action carries ACTION_POINTER_DOWN with pointer
        // index 1 in the index bits, so actionCode is ACTION_POINTER_DOWN and index is 1.
        final int action = event.getAction();
        final int actionCode = action & MotionEvent.ACTION_MASK;
        final int count = event.getPointerCount();
        final int index = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;

        // A move event batches every pointer, so each one is forwarded with action code 2.
        if (action == MotionEvent.ACTION_MOVE) {
            a = 2;
            for (int i=0; i<count; i++) {
                final int x = (int) event.getX(i);
                final int y = (int) event.getY(i);
                // Pointer ids are shifted by one, so the first pointer reaches native code as 1.
                final int id = event.getPointerId(i)+1;
                // a, x, y and id are final locals captured by the runnable, and one runnable is
                // posted per pointer.
                GameUtils.runInMainThread(new Runnable() {
                    @Override
                    public void run() {
                        GL2JNILib.touchEvent(a, x, y, id);
                    }
                });

            }
        }
        else {
            // Down events map to 1 and up events to 0, for the first and later pointers alike; any
            // other action, such as cancel, is consumed without being forwarded.
            if (action == MotionEvent.ACTION_DOWN) {
                a = 1;
            }
            else if (actionCode == MotionEvent.ACTION_POINTER_DOWN) {
                a = 1;
            }
            else if (actionCode == MotionEvent.ACTION_POINTER_UP) {
                a = 0;
            }
            else if (actionCode == MotionEvent.ACTION_UP) {
                a = 0;
            }
            else {
                return true;
            }
            // Only the pointer that changed is reported, at the packed index, which is 0 for
            // ACTION_DOWN and ACTION_UP.
            final int x = (int) event.getX(index);
            final int y = (int) event.getY(index);
            final int id = event.getPointerId(index)+1;
            GameUtils.runInMainThread(new Runnable() {
                @Override
                public void run() {
                    GL2JNILib.touchEvent(a, x, y, id);
                }
            });
        }
        // Returning true claims every touch stream, so the later events of a gesture keep arriving
        // here.
        return true;
    }
}
