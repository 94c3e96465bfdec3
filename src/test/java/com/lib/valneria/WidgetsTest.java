/*
 * Tests the home-screen widget providers widget, widget2 and widget3, their UpdateService classes
 * and the WidgetView configuration activity on Robolectric's app widget manager and alarm manager
 * shadows. Helpers click a widget button and read the activity it started, wait for an update
 * service and read the RemoteViews it last pushed, and inflate those views for checking. The tests
 * cover button targets, elapsed-time text, skin layouts, the balance widget's account and colour,
 * and how alarms are kept or cancelled as widgets are added, deleted, disabled, or lose their
 * static state.
 */
package com.lib.valneria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.Spinner;
import android.widget.TextView;

import com.lib.cwmoneyex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.TimeZone;

import valneria.backup.DbHelper;
import valneria.viewcontroller.OutView;
import valneria.viewcontroller.RecView;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    /**
     * JUnit builds a new instance for each test, so these are fresh per test.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));

    /**
     * performClick fires the widget's pending intent; getNextStartedActivity pops that intent from
     * the queue, so each call reads only the latest launch.
     */
    private String clicked(View widget, int button) {
        widget.findViewById(button).performClick();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * The widget the update service last pushed (it updates by provider, which the host shadow does
     * not record).
     */
    private RemoteViews pushedBy(Object service) throws Exception {
        // getDeclaredField finds only a field declared on the service's own class, not one it
        // inherits.
        java.lang.reflect.Field views = service.getClass().getDeclaredField("views");
        views.setAccessible(true);
        // Always waits the full 40 × 50 ms = 2 seconds rather than polling, then returns whatever
        // the field holds at that point.
        for (int wait = 0; wait < 40; wait++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        return (RemoteViews) views.get(service);
    }

    private View shown(RemoteViews views) {
        // apply inflates the RemoteViews into real views, with a FrameLayout as parent for layout
        // parameters.
        return views.apply(context, new FrameLayout(context));
    }

    @Test
    public void theShortcutWidgetsOpenTheScreensAndTellTheTimeSinceTheLastEntry() throws Exception {
        // Reminder on and the last entry 30 hours ago, which feeds the elapsed-time text and the
        // reminder toast below.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("keyNotify", true)
                .putLong("keyLastTrack", System.currentTimeMillis() - 30 * 3600000L).commit();

        // createWidgets adds one widget of this provider and returns its id; getViewFor gives the
        // view the provider set for it.
        View first = widgets.getViewFor(widgets.createWidgets(widget.class, R.layout.widgetview, 1)[0]);
        assertEquals(MainMenu.class.getName(), clicked(first, R.id.widget_btn1));
        assertEquals(OutView.class.getName(), clicked(first, R.id.widget_btn2));
        assertEquals(RecView.class.getName(), clicked(first, R.id.widget_btn3));
        // The service's onStart is called directly to run one update.
        widget.UpdateService service = Robolectric.buildService(widget.UpdateService.class).create().get();
        service.onStart(new Intent(), 1);
        View updated = shown(pushedBy(service));
        // 30 hours is 1 day and 6 hours, so the text must contain " 1 ", the widget_time2 text,
        // and then " 6 ".
        assertTrue(((TextView) updated.findViewById(R.id.widget_textview)).getText().toString()
                .contains(" 1 " + context.getString(R.string.widget_time2) + " 6 "));
        // 30 hours is past the 24-hour reminder
        assertEquals(context.getString(R.string.widget_reminder), ShadowToast.getTextOfLatestToast());

        // This widget has two shortcut buttons.
        View third = widgets.getViewFor(widgets.createWidgets(widget3.class, R.layout.widgetview3, 1)[0]);
        assertEquals(MainMenu.class.getName(), clicked(third, R.id.widget_btn1));
        assertEquals(OutView.class.getName(), clicked(third, R.id.widget_btn2));
        widget3.UpdateService service3 = Robolectric.buildService(widget3.UpdateService.class).create().get();
        service3.onStart(new Intent(), 1);
        // The views the update service pushes keep the same shortcut to MainMenu.
        assertEquals(MainMenu.class.getName(), clicked(shown(pushedBy(service3)), R.id.widget_btn1));
    }

    @Test
    public void removingOneWidgetKeepsTheOthersUpdatingInTheSkinChosenSince() throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        widget.UpdateService service = Robolectric.buildService(widget.UpdateService.class).create().get();
        widget3.UpdateService service3 = Robolectric.buildService(widget3.UpdateService.class).create().get();
        // The skin is set after both services are created but before they update, so each update
        // reads it and pushes its pink layout.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("keyWSkin", "pink").commit();
        service.onStart(new Intent(), 1);
        assertEquals(R.layout.widgetview_pink, pushedBy(service).getLayoutId());
        service3.onStart(new Intent(), 1);
        assertEquals(R.layout.widgetview3_pink, pushedBy(service3).getLayoutId());

        // Two widgets of one provider; deleting one must leave its alarm in place.
        int[] ids = widgets.createWidgets(widget.class, R.layout.widgetview, 2);
        new widget().onDeleted(context, new int[] {ids[0]});
        assertEquals(1, alarms.getScheduledAlarms().size());
        new widget().onDeleted(context, new int[] {ids[1]});
        new widget().onDisabled(context);
        // Deleting the last one and disabling the provider removes the alarm.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        ids = widgets.createWidgets(widget3.class, R.layout.widgetview3, 2);
        new widget3().onDeleted(context, new int[] {ids[0]});
        // widget3 likewise keeps one alarm while one of its two widgets remains.
        assertEquals(1, alarms.getScheduledAlarms().size());
        ids = widgets.createWidgets(widget2.class, R.layout.widgetview2, 2);
        new widget2().onDeleted(context, new int[] {ids[0]});
        // widget2 adds its own alarm, so widget3's and widget2's make 2.
        assertEquals(2, alarms.getScheduledAlarms().size());
        new widget2().onDeleted(context, new int[] {ids[1]});
        new widget2().onDisabled(context);
        // Disabling widget2 removes only its alarm, leaving widget3's.
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    @Test
    public void theBalanceWidgetShowsTheAccountItsConfigurationChose() {
        // Bank is expected to be row 2, after the seeded account in row 1, which is why row 2's
        // balance is set.
        DbHelper db = new DbHelper(context);
        db.insertAccount("Bank", "1", "", "m2");
        db.updateColumn("acc_table", 2, "accMoney", "1234.5");
        db.close();
        int id = widgets.createWidgets(widget2.class, R.layout.widgetview2, 1)[0];

        Intent configure = new Intent(context, WidgetView.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        WidgetView screen = Robolectric.buildActivity(WidgetView.class, configure).setup().get();
        Spinner accounts = screen.findViewById(R.id.widgetset_acc);
        // The account is chosen by matching the spinner's label text.
        for (int i = 0; i < accounts.getAdapter().getCount(); i++) {
            if ("Bank".equals(accounts.getAdapter().getItem(i))) {
                accounts.setSelection(i);
            }
        }
        screen.findViewById(R.id.radioRed).performClick();
        // Clicking toggles the checkbox; the assertions below expect the time view hidden but
        // still filled in.
        screen.findViewById(R.id.chkDisplayTime).performClick();
        // The date is the local one, here in a zone whose date differs from Greenwich's now.
        TimeZone zone = TimeZone.getDefault();
        // Picks a zone whose date differs from GMT's: at 08:00 GMT, Etc/GMT+12 (UTC−12) is 20:00
        // the previous day; at 15:00 GMT, Etc/GMT-14 (UTC+14) is 05:00 the next day.
        TimeZone.setDefault(TimeZone.getTimeZone(Calendar.getInstance(TimeZone.getTimeZone("GMT"))
                .get(Calendar.HOUR_OF_DAY) < 12 ? "Etc/GMT+12" : "Etc/GMT-14"));
        // The expected date is captured under the shifted zone, before saving.
        Calendar local = Calendar.getInstance();
        try {
            screen.findViewById(R.id.widgetset_save).performClick();
        } finally {
            // The default zone is restored even if the click throws, so later tests run in the
            // usual zone.
            TimeZone.setDefault(zone);
        }
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(id, shadowOf(screen).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));

        View shown = widgets.getViewFor(id);
        TextView money = shown.findViewById(R.id.widget_money);
        assertEquals("Bank", ((TextView) shown.findViewById(R.id.widget_account)).getText().toString());
        // 1234.5 is shown with a grouping separator as "1,234.5".
        assertEquals("1,234.5", money.getText().toString());
        // An opaque red, the colour the red choice gives the amount.
        assertEquals(0xFFFF6060, money.getCurrentTextColor());
        assertEquals(View.INVISIBLE, shown.findViewById(R.id.widget_time).getVisibility());
        // The date is year/month/day without zero padding, followed by a space.
        assertTrue(((TextView) shown.findViewById(R.id.widget_time)).getText().toString().startsWith(local.get(Calendar.YEAR)
                + "/" + (local.get(Calendar.MONTH) + 1) + "/" + local.get(Calendar.DAY_OF_MONTH) + " "));

        // opened without a widget id, it cancels
        WidgetView stray = Robolectric.buildActivity(WidgetView.class).setup().get();
        // Without a widget id, the screen finishes at once with RESULT_CANCELED.
        assertTrue(stray.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(stray).getResultCode());
    }

    @Test
    public void savingTheBalanceWidgetWithNoAccountsLeavesItWithoutOne() {
        DbHelper db = new DbHelper(context);
        // Deleting row 1 leaves no accounts.
        db.deleteRow("acc_table", 1);
        db.close();
        int id = widgets.createWidgets(widget2.class, R.layout.widgetview2, 1)[0];
        Intent configure = new Intent(context, WidgetView.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        WidgetView screen = Robolectric.buildActivity(WidgetView.class, configure).setup().get();
        screen.findViewById(R.id.widgetset_save).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // getInt defaults to 0 here, so reading -1 shows the save stored -1 for "no account".
        assertEquals(-1, PreferenceManager.getDefaultSharedPreferences(context).getInt("ValneRia_Account_" + id, 0));
    }

    @Test
    public void theBalanceWidgetKeepsItsAccountThroughAnUpdate() {
        int id = widgets.createWidgets(widget2.class, R.layout.widgetview2, 1)[0];
        // The account preference is written before onUpdate so the update reads it.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("ValneRia_Account_" + id, 1).commit();
        widgets.getAppWidgetProviderFor(id).onUpdate(context, AppWidgetManager.getInstance(context), new int[] {id});
        // Rebuilding the view re-applies the last pushed RemoteViews, so the account name must be
        // in what onUpdate pushed.
        widgets.reconstructWidgetViewAsIfPhoneWasRotated(id);
        assertEquals(context.getString(R.string.seed_account),
                ((TextView) widgets.getViewFor(id).findViewById(R.id.widget_account)).getText().toString());
    }

    @Test
    public void removingTheLastWidgetAfterAProcessRestartEndsItsAlarm() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        new widget().onEnabled(context);
        new widget2().onEnabled(context);
        new widget3().onEnabled(context);
        // Each provider's onEnabled schedules one alarm, three in all.
        assertEquals(3, alarms.getScheduledAlarms().size());
        // a new process starts with the static fields unset
        widget.UpdateService.alarmIntent = null;
        widget2.UpdateService.alarmIntent = null;
        widget3.UpdateService.alarmIntent = null;
        // With the static fields cleared, this passes only if onDisabled cancels the alarm without
        // the stored PendingIntent.
        new widget().onDisabled(context);
        new widget2().onDisabled(context);
        new widget3().onDisabled(context);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
