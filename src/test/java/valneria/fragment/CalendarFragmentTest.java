/*
 * Checks the calendar page's record list for today: a tap opens the expense editor, and the edited
 * amount shows once its result returns. A long-press delete removes a row and takes its amount
 * back off the account. Records are added through DbHelper before MainMenu is built, and the
 * balance is read back from acc_table.
 */
package valneria.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import valneria.backup.DbHelper;
import valneria.lib.DateUtils;
import valneria.viewcontroller.OutView;

@RunWith(RobolectricTestRunner.class)
public class CalendarFragmentTest {

    private final DbHelper dbHelper = new DbHelper(RuntimeEnvironment.getApplication());

    /**
     * Index of the first row whose money text ends in a space and the amount, or -1 if none. The
     * space keeps 100 from matching a row showing 1100.
     */
    private static int rowOf(ListView rows, String amount) {
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            TextView money = (TextView) rows.getAdapter().getView(i, null, rows).findViewById(R.id.fMoney);
            if (money.getText().toString().endsWith(" " + amount)) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void todaysRowsOpenTheEditorAndDeleteWithTheBalanceRestored() {
        // Account 1 starts at 1000; the two addRecord calls below leave it unchanged, and only the
        // edit and the delete move it.
        dbHelper.updateColumn("acc_table", 1, "accMoney", "1000");
        // An expense of 100 and, with 2 in the ninth argument, an income of 300, both today.
        dbHelper.addRecord("100", DateUtils.formatToday(0), "1", "1", "1", "", "1",
                DateUtils.formatToday(1), "1", "", "", "", "", "0", "1", "");
        dbHelper.addRecord("300", DateUtils.formatToday(0), "1", "1", "1", "", "1",
                DateUtils.formatToday(1), "2", "", "", "", "", "0", "1", "");
        dbHelper.close();
        MainMenu main = Robolectric.buildActivity(MainMenu.class).setup().get();
        ListView rows = (ListView) main.findViewById(R.id.cal_reclist);
        assertEquals(2, rows.getAdapter().getCount());

        int row = rowOf(rows, "100");
        rows.performItemClick(null, row, row);
        // The tap starts the editor for a result with this record.
        Intent edit = shadowOf(main).getNextStartedActivityForResult().intent;
        OutView out = Robolectric.buildActivity(OutView.class, edit).setup().get();
        ((EditText) out.findViewById(R.id.oMoney)).setText("150");
        out.findViewById(R.id.btnSave).performClick();
        ShadowLooper.idleMainLooper();
        // Handing the result back refreshes the list with the saved 150.
        shadowOf(main).receiveResult(edit, shadowOf(out).getResultCode(), shadowOf(out).getResultIntent());
        assertTrue(rowOf(rows, "150") >= 0);

        // Long-press, "delete": the income comes off the account again.
        row = rowOf(rows, "300");
        // The long-press menu's item 1 is delete.
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, row, row);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();
        assertEquals(1, rows.getAdapter().getCount());
        // Account 1's balance after the edit and the delete.
        Cursor c = dbHelper.getDatabase().rawQuery("select accMoney from acc_table where _id=1", null);
        c.moveToFirst();
        // 1000 + 100 - 150 (the edit) - 300 (the deleted income)
        assertEquals("650.0", c.getString(0));
        c.close();
    }
}
