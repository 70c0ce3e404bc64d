/*
 * Hosts the native game engine. It loads the Cocos library when the class is initialised, keeps a
 * static reference to the running activity, and passes Android lifecycle events on to the GL view,
 * the audio engine and GameUtils. onCreate sets up analytics, a documents subfolder and a
 * background advertising-ID lookup. postCreate then builds the views, loads config, hands assets,
 * documents path and language to native code, and starts TalkingData. In-app billing goes through
 * IabHelper: startIAB sets it up and later queries inventory, buyIAPProduct and
 * consumePurchaseProduct start flows, and the listener fields route results to hooks. Several
 * methods return placeholder text or do nothing, for a subclass to override.
 */
package com.jaltatec.engine;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.jaltatec.engine.util.IabHelper;
import com.jaltatec.engine.util.IabResult;
import com.jaltatec.engine.util.Inventory;
import com.jaltatec.engine.util.Purchase;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.tendcloud.tenddata.TDGAAccount;
import com.tendcloud.tenddata.TalkingDataGA;

import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.util.Locale;

public class MainActivity extends Activity {

    public FirebaseAnalytics mFirebaseAnalytics;

    static {
        // Runs once when the class loads, before any instance exists, so the native
        // setAssetManager is available by the time postCreate calls it.
        System.loadLibrary("Cocos");
    }

