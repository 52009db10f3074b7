/*
 * Checks and requests the five contact and storage permissions before the splash screen's import
 * action, like the settings dispatcher but for one action. importContactsWithCheck runs
 * ActivitySplashScreen.importContacts at once if all are held, or else asks with request code 0.
 * onRequestPermissionsResult then calls importContacts, onNeverAskAgain or onPermissionDenied.
 */
package com.jalvonix.contactpro.ui;

import android.os.Build;
import android.Manifest;
import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class ActivitySplashScreenPermissionsDispatcher {

	/**
	 * Code 0 is this class's only request code; other codes reaching onRequestPermissionsResult
	 * fall to the default branch.
	 */
	private static final int REQUEST_IMPORTCONTACTS = 0;

	private static final String[] PERMISSION_IMPORTCONTACTS = new String[] {
			Manifest.permission.READ_CONTACTS,
			Manifest.permission.WRITE_CONTACTS,
			Manifest.permission.GET_ACCOUNTS,
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE
	};

	private ActivitySplashScreenPermissionsDispatcher() {
	}

	static void importContactsWithCheck(ActivitySplashScreen target) {
		if (PermissionUtils.hasSelfPermissions(target, PERMISSION_IMPORTCONTACTS)) {
			target.importContacts();
		} else {
			ActivityCompat.requestPermissions(target, PERMISSION_IMPORTCONTACTS, REQUEST_IMPORTCONTACTS);
		}
	}

	static void onRequestPermissionsResult(ActivitySplashScreen target, int requestCode, int[] grantResults) {
		switch (requestCode) {
		case REQUEST_IMPORTCONTACTS:
			if ((PermissionUtils.getTargetSdkVersion(target) < Build.VERSION_CODES.M) && !PermissionUtils.hasSelfPermissions(target, PERMISSION_IMPORTCONTACTS)) {
				target.onPermissionDenied();
			} else if (PermissionUtils.verifyPermissions(grantResults)) {
				target.importContacts();
			} else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_IMPORTCONTACTS)) {
				target.onNeverAskAgain();
			} else {
				target.onPermissionDenied();
			}
			break;
		default:
			break;
		}
	}
}
