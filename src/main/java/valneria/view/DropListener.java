package valneria.view;

/**
 * Told by DragNDropListView where a dragged row was dropped: from is the dragged row's adapter
 * position, to the position of the row under the drop point.
 */
public interface DropListener {
    void onDrop(int from, int to);
}
