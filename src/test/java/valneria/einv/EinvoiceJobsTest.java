/*
 * Drives the app's e-invoice features end to end under Robolectric, against whatever invoices and
 * carriers each test registers on Einvoice. Before each test, standin.Servers is started and
 * Einvoice is reset. A test then builds MainMenu or a screen it starts, clicks through dialogs,
 * and reads the results back from rec_table and acc_table through value. Work that finishes after
 * a click is awaited with Until.until polling the database or a view. Setting Einvoice.down makes
 * the platform fail, so the same flows can be run while it is unreachable.
 */
package valneria.einv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lib.cwmoneyex.R;
import com.lib.valneria.Until;
import com.lib.valneria.MainMenu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;


import standin.Einvoice;
import valneria.backup.DbHelper;
import valneria.lib.DateUtils;
import valneria.lib.Prefs;
import valneria.viewcontroller.AccView;
import valneria.viewcontroller.OutView;
import valneria.viewcontroller.PrefView;
import valneria.viewcontroller.RecView;

@RunWith(standin.StandInRunner.class)
public class EinvoiceJobsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The helper whose database value queries, so the assertions read the rows the screens wrote.
     */
    private final DbHelper db = new DbHelper(context);
    /**
     * Today as DateUtils formats it; invoices dated today are the ones a mobile-barcode sync
     * records, while the one dated 2001/01/01 is not.
     */
    private final String today = DateUtils.formatToday(0);

    @Before
    public void platform() throws Exception {
        standin.Servers.start();
        Einvoice.reset();
    }

    /**
     * Joins the first column of every returned row with semicolons, in cursor order; no rows give
     * an empty string, which is what the Until.until waits test against.
     */
    private String value(String sql) {
        Cursor c = db.getDatabase().rawQuery(sql, null);
        StringBuilder s = new StringBuilder();
        while (c.moveToNext()) {
            // The separator is added only once something has been appended: rows a, b, c give
            // "a;b;c". If the first value is empty, the second row gets no separator before it.
            s.append(s.length() > 0 ? ";" : "").append(c.getString(0));
        }
        c.close();
        return s.toString();
    }

    /** The intent from started for a result, naming the screen's class or the action. */
    private static Intent opened(Activity from, String name) {
        // Pops started-for-result intents in order and drops those that don't match, so a later
        // call only sees intents started after the match. The action is compared first, so an
        // intent matched by action needn't name a component.
        ShadowActivity.IntentForResult next;
        while ((next = shadowOf(from).getNextStartedActivityForResult()) != null) {
            if (name.equals(next.intent.getAction()) || name.equals(next.intent.getComponent().getClassName())) {
                return next.intent;
            }
        }
        // The queue ran out without a match.
        throw new AssertionError(name + " not opened");
    }

    @Test
    public void aScannedInvoiceGetsItsDetailsFromThePlatformAndKeepsThem() throws Exception {
        // Registers invoice AB11223344 with random code 5678 and seller 12345678, with the items
        // Tea 2 for 60 and Cake 1 for 45, totalling 105.
        Einvoice.invoice(null, "AB11223344", "2023/03/15", "12:00:00", "5678", "12345678", "Tea House",
                "Tea", "2", "60", "Cake", "1", "45");
        OutView out = expenseScreen();
        // Starts with the invoice number and the random code 5678 registered above. Unlike the QR
        // of the empty-last-field test, its colon-separated tail names no items, so the remark
        // checked next can only come from the platform's details.
        String qr = "AB11223344" + "1120315" + "5678" + "00000064" + "00000069" + "00000000"
                + "12345678" + "ABCDEFGHIJKLMNOPQRSTUVWX" + ":**********:2:2:1:";
        // The remark gives one line per item, as name x quantity = amount, each ending in a comma.
        assertEquals("Teax2=60,\nCakex1=45,\n", scan(out, qr));
        out.findViewById(R.id.btnSave).performClick();
        // Runs the main-looper work posted by the save, so the row exists before the table is
        // read.
        ShadowLooper.idleMainLooper();

        // i_invoice holds the invoice number and random code joined by a comma, and i_money holds
        // the item total, 60 + 45 = 105.
        assertEquals("105|2023/03/15|AB11223344,5678", value("select i_money||'|'||i_date||'|'||i_invoice from rec_table"));
        // The details are kept as JSON-style text in i_rev4, down to the second item.
        assertTrue(value("select i_rev4 from rec_table").contains("\"description\":\"Cake\""));
    }

    /** The expense screen, with the Barcode Scanner app installed. */
    private OutView expenseScreen() {
        ResolveInfo scanner = new ResolveInfo();
        scanner.activityInfo = new ActivityInfo();
        scanner.activityInfo.packageName = "com.google.zxing.client.android";
        scanner.activityInfo.name = "com.google.zxing.client.android.CaptureActivity";
        // Makes the SCAN action with the default category resolve to an activity, so the expense
        // screen has a scanner to start.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(
                new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT), scanner);
        MainMenu main = Robolectric.buildActivity(MainMenu.class).setup().get();
        GridView grid = main.findViewById(R.id.myGrid);
        // Taps the first cell of the home grid, which starts the expense screen for a result;
        // opened then picks up that intent.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        return Robolectric.buildActivity(OutView.class, opened(main, OutView.class.getName())).setup().get();
    }

    /** Scans the QR code qr in the expense screen; the remark it leaves. */
    private static String scan(OutView out, String qr) throws Exception {
        EditText remark = out.findViewById(R.id.oRemark);
        // Cleared so that the wait below ends only on a remark written by this scan, not on text
        // left by an earlier one.
        remark.setText("");
        out.findViewById(R.id.btnInvoice).performClick();
        // Delivers the scanner's reply to the SCAN request as RESULT_OK, with the code and its
        // format as extras.
        shadowOf(out).receiveResult(opened(out, "com.google.zxing.client.android.SCAN"), Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", qr).putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
        // The remark is filled after the result arrives, not during receiveResult, so the test
        // polls for it.
        Until.until(() -> remark.getText().length() > 0);
        return remark.getText().toString();
    }

    @Test
    public void scansAnsweredWhileThePlatformWasDownLeaveNoConnectionTaken() throws Exception {
        Einvoice.invoice(null, "AB11223344", "2023/03/15", "12:00:00", "5678", "12345678", "Tea House", "Tea", "2", "60");
        OutView out = expenseScreen();
        String qr = "AB11223344" + "1120315" + "5678" + "0000003C" + "0000003C" + "00000000"
                + "12345678" + "ABCDEFGHIJKLMNOPQRSTUVWX" + ":**********:1:1:1:";
        // The shared client keeps at most ten connections to the platform.
        Einvoice.down = true;
        // Ten failing scans, one for each connection the client keeps. If every failure held on to
        // its connection, none would be left for the scan after the platform is back.
        for (int i = 0; i < 10; i++) {
            // scan waits for a non-empty remark, so a scan answered while the platform is down
            // must still leave some text there.
            scan(out, qr);
        }
        Einvoice.down = false;
        assertEquals("Teax2=60,\n", scan(out, qr));
    }

    @Test
    public void aQrCodeWhoseLastItemFieldIsEmptyStillGivesTheInvoice() throws Exception {
        Einvoice.invoice(null, "AB11223355", "2023/03/15", "12:00:00", "5678", "12345678", "Tea House", "Tea", "1", "60");
        String qr = "AB11223355" + "1120315" + "5678" + "0000003C" + "0000003C" + "00000000"
                + "12345678" + "ABCDEFGHIJKLMNOPQRSTUVWX" + ":**********:1:1:1:Tea:1:";
        assertEquals("Teax1=60,\n", scan(expenseScreen(), qr));
    }

    @Test
    public void theMobileBarcodesInvoicesBecomeExpensesOnceOnTheChosenAccount() throws Exception {
        long bank = db.insertCardAccount("Bank", "1", "", "m2", "", "");
        // Registers carrier /ABC+123 with verify code 7788; the dialog below links it with those
        // values.
        Einvoice.carrier("3J0002", "/ABC+123", "7788");
        // Of the three invoices, only AA00000001 should be recorded: AA00000002 is dated
        // 2001/01/01, and AA00000009 belongs to another carrier.
        Einvoice.invoice("/ABC+123", "AA00000001", today, "09:30:00", "1111", "11111111", "Cafe", "Coffee", "1", "50");
        Einvoice.invoice("/ABC+123", "AA00000002", "2001/01/01", "09:30:00", "1111", "11111111", "Cafe", "Tea", "1", "9");
        Einvoice.invoice("/XYZ+999", "AA00000009", today, "09:30:00", "1111", "11111111", "Cafe", "Tea", "1", "9");
        MainMenu main = Robolectric.buildActivity(MainMenu.class).setup().get();

        // The code is typed in lower case; the dialog shows it in upper case.
        AlertDialog link = linked(main, "/abc+123", "7788");
        assertEquals("/ABC+123", ((TextView) link.findViewById(R.id.barcode_text)).getText().toString());
        assertNotNull(((ImageView) link.findViewById(R.id.einv_barcode)).getDrawable());
        // Sync first asks for an account in a picker dialog.
        link.findViewById(R.id.einv_sync).performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        Spinner accounts = picker.findViewById(R.id.a_account);
        // Finds Bank by its text, so its position in the spinner doesn't matter.
        for (int i = 0; i < accounts.getCount(); i++) {
            if (accounts.getItemAtPosition(i).toString().startsWith("Bank")) {
                accounts.setSelection(i);
            }
        }
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The sync records in the background; this waits for the first invoice's row.
        Until.until(() -> !value("select _id from rec_table where i_invoice='AA00000001'").isEmpty());

        // A later sync from the same dialog records only what is new, also when an earlier sync
        // recorded an invoice without its details.
        db.getDatabase().execSQL("update rec_table set i_rev4 = '' where i_invoice like 'AA00000001%'");
        // New since the first sync. AA00000001's details were blanked above, yet it must not be
        // recorded again.
        Einvoice.invoice("/ABC+123", "AA00000003", today, "18:00:00", "2222", "22222222", "Deli", "Rice", "2", "30");
        // Reopening the dialog needs no new link: the code is still set from the first linking.
        main.findViewById(R.id.btn_news).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.einv_sync).performClick();
        Until.until(() -> !value("select _id from rec_table where i_invoice='AA00000003'").isEmpty());

        // Exactly two rows, both on the chosen account: nothing is recorded twice, and neither the
        // old invoice nor the other carrier's one appears.
        assertEquals("AA00000001|50|" + bank + ";AA00000003|30|" + bank,
                value("select i_invoice||'|'||i_money||'|'||i_account from rec_table order by i_invoice"));
        // Every synced row points to a single kind, named by the einv_kind string, with picture
        // k10.
        assertEquals(context.getString(R.string.einv_kind) + "|k10", value("select distinct kindtext||'|'||pic"
                + " from kind_table where _id in (select i_kind from rec_table)"));
        // The remark lists the items, then the seller number and name in parentheses.
        assertTrue(value("select i_remark from rec_table where i_invoice='AA00000003'").startsWith("Ricex2=30,(22222222,Deli)"));
        // -80 = -(50 + 30): each synced expense came off the bank account exactly once.
        assertEquals(-80f, Float.parseFloat(value("select accMoney from acc_table where _id=" + bank)), 0.001f);
        ListView summary = main.findViewById(R.id.sumlist);
        TextView sum = summary.getAdapter().getView(0, null, summary).findViewById(R.id.fSum);
        // The home screen's first summary row shows the same 80.
        assertTrue(sum.getText().toString(), sum.getText().toString().endsWith(" 80"));
    }

    /** The mobile barcode dialog, opened from the home screen, with this code and verify code linked. */
    private static AlertDialog linked(MainMenu main, String code, String verifyCode) {
        main.findViewById(R.id.btn_news).performClick();
        AlertDialog link = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) link.findViewById(R.id.einv_input1)).setText(code);
        ((EditText) link.findViewById(R.id.einv_input2)).setText(verifyCode);
        link.findViewById(R.id.einv_link).performClick();
        return link;
    }

    @Test
    public void aCodeTheBarcodeCannotShowIsLinkedWithoutItsPicture() throws Exception {
        MainMenu main = Robolectric.buildActivity(MainMenu.class).setup().get();
        AlertDialog link = linked(main, "\uff0fabc+123", "7788");
        assertEquals("\uff0fABC+123", ((TextView) link.findViewById(R.id.barcode_text)).getText().toString());
        assertEquals("\uff0fABC+123", Prefs.getString(context, "keyMobileCode", ""));
    }

    private int brightness() throws Exception {
        // Reads the system brightness level that the dialog raises and restores.
        return Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
    }

    /** The barcode dialog, opened on the screen's brightness level in automatic mode. */
    private AlertDialog barcodeDialog(int level) {
        ContentResolver settings = context.getContentResolver();
        // Automatic mode and a known level, so the test can see brightness go to 255 and come back
        // to exactly these values.
        Settings.System.putInt(settings, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        Settings.System.putInt(settings, Settings.System.SCREEN_BRIGHTNESS, level);
        // A code already saved, so the dialog opens with a linked code.
        Prefs.putString(context, "keyMobileCode", "/ABC+123");
        Robolectric.buildActivity(MainMenu.class).setup().get().findViewById(R.id.btn_news).performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void syncingWithTheBarcodeLightOnPutsTheBrightnessBack() throws Exception {
        // With the barcode-light preference on, opening the dialog alone raises brightness to
        // full.
        Prefs.putBoolean(context, "keyBarcodeSwitch", true);
        AlertDialog link = barcodeDialog(60);
        assertEquals(255, brightness());
        // Syncing closes the light: the level returns to 60 and the mode to automatic.
        link.findViewById(R.id.einv_sync).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(60, brightness());
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC,
                Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE));
    }

    @Test
    public void aBarcodeLightTurnedOnInTheDialogGoesOffWhenItIsCancelled() throws Exception {
        AlertDialog link = barcodeDialog(100);
        // keyBarcodeSwitch isn't set in this test, so full brightness comes only from tapping the
        // switch.
        link.findViewById(R.id.einv_switch).performClick();
        assertEquals(255, brightness());
        // Cancelling without syncing must also restore the level.
        link.cancel();
        ShadowLooper.idleMainLooper();
        assertEquals(100, brightness());
    }

    /** Adds a type-5 (EasyCard) account in the accounts screen. */
    private static void addCard(AccView screen, String name, String cardNo, String verify) {
        screen.findViewById(R.id.mBtnAccount_acc).performClick();
        ShadowLooper.idleMainLooper();
        // Index 4 of the type spinner is the fifth entry, the type named above; name, card number
        // and verify code then fill the three inputs.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((Spinner) dialog.findViewById(R.id.a_type)).setSelection(4);
        ((EditText) dialog.findViewById(R.id.a_input1)).setText(name);
        ((EditText) dialog.findViewById(R.id.a_input2)).setText(cardNo);
        ((EditText) dialog.findViewById(R.id.a_input3)).setText(verify);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private String invoices(String account) {
        // The invoice rows recorded on the named account, as number|money in invoice order, joined
        // by semicolons.
        return value("select i_invoice||'|'||i_money from rec_table where i_account=(select _id from acc_table"
                + " where accName='" + account + "') order by i_invoice");
    }

    @Test
    public void easyCardAccountsSyncTheirOwnInvoicesWhenAddedAndAtEveryStart() throws Exception {
        // Three cards with their verify codes; only the first two get invoices.
        Einvoice.carrier("1K0001", "1111222233334444", "1234");
        Einvoice.carrier("1K0001", "5555666677778888", "5678");
        Einvoice.carrier("1K0001", "9999000011112222", "4321");
        Einvoice.invoice("1111222233334444", "EC00000001", today, "08:00:00", "0001", "33333333", "Metro", "Ride", "1", "40");
        Einvoice.invoice("5555666677778888", "EC00000002", today, "08:10:00", "0002", "33333333", "Metro", "Ride", "1", "25");
        MainMenu main = Robolectric.buildActivity(MainMenu.class).setup().get();
        main.findViewById(R.id.mBtnAcc).performClick();
        AccView screen = Robolectric.buildActivity(AccView.class, opened(main, AccView.class.getName())).setup().get();

        // Adding a card syncs at once, without restarting the app.
        addCard(screen, "Card A", "1111222233334444", "1234");
        Until.until(() -> invoices("Card A").equals("EC00000001|40"));
        assertTrue(value("select i_remark from rec_table where i_invoice='EC00000001'").startsWith("Ridex1=40,(33333333,Metro)"));
        addCard(screen, "Card B", "5555666677778888", "5678");
        Until.until(() -> invoices("Card B").equals("EC00000002|25"));
        // A verify code the platform refuses: the row keeps its card number, not the code.
        addCard(screen, "Card C", "9999000011112222", "0000");
        // Card C was registered with 4321 but is added with 0000, so the platform refuses it, and
        // accVerify ends up empty.
        Until.until(() -> value("select accVerify from acc_table where accName='Card C'").isEmpty());
        // The card number and picture stay when the verify code is dropped.
        assertEquals("9999000011112222|m5", value("select accCardNo||'|'||accPic from acc_table where accName='Card C'"));

        // Two card accounts at one start: each gets its own new invoices, and none twice.
        Einvoice.invoice("1111222233334444", "EC00000003", today, "18:00:00", "0003", "33333333", "Metro", "Ride", "2", "60");
        Einvoice.invoice("5555666677778888", "EC00000004", today, "18:10:00", "0004", "44444444", "Bus", "Ride", "1", "15");
        // A fresh start of the home screen syncs every card account.
        Robolectric.buildActivity(MainMenu.class).setup();
        Until.until(() -> invoices("Card A").equals("EC00000001|40;EC00000003|60")
                && invoices("Card B").equals("EC00000002|25;EC00000004|15"));
        // Four rows in all: the invoices synced when the cards were added weren't recorded again
        // at this start.
        assertEquals("4", value("select count(*) from rec_table"));
        // Ordered by name: Card A -(40 + 60), Card B -(25 + 15), and Card C, which never synced,
        // keeps 0 in its stored form.
        assertEquals("-100.0;-40.0;0", value("select accMoney from acc_table where accName like 'Card %' order by accName"));
    }

    @Test
    public void aCardAddedWhileThePlatformIsDownKeepsItsVerifyCode() throws Exception {
        MainMenu main = Robolectric.buildActivity(MainMenu.class).setup().get();
        main.findViewById(R.id.mBtnAcc).performClick();
        AccView screen = Robolectric.buildActivity(AccView.class, opened(main, AccView.class.getName())).setup().get();
        Einvoice.down = true;
        // Unlike Card C's refused code, a sync that fails for lack of the platform must not clear
        // the code typed.
        addCard(screen, "Card D", "1212343456567878", "1111");
        // The sync dialog; once it closes, the attempt has finished.
        Dialog sync = ShadowDialog.getLatestDialog();
        Until.until(() -> !sync.isShowing());
        assertEquals("1111", value("select accVerify from acc_table where accName='Card D'"));
    }

    @Test
    public void theCheckListsTheTermsRecordsWhoseNumbersEndInAWinningTail() throws Exception {
        MainMenu main = Robolectric.buildActivity(MainMenu.class).setup().get();
        main.findViewById(R.id.mBtnSet).performClick();
        PrefView prefs = Robolectric.buildActivity(PrefView.class, opened(main, PrefView.class.getName())).setup().get();
        // Opens the invoice-check dialog on the settings screen; its spinner, term lists and
        // buttons are read through PrefView's static fields.
        prefs.onPreferenceTreeClick(prefs.getPreferenceScreen(), prefs.findPreference("keyInvoice"));
        assertEquals(3, PrefView.termSpinner.getCount());
        // Term 1's code and start date; the start date serves as a record date inside that term.
        String term = PrefView.termCodes.get(1);
        String inTerm = PrefView.startDates.get(1);
        // With the platform down (503) the query fails: nothing to check.
        Einvoice.down = true;
        // The first query is made while the platform is down.
        PrefView.termSpinner.setSelection(1);
        PrefView.dialog.findViewById(R.id.inv_Search).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        Until.until(() -> !progress.isShowing());
        // The check button stays disabled after a failed query.
        assertFalse(PrefView.checkButton.isEnabled());
        Einvoice.down = false;
        Einvoice.winningList(term, "99999999", "88888888", "12345678 87654321", "135");
        // AA ends in 678, a tail of 12345678, with ,1234 stored after the number, and BB ends in
        // 135. CC ends in 999, and DD falls in term 0, so two records should be listed.
        for (String[] r : new String[][] {{"AA00000678,1234", inTerm}, {"BB00000135", inTerm},
                {"CC00000999", inTerm}, {"DD00000678", PrefView.startDates.get(0)}}) {
            db.addRecord("10", r[1], "1", "1", "1", "", "1", r[1] + " 10:00:00", "1", "", r[0], "", "", "0", "1", "");
        }
        PrefView.termSpinner.setSelection(1);
        PrefView.dialog.findViewById(R.id.inv_Search).performClick();
        // The second query succeeds; the button is enabled once the numbers are loaded.
        Until.until(() -> PrefView.checkButton.isEnabled());
        String shown = shadowOf((android.webkit.WebView) PrefView.dialog.findViewById(R.id.invPrize))
                .getLastLoadDataWithBaseURL().data;
        assertTrue(shown, shown.contains("12345678\u300187654321") && shown.contains("99999999") && shown.contains("135"));

        PrefView.checkButton.performClick();
        // The check opens the record list for a result, holding only the matching records.
        RecView list = Robolectric.buildActivity(RecView.class, opened(prefs, RecView.class.getName())).setup().get();
        ListView rows = list.findViewById(R.id.reclist);
        assertEquals(2, rows.getAdapter().getCount());
    }
}
