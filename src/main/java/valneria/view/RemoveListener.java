package valneria.view;

/**
 * Marks the row-removal listener of DragNDropListView. The list removes no rows by itself, so it
 * calls nothing on it.
 */
public interface RemoveListener {
}
