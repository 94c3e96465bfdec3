package net.renvifen.hamiapps.sdk.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.security.PublicKey;

import net.renvifen.hamiapps.sdk.SdkConstants;
import net.renvifen.hamiapps.sdk.exception.LicenseException;
import net.renvifen.hamiapps.sdk.exception.UpdateRequiredException;

public class SdkUtils
{
	private static final String logTag = "SdkUtils";

	/** Hex text to bytes; text that is not hex gives no bytes, so no signature can match it. */
	public static byte[] hexToBytes(String hex)
	{
		if (null == hex || hex.length() % 2 != 0) return new byte[0];
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++)
		{
			int high = Character.digit(hex.charAt(2 * i), 16);
			int low = Character.digit(hex.charAt(2 * i + 1), 16);
			if (high < 0 || low < 0) return new byte[0];
			bytes[i] = (byte) ((high << 4) | low);
		}
		return bytes;
	}

	private static String bytesToHex(byte[] bytes)
	{
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes) hex.append(String.format("%02x", b & 0xff));
		return hex.toString();
	}

	/** True only when signature is a valid DSA signature of data under publicKey. */
	public static boolean verifySignature(PublicKey publicKey, byte[] signature, byte[] data)
	{
		if (null == publicKey || null == signature || null == data) return false;
		try
		{
			java.security.Signature verifier = java.security.Signature.getInstance("SHA1withDSA");
			verifier.initVerify(publicKey);
			verifier.update(data);
			return verifier.verify(signature);
		}
		catch (Exception ex)
		{
			if (SdkConstants.errorLogging) SdkLogger.error(logTag, ex.toString());
			return false;
		}
	}

	public static int getApiLevel()
	{
		return Build.VERSION.SDK_INT;
	}

	public static int getScreenWidth(Context context)
	{
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight(Context context)
	{
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	public static String getModelName()
	{
		return Build.MODEL;
	}

	public static int getLaunchMode(Activity activity) throws PackageManager.NameNotFoundException
	{
		return activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).launchMode;
	}

	/**
	 * The licences are kept by the HamiApps manager (AM): it must be installed, and signed with
	 * the manager's certificate (SdkConstants.signingCertificateHex). The package manager is asked
	 * up to maxAttempts times, as it can fail for a moment (e.g. while AM is being updated).
	 */
	public static void checkEnvironment(Activity activity, int maxAttempts) throws UpdateRequiredException, LicenseException
	{
		PackageInfo amInfo = null;
		for (int attempt = 1; null == amInfo; attempt++)
		{
			try
			{
				amInfo = activity.getPackageManager().getPackageInfo(SdkConstants.amPackageName, PackageManager.GET_SIGNATURES);
			}
			catch (PackageManager.NameNotFoundException ex)
			{
				throw new UpdateRequiredException(SdkConstants.amPackageName + " is not installed");
			}
			catch (RuntimeException ex)
			{
				if (attempt >= maxAttempts) throw new UpdateRequiredException(ex.toString());
			}
		}
		Signature[] signatures = amInfo.signatures;
		if (null == signatures || signatures.length == 0
				|| !SdkConstants.signingCertificateHex.equalsIgnoreCase(bytesToHex(signatures[0].toByteArray())))
		{
			throw new LicenseException(SdkConstants.amPackageName + " is not signed by its maker");
		}
	}
}
