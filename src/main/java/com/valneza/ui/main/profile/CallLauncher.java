package com.valneza.ui.main.profile;

import android.Manifest;
import android.content.Context;
import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

import java.lang.ref.WeakReference;

/**
 * Runtime permissions for the call actions of UserProfileActivity. Both call types need the
 * camera and the microphone; separate request codes route each result to its own call.
 */
final class CallLauncher {

    private static final String[] videoCallPermissions = {
            Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO
    };

    private static final String[] collectCallPermissions = {
            Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO
    };

    private static final int REQUEST_VIDEO_CALL = 4;
    private static final int REQUEST_COLLECT_CALL = 5;

    private CallLauncher() {
    }

    static void startVideoCallWithPermissionCheck(UserProfileActivity activity) {

        if (PermissionUtils.hasSelfPermissions((Context) activity, videoCallPermissions)) {
            activity.startVideoCall();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(activity, videoCallPermissions)) {
            activity.requestCallPermissions(new CallPermissionRequest(activity, videoCallPermissions, REQUEST_VIDEO_CALL));
        } else {
            ActivityCompat.requestPermissions(activity, videoCallPermissions, REQUEST_VIDEO_CALL);
        }
    }

    static void startCollectCallWithPermissionCheck(UserProfileActivity activity) {

        if (PermissionUtils.hasSelfPermissions((Context) activity, collectCallPermissions)) {
            activity.startCollectCall();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(activity, collectCallPermissions)) {
            activity.requestCallPermissions(new CallPermissionRequest(activity, collectCallPermissions, REQUEST_COLLECT_CALL));
        } else {
            ActivityCompat.requestPermissions(activity, collectCallPermissions, REQUEST_COLLECT_CALL);
        }
    }

    /**
     * Unknown request codes are ignored. On denial, the never-ask notice appears only when no
     * rationale would be shown any more; otherwise the next try shows the rationale again.
     */
    static void onRequestPermissionsResult(UserProfileActivity activity, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_VIDEO_CALL:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    activity.startVideoCall();
                } else if (!PermissionUtils.shouldShowRequestPermissionRationale(activity, videoCallPermissions)) {
                    activity.showPermissionRationale();
                }
                break;

            case REQUEST_COLLECT_CALL:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    activity.startCollectCall();
                } else if (!PermissionUtils.shouldShowRequestPermissionRationale(activity, collectCallPermissions)) {
                    activity.showPermissionRationale();
                }
                break;
        }
    }

    /**
     * Holds the activity weakly, so a pending rationale does not keep a finished activity alive.
     */
    private static final class CallPermissionRequest implements PermissionRequest {
        private final WeakReference<UserProfileActivity> activityRef;
        private final String[] permissions;
        private final int requestCode;

        private CallPermissionRequest(UserProfileActivity activity, String[] permissions, int requestCode) {
            this.activityRef = new WeakReference<>(activity);
            this.permissions = permissions;
            this.requestCode = requestCode;
        }

        @Override
        public void proceed() {
            UserProfileActivity activity = activityRef.get();
            if (activity == null) return;

            // The system dialog answers through onRequestPermissionsResult.
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
        }

        /**
         * Declining the rationale places no call.
         */
        @Override
        public void cancel() {
        }
    }
}
