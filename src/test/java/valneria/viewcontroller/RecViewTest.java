/*
 * Robolectric tests of the records list RecView, opened from the home summary, the calendar and
 * with no extras, as widgets open it. They check totals converted at an account's rate, when
 * transfer legs show, a swipe to the next day, the search dialog's filters, and the row menu's map
 * item. Tests that change the static AppUtils settings restore them in a finally block so later
 * tests do not inherit them.
 */
package valneria.viewcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lib.cwmoneyex.R;
import com.lib.valneria.AppUtils;
import com.lib.valneria.MainMenu;
import com.lib.valneria.Until;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;

import standin.StandInRunner;
import valneria.backup.DbHelper;
import valneria.lib.DateUtils;

@RunWith(StandInRunner.class)
public class RecViewTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final DbHelper db = new DbHelper(context);
    private final String today = DateUtils.formatToday(0);

    /** A record of kind 1 / sub-kind 1 / item 1; type "1" expense, "2" income. */
    private void record(String money, String date, String kind, String account, String type,
                        String remark, String transfer, String invoice) {
        // Argument order: account is fifth, type ninth, invoice eleventh and transfer fourteenth;
        // the time is fixed at 10:00:00 on the given date.
        db.addRecord(money, date, kind, "1", account, remark, "1", date + " 10:00:00", type, "",
                invoice, "", "", transfer, "1", "");
    }

    private static int rows(RecView r) {
        return ((ListView) r.findViewById(R.id.reclist)).getAdapter().getCount();
    }

    private static String total(RecView r) {
        return ((TextView) r.findViewById(R.id.totalRec)).getText().toString();
    }

    /**
     * Selects by the item's text; if several match the last wins, and with no match the selection
     * is left unchanged.
     */
    private static void select(Spinner spinner, String name) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equals(name)) {
                spinner.setSelection(i);
            }
        }
    }

    /**
     * Idling the main looper runs the work the button posts before the caller checks the list.
     */
    private static void ok(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void homeSummaryRowListsTheDayInTheAccountRatesWithoutTransfers() {
        // The income goes into this account, whose rate is 30. 10 x 30 - 120 = 180, as checked
        // below.
        long dollars = db.insertCardAccount("Dollars", "30", "", "m2", "", "");
        record("120", today, "1", "1", "1", "lunch", "0", "");
        record("10", today, "1", Long.toString(dollars), "2", "", "0", "");
        record("50", today, "1", "1", "1", "", "1", "");
        record("70", "2001/01/01", "1", "1", "1", "", "0", "");
        db.close();
        MainMenu main = Robolectric.buildActivity(MainMenu.class).setup().get();
        ListView summary = (ListView) main.findViewById(R.id.sumlist);
        summary.performItemClick(summary.getChildAt(0), 0, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(1001, intent.getIntExtra("mode", 0));

        RecView list = Robolectric.buildActivity(RecView.class, intent).setup().get();
        // 10 dollars at rate 30 less 120; the transfer leg and the old record stay out.
        assertEquals(2, rows(list));
        assertTrue(total(list).endsWith(" 180"));

        // A swipe from right to left replaces the day list by the next day's.
        ListView view = (ListView) list.findViewById(R.id.reclist);
        long t = SystemClock.uptimeMillis();
        // The finger moves from x 400 to x 50 at y 100, a 350 px right-to-left fling.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 220, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 50, 100, 0));
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(DateUtils.getDayLabel(0, 1), next.getStringExtra("startDate"));
        assertEquals(DateUtils.getDayLabel(0, 1), next.getStringExtra("endDate"));
        // The list opens the next day and finishes itself rather than refreshing in place.
        assertTrue(list.isFinishing());
    }

    @Test
    public void searchDialogFiltersByCategoryRemarkAndInvoiceTail() {
        db.addKind("Car", "k2");
        // The first eight characters are the year and month with separators, for example
        // "2020/01/", so the records fall in the current month.
        String month = today.substring(0, 8);
        record("120", month + "02", "1", "1", "1", "lunch", "0", "AB12345678,1234");
        record("40", month + "04", "2", "1", "1", "fuel lunch", "0", "CD00000999");
        record("300", month + "03", "1", "1", "2", "salary", "0", "");
        db.close();
        // Opened without extras (as the widgets do), the screen starts with the search dialog.
        RecView list = Robolectric.buildActivity(RecView.class, new Intent(context, RecView.class))
                .setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Food plus the remark "lunch" leaves only the 120 record; "fuel lunch" is in Car, and
        // expenses total negative.
        select((Spinner) dialog.findViewById(R.id.oKind), context.getString(R.string.seed_kind));
        ((EditText) dialog.findViewById(R.id.oRemark)).setText("lunch");
        ok(dialog);
        assertEquals(1, rows(list));
        assertTrue(total(list).endsWith(" -120"));

        // Picking an income category resets the expense one; an empty remark drops that filter.
        list.findViewById(R.id.mBtnSearch_rec).performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((Spinner) dialog.findViewById(R.id.oKind_in)).setSelection(1);
        assertEquals(0, ((Spinner) dialog.findViewById(R.id.oKind)).getSelectedItemPosition());
        ((EditText) dialog.findViewById(R.id.oRemark)).setText("");
        ok(dialog);
        assertEquals(1, rows(list));
        assertTrue(total(list).endsWith(" 300"));

        // Invoice numbers match on the last three characters of the first number.
        list.findViewById(R.id.mBtnSearch_rec).performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((Spinner) dialog.findViewById(R.id.oKind_in)).setSelection(0);
        ((EditText) dialog.findViewById(R.id.oInvoice)).setText("678 234");
        ok(dialog);
        assertEquals(1, rows(list));
        assertTrue(total(list).endsWith(" -120"));

        // The quick search keeps the date range and searches the remark alone.
        list.findViewById(R.id.mBtnQuery_rec).performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.input)).setText("fuel");
        ok(dialog);
        assertEquals(1, rows(list));
        assertTrue(total(list).endsWith(" -40"));

        // A period from tomorrow's day of the month began last month: the dialog starts on the
        // home screen's period. Cancelling the dialog the screen opened with closes the screen.
        int day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        // On the 10th, for example, the start is the 11th and the end the 10th, so the current
        // period began on the 11th of last month.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("keyMonthStart", "" + (day + 1))
                .putString("keyMonthEnd", "" + day).commit();
        // loadPreferences copies the settings into static AppUtils fields, which the finally block
        // resets to 0.
        AppUtils.loadPreferences(context);
        try {
            RecView other = Robolectric.buildActivity(RecView.class, new Intent(context, RecView.class))
                    .setup().get();
            dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(DateUtils.getPeriodRange(context, 1),
                    ((EditText) dialog.findViewById(R.id.s_startDate)).getText() + "~"
                            + ((EditText) dialog.findViewById(R.id.s_endDate)).getText());
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            ShadowLooper.idleMainLooper();
            assertTrue(other.isFinishing());
        } finally {
            AppUtils.monthStart = 0;
            AppUtils.monthEnd = 0;
        }
    }

    @Test
    public void transferLegsShowOnlyInTheTransferListOrWhenKeyTransIsOff() {
        record("20", today, "1", "1", "1", "", "0", "");
        record("50", today, "0", "1", "1", "", "1", "");
        record("50", today, "0", "1", "2", "", "1", "");
        db.close();
        // With trans "1" and no dates the screen opens its search dialog first. Confirming it
        // lists the two transfer legs.
        Intent detail = new Intent(context, RecView.class).putExtra("trans", "1").putExtra("wedget", 1);
        RecView transfers = Robolectric.buildActivity(RecView.class, detail).setup().get();
        ok(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(2, rows(transfers));

        Intent day = new Intent(context, RecView.class).putExtra("wedget", 1)
                .putExtra("startDate", today).putExtra("endDate", today);
        // The day list hides transfer legs and shows only the 20 expense. With keyTrans false all
        // three show, and the finally block restores hideTransfers.
        assertEquals(1, rows(Robolectric.buildActivity(RecView.class, day).setup().get()));
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("keyTrans", false).commit();
        AppUtils.loadPreferences(context);
        try {
            assertEquals(3, rows(Robolectric.buildActivity(RecView.class, day).setup().get()));
        } finally {
            AppUtils.hideTransfers = true;
        }
    }

    /** Picks the row menu's "map" item and waits for the map it opens to show the address. */
    private static void mapShows(Activity a, String expected) throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        // Item 2 of the row menu must start CashMap. Until.until polls until the address text
        // equals the expected value.
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(CashMap.class.getName(), intent.getComponent().getClassName());
        TextView address = (TextView) Robolectric.buildActivity(CashMap.class, intent).setup().get()
                .findViewById(R.id.cashmapAddress);
        Until.until(() -> address.getText().toString().equals(expected));
    }

    @Test
    public void theRowMenusMapItemOpensTheMapOnTheRecordsPoint() throws Exception {
        OutViewTest.places();
        // The twelfth argument holds the location as "latitude , longitude".
        db.addRecord("120", today, "1", "1", "1", "", "1", today + " 10:00:00", "1", "", "",
                "25.03125 , 121.5625", "", "0", "1", "");
        db.addRecord("80", "2001/01/01", "1", "1", "1", "", "1", "2001/01/01 10:00:00", "1", "", "",
                "22.625 , 120.3125", "", "0", "1", "");
        db.close();
        // The calendar lists today's record; a long-press opens its row menu.
        MainMenu main = Robolectric.buildActivity(MainMenu.class).setup().get();
        ListView calendar = (ListView) main.findViewById(R.id.cal_reclist);
        // The calendar lists today's record at position 0, and the long-press opens its row menu.
        calendar.getOnItemLongClickListener().onItemLongClick(calendar, null, 0, 0);
        mapShows(main, OutViewTest.TAIPEI);

        // The list of the old record's day, in edit mode, where a tap opens the row menu.
        Intent day = new Intent(context, RecView.class).putExtra("wedget", 1)
                .putExtra("startDate", "2001/01/01").putExtra("endDate", "2001/01/01");
        // Edit mode must be on so that a tap opens the row menu for the 2001 record.
        RecView list = Robolectric.buildActivity(RecView.class, day).setup().get();
        list.findViewById(R.id.mBtnEdit).performClick();
        ((ListView) list.findViewById(R.id.reclist)).performItemClick(null, 0, 0);
        mapShows(list, OutViewTest.KAOHSIUNG);
    }
}
