/*
 * Registers a new member with the sync service, then signs in and uploads a profile, all in one
 * background call. execute takes ten strings: base URL, email and password, then nickname, gender,
 * age, income, deviceCode, passCode and ver, in that order. A 200 reply from the create call leads
 * to a login. The token and member id from the login reply then address a PUT of the profile
 * fields. Outcomes are reported by toasts posted from signUp, and onSignUpResult is an empty hook.
 */
package valneria.cloudsync;

import android.content.Context;
import android.os.AsyncTask;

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
import org.apache.http.client.methods.HttpPut;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SignupTask extends AsyncTask<String, Integer, Boolean> {
	
	private Context context = null;
        
    public SignupTask(Context context){
    	this.context = context;
    }
    
	protected Boolean doInBackground(String...str ) {
		return signUp(str);
	}
	
	protected void onPostExecute(Boolean result) {
		onSignUpResult(result);		
    }
	
    protected void onPreExecute() {
		super.onPreExecute();		
    }
    
    protected void onSignUpResult(Boolean result) {
    		
	}

	/**
	 * When all three requests run, the result is whether the profile PUT returned 200. A failed
	 * login after a successful create returns true, while a failed create, an I/O error or a
	 * missing JSON key returns false.
	 */
	protected Boolean signUp(String...str){
		try {
		    
			HttpPost httpPost = new HttpPost(str[0]+"/Members");
		    HttpClient httpClient = HttpClientProvider.getClient();
		    
		    List <NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	        nameValuePairs.add(new BasicNameValuePair("email", str[1])); 	        	        
	        nameValuePairs.add(new BasicNameValuePair("password", str[2])); 	        
	   
	        httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	    	
	    	HttpResponse res = httpClient.execute(httpPost);
	    	
	    	int statusCode = res.getStatusLine().getStatusCode();		    	

	    	// 200 is the only success status checked. The id read here is replaced by the login
	    	// reply's userId before it is used.
	    	if(statusCode==HttpStatus.SC_OK){
	    		String result = EntityUtils.toString(res.getEntity());		    	
		    	JSONObject j =new JSONObject(result);	    	
		    	String userId = j.getString("id");
		    	
		    	AppUtils.postToast(context, context.getResources().getString(R.string.cwc_signup_ok));
		    	
		    	
		    	//auto login
		    	HttpPost httpPost2 = new HttpPost(str[0]+"/Members/login");
			    HttpClient httpClient2 = HttpClientProvider.getClient();
			    
			    // The same list is cleared and reused for each request, so each body carries only
			    // its own fields.
			    nameValuePairs.clear();			        
		        nameValuePairs.add(new BasicNameValuePair("email", str[1]));			        	        
		        nameValuePairs.add(new BasicNameValuePair("password", str[2]));			        	                   
		        httpPost2.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		        
		    	HttpResponse res2 = httpClient2.execute(httpPost2);
		    	
		    	if(res2.getStatusLine().getStatusCode()==HttpStatus.SC_OK){		    
		    		String result2 = EntityUtils.toString(res2.getEntity());
			    	JSONObject jj =new JSONObject(result2);			    	
			    	
			    	// The login reply's id is the access token, sent as access_token in the
			    	// profile URL.
			    	String token = jj.getString("id");
			    	userId = jj.getString("userId");
			    	
			    	
			    	//update profile
			    	HttpPut httpPut = new HttpPut(str[0]+"/Members/"+userId+"/profile"+ "?access_token="+token);
			    	HttpClient httpClient3 = HttpClientProvider.getClient();
				    
				    nameValuePairs.clear();			        
			        // execute must be given all ten strings; str[3] to str[9] are read only here.
			        nameValuePairs.add(new BasicNameValuePair("nickname", str[3]));			        	        
			        nameValuePairs.add(new BasicNameValuePair("gender", str[4]));
			        nameValuePairs.add(new BasicNameValuePair("age", str[5]));
			        nameValuePairs.add(new BasicNameValuePair("income", str[6]));
			        nameValuePairs.add(new BasicNameValuePair("deviceCode", str[7]));
			        nameValuePairs.add(new BasicNameValuePair("passCode", str[8]));
			        nameValuePairs.add(new BasicNameValuePair("ver", str[9]));			        		     
			        httpPut.setEntity(new UrlEncodedFormEntity(nameValuePairs));		        
			        
			    	HttpResponse res3 = httpClient3.execute(httpPut);
			    	
			    	// Reads the body to the end, whatever the status, before the status check
			    	// below.
			    	String result3 = EntityUtils.toString(res3.getEntity());
				    	
			    	return res3.getStatusLine().getStatusCode()==HttpStatus.SC_OK;
		    		  		    			    					    		
		    	}else{
		    	    EntityUtils.consume(res2.getEntity());
		    	    AppUtils.postToast(context, "Login Fail, status:"+res2.getStatusLine().getStatusCode()+",Login email:"+str[1]);
		    	    
		    	    return true;
		    	}		    		    	    
			        	
		    }else{
		    	EntityUtils.consume(res.getEntity());
		    	// A 422 reply gets its own message, and every other non-200 status gets the
		    	// general failure text.
		    	if(statusCode == HttpStatus.SC_UNPROCESSABLE_ENTITY) {
		    		AppUtils.postToast(context, context.getResources().getString(R.string.cwc_signup_fail_422)+", email:"+str[1]);
		    	}else {
		    		AppUtils.postToast(context, context.getResources().getString(R.string.cwc_signup_fail)+", email:"+str[1]);
		    	}
		    }
	    } catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
				
		return false;
	}
}
