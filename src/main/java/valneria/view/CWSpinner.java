package valneria.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

/**
 * A Spinner that picks from its own dialog: the adapter's rows plus a last "add new" entry.
 * Picking a row selects it as usual; picking "add new" calls the OnItemSelectedListener with
 * position -1 and leaves the selection as it was.
 */
public class CWSpinner extends Spinner {

    private String dialogTitle;
    private String addLabel;
    private int colorMode;
    private OnItemSelectedListener listener;
    // The position selected through selectItem, whose notification is not passed on.
    private int silentPosition = INVALID_POSITION;
    // The last position the listener was told of (or selected through selectItem).
    private int lastSelection = INVALID_POSITION;

    // Dialog mode: a drop-down Spinner would also open its own list on a touch-and-drag,
    // bypassing performClick and the "add new" entry.
    public CWSpinner(Context context) {
        super(context, MODE_DIALOG);
    }

    public CWSpinner(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.spinnerStyle, MODE_DIALOG);
    }

    public CWSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle, MODE_DIALOG);
    }

    /** The chooser dialog's title and the label of its "add new" entry. */
    public void setDialogText(String title, String addLabel) {
        this.dialogTitle = title;
        this.addLabel = addLabel;
    }

    /** The background resource of the chooser dialog's title bar. */
    public void setColorMode(int resId) {
        this.colorMode = resId;
    }

    @Override
    public void setOnItemSelectedListener(OnItemSelectedListener l) {
        listener = l;
        if (l == null) {
            super.setOnItemSelectedListener(null);
            return;
        }
        super.setOnItemSelectedListener(new OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                boolean silent = position == silentPosition;
                silentPosition = INVALID_POSITION;
                lastSelection = position;
                if (!silent && listener != null) {
                    listener.onItemSelected(parent, view, position, id);
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
                if (listener != null) {
                    listener.onNothingSelected(parent);
                }
            }
        });
    }

    /**
     * Selects position at once (getSelectedItemPosition returns it right away) without telling
     * the listener. Positions outside the adapter are ignored.
     */
    public void selectItem(int position, boolean animate) {
        if (position < 0 || position >= getCount()) {
            return;
        }
        if (position != getSelectedItemPosition()) {
            silentPosition = position;
        }
        lastSelection = position;
        setSelection(position, animate);
    }

    /** Goes back to the last real selection after an "add new" that added nothing. */
    public void restoreSelection() {
        if (lastSelection >= 0 && lastSelection < getCount()
                && lastSelection != getSelectedItemPosition()) {
            selectItem(lastSelection, false);
        }
    }

    @Override
    public boolean performClick() {
        final SpinnerAdapter adapter = getAdapter();
        final int count = adapter == null ? 0 : adapter.getCount();
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        if (colorMode != 0 && dialogTitle != null) {
            TextView title = new TextView(getContext());
            title.setText(dialogTitle);
            title.setTextColor(Color.WHITE);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            int pad = (int) (16 * getResources().getDisplayMetrics().density);
            title.setPadding(pad, pad, pad, pad);
            title.setBackgroundResource(colorMode);
            builder.setCustomTitle(title);
        } else if (dialogTitle != null) {
            builder.setTitle(dialogTitle);
        }
        builder.setAdapter(new ChooserAdapter(adapter, count), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (which < count) {
                    setSelection(which);
                } else if (listener != null) {
                    listener.onItemSelected(CWSpinner.this, null, -1, -1);
                }
            }
        });
        builder.show();
        return true;
    }

    /** The adapter's rows followed by the "add new" entry. */
    private class ChooserAdapter extends BaseAdapter {
        private final SpinnerAdapter rows;
        private final int count;

        ChooserAdapter(SpinnerAdapter rows, int count) {
            this.rows = rows;
            this.count = count;
        }

        public int getCount() {
            return count + 1;
        }

        public Object getItem(int position) {
            return position < count ? rows.getItem(position) : addLabel;
        }

        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return position < count ? 0 : 1;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            if (position < count) {
                return rows.getDropDownView(position, convertView, parent);
            }
            TextView add = (TextView) convertView;
            if (add == null) {
                add = new TextView(parent.getContext());
                int pad = (int) (16 * getResources().getDisplayMetrics().density);
                add.setPadding(pad, pad, pad, pad);
                add.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            }
            add.setText(addLabel);
            return add;
        }
    }
}
