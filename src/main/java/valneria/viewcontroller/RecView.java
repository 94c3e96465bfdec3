/*
 * Shows income and expense rows from rec_table for one filter set, with a row count and a net
 * total. The filters come from launch extras, the search dialogs or a swipe. onCreate loads the
 * kind, sub-kind, account and item tables into index-paired lists through reloadLookups. It then
 * either opens the EmptyView password gate or runs applyFilters, which builds the SQL, fills the
 * fourteen parallel rec lists and attaches a new RecordAdapter. Row menus reach handleRowMenu to
 * edit in OutView or InView, to delete with an account balance correction, or to open a map. Edit
 * results return through onActivityResult, which patches one row and recomputes the total.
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
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lib.valneria.AppUtils;
import com.lib.valneria.widget2;
import com.lib.cwmoneyex.R;

import valneria.common.AnalyticsTracker;
import valneria.common.Constants;
import valneria.backup.DbHelper;
import valneria.lib.DateUtils;
import valneria.lib.Prefs;
import valneria.lib.ThemeHelper;
import valneria.view.PullToRefreshListView;
import valneria.view.autoTextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Keeps all per-row state in Activity fields rather than in the adapter. RecordAdapter,
 * handleRowMenu and onActivityResult therefore index the same lists by selectedPosition, and any
 * change to a row has to touch every list at that index together.
 */
public class RecView extends Activity {

    /**
     * Replaced by a new instance on each applyFilters call and null until the first one, which is
     * why applyFilters checks it before clearing the rows.
     */
    public RecordAdapter recordAdapter;
    /**
     * Cursors are kept as fields, but each is closed as soon as its rows have been copied into the
     * lists below, so none of them is readable afterwards.
     */
    public Cursor recCursor;
    public Cursor kindCursor;
    /**
     * In Normal a row tap opens the editor directly. In Edit a row tap shows the edit, delete and
     * map menu, and getView reveals each row's info button.
     */
    private Constants.DisplayMode editMode = Constants.DisplayMode.Normal;
    public DbHelper dbHelper;
    private GestureDetector gestureDetector;
    private View.OnTouchListener touchListener;
    public Cursor kindsCursor;
    public Cursor inKindCursor;
    public Cursor inKindsCursor;
    public Cursor accountCursor;
    public Cursor itemCursor;
    /**
     * Given back unchanged as the result by both the back button and the back key.
     */
    Intent launchIntent;
    /**
     * Filter extras from the launch intent. The fling handler writes the shifted dates and offset
     * into this same bundle and relaunches RecView with it.
     */
    Bundle launchExtras;
    /**
     * Last non-null bundle given to applyFilters, reused by the sort dialog so re-sorting keeps
     * the current filters.
     */
    Bundle filterBundle;
    /**
     * Initial values for the two date pickers. showSearchDialog sets all six to today before the
     * picker listeners are attached, and those listeners unbox them when opening a
     * DatePickerDialog.
     */
    Integer startYear, startMonth, startDay;
    Integer endYear, endMonth, endDay;
    private TextView totalCountView;
    private ListView recordList;
    private Button backButton;
    private Button searchButton;
    private Button queryButton;
    private Button sortButton;
    private Button editButton;

