package valneria.lib;

import android.content.Context;

import com.lib.cwmoneyex.R;

/**
 * Resources of the background theme chosen in the preference "keyBG" (a string "0" to "10",
 * default "0"). Themes 0 to 2 are light (dark text), 3 to 10 dark (white text). Each theme has its
 * own screen background, title bar, bottom button bar and dialog title strip; the text colours, the
 * back-button colour list and the amount/map/voice button background follow light or dark.
 */
public class ThemeHelper {

    public static enum ThemeKey {
        HeaderBG, BG, BottomBtnBG, BtnBackColor, BtnTextColor, TextColor, DlgTopBG, BtnExpense
    }

    private static final int[] BG = {
            R.drawable.theme0_bg, R.drawable.theme1_bg, R.drawable.theme2_bg, R.drawable.theme3_bg,
            R.drawable.theme4_bg, R.drawable.theme5_bg, R.drawable.theme6_bg, R.drawable.theme7_bg,
            R.drawable.theme8_bg, R.drawable.theme9_bg, R.drawable.theme10_bg
    };
    private static final int[] HEADER_BG = {
            R.drawable.theme0_header, R.drawable.theme1_header, R.drawable.theme2_header, R.drawable.theme3_header,
            R.drawable.theme4_header, R.drawable.theme5_header, R.drawable.theme6_header, R.drawable.theme7_header,
            R.drawable.theme8_header, R.drawable.theme9_header, R.drawable.theme10_header
    };
    private static final int[] BOTTOM_BTN_BG = {
            R.drawable.theme0_bottom, R.drawable.theme1_bottom, R.drawable.theme2_bottom, R.drawable.theme3_bottom,
            R.drawable.theme4_bottom, R.drawable.theme5_bottom, R.drawable.theme6_bottom, R.drawable.theme7_bottom,
            R.drawable.theme8_bottom, R.drawable.theme9_bottom, R.drawable.theme10_bottom
    };
    private static final int[] DLG_TOP_BG = {
            R.drawable.theme0_dlgtop, R.drawable.theme1_dlgtop, R.drawable.theme2_dlgtop, R.drawable.theme3_dlgtop,
            R.drawable.theme4_dlgtop, R.drawable.theme5_dlgtop, R.drawable.theme6_dlgtop, R.drawable.theme7_dlgtop,
            R.drawable.theme8_dlgtop, R.drawable.theme9_dlgtop, R.drawable.theme10_dlgtop
    };

    private final int themeIndex;

    /** Reads the preference here, so it works before MainMenu has loaded AppUtils.background. */
    public ThemeHelper(Context context) {
        int index;
        try {
            index = Integer.parseInt(Prefs.getString(context, "keyBG", "0"));
        } catch (NumberFormatException e) {
            index = 0;
        }
        // An index outside the themes that exist gets theme 0.
        if (index < 0 || index >= BG.length) {
            index = 0;
        }
        themeIndex = index;
    }

    /** The selected theme, 0 to 10. */
    public int getThemeIndex() {
        return themeIndex;
    }

    /**
     * The resource id of key for the selected theme: a drawable for HeaderBG, BG, BottomBtnBG,
     * DlgTopBG and BtnExpense, a colour for TextColor and BtnTextColor, and a colour state list for
     * BtnBackColor.
     */
    public int getResId(ThemeKey key) {
        boolean light = themeIndex <= 2;
        switch (key) {
            case HeaderBG:
                return HEADER_BG[themeIndex];
            case BG:
                return BG[themeIndex];
            case BottomBtnBG:
                return BOTTOM_BTN_BG[themeIndex];
            case DlgTopBG:
                return DLG_TOP_BG[themeIndex];
            case BtnExpense:
                return light ? R.drawable.theme_light_btn_expense : R.drawable.theme_dark_btn_expense;
            case BtnBackColor:
                return light ? R.color.theme_light_btnback : R.color.theme_dark_btnback;
            case BtnTextColor:
                return light ? R.color.theme_light_btntext : R.color.theme_dark_btntext;
            case TextColor:
            default:
                return light ? R.color.theme_light_text : R.color.theme_dark_text;
        }
    }
}
