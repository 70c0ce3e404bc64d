/*
 * Exercises AudioEngine's fixed slots of CustomMediaPlayer. In these tests a new sound takes the
 * lowest free slot and keeps its handle until it ends or is stopped, and control calls find a
 * sound by that handle. The media clock advances only while the main looper idles, so completions,
 * seeks and volume changes are driven through idleMillis. Each test starts the activity with 60 s
 * media, unless m_corrupt makes loading fail.
 */
package com.jaltatec.engine;

import static com.jaltatec.engine.LaunchTest.awaitLog;
import static com.jaltatec.engine.LaunchTest.logs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import java.io.FileInputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SoundTest {

    /**
     * 10000 bytes, so seeking to byte 4000 leaves a 6000-byte range.
     */
    private static final byte[] SOUND = new byte[10000];

    /**
     * When set, the media info provider returns null and the player fails to load its source.
     */
    private boolean m_corrupt = false;

    @Before
    public void startWithMinuteLongMedia() {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> m_corrupt ? null : new ShadowMediaPlayer.MediaInfo(60000, 0));
        Robolectric.buildActivity(CustomMainActivity.class).setup();
    }

    @After
    public void unmute() {
        // The mute flags are static and would otherwise carry over into later tests.
        AudioEngine.m_isMute = false;
        AudioEngine.m_isMuteSoundEffect = false;
    }

    private static AudioEngine.CustomMediaPlayer player(int slot) {
        return AudioEngine.m_soundMediaPlayers[slot];
    }

    private static ShadowMediaPlayer shadow(int slot) {
        return shadowOf(player(slot));
    }

    private static void idleMillis(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void completedSoundFreesItsSlotAndTellsEngine() throws Exception {
        AudioEngine.playSoundFromBuffer(SOUND, 11, 1, false, 1f);
        AudioEngine.playSoundFromBuffer(SOUND, 12, 2, true, 1f);
        // Sound 11 takes slot 0 and sound 12 takes slot 1.
        assertEquals(11, player(0).getSoundHandle());
        assertEquals(12, player(1).getSoundHandle());
        assertTrue(player(0).isPlaying() && player(1).isPlaying());

        // 60000 ms is the full media length, so sound 11 completes.
        idleMillis(60000);

        // Slot 0 is freed and its handle reset to -1. Sound 12, played with the boolean set, keeps
        // slot 1 and its handle, sits PAUSED, and sends no onAudioOver.
        assertTrue(player(0).isFree());
        assertEquals(-1, player(0).getSoundHandle());
        awaitLog("Cocos", "AudioEngine.onAudioOver 11");
        assertEquals(12, player(1).getSoundHandle());
        assertEquals(State.PAUSED, shadow(1).getState());
        assertFalse(logs("Cocos").contains("AudioEngine.onAudioOver 12"));

        // Reusing slot 0 for sound 13 must close the stream that sound 11 left open. No temporary
        // file starting with "tmep" may remain in the cache directory.
        FileInputStream first = player(0).m_fileIn;
        AudioEngine.playSoundFromBuffer(SOUND, 13, 1, false, 1f);
        assertEquals(13, player(0).getSoundHandle());
        assertFalse(first.getFD().valid());
        assertEquals(0, MainActivity.getInstance().getCacheDir().list((dir, name) -> name.startsWith("tmep")).length);
    }

    @Test
    public void soundThatFailsToLoadEndsAndFreesItsSlot() throws Exception {
        m_corrupt = true;
        // Even with the boolean set, a sound that fails to load frees its slot and reports
        // onAudioOver.
        AudioEngine.playSoundFromBuffer(SOUND, 31, 1, true, 1f);

        assertTrue(player(0).isFree());
        assertEquals(-1, player(0).getSoundHandle());
        awaitLog("Cocos", "AudioEngine.onAudioOver 31");
    }

    @Test
    public void controlsActOnTheSoundThatHoldsTheHandle() throws Exception {
        AudioEngine.playSoundFromBuffer(SOUND, 21, 1, false, 1f);
        AudioEngine.playSoundFromBuffer(SOUND, 22, 1, false, 1f);

        // Pausing handle 21 touches only slot 0.
        AudioEngine.pauseSound(21);
        assertEquals(State.PAUSED, shadow(0).getState());
        assertTrue(player(1).isPlaying());
        AudioEngine.resumeSound(21);
        assertTrue(player(0).isPlaying());
        // Handle 99 belongs to no slot, so these calls leave both sounds playing.
        AudioEngine.stopSound(99);
        AudioEngine.pauseSound(99);
        AudioEngine.setVolume(99, 0.1f);
        AudioEngine.seekToTime(99, 100);
        assertTrue(player(0).isPlaying() && player(1).isPlaying());

        AudioEngine.seekToTime(21, 300);
        // The seek completes only after the looper runs, even with no time passing.
        idleMillis(0);
        assertEquals(300, player(0).getCurrentPosition());
        AudioEngine.seekToPos(22, 4000);
        // seekToPos restarts from a byte offset: 4000 into 10000 bytes gives offset 4000 and
        // length 6000 on the same descriptor, and playback continues.
        assertEquals(DataSource.toDataSource(player(1).m_fileIn.getFD(), 4000, 6000), shadow(1).getDataSource());
        assertTrue(player(1).isPlaying());

        AudioEngine.setVolume(21, 0.5f);
        // The volume change takes effect after 200 ms: it is still 1 at 199 ms and 0.5 at 200 ms.
        idleMillis(199);
        assertEquals(1f, shadow(0).getLeftVolume(), 0f);
        idleMillis(1);
        assertEquals(0.5f, shadow(0).getLeftVolume(), 0f);
        // Sound 22 is stopped before its 0.3 applies. After 200 ms, slot 1 shows sound 23's own
        // 0.8 instead.
        AudioEngine.setVolume(22, 0.3f);
        AudioEngine.stopSound(22);
        assertTrue(player(1).isFree());
        AudioEngine.playSoundFromBuffer(SOUND, 23, 1, false, 0.8f);
        assertEquals(23, player(1).getSoundHandle());
        idleMillis(200);
        assertEquals(0.8f, shadow(1).getLeftVolume(), 0f);

        AudioEngine.muteAll();
        assertEquals(0f, shadow(0).getLeftVolume() + shadow(1).getLeftVolume(), 0f);
        AudioEngine.unMuteAll();
        // unMuteAll sets each player to 1, not back to 0.5 and 0.8, so the two volumes sum to 2.
        assertEquals(2f, shadow(0).getLeftVolume() + shadow(1).getLeftVolume(), 0f);
        AudioEngine.muteAllSoundEffect();
        // While sound effects are muted, new sound 24 starts at volume 0, and slot 0 keeps its 1.
        AudioEngine.playSoundFromBuffer(SOUND, 24, 2, false, 1f);
        assertEquals(0f, shadow(2).getLeftVolume(), 0f);
        assertEquals(1f, shadow(0).getLeftVolume(), 0f);

        AudioEngine.pauseAllSounds();
        assertFalse(player(0).isPlaying() || player(1).isPlaying() || player(2).isPlaying());
        AudioEngine.resumeAllSounds();
        assertTrue(player(0).isPlaying() && player(1).isPlaying() && player(2).isPlaying());
        // stopAllSounds stops and frees every slot, not only the one playing longest.
        AudioEngine.stopAllSounds();
        assertEquals(State.STOPPED, shadow(0).getState());
        assertTrue(player(0).isFree() && player(1).isFree() && player(2).isFree());
    }
}
