/*
 * Downloads one uploaded database from the sync service and installs it in the app's databases
 * folder, on a worker thread behind a progress dialog. execute takes the fileId, a display label,
 * the container and the fileName, in that order, as RestoreListTask supplies them. The body
 * streams into a .part file, which replaces the target only after a complete read and a successful
 * rename. For the "ios" container the file is then imported through BackupManager. onRestoreResult
 * dismisses the dialog and, only on success, calls the listener and sets AppState.
 */
package valneria.cloudsync;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import com.lib.valneria.AppUtils;

import valneria.backup.BackupManager;
import valneria.backup.DbHelper;
import valneria.lib.AppState;
import valneria.lib.HttpClientProvider;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

public class RestoreTask extends AsyncTask<String, Integer, Boolean> {
	ProgressDialog progressDialog;
	List<String> pendingNames = new ArrayList<String>();
	
	private Context context = null;
	private String token="";
	private String userId="";
	private RestoreCallback listener = null;
	/**
	 * Supplies DATABASE_NAME for the target path and backs the BackupManager used for the "ios"
	 * import.
	 */
	private DbHelper dbHelper = null;
	
	public RestoreTask(Context context, Bundle bundle, RestoreCallback listener){
		this.context = context;
		dbHelper = new DbHelper(context);
		token = bundle.getString("key_token");
	    userId = bundle.getString("key_userid");
	    this.listener = listener;
	}
	
	protected Boolean doInBackground(String...str) {
		return downloadDatabase(str);
	}
	
	protected void onPostExecute(Boolean result) {
		onRestoreResult(result);		
    }
	
    protected void onPreExecute() {
		super.onPreExecute();
		progressDialog = ProgressDialog.show(context, "", "Restore DB, Please wait...", true);
    }
    
	/**
	 * Returns true only on a 200 reply whose body is fully written and renamed into place. A
	 * non-200 status, a failed rename, an I/O error or a fileName outside the folder all give
	 * false.
	 */
	protected Boolean downloadDatabase(String...str) {
	
	    try {
	    	HttpClient httpClient = HttpClientProvider.getClient();	   
		    // The URL path ends in /download/<container>/<fileId>, taking str[2] first and then
		    // str[0].
		    HttpGet httpGet = new HttpGet("https://sync.example/api/Members/" + userId + "/download/" + str[2] + "/" + str[0] + "?" + "access_token=" + token);
		    HttpResponse res = httpClient.execute(httpGet);
	    	int read=-1;
	    	
	    	int statusCode = res.getStatusLine().getStatusCode();
	    	HttpEntity entity = res.getEntity();
	    	    	
	       	if(statusCode==HttpStatus.SC_OK){
	       		String path;
	       		
	       		// From API 17 the data folder comes from ApplicationInfo; older releases use the
	       		// fixed /data/data/<package> layout.
	       		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
	       			path = context.getApplicationInfo().dataDir + "/databases/"+dbHelper.DATABASE_NAME;
			    	} else {
			    		path = "/data/data/"
							+ context.getPackageName() + "/databases/"
							+ dbHelper.DATABASE_NAME;
			    	}   	
	       		
	       		//for ios database
	       		if(str[2].equalsIgnoreCase("ios")){
	       			String dbDir;
	       			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
		       			dbDir = context.getApplicationInfo().dataDir+"/databases";
				    	} else {
				    		dbDir = "/data/data/"
				    				+ context.getPackageName() + "/databases";
				    	}
	       			// For this container the target is the upload's own fileName inside the
	       			// databases folder, not the app's database file.
	       			path = dbDir + "/" + str[3];
	       			// Refuses a fileName that resolves outside dbDir; "../x" canonicalises to a
	       			// sibling of databases and fails the prefix test.
	       			if(!isInsideFolder(new File(dbDir), new File(path))){
	       				AppUtils.postToast(context, "status:"+statusCode+",Restore DB:"+str[1]);
	       				return false;
	       			}
	       		}
	
				// The download goes to a file beside the database, which replaces it only once
				// the whole file is in.
				File part = new File(path + ".part");
				BufferedInputStream inputStream = new BufferedInputStream(
						entity.getContent());
				BufferedOutputStream outputStream = new BufferedOutputStream(
						new FileOutputStream(part));
				try {
					// Copies one byte at a time; the buffered streams keep each byte from being a
					// separate socket read or disk write.
					while ((read = inputStream.read()) != -1) {
						outputStream.write(read);
					}
				} catch (IOException e) {
					// A partial download is deleted and the exception rethrown, so the outer catch
					// returns false and the existing file at path is left alone.
					part.delete();
					throw e;
				} finally {
					inputStream.close();
					outputStream.close();
				}
				// When renameTo fails, the .part file is removed and the restore reports failure.
				if (!part.renameTo(new File(path))) {
					part.delete();
					return false;
				}
				
				if(str[2].equalsIgnoreCase("ios")){
					BackupManager manager = new BackupManager(dbHelper);
					manager.importDatabase(context,path);
				}
	       			       		
	       		AppUtils.postToast(context, "status:"+statusCode+",Restore DB:"+str[1]);	       		
	       		return true;
	       	}else{
	       		EntityUtils.consume(entity);
	       		AppUtils.postToast(context, "status:"+statusCode+",Restore DB:"+str[1]);
	       		return false;
	       	}	       
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	    return false;
	}     
	
	/**
	 * Canonical paths resolve ".." before the prefix test. The trailing separator keeps a sibling
	 * such as "databases2" from passing as inside "databases".
	 */
	private static boolean isInsideFolder(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath() + File.separator;
		return target.getCanonicalPath().startsWith(basePath);
	}
	    
    /**
     * Runs on the main thread and dismisses the dialog first, so it closes on both results.
     */
    protected void onRestoreResult(Boolean result) {
    	progressDialog.dismiss();
    	
    	if(result){    	   		    		    		    			
    		if(listener != null){
    			listener.onRestored();
    		}    	
    		
    		// Set only after a successful restore.
    		AppState.setState(2);
    		
    		AppUtils.postToast(context, "Restore OK.");    		    		    			    	    					
    	}else{
    		AppUtils.postToast(context, "Restore fail");
    	}
     		
		super.onPostExecute(result);
	}       
}
