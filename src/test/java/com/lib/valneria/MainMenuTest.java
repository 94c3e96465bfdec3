/*
 * Robolectric tests of MainMenu reading today's records from the database. Records are written
 * through DbHelper before or after the activity is built, and the summary list rows are inflated
 * through the adapter and checked. A further test restores the activity from saved state without
 * resuming it and delivers a cancelled result for request code 9001, which must finish the screen.
 */
package com.lib.valneria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.lib.cwmoneyex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import valneria.backup.DbHelper;
import valneria.lib.DateUtils;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    @Test
    public void homeSummaryShowsTheRecordsSavedToday() {
        Context context = RuntimeEnvironment.getApplication();
        DbHelper db = new DbHelper(context);
        String today = DateUtils.formatToday(0);
        String now = DateUtils.formatToday(1);
        // The two records differ in amount and in the ninth argument, "1" and "2"; the summary is
        // expected to show 120 in fSum and 300 in fIn.
        db.addRecord("120", today, "1", "1", "1", "", "1", now, "1", "", "", "", "", "0", "1", "");
        db.addRecord("300", today, "1", "1", "1", "", "1", now, "2", "", "", "", "", "0", "1", "");
        db.close();

        MainMenu main = Robolectric.buildActivity(MainMenu.class).setup().get();

        assertEquals(4, ((GridView) main.findViewById(R.id.myGrid)).getAdapter().getCount());
        ListView summary = (ListView) main.findViewById(R.id.sumlist);
        assertEquals(4, summary.getAdapter().getCount());
        // All four summary rows are checked, each expected to end with the same totals because the
        // only records are today's.
        for (int row = 0; row < 4; row++) {
            View view = summary.getAdapter().getView(row, null, summary);
            assertTrue(((TextView) view.findViewById(R.id.fSum)).getText().toString().endsWith(" 120"));
            assertTrue(((TextView) view.findViewById(R.id.fIn)).getText().toString().endsWith(" 300"));
        }
    }

    @Test
    public void aRecreatedHomeScreenRefreshesThePagesItShows() {
        Context context = RuntimeEnvironment.getApplication();
        // Recreated before the record is added, so the row shows 75 only if refreshFragments
        // reaches the fragments the recreated activity holds.
        MainMenu main = Robolectric.buildActivity(MainMenu.class).setup().recreate().get();
        DbHelper db = new DbHelper(context);
        db.addRecord("75", DateUtils.formatToday(0), "1", "1", "1", "", "1", DateUtils.formatToday(1), "1", "", "", "", "", "0", "1", "");
        db.close();

        main.refreshFragments();

        ListView summary = (ListView) main.findViewById(R.id.sumlist);
        // Only the first row is inflated and checked here.
        View view = summary.getAdapter().getView(0, null, summary);
        assertTrue(((TextView) view.findViewById(R.id.fSum)).getText().toString().endsWith(" 75"));
    }

    @Test
    public void aRecreatedHomeScreenHandsAResultThatComesBeforeItResumesToTheRestoredPages() {
        ActivityController<MainMenu> first = Robolectric.buildActivity(MainMenu.class).setup();
        Bundle saved = new Bundle();
        // State is saved before destroying so a second instance can be built from it.
        first.saveInstanceState(saved).pause().stop().destroy();
        // The lifecycle stops at postCreate without resume, so the result below arrives before the
        // activity resumes.
        MainMenu main = Robolectric.buildActivity(MainMenu.class)
                .create(saved).start().restoreInstanceState(saved).postCreate(saved).get();

        // The password gate answers "cancelled", which closes the home screen.
        main.onActivityResult(9001, Activity.RESULT_CANCELED, null);

        assertTrue(main.isFinishing());
    }
}
