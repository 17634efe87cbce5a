/*
 * Finds which of the listed permissions the activity does not hold yet and requests them in one
 * system dialog under a fixed request code. The answer comes back to the activity, which must
 * forward its onRequestPermissionsResult here. The helper then reports either success or the first
 * denial to the callback. setCallback must come before checkPermissions, because an all-granted
 * check reports at once and drops the report when no callback is set.
 */
package com.jieli.bluetoothplayer;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks the system for the runtime permissions an activity needs. The activity passes its
 * onRequestPermissionsResult on to this helper, which then reports to the callback.
 */
public class PermissionHelper {
	/**
	 * Marks this helper's own request, so results carrying any other code are ignored.
	 */
	private static final int REQUEST_CODE = 7117;

	private final String[] permissions;
	private final Activity activity;
	private PermissionCallback callback;

	public PermissionHelper(String[] permissions, Activity activity) {
		this.permissions = permissions;
		this.activity = activity;
	}

	public void setCallback(PermissionCallback callback) {
		this.callback = callback;
	}

	/**
	 * Requests the permissions that are not granted yet. When all are granted, onSuccess is
	 * called at once.
	 */
	public void checkPermissions() {
		List<String> missing = new ArrayList<String>();
		// An empty permissions array leaves nothing missing and goes straight to onSuccess.
		for (String permission : permissions) {
			if (ContextCompat.checkSelfPermission(activity, permission)
					!= PackageManager.PERMISSION_GRANTED) {
				missing.add(permission);
			}
		}
		if (missing.isEmpty()) {
			if (callback != null) {
				callback.onSuccess();
			}
		} else {
			ActivityCompat.requestPermissions(activity,
					missing.toArray(new String[missing.size()]), REQUEST_CODE);
		}
	}

	/**
	 * Results of other requests, and of an interrupted one (empty arrays), are ignored; the next
	 * checkPermissions asks again. The first denied permission is reported with an
	 * intent to this app's page in the system settings; if none is denied, onSuccess is called.
	 */
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		if (requestCode != REQUEST_CODE || grantResults.length == 0 || callback == null) {
			return;
		}
		// grantResults lines up index by index with the permissions argument, which lists only the
		// permissions that were missing, not the field.
		for (int i = 0; i < grantResults.length; i++) {
			if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
				// The intent is only built here; the callback decides whether to start it.
				Intent settings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				settings.setData(Uri.fromParts("package", activity.getPackageName(), null));
				callback.onPermissionDenied(permissions[i], settings);
				return;
			}
		}
		callback.onSuccess();
	}

	public interface PermissionCallback {
		void onSuccess();

		void onPermissionDenied(String permission, Intent settings);
	}
}
