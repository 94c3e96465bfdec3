/*
 * Acts as a gate in front of the app's real main activity. On every resume it checks the launch
 * mode, the environment and the stored license, and only when all pass does it forward the launch
 * intent to the subclass's main activity and finish. Each failure leads to its own outcome: a
 * dialog offering the license manager's download page, a Wi-Fi settings prompt, a generic error,
 * or starting the license manager's license or update activity. A license returned from the
 * license manager arrives in onActivityResult under request code 1 and is checked by
 * LicenseChecker. The dialog on screen is held in one field so that onPause and onResume can
 * dismiss it before the check runs again.
 */
package net.renvifen.hamiapps.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.ResourceBundle;

import net.renvifen.hamiapps.sdk.exception.InvalidLaunchModeException;
import net.renvifen.hamiapps.sdk.exception.LicenseException;
import net.renvifen.hamiapps.sdk.exception.LicenseExpiredException;
import net.renvifen.hamiapps.sdk.exception.LicenseKeyMissingException;
import net.renvifen.hamiapps.sdk.exception.LicenseNotFoundException;
import net.renvifen.hamiapps.sdk.exception.UpdateRequiredException;
import net.renvifen.hamiapps.sdk.license.LicenseRecord;
import net.renvifen.hamiapps.sdk.license.LicenseRepository;
import net.renvifen.hamiapps.sdk.util.SdkLogger;
import net.renvifen.hamiapps.sdk.util.SdkUtils;

public abstract class ForwardActivity extends Activity {

	private static final String logTag 										= ForwardActivity.class.getSimpleName();
	/**
	 * Passed as the attempt count to SdkUtils.checkEnvironment.
	 */
	private static final int maxAttempts 									= 10;
	/**
	 * Intent that started this activity, or the latest one re-delivered to it; its action, extras
	 * and data are copied onto the intent for the main activity.
	 */
	private Intent launchIntent;
	/**
	 * Dialog currently shown, if any; onPause and onResume dismiss it and set this to null, so a
	 * rerun of the check never stacks a second dialog on an old one.
	 */
	private Dialog currentDialog;

