/*
 * Backs up the app's SQLite database to a cloud sync service on a background thread. The
 * constructor reads the access token and user id from the Bundle. onPreExecute then shows a modal
 * progress dialog, doInBackground runs uploadDatabase off the UI thread, and onPostExecute passes
 * its Boolean to onUploadResult. That method dismisses the dialog and shows a toast with the
 * outcome. On success it also records the backup time and shows a web page in a dialog.
 */
package valneria.cloudsync;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;

import com.lib.valneria.AppUtils;
import com.lib.cwmoneyex.R;

import valneria.backup.DbHelper;
import valneria.lib.DateUtils;
import valneria.lib.HttpClientProvider;
import valneria.lib.Prefs;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.util.EntityUtils;

public class CwCloudBackupTask extends AsyncTask {

	List<String> messages = new ArrayList<String>();
	/**
	 * Created in onPreExecute and dismissed in onUploadResult, so it is null until the task has
	 * been executed.
	 */
	ProgressDialog progressDialog;	
	private Context context = null;
	private DbHelper dbHelper = null;
	private RestoreCallback listener = null;
	
	/**
	 * Sent as a query parameter on the upload and URI-encoded into the follow-up page address
	 * after a successful backup.
	 */
	private String accessToken = "";
	private String userId = "";
	
	/**
	 * Takes the values under the key_token and key_userid keys of b; the DbHelper supplies the
	 * database file name used for both the path and the uploaded name.
	 */
	public CwCloudBackupTask(Context c, Bundle b)
	{
		context = c;
		dbHelper = new DbHelper(context);
		accessToken = b.getString("key_token");
		userId = b.getString("key_userid");
	}	
	
	// Uploads the app database file; true on HTTP 200
	protected Boolean uploadDatabase(String... urls) {
		HttpResponse response = null;
		
		try {
	    	HttpClient client = HttpClientProvider.getClient();
	    	
	    	HttpPost post = new HttpPost("https://sync.ledger.example/api/db/android/upload?access_token=" + accessToken);
	    	
	    	String dbName;
	    	// From API 17 the data directory comes from ApplicationInfo; older versions build the
	    	// conventional data path from the package name. Either way the file is in the
	    	// databases subfolder under DbHelper.DATABASE_NAME.
	    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
	    	{
	    		dbName = context.getApplicationInfo().dataDir + "/databases/" + dbHelper.DATABASE_NAME;
	    	}
	    	else
	    	{
	    		String packageName = context.getPackageName();
	    		dbName = "/data/data/" + packageName + "/databases/" + dbHelper.DATABASE_NAME;
	    	}
	    	
	    	File sourceFile = new File(dbName);
	    	
	    	// The whole file is held in memory in a buffer sized to the file length cast to int. A
	    	// missing file has length 0, so the buffer is empty and the open below fails,
	    	// returning false.
	    	byte[] buf = new byte[(int)sourceFile.length()];
	        
	        try
	        {
	        	BufferedInputStream in;
				in = new BufferedInputStream(new FileInputStream(sourceFile));
				in.read(buf,0,buf.length);
		        in.close();
	        }
	        catch (FileNotFoundException e)
	        {
				e.printStackTrace();
				return false;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
	    	
	    	// The date stamp for the uploaded file name; onUploadResult recomputes it with the
	    	// same format code for its toast.
	    	String today = DateUtils.formatToday(2);
	    	
	    	MultipartEntityBuilder builder = MultipartEntityBuilder.create();
	        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
	        // The part is named myfile, and its file name is the database name, an underscore,
	        // today's stamp and the .iDB suffix.
	        builder.addBinaryBody("myfile", buf, ContentType.APPLICATION_OCTET_STREAM, dbHelper.DATABASE_NAME + "_" + today + ".iDB");
	    	
	    	post.setEntity(builder.build());
			response = client.execute(post);					        
	        
	        int status = response.getStatusLine().getStatusCode();
	        HttpEntity entity = response.getEntity();
	        // Reading the body consumes the entity, but only the status code decides the result.
	        String content = EntityUtils.toString(entity);
	        
	        boolean flag = false;
	        // Only status 200 counts as success; any other status, including other 2xx codes,
	        // returns false.
	        if(status == HttpStatus.SC_OK) flag = true;
	        else flag = false;
	        
	        return flag;
		}
		catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		// Reached only after a caught exception, so every failure yields false rather than
		// propagating.
		return false;
	}
	
	/**
	 * Runs on the UI thread through onPostExecute, so it can touch dialogs and toasts directly.
	 */
	protected void onUploadResult(Boolean result)
    {
        progressDialog.dismiss();
        if(!result)
        {
            AppUtils.postToast(context, context.getResources().getString(R.string.cwc_backup_fail));
        } else
        {
        	String today = DateUtils.formatToday(2);
            AppUtils.postToast(context, context.getResources().getString(R.string.cwc_backup_ok) +"" + ", DB=" + dbHelper.DATABASE_NAME + "_" + today + ".iDB");
            // Stores the success time in epoch milliseconds under keyBackupTime; a failed backup
            // leaves the stored time unchanged.
            Prefs.putLong(context, "keyBackupTime", System.currentTimeMillis());
            
            View view = LayoutInflater.from(context).inflate(R.layout.cwc_webview, null);
    		WebView web = (WebView) view.findViewById(R.id.cwc_web);
    		
    		// User id and token are URI-encoded so that reserved characters survive as query
    		// values.
    		web.loadUrl("https://www.ledger.example/cwcloud.aspx?id="+Uri.encode(userId)+"&token="+Uri.encode(accessToken));
    		
    		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
    		dialog.setView(view).setPositiveButton("OK", new DialogInterface.OnClickListener() {
    			
    			public void onClick(DialogInterface arg0, int arg1) {
    			}
    		}).show();
        }
        
        super.onPostExecute(result);
    }

	@Override
	protected Object doInBackground(Object... params) {
		// Runs on the worker thread; it passes no URLs because the upload address is fixed inside
		// uploadDatabase.
		return uploadDatabase();
	}

	@Override
	protected void onPostExecute(Object result) {
		// doInBackground returns the Boolean from uploadDatabase, so this cast holds.
		onUploadResult((Boolean) result);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Indeterminate and untitled; it stays up until onUploadResult dismisses it.
		progressDialog = ProgressDialog.show(context, "", "Backup DB, Please wait...", true);
	}

}
