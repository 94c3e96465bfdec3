package valneria.fragment;

import android.app.AlertDialog;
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
    public GridView cal;
    private TextView txv;
    private TextView txvMoney;

    private TextView qDate;
    private TextView qYear;
    private String qEndDate;
    private String qCurDate;

    public RecordAdapter recAdapter;
    public CalendarAdapter calAdapter;

    private Bundle firstArgs;
    private Bundle setRec;

    private Button lastMonthBtn;
    private Button nextMonthBtn;

    private Button queryBtn;
    private int add = 0;
    private SharedPreferences settings;
    private View.OnTouchListener tlTouch;
    private Integer mContextMenuPosition = -1;

    // longClick 點的哪天
    private int calC = 0;
    private String filterText;

    // 單筆紀錄點擊
    private AdapterView.OnItemLongClickListener tc = new AdapterView.OnItemLongClickListener() {
	public boolean onItemLongClick(AdapterView<?> parent, View v,
		int position, long id) {
	    mContextMenuPosition = position;
	    List<String> items = new ArrayList<String>();
	    items.add(h().getString(R.string.rec_menu1));
	    items.add(h().getString(R.string.rec_menu2));
	    items.add(h().getString(R.string.rec_menu3));
	    CharSequence[] temp = items.toArray(new String[items.size()]);
	    AlertDialog.Builder builder = new AlertDialog.Builder(g());
	    builder.setSingleChoiceItems(temp, 0,
		    new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
			    dialog.cancel();
			    if (item == 2) {
				recAdapter.openMap(g(), mContextMenuPosition);
			    }
			    if (item == 0) {
				recAdapter.openEditor(g(), mContextMenuPosition);
				((MainMenu) g()).refreshFragments();
			    }
			    if (item == 1) {
				recAdapter.deleteRecord(g(), mContextMenuPosition);
				((MainMenu) g()).refreshFragments();
			    }
			}
		    });
	    builder.setTitle(h().getString(R.string.main_menu3_title));
	    builder.setNegativeButton("Cancel",
		    new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			    dialog.cancel();
			}
		    });
	    AlertDialog dialog = builder.create();
	    dialog.show();
	    if (AppUtils.vibrateEnabled) {
		Vibrator vibrator = (Vibrator) g().getSystemService("vibrator");
		vibrator.vibrate(AppUtils.vibrateDuration);
	    }
	    return false;
	}
    };

    private AdapterView.OnItemClickListener ti = new AdapterView.OnItemClickListener() {
	public void onItemClick(AdapterView<?> parent, View v, int position,
		long id) {
	    mContextMenuPosition = position;
	    AppUtils.vibrate2(g());
	    recAdapter.openEditor(g(), mContextMenuPosition);
	    ((MainMenu) g()).refreshFragments();
	}
    };

    private View.OnClickListener newClass = new View.OnClickListener() {

	public void onClick(View view) {
	    if (AppUtils.vibrateEnabled) {
		Vibrator vibrator = (Vibrator) g().getSystemService("vibrator");
		vibrator.vibrate(AppUtils.vibrateDuration);
	    }
	    List<String> items = new ArrayList<String>();
	    items.add(h().getString(R.string.main_menua));
	    items.add(h().getString(R.string.main_menub));
	    items.add(h().getString(R.string.main_menuc));
	    items.add(h().getString(R.string.main_menud));
	    CharSequence[] temp = items.toArray(new String[items.size()]);
	    AlertDialog.Builder builder = new AlertDialog.Builder(g());
	    builder.setSingleChoiceItems(temp, 0,
		    new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
			    dialog.cancel();
			    if (item == 0) {
				Intent intent = new Intent();
				intent.setClass(g(), OutView.class);
				Calendar calendar = Calendar.getInstance();
				String currentDate = filterText;
				String[] newDate = currentDate.split("/");
				int d = calendar.get(Calendar.DAY_OF_MONTH);
				String dd = AppUtils.padTwoDigits(d);
				newDate[2] = dd;
				Bundle args = new Bundle();
				args.putString("kind", "1001");
				if (calC != 0) {
				    args.putString("exdate", newDate[0] + "/" + newDate[1]
					    + "/" + formatSelectedDay());
				} else {
				    args.putString("exdate", newDate[0] + "/" + newDate[1]
					    + "/" + newDate[2]);
				}
				intent.putExtras(args);
				a(intent, 1001);
			    }

			    if (item == 1) {
				Intent intent = new Intent();
				intent.setClass(g(), InView.class);
				Calendar calendar = Calendar.getInstance();
				String currentDate = filterText;
				String[] newDate = currentDate.split("/");
				int d = calendar.get(Calendar.DAY_OF_MONTH);
				String dd = AppUtils.padTwoDigits(d);
				newDate[2] = dd;
				Bundle args = new Bundle();
				args.putString("kind", "1002");
				if (calC != 0) {
				    args.putString("exdate", newDate[0] + "/" + newDate[1]
					    + "/" + formatSelectedDay());
				} else {
				    args.putString("exdate", newDate[0] + "/" + newDate[1]
					    + "/" + newDate[2]);
				}
				intent.putExtras(args);
				a(intent, 1002);
			    }

			    if (item == 2) {
				Intent intent = new Intent();
				intent.setClass(g(), TransView.class);
				Calendar calendar = Calendar.getInstance();
				String currentDate = filterText;
				String[] newDate = currentDate.split("/");
				int d = calendar.get(Calendar.DAY_OF_MONTH);
				String dd = AppUtils.padTwoDigits(d);
				newDate[2] = dd;
				Bundle args = new Bundle();
				if (calC != 0) {
				    args.putString("exdate", newDate[0] + "/" + newDate[1]
					    + "/" + formatSelectedDay());
				} else {
				    args.putString("exdate", newDate[0] + "/" + newDate[1]
					    + "/" + newDate[2]);
				}
				intent.putExtras(args);
				a(intent, 3001);
			    }

			    if (item == 3) {
				Intent intent = new Intent();
				intent.setClass(g(), RecView.class);
				Calendar calendar = Calendar.getInstance();
				int dd = calendar.get(Calendar.DAY_OF_MONTH);
				String[] newDate = filterText.split("/");
				calendar.set(Integer.parseInt(newDate[0]),
					Integer.parseInt(newDate[1]),
					Integer.parseInt(newDate[2]));
				Bundle args = new Bundle();
				args.putInt("type", 1);
				if (calC != 0) {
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
				a(intent, 2001);
			    }
			}
		    });
	    builder.setTitle(h().getString(R.string.main_menu3_title));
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

    private String formatSelectedDay() {
	String selectedDay = calAdapter.getDayList().get(calC);
	if (Prefs.isEmpty(selectedDay)) {
	    selectedDay = "";
	} else if (selectedDay.length() <= 1) {
	    selectedDay = "" + selectedDay;
	}
	return selectedDay;
    }

    private View.OnClickListener dateClickListener = new View.OnClickListener() {

	public void onClick(View view) {
	    AppUtils.vibrate2(g());
	    if (view == lastMonthBtn) {
		add = add - 1;
	    } else if (view == nextMonthBtn) {
		add = add + 1;
	    }

	    filterText = DateUtils.getPeriodRangeForMonthOffset(g(),
		    Integer.valueOf(2), add);
	    qEndDate = DateUtils.getPeriodRangeForMonthOffset(g(),
		    Integer.valueOf(3), add);
	    qCurDate = firstArgs.getString("curDate");

	    String[] newDate = filterText.split("/");

	    updateMonth(newDate[0], newDate[1]);
	}
    };

    private View.OnClickListener downClickListener = new View.OnClickListener() {

	public void onClick(View view) {
	    AppUtils.vibrate2(g());
	    add = 0;
	    filterText = DateUtils.getPeriodRangeForMonthOffset(g(),
		    Integer.valueOf(2), add);
	    qEndDate = DateUtils.getPeriodRangeForMonthOffset(g(),
		    Integer.valueOf(3), add);
	    String[] newDate = filterText.split("/");
	    updateMonth(newDate[0], newDate[1]);
	}
    };

    private void updateDate(String curDate) {
	String[] newDate = curDate.split("/");
	String[] weeks = a(R.string.weeklist).split(",");
	Calendar calendar = Calendar.getInstance();
	calendar.set(Calendar.YEAR, Integer.valueOf(newDate[0]));
	calendar.set(Calendar.MONTH, Integer.valueOf(newDate[1]) - 1);

	calendar.set(Calendar.DATE, Integer.valueOf(newDate[2]));

	Integer mWeek = calendar.get(Calendar.DAY_OF_WEEK) - 1;
	txv.setText(curDate + "  " + weeks[mWeek]);
	float totalDay = calAdapter.getDayTotal(Integer.valueOf(newDate[2]));
	AnalyticsTracker.trackScreen(g(), "/CalendarUpdateInfo");
	if (totalDay >= 0) {
	    txvMoney.setText(a(R.string.pre_total) + AppUtils.inSign + AppUtils.currencyName
		    + AppUtils.formatNumber("###,###,##0.##;-##,###,##0.##", totalDay));
	} else {
	    txvMoney.setText(a(R.string.pre_total) + AppUtils.outSign + AppUtils.currencyName
		    + AppUtils.formatNumber("###,###,##0.##;-##,###,##0.##", -totalDay));
	}
    }

    private void updateMonth(final String newYear, String newMonth) {

	String[] weeks = a(R.string.monlist).split(",");
	calAdapter = new CalendarAdapter(g(), cal, Integer.parseInt(newYear),
		Integer.parseInt(newMonth));
	calAdapter.loadMonth(g(), Integer.parseInt(newYear),
		Integer.parseInt(newMonth));
	calAdapter.setSelectedDate(qCurDate);
	cal.setAdapter(calAdapter);
	calAdapter.notifyDataSetChanged();
	qDate.setText(weeks[Integer.valueOf(newMonth) - 1]);
	qYear.setText(newYear);
    }

    private void applyTheme() {
	ThemeHelper th = new ThemeHelper(g());
	g().findViewById(R.id.bottom).setBackgroundResource(
		th.getResId(ThemeKey.BottomBtnBG));
	txv.setTextColor(h().getColor(th.getResId(ThemeKey.BtnTextColor)));
	txvMoney.setTextColor(h().getColor(th.getResId(ThemeKey.BtnTextColor)));
	qDate.setTextColor(h().getColor(th.getResId(ThemeKey.TextColor)));
	qYear.setTextColor(h().getColor(th.getResId(ThemeKey.TextColor)));
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup parent,
	    Bundle savedInstanceState) {
	View v = inflater.inflate(R.layout.calendarview, null);
	settings = PreferenceManager.getDefaultSharedPreferences(g());
	AppUtils.calendarDisplay = Integer.parseInt(settings.getString(
		"keyCalendarDisplay", "0"));
	LinearLayout ll = (LinearLayout) v.findViewById(R.id.bg_calendar);

	txv = (TextView) v.findViewById(R.id.text_date);
	txvMoney = (TextView) v.findViewById(R.id.text_money);
	firstArgs = new Bundle();
	firstArgs.putString("kind", "-1");
	firstArgs.putString("curDate",
		DateUtils.getDayLabel(Integer.valueOf(0), 0));

	firstArgs.putString("startDate", DateUtils.getPeriodRange(g(), 2));
	firstArgs.putString("endDate", DateUtils.getPeriodRange(g(), 3));
	firstArgs.putInt("add", 0);

	filterText = firstArgs.getString("startDate");
	qEndDate = firstArgs.getString("endDate");
	qCurDate = firstArgs.getString("curDate");
	add = firstArgs.getInt("add");
	setRec = firstArgs;
	qDate = (TextView) v.findViewById(R.id.cal_queryRange);
	qYear = (TextView) v.findViewById(R.id.cal_year);
	String[] weeks = a(R.string.monlist).split(",");

	Calendar calendar = Calendar.getInstance();

	String currentDate = filterText;
	String[] newDate = currentDate.split("/");

	calendar.set(Integer.parseInt(newDate[0]),
		Integer.parseInt(newDate[1]), Integer.parseInt(newDate[2]));

	qDate.setText(weeks[Integer.parseInt(newDate[1]) - 1]);
	qYear.setText(newDate[0]);

	cal = (GridView) v.findViewById(R.id.gridview);
	calAdapter = new CalendarAdapter(g(), cal, Integer.parseInt(newDate[0]),
		Integer.parseInt(newDate[1]));
	calAdapter.loadMonth(g(), Integer.parseInt(newDate[0]),
		Integer.parseInt(newDate[1]));
	calAdapter.setSelectedDate(qCurDate);
	cal.setAdapter(calAdapter);
	cal.setOnTouchListener(new View.OnTouchListener() {
	    public boolean onTouch(View v, MotionEvent event) {
		return false;
	    }
	});

	cal.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    public void onItemClick(AdapterView<?> parent, View v, int position,
		    long id) {
		List<String> temp = calAdapter.getDayList();
		calC = position;

		if (!temp.get(calC).toString().equalsIgnoreCase("")) {
		    AppUtils.vibrate2(g());
		    String currentDate = filterText;
		    String[] newDate = currentDate.split("/");
		    Bundle args = new Bundle();
		    args.putString("startDate", setRec.getString("startDate"));
		    args.putString("endDate", setRec.getString("endDate"));
		    args.putString("curDate",
			    newDate[0] + "/" + newDate[1] + "/" + temp.get(calC).toString());
		    qCurDate = newDate[0] + "/" + newDate[1] + "/"
			    + temp.get(calC).toString();
		    setRec = args;
		    calAdapter = new CalendarAdapter(g(), cal,
			    Integer.parseInt(newDate[0]),
			    Integer.parseInt(newDate[1]));
		    calAdapter.loadMonth(g(), Integer.parseInt(newDate[0]),
			    Integer.parseInt(newDate[1]));
		    calAdapter.setSelectedDate(qCurDate);
		    cal.setAdapter(calAdapter);
		    recAdapter.loadRecords(g(), args);
		    recAdapter.notifyDataSetChanged();
		    updateDate(qCurDate);
		}
	    }

	});

	cal.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
	    public boolean onItemLongClick(AdapterView<?> parent, View v,
		    int position, long id) {
		List<String> temp = calAdapter.getDayList();
		calC = position;
		if (!temp.get(calC).toString().equalsIgnoreCase("")) {
		    List<String> items = new ArrayList<String>();
		    items.add(h().getString(R.string.main_menua));
		    items.add(h().getString(R.string.main_menub));
		    items.add(h().getString(R.string.main_menuc));

		    CharSequence[] tempc = items.toArray(new String[items.size()]);
		    AlertDialog.Builder builder = new AlertDialog.Builder(g());
		    builder.setSingleChoiceItems(tempc, 0,
			    new android.content.DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
				    dialog.cancel();
				    if (item == 0) {
					Intent intent = new Intent();
					intent.setClass(g(), OutView.class);
					Calendar calendar = Calendar.getInstance();
					String currentDate = filterText;
					String[] newDate = currentDate.split("/");
					calendar.set(Integer.parseInt(newDate[0]),
						Integer.parseInt(newDate[1]),
						Integer.parseInt(newDate[2]));
					Bundle args = new Bundle();
					args.putString("kind", "1001");
					args.putString("exdate", newDate[0] + "/" + newDate[1]
						+ "/" + formatSelectedDay());
					intent.putExtras(args);
					a(intent, 1001);
				    }

				    if (item == 1) {
					Intent intent = new Intent();
					intent.setClass(g(), InView.class);
					Calendar calendar = Calendar.getInstance();
					String currentDate = filterText;
					String[] newDate = currentDate.split("/");
					calendar.set(Integer.parseInt(newDate[0]),
						Integer.parseInt(newDate[1]),
						Integer.parseInt(newDate[2]));
					Bundle args = new Bundle();
					args.putString("kind", "1002");
					args.putString("exdate", newDate[0] + "/" + newDate[1]
						+ "/" + formatSelectedDay());
					intent.putExtras(args);
					a(intent, 1002);
				    }

				    if (item == 2) {
					Intent intent = new Intent();
					intent.setClass(g(), TransView.class);
					Calendar calendar = Calendar.getInstance();
					String currentDate = filterText;
					String[] newDate = currentDate.split("/");
					calendar.set(Integer.parseInt(newDate[0]),
						Integer.parseInt(newDate[1]),
						Integer.parseInt(newDate[2]));
					Bundle args = new Bundle();
					if (calC != 0) {
					    args.putString("exdate", newDate[0] + "/" + newDate[1]
						    + "/" + formatSelectedDay());
					} else {
					    args.putString("exdate", newDate[0] + "/" + newDate[1]
						    + "/" + newDate[2]);
					}

					intent.putExtras(args);
					a(intent, 3001);
				    }
				}
			    });
		    builder.setTitle(h().getString(R.string.main_menu3_title));
		    builder.setNegativeButton("Cancel",
			    new android.content.DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				    dialog.cancel();
				}
			    });
		    AlertDialog dialog = builder.create();
		    dialog.show();
		    if (AppUtils.vibrateEnabled) {
			Vibrator vibrator = (Vibrator) g().getSystemService("vibrator");
			vibrator.vibrate(AppUtils.vibrateDuration);
		    }
		}

		return false;
	    }

	});

	recList = new ListView(g());

	recList = (ListView) v.findViewById(R.id.cal_reclist);
	recAdapter = new RecordAdapter(g());
	recAdapter.loadRecords(g(), setRec);
	recList.setAdapter(recAdapter);
	recList.setOnTouchListener(tlTouch);
	recList.setOnItemClickListener(ti);
	recList.setOnItemLongClickListener(tc);

	ColorDrawable sage = new ColorDrawable(h().getColor(
		R.color.list_line));
	recList.setDivider(sage);
	recList.setDividerHeight(1);

	a(recList);

	lastMonthBtn = (Button) v.findViewById(R.id.mBtnLastMonth);
	nextMonthBtn = (Button) v.findViewById(R.id.mBtnNextMonth);
	queryBtn = (Button) v.findViewById(R.id.mBtnCalAdd);
	lastMonthBtn.setOnClickListener(dateClickListener);
	nextMonthBtn.setOnClickListener(dateClickListener);
	queryBtn.setOnClickListener(newClass);
	qDate.setOnClickListener(downClickListener);
	qYear.setOnClickListener(downClickListener);
	updateDate(qCurDate);
	return v;
    }

    public void refresh() {
	try {
	    recAdapter.loadRecords(g(), setRec);
	    recAdapter.notifyDataSetChanged();

	    filterText = DateUtils.getPeriodRangeForMonthOffset(g(),
		    Integer.valueOf(2), add);
	    qEndDate = DateUtils.getPeriodRangeForMonthOffset(g(),
		    Integer.valueOf(3), add);
	    String[] newDate = filterText.split("/");

	    updateMonth(newDate[0], newDate[1]);
	    updateDate(qCurDate);
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    public void onResultReturned(int requestCode, int resultCode, Intent data) {
	refresh();
    }

    @Override
    public void o() {
	super.o();
	recAdapter.loadRecords(g(), setRec);
	applyTheme();
	refresh();
    }

}
