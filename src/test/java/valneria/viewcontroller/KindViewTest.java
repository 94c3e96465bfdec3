/*
 * Exercises KindView's sub-category dialogs against the real DbHelper database. It covers adding
 * through the add button, renaming by clicking a row, and deleting from edit mode, where a
 * sub-category that records still use is refused with a toast. open builds the screen with the
 * period bounds that DateUtils gives for range indexes 2 and 3. enter fills and confirms the
 * latest text dialog, and names reads the stored names for kind 1 in insertion order. Type 1
 * screens write to kinds_table and type 2 screens to in_kinds_table.
 */
package valneria.viewcontroller;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;

import com.lib.cwmoneyex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import valneria.backup.DbHelper;
import valneria.lib.DateUtils;

@RunWith(RobolectricTestRunner.class)
public class KindViewTest {

    /**
     * Both fields are created for each test instance, so each test works through its own helper
     * over the application's database.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final DbHelper db = new DbHelper(context);

    private KindView open(int type) {
        Intent intent = new Intent(context, KindView.class).putExtra("kind", "1").putExtra("type", type)
                .putExtra("startDate", DateUtils.getPeriodRange(context, 2))
                .putExtra("endDate", DateUtils.getPeriodRange(context, 3));
        return Robolectric.buildActivity(KindView.class, intent).setup().get();
    }

    /**
     * Acts on the most recently shown AlertDialog, so it must follow the click that opened that
     * dialog; idling the looper lets work posted by the positive button finish before anything is
     * asserted.
     */
    private static void enter(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.input)).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private String names(String table) {
        StringBuilder names = new StringBuilder();
        // Ordering by _id lists names in insertion order, each followed by ';', so the seed plus
        // one added name reads as the seed name, then ";Sweets;".
        Cursor c = db.getDatabase().rawQuery("select kindstext from " + table + " where kindid=1 order by _id", null);
        while (c.moveToNext()) {
            names.append(c.getString(0)).append(';');
        }
        c.close();
        return names.toString();
    }

    @Test
    public void subCategoriesAreAddedRenamedAndDeletedOnlyWhenUnused() {
        String today = DateUtils.formatToday(0);
        // A record dated today falls inside the screen's period and is what makes the first row
        // count as used further down.
        db.addRecord("45", today, "1", "1", "1", "", "1", today + " 10:00:00", "1", "", "", "", "", "0", "1", "");
        String meals = context.getString(R.string.seed_subkind);
        KindView screen = open(1);
        screen.findViewById(R.id.mBtnKind_kind).performClick();
        enter("Snacks");
        ListView list = (ListView) screen.findViewById(R.id.prelist_kind);
        // The seeded sub-category plus Snacks gives two rows.
        assertEquals(2, list.getAdapter().getCount());

        // Outside edit mode, clicking row 1 opens a dialog whose text replaces Snacks, as the next
        // assertion shows.
        list.performItemClick(null, 1, 1);
        enter("Sweets");
        assertEquals(meals + ";Sweets;", names("kinds_table"));

        screen.findViewById(R.id.mBtnEdit).performClick();
        list.performItemClick(null, 0, 0);
        // Option 1 of the row's menu deletes; for the used row it only shows skind_used and leaves
        // the table as it was.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(context.getString(R.string.skind_used), ShadowToast.getTextOfLatestToast());
        list.performItemClick(null, 1, 1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(meals + ";", names("kinds_table"));
        // Only the unused row was removed, leaving the seeded one.
        assertEquals(1, list.getAdapter().getCount());

        // Income sub-categories go to their own table.
        KindView income = open(2);
        income.findViewById(R.id.mBtnKind_kind).performClick();
        enter("Tips");
        assertEquals(context.getString(R.string.seed_insubkind) + ";Tips;", names("in_kinds_table"));
        assertEquals(meals + ";", names("kinds_table"));
    }

    @Test
    public void aSubCategoryWhoseRecordsLieOutsideThePeriodIsNotDeleted() {
        // The only record is dated 2025/05/05, outside the screen's period, yet deletion is still
        // refused, so the usage check is not limited to the period shown.
        db.addRecord("8", "2025/05/05", "1", "1", "1", "", "1", "2025/05/05 10:00:00", "1", "", "", "", "", "0", "1", "");
        KindView screen = open(1);
        ListView list = (ListView) screen.findViewById(R.id.prelist_kind);
        screen.findViewById(R.id.mBtnEdit).performClick();
        list.performItemClick(null, 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(context.getString(R.string.skind_used), ShadowToast.getTextOfLatestToast());
        assertEquals(context.getString(R.string.seed_subkind) + ";", names("kinds_table"));
    }
}
