/*
 * Reads the config.json asset into one static JSON object and answers string lookups from it. A
 * missing key logs an error and yields an empty string, and so does every key when loading fails.
 */
package com.jaltatec.engine;

import org.json.JSONObject;

import java.io.InputStream;
import java.util.Scanner;

/**
 * The game's settings: the flat JSON object of strings in the asset config.json.
 */
public class ConfigMgr {
	private static final String TAG = "ConfigMgr";
	private static JSONObject m_config = new JSONObject();

	public static void loadConfig() {
		try {
			InputStream is = MainActivity.getInstance().getAssets().open("config.json");
			// The \A delimiter makes the whole stream a single token, so next() returns the full
			// file text.
			Scanner in = new Scanner(is, "UTF-8").useDelimiter("\\A");
			m_config = new JSONObject(in.hasNext() ? in.next() : "");
			is.close();
		} catch (Exception e) {
			DebugUtil.TraceError(TAG, "loadConfig failed" + e.toString());
		}
	}

	public static String getConfig(String key) {
		String value = m_config.optString(key, null);
		if (value == null) {
			DebugUtil.TraceError(TAG, "getConfig no value for " + key);
			return "";
		}
		return value;
	}
}
