/*
 * Checks what setting up the launcher activity does: it registers the instance, makes the GL view
 * the first child of a black game layout, starts the engine, audio and TalkingData, and records
 * the build version under the doc path. logs and awaitLog are shared helpers that the other test
 * classes import statically.
 */
package com.jaltatec.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /**
     * Returns a new list of the messages logged under the tag, in order. Callers may change the
     * list without touching the log (TouchTest filters it).
     */
    static List<String> logs(String tag) {
        List<String> lines = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            lines.add(item.msg);
        }
        return lines;
    }

    /** Waits up to 5 s for a line that the GL thread or a main-looper post logs. */
    static void awaitLog(String tag, String line) throws InterruptedException {
        // Gives up after about 5 s (100 tries of 50 ms). Each try idles the main looper so that
        // posted work can log.
        for (int i = 0; i < 100 && !logs(tag).contains(line); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // On failure, the message lists every line logged under the tag.
        assertTrue(logs(tag).toString(), logs(tag).contains(line));
    }

    @Test
    public void launcherActivityStartsTheGame() throws Exception {
        CustomMainActivity activity = Robolectric.buildActivity(CustomMainActivity.class).setup().get();

        assertSame(activity, MainActivity.getInstance());
        assertSame(activity.getGLView(), activity.getGameLayout().getChildAt(0));
        // 0xff000000 is opaque black.
        assertEquals(0xff000000, ((ColorDrawable) activity.getGameLayout().getBackground()).getColor());

        String docPath = activity.getFilesDir() + "/jaltatec/Doc/engine/";
        List<String> cocos = logs("Cocos");
        assertTrue(cocos.toString(), cocos.contains("GameUtils.initJNI"));
        assertTrue(cocos.toString(), cocos.contains("AudioEngine.initJNI"));
        // The engine receives the doc path and the default locale's language code, separated by a
        // space.
        assertTrue(cocos.toString(), cocos.contains("MainActivity.setAssetManager " + docPath + " " + Locale.getDefault().getLanguage()));

        assertTrue(logs("TalkingData").toString(), logs("TalkingData").contains("init TALKINGDATA-APP-ID play.google.com"));

        // The saved gameConfig.sav must hold this versionCode, 1, as text.
        int versionCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
        assertEquals(1, versionCode);
        assertEquals("1", new String(Files.readAllBytes(new File(docPath, "gameConfig.sav").toPath())));
        assertTrue(new File(docPath, "icons").isDirectory());
    }
}
