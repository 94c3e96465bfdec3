/*
 * Checks that DbHelper.addRecord stores an expense with i_type '1' and an income with '2'. SQL
 * that compares the type with an integer literal still matches, and income minus expense gives the
 * expected balance. The test then closes both the raw database and the helper, and shows that
 * updateColumn and queryTable still work afterwards. It also shows that insertAccount's last
 * argument lands in column 6.
 */
package valneria.backup;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DbHelperTest {

    /**
     * Sums i_money as a float over the records of one type on one account, for the caller to
     * subtract expenses from incomes.
     */
    private static float sum(SQLiteDatabase db, String type, String account) {
        // The balance query of AccView.recalcBalance.
        Cursor c = db.rawQuery("select Sum(i_money) as _total FROM rec_table WHERE  i_type=?  and  i_account=? ",
                new String[] {type, account});
        c.moveToFirst();
        float total = c.getFloat(0);
        c.close();
        return total;
    }

    @Test
    public void expenseAndIncomeLandWithTheirTypesAndBalance() {
        DbHelper dbHelper = new DbHelper(RuntimeEnvironment.getApplication());
        dbHelper.insertAccount("Wallet", "1", "", "m1");
        // OutView saves an expense, InView an income, with the arguments they pass.
        dbHelper.addRecord("100", "2024/03/05", "1", "1", "1", "lunch", "1", "2024/03/05 12:00:00", "1",
                "", "", "", "0", "0", "1", "");
        dbHelper.addRecord("300", "2024/03/06", "1", "1", "1", "", "1", "2024/03/06 09:00:00", "2",
                "", "", "", "0", "0", "1", "");

        Cursor rec = dbHelper.getDatabase().rawQuery("select * from rec_table order by _id", null);
        rec.moveToFirst();
        assertEquals("100", rec.getString(1));
        assertEquals("1", rec.getString(9));
        rec.moveToNext();
        assertEquals("2", rec.getString(9));
        rec.close();
        // PieChart compares the type with an integer literal.
        Cursor incomes = dbHelper.getDatabase().rawQuery("select i_money from rec_table where i_type=2", null);
        assertEquals(1, incomes.getCount());
        incomes.close();

        SQLiteDatabase db = dbHelper.getDatabase();
        // On account 1, the income of 300 minus the expense of 100 gives 200, the value then
        // written to accMoney.
        assertEquals(0 + 300 - 100, sum(db, "2", "1") - sum(db, "1", "1"), 0.001f);
        db.close();
        // The helper works on after its database and the helper itself were closed.
        dbHelper.updateColumn("acc_table", 1, "accMoney", "200.0");
        dbHelper.close();
        Cursor acc = dbHelper.queryTable("acc_table");
        acc.moveToFirst();
        assertEquals("200.0", acc.getString(4));
        assertEquals("m1", acc.getString(6));
        acc.close();
        dbHelper.close();
    }
}
