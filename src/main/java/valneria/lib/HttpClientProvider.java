package valneria.lib;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

/**
 * The one HttpClient shared by the HTTPS requests (the e-invoice ones to einvoice.nat.gov.tw,
 * HamiVerifier's to hamifans.renvifen.net and the cloud backup's). It is built on first use, with a
 * 10 s connect timeout and a pooled, thread-safe connection manager, so the sync task and the
 * winning-list task may use it at the same time; each response's entity is consumed, which gives
 * its connection back to the pool.
 */
public class HttpClientProvider {
    private static HttpClient client;

    public static synchronized HttpClient getClient() {
        if (client == null) {
            // Built from the classic DefaultHttpClient API: Android's own org.apache.http classes
            // come first on the class path, and HttpClientBuilder fails against them
            // (NoSuchFieldError INSTANCE).
            BasicHttpParams params = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(params, 10000);
            HttpConnectionParams.setSoTimeout(params, 30000);
            ConnManagerParams.setTimeout(params, 10000);
            ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(10));
            ConnManagerParams.setMaxTotalConnections(params, 20);
            SchemeRegistry schemes = new SchemeRegistry();
            schemes.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            schemes.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
            client = new DefaultHttpClient(new ThreadSafeClientConnManager(params, schemes), params);
        }
        return client;
    }
}
