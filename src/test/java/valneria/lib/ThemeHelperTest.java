/*
 * Checks that ThemeHelper reads the theme index from the keyBG string preference and maps each
 * ThemeKey to that theme's drawable or color resource. Themes 4 and 2 are checked against their
 * own resources, with dark and light text colors respectively. An index with no theme, such as 11,
 * or a value that is not a number falls back to theme 0.
 */
package valneria.lib;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.preference.PreferenceManager;

import com.lib.cwmoneyex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ThemeHelperTest {

    private ThemeHelper themeFor(String keyBG) {
        Context context = RuntimeEnvironment.getApplication();
        // commit stores the value before the helper is built, so each new helper sees the keyBG
        // just set.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("keyBG", keyBG).commit();
        return new ThemeHelper(context);
    }

    @Test
    public void themeIndexFromKeyBGSelectsThatThemesResources() {
        ThemeHelper dark = themeFor("4");
        assertEquals(4, dark.getThemeIndex());
        assertEquals(R.drawable.theme4_bg, dark.getResId(ThemeHelper.ThemeKey.BG));
        assertEquals(R.drawable.theme4_header, dark.getResId(ThemeHelper.ThemeKey.HeaderBG));
        assertEquals(R.color.theme_dark_text, dark.getResId(ThemeHelper.ThemeKey.TextColor));

        ThemeHelper light = themeFor("2");
        assertEquals(R.drawable.theme2_bottom, light.getResId(ThemeHelper.ThemeKey.BottomBtnBG));
        assertEquals(R.color.theme_light_text, light.getResId(ThemeHelper.ThemeKey.TextColor));
    }

    @Test
    public void anIndexWithoutAThemeGetsTheme0() {
        assertEquals(0, themeFor("11").getThemeIndex());
        assertEquals(R.drawable.theme0_bg, themeFor("x").getResId(ThemeHelper.ThemeKey.BG));
    }
}
