/*
 * Answers reverse-geocoding requests with the nearest place given through add or load, measured as
 * flat distance in degrees; each reply holds at most one result carrying only formatted_address,
 * whereas results from the public service also carry fields such as geometry and place_id.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the reverse geocoding service
 * (http://maps.googleapis.com/maps/api/geocode/json?latlng=LAT,LNG&...): answers a point with the
 * formatted_address of the nearest of the places a run gave it, and ZERO_RESULTS when it has none.
 */
public class Geocoding {
    private static final List<double[]> POINTS = new ArrayList<>();
    private static final List<String> ADDRESSES = new ArrayList<>();

    static void register() {
        Servers.route("maps.googleapis.com", Geocoding::handle);
    }

    public static synchronized void clear() {
        POINTS.clear();
        ADDRESSES.clear();
    }

    public static synchronized void add(double latitude, double longitude, String address) {
        POINTS.add(new double[] {latitude, longitude});
        ADDRESSES.add(address);
    }

    /** Adds the places of a data file's list: lat, lng and address. */
    static void load(JSONArray list) throws Exception {
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject place = list.getJSONObject(i);
            add(place.getDouble("lat"), place.getDouble("lng"), place.getString("address"));
        }
    }

    private static synchronized void handle(HttpExchange exchange) throws Exception {
        String latlng = Servers.params(exchange).get("latlng");
        if (!exchange.getRequestURI().getPath().equals("/maps/api/geocode/json") || latlng == null
                || !latlng.matches("-?[\\d.]+,-?[\\d.]+")) {
            Servers.send(exchange, 400, "application/json", new JSONObject().put("status", "INVALID_REQUEST").toString());
            return;
        }
        double latitude = Double.parseDouble(latlng.split(",")[0]);
        double longitude = Double.parseDouble(latlng.split(",")[1]);
        JSONArray results = new JSONArray();
        int nearest = -1;
        for (int i = 0; i < POINTS.size(); i++) {
            if (nearest < 0 || distance(POINTS.get(i), latitude, longitude) < distance(POINTS.get(nearest), latitude, longitude)) {
                nearest = i;
            }
        }
        if (nearest >= 0) {
            results.put(new JSONObject().put("formatted_address", ADDRESSES.get(nearest)));
        }
        Servers.send(exchange, 200, "application/json", new JSONObject()
                .put("status", nearest < 0 ? "ZERO_RESULTS" : "OK").put("results", results).toString());
    }

    private static double distance(double[] point, double latitude, double longitude) {
        return Math.hypot(point[0] - latitude, point[1] - longitude);
    }
}
