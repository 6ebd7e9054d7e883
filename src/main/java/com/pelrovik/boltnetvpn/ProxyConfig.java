/*
 * Plain mutable holder of one tunnel connection's settings, with a default for every field, and a
 * toString that renders them as newline-separated key: value lines.
 */
package com.pelrovik.boltnetvpn;

public class ProxyConfig {
    public int connectionMode = 3;
    public String host = "203.0.113.10";
    public int port = 443;
    /**
     * Bracketed tokens such as [crlf] and [host] are stored literally here; nothing in this class
     * expands them.
     */
    public String payload = "GET / HTTP/1.1[crlf]Host: [host][crlf][crlf]";
    public String sniPayload = "";
    public String sni = "[host]";
    public String proxyHost = "";
    public int proxyPort = 0;
    public String label = "";

    @Override
    public String toString() {
        // An empty label yields an empty string, and a non-empty label yields the listing below,
        // which itself leaves out the label.
        if (label.isEmpty()) {
            return label;
        }

        String newLine = "\n";
        StringBuilder builder = new StringBuilder();
        builder.append("connection_mode: ").append(connectionMode);
        builder.append(newLine).append("host: ").append(host);
        builder.append(newLine).append("port: ").append(port);
        builder.append(newLine).append("payload: ").append(payload);
        builder.append(newLine).append("sni: ").append(sni);
        builder.append(newLine).append("sni_payload: ").append(sniPayload);
        builder.append(newLine).append("proxy_host: ").append(proxyHost);
        builder.append(newLine).append("proxy_port: ").append(proxyPort);
        return builder.toString();
    }
}
