/*
 * Stand-in for the app's backend (https://203.0.113.10/api): its TLS side. The backend's own
 * certificate can't be had, so the stand-in makes one for 203.0.113.10 with the JDK's keytool
 * and has its JVM trust it, as a device trusts the real server's certificate. The app's HTTPS
 * calls come through the proxy port as CONNECT 203.0.113.10:443; the tunnel pipes them to the
 * stand-in's HTTPS server. Any other request or host gets 502.
 */
package com.obrelio.stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

class Tunnel {
    private static final ExecutorService PIPES = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stand-in-tunnel");
        t.setDaemon(true);
        return t;
    });

    /** Makes the stand-in's key and certificate, trusts it in this JVM, returns the server's context. */
    static SSLContext serverContext() throws IOException {
        try {
            char[] pw = "stand-in".toCharArray();
            Path dir = Files.createTempDirectory("stand-in-tls");
            Path store = dir.resolve("server.p12");
            Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=" + StubServer.HOST, "-ext", "san=ip:" + StubServer.HOST, "-storetype", "PKCS12",
                    "-keystore", store.toString(), "-storepass", "stand-in", "-keypass", "stand-in")
                    .redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (p.waitFor() != 0) throw new IOException("keytool: " + out);
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(store)) {
                ks.load(in, pw);
            }
            Files.delete(store);
            Files.delete(dir);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pw);
            SSLContext server = SSLContext.getInstance("TLS");
            server.init(kmf.getKeyManagers(), null, null);

            KeyStore trusted = KeyStore.getInstance("PKCS12");
            trusted.load(null, null);
            trusted.setCertificateEntry("server", ks.getCertificate("server"));
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trusted);
            SSLContext client = SSLContext.getInstance("TLS");
            client.init(null, tmf.getTrustManagers(), null);
            SSLContext.setDefault(client);
            HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());
            return server;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /** Listens on 127.0.0.1:port for CONNECT 203.0.113.10:443 and pipes each to 127.0.0.1:target. */
    static int start(int port, int target) throws IOException {
        ServerSocket ss = new ServerSocket(port, 50, InetAddress.getByAddress(new byte[]{127, 0, 0, 1}));
        PIPES.execute(() -> {
            while (true) {
                try {
                    Socket s = ss.accept();
                    PIPES.execute(() -> serve(s, target));
                } catch (IOException e) {
                    return;
                }
            }
        });
        return ss.getLocalPort();
    }

    private static void serve(Socket client, int target) {
        try (client) {
            InputStream in = client.getInputStream();
            String head = head(in);
            OutputStream out = client.getOutputStream();
            if (!head.startsWith("CONNECT " + StubServer.HOST + ":443 ")) {
                out.write(("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\nConnection: close\r\n\r\n")
                        .getBytes(StandardCharsets.US_ASCII));
                return;
            }
            try (Socket backend = new Socket(InetAddress.getByAddress(new byte[]{127, 0, 0, 1}), target)) {
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                PIPES.execute(() -> pipe(client, backend));
                pipe(backend, client);
            }
        } catch (IOException e) {
            // the client or the server hung up
        }
    }

    /** The request line and headers, up to the blank line. */
    private static String head(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int last4 = 0; // the last four bytes read
        for (int c; last4 != 0x0D0A0D0A && (c = in.read()) >= 0; ) {
            b.write(c);
            last4 = last4 << 8 | c;
        }
        return b.toString(StandardCharsets.US_ASCII);
    }

    private static void pipe(Socket from, Socket to) {
        byte[] buf = new byte[8192];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            for (int n; (n = in.read(buf)) >= 0; ) {
                out.write(buf, 0, n);
                out.flush();
            }
            to.shutdownOutput();
        } catch (IOException e) {
            // closed on the other side
        }
    }
}
