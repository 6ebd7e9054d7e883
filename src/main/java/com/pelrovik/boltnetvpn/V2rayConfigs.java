package com.pelrovik.boltnetvpn;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Universal V2ray / Xray convert helper.
 *
 * Input (vless link):
 *   vless://UUID@host:port?...#remark
 *
 * Input (vmess link):
 *   vmess://BASE64(JSON)
 *
 * Output:
 *   Xray/V2Ray JSON config (as JSONObject)
 */
public abstract class V2rayConfigs {

    // ----------------------------
    // Public API
    // ----------------------------

    /**
     * Convert a single share-link to a full xray JSON config.
     * Supports: vless://, vmess://
     */
    public static JSONObject parseLink(String link) throws JSONException {
        if (link == null) throw new IllegalArgumentException("link == null");
        link = link.trim();

        if (link.startsWith("vless://")) {
            return buildConfig(parseVless(link));
        } else if (link.startsWith("vmess://")) {
            return buildConfig(parseVmess(link));
        } else {
            throw new IllegalArgumentException("Unsupported scheme. Expected vless:// or vmess://");
        }
    }



    // ----------------------------
    // Build xray JSON
    // ----------------------------

    public static JSONObject buildConfig(ProxyProfile p) throws JSONException {

        // protocol must be vless or vmess, otherwise buildOutbound throws; settings and
        // streamSettings are built independently from the same profile.
        JSONObject outbound = new JSONObject();
        outbound.put("tag", "proxy");
        outbound.put("protocol", p.protocol);

        outbound.put("settings", buildOutbound(p));
        outbound.put("streamSettings", buildStreamSettings(p));

        JSONArray outbounds = new JSONArray().put(outbound);

        // Local SOCKS inbound with UDP enabled.
        JSONArray inbounds = new JSONArray()
                .put(new JSONObject()
                        .put("port", 10808)
                        .put("listen", "127.0.0.1")
                        .put("protocol", "socks")
                        .put("settings", new JSONObject().put("udp", true)))
                ;

        JSONObject cfg = new JSONObject();
        cfg.put("log", new JSONObject().put("loglevel", "warning"));
        cfg.put("inbounds", inbounds);
        cfg.put("outbounds", outbounds);
        return cfg;
    }

    /**
     * Builds {vnext:[{address, port, users:[user]}]} with one server and one user at level 0. A
     * null id is handed to JSONObject.put, which drops the key, so a vmess link with no id
     * produces a user without an id field.
     */
    public static JSONObject buildOutbound(ProxyProfile p) throws JSONException {
        JSONObject vnext = new JSONObject();
        vnext.put("address", p.address);
        vnext.put("port", p.port);

        JSONObject user = new JSONObject();
        if ("vmess".equals(p.protocol)) {
            // key fields: id/alterId/security
            user.put("id", p.id);
            user.put("alterId", p.alterId);
            user.put("security", TextUtils.isEmpty(p.security) ? "auto" : p.security);
            user.put("level", 0);
        } else if ("vless".equals(p.protocol)) {
            // key fields: id/encryption/flow
            user.put("id", p.id);
            user.put("encryption", TextUtils.isEmpty(p.encryption) ? "none" : p.encryption);
            // flow is optional
            if (!TextUtils.isEmpty(p.flow)) user.put("flow", p.flow);
            user.put("level", 0);
        } else {
            throw new IllegalArgumentException("Unsupported protocol: " + p.protocol);
        }

        vnext.put("users", new JSONArray().put(user));

        return new JSONObject().put("vnext", new JSONArray().put(vnext));
    }

