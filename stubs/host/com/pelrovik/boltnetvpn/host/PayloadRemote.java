// Stand-in for the VPN server's payload front that BugServer (and LocalProxyServer) connect to,
// plain or over TLS: it reads the payload's request head; a websocket upgrade gets the given
// status, in the same write as the bytes set in withUpgrade, and when that is 101, its frames are
// echoed back unmasked; any other payload gets an HTTP line and a "BLT" line, then every byte is
// echoed.
package com.pelrovik.boltnetvpn.host;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class PayloadRemote implements Closeable {
    /** Every request head received, in order. */
    public final List<String> heads = new CopyOnWriteArrayList<>();
    private final ServerSocket server;
    private final int upgradeStatus;
    /** Sent right after the upgrade reply in one write, such as a first frame of the server's. */
    public volatile byte[] withUpgrade = new byte[0];

    public PayloadRemote(boolean tls, int upgradeStatus, int port) throws Exception {
        InetAddress local = InetAddress.getByName("127.0.0.1");
        server = tls ? UpdateServer.serverContext().getServerSocketFactory().createServerSocket(port, 50, local)
                : new ServerSocket(port, 50, local);
        this.upgradeStatus = upgradeStatus;
        acceptEach(server, this::serve);
    }

    /** Hands each connection the server accepts to the handler on a thread of its own, until closed. */
    static void acceptEach(ServerSocket server, Consumer<Socket> handler) {
        new Thread(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> handler.accept(socket)).start();
                } catch (IOException closed) {
                    return;
                }
            }
        }).start();
    }

    public int port() {
        return server.getLocalPort();
    }

    private void serve(Socket socket) {
        try {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            String head = readHead(in);
            heads.add(head);
            if (!head.contains("Upgrade: websocket")) {
                out.write("HTTP/1.1 200 OK\r\nBLT-1.0 ready\r\n".getBytes(StandardCharsets.UTF_8));
                in.transferTo(out);
                return;
            }
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            reply.write(("HTTP/1.1 " + upgradeStatus + " Upgrade\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            reply.write(withUpgrade);
            out.write(reply.toByteArray());
            DataInputStream frames = new DataInputStream(in);
            while (upgradeStatus == 101) {
                frames.readUnsignedByte();
                int second = frames.readUnsignedByte();
                int length = second & 0x7f;
                if (length == 126) length = frames.readUnsignedShort();
                else if (length == 127) length = (int) frames.readLong();
                byte[] mask = new byte[4];
                if ((second & 0x80) != 0) frames.readFully(mask);
                byte[] payload = new byte[length];
                frames.readFully(payload);
                for (int i = 0; i < length; i++) payload[i] ^= mask[i % 4];
                out.write(length < 126 ? new byte[]{(byte) 0x82, (byte) length}
                        : new byte[]{(byte) 0x82, 126, (byte) (length >> 8), (byte) length});
                out.write(payload);
                out.flush();
            }
        } catch (IOException ignored) {
        } finally {
            close(socket);
        }
    }

    static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        while (!head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
            int b = in.read();
            if (b == -1) throw new IOException("closed before the end of the request head");
            head.write(b);
        }
        return head.toString(StandardCharsets.ISO_8859_1);
    }

    static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
