package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the news feeds: the badge's feed (http://news.example:1880/feed2.json), the news
 * list (http://www.feed-host.example:1880/news_today2.json) and the pictures of its items. Both
 * feeds list the items a run gave it, in its order (the newest first), each item's img URL pointing
 * at its picture here.
 */
public class News {
    private static final List<JSONObject> ITEMS = new ArrayList<>();
    private static final List<byte[]> PICTURES = new ArrayList<>();
    /** While set, the feeds are down: every request is answered 503. */
    public static volatile boolean down;

    static void register() {
        Servers.route("news.example", News::handle);
        Servers.route("www.feed-host.example", News::handle);
    }

    public static synchronized void clear() {
        down = false;
        ITEMS.clear();
        PICTURES.clear();
    }

    /** Adds an item: its title, the link a tap opens, its date, and its picture (PNG or JPEG bytes). */
    public static synchronized void add(String title, String link, String pubDate, byte[] picture) throws Exception {
        String img = "http://www.feed-host.example:1880/pictures/" + PICTURES.size();
        ITEMS.add(new JSONObject().put("title", title).put("img", img).put("link", link).put("pubDate", pubDate));
        PICTURES.add(picture);
    }

    /** Adds the items of a data file's list: title, link, pubDate, and picture (a file's path). */
    static void load(JSONArray list) throws Exception {
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject item = list.getJSONObject(i);
            add(item.getString("title"), item.getString("link"), item.getString("pubDate"),
                    Files.readAllBytes(Paths.get(item.getString("picture"))));
        }
    }

    private static synchronized void handle(HttpExchange exchange) throws Exception {
        String host = exchange.getRequestHeaders().getFirst("Host");
        String path = exchange.getRequestURI().getPath();
        if (down) {
            Servers.send(exchange, 503, "text/plain", "feed down");
        } else if (host.startsWith("news.example") ? path.equals("/feed2.json") : path.equals("/news_today2.json")) {
            Servers.send(exchange, 200, "application/json", new JSONObject().put("contents", new JSONArray(ITEMS)).toString());
        } else if (path.matches("/pictures/\\d+") && Integer.parseInt(path.substring(10)) < PICTURES.size()) {
            Servers.send(exchange, 200, "image/png", PICTURES.get(Integer.parseInt(path.substring(10))));
        } else {
            Servers.send(exchange, 404, "text/plain", "not found");
        }
    }
}
