/*
 * Checks and requests runtime permissions for the settings screen's sync, import and export
 * actions, then calls the action or a denial handler on ActivitySettingsScreen. Each action has
 * its own request code and permission array. A WithCheck method runs the action at once when every
 * listed permission is held, or else asks the system. The answer comes back through the activity's
 * onRequestPermissionsResult, and onRequestPermissionsResult here picks the branch by request
 * code.
 */
package com.jalvonix.contactpro.ui;

import android.os.Build;
import android.Manifest;
import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class ActivitySettingsScreenPermissionsDispatcher {

	/**
	 * The codes 7, 8 and 9 must differ from each other and from any other request this activity
	 * makes, or results would reach the wrong branch.
	 */
	private static final int REQUEST_SYNCCONTACTS = 7;

	private static final String[] PERMISSION_SYNCCONTACTS = new String[] {
			Manifest.permission.READ_CONTACTS,
			Manifest.permission.WRITE_CONTACTS,
			Manifest.permission.GET_ACCOUNTS,
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE
	};

	private static final int REQUEST_IMPORTCONTACTS = 8;

	private static final String[] PERMISSION_IMPORTCONTACTS = new String[] {
			Manifest.permission.READ_EXTERNAL_STORAGE
	};

	private static final int REQUEST_EXPORTCONTACTS = 9;

	private static final String[] PERMISSION_EXPORTCONTACTS = new String[] {
			Manifest.permission.WRITE_EXTERNAL_STORAGE
	};

	private ActivitySettingsScreenPermissionsDispatcher() {
	}

	static void syncContactsWithCheck(ActivitySettingsScreen target) {
		if (PermissionUtils.hasSelfPermissions(target, PERMISSION_SYNCCONTACTS)) {
			target.syncContacts();
		} else {
			ActivityCompat.requestPermissions(target, PERMISSION_SYNCCONTACTS, REQUEST_SYNCCONTACTS);
		}
	}

	static void importContactsWithCheck(ActivitySettingsScreen target) {
		if (PermissionUtils.hasSelfPermissions(target, PERMISSION_IMPORTCONTACTS)) {
			target.importContacts();
		} else {
			ActivityCompat.requestPermissions(target, PERMISSION_IMPORTCONTACTS, REQUEST_IMPORTCONTACTS);
		}
	}

	static void exportContactsWithCheck(ActivitySettingsScreen target) {
		if (PermissionUtils.hasSelfPermissions(target, PERMISSION_EXPORTCONTACTS)) {
			target.exportContacts();
		} else {
			ActivityCompat.requestPermissions(target, PERMISSION_EXPORTCONTACTS, REQUEST_EXPORTCONTACTS);
		}
	}

	/**
	 * Branch order matters: the old-target check, then full grant, then no rationale meaning never
	 * ask again, and otherwise a plain denial.
	 */
	static void onRequestPermissionsResult(ActivitySettingsScreen target, int requestCode, int[] grantResults) {
		switch (requestCode) {
		case REQUEST_SYNCCONTACTS:
			// For apps targeting below Android 6.0 the current grant state is checked directly
			// instead of relying on grantResults.
			if ((PermissionUtils.getTargetSdkVersion(target) < Build.VERSION_CODES.M) && !PermissionUtils.hasSelfPermissions(target, PERMISSION_SYNCCONTACTS)) {
				target.onPermissionDenied();
			} else if (PermissionUtils.verifyPermissions(grantResults)) {
				target.syncContacts();
			} else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_SYNCCONTACTS)) {
				target.onNeverAskAgain();
			} else {
				target.onPermissionDenied();
			}
			break;
		case REQUEST_IMPORTCONTACTS:
			if ((PermissionUtils.getTargetSdkVersion(target) < Build.VERSION_CODES.M) && !PermissionUtils.hasSelfPermissions(target, PERMISSION_IMPORTCONTACTS)) {
				target.onStorageReadPermissionDenied();
			} else if (PermissionUtils.verifyPermissions(grantResults)) {
				target.importContacts();
			} else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_IMPORTCONTACTS)) {
				target.onStorageReadPermissionNeverAskAgain();
			} else {
				target.onStorageReadPermissionDenied();
			}
			break;
		case REQUEST_EXPORTCONTACTS:
			if ((PermissionUtils.getTargetSdkVersion(target) < Build.VERSION_CODES.M) && !PermissionUtils.hasSelfPermissions(target, PERMISSION_EXPORTCONTACTS)) {
				target.onStorageWritePermissionDenied();
			} else if (PermissionUtils.verifyPermissions(grantResults)) {
				target.exportContacts();
			} else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_EXPORTCONTACTS)) {
				target.onStorageWritePermissionNeverAskAgain();
			} else {
				target.onStorageWritePermissionDenied();
			}
			break;
		// Request codes not issued by this class are ignored.
		default:
			break;
		}
	}
}
