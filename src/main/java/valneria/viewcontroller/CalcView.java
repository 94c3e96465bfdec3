/*
 * Holds one number field, seeded with "0", and routes the field, OK and Cancel through one click
 * listener. The keypad writes into the field, and the text the field holds when OK is pressed is
 * the result sent back.
 */
package valneria.viewcontroller;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.lib.valneria.AppUtils;
import com.lib.cwmoneyex.R;

import valneria.view.AmountDialog;

/**
 * 計算機：InView 以 122 啟動（extra "kind"）。
 * Hosts the AmountDialog keypad, which opens at once and writes its plain result ("250", "12.5")
 * into the number field. OK returns RESULT_OK with that text as the String extra "Number"; Cancel
 * or Back returns RESULT_CANCELED.
 */
public class CalcView extends Activity {

    private EditText numberEdit;
    private Button btnOk;
    private Button btnCancel;

    private View.OnClickListener buttonListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Tapping the field reopens the keypad on its current text. The keypad's Cancel leaves
            // the field as it was.
            if (v == numberEdit) {
                AmountDialog.show(CalcView.this, numberEdit);
            } else if (v == btnOk) {
                String number = numberEdit.getText().toString().trim();
                // Blank text becomes "0". The extra is added to the launching intent itself, so
                // its other extras, such as "kind", go back with the result.
                getIntent().putExtra("Number", number.equals("") ? "0" : number);
                setResult(RESULT_OK, getIntent());
                finish();
            } else if (v == btnCancel) {
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Must run before setContentView, which follows.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The language is applied before the layout is inflated, so its strings appear in the
        // chosen language.
        AppUtils.setLanguage(this, AppUtils.language);
        setContentView(R.layout.calcview);
        numberEdit = (EditText) findViewById(R.id.calcviewNumber);
        btnOk = (Button) findViewById(R.id.calcviewOk);
        btnCancel = (Button) findViewById(R.id.calcviewCancel);
        // Seeded before the keypad opens, so the keypad starts at 0.
        numberEdit.setText("0");
        numberEdit.setOnClickListener(buttonListener);
        btnOk.setOnClickListener(buttonListener);
        btnCancel.setOnClickListener(buttonListener);
        AmountDialog.show(CalcView.this, numberEdit);
    }
}
