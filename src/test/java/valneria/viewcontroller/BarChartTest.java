/*
 * Opens the bar chart screens the way the home screen does, then checks their totals, percentage
 * shares and navigation. yearChart stores preferences, taps the chart entry in MainMenu's grid and
 * returns the intent it starts. Each BarChart is built from such an intent. Taps, switches and the
 * add button start further activities, and next retrieves their intents. text and amount build a
 * row view for a list position and read one TextView from it, so rows off screen can be checked
 * too.
 */
package valneria.viewcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.lib.cwmoneyex.R;
import com.lib.valneria.MainMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;

import valneria.backup.DbHelper;
import valneria.lib.DateUtils;

@RunWith(RobolectricTestRunner.class)
public class BarChartTest {

    /**
     * getView with a null convertView inflates a fresh row for position.
     */
    private static String text(Activity chart, int position, int id) {
        ListView list = chart.findViewById(R.id.barchartlist);
        View view = list.getAdapter().getView(position, null, list);
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String amount(Activity chart, int position) {
        return text(chart, position, R.id.barchartOut);
    }

    /**
     * Returns the most recent startActivity intent and takes it off the shadow's queue.
     */
    private static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    private final Context context = RuntimeEnvironment.getApplication();

    /** The year chart as the home screen's chart menu opens it. */
    private Intent yearChart() {
        // The English locale matches the "Total" wording asserted below. All these values are
        // committed before MainMenu starts, so it reads them during setup.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("keyLang", "en")
                .putInt("Pref_FirstUse", 1).putString("keyAlertVer", context.getString(R.string.app_ver))
                .putString("keyAutoBackup", "0").commit();
        MainMenu home = Robolectric.buildActivity(MainMenu.class).setup().get();
        ((GridView) home.findViewById(R.id.myGrid)).performItemClick(null, 3, 3);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        return next(home);
    }

    @Test
    public void theYearChartSwitchesExpenseIncomeAndNetAndOpensTheMonthAndTheDay() {
        DbHelper db = new DbHelper(context);
        String today = DateUtils.formatToday(0);
        String now = DateUtils.formatToday(1);
        // 40 of type 1 and 50 of type 2 fall in today's month. The expense, income and net charts
        // therefore show 40, 50 and 50 - 40 = 10.
        db.addRecord("40", today, "1", "1", "1", "", "1", now, "1", "", "", "", "", "0", "1", "");
        db.addRecord("50", today, "1", "1", "1", "", "1", now, "2", "", "", "", "", "0", "1", "");
        // a transfer, left out while keyTrans is on (the default)
        db.addRecord("700", today, "1", "1", "1", "", "1", now, "1", "", "", "", "", "1", "1", "");
        db.close();
        Intent year = yearChart();
        // Calendar.MONTH is zero-based, which matches the row index in the 12-row year list.
        int month = Calendar.getInstance().get(Calendar.MONTH);
        // Days are listed from the 1st, so today's row is one less than the day of the month.
        int day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH) - 1;

        BarChart expenses = Robolectric.buildActivity(BarChart.class, year).setup().get();
        assertEquals(12, ((ListView) expenses.findViewById(R.id.barchartlist)).getAdapter().getCount());
        assertEquals("Total NT$ 40", amount(expenses, month));
        expenses.findViewById(R.id.opt_2).performClick();
        // opt_2 does not switch in place; it finishes this chart and starts an income chart.
        assertTrue(expenses.isFinishing());
        assertEquals("Total NT$ 50", amount(Robolectric.buildActivity(BarChart.class, next(expenses)).setup().get(), month));
        // A new expense chart is built because the first one has finished.
        expenses = Robolectric.buildActivity(BarChart.class, year).setup().get();
        expenses.findViewById(R.id.opt_3).performClick();
        assertEquals("Total NT$ 10", amount(Robolectric.buildActivity(BarChart.class, next(expenses)).setup().get(), month));

        expenses = Robolectric.buildActivity(BarChart.class, year).setup().get();
        ((ListView) expenses.findViewById(R.id.barchartlist)).performItemClick(null, month, month);
        BarChart days = Robolectric.buildActivity(BarChart.class, next(expenses)).setup().get();
        assertEquals("Total NT$ 40", amount(days, day));
        ((ListView) days.findViewById(R.id.barchartlist)).performItemClick(null, day, day);
        Intent records = next(days);
        assertEquals(RecView.class.getName(), records.getComponent().getClassName());
        assertEquals(today, records.getStringExtra("startDate"));
        assertEquals(today, records.getStringExtra("endDate"));

        // Entry 1 of the add button's menu starts InView, carrying the chart's start date as
        // exdate.
        expenses.findViewById(R.id.mBtnAdd).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent income = next(expenses);
        assertEquals(InView.class.getName(), income.getComponent().getClassName());
        assertEquals(year.getStringExtra("startDate"), income.getStringExtra("exdate"));
    }

    @Test
    public void anEarlierMonthsDaysShareTheirFractionsAndMoveOnFromThatMonth() {
        int month = Calendar.getInstance().get(Calendar.MONTH);
        // The previous month is tapped, or February when it is January, so the tapped row is never
        // the current month.
        int tapped = month == 0 ? 1 : month - 1;
        String first = DateUtils.getPeriodRangeForYearOffset(context, tapped, 2, 0);
        // Keeps first's leading eight characters and puts 02 after them, giving another day of the
        // same month, which the day chart lists right after first.
        String second = first.substring(0, 8) + "02";
        DbHelper db = new DbHelper(context);
        // 150.5 and 105 total 255.5, so the shares are 150.5 / 255.5 = 58.9% and 105 / 255.5 =
        // 41.1%, to one decimal place.
        db.addRecord("150.5", first, "1", "1", "1", "", "1", first + " 10:00:00", "1", "", "", "", "", "0", "1", "");
        db.addRecord("105", second, "1", "1", "1", "", "1", second + " 10:00:00", "1", "", "", "", "", "0", "1", "");
        db.close();
        BarChart months = Robolectric.buildActivity(BarChart.class, yearChart()).setup().get();
        ((ListView) months.findViewById(R.id.barchartlist)).performItemClick(null, tapped, tapped);
        Intent daysOfTapped = next(months);

        BarChart days = Robolectric.buildActivity(BarChart.class, daysOfTapped).setup().get();
        assertEquals(first + " (58.9%)", text(days, 0, R.id.barchartTitle));
        assertEquals(second + " (41.1%)", text(days, 1, R.id.barchartTitle));
        // Next moves to the month after the tapped one. The expected offset, tapped - month + 1,
        // counts from the current month; for example, it is 0 when the previous month was tapped.
        days.findViewById(R.id.barchart_next).performClick();
        assertEquals(DateUtils.getPeriodRangeForMonthOffset(context, 2, tapped - month + 1),
                next(days).getStringExtra("startDate"));
        // A fresh day chart is built from the same intent, since the first one moved on.
        days = Robolectric.buildActivity(BarChart.class, daysOfTapped).setup().get();
        days.findViewById(R.id.opt_2).performClick();
        // Switching to income keeps the tapped month, so the new chart starts on first.
        assertEquals(first, next(days).getStringExtra("startDate"));
    }
}
