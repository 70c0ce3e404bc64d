/*
 * Robolectric tests of in-app purchases through IabHelper's static store state. A purchase reaches
 * the engine only once it is paid, and it is then consumed. An owned purchase found at startup is
 * restored to the engine after a delay.
 */
package com.jaltatec.engine;

import static com.jaltatec.engine.LaunchTest.awaitLog;
import static com.jaltatec.engine.LaunchTest.logs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jaltatec.engine.util.IabHelper;
import com.jaltatec.engine.util.Purchase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    @After
    public void resetStore() {
        // The store flags are static and shared across tests, so each test resets them.
        IabHelper.m_purchasesPaid = false;
        IabHelper.m_ownedPurchases.clear();
    }

    @Test
    public void boughtProductReachesEngineOnlyWhenPaid() throws Exception {
        Robolectric.buildActivity(CustomMainActivity.class).setup();

        // These two purchases are unpaid, and neither may reach the engine.
        GameUtils.handleSystemCmd(3, "coins_100");
        GameUtils.handleSystemCmd(3, "no_ads");
        // Idling lets the unpaid purchase flows finish before the paid flag is turned on;
        // otherwise they could see it set.
        shadowOf(Looper.getMainLooper()).idle();
        IabHelper.m_purchasesPaid = true;
        GameUtils.handleSystemCmd(3, "gems_5");

        awaitLog("Cocos", "GameUtils.callOnBuyProductSucceed gems_5");
        assertFalse(logs("Cocos").contains("GameUtils.callOnBuyProductSucceed coins_100"));
        assertFalse(logs("Cocos").contains("GameUtils.callOnBuyProductSucceed no_ads"));
        // A purchase that reached the engine is also consumed, so nothing is left owned.
        assertTrue(IabHelper.m_ownedPurchases.isEmpty());
    }

    @Test
    public void ownedPurchaseIsRestoredSixteenSecondsAfterStart() throws Exception {
        // The owned purchase must exist before setup, which is when the inventory is queried.
        IabHelper.m_ownedPurchases.add(new Purchase("no_ads"));
        Robolectric.buildActivity(CustomMainActivity.class).setup();

        // At 15 s the purchase is still owned; one more second brings the inventory check.
        // onGetIABInventory then passes the purchase to the engine, and it is consumed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals(1, IabHelper.m_ownedPurchases.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        awaitLog("Cocos", "GameUtils.callOnBuyProductSucceed no_ads");
        assertTrue(IabHelper.m_ownedPurchases.isEmpty());
    }
}
