package net.renvifen.hamiapps.sdk.exception;

/** The HamiApps manager (AM) on this device cannot be trusted to vouch for a licence. */
public class LicenseException extends Exception
{
	public LicenseException(String message)
	{
		super(message);
	}
}
