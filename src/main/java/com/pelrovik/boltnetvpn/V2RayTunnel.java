/*
 * Brings up a VPN interface on the hosting OpenVPNService and sends its traffic into a V2Ray core.
 * start creates the core controller and builds a tun interface routing IPv4 outside
 * PRIVATE_RANGES, with this app excluded. It then starts Tun2Socks on that interface and runs the
 * core loop with the stored config. stop ends the core, closes the tun, removes the foreground
 * notification and reports DISCONNECTED. Progress goes to VpnStatusManager and to one foreground
 * notification that each status replaces.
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
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.welnelin.headertun.Tun2Socks;

import java.util.ArrayList;
import java.util.HashSet;

import libv2ray.CoreCallbackHandler;
import libv2ray.CoreController;
import libv2ray.Libv2ray;

import net.openvpn.openvpn.OpenVPNService;

public class V2RayTunnel {
    public final OpenVPNService service;
    public ParcelFileDescriptor tunInterface;
    /**
     * Passed unchanged to startLoop, so set it through setConfig before start.
     */
    public String config = "";

    /**
     * Null until start runs; isRunning and stop catch the resulting exception, so both work
     * earlier.
     */
    public CoreController coreController;

    /**
     * Address blocks kept out of the tunnel routes; addRoutesExcludingPrivate rewrites and
     * reorders this shared list in place.
     */
    public static final ArrayList<IpAddress> PRIVATE_RANGES;

    static {
        PRIVATE_RANGES = new ArrayList<>();
        PRIVATE_RANGES.add(new IpAddress("0.0.0.0").withPrefixLength(8));
        PRIVATE_RANGES.add(new IpAddress("10.0.0.0").withPrefixLength(8));
        PRIVATE_RANGES.add(new IpAddress("100.64.0.0").withPrefixLength(10));
        PRIVATE_RANGES.add(new IpAddress("127.0.0.0").withPrefixLength(8));
        PRIVATE_RANGES.add(new IpAddress("169.254.0.0").withPrefixLength(16));
        PRIVATE_RANGES.add(new IpAddress("172.16.0.0").withPrefixLength(12));
        PRIVATE_RANGES.add(new IpAddress("192.0.0.0").withPrefixLength(24));
        PRIVATE_RANGES.add(new IpAddress("192.0.2.0").withPrefixLength(24));
        PRIVATE_RANGES.add(new IpAddress("192.88.99.0").withPrefixLength(24));
        PRIVATE_RANGES.add(new IpAddress("192.168.0.0").withPrefixLength(16));
        PRIVATE_RANGES.add(new IpAddress("198.18.0.0").withPrefixLength(15));
        PRIVATE_RANGES.add(new IpAddress("198.51.100.0").withPrefixLength(24));
        PRIVATE_RANGES.add(new IpAddress("203.0.113.0").withPrefixLength(24));
        PRIVATE_RANGES.add(new IpAddress("224.0.0.0").withPrefixLength(4));
        PRIVATE_RANGES.add(new IpAddress("240.0.0.0").withPrefixLength(4));
        PRIVATE_RANGES.add(new IpAddress("255.255.255.255").withPrefixLength(32));
    }

    public V2RayTunnel(final OpenVPNService service) {
        this.service = service;
    }

    public boolean isRunning() {
        try {
            return coreController.getIsRunning();
        } catch (Exception e) {
            return false;
        }
    }

    public void setConfig(String config) {
        this.config = config;
    }

    /**
     * A failing stopLoop is ignored; the finally always closes the tun, drops the foreground
     * notification and reports DISCONNECTED.
     */
    public void stop() {
        try {
            coreController.stopLoop();
        } catch (Exception e) {
            // ignore
        } finally {
            stopTunnel();
            service.stopForeground(true);
            VpnStatusManager.setState(VpnStatusManager.ConnectionState.DISCONNECTED);
        }
    }

    public final void showNotification(String title, String msg, boolean ongoing) {
        Intent notifIntent = new Intent(service, MainActivity.class);
        notifIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent pendingIntent;
        // Android 12 and later require an explicit mutability flag on a PendingIntent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(
                    service,
                    0,
                    notifIntent,
                    PendingIntent.FLAG_MUTABLE
            );
        } else {
            pendingIntent = PendingIntent.getActivity(
                    service,
                    0,
                    notifIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT
            );
        }

        // Creating a channel that already exists keeps it and only updates its name, so this can
        // run on every status change.
        String CHANNEL_ID = "11011";
        NotificationManager notificationManager =
                (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID, service.getText(R.string.notification_channel_name),
                NotificationManager.IMPORTANCE_LOW
        );
        channel.setShowBadge(true);
        notificationManager.createNotificationChannel(channel);

        Bitmap bm = BitmapFactory.decodeResource(service.getResources(), R.drawable.notification_icon);

        NotificationCompat.Builder b = new NotificationCompat.Builder(service, CHANNEL_ID);
        Notification status = b.setLargeIcon(bm)
                .setSmallIcon(R.drawable.notification_icon)
                .setTicker(msg)
                .setWhen(System.currentTimeMillis())
                .setUsesChronometer(ongoing)
                .setContentTitle(title)
                .setContentText(msg)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setChannelId(CHANNEL_ID)
                .setColor(service.getResources().getColor(R.color.colorSecondary))
                .build();

        // The same notification id each call, so each status replaces the previous notification
        // instead of adding another.
        service.startForeground(48998, status);
    }

    /**
     * Runs on its own thread from start and needs tunInterface already established; MTU 1500 and
     * the local endpoints are fixed here.
     */
    public final void startTun2Socks() {
        Tun2Socks.Start(
                tunInterface,
                1500,
                "10.11.12.14",
                "255.255.255.0",
                "127.0.0.1:10808",
                "127.0.0.1:7300",
                true
        );
    }

    /**
     * Stop runs even when close throws or tunInterface is still null.
     */
    public final void stopTunnel() {
        try {
            tunInterface.close();
        } catch (Exception ignored) {
        } finally {
            Tun2Socks.Stop();
        }
    }

    public static void addRoutesExcludingPrivate(VpnService.Builder builder) {
        // The HashSet round trip drops duplicates by IpAddress equality before sorting.
        HashSet<IpAddress> s = new HashSet<>(PRIVATE_RANGES);
        PRIVATE_RANGES.clear();
        PRIVATE_RANGES.addAll(s);

        IpAddress.sortAddresses(PRIVATE_RANGES);
        // Starts just past the lowest range; that range then fails the gap test below and only
        // moves currentNext.
        IpAddress currentNext = PRIVATE_RANGES.get(0).getHighestAddress().next();

        for (IpAddress ip : PRIVATE_RANGES) {
            // A gap exists only when this range starts above currentNext; otherwise currentNext
            // just moves to the end of this range.
            if (currentNext.getValue() < ip.getValue()) {
                IpAddress fAddr = new IpAddress(currentNext.getValue());
                IpAddress lAddr = new IpAddress(ip.getValue() - 1);

                for (String cidr : Ipv4Ranges.cidrBlocks(fAddr.toString(), lAddr.toString())) {
                    String[] parts = cidr.split("/");
                    String address = parts[0];
                    int prefixLength = Integer.parseInt(parts[1]);
                    builder.addRoute(address, prefixLength);
                }

                currentNext = ip.getHighestAddress() != null ? ip.getHighestAddress().next() : ip.next();
            } else if (ip.getHighestAddress() != null) {
                currentNext = ip.getHighestAddress().next();
            }
        }
    }

    public void start() {
        service.start_notification();
        showNotification("Boltnet", "V2ray Core: Connecting", false);

        VpnStatusManager.setState(VpnStatusManager.ConnectionState.CONNECTING);

        coreController = Libv2ray.newCoreController(new CoreCallbackHandler() {
            @Override
            public long startup() {
                return 0;
            }

            @Override
            public long shutdown() {
                return 0;
            }

            @Override
            public long onEmitStatus(long l, String s) {
                Log.d("V2Ray-Core", "Status[" + l + "]: " + s);
                // Status code 0 switches the notification to Connected with a running chronometer.
                if (l == 0) {
                    showNotification("Boltnet", "V2ray Core: Connected", true);
                }
                return 0;
            }
        });

        try {
            // Clears any tun left over from an earlier run before building a new one.
            stopTunnel();
            VpnService.Builder builder = service.new Builder();
            builder.addAddress("10.11.12.13", 32);
            // Excluding this app keeps its own network traffic off the tunnel.
            builder.addDisallowedApplication(service.getPackageName());
            addRoutesExcludingPrivate(builder);
            // establish returns null when the VPN permission has not been granted.
            tunInterface = builder.establish();
            try {
                // Only a failure to start the thread lands here; errors inside startTun2Socks
                // occur on the new thread.
                new Thread(this::startTun2Socks).start();
            } catch (Exception e) {
                stop();
            }
            // CONNECTED is reported only after startLoop returns without throwing; any exception
            // here leads to stop.
            coreController.startLoop(config);
            showNotification("Boltnet", "V2ray Core: Connected", false);
            VpnStatusManager.setState(VpnStatusManager.ConnectionState.CONNECTED);
        } catch (Exception e) {
            stop();
        }
    }
}
