/*
 * Tests the date helpers: day offsets, month and weekday names counted from today, and the period
 * ranges built from the keyMonthStart and keyMonthEnd preferences. Ranges come back as start~end
 * strings in yyyy/MM/dd form, which the tests split or parse and compare with ranges computed
 * through Calendar. Most expectations are worked out from the current date, so they hold on
 * whatever day the suite runs.
 */
package valneria.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class DateUtilsTest {

    /**
     * Stores the period's start and end days as strings and returns the context that the helpers
     * read them from.
     */
    private Context periodDays(String start, String end) {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("keyMonthStart", start).putString("keyMonthEnd", end).commit();
        return context;
    }

    /**
     * It moves to day 1 before adding a month, so a start on the 28th to the 31st cannot spill
     * into a later month. For example, a start in January gives the last day of February, the 28th
     * or 29th.
     */
    private static String lastDayOfTheMonthAfter(String start) {
        Calendar c = Calendar.getInstance();
        c.setTime(DateUtils.parseDate(start, "yyyy/MM/dd"));
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MONTH, 1);
        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
        return new SimpleDateFormat("yyyy/MM/dd", Locale.ENGLISH).format(c.getTime());
    }

    @Test
    public void dayOffsetCountsCalendarDaysAcrossAYearEnd() {
        // The two times are 50 hours apart, yet the offset is 3, so it counts calendar days rather
        // than 24-hour spans and changes sign with the argument order.
        long dec30 = new GregorianCalendar(2023, Calendar.DECEMBER, 30, 23, 0).getTimeInMillis();
        long jan2 = new GregorianCalendar(2024, Calendar.JANUARY, 2, 1, 0).getTimeInMillis();
        assertEquals(3, DateUtils.dayOffset(jan2, dec30));
        assertEquals(-3, DateUtils.dayOffset(dec30, jan2));
    }

    @Test
    public void periodOfLastMonthRunsFromItsFirstToItsLastDay() {
        // With both days at 0 the period is the calendar month. Passing 1 as the second argument
        // returns the whole start~end range, and the offset -1 selects last month.
        Context context = periodDays("0", "0");
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MONTH, -1);
        String first = String.format("%04d/%02d/01", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1);
        String last = String.format("%04d/%02d/%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
                c.getActualMaximum(Calendar.DAY_OF_MONTH));
        assertEquals(first + "~" + last, DateUtils.getPeriodRangeForMonthOffset(context, 1, -1));
    }

    @Test
    public void customPeriodContainingTodayRunsFromThe25thOverTheMonthsEndToThe24th() {
        Context context = periodDays("25", "24");
        // Passing 2 returns only the start date and passing 3 only the end date, so each is parsed
        // on its own.
        Date start = DateUtils.parseDate(DateUtils.getPeriodRangeForMonthOffset(context, 2, 0), "yyyy/MM/dd");
        Date end = DateUtils.parseDate(DateUtils.getPeriodRangeForMonthOffset(context, 3, 0), "yyyy/MM/dd");

        Calendar c = Calendar.getInstance();
        c.setTime(start);
        assertEquals(25, c.get(Calendar.DAY_OF_MONTH));
        // A period from the 25th to the 24th spans one month less a day, so the start plus one
        // month minus one day must equal the end.
        c.add(Calendar.MONTH, 1);
        c.add(Calendar.DATE, -1);
        assertEquals(c.getTime(), end);

        Calendar today = Calendar.getInstance();
        // Noon keeps the check away from midnight. Today must fall between the start and the end
        // day inclusive, which is why a full day is added to the end.
        today.set(Calendar.HOUR_OF_DAY, 12);
        assertTrue(!today.getTime().before(start) && today.getTime().before(new Date(end.getTime() + 86400000L)));
    }

    @Test
    public void monthNameCountsItsOffsetInMonths() {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MONTH, 1);
        assertEquals(new SimpleDateFormat("LLL", Locale.ENGLISH).format(c.getTime()), DateUtils.getMonthName(1));
    }

    @Test
    public void weekdayNameCountsItsOffsetInDays() {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, 1);
        assertEquals(new SimpleDateFormat("EEEE", Locale.ENGLISH).format(c.getTime()), DateUtils.getWeekdayName(1));
    }

    @Test
    public void shortWeekdayCountsItsOffsetInDays() {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, 1);
        assertEquals(String.format("%ta", c), DateUtils.getShortWeekday(1));
    }

    @Test
    public void periodEndingOnThe31stEndsOnTheLastDayOfTheMonthAfterItsStart() {
        // Not every month has a 31st, so a period from the 28th that ends on the 31st must end on
        // the last day of the month after its start, for example the 30th in a 30-day month.
        String[] range = DateUtils.getPeriodRange(periodDays("28", "31"), 1).split("~");
        assertEquals(lastDayOfTheMonthAfter(range[0]), range[1]);
    }

    @Test
    public void periodsEndingOnThe31stEndInTheMonthAfterTheirStartWhateverTheMonth() {
        Context context = periodDays("28", "31");
        // Twelve offsets cover every month length, and both the month-offset and the year-offset
        // forms are checked against the same rule.
        for (int i = 0; i < 12; i++) {
            String[] range = DateUtils.getPeriodRangeForMonthOffset(context, 1, i).split("~");
            assertEquals(lastDayOfTheMonthAfter(range[0]), range[1]);
            range = DateUtils.getPeriodRangeForYearOffset(context, i, 1, 0).split("~");
            assertEquals(lastDayOfTheMonthAfter(range[0]), range[1]);
        }
    }
}
