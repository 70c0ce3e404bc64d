// Stand-in for the Google Play billing helper's inventory, part of the billing stand-in (see
// IabHelper): the purchases owned when it was queried.
package com.jaltatec.engine.util;

import java.util.List;

public class Inventory {
	private final List<Purchase> m_purchases;

	Inventory(List<Purchase> purchases) {
		m_purchases = purchases;
	}

	public List<Purchase> getAllPurchases() {
		return m_purchases;
	}
}
