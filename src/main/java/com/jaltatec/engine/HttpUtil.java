/*
 * Runs HTTP GET, POST and file-download requests, each on its own background thread, and reports
 * the outcome by calling a named one-String method on a caller-supplied object. A new*Request
 * method fills a fresh HttpRequestProxy with the URL, callback target and request type, then calls
 * start(). The thread's run picks startGet, startPost or startHttpDownload by that type, and each
 * of those ends in onResult whether it succeeds or fails. onResult finds the callback by
 * reflection and hands the call to GameUtils.runInMainThread. A static counter gives every proxy
 * an ID that appears in its thread name.
 */
package com.jaltatec.engine;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class HttpUtil {
    private static final String TAG = "HttpUtil";
    /**
     * Incremented once per new*Request call, and the value before the increment becomes that
     * request's m_ID, so IDs run 0, 1, 2 in call order.
     */
    public static int m_nextValidID = 0;
    /**
     * Holds one request's settings and the text it builds up. As a non-static inner class it is
     * created through an HttpUtil instance, as the new*Request methods do.
     */
    public class HttpRequestProxy
    {
        int m_ID;
        String m_URL;
        String m_callbackFuncName;
        Object m_callbackObj;
        String m_requestType;
        /**
         * Starts empty so the read loops can append to it; a request that fails before any data
         * arrives hands "" to the callback.
         */
        String m_result = "";


        Map<String, String> m_postParams;

        BufferedReader m_in;
        PrintWriter m_out;
        String m_downloadFilePath;

        public void start()
        {
            // The thread is named from m_ID, so request 3 runs on a thread called
            // "HttpConnection3".
            Thread thread = new Thread("HttpConnection" + m_ID)
            {
                public void run() {
                    try
                    {
                        // The new*Request methods assign these exact literals; any other type,
                        // such as "post", goes to startPost.
                        if (m_requestType == "get")
                            startGet();
                        else if (m_requestType == "httpDownload")
                            startHttpDownload();
                        else
                            startPost();
                    }
                    catch (Exception ex) {
                    }
                }
            };
            thread.start();


        }


        /**
         * The target method must take exactly one String and be declared on the callback object's
         * own class, because getDeclaredMethod does not search superclasses. Lookup and invocation
         * errors are only logged.
         */
        private void onResult()
        {
            DebugUtil.LogDebug(TAG,"onResult:" + m_result);

            try {
                GameUtils.runInMainThread(new Runnable() {
                    public void run() {
                        try {
                            Class cls = m_callbackObj.getClass();
                            Method callback = cls.getDeclaredMethod(m_callbackFuncName, String.class);
                            callback.invoke(m_callbackObj, m_result);
                        }
                        catch (Exception ex2) {

                            DebugUtil.TraceError(TAG,"run onResult exception:" + ex2.toString());
                        }
                    }
                });
            } catch (Exception ex) {
                DebugUtil.TraceError(TAG,"onResult exception:" + ex.toString());
            }
            DebugUtil.LogDebug(TAG,"onResult over");
        }

        /**
         * On success the callback receives the relative path that was passed in, not the full
         * path. On any failure m_result stays "" and the partly written file is removed.
         */
        private void startHttpDownload()
        {
            DebugUtil.LogDebug(TAG,"startHttpDownload:" + m_URL);
            File outFile = null;
            try
            {
                URL downLoadURL = new URL(m_URL);
                HttpURLConnection connection = (HttpURLConnection) downLoadURL.openConnection();
                InputStream input = connection.getInputStream();

                // The two parts are joined by plain concatenation, so any path separator must
                // already be in one of them.
                String outFilePath = GameUtils.getDocPath() + m_downloadFilePath;
                DebugUtil.LogDebug(TAG,"HttpDownload write to file:" + outFilePath);
                outFile = new File(outFilePath);
                // Returns false when the file already exists; the FileOutputStream below truncates
                // it either way.
                outFile.createNewFile();


                FileOutputStream out = new FileOutputStream(outFile);
                // Copies in 4096-byte chunks until read returns -1 at the end of the stream,
                // flushing each chunk as it is written.
                byte[] array = new byte[4096];
                int len = input.read(array);

                while (len != -1) {
                    out.write(array, 0, len);
                    out.flush();

                    len = input.read(array);
                }
                out.close();
                input.close();
                DebugUtil.LogDebug(TAG,"HttpDownload complete");
                m_result = m_downloadFilePath;
                onResult();

            } catch (Exception ex) {
                DebugUtil.TraceError(TAG,"startHttpDownload exception:" + ex.toString());
                // A part-written file would pass for a downloaded one later.
                if (outFile != null) {
                    outFile.delete();
                }
                onResult();
            }

        }
        /**
         * readLine drops line terminators, so a body with lines "a" and "b" is delivered as "ab".
         */
        private void startGet()
        {
            try
            {
                DebugUtil.LogDebug(TAG,"startGet:" + m_URL);
                URL realUrl = new URL(m_URL);

                HttpURLConnection conn = (HttpURLConnection) realUrl.openConnection();
                conn.setRequestProperty("accept", "*/*");
                conn.setRequestProperty("connection", "Keep-Alive");
                conn.setRequestProperty("user-agent","Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");
                conn.setUseCaches(false);

                m_in = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                String line;
                while ((line = m_in.readLine()) != null) {
                    m_result += line;
                }
                m_in.close();
                onResult();

            } catch (Exception ex) {
                DebugUtil.TraceError(TAG,"startGet exception:" + ex.toString());
                onResult();
            }
        }
        /**
         * A null params map throws in the loop below, and the catch then calls back with "".
         */
        private void startPost()
        {

            try
            {
                DebugUtil.LogDebug(TAG,"startPost:" + m_URL);
                URL realUrl = new URL(m_URL);

                HttpURLConnection conn = (HttpURLConnection) realUrl.openConnection();
                conn.setRequestProperty("accept", "*/*");
                conn.setRequestProperty("connection", "Keep-Alive");
                conn.setRequestProperty("user-agent","Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");

                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setRequestMethod("POST");
                conn.setUseCaches(false);

                String param = "";

                PrintWriter out = new PrintWriter(conn.getOutputStream());

                // Each pair is UTF-8 URL-encoded and followed by "&", so {a: "1 2"} becomes
                // "a=1+2&". The trailing "&" is kept, an empty map sends an empty body, and pair
                // order follows the map's iteration.
                for (Map.Entry<String, String> entry : m_postParams.entrySet()) {
                    param += URLEncoder.encode(entry.getKey(), "UTF-8") + "=" + URLEncoder.encode(entry.getValue(), "UTF-8") + "&";
                }
                out.print(param);
                out.flush();
                out.close();
                m_in = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                String line;
                while ((line = m_in.readLine()) != null) {
                    m_result += line;
                }
                m_in.close();
                onResult();

            } catch (Exception ex) {
                DebugUtil.TraceError(TAG,"startPost exception:" + ex.toString());
                onResult();
            }
        }
    }

    public static HttpUtil m_instance = null;
    /**
     * Creates the shared instance on the first call and returns that same instance afterward.
     */
    public static HttpUtil getInstance() {
        if (m_instance==null){
            m_instance = new  HttpUtil();
        }
        return  m_instance;
    }
    public static HttpRequestProxy[] m_proxys = null;

    /**
     * filePath is relative to GameUtils.getDocPath(). The method returns at once, and the result
     * arrives later through the callback.
     */
    public void newHttpDownloadRequest(String URL,String filePath,Object callbackObj,String callbackFuncName)
    {
        DebugUtil.LogDebug(TAG,"newHttpDownloadRequest:" + URL);
        HttpRequestProxy p = new HttpRequestProxy();
        p.m_ID = m_nextValidID;
        m_nextValidID ++;


        p.m_URL = URL;
        p.m_callbackFuncName = callbackFuncName;
        p.m_callbackObj = callbackObj;
        p.m_requestType = "httpDownload";
        p.m_downloadFilePath = filePath;
        p.start();
    }

    /**
     * The callback receives the whole response body, or whatever was read before an error.
     */
    public void newGetRequest(String URL,Object callbackObj,String callbackFuncName)
    {
        HttpRequestProxy p = new HttpRequestProxy();
        p.m_ID = m_nextValidID;
        m_nextValidID ++;


        p.m_URL = URL;

        p.m_callbackFuncName = callbackFuncName;
        p.m_callbackObj = callbackObj;
        p.m_requestType = "get";

        p.start();
    }
    /**
     * params become the form-encoded request body sent by startPost.
     */
    public void newPostRequest(String URL,Map<String, String> params, Object callbackObj,String callbackFuncName)
    {
        HttpRequestProxy p = new HttpRequestProxy();
        p.m_ID = m_nextValidID;
        m_nextValidID ++;


        p.m_URL = URL;

        p.m_callbackFuncName = callbackFuncName;
        p.m_callbackObj = callbackObj;
        p.m_requestType = "post";
        p.m_postParams = params;
        p.start();
    }



}
