// Stand-in for the update API server: serves update.php over HTTPS from two data files (JSON arrays
// of servers and tweaks), the version being each file's modification time and the data its
// base64; a file that is missing leaves its key out of the reply. The app reaches it with its URLs unchanged: https.proxyHost/https.proxyPort point at a
// CONNECT proxy on 127.0.0.1 that hands every tunnel to this server, and javax.net.ssl.trustStore
// at target/stub-server/trust.p12, which holds its certificate (made with keytool, named for both
// hosts of the app's URLs). main() also starts the VPN server front stand-in (PayloadRemote).
package com.pelrovik.boltnetvpn.host;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Base64;
import java.util.StringJoiner;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class UpdateServer implements Closeable {
    static final File DIR = new File("target/stub-server");
    private static final String PASSWORD = "changeit";
    private final HttpsServer https;
    private final ServerSocket proxy;

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[2]);
        new UpdateServer(new File(args[0]), new File(args[1]), port);
        new PayloadRemote(false, 101, port + 1);
        new PayloadRemote(true, 101, port + 2);
        System.out.println("update API on proxy 127.0.0.1:" + port + ", VPN server front on " + (port + 1) + " (plain) and " + (port + 2) + " (TLS)");
    }

    public UpdateServer(File servers, File tweaks, int proxyPort) throws Exception {
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(serverContext()));
        https.createContext("/api/update.php", exchange -> {
            StringJoiner reply = new StringJoiner(",", "{\"response\":{", "}}");
            if (tweaks.exists()) reply.add(entry("tweaks", tweaks));
            if (servers.exists()) reply.add(entry("servers", servers));
            byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        https.start();
        proxy = new ServerSocket(proxyPort, 50, InetAddress.getByName("127.0.0.1"));
        PayloadRemote.acceptEach(proxy, this::tunnel);
    }

    public int proxyPort() {
        return proxy.getLocalPort();
    }

    private static String entry(String key, File file) throws IOException {
        return "\"" + key + "\":{\"version\":\"" + file.lastModified() / 1000 + "\",\"data\":\""
                + Base64.getEncoder().encodeToString(Files.readAllBytes(file.toPath())) + "\"}";
    }

    /** The TLS context of the stand-in servers, its key and the trust store made on first use. */
    static synchronized SSLContext serverContext() throws Exception {
        File keys = new File(DIR, "server.p12");
        if (!keys.exists()) {
            DIR.mkdirs();
            keytool("-genkeypair", "-alias", "api", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=www.updates.example", "-ext", "SAN=dns:www.updates.example,dns:www.tunnelapp.example,ip:127.0.0.1",
                    "-keystore", keys.getPath());
            keytool("-exportcert", "-alias", "api", "-file", new File(DIR, "api.crt").getPath(), "-keystore", keys.getPath());
            keytool("-importcert", "-noprompt", "-alias", "api", "-file", new File(DIR, "api.crt").getPath(),
                    "-keystore", new File(DIR, "trust.p12").getPath());
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys)) {
            store.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(store, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }

    private static void keytool(String... args) throws Exception {
        String[] command = new String[args.length + 5];
        command[0] = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        System.arraycopy(args, 0, command, 1, args.length);
        System.arraycopy(new String[]{"-storetype", "PKCS12", "-storepass", PASSWORD}, 0, command, args.length + 1, 4);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) throw new IOException("keytool failed: " + output);
    }

    /** CONNECT proxy: whatever host the client names, the tunnel goes to the HTTPS server. */
    private void tunnel(Socket client) {
        try (Socket server = new Socket("127.0.0.1", https.getAddress().getPort())) {
            PayloadRemote.readHead(client.getInputStream());
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.UTF_8));
            Thread up = new Thread(() -> pipe(client, server));
            up.start();
            pipe(server, client);
            up.join();
        } catch (Exception ignored) {
        } finally {
            PayloadRemote.close(client);
        }
    }

    private static void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException ignored) {
            PayloadRemote.close(to);
        }
    }

    @Override
    public void close() throws IOException {
        proxy.close();
        https.stop(0);
    }
}
