package com.game.bolach5.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

// Stand-in, on this machine, for the game's CDN and game server (a game's servers, not rebuilt here).
// GET serves the files of a folder by the request's path; POST answers with what it received
// (the path, the form fields and the cookie that the request carried) and sets a session cookie
// when the request carried none. The app reaches it through the JVM's proxy settings:
// http.proxyHost=localhost and http.proxyPort=getPort() point the app's host names at it.
public class GameServer {
    private final HttpServer server;
    private final Path folder;

    public GameServer(Path folder) throws IOException {
        this.folder = folder.toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        // dot segments above the root stay at the root, as in RFC 3986
        String path = exchange.getRequestURI().normalize().getPath().replaceFirst("^(/\\.\\.)+", "");
        int status = 200;
        byte[] body;
        if ("POST".equals(exchange.getRequestMethod())) {
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String cookie = exchange.getRequestHeaders().getFirst("Cookie");
            if (cookie == null) {
                exchange.getResponseHeaders().add("Set-Cookie", "session=" + UUID.randomUUID() + "; Path=/");
            }
            body = ("path=" + path + "\nform=" + form + "\ncookie=" + cookie).getBytes(StandardCharsets.UTF_8);
        } else {
            Path file = folder.resolve("." + path).normalize();
            if (Files.isRegularFile(file)) {
                body = Files.readAllBytes(file);
            } else {
                status = 404;
                body = "Not found".getBytes(StandardCharsets.UTF_8);
            }
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
