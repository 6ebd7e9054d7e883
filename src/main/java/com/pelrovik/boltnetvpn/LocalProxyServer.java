package com.pelrovik.boltnetvpn;

import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.Random;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

public class LocalProxyServer {
    public static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
    /**
     * Snapshot handed to each new ConnectionHandler; replace it through setConfig.
     */
    public ProxyConfig config;
    public ServerSocket serverSocket;
    public final SocketProtector vpnService;

    public LocalProxyServer(SocketProtector vpnService) {
        this.vpnService = vpnService;
    }

    public synchronized void setConfig(ProxyConfig config) {
        this.config = config;
    }

    /**
     * Plain case-sensitive substring checks, so "Connection: Upgrade" with a capital U does not
     * match; the [ws] expansion in buildPayload always matches.
     */
    public final boolean hasWebSocketHeaders(String request) {
        return request.contains("Upgrade: websocket") &&
                request.contains("Connection: upgrade") &&
                request.contains("Sec-WebSocket-Key: ") &&
                request.contains("Sec-WebSocket-Version: ");
    }

    /**
     * Serves one client connection: run prepares the outbound socket and handshake, then starts
     * relay threads and returns.
     */
    public class ConnectionHandler implements Runnable {
        public final Socket clientSocket;
        public final ProxyConfig config;
        /**
         * In mode 4 this becomes an SSLSocket layered over the plain one, so the relay methods
         * close the outermost socket.
         */
        public Socket outboundSocket;

        public ConnectionHandler(Socket clientSocket, ProxyConfig config) {
            this.clientSocket = clientSocket;
            this.config = config;
        }

        /**
         * Copies until EOF or an error. Either side ending closes both sockets, which also makes
         * the opposite relay's blocked read fail and end.
         */
        public final void pipe(InputStream in, OutputStream out) {
            try {
                byte[] b = new byte[8192];
                while (true) {
                    int n = in.read(b, 0, b.length);
                    if (n == -1) break;
                    out.write(b, 0, n);
                    out.flush();
                }
            } catch (Exception ignored) {
            } finally {
                closeQuietly(clientSocket);
                closeQuietly(outboundSocket);
            }
        }

        public final void wrapWebSocket(InputStream in, OutputStream out) {
            try {
                // The header buffer fits the largest frame header: 2 bytes, an 8-byte extended
                // length and a 4-byte mask. With reads capped at 1024 bytes, only the 7-bit and
                // 16-bit length forms are reached.
                byte[] header = new byte[14], payload = new byte[1024];
                int length;

                while ((length = in.read(payload, 0, payload.length)) != -1) {
                    // 0x82 is FIN plus opcode 2, a complete binary frame per RFC 6455; each read
                    // becomes one frame.
                    header[0] = (byte) 0x82;
                    int headerSize;

                    // Lengths up to 125 fit in the second byte; 100 bytes gives 82 E4 after the
                    // mask bit is set, plus 4 mask bytes, for 6 header bytes.
                    if (length <= 0x7D) {
                        header[1] = (byte) length;
                        headerSize = 6;
                    } else if (length <= 0xFFFF) {
                        header[1] = (byte) 0x7E;
                        header[2] = (byte) ((length >> 8) & 0xFF);
                        header[3] = (byte) (length & 0xFF);
                        headerSize = 8;
                    } else {
                        header[1] = (byte) 0x7F;
                        for (int i = 0; i < 8; i++) {
                            header[2 + i] = (byte) ((length >> (8 * (7 - i))) & 0xFF);
                        }
                        headerSize = 14;
                    }

                    // Sets the mask bit, because client-to-server frames must be masked; the 4
                    // mask bytes fill the end of the header.
                    header[1] |= (byte) 0x80;

                    byte[] mask = new byte[4];
                    new Random().nextBytes(mask);
                    System.arraycopy(mask, 0, header, headerSize - 4, 4);

                    for (int j = 0; j < length; j++) {
                        // Masks the payload in place; the next read overwrites the buffer anyway.
                        payload[j] ^= mask[j % 4];
                    }

                    out.write(header, 0, headerSize);
                    out.write(payload, 0, length);
                    out.flush();
                }
            } catch (Exception ignored) {
            } finally {
                closeQuietly(clientSocket);
                closeQuietly(outboundSocket);
            }
        }

