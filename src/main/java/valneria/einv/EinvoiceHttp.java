/*
 * Sends a form-encoded POST and returns the reply as text in every case: the body on status 200,
 * an empty string on any other status or an empty body, and "0," plus the exception message when
 * the request throws. Each map entry becomes one form field. Callers must tell success from
 * failure by the returned text alone.
 */
package valneria.einv;

import valneria.lib.HttpClientProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class EinvoiceHttp {
	public static String postForm(String url, HashMap<String, String> postData) {
		StringBuffer sb = new StringBuffer();
		HttpPost httppost = new HttpPost(url);

		List<NameValuePair> nameValuePairs = new ArrayList<>();
		// Map iteration order decides field order; the server sees the fields in whatever order
		// the HashMap yields them.
		for (String key : postData.keySet()) {
			nameValuePairs.add(new BasicNameValuePair(key, postData.get(key)));
		}

		try {
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			HttpClient httpclient = HttpClientProvider.getClient();
			HttpResponse response = httpclient.execute(httppost);

			if (response.getStatusLine().getStatusCode() == 200) {
				String server_response = EntityUtils.toString(response
						.getEntity());
				if (server_response != null && server_response.length() > 0) {
					sb.append(server_response);
				}
			} else {
				// The unread body is drained so the connection from the shared client is not left
				// with pending content.
				response.getEntity().consumeContent();
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			sb.append("0,").append(e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			sb.append("0,").append(e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			sb.append("0,").append(e.getMessage());
		}

		return sb.toString();
	}
}
