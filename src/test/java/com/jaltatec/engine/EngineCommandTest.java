/*
 * Robolectric tests that start the launcher activity, send GameUtils commands, and check what
 * reaches the engine. They read log lines under the Cocos, TalkingData and FirebaseAnalytics tags,
 * or they read the intents the activity starts. Engine calls land later, on the GL thread or in a
 * main-looper post. Each check therefore polls while idling the main looper, through the shared
 * awaitLog helper or through awaitStartedActivity.
 */
package com.jaltatec.engine;

import static com.jaltatec.engine.LaunchTest.awaitLog;
import static com.jaltatec.engine.LaunchTest.logs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class EngineCommandTest {

    @Test
    public void backKeyGoesThroughTheEngineAndFinishes() throws Exception {
        // setup() takes the activity through create, start, resume and visible, so onCreate has
        // already built the layout and started the engine and billing.
        CustomMainActivity activity = Robolectric.buildActivity(CustomMainActivity.class).setup().get();

        // CustomMainActivity passes the back key to GameUtils.onBackKeyPressed, which the engine
        // logs as callOnBackKeyPressed.
        activity.onBackPressed();

        awaitLog("Cocos", "GameUtils.callOnBackKeyPressed");
        // The activity finishes some time after the engine line is logged. The loop allows it
        // about 5 s (100 tries of 50 ms), idling the main looper each time so that posted work can
        // run.
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(activity.isFinishing());
    }

    @Test
    public void adsFailWithoutNetworkAndCallbacksReachEngine() throws Exception {
        Robolectric.buildActivity(CustomMainActivity.class).setup();

        // The two commands with empty arguments must between them produce the
        // WatchRewardVideoFailed and ShowInterstitialADFailed lines awaited below.
        // CustomMainActivity answers both ad requests with a failure.
        GameUtils.handleSystemCmd(1, "");
        GameUtils.handleSystemCmd(2, "");
        GameUtils.removeADS();
        GameUtils.enableShowMoreGame(false);
        GameUtils.onWatchRewardVideoOver("loc", 3);
        GameUtils.onRewardVideoDone();
        GameUtils.setAdStepInfo(2, 5);

        // A command with an empty argument is logged with a trailing space after its name.
        awaitLog("Cocos", "GameUtils.callSystemCommand WatchRewardVideoFailed ");
        awaitLog("Cocos", "GameUtils.callSystemCommand RemoveAllADs ");
        awaitLog("Cocos", "GameUtils.callSystemCommand ShowMoreGame NotShow");
        // The location and the count are joined with '^' into a single argument: "loc" and 3
        // become "loc^3".
        awaitLog("Cocos", "GameUtils.callSystemCommand WatchRewardVideoOver loc^3");
        awaitLog("Cocos", "GameUtils.callSystemCommand AddRewardVideoReward ");
        // This is a plain contains check, not awaitLog, so the setAdStep line must already be
        // logged once the awaits above have returned.
        assertTrue(logs("Cocos").contains("GameUtils.setAdStep 2 5"));
        awaitLog("Cocos", "GameUtils.callSystemCommand ShowInterstitialADFailed ");
    }

    @Test
    public void analyticsEventReachesBothServicesWithAllPairs() {
        Robolectric.buildActivity(CustomMainActivity.class).setup();

        // The argument is split on '^'. The first field is the event name and the remaining fields
        // pair up as key and value, so this string gives event level_up with level=3 and
        // mode=hard.
        GameUtils.handleSystemCmd(10, "level_up^level^3^mode^hard");

        // TalkingData has already logged its init line at startup, so the event is its last line.
        // FirebaseAnalytics has logged nothing before this event, so the event is its first line.
        String talkingData = logs("TalkingData").get(logs("TalkingData").size() - 1);
        String firebase = logs("FirebaseAnalytics").get(0);
        for (String line : new String[] { talkingData, firebase }) {
            assertTrue(line, line.contains(" level_up ") && line.contains(" level=3") && line.contains(" mode=hard"));
        }

        // The trailing key "mode" has no value and is dropped, which leaves exactly "onEvent bonus
        // coins=5".
        GameUtils.handleSystemCmd(10, "bonus^coins^5^mode");
        assertEquals("onEvent bonus coins=5", logs("TalkingData").get(logs("TalkingData").size() - 1));
    }

    @Test
    public void openUrlStartsViewIntentAndMarketFallsBackToBrowserChooser() throws Exception {
        CustomMainActivity activity = Robolectric.buildActivity(CustomMainActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);

        // An http URL reaches the activity as an ACTION_VIEW intent that carries the URL unchanged
        // as its data.
        GameUtils.handleSystemCmd(4, "http://example.com/page");
        Intent view = awaitStartedActivity(shadow);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://example.com/page", view.getDataString());

        // Only the system's chooser is installed: no app takes the market:// URL.
        shadowOf(activity.getApplication()).checkActivities(true);
        // With checkActivities(true), Robolectric refuses intents that nothing resolves. This
        // ResolveInfo lets the chooser resolve, so the only way out for the market URL is the
        // browser chooser.
        ResolveInfo systemChooser = new ResolveInfo();
        systemChooser.activityInfo = new ActivityInfo();
        systemChooser.activityInfo.packageName = "android";
        systemChooser.activityInfo.name = "com.android.internal.app.ChooserActivity";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_CHOOSER), systemChooser);
        GameUtils.openURL("market://details?id=com.jaltatec.game");
        Intent chooser = awaitStartedActivity(shadow);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Open with", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent web = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://play.google.com/store/apps/details?id=com.jaltatec.game", web.getDataString());
    }

    /**
     * Polls for up to about 5 s with peek, then takes the intent with getNextStartedActivity.
     * Taking it removes it, so the next call sees only the intent started after it.
     */
    private static Intent awaitStartedActivity(ShadowActivity shadow) throws InterruptedException {
        for (int i = 0; i < 100 && shadow.peekNextStartedActivity() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return shadow.getNextStartedActivity();
    }
}
