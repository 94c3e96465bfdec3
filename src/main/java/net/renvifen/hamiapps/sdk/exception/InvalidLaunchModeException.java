package net.renvifen.hamiapps.sdk.exception;

/** The entry activity is declared with a launch mode other than standard. */
public class InvalidLaunchModeException extends Exception
{
	public InvalidLaunchModeException(String message)
	{
		super(message);
	}
}
