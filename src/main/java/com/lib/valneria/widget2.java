/*
 * Shows, for each placed instance, one chosen account's name, formatted balance, currency label
 * and an optional date and time, in a per-instance text colour. Per-instance settings live in
 * default SharedPreferences under keys ending in the widget id. onEnabled and onUpdate schedule a
 * repeating alarm that starts UpdateService, and onUpdate also starts it directly. The service's
 * background thread pushes a click handler for every instance, then calls updateWidget.
 * updateWidget loads every account row into three static parallel lists, finds the configured
 * account and pushes a filled RemoteViews. onDeleted and onDisabled undo the per-instance setting
 * and the alarm.
 */
package com.lib.valneria;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.lib.cwmoneyex.R;

import valneria.backup.DbHelper;

import java.sql.Time;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Widget that shows one account's balance per placed instance. updateWidget writes the static
 * fields here, so calls from the service thread and from onUpdate take turns on the same lists and
 * cursor.
 */
public class widget2 extends AppWidgetProvider {
	/**
	 * Holds the result of the latest updateWidget query and is closed once the lists are filled.
	 */
	public static Cursor cursor;
	private static DbHelper dbHelper;
	private static RemoteViews views;
	private static SharedPreferences prefs;
	private static int color;

	private static SimpleDateFormat dateFormat = new SimpleDateFormat(
			"dd MMM yyyy  hh:mm:ss a");

	static String label = "";
	/**
	 * Parallel lists: index i of each holds the same acc_table row in query order, so they are
	 * cleared and filled together.
	 */
	private static List<Integer> accountIds = new ArrayList<Integer>();
	private static List<String> accountNames = new ArrayList<String>();
	private static List<String> accountMoneys = new ArrayList<String>();
	private Context context;
	private String skin = "blue";
	private String language = "zh";
	Handler handler = new Handler();

	/**
	 * Started by the alarm and by onUpdate; every start redraws every placed instance of this
	 * provider.
	 */
	public static final class UpdateService extends Service {
		public static PendingIntent alarmIntent = null;
		private RemoteViews views;
		private ComponentName component;
		private AppWidgetManager manager;
		private SharedPreferences prefs;
		private Context context;
		private String widgetIdKey = "appWidgetId";
		private String skin = "blue";
		private String language = "zh";
		Handler workHandler = new Handler();
		Handler timerHandler = new Handler();

		/**
		 * The alarm is cancelled and set again, so each call restarts the period from now. Request
		 * code 0 with FLAG_UPDATE_CURRENT resolves to the same PendingIntent on every call. The
		 * first run comes 600000 ms, ten minutes, after the call.
		 */
		public static void setAlarm(Context context) {
			AlarmManager alarmManager = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
			if (alarmIntent != null) {
				alarmManager.cancel(alarmIntent);
			}
			if (alarmIntent == null) {
				alarmIntent = PendingIntent.getService(context, 0, new Intent(
						context, UpdateService.class), PendingIntent.FLAG_UPDATE_CURRENT);
			}

			// refresh every ten minutes
			alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
					SystemClock.elapsedRealtime() + 600000L,
					600000L, alarmIntent);
		}

