// Stand-in for the Google Play services advertising-id client, which can't be had here: the id is
// a UUID made once per process, and ad tracking is never limited.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.util.UUID;

public class AdvertisingIdClient {
	private static final Info m_info = new Info(UUID.randomUUID().toString());

	/**
	 * Unlike the library, never throws.
	 */
	public static Info getAdvertisingIdInfo(Context context) {
		return m_info;
	}

	public static class Info {
		private final String m_id;

		Info(String id) {
			m_id = id;
		}

		public String getId() {
			return m_id;
		}

		public boolean isLimitAdTrackingEnabled() {
			return false;
		}
	}
}
