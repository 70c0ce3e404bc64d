// Stand-in for the Google Play billing helper's result, part of the billing stand-in (see IabHelper).
package com.jaltatec.engine.util;

public class IabResult {
	private final int m_response;
	private final String m_message;

	public IabResult(int response, String message) {
		m_response = response;
		m_message = message;
	}

	public String getMessage() {
		return m_message;
	}

	public boolean isSuccess() {
		return m_response == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + m_message + " (response " + m_response + ")";
	}
}