    /**
     * Adds no behaviour of its own; the no-argument constructor ties it to the looper of the
     * thread that first loads this class.
     */
    public static Handler gameHandler = new Handler() {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
        }
    };
    /**
     * Set in onCreate and cleared in releaseData; getInstance returns null outside that span.
     */
    public static MainActivity m_instance = null;
    public IabHelper m_iabHelper = null;


    /**
     * Looks up the advertising ID off the UI thread and stores it in m_IDFA, or "" when none can
     * be read.
     */
    private class GetGAIDTask extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... arg0) {
            AdvertisingIdClient.Info adInfo = null;
            try {
                adInfo =AdvertisingIdClient.getAdvertisingIdInfo(MainActivity.getInstance().getApplicationContext());


                // With ad tracking limited the ID is never read, and "" is stored.
                if(adInfo.isLimitAdTrackingEnabled()){
                    return "";
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


            // If the lookup above threw, adInfo is still null, so getId throws here; that is
            // caught and "" is returned.
            String IDFA = "";
            try {
                IDFA = adInfo.getId();
            }
            catch (Exception ex) {
                DebugUtil.TraceError("LIFE","get idfa error");
            }

            return IDFA;
        }

        @Override
        protected void onPostExecute(String result){
            // onPostExecute runs on the UI thread, so m_IDFA is written there. Until the task
            // finishes, getIDFA returns "".
            MainActivity.getInstance().m_IDFA = result;
            DebugUtil.LogDebug("IDFA","id is:" + result);

        }
    }

    public static MainActivity getInstance()
    {
        return m_instance;
    }
    /**
     * Returns the input unchanged if no MD5 provider is available. Each char is cast to a byte,
     * keeping only its low 8 bits, so for ASCII text this hashes the usual ASCII bytes.
     */
    public static String MD5(String source)
    {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
        }
        catch (Exception ex) {
            return source;
        }

        char[] chars = source.toCharArray();

        byte[] bytes = new byte[chars.length];
        for ( int i = 0; i < chars.length; i ++ )
        {
            bytes[i] = (byte)chars[i];
        }


        bytes = md.digest(bytes);



        StringBuffer hexValue = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xff turns the signed byte into 0..255, and values below 16 get a
            // leading 0. A byte of 0x0a therefore gives "0a", and the 16-byte digest always yields
            // 32 hex characters.
            int val = bytes[i] & 0xff;
            if (val < 16) {
                hexValue.append("0");
            }
            hexValue.append(Integer.toHexString(val));
        }

        return hexValue.toString().toLowerCase();
    }
    public String getAppShortName()
    {
        return "should override in CustomMainActivity";
    }


    public String getChooseBroswerTip()
    {
        return "should override in CustomMainActivity";
    }
    public GL2JNIView m_glView = null;

    public GL2JNIView getGLView()
    {
        return m_glView;
    }
    public CustomRelativeLayout m_gameLayout = null;
    public String m_uniqueDeviceID = "";
    public String m_IDFA = "";


    public void showInterstitialAD()
    {
    }
    public void showRewardVideo()
    {
    }
    public void showAdmobRewardVideo()
    {
    }

    /**
     * Calls Activity's own onBackPressed directly, so the default behaviour runs even where a
     * subclass overrides onBackPressed.
     */
    public void doHandleBackPressed()
    {
        super.onBackPressed();
    }
    public String getUniqueDeviceID()
    {
        return m_uniqueDeviceID;
    }

    public String getIDFA()
    {
        return m_IDFA;
    }

    /**
     * Returns "" here; startIAB builds IabHelper with whatever this returns.
     */
    public String getIABPublicKey()
    {
        DebugUtil.TraceError("IAB","MainActivity.getIABPublicKey, should override in CustomMainActivity");
        return "";
    }

    /**
     * Setup finishes asynchronously. On success the inventory query is posted to run later, and
     * its result arrives in m_gotInventoryListener. On failure only a log line is written, and
     * m_iabHelper stays set.
     */
    public void startIAB()
    {
        DebugUtil.LogDebug("IAB","startIAB ");

        m_iabHelper = new IabHelper(this, getIABPublicKey());
        m_iabHelper.enableDebugLogging(true);
        m_iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    DebugUtil.LogDebug("IAB","Problem setting up In-app Billing:" + result.getMessage());
                } else {

                    DebugUtil.LogDebug("IAB","set up In-app Billing success:" + result.getMessage());
                    Runnable runnable = new Runnable() {
                        public void run() {
                            try {
                                m_iabHelper.queryInventoryAsync(m_gotInventoryListener);
                            } catch (Exception e) {
                                DebugUtil.TraceError("IAB","queryInventoryAsync exception");
                            }
                        }
                    };
                    // The delay is 1000*16 = 16000 ms. The Handler is tied to the looper of the
                    // thread running this callback.
                    new Handler().postDelayed(runnable,1000*16);
                }
            }
        });
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Set before GetGAIDTask starts, because its background work reaches the activity through
        // getInstance().
        m_instance = this;
        super.onCreate(savedInstanceState);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        GameUtils.addDocPathDir("icons");


        try
        {
            // If the task cannot be started, the error is ignored and m_IDFA keeps "".
            new GetGAIDTask().execute();
        }
        catch (Exception ex) {

        }


    }

    /**
     * Does nothing when startIAB has not run or the helper has been disposed. The developer
     * payload sent is empty.
     */
    public void buyIAPProduct(String productID)
    {
        DebugUtil.LogDebug("IAB","buyIAPProduct " +productID);
        if (m_iabHelper!=null)
        {
            String payLoadStr = "";
            try
            {
                m_iabHelper.launchPurchaseFlow(this, productID, 101, m_purchaseFinishedListener, payLoadStr);
            }
            catch (Exception ex) {
                DebugUtil.TraceError("IAB","launchPurchaseFlow exception.");
            }
        }
    }

    public void startTalkingData()
    {
        DebugUtil.LogDebug("LIFE","startTalkingData");
        // The app ID comes from ConfigMgr, so ConfigMgr.loadConfig must have run first, as it does
        // in postCreate.
        TalkingDataGA.init(this, ConfigMgr.getConfig("TalingDataAppID"), "play.google.com");
    }
    public void talkingDataSetAccount()
    {
        // Uses TalkingData's device ID as the account; postCreate calls this right after
        // startTalkingData.
        TDGAAccount.setAccount(TalkingDataGA.getDeviceId(this));
    }
    /**
     * Order matters: initUtils creates the view and layout, config loads before startTalkingData
     * reads it, and native code receives the asset manager, documents path and language before the
     * build check and analytics.
     */
    public void postCreate()
    {
        initUtils();
        ConfigMgr.loadConfig();
        AssetManager assetManager = getAssets();
        String documentPath = GameUtils.getDocPath();
        setAssetManager(assetManager, documentPath,getCurrentLanguage());
        DebugUtil.LogDebug("IO","setAssetManager over");
        GameUtils.checkNewBuild();
        startTalkingData();
        talkingDataSetAccount();

    }
    /**
     * Returns the default locale's language code in lower case, for example "en"; postCreate
     * passes it to native code.
     */
    public String getCurrentLanguage()
    {
        String s = Locale.getDefault().getLanguage();
        DebugUtil.TraceError("FUCK","fuck lang " + s);
        return s.toLowerCase();
    }

    /**
     * GL2JNILib.createView must leave m_gameLayout set, because it is dereferenced a few lines
     * later.
     */
    private void initUtils()
    {

        GameUtils.init();
        AudioEngine.init();
        GL2JNILib.createView();

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        enableHardwareAcceleration();
        m_gameLayout.setBackgroundColor(Color.BLACK);
        System.gc();
    }

    /**
     * Reads the flag by reflection rather than by name in code; -1 marks "not found", and in that
     * case the window flags are left alone.
     */
    private void enableHardwareAcceleration()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            int FLAG_HARDWARE_ACCELERATED = -1;

            try
            {
                Field field = WindowManager.LayoutParams.class.getField("FLAG_HARDWARE_ACCELERATED");
                FLAG_HARDWARE_ACCELERATED = field.getInt(null);
            }
            catch (Exception e) {
                DebugUtil.TraceError("MainActivity","enableHardwareAcceleration exception");
            }

            if (FLAG_HARDWARE_ACCELERATED != -1)
                getWindow().setFlags(FLAG_HARDWARE_ACCELERATED, FLAG_HARDWARE_ACCELERATED);

        }
    }


    public CustomRelativeLayout getGameLayout()
    {
        return m_gameLayout;
    }



    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * GameUtils.onResume is skipped while m_glView is null; onStop pairs this with
     * GameUtils.onPause.
     */
    @Override
    public void onStart()
    {
        if (this.m_glView != null)
        {
            GameUtils.onResume();
        }
        super.onStart();
    }

    @Override
    protected void onResume()
    {
        DebugUtil.LogDebug("TFF","onResume");
        // The GL view is resumed here on every resume, and again in onWindowFocusChanged whenever
        // the window regains focus.
        doEnterForeground();
        AudioEngine.resumeAllSounds();
        super.onResume();
    }
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (this.m_glView != null && hasFocus)
        {
            doEnterForeground();

        }
    }

    private void doEnterForeground()
    {
        if (this.m_glView != null)
        {
            this.m_glView.onResume();
        }
    }

    /**
     * Each call is wrapped on its own, so a failure pausing audio does not stop the GL view from
     * pausing, and super.onPause always runs.
     */
    @Override
    protected void onPause()
    {
        DebugUtil.LogDebug("TFF","onPause");
        if (this.m_glView != null)
        {
            try {
                AudioEngine.pauseAllSounds();
            }
            catch (Exception ex) {
                DebugUtil.TraceError("MainActivity","pause exception");
            }

            try {
                this.m_glView.onPause();
            }
            catch (Exception ex) {
                DebugUtil.TraceError("MainActivity","m_glView.onPause exception");
            }
        }

        super.onPause();
    }
    @Override
    public void onStop()
    {
        try {
            GameUtils.onPause();
        }
        catch (Exception ex) {
            DebugUtil.TraceError("MainActivity","onStop exception");

        }

        super.onStop();
    }

    /**
     * releaseData runs first and clears m_instance and the views. The billing helper is then
     * disposed and set to null, which makes later purchase or consume callbacks return early.
     * GameUtils.killSelf is called last.
     */
    @Override
    protected void onDestroy() {
        releaseData();
        super.onDestroy();


        if (m_iabHelper != null) {
            try {
                m_iabHelper.dispose();
            }
            catch (Exception ex) {
                DebugUtil.TraceError("IAB","dispose exception.");
            }
            m_iabHelper = null;
        }



        try{
            GameUtils.killSelf();
        }
        catch (Exception e) {
            DebugUtil.TraceError("MainActivity","killSelf exception" );
        }
    }
    /**
     * Each release step is wrapped on its own, so one failure does not skip the rest.
     */
    private void releaseData()
    {
        try {
            AudioEngine.purge();
        }
        catch (Exception ex) {
            DebugUtil.TraceError("MainActivity","AudioEngine.purge exception");
        }


        try {
            GameUtils.purge();
        }
        catch (Exception e) {
            DebugUtil.TraceError("MainActivity","GameUtils.purge exception");
        }

        m_instance = null;

        m_glView = null;
        m_gameLayout = null;

        try {
            // Child 0 of the decor view is taken as the content root, and all its views are
            // removed.
            ViewGroup vg = (ViewGroup) ((ViewGroup)getWindow().getDecorView()).getChildAt(0);
            vg.destroyDrawingCache();
            vg.removeAllViews();
        }
        catch (Exception e) {
            DebugUtil.TraceError("MainActivity","releaseData rootView exception");
        }



        System.gc();
    }

    /**
     * Does nothing without a helper; m_consumeFinishedListener only logs the result.
     */
    public void consumePurchaseProduct(Purchase p)
    {
        DebugUtil.LogDebug("IAB","consumePurchaseProduct " +p.getSku());
        if (m_iabHelper!=null)
        {
            try
            {
                m_iabHelper.consumeAsync(p, m_consumeFinishedListener);
            }
            catch (Exception ex) {
                DebugUtil.TraceError("IAB","consumeAsync exception.");
            }
        }
    }

    /**
     * Receives the inventory after a successful query started by startIAB; this version only logs.
     */
    public void onGetIABInventory(Inventory inventory)
    {
        DebugUtil.TraceError("IAB","MainActivity:onGetIABInventory should override this function");
    }

    IabHelper.OnConsumeFinishedListener m_consumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            DebugUtil.LogDebug("IAB","Consumption finished. Purchase: " + purchase + ", result: " + result);

            // if we were disposed of in the meantime, quit.
            if (m_iabHelper == null) {
                return;
            }

            if (result.isSuccess()) {
                DebugUtil.LogDebug("IAB","Consume success");
            }
            else {
                DebugUtil.TraceError("IAB","Error while consuming: " + result);
            }
        }
    };


    // Callback for when the inventory query is finished
    IabHelper.QueryInventoryFinishedListener m_gotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // Only a successful query reaches onGetIABInventory; failures are logged and dropped.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {



            if (result.isFailure()) {
                DebugUtil.TraceError("IAB","Error query inventory: " + result);
            }
            else {
                DebugUtil.LogDebug("IAB","query inventory success");
                onGetIABInventory(inventory);
            }
        }
    };

    /**
     * Receives a purchase that passed every check in m_purchaseFinishedListener; this version only
     * logs.
     */
    public void onBuyIABProductSuccess(Purchase p)
    {
        DebugUtil.TraceError("IAB","MainActivity:onBuyIABProductSuccess should override this function");
    }

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener m_purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // Passes the purchase to onBuyIABProductSuccess only when the helper still exists, the
        // result succeeded and verifyDeveloperPayload accepts it; every other case logs and
        // returns.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

            DebugUtil.LogDebug("IAB","Purchase finished: " + result + ", purchase: " + purchase);

            // if we were disposed of in the meantime, quit.
            if (m_iabHelper == null) {
                return;
            }

            if (result.isFailure()) {
                DebugUtil.TraceError("IAB","Error purchasing: " + result);
                return;
            }
            if (!verifyDeveloperPayload(purchase)) {
                DebugUtil.TraceError("IAB","Error purchasing. Authenticity verification failed.");
                return;
            }


            DebugUtil.LogDebug("IAB","Purchase successful.");
            onBuyIABProductSuccess(purchase);
        }
    };


    boolean verifyDeveloperPayload(Purchase p) {
        return true;
    }


    /**
     * Implemented in the Cocos library loaded in the static block, and called once from
     * postCreate.
     */
    private static native void setAssetManager(AssetManager assetMgr, String documentPath, String language);
}
