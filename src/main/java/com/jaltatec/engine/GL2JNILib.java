/*
 * Declares the native entry points of the GL renderer and holds the view configuration:
 * setViewSettings overwrites the static fields, which start at 16, 16, 0, 0 and 0. createView
 * builds a GL2JNIView and attaches it to the activity's game layout, and setCurrentContext
 * forwards to that view.
 */
package com.jaltatec.engine;

public class GL2JNILib {

	/**
	 * The default values.
	 */
	public static int mPixelSize = 16;
	public static int mDepthSize = 16;
	public static int mStencilSize = 0;
	public static int mCSAA = 0;
	public static int mDepthNonLinear = 0;

	public static native void init();

	public static native void step();

	public static native void destroy();

	/**
	 * Call back when the view has been paused or resumed.
	 */
	public static native void stateChanged(boolean paused);

	/**
	 * Sets pixel format and other view configuration.
	 */
	public static native void getViewSettings();

	public static native void initGL();

	public static native void orientationChanged(int orientation);

	public static native void touchEvent(int action, int x, int y, int pointerId);

	public static native void resize(int w, int h);

	/**
	 * Adds a view to the layout, so it must run on the thread that may change the view hierarchy.
	 */
	public static void createView() {
		MainActivity.getInstance().m_glView = new GL2JNIView(MainActivity.getInstance(), false);
		MainActivity.getInstance().getGameLayout().addView(MainActivity.getInstance().m_glView);
	}

	public static void setViewSettings(int pixel, int depth, int stencil, int csaa, int depthNonLinear) {
		mPixelSize = pixel;
		mDepthSize = depth;
		mStencilSize = stencil;
		mCSAA = csaa;
		mDepthNonLinear = depthNonLinear;
	}

	public static boolean setCurrentContext(int offScreen)
	{
		return MainActivity.getInstance().getGLView().setCurrentContext(offScreen);
	}

}
