/*
 * Stand-in for the shop's server (app.service.example), which can't be had here. It answers
 * /reparatii/cautareSimpla.php?qr=TERM with the records of reparatii.json beside this file whose
 * client, phone or TV contain TERM, or ERR0, and serves the pictures in poze/. The tests start it on
 * port 443 of this machine, over HTTPS with the certificate that the build makes in target/reparatii.p12
 * and the tests' JVM trusts; stubs/hosts, given to that JVM, points the app's host at it.
 */
package reparatii;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class Server {
    private static final Path DIR = Paths.get("stubs", "reparatii");
    private static final String[] CAMPURI = {"client", "telefon", "televizor"};

    private static final char[] PAROLA = "reparatii".toCharArray();
    private static HttpsServer server;

    public static void start() throws IOException, GeneralSecurityException {
        try {
            server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        } catch (BindException e) {
            return; // already serving, started by an earlier test class
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get("target", "reparatii.p12"))) {
            keys.load(in, PAROLA);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, PAROLA);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/reparatii/cautareSimpla.php", Server::cauta);
        server.createContext("/reparatii/poze/", Server::poza);
        server.start();
    }

    /** Takes the server down, as a network failure would, until the next start. */
    public static void stop() {
        server.stop(0);
        server = null;
    }

    private static void cauta(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String term = URLDecoder.decode(query.substring(query.indexOf("qr=") + 3), UTF_8).toLowerCase();
        JSONArray found = new JSONArray();
        try {
            JSONArray all = new JSONArray(Files.readString(DIR.resolve("reparatii.json")));
            for (int i = 0; i < all.length(); i++) {
                JSONObject record = all.getJSONObject(i);
                for (String camp : CAMPURI) {
                    if (record.getString(camp).toLowerCase().contains(term)) {
                        found.put(record);
                        break;
                    }
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        String body = found.length() == 0 ? "ERR0" : found.toString();
        send(exchange, 200, "text/html; charset=UTF-8", body.getBytes(UTF_8));
    }

    private static void poza(HttpExchange exchange) throws IOException {
        Path file = DIR.resolve(exchange.getRequestURI().getPath().substring("/reparatii/".length()));
        if (Files.isRegularFile(file)) {
            // image/* would make URL.getContent() return an image producer, not the stream the app reads
            send(exchange, 200, "application/octet-stream", Files.readAllBytes(file));
        } else {
            send(exchange, 404, "text/plain", "Nu există.".getBytes(UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
