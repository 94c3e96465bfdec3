/*
 * Lists every item with its money-out and money-in totals for a date range passed in by the
 * launching activity, and lets the user add, rename, delete, total and reorder items. onCreate
 * loads the accounts and then the items into five parallel lists indexed by row position, which
 * ItemAdapter reads to build rows. computeTotal runs one query per item and direction to fill the
 * totals. The edit button shows per-row info buttons that open the action menu, and the sort
 * button shows drag handles. A drop writes a new rev1 value and then rebuilds everything by
 * calling onCreate again.
 */
package valneria.viewcontroller;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lib.valneria.AppUtils;
import com.lib.cwmoneyex.R;

import valneria.common.AnalyticsTracker;
import valneria.common.Constants.DisplayMode;
import valneria.common.Constants.EditMode;
import valneria.backup.DbHelper;
import valneria.lib.DialogHelper;
import valneria.lib.Prefs;
import valneria.lib.ThemeHelper;
import valneria.lib.ThemeHelper.ThemeKey;
import valneria.view.DragListener;
import valneria.view.DragNDropListView;
import valneria.view.DropListener;
import valneria.view.RemoveListener;

import java.util.ArrayList;
import java.util.List;

/**
 * onCreate reads "startDate", "endDate" and "kind" from the launching intent's extras, so the
 * intent must carry a Bundle; the two dates are compared as text against i_date in computeTotal.
 */
public class ItemView extends Activity {

    private Button backButton;
    private Button kindButton;
    private Button editButton;
    private Button sortButton;
    private String kind;

    private ListView listView;
    public Cursor itemCursor;
    public DbHelper dbHelper;

    /**
     * These five lists are parallel: index i in each describes row i, so every add, remove or
     * clear must touch all five together; sortKeys holds the rev1 column as text.
     */
    private List<Integer> itemIds = new ArrayList<Integer>();
    private List<String> itemNames = new ArrayList<String>();
    private List<String> outTotals = new ArrayList<String>();
    private List<String> inTotals = new ArrayList<String>();
    private List<String> sortKeys = new ArrayList<String>();

    /**
     * Stays -1 until a row is tapped, long-pressed or its info button is pressed; onMenuAction
     * always acts on this index.
     */
    private Integer selectedPosition = -1;
    private String startDate;
    private String endDate;
    public Cursor accountCursor;
    /**
     * accountIds and accountInfos are parallel; computeTotal looks up a record's i_account in them
     * and parses the matching info as a multiplier.
     */
    private List<Integer> accountIds = new ArrayList<Integer>();
    private List<String> accountNames = new ArrayList<String>();
    private List<String> accountInfos = new ArrayList<String>();
    /**
     * listMode is toggled by the edit button and sortMode by the sort button; getView reads both
     * to show or hide each row's info and sort layouts.
     */
    private DisplayMode listMode = DisplayMode.Normal;
    private EditMode sortMode = EditMode.Normal;
    
    /**
     * The launch intent is handed back in setResult, extras is passed to onCreate when RecView
     * returns OK, and savedState is reused when a drop rebuilds the screen.
     */
    Intent intent;
    Bundle extras;
    Bundle savedState;

    public ItemAdapter itemAdapter;

    /**
     * In Normal list mode a tap opens RecView for the tapped item with request code 2001; in Edit
     * mode it opens the action menu for that row instead.
     */
    private OnItemClickListener itemClickListener = new OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            if (AppUtils.vibrateEnabled) {
                Vibrator mVibrator01;
                mVibrator01 = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
                mVibrator01.vibrate(AppUtils.vibrateDuration);
            }

