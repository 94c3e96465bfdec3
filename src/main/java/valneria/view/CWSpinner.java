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
    // The last position reported as selected (as AdapterView's own record of it, which
    // setAdapter clears): a selection elsewhere will be reported, one here will not.
    private int reported = INVALID_POSITION;
    // The position selected through selectItem, whose report is not passed on.
    private int silentPosition = INVALID_POSITION;

    // Dialog mode: a drop-down Spinner would also open its own list on a touch-and-drag,
    // bypassing performClick and the "add new" entry.
    public CWSpinner(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.spinnerStyle, MODE_DIALOG);
        init();
    }

    // Every selection report passes here, also while the caller has no listener set, so that
    // "reported" stays in step.
    private void init() {
        super.setOnItemSelectedListener(new OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                boolean silent = position == silentPosition;
                silentPosition = INVALID_POSITION;
                reported = position;
                if (!silent && listener != null) {
                    listener.onItemSelected(parent, view, position, id);
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
                reported = INVALID_POSITION;
                if (listener != null) {
                    listener.onNothingSelected(parent);
                }
            }
        });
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
    }

    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        reported = INVALID_POSITION;
        silentPosition = INVALID_POSITION;
        super.setAdapter(adapter);
    }

    /**
     * Selects position at once (getSelectedItemPosition returns it right away) without telling
     * the listener. Positions outside the adapter are ignored.
     */
    public void selectItem(int position, boolean animate) {
        if (position < 0 || position >= getCount()) {
            return;
        }
        if (position != reported) {
            silentPosition = position;
        }
        setSelection(position, animate);
    }

    /**
     * Puts back the last reported selection after an "add new" that added nothing. Picking
     * "add new" does not move the selection, so normally it is still in place.
     */
    public void restoreSelection() {
        if (reported >= 0 && reported < getCount() && reported != getSelectedItemPosition()) {
            selectItem(reported, false);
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
