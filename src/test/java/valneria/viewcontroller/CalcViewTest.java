/*
 * Runs CalcView end to end. The keypad dialog that opens with the screen computes an expression,
 * and the screen's OK button returns the answer as a string extra. The local press walks the
 * dialog's view tree and clicks each button whose label equals the key.
 */
package valneria.viewcontroller;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.lib.cwmoneyex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CalcViewTest {

    /**
     * Unlike KeypadPress.press, this does not stop at the first match, so a key shown twice would
     * be clicked twice.
     */
    private static void press(View v, String key) {
        if (v instanceof Button && ((Button) v).getText().toString().equals(key)) {
            v.performClick();
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                press(((ViewGroup) v).getChildAt(i), key);
            }
        }
    }

    @Test
    public void returnsTheKeypadResultAsNumber() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CalcView.class);
        intent.putExtra("kind", "1");
        CalcView a = Robolectric.buildActivity(CalcView.class, intent).setup().get();
        // The keypad opens with the screen: 12 + 3.5 = 15.5.
        AlertDialog keypad = ShadowAlertDialog.getLatestAlertDialog();
        View content = keypad.getWindow().getDecorView();
        for (String key : new String[] {"1", "2", "+", "3", ".", "5"}) {
            press(content, key);
        }
        // OK on the keypad hands 15.5 back to the screen. Idling lets that land before calcviewOk
        // reads it.
        keypad.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        a.findViewById(R.id.calcviewOk).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The result comes back as text, and 15.5 keeps its fraction.
        assertEquals("15.5", shadowOf(a).getResultIntent().getStringExtra("Number"));
    }
}
