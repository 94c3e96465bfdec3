package valneria.viewcontroller;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.lib.valneria.AppUtils;
import com.lib.valneria.widget2;
import com.lib.cwmoneyex.R;

import valneria.backup.DbHelper;
import valneria.common.AnalyticsTracker;
import valneria.lib.DateUtils;
import valneria.lib.ThemeHelper;
import valneria.view.AmountDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 轉帳畫面：從一個帳戶轉到另一個帳戶。
 * A transfer is saved as two rec_table rows flagged i_rev1 = "1": an expense row (i_type "1") on the
 * source account and an income row (i_type "2") on the target account, and both accounts' accMoney
 * are updated. Transfers are never reopened for editing, so there is no edit mode.
 */
public class TransView extends Activity {

    Intent returnIntent;// 回傳結果用的 intent（取自 getIntent()）
    public DbHelper dbHelper;
    private EditText dateEdit;
    private EditText moneyEdit;
    private EditText remarkEdit;
    private Spinner fromSpinner;
    private Spinner toSpinner;
    private Button btnSave;
    private Button btnCancel;

    private int year;
    private int month;
    private int day;

    /**
     * Parallel lists in the order acc_table is read (accsort descending); the spinner position
     * indexes them directly (no placeholder entry).
     */
    private List<Integer> accountIds = new ArrayList<Integer>();
    private List<String> accountNames = new ArrayList<String>();
    private List<String> accountLabels = new ArrayList<String>();
    private List<String> accountRates = new ArrayList<String>();

