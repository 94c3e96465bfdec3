/*
 * Checks when RemindService finds a reminder due and that it schedules and cancels its alarm.
 * Before each test, reminders are switched on with a five-hour limit and keyLastTrack six hours
 * back, so by default a reminder is due at now. Either a record dated today in rec_table or an
 * alert sent within the five hours makes it not due.
 */
package valneria.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import valneria.backup.DbHelper;
import valneria.lib.DateUtils;

@RunWith(RobolectricTestRunner.class)
public class RemindServiceTest {

    private static final long HOUR = 60 * 60 * 1000L;
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * A single now, fixed per test instance, keeps the stored times and the checks consistent with
     * each other.
     */
    private final long now = System.currentTimeMillis();

    @Before
    public void notifyAfterFiveHours() {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("keyNotify", true).putString("keyAlertHour", "5")
                .putLong("keyLastTrack", now - 6 * HOUR).commit();
    }

    @Test
    public void remindsOnlyWhenNothingWasRecordedForTheSetHours() {
        assertTrue(RemindService.isReminderDue(context, now));
        // a record in rec_table (e.g. from the e-invoice sync) counts as recording
        DbHelper dbHelper = new DbHelper(context);
        // The row is inserted through plain SQL, so keyLastTrack stays six hours back and only the
        // table content can make the reminder not due.
        dbHelper.getDatabase().execSQL("insert into rec_table (i_money, i_date, i_create) values (?,?,?)",
                new Object[] { "10", DateUtils.formatToday(0), DateUtils.formatToday(1) });
        dbHelper.close();
        assertFalse(RemindService.isReminderDue(context, now));
    }

    @Test
    public void doesNotRemindAgainWithinTheSetHours() {
        // An alert one hour back falls within the five hours, so no new reminder is due.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("keyLastAlert", now - HOUR).commit();
        assertFalse(RemindService.isReminderDue(context, now));
    }

    @Test
    public void setAlarmSchedulesTheCheckAndCancelAlarmDropsIt() {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Each call uses a fresh service object, so the cancel has to find the alarm through the
        // system alarm service rather than through any field of the object.
        new RemindService().setAlarm(context);
        assertEquals(1, shadowOf(alarmManager).getScheduledAlarms().size());
        new RemindService().cancelAlarm(context);
        assertEquals(0, shadowOf(alarmManager).getScheduledAlarms().size());
    }
}
