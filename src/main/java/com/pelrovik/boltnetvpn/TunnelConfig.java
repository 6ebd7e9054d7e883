/*
 * Holds tunnel connection settings as public mutable fields with defaults. toString renders them
 * one "name: value" per line, listing sni before sni_payload. Placeholders such as [crlf] and
 * [host] are stored as literal text and are not expanded here.
 */
package com.pelrovik.boltnetvpn;

public class TunnelConfig {

    public int connection_mode = 3;
    public String host = "203.0.113.5";
    public int port = 443;
    public String payload = "GET / HTTP/1.1[crlf]Host: [host][crlf][crlf]";
    public String sni_payload = "";
    public String sni = "[host]";
    public String proxy_host = "";
    public int proxy_port = 0;

    @Override
    public String toString() {
        String result = "connection_mode: "+this.connection_mode;
        result += "\nhost: "+this.host;
        result += "\nport: "+this.port;
        result += "\npayload: "+this.payload;
        result += "\nsni: "+this.sni;
        result += "\nsni_payload: "+this.sni_payload;
        result += "\nproxy_host: "+this.proxy_host;
        result += "\nproxy_port: "+this.proxy_port;
        return result;
    }
}
