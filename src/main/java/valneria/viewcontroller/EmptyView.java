/*
 * Shows a password prompt and finishes with a result code for the activity that started it for a
 * result. One click listener serves both buttons and tells them apart by identity, and the Back
 * key is routed to the same cancel path as the Cancel button, so both set a result before
 * finishing.
 */
package valneria.viewcontroller;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.lib.valneria.AppUtils;
import com.lib.cwmoneyex.R;

/**
 * 密碼鎖：MainFragment 與 RecView 以 9001 啟動。
 * RESULT_OK only when the typed password equals AppUtils.password. Cancel or Back returns
 * RESULT_CANCELED, on which the caller closes and the app stays locked.
 */
public class EmptyView extends Activity {

    private EditText passwordEdit;
    private Button btnOk;
    private Button btnCancel;

    /**
     * The fields compared here are assigned in onCreate before the listener is attached, so a
     * click always finds them set.
     */
    private View.OnClickListener buttonListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (v == btnOk) {
                // The comparison is exact and case-sensitive; if AppUtils.password were null,
                // equals returns false and no text is accepted.
                if (passwordEdit.getText().toString().equals(AppUtils.password)) {
                    setResult(RESULT_OK);
                    finish();
                } else {
                    AppUtils.showToast(EmptyView.this, getString(R.string.emptyview_wrong), false);
                    // A wrong entry clears the field and leaves the activity open for another try,
                    // with no result set.
                    passwordEdit.setText("");
                }
            } else if (v == btnCancel) {
                cancel();
            }
        }
    };

    /**
     * Shared by the Cancel button and the Back key so both end with the same result.
     */
    private void cancel() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView; the exception is caught so a
        // failure only leaves the default title.
        try {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The language is applied before the layout is inflated so its texts come out in the
        // chosen language.
        AppUtils.setLanguage(this, AppUtils.language);
        setContentView(R.layout.emptyview);
        passwordEdit = (EditText) findViewById(R.id.emptyviewPassword);
        btnOk = (Button) findViewById(R.id.emptyviewOk);
        btnCancel = (Button) findViewById(R.id.emptyviewCancel);
        btnOk.setOnClickListener(buttonListener);
        btnCancel.setOnClickListener(buttonListener);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A repeat count of 0 cancels once for a held key, and returning true keeps the default
        // Back handling from also running.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            cancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
