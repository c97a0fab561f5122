/*
 * Stand-in for the app's backend, which can't be had: a small HTTP server (the JDK's) over
 * catalogue.tsv beside it, serving the provider list, searches and magnet lookups. The tests and
 * the README's start command run it on 127.0.0.1; it is never compiled into the app.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Backend {
    /** Each provider: id, name, sort ids, category ids, paging. */
    private static final Object[][] PROVIDERS = {
            {1, "Alpha", new int[]{0, 1, 4, 10}, new int[]{0, 1, 2, 3, 7}, true},
            {2, "Beta", new int[]{0, 1, 9, 6, 7}, new int[]{0, 2, 6, 7}, true},
            {3, "Gamma", new int[]{0, 5, 10}, new int[]{0, 1, 2}, false}};
    private static final int PAGE_SIZE = 10;
    // catalogue columns
    private static final int PROVIDER = 0, TYPE = 1, CATEGORY = 2, NAME = 3, SEEDERS = 4,
            LEECHERS = 5, SIZE = 6, DATE = 7, RATING = 8, LINK = 9, TORRENT = 10, INFO = 11;

    private final List<String[]> rows = new ArrayList<>();
    private final HttpServer server;
    public final String url;
    /** The query string of the last search served. */
    public volatile String lastSearch;

    public Backend() throws IOException {
        for (String line : Files.readAllLines(Paths.get("stubs/backend/backend/catalogue.tsv"))) {
            if (!line.startsWith("#")) {
                rows.add(line.split("\t", -1));
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/providers", exchange -> reply(exchange, this::providers));
        server.createContext("/search", exchange -> reply(exchange, () -> search(params(exchange))));
        server.createContext("/magnet", exchange -> reply(exchange, () -> magnet(params(exchange).get("param"))));
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private JSONObject providers() throws JSONException {
        JSONArray list = new JSONArray();
        for (Object[] p : PROVIDERS) {
            list.put(new JSONObject().put("id", p[0]).put("name", p[1])
                    .put("sortIds", new JSONArray(p[2])).put("categoryIds", new JSONArray(p[3]))
                    .put("supportsPaging", p[4])
                    .put("searchUrl", url + "/search").put("magnetLookupUrl", url + "/magnet"));
        }
        return new JSONObject().put("providers", list);
    }

    /** Each asked provider's rows holding every query word, of the category (0: all), sorted, one page. */
    private JSONObject search(Map<String, String> p) throws JSONException {
        lastSearch = p.toString();
        String[] words = p.get("q").toLowerCase().trim().split("\\s+");
        int category = Integer.parseInt(p.get("cat"));
        int page = Integer.parseInt(p.get("page"));
        JSONArray results = new JSONArray();
        for (String provider : p.get("providers").split(",")) {
            List<String[]> found = new ArrayList<>();
            for (String[] r : rows) {
                boolean match = r[PROVIDER].equals(provider)
                        && (category == 0 || Integer.parseInt(r[CATEGORY]) == category);
                for (String word : words) {
                    match &= r[NAME].toLowerCase().contains(word);
                }
                if (match) {
                    found.add(r);
                }
            }
            found.sort(order(Integer.parseInt(p.get("sort"))));
            for (String[] r : found.subList(Math.min(found.size(), page * PAGE_SIZE),
                    Math.min(found.size(), (page + 1) * PAGE_SIZE))) {
                JSONObject item = new JSONObject().put("providerId", Integer.parseInt(provider))
                        .put("type", r[TYPE]).put("name", r[NAME])
                        .put("title", r[NAME] + " (" + r[SEEDERS] + " seeders, " + r[SIZE] + " MB)");
                putIfSet(item, "link", r[LINK]);
                putIfSet(item, "torrentLink", r[TORRENT]);
                putIfSet(item, "infoLink", r[INFO]);
                results.put(item);
            }
        }
        return new JSONObject().put("results", results);
    }

    /** The order each sort id names: best, seeders, peers, speed, latest, oldest, size ascending
     *  and descending, rating, leechers, name. */
    static Comparator<String[]> order(int sortId) {
        switch (sortId) {
            case 1: return number(SEEDERS).reversed();
            case 2: return Comparator.comparingDouble((String[] r) -> value(r, SEEDERS) + value(r, LEECHERS)).reversed();
            case 3: return Comparator.comparingDouble((String[] r) -> value(r, SEEDERS) / (value(r, LEECHERS) + 1)).reversed();
            case 4: return Comparator.comparing((String[] r) -> r[DATE]).reversed();
            case 5: return Comparator.comparing((String[] r) -> r[DATE]);
            case 6: return number(SIZE);
            case 7: return number(SIZE).reversed();
            case 8: return number(RATING).reversed();
            case 9: return number(LEECHERS).reversed();
            case 10: return Comparator.comparing((String[] r) -> r[NAME].toLowerCase());
            default: return number(RATING).thenComparing(number(SEEDERS)).reversed();
        }
    }

    private static Comparator<String[]> number(int column) {
        return Comparator.comparingDouble(r -> value(r, column));
    }

    private static double value(String[] row, int column) {
        return Double.parseDouble(row[column]);
    }

    private JSONObject magnet(String name) throws JSONException {
        for (String[] r : rows) {
            if (r[NAME].equalsIgnoreCase(name) && !r[LINK].isEmpty()) {
                return new JSONObject().put("found", true).put("magnet", r[LINK]);
            }
        }
        return new JSONObject().put("found", false);
    }

    private static void putIfSet(JSONObject o, String key, String value) throws JSONException {
        if (!value.isEmpty()) {
            o.put(key, value);
        }
    }

    private static Map<String, String> params(HttpExchange exchange) {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return params;
    }

    private interface Answer {
        JSONObject get() throws JSONException;
    }

    private static void reply(HttpExchange exchange, Answer answer) throws IOException {
        byte[] bytes;
        int status = 200;
        try {
            bytes = answer.get().toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException | RuntimeException e) {
            status = 400;
            bytes = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
