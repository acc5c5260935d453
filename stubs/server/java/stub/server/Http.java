package stub.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONObject;

/**
 * Stand-in of the app's server for runs and tests: HTTP plumbing. Requests become {@link Req}
 * values (the console builds the same values to act as a second user without a socket), one
 * {@link Router} maps method and path to a handler, and every handler runs under the store's lock.
 */
public final class Http {
    private Http() {}

    /** Largest request body read (the avatar upload allows 100 MiB). */
    public static final int MAX_BODY = 110 * 1024 * 1024;

    /** One request as the handlers see it. */
    public static final class Req {
        public final String method;
        public final String path;
        public final Map<String, String> query;
        /** Header names in lower case. */
        public final Map<String, String> headers;
        public final byte[] body;
        private JSONObject json;

        public Req(String method, String path, Map<String, String> query, Map<String, String> headers, byte[] body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body == null ? new byte[0] : body;
        }

        public String header(String name) {
            return headers.get(name.toLowerCase(Locale.ROOT));
        }

        /** A query parameter, or null. */
        public String q(String name) {
            return query.get(name);
        }

        /** The JSON body of an IM request (an empty body is an error). */
        public JSONObject json() {
            if (json == null) json = J.parse(body);
            return json;
        }

        /** The form body of a host API request. */
        public Map<String, String> form() {
            return parseQuery(new String(body, StandardCharsets.UTF_8));
        }

        /** The parts of a multipart/form-data body by name. */
        public Map<String, Part> multipart() {
            String type = header("content-type");
            int at = type == null ? -1 : type.indexOf("boundary=");
            if (at < 0) throw ApiError.bad("需要 multipart/form-data");
            String boundary = type.substring(at + 9).trim();
            if (boundary.startsWith("\"")) boundary = boundary.substring(1, boundary.length() - 1);
            return parseMultipart(body, boundary);
        }
    }

    /** One part of a multipart body. */
    public static final class Part {
        public final String name;
        public final String fileName;
        public final String contentType;
        public final byte[] data;

        Part(String name, String fileName, String contentType, byte[] data) {
            this.name = name;
            this.fileName = fileName;
            this.contentType = contentType;
            this.data = data;
        }

        public String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    /** One reply. */
    public static final class Res {
        public final int status;
        public final String contentType;
        public final byte[] body;
        public final Map<String, String> headers = new LinkedHashMap<>();

