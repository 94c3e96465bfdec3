/*
 * Shows every row of acc_table as an account list with its balance, initial balance, rate and type
 * icon, plus a total in which each balance is weighted by its rate. The user can open an account's
 * records or transfers, add, edit and delete accounts, set an initial balance, recalculate
 * balances from rec_table, and reorder rows by drag or by typing a sort key. Account data sits in
 * parallel lists indexed by list position, and onCreate refills them from the database; most
 * changes end by calling onCreate again to redraw the screen. Listeners and dialogs share
 * selectedPosition, which must point at the row before showActionDialog or onActionSelected runs.
 */
package valneria.viewcontroller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lib.valneria.AppUtils;
import com.lib.cwmoneyex.R;
import valneria.common.AnalyticsTracker;
import valneria.common.Constants;
import valneria.backup.DbHelper;
import valneria.einv.EinvBarcodeDialog;
import valneria.einv.EinvoiceSync;
import valneria.lib.Prefs;
import valneria.lib.ThemeHelper;
import valneria.view.AmountDialog;
import valneria.view.DragListener;
import valneria.view.DragNDropListView;
import valneria.view.DropListener;
import valneria.view.RemoveListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity that owns the account lists, the list view and all of the dialogs. The inner adapter
 * and the listeners read and write the activity's fields directly.
 */
public class AccView extends Activity {
    Intent intent;
    Bundle extras;
    /**
     * Holds the Bundle from the last onCreate, so the many reload calls can hand the same Bundle
     * back to onCreate.
     */
    Bundle savedState;
    private Button backButton;
    private Button accountButton;
    private Button transButton;
    private Button transDetailButton;
    private Button recalcButton;
    private TextView totalText;
    private Button editButton;
    private Button sortButton;
    private AccView.AccountAdapter accountAdapter;

    private final String xmlNamespace = "http://tempuri.org/";

    private final String serviceUrl = "http://203.0.113.63/service1.asmx";

    private final String soapAction = "http://tempuri.org/IPSTxnQuery_ByDate";

    private final String soapMethod = "IPSTxnQuery_ByDate";
    /**
     * Request code for an amount entry handled in onActivityResult, whose reply carries the new
     * value under "Number".
     */
    private static final int REQUEST_AMOUNT = 121;
    /**
     * First of ten parallel lists with one entry per acc_table row, in display order; the same
     * index in each list refers to the same account, and onCreate and removeAt change all ten
     * together. Balances, rates and initial balances are kept as text and parsed only when needed.
     */
    private List<Integer> accountIds = new ArrayList<Integer>();
    private List<String> accountNames = new ArrayList<String>();
    private List<String> balances = new ArrayList<String>();
    private List<String> initialBalances = new ArrayList<String>();
    private List<String> accountTypes = new ArrayList<String>();
    private List<String> rates = new ArrayList<String>();
    private List<String> memos = new ArrayList<String>();
    private List<String> sortKeys = new ArrayList<String>();
    private List<String> easyCardNos = new ArrayList<String>();
    private List<String> easyCardVerifies = new ArrayList<String>();
    private ListView listView;
    /**
     * Row index the action dialog, the editor and onActivityResult act on. Item click, long click
     * and the info button set it; onCreate resets it to the last row, or -1 when there are no
     * accounts.
     */
    private Integer selectedPosition = -1;
    private Integer defaultPosition = -1;
    private final String charset = "BIG5";
    /**
     * Replaced with a new helper on every onCreate; the update, insert and delete calls throughout
     * the class go through whichever helper the last load created.
     */
    public DbHelper dbHelper;
    public Cursor cursor;
    /**
     * In Edit mode the rows show an info button and a tap opens the action dialog instead of the
     * records screen.
     */
    private Constants.DisplayMode editMode = Constants.DisplayMode.Normal;
    /**
     * In Edit mode the rows show their sort handle; the toggle listener at the end of the class
     * flips it.
     */
    private Constants.EditMode sortMode = Constants.EditMode.Normal;
    String lastIncome = "0";
    String lastExpense = "0";
    String lastBalanceA = "0";
    String lastBalanceB = "0";
    String lastNameFilter = "";
    String lastRemark = "";
    /**
     * Set to 1 by the account editor just before it reloads after an add; onCreate sets it back to
     * -1 when it finishes.
     */
    Integer pendingResult = -1;

