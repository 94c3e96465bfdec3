/*
 * Drives the amount keypad dialog by pressing its keys through KeypadPress and then confirming
 * with the positive button. One form of show writes the result into an EditText and into the Money
 * extra of the static resultIntent; the other hands a double to an AmountCallback. The key
 * sequences check that × binds before −, that the first digit replaces the shown amount, that =
 * carries its result on, and that a division by zero reports nothing.
 */
package valneria.view;

import static valneria.view.KeypadPress.press;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AmountDialogTest {

    /**
     * Keys are separated by spaces and pressed on the latest dialog, so each call acts on the
     * dialog just shown.
     */
    private static void type(String keys) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        for (String key : keys.split(" ")) {
            press(dialog.getWindow().getDecorView(), key);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void keypadResultIsAPlainNumber() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EditText money = new EditText(activity);
        money.setText("0");
        Intent result = new Intent();
        // resultIntent is static, so it is set before show and receives the Money extra on
        // confirm.
        AmountDialog.resultIntent = result;
        AmountDialog.show(activity, money);
        // × before −: 12.5 × 2 − 5.
        type("1 2 . 5 × 2 − 5");
        // 12.5 × 2 = 25, and 25 − 5 = 20, which is written without a decimal part.
        assertEquals("20", money.getText().toString());
        assertEquals("20", result.getStringExtra("Money"));

        final List<Double> amounts = new ArrayList<>();
        AmountDialog.AmountCallback callback = new AmountDialog.AmountCallback() {
            public void onAmountEntered(double amount) {
                amounts.add(amount);
            }
        };
        // The first digit replaces the initial amount; "=" then goes on from the result.
        AmountDialog.show(activity, "300", callback);
        type("1 0 ÷ 4 = + 1");
        // 10 replaces 300, 10 ÷ 4 = 2.5, and + 1 then gives 3.5.
        assertEquals(3.5, amounts.get(0), 0.0001);
        // A division by zero hands on nothing.
        AmountDialog.show(activity, "7", callback);
        type("÷ 0");
        // The callback still holds only the earlier 3.5.
        assertEquals(1, amounts.size());
    }
}
