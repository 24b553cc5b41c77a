/*
 * A stand-in for the ValneRia backend, for local runs only. It is NOT the real attribution server:
 * it keeps everything in memory, matches nothing beyond the rules below, and answers only the
 * calls the SDK makes (see src/main/java/com/valneria/sdk/core/network/). Every answer comes from
 * its command-line arguments or from what it has recorded since it started; nothing is canned.
 *
 * Run from the repository root:
 *   mvn -B -q -pl stubs compile exec:java -Dexec.args="--port 8080 --key DEV_KEY --short-link abc123=7:pid=media&c=spring"
 *
 * Arguments (all optional, keys and short links repeatable):
 *   --port N                  port to listen on, default 8080; binds 127.0.0.1 only
 *   --key KEY                 a dev key that validate-api-key accepts
 *   --short-link HASH=TEMPLATE_ID[:k1=v1&k2=v2]
 *                             a short link the resolver knows. The hash ends at the first '=',
 *                             the template id (an integer) at the first ':' after it; the
 *                             parameters are '&'-separated k=v pairs, each key and value
 *                             URL-decoded (UTF-8), so a literal '&' or '=' is written %26 / %3D.
 *                             Without ':' the link resolves with empty parameters.
 *
 * Endpoints (one port; any other method or path gets 404):
 *   POST /validate-api-key            body {"apiKey","appId"}: 200 {"isValid":true} if apiKey was
 *                                     given with --key, else 401 {"isValid":false}
 *   POST /event                       records and prints the body ("event: ..."), 200 {}
 *   POST /click/{app_id}              records and prints the body ("click <app_id>: ..."), 200 {}
 *   GET  /deferred-deeplink?app_id=&advertising_id=&token=&timestamp=
 *                                     newest recorded click whose advertising_id equals the
 *                                     advertising_id asked, or whose tok equals the token asked
 *                                     (non-blank values only): 200 with its deep_link_value and
 *                                     deep_link_sub1..5; else 404
 *   GET  /api/v1/short-links/{hash}   200 {"template_id":N,"parameters":{...}} for a --short-link
 *                                     hash, else 404
 * A POST /event or /click body that is not a JSON object is printed and answered 400 (not
 * recorded). The {} success body is a valid EventResponseEnvelope with no retry_in_ms and no
 * opt_out, i.e. the SDK's defaults.
 */
package com.valneria.stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

public final class BackendStub {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /** One recorded POST /click/{app_id}. */
    private record Click(String appId, JsonObject body) {}

    /** One --short-link argument. */
    private record ShortLink(int templateId, Map<String, String> parameters) {}

    private final Set<String> keys;
    private final Map<String, ShortLink> shortLinks;
    private final List<Click> clicks = Collections.synchronizedList(new ArrayList<>());
    private final List<JsonObject> events = Collections.synchronizedList(new ArrayList<>());

    private BackendStub(Set<String> keys, Map<String, ShortLink> shortLinks) {
        this.keys = keys;
        this.shortLinks = shortLinks;
    }

    public static void main(String[] args) throws Exception {
        int port = 8080;
        Set<String> keys = new LinkedHashSet<>();
        Map<String, ShortLink> shortLinks = new LinkedHashMap<>();
        try {
            for (int i = 0; i < args.length; i++) {
                String name = args[i];
                if (name.equals("--help") || name.equals("-h")) {
                    usage(null);
                }
                if (i + 1 >= args.length) {
                    throw new IllegalArgumentException(name + " needs a value");
                }
                String value = args[++i];
                switch (name) {
                    case "--port" -> port = Integer.parseInt(value);
                    case "--key" -> keys.add(value);
                    case "--short-link" -> parseShortLink(value, shortLinks);
                    default -> throw new IllegalArgumentException("unknown argument " + name);
                }
            }
        } catch (IllegalArgumentException e) {
            usage(e.getMessage());
        }

        BackendStub stub = new BackendStub(keys, shortLinks);
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", stub::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> server.stop(0)));

        Map<String, Object> links = new LinkedHashMap<>();
        shortLinks.forEach((hash, link) -> links.put(hash, link.templateId() + ":" + link.parameters()));
        print("ValneRia backend stand-in (not the real server) listening on http://127.0.0.1:"
                + server.getAddress().getPort() + " keys=" + keys + " short-links=" + links);
        new CountDownLatch(1).await(); // serve until the process is stopped
    }

    private static void usage(String error) {
        if (error != null) {
            System.err.println("error: " + error);
        }
        System.err.println("usage: [--port N] [--key KEY]... [--short-link HASH=TEMPLATE_ID[:k1=v1&k2=v2]]...");
        System.err.flush();
        System.exit(error == null ? 0 : 2);
    }

