package com.valneza.ui.login;

import android.Manifest;
import android.content.Context;
import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

/**
 * Runtime permissions of SetupProfileActivity: camera (with storage for the photo file), gallery
 * and location. A granted permission runs the action at once; otherwise the rationale is shown
 * when the system says so, or the permissions are requested.
 */
final class PermissionHelper {

    private static final int REQUEST_CAMERA = 0;
    private static final int REQUEST_GALLERY = 1;
    private static final int REQUEST_LOCATION = 2;

    private static final String[] cameraPermissions = {
            Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private static final String[] galleryPermissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    private static final String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
    };

    private PermissionHelper() {
    }

    static void openCamera(SetupProfileActivity activity) {
        if (PermissionUtils.hasSelfPermissions((Context) activity, cameraPermissions)) {
            activity.createPhotoFile();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(activity, cameraPermissions)) {
            activity.showCameraPermissionRationale(new Requester(activity, cameraPermissions, REQUEST_CAMERA));
        } else {
            ActivityCompat.requestPermissions(activity, cameraPermissions, REQUEST_CAMERA);
        }
    }

    static void openGallery(SetupProfileActivity activity) {
        if (PermissionUtils.hasSelfPermissions((Context) activity, galleryPermissions)) {
            activity.pickFromGallery();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(activity, galleryPermissions)) {
            activity.showGalleryPermissionRationale(new Requester(activity, galleryPermissions, REQUEST_GALLERY));
        } else {
            ActivityCompat.requestPermissions(activity, galleryPermissions, REQUEST_GALLERY);
        }
    }

    /** Location has no rationale: sign-up goes on without it. */
    static void requestLocation(SetupProfileActivity activity) {
        if (PermissionUtils.hasSelfPermissions((Context) activity, locationPermissions)) {
            activity.requestLocationUpdates();
        } else {
            ActivityCompat.requestPermissions(activity, locationPermissions, REQUEST_LOCATION);
        }
    }

    /**
     * A refusal the system will ask again shows nothing (camera, gallery) or skips location; a
     * refusal for good shows the denied notice. For location the notice offers the settings while
     * sign-up goes on without a location.
     */
    static void handleResult(SetupProfileActivity activity, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CAMERA:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    activity.createPhotoFile();
                } else if (!PermissionUtils.shouldShowRequestPermissionRationale(activity, cameraPermissions)) {
                    activity.showCameraPermissionDenied();
                }
                break;

            case REQUEST_GALLERY:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    activity.pickFromGallery();
                } else if (!PermissionUtils.shouldShowRequestPermissionRationale(activity, galleryPermissions)) {
                    activity.showGalleryPermissionDenied();
                }
                break;

            case REQUEST_LOCATION:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    activity.requestLocationUpdates();
                } else {
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(activity, locationPermissions)) {
                        activity.showLocationNeverAskAgain();
                    }
                    activity.onLocationSkipped();
                }
                break;
        }
    }

    /**
     * The answer of a rationale dialog: proceed asks the system, cancel leaves it. Holds the
     * activity weakly, so a pending dialog does not keep a finished activity alive.
     */
    private static final class Requester implements PermissionRequest {
        private final WeakReference<SetupProfileActivity> activityRef;
        private final String[] permissions;
        private final int requestCode;

        private Requester(SetupProfileActivity activity, String[] permissions, int requestCode) {
            this.activityRef = new WeakReference<>(activity);
            this.permissions = permissions;
            this.requestCode = requestCode;
        }

        @Override
        public void proceed() {
            SetupProfileActivity activity = activityRef.get();
            if (activity == null) return;
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
        }

        @Override
        public void cancel() {
        }
    }
}
