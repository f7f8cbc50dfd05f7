/*
 * Drives GameBridge as the page would, through the "Android" interface on MainActivity's WebView
 * under Robolectric: save files, vibration clamping, exit, the WebSocket hub, the LAN beacon with
 * discovery, and teardown on destroy. Each test gets a fresh activity from start(), and end()
 * destroys it unless the test already did. Hub tests connect real JDK WebSocket clients (Peer) to
 * a free local port and read replies from a queue with a timeout. Discovery is checked through the
 * last JavaScript the WebView shadow saw evaluated.
 */
package com.belvavo.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.Vibrator;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.IOException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Each job of the bridge, taken as the page gets it: MainActivity's WebView's "Android" interface. */
@RunWith(RobolectricTestRunner.class)
public class GameBridgeTest {
    private ActivityController<MainActivity> controller;
    private WebView web;
    private GameBridge bridge;

    @Before
    public void start() {
        // setup() runs the lifecycle through onCreate, so the WebView and bridge exist before any
        // test.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // MainActivity makes the WebView its whole content view, so it is the first child of the
        // content frame.
        web = (WebView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        // Taking the object registered as "Android" tests the very instance the page calls.
        bridge = (GameBridge) shadowOf(web).getJavascriptInterface("Android");
    }

    @After
    public void end() {
        // A test that destroyed the activity itself is not destroyed twice; destroying here frees
        // the hub's port and the LAN threads before the next test.
        if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
    }

    @Test
    public void savesRoundTrip() throws Exception {
        assertTrue(bridge.saveFile("slot1.json", "{\"level\":1}"));
        assertEquals("{\"level\":1}", bridge.loadFile("slot1.json"));
        // Saving again under the same name must replace the contents.
        assertTrue(bridge.saveFile("slot1.json", "{\"level\":2}"));
        assertEquals("{\"level\":2}", bridge.loadFile("slot1.json"));
        assertTrue(bridge.saveFile("slot2", "b"));
        // Three saves give only two names: the overwrite added no entry, and a name with no
        // extension is kept as given.
        assertEquals(2, new JSONArray(bridge.listFiles()).length()); // no .tmp left behind
        assertTrue(bridge.deleteFile("slot2"));
        assertEquals("[\"slot1.json\"]", bridge.listFiles());
    }

    @Test
    public void badOrMissingSaveNames() {
        // Empty, "..", a ".." inside a name, a slash, and null must each be refused by save, load
        // and delete alike.
        for (String bad : new String[] {"", "..", "a..b", "a/b", null}) {
            assertFalse(bridge.saveFile(bad, "x"));
            assertNull(bridge.loadFile(bad));
            assertFalse(bridge.deleteFile(bad));
        }
        // None of the refused saves wrote a file.
        assertEquals("[]", bridge.listFiles());
        // An allowed but absent name answers like a bad one: null on load, false on delete.
        assertNull(bridge.loadFile("missing"));
        assertFalse(bridge.deleteFile("missing"));
    }

    @Test
    public void vibratesForTheClampedTime() {
        Vibrator vibrator = (Vibrator) controller.get().getSystemService(Context.VIBRATOR_SERVICE);
        bridge.vibrate(120);
        assertEquals(120, shadowOf(vibrator).getMilliseconds());
        // 1 ms comes out as 5 and 5000 ms as 300, so the bridge clamps durations to 5..300 ms.
        bridge.vibrate(1);
        assertEquals(5, shadowOf(vibrator).getMilliseconds());
        bridge.vibrate(5000);
        assertEquals(300, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void exitFinishesTheActivity() {
        bridge.exitApp();
        // exitApp's work runs on the main looper, which must be idled before isFinishing can be
        // true.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void hubRelaysBetweenPeers() throws Exception {
        int port = freePort();
        // Ids follow join order and every hello names peer 1 as host.
        assertTrue(bridge.startServer(port));
        Peer a = new Peer(port);
        assertEquals("{\"t\":\"hello\",\"id\":1,\"host\":1}", a.next());
        Peer b = new Peer(port);
        assertEquals("{\"t\":\"hello\",\"id\":2,\"host\":1}", b.next());
        // Only peers already present hear of a join; the newcomer gets just its hello.
        assertEquals("{\"t\":\"peerJoin\",\"id\":2}", a.next());
        Peer c = new Peer(port);
        assertEquals("{\"t\":\"hello\",\"id\":3,\"host\":1}", c.next());
        assertEquals("{\"t\":\"peerJoin\",\"id\":3}", a.next());
        assertEquals("{\"t\":\"peerJoin\",\"id\":3}", b.next());
        // A plain object goes to every other peer, never back to the sender, with "from" spliced
        // in right after the opening brace.
        b.send("{\"x\":1}");
        assertEquals("{\"from\":2,\"x\":1}", a.next());
        assertEquals("{\"from\":2,\"x\":1}", c.next());
        // An "@id|" prefix sends the rest only to that peer, without the prefix.
        a.send("@3|{\"y\":2}");
        assertEquals("{\"from\":1,\"y\":2}", c.next());
        // Text not starting with a brace, and a target that is not a number, are dropped without a
        // reply.
        a.send("no brace");
        a.send("@x|{\"bad\":1}");
        a.send("{\"z\":3}");
        assertEquals("{\"from\":1,\"z\":3}", b.next()); // neither the direct message nor the malformed ones came first
        assertEquals("{\"from\":1,\"z\":3}", c.next());
        // 70,000 characters exceed the 65,535 a 16-bit length field holds, forcing the 64-bit
        // length form.
        String big = "{\"blob\":\"" + "x".repeat(70_000) + "\"}";
        a.send(big);
        assertEquals("{\"from\":1," + big.substring(1), b.next()); // the long-length frame, both ways
    }

    @Test
    public void hubPeersLeaving() throws Exception {
        int port = freePort();
        bridge.startServer(port);
        Peer host = new Peer(port);
        // Drain each hello and join so the next reads concern only leaving.
        host.next();
        Peer b = new Peer(port);
        b.next();
        host.next();
        Peer c = new Peer(port);
        c.next();
        host.next();
        b.next();
        // A normal close by peer 3 is announced to both remaining peers.
        c.ws.sendClose(WebSocket.NORMAL_CLOSURE, "");
        assertEquals("{\"t\":\"peerLeave\",\"id\":3}", host.next());
        assertEquals("{\"t\":\"peerLeave\",\"id\":3}", b.next());
        // Aborting the host without a close frame must make the hub close b as well.
        host.ws.abort();
        assertTrue(b.closed());
    }

    @Test
    public void hubRefusesASeventhPeerAndStops() throws Exception {
        int port = freePort();
        bridge.startServer(port);
        for (int i = 1; i <= 6; i++) assertEquals("{\"t\":\"hello\",\"id\":" + i + ",\"host\":1}", new Peer(port).next());
        // The seventh handshake fails, so join() throws.
        assertThrows(Exception.class, () -> new Peer(port));
        bridge.stopServer();
        assertRefused(port);
    }

    @Test
    public void beaconIsDiscovered() throws Exception {
        // Discovery starts first so the beacon's first broadcast is heard.
        bridge.startDiscovery();
        bridge.startBeacon("{\"room\":\"a\"}");
        awaitDiscovered("{\"room\":\"a\"}");
        bridge.updateBeacon("{\"room\":\"b\"}");
        awaitDiscovered("{\"room\":\"b\"}");
        bridge.stopDiscovery(); // the beacon goes on: the page hears no more of it
        Thread.sleep(200);
        // Drains what discovery queued before the stop; after the marker, any later report would
        // replace it within 1.5 s.
        shadowOf(Looper.getMainLooper()).idle(); // what came before the stop
        web.evaluateJavascript("marker", null);
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("marker", shadowOf(web).getLastEvaluatedJavascript());
        bridge.stopBeacon();
    }

    @Test
    public void localIpIsTheLanAddress() {
        assertEquals("10.47.0.1", bridge.getLocalIp());
    }

    @Test
    public void destroyStopsHubBeaconAndDiscovery() throws Exception {
        int port = freePort();
        bridge.startServer(port);
        bridge.startBeacon("{}");
        bridge.startDiscovery();
        controller.pause().stop().destroy();
        assertRefused(port);
        Predicate<Thread> lan = t -> t.getName().equals("fc-beacon") || t.getName().equals("fc-discovery");
        // Polls up to 50 times at 100 ms for the threads named fc-beacon and fc-discovery to end.
        for (int i = 0; i < 50 && Thread.getAllStackTraces().keySet().stream().anyMatch(lan); i++) Thread.sleep(100);
        assertFalse(Thread.getAllStackTraces().keySet().stream().anyMatch(lan));
    }

    private void awaitDiscovered(String json) throws InterruptedException {
        // Quotes in the payload are backslash-escaped so it sits inside a JavaScript string; the
        // guards keep the call harmless before FC.Net exists.
        String want = "window.FC && FC.Net && FC.Net.onDiscovered(\"10.47.0.1\",\"" + json.replace("\"", "\\\"") + "\")";
        // Each round idles the main looper so posted evaluateJavascript calls run.
        for (int i = 0; i < 50 && !want.equals(shadowOf(web).getLastEvaluatedJavascript()); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(want, shadowOf(web).getLastEvaluatedJavascript());
    }

    /** A ServerSocket closed under a blocked accept() may take a connection for a moment longer: allow a second. */
    private static void assertRefused(int port) throws InterruptedException {
        // A successful connect waits 50 ms and retries; ConnectException means refused; other IO
        // errors just retry.
        for (int i = 0; i < 20; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                Thread.sleep(50);
            } catch (ConnectException e) {
                return;
            } catch (IOException ignored) {
            }
        }
        throw new AssertionError("port " + port + " still takes connections");
    }

    private static int freePort() throws Exception {
        // Port 0 lets the system pick a port, closed again before the hub binds it.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** A peer of the hub where the game's page would be: the JDK's WebSocket client. */
    private static class Peer implements WebSocket.Listener {
        /**
         * Queued on close or error so closed() can tell the end of the connection from messages.
         */
        static final String CLOSED = "(closed)";
        final BlockingQueue<String> got = new LinkedBlockingQueue<>();
        /**
         * Text can arrive in fragments; part gathers them until the last one.
         */
        final StringBuilder part = new StringBuilder();
        final WebSocket ws;

        Peer(int port) {
            // join() blocks through the handshake and throws if the server refuses it.
            ws = HttpClient.newHttpClient().newWebSocketBuilder()
                    .buildAsync(URI.create("ws://127.0.0.1:" + port + "/"), this).join();
        }

        void send(String text) {
            ws.sendText(text, true).join();
        }

        String next() throws InterruptedException {
            // Gives null when nothing arrives within five seconds.
            return got.poll(5, TimeUnit.SECONDS);
        }

        /** The JDK's client now and then misses the end of its input; a ping then fails on the closed connection. */
        boolean closed() throws InterruptedException {
            // Up to 50 rounds of a 100 ms wait, about five seconds in all.
            for (int i = 0; i < 50; i++) {
                if (CLOSED.equals(got.poll(100, TimeUnit.MILLISECONDS))) return true;
                try {
                    ws.sendPing(ByteBuffer.allocate(0)).join();
                } catch (Exception e) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public CompletionStage<?> onText(WebSocket w, CharSequence data, boolean last) {
            part.append(data);
            if (last) {
                got.add(part.toString());
                part.setLength(0);
            }
            // Without request(1) the client delivers no further messages to this listener.
            w.request(1);
            // Null tells the client the data is consumed, as it was copied into part.
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket w, int code, String reason) {
            got.add(CLOSED);
            return null;
        }

        @Override
        public void onError(WebSocket w, Throwable error) {
            got.add(CLOSED);
        }
    }
}
