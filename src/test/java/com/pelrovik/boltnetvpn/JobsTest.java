/*
 * Drives MainActivity end to end under Robolectric, the way a user would. A one-time setup starts
 * two local payload remotes, one plain and one TLS, and an UpdateServer that serves server and
 * tweak JSON from a temp dir. start() points HTTPS at that server, installs the host
 * OpenVPNService, builds the activity and waits for the update dialog to close. Tests tap rows and
 * the connect button, pumping the main looper and calling Host.deliver between steps, and poll the
 * status text for state names. The last tests call helper classes directly, without the button.
 */
package com.pelrovik.boltnetvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.pelrovik.boltnetvpn.host.Host;
import com.pelrovik.boltnetvpn.host.PayloadRemote;
import com.pelrovik.boltnetvpn.host.ShadowVpnBuilder;
import com.pelrovik.boltnetvpn.host.UpdateServer;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.openvpn.openvpn.OpenVPNService;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

/** One test for each thing the app does, through MainActivity as the program joins the classes. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * Also passed to the route check, which demands that this host's /32 be left out of the tunnel
     * routes.
     */
    static final String UDP_SERVER = "45.90.28.10";
    /**
     * Created once for the class and shared by all its tests. Their recorded heads pile up across
     * tests, so assertions read the last entry.
     */
    static PayloadRemote plain;
    static PayloadRemote tls;
    static File data;
    static UpdateServer api;
    private OpenVPNService service;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * List order is part of the contract, because tests tap by position. Servers are 0 ovpn, 1 udp
     * with a port range, 2 udp with empty auth, 3 vless, 4 vmess and 5 ovpn-epki. Tweaks are 0
     * mode 2 plain, 1 mode 4 TLS and 2 a closed port.
     */
    @BeforeClass
    public static void servers() throws Exception {
        plain = new PayloadRemote(false, 101, 0);
        tls = new PayloadRemote(true, 101, 0);
        data = Files.createTempDirectory("update").toFile();
        String vmess = Base64.encodeToString("{\"add\":\"fr1.vpn.example\",\"port\":443,\"id\":\"b831381d-6324-4d53-ad4f-8cda48b30811\",\"net\":\"ws\"}".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        write("servers.json", "[" + server("ovpn", "{\"type\":\"openvpn\",\"ovpn\":\"client\\nremote de1.vpn.example 1194\\n\",\"username\":\"u\",\"password\":\"p\"}")
                + "," + server("udp", "{\"type\":\"udp\",\"server\":\"" + UDP_SERVER + ":20000-50000\",\"auth_str\":\"demo\"}")
                + "," + server("udp-noauth", "{\"type\":\"udp\",\"server\":\"" + UDP_SERVER + ":20000\",\"auth_str\":\"\"}")
                + "," + server("vless", "{\"type\":\"v2ray\",\"link\":\"vless://b831381d-6324-4d53-ad4f-8cda48b30811@uk1.vpn.example:443?type=ws&security=tls#uk\"}")
                + "," + server("vmess", "{\"type\":\"v2ray\",\"link\":\"vmess://" + vmess + "\"}")
                + "," + server("ovpn-epki", "{\"type\":\"openvpn\",\"ovpn\":\"client\\nmanagement-external-key\\nremote de1.vpn.example 1194\\n\"}") + "]");
        // Tweak keys match TunnelConfig field names, because MainActivity copies them onto those
        // fields by reflection.
        write("tweaks.json", "[" + server("mode2", "{\"connection_mode\":2,\"host\":\"127.0.0.1\",\"port\":" + plain.port() + ",\"payload\":\"GET / HTTP/1.1[crlf]Host: [host][crlf][crlf]\"}")
                + "," + server("mode4-ws", "{\"connection_mode\":4,\"host\":\"127.0.0.1\",\"port\":" + tls.port() + ",\"sni\":\"\",\"sni_payload\":\"GET /ws HTTP/1.1[crlf]Host: [host][crlf][ws][crlf][crlf]\"}")
                + "," + server("closed", "{\"connection_mode\":2,\"host\":\"127.0.0.1\",\"port\":1}") + "]");
        api = new UpdateServer(new File(data, "servers.json"), new File(data, "tweaks.json"), 0);
    }

    /**
     * Title and config are pasted in raw, so config must already be valid JSON and title must
     * contain no quote.
     */
    private static String server(String title, String config) {
        return "{\"title\":\"" + title + "\",\"subtitle\":\"s\",\"config\":" + config + "}";
    }

    private static void write(String name, String content) throws IOException {
        Files.write(new File(data, name).toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Sets JVM-wide proxy properties, so every later HTTPS request in the process, including those
     * in other tests, goes to this server's proxy port.
     */
    static void useApi(UpdateServer server) {
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.proxyPort()));
    }

    /**
     * Polls up to 300 times, 50 ms apart, so for about 15 seconds. It idles the main looper each
     * round so posted UI work runs, then fails with the final check if the condition never held.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * useApi comes first so the update check started in onCreate already goes to the local server.
     */
    private void start() throws Exception {
        useApi(api);
        service = Host.install();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        Host.deliver(service);
        // The progress dialog closes in either update callback, so this waits for the update check
        // to finish.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @After
    public void stop() {
        // controller stays null in tests that never call start. destroy runs onDestroy, which
        // unbinds the helper and removes the listeners.
        if (controller != null) controller.destroy();
    }

    private RecyclerView list(int id) {
        return activity.findViewById(id);
    }

    /**
     * Scrolling first and idling the looper lays out the row, because
     * findViewHolderForAdapterPosition returns null for rows not laid out.
     */
    private void tap(int listId, int position) {
        list(listId).scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        list(listId).findViewHolderForAdapterPosition(position).itemView.findViewById(ViewIds.rowView).performClick();
    }

    private void press() {
        activity.findViewById(R.id.connect).performClick();
        Host.deliver(service);
    }

    private String status() {
        return ((TextView) activity.findViewById(R.id.status)).getText().toString();
    }

    /**
     * Host.deliver is called on every poll as well as after each press.
     */
    private void waitForStatus(String state) throws InterruptedException {
        waitFor(() -> {
            Host.deliver(service);
            return state.equals(status());
        });
    }

    @Test
    public void startListsStoredServersAndTweaks() throws Exception {
        // The stored versions and a one-server blob are written before start. The test expects
        // that single stored entry to be what the list shows after the update check.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("KEY_SERVER_VERSION", "2000000000").putString("KEY_TWEAK_VERSION", "2000000000")
                .putString("KEY_SERVER_RESOURCE_BLOB", "[" + server("stored", "{\"type\":\"udp\"}") + "]")
                .putString("KEY_TWEAK_RESOURCE_BLOB", "[]").apply();
        start();
        assertEquals(1, list(R.id.servers).getAdapter().getItemCount());
        tap(R.id.servers, 0);
        // Tapping a row puts its title in the status line.
        assertEquals("stored", status());
        assertEquals(0, list(R.id.tweaks).getAdapter().getItemCount());
    }

    @Test
    public void updateFetchesListsBehindProgressDialog() throws Exception {
        start();
        // Six servers and three tweaks, matching the files written in servers().
        assertEquals(6, list(R.id.servers).getAdapter().getItemCount());
        assertEquals(3, list(R.id.tweaks).getAdapter().getItemCount());
        // The latest dialog is still the dismissed progress dialog, so its message can be read.
        TextView message = ShadowDialog.getLatestDialog().findViewById(ViewIds.progressMessageView);
        assertEquals(activity.getString(R.string.updating), message.getText().toString());
    }

    @Test
    public void openVpnConnectsThroughPayloadProxyInModes2And4() throws Exception {
        start();
        tap(R.id.servers, 0);
        // Tweaks 0 and 1 cover mode 2 against the plain remote and mode 4 against the TLS remote.
        for (int tweak = 0; tweak < 2; tweak++) {
            tap(R.id.tweaks, tweak);
            press();
            waitForStatus("CONNECTED");
            press();
            waitForStatus("DISCONNECTED");
        }
        // The [crlf] and [host] placeholders must be expanded, with host taken from the tweak.
        assertTrue(plain.heads.get(plain.heads.size() - 1).startsWith("GET / HTTP/1.1\r\nHost: 127.0.0.1\r\n"));
        assertTrue(tls.heads.get(tls.heads.size() - 1).contains("Upgrade: websocket"));

        // Pressing connect on server 5 brings up an AlertDialog, and the test answers it with the
        // negative button before expecting CONNECTED.
        tap(R.id.servers, 5);
        press();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitForStatus("CONNECTED");
        press();
        waitForStatus("DISCONNECTED");
    }

    @Test
    public void udpTunnelRoutesAroundReservedRangesAndServer() throws Exception {
        start();
        // Reset so only routes from this connection are checked.
        ShadowVpnBuilder.reset();
        tap(R.id.servers, 1);
        press();
        waitForStatus("CONNECTED");
        RulesTest.assertRoutesLeaveOut(ShadowVpnBuilder.routes, RulesTest.RESERVED, UDP_SERVER + "/32");
        // The notification channel must exist and not be disabled while the tunnel runs.
        assertNotEquals(NotificationManager.IMPORTANCE_NONE, service.getSystemService(NotificationManager.class).getNotificationChannel("11011").getImportance());
        waitFor(ShadowVpnBuilder::interfaceHeld);
        press();
        waitForStatus("DISCONNECTED");
        // The VPN interface must be let go after the disconnect, not just the status changed.
        waitFor(() -> !ShadowVpnBuilder.interfaceHeld());
    }

    @Test
    public void udpTunnelStartsAfterConsent() throws Exception {
        start();
        // A non-null prepare intent means consent is needed. The activity starts it for a result,
        // and RESULT_OK lets the tunnel go on.
        ShadowVpnService.setPrepareResult(new Intent("android.net.VpnService"));
        tap(R.id.servers, 1);
        press();
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null);
        waitForStatus("CONNECTED");
        press();
        waitForStatus("DISCONNECTED");
    }

    @Test
    public void udpTunnelEndsInAuthenticationFailedOnAuthError() throws Exception {
        start();
        // CopyOnWriteArrayList, because tunnel states may be added from another thread while the
        // test thread reads them.
        List<UDPTunnelStatus.TunnelState> states = new CopyOnWriteArrayList<>();
        UDPTunnelStatus.TunnelStateListener listener = new UDPTunnelStatus.TunnelStateListener() {
            public void onByteTransferred(long txBytes, long rxBytes) {
            }

            public void onStateChanged(UDPTunnelStatus.TunnelState state) {
                states.add(state);
            }
        };
        UDPTunnelStatus.addTunnelStateListener(listener);
        // Server 2 has an empty auth_str, and the run must pass through AUTHENTICATION_FAILED and
        // end DISCONNECTED.
        tap(R.id.servers, 2);
        press();
        waitForStatus("DISCONNECTED");
        UDPTunnelStatus.rmvTunnelStateListener(listener);
        assertTrue(states.toString(), states.contains(UDPTunnelStatus.TunnelState.AUTHENTICATION_FAILED));
    }

    @Test
    public void v2rayConnectsFromVlessAndVmessLinks() throws Exception {
        start();
        // Servers 3 and 4 are the vless and the vmess links.
        for (int server = 3; server < 5; server++) {
            ShadowVpnBuilder.reset();
            tap(R.id.servers, server);
            press();
            waitForStatus("CONNECTED");
            // The app's own package must be the first disallowed app, so its traffic stays outside
            // the tunnel.
            assertEquals(activity.getPackageName(), ShadowVpnBuilder.disallowedApps.get(0));
            press();
            waitForStatus("DISCONNECTED");
        }
    }

    @Test
    public void buttonDisconnectsAndOffersConnectAgain() throws Exception {
        start();
        tap(R.id.servers, 0);
        tap(R.id.tweaks, 0);
        press();
        // The label switches right after the press, before CONNECTED arrives.
        assertEquals(activity.getString(R.string.disconnect), ((TextView) activity.findViewById(R.id.connect)).getText().toString());
        waitForStatus("CONNECTED");
        press();
        waitForStatus("DISCONNECTED");
        assertEquals(activity.getString(R.string.connect), ((TextView) activity.findViewById(R.id.connect)).getText().toString());
        assertFalse(service.is_active());
    }

    @Test
    public void statusShowsOpenVpnErrorEvent() throws Exception {
        start();
        tap(R.id.servers, 0);
        // Tweak 2 targets loopback port 1, where nothing listens, so OpenVPN reports a
        // TRANSPORT_ERROR event.
        tap(R.id.tweaks, 2);
        press();
        waitForStatus("TRANSPORT_ERROR");
    }

    @Test
    public void infoDialogsListItemsFromJson() throws Exception {
        start();
        // Each item is [title, [lines]]. Lines are shown as "-x\n\n-y", and an empty list hides
        // the content view.
        String json = "[[\"Rules\",[\"x\",\"y\"]],[\"Empty\",[]]]";
        InfoDialog.newInstance(activity).setTitle("Info").setPositiveButton("OK", null).build(json).show();
        LinearLayout items = ShadowDialog.getLatestDialog().findViewById(R.id.view_holder);
        assertEquals(2, items.getChildCount());
        TextView content = items.getChildAt(0).findViewById(R.id.content);
        assertEquals("-x\n\n-y", content.getText().toString());
        assertEquals(View.GONE, items.getChildAt(1).findViewById(R.id.content).getVisibility());

        DialogHolder.Builder builder = DialogHolder.createBuilder(activity);
        builder.setTitle("Other").setFirstButton("OK", null).setSecondButton("No", null);
        builder.setJsonContent(json).showWithButtonColors();
        LinearLayout other = ShadowDialog.getLatestDialog().findViewById(ViewIds.containerView);
        assertEquals("Rules", ((TextView) other.getChildAt(0).findViewById(ViewIds.itemTitleView)).getText().toString());
        assertEquals("-x\n\n-y", ((TextView) other.getChildAt(0).findViewById(ViewIds.itemDetailView)).getText().toString());
    }

    /**
     * The hex key gives 16 bytes for AES and the IV string gives 16 bytes. NoPadding needs a whole
     * number of blocks, and the plaintext is exactly 32 bytes. Both decrypt helpers must return
     * it, and both MD5 helpers must give the well-known digests of "abc" and "a".
     */
    @Test
    public void aesDecryptAndMd5() throws Exception {
        String key = "000102030405060708090a0b0c0d0e0f";
        String iv = "0123456789abcdef";
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(CryptoUtils.hexToBytes(key), "AES"), new IvParameterSpec(iv.getBytes()));
        String blob = Base64.encodeToString(cipher.doFinal("thirty-two bytes of server list!".getBytes()), Base64.DEFAULT);
        assertEquals("thirty-two bytes of server list!", CryptoUtils.decryptAes(blob, key, iv));
        assertEquals("thirty-two bytes of server list!", Encryption.aesDecrypt(blob, key, iv));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", CryptoUtils.md5("abc"));
        assertEquals("0cc175b9c0f1b6a831c399e269772661", Encryption.md5("a"));
    }

    /**
     * Calls ResourceUpdater, LocalProxyServer and BoltTunnel directly instead of going through the
     * button.
     */
    @Test
    public void otherVersionsWorkWhenCalled() throws Exception {
        start();
        boolean[] updated = new boolean[1];
        new ResourceUpdater(activity, new ResourceUpdater.UpdateListener() {
            public void onCompleted(boolean hasUpdate) {
                updated[0] = true;
            }

            public void onError() {
            }
        }).beginUpdate();
        waitFor(() -> updated[0]);

        LocalProxyServer proxy = new LocalProxyServer(service);
        ProxyConfig config = new ProxyConfig();
        config.connectionMode = 2;
        config.host = "127.0.0.1";
        config.port = plain.port();
        proxy.setConfig(config);
        proxy.startServer(0);
        // In mode 2 the proxy passes bytes to the plain remote and back, so the five bytes must
        // return unchanged.
        try (Socket client = new Socket("127.0.0.1", proxy.getLocalPort())) {
            client.getOutputStream().write("ping\n".getBytes());
            byte[] echo = new byte[5];
            new java.io.DataInputStream(client.getInputStream()).readFully(echo);
            assertEquals("ping\n", new String(echo));
        }
        proxy.stop();

        BoltTunnel bolt = new BoltTunnel(service);
        bolt.setAuthString("demo");
        bolt.start();
        // BoltTunnel reports through VpnStatusManager, so the test waits on its static state.
        waitFor(() -> VpnStatusManager.state == VpnStatusManager.ConnectionState.CONNECTED);
        waitFor(ShadowVpnBuilder::interfaceHeld);
        bolt.stop();
        waitFor(() -> VpnStatusManager.state == VpnStatusManager.ConnectionState.DISCONNECTED);
    }
}
