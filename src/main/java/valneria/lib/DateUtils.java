/*
 * Static helpers that turn the device clock into yyyy/MM/dd strings, date ranges and localized
 * names, and convert epoch milliseconds into day or second gaps. Each range method builds one
 * Calendar at the period start, formats it, then moves the same Calendar to the period end and
 * formats it again. An int type then picks the start~end pair (1), the start (2) or the end (3),
 * and other values give an empty string. The monthly methods read a start day and end day from
 * default SharedPreferences, so their results follow those settings.
 */
package valneria.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lib.valneria.AppUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtils {
    /**
     * Gives the signed number of calendar days from d2 to d1 using day-of-year, ignoring time of
     * day. When the years differ it adds or subtracts one year's length: d1 on the 2nd of January
     * and d2 on the 31st of December of a 365-day year give 365 + (2 - 365) = 2, and swapped, 365
     * - 2 - 365 = -2.
     */
    public static int dayOffset(long d1, long d2) {
        Calendar cal1 = Calendar.getInstance();
        cal1.setTimeInMillis(d1);
        Calendar cal2 = Calendar.getInstance();
        cal2.setTimeInMillis(d2);

        int year1 = cal1.get(Calendar.YEAR);
        int year2 = cal2.get(Calendar.YEAR);
        int day1 = cal1.get(Calendar.DAY_OF_YEAR);
        int day2 = cal2.get(Calendar.DAY_OF_YEAR);

        if ((year1 - year2) > 0) {
            return cal2.getActualMaximum(Calendar.DAY_OF_YEAR) + (day1 - day2);
        } else if ((year1 - year2) < 0) {
            return day1 - day2 - cal1.getActualMaximum(Calendar.DAY_OF_YEAR);
        } else {
            return day1 - day2;
        }
    }

    /**
     * Mode 0 gives yyyy/MM/dd, mode 1 adds HH:mm:ss, mode 2 gives yyyyMMdd, and any other mode
     * gives an empty string. Calendar.MONTH is 0-based, hence the +1: the 5th of March becomes
     * yyyy/03/05.
     */
    public static String formatToday(int mode) {
        String strResult = "";
        Calendar cal = Calendar.getInstance();
        Integer year = cal.get(Calendar.YEAR);
        Integer month = cal.get(Calendar.MONTH);
        Integer day = cal.get(Calendar.DAY_OF_MONTH);
        if (mode == 0) {
            strResult = year + "/" + padTwoDigits(month + 1) + "/" + padTwoDigits(day);
        } else if (mode == 1) {
            Date date = new java.util.Date();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
            strResult = sdf.format(date);
        } else if (mode == 2) {
            strResult = year + "" + padTwoDigits(month + 1) + "" + padTwoDigits(day);
        }
        return strResult;
    }

    /**
     * month is 0-based, so (2024, 1) gives "29" and (2023, 1) gives "28".
     */
    public static String maxDayOfMonth(int year, int month) {
        Calendar cal = Calendar.getInstance();
        // Day 1 keeps the lenient calendar inside the requested month; left at today's 31st, a
        // 30-day or shorter target month would roll into the next month and report that month's
        // length.
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        return Integer.toString(cal.getActualMaximum(Calendar.DAY_OF_MONTH));
    }

    /**
     * Both preference days are numeric strings, so a non-numeric value makes parseInt throw
     * NumberFormatException; 0 means the month's first or last day.
     */
    public static String getPeriodRange(Context context, int type) {
        String dateStr = "";
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        int monthStart = Integer.parseInt(sharedPref.getString("keyMonthStart","0"));
        int monthEnd = Integer.parseInt(sharedPref.getString("keyMonthEnd","0"));

        Calendar c1 = Calendar.getInstance();
        Calendar c2 = Calendar.getInstance();

        if (monthStart == 0) {
            c1.set(Calendar.DAY_OF_MONTH, 1);
        } else {
            c1.set(Calendar.DAY_OF_MONTH, monthStart);
            // c1 keeps today's time, so this compares dates. When today is before the start day,
            // the period began last month: today the 10th with start day 25 gives the 25th of the
            // previous month, and from January the month rolls back into December of the year
            // before.
            if (c2.compareTo(c1) < 0) {
                c1.set(Calendar.MONTH, c1.get(Calendar.MONTH) - 1);
            }
        }

        Integer year = c1.get(Calendar.YEAR);
        Integer month = c1.get(Calendar.MONTH);
        Integer day = c1.get(Calendar.DAY_OF_MONTH);
        StringBuilder sb1 = new StringBuilder()
                .append(year).append("/")
                .append(padTwoDigits(month + 1)).append("/")
                .append(padTwoDigits(day));

        // With no end day, the period ends on the last day of the start month. Otherwise it ends
        // on that day in the following month, so a start of Feb 25 with an end day of 24 gives Mar
        // 24, or on that month's last day when it is shorter: Jan 25 and 31 give Feb 28.
        if (monthEnd == 0) {
            c1.set(Calendar.DAY_OF_MONTH, c1.getActualMaximum(Calendar.DAY_OF_MONTH));
        } else {
            c1.add(Calendar.MONTH, 1);
            c1.set(Calendar.DAY_OF_MONTH, Math.min(monthEnd, c1.getActualMaximum(Calendar.DAY_OF_MONTH)));
        }

        year = c1.get(Calendar.YEAR);
        month = c1.get(Calendar.MONTH);
        day = c1.get(Calendar.DAY_OF_MONTH);
        StringBuilder sb2 = new StringBuilder()
                .append(year).append("/")
                .append(padTwoDigits(month + 1)).append("/")
                .append(padTwoDigits(day));

        if (type == 1) {
            dateStr = sb1.toString() + "~" + sb2.toString();
        }

        if (type == 2) {
            dateStr = sb1.toString();
        }

        if (type == 3) {
            dateStr = sb2.toString();
        }

        return dateStr;
    }

    /**
     * Starts the period in the given 0-based month of the current year shifted by offset years.
     * Unlike getPeriodRange, today's date never moves the start back a month.
     */
    public static String getPeriodRangeForYearOffset(Context context, int month, int type, int offset) {
        String dateStr = "";
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        int monthStart = Integer.parseInt(sharedPref.getString("keyMonthStart","0"));
        int monthEnd = Integer.parseInt(sharedPref.getString("keyMonthEnd","0"));

        Calendar c1 = Calendar.getInstance();

        if (monthStart == 0) {
            c1.set(Calendar.DAY_OF_MONTH, 1);
        } else {
            c1.set(Calendar.DAY_OF_MONTH, monthStart);
        }

        Integer year = c1.get(Calendar.YEAR);
        year += offset;
        c1.set(Calendar.YEAR, year);
        c1.set(Calendar.MONTH, month);
        year = c1.get(Calendar.YEAR);
        Integer monthValue = c1.get(Calendar.MONTH);
        Integer day = c1.get(Calendar.DAY_OF_MONTH);
        StringBuilder sb1 = new StringBuilder()
                .append(year).append("/")
                .append(padTwoDigits(monthValue + 1)).append("/")
                .append(padTwoDigits(day));

        if (monthEnd == 0) {
            c1.set(Calendar.DAY_OF_MONTH, c1.getActualMaximum(Calendar.DAY_OF_MONTH));
        } else {
            // Setting day 1 with month + 1 avoids overflow before the clamp, and month 11 rolls
            // into January. Start day 25 and end day 24 then give yyyy/12/25~(yyyy+1)/01/24.
            c1.set(year, month + 1, 1);
            c1.set(Calendar.DAY_OF_MONTH, Math.min(monthEnd, c1.getActualMaximum(Calendar.DAY_OF_MONTH)));
        }

        year = c1.get(Calendar.YEAR);
        monthValue = c1.get(Calendar.MONTH);
        day = c1.get(Calendar.DAY_OF_MONTH);
        StringBuilder sb2 = new StringBuilder()
                .append(year).append("/")
                .append(padTwoDigits(monthValue + 1)).append("/")
                .append(padTwoDigits(day));

        if (type == 1) {
            dateStr = sb1.toString() + "~" + sb2.toString();
        }

        if (type == 2) {
            dateStr = sb1.toString();
        }

        if (type == 3) {
            dateStr = sb2.toString();
        }

        return dateStr;
    }

    /**
     * Finds the current period as getPeriodRange does, then shifts it by monthsOffset, negative
     * for earlier periods. type is a boxed Integer, so a null type throws NullPointerException.
     */
    public static String getPeriodRangeForMonthOffset(Context context, Integer type, int monthsOffset) {
        String dateStr = "";
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        int monthStart = Integer.parseInt(sharedPref.getString("keyMonthStart","0"));
        int monthEnd = Integer.parseInt(sharedPref.getString("keyMonthEnd","0"));

        Calendar c1 = Calendar.getInstance();
        Calendar c2 = Calendar.getInstance();

        if (monthStart == 0) {
            c1.set(Calendar.DAY_OF_MONTH, 1);
        } else {
            c1.set(Calendar.DAY_OF_MONTH, monthStart);
            if (c2.compareTo(c1) < 0) {
                c1.set(Calendar.MONTH, c1.get(Calendar.MONTH) - 1);
            }
        }

        // Today the 10th of March, start day 25 and offset -1 give a start of the 25th of January.
        // With end day 24, the end is the 24th of February.
        c1.set(Calendar.MONTH, c1.get(Calendar.MONTH) + monthsOffset);

        Integer year = c1.get(Calendar.YEAR);
        Integer month = c1.get(Calendar.MONTH);
        Integer day = c1.get(Calendar.DAY_OF_MONTH);
        StringBuilder sb1 = new StringBuilder()
                .append(year).append("/")
                .append(padTwoDigits(month + 1)).append("/")
                .append(padTwoDigits(day));

        if (monthEnd == 0) {
            c1.set(Calendar.DAY_OF_MONTH, c1.getActualMaximum(Calendar.DAY_OF_MONTH));
        } else {
            c1.add(Calendar.MONTH, 1);
            c1.set(Calendar.DAY_OF_MONTH, Math.min(monthEnd, c1.getActualMaximum(Calendar.DAY_OF_MONTH)));
        }

        year = c1.get(Calendar.YEAR);
        month = c1.get(Calendar.MONTH);
        day = c1.get(Calendar.DAY_OF_MONTH);
        StringBuilder sb2 = new StringBuilder()
                .append(year).append("/")
                .append(padTwoDigits(month + 1)).append("/")
                .append(padTwoDigits(day));

        if (type == 1) {
            dateStr = sb1.toString() + "~" + sb2.toString();
        }

        if (type == 2) {
            dateStr = sb1.toString();
        }

        if (type == 3) {
            dateStr = sb2.toString();
        }

        // Logs the offset at error level under tag DATE on every call.
        Log.e("DATE", Integer.toString(monthsOffset));
        return dateStr;
    }

    /**
     * Runs from the locale's first day of week through six days later. Setting DAY_OF_WEEK stays
     * within the calendar's current week, so the start can fall in the previous month or year.
     */
    public static String getWeekRange(Integer type) {
        String dateStr = "";
        Calendar c1 = Calendar.getInstance();
        c1.set(Calendar.DAY_OF_WEEK, c1.getFirstDayOfWeek());

        Integer year = c1.get(Calendar.YEAR);
        Integer month = c1.get(Calendar.MONTH);
        Integer day = c1.get(Calendar.DAY_OF_MONTH);
        StringBuilder sb1 = new StringBuilder()
                .append(year).append("/")
                .append(padTwoDigits(month + 1)).append("/")
                .append(padTwoDigits(day));

        c1.add(Calendar.DATE, 6);
        year = c1.get(Calendar.YEAR);
        month = c1.get(Calendar.MONTH);
        day = c1.get(Calendar.DAY_OF_MONTH);
        StringBuilder sb2 = new StringBuilder()
                .append(year).append("/")
                .append(padTwoDigits(month + 1)).append("/")
                .append(padTwoDigits(day));

        if (type == 1) {
            dateStr = sb1.toString() + "~" + sb2.toString();
        }

        if (type == 2) {
            dateStr = sb1.toString();
        }

        if (type == 3) {
            dateStr = sb2.toString();
        }
        return dateStr;
    }

    /**
     * Here type 1 appends the current HH:mm:ss and type 0 gives the date alone, a numbering unlike
     * the range methods.
     */
    public static String getDayLabel(Integer type, int daysOffset) {
        String dateStr = "";
        Calendar cal = Calendar.getInstance();
        // An out-of-range DAY_OF_YEAR rolls leniently, so offset -1 on the 1st of January yields
        // the 31st of December of the previous year.
        cal.set(Calendar.DAY_OF_YEAR, cal.get(Calendar.DAY_OF_YEAR) + daysOffset);
        Integer year = cal.get(Calendar.YEAR);
        Integer month = cal.get(Calendar.MONTH);
        Integer day = cal.get(Calendar.DAY_OF_MONTH);
        Integer hour = cal.get(Calendar.HOUR_OF_DAY);
        Integer minute = cal.get(Calendar.MINUTE);
        Integer second = cal.get(Calendar.SECOND);

        if (type == 1) {
            dateStr = year + "/" + padTwoDigits(month + 1) + "/" + padTwoDigits(day) + " " +
                      padTwoDigits(hour) + ":" + padTwoDigits(minute) + ":" + padTwoDigits(second);
        }
        if (type == 0) {
            dateStr = year + "/" + padTwoDigits(month + 1) + "/" + padTwoDigits(day);
        }
        return dateStr;
    }

    /**
     * Uses the default locale. On a ParseException it prints the trace and returns null, so
     * callers must check for null.
     */
    public static Date parseDate(String dateStr, String formatStr) {
        SimpleDateFormat sdf = new SimpleDateFormat(formatStr);
        Date date = null;
        try {
            date = sdf.parse(dateStr);
        } catch (ParseException ex) {
            ex.printStackTrace();
        }
        return date;
    }

    /**
     * Each timestamp is truncated to whole seconds before the absolute difference is taken, so 999
     * ms and 1001 ms count as 1 second apart.
     */
    public static long secondsBetween(long start, long stop) {
        Calendar startDate = Calendar.getInstance();
        startDate.setTimeInMillis(start);
        Calendar stopDate = Calendar.getInstance();
        stopDate.setTimeInMillis(stop);

        long startDiff = startDate.getTimeInMillis()/1000;
        long stopDiff = stopDate.getTimeInMillis()/1000;
        if (stopDiff > startDiff) {
            return stopDiff - startDiff;
        }
        return startDiff - stopDiff;
    }

    /**
     * Only a one-character result gets a leading zero: 5 gives "05", while 12, 123 and -5 stay as
     * they are.
     */
    public static String padTwoDigits(int num) {
        String result = num + "";
        if (result.length() == 1) {
            result = "0" + result;
        }
        return result;
    }

    /**
     * Types 1 to 3 span the 1st of January to the 31st of December of this year. Type 4 returns
     * today minus eight months and type 5 returns today.
     */
    public static String getCurrentYearRange(Integer type) {
        String dateStr = "";
        Calendar c1 = Calendar.getInstance();
        c1.set(Calendar.DAY_OF_YEAR, 1);

        Integer year = c1.get(Calendar.YEAR);
        Integer month = c1.get(Calendar.MONTH);
        Integer day = c1.get(Calendar.DAY_OF_MONTH);
        StringBuilder sb1 = new StringBuilder()
                .append(year).append("/")
                .append(padTwoDigits(month + 1)).append("/")
                .append(padTwoDigits(day));

        // Adding a year and then subtracting a day lands on the 31st of December whether or not
        // the year is a leap year.
        c1.add(Calendar.YEAR, 1);
        c1.add(Calendar.DATE, -1);
        year = c1.get(Calendar.YEAR);
        month = c1.get(Calendar.MONTH);
        day = c1.get(Calendar.DAY_OF_MONTH);
        StringBuilder sb2 = new StringBuilder()
                .append(year).append("/")
                .append(padTwoDigits(month + 1)).append("/")
                .append(padTwoDigits(day));


        if (type == 1) {
            dateStr = sb1.toString() + "~" + sb2.toString();
        }

        if (type == 2) {
            dateStr = sb1.toString();
        }

        if (type == 3) {
            dateStr = sb2.toString();
        }

        if (type == 4) {
            Calendar c2 = Calendar.getInstance();
            // add clamps the day to the target month, so eight months back from the 31st of
            // October gives February's 28th or 29th.
            c2.add(Calendar.MONTH, -8);
            year = c2.get(Calendar.YEAR);
            month = c2.get(Calendar.MONTH);
            day = c2.get(Calendar.DAY_OF_MONTH);
            dateStr = year + "/" + padTwoDigits(month + 1) + "/" + padTwoDigits(day);
        }

        if (type == 5) {
            Calendar c2 = Calendar.getInstance();
            year = c2.get(Calendar.YEAR);
            month = c2.get(Calendar.MONTH);
            day = c2.get(Calendar.DAY_OF_MONTH);
            dateStr = year + "/" + padTwoDigits(month + 1) + "/" + padTwoDigits(day);
        }
        return dateStr;
    }

    /**
     * The same range as getCurrentYearRange, for the current year plus offset.
     */
    public static String getYearRange(Integer type, int offset) {
        String dateStr = "";
        Calendar c1 = Calendar.getInstance();
        c1.set(Calendar.DAY_OF_YEAR, 1);
        c1.set(Calendar.YEAR, c1.get(Calendar.YEAR) + offset);

        Integer year = c1.get(Calendar.YEAR);
        Integer month = c1.get(Calendar.MONTH);
        Integer day = c1.get(Calendar.DAY_OF_MONTH);
        StringBuilder sb1 = new StringBuilder()
                .append(year).append("/")
                .append(padTwoDigits(month + 1)).append("/")
                .append(padTwoDigits(day));

        c1.add(Calendar.YEAR, 1);
        c1.add(Calendar.DATE, -1);
        year = c1.get(Calendar.YEAR);
        month = c1.get(Calendar.MONTH);
        day = c1.get(Calendar.DAY_OF_MONTH);
        StringBuilder sb2 = new StringBuilder()
                .append(year).append("/")
                .append(padTwoDigits(month + 1)).append("/")
                .append(padTwoDigits(day));


        if (type == 1) {
            dateStr = sb1.toString() + "~" + sb2.toString();
        }

        if (type == 2) {
            dateStr = sb1.toString();
        }

        if (type == 3) {
            dateStr = sb2.toString();
        }
        return dateStr;
    }

    /**
     * Abbreviated stand-alone month name, offset months from now: Taiwan locale when
     * AppUtils.language is zh-TW (case-insensitive), English otherwise.
     */
    public static String getMonthName(int offset) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, offset);

        SimpleDateFormat month_date;
        if(AppUtils.language.equalsIgnoreCase("zh-TW")){
            month_date = new SimpleDateFormat("LLL", Locale.TAIWAN);// 月份
        }else{
            month_date = new SimpleDateFormat("LLL", Locale.ENGLISH);// 月份
        }

        String month_name = month_date.format(calendar.getTime());
        return month_name;
    }

    /**
     * Full weekday name for today shifted by offset days, with the same language rule as
     * getMonthName.
     */
    public static String getWeekdayName(int offset) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, offset);

        SimpleDateFormat week_date;
        if(AppUtils.language.equalsIgnoreCase("zh-TW")){
            week_date = new SimpleDateFormat("EEEE", Locale.TAIWAN);// 完整星期
        }else{
            week_date = new SimpleDateFormat("EEEE", Locale.ENGLISH);// 完整星期
        }
        String week_name = week_date.format(calendar.getTime()); //获取只是星期的(周几)

        return week_name;
    }

    public static String getShortWeekday(int offset) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, offset);

        // %ta uses the default format locale, not AppUtils.language.
        String week_name = String.format("%ta", calendar); //获取只是星期的(周几)

        return week_name;
    }
}
