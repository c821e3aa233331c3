package com.valneza.ui.main.profile;

import android.Manifest;

import com.valneza.util.RuntimePermissions;

/**
 * Runtime permissions for the call actions of UserProfileActivity. Both call types need the
 * camera and the microphone; separate request codes route each result to its own call.
 */
final class CallLauncher {

    private static final String[] callPermissions = {
            Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO
    };

    private static final int REQUEST_VIDEO_CALL = 4;
    private static final int REQUEST_COLLECT_CALL = 5;

    private CallLauncher() {
    }

    /** Declining the rationale places no call. */
    static void startVideoCallWithPermissionCheck(UserProfileActivity activity) {
        RuntimePermissions.check(activity, callPermissions, REQUEST_VIDEO_CALL,
                activity::startVideoCall, activity::requestCallPermissions);
    }

    static void startCollectCallWithPermissionCheck(UserProfileActivity activity) {
        RuntimePermissions.check(activity, callPermissions, REQUEST_COLLECT_CALL,
                activity::startCollectCall, activity::requestCallPermissions);
    }

    /**
     * Unknown request codes are ignored. A refusal for good shows the rationale notice.
     */
    static void onRequestPermissionsResult(UserProfileActivity activity, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_VIDEO_CALL:
                RuntimePermissions.onResult(activity, callPermissions, grantResults,
                        activity::startVideoCall, activity::showPermissionRationale);
                break;

            case REQUEST_COLLECT_CALL:
                RuntimePermissions.onResult(activity, callPermissions, grantResults,
                        activity::startCollectCall, activity::showPermissionRationale);
                break;
        }
    }
}
