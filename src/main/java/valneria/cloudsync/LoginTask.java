/*
 * Signs a member in to the sync service off the main thread, then acts on the mode given at
 * construction. The caller passes a base URL, an email and a password to execute. login posts them
 * as a form and, on a 200 reply, keeps the returned id as the access token and userId as the
 * member id. onPreExecute shows a blocking progress dialog that onLoginResult dismisses. After
 * that, NORMAL mode offers a choice between backup and restore, and AUTO_BACKUP starts a backup
 * straight away. Both follow-up tasks receive the token and member id in a Bundle under key_token
 * and key_userid.
 */
package valneria.cloudsync;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;

import com.lib.valneria.AppUtils;
import com.lib.cwmoneyex.R;
import valneria.lib.HttpClientProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginTask extends AsyncTask<String, Integer, Boolean> {
	/**
	 * Created in onPreExecute and dismissed in onLoginResult, so it is only set between those two
	 * callbacks.
	 */
	ProgressDialog progressDialog;
	
	private Context context = null;
	/**
	 * Filled by login on the worker thread and read on the main thread after onPostExecute, which
	 * AsyncTask runs after doInBackground returns. These fields stay empty when login fails, but
	 * they are then never used, because the menu and the backup run only on success.
	 */
	private String token="";
	private String userId="";
	
	private RestoreCallback listener = null;
	/**
	 * NORMAL asks the user what to do after signing in; AUTO_BACKUP uploads without asking.
	 */
	private LoginMode mode = LoginMode.NORMAL;
	
	public static enum LoginMode {
		NORMAL,
		AUTO_BACKUP
	}
	
	public LoginTask(Context context, RestoreCallback listener, LoginMode mode){
		this.context = context;
		this.listener = listener;
		this.mode = mode;
	}
	
	protected Boolean doInBackground(String...str) {
		return login(str);
	}
	
	/**
	 * Builds a two-item single choice list. Index 0 starts CwCloudBackupTask, and index 1 starts
	 * RestoreListTask with the callback given to the constructor, so a restore finished from here
	 * reaches that listener. Item 0 starts checked, but no task runs until an item is tapped.
	 */
	private void showModeMenu() {
		List<String> itemValues = new ArrayList<String>();
		itemValues.add(context.getResources().getString(R.string.main_menu7_1));
		itemValues.add(context.getResources().getString(R.string.main_menu7_2));
		
		CharSequence[] item = itemValues.toArray(new String[itemValues.size()]);			   
	    AlertDialog.Builder builder =	new AlertDialog.Builder(context); 	    	    
	    builder.setSingleChoiceItems(item, 0, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, final int which) { 
		    	// Closes the menu before the chosen task is started.
		    	dialog.cancel();
		    	Bundle bundle = new Bundle();
				bundle.putString("key_token", token);
				bundle.putString("key_userid", userId); 
				
				if(which == 0){		
					//export
					new CwCloudBackupTask(context, bundle).execute();
				}
				if(which == 1){					
					//import
					new RestoreListTask(context, bundle, listener).execute();				    
				}
		    } 
	    }); 	    
	    builder.setTitle(context.getResources().getString(R.string.main_menu7_title)); 
	    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });	        		
	    AlertDialog listDialog = builder.create(); 
	    listDialog.show();
	}

	protected Boolean login(String...str){
		try{		    		
		    HttpPost httpPost = new HttpPost(str[0]+"/Members/login");
		    HttpClient httpClient = HttpClientProvider.getClient();
		    List <NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	        nameValuePairs.add(new BasicNameValuePair("email", str[1])); 	        	        
	        nameValuePairs.add(new BasicNameValuePair("password", str[2])); 		        	                   
	        httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));	    	
	    	HttpResponse res = httpClient.execute(httpPost);
	    	int statusCode = res.getStatusLine().getStatusCode();
	    	if(statusCode == HttpStatus.SC_OK){
	    		String result = EntityUtils.toString(res.getEntity());
		    	JSONObject j = new JSONObject(result);	    	
		    	
		    	token = j.getString("id");
		    	userId = j.getString("userId");
		    	
		    	AppUtils.postToast(context, context.getResources().getString(R.string.cwc_login_ok));		    	
		    	
	    		return true;
	    	}else{	    	
	    		// Consumes the body so the shared client can release the connection.
	    		EntityUtils.consume(res.getEntity());
	    		AppUtils.postToast(context, context.getResources().getString(R.string.cwc_login_fail)+", status:"+statusCode+", login email:"+str[1]);	    		
	    		return false;	    		
	    	}	
		} catch (IOException e) {
			e.printStackTrace();
			
		} catch (JSONException e) {
			e.printStackTrace();
			
		}
		return false;		
	}
	
	protected void onPostExecute(Boolean result) {
		onLoginResult(result);		
    }
	
    protected void onPreExecute() {
		super.onPreExecute();	
        progressDialog = ProgressDialog.show(context, "", "Sync Login...", true);
    }
    
    /**
     * Runs on the main thread through onPostExecute, and dismisses the dialog first so it closes
     * on both outcomes.
     */
    protected void onLoginResult(Boolean result) {
    	progressDialog.dismiss();
    
    	if(result){    		
    		// This branch runs only on success, so the value passed here is always true.
    		CwCloudLogin.setCwCloudBound(context, result);  		    		    		    		
	    	switch(mode){
	    	case NORMAL:
	    		showModeMenu();
	    		break;
	    	case AUTO_BACKUP:
	    		Bundle bundle = new Bundle();
				bundle.putString("key_token", token);
				bundle.putString("key_userid", userId);
				
	    		new CwCloudBackupTask(this.context, bundle).execute();
	    		break;
	    	}
	    		    	
    	}else{ 
    		AppUtils.postToast(context, "Login fail !");
    	}
     		
		super.onPostExecute(result);
	}    
}
