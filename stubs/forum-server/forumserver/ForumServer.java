/*
 * Stub forum server: a small stand-in for the forum server the app talks to, which can't be had
 * here. It holds the forums' data from a properties file (forums.properties beside it), serves
 * the members' avatars from avatars/, and answers the app's calls with JSON computed from that
 * data and from who is signed in:
 *   GET  /forum/{id}/config      the six settings, as "1" or "0"
 *   POST /forum/{id}/signin      username, password: the member, who then counts as online
 *   POST /forum/{id}/signout     username, password: the member no longer counts as online
 *   GET  /forum/{id}/statistics  the counts the forum's data holds
 *   GET  /avatar/{file}          a member's avatar image
 * Every answer is {"success": true, "data": {...}} or {"success": false, "message": "..."}.
 * Start: java stubs/forum-server/forumserver/ForumServer.java [data file] [port]
 */
package forumserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public final class ForumServer {
    static final String[] SETTINGS = {"guestSearch", "guestMemberList", "signUpEnabled", "messageEnabled",
            "conversationEnabled", "memberListHidden"};

    private final Properties data = new Properties();
    private final Path avatars;
    /** The names of the members signed in, per forum id. */
    private final Map<String, Set<String>> online = new HashMap<>();
    private final HttpServer server;

    public ForumServer(Path dataFile, int port) throws IOException {
        try (Reader in = Files.newBufferedReader(dataFile)) {
            data.load(in);
        }
        avatars = dataFile.resolveSibling("avatars");
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8765;
        new ForumServer(Paths.get(args.length > 0 ? args[0] : "stubs/forum-server/forums.properties"), port);
        System.out.println("Forum server at http://localhost:" + port + "/forum");
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        try {
            if (path.length == 3 && path[1].equals("avatar") && Files.isRegularFile(avatars.resolve(path[2])))
                send(exchange, 200, "image/png", Files.readAllBytes(avatars.resolve(path[2])));
            else if (path.length != 4 || !path[1].equals("forum"))
                fail(exchange, 404, "Unknown path");
            else if (!words(data.getProperty("forums")).contains(path[2]))
                fail(exchange, 404, "Unknown forum " + path[2]);
            else
                answer(exchange, path[2], path[3]);
        } finally {
            exchange.close();
        }
    }

    private synchronized void answer(HttpExchange exchange, String forum, String action) throws IOException {
        String prefix = "forum." + forum + ".";
        Map<String, Object> result = new LinkedHashMap<>();
        if (action.equals("config")) {
            for (String setting : SETTINGS)
                result.put(setting, data.getProperty(prefix + setting, "0"));
        } else if (action.equals("statistics")) {
            statistics(prefix, online.getOrDefault(forum, Set.of()).size(), result);
        } else if (action.equals("signin") || action.equals("signout")) {
            Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String[] member = member(prefix, form.get("username"), form.get("password"));
            if (member == null) {
                fail(exchange, 401, "Wrong user name or password");
                return;
            }
            Set<String> names = online.computeIfAbsent(forum, key -> new HashSet<>());
            if (action.equals("signout")) {
                names.remove(member[1]);
            } else {
                names.add(member[1]);
                result.put("userId", Long.parseLong(member[0]));
                result.put("username", member[1]);
                if (member.length > 3)
                    result.put("avatarUrl", "http://" + exchange.getRequestHeaders().getFirst("Host") + "/avatar/" + member[3]);
            }
        } else {
            fail(exchange, 404, "Unknown path");
            return;
        }
        send(exchange, 200, "application/json", ("{\"success\":true,\"data\":" + json(result) + "}").getBytes(StandardCharsets.UTF_8));
    }

    /** Gives each count that the forum's data holds: threads, members, guests online. */
    private void statistics(String prefix, int signedIn, Map<String, Object> result) {
        String threads = data.getProperty(prefix + "threads");
        String members = data.getProperty(prefix + "members");
        String guests = data.getProperty(prefix + "guests");
        Long guestCount = guests == null ? null : Long.valueOf(guests.trim());
        Set<String> authors = new HashSet<>();
        if (threads != null) {
            List<String> threadList = words(threads);
            long posts = 0;
            for (String thread : threadList) {
                List<String> names = Arrays.asList(thread.split(","));
                posts += names.size();
                authors.addAll(names);
            }
            result.put("totalThreads", (long) threadList.size());
            result.put("totalPosts", posts);
        }
        if (members != null) {
            List<String> entries = words(members);
            result.put("totalMembers", (long) entries.size());
            result.put("activeMembers", entries.stream().filter(entry -> authors.contains(entry.split(":")[1])).count());
        }
        if (members != null || guestCount != null)
            result.put("totalOnline", signedIn + (guestCount == null ? 0 : guestCount));
        if (guestCount != null)
            result.put("guestOnline", guestCount);
    }

    /** The member (id, name, password and maybe an avatar file) with this name and password. */
    private String[] member(String prefix, String username, String password) {
        for (String entry : words(data.getProperty(prefix + "members"))) {
            String[] member = entry.split(":");
            if (member[1].equals(username) && member[2].equals(password))
                return member;
        }
        return null;
    }

    private static List<String> words(String text) {
        return text == null || text.isBlank() ? List.of() : Arrays.asList(text.trim().split("\\s+"));
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2)
                form.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
        }
        return form;
    }

    private static String json(Map<String, Object> values) {
        StringBuilder text = new StringBuilder("{");
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            if (text.length() > 1)
                text.append(',');
            text.append(quote(entry.getKey())).append(':');
            text.append(entry.getValue() instanceof String ? quote((String) entry.getValue()) : entry.getValue());
        }
        return text.append('}').toString();
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void fail(HttpExchange exchange, int status, String message) throws IOException {
        send(exchange, status, "application/json", ("{\"success\":false,\"message\":" + quote(message) + "}").getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
