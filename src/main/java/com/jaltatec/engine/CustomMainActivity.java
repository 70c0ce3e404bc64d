package com.jaltatec.engine;

import android.os.Bundle;

import com.jaltatec.engine.util.Inventory;
import com.jaltatec.engine.util.Purchase;

/**
 * The launcher activity: builds the game layout, then starts the engine and billing.
 */
public class CustomMainActivity extends MainActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout has to exist before postCreate. The launch test expects the GL view as its
        // first child.
        m_gameLayout = new CustomRelativeLayout(this);
        setContentView(m_gameLayout);
        postCreate();
        // Billing starts only after the engine setup in postCreate.
        startIAB();
    }

    @Override
    public String getAppShortName()
    {
        return "engine";
    }

    @Override
    public String getChooseBroswerTip()
    {
        return "Open with";
    }

    @Override
    public void onBackPressed()
    {
        // The back key is not passed to super. The engine decides, and the activity finishes only
        // after the engine round trip.
        GameUtils.onBackKeyPressed();
    }

    // No ad network is built in: the engine is told that the ad could not be shown.
    @Override
    public void showInterstitialAD()
    {
        GameUtils.onShowInterstitialADFailed();
    }

    @Override
    public void showRewardVideo()
    {
        // Reported as a failure with an empty argument, because no reward video can play.
        GameUtils.onWatchRewardFalied("");
    }

    @Override
    public void onBuyIABProductSuccess(Purchase p)
    {
        DebugUtil.LogDebug("IAB","onBuyIABProductSuccess " + p.getSku());
        GameUtils.OnBuyProductSucceed(p.getSku());
        // Consumed after the engine is told, so a restored inventory does not report the same
        // purchase twice.
        consumePurchaseProduct(p);
    }

    @Override
    public void onGetIABInventory(Inventory inventory)
    {
        // Each owned purchase is reported and consumed exactly like a new buy.
        for (Purchase p : inventory.getAllPurchases())
        {
            onBuyIABProductSuccess(p);
        }
    }
}
