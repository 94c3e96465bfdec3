/*
 * Shows how a date range's records split across kinds, as an achartengine pie chart and a matching
 * list, and lets the user drill into a kind, move to another period or switch mode. onCreate reads
 * the range, mode and kind filter from the launching intent and loads account rates from
 * acc_table. It then sums each kind's records through sumByKind or sumByKinds and fills parallel
 * lists that the chart series and ChartAdapter both read by index. Moving to another period,
 * swiping or changing mode never redraws in place: each finishes this activity and starts a new
 * PieChart with a rebuilt bundle. A child that returns RESULT_OK for request 2001 or 1004 makes
 * this screen rerun onCreate with the saved extras.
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
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lib.cwmoneyex.R;

import valneria.common.AnalyticsTracker;
import valneria.backup.DbHelper;
import valneria.lib.DateUtils;
import valneria.lib.ThemeHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.achartengine.GraphicalView;

public class PieChart extends Activity {
	private SharedPreferences preferences;
	private ListView mainList;
	public Cursor kindCursor;
	public Cursor accountCursor;
	public DbHelper dbHelper;
	public ChartAdapter adapter;

	private Intent parentIntent;
	private Bundle extras;

	/**
	 * Picks the record type and the kind tables: 0 sums i_type 1 records over kind_table and
	 * kinds_table, 1 sums i_type 2 records over in_kind_table and in_kinds_table.
	 */
	private int mode;
	/**
	 * "-1" selects the top-level view over all kinds. Any other value is a parent kind id as a
	 * string, and the screen then lists the kinds_table rows whose column 1 equals it. kindTxt and
	 * kindPic carry that parent's name and icon name.
	 */
	private String kind;
	private String kindTxt;
	private String kindPic;
	/**
	 * Both dates come from the intent and are compared as strings against i_date in SQL, so they
	 * must use the stored format. The add dialog also splits startDate on "/" and expects three
	 * numeric parts.
	 */
	private String startDate;
	private String endDate;
	/**
	 * kindIds through percentages are parallel lists: entry n of each describes the nth kept kind.
	 * The chart series, slice renderers and ChartAdapter all index them the same way.
	 */
	private List<Integer> kindIds = new ArrayList<Integer>();// kind id
	private List<String> kindNames = new ArrayList<String>();// kind name
	private List<Float> totals = new ArrayList<Float>();// kind sum
	private List<Integer> colors = new ArrayList<Integer>();// colors
	private List<String> kindIcons = new ArrayList<String>();// kind icon
	private List<Float> percentages = new ArrayList<Float>();// percentages
	/**
	 * Stays -1 until a list row is clicked, then holds the clicked position.
	 */
	private Integer selectedIndex = -1;
	/**
	 * Parallel lists from acc_table: column 0 id, 1 name, 2 tag. sumByKind looks up a record's
	 * account id in accountIds and reads the tag at the same index as a rate.
	 */
	private List<Integer> accountIds = new ArrayList<Integer>();// account id
	private List<String> accountNames = new ArrayList<String>();// account name
	private List<String> accountTags = new ArrayList<String>();// account tag

	/**
	 * Sum of every kept kind total, used as the divisor for the percentages.
	 */
	private float total = 0;
	private String placeholder = "";
	/**
	 * Period offset passed to DateUtils. Each previous or next click moves it by one, and the new
	 * activity receives it under "add".
	 */
	private int addOffset;
	private Button toggleButton;

	private GestureDetector gestureDetector;
	private View.OnTouchListener touchListener;
	private RadioGroup segmentedControl;
	private TextView captionView;
	private TextView totalView;
	private Bundle savedExtras;

	public enum PieMode {
		Year, Month
	};

	/**
	 * Decides whether navigation rebuilds the dates with getPeriodRangeForMonthOffset or
	 * getYearRange. It is carried forward under "piemode".
	 */
	private PieMode pieMode = PieMode.Month;
	GraphicalView chartView = null;

	/**
	 * Turns horizontal flings over the list into the same clicks as the next and previous buttons.
	 */
	public class SwipeGestureListener implements GestureDetector.OnGestureListener {
		public boolean onDown(MotionEvent e) {
			return false;
		}

		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}

		public void onLongPress(MotionEvent e) {
		}

		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return false;
		}

		public void onShowPress(MotionEvent e) {
		}

		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			boolean result = false;
			float diffY = e1.getY() - e2.getY();
			// Flings whose vertical travel exceeds 250 px are dropped, so a steep swipe never
			// changes the period.
			if (Math.abs(diffY) > 250) {
				// mostly vertical gestures are ignored
			} else {

				// Example: a swipe from x=400 to x=200 travels 200 > 150, and with a speed above
				// 200 it acts as nextMonthButton. The mirror swipe acts as lastMonthButton. A
				// shorter or slower swipe returns false and leaves the event unconsumed.
				if (e1.getX() - e2.getX() > 150 && Math.abs(velocityX) > 200) {
					navigationListener.onClick(nextMonthButton);
					result = true;

				} else if (e2.getX() - e1.getX() > 150 && Math.abs(velocityX) > 200) {
					navigationListener.onClick(lastMonthButton);
					result = true;
				}
			}
			return result;
		}
	}

	private Button lastMonthButton;
	private Button nextMonthButton;
	/**
	 * Shared by both period buttons, the swipe handler and toggleButton. It adjusts addOffset or
	 * flips mode, then replaces this screen. The current activity finishes with RESULT_CANCELED,
	 * so a parent PieChart waiting on 1004 does not rebuild, and a new PieChart starts with the
	 * new range.
	 */
	private View.OnClickListener navigationListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (com.lib.valneria.AppUtils.vibrateEnabled) {
				Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
				vibrator.vibrate(com.lib.valneria.AppUtils.vibrateDuration);
			}

			if (v == lastMonthButton) {
				addOffset--;
			}
			if (v == nextMonthButton) {
				addOffset++;
			}
			// A mode switch also resets kind to "-1", because the other mode reads different kind
			// tables.
			if (v == toggleButton) {
				if (mode == 1) {
					mode = 0;

				} else {
					mode = 1;
				}
				// for clear kind filter
				kind = "-1";
				kindTxt = "";
				kindPic = "";

			}

			setResult(RESULT_CANCELED, parentIntent);
			finish();
			Intent myIntent = new Intent();
			myIntent.setClass(PieChart.this, PieChart.class);
			final Bundle bundle = new Bundle();
			bundle.putSerializable("piemode", pieMode);
			bundle.putInt("mode", mode);
			bundle.putString("kind", kind);
			bundle.putString("kindtxt", kindTxt);
			bundle.putString("kindpic", kindPic);

			// Dates are recomputed from addOffset, not shifted from startDate, so the new range
			// depends only on pieMode and the offset.
			switch (pieMode) {
			case Month:
				bundle.putString("startDate",
						DateUtils.getPeriodRangeForMonthOffset(PieChart.this, 2, addOffset));
				bundle.putString("endDate",
						DateUtils.getPeriodRangeForMonthOffset(PieChart.this, 3, addOffset));
				break;
			case Year:
				bundle.putString("startDate", DateUtils.getYearRange(2, addOffset));
				bundle.putString("endDate", DateUtils.getYearRange(3, addOffset));

				break;
			}

			bundle.putInt("add", addOffset);

			myIntent.putExtras(bundle);
			PieChart.this.startActivityForResult(myIntent, 1004);
			// Build.VERSION.SDK is a string, so it is parsed to an int here. The transition
			// override only runs at ECLAIR or later: the previous button slides in from the left,
			// every other source from the right.
			int OSVersion=Integer.valueOf(Build.VERSION.SDK);
			if (v == lastMonthButton) {

				if(OSVersion >= Build.VERSION_CODES.ECLAIR){
					overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
				}
			} else {
				if(OSVersion >= Build.VERSION_CODES.ECLAIR){
					overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				}
			}

		}

	};

	/**
	 * Opens a single-choice dialog of three entries. Each opens OutView, InView or TransView with
	 * the range start as "exdate", under request codes 1001, 1002 and 3001. onActivityResult
	 * rebuilds only for 2001 and 1004, so returning from these screens leaves the chart as it was.
	 */
	private View.OnClickListener addClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (com.lib.valneria.AppUtils.vibrateEnabled) {
				Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
				vibrator.vibrate(com.lib.valneria.AppUtils.vibrateDuration);
			}

			final List<String> options = new ArrayList<String>();
			options.add(getResources().getString(R.string.main_menua));
			options.add(getResources().getString(R.string.main_menub));
			options.add(getResources().getString(R.string.main_menuc));

			final CharSequence[] itemlist = options.toArray(new String[options.size()]);
			final AlertDialog.Builder builder = new AlertDialog.Builder(PieChart.this);
			builder.setSingleChoiceItems(itemlist, 0, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int item) {
					dialog.cancel();
					if (item == 0) {
						Intent mIntent = new Intent();
						mIntent.setClass(PieChart.this, OutView.class);

						Calendar cal = Calendar.getInstance();
						// startDate must split on "/" into at least three numeric parts, or
						// parseInt throws. The parts are joined back unchanged as exdate.
						final String[] tmp2 = startDate.split("/");

						cal.set(Integer.parseInt(tmp2[0]), Integer.parseInt(tmp2[1]), Integer.parseInt(tmp2[2]));
						Bundle mBundle = new Bundle();

						mBundle.putString("kind", "1001");
						mBundle.putString("exdate", tmp2[0] + "/" + tmp2[1] + "/" + tmp2[2]);

						mIntent.putExtras(mBundle);
						PieChart.this.startActivityForResult(mIntent, 1001);

					}
					if (item == 1) {
						Intent mIntent = new Intent();
						mIntent.setClass(PieChart.this, InView.class);

						Calendar cal = Calendar.getInstance();
						final String[] tmp2 = startDate.split("/");

						cal.set(Integer.parseInt(tmp2[0]), Integer.parseInt(tmp2[1]), Integer.parseInt(tmp2[2]));
						Bundle mBundle = new Bundle();

						mBundle.putString("kind", "1002");
						mBundle.putString("exdate", tmp2[0] + "/" + tmp2[1] + "/" + tmp2[2]);

						mIntent.putExtras(mBundle);
						PieChart.this.startActivityForResult(mIntent, 1002);
					}
					if (item == 2) {
						Intent mIntent = new Intent();
						mIntent.setClass(PieChart.this, TransView.class);

						Calendar cal = Calendar.getInstance();
						final String[] tmp2 = startDate.split("/");

						cal.set(Integer.parseInt(tmp2[0]), Integer.parseInt(tmp2[1]), Integer.parseInt(tmp2[2]));
						Bundle mBundle = new Bundle();
						mBundle.putString("exdate", tmp2[0] + "/" + tmp2[1] + "/" + tmp2[2]);

						mIntent.putExtras(mBundle);
						PieChart.this.startActivityForResult(mIntent, 3001);
					}
					if (item == 3) {
						Intent mIntent = new Intent();
						mIntent.setClass(PieChart.this, RecView.class);

						final Calendar cal = Calendar.getInstance();
						cal.get(Calendar.DAY_OF_MONTH);
						final String[] tmp2 = startDate.split("/");
						final String[] tmp1 = endDate.split("/");
						cal.set(Integer.parseInt(tmp2[0]), Integer.parseInt(tmp2[1]), Integer.parseInt(tmp2[2]));

						Bundle mBundle = new Bundle();
						mBundle.putInt("type", 1);
						mBundle.putString("startDate", tmp2[0] + "/" + tmp2[1] + "/" + tmp2[2]);
						mBundle.putString("endDate", tmp1[0] + "/" + tmp1[1] + "/" + tmp1[2]);
						mBundle.putInt("wedget", 1);
						mIntent.putExtras(mBundle);
						PieChart.this.startActivityForResult(mIntent, 2001);

					}
				}
			});

			builder.setTitle(getResources().getString(R.string.main_menu3_title));
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});

			final AlertDialog alert = builder.create();
			alert.show();

		}
	};

	/**
	 * Binds one row per kept kind from the parallel lists at the same index. getCount follows
	 * kindIds, so every other list must be at least as long.
	 */
	public class ChartAdapter extends BaseAdapter {
		private class ViewHolder {
			TextView titleView;
			TextView colorView;
			TextView outView;
			ProgressBar progressBar;
			ImageView iconView;
		}

		private LayoutInflater inflater;

		public ChartAdapter(Context context) {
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

		/**
		 * Rows are inflated once and their child views cached in a ViewHolder tag, so recycled
		 * rows skip findViewById. The progress bar takes the rounded percentage, for example 24.6
		 * becomes setProgress(25).
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.chart_rowlayout, null);
				holder = new ViewHolder();
				holder.titleView = (TextView) convertView.findViewById(R.id.chartTitle);
				holder.colorView = (TextView) convertView.findViewById(R.id.chartColor);
				holder.outView = (TextView) convertView.findViewById(R.id.chartOut);
				holder.progressBar = (ProgressBar) convertView.findViewById(R.id.chartProgress);
				holder.iconView = (ImageView) convertView.findViewById(R.id.chartIcon);
				convertView.setTag(holder);

			} else {

				holder = (ViewHolder) convertView.getTag();

			}

			// The swatch color comes from colors at the same index as the chart slice, so the list
			// and the pie agree.
			holder.colorView.setBackgroundColor(colors.get(position));
			holder.titleView.setText(kindNames.get(position).toString() + " (" +
					com.lib.valneria.AppUtils.formatNumber("", percentages.get(position)) + "%)");
			holder.outView.setText(getResources().getString(R.string.pie_total) + " " + com.lib.valneria.AppUtils.currencyName +
					" "
					+ com.lib.valneria.AppUtils.formatNumber("", totals.get(position)));
			holder.progressBar.setProgress(Math.round(percentages.get(position)));

			// Both modes use the same icon name, but mode 0 resolves it with findExpenseDrawableId and
			// mode 1 with findIncomeDrawableId.
			if (mode == 0) {
				holder.iconView.setImageResource(com.lib.valneria.AppUtils.findExpenseDrawableId(PieChart.this,
						kindIcons.get(position).toString()));
			} else {
				holder.iconView.setImageResource(com.lib.valneria.AppUtils.findIncomeDrawableId(PieChart.this,
						kindIcons.get(position).toString()));
			}

			return convertView;
		}
	}

	/**
	 * In the top-level view a click drills down: it starts another PieChart for the clicked kind
	 * under 1004, keeping the range, mode and offset. In a filtered view the row is a subkind, so
	 * it opens RecView for that id under "kinds" with request 2001. Either child returning
	 * RESULT_OK reruns onCreate here.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (com.lib.valneria.AppUtils.vibrateEnabled) {
				Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
				vibrator.vibrate(com.lib.valneria.AppUtils.vibrateDuration);
			}

			selectedIndex = position;

			if (kind.equalsIgnoreCase("-1")) {
				Intent myIntent = new Intent();
				myIntent.setClass(PieChart.this, PieChart.class);
				Bundle bundle = new Bundle();
				bundle.putInt("type", 1);
				bundle.putSerializable("piemode", pieMode);
				bundle.putInt("mode", mode);
				bundle.putString("kind", Integer.toString(kindIds.get(selectedIndex)));

				bundle.putString("kindpic", kindIcons.get(selectedIndex));
				bundle.putString("kindtxt", kindNames.get(selectedIndex));

				bundle.putString("startDate", startDate);
				bundle.putString("endDate", endDate);
				bundle.putInt("add", addOffset);
				bundle.putInt("wedget", 1);
				myIntent.putExtras(bundle);
				PieChart.this.startActivityForResult(myIntent, 1004);
			} else {
				selectedIndex = position;
				Intent myIntent = new Intent();
				myIntent.setClass(PieChart.this, RecView.class);
				Bundle bundle = new Bundle();
				// The type sent to RecView mirrors the i_type that sumByKinds counted: 2 for mode
				// 1, 1 otherwise.
				if (mode == 1) {
					bundle.putInt("type", 2);
				} else {
					bundle.putInt("type", 1);
				}

				bundle.putString("kinds", Integer.toString(kindIds.get(selectedIndex)));
				bundle.putString("startDate", startDate);
				bundle.putString("endDate", endDate);
				bundle.putInt("wedget", 1);

				myIntent.putExtras(bundle);
				PieChart.this.startActivityForResult(myIntent, 2001);
			}

		}
	};

	/**
	 * Thirty slice colors. onCreate picks them by kept index modulo the length, so the 31st kept
	 * kind reuses the first color.
	 */
	int[] sliceColors = new int[] { Color.rgb(246, 155, 66), Color.rgb(129, 195, 29),
			Color.rgb(62, 173, 219), Color.rgb(229, 66, 115), Color.rgb(249, 146, 115),
			Color.rgb(129, 166, 105), Color.rgb(129, 66, 215), Color.rgb(129, 176, 255),
			Color.rgb(129, 106, 225), Color.rgb(169, 166, 215), Color.rgb(199, 206, 195),
			Color.rgb(229, 196, 185), Color.rgb(246, 155, 66), Color.rgb(129, 195, 29),
			Color.rgb(62, 173, 219), Color.rgb(229, 66, 115), Color.rgb(249, 166, 115),
			Color.rgb(129, 166, 115), Color.rgb(51, 204, 0), Color.rgb(255, 153, 153), Color.rgb(102, 153, 0),
			Color.rgb(255, 102, 51), Color.rgb(102, 255, 0), Color.rgb(102, 204, 204), Color.rgb(255, 204, 204),
			Color.rgb(102, 102, 204), Color.rgb(255, 204, 0), Color.rgb(255, 153, 51), Color.rgb(255, 153, 102),
			Color.rgb(255, 153, 204) };

	/**
	 * Sums one kind's records in the range, matching on i_kind. Each amount is multiplied by its
	 * account's rate from accountTags, so onCreate must load the account lists first. Example: 100
	 * at rate 2 plus 50 whose rate parses to 0 gives 100*2 + 50*1 = 250.
	 */
	private float sumByKind(String pId, String startDate, String endDate) {
		SQLiteDatabase db = dbHelper.getDatabase();
		float in = 0;
		float out = 0;
		Cursor kindCData;
		// The query already limits i_type to the one for this mode, so only one of in or out can
		// grow. The other stays 0, and the return picks the one matching mode.
		if (mode == 1) {
			kindCData = db.rawQuery("select  i_type,i_money,i_account  FROM rec_table WHERE i_type=2 and i_kind"
					+ "=? and i_date>=? and i_date <=?",
					new String[] { pId, startDate,
							endDate });

		} else {
			kindCData = db.rawQuery("select  i_type,i_money,i_account  FROM rec_table WHERE i_type=1 and i_kind"
					+ "=? and i_date>=? and i_date <=?",
					new String[] { pId, startDate,
							endDate });
		}

		float tmpInput;
		int accountId;
		String couString = "";

		if (kindCData.moveToFirst()) {
			do {
				accountId = kindCData.getInt(2);
				// rate of the record's account, 1 when none is set
				couString =
						com.lib.valneria.AppUtils.lookupString(accountIds, accountTags, accountId);
				tmpInput =
						com.lib.valneria.AppUtils.parseFloatOrZero(couString);
				// Without this substitution a zero rate would multiply the record's amount to
				// nothing.
				if (tmpInput == 0) {
					tmpInput = 1;
				}

				if (kindCData.getInt(0) == 1) {
					out = out + (kindCData.getFloat(1) * tmpInput);
				}
				if (kindCData.getInt(0) == 2) {
					in = in + (kindCData.getFloat(1) * tmpInput);
				}
			} while (kindCData.moveToNext());
		}
		// Closes both the cursor and the database handle it got from dbHelper before returning.
		kindCData.close();
		db.close();
		if (mode != 1) {
			return out;
		} else {
			return in;
		}

	}

	/**
	 * Same summation as sumByKind, but matching on i_kinds, so it totals one subkind. onCreate
	 * calls it only in a filtered view.
	 */
	private float sumByKinds(String pId, String startDate, String endDate) {
		SQLiteDatabase db = dbHelper.getDatabase();
		float in = 0;
		float out = 0;
		Cursor kindCData;
		if (mode == 1) {
			kindCData = db.rawQuery("select  i_type,i_money,i_account  FROM rec_table WHERE i_type=2 and i_kinds"
					+ "=? and i_date>=? and i_date <=?", new String[] { pId, startDate,
							endDate });

		} else {
			kindCData = db.rawQuery("select  i_type,i_money,i_account  FROM rec_table WHERE i_type=1 and i_kinds"
					+ "=? and i_date>=? and i_date <=?", new String[] { pId, startDate,
							endDate });
		}

		float tmpInput;
		int accountId;
		String couString = "";

		if (kindCData.moveToFirst()) {
			do {
				accountId = kindCData.getInt(2);
				// rate of the record's account, 1 when none is set
				couString =
						com.lib.valneria.AppUtils.lookupString(accountIds, accountTags, accountId);
				tmpInput =
						com.lib.valneria.AppUtils.parseFloatOrZero(couString);
				if (tmpInput == 0) {
					tmpInput = 1;
				}

				if (kindCData.getInt(0) == 1) {
					out = out + (kindCData.getFloat(1) * tmpInput);
				}
				if (kindCData.getInt(0) == 2) {
					in = in + (kindCData.getFloat(1) * tmpInput);
				}
			} while (kindCData.moveToNext());
		}
		kindCData.close();
		db.close();
		if (mode != 1) {
			return out;
		} else {
			return in;
		}

	}

	/**
	 * Rerunning onCreate rebuilds the lists and chart after a child has changed data. The range
	 * stays as launched, because onCreate reads the dates from the intent again.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 2001 && resultCode == RESULT_OK) {
			onCreate(savedExtras);
		}
		if (requestCode == 1004 && resultCode == RESULT_OK) {
			onCreate(savedExtras);
		}
	}


	/**
	 * Builds the whole screen from the intent extras. onActivityResult calls it again, which is
	 * why every list is cleared before it is refilled.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// requestWindowFeature must come before setContentView. A failure is only logged, and
			// the screen continues with the default window.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		} catch (Exception ex) {
            ex.printStackTrace();
        }
		com.lib.valneria.AppUtils.setLanguage(this, com.lib.valneria.AppUtils.language);

		setContentView(R.layout.chart);
		AnalyticsTracker.trackScreen(PieChart.this, "/PieChart");
		// The pie hint toast shows only while the in-memory flag is false. The flag is then stored
		// as "keyAlert8" and set to true, so later launches skip the toast.
		if (!com.lib.valneria.AppUtils.alert8) {
			preferences = PreferenceManager.getDefaultSharedPreferences(this);

			com.lib.valneria.AppUtils.showToast(this, getResources().getString(R.string.pie_hint), true);
			SharedPreferences.Editor prefedit = preferences.edit();
			prefedit.putBoolean("keyAlert8", true);
			prefedit.commit();
			com.lib.valneria.AppUtils.alert8 = true;
		}
		segmentedControl = (RadioGroup) findViewById(R.id.segmented_control);
		captionView = (TextView) findViewById(R.id.oCaption);
		totalView = (TextView) findViewById(R.id.text_total);

		Button updateButton;
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.chart_area);

		updateButton = (Button) findViewById(R.id.mBtnAdd);
		updateButton.setOnClickListener(addClickListener);

		kindIds.clear();
		kindNames.clear();
		totals.clear();
		colors.clear();
		kindIcons.clear();
		percentages.clear();

		org.achartengine.model.CategorySeries series = new org.achartengine.model.CategorySeries(
				null);
		org.achartengine.renderer.DefaultRenderer renderer = new org.achartengine.renderer.DefaultRenderer();
		parentIntent = getIntent();

		extras = getIntent().getExtras();
		// extras must exist and carry every key. If "kind" is missing, kind is null and the
		// equalsIgnoreCase below throws.
		pieMode = (PieMode) extras.getSerializable("piemode");
		kind = extras.getString("kind");
		kindPic = extras.getString("kindpic");
		kindTxt = extras.getString("kindtxt");
		mode = extras.getInt("mode");
		startDate = extras.getString("startDate");
		endDate = extras.getString("endDate");
		addOffset = extras.getInt("add");
		savedExtras = extras;

		((TextView) findViewById(R.id.chart_queryRange)).setText(startDate + "~" + endDate);
		// A kind filter hides the mode switch and shows the parent kind's name in its place.
		if (!kind.equalsIgnoreCase("-1")) {
			captionView.setText(kindTxt);
			segmentedControl.setVisibility(View.GONE);
			captionView.setVisibility(View.VISIBLE);
		} else {
			segmentedControl.setVisibility(View.VISIBLE);
			captionView.setVisibility(View.GONE);

		}

		int i = 0;
		dbHelper = new DbHelper(this);
		SQLiteDatabase mDb = dbHelper.getDatabase();

		accountNames.clear();
		accountIds.clear();
		accountTags.clear();
		// Accounts load before any summing because sumByKind reads accountIds and accountTags.
		this.accountCursor = dbHelper.queryTable("acc_table");
		if (accountCursor.moveToFirst()) {
			do {
				accountNames.add(accountCursor.getString(1));
				accountIds.add(accountCursor.getInt(0));
				accountTags.add(accountCursor.getString(2));

			} while (accountCursor.moveToNext());
		}
		this.accountCursor.close();

		total = 0;
		// Top level: every row of kind_table (mode 0) or in_kind_table is summed. Rows whose sum
		// is 0 are skipped, so i counts only kept kinds and drives the color index. Columns used:
		// 0 id, 1 name, 4 icon name.
		if (kind.equalsIgnoreCase("-1")) {
			setTitle(getResources().getString(R.string.app_name) + "- " + getResources().getString(R.string.pie_kind));
			if (mode == 0) {
				kindCursor = mDb.rawQuery("select * from kind_table order by sort desc,_id",
						null);
			} else {
				kindCursor = mDb.rawQuery("select * from in_kind_table order by sort desc,_id",
						null);
			}
			float sr;
			if (kindCursor.moveToFirst()) {
				do {
					sr = sumByKind(kindCursor.getString(0), startDate, endDate);
					if (sr != 0) {
						kindIds.add(kindCursor.getInt(0));
						kindNames.add(kindCursor.getString(1));
						totals.add(sr);
						// color
						colors.add(sliceColors[i % sliceColors.length]);
						kindIcons.add(kindCursor.getString(4));
						total += sr;

						i++;
					}
				} while (kindCursor.moveToNext());
			}
			kindCursor.close();
			dbHelper.close();
			mDb.close();
		} else {
			setTitle(getResources().getString(R.string.app_name) + "- " +
					getResources().getString(R.string.pie_skind) + "(" + kindTxt + ")");
			if (mode == 0) {
				kindCursor = mDb.rawQuery("select * from kinds_table order by sort desc,_id", null);
			} else {
				kindCursor =
						mDb.rawQuery("select * from in_kinds_table order by sort desc,_id", null);
			}
			float sr;
			if (kindCursor.moveToFirst()) {
				do {
					// Only subkinds whose column 1 matches the parent kind id are summed. Each
					// takes its name from column 2 and reuses the parent's icon name.
					if (kind.equalsIgnoreCase(kindCursor.getString(1))) {
						sr = sumByKinds(kindCursor.getString(0), startDate, endDate);
						if (sr != 0) {
							kindIds.add(kindCursor.getInt(0));
							kindNames.add(kindCursor.getString(2));
							totals.add(sr);
							// color

							colors.add(sliceColors[i % sliceColors.length]);

							// icon
							kindIcons.add(kindPic);

							total += sr;

							i++;
						}
					}
				} while (kindCursor.moveToNext());
			}
			kindCursor.close();
			mDb.close();
			dbHelper.close();

		}

		// Percentages need the grand total, so they are computed after every sum. Example: totals
		// 300 and 100 give total 400, so 75% and 25%. If total is not positive, every share
		// becomes 0 and no division happens.
		for (i = 0; i < kindIds.size(); i++) {
			if (total > 0)
				percentages.add((totals.get(i) / total) * 100);
			else
				percentages.add((float) 0);

			series.add(
					kindNames.get(i) + "(" +
							com.lib.valneria.AppUtils.formatNumber(
									"0", percentages.get(i))
							+ "%)", totals.get(i));
			org.achartengine.renderer.SimpleSeriesRenderer r2 = new org.achartengine.renderer.SimpleSeriesRenderer();
			// One renderer per series item, colored by the same index as colors, so each slice
			// matches its list swatch.
			r2.setColor(sliceColors[i % sliceColors.length]);
			renderer.addSeriesRenderer(r2);
		}
		adapter = new ChartAdapter(PieChart.this);
		mainList = (ListView) findViewById(R.id.chartlist);

		mainList.setAdapter(adapter);
		mainList.setOnItemClickListener(itemClickListener);
		lastMonthButton = (Button) findViewById(R.id.mBtnLastMonth);
		nextMonthButton = (Button) findViewById(R.id.mBtnNextMonth);
		lastMonthButton.setOnClickListener(navigationListener);
		nextMonthButton.setOnClickListener(navigationListener);

		int screenWidth = 320;
		try {
			screenWidth = this.getWindowManager().getDefaultDisplay().getWidth();

		} catch (Exception e) {
			screenWidth = 320;
		}

        // Label size is the width divided by 30 in integer math: 720 px gives 24, the 320 fallback
        // gives 10.
        renderer.setLabelsTextSize((float) (screenWidth / 30));
        renderer.setLegendTextSize((float) (screenWidth / 30));
		ThemeHelper theme = new ThemeHelper(this);
		// Theme indexes 0 to 2 get black axes and labels, every other index white. applyTheme
		// splits the list background on the same indexes.
		switch (theme.getThemeIndex()) {
			case 0:
			case 1:
			case 2:
                renderer.setAxesColor(Color.BLACK);
                renderer.setLabelsColor(Color.BLACK);
				break;
			default:
                renderer.setAxesColor(Color.WHITE);
                renderer.setLabelsColor(Color.WHITE);
				break;
		}
        renderer.setShowLabels(true);
        renderer.setShowGrid(true);
        renderer.setShowLegend(false);
        renderer.setDisplayValues(false);
        renderer.setClickEnabled(true);

        renderer.setScale(1.0f);

        renderer.setStartAngle(180f);

		org.achartengine.chart.PieChart chart = new org.achartengine.chart.PieChart(series, renderer);

		((TextView) findViewById(R.id.text_percentage)).setVisibility(View.GONE);
		chartView = new GraphicalView(this, chart);

		// The detector only sees touches on the list, so swipes over the chart do not change the
		// period.
		gestureDetector = new GestureDetector(new SwipeGestureListener());
		touchListener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		};

		mainList.setOnTouchListener(touchListener);
		// Tapping a slice highlights it, clears the highlight on every other slice and repaints. A
		// tap that hits no slice changes nothing.
		chartView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				org.achartengine.model.SeriesSelection seriesSelection = chartView.getCurrentSeriesAndPoint();
				if (seriesSelection != null) {
					// highlight only the touched slice
					for (int i = 0; i < series.getItemCount(); i++) {
						renderer.getSeriesRendererAt(i).setHighlighted(i == seriesSelection.getPointIndex());
					}
					chartView.repaint();
				}
			}
		});

		layout.addView(chartView);
		View cancelButton = findViewById(R.id.mBtnCancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (com.lib.valneria.AppUtils.vibrateEnabled) {
					Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
					vibrator.vibrate(com.lib.valneria.AppUtils.vibrateDuration);
				}
				finish();
			}
		});

		segmentedControl = (RadioGroup) findViewById(R.id.segmented_control);
		// The listener calls toggleMode only when the chosen option differs from mode. The check()
		// call below, which matches the current mode, therefore does not restart the screen.
		segmentedControl.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.opt_1:
					if (mode != 0) {
						toggleMode();
					}
					break;
				case R.id.opt_2:
					if (mode != 1) {
						toggleMode();
					}
					break;

				}
			}
		});
		if (mode == 0) {
			segmentedControl.check(R.id.opt_1);
		} else {
			segmentedControl.check(R.id.opt_2);
		}

		updateTotal();
		applyTheme();
	}

	/**
	 * Does the same restart as a toggleButton click in navigationListener: it flips mode, clears
	 * the kind filter and relaunches for the current offset, always sliding in from the right.
	 */
	private void toggleMode() {
		if (com.lib.valneria.AppUtils.vibrateEnabled) {
			Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			vibrator.vibrate(com.lib.valneria.AppUtils.vibrateDuration);
		}

		if (mode == 1) {
			mode = 0;

		} else {
			mode = 1;
		}
		// for clear kind filter
		kind = "-1";
		kindTxt = "";
		kindPic = "";

		setResult(RESULT_CANCELED, parentIntent);
		finish();
		Intent myIntent = new Intent();
		myIntent.setClass(PieChart.this, PieChart.class);
		final Bundle bundle = new Bundle();
		bundle.putSerializable("piemode", pieMode);
		bundle.putInt("mode", mode);
		bundle.putString("kind", kind);
		bundle.putString("kindtxt", kindTxt);
		bundle.putString("kindpic", kindPic);

		switch (pieMode) {
		case Month:
			bundle.putString("startDate",
					DateUtils.getPeriodRangeForMonthOffset(PieChart.this, 2, addOffset));
			bundle.putString("endDate",
					DateUtils.getPeriodRangeForMonthOffset(PieChart.this, 3, addOffset));
			break;
		case Year:
			bundle.putString("startDate", DateUtils.getYearRange(2, addOffset));
			bundle.putString("endDate", DateUtils.getYearRange(3, addOffset));

			break;
		}

		bundle.putInt("add", addOffset);

		myIntent.putExtras(bundle);
		PieChart.this.startActivityForResult(myIntent, 1004);
		int OSVersion=Integer.valueOf(Build.VERSION.SDK);
		if(OSVersion >= Build.VERSION_CODES.ECLAIR){
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		}

	}

	/**
	 * Back finishes with RESULT_OK, so a parent PieChart that launched this one under 1004 reruns
	 * onCreate. Only the first key-down is handled; repeats fall through to the default.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			setResult(RESULT_OK, parentIntent);
			finish();

			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Adds up the float totals.
	 */
	private void updateTotal() {
		// Recomputes the sum from totals rather than reading total; both hold the same kept sums.
		// The result is shown after the currency name.
		float all = 0;
		for (Float f : totals) {
			all += f;
		}
		totalView.setText(getResources().getString(R.string.pie_total) + " " + com.lib.valneria.AppUtils.currencyName + " " +
				com.lib.valneria.AppUtils.formatNumber("", all));
	}

	/**
	 * Finds every view by id, so it must run after setContentView. Header, background, cancel
	 * button and text colors come from theme resources.
	 */
	private void applyTheme() {
		ThemeHelper theme = new ThemeHelper(this);
		RelativeLayout header = (RelativeLayout) findViewById(R.id.listHeader);
		header.setBackgroundResource(theme.getResId(ThemeHelper.ThemeKey.HeaderBG));
		LinearLayout root = (LinearLayout) findViewById(R.id.bg_chart);
		root.setBackgroundResource(theme.getResId(ThemeHelper.ThemeKey.BG));
        TextView mBtnCancel = (TextView) findViewById(R.id.mBtnCancel);
        mBtnCancel.setTextColor(getResources().getColorStateList(theme.getResId(ThemeHelper.ThemeKey.BtnBackColor)));

        TextView chart_queryRange = (TextView) findViewById(R.id.chart_queryRange);
        chart_queryRange.setTextColor(getResources().getColor(theme.getResId(ThemeHelper.ThemeKey.TextColor)));
        TextView text_total = (TextView) findViewById(R.id.text_total);
        text_total.setTextColor(getResources().getColor(theme.getResId(ThemeHelper.ThemeKey.TextColor)));
		switch (theme.getThemeIndex()) {
		case 0:
		case 1:
		case 2:

			((LinearLayout) findViewById(R.id.list)).setBackgroundColor(Color.WHITE);
			break;

		default:

			((LinearLayout) findViewById(R.id.list)).setBackgroundColor(Color.TRANSPARENT);
			break;
		}
	}
}
