package valneria.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

/** Test helper: presses the button whose text is key anywhere under v, as a user taps a key. */
public final class KeypadPress {

    private KeypadPress() {
    }

    public static boolean press(View v, String key) {
        if (v instanceof Button && key.equals(((Button) v).getText().toString())) {
            return v.performClick();
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (press(((ViewGroup) v).getChildAt(i), key)) {
                    return true;
                }
            }
        }
        return false;
    }
}
