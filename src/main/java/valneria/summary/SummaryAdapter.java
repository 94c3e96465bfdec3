/*
 * Builds the four summary rows (today, this week, the current period and this year) for a list
 * view. loadData reads each account's id, name and rate from acc_table, then fills the title, date
 * and label lists. loadSums then totals expense and income from rec_table for each row's date
 * range, multiplying each record's amount by its account's rate and optionally skipping records
 * flagged in i_rev1. getView binds the entry at a given position from each of the six row lists to
 * a recycled sum_layout view through a ViewHolder. The constructor loads once, and refresh reruns
 * the whole load.
 */
package valneria.summary;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lib.valneria.AppUtils;
import com.lib.cwmoneyex.R;

import valneria.backup.DbHelper;
import valneria.lib.ThemeHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SummaryAdapter extends BaseAdapter {
    /**
     * Kept so getView can read the current theme index when it inflates a new row.
     */
    private Context context;
    private LayoutInflater inflater;
    /**
     * Parallel account lists filled from acc_table, so the id, name and rate at one index belong
     * to the same account. loadSums passes accountIds and accountRates to AppUtils.lookupString
     * with a record's account id to get that account's rate.
     */
    private List<Integer> accountIds;
    private List<String> accountNames, accountRates;
    /**
     * Per-row display lists, all indexed by row position 0 to 3. yearTexts feeds each row's small
     * top label and dayTexts its large body label.
     */
    private List<String> rowTitles, rowDetails, primaryAmounts, secondaryAmounts, yearTexts, dayTexts;
    /**
     * Supplies both the acc_table cursor and the database that loadSums queries and then closes.
     */
    private DbHelper dbHelper;
    /**
     * Incremented once for each row view that getView inflates.
     */
    private Integer rowCounter = 0;

    /**
     * Every list must exist before refresh runs, since loadData clears and appends to them. The
     * first load happens here, so a new adapter already reports four rows.
     */
    public SummaryAdapter(Context context) {
        this.accountIds = new ArrayList<>();
        this.accountNames = new ArrayList<>();
        this.accountRates = new ArrayList<>();
        this.rowTitles = new ArrayList<>();
        this.rowDetails = new ArrayList<>();
        this.primaryAmounts = new ArrayList<>();
        this.secondaryAmounts = new ArrayList<>();
        this.yearTexts = new ArrayList<>();
        this.dayTexts = new ArrayList<>();
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.rowCounter = 0;
        this.dbHelper = new DbHelper(context);
        refresh(context);
    }

    /**
     * Rows are fixed by index: 0 today, 1 week, 2 period, 3 year. rowTitles, rowDetails,
     * yearTexts, dayTexts and both amount lists must each hold one entry per row in that order,
     * because getView reads all of them by the same position.
     */
    private void loadData(Context context) {
        // Account lists are cleared so a refresh does not duplicate accounts; the row lists are
        // reset further down.
        this.accountNames.clear();
        this.accountIds.clear();
        this.accountRates.clear();
        // Column 0 is the account id, 1 the name and 2 the rate. The rate list is read as each
        // account's rate in loadSums, so the accounts must load before the sums.
        Cursor accountCursor = this.dbHelper.queryTable("acc_table");
        if (accountCursor.moveToFirst()) {
            do {
                this.accountNames.add(accountCursor.getString(1));
                this.accountIds.add(accountCursor.getInt(0));
                this.accountRates.add(accountCursor.getString(2));
            } while (accountCursor.moveToNext());
        }
        accountCursor.close();
        // These appends go onto whatever rowDetails and rowTitles already hold; the clears below
        // discard them before the final four entries are built.
        this.rowDetails.add(valneria.lib.DateUtils.formatToday(0));
        this.rowDetails.add(valneria.lib.DateUtils.getWeekRange(Integer.valueOf(1)));
        this.rowDetails.add(valneria.lib.DateUtils.getPeriodRange(context, 1));
        this.rowDetails.add(valneria.lib.DateUtils.getCurrentYearRange(Integer.valueOf(1)));
        this.rowTitles.add(context.getResources().getString(R.string.main_sum1));
        this.rowTitles.add(context.getResources().getString(R.string.main_sum2));
        // The period title gets the user suffix whenever monthStart or monthEnd is nonzero.
        if (AppUtils.monthStart == 0 && AppUtils.monthEnd == 0) {
            this.rowTitles.add(context.getResources().getString(R.string.main_sum3));
        } else {
            this.rowTitles.add(context.getResources().getString(R.string.main_sum3) + context.getResources().getString(R.string.main_sum_user));
        }
        this.rowTitles.add(context.getResources().getString(R.string.main_sum4));
        Calendar now = Calendar.getInstance();
        this.yearTexts.clear();
        // Top labels by row: the short weekday name for today, the year for the week and period
        // rows, and an empty string for the year row, whose year appears in its body label
        // instead.
        this.yearTexts.add(valneria.lib.DateUtils.getShortWeekday(0));
        this.yearTexts.add(Integer.toString(now.get(Calendar.YEAR)));
        this.yearTexts.add(Integer.toString(now.get(Calendar.YEAR)));
        this.yearTexts.add("");
        this.dayTexts.clear();
        // Body labels by row: the day of month, the main_week string, the month name and the year.
        // For example, on the 5th the today row shows 5 at 20sp.
        this.dayTexts.add(Integer.toString(now.get(Calendar.DAY_OF_MONTH)));
        this.dayTexts.add(context.getResources().getString(R.string.main_week));
        this.dayTexts.add(valneria.lib.DateUtils.getMonthName(0));
        this.dayTexts.add(Integer.toString(now.get(Calendar.YEAR)));
        // This clear leaves rowDetails with exactly four entries; the rebuilt today entry also
        // appends the weekday name after the formatted date.
        this.rowDetails.clear();
        this.rowDetails.add(valneria.lib.DateUtils.formatToday(0) + " " + valneria.lib.DateUtils.getWeekdayName(0));
        this.rowDetails.add(valneria.lib.DateUtils.getWeekRange(Integer.valueOf(1)));
        this.rowDetails.add(valneria.lib.DateUtils.getPeriodRange(context, 1));
        this.rowDetails.add(valneria.lib.DateUtils.getCurrentYearRange(Integer.valueOf(1)));
        // Cleared and rebuilt the same way, so getCount, which reads rowTitles, returns 4 after
        // any number of refreshes.
        this.rowTitles.clear();
        this.rowTitles.add(context.getResources().getString(R.string.main_sum1));
        this.rowTitles.add(context.getResources().getString(R.string.main_sum2));
        // Same rule as above: the suffix is added unless both monthStart and monthEnd are 0.
        if (AppUtils.monthStart == 0 && AppUtils.monthEnd == 0) {
            this.rowTitles.add(context.getResources().getString(R.string.main_sum3));
        } else {
            this.rowTitles.add(context.getResources().getString(R.string.main_sum3) + context.getResources().getString(R.string.main_sum_user));
        }
        this.rowTitles.add(context.getResources().getString(R.string.main_sum4));
        // Runs last, after the accounts have loaded, and appends the four amount pairs in the same
        // row order.
        loadSums(context);
    }

    /**
     * Runs one query per row and appends one expense string to primaryAmounts and one income
     * string to secondaryAmounts for each, in row order. Records with i_type 1 count as expense
     * and 2 as income; any other type adds to neither total.
     */
    private void loadSums(Context context) {
        SQLiteDatabase db = this.dbHelper.getDatabase();
        // Starting at zero makes an empty result for today format as a zero total.
        float expense = 0.0f;
        float income = 0.0f;
        this.primaryAmounts.clear();
        this.secondaryAmounts.clear();
        // The today row matches i_date exactly against formatToday(0), passed as a bound argument
        // rather than joined into the SQL.
        Cursor cursor = db.rawQuery("select " + "i_type" + "," + "i_money" + "," + "i_account" + "," + "i_rev1" + " FROM " + "rec_table" + " WHERE " + " " + "i_date" + "=?" + "", new String[]{valneria.lib.DateUtils.formatToday(0)});
        if (cursor.moveToFirst()) {
            do {
                // The test below reduces to !hideTransfers || !exclude, so a record is skipped
                // only when the flag is on and i_rev1 is 1.
                boolean exclude = cursor.getInt(3) == 1;
                // When the flag is set, records marked with i_rev1 == 1 are left out of the sums
                if ((AppUtils.hideTransfers && !exclude) || !AppUtils.hideTransfers) {
                    // Rate of the record's account; 1 when none is set
                    float rate = AppUtils.parseFloatOrZero(AppUtils.lookupString(this.accountIds, this.accountRates, cursor.getInt(2)));
                    // A parsed rate of 0 is treated as 1. For example, rate 0.5 with i_money 200
                    // adds 100, while rate 0 with i_money 200 adds 200.
                    if (rate == 0.0f) {
                        rate = 1.0f;
                    }
                    if (cursor.getInt(0) == 1) {
                        expense += cursor.getFloat(1) * rate;
                    }
                    if (cursor.getInt(0) == 2) {
                        income += cursor.getFloat(1) * rate;
                    }
                }
            } while (cursor.moveToNext());
        }
        // Each amount string is the sign, the currency name and the number from
        // AppUtils.formatNumber, joined by single spaces.
        this.primaryAmounts.add(AppUtils.outSign + " " + AppUtils.currencyName + " " + AppUtils.formatNumber("###,###,##0.##;-###,###,##0.##", expense));
        this.secondaryAmounts.add(AppUtils.inSign + " " + AppUtils.currencyName + " " + AppUtils.formatNumber("###,###,##0.##;-###,###,##0.##", income));
        cursor.close();
        // For the week row, getWeekRange(2) gives the lower and getWeekRange(3) the upper
        // inclusive i_date bound.
        Cursor cursor2 = db.rawQuery("select " + "i_type" + "," + "i_money" + "," + "i_account" + "," + "i_rev1" + " FROM " + "rec_table" + " WHERE " + "i_date" + ">=? and " + "i_date" + " <=?" + "", new String[]{valneria.lib.DateUtils.getWeekRange(Integer.valueOf(2)), valneria.lib.DateUtils.getWeekRange(Integer.valueOf(3))});
        if (cursor2.moveToFirst()) {
            float expense2 = 0.0f;
            float income2 = 0.0f;
            do {
                boolean exclude = cursor2.getInt(3) == 1;
                if ((AppUtils.hideTransfers && !exclude) || !AppUtils.hideTransfers) {
                    float rate = AppUtils.parseFloatOrZero(AppUtils.lookupString(this.accountIds, this.accountRates, cursor2.getInt(2)));
                    if (rate == 0.0f) {
                        rate = 1.0f;
                    }
                    if (cursor2.getInt(0) == 1) {
                        expense2 += cursor2.getFloat(1) * rate;
                    }
                    if (cursor2.getInt(0) == 2) {
                        income2 += cursor2.getFloat(1) * rate;
                    }
                }
            } while (cursor2.moveToNext());
            // The week totals replace the today totals still held in expense and income.
            expense = expense2;
            income = income2;
        } else {
            // Without these resets, an empty week would repeat today's totals in the week row.
            expense = 0.0f;
            income = 0.0f;
        }
        this.primaryAmounts.add(AppUtils.outSign + " " + AppUtils.currencyName + " " + AppUtils.formatNumber("###,###,##0.##;-###,###,##0.##", expense));
        this.secondaryAmounts.add(AppUtils.inSign + " " + AppUtils.currencyName + " " + AppUtils.formatNumber("###,###,##0.##;-###,###,##0.##", income));
        cursor2.close();
        // The period row follows the same steps, with bounds from getPeriodRange(context, 2) and
        // getPeriodRange(context, 3); the same reset applies when it finds no records.
        Cursor cursor3 = db.rawQuery("select " + "i_type" + "," + "i_money" + "," + "i_account" + "," + "i_rev1" + " FROM " + "rec_table" + " WHERE " + "i_date" + ">=? and " + "i_date" + " <=?" + "", new String[]{valneria.lib.DateUtils.getPeriodRange(context, 2), valneria.lib.DateUtils.getPeriodRange(context, 3)});
        if (cursor3.moveToFirst()) {
            float expense3 = 0.0f;
            float income3 = 0.0f;
            do {
                boolean exclude = cursor3.getInt(3) == 1;
                if ((AppUtils.hideTransfers && !exclude) || !AppUtils.hideTransfers) {
                    float rate = AppUtils.parseFloatOrZero(AppUtils.lookupString(this.accountIds, this.accountRates, cursor3.getInt(2)));
                    if (rate == 0.0f) {
                        rate = 1.0f;
                    }
                    if (cursor3.getInt(0) == 1) {
                        expense3 += cursor3.getFloat(1) * rate;
                    }
                    if (cursor3.getInt(0) == 2) {
                        income3 += cursor3.getFloat(1) * rate;
                    }
                }
            } while (cursor3.moveToNext());
            expense = expense3;
            income = income3;
        } else {
            expense = 0.0f;
            income = 0.0f;
        }
        this.primaryAmounts.add(AppUtils.outSign + " " + AppUtils.currencyName + " " + AppUtils.formatNumber("###,###,##0.##;-###,###,##0.##", expense));
        this.secondaryAmounts.add(AppUtils.inSign + " " + AppUtils.currencyName + " " + AppUtils.formatNumber("###,###,##0.##;-###,###,##0.##", income));
        cursor3.close();
        // The year row takes its bounds from getCurrentYearRange(2) and getCurrentYearRange(3),
        // again resetting the totals to zero when no record matches.
        Cursor cursor4 = db.rawQuery("select " + "i_type" + "," + "i_money" + "," + "i_account" + "," + "i_rev1" + " FROM " + "rec_table" + " WHERE " + "i_date" + ">=? and " + "i_date" + " <=?" + "", new String[]{valneria.lib.DateUtils.getCurrentYearRange(Integer.valueOf(2)), valneria.lib.DateUtils.getCurrentYearRange(Integer.valueOf(3))});
        if (cursor4.moveToFirst()) {
            float expense4 = 0.0f;
            float income4 = 0.0f;
            do {
                boolean exclude = cursor4.getInt(3) == 1;
                if ((AppUtils.hideTransfers && !exclude) || !AppUtils.hideTransfers) {
                    float rate = AppUtils.parseFloatOrZero(AppUtils.lookupString(this.accountIds, this.accountRates, cursor4.getInt(2)));
                    if (rate == 0.0f) {
                        rate = 1.0f;
                    }
                    if (cursor4.getInt(0) == 1) {
                        expense4 += cursor4.getFloat(1) * rate;
                    }
                    if (cursor4.getInt(0) == 2) {
                        income4 += cursor4.getFloat(1) * rate;
                    }
                }
            } while (cursor4.moveToNext());
            expense = expense4;
            income = income4;
        } else {
            expense = 0.0f;
            income = 0.0f;
        }
        this.primaryAmounts.add(AppUtils.outSign + " " + AppUtils.currencyName + " " + AppUtils.formatNumber("###,###,##0.##;-###,###,##0.##", expense));
        this.secondaryAmounts.add(AppUtils.inSign + " " + AppUtils.currencyName + " " + AppUtils.formatNumber("###,###,##0.##;-###,###,##0.##", income));
        cursor4.close();
        // The database is closed once all four queries are done, and each later refresh asks
        // dbHelper for it again.
        db.close();
    }

    /**
     * Rebuilds every row list from the database but does not call notifyDataSetChanged, so a list
     * showing this adapter keeps its old views until it is notified.
     */
    public void refresh(Context context) {
        loadData(context);
    }

    @Override
    public int getCount() {
        // Always 4 once loadData has run, since rowTitles is cleared and refilled with four
        // titles.
        return this.rowTitles.size();
    }

    @Override
    public Object getItem(int position) {
        return this.rowTitles.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, which stays stable because the four rows are fixed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // The theme background, the icon and the ViewHolder are set only when a view is first
        // inflated; a recycled view keeps them.
        if (convertView == null) {
            // Inflated without a parent, so the root layout parameters from the XML are not
            // resolved against the list.
            convertView = this.inflater.inflate(R.layout.sum_layout, null);
            RelativeLayout bg = (RelativeLayout) convertView.findViewById(R.id.bg_sum_row);
            // Theme index 1 maps to trans2, 2 to trans3, and any other value to trans_main.
            switch (new ThemeHelper(this.context).getThemeIndex()) {
                case 1:
                    bg.setBackgroundResource(R.drawable.trans2);
                    break;
                case 2:
                    bg.setBackgroundResource(R.drawable.trans3);
                    break;
                default:
                    bg.setBackgroundResource(R.drawable.trans_main);
                    break;
            }
            holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.fName);
            holder.sum = (TextView) convertView.findViewById(R.id.fSum);
            holder.income = (TextView) convertView.findViewById(R.id.fIn);
            holder.date = (TextView) convertView.findViewById(R.id.fDate);
            holder.icon = (ImageView) convertView.findViewById(R.id.fIcon);
            holder.dailyTop = (TextView) convertView.findViewById(R.id.dailyTop);
            holder.dailyBody = (TextView) convertView.findViewById(R.id.dailyBody);
            this.rowCounter = Integer.valueOf(this.rowCounter + 1);
            // Every position gets the same home_daily icon, so a recycled view already shows the
            // right icon for any row.
            if (position == 0) {
                holder.icon.setImageResource(R.drawable.home_daily);
            }
            if (position == 1) {
                holder.icon.setImageResource(R.drawable.home_daily);
            }
            if (position == 2) {
                holder.icon.setImageResource(R.drawable.home_daily);
            }
            if (position == 3) {
                holder.icon.setImageResource(R.drawable.home_daily);
            }
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Today's row uses 20sp, the period row 14sp and the others 12sp.
        holder.dailyBody.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);
        // The 12sp default is applied first because a recycled view may still carry 20sp or 14sp
        // from another position; only positions 0 and 2 override it.
        if (position == 0) {
            holder.dailyBody.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0f);
        }
        if (position == 2) {
            holder.dailyBody.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f);
        }
        // All six lists are read at the same position, so each must hold an entry for every row
        // below getCount, or this throws IndexOutOfBoundsException.
        holder.name.setText(this.rowTitles.get(position).toString());
        holder.sum.setText(this.primaryAmounts.get(position).toString());
        holder.income.setText(this.secondaryAmounts.get(position).toString());
        holder.date.setText(this.rowDetails.get(position).toString());
        holder.dailyTop.setText(this.yearTexts.get(position).toString());
        holder.dailyBody.setText(this.dayTexts.get(position).toString());
        return convertView;
    }

    /**
     * Caches the seven child views of one sum_layout row, so a recycled view is rebound without
     * calling findViewById again.
     */
    private class ViewHolder {
        TextView date;
        TextView dailyBody;
        TextView dailyTop;
        ImageView icon;
        TextView income;
        TextView name;
        TextView sum;

        private ViewHolder() {
        }
    }
}
