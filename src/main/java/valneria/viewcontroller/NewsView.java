/*
 * Shows a list of news items loaded as JSON over HTTP and opens a tapped item's link in another
 * app. onCreate wires the back button and the list, clears the row data and starts NewsLoadTask.
 * Its background step fetches the raw text with fetchContent; back on the UI thread, parseNews
 * fills the parallel title, image, link and date lists that NewsAdapter reads by row position. A
 * progress dialog covers the load, and cancelling it ends the activity with RESULT_CANCELED, just
 * as the back button does.
 */
package valneria.viewcontroller;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lib.valneria.AppUtils;
import com.lib.cwmoneyex.R;

import valneria.common.AnalyticsTracker;
import valneria.image.ImageLoader;
import valneria.view.DropListener;
import valneria.view.RemoveListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsView extends Activity {

	private ListView newsList;
	Bundle extras;
	private static NewsAdapter newsAdapter;
	/**
	 * Parallel lists filled by parseNews: index i in each belongs to JSON entry i, and the size of
	 * rowIndexes is the row count NewsAdapter reports.
	 */
	private List<Integer> rowIndexes = new ArrayList<>();
	private List<String> titles = new ArrayList<>();
	private List<String> imageUrls = new ArrayList<>();
	private List<String> links = new ArrayList<>();
	private List<String> pubDates = new ArrayList<>();
	private List<ImageView> thumbViews = new ArrayList<>();
	private Button backButton;
	String newsContent;
	Intent launchIntent;
	/**
	 * Row position of the last clicked item, -1 until a row is clicked.
	 */
	private Integer selectedPosition = -1;
	public ImageLoader imageLoader;
	private ProgressDialog loadingDialog;
	private NewsLoadTask loadTask;
	int pendingCount = 0;
	Bundle savedState;

	/**
	 * Back button: optional vibration, then finishes with RESULT_CANCELED and the launching
	 * intent.
	 */
	private View.OnClickListener backClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			if (AppUtils.vibrateEnabled) {
				Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				v.vibrate(AppUtils.vibrateDuration);
			}
			NewsView.this.setResult(Activity.RESULT_CANCELED, launchIntent);
			NewsView.this.finish();
		}
	};

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> arg0, View v, int position, long arg3) {
			if (AppUtils.vibrateEnabled) {
				Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				vibrator.vibrate(AppUtils.vibrateDuration);
			}
			// The position indexes links, so the list data must still match what the adapter
			// shows; the link goes to whatever app handles ACTION_VIEW for that URI.
			selectedPosition = position;
			AnalyticsTracker.trackScreen(NewsView.this, "/NewsZone_Click");
			Intent newsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(links.get(selectedPosition)));
			NewsView.this.startActivity(newsIntent);
		}
	};

	/**
	 * Loads the feed off the UI thread; doInBackground only stores the raw text in newsContent,
	 * and all list and view updates happen in onPostExecute on the UI thread.
	 */
	private class NewsLoadTask extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... strings) {

			newsContent = fetchContent("http://www.feed-host.example:1880/news_today2.json");
			return null;
		}
		
		/**
		 * Not framework callbacks: onProgressUpdate and onPostExecute forward to these.
		 */
		protected void updateProgress(Void... progress){}
		
		protected void onNewsLoaded(Void result) {
			// fetchContent returns an empty string on failure, so an empty result skips parsing
			// and leaves the list without an adapter; the dialog is dismissed either way.
			if (!newsContent.equalsIgnoreCase("")) {
				parseNews(newsContent);
				newsAdapter = new NewsAdapter(NewsView.this);
				newsList.setAdapter(newsAdapter);
			}
			loadingDialog.dismiss();
		}
		
		@Override
		protected void onPreExecute() {
			// Runs on the UI thread inside execute, so the dialog exists before doInBackground
			// starts and before onDestroy can dismiss it.
			loadingDialog = ProgressDialog.show(NewsView.this, "", "Loading. Please wait...", true);
			loadingDialog.setCancelable(true);
			loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// cancel(true) interrupts the background thread, and a cancelled AsyncTask
					// does not call onPostExecute, so onNewsLoaded is skipped.
					NewsLoadTask.this.cancel(true);
					loadingDialog.dismiss();
					NewsView.this.setResult(Activity.RESULT_CANCELED, launchIntent);
					NewsView.this.finish();
				}
			});
		}

		@Override
		protected void onProgressUpdate(Void... progress) {
			updateProgress(progress);
		}

		@Override
		protected void onPostExecute(Void result) {
			onNewsLoaded(result);
		}
	}

	public class WaitTask extends Activity implements View.OnClickListener {

		@Override
		public void onClick(View arg0) {
		}

		// Called when the activity is first created.
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.waitdialog);
		}
	}

	/**
	 * Adapter over the parallel lists: getCount uses rowIndexes, and getView reads titles,
	 * pubDates and imageUrls at the same position.
	 */
	public class NewsAdapter extends android.widget.BaseAdapter 
	implements DropListener, RemoveListener{
		private LayoutInflater inflater;
		
		public NewsAdapter(Context context){
			inflater = LayoutInflater.from(context);
		}
		
		@Override
		public void onDrop(int from, int to) {}

		@Override
		public int getCount() {
			return NewsView.this.rowIndexes.size();
		}

		@Override
		public Object getItem(int position) {
			return rowIndexes.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RowHolder rowHolder;
			// Inflates and looks up the child views only for a new row; recycled rows reuse the
			// RowHolder stored in their tag.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.news_rowlayout, null);
				rowHolder = new RowHolder();
				rowHolder.titleView = (TextView) convertView.findViewById(R.id.newsTitle);
				rowHolder.dateView = (TextView) convertView.findViewById(R.id.newsDate);
				rowHolder.thumbView = (ImageView) convertView.findViewById(R.id.newsPic);
				convertView.setTag(rowHolder);
			}
			else
				rowHolder = (RowHolder) convertView.getTag();
			
			rowHolder.titleView.setText(titles.get(position));
			
			rowHolder.dateView.setText(pubDates.get(position));
			
			// Any exception from the image loader is swallowed, so the row still shows its title
			// and date.
			try {
				imageLoader.displayImage(imageUrls.get(position), rowHolder.thumbView);
			}
			catch (Exception e) {
			}
			return convertView;
		}

		private class RowHolder 
		{
			TextView titleView;
			TextView dateView;
			ImageView thumbView;
		}	
	}

	/**
	 * Returns the whole response body as text, or an empty string if the request or the read
	 * throws ClientProtocolException or IOException. Every line gets a trailing newline, so line
	 * endings become \n.
	 */
	public String fetchContent(String url)
	{
		String result = "";
		HttpClient httpclient = new DefaultHttpClient();
		HttpGet httpget = new HttpGet(url);
		try {
			HttpResponse response = httpclient.execute(httpget);
			HttpEntity entity = response.getEntity();
			InputStream instream = entity.getContent();

			// Decodes the body as UTF-8; the last argument is the reader's buffer size in
			// characters.
			BufferedReader in = new BufferedReader(
					new InputStreamReader(
							instream, "utf8"), 9999999);

			StringBuilder sb = new StringBuilder();

			String line = null;
			while ((line = in.readLine()) != null) {
				sb.append(line + "\n");
			}
			instream.close();
			return sb.toString();
		}
		catch (ClientProtocolException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Expects an object whose contents value is a JSON array of entries with title, img, link and
	 * pubDate. getString returns that value as text, which is then parsed again as an array. The
	 * lists are cleared only after the outer parse succeeds, so malformed input keeps the earlier
	 * rows. A missing key stops the loop with a logged exception, and the rows added before it
	 * remain.
	 */
	public void parseNews(String jsonNews)
	{
		try {
			JSONObject jsonObj = new JSONObject(jsonNews);
			String jsonContents = jsonObj.getString("contents");
			JSONArray entryObjects = new JSONArray(jsonContents);

			rowIndexes.clear();
			titles.clear();
			links.clear();
			pubDates.clear();
			imageUrls.clear();
			thumbViews.clear();
			for(int i=0;i<entryObjects.length();i++) {
				titles.add(entryObjects.getJSONObject(i).getString("title"));
				imageUrls.add(entryObjects.getJSONObject(i).getString("img"));
				links.add(entryObjects.getJSONObject(i).getString("link"));
				pubDates.add(entryObjects.getJSONObject(i).getString("pubDate"));
				rowIndexes.add(i);
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try
		{
			// requestWindowFeature must run before setContentView; the catch keeps a rejection
			// from stopping the activity.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		AppUtils.setLanguage(this, AppUtils.language);
		setContentView(R.layout.newsview);
		setTitle(getResources().getString(R.string.app_name));
		this.savedState = savedInstanceState;
		
		backButton = (Button)findViewById(R.id.mBtnBack_news);
		backButton.setOnClickListener(backClickListener);
		
		rowIndexes.clear();
		links.clear();
		titles.clear();
		pubDates.clear();
		imageUrls.clear();
		thumbViews.clear();

		launchIntent = getIntent();
		extras = getIntent().getExtras();
		if(extras !=null) {
			extras.getString("kind");
		}
		
		imageLoader = new ImageLoader(this);
		imageLoader.clearCache();
		
		newsList = (ListView)findViewById(R.id.newslist);
		newsList.setDivider(null);
		newsList.setOnItemClickListener(itemClickListener);

		AnalyticsTracker.trackScreen(this, "/NewsZone");
		loadTask = new NewsLoadTask();
		loadTask.execute();
		
		// If the launching intent carries a URL extra, that URL opens in an ACTION_VIEW activity
		// on top of this one while the news load goes on.
		Intent intent = getIntent();
		String url=intent.getStringExtra("URL");
		if(url != null){
			Uri uri = Uri.parse(url);
			Intent intentUrl = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intentUrl);
		}
	}

	@Override
	public void onDestroy()
	{
		// loadTask is set in onCreate and loadingDialog in onPreExecute during execute, so both
		// are non-null by the time this runs.
		super.onDestroy();
		loadTask.cancel(true);
		loadingDialog.dismiss();
	}

}
