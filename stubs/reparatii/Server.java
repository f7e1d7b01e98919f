/*
 * Stand-in for the shop's server (app.service.example), which can't be had here. It answers
 * /reparatii/cautareSimpla.php?qr=TERM with the records of reparatii.json beside this file whose
 * client, phone or TV contain TERM, or ERR0, and serves the pictures in poze/. The tests start it on
 * port 80 of this machine; stubs/hosts, given to the JVM, points the app's host at it.
 */
package reparatii;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class Server {
    private static final Path DIR = Paths.get("stubs", "reparatii");
    private static final String[] CAMPURI = {"client", "telefon", "televizor"};

    public static void start() throws IOException {
        HttpServer server;
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
        } catch (BindException e) {
            return; // already serving, started by an earlier test class
        }
        server.createContext("/reparatii/cautareSimpla.php", Server::cauta);
        server.createContext("/reparatii/poze/", Server::poza);
        server.start();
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
