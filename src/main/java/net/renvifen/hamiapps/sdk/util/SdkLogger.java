package net.renvifen.hamiapps.sdk.util;

import android.util.Log;

/** The SDK's log output; the callers decide with SdkConstants' flags what is logged. */
public class SdkLogger
{
	public static void debug(String tag, String message)
	{
		Log.d(tag, message);
	}

	public static void error(String tag, String message)
	{
		Log.e(tag, message);
	}

	public static void data(String tag, String message)
	{
		Log.v(tag, message);
	}
}
