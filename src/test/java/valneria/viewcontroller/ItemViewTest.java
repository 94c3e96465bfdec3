/*
 * Covers the item screen: per-item totals for a period, a recompute over all dates, adding an
 * item, listing an item's records, and refused deletes. The first test reaches ItemView through a
 * long press on MainMenu's grid; the second opens it with a one-day period. out builds a row view
 * and reads its amount text, and the last word of that text is the figure compared. rowMenu taps a
 * row and picks an entry from its menu, and the tests press the edit button before using it.
 */
package valneria.viewcontroller;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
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
import org.robolectric.shadows.ShadowToast;

import valneria.backup.DbHelper;
import valneria.lib.DateUtils;

@RunWith(RobolectricTestRunner.class)
public class ItemViewTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static String out(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.preOut_Item)).getText().toString();
    }

    /**
     * In these tests, entry 1 recomputes the row's total and entry 2 deletes the row.
     */
    private static void rowMenu(ListView list, int position, int item) {
        list.performItemClick(null, position, position);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void itemsShowPeriodTotalsRecomputeOverAllDatesAndDeleteOnlyWhenUnused() {
        String today = DateUtils.formatToday(0);
        DbHelper db = new DbHelper(context);
        // 45 is dated today and 8 is on a fixed date outside the period the screen opens with, so
        // at first only the 45 counts.
        db.addRecord("45", today, "1", "1", "1", "", "1", today + " 10:00:00", "1", "", "", "", "", "0", "1", "");
        db.addRecord("8", "2025/05/05", "1", "1", "1", "", "1", "2025/05/05 10:00:00", "1", "", "", "", "", "0", "1", "");
        db.close();
        MainMenu main = Robolectric.buildActivity(MainMenu.class).setup().get();
        GridView grid = (GridView) main.findViewById(R.id.myGrid);
        // A long press on grid position 2, followed by menu entry 2, starts ItemView for result.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 2, 2);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        ItemView screen = Robolectric.buildActivity(ItemView.class, intent).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.prelist_item);
        assertEquals(1, list.getAdapter().getCount());
        // The row text ends with the amount after its last space, so only that suffix is compared.
        assertEquals(" 45", out(list, 0).substring(out(list, 0).lastIndexOf(' ')));

        screen.findViewById(R.id.mBtnKind_item).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.input)).setText("Trip");
        // The new item Trip appears as a second row.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2, list.getAdapter().getCount());

        // A tap lists the item's records.
        list.performItemClick(null, 0, 0);
        // Row 0 is item 1, and its id is sent as the item extra.
        assertEquals("1", shadowOf(screen).getNextStartedActivity().getStringExtra("item"));

        screen.findViewById(R.id.mBtnEdit).performClick();
        // Recomputing over all dates adds the 8 from outside the period: 45 + 8 = 53.
        rowMenu(list, 0, 1);
        assertEquals(" 53", out(list, 0).substring(out(list, 0).lastIndexOf(' ')));
        // Item 1 has records, so its delete is refused with the item_delete1 toast.
        rowMenu(list, 0, 2);
        assertEquals(context.getString(R.string.item_delete1), ShadowToast.getTextOfLatestToast());
        // Trip has no records and is deleted, leaving one row on screen and one row in item_table.
        rowMenu(list, 1, 2);
        assertEquals(1, list.getAdapter().getCount());
        Cursor c = db.getDatabase().rawQuery("select itemtext from item_table", null);
        assertEquals(1, c.getCount());
        c.close();
    }

    @Test
    public void anItemWhoseRecordsLieOutsideThePeriodIsNotDeleted() {
        DbHelper db = new DbHelper(context);
        // The only record lies on a fixed date, while the screen's period covers today alone.
        db.addRecord("8", "2025/05/05", "1", "1", "1", "", "1", "2025/05/05 10:00:00", "1", "", "", "", "", "0", "1", "");
        db.close();
        String today = DateUtils.formatToday(0);
        Intent period = new Intent(context, ItemView.class).putExtra("startDate", today).putExtra("endDate", today);
        ItemView screen = Robolectric.buildActivity(ItemView.class, period).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.prelist_item);
        screen.findViewById(R.id.mBtnEdit).performClick();
        // Although the period shows no records for row 0, its delete is still refused and the row
        // stays.
        rowMenu(list, 0, 2);
        assertEquals(context.getString(R.string.item_delete1), ShadowToast.getTextOfLatestToast());
        assertEquals(1, list.getAdapter().getCount());
    }
}
