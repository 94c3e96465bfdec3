/*
 * Manages the login state for the cloud sync service and the dialogs that collect credentials.
 * checkLogin first tries an automatic login with the saved email and password when the account is
 * marked bound. Otherwise it shows a login dialog whose sign-up button opens a nested sign-up
 * form. Both forms start a LoginTask or SignupTask with the API base URL and the entered values.
 * The bound flag is kept both in the static AppUtils.cloudBound and in the persisted
 * keySuccessBindCWCloud preference, and the static helpers write both. The dialogs are held in
 * static fields so the button handlers can dismiss them.
 */
package valneria.cloudsync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.lib.valneria.AppUtils;
import com.lib.cwmoneyex.R;

import valneria.lib.DateUtils;
import valneria.lib.Prefs;

public class CwCloudLogin {
	/**
	 * Static so that the login and sign-up button handlers can reach the current dialogs. Each
	 * showLoginDialog call overwrites loginDialog, and each sign-up click overwrites signupDialog.
	 */
	private static AlertDialog loginDialog;
	private static AlertDialog signupDialog;

	private Context context = null;
	/**
	 * Passed to LoginTask on manual logins and on NORMAL automatic logins; it stays null until
	 * setListener is called.
	 */
	private RestoreCallback listener = null;
	
	public CwCloudLogin(Context c)
	{
		context = c;
	}
	
	/**
	 * Clears both the in-memory and the persisted bound flags and blanks the stored email and
	 * password, so a later tryAutoLogin returns false.
	 */
	public static void clearLogin(Context context) {
		AppUtils.cloudBound = false;
		Prefs.putBoolean(context, "keySuccessBindCWCloud", false);
		Prefs.putString(context, "keyCWC_email", "");
		Prefs.putString(context, "keyCWC_pass", "");
	}
	
	/**
	 * Writes the same flag to AppUtils.cloudBound and to the preference; isCwCloudBound reads only
	 * the preference.
	 */
	public static void setCwCloudBound(Context context, boolean flag) {
		AppUtils.cloudBound = flag;
		Prefs.putBoolean(context, "keySuccessBindCWCloud", flag);
	}
	
	// Logs in with the saved credentials; false when none are stored
	private boolean tryAutoLogin(LoginTask.LoginMode loginMode, RestoreCallback listener) {
		String email = Prefs.getString(context, "keyCWC_email", "");
		String passwd = Prefs.getString(context, "keyCWC_pass", "");
		
		if(Prefs.isEmpty(email) || Prefs.isEmpty(passwd))
        {
            return false;
        }
		
        // The arguments are base URL, email and password, in the same order the login button uses.
        new LoginTask(context, listener, loginMode).execute(new String[] {
            "https://sync.ledger.example/api", email, passwd
        });
        // True means a login was started, not that it succeeded; LoginTask handles the outcome.
        return true;
	}
	
	public static boolean isCwCloudBound(Context context)
    {
        return Prefs.getBoolean(context, "keySuccessBindCWCloud", false);
    }
	
	public static String getSavedEmail(Context context)
	{
		return Prefs.getString(context, "keyCWC_email", "");
	}
	
