/*
 * Robolectric tests of editing from the records list. Seeded accounts and records are listed for
 * today the way the home summary opens the list. A row is opened in the expense or income form,
 * saved, and the result is handed back by hand before account balances are read from acc_table. A
 * context-menu delete and a transfer row that cannot be opened are also covered.
 */
package valneria.viewcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lib.cwmoneyex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import valneria.backup.DbHelper;
import valneria.lib.DateUtils;

@RunWith(RobolectricTestRunner.class)
public class RecViewEditTest {

    private final DbHelper dbHelper = new DbHelper(RuntimeEnvironment.getApplication());

    /** Today's list, as the home summary's first row opens it; trans lists the transfers. */
    private RecView today(String trans) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RecView.class);
        intent.putExtra("trans", trans);
        intent.putExtra("wedget", 1);
        intent.putExtra("mode", 1001);
        intent.putExtra("startDate", DateUtils.formatToday(0));
        intent.putExtra("endDate", DateUtils.formatToday(0));
        return Robolectric.buildActivity(RecView.class, intent).setup().get();
    }

    /**
     * Scans the adapter's rows for an amount text ending in a space and the amount, so "100" does
     * not match "1100". Returns -1 when no row matches.
     */
    private static int rowOf(ListView list, String amount) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView money = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.fMoney);
            if (money.getText().toString().endsWith(" " + amount)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Reads accMoney as the stored string; the account must exist, since the first row is read
     * without a check.
     */
    private String balance(int account) {
        Cursor c = dbHelper.getDatabase().rawQuery("select accMoney from acc_table where _id=" + account, null);
        c.moveToFirst();
        String s = c.getString(0);
        c.close();
        return s;
    }

    /**
     * Today's record in kind 1, sub-kind 1, account 1. type "1" is expense and "2" is income, and
     * transfer "1" marks a transfer leg.
     */
    private void record(String money, String type, String transfer) {
        dbHelper.addRecord(money, DateUtils.formatToday(0), "1", "1", "1", "", "1",
                DateUtils.formatToday(1), type, "", "", "", "", transfer, "1", "");
    }

    @Test
    public void editsMoveTheAmountsBetweenBalancesAndADeleteRefunds() {
        // Bank becomes account 2 beside account 1 (Cash). The balances are set directly, since the
        // record inserts below leave them unchanged, as the traced totals show.
        dbHelper.insertAccount("Bank", "1", "", "m2");
        dbHelper.updateColumn("acc_table", 1, "accMoney", "1000");
        dbHelper.updateColumn("acc_table", 2, "accMoney", "50");
        record("100", "1", "0");
        record("300", "2", "0");
        RecView list = today(null);
        ListView rows = (ListView) list.findViewById(R.id.reclist);

        // The expense: 100 goes back to Cash, 150 comes off it.
        int row = rowOf(rows, "100");
        rows.performItemClick(null, row, row);
        Intent edit = shadowOf(list).getNextStartedActivityForResult().intent;
        // Opening a row passes mode "1" to the form, which fills it with the record's values.
        assertEquals("1", edit.getStringExtra("mode"));
        OutView out = Robolectric.buildActivity(OutView.class, edit).setup().get();
        assertEquals("100", ((EditText) out.findViewById(R.id.oMoney)).getText().toString());
        ((EditText) out.findViewById(R.id.oMoney)).setText("150");
        out.findViewById(R.id.btnSave).performClick();
        ShadowLooper.idleMainLooper();
        // Robolectric does not deliver results, so the form's result is handed to the list, which
        // then refreshes.
        shadowOf(list).receiveResult(edit, shadowOf(out).getResultCode(), shadowOf(out).getResultIntent());
        // 1000 + 100 refunded - 150 charged = 950.
        assertEquals("950.0", balance(1));
        // The edited row keeps its position, now showing 150.
        assertEquals(row, rowOf(rows, "150"));

        // The income moves to Bank: 300 comes off Cash, 250 goes onto Bank.
        row = rowOf(rows, "300");
        rows.performItemClick(null, row, row);
        edit = shadowOf(list).getNextStartedActivityForResult().intent;
        InView in = Robolectric.buildActivity(InView.class, edit).setup().get();
        ((EditText) in.findViewById(R.id.iMoney)).setText("250");
        Spinner account = (Spinner) in.findViewById(R.id.iAccount);
        // Flips the selection between positions 0 and 1, so it moves the income to whichever of
        // the two accounts it was not in.
        account.setSelection(1 - account.getSelectedItemPosition());
        in.findViewById(R.id.btnSave_in).performClick();
        ShadowLooper.idleMainLooper();
        shadowOf(list).receiveResult(edit, shadowOf(in).getResultCode(), shadowOf(in).getResultIntent());
        // Cash is 950 - 300 = 650 and Bank is 50 + 250 = 300.
        assertEquals("650.0", balance(1));
        assertEquals("300.0", balance(2));

        // The context menu's delete gives the expense back to Cash.
        row = rowOf(rows, "150");
        // The long-press marks the row for the context menu, and menu item id 1 is delete.
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, row, row);
        list.onContextItemSelected(new RoboMenuItem(1));
        // 650 + 150 refunded = 800, and only the income row is left.
        assertEquals("800.0", balance(1));
        assertEquals(1, rows.getAdapter().getCount());
    }

    @Test
    public void aTransferRowIsNotOpenedForEditing() {
        // The transfer flag is "1", so only the transfer list shows the row. A tap there shows the
        // rec_traninfo toast and starts no form.
        record("100", "1", "1");
        RecView list = today("1");
        ListView rows = (ListView) list.findViewById(R.id.reclist);
        rows.performItemClick(null, 0, 0);
        assertNull(shadowOf(list).getNextStartedActivityForResult());
        assertEquals(list.getString(R.string.rec_traninfo), ShadowToast.getTextOfLatestToast());
    }
}