    /**
     * network and security are copied as given. The security block and the transport block are
     * chosen independently, so vless over ws with tls gets both tlsSettings and wsSettings.
     * Networks such as tcp get no transport block, and security values other than tls and reality
     * get no security block.
     */
    public static JSONObject buildStreamSettings(ProxyProfile p) throws JSONException {
        JSONObject ss = new JSONObject();

        ss.put("network", p.network);

        // TLS / REALITY
        ss.put("security", p.streamSecurity);

        // TLS
        if ("tls".equals(p.streamSecurity)) {
            JSONObject tls = new JSONObject();
            if (!TextUtils.isEmpty(p.sni)) tls.put("serverName", p.sni);
            if (!TextUtils.isEmpty(p.fingerprint)) tls.put("fingerprint", p.fingerprint);
            // For example, "h2, http/1.1" becomes ["h2","http/1.1"].
            if (!TextUtils.isEmpty(p.alpn)) tls.put("alpn", splitToJsonArray(p.alpn));
            tls.put("allowInsecure", p.allowInsecure);
            ss.put("tlsSettings", tls);
        }

        // REALITY
        if ("reality".equals(p.streamSecurity)) {
            JSONObject reality = new JSONObject();
            if (!TextUtils.isEmpty(p.sni)) reality.put("serverName", p.sni);
            if (!TextUtils.isEmpty(p.fingerprint)) reality.put("fingerprint", p.fingerprint);
            if (!TextUtils.isEmpty(p.publicKey)) reality.put("publicKey", p.publicKey);
            if (!TextUtils.isEmpty(p.shortId)) reality.put("shortId", p.shortId);
            if (!TextUtils.isEmpty(p.spiderX)) reality.put("spiderX", p.spiderX);
            ss.put("realitySettings", reality);
        }

        // WebSocket
        if ("ws".equals(p.network)) {
            JSONObject ws = new JSONObject();
            ws.put("path", TextUtils.isEmpty(p.path) ? "/" : p.path);
            JSONObject headers = new JSONObject();
            if (!TextUtils.isEmpty(p.host)) headers.put("Host", p.host);
            ws.put("headers", headers);
            ss.put("wsSettings", ws);
        }

        // gRPC
        if ("grpc".equals(p.network)) {
            JSONObject grpc = new JSONObject();
            // An explicit serviceName wins; otherwise a path without a leading slash becomes the
            // name, so path "mygrpc" gives serviceName "mygrpc", while the default "/" leaves
            // grpcSettings empty.
            if (!TextUtils.isEmpty(p.serviceName)) {
                grpc.put("serviceName", p.serviceName);
            } else if (!TextUtils.isEmpty(p.path) && !p.path.startsWith("/")) {
                // some links put serviceName in "path"
                grpc.put("serviceName", p.path);
            }
            ss.put("grpcSettings", grpc);
        }

        // HTTP/2 (classic h2)
        if ("h2".equals(p.network) || "http".equals(p.network)) {
            // "http" is handled the same as "h2". The host list has at most one entry, and it is
            // empty only when host is empty.
            JSONObject h2 = new JSONObject();
            JSONArray hosts = new JSONArray();
            if (!TextUtils.isEmpty(p.host)) hosts.put(p.host);
            h2.put("host", hosts);
            h2.put("path", TextUtils.isEmpty(p.path) ? "/" : p.path);
            ss.put("httpSettings", h2);
        }

        return ss;
    }

    // ----------------------------
    // Parsers
    // ----------------------------

    public static ProxyProfile parseVless(String link) {
        // The id and the host:port come from the scheme-specific part by plain string splitting,
        // while the query parameters and the fragment come from Uri's decoded accessors.
        Uri u = Uri.parse(link);

        ProxyProfile p = new ProxyProfile();
        p.protocol = "vless";

        String raw = u.getSchemeSpecificPart(); // e.g. //uuid@host:port?...
        if (raw.startsWith("//")) raw = raw.substring(2);

        // remark (fragment)
        String fragment = u.getFragment();
        if (!TextUtils.isEmpty(fragment)) p.remarks = fragment;

        // split userinfo@hostport?query
        String userHostPort = raw;
        // Everything from the first '?' on is cut off; the scheme-specific part already excludes
        // the fragment.
        int q = userHostPort.indexOf('?');
        if (q >= 0) userHostPort = userHostPort.substring(0, q);
        int at = userHostPort.indexOf('@');
        if (at <= 0) throw new IllegalArgumentException("Invalid VLESS: missing userinfo");

        p.id = userHostPort.substring(0, at);
        String hostPort = userHostPort.substring(at + 1);
        HostPort hp = parseHostPort(hostPort);
        p.address = hp.host;
        p.port = hp.port;

        // query params
        p.network = normalizeNetwork(queryOrDefault(u, "type", queryOrDefault(u, "network", "tcp")));
        p.streamSecurity = normalizeSecurity(queryOrDefault(u, "security", "none"));
        p.encryption = queryOrDefault(u, "encryption", "none");
        // A null flow means buildOutbound writes no flow key.
        p.flow = queryOrDefault(u, "flow", null);

        // WS
        p.path = queryOrDefault(u, "path", "/");
        p.host = queryOrDefault(u, "host", null);

        // TLS
        p.sni = queryOrDefault(u, "sni", null);
        p.fingerprint = queryOrDefault(u, "fp", null);
        p.alpn = queryOrDefault(u, "alpn", null);
        // REALITY
        p.publicKey = queryOrDefault(u, "pbk", null);
        p.shortId = queryOrDefault(u, "sid", null);
        p.spiderX = queryOrDefault(u, "spx", null);
        p.serviceName = queryOrDefault(u, "serviceName", null);
        if (TextUtils.isEmpty(p.serviceName)) {
            p.serviceName = queryOrDefault(u, "service_name", null);
        }
        // Accepts "1" or "true" in any case. allowInsecure is read first, and insecure only when
        // allowInsecure is missing or empty, so allowInsecure=0&insecure=1 gives false.
        p.allowInsecure = "1".equals(queryOrDefault(u, "allowInsecure", queryOrDefault(u, "insecure", "0")))
                || "true".equalsIgnoreCase(queryOrDefault(u, "allowInsecure", queryOrDefault(u, "insecure", "0")));

        // defaults
        if (TextUtils.isEmpty(p.host)) p.host = p.address;
        // Runs after the host fallback, so a link for example.com with neither host nor sni gets
        // both set to example.com.
        if (TextUtils.isEmpty(p.sni)) p.sni = p.host;
        if (TextUtils.isEmpty(p.path)) p.path = "/";

        return p;
    }

