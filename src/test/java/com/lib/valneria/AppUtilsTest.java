/*
 * Robolectric tests of two AppUtils helpers against the app's real resources: icon lookup by name
 * with its fallback icons, and switching language and reading texts back through getString.
 */
package com.lib.valneria;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.lib.cwmoneyex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    @Test
    public void iconLookupFindsTheNamedIconAndFallsBackForAnUnknownName() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(R.drawable.k10, AppUtils.findExpenseDrawableId(context, "k10"));
        // an expense icon falls back to k99, an income icon to i99
        assertEquals(R.drawable.k99, AppUtils.findExpenseDrawableId(context, "no_such_icon"));
        assertEquals(R.drawable.i99, AppUtils.findIncomeDrawableId(context, "no_such_icon"));
    }

    @Test
    public void eachLanguageChoiceShowsItsOwnTexts() {
        Context context = RuntimeEnvironment.getApplication();
        // setLanguage changes the context's configuration, so the following getString on the same
        // context returns that language; calling it twice shows the second call replaces the
        // first.
        AppUtils.setLanguage(context, "zh-TW");
        assertEquals("今天", context.getString(R.string.main_sum1));
        AppUtils.setLanguage(context, "en");
        assertEquals("Today", context.getString(R.string.main_sum1));
    }
}