        public final void unwrapWebSocket(InputStream in, OutputStream out) {
            // The wrapper makes the extended-length and payload reads block until every byte has
            // arrived, and it turns EOF into an IOException that ends the loop through the catch.
            try (InputStream clientIn = new ReadFullyStream(this, in)) {
                int b1, b2, length;
                boolean control;

                while (true) {
                    b1 = in.read();
                    b2 = in.read();
                    // ping (0x9) and pong (0xA) frames are read but not forwarded
                    control = ((b1 & 0b00001111) == 0x0A) || ((b1 & 0b00001111) == 0x09);

                    // The low 7 bits hold the length itself when it is 0..125; 126 means a 16-bit
                    // length follows and 127 a 64-bit one. For example, 00 C8 after 126 gives 200.
                    length = b2 & 0b01111111;
                    if (length == 126) {
                        length = (clientIn.read() & 0xff) << 8;
                        length |= clientIn.read() & 0xff;
                    } else if (length == 127) {
                        length = 0;
                        // Shifting into an int keeps only the low 32 bits of the 64-bit length.
                        for (int i = 0; i < 8; i++) length = (length << 8) | (clientIn.read() & 0xff);
                    }

                    // The payload is copied to the client as is; FIN and fragmentation are not
                    // looked at.
                    byte[] payload = new byte[length];
                    clientIn.read(payload, 0, length);

                    if (!control) out.write(payload, 0, length);
                    out.flush();
                }
            } catch (Exception ignored) {
                // Only the catch closes the sockets, and the end of the stream reaches it because
                // the wrapper throws on EOF.
                closeQuietly(clientSocket);
                closeQuietly(outboundSocket);
            }
        }

        public final Runnable makePipeTask(InputStream in, OutputStream out) {
            return () -> pipe(in, out);
        }

        public final Runnable makeWrapTask(InputStream in, OutputStream out) {
            return () -> wrapWebSocket(in, out);
        }

        public final Runnable makeUnwrapTask(InputStream in, OutputStream out) {
            return () -> unwrapWebSocket(in, out);
        }

        /**
         * Reads one byte at a time, so nothing past the newline is taken from the socket. Each
         * byte becomes one char. Throws only when EOF comes before any byte; a partial line at EOF
         * is returned.
         */
        public String readLine(InputStream in) throws IOException {
            int b;
            StringBuilder sb = new StringBuilder();
            while ((b = in.read()) != -1) {
                sb.append((char) b);
                if (sb.indexOf("\r\n") != -1 || sb.indexOf("\n") != -1) break;
            }

            if (sb.toString().isEmpty()) throw new IOException("EOF");

            return sb.toString();
        }

        /**
         * Applies when the first Host line lists comma-separated hosts; it picks one at random, so
         * "Host: a.com, b.com" becomes "Host: a.com" or "Host: b.com". A single host leaves the
         * request unchanged.
         */
        public final String rewriteHostHeader(String request) {
            String result = request;

            for (String line : request.split("\r\n")) {
                if (!line.startsWith("Host: ")) continue;

                String host = line.substring(6).trim();
                String[] hosts = host.split(",");

                if (hosts.length > 1)
                    result = request.replaceFirst(
                            "(?m)^Host: .*",
                            "Host: " + hosts[new Random().nextInt(hosts.length)].trim()
                    );

                break;
            }

            return result;
        }

