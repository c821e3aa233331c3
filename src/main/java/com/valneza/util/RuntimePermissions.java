package com.valneza.util;

import android.app.Activity;
import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

import rx.functions.Action1;

/**
 * The runtime-permission steps of an activity's action. Granted permissions run the action at
 * once; otherwise the rationale is shown with a request to proceed when the system says so, or
 * the system is asked. The system answers through the activity's onRequestPermissionsResult,
 * which hands the answer to onResult.
 */
public final class RuntimePermissions {

    private RuntimePermissions() {
    }

    /** A null rationale asks the system at once. */
    public static void check(Activity activity, String[] permissions, int requestCode, Runnable granted,
                             Action1<PermissionRequest> rationale) {
        if (PermissionUtils.hasSelfPermissions(activity, permissions)) {
            granted.run();
        } else if (rationale != null && PermissionUtils.shouldShowRequestPermissionRationale(activity, permissions)) {
            rationale.call(new Request(activity, permissions, requestCode));
        } else {
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
        }
    }

    /**
     * Runs granted when every permission was given. A refusal for good (no rationale would be
     * shown any more) runs neverAskAgain; a refusal the system will ask again runs nothing, and
     * the next try shows the rationale. Returns whether the permissions were given.
     */
    public static boolean onResult(Activity activity, String[] permissions, int[] grantResults, Runnable granted,
                                   Runnable neverAskAgain) {
        if (PermissionUtils.verifyPermissions(grantResults)) {
            granted.run();
            return true;
        }
        if (!PermissionUtils.shouldShowRequestPermissionRationale(activity, permissions)) {
            neverAskAgain.run();
        }
        return false;
    }

    /**
     * The answer of a rationale: proceed asks the system, cancel leaves things as they were. Holds
     * the activity weakly, so a pending rationale does not keep a finished activity alive.
     */
    private static final class Request implements PermissionRequest {
        private final WeakReference<Activity> activityRef;
        private final String[] permissions;
        private final int requestCode;

        private Request(Activity activity, String[] permissions, int requestCode) {
            this.activityRef = new WeakReference<>(activity);
            this.permissions = permissions;
            this.requestCode = requestCode;
        }

        @Override
        public void proceed() {
            Activity activity = activityRef.get();
            if (activity == null) return;
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
        }

        @Override
        public void cancel() {
        }
    }
}
