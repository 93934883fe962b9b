/*
 * Checks the installed package's version against a minimum version read from remote data, and
 * shows a blocking dialog when an update is needed. IsVersionValid loads two shared static Version
 * objects and compares them. ShowDialog passes the message and button text to NewVersionDialog
 * through fragment arguments. When that dialog is dismissed, it sends the user to the market
 * listing and ends the activity.
 */
package com.garratro.bite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

class BiteVersion
{
	private static final boolean mDebug = false;
	private static final String LOG_TAG = "Version";

	static void LOGi(String message)
	{
		// LOGi writes nothing while mDebug is false.
		if (mDebug)
			Log.i(LOG_TAG, message);
	}

	/**
	 * Both objects are overwritten on every IsVersionValid call, so they hold the last compared
	 * values.
	 */
	static private Version PackageVersion = new Version();
	static private Version RequiredVersion = new Version();
	
	static boolean IsVersionValid(Activity callingActivity)
	{
		PackageVersion.setFromPackage(callingActivity);
		String minimumVersion = MasterData.getRemoteData("minimum_version");
		RequiredVersion.set(minimumVersion);
		
		int versionResult = PackageVersion.compareTo(RequiredVersion);
		if (versionResult < 0)
			LOGi("package(" + PackageVersion + ") smaller than remote(" + RequiredVersion + ")");
		else if (versionResult == 0)
			LOGi("package(" + PackageVersion + ") equals remote(" + RequiredVersion + ")");
		else
			LOGi("package(" + PackageVersion + ") greater than remote(" + RequiredVersion + ")");
		// Returns true when the package version equals or exceeds the required one, for example
		// when compareTo gives 0.
		return (versionResult >= 0);
	}

	static public void ShowDialog(Activity callingActivity, String messageString, String buttonString)
	{
		NewVersionDialog newVersionDialog = new NewVersionDialog();
		// Keeping the texts in the arguments bundle lets them survive re-creation of the fragment,
		// because onCreateDialog reads them back from there.
		Bundle bundle = new Bundle();
		bundle.putString("message", messageString);
		bundle.putString("button", buttonString);
		newVersionDialog.setArguments(bundle);
		newVersionDialog.show(callingActivity.getFragmentManager(), "NewVersionDialog");
	}


	public static class NewVersionDialog extends DialogFragment
	{
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			Bundle bundle = getArguments();  
			final String messageString = bundle.getString("message");
			String buttonString = bundle.getString("button");
			
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(messageString);
			// With cancel disabled, back presses and outside taps do not close the dialog, so only
			// the button leads to onDismiss.
			builder.setCancelable(false);
			builder.setPositiveButton(buttonString, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int id) { /* NOP */ }
			});

			return builder.create();
		}

		@Override
		public void onDismiss(DialogInterface dialog)
		{
			// Runs on every dismissal: it opens this package's market listing, when an app can show
			// it, then finishes the activity so the app cannot continue.
			String url = "market://details?id=" + getActivity().getPackageName();
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			try
			{
				startActivity(intent);
			} catch (ActivityNotFoundException e)
			{
				// No app shows market links on this device; the activity still finishes.
			}
			getActivity().finish();
		}
	}
}
