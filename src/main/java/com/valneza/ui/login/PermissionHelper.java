package com.valneza.ui.login;

import android.Manifest;

import com.valneza.util.RuntimePermissions;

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
        RuntimePermissions.check(activity, cameraPermissions, REQUEST_CAMERA,
                activity::createPhotoFile, activity::showCameraPermissionRationale);
    }

    static void openGallery(SetupProfileActivity activity) {
        RuntimePermissions.check(activity, galleryPermissions, REQUEST_GALLERY,
                activity::pickFromGallery, activity::showGalleryPermissionRationale);
    }

    /** Location has no rationale: sign-up goes on without it. */
    static void requestLocation(SetupProfileActivity activity) {
        RuntimePermissions.check(activity, locationPermissions, REQUEST_LOCATION,
                activity::requestLocationUpdates, null);
    }

    /**
     * A refusal the system will ask again shows nothing (camera, gallery) or skips location; a
     * refusal for good shows the denied notice. For location the notice offers the settings while
     * sign-up goes on without a location.
     */
    static void handleResult(SetupProfileActivity activity, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CAMERA:
                RuntimePermissions.onResult(activity, cameraPermissions, grantResults,
                        activity::createPhotoFile, activity::showCameraPermissionDenied);
                break;

            case REQUEST_GALLERY:
                RuntimePermissions.onResult(activity, galleryPermissions, grantResults,
                        activity::pickFromGallery, activity::showGalleryPermissionDenied);
                break;

            case REQUEST_LOCATION:
                if (!RuntimePermissions.onResult(activity, locationPermissions, grantResults,
                        activity::requestLocationUpdates, activity::showLocationNeverAskAgain)) {
                    activity.onLocationSkipped();
                }
                break;
        }
    }
}