    private TextView totalRecView;
    private ArrayAdapter<String> kindAdapter;
    private ArrayAdapter<String> kindInAdapter;
    private ArrayAdapter<String> accountAdapter;
    /**
     * The spinners and date inputs belong to the search dialog and are reassigned each time
     * showSearchDialog inflates its layout, so they refer to the most recently opened dialog.
     */
    private Spinner kindSpinner;
    private Spinner kindInSpinner;
    private Spinner accountSpinner;
    private EditText startDateInput;
    private EditText endDateInput;
    /**
     * The text the search dialog's OK button submits. It is filled with the default period, then
     * the current filter, and then any date picked in the dialog.
     */
    private StringBuilder startDateText;
    private StringBuilder endDateText;
    /**
     * 0 adds no type condition, 1 restricts to i_type '1' and labels from the out-kind lists, and
     * any other value restricts to that type and labels from the in-kind lists. Bundle.getInt
     * gives 0 when the key is absent.
     */
    private Integer filterType;
    private String kindFilter;
    private String kindInFilter;
    private String kindsFilter;
    private String startDate;
    private String endDate;
    private String accountFilter;
    private String itemFilter;
    private String transFilter;
    private String remarkFilter;
    private String invoiceFilter;
    /**
     * Row index shared by the click handlers, handleRowMenu and onActivityResult. It is -1 until a
     * row is touched, and removeRecord ignores that value.
     */
    private Integer selectedPosition = -1;
    private final String charset = "BIG5";
    /**
     * Stays 1000 only when there are no launch extras. With extras it becomes the "mode" int, or 0
     * when absent. Only 1001 and 1003 turn on swipe navigation.
     */
    private int mode = 1000;
    /**
     * Set by each showSearchDialog call. When true, cancelling that dialog closes the screen.
     */
    private Boolean finishOnCancel = false;
    /**
     * Index 0 to 3 into the order-by choices built in applyFilters, in the same order as the four
     * sort dialog entries.
     */
    private int sortIndex = 0;
    /**
     * Number of steps away from the base period. Each fling adds or subtracts one and passes the
     * result on as "dateAdd".
     */
    private int dateOffset = 0;
    /**
     * Read from the "wedget" extra. Any nonzero value skips the password gate in onCreate.
     */
    private int widgetFlag = 0;
    /**
     * Index-aligned row data: entry i of each rec list describes row i of the list view.
     * clearRecords and removeRecord touch all fourteen lists so they stay aligned.
     */
    private List<Integer> recIds = new ArrayList<Integer>();
    private List<String> recTypes = new ArrayList<String>();
    private List<String> recSummaries = new ArrayList<String>();
    private List<String> recAmounts = new ArrayList<String>();
    private List<String> recDates = new ArrayList<String>();
    private List<String> recKindLabels = new ArrayList<String>();
    private List<String> recKindsLabels = new ArrayList<String>();
    private List<String> recCreateTimes = new ArrayList<String>();
    private List<String> recAccountIds = new ArrayList<String>();
    private List<String> recKindKeys = new ArrayList<String>();
    private List<String> recGps = new ArrayList<String>();
    private List<String> recTransFlags = new ArrayList<String>();
    /**
     * Per-row multiplier taken from the row's account. It is 1 when that account's factor parses
     * to 0, and totals always use amount times factor.
     */
    private List<Float> recAmountFactors = new ArrayList<Float>();
    private List<String> recPhotos = new ArrayList<String>();
    /**
     * Lookup lists filled by reloadLookups. The names, ids and icons of one table are added in the
     * same loop step, so equal positions describe the same table row.
     */
    private List<String> kindNames = new ArrayList<String>();
    /**
     * Spinner contents: the matching name list with a "----" placeholder at position 0, so spinner
     * position p maps to id list position p - 1.
     */
    private List<String> kindSpinnerItems = new ArrayList<String>();
    private List<String> kindInSpinnerItems = new ArrayList<String>();
    private List<Integer> kindIds = new ArrayList<Integer>();
    private List<String> kindIcons = new ArrayList<String>();
    private List<String> kindsNames = new ArrayList<String>();
    private List<Integer> kindsIds = new ArrayList<Integer>();
    private List<String> accountNames = new ArrayList<String>();
    private List<String> accountSpinnerItems = new ArrayList<String>();
    private List<Integer> accountIds = new ArrayList<Integer>();
    private List<String> accountBalances = new ArrayList<String>();
    private List<String> accountFactors = new ArrayList<String>();
    private List<String> itemNames = new ArrayList<String>();
    private List<Integer> itemIds = new ArrayList<Integer>();
    private List<String> inKindNames = new ArrayList<String>();
    private List<Integer> inKindIds = new ArrayList<Integer>();
    private List<String> inKindIcons = new ArrayList<String>();
    private List<String> inKindsNames = new ArrayList<String>();
    private List<Integer> inKindsIds = new ArrayList<Integer>();
    /**
     * In Normal mode a transfer row only shows a hint. A type "1" row opens OutView with request
     * 1001, and any other row opens InView with request 1002, each in mode "1" with the row's
     * record id. In Edit mode the tap shows the three-entry row menu instead.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
            // Stored first because onActivityResult and handleRowMenu later use it to find the row
            // being acted on.
            selectedPosition = position;
            if (AppUtils.vibrateEnabled)
                ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(AppUtils.vibrateDuration);
            if (editMode == Constants.DisplayMode.Normal) {
                // A transfer flag of "1" blocks editing. A null flag falls through to the editor.
                if (recTransFlags.get(selectedPosition) != null && recTransFlags.get(selectedPosition).toString().equalsIgnoreCase("1")) {
                    Context ctx = RecView.this;
                    AppUtils.showToast(ctx, getResources().getString(R.string.rec_traninfo), false);
                } else {
                    if (recTypes.get(selectedPosition).equalsIgnoreCase("1")) {
                        Intent intent = new Intent();
                        intent.setClass(RecView.this, OutView.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("mode", "1");
                        bundle.putString("modeid",
                                Integer.toString(recIds.get(selectedPosition.intValue())));
                        intent.putExtras(bundle);
                        startActivityForResult(intent, 1001);
                    } else {
                        Intent intent = new Intent();
                        intent.setClass(RecView.this, InView.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("mode", "1");
                        bundle.putString("modeid",
                                Integer.toString(recIds.get(selectedPosition.intValue())));
                        intent.putExtras(bundle);
                        startActivityForResult(intent, 1002);
                    }
                }
            } else {
                List<String> items = new ArrayList<String>();
                items.add(getResources().getString(R.string.rec_menu1));
                items.add(getResources().getString(R.string.rec_menu2));
                items.add(getResources().getString(R.string.rec_menu3));
                // Menu order must stay edit, delete, map, because handleRowMenu treats the chosen
                // index 0, 1, 2 in that order.
                final CharSequence[] zItems = items.toArray(new String[items.size()]);
                final AlertDialog.Builder alert = new AlertDialog.Builder(RecView.this);
                alert.setSingleChoiceItems(zItems, 0,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int item) {
                                dialog.cancel();
                                handleRowMenu(item);
                            }
                        });
                alert.setTitle(getResources().getString(R.string.main_menu3_title));
                alert.setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                dialog.cancel();
                            }
                        });
                alert.create().show();
            }
        }
    };
    /**
     * Returns false so the long click is not consumed and the list's registered context menu still
     * opens. The position recorded here is what onContextItemSelected then acts on.
     */
    private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {
            selectedPosition = position;
            return false;
        }
    };
    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (AppUtils.vibrateEnabled)
                ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(AppUtils.vibrateDuration);
            // The launch intent is returned unchanged to the caller.
            setResult(RESULT_OK, launchIntent);
            finish();
        }
    };
    private View.OnClickListener searchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (AppUtils.vibrateEnabled)
                ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(AppUtils.vibrateDuration);
            showSearchDialog(false);
        }
    };
    /**
     * Opens a picker on the stored start date. The picked date is stored and written as year/MM/dd
     * with the 0-based month raised by one, so month index 2 is shown as "03". Zero padding gives
     * each date a fixed width, so text comparison of two such dates follows calendar order.
     */
    private View.OnClickListener startDateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            new android.app.DatePickerDialog(RecView.this,
                    new android.app.DatePickerDialog.OnDateSetListener() {
                        public void onDateSet(DatePicker view, int year,
                                              int monthOfYear, int dayOfMonth) {
                            startYear = year;
                            startMonth = monthOfYear;
                            startDay = dayOfMonth;
                            startDateText = new StringBuilder().append(year)
                                    .append("/").append(padTwoDigits(monthOfYear + 1))
                                    .append("/").append(padTwoDigits(dayOfMonth));
                            startDateInput.setText(startDateText);
                        }
                    }, startYear, startMonth, startDay).show();
        }
    };
    /**
     * Works like the start date picker, but for the end date fields and endDateText.
     */
    private View.OnClickListener endDateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            new android.app.DatePickerDialog(RecView.this,
                    new android.app.DatePickerDialog.OnDateSetListener() {
                        public void onDateSet(DatePicker view, int year,
                                              int monthOfYear, int dayOfMonth) {
                            endYear = year;
                            endMonth = monthOfYear;
                            endDay = dayOfMonth;
                            endDateText = new StringBuilder().append(year)
                                    .append("/").append(padTwoDigits(monthOfYear + 1))
                                    .append("/").append(padTwoDigits(dayOfMonth));
                            endDateInput.setText(endDateText);
                        }
                    }, endYear, endMonth, endDay).show();
        }
    };
    /**
     * Asks for a remark text and re-runs the query with only the current dates and that remark.
     * Kind, account, item, invoice and transfer filters drop to null because applyFilters reads
     * every filter from the new bundle. An empty text still sets a remark filter of "", which LIKE
     * '%%' matches against any non-null remark.
     */
    private View.OnClickListener queryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (AppUtils.vibrateEnabled)
                ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(AppUtils.vibrateDuration);
            View m_view = LayoutInflater.from(RecView.this).inflate(R.layout.datainput, null);
            final EditText inStr = (EditText) m_view.findViewById(R.id.input);
            // Prefills the box with the remark filter already in force, if any.
            if (remarkFilter != null) {
                inStr.setText(remarkFilter);
            }
            AlertDialog.Builder dg = new AlertDialog.Builder(RecView.this);
            dg.setTitle(getString(R.string.rec_schmemo)).setView(m_view)
                    .setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    String schAddr = inStr.getText().toString();
                                    Bundle bundle = new Bundle();
                                    if (startDate != null) {
                                        bundle.putString("startDate", startDate);
                                    }
                                    if (endDate != null) {
                                        bundle.putString("endDate", endDate);
                                    }
                                    bundle.putString("remark", schAddr);
                                    applyFilters(bundle);
                                }
                            }
                    )
                    .setNegativeButton("Cancel",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                }
                            }
                    ).show();
            // Here view is the clicked query button, so this only keeps that button visible.
            view.setVisibility(view.VISIBLE);
        }
    };
    /**
     * Lets the user pick one of four orderings, with the current one preselected. The choice goes
     * into sortIndex, and the query re-runs with filterBundle. While no bundle has been applied
     * yet, it re-runs with the current filter fields.
     */
    private View.OnClickListener sortClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (AppUtils.vibrateEnabled)
                ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(AppUtils.vibrateDuration);
            List<String> items = new ArrayList<String>();
            items.add(getResources().getString(R.string.rec_sort1));
            items.add(getResources().getString(R.string.rec_sort2));
            items.add(getResources().getString(R.string.rec_sort3));
            items.add(getResources().getString(R.string.rec_sort4));
            final CharSequence[] zItems = items.toArray(new String[items.size()]);
            final AlertDialog.Builder lsLevel = new AlertDialog.Builder(RecView.this);
            lsLevel.setSingleChoiceItems(zItems, sortIndex,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int item) {
                            sortIndex = item;
                            applyFilters(filterBundle);
                            dialog.cancel();
                        }
                    });
            lsLevel.setTitle(getResources().getString(R.string.rec_sorttitle));
            lsLevel.setNegativeButton("Cancel",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int whichButton) {
                            dialog.cancel();
                        }
                    });
            lsLevel.create().show();
        }
    };
    /**
     * Choosing any in-kind resets the out-kind spinner to "----", and kindSelectedListener does
     * the reverse. At most one kind is picked this way, and the OK handler also checks the
     * out-kind spinner first.
     */
    private AdapterView.OnItemSelectedListener kindInSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            adapterView.setVisibility(View.VISIBLE);
            if (kindInSpinner.getSelectedItemPosition() != 0) {
                kindSpinner.setSelection(0);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }
    };
    private AdapterView.OnItemSelectedListener kindSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            adapterView.setVisibility(View.VISIBLE);
            if (kindSpinner.getSelectedItemPosition() != 0) {
                kindInSpinner.setSelection(0);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }
    };
    /**
     * Only keeps the spinner visible. The account choice is read when OK is pressed.
     */
    private AdapterView.OnItemSelectedListener accountSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            adapterView.setVisibility(View.VISIBLE);

        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }
    };
    private PullToRefreshListView.RefreshListener refreshListener = new PullToRefreshListView.RefreshListener() {

        @Override
        public void onRefresh() {
            Log.d("listview", "pull");
        }

    };
    /**
     * Toggles between Normal and Edit and relabels the button. notifyDataSetChanged makes getView
     * rebind the visible rows so their info buttons appear or hide.
     */
    private View.OnClickListener editClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (AppUtils.vibrateEnabled)
                ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(AppUtils.vibrateDuration);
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
            recordAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Pads a number to at least two digits with a leading zero.
     */
    private String padTwoDigits(int value) {
        // Only single-character strings get a leading zero: 7 gives "07", and 12 stays "12".
        String str = "" + value;
        if (str.length() == 1) {
            return "0" + str;
        }
        return str;
    }

    /**
     * Reloads all lookup tables that the view depends on.
     */
    private void reloadLookups() {

        // Kind Table
        kindCursor = dbHelper.getDatabase().rawQuery(
                "select * from kind_table order by sort desc", null);
        // Each table's lists are cleared right before refilling, so repeated calls replace entries
        // rather than append. kind_table is read in descending sort order, with column 0 as the
        // id, 1 as the name and 4 as the icon key.
        kindNames.clear();
        kindIds.clear();
        kindIcons.clear();
        if (kindCursor.moveToFirst()) {
            do {
                kindNames.add(kindCursor.getString(1));
                kindIds.add(kindCursor.getInt(0));
                kindIcons.add(kindCursor.getString(4));
            } while (kindCursor.moveToNext());
        }
        kindCursor.close();

        // Kinds Table
        kindsNames.clear();
        kindsIds.clear();
        // kinds_table keeps its name in column 2, not column 1, and is read through
        // DbHelper.queryTable rather than a sorted raw query.
        kindsCursor = dbHelper.queryTable("kinds_table");
        if (kindsCursor.moveToFirst()) {
            do {
                kindsNames.add(kindsCursor.getString(2));
                kindsIds.add(kindsCursor.getInt(0));
            } while (kindsCursor.moveToNext());
        }
        kindsCursor.close();

        // In Kind Table
        inKindCursor = dbHelper.getDatabase().rawQuery(
                "select * from in_kind_table order by sort desc", null);
        // The in-kind table uses the same column layout and ordering as kind_table.
        inKindNames.clear();
        inKindIds.clear();
        inKindIcons.clear();
        if (inKindCursor.moveToFirst()) {
            do {
                inKindNames.add(inKindCursor.getString(1));
                inKindIds.add(inKindCursor.getInt(0));
                inKindIcons.add(inKindCursor.getString(4));
            } while (inKindCursor.moveToNext());
        }
        inKindCursor.close();

        // In Kinds Table
        inKindsNames.clear();
        inKindsIds.clear();
        inKindsCursor = dbHelper.queryTable("in_kinds_table");
        if (inKindsCursor.moveToFirst()) {
            do {
                inKindsNames.add(inKindsCursor.getString(2));
                inKindsIds.add(inKindsCursor.getInt(0));
            } while (inKindsCursor.moveToNext());
        }
        inKindsCursor.close();

        // Account Table
        accountCursor = dbHelper.getDatabase().rawQuery(
                "select * from acc_table order by accsort desc", null);
        // Accounts are read in descending accsort order, which also sets the order of the account
        // spinner in showSearchDialog.
        accountNames.clear();
        accountIds.clear();
        accountBalances.clear();
        accountFactors.clear();
        if (accountCursor.moveToFirst()) {
            do {
                accountNames.add(accountCursor.getString(1));
                accountIds.add(accountCursor.getInt(0));
                accountBalances.add(accountCursor.getString(4));
                // Column 2 of acc_table is the amount factor, and column 4 (in accountBalances) is
                // the account balance.
                accountFactors.add(accountCursor.getString(2));
            } while (accountCursor.moveToNext());
        }
        accountCursor.close();

        // Item
        itemCursor = dbHelper.queryTable("item_table");
        // Items keep their id in column 0 and their name in column 1. They are used only to label
        // an item filter.
        itemNames.clear();
        itemIds.clear();
        if (itemCursor.moveToFirst()) {
            do {
                itemNames.add(itemCursor.getString(1));
                itemIds.add(itemCursor.getInt(0));
            } while (itemCursor.moveToNext());
        }
        itemCursor.close();

    }

    /**
     * Applies the filters from the bundle and reloads the record list.
     */
    private void applyFilters(Bundle bundle) {

        // Old rows are cleared through the adapter before the new query. On the first call there
        // is no adapter yet, and the lists are still empty.
        if (recordAdapter != null) {
            recordAdapter.clearRecords();
        }

        // A null bundle keeps the previous filter fields, which lets the sort dialog re-run the
        // query before any bundle was applied. A key missing from a non-null bundle resets its
        // filter to null, or 0 for the int keys.
        if (bundle != null) {
            filterType = bundle.getInt("type");
            kindFilter = bundle.getString("kind");
            kindInFilter = bundle.getString("kind_in");
            kindsFilter = bundle.getString("kinds");
            startDate = bundle.getString("startDate");
            endDate = bundle.getString("endDate");
            accountFilter = bundle.getString("account");
            itemFilter = bundle.getString("item");
            transFilter = bundle.getString("trans");
            dateOffset = bundle.getInt("dateAdd");
            widgetFlag = bundle.getInt("wedget");
            remarkFilter = bundle.getString("remark");
            invoiceFilter = bundle.getString("invoice");
            filterBundle = bundle;
        }

        TextView textView = (TextView) findViewById(R.id.queryRange);
        textView.setText(getResources().getString(R.string.rec_range) + startDate + "~"
                + endDate);

        autoTextView autoText = (autoTextView) findViewById(R.id.queryStr);
        autoText.setText("");
        autoText.setText(getResources().getString(R.string.rec_cont));

        totalRecView = (TextView) findViewById(R.id.totalRec);
        totalRecView.setText(getResources().getString(R.string.rec_total));
        totalCountView = (TextView) findViewById(R.id.totalCount);
        totalCountView.setText("");

        SQLiteDatabase db = dbHelper.getDatabase();
        // Starting with _id >= 0 lets every later condition be appended as " and ...". fMoney is
        // the amount cast to a float so the amount orderings sort numerically rather than as text.
        String queryString = "select *,"
                + "CAST(" + "i_money" + " AS FLOAT) as fMoney FROM "
                + "rec_table" + " WHERE  "
                + "_id" + " >=0 ";

        // Values for the ? placeholders, added in the same order as the placeholders are appended
        // to the query.
        List<String> queryArgs = new ArrayList<String>();

        autoText.setText(getResources().getString(R.string.rec_cont));

        // The kind id is bound as a parameter, while the type is inlined from the int filterType.
        // filterType 1 labels the kind from the out-kind lists and any other nonzero value from
        // the in-kind lists. 0 adds no type condition and labels from the out-kind lists.
        if (kindFilter != null) {
            queryString = queryString + " and " + "i_kind"
                    + "=?";
            queryArgs.add(kindFilter);
            if (filterType != 0) {
                if (filterType == 1) {
                    queryString = queryString + " and " + "i_type" + "='"
                            + Integer.toString(filterType) + "'";
                    autoText.setText(autoText.getText().toString() + getResources().getString(R.string.rec_kind)
                            + AppUtils.lookupString(kindIds, kindNames, Integer.parseInt(kindFilter)) + " ");
                } else {
                    queryString = queryString + " and " + "i_type" + "='"
                            + Integer.toString(filterType) + "'";
                    autoText.setText(autoText.getText().toString() + getResources().getString(R.string.rec_kind)
                            + AppUtils.lookupString(inKindIds, inKindNames, Integer.parseInt(kindFilter)) + " ");
                }
            } else {
                autoText.setText(autoText.getText().toString() + getResources().getString(R.string.rec_kind)
                        + AppUtils.lookupString(kindIds, kindNames, Integer.parseInt(kindFilter)) + " ");
            }
        }
        // The sub-kind filter follows the same rules as the kind filter and also adds an i_type
        // condition when filterType is nonzero. With both filters set, the same type condition
        // appears twice, which selects the same rows.
        if (kindsFilter != null) {
            queryString = queryString + " and " + "i_kinds" + "=?";
            queryArgs.add(kindsFilter);
            if (filterType != 0) {
                if (filterType == 1) {
                    queryString = queryString + " and " + "i_type" + "='"
                            + Integer.toString(filterType) + "'";
                    autoText.setText(autoText.getText().toString() + getResources().getString(R.string.rec_skind)
                            + AppUtils.lookupString(kindsIds, kindsNames, Integer.parseInt(kindsFilter)) + " ");
                } else {
                    queryString = queryString + " and " + "i_type" + "='"
                            + Integer.toString(filterType) + "'";
                    autoText.setText(autoText.getText().toString() + getResources().getString(R.string.rec_skind)
                            + AppUtils.lookupString(inKindsIds, inKindsNames, Integer.parseInt(kindsFilter)) + " ");
                }
            } else {
                autoText.setText(autoText.getText().toString() + getResources().getString(R.string.rec_skind)
                        + AppUtils.lookupString(kindsIds, kindsNames, Integer.parseInt(kindsFilter)) + " ");
            }
        }
        // Both date bounds are inclusive and bound as text against i_date.
        if (startDate != null) {
            queryString = queryString + " and " + "i_date" + ">=?";
            queryArgs.add(startDate);
        }
        if (endDate != null) {
            queryString = queryString
                    + " and " + "i_date" + "<=?";
            queryArgs.add(endDate);
        }
        if (accountFilter != null) {
            queryString = queryString + " and " + "i_account" + "=?";
            queryArgs.add(accountFilter);
            autoText.setText(autoText.getText().toString() + getResources().getString(R.string.rec_acc)
                    + AppUtils.lookupString(accountIds, accountNames, Integer.parseInt(accountFilter)) + " ");
        }
        if (itemFilter != null) {
            queryString = queryString + " and " + "i_item" + "=?";
            queryArgs.add(itemFilter);
            autoText.setText(autoText.getText().toString() + getResources().getString(R.string.rec_item)
                    + AppUtils.lookupString(itemIds, itemNames, Integer.parseInt(itemFilter)) + " ");
        }
        // The remark is wrapped in % so it matches anywhere in i_remark. Because it is bound as a
        // parameter, quotes need no escaping, but % and _ typed by the user still act as LIKE
        // wildcards.
        if (remarkFilter != null) {
            queryString = queryString + " and " + "i_remark" + " LIKE ?";
            queryArgs.add("%" + remarkFilter + "%");
            autoText.setText(autoText.getText().toString() + getResources().getString(R.string.rec_remark) + remarkFilter + " ");
        }
        if (invoiceFilter != null) {
            String cStr = invoiceFilter.replaceAll("'", "''");
            String[] items = cStr.split(" ");
            if (items.length <= 0) {
                queryString = queryString + " and " + "i_invoice" + " LIKE ?";
                queryArgs.add("%" + invoiceFilter + "%");
            }
            autoText.setText(autoText.getText().toString() + getResources().getString(R.string.rec_invoice) + invoiceFilter + " ");
        }
        // Only whether the transfer filter is set matters, not its value. When set, it limits rows
        // to i_rev1 = '1' and adds its label.
        if (transFilter != null) {
            queryString = queryString + " and " + "i_rev1" + "='1'";
            autoText.setText(autoText.getText().toString() + getResources().getString(R.string.rec_trans));
        }

        // Four orderings chosen by sortIndex: newest date first with creation time breaking ties,
        // the same in ascending order, then the float amount descending and ascending.
        String[] queryArray = {"i_date" + " desc,"
                + "i_create" + " desc",
                "i_date" + ","
                        + "i_create", " fMoney desc", " fMoney"};
        queryString = queryString + " order by " + queryArray[sortIndex];

        //Invoice filter
        String cStr = null;
        String[] items = null;
        int invoiceSize = 0;
        // Invoice tokens are the filter text split on single spaces. A positive token count
        // switches on the per-row invoice check in the loop below.
        if (invoiceFilter != null) {
            cStr = invoiceFilter.replaceAll("'", "''");
            items = cStr.split(" ");
            invoiceSize = items.length;
        }

        recCursor = db.rawQuery(queryString, queryArgs.toArray(new String[queryArgs.size()]));

        long totalCount = 0;
        float totalMoney = 0;
        float value = 0;

        if (recCursor.moveToFirst()) {
            do {
                // Column 12 is the transfer flag. Column 1 holds the amount string, kept in
                // recAmounts.
                int transFlag = recCursor.getInt(12);
                // A row is kept unless AppUtils.hideTransfers is on, the row's transfer flag is 1,
                // and no transfer filter is active. A transfer filter always shows transfer rows.
                if ((AppUtils.hideTransfers && transFlag != 1)
                        || !AppUtils.hideTransfers || transFilter != null) {
                    String strs;
                    int checkResult = 0;

                    // A row is kept when the last three characters of the first comma-separated
                    // entry in column 11 equal any token, ignoring case. For example, a stored
                    // "XY12345678,AB0001" with the filter "111 678" matches on "678". Values of
                    // two characters or fewer never match.
                    if (invoiceSize > 0) {
                        strs = recCursor.getString(11);
                        if ((!Prefs.isEmpty(strs)) && (strs.length() > 2)) {
                            String[] invoices = strs.split(",");
                            String niceInvoice = invoices[0];
                            if (niceInvoice.length() >= 3) {
                                String tail = niceInvoice.substring(niceInvoice.length() - 3, niceInvoice.length());
                                for (int i = 0; i < items.length; i++) {
                                    if (tail.equalsIgnoreCase(items[i])) {
                                        checkResult = 1;
                                    }
                                }
                            }
                        }
                    } else {
                        checkResult = 1;
                    }
                    // For a kept row, each rec list gets an entry. The summary is the account
                    // name, followed by " ," and column 6 when column 6 is not empty, for example
                    // "Cash ,lunch".
                    if (checkResult == 1) {
                        recIds.add(Integer.valueOf(recCursor.getInt(0)));
                        String item1 = AppUtils.lookupString(accountIds, accountNames,
                                recCursor.getInt(5));
                        if (!recCursor.getString(6).equalsIgnoreCase("")) {
                            item1 = item1 + " ," + recCursor.getString(6);
                        }
                        recAmounts.add(recCursor.getString(1));
                        recDates.add(recCursor.getString(2));
                        recSummaries.add(item1);
                        recTypes.add(recCursor.getString(9));
                        recPhotos.add(recCursor.getString(10));
                        recAccountIds.add(recCursor.getString(5));
                        recGps.add(recCursor.getString(13));
                        recTransFlags.add(recCursor.getString(12));

                        recCreateTimes.add(recCursor.getString(8));
                        // Factor example: an account factor of "30" and an expense amount of "10"
                        // subtract 300 from the total. A factor that parses to 0 falls back to 1,
                        // so the amount counts once.
                        float factor = 1;
                        float value1 = AppUtils.parseFloatOrZero(AppUtils.lookupString(accountIds,
                                accountFactors, recCursor.getInt(5)));
                        if (value1 == 0) {
                            factor = 1;
                        } else {
                            factor = value1;
                        }
                        recAmountFactors.add(Float.valueOf(factor));
                        // Type "1" rows take their labels and icon key from the out-kind lists and
                        // lower the total. Type "2" rows use the in-kind lists and raise it.
                        if (recCursor.getString(9).equalsIgnoreCase("1")) {
                            recKindLabels.add(AppUtils.lookupString(kindIds, kindNames,
                                    recCursor.getInt(3)));
                            recKindsLabels.add(AppUtils.lookupString(kindsIds, kindsNames,
                                    recCursor.getInt(4)));
                            recKindKeys.add(AppUtils.lookupString(kindIds, kindIcons,
                                    recCursor.getInt(3)));
                            value = AppUtils.parseFloatOrZero(recCursor.getString(1));
                            totalMoney = totalMoney - (factor * value);
                        }
                        if (recCursor.getString(9).equalsIgnoreCase("2")) {
                            recKindLabels.add(AppUtils.lookupString(inKindIds, inKindNames,
                                    recCursor.getInt(3)));
                            recKindsLabels.add(AppUtils.lookupString(inKindsIds, inKindsNames,
                                    recCursor.getInt(4)));
                            recKindKeys.add(AppUtils.lookupString(inKindIds, inKindIcons,
                                    recCursor.getInt(3)));
                            value = AppUtils.parseFloatOrZero(recCursor.getString(1));
                            totalMoney = totalMoney + (factor * value);
                        }
                        totalCount = totalCount + 1;
                    }
                }
            } while (recCursor.moveToNext());
        }
        recCursor.close();
        db.close();

        recordList = (ListView) RecView.this.findViewById(R.id.reclist);
        // A new adapter is attached on every run, and it reads the freshly filled lists directly.
        recordAdapter = new RecordAdapter(RecView.this);
        recordList.setAdapter(recordAdapter);

        //Swipe
        if ((mode == 1001) || (mode == 1003)) {
            gestureDetector = new GestureDetector(new GestureListener());
            touchListener = new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    return gestureDetector.onTouchEvent(motionEvent);
                }
            };
            recordList.setOnTouchListener(touchListener);
        }

        recordList.setOnItemClickListener(itemClickListener);
        recordList.setOnItemLongClickListener(itemLongClickListener);
        // Registering the list lets a long press open the menu built in onCreateContextMenu.
        registerForContextMenu(recordList);
        String str1 = "";
        // Shows the number of kept rows, not the SQL row count, because hidden transfers and rows
        // without an invoice match are left out of it.
        totalCountView
                .setText(getResources().getString(R.string.rec_rec) + AppUtils.formatNumber("", totalCount));
        totalRecView
                .setText(getResources().getString(R.string.rec_total) + AppUtils.currencyName + " "
                        + AppUtils.formatNumber(str1, totalMoney));
        // A toast marks an empty result, while the header still shows a zero count and total.
        if (totalCount == 0) {
            AppUtils.showToast(this, getResources().getString(R.string.rec_nodata), false);
        }
        autoText.startScroll();
    }

    /**
     * Displays Search/Filter Dialog, enabling user to manually adjust filters
     */
    private void showSearchDialog(Boolean finishOnCancel) {

        // Builds the filter dialog from the searchinput layout and prefills it from the current
        // filter fields. OK builds a fresh bundle and passes it to applyFilters.
        View m_view = LayoutInflater.from(RecView.this).inflate(R.layout.searchinput, null);

        this.startDateInput = (EditText) m_view.findViewById(R.id.s_startDate);
        this.endDateInput = (EditText) m_view.findViewById(R.id.s_endDate);
        final EditText remark = (EditText) m_view.findViewById(R.id.oRemark);
        final EditText Invoice = (EditText) m_view.findViewById(R.id.oInvoice);


        // The picker fields start at today, so a picker opened from this dialog shows today's date
        // even when the text field shows another range.
        Calendar cal = Calendar.getInstance();
        startYear = cal.get(Calendar.YEAR);
        startMonth = cal.get(Calendar.MONTH);
        startDay = cal.get(Calendar.DAY_OF_MONTH);
        endYear = cal.get(Calendar.YEAR);
        endMonth = cal.get(Calendar.MONTH);
        endDay = cal.get(Calendar.DAY_OF_MONTH);
        startDateInput.setText(new StringBuilder().append(startYear).append("/").append(padTwoDigits(startMonth + 1)).append("/").append(padTwoDigits(startDay)));
        startDateInput.setOnClickListener(startDateClickListener);
        endDateInput.setText(new StringBuilder().append(endYear).append("/").append(padTwoDigits(endMonth + 1)).append("/").append(padTwoDigits(endDay)));
        endDateInput.setOnClickListener(endDateClickListener);

        this.kindSpinner = (Spinner) m_view.findViewById(R.id.oKind);
        this.kindInSpinner = (Spinner) m_view.findViewById(R.id.oKind_in);
        this.accountSpinner = (Spinner) m_view.findViewById(R.id.oAccount);


        if (remarkFilter != null) {
            remark.setText(remarkFilter);
        }

        if (invoiceFilter != null) {
            Invoice.setText(invoiceFilter);
        }

        // drop-down for out-kinds
        kindSpinnerItems.clear();
        // The placeholder is inserted after copying, so position 0 means no filter and position p
        // is kindIds entry p - 1.
        kindSpinnerItems.addAll(kindNames);
        kindSpinnerItems.add(0, "----");
        kindAdapter = new ArrayAdapter<String>(this,
                R.layout.sst_simple_spinner_item, kindSpinnerItems);
        kindAdapter.setDropDownViewResource(R.layout.sst_simple_dropdown_item);
        kindSpinner.setAdapter(kindAdapter);
        // Selection moves to the first real entry, if there is one, and then back to 0 with the
        // listener attached. The spinner ends on "----" unless a matching filter is restored just
        // below.
        if (kindAdapter.getCount() >= 2) {
            kindSpinner.setSelection(1);
        }
        kindSpinner.setOnItemSelectedListener(kindSelectedListener);
        kindSpinner.setSelection(0);
        // An existing kind filter is shown here only when filterType is 1. indexOfValue's result
        // is shifted by one to skip the placeholder.
        if ((kindFilter != null) && (filterType == 1)) {
            kindSpinner.setSelection(
                    AppUtils.indexOfValue(kindIds, Integer.parseInt(kindFilter)) + 1, true);
        }

        // drop-down for in-kinds
        kindInSpinnerItems.clear();
        kindInSpinnerItems.addAll(inKindNames);
        kindInSpinnerItems.add(0, "----");
        kindInAdapter = new ArrayAdapter<String>(this,
                R.layout.sst_simple_spinner_item, kindInSpinnerItems);
        kindInAdapter.setDropDownViewResource(R.layout.sst_simple_dropdown_item);
        kindInSpinner.setAdapter(kindInAdapter);
        if (kindInAdapter.getCount() >= 2) {
            kindInSpinner.setSelection(1);
        }
        kindInSpinner.setOnItemSelectedListener(kindInSelectedListener);
        kindInSpinner.setSelection(0);
        // An existing kind filter is shown on the in-kind spinner only when filterType is 2.
        if ((kindFilter != null) && (filterType == 2)) {
            kindInSpinner.setSelection(
                    AppUtils.indexOfValue(inKindIds, Integer.parseInt(kindFilter)) + 1, true);
        }

        // drop-down for accounts
        accountSpinnerItems.clear();
        accountSpinnerItems.addAll(accountNames);
        accountSpinnerItems.add(0, "----");
        accountAdapter = new ArrayAdapter<String>(this,
                R.layout.sst_simple_spinner_item, accountSpinnerItems);
        accountAdapter.setDropDownViewResource(R.layout.sst_simple_dropdown_item);
        accountSpinner.setAdapter(accountAdapter);
        if (accountAdapter.getCount() >= 2) {
            accountSpinner.setSelection(1);
        }
        accountSpinner.setOnItemSelectedListener(accountSelectedListener);
        accountSpinner.setSelection(0);
        // A current account filter is restored with the same placeholder shift of one.
        if (accountFilter != null) {
            accountSpinner.setSelection(
                    AppUtils.indexOfValue(accountIds, Integer.parseInt(accountFilter)) + 1, true);
        }
        // Stored in the field because the Cancel listener reads it after this method has returned.
        this.finishOnCancel = finishOnCancel;

        // Setting default range values
        Calendar c = Calendar.getInstance();

        // The default range starts on AppUtils.monthStart, where 0 means the 1st. For example, a
        // monthStart of 25 starts on the 25th of the current month, or of last month before the
        // 25th.
        if (AppUtils.monthStart == 0) {
            c.set(Calendar.DAY_OF_MONTH, 1);
        } else {
            c.set(Calendar.DAY_OF_MONTH, AppUtils.monthStart);
            // Calendar.getInstance() is called again to compare against the current time. Setting
            // the month to one less relies on Calendar's lenient rolling, so January moves back to
            // December of the previous year.
            if (Calendar.getInstance().compareTo(c) < 0) {
                c.set(Calendar.MONTH, c.get(Calendar.MONTH) - 1);
            }
        }

        // Writes the default start as year/MM/dd with the 0-based month raised by one, replacing
        // the today text set above.
        this.startDateText = new StringBuilder().append(c.get(Calendar.YEAR)).append("/").append(AppUtils.padTwoDigits(c.get(Calendar.MONTH) + 1)).append("/").append(AppUtils.padTwoDigits(c.get(Calendar.DAY_OF_MONTH)));
        startDateInput.setText(startDateText);

        // With monthEnd 0 the range ends on the month's last day. Otherwise it ends on day
        // monthEnd of the next month, or its last day when it is shorter, for example the 25th to
        // the 24th. After December the next month is January of the next year.
        if (AppUtils.monthEnd == 0) {
            c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
        } else {
            c.add(Calendar.MONTH, 1);
            c.set(Calendar.DAY_OF_MONTH, Math.min(AppUtils.monthEnd, c.getActualMaximum(Calendar.DAY_OF_MONTH)));
        }

        this.endDateText = new StringBuilder().append(c.get(Calendar.YEAR)).append("/").append(AppUtils.padTwoDigits(c.get(Calendar.MONTH) + 1)).append("/").append(AppUtils.padTwoDigits(c.get(Calendar.DAY_OF_MONTH)));
        endDateInput.setText(endDateText);

        // override range from the current filter if set
        if (startDate != null) {
            this.startDateText = new StringBuilder(startDate);
            startDateInput.setText(startDate);
        }
        if (endDate != null) {
            this.endDateText = new StringBuilder(endDate);
            endDateInput.setText(endDate);
        }

        new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.rec_search))
                .setView(m_view)
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // The new bundle carries the item, account and transfer filters
                                // forward, and then the spinners and text boxes overwrite account,
                                // kind, remark and invoice. Keys that are never set make
                                // applyFilters clear those filters. When no kind is chosen, type
                                // is absent, which gives filterType 0.
                                Bundle bundle = new Bundle();
                                bundle.putString("startDate", startDateText.toString());
                                bundle.putString("endDate", endDateText.toString());
                                if (itemFilter != null) {
                                    bundle.putString("item", itemFilter.toString());
                                }
                                if (accountFilter != null) {
                                    bundle.putString("account", accountFilter);
                                }
                                if (transFilter != null) {
                                    bundle.putString("trans", transFilter);
                                }

                                // The fields also take the submitted dates, and applyFilters then
                                // reads the same values back from the bundle.
                                startDate = startDateText.toString();
                                endDate = endDateText.toString();

                                // getSelectedItemId on an ArrayAdapter spinner is the position, so
                                // nonzero means a real entry. For example, position 3 selects
                                // accountIds entry 2.
                                if (accountSpinner.getSelectedItemId() != 0) {
                                    int whichOne = accountIds.get(accountSpinner
                                            .getSelectedItemPosition() - 1);

                                    accountFilter = Long.toString(whichOne);
                                    bundle.putString("account", accountFilter);
                                } else {
                                    // Putting null makes applyFilters clear the account filter,
                                    // overriding the value copied into the bundle above.
                                    bundle.putString("account", null);
                                }
                                if (kindSpinner.getSelectedItemId() != 0) {
                                    int whichOne = kindIds.get(kindSpinner
                                            .getSelectedItemPosition() - 1);
                                    kindFilter = Long.toString(whichOne);
                                    bundle.putInt("type", 1);
                                    bundle.putString("kind", kindFilter);
                                } else if (kindInSpinner.getSelectedItemId() != 0) {
                                    int whichOne = inKindIds.get(kindInSpinner
                                            .getSelectedItemPosition() - 1);
                                    kindFilter = Long.toString(whichOne);
                                    bundle.putInt("type", 2);
                                    bundle.putString("kind", kindFilter);
                                } else {
                                    bundle.putString("kind", null);
                                }
                                // An empty remark or invoice box clears that filter. The field
                                // keeps its old value for now, but applyFilters reads null from
                                // the bundle and overwrites it.
                                if (!remark.getText().toString().equalsIgnoreCase("")) {
                                    remarkFilter = remark.getText().toString();
                                    bundle.putString("remark", remarkFilter);
                                } else {
                                    bundle.putString("remark", null);
                                }
                                if (!Invoice.getText().toString().equalsIgnoreCase("")) {
                                    invoiceFilter = Invoice.getText().toString();
                                    bundle.putString("invoice", invoiceFilter);
                                } else {
                                    bundle.putString("invoice", null);
                                }
                                applyFilters(bundle);
                            }
                        })
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Closes the activity only when the dialog was opened with
                                // finishOnCancel true, as at start-up or after the password gate,
                                // so the screen is not left open without a query.
                                if (RecView.this.finishOnCancel) {
                                    finish();
                                }
                            }
                        }).show();
    }

    /**
     * Applies the current theme's backgrounds and text colors
     */
    private void applyTheme() {
        // Needs the four buttons to be assigned first, because it sets their colors through the
        // fields. The back and edit buttons take a color state list, and the other buttons a
        // single color.
        ThemeHelper m_theme = new ThemeHelper(RecView.this);
        ((RelativeLayout) findViewById(R.id.listHeader)).setBackgroundResource(m_theme.getResId(ThemeHelper.ThemeKey.HeaderBG));
        ((LinearLayout) findViewById(R.id.bg_recview)).setBackgroundResource(m_theme.getResId(ThemeHelper.ThemeKey.BG));
        ((RelativeLayout) findViewById(R.id.listFooter_end)).setBackgroundResource(m_theme.getResId(ThemeHelper.ThemeKey.BottomBtnBG));
        ((TextView) findViewById(R.id.mBtnBack_rec)).setTextColor(getResources().getColorStateList(m_theme.getResId(ThemeHelper.ThemeKey.BtnBackColor)));
        searchButton.setTextColor(getResources().getColor(m_theme.getResId(ThemeHelper.ThemeKey.BtnTextColor)));
        queryButton.setTextColor(getResources().getColor(m_theme.getResId(ThemeHelper.ThemeKey.BtnTextColor)));
        sortButton.setTextColor(getResources().getColor(m_theme.getResId(ThemeHelper.ThemeKey.BtnTextColor)));
        editButton.setTextColor(getResources().getColorStateList(m_theme.getResId(ThemeHelper.ThemeKey.BtnBackColor)));
        ((TextView) findViewById(R.id.queryRange)).setTextColor(getResources().getColor(m_theme.getResId(ThemeHelper.ThemeKey.TextColor)));
        ((TextView) findViewById(R.id.totalCount)).setTextColor(getResources().getColor(m_theme.getResId(ThemeHelper.ThemeKey.TextColor)));
        ((TextView) findViewById(R.id.totalRec)).setTextColor(getResources().getColor(m_theme.getResId(ThemeHelper.ThemeKey.TextColor)));
        ((autoTextView) findViewById(R.id.queryStr)).setTextColor(getResources().getColor(m_theme.getResId(ThemeHelper.ThemeKey.TextColor)));
    }

    /**
     * Utility function to handle row menu operations
     */
    private void handleRowMenu(int row) {
        // Handle map view
        if (row == 2) {
            // skip the map activity when the record has no gps value
            if (!Prefs.isEmpty(recGps.get(selectedPosition))) {
                Intent intent = new Intent();
                intent.setClass(RecView.this, CashMap.class);
                Bundle bundle = new Bundle();
                // The gps text loses all spaces and is split on commas. The first part becomes the
                // latitude and the second the longitude, so "1.5, 2.25" gives 1.5 and 2.25.
                String gpsRaw = recGps.get(selectedPosition);
                gpsRaw = gpsRaw.replaceAll(" ", "");
                String[] gpsArray = gpsRaw.split(",");
                bundle.putDouble("Bundle_GPS_Lat", Double.valueOf(gpsArray[0]));
                bundle.putDouble("Bundle_GPS_Lon", Double.valueOf(gpsArray[1]));
                intent.putExtras(bundle);
                startActivityForResult(intent, 1001);
            } else {
                AppUtils.showMessageDialog(RecView.this, getString(R.string.map_hint));
            }
        }
        //Handle edit
        if (row == 0) {
            // Editing from the menu uses the same transfer check and type routing as a Normal-mode
            // row tap.
            if (recTransFlags.get(selectedPosition) != null && recTransFlags.get(selectedPosition).toString().equalsIgnoreCase("1")) {
                Context ctx = RecView.this;
                AppUtils.showToast(ctx, getResources().getString(R.string.rec_traninfo), false);
            } else {
                if (recTypes.get(selectedPosition).equalsIgnoreCase("1")) {
                    Intent intent = new Intent();
                    intent.setClass(RecView.this, OutView.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("mode", "1");
                    bundle.putString("modeid",
                            Integer.toString(recIds.get(selectedPosition.intValue())));
                    intent.putExtras(bundle);
                    startActivityForResult(intent, 1001);
                } else {
                    Intent intent = new Intent();
                    intent.setClass(RecView.this, InView.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("mode", "1");
                    bundle.putString("modeid",
                            Integer.toString(recIds.get(selectedPosition.intValue())));
                    intent.putExtras(bundle);
                    startActivityForResult(intent, 1002);
                }
            }
        }

        //Handle Delete
        if (row == 1) {

            // Everything about the row is read before removeRecord, which shifts each later row
            // down one index.
            int pKid = recIds.get(selectedPosition).intValue();
            String strCmp = this.recAmounts.get(selectedPosition);
            String strtype;

            strtype = recTypes.get(selectedPosition);
            if (strtype.equalsIgnoreCase("1")) {
                // The account's current balance is the acc_table column 4 value, which
                // reloadLookups keeps in accountBalances. Deleting an expense gives its amount back
                // to the account. For example, a balance of 500 and a deleted expense of 120
                // writes "620.0" to accMoney.
                Float DT = AppUtils.parseFloatOrZero(AppUtils.lookupString(accountIds, accountBalances, Integer.parseInt(recAccountIds.get(selectedPosition.intValue()))));
                Float expense = AppUtils.parseFloatOrZero(strCmp);
                Float total = DT + expense;
                String accMoney = total.toString();
                dbHelper.updateColumn("acc_table", Integer.parseInt(recAccountIds.get(selectedPosition.intValue())), "accMoney", accMoney);
            }
            // Deleting an income takes its amount back off the account. For example, a balance of
            // 500 and a deleted income of 120 write "380.0".
            if (recTypes.get(selectedPosition).equalsIgnoreCase("2")) {
                Float DT = AppUtils.parseFloatOrZero(AppUtils.lookupString(accountIds, accountBalances, Integer.parseInt(recAccountIds.get(selectedPosition.intValue()))));
                Float Income = AppUtils.parseFloatOrZero(strCmp);
                Float total = DT - Income;
                String accMoney = total.toString();
                dbHelper.updateColumn("acc_table", Integer.parseInt(recAccountIds.get(selectedPosition.intValue())), "accMoney", accMoney);
            }
            // The row leaves the lists before its database row is deleted. The account lists are
            // then refilled so later balance lookups see the updated value.
            recordAdapter.removeRecord(selectedPosition);
            dbHelper.deleteRow("rec_table", pKid);
            Toast.makeText(RecView.this, getResources().getString(R.string.rec_delete1),
                    Toast.LENGTH_SHORT).show();
            //update account amount
            accountNames.clear();
            accountIds.clear();
            accountBalances.clear();
            accountFactors.clear();
            // The account lists are refilled here through queryTable rather than the
            // accsort-ordered query used in reloadLookups.
            accountCursor = dbHelper.queryTable("acc_table");
            if (accountCursor.moveToFirst()) {
                do {
                    accountNames.add(accountCursor.getString(1));
                    accountIds.add(accountCursor.getInt(0));
                    accountBalances.add(accountCursor.getString(4));
                    accountFactors.add(accountCursor.getString(2));
                } while (accountCursor.moveToNext());
            }
            accountCursor.close();
            dbHelper.close();
            //update sum
            float value = 0;
            float totalMoney = 0;

            // The total is recomputed from the remaining rows with their stored factors. Type "1"
            // subtracts amount times factor, and any other type adds it.
            for (int i = 0; i < this.recIds.size(); i++) {
                if (recTypes.get(i).equalsIgnoreCase("1")) {
                    value = AppUtils.parseFloatOrZero(recAmounts.get(i));
                    totalMoney = totalMoney - (recAmountFactors.get(i) * value);
                } else {
                    value = AppUtils.parseFloatOrZero(recAmounts.get(i));
                    totalMoney = totalMoney + (recAmountFactors.get(i) * value);
                }
            }
            String str = "";
            // The count comes from the adapter, which is the size of recIds after the removal.
            totalCountView.setText(getResources().getString(R.string.rec_rec)
                    + AppUtils.formatNumber(str, recordAdapter.getCount()));
            totalRecView.setText(getResources().getString(R.string.rec_total) + AppUtils.currencyName
                    + " " + AppUtils.formatNumber(str, totalMoney));
            recordAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void finalize() {
        // Runs only when the garbage collector finalizes the activity object, which the runtime
        // does at no fixed time.
        dbHelper.close();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 9001 is the EmptyView gate launched from onCreate when a password is set. Any result
        // other than RESULT_OK closes this screen without showing records.
        if (requestCode == 9001 && resultCode != RESULT_OK) {
            finish();
        }

        // After the gate succeeds, the same start-up path as onCreate runs. With no start date it
        // opens the search dialog with finishOnCancel true, otherwise it applies the launch
        // filters.
        if (requestCode == 9001 && resultCode == RESULT_OK) {
            if (startDate == null) {
                showSearchDialog(true);
            } else {
                applyFilters(launchExtras);
            }
            dbHelper.close();
            applyTheme();
        }

        String amt, sAccId;

        // for id 1001
        if (requestCode == 1001) {
            // OutView returned RESULT_OK. The lookups are refreshed, and then only the row at
            // selectedPosition is patched from the returned extras.
            if (resultCode == RESULT_OK) {
                //抓取帳戶餘額
                accountNames.clear();
                accountIds.clear();
                accountBalances.clear();
                accountFactors.clear();
                accountCursor = dbHelper.queryTable("acc_table");
                if (accountCursor.moveToFirst()) {
                    do {
                        accountNames.add(accountCursor.getString(1));
                        accountIds.add(accountCursor.getInt(0));
                        accountBalances.add(accountCursor.getString(4));
                        accountFactors.add(accountCursor.getString(2));
                    } while (accountCursor.moveToNext());
                }
                accountCursor.close();
                dbHelper.close();
                //更新所有表格
                reloadLookups();
                // Reads Money, Date, Kind, Kinds, Account, Remark and GPS from the extras. The
                // other getString and getInt results are not kept.
                Bundle extras = data.getExtras();
                extras.getString("_ID");
                amt = extras.getString("Money");
                String _strDate = extras.getString("Date");
                String sRecKind = Integer.toString(extras.getInt("Kind"));
                String sRecKinds = Integer.toString(extras.getInt("Kinds"));
                sAccId = Integer.toString(extras.getInt("Account"));

                String note = extras.getString("Remark");
                Integer.toString(extras.getInt("Item"));
                extras.getString("Photo");
                extras.getString("Invoice");
                String addr = extras.getString("GPS");

                // Only these fields are patched, while type, record id, create time, photo and
                // transfer flag keep their old values. The "0" prefix leaves a non-negative id
                // unchanged, so "012" parses to 12.
                recAccountIds.set(selectedPosition, sAccId);
                recAmounts.set(selectedPosition, amt);
                recKindLabels.set(selectedPosition,
                        AppUtils.lookupString(kindIds, kindNames, Integer.parseInt("0" + sRecKind)));
                recKindsLabels.set(selectedPosition,
                        (AppUtils.lookupString(kindsIds, kindsNames, Integer.parseInt("0" + sRecKinds))));
                recDates.set(selectedPosition, _strDate);
                String item1 = AppUtils.lookupString(accountIds, accountNames, Integer.parseInt("0" + sAccId));
                if (!note.equalsIgnoreCase("")) {
                    item1 = item1 + " ," + note;
                }
                recSummaries.set(selectedPosition, item1);
                recKindKeys.set(selectedPosition, AppUtils.lookupString(kindIds, kindIcons, Integer.parseInt("0" + sRecKind)));
                recGps.set(selectedPosition, addr);
                recAmountFactors.set(selectedPosition, (AppUtils.parseFloatOrZero(AppUtils.lookupString(accountIds, accountFactors, Integer.parseInt("0" + sAccId)).toString())));

                recordAdapter.notifyDataSetChanged();

                //修改系統原幣再次加總
                float value = 0;
                float totalMoney = 0;

                // The total is recomputed over all rows in the same way as after a delete, so the
                // edited amount and account factor take effect.
                for (int i = 0; i < this.recIds.size(); i++) {
                    if (recTypes.get(i).equalsIgnoreCase("1")) {
                        value = AppUtils.parseFloatOrZero(recAmounts.get(i));
                        totalMoney = totalMoney - (recAmountFactors.get(i) * value);
                    } else {
                        value = AppUtils.parseFloatOrZero(recAmounts.get(i));
                        totalMoney = totalMoney + (recAmountFactors.get(i) * value);
                    }
                }
                String str = "";
                totalCountView.setText(getResources().getString(R.string.rec_rec)
                        + AppUtils.formatNumber(str, recordAdapter.getCount()));
                totalRecView.setText(getResources().getString(R.string.rec_total) + AppUtils.currencyName
                        + " " + AppUtils.formatNumber(str, totalMoney));

            }
        }

        // for id 1002
        if (requestCode == 1002) {
            // InView returned RESULT_OK. The row is patched as for 1001, except that its labels
            // and icon key come from the in-kind lists.
            if (resultCode == RESULT_OK) {
                Bundle extras = data.getExtras();
                extras.getString("_ID");
                amt = extras.getString("Money");
                String _strDate = extras.getString("Date");
                String sRecKind = Integer.toString(extras.getInt("Kind"));
                String sRecKinds = Integer.toString(extras.getInt("Kinds"));
                sAccId = Integer.toString(extras.getInt("Account"));

                String note = extras.getString("Remark");
                Integer.toString(extras.getInt("Item"));
                extras.getString("Photo");
                String addr = extras.getString("GPS");
                //重新取得資料庫
                accountNames.clear();
                accountIds.clear();
                accountBalances.clear();
                accountFactors.clear();
                accountCursor = dbHelper.queryTable("acc_table");
                if (accountCursor.moveToFirst()) {
                    do {
                        accountNames.add(accountCursor.getString(1));
                        accountIds.add(accountCursor.getInt(0));
                        accountBalances.add(accountCursor.getString(4));
                        accountFactors.add(accountCursor.getString(2));
                    } while (accountCursor.moveToNext());
                }
                accountCursor.close();
                dbHelper.close();

                reloadLookups();

                recAccountIds.set(selectedPosition, sAccId);
                recAmounts.set(selectedPosition, amt);
                recKindLabels.set(selectedPosition,
                        AppUtils.lookupString(inKindIds, inKindNames, Integer.parseInt("0" + sRecKind)));
                recKindsLabels.set(selectedPosition,
                        (AppUtils.lookupString(inKindsIds, inKindsNames, Integer.parseInt("0" + sRecKinds))));
                recDates.set(selectedPosition, _strDate);
                String item1 = AppUtils.lookupString(accountIds, accountNames, Integer.parseInt("0" + sAccId));
                if (!note.equalsIgnoreCase("")) {
                    item1 = item1 + " ," + note;
                }
                recSummaries.set(selectedPosition, item1);
                recKindKeys.set(selectedPosition, (AppUtils.lookupString(inKindIds, inKindIcons, Integer.parseInt("0" + sRecKind))));
                recGps.set(selectedPosition, addr);
                recAmountFactors.set(selectedPosition, (AppUtils.parseFloatOrZero(AppUtils.lookupString(accountIds, accountFactors, Integer.parseInt("0" + sAccId)).toString())));
                recordAdapter.notifyDataSetChanged();

                //修改系統原幣再次加總
                float value = 0;
                float totalMoney = 0;

                for (int i = 0; i < this.recIds.size(); i++) {
                    if (recTypes.get(i).equalsIgnoreCase("1")) {
                        value = AppUtils.parseFloatOrZero(recAmounts.get(i));
                        totalMoney = totalMoney - (recAmountFactors.get(i) * value);
                    } else {
                        value = AppUtils.parseFloatOrZero(recAmounts.get(i));
                        totalMoney = totalMoney + (recAmountFactors.get(i) * value);
                    }
                }
                String str = "";
                totalCountView.setText(getResources().getString(R.string.rec_rec)
                        + AppUtils.formatNumber(str, recordAdapter.getCount()));
                totalRecView.setText(getResources().getString(R.string.rec_total) + AppUtils.currencyName
                        + " " + AppUtils.formatNumber(str, totalMoney));
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item ids 0, 1 and 2 from onCreateContextMenu reach handleRowMenu as edit, delete and
        // map. selectedPosition was set by the preceding long click.
        handleRowMenu(item.getItemId());
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // requestWindowFeature has to run before setContentView. Any exception is only
            // printed, so the screen still opens.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The package name and saved language are applied before the layout is inflated, so its
        // strings use that language.
        AppUtils.packageName = getPackageName().toString();
        AppUtils.setLanguage(this, AppUtils.language);

        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this);
        setContentView(R.layout.recview);


        AnalyticsTracker.trackScreen(this, "/RecView");

        // Shows the first-run hint once. The flag is saved under keyAlert1 and also kept in
        // AppUtils.alert1 for the running process.
        if (!AppUtils.alert1) {
            Context ctx = RecView.this;
            AppUtils.showToast(ctx, getResources().getString(R.string.rec_hint), true);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("keyAlert1", true);
            editor.commit();
            AppUtils.alert1 = true;
        }

        setTitle(getResources().getString(R.string.app_name) + "- " + getResources().getString(R.string.rec_caption));

        launchIntent = getIntent();
        launchExtras = getIntent().getExtras();
        // With extras present, missing int keys read as 0, so mode and filterType become 0 instead
        // of keeping their defaults. Missing strings leave their filters null.
        if (launchExtras != null) {
            mode = launchExtras.getInt("mode");
            filterType = launchExtras.getInt("type");
            kindFilter = launchExtras.getString("kind");
            startDate = launchExtras.getString("startDate");
            endDate = launchExtras.getString("endDate");
            accountFilter = launchExtras.getString("account");
            itemFilter = launchExtras.getString("item");
            transFilter = launchExtras.getString("trans");
            dateOffset = launchExtras.getInt("dateAdd");
            widgetFlag = launchExtras.getInt("wedget");
            remarkFilter = launchExtras.getString("remark");
            invoiceFilter = launchExtras.getString("invoice");
        }

        dbHelper = new DbHelper(this);
        // Lookups are loaded before any applyFilters or showSearchDialog call, because labels and
        // spinners are built from them.
        reloadLookups();

        // Buttons are bound before the branch below because applyTheme sets their colors through
        // these fields.
        backButton = (Button) findViewById(R.id.mBtnBack_rec);
        backButton.setOnClickListener(backClickListener);
        searchButton = (Button) findViewById(R.id.mBtnSearch_rec);
        searchButton.setOnClickListener(searchClickListener);
        queryButton = (Button) findViewById(R.id.mBtnQuery_rec);
        queryButton.setOnClickListener(queryClickListener);
        sortButton = (Button) findViewById(R.id.mBtnSort);
        sortButton.setOnClickListener(sortClickListener);
        editButton = (Button) findViewById(R.id.mBtnEdit);
        editButton.setOnClickListener(editClickListener);

        // With no widget flag and a non-empty password, the records stay hidden until EmptyView
        // returns RESULT_OK to onActivityResult under request 9001. Otherwise the same start-up
        // runs right away.
        if ((widgetFlag == 0) && (!AppUtils.password.equalsIgnoreCase(""))) {
            Intent intent = new Intent();
            intent.setClass(RecView.this, EmptyView.class);
            Bundle bundle = new Bundle();
            intent.putExtras(bundle);
            startActivityForResult(intent, 9001);

        } else {
            // A missing start date means no usable launch filter, so the search dialog opens, and
            // cancelling it closes the screen.
            if (startDate == null) {
                showSearchDialog(true);
            } else {
                applyFilters(launchExtras);
            }
            dbHelper.close();
            applyTheme();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Item ids 0, 1 and 2 are what handleRowMenu receives as edit, delete and map, so their
        // order must not change.
        menu.add(0, 0, 0, getResources().getString(R.string.rec_menu1));
        menu.add(0, 1, 0, getResources().getString(R.string.rec_menu2));
        menu.add(0, 2, 0, getResources().getString(R.string.rec_menu3));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only a screen launched without extras starts widget2.UpdateService when it is destroyed.
        if (this.launchIntent.getExtras() == null) {
            startService(new Intent(this, widget2.UpdateService.class));
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A first back press without key repeat returns the launch intent as the result, like the
        // back button, and consumes the key. Other keys go to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            setResult(RESULT_OK, launchIntent);
            finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Holds no rows itself and reads the Activity's rec lists by position. Changes to those lists
     * appear once notifyDataSetChanged is called.
     */
    public class RecordAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public RecordAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        public void clearRecords() {
            recIds.clear();
            recTypes.clear();
            recAmounts.clear();
            recSummaries.clear();
            recDates.clear();
            recAmountFactors.clear();
            recKindLabels.clear();
            recKindsLabels.clear();
            recCreateTimes.clear();
            recAccountIds.clear();
            recKindKeys.clear();
            recGps.clear();
            recTransFlags.clear();
            recPhotos.clear();
            notifyDataSetChanged();
        }

        public void removeRecord(int position) {
            // A negative position, such as the -1 held before any row is touched, is ignored.
            // Otherwise each list loses the entry at that index.
            if (position < 0) {
                return;
            }
            recIds.remove(position);
            recTypes.remove(position);
            recAmounts.remove(position);
            recSummaries.remove(position);
            recDates.remove(position);
            recAmountFactors.remove(position);
            recKindLabels.remove(position);
            recKindsLabels.remove(position);
            recCreateTimes.remove(position);
            recAccountIds.remove(position);
            recKindKeys.remove(position);
            recGps.remove(position);
            recTransFlags.remove(position);
            recPhotos.remove(position);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // The row count follows recIds, and every other rec list is indexed with the same
            // positions.
            return recIds.size();
        }

        @Override
        public Object getItem(int position) {
            return recIds.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Returns the position, not the record id. Record ids are looked up in recIds.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Row views are reused. The holder caches the child views so findViewById runs only
            // when a new row is inflated.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.rec_layout, null);
                holder = new ViewHolder();
                holder.nameView = (TextView) convertView.findViewById(R.id.fName);
                holder.moneyView = (TextView) convertView
                        .findViewById(R.id.fMoney);
                holder.dateView = (TextView) convertView.findViewById(R.id.fDate);
                holder.kindView = (TextView) convertView.findViewById(R.id.fKind);
                holder.iconView = (ImageView) convertView.findViewById(R.id.fIcon);
                holder.infoButton = (ImageView) convertView.findViewById(R.id.btnInfo);
                holder.infoLayout = (RelativeLayout) convertView.findViewById(R.id.layoutBtnInfo);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.nameView.setText(recSummaries.get(position).toString());

            holder.dateView.setText(recDates.get(position).toString());
            holder.kindView.setText(recKindsLabels.get(position)
                    .toString());
            // Type "2" rows show blue with AppUtils.inSign and an income icon, and type "1" rows
            // red with outSign and an expense icon. Color and icon are set on every bind so a
            // reused view does not keep another row's look.
            if (recTypes.get(position).toString().equalsIgnoreCase("2")) {
                holder.moneyView.setTextColor(getResources().getColor(R.color.blue));
                holder.moneyView.setText(AppUtils.inSign + " "
                        + AppUtils.currencyName + " "
                        + recAmounts.get(position).toString());
                holder.iconView.setImageResource(AppUtils.findIncomeDrawableId(
                        RecView.this, recKindKeys.get(position).toString()));
            }
            if (recTypes.get(position).toString().equalsIgnoreCase("1")) {
                holder.moneyView.setTextColor(getResources().getColor(R.color.red));
                holder.moneyView.setText(AppUtils.outSign + " "
                        + AppUtils.currencyName + " "
                        + recAmounts.get(position).toString());
                holder.iconView.setImageResource(AppUtils.findExpenseDrawableId(
                        RecView.this, recKindKeys.get(position).toString()));
            }
            // When photo display is on and the row has a photo path, the decoded photo replaces
            // the kind icon.
            if (AppUtils.displayImage) {
                if (!(Prefs.isEmpty(recPhotos.get(position)))) {
                    Bitmap photo = AppUtils.decodeSampledBitmap(recPhotos
                            .get(position));
                    holder.iconView.setImageBitmap(photo);
                }
            }

            // Visibility is set in both modes because a reused view may carry the other mode's
            // state. In Edit, each bind attaches a listener for the current position.
            switch (editMode) {
                case Normal:
                    holder.infoLayout.setVisibility(View.GONE);
                    break;
                case Edit:
                    holder.infoLayout.setVisibility(View.VISIBLE);
                    holder.infoButton.setOnClickListener(new RowMenuClickListener(position));
                    break;
            }
            return convertView;
        }

        private class ViewHolder {
            ImageView infoButton;
            TextView nameView;
            TextView moneyView;
            TextView dateView;
            TextView kindView;
            ImageView iconView;
            RelativeLayout infoLayout;
        }
    }

    /**
     * Captures the row position at bind time, so the info button opens the row menu for that row.
     * It sets selectedPosition before handleRowMenu runs.
     */
    class RowMenuClickListener implements View.OnClickListener {
        private int position;

        RowMenuClickListener(int p) {
            position = p;
        }

        @Override
        public void onClick(View view) {
            if (AppUtils.vibrateEnabled)
                ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(AppUtils.vibrateDuration);

            selectedPosition = position;
            List<String> items = new ArrayList<String>();
            items.add(getResources().getString(R.string.rec_menu1));
            items.add(getResources().getString(R.string.rec_menu2));
            items.add(getResources().getString(R.string.rec_menu3));
            final CharSequence[] zItems = items.toArray(new String[items.size()]);
            final AlertDialog.Builder alert = new AlertDialog.Builder(RecView.this);
            alert.setSingleChoiceItems(zItems, 0,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            dialog.cancel();
                            handleRowMenu(item);
                        }
                    });
            alert.setTitle(getResources().getString(R.string.main_menu3_title));
            alert.setNegativeButton("Cancel",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.cancel();
                        }
                    });
            alert.create().show();
        }
    }


    /**
     * Turns horizontal flings into moves to the next or previous period by relaunching RecView
     * with shifted extras. The other callbacks do nothing, and those with a result return false.
     */
    public class GestureListener implements GestureDetector.OnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // Returning false lets the touch listener return false, so the list still receives
            // taps and scrolls.
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            boolean rtnValue = false;

            // A fling with more than 250 pixels of vertical travel is treated as scrolling and
            // ignored.
            if (Math.abs(e1.getY() - e2.getY()) > 250) {
                return false;
            }

            //right to left swipe
            if (e1.getX() - e2.getX() > 150 && Math.abs(velocityX) > 200) {
                if (AppUtils.vibrateEnabled)
                    ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(
                            AppUtils.vibrateDuration);

                Intent intent = new Intent();
                intent.setClass(RecView.this, RecView.class);
                // Example: in mode 1001 with dateOffset 2, a left fling stores 3 and passes
                // DateUtils.getDayLabel(0, 3) as both bounds.
                if (mode == 1001) {
                    dateOffset = dateOffset + 1;
                    launchExtras.putInt("mode", mode);
                    // In mode 1001 start and end are the same shifted day. In mode 1003
                    // DateUtils.getPeriodRangeForMonthOffset builds the range's two ends for the same offset.
                    launchExtras.putString("startDate", DateUtils.getDayLabel(0, dateOffset));
                    launchExtras.putString("endDate", DateUtils.getDayLabel(0, dateOffset));
                    launchExtras.putInt("dateAdd", dateOffset);
                }
                if (mode == 1003) {
                    dateOffset = dateOffset + 1;
                    launchExtras.putInt("mode", mode);
                    launchExtras.putString("startDate",
                            DateUtils.getPeriodRangeForMonthOffset(RecView.this, 2, dateOffset));
                    launchExtras.putString("endDate",
                            DateUtils.getPeriodRangeForMonthOffset(RecView.this, 3, dateOffset));
                    launchExtras.putInt("dateAdd", dateOffset);
                }
                // launchExtras is never null here, since the swipe modes can only come from
                // extras. It is changed in place and passed on, so the new screen inherits every
                // other filter of this one.
                intent.putExtras(launchExtras);

                startActivityForResult(intent, 2001);
                // Build.VERSION.SDK is a string parsed to an API level. overridePendingTransition,
                // used for the slide animations, needs level 5 or above.
                if (Integer.valueOf(android.os.Build.VERSION.SDK).intValue() >= 5) {
                    overridePendingTransition(R.anim.slide_in_right,
                            R.anim.slide_out_left);
                }

                // This instance finishes so the relaunched one replaces it rather than stacking on
                // top of it.
                finish();
                rtnValue = true;

                //left to right swipe
            } else if (e2.getX() - e1.getX() > 150
                    && Math.abs(velocityX) > 200) {
                // A rightward fling finishes this instance first, then starts the previous period
                // with offset - 1 and the opposite slide direction.
                finish();
                if (AppUtils.vibrateEnabled)
                    ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(
                            AppUtils.vibrateDuration);
                Intent intent = new Intent();
                intent.setClass(RecView.this, RecView.class);
                if (mode == 1001) {
                    dateOffset = dateOffset - 1;
                    launchExtras.putInt("mode", mode);
                    launchExtras.putString("startDate", DateUtils.getDayLabel(0, dateOffset));
                    launchExtras.putString("endDate", DateUtils.getDayLabel(0, dateOffset));
                    launchExtras.putInt("dateAdd", dateOffset);
                }
                if (mode == 1003) {
                    dateOffset = dateOffset - 1;
                    launchExtras.putInt("mode", mode);
                    launchExtras.putString("startDate",
                            DateUtils.getPeriodRangeForMonthOffset(RecView.this, 2, dateOffset));
                    launchExtras.putString("endDate",
                            DateUtils.getPeriodRangeForMonthOffset(RecView.this, 3, dateOffset));
                    launchExtras.putInt("dateAdd", dateOffset);
                }
                intent.putExtras(launchExtras);
                startActivityForResult(intent, 2001);
                if (Integer.valueOf(android.os.Build.VERSION.SDK).intValue() >= 5) {
                    overridePendingTransition(R.anim.slide_in_left,
                            R.anim.slide_out_right);
                }

                rtnValue = true;
            }

            return rtnValue;

        }    // end onFling

        @Override
        public void onLongPress(MotionEvent e) {

        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        /**
         * Callback notification for motion events.
         */
        public void onShowPress(MotionEvent e) {
        }

        /**
         * Callback notification for motion events.
         */
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }
    }

}
