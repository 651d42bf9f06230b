// Stand-in for the app's video API server (category.php, post.php, search.php, the download
// counter and the media files), which can't be had here. JDK only: every answer is computed from
// the data folder (config.json, posts.tsv, files/) and the request. The app reaches it unchanged
// through the JVM's proxy setting (http.proxyHost=127.0.0.1, http.proxyPort=<port>), so it takes
// the absolute request URIs that a proxy receives and answers for any host.
// Start: java stubs/server/videoapi/VideoApiServer.java <port> stubs/data
package videoapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class VideoApiServer {

    static final int PAGE_SIZE = 4;

    private final Path data;
    private final Map<String, Integer> downloads = new HashMap<>();
    private HttpServer server;

    public VideoApiServer(Path data) {
        this.data = data;
    }

    public static void main(String[] args) throws IOException {
        int port = new VideoApiServer(Paths.get(args[1])).start(Integer.parseInt(args[0]));
        System.out.println("Video API replacement on port " + port + "; proxy the app to it");
    }

    /** Starts on the port (0: a free one) and answers the port it listens on. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** One request at a time, so that a caller holding this server's lock holds its answers back. */
    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + path.substring(0, path.lastIndexOf('/') + 1);
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        List<String[]> posts = posts();
        String filter = "";
        switch (name) {
            case "category.php":
                send(exchange, "application/json; charset=utf-8", category(base, posts));
                return;
            case "download.php":
                send(exchange, "text/plain; charset=utf-8", String.valueOf(downloads.merge(query.get("id"), 1, Integer::sum)));
                return;
            case "post.php":
                if (query.containsKey("cat")) {
                    filter = "cat=" + query.get("cat") + "&";
                    posts.removeIf(post -> !post[4].equals(query.get("cat")));
                }
                break;
            case "search.php":
                String word = query.getOrDefault("q", "").toLowerCase();
                filter = "q=" + query.get("q") + "&";
                posts.removeIf(post -> !post[1].toLowerCase().contains(word));
                break;
            default:
                Path file = data.resolve("files").resolve(name);
                if (path.contains("/files/") && Files.isRegularFile(file)) {
                    String type = name.endsWith(".mp4") ? "video/mp4" : name.endsWith(".png") ? "image/png" : "image/jpeg";
                    send(exchange, type, Files.readAllBytes(file));
                } else {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                }
                return;
        }
        int page = Integer.parseInt(query.getOrDefault("page", "1"));
        StringBuilder json = new StringBuilder("{\"post\":{");
        for (String[] post : posts.subList(Math.min(posts.size(), (page - 1) * PAGE_SIZE), Math.min(posts.size(), page * PAGE_SIZE))) {
            String src = base + "files/" + post[6];
            json.append(quote(post[0])).append(":{\"title\":").append(quote(post[1]))
                    .append(",\"type\":").append(quote(post[2]))
                    .append(",\"featuredImage\":").append(quote(base + "files/" + post[5]))
                    .append(",\"src\":").append(quote(src))
                    .append(",\"share\":").append(quote(post[1] + " " + src))
                    .append(",\"download\":").append(quote(base + "download.php?id=" + post[0])).append("},");
        }
        // A page past the end holds "next" alone, pointing at itself: nothing follows it.
        int next = (page - 1) * PAGE_SIZE >= posts.size() ? page : page + 1;
        json.append("\"next\":").append(quote(base + name + "?" + filter + "page=" + next)).append("}}");
        send(exchange, "application/json; charset=utf-8", json.toString());
    }

    /** The config file as it stands, and the categories: group, then sub-category, in the posts' order. */
    private String category(String base, List<String[]> posts) throws IOException {
        Map<String, Map<String, String>> groups = new LinkedHashMap<>();
        for (String[] post : posts) {
            groups.computeIfAbsent(post[3], group -> new LinkedHashMap<>()).put(post[4], base + "post.php?cat=" + post[4]);
        }
        StringBuilder json = new StringBuilder("{\"config\":").append(new String(Files.readAllBytes(data.resolve("config.json")), StandardCharsets.UTF_8)).append(",\"category\":{");
        for (Map.Entry<String, Map<String, String>> group : groups.entrySet()) {
            json.append(quote(group.getKey())).append(":{");
            for (Map.Entry<String, String> sub : group.getValue().entrySet()) {
                json.append(quote(sub.getKey())).append(":{\"url\":").append(quote(sub.getValue())).append("},");
            }
            json.setCharAt(json.length() - 1, '}');
            json.append(',');
        }
        if (!groups.isEmpty()) {
            json.setLength(json.length() - 1);
        }
        return json.append("}}").toString();
    }

    /** posts.tsv: id, title, type, group, sub-category, thumbnail file, src file; tab-separated. */
    private List<String[]> posts() throws IOException {
        List<String[]> posts = new ArrayList<>();
        for (String line : Files.readAllLines(data.resolve("posts.tsv"), StandardCharsets.UTF_8)) {
            if (!line.isBlank()) {
                posts.add(line.split("\t"));
            }
        }
        return posts;
    }

    private static String quote(String text) {
        StringBuilder quoted = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                quoted.append('\\').append(c);
            } else if (c < ' ') {
                quoted.append(String.format("\\u%04x", (int) c));
            } else {
                quoted.append(c);
            }
        }
        return quoted.append('"').toString();
    }

    private static void send(HttpExchange exchange, String type, String body) throws IOException {
        send(exchange, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
