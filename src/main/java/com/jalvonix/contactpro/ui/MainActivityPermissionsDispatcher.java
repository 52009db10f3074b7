/*
 * Checks and requests Android runtime permissions for MainActivity and routes the answers back to
 * it. Each WithCheck method calls the matching activity method at once when every permission in
 * its group is held; otherwise it asks the system with a request code from 3 to 6. MainActivity
 * must pass the system's answer to onRequestPermissionsResult, which uses the code to find the
 * group and then calls the same method on success or the activity's denied or never-ask-again
 * handler. The permission arrays and codes are paired by name and must match the annotations on
 * MainActivity.
 */
package com.jalvonix.contactpro.ui;

import android.os.Build;
import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class MainActivityPermissionsDispatcher {
    /**
     * Request codes tell onRequestPermissionsResult which group an answer belongs to, so each
     * group needs its own value.
     */
    private static final int REQUEST_DISPLAYSMSSCREEN = 3;
    private static final int REQUEST_DISPLAYCALLLOGSCREEN = 4;
    private static final int REQUEST_HANDLESTORAGEPERMISSION = 5;
    private static final int REQUEST_HANDLEPHONESTATEPERMISSION = 6;
    private static final String[] PERMISSION_DISPLAYSMSSCREEN = new String[] {"android.permission.READ_SMS"};
    /**
     * All four are required together; READ_PHONE_STATE also forms its own group below, so a grant
     * here satisfies that check as well.
     */
    private static final String[] PERMISSION_DISPLAYCALLLOGSCREEN = new String[] {"android.permission.CALL_PHONE", "android.permission.READ_CALL_LOG", "android.permission.WRITE_CALL_LOG", "android.permission.READ_PHONE_STATE"};
    private static final String[] PERMISSION_HANDLESTORAGEPERMISSION = new String[] {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
    private static final String[] PERMISSION_HANDLEPHONESTATEPERMISSION = new String[] {"android.permission.READ_PHONE_STATE"};

    private MainActivityPermissionsDispatcher() {
    }

    /**
     * Example: with READ_SMS held, displaySMSScreen runs at once; without it the system request
     * goes out with code 3, and the screen appears later from onRequestPermissionsResult only if
     * the user allows it.
     */
    static void displaySMSScreenWithCheck(MainActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_DISPLAYSMSSCREEN)) {
            target.displaySMSScreen();
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_DISPLAYSMSSCREEN, REQUEST_DISPLAYSMSSCREEN);
        }
    }

    static void displayCallLogScreenWithCheck(MainActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_DISPLAYCALLLOGSCREEN)) {
            target.displayCallLogScreen();
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_DISPLAYCALLLOGSCREEN, REQUEST_DISPLAYCALLLOGSCREEN);
        }
    }

    static void handleStoragePermissionWithCheck(MainActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_HANDLESTORAGEPERMISSION)) {
            target.handleStoragePermission();
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_HANDLESTORAGEPERMISSION, REQUEST_HANDLESTORAGEPERMISSION);
        }
    }

    static void handlePhoneStatePermissionWithCheck(MainActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_HANDLEPHONESTATEPERMISSION)) {
            target.handlePhoneStatePermission();
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_HANDLEPHONESTATEPERMISSION, REQUEST_HANDLEPHONESTATEPERMISSION);
        }
    }

    /**
     * Codes other than 3 to 6 are ignored. Each case ends every path in break, so nothing falls
     * through to the next group.
     */
    static void onRequestPermissionsResult(MainActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_DISPLAYSMSSCREEN:
                // For apps targeting below API 23 (M) the live permission check decides, and a
                // missing permission counts as denied whatever grantResults says.
                if (PermissionUtils.getTargetSdkVersion(target) < Build.VERSION_CODES.M && !PermissionUtils.hasSelfPermissions(target, PERMISSION_DISPLAYSMSSCREEN)) {
                    target.onSMSPermissionDenied();
                    break;
                }
                // Success requires every entry of grantResults to be granted; one refusal among
                // the four call permissions counts as a refusal of the whole group.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.displaySMSScreen();
                    break;
                } else {
                    // After a refusal, a false rationale flag means the system will not show the
                    // request again, so the never-ask-again handler runs instead of the plain
                    // denied one.
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_DISPLAYSMSSCREEN)) {
                        target.onSMSNeverAskAgain();
                    } else {
                        target.onSMSPermissionDenied();
                    }
                    break;
                }
            case REQUEST_DISPLAYCALLLOGSCREEN:
                if (PermissionUtils.getTargetSdkVersion(target) < Build.VERSION_CODES.M && !PermissionUtils.hasSelfPermissions(target, PERMISSION_DISPLAYCALLLOGSCREEN)) {
                    target.onCallPermissionDenied();
                    break;
                }
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.displayCallLogScreen();
                    break;
                } else {
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_DISPLAYCALLLOGSCREEN)) {
                        target.onCallNeverAskAgain();
                    } else {
                        target.onCallPermissionDenied();
                    }
                    break;
                }
            case REQUEST_HANDLESTORAGEPERMISSION:
                if (PermissionUtils.getTargetSdkVersion(target) < Build.VERSION_CODES.M && !PermissionUtils.hasSelfPermissions(target, PERMISSION_HANDLESTORAGEPERMISSION)) {
                    target.onStoragePermissionDenied();
                    break;
                }
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.handleStoragePermission();
                    break;
                } else {
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_HANDLESTORAGEPERMISSION)) {
                        target.onStorageNeverAskAgain();
                    } else {
                        target.onStoragePermissionDenied();
                    }
                    break;
                }
            case REQUEST_HANDLEPHONESTATEPERMISSION:
                if (PermissionUtils.getTargetSdkVersion(target) < Build.VERSION_CODES.M && !PermissionUtils.hasSelfPermissions(target, PERMISSION_HANDLEPHONESTATEPERMISSION)) {
                    target.onPhoneStatePermissionDenied();
                    break;
                }
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.handlePhoneStatePermission();
                    break;
                } else {
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_HANDLEPHONESTATEPERMISSION)) {
                        target.onPhoneStateNeverAskAgain();
                    } else {
                        target.onPhoneStatePermissionDenied();
                    }
                    break;
                }
            default:
                break;
        }
    }
}
