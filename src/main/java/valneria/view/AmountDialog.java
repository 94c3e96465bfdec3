/*
 * Implements a keypad dialog that either writes its result into an EditText or hands it to a
 * callback. open inflates the layout, seeds a Keypad from the initial text and routes every Button
 * in the layout to Keypad.press, refreshing the display after each key. The keypad's text uses the
 * display minus '−', while evaluate also accepts ASCII '-' and format emits it. On OK the text is
 * evaluated again. In the EditText mode the result also goes into the shared static resultIntent
 * when one is set.
 */
package valneria.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lib.cwmoneyex.R;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * The amount keypad: a small calculator (digits, ".", + − × ÷, =, C and backspace) in a dialog.
 * OK hands on the result as a plain number ("250", "12.5"); Cancel changes nothing.
 */
public class AmountDialog {

    /**
     * The result intent of the screen that opens the keypad on its amount field; the amount
     * entered is put in it as "Money".
     */
    public static Intent resultIntent;

    /**
     * Called only on OK and only when the expression evaluates, with the result as a double, so
     * long decimals may lose precision.
     */
    public interface AmountCallback {
        void onAmountEntered(double amount);
    }

    /** Opens the keypad on the text of target and writes the result back into it. */
    public static void show(Context context, EditText target) {
        // Text that is not a plain number, such as "" or "12,5", makes the keypad start at 0.
        open(context, target.getText().toString(), target, null);
    }

    /** Opens the keypad on initial and hands the result to callback. */
    public static void show(Context context, String initial, AmountCallback callback) {
        // This path touches neither an EditText nor resultIntent.
        open(context, initial, null, callback);
    }