	/**
	 * A button is added only when both its listener and a non-empty caption are given, so passing
	 * null drops that button. Cancelling the dialog, for example with the back key, finishes the
	 * activity rather than leaving the user on the gate screen.
	 */
	private static Dialog showAlertDialog2
	(
		final Activity activity,
		String title, String message,
		String continueState, String exitCaption,
		DialogInterface.OnClickListener onContinueClickListener,
		DialogInterface.OnClickListener onExitClickListener)
	{
		if (SdkConstants.debugLogging) SdkLogger.debug(logTag, "showAlertDialog()");
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
		alertDialogBuilder.setTitle(title);
		alertDialogBuilder.setMessage(message);
		if (null != onContinueClickListener && null != continueState && continueState.length() > 0) alertDialogBuilder.setPositiveButton(continueState, onContinueClickListener);
		if (null != onExitClickListener && null != exitCaption && exitCaption.length() > 0) alertDialogBuilder.setNegativeButton(exitCaption, onExitClickListener);
		alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				if (SdkConstants.debugLogging) SdkLogger.debug(logTag, "onCancel()");
				activity.finish();
			}
		});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
		return alertDialog;
	}

	/**
	 * Targets the license manager's update activity by explicit class name, passes the SDK version
	 * and finishes the caller. If that app is not installed, ActivityNotFoundException skips the
	 * finish and shows the not-found dialog instead.
	 */
	public static void startUpdateAMActivity2(Activity activity)
	{
		if (SdkConstants.debugLogging) SdkLogger.debug(logTag, "startUpdateAMActivity()");
		Intent intent = new Intent();
		intent.setClassName
		(
			SdkConstants.amPackageName,
			SdkConstants.amUpdateActivityName
		);
		intent.setAction(SdkConstants.actionUpdateAm);
		intent.putExtra(SdkConstants.extraSdkVersion, SdkConstants.sdkVersion);
		try
		{
			activity.startActivity(intent);
			activity.finish();
		}
		catch (ActivityNotFoundException ex)
		{
			if (SdkConstants.errorLogging) SdkLogger.error(logTag, ex.toString());
			showNotFoundAlertDialog(activity);
		}
	}

	/**
	 * Requests a license for this package and type with request code 1, the code onActivityResult
	 * handles. The caller is not finished, so the result comes back to it.
	 */
	public static void startAMLicenseActivity2(Activity activity, int licenseType)
	{
		if (SdkConstants.debugLogging) SdkLogger.debug(logTag, "startAMLicenseActivity()");
		Intent intent = new Intent();
		intent.setClassName
		(
			SdkConstants.amPackageName,
			SdkConstants.amLicenseActivityName
		);
		intent.setAction(SdkConstants.actionCheckLicense);
		intent.putExtra(SdkConstants.extraPackageName, activity.getPackageName());
		intent.putExtra(SdkConstants.extraSdkVersion, SdkConstants.sdkVersion);
		intent.putExtra(SdkConstants.extraLicenseType, licenseType);
		try
		{
			activity.startActivityForResult(intent, 1);
		}
		catch (ActivityNotFoundException ex)
		{
			if (SdkConstants.errorLogging) SdkLogger.error(logTag, ex.toString());
			showNotFoundAlertDialog(activity);
		}
	}

	/**
	 * Tells the license manager's usage receiver that this package was launched; it is sent only
	 * after checkValidLicense2 has passed.
	 */
	private static void sendAppLaunchBroadcast(Activity activity)
	{
		if (SdkConstants.debugLogging) SdkLogger.debug(logTag, "feedbackAppLaunch()");
		Intent intent = new Intent();
		intent.setClassName
		(
			SdkConstants.amPackageName,
			SdkConstants.amUsageReceiverName
		);
		intent.setAction(SdkConstants.actionAppLaunch);
		intent.putExtra(SdkConstants.extraPackageName, activity.getPackageName());
		activity.sendBroadcast(intent);
	}

	/**
	 * Returns normally only when stored records exist for this package and type and
	 * LicenseRepository.hasValidLicense accepts them with the current license key. Records with a
	 * null or empty key throw LicenseKeyMissingException; no records, or none accepted, throw
	 * LicenseNotFoundException.
	 */
	public static void checkValidLicense2
	(
		Activity activity,
		int licenseType
	) throws LicenseExpiredException, LicenseNotFoundException, LicenseKeyMissingException
	{
		if (SdkConstants.debugLogging) SdkLogger.debug(logTag, "checkValidLicense()");
		String packageName = activity.getPackageName();
		ArrayList<LicenseRecord> licenseRecords = LicenseRepository.loadLicenses(activity, packageName, licenseType);
		if (licenseRecords.size() > 0)
		{
			String licenseKey;
			// The shared static key is read while holding the LicenseRepository class monitor and
			// then used outside it.
			synchronized (LicenseRepository.class)
			{
				licenseKey = LicenseRepository.licenseKey;
			}
			if (null == licenseKey || licenseKey.length() <= 0) throw new LicenseKeyMissingException();
			if (LicenseRepository.hasValidLicense(packageName, licenseKey, licenseRecords)) return;
		}
		throw new LicenseNotFoundException();
	}

	/**
	 * Continue opens the download page built by AmDownloadUrl in a viewer and finishes; Exit only
	 * finishes. Texts come from the "ui" resource bundle, so a missing key throws
	 * MissingResourceException.
	 */
	private static Dialog showNotFoundAlertDialog(final Activity activity)
	{
		if (SdkConstants.debugLogging) SdkLogger.debug(logTag, "showHAMNotFoundAlertDialog()");
		DialogInterface.OnClickListener continueListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				Uri uri = Uri.parse(AmDownloadUrl.buildAmDownloadUrl(activity));
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				activity.startActivity(intent);
				activity.finish();
			}
		};
		DialogInterface.OnClickListener exitListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				activity.finish();
			}
		};
		ResourceBundle resourceBundle = ResourceBundle.getBundle("ui");
		String title = resourceBundle.getString("AM_NOT_FOUND_ALERT_TITLE");
		String continueState = resourceBundle.getString("CONTINUE");
		String message = resourceBundle.getString("AM_NOT_FOUND_ALERT_MESSAGE");
		String exitCaption = resourceBundle.getString("EXIT");
		return showAlertDialog2
		(
			activity,
			title, message,
			continueState, exitCaption,
			continueListener, exitListener
		);
	}

	/**
	 * Passing a null continue caption and listener makes showAlertDialog2 leave out the positive
	 * button, so Exit is the only button.
	 */
	private static Dialog showSoftwareErrorAlertDialog2(final Activity activity)
	{
		if (SdkConstants.debugLogging) SdkLogger.debug(logTag, "showSoftwareErrorAlertDialog()");
		DialogInterface.OnClickListener exitListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				activity.finish();
			}
		};
		ResourceBundle resourceBundle = ResourceBundle.getBundle("ui");
		String title = resourceBundle.getString("SOFTWARE_ERROR_ALERT_TITLE");
		String message = resourceBundle.getString("SOFTWARE_ERROR_ALERT_MESSAGE");
		String continueState = null;
		String exitCaption = resourceBundle.getString("EXIT");
		return showAlertDialog2
		(
			activity,
			title, message,
			continueState, exitCaption,
			null, exitListener
		);
	}

	/**
	 * Subclasses name the activity to forward to once the gate passes.
	 */
	public abstract Class getMainActivityClass();

	/**
	 * Returning true lets the license check be skipped when LicenseRepository.getLicenseState
	 * reports "NONE"; the default keeps the check mandatory.
	 */
	public boolean isDirectLicenseRequired() { return false; }

	/**
	 * Copies the launch intent's action, extras and data, so shortcut extras and data URIs reach
	 * the main activity. It does not finish this activity; every caller does that right after.
	 */
	private void startMainActivity2()
	{
		if (SdkConstants.debugLogging) SdkLogger.debug(logTag, "startMainActivity()");
		Class mainActivityClass = getMainActivityClass();
		Intent intent = new Intent();
		intent.setClass(this, mainActivityClass);
		if (null != launchIntent)
		{
			intent.setAction(launchIntent.getAction());
			intent.putExtras(launchIntent);
			intent.setData(launchIntent.getData());
		}
		startActivity(intent);
	}

	/**
	 * Shown when no license key is available. The positive button opens Wi-Fi settings without
	 * finishing, so coming back resumes this activity and reruns the check.
	 */
	private static Dialog showNoIMEIAlertDialog2(final Activity activity)
	{
		if (SdkConstants.debugLogging) SdkLogger.debug(logTag, "showNoIMEIAlertDialog()");
		DialogInterface.OnClickListener wifiListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
				activity.startActivity(intent);
			}
		};
		DialogInterface.OnClickListener exitListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				activity.finish();
			}
		};
		ResourceBundle resourceBundle = ResourceBundle.getBundle("ui");
		String title = resourceBundle.getString("NO_UUID_ALERT_TITLE");
		String message = resourceBundle.getString("NO_UUID_ALERT_MESSAGE");
		String continueState = resourceBundle.getString("TURN_ON_WIFI");
		String exitCaption = resourceBundle.getString("EXIT");
		return showAlertDialog2
		(
			activity,
			title, message,
			continueState, exitCaption,
			wifiListener, exitListener
		);
	}

	/**
	 * Runs the gate in order: launch mode, environment, optional bypass, stored license.
	 * LicenseExpiredException shows the download dialog, LicenseNotFoundException or
	 * LicenseException requests a license from the license manager, UpdateRequiredException starts
	 * its update, a missing key shows the Wi-Fi prompt, and any other exception shows the error
	 * dialog.
	 */
	private void acquireValidLicense2()
	{
		if (SdkConstants.debugLogging) SdkLogger.debug(logTag, "acquireValidLicense()");
		try
		{
			int launchMode = SdkUtils.getLaunchMode(this);
			// Only launch mode 0 continues; any other value, or any failure reading it, shows the
			// error dialog and returns before the license steps.
			if (0 != launchMode) throw new InvalidLaunchModeException("LaunchMode=" + launchMode + " is not allowed");
		}
		catch (Exception ex)
		{
			if (SdkConstants.errorLogging) SdkLogger.error(logTag, ex.toString());
			currentDialog = showSoftwareErrorAlertDialog2(this);
			return;
		}
		try
		{
			SdkUtils.checkEnvironment(this, maxAttempts);
			if (isDirectLicenseRequired())
			{
				String nodirect = LicenseRepository.getLicenseState(this);
				// With the bypass enabled and state "NONE", the main activity starts with no
				// license check and no launch broadcast.
				if ("NONE".equals(nodirect))
				{
					startMainActivity2();
					finish();
					return;
				}
			}
			// License type 0 is used here and in the license request made when no license is
			// found.
			checkValidLicense2(this, 0);
			sendAppLaunchBroadcast(this);
			startMainActivity2();
			finish();
		}
		catch (LicenseExpiredException ex) { currentDialog = showNotFoundAlertDialog(this); }
		catch (LicenseNotFoundException | LicenseException ex) { startAMLicenseActivity2(this, 0); }
		catch (UpdateRequiredException ex) { startUpdateAMActivity2(this); }
		catch (LicenseKeyMissingException ex) { currentDialog = showNoIMEIAlertDialog2(this); }
		catch (Exception ex)
		{
			if (SdkConstants.errorLogging) SdkLogger.error(logTag, ex.toString());
			currentDialog = showSoftwareErrorAlertDialog2(this);
		}
	}

	/**
	 * Only request code 1, the license request, is handled: a missing result or one LicenseChecker
	 * rejects finishes the activity. An accepted result does nothing here; onResume, which the
	 * platform calls next, runs the full check again.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (SdkConstants.debugLogging) SdkLogger.debug(logTag, "onActivityResult()");
		switch (requestCode)
		{
			case 1:
				if (null == data || !LicenseChecker.hasValidLicense2(this, data.getExtras())) finish();
				break;
		}
	}

	/**
	 * Declared final, like the other lifecycle overrides, so subclasses cannot replace them. The
	 * launch intent is recorded here, but the check itself waits for onResume.
	 */
	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		if (SdkConstants.debugLogging) SdkLogger.debug(logTag, "onCreate()");
		super.onCreate(savedInstanceState);
		launchIntent = getIntent();
		if (SdkConstants.dataLogging)
		{
			SdkLogger.data(logTag, "Action=" + launchIntent.getAction());
			SdkLogger.data(logTag, "Data=" + launchIntent.getData());
		}
	}

	@Override
	public final void onDestroy()
	{
		if (SdkConstants.debugLogging) SdkLogger.debug(logTag, "onDestroy()");
		super.onDestroy();
	}

	/**
	 * Replaces the stored intent so that the next forward uses the newest one; onResume follows
	 * and reruns the check.
	 */
	@Override
	public final void onNewIntent(Intent intent)
	{
		if (SdkConstants.debugLogging) SdkLogger.debug(logTag, "onNewIntent()");
		super.onNewIntent(intent);
		launchIntent = intent;
	}

	/**
	 * Dismisses and forgets any shown dialog so the next resume starts with none.
	 */
	@Override
	public final void onPause()
	{
		if (SdkConstants.debugLogging) SdkLogger.debug(logTag, "onPause()");
		if (null != currentDialog && currentDialog.isShowing()) currentDialog.dismiss();
		currentDialog = null;
		super.onPause();
	}

	@Override
	public final void onRestart()
	{
		if (SdkConstants.debugLogging) SdkLogger.debug(logTag, "onRestart()");
		super.onRestart();
	}

	/**
	 * The leftover dialog is cleared first because the check may show a new one. This runs on
	 * every resume, so returning from the license manager, settings or the browser repeats the
	 * whole check.
	 */
	@Override
	public final void onResume()
	{
		if (SdkConstants.debugLogging) SdkLogger.debug(logTag, "onResume()");
		if (null != currentDialog && currentDialog.isShowing()) currentDialog.dismiss();
		currentDialog = null;
		super.onResume();
		acquireValidLicense2();
	}

	@Override
	public final void onStart()
	{
		if (SdkConstants.debugLogging) SdkLogger.debug(logTag, "onStart()");
		super.onStart();
	}

	@Override
	public final void onStop()
	{
		if (SdkConstants.debugLogging) SdkLogger.debug(logTag, "onStop()");
		super.onStop();
	}
}
