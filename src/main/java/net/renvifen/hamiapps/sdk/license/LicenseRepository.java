package net.renvifen.hamiapps.sdk.license;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;

import net.renvifen.hamiapps.sdk.SdkConstants;
import net.renvifen.hamiapps.sdk.exception.LicenseExpiredException;
import net.renvifen.hamiapps.sdk.util.SdkLogger;
import net.renvifen.hamiapps.sdk.util.SdkUtils;

/**
 * The licences the HamiApps manager (AM) holds for this device, read from AM's content provider.
 * Each row has the columns LICENSE_DATA, LICENSE_SIGNATURE (hex) and IMEI, as AM's licence
 * activity returns them; only rows whose signature verifies with SdkConstants.licensePublicKey
 * are kept. When AM is absent or does not answer, no licence is found.
 */
public class LicenseRepository
{
	private static final String logTag = "LicenseRepository";
	private static final Uri licenseUri = Uri.parse("content://" + SdkConstants.amPackageName + ".license/licenses");
	private static final Uri stateUri = Uri.parse("content://" + SdkConstants.amPackageName + ".license/state");
	private static final String columnState = "STATE";

	/** The device key (IMEI/UUID) AM binds the licences to; null until AM has given one. */
	public static String licenseKey = null;

	public static ArrayList<LicenseRecord> loadLicenses(Context context, String packageName, int licenseType)
	{
		ArrayList<LicenseRecord> licenseRecords = new ArrayList<LicenseRecord>();
		synchronized (LicenseRepository.class)
		{
			licenseKey = null;
		}
		Cursor cursor = query(context, licenseUri, packageName, licenseType);
		if (null == cursor) return licenseRecords;
		try
		{
			while (cursor.moveToNext())
			{
				String licenseData = getString(cursor, SdkConstants.extraLicenseData);
				String licenseSignature = getString(cursor, SdkConstants.extraLicenseSignature);
				if (null == licenseData || null == licenseSignature) continue;
				if (!SdkUtils.verifySignature(SdkConstants.licensePublicKey, SdkUtils.hexToBytes(licenseSignature), licenseData.getBytes())) continue;
				LicenseRecord licenseRecord = new LicenseRecord();
				licenseRecord.parse(licenseData);
				if (licenseRecord.licenseType != licenseType) continue;
				licenseRecords.add(licenseRecord);
				String imei = getString(cursor, SdkConstants.extraImei);
				if (null != imei && imei.length() > 0)
				{
					synchronized (LicenseRepository.class)
					{
						licenseKey = imei;
					}
				}
			}
		}
		finally
		{
			cursor.close();
		}
		return licenseRecords;
	}

	/**
	 * True when one of the licences is valid for this app and device key. When none is, but one
	 * for them has expired, that is told by LicenseExpiredException.
	 */
	public static boolean hasValidLicense(String packageName, String licenseKey, ArrayList<LicenseRecord> licenseRecords) throws LicenseExpiredException
	{
		boolean expired = false;
		for (LicenseRecord licenseRecord : licenseRecords)
		{
			if (licenseRecord.isValid(packageName, licenseKey, licenseRecord.licenseType)) return true;
			if (licenseRecord.isFor(packageName, licenseKey) && licenseRecord.isExpired()) expired = true;
		}
		if (expired) throw new LicenseExpiredException();
		return false;
	}

	/** AM's licence state for this app ("NONE" = the app needs no licence); null when AM does not answer. */
	public static String getLicenseState(Context context)
	{
		Cursor cursor = query(context, stateUri, context.getPackageName(), 0);
		if (null == cursor) return null;
		try
		{
			return cursor.moveToFirst() ? getString(cursor, columnState) : null;
		}
		finally
		{
			cursor.close();
		}
	}

	private static Cursor query(Context context, Uri uri, String packageName, int licenseType)
	{
		try
		{
			return context.getContentResolver().query(uri, null,
					SdkConstants.extraPackageName + "=? AND " + SdkConstants.extraLicenseType + "=?",
					new String[] { packageName, String.valueOf(licenseType) }, null);
		}
		catch (Exception ex)
		{
			if (SdkConstants.errorLogging) SdkLogger.error(logTag, ex.toString());
			return null;
		}
	}

	private static String getString(Cursor cursor, String column)
	{
		int index = cursor.getColumnIndex(column);
		return index < 0 ? null : cursor.getString(index);
	}
}
