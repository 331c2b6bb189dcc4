/*
 * Sends a store request with two params and a file, then a query filtered on the same city,
 * printing each callback. The server URL is read from the cybercafe.url system property. send
 * blocks the test thread by idling the main looper until the listener's onFinish sets a flag. The
 * second request only starts after the first has finished.
 */
package com.zalratec.cybercafe;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * The README's example: what an app does, with Robolectric as the Android host, against the
 * stand-in server stubs/CyberServer.java. Run it with -Dtest=CyberExample -Dcybercafe.url=...
 */
@RunWith(RobolectricTestRunner.class)
public class CyberExample {

    @Test
    public void storeThenQuery() throws Exception {
        CyberClient client = new CyberClient(System.getProperty("cybercafe.url", "http://127.0.0.1:8080/"));

        // Writes a small file into the temp directory so the store has an existing path to upload.
        File photo = new File(System.getProperty("java.io.tmpdir"), "cybercafe-photo.txt");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write("not really a photo".getBytes("UTF-8"));
        }
        RequestBean store = CyberFactory.createStore();
        store.addParam("name", "张三");
        store.addParam("city", "Shanghai");
        store.addFile("photo", photo.getPath());
        // The store finishes before the query is built and sent, so the query can find the row
        // just stored.
        send(client, store);

        RequestBean query = CyberFactory.createQuery();
        query.addParam("city", "Shanghai");
        send(client, query);
    }

    private static void send(CyberClient client, RequestBean bean) throws InterruptedException {
        // A one-element array lets the anonymous listener set the flag that the loop below reads.
        final boolean[] finished = {false};
        client.getDataByPost(bean, new CyberAdapter(RuntimeEnvironment.getApplication()) {
            @Override
            public void onStart() {
                // Calling super keeps the adapter's start toast alongside the printout.
                super.onStart();
                System.out.println("onStart");
            }

            @Override
            public void onSuccess(int code, List<Map<String, String>> datas, List<Map<String, String>> ext,
                                  ResponseBean response) {
                // No super call here, so success goes only to standard output.
                System.out.println("onSuccess code=" + code + " datas=" + datas + " ext=" + ext);
            }

            @Override
            public void onError(int errCode, String errString) {
                super.onError(errCode, errString);
                System.out.println("onError " + errCode + " " + errString);
            }

            @Override
            public void onDisconnect(URL requestURL) {
                super.onDisconnect(requestURL);
                System.out.println("onDisconnect " + requestURL);
            }

            @Override
            public void onFinish() {
                System.out.println("onFinish");
                finished[0] = true;
            }
        });
        // The host's part: run the main looper until the listener is done.
        while (!finished[0]) {
            // Idling runs the callbacks the client posted to the main looper; the sleep gives the
            // request time to complete between rounds.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
