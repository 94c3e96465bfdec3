package net.renvifen.hamiapps.sdk.exception;

/** The HamiApps manager (AM) is missing or must be updated before licences can be checked. */
public class UpdateRequiredException extends Exception
{
	public UpdateRequiredException(String message)
	{
		super(message);
	}
}
