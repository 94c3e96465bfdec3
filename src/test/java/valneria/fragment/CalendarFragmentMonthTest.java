/*
 * Exercises the calendar page of the home screen's ViewPager: day totals in the month grid,
 * choosing a day, the add menu, month stepping, and how the chosen day survives those steps.
 * Records are written through DbHelper before MainMenu is built, so the page reads them when it
 * first loads. Grid cells are found through calAdapter.getDayList, whose entries are two-digit day
 * numbers or "" for blank cells. Each add-menu choice is checked through the intent the home
 * screen starts and its date extras.
 */
package valneria.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.EditText;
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
import org.robolectric.shadows.ShadowLooper;

import valneria.backup.DbHelper;
import valneria.lib.DateUtils;
import valneria.viewcontroller.OutView;
import valneria.viewcontroller.RecView;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CalendarFragmentMonthTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Text of the TextView with this id under root.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void monthGridShowsDayTotalsAndADayTapListsThatDay() {
        String today = DateUtils.formatToday(0);
        // Dates are yyyy/MM/dd, so the first eight characters, such as 2023/03/, are the month
        // prefix.
        String month = today.substring(0, 8);
        // Some other day of this month: 03, or 04 when today is the 3rd.
        String other = today.endsWith("03") ? "04" : "03";
        DbHelper db = new DbHelper(context);
        // 120 out and 20 in today. The 55 record differs in its third and fourteenth arguments and
        // is the transfer leg the page leaves out. The 300 in lies on the other day.
        db.addRecord("120", today, "1", "1", "1", "", "1", today + " 10:00:00", "1", "", "", "", "", "0", "1", "");
        db.addRecord("20", today, "1", "1", "1", "", "1", today + " 10:00:00", "2", "", "", "", "", "0", "1", "");
        db.addRecord("55", today, "0", "1", "1", "", "1", today + " 10:00:00", "1", "", "", "", "", "1", "1", "");
        db.addRecord("300", month + other, "1", "1", "1", "", "1", today + " 10:00:00", "2", "", "", "", "", "0", "1", "");
        // Closed before MainMenu is built, so the page reads rows that are already stored.
        db.close();
        MainMenu main = Robolectric.buildActivity(MainMenu.class).setup().get();
        main.findViewById(R.id.btn_calendar).performClick();
        ShadowLooper.idleMainLooper();
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
        assertEquals(1, pager.getCurrentItem());
        CalendarFragment calendar = (CalendarFragment) ((FragmentPagerAdapter) pager.getAdapter()).getItem(1);
        View root = calendar.getView();
        GridView grid = (GridView) root.findViewById(R.id.gridview);
        ListView records = (ListView) root.findViewById(R.id.cal_reclist);

        // Today: 20 in, 120 out; the transfer leg is left out.
        int todayCell = calendar.calAdapter.getDayList().indexOf(today.substring(8));
        // The cell shows 120 - 20 = 100.
        assertEquals("100", text(grid.getAdapter().getView(todayCell, null, grid), R.id.views_cal_out));
        // Two rows today, 120 and 20; the transfer leg isn't listed.
        assertEquals(2, records.getAdapter().getCount());
        assertTrue(text(root, R.id.text_money).endsWith("100"));

        int otherCell = calendar.calAdapter.getDayList().indexOf(other);
        // Choosing the other day switches the date line, its total and the list to that day.
        grid.performItemClick(null, otherCell, otherCell);
        assertTrue(text(root, R.id.text_date).startsWith(month + other));
        assertTrue(text(root, R.id.text_money).endsWith("300"));
        assertEquals(1, records.getAdapter().getCount());

        // The add menu's last item lists the chosen day; a long press adds an expense on its day.
        root.findViewById(R.id.mBtnCalAdd).performClick();
        // Item 3 is the last item: list the chosen day.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        Intent list = shadowOf(main).getNextStartedActivity();
        assertEquals(RecView.class.getName(), list.getComponent().getClassName());
        // Start and end are both the chosen day.
        assertEquals(month + other, list.getStringExtra("startDate"));
        assertEquals(month + other, list.getStringExtra("endDate"));
        int fifth = calendar.calAdapter.getDayList().indexOf("05");
        // A long press offers its own menu; item 0 starts the expense editor with exdate set to
        // the pressed day, not the chosen one.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, fifth, fifth);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent add = shadowOf(main).getNextStartedActivity();
        assertEquals(OutView.class.getName(), add.getComponent().getClassName());
        assertEquals(month + "05", add.getStringExtra("exdate"));

        // Next month, then a tap on the month name goes back to this month.
        String[] months = context.getString(R.string.monlist).split(",");
        // thisMonth runs 1 to 12 and months is 0-based, so the next month's name is
        // months[thisMonth % 12]: December, 12, wraps to months[0].
        int thisMonth = Integer.parseInt(today.substring(5, 7));
        root.findViewById(R.id.mBtnNextMonth).performClick();
        assertEquals(months[thisMonth % 12], text(root, R.id.cal_queryRange));
        // The tap returns to this month, year included, even when the step crossed into a new
        // year.
        root.findViewById(R.id.cal_queryRange).performClick();
        assertEquals(months[thisMonth - 1], text(root, R.id.cal_queryRange));
        assertEquals(today.substring(0, 4), text(root, R.id.cal_year));
    }

    @Test
    public void aDayChosenInOneMonthIsNotTakenFromItsCellInTheNext() {
        // Today's day number, and the next month's yyyy/MM/ prefix from the first eight characters
        // of that range.
        String day = DateUtils.formatToday(0).substring(8);
        String nextMonth = DateUtils.getPeriodRangeForMonthOffset(context, 2, 1).substring(0, 8);
        MainMenu main = Robolectric.buildActivity(MainMenu.class).setup().get();
        CalendarFragment calendar = calendar(main);
        View root = calendar.getView();
        root.findViewById(R.id.mBtnNextMonth).performClick();
        // Next month's layout, so the test can see which day each cell holds there.
        List<String> next = calendar.calAdapter.getDayList();
        root.findViewById(R.id.mBtnLastMonth).performClick();
        // A cell of this month that holds another day, or none, in the next.
        int cell = calendar.calAdapter.getDayList().indexOf("02");
        if (next.get(cell).equals(day)) {
            cell++;
        }
        GridView grid = (GridView) root.findViewById(R.id.gridview);
        grid.performItemClick(null, cell, cell);
        root.findViewById(R.id.mBtnNextMonth).performClick();
        // After the step, the add date must be next month on today's day number, not the day the
        // tapped cell holds there.
        assertEquals(nextMonth + day, addedOn(main, root));
    }

    @Test
    public void afterAMonthChangeAnEditorsReturnKeepsTheTotalOfTheDateShown() {
        String today = DateUtils.formatToday(0);
        DbHelper db = new DbHelper(context);
        db.addRecord("120", today, "1", "1", "1", "", "1", today + " 10:00:00", "1", "", "", "", "", "0", "1", "");
        db.close();
        MainMenu main = Robolectric.buildActivity(MainMenu.class).setup().get();
        View root = calendar(main).getView();
        // Steps ahead before adding, so the editor is started from another month.
        root.findViewById(R.id.mBtnNextMonth).performClick();
        // An expense of 40 on the same day number next month.
        root.findViewById(R.id.mBtnCalAdd).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // The add menu starts the editor for a result; that intent is handed back with the result
        // below.
        Intent add = shadowOf(main).getNextStartedActivityForResult().intent;
        OutView out = Robolectric.buildActivity(OutView.class, add).setup().get();
        ((EditText) out.findViewById(R.id.oMoney)).setText("40");
        out.findViewById(R.id.btnSave).performClick();
        ShadowLooper.idleMainLooper();
        // Returns the editor's result as the activity would.
        shadowOf(main).receiveResult(add, Activity.RESULT_OK, shadowOf(out).getResultIntent());
        assertTrue(text(root, R.id.text_date).startsWith(today));
        // The page still shows today and its 120, not the 40 saved next month.
        assertTrue(text(root, R.id.text_money).endsWith("120"));
    }

    /** The home screen's calendar page. */
    private static CalendarFragment calendar(MainMenu main) {
        // Page 1 of the pager is the calendar.
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
        return (CalendarFragment) ((FragmentPagerAdapter) pager.getAdapter()).getItem(1);
    }

    private static String addedOn(MainMenu main, View root) {
        // Opens the add menu and picks item 0; the started intent's exdate is the day a new
        // expense would get.
        root.findViewById(R.id.mBtnCalAdd).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        return shadowOf(main).getNextStartedActivity().getStringExtra("exdate");
    }

    @Test
    public void theFirstInTheTopLeftCellIsAChosenDayToo() {
        MainMenu main = Robolectric.buildActivity(MainMenu.class).setup().get();
        CalendarFragment calendar = calendar(main);
        View root = calendar.getView();
        // Steps forward until a month whose 1st sits in cell 0.
        while (!calendar.calAdapter.getDayList().get(0).equals("01")) {
            root.findViewById(R.id.mBtnNextMonth).performClick();
        }
        ((GridView) root.findViewById(R.id.gridview)).performItemClick(null, 0, 0);
        assertTrue(addedOn(main, root).endsWith("/01"));
    }

    @Test
    public void aTapOnABlankCellKeepsTheChosenDay() {
        MainMenu main = Robolectric.buildActivity(MainMenu.class).setup().get();
        CalendarFragment calendar = calendar(main);
        View root = calendar.getView();
        // Steps forward until a month that has a blank cell.
        while (!calendar.calAdapter.getDayList().contains("")) {
            root.findViewById(R.id.mBtnNextMonth).performClick();
        }
        GridView grid = (GridView) root.findViewById(R.id.gridview);
        int second = calendar.calAdapter.getDayList().indexOf("02");
        grid.performItemClick(null, second, second);
        int blank = calendar.calAdapter.getDayList().indexOf("");
        // A blank cell holds no day, so the tap must leave 02 chosen.
        grid.performItemClick(null, blank, blank);
        assertTrue(addedOn(main, root).endsWith("/02"));
    }
}
