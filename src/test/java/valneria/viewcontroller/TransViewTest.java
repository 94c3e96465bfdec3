/*
 * Drives TransView the way a user would: it picks the source and target accounts in the spinners,
 * types an amount and presses save, then reads rec_table and acc_table through DbHelper. Each test
 * creates its own accounts with a rate and a starting balance. A saved transfer must finish the
 * activity, write two rows with i_rev1 '1' (one for each leg) and change both balances, and the
 * income leg is scaled by the account rates. A rejected transfer leaves the activity open and
 * writes nothing.
 */
package valneria.viewcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;
import android.widget.Spinner;

import com.lib.cwmoneyex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import valneria.backup.DbHelper;

@RunWith(RobolectricTestRunner.class)
public class TransViewTest {

    /**
     * The tests expect the tables to start empty in each test, since
     * refusesTheSameAccountAndAnEmptyAmount counts every row of rec_table.
     */
    private DbHelper dbHelper = new DbHelper(RuntimeEnvironment.getApplication());

    /** Adds an account with the given rate and balance; returns its id. */
    private long account(String name, String rate, String balance) {
        long id = dbHelper.insertCardAccount(name, rate, "", "m1", "", "");
        // The balance is written by a separate update after the insert, and the (int) cast expects
        // the new id to fit in an int.
        dbHelper.updateColumn("acc_table", (int) id, "accMoney", balance);
        return id;
    }

    private static void select(Activity a, int spinnerId, String name) {
        Spinner s = (Spinner) a.findViewById(spinnerId);
        // The loop matches on the prefix of each item's text and does not stop at the first hit,
        // so the last matching position wins. When nothing matches, the spinner keeps whatever it
        // showed before.
        for (int i = 0; i < s.getCount(); i++) {
            if (s.getItemAtPosition(i).toString().startsWith(name)) {
                s.setSelection(i);
            }
        }
    }

    private TransView transfer(String from, String to, String money) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TransView.class);
        // This date is the one the saved rows must carry in column 2.
        intent.putExtra("exdate", "2024/03/05");
        TransView a = Robolectric.buildActivity(TransView.class, intent).setup().get();
        select(a, R.id.transFrom, from);
        select(a, R.id.transTo, to);
        ((EditText) a.findViewById(R.id.transMoney)).setText(money);
        a.findViewById(R.id.transSave).performClick();
        // Runs the work the save click posted to the main looper, so that finishing, the result
        // and the database writes can be seen when this returns.
        ShadowLooper.idleMainLooper();
        return a;
    }

    private float balance(long id) {
        Cursor c = dbHelper.getDatabase().rawQuery("select accMoney from acc_table where _id=?",
                new String[] {Long.toString(id)});
        c.moveToFirst();
        // accMoney is read as text and parsed, so the callers compare the float with a tolerance.
        float f = Float.parseFloat(c.getString(0));
        c.close();
        return f;
    }

    @Test
    public void savesTwoFlaggedRowsAndMovesBothBalances() {
        long cash = account("Cash", "1", "500");
        long bank = account("Bank", "1", "0");
        TransView a = transfer("Cash", "Bank", "120");

        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        SQLiteDatabase db = dbHelper.getDatabase();
        // Ordering by i_type puts the outgoing leg first, and column 9 is then checked to read 1
        // and then 2.
        Cursor c = db.rawQuery("select * from rec_table where i_rev1='1' order by i_type", null);
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals("1", c.getString(9));
        assertEquals(cash, c.getLong(5));
        assertEquals("120", c.getString(1));
        assertEquals("2024/03/05", c.getString(2));
        assertEquals("", c.getString(13));
        c.moveToNext();
        assertEquals("2", c.getString(9));
        assertEquals(bank, c.getLong(5));
        // Only the second leg is checked to mention the source account's name in column 6.
        assertTrue(c.getString(6).contains("Cash"));
        c.close();
        // Both rates are 1, so 500 − 120 = 380 is left in Cash and 0 + 120 = 120 arrives in Bank.
        assertEquals(380f, balance(cash), 0.001f);
        assertEquals(120f, balance(bank), 0.001f);
    }

    @Test
    public void refusesTheSameAccountAndAnEmptyAmount() {
        account("Cash", "1", "500");
        account("Bank", "1", "0");
        // Choosing the same account on both sides is refused, and so is an empty amount on the
        // next line. In both cases the activity stays open, and the count below shows that neither
        // one wrote a row.
        assertFalse(transfer("Cash", "Cash", "120").isFinishing());
        assertFalse(transfer("Cash", "Bank", "").isFinishing());
        Cursor c = dbHelper.getDatabase().rawQuery("select * from rec_table", null);
        assertEquals(0, c.getCount());
        c.close();
    }

    @Test
    public void theIncomeLegIsConvertedByTheAccountRates() {
        account("Dollars", "30", "100");
        long local = account("Local", "1", "0");
        transfer("Dollars", "Local", "10");
        // With rates 30 and 1, moving 10 out of Dollars must put 10 × 30 ÷ 1 = 300 into Local.
        assertEquals(300f, balance(local), 0.001f);
    }
}
