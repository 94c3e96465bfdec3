/*
 * A settings screen built from a preference XML resource, with extra actions chosen by preference
 * key. onCreate loads the preferences, listens for changes to one list preference, disables logout
 * when no cloud account is bound, and shows a hint once. onPreferenceTreeClick dispatches clicks
 * by comparing keys case-insensitively; most keys open store, web, mail or help screens, and
 * keyInvoice builds a dialog for looking up invoice prize lists. That dialog's views and term
 * lists are static fields shared with its button listeners and searchClickListener, so they are
 * valid only after the dialog has been built.
 */
package valneria.viewcontroller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.lib.valneria.AppUtils;
import com.lib.cwmoneyex.R;

import valneria.common.AnalyticsTracker;
import valneria.common.PreferenceFilter;
import valneria.cloudsync.CwCloudLogin;
import valneria.einv.WinningListTask;
import valneria.common.update.UpdateChecker;
import valneria.fragment.FirstUsePager;
import valneria.lib.DateUtils;
import valneria.lib.Prefs;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class PrefView extends PreferenceActivity implements Preference.OnPreferenceChangeListener {
	
	public static WebView invoiceWebView;
	/**
	 * Recreated empty each time the invoice dialog opens.
	 */
	public static List<String> firstPrizeNumbers;
    public static List<String> sixthPrizeNumbers;
    public static List<String> specialPrizeNumbers;
    
    public static AlertDialog dialog;
    public static Button checkButton, exitButton;
    public static Spinner termSpinner;
    
    public static String defaultInvoice = "YOUR_EINV_APP_ID";
    /**
     * Parallel lists with one entry per invoice term, in spinner order: label, term code, first
     * day and last day.
     */
    public static List<String> termLabels = new ArrayList<>();
    public static List<String> termCodes = new ArrayList<>();
    public static List<String> startDates = new ArrayList<>();
    public static List<String> endDates = new ArrayList<>();
    /**
     * Spinner position of the term last searched; the check button uses it to pick the date range.
     */
    public static int selectedTerm = 0;
    public static String invoiceNumber = "";
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.setLanguage(this, AppUtils.language);
		setTitle(getResources().getString(R.string.app_longname) + " Ver" + Prefs.getVersionName(this));
		addPreferencesFromResource(R.xml.prefview);

            ListPreference languagePref = (ListPreference) findPreference("keyBG");
            languagePref.setOnPreferenceChangeListener(this);

        // Logout starts disabled when no cloud account is bound; the logout confirmation also
        // disables it after clearing the login.
        if(!CwCloudLogin.isCwCloudBound(this))
            findPreference("keyCWCloudLogout").setEnabled(false);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// keyAlert6 records that the hint was shown. It defaults to false and is stored as true
		// after the toast, so later launches skip it.
		AppUtils.alert6 = prefs.getBoolean("keyAlert6", false);
		if (!AppUtils.alert6) {
			AppUtils.showToast(this,getResources().getString(R.string.pref_hint),true);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("keyAlert6", true);
			editor.commit();
			AppUtils.alert6 = true;
		}

		AnalyticsTracker.trackScreen(this, "/PrefView");
		PreferenceFilter.removeUnusedPreferences(this);
	}

	/**
	 * Back without key repeat finishes with RESULT_OK and the original intent and counts as
	 * handled; any other key gets the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		boolean rett = false;
		if ((keyCode == KeyEvent.KEYCODE_BACK) &&
			(event.getRepeatCount() == 0))
		{
			setResult(Activity.RESULT_OK,getIntent());
			finish();
			rett = true;
		} else {
			rett = super.onKeyDown(keyCode, event);
		}
		return rett;
	}
	
	/**
	 * For list preferences, sets the summary to the chosen entry's label. Entry index 7 or 8 is
	 * refused when the package name differs from the fixed one: a purchase dialog opens, and
	 * returning false keeps the old value.
	 */
	@Override
	public boolean onPreferenceChange(Preference pref, Object prefObject) {
	    if (pref instanceof ListPreference){
	    	CharSequence values[] = null;
	        ListPreference lPref = (ListPreference) pref;
	        values = lPref.getEntries();
	        int j = lPref.findIndexOfValue((String)prefObject);
	        if( (j==7 || j==8) && !getPackageName().toString().equalsIgnoreCase("com.lib.cwmoneyex")) {  
	    		UpdateChecker.showBuyExDialog(this, 1);
	    		return false;
            }
            lPref.setSummary(values[j]);
	    }
	    return true;
	}

    private View.OnClickListener searchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // An ArrayAdapter's item id equals its position, so this is the index into termCodes,
            // startDates and endDates.
            selectedTerm = (int) termSpinner.getSelectedItemId();
            WinningListTask task = new WinningListTask(PrefView.this);
            task.setListener(new WinningListTask.ResultListener() {
                @Override
                public void onResult(boolean success, String value) {
                    // On success the result is shown as HTML and the check button is enabled; on
                    // failure nothing changes.
                    if (success) {
                        invoiceWebView.loadDataWithBaseURL(null, value, "text/html", "utf-8", null);
                        checkButton.setEnabled(true);
                    }
                }
            });
            task.execute(new String[]{termCodes.get(selectedTerm)});
        }
    };

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, final Preference preference) {

        // The keys are tested one after another with independent ifs. The method always returns
        // false, so the framework still does its default handling.
        if(preference.getKey().equalsIgnoreCase("keyGoEX"))
		{
			Intent newsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+"com.lib.cwmoneyex"));
			this.startActivity(newsIntent);
		}
		
		if(preference.getKey().equalsIgnoreCase("keyPolicy"))
		{
			Intent newsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.app-site.example/privacy2.aspx"));
			this.startActivity(newsIntent);
		}

        if(preference.getKey().equalsIgnoreCase("keyInvoice"))
        {
            if(AppUtils.vibrateEnabled)
            {
                Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(AppUtils.vibrateDuration);
            }

            View einvPrizeView = LayoutInflater.from(this).inflate(R.layout.einv_prize, null);
            termSpinner = (Spinner) einvPrizeView.findViewById(R.id.inv_Term);
            Button searchButton = (Button) einvPrizeView.findViewById(R.id.inv_Search);
            invoiceWebView = (WebView) einvPrizeView.findViewById(R.id.invPrize);
            checkButton = (Button) einvPrizeView.findViewById(R.id.inv_Check);
            exitButton = (Button) einvPrizeView.findViewById(R.id.inv_Exit);

            termLabels.clear();
            termCodes.clear();
            startDates.clear();
            endDates.clear();

            // Calendar.MONTH is zero-based, so month = MONTH - 1, read as a one-based month, lies
            // two months back: March gives 1. From the 25th on, an odd value is raised by one, so
            // 25 March gives 2 and the term ending in February is included.
            Calendar calendar = Calendar.getInstance();
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH) - 1;
            int date = calendar.get(Calendar.DAY_OF_MONTH);
            if (month % 2 != 0 && date >= 25) {
                month++;
            }

            String startMonth, endMonth;
            // The loop steps back one month at a time, keeping only even months, each of which
            // closes a two-month term, until three terms are collected. Starting from 1: 1 is odd,
            // and 0 wraps to December of the previous year, giving terms ending 12, 10 and 08.
            int count = 0;

            // Collect the three latest two-month invoice terms, labelled in ROC years
            do {
                // Wraps zero or below into the previous year, e.g. 0 becomes 12.
                if (month <= 0) {
                    month += 12;
                    year -= 1;
                }

                // Zero-pads both months: an even month below 10 gives e.g. 03 and 04, month 10
                // gives 09 and 10, and month 12 gives 11 and 12.
                if (month % 2 == 0) {
                    if (month < 10) {
                        startMonth = "0" + Integer.toString(month - 1);
                        endMonth = "0" + Integer.toString(month);
                    } else if (month == 10) {
                        startMonth = "0" + Integer.toString(month - 1);
                        endMonth = Integer.toString(month);
                    } else {
                        startMonth = Integer.toString(month - 1);
                        endMonth = Integer.toString(month);
                    }

                    // The label and code use the year minus 1911; the code is that year followed
                    // by the two-digit end month. endDates takes its last day from DateUtils,
                    // which is passed the end month minus one.
                    termLabels.add("統一發票期數：" + Integer.toString(year - 1911) + "/" + endMonth);
                    termCodes.add(Integer.toString(year - 1911) + endMonth);
                    endDates.add(year + "/" + endMonth + "/" + DateUtils.maxDayOfMonth(year, Integer.parseInt(endMonth)-1));
                    startDates.add(year + "/" + startMonth + "/01");

                    ++count;
                }
                month--;
            } while (count < 3);

            ArrayAdapter<String> termArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, termLabels.toArray(new String[termLabels.size()]));
            termArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            termSpinner.setAdapter(termArrayAdapter);

            firstPrizeNumbers = new ArrayList<>();
            sixthPrizeNumbers = new ArrayList<>();
            specialPrizeNumbers = new ArrayList<>();

            searchButton.setOnClickListener(searchClickListener);
            exitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });

            // Opens RecView for the searched term's date range and the stored invoice number, then
            // closes the dialog and finishes this screen.
            checkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent();
                    intent.setClass(PrefView.this, RecView.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("wedget",1);
                    bundle.putInt("mode",1004);
                    bundle.putString("startDate", startDates.get(selectedTerm));
                    bundle.putString("endDate", endDates.get(selectedTerm));
                    bundle.putString("invoice",invoiceNumber);
                    bundle.putInt("dateAdd", 0);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, 2001);
                    dialog.dismiss();
                    AppUtils.showToast(PrefView.this, getResources().getString(R.string.invPrizeHint), false);
                    PrefView.this.finish();
                }
            });

            // Kept in a static field so the exit and check listeners can dismiss it.
            dialog = new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.einv_prize))
                    .setView(einvPrizeView).show();
		}

		if(preference.getKey().equalsIgnoreCase("keyAbout"))
		{
			// The positive button opens a store page; the negative one only closes the dialog.
			new AlertDialog.Builder(this).setTitle("Message").setMessage(getResources().getString(R.string.soft_intro))   
			.setPositiveButton(getResources().getString(R.string.menu_mark), 
			new DialogInterface.OnClickListener() {  
				public void onClick(DialogInterface dialog, int which){
					Intent newsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+"com.lib.valneria"));
					PrefView.this.startActivity(newsIntent);
				}  
			}).setNegativeButton("OK", new DialogInterface.OnClickListener() {  
				public void onClick(DialogInterface dialog, int which) {
					//取消按鈕  
				}  
			}).show();
		}

		if(preference.getKey().equalsIgnoreCase("keyMarket"))
		{
			Intent newsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+"com.lib.cwmoneyex"));
			this.startActivity(newsIntent);
		}
		
		if(preference.getKey().equalsIgnoreCase("keyUsage"))
		{
			Intent i = new Intent();
			i.putExtra("firstuse_mode", 1);
			i.setClass(PrefView.this, FirstUsePager.class);
			this.startActivity(i);
		}
		
		if(preference.getKey().equalsIgnoreCase("keyLang"))
		{
			AppUtils.showToast(this,getResources().getString(R.string.soft_lang),false);
		}

		if(preference.getKey().equalsIgnoreCase("keyAutoBackup"))
		{
			// Saves the current time as the last backup time, both in AppUtils and under
			// keyBackupTime.
			AppUtils.backupTime = System.currentTimeMillis();
			SharedPreferences spref = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor spedit = spref.edit();
			spedit.putLong("keyBackupTime", AppUtils.backupTime);
			spedit.commit();
		}
		
		if(preference.getKey().equalsIgnoreCase("keyEmail"))
		{
			Intent intent=new Intent(Intent.ACTION_SENDTO);
			
			// The subject text contains &body=, so the mailto URI carries both a subject and a
			// body; only spaces are encoded, as %20.
			String body = getResources().getString(R.string.app_name)+"&body="+getResources().getString(R.string.soft_share)+"https://market.android.com/details?id=com.lib.cwmoneyex";
			String uri = "mailto:?subject="+ body.replace(" ", "%20");
			intent.setData(Uri.parse(uri));
			
			intent=Intent.createChooser(intent, getResources().getString(R.string.app_name)); 
			startActivity(intent);
		}

		if(preference.getKey().equalsIgnoreCase("keyAutoBackupDB"))
		{
            // Only shows a hint when no cloud account has been bound; the preference itself is not
            // blocked.
            if (!Prefs.getBoolean(this, "keySuccessBindCWCloud", false))
                AppUtils.showToast(this, getString(R.string.pref_login_first), false);
        }

        if(preference.getKey().equalsIgnoreCase("keyCWCloudLogout"))
        {
            // Confirms logout and shows the saved account. OK clears the login and disables this
            // preference; the other button does nothing.
            String email = CwCloudLogin.getSavedEmail(this);
            String messageHeader = getString(R.string.pref_login_account) + "：\n" + email + "\n\n";
            String message = messageHeader+getString(R.string.pref_is_logout);
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.str_logout))
                    .setMessage(message)
                    .setPositiveButton(getString(R.string.dlg_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            //logout
                            CwCloudLogin.clearLogin(PrefView.this);
                            findPreference("keyCWCloudLogout").setEnabled(false);
                            AppUtils.showToast(PrefView.this, getString(R.string.str_logout_success), false);
                        }
                    })
                    .setNeutralButton(getString(R.string.dlg_nok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //cancel
                        }
                    })
                    .show();
        }

        return false;
	}
}
