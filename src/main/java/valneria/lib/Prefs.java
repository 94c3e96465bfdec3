package valneria.lib;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import valneria.common.Constants;

/**
 * Small shared helpers: the app's default SharedPreferences (the same store AppUtils.loadPreferences
 * and the preference screen use), string checks, the app's version, the network state and the
 * result message of the worker-thread helpers. The get/put methods touch no view, so worker
 * threads may call them.
 */
public class Prefs {

    /** true when s is null or "" (Cursor.getString gives null for an empty column). */
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static String getString(Context context, String key, String defValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).commit();
    }

    public static int getInt(Context context, String key, int defValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, defValue);
    }

    public static void putInt(Context context, String key, int value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(key, value).commit();
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).commit();
    }

    /** Stored as a long: AppUtils.loadPreferences reads "keyBackupTime" with getLong. */
    public static void putLong(Context context, String key, long value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(key, value).commit();
    }

    /**
     * The extension of a file name or path with its leading dot, e.g. ".iDB"; "" when the name
     * has none.
     */
    public static String getExtension(String fileName) {
        int dot = fileName.lastIndexOf('.');
        if (dot < 0 || dot < fileName.lastIndexOf('/')) {
            return "";
        }
        return fileName.substring(dot);
    }

    /** The versionName of this app's package, "" if it cannot be read. */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** true when there is an active network and it is connected. */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Sends msg to handler with code's value as Message.what and msg under "Bundle_Handler_Msg",
     * as GeocodeHelper's handler reads them. Safe to call from any thread.
     */
    public static void sendResult(Handler handler, String msg, Constants.ResultCode code) {
        Message message = handler.obtainMessage();
        message.what = code.getCode();
        Bundle bundle = new Bundle();
        bundle.putString("Bundle_Handler_Msg", msg);
        message.setData(bundle);
        handler.sendMessage(message);
    }
}
