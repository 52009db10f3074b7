/*
 * Runs the add-contact screen's save and camera actions only once their runtime permissions are
 * held. Each `...WithCheck` method calls the action on the target at once if every listed
 * permission is already granted. Otherwise it asks for them under its own request code. The
 * activity must forward its permission callback to `onRequestPermissionsResult`, which uses that
 * code to pick the action or its denied or never-ask-again handler.
 */
package com.jalvonix.contactpro.ui;

import android.os.Build;
import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class ActivityAddContactScreenPermissionsDispatcher {

  /**
   * Request codes tie a permission prompt to its result, so the two values must stay distinct
   * within this activity.
   */
  private static final int REQUEST_SAVECONTACT = 10;

  private static final int REQUEST_SHOWCAMERA = 11;

  private static final String[] PERMISSION_SAVECONTACT = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};

  /**
   * The camera action needs both permissions, and the prompt asks for both together.
   */
  private static final String[] PERMISSION_SHOWCAMERA = new String[]{"android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE"};

  private ActivityAddContactScreenPermissionsDispatcher() {
  }

  static void saveContactWithCheck(ActivityAddContactScreen target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_SAVECONTACT)) {
      target.saveContact();
    } else {
      ActivityCompat.requestPermissions(target, PERMISSION_SAVECONTACT, REQUEST_SAVECONTACT);
    }
  }

  static void showCameraWithCheck(ActivityAddContactScreen target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_SHOWCAMERA)) {
      target.showCamera();
    } else {
      ActivityCompat.requestPermissions(target, PERMISSION_SHOWCAMERA, REQUEST_SHOWCAMERA);
    }
  }

  static void onRequestPermissionsResult(ActivityAddContactScreen target, int requestCode,
      int[] grantResults) {
    switch (requestCode) {
      case REQUEST_SAVECONTACT:
        // If the app targets an SDK below M, `grantResults` is not consulted. The permissions are
        // checked directly, and a missing one counts as a plain denial.
        if ((PermissionUtils.getTargetSdkVersion(target) < Build.VERSION_CODES.M && !PermissionUtils.hasSelfPermissions(target, PERMISSION_SAVECONTACT))) {
          target.onStoragePermissionDenied();
          break;
        }
        // `verifyPermissions` succeeds only if every entry in `grantResults` is granted.
        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.saveContact();
        } else {
          // After a denial, a false rationale flag means the user chose not to be asked again, so
          // the never-ask-again handler runs instead of the plain denial.
          if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_SAVECONTACT)) {
            target.onStorageNeverAskAgain();
          } else {
            target.onStoragePermissionDenied();
          }
        }
        break;
      case REQUEST_SHOWCAMERA:
        if ((PermissionUtils.getTargetSdkVersion(target) < Build.VERSION_CODES.M && !PermissionUtils.hasSelfPermissions(target, PERMISSION_SHOWCAMERA))) {
          target.onCameraPermissionDenied();
          break;
        }
        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.showCamera();
        } else {
          if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_SHOWCAMERA)) {
            target.onCameraNeverAskAgain();
          } else {
            target.onCameraPermissionDenied();
          }
        }
        break;
      default:
        break;
    }
  }
}
