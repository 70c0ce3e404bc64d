/*
 * Robolectric tests that drive the activity lifecycle. They check that pause and resume reach the
 * engine and the playing sounds, and that destroying the activity releases the engine, audio and
 * billing and kills the process.
 */
package com.jaltatec.engine;

import static com.jaltatec.engine.LaunchTest.awaitLog;
import static com.jaltatec.engine.LaunchTest.logs;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {

    @Test
    public void pauseAndResumeReachEngineAndSounds() throws Exception {
        // Every media source reports a 60 s length, so the sound is still playing when the test
        // pauses it.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ActivityController<CustomMainActivity> controller = Robolectric.buildActivity(CustomMainActivity.class).setup();
        // The sound takes slot 0 of the sound players, which the checks below read.
        AudioEngine.playSoundFromBuffer(new byte[100], 31, 1, false, 1f);
        awaitLog("Cocos", "GameUtils.callOnResume");
        // callOnResume is already logged at startup; clearing the log makes the later await wait
        // for a new resume.
        ShadowLog.clear();

        controller.pause().stop();
        awaitLog("Cocos", "GameUtils.callOnPause");
        // Pausing the activity must pause the playing sound, and resuming must restart it.
        assertFalse(AudioEngine.m_soundMediaPlayers[0].isPlaying());

        controller.start().resume();
        awaitLog("Cocos", "GameUtils.callOnResume");
        assertTrue(AudioEngine.m_soundMediaPlayers[0].isPlaying());
    }

    @Test
    public void quitReleasesEngineAndAudio() throws Exception {
        ActivityController<CustomMainActivity> controller = Robolectric.buildActivity(CustomMainActivity.class).setup();

        // Destroy clears the static instance and the billing helper, then kills the process.
        controller.pause().stop().destroy();

        assertNull(MainActivity.getInstance());
        assertNull(controller.get().m_iabHelper);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        // The GL thread ran the queued releases before the view was taken down.
        assertTrue(logs("Cocos").contains("GameUtils.releaseJNI"));
        assertTrue(logs("Cocos").contains("AudioEngine.releaseJNI"));
    }
}
