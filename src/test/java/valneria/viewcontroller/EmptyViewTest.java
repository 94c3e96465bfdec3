/*
 * Tests the password gate. EmptyView finishes with RESULT_OK only when the typed text matches the
 * stored keyPWD, clears the field on a wrong entry, and finishes canceled on back. The second test
 * opens MainMenu with a password set, finds the gate among the activities MainMenu started for
 * result, and shows that a canceled result closes MainMenu.
 */
package valneria.viewcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.EditText;

import com.lib.cwmoneyex.R;
import com.lib.valneria.MainMenu;

import valneria.lib.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class EmptyViewTest {

    /** The screen reloads the preferences, so the password is set where PrefView stores it. */
    private static void setPassword(String pwd) {
        // commit writes synchronously, so the value is there when the activity is built right
        // after.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("keyPWD", pwd).commit();
    }

    @Test
    public void opensOnlyOnTheRightPassword() {
        setPassword("1234");
        EmptyView a = Robolectric.buildActivity(EmptyView.class).setup().get();
        EditText pwd = (EditText) a.findViewById(R.id.emptyviewPassword);
        // A wrong entry keeps the gate open and empties the field for another try.
        pwd.setText("123");
        a.findViewById(R.id.emptyviewOk).performClick();
        assertFalse(a.isFinishing());
        assertEquals("", pwd.getText().toString());
        pwd.setText("1234");
        a.findViewById(R.id.emptyviewOk).performClick();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    @Test
    public void backCancelsAndTheMainScreenCloses() {
        setPassword("1234");
        // The one-time wipes of passwords from older versions are behind us.
        Prefs.putInt(RuntimeEnvironment.getApplication(), "Pref_clean_passwd", 1);
        Prefs.putInt(RuntimeEnvironment.getApplication(), "Pref_clean_passwd_en", 1);
        MainMenu main = Robolectric.buildActivity(MainMenu.class).setup().get();
        ShadowActivity.IntentForResult gate;
        // MainMenu may start other activities for result first. The loop takes them off the queue
        // in order until EmptyView's intent comes up.
        do {
            gate = shadowOf(main).getNextStartedActivityForResult();
        } while (!gate.intent.getComponent().getClassName().equals(EmptyView.class.getName()));
        assertEquals(9001, gate.requestCode);

        EmptyView a = Robolectric.buildActivity(EmptyView.class, gate.intent).setup().get();
        // Back is sent straight to onKeyDown.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        // Delivers the canceled result as if EmptyView had returned, after which MainMenu must be
        // finishing.
        shadowOf(main).receiveResult(gate.intent, shadowOf(a).getResultCode(), null);
        assertTrue(main.isFinishing());
    }
}
