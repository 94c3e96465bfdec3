package valneria.viewcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lib.cwmoneyex.R;
import com.lib.valneria.AppUtils;
import com.lib.valneria.Until;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import standin.Geocoding;
import standin.Servers;
import standin.StandInRunner;
import valneria.backup.DbHelper;

@RunWith(StandInRunner.class)
public class OutViewTest {

    private final DbHelper dbHelper = new DbHelper(RuntimeEnvironment.getApplication());

    /** OutView as the home grid opens it. */
    private OutView start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OutView.class);
        intent.putExtra("kind", "1001");
        return Robolectric.buildActivity(OutView.class, intent).setup().get();
    }

    private static void setText(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String text(Activity a, int id) {
        return ((EditText) a.findViewById(id)).getText().toString();
    }

    /** Picks a spinner's "add new" entry and returns the dialog it opens. */
    static AlertDialog addNew(Activity a, int spinnerId) {
        // Opens the spinner's dropdown, which Robolectric shows as an AlertDialog, and clicks its
        // entry at count - 1, so the add-new entry must stay last in the adapter.
        a.findViewById(spinnerId).performClick();
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int last = choices.getAdapter().getCount() - 1;
        choices.performItemClick(null, last, last);
        // The add-new dialog is now the latest dialog, replacing the dropdown.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling after the positive click lets the dialog's save and any spinner refresh finish
        // before the caller goes on.
        ShadowLooper.idleMainLooper();
    }

    private String[] row(String sql) {
        Cursor c = dbHelper.getDatabase().rawQuery(sql, null);
        // Fails unless the query returns a row; every column is read as a string, so numbers come
        // back in their stored text form, such as "-80.0".
        assertTrue(c.moveToFirst());
        String[] values = new String[c.getColumnCount()];
        for (int i = 0; i < values.length; i++) {
            values[i] = c.getString(i);
        }
        c.close();
        return values;
    }

    @Test
    public void savesTheExpenseAndDeductsItFromTheAccount() {
        OutView a = start();
        setText(a, R.id.oMoney, "120");
        setText(a, R.id.oRemark, "lunch");
        a.findViewById(R.id.btnSave).performClick();
        ShadowLooper.idleMainLooper();

        // Save finishes the screen with RESULT_OK and hands the amount back as the Money extra.
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("120", shadowOf(a).getResultIntent().getStringExtra("Money"));
        String[] rec = row("select * from rec_table");
        assertEquals("120", rec[1]);
        assertEquals("1", rec[5]);
        assertEquals("lunch", rec[6]);
        assertEquals("1", rec[9]);
        // The first account ends at -120 after a 120 expense; the value is compared as a float
        // with a small tolerance.
        assertEquals(-120f, Float.parseFloat(row("select accMoney from acc_table where _id=1")[0]), 0.001f);
    }

    @Test
    public void addedEntriesAreUsedAndSaveAndNewDeductsFromTheNewBalance() {
        OutView a = start();
        // Each added entry becomes its spinner's selection, which is why both saves below carry id
        // 2 for kind, sub-kind, account and item.
        AlertDialog kind = addNew(a, R.id.oKind);
        kind.findViewById(R.id.preIcon_kind).performClick();
        // The icon picker opens as its own dialog; choosing icon 105 shows up later as pic "k105".
        ShadowDialog.getLatestDialog().findViewById(R.id.preIcon_kind105).performClick();
        ((EditText) kind.findViewById(R.id.input_kind)).setText("Gym");
        ok(kind);
        AlertDialog subKind = addNew(a, R.id.oKind_small);
        ((EditText) subKind.findViewById(R.id.input)).setText("Fee");
        ok(subKind);
        AlertDialog account = addNew(a, R.id.oAccount);
        ((EditText) account.findViewById(R.id.a_input1)).setText("Card");
        ((Spinner) account.findViewById(R.id.a_type)).setSelection(2);
        ok(account);
        AlertDialog item = addNew(a, R.id.oItem);
        ((EditText) item.findViewById(R.id.input)).setText("Trip");
        ok(item);

        setText(a, R.id.oMoney, "50");
        // Save-and-new keeps the screen open and resets the amount to "0" for the next entry.
        a.findViewById(R.id.btnSaveNew).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(a.isFinishing());
        assertEquals("0", text(a, R.id.oMoney));
        setText(a, R.id.oMoney, "30");
        a.findViewById(R.id.btnSave).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals("k105", row("select pic from kind_table where kindtext='Gym'")[0]);
        assertEquals("2", row("select kindid from kinds_table where kindstext='Fee'")[0]);
        // The card type is stored as its icon name.
        assertEquals("m3", row("select accPic from acc_table where accName='Card'")[0]);
        // Both expenses come off the Card account: 0 - 50 - 30 = -80.0.
        assertEquals("-80.0", row("select accMoney from acc_table where accName='Card'")[0]);
        assertEquals("2", row("select count(*) from rec_table where i_kind=2 and i_kinds=2"
                + " and i_account=2 and i_item=2 and i_type='1'")[0]);
    }

    @Test
    public void aScannedInvoiceFillsTheEntryOffline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the scan must be handled without going online.
        shadowOf(cm).setActiveNetworkInfo(null);
        OutView a = start();
        // The Barcode Scanner app answers under IntentIntegrator.REQUEST_CODE.
        a.onActivityResult(0xc0de, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "xyz"));
        // A scan too short to parse is rejected with a toast and leaves the invoice field empty.
        assertEquals(a.getString(R.string.msg_scan_invoice_fail), ShadowToast.getTextOfLatestToast());
        assertEquals("", text(a, R.id.oInvoice));

        // number, ROC date 112/03/15, random code, sales and total in hex, buyer, seller, 24
        // characters of cipher, then the item fields
        String qr = "AB11223344" + "1120315" + "5678" + "00000064" + "00000069" + "00000000"
                + "12345678" + "ABCDEFGHIJKLMNOPQRSTUVWX" + ":**********:1:1:1:Tea:2:30";
        // The total field 00000069 read as hex is 105, the expected amount, and ROC year 112 plus
        // 1911 gives 2023.
        a.onActivityResult(0xc0de, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", qr));
        assertEquals("105", text(a, R.id.oMoney));
        assertEquals("2023/03/15", text(a, R.id.oDate));
        assertEquals("AB11223344", text(a, R.id.oInvoice));
        a.findViewById(R.id.btnSave).performClick();
        ShadowLooper.idleMainLooper();

        String[] rec = row("select * from rec_table");
        assertEquals("105", rec[1]);
        assertEquals("2023/03/15", rec[2]);
        // The saved invoice joins the invoice number and the random code with a comma.
        assertEquals("AB11223344,5678", rec[11]);
    }

    static final String TAIPEI = "No. 7, Xinyi Rd., Taipei";
    static final String KAOHSIUNG = "No. 1, Zhongzheng Rd., Kaohsiung";

    /** Two places in the geocoding stand-in. */
    static void places() throws Exception {
        Servers.start();
        Geocoding.clear();
        Geocoding.add(25.0339, 121.5645, TAIPEI);
        Geocoding.add(22.6273, 120.3014, KAOHSIUNG);
    }

    /** The two places, keyGPS on (the screens read it), and the device's GPS provider enabled. */
    static LocationManager gpsOn() throws Exception {
        places();
        Context context = RuntimeEnvironment.getApplication();
        // commit writes the preference synchronously, so the screen started next already reads
        // keyGPS as on.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("keyGPS", true).commit();
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return lm;
    }

    static Location fix(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        // The fix is stamped with the current time; only latitude and longitude are filled besides
        // it.
        location.setTime(System.currentTimeMillis());
        return location;
    }

    static void untilShown(Activity a, String address) throws InterruptedException {
        TextView shown = (TextView) a.findViewById(R.id.txtLocation);
        // Polls, because the address arrives some time after the fix.
        Until.until(() -> shown.getText().toString().equals(address));
    }

    @After
    public void gpsOff() {
        // gpsEnabled is static and outlives the test's activities, so it is reset to keep one
        // test's GPS state out of the next.
        AppUtils.gpsEnabled = false;
    }

    @Test
    public void theDevicesFixIsShownAndSavedWithItsAddress() throws Exception {
        LocationManager lm = gpsOn();
        OutView a = start();
        // The device has no fix yet when the screen opens; its first one comes in later.
        shadowOf(lm).simulateLocation(fix(25.03125, 121.5625));
        untilShown(a, TAIPEI);
        setText(a, R.id.oMoney, "10");
        a.findViewById(R.id.btnSave).performClick();
        ShadowLooper.idleMainLooper();
        String[] rec = row("select * from rec_table");
        // Column 13 holds the point as latitude, " , ", longitude; column 15 holds the address.
        assertEquals("25.03125 , 121.5625", rec[13]);
        assertEquals(TAIPEI, rec[15]);

        // With keyGPS off, a new record takes no point from the fixes of an earlier screen.
        PreferenceManager.getDefaultSharedPreferences(a).edit().putBoolean("keyGPS", false).commit();
        OutView b = start();
        setText(b, R.id.oMoney, "20");
        b.findViewById(R.id.btnSave).performClick();
        ShadowLooper.idleMainLooper();
        // Saved with keyGPS off, the record has an empty i_gps.
        assertEquals("", row("select i_gps from rec_table where i_money='20'")[0]);
    }

    @Test
    public void aNewScreenWithoutAFixSavesNoEarlierScreensPoint() throws Exception {
        LocationManager lm = gpsOn();
        OutView a = start();
        shadowOf(lm).simulateLocation(fix(25.03125, 121.5625));
        untilShown(a, TAIPEI);
        // Clearing the last known fix makes the second screen open without one, so its save must
        // not reuse the first screen's point.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        OutView b = start();
        setText(b, R.id.oMoney, "20");
        b.findViewById(R.id.btnSave).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("", row("select i_gps from rec_table")[0]);
    }

    @Test
    public void aScreenDestroyedWithoutSaveOrCancelStopsItsLocationUpdates() throws Exception {
        LocationManager lm = gpsOn();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OutView.class).putExtra("kind", "1001");
        // Runs the whole lifecycle through destroy without pressing save or cancel.
        Robolectric.buildActivity(OutView.class, intent).setup().pause().stop().destroy();
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPhotoPickedFromTheAlbumIsCroppedAndShown() throws Exception {
        OutView a = start();
        a.findViewById(R.id.outPhoto).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(100002, pick.requestCode);
        File picked = new File(a.getCacheDir(), "picked.jpg");
        writePicture(picked, 400);
        // Answers the pick with the file URI of a 400 px JPEG, after which the screen starts the
        // crop.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The crop app writes its picture where it is told, then answers.
        ShadowActivity.IntentForResult crop = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(5, crop.requestCode);
        // Writes a 150 px picture at the crop intent's EXTRA_OUTPUT path; a shown width of 150
        // proves the cropped file, not the 400 px original, is displayed.
        writePicture(new File(((Uri) crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 150);
        shadowOf(a).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
        Bitmap shown = ((BitmapDrawable) ((ImageView) a.findViewById(R.id.outPhoto)).getDrawable()).getBitmap();
        assertEquals(150, shown.getWidth());
    }

    private static void writePicture(File file, int size) throws Exception {
        // Creates the target folder first, since the crop output path may point to a directory
        // that does not exist yet.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A blank square ARGB bitmap of the given side, compressed as JPEG at quality 90.
            Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** Opens the map from the entry screen, confirms a point there and hands the answer back. */
    static void pickOnMap(Activity a, String lat, String lon) {
        a.findViewById(R.id.btnMap).performClick();
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(10005, started.requestCode);
        ActivityController<CashMap> controller = Robolectric.buildActivity(CashMap.class, started.intent);
        // The calling activity is set before setup runs the map's onCreate, so the map sees its
        // caller from the start.
        shadowOf(controller.get()).setCallingActivity(new ComponentName(a, a.getClass()));
        CashMap map = controller.setup().get();
        ((EditText) map.findViewById(R.id.cashmapLat)).setText(lat);
        ((EditText) map.findViewById(R.id.cashmapLon)).setText(lon);
        map.findViewById(R.id.cashmapOk).performClick();
        // The map's result code and intent are handed back to the entry screen through
        // receiveResult, matched to the original request intent.
        shadowOf(a).receiveResult(started.intent, shadowOf(map).getResultCode(),
                shadowOf(map).getResultIntent());
        ShadowLooper.idleMainLooper();
    }
}
