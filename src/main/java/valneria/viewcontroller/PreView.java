/*
 * Shows the expense or income categories as a list, each row with its budget, the amount recorded
 * for it in a date range, and a progress bar comparing the two. onCreate reads the category table
 * chosen by type into parallel lists, and sums rec_table for each category using the account rates
 * it loaded first. PreAdapter draws rows straight from those lists. Budget, edit and delete
 * actions update the database and the lists in place. Adding a category, dropping a dragged row or
 * getting RESULT_OK from a child screen reloads everything by calling onCreate again, and
 * switching type or swiping to another period starts a new PreView with new extras and finishes
 * this one.
 */
package valneria.viewcontroller;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lib.valneria.AppUtils;
import com.lib.cwmoneyex.R;
import valneria.common.AnalyticsTracker;
import valneria.common.Constants;
import valneria.backup.DbHelper;
import valneria.lib.DateUtils;
import valneria.lib.DialogHelper;
import valneria.lib.Prefs;
import valneria.lib.ThemeHelper;
import valneria.lib.ThemeHelper.ThemeKey;
import valneria.view.AmountDialog;
import valneria.view.DragListener;
import valneria.view.DragNDropListView;
import valneria.view.DropListener;
import valneria.view.RemoveListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Expects launch extras "type", "kind", "startDate", "endDate" and "dateAdd". onCreate reads the
 * extras bundle without a null check, so the activity must be started with one.
 */
public class PreView extends Activity {
	/**
	 * The bundle from the most recent onCreate call, passed back to onCreate when a drop or an
	 * added category reloads the screen.
	 */
	Bundle savedState;
	/**
	 * Period bounds used as query parameters against rec_table.i_date with >= and <=, so both ends
	 * count. They are also forwarded unchanged to RecView and KindView.
	 */
	String startDate;
	String endDate;

	/**
	 * A new helper is created on every onCreate call, so the reference changes each time the
	 * screen reloads.
	 */
	public DbHelper dbHelper;
	public Cursor accountCursor;
	private ListView listView;
	public Cursor kindCursor;
	Bundle extras;
	public PreAdapter adapter;
	private GestureDetector gestureDetector;
	private OnTouchListener gestureListener;
	private ImageView previewIcon;
	private String kindArg;
	private Button btnBack;
	private Button btnKindItem;
	private Button btnItem;
	private Button btnEdit;
	private Button btnSort;

	private String selectedKindPic = "";
	private String selectedInKindPic = "";
	/**
	 * Parallel lists: index i in kindIds, kindNames, budgets, totals, kindPics and sortOrders
	 * describes row i. The adapter reads them by position, so any insert or removal has to touch
	 * each of them to keep their lengths equal.
	 */
	private List<Integer> kindIds = new ArrayList<Integer>();
	private List<String> kindNames = new ArrayList<String>();
	private List<String> budgets = new ArrayList<String>();
	private List<String> totals = new ArrayList<String>();
	private List<String> auxTexts = new ArrayList<String>();
	private List<String> auxValues = new ArrayList<String>();
	private List<String> sortOrders = new ArrayList<String>();
	private List<String> kindPics = new ArrayList<String>();

	/**
	 * Stays -1 until a row is tapped. Row menu actions, the budget result and the edit dialog all
	 * index the lists with it, so they must only run after a tap has set it.
	 */
	private Integer selectedPosition = -1;
	/**
	 * 1 selects kind_table, expense icons, the out sign and red text. Any other value selects
	 * in_kind_table, income icons, the in sign and blue text. The value is also the i_type filter
	 * used when counting and summing records in rec_table.
	 */
	private Integer type = 1;
	private final String charset = "BIG5";
	/**
	 * Scratch value for the budget of the row being read in onCreate; an empty or null column
	 * becomes "0" here before it is added to budgets.
	 */
	String money = "0";
	/**
	 * Parallel account lists, filled in onCreate before any totals are computed, so that
	 * sumKindAmounts can look up the rate for each record's account id.
	 */
	private List<Integer> accountIds = new ArrayList<Integer>();
	private List<String> accountNames = new ArrayList<String>();
	private List<String> accountRates = new ArrayList<String>();
	/**
	 * Number of period steps taken by flinging. It travels between instances as the "dateAdd"
	 * extra and is passed to DateUtils to compute the next range.
	 */
	private int dateOffset = 0;
	/**
	 * In Edit, a row tap opens the row menu instead of RecView, and each row shows its info
	 * button.
	 */
	private Constants.DisplayMode mode = Constants.DisplayMode.Normal;
	/**
	 * In Edit, each row shows its sort handle layout; the list itself only reorders through the
	 * drag listeners wired in onCreate.
	 */
	private Constants.EditMode sortMode = Constants.EditMode.Normal;

	private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			// Every user action in this class starts with the same optional haptic pulse,
			// controlled by AppUtils.vibrateEnabled and AppUtils.vibrateDuration.
			if (AppUtils.vibrateEnabled) {
				Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				vibrator.vibrate(AppUtils.vibrateDuration);
			}

			// Stored before branching so that, in Edit mode, the menu actions run on the tapped
			// row.
			selectedPosition = position;

