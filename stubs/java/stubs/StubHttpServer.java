/*
 * Shared base of the stand-ins for the tracking backend server and the Qualiac REST server, which
 * can't be had here: a JDK HttpServer on 127.0.0.1 under one context path, JSON answers with Gson,
 * errors as {"message": ...}, and one lock around every request and every read-back.
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class StubHttpServer {

    protected static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final String contextPath;
    /** Guards start/stop apart from the state lock (this), since stop waits for the handler thread. */
    private final Object lifecycle = new Object();
    private HttpServer server;
    /** Path after the context path of every request that arrived. */
    private final List<String> requestPaths = new ArrayList<>();

    protected StubHttpServer(String contextPath) {
        this.contextPath = contextPath;
    }

    /** Starts listening on 127.0.0.1; port 0 picks a free port. */
    public void start(int port) {
        synchronized (lifecycle) {
            startLocked(port);
        }
    }

    private void startLocked(int port) {
        if (server != null) {
            throw new IllegalStateException("already started");
        }
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext(contextPath, this::dispatch);
        server.start();
    }

    public void stop() {
        synchronized (lifecycle) {
            if (server != null) {
                server.stop(0);
                server = null;
            }
        }
    }

    public int port() {
        synchronized (lifecycle) {
            if (server == null) {
                throw new IllegalStateException("not started");
            }
            return server.getAddress().getPort();
        }
    }

    /** Base URL, e.g. http://127.0.0.1:54321/api/v1 */
    public String url() {
        return "http://127.0.0.1:" + port() + contextPath;
    }

    /** Number of requests, accepted or not, whose path after the context path starts with the prefix. */
    public synchronized int requestCount(String pathPrefix) {
        int count = 0;
        for (String path : requestPaths) {
            if (path.startsWith(pathPrefix)) {
                count++;
            }
        }
        return count;
    }

    /** Answers one request; called with this server's lock held. */
    protected abstract Reply handle(Request request) throws HttpError;

    private void dispatch(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Request request = new Request(exchange, contextPath);
            synchronized (this) {
                requestPaths.add(request.path);
                reply = handle(request);
            }
        } catch (HttpError e) {
            reply = Reply.error(e.status, e.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = Reply.error(500, "internal error: " + e);
        }
        try {
            send(exchange, reply);
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, Reply reply) throws IOException {
        if (reply.body == null) {
            exchange.sendResponseHeaders(reply.status, -1);
            return;
        }
        byte[] bytes = GSON.toJson(reply.body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply.status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Reads a data file beside the stand-in as a JSON object. */
    protected static JsonObject readDataFile(File file) {
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException("cannot read " + file, e);
        }
    }

    /** Non-empty string member of a JSON object, or null. */
    protected static String text(JsonObject object, String name) {
        JsonElement value = object.get(name);
        if (value == null || !value.isJsonPrimitive()) {
            return null;
        }
        String s = value.getAsString();
        return s.isEmpty() ? null : s;
    }

    protected static void requireMethod(Request request, String method) throws HttpError {
        if (!request.method.equals(method)) {
            throw new HttpError(405, request.method + " not allowed on /" + request.path);
        }
    }

    /** Lower-case hex of the bytes. */
    protected static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** One incoming request, read completely. */
    protected static final class Request {
        final String method;
        /** Path after the context path, without leading slash, e.g. "users/alice/app-rights". */
        final String path;
        /** Percent-decoded path segments, empty ones dropped. */
        final List<String> segments;
        final String authorization;
        final byte[] body;
        /** The full request URL as the client addressed it. */
        final String url;

        private Request(HttpExchange exchange, String contextPath) throws IOException, HttpError {
            method = exchange.getRequestMethod();
            String rawPath = exchange.getRequestURI().getRawPath();
            String rest = rawPath.substring(Math.min(contextPath.length(), rawPath.length()));
            while (rest.startsWith("/")) {
                rest = rest.substring(1);
            }
            List<String> parts = new ArrayList<>();
            for (String part : rest.split("/")) {
                if (!part.isEmpty()) {
                    parts.add(decode(part));
                }
            }
            path = decode(rest);
            segments = Collections.unmodifiableList(parts);
            authorization = exchange.getRequestHeaders().getFirst("Authorization");
            try (InputStream in = exchange.getRequestBody()) {
                body = in.readAllBytes();
            }
            String host = exchange.getRequestHeaders().getFirst("Host");
            if (host == null) {
                host = "127.0.0.1:" + exchange.getLocalAddress().getPort();
            }
            String query = exchange.getRequestURI().getRawQuery();
            url = "http://" + host + rawPath + (query == null ? "" : "?" + query);
        }

        /** The body as a JSON object, else 400. */
        JsonObject jsonBody() throws HttpError {
            try {
                JsonElement element = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
                if (element.isJsonObject()) {
                    return element.getAsJsonObject();
                }
            } catch (JsonParseException e) {
                // answered below
            }
            throw new HttpError(400, "request body must be a JSON object");
        }

        private static String decode(String segment) throws HttpError {
            // path encoding: '+' is a plain character, only %XX escapes are decoded
            try {
                return URLDecoder.decode(segment.replace("+", "%2B"), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                throw new HttpError(400, "malformed path: " + segment);
            }
        }
    }

    /** Status and JSON body (null = no body). */
    protected static final class Reply {
        final int status;
        final JsonElement body;

        private Reply(int status, JsonElement body) {
            this.status = status;
            this.body = body;
        }

        static Reply json(int status, JsonElement body) {
            return new Reply(status, body);
        }

        static Reply noContent() {
            return new Reply(204, null);
        }

        static Reply error(int status, String message) {
            JsonObject body = new JsonObject();
            body.addProperty("message", message);
            return new Reply(status, body);
        }
    }

    /** Ends a request with the given status and {"message"}. */
    protected static final class HttpError extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
