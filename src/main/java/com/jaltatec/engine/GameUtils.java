/*
 * Bridges the game's native code and the Android side. Numbered commands from native code (ads,
 * purchases, URLs, back key, analytics) are handed to the activity, while Java-side events such as
 * pause, resume, purchases and ad results are queued through the GL view's event queue to the
 * native methods declared at the bottom. It also manages a per-app document directory under the
 * app's files dir: it copies bundled assets there, and it clears cached data when the installed
 * version code rises above the one saved in gameConfig.sav. A random device ID is kept in external
 * storage. Shared state lives in the MainActivity singleton, which must exist before nearly every
 * method here runs.
 */
package com.jaltatec.engine;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;

import com.tendcloud.tenddata.TalkingDataGA;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * GameUtils
 * 提供各种C++和java之间的接口
 */
public class GameUtils {

    // 初始化
    public static void init() {
        initJNI();
    }

    // 结束自身进程
    public static void killSelf() {
        // killProcess on its own pid ends the process at once, so no further activity callbacks or
        // queued runnables get to run.
        final int pid = android.os.Process.myPid();
        android.os.Process.killProcess(pid);
    }

    // 运行main线程.
    public static void runInMainThread(Runnable runnable) {
        final MainActivity activity = MainActivity.getInstance();
        // The name aside, this does not use runOnUiThread. The runnable goes onto the GL view's
        // event queue and the call returns immediately, so native callbacks run wherever that view
        // processes its events.
        activity.getGLView().queueEvent(runnable);
    }


