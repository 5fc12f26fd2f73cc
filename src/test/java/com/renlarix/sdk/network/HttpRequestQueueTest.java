/*
 * Tests the Volley-based request queue against the local server. One test sends a gzip POST
 * through the shared singleton queue. The other sends one through a separate queue from
 * createConcurrentRequestQueue, which dispatches only after start(). Replies are stored in
 * one-element arrays that await polls. The error listeners write a string too, so the wait ends
 * either way, and the price check then fails.
 */
package com.renlarix.sdk.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.android.volley.RequestQueue;
import com.renlarix.sdk.LoopbackBidder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestQueueTest {
    /** A gzip POST through the shared queue reaches the server (gunzipped there) and its reply comes back. */
    @Test
    public void gzipPostThroughSharedQueue() throws Throwable {
        try (LoopbackBidder server = new LoopbackBidder()) {
            String[] reply = new String[1];
            HttpRequestQueue queue = HttpRequestQueue.getInstance(RuntimeEnvironment.getApplication());
            // The "/bid/0.5" path makes the server reply with a bid priced 0.5.
            queue.addToRequestQueue(new GzipStringPostRequest(server.url("/bid/0.5"),
                    "{\"id\":\"r1\",\"imp\":[{\"id\":\"1\"}]}", response -> reply[0] = response, error -> reply[0] = "error") {
            });
            assertTrue(LoopbackBidder.await(() -> reply[0] != null));
            assertTrue(reply[0], reply[0].contains("\"price\":0.5"));
            // The server records the gunzipped body as JSON, so the request id can be read back.
            assertEquals("r1", server.requests.get(0).getString("id"));
            assertTrue(server.contentEncodings.get(0).startsWith("gzip "));
            // Once created, the singleton is returned even when null is passed for the context.
            assertSame(queue, HttpRequestQueue.getInstance(null));
        }
    }

    /** The concurrent queue is a separate queue, which runs requests once started. */
    @Test
    public void concurrentQueueRunsOnceStarted() throws Throwable {
        try (LoopbackBidder server = new LoopbackBidder()) {
            HttpRequestQueue shared = HttpRequestQueue.getInstance(RuntimeEnvironment.getApplication());
            RequestQueue queue = shared.createConcurrentRequestQueue();
            // The concurrent queue must be a different Volley queue from the shared one.
            assertNotSame(shared.getRequestQueue(), queue);
            String[] reply = new String[1];
            queue.add(new GzipStringPostRequest(server.url("/bid/0.75"), "{\"id\":\"r2\",\"imp\":[{\"id\":\"1\"}]}",
                    response -> reply[0] = response, error -> reply[0] = "error " + error) {
            });
            // Nothing is dispatched until start(); stop() afterwards ends the queue's dispatcher
            // threads so they do not outlive the test.
            queue.start();
            assertTrue(LoopbackBidder.await(() -> reply[0] != null));
            assertTrue(reply[0], reply[0].contains("\"price\":0.75"));
            queue.stop();
        }
    }
}
