/*
 * Runs the libhysteria.so binary from the app's native library directory against a JSON config
 * written to a cache temp file, restarting it five seconds after each exit until cancelled. A
 * reader thread scans its output: a line ending in "Connected" establishes the VPN interface,
 * routed around reserved ranges and the server host, and starts Tun2Socks, while "auth error" ends
 * the loop. Progress goes to UDPTunnelStatus and a foreground notification. The config file is
 * written once per start, so setServer and setAuthStr belong before start; abort kills the
 * process, releases the interface and joins the runner.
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
import android.os.Build;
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

import net.openvpn.openvpn.OpenVPNService;

import org.json.JSONObject;

public class UDPTunnel {


    /**
     * Shared by every instance and thread. The connect callback appends the server host, and
     * excludePrivateRoutes deduplicates and re-sorts the list in place, both under a lock on the
     * list itself.
     */
    private static final ArrayList<IPV4Address> ROUTE_EXCLUDE_LIST = new ArrayList<>();

    static {
        // reserved address ranges that must not be routed through the tunnel
        ROUTE_EXCLUDE_LIST.add(new IPV4Address("0.0.0.0").setSubnetMask(8));
        ROUTE_EXCLUDE_LIST.add(new IPV4Address("10.0.0.0").setSubnetMask(8));
        ROUTE_EXCLUDE_LIST.add(new IPV4Address("100.64.0.0").setSubnetMask(10));
        ROUTE_EXCLUDE_LIST.add(new IPV4Address("127.0.0.0").setSubnetMask(8));
        ROUTE_EXCLUDE_LIST.add(new IPV4Address("169.254.0.0").setSubnetMask(16));
        ROUTE_EXCLUDE_LIST.add(new IPV4Address("172.16.0.0").setSubnetMask(12));
        ROUTE_EXCLUDE_LIST.add(new IPV4Address("192.0.0.0").setSubnetMask(24));
        ROUTE_EXCLUDE_LIST.add(new IPV4Address("192.0.2.0").setSubnetMask(24));
        ROUTE_EXCLUDE_LIST.add(new IPV4Address("192.88.99.0").setSubnetMask(24));
        ROUTE_EXCLUDE_LIST.add(new IPV4Address("192.168.0.0").setSubnetMask(16));
        ROUTE_EXCLUDE_LIST.add(new IPV4Address("198.18.0.0").setSubnetMask(15));
        ROUTE_EXCLUDE_LIST.add(new IPV4Address("198.51.100.0").setSubnetMask(24));
        ROUTE_EXCLUDE_LIST.add(new IPV4Address("203.0.113.0").setSubnetMask(24));
        ROUTE_EXCLUDE_LIST.add(new IPV4Address("224.0.0.0").setSubnetMask(4));
        ROUTE_EXCLUDE_LIST.add(new IPV4Address("240.0.0.0").setSubnetMask(4));
        ROUTE_EXCLUDE_LIST.add(new IPV4Address("255.255.255.255").setSubnetMask(32));
    }

    public static final String AUTH_STR = "AUTH_STR";
    /**
     * Looked up in the native library directory by binary().
     */
    private static final String BIN_NAME = "libhysteria.so";
    private final OpenVPNService mService;
    /**
     * Process of the current loop pass; destroyed by abort, by an auth error or by a failed
     * interface setup.
     */
    private Process process;
    private Thread runnerThread;
    /**
     * Interface of the current connection; closed by releaseResources before each reconnect and on
     * teardown.
     */
    private ParcelFileDescriptor parcelFD;
    private JSONObject jsonConfig;

    public UDPTunnel(OpenVPNService openVPNService) {
        this.mService = openVPNService;
        try {
            this.jsonConfig = new JSONObject("{\n" +
                    "  \"server\": \"203.0.113.10:20000-50000\",\n" +
                    "  \"obfs\": \"OBFS_PASSWORD\",\n" +
                    "  \"auth_str\": \"AUTH_STRING\",\n" +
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
                    "}");
        } catch (Exception ignore) {

        }
    }

    /**
     * Reaches the binary only at the next start, because the config file is written when the
     * runner thread begins.
     */
    public void setServer(String value) throws Exception {
        this.jsonConfig.put("server", value);
    }

    public void setAuthStr(String value) throws Exception {
        this.jsonConfig.put("auth_str", value);
    }

    /**
     * Stops the restart loop: set by abort, by an auth error and by a failed interface setup, and
     * checked after each process exit.
     */
    private boolean cancelled;

    /**
     * Any previous run is torn down first, so its process is destroyed and its runner joined
     * before a new runner begins.
     */
    public void start() {
        abort();
        mService.start_notification();
        runnerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Reset here because the abort() that start just called left it true.
                cancelled = false;
                File tempConfigFile = null;
                try {
                    // A fresh config file per run; the finally block deletes it.
                    tempConfigFile = File.createTempFile("config", ".json", mService.getCacheDir());
                    try (FileOutputStream fileOutputStream = new FileOutputStream(tempConfigFile.getCanonicalPath(), false)) {
                        fileOutputStream.write(jsonConfig.toString().getBytes());
                        fileOutputStream.flush();
                    }


                    while (!cancelled) {
                        alert("Boltnet", "UDP Tunnel: Connecting", false);
                        UDPTunnelStatus.updateState(UDPTunnelStatus.TunnelState.CONNECTING);

                        // Runtime.exec(String) splits the command on whitespace, so the binary
                        // gets -c and the config path as separate arguments.
                        process = Runtime.getRuntime().exec(binary().getCanonicalPath() + " -c " + tempConfigFile.getCanonicalPath());
                        // Lines arrive on the streamer's own thread, so this callback runs while
                        // the runner blocks in waitFor.
                        new LineStreamer(process.getInputStream(), new LineListener() {
                            @Override
                            public void onReadLine(String line) {
                                if (line.endsWith("Connected")) {
                                    // Each restart of the binary can report Connected again, so
                                    // the interface and Tun2Socks from an earlier connect are
                                    // dropped before a new interface is built.
                                    releaseResources();
                                    VpnService.Builder builder = mService.new Builder();
                                    builder.addAddress("10.11.12.13", 32);
                                    builder.addDnsServer("8.8.8.8");
                                    builder.addDnsServer("8.8.4.4");
                                    IPV4Address server = new IPV4Address(jsonConfig.optString("server").split(":")[0]);
                                    // The server host is excluded alongside the reserved ranges so
                                    // the binary's own traffic to it leaves over the normal
                                    // network instead of looping back into the interface.
                                    synchronized (ROUTE_EXCLUDE_LIST) {
                                        ROUTE_EXCLUDE_LIST.add(server);
                                        excludePrivateRoutes(builder);
                                        // only this connect's server leaves; a reserved range equal to it stays
                                        ROUTE_EXCLUDE_LIST.removeIf(address -> address == server);
                                    }

                                    // establish returns null when the app is not prepared or its
                                    // VPN permission was revoked. That case cancels the loop and
                                    // destroys the process, so waitFor returns and the runner
                                    // ends.
                                    parcelFD = builder.establish();
                                    try {
                                        if (parcelFD == null) throw new IOException("VPN interface not established");
                                        new Thread(() -> Tun2Socks.Start(parcelFD, 1500, "10.11.12.14", "255.255.255.0", "127.0.0.1:11011", "127.0.0.1:7300", false)).start();
                                        // The chronometer flag makes the notification show elapsed
                                        // time from this moment.
                                        alert("Boltnet", "UDP Tunnel: Connected", true);
                                        UDPTunnelStatus.updateState(UDPTunnelStatus.TunnelState.CONNECTED);
                                    } catch (Exception ex) {
                                        cancelled = true;
                                        process.destroy();
                                    }
                                }
                                // Cancelling before destroying the process means the loop exits
                                // right after waitFor instead of sleeping and restarting.
                                if (line.contains("auth error")) {
                                    UDPTunnelStatus.updateState(UDPTunnelStatus.TunnelState.AUTHENTICATION_FAILED);
                                    cancelled = true;
                                    process.destroy();
                                }
                            }
                        }).start();
                        // Blocks until the binary exits. An interrupt from abort makes waitFor or
                        // the sleep throw, which leaves the loop through the catch and finally.
                        process.waitFor();
                        if (!cancelled) {
                            Thread.sleep(5000);
                        }
                    }


                } catch (Exception ex) {
                    ex.printStackTrace(new PrintStream(System.out));
                } finally {
                    // Runs however the loop ends. It releases the interface and Tun2Socks, clears
                    // cancelled for a later start, deletes the config, removes the foreground
                    // notification and publishes DISCONNECTED.
                    releaseResources();
                    cancelled = false;
                    if (tempConfigFile != null) {
                        try {
                            tempConfigFile.delete();
                        } catch (Exception ignore) {
                        }
                    }
                    UDPTunnel.this.mService.stopForeground(true);
                    UDPTunnelStatus.updateState(UDPTunnelStatus.TunnelState.DISCONNECTED);
                }
            }
        });
        runnerThread.start();
    }

    /**
     * Works before any start: a null process and a null runner are skipped, and releaseResources
     * ignores a missing interface. The join waits until the runner's finally block has finished,
     * so DISCONNECTED is already published when abort returns.
     */
    public void abort() {
        this.cancelled = true;
        try {
            if (process != null) {
                process.destroy();
            }
        } finally {
            releaseResources();
            process = null;

            if (runnerThread != null) {
                runnerThread.interrupt();
                try {
                    runnerThread.join();
                } catch (Exception ignore) {
                }
            }
        }
    }

    /**
     * Called from the runner, the reader thread and abort. Any close failure, including a null
     * parcelFD before the first connect, is ignored, and Tun2Socks.Stop runs regardless.
     */
    private void releaseResources() {
        try {
            parcelFD.close();
        } catch (Exception ignored) {

        } finally {
            Tun2Socks.Stop();
        }
    }

    /**
     * Pumps a stream line by line to a listener on a thread of its own.
     */
    private static class LineStreamer {
        final BufferedReader bufferedReader;
        final LineListener readLine;


        public LineStreamer(InputStream inputStream, LineListener lineListener) {
            bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            this.readLine = lineListener;
        }


        /**
         * Reading ends at end of stream or on any exception, including one thrown by the listener,
         * after which no further lines are delivered. The reader is closed either way.
         */
        public void start() {
            new Thread(() -> {
                try {
                    while (true) {
                        String line = bufferedReader.readLine();
                        if (line == null) {
                            // end of stream: the process has exited
                            break;
                        }
                        readLine.onReadLine(line);
                    }
                } catch (Exception ignore) {
                } finally {
                    try {
                        bufferedReader.close();
                    } catch (IOException ignore) {
                    }
                }
            }).start();


        }

    }

    public interface LineListener {
        void onReadLine(String line);
    }

    /**
     * Returns the path whether or not the file exists; a missing file makes exec throw
     * IOException, ending the run through the catch and finally. A file that exists but is not
     * executable has its permissions widened, and the setters' results are not checked.
     */
    private File binary() {
        File bin = new File(mService.getApplicationInfo().nativeLibraryDir, BIN_NAME);

        if (bin.exists()) {
            if (!bin.canExecute()) {
                bin.setReadable(true);
                bin.setExecutable(true);
                bin.setWritable(true);
                bin.setWritable(true, true);
            }
        }
        return bin;
    }


    /**
     * Adds a route for each gap before the last exclusion range by walking the ranges in ascending
     * order, so traffic is tunnelled except to those ranges.
     */
    private static void excludePrivateRoutes(VpnService.Builder builder) {
        //ensure all exclude routes are unique
        HashSet<IPV4Address> uniques = new HashSet<>(ROUTE_EXCLUDE_LIST);
        ROUTE_EXCLUDE_LIST.clear();
        ROUTE_EXCLUDE_LIST.addAll(uniques);
        //bring all exclude routes in order
        IPV4Address.sortList(ROUTE_EXCLUDE_LIST);
        // currentNext is one past the highest address covered so far. It starts just after the
        // first range, which the loop then skips because that range's start is not above
        // currentNext.
        IPV4Address max = ROUTE_EXCLUDE_LIST.get(0).getHighestAddress();
        IPV4Address currentNext = max.next();
        for (IPV4Address ipv4Address : ROUTE_EXCLUDE_LIST) {
            // A range starting at or below currentNext overlaps or abuts the covered area, so no
            // gap lies before it.
            if (currentNext.getValue() >= ipv4Address.getValue()) {
                // Entries such as the bare server host may have no highest address, and in this
                // branch currentNext then stays put.
                if (ipv4Address.getHighestAddress() != null) {
                    currentNext = ipv4Address.getHighestAddress().next();
                }
                continue;
            }
            IPV4Address start = new IPV4Address(currentNext.getValue());
            IPV4Address endHosts = new IPV4Address(ipv4Address.getValue() - 1);
            for (String cidr : Ipv4Ranges.cidrBlocks(start.toString(), endHosts.toString())) {
                // Each block has the form "address/prefix", and the prefix becomes the route
                // length.
                String parts[] = cidr.split("/");
                builder.addRoute(parts[0], Integer.parseInt(parts[1]));
            }
            if (ipv4Address.getHighestAddress() != null) {
                currentNext = ipv4Address.getHighestAddress().next();
            } else {
                // A bare host covers only itself, so the next free address is the one above it.
                currentNext = ipv4Address.next();
            }
        }
    }

    /**
     * Builds the status notification and puts the service in the foreground with it. Every call
     * reuses id 48998, so it replaces the previous notification, and the runner's
     * stopForeground(true) removes it.
     */
    private void alert(String title, String msg, boolean chrono) {
        Intent notificationIntent = new Intent(this.mService, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent intent;
        // From API 31 a PendingIntent must state its mutability, hence FLAG_MUTABLE there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            intent = PendingIntent.getActivity(mService, 0, notificationIntent, PendingIntent.FLAG_MUTABLE);
        } else {
            intent = PendingIntent.getActivity(mService, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        NotificationManager notificationManager = (NotificationManager) mService.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = null;
        // Notification channels exist from API 26, and there the notification below must name the
        // registered channel 11011.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = mService.getText(R.string.app_name);
            channel = new NotificationChannel("11011", name,
                    NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(true);
            notificationManager.createNotificationChannel(channel);
        }
        Bitmap iconBitmap = BitmapFactory.decodeResource(mService.getResources(), R.mipmap.ic_launcher);
        Notification notification =
                new NotificationCompat.Builder(mService, "11011")
                        .setLargeIcon(iconBitmap)
                        .setSmallIcon(R.mipmap.ic_launcher)//small icon mandatory
                        .setTicker(msg)
                        .setWhen(System.currentTimeMillis())
                        .setUsesChronometer(chrono)
                        .setContentTitle(title)
                        .setContentText(msg)
                        .setContentIntent(intent)
                        .setOngoing(true)
                        .setChannelId("11011")
                        .setColor(mService.getResources().getColor(R.color.colorPrimary))
                        .build();
        this.mService.startForeground(48998, notification);

    }

}