    private static void parseShortLink(String spec, Map<String, ShortLink> into) {
        int eq = spec.indexOf('=');
        if (eq <= 0) {
            throw new IllegalArgumentException("--short-link wants HASH=TEMPLATE_ID[:k=v&...], got " + spec);
        }
        String hash = spec.substring(0, eq);
        String rest = spec.substring(eq + 1);
        int colon = rest.indexOf(':');
        String id = colon < 0 ? rest : rest.substring(0, colon);
        int templateId;
        try {
            templateId = Integer.parseInt(id.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("--short-link template id is not an integer: " + spec);
        }
        Map<String, String> parameters = new LinkedHashMap<>();
        if (colon >= 0) {
            for (String pair : rest.substring(colon + 1).split("&")) {
                if (pair.isEmpty()) continue;
                int e = pair.indexOf('=');
                String k = e < 0 ? pair : pair.substring(0, e);
                String v = e < 0 ? "" : pair.substring(e + 1);
                parameters.put(decode(k), decode(v));
            }
        }
        into.put(hash, new ShortLink(templateId, parameters));
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getRawPath();
            if (method.equals("POST") && path.equals("/validate-api-key")) {
                validateApiKey(ex);
            } else if (method.equals("POST") && path.equals("/event")) {
                event(ex);
            } else if (method.equals("POST") && path.startsWith("/click/") && isSegment(path, "/click/")) {
                click(ex, decode(path.substring("/click/".length())));
            } else if (method.equals("GET") && path.equals("/deferred-deeplink")) {
                deferredDeepLink(ex);
            } else if (method.equals("GET") && path.startsWith("/api/v1/short-links/")
                    && isSegment(path, "/api/v1/short-links/")) {
                shortLink(ex, decode(path.substring("/api/v1/short-links/".length())));
            } else {
                print("404 " + method + " " + ex.getRequestURI());
                send(ex, 404, null);
            }
        } catch (RuntimeException e) {
            print("500 " + ex.getRequestMethod() + " " + ex.getRequestURI() + ": " + e);
            send(ex, 500, null);
        } finally {
            ex.close();
        }
    }

    private void validateApiKey(HttpExchange ex) throws IOException {
        JsonObject body = asObject(readBody(ex));
        String apiKey = body == null ? null : string(body, "apiKey");
        String appId = body == null ? null : string(body, "appId");
        boolean valid = apiKey != null && keys.contains(apiKey);
        print("validate-api-key appId=" + appId + " apiKey=" + apiKey + " -> " + (valid ? "200 valid" : "401 invalid"));
        JsonObject answer = new JsonObject();
        answer.addProperty("isValid", valid);
        send(ex, valid ? 200 : 401, answer);
    }

    private void event(HttpExchange ex) throws IOException {
        String raw = readBody(ex);
        JsonObject body = asObject(raw);
        if (body == null) {
            print("event (not a JSON object, 400): " + oneLine(raw));
            send(ex, 400, null);
            return;
        }
        events.add(body);
        print("event: " + GSON.toJson(body));
        send(ex, 200, new JsonObject());
    }

    private void click(HttpExchange ex, String appId) throws IOException {
        String raw = readBody(ex);
        JsonObject body = asObject(raw);
        if (body == null) {
            print("click " + appId + " (not a JSON object, 400): " + oneLine(raw));
            send(ex, 400, null);
            return;
        }
        clicks.add(new Click(appId, body));
        print("click " + appId + ": " + GSON.toJson(body));
        send(ex, 200, new JsonObject());
    }

    private void deferredDeepLink(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String advertisingId = q.get("advertising_id");
        String token = q.get("token");
        Click match = null;
        synchronized (clicks) {
            for (int i = clicks.size() - 1; i >= 0 && match == null; i--) {
                JsonObject c = clicks.get(i).body();
                if (same(advertisingId, string(c, "advertising_id")) || same(token, string(c, "tok"))) {
                    match = clicks.get(i);
                }
            }
        }
        String asked = "deferred-deeplink app_id=" + q.get("app_id") + " advertising_id=" + advertisingId
                + " token=" + token + " timestamp=" + q.get("timestamp");
        if (match == null) {
            print(asked + " -> 404 no matching click");
            send(ex, 404, null);
            return;
        }
        JsonObject answer = new JsonObject();
        for (String field : new String[] {"deep_link_value", "deep_link_sub1", "deep_link_sub2",
                "deep_link_sub3", "deep_link_sub4", "deep_link_sub5"}) {
            String value = string(match.body(), field);
            if (value != null) answer.addProperty(field, value);
        }
        print(asked + " -> 200 " + GSON.toJson(answer) + " (click for " + match.appId() + ")");
        send(ex, 200, answer);
    }

    private void shortLink(HttpExchange ex, String hash) throws IOException {
        ShortLink link = shortLinks.get(hash);
        if (link == null) {
            print("short-link " + hash + " -> 404 unknown");
            send(ex, 404, null);
            return;
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("template_id", link.templateId());
        answer.add("parameters", GSON.toJsonTree(link.parameters()));
        print("short-link " + hash + " -> 200 " + GSON.toJson(answer));
        send(ex, 200, answer);
    }

    // --- helpers ---

    /** True when path is prefix + exactly one non-empty segment. */
    private static boolean isSegment(String path, String prefix) {
        String rest = path.substring(prefix.length());
        return !rest.isEmpty() && rest.indexOf('/') < 0;
    }

    /** Both values non-blank and equal. */
    private static boolean same(String asked, String recorded) {
        return asked != null && !asked.isBlank() && recorded != null && !recorded.isBlank()
                && asked.equals(recorded);
    }

    /** A primitive member as a string (numbers and booleans included), else null. */
    private static String string(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    private static JsonObject asObject(String raw) {
        try {
            JsonElement e = JsonParser.parseString(raw);
            return e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int e = pair.indexOf('=');
            out.put(decode(e < 0 ? pair : pair.substring(0, e)), e < 0 ? "" : decode(pair.substring(e + 1)));
        }
        return out;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static String readBody(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static String oneLine(String s) {
        return s.replace("\r", "\\r").replace("\n", "\\n");
    }

    /** Sends a JSON body, or no body when json is null. */
    private static void send(HttpExchange ex, int status, JsonElement json) throws IOException {
        if (json == null) {
            ex.sendResponseHeaders(status, -1);
            return;
        }
        byte[] bytes = GSON.toJson(json).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void print(String line) {
        synchronized (System.out) {
            System.out.println(line);
            System.out.flush();
        }
    }
}
