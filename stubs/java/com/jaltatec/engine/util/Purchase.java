// Stand-in for the Google Play billing helper's purchase, part of the billing stand-in (see
// IabHelper).
package com.jaltatec.engine.util;

public class Purchase {
	private final String m_sku;

	public Purchase(String sku) {
		m_sku = sku;
	}

	public String getSku() {
		return m_sku;
	}

	@Override
	public String toString() {
		return "Purchase: " + m_sku;
	}
}
