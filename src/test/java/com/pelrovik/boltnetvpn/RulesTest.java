/*
 * Unit tests for the rules beneath the jobs: version comparison, update failure, route lists, CIDR
 * splitting, v2ray link parsing, proxy modes, listener removal and dialog parsing.
 * assertRoutesLeaveOut is shared with JobsTest. through() and assertEchoes put a BugServer between
 * a socket and a PayloadRemote and demand a byte-exact echo.
 */
package com.pelrovik.boltnetvpn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;
import android.widget.LinearLayout;

import com.pelrovik.boltnetvpn.host.PayloadRemote;
import com.pelrovik.boltnetvpn.host.ShadowVpnBuilder;
import com.pelrovik.boltnetvpn.host.UpdateServer;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import net.openvpn.openvpn.OpenVPNService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The rules, branches and error paths that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Address ranges that no tunnel route may cover, used by both test classes.
     */
    static final String[] RESERVED = {"0.0.0.0/8", "10.0.0.0/8", "100.64.0.0/10", "127.0.0.0/8", "169.254.0.0/16",
            "172.16.0.0/12", "192.0.0.0/24", "192.0.2.0/24", "192.88.99.0/24", "192.168.0.0/16", "198.18.0.0/15",
            "198.51.100.0/24", "203.0.113.0/24", "224.0.0.0/4", "240.0.0.0/4", "255.255.255.255/32"};

    private static long[] range(String cidr) {
        String[] parts = cidr.split("/");
        long start = Ipv4Ranges.ipToLong(parts[0]);
        return new long[]{start, start + (1L << (32 - Integer.parseInt(parts[1]))) - 1};
    }

    /** The routes overlap none of the left-out ranges and cover every other address. */
    static void assertRoutesLeaveOut(List<String> routes, String[] reserved, String... more) {
        List<long[]> out = new ArrayList<>();
        for (String cidr : reserved) out.add(range(cidr));
        for (String cidr : more) out.add(range(cidr));
        out.sort((a, b) -> Long.compare(a[0], b[0]));
        long leftOut = 0;
        // Starting at -1 makes the first range count from its own start.
        long end = -1;
        for (long[] r : out) {
            // Only the part past the furthest end so far is added. For example, a /16 inside a
            // counted /8 adds nothing.
            if (r[1] > end) leftOut += r[1] - Math.max(r[0], end + 1) + 1;
            end = Math.max(end, r[1]);
        }
        long routed = 0;
        for (String route : routes) {
            long[] r = range(route);
            // Two inclusive ranges overlap when each starts no later than the other ends.
            for (long[] o : out) assertFalse(route + " covers " + Ipv4Ranges.longToIp(o[0]), r[0] <= o[1] && o[0] <= r[1]);
            routed += r[1] - r[0] + 1;
        }
        assertEquals((1L << 32) - leftOut, routed);
    }

    @Test
    public void versionComparison() {
        // Segments compare as numbers, so "1.10" is above "1.9". The remaining expectations,
        // including the thrown NumberFormatException, pin each comparer's handling of non-numeric
        // and missing segments.
        assertEquals(1, UpdateChecker.compareVersions("1.10", "1.9"));
        assertEquals(0, UpdateChecker.compareVersions("1.2.beta", "1.2.0"));
        assertEquals(-1, UpdateChecker.compareVersions("1.2", "1.2.1"));
        assertEquals(1, UpdateChecker.compareVersions("2", "1.9.9"));
        assertEquals(-1, ResourceUpdater.compare("1.2.OF", "1.10"));
        assertEquals(0, ResourceUpdater.compare("1.0", "1"));
        assertEquals(1, ResourceUpdater.compare("1.0.1", "1"));
        assertThrows(NumberFormatException.class, () -> UpdateChecker.compareVersions("1.x", "1.0"));
    }

    @Test
    public void updateReplyWithoutServersFailsAndStoresNothing() throws Exception {
        File data = Files.createTempDirectory("update").toFile();
        Files.write(new File(data, "tweaks.json").toPath(), "[]".getBytes());
        try (UpdateServer api = new UpdateServer(new File(data, "servers.json"), new File(data, "tweaks.json"), 0)) {
            JobsTest.useApi(api);
            Context context = RuntimeEnvironment.getApplication();
            int[] result = {0};
            new UpdateChecker(context, null, new UpdateChecker.UpdateListener() {
                public void onUpdateChecked(boolean updated) {
                    result[0] = 1;
                }

                public void onUpdateFailed() {
                    result[0] = -1;
                }
            }).checkForUpdates();
            JobsTest.waitFor(() -> result[0] != 0);
            assertEquals(-1, result[0]);
            assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getAll().isEmpty());
        }
    }

    @Test
    public void ipAddressRouteWalkLeavesReservedRangesOut() {
        // ShadowVpnBuilder records the routes that the route walk adds to this builder.
        OpenVPNService service = Robolectric.buildService(OpenVPNService.class).create().get();
        ShadowVpnBuilder.reset();
        V2RayTunnel.addRoutesExcludingPrivate(service.new Builder());
        assertRoutesLeaveOut(ShadowVpnBuilder.routes, RESERVED);
        assertTrue(ShadowVpnBuilder.routes.contains("1.0.0.0/8"));
    }

    @Test
    public void cidrBlocksOfUnalignedRange() {
        assertEquals(Arrays.asList("10.0.0.1/32", "10.0.0.2/31", "10.0.0.4/31", "10.0.0.6/32"), Ipv4Ranges.cidrBlocks("10.0.0.1", "10.0.0.6"));
        assertEquals(Arrays.asList("11.0.0.0/8", "12.0.0.0/6", "16.0.0.0/4"), Ipv4Ranges.cidrBlocks("11.0.0.0", "31.255.255.255"));
    }

    @Test
    public void v2rayLinks() throws Exception {
        // The surrounding spaces are trimmed, "websocket" maps to ws and TLS is accepted in
        // capitals. The path is percent-decoded, and alpn splits on commas into 2 entries. The
        // inbound listens on 10808.
        JSONObject vless = V2rayConfigs.parseLink(" vless://id-1@host.example:8443?type=websocket&security=TLS&path=%2Fray&alpn=h2,%20http/1.1#n ");
        JSONObject outbound = vless.getJSONArray("outbounds").getJSONObject(0);
        JSONObject vnext = outbound.getJSONObject("settings").getJSONArray("vnext").getJSONObject(0);
        assertEquals("vless", outbound.getString("protocol"));
        assertEquals("host.example", vnext.getString("address"));
        assertEquals(8443, vnext.getInt("port"));
        assertEquals("none", vnext.getJSONArray("users").getJSONObject(0).getString("encryption"));
        JSONObject stream = outbound.getJSONObject("streamSettings");
        assertEquals("ws", stream.getString("network"));
        assertEquals("/ray", stream.getJSONObject("wsSettings").getString("path"));
        assertEquals("host.example", stream.getJSONObject("tlsSettings").getString("serverName"));
        assertEquals(2, stream.getJSONObject("tlsSettings").getJSONArray("alpn").length());
        assertEquals(10808, vless.getJSONArray("inbounds").getJSONObject(0).getInt("port"));
        JSONObject reality = V2rayConfigs.parseLink("vless://id-1@host.example:443?security=reality&sni=www.example&fp=chrome&pbk=KEY&sid=ab")
                .getJSONArray("outbounds").getJSONObject(0).getJSONObject("streamSettings").getJSONObject("realitySettings");
        assertEquals("KEY", reality.getString("publicKey"));
        assertEquals("ab", reality.getString("shortId"));
        assertEquals("www.example", reality.getString("serverName"));

        // The vmess JSON is encoded without padding. It uses a string port, a bracketed IPv6 host,
        // "aid" as alterId, empty "tls" as security "none" and the grpc path as serviceName.
        String json = "{\"add\":\"[::1]\",\"port\":\"443\",\"id\":\"id-2\",\"aid\":\"2\",\"net\":\"grpc\",\"path\":\"svc\",\"tls\":\"\"}";
        String link = "vmess://" + android.util.Base64.encodeToString(json.getBytes(), android.util.Base64.NO_WRAP | android.util.Base64.NO_PADDING);
        JSONObject vmess = V2rayConfigs.parseLink(link).getJSONArray("outbounds").getJSONObject(0);
        JSONObject user = vmess.getJSONObject("settings").getJSONArray("vnext").getJSONObject(0).getJSONArray("users").getJSONObject(0);
        assertEquals(2, user.getInt("alterId"));
        assertEquals("auto", user.getString("security"));
        assertEquals("none", vmess.getJSONObject("streamSettings").getString("security"));
        assertEquals("svc", vmess.getJSONObject("streamSettings").getJSONObject("grpcSettings").getString("serviceName"));

        // Rejected: an unknown scheme, a link with no user id, port 0, a missing port and a
        // bracketed host without its colon.
        assertThrows(IllegalArgumentException.class, () -> V2rayConfigs.parseLink("ss://abc@host:1"));
        assertThrows(IllegalArgumentException.class, () -> V2rayConfigs.parseLink("vless://host.example:443"));
        assertThrows(IllegalArgumentException.class, () -> V2rayConfigs.parseLink("vless://id@host.example:0"));
        assertThrows(IllegalArgumentException.class, () -> V2rayConfigs.parseLink("vless://id@host.example"));
        assertEquals("::1", V2rayConfigs.parseHostPort("[::1]:443").host);
        assertThrows(IllegalArgumentException.class, () -> V2rayConfigs.parseHostPort("[::1]443"));
    }

    /**
     * Starts a BugServer for the given mode toward remote and returns a connected client. The
     * 10-second read timeout makes a stuck proxy fail the test instead of hanging it.
     */
    private static Socket through(int mode, PayloadRemote remote, String payload, String sniPayload) throws Exception {
        TunnelConfig config = new TunnelConfig();
        config.connection_mode = mode;
        config.host = "127.0.0.1";
        config.port = remote.port();
        config.payload = payload;
        config.sni_payload = sniPayload;
        config.sni = "";
        BugServer server = new BugServer(null);
        server.configure(config);
        server.start(0);
        Socket client = new Socket("127.0.0.1", server.port());
        client.setSoTimeout(10000);
        return client;
    }

    private static void assertEchoes(Socket client) throws Exception {
        // Values 0 to 299 are cast to byte and wrap past 255, so every byte value is sent.
        byte[] sent = new byte[300];
        for (int i = 0; i < sent.length; i++) sent[i] = (byte) i;
        client.getOutputStream().write(sent);
        byte[] echo = new byte[sent.length];
        new DataInputStream(client.getInputStream()).readFully(echo);
        assertArrayEquals(sent, echo);
        client.close();
    }

    /**
     * Mode 2 sends payload in the clear and mode 4 sends sni_payload over TLS. Each must expand
     * its placeholders and then relay data both ways.
     */
    @Test
    public void bugServerModes() throws Exception {
        String ws = "GET /ws HTTP/1.1[crlf]Host: [host][crlf][ws][crlf][crlf]";
        try (PayloadRemote plain = new PayloadRemote(false, 101, 0); PayloadRemote tls = new PayloadRemote(true, 101, 0)) {
            assertEchoes(through(2, plain, "GET / HTTP/1.1[crlf]Host: [host][crlf][crlf]", ""));
            assertEchoes(through(2, plain, ws, ""));
            assertEchoes(through(4, tls, "", "CONNECT [host]:[port] HTTP/1.1[crlf][crlf]"));
            assertEchoes(through(4, tls, "", ws));
            // heads.get(1) is the second plain request, in which [ws] has been expanded into the
            // upgrade and key headers.
            assertTrue(plain.heads.get(1).contains("Upgrade: websocket\r\nSec-WebSocket-Key: "));
            assertEquals("CONNECT 127.0.0.1:" + tls.port() + " HTTP/1.1\r\n\r\n", tls.heads.get(0));
        }
    }

    /**
     * The client must see end of stream for mode 3 and for a 403 upgrade reply. Only one head
     * reaches the remote, which shows mode 3 never connects it.
     */
    @Test
    public void bugServerClosesClientOnUnknownModeAndRefusedUpgrade() throws Exception {
        try (PayloadRemote refusing = new PayloadRemote(false, 403, 0)) {
            for (Socket client : new Socket[]{through(3, refusing, "x[crlf][crlf]", ""),
                    through(2, refusing, "GET / HTTP/1.1[crlf][ws][crlf][crlf]", "")}) {
                assertEquals(-1, client.getInputStream().read());
            }
            assertEquals(1, refusing.heads.size());
        }
    }

    @Test
    public void payloadPlaceholders() throws Exception {
        try (PayloadRemote plain = new PayloadRemote(false, 101, 0)) {
            // "Host: a.example, b.example" becomes one of the two names, and [cr][lf] expands like
            // [crlf]. So the head ends "X: \r\n\r\n".
            Socket client = through(2, plain, "GET http://[host]:[port]/ HTTP/1.1[crlf]Host: a.example, b.example[crlf]X: [cr][lf][crlf]", "");
            // The one-byte round trip makes sure the head has been sent before heads is read.
            client.getOutputStream().write(1);
            assertEquals(1, client.getInputStream().read());
            String head = plain.heads.get(0);
            assertTrue(head, head.matches("GET http://127\\.0\\.0\\.1:" + plain.port() + "/ HTTP/1\\.1\r\nHost: [ab]\\.example\r\nX: \r\n\r\n"));
        }
    }

    @Test
    public void localProxyReadsFrameSentWithUpgradeReply() throws Exception {
        byte[] data = new byte[70000];
        new Random(1).nextBytes(data);
        // 70000 is over 65535, so the frame uses length marker 127 with an 8-byte length after
        // 0x82, a final binary frame. That gives 10 header bytes.
        byte[] frame = ByteBuffer.allocate(10 + data.length).put((byte) 0x82).put((byte) 127).putLong(data.length).put(data).array();
        String ws = "GET /ws HTTP/1.1[crlf]Host: [host][crlf][ws][crlf][crlf]";
        try (PayloadRemote plain = new PayloadRemote(false, 101, 0); PayloadRemote tls = new PayloadRemote(true, 101, 0)) {
            for (PayloadRemote remote : new PayloadRemote[]{plain, tls}) {
                // The frame is sent along with the 101 reply, so the proxy must pass on bytes that
                // arrive right after the upgrade headers.
                remote.withUpgrade = frame;
                ProxyConfig config = new ProxyConfig();
                config.connectionMode = remote == tls ? 4 : 2;
                config.host = "127.0.0.1";
                config.port = remote.port();
                config.payload = ws;
                config.sniPayload = ws;
                config.sni = "";
                LocalProxyServer proxy = new LocalProxyServer(null);
                proxy.setConfig(config);
                proxy.startServer(0);
                try (Socket client = new Socket("127.0.0.1", proxy.getLocalPort())) {
                    client.setSoTimeout(10000);
                    byte[] got = new byte[data.length];
                    new DataInputStream(client.getInputStream()).readFully(got);
                    assertArrayEquals(data, got);
                }
                proxy.stop();
            }
        }
        byte[] buffer = {9, 9, 0, 0};
        // read(buffer, 2, 2) must fill only offsets 2 and 3 and leave the first two bytes alone.
        new ReadFullyStream(null, new ByteArrayInputStream(new byte[]{1, 2})).read(buffer, 2, 2);
        assertArrayEquals(new byte[]{9, 9, 1, 2}, buffer);
    }

    @Test
    public void statusReachesListenerAfterOneThatRemovesItself() {
        List<VpnStatusManager.ConnectionState> states = new ArrayList<>();
        // The static state is reset before and after, so this test and others do not see each
        // other's state.
        VpnStatusManager.state = null;
        // Each listener removes itself inside its callback, and the other must still get
        // CONNECTING.
        for (int i = 0; i < 2; i++) {
            VpnStatusManager.addListener(new VpnStatusManager.StatusListener() {
                public void onStateChanged(VpnStatusManager.ConnectionState state) {
                    states.add(state);
                    VpnStatusManager.removeListener(this);
                }

                public void onTrafficUpdate(long txSpeed, long rxSpeed) {
                }
            });
        }
        VpnStatusManager.setState(VpnStatusManager.ConnectionState.CONNECTING);
        VpnStatusManager.state = null;
        assertEquals(Arrays.asList(VpnStatusManager.ConnectionState.CONNECTING, VpnStatusManager.ConnectionState.CONNECTING), states);
    }

    @Test
    public void infoDialogKeepsItemsBeforeMalformedOne() {
        Context context = Robolectric.buildActivity(MainActivity.class).create().get();
        // The second item has no list. The dialog must keep the first item and show nothing from
        // "B" onward.
        InfoDialog.newInstance(context).build("[[\"A\",[\"x\"]],[\"B\"],[\"C\",[\"z\"]]]").show();
        LinearLayout items = ShadowDialog.getLatestDialog().findViewById(R.id.view_holder);
        assertEquals(1, items.getChildCount());
    }
}
