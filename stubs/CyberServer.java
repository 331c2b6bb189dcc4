// A stand-in for the remote server that CyberClient talks to, for the README's example only.
// It keeps rows in memory and computes every reply from what it is sent:
// a request whose pages[0].tsize is "1" stores datas[0]; any other one (or a GET) queries the rows.
// Run: java -cp <classpath with Gson> stubs/CyberServer.java <port>   (listens on 127.0.0.1)

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CyberServer {
    private static final Gson GSON = new Gson();
    private static final Type ROW = new TypeToken<Map<String, String>>() { }.getType();
    private static final List<Map<String, String>> ROWS = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", CyberServer::handle);
        server.start();
        System.out.println("CyberServer stand-in on http://127.0.0.1:" + args[0] + "/");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            if ("GET".equals(exchange.getRequestMethod())) {
                reply(exchange, 200, query(parseForm(exchange.getRequestURI().getRawQuery()), 1, 10, null));
                return;
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            Map<String, String> files = new LinkedHashMap<>();
            String json;
            Matcher boundary = Pattern.compile("boundary=([^;\\s]+)").matcher(type);
            if (type.startsWith("multipart/") && boundary.find()) {
                json = parseMultipart(body, boundary.group(1), files);
            } else {
                json = parseForm(new String(body.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8))
                        .get("jsondata");
            }
            if (json == null) {
                reply(exchange, 400, "no jsondata field in the request");
                return;
            }
            JsonObject request;
            try {
                request = GSON.fromJson(json, JsonObject.class);
            } catch (RuntimeException e) {
                request = null;
            }
            if (request == null) {
                reply(exchange, 400, "jsondata is not JSON");
                return;
            }
            Map<String, String> page = GSON.fromJson(request.getAsJsonArray("pages").get(0), ROW);
            Map<String, String> params = GSON.fromJson(request.getAsJsonArray("datas").get(0), ROW);
            if ("1".equals(page.get("tsize"))) {
                params.putAll(files);
                ROWS.add(params);
                Map<String, Object> result = new LinkedHashMap<>();
                result.put("sta", status("stored row " + ROWS.size()));
                result.put("datas", List.of(params));
                reply(exchange, 200, GSON.toJson(result));
            } else {
                reply(exchange, 200, query(params, Integer.parseInt(page.get("pno")),
                        Integer.parseInt(page.get("psize")), request.getAsJsonArray("bus").get(0)));
            }
        } catch (RuntimeException e) {
            reply(exchange, 400, "bad request: " + e.getClass().getSimpleName());
        }
    }

    /** Rows whose fields equal every filter, page pno of size psize. */
    private static String query(Map<String, String> filters, int pno, int psize, Object bus) {
        List<Map<String, String>> matched = new ArrayList<>();
        for (Map<String, String> row : ROWS) {
            if (row.entrySet().containsAll(filters.entrySet())) {
                matched.add(row);
            }
        }
        int from = Math.min(Math.max(pno - 1, 0) * psize, matched.size());
        Map<String, String> pages = new LinkedHashMap<>();
        pages.put("tsize", String.valueOf(matched.size()));
        pages.put("pnum", String.valueOf(pno));
        List<Object> ext = new ArrayList<>();
        if (bus != null) {
            ext.add(bus);
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("sta", status(matched.size() + " rows matched"));
        result.put("datas", matched.subList(from, Math.min(from + psize, matched.size())));
        result.put("pages", List.of(pages));
        result.put("ext", ext);
        return GSON.toJson(result);
    }

    private static List<Map<String, String>> status(String des) {
        Map<String, String> sta = new LinkedHashMap<>();
        sta.put("cod", "0");
        sta.put("des", des);
        return List.of(sta);
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> fields = new HashMap<>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                fields.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    /** Returns the unescaped jsondata part; each file part's field becomes "FILENAME (N bytes)". */
    private static String parseMultipart(String body, String boundary, Map<String, String> files) {
        String json = null;
        for (String part : body.split("--" + Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String headers = part.substring(0, split);
            String content = part.substring(split + 4, part.length() - (part.endsWith("\r\n") ? 2 : 0));
            Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(headers);
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (!name.find()) {
                continue;
            }
            if (file.find()) {
                files.put(name.group(1), file.group(1) + " (" + content.length() + " bytes)");
            } else if ("jsondata".equals(name.group(1))) {
                json = unescape(content);
            }
        }
        return json;
    }

    /** Undoes the client's escape: %XX is one char below 256, $uXXXX a wider one. */
    private static String unescape(String src) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < src.length(); i++) {
            char c = src.charAt(i);
            if (c == '%' && i + 2 < src.length()) {
                out.append((char) Integer.parseInt(src.substring(i + 1, i + 3), 16));
                i += 2;
            } else if (c == '$' && src.startsWith("u", i + 1) && i + 5 < src.length()) {
                out.append((char) Integer.parseInt(src.substring(i + 2, i + 6), 16));
                i += 5;
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type",
                (status == 200 ? "application/json" : "text/plain") + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        exchange.close();
    }
}
