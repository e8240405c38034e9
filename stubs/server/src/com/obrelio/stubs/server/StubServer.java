/*
 * Stand-in for the app's backend (https://203.0.113.10/api), which can't be had: a small working
 * server, in memory, written from the app's callers. The app's JVM uses it as its HTTPS proxy, so
 * requests arrive through a CONNECT tunnel (Tunnel); only host 203.0.113.10 is answered, any other
 * host gets 502.
 * This file: start, routing, the request (query, JSON body, multipart), the {"c","m"} envelope,
 * the session, paging and the uploaded files.
 */
package com.obrelio.stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.Function;

public class StubServer {
    public static final String HOST = "203.0.113.10";
    public static final String BASE_URL = "https://" + HOST + "/api";

    private static StubServer running;

    final Store store = new Store();
    private final Map<String, Route> routes = new HashMap<>();
    private HttpsServer http;
    private int port;

    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    // ---------------------------------------------------------------- public API
    /** Starts the stand-in once per JVM on 127.0.0.1:${https.proxyPort}, seed from ${stub.seed}. */
    public static synchronized StubServer ensureStarted() {
        if (running == null) {
            Integer port = Integer.getInteger("https.proxyPort");
            if (port == null) {
                throw new IllegalStateException("stand-in backend: set -Dhttps.proxyPort (the port it listens on)");
            }
            String seed = System.getProperty("stub.seed");
            StubServer s = new StubServer();
            try {
                s.store.loadSeed(seed == null ? null : Path.of(seed));
                s.start(port);
            } catch (IOException e) {
                throw new IllegalStateException("stand-in backend: cannot start on 127.0.0.1:" + port + ": " + e, e);
            }
            running = s;
        }
        return running;
    }

    public static void main(String[] args) throws InterruptedException {
        StubServer s = ensureStarted();
        System.out.println("stand-in backend for " + BASE_URL + " listening on 127.0.0.1:" + s.port + " (HTTPS proxy, CONNECT)");
        Thread.currentThread().join();
    }

    /** The last verification code "sent" to phone (the SMS gateway's outbox), or null. */
    public static String lastSmsCode(String phone) {
        StubServer s;
        synchronized (StubServer.class) {
            s = running;
        }
        if (s == null) return null;
        synchronized (s.store) {
            return s.store.smsOutbox.get(phone);
        }
    }

    public int getPort() {
        return port;
    }

