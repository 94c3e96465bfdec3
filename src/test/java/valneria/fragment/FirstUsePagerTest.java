/*
 * Drives the first-use guide through Robolectric. On a fresh install the home screen starts the
 * guide for a result, the guide's pager holds ten pages, and a tap on the last page finishes it.
 * The first test follows the whole round trip: it feeds the guide's cancelled result back to the
 * home screen and checks that a second home screen no longer starts the guide. The other tests
 * open the guide with the firstuse_mode extra set to 1, where a close button ends it, and check
 * that the last page still finishes the guide after the activity is recreated.
 */
package valneria.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.lib.cwmoneyex.R;
import com.lib.valneria.MainMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class FirstUsePagerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** The view a page's fragment built (the support library wraps it in a frame). */
    private static View page(FirstUsePager pager, ViewPager view, int position) {
        // The pager switches without smooth scrolling, and idling the main looper then lets it
        // create that position's fragment before the lookup. The tag follows the support
        // FragmentPagerAdapter's android:switcher:<pager id>:<position> form, so a page that was
        // never created yields no fragment here.
        view.setCurrentItem(position, false);
        ShadowLooper.idleMainLooper();
        return ((ViewGroup) pager.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + view.getId() + ":" + position).getView()).getChildAt(0);
    }

    @Test
    public void firstStartShowsTenPagesAndATapOnTheLastOneEndsTheGuideForGood() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The time is taken before the home screen starts, so the keyBackupTime written during the
        // first start must be at or after it.
        long start = System.currentTimeMillis();
        MainMenu home = Robolectric.buildActivity(MainMenu.class).setup().get();
        // The home screen starts the guide for a result, and that same intent is reused both to
        // build the guide and to hand its result back.
        Intent guide = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(FirstUsePager.class.getName(), guide.getComponent().getClassName());

        FirstUsePager pager = Robolectric.buildActivity(FirstUsePager.class, guide).setup().get();
        assertEquals(View.GONE, pager.findViewById(R.id.image_close).getVisibility());
        ViewPager view = (ViewPager) pager.findViewById(R.id.pager);
        assertEquals(10, view.getAdapter().getCount());
        assertTrue(prefs.getLong("keyBackupTime", 0) >= start);
        // Index 8 is the ninth of ten pages, so this tap must not finish the guide; only the tap
        // on index 9, the last page, does.
        page(pager, view, 8).performClick();
        assertFalse(pager.isFinishing());
        page(pager, view, 9).performClick();
        assertTrue(pager.isFinishing());

        // Delivering the cancelled result is what leads the home screen to store Pref_FirstUse as
        // 1, after which a fresh home screen starts nothing for a result.
        shadowOf(home).receiveResult(guide, Activity.RESULT_CANCELED, null);
        assertEquals(1, prefs.getInt("Pref_FirstUse", 0));
        MainMenu next = Robolectric.buildActivity(MainMenu.class).setup().get();
        assertNull(shadowOf(next).getNextStartedActivityForResult());
    }

    @Test
    public void fromThePreferencesTheGuideHasACloseButton() {
        Intent usage = new Intent(context, FirstUsePager.class).putExtra("firstuse_mode", 1);
        FirstUsePager pager = Robolectric.buildActivity(FirstUsePager.class, usage).setup().get();
        pager.findViewById(R.id.image_close).performClick();
        assertTrue(pager.isFinishing());
    }

    @Test
    public void afterARotationTheLastPageStillEndsTheGuide() {
        Intent usage = new Intent(context, FirstUsePager.class).putExtra("firstuse_mode", 1);
        ActivityController<FirstUsePager> controller = Robolectric.buildActivity(FirstUsePager.class, usage).setup();
        // The last page is shown before recreate, so the tap afterwards reaches a fragment
        // restored from saved state rather than one built fresh.
        page(controller.get(), (ViewPager) controller.get().findViewById(R.id.pager), 9);
        controller.recreate();
        FirstUsePager pager = controller.get();
        page(pager, (ViewPager) pager.findViewById(R.id.pager), 9).performClick();
        assertTrue(pager.isFinishing());
    }
}