    private View.OnClickListener amountClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            AppUtils.vibrate(TransView.this);
            AmountDialog.show(TransView.this, (EditText) v);
        }
    };

    private View.OnClickListener dateClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            AppUtils.vibrate(TransView.this);
            new DatePickerDialog(TransView.this, new DatePickerDialog.OnDateSetListener() {
                public void onDateSet(DatePicker view, int year1, int monthOfYear, int dayOfMonth) {
                    year = year1;
                    month = monthOfYear;
                    day = dayOfMonth;
                    dateEdit.setText(formatDate(year, month, day));
                }
            }, year, month, day).show();
        }
    };

    private View.OnClickListener saveCancelListener = new View.OnClickListener() {
        public void onClick(View v) {
            AppUtils.vibrate(TransView.this);
            if (v == btnCancel) {
                setResult(RESULT_CANCELED, returnIntent);
                finish();
            } else if (v == btnSave) {
                save();
            }
        }
    };

    /** month is 0-based as in Calendar; the text is "yyyy/MM/dd", zero-padded. */
    private String formatDate(int y, int m, int d) {
        return y + "/" + AppUtils.padTwoDigits(m + 1) + "/" + AppUtils.padTwoDigits(d);
    }

    /** Whole amounts without a decimal part ("250"), others as they are ("12.5"). */
    private String formatMoney(float value) {
        return value % 1 != 0 ? "" + value : "" + (int) value;
    }

    /** An account rate of 0 or text that cannot be parsed counts as 1, as the summaries read it. */
    private float rateOf(int position) {
        float rate = AppUtils.parseFloatOrZero(accountRates.get(position));
        return rate == 0 ? 1 : rate;
    }

    /**
     * Refuses a missing account, the same account on both sides and an empty or non-positive
     * amount; otherwise writes the transfer and returns RESULT_OK.
     */
    private void save() {
        int from = fromSpinner.getSelectedItemPosition();
        int to = toSpinner.getSelectedItemPosition();
        float money = AppUtils.parseFloatOrZero(moneyEdit.getText().toString());
        if (from < 0 || to < 0) {
            AppUtils.showToast(this, getString(R.string.transview_hint_account), false);
            return;
        } else if (from == to) {
            AppUtils.showToast(this, getString(R.string.transview_hint_same), false);
            return;
        } else if (money <= 0) {
            AppUtils.showToast(this, getString(R.string.transview_hint_money), false);
            return;
        }
        // The received amount is weighted by the two account rates, so both legs cancel out in the
        // rate-weighted totals: 100 from an account of rate 30 into one of rate 1 gives 3000.
        float received = money;
        if (rateOf(from) != rateOf(to)) {
            received = Math.round(money * rateOf(from) / rateOf(to) * 100) / 100f;
        }
        String remark = remarkEdit.getText().toString();
        String outRemark = "→ " + accountNames.get(to) + (remark.equals("") ? "" : " " + remark);
        String inRemark = "← " + accountNames.get(from) + (remark.equals("") ? "" : " " + remark);
        try {
            saveTransfer(accountIds.get(from), accountIds.get(to), formatMoney(money), formatMoney(received),
                    dateEdit.getText().toString(), outRemark, inRemark, accountRates.get(from), accountRates.get(to));
            AppUtils.showToast(this, getString(R.string.transview_add_ok), false);
        } catch (Exception e) {
            AppUtils.showToast(this, getString(R.string.transview_add_fail), false);
            return;
        }
        // Balances changed, so the home-screen widget is refreshed.
        startService(new Intent(this, widget2.UpdateService.class));
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    /**
     * Both rows and both balance updates go in one transaction. Each balance is read back from
     * acc_table first, so the cached labels cannot make it stale.
     */
    private void saveTransfer(int fromId, int toId, String outMoney, String inMoney, String date,
            String outRemark, String inRemark, String fromRate, String toRate) {
        SQLiteDatabase db = dbHelper.getDatabase();
        db.beginTransaction();
        try {
            String sql = "insert into rec_table (i_money,i_date,i_kind,i_kinds,i_account,i_remark,i_item,i_create,i_type,i_invoice,i_rev1,i_gps,i_rate,i_rev3,i_rev4)"
                    + " values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            String create = DateUtils.formatToday(1);
            // i_kind/i_kinds "0" is no real category, so the per-category sums leave transfers out.
            db.execSQL(sql, new String[]{outMoney, date, "0", "0", Integer.toString(fromId), outRemark, "0",
                    create, "1", "", "1", "", fromRate == null ? "1" : fromRate, "", ""});
            db.execSQL(sql, new String[]{inMoney, date, "0", "0", Integer.toString(toId), inRemark, "0",
                    create, "2", "", "1", "", toRate == null ? "1" : toRate, "", ""});
            addBalance(db, fromId, -AppUtils.parseFloatOrZero(outMoney));
            addBalance(db, toId, AppUtils.parseFloatOrZero(inMoney));
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void addBalance(SQLiteDatabase db, int id, float amount) {
        Cursor c = db.rawQuery("select accMoney from acc_table where _id=?", new String[]{Integer.toString(id)});
        float balance = 0;
        if (c.moveToFirst()) {
            balance = AppUtils.parseFloatOrZero(c.getString(0));
        }
        c.close();
        db.execSQL("update acc_table set accMoney=? where _id=?",
                new String[]{Float.toString(balance + amount), Integer.toString(id)});
    }

    /** Account labels as the entry screens show them: name, "(rate:1)," and the balance. */
    private void loadAccounts() {
        accountIds.clear();
        accountNames.clear();
        accountLabels.clear();
        accountRates.clear();
        SQLiteDatabase db = dbHelper.getDatabase();
        Cursor cursor = db.rawQuery("select * from acc_table order by accsort desc", null);
        if (cursor.moveToFirst()) {
            do {
                String r = "";
                String b = "";
                if (AppUtils.rateEnabled) {
                    r = "(" + cursor.getString(2) + ":1)" + ",";
                }
                if (!AppUtils.hideBalance) {
                    b = "  " + AppUtils.currencyName + AppUtils.formatNumber("", cursor.getFloat(4));
                }
                accountIds.add(cursor.getInt(0));
                accountNames.add(cursor.getString(1));
                accountLabels.add(cursor.getString(1) + r + b);
                accountRates.add(cursor.getString(2));
            } while (cursor.moveToNext());
        }
        cursor.close();
        dbHelper.close();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        AnalyticsTracker.trackScreen(TransView.this, "/TransView");
        AppUtils.setLanguage(this, AppUtils.language);
        setContentView(R.layout.transview);
        setTitle(getResources().getString(R.string.app_name) + "-" + getResources().getString(R.string.transview_title));

        returnIntent = getIntent();
        String exDate = null;
        if (returnIntent.getExtras() != null) {
            exDate = returnIntent.getExtras().getString("exdate");
        }
        final Calendar c = Calendar.getInstance();
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH);
        day = c.get(Calendar.DAY_OF_MONTH);
        // A preset date "yyyy/MM/dd" also opens the date picker on that day.
        if (exDate != null && !exDate.equalsIgnoreCase("")) {
            String[] parts = exDate.split("/");
            if (parts.length == 3) {
                year = (int) AppUtils.parseFloatOrZero(parts[0]);
                month = (int) AppUtils.parseFloatOrZero(parts[1]) - 1;
                day = (int) AppUtils.parseFloatOrZero(parts[2]);
            }
        }
        dateEdit = (EditText) findViewById(R.id.transDate);
        dateEdit.setText(exDate != null && !exDate.equalsIgnoreCase("") ? exDate : formatDate(year, month, day));
        dateEdit.setOnClickListener(dateClickListener);
        moneyEdit = (EditText) findViewById(R.id.transMoney);
        moneyEdit.setText("0");
        moneyEdit.setOnClickListener(amountClickListener);
        remarkEdit = (EditText) findViewById(R.id.transRemark);
        fromSpinner = (Spinner) findViewById(R.id.transFrom);
        toSpinner = (Spinner) findViewById(R.id.transTo);

        dbHelper = new DbHelper(this);
        loadAccounts();
        ArrayAdapter<String> fromAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, accountLabels);
        fromAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ArrayAdapter<String> toAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, accountLabels);
        toAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        fromSpinner.setAdapter(fromAdapter);
        toSpinner.setAdapter(toAdapter);
        // The target starts on the second account, so the default pair is already valid.
        if (accountLabels.size() > 1) {
            toSpinner.setSelection(1);
        }

        btnSave = (Button) findViewById(R.id.transSave);
        btnSave.setOnClickListener(saveCancelListener);
        btnCancel = (Button) findViewById(R.id.transCancel);
        btnCancel.setOnClickListener(saveCancelListener);
        applyTheme();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            setResult(RESULT_CANCELED, returnIntent);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void finalize() {
        dbHelper.close();
    }

    private void applyTheme() {
        ThemeHelper theme = new ThemeHelper(this);
        ((RelativeLayout) findViewById(R.id.listHeader)).setBackgroundResource(theme.getResId(ThemeHelper.ThemeKey.HeaderBG));
        ((LinearLayout) findViewById(R.id.bg_transview)).setBackgroundResource(theme.getResId(ThemeHelper.ThemeKey.BG));
        ((RelativeLayout) findViewById(R.id.bottom)).setBackgroundResource(theme.getResId(ThemeHelper.ThemeKey.BottomBtnBG));
        btnCancel.setTextColor(getResources().getColorStateList(theme.getResId(ThemeHelper.ThemeKey.BtnBackColor)));
        btnSave.setTextColor(getResources().getColor(theme.getResId(ThemeHelper.ThemeKey.BtnTextColor)));
    }
}
