package net.renvifen.hamiapps.sdk.exception;

/** No valid licence for this app and device was found. */
public class LicenseNotFoundException extends Exception
{
	public LicenseNotFoundException()
	{
		super();
	}
}
