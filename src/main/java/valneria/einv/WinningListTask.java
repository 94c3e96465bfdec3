/*
 * Fetches the winning-number list for one invoice term on a background thread and turns it into an
 * HTML summary handed to a listener. onPreExecute shows a modal progress dialog. doInBackground
 * parses the JSON reply into static fields and the shared prize lists in PrefView. onPostExecute
 * dismisses the dialog and builds the text from those same lists, so the display step relies on
 * the fetch having filled them in the same run. On failure the dialog closes and the listener is
 * not called.
 */
package valneria.einv;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import valneria.lib.HttpClientProvider;
import valneria.viewcontroller.PrefView;

import java.io.IOException;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class WinningListTask extends AsyncTask<String, Void, Boolean> {

	private Context context;
	private static String appId = "YOUR_EINVOICE_APP_ID";
	ProgressDialog progressDialog;
	private ResultListener listener;
	/**
	 * Static, so these are shared by every task instance: they are written on the worker thread
	 * and read later on the UI thread.
	 */
	private static String  invoiceYearMonth;
	private static String  superPrize;
	/**
	 * Space-separated numbers used for matching, cleared at the start of each successful display
	 * and then published to PrefView.invoiceNumber.
	 */
	private static String  winningText= "";
    public WinningListTask(Context context)
	{
		this.context = context;
	}

	/**
	 * params[0] is the invoice term and is appended to the URL as given. A status other than 200
	 * returns false and leaves the lists unchanged.
	 */
	protected Boolean queryWinningList(String... params)
	{
		try
		{
			// A fresh random UUID is generated for every request.
			String URL = "https://www.einvoice.nat.gov.tw/PB2CAPIVAN/invapp/InvApp?version=0.3&action=QryWinningList&invTerm="
					+ params[0] + "&UUID="+UUID.randomUUID().toString()+"&appID=" + appId;
			HttpGet request = new HttpGet(URL);
				
			// Goes through the shared client from HttpClientProvider, so connection handling is
			// common to every caller.
			HttpResponse response = HttpClientProvider.getClient().execute(request);

			if(response.getStatusLine().getStatusCode()==200)
			{

				String element = EntityUtils.toString(response.getEntity());
				JSONObject json = new JSONObject(element);

				superPrize = json.getString("superPrizeNo");
				invoiceYearMonth = json.getString("invoYm");

				// Each list is cleared before it is refilled, so numbers from an earlier term do
				// not pile up. If a key is missing, getString throws partway through, and the list
				// keeps only the entries added before that key.
				PrefView.firstPrizeNumbers.clear();
				PrefView.firstPrizeNumbers.add(json.getString("firstPrizeNo1"));
				PrefView.firstPrizeNumbers.add(json.getString("firstPrizeNo2"));
				PrefView.firstPrizeNumbers.add(json.getString("firstPrizeNo3"));
				PrefView.firstPrizeNumbers.add(json.getString("firstPrizeNo4"));
				PrefView.firstPrizeNumbers.add(json.getString("firstPrizeNo5"));
				PrefView.firstPrizeNumbers.add(json.getString("firstPrizeNo6"));		
				PrefView.firstPrizeNumbers.add(json.getString("firstPrizeNo7"));
				PrefView.firstPrizeNumbers.add(json.getString("firstPrizeNo8"));
				PrefView.firstPrizeNumbers.add(json.getString("firstPrizeNo9"));
				PrefView.firstPrizeNumbers.add(json.getString("firstPrizeNo10"));

				PrefView.sixthPrizeNumbers.clear();
				PrefView.sixthPrizeNumbers.add(json.getString("sixthPrizeNo1"));
				PrefView.sixthPrizeNumbers.add(json.getString("sixthPrizeNo2"));
				PrefView.sixthPrizeNumbers.add(json.getString("sixthPrizeNo3"));
				PrefView.sixthPrizeNumbers.add(json.getString("sixthPrizeNo4"));
				PrefView.sixthPrizeNumbers.add(json.getString("sixthPrizeNo5"));
				PrefView.sixthPrizeNumbers.add(json.getString("sixthPrizeNo6"));	
				
				PrefView.specialPrizeNumbers.clear();
				PrefView.specialPrizeNumbers.add(json.getString("spcPrizeNo"));
				PrefView.specialPrizeNumbers.add(json.getString("spcPrizeNo2"));
				PrefView.specialPrizeNumbers.add(json.getString("spcPrizeNo3"));
			}
			else
			{
				// Reading out the body releases the connection for reuse by the shared client even
				// though the content is discarded.
				response.getEntity().consumeContent();
				return false;
			}
		}
		catch(IOException e)
		{
			e.printStackTrace();
			return false;
		}
		catch(JSONException e)
		{
			e.printStackTrace();
			return false;
		}
		return true;
	}	

	public interface ResultListener {
		public void onResult(boolean result, String obj);
	}

	public void setListener(ResultListener l) {
		this.listener = l;
	}
	
	protected void showResult(Boolean result)
	{
		progressDialog.dismiss();
		
		if(result)
		{
			winningText ="";
			String resultText;
			int strpos =0;
			// The text starts with the period, then one section per prize tier, each a label, a
			// line break and the numbers joined by a separator character.
			resultText= "\u671f\u6578\uff1a" + invoiceYearMonth + "<p>" ;

			resultText += "\u7279\u5225\u734e\uff1a";
			resultText += "<br>";
			// An empty super-prize value leaves that section blank under its label.
			if(!superPrize.equalsIgnoreCase(""))
			{
				resultText += superPrize;
			}
			resultText += "<br>";

			resultText += "\u7279\u734e\uff1a";
			resultText += "<br>";
			for(int i = 0 ; i < 3 ; i ++)
			{
				if(! PrefView.specialPrizeNumbers.get(i).equalsIgnoreCase(""))
				{
					// The separator goes before every non-empty entry except index 0. If entry 0
					// is empty, entry 1 therefore still starts with a separator.
					if (i>=1) resultText += "\u3001";
					resultText += PrefView.specialPrizeNumbers.get(i);
				}
			}

			resultText += "<br>";

			resultText += "\u982d\u734e\uff1a";
			resultText += "<br>";
			for(int i = 0 ; i < 10 ; i ++)
			{
				String s;
				if(! PrefView.firstPrizeNumbers.get(i).equalsIgnoreCase(""))
				{
					if (i>=1) resultText += "\u3001";
					resultText += PrefView.firstPrizeNumbers.get(i);
					 // Because strpos is 0, the token is just the final three characters: for
					 // 12345678 the code appends "678 ".
					 s = PrefView.firstPrizeNumbers.get(i);
					 // last three digits of each first prize number
					 winningText += s.substring(strpos+(s.length()-3), (s.length()))+" ";
									}
			}
			
			resultText += "<br>";

			resultText += "\u589e\u958b\u516d\u734e\uff1a";
			resultText += "<br>";
			for(int i = 0 ; i < 6 ; i ++)
			{

				if(! PrefView.sixthPrizeNumbers.get(i).equalsIgnoreCase(""))
				{
					if (i>=1) resultText += "\u3001";
					resultText += PrefView.sixthPrizeNumbers.get(i);
					// Sixth-prize entries are appended whole, so winningText mixes three-digit
					// suffixes and full sixth-prize numbers, e.g. "678 901 456 ".
					winningText += PrefView.sixthPrizeNumbers.get(i)+" ";


				}





			}
			PrefView.invoiceNumber = winningText;



				// The listener is optional and receives the summary wrapped in html tags.
				if (listener != null) {
				listener.onResult(true, "<html>" + resultText + "</html>");
				}
			

			
			

			super.onPostExecute(result);

		}
	}

	@Override
	protected Boolean doInBackground(String... params) {
		// Runs on the worker thread; the Boolean it returns reaches onPostExecute on the UI
		// thread.
		return queryWinningList(params);
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		showResult(result);
	}
	
	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
		// Shown as indeterminate before the background work starts and dismissed in showResult
		// whatever the result.
		progressDialog = ProgressDialog.show(context,"", "Search, Please wait...", true);
	}
	
}
