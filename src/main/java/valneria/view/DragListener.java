package valneria.view;

import android.view.View;
import android.widget.ListView;

/**
 * Follows a drag in DragNDropListView: onDragStart gets the row being dragged, onDragMove every
 * move of the finger, onDragEnd the same row once the finger is lifted (before the drop).
 */
public interface DragListener {
    void onDragStart(View itemView);

    void onDragMove(int x, int y, ListView listView);

    void onDragEnd(View itemView);
}
