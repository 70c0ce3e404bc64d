/*
 * Thin wrappers over android.util.Log at its usual levels. Each method except forceLogDebug is
 * gated on isEnableTrace, so with it false they log nothing. forceLogDebug always writes a debug
 * entry, and LogDebug goes through it.
 */
package com.jaltatec.engine;

import android.util.Log;

public class DebugUtil {
	/**
	 * A compile-time constant, so while it is false the guarded blocks never run.
	 */
	private static final boolean isEnableTrace = false;

	public static void TraceError(String TAG, String msg) {
		if (isEnableTrace) {
			android.util.Log.e(TAG, msg);
		}
	}

	public static void TraceException(String TAG, Exception e) {
		if (isEnableTrace) {
			Log.e(TAG, e.toString());
			android.util.Log.e(TAG, e.getMessage());
			StackTraceElement[] elements = e.getStackTrace();
			for (int i = 0; i < elements.length; i++) {
				android.util.Log.e(TAG, elements[i].toString());
			}
		}
	}

	public static void LogVerbose(String TAG, String msg) {
		if (isEnableTrace) {
			android.util.Log.v(TAG, msg);
		}
	}

	public static void LogInfo(String TAG, String msg) {
		if (isEnableTrace) {
			android.util.Log.i(TAG, msg);
		}
	}

	public static void LogDebug(String TAG, String msg) {
		if (isEnableTrace) {
			forceLogDebug(TAG, msg);
		}
	}

	public static void forceLogDebug(String TAG, String msg) {
		android.util.Log.d(TAG, msg);
	}

	public static void TraceWarning(String TAG, String msg) {
		if (isEnableTrace) {
			android.util.Log.w(TAG, msg);
		}
	}
}