	private int showLoginDialog()
    {
        View view = LayoutInflater.from(context).inflate(R.layout.cwcloud_view, null);
        final Button signup = (Button) view.findViewById(R.id.cwc_btn1);
        final Button login = (Button) view.findViewById(R.id.cwc_login_btn);
        final CheckBox savePass = (CheckBox) view.findViewById(R.id.cwc_savepass);
        final EditText emailField =(EditText) view.findViewById(R.id.cwc_email);
        final EditText passwordField =(EditText) view.findViewById(R.id.cwc_password);
        TextView forgetPass =(TextView) view.findViewById(R.id.cwc_forget_pass);
        
        forgetPass.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				View view = LayoutInflater.from(context).inflate(R.layout.cwc_webview, null);
				WebView web = (WebView) view.findViewById(R.id.cwc_web);
				
				web.getSettings().setJavaScriptEnabled(true);
				
				web.loadUrl("http://sync.ledger.example/reset_form");
				
				AlertDialog.Builder dialog = new AlertDialog.Builder(context);
				dialog.setView(view).setPositiveButton("Close", new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface arg0, int arg1) {
					}
				}).show();
			}
		});
        
        // Reads the default SharedPreferences directly, using the same key names as Prefs
        // elsewhere in this class, to prefill both fields.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String email = prefs.getString("keyCWC_email", "");
        String pass = prefs.getString("keyCWC_pass", "");
        emailField.setText(email);
        passwordField.setText(pass);
        
        login.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                loginDialog.dismiss();
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("keyCWC_email", emailField.getText().toString());
                // When the checkbox is clear, an empty password is saved. That later makes
                // tryAutoLogin return false and brings back this dialog. The email is saved either
                // way.
                editor.putString("keyCWC_pass", savePass.isChecked() ? passwordField.getText().toString() : "");
                editor.commit();
                loginDialog.dismiss();
                // The login uses the typed password even when it was not saved.
                new LoginTask(context, listener, LoginTask.LoginMode.NORMAL).execute(new String[] {
                    "https://sync.ledger.example/api", emailField.getText().toString(), passwordField.getText().toString()
                });
            }
        }
        );
        
        // Opens the sign-up form
        signup.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v)
            {
            	Button btnOK;
            	final EditText email,repassword,password;
            	final CheckBox agreement;
            	TextView agreelink;
            	
        		View view = LayoutInflater.from(context).inflate(R.layout.cwcloud_signup, null);
        		btnOK = (Button)view.findViewById(R.id.cwc_signup_button);
        		email = (EditText)view.findViewById(R.id.cwc_email);
        		repassword = (EditText)view.findViewById(R.id.cwc_repassword);
        		password = (EditText)view.findViewById(R.id.cwc_password);
        		agreement = (CheckBox)view.findViewById(R.id.cwc_agreement);
        		agreelink  = (TextView)view.findViewById(R.id.agreelink);
        		
        		// Prefills the first Google account's address, if any
        		Account[] accounts = AccountManager.get(context).getAccounts();
                Log.e("", "Size: "+ accounts.length);
                String emailstring = "";
                for (Account account : accounts){
                	String type = account.type;
                	// Only accounts of type com.google qualify, and the loop stops at the first
                	// one; with none, the field stays empty.
                	if(type.equals("com.google")){
                    emailstring = account.name;
                    Log.e("", "Emails: "+ emailstring);
                    break;
                    }
                }
        		email.setText(emailstring);
        		        		
        		agreelink.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View arg0) {
						View view = LayoutInflater.from(context).inflate(R.layout.cwc_webview, null);
						WebView web = (WebView) view.findViewById(R.id.cwc_web);
						
						web.loadUrl("http://www.ledger.example/PrivacyCHT.aspx");
						
						AlertDialog.Builder dialog = new AlertDialog.Builder(context);
						dialog.setView(view).setPositiveButton("OK", new DialogInterface.OnClickListener() {
							
							public void onClick(DialogInterface arg0, int arg1) {
							}
						}).show();
					}
				});
                
                btnOK.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v)
                    {
                    	// The checks run in order and stop at the first failure: empty email,
                    	// empty password, a confirmation that differs, then an unchecked agreement
                    	// box. Each shows its own toast and leaves the form open.
                    	if(email.getText().toString().length() == 0){
                    		AppUtils.showToast(context, context.getResources().getString(R.string.cwc_email_check), false);
                    	}
                    	else
                    	if(password.getText().toString().length() == 0){
                    		AppUtils.showToast(context, context.getResources().getString(R.string.cwc_pass_check), false);
                    	}
                    	else
                    	if(repassword.getText().toString().contentEquals(password.getText().toString())!=true){
                    		AppUtils.showToast(context, context.getResources().getString(R.string.cwc_pass_double_check), false);
                    	}
                    	else
                    	{
                    		if(!agreement.isChecked()){
                    			AppUtils.showToast(context, context.getResources().getString(R.string.cwc_agree_check), false);
                    		}
                    		else
                    		{
                    			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
								// Both codes default to empty strings when they were never stored.
								String mobileCode = prefs.getString("keyMobileCode", "");
								String verifyCode = prefs.getString("keyVerifyCode", "");
                    			
                    			// Copies the new credentials into the still-open login form so the
                    			// user can log in right after signing up.
                    			if(signupDialog != null){                    				
                    				signupDialog.dismiss();
                    				emailField.setText(email.getText().toString());
                    				passwordField.setText(password.getText().toString());
                                }
                    			
                    			// SignupTask receives ten values in this order: base URL, email,
                    			// password, four empty strings, mobile code, verify code and the
                    			// app version string.
                    			new SignupTask(context).execute(new String[] {"https://sync.ledger.example/api", 
    								email.getText().toString(),
    								password.getText().toString(),
    								"",
    								"",
    								"",
    								"",
    								mobileCode,
    								verifyCode,
    								context.getResources().getString(R.string.app_ver)
    								});
                    		}                    		
                    	}
                    }
                });
                
                AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                dialog.setTitle(context.getResources().getString(R.string.cwc_signup_title));
                dialog.setView(view);
                // show() returns the dialog, which the OK handler dismisses once validation
                // passes.
                signupDialog = dialog.show();
            	
            }
        }
        );
        // A failure to build or show the dialog is only logged, and the method still returns 1.
        try
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(context.getResources().getString(R.string.cwc_title));
            builder.setView(view);
            loginDialog = builder.create();
            loginDialog.show();
        }        
        catch(Exception e)
        {
        	e.printStackTrace();
        }
        return 1;
    }
	
	/**
	 * The dialog appears when the account is not bound or when no complete credentials are saved;
	 * an auto login that has started suppresses it.
	 */
	public void checkLogin()
    {
        boolean showDialog = true;
        if(AppUtils.cloudBound)
        {
            if(tryAutoLogin(LoginTask.LoginMode.NORMAL, listener))
            {
                showDialog = false;
            }
        }
        if(showDialog)
            showLoginDialog();
    }
	
	public void setListener(RestoreCallback listener)
	{
		this.listener = listener;
	}
	
	public void autoBackup()
	{
		// Counts the days between now and AppUtils.backupTime. The absolute value below makes the
		// sign returned by dayOffset irrelevant. For example, autoBackupDb 7 and a backup 8 days
		// ago give 8 >= 7, so an AUTO_BACKUP login starts if the account is bound and credentials
		// are saved.
		long offset = DateUtils.dayOffset(System.currentTimeMillis(), AppUtils.backupTime);
		if (AppUtils.autoBackupDb == 0)
            return;
		if (Math.abs(offset) >= AppUtils.autoBackupDb && AppUtils.cloudBound)
        {
            // The callback is empty, so no restore follow-up runs in this mode.
            tryAutoLogin(LoginTask.LoginMode.AUTO_BACKUP, new RestoreCallback() {

                public void onRestored()
                {
                }
            }
            );
        }
	}	
}
