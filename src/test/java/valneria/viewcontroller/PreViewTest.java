/*
 * Robolectric tests of the budget screen PreView. Helpers add a category through the add dialog
 * and its icon picker, open a row's edit-mode menu, build row views, and read single values from
 * SQLite to check what the screen stored. The tests reach the screen from the home grid and set a
 * budget on the keypad, then check the progress bar. They also check that categories with any
 * records refuse deletion, even when those records fall outside the shown period, and that the
 * income tab switches to the income categories kept in in_kind_table.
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
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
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
public class PreViewTest {

    /**
     * JUnit creates a new test instance for each test method, so each test gets its own helper on
     * the application context.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final DbHelper db = new DbHelper(context);

    /** Names the new category and picks the icon with the given id in the icon dialog. */
    private static void addCategory(PreView screen, String name, int iconId) {
        screen.findViewById(R.id.mBtnKind_pre).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.findViewById(R.id.preIcon_kind).performClick();
        ShadowDialog.getLatestDialog().findViewById(iconId).performClick();
        ((EditText) dialog.findViewById(R.id.input_kind)).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Builds a detached row view straight from the adapter, so its widgets can be read without
     * layout.
     */
    private static View row(PreView screen, int position) {
        ListView list = (ListView) screen.findViewById(R.id.prelist);
        return list.getAdapter().getView(position, null, list);
    }

    /** Taps a row in edit mode and picks an item of its menu. */
    private static void rowMenu(PreView screen, int position, int item) {
        ((ListView) screen.findViewById(R.id.prelist)).performItemClick(null, position, position);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Returns the first column of the first row as a string, or null when the query yields no
     * rows; the cursor is always closed.
     */
    private String column(String sql) {
        Cursor c = db.getDatabase().rawQuery(sql, null);
        String value = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return value;
    }

    @Test
    public void budgetsScreenAddsCategoriesSetsBudgetsAndDeletesOnlyUnusedOnes() {
        String today = DateUtils.formatToday(0);
        // A 45 expense today in kind 1, sub-kind 1, account 1, which gives Food a spend inside the
        // screen's range.
        db.addRecord("45", today, "1", "1", "1", "", "1", today + " 10:00:00", "1", "", "", "", "", "0", "1", "");
        db.close();
        MainMenu main = Robolectric.buildActivity(MainMenu.class).setup().get();
        GridView grid = (GridView) main.findViewById(R.id.myGrid);
        grid.performItemClick(null, 2, 2);
        // Grid position 2 starts PreView for a result. Robolectric does not launch it, so the
        // screen is built from that Intent.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        PreView screen = Robolectric.buildActivity(PreView.class, intent).setup().get();

        // The fifth expense icon is stored as pic "k5", and the list grows to the seeded Food row
        // plus Books.
        addCategory(screen, "Books", R.id.preIcon_kind5);
        assertEquals("k5", column("select pic from kind_table where kindtext='Books'"));
        assertEquals(2, ((ListView) screen.findViewById(R.id.prelist)).getAdapter().getCount());

        // Budget 60 for Food, which has 45 spent: the bar shows 75 %.
        screen.findViewById(R.id.mBtnEdit).performClick();
        rowMenu(screen, 0, 1);
        AlertDialog keypad = (AlertDialog) ShadowDialog.getLatestDialog();
        // "C" clears the keypad, then 6 and 0 enter 60. 45 spent of a 60 budget is 75 % on the
        // bar.
        for (String key : new String[] {"C", "6", "0"}) {
            press(keypad.getWindow().getDecorView(), key);
        }
        keypad.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("60", column("select preMoney from kind_table where _id=1"));
        assertEquals(75, ((ProgressBar) row(screen, 0).findViewById(R.id.preProgress)).getProgress());

        // Food has the 45 record, so delete shows the pre_delete1 toast; the unused Books row is
        // removed, leaving one row.
        rowMenu(screen, 0, 2);
        assertEquals(context.getString(R.string.pre_delete1), ShadowToast.getTextOfLatestToast());
        rowMenu(screen, 1, 2);
        assertEquals("0", column("select count(*) from kind_table where kindtext='Books'"));
        assertEquals(1, ((ListView) screen.findViewById(R.id.prelist)).getAdapter().getCount());

        // Row menu item 4 opens the sub-categories of that category for the same range.
        rowMenu(screen, 0, 4);
        // The sub-category screen gets kind "1", type 1 (expense) and the start date of this
        // screen's range.
        Intent kinds = shadowOf(screen).getNextStartedActivity();
        assertEquals(KindView.class.getName(), kinds.getComponent().getClassName());
        assertEquals("1", kinds.getStringExtra("kind"));
        assertEquals(1, kinds.getIntExtra("type", 0));
        assertEquals(intent.getStringExtra("startDate"), kinds.getStringExtra("startDate"));
    }

    @Test
    public void aCategoryWhoseRecordsLieOutsideThePeriodIsNotDeleted() {
        // Dated 2025/05/05, this record lies outside a range of just today, yet deleting its
        // category is still refused and kind_table keeps its single row.
        db.addRecord("8", "2025/05/05", "1", "1", "1", "", "1", "2025/05/05 10:00:00", "1", "", "", "", "", "0", "1", "");
        String today = DateUtils.formatToday(0);
        Intent intent = new Intent(context, PreView.class).putExtra("kind", "5").putExtra("type", 1)
                .putExtra("startDate", today).putExtra("endDate", today);
        PreView screen = Robolectric.buildActivity(PreView.class, intent).setup().get();
        screen.findViewById(R.id.mBtnEdit).performClick();
        rowMenu(screen, 0, 2);
        assertEquals(context.getString(R.string.pre_delete1), ShadowToast.getTextOfLatestToast());
        assertEquals("1", column("select count(*) from kind_table"));
    }

    @Test
    public void incomeTabReopensTheScreenOnTheIncomeCategories() {
        Intent intent = new Intent(context, PreView.class).putExtra("kind", "5").putExtra("type", 1)
                .putExtra("startDate", "2026/01/01").putExtra("endDate", "2026/01/31");
        PreView expense = Robolectric.buildActivity(PreView.class, intent).setup().get();
        ((RadioButton) expense.findViewById(R.id.opt_2)).performClick();
        assertTrue(expense.isFinishing());
        Intent next = shadowOf(expense).getNextStartedActivity();
        assertEquals(2, next.getIntExtra("type", 0));

        PreView income = Robolectric.buildActivity(PreView.class, next).setup().get();
        // The first income row is the seeded income category named by seed_inkind.
        assertEquals(context.getString(R.string.seed_inkind),
                ((TextView) row(income, 0).findViewById(R.id.preTitle)).getText().toString());
        // An income icon is stored as "i3" in in_kind_table; the expense table gets no Bonus row.
        addCategory(income, "Bonus", R.id.preIcon_in_kind3);
        assertEquals("i3", column("select pic from in_kind_table where kindtext='Bonus'"));
        assertEquals("0", column("select count(*) from kind_table where kindtext='Bonus'"));
    }
}
