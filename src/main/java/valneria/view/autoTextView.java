package valneria.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A one-line TextView that scrolls its text sideways (marquee) when it is wider than the view,
 * e.g. the query line of RecView.
 */
public class autoTextView extends TextView {

    public autoTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Starts (or restarts) the scrolling of the current text. */
    public void startScroll() {
        setSingleLine(true);
        setEllipsize(TextUtils.TruncateAt.MARQUEE);
        setMarqueeRepeatLimit(-1);
        setSelected(false);
        setSelected(true);
    }

    // The marquee only runs in a focused or selected view; the line never takes focus from the
    // controls around it, so it reports itself focused.
    @Override
    public boolean isFocused() {
        return true;
    }
}