    private static void open(Context context, String initial, final EditText target,
                             final AmountCallback callback) {
        View view = LayoutInflater.from(context).inflate(R.layout.amountdialog, null);
        final TextView display = (TextView) view.findViewById(R.id.amount_display);
        // Each dialog gets its own Keypad, which both listeners capture.
        final Keypad keypad = new Keypad(initial);
        display.setText(keypad.text);
        // A key is identified by its button's shown text, so labels must be the symbols press
        // expects, such as "C", "←", "=", "." and "×".
        wireKeys(view, new View.OnClickListener() {
            public void onClick(View v) {
                keypad.press(((Button) v).getText().toString());
                display.setText(keypad.text);
            }
        });
        new AlertDialog.Builder(context)
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // A trailing operator is dropped, so "12+" gives 12. When evaluate returns
                        // null, for example on "5÷0", the dialog still closes but nothing receives
                        // a value.
                        BigDecimal value = evaluate(keypad.text);
                        if (value == null) {
                            return;
                        }
                        // Negative results carry ASCII '-', so −3 is written as "-3".
                        String number = format(value);
                        if (target != null) {
                            target.setText(number);
                            if (resultIntent != null) {
                                resultIntent.putExtra("Money", number);
                            }
                        }
                        if (callback != null) {
                            callback.onAmountEntered(value.doubleValue());
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Walks the view tree depth first, so keys nested at any depth are wired.
     */
    private static void wireKeys(View view, View.OnClickListener listener) {
        if (view instanceof Button) {
            view.setOnClickListener(listener);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                wireKeys(group.getChildAt(i), listener);
            }
        }
    }

    /** The keypad's state: the expression shown, in the keys' own symbols. */
    static class Keypad {
        /**
         * text is never empty: every branch of press and the constructor leave at least one
         * character, which press relies on when it reads the last one.
         */
        String text;
        // After opening and after "=", a digit starts a new number instead of extending the result.
        private boolean fresh = true;

        Keypad(String initial) {
            BigDecimal value;
            try {
                value = new BigDecimal(initial.trim());
            } catch (RuntimeException e) {
                value = BigDecimal.ZERO;
            }
            text = format(value).replace('-', '−');
        }

        void press(String key) {
            char k = key.charAt(0);
            if (key.equals("C")) {
                text = "0";
            } else if (key.equals("←")) {
                // For example "12+" becomes "12", and "−5" becomes "−", which resets to "0".
                text = text.substring(0, text.length() - 1);
                if (text.length() == 0 || text.equals("−")) {
                    text = "0";
                }
            } else if (key.equals("=")) {
                // When the expression is invalid, the text is kept and fresh is cleared below.
                BigDecimal value = evaluate(text);
                if (value != null) {
                    text = format(value).replace('-', '−');
                    fresh = true;
                    return;
                }
            } else if (Character.isDigit(k)) {
                String number = lastNumber();
                // A digit replaces a fresh result or a lone "0", so after "=" gave "7", pressing 3
                // shows "3".
                if (fresh || text.equals("0")) {
                    text = key;
                } else if (number.equals("0")) {
                    text = text.substring(0, text.length() - 1) + key;
                } else {
                    text = text + key;
                }
            } else if (k == '.') {
                // After "=" a point starts "0.", after an operator "5+" becomes "5+0.", and a
                // second point in one number is ignored.
                if (fresh) {
                    text = "0.";
                } else if (lastNumber().length() == 0) {
                    text = text + "0.";
                } else if (lastNumber().indexOf('.') < 0) {
                    text = text + ".";
                }
            } else if (isOperator(k)) {
                // A new operator replaces a trailing one, so "5+" followed by × gives "5×".
                // Operators extend a fresh result, so "7" followed by + gives "7+".
                if (isOperator(text.charAt(text.length() - 1))) {
                    text = text.substring(0, text.length() - 1);
                }
                if (text.length() == 0) {
                    text = "0";
                }
                text = text + key;
            }
            // Every key except a successful "=" clears fresh.
            fresh = false;
        }

        /**
         * Scans back to the last operator. For example "12+3.4" gives "3.4", "12+" gives "", and
         * "−3" gives "3".
         */
        private String lastNumber() {
            int i = text.length();
            while (i > 0 && !isOperator(text.charAt(i - 1))) {
                i--;
            }
            return text.substring(i);
        }
    }

    private static boolean isOperator(char c) {
        return c == '+' || c == '−' || c == '-' || c == '×' || c == '÷';
    }

    /**
     * Evaluates an expression of the keypad (× and ÷ before + and −; a trailing operator is
     * ignored). Returns null when it is not a valid expression or divides by zero.
     */
    static BigDecimal evaluate(String expr) {
        if (expr.length() > 0 && isOperator(expr.charAt(expr.length() - 1))) {
            expr = expr.substring(0, expr.length() - 1);
        }
        try {
            // sum holds the finished additive terms, term the running product or quotient,
            // subtract the sign waiting for term, and mulOp the pending × or ÷. For example,
            // "2+3×4−6÷4" gives sum 2, then term 12, sum 14 with subtract set, then term 1.5,
            // which yields 12.5.
            BigDecimal sum = BigDecimal.ZERO;
            BigDecimal term = null;
            boolean subtract = false;
            char mulOp = 0;
            int i = 0;
            int n = expr.length();
            // A minus is taken as a sign only at the very start. An empty number, as in "" or
            // "5×−3", makes BigDecimal throw, and the method returns null.
            boolean negative = n > 0 && (expr.charAt(0) == '−' || expr.charAt(0) == '-');
            if (negative) {
                i = 1;
            }
            while (true) {
                int start = i;
                while (i < n && !isOperator(expr.charAt(i))) {
                    i++;
                }
                BigDecimal number = new BigDecimal(expr.substring(start, i));
                if (negative) {
                    number = number.negate();
                    negative = false;
                }
                if (mulOp == '×') {
                    // term is already set here because mulOp is set only after a number has been
                    // read.
                    term = term.multiply(number);
                } else if (mulOp == '÷') {
                    if (number.signum() == 0) {
                        return null;
                    }
                    // Uses ten decimal places rounded half up, so 1÷3 gives 0.3333333333.
                    term = term.divide(number, 10, RoundingMode.HALF_UP);
                } else {
                    term = number;
                }
                if (i >= n) {
                    break;
                }
                char op = expr.charAt(i++);
                if (op == '×' || op == '÷') {
                    mulOp = op;
                } else {
                    sum = subtract ? sum.subtract(term) : sum.add(term);
                    // Any additive operator other than '+' (either minus) subtracts the next term.
                    subtract = op != '+';
                    mulOp = 0;
                }
            }
            return subtract ? sum.subtract(term) : sum.add(term);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** A plain number without grouping or trailing zeros: "250", "12.5", "-3". */
    static String format(BigDecimal value) {
        // Every zero reads "0" whatever its scale, for example 0.00 from 0.5×0.
        if (value.signum() == 0) {
            return "0";
        }
        // toPlainString avoids exponent form, since stripping 1000 gives 1E+3 and the plain string
        // keeps "1000".
        return value.stripTrailingZeros().toPlainString();
    }
}
