/*
 * Checks with Robolectric both roles ShortCut plays. First it answers a launcher's create-shortcut
 * request by finishing with a named shortcut. Then it is started again with that very shortcut
 * intent and must hand it on to OutView, which opens with its amount dialog already showing. The
 * first half's result feeds the second, so the test follows the path a real launcher would take.
 */
package valneria.viewcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.lib.cwmoneyex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ShortCutTest {

    @Test
    public void theHomeScreenShortcutOpensANewExpenseWithTheKeypad() {
        Context context = RuntimeEnvironment.getApplication();
        // ACTION_CREATE_SHORTCUT is the action a launcher sends when it asks an activity to build
        // a shortcut, and setClass aims it at ShortCut directly.
        Intent create = new Intent(Intent.ACTION_CREATE_SHORTCUT).setClass(context, ShortCut.class);
        // setup() runs create, start and resume, so by the time it returns ShortCut must already
        // have set its result and called finish.
        ShortCut maker = Robolectric.buildActivity(ShortCut.class, create).setup().get();
        assertTrue(maker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(maker).getResultCode());
        Intent result = shadowOf(maker).getResultIntent();
        // The expected name comes from the string resource, so the check holds in any locale the
        // resources provide.
        assertEquals(context.getString(R.string.widget_QuickName), result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));

        // The launcher starts the shortcut's intent; it must reach ShortCut, which forwards it.
        Intent shortcut = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals("Quick", shortcut.getStringExtra("com.sst.valneria.short"));
        // resolveActivity matches the shortcut intent against the manifest, so the launcher's tap
        // must land on a declared ShortCut activity and not on some other one.
        assertEquals(ShortCut.class.getName(),
                context.getPackageManager().resolveActivity(shortcut, 0).activityInfo.name);
        // new Intent(shortcut) launches a copy, so the intent stored in the result stays as it
        // was.
        ShortCut launch = Robolectric.buildActivity(ShortCut.class, new Intent(shortcut)).setup().get();
        // Takes the intent ShortCut started before finishing, so it can be replayed into OutView
        // below.
        Intent expense = shadowOf(launch).getNextStartedActivityForResult().intent;
        assertEquals(OutView.class.getName(), expense.getComponent().getClassName());
        assertTrue(launch.isFinishing());
        // It opens in quick mode: the amount keypad is up at once.
        Robolectric.buildActivity(OutView.class, expense).setup();
        // getLatestAlertDialog gives the last AlertDialog created in this test, and it must
        // already be showing right after setup, before any click.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
