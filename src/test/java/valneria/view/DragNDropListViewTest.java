package valneria.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lib.cwmoneyex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DragNDropListViewTest {

    private static final int ROW = 60;

    private static void touch(View v, int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void draggingByTheHandleDropsOnTheRowUnderTheFinger() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final DragNDropListView list = new DragNDropListView(activity);
        list.setAdapter(new ArrayAdapter<String>(activity, 0, Arrays.asList("a", "b", "c", "d", "e")) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A row as in the sort screens: a text and, at its right end, the sort handle.
                LinearLayout row = new LinearLayout(parent.getContext());
                row.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ROW));
                TextView text = new TextView(parent.getContext());
                text.setText(getItem(position));
                row.addView(text, new LinearLayout.LayoutParams(0, ROW, 1));
                View handle = new View(parent.getContext());
                handle.setId(R.id.layoutBtnSort);
                row.addView(handle, new LinearLayout.LayoutParams(40, ROW));
                return row;
            }
        });
        activity.setContentView(list);
        ShadowLooper.idleMainLooper();

        final List<String> events = new ArrayList<>();
        final View[] started = new View[2];
        list.setDropListener(new DropListener() {
            public void onDrop(int from, int to) {
                events.add("drop " + from + "->" + to);
            }
        });
        list.setRemoveListener(new RemoveListener() {
        });
        list.setDragListener(new DragListener() {
            public void onDragStart(View itemView) {
                started[0] = itemView;
                events.add("start");
            }

            public void onDragMove(int x, int y, ListView listView) {
            }

            public void onDragEnd(View itemView) {
                started[1] = itemView;
                events.add("end");
            }
        });
        int handleX = list.getWidth() - 20;

        // Row 3 dragged by its handle onto row 1.
        touch(list, MotionEvent.ACTION_DOWN, handleX, 3 * ROW + ROW / 2);
        touch(list, MotionEvent.ACTION_MOVE, handleX, 2 * ROW);
        touch(list, MotionEvent.ACTION_UP, handleX, ROW + ROW / 2);
        assertEquals(Arrays.asList("start", "end", "drop 3->1"), events);
        assertSame(list.getChildAt(3), started[0]);
        assertSame(started[0], started[1]);

        // Dropped below the last row: onto the last row. A touch beside the handle drags nothing.
        events.clear();
        touch(list, MotionEvent.ACTION_DOWN, handleX, ROW / 2);
        touch(list, MotionEvent.ACTION_UP, handleX, 20 * ROW);
        touch(list, MotionEvent.ACTION_DOWN, 10, 2 * ROW + ROW / 2);
        touch(list, MotionEvent.ACTION_UP, 10, ROW / 2);
        assertEquals(Arrays.asList("start", "end", "drop 0->4"), events);
    }
}
