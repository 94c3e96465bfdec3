/*
 * Home-screen widget with three shortcut buttons and a line of text showing the time elapsed since
 * a tracked timestamp, kept current by a nested service. Enabling the widget schedules an inexact
 * repeating alarm that starts UpdateService about every five minutes. onUpdate also reschedules
 * that alarm, starts the service and pushes views with only the buttons wired to each instance. On
 * each start the service builds views on a background thread, computes days, hours and minutes
 * since keyLastTrack, may post a reminder toast and sound, and updates all instances at once.
 * Scheduling and cancelling share the static alarmIntent.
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

public class widget extends AppWidgetProvider {
	private String skin = "blue";
	private String language = "zh";
	
	Handler handler = new Handler();
	/**
	 * Static, so every provider instance shares it; onUpdate rebuilds it for each widget id before
	 * pushing it.
	 */
	private static RemoteViews views;
	private SharedPreferences prefs;
	private Context context;
	
	
	@Override	
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
		
	}

	/**
	 * The last instance is removed: the service stops and its alarm is cancelled.
	 */
	@Override
	public void onDisabled(Context context) {
		context.stopService(new Intent(context, UpdateService.class));
		UpdateService.cancelUpdates(context);	
		super.onDisabled(context);
	}

	@Override
	public void onEnabled(Context context) {
		UpdateService.scheduleUpdates(context);
		Log.e("ValneRia", "Enable Service");
		
		super.onEnabled(context);
	}
	
	
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		// The argument is read before setLanguage reloads preferences, so this call applies the
		// in-memory language. The later call applies the stored keyLang, with zh as the default.
		AppUtils.setLanguage(context, AppUtils.language);
	
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		// The loop below never sets the elapsed-time text; starting the service now fills it
		// without waiting for the first alarm.
		UpdateService.scheduleUpdates(context);
		context.startService(new Intent(context, UpdateService.class));
		
		final int N = appWidgetIds.length;
		
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		skin = prefs.getString("keyWSkin","blue");	
		language = prefs.getString("keyLang", "zh");	
		
		this.context = context;
		AppUtils.setLanguage(context, language);
		if(skin==null)
			skin="blue";		
		
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));		
	    long currentTimeMillis = cal.getTime().getTime();
	    
	    Log.e("ValneRia", "Timer Start:"+new Date(currentTimeMillis)+" " + new Time(currentTimeMillis));
		
		// Perform this loop procedure for each App Widget that belongs to this provider
		for (int i = 0; i < N; i++) {
			int appWidgetId = appWidgetIds[i];
					    
			// The default layout covers blue and any unrecognised skin; because equalsIgnoreCase
			// is used, "PINK" also matches.
			views = new RemoteViews(context.getPackageName(), R.layout.widgetview);
			
			if(skin.equalsIgnoreCase("pink"))
				views = new RemoteViews(context.getPackageName(), R.layout.widgetview_pink);
			
			if(skin.equalsIgnoreCase("yellow"))
				views = new RemoteViews(context.getPackageName(), R.layout.widgetview_yellow);
			
			if(skin.equalsIgnoreCase("comp"))
				views = new RemoteViews(context.getPackageName(), R.layout.widgetview_comp);
			
			Intent intent = new Intent(context, MainMenu.class);
			
			// All three PendingIntents use request code 0 but stay distinct, because their intents
			// name different activities.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
					
			// Attach an on-click listener to the button
			views.setOnClickPendingIntent(R.id.widget_btn1, pendingIntent);
			
			Intent intent2 = new Intent(context, OutView.class);
			
			PendingIntent pendingIntent2 = PendingIntent.getActivity(context, 0, intent2, 0);
				
			// Attach an on-click listener to the button
			views.setOnClickPendingIntent(R.id.widget_btn2, pendingIntent2);	
			
			Intent intent3 = new Intent(context, RecView.class);
			
			PendingIntent pendingIntent3 = PendingIntent.getActivity(context, 0, intent3, 0);
				
			// Attach an on-click listener to the button
			views.setOnClickPendingIntent(R.id.widget_btn3, pendingIntent3);
			
			// Tell the AppWidgetManager to perform an update on the current app widget
			appWidgetManager.updateAppWidget(appWidgetId, views);
		} 
		
		
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}
	
	/**
	 * Rebuilds the widget on every start and may fire a reminder. onCreate must run before onStart
	 * because it sets context and widgetManager; onStart picks the skin's layout.
	 */
	public static final class UpdateService extends Service{
		
		Handler handler = new Handler();
		Handler toastHandler = new Handler();
		
		private ComponentName widgetName;
		private AppWidgetManager widgetManager;
		
		private String skin = "blue";
		private String language = "zh";
		
		private RemoteViews views;
		private SharedPreferences prefs;
		
		private Context context;
		
		
		/**
		 * A started-only service; returning null refuses any binding.
		 */
		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}
		
		@Override
		public void onCreate() {
			// Sets context, widgetName and widgetManager, which the worker thread from onStart
			// depends on. Android runs onCreate before the first onStart.
			super.onCreate();
			
			prefs = PreferenceManager.getDefaultSharedPreferences(this);
			language = prefs.getString("keyLang", "zh");	
			AppUtils.setLanguage(this, language);
			
			context = this;
			
			widgetName = new ComponentName(this, widget.class);
			widgetManager = AppWidgetManager.getInstance(this);
		}
		
		public static PendingIntent alarmIntent= null ;
		
		
		/**
		 * Cancels the alarm from any earlier call and creates the PendingIntent only once. It then
		 * sets an inexact wake-up alarm first due about 300000 ms (1000*60*5) from now and
		 * repeating at that interval.
		 */
		public static void scheduleUpdates(Context context){
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
			if(alarmIntent!=null){
				alarmManager.cancel(alarmIntent);
			}			
			if(alarmIntent==null)
				alarmIntent = PendingIntent.getService(context, 0, new Intent(context, UpdateService.class), PendingIntent.FLAG_UPDATE_CURRENT);
			
			alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()+1000*60*5, 1000*60*5, alarmIntent);

		}
		/**
		 * alarmIntent is static and is lost when the process ends. FLAG_NO_CREATE finds an
		 * existing matching PendingIntent without creating one, and a null result means there is
		 * no alarm to cancel.
		 */
		public static void cancelUpdates(Context context){
			
			if(alarmIntent==null)
				alarmIntent = PendingIntent.getService(context, 0, new Intent(context, UpdateService.class), PendingIntent.FLAG_NO_CREATE);
			if(alarmIntent!=null){
				AlarmManager alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
				alarmManager.cancel(alarmIntent);
				alarmIntent = null;
			}
			Log.e("ValneRia", "Disable");
		}
		  /**
		   * Shows the reminder toast and plays the ringtone chosen in the preferences.
		   */
		  public void sendRingReminder() {
		    // Posted to toastHandler because this method is called from a background thread, and
		    // Toast needs a thread with a looper.
		    toastHandler.post(new Runnable(){

		    @Override
		    public void run() {
		    	Toast.makeText(context, getResources().getString(R.string.widget_reminder) , Toast.LENGTH_LONG).show();
				//Get ringtone from preference
		    	SharedPreferences pf = PreferenceManager.getDefaultSharedPreferences(context);
		        String uri = String.valueOf(pf.getString("keyRing", ""));     
		        // Passing -1 selects playSound's Uri branch, which plays the ringtone stored under
		        // keyRing.
		        AppUtils.playSound(context, -1, Uri.parse(uri));
		    	}
		    });
		    
		  }		  

		@Override
		public void onStart(Intent intent, int startId) {
			
			prefs = PreferenceManager.getDefaultSharedPreferences(this);
			// Unlike the provider, this defaults to an empty skin, which still maps to the default
			// layout.
			skin = prefs.getString("keyWSkin","");	
			language = prefs.getString("keyLang", "zh");	
			AppUtils.setLanguage(context, language);
			
			if(skin==null)
				skin="blue";	
			
			views = new RemoteViews(getPackageName(), R.layout.widgetview);
			
			if(skin.equalsIgnoreCase("pink"))
				views = new RemoteViews(getPackageName(), R.layout.widgetview_pink);
			
			if(skin.equalsIgnoreCase("yellow"))
				views = new RemoteViews(getPackageName(), R.layout.widgetview_yellow);
			
			if(skin.equalsIgnoreCase("comp"))
				views = new RemoteViews(getPackageName(), R.layout.widgetview_comp);
			
			// Runs off the calling thread on this start's own views, so an overlapping start cannot
			// add to them, and ends by pushing them to every instance.
			final RemoteViews views = this.views;
			new Thread(){					
                @Override					
                public void run() {
                	
					Intent intent = new Intent(context, MainMenu.class);					
					PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);							
					// Attach an on-click listener to the button					
					views.setOnClickPendingIntent(R.id.widget_btn1, pendingIntent);	
					
					Intent intent2 = new Intent(context, OutView.class);					
					PendingIntent pendingIntent2 = PendingIntent.getActivity(context, 0, intent2, 0);
					// Attach an on-click listener to the button					
					views.setOnClickPendingIntent(R.id.widget_btn2, pendingIntent2);
					
					Intent intent3 = new Intent(context, RecView.class);					
					PendingIntent pendingIntent3 = PendingIntent.getActivity(context, 0, intent3, 0);
					// Attach an on-click listener to the button					
					views.setOnClickPendingIntent(R.id.widget_btn3, pendingIntent3);
					
					java.util.Date curDateTime = Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTime();		
					long currentTimeMillis = curDateTime.getTime();
					
					prefs = PreferenceManager.getDefaultSharedPreferences(context);
					Long last = prefs.getLong("keyLastTrack", 0);

					Long lastAlert = prefs.getLong("keyLastAlert", 0);
					
					// Until the first reminder there is no keyLastAlert, so the one-minute gap is
					// measured from the last tracked time.
					if(lastAlert==0)
						lastAlert = last;
		
							// parseInt throws on a non-numeric keyAlertHour, which ends this
							// thread before the widget is updated.
							int alertHour = Integer.parseInt(prefs.getString("keyAlertHour", "24"));
							
							Long secs = DateUtils.secondsBetween(curDateTime.getTime(), last);
							
							// Splits secs into whole days, hours within the day and minutes within
							// the hour, so 93784 seconds shows 1 day, 2 hours and 3 minutes.
							views.setTextViewText(R.id.widget_textview, getResources().getString(R.string.widget_time1) + " " + ((secs/60/60/24)) + " " + getResources().getString(R.string.widget_time2) + " " + ((secs/60/60) %24) + " " + getResources().getString(R.string.widget_time3) + " " +  ((secs/60) %60) + " " + getResources().getString(R.string.widget_time4));
							
					      
					    	Log.e("ValneRia", "Timer:"+new Date(currentTimeMillis)+" " + new Time(currentTimeMillis)); 
					    	
					    	Long secsSinceAlert = DateUtils.secondsBetween(curDateTime.getTime(),  lastAlert);
							
							// A reminder needs keyNotify on, at least alertHour whole hours since
							// keyLastTrack and at least a minute since the last reminder. With
							// alertHour at 24, 90000 seconds is 25 hours, so a reminder fires.
							// keyLastAlert is committed before the reminder thread starts, so the
							// next run measures its gap from this moment.
							if ((prefs.getBoolean("keyNotify", false))&&secs/60/60>=alertHour&&secsSinceAlert/60>=1){
								SharedPreferences.Editor editor = prefs.edit();
						        editor.putLong("keyLastAlert", currentTimeMillis);
						        editor.commit();
								new Thread( new Runnable() {
									   public void run() {
										   sendRingReminder();
									   }
								    }).start();
								Log.e("ValneRia", "Timer Alert:"+new Date(currentTimeMillis)+" " + new Time(currentTimeMillis)); 
						    }
					    // Tell the AppWidgetManager to perform an update on the current app widget
					    widgetManager.updateAppWidget(widgetName, views);
                }
			}.start();
		}
		
	}
	
}
