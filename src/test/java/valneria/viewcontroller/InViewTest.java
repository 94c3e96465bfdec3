/*
 * Exercises the income entry screen: kinds, sub-kinds and accounts added through its dialogs, the
 * saved record and account balance, location handling, and the calculator round trip. Helpers from
 * OutViewTest open add-new dialogs, press OK, switch GPS on, build fixes, pick map points and wait
 * until a given text shows. value reads the first column of the first row and fails if there is no
 * row. AppUtils.gpsEnabled is static, so gpsOff clears it after every test.
 */
package valneria.viewcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.Spinner;

import com.lib.cwmoneyex.R;
import com.lib.valneria.AppUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.StandInRunner;
import valneria.backup.DbHelper;
import valneria.view.KeypadPress;

@RunWith(StandInRunner.class)
public class InViewTest {

    /**
     * Opened on the same application context the screens use, so its reads see what InView saved.
     */
    private final DbHelper dbHelper = new DbHelper(RuntimeEnvironment.getApplication());

    private String value(String sql) {
        Cursor c = dbHelper.getDatabase().rawQuery(sql, null);
        assertTrue(c.moveToFirst());
        String value = c.getString(0);
        c.close();
        return value;
    }

    @Test
    public void savesTheIncomeUnderItsOwnKindsAndAddsItToTheAccount() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InView.class);
        intent.putExtra("kind", "1002");
        InView a = Robolectric.buildActivity(InView.class, intent).setup().get();
        // addNew opens the add-new dialog for the given spinner, and ok presses that dialog's
        // positive button.
        AlertDialog kind = OutViewTest.addNew(a, R.id.iKind);
        ((EditText) kind.findViewById(R.id.input_kind)).setText("Gift");
        OutViewTest.ok(kind);
        AlertDialog subKind = OutViewTest.addNew(a, R.id.iKind_small);
        ((EditText) subKind.findViewById(R.id.input)).setText("Birthday");
        OutViewTest.ok(subKind);
        AlertDialog account = OutViewTest.addNew(a, R.id.iAccount);
        ((EditText) account.findViewById(R.id.a_input1)).setText("EasyCard");
        ((Spinner) account.findViewById(R.id.a_type)).setSelection(4);
        // The account is added with type position 4 and only a name; the accPic m5 checked below
        // comes from that type.
        OutViewTest.ok(account);
        ((EditText) a.findViewById(R.id.iMoney)).setText("500");
        // Saving adds 500 to the new account, whose balance is stored as the text 500.0.
        a.findViewById(R.id.btnSave_in).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The income kind goes to in_kind_table with picture i99, while kind_table holds a single
        // row.
        assertEquals("1", value("select count(*) from kind_table"));
        assertEquals("i99", value("select pic from in_kind_table where kindtext='Gift'"));
        // Birthday is filed under kind id 2, the same id the record gives Gift.
        assertEquals("2", value("select kindid from in_kinds_table where kindstext='Birthday'"));
        assertEquals("m5", value("select accPic from acc_table where accName='EasyCard'"));
        assertEquals("500.0", value("select accMoney from acc_table where accName='EasyCard'"));
        // The record's type, kind and sub-kind ids are all 2, matching the items just added.
        assertEquals("2|2|2", value("select i_type || '|' || i_kind || '|' || i_kinds"
                + " from rec_table where i_money='500'"));
    }

    @After
    public void gpsOff() {
        // gpsEnabled is static, so without this reset its value would carry into the next test.
        AppUtils.gpsEnabled = false;
    }

    @Test
    public void theDevicesLastFixIsShownAndAPointPickedOnTheMapReplacesIt() throws Exception {
        // The last known fix is set before the screen opens, so it is shown on setup. These
        // coordinates are exact binary fractions, so their text forms come out unchanged.
        LocationManager lm = OutViewTest.gpsOn();
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER,
                OutViewTest.fix(25.03125, 121.5625));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InView.class);
        intent.putExtra("kind", "1002");
        InView a = Robolectric.buildActivity(InView.class, intent).setup().get();
        OutViewTest.untilShown(a, OutViewTest.TAIPEI);
        // A point picked on the map replaces the fix and its address.
        OutViewTest.pickOnMap(a, "22.625", "120.3125");
        OutViewTest.untilShown(a, OutViewTest.KAOHSIUNG);
        ((EditText) a.findViewById(R.id.iMoney)).setText("500");
        a.findViewById(R.id.btnSave_in).performClick();
        ShadowLooper.idleMainLooper();
        // The point is saved as "lat , lon" with spaces around the comma, and the address is saved
        // in i_rev3.
        assertEquals("22.625 , 120.3125|" + OutViewTest.KAOHSIUNG,
                value("select i_gps || '|' || i_rev3 from rec_table"));
    }

    @Test
    public void aNewScreenWithoutAFixSavesNoEarlierScreensPoint() throws Exception {
        LocationManager lm = OutViewTest.gpsOn();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InView.class).putExtra("kind", "1002");
        InView a = Robolectric.buildActivity(InView.class, intent).setup().get();
        // Screen a gets a live fix. The last known location is then cleared before screen b opens.
        shadowOf(lm).simulateLocation(OutViewTest.fix(25.03125, 121.5625));
        OutViewTest.untilShown(a, OutViewTest.TAIPEI);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        InView b = Robolectric.buildActivity(InView.class, intent).setup().get();
        ((EditText) b.findViewById(R.id.iMoney)).setText("500");
        b.findViewById(R.id.btnSave_in).performClick();
        ShadowLooper.idleMainLooper();
        // b saves an empty i_gps rather than a's point.
        assertEquals("", value("select i_gps from rec_table"));
    }

    @Test
    public void aScreenDestroyedWithoutSaveOrCancelStopsItsLocationUpdates() throws Exception {
        LocationManager lm = OutViewTest.gpsOn();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InView.class).putExtra("kind", "1002");
        // The lifecycle runs through to destroy with no save or cancel click, and no location
        // listener may be left registered.
        Robolectric.buildActivity(InView.class, intent).setup().pause().stop().destroy();
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void theCalculatorButtonFillsTheInvoiceFieldWithCalcViewsAnswer() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InView.class);
        intent.putExtra("kind", "1002");
        InView a = Robolectric.buildActivity(InView.class, intent).setup().get();
        a.findViewById(R.id.btnCalc_in).performClick();
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        // The calculator button starts CalcView for result with request code 122, and that intent
        // drives a real CalcView.
        assertEquals(122, started.requestCode);
        CalcView calc = Robolectric.buildActivity(CalcView.class, started.intent).setup().get();
        AlertDialog keypad = ShadowAlertDialog.getLatestAlertDialog();
        // 7 × 6 = 42, keyed with the multiplication sign label.
        for (String key : new String[] {"7", "×", "6"}) {
            KeypadPress.press(keypad.getWindow().getDecorView(), key);
        }
        keypad.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        calc.findViewById(R.id.calcviewOk).performClick();
        shadowOf(a).receiveResult(started.intent, shadowOf(calc).getResultCode(), shadowOf(calc).getResultIntent());
        // The returned Number lands in iInvoice as 42, with no decimal point.
        assertEquals("42", ((EditText) a.findViewById(R.id.iInvoice)).getText().toString());
    }
}
