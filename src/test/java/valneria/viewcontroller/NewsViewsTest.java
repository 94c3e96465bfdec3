/*
 * Checks that setting up NewsViews binds its newslist, back button and background fields to the
 * very views the layout inflated, comparing by identity so that a missing bind or a bind to a
 * different view fails.
 */
package valneria.viewcontroller;

import static org.junit.Assert.assertSame;

import com.lib.cwmoneyex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NewsViewsTest {

    @Test
    public void butterKnifeBindsTheLayoutsViews() {
        NewsViews activity = Robolectric.buildActivity(NewsViews.class).setup().get();

        assertSame(activity.findViewById(R.id.newslist), activity.newslist);
        assertSame(activity.findViewById(R.id.mBtnBack_news), activity.mBtnBackNews);
        assertSame(activity.findViewById(R.id.bg_newsview), activity.bgNewsview);
    }
}
