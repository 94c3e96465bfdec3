/*
 * Exercises the home screen's first-run language dialog, its backup tools dialog and its backup
 * reminder, using Robolectric, a real SQLite database and the shadowed external storage. Helpers
 * seed the preferences of an app already set up, insert one expense and open the tools list.
 * There, index 0 backs up, 1 restores, 2 exports XML and 3 exports CSV. Backups and restores
 * finish on another thread, so the dialog and toast helpers poll with short sleeps while idling
 * the main looper. Each test then reads the written files, the table rows or the started intents
 * to check the outcome.
 */
package valneria.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.lib.cwmoneyex.R;
import com.lib.valneria.AppUtils;
import com.lib.valneria.MainMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import valneria.backup.DbHelper;
import valneria.lib.DateUtils;
import valneria.viewcontroller.PrefView;

/** The home screen's language choice, backup tools and backup reminder. */
@RunWith(RobolectricTestRunner.class)
public class MainFragmentToolsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    /** The showing dialog with this title, or null. */
    private static AlertDialog dialog(String title) throws InterruptedException {
        // A single try means one look after idling, followed by one 50 ms sleep before null is
        // returned.
        return dialog(title, 1);
    }

    /** Waits for a dialog a worker thread opens. */
    private static AlertDialog dialog(String title, int tries) throws InterruptedException {
        // Each try idles the main looper so that posted dialogs get shown, scans newest-first so
        // the latest matching dialog wins, and then sleeps 50 ms; 100 tries allow about five
        // seconds.
        for (int wait = 0; wait < tries; wait++) {
            ShadowLooper.idleMainLooper();
            List<Dialog> shown = ShadowDialog.getShownDialogs();
            for (int i = shown.size() - 1; i >= 0; i--) {
                Dialog d = shown.get(i);
                if (d instanceof AlertDialog && d.isShowing()
                        && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
                    return (AlertDialog) d;
                }
            }
            Thread.sleep(50);
        }
        return null;
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling after the click runs whatever the button's handler posted, such as the next
        // dialog.
        ShadowLooper.idleMainLooper();
    }

    /** The home screen of an app already set up, with one expense of 120 today. */
    private MainMenu home(String language, String autoBackupDays, long backupTime) {
        // commit writes these values synchronously, so they are stored before the activity is
        // built and reads them.
        prefs.edit().putString("keyLang", language).putInt("Pref_FirstUse", 1)
                .putString("keyAlertVer", context.getString(R.string.app_ver))
                .putString("keyAutoBackup", autoBackupDays).putLong("keyBackupTime", backupTime).commit();
        DbHelper db = new DbHelper(context);
        // formatToday(0) matches the plain date form the other records use, and formatToday(1)
        // matches their date-and-time form.
        db.addRecord("120", DateUtils.formatToday(0), "1", "1", "1", "lunch", "1", DateUtils.formatToday(1),
                "1", "", "", "", "", "0", "1", "");
        db.close();
        MainMenu home = Robolectric.buildActivity(MainMenu.class).setup().get();
        // Idling runs whatever the screen posted while starting, such as the backup reminder
        // dialog.
        ShadowLooper.idleMainLooper();
        return home;
    }

    private void tool(MainMenu home, int which) throws InterruptedException {
        // The backup button opens a list; the item clicked picks the tool and the positive button
        // runs it.
        home.findViewById(R.id.mBtnBackup).performClick();
        AlertDialog tools = dialog(home.getString(R.string.main_menu4_title));
        shadowOf(tools).clickOnItem(which);
        press(tools, DialogInterface.BUTTON_POSITIVE);
    }

    private int records() {
        DbHelper db = new DbHelper(context);
        // The rows are counted straight from rec_table, so restores are checked against the table
        // itself.
        Cursor c = db.getDatabase().rawQuery("select count(*) from rec_table", null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        db.close();
        return n;
    }

    @Test
    public void firstRunAsksTheLanguageAndTheRestartUsesIt() throws Exception {
        // No keyLang has been stored yet, so the first start asks for a language.
        MainMenu first = Robolectric.buildActivity(MainMenu.class).setup().get();
        AlertDialog choice = dialog(context.getString(R.string.main_lang));
        // Item 0 is stored as zh-TW. Confirming the message that follows finishes the activity, so
        // the next start loads that language.
        shadowOf(choice).clickOnItem(0);
        press(choice, DialogInterface.BUTTON_POSITIVE);
        assertEquals("zh-TW", prefs.getString("keyLang", ""));
        press(dialog("Message"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(first.isFinishing());

        MainMenu again = Robolectric.buildActivity(MainMenu.class).setup().get();
        // The new activity resolves main_lang in Traditional Chinese, and with keyLang set the
        // language dialog does not appear again.
        assertEquals("語言", again.getString(R.string.main_lang));
        assertNull(dialog(again.getString(R.string.main_lang)));
    }

    @Test
    public void backupWritesTheFileAndRestoreBringsTheRecordsBack() throws Exception {
        MainMenu home = home("en", "0", 0);
        // Tool 0 is the backup, and it first asks for confirmation in a dialog titled Message.
        tool(home, 0);
        press(dialog("Message"), DialogInterface.BUTTON_POSITIVE);
        // The backup name is dbPrefix, an underscore, today in formatToday(2) form and .iDB. The
        // share dialog uses that name as its title and appears only after the worker has written
        // the file, hence up to 100 tries.
        String name = DbHelper.dbPrefix + "_" + DateUtils.formatToday(2) + ".iDB";
        AlertDialog share = dialog(name, 100);
        File backup = new File(Environment.getExternalStorageDirectory(), "valneria/backup/" + name);
        SQLiteDatabase file = SQLiteDatabase.openDatabase(backup.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // The written file must open as SQLite with the version checked here and must hold the
        // seeded lunch record.
        assertEquals(10009, file.getVersion());
        Cursor c = file.rawQuery("select i_remark from rec_table", null);
        assertTrue(c.moveToFirst());
        assertEquals("lunch", c.getString(0));
        c.close();
        file.close();
        press(share, DialogInterface.BUTTON_POSITIVE);
        // Pressing share starts a chooser whose wrapped intent is ACTION_SEND.
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        // Only .iDB and .sdb files are offered for a restore.
        new File(backup.getParentFile(), "notes.txt").createNewFile();
        // Deleting row 1 empties rec_table, so only the restore can bring the record back.
        DbHelper db = new DbHelper(context);
        db.deleteRow("rec_table", 1);
        db.close();
        tool(home, 1);
        AlertDialog files = dialog(context.getString(R.string.main_restore));
        assertEquals(Arrays.asList(name), Arrays.asList(shadowOf(files).getItems()));
        shadowOf(files).clickOnItem(0);
        press(files, DialogInterface.BUTTON_POSITIVE);
        press(dialog("Message"), DialogInterface.BUTTON_POSITIVE);
        // The worker posts its toast after the last table is in.
        toast(context.getString(R.string.main_restoreok));
        // One record again means the restore replaced the emptied table.
        assertEquals(1, records());
    }

    /** Waits until the latest toast is this one. */
    private static void toast(String text) throws InterruptedException {
        // The loop polls up to 100 times at 50 ms, idling after each sleep so that the worker's
        // posted toast gets shown. The final assert makes a timeout fail with the last toast text.
        for (int wait = 0; wait < 100 && !text.equals(ShadowToast.getTextOfLatestToast()); wait++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aBackupThatCannotBeWrittenAndARestoreThatFailsCloseTheWaitAndSaySo() throws Exception {
        MainMenu home = home("en", "0", 0);
        File storage = Environment.getExternalStorageDirectory();
        // This file has the .iDB suffix but plain text content, so it is listed for restore yet
        // must fail once opened.
        File broken = new File(storage, "valneria/backup/broken.iDB");
        broken.getParentFile().mkdirs();
        Files.write(broken.toPath(), "not a database".getBytes("UTF-8"));
        tool(home, 1);
        AlertDialog files = dialog(context.getString(R.string.main_restore));
        shadowOf(files).clickOnItem(0);
        press(files, DialogInterface.BUTTON_POSITIVE);
        press(dialog("Message"), DialogInterface.BUTTON_POSITIVE);
        // Right after the confirmation, the latest dialog is the wait dialog, and it must be
        // dismissed by the time the failure toast arrives.
        Dialog wait = ShadowDialog.getLatestDialog();
        toast(context.getString(R.string.main_restoreerr));
        assertFalse(wait.isShowing());

        // Pointing external storage at a directory that was never created makes the backup write
        // fail. The seeded record is left alone, so the count stays at one.
        ShadowEnvironment.setExternalStorageDirectory(new File(storage, "unmounted").toPath());
        tool(home, 0);
        press(dialog("Message"), DialogInterface.BUTTON_POSITIVE);
        wait = ShadowDialog.getLatestDialog();
        toast(context.getString(R.string.main_writeerr));
        assertFalse(wait.isShowing());
        assertEquals(1, records());
    }

    @Test
    public void exportsWriteTheRecordsOfThePeriodAsXmlAndCsv() throws Exception {
        DbHelper db = new DbHelper(context);
        // This record lies long before the period and must be missing from both exports. The next
        // record's remark carries XML-special characters to check escaping.
        db.addRecord("999", "2001/01/01", "1", "1", "1", "long ago", "1", "2001/01/01 10:00:00", "1", "", "",
                "", "", "0", "1", "");
        db.addRecord("5", DateUtils.formatToday(0), "1", "1", "1", "fish & chips <2>", "1", DateUtils.formatToday(1),
                "1", "", "", "", "", "0", "1", "");
        db.close();
        // A period from tomorrow's day of the month, so today's began last month.
        int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        // The start day is today + 1 and the end day is today. For example, on the 10th the period
        // runs from the 11th of last month to the 10th.
        prefs.edit().putString("keyMonthStart", "" + (today + 1)).putString("keyMonthEnd", "" + today).commit();
        try {
            // zh-TW makes the export headers come out in Traditional Chinese, as the 日期 checks
            // show.
            MainMenu home = home("zh-TW", "0", 0);
            String day = DateUtils.formatToday(2);
            // Tool 2 writes the XML export after its search dialog is confirmed. The file is named
            // DATABASE_NAME, then _XML_, then today in formatToday(2) form.
            tool(home, 2);
            press(dialog(home.getString(R.string.rec_search)), DialogInterface.BUTTON_POSITIVE);
            String xml = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(),
                    "valneria/xml/" + DbHelper.DATABASE_NAME + "_XML_" + day + ".xml").toPath()), "UTF-8");
            assertTrue(xml.contains("<Data ss:Type=\"String\">日期</Data>"));
            assertTrue(xml.contains("<Data ss:Type=\"String\">lunch</Data>"));
            assertFalse(xml.contains("long ago"));
            // The ampersand and the angle brackets must appear as XML entities.
            assertTrue(xml.contains("<Data ss:Type=\"String\">fish &amp; chips &lt;2&gt;</Data>"));

            tool(home, 3);
            press(dialog(home.getString(R.string.rec_search)), DialogInterface.BUTTON_POSITIVE);
            // The CSV is decoded as Big5 so that its Chinese header reads correctly. Its three
            // lines are the header and the two records inside the period.
            List<String> csv = Files.readAllLines(new File(Environment.getExternalStorageDirectory(),
                    "valneria/csv/" + DbHelper.DATABASE_NAME + "_CSV_" + day + ".csv").toPath(),
                    java.nio.charset.Charset.forName("Big5"));
            assertEquals(3, csv.size());
            assertTrue(csv.get(0).startsWith("\"日期\",\"類別\","));
            assertTrue(csv.get(1).startsWith("\"" + DateUtils.formatToday(0) + "\",\""
                    + home.getString(R.string.kind_expense) + "\","));
            // 120, 1 and 120 appear as adjacent quoted fields, and the remark closes the row.
            assertTrue(csv.get(1).contains(",\"120\",\"1\",\"120\","));
            assertTrue(csv.get(1).endsWith(",\"lunch\""));
        } finally {
            // AppUtils keeps the period days in static fields that outlive this test, so they are
            // reset whatever the outcome.
            AppUtils.monthStart = 0;
            AppUtils.monthEnd = 0;
        }
    }

    @Test
    public void backupReminderComesWhenTheDaysHavePassedAndSettingsOpensPreferences() throws Exception {
        // With keyAutoBackup at 3, a last backup two days (2 × 86400000 ms) back is not yet due,
        // so no reminder shows; at three days back the reminder appears.
        home("en", "3", System.currentTimeMillis() - 2 * 86400000L);
        assertNull(dialog(context.getString(R.string.main_backuphint)));

        MainMenu home = home("en", "3", System.currentTimeMillis() - 3 * 86400000L);
        // The neutral button of the reminder is the one that starts PrefView for a result.
        press(dialog(context.getString(R.string.main_backuphint)), DialogInterface.BUTTON_NEUTRAL);
        Intent settings = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(PrefView.class.getName(), settings.getComponent().getClassName());
    }
}