        /**
         * Expands placeholders in a user template: [host], [port], [cr], [lf], [crlf], [ws] for
         * WebSocket upgrade headers with a fresh 16-byte key, and [ua] for the system http.agent.
         * The result then goes through rewriteHostHeader.
         */
        public String buildPayload(String template, String host, int port) {
            String result = template
                    .replace("[host]", host)
                    .replace("[port]", port + "")
                    .replace("[cr]", "\r")
                    .replace("[lf]", "\n")
                    .replace("[crlf]", "\r\n")
            ;

            byte[] nonce = new byte[16];
            new Random().nextBytes(nonce);

            result = result.replace(
                    "[ws]",
                    "Connection: upgrade\r\n" +
                            "Upgrade: websocket\r\n" +
                            "Sec-WebSocket-Key: " + new String(Base64.encode(nonce, Base64.DEFAULT)).trim() + "\r\n" +
                            "Sec-WebSocket-Version: 13"
            );

            String useragent = System.getProperty("http.agent");
            // When http.agent is unset or empty, [ua] stays literally in the payload.
            if (useragent != null && !useragent.isEmpty())
                result = result.replace("[ua]", useragent);

            Log.d("PAYLOAD RESOLVE", result);

            return rewriteHostHeader(result);
        }

        @Override
        public void run() {
            try {
                outboundSocket = new Socket();
                outboundSocket.bind(new InetSocketAddress(0));
                if (vpnService != null)
                    vpnService.protect(outboundSocket);

                String payload;
                // An empty proxyHost connects straight to host:port. Otherwise the TCP connection
                // goes to the proxy, while the payloads still name config.host and config.port.
                int port = config.proxyHost.equals("") ? config.port : config.proxyPort;
                String host = config.proxyHost.equals("") ? config.host : config.proxyHost;
                // 30-second connect and read timeouts; a relay idle for longer fails its read and
                // closes both sockets.
                outboundSocket.connect(new InetSocketAddress(host, port), 30000);
                outboundSocket.setSoTimeout(30000);
                outboundSocket.setTcpNoDelay(true);

                System.out.println("config: " + config);

                switch (config.connectionMode) {
                    // Plain TCP: send the expanded payload, then either upgrade to WebSocket or
                    // wait for a marker line.
                    case 2:
                        payload = buildPayload(config.payload, config.host, config.port);
                        outboundSocket.getOutputStream().write(payload.getBytes());
                        outboundSocket.getOutputStream().flush();

                        if (hasWebSocketHeaders(payload)) {
                            byte[] b = new byte[1024];
                            StringBuilder sb = new StringBuilder();
                            int n;
                            String header;

                            // Reads single bytes so no data after the blank line is consumed
                            // before the relay threads take over.
                            while ((n = outboundSocket.getInputStream().read(b, 0, 1)) != -1) {
                                sb.append(new String(b, 0, n));

                                if (sb.indexOf("\r\n\r\n") != -1)
                                    break;
                            }

                            header = sb.toString();
                            // The status code is the second space-separated token of the status
                            // line, so "HTTP/1.1 101 Switching Protocols" gives 101; a malformed
                            // line throws and the connection is closed.
                            n = Integer.parseInt(header.split("\r\n")[0].split(" ")[1]);

                            if (n != 101) throw new IOException("status error");

                            // Client bytes are framed toward the server and server frames are
                            // unframed toward the client; the return skips the raw pipes below.
                            new Thread(makeWrapTask(clientSocket.getInputStream(), outboundSocket.getOutputStream())).start();
                            new Thread(makeUnwrapTask(outboundSocket.getInputStream(), clientSocket.getOutputStream())).start();

                            return;
                        }

                        // Otherwise discards response lines until one starts with "BLT"; EOF
                        // before that makes readLine throw, and the connection closes.
                        while (true) {
                            payload = readLine(outboundSocket.getInputStream());

                            if (payload.startsWith("BLT")) break;
                        }

                        System.out.println(payload);

                        break;
                    // TLS to the connect target, with an optional SNI override, then an optional
                    // payload handled like mode 2.
                    case 4:

                        SSLContext context;

                        try {
                            // Falls back to TLSv1.2 where TLSv1.3 is not available.
                            context = SSLContext.getInstance("TLSv1.3");
                        } catch (Exception ignored) {
                            context = SSLContext.getInstance("TLSv1.2");
                        }

                        // Null key and trust managers select the platform defaults, so the server
                        // certificate is checked against the system trust store.
                        context.init(
                                null,
                                null,
                                new SecureRandom()
                        );

                        // Layers TLS over the already connected socket; autoClose true makes
                        // closing the SSL socket close the plain one too.
                        outboundSocket = context.getSocketFactory().createSocket(
                                outboundSocket,
                                host,
                                port,
                                true
                        );

                        SSLParameters parameters = ((SSLSocket) outboundSocket).getSSLParameters();
                        // HTTPS endpoint identification makes the handshake also check that the
                        // certificate matches the host name.
                        parameters.setEndpointIdentificationAlgorithm("HTTPS");
                        ((SSLSocket) outboundSocket).setSSLParameters(parameters);

                        // setHostname is looked up by reflection on the socket's runtime class.
                        // Where that class has no such method, the exception ends this connection.
                        // The SNI template is expanded like any payload.
                        if (!config.sni.isEmpty())
                            outboundSocket.getClass().getMethod("setHostname", String.class)
                                    .invoke(
                                            outboundSocket,
                                            buildPayload(config.sni, config.host, config.port)
                                    );

                        ((SSLSocket) outboundSocket).startHandshake();

                        // An empty sniPayload sends nothing before relaying and goes straight to
                        // the raw pipes.
                        payload = buildPayload(config.sniPayload, config.host, config.port);
                        if (!payload.isEmpty()) {
                            outboundSocket.getOutputStream().write(payload.getBytes());
                            outboundSocket.getOutputStream().flush();

                            if (hasWebSocketHeaders(payload)) {
                                byte[] b = new byte[1024];
                                StringBuilder sb = new StringBuilder();
                                int n;
                                String header;

                                while ((n = outboundSocket.getInputStream().read(b, 0, 1)) != -1) {
                                    sb.append(new String(b, 0, n));

                                    if (sb.indexOf("\r\n\r\n") != -1)
                                        break;
                                }

                                header = sb.toString();
                                n = Integer.parseInt(header.split("\r\n")[0].split(" ")[1]);

                                if (n != 101) throw new IOException("status error");

                                new Thread(makeWrapTask(clientSocket.getInputStream(), outboundSocket.getOutputStream())).start();
                                new Thread(makeUnwrapTask(outboundSocket.getInputStream(), clientSocket.getOutputStream())).start();

                                return;
                            }

                            while (true) {
                                payload = readLine(outboundSocket.getInputStream());

                                if (payload.startsWith("BLT")) break;
                            }

                            System.out.println(payload);
                        }

                        break;
                    default:
                        throw new IOException("unknown connection mode");
                }

                // One relay thread per direction; each closes both sockets when its side ends.
                new Thread(makePipeTask(clientSocket.getInputStream(), outboundSocket.getOutputStream())).start();
                new Thread(makePipeTask(outboundSocket.getInputStream(), clientSocket.getOutputStream())).start();
            } catch (Exception e) {
                e.printStackTrace(new PrintStream(System.out));
                closeQuietly(clientSocket);
                closeQuietly(outboundSocket);
            }
        }
    }

    /**
     * Runs until accept throws, which happens when stop or a later startServer closes the socket.
     * Each client gets a 30-second read timeout and a handler holding the config current at that
     * moment.
     */
    public final void acceptLoop() {
        try {
            while (true) {
                Socket clientSocket = serverSocket.accept();
                clientSocket.setSoTimeout(30000);

                Thread thread = new Thread(new ConnectionHandler(clientSocket, config));
                thread.start();
            }
        } catch (Exception ignored) {
        }
    }

    public int getLocalPort() {
        return serverSocket.getLocalPort();
    }

    /**
     * Closing an earlier socket ends its accept loop. Binding to loopback limits clients to this
     * device, and port 0 lets the system pick a port that getLocalPort reports.
     */
    public void startServer(int port) throws IOException {
        if (serverSocket != null) serverSocket.close();

        serverSocket = new ServerSocket();
        serverSocket.bind(new InetSocketAddress("127.0.0.1", port));

        (new Thread(this::acceptLoop)).start();
    }

    public void stop() {
        try {
            serverSocket.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * A null socket throws NullPointerException, which is swallowed like any other close failure.
     */
    public static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (Exception e) {
            // ignore
        }
    }
}
