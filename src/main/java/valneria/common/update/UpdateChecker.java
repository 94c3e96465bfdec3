package valneria.common.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.lib.cwmoneyex.R;
import com.lib.valneria.AppUtils;

import valneria.lib.Prefs;

/**
 * The edition (free or EX) and the reminders to get EX. The edition follows the package name, as
 * the app's own package checks do (PrefView, BarChart, HamiVerifier): the EX package
 * com.lib.cwmoneyex and its builds (com.lib.cwmoneyex.cht) are EX, every other package
 * (com.lib.valneria, com.sst.valneria) is free. No update server is known, so no update check is
 * made.
 */
public class UpdateChecker {

    private static final String EX_PACKAGE = "com.lib.cwmoneyex";

    public static boolean isExEdition(Context context) {
        String packageName = context.getPackageName();
        return packageName.equalsIgnoreCase(EX_PACKAGE) || packageName.toLowerCase().startsWith(EX_PACKAGE + ".");
    }

    /** Records the edition in keyProd (AppUtils.product), which AppUtils.loadPreferences reads back. */
    public static void checkEdition(Activity activity) {
        AppUtils.product = isExEdition(activity) ? "EX" : "Free";
        Prefs.putString(activity, "keyProd", AppUtils.product);
    }

    /** MainFragment starts a session on every tenth resume: the free edition is reminded of EX. */
    public void initSession(Activity activity) {
        if (!isExEdition(activity)) {
            showBuyExDialog(activity, 1);
        }
    }

    /**
     * Tells that the feature needs EX and offers its store page. kind is why it is shown; every
     * caller passes 1, a feature of the EX edition.
     */
    public static void showBuyExDialog(final Context context, int kind) {
        new AlertDialog.Builder(context)
        .setTitle(context.getResources().getString(R.string.buyex_title))
        .setMessage(context.getResources().getString(R.string.buyex_msg2))
        .setPositiveButton("Market", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int i) {
                Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + EX_PACKAGE));
                context.startActivity(marketIntent);
            }
        })
        .setNegativeButton("Skip", null)
        .show();
    }
}
