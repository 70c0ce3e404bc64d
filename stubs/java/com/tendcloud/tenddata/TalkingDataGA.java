// Stand-in for the TalkingData analytics SDK, which can't be had here: each call logs its
// arguments through android.util.Log (tag TalkingData) instead of sending them.
package com.tendcloud.tenddata;

import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.UUID;

public class TalkingDataGA {
	static final String TAG = "TalkingData";
	/**
	 * New each process; the real id persists.
	 */
	private static final String m_deviceId = UUID.randomUUID().toString();

	public static void init(Context context, String appId, String channel) {
		Log.d(TAG, "init " + appId + " " + channel);
	}

	public static String getDeviceId(Context context) {
		return m_deviceId;
	}

	public static void onEvent(String eventId, Map<String, String> values) {
		StringBuilder sb = new StringBuilder("onEvent " + eventId);
		for (Map.Entry<String, String> entry : values.entrySet()) {
			sb.append(" " + entry.getKey() + "=" + entry.getValue());
		}
		Log.d(TAG, sb.toString());
	}
}
