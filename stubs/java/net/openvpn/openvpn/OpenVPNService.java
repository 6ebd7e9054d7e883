// Stand-in for the OpenVPN engine's service (net.openvpn.openvpn), not an OpenVPN: it holds the
// app's BugServer and UDPTunnel, keeps the profile store (the .ovpn files in the app's files dir)
// and, on CONNECT, opens a TCP connection to the profile's "remote HOST PORT", sends a line and
// reports CONNECTED once a reply comes back. A profile with a "management-external-key" line
// needs an external PKI alias. Only the members the app calls are here.
package net.openvpn.openvpn;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.IBinder;

import com.pelrovik.boltnetvpn.BugServer;
import com.pelrovik.boltnetvpn.SocketProtector;
import com.pelrovik.boltnetvpn.UDPTunnel;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Unlike an OpenVPN client, which negotiates a TLS-protected tunnel with the remote and sets up
 * the VPN interface, connect here only dials the first "remote HOST PORT" line of NAME.ovpn in
 * getFilesDir(), writes HELLO and counts any single reply line as CONNECTED. It sets up nothing
 * through VpnService.Builder and carries no traffic. Each CONNECT runs connect on a thread of its
 * own, which first closes any earlier connection. Every event goes to the attached receivers and
 * is kept for get_last_event.
 */
public class OpenVPNService extends VpnService implements SocketProtector {
    private static final Pattern REMOTE = Pattern.compile("(?m)^remote\\s+(\\S+)\\s+(\\d+)");
    private static final Pattern EXTERNAL_KEY = Pattern.compile("(?m)^management-external-key\\b");

    public interface EventReceiver {
        void event(EventMsg eventMsg);

        void log(LogMsg logMsg);

        PendingIntent get_configure_intent(int disconnectRequestCode);
    }

    public static class EventMsg {
        public final String name;
        public final String info;

        EventMsg(String name, String info) {
            this.name = name;
            this.info = info;
        }
    }

    public static class LogMsg {
        public String line;
    }

    public static class Profile {
        private final String name;
        private final boolean externalKey;

        Profile(String name, boolean externalKey) {
            this.name = name;
            this.externalKey = externalKey;
        }

        public String get_name() {
            return name;
        }

        public boolean need_external_pki_alias() {
            return externalKey;
        }
    }

    public static class ProfileList extends ArrayList<Profile> {
        public Profile get_profile_by_name(String name) {
            for (Profile profile : this) {
                if (profile.get_name().equals(name)) return profile;
            }
            return null;
        }
    }

    public static class MergedProfile {
    }

    public static class ConnectionStats {
    }

    public class LocalBinder extends Binder {
        public OpenVPNService getService() {
            return OpenVPNService.this;
        }

        public BugServer bugServer() {
            return bugServer;
        }

        public UDPTunnel udpTunnel() {
            return udpTunnel;
        }
    }

    public ProxyList proxy_list = new ProxyList();
    private final IBinder binder = new LocalBinder();
    private final List<EventReceiver> clients = new CopyOnWriteArrayList<>();
    private BugServer bugServer;
    private UDPTunnel udpTunnel;
    private volatile Socket connection;
    private EventMsg lastEvent;

    @Override
    public void onCreate() {
        super.onCreate();
        bugServer = new BugServer(this);
        udpTunnel = new UDPTunnel(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ("net.openvpn.openvpn.CONNECT".equals(intent.getAction())) {
            String name = intent.getStringExtra("net.openvpn.openvpn.PROFILE");
            new Thread(() -> connect(name)).start();
        } else if ("net.openvpn.openvpn.DISCONNECT".equals(intent.getAction())) {
            close();
            if (intent.getBooleanExtra("net.openvpn.openvpn.STOP", false)) stopSelf();
        }
        return START_NOT_STICKY;
    }

    private void connect(String name) {
        close();
        send("CONNECTING", name);
        try {
            Matcher remote = REMOTE.matcher(new String(Files.readAllBytes(profileFile(name).toPath()), StandardCharsets.UTF_8));
            if (!remote.find()) throw new IOException("no remote in profile " + name);
            Socket socket = new Socket(remote.group(1), Integer.parseInt(remote.group(2)));
            socket.setSoTimeout(30000);
            connection = socket;
            socket.getOutputStream().write("HELLO\n".getBytes(StandardCharsets.UTF_8));
            String reply = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
            if (reply == null) throw new IOException("connection closed by remote");
            send("CONNECTED", remote.group(1) + ":" + remote.group(2));
        } catch (Exception e) {
            close();
            send("TRANSPORT_ERROR", String.valueOf(e.getMessage()));
        }
    }

    private void close() {
        Socket socket = connection;
        connection = null;
        if (socket == null) return;
        try {
            socket.close();
        } catch (IOException ignored) {
        }
        send("DISCONNECTED", "");
    }

    private void send(String name, String info) {
        lastEvent = new EventMsg(name, info);
        for (EventReceiver client : clients) client.event(lastEvent);
    }

    private File profileFile(String name) {
        return new File(getFilesDir(), name + ".ovpn");
    }

    public void client_attach(EventReceiver receiver) {
        if (!clients.contains(receiver)) clients.add(receiver);
    }

    public void client_detach(EventReceiver receiver) {
        clients.remove(receiver);
    }

    public boolean is_active() {
        return connection != null;
    }

    public ProfileList get_profile_list() throws IOException {
        ProfileList list = new ProfileList();
        File[] files = getFilesDir().listFiles((dir, file) -> file.endsWith(".ovpn"));
        if (files == null) throw new IOException("profile store unreadable");
        for (File file : files) {
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            list.add(new Profile(file.getName().substring(0, file.getName().length() - 5), EXTERNAL_KEY.matcher(text).find()));
        }
        return list;
    }

    public Profile get_current_profile() throws IOException {
        ProfileList list = get_profile_list();
        return list.isEmpty() ? null : list.get(0);
    }

    public void start_notification() {
    }

    public static long max_profile_size() {
        return 256 * 1024;
    }

    public MergedProfile merge_parse_profile(String base, String profile) {
        return null;
    }

    public ClientAPI_LLVector stat_values_full() {
        return null;
    }

    public ConnectionStats get_connection_stats() {
        return null;
    }

    public long get_tunnel_bytes_per_cpu_second() {
        return 0;
    }

    public EventMsg get_last_event() {
        return lastEvent;
    }

    public EventMsg get_last_event_prof_manage() {
        return null;
    }

    public ArrayDeque<LogMsg> log_history() {
        return new ArrayDeque<>();
    }

    public void jellyBeanHackPurge() {
    }

    public void gen_proxy_context_expired_event() {
    }

    public void gen_ui_reset_event(boolean enableSignout, EventReceiver receiver) {
    }

    public static Date get_app_expire() {
        return null;
    }

    public static String get_openvpn_core_platform() {
        return "stand-in";
    }
}
