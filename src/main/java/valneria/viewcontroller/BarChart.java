/*
 * Shows money totals as a bar chart above a matching list, with either twelve bars labelled by
 * short month names (kind "-1") or one bar per day between the start and end dates in the
 * launching intent's extras. onCreate reads the extras, loads account rate multipliers, then calls
 * computeTotal once per bar with the mode as the record type and fills parallel lists that feed
 * both the chart and BarChartAdapter. Changing the period or mode never redraws in place:
 * navClickListener and setMode finish this activity and start a fresh BarChart with new extras.
 * onActivityResult reruns onCreate when a child screen returns RESULT_OK, and the back key returns
 * RESULT_OK, so a parent BarChart that launched this one rebuilds too.
 */
package valneria.viewcontroller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lib.valneria.AppUtils;
import com.lib.cwmoneyex.R;

import valneria.common.AnalyticsTracker;
import valneria.lib.DateUtils;
import valneria.lib.ThemeHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.nairteashop.SegmentedControlButton;

public class BarChart extends Activity {
	public valneria.backup.DbHelper dbHelper;
	public Cursor accountCursor;
	
	public BarChartAdapter adapter;
	private ListView listView;
	private TextView titleView;
	private Button lastButton;
	private Button nextButton;
	/**
	 * kindIds, kindNames, amounts, colors and percents are parallel lists indexed by list row and
	 * bar. onCreate clears and refills them, and the adapter reads them by position, so they must
	 * keep the same length.
	 */
	private List<Integer> kindIds = new ArrayList<Integer>();
	private List<String> kindNames = new ArrayList<String>();
	private List<Float> amounts = new ArrayList<Float>();
	private List<Integer> colors = new ArrayList<Integer>();
	private List<String> keyList = new ArrayList<String>();
	/**
	 * startDates and endDates are filled only in the twelve-bar view, one pair per row. The
	 * per-day view leaves them empty, so only the twelve-bar tap path reads them.
	 */
	private List<String> startDates = new ArrayList<String>();
	private List<String> endDates = new ArrayList<String>();
	private List<Float> percents = new ArrayList<Float>();
	/**
	 * Row last tapped; the dialog callbacks read it later, after the tap handler has returned.
	 */
	private Integer selectedIndex = -1;
	private String kind, kindText, kindPic;
	private String startDate, endDate;
	private Intent intent;
	private Bundle extras;
	/**
	 * The extras this instance was launched with, handed back to onCreate when a child screen
	 * returns RESULT_OK.
	 */
	private Bundle savedExtras;
	/**
	 * Its decimal string is passed to computeTotal as the kind, so 1 gives expense totals, 2
	 * income totals and 3 income minus expenses.
	 */
	private int mode;
	/**
	 * Offset handed to DateUtils for the displayed range; the last and next buttons move it by one
	 * and pass it to the relaunched chart as "add".
	 */
	private int addOffset;
	private List<Integer> accountIds = new ArrayList<Integer>();
	private List<String> accountNames = new ArrayList<String>();
	/**
	 * accountIds, accountNames and accountRates share indexes, one entry per acc_table row;
	 * computeTotal finds a rate by matching a record's account id against accountIds.
	 */
	private List<String> accountRates = new ArrayList<String>();

	/**
	 * Sum of every bar's amount and the denominator for percents; reset before each rebuild.
	 */
	private float totalSum = 0;
	private String label = "";
	/**
	 * One float array per chart series; onCreate adds exactly one.
	 */
	private List<float[]> series = new ArrayList<float[]>();
	
	/**
	 * Thirty row colours. The twelve-bar view takes entries 0 to 11 by bar index, and the per-day
	 * view uses entry 0 for every row.
	 */
	int[] barColors = new int[] { Color.rgb(255, 102, 102), Color.rgb(51, 102, 153), Color.rgb(153, 204, 102), Color.rgb(102, 204, 51), Color.rgb(255, 204, 153),
			Color.rgb(102, 204, 204), Color.rgb(204, 153, 153), Color.rgb(255, 102, 51), Color.rgb(102, 255, 0), Color.rgb(255, 204, 204), Color.rgb(102, 102, 204),
			Color.rgb(255, 204, 0), Color.rgb(255, 153, 51), Color.rgb(255, 153, 102), Color.rgb(255, 153, 204), Color.rgb(255, 102, 102), Color.rgb(255, 204, 153),
			Color.rgb(51, 102, 153), Color.rgb(51, 204, 0), Color.rgb(255, 153, 153), Color.rgb(102, 153, 0), Color.rgb(255, 102, 51), Color.rgb(102, 255, 0),
			Color.rgb(102, 204, 204), Color.rgb(255, 204, 204), Color.rgb(102, 102, 204), Color.rgb(255, 204, 0), Color.rgb(255, 153, 51), Color.rgb(255, 153, 102),
			Color.rgb(255, 153, 204) };
	/**
	 * Absolute day difference between start and end; the per-day loop draws dayCount + 1 bars.
	 */
	private long dayCount = 0;
	
