/*
 * Downloads the carrier's invoices for a window from three months back to one month ahead, stores
 * the ones not yet recorded as rows in rec_table, and then reduces the linked account's accMoney
 * by their total. onPreExecute builds startDate and endDate and, unless running in the background,
 * shows a cancellable dialog. doInBackground runs queryInvoices, which fetches the list and hands
 * it to parseInvoiceList. onPostExecute then runs handleSyncResult, which inserts rows and calls
 * the callback. The two passes share resultJson and a set of parallel lists that must stay equal
 * in length and order.
 */
package valneria.einv;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.lib.valneria.AppUtils;
import com.lib.cwmoneyex.R;

import valneria.backup.DbHelper;
import valneria.lib.DateUtils;
import valneria.lib.HttpClientProvider;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EinvoiceSync extends AsyncTask {
    public interface SyncCallback {
        void onDone(boolean status);
    }

	/**
	 * cardType, mobileCode and verifyCode come from the constructor's extras and go into both
	 * request URLs; mobileCode is upper-cased first.
	 */
	public String cardType;
	public String mobileCode;
	public String verifyCode;
	public static String appId="YOUR_EINVOICE_APP_ID";
	/**
	 * Account id written into every inserted row's i_account and whose accMoney is reduced
	 * afterwards; 0 when the extras lack it.
	 */
	public Integer einvAccountId=0;

	private Context context =null;
	
	private ProgressDialog progressDialog;
	/**
	 * Holds the raw list reply, later replaced by "error" or null in parseInvoiceList;
	 * handleSyncResult picks its outcome from this value alone.
	 */
	private String resultJson;
	/**
	 * Entry i of every list below describes the i-th invoice of the reply; rowIndexes.size() is
	 * the total reported in the summary toast.
	 */
	private List<Integer> rowIndexes=new ArrayList<>();
	private List<String> invNums=new ArrayList<>();
	private List<String> cardTypes=new ArrayList<>();
	private List<String> cardNos=new ArrayList<>();
	private List<String> detailJsons=new ArrayList<>();
	private List<String> amounts=new ArrayList<>();
	private List<String> formattedDates=new ArrayList<>();
	private List<String> invoiceTimes=new ArrayList<>();
	private List<String> sellerNames=new ArrayList<>();
	private List<String> sellerAddresses=new ArrayList<>();
	private List<String> sellerBans=new ArrayList<>();
	private List<String> itemDescriptions=new ArrayList<>();
	/**
	 * Reset in both passes, but only handleSyncResult counts with them, and its values go into the
	 * toast.
	 */
	int insertedCount=0;
	int skippedCount=0;
	

	/**
	 * Per-invoice scratch values, overwritten on each loop iteration in parseInvoiceList.
	 */
	String invoiceItems;
	String detailJson;
	String invDate;
	String invDateMillis;
	
	
	/**
	 * Filled in onPreExecute as year/MM/dd strings and inserted unencoded into the list query.
	 */
	StringBuilder startDate=new StringBuilder("");
	StringBuilder endDate=new StringBuilder("");
	
	/**
	 * Copied into every inserted row's i_kind and i_kinds; Bundle.getString without a default
	 * leaves them null when the extras lack the keys.
	 */
	String kindId="0";
	String kindIds="0";
	
	/**
	 * When true, no dialog is shown and the toasts for errors and for "no new rows" are
	 * suppressed.
	 */
	private boolean backgroundDownload=false;

    SyncCallback callback = null;
    public DbHelper dbHelper;
	
	public EinvoiceSync(Context context,Bundle extras, SyncCallback callback) {
		
		this.context=context;
        this.callback = callback;
		
		mobileCode=extras.getString("keyMobileCode","");
		mobileCode=mobileCode.toUpperCase();
		verifyCode=extras.getString("keyVerifyCode","");
		einvAccountId=extras.getInt("keyEinvAccount", 0);
		cardType=extras.getString("keyCardType","");

		// Unlike the fields above, these reads have no default value.
		kindId=extras.getString("keyKindID");
		kindIds=extras.getString("keyKindIDs");
		
		backgroundDownload=extras.getBoolean("keyOpenBackgroundDownload");

		
		dbHelper = new DbHelper(context);
	}

	@Override
	protected void onPreExecute() {
		Calendar c=Calendar.getInstance();
		// Calendar.add clamps the day to the target month's length, so a start on day 31 can land
		// on day 30 or earlier.
		c.add(Calendar.MONTH, -3);
		Integer year = c.get(Calendar.YEAR);
		// Calendar.MONTH counts from 0, so month+1 gives the printed month number.
		Integer month = c.get(Calendar.MONTH);
		Integer day = c.get(Calendar.DATE);			
		startDate = new StringBuilder()
		.append(year).append("/")
		.append(AppUtils.padTwoDigits(month+1)).append("/")
		.append(AppUtils.padTwoDigits(day));

		Calendar c2=Calendar.getInstance();
		c2.add(Calendar.MONTH, 1);
		Integer year2 = c2.get(Calendar.YEAR);
		Integer month2 = c2.get(Calendar.MONTH);
		Integer day2 = c2.get(Calendar.DATE);
		endDate=new StringBuilder()
		.append(year2).append("/")
		.append(AppUtils.padTwoDigits(month2+1)).append("/")
		.append(AppUtils.padTwoDigits(day2));



		if(backgroundDownload==false){
			progressDialog = ProgressDialog.show(context, "", context.getString(R.string.syncing_hint)+startDate+"~"+endDate, true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// A cancelled AsyncTask does not run onPostExecute, so neither rows, the
					// balance update nor the callback happen after cancelling.
					EinvoiceSync.this.cancel(true);
					progressDialog.dismiss();
				}
			});
		}
	}
	
	@Override
	protected Object doInBackground(Object[] params) {
		// queryInvoices does not read the params.
		return queryInvoices();
	}

	@Override
	protected void onPostExecute(Object result) {
		// queryInvoices always returns null, so result is null here; handleSyncResult works from
		// resultJson and the lists instead.
		handleSyncResult((Void)result);
	}

	@Override
	protected void onProgressUpdate(Object[] values) {
		updateProgress((Void[]) values);
	}

	/**
	 * Returns the whole GET body read as UTF-8, each line ending in "\n", whatever the status
	 * code; a protocol or I/O failure returns the literal "error".
	 */
	private String fetchUrl(String url) {
        HttpClient client = HttpClientProvider.getClient();
		HttpGet httpRequest = new HttpGet(url);
		
		String httpResult="";
		try {
			HttpResponse response = client.execute(httpRequest);
			HttpEntity entity = response.getEntity();
			InputStream inputStream = entity.getContent();

			BufferedReader reader = new BufferedReader(
					new InputStreamReader(inputStream, "utf8"), 9999999);

			StringBuilder builder = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				builder.append(line + "\n");
			}

			httpResult = builder.toString();
			
			inputStream.close();
			
		} catch (ClientProtocolException e1) {
			e1.printStackTrace();
			httpResult= "error";
		} catch (IOException e1) {
			e1.printStackTrace();
			httpResult= "error";
		}

		return httpResult;
	}

	/**
	 * When code is not 200, resultJson becomes "error" so that handleSyncResult reports the
	 * refusal. When the reply or one of its invoices can't be read, as after a network failure, it
	 * becomes null, which handleSyncResult reports neither as success nor as a refusal. Otherwise
	 * the lists are cleared and refilled from details, one entry per invoice.
	 */
	private void parseInvoiceList(String reply) {
		try {
			// The reply must hold an integer code and a string msg; a missing key throws and ends
			// with resultJson null.
			JSONObject json = new JSONObject(reply);
			Integer code = json.getInt("code");
			String msg = json.getString("msg");
	
			if (code != 200) {
				if(backgroundDownload==false){
					AppUtils.postToast(context,replaceCardTypeNames(cardType)+"錯誤:" + code + ",錯誤訊息：" + msg);
				}
				resultJson = "error";
			}else{
				String details = json.getString("details");
				JSONArray jsonArray = new JSONArray(details);
				
				// Clearing first keeps every list aligned with this reply alone.
				rowIndexes.clear();
				invNums.clear();
				cardTypes.clear();
				cardNos.clear();
				detailJsons.clear();
				amounts.clear();
				formattedDates.clear();
				invoiceTimes.clear();
				sellerNames.clear();
				sellerBans.clear();
				sellerAddresses.clear();
				itemDescriptions.clear();
				
				SQLiteDatabase db = dbHelper.getDatabase();
				insertedCount=0;
				skippedCount=0;
				
				for(int i = 0; i < jsonArray.length(); i++){
				
				JSONObject invoiceDict = jsonArray.getJSONObject(i);  
				JSONObject invDate = invoiceDict.getJSONObject("invDate");
				// invDate.time is epoch milliseconds, formatted in the device's time zone as
				// yyyy/MM/dd, the same form stored in and compared against i_date.
				long millis=invDate.getLong("time");
	            Timestamp tss=new Timestamp(millis); 
	            Calendar cal = Calendar.getInstance();
	            cal.setTime(tss);
				SimpleDateFormat df2 = new SimpleDateFormat("yyyy/MM/dd" );
				this.invDate=df2.format(cal.getTime());
					
				// Each required key is read with getString, so one missing key throws out of the
				// whole loop to the outer catch; the lists stay partly filled, resultJson becomes
				// null, and nothing is inserted.
				String invNum=jsonArray.getJSONObject(i).getString("invNum");
				invNums.add(invNum);
				cardTypes.add(jsonArray.getJSONObject(i).getString("cardType"));
				cardNos.add(jsonArray.getJSONObject(i).getString("cardNo"));
				amounts.add(jsonArray.getJSONObject(i).getString("amount"));
				formattedDates.add(this.invDate);
				invoiceTimes.add(jsonArray.getJSONObject(i).getString("invoiceTime"));
				sellerNames.add(jsonArray.getJSONObject(i).getString("sellerName"));
				sellerBans.add(jsonArray.getJSONObject(i).getString("sellerBan"));
				// sellerAddress is optional: a missing key is caught here and stored as "".
				String sellerAddress="";
				try {
					sellerAddress=jsonArray.getJSONObject(i).getString("sellerAddress");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				sellerAddresses.add(sellerAddress);
				
				rowIndexes.add(i);
				
				invDateMillis=invDate.getString("time");
				
				// Reset so that a recorded invoice or a failed detail lookup stores empty strings
				// for both.
				invoiceItems="";
				detailJson="";
				
				// A row counts as already recorded when i_invoice starts with invNum and the date
				// matches.
				String sql="select _id from rec_table where (i_invoice like ?) and (i_date = ?)";
				
				Cursor cur = db.rawQuery(sql,new String[]{invNum+"%",this.invDate});

				// only fetch item details for invoices not yet recorded
				if(cur.getCount()==0){
					try {
						String expTimeString=System.currentTimeMillis()+"10000";
						String timeStamp=Long.toString(System.currentTimeMillis());
						String myUuid=UUID.randomUUID().toString();
						
						final String allRecordsUrl="https://einvoice.nat.gov.tw/PB2CAPIVAN/invServ/InvServ";
						
						// The detail request reuses the carrier credentials and sends entry i's
						// number and its yyyy/MM/dd date.
						String newURL = allRecordsUrl+
								"?version=0.3"+
								"&cardType="+cardType+
								"&cardNo="+Uri.encode(mobileCode)+
								"&expTimeStamp="+expTimeString+
								"&action=carrierInvDetail"+
								"&timeStamp="+timeStamp+
								"&invNum="+invNums.get(i)+
								"&invDate="+formattedDates.get(i)+
								"&uuid="+myUuid+
								"&appID="+appId+
								"&cardEncrypt="+Uri.encode(verifyCode);

						
						HttpGet detailRequest = new HttpGet(newURL);
						HttpClient detailClient = HttpClientProvider.getClient();
						HttpResponse detailResponse = detailClient.execute(detailRequest);
						
						if(detailResponse.getStatusLine().getStatusCode()==200){
							String detailText = EntityUtils.toString(detailResponse.getEntity());
							detailJson=detailText;
							
							JSONObject detailObject = new JSONObject(detailText);
							// Reassigning details is harmless because jsonArray was already built
							// from the outer value.
							details = detailObject.getString("details");
							JSONArray detailItems = new JSONArray(details);
							
							// Items are joined as descriptionxquantity=amount, ending in a comma;
							// for example "Tea", "2", "60" gives "Teax2=60,".
							for(int f = 0; f < detailItems.length(); f++){
								invoiceItems+=detailItems.getJSONObject(f).getString("description")+"x";
								invoiceItems+=detailItems.getJSONObject(f).getString("quantity")+"=";
								invoiceItems+=detailItems.getJSONObject(f).getString("amount")+",";
							}
						}else{
							detailResponse.getEntity().consumeContent();
						}
						
					} catch (IOException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}	
				cur.close();

				// Added outside the if, so both lists gain one entry per invoice even when it was
				// already recorded.
				detailJsons.add(detailJson);
				itemDescriptions.add(invoiceItems);
				Log.e("einv",invoiceItems);
				
				}
			}
		} catch (JSONException e2) {
			e2.printStackTrace();
			resultJson = null;
		}catch(Exception e3){
			e3.printStackTrace();
			resultJson = null;
		}
	}
	
	/**
	 * Swaps each of three card type codes, wherever they appear in the string, for its label from
	 * resources; other text passes through unchanged.
	 */
	private String replaceCardTypeNames(String cardTypeValue){
		return cardTypeValue.replace("3J0002", context.getResources().getString(R.string.einvoice_type1))
		.replace("1K0001", context.getResources().getString(R.string.einvoice_type2))
		.replace("2G0001", context.getResources().getString(R.string.einvoice_type3));
	}
	
    /**
     * Queries the carrier invoice list for the date window. On "error" parsing still runs and
     * finds no reply to read.
     */
    protected Void queryInvoices(String... query) {
        // A fresh timestamp and uuid are made for each request.
        String expTimeString = System.currentTimeMillis() + "10000";
        String timeStamp = Long.toString(System.currentTimeMillis());
        String uuid = UUID.randomUUID().toString();

		String url = "https://einvoice.nat.gov.tw/PB2CAPIVAN/invServ/InvServ";

        // Only mobileCode and verifyCode are URL-encoded; the other values, the slashed dates
        // among them, are inserted as they are.
        String requestUrl = url + "?version=0.3" +
				"&cardType=" + cardType +
				"&cardNo=" + Uri.encode(mobileCode) +
				"&expTimeStamp=" + expTimeString +
				"&action=carrierInvChk" +
				"&timeStamp=" + timeStamp +
				"&startDate=" + startDate +
				"&endDate=" + endDate +
				"&onlyWinningInv=N" +
				"&uuid=" + uuid +
				"&appID=" + appId +
				"&cardEncrypt=" + Uri.encode(verifyCode);
		
        resultJson = fetchUrl(requestUrl);
		
		Log.i("getJson url", url);

        // fetchUrl returns the literal "error", an interned constant, so this reference test
        // matches that failure case.
        if (resultJson == "error") {
			if(backgroundDownload==false){
				progressDialog.dismiss();
			}
            AppUtils.postToast(context,
					"Network error!");

        }

		parseInvoiceList(resultJson);

        return null;
    }

    /**
     * Duplicates are checked again here, because parsing and inserting are separate passes. A
     * resultJson of "error" reports false to the callback; a null one, a list that could not be
     * fetched or read (an empty reply among them), reports nothing, so the caller keeps its account
     * as it is.
     */
    protected void handleSyncResult(Void result) {

		if(backgroundDownload==false){
			progressDialog.dismiss();
		}

		if (resultJson == null) {
			return;
		}

		if (resultJson.equalsIgnoreCase("error")) {

            if(this.callback!=null){
                this.callback.onDone(false);
            }

            return;
		}
		
		// Counts are restarted because this pass is the one that decides and counts inserts.
		SQLiteDatabase db = dbHelper.getDatabase();
		String sql;
		insertedCount=0;
		skippedCount=0;
		
		// Sums only the amounts of rows inserted in this run.
		float insertAmount =0;

		for (int i = 0; i < rowIndexes.size(); i++) {
			
			sql="select _id from rec_table where (i_invoice like ?) and (i_date = ?)";
			// Same prefix-and-date test as in parseInvoiceList, run against the database as it is
			// now.
			Cursor cur = db.rawQuery(sql,new String[]{invNums.get(i)+"%",formattedDates.get(i)});
			
			if(cur.getCount()==0){
				insertedCount++;
				// i_remark holds items, seller and card; i_rev3 holds seller name and address;
				// i_rev4 holds the raw detail JSON.
				sql="insert into rec_table (i_Money,i_invoice, i_date, i_kind,i_kinds,i_account,i_remark,i_create,i_item,i_type,i_rate,i_rev3,i_rev4,i_gps)"+
	        	"values (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

				// Values follow the column list in order; i_create gets DateUtils.formatToday(1),
				// i_item, i_type and i_rate get "1", and i_gps gets "0,0". A remark reads, for
				// example, "Teax2=60,(ban,name)\n[label,cardNo]".
				db.execSQL(sql,new String[]{
						amounts.get(i),
						invNums.get(i),
						formattedDates.get(i),
						kindId,
						kindIds,
						einvAccountId.toString(),
						itemDescriptions.get(i)+"("+sellerBans.get(i)+","+sellerNames.get(i)+")\n["+replaceCardTypeNames(cardTypes.get(i))+","+cardNos.get(i)+"]",
						DateUtils.formatToday(1),
						"1",
						"1",
						"1",
						"("+sellerNames.get(i)+","+sellerAddresses.get(i)+")",
						detailJsons.get(i),
						"0,0"
				});
				
				
				// For example, two new invoices of "60" and "45" make insertAmount 105.
				insertAmount += Float.parseFloat(amounts.get(i));
			}else{
				skippedCount++;
			}
			
			cur.close();
			Log.e("einv", invNums.get(i));
		}
	    
		// With accMoney 1000 and insertAmount 105, the stored balance becomes 895; when no account
		// row has this id, nothing changes, and with no inserts the same value is written back.
		sql="select _id,accMoney from acc_table  where _id=?";
	    Cursor cur = db.rawQuery(sql,new String[]{einvAccountId.toString()});
	    if(cur.getCount()!=0){
	    	cur.moveToFirst();
	    	float accMoney = cur.getFloat(1); 
	    	    accMoney -= insertAmount;

	    	    dbHelper.updateColumn("acc_table", einvAccountId, "accMoney", Float.toString(accMoney));
	    }
	    
	    cur.close();
	    
		// The toast shows the total, inserted and skipped counts; in background mode it appears
		// only when rows were inserted.
		if(insertedCount>0){
			AppUtils.postToast(context,
					replaceCardTypeNames(cardType) +
							context.getString(R.string.sync_done_hint1)+
							Integer.toString(rowIndexes.size()) + context.getString(R.string.sync_done_hint2) +
							insertedCount + context.getString(R.string.sync_done_hint3) +
							skippedCount + context.getString(R.string.sync_done_hint4));
		}else{
			if(backgroundDownload==false){
				//Hint when no new records
				AppUtils.postToast(context,
						replaceCardTypeNames(cardType)+context.getString(R.string.sync_done_hint1)
								+Integer.toString(rowIndexes.size()) + context.getString(R.string.sync_done_hint2) +
								insertedCount + context.getString(R.string.sync_done_hint3) +
    						  skippedCount + context.getString(R.string.sync_done_hint4));
			}
		}

        // true is reported for every list that was read, even when no new row was inserted.
        if(this.callback!=null){
            this.callback.onDone(true);
        }
    }

    protected void updateProgress(Void... voids) {

    }
}
