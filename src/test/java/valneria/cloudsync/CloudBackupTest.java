/*
 * Drives cloud backup end to end through the real MainMenu, its dialogs and the settings activity,
 * against Cloud and Servers. Before each test these are started and reset with one known member.
 * Helpers commit preferences and an expense of 120 before building MainMenu, open the cloud entry
 * of the backup tools, fill the login form and pick from the backup/restore choice. Waits for
 * dialogs, toasts and the upload page all go through Until.until, which polls a condition. Results
 * are read from toasts, dialog contents, shared preferences and the member profile that Cloud
 * records.
 */
package valneria.cloudsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lib.cwmoneyex.R;
import com.lib.valneria.MainMenu;
import com.lib.valneria.Until;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import standin.Cloud;
import standin.Servers;
import valneria.backup.DbHelper;
import valneria.lib.DateUtils;
import valneria.viewcontroller.PrefView;

/** Cloud backup: sign-up, login, upload, restore, automatic backup, the reminder and logout. */
@RunWith(standin.StandInRunner.class)
public class CloudBackupTest {

    private static final String EMAIL = "ann@example.com";
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    /**
     * Runs before each test, so each one starts with the servers up and Cloud holding the member
     * with password "secret".
     */
    @Before
    public void service() throws Exception {
        Servers.start();
        Cloud.reset();
        Cloud.member(EMAIL, "secret");
    }