	/**
	 * Handles the last and next buttons by moving addOffset, then replaces this activity with a
	 * new BarChart carrying kind, kind text, mode and the new offset. The new instance computes
	 * its own data in onCreate.
	 */
	private View.OnClickListener navClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if(AppUtils.vibrateEnabled){
				Vibrator myVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
				myVibrator.vibrate(AppUtils.vibrateDuration);
			}
			
			if (v == lastButton) {
				addOffset--;
			}

			if (v == nextButton) {
				addOffset++;
			}
			
			if (v == titleView) {
				if(mode == 1)
					mode = 2;
				else
					mode = 1;
			}
			
			// The result goes on the intent this instance was started with, before finishing. A
			// parent chart's onActivityResult reacts only to RESULT_OK, so RESULT_CANCELED does
			// not make it rebuild.
			setResult(RESULT_CANCELED, intent);
			BarChart.this.finish();
			Intent intent = new Intent();
			intent.setClass(BarChart.this, BarChart.class);
			Bundle extras = new Bundle();
			extras.putString("kind", kind);
			extras.putString("kindtxt", kindText);
			extras.putInt("mode", mode);
			// Selectors 2 and 3 ask DateUtils for the start and end of the range at the new
			// offset, the same calls setMode makes.
			extras.putString("startDate", DateUtils.getPeriodRangeForMonthOffset(BarChart.this, 2, addOffset));
			extras.putString("endDate", DateUtils.getPeriodRangeForMonthOffset(BarChart.this, 3, addOffset));
			extras.putInt("add", addOffset);
			intent.putExtras(extras);
			startActivityForResult(intent, 1004);
			
			// VERSION.SDK is the API level as a string. overridePendingTransition needs level 5
			// (ECLAIR) or newer, so older devices keep the default animation.
			int currentVersion = Integer.valueOf(android.os.Build.VERSION.SDK);
			
