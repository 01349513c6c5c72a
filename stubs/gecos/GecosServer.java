/*
 * Stand-in for the company's GECOS server, which HttpCalls posts to (<base URL>service/timeservice and
 * <base URL>service/timbrata, form fields auth, ts and JSON). A small HTTP server on localhost: a request
 * whose auth is not the SHA-1 hex of ts followed by the secret gets 403; timeservice answers the server's
 * time, timbrata keeps the clocking that it got and answers what it stored.
 * Settings: the system properties gecos.port (8089) and gecos.secret (AUTH_SECRET_PLACEHOLDER).
 * Start: java -Dgecos.port=8089 stubs/gecos/GecosServer.java
 */
package gecos;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class GecosServer {

    /** each request taken with a valid token, as "path JSON"; the clockings are among them */
    public final List<String> taken = new CopyOnWriteArrayList<>();
    private final String secret;
    private final HttpServer server;

    public GecosServer(int port, String secret) throws IOException {
        this.secret = secret;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/service/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                form.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        String json = form.get("JSON");
        System.out.println("GECOS " + path + " ts=" + form.get("ts") + " JSON=" + json);
        int code = 200;
        String answer;
        if (!sha1(form.get("ts") + secret).equals(form.get("auth"))) {
            code = 403;
            answer = "{\"error\":\"auth\"}";
        } else if (path.equals("/service/timeservice")) {
            answer = "{\"time\":" + System.currentTimeMillis() / 1000 + "}";
        } else if (path.equals("/service/timbrata") && json != null) {
            answer = "{\"stored\":" + json + "}";
        } else {
            code = 404;
            answer = "{\"error\":\"not found\"}";
        }
        if (code == 200) {
            taken.add(path + " " + json);
        }
        System.out.println("GECOS answers " + code + " " + answer);
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String sha1(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        GecosServer server = new GecosServer(Integer.getInteger("gecos.port", 8089),
                System.getProperty("gecos.secret", "AUTH_SECRET_PLACEHOLDER"));
        System.out.println("GECOS stand-in on http://localhost:" + server.port() + "/");
    }
}
