/*
 * Fetches a member's upload history from the sync service and lets the user pick one backup to
 * restore. The token and member id come from the Bundle at construction. fetchHistory runs on the
 * worker thread and fills parallel lists, where index i describes the same upload in each.
 * showList then builds a single choice dialog from entries. Tapping index which takes that
 * upload's fileId, label, container and fileName and, after a confirmation dialog, hands them to
 * RestoreTask. Nothing is shown when the fetch fails.
 */
package valneria.cloudsync;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.lib.cwmoneyex.R;
import valneria.lib.HttpClientProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;

public class RestoreListTask extends AsyncTask<String, Integer, Boolean>{
	/**
	 * Static so the item click listener can dismiss the dialog that showList creates afterwards;
	 * it holds the last dialog built by any instance.
	 */
	private static AlertDialog listDialog;	
	private Context context = null;
	private Bundle bundle = null;
	/**
	 * Kept in step by fetchHistory, where every element adds once to each list, so one index
	 * refers to the same upload in all of them.
	 */
	private List<String> entries=new ArrayList<String>();
	private List<String> fileIds=new ArrayList<String>();
	private List<String> recordCounts=new ArrayList<String>();
	private List<String> fileSizes=new ArrayList<String>();
	private List<String> containers=new ArrayList<String>();
	private List<String> fileNames=new ArrayList<String>();
	private String token="";
	private String userId="";
	
	private RestoreCallback listener = null;
	
	public RestoreListTask(Context context, Bundle bundle, RestoreCallback listener){
		this.context = context;
		// Passed on to RestoreTask, which reads the same key_token and key_userid keys.
		this.bundle = bundle;
		token = bundle.getString("key_token");
	    userId = bundle.getString("key_userid");	
	    this.listener = listener;
	}
	
	protected Boolean doInBackground(String...str) {
		return fetchHistory(str);
	}
	
	protected void onPostExecute(Boolean result) {
		showList(result);	
    }
	
    protected void onPreExecute() {
		super.onPreExecute();	
    }
    
	protected void showList(Boolean result) {
		if(result){
			final CharSequence[] item = entries.toArray(new String[entries.size()]);			   
		    AlertDialog.Builder builder =	new AlertDialog.Builder(context); 	    
		    // -1 leaves no item checked, so every choice comes from a tap.
		    builder.setSingleChoiceItems(item, -1, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, final int which) { 		        
			    	listDialog.dismiss();
			        String str = context.getResources().getString(R.string.main_restore1)+ entries.get(which) + context.getResources().getString(R.string.main_restore2);
			        
			        // Uploads whose container equals "ios", ignoring case, get a different
			        // confirmation message.
			        if(containers.get(which).equalsIgnoreCase("ios")){
			        	str = context.getResources().getString(R.string.main_restore1)+ entries.get(which) + context.getResources().getString(R.string.main_restore_ios);
			        }
			        
			        new AlertDialog.Builder(context)
				    .setTitle("Message")
				    .setMessage(str)
				    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				       public void onClick(DialogInterface dialog, int whichButton) {
				       }
				    })
				    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
				       public void onClick(DialogInterface dialog, int whichButton) {
				    	   // The arguments are fileId, label, container and fileName, in the order
				    	   // RestoreTask.downloadDatabase reads them as str[0] to str[3].
				    	   new RestoreTask(context, bundle, listener).execute(fileIds.get(which), entries.get(which), containers.get(which), fileNames.get(which));
				       }
				    })
				   .show();		        		          
			    } 
		    }); 	    
		    builder.setTitle(context.getResources().getString(R.string.main_restore)); 
		    // The positive button only closes the dialog; a restore starts only from tapping an
		    // item.
		    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int which) {
		          
		        }
		    });
	        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	                dialog.cancel();
	            }
	        });	        		
	        listDialog = builder.create(); 
	        listDialog.show();
	    }
			
		super.onPostExecute(result);
	}
	
	/**
	 * str is not used; the URL is built from the member id and the token. The filter parameter is
	 * a URL-encoded JSON where clause that asks for uploads with container "android".
	 */
	protected Boolean fetchHistory(String...str) {
		
		try {
		    HttpClient httpClient = HttpClientProvider.getClient();	   
		    HttpGet httpGet = new HttpGet("https://sync.example/api/Members/" + userId + "/uploadHistory?" + "access_token=" + token + "&filter=" + Uri.encode("{\"where\":{\"container\":\"android\"}}"));
		    HttpResponse res = httpClient.execute(httpGet);
		    if(res.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
		    	String result = EntityUtils.toString(res.getEntity());
		    	JSONArray j =new JSONArray(result);    	
		    	
		    	Log.e("total list:",Integer.toString(j.length()));
		    	// Cleared before refilling, so a second fetch does not append to the rows of the
		    	// first.
		    	entries.clear();
		    	fileIds.clear();
		    	recordCounts.clear();
		    	fileSizes.clear();
		    	containers.clear();
		    	fileNames.clear();
		    	for( int i=0;i < j.length();i++){	    		
		    		Log.e("", j.getJSONObject(i).getString("fileName"));		    		
		    		// Each label holds fileName, records, filesize in whole KB and container; a
		    		// filesize of 5000 gives 5000/1024 = 4 by integer division, shown as "4KB". A
		    		// missing key in any element throws JSONException, and the method returns
		    		// false with the lists partly filled.
		    		entries.add(
		    				j.getJSONObject(i).getString("fileName")+"," +
		    				"(count:"+j.getJSONObject(i).getString("records")+ ", size:"+j.getJSONObject(i).getInt("filesize")/1024 + "KB" +",OS:"+j.getJSONObject(i).getString("container")
		    				);
		    		fileIds.add(j.getJSONObject(i).getString("fileId"));
		    		recordCounts.add(j.getJSONObject(i).getString("records"));
		    		fileSizes.add(j.getJSONObject(i).getString("filesize"));
		    		containers.add(j.getJSONObject(i).getString("container"));
		    		fileNames.add(j.getJSONObject(i).getString("fileName"));	    		
		    	}			    				    
			
		    	return true;    	
		    }else{
		    	EntityUtils.consume(res.getEntity());
		    	return false;
		    }
			
		
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
}
