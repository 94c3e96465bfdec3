/*
 * Robolectric tests of the pie chart screen. Helpers write categories and expense records straight
 * into the SQLite tables and open the chart for January 2020. One test draws the chart view into a
 * bitmap and reads pixels to check where the slices lie and that a tapped slice is pulled out.
 * Another checks percentage rounding in the list rows. The last drives the app from the home grid
 * through the month pie, the income tab, the sub-category drill-down, the next-month button and
 * the add dialog, checking the extras of each Intent started.
 */
package valneria.viewcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.lib.cwmoneyex.R;
import com.lib.valneria.MainMenu;

import org.achartengine.GraphicalView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import valneria.backup.DbHelper;
import valneria.lib.DateUtils;

/**
 * NATIVE graphics mode makes Canvas drawing really rasterise, so getPixel returns the colors the
 * chart drew; the pixel assertions below depend on it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PieChartTest {

    /**
     * Writes one category and one expense of the given amount dated 2020/01/15, inside the range
     * january2020 opens. The new row id returned by insert becomes the record's i_kind, so the
     * amount is counted under that category; i_type "1" is the expense type used by the other
     * record helpers.
     */
    private static long addKindWithExpense(SQLiteDatabase db, String name, String money) {
        ContentValues kind = new ContentValues();
        kind.put("kindtext", name);
        kind.put("pic", "k1");
        long id = db.insert("kind_table", null, kind);
        ContentValues rec = new ContentValues();
        rec.put("i_money", money);
        rec.put("i_date", "2020/01/15");
        rec.put("i_kind", id);
        rec.put("i_account", 0);
        rec.put("i_type", "1");
        db.insert("rec_table", null, rec);
        return id;
    }

    /**
     * Runs the view's full draw pass into an offscreen 400x400 ARGB bitmap, the same size the
     * chart is laid out at, so fixed pixel coordinates map onto the pie.
     */
    private static Bitmap draw(View chart) {
        Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        chart.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The expense pie of January 2020. */
    private static PieChart january2020() {
        // The Month mode and the explicit 2020/01/01 to 2020/01/31 range make the seeded records
        // count no matter what today's date is.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PieChart.class)
                .putExtra("piemode", PieChart.PieMode.Month).putExtra("kind", "-1")
                .putExtra("mode", 0).putExtra("add", 0)
                .putExtra("startDate", "2020/01/01").putExtra("endDate", "2020/01/31");
        // setup() runs create, start and resume, so the chart and the list exist before the caller
        // looks up views.
        return Robolectric.buildActivity(PieChart.class, intent).setup().get();
    }

    @Test
    public void slicesFollowTheTotalsAndATapPullsOutTheSliceUnderIt() {
        // The activity reads the same database, so rows inserted here before january2020() are the
        // ones the chart sums.
        SQLiteDatabase db = new DbHelper(RuntimeEnvironment.getApplication()).getDatabase();
        addKindWithExpense(db, "Food", "30");
        addKindWithExpense(db, "Bus", "10");
        PieChart activity = january2020();

        ViewGroup area = activity.findViewById(R.id.chart_area);
        View chart = null;
        // Picks the GraphicalView child of the chart area; if there is none, chart stays null and
        // the measure call fails the test.
        for (int i = 0; i < area.getChildCount(); i++) {
            if (area.getChildAt(i) instanceof GraphicalView) chart = area.getChildAt(i);
        }
        // Measuring and laying out by hand at exactly 400x400 fixes the geometry the pixel checks
        // rely on, whatever the host window size is.
        chart.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        chart.layout(0, 0, 400, 400);

        // Pie of radius 140 around (200,200), drawn clockwise from 9 o'clock: Food (30 of 40)
        // takes 270 degrees, up to 6 o'clock; Bus the last quarter, lower left.
        Bitmap before = draw(chart);
        // (270,270) is 70 px right of and 70 px below the centre, about 99 px out. Clockwise from
        // 9 o'clock that lies between 3 and 6 o'clock, which is inside Food's 270 degrees.
        assertEquals(activity.sliceColors[0], before.getPixel(270, 270));
        // (130,270) is 70 px left of and 70 px below the centre, between 6 and 9 o'clock, so it
        // lies in Bus's quarter.
        assertEquals(activity.sliceColors[1], before.getPixel(130, 270));
        // (96,304) is 104 px left and 104 px down, about 147 px out, on the bisector of the Bus
        // slice but past radius 140, so it is not yet Bus-colored.
        assertNotEquals(activity.sliceColors[1], before.getPixel(96, 304));

        // DOWN and UP at the same point 50 ms apart form a tap. Idling the main looper afterwards
        // runs any posted handling before the chart is redrawn.
        long t = SystemClock.uptimeMillis();
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 130, 270, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 130, 270, 0));
        shadowOf(Looper.getMainLooper()).idle();

        // The tapped Bus slice is drawn pulled out, past the pie's edge.
        assertEquals(activity.sliceColors[1], draw(chart).getPixel(96, 304));
    }

    /**
     * Builds a fresh row view from the adapter and joins the title and amount texts with a space,
     * giving strings such as "Food (75%) Total NT$ 30".
     */
    private static String row(ListView list, int position) {
        View view = list.getAdapter().getView(position, null, list);
        return ((TextView) view.findViewById(R.id.chartTitle)).getText() + " "
                + ((TextView) view.findViewById(R.id.chartOut)).getText();
    }

    @Test
    public void sharesOfFractionalTotalsAddUpToAHundred() {
        SQLiteDatabase db = new DbHelper(RuntimeEnvironment.getApplication()).getDatabase();
        // Total 255.5: 150.5/255.5 = 0.5890 gives 58.9% and 105/255.5 = 0.4110 gives 41.1%, which
        // together make 100.0. Only the prefix is checked, and the row text is the failure
        // message.
        addKindWithExpense(db, "Tea", "150.5");
        addKindWithExpense(db, "Bus", "105");
        ListView list = january2020().findViewById(R.id.chartlist);
        assertTrue(row(list, 0), row(list, 0).startsWith("Tea (58.9%) "));
        assertTrue(row(list, 1), row(list, 1).startsWith("Bus (41.1%) "));
    }

    /**
     * Robolectric's getNextStartedActivity takes the Intent off the shadow's queue, so repeated
     * calls return successive starts.
     */
    private static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void theHomeChartMenuOpensTheMonthPieAndItsControlsOpenTheNextScreens() {
        Context context = RuntimeEnvironment.getApplication();
        // Committed before MainMenu is built, which reads them at startup: English for the text
        // assertions, keyAlertVer equal to the current app_ver, Pref_FirstUse 1 and automatic
        // backup "0".
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("keyLang", "en")
                .putInt("Pref_FirstUse", 1).putString("keyAlertVer", context.getString(R.string.app_ver))
                .putString("keyAutoBackup", "0").commit();
        DbHelper db = new DbHelper(context);
        db.addKind("Bus", "k2");
        String today = DateUtils.formatToday(0);
        String now = DateUtils.formatToday(1);
        // Argument order is money, date, kind, sub-kind, account, and the ninth argument is the
        // type. This is a 30 expense in kind 1, then a 10 expense in the new kind 2 (Bus), then a
        // 50 income ("2") in income kind 1.
        db.addRecord("30", today, "1", "1", "1", "", "1", now, "1", "", "", "", "", "0", "1", "");
        db.addRecord("10", today, "2", "0", "1", "", "1", now, "1", "", "", "", "", "0", "1", "");
        db.addRecord("50", today, "1", "1", "1", "", "1", now, "2", "", "", "", "", "0", "1", "");
        db.close();
        // Grid position 3 opens a chooser dialog, and item 0 of that dialog starts the month pie.
        MainMenu home = Robolectric.buildActivity(MainMenu.class).setup().get();
        ((GridView) home.findViewById(R.id.myGrid)).performItemClick(null, 3, 3);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent month = next(home);

        PieChart pie = Robolectric.buildActivity(PieChart.class, month).setup().get();
        ListView list = pie.findViewById(R.id.chartlist);
        // Only the two expense categories appear. Food is 30 of 40 = 75%, and the 50 income is
        // left out of the total.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Food (75%) Total NT$ 30", row(list, 0));
        assertEquals("Total NT$ 40", ((TextView) pie.findViewById(R.id.text_total)).getText().toString());

        // The income tab finishes this screen and starts a new PieChart, whose only slice is the
        // 50 Salary record.
        pie.findViewById(R.id.opt_2).performClick();
        assertTrue(pie.isFinishing());
        PieChart income = Robolectric.buildActivity(PieChart.class, next(pie)).setup().get();
        assertEquals("Salary (100%) Total NT$ 50", row((ListView) income.findViewById(R.id.chartlist), 0));

        // A fresh pie is built from the same month Intent because the previous one has finished.
        pie = Robolectric.buildActivity(PieChart.class, month).setup().get();
        list = pie.findViewById(R.id.chartlist);
        // Tapping the Food row opens a PieChart of its sub-categories, where Meals holds the whole
        // 30. Tapping Meals then opens the records list with "kinds" set to "1".
        list.performItemClick(null, 0, 0);
        PieChart food = Robolectric.buildActivity(PieChart.class, next(pie)).setup().get();
        ListView subKinds = food.findViewById(R.id.chartlist);
        assertEquals("Meals (100%) Total NT$ 30", row(subKinds, 0));
        subKinds.performItemClick(null, 0, 0);
        Intent records = next(food);
        assertEquals(RecView.class.getName(), records.getComponent().getClassName());
        assertEquals("1", records.getStringExtra("kinds"));

        // The next-month button starts a pie with "add" 1 and the period start one month on.
        pie.findViewById(R.id.mBtnNextMonth).performClick();
        Intent nextMonth = next(pie);
        assertEquals(1, nextMonth.getIntExtra("add", 0));
        assertEquals(DateUtils.getPeriodRangeForMonthOffset(context, 2, 1), nextMonth.getStringExtra("startDate"));

        // The add button's chooser item 0 opens the expense form with exdate set to the pie's
        // start date.
        pie.findViewById(R.id.mBtnAdd).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent expense = next(pie);
        assertEquals(OutView.class.getName(), expense.getComponent().getClassName());
        assertEquals(month.getStringExtra("startDate"), expense.getStringExtra("exdate"));
    }
}
