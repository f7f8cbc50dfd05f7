/*
 * Runs a WebSocket relay on a TCP port so up to six clients can exchange JSON text messages. An
 * accept thread gives each connection its own reader thread. That thread performs the upgrade
 * handshake, assigns an increasing id, registers the client in a concurrent map, and starts a
 * writer thread that drains the client's outgoing queue. The first client to finish the handshake
 * after start becomes host, and each client learns the host id in its hello message. Messages are
 * stamped with the sender's id and queued to one client or to all others. When the host leaves,
 * all remaining clients are disconnected; other departures are announced with peerLeave.
 */
package com.belvavo.game;

import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Tiny star-topology WebSocket hub for co-op (zero dependencies).
 * The first client to connect becomes the host; every client relays through here by id.
 * Incoming messages are {@code {...}} (sent to all other peers) or, addressed to one peer,
 * {@code @<toId>|{...}}; they are forwarded as {@code {"from":<id>,...}}. Text frames only.
 */
public class HubServer {
    /**
     * The client limit counts only registered clients, that is, connections past the handshake.
     * MAX_FRAME caps a single frame's length and also the reassembled size of a fragmented
     * message.
     */
    private static final int MAX_CLIENTS = 6, MAX_FRAME = 48 * 1024 * 1024;
    private volatile boolean running;
    private ServerSocket server;
    private final Map<Integer, Client> clients = new ConcurrentHashMap<>();
    /**
     * Ids start at 1 and are not reused, even across stop and start, so 0 can mean "none" for
     * hostId and for a message target.
     */
    private final AtomicInteger nextId = new AtomicInteger(1);
    private volatile int hostId = 0;

