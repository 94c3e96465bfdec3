/*
 * Every alarm delivery starts the service, and onStartCommand runs the check on a new thread. When
 * a reminder is due it stores keyLastAlert and posts the toast and sound to the main thread, then
 * stops this start. setAlarm and cancelAlarm build the same PendingIntent, so cancelAlarm removes
 * what setAlarm scheduled.
 */
package valneria.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.lib.cwmoneyex.R;
import com.lib.valneria.AppUtils;

import java.util.Date;

import valneria.backup.DbHelper;
import valneria.lib.DateUtils;
import valneria.lib.Prefs;

/**
 * The "nothing recorded for a while" reminder. setAlarm starts this service every hour; each run
 * reminds (the toast and keyRing sound of the widgets' reminder) when keyNotify is on, nothing
 * was recorded for keyAlertHour hours and no reminder came in that time either.
 */
public class RemindService extends Service {

    private static final long HOUR = 60 * 60 * 1000L;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // Created on the thread that calls onStartCommand, the main thread, so the toast in remind
        // runs there.
        final Handler handler = new Handler();
        // The preference reads and the database query stay off the main thread.
        new Thread(new Runnable() {
            public void run() {
                long now = System.currentTimeMillis();
                if (isReminderDue(RemindService.this, now)) {
                    // Stored before reminding, so the hourly runs that follow return false until
                    // another keyAlertHour hours have passed.
                    Prefs.putLong(RemindService.this, "keyLastAlert", now);
                    handler.post(new Runnable() {
                        public void run() {
                            remind();
                        }
                    });
                }
                // stopSelf with this startId stops the service only if no newer start arrived
                // meanwhile.
                stopSelf(startId);
            }
        }).start();
        // A killed service is not restarted; the next alarm starts it again.
        return START_NOT_STICKY;
    }

    public void setAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The first run is one hour from now and then about hourly; the system may shift inexact
        // alarms, and RTC_WAKEUP wakes the device for them.
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + HOUR, AlarmManager.INTERVAL_HOUR, alarmIntent(context));
    }

    public void cancelAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(alarmIntent(context));
    }

    private static PendingIntent alarmIntent(Context context) {
        // Request code 0 and the same explicit intent make each call return a matching
        // PendingIntent, which cancel relies on.
        return PendingIntent.getService(context, 0, new Intent(context, RemindService.class), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * The last recording is the later of keyLastTrack (set when a record is saved) and the newest
     * rec_table creation time (records the e-invoice sync adds do not set keyLastTrack).
     */
    static boolean isReminderDue(Context context, long now) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (!prefs.getBoolean("keyNotify", false)) {
            return false;
        }
        // The preference is stored as a string of hours; the default "24" gives 86,400,000 ms.
        long alertMillis = Integer.parseInt(prefs.getString("keyAlertHour", "24")) * HOUR;
        long lastRecord = Math.max(prefs.getLong("keyLastTrack", 0), lastCreateTime(context));
        long lastAlert = prefs.getLong("keyLastAlert", 0);
        // Both gaps must reach the limit: with 24 hours, a last record 30 h ago and a reminder 10
        // h ago yield false. With no record and no reminder yet, both values are 0, so the check
        // passes.
        return now - lastRecord >= alertMillis && now - lastAlert >= alertMillis;
    }

    private static long lastCreateTime(Context context) {
        DbHelper dbHelper = new DbHelper(context);
        try {
            Cursor cursor = dbHelper.getDatabase().rawQuery("select max(i_create) from rec_table", null);
            // max() over an empty table still returns one row holding null, which yields a time of
            // 0.
            String created = cursor.moveToFirst() ? cursor.getString(0) : null;
            cursor.close();
            // A null result from parseDate also counts as time 0.
            Date date = created == null ? null : DateUtils.parseDate(created, "yyyy/MM/dd HH:mm:ss");
            return date == null ? 0 : date.getTime();
        } finally {
            dbHelper.close();
        }
    }

    private void remind() {
        Toast.makeText(this, getResources().getString(R.string.widget_reminder), Toast.LENGTH_LONG).show();
        AppUtils.playSound(this, -1, Uri.parse(Prefs.getString(this, "keyRing", "")));
    }
}
