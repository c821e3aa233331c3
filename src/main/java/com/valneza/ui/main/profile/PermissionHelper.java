/*
 * Routes each of EditProfileActivity's permission needs through RuntimePermissions.check, passing
 * the permission set, a request code, the action to run and the rationale method. When the system
 * answers, handlePermissionResult uses the request code to pick the same set and action again and
 * hands them to RuntimePermissions.onResult together with the grant results and a never-ask
 * dialog. Each request code ties a result back to the request that produced it.
 */
package com.valneza.ui.main.profile;

import android.Manifest;

import com.valneza.util.RuntimePermissions;

/**
 * Runtime permissions for EditProfileActivity: location for the location row, camera and storage
 * for a new photo, storage for a gallery pick. Each has its own request code.
 */
final class PermissionHelper {

    /**
     * The same array goes to the check and to the result handler, so the grant results line up
     * with it in request order.
     */
    private static final String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Camera plus external storage write, the pair required before createCameraFile runs.
     */
    private static final String[] cameraPermissions = {
            Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Read and write storage, required before openGallery runs.
     */
    private static final String[] galleryPermissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private static final int REQUEST_LOCATION = 6;
    private static final int REQUEST_CAMERA = 7;
    private static final int REQUEST_GALLERY = 8;

    private PermissionHelper() {
    }

    static void requestLocationPermission(EditProfileActivity activity) {
        RuntimePermissions.check(activity, locationPermissions, REQUEST_LOCATION,
                activity::updateLocation, activity::showLocationPermissionRationale);
    }

    static void requestCameraPermission(EditProfileActivity activity) {
        RuntimePermissions.check(activity, cameraPermissions, REQUEST_CAMERA,
                activity::createCameraFile, activity::showCameraPermissionRationale);
    }

    static void requestGalleryPermission(EditProfileActivity activity) {
        RuntimePermissions.check(activity, galleryPermissions, REQUEST_GALLERY,
                activity::openGallery, activity::showGalleryPermissionRationale);
    }

    /**
     * Unknown request codes are ignored. "Not now" on a rationale leaves the row or picture as it
     * was.
     */
    static void handlePermissionResult(EditProfileActivity activity, int requestCode, int[] grantResults) {
        // Before asking, the rationale methods are used; after a refusal, the never-ask dialogs
        // are used instead.
        switch (requestCode) {
            case REQUEST_LOCATION:
                RuntimePermissions.onResult(activity, locationPermissions, grantResults,
                        activity::updateLocation, activity::showLocationNeverAskDialog);
                break;

            case REQUEST_CAMERA:
                RuntimePermissions.onResult(activity, cameraPermissions, grantResults,
                        activity::createCameraFile, activity::showCameraNeverAskDialog);
                break;

            case REQUEST_GALLERY:
                RuntimePermissions.onResult(activity, galleryPermissions, grantResults,
                        activity::openGallery, activity::showGalleryNeverAskDialog);
                break;
        }
    }
}