    public synchronized boolean start(int port) {
        // When the hub is already running, the call reports success and the port argument is
        // ignored.
        if (running) return true;
        try {
            server = new ServerSocket();
            // Reuse is enabled before bind so a restart can bind the port while old connections
            // linger.
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(port));
        } catch (IOException e) {
            server = null;
            return false;
        }
        running = true;
        // Reset so the first client after this start becomes host.
        hostId = 0;
        Thread t = new Thread(this::acceptLoop, "fc-hub-accept");
        t.setDaemon(true);
        t.start();
        return true;
    }

    public synchronized void stop() {
        running = false;
        try {
            if (server != null) server.close();
        } catch (IOException ignored) {}
        server = null;
        // Closing each socket makes its reader's pending read fail. Because the map is then
        // cleared, a later drop usually finds nothing to remove and only closes the socket.
        for (Client c : clients.values()) c.close();
        clients.clear();
        hostId = 0;
    }

    private void acceptLoop() {
        // Uses a local copy so stop clearing the field does not affect this loop. Closing the
        // socket makes accept throw, and with running false the loop ends.
        ServerSocket s = server;
        while (running && s != null && !s.isClosed()) {
            try {
                Socket sock = s.accept();
                // Over the limit, the socket is closed before any handshake, so the client sees a
                // failed connection.
                if (clients.size() >= MAX_CLIENTS) { sock.close(); continue; }
                Thread t = new Thread(() -> handle(sock), "fc-hub-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!running) break;
            }
        }
    }

    private void handle(Socket sock) {
        Client c = null;
        try {
            sock.setTcpNoDelay(true);
            sock.setKeepAlive(true);
            c = new Client(sock);
            if (!c.handshake()) {
                c.close();
                return;
            }
            // The id is taken only after a successful handshake, so rejected attempts consume no
            // id.
            c.id = nextId.getAndIncrement();
            // Locked so two clients finishing at once cannot both see hostId as 0 and both become
            // host.
            synchronized (this) {
                if (hostId == 0) hostId = c.id;
            }
            // Registering before the writer starts works because send only queues frames until the
            // writer drains them.
            clients.put(c.id, c);
            c.startWriter();
            // Tells the client its own id and the current host id, for example
            // {"t":"hello","id":3,"host":1}.
            c.send("{\"t\":\"hello\",\"id\":" + c.id + ",\"host\":" + hostId + "}");
            // Every other client learns of the newcomer; the newcomer itself is excluded.
            broadcast("{\"t\":\"peerJoin\",\"id\":" + c.id + "}", c.id);
            while (running && c.alive) {
                String msg = c.readMessage();
                if (msg == null) break;
                onMessage(c, msg);
            }
        } catch (Exception ignored) {
        } finally {
            // Every way out of the read loop goes through drop: a close frame, EOF, an oversized
            // frame or an error.
            if (c != null) drop(c);
            else try {
                sock.close();
            } catch (IOException ignored) {}
        }
    }

    private void onMessage(Client from, String msg) {
        // A target of 0 means the message goes to all other clients.
        int target = 0;
        String payload = msg;
        if (msg.startsWith("@")) {
            // For example, '@3|{"x":1}' gives target 3 and payload {"x":1}. A missing bar or a
            // non-numeric id drops the message silently.
            int bar = msg.indexOf('|');
            if (bar < 0) return;
            try {
                target = Integer.parseInt(msg.substring(1, bar));
            } catch (NumberFormatException e) {
                return;
            }
            payload = msg.substring(bar + 1);
        }
        if (payload.length() < 2 || payload.charAt(0) != '{') return;
        // Inserts the sender id as the first field, adding a comma only when the object has other
        // content. From id 2, {"x":1} becomes {"from":2,"x":1} and {} becomes {"from":2}.
        String framed = "{\"from\":" + from.id + (payload.substring(1).trim().startsWith("}") ? "" : ",") + payload.substring(1);
        if (target != 0) {
            // An unknown or departed target drops the message. Unlike broadcast, a client may
            // address itself.
            Client to = clients.get(target);
            if (to != null) to.send(framed);
        } else {
            broadcast(framed, from.id);
        }
    }

    private void broadcast(String json, int exceptId) {
        // Iterates the live view of the concurrent map, so clients joining or leaving meanwhile
        // may or may not receive the message.
        for (Client c : clients.values())
            if (c.id != exceptId) c.send(json);
    }

    private void drop(Client c) {
        // remove returns null when the client was already taken out by stop or by a host departure
        // clearing the map. In that case no second peerLeave is sent.
        if (clients.remove(c.id) == null) {
            c.close();
            return;
        }
        c.close();
        // The host leaving ends the session: the others are closed without a peerLeave, and hostId
        // returns to 0 so the next client to connect becomes host.
        if (c.id == hostId) {
            for (Client o : clients.values()) o.close();
            clients.clear();
            hostId = 0;
        } else {
            // 0 matches no id, so every remaining client is told.
            broadcast("{\"t\":\"peerLeave\",\"id\":" + c.id + "}", 0);
        }
    }

    private static class Client {
        final Socket socket;
        final InputStream in;
        final OutputStream out;
        /**
         * Unbounded queue of ready-made frames. Any thread can add to it through send or the pong
         * reply, but only the writer thread takes from it.
         */
        final LinkedBlockingQueue<byte[]> queue = new LinkedBlockingQueue<>();
        /**
         * Cleared by close or by a writer failure. After that, send stops queuing and the writer
         * loop ends.
         */
        volatile boolean alive = true;
        /**
         * Stays 0 until the handshake succeeds and handle assigns an id.
         */
        int id;

        Client(Socket socket) throws IOException {
            this.socket = socket;
            // Buffered so the byte-at-a-time header and frame reads do not each go to the socket.
            this.in = new BufferedInputStream(socket.getInputStream(), 16384);
            this.out = socket.getOutputStream();
        }

        boolean handshake() throws Exception {
            StringBuilder hdr = new StringBuilder();
            int b, c0 = 0, c1 = 0, c2 = 0;
            // c0, c1 and c2 hold the three previous bytes, so the break fires on CR LF CR LF, the
            // blank line that ends the request headers. More than 16384 header bytes rejects the
            // connection.
            while ((b = in.read()) != -1) {
                hdr.append((char) b);
                if (c0 == '\r' && c1 == '\n' && c2 == '\r' && b == '\n') break;
                if (hdr.length() > 16384) return false;
                c0 = c1;
                c1 = c2;
                c2 = b;
            }
            String key = null;
            // Only the Sec-WebSocket-Key header is read, matched case-insensitively; the request
            // line and the other headers are not checked.
            for (String line : hdr.toString().split("\r\n")) {
                int i = line.indexOf(':');
                if (i > 0 && line.substring(0, i).trim().equalsIgnoreCase("Sec-WebSocket-Key"))
                    key = line.substring(i + 1).trim();
            }
            if (key == null) return false;
            // The key is joined with the protocol's fixed GUID, hashed with SHA-1 and
            // Base64-encoded without line breaks to form the accept value the client verifies.
            MessageDigest sha = MessageDigest.getInstance("SHA-1");
            String accept = Base64.encodeToString(
                    sha.digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11")
                            .getBytes(StandardCharsets.ISO_8859_1)),
                    Base64.NO_WRAP);
            String resp = "HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\n"
                    + "Connection: Upgrade\r\nSec-WebSocket-Accept: " + accept + "\r\n\r\n";
            out.write(resp.getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            return true;
        }

        private int readByte() throws IOException {
            int v = in.read();
            // EOF becomes an exception, which ends handle's read loop and leads to drop.
            if (v < 0) throw new EOFException();
            return v;
        }

        private byte[] readPayload(int len) throws IOException {
            // The buffer grows as data arrives, starting at no more than 16 KB, so a large
            // declared length is not allocated before its bytes come in.
            ByteArrayOutputStream buf = new ByteArrayOutputStream(Math.min(len, 16384));
            byte[] chunk = new byte[16384];
            int left = len;
            while (left > 0) {
                int n = in.read(chunk, 0, Math.min(chunk.length, left));
                if (n < 0) throw new EOFException();
                buf.write(chunk, 0, n);
                left -= n;
            }
            return buf.toByteArray();
        }

        private void readFully(byte[] buf) throws IOException {
            int off = 0;
            while (off < buf.length) {
                int n = in.read(buf, off, buf.length - off);
                if (n < 0) throw new EOFException();
                off += n;
            }
        }

        /** Returns the next complete text message, or null on close or an oversized frame. */
        String readMessage() throws IOException {
            ByteArrayOutputStream frag = null;
            while (true) {
                int b0 = readByte(), b1 = readByte();
                boolean fin = (b0 & 0x80) != 0;
                int opcode = b0 & 0x0F;
                boolean masked = (b1 & 0x80) != 0;
                // A 7-bit length of 126 means a 16-bit length follows, and 127 means a 64-bit
                // length follows, both big-endian. For example, bytes 0x01 0x00 after 126 give
                // 256.
                long len = b1 & 0x7F;
                if (len == 126) len = (readByte() << 8) | readByte();
                else if (len == 127) {
                    len = 0;
                    for (int i = 0; i < 8; i++) len = (len << 8) | readByte();
                }
                // A 64-bit length with its top bit set turns negative here and is refused like an
                // over-limit length. Returning null makes the caller drop the client.
                if (len < 0 || len > MAX_FRAME) return null;
                // Control frames, opcode 8 and up, may carry at most 125 bytes.
                if (opcode >= 0x8 && len > 125) return null;
                // Checked before reading, so a frame that would push the message past the limit is
                // refused without being buffered.
                if ((opcode == 0x1 || opcode == 0x0) && frag != null && frag.size() + len > MAX_FRAME) return null;
                byte[] mask = new byte[4];
                if (masked) readFully(mask);
                byte[] data = readPayload((int) len);
                // Each payload byte is XORed with mask byte i mod 4.
                if (masked) for (int i = 0; i < data.length; i++) data[i] ^= mask[i & 3];
                // A close frame ends reading without a close reply being sent; the caller then
                // drops the client.
                if (opcode == 0x8) return null;
                if (opcode == 0x9) { // ping → pong
                    // The pong echoes the ping payload and goes through the queue, so only the
                    // writer thread writes to the socket.
                    queue.offer(frame(0xA, data));
                    continue;
                }
                if (opcode == 0xA) continue;
                // Text and continuation frames share one buffer until a FIN frame arrives; the
                // whole buffer is then decoded as UTF-8 at once.
                if (opcode == 0x1 || opcode == 0x0) {
                    if (frag == null) frag = new ByteArrayOutputStream(data.length);
                    frag.write(data, 0, data.length);
                    if (frag.size() > MAX_FRAME) return null;
                    if (fin) return new String(frag.toByteArray(), StandardCharsets.UTF_8);
                    continue;
                }
                // Any other opcode, including a non-final binary frame, reaches the end of the
                // loop and is skipped without touching the text buffer.
                if (opcode == 0x2 && fin) { // final binary frame: ignored, drops any partial text
                    frag = null;
                    continue;
                }
            }
        }

        static byte[] frame(int opcode, byte[] payload) {
            // The header is 2 bytes for up to 125 payload bytes, 4 bytes with a 16-bit length up
            // to 65535, and 10 bytes otherwise. For example, a 300-byte text payload starts 0x81
            // 0x7E 0x01 0x2C.
            int hl = payload.length < 126 ? 2 : payload.length < 65536 ? 4 : 10;
            byte[] f = new byte[hl + payload.length];
            // Sets FIN; frames from this side are never fragmented or masked.
            f[0] = (byte) (0x80 | opcode);
            if (payload.length < 126) f[1] = (byte) payload.length;
            else if (payload.length < 65536) {
                f[1] = 126;
                f[2] = (byte) (payload.length >> 8);
                f[3] = (byte) payload.length;
            } else {
                f[1] = 127;
                long l = payload.length;
                // Big-endian: i=0 writes the low byte into f[9], and i=7 writes the high byte into
                // f[2].
                for (int i = 0; i < 8; i++) f[9 - i] = (byte) (l >> (8 * i));
            }
            System.arraycopy(payload, 0, f, hl, payload.length);
            return f;
        }

        void send(String json) {
            // After close, messages are dropped instead of queued.
            if (!alive) return;
            queue.offer(frame(0x1, json.getBytes(StandardCharsets.UTF_8)));
        }

        void startWriter() {
            Thread w = new Thread(() -> {
                try {
                    while (alive) {
                        // The 25-second wait limits how long an idle connection goes without any
                        // frame.
                        byte[] frame = queue.poll(25, TimeUnit.SECONDS);
                        if (frame == null) frame = frame(0x9, new byte[0]); // keepalive ping
                        out.write(frame);
                        out.flush();
                    }
                } catch (Exception ignored) {
                    // A write failure closes the socket, which makes the reader thread's read fail
                    // and run drop. A close from elsewhere is noticed only when this wait ends.
                    close();
                }
            }, "fc-hub-writer");
            w.setDaemon(true);
            w.start();
        }

        void close() {
            // Closing the socket unblocks a reader that is waiting in read.
            alive = false;
            try {
                socket.close();
            } catch (IOException ignored) {}
        }
    }
}
