// Stand-in for the TalkingData account API, which can't be had here: it logs the account through
// android.util.Log (tag TalkingData).
package com.tendcloud.tenddata;

import android.util.Log;

public class TDGAAccount {

	/**
	 * Real returns TDGAAccount.
	 */
	public static void setAccount(String accountId) {
		Log.d(TalkingDataGA.TAG, "setAccount " + accountId);
	}
}
