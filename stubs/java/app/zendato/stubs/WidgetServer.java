// Stand-in for zendato's widget backend, which can't be had here: a small HTTP server on
// 127.0.0.1 with only the endpoints that WidgetApi calls. It keeps its own state in memory,
// seeded from a data file (stubs/widget-server.json): todos and events for Your Day, projects and
// a running timer for Time Tracking, check-ins, and the user's notifications. Widget payloads are
// built from that state, and actions change it.
//
//   java -cp <android-all jar, for org.json> stubs/java/app/zendato/stubs/WidgetServer.java \
//       <port> <token> [data file]
package app.zendato.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WidgetServer {
    private static final String BASE = "/api/v1/widgets/";
    private static final int PAGE_SIZE = 20;
    private static final DateTimeFormatter CLOCK =
            DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneOffset.UTC);

    private final HttpServer server;
    private final String token;
    private final JSONObject state;
    private final Set<String> devices = new HashSet<>();

    public WidgetServer(int port, String token, Path data) throws IOException, JSONException {
        this.token = token;
        this.state = new JSONObject(Files.readString(data));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(BASE, this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException, JSONException {
        if (args.length < 2) {
            System.err.println("usage: WidgetServer <port> <token> [data file]");
            System.exit(2);
        }
        Path data = Path.of(args.length > 2 ? args[2] : "stubs/widget-server.json");
        WidgetServer server = new WidgetServer(Integer.parseInt(args[0]), args[1], data);
        System.out.println("Widget backend on " + server.origin());
    }

    /** The origin the app's apiUrl points at, e.g. http://127.0.0.1:8787. */
    public String origin() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                send(exchange, 401, error("unauthorized"));
                return;
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String[] path = exchange.getRequestURI().getPath().substring(BASE.length()).split("/");
            String method = exchange.getRequestMethod();
            try {
                JSONObject reply = route(method, path, body, query(exchange.getRequestURI().getRawQuery()));
                send(exchange, reply == null ? 404 : 200, reply == null ? error("not found") : reply);
            } catch (JSONException | IllegalArgumentException e) {
                send(exchange, 400, error(e.getMessage()));
            } catch (IllegalStateException e) {
                send(exchange, 409, error(e.getMessage()));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        } finally {
            exchange.close();
        }
    }

    /** The reply envelope, or null for 404. */
    private JSONObject route(String method, String[] path, String body, Map<String, String> query) throws JSONException {
        if (method.equals("GET") && path.length == 1 && !path[0].equals("notifications")) {
            JSONObject data = switch (path[0]) {
                case "your-day" -> yourDay();
                case "time-tracking" -> timeTracking();
                case "check-in" -> checkIn();
                default -> null;
            };
            return data == null ? null : ok(data);
        }
        if (method.equals("POST") && path.length == 3 && path[0].equals("actions")) {
            JSONObject json = body.isBlank() ? new JSONObject() : new JSONObject(body);
            return act(path[1], path[2], json.has("value"), json.isNull("value") ? null : json.getInt("value"))
                    ? ok(new JSONObject()) : null;
        }
        if (path.length >= 1 && path[0].equals("notifications")) {
            if (method.equals("POST") && path.length == 2 && path[1].equals("devices")) {
                devices.add(new JSONObject(body).getString("device_id"));
                // The user's notifications so far are all unread for a new device.
                return ok(new JSONObject().put("cursor", 0));
            }
            if (method.equals("GET") && path.length == 1) {
                return devices.contains(query.get("device_id"))
                        ? ok(notifications(Long.parseLong(query.getOrDefault("after", "0")))) : null;
            }
            if (method.equals("DELETE") && path.length == 3 && path[1].equals("devices")) {
                return devices.remove(path[2]) ? new JSONObject().put("success", true) : null;
            }
        }
        return null;
    }

    private JSONObject yourDay() throws JSONException {
        JSONObject labels = state.getJSONObject("labels").getJSONObject("your-day");
        JSONArray today = new JSONArray();
        Instant now = Instant.now();
        Instant next = null;
        for (JSONObject event : list("events")) {
            Instant at = Instant.parse(event.getString("at"));
            if (at.isAfter(now) && (next == null || at.isBefore(next))) {
                next = at;
            }
            today.put(row(event, "event").put("icon", "event").put("at", event.getString("at"))
                    .put("time_label", CLOCK.format(at)));
        }
        Map<String, JSONArray> rows = new HashMap<>(Map.of("today", today,
                "due", new JSONArray(), "upcoming", new JSONArray()));
        for (JSONObject todo : list("todos")) {
            rows.get(todo.getString("section")).put(row(todo, "todo").put("icon", "todo")
                    .put("action", new JSONObject().put("type", "check").put("key", "todo.check")
                            .put("checked", todo.getBoolean("done"))));
        }
        JSONObject data = payload("your-day", labels, rows, "today", "due", "upcoming");
        return next == null ? data : data.put("refresh_at", next.toString());
    }

    private JSONObject timeTracking() throws JSONException {
        JSONObject labels = state.getJSONObject("labels").getJSONObject("time-tracking");
        JSONObject running = state.optJSONObject("running");
        JSONArray runningRows = new JSONArray();
        JSONArray projects = new JSONArray();
        for (JSONObject project : list("projects")) {
            JSONObject row = row(project, "project").put("icon", "timer")
                    .put("color", project.getString("color"));
            if (running != null && running.getString("project").equals(project.getString("id"))) {
                runningRows.put(row.put("live", "elapsed").put("at", running.getString("since"))
                        .put("action", button("timer.stop", "stop")));
            } else {
                long minutes = project.getLong("seconds") / 60;
                projects.put(row.put("subtitle", String.format("%dh %02dm", minutes / 60, minutes % 60))
                        .put("action", button("timer.start", "play")));
            }
        }
        return payload("time-tracking", labels,
                Map.of("running", runningRows, "projects", projects), "running", "projects");
    }

    private JSONObject checkIn() throws JSONException {
        JSONObject labels = state.getJSONObject("labels").getJSONObject("check-in");
        Map<String, JSONArray> rows = Map.of("today", new JSONArray(), "own", new JSONArray());
        for (JSONObject check : list("check_ins")) {
            String type = check.getString("type");
            JSONObject action = new JSONObject().put("type", type).put("key", "checkin." + type)
                    .put("value", check.opt("value"));
            if (type.equals("scale")) {
                action.put("options", check.getJSONArray("options"));
            }
            rows.get(check.getString("section")).put(row(check, "check-in").put("action", action));
        }
        return payload("check-in", labels, rows, "today", "own");
    }

    /** Applies an action to the state; false when the key and row name nothing. */
    private boolean act(String key, String rowId, boolean hasValue, Integer value) throws JSONException {
        Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        JSONObject running = state.optJSONObject("running");
        switch (key) {
            case "todo.check" -> {
                JSONObject todo = find("todos", rowId, null);
                if (todo == null) return false;
                todo.put("done", true);
            }
            case "timer.start", "timer.stop" -> {
                JSONObject project = find("projects", rowId, null);
                if (project == null) return false;
                boolean isRunning = running != null && running.getString("project").equals(rowId);
                if (key.equals("timer.stop") && !isRunning) {
                    throw new IllegalStateException("timer not running");
                }
                if (running != null) {
                    JSONObject stopped = find("projects", running.getString("project"), null);
                    stopped.put("seconds", stopped.getLong("seconds")
                            + (now.getEpochSecond() - Instant.parse(running.getString("since")).getEpochSecond()));
                }
                state.put("running", key.equals("timer.stop") ? JSONObject.NULL
                        : new JSONObject().put("project", rowId).put("since", now.toString()));
            }
            case "checkin.scale", "checkin.toggle", "checkin.counter" -> {
                String type = key.substring("checkin.".length());
                JSONObject check = find("check_ins", rowId, type);
                if (check == null) return false;
                if (!hasValue) {
                    throw new IllegalArgumentException("value missing");
                }
                if (type.equals("counter")) {
                    if (value == null || Math.abs(value) != 1) throw new IllegalArgumentException("step must be 1 or -1");
                    check.put("value", Math.max(0, check.optInt("value", 0) + value));
                } else if (type.equals("scale") && value != null && !hasOption(check, value)) {
                    throw new IllegalArgumentException("no such option");
                } else {
                    check.put("value", value == null ? JSONObject.NULL : value);
                }
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    private JSONObject notifications(long after) throws JSONException {
        JSONArray items = new JSONArray();
        long cursor = after;
        for (JSONObject notification : list("notifications")) {
            if (notification.getLong("id") > after && items.length() < PAGE_SIZE) {
                items.put(notification);
                cursor = notification.getLong("id");
            }
        }
        return new JSONObject().put("items", items).put("cursor", cursor);
    }

    private static boolean hasOption(JSONObject check, int value) throws JSONException {
        JSONArray options = check.getJSONArray("options");
        for (int i = 0; i < options.length(); i++) {
            if (options.getJSONObject(i).getInt("value") == value) return true;
        }
        return false;
    }

    private static JSONObject payload(String kind, JSONObject labels, Map<String, JSONArray> rows,
            String... sectionKeys) throws JSONException {
        JSONObject titles = labels.getJSONObject("sections");
        JSONArray sections = new JSONArray();
        for (String key : sectionKeys) {
            sections.put(new JSONObject().put("key", key).put("title", titles.optString(key, null))
                    .put("rows", rows.get(key)));
        }
        return new JSONObject().put("kind", kind).put("schema_version", 1)
                .put("labels", new JSONObject().put("title", labels.getString("title"))
                        .put("empty", labels.getString("empty")))
                .put("sections", sections);
    }

    private static JSONObject row(JSONObject item, String routeKey) throws JSONException {
        return new JSONObject().put("id", item.getString("id")).put("title", item.getString("title"))
                .put("subtitle", item.optString("subtitle", null))
                .put("route", new JSONObject().put("key", routeKey).put("id", item.getString("id")));
    }

    private static JSONObject button(String key, String icon) throws JSONException {
        return new JSONObject().put("type", "button").put("key", key).put("icon", icon);
    }

    private JSONObject find(String list, String id, String type) throws JSONException {
        for (JSONObject item : list(list)) {
            if (item.getString("id").equals(id) && (type == null || type.equals(item.getString("type")))) {
                return item;
            }
        }
        return null;
    }

    private Iterable<JSONObject> list(String name) throws JSONException {
        JSONArray array = state.getJSONArray(name);
        java.util.List<JSONObject> items = new java.util.ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            items.add(array.getJSONObject(i));
        }
        return items;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return values;
    }

    private static JSONObject ok(JSONObject data) throws JSONException {
        return new JSONObject().put("success", true).put("data", data);
    }

    private static JSONObject error(String message) throws JSONException {
        return new JSONObject().put("success", false).put("error", message);
    }

    private static void send(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(bytes);
        }
    }
}
