package net.renvifen.hamiapps.sdk.license;

import net.renvifen.hamiapps.sdk.SdkConstants;

/**
 * One licence as the HamiApps manager (AM) signs it: "KEY=value" fields joined by '&', with
 * the keys PACKAGE_NAME, IMEI (the device key), LICENSE_TYPE and EXPIRY (epoch milliseconds;
 * absent or 0 = no end). The signature is checked by the caller before the data is parsed.
 */
public class LicenseRecord
{
	private static final String keyExpiry = "EXPIRY";

	String packageName;
	String imei;
	int licenseType = -1;
	long expiryMillis = 0;

	public LicenseRecord parse(String licenseData)
	{
		if (null == licenseData) return this;
		for (String field : licenseData.split("&"))
		{
			int eq = field.indexOf('=');
			if (eq <= 0) continue;
			String key = field.substring(0, eq).trim();
			String value = field.substring(eq + 1).trim();
			try
			{
				if (SdkConstants.extraPackageName.equals(key)) packageName = value;
				else if (SdkConstants.extraImei.equals(key)) imei = value;
				else if (SdkConstants.extraLicenseType.equals(key)) licenseType = Integer.parseInt(value);
				else if (keyExpiry.equals(key)) expiryMillis = Long.parseLong(value);
			}
			catch (NumberFormatException ex)
			{
				// a malformed number leaves the record invalid: no type matches -1, and -1 counts as expired
				licenseType = -1;
				expiryMillis = -1;
			}
		}
		return this;
	}

	boolean isExpired()
	{
		return expiryMillis != 0 && (expiryMillis < 0 || System.currentTimeMillis() > expiryMillis);
	}

	boolean isFor(String packageName, String uuid)
	{
		return null != this.packageName && this.packageName.equals(packageName)
				&& null != imei && imei.length() > 0 && imei.equals(uuid);
	}

	/** True when this licence is for that app, that device key and that type, and has not expired. */
	public boolean isValid(String packageName, String uuid, int licenseType)
	{
		return isFor(packageName, uuid) && this.licenseType == licenseType && !isExpired();
	}
}
