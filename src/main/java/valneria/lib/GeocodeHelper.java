/*
 * Turns a LatLng into an address by calling the Google Geocoding web service on a new thread and
 * reading formatted_address from the first result. The answer comes back through a Handler created
 * on the caller's thread, so GeocodeCallback runs there. It gets true with the address, or false
 * with an empty string after a non-200 status, network error or JSON error.
 */
package valneria.lib;

import android.os.Handler;
import android.os.Message;

import com.google.android.gms.maps.model.LatLng;

import valneria.common.Constants;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeocodeHelper {
    /**
     * Throws JSONException when results is missing or empty, and reverseGeocode's catch reports
     * that as failure.
     */
    public static String parseFormattedAddress(String response) throws JSONException {
        JSONObject jsonroot = new JSONObject(response);
        JSONArray array = jsonroot.getJSONArray("results");
        JSONObject jsonObj = array.getJSONObject(0);
        return jsonObj.getString("formatted_address");
    }

    public interface GeocodeCallback {
        public void onResult(boolean result, String address);
    }

    public static void reverseGeocode(LatLng latLng, final GeocodeCallback callback) {

        // The no-argument Handler binds to the calling thread's Looper, so the caller needs one,
        // as the main thread has.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == Constants.ResultCode.SUCCESS.getCode()) {
                    callback.onResult(true, msg.getData().getString("Bundle_Handler_Msg"));
                } else {
                    callback.onResult(false, msg.getData().getString("Bundle_Handler_Msg"));
                }
            }
        };
        // A zero latitude or longitude skips the request and reports success with an empty
        // address.
        if ((latLng.latitude == 0) || (latLng.longitude == 0)) {
            Prefs.sendResult(handler, "", Constants.ResultCode.SUCCESS);
            return;
        }

        new Thread() {
            @Override
            public void run() {
                String url = String.format("http://maps.googleapis.com/maps/api/geocode/json?latlng=%s&language=%s&sensor=%s",
                        (latLng.latitude + "," + latLng.longitude), "zh_TW", "false");

                HttpGet httpGet = new HttpGet(url);
                HttpClient httpclient = new DefaultHttpClient();
                HttpResponse response;
                try {
                    response = httpclient.execute(httpGet);
                    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
                        String jsonString = EntityUtils.toString(response.getEntity());
                        String result = GeocodeHelper.parseFormattedAddress(jsonString);
                        Prefs.sendResult(handler, result, Constants.ResultCode.SUCCESS);
                    } else {
                        Prefs.sendResult(handler, "", Constants.ResultCode.FAIL);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Prefs.sendResult(handler, "", Constants.ResultCode.FAIL);
                } finally {
                    // Runs after success and failure alike, freeing this one-off client's
                    // connections.
                    httpclient.getConnectionManager().shutdown();
                }
            }
        }.start();
    }

}
