/*
 * Stand-in for the update server updates.example (the real one can't be had here): an HTTPS server
 * on this machine, port 443, that serves the manifest at /update.json and the APK file it is given at
 * /EviTrade.apk; anything else, or an empty manifest, is a 404. It sits where updates.example resolves
 * to and uses the JVM's default TLS settings: pom.xml's surefire argLine points updates.example at
 * this machine (stubs/hosts) and gives the self-signed certificate that keytool makes at build time,
 * as key store for the server and trust store for the app.
 * Run: mvn -q test -Dtest=Device -Dupdate.apk=FILE [-Dupdate.version=2] -Dtaps="…" (see README).
 */
package ru.albeno.mtrade;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class UpdateServer {
    static final String APK_URL = "https://updates.example/EviTrade.apk";
    final HttpsServer server;
    volatile String manifest = "";
    volatile byte[] apk = new byte[0];
    volatile int requests;

    UpdateServer() throws Exception {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("updates.example"), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/", new HttpHandler() {
            @Override public void handle(HttpExchange exchange) throws IOException {
                requests++;
                String path = exchange.getRequestURI().getPath();
                byte[] body = "/update.json".equals(path) && !manifest.isEmpty() ? manifest.getBytes(StandardCharsets.UTF_8)
                        : "/EviTrade.apk".equals(path) ? apk : null;
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                if (body != null) { OutputStream out = exchange.getResponseBody(); out.write(body); out.close(); }
                exchange.close();
            }
        });
        server.start();
    }

    /** Offers data as build code (the manifest gives its real size and SHA-256) and counts requests anew. */
    UpdateServer offer(int code, byte[] data) throws Exception {
        requests = 0;
        apk = data;
        manifest = manifest(code, data).toString();
        return this;
    }

    static JSONObject manifest(int code, byte[] data) throws Exception {
        return new JSONObject().put("packageName", "ru.albeno.mtrade").put("versionCode", code)
                .put("versionName", code + ".0").put("apkUrl", APK_URL)
                .put("sha256", EviUpdates.hex(MessageDigest.getInstance("SHA-256").digest(data)))
                .put("sizeBytes", data.length).put("releaseNotes", "Сборка " + code + " для проверки обновления");
    }

    void stop() { server.stop(0); }
}