    // ---------------------------------------------------------------- start, routing
    private void start(int port) throws IOException {
        AccountApi.register(this);
        QuestionApi.register(this);
        FriendApi.register(this);
        CommunityApi.register(this);
        http = HttpsServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[]{127, 0, 0, 1}), 0), 50);
        http.setHttpsConfigurator(new HttpsConfigurator(Tunnel.serverContext()));
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-backend");
            t.setDaemon(true);
            return t;
        }));
        // started from a daemon thread, the server's dispatcher is a daemon too: it does not keep
        // a test JVM alive (main() waits on its own)
        Thread starter = new Thread(http::start, "stand-in-backend-start");
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        this.port = Tunnel.start(port, http.getAddress().getPort());
    }

    enum Method { GET, POST }

    private static class Route {
        final Method method;
        final Function<Req, Object> handler;

        Route(Method method, Function<Req, Object> handler) {
            this.method = method;
            this.handler = handler;
        }
    }

    /** path is below /api, e.g. "/insecure/self"; the app sends these with query parameters. */
    void get(String path, Function<Req, Object> handler) {
        routes.put(path, new Route(Method.GET, handler));
    }

    /** The app posts these with a JSON body or multipart/form-data. */
    void post(String path, Function<Req, Object> handler) {
        routes.put(path, new Route(Method.POST, handler));
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            String host = uri.getHost();
            int uriPort = uri.getPort();
            if (host == null) { // origin form: take the Host header
                String h = ex.getRequestHeaders().getFirst("Host");
                if (h != null) {
                    int i = h.lastIndexOf(':');
                    host = i > 0 ? h.substring(0, i) : h;
                    uriPort = i > 0 ? parsePort(h.substring(i + 1)) : -1;
                }
            }
            if (!HOST.equals(host) || (uriPort != -1 && uriPort != 443) || "CONNECT".equals(ex.getRequestMethod())) {
                plain(ex, 502, "Bad Gateway: the stand-in answers only https://" + HOST + "/api\n");
                return;
            }
            String path = uri.getRawPath() == null ? "" : uri.getRawPath();
            if (!path.startsWith("/api/")) {
                plain(ex, 404, "Not Found\n");
                return;
            }
            path = path.substring(4);
            if (path.startsWith("/files/")) {
                serveFile(ex, path.substring(7));
                return;
            }
            Route route = routes.get(path);
            if (route == null) {
                plain(ex, 404, "Not Found: " + path + "\n");
                return;
            }
            if (!route.method.name().equals(ex.getRequestMethod())) {
                ex.getResponseHeaders().set("Allow", route.method.name());
                plain(ex, 405, "Method Not Allowed: " + path + " takes " + route.method + "\n");
                return;
            }
            JsonElement m;
            int c = 0;
            try {
                Req req = new Req(this, ex, uri);
                synchronized (store) {
                    store.settleEnded();
                    m = Json.of(route.handler.apply(req));
                }
            } catch (ApiError e) {
                c = e.code;
                m = new JsonPrimitive(e.getMessage());
            }
            JsonObject env = new JsonObject();
            env.addProperty("c", c);
            env.add("m", m == null ? JsonNull.INSTANCE : m);
            byte[] body = GSON.toJson(env).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            plain(ex, 500, "Internal error: " + e + "\n");
        } finally {
            ex.close();
        }
    }

    private static int parsePort(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return -2;
        }
    }

    private void serveFile(HttpExchange ex, String name) throws IOException {
        Store.StoredFile f;
        synchronized (store) {
            f = store.files.get(name);
        }
        if (f == null || !("GET".equals(ex.getRequestMethod()) || "HEAD".equals(ex.getRequestMethod()))) {
            plain(ex, 404, "Not Found\n");
            return;
        }
        ex.getResponseHeaders().set("Content-Type", f.contentType);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(200, head ? -1 : f.bytes.length);
        if (!head) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(f.bytes);
            }
        }
    }

    private static void plain(HttpExchange ex, int status, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }

    // ---------------------------------------------------------------- errors, paging, JSON
    /** A failure answered as {"c": code, "m": message}. */
    static class ApiError extends RuntimeException {
        final int code;

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    static ApiError fail(String message) {
        return new ApiError(1, message);
    }

    /** PageData {totalRecordCount, queryRecordCount, records}: page counts from 0, size rows (default 10). */
    static <T> JsonObject page(Req req, List<T> all, Function<T, Object> row) {
        int page = Math.max(0, req.intOr("page", 0));
        int size = req.intOr("size", 10);
        if (size <= 0) size = 10;
        JsonArray records = new JsonArray();
        long from = (long) page * size;
        for (long i = from; i < Math.min(all.size(), from + size); i++) {
            records.add(Json.of(row.apply(all.get((int) i))));
        }
        JsonObject o = new JsonObject();
        o.addProperty("totalRecordCount", all.size());
        o.addProperty("queryRecordCount", records.size());
        o.add("records", records);
        return o;
    }

    static JsonObject emptyPage() {
        JsonObject o = new JsonObject();
        o.addProperty("totalRecordCount", 0);
        o.addProperty("queryRecordCount", 0);
        o.add("records", new JsonArray());
        return o;
    }

    /** Small JSON builders: Json.obj("id", 1, "name", "x"); values may be JSON, lists, numbers, text. */
    static class Json {
        static JsonObject obj(Object... kv) {
            JsonObject o = new JsonObject();
            for (int i = 0; i + 1 < kv.length; i += 2) {
                o.add((String) kv[i], of(kv[i + 1]));
            }
            return o;
        }

        static JsonElement of(Object v) {
            if (v == null) return JsonNull.INSTANCE;
            if (v instanceof JsonElement) return (JsonElement) v;
            if (v instanceof Number) return new JsonPrimitive((Number) v);
            if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
            if (v instanceof String) return new JsonPrimitive((String) v);
            if (v instanceof Iterable) {
                JsonArray a = new JsonArray();
                for (Object x : (Iterable<?>) v) a.add(of(x));
                return a;
            }
            return GSON.toJsonTree(v);
        }
    }

    // ---------------------------------------------------------------- the request
    /**
     * One call's parameters, read the way the app sends them: the query string (GET), a JSON body
     * (POST), or multipart/form-data text parts and files (repeated names kept in order).
     */
    static class Req {
        final StubServer server;
        final Store store;
        final Map<String, List<String>> params = new LinkedHashMap<>();
        final Map<String, List<Multipart.Part>> files = new LinkedHashMap<>();
        JsonObject json;
        final String token;

        Req(StubServer server, HttpExchange ex, URI uri) throws IOException {
            this.server = server;
            this.store = server.store;
            parseQuery(uri.getRawQuery());
            String t = ex.getRequestHeaders().getFirst("token");
            token = t == null || t.trim().isEmpty() ? null : t.trim();
            byte[] body;
            try (InputStream in = ex.getRequestBody()) {
                body = in.readAllBytes();
            }
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (body.length > 0) {
                if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
                    for (Multipart.Part p : Multipart.parse(body, type)) {
                        if (p.filename != null) {
                            files.computeIfAbsent(p.name, k -> new ArrayList<>()).add(p);
                        } else {
                            params.computeIfAbsent(p.name, k -> new ArrayList<>()).add(p.text());
                        }
                    }
                } else {
                    String s = new String(body, StandardCharsets.UTF_8).trim();
                    if (s.startsWith("{")) {
                        try {
                            json = JsonParser.parseString(s).getAsJsonObject();
                        } catch (RuntimeException e) {
                            throw new ApiError(1, "请求格式错误");
                        }
                    } else if (s.contains("=")) {
                        parseQuery(s);
                    }
                }
            }
        }

        /** Values left unencoded arrive as raw UTF-8 read as ISO-8859-1 (where the JDK server lets them through). */
        private void parseQuery(String raw) {
            if (raw == null || raw.isEmpty()) return;
            boolean high = false;
            for (int i = 0; i < raw.length(); i++) {
                if (raw.charAt(i) > 0x7f) high = true;
            }
            if (high) {
                boolean latin1 = true;
                for (int i = 0; i < raw.length(); i++) {
                    if (raw.charAt(i) > 0xff) latin1 = false;
                }
                if (latin1) raw = new String(raw.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            }
            for (String pair : raw.split("&")) {
                if (pair.isEmpty()) continue;
                int i = pair.indexOf('=');
                String k = decode(i < 0 ? pair : pair.substring(0, i));
                String v = i < 0 ? "" : decode(pair.substring(i + 1));
                params.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
            }
        }

        private static String decode(String s) {
            try {
                return URLDecoder.decode(s, StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                return s;
            }
        }

        /** A text value from the JSON body, else the first query/form value; null if absent. */
        String str(String name) {
            if (json != null && json.has(name) && !json.get(name).isJsonNull()) {
                JsonElement e = json.get(name);
                return e.isJsonPrimitive() ? e.getAsString() : e.toString();
            }
            List<String> l = params.get(name);
            return l == null || l.isEmpty() ? null : l.get(0);
        }

        /** Every value of a repeated name (query, form) or of a JSON array. */
        List<String> all(String name) {
            List<String> out = new ArrayList<>();
            if (json != null && json.has(name) && !json.get(name).isJsonNull()) {
                JsonElement e = json.get(name);
                if (e.isJsonArray()) {
                    for (JsonElement x : e.getAsJsonArray()) {
                        if (!x.isJsonNull()) out.add(x.getAsString());
                    }
                } else {
                    out.add(e.getAsString());
                }
                return out;
            }
            List<String> l = params.get(name);
            if (l != null) out.addAll(l);
            return out;
        }

        String text(String name) {
            String s = str(name);
            return s == null ? null : s.trim();
        }

        Long lng(String name) {
            String s = text(name);
            if (s == null || s.isEmpty() || "null".equals(s)) return null;
            try {
                return Long.parseLong(s);
            } catch (NumberFormatException e) {
                try {
                    return (long) Double.parseDouble(s);
                } catch (NumberFormatException e2) {
                    throw fail("参数错误：" + name);
                }
            }
        }

        long need(String name) {
            Long v = lng(name);
            if (v == null) throw fail("缺少参数：" + name);
            return v;
        }

        int intOr(String name, int dft) {
            Long v = lng(name);
            return v == null ? dft : v.intValue();
        }

        Double dbl(String name) {
            String s = text(name);
            if (s == null || s.isEmpty() || "null".equals(s)) return null;
            try {
                return Double.parseDouble(s);
            } catch (NumberFormatException e) {
                throw fail("参数错误：" + name);
            }
        }

        /** "true"/"1" are true, "false"/"0" false, absent null. */
        Boolean bool(String name) {
            String s = text(name);
            if (s == null || s.isEmpty()) return null;
            return "true".equalsIgnoreCase(s) || "1".equals(s);
        }

        List<Multipart.Part> files(String name) {
            return files.getOrDefault(name, List.of());
        }

        /** The caller, required: no token 2561, unknown token 2562. */
        Store.User me() {
            if (token == null) throw new ApiError(2561, "请先登录");
            Store.User u = meOrNull();
            if (u == null) throw new ApiError(2562, "登录失效，请重新登录");
            return u;
        }

        /** For "mine" lists: no token is nobody (null); an unknown token is 2562. */
        Store.User meOrNull() {
            if (token == null) return null;
            Long id = store.tokens.get(token);
            Store.User u = id == null ? null : store.users.get(id);
            if (u == null) throw new ApiError(2562, "登录失效，请重新登录");
            return u;
        }

        /** For public calls: whoever the token names, else nobody. */
        Store.User viewer() {
            Long id = token == null ? null : store.tokens.get(token);
            return id == null ? null : store.users.get(id);
        }
    }
}
