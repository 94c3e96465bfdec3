/*
 * Runs one scenario on the home screen. Back from a later page returns to the first page with a
 * toast instead of finishing. The exit button asks for confirmation, and confirming finishes the
 * activity. With the reminder preference on, destroying it starts the widget update service and
 * the reminder service and leaves one alarm. The reminder service is then run by hand, and the
 * main looper is polled until its toast appears.
 */
package com.lib.valneria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;

import com.lib.cwmoneyex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import valneria.service.RemindService;

@RunWith(RobolectricTestRunner.class)
public class MainMenuExitTest {

    @Test
    public void backStaysAndExitAsksFirstThenLeavesTheReminderSetWhenItIsOn() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Preferences are written before the activity is built because MainMenu reads them during
        // setup; keyLastTrack is 30 × 3,600,000 = 108,000,000 ms in the past.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("keyLang", "en")
                .putInt("Pref_FirstUse", 1).putString("keyAlertVer", context.getString(R.string.app_ver))
                .putString("keyAutoBackup", "0").putBoolean("keyNotify", true)
                .putLong("keyLastTrack", System.currentTimeMillis() - 30 * 3600000L).commit();
        ActivityController<MainMenu> controller = Robolectric.buildActivity(MainMenu.class).setup();
        MainMenu home = controller.get();
        ViewPager pages = (ViewPager) home.findViewById(R.id.viewpager);
        pages.setCurrentItem(1);
        // A full press, down then up, is dispatched so the test holds whichever event the screen
        // acts on.
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(home.isFinishing());
        // Back moved the pager from page 1 to page 0 rather than closing.
        assertEquals(0, pages.getCurrentItem());
        assertEquals(context.getString(R.string.main_exit), ShadowToast.getTextOfLatestToast());

        home.findViewById(R.id.mBtnExit).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.main_exit2), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs work posted by the dialog click before isFinishing is
        // checked.
        ShadowLooper.idleMainLooper();
        assertTrue(home.isFinishing());
        // Destroying drives the lifecycle that starts the services; getNextStartedService returns
        // them in start order, widget update first, reminder second.
        controller.pause().stop().destroy();

        assertEquals(widget2.UpdateService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        Intent remind = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(RemindService.class.getName(), remind.getComponent().getClassName());
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Exactly one alarm is scheduled once the reminder is on.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());

        // the alarm's run: nothing recorded for 30 hours, more than the 24 set
        Robolectric.buildService(RemindService.class, remind).create().get().onStartCommand(remind, 0, 1);
        // Polls for up to 40 × 50 ms = 2 seconds because the toast shows up only after
        // onStartCommand has returned.
        for (int wait = 0; wait < 40 && !context.getString(R.string.widget_reminder)
                .equals(ShadowToast.getTextOfLatestToast()); wait++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // Fails if the reminder toast never arrived within the polling window.
        assertEquals(context.getString(R.string.widget_reminder), ShadowToast.getTextOfLatestToast());
    }
}