        public Res(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        /** The success envelope {code: 0, msg, data}. */
        public static Res ok(JSONObject data) {
            return json(200, J.o("code", 0, "msg", "ok", "data", data == null ? new JSONObject() : data));
        }

        /** The failure envelope {code, msg} with its HTTP status. */
        public static Res error(ApiError error) {
            return json(error.status, J.o("code", error.code, "msg", error.getMessage(), "data", null));
        }

        public static Res json(int status, JSONObject body) {
            return new Res(status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
        }

        /** The data of a success envelope, or null for an error or a non-JSON reply. */
        public JSONObject data() {
            if (!contentType.startsWith("application/json")) return null;
            JSONObject envelope = J.parse(new String(body, StandardCharsets.UTF_8));
            return envelope.optInt("code", -1) == 0 ? envelope.optJSONObject("data") : null;
        }

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    /** A handler of one route. */
    public interface Route {
        Res handle(Req req) throws Exception;
    }

    /** Maps "METHOD /path" (exact) or a path prefix to a route; runs each under the store's lock. */
    public static final class Router {
        private final Object lock;
        private final Map<String, Route> exact = new LinkedHashMap<>();
        private final Map<String, Route> prefixes = new LinkedHashMap<>();

        public Router(Object lock) {
            this.lock = lock;
        }

        public void add(String method, String path, Route route) {
            exact.put(method + " " + path, route);
        }

        /** A GET route for every path under prefix (media downloads). */
        public void addPrefix(String prefix, Route route) {
            prefixes.put(prefix, route);
        }

        public Res dispatch(Req req) {
            Res r0 = dispatch0(req);
            if (Boolean.getBoolean("stub.log")) System.out.println("[server] " + req.method + " " + req.path + " -> " + r0.status + (r0.status >= 400 ? " " + new String(r0.body, java.nio.charset.StandardCharsets.UTF_8) : ""));
            return r0;
        }

        public Res dispatch0(Req req) {
            Route route = exact.get(req.method + " " + req.path);
            if (route == null) {
                for (Map.Entry<String, Route> entry : prefixes.entrySet()) {
                    if (req.path.startsWith(entry.getKey()) && ("GET".equals(req.method) || "HEAD".equals(req.method))) {
                        route = entry.getValue();
                    }
                }
            }
            if (route == null) {
                boolean known = exact.keySet().stream().anyMatch(k -> k.endsWith(" " + req.path));
                return Res.error(known ? new ApiError(405, 1004, "方法不允许") : new ApiError(404, 1004, "接口不存在"));
            }
            try {
                synchronized (lock) {
                    return route.handle(req);
                }
            } catch (ApiError e) {
                return Res.error(e);
            } catch (Exception | StackOverflowError e) {
                e.printStackTrace();
                return Res.error(new ApiError(500, 1500, "服务器内部错误"));
            }
        }
    }

    /** Serves the router over com.sun.net.httpserver. */
    public static HttpHandler adapter(Router router) {
        return exchange -> {
            try {
                Res res;
                try {
                    byte[] body = readBody(exchange.getRequestBody());
                    Map<String, String> headers = new LinkedHashMap<>();
                    exchange.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(Locale.ROOT), v.get(0)));
                    String rawQuery = exchange.getRequestURI().getRawQuery();
                    res = router.dispatch(new Req(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                            parseQuery(rawQuery == null ? "" : rawQuery), headers, body));
                } catch (ApiError e) {
                    res = Res.error(e);
                }
                res.headers.forEach((k, v) -> exchange.getResponseHeaders().set(k, v));
                exchange.getResponseHeaders().set("Content-Type", res.contentType);
                exchange.getResponseHeaders().set("Cache-Control", "no-store");
                boolean head = "HEAD".equals(exchange.getRequestMethod());
                exchange.sendResponseHeaders(res.status, head ? -1 : (res.body.length == 0 ? -1 : res.body.length));
                if (!head && res.body.length > 0) {
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(res.body);
                    }
                }
            } finally {
                exchange.close();
            }
        };
    }

    static byte[] readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[65536];
        int read;
        while ((read = in.read(buffer)) != -1) {
            if (out.size() + read > MAX_BODY) throw new ApiError(413, 1004, "请求体过大");
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    /** Parses "a=1&b=x+y" (also form bodies); a repeated key keeps the first value. */
    public static Map<String, String> parseQuery(String raw) {
        Map<String, String> values = new LinkedHashMap<>();
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            values.putIfAbsent(key, value);
        }
        return values;
    }

    static Map<String, Part> parseMultipart(byte[] body, String boundary) {
        Map<String, Part> parts = new LinkedHashMap<>();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        List<Integer> marks = new ArrayList<>();
        for (int at = indexOf(body, delimiter, 0); at >= 0; at = indexOf(body, delimiter, at + delimiter.length)) {
            marks.add(at);
        }
        for (int i = 0; i + 1 < marks.size(); i++) {
            int start = marks.get(i) + delimiter.length + 2; // skip CRLF after the delimiter
            int end = marks.get(i + 1) - 2;                  // drop CRLF before the next delimiter
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headerEnd < 0 || headerEnd > end) throw ApiError.bad("multipart 格式无效");
            String head = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            String name = null, fileName = null, contentType = null;
            for (String line : head.split("\r\n")) {
                String lower = line.toLowerCase(Locale.ROOT);
                if (lower.startsWith("content-disposition:")) {
                    name = param(line, "name");
                    fileName = param(line, "filename");
                } else if (lower.startsWith("content-type:")) {
                    contentType = line.substring(13).trim();
                }
            }
            byte[] data = java.util.Arrays.copyOfRange(body, headerEnd + 4, Math.max(headerEnd + 4, end));
            if (name != null) parts.putIfAbsent(name, new Part(name, fileName, contentType, data));
        }
        return parts;
    }

    private static String param(String header, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(header);
        return m.find() ? m.group(1) : null;
    }

    static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
