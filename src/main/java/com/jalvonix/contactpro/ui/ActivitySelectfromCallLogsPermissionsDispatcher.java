/*
 * Runs the READ_CALL_LOG check for ActivitySelectfromCallLogs. handleCallLogPermissionWithCheck
 * either calls handleCallLogPermission straight away or requests the permission with code 2.
 * onRequestPermissionsResult, which the activity forwards to, turns the answer into a grant, a
 * denial or a never-ask-again callback.
 */
package com.jalvonix.contactpro.ui;

import android.os.Build;
import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class ActivitySelectfromCallLogsPermissionsDispatcher {
  private static final int REQUEST_HANDLECALLLOGPERMISSION = 2;
  private static final String[] PERMISSION_HANDLECALLLOGPERMISSION = new String[]{"android.permission.READ_CALL_LOG"};

  private ActivitySelectfromCallLogsPermissionsDispatcher() {
  }

  static void handleCallLogPermissionWithCheck(ActivitySelectfromCallLogs target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_HANDLECALLLOGPERMISSION)) {
      target.handleCallLogPermission();
    } else {
      ActivityCompat.requestPermissions(target, PERMISSION_HANDLECALLLOGPERMISSION, REQUEST_HANDLECALLLOGPERMISSION);
    }
  }

  static void onRequestPermissionsResult(ActivitySelectfromCallLogs target, int requestCode, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_HANDLECALLLOGPERMISSION:
      // Apps targeting below Marshmallow get no runtime dialog, so a missing permission here
      // counts as a denial.
      if (PermissionUtils.getTargetSdkVersion(target) < Build.VERSION_CODES.M && !PermissionUtils.hasSelfPermissions(target, PERMISSION_HANDLECALLLOGPERMISSION)) {
        target.onCallPermissionDenied();
        break;
      }
      if (PermissionUtils.verifyPermissions(grantResults)) {
        target.handleCallLogPermission();
      } else {
        // A refusal with no rationale to show means the user blocked further prompts, so the
        // never-ask-again callback runs.
        if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_HANDLECALLLOGPERMISSION)) {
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
