/*
 * Gives the page's JavaScript a small native API: save files in a private directory, short
 * vibration, closing the activity, and LAN co-op through a HubServer and a Discovery instance it
 * owns. Save files are accepted only under a whitelisted name and are written to a temporary file
 * that is synced and then renamed into place. Discovery results arrive on a listener thread and
 * are forwarded to the page by posting a script call to the WebView. A multicast lock is held
 * while discovery listens, and shutdown stops discovery, the beacon and the hub together.
 */
package com.belvavo.game;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

/** Exposed to the page via JavascriptInterface — files, vibration, exit, co-op hub. */
public class GameBridge {
    private final Activity activity;
    private final WebView web;
    private final File saveDir;
    private final HubServer hub = new HubServer();
    private final Discovery discovery = new Discovery();
    private WifiManager.MulticastLock multicastLock;

    GameBridge(Activity activity, WebView web) {
        this.activity = activity;
        this.web = web;
        // The directory is created once here. The mkdirs result is ignored, so a failure only
        // shows later as failing writes.
        this.saveDir = new File(activity.getFilesDir(), "saves");
        //noinspection ResultOfMethodCallIgnored
        saveDir.mkdirs();
    }

    private static boolean safeName(String name) {
        // Only 1 to 80 letters, digits, underscores, dots or hyphens pass, and '..' is refused, so
        // no accepted name contains a path separator. For example 'slot_1.json' passes, while
        // 'a/b' and 'x..y' fail.
        return name != null && name.matches("[A-Za-z0-9_.\\-]{1,80}") && !name.contains("..");
    }

    @JavascriptInterface
    public boolean saveFile(String name, String content) {
        if (!safeName(name) || content == null) return false;
        // Writing to name.tmp first leaves the previous save intact if the write is cut short.
        // sync pushes the bytes to storage before the rename.
        File tmp = new File(saveDir, name + ".tmp");
        File dst = new File(saveDir, name);
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
            out.getFD().sync();
        } catch (Exception e) {
            return false;
        }
        // If the first rename fails, for example because the destination exists, the old file is
        // deleted and the rename is retried. False means a step failed and the .tmp file stays
        // behind, where listFiles hides it.
        return tmp.renameTo(dst) || ((!dst.exists() || dst.delete()) && tmp.renameTo(dst));
    }

    @JavascriptInterface
    public String loadFile(String name) {
        if (!safeName(name)) return null;
        File f = new File(saveDir, name);
        if (!f.exists()) return null;
        try (InputStream in = new FileInputStream(f)) {
            // Presized from the file length with a floor of 64 bytes. The loop still copies until
            // the end of the stream.
            ByteArrayOutputStream buf = new ByteArrayOutputStream((int) Math.max(64, f.length()));
            byte[] chunk = new byte[16384];
            int n;
            while ((n = in.read(chunk)) > 0) buf.write(chunk, 0, n);
            return new String(buf.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // A read error returns null, the same result as a missing file.
            return null;
        }
    }

    @JavascriptInterface
    public String listFiles() {
        JSONArray arr = new JSONArray();
        String[] names = saveDir.list();
        // Leftover .tmp files are left out. The result is a JSON array string, empty when the
        // directory cannot be listed.
        if (names != null)
            for (String n : names)
                if (!n.endsWith(".tmp")) arr.put(n);
        return arr.toString();
    }

    @JavascriptInterface
    public boolean deleteFile(String name) {
        if (!safeName(name)) return false;
        return new File(saveDir, name).delete();
    }

    @JavascriptInterface
    public void vibrate(int ms) {
        try {
            Vibrator v = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
            if (v == null || !v.hasVibrator()) return;
            // Clamps the duration to 5–300 ms. For example, 1000 becomes 300 and 0 becomes 5.
            int d = Math.max(5, Math.min(ms, 300));
            // VibrationEffect exists from Android O onward; older versions use the plain
            // millisecond overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                v.vibrate(VibrationEffect.createOneShot(d, VibrationEffect.DEFAULT_AMPLITUDE));
            else
                v.vibrate(d);
        } catch (Exception ignored) {}
    }

    @JavascriptInterface
    public void exitApp() {
        // JavascriptInterface calls arrive on a WebView background thread, but finish has to run
        // on the UI thread.
        activity.runOnUiThread(activity::finish);
    }

    // --- Co-op hub + discovery (LAN) ---

    @JavascriptInterface
    public boolean startServer(int port) {
        // Also returns true when the hub is already running; it returns false only when binding
        // the port fails.
        return hub.start(port);
    }

    @JavascriptInterface
    public void stopServer() {
        hub.stop();
    }

    @JavascriptInterface
    public void startBeacon(String json) {
        discovery.startBeacon(json);
    }

    @JavascriptInterface
    public void updateBeacon(String json) {
        discovery.updateBeacon(json);
    }

    @JavascriptInterface
    public void stopBeacon() {
        discovery.stopBeacon();
    }

    @JavascriptInterface
    public void startDiscovery() {
        try {
            WifiManager wm = (WifiManager) activity.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            // The lock is created once and is not reference-counted, so repeated calls do not
            // stack acquisitions and one release frees it. Holding it lets Wi-Fi deliver broadcast
            // packets to the listener.
            if (wm != null && multicastLock == null) {
                multicastLock = wm.createMulticastLock("belvavo");
                multicastLock.setReferenceCounted(false);
                multicastLock.acquire();
            }
        } catch (Exception ignored) {}
        // The callback runs on the discovery thread, so the script call is posted to the WebView,
        // whose evaluateJavascript must run on the UI thread.
        discovery.startListen((host, json) -> web.post(() -> {
            // quote turns the host and the beacon JSON into JavaScript string literals, so beacon
            // text is passed as data rather than spliced in as code. The guard skips the call when
            // no page handler exists.
            String js = "window.FC && FC.Net && FC.Net.onDiscovered("
                    + JSONObject.quote(host) + "," + JSONObject.quote(json) + ")";
            web.evaluateJavascript(js, null);
        }));
    }

    @JavascriptInterface
    public void stopDiscovery() {
        discovery.stopListen();
        try {
            if (multicastLock != null && multicastLock.isHeld()) multicastLock.release();
        } catch (Exception ignored) {}
        // Cleared after release so the next startDiscovery creates and acquires a fresh lock.
        multicastLock = null;
    }

    @JavascriptInterface
    public String getLocalIp() {
        String best = "";
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) continue;
                // Prefer WiFi/hotspot interfaces (wlan*/ap*/swlan*); otherwise keep the
                // first site-local IPv4 address found.
                String name = ni.getName() == null ? "" : ni.getName();
                for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                    if (!(a instanceof Inet4Address) || a.isLoopbackAddress()) continue;
                    String addr = a.getHostAddress();
                    // The first IPv4 address on such an interface returns at once, even after a
                    // site-local fallback was already kept. Note that any name starting with 'ap'
                    // matches.
                    if (name.startsWith("wlan") || name.startsWith("ap") || name.startsWith("swlan"))
                        return addr;
                    if (best.isEmpty() && a.isSiteLocalAddress()) best = addr;
                }
            }
        } catch (Exception ignored) {}
        // An empty string means no usable IPv4 address was found.
        return best;
    }

    /**
     * Stops everything this bridge starts; stopDiscovery also releases the multicast lock. Each
     * step is a no-op when its part is not running.
     */
    void shutdown() {
        stopDiscovery();
        discovery.stopBeacon();
        hub.stop();
    }
}
