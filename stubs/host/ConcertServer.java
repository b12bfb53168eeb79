// Stands in for the app's HTTP servers server.example, concert-api.example and stick-api.example
// (all :8080): the JDK's HttpServer on 127.0.0.1, reached through the JVM's http.proxyHost and
// http.proxyPort settings, so requests come in proxy form. It answers from concert-data.json and
// from each request.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConcertServer {
    /** The data file's content; tests may change it before or while the app runs. */
    public final JSONObject data;
    /** "METHOD host/path[?query][ body]" for each request received. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /** ticket_idx values handed out by lib-down. */
    public final Set<Integer> issued = Collections.synchronizedSet(new HashSet<Integer>());
    private int lastTicketIdx;
    private HttpServer server;

    public ConcertServer() throws IOException, JSONException {
        this("stubs/host/concert-data.json");
    }

    public ConcertServer(String dataFile) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
    }

    /** Returns the port to put in http.proxyPort. */
    public int start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        URI uri = ex.getRequestURI();
        String method = ex.getRequestMethod(), path = uri.getRawPath(), query = uri.getRawQuery();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(method + " " + host + path + (query == null ? "" : "?" + query) + (body.isEmpty() ? "" : " " + body));
        try {
            JSONObject reply = answer(method, host, path, params(query), params(body));
            String file = data.getJSONObject("files").optString(host + path, null);
            if (reply != null)
                send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
            else if (method.equals("GET") && file != null)
                send(ex, 200, path.endsWith(".png") ? "image/png" : "application/octet-stream", Base64.getDecoder().decode(file));
            else
                send(ex, 404, "application/json", "{\"code\":404}".getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            send(ex, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private JSONObject answer(String method, String host, String path, Map<String, String> q, Map<String, String> form) throws JSONException {
        String at = method + " " + host + path;
        if (at.equals("GET server.example/api/apps/mobile")) {
            JSONObject app = data.getJSONObject("app");
            boolean required = compareVersions(q.getOrDefault("version", ""), app.getString("minimum")) < 0;
            return new JSONObject().put("code", 200).put("data", new JSONArray()
                    .put(new JSONObject().put("version", app.getString("latest")).put("required", required)));
        }
        if (at.equals("GET server.example/api/fw-down")) {
            JSONObject fw = data.getJSONObject("firmware");
            return new JSONObject().put("code", 200).put("version", fw.getString("version")).put("path", fw.getString("path"));
        }
        if (at.equals("GET server.example/api/events/view")) {
            JSONArray events = data.getJSONArray("events"), out = new JSONArray();
            for (int i = 0; i < events.length(); i++) {
                JSONObject e = new JSONObject(events.getJSONObject(i).toString());
                e.remove("lib");
                e.remove("tickets");
                out.put(e);
            }
            return out.length() == 0 ? new JSONObject().put("code", 204) : new JSONObject().put("code", 200).put("data", out);
        }
        if (at.equals("GET concert-api.example/api/lib-down"))
            return libDown(q);
        if (method.equals("POST") && host.equals("stick-api.example") && path.matches("/api/lib-down/\\d{1,9}")) {
            String idx = path.substring("/api/lib-down/".length());
            boolean ok = idx.equals(form.get("ticket_idx")) && issued.contains(Integer.parseInt(idx));
            return new JSONObject().put("code", ok ? 201 : 400);
        }
        return null;
    }

    /** Checks the event and the seat (or QR ticket id), then issues a ticket_idx. */
    private JSONObject libDown(Map<String, String> q) throws JSONException {
        JSONObject event = null, seat = null;
        JSONArray events = data.getJSONArray("events");
        for (int i = 0; i < events.length(); i++)
            if (String.valueOf(events.getJSONObject(i).getInt("event_id")).equals(q.get("event_id")))
                event = events.getJSONObject(i);
        if (event != null && q.containsKey("ticket_id")) {
            seat = event.getJSONObject("tickets").optJSONObject(q.get("ticket_id"));
        } else if (event != null) {
            seat = new JSONObject();
            JSONObject seatInfo = event.getJSONObject("seat_info");
            for (String key : new String[]{"floor", "area", "row", "seat"}) {
                String value = q.getOrDefault(key, "");
                JSONArray list = seatInfo.getJSONArray(key);
                boolean ok = value.isEmpty() && list.length() == 0;
                for (int i = 0; i < list.length(); i++)
                    ok |= list.getString(i).equals(value);
                if (!ok)
                    return new JSONObject().put("code", 404);
                seat.put(key, value);
            }
        }
        if (seat == null)
            return new JSONObject().put("code", 404);
        int idx = ++lastTicketIdx;
        issued.add(idx);
        JSONObject info = new JSONObject(seat.toString()).put("ticket_idx", idx);
        return new JSONObject().put("code", 200).put("path", event.getString("lib")).put("info", info);
    }

    /** Dotted version compare, missing parts count as 0: "1.0" == "1.0.0" < "1.10". */
    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(part(x, i), part(y, i));
            if (d != 0)
                return d;
        }
        return 0;
    }

    private static int part(String[] parts, int i) {
        String digits = i < parts.length ? parts[i].replaceAll("\\D", "") : "";
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    private static Map<String, String> params(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null && !raw.isEmpty())
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        return map;
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }
}
