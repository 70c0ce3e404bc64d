/*
 * Robolectric tests of file handling: clearing data on a new build, copying assets to the doc
 * path, the device ID kept on external storage, the advertising ID, and MainActivity.MD5. Each
 * test first sets up CustomMainActivity, because the doc path lies under that activity's files
 * directory.
 */
package com.jaltatec.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FilesTest {

    private static String read(File file) throws Exception {
        // Decodes with the platform default charset, which matches how write encodes.
        return new String(Files.readAllBytes(file.toPath()));
    }

    private static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes());
    }

    @Test
    public void newBuildClearsCachedDataOnce() throws Exception {
        Robolectric.buildActivity(CustomMainActivity.class).setup();
        File doc = new File(GameUtils.getDocPath());
        File saved = new File(doc, "gameConfig.sav");
        File data = new File(doc, "data1.bin");
        File mc2 = new File(doc, "mc2/level.mc2");

        // Three cases: no saved file, the current versionCode "1", and an older "0". Only "1"
        // counts as the same build, so only then do data1.bin and the mc2 folder survive. In every
        // case checkNewBuild ends with "1" saved.
        for (String savedVersion : new String[] { null, "1", "0" }) {
            saved.delete();
            if (savedVersion != null) {
                write(saved, savedVersion);
            }
            write(data, "cache");
            mc2.getParentFile().mkdirs();
            write(mc2, "cache");

            GameUtils.checkNewBuild();

            boolean sameBuild = "1".equals(savedVersion);
            // savedVersion is the assertion message, so a failure names the case; the missing-file
            // case prints "null".
            assertEquals(savedVersion, sameBuild, data.exists());
            assertEquals(savedVersion, sameBuild, mc2.getParentFile().exists());
            assertEquals("1", read(saved));
        }
    }

    @Test
    public void assetIsCopiedToDocPathOnce() throws Exception {
        CustomMainActivity activity = Robolectric.buildActivity(CustomMainActivity.class).setup().get();
        File copy = new File(GameUtils.getDocPath(), "config.json");
        copy.delete();

        // isAssetFileExist looks in the APK assets, not in the doc path.
        assertTrue(GameUtils.isAssetFileExist("config.json"));
        assertFalse(GameUtils.isAssetFileExist("missing.json"));

        GameUtils.copyAssertFileToDocPath("config.json");
        assertTrue(read(copy).contains("TalingDataAppID"));
        // The copy is overwritten by hand; a second copy call must leave it alone, so copying
        // happens only when no file exists yet.
        write(copy, "edited");
        GameUtils.copyAssertFileToDocPath("config.json");
        assertEquals("edited", read(copy));
        // A missing asset produces no file, and the call throws nothing out to the caller.
        GameUtils.copyAssertFileToDocPath("missing.json");
        assertFalse(new File(GameUtils.getDocPath(), "missing.json").exists());
        assertEquals(activity.getFilesDir() + "/jaltatec/Doc/engine/", GameUtils.getDocPath());
    }

    @Test
    public void deviceIdIsSavedOnExternalStorageAndReadBack() throws Exception {
        CustomMainActivity activity = Robolectric.buildActivity(CustomMainActivity.class).setup().get();

        // With storage unmounted, genCustomUDID leaves the ID empty and writes nothing.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        GameUtils.genCustomUDID();
        assertEquals("", activity.getUniqueDeviceID());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        GameUtils.genCustomUDID();
        String id = activity.getUniqueDeviceID();
        // The new ID is 36 characters long and is written as-is to jaltatec/global.dat under
        // external storage.
        assertEquals(36, id.length());
        assertEquals(id, read(new File(Environment.getExternalStorageDirectory(), "jaltatec/global.dat")));
        // Clearing the in-memory ID forces genCustomUDID to run again; it must read back the saved
        // file rather than generate a new ID.
        activity.m_uniqueDeviceID = "";
        GameUtils.genCustomUDID();
        assertEquals(id, activity.getUniqueDeviceID());
    }

    @Test
    public void advertisingIdArrivesAndMd5IsHex() throws Exception {
        CustomMainActivity activity = Robolectric.buildActivity(CustomMainActivity.class).setup().get();

        // The advertising ID arrives asynchronously after startup, so the test polls until getIDFA
        // is no longer empty.
        for (int i = 0; i < 100 && activity.getIDFA().isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(activity).getId(), activity.getIDFA());
        // MD5 returns the digest as 32 lowercase hex characters.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", MainActivity.MD5("abc"));
    }
}