            // Set before branching so that the action menu, which reads selectedPosition, acts on
            // the tapped row.
            selectedPosition = position;
            if (listMode == DisplayMode.Normal) {
                Intent intent = new Intent();
                intent.setClass(ItemView.this, RecView.class);
                Bundle bundle = new Bundle();
                bundle.putInt("wedget", 1);
                bundle.putString("item", Integer.toString(itemIds.get(selectedPosition)));
                intent.putExtras(bundle);
                startActivityForResult(intent, 2001);
            } else {
                showActionMenu();
            }
        }

    };
    /**
     * Returning false leaves the long press unconsumed, so the context menu registered in onCreate
     * still opens and its choice applies to the row recorded here.
     */
    private OnItemLongClickListener itemLongClickListener = new OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

            selectedPosition = Integer.valueOf(position);

            return false;
        }
    };

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (AppUtils.vibrateEnabled) {
                Vibrator mVibrator01;
                mVibrator01 = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
                mVibrator01.vibrate(AppUtils.vibrateDuration);
            }

            // The on-screen back button reports RESULT_CANCELED, while the hardware back key in
            // onKeyDown reports RESULT_OK.
            setResult(Activity.RESULT_CANCELED, intent);
            finish();

        }
    };
    /**
     * Opens a text dialog to add an item; on OK with a name it calls dbHelper.addItem and rebuilds
     * all five lists from item_table in rev1-descending order, with totals for the current range.
     */
    private View.OnClickListener kindClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (AppUtils.vibrateEnabled) {
                Vibrator mVibrator01;
                mVibrator01 = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
                mVibrator01.vibrate(AppUtils.vibrateDuration);
            }

            LayoutInflater factory = LayoutInflater.from(ItemView.this);
            final View DialogView = factory.inflate(R.layout.datainput, null);
            final EditText input = (EditText) DialogView.findViewById(R.id.input);

            new AlertDialog.Builder(ItemView.this).setTitle(getString(R.string.item_additem))
                    .setView(DialogView)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {
                            boolean error = false;

                            // Empty input, as judged by Prefs.isEmpty, shows an alert and adds
                            // nothing.
                            if (Prefs.isEmpty(input.getText().toString())) {
                                error = true;
                            }

                            if (error) {
                                DialogHelper.showMessage(ItemView.this,
                                        getString(R.string.alert_title),
                                        getString(R.string.msg_addnull));
                            } else {
                                dbHelper.addItem(input.getText().toString());
                                // The lists are cleared before refilling so old rows are not
                                // duplicated; unlike onCreate this reload does not renumber rev1.
                                itemAdapter.clearLists();
                                itemCursor = dbHelper.getDatabase().rawQuery("select * from "
                                        + "item_table" + "  order by " + "rev1" + " desc",
                                        new String[] {
                                        });
                                if (itemCursor.moveToFirst()) {
                                    do {
                                        itemIds.add(Integer.valueOf(itemCursor.getInt(0)));
                                        itemNames.add(itemCursor.getString(1));
                                        // Each row costs two computeTotal queries: chooser 1 gives
                                        // the out sum and 2 the in sum.
                                        outTotals.add(computeTotal(itemCursor.getString(0),
                                                startDate, endDate, 1));
                                        inTotals.add(computeTotal(itemCursor.getString(0),
                                                startDate, endDate, 2));
                                        sortKeys.add(itemCursor.getString(2));
                                    } while (itemCursor.moveToNext());
                                }
                                itemCursor.close();
                                dbHelper.close();
                                itemAdapter.notifyDataSetChanged();
                            }
                        }

                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {
                        }

                    })
                    .show();

        }
    };
    /**
     * Hands the drop to the adapter only when the list is backed by an ItemAdapter, then redraws
     * the visible rows.
     */
    private DropListener dropListener = new DropListener() {
        public void onDrop(int fromPosition, int toPosition) {
            ListAdapter adapter = listView.getAdapter();
            if (adapter instanceof ItemAdapter) {
                ((ItemAdapter) adapter).onDrop(fromPosition, toPosition);
            listView.invalidateViews();
            }
        }
    };

    private RemoveListener removeListener = new RemoveListener() {
    };
    /**
     * While a row is dragged it is hidden, painted a fixed colour and has its kind icon hidden;
     * onDragEnd undoes all three.
     */
    private DragListener dragListener = new DragListener() {
        int backgroundColor = 0xe0ffffff;
        Drawable background;

        public void onDragMove(int x, int y, ListView list) {
        }

        public void onDragStart(View row) {

            row.setVisibility(View.INVISIBLE);
            // Keeps the row's own background so onDragEnd can put it back. This field holds one
            // row's background at a time, which works because only one row drags at once.
            background = row.getBackground();
            row.setBackgroundColor(backgroundColor);

            // The null check lets rows without a preIcon_Kind view be dragged as well.
            ImageView img = (ImageView) row.findViewById(R.id.preIcon_Kind);
            
            if (img != null) {
                img.setVisibility(View.INVISIBLE);
            }

        }

        public void onDragEnd(View row) {

            row.setVisibility(View.VISIBLE);
            row.setBackgroundDrawable(background);

            ImageView img = (ImageView) row.findViewById(R.id.preIcon_Kind);
            
            if (img != null) {
                img.setVisibility(View.VISIBLE);
            }
        }

    };

    /**
     * Flips listMode between Normal and Edit, swaps the button label to match, and refreshes the
     * rows so getView shows or hides the info buttons.
     */
    private OnClickListener editClickListener = new OnClickListener() {
        public void onClick(View v) {
            if (AppUtils.vibrateEnabled) {
                Vibrator mVibrator01;
                mVibrator01 = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
                mVibrator01.vibrate(AppUtils.vibrateDuration);
            }

            switch (listMode) {
                case Normal:
                    listMode = DisplayMode.Edit;
                    editButton.setText(getString(R.string.btn_edit_done));
                    break;
                case Edit:
                    listMode = DisplayMode.Normal;
                    editButton.setText(getString(R.string.btn_edit));
                    break;
            }
            itemAdapter.notifyDataSetChanged();

        }
    };
    /**
     * Flips sortMode the same way; getView uses it only to show or hide each row's sort handle
     * layout.
     */
    private OnClickListener sortClickListener = new OnClickListener() {
        public void onClick(View v) {
            if (AppUtils.vibrateEnabled) {
                Vibrator mVibrator01;
                mVibrator01 = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
                mVibrator01.vibrate(AppUtils.vibrateDuration);
            }

            switch (sortMode) {
                case Normal:
                    sortMode = EditMode.Edit;
                    sortButton.setText(getString(R.string.btn_sort_done));
                    break;
                case Edit:
                    sortMode = EditMode.Normal;
                    sortButton.setText(getString(R.string.btn_sort));
                    break;
            }
            itemAdapter.notifyDataSetChanged();

        }
    };

    /**
     * Captures the row position when getView binds the info button, so a press opens the action
     * menu for that row.
     */
    class RowMenuListener implements OnClickListener {
        private int position;

        RowMenuListener(int aPosition) {
            this.position = aPosition;
        }

        @Override
        public void onClick(View v) {
            if (AppUtils.vibrateEnabled) {
                Vibrator mVibrator01;
                mVibrator01 = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
                mVibrator01.vibrate(AppUtils.vibrateDuration);
            }

            selectedPosition = this.position;
            showActionMenu();
        }
    }

    /**
     * Holds no data of its own: every method reads the activity's parallel lists, so they must
     * stay the same length.
     */
    public class ItemAdapter extends BaseAdapter implements DropListener, RemoveListener {
        private LayoutInflater inflater;

        public ItemAdapter(Context context) {
            // Cache the LayoutInflate to avoid asking for a new one each time.
            inflater = LayoutInflater.from(context);
        }

        public void clearLists() {
            itemIds.clear();
            itemNames.clear();
            outTotals.clear();
            inTotals.clear();
            sortKeys.clear();
        }

        /**
         * A negative position, such as the initial -1 of selectedPosition, is ignored; otherwise
         * the same index is removed from all five lists so the rows stay aligned.
         */
        public void removeItem(int position) {
            if (position >= 0) {
    			itemIds.remove(position);
    			itemNames.remove(position);
    			outTotals.remove(position);
    			inTotals.remove(position);
    			sortKeys.remove(position);
               
                this.notifyDataSetChanged();
            }
        }

        /**
         * Gives the dragged item the target row's key plus 5 so it sorts just above the target,
         * then rebuilds. With keys 9990, 9980, 9970, dragging row 0 to 2 stores 9975, giving order
         * 9980, 9975, 9970, so the item ends at index 1. Dragging 0 to 1 would store 9985, still
         * above 9980, and leave the order unchanged. That is why a drop with to equal to from plus
         * 1 is skipped.
         */
        @Override
        public void onDrop(int from, int to) {
            if (to-from-1 != 0) {
            	int targetKey;
            	if (AppUtils.vibrateEnabled) {
                    Vibrator mVibrator01;
                    mVibrator01 = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
                    mVibrator01.vibrate(AppUtils.vibrateDuration);
                }
            	// A null key is treated as 0, so the dragged item gets rev1 5.
            	if(sortKeys.get(to) != null)
            		targetKey = Integer.parseInt(sortKeys.get(to));
            	else 
            		targetKey = 0;
                        
            	dbHelper.updateColumn("item_table", itemIds.get(from)
            			, "rev1", Integer.toString(targetKey+5));
            	
            	// onCreate re-reads and renumbers every key, then builds a new adapter that
            	// itemAdapter then refers to.
            	onCreate(savedState);
                itemAdapter.notifyDataSetChanged();
            }

        }

        /**
         * The number of rows is the number of items.
         * 
         * @see android.widget.ListAdapter#getCount()
         */
        public int getCount() {
            return itemIds.size();
        }

        /**
         * Returns the id of the item shown in the given row.
         * 
         * @see android.widget.ListAdapter#getItem(int)
         */
        public Object getItem(int position) {
            return itemIds.get(position);
        }

        /**
         * Use the array index as a unique id.
         * 
         * @see android.widget.ListAdapter#getItemId(int)
         */
        public long getItemId(int position) {
            return position;
        }

        /**
         * Make a view to hold each row.
         * 
         * @see android.widget.ListAdapter#getView(int, android.view.View, android.view.ViewGroup)
         */

        public View getView(int position, View convertView, ViewGroup parent) {
            RowHolder holder;

            // When convertView is not null, we can reuse it directly, there is no need to reinflate it.
            // We only inflate a new View when the view supplied by ListView is null.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_rowlayout, null);

                // Creates a holder and stores references to the child views
                // we want to bind data to.
                holder = new RowHolder();
                holder.titleView = (TextView) convertView.findViewById(R.id.preTitle_Item);
                holder.inView = (TextView) convertView.findViewById(R.id.preIn_Item);
                holder.outView = (TextView) convertView.findViewById(R.id.preOut_Item);
                holder.infoButton = (ImageView) convertView.findViewById(R.id.btnInfo);
                holder.sortButton = (ImageView) convertView.findViewById(R.id.btnSort);
                holder.infoLayout = (RelativeLayout) convertView.findViewById(R.id.layoutBtnInfo);
                holder.sortLayout = (RelativeLayout) convertView.findViewById(R.id.layoutBtnSort);

                convertView.setTag(holder);
            } else {
                // Get the holder back to get fast access to the child views.
                holder = (RowHolder) convertView.getTag();
            }

            // Bind the data efficiently with the holder.

            holder.titleView.setText(itemNames.get(position).toString());
            // Each total is shown as sign, currency name and formatted amount, with in amounts
            // always blue and out amounts always red.
            holder.inView.setText(AppUtils.inSign + " " + AppUtils.currencyName + " "
                    + inTotals.get(position).toString());
            holder.inView.setTextColor(getResources().getColor(R.color.blue));
            holder.outView.setText(AppUtils.outSign + " " + AppUtils.currencyName + " "
                    + outTotals.get(position).toString());
            holder.outView.setTextColor(getResources().getColor(R.color.red));
            
            // Sort handles show only while sortMode is Edit.
            switch (sortMode) {
                case Normal:
                    holder.sortLayout.setVisibility(View.GONE);
                    break;
                case Edit:
                    holder.sortLayout.setVisibility(View.VISIBLE);
                    break;
            }
            
            switch (listMode) {
                case Normal:
                    holder.infoLayout.setVisibility(View.GONE);
                    break;
                case Edit:
                    holder.infoLayout.setVisibility(View.VISIBLE);
                    // A new listener is bound on every call because a recycled row view can be
                    // reused for a different position.
                    holder.infoButton.setOnClickListener(new RowMenuListener(position));
                    break;
            }
            return convertView;
        }

        /**
         * Child views found once when a row is inflated and kept in the row's tag for reuse.
         */
        private class RowHolder {
            TextView titleView;
            TextView inView;
            TextView outView;
            ImageView infoButton;
            ImageView sortButton;
            RelativeLayout infoLayout;
            RelativeLayout sortLayout;
        }
    }

    /**
     * Sums i_money of the item's records whose i_date lies between search1 and search2 inclusive.
     * Type 1 records add to the out sum and type 2 to the in sum; each amount is multiplied by its
     * account's info value, and a value of 0 counts as 1. Only one sum is returned: the out sum
     * for chooser 1, otherwise the in sum. Example: out 10 on an account with factor 0 plus in 5
     * on an account with factor 2 gives "10" for chooser 1 and "10" for chooser 2, as formatted by
     * AppUtils.formatNumber.
     */
    private String computeTotal(String itemid, String search1, String search2, int chooser) {
        float outSum = 0.0f;
        float inSum = 0.0f;
        float accx = 1.0f;

        SQLiteDatabase db = dbHelper.getDatabase();

        // The dates are compared as text, so lexical order must match date order, as with the
        // yyyy/MM/dd form used in onMenuAction.
        Cursor results = db.rawQuery("select "
                + " " + "i_type" + "," + "i_money" + "," + "i_account" + ","
                + "i_rev1" + " " + " FROM " + "rec_table" + " WHERE "
                + " " + "i_item" + "=? and " + "i_date" + ">=? and " + "i_date" + " <=? "

                , new String[] {itemid, search1, search2});

        if (results.moveToFirst()) {
            do {
                int UnRemove = results.getInt(3);
                // When AppUtils.hideTransfers is set, records whose i_rev1 is 1 are left out.
                // Otherwise every record counts.
                if ((AppUtils.hideTransfers && UnRemove != 1) || !AppUtils.hideTransfers) {
                    // The account lists are filled in onCreate before any item is totalled, since
                    // this lookup depends on them.
                    accx = AppUtils.parseFloatOrZero(AppUtils.lookupString(accountIds, accountInfos, results
                            .getInt(2)));
                    if (accx == 0) {
                        accx = 1.0f;
                    }

                    // Records whose type is neither 1 nor 2 add to neither sum.
                    if (results.getInt(0) == 1) {
                        outSum = outSum + results.getFloat(1) * accx;
                    }

                    if (results.getInt(0) == 2) {
                        inSum = inSum + results.getFloat(1) * accx;
                    }
                }
            } while (results.moveToNext());

        }
        results.close();
        String Total;
        if (chooser == 1) {
            Total = AppUtils.formatNumber("", outSum);
        } else {
            Total = AppUtils.formatNumber("", inSum);
        }

        // Each call gets the database from dbHelper and closes it before returning.
        db.close();
        return Total;
    }

    /**
     * The entries are in the same order as the choice numbers onMenuAction handles: 0 renames, 1
     * shows all-time totals and 2 deletes. These are the same three actions the context menu
     * offers.
     */
    private void showActionMenu() {
        List<String> items = new ArrayList<String>();
        items.add(this.getResources().getString(R.string.item_menu1));
        items.add(this.getResources().getString(R.string.item_menu2));
        items.add(this.getResources().getString(R.string.item_menu3));
        final CharSequence[] itemArray = items.toArray(new String[items.size()]);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Entry 0 is preselected, but nothing runs until an entry is tapped; the tap closes the
        // dialog and passes its index on.
        builder.setSingleChoiceItems(itemArray, 0, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int choice) {

                dialog.cancel();
                onMenuAction(choice);
            }
        });
        builder.setTitle(this.getResources().getString(R.string.main_menu3_title));

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                dialog.cancel();

            }
        });

        builder.create().show();
    }

    /**
     * The choice comes either from the action menu index or from a context menu item id; both use
     * 0, 1 and 2 for the same actions on selectedPosition.
     */
    private void onMenuAction(int choice) {

        if (choice == 0) {
            if (AppUtils.vibrateEnabled) {
                Vibrator mVibrator01;
                mVibrator01 = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
                mVibrator01.vibrate(AppUtils.vibrateDuration);
            }

            LayoutInflater factory = LayoutInflater.from(this);
            final View DialogView = factory.inflate(R.layout.datainput, null);
            final EditText input = (EditText) DialogView.findViewById(R.id.input);
            // The input field starts with the current name so the user edits it rather than
            // retyping it.
            input.setText(itemNames.get(selectedPosition));
            new AlertDialog.Builder(this).setTitle(getString(R.string.item_updateitem))
                    .setView(DialogView)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {

                            // Writes the new name to the itemtext column and updates only that
                            // row's entry in memory, without reloading or checking for an empty
                            // name.
                            dbHelper.updateColumn("item_table", itemIds.get(selectedPosition)
                                    , "itemtext", input.getText().toString());

                            itemNames.set(selectedPosition, input.getText().toString());

                            itemAdapter.notifyDataSetChanged();
                        }

                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {
                        }

                    })
                    .show();

        }

        if (choice == 2) {
            // Deletion is allowed only when no record, of any date, names the item.
            // Otherwise a message is shown and the item stays.
            if (DatabaseUtils.queryNumEntries(dbHelper.getDatabase(), "rec_table", "i_item=?",
                    new String[] {Integer.toString(itemIds.get(selectedPosition))}) == 0) {
                // The row is deleted from item_table first, then removeItem drops the same index
                // from all five lists and refreshes the list.
                dbHelper.deleteRow("item_table", itemIds.get(selectedPosition).intValue());
                Toast.makeText(this, this.getResources().getString(R.string.item_delete2),
                        Toast.LENGTH_SHORT).show();
                itemAdapter.removeItem(selectedPosition);
            } else {
                Toast.makeText(this, this.getResources().getString(R.string.item_delete1),
                        Toast.LENGTH_SHORT).show();
            }

        }

        if (choice == 1) {
            // Recomputes this row's totals over all dates, "1980/01/01" to "9999/12/31",
            // replacing the values for the query range.
            outTotals.set(selectedPosition, computeTotal(Integer
                    .toString(itemIds.get(selectedPosition)),
                    "1980/01/01", "9999/12/31", 1));
            inTotals.set(selectedPosition, computeTotal(Integer
                    .toString(itemIds.get(selectedPosition)),
                    "1980/01/01", "9999/12/31", 2));
            itemAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Uses kindButton, editButton and sortButton, so it has to run after onCreate has found them.
     */
    private void applyTheme() {
        ThemeHelper theme = new ThemeHelper( this);
        
        ((RelativeLayout)findViewById(R.id.listHeader)).setBackgroundResource(theme.getResId(ThemeKey.HeaderBG));
        ((LinearLayout)findViewById(R.id.bg_itemview)).setBackgroundResource(theme.getResId(ThemeKey.BG));
        ((RelativeLayout)findViewById(R.id.listFooter_pre)).setBackgroundResource(theme.getResId(ThemeKey.BottomBtnBG));
        ((TextView)findViewById(R.id.mBtnBack_item)).setTextColor(getResources().getColorStateList(theme.getResId(ThemeKey.BtnBackColor)));
        kindButton.setTextColor(getResources().getColor(theme.getResId(ThemeKey.BtnTextColor)));
        editButton.setTextColor(getResources().getColorStateList(theme.getResId(ThemeKey.BtnBackColor)));
        sortButton.setTextColor(getResources().getColor(theme.getResId(ThemeKey.BtnTextColor)));
        ((TextView)findViewById(R.id.item_queryRange)).setTextColor(getResources().getColor(theme.getResId(ThemeKey.TextColor)));
    }
    
    @Override
    protected void finalize() {
        // Closes the helper when this activity object is garbage-collected.
        dbHelper.close();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK from the RecView started with request 2001 rebuilds the screen, by
        // rerunning onCreate so the totals include any changes made there.
        if ((requestCode == 2001) && (resultCode == Activity.RESULT_OK)) {
            this.onCreate(extras);
        }
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press is handled (repeat count 0); it returns RESULT_OK with the launch
        // intent, unlike the on-screen back button.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {

            setResult(Activity.RESULT_OK, intent);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Runs at launch and again after a drop or a RESULT_OK from RecView, so it clears the lists
     * before refilling them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.setLanguage( this, AppUtils.language);
        try {
            // requestWindowFeature throws once content has been set, which is the case when
            // onCreate reruns; the catch lets the rerun continue.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.setContentView(R.layout.itemview);
        // Kept so that onDrop can rerun onCreate with the same bundle.
        savedState = savedInstanceState;
        AnalyticsTracker.trackScreen( this, "/ItemView");
        itemIds.clear();
        itemNames.clear();
        outTotals.clear();
        inTotals.clear();
        sortKeys.clear();

        intent = this.getIntent();
        extras = this.getIntent().getExtras();
        kind = extras.getString("kind");
        startDate = extras.getString("startDate");
        endDate = extras.getString("endDate");

        TextView queryRange = (TextView) findViewById(R.id.item_queryRange);
        queryRange.setText(this.getResources().getString(
                R.string.item_range)
                + startDate + "~" + endDate);

        this.setTitle(this.getResources().getString(R.string.app_name) + "- "
                + this.getResources().getString(R.string.item_title));

        dbHelper = new DbHelper(this);
        accountNames.clear();
        accountIds.clear();
        accountInfos.clear();
        // Accounts are loaded before items because computeTotal looks up their info values for
        // every record.
        accountCursor = dbHelper.queryTable("acc_table");

        if (accountCursor.moveToFirst()) {
            do {
                accountNames.add(accountCursor.getString(1));
                accountIds.add(Integer.valueOf(accountCursor.getInt(0)));
                accountInfos.add(accountCursor.getString(2));
            } while (accountCursor.moveToNext());
        }
        accountCursor.close();

        itemCursor = dbHelper.getDatabase().rawQuery("select * from " + "item_table" + "  order by "
                + "rev1" + " desc", null);
        if (itemCursor.moveToFirst()) {
            do {
                itemIds.add(Integer.valueOf(itemCursor.getInt(0)));

                itemNames.add(itemCursor.getString(1));
                outTotals.add(computeTotal(itemCursor.getString(0), startDate,
                        endDate, 1));
                inTotals.add(computeTotal(itemCursor.getString(0), startDate,
                        endDate, 2));
                sortKeys.add(itemCursor.getString(2));
            } while (itemCursor.moveToNext());
        }
        // Renumber the sort keys in steps of 10 so a dropped row can be placed between two others
        int sortKey = 10000;
        // Item i gets 10000 - 10*(i+1); for three items that gives 9990, 9980 and 9970. Each key
        // is written back to rev1, so the stored order matches the order shown.
        for (int i = 0; i < itemIds.size(); i++) {
            sortKey = sortKey - 10;
            sortKeys.set(i, Integer.toString(sortKey));
            
            dbHelper.updateColumn("item_table", itemIds.get(i), "rev1"
            		, Integer.toString(sortKey));
        }
        itemCursor.close();
        dbHelper.close();

        itemAdapter = new ItemAdapter(this);
        listView = (ListView) this.findViewById(R.id.prelist_item);
        listView.setAdapter(itemAdapter);
        listView.setOnItemClickListener(itemClickListener);
        listView.setOnItemLongClickListener(itemLongClickListener);
        // Drag-and-drop callbacks are attached only when sorting is enabled in AppUtils and the
        // layout's list is a DragNDropListView.
        if (AppUtils.sortEnabled&&listView instanceof DragNDropListView) {
            ((DragNDropListView) listView).setDropListener(dropListener);
            ((DragNDropListView) listView).setRemoveListener(removeListener);
            ((DragNDropListView) listView).setDragListener(dragListener);

        }

        // A long press opens the context menu built in onCreateContextMenu, after
        // itemLongClickListener has recorded the row.
        registerForContextMenu(listView);
        backButton = (Button) findViewById(R.id.mBtnBack_item);
        backButton.setOnClickListener(backClickListener);
        kindButton = (Button) findViewById(R.id.mBtnKind_item);
        kindButton.setOnClickListener(kindClickListener);
        editButton = (Button) findViewById(R.id.mBtnEdit);
        editButton.setOnClickListener(editClickListener);
        sortButton = ( Button) findViewById( R.id.mBtnSort);
        sortButton.setOnClickListener( sortClickListener);

        // sortMode is a field that onCreate does not reset, so on reruns this sets the sort
        // button's label to match the mode left from before.
        switch (sortMode) {
            case Normal:
                sortMode = EditMode.Normal;
                sortButton.setText(getString(R.string.btn_sort));
                break;
            case Edit:
                sortMode = EditMode.Edit;
                sortButton.setText(getString(R.string.btn_sort_done));
                break;
        }
        applyTheme();
    }

    /**
     * The item ids 0, 1 and 2 are passed straight to onMenuAction as choices, so they must keep
     * matching its branches.
     */
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        menu.add(0, 0, 0, getResources().getString(R.string.item_menu1));
        menu.add(0, 1, 0, getResources().getString(R.string.item_menu2));
        menu.add(0, 2, 0, getResources().getString(R.string.item_menu3));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Acts on selectedPosition, which the long-click listener set for the pressed row.
        onMenuAction(item.getItemId());

        return super.onContextItemSelected(item);
    }
}
