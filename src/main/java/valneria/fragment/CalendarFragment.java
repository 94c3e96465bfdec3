/*
 * Shows one month as a grid of days above a list of records for a chosen day, with a header giving
 * that day's weekday and net total. The state is shared in monthOffset, periodStart, qCurDate and
 * setRec: the arrow buttons move monthOffset and rebuild only the grid through updateMonth, while
 * tapping a day rebuilds the grid, reloads recAdapter with a new setRec bundle and redraws the
 * header through updateDate. The add button and a long press on a day open choice dialogs that
 * start entry activities. Each passes a date built from periodStart's year and month plus the
 * selected cell's day or today's day. refresh(), run from onResume and onResultReturned, rebuilds
 * the period from monthOffset and redraws the list, grid and header.
 */
package valneria.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lib.valneria.AppUtils;
import com.lib.valneria.MainMenu;
import com.lib.cwmoneyex.R;

import valneria.common.AnalyticsTracker;
import valneria.lib.DateUtils;
import valneria.lib.Prefs;
import valneria.lib.ThemeHelper;
import valneria.lib.ThemeHelper.ThemeKey;
import valneria.summary.CalendarAdapter;
import valneria.summary.RecordAdapter;
import valneria.viewcontroller.InView;
import valneria.viewcontroller.OutView;
import valneria.viewcontroller.RecView;
import valneria.viewcontroller.TransView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CalendarFragment extends Fragment {

    private ListView recList;
    /**
     * Its adapter is replaced rather than updated whenever the month or the selected day changes.
     */
    public GridView cal;
    private TextView dateText;
    private TextView moneyText;

    private TextView monthText;
    private TextView yearText;
    /**
     * End of the displayed period, recomputed alongside periodStart with DateUtils range code 3.
     */
    private String qEndDate;
    /**
     * Date highlighted in the grid and shown in the header, as year/month/day; after a day tap the
     * day part is the cell's raw text, without padding.
     */
    private String qCurDate;

    public RecordAdapter recAdapter;
    /**
     * Always the adapter currently attached to cal, so formatSelectedDay reads the day list of the
     * month on screen.
     */
    public CalendarAdapter calAdapter;

    /**
     * Initial query built in onCreateView; its "curDate" is restored into qCurDate on every
     * arrow-button month change.
     */
    private Bundle firstArgs;
    /**
     * Bundle last given to recAdapter.loadRecords and reused by refresh and onResume; only a day
     * tap replaces it, so month changes leave the list on the last query.
     */
    private Bundle setRec;

    private Button lastMonthBtn;
    private Button nextMonthBtn;

    private Button addBtn;
    /**
     * Months away from the current period: 0 is current, each arrow adds -1 or +1, and tapping the
     * month or year text resets it.
     */
    private int monthOffset = 0;
    private SharedPreferences settings;
    private View.OnTouchListener tlTouch;
    /**
     * Row position of the record last clicked; the dialog callbacks read it after the listener has
     * returned.
     */
    private Integer mContextMenuPosition = -1;

    // longClick 點的哪天; -1 while no day is chosen
    private int selectedCell = -1;
    /**
     * Start of the displayed period as year/month/day; the grid and every date handed to other
     * screens take their year and month from it.
     */
    private String periodStart;

    // 單筆紀錄點擊
    private AdapterView.OnItemLongClickListener recordLongClickListener = new AdapterView.OnItemLongClickListener() {
	// Offers edit, delete and map for the pressed record, indexes 0, 1 and 2 in that order, all
	// acting on mContextMenuPosition; edit and delete then ask MainMenu to refresh its fragments.
	public boolean onItemLongClick(AdapterView<?> parent, View v,
		int position, long id) {
	    mContextMenuPosition = position;
	    List<String> items = new ArrayList<String>();
	    items.add(getResources().getString(R.string.rec_menu1));
	    items.add(getResources().getString(R.string.rec_menu2));
	    items.add(getResources().getString(R.string.rec_menu3));
	    CharSequence[] temp = items.toArray(new String[items.size()]);
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    // Index 0 is pre-checked, and picking any item closes the dialog at once, so one tap both
	    // chooses and acts.
	    builder.setSingleChoiceItems(temp, 0,
		    new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
			    dialog.cancel();
			    if (item == 2) {
				recAdapter.openMap(getActivity(), mContextMenuPosition);
			    }
			    if (item == 0) {
				recAdapter.openEditor(getActivity(), mContextMenuPosition);
				((MainMenu) getActivity()).refreshFragments();
			    }
			    if (item == 1) {
				recAdapter.deleteRecord(getActivity(), mContextMenuPosition);
				((MainMenu) getActivity()).refreshFragments();
			    }
			}
		    });
	    builder.setTitle(getResources().getString(R.string.main_menu3_title));
	    builder.setNegativeButton("Cancel",
		    new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			    dialog.cancel();
			}
		    });
	    AlertDialog dialog = builder.create();
	    dialog.show();
	    // Vibration happens only when the global flag is on, after the dialog is shown.
	    if (AppUtils.vibrateEnabled) {
		Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(AppUtils.vibrateDuration);
	    }
	    return false;
	}
    };

    private AdapterView.OnItemClickListener recordClickListener = new AdapterView.OnItemClickListener() {
	// A plain tap does the same as the edit choice of the long-press menu, without a dialog.
	public void onItemClick(AdapterView<?> parent, View v, int position,
		long id) {
	    mContextMenuPosition = position;
	    AppUtils.vibrate(getActivity());
	    recAdapter.openEditor(getActivity(), mContextMenuPosition);
	    ((MainMenu) getActivity()).refreshFragments();
	}
    };

    private View.OnClickListener addClickListener = new View.OnClickListener() {

	// Offers four entries: OutView with kind "1001", InView with kind "1002", TransView with no
	// kind, and RecView with a one-day range; each starts its activity with its own request code.
	public void onClick(View view) {
	    if (AppUtils.vibrateEnabled) {
		Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(AppUtils.vibrateDuration);
	    }
	    List<String> items = new ArrayList<String>();
	    items.add(getResources().getString(R.string.main_menua));
	    items.add(getResources().getString(R.string.main_menub));
	    items.add(getResources().getString(R.string.main_menuc));
	    items.add(getResources().getString(R.string.main_menud));
	    CharSequence[] temp = items.toArray(new String[items.size()]);
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    builder.setSingleChoiceItems(temp, 0,
		    new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
			    dialog.cancel();
			    if (item == 0) {
				Intent intent = new Intent();
				intent.setClass(getActivity(), OutView.class);
				Calendar calendar = Calendar.getInstance();
				// The year and month come from the displayed period, and the day is replaced by
				// today's day of the month, padded; for example, on the 7th newDate[2] becomes
				// "07".
				String currentDate = periodStart;
				String[] newDate = currentDate.split("/");
				int d = calendar.get(Calendar.DAY_OF_MONTH);
				String dd = AppUtils.padTwoDigits(d);
				newDate[2] = dd;
				Bundle args = new Bundle();
				args.putString("kind", "1001");
				// A day picked in the grid wins over today's day; month changes clear
				// selectedCell, so today's day is used until a cell in the shown month is picked.
				if (selectedCell != -1) {
				    args.putString("exdate", newDate[0] + "/" + newDate[1]
					    + "/" + formatSelectedDay());
				} else {
				    args.putString("exdate", newDate[0] + "/" + newDate[1]
					    + "/" + newDate[2]);
				}
				intent.putExtras(args);
				startActivityForResult(intent, 1001);
			    }

			    if (item == 1) {
				Intent intent = new Intent();
				intent.setClass(getActivity(), InView.class);
				Calendar calendar = Calendar.getInstance();
				String currentDate = periodStart;
				String[] newDate = currentDate.split("/");
				int d = calendar.get(Calendar.DAY_OF_MONTH);
				String dd = AppUtils.padTwoDigits(d);
				newDate[2] = dd;
				Bundle args = new Bundle();
				args.putString("kind", "1002");
				if (selectedCell != -1) {
				    args.putString("exdate", newDate[0] + "/" + newDate[1]
					    + "/" + formatSelectedDay());
				} else {
				    args.putString("exdate", newDate[0] + "/" + newDate[1]
					    + "/" + newDate[2]);
				}
				intent.putExtras(args);
				startActivityForResult(intent, 1002);
			    }

			    if (item == 2) {
				Intent intent = new Intent();
				intent.setClass(getActivity(), TransView.class);
				Calendar calendar = Calendar.getInstance();
				String currentDate = periodStart;
				String[] newDate = currentDate.split("/");
				int d = calendar.get(Calendar.DAY_OF_MONTH);
				String dd = AppUtils.padTwoDigits(d);
				newDate[2] = dd;
				Bundle args = new Bundle();
				if (selectedCell != -1) {
				    args.putString("exdate", newDate[0] + "/" + newDate[1]
					    + "/" + formatSelectedDay());
				} else {
				    args.putString("exdate", newDate[0] + "/" + newDate[1]
					    + "/" + newDate[2]);
				}
				intent.putExtras(args);
				startActivityForResult(intent, 3001);
			    }

			    if (item == 3) {
				Intent intent = new Intent();
				intent.setClass(getActivity(), RecView.class);
				Calendar calendar = Calendar.getInstance();
				// dd is read before calendar.set, so it is today's day of the month and is used
				// for both ends of the range.
				int dd = calendar.get(Calendar.DAY_OF_MONTH);
				String[] newDate = periodStart.split("/");
				calendar.set(Integer.parseInt(newDate[0]),
					Integer.parseInt(newDate[1]),
					Integer.parseInt(newDate[2]));
				Bundle args = new Bundle();
				args.putInt("type", 1);
				if (selectedCell != -1) {
				    args.putString("startDate", newDate[0] + "/"
					    + newDate[1] + "/" + formatSelectedDay());
				    args.putString("endDate", newDate[0] + "/"
					    + newDate[1] + "/" + formatSelectedDay());
				} else {
				    args.putString("startDate", newDate[0] + "/"
					    + newDate[1] + "/" + AppUtils.padTwoDigits(dd));
				    args.putString("endDate", newDate[0] + "/"
					    + newDate[1] + "/" + AppUtils.padTwoDigits(dd));
				}
				args.putInt("wedget", 1);
				intent.putExtras(args);
				// onResultReturned refreshes whatever the request code.
				startActivityForResult(intent, 2001);
			    }
			}
		    });
	    builder.setTitle(getResources().getString(R.string.main_menu3_title));
	    builder.setNegativeButton("Cancel",
		    new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			    dialog.cancel();
			}
		    });
	    AlertDialog dialog = builder.create();
	    dialog.show();
	}
    };

    /**
     * Returns the text of the selected grid cell, with "" for an empty cell and a leading zero
     * added to a one-character day: "7" becomes "07", "12" is unchanged. Callers must have set
     * selectedCell to a valid index in calAdapter's day list.
     */
    private String formatSelectedDay() {
	String selectedDay = calAdapter.getDayList().get(selectedCell);
	if (Prefs.isEmpty(selectedDay)) {
	    selectedDay = "";
	} else if (selectedDay.length() <= 1) {
	    selectedDay = "0" + selectedDay;
	}
	return selectedDay;
    }

    private View.OnClickListener dateClickListener = new View.OnClickListener() {

	// Shared by both arrow buttons; the clicked view picks -1 or +1, and any other view keeps the
	// offset but still clears the selection and redraws.
	public void onClick(View view) {
	    AppUtils.vibrate(getActivity());
	    if (view == lastMonthBtn) {
		monthOffset = monthOffset - 1;
	    } else if (view == nextMonthBtn) {
		monthOffset = monthOffset + 1;
	    }
	    selectedCell = -1;

	    // Range code 2 gives the period start and 3 the end, both shifted by monthOffset.
	    periodStart = DateUtils.getPeriodRangeForMonthOffset(getActivity(),
		    Integer.valueOf(2), monthOffset);
	    qEndDate = DateUtils.getPeriodRangeForMonthOffset(getActivity(),
		    Integer.valueOf(3), monthOffset);
	    // The highlight goes back to the initial curDate from onCreateView, and the record list
	    // and header are left as they were.
	    qCurDate = firstArgs.getString("curDate");

	    String[] newDate = periodStart.split("/");

	    updateMonth(newDate[0], newDate[1]);
	}
    };

    private View.OnClickListener currentMonthClickListener = new View.OnClickListener() {

	// Tapping the month or year text jumps back to the current period; unlike the arrows, it
	// leaves qCurDate as it was.
	public void onClick(View view) {
	    AppUtils.vibrate(getActivity());
	    monthOffset = 0;
	    selectedCell = -1;
	    periodStart = DateUtils.getPeriodRangeForMonthOffset(getActivity(),
		    Integer.valueOf(2), monthOffset);
	    qEndDate = DateUtils.getPeriodRangeForMonthOffset(getActivity(),
		    Integer.valueOf(3), monthOffset);
	    String[] newDate = periodStart.split("/");
	    updateMonth(newDate[0], newDate[1]);
	}
    };

    /**
     * Fills the header for curDate. Calendar months are zero-based, so the month is reduced by 1,
     * and DAY_OF_WEEK runs from 1 for Sunday to 7, so the index into weeklist runs 0 to 6 starting
     * at Sunday. The day's total comes from a separate CalendarAdapter that is loaded but never
     * attached to the grid.
     */
    private void updateDate(String curDate) {
	String[] newDate = curDate.split("/");
	String[] weeks = getString(R.string.weeklist).split(",");
	Calendar calendar = Calendar.getInstance();
	calendar.set(Calendar.YEAR, Integer.valueOf(newDate[0]));
	calendar.set(Calendar.MONTH, Integer.valueOf(newDate[1]) - 1);

	calendar.set(Calendar.DATE, Integer.valueOf(newDate[2]));

	Integer mWeek = calendar.get(Calendar.DAY_OF_WEEK) - 1;
	dateText.setText(curDate + "  " + weeks[mWeek]);
	CalendarAdapter dayMonth = new CalendarAdapter(getActivity(), cal, Integer.parseInt(newDate[0]),
		Integer.parseInt(newDate[1]));
	dayMonth.loadMonth(getActivity(), Integer.parseInt(newDate[0]), Integer.parseInt(newDate[1]));
	float totalDay = dayMonth.getDayTotal(Integer.valueOf(newDate[2]));
	AnalyticsTracker.trackScreen(getActivity(), "/CalendarUpdateInfo");
	// The sign is shown as inSign or outSign and the number is printed as positive, so -120.5
	// shows outSign, the currency name and "120.5"; the pattern groups thousands and keeps up to
	// two decimals, as in 1234.5 to "1,234.5".
	if (totalDay >= 0) {
	    moneyText.setText(getString(R.string.pre_total) + AppUtils.inSign + AppUtils.currencyName
		    + AppUtils.formatNumber("###,###,##0.##;-##,###,##0.##", totalDay));
	} else {
	    moneyText.setText(getString(R.string.pre_total) + AppUtils.outSign + AppUtils.currencyName
		    + AppUtils.formatNumber("###,###,##0.##;-##,###,##0.##", -totalDay));
	}
    }

    /**
     * Builds and attaches a fresh adapter for the month, highlights qCurDate, and shows the month
     * name from monlist by its 1-based number minus 1 along with the year.
     */
    private void updateMonth(final String newYear, String newMonth) {

	String[] months = getString(R.string.monlist).split(",");
	calAdapter = new CalendarAdapter(getActivity(), cal, Integer.parseInt(newYear),
		Integer.parseInt(newMonth));
	calAdapter.loadMonth(getActivity(), Integer.parseInt(newYear),
		Integer.parseInt(newMonth));
	calAdapter.setSelectedDate(qCurDate);
	cal.setAdapter(calAdapter);
	calAdapter.notifyDataSetChanged();
	monthText.setText(months[Integer.valueOf(newMonth) - 1]);
	yearText.setText(newYear);
    }

    /**
     * The bottom bar is looked up through the activity rather than this fragment's view; the text
     * views must already exist, so this runs only after onCreateView.
     */
    private void applyTheme() {
	ThemeHelper th = new ThemeHelper(getActivity());
	getActivity().findViewById(R.id.bottom).setBackgroundResource(
		th.getResId(ThemeKey.BottomBtnBG));
	dateText.setTextColor(getResources().getColor(th.getResId(ThemeKey.BtnTextColor)));
	moneyText.setTextColor(getResources().getColor(th.getResId(ThemeKey.BtnTextColor)));
	monthText.setTextColor(getResources().getColor(th.getResId(ThemeKey.TextColor)));
	yearText.setTextColor(getResources().getColor(th.getResId(ThemeKey.TextColor)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent,
	    Bundle savedInstanceState) {
	View v = inflater.inflate(R.layout.calendarview, null);
	settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
	// The preference is stored as a string; a value that is not an integer makes parseInt throw
	// here.
	AppUtils.calendarDisplay = Integer.parseInt(settings.getString(
		"keyCalendarDisplay", "0"));

	dateText = (TextView) v.findViewById(R.id.text_date);
	moneyText = (TextView) v.findViewById(R.id.text_money);
	// Seeds the first query: today's label as curDate, the current period's start and end, and an
	// offset of 0; the fields below are read back from it.
	firstArgs = new Bundle();
	firstArgs.putString("kind", "-1");
	firstArgs.putString("curDate",
		DateUtils.getDayLabel(Integer.valueOf(0), 0));

	firstArgs.putString("startDate", DateUtils.getPeriodRange(getActivity(), 2));
	firstArgs.putString("endDate", DateUtils.getPeriodRange(getActivity(), 3));
	firstArgs.putInt("add", 0);

	periodStart = firstArgs.getString("startDate");
	qEndDate = firstArgs.getString("endDate");
	qCurDate = firstArgs.getString("curDate");
	monthOffset = firstArgs.getInt("add");
	// setRec is the same object as firstArgs until the first day tap.
	setRec = firstArgs;
	monthText = (TextView) v.findViewById(R.id.cal_queryRange);
	yearText = (TextView) v.findViewById(R.id.cal_year);
	String[] months = getString(R.string.monlist).split(",");

	Calendar calendar = Calendar.getInstance();

	String currentDate = periodStart;
	String[] newDate = currentDate.split("/");

	calendar.set(Integer.parseInt(newDate[0]),
		Integer.parseInt(newDate[1]), Integer.parseInt(newDate[2]));

	// The month number is 1-based, so month 1 shows months[0].
	monthText.setText(months[Integer.parseInt(newDate[1]) - 1]);
	yearText.setText(newDate[0]);

	cal = (GridView) v.findViewById(R.id.gridview);
	calAdapter = new CalendarAdapter(getActivity(), cal, Integer.parseInt(newDate[0]),
		Integer.parseInt(newDate[1]));
	calAdapter.loadMonth(getActivity(), Integer.parseInt(newDate[0]),
		Integer.parseInt(newDate[1]));
	calAdapter.setSelectedDate(qCurDate);
	cal.setAdapter(calAdapter);
	// Returning false leaves each touch unconsumed, so the grid's own click and long-click
	// handling still runs.
	cal.setOnTouchListener(new View.OnTouchListener() {
	    public boolean onTouch(View v, MotionEvent event) {
		return false;
	    }
	});

	cal.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    public void onItemClick(AdapterView<?> parent, View v, int position,
		    long id) {
		// Cells holding "" are padding outside the month and ignore taps.
		List<String> temp = calAdapter.getDayList();

		if (!temp.get(position).toString().equalsIgnoreCase("")) {
		    selectedCell = position;
		    AppUtils.vibrate(getActivity());
		    String currentDate = periodStart;
		    String[] newDate = currentDate.split("/");
		    Bundle args = new Bundle();
		    // The range is copied from the previous bundle, so it stays the one set in
		    // onCreateView; "kind" and "add" are not carried over.
		    args.putString("startDate", setRec.getString("startDate"));
		    args.putString("endDate", setRec.getString("endDate"));
		    args.putString("curDate",
			    newDate[0] + "/" + newDate[1] + "/" + temp.get(selectedCell).toString());
		    // The raw cell text is used here, so day "7" gives year/month/7, not the padded form
		    // from formatSelectedDay.
		    qCurDate = newDate[0] + "/" + newDate[1] + "/"
			    + temp.get(selectedCell).toString();
		    // Saved so that refresh and onResume reload this day's records.
		    setRec = args;
		    calAdapter = new CalendarAdapter(getActivity(), cal,
			    Integer.parseInt(newDate[0]),
			    Integer.parseInt(newDate[1]));
		    calAdapter.loadMonth(getActivity(), Integer.parseInt(newDate[0]),
			    Integer.parseInt(newDate[1]));
		    calAdapter.setSelectedDate(qCurDate);
		    cal.setAdapter(calAdapter);
		    recAdapter.loadRecords(getActivity(), args);
		    recAdapter.notifyDataSetChanged();
		    updateDate(qCurDate);
		}
	    }

	});

	cal.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
	    // Selects the pressed day and offers the first three entry screens of the add menu, using
	    // that day's date; unlike a tap, it does not reload the records or move the highlight.
	    public boolean onItemLongClick(AdapterView<?> parent, View v,
		    int position, long id) {
		List<String> temp = calAdapter.getDayList();
		if (!temp.get(position).toString().equalsIgnoreCase("")) {
		    selectedCell = position;
		    List<String> items = new ArrayList<String>();
		    items.add(getResources().getString(R.string.main_menua));
		    items.add(getResources().getString(R.string.main_menub));
		    items.add(getResources().getString(R.string.main_menuc));

		    CharSequence[] tempc = items.toArray(new String[items.size()]);
		    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		    builder.setSingleChoiceItems(tempc, 0,
			    new android.content.DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
				    dialog.cancel();
				    if (item == 0) {
					Intent intent = new Intent();
					intent.setClass(getActivity(), OutView.class);
					Calendar calendar = Calendar.getInstance();
					String currentDate = periodStart;
					String[] newDate = currentDate.split("/");
					calendar.set(Integer.parseInt(newDate[0]),
						Integer.parseInt(newDate[1]),
						Integer.parseInt(newDate[2]));
					Bundle args = new Bundle();
					args.putString("kind", "1001");
					args.putString("exdate", newDate[0] + "/" + newDate[1]
						+ "/" + formatSelectedDay());
					intent.putExtras(args);
					startActivityForResult(intent, 1001);
				    }

				    if (item == 1) {
					Intent intent = new Intent();
					intent.setClass(getActivity(), InView.class);
					Calendar calendar = Calendar.getInstance();
					String currentDate = periodStart;
					String[] newDate = currentDate.split("/");
					calendar.set(Integer.parseInt(newDate[0]),
						Integer.parseInt(newDate[1]),
						Integer.parseInt(newDate[2]));
					Bundle args = new Bundle();
					args.putString("kind", "1002");
					args.putString("exdate", newDate[0] + "/" + newDate[1]
						+ "/" + formatSelectedDay());
					intent.putExtras(args);
					startActivityForResult(intent, 1002);
				    }

				    if (item == 2) {
					Intent intent = new Intent();
					intent.setClass(getActivity(), TransView.class);
					Calendar calendar = Calendar.getInstance();
					String currentDate = periodStart;
					String[] newDate = currentDate.split("/");
					calendar.set(Integer.parseInt(newDate[0]),
						Integer.parseInt(newDate[1]),
						Integer.parseInt(newDate[2]));
					Bundle args = new Bundle();
					if (selectedCell != -1) {
					    args.putString("exdate", newDate[0] + "/" + newDate[1]
						    + "/" + formatSelectedDay());
					} else {
					    args.putString("exdate", newDate[0] + "/" + newDate[1]
						    + "/" + newDate[2]);
					}

					intent.putExtras(args);
					startActivityForResult(intent, 3001);
				    }
				}
			    });
		    builder.setTitle(getResources().getString(R.string.main_menu3_title));
		    builder.setNegativeButton("Cancel",
			    new android.content.DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				    dialog.cancel();
				}
			    });
		    AlertDialog dialog = builder.create();
		    dialog.show();
		    if (AppUtils.vibrateEnabled) {
			Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
			vibrator.vibrate(AppUtils.vibrateDuration);
		    }
		}

		return false;
	    }

	});


	recList = (ListView) v.findViewById(R.id.cal_reclist);
	recAdapter = new RecordAdapter(getActivity());
	recAdapter.loadRecords(getActivity(), setRec);
	recList.setAdapter(recAdapter);
	recList.setOnTouchListener(tlTouch);
	recList.setOnItemClickListener(recordClickListener);
	recList.setOnItemLongClickListener(recordLongClickListener);

	// Rows are split by a one-pixel line in the list_line color.
	ColorDrawable sage = new ColorDrawable(getResources().getColor(
		R.color.list_line));
	recList.setDivider(sage);
	recList.setDividerHeight(1);

	registerForContextMenu(recList);

	lastMonthBtn = (Button) v.findViewById(R.id.mBtnLastMonth);
	nextMonthBtn = (Button) v.findViewById(R.id.mBtnNextMonth);
	addBtn = (Button) v.findViewById(R.id.mBtnCalAdd);
	lastMonthBtn.setOnClickListener(dateClickListener);
	nextMonthBtn.setOnClickListener(dateClickListener);
	addBtn.setOnClickListener(addClickListener);
	monthText.setOnClickListener(currentMonthClickListener);
	yearText.setOnClickListener(currentMonthClickListener);
	// Shows the header for today's label when the view is first created.
	updateDate(qCurDate);
	return v;
    }

    /**
     * Reloads the list with the last query, recomputes the period from monthOffset and redraws the
     * grid and header. An exception is printed and not thrown further, so the steps after the
     * failing one are skipped.
     */
    public void refresh() {
	try {
	    recAdapter.loadRecords(getActivity(), setRec);
	    recAdapter.notifyDataSetChanged();

	    periodStart = DateUtils.getPeriodRangeForMonthOffset(getActivity(),
		    Integer.valueOf(2), monthOffset);
	    qEndDate = DateUtils.getPeriodRangeForMonthOffset(getActivity(),
		    Integer.valueOf(3), monthOffset);
	    String[] newDate = periodStart.split("/");

	    updateMonth(newDate[0], newDate[1]);
	    updateDate(qCurDate);
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    /**
     * The request code, result code and data are ignored; every returned result causes a full
     * refresh.
     */
    public void onResultReturned(int requestCode, int resultCode, Intent data) {
	refresh();
    }

    @Override
    public void onResume() {
	// Records are loaded, then the theme is applied, then refresh loads them again along with the
	// grid and header.
	super.onResume();
	recAdapter.loadRecords(getActivity(), setRec);
	applyTheme();
	refresh();
    }

}
