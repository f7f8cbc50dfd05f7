/*
 * Announces and finds game hosts on the local network with UDP broadcast on one shared port. A
 * host-side beacon thread sends a fixed prefix plus the current status JSON about once a second to
 * the limited broadcast address and to each up, non-loopback interface's broadcast address. A
 * client-side listen thread binds the same port, keeps only datagrams that start with the prefix,
 * and hands the sender's address and the remaining text to a Listener. Each side has its own start
 * and stop pair guarded by the instance lock, and a start call while that side is running is
 * ignored.
 */
package com.belvavo.game;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * LAN presence over UDP broadcast. The host beacons its status JSON every
 * second to every broadcast address; clients collect beacons.
 */
public class Discovery {
    static final int PORT = 47777;
    /**
     * Listeners drop any datagram that does not start with this prefix and strip it before handing
     * over the JSON.
     */
    private static final String MAGIC = "FCRAFT1";

    public interface Listener { void onFound(String host, String json); }

    /**
     * Volatile so the beacon thread sees a stop and a new JSON without taking the lock.
     */
    private volatile boolean beaconOn;
    private volatile String beaconJson = "{}";
    private Thread beaconThread;

    private volatile boolean listenOn;
    private volatile Thread listenThread;
    private DatagramSocket listenSocket;

    /** Host: announce presence every second until stopped (idempotent). */
    public synchronized void startBeacon(String json) {
        // The JSON is replaced even when the beacon is already running, so a repeated call acts
        // like updateBeacon. A null argument becomes an empty object.
        beaconJson = (json == null) ? "{}" : json;
        if (beaconOn) return;
        beaconOn = true;
        beaconThread = new Thread(() -> {
            DatagramSocket s = null;
            try {
                s = new DatagramSocket();
                s.setBroadcast(true);
                while (beaconOn) {
                    // Re-encoded on every round, so an updateBeacon call appears in the next
                    // beacon, at most about a second later.
                    byte[] data = (MAGIC + beaconJson).getBytes(StandardCharsets.UTF_8);
                    for (InetAddress b : broadcastAddresses()) {
                        // A failing address is skipped, so one bad interface does not stop beacons
                        // to the others.
                        try { s.send(new DatagramPacket(data, data.length, b, PORT)); } catch (Exception ignored) {}
                    }
                    // The interrupt from stopBeacon ends this sleep with an exception. That leaves
                    // the loop and closes the socket at once instead of after the rest of the
                    // second.
                    Thread.sleep(1000);
                }
            } catch (Exception ignored) {
            } finally { if (s != null) s.close(); }
        }, "fc-beacon");
        beaconThread.setDaemon(true);
        beaconThread.start();
    }

    public void updateBeacon(String json) { if (json != null) beaconJson = json; }

    public synchronized void stopBeacon() {
        // Clearing the flag ends the loop even when the interrupt arrives outside the sleep.
        beaconOn = false;
        if (beaconThread != null) beaconThread.interrupt();
        beaconThread = null;
    }

    /** Client: listen for hosts until stopped; callback gets (host, json). */
    public synchronized void startListen(Listener l) {
        if (listenOn) return;
        listenOn = true;
        listenThread = new Thread(() -> {
            DatagramSocket s = null;
            try {
                // Created unbound because address reuse must be set before bind to take effect.
                s = new DatagramSocket(null);
                s.setReuseAddress(true);
                s.setBroadcast(true);
                s.bind(new InetSocketAddress(PORT));
                // The timeout makes receive return every second, so the loop regularly rechecks
                // whether it was stopped or replaced.
                s.setSoTimeout(1000);
                // The socket is published for stopListen only while this thread is still the
                // registered listener.
                synchronized (Discovery.this) { if (listenThread == Thread.currentThread()) listenSocket = s; }
                // Datagrams longer than 4096 bytes are cut to the buffer length by receive.
                byte[] buf = new byte[4096];
                // Ends both on stopListen and when a newer startListen has installed another
                // thread.
                while (listenOn && listenThread == Thread.currentThread()) {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    try { s.receive(p); } catch (SocketTimeoutException e) { continue; }
                    String msg = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
                    // The callback runs on this listening thread. Because hosts repeat their
                    // beacon, the same host is reported again about every second.
                    if (msg.startsWith(MAGIC) && p.getAddress() != null)
                        l.onFound(p.getAddress().getHostAddress(), msg.substring(MAGIC.length()));
                }
            } catch (Exception ignored) {
            } finally {
                // Only the thread that is still registered clears the flag and reference, so an
                // old thread finishing late cannot mark a newer listener as stopped.
                synchronized (Discovery.this) {
                    if (listenThread == Thread.currentThread()) { listenOn = false; listenThread = null; }
                    if (listenSocket == s) listenSocket = null;
                }
                if (s != null) s.close();
            }
        }, "fc-discovery");
        listenThread.setDaemon(true);
        listenThread.start();
    }

    public synchronized void stopListen() {
        listenOn = false;
        if (listenSocket != null) listenSocket.close(); // unblocks receive()
        // Clearing the reference makes a listener that is between receives leave its loop, and
        // lets startListen begin a new thread straight away.
        listenThread = null;
    }

    private static List<InetAddress> broadcastAddresses() {
        List<InetAddress> out = new ArrayList<>();
        try {
            // The limited broadcast address always comes first. Per-interface broadcast addresses
            // follow, without duplicates.
            out.add(InetAddress.getByName("255.255.255.255"));
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) continue;
                for (InterfaceAddress ia : ni.getInterfaceAddresses()) {
                    // getBroadcast is null for IPv6 addresses and for interfaces without
                    // broadcast.
                    InetAddress b = ia.getBroadcast();
                    if (b != null && !out.contains(b)) out.add(b);
                }
            }
        } catch (Exception ignored) {}
        // An error during enumeration keeps whatever addresses were gathered before it.
        return out;
    }
}