    /** Waits for the showing dialog with this title. */
    private static AlertDialog dialog(String title) throws InterruptedException {
        AlertDialog[] found = new AlertDialog[1];
        Until.until(() -> {
            List<Dialog> shown = ShadowDialog.getShownDialogs();
            // Scans from newest to oldest, so when several dialogs share a title the most recent
            // one still showing is returned.
            for (int i = shown.size() - 1; i >= 0; i--) {
                Dialog d = shown.get(i);
                if (d instanceof AlertDialog && d.isShowing()
                        && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
                    found[0] = (AlertDialog) d;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private static void toast(String text) throws InterruptedException {
        Until.until(() -> ShadowToast.showedToast(text));
    }

    /** The home screen of an app already set up, with an expense of 120 today. */
    private MainMenu home(String reminderDays, String autoBackupDays, long backupTime) {
        // Committed before the activity is built because MainMenu acts on the backup keys at
        // start: reminderDays and autoBackupDays are stored as strings and backupTime as a long.
        prefs.edit().putString("keyLang", "en").putInt("Pref_FirstUse", 1)
                .putString("keyAlertVer", context.getString(R.string.app_ver)).putString("keyAutoBackup", reminderDays)
                .putString("keyAutoBackupDB", autoBackupDays).putLong("keyBackupTime", backupTime).commit();
        record("120");
        MainMenu home = Robolectric.buildActivity(MainMenu.class).setup().get();
        // Idling the main looper runs the work posted during setup, such as start-up dialogs,
        // before the test looks at the screen.
        ShadowLooper.idleMainLooper();
        return home;
    }

    private MainMenu home() {
        // Zero days for both the reminder and the automatic backup, with the last backup time set
        // to now.
        return home("0", "0", System.currentTimeMillis());
    }

    private void record(String money) {
        DbHelper db = new DbHelper(context);
        // The ninth argument "1" makes this an expense on account 1, dated by formatToday(0) and
        // stamped by formatToday(1).
        db.addRecord(money, DateUtils.formatToday(0), "1", "1", "1", "", "1", DateUtils.formatToday(1),
                "1", "", "", "", "", "0", "1", "");
        db.close();
    }

    private void bind() {
        // With the bound flag and the saved email and password set, a later cloud backup skips the
        // login dialog, as the upload test relies on.
        prefs.edit().putBoolean("keySuccessBindCWCloud", true).putString("keyCWC_email", EMAIL)
                .putString("keyCWC_pass", "secret").commit();
    }

    /** Backup tools, cloud backup (the list's preselected last item). */
    private void cloud(MainMenu home) throws InterruptedException {
        home.findViewById(R.id.mBtnBackup).performClick();
        // The positive button accepts whichever list item is preselected, so no item is clicked
        // first.
        dialog(home.getString(R.string.main_menu4_title)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void login(AlertDialog login, String email, String password) {
        ((EditText) login.findViewById(R.id.cwc_email)).setText(email);
        ((EditText) login.findViewById(R.id.cwc_password)).setText(password);
        login.findViewById(R.id.cwc_login_btn).performClick();
    }

    /** Picks backup (0) or restore (1) in the choice after a login. */
    private static void choose(Context context, int which) throws InterruptedException {
        shadowOf(dialog(context.getString(R.string.main_menu7_title))).clickOnItem(which);
        ShadowLooper.idleMainLooper();
    }

    /** Waits for the upload's end: the service's page for this member opens. */
    private static String uploadedPage() throws InterruptedException {
        // Waits until the latest dialog holds a cwc_web WebView that has loaded a URL, then
        // returns that URL for a prefix check.
        Until.until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.cwc_web) != null
                && shadowOf((WebView) ShadowDialog.getLatestDialog().findViewById(R.id.cwc_web)).getLastLoadedUrl() != null);
        return shadowOf((WebView) ShadowDialog.getLatestDialog().findViewById(R.id.cwc_web)).getLastLoadedUrl();
    }

    /** Restores the first upload of the list. */
    private AlertDialog restoreFirst(MainMenu home) throws InterruptedException {
        cloud(home);
        choose(home, 1);
        AlertDialog list = dialog(home.getString(R.string.main_restore));
        // Restores the first upload and confirms the dialog titled "Message"; the list is returned
        // so the caller can read its items.
        shadowOf(list).clickOnItem(0);
        ShadowLooper.idleMainLooper();
        dialog("Message").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return list;
    }

    private static String todayExpense(MainMenu home) {
        ListView summary = (ListView) home.findViewById(R.id.sumlist);
        // Builds the first summary row straight from the adapter and reads its fSum text, which
        // ends with today's expense total.
        View today = summary.getAdapter().getView(0, null, summary);
        return ((TextView) today.findViewById(R.id.fSum)).getText().toString();
    }

    @Test
    public void signUpMakesTheMemberWithItsProfileAndAnEmailTakenIsRefused() throws Exception {
        // These codes must come back in the new member's profile as deviceCode and passCode.
        prefs.edit().putString("keyMobileCode", "/AB12CD3").putString("keyVerifyCode", "7788").commit();
        MainMenu home = home();
        cloud(home);
        AlertDialog login = dialog(home.getString(R.string.cwc_title));
        // Signs up twice, first with a new email and then with the one already a member; the form
        // closes both times, and the refusal shows only as the cwc_signup_fail_422 toast naming
        // the email.
        for (String email : new String[] {"bob@example.com", EMAIL}) {
            login.findViewById(R.id.cwc_btn1).performClick();
            AlertDialog form = dialog(home.getString(R.string.cwc_signup_title));
            ((EditText) form.findViewById(R.id.cwc_email)).setText(email);
            ((EditText) form.findViewById(R.id.cwc_password)).setText("pass1");
            ((EditText) form.findViewById(R.id.cwc_repassword)).setText("pass1");
            ((CheckBox) form.findViewById(R.id.cwc_agreement)).setChecked(true);
            form.findViewById(R.id.cwc_signup_button).performClick();
            assertFalse(form.isShowing());
        }
        toast(home.getString(R.string.cwc_signup_fail_422) + ", email:" + EMAIL);
        // The profile can appear after the sign-up returns, so the test waits for it to be
        // non-empty before reading it.
        Until.until(() -> Cloud.profile("bob@example.com") != null && !Cloud.profile("bob@example.com").isEmpty());
        Map<String, String> profile = Cloud.profile("bob@example.com");
        assertEquals("/AB12CD3", profile.get("deviceCode"));
        assertEquals("7788", profile.get("passCode"));
        assertEquals(home.getString(R.string.app_ver), profile.get("ver"));
        // After sign-up, the login dialog's password field holds the password just used.
        assertEquals("pass1", ((EditText) login.findViewById(R.id.cwc_password)).getText().toString());
    }

    @Test
    public void aWrongPasswordFailsAndTheRightOneBindsAndOffersBackupAndRestore() throws Exception {
        MainMenu home = home();
        cloud(home);
        login(dialog(home.getString(R.string.cwc_title)), EMAIL, "wrong");
        // A wrong password gives two toasts, one carrying status 401 and the email, and it leaves
        // the account unbound with no saved password.
        toast(home.getString(R.string.cwc_login_fail) + ", status:401, login email:" + EMAIL);
        toast("Login fail !");
        assertFalse(prefs.getBoolean("keySuccessBindCWCloud", false));
        assertEquals("", prefs.getString("keyCWC_pass", ""));

        cloud(home);
        AlertDialog again = dialog(home.getString(R.string.cwc_title));
        // The email of the failed attempt is kept when the login dialog is reopened.
        assertEquals(EMAIL, ((EditText) again.findViewById(R.id.cwc_email)).getText().toString());
        ((CheckBox) again.findViewById(R.id.cwc_savepass)).setChecked(true);
        login(again, EMAIL, "secret");
        AlertDialog choice = dialog(home.getString(R.string.main_menu7_title));
        assertEquals(Arrays.asList(home.getString(R.string.main_menu7_1), home.getString(R.string.main_menu7_2)),
                Arrays.asList(shadowOf(choice).getItems()));
        assertTrue(prefs.getBoolean("keySuccessBindCWCloud", false));
        assertEquals("secret", prefs.getString("keyCWC_pass", ""));
    }

    @Test
    public void anUploadRestoredAfterTheRecordsChangedGivesThemBack() throws Exception {
        bind();
        MainMenu home = home();
        long before = System.currentTimeMillis();

        // a token the service does not know is refused
        cloud(home);
        // Resetting Cloud once the choice dialog is up leaves the silent login's token unknown to
        // the service, so the backup is refused and keyBackupTime stays older than before.
        dialog(home.getString(R.string.main_menu7_title));
        Cloud.reset();
        Cloud.member(EMAIL, "secret");
        choose(home, 0);
        toast(home.getString(R.string.cwc_backup_fail));
        assertTrue(prefs.getLong("keyBackupTime", 0) < before);

        // bound with saved credentials, the login is silent
        cloud(home);
        choose(home, 0);
        assertTrue(uploadedPage().startsWith("https://www.ledger.example/cwcloud.aspx?id=1&token="));
        assertTrue(prefs.getLong("keyBackupTime", 0) >= before);
        // The file size taken right after the upload is what the restore list later reports,
        // divided down to whole KB.
        long size = context.getDatabasePath(DbHelper.DATABASE_NAME).length();

        // A second expense of 300 brings today's total to 420 before any restore.
        record("300");
        home.refreshFragments();
        assertTrue(todayExpense(home).endsWith(" 420"));

        // a download that breaks off leaves the records as they were
        Cloud.cutDownloads = true;
        restoreFirst(home);
        toast("Restore fail");
        home.refreshFragments();
        assertTrue(todayExpense(home).endsWith(" 420"));

        Cloud.cutDownloads = false;
        AlertDialog list = restoreFirst(home);
        // The upload is listed under the database name with formatToday(2), a count, the size and
        // the OS; restoring it brings back the single 120 expense.
        String name = DbHelper.DATABASE_NAME + "_" + DateUtils.formatToday(2) + ".iDB";
        assertEquals(Arrays.asList(name + ",(count:1, size:" + size / 1024 + "KB,OS:android"),
                Arrays.asList(shadowOf(list).getItems()));
        toast("Restore OK.");
        assertTrue(todayExpense(home).endsWith(" 120"));
    }

    @Test
    public void atStartABoundAccountIsBackedUpWhenTheDaysHavePassed() throws Exception {
        bind();
        // A last backup three days ago with a three-day automatic interval makes the backup due at
        // start, so MainMenu uploads with no click and moves keyBackupTime past the due time.
        long due = System.currentTimeMillis() - 3 * 86400000L;
        home("0", "3", due);
        assertTrue(uploadedPage().startsWith("https://www.ledger.example/cwcloud.aspx?id=1&token="));
        assertTrue(prefs.getLong("keyBackupTime", 0) > due);
    }

    @Test
    public void theReminderBackupNowOpensTheLogin() throws Exception {
        // A three-day reminder with automatic backup off shows the reminder dialog; with no
        // account bound, its positive button leads to the login, and the backup time still moves
        // forward.
        long due = System.currentTimeMillis() - 3 * 86400000L;
        MainMenu home = home("3", "0", due);
        dialog(home.getString(R.string.main_backuphint)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(dialog(home.getString(R.string.cwc_title)));
        assertTrue(prefs.getLong("keyBackupTime", 0) > due);
    }

    @Test
    public void logoutForgetsTheAccountAndTheNextBackupAsksToLogIn() throws Exception {
        bind();
        MainMenu home = home();
        home.findViewById(R.id.mBtnSet).performClick();
        // Builds the settings activity from the intent MainMenu started for result, so it runs as
        // if it had been opened from the settings button.
        PrefView settings = Robolectric.buildActivity(PrefView.class,
                shadowOf(home).getNextStartedActivityForResult().intent).setup().get();
        assertTrue(settings.findPreference("keyCWCloudLogout").isEnabled());
        // Clicking logout and then confirming disables the preference and clears both the bound
        // flag and the saved password.
        settings.onPreferenceTreeClick(settings.getPreferenceScreen(), settings.findPreference("keyCWCloudLogout"));
        dialog(settings.getString(R.string.str_logout)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(settings.findPreference("keyCWCloudLogout").isEnabled());
        assertFalse(prefs.getBoolean("keySuccessBindCWCloud", true));
        assertEquals("", prefs.getString("keyCWC_pass", null));

        cloud(home);
        AlertDialog login = dialog(home.getString(R.string.cwc_title));
        // After logout, the login dialog opens with an empty email field.
        assertEquals("", ((EditText) login.findViewById(R.id.cwc_email)).getText().toString());
    }
}
