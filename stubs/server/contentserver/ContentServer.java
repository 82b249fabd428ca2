/*
 * Stand-in for the app's content server (REMOTE_SERVER in res/raw/config), a remote service that
 * can't be had here. It answers from its own catalogue (stubs/server/catalogue/), computing each
 * answer from the catalogue files:
 *   POST /query   body {"query": "...", "client_id": "...", "parameters": {...}} -> {"data": {...}}
 *                 magazines_list            {only_latest}             -> magazines_metadata, newest first
 *                 magazine_details          {magazine_id}             -> magazine (an issue or a QR experience)
 *                 magazine_details_test_qr  {experience_id}           -> magazine (a QR experience)
 *                 location_details          {magazine_id, experience_id}, "0" = any -> geo_exp
 *                 package_size is the size of the file served; unknown query or id -> 4xx {"error"}.
 *   GET  /files/<name>   catalogue/files/<name>; a folder <name> there is served zipped as <name>.zip.
 *   POST /upload  keeps each body (uploads(), and appended to <uploads folder>/uploads.log).
 * Repeated slashes in a path count as one. Catalogue: issues/<id>.json, qr/<id>.json,
 * geo/<magazine id>/<experience id>.json, each {"metadata", "content"}; files/ holds what is served.
 * Run from the project root: java stubs/server/contentserver/ContentServer.java [port=8765] [uploads folder]
 * In tests: server = new ContentServer(folder); server.start(0); server.port(); server.uploads(); server.stop().
 */
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ContentServer {

    /** Relative to the project root, the working directory of the build and of the start command. */
    public static final Path CATALOGUE = Paths.get("stubs", "server", "catalogue");

    private final Path files = CATALOGUE.resolve("files").toAbsolutePath().normalize();
    private final Path uploadFolder;
    private final List<String> uploads = new CopyOnWriteArrayList<>();
    private final Map<String, byte[]> zips = new HashMap<>();
    private HttpServer server;
    private ExecutorService executor;

    public ContentServer(Path uploadFolder) {
        this.uploadFolder = uploadFolder;
    }

    /** Port 0 takes a free port; port() tells which. */
    public void start(int port) throws IOException {
        Files.createDirectories(uploadFolder);
        try (DirectoryStream<Path> folders = Files.newDirectoryStream(files, Files::isDirectory)) {
            for (Path folder : folders) zips.put(folder.getFileName() + ".zip", zip(folder));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The upload bodies received, in arrival order. */
    public List<String> uploads() {
        return uploads;
    }

    public static void main(String[] args) throws IOException {
        ContentServer server = new ContentServer(Paths.get(args.length > 1 ? args[1] : "target/uploads"));
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("Content server on http://localhost:" + server.port() + " (Ctrl-C stops it)");
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().replaceAll("/+", "/");
            String method = exchange.getRequestMethod();
            if (path.equals("/query") && method.equals("POST")) {
                Object request;
                try {
                    request = Json.parse(body(exchange));
                } catch (RuntimeException e) {
                    throw new Refusal(400, "body is not JSON: " + e.getMessage());
                }
                if (!(request instanceof Map)) throw new Refusal(400, "body is not a JSON object");
                send(exchange, 200, "application/json", Json.write(query(cast(request))));
            } else if (path.startsWith("/files/") && method.equals("GET")) {
                send(exchange, 200, "application/octet-stream", file(path.substring("/files/".length())));
            } else if (path.equals("/upload") && method.equals("POST")) {
                String body = new String(body(exchange), StandardCharsets.UTF_8);
                synchronized (this) {
                    uploads.add(body);
                    Files.writeString(uploadFolder.resolve("uploads.log"), body + "\n",
                            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                }
                send(exchange, 200, "application/json", Json.write(Map.of("data", Map.of("status", "ok"))));
            } else {
                throw new Refusal(404, "no such service: " + method + " " + path);
            }
        } catch (Refusal refusal) {
            send(exchange, refusal.status, "application/json", Json.write(Map.of("error", refusal.getMessage())));
        } catch (Exception e) {
            send(exchange, 500, "application/json", Json.write(Map.of("error", String.valueOf(e))));
        } finally {
            exchange.close();
        }
    }

    private Map<String, Object> query(Map<String, Object> request) throws IOException {
        Map<String, Object> parameters = request.get("parameters") instanceof Map ? cast(request.get("parameters")) : Map.of();
        Object query = request.get("query");
        Map<String, Object> data = new LinkedHashMap<>();
        if ("magazines_list".equals(query)) {
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map<String, Object> issue : items(CATALOGUE.resolve("issues"))) list.add(cast(issue.get("metadata")));
            list.sort(Comparator.comparingLong((Map<String, Object> metadata) ->
                    ((Number) metadata.get("product_timestamp")).longValue()).reversed());
            if (Boolean.TRUE.equals(parameters.get("only_latest")) && list.size() > 1) list = list.subList(0, 1);
            data.put("magazines_metadata", list);
        } else if ("magazine_details".equals(query)) {
            // MagazineActivity's download chain also asks the details of a QR experience by its id.
            String id = String.valueOf(parameters.get("magazine_id"));
            Map<String, Object> magazine = item(CATALOGUE.resolve("issues"), id);
            data.put("magazine", withSizes(magazine != null ? magazine : found(item(CATALOGUE.resolve("qr"), id), id)));
        } else if ("magazine_details_test_qr".equals(query)) {
            String id = String.valueOf(parameters.get("experience_id"));
            data.put("magazine", withSizes(found(item(CATALOGUE.resolve("qr"), id), id)));
        } else if ("location_details".equals(query)) {
            data.put("geo_exp", withSizes(geo(String.valueOf(parameters.get("magazine_id")),
                    String.valueOf(parameters.get("experience_id")))));
        } else {
            throw new Refusal(400, "unknown query: " + query);
        }
        return Map.of("data", data);
    }

    /** Every geo experience of the matching issues and ids, merged into one when several match. */
    private Map<String, Object> geo(String magazineId, String experienceId) throws IOException {
        List<Map<String, Object>> found = new ArrayList<>();
        try (Stream<Path> issues = Files.list(CATALOGUE.resolve("geo"))) {
            for (Path issue : issues.sorted().collect(Collectors.toList())) {
                if (!magazineId.equals("0") && !magazineId.equals(issue.getFileName().toString())) continue;
                for (Map<String, Object> experience : items(issue)) {
                    Map<String, Object> metadata = cast(experience.get("metadata"));
                    if (experienceId.equals("0") || experienceId.equals(metadata.get("product_id"))) found.add(experience);
                }
            }
        }
        if (found.isEmpty()) throw new Refusal(404, "no geo experience for magazine " + magazineId + ", experience " + experienceId);
        Map<String, Object> merged = found.get(0);
        Map<String, Object> content = cast(merged.get("content"));
        for (Map<String, Object> other : found.subList(1, found.size())) {
            Map<String, Object> more = cast(other.get("content"));
            for (String key : List.of("assets", "scenes", "triggers")) {
                ContentServer.<List<Object>>cast(content.computeIfAbsent(key, k -> new ArrayList<>()))
                        .addAll(cast(more.getOrDefault(key, List.of())));
            }
            Map<String, Object> packages = cast(content.get("download_packages"));
            Map<String, Object> morePackages = cast(more.get("download_packages"));
            if (morePackages.containsKey("tracking_packages")) {
                ContentServer.<List<Object>>cast(packages.computeIfAbsent("tracking_packages", k -> new ArrayList<>()))
                        .addAll(cast(morePackages.get("tracking_packages")));
            }
            ContentServer.<Map<String, Object>>cast(packages.get("asset_packages")).putAll(cast(morePackages.get("asset_packages")));
        }
        return merged;
    }

    /** Sets each package's package_size to the size of the file served for its package_data. */
    private Map<String, Object> withSizes(Map<String, Object> magazine) throws IOException {
        Map<String, Object> packages = cast(ContentServer.<Map<String, Object>>cast(magazine.get("content")).get("download_packages"));
        List<Object> all = new ArrayList<>(ContentServer.<List<Object>>cast(packages.getOrDefault("tracking_packages", List.of())));
        for (Object list : ContentServer.<Map<String, Object>>cast(packages.get("asset_packages")).values()) all.addAll(cast(list));
        for (Object item : all) {
            Map<String, Object> arPackage = cast(item);
            arPackage.put("package_size", file((String) arPackage.get("package_data")).length);
        }
        return magazine;
    }

    private static List<Map<String, Object>> items(Path folder) throws IOException {
        List<Map<String, Object>> items = new ArrayList<>();
        try (Stream<Path> jsons = Files.list(folder)) {
            for (Path json : jsons.filter(path -> path.toString().endsWith(".json")).sorted().collect(Collectors.toList())) {
                items.add(cast(Json.parse(Files.readString(json))));
            }
        }
        return items;
    }

    /** The item <folder>/<id>.json, or null when there is none. */
    private static Map<String, Object> item(Path folder, String id) throws IOException {
        Path json = folder.resolve(id + ".json");
        if (!id.matches("[A-Za-z0-9_-]+") || !Files.isRegularFile(json)) return null;
        return cast(Json.parse(Files.readString(json)));
    }

    private static Map<String, Object> found(Map<String, Object> item, String id) {
        if (item == null) throw new Refusal(404, "unknown id: " + id);
        return item;
    }

    private byte[] file(String name) throws IOException {
        name = name.replaceAll("^/+", "");
        if (zips.containsKey(name)) return zips.get(name);
        Path file = files.resolve(name).normalize();
        if (!file.startsWith(files) || !Files.isRegularFile(file)) throw new Refusal(404, "no such file: " + name);
        return Files.readAllBytes(file);
    }

    /** The folder's files as a zip archive, named relative to the folder (its files at the root). */
    private static byte[] zip(Path folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> walk = Files.walk(folder)) {
            for (Path file : walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList())) {
                zip.putNextEntry(new ZipEntry(folder.relativize(file).toString().replace('\\', '/')));
                zip.write(Files.readAllBytes(file));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static byte[] body(HttpExchange exchange) throws IOException {
        return exchange.getRequestBody().readAllBytes();
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T cast(Object value) {
        return (T) value;
    }

    /** An answer with an HTTP error status and a JSON {"error": message} body. */
    private static class Refusal extends RuntimeException {
        final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** Plain JSON: objects are LinkedHashMaps, arrays Lists, numbers Long or Double. */
    static final class Json {
        private final String text;
        private int at;

        private Json(String text) {
            this.text = text;
        }

        static Object parse(byte[] text) {
            return parse(new String(text, StandardCharsets.UTF_8));
        }

        static Object parse(String text) {
            Json json = new Json(text);
            Object value = json.value();
            json.blanks();
            if (json.at != text.length()) throw json.error();
            return value;
        }

        static String write(Object value) {
            StringBuilder out = new StringBuilder();
            write(value, out);
            return out.toString();
        }

        private static void write(Object value, StringBuilder out) {
            if (value instanceof Map) {
                out.append('{');
                String comma = "";
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    out.append(comma);
                    write(String.valueOf(entry.getKey()), out);
                    out.append(':');
                    write(entry.getValue(), out);
                    comma = ",";
                }
                out.append('}');
            } else if (value instanceof List) {
                out.append('[');
                String comma = "";
                for (Object item : (List<?>) value) {
                    out.append(comma);
                    write(item, out);
                    comma = ",";
                }
                out.append(']');
            } else if (value instanceof String) {
                out.append('"');
                for (char c : ((String) value).toCharArray()) {
                    if (c == '"' || c == '\\') out.append('\\').append(c);
                    else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
                    else out.append(c);
                }
                out.append('"');
            } else {
                out.append(value); // Number, Boolean or null
            }
        }

        private Object value() {
            blanks();
            if (at >= text.length()) throw error();
            char c = text.charAt(at);
            if (c == '{') {
                Map<String, Object> object = new LinkedHashMap<>();
                at++;
                blanks();
                if (peek('}')) return object;
                do {
                    blanks();
                    String key = string();
                    blanks();
                    expect(':');
                    object.put(key, value());
                    blanks();
                } while (peek(','));
                expect('}');
                return object;
            }
            if (c == '[') {
                List<Object> array = new ArrayList<>();
                at++;
                blanks();
                if (peek(']')) return array;
                do {
                    array.add(value());
                    blanks();
                } while (peek(','));
                expect(']');
                return array;
            }
            if (c == '"') return string();
            for (String word : List.of("true", "false", "null")) {
                if (text.startsWith(word, at)) {
                    at += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = at;
            while (at < text.length() && "+-.eE0123456789".indexOf(text.charAt(at)) >= 0) at++;
            String number = text.substring(start, at);
            if (number.isEmpty()) throw error();
            return number.matches("-?\\d+") ? (Object) Long.valueOf(number) : (Object) Double.valueOf(number);
        }

        private String string() {
            expect('"');
            StringBuilder out = new StringBuilder();
            while (true) {
                if (at >= text.length()) throw error();
                char c = text.charAt(at++);
                if (c == '"') return out.toString();
                if (c != '\\') {
                    out.append(c);
                    continue;
                }
                char escaped = text.charAt(at++);
                switch (escaped) {
                    case 'b': out.append('\b'); break;
                    case 'f': out.append('\f'); break;
                    case 'n': out.append('\n'); break;
                    case 'r': out.append('\r'); break;
                    case 't': out.append('\t'); break;
                    case 'u': out.append((char) Integer.parseInt(text.substring(at, at + 4), 16)); at += 4; break;
                    default: out.append(escaped); // " \ /
                }
            }
        }

        private void blanks() {
            while (at < text.length() && Character.isWhitespace(text.charAt(at))) at++;
        }

        private boolean peek(char c) {
            if (at < text.length() && text.charAt(at) == c) {
                at++;
                return true;
            }
            return false;
        }

        private void expect(char c) {
            if (!peek(c)) throw error();
        }

        private IllegalArgumentException error() {
            return new IllegalArgumentException("bad JSON at " + at);
        }
    }
}
