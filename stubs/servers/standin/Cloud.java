package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.sqlite.JDBC;

/**
 * Stand-in for the cloud backup service (sync.ledger.example and sync.example, a LoopBack-style
 * API, and the pages of www.ledger.example). The API answers over https only (403 over http).
 * Members sign up with an email and a password (422 for an email already taken) and log in for an
 * access token (401 for a wrong password); every member call needs a token of that member (401
 * otherwise). A member's profile is stored as put; uploads
 * are stored per member and listed in the upload history with their sizes and record counts, and
 * downloads give back the stored bytes, or, while cutDownloads is set, break off after half of
 * them. The WebView pages are plain pages. A test calls reset().
 */
public class Cloud {
    private static final Pattern OWNER = Pattern.compile("/api/Members/([^/]+)/");
    private static final Pattern PROFILE = Pattern.compile("/api/Members/[^/]+/profile");
    private static final Pattern UPLOAD = Pattern.compile("/api/db/([^/]+)/upload");
    private static final Pattern HISTORY = Pattern.compile("/api/Members/[^/]+/uploadHistory");
    private static final Pattern DOWNLOAD = Pattern.compile("/api/Members/[^/]+/download/([^/]+)/([^/]+)");

    /** A member: id, password, profile and uploads (each a JSON entry and its bytes). */
    static class Member {
        final String id, password;
        final Map<String, String> profile = new HashMap<>();
        final List<JSONObject> uploads = new ArrayList<>();
        final Map<String, byte[]> files = new HashMap<>();

        Member(String id, String password) {
            this.id = id;
            this.password = password;
        }
    }

    private static final Map<String, Member> MEMBERS = new HashMap<>();
    private static final Map<String, Member> TOKENS = new HashMap<>();

    /** While set, a download breaks off after half of its bytes. */
    public static volatile boolean cutDownloads;

    static void register() {
        Servers.route("sync.ledger.example", Cloud::api);
        Servers.route("sync.example", Cloud::api);
        Servers.route("www.ledger.example", Cloud::page);
    }

    /** Forgets every member, token and upload. */
    public static synchronized void reset() {
        MEMBERS.clear();
        TOKENS.clear();
        cutDownloads = false;
    }

    /** Makes a member, as a sign-up does. */
    public static synchronized void member(String email, String password) {
        MEMBERS.put(email, new Member(String.valueOf(MEMBERS.size() + 1), password));
    }

    /** The profile stored for a member, or null when there is no such member. */
    public static synchronized Map<String, String> profile(String email) {
        Member member = MEMBERS.get(email);
        return member == null ? null : new HashMap<>(member.profile);
    }

    private static synchronized void api(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        if (path.equals("/reset_form")) {
            page(exchange);
            return;
        }
        if (!(exchange instanceof HttpsExchange)) {
            send(exchange, 403, new JSONObject().put("error", "https only"));
            return;
        }
        Map<String, String> params = Servers.params(exchange);
        if ("POST".equals(method) && path.equals("/api/Members")) {
            String email = params.getOrDefault("email", ""), password = params.getOrDefault("password", "");
            if (email.isEmpty() || password.isEmpty() || MEMBERS.containsKey(email)) {
                send(exchange, 422, new JSONObject().put("error", "email is blank or taken"));
                return;
            }
            member(email, password);
            send(exchange, 200, new JSONObject().put("id", MEMBERS.get(email).id).put("email", email));
            return;
        }
        if ("POST".equals(method) && path.equals("/api/Members/login")) {
            Member member = MEMBERS.get(params.get("email"));
            if (member == null || !member.password.equals(params.get("password"))) {
                send(exchange, 401, new JSONObject().put("error", "LOGIN_FAILED"));
                return;
            }
            String token = UUID.randomUUID().toString().replace("-", "");
            TOKENS.put(token, member);
            send(exchange, 200, new JSONObject().put("id", token).put("userId", member.id));
            return;
        }
        // every other call needs a token, and one of the member whose data it names
        Member member = TOKENS.get(params.get("access_token"));
        Matcher owner = OWNER.matcher(path);
        Matcher m;
        if (member == null || owner.lookingAt() && !owner.group(1).equals(member.id)) {
            send(exchange, 401, new JSONObject().put("error", "AUTHORIZATION_REQUIRED"));
        } else if ("PUT".equals(method) && PROFILE.matcher(path).matches()) {
            params.remove("access_token");
            member.profile.putAll(params);
            send(exchange, 200, new JSONObject(member.profile));
        } else if ("POST".equals(method) && (m = UPLOAD.matcher(path)).matches()) {
            upload(exchange, member, m.group(1));
        } else if ("GET".equals(method) && HISTORY.matcher(path).matches()) {
            send(exchange, 200, new JSONArray(member.uploads));
        } else if ("GET".equals(method) && (m = DOWNLOAD.matcher(path)).matches()
                && member.files.containsKey(m.group(1) + "/" + m.group(2))) {
            byte[] file = member.files.get(m.group(1) + "/" + m.group(2));
            if (cutDownloads) {
                exchange.sendResponseHeaders(200, file.length);
                exchange.getResponseBody().write(file, 0, file.length / 2);
                return;
            }
            Servers.send(exchange, 200, "application/octet-stream", file);
        } else {
            send(exchange, 404, new JSONObject().put("error", "not found"));
        }
    }

    /** Stores the multipart part "myfile" as the member's upload to this container. */
    private static void upload(HttpExchange exchange, Member member, String container) throws Exception {
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        int at = type.indexOf("boundary=");
        String body = new String(Servers.body(exchange), StandardCharsets.ISO_8859_1);
        for (String part : at < 0 ? new String[0] : body.split("--" + Pattern.quote(type.substring(at + 9).replaceFirst(";.*", "")))) {
            int start = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"myfile\"; filename=\"([^\"]+)\"").matcher(part);
            if (start < 0 || !name.find() || name.start() > start) {
                continue;
            }
            byte[] data = part.substring(start + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            String fileId = UUID.randomUUID().toString();
            member.files.put(container + "/" + fileId, data);
            JSONObject entry = new JSONObject().put("fileName", name.group(1)).put("records", records(data))
                    .put("filesize", data.length).put("container", container).put("fileId", fileId);
            member.uploads.add(entry);
            send(exchange, 200, entry);
            return;
        }
        send(exchange, 400, new JSONObject().put("error", "no file part myfile"));
    }

    /** The rows of rec_table in an uploaded SQLite file. */
    private static int records(byte[] file) throws Exception {
        Path copy = Files.createTempFile("upload", ".iDB");
        Files.write(copy, file);
        try (Connection db = new JDBC().connect("jdbc:sqlite:" + copy, new Properties());
             ResultSet rows = db.createStatement().executeQuery("select count(*) from rec_table")) {
            return rows.getInt(1);
        } finally {
            Files.delete(copy);
        }
    }

    private static void page(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Servers.send(exchange, 200, "text/html", "<html><body><p>" + exchange.getRequestHeaders().getFirst("Host")
                + path + "</p></body></html>");
    }

    private static void send(HttpExchange exchange, int status, Object json) throws IOException {
        Servers.send(exchange, status, "application/json", json.toString());
    }
}
