/*
 * Wraps an InputStream so that single-byte and bulk reads either deliver everything requested or
 * throw IOException("EOF"), never returning -1 or a short count; unwrapWebSocket relies on this to
 * read whole frame lengths and payloads.
 */
package com.pelrovik.boltnetvpn;

import java.io.IOException;
import java.io.InputStream;

public class ReadFullyStream extends InputStream {
    private final LocalProxyServer.ConnectionHandler outer;
    private final InputStream source;

    public ReadFullyStream(LocalProxyServer.ConnectionHandler outerClass, InputStream source) {
        outer = outerClass;
        this.source = source;
    }

    @Override
    public int read() throws IOException {
        int b = source.read();

        if (b == -1) throw new IOException("EOF");

        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        // Loops until len bytes have arrived, so a request for 200 bytes served as 120 then 80
        // returns 200; len 0 returns 0 without reading.
        int t = 0, remaining = len, n;

        while (t < len) {
            n = source.read(b, off + t, remaining);
            if (n == -1) throw new IOException("EOF");
            t += n;
            remaining -= n;
        }

        return t;
    }
}
