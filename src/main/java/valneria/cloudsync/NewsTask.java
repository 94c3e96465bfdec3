/*
 * Fetches a JSON news feed over HTTP on a worker thread and tells a listener whether the first
 * item's pubDate differs from AppUtils.notifyDate. doInBackground downloads the whole body as text
 * into json. onPostExecute then hands that text to parseNews unless it is empty. The listener must
 * be set before execute for the result to reach anyone, since parseNews skips the callback when it
 * is null.
 */
package valneria.cloudsync;

import android.os.AsyncTask;

import com.lib.valneria.AppUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsTask extends AsyncTask<String, Void, Void> {
	
	private String pubDate="";
	private String json;
	private NewsListener listener = null;
	
    public interface NewsListener{
        void onUpdate(boolean isUpdate, String updateDate);
    }
    
    public void setListener(NewsListener listener){
        this.listener = listener;
    }
	
	/**
	 * Reads the body line by line, appending "\n" after each line, so any non-empty result ends in
	 * a newline. Returns "" on a protocol or I/O failure, which handleContent treats as nothing to
	 * parse.
	 */
	public String download(String urlAddress) {
		String result = "";

		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(urlAddress);
		try {
			HttpResponse res = httpClient.execute(httpGet);
			HttpEntity entity = res.getEntity();
			InputStream inputStream = entity.getContent();
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(inputStream, "utf8"), 9999999);
			StringBuilder builder = new StringBuilder();

			for (String line = null; (line = reader.readLine()) != null;) {
				builder.append(line + "\n");
			}
			inputStream.close();
			result = builder.toString();
		} catch (ClientProtocolException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		return result;
	}

	protected Void doInBackground(String... params) {
		json = download("http://news.example:1880/feed2.json");
		
		return null;
	}

	protected void onProgressUpdate(Void... values) {
		onProgress(values);
	}

	protected void onPostExecute(Void result) {
		handleContent(result);
	}

	/**
	 * Empty hook; nothing in this class calls publishProgress, so this class never triggers it.
	 */
	protected void onProgress(Void... values) {
		
	}
	
	protected void handleContent(Void result) {
		// json is not null here, because download returns at least "".
		if(!json.equalsIgnoreCase("")){
			parseNews(json);
		}
	}

	/**
	 * The contents field is read as text and parsed again as a JSON array. A missing field or bad
	 * JSON is only logged, and the listener is not called.
	 */
	public void parseNews(final String json) {   
		
        try {
        	JSONObject jObj = new JSONObject(json);
			
			String contents = jObj.getString("contents");					
						
			JSONArray j = new JSONArray(contents);
							
			// Only index 0 acts, so the listener gets one call for a non-empty array and none for
			// an empty one. The date comparison ignores case.
			for (int i = 0; i < j.length(); i++) {
				if(i==0){
					pubDate = j.getJSONObject(i).getString("pubDate");					
					if(!AppUtils.notifyDate.equalsIgnoreCase(pubDate)){
						if(listener != null){
							listener.onUpdate(true, pubDate);
						}
					}else{
						if(listener != null){
							listener.onUpdate(false, pubDate);
						}
					}					
				}				
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		
    }
}