		/**
		 * After a process restart the static field is null, so the alarm's PendingIntent is looked
		 * up again before it is cancelled.
		 */
		public static void cancelAlarm(Context context) {
			// FLAG_NO_CREATE gives null when no matching PendingIntent exists, and then nothing is
			// cancelled.
			if (alarmIntent == null) {
				alarmIntent = PendingIntent.getService(context, 0, new Intent(
						context, UpdateService.class), PendingIntent.FLAG_NO_CREATE);
			}
			if (alarmIntent != null) {
				AlarmManager alarmManager = (AlarmManager) context
						.getSystemService(Context.ALARM_SERVICE);
				alarmManager.cancel(alarmIntent);
				// Clearing the field makes the next setAlarm build a new PendingIntent.
				alarmIntent = null;
			}
			Log.e("ValneRia", "Acc Disable");
		}

		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}

		@Override
		public void onCreate() {
			super.onCreate();

			// Preferences are read once per service instance; onStart does not read them again.
			prefs = PreferenceManager.getDefaultSharedPreferences(this);
			skin = prefs.getString("keyWSkin", "blue");
			language = prefs.getString("keyLang", "zh");
			AppUtils.setLanguage(this, language);
			context = this;

			views = new RemoteViews(getPackageName(), R.layout.widgetview2);
			component = new ComponentName(this, widget2.class);
			manager = AppWidgetManager.getInstance(this);
			widgetIdKey = AppWidgetManager.EXTRA_APPWIDGET_ID;
		}

		@Override
		public void onStart(Intent intent, int startId) {
			// The loop runs off the main thread because updateWidget opens the database. Each
			// start begins its own thread.
			new Thread() {
				public void run() {
					
					// Lists every instance of this provider, not only the ids of one update.
					for (int wid : manager.getAppWidgetIds(component)) {
						
						// The broadcast intent carries only the widget id under the key "id", with
						// no action or target class.
						Intent clickIntent = new Intent();
				  		Bundle clickBundle = new Bundle();
				  		clickBundle.putInt("id",wid);
				  		clickIntent.putExtras(clickBundle);
				  		PendingIntent pending = PendingIntent.getBroadcast(context, 0, clickIntent,PendingIntent.FLAG_UPDATE_CURRENT);
				  	    
						AppWidgetManager manager = AppWidgetManager.getInstance(context);	
				  		// The click handler is pushed on its own first; updateWidget then pushes a
				  		// second RemoteViews with the texts for the same id.
				  		views = new RemoteViews(context.getPackageName(), R.layout.widgetview2);
				  		views.setOnClickPendingIntent(R.id.widget_money,pending);
				  		manager.updateAppWidget(wid, views);
				  		
						widget2.updateWidget(context, manager, wid);
					}
				}
			}.start();
		}
	}

   /**
    * Reads the colour (default 0) and the time flag (default true), then queries all accounts and
    * searches the lists for the configured id. Example: configured id 7 found at index 2 gives the
    * name and money at index 2. If no row matches, nothing is pushed and the widget keeps what it
    * showed.
    */
   public static synchronized void updateWidget(Context context, 
                                AppWidgetManager appWidgetManager, 
                                int appWidgetId)
   {
    prefs = PreferenceManager.getDefaultSharedPreferences(context);
    // An unset colour gives 0, which as an ARGB int is fully transparent.
    color = prefs.getInt("ValneRia_Color_" + appWidgetId, 0);
    boolean bTime = prefs.getBoolean("ValneRia_Time_" + appWidgetId, true);    
    
    // -1 means no account is set, or the instance was deleted; the whole method then does nothing.
    if(prefs.getInt("ValneRia_Account_"+ appWidgetId, -1)!=-1)
    {
    Log.e("ValneRia Acc", "Run:" + appWidgetId);	
  	// Any exception is swallowed here; the search below then works on whatever the lists hold,
  	// which may be nothing.
  	try {
			dbHelper = new DbHelper(context);
			SQLiteDatabase db = dbHelper.getDatabase();

			// Columns are read by position: 0 as the id, 1 as the name and 4 as the amount. The
			// lists must keep matching the column order of acc_table.
			cursor = db.rawQuery("select * from acc_table order by accsort desc", null);

			accountIds.clear();
			accountNames.clear();
			accountMoneys.clear();
			if (cursor.moveToFirst())
				do {					
					// The amount is read as a float and stored already formatted, so the list
					// holds display text, not numbers.
					accountMoneys.add(AppUtils.formatNumber("###,###,##0.#;-###,###,##0.#", cursor.getFloat(4)));
					

					accountIds.add(cursor.getInt(0));
					accountNames.add(cursor.getString(1));

				} while (cursor.moveToNext());

			db.close();
			cursor.close();
			dbHelper.close();
			dbHelper.release();
		}catch (Exception e) {
	      }
    
  	int accountId = prefs.getInt("ValneRia_Account_"+ appWidgetId, -1);
    
    if(accountId!=-1)
    {

	  // A linear search; if several rows share the id, each match pushes views and the last one
	  // stays.
	  for (int i = 0; i < accountIds.size(); i++)
	  {
	     if(accountId == accountIds.get(i)){

	    	// The date parts come from the local calendar. MONTH is zero-based, hence +1: index 2 is
	    	// shown as "3", with no leading zeros.
	    	Calendar cal = Calendar.getInstance();
			Date currentLocalTime = cal.getTime();
			long time1 = currentLocalTime.getTime();
			Date date = new Date(time1);
			// The year is put in front of the starting slash, so the text reads year/month/day,
			// e.g. MONTH 0 and day 9 give "<year>/1/9".
			String dateStr = "/";
			dateStr = cal.get(Calendar.YEAR)+dateStr;
		    dateStr += Integer.toString(cal.get(Calendar.MONTH)+1)+"/";
            dateStr += cal.get(Calendar.DAY_OF_MONTH);	
			String accountName = accountNames.get(i);
			String accountMoney = accountMoneys.get(i);
			
			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widgetview2);
			views.setTextViewText(R.id.widget_account, accountName);
			views.setTextViewText(R.id.widget_money, accountMoney);
			views.setTextViewText(R.id.widget_sign, AppUtils.currencyName);
			// java.sql.Time prints the time as hh:mm:ss in 24-hour form, so the line shows the
			// date, then the time.
			views.setTextViewText(R.id.widget_time, dateStr+" "+new Time(date.getTime()).toString());
			views.setTextColor(R.id.widget_account, color);
			views.setTextColor(R.id.widget_money, color);
			views.setTextColor(R.id.widget_sign, color);
			views.setTextColor(R.id.widget_time, color);
			// INVISIBLE keeps the view's space in the layout, where GONE would free it.
			if (!bTime)
			  views.setViewVisibility(R.id.widget_time, View.INVISIBLE);
			appWidgetManager.updateAppWidget(appWidgetId, views);
		  }
	  }
	}
  }
 }
	
	
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		// Setting the account to -1 makes later updateWidget calls skip this id.
		int count = appWidgetIds.length;
		for (int i = 0; i < count; i++) {
			int appWidgetId = appWidgetIds[i];
			prefs = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("ValneRia_Account_"+ appWidgetId, -1);
			editor.commit();
		}
		super.onDeleted(context, appWidgetIds);
	}

	@Override
	public void onDisabled(Context context) {
		// The last instance is removed: the service stops and its alarm is cancelled.
		context.stopService(new Intent(context, UpdateService.class));
		UpdateService.cancelAlarm(context);
		super.onDisabled(context);
	}

	@Override
	public void onEnabled(Context context) {
		// Only schedules the alarm; drawing is left to onUpdate and the service.
		UpdateService.setAlarm(context);
		Log.e("ValneRia", "Enable Service");
		super.onEnabled(context);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		
		AppUtils.setLanguage(context, AppUtils.language);
		super.onUpdate(context, appWidgetManager, appWidgetIds);

		// Rescheduling here restarts the ten-minute period on each update. The service start also
		// redraws every instance, besides the loop below for the given ids.
		UpdateService.setAlarm(context);
		context.startService(new Intent(context, UpdateService.class));

		int count = appWidgetIds.length;

		prefs = PreferenceManager.getDefaultSharedPreferences(context);

		// The language from preferences is applied after the one AppUtils holds, so keyLang wins
		// for the rest of this call.
		skin = prefs.getString("keyWSkin", "blue");
		language = prefs.getString("keyLang", "zh");
		this.context = context;
		AppUtils.setLanguage(context, language);

		// The GMT time is used only for the log line.
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		Date currentLocalTime = cal.getTime();
		long time1 = currentLocalTime.getTime();
		Date date = new Date(time1);
		Log.e("ValneRia Acc", "Timer Start:" + date + " " + new Time(date.getTime()));

		// Same click-then-text sequence as the service thread, run on the caller's thread for the
		// given ids only.
		for (int i = 0; i < count; i++) {
			int appWidgetId = appWidgetIds[i];
			Intent clickIntent = new Intent();
	  		Bundle clickBundle = new Bundle();
	  		clickBundle.putInt("id",appWidgetId);
	  		clickIntent.putExtras(clickBundle);
	  		PendingIntent pending = PendingIntent.getBroadcast(context, 0, clickIntent,PendingIntent.FLAG_UPDATE_CURRENT);
	  	    
			AppWidgetManager manager = AppWidgetManager.getInstance(context);	
	  		views = new RemoteViews(context.getPackageName(), R.layout.widgetview2);
	  		views.setOnClickPendingIntent(R.id.widget_money,pending);
			
	  		manager.updateAppWidget(appWidgetId, views);
			updateWidget(context, manager, appWidgetId);
		}
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

}
