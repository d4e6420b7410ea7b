/*
 * Stand-in for Google Play services' availability check and error dialog.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;

public final class GooglePlayServicesUtil {
	/** Play services count as present when their package is installed on the device. */
	public static int isGooglePlayServicesAvailable(Context context) {
		try {
			// Only installation is checked; Play services also checks the installed version and
			// whether it is enabled.
			context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
			return ConnectionResult.SUCCESS;
		} catch (PackageManager.NameNotFoundException e) {
			return 1;
		}
	}

	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		return new AlertDialog.Builder(activity).setTitle("Google Play services")
				.setMessage("Google Play services error " + errorCode).create();
	}
}
