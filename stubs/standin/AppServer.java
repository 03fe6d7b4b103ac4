// Stand-in for the app's own server and for VK's wall.get, which can't be reached here. One small
// HTTP server on this machine: it keeps posts, like and comment counts, comments and profiles in
// memory, pages wall.get over the made-up wall in wall_posts.json, and serves the images those posts
// name. Run: java -cp <classes and gson> standin.AppServer [port] (default 8808).
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

public class AppServer {

    /** The marker every valid reply of the app's API starts with. */
    private static final String MARKER = "!@%";

    private final HttpServer http;
    private final JsonArray wall;
    /** app_id -> post id -> post, as Gson writes the app's Post (id, text, imgUrl, date, like, comment). */
    private final Map<String, TreeMap<Long, JsonObject>> posts = new HashMap<>();
    /** app_id + "/" + post id -> comments (id, text, user_name, gender, date). */
    private final Map<String, JsonArray> comments = new HashMap<>();
    private final Map<String, JsonObject> profiles = new HashMap<>();
    private long nextCommentId = 1;

    public AppServer(int port, String dataFile) throws IOException {
        JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8))
                .getAsJsonObject();
        wall = data.getAsJsonArray("wall");
        for (JsonElement post : data.getAsJsonArray("server_posts")) {
            JsonObject p = post.getAsJsonObject();
            store(p.get("app_id").getAsString()).put(p.get("id").getAsLong(), p);
            p.remove("app_id");
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        // Each request on its own thread: the image proxy asks this same server for the image.
        http.setExecutor(Executors.newCachedThreadPool());
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8808;
        AppServer server = new AppServer(port, args.length > 1 ? args[1] : "stubs/standin/wall_posts.json");
        server.start();
        System.out.println("Stand-in server on " + server.getAddress());
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    public String getAddress() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    private TreeMap<Long, JsonObject> store(String appId) {
        return posts.computeIfAbsent(appId, k -> new TreeMap<>());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.startsWith("/img/") || path.startsWith("/doc/")) {
                reply(exchange, path.endsWith(".gif") ? "image/gif" : "image/jpeg", image(path));
            } else if (path.equals("/proxy")) {
                reply(exchange, "application/octet-stream", relay(exchange.getRequestURI()));
            } else {
                Map<String, String> form = readForm(exchange.getRequestBody());
                String body;
                synchronized (this) {
                    body = path.equals("/method/wall.get") ? wallGet(form) : api(path.substring(1), form);
                }
                reply(exchange, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            // Missing or malformed values: a reply without the marker, which the app reads as empty.
            reply(exchange, "text/plain; charset=utf-8", ("error: " + e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static Map<String, String> readForm(InputStream in) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static String need(Map<String, String> form, String name) {
        String value = form.get(name);
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException("missing " + name);
        }
        return value;
    }

    private String api(String type, Map<String, String> form) {
        JsonElement result;
        switch (type) {
            case "get_posts": result = getPosts(need(form, "app_id"), Long.parseLong(need(form, "last_post_id"))); break;
            case "add_posts": result = addPosts(need(form, "app_id"), JsonParser.parseString(need(form, "posts")).getAsJsonArray()); break;
            case "add_likes": result = addLikes(need(form, "app_id"), JsonParser.parseString(need(form, "post_likes")).getAsJsonArray(),
                    "1".equals(form.get("dislike"))); break;
            case "get_comments": result = comments(need(form, "app_id"), need(form, "post_id")); break;
            case "add_comment": result = addComment(form); break;
            case "profile_get": result = profile(need(form, "email"), need(form, "key"), null); break;
            case "profile_update": result = profile(need(form, "email"), need(form, "key"), form); break;
            default: return "unknown request " + type;
        }
        if (result == null) {
            return "refused";
        }
        return MARKER + URLEncoder.encode(result.toString(), StandardCharsets.UTF_8);
    }

    private JsonObject getPosts(String appId, long lastPostId) {
        JsonArray newPosts = new JsonArray();
        JsonArray likes = new JsonArray();
        JsonArray commentCounts = new JsonArray();
        for (JsonObject post : store(appId).values()) {
            if (post.get("id").getAsLong() > lastPostId) {
                newPosts.add(post);
            }
            likes.add(count(post, "like"));
            commentCounts.add(count(post, "comment"));
        }
        JsonObject result = new JsonObject();
        result.add("posts", newPosts);
        result.add("likes", likes);
        result.add("comments", commentCounts);
        return result;
    }

    private static JsonObject count(JsonObject post, String field) {
        JsonObject count = new JsonObject();
        count.add("id", post.get("id"));
        count.addProperty(field, post.has(field) ? post.get(field).getAsInt() : 0);
        return count;
    }

    private static JsonObject id(long id) {
        JsonObject result = new JsonObject();
        result.addProperty("id", id);
        return result;
    }

    /** Stores the posts it lacks (a held post keeps its counts); replies the ids it now holds. */
    private JsonArray addPosts(String appId, JsonArray sent) {
        JsonArray stored = new JsonArray();
        for (JsonElement element : sent) {
            JsonObject post = element.getAsJsonObject();
            long id = post.get("id").getAsLong();
            store(appId).putIfAbsent(id, post);
            stored.add(id(id));
        }
        return stored;
    }

    /** Moves each held post's like count by the sent step (down for dislikes); replies the ids applied. */
    private JsonArray addLikes(String appId, JsonArray likes, boolean dislike) {
        JsonArray applied = new JsonArray();
        for (JsonElement element : likes) {
            JsonObject like = element.getAsJsonObject();
            JsonObject post = store(appId).get(like.get("id").getAsLong());
            if (post != null) {
                int step = like.get("like").getAsInt();
                post.addProperty("like", count(post, "like").get("like").getAsInt() + (dislike ? -step : step));
                applied.add(id(post.get("id").getAsLong()));
            }
        }
        return applied;
    }

    private JsonArray comments(String appId, String postId) {
        return comments.computeIfAbsent(appId + "/" + Long.parseLong(postId), k -> new JsonArray());
    }

    /** Adds the comment and counts it on the post when the post is held; replies the post's comments. */
    private JsonArray addComment(Map<String, String> form) {
        String appId = need(form, "app_id");
        String postId = need(form, "post_id");
        JsonObject comment = new JsonObject();
        comment.addProperty("id", nextCommentId++);
        comment.addProperty("text", need(form, "text"));
        comment.addProperty("user_name", need(form, "user_name"));
        comment.addProperty("gender", Integer.parseInt(form.getOrDefault("gender", "0")));
        comment.addProperty("date", System.currentTimeMillis() / 1000);
        JsonArray list = comments(appId, postId);
        list.add(comment);
        JsonObject post = store(appId).get(Long.parseLong(postId));
        if (post != null) {
            post.addProperty("comment", list.size());
        }
        return list;
    }

    /** The e-mail's stored profile (updated first when the form is given); null when the key is wrong. */
    private JsonObject profile(String email, String key, Map<String, String> update) {
        if (!key.equals(key(email))) {
            return null;
        }
        JsonObject profile = profiles.computeIfAbsent(email, e -> {
            JsonObject p = new JsonObject();
            p.addProperty("email", e);
            p.addProperty("username", e.split("@")[0]);
            p.addProperty("gender", 0);
            return p;
        });
        if (update != null) {
            profile.addProperty("username", need(update, "username"));
            profile.addProperty("gender", Integer.parseInt(update.getOrDefault("gender", "0")));
        }
        return profile;
    }

    /** The key the app computes for an e-mail: SHA-256 hex of the salted e-mail (the app's salt). */
    static String key(String email) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(("PLACEHOLDER_SALT_PREFIX" + email + "PLACEHOLDER_SALT_SUFFIX").getBytes(StandardCharsets.UTF_8));
            return String.format("%064x", new BigInteger(1, hash));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** VK's wall.get: {"response":[count, post, ...]}, newest first, paged by offset and count. */
    private String wallGet(Map<String, String> form) {
        // Only the presence of these fields is checked. VK rejects an invalid or expired token and
        // returns the wall of owner_id, while here any token and any owner get the same wall from
        // the data file.
        need(form, "access_token");
        need(form, "owner_id");
        // Both fields are required here, so a request without them fails. VK treats them as
        // optional, defaults count to 20 and offset to 0, and caps count at 100, while here any
        // count is served.
        int count = Integer.parseInt(need(form, "count"));
        int offset = Integer.parseInt(need(form, "offset"));
        JsonArray response = new JsonArray();
        response.add(wall.size());
        for (int i = offset; i < Math.min(wall.size(), offset + count); i++) {
            response.add(withAddresses(wall.get(i).getAsJsonObject().deepCopy()));
        }
        JsonObject result = new JsonObject();
        result.add("response", response);
        return result.toString();
    }

    /** The data file names images by path; a reply names them on this server. */
    private JsonObject withAddresses(JsonObject post) {
        if (post.has("attachments")) {
            for (JsonElement element : post.getAsJsonArray("attachments")) {
                JsonObject attachment = element.getAsJsonObject();
                for (String[] field : new String[][]{{"photo", "src_big"}, {"doc", "url"}}) {
                    if (attachment.has(field[0])) {
                        JsonObject media = attachment.getAsJsonObject(field[0]);
                        media.addProperty(field[1], getAddress() + media.get(field[1]).getAsString());
                    }
                }
            }
        }
        return post;
    }

    /** A placeholder image: one solid colour taken from the file's name. */
    private static byte[] image(String path) throws IOException {
        BufferedImage image = new BufferedImage(320, 200, BufferedImage.TYPE_INT_RGB);
        Color color = Color.getHSBColor((path.hashCode() & 0xff) / 255f, 0.45f, 0.85f);
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, path.endsWith(".gif") ? "gif" : "jpg", out);
        return out.toByteArray();
    }

    /** The image proxy: relays ?url= when it names this machine. */
    private static byte[] relay(URI request) throws IOException {
        String query = request.getRawQuery();
        URL target = new URL(URLDecoder.decode(query.substring(query.indexOf("url=") + 4), StandardCharsets.UTF_8));
        if (!"127.0.0.1".equals(target.getHost()) && !"localhost".equals(target.getHost())) {
            throw new IllegalArgumentException("only this machine is relayed");
        }
        try (InputStream in = target.openStream()) {
            return in.readAllBytes();
        }
    }

    private static void reply(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