    /**
     * Numeric fields are read as strings and then parsed, so both "443" and 443 work and
     * unparsable values become 0. Bad base64 throws IllegalArgumentException from decodeBase64;
     * bad JSON throws JSONException.
     */
    public static ProxyProfile parseVmess(String link) throws JSONException {
        ProxyProfile p = new ProxyProfile();
        p.protocol = "vmess";

        // vmess links carry base64-encoded JSON
        String b64 = link.substring("vmess://".length()).trim();
        String json = decodeBase64(b64);

        JSONObject obj = new JSONObject(json);
        p.remarks = optStringOr(obj, "ps", null);
        // "add" is preferred and "address" is used only when add is missing or empty; with neither
        // present, address stays null.
        p.address = optStringOr(obj, "add", optStringOr(obj, "address", null)); // compat
        p.port = parseIntOr(optStringOr(obj, "port", "0"), 0);
        p.id = optStringOr(obj, "id", null);
        p.alterId = parseIntOr(optStringOr(obj, "aid", "0"), 0);
        p.security = optStringOr(obj, "scy", optStringOr(obj, "security", "auto"));
        p.network = normalizeNetwork(optStringOr(obj, "net", optStringOr(obj, "network", "tcp")));
        // An empty or missing tls value becomes none; otherwise it is lowercased, so "TLS" gives
        // "tls" and "reality" passes through.
        String tls = optStringOr(obj, "tls", "");
        p.streamSecurity = normalizeSecurity(TextUtils.isEmpty(tls) ? "none" : tls);

        // transports
        p.host = optStringOr(obj, "host", null);
        p.path = optStringOr(obj, "path", "/");

        // TLS fields
        p.sni = optStringOr(obj, "sni", null);
        p.fingerprint = optStringOr(obj, "fp", null);
        p.alpn = optStringOr(obj, "alpn", null);

        // gRPC serviceName (usually "serviceName" or "path")
        if ("grpc".equals(p.network)) {
            // Unlike parseVless, serviceName is read only for grpc, and the path fallback happens
            // here, so the profile already carries the name.
            p.serviceName = optStringOr(obj, "serviceName", null);
            if (TextUtils.isEmpty(p.serviceName) && !TextUtils.isEmpty(p.path) && !p.path.startsWith("/")) {
                p.serviceName = p.path;
            }
        }

        // defaults
        if (TextUtils.isEmpty(p.host)) p.host = p.address;
        if (TextUtils.isEmpty(p.sni)) p.sni = p.host;
        if (TextUtils.isEmpty(p.path)) p.path = "/";

        return p;
    }

    // ----------------------------
    // Helpers
    // ----------------------------

    public static final class ProxyProfile {
        // core
        public String remarks;
        public String protocol;
        public String address;
        /**
         * 0 when a vmess port is missing or unparsable; vless ports come from parseHostPort, which
         * rejects values of 0 or below.
         */
        public int port;

        // auth
        public String id;

        // vmess specifics
        public int alterId = 0;
        /**
         * Read only by the vmess branch of buildOutbound; vless uses encryption instead.
         */
        public String security = "auto";

        // vless specifics
        public String encryption = "none";
        public String flow;

        // stream
        public String network = "tcp";

        public String streamSecurity = "none"; // none / tls / reality

        // WS
        public String path = "/";

        // TLS / REALITY common
        public String host;       // also used as WS Host
        public String sni;
        public String fingerprint; // "fp" in many links
        public String alpn;        // comma separated
        /**
         * Emitted only in tlsSettings; parseVmess never sets it, so vmess profiles keep false.
         */
        public boolean allowInsecure = false;

        // REALITY
        public String publicKey;  // "pbk"
        public String shortId;    // "sid"
        public String spiderX;    // "spx"

