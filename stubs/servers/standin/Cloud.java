package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the cloud backup service (sync.ledger.example and sync.example, a LoopBack-style
 * API, and the pages of www.ledger.example). Members sign up with an email and a password (422 for
 * an email already taken) and log in for an access token (401 for a wrong password); every member
 * call needs a token of that member (401 otherwise). A member's profile is stored as put; uploads
 * are stored per member and listed in the upload history with their sizes and record counts, and
 * downloads give back the stored bytes. The WebView pages are plain pages. A test calls reset().
 */
public class Cloud {
    private static final Pattern OWNER = Pattern.compile("/api/Members/([^/]+)/");
    private static final Pattern PROFILE = Pattern.compile("/api/Members/[^/]+/profile");
    private static final Pattern UPLOAD = Pattern.compile("/api/db/([^/]+)/upload");
    private static final Pattern HISTORY = Pattern.compile("/api/Members/[^/]+/uploadHistory");
    private static final Pattern DOWNLOAD = Pattern.compile("/api/Members/[^/]+/download/([^/]+)/([^/]+)");
    private static final int[] SIZES = {0, 1, 2, 3, 4, 6, 8, 8, 0, 0, 0, 0};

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

    static void register() {
        HttpHandler api = exchange -> {
            try {
                api(exchange);
            } catch (JSONException e) {
                throw new IOException(e);
            }
        };
        Servers.route("sync.ledger.example", api);
        Servers.route("sync.example", api);
        Servers.route("www.ledger.example", Cloud::page);
    }

    /** Forgets every member, token and upload. */
    public static synchronized void reset() {
        MEMBERS.clear();
        TOKENS.clear();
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

    private static synchronized void api(HttpExchange exchange) throws IOException, JSONException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        if (path.equals("/reset_form")) {
            page(exchange);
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
            Servers.send(exchange, 200, "application/octet-stream", member.files.get(m.group(1) + "/" + m.group(2)));
        } else {
            send(exchange, 404, new JSONObject().put("error", "not found"));
        }
    }

    /** Stores the multipart part "myfile" as the member's upload to this container. */
    private static void upload(HttpExchange exchange, Member member, String container) throws IOException, JSONException {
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

    /** The rows of rec_table in an uploaded SQLite file, counted on its b-tree's leaf pages. */
    private static int records(byte[] file) {
        ByteBuffer db = ByteBuffer.wrap(file);
        List<Integer> cells = new ArrayList<>();
        leaves(db, 1, cells);
        for (int cell : cells) {
            // a sqlite_master row: type, name, tbl_name, rootpage, sql
            int[] at = {cell};
            varint(db, at);
            varint(db, at);
            int header = at[0], value = header + (int) varint(db, at);
            long[] types = new long[4];
            for (int i = 0; i < 4; i++) {
                types[i] = varint(db, at);
            }
            String name = null;
            for (int i = 0; i < 4; i++) {
                int size = types[i] >= 12 ? (int) (types[i] - 12) / 2 : SIZES[(int) types[i]];
                if (i == 1) {
                    name = new String(db.array(), value, size, StandardCharsets.UTF_8);
                }
                if (i == 3 && "rec_table".equals(name)) {
                    long page = 0;
                    for (int b = 0; b < size; b++) {
                        page = page << 8 | (db.get(value + b) & 0xff);
                    }
                    List<Integer> rows = new ArrayList<>();
                    leaves(db, (int) page, rows);
                    return rows.size();
                }
                value += size;
            }
        }
        return 0;
    }

    /** Adds the offsets of the cells on the leaf pages of the table b-tree rooted at this page. */
    private static void leaves(ByteBuffer db, int page, List<Integer> cells) {
        int size = db.getShort(16) & 0xffff;
        int base = (page - 1) * (size == 1 ? 65536 : size);
        int header = base + (page == 1 ? 100 : 0);
        int count = db.getShort(header + 3) & 0xffff;
        boolean leaf = db.get(header) == 0x0d;
        for (int i = 0; i < count; i++) {
            int cell = base + (db.getShort(header + (leaf ? 8 : 12) + 2 * i) & 0xffff);
            if (leaf) {
                cells.add(cell);
            } else {
                leaves(db, db.getInt(cell), cells);
            }
        }
        if (!leaf) {
            leaves(db, db.getInt(header + 8), cells);
        }
    }

    private static long varint(ByteBuffer db, int[] at) {
        long value = 0;
        for (int i = 0; i < 9; i++) {
            int b = db.get(at[0]++) & 0xff;
            if (i == 8) {
                return value << 8 | b;
            }
            value = value << 7 | (b & 0x7f);
            if (b < 0x80) {
                break;
            }
        }
        return value;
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
