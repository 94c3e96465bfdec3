/*
 * Checks the month grid and the daily totals that CalendarAdapter builds from rec_table. Records
 * are spread over the month and the next one, across three accounts with different rates, and
 * include one transfer row while AppUtils hides transfers. The day list must start with blanks up
 * to the month's first weekday and fill whole weeks, and each day's total must convert amounts by
 * the account's rate.
 */
package valneria.summary;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.GridView;

import com.lib.valneria.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import valneria.backup.DbHelper;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CalendarAdapterTest {

    /**
     * Only the amount, date, account, type and transfer flag vary, and the creation time is set to
     * noon of the record's date.
     */
    private static void record(DbHelper db, String money, String date, String account, String type,
                               String transfer) {
        db.addRecord(money, date, "1", "1", account, "", "1", date + " 12:00:00", type, "", "", "",
                "", transfer, "1", "");
    }

    @Test
    public void monthGridAndDayTotals() {
        Context context = RuntimeEnvironment.getApplication();
        DbHelper db = new DbHelper(context);
        // A new database holds one account already, so these get ids 2, 3 and 4.
        db.insertAccount("Wallet", "1", "", "m1");
        db.insertAccount("Dollars", "30", "", "m2");
        db.insertAccount("NoRate", "0", "", "m3");
        record(db, "100", "2026/04/05", "2", "1", "0");
        record(db, "10", "2026/04/05", "3", "1", "0");   // 10 x rate 30
        record(db, "50", "2026/04/05", "4", "2", "0");   // rate 0 counts as 1
        record(db, "70", "2026/04/05", "2", "1", "1");   // a transfer leg, left out
        record(db, "999", "2026/05/05", "2", "1", "0");  // another month
        record(db, "20", "2026/04/30", "2", "2", "0");
        AppUtils.hideTransfers = true;

        CalendarAdapter adapter = new CalendarAdapter(context, new GridView(context), 2026, 4);
        adapter.loadMonth(context, 2026, 4);

        // 2026/04/01 is a Wednesday: three blank cells (Sun, Mon, Tue) before "01".
        List<String> days = adapter.getDayList();
        assertEquals("", days.get(2));
        assertEquals("01", days.get(3));
        // Index 3 holds day 1, so day 30 sits at 3 + 29.
        assertEquals("30", days.get(3 + 29));
        assertEquals(0, days.size() % 7);
        assertEquals(days.size(), adapter.getCount());

        // On day 5 the type 1 rows subtract 100 and 10 × 30 = 300, and the type 2 row adds 50,
        // which gives -350.
        assertEquals(50 - 100 - 300, adapter.getDayTotal(5), 0.001f);
        assertEquals(20, adapter.getDayTotal(30), 0.001f);
        // A day without records totals 0.
        assertEquals(0, adapter.getDayTotal(6), 0.001f);
    }
}
