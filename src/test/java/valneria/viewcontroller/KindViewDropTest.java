/*
 * Drives KindView's sort mode with raw touch events and checks the stored order of the
 * sub-categories under kind 1. The test seeds four sub-categories, opens the screen and turns
 * sorting on. It then sends down, move and up sequences through touch, aimed at the handle centres
 * that handleOf computes. After each drop it compares order's database read against an expected
 * list rebuilt with remove and add. The list and its handles are looked up again after each
 * main-looper idle, so every position comes from the rows as currently laid out.
 */
package valneria.viewcontroller;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.lib.cwmoneyex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import valneria.backup.DbHelper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KindViewDropTest {

    /**
     * Builds a single-pointer event with down time and event time both set to now and no meta
     * state. It dispatches the event straight to the view, so the list's own touch handling sees
     * it, then recycles it back to the MotionEvent pool.
     */
    private static void touch(View v, int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** The centre of row's sort handle, in the list's coordinates. */
    private static int[] handleOf(ListView list, int row) {
        // Rows are addressed by child index, so row means a visible row, not an adapter position;
        // the handle is looked up inside that row's view.
        View handle = list.getChildAt(row).findViewById(R.id.layoutBtnSort);
        // getDrawingRect gives the handle's bounds in its own coordinates; offsetting through its
        // ancestors converts them to the list's coordinates, which is where the touch events are
        // sent.
        Rect r = new Rect();
        handle.getDrawingRect(r);
        ((ViewGroup) list).offsetDescendantRectToMyCoords(handle, r);
        return new int[] {r.centerX(), r.centerY()};
    }

    private static List<String> order(DbHelper db) {
        List<String> names = new ArrayList<>();
        // Sub-categories of kind 1 come back highest sort value first, which is the order a drop
        // changes.
        Cursor c = db.getDatabase().rawQuery("select kindstext from kinds_table where kindid=1 order by sort desc", null);
        while (c.moveToNext()) {
            names.add(c.getString(0));
        }
        c.close();
        return names;
    }

    @Test
    public void draggingARowByItsHandleMovesItAboveTheRowDroppedOn() {
        DbHelper db = new DbHelper(RuntimeEnvironment.getApplication());
        db.addKind("Food", "k1");
        for (String name : new String[] {"A", "B", "C", "D"}) {
            db.addSubKind(1, name);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), KindView.class);
        intent.putExtra("kind", "1");
        intent.putExtra("type", 1);
        intent.putExtra("startDate", "2026/01/01");
        intent.putExtra("endDate", "2026/12/31");
        KindView activity = Robolectric.buildActivity(KindView.class, intent).setup().get();
        // The starting order is read back rather than assumed, so every expectation below derives
        // from the sort values the database actually holds.
        List<String> before = order(db);
        // Turns sort mode on; idling the main looper lets posted work finish before the handles
        // are measured.
        activity.findViewById(R.id.mBtnSort).performClick();
        ShadowLooper.idleMainLooper();

        // The fourth row, dragged by its handle onto the second row, lands just above it.
        ListView list = (ListView) activity.findViewById(R.id.prelist_kind);
        int[] from = handleOf(list, 3);
        int[] onto = handleOf(list, 1);
        touch(list, MotionEvent.ACTION_DOWN, from[0], from[1]);
        touch(list, MotionEvent.ACTION_MOVE, onto[0], onto[1]);
        touch(list, MotionEvent.ACTION_UP, onto[0], onto[1]);
        List<String> expected = new ArrayList<>(before);
        // Removing index 3 and reinserting it at 1 turns [w, x, y, z] into [w, z, x, y]: the
        // dragged row sits just above the row it was dropped on.
        expected.add(1, expected.remove(3));
        assertEquals(expected, order(db));

        // Dropped below the rows shown, the first row counts as dropped on the last one shown.
        ShadowLooper.idleMainLooper();
        list = (ListView) activity.findViewById(R.id.prelist_kind);
        from = handleOf(list, 0);
        touch(list, MotionEvent.ACTION_DOWN, from[0], from[1]);
        // There is no move event here: the up lands one pixel above the list's bottom edge, below
        // the last row shown.
        touch(list, MotionEvent.ACTION_UP, from[0], list.getHeight() - 1);
        // With positions 0 to 4 shown, removing the first entry shifts the last shown row to index
        // 3, and inserting at 3 puts the moved name just above it, as with any other drop.
        expected.add(list.getLastVisiblePosition() - 1, expected.remove(0));
        assertEquals(expected, order(db));

        // A touch beside the handle drags nothing.
        ShadowLooper.idleMainLooper();
        list = (ListView) activity.findViewById(R.id.prelist_kind);
        // x = 5 lies near the row's left edge, away from the handle's centre, so after the up the
        // order must still equal the result of the second drop.
        touch(list, MotionEvent.ACTION_DOWN, 5, handleOf(list, 0)[1]);
        touch(list, MotionEvent.ACTION_UP, 5, handleOf(list, 2)[1]);
        assertEquals(expected, order(db));
    }
}
