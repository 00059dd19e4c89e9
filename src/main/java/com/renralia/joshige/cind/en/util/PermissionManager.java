package com.renralia.joshige.cind.en.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

/**
 * Asks for the permissions the app needs at start (storage for saved images, phone state for the
 * terminal key), and explains them when they are refused.
 */
public class PermissionManager {

	public static final int REQUEST_CODE_PERMISSIONS = 1;

	private static final String[] PERMISSIONS = {
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.READ_PHONE_STATE,
	};

	/**
	 * @return true only when there is at least one result and every one is granted
	 */
	public static boolean checkPermissionGrantResults(int[] grantResults) {
		if (grantResults == null || grantResults.length == 0) {
			return false;
		}
		for (int result : grantResults) {
			if (result != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Shows the system's permission request; the answer comes to the activity's
	 * onRequestPermissionsResult.
	 */
	public static void showDialogToRequestPermission(Activity activity) {
		ActivityCompat.requestPermissions(activity, PERMISSIONS, REQUEST_CODE_PERMISSIONS);
	}

	/**
	 * Tells why the refused permissions are needed; OK asks for them again.
	 */
	public static void showDialogToRequestPermissionResult(final Activity activity, int requestCode, int[] grantResults) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
		alertDialogBuilder.setTitle("Permission Required");
		alertDialogBuilder.setMessage("To play, please allow access to storage (to save images) and to phone information (to identify your device).");
		alertDialogBuilder.setCancelable(false);
		alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				showDialogToRequestPermission(activity);
			}
		});
		alertDialogBuilder.create().show();
	}
}