        // gRPC
        public String serviceName;
    }

    public static final class HostPort {
        public final String host;
        public final int port;
        public HostPort(String host, int port) {
            this.host = host;
            this.port = port;
        }
    }

    /**
     * A bracketed host comes back without its brackets, so "[::1]:443" gives ::1 and 443. Other
     * input is split at the last colon, so "example.com:8443" gives example.com and 8443. Both
     * paths require a non-empty host and a port above 0.
     */
    public static HostPort parseHostPort(String hostPort) {
        if (TextUtils.isEmpty(hostPort)) throw new IllegalArgumentException("Missing host:port");
        // handle IPv6 [::1]:443
        if (hostPort.startsWith("[")) {
            int end = hostPort.indexOf(']');
            if (end < 0) throw new IllegalArgumentException("Invalid IPv6 hostPort: " + hostPort);
            String host = hostPort.substring(1, end);
            String rest = hostPort.substring(end + 1);
            if (!rest.startsWith(":")) throw new IllegalArgumentException("Missing port in: " + hostPort);
            int port = parseIntOr(rest.substring(1), -1);
            if (TextUtils.isEmpty(host) || port <= 0) throw new IllegalArgumentException("Invalid host or port in: " + hostPort);
            return new HostPort(host, port);
        }

        int idx = hostPort.lastIndexOf(':');
        if (idx < 0) throw new IllegalArgumentException("Missing port in: " + hostPort);
        String host = hostPort.substring(0, idx);
        int port = parseIntOr(hostPort.substring(idx + 1), -1);
        if (TextUtils.isEmpty(host) || port <= 0) throw new IllegalArgumentException("Invalid host or port in: " + hostPort);
        return new HostPort(host, port);
    }

    /**
     * Any failure returns def, including null input (trim() throws) and non-digit text.
     */
    public static int parseIntOr(String s, int def) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return def;
        }
    }

    public static String decodeBase64(String b64) {
        // accept standard/url-safe variants
        String s = b64.replace("\n", "").replace("\r", "").replace(" ", "");
        // Pads to a multiple of four; for example, length 10 has mod 2, so "==" is appended.
        int mod = s.length() % 4;
        if (mod != 0) s = s + "====".substring(mod); // adds '=' as needed

        byte[] decoded;
        try {
            // Standard decoding is tried first, and URL-safe decoding only if it throws; the bytes
            // are read as UTF-8.
            decoded = Base64.decode(s, Base64.DEFAULT);
        } catch (IllegalArgumentException ignored) {
            decoded = Base64.decode(s, Base64.URL_SAFE);
        }
        return new String(decoded, StandardCharsets.UTF_8);
    }

    public static String queryOrDefault(Uri u, String key, String def) {
        // getQueryParameter returns the decoded first value; an empty value counts as missing, so
        // "?sni=" falls back to def.
        String v = u.getQueryParameter(key);
        return TextUtils.isEmpty(v) ? def : v;
    }

    public static String optStringOr(JSONObject o, String key, String def) {
        // Missing or empty keys give def; non-string values come back in string form, so a port of
        // 443 gives "443".
        String v = o.optString(key, null);
        return TextUtils.isEmpty(v) ? def : v;
    }

    /**
     * Lowercases, then maps websocket to ws and http2 to h2; any other value passes through, so
     * "GRPC" gives "grpc".
     */
    public static String normalizeNetwork(String net) {
        if (TextUtils.isEmpty(net)) return "tcp";
        String n = net.toLowerCase(Locale.ROOT);
        // map common aliases
        if ("websocket".equals(n)) return "ws";
        if ("http2".equals(n)) return "h2";
        return n;
    }

    /**
     * In effect this only lowercases, with empty input becoming none, so "REALITY" gives
     * "reality".
     */
    public static String normalizeSecurity(String sec) {
        if (TextUtils.isEmpty(sec)) return "none";
        String s = sec.toLowerCase(Locale.ROOT);
        if ("tls".equals(s)) return "tls";
        if ("none".equals(s)) return "none";
        return s; // e.g. reality
    }

    /**
     * Blank pieces are dropped, so "h2,,http/1.1 " gives ["h2","http/1.1"]; empty input gives an
     * empty array.
     */
    public static JSONArray splitToJsonArray(String commaSeparated) {
        JSONArray arr = new JSONArray();
        if (TextUtils.isEmpty(commaSeparated)) return arr;
        String[] parts = commaSeparated.split(",");
        for (String p : parts) {
            String t = p.trim();
            if (!TextUtils.isEmpty(t)) arr.put(t);
        }
        return arr;
    }
}
