/*
 * Runs an external tunnel core as a child process inside an Android VPN service. Once the core
 * reports it is connected, it builds a VPN interface and hands it to Tun2Socks, pointed at the
 * core's local SOCKS listener. start() first stops any earlier run; then a worker thread writes
 * the JSON config to a temp file, launches the core and relaunches it five seconds after each exit
 * until a stop is requested. A reader thread scans the core's stdout: a line ending in "Connected"
 * builds the interface, and a line containing "auth error" ends the loop. The worker, the reader
 * callbacks and stop() share stopRequested, process and tunInterface, and the worker's finally
 * block tears everything down.
 */
package com.pelrovik.boltnetvpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import androidx.core.app.NotificationCompat;

import com.welnelin.headertun.Tun2Socks;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import net.openvpn.openvpn.OpenVPNService;

import org.json.JSONException;
import org.json.JSONObject;

public class BoltTunnel {

    private final OpenVPNService service;
    /**
     * Static, so every instance shares it; the connected handler appends the server host, and
     * addRoutesToBuilder deduplicates and re-sorts it in place, so its contents and order change
     * from one connection to the next.
     */
    private static final ArrayList<IpAddress> reservedRanges = new ArrayList<>();
    private Thread workerThread = null;
    private JSONObject config;
    private ParcelFileDescriptor tunInterface;
    /**
     * Child process for the current attempt; replaced on each pass of the worker loop and
     * destroyed by stop() or by the output callbacks.
     */
    private Process process;
    /**
     * Ends the worker's relaunch loop when set; written by stop() and by the output callbacks, and
     * reset by the worker both when it begins and in its finally block.
     */
    private boolean stopRequested;

    // Reserved / special-purpose IPv4 ranges that are kept out of the tunnel.
    static {
        reservedRanges.add(new IpAddress("0.0.0.0").withPrefixLength(8));
        reservedRanges.add(new IpAddress("10.0.0.0").withPrefixLength(8));
        reservedRanges.add(new IpAddress("100.64.0.0").withPrefixLength(10));
        reservedRanges.add(new IpAddress("127.0.0.0").withPrefixLength(8));
        reservedRanges.add(new IpAddress("169.254.0.0").withPrefixLength(16));
        reservedRanges.add(new IpAddress("172.16.0.0").withPrefixLength(12));
        reservedRanges.add(new IpAddress("192.0.0.0").withPrefixLength(24));
        reservedRanges.add(new IpAddress("192.0.2.0").withPrefixLength(24));
        reservedRanges.add(new IpAddress("192.88.99.0").withPrefixLength(24));
        reservedRanges.add(new IpAddress("192.168.0.0").withPrefixLength(16));
        reservedRanges.add(new IpAddress("198.18.0.0").withPrefixLength(15));
        reservedRanges.add(new IpAddress("198.51.100.0").withPrefixLength(24));
        reservedRanges.add(new IpAddress("203.0.113.0").withPrefixLength(24));
        reservedRanges.add(new IpAddress("224.0.0.0").withPrefixLength(4));
        reservedRanges.add(new IpAddress("240.0.0.0").withPrefixLength(4));
        reservedRanges.add(new IpAddress("255.255.255.255").withPrefixLength(32));
    }

    public BoltTunnel(OpenVPNService service) {
        this.service = service;
        String json = "{\n" +
                "  \"server\": \"203.0.113.10:20000-50000\",\n" +
                "  \"obfs\": \"YOUR_OBFS_PASSWORD\",\n" +
                "  \"auth_str\": \"YOUR_AUTH_STRING\",\n" +
                "  \"up_mbps\": 1,\n" +
                "  \"down_mbps\": 1,\n" +
                "  \"retry\": 3,\n" +
                "  \"retry_interval\": 1,\n" +
                "   \"socks5\": {\n" +
                "        \"listen\": \"127.0.0.1:11011\"\n" +
                "    },\n" +
                "  \"http\": {\n" +
                "      \"listen\": \"127.0.0.1:8989\"\n" +
                "  },\n" +
                "  \"insecure\": false,\n" +
                "  \"ca\": \"\",\n" +
                "  \"recv_window_conn\": 196608,\n" +
                "  \"recv_window\": 196608\n" +
                "}";
        try {
            config = new JSONObject(json);
        } catch (Exception ignored) {
        }
    }

