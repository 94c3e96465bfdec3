package valneria.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The record list; it behaves as a plain ListView. RecView declares a RefreshListener, which
 * nothing attaches.
 */
public class PullToRefreshListView extends ListView {

    public static interface RefreshListener {
        void onRefresh();
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
