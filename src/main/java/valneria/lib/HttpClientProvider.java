package valneria.lib;

import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.HttpClientBuilder;

/**
 * The one HttpClient shared by the e-invoice requests (HTTPS to einvoice.nat.gov.tw). It is built
 * on first use, with a 10 s connect timeout and a pooled, thread-safe connection manager, so the
 * sync task and the winning-list task may use it at the same time.
 */
public class HttpClientProvider {
    private static HttpClient client;

    public static synchronized HttpClient getClient() {
        if (client == null) {
            RequestConfig config = RequestConfig.custom()
                    .setConnectTimeout(10000)
                    .setConnectionRequestTimeout(10000)
                    .setSocketTimeout(30000)
                    .build();
            client = HttpClientBuilder.create()
                    .setDefaultRequestConfig(config)
                    .setMaxConnPerRoute(10)
                    .setMaxConnTotal(20)
                    .build();
        }
        return client;
    }
}
