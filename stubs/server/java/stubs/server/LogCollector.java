/*
 * Stand-in for the ELK log collector that LoggerService writes to (host events-collector.example,
 * port 5234, both fixed in LoggerService): a TLS socket server on 127.0.0.1 that asks for the client
 * certificate of elk_keystore.pfx (made by make-cert.sh and handed to the app by the ELK logging keys)
 * and keeps every line it receives. Started and stopped by ParkingApiServer.
 */
package stubs.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Provider;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManagerFactory;

public class LogCollector {
    static final String ELK_PASSWORD = "KEYSTORE_PASSWORD";
    private static final List<String> LINES = new ArrayList<>();
    private static SSLServerSocket socket;

    /** The lines received so far, oldest first. */
    public static List<String> lines() {
        synchronized (LINES) {
            return new ArrayList<>(LINES);
        }
    }

    static void clear() {
        synchronized (LINES) {
            LINES.clear();
        }
    }

    static synchronized void start(Provider tls, KeyManagerFactory serverKeys, int port, File certDir) throws Exception {
        if (socket != null) return;
        KeyStore client = KeyStore.getInstance("PKCS12", "SUN");
        try (InputStream in = new FileInputStream(new File(certDir, "elk_keystore.pfx"))) {
            client.load(in, ELK_PASSWORD.toCharArray());
        }
        KeyStore trusted = KeyStore.getInstance("PKCS12", "SUN");
        trusted.load(null, null);
        trusted.setCertificateEntry("elk-client", client.getCertificate(client.aliases().nextElement()));
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", tls);
        tmf.init(trusted);
        SSLContext ctx = SSLContext.getInstance("TLS", tls);
        ctx.init(serverKeys.getKeyManagers(), tmf.getTrustManagers(), null);
        SSLServerSocket s = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        s.setNeedClientAuth(true);
        socket = s;
        Thread accept = new Thread(() -> {
            while (!s.isClosed()) {
                try {
                    Socket c = s.accept();
                    Thread reader = new Thread(() -> receive(c), "stub-log-collector");
                    reader.setDaemon(true);
                    reader.start();
                } catch (Exception e) {
                    // closed by stop()
                }
            }
        }, "stub-log-collector-accept");
        accept.setDaemon(true);
        accept.start();
    }

    static void receive(Socket c) {
        try (Socket client = c) {
            client.setSoTimeout(10000);
            // Unlike a collector that reads line by line, this one keeps nothing until the client
            // closes the connection; a connection still open when the 10 s timeout runs out loses
            // everything it sent.
            String text = new String(client.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (LINES) {
                for (String line : text.split("\\r?\\n")) if (!line.isBlank()) LINES.add(line);
            }
        } catch (Exception e) {
            // a client that failed the handshake or went away sends nothing
        }
    }

    static synchronized void stop() {
        if (socket == null) return;
        try {
            socket.close();
        } catch (Exception e) {
            // already closed
        }
        socket = null;
    }
}
