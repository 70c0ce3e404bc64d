/*
 * Runs a JDK HttpServer on a free loopback port and checks HttpUtil GET, POST and download
 * requests, plus GameUtils.setPromotionGameList, against it. Each request names a receiver object
 * and a method name. The named method receives the result on another thread, and the test reads it
 * from a blocking queue with a 5 s limit. The server records every method and path in m_requests,
 * so tests can also check which requests were and were not sent. Setup builds the activity as
 * well, because downloads land under its doc path.
 */
package com.jaltatec.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HttpTest {

    /**
     * HttpUtil is given the method name "onResponse" as a string, so this method must keep that
     * name and take a single String.
     */
    static class Receiver {
        /**
         * The queue hands results from HttpUtil's thread to the test. poll with a timeout returns
         * null if no answer comes.
         */
        final BlockingQueue<String> m_results = new LinkedBlockingQueue<String>();

        void onResponse(String body) {
            m_results.add(body);
        }
    }

    /**
     * The bytes include a zero, so a download that treated the body as text would fail the array
     * comparison.
     */
    private static final byte[] ICON = { 'P', 'N', 'G', 0, 1, 2 };

    private HttpServer m_server;
    private String m_root;
    /**
     * Server handler threads add entries while the test thread reads, hence a copy-on-write list.
     */
    private final List<String> m_requests = new CopyOnWriteArrayList<String>();

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port; backlog 0 uses the system default.
        m_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        m_server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            m_requests.add(exchange.getRequestMethod() + " " + path);
            if (path.equals("/hello")) {
                reply(exchange, 200, "hello\nworld".getBytes());
            } else if (path.equals("/echo")) {
                // The echo path returns the request body, which lets the POST test see exactly how
                // the parameters were encoded.
                reply(exchange, 200, exchange.getRequestBody().readAllBytes());
            } else if (path.equals("/gamedatas/icons/icon_7.sp")) {
                reply(exchange, 200, ICON);
            } else {
                reply(exchange, 404, "not found".getBytes());
            }
        });
        m_server.start();
        // The base URL is built from the port the server actually bound.
        m_root = "http://127.0.0.1:" + m_server.getAddress().getPort();
        Robolectric.buildActivity(CustomMainActivity.class).setup();
    }

    @After
    public void stopServer() {
        m_server.stop(0);
        // The property is cleared so the server address set by the promotion test does not reach
        // later tests.
        System.clearProperty("gamedata.server");
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        // The exact body length is sent up front, so the client sees a fixed-length response, even
        // for the 404 text.
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    @Test
    public void getAndPostAnswerTheNamedCallbackWithTheBody() throws Exception {
        Receiver receiver = new Receiver();

        HttpUtil.getInstance().newGetRequest(m_root + "/hello", receiver, "onResponse");
        // The body "hello\nworld" reaches the callback as "helloworld": the newline is not kept.
        assertEquals("helloworld", receiver.m_results.poll(5, TimeUnit.SECONDS));

        // LinkedHashMap keeps insertion order, so the encoded body is predictable.
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("score", "10");
        params.put("name", "ann & bo=1");
        HttpUtil.getInstance().newPostRequest(m_root + "/echo", params, receiver, "onResponse");
        // Each pair is URL-encoded as key=value followed by '&', including after the last pair. A
        // space becomes '+', '&' becomes %26, and '=' becomes %3D.
        assertEquals("score=10&name=ann+%26+bo%3D1&", receiver.m_results.poll(5, TimeUnit.SECONDS));
        assertTrue(m_requests.contains("POST /echo"));

        HttpUtil.getInstance().newGetRequest(m_root + "/missing", receiver, "onResponse");
        // A 404 answer reaches the callback as an empty string rather than the error body, for
        // both GET and POST.
        assertEquals("", receiver.m_results.poll(5, TimeUnit.SECONDS));
        HttpUtil.getInstance().newPostRequest(m_root + "/missing", params, receiver, "onResponse");
        assertEquals("", receiver.m_results.poll(5, TimeUnit.SECONDS));
        assertTrue(m_requests.contains("GET /missing") && m_requests.contains("POST /missing"));
    }

    @Test
    public void downloadWritesTheServedBytesUnderTheDocPathAndAnswers() throws Exception {
        Receiver receiver = new Receiver();
        File icon = new File(GameUtils.getDocPath(), "icons/downloaded.sp");

        HttpUtil.getInstance().newHttpDownloadRequest(m_root + "/gamedatas/icons/icon_7.sp", "icons/downloaded.sp", receiver, "onResponse");
        // On success the callback gets the local path as passed, and the file lands at that path
        // under the doc path.
        assertEquals("icons/downloaded.sp", receiver.m_results.poll(5, TimeUnit.SECONDS));
        assertArrayEquals(ICON, Files.readAllBytes(icon.toPath()));

        HttpUtil.getInstance().newHttpDownloadRequest(m_root + "/gamedatas/icons/icon_9.sp", "icons/icon_9.splocal", receiver, "onResponse");
        // A failed download answers with an empty string.
        assertEquals("", receiver.m_results.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void promotionListReachesEngineAndFetchesMissingIcon() throws Exception {
        // Promotion icons are fetched from the server named by this property, here the test
        // server.
        System.setProperty("gamedata.server", m_root);
        File savedIcon = new File(GameUtils.getDocPath(), "icons/icon_8.splocal");
        // Icon 8 already exists locally, so no request should be made for it.
        Files.write(savedIcon.toPath(), ICON);
        JSONArray games = new JSONArray()
                .put(new JSONObject().put("GameID", 7).put("GameName", "Seven").put("Priority", 2).put("URL", "market://details?id=seven"))
                .put(new JSONObject().put("GameID", 8).put("GameName", "Eight").put("Priority", 1).put("URL", "market://details?id=eight"));

        GameUtils.setPromotionGameList(games);

        List<String> cocos = LaunchTest.logs("Cocos");
        int cleared = cocos.indexOf("GameUtils.clearAllGamePromotion");
        int seven = cocos.indexOf("GameUtils.addGamePromotion 7 Seven 2 market://details?id=seven");
        int eight = cocos.indexOf("GameUtils.addGamePromotion 8 Eight 1 market://details?id=eight");
        // The engine must be cleared before any game is added, and games are added in array order.
        // Game 7 comes before game 8 even though its Priority value is higher.
        assertTrue(cocos.toString(), cleared >= 0 && cleared < seven && seven < eight);
        // The missing icon 7 is fetched from /gamedatas/icons/icon_7.sp and saved as
        // icons/icon_7.splocal under the doc path.
        assertArrayEquals(ICON, awaitContent(new File(GameUtils.getDocPath(), "icons/icon_7.splocal")));
        assertFalse(m_requests.contains("GET /gamedatas/icons/icon_8.sp"));
    }

    private static byte[] awaitContent(File file) throws Exception {
        // Checking the length as well as existence avoids reading the file while the download is
        // still writing it. The wait gives up after about 5 s.
        for (int i = 0; i < 100 && !(file.exists() && file.length() == ICON.length); i++) {
            Thread.sleep(50);
        }
        return Files.readAllBytes(file.toPath());
    }
}
