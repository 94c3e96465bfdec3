/*
 * A widget with three buttons that open MainMenu, OutView and RecView, and a line of text with the
 * days, hours and minutes since keyLastTrack. keyWSkin picks among four layouts: pink, yellow,
 * comp, or the default. onUpdate sets up the buttons per id, schedules a five-minute alarm and
 * starts UpdateService. Each service start rebuilds the views on a thread, writes the elapsed
 * time, pushes them to all instances and may raise a reminder. The reminder's toast and sound go
 * back through a Handler.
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
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.lib.cwmoneyex.R;

import valneria.lib.DateUtils;
import valneria.viewcontroller.OutView;
import valneria.viewcontroller.RecView;

import java.sql.Date;
import java.sql.Time;
import java.util.Calendar;
import java.util.TimeZone;

public class widget3 extends AppWidgetProvider {
	/**
	 * Reassigned for each id in onUpdate; the service uses its own views.
	 */
	private static RemoteViews views;
	private SharedPreferences prefs;
	private Context context;
	private String skin = "blue";
	private String language = "zh";
	
	Handler handler = new Handler();

	public static final class UpdateService extends Service {
		public static PendingIntent alarmIntent = null;
		private RemoteViews views;
		private ComponentName component;
		private AppWidgetManager manager;
		private SharedPreferences prefs;
		private Context context;
		private String skin = "blue";
		private String language = "zh";
		Handler workHandler = new Handler();
		Handler timerHandler = new Handler();

		/**
		 * Cancelling and setting again restarts the five-minute period from the moment of each
		 * call.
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

			// refresh every five minutes
			alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP
					,SystemClock.elapsedRealtime()+300000L
					,300000L, alarmIntent);
		}

		public static void cancelAlarm(Context context) {
			// FLAG_NO_CREATE gives null when no matching PendingIntent exists, so nothing is
			// cancelled then.
			if (alarmIntent == null) {
				alarmIntent = PendingIntent.getService(context, 0, new Intent(
						context, UpdateService.class), PendingIntent.FLAG_NO_CREATE);
			}
			if (alarmIntent != null) {
				AlarmManager alarmManager = (AlarmManager) context
						.getSystemService(Context.ALARM_SERVICE);
				alarmManager.cancel(alarmIntent);
				alarmIntent = null;
			}
			Log.e("ValneRia", "Disable");
		}

		
		/**
		 * Posts to timerHandler, which is bound to the thread that created the service. The toast
		 * and sound therefore run there even when this is called from a worker thread.
		 */
		public void showReminder() 
		{		
    	timerHandler.post(new Runnable()
    	{
    	public void run()
    	{   		
			Toast.makeText(context, context.getResources().getString(R.string.widget_reminder), Toast.LENGTH_LONG).show();	
	      	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);  
	      	// The ringtone URI comes from the keyRing setting and is passed to AppUtils.playSound
	      	// with -1.
	      	String uriString = String.valueOf(pref.getString("keyRing", String.valueOf(""))); 	
	      	AppUtils.playSound(context,-1, Uri.parse(uriString));
	    }   	
    	});
		}
		
		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}

		@Override
		public void onCreate() {
			super.onCreate();

			// No layout is chosen here; the skin is read again on every start.
			prefs = PreferenceManager.getDefaultSharedPreferences(this);

			language = prefs.getString("keyLang", "zh");
			AppUtils.setLanguage(this, language);
			context = this;
			
			component = new ComponentName(this, widget3.class);
			manager = AppWidgetManager.getInstance(this);			
		}

		@Override
		public void onStart(Intent intent, int startId) {
			prefs = PreferenceManager.getDefaultSharedPreferences(this);
			// The default here is "", so a missing or unknown skin falls through to the plain
			// widgetview3 layout.
			skin = prefs.getString("keyWSkin", "");
			language = prefs.getString("keyLang", "zh");
			AppUtils.setLanguage(context, language);
			if (skin == null) 
				skin = "blue";
			// The checks compare against distinct values, so at most one of them replaces the
			// default layout.
			views = new RemoteViews(getPackageName(), R.layout.widgetview3);
			if (skin.equalsIgnoreCase("pink")) 
				views = new RemoteViews(getPackageName(), R.layout.widgetview3_pink);
			if (skin.equalsIgnoreCase("yellow")) 
				views = new RemoteViews(getPackageName(), R.layout.widgetview3_yellow);
			if (skin.equalsIgnoreCase("comp")) 
				views = new RemoteViews(getPackageName(), R.layout.widgetview3_comp);
			// The thread works on this start's own views, so an overlapping start cannot add to them.
			final RemoteViews views = this.views;
			new Thread() {
				public void run() {
					// The three intents name different classes, so they stay distinct
					// PendingIntents despite sharing request code 0.
					Intent intent1 = new Intent(context, MainMenu.class);
					PendingIntent pending1 = PendingIntent.getActivity(context, 0, intent1, 0);
					views.setOnClickPendingIntent(R.id.widget_btn1, pending1);
					
					Intent intent2 = new Intent(context, OutView.class);
					PendingIntent pending2 = PendingIntent.getActivity(context, 0, intent2, 0);
					views.setOnClickPendingIntent(R.id.widget_btn2, pending2);
					
					Intent intent3 = new Intent(context, RecView.class);
					PendingIntent pending3 = PendingIntent.getActivity(context, 0, intent3, 0);
					views.setOnClickPendingIntent(R.id.widget_btn3, pending3);
					
					// getTime is absolute milliseconds, so the GMT zone does not change time1.
					Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
					java.util.Date currentLocalTime = cal.getTime();
					long time1 = currentLocalTime.getTime();			
					prefs = PreferenceManager.getDefaultSharedPreferences(context);	      	
					Long lastTrack = prefs.getLong("keyLastTrack", 0);
				    Long lastAlert = prefs.getLong("keyLastAlert", 0);
				    // without an earlier alert, count from the last record
				    Long alertBase = lastTrack;
				    if(lastAlert != 0)
					 alertBase = lastAlert;
				    // The hour limit is stored as a string. A non-numeric value makes parseInt
				    // throw, which ends this thread before the update is pushed.
				    int hour = Integer.parseInt(prefs.getString("keyAlertHour", "24"));

					Long secsSinceTrack = DateUtils.secondsBetween(currentLocalTime.getTime(), lastTrack);
					// The difference is treated as seconds. For example, 93784 gives 93784/86400 =
					// 1 day, 93784/3600 = 26 % 24 = 2 hours and 93784/60 = 1563 % 60 = 3 minutes.
					views.setTextViewText(R.id.widget_textview, context.getResources().getString(R.string.widget_time1)+" "+(secsSinceTrack / 60 / 60 / 24)+" "+context.getResources().getString(R.string.widget_time2)+" "+(secsSinceTrack / 60 / 60 % 24)+" "+context.getResources().getString(R.string.widget_time3)+" "+(secsSinceTrack / 60 % 60)+" "+context.getResources().getString(R.string.widget_time4));
					
					Log.e("ValneRia","Timer:" + new Date(time1) + " " + new Time(time1));
				    
					Long secsSinceAlert = DateUtils.secondsBetween(currentLocalTime.getTime(), alertBase);
				    // A reminder needs the setting on, hours since the last record at or above the
				    // limit, and at least 60 seconds since alertBase. With the limit at 24, the
				    // record must be 86400 seconds old. After that, every service run more than a
				    // minute after the previous alert alerts again.
				    if (prefs.getBoolean("keyNotify", false) && (secsSinceTrack / 60 / 60 >= hour) && secsSinceAlert / 60>=1) {
				        SharedPreferences.Editor editor = prefs.edit();
						// The alert time is stored before the reminder, so the next run measures
						// from now.
						editor.putLong("keyLastAlert", time1);
						editor.commit();
						
						new Thread(new Runnable()
						{
							public void run()
							{
								showReminder();
							}
						}).start();						
						Log.e("ValneRia","Timer Alert:" + new Date(time1) + " " + new Time(time1));
				    }
					// Pushing by component sends the same views to every instance of this
					// provider.
					manager.updateAppWidget(component, views);
				}
			}.start();
		}
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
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
		// Only schedules the alarm; the layout and buttons are set in onUpdate.
		UpdateService.setAlarm(context);
		Log.e("ValneRia", "Enable Service");

		super.onEnabled(context);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		
		AppUtils.setLanguage(context, AppUtils.language);
		
		super.onUpdate(context, appWidgetManager, appWidgetIds);

		UpdateService.setAlarm(context);
		context.startService(new Intent(context, UpdateService.class));

		int count = appWidgetIds.length;
		
		prefs = PreferenceManager.getDefaultSharedPreferences(context);

		// keyLang is applied after AppUtils.language, so the stored preference wins for this call.
		skin = prefs.getString("keyWSkin", "blue");
		language = prefs.getString("keyLang", "zh");
		this.context = context;
		AppUtils.setLanguage(context, language);
		if (skin == null) 
			skin = "blue";
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		java.util.Date currentLocalTime = cal.getTime();
		long time1 = currentLocalTime.getTime();
		Date date = new Date(time1);
		Log.e("ValneRia", "Timer Start:" + date + " " + new Time(date.getTime()));

		// No elapsed-time text is set here; that comes from the service run started above.
		for (int i = 0; i < count; i++) {
			int appWidgetId = appWidgetIds[i];

			views = new RemoteViews(context.getPackageName(), R.layout.widgetview3);
			if (skin.equalsIgnoreCase("pink")) 
				views = new RemoteViews(context.getPackageName(), R.layout.widgetview3_pink);
			if (skin.equalsIgnoreCase("yellow")) 
				views = new RemoteViews(context.getPackageName(), R.layout.widgetview3_yellow);
			if (skin.equalsIgnoreCase("comp")) 
				views = new RemoteViews(context.getPackageName(), R.layout.widgetview3_comp);
			
			Intent intent1 = new Intent(context, MainMenu.class);
			PendingIntent pending1 = PendingIntent.getActivity(context, 0, intent1, 0);
			views.setOnClickPendingIntent(R.id.widget_btn1, pending1);
			
			Intent intent2 = new Intent(context, OutView.class);
			PendingIntent pending2 = PendingIntent.getActivity(context, 0, intent2, 0);
			views.setOnClickPendingIntent(R.id.widget_btn2, pending2);
			
			Intent intent3 = new Intent(context, RecView.class);
			PendingIntent pending3 = PendingIntent.getActivity(context, 0, intent3, 0);
			views.setOnClickPendingIntent(R.id.widget_btn3, pending3);
			
			appWidgetManager.updateAppWidget(appWidgetId, views);
		}
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

}