			// Normal mode opens RecView for the tapped category and the current period. Request
			// code 2001 makes onActivityResult reload the screen when RecView returns RESULT_OK.
			if (mode == Constants.DisplayMode.Normal) {
				Intent i1 = new Intent();
				i1.setClass(PreView.this, RecView.class);
				Bundle extras = new Bundle();
				extras.putInt("type", type);

				extras.putInt("wedget", 1);
				extras.putString("kind", Integer.toString(kindIds.get(selectedPosition)));
				extras.putString("startDate", startDate);
				extras.putString("endDate", endDate);
				i1.putExtras(extras);
				startActivityForResult(i1, 2001);
			} else {
				showRowMenu();
			}
		}
	};

	/**
	 * Only records the pressed row. Returning false leaves the press unconsumed, so the context
	 * menu registered on the list in onCreate can still handle it.
	 */
	private AdapterView.OnItemLongClickListener mItemLongClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View v, int arg2, long arg3) {

			selectedPosition = arg2;

			return false;
		}
	};

	Intent intent;

	/**
	 * Turns horizontal swipes on the list into a move to the previous or next period by starting a
	 * new PreView with shifted dates.
	 */
	public class FlingListener implements GestureDetector.OnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// e1: The first down motion event that started the fling.
			// e2: The move motion event that triggered the current onFling.

			if ((Math.abs(e1.getY() - e2.getY()) > 250)) { // fling up or down

				// A vertical travel of more than 250 pixels between the two events counts as a
				// scroll; returning false lets the list handle it.
				return false; // vertical fling
			}
			// fling left (i.e. next)
			if ((e1.getX() - e2.getX() > 150) && (Math.abs(velocityX) > 200)) {
				// A left fling needs more than 150 pixels of leftward travel and more than 200
				// pixels per second. Example: with dateOffset 0, one left fling makes it 1, and
				// the new instance gets dateAdd 1 plus the dates DateUtils returns for offset 1. A
				// right fling from there brings it back to 0.
				PreView.this.finish();
				if (AppUtils.vibrateEnabled) {
					Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
					vibrator.vibrate(AppUtils.vibrateDuration);
				}

				Intent i1 = new Intent();
				i1.setClass(PreView.this, PreView.class);

				// extras is the bundle read in onCreate, so type and kind carry over to the new
				// instance; only the two dates and dateAdd are replaced.
				dateOffset++;
				extras.putString("startDate", DateUtils.getPeriodRangeForMonthOffset(PreView.this, 2, dateOffset));
				extras.putString("endDate", DateUtils.getPeriodRangeForMonthOffset(PreView.this, 3, dateOffset));
				extras.putInt("dateAdd", dateOffset);

				i1.putExtras(extras);
				startActivityForResult(i1, 2001);

				PreView.this.finish();
				return true;
			} else if ((e2.getX() - e1.getX() > 150) && (Math.abs(velocityX) > 200)) { // fling right (i.e. previous)
				PreView.this.finish();
				if (AppUtils.vibrateEnabled) {
					Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
					vibrator.vibrate(AppUtils.vibrateDuration);
				}

				Intent i1 = new Intent();
				i1.setClass(PreView.this, PreView.class);

				dateOffset--;
				extras.putString("startDate", DateUtils.getPeriodRangeForMonthOffset(PreView.this, 2, dateOffset));
				extras.putString("endDate", DateUtils.getPeriodRangeForMonthOffset(PreView.this, 3, dateOffset));

				extras.putInt("dateAdd", dateOffset);

				i1.putExtras(extras);
				startActivityForResult(i1, 2001);

				return true;
			}
			// Motions that meet neither threshold are left to the list.
			return false;
		}

		/**
		 * These callbacks return false or do nothing, so the detector consumes a touch only when
		 * onFling acts on it.
		 */
		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {

		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {

		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}
	}

	/**
	 * Bound to a row's info button. It stores the position at bind time because the row view is
	 * recycled and gets a fresh listener on each getView.
	 */
	class RowMenuClickListener implements OnClickListener {
		private int mPosition;

		RowMenuClickListener(int position) {
			mPosition = position;
		}

		@Override
		public void onClick(View v) {
			if (AppUtils.vibrateEnabled) {
				Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				vibrator.vibrate(AppUtils.vibrateDuration);
			}
			// Must be set before showRowMenu, because runRowAction reads selectedPosition once the
			// user picks an entry.
			selectedPosition = mPosition;

			showRowMenu();
		}
	}

	/**
	 * Adapter over the activity's parallel lists. It also serves as the drop and remove target for
	 * DragNDropListView; drops reach it through the activity's onDrop listener.
	 */
	public class PreAdapter extends BaseAdapter implements DropListener, RemoveListener {
		private LayoutInflater inflater;

		public PreAdapter(Context context) {
			/*
			 * Get the activities layoutinflator that it can be used to inflate
			 * the custom row view layouts
			 */
			inflater = LayoutInflater.from(context);
		}

		/**
		 * Empties all eight lists at once, so that a following onCreate starts from empty lists.
		 */
		public void clearLists() {
			kindIds.clear();
			kindNames.clear();
			budgets.clear();
			kindPics.clear();
			totals.clear();
			auxValues.clear();
			auxTexts.clear();
			sortOrders.clear();
		}

		/**
		 * The rows >= 0 guard skips the call while selectedPosition is still -1. It removes the
		 * entry from the id, name, budget, picture, total and sort lists, then redraws.
		 */
		public void removeRow(int rows) {

			if (rows >= 0) {
				int curPos = rows;
				kindIds.remove(curPos);
				kindNames.remove(curPos);
				budgets.remove(curPos);
				kindPics.remove(curPos);
				totals.remove(curPos);
				sortOrders.remove(curPos);
				notifyDataSetChanged();
			}
		}

		@Override
		public void onDrop(int from, int to) {

			// Nothing is saved when to equals from + 1, because the new sort value would fall
			// between the same two neighbours. Example: sorts 9990, 9980, 9970 with from 1 and to
			// 2 would give 9975, which is still between 9980 and 9970.
			if ((to - from - 1) != 0) {

				if (AppUtils.vibrateEnabled) {
					Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
					vibrator.vibrate(AppUtils.vibrateDuration);
				}

				if (type == 1) {
					// The dragged row gets the target row's sort plus 5, which puts it just above
					// the target in the descending order. Example: rows sorted 9990, 9980, 9970,
					// 9960 with from 0 and to 3 give 9965, so the row lands between 9970 and 9960.
					dbHelper.updateColumn("kind_table", kindIds.get(from), "sort", Integer.toString(Integer.parseInt(sortOrders.get(to)) + 5));
				} else {
					dbHelper.updateColumn("in_kind_table", kindIds.get(from), "sort", Integer.toString(Integer.parseInt(sortOrders.get(to)) + 5));
				}

				// Reloading through onCreate rereads the rows in their new order and renumbers
				// sort in steps of 10, so the next drop again has a gap of 10 to place its +5
				// value into.
				onCreate(savedState);
				adapter.notifyDataSetChanged();
			}
		}

		/** The number of rows is the number of categories loaded. */
		@Override
		public int getCount() {
			return kindIds.size();
		}

		/** Returns the category id of the row. */
		@Override
		public Object getItem(int position) {
			return kindIds.get(position);
		}

		/** Use the array index as a unique id. */
		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Follows the holder pattern: the row layout is inflated once per recycled view, and its
		 * child lookups are cached in a ViewHolder stored as the view's tag.
		 */
		@SuppressWarnings("unused")
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			ViewHolder holder;

			// When convertView is not null, we can reuse it directly, there is
			// no need to re-inflate it.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.pre_rowlayout, null);
				holder = new ViewHolder();

				holder.titleView = (TextView) convertView.findViewById(R.id.preTitle);
				holder.moneyView = (TextView) convertView.findViewById(R.id.preMoney);
				holder.outView = (TextView) convertView.findViewById(R.id.preOut);
				holder.priBar = (ProgressBar) convertView.findViewById(R.id.preProgress);
				holder.iconView = (ImageView) convertView.findViewById(R.id.preIcon);

				holder.btnInfo = (ImageView) convertView.findViewById(R.id.btnInfo);
				holder.btnSort = (ImageView) convertView.findViewById(R.id.btnSort);

				holder.layoutBtnInfo = (RelativeLayout) convertView.findViewById(R.id.layoutBtnInfo);
				holder.layoutBtnSort = (RelativeLayout) convertView.findViewById(R.id.layoutBtnSort);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// The budget line shows the pre_value1 label, then the currency name, then the stored
			// budget text as it is.
			holder.titleView.setText(kindNames.get(position).toString());
			holder.moneyView.setText(getResources().getString(R.string.pre_value1) + " " + AppUtils.currencyName + " " + budgets.get(position).toString());

			// The total line takes its sign and colour from type: out sign in red for expenses, in
			// sign in blue for income.
			if (type == 1) {
				holder.outView.setText(AppUtils.outSign + " " + AppUtils.currencyName + " " + totals.get(position).toString());
				holder.outView.setTextColor(getResources().getColor(R.color.red));
			} else {
				holder.outView.setText(AppUtils.inSign + " " + AppUtils.currencyName + " " + totals.get(position).toString());
				holder.outView.setTextColor(getResources().getColor(R.color.blue));
			}

			// The bar shows total over budget as a percentage, rounded and capped at 100. Example:
			// budget 400 and total 130 give 32.5, which rounds to 33. A total of 600 gives 150,
			// which is capped to 100. A budget of 0 or below leaves the bar at 0.
			float percent = 0;
			float budget = AppUtils.parseFloatOrZero(budgets.get(position).toString());
			float money = AppUtils.parseFloatOrZero(totals.get(position).toString());

			if (budget > 0) {
				percent = (money * 100) / budget;
				percent = Math.round(percent);
				if (percent > 100) {
					percent = 100;
				}
			}

			holder.priBar.setProgress((int) percent);

			if (type == 1) {
				// A default icon is set first, then replaced by the drawable that AppUtils finds
				// for the row's stored picture name.
				holder.iconView.setImageResource(R.drawable.k99);
				holder.iconView.setImageResource(AppUtils.findExpenseDrawableId(PreView.this, kindPics.get(position).toString()));
			} else {
				holder.iconView.setImageResource(R.drawable.i99);
				holder.iconView.setImageResource(AppUtils.findIncomeDrawableId(PreView.this, kindPics.get(position).toString()));
			}

			// Sort handles appear only while sortMode is Edit; notifyDataSetChanged in
			// sortClickListener makes every row rebind.
			switch (sortMode) {
			case Normal:
				holder.layoutBtnSort.setVisibility(View.GONE);
				break;
			case Edit:
				holder.layoutBtnSort.setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}

			// Info buttons appear only in Edit mode. A new RowMenuClickListener is attached on
			// each bind so a recycled row opens the menu for the position it now shows.
			switch (mode) {
			case Normal:
				holder.layoutBtnInfo.setVisibility(View.GONE);
				break;
			case Edit:
				holder.layoutBtnInfo.setVisibility(View.VISIBLE);
				holder.btnInfo.setOnClickListener(new RowMenuClickListener(position));
				break;
			default:
				break;
			}

			return convertView;
		}

		/**
		 * Holds the child views looked up once per inflated row, so rebinding skips findViewById.
		 */
		private class ViewHolder {
			TextView titleView;
			TextView moneyView;
			TextView outView;
			ProgressBar priBar;
			ImageView iconView;
			ImageView btnInfo;
			ImageView btnSort;
			RelativeLayout layoutBtnInfo;
			RelativeLayout layoutBtnSort;
		}
	}

	/**
	 * Forwards drops to the list's adapter when it is a PreAdapter, then invalidates the list
	 * views so they redraw.
	 */
	private DropListener onDrop = new DropListener() {
		@Override
		public void onDrop(int from, int to) {

			ListAdapter adapter = listView.getAdapter();
			if (adapter instanceof PreAdapter) {
				((PreAdapter) adapter).onDrop(from, to);
				listView.invalidateViews();
			}
		}
	};

	private RemoveListener onRemove = new RemoveListener() {

	};

	/**
	 * While a row is dragged, the original row view and its icon are hidden and its background is
	 * swapped. sel holds one saved background at a time, so each onDragEnd must match the
	 * onDragStart of the same row.
	 */
	private DragListener onDrag = new DragListener() {

		int backgroundColor = 0xe0ffffff;

		Drawable sel;

		@Override
		public void onDragMove(int x, int y, ListView listView) {
		}

		@Override
		public void onDragStart(View itemView) {
			itemView.setVisibility(View.INVISIBLE);

			sel = itemView.getBackground();

			itemView.setBackgroundColor(backgroundColor);

			ImageView iv = (ImageView) itemView.findViewById(R.id.preIcon);

			if (iv != null) {
				iv.setVisibility(View.INVISIBLE);
			}

		}

		@Override
		public void onDragEnd(View itemView) {
			itemView.setVisibility(View.VISIBLE);
			itemView.setBackgroundDrawable(sel);

			ImageView iv = (ImageView) itemView.findViewById(R.id.preIcon);

			if (iv != null) {
				iv.setVisibility(View.VISIBLE);
			}
		}
	};

	/**
	 * Closes the database helper when the activity object is garbage-collected.
	 */
	@Override
	protected void finalize() {
		dbHelper.close();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// RecView (2001) and ItemView (6001) returning RESULT_OK reload the whole screen through
		// onCreate with the current launch extras, so totals changed elsewhere show up.
		if ((requestCode == 2001) && (resultCode == RESULT_OK)) {
			onCreate(extras);
		}

		if ((requestCode == 6001) && (resultCode == RESULT_OK)) {
			onCreate(extras);
		}

		// Request 121 returns the new budget as the "Number" string extra. It is written to the
		// selected row's table row, and the list entry is updated in place so no full reload is
		// needed.
		if ((requestCode == 121) && (resultCode == RESULT_OK)) {
			String number = data.getExtras().getString("Number");

			if (type == 1) {
				dbHelper.updateColumn("kind_table", kindIds.get(selectedPosition), "preMoney", number);
			} else {
				dbHelper.updateColumn("in_kind_table", kindIds.get(selectedPosition), "preMoney", number);
			}

			budgets.set(selectedPosition, number);

			adapter.notifyDataSetChanged();
			refreshTotals();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Called by the system and also directly by this class to reload. Each call rebuilds the
	 * layout, lists, adapter and listeners from the database and the launch extras.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When onCreate runs again after content is already set, requestWindowFeature throws. The
		// catch lets the reload go on.
		try {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		} catch (Exception e) {
			e.printStackTrace();
		}

		AppUtils.setLanguage(this, AppUtils.language);

		savedState = savedInstanceState;

		setContentView(R.layout.preview);

		// Clearing first keeps repeated onCreate calls from appending duplicate rows to the
		// parallel lists.
		kindIds.clear();
		kindNames.clear();
		budgets.clear();
		kindPics.clear();
		totals.clear();
		auxValues.clear();
		auxTexts.clear();
		sortOrders.clear();

		// The hint toast shows once: the flag is saved as "keyAlert2" in the default preferences
		// and mirrored in AppUtils.alert2.
		if (!AppUtils.alert2) {
			AppUtils.showToast(this, getResources().getString(R.string.pre_hint), true);
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("keyAlert2", true);
			editor.commit();
			AppUtils.alert2 = true;
		}

		intent = getIntent();

		extras = getIntent().getExtras();

		// The extras are read on every call, so a reload keeps whatever type, dates and offset
		// this instance was started with.
		kindArg = extras.getString("kind");
		type = extras.getInt("type");
		startDate = extras.getString("startDate");
		endDate = extras.getString("endDate");
		dateOffset = extras.getInt("dateAdd");

		if (type == null) {
			type = 1;
		}

		TextView dateRange = (TextView) findViewById(R.id.acc_queryRange);
		dateRange.setText(getResources().getString(R.string.pre_range) + startDate + "~" + endDate);
		if (type == 1) {
			setTitle(getResources().getString(R.string.app_name) + "- " + getResources().getString(R.string.pre_ekind));
		} else {
			setTitle(getResources().getString(R.string.app_name) + "- " + getResources().getString(R.string.pre_ikind));
		}

		// Accounts are read before the category rows because sumKindAmounts needs accountIds and
		// accountRates to convert each record.
		dbHelper = new DbHelper(this);
		final SQLiteDatabase dbRead = dbHelper.getDatabase();

		accountNames.clear();
		accountIds.clear();
		accountRates.clear();

		accountCursor = dbHelper.queryTable("acc_table");

		if (accountCursor.moveToFirst()) {
			do {
				accountNames.add(accountCursor.getString(1));
				accountIds.add(accountCursor.getInt(0));
				accountRates.add(accountCursor.getString(2));
			} while (accountCursor.moveToNext());
		}

		accountCursor.close();

		// Retrieving data from table
		if (type == 1) {
			// Rows come back with the highest sort first; rows with equal sort keep _id order.
			String kindQuery = "select * from kind_table order by sort desc,_id";
			kindCursor = dbRead.rawQuery(kindQuery, null);

		} else {
			String inKindQuery = "select * from in_kind_table order by sort desc,_id";
			kindCursor = dbRead.rawQuery(inKindQuery, null);
		}

		if (kindCursor.moveToFirst()) {
			do {
				kindIds.add(kindCursor.getInt(0));
				kindNames.add(kindCursor.getString(1));

				// A null or empty budget column is stored as "0", so later parsing and summing see
				// a number.
				if (kindCursor.getString(2) == null || kindCursor.getString(2).equalsIgnoreCase("")) {
					money = "0";
				} else {
					money = kindCursor.getString(2);
				}

				budgets.add(money);
				kindPics.add(kindCursor.getString(4));
				// The total for each row is computed from rec_table for this row's id within
				// startDate and endDate.
				totals.add(sumKindAmounts(kindCursor.getString(0), startDate, endDate));

				// The raw sort column is kept here only until the renumbering below overwrites it.
				sortOrders.add(kindCursor.getString(5));

			} while (kindCursor.moveToNext());
		}

		// Renumber the sort column in steps of 10, keeping the current order
		int sort_no = 10000;
		// Example: three rows, in the order read, get 9990, 9980 and 9970 in both the database and
		// sortOrders, which leaves the gap that PreAdapter.onDrop relies on.
		for (int i = 0; i < kindIds.size(); i++) {
			sort_no -= 10;
			sortOrders.set(i, Integer.toString(sort_no));

			if (type == 1) {
				dbHelper.updateColumn("kind_table", kindIds.get(i), "sort", Integer.toString(sort_no));
			} else {
				dbHelper.updateColumn("in_kind_table", kindIds.get(i), "sort", Integer.toString(sort_no));
			}
		}

		// refreshTotals runs only after totals and budgets are filled, since it sums those lists.
		kindCursor.close();
		dbHelper.close();
		refreshTotals();

		// The adapter is attached only after the lists are full, so the first draw already shows
		// every row.
		adapter = new PreAdapter(this);

		listView = (ListView) this.findViewById(R.id.prelist);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(mItemClickListener);

		listView.setOnItemLongClickListener(mItemLongClickListener);

		// Drag reordering is wired only when AppUtils.sortEnabled is set and the layout's list is
		// a DragNDropListView.
		if (AppUtils.sortEnabled) {
			if (listView instanceof DragNDropListView) {

				((DragNDropListView) listView).setDropListener(onDrop);
				((DragNDropListView) listView).setRemoveListener(onRemove);
				((DragNDropListView) listView).setDragListener(onDrag);
			}
		}

		// Every touch on the list goes through the detector. The touch listener returns true only
		// when FlingListener consumes a fling, so taps and scrolls still reach the list.
		gestureDetector = new GestureDetector(new FlingListener());

		gestureListener = new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (gestureDetector.onTouchEvent(event)) {

					return true;
				}

				return false;
			}
		};

		listView.setOnTouchListener(gestureListener);

		registerForContextMenu(listView);

		btnBack = (Button) findViewById(R.id.mBtnBack_pre);
		btnBack.setOnClickListener(backClickListener);

		btnKindItem = (Button) findViewById(R.id.mBtnKind_pre);
		btnKindItem.setOnClickListener(kindButtonClickListener);

		btnItem = (Button) findViewById(R.id.mBtnItem_pre);
		btnItem.setOnClickListener(itemButtonClickListener);

		btnEdit = (Button) findViewById(R.id.mBtnEdit);
		btnEdit.setOnClickListener(editClickListener);

		btnSort = (Button) findViewById(R.id.mBtnSort);
		btnSort.setOnClickListener(sortClickListener);

		// The listener is attached before group.check below, so that check call fires it. The type
		// comparisons keep the matching button from toggling the type straight away.
		RadioGroup group = (RadioGroup) findViewById(R.id.segmented_control);
		group.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {

				switch (checkedId) {
				case R.id.opt_1:
					if (type != 1) {
						toggleKindType();
					}
					break;
				case R.id.opt_2:
					if (type != 2) {
						toggleKindType();
					}
					break;
				default:
					break;
				}
			}
		});

		if (type == 1) {
			group.check(R.id.opt_1);
		} else {
			group.check(R.id.opt_2);
		}

		// These switches set the button labels to match modes that persist on this instance across
		// reloads.
		switch (sortMode) {
		case Normal:
			sortMode = Constants.EditMode.Normal;
			btnSort.setText(getString(R.string.btn_sort));
			break;
		case Edit:
			sortMode = Constants.EditMode.Edit;
			btnSort.setText(getString(R.string.btn_sort_done));
			break;
		default:
			break;
		}

		switch (mode) {
		case Normal:
			btnEdit.setText(getString(R.string.btn_edit));
			break;
		case Edit:
			btnEdit.setText(getString(R.string.btn_edit_done));
			break;
		default:
			break;
		}

		AnalyticsTracker.trackScreen(this, "/PreView");
		// Theming runs last because applyTheme uses the buttons found above.
		applyTheme();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Returns RESULT_CANCELED to the caller, finishes, and starts a new PreView for the other
	 * type. The new instance gets kind "5" and dates from DateUtils.getPeriodRange. No "dateAdd"
	 * is put, so Bundle.getInt gives 0 there and any fling offset is dropped.
	 */
	private void toggleKindType() {
		if (AppUtils.vibrateEnabled) {
			Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			vibrator.vibrate(AppUtils.vibrateDuration);
		}

		setResult(RESULT_CANCELED, intent);
		finish();

		Intent i1 = new Intent();
		i1.setClass(PreView.this, PreView.class);

		Bundle extras = new Bundle();

		extras.putString("kind", "5");

		// Example: type 1 becomes 2. Type 2, or any other value, becomes 1.
		if (type == 1) {
			type = 2;
		} else {
			type = 1;
		}

		extras.putInt("type", type);

		extras.putString("startDate", DateUtils.getPeriodRange(PreView.this, 2));
		extras.putString("endDate", DateUtils.getPeriodRange(PreView.this, 3));
		i1.putExtras(extras);

		startActivityForResult(i1, 5001);
	}

	/**
	 * Applies theme resources to the header, background, footer, buttons and label text. It needs
	 * btnKindItem, btnItem, btnEdit and btnSort already assigned, as onCreate does first.
	 */
	private void applyTheme() {
		ThemeHelper themeHelper = new ThemeHelper(this);

		RelativeLayout header = (RelativeLayout) findViewById(R.id.listHeader);
		header.setBackgroundResource(themeHelper.getResId(ThemeKey.HeaderBG));

		LinearLayout bg = (LinearLayout) findViewById(R.id.bg_preview);
		bg.setBackgroundResource(themeHelper.getResId(ThemeKey.BG));

		RelativeLayout footer = (RelativeLayout) findViewById(R.id.listFooter_pre);
		footer.setBackgroundResource(themeHelper.getResId(ThemeKey.BottomBtnBG));

		btnBack = (Button) findViewById(R.id.mBtnBack_pre);
		btnBack.setTextColor(getResources().getColorStateList(themeHelper.getResId(ThemeKey.BtnBackColor)));

		btnKindItem.setTextColor(getResources().getColor(themeHelper.getResId(ThemeKey.BtnTextColor)));
		btnItem.setTextColor(getResources().getColor(themeHelper.getResId(ThemeKey.BtnTextColor)));
		btnEdit.setTextColor(getResources().getColorStateList(themeHelper.getResId(ThemeKey.BtnBackColor)));
		btnSort.setTextColor(getResources().getColor(themeHelper.getResId(ThemeKey.BtnTextColor)));

		TextView queryRange = (TextView) findViewById(R.id.acc_queryRange);
		queryRange.setTextColor(getResources().getColorStateList(themeHelper.getResId(ThemeKey.TextColor)));

		TextView textView = (TextView) findViewById(R.id.acc_queryTotal);
		textView.setTextColor(getResources().getColorStateList(themeHelper.getResId(ThemeKey.TextColor)));
		textView = (TextView) findViewById(R.id.acc_queryTotal2);
		textView.setTextColor(getResources().getColorStateList(themeHelper.getResId(ThemeKey.TextColor)));

		queryRange = (TextView) findViewById(R.id.acc_queryRange);
		queryRange.setTextColor(getResources().getColorStateList(themeHelper.getResId(ThemeKey.TextColor)));

	}

	/**
	 * Opens a dialog of expense icons for the add or edit category dialog. Each tap records a
	 * picture name in selectedKindPic and shows that drawable in previewIcon, so previewIcon must
	 * already point into an open category dialog.
	 */
	private OnClickListener addKindIconListener = new OnClickListener() {
		private ImageView kindIcon1;
		private ImageView kindIcon2;
		private ImageView kindIcon3;
		private ImageView kindIcon4;
		private ImageView kindIcon5;
		private ImageView kindIcon6;
		private ImageView kindIcon7;
		private ImageView kindIcon8;
		private ImageView kindIcon9;
		private ImageView kindIcon10;
		private ImageView kindIcon11;
		private ImageView kindIcon12;
		private ImageView kindIcon13;
		private ImageView kindIcon14;
		private ImageView kindIcon15;
		private ImageView kindIcon16;
		private ImageView kindIcon17;
		private ImageView kindIcon18;
		private ImageView kindIcon19;
		private ImageView kindIcon99;

		private ImageView kindIcon101;
		private ImageView kindIcon102;
		private ImageView kindIcon103;
		private ImageView kindIcon104;
		private ImageView kindIcon105;
		private ImageView kindIcon106;
		private ImageView kindIcon107;
		private ImageView kindIcon108;
		private ImageView kindIcon109;
		private ImageView kindIcon110;
		private ImageView kindIcon111;
		private ImageView kindIcon112;
		private ImageView kindIcon113;
		private ImageView kindIcon114;
		private ImageView kindIcon115;
		private ImageView kindIcon116;
		private ImageView kindIcon117;
		private ImageView kindIcon118;
		private ImageView kindIcon119;
		private ImageView kindIcon120;

		private AlertDialog.Builder builder;
		private Dialog dialog;

		// The icon fields are looked up again on each open so that iconClickListener compares taps
		// against the views of the dialog now shown.
		@Override
		public void onClick(View v) {
			if (AppUtils.vibrateEnabled) {
				Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				vibrator.vibrate(AppUtils.vibrateDuration);
			}

			LayoutInflater factory = LayoutInflater.from(PreView.this);
			final View dialogView = factory.inflate(R.layout.kindicon, null);
			kindIcon1 = (ImageView) dialogView.findViewById(R.id.preIcon_kind1);
			kindIcon2 = (ImageView) dialogView.findViewById(R.id.preIcon_kind2);
			kindIcon3 = (ImageView) dialogView.findViewById(R.id.preIcon_kind3);
			kindIcon4 = (ImageView) dialogView.findViewById(R.id.preIcon_kind4);
			kindIcon5 = (ImageView) dialogView.findViewById(R.id.preIcon_kind5);
			kindIcon6 = (ImageView) dialogView.findViewById(R.id.preIcon_kind6);
			kindIcon7 = (ImageView) dialogView.findViewById(R.id.preIcon_kind7);
			kindIcon8 = (ImageView) dialogView.findViewById(R.id.preIcon_kind8);
			kindIcon9 = (ImageView) dialogView.findViewById(R.id.preIcon_kind9);
			kindIcon10 = (ImageView) dialogView.findViewById(R.id.preIcon_kind10);
			kindIcon11 = (ImageView) dialogView.findViewById(R.id.preIcon_kind11);
			kindIcon12 = (ImageView) dialogView.findViewById(R.id.preIcon_kind12);
			kindIcon13 = (ImageView) dialogView.findViewById(R.id.preIcon_kind13);
			kindIcon14 = (ImageView) dialogView.findViewById(R.id.preIcon_kind14);
			kindIcon15 = (ImageView) dialogView.findViewById(R.id.preIcon_kind15);
			kindIcon16 = (ImageView) dialogView.findViewById(R.id.preIcon_kind16);
			kindIcon17 = (ImageView) dialogView.findViewById(R.id.preIcon_kind17);
			kindIcon18 = (ImageView) dialogView.findViewById(R.id.preIcon_kind18);
			kindIcon19 = (ImageView) dialogView.findViewById(R.id.preIcon_kind19);
			kindIcon99 = (ImageView) dialogView.findViewById(R.id.preIcon_kind99);

			kindIcon101 = (ImageView) dialogView.findViewById(R.id.preIcon_kind101);
			kindIcon102 = (ImageView) dialogView.findViewById(R.id.preIcon_kind102);
			kindIcon103 = (ImageView) dialogView.findViewById(R.id.preIcon_kind103);
			kindIcon104 = (ImageView) dialogView.findViewById(R.id.preIcon_kind104);
			kindIcon105 = (ImageView) dialogView.findViewById(R.id.preIcon_kind105);
			kindIcon106 = (ImageView) dialogView.findViewById(R.id.preIcon_kind106);
			kindIcon107 = (ImageView) dialogView.findViewById(R.id.preIcon_kind107);
			kindIcon108 = (ImageView) dialogView.findViewById(R.id.preIcon_kind108);
			kindIcon109 = (ImageView) dialogView.findViewById(R.id.preIcon_kind109);
			kindIcon110 = (ImageView) dialogView.findViewById(R.id.preIcon_kind110);
			kindIcon111 = (ImageView) dialogView.findViewById(R.id.preIcon_kind111);
			kindIcon112 = (ImageView) dialogView.findViewById(R.id.preIcon_kind112);
			kindIcon113 = (ImageView) dialogView.findViewById(R.id.preIcon_kind113);
			kindIcon114 = (ImageView) dialogView.findViewById(R.id.preIcon_kind114);
			kindIcon115 = (ImageView) dialogView.findViewById(R.id.preIcon_kind115);
			kindIcon116 = (ImageView) dialogView.findViewById(R.id.preIcon_kind116);
			kindIcon117 = (ImageView) dialogView.findViewById(R.id.preIcon_kind117);
			kindIcon118 = (ImageView) dialogView.findViewById(R.id.preIcon_kind118);
			kindIcon119 = (ImageView) dialogView.findViewById(R.id.preIcon_kind119);
			kindIcon120 = (ImageView) dialogView.findViewById(R.id.preIcon_kind120);

			kindIcon1.setOnClickListener(iconClickListener);
			kindIcon2.setOnClickListener(iconClickListener);
			kindIcon3.setOnClickListener(iconClickListener);
			kindIcon4.setOnClickListener(iconClickListener);
			kindIcon5.setOnClickListener(iconClickListener);
			kindIcon6.setOnClickListener(iconClickListener);
			kindIcon7.setOnClickListener(iconClickListener);
			kindIcon8.setOnClickListener(iconClickListener);
			kindIcon9.setOnClickListener(iconClickListener);
			kindIcon10.setOnClickListener(iconClickListener);
			kindIcon11.setOnClickListener(iconClickListener);
			kindIcon12.setOnClickListener(iconClickListener);
			kindIcon13.setOnClickListener(iconClickListener);
			kindIcon14.setOnClickListener(iconClickListener);
			kindIcon15.setOnClickListener(iconClickListener);
			kindIcon16.setOnClickListener(iconClickListener);
			kindIcon17.setOnClickListener(iconClickListener);
			kindIcon18.setOnClickListener(iconClickListener);
			kindIcon19.setOnClickListener(iconClickListener);
			kindIcon99.setOnClickListener(iconClickListener);

			kindIcon101.setOnClickListener(iconClickListener);
			kindIcon102.setOnClickListener(iconClickListener);
			kindIcon103.setOnClickListener(iconClickListener);
			kindIcon104.setOnClickListener(iconClickListener);
			kindIcon105.setOnClickListener(iconClickListener);
			kindIcon106.setOnClickListener(iconClickListener);
			kindIcon107.setOnClickListener(iconClickListener);
			kindIcon108.setOnClickListener(iconClickListener);
			kindIcon109.setOnClickListener(iconClickListener);
			kindIcon110.setOnClickListener(iconClickListener);
			kindIcon111.setOnClickListener(iconClickListener);
			kindIcon112.setOnClickListener(iconClickListener);
			kindIcon113.setOnClickListener(iconClickListener);
			kindIcon114.setOnClickListener(iconClickListener);
			kindIcon115.setOnClickListener(iconClickListener);
			kindIcon116.setOnClickListener(iconClickListener);
			kindIcon117.setOnClickListener(iconClickListener);
			kindIcon118.setOnClickListener(iconClickListener);
			kindIcon119.setOnClickListener(iconClickListener);
			kindIcon120.setOnClickListener(iconClickListener);

			ThemeHelper themeHelper = new ThemeHelper(PreView.this);
			RelativeLayout themeTop = (RelativeLayout) dialogView.findViewById(R.id.top);
			themeTop.setBackgroundResource(themeHelper.getResId(ThemeKey.DlgTopBG));

			builder = new AlertDialog.Builder(PreView.this);

			dialog = new Dialog(PreView.this, R.style.NewDialog);

			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

			// The window gets a transparent background, and the screen behind it is dimmed by 0.7.
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x0));
			dialog.setContentView(dialogView);

			dialog.getWindow().getAttributes().dimAmount = 0.7f;
			dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

			dialog.show();
		}

		// Matches the tapped view by identity against each icon field; at most one comparison
		// succeeds. The dialog is dismissed after any tap, and the picked name is saved only when
		// the category dialog's OK is pressed.
		private OnClickListener iconClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (AppUtils.vibrateEnabled) {
					Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
					vibrator.vibrate(AppUtils.vibrateDuration);
				}

				if (v == kindIcon1) {
					selectedKindPic = "k1";
					previewIcon.setImageResource(R.drawable.k1);
				}

				if (v == kindIcon2) {
					selectedKindPic = "k2";
					previewIcon.setImageResource(R.drawable.k2);
				}

				if (v == kindIcon3) {
					selectedKindPic = "k3";
					previewIcon.setImageResource(R.drawable.k3);
				}

				if (v == kindIcon4) {
					selectedKindPic = "k4";
					previewIcon.setImageResource(R.drawable.k4);
				}

				if (v == kindIcon5) {
					selectedKindPic = "k5";
					previewIcon.setImageResource(R.drawable.k5);
				}

				if (v == kindIcon6) {
					selectedKindPic = "k6";
					previewIcon.setImageResource(R.drawable.k6);
				}

				if (v == kindIcon7) {
					selectedKindPic = "k7";
					previewIcon.setImageResource(R.drawable.k7);
				}

				if (v == kindIcon8) {
					selectedKindPic = "k8";
					previewIcon.setImageResource(R.drawable.k8);
				}

				if (v == kindIcon9) {
					selectedKindPic = "k9";
					previewIcon.setImageResource(R.drawable.k9);
				}

				if (v == kindIcon10) {
					selectedKindPic = "k10";
					previewIcon.setImageResource(R.drawable.k10);
				}

				if (v == kindIcon11) {
					selectedKindPic = "k11";
					previewIcon.setImageResource(R.drawable.k11);
				}

				if (v == kindIcon12) {
					selectedKindPic = "k12";
					previewIcon.setImageResource(R.drawable.k12);
				}

				if (v == kindIcon13) {
					selectedKindPic = "k13";
					previewIcon.setImageResource(R.drawable.k13);
				}

				if (v == kindIcon14) {
					selectedKindPic = "k14";
					previewIcon.setImageResource(R.drawable.k14);
				}

				if (v == kindIcon15) {
					selectedKindPic = "k15";
					previewIcon.setImageResource(R.drawable.k15);
				}

				if (v == kindIcon16) {
					selectedKindPic = "k16";
					previewIcon.setImageResource(R.drawable.k16);
				}

				if (v == kindIcon17) {
					selectedKindPic = "k17";
					previewIcon.setImageResource(R.drawable.k17);
				}

				if (v == kindIcon18) {
					selectedKindPic = "k18";
					previewIcon.setImageResource(R.drawable.k18);
				}

				if (v == kindIcon19) {
					selectedKindPic = "k19";
					previewIcon.setImageResource(R.drawable.k19);
				}

				if (v == kindIcon99) {
					selectedKindPic = "k99";
					previewIcon.setImageResource(R.drawable.k99);
				}

				if (v == kindIcon101) {
					selectedKindPic = "k101";
					previewIcon.setImageResource(R.drawable.k101);
				}

				if (v == kindIcon102) {
					selectedKindPic = "k102";
					previewIcon.setImageResource(R.drawable.k102);
				}

				if (v == kindIcon103) {
					selectedKindPic = "k103";
					previewIcon.setImageResource(R.drawable.k103);
				}

				if (v == kindIcon104) {
					selectedKindPic = "k104";
					previewIcon.setImageResource(R.drawable.k104);
				}

				if (v == kindIcon105) {
					selectedKindPic = "k105";
					previewIcon.setImageResource(R.drawable.k105);
				}

				if (v == kindIcon106) {
					selectedKindPic = "k106";
					previewIcon.setImageResource(R.drawable.k106);
				}

				if (v == kindIcon107) {
					selectedKindPic = "k107";
					previewIcon.setImageResource(R.drawable.k107);
				}

				if (v == kindIcon108) {
					selectedKindPic = "k108";
					previewIcon.setImageResource(R.drawable.k108);
				}

				if (v == kindIcon109) {
					selectedKindPic = "k109";
					previewIcon.setImageResource(R.drawable.k109);
				}

				if (v == kindIcon110) {
					selectedKindPic = "k110";
					previewIcon.setImageResource(R.drawable.k110);
				}

				if (v == kindIcon111) {
					selectedKindPic = "k111";
					previewIcon.setImageResource(R.drawable.k111);
				}

				if (v == kindIcon112) {
					selectedKindPic = "k112";
					previewIcon.setImageResource(R.drawable.k112);
				}

				if (v == kindIcon113) {
					selectedKindPic = "k113";
					previewIcon.setImageResource(R.drawable.k113);
				}

				if (v == kindIcon114) {
					selectedKindPic = "k114";
					previewIcon.setImageResource(R.drawable.k114);
				}

				if (v == kindIcon115) {
					selectedKindPic = "k115";
					previewIcon.setImageResource(R.drawable.k115);
				}

				if (v == kindIcon116) {
					selectedKindPic = "k116";
					previewIcon.setImageResource(R.drawable.k116);
				}

				if (v == kindIcon117) {
					selectedKindPic = "k117";
					previewIcon.setImageResource(R.drawable.k117);
				}

				if (v == kindIcon118) {
					selectedKindPic = "k118";
					previewIcon.setImageResource(R.drawable.k118);
				}

				if (v == kindIcon119) {
					selectedKindPic = "k119";
					previewIcon.setImageResource(R.drawable.k119);
				}

				if (v == kindIcon120) {
					selectedKindPic = "k120";
					previewIcon.setImageResource(R.drawable.k120);
				}

				dialog.dismiss();
			}
		};
	};

	/**
	 * Income counterpart of addKindIconListener: it offers ten income icons and writes the chosen
	 * name to selectedInKindPic.
	 */
	private OnClickListener addInKindIconListener = new OnClickListener() {
		private ImageView inKindIcon1;
		private ImageView inKindIcon2;
		private ImageView inKindIcon3;
		private ImageView inKindIcon4;
		private ImageView inKindIcon5;
		private ImageView inKindIcon6;
		private ImageView inKindIcon7;
		private ImageView inKindIcon8;
		private ImageView inKindIcon9;
		private ImageView inKindIcon99;

		private AlertDialog.Builder builder;
		private Dialog dialog;

		@Override
		public void onClick(View v) {
			if (AppUtils.vibrateEnabled) {
				Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				vibrator.vibrate(AppUtils.vibrateDuration);
			}

			LayoutInflater factory = LayoutInflater.from(PreView.this);
			final View dialogView = factory.inflate(R.layout.kindicon_in, null);

			inKindIcon1 = (ImageView) dialogView.findViewById(R.id.preIcon_in_kind1);
			inKindIcon2 = (ImageView) dialogView.findViewById(R.id.preIcon_in_kind2);
			inKindIcon3 = (ImageView) dialogView.findViewById(R.id.preIcon_in_kind3);
			inKindIcon4 = (ImageView) dialogView.findViewById(R.id.preIcon_in_kind4);
			inKindIcon5 = (ImageView) dialogView.findViewById(R.id.preIcon_in_kind5);
			inKindIcon6 = (ImageView) dialogView.findViewById(R.id.preIcon_in_kind6);
			inKindIcon7 = (ImageView) dialogView.findViewById(R.id.preIcon_in_kind7);
			inKindIcon8 = (ImageView) dialogView.findViewById(R.id.preIcon_in_kind8);
			inKindIcon9 = (ImageView) dialogView.findViewById(R.id.preIcon_in_kind9);
			inKindIcon99 = (ImageView) dialogView.findViewById(R.id.preIcon_in_kind99);

			inKindIcon1.setOnClickListener(iconClickListener);
			inKindIcon2.setOnClickListener(iconClickListener);
			inKindIcon3.setOnClickListener(iconClickListener);
			inKindIcon4.setOnClickListener(iconClickListener);
			inKindIcon5.setOnClickListener(iconClickListener);
			inKindIcon6.setOnClickListener(iconClickListener);
			inKindIcon7.setOnClickListener(iconClickListener);
			inKindIcon8.setOnClickListener(iconClickListener);
			inKindIcon9.setOnClickListener(iconClickListener);
			inKindIcon99.setOnClickListener(iconClickListener);

			builder = new AlertDialog.Builder(PreView.this);

			ThemeHelper themeHelper = new ThemeHelper(PreView.this);
			RelativeLayout themeTop = (RelativeLayout) dialogView.findViewById(R.id.top);
			themeTop.setBackgroundResource(themeHelper.getResId(ThemeKey.DlgTopBG));

			dialog = builder.create();

			// The dialog shown here, and later dismissed by iconClickListener, is this styled
			// Dialog.
			dialog = new Dialog(PreView.this, R.style.NewDialog);

			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x0));
			dialog.setContentView(dialogView);

			dialog.getWindow().getAttributes().dimAmount = 0.7f;
			dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

			dialog.show();
		}

		private OnClickListener iconClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (AppUtils.vibrateEnabled) {
					Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
					vibrator.vibrate(AppUtils.vibrateDuration);
				}

				// Each match stores the picture name and previews the same drawable; the dialog
				// then closes, whichever icon was tapped.
				if (v == inKindIcon1) {
					selectedInKindPic = "i1";
					previewIcon.setImageResource(R.drawable.i1);
				}

				if (v == inKindIcon2) {
					selectedInKindPic = "i2";
					previewIcon.setImageResource(R.drawable.i2);
				}

				if (v == inKindIcon3) {
					selectedInKindPic = "i3";
					previewIcon.setImageResource(R.drawable.i3);
				}

				if (v == inKindIcon4) {
					selectedInKindPic = "i4";
					previewIcon.setImageResource(R.drawable.i4);
				}

				if (v == inKindIcon5) {
					selectedInKindPic = "i5";
					previewIcon.setImageResource(R.drawable.i5);
				}

				if (v == inKindIcon6) {
					selectedInKindPic = "i6";
					previewIcon.setImageResource(R.drawable.i6);
				}

				if (v == inKindIcon7) {
					selectedInKindPic = "i7";
					previewIcon.setImageResource(R.drawable.i7);
				}

				if (v == inKindIcon8) {
					selectedInKindPic = "i8";
					previewIcon.setImageResource(R.drawable.i8);
				}

				if (v == inKindIcon9) {
					selectedInKindPic = "i9";
					previewIcon.setImageResource(R.drawable.i9);
				}

				if (v == inKindIcon99) {
					selectedInKindPic = "i99";
					previewIcon.setImageResource(R.drawable.i99);
				}

				dialog.dismiss();
			}
		};
	};

	/**
	 * Leaves with RESULT_CANCELED, so a caller that checks for RESULT_OK does not reload.
	 */
	private OnClickListener backClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (AppUtils.vibrateEnabled) {
				Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				vibrator.vibrate(AppUtils.vibrateDuration);
			}

			setResult(RESULT_CANCELED, intent);
			finish();
		}
	};

	/**
	 * Opens ItemView for the range DateUtils.getPeriodRange gives, ignoring any fling offset.
	 * Request 6001 reloads this screen on RESULT_OK.
	 */
	private OnClickListener itemButtonClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (AppUtils.vibrateEnabled) {
				Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				vibrator.vibrate(AppUtils.vibrateDuration);
			}

			Intent i1 = new Intent();
			i1.setClass(PreView.this, ItemView.class);
			Bundle extras = new Bundle();
			extras.putString("startDate", DateUtils.getPeriodRange(PreView.this, 2));
			extras.putString("endDate", DateUtils.getPeriodRange(PreView.this, 3));

			i1.putExtras(extras);

			startActivityForResult(i1, 6001);
		}
	};

	private OnClickListener toggleKindListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			toggleKindType();
		}
	};

	/**
	 * Shows the add category dialog: a name field plus a preview icon that opens the icon picker
	 * for the current type.
	 */
	private OnClickListener kindButtonClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {

			if (AppUtils.vibrateEnabled) {
				Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				vibrator.vibrate(AppUtils.vibrateDuration);
			}

			LayoutInflater factory = LayoutInflater.from(PreView.this);
			final View textEntryView = factory.inflate(R.layout.kindinput, null);
			previewIcon = (ImageView) textEntryView.findViewById(R.id.preIcon_kind);
			final EditText line1 = (EditText) textEntryView.findViewById(R.id.input_kind);

			TextView title = (TextView) textEntryView.findViewById(R.id.inputtitle_kind);
			title.setText(getResources().getString(R.string.pre_addtitle));

			// The preview defaults to k99 or i99, so a category added without picking an icon gets
			// that picture name.
			if (type == 1) {
				previewIcon.setOnClickListener(addKindIconListener);
				previewIcon.setImageResource(R.drawable.k99);

				selectedKindPic = "k99";
			} else {
				previewIcon.setOnClickListener(addInKindIconListener);
				previewIcon.setImageResource(R.drawable.i99);

				selectedInKindPic = "i99";
			}

			new AlertDialog.Builder(PreView.this)
					.setTitle("Add Category")
					.setView(textEntryView)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {

							// An empty name only shows a message and adds nothing.
							if (Prefs.isEmpty(line1.getText().toString())) {
								DialogHelper.showMessage(PreView.this, PreView.this.getString(R.string.alert_title), PreView.this.getString(R.string.msg_addnull));
							} else {
								if (type == 1) {
									dbHelper.addKind(line1.getText().toString(), selectedKindPic);
								} else {
									dbHelper.addInKind(line1.getText().toString(), selectedInKindPic);
								}

								// After the insert, the lists are cleared and onCreate reloads, so
								// the new row appears in its sorted place with sort renumbered.
								adapter.clearLists();
								onCreate(savedState);
							}
						}
					})
					.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							// Noop
						}
					}).show();

		}
	};

	private OnClickListener noOpClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Noop
		}
	};

	/**
	 * Switches between Normal and Edit display modes and relabels the button. notifyDataSetChanged
	 * makes every row show or hide its info button, and row taps switch between opening RecView
	 * and opening the row menu.
	 */
	private OnClickListener editClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (AppUtils.vibrateEnabled) {
				Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				vibrator.vibrate(AppUtils.vibrateDuration);
			}

			switch (mode) {
			case Normal:
				mode = Constants.DisplayMode.Edit;
				btnEdit.setText(getString(R.string.btn_edit_done));
				break;
			case Edit:
				mode = Constants.DisplayMode.Normal;
				btnEdit.setText(getString(R.string.btn_edit));

				break;
			default:
				break;
			}
			adapter.notifyDataSetChanged();
		}
	};

	/**
	 * Switches sortMode and relabels the button; rebinding then shows or hides each row's sort
	 * handle.
	 */
	private OnClickListener sortClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (AppUtils.vibrateEnabled) {
				Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				vibrator.vibrate(AppUtils.vibrateDuration);
			}

			switch (sortMode) {
			case Normal:
				sortMode = Constants.EditMode.Edit;
				btnSort.setText(getString(R.string.btn_sort_done));
				break;
			case Edit:
				sortMode = Constants.EditMode.Normal;
				btnSort.setText(getString(R.string.btn_sort));

				break;
			default:
				break;
			}
			adapter.notifyDataSetChanged();
		}
	};

	/**
	 * Builds a five-entry menu whose index is passed as select to runRowAction, so entry order and
	 * the action numbers must change together. Entry 0 starts checked; tapping any entry closes
	 * the dialog and runs that action.
	 */
	private void showRowMenu() {

		final List<String> listItems = new ArrayList<String>();

		listItems.add(getResources().getString(R.string.pre_menu0));
		listItems.add(getResources().getString(R.string.pre_menu1));
		listItems.add(getResources().getString(R.string.pre_menu2));
		listItems.add(getResources().getString(R.string.pre_menu3));
		listItems.add(getResources().getString(R.string.pre_menu4));
		final CharSequence[] items = listItems.toArray(new String[listItems.size()]);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int item) {

				dialog.cancel();
				PreView.this.runRowAction(item);

			}
		});

		builder.setTitle(getResources().getString(R.string.main_menu3_title));
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		AlertDialog alert = builder.create();

		alert.show();
	}

	/**
	 * Every branch acts on the row at selectedPosition, which must be a valid index into the
	 * lists.
	 */
	private void runRowAction(int select) {

		// Action 0 opens RecView with the same extras that a Normal-mode row tap sends.
		if (select == 0) {

			if (AppUtils.vibrateEnabled) {
				Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				vibrator.vibrate(AppUtils.vibrateDuration);
			}

			Intent i1 = new Intent();
			i1.setClass(PreView.this, RecView.class);
			Bundle extras = new Bundle();
			extras.putInt("type", type);

			extras.putInt("wedget", 1);
			extras.putString("kind", Integer.toString(kindIds.get(selectedPosition)));
			extras.putString("startDate", startDate);
			extras.putString("endDate", endDate);
			i1.putExtras(extras);
			startActivityForResult(i1, 2001);

		}

		// Action 1 shows AmountDialog prefilled with the row's budget. Whole amounts are stored
		// without a fraction: 250.0 becomes "250", while 12.5 stays "12.5". The database column,
		// the list entry and the totals are then updated in place.
		if (select == 1) {

			AmountDialog.show(PreView.this, budgets.get(selectedPosition), new AmountDialog.AmountCallback() {
				@Override
				public void onAmountEntered(double amount) {
					String number;

					if ((amount % 1.0) > 0) {
						number = amount + "";
					} else {
						number = (int) amount + "";
					}

					if (type == 1) {
						dbHelper.updateColumn("kind_table", kindIds.get(selectedPosition), "preMoney", number);
					} else {
						dbHelper.updateColumn("in_kind_table", kindIds.get(selectedPosition), "preMoney", number);
					}

					budgets.set(selectedPosition, number);

					adapter.notifyDataSetChanged();
					refreshTotals();
				}
			});
		}

		if (select == 2) {

			// A category can be deleted only when no record, of any date, names it.
			// Otherwise a toast is shown and nothing changes.
			if (DatabaseUtils.queryNumEntries(dbHelper.getDatabase(), "rec_table", "i_type=? and i_kind=?",
					new String[] {Integer.toString(type), Integer.toString(kindIds.get(selectedPosition))}) != 0) {
				Toast.makeText(PreView.this, getResources().getString(R.string.pre_delete1), Toast.LENGTH_SHORT).show();
			} else {
				// The row is removed from the table matching type, then from the lists; totals are
				// recomputed without a reload.
				if (type == 1) {
					dbHelper.deleteRow("kind_table", kindIds.get(selectedPosition));
				} else {
					dbHelper.deleteRow("in_kind_table", kindIds.get(selectedPosition));
				}

				Toast.makeText(PreView.this, getResources().getString(R.string.pre_delete2), Toast.LENGTH_SHORT).show();

				adapter.removeRow(selectedPosition);
				refreshTotals();
			}
		}

		// Action 3 edits a category's name and icon in the shared kindinput layout, prefilled with
		// the row's values.
		if (select == 3) {
			LayoutInflater factory = LayoutInflater.from(this);
			final View textEntryView = factory.inflate(R.layout.kindinput, null);
			previewIcon = (ImageView) textEntryView.findViewById(R.id.preIcon_kind);
			final EditText line1 = (EditText) textEntryView.findViewById(R.id.input_kind);
			line1.setText(kindNames.get(selectedPosition));

			if (type == 1) {
				previewIcon.setOnClickListener(addKindIconListener);
				previewIcon.setImageResource(AppUtils.findExpenseDrawableId(PreView.this, kindPics.get(selectedPosition)));
			} else {
				previewIcon.setOnClickListener(addInKindIconListener);
				previewIcon.setImageResource(AppUtils.findIncomeDrawableId(PreView.this, kindPics.get(selectedPosition)));
			}

			// Both picture fields start from the row's current picture, so pressing OK without
			// picking an icon keeps it.
			selectedKindPic = kindPics.get(selectedPosition);
			selectedInKindPic = kindPics.get(selectedPosition);

			new AlertDialog.Builder(this)
					.setTitle(getString(R.string.pre_edit))
					.setView(textEntryView)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {

							// The name and picture are written to the table for the current type,
							// then the lists are updated in place, so no reload happens.
							if (type == 1) {
								dbHelper.updateColumn("kind_table", kindIds.get(selectedPosition), "kindtext", line1.getText().toString());
								dbHelper.updateColumn("kind_table", kindIds.get(selectedPosition), "pic", selectedKindPic.toString());
							} else {
								dbHelper.updateColumn("in_kind_table", kindIds.get(selectedPosition), "kindtext", line1.getText().toString());
								dbHelper.updateColumn("in_kind_table", kindIds.get(selectedPosition), "pic", selectedInKindPic.toString());
							}

							kindNames.set(selectedPosition, line1.getText().toString());
							kindPics.set(selectedPosition, type == 1 ? selectedKindPic.toString() : selectedInKindPic.toString());

							adapter.notifyDataSetChanged();
							refreshTotals();
						}
					})
					.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							// Noop
						}
					}).show();
		}

		// Action 4 opens KindView for the row's category and the current range, with request code
		// 3001.
		if (select == 4) {
			Intent i1 = new Intent();
			i1.setClass(PreView.this, KindView.class);
			Bundle extras = new Bundle();
			extras.putString("kind", Integer.toString(kindIds.get(selectedPosition)));
			extras.putString("startDate", startDate);
			extras.putString("endDate", endDate);
			extras.putInt("type", type);
			i1.putExtras(extras);

			startActivityForResult(i1, 3001);
		}
	}

	/**
	 * Sums the amounts of one category and type in rec_table between startDate and endDate, both
	 * ends inclusive. Each amount is multiplied by the value stored for its account in
	 * accountRates, parsed as a rate. Example: 200 with a rate of 0.25 adds 50. A missing,
	 * unparseable or zero rate counts as 1, so 200 adds 200.
	 */
	private String sumKindAmounts(String i_Kind, String startDate, String endDate) {

		//1.O,I  2.Value 3.Account

		final SQLiteDatabase dbRead = dbHelper.getDatabase();

		// The query filters on i_type equal to the current type, the category id, and the
		// inclusive date range, and selects type, amount and account in that column order.
		String Query = "select  " + "i_type" + "," + "i_money" + "," + "i_account" + "  FROM " + "rec_table" + " WHERE " + "i_type" + "=? and "
				+ "i_kind" + "=? and " + "i_date" + ">=? and " + "i_date" + " <=?";

		Cursor c2 = dbRead.rawQuery(Query, new String[] { Integer.toString(type), i_Kind, startDate, endDate });

		float t1 = 0f;
		float t2 = 0f;
		float sum = 0f;

		if (c2.moveToFirst()) {
			do {
				float currencyRate = AppUtils.parseFloatOrZero(AppUtils.lookupString(accountIds, accountRates, c2.getInt(2)));

				if (currencyRate == 0) {
					currencyRate = 1;
				}

				// Records are split into t1 for type 1 and t2 for type 2. Because the query
				// already filters on type, only the bucket that matches it collects amounts.
				// Example: with type 2, a record of 80 at rate 1 adds 80 to t2, and t1 stays 0.
				if (c2.getInt(0) == 1) {
					t1 += c2.getFloat(1) * currencyRate;
				}

				if (c2.getInt(0) == 2) {
					t2 += c2.getFloat(1) * currencyRate;
				}

			} while (c2.moveToNext());

		}
		c2.close();
		dbRead.close();

		// The bucket for the current type is returned as a formatted string, which the adapter and
		// refreshTotals parse back into a number.
		if (type == 1) {
			sum = t1;
		} else {
			sum = t2;
		}

		return AppUtils.formatNumber("", sum);
	}

	/**
	 * acc_queryTotal shows the summed budgets under pre_budget, and acc_queryTotal2 shows the
	 * summed totals under pre_total. Example: budgets "100", "0" and "250.5" give 350.5. The sums
	 * are rebuilt from the lists on each call, so every in-place edit calls this afterwards.
	 */
	public void refreshTotals() {
		float total1 = 0;
		float total2 = 0;

		TextView t1 = (TextView) findViewById(R.id.acc_queryTotal);
		TextView t2 = (TextView) findViewById(R.id.acc_queryTotal2);

		for (int i = 0; i < totals.size(); i++) {
			total1 += AppUtils.parseFloatOrZero(totals.get(i));
		}

		for (int i = 0; i < budgets.size(); i++) {
			total2 += AppUtils.parseFloatOrZero(budgets.get(i));
		}

		t1.setText(getResources().getString(R.string.pre_budget) + AppUtils.currencyName + " " + AppUtils.formatNumber("", total2));
		t2.setText(getResources().getString(R.string.pre_total) + AppUtils.currencyName + " " + AppUtils.formatNumber("", total1));
	}

}
