/*
 * The constructor builds the cell list once for its year and month. loadMonth fills the per-day
 * expense and income arrays that getView and getDayTotal read, so every cell shows no amount until
 * it has run. loadMonth queries the year and month it is passed, while the cells and the highlight
 * use the constructor's. setSelectedDate only stores the date; getView applies it.
 */
package valneria.summary;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.lib.valneria.AppUtils;
import com.lib.cwmoneyex.R;

import valneria.backup.DbHelper;
import valneria.lib.ThemeHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The month grid of CalendarFragment, Sunday first: "" for a blank cell, "01".."31" for a day.
 * loadMonth sums the month's records per day (amount times the account's rate; type 1 expense,
 * type 2 income). AppUtils.calendarDisplay 0 shows each day's net total, any other value its
 * expense and income.
 */
public class CalendarAdapter extends BaseAdapter {
    private Context context;
    private int year;
    private int month;
    private List<String> days = new ArrayList<>();
    // Indexed by day of month 1..31.
    private float[] expenses = new float[32];
    private float[] incomes = new float[32];
    private String selectedDate = "";
    private int dayColor;

    public CalendarAdapter(Context context, GridView grid, int year, int month) {
        this.context = context;
        this.year = year;
        this.month = month;
        // The day numbers take the theme's text colour, read once here.
        this.dayColor = context.getResources().getColor(
                new ThemeHelper(context).getResId(ThemeHelper.ThemeKey.TextColor));
        Calendar calendar = Calendar.getInstance();
        // clear() drops the current time fields, so set gives exactly the 1st of the month.
        calendar.clear();
        // Calendar months start at 0, while month here starts at 1.
        calendar.set(year, month - 1, 1);
        // DAY_OF_WEEK is 1 for Sunday, so a month that begins on a Wednesday (4) gets 3 blank
        // cells.
        int blanks = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        int dayCount = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        for (int i = 0; i < blanks; i++) {
            days.add("");
        }
        for (int d = 1; d <= dayCount; d++) {
            days.add(AppUtils.padTwoDigits(d));
        }
        // Pads to whole weeks; e.g. 3 blanks plus 31 days make 34 cells, padded to 35.
        while (days.size() % 7 != 0) {
            days.add("");
        }
    }

    public List<String> getDayList() {
        return days;
    }

    public void loadMonth(Context context, int year, int month) {
        // Fresh arrays, so totals of an earlier load are not added twice.
        expenses = new float[32];
        incomes = new float[32];
        DbHelper dbHelper = new DbHelper(context);
        List<Integer> accountIds = new ArrayList<>();
        List<String> accountRates = new ArrayList<>();
        // Column 0 of each account row is taken as its id and column 2 as its rate string.
        Cursor accounts = dbHelper.queryTable("acc_table");
        if (accounts.moveToFirst()) {
            do {
                accountIds.add(accounts.getInt(0));
                accountRates.add(accounts.getString(2));
            } while (accounts.moveToNext());
        }
        accounts.close();
        // i_date is compared as text, so the range prefix/01 to prefix/31 picks the days of the
        // month; e.g. month 3 gives the prefix year + "/03/".
        String prefix = year + "/" + AppUtils.padTwoDigits(month) + "/";
        SQLiteDatabase db = dbHelper.getDatabase();
        Cursor cursor = db.rawQuery("select i_type, i_money, i_account, i_rev1, i_date from rec_table"
                + " where i_date >= ? and i_date <= ?", new String[]{prefix + "01", prefix + "31"});
        if (cursor.moveToFirst()) {
            do {
                // Transfers (i_rev1 == 1) are left out when AppUtils.hideTransfers is set.
                if (AppUtils.hideTransfers && cursor.getInt(3) == 1) {
                    continue;
                }
                int day;
                try {
                    // Characters 8 and 9 of "yyyy/MM/dd" are the day; a null or too short date
                    // throws and the record is skipped.
                    day = Integer.parseInt(cursor.getString(4).substring(8, 10));
                } catch (RuntimeException e) {
                    continue;
                }
                if (day < 1 || day > 31) {
                    continue;
                }
                // An unknown account or a rate that parses to 0 counts at rate 1.
                float rate = AppUtils.parseFloatOrZero(AppUtils.lookupString(accountIds, accountRates, cursor.getInt(2)));
                if (rate == 0.0f) {
                    rate = 1.0f;
                }
                // Types other than 1 and 2 are added to neither total.
                if (cursor.getInt(0) == 1) {
                    expenses[day] += cursor.getFloat(1) * rate;
                }
                if (cursor.getInt(0) == 2) {
                    incomes[day] += cursor.getFloat(1) * rate;
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        dbHelper.close();
    }

    /** Income minus expense of that day of the loaded month; 0 for a day without records. */
    public float getDayTotal(int day) {
        if (day < 1 || day > 31) {
            return 0;
        }
        // E.g. an expense of 150 and an income of 200 give 50.
        return incomes[day] - expenses[day];
    }

    /** Marks the cell of date ("yyyy/MM/dd") when it lies in this month. */
    public void setSelectedDate(String date) {
        this.selectedDate = date == null ? "" : date;
    }

    public int getCount() {
        return days.size();
    }

    public Object getItem(int position) {
        return days.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.calendaradapter, parent, false);
        }
        TextView dayText = (TextView) convertView.findViewById(R.id.views_cal_day);
        TextView outText = (TextView) convertView.findViewById(R.id.views_cal_out);
        TextView inText = (TextView) convertView.findViewById(R.id.views_cal_in);
        String day = days.get(position);
        dayText.setText(day);
        dayText.setTextColor(dayColor);
        // Cleared on every call because convertView may be a recycled cell that showed other
        // amounts.
        outText.setText("");
        inText.setText("");
        convertView.setBackgroundColor(Color.TRANSPARENT);
        // Blank padding cells get no amounts and no highlight.
        if (day.length() == 0) {
            return convertView;
        }
        int d = Integer.parseInt(day);
        if (AppUtils.calendarDisplay == 0) {
            float total = getDayTotal(d);
            // A positive net goes in the income field and a negative one in the expense field as a
            // positive number; a net of 0 shows nothing.
            if (total > 0) {
                inText.setText(AppUtils.formatNumber("###,##0.##", total));
            } else if (total < 0) {
                outText.setText(AppUtils.formatNumber("###,##0.##", -total));
            }
        } else {
            if (expenses[d] != 0) {
                outText.setText(AppUtils.formatNumber("###,##0.##", expenses[d]));
            }
            if (incomes[d] != 0) {
                inText.setText(AppUtils.formatNumber("###,##0.##", incomes[d]));
            }
        }
        // The cell text is already two digits, so this rebuilds "yyyy/MM/dd" for the cell.
        if (selectedDate.equals(year + "/" + AppUtils.padTwoDigits(month) + "/" + day)) {
            // ARGB colour with alpha 0x55, about one third opaque.
            convertView.setBackgroundColor(0x5533b5e5);
        }
        return convertView;
    }
}
