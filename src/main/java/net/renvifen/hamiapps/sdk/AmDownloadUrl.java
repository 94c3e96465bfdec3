/*
 * Builds the address of the license manager's download page by appending the device's API level,
 * screen size and model name as query parameters to a fixed base.
 */
package net.renvifen.hamiapps.sdk;

import android.content.Context;

import java.net.URLEncoder;

import net.renvifen.hamiapps.sdk.util.SdkLogger;
import net.renvifen.hamiapps.sdk.util.SdkUtils;

public class AmDownloadUrl
{
	private static final String logTag = "SDKService";

	public static String buildAmDownloadUrl(Context context)
	{
		if (SdkConstants.debugLogging) SdkLogger.debug(logTag, "getAMDownloadURL()");
		// The base already ends with "?", so the first parameter takes no separator; only the
		// model name is URL-encoded, and the one-argument encode uses the platform default
		// charset.
		return SdkConstants.amPurchaseUrl
				+ "apiLevel=" + SdkUtils.getApiLevel()
				+ "&versionCode=0"
				+ "&resolution=" + SdkUtils.getScreenWidth(context) + "x" + SdkUtils.getScreenHeight(context)
				+ "&modelName=" + URLEncoder.encode(SdkUtils.getModelName());
	}
}
