/*
 * Verifies a license carried in a result bundle. The license data's signature is checked against
 * the SDK's DSA public key, then the parsed record must be valid for this package and the
 * identifier taken from the IMEI extra.
 */
package net.renvifen.hamiapps.sdk;

import android.content.Context;
import android.os.Bundle;

import net.renvifen.hamiapps.sdk.license.LicenseRecord;
import net.renvifen.hamiapps.sdk.util.SdkLogger;
import net.renvifen.hamiapps.sdk.util.SdkUtils;

public class LicenseChecker
{
	private static final String logTag = "LicenseService";
	private static final int retryCount = 10;
	private static final int timeoutMillis = 10000;

	public static boolean hasValidLicense2(Context context, Bundle bundle)
	{
		if (SdkConstants.debugLogging) SdkLogger.debug(logTag, "hasValidLicense()");
		if (null == bundle || null == context) return false;
		String licenseData = bundle.getString(SdkConstants.extraLicenseData);
		String licenseSignature = bundle.getString(SdkConstants.extraLicenseSignature);
		String uuid = bundle.getString(SdkConstants.extraImei);
		// A missing data or signature string fails at once; a missing identifier is passed on as
		// null.
		if (null == licenseData || null == licenseSignature) return false;
		// The signature arrives as hex text. The data is verified as its bytes in the platform
		// default charset, so those bytes must match what was signed.
		if (!SdkUtils.verifySignature(SdkConstants.licensePublicKey, SdkUtils.hexToBytes(licenseSignature), licenseData.getBytes()))
		{
			return false;
		}
		LicenseRecord licenseRecord = new LicenseRecord();
		licenseRecord.parse(licenseData);
		return licenseRecord.isValid(context.getPackageName(), uuid, 0);
	}
}
