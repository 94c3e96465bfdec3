package valneria.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.lib.cwmoneyex.R;

/**
 * A ListView whose rows can be dragged to another place by their sort handle (the visible
 * R.id.layoutBtnSort / R.id.btnSort of a row). While a row is dragged a copy of it follows the
 * finger; on release the DropListener gets the dragged row's position and the position of the row
 * under the finger. Without listeners, or when a touch starts outside a visible handle, it is a
 * plain ListView.
 */
public class DragNDropListView extends ListView {

    private DropListener dropListener;
    private DragListener dragListener;

    private int dragPosition = INVALID_POSITION;
    private View dragRow;
    private Bitmap dragBitmap;
    private int dragY;
    private int grabOffset;
    private final Paint dragPaint = new Paint();

    public DragNDropListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDropListener(DropListener l) {
        dropListener = l;
    }

    /** The list removes no rows, so the listener is not kept. */
    public void setRemoveListener(RemoveListener l) {
    }

    public void setDragListener(DragListener l) {
        dragListener = l;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN && (dropListener != null || dragListener != null)) {
            int x = (int) ev.getX();
            int y = (int) ev.getY();
            int position = pointToPosition(x, y);
            if (position != INVALID_POSITION) {
                View row = getChildAt(position - getFirstVisiblePosition());
                if (row != null && onHandle(row, x, y)) {
                    startDrag(row, position, y);
                    return true;
                }
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (dragRow == null) {
            return super.onTouchEvent(ev);
        }
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                dragY = y;
                // Near the top or bottom edge the list scrolls, so rows out of sight can be reached.
                int edge = getHeight() / 6;
                if (y < edge) {
                    smoothScrollBy(-edge / 4, 0);
                } else if (y > getHeight() - edge) {
                    smoothScrollBy(edge / 4, 0);
                }
                if (dragListener != null) {
                    dragListener.onDragMove(x, y, this);
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                int from = dragPosition;
                int to = dropPosition(y);
                stopDrag();
                // The drop handlers may rebuild the whole screen, so everything above is finished
                // before they run.
                if (ev.getAction() == MotionEvent.ACTION_UP && to != INVALID_POSITION
                        && dropListener != null) {
                    dropListener.onDrop(from, to);
                }
                break;
        }
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (dragBitmap != null) {
            canvas.drawBitmap(dragBitmap, 0, dragY - grabOffset, dragPaint);
        }
    }

    /** True when (x, y) lies on the row's sort handle and the handle is shown. */
    private boolean onHandle(View row, int x, int y) {
        View handle = row.findViewById(R.id.layoutBtnSort);
        if (handle == null || !handle.isShown()) {
            handle = row.findViewById(R.id.btnSort);
        }
        if (handle == null || !handle.isShown()) {
            return false;
        }
        Rect hit = new Rect();
        handle.getDrawingRect(hit);
        offsetDescendantRectToMyCoords(handle, hit);
        return hit.contains(x, y);
    }

    private void startDrag(View row, int position, int y) {
        dragRow = row;
        dragPosition = position;
        dragY = y;
        grabOffset = y - row.getTop();
        if (row.getWidth() > 0 && row.getHeight() > 0) {
            dragBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
            row.draw(new Canvas(dragBitmap));
            dragPaint.setAlpha(0xb0);
        }
        if (dragListener != null) {
            dragListener.onDragStart(row);
        }
        invalidate();
    }

    private void stopDrag() {
        if (dragListener != null) {
            dragListener.onDragEnd(dragRow);
        }
        dragRow = null;
        dragPosition = INVALID_POSITION;
        if (dragBitmap != null) {
            dragBitmap.recycle();
            dragBitmap = null;
        }
        invalidate();
    }

    /**
     * The position of the row under height y (a divider counts with the row below it; above or
     * below the rows, the first or last row shown).
     */
    private int dropPosition(int y) {
        int children = getChildCount();
        if (getCount() == 0 || children == 0) {
            return INVALID_POSITION;
        }
        int i = 0;
        while (i < children - 1 && y >= getChildAt(i).getBottom()) {
            i++;
        }
        return Math.max(0, Math.min(getFirstVisiblePosition() + i, getCount() - 1));
    }
}
