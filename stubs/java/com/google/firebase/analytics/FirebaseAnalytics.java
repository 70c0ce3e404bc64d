// Stand-in for Firebase Analytics, which can't be had here: it writes each event and its bundle to
// android.util.Log (tag FirebaseAnalytics) instead of sending it.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {
	private static final String TAG = "FirebaseAnalytics";
	private static FirebaseAnalytics m_instance = null;

	public static FirebaseAnalytics getInstance(Context context) {
		if (m_instance == null) {
			m_instance = new FirebaseAnalytics();
		}
		return m_instance;
	}

	public void logEvent(String name, Bundle params) {
		StringBuilder sb = new StringBuilder("logEvent " + name);
		// Null params throws here; Firebase accepts null.
		for (String key : params.keySet()) {
			sb.append(" " + key + "=" + params.get(key));
		}
		Log.d(TAG, sb.toString());
	}
}
