package net.renvifen.hamiapps.sdk.exception;

/** The device key (IMEI/UUID) the licences are bound to is not known. */
public class LicenseKeyMissingException extends Exception
{
	public LicenseKeyMissingException()
	{
		super();
	}
}
