/*
 * Stand-in for the chat server's event endpoint, and nothing more: the real server can't be had here.
 * Run: java stubs/EventServer.java PORT TOKEN...
 * GET /api/events?token=T answers 401 unless T is one of the given tokens, else 200 text/event-stream,
 * kept open. Each line read from standard input (a JSON event) goes to every open stream as "data: LINE".
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public class EventServer {
    private final HttpServer server;
    private final List<String> tokens;
    private final List<HttpExchange> streams = new CopyOnWriteArrayList<>();

    public EventServer(int port, String... tokens) throws IOException {
        this.tokens = Arrays.asList(tokens);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/api/events", this::events);
        server.start();
    }

    public int port() { return server.getAddress().getPort(); }

    public int openStreams() { return streams.size(); }

    private void events(HttpExchange ex) throws IOException {
        String token = null;
        String query = ex.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("token=")) token = URLDecoder.decode(pair.substring(6), StandardCharsets.UTF_8);
        }
        if (token == null || !tokens.contains(token)) {
            ex.sendResponseHeaders(401, -1);
            ex.close();
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "text/event-stream");
        ex.sendResponseHeaders(200, 0);
        ex.getResponseBody().flush();
        streams.add(ex);
        System.out.println("stream opened for " + token);
    }

    /** Sends one event line to every open stream; a stream that fails to take it is dropped. */
    public void send(String line) {
        byte[] bytes = ("data: " + line + "\n\n").getBytes(StandardCharsets.UTF_8);
        for (HttpExchange ex : streams) {
            try {
                OutputStream out = ex.getResponseBody();
                out.write(bytes);
                out.flush();
            } catch (IOException e) {
                streams.remove(ex);
                ex.close();
            }
        }
    }

    /** Ends every open stream, then stops serving. */
    public void stop() {
        for (HttpExchange ex : streams) {
            streams.remove(ex);
            ex.close();
        }
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: java stubs/EventServer.java PORT TOKEN...");
            System.exit(2);
        }
        EventServer s = new EventServer(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
        System.out.println("event server on 127.0.0.1:" + s.port() + "; type one JSON event a line");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (!line.trim().isEmpty()) s.send(line.trim());
        }
    }
}
