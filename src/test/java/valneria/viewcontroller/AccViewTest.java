/*
 * Drives the account screen under Robolectric through its buttons, dialogs and keypad, then checks
 * what the widgets show and what acc_table holds. Each test seeds or edits rows through DbHelper
 * and opens AccView. The add helper fills the account dialog, and rowMenu picks an entry from a
 * row's menu; the tests press the edit button before using it. row flattens a query into text so
 * that one string assertion covers several columns, while rows and total read the list and the
 * total line. The main looper is idled after clicks so that posted dialog and list work finishes
 * before anything is asserted.
 */
package valneria.viewcontroller;

import static valneria.view.KeypadPress.press;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lib.cwmoneyex.R;
import com.lib.valneria.MainMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import valneria.backup.DbHelper;
import valneria.lib.DateUtils;

@RunWith(RobolectricTestRunner.class)
public class AccViewTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new test instance for each test, so each test gets its own helper. It seeds
     * rows before a screen opens and reads them back after the screen acts.
     */
    private final DbHelper db = new DbHelper(context);

    /** Fills the account dialog the add button opens and presses OK. */
    private static void add(AccView screen, int typeIndex, String name, String second, String third) {
        // The add button opens the dialog. Idling the main looper lets the dialog show before
        // getLatestAlertDialog picks it up.
        screen.findViewById(R.id.mBtnAccount_acc).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((Spinner) dialog.findViewById(R.id.a_type)).setSelection(typeIndex);
        ((EditText) dialog.findViewById(R.id.a_input1)).setText(name);
        ((EditText) dialog.findViewById(R.id.a_input2)).setText(second);
        ((EditText) dialog.findViewById(R.id.a_input3)).setText(third);
        // OK either saves the entry or refuses it. The second idle runs anything the click posted
        // before the caller asserts.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Taps the row at position and clicks menu entry item. In these tests, entry 0 opens the
     * initial-amount keypad, entry 3 the edit dialog and entry 4 delete.
     */
    private static void rowMenu(AccView screen, int position, int item) {
        ((ListView) screen.findViewById(R.id.acclist)).performItemClick(null, position, position);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Runs sql and joins each row's columns with commas, ending every row with a semicolon. Two
     * rows (a, b) and (c, d) read "a,b;c,d;", and an empty result reads as an empty string.
     */
    private String row(String sql) {
        Cursor c = db.getDatabase().rawQuery(sql, null);
        StringBuilder s = new StringBuilder();
        while (c.moveToNext()) {
            for (int i = 0; i < c.getColumnCount(); i++) {
                s.append(c.getString(i)).append(i + 1 < c.getColumnCount() ? "," : ";");
            }
        }
        c.close();
        return s.toString();
    }

    /**
     * Counts every row the adapter offers, not only the rows laid out on screen.
     */
    private static int rows(AccView screen) {
        return ((ListView) screen.findViewById(R.id.acclist)).getAdapter().getCount();
    }

    /**
     * The total line has a label before the amount, so tests compare only the suffix after a
     * space.
     */
    private static String total(AccView screen) {
        return ((TextView) screen.findViewById(R.id.totalAcc)).getText().toString();
    }

    @Test
    public void accountsAreAddedGivenAnInitialAmountAndKeptWhileTheirBalanceIsNotZero() {
        String today = DateUtils.formatToday(0);
        // Two records on account 1 for today: 45 of type 1 and 300 of type 2. With no initial
        // amount, the recalculated balance is 0 + 300 - 45 = 255.
        db.addRecord("45", today, "1", "1", "1", "", "1", today + " 10:00:00", "1", "", "", "", "", "0", "1", "");
        db.addRecord("300", today, "1", "1", "1", "", "1", today + " 10:00:00", "2", "", "", "", "", "0", "1", "");
        db.close();
        // Reaches AccView the way the home screen does. The account button starts it for result,
        // and that intent is replayed into a new controller.
        MainMenu main = Robolectric.buildActivity(MainMenu.class).setup().get();
        main.findViewById(R.id.mBtnAcc).performClick();
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        AccView screen = Robolectric.buildActivity(AccView.class, intent).setup().get();

        // The balance is the initial amount plus income less expenses.
        screen.findViewById(R.id.mBtnRecalc_acc).performClick();
        // The stored accMoney is checked, not the list text; the trailing ';' from row is
        // stripped.
        assertEquals("255", row("select accMoney from acc_table where _id=1").replace(";", ""));

        // Type position 1 with rate 30 and memo usd. The new row starts with zero money and zero
        // initial amount, and gets picture m2.
        add(screen, 1, "Dollars", "30", "usd");
        assertEquals("Dollars,30,usd,0,m2,0;",
                row("select accName, accRate, accMemo, accMoney, accPic, accInit from acc_table where _id=2"));
        assertEquals(2, rows(screen));

        // An initial amount of 50 dollars: balance 50, total 255 + 50 x 30.
        screen.findViewById(R.id.mBtnEdit).performClick();
        // Row 1 is the new dollar account. Menu entry 0 opens the keypad dialog for its initial
        // amount.
        rowMenu(screen, 1, 0);
        AlertDialog keypad = (AlertDialog) ShadowDialog.getLatestDialog();
        for (String key : new String[] {"C", "5", "0"}) {
            // C clears whatever the keypad shows before 5 and 0 are keyed.
            press(keypad.getWindow().getDecorView(), key);
        }
        keypad.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // On an account with no records, the balance follows the initial amount: init 50 gives
        // money 50.
        assertEquals("50,50;", row("select accInit, accMoney from acc_table where _id=2"));
        assertTrue(total(screen).endsWith(" 1755"));

        // Deleting account 1, which has records and a 255 balance, is refused with the acc_used
        // toast, and both rows remain.
        rowMenu(screen, 0, 4);
        assertEquals(context.getString(R.string.acc_used), ShadowToast.getTextOfLatestToast());
        assertEquals(2, rows(screen));

        // A card account needs both the card number and the verify code.
        add(screen, 4, "Card", "1234567890", "");
        // Type 4 with a number but an empty third field is refused with a toast, and no third row
        // is written.
        assertEquals(context.getString(R.string.warrning_easycard_empty), ShadowToast.getTextOfLatestToast());
        assertEquals("2;", row("select count(*) from acc_table"));
    }

    @Test
    public void aNewAccountCanBeAddedAfterTheLastOneWasDeleted() {
        // A fresh database opened with a plain intent; row 0 is its only row.
        AccView screen = Robolectric.buildActivity(AccView.class, new Intent(context, AccView.class))
                .setup().get();
        screen.findViewById(R.id.mBtnEdit).performClick();
        // With no records seeded, deleting row 0 succeeds and leaves the list empty.
        rowMenu(screen, 0, 4);
        assertEquals(0, rows(screen));
        // Adding into an empty table still works. Type 0 gets picture m1, and the select has no
        // where clause, so it returns only that row.
        add(screen, 0, "Wallet", "1", "");
        assertEquals(1, rows(screen));
        assertEquals("Wallet,m1;", row("select accName, accPic from acc_table"));
    }

    @Test
    public void aTransferStartedHereShowsInTheBalancesOnReturn() {
        // Account 1 is given 500, and a card account named Bank is inserted beside it.
        db.updateColumn("acc_table", 1, "accMoney", "500");
        db.insertCardAccount("Bank", "1", "", "m2", "", "");
        AccView screen = Robolectric.buildActivity(AccView.class, new Intent(context, AccView.class))
                .setup().get();
        // The transfer button starts TransView for result. Its intent is kept so the result can be
        // fed back later.
        screen.findViewById(R.id.mBtnTrans_acc).performClick();
        Intent intent = shadowOf(screen).getNextStartedActivityForResult().intent;
        TransView transfer = Robolectric.buildActivity(TransView.class, intent).setup().get();
        Spinner to = (Spinner) transfer.findViewById(R.id.transTo);
        // Selects the destination entry whose label starts with Bank; if several entries match,
        // the last one wins.
        for (int i = 0; i < to.getCount(); i++) {
            if (to.getItemAtPosition(i).toString().startsWith("Bank")) {
                to.setSelection(i);
            }
        }
        ((EditText) transfer.findViewById(R.id.transMoney)).setText("120");
        // Saving 120 finishes TransView with a result, which is then delivered to AccView as it
        // would be on return.
        transfer.findViewById(R.id.transSave).performClick();
        ShadowLooper.idleMainLooper();
        shadowOf(screen).receiveResult(intent, shadowOf(transfer).getResultCode(),
                shadowOf(transfer).getResultIntent());

        ListView list = (ListView) screen.findViewById(R.id.acclist);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A fresh row view for each position lets every adapter row be checked, whether it is
            // laid out or not.
            View row = list.getAdapter().getView(i, null, list);
            String name = ((TextView) row.findViewById(R.id.accTitle)).getText().toString();
            String money = ((TextView) row.findViewById(R.id.accMoney)).getText().toString();
            // Bank gains 120, and the other account, which had 500, shows 500 - 120 = 380.
            assertTrue(money.endsWith(name.equals("Bank") ? " 120" : " 380"));
        }
        // A transfer moves money between accounts, so the total stays 120 + 380 = 500.
        assertTrue(total(screen).endsWith(" 500"));
    }

    /**
     * Opens AccView directly with no extras.
     */
    private AccView open() {
        return Robolectric.buildActivity(AccView.class, new Intent(context, AccView.class)).setup().get();
    }

    @Test
    public void theAddDialogStartsEmptyAndLeavesTheFirstAccountAlone() {
        AccView screen = open();
        screen.findViewById(R.id.mBtnAccount_acc).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((Spinner) dialog.findViewById(R.id.a_type)).setSelection(1);
        // The looper runs any work the type change posted before input2 is read, and input2 must
        // still be empty.
        ShadowLooper.idleMainLooper();
        assertEquals("", ((EditText) dialog.findViewById(R.id.a_input2)).getText().toString());
        // Cancelling the add dialog must not carry its type choice into row 0's edit dialog, which
        // still shows position 0.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        screen.findViewById(R.id.mBtnEdit).performClick();
        rowMenu(screen, 0, 3);
        assertEquals(0, ((Spinner) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.a_type)).getSelectedItemPosition());
    }

    @Test
    public void anAccountRenamedAfterARefusedDeleteShowsItsNewName() {
        // With accInit 5, the delete of row 0 is refused, and the same row is then renamed through
        // entry 3.
        db.updateColumn("acc_table", 1, "accInit", "5");
        AccView screen = open();
        screen.findViewById(R.id.mBtnEdit).performClick();
        rowMenu(screen, 0, 4);
        rowMenu(screen, 0, 3);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.a_input1)).setText("Purse");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ListView list = (ListView) screen.findViewById(R.id.acclist);
        // getChildAt reads the row actually laid out, so this checks that the list redrew after
        // the rename rather than checking a freshly built view.
        assertEquals("Purse", ((TextView) list.getChildAt(0).findViewById(R.id.accTitle)).getText().toString());
    }

    @Test
    public void aNegativeInitialAmountKeepsItsFraction() {
        AccView screen = open();
        screen.findViewById(R.id.mBtnEdit).performClick();
        rowMenu(screen, 0, 0);
        AlertDialog keypad = (AlertDialog) ShadowDialog.getLatestDialog();
        // The minus key is found by its label, U+2212, not an ASCII hyphen. The keyed value is
        // minus 12.5.
        for (String key : new String[] {"C", "\u2212", "1", "2", ".", "5"}) {
            press(keypad.getWindow().getDecorView(), key);
        }
        keypad.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Both the sign and the fraction reach accInit as the text -12.5.
        assertEquals("-12.5;", row("select accInit from acc_table where _id=1"));
    }
}