    /**
     * Sets the flag before destroying the process, so when destroy() makes the worker's waitFor()
     * return the loop does not relaunch the core. The interrupt also cuts short a pending
     * five-second retry sleep. start() calls this before every run, so process and workerThread
     * may still be null here.
     */
    public void stop() {
        stopRequested = true;
        try {
            if (process != null) {
                process.destroy();
            }
        } finally {
            // In finally so the tunnel is torn down even if destroy() throws.
            stopTun();
            process = null;
            if (workerThread != null) {
                workerThread.interrupt();
                try {
                    // Blocks until the worker's finally block has run, so a following start() does
                    // not overlap the old worker's cleanup and its DISCONNECTED report.
                    workerThread.join();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Recreates the channel on every call and promotes the service to foreground under the same
     * notification ID, so each call replaces the previous status notification. isFixed turns on
     * the chronometer, which counts up from the setWhen time; it is passed as true only for the
     * connected state.
     */
    private void showNotification(String title, String message, boolean isFixed) {
        Intent intent = new Intent(service, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent pendingIntent;
        // From Android 12 (S) a PendingIntent must declare its mutability, so FLAG_MUTABLE is used
        // there; older versions take FLAG_UPDATE_CURRENT.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                 pendingIntent = PendingIntent.getActivity(service, 0, intent, PendingIntent.FLAG_MUTABLE);
        } else {
                pendingIntent = PendingIntent.getActivity(service, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }


        NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);


        // The channel ID must match the one given to the builder and to setChannelId below.
        NotificationChannel notificationChannel = new NotificationChannel("11011", service.getText(R.string.notification_channel_name), NotificationManager.IMPORTANCE_LOW);

        notificationChannel.setShowBadge(true);
        notificationManager.createNotificationChannel(notificationChannel);


        Bitmap icon = BitmapFactory.decodeResource(service.getResources(), R.drawable.notification_icon);
        Notification notification = new NotificationCompat.Builder(service, "11011")
                .setLargeIcon(icon)
                .setSmallIcon(R.drawable.notification_icon)
                .setTicker(message)
                .setWhen(System.currentTimeMillis())
                .setUsesChronometer(isFixed)
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setChannelId("11011")
                .setColor(service.getResources().getColor(R.color.colorSecondary))
                .build();
        service.startForeground(48998, notification);

    }


    /**
     * The core ships as a native library in nativeLibraryDir; its permission bits are changed only
     * when the file exists but is not executable. The file is returned even if it is missing, in
     * which case exec() in the worker throws and the run ends through its catch and finally.
     */
    private File resolveCoreBinary() {
        File file = new File(service.getApplicationInfo().nativeLibraryDir, "libhysteria.so");
        if (file.exists() && !file.canExecute()) {
            file.setReadable(true);
            file.setExecutable(true);
            file.setWritable(true);
            file.setWritable(true, true);
        }

        return file;
    }

    /**
     * Close failures are ignored, including the case where tunInterface was never established and
     * is still null, and Tun2Socks.Stop() runs either way. The connected handler calls this before
     * building a new interface so a reconnect does not leave the old one open.
     */
    private void stopTun() {
        try {
            tunInterface.close();
        } catch (Exception ignored) {
        } finally {
            Tun2Socks.Stop();
        }
    }

    /**
     * Takes effect on the next start(), because the config is written to disk only when the
     * worker thread begins.
     */
    public void setAuthString(String password) throws JSONException {
        config.put("auth_str", password);
    }

    /**
     * stop() runs first and joins any earlier worker, so that worker has finished before a new one
     * is created.
     */
    public void start() {
        stop();

        service.start_notification();
        workerThread = new Thread(new Runnable() {
            @Override
            public void run() {

                // Cleared here because the stop() call at the top of start() left it set.
                stopRequested = false;

                File configFile = null;
                try {


                    // A new temp file in the cache dir for each worker run, reused by every
                    // relaunch in the loop below; overwrite mode (false) truncates it, and the
                    // finally block deletes it.
                    configFile = File.createTempFile("config", ".json", service.getCacheDir());
                    try (FileOutputStream fileOutputStream = new FileOutputStream(configFile.getCanonicalPath(), false)) {
                        fileOutputStream.write(config.toString().getBytes());
                        fileOutputStream.flush();
                    }

                    // Each pass is one connection attempt: launch the core, let the reader thread
                    // react to its output, block until the core exits, then wait five seconds
                    // before relaunching. An auth error sets the flag before destroying the
                    // process, so the loop ends with no retry.
                    while (!stopRequested) {


                        showNotification("Boltnet", "UDP Tunnel: Connecting", false);
                        VpnStatusManager.setState(VpnStatusManager.ConnectionState.CONNECTING);

                        // The config path is passed with -c; only stdout is read, by the reader
                        // created below.
                        process = Runtime.getRuntime().exec(resolveCoreBinary().getCanonicalPath() + " -c " + configFile.getCanonicalPath());
                        new OutputLineReader(process.getInputStream(), new LineCallback() {
                            @Override
                            public void onLine(String line) {
                                // Runs on the reader thread each time such a line appears,
                                // rebuilding the interface after closing any earlier one.
                                if (line.endsWith("Connected")) {


                                    stopTun();
                                    VpnService.Builder builder = service.new Builder();
                                    builder.addAddress("10.11.12.13", 32);
                                    builder.addDnsServer("8.8.8.8");
                                    builder.addDnsServer("8.8.4.4");
                                    // The server's host is added as a single reserved address so
                                    // that addRoutesToBuilder leaves it out of the routed space.
                                    // It is appended on every connect; the repeats are collapsed
                                    // by the deduplication in addRoutesToBuilder.
                                    reservedRanges.add(new IpAddress(config.optString("server").split(":")[0]));
                                    addRoutesToBuilder(builder);
                                    // establish() returns null when the app is not prepared as the
                                    // active VPN; the check below turns that into an exception
                                    // that ends the loop.
                                    tunInterface = builder.establish();
                                    try {
                                        if (tunInterface == null) throw new IOException("VPN interface not established");
                                        // Tun2Socks is started on its own thread, keeping it off
                                        // the reader thread, which has to keep draining the core's
                                        // output.
                                        new Thread(() -> startTun()).start();
                                        showNotification("Boltnet", "UDP Tunnel: Connected", true);
                                        VpnStatusManager.setState(VpnStatusManager.ConnectionState.CONNECTED);

                                    } catch (Exception e) {
                                        // The flag is set before destroy() so that the worker does
                                        // not relaunch after waitFor() returns.
                                        stopRequested = true;
                                        process.destroy();
                                    }

                                }
                                // Checked independently of the Connected branch above.
                                if (line.contains("auth error")) {

                                    VpnStatusManager.setState(VpnStatusManager.ConnectionState.AUTHENTICATION_FAILED);

                                    stopRequested = true;
                                    process.destroy();
                                }

                            }

                            private void startTun() {

                                Tun2Socks.Start(tunInterface, 1500, "10.11.12.14", "255.255.255.0", "127.0.0.1:11011", "127.0.0.1:7300", false);

                            }

                        }).start();
                        // Returns when the core exits, either on its own or through destroy(); an
                        // interrupt from stop() throws InterruptedException here, which leaves the
                        // loop through the catch.
                        process.waitFor();
                        if (!stopRequested) {
                            Thread.sleep(5000);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace(new PrintStream(System.out));
                } finally {
                    // Runs on every exit path, including a failed exec or an interrupt: tears down
                    // the tunnel, resets the flag, deletes the config file, leaves foreground and
                    // reports DISCONNECTED.
                    stopTun();
                    stopRequested = false;
                    if (configFile != null) {
                        try {

                            configFile.delete();
                        } catch (Exception ignored) {
                        }
                    }
                    service.stopForeground(true);
                    VpnStatusManager.setState(VpnStatusManager.ConnectionState.DISCONNECTED);

                }
            }


        });
        workerThread.start();

    }

    // Adds a route for every IPv4 gap between the reserved ranges (including the server address).
    private static void addRoutesToBuilder(VpnService.Builder builder) {

        // Duplicates are removed through IpAddress equality; this is where the server address,
        // added again on every connect, collapses to one entry.
        HashSet<IpAddress> hashSet = new HashSet<>(reservedRanges);

        reservedRanges.clear();

        reservedRanges.addAll(hashSet);


        IpAddress.sortAddresses(reservedRanges);

        // The walk assumes the lowest entry after sorting is a range with a highest address; the
        // first gap starts right after it.
        IpAddress lastUnrestricted = reservedRanges.get(0).getHighestAddress().next();


        Iterator<IpAddress> it = reservedRanges.iterator();
        while (it.hasNext()) {
            IpAddress reserved = it.next();
            if (lastUnrestricted.getValue() < reserved.getValue()) {
                IpAddress from = new IpAddress(lastUnrestricted.getValue());
                IpAddress to = new IpAddress(reserved.getValue() - 1);

                // cidrBlocks yields strings of the form address/prefix, which are split into the
                // two arguments addRoute needs.
                for (String route : Ipv4Ranges.cidrBlocks(from.toString(), to.toString())) {
                    String[] routeParts = route.split("/");

                    builder.addRoute(routeParts[0], Integer.parseInt(routeParts[1]));
                }


                // A null getHighestAddress() is treated as a single address, and the cursor moves to
                // the address after it.
                if (reserved.getHighestAddress() != null) {
                    lastUnrestricted = reserved.getHighestAddress().next();
                } else {
                    lastUnrestricted = reserved.next();
                }
            } else if (reserved.getHighestAddress() != null) {

                lastUnrestricted = reserved.getHighestAddress().next();
            }
        }

    }

    /**
     * Called on the reader thread once per stdout line, with the line terminator already stripped
     * by readLine().
     */
    private interface LineCallback {
        void onLine(String line);
    }

    /**
     * Drains a stream on its own thread until end of stream, which for a process's stdout comes
     * when the process exits. A read error ends the loop silently, and the reader is closed in
     * either case.
     */
    private static class OutputLineReader {
        private final BufferedReader reader;
        private final LineCallback listener;

        public OutputLineReader(InputStream inputStream, LineCallback listener) {
            this.reader = new BufferedReader(new InputStreamReader(inputStream));
            this.listener = listener;
        }

        private void readLoop() {


            try {

                String line;

                while ((line = reader.readLine()) != null) {
                    listener.onLine(line);
                }
            } catch (Exception ignored) {
            }
            try {

                reader.close();
            } catch (IOException e) {

            }

        }

        public void start() {
            new Thread(this::readLoop).start();

        }
    }
}
