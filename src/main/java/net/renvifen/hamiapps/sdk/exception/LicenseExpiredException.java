package net.renvifen.hamiapps.sdk.exception;

/** A licence for this app and device was found, but it has expired. */
public class LicenseExpiredException extends Exception
{
	public LicenseExpiredException()
	{
		super();
	}
}
