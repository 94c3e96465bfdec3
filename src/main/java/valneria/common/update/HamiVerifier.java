/*
 * Checks with a remote authentication service, for one specific package name only, whether this
 * installation passes. It posts device details and maps the returned code to a message. verify
 * starts a background thread that calls sendAuthRequest. A result carrying a message goes through
 * showMessage, which consults isVerificationDue and, if the alert is due, posts the text to a
 * Handler. The Handler shows an alert whose buttons open the store listing or end the process. A
 * clean result calls resetLostCount, which records the date and may run verify again. The context
 * field is written by verify and read by the handler.
 */
package valneria.common.update;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lib.cwmoneyex.R;

import valneria.lib.DateUtils;
import valneria.lib.HttpClientProvider;
import valneria.lib.Prefs;
import valneria.lib.ResultParser;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class HamiVerifier {

	private Context context;
	public String message = "";
	
	private void sendAuthRequest(Context h_context, String uri, String serviceId, String appId, String os, String device) {
		HttpPost httpPost = new HttpPost(uri);
		
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	    nameValuePairs.add(new BasicNameValuePair("serviceId", serviceId));
	    nameValuePairs.add(new BasicNameValuePair("appId", appId));
	    nameValuePairs.add(new BasicNameValuePair("os", os));
	    nameValuePairs.add(new BasicNameValuePair("device", device));
		try {
			// The form fields are URL-encoded as UTF-8 in the order serviceId, appId, os, device.
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs,"UTF-8"));
			HttpClient httpClient = HttpClientProvider.getClient();
			HttpResponse response = httpClient.execute(httpPost);

			Log.e("ValneRia CHT", Integer.toString(response.getStatusLine().getStatusCode()));

            // A non-200 status, like any exception caught below, sets the code 011 message with
            // canQuit true.
            if (response.getStatusLine().getStatusCode() == 200) {
    			String xmlString = EntityUtils.toString(response.getEntity());

    			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
    			parser.setInput(new StringReader(xmlString));
    			    			
    			ResultParser resParser = new ResultParser();
    			resParser.parseResponse(parser);

				// A fail result is only logged; the switch below still maps the returned code.
				if (resParser.getResult().equalsIgnoreCase("fail")) {
					Log.e("ValneRia CHT", resParser.getMessage());
				}

				// Leading "0" keeps an empty code parseable
				switch (Integer.valueOf(Integer.parseInt("0" + resParser.getMessage()))) {
					// For example, a message of 12 becomes "012", parses to 12 and selects
					// CHT_ERR_012. A code that is not listed, such as 0 from an empty message,
					// leaves message as it was before this call.
					case 1:
						message = h_context.getResources().getString(R.string.CHT_ERR_001);
						break;
					case 2:
						message = h_context.getResources().getString(R.string.CHT_ERR_002);
						break;
					case 11:
						message = h_context.getResources().getString(R.string.CHT_ERR_011);
						break;
					case 12:
						message = h_context.getResources().getString(R.string.CHT_ERR_012);
						break;
					case 13:
						message = h_context.getResources().getString(R.string.CHT_ERR_013);
						break;
					case 14:
						message = h_context.getResources().getString(R.string.CHT_ERR_014);
						break;
					case 15:
						message = h_context.getResources().getString(R.string.CHT_ERR_015);
						break;
					case 16:
						message = h_context.getResources().getString(R.string.CHT_ERR_016);
						break;
					case 50:
						message = h_context.getResources().getString(R.string.CHT_ERR_050);
						break;
					case 51:
						message = h_context.getResources().getString(R.string.CHT_ERR_051);
						break;
					case 99:
						message = h_context.getResources().getString(R.string.CHT_ERR_099);
						break;
				}

				// A non-empty message shows the alert with canQuit false, so the back key cannot
				// cancel it. An empty one counts as success and calls resetLostCount.
				if (message != null && message.length() > 0) {
					showMessage(h_context, message, false);
				}
				else {
					resetLostCount(h_context);
				}

            }
            else {
				message = h_context.getResources().getString(R.string.CHT_ERR_011);
				showMessage(h_context, message, true);
            }			
		}
		catch (ClientProtocolException e) {
			message = h_context.getResources().getString(R.string.CHT_ERR_011);
			showMessage(h_context, message, true);
			e.printStackTrace();
		}
		catch (IOException e) {
			message = h_context.getResources().getString(R.string.CHT_ERR_011);
			showMessage(h_context, message, true);
			e.printStackTrace();
		}
		catch (Exception e) {
			message = h_context.getResources().getString(R.string.CHT_ERR_011);
			showMessage(h_context, message, true);
			e.printStackTrace();
		}
	}
	
	// Counts one more unconfirmed check; the alert is due unless the last successful check lies within three days
	private boolean isVerificationDue(Context h_context) {
		boolean verifyDue = true;
		
		String lastVerifyTime = Prefs.getString(h_context, "keyHamiVerifyTime", "");
		
		int lostCount = Prefs.getInt(h_context, "keyHamiLostCount", 0);
		// The count is raised before the date check, so every showMessage call increments it even
		// when no alert follows.
		Prefs.putInt(h_context, "keyHamiLostCount", Integer.valueOf(lostCount + 1));

		if (!Prefs.isEmpty(lastVerifyTime)) {
			String today = DateUtils.formatToday(0);
			
			// Both dates are parsed as yyyy/MM/dd, the pattern that matches the string
			// resetLostCount stores, so the offset is in whole days. For example, a last check on
			// the 10th and today the 13th gives 3 and suppresses the alert, while the 14th gives 4
			// and shows it. Either sign is accepted.
			Date l_Date = DateUtils.parseDate(lastVerifyTime, "yyyy/MM/dd");
			Date t_Date = DateUtils.parseDate(today, "yyyy/MM/dd");
			
			long difference = DateUtils.dayOffset(l_Date.getTime(), t_Date.getTime());
			if (difference <= 3 && difference >= -3) {
	            verifyDue = false;
			}
		}		
		
		return verifyDue;		
	}
	
	/**
	 * Stores today as the last successful check and lowers the count by one. While the count stays
	 * above zero, verify runs again. For example, a count of 3 drops to 2 and re-verifies, then to
	 * 1 and re-verifies, then stops at 0.
	 */
	private void resetLostCount(Context h_context) {
		Prefs.putString(h_context, "keyHamiVerifyTime", DateUtils.formatToday(0));
	    int lostCount = Prefs.getInt(h_context, "keyHamiLostCount", 0);
	    if (lostCount > 0) {
	    	lostCount -= 1;
	    	Prefs.putInt(h_context, "keyHamiLostCount", Integer.valueOf(lostCount));
	    	if (lostCount > 0) {
	    		verify(h_context);
	    	}
	    }
	}
	
	public String getDeviceInfo() {
		String release = Build.VERSION.RELEASE;
		int sdkVersion = Build.VERSION.SDK_INT;
		// For example, "Android SDK: 19 (4.4.2)".
		String device = "Android SDK: " + sdkVersion + " (" + release +")";
		
		return device;
	}

	public void verify(final Context h_context) {
		context = h_context;
		
		// Only this package name triggers a check; for any other package, verify returns at once.
		if (context.getPackageName().toString().equalsIgnoreCase("com.lib.cwmoneyex.cht")) {
			new Thread(new Runnable() {
				public void run() {
					String device = getDeviceInfo();
					String device1 = getBluetoothName();
					
					// sendAuthRequest places the SDK string in its os field and the Bluetooth name
					// in its device field.
					sendAuthRequest(context, "https://hamifans.renvifen.net/HamiPass/AuthCS", "YOUR_SERVICE_ID", "YOUR_APP_ID", device, device1);
				}
			}).start();
		}
	}

	private final String messageKey = "key_message";
	private final String canQuitKey = "key_can_quit";

	/**
	 * Built on the thread that constructs the verifier, so the alert below runs on that thread's
	 * looper rather than on the worker thread started by verify.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle bundle = msg.getData();
    		String m = bundle.getString(messageKey);
    		boolean canQuit = bundle.getBoolean(canQuitKey);
			
            new AlertDialog.Builder(context)
	           .setTitle(context.getResources().getString(R.string.buyex_title_cht))
	           .setMessage(m)
	           .setPositiveButton("GooglePlay", new DialogInterface.OnClickListener() {
	       		public void onClick(DialogInterface dialoginterface, int i) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.lib.cwmoneyex"));
					context.startActivity(intent);

					// Both buttons end the process with System.exit(0); this one first opens the
					// store listing.
					System.exit(0);
	       		}
	           })
	           .setCancelable(canQuit)
	           .setNegativeButton("Close", new DialogInterface.OnClickListener() {
	       		public void onClick(DialogInterface dialoginterface, int i) {
	       			System.exit(0);
	       		}
	           })
	           .create()
	           .show();
		}
	};

	public void showMessage(Context context, String message, boolean canQuit) {
	    // The alert is posted only when isVerificationDue allows it, and that call also raises the
	    // unconfirmed count.
	    if (isVerificationDue(context)) {
	        Message msg = new Message();
	        Bundle bundle = new Bundle();
	        bundle.putString(messageKey, message);
	        bundle.putBoolean(canQuitKey, canQuit);
	        msg.setData(bundle);
	        handler.sendMessage(msg);
	    }
	}

	public String getBluetoothName() {
		// This fallback is returned when getting the adapter or its name throws, for example when
		// the device has no Bluetooth adapter and getDefaultAdapter returns null.
		String deviceName = "S7";
		try {
			BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			deviceName = bluetoothAdapter.getName();
		}
		catch (Exception ex) {

		}
		return deviceName;
	}
}