    /**
     * Dispatches a command from native code by number, and args means something different for each
     * cmdID. IDs not listed, such as 5, 6, 8 or 9, do nothing. Activity actions are posted with
     * runOnUiThread, so they run on the UI thread whichever thread calls this.
     */
    public static void handleSystemCmd(int cmdID, String args) {
        DebugUtil.LogDebug("GameUtils", "handleSystemCmd " + cmdID + args);
        if (cmdID == 1) //显示全屏广告.
        {
            // The interstitial is shown from a throwaway background thread that first sleeps 1.6
            // seconds and then posts to the UI thread. An interrupt only cuts the wait short; the
            // ad is still requested.
            Thread thread = new Thread() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(1600);
                    } catch (InterruptedException e) {
                    }
                    MainActivity.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MainActivity.getInstance().showInterstitialAD();
                        }
                    });
                }
            };
            thread.start();
        } else if (cmdID == 2) //显示视频广告
        {
            MainActivity.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MainActivity.getInstance().showRewardVideo();
                }
            });
        } else if (cmdID == 3) //购买IAP产品
        {
            // Copied into a final local so the anonymous Runnable can capture it; the same pattern
            // is used for url and the ad arguments below.
            final String productID = args;
            MainActivity.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MainActivity.getInstance().buyIAPProduct(productID);
                }
            });

        } else if (cmdID == 4) //打开URL
        {
            final String url = args;
            MainActivity.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    openURL(url);
                }
            });
        } else if (cmdID == 7) {
            MainActivity.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MainActivity.getInstance().doHandleBackPressed();
                }
            });
        } else if (cmdID == 10) {
            DebugUtil.LogDebug("TalkingDataCustomEvent", "args: " + args);
            // The expected format is eventID^key1^value1^key2^value2. For example,
            // "level_end^level^3^stars^2" logs event level_end with {level=3, stars=2}. split
            // takes a regex, so the caret must be escaped.
            final String[] eventArgs = args.split("\\^"); // ^是特殊字符需要转义
            DebugUtil.LogDebug("Track", "size " + eventArgs.toString());
            final String eventID = eventArgs[0];
            String key;
            String value;
            Map<String, String> values = new HashMap<String, String>();
            Bundle bundle = new Bundle();
            // Pairs are read from index 1 on, and the i + 1 < length test drops a trailing key
            // that has no value, so "e^a^1^b" records only a=1. A repeated key keeps its last
            // value in both the map and the bundle.
            for (int i = 1; i + 1 < eventArgs.length; i = i + 2) {
                key = eventArgs[i];
                value = eventArgs[i + 1];
                values.put(key, value);
                bundle.putString(key, value);
                DebugUtil.LogDebug("Track", key + " " + value);
            }
            // The same pairs are sent to two analytics services: TalkingData takes a Map and
            // Firebase takes a Bundle.
            TalkingDataGA.onEvent(eventID, values);
            MainActivity.getInstance().mFirebaseAnalytics.logEvent(eventID, bundle);

        } else if (cmdID == 99) {
            DebugUtil.LogDebug("Track", "handle99 " + args);
            // Expects exactly eventID^key^value. With fewer than three fields, indexing throws
            // ArrayIndexOutOfBoundsException out of this method, because nothing here catches it.
            String[] eventArgs = args.split("\\^"); // ^是特殊字符需要转义
            DebugUtil.LogDebug("Track", "size " + eventArgs.toString());
            final String eventID = eventArgs[0];
            final String key = eventArgs[1];
            final String value = eventArgs[2];
            DebugUtil.LogDebug("Track", "track level:" + args + "      " + eventID + " " + key + " " + value);
            Map<String, String> values = new HashMap<String, String>();
            values.put(key, value);
        }
    }

    /**
     * Depth-first: children are removed before their directory, because File.delete does not
     * remove a non-empty directory. A missing path is ignored, and delete results are not checked.
     */
    static public void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.exists()) {
            if (fileOrDirectory.isDirectory()) {
                for (File child : fileOrDirectory.listFiles())
                    deleteRecursive(child);
            }
            fileOrDirectory.delete();
        }
    }

    /**
     * Overwrites gameConfig.sav with the version code as decimal text, for example "42", which
     * checkNewBuild reads back with Scanner.nextInt. A failure is only logged.
     */
    static private void saveCurrentVersionCode() {
        int curVersion = getVersionCode();
        DebugUtil.TraceError("IO", "saveCurrentVersionCode " + Integer.toString(curVersion));
        String fileinDocPath = GameUtils.getDocPath() + "gameConfig.sav";
        File fileinlocalpath = new File(fileinDocPath);
        try {
            boolean append = false;
            FileOutputStream fout = new FileOutputStream(fileinlocalpath, append);
            fout.write(String.valueOf(curVersion).getBytes());
            fout.close();

            DebugUtil.TraceError("IO", "saveCurrentVersionCode: " + String.valueOf(curVersion).getBytes());
        } catch (Exception e) {
            DebugUtil.TraceError("IO", "saveCurrentVersionCode failed" + e.toString());
        }
    }

    /**
     * Removes data1.bin and the whole mc2 tree from the doc dir, so a new build does not keep
     * stale copies. copyMC2ToDocPath can then refill mc2 from assets, because it only copies files
     * that are missing.
     */
    static private void clearCache() {
        String fileinDocPath = GameUtils.getDocPath() + "data1.bin";

        File fileinlocalpath = new File(fileinDocPath);
        if (fileinlocalpath.exists()) {
            fileinlocalpath.delete();
        }
        String dirinDocPath = GameUtils.getDocPath() + "mc2";
        File dirindoc = new File(dirinDocPath);
        if (dirindoc.exists()) {
            deleteRecursive(dirindoc);
        }

    }

    /**
     * checkNewBuild compares this value with the saved one as an increasing build number.
     */
    public static int getVersionCode() {
        PackageInfo packageInfo = getPackageInfo();
        return packageInfo.versionCode;
    }

    /**
     * Looks up this app's own package. Any exception is printed and null is returned instead of a
     * PackageInfo.
     */
    public static PackageInfo getPackageInfo() {
        PackageInfo packageInfo = null;

        try {
            PackageManager packageManager = MainActivity.getInstance().getPackageManager();
            packageInfo = packageManager.getPackageInfo(MainActivity.getInstance().getPackageName(), PackageManager.GET_CONFIGURATIONS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return packageInfo;
    }


    /**
     * Loads or creates a random ID kept in external storage at jaltatec/global.dat and stores it
     * in MainActivity.m_uniqueDeviceID. If external storage is not mounted, only an error is
     * logged and the field is left as it was.
     */
    static public void genCustomUDID() {
        String state = Environment.getExternalStorageState();

        if (!state.equals(Environment.MEDIA_MOUNTED)) {
            // can not access!!!
            DebugUtil.TraceError("LIFE", "can not access external file");
        } else {
            DebugUtil.LogDebug("Life", "genCustomUDID ");
            File extDir = Environment.getExternalStorageDirectory();
            File jaltatecDir = new File(extDir, "jaltatec");
            if (!jaltatecDir.exists()) {
                boolean ret = jaltatecDir.mkdirs();
                DebugUtil.LogDebug("LIFE", "jaltatec dir not exist, mkdir:" + ret);
            }

            // check if file already exist, if not, generate one
            File udidFile = new File(jaltatecDir, "global.dat");

            // The first run writes a fresh random UUID; later runs read the file back, so the ID
            // stays fixed once it has been created.
            if (!udidFile.exists()) {
                try {
                    boolean append = false;
                    FileOutputStream fout = new FileOutputStream(udidFile, append);

                    // generate random UUID
                    String uniqueStr = UUID.randomUUID().toString();

                    MainActivity.getInstance().m_uniqueDeviceID = uniqueStr;
                    fout.write(uniqueStr.getBytes());
                    fout.close();

                    DebugUtil.LogDebug("LIFE", "generateAndSave UUID: " + uniqueStr);
                } catch (Exception e) {
                    DebugUtil.TraceError("LIFE", "generateAndSave UUIDfile failed" + e.toString());
                }
            } else {
                try {
                    FileInputStream fin = new FileInputStream(udidFile);
                    byte[] temp = new byte[1024];
                    StringBuilder sb = new StringBuilder("");
                    int len;
                    try {
                        // Reads 1 KB chunks until read returns -1, and appends each chunk as text.
                        // The whole content, untrimmed, becomes the ID.
                        while ((len = fin.read(temp)) > 0) {
                            sb.append(new String(temp, 0, len));
                        }
                        fin.close();

                        MainActivity.getInstance().m_uniqueDeviceID = sb.toString();

                        DebugUtil.LogDebug("LIFE", String.format("get uniqueID from file, %s", MainActivity.getInstance().m_uniqueDeviceID));
                    } catch (Exception e) {
                        DebugUtil.TraceError("LIFE", "read udidFile failed" + e.toString());
                    }
                } catch (Exception e) {
                    DebugUtil.TraceError("LIFE", "read udidFile failed" + e.toString());
                }
            }
        }
    }

    /**
     * Counts as a new build when gameConfig.sav is missing or holds a smaller version code. For
     * example, saved 41 with 42 installed triggers it, while 42 with 42 does not. A new build
     * saves the current code and then clears the cache. A file that cannot be read or parsed is
     * logged and treated as not new.
     */
    public static void checkNewBuild() {
        boolean isNewBuild = false;
        String fileinDocPath = GameUtils.getDocPath() + "gameConfig.sav";
        File fileinlocalpath = new File(fileinDocPath);
        if (!fileinlocalpath.exists()) {
            isNewBuild = true;
        } else {
            try {
                FileInputStream fin = new FileInputStream(fileinlocalpath);
                Scanner in = new Scanner(fin);

                int lastVersionCode = in.nextInt();
                fin.close();
                int curVersionCode = getVersionCode();
                DebugUtil.TraceError("IO", String.format("checkNewBuild, %d, %d", lastVersionCode, curVersionCode));

                // A downgrade, where the current code is lower than the saved one, is not treated
                // as a new build, and the saved value stays.
                if (curVersionCode > lastVersionCode) {
                    isNewBuild = true;
                }
            } catch (Exception e) {
                DebugUtil.TraceError("IO", "checkNewBuild failed" + e.toString());
            }
        }

        if (isNewBuild) {
            saveCurrentVersionCode();
            clearCache();
        }
    }

    //相对docpath的路径
    public static void addDocPathDir(String path) {
        // path is relative to the doc dir, so "mc2" becomes files/jaltatec/Doc/<short name>/mc2.
        // mkdirs also creates any missing parent directories.
        String fileinlocalpath = GameUtils.getDocPath() + path;

        DebugUtil.LogDebug("IO", "addDocPathDir" + fileinlocalpath);
        try {
            File localpath = new File(fileinlocalpath);
            if (localpath.exists()) {
                DebugUtil.LogDebug("IO", "dir exsit:" + localpath.toString());
            } else {
                localpath.mkdirs();
            }
        } catch (Exception e) {
            DebugUtil.TraceError("IO", "construct doc dir failed" + e.toString());
        }
    }

    public static String getDocPath() {
        // The path is files dir + /jaltatec/Doc/ + app short name + /. The trailing slash lets
        // callers append plain names. Each call checks for the directory and creates it, so
        // callers need no setup step.
        String fileinlocalpath = MainActivity.getInstance().getFilesDir() + "/jaltatec/Doc/" + MainActivity.getInstance().getAppShortName() + "/";
        try {
            File localpath = new File(fileinlocalpath);
            if (localpath.exists()) {
                DebugUtil.LogDebug("IO", "dir exsit:" + localpath.toString());
            } else {
                localpath.mkdirs();
            }
        } catch (Exception e) {
            DebugUtil.TraceError("IO", "construct doc dir failed" + e.toString());
        }

        return fileinlocalpath;
    }

    private static void copyFile(InputStream in, OutputStream out) throws IOException {
        try {
            // Copies with a 64 KB buffer until read returns -1. Both streams stay open for the
            // caller to close. An exception is logged and then rethrown to the caller.
            byte[] buffer = new byte[65536];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (Exception e) {
            DebugUtil.TraceError("IO", "copyFile failed");
            throw e;
        }
    }

    /**
     * Checks for an asset by opening it. AssetManager.open throws IOException when the asset is
     * missing, which gives false. The stream is closed in finally either way.
     */
    public static boolean isAssetFileExist(String path) {
        boolean ret = false;
        AssetManager am = MainActivity.getInstance().getAssets();
        InputStream is = null;
        try {
            is = am.open(path);
            if (is != null) {
                ret = true;
            }
        } catch (IOException e) {
            ret = false;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {

                }
            }
        }

        return ret;
    }

    /**
     * Makes sure doc/mc2 exists, then copies each entry listed directly in the assets mc2 folder.
     * Only that one level is listed, and files already present in the doc dir are skipped.
     */
    public static void copyMC2ToDocPath() {
        addDocPathDir("mc2");

        AssetManager am = MainActivity.getInstance().getAssets();

        try {
            String[] mc2 = am.list("mc2");
            DebugUtil.LogDebug("LifeCircle", "mc2 size len:" + mc2.length);

            for (int i = 0; i < mc2.length; i++) {
                String srcfilePath = "mc2/" + mc2[i];
                copyAssertFileToDocPath(srcfilePath);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * filename is an asset path that is reused relative to the doc dir, for example "mc2/a.bin".
     * An existing destination is never overwritten. On failure the partial file is deleted, so a
     * later call retries instead of skipping a truncated copy.
     */
    public static void copyAssertFileToDocPath(String filename) {
        // Do the file write
        String outfileinlocalpath = GameUtils.getDocPath() + filename;
        DebugUtil.LogDebug("LifeCircle", "copyAssertFileToDocPath:" + filename + ",outpath:" + outfileinlocalpath);

        File outfileinDocPath = new File(outfileinlocalpath);
        if (outfileinDocPath.exists()) {
            DebugUtil.TraceError("IO", "copyAssertFileToDocPath is exist: " + outfileinlocalpath);
        } else {
            try {
                // createNewFile throws if the parent directory is missing. copyMC2ToDocPath
                // creates that directory for mc2 entries before any copy.
                outfileinDocPath.createNewFile();
                InputStream is = MainActivity.getInstance().getAssets().open(filename);
                boolean append = false;
                OutputStream os = new FileOutputStream(outfileinDocPath, append);
                copyFile(is, os);
                is.close();
                os.flush();
                os.close();
            } catch (Exception e) {
                DebugUtil.TraceError("IO", "copyAssertFileToDocPath failed 0 " + e.toString());
                outfileinDocPath.delete();

            }
        }
    }

    //=============进程相关===================

    /**
     * onResume
     */
    public static void onResume() {
        // Queued on the GL view's event queue like the other native callbacks, so the pause and
        // resume notices take their turn with events already queued.
        final MainActivity activity = MainActivity.getInstance();
        activity.getGLView().queueEvent(new Runnable() {
            public void run() {
                callOnResume();
            }
        });
    }

    /**
     * onPause
     */
    public static void onPause() {
        final MainActivity activity = MainActivity.getInstance();
        activity.getGLView().queueEvent(new Runnable() {
            public void run() {
                callOnPause();
            }
        });
    }

    /**
     * Relays a successful purchase to native code through runInMainThread, passing the product ID
     * unchanged.
     */
    public static void OnBuyProductSucceed(String SKU) {
        DebugUtil.LogDebug("IAB", "OnBuyProductSucceed " + SKU);
        //在gameloop线程中传递给C++
        final String sku = SKU;
        runInMainThread(new Runnable() {
            public void run() {
                DebugUtil.LogDebug("IAB", "run callOnBuyProductSucceed " + sku);
                callOnBuyProductSucceed(sku);
            }
        });

    }

    /**
     * Ad results all go through the single native callSystemCommand as a command name plus an
     * argument string; this one sends an empty argument.
     */
    public static void onShowInterstitialADFailed() {
        DebugUtil.LogDebug("AD", "onShowInterstitialADFailed ");
        runInMainThread(new Runnable() {
            public void run() {
                DebugUtil.LogDebug("AD", "run callSystemCommand ShowInterstitialADFailed ");
                callSystemCommand("ShowInterstitialADFailed", "");
            }
        });
    }

    public static void onRewardVideoDone() {
        DebugUtil.LogDebug("RewardVideo", "onRewardVideoDone ");
        runInMainThread(new Runnable() {
            public void run() {
                DebugUtil.LogDebug("AD", "run callSystemCommand AddRewardVideoReward ");
                callSystemCommand("AddRewardVideoReward", "");
            }
        });
    }

    public static void removeADS() {
        DebugUtil.LogDebug("AD", "removeADS ");
        runInMainThread(new Runnable() {
            public void run() {
                DebugUtil.LogDebug("AD", "run callSystemCommand RemoveAllADs ");
                callSystemCommand("RemoveAllADs", "");
            }
        });
    }

    /**
     * Maps the flag to "Show" or "NotShow". A null isShow throws when it is unboxed for the
     * comparison.
     */
    public static void enableShowMoreGame(Boolean isShow) {
        DebugUtil.LogDebug("AD", "enableShowMoreGame " + isShow);
        String toggle = "Show";
        if (isShow == false) toggle = "NotShow";
        final String args = toggle;
        runInMainThread(new Runnable() {
            public void run() {
                DebugUtil.LogDebug("AD", "run callSystemCommand ShowMoreGame " + args);
                callSystemCommand("ShowMoreGame", args);
            }
        });
    }

    public static void onWatchRewardFalied(String loc) {
        DebugUtil.LogDebug("AD", "onWatchRewardFalied " + loc);
        final String args = loc;
        runInMainThread(new Runnable() {
            public void run() {
                DebugUtil.LogDebug("AD", "run callSystemCommand WatchRewardVideoFailed " + args);
                callSystemCommand("WatchRewardVideoFailed", args);
            }
        });
    }

    public static void onWatchRewardVideoOver(String loc, int rewardCount) {
        DebugUtil.LogDebug("AD", "onWatchRewardVideoOver " + loc + " " + Integer.toString(rewardCount));
        // Joins the location and the count with a caret, so "shop" with 3 gives "shop^3", the same
        // caret-separated style handleSystemCmd parses.
        final String args = loc + "^" + Integer.toString(rewardCount);
        runInMainThread(new Runnable() {
            public void run() {
                DebugUtil.LogDebug("AD", "run callSystemCommand WatchRewardVideoOver " + args);
                callSystemCommand("WatchRewardVideoOver", args);
            }
        });
    }

    //释放native层
    public static void purge() {
        // Native release is queued like every other native call, so it runs after the events
        // already waiting in the view's queue.
        MainActivity.getInstance().getGLView().queueEvent(new Runnable() {
            public void run() {
                releaseJNI();
            }
        });

    }

    /**
     * The try covers only the queueing. Anything thrown later inside callOnBackKeyPressed happens
     * when the queue runs it, and its boolean result is not used.
     */
    public static void onBackKeyPressed() {
        try {
            runInMainThread(new Runnable() {
                public void run() {
                    callOnBackKeyPressed();
                }
            });
        } catch (Exception e) {
            DebugUtil.LogDebug("GameUtil", "onBackKeyPress exception");
        }
    }

    public static void setAdStepInfo(int initStep, int validStep) {
        DebugUtil.LogDebug("GameUtil", "setAdStepInfo " + initStep + "," + validStep);
        // Calls native code directly on the caller's thread, unlike the queued callbacks above.
        setAdStep(initStep, validStep);
    }

    /**
     * Looks for a promotion icon in assets as icons/icon_<id>.sp, then in the doc dir as
     * icons/icon_<id>.splocal. If neither exists, it passes the remote .sp URL and the .splocal
     * name to HttpUtil. The server base comes from the gamedata.server system property, with a
     * built-in default.
     */
    private static void checkAndLoadGameIcon(int gameID) {

        String fileindoc = "icons/icon_" + gameID + ".sp";
        if (isAssetFileExist(fileindoc)) {
            DebugUtil.LogDebug("GameUtil", "checkAndLoadGameIcon  " + gameID + "exist in asset dir");
        } else {
            String localFile = "icons/icon_" + gameID + ".splocal";
            String fileIndocPath = GameUtils.getDocPath() + localFile;
            File fileObj = new File(fileIndocPath);
            if (fileObj.exists()) {
                DebugUtil.LogDebug("GameUtil", "checkAndLoadGameIcon  " + gameID + "exist in doc dir:" + fileIndocPath);
            } else {
                DebugUtil.LogDebug("GameUtil", "checkAndLoadGameIcon  " + gameID + "can not found in local");
                String fileUrl = System.getProperty("gamedata.server", "http://203.0.113.10:9092") + "/gamedatas/" + fileindoc;
                HttpUtil.getInstance().newHttpDownloadRequest(fileUrl, localFile, MainActivity.getInstance(), null);
            }
        }

    }

    //设置促销的游戏列表
    public static void setPromotionGameList(JSONArray gameList) {
        // Replaces the native promotion list: it is cleared first, then each entry's GameID,
        // GameName, Priority and URL are added in array order. A missing key or a bad entry throws
        // and ends the loop, and entries added before it stay.
        DebugUtil.LogDebug("GameUtil", "setPromotionGameList " + gameList.length());
        try {
            clearAllGamePromotion();
            for (int i = 0; i < gameList.length(); i++) {
                JSONObject gameInfo = gameList.getJSONObject(i);
                int gameID = gameInfo.getInt("GameID");
                int Priority = gameInfo.getInt("Priority");
                String URL = gameInfo.getString("URL");
                String gameName = gameInfo.getString("GameName");

                // Runs before the entry is registered, so any missing icon download is started as
                // the game is added.
                checkAndLoadGameIcon(gameID);

                addGamePromotion(gameID, gameName, Priority, URL);
            }
        } catch (Exception e) {
            DebugUtil.LogDebug("GameUtil", "setPromotionGameList exception");

        }
    }

    public static void openURL(String url) {
        DebugUtil.LogDebug("GameUtils", "openURL: " + url);
        final String finalUrl = url;
        runInMainThread(new Runnable() {
            public void run() {
                try {
                    Uri uri = Uri.parse(finalUrl);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    MainActivity.getInstance().startActivity(intent);
                } catch (Exception e) {
                    //尝试把GooglePlay的协议转成web协议，并通过选择框打开。
                    if (finalUrl.indexOf("market://") != -1) {
                        String realUrl = "http://play.google.com/store/apps/details?" + finalUrl.substring("market://details?".length());
                        Uri uri = Uri.parse(realUrl);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                        MainActivity.getInstance().startActivity(Intent.createChooser(intent, MainActivity.getInstance().getChooseBroswerTip()));
                    } else {
                        DebugUtil.TraceError("OpenURL", "OpenURL error:" + finalUrl);
                    }
                }
            }
        });
    }

    //==========JNI的Native接口================
    private static native void initJNI();

    /**
     * These native methods are bound through JNI to the app's native library. The Java wrappers
     * above decide which thread calls each of them.
     */
    private static native void callOnPause();

    private static native void callOnResume();

    private static native void callOnBuyProductSucceed(String SKU);

    private static native void callSystemCommand(String cmd, String args);

    private static native void releaseJNI();

    private static native boolean callOnBackKeyPressed();

    private static native void addGamePromotion(int gameID, String gameName, int priority, String urlString);

    private static native void clearAllGamePromotion();

    private static native void setAdStep(int initStep, int validStep);
}
