/*
 * One test opens the settings screen from the home screen's settings button and checks that every
 * key in KEYS resolves to a preference. It changes the theme, language and password and opens the
 * usage guide. It then presses back and hands the result to the home screen by hand, checking that
 * the theme and language took effect and that a new home screen first starts EmptyView.
 */
package valneria.viewcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.GridView;

import com.lib.cwmoneyex.R;
import com.lib.valneria.MainMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import valneria.fragment.FirstUsePager;

@RunWith(RobolectricTestRunner.class)
public class PrefViewTest {

    /** The settings the app reads that the user sets (AppUtils.loadPreferences, widgets, reminders). */
    private static final String[] KEYS = {"keyAutocalc", "keyQuick", "keyGPS", "keyAutoPop", "keyOutDef",
            "keyOutRing", "keyVibList", "keyPWD", "keyBG", "keyLang", "keySign", "keyOutInSign", "keyRate",
            "keyTrans", "keySort", "keyHideBalance", "keyDisplayImage", "keyHideNews", "keyCalendarDisplay",
            "keyBackExit", "keyKill", "keyMonthStart", "keyMonthEnd", "keyAutoBackup", "keyAutoBackupDB",
            "keyCWCloudLogout", "keyUpdateTime", "keyWSkin", "keyNotify", "keyAlertHour", "keyRing",
            "keyInvoice", "keyUsage", "keyAbout", "keyEmail", "keyMarket", "keyPolicy"};

    @Test
    public void settingsChangedHereReachTheHomeScreenOnBack() {
        Context context = RuntimeEnvironment.getApplication();
        // Committed before MainMenu is built, since it reads these settings when it starts.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("keyLang", "en")
                .putInt("Pref_FirstUse", 1).putString("keyAlertVer", context.getString(R.string.app_ver))
                .putString("keyAutoBackup", "0").putInt("Pref_clean_passwd", 1)
                .putInt("Pref_clean_passwd_en", 1).commit();
        MainMenu home = Robolectric.buildActivity(MainMenu.class).setup().get();
        home.findViewById(R.id.mBtnSet).performClick();
        Intent open = shadowOf(home).getNextStartedActivityForResult().intent;
        PrefView prefs = Robolectric.buildActivity(PrefView.class, open).setup().get();
        for (String key : KEYS) {
            assertNotNull(key, prefs.findPreference(key));
        }
        // the EX edition has no "get EX" entry; cloud logout is off until bound
        assertNull(prefs.findPreference("keyGoEX"));
        assertFalse(prefs.findPreference("keyCWCloudLogout").isEnabled());

        ListPreference theme = (ListPreference) prefs.findPreference("keyBG");
        // Calling the change listener directly lets the screen react and must accept the value.
        // setValue then stores it, because a direct setValue does not call the listener.
        assertTrue(prefs.onPreferenceChange(theme, "1"));
        theme.setValue("1");
        ((ListPreference) prefs.findPreference("keyLang")).setValue("zh-TW");
        ((EditTextPreference) prefs.findPreference("keyPWD")).setText("1234");
        // A click on keyUsage starts the guide pager with firstuse_mode 1.
        prefs.onPreferenceTreeClick(prefs.getPreferenceScreen(), prefs.findPreference("keyUsage"));
        Intent guide = shadowOf(prefs).getNextStartedActivity();
        assertEquals(FirstUsePager.class.getName(), guide.getComponent().getClassName());
        assertEquals(1, guide.getIntExtra("firstuse_mode", 0));

        // Back finishes the settings with RESULT_OK. Robolectric does not route results, so
        // receiveResult delivers it to the home screen.
        prefs.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(Activity.RESULT_OK, shadowOf(prefs).getResultCode());
        shadowOf(home).receiveResult(open, Activity.RESULT_OK, shadowOf(prefs).getResultIntent());
        // Theme value "1" gives the grid a white background, and the zh-TW language switches the
        // home screen's strings.
        assertEquals(Color.WHITE, ((ColorDrawable) ((GridView) home.findViewById(R.id.myGrid)).getBackground()).getColor());
        assertEquals("語言", home.getString(R.string.main_lang));

        // With keyPWD now "1234", a new home screen first starts EmptyView for a result.
        MainMenu locked = Robolectric.buildActivity(MainMenu.class).setup().get();
        assertEquals(EmptyView.class.getName(),
                shadowOf(locked).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