			// The last button slides the new screen in from the left and every other view from the
			// right, so the motion follows the direction of travel.
			if(v == lastButton){
				if (currentVersion >= Build.VERSION_CODES.ECLAIR) {
					overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
				}
			}else{
				if (currentVersion >= Build.VERSION_CODES.ECLAIR) {
					overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				}
			}
		}
	};

	/**
	 * In the twelve-bar view a tap opens a per-day BarChart for that row's range. In the per-day
	 * view it opens RecView for that single date.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			if(AppUtils.vibrateEnabled){
				Vibrator myVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
				myVibrator.vibrate(AppUtils.vibrateDuration);
			}
			selectedIndex = position;
			
			if(kind.equalsIgnoreCase("-1")){
				// When the package name matches either listed name, a dialog is shown first. Its
				// Skip button starts the same per-day chart as the direct branch, so both paths
				// must stay in step.
				if (!getPackageName().toString().equalsIgnoreCase("com.sst.valneria") && !getPackageName().toString().equalsIgnoreCase("com.lib.valneria")) {
					Intent intent = new Intent();
					intent.setClass(BarChart.this, BarChart.class);
					Bundle extras = new Bundle();
					extras.putInt("type", 1);
					// kindIds holds the row index here (0 to 11), so the new chart's kind is never
					// "-1" and it takes the per-day branch of onCreate.
					extras.putString("kind", Integer.toString(kindIds.get(selectedIndex)));
					extras.putInt("mode", mode);
					extras.putString("kindtxt", kindNames.get(selectedIndex));
					extras.putString("startDate", startDates.get(selectedIndex));
					extras.putString("endDate", endDates.get(selectedIndex));
					// The per-day chart gets an offset derived from the tapped row's start date
					// rather than this chart's addOffset, so its own last and next buttons step
					// from the tapped period.
					extras.putInt("add", monthOffset(selectedIndex));
					extras.putInt("wedget", 1);
					intent.putExtras(extras);
					startActivityForResult(intent, 1004);
				} else {
					new AlertDialog.Builder(BarChart.this).setTitle(getResources().getString(R.string.buyex_title)).setMessage(getResources().getString(R.string.buyex_msg2))
							.setPositiveButton("Market",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int i) {
											Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.lib.cwmoneyex"));
											startActivity(marketIntent);
										}
									}).setNegativeButton("Skip", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int i) {
							Intent intent = new Intent();
							intent.setClass(BarChart.this, BarChart.class);
							Bundle extras = new Bundle();
							extras.putInt("type", 1);
							extras.putString("kind", Integer.toString(kindIds.get(selectedIndex)));
							extras.putInt("mode", mode);
							extras.putString("kindtxt", kindNames.get(selectedIndex));
							extras.putString("startDate", startDates.get(selectedIndex));
							extras.putString("endDate", endDates.get(selectedIndex));
							extras.putInt("add", monthOffset(selectedIndex));
							extras.putInt("wedget", 1);
							intent.putExtras(extras);
							startActivityForResult(intent, 1004);
						}
					}).create().show();
				}
			}else{
				selectedIndex = position;
				Intent intent = new Intent();
				intent.setClass(BarChart.this, RecView.class);
				Bundle extras = new Bundle();
				extras.putInt("type", 1);
				// In the per-day view kindNames holds the row's date string, so start and end are
				// the same day.
				extras.putString("startDate", kindNames.get(selectedIndex));
				extras.putString("endDate", kindNames.get(selectedIndex));
				extras.putInt("wedget", 1);
				intent.putExtras(extras);
				startActivityForResult(intent, 2001);
			}
		}
	};

	/**
	 * The day view reads "add" as months from the current period, so a tapped month passes the
	 * months from the current period's start to its own start.
	 */
	private int monthOffset(int position) {
		// Both dates are split on "/" with the year at index 0 and the month at index 1. For a
		// tapped start in year Y+1, month 02 and a current period in year Y, month 11, the result
		// is 1*12 + 2 - 11 = 3.
		String[] tapped = startDates.get(position).split("/");
		String[] current = DateUtils.getPeriodRange(this, 2).split("/");
		return (Integer.parseInt(tapped[0]) - Integer.parseInt(current[0])) * 12
				+ Integer.parseInt(tapped[1]) - Integer.parseInt(current[1]);
	}

	/**
	 * Offers a three-item choice and opens the matching entry screen with this chart's start date
	 * as "exdate". Item 0 opens OutView with kind "1001", item 1 opens InView with kind "1002",
	 * and item 2 opens TransView without a kind.
	 */
	private View.OnClickListener addClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if(AppUtils.vibrateEnabled){
				Vibrator myVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
				myVibrator.vibrate(AppUtils.vibrateDuration);
			}
			ArrayList<String> nameList = new ArrayList<String>();
			nameList.add(getResources().getString(R.string.main_menua));
			nameList.add(getResources().getString(R.string.main_menub));
			nameList.add(getResources().getString(R.string.main_menuc));

			CharSequence[] items = nameList.toArray(new String[nameList.size()]);

			final AlertDialog.Builder builder = new AlertDialog.Builder(BarChart.this);
			builder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int item) {
					dialog.cancel();
					if (item == 0) {
						Intent intent = new Intent();
						intent.setClass(BarChart.this, OutView.class);
						Calendar calendar = Calendar.getInstance();
						// startDate must have numeric year, month and day parts separated by "/",
						// otherwise parseInt or the array access throws before any screen opens.
						String[] oD = startDate.split("/");
						calendar.set(Integer.parseInt(oD[0]), Integer.parseInt(oD[1]), Integer.parseInt(oD[2]));
						Bundle extras = new Bundle();
						extras.putString("kind", "1001");
						extras.putString("exdate", oD[0] + "/" + oD[1] + "/" + oD[2]);
						intent.putExtras(extras);
						startActivityForResult(intent, 1001);
					}
					if (item == 1) {
						Intent intent = new Intent();
						intent.setClass(BarChart.this, InView.class);
						Calendar calendar = Calendar.getInstance();
						String[] oD = startDate.split("/");
						calendar.set(Integer.parseInt(oD[0]), Integer.parseInt(oD[1]), Integer.parseInt(oD[2]));
						Bundle extras = new Bundle();
						extras.putString("kind", "1002");
						extras.putString("exdate", oD[0] + "/" + oD[1] + "/" + oD[2]);
						intent.putExtras(extras);
						startActivityForResult(intent, 1002);
					}
					if (item == 2) {
						Intent intent = new Intent();
						intent.setClass(BarChart.this, TransView.class);
						Calendar calendar = Calendar.getInstance();
						String[] oD = startDate.split("/");
						calendar.set(Integer.parseInt(oD[0]), Integer.parseInt(oD[1]), Integer.parseInt(oD[2]));
						Bundle extras = new Bundle();
						extras.putString("exdate", oD[0] + "/" + oD[1] + "/" + oD[2]);
						intent.putExtras(extras);
						startActivityForResult(intent, 3001);
					}
					if (item == 3) {
						Intent intent = new Intent();
						intent.setClass(BarChart.this, RecView.class);
						Calendar calendar = Calendar.getInstance();
						calendar.get(Calendar.DAY_OF_MONTH);
						String[] oD1 = startDate.split("/");
						String[] oD2 = endDate.split("/");
						calendar.set(Integer.parseInt(oD1[0]), Integer.parseInt(oD1[1]), Integer.parseInt(oD1[2]));
						Bundle extras = new Bundle();
						extras.putInt("type", 1);
						extras.putString("startDate", oD1[0] + "/" + oD1[1] + "/" + oD1[2]);
						extras.putString("endDate", oD2[0] + "/" + oD2[1] + "/" + oD2[2]);
						extras.putInt("wedget", 1);
						intent.putExtras(extras);
						startActivityForResult(intent, 2001);
					}
				}
			});
			builder.setTitle(getResources().getString(R.string.main_menu3_title));
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			builder.create().show();
		}
	};

	// kind "1": expenses, "2": income, otherwise income minus expenses
	private float computeTotal(String kind, String start, String end) {
		
		Cursor cursor;
		SQLiteDatabase db = dbHelper.getDatabase();
		// Kind "3" reads every record type in the range. Any other kind filters i_type to that
		// value, so for kind "1" or "2" only one of the two sums can grow.
		if (kind.equalsIgnoreCase("3"))
			cursor = db.rawQuery("select  " + "i_type" + "," + "i_money" + "," + "i_account" + "," + "i_rev1" + "  FROM " + "rec_table" + " WHERE " + "i_date" + ">=? and " + "i_date" + " <=?", new String[] { start, end });
		else 
			cursor = db.rawQuery("select  " + "i_type" + "," + "i_money" + "," + "i_account" + "," + "i_rev1" + "  FROM " + "rec_table" + " WHERE " + "i_type" + "=? and " + "i_date" + ">=? and " + "i_date" + " <=?", new String[] { kind, start, end });

		// The date bounds are inclusive, so a call with equal start and end totals a single date,
		// which is how the per-day bars are built.
		float inamount = 0;
		float outamount = 0;
		if (cursor.moveToFirst()) {
			do {
				int trans = cursor.getInt(3);
				// When AppUtils.hideTransfers is set, rows whose fourth column equals 1 are left out
				// of both totals.
				if(AppUtils.hideTransfers){
					if(trans != 1){
						// account multiplier, defaulting to 1
						float ratio =  AppUtils.parseFloatOrZero(AppUtils.lookupString(accountIds, accountRates, cursor.getInt(2)));
						if(ratio == 0)
							ratio = 1;
						// Example: an expense row of 100 on an account whose rate parses to 0 adds
						// 100 because the rate is forced to 1. An income row of 250 on an account
						// with rate 2 adds 500, so kind "3" returns 500 - 100 = 400. Rows of any
						// other type reach neither sum.
						if (cursor.getInt(0) == 1)
							outamount += cursor.getFloat(1) * ratio;
						if (cursor.getInt(0) == 2)
							inamount += cursor.getFloat(1) * ratio;
					}
				}else{
					float ratio =  AppUtils.parseFloatOrZero(AppUtils.lookupString(accountIds, accountRates, cursor.getInt(2)));
					if(ratio == 0)
						ratio = 1;
					// Same accumulation as the branch above, applied to every row whatever its
					// fourth column holds.
					if (cursor.getInt(0) == 1)
						outamount += cursor.getFloat(1) * ratio;
					if (cursor.getInt(0) == 2)
						inamount += cursor.getFloat(1) * ratio;
				}
			} while (cursor.moveToNext());
		}

		// The database is closed on every call, and onCreate calls this once per bar, so each bar
		// fetches its database through dbHelper.getDatabase() again.
		cursor.close();
		db.close();

		if (kind.equalsIgnoreCase("1"))
			return outamount;
		else if (kind.equalsIgnoreCase("2"))
			return inamount;
		else
			return inamount - outamount;
	}
	
	/**
	 * Applies ThemeHelper resources to the header, background, buttons and title. It looks views
	 * up by id, so setContentView must already have run.
	 */
	private void applyTheme() {
		ThemeHelper th = new ThemeHelper(this);
		((RelativeLayout)findViewById(R.id.listHeader)).setBackgroundResource(th.getResId(ThemeHelper.ThemeKey.HeaderBG));
		((LinearLayout)findViewById(R.id.bg_barchart)).setBackgroundResource(th.getResId(ThemeHelper.ThemeKey.BG));
		((TextView)findViewById(R.id.mBtnCancel)).setTextColor(getResources().getColorStateList(th.getResId(ThemeHelper.ThemeKey.BtnBackColor)));
		((TextView)findViewById(R.id.mBtnAdd)).setTextColor(getResources().getColorStateList(th.getResId(ThemeHelper.ThemeKey.BtnBackColor)));
		((TextView)findViewById(R.id.barchart_title)).setTextColor(getResources().getColor(th.getResId(ThemeHelper.ThemeKey.TextColor)));
		
		// Theme indexes 0 to 2 get a white list background and all others a transparent one.
		// onCreate picks black or white chart labels with the same split.
		switch(th.getThemeIndex())
		{
		case 0:
		case 1:
		case 2:
			((LinearLayout)findViewById(R.id.list)).setBackgroundColor(Color.WHITE);
			break;
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		default:
			((LinearLayout)findViewById(R.id.list)).setBackgroundColor(Color.TRANSPARENT);
			break;
		}
	}
	
	/**
	 * Builds one series per title from the array at the same index in series, so series needs at
	 * least as many arrays as there are titles. Each array's values become consecutive bars in
	 * order.
	 */
	protected XYMultipleSeriesDataset buildDataset(String[] titles, List<float[]> series) {
		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
		int length = titles.length;
		for (int i = 0; i < length; i++) {
			org.achartengine.model.CategorySeries seriesN = new org.achartengine.model.CategorySeries(titles[i]);
			float[] value = series.get(i);
			int count = value.length;
			for (int k = 0; k < count; k++) {
				seriesN.add(value[k]);
			}
			dataset.addSeries(seriesN.toXYSeries());
		}
		return dataset;
	}
	
	/**
	 * One renderer per colour, matched to the dataset's series by position; onCreate passes a
	 * single colour for its single series.
	 */
	protected org.achartengine.renderer.XYMultipleSeriesRenderer buildRenderer(int[] colors) {
		org.achartengine.renderer.XYMultipleSeriesRenderer renderer = new org.achartengine.renderer.XYMultipleSeriesRenderer();
		int length = colors.length;
		for (int i = 0; i < length; i++) {
			org.achartengine.renderer.SimpleSeriesRenderer r = new org.achartengine.renderer.SimpleSeriesRenderer();
			r.setColor(colors[i]);
			renderer.addSeriesRenderer(r);
		}
		return renderer;
	}
	
	/**
	 * Relaunches the chart with mode m while keeping kind, kind text and addOffset, so only the
	 * totals being summed change. The new screen always slides in from the right.
	 */
	private void setMode(int m)
		{
			if(AppUtils.vibrateEnabled){
				Vibrator myVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
				myVibrator.vibrate(AppUtils.vibrateDuration);
			}
			mode = m;
			setResult(RESULT_CANCELED, intent);
			finish();
			Intent intent = new Intent();
			intent.setClass(this, BarChart.class);
			Bundle extras = new Bundle();
			extras.putString("kind", kind);
			extras.putString("kindtxt", kindText);
			extras.putInt("mode", m);
			extras.putString("startDate", DateUtils.getPeriodRangeForMonthOffset(this, 2, addOffset));
			extras.putString("endDate", DateUtils.getPeriodRangeForMonthOffset(this, 3, addOffset));
			extras.putInt("add", addOffset);
			intent.putExtras(extras);
			startActivityForResult(intent, 1004);
			int currentVersion = Integer.valueOf(android.os.Build.VERSION.SDK);
		    if (currentVersion >= Build.VERSION_CODES.ECLAIR)
		    	overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);  
		}
	
	/**
	 * Rebuilds the whole screen by rerunning onCreate with the launch extras when a RecView
	 * request (2001) or a child chart request (1004) returns RESULT_OK.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 2001 && resultCode == RESULT_OK) {
			onCreate(savedExtras);
		}
		if (requestCode == 1004 && resultCode == RESULT_OK) {
			onCreate(savedExtras);
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try 
			{
				// requestWindowFeature must run before setContentView. Any exception it throws is
				// printed and ignored, so the layout still loads.
				requestWindowFeature(Window.FEATURE_NO_TITLE);
			} catch (Exception e) 
				{
					e.printStackTrace();
				}
		
		AppUtils.setLanguage(this, AppUtils.language);
		
		setContentView(R.layout.barchart);
		AnalyticsTracker.trackScreen(this, "/BarChart");
		LinearLayout chartC = (LinearLayout) findViewById(R.id.barchart_area);
		TextView barTitle = (TextView)findViewById(R.id.barchart_title);
		
		// Cleared because onCreate can run again on this same instance from onActivityResult;
		// without this, rows would pile up across rebuilds.
		kindIds.clear();
		kindNames.clear();
		amounts.clear();
		colors.clear();
		keyList.clear();
		percents.clear();
		startDates.clear();
		endDates.clear();
		series.clear();
		
		org.achartengine.model.CategorySeries chartSeries = new org.achartengine.model.CategorySeries(null);
		intent = getIntent();
		extras = getIntent().getExtras();
		// The extras must contain "kind", because it is dereferenced further down without a null
		// check.
		kind = extras.getString("kind");
		kindPic = extras.getString("kindpic");
		kindText = extras.getString("kindtxt");
		// Bundle.getInt yields 0 when "mode" or "add" is absent.
		mode = extras.getInt("mode");
		startDate = extras.getString("startDate");
		endDate = extras.getString("endDate");
		addOffset = extras.getInt("add");
		String mod = Integer.toString(mode);
		savedExtras = extras;

		dbHelper = new valneria.backup.DbHelper(this);
		
		accountNames.clear();
		accountIds.clear();
		accountRates.clear();
		
		// Columns 0, 1 and 2 of acc_table are read as id, name and rate. This must happen before
		// any computeTotal call, which looks rates up in these lists.
		accountCursor = dbHelper.queryTable("acc_table");
		if (accountCursor.moveToFirst()) {
			do {
				accountNames.add(accountCursor.getString(1));
				accountIds.add(accountCursor.getInt(0));
				accountRates.add(accountCursor.getString(2));
			} while (accountCursor.moveToNext());
		}
		accountCursor.close();

		totalSum = 0;
		
		// monlist_short must hold at least twelve comma-separated names, one per bar in the
		// twelve-bar view.
		String[] mls = this.getString(R.string.monlist_short).split(",");
		org.achartengine.renderer.XYMultipleSeriesRenderer renderer;
		
		// Modes 1 and 2 each get their own bar colour, and every other mode gets a third.
		if(mode == 1){
			renderer = buildRenderer(new int[] { Color.rgb(218, 153, 202)});
		}else if(mode == 2){
			renderer = buildRenderer(new int[] { Color.rgb(153, 153, 202)});
		}else{
			renderer = buildRenderer(new int[] { Color.rgb(56, 160, 0)});
		}
		
		if (kind.equalsIgnoreCase("-1")) {
			setTitle(getResources().getString(R.string.app_name));
			
			if(mode == 1){
				barTitle.setText(getResources().getString(R.string.bar_caption1));
			}else{
				barTitle.setText(getResources().getString(R.string.bar_caption1_in));
			}
			
			// Twelve bars, labelled at x = 1 to 12. For bar i, getPeriodRangeForYearOffset with
			// selectors 2 and 3 gives the range that is totalled and stored, and selector 1 gives
			// the row name.
			for (int i = 0; i < 12; i++) {
				renderer.addXTextLabel(i + 1, mls[i]);

				float totalAmount = 0;

				totalAmount = computeTotal(mod, DateUtils.getPeriodRangeForYearOffset(this, i, 2, addOffset), DateUtils.getPeriodRangeForYearOffset(this, i, 3, addOffset));

				kindIds.add(i);
				kindNames.add(DateUtils.getPeriodRangeForYearOffset(this, i, 1, addOffset));
				amounts.add(totalAmount);
				colors.add(barColors[i]);
				
				startDates.add(DateUtils.getPeriodRangeForYearOffset(this, i, 2, addOffset));
				endDates.add(DateUtils.getPeriodRangeForYearOffset(this, i, 3, addOffset));
				
				totalSum += totalAmount;
			}
		}else{
			setTitle(getResources().getString(R.string.app_name));
			
			if(mode == 1){
				barTitle.setText(getResources().getString(R.string.bar_caption2));
			}else{
				barTitle.setText(getResources().getString(R.string.bar_caption2_in));
			}
			
			// Dates are year/month/day strings. Calendar months count from 0, hence the - 1 here
			// and the + 1 when rows are formatted.
			Calendar s1 = Calendar.getInstance();
			Calendar e1 = Calendar.getInstance();
			
			String[] sD = startDate.split("/");
			s1.set(Integer.parseInt(sD[0]), Integer.parseInt(sD[1]) - 1, Integer.parseInt(sD[2]));
			
			String[] eD = endDate.split("/");
			e1.set(Integer.parseInt(eD[0]), Integer.parseInt(eD[1]) - 1, Integer.parseInt(eD[2]));
			
			dayCount = Math.abs(DateUtils.dayOffset(e1.getTimeInMillis(), s1.getTimeInMillis()));
			
			Integer year = Integer.parseInt(sD[0]);
			Integer month = Integer.parseInt(sD[1]);
			
			// The loop is inclusive, so a dayCount of 29 yields 30 bars, one for each day from
			// start to end.
			for (int i = 0; i <= dayCount; i++) {
				Integer day = s1.get(Calendar.DAY_OF_MONTH);
				year = s1.get(Calendar.YEAR);
				month = s1.get(Calendar.MONTH);
				day = s1.get(Calendar.DAY_OF_MONTH);
				
				StringBuilder dt = new StringBuilder();
				// Each row's name is this padded year/month/day string, which computeTotal gets as
				// both bounds and a tap later passes to RecView; the x label shows only the padded
				// day.
				dt.append(year).append("/").append(AppUtils.padTwoDigits(month + 1)).append("/").append(AppUtils.padTwoDigits(day));
				
				renderer.addXTextLabel(i+1, AppUtils.padTwoDigits(day));
				float totalAmount = 0;

				totalAmount = computeTotal(mod, dt.toString(), dt.toString());

				kindIds.add(i);
				kindNames.add(dt.toString());
				amounts.add(totalAmount);
				colors.add(barColors[0]);
				totalSum += totalAmount;
				
				// Advancing DAY_OF_YEAR by one relies on Calendar's default leniency to roll into
				// the next month or year.
				s1.set(Calendar.DAY_OF_YEAR, s1.get(Calendar.DAY_OF_YEAR) + 1);
			}
		}

		// Each row's share of the grand total: amounts 30 and 70 read 30% and 70%. When the total
		// is 0 or negative every row gets 0, which also avoids dividing by zero.
		for (int i = 0; i < kindIds.size(); i++) {
			if (totalSum > 0)
				percents.add((amounts.get(i) / totalSum) * 100);
			else
				percents.add((float) 0);

			chartSeries.add(kindNames.get(i) + "(" + AppUtils.formatNumber("0", percents.get(i)) + "%)", amounts.get(i));
		}

		// The adapter reads the parallel lists directly, so it is created after they are filled.
		adapter = new BarChartAdapter(this);
		listView = (ListView) findViewById(R.id.barchartlist);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(itemClickListener);
		
		titleView = (TextView) findViewById(R.id.barchart_title);
		lastButton = (Button) findViewById(R.id.barchart_last);
		nextButton = (Button) findViewById(R.id.barchart_next);

		lastButton.setOnClickListener(navClickListener);
		nextButton.setOnClickListener(navClickListener);
		
		// The header caption has separate texts for mode 1, mode 2 and any other mode, with
		// different sets for the twelve-bar and per-day views.
		if(kind.equalsIgnoreCase("-1")){
			if(mode == 1){
				titleView.setText(getResources().getString(R.string.bar_caption1));
			}else{
				if(mode == 2){
					titleView.setText(getResources().getString(R.string.bar_caption1_in));
				}else{
					titleView.setText(getResources().getString(R.string.bar_caption1_last));
				}
			}
		}else{
			if(mode == 1){
				titleView.setText(getResources().getString(R.string.bar_caption2));
			}else{
				if(mode == 2){
					titleView.setText(getResources().getString(R.string.bar_caption2_in));
				}else{
					titleView.setText(getResources().getString(R.string.bar_caption2_last));
				}
			}
		}
		
		// With English text the three segment buttons are shrunk to text size 11.
		if(AppUtils.language.equalsIgnoreCase("en")){
			SegmentedControlButton opt1 = (SegmentedControlButton) findViewById(R.id.opt_1);
			opt1.setTextSize(11);
			SegmentedControlButton opt2 = (SegmentedControlButton) findViewById(R.id.opt_2);
			opt2.setTextSize(11);
			SegmentedControlButton opt3 = (SegmentedControlButton) findViewById(R.id.opt_3);
			opt3.setTextSize(11);
		}
	
		renderer.setOrientation(org.achartengine.renderer.XYMultipleSeriesRenderer.Orientation.HORIZONTAL);
		// If the display width query throws, 320 is used. Integer division happens before the
		// conversion to float. At 480 px the values are width/60 = 8, width/100 = 4, width/10 = 48,
		// width/40 = 12 and width/30 = 16. At 320 px, width/100 gives 3, not 3.2.
		int width = 320;
		try {
			WindowManager wm = getWindowManager();	
			Display d = wm.getDefaultDisplay();
			width = d.getWidth();
		}catch(Exception ex){			
		}
		renderer.setZoomEnabled(true, false);
		// setXLabels(0) turns off the numeric x labels, so only the text labels added per bar
		// show.
		renderer.setXLabels(0);
		renderer.setYLabels(width / 60);
		renderer.setXAxisMin(0.0);
		renderer.setYAxisMin(0.0);
		renderer.setXLabelsAlign(Paint.Align.LEFT);
		renderer.setXLabelsPadding(width / 100);
		renderer.setLegendHeight(width / 10);
		renderer.setPanEnabled(true, false);
		renderer.setZoomEnabled(false, false);
		// The visible x range starts at 0 to 10, so about ten bars show at once; horizontal-only
		// panning from setPanEnabled(true, false) reaches the rest.
		renderer.setXAxisMax(10.0);
		renderer.setLabelsTextSize(width / 40);
		renderer.setAxisTitleTextSize(width / 30);
		// 0x00FFFFFF has alpha 0, so grid, axes, margins and chart background are fully
		// transparent and the themed layout background shows through.
		renderer.setGridColor(0x00FFFFFF);
		renderer.setAxesColor(0x00FFFFFF);
		renderer.setMarginsColor(0x00FFFFFF);
		renderer.setBarSpacing(0.5);
		renderer.setApplyBackgroundColor(true);
		renderer.setBackgroundColor(0x00FFFFFF);
		
		ThemeHelper th = new ThemeHelper(this);
		switch(th.getThemeIndex())
		{
		case 0:
		case 1:
		case 2:
			renderer.setXLabelsColor(Color.BLACK);
			renderer.setYLabelsColor(0, Color.BLACK);
			break;
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		default:
			renderer.setXLabelsColor(Color.WHITE);
			renderer.setYLabelsColor(0, Color.WHITE);
			break;
		}
		
		// One series with one title, matching the single colour given to buildRenderer.
		String[] labels = new String[] { "Expense"};

		float[] values = new float[amounts.size()];
		for(int x=0; x<amounts.size(); x++){
			// Each bar value is the amount formatted by AppUtils.formatNumber with the "0;-0"
			// pattern and parsed back, so the chart plots that formatted figure while the list
			// shows the unrounded amount.
			values[x] = AppUtils.parseFloatOrZero(AppUtils.formatNumber("0;-0", amounts.get(x)));
		}
		series.add(values);
			
		View chartView = org.achartengine.ChartFactory.getBarChartView(this, buildDataset(labels, series), renderer, org.achartengine.chart.BarChart.Type.DEFAULT);
		chartC.addView(chartView);
		
		RadioGroup RadioGroup01 = (RadioGroup) findViewById(R.id.segmented_control);
		// The mode != n guards keep the check() call below, which selects the current mode's
		// button, from relaunching the chart.
		RadioGroup01.setOnCheckedChangeListener( new RadioGroup.OnCheckedChangeListener(){
			public void onCheckedChanged(RadioGroup buttonGroup, int buttonId) {
	                switch(buttonId){
	                case R.id.opt_1:
	                	if(mode != 1)
	                		setMode(1);
	                	break;
	                case R.id.opt_2:
	                	if(mode != 2)
	                		setMode(2);
	                	break;
	                case R.id.opt_3:
	                	if(mode != 3)
	                		setMode(3);
	                	break;
	                }
			}
		});
		
		// The segment labels differ between the twelve-bar and per-day views.
		if(kind.equalsIgnoreCase("-1")){
			((SegmentedControlButton) findViewById(R.id.opt_1)).setText(getString(R.string.bar_switch1));
			((SegmentedControlButton) findViewById(R.id.opt_2)).setText(getString(R.string.bar_switch2));
			((SegmentedControlButton) findViewById(R.id.opt_3)).setText(getString(R.string.bar_switch3));
		}else{
			((SegmentedControlButton) findViewById(R.id.opt_1)).setText(getString(R.string.bar_day_switch1));
			((SegmentedControlButton) findViewById(R.id.opt_2)).setText(getString(R.string.bar_day_switch2));
			((SegmentedControlButton) findViewById(R.id.opt_3)).setText(getString(R.string.bar_day_switch3));	
		}
		
		// Mode 3 and any other value select the third segment.
		if(mode == 1){
			RadioGroup01.check(R.id.opt_1);
         }else if(mode == 2){
        	 RadioGroup01.check(R.id.opt_2);
         }else{
        	 RadioGroup01.check(R.id.opt_3);
         }
		
		View cancel = findViewById(R.id.mBtnCancel);
		cancel.setOnClickListener(new View.OnClickListener() 
		{
		    @Override
		    public void onClick(View v) 
		    {
		    	if(AppUtils.vibrateEnabled){
					Vibrator myVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
					myVibrator.vibrate(AppUtils.vibrateDuration);
				}
		        // Cancel sets no result, so the caller receives RESULT_CANCELED and does not
		        // rebuild.
		        finish();
		    }
		});
		
		Button addTrans = (Button) findViewById(R.id.mBtnAdd);
		addTrans.setOnClickListener(addClickListener);
		
		applyTheme();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back returns RESULT_OK with the launching intent, which makes a parent BarChart waiting
		// on request 1004 rebuild itself through onActivityResult.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			setResult(RESULT_OK, intent);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Binds one row per entry in kindIds, reading the activity's parallel lists by position.
	 */
	public class BarChartAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		public BarChartAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return kindIds.size();
		}

		public Object getItem(int position) {
			return kindIds.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;

			// Rows are inflated once and then recycled; the ViewHolder stored as the view's tag
			// saves repeated findViewById calls.
			if (convertView == null) {

				convertView = inflater.inflate(R.layout.barchart_rowlayout, null);

				holder = new ViewHolder();
				holder.title = (TextView) convertView.findViewById(R.id.barchartTitle);
				holder.color = (TextView) convertView.findViewById(R.id.barchartColor);
				holder.amount = (TextView) convertView.findViewById(R.id.barchartOut);
				holder.progress = (ProgressBar) convertView.findViewById(R.id.barchartProgress);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			holder.color.setBackgroundColor(colors.get(position));
			holder.title.setText(kindNames.get(position).toString() + " (" + AppUtils.formatNumber("", percents.get(position)) + "%)");
			holder.amount.setText(getResources().getString(R.string.pie_total) + " " + AppUtils.currencyName + " " + AppUtils.formatNumber("", amounts.get(position)));
			// The progress bar fills to the rounded percent, so 33.4 becomes 33.
			holder.progress.setProgress(Math.round(percents.get(position)));
			return convertView;
		}

		private class ViewHolder {
			TextView title;
			TextView color;
			TextView amount;
			ProgressBar progress;
		}
	}
}
