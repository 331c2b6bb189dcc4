/*
 * Robolectric tests that run CyberClient against a MockWebServer and check both the HTTP request
 * it sends and the listener callbacks it makes. Each test queues a canned reply and sends a bean
 * made by CyberFactory or by hand. The test thread then pumps the main looper through await until
 * an expected final event appears. Recorded requests are then decoded: the jsondata form field,
 * multipart parts, or the request line. The last tests reach CyberAdapter's toasts and logs
 * through ShadowToast and ShadowLog, and debug logging.
 */
package com.zalratec.cybercafe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;
import com.squareup.okhttp.mockwebserver.RecordedRequest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CyberClientTest {
    /**
     * Canned reply with status cod "0" and des "ok", one datas row and one ext row; SUCCESS is the
     * event list it should produce.
     */
    private static final String OK = "{\"sta\":[{\"cod\":\"0\",\"des\":\"ok\"}],\"datas\":[{\"a\":\"1\"}],\"ext\":[{\"pk\":\"ID\"}]}";

    /**
     * As a JUnit rule, the mock server is started for each test and gives each test its own queue
     * of replies and recorded requests.
     */
    @Rule
    public MockWebServer server = new MockWebServer();

    /** Records each callback as a line, and checks that it comes on the main thread. */
    static class Recorder implements CyberListener {
        /**
         * Synchronized because callbacks add to the list while await and the assertions read it.
         */
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());

        private void add(String event) {
            // A callback made off the main thread throws here before its event is added. The later
            // comparison of the whole event list then fails.
            assertEquals(Looper.getMainLooper().getThread(), Thread.currentThread());
            events.add(event);
        }

        public void onDisconnect(URL requestURL) { add("disconnect " + requestURL); }
        public void onStart() { add("start"); }
        public void onFinish() { add("finish"); }
        public void onError(int errCode, String errString) { add("error " + errCode + " " + errString); }
        public void onSuccess(int errorCode, List<Map<String, String>> datas, List<Map<String, String>> extras,
                              ResponseBean response) {
            // Only the first status entry's des is recorded, so a reply reaching onSuccess is
            // assumed to carry at least one sta entry.
            add("success " + errorCode + " " + datas + " " + extras + " " + response.getSta().get(0).getDes());
        }
    }

    /**
     * Idles the main looper so posted callbacks run, for at most 500 rounds of 10 ms (about 5
     * seconds), stopping once last is recorded. It never throws on timeout; the caller's list
     * assertion fails instead.
     */
    private static void await(List<String> events, String last) throws InterruptedException {
        for (int i = 0; i < 500 && !events.contains(last); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One more idle runs anything posted after the awaited event, so unexpected extra
        // callbacks show up in the compared list.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String url() {
        return server.url("/api").toString();
    }

    /**
     * The plain POST body must be a single jsondata field. substring(9) skips the nine characters
     * of "jsondata=" before URL-decoding, e.g. "jsondata=%7B%7D" gives "{}".
     */
    private static String sentForm(RecordedRequest request) throws Exception {
        String form = request.getBody().readUtf8();
        assertTrue(form, form.startsWith("jsondata="));
        return URLDecoder.decode(form.substring(9), "UTF-8");
    }

    private static JsonObject sentJson(RecordedRequest request) throws Exception {
        return new Gson().fromJson(sentForm(request), JsonObject.class);
    }

    /**
     * Uses the three-argument getDataByPost, which takes the URL and listener per call instead of
     * the client's defaults.
     */
    private List<String> post(CyberClient client, RequestBean bean, String last) throws Exception {
        Recorder recorder = new Recorder();
        client.getDataByPost(url(), bean, recorder);
        await(recorder.events, last);
        return recorder.events;
    }

    /**
     * Lists and maps print through toString, so the row {"a":"1"} appears as [{a=1}].
     */
    private static final List<String> SUCCESS = Arrays.asList("start", "success 0 [{a=1}] [{pk=ID}] ok", "finish");

    @Test
    public void postsQueryAsFormAndReportsSuccess() throws Exception {
        server.enqueue(new MockResponse().setBody(OK));
        RequestBean bean = CyberFactory.createQuery();
        bean.addParam("name", "tom");

        assertEquals(SUCCESS, post(new CyberClient(), bean, "finish"));
        RecordedRequest request = server.takeRequest();
        assertEquals("POST", request.getMethod());
        // A query bean sends bus act "search", page 1 of size 10 with tsize -1, and the params as
        // the single datas object. Comparing toString also fixes the key order.
        assertEquals("{\"bus\":[{\"act\":\"search\",\"des\":\"search\"}],\"pages\":[{\"pno\":\"1\",\"psize\":\"10\","
                + "\"tsize\":\"-1\"}],\"datas\":[{\"name\":\"tom\"}]}", sentJson(request).toString());
    }

    @Test
    public void postsStoreWithFilesAsMultipartLeavingOutMissingOnes() throws Exception {
        server.enqueue(new MockResponse().setBody(OK));
        File file = File.createTempFile("pic", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("PNGDATA".getBytes("UTF-8"));
        }
        RequestBean bean = CyberFactory.createStore();
        bean.addParam("name", "中 x");
        bean.addFile("pic", file.getPath());
        // This path does not exist. The client should leave it out of the upload and log its name
        // instead.
        bean.addFile("gone", file.getPath() + ".gone");

        assertEquals(SUCCESS, post(new CyberClient(), bean, "finish"));
        RecordedRequest request = server.takeRequest();
        // Keeps only what follows "boundary=" in the Content-Type header.
        String boundary = request.getHeader("Content-Type").replaceAll(".*boundary=", "");
        String body = request.getBody().readUtf8();
        // Four pieces means only one file part was sent, so the missing file added no part.
        String[] parts = body.split("--" + boundary);
        assertEquals(body, 4, parts.length); // preamble, jsondata, pic, closing "--"
        assertTrue(parts[1], parts[1].contains("name=\"jsondata\""));
        // In multipart the JSON is escaped rather than URL-encoded: %XX with lowercase hex for
        // chars below 256, $uXXXX for wider ones. "中 x" becomes $u4e2d%20x, and ": " shows the
        // JSON is pretty-printed.
        assertTrue(parts[1], parts[1].contains("%22name%22%3a%20%22$u4e2d%20x%22"));
        // A store bean sends pno 0, psize 0 and tsize 1. %2c%0a followed by six %20 is a comma, a
        // newline and six spaces of indentation.
        assertTrue(parts[1], parts[1].contains("%22pno%22%3a%20%220%22%2c%0a%20%20%20%20%20%20%22psize%22%3a%20%220%22"
                + "%2c%0a%20%20%20%20%20%20%22tsize%22%3a%20%221%22"));
        assertTrue(parts[2], parts[2].contains("name=\"pic\";filename=\"" + file.getName() + "\""));
        assertTrue(parts[2], parts[2].contains("PNGDATA"));
        assertTrue(ShadowLog.getLogsForTag("com.tch.log").toString().contains(file.getName() + ".gone文件不存在！"));
    }

    @Test
    public void getsAndReportsSuccess() throws Exception {
        server.enqueue(new MockResponse().setBody(OK));
        Recorder recorder = new Recorder();
        new CyberClient().getDataByGet(url() + "?name=tom", recorder);
        await(recorder.events, "finish");

        // A GET reports no "start" event, only success and finish.
        assertEquals(SUCCESS.subList(1, 3), recorder.events);
        RecordedRequest request = server.takeRequest();
        // The query string given in the URL is sent unchanged.
        assertEquals("GET /api?name=tom HTTP/1.1", request.getRequestLine());
    }

    @Test
    public void postsToDefaultUrlAndListenerOrStopsWithoutThem() throws Exception {
        server.enqueue(new MockResponse().setBody(OK));
        // The URL passed to the constructor and the listener from setListener serve the overloads
        // that omit them.
        CyberClient client = new CyberClient(url());
        Recorder recorder = new Recorder();
        client.setListener(recorder);
        client.getDataByPost(CyberFactory.createQuery());
        await(recorder.events, "finish");
        assertEquals(SUCCESS, recorder.events);
        assertEquals(1, server.getRequestCount());

        Recorder unused = new Recorder();
        try {
            // With no default URL, the call throws IllegalStateException carrying this message.
            new CyberClient().getDataByPost(CyberFactory.createQuery(), unused);
            fail();
        } catch (IllegalStateException e) {
            assertEquals("未设置默认请求URL", e.getMessage());
        }
        try {
            new CyberClient(url()).getDataByPost(CyberFactory.createQuery());
            fail();
        } catch (IllegalStateException e) {
            assertEquals("未设置默认监听", e.getMessage());
        }
        // After idling, the listener still has no events and the server still saw one request.
        // Both failures happen before any request or onStart.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.emptyList(), unused.events);
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void reportsErrorStatusDisconnectAndBadCode() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(500).setBody("boom"));
        // A non-2xx status goes to onError with the HTTP code and the raw body.
        assertEquals(Arrays.asList("start", "error 500 boom", "finish"),
                post(new CyberClient(), CyberFactory.createQuery(), "finish"));

        String badCode = "{\"sta\":[{\"cod\":\"x\",\"des\":\"ok\"}]}";
        server.enqueue(new MockResponse().setBody(badCode));
        // A cod that is not an integer ends as error code 0 with the whole reply text as the
        // message.
        assertEquals(Arrays.asList("start", "error 0 " + badCode, "finish"),
                post(new CyberClient(), CyberFactory.createQuery(), "finish"));

        // Binding port 0 and closing the socket yields a local port with nothing listening. The
        // connection fails and onDisconnect gets the URL.
        ServerSocket socket = new ServerSocket(0);
        String closed = "http://127.0.0.1:" + socket.getLocalPort() + "/api";
        socket.close();
        Recorder recorder = new Recorder();
        new CyberClient().getDataByPost(closed, CyberFactory.createQuery(), recorder);
        await(recorder.events, "finish");
        assertEquals(Arrays.asList("start", "disconnect " + closed, "finish"), recorder.events);
    }

    @Test
    public void stripsBomAndLeadingLineBreaks() throws Exception {
        // A byte-order mark and leading CRLF pairs before the JSON must be dropped before parsing,
        // or the reply would not match SUCCESS.
        server.enqueue(new MockResponse().setBody("\uFEFF\r\n\r\n" + OK));
        assertEquals(SUCCESS, post(new CyberClient(), CyberFactory.createQuery(), "finish"));
    }

    @Test
    public void adapterToastsStartDisconnectAndErrorAndLogsError() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(404).setBody("missing"));
        final List<String> finished = new ArrayList<>();
        // Only onFinish is overridden to signal the end. The adapter's own onStart, onError and
        // onDisconnect run unchanged.
        CyberAdapter adapter = new CyberAdapter(RuntimeEnvironment.getApplication()) {
            public void onSuccess(int errorCode, List<Map<String, String>> datas,
                                  List<Map<String, String>> extras, ResponseBean response) {
            }

            @Override
            public void onFinish() {
                finished.add("finish");
            }
        };
        new CyberClient().getDataByPost(url(), CyberFactory.createQuery(), adapter);
        await(finished, "finish");
        String error = "请求服务器出错，错误代码：404\n错误信息:missing";
        // Exactly two toasts are shown: the start message and the error text, which combines the
        // code 404 and the body.
        assertEquals(2, ShadowToast.shownToastCount());
        assertTrue(ShadowToast.showedToast("提交请求中..."));
        assertEquals(error, ShadowToast.getTextOfLatestToast());
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("com.tch.log")) {
            logged |= item.type == Log.ERROR && item.msg.equals(error);
        }
        assertTrue(logged);

        // With the server shut down, the next request cannot connect and reaches the adapter's
        // disconnect toast.
        server.shutdown();
        finished.clear();
        new CyberClient().getDataByPost(url(), CyberFactory.createQuery(), adapter);
        await(finished, "finish");
        assertEquals("连接超时,请检查网络!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void debugModeLogsCompactRequestAndReplyJson() throws Exception {
        server.enqueue(new MockResponse().setBody(OK));
        CyberClient client = new CyberClient();
        client.setDebugMode(true);
        // Pretty printing off keeps the sent JSON on one line; the test checks this below.
        client.setPrettyPrinting(false);
        post(client, CyberFactory.createQuery(), "finish");

        String form = sentForm(server.takeRequest());
        assertFalse(form, form.contains("\n"));
        List<String> debug = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("com.tch.log")) {
            if (item.type == Log.DEBUG) {
                debug.add(item.msg);
            }
        }
        // Debug mode logs a label line before the sent JSON and before the reply. The logged reply
        // lists ext before datas, unlike OK, so it is a re-serialized form, not the raw body.
        assertEquals(Arrays.asList("请求参数json为:", form, "接收内容json为:",
                "{\"sta\":[{\"cod\":\"0\",\"des\":\"ok\"}],\"ext\":[{\"pk\":\"ID\"}],\"datas\":[{\"a\":\"1\"}]}"), debug);
    }

    @Test
    public void beanChangesWhatIsSent() throws Exception {
        server.enqueue(new MockResponse().setBody(OK));
        RequestBean bean = new RequestBean();
        bean.addParam("z", "9");
        // setParams replaces earlier params, so "z" is absent from datas, while a later addParam
        // appends after "a".
        bean.setParams(Collections.singletonMap("a", "1"));
        bean.addParam("b", "2");
        // replaceParam returns true only when the key already exists; "c" was never added, so
        // nothing changes.
        assertTrue(bean.replaceParam("a", "3"));
        assertFalse(bean.replaceParam("c", "4"));
        bean.setPageNumber(2);
        bean.setPageSize(5);
        bean.setTableSize(7);
        post(new CyberClient(), bean, "finish");
        JsonObject sent = sentJson(server.takeRequest());
        assertEquals("[{\"pno\":\"2\",\"psize\":\"5\",\"tsize\":\"7\"}]", sent.get("pages").toString());
        assertEquals("[{\"a\":\"3\",\"b\":\"2\"}]", sent.get("datas").toString());

        bean.addFile("pic", "/none");
        // replaceFile follows the same rule: "pic" exists, "doc" does not.
        assertTrue(bean.replaceFile("pic", "/other"));
        assertFalse(bean.replaceFile("doc", "/other"));
        bean.clearParams();
        server.enqueue(new MockResponse().setBody(OK));
        // sentJson accepts only a form body, so a bean whose only file path is missing must still
        // be sent as a plain form.
        post(new CyberClient(), bean, "finish");
        // After clearParams, datas still holds one object, now empty.
        assertEquals("[{}]", sentJson(server.takeRequest()).get("datas").toString());
    }
}