    private ArrayAdapter<String> spinnerAdapter;
    /**
     * In Normal display mode a tap opens RecView for that account; in Edit mode it opens the
     * action dialog for the same row.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            if (AppUtils.vibrateEnabled) {
        		((Vibrator)getSystemService(VIBRATOR_SERVICE)).vibrate(AppUtils.vibrateDuration);
        	}
            
            // Stored before branching so that the choices in showActionDialog act on the tapped
            // row.
            selectedPosition = position;
            if (editMode == Constants.DisplayMode.Normal) {
                Intent intent = new Intent();
                intent.setClass(AccView.this, RecView.class);
                Bundle bundle = new Bundle();
                // The account id is passed as text under "account", and "wedget" is set to 1.
                bundle.putString("account",
                        Integer.toString(accountIds.get(selectedPosition)));
                bundle.putInt("wedget", 1);
                intent.putExtras(bundle);
                // Request code 2001 makes onActivityResult reload the list when RecView returns
                // RESULT_OK.
                AccView.this.startActivityForResult(intent, 2001);
            } else {
                showActionDialog();
            }
        }

    };
    /**
     * Only records the row. Returning false leaves the long press unconsumed, so the list's
     * registered context menu can still handle it.
     */
    private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
        public boolean onItemLongClick(AdapterView<?> parent, View view,
                int position, long id) {
            selectedPosition = position;
            return false;
        }
    };

    private View.OnClickListener backClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            if (AppUtils.vibrateEnabled) {
        		((Vibrator)getSystemService(VIBRATOR_SERVICE)).vibrate(AppUtils.vibrateDuration);
        	}

            // Returns RESULT_CANCELED together with the intent that started this activity.
            AccView.this.setResult(RESULT_CANCELED, intent);
            AccView.this.finish();
        }

    };
    /**
     * Recalculates every account one at a time; each recalcBalance call also rebuilds the adapter
     * and the total line, so N accounts redraw N times.
     */
    private View.OnClickListener recalcClickListener = new View.OnClickListener() {

        public void onClick(View v) {
        	if (AppUtils.vibrateEnabled) {
        		((Vibrator)getSystemService(VIBRATOR_SERVICE)).vibrate(AppUtils.vibrateDuration);
        	}
        	
            for (int i = 0; i < accountIds.size(); i++) {
                recalcBalance(i);
            }
            AppUtils.showToast(AccView.this, getResources().getString(R.string.acc_resum), false);
        }
    };
    /**
     * One listener serves both transfer buttons, and the identity check against each button field
     * picks the action.
     */
    private View.OnClickListener transClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            if (AppUtils.vibrateEnabled) {
        		((Vibrator)getSystemService(VIBRATOR_SERVICE)).vibrate(AppUtils.vibrateDuration);
        	}
        	
            if (v == transButton) {
                Intent intent = new Intent();
                intent.setClass(AccView.this, TransView.class);

                Bundle bundle = new Bundle();
                intent.putExtras(bundle);
                // Request code 131 sends TransView's RESULT_OK back to onActivityResult, which
                // reloads the list.
                AccView.this.startActivityForResult(intent, 131);
            }
            if (v == transDetailButton) {
                Intent intent = new Intent();
                intent.setClass(AccView.this, RecView.class);

                Bundle bundle = new Bundle();
                // With "trans" set and no "account", RecView is opened for transfer records
                // instead of a single account.
                bundle.putString("trans", "1");
                bundle.putInt("wedget", 1);
                intent.putExtras(bundle);
                AccView.this.startActivityForResult(intent, 2001);
            }

        }
    };
    /**
     * Opens the account editor in add mode.
     */
    private View.OnClickListener accountClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (AppUtils.vibrateEnabled) {
        		((Vibrator)getSystemService(VIBRATOR_SERVICE)).vibrate(AppUtils.vibrateDuration);
        	}
        	 
            addAccount();
        }
    };

    /**
     * Colors the header, background, footer and buttons from the current theme. It dereferences
     * the button fields, so it must run after onCreate has looked them up.
     */
    private void applyTheme() {
        ThemeHelper themeHelper = new ThemeHelper(this);

        ((RelativeLayout) findViewById(R.id.listHeader))
                .setBackgroundResource(themeHelper.getResId(ThemeHelper.ThemeKey.HeaderBG));
        ((LinearLayout) findViewById(R.id.bg_accview))
                .setBackgroundResource(themeHelper.getResId(ThemeHelper.ThemeKey.BG));
        ((RelativeLayout) findViewById(R.id.listFooter_acc))
                .setBackgroundResource(themeHelper.getResId(ThemeHelper.ThemeKey.BottomBtnBG));

        ((TextView) findViewById(R.id.mBtnBack_acc))
                .setTextColor(getResources().getColorStateList(
                        themeHelper.getResId(ThemeHelper.ThemeKey.BtnBackColor)));

        recalcButton.setTextColor(getResources().getColor(
                themeHelper.getResId(ThemeHelper.ThemeKey.BtnTextColor)));
        accountButton.setTextColor(getResources().getColor(
                themeHelper.getResId(ThemeHelper.ThemeKey.BtnTextColor)));
        transButton.setTextColor(getResources().getColor(
                themeHelper.getResId(ThemeHelper.ThemeKey.BtnTextColor)));
        transDetailButton.setTextColor(getResources().getColor(
                themeHelper.getResId(ThemeHelper.ThemeKey.BtnTextColor)));

        // The edit button takes a color state list from the BtnBackColor key, like the back
        // button, not the plain button text color the other footer buttons use.
        editButton.setTextColor(getResources().getColorStateList(
                themeHelper.getResId(ThemeHelper.ThemeKey.BtnBackColor)));
        sortButton.setTextColor(getResources().getColor(
                themeHelper.getResId(ThemeHelper.ThemeKey.BtnTextColor)));

        ((TextView) findViewById(R.id.totalAcc)).setTextColor(getResources().getColor(
                themeHelper.getResId(ThemeHelper.ThemeKey.TextColor)));
    }

    /**
     * Closes the helper when the activity object is garbage collected; onCreate and recalcBalance
     * also close it during normal use.
     */
    @Override
    protected void finalize() {
        dbHelper.close();

    }

    /**
     * Each of the three request codes ends in a full reload through onCreate when the child
     * returns RESULT_OK; other results change nothing here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent intent) {

        // Stores the entered amount as the row's accInit, copies it into initialBalances,
        // recomputes that row's balance and then reloads. selectedPosition must still name the row
        // the amount was requested for.
        if (requestCode == REQUEST_AMOUNT && resultCode == RESULT_OK) {
            Bundle extras = intent.getExtras();
            String Number = extras.getString("Number");
            dbHelper.updateColumn("acc_table",accountIds.get(selectedPosition),
            			"accInit", Number);
            initialBalances.set(selectedPosition, Number);
            recalcBalance(selectedPosition);
            onCreate(savedState);
        }

        if (requestCode == 2001 && resultCode == RESULT_OK) {
            onCreate(savedState);
        }
        if (requestCode == 131 && resultCode == RESULT_OK) {
            onCreate(savedState);
        }

        // The superclass call comes after the reloads, so this activity's state is already
        // refreshed by the time it runs.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Builds the screen from scratch. The framework calls it once, and the class calls it again as
     * its refresh step. Each call clears the lists, sets a new content view, reloads acc_table,
     * renumbers sort keys, builds a new adapter and reattaches all listeners.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The window feature can only be requested before content is set. On the reload calls the
        // content view already exists, so the exception thrown there is swallowed.
        try {
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        } catch (Exception e) {
            // Ignore
        }
        super.onCreate(savedInstanceState);
        AppUtils.setLanguage(this, AppUtils.language);

        setContentView(R.layout.accview);
        this.setTitle(this.getResources().getString(R.string.app_name));

        this.savedState = savedInstanceState;

        AnalyticsTracker.trackScreen(this, "/AccView");

        // Shows the long-press hint only once. The flag is saved in default preferences as
        // keyAlert3 and also set in memory, so later reloads skip it.
        if (!AppUtils.alert3) {
            AppUtils.showToast(this, getResources().getString(R.string.acc_longhint), true);
            
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("keyAlert3", true);
            editor.commit();
            
            AppUtils.alert3 = true;
        }

        // Clearing first keeps a reload from appending a second copy of every account.
        accountIds.clear();
        accountNames.clear();
        balances.clear();
        initialBalances.clear();
        accountTypes.clear();
        rates.clear();
        memos.clear();
        sortKeys.clear();
        easyCardNos.clear();
        easyCardVerifies.clear();

        intent = this.getIntent();
        extras = this.getIntent().getExtras();
        if(extras != null)
        	extras.getString("kind");
        totalText = (TextView) findViewById(R.id.totalAcc);
        // Temporary label without an amount; it is overwritten once the total has been summed.
        totalText.setText(getResources().getString(R.string.acc_total) + AppUtils.currencyName + " ");
        float total = 0;

        dbHelper = new DbHelper(this);
        SQLiteDatabase database = dbHelper.getDatabase();
        
        // Rows come back in descending accsort order, which becomes the display order. Columns are
        // read by position: 0 id, 1 name, 2 rate, 3 memo, 4 balance, 5 sort key, 6 type, 7 initial
        // balance, 8 and 9 the card fields.
        cursor = database.rawQuery("select * from acc_table order by accsort desc", null);
        if (cursor.moveToFirst()) {
            do {
                accountIds.add(cursor.getInt(0));
                accountNames.add(cursor.getString(1));
                accountTypes.add(cursor.getString(6));
                balances.add(cursor.getString(4));
                initialBalances.add(cursor.getString(7));
                rates.add(cursor.getString(2));
                memos.add(cursor.getString(3));
                sortKeys.add(cursor.getString(5));
                // Tables with fewer columns get empty card strings, so easyCardNos and
                // easyCardVerifies stay the same length as the other lists.
                if (cursor.getColumnCount() >= 9) {
                    easyCardNos.add(cursor.getString(8));
                    easyCardVerifies.add(cursor.getString(9));
                } else {
                    easyCardNos.add("");
                    easyCardVerifies.add("");
                }
                // A rate that is zero or unparsable counts as 1. Rate "30" with balance "100" adds
                // 3000; an empty rate with balance "50" adds 50.
                float rate = AppUtils.parseFloatOrZero(cursor.getString(2));
                if (rate == 0) rate = 1;
                total += rate * AppUtils.parseFloatOrZero(cursor.getString(4));

            } while (cursor.moveToNext());
        }

        // Renumbers the sort keys on every load in steps of 10 from the current order. Three
        // accounts get 9990, 9980 and 9970. The gaps let onDrop place a row between two
        // neighbours with an offset of 5.
        int sortBegin = 10000;
        // Rows are numbered in the order they were read, which was descending accsort, so the top
        // row keeps the highest key and the display order is unchanged.
        for (int i = 0; i < accountIds.size(); i++) {
            sortBegin -= 10;
            sortKeys.set(i, Integer.toString(sortBegin));
            dbHelper.updateColumn("acc_table", accountIds.get(i), "accsort",
						Integer.toString(sortBegin));
        }

        // Defaults the selection to the last row; with no accounts this gives -1.
        selectedPosition = accountIds.size() - 1;

        // The cursor and helper are closed once the lists are filled; the adapter reads only from
        // the lists.
        cursor.close();
        dbHelper.close();
        totalText.setText(getResources().getString(R.string.acc_total) + AppUtils.currencyName + " "
                    + AppUtils.formatNumber("", total));

        listView = (ListView) findViewById(R.id.acclist);
        // A new adapter on every load; the accountAdapter field always refers to the one built
        // last.
        accountAdapter = new AccountAdapter(this);
        listView.setAdapter(accountAdapter);

        // Drag handling is wired only when sorting is enabled and the layout's list is the
        // drag-and-drop subclass; otherwise rows can be reordered only through the sort-key
        // dialog.
        if (AppUtils.sortEnabled && listView instanceof DragNDropListView) {
            ((DragNDropListView) listView).setDropListener(dropListener);
            ((DragNDropListView) listView).setRemoveListener(removeListener);
            ((DragNDropListView) listView).setDragListener(dragListener);
        }
        
        listView.setOnItemClickListener(itemClickListener);
        listView.setOnItemLongClickListener(itemLongClickListener);
        registerForContextMenu(listView);

        backButton = (Button) findViewById(R.id.mBtnBack_acc);
        backButton.setOnClickListener(backClickListener);

        recalcButton = (Button) findViewById(R.id.mBtnRecalc_acc);
        recalcButton.setOnClickListener(recalcClickListener);
        accountButton = (Button) findViewById(R.id.mBtnAccount_acc);
        accountButton.setOnClickListener(accountClickListener);

        transButton = (Button) findViewById(R.id.mBtnTrans_acc);
        transButton.setOnClickListener(transClickListener);

        transDetailButton = (Button) findViewById(R.id.mBtnTransDetail_acc);
        transDetailButton.setOnClickListener(transClickListener);

        editButton = (Button) findViewById(R.id.mBtnEdit);
        editButton.setOnClickListener(editToggleListener);
        sortButton = (Button) findViewById(R.id.mBtnSort);
        sortButton.setOnClickListener(sortToggleListener);

        // Set button state and text
        switch (sortMode) {
        case Normal:
            sortMode = Constants.EditMode.Normal;
            // sortMode is a field and survives reloads, so the new button gets the text that
            // matches the mode already in force.
            sortButton
                    .setText(getString(R.string.btn_sort));
            break;
        case Edit:
            sortMode = Constants.EditMode.Edit;
            sortButton
                    .setText(getString(R.string.btn_sort_done));
            break;
        }

        // Must follow the button lookups above, because applyTheme colors those fields.
        applyTheme();

        if (pendingResult == 1) {

        }
        pendingResult = -1;
    }

    /**
     * Adapter with no data of its own. As an inner class it reads the activity's parallel lists,
     * so a change to those lists shows after a notify or a new adapter.
     */
    public class AccountAdapter extends BaseAdapter implements DropListener,
            RemoveListener {

        private LayoutInflater inflater;

        public AccountAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        /**
         * Empties eight of the lists and redraws. The callers follow it with onCreate, which
         * clears all ten lists and reloads them.
         */
        public void clearAll() {
            accountIds.clear();
            accountNames.clear();
            balances.clear();
            initialBalances.clear();
            accountTypes.clear();
            rates.clear();
            memos.clear();
            sortKeys.clear();
            notifyDataSetChanged();
        }

        /**
         * Removes one index from all ten lists so they stay aligned; a negative position is
         * ignored, and one at or past the end throws from the list.
         */
        public void removeAt(int position) {
            if (position >= 0) {
                accountIds.remove(position);
                accountNames.remove(position);
                balances.remove(position);
                initialBalances.remove(position);
                accountTypes.remove(position);
                rates.remove(position);
                memos.remove(position);
                sortKeys.remove(position);
                easyCardNos.remove(position);
                easyCardVerifies.remove(position);
                notifyDataSetChanged();
            }

        }

        /**
         * Moves the dragged account just above the row it was dropped on by giving it the target's
         * key plus 5, then reloads so onCreate renumbers in steps of 10. With keys 9990, 9980,
         * 9970, dragging row 0 onto row 2 stores 9975, and the order becomes 9980, 9975, 9970.
         * Dragging row 2 onto row 0 stores 9995, which puts it on top.
         */
        @Override
        public void onDrop(int from, int to) {
            // step is 0 when a row is dropped on the position right below it, for example from 2
            // to 3. That drop would leave the order unchanged, so nothing is written.
            int step = to - from - 1;
            if (step != 0) {
            	if (AppUtils.vibrateEnabled) {
            		((Vibrator)getSystemService(VIBRATOR_SERVICE)).vibrate(AppUtils.vibrateDuration);
            	}
            	
                int toSort = Integer.parseInt(sortKeys.get(to)) + 5;
                dbHelper.updateColumn("acc_table", accountIds.get(from), "accsort",
                				Integer.toString(toSort));
                onCreate(savedState);
                // onCreate has already set a new adapter on the list; this notify goes to that new
                // adapter through the field.
                accountAdapter.notifyDataSetChanged();
            }

        }

        public int getCount() {
            return accountIds.size();
        }

        /**
         * Returns the account id of the row, not its name.
         */
        public Object getItem(int position) {
            return accountIds.get(position);
        }

        /**
         * The list's item id is the row index, so the click listeners get the position, not the
         * account id.
         */
        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // Reuse the recycled row when there is one; inflate only when
            // the ListView supplies none.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.acc_rowlayout,
                        null);

                // Keep references to the row's children so findViewById()
                // is not called for every bind
                holder = new ViewHolder();
                holder.title = (TextView) convertView.findViewById(R.id.accTitle);
                holder.money = (TextView) convertView.findViewById(R.id.accMoney);
                holder.initMoney = (TextView) convertView.findViewById(R.id.accInit);
                holder.rate = (TextView) convertView.findViewById(R.id.accRate);
                holder.icon = (ImageView) convertView.findViewById(R.id.accIcon);
                holder.infoButton = (ImageView) convertView.findViewById(R.id.btnInfo);
                holder.sortButton = (ImageView) convertView.findViewById(R.id.btnSort);
                holder.infoLayout = (RelativeLayout) convertView
                        .findViewById(R.id.layoutBtnInfo);
                holder.sortLayout = (RelativeLayout) convertView
                        .findViewById(R.id.layoutBtnSort);

                convertView.setTag(holder);
            } else {
                // Get the ViewHolder back from the recycled row.
                holder = (ViewHolder) convertView.getTag();
            }

            // Bind the data with the holder.
            holder.title.setText(accountNames.get(position).toString());

            // The balance text is parsed as a float; zero and positive balances are shown in blue,
            // negative ones in red. Text that is not a number throws here.
            float Total = Float.parseFloat(balances.get(position).toString());

            if (Total >= 0) {
                holder.money.setTextColor(getResources().getColor(R.color.blue));
            } else {
                holder.money.setTextColor(getResources().getColor(R.color.red));
            }
            holder.money.setText(AppUtils.currencyName + " "
                    + AppUtils.formatNumber("###,###,##0.##;-###,###,#0.##", Float
                            .valueOf(balances.get(position)).floatValue()));
            // Shown as the rate against 1, for example "30:1".
            holder.rate.setText(getResources().getString(R.string.acc_rate) + ": " + rates.get(position).toString()
                    + ":1");
            holder.initMoney.setText(getResources().getString(R.string.acc_initmon) + AppUtils.currencyName + " "
                    + initialBalances.get(position).toString());
            // The type text m1 to m6 picks the icon, ignoring case. Any other value sets no image,
            // so a recycled row keeps whatever icon it showed before.
            if (accountTypes.get(position).toString().equalsIgnoreCase("m1"))
                holder.icon.setImageResource(R.drawable.m1);
            if (accountTypes.get(position).toString().equalsIgnoreCase("m2"))
                holder.icon.setImageResource(R.drawable.m2);
            if (accountTypes.get(position).toString().equalsIgnoreCase("m3"))
                holder.icon.setImageResource(R.drawable.m3);
            if (accountTypes.get(position).toString().equalsIgnoreCase("m4"))
                holder.icon.setImageResource(R.drawable.m4);
            if (accountTypes.get(position).toString().equalsIgnoreCase("m5"))
                holder.icon.setImageResource(R.drawable.m5);
            if (accountTypes.get(position).toString().equalsIgnoreCase("m6"))
                holder.icon.setImageResource(R.drawable.m6);

            // The sort handle is shown only while sort mode is on.
            switch (sortMode) {
            case Normal:
                holder.sortLayout.setVisibility(View.GONE);
                break;
            case Edit:
                holder.sortLayout.setVisibility(View.VISIBLE);
                break;
            }
            
            switch (editMode) {
            case Normal:
                holder.infoLayout.setVisibility(View.GONE);
                break;
            case Edit:
                holder.infoLayout.setVisibility(View.VISIBLE);
                // A fresh listener is attached on every bind, so a recycled row always reports its
                // current position and not the one it was first built for.
                holder.infoButton.setOnClickListener(new OptionsClickListener(
                        position));
                break;
            }

            return convertView;
        }

        /**
         * Caches a row's child views in the row's tag so that recycled rows skip the findViewById
         * lookups.
         */
        private class ViewHolder {
            TextView title;
            TextView money;
            TextView initMoney;
            TextView rate;
            ImageView icon;
            ImageView infoButton;
            ImageView sortButton;
            RelativeLayout infoLayout;
            RelativeLayout sortLayout;
        }
    }

    /**
     * Remembers the position the row had when it was bound. A tap selects that row and opens the
     * action dialog.
     */
    class OptionsClickListener implements View.OnClickListener {
        private int position;

        OptionsClickListener(int position) {
            this.position = position;
        }

        public void onClick(View v) {
        	if (AppUtils.vibrateEnabled) {
        		((Vibrator)getSystemService(VIBRATOR_SERVICE)).vibrate(AppUtils.vibrateDuration);
        	}

            selectedPosition = position;
            showActionDialog();
        }

    }

    /**
     * Builds a five-entry single-choice dialog whose index goes to onActionSelected: 0 initial
     * balance, 1 sort key, 2 recalculate, 3 edit, 4 delete. Item 0 starts checked, and tapping any
     * item closes the dialog and runs that action at once.
     */
    private void showActionDialog() {
        List<String> items = new ArrayList<String>();
        items.add(getResources().getString(R.string.acc_init));
        items.add(getResources().getString(R.string.acc_sort));
        items.add(getResources().getString(R.string.acc_recalc));
        items.add(getResources().getString(R.string.acc_edit));
        items.add(getResources().getString(R.string.acc_del));

        CharSequence[] menuItems = items
                .toArray(new String[items.size()]);
        AlertDialog.Builder builder = new AlertDialog.Builder(
                AccView.this);
        builder.setSingleChoiceItems(menuItems, 0,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                            int item) {
                        dialog.cancel();
                        onActionSelected(item);

                    }

                });
        builder.setTitle(getResources().getString(R.string.main_menu3_title));
        builder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                            int item) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Recomputes one account's balance as initial balance plus income minus expense, taken from
     * rec_table sums where i_type 1 is expense and i_type 2 is income. Initial "100" with income
     * 50 and expense 30 gives 120. The result is written to accMoney and to balances, and then the
     * list and the total line are rebuilt.
     */
    private void recalcBalance(int position) {
        float income = 0, expense = 0;
        SQLiteDatabase database = dbHelper.getDatabase();
        
        // The type and account id go in as bound arguments; SUM over no matching rows yields NULL
        // in SQL.
        Cursor cursor = database.rawQuery("select Sum(" + "i_money" + ") as _total"
                + " FROM " + "rec_table" + " WHERE  "
                + "i_type"
                + "=?  and  " + "i_account" + "=? ",
                new String[] { "1",
                        accountIds.get(position).toString() });
        cursor.moveToFirst();
        expense = cursor.getFloat(0);
        cursor.close();

        cursor = database
                .rawQuery("select Sum("
                        + "i_money"
                        + ") as _total"
                        + " FROM "
                        + "rec_table"
                        + " WHERE  "
                        + "i_type"
                        + "=?  and  "
                        + "i_account"
                        + "=? ",
                        new String[] {
                                "2",
                                accountIds.get(
                                        position)
                                        .toString() });

        cursor.moveToFirst();
        income = cursor.getFloat(0);
        cursor.close();

        // AppUtils.parseFloatOrZero turns an empty or unparsable initial balance into 0 before the
        // sums are added.
        String balanceStr = "";
        balanceStr = AppUtils.formatNumber("", AppUtils.parseFloatOrZero(initialBalances.get(
                        position)) + income - expense);

        dbHelper.updateColumn("acc_table", accountIds.get(position),
        					"accMoney", balanceStr);
        balances.set(position, balanceStr);
        database.close();
        // Replaces the adapter so the new balance is drawn; callers that loop over every row
        // therefore rebuild it once per row.
        accountAdapter = new AccountAdapter(this);
        listView.setAdapter(accountAdapter);
        // The total uses the same weighting as onCreate, with a zero rate counting as 1. The label
        // here uses the comm_total text followed by ":".
        float totalOverall = 0;
        for (int i = 0; i < accountIds.size(); i++) {
            float rate = AppUtils.parseFloatOrZero(rates.get(i));
            if (rate == 0) rate = 1;
            totalOverall = totalOverall + rate * AppUtils.parseFloatOrZero(balances.get(i));
        }
        totalText.setText(getResources().getString(R.string.comm_total) + ":" + AppUtils.currencyName + " "
                + AppUtils.formatNumber("", totalOverall));
    }

    /**
     * Runs the card sync in an EinvBarcodeDialog with the stored number and verify code for the
     * given account id, then reloads when the sync callback reports its result.
     */
    private void syncEasyCard(final String name, final String cardNo, final String verifyCode, final int accountId) {
        EinvBarcodeDialog dialog = new EinvBarcodeDialog(this);
        dialog.setSyncListener(new EinvoiceSync.SyncCallback() {
            @Override
            public void onDone(boolean success) {
                if (success) {
                    onCreate(savedState);
                } else {
                    // On failure the row is rewritten with rate "1", an empty memo, type m5 and
                    // the card number, and the last argument, the verify code, is left empty
                    // before the reload.
                    dbHelper.updateCardRow(String.valueOf(accountId), name, "1", "", "m5", cardNo, "");
                    onCreate(savedState);
                }
            }
        });
        dialog.syncWithCredentials(cardNo, verifyCode, accountId, false);
    }

    /**
     * Shared editor for adding (isCreate true) and editing; the selectedPosition parameter hides
     * the field of the same name. Card type 5 relabels the three inputs as name, card number and
     * verify code; other types use name, rate and memo.
     */
    private void showAccountEditor(final boolean isCreate, final Integer selectedPosition) {
        View editLayout = LayoutInflater.from(AccView.this).inflate(
                R.layout.accinput, null);

        final EditText input1 = (EditText) editLayout
                .findViewById(R.id.a_input1);
        final EditText input2 = (EditText) editLayout
                .findViewById(R.id.a_input2);
        final EditText input3 = (EditText) editLayout
                .findViewById(R.id.a_input3);

        final TextView txt1 = (TextView) editLayout
                .findViewById(R.id.a_txt1);
        final TextView txt2 = (TextView) editLayout
                .findViewById(R.id.a_txt2);
        final TextView txt3 = (TextView) editLayout
                .findViewById(R.id.a_txt3);
        final TextView txt5 = (TextView) editLayout
                .findViewById(R.id.a_txt5);

        final Spinner input4 = (Spinner) editLayout
                .findViewById(R.id.a_type);
        String[] items = { 
                getResources().getString(R.string.card_type1),
                getResources().getString(R.string.card_type2), 
                getResources().getString(R.string.card_type3), 
                getResources().getString(R.string.card_type4), 
                getResources().getString(R.string.card_type5),
                getResources().getString(R.string.card_type6) };
        // The six labels line up with types m1 to m6 by position, so spinner index i stands for
        // type i + 1.
        spinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        input4.setAdapter(spinnerAdapter);

        if (!isCreate) {
            input1.setText(accountNames.get(selectedPosition.intValue()));
            // Type text "m3" becomes 3, which selects spinner index 2. A type without a number
            // after "m" throws here.
            int cardType = Integer.parseInt(accountTypes.get(selectedPosition.intValue()).replace("m", ""));
            input4.setSelection(cardType - 1);

            if (cardType == 5) {
                // 悠遊卡特有提示與欄位
                input1.setHint(R.string.plz_easycard_name);
                input2.setHint(R.string.plz_easycard_no);
                input3.setHint(R.string.plz_easycard_verify);
                txt1.setText(R.string.plz_easycard_name);
                txt2.setText(R.string.plz_easycard_no);
                txt3.setText(R.string.plz_easycard_verify);
                txt5.setVisibility(View.VISIBLE);
                // 驗證碼為數字，限制數字輸入
                input3.setInputType(InputType.TYPE_CLASS_NUMBER);
                input2.setText(easyCardNos.get(selectedPosition.intValue()));
                input3.setText(easyCardVerifies.get(selectedPosition.intValue()));
            } else {
                input3.setInputType(InputType.TYPE_CLASS_TEXT);
                input2.setText(rates.get(selectedPosition.intValue()));
                input3.setText(memos.get(selectedPosition.intValue()));
            }
        }
        
        input4.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The chosen type is written into accountTypes at once, before OK is pressed. The
                // input fields are then refilled from the stored card or rate/memo values of the
                // same row.
                int selectType = input4.getSelectedItemPosition() + 1;
                // Add mode has no row to read from or write to.
                boolean hasRow = !isCreate;
                if (hasRow) accountTypes.set(selectedPosition.intValue(), "m" + Integer.toString(input4.getSelectedItemPosition() + 1));

                if (isEasyCardType(selectType)) {
                    input1.setHint(R.string.plz_easycard_name);
                    input2.setHint(R.string.plz_easycard_no);
                    input3.setHint(R.string.plz_easycard_verify);
                    txt1.setText(R.string.plz_easycard_name);
                    txt2.setText(R.string.plz_easycard_no);
                    txt3.setText(R.string.plz_easycard_verify);
                    txt5.setVisibility(View.VISIBLE);
                    input3.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                    // Add mode has no stored row, so switching type just blanks the two fields.
                    input2.setText(hasRow ? easyCardNos.get(selectedPosition.intValue()) : "");
                    input3.setText(hasRow ? easyCardVerifies.get(selectedPosition.intValue()) : "");
                } else {
                    input1.setHint(R.string.accinp_acc);
                    input2.setHint(R.string.accinp_rate);
                    input3.setHint(R.string.accinp_memo);
                    txt1.setText(R.string.accinp_acc);
                    txt2.setText(R.string.accinp_rate);
                    txt3.setText(R.string.accinp_memo);
                    txt5.setVisibility(View.GONE);
                    // 非悠遊卡為文字，允許輸入任意字串
                    input3.setInputType(InputType.TYPE_CLASS_TEXT);
                    input2.setText(hasRow ? rates.get(selectedPosition.intValue()) : "");
                    input3.setText(hasRow ? memos.get(selectedPosition.intValue()) : "");
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        new AlertDialog.Builder(
                AccView.this)
                .setTitle(getResources().getString(R.string.acc_modify))
                .setView(editLayout)
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            // Checks run in order: an empty name gives a toast, a card type
                            // missing its number or verify code gives another toast, and only then
                            // is a row added or updated.
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                String name1 = input1.getText()
                                        .toString();
                                String name2 = input2.getText()
                                        .toString();
                                String name3 = input3.getText()
                                        .toString();
                                // Spinner index 4 gives card type 5, which is stored as "m5".
                                int cardType = input4.getSelectedItemPosition() + 1;
                                boolean isEasyCard = isEasyCardType(cardType);

                                if (Prefs.isEmpty(name1)) {
                                	AppUtils.showToast(AccView.this, 
                                			getResources().getString(R.string.acc_empty), false);
                                } else if (isEasyCard && (Prefs.isEmpty(name2) || Prefs.isEmpty(name3))) {
                                	AppUtils.showToast(AccView.this, 
                                			getResources().getString(R.string.warrning_easycard_empty), false);
                                } else if (isCreate) {
                                    if (isEasyCard) {
                                        // 新增悠遊卡
                                        long id = dbHelper.insertCardAccount(
                                                input1.getText().toString(), "1", "", "m" + cardType,
                                                input2.getText().toString(),
                                                input3.getText().toString());
                                        // The lists are cleared and reloaded before the sync
                                        // starts, so the new account is already listed while the
                                        // sync dialog runs; the sync callback reloads again.
                                        accountAdapter.clearAll();
                                        pendingResult = 1;
                                        onCreate(savedState);
                                        syncEasyCard(name1, name2, name3, (int) id);
                                    } else {
                                    	dbHelper.insertAccount(
                                    			input1.getText().toString(), 
                                    			input2.getText().toString(),
                                    			input3.getText().toString(),
                                                "m" + cardType);
                                        accountAdapter.clearAll();
                                        pendingResult = 1;
                                        onCreate(savedState);
                                    }
                                } else {
                                    // A card account is stored with rate "1" and an empty memo,
                                    // and the lists get the same values so the row matches the
                                    // database without a reload.
                                    if (isEasyCard) {
                                        // 更新為悠遊卡
                                        dbHelper.updateCardRow(
                                                accountIds.get(
                                                        selectedPosition.intValue()).toString(),
                                                input1.getText().toString(), "1", "",
                                                "m" + cardType,
                                                input2.getText().toString(),
                                                input3.getText().toString());
                                        rates.set(selectedPosition.intValue(), "1");
                                        memos.set(selectedPosition.intValue(), "");
                                        easyCardNos.set(selectedPosition.intValue(), input2.getText().toString());
                                        easyCardVerifies.set(selectedPosition.intValue(), input3.getText().toString());
                                        // Edit mode starts the sync without reloading first; the
                                        // callback's onCreate refreshes the list.
                                        syncEasyCard(name1, name2, name3,
                                                Integer.parseInt(accountIds.get(selectedPosition.intValue()).toString()));
                                    } else {
                                    	dbHelper.updateAccount(
                                    			accountIds.get(selectedPosition.intValue()).toString(),
                                    			input1.getText().toString(),
                                    			input2.getText().toString(), 
                                    			input3.getText().toString(), 
                                    			"m" + cardType);
                                        // A non-card edit empties the card fields in the lists.
                                        rates.set(selectedPosition.intValue(), input2.getText().toString());
                                        memos.set(selectedPosition.intValue(), input3.getText().toString());
                                        easyCardNos.set(selectedPosition.intValue(), "");
                                        easyCardVerifies.set(selectedPosition.intValue(), "");
                                    }
                                    // Name and type are mirrored into the lists and only the rows
                                    // are redrawn; balances, sort keys and the total are left as
                                    // they were.
                                    accountNames.set(selectedPosition.intValue(), input1.getText().toString());
                                    accountTypes.set(selectedPosition.intValue(), "m" + cardType);
                                    accountAdapter.notifyDataSetChanged();
                                }
                            }
                        })
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int which) {
                            }
                        }).show();
    }

    private void editAccount() {
        // Edits the row held in the selectedPosition field.
        showAccountEditor(false, selectedPosition);
    }

    /**
     * Spinner index 4 is the only choice that maps here.
     */
    private boolean isEasyCardType(final int type) {
        // 悠遊卡類型選項僅一個選項：m5
        return type == 5;
    }

    /**
     * Add mode; the 0 marks no row, as the spinner listener reads and writes no row in add mode.
     */
    private void addAccount() {
        showAccountEditor(true, 0);
    }

    private void onActionSelected(int position) {
        if (position == 0) {
            // The amount dialog opens with the current initial-balance text.
            AmountDialog.show(AccView.this, initialBalances.get(selectedPosition),
                new AmountDialog.AmountCallback() {
                    @Override
                    public void onAmountEntered(double value) {
                        // Whole values are stored without a decimal part: 250.0 becomes "250",
                        // while 12.5 stays "12.5".
                        String v = (value % 1 != 0) ? "" + value : "" + (int) value;
                        dbHelper.updateColumn("acc_table", accountIds.get(selectedPosition),
                                    "accInit", v);
                        initialBalances.set(selectedPosition, v);
                        recalcBalance(selectedPosition);

                        // Reloads after the recalculation so the list and the total show the new
                        // balance.
                        onCreate(savedState);
                    }
                });
        }

        // Index 1 lets the user type a sort key for the selected row. The next onCreate orders
        // rows by it and then renumbers every key in steps of 10.
        if (position == 1) {
            final View sortLayout = LayoutInflater.from(AccView.this)
                    .inflate(R.layout.sortinput, null);
            final EditText sortinput = (EditText) sortLayout.findViewById(R.id.sortinput);
            sortinput.setText(sortKeys.get(selectedPosition));

            new AlertDialog.Builder(AccView.this)
                    .setTitle(getString(R.string.acc_sorttitle))
                    .setView(sortLayout)
                    .setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    // Any non-empty text is accepted and written to accsort; an
                                    // empty entry only shows a toast.
                                    if (!sortinput.getText().toString().equals("")
                                            && sortinput.getText().toString() != null) {
                                        dbHelper.updateColumn("acc_table", accountIds.get(selectedPosition),
                                        			"accsort",
                                        			sortinput.getText().toString());
                                        sortKeys.set(selectedPosition, sortinput.getText()
                                                .toString());
                                        onCreate(savedState);
                                    } else {
                                    	AppUtils.showToast(AccView.this, 
                                    			getResources().getString(R.string.acc_empty2), false);
                                    }
                                }
                            })
                    .setNegativeButton("Cancel",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                }
                            }).show();

        }
        // Index 2 recomputes the selected row and reloads.
        if (position == 2) {
            recalcBalance(selectedPosition);
            onCreate(savedState);
        }

        if (position == 3) {
            editAccount();
        }

        // Index 4 deletes only when the freshly recalculated balance is zero. The initial balance
        // counts too, so an account with initial balance 100 and no records is kept until its
        // initial balance is set to 0.
        if (position == 4) {
            recalcBalance(selectedPosition);
            if (AppUtils.parseFloatOrZero(balances.get(selectedPosition)) != 0) {
                Toast.makeText(this, getResources().getString(R.string.acc_used),
                        Toast.LENGTH_SHORT).show();
            } else {
            	dbHelper.deleteRow("acc_table", accountIds.get(selectedPosition));
                // Removing the index from all lists keeps them aligned with the list view without
                // a reload.
                accountAdapter.removeAt(selectedPosition);
                Toast.makeText(this, getResources().getString(R.string.acc_deleted),
                        Toast.LENGTH_SHORT).show();
            }
        }

        if (position == 5 && !accountTypes.get(selectedPosition).toString().equalsIgnoreCase("m6")) {
            Toast.makeText(this, getResources().getString(R.string.acc_notipass),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Forwards a drop to the current adapter's onDrop and then redraws the visible rows.
     */
    private DropListener dropListener = new DropListener() {
        @Override
        public void onDrop(int from, int to) {
            ListAdapter adapter = listView.getAdapter();

            if (adapter instanceof AccountAdapter) {
                ((AccountAdapter) adapter).onDrop(from, to);
                listView.invalidateViews();
            }
        }
    };

    private RemoveListener removeListener = new RemoveListener() {
    };

    /**
     * During a drag the picked row is hidden and given the highlight color, and its old background
     * is restored when the drag ends.
     */
    private DragListener dragListener = new DragListener() {
        int highlightColor = 0xe0ffffff;
        Drawable savedBackground;

        @Override
        public void onDragMove(int from, int to, ListView listView) {

        }

        @Override
        public void onDragStart(View view) {
            view.setVisibility(View.INVISIBLE);
            // The background is saved in a single field, so onDragEnd restores the drawable from
            // the most recent onDragStart.
            savedBackground = view.getBackground();
            view.setBackgroundColor(highlightColor);
            ImageView image = (ImageView) view.findViewById(R.id.accIcon);
            if (image != null) {
                image.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onDragEnd(View view) {
            view.setVisibility(View.VISIBLE);
            view.setBackgroundDrawable(savedBackground);
            ImageView image = (ImageView) view.findViewById(R.id.accIcon);
            if (image != null) {
                image.setVisibility(View.VISIBLE);
            }
        }

    };
    /**
     * Flips between Normal and Edit display modes and redraws, which shows or hides each row's
     * info button and changes what a row tap does.
     */
    private View.OnClickListener editToggleListener = new View.OnClickListener() {
        public void onClick(View v) {
        	if (AppUtils.vibrateEnabled) {
        		((Vibrator)getSystemService(VIBRATOR_SERVICE)).vibrate(AppUtils.vibrateDuration);
        	}
        	
            switch (editMode) {
            case Normal:
                editMode = Constants.DisplayMode.Edit;
                editButton.setText(getString(R.string.btn_edit_done));
                break;
            case Edit:
                editMode = Constants.DisplayMode.Normal;
                editButton.setText(getString(R.string.btn_edit));
                break;
            }
            accountAdapter.notifyDataSetChanged();
        }
    };
    /**
     * Flips sort mode and redraws so every row shows or hides its sort handle; the mode is kept
     * across reloads.
     */
    private View.OnClickListener sortToggleListener = new View.OnClickListener() {
        public void onClick(View v) {
        	if (AppUtils.vibrateEnabled) {
        		((Vibrator)getSystemService(VIBRATOR_SERVICE)).vibrate(AppUtils.vibrateDuration);
        	}

            switch (sortMode) {
            case Normal:
                sortMode = Constants.EditMode.Edit;
                sortButton
                        .setText(getString(R.string.btn_sort_done));
                break;
            case Edit:
                sortMode = Constants.EditMode.Normal;
                sortButton
                        .setText(getString(R.string.btn_sort));
                break;
            }
            accountAdapter.notifyDataSetChanged();
        }
    };
}
