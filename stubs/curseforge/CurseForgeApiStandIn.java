/*
 * One handler under /v1/ checks the key, matches the route, rereads the data file and then hands
 * off to page or changelog. A null result from either becomes 404, and answer writes every reply
 * as JSON.
 */
package curseforge;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for CurseForge's API on 127.0.0.1 (--port, --api-key, --data FILE, --max-page-size,
 * default 50). The data file is JSON, {"projects": {"<id>": [file, ...]}}, each file as the API
 * lists it plus its HTML "changelog"; it is read at each request. Answers GET
 * /v1/mods/{id}/files?index=&pageSize= with a page of files and GET
 * /v1/mods/{id}/files/{fileId}/changelog with {"data": html}; a wrong x-api-key gets 403 and what
 * the file does not hold 404.
 */
public final class CurseForgeApiStandIn {
    private static final Pattern ROUTE = Pattern.compile("/v1/mods/(\\d+)/files(?:/(\\d+)/changelog)?");

    private CurseForgeApiStandIn() {
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(option(args, "--port", "8787")), option(args, "--api-key", ""),
                Path.of(option(args, "--data", "curseforge-data.json")),
                Integer.parseInt(option(args, "--max-page-size", "50")));
        System.out.println("CurseForge stand-in listening on http://127.0.0.1:" + server.getAddress().getPort() + "/v1");
    }

    public static HttpServer start(int port, String apiKey, Path data, int maxPageSize) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v1/", exchange -> {
            try (exchange) {
                if (!apiKey.equals(exchange.getRequestHeaders().getFirst("x-api-key"))) {
                    answer(exchange, 403, error("Forbidden: invalid API key"));
                    return;
                }
                Matcher route = ROUTE.matcher(exchange.getRequestURI().getPath());
                JsonObject projects = JsonParser.parseString(Files.readString(data, StandardCharsets.UTF_8))
                        .getAsJsonObject().getAsJsonObject("projects");
                JsonArray files = route.matches() && "GET".equals(exchange.getRequestMethod())
                        ? projects.getAsJsonArray(route.group(1)) : null;
                JsonObject body = files == null ? null
                        : route.group(2) == null ? page(files, query(exchange), maxPageSize)
                        : changelog(files, Long.parseLong(route.group(2)));
                answer(exchange, body == null ? 404 : 200, body == null ? error("Not found") : body);
            }
        });
        server.start();
        return server;
    }

    private static JsonObject page(JsonArray files, Map<String, String> query, int maxPageSize) {
        int index = Math.max(0, Integer.parseInt(query.getOrDefault("index", "0")));
        int pageSize = Math.max(1, Math.min(maxPageSize, Integer.parseInt(query.getOrDefault("pageSize", "50"))));
        JsonArray data = new JsonArray();
        for (int position = index; position < Math.min(files.size(), index + pageSize); position++) {
            JsonObject file = files.get(position).getAsJsonObject().deepCopy();
            file.remove("changelog");
            data.add(file);
        }
        JsonObject pagination = new JsonObject();
        pagination.addProperty("index", index);
        pagination.addProperty("pageSize", pageSize);
        pagination.addProperty("resultCount", data.size());
        pagination.addProperty("totalCount", files.size());
        JsonObject body = new JsonObject();
        body.add("data", data);
        body.add("pagination", pagination);
        return body;
    }

    private static JsonObject changelog(JsonArray files, long fileId) {
        for (JsonElement file : files) {
            if (file.getAsJsonObject().get("id").getAsLong() == fileId) {
                JsonObject body = new JsonObject();
                body.add("data", file.getAsJsonObject().get("changelog"));
                return body;
            }
        }
        return null;
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> values = new HashMap<>();
        String raw = exchange.getRequestURI().getQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            values.put(parts[0], parts.length > 1 ? parts[1] : "");
        }
        return values;
    }

    private static JsonObject error(String message) {
        JsonObject body = new JsonObject();
        body.addProperty("error", message);
        return body;
    }

    private static void answer(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private static String option(String[] args, String name, String fallback) {
        int index = Arrays.asList(args).indexOf(name);
        return index >= 0 && index + 1 < args.length ? args[index + 1] : fallback;
    }
}
