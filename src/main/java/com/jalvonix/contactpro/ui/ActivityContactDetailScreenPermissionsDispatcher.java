/*
 * Places a phone call from the contact detail screen only once CALL_PHONE is held.
 * `makeCallWithCheck` dials at once if the permission is held, or else asks for it under
 * `REQUEST_MAKECALL`. The activity must forward its permission result to
 * `onRequestPermissionsResult`, which dials or calls the denied or never-ask-again handler.
 */
package com.jalvonix.contactpro.ui;

import android.os.Build;
import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class ActivityContactDetailScreenPermissionsDispatcher {

  /**
   * Only permission results use this code, so it does not clash with the activity's result code 1.
   */
  private static final int REQUEST_MAKECALL = 1;

  private static final String[] PERMISSION_MAKECALL = new String[]{"android.permission.CALL_PHONE"};

  private ActivityContactDetailScreenPermissionsDispatcher() {
  }

  static void makeCallWithCheck(ActivityContactDetailScreen target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_MAKECALL)) {
      target.makeCall();
    } else {
      ActivityCompat.requestPermissions(target, PERMISSION_MAKECALL, REQUEST_MAKECALL);
    }
  }

  static void onRequestPermissionsResult(ActivityContactDetailScreen target, int requestCode,
      int[] grantResults) {
    switch (requestCode) {
      case REQUEST_MAKECALL:
        // If the app targets an SDK below M, the permission is checked directly instead of reading
        // `grantResults`.
        if ((PermissionUtils.getTargetSdkVersion(target) < Build.VERSION_CODES.M && !PermissionUtils.hasSelfPermissions(target, PERMISSION_MAKECALL))) {
          target.onCallPermissionDenied();
          break;
        }
        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.makeCall();
        } else {
          // A false rationale flag after a denial means the user chose not to be asked again.
          if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_MAKECALL)) {
            target.onCallNeverAskAgain();
          } else {
            target.onCallPermissionDenied();
          }
        }
        break;
      default:
        break;
    }
  }
}
