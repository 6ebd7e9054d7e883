package com.pelrovik.boltnetvpn;

import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.Random;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class BugServer {

    /**
     * Read by the accept loop at each accept, so replacing it affects only connections accepted
     * afterwards.
     */
    private TunnelConfig config;
    /**
     * May be null, in which case run skips protecting the outgoing socket.
     */
    private final SocketProtector protector;

    public BugServer(final SocketProtector protect) {
        protector = protect;
    }

    public synchronized void configure(final TunnelConfig config) {
        this.config = config;
    }

    private ServerSocket listener;

    /**
     * Calling start again closes the previous listener first, which makes that listener's accept
     * loop throw and exit. With port 0 the system picks a free port, which port() then reports.
     */
    void start(final int port) throws IOException {
        if (listener != null) {
            listener.close();
        }
        this.listener = new ServerSocket();
        this.listener.bind(new InetSocketAddress("127.0.0.1", port));

        // The loop runs until an exception occurs, for example when stop or a later start closes
        // the listener. An exception from setSoTimeout on a new socket ends the loop as well.
        new Thread(() -> {
            while (true) {
                try {
                    final Socket incoming_open_vpn = listener.accept();
                    // A 30-second read timeout means a relay thread blocked on this socket throws
                    // after that long, which closes both sockets.
                    incoming_open_vpn.setSoTimeout(30000);
                    new Thread(new Tunnel(incoming_open_vpn, config)).start();
                } catch (final Exception fault) {
                    return;
                }
            }
        }).start();
    }

    /**
     * Throws NullPointerException if start has not run yet.
     */
    int port() {
        return listener.getLocalPort();
    }

    /**
     * Every close error is swallowed, including the NullPointerException from a null socket, so
     * cleanup code can close both sockets unconditionally.
     */
    static void close(final Socket socket) {
        try {
            socket.close();
        } catch (final Exception ex) {
        }

    }

    public void stop() {
        try {
            listener.close();
        } catch (final Exception ex) {
        }

    }

    /**
     * Matching is case-sensitive and needs all four texts. These are exactly the headers that the
     * [ws] placeholder expands to in payload_resolve.
     */
    private boolean isWs(final String request) {
        return request.contains("Upgrade: websocket") &&
                request.contains("Connection: upgrade") &&
                request.contains("Sec-WebSocket-Key: ") &&
                request.contains("Sec-WebSocket-Version: ");
    }

    private final static char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();
    /**
     * Each byte becomes two uppercase hex digits, high nibble first. For example, 0xA5 gives "A5",
     * and an empty array gives "".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Serves one accepted connection. In mode 4, remote is replaced by the TLS socket, so the
     * relay threads and cleanup work on the TLS layer.
     */
    private class Tunnel implements Runnable {
        static final String PVC = "BLT-1.0";
        /**
         * These placeholder tokens are replaced in payload_resolve, along with [ws] and [ua]
         * below.
         */
        static final String PLACEHOLDER_HOST = "[host]";
        static final String PLACEHOLDER_PORT = "[port]";
        static final String PLACEHOLDER_CR = "[cr]";
        static final String PLACEHOLDER_LF = "[lf]";
        static final String PLACEHOLDER_CRLF = "[crlf]";
        static final String PLACEHOLDER_UA = "[ua]";
        static final String WS_HEADERS = "[ws]";
        final TunnelConfig config;
        final Socket openvpn_socket;
        Socket remote;

        Tunnel(final Socket ovpn, final TunnelConfig config) {
            this.openvpn_socket = ovpn;
            this.config = config;
        }
        
        /**
         * Only the first line starting with "Host: " is examined. If its value lists several
         * comma-separated names, one is picked at random and replaces that header value. For
         * example, "Host: a.com, b.com" becomes "Host: a.com" or "Host: b.com". A single name
         * leaves the payload unchanged.
         */
        private String CSVServerSelect(String payload) {
        	final String[] lines = payload.split("\r\n");
        	for(final String line : lines) {
        		if(line.startsWith("Host: ")) {
        			// "Host".length() + 2 = 6 skips the text "Host: ".
        			final String[] hosts = line.substring("Host".length() + 2).trim().split(",");
        			if(hosts.length > 1) {
            			return payload.replaceFirst("(?m)^Host: .*", "Host: " + hosts[new Random().nextInt(hosts.length)].trim());
        			}
        			break;
        		}
        	}
        	return payload;
        }

        @Override
        public void run() {
            try {
                remote = new Socket();
                // Binding to an ephemeral local port gives the socket an endpoint before it goes
                // to the protector and before connect.
                remote.bind(new InetSocketAddress(0));

                if (protector != null) {
                    protector.protect(remote);
                }
                
                // An empty proxy_host means connecting directly to config.host:config.port.
                // Otherwise the proxy address is used both for the TCP connect and, in mode 4, as
                // the TLS peer.
                final int port = (config.proxy_host.equals("")) ? config.port : config.proxy_port;
                final String host = config.proxy_host.equals("") ? config.host : config.proxy_host;

                // 30-second connect timeout. setSoTimeout then bounds each read, and TcpNoDelay
                // sends small writes without delay.
                remote.connect(new InetSocketAddress(host, port), 30000);
                remote.setSoTimeout(30000);
                remote.setTcpNoDelay(true);

                System.out.println("config: " + config);

                // Only modes 4 (TLS first) and 2 (plain payload) are handled. Any other value
                // throws, and the catch closes both sockets.
                switch (config.connection_mode) {
                    case 4: {
                        SSLContext sslcon = null;
                        try {
                            // If a TLSv1.3 context cannot be created, a TLSv1.2 one is used.
                            // Passing null key and trust managers to init selects the platform
                            // defaults.
                            sslcon = SSLContext.getInstance("TLSv1.3");
                        } catch (final Exception exf) {
                            sslcon = SSLContext.getInstance("TLSv1.2");
                        }

                        sslcon.init(null, null, new SecureRandom());
                        final SSLSocketFactory factory = sslcon.getSocketFactory();
                        // The TLS socket is layered over the already connected TCP socket; the
                        // true flag closes the underlying socket when the TLS socket closes.
                        remote = factory.createSocket(remote, host, port, true);
                        final SSLParameters parameters = ((SSLSocket) remote).getSSLParameters();
                        // HTTPS endpoint identification makes the handshake check the server
                        // certificate against the peer name.
                        parameters.setEndpointIdentificationAlgorithm("HTTPS");
                        ((SSLSocket) remote).setSSLParameters(parameters);
                        if(!config.sni.isEmpty()) {
                            // The resolved sni value is set through reflection. If the runtime
                            // socket class has no setHostname(String), getMethod throws and the
                            // tunnel is closed.
                            final Method setHostnameMethod = remote.getClass().getMethod("setHostname", String.class);
                            setHostnameMethod.invoke(remote, payload_resolve(config.sni, config.host, config.port));
                        }
                        ((SSLSocket) remote).startHandshake();

                        // In this mode the payload is optional: an empty sni_payload goes straight
                        // to raw relaying after the handshake.
                        final String payload = payload_resolve(config.sni_payload, config.host, config.port);
                        if(!payload.isEmpty()) {
                            remote.getOutputStream().write(payload.getBytes());
                            remote.getOutputStream().flush();
                            // The reply is read one byte at a time up to the blank line that ends
                            // the headers, so no byte of the first WebSocket frame is consumed
                            // here.
                            if(isWs(payload)) {
                                final byte[] buf = new byte[1024];
                                final StringBuilder sb = new StringBuilder();

                                while(true){
                                    final int read = remote.getInputStream().read(buf, 0, 1);
                                    if(read == -1){
                                        break;
                                    }
                                    sb.append(new String(buf, 0, read));
                                    if(sb.indexOf("\r\n\r\n") != -1) {
                                        break;
                                    }
                                }


                                final String statusline = sb.toString().split("\r\n")[0];
                                // For "HTTP/1.1 101 Switching Protocols", the second
                                // space-separated token gives 101. Any other code throws and
                                // closes both sockets.
                                final int status_code = Integer.parseInt(statusline.split(" ")[1]);

                                if(status_code != 101) {
                                    throw new IOException("status error");
                                }
                                // After a 101 reply, framed relay threads take the place of the
                                // raw copy threads, and run returns before reaching those.
                                new Thread(wsSend(openvpn_socket.getInputStream(), remote.getOutputStream())).start();
                                new Thread(wsRecv(remote.getInputStream(), openvpn_socket.getOutputStream())).start();
                                return;
                            }

                            // Reply lines are discarded until one starts with "BLT". read throws
                            // at end of stream, so a server that closes first ends the tunnel.
                            String pvc = read(remote.getInputStream());
                            while(!pvc.startsWith("BLT")) {
                                pvc = read(remote.getInputStream());
                            }
                            System.out.println(pvc);
                        }
                        break;
                    }
                    case 2: {
                        // In this mode the resolved payload is always written over plain TCP
                        // before anything is relayed.
                        final String payload = payload_resolve(config.payload, config.host, config.port);
                        remote.getOutputStream().write(payload.getBytes());
                        remote.getOutputStream().flush();

                        if(isWs(payload)) {
                            final byte[] buf = new byte[1024];
                            final StringBuilder sb = new StringBuilder();

                            while(true){
                                final int read = remote.getInputStream().read(buf, 0, 1);
                                if(read == -1){
                                    break;
                                }
                                sb.append(new String(buf, 0, read));
                                if(sb.indexOf("\r\n\r\n") != -1) {
                                    break;
                                }
                            }

                            final String statusline = sb.toString().split("\r\n")[0];
                            final int status_code = Integer.parseInt(statusline.split(" ")[1]);

                            if(status_code != 101) {
                                throw new IOException("status error");
                            }
                            new Thread(wsSend(openvpn_socket.getInputStream(), remote.getOutputStream())).start();
                            new Thread(wsRecv(remote.getInputStream(), openvpn_socket.getOutputStream())).start();
                            return;
                        }

                        String pvc = read(remote.getInputStream());
                        while(!pvc.startsWith("BLT")) {
                            pvc = read(remote.getInputStream());
                        }
                        System.out.println(pvc);
                        break;
                    }
                    default:
                        throw new IOException("unknown connection mode");
                }

                // Raw relay uses one thread per direction. Whichever direction ends first closes
                // both sockets, which stops the other.
                new Thread(copy(openvpn_socket.getInputStream(), remote.getOutputStream())).start();
                new Thread(copy(remote.getInputStream(), openvpn_socket.getOutputStream())).start();

            } catch (final Exception fault) {
                fault.printStackTrace(new PrintStream(System.out));
                close(openvpn_socket);
                close(remote);
            }
        }

        /**
         * Each read of up to 8192 bytes is written and flushed at once. End of stream or any error
         * closes both sockets.
         */
        private Runnable copy(final InputStream in, final OutputStream out) {
            return () -> {
                try {
                    final byte[] buffer = new byte[8192];
                    while (true) {
                        final int read = in.read(buffer, 0, buffer.length);
                        if (read == -1) {
                            return;
                        }
                        out.write(buffer, 0, read);
                        out.flush();
                    }
                } catch (final Exception ex) {
                } finally {
                    close(openvpn_socket);
                    close(remote);
                }
            };
        }

        /**
         * Each local read of up to 1024 bytes becomes one binary frame whose first byte is 0x82
         * (FIN plus binary opcode). A length up to 125 fits in the second byte. Longer reads use
         * 126 followed by a two-byte big-endian length, so 300 bytes gives 126, 0x01, 0x2C.
         */
        private Runnable wsSend(final InputStream in, final OutputStream out) {
            return () -> {
                try {
                    while (true) {
                        final byte[] header = new byte[14];
                        final byte[] buf = new byte[1024];
                        final int read = in.read(buf, 0, buf.length);
                        if (read == -1) {
                            return;
                        }
                        int off = 0;
                        header[off++] = (byte) 0x82;
                        if (read <= 125) {
                            header[off++] = (byte) read;
                        } else if (read <= 65535) {
                            header[off++] = (byte) 126;
                            header[off++] = (byte) ((read >> 8) & 255);
                            header[off++] = (byte) (read & 255);
                        } else {
                            header[off++] = (byte) 127;
                            for(int i=0;i<8;i++) {
                                header[off++] = (byte) ((read >> (8 * (7 - i))) & 255);
                            }
                        }

                        // Sets the mask bit in the length byte, as client-to-server frames
                        // require.
                        header[1] |= (byte) 0x80;

                        final Random random = new Random();

                        final byte[] mask = new byte[4];
                        random.nextBytes(mask);

                        // the masking key follows the length field
                        off += 4;
                        System.arraycopy(mask, 0, header, off - 4, 4);
                        // Each payload byte is XORed with mask[i % 4], so byte 5 uses mask[1].
                        for (int i = 0; i < read; i++) {
                            buf[i] ^= mask[i % 4];
                        }

                        // off now counts the header bytes: 6 for a short frame, or 8 with the
                        // 16-bit length.
                        out.write(header, 0, off);
                        out.write(buf, 0, read);
                        out.flush();
                    }
                } catch (final Exception ex) {
                } finally {
                    close(openvpn_socket);
                    close(remote);
                }
            };
        }

        /**
         * The wrapper stream turns end of stream into an IOException, and its bulk read loops
         * until exactly len bytes have arrived. This means extended lengths and payloads are
         * always read whole. The two header bytes of each frame are read from inSrc directly.
         */
        private Runnable wsRecv(final InputStream inSrc, final OutputStream out) {
            return () -> {
                try(InputStream in = new InputStream() {
                    @Override
                    public int read() throws IOException {
                        final int n = inSrc.read();
                        if(n == -1) {
                            throw new IOException("EOF");
                        }
                        return n;
                    }

                    @Override
                    public int read(byte[] buf, int off, int len) throws IOException {
                        int pos = 0;
                        int remain = len;
                        while(pos<len) {
                            final int read = inSrc.read(buf, off + pos, remain);
                            if(read == -1) {
                                throw new IOException("EOF");
                            }
                            pos += read;
                            remain -= read;
                        }
                        return pos;
                    }
                }) {
                    while(true) {
                        final int opcode = inSrc.read();
                        final int length = inSrc.read();

                        // Opcodes 9 (ping) and 10 (pong) mark control frames, whose payloads are
                        // read but not forwarded.
                        final int control_frame = ((opcode & 0xf) == 9 || (opcode & 0xf) == 10) ? 1 : 0;
                        int payload_len;
                        // Length 126 means a two-byte big-endian length follows (0x01, 0x2C gives
                        // 300). Length 127 means eight bytes are shifted into an int.
                        if((length & 0x7f) == 126) {
                            payload_len = (in.read() & 255) << 8;
                            payload_len |= in.read() & 255;
                        } else if((length & 0x7f) == 127) {
                            payload_len = 0;
                            for(int i=0;i<8;i++) {
                                payload_len = (payload_len << 8) | (in.read() & 255);
                            }
                        } else {
                            payload_len = length & 0x7f;
                        }
                        final byte[] buf = new byte[payload_len];
                        in.read(buf, 0, payload_len);
                        if(control_frame != 1) {
                            out.write(buf, 0, payload_len);
                        }
                        out.flush();
                    }
                } catch (final Exception ex) {
                } finally {
                    close(openvpn_socket);
                    close(remote);
                }
            };
        }

        /**
         * Reads one byte at a time up to and including the first "\n", so a line keeps its "\n" or
         * "\r\n" terminator. Each byte maps directly to one char. End of stream before any byte
         * throws "EOF", while a partial line at end of stream is returned as it is.
         */
        String read(final InputStream in) throws IOException {
            final StringBuilder sb = new StringBuilder();

            while(true){
                final int read = in.read();
                if(read == -1){
                    break;
                }
                sb.append((char) read);
                if(sb.indexOf("\r\n") != -1 || sb.indexOf("\n") != -1) {
                    break;
                }
            }
            if(sb.toString().isEmpty()) {
                throw new IOException("EOF");
            }

            return sb.toString();
        }

        /**
         * Replacement order is host, port, [cr], [lf], [crlf], then [ws], then [ua], and finally
         * the Host choice in CSVServerSelect. [ws] expands to the four upgrade headers with a
         * fresh random 16-byte key. That key becomes 24 Base64 characters, trimmed of the newline
         * that Base64.DEFAULT appends. [ua] stays as it is when the http.agent property is missing
         * or empty.
         */
        String payload_resolve(final String payload, final String host, final int port) {
        	String resolved = payload.replace(PLACEHOLDER_HOST, host)
                    .replace(PLACEHOLDER_PORT, port+"")
                    .replace(PLACEHOLDER_CR, "\r")
                    .replace(PLACEHOLDER_LF, "\n")
                    .replace(PLACEHOLDER_CRLF, "\r\n");

            final byte[] b = new byte[16];
            new Random().nextBytes(b);
            final String value = new String(
                    Base64.encode(b, Base64.DEFAULT)
            ).trim();

            resolved = resolved.replace(WS_HEADERS, "Connection: upgrade\r\nUpgrade: websocket\r\nSec-WebSocket-Key: " + value + "\r\nSec-WebSocket-Version: 13");

            final String useragent = System.getProperty("http.agent");
            if(useragent != null && !useragent.isEmpty()) {
                resolved = resolved.replace(PLACEHOLDER_UA, useragent);
            }
            Log.d("PAYLOAD RESOLVE", resolved);
            return CSVServerSelect(resolved);
        }

    }

}
