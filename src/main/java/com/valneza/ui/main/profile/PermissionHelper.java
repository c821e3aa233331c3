package com.valneza.ui.main.profile;

import android.Manifest;
import android.content.Context;
import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

import java.lang.ref.WeakReference;

/**
 * Runtime permissions for EditProfileActivity: location for the location row, camera and storage
 * for a new photo, storage for a gallery pick. Each has its own request code.
 */
final class PermissionHelper {

    private static final String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
    };

    private static final String[] cameraPermissions = {
            Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private static final String[] galleryPermissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private static final int REQUEST_LOCATION = 6;
    private static final int REQUEST_CAMERA = 7;
    private static final int REQUEST_GALLERY = 8;

    private PermissionHelper() {
    }

    static void requestLocationPermission(EditProfileActivity activity) {

        if (PermissionUtils.hasSelfPermissions((Context) activity, locationPermissions)) {
            activity.updateLocation();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(activity, locationPermissions)) {
            activity.showLocationPermissionRationale(new Request(activity, locationPermissions, REQUEST_LOCATION));
        } else {
            ActivityCompat.requestPermissions(activity, locationPermissions, REQUEST_LOCATION);
        }
    }

    static void requestCameraPermission(EditProfileActivity activity) {

        if (PermissionUtils.hasSelfPermissions((Context) activity, cameraPermissions)) {
            activity.createCameraFile();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(activity, cameraPermissions)) {
            activity.showCameraPermissionRationale(new Request(activity, cameraPermissions, REQUEST_CAMERA));
        } else {
            ActivityCompat.requestPermissions(activity, cameraPermissions, REQUEST_CAMERA);
        }
    }

    static void requestGalleryPermission(EditProfileActivity activity) {

        if (PermissionUtils.hasSelfPermissions((Context) activity, galleryPermissions)) {
            activity.openGallery();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(activity, galleryPermissions)) {
            activity.showGalleryPermissionRationale(new Request(activity, galleryPermissions, REQUEST_GALLERY));
        } else {
            ActivityCompat.requestPermissions(activity, galleryPermissions, REQUEST_GALLERY);
        }
    }

    /**
     * Unknown request codes are ignored. On denial, the never-ask dialog appears only when no
     * rationale would be shown any more.
     */
    static void handlePermissionResult(EditProfileActivity activity, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_LOCATION:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    activity.updateLocation();
                } else if (!PermissionUtils.shouldShowRequestPermissionRationale(activity, locationPermissions)) {
                    activity.showLocationNeverAskDialog();
                }
                break;

            case REQUEST_CAMERA:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    activity.createCameraFile();
                } else if (!PermissionUtils.shouldShowRequestPermissionRationale(activity, cameraPermissions)) {
                    activity.showCameraNeverAskDialog();
                }
                break;

            case REQUEST_GALLERY:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    activity.openGallery();
                } else if (!PermissionUtils.shouldShowRequestPermissionRationale(activity, galleryPermissions)) {
                    activity.showGalleryNeverAskDialog();
                }
                break;
        }
    }

    /**
     * Holds the activity weakly, so a pending rationale does not keep a finished activity alive.
     */
    private static final class Request implements PermissionRequest {
        private final WeakReference<EditProfileActivity> activityRef;
        private final String[] permissions;
        private final int requestCode;

        private Request(EditProfileActivity activity, String[] permissions, int requestCode) {
            this.activityRef = new WeakReference<>(activity);
            this.permissions = permissions;
            this.requestCode = requestCode;
        }

        @Override
        public void proceed() {
            EditProfileActivity activity = activityRef.get();
            if (activity == null) return;

            // The system dialog answers through onRequestPermissionsResult.
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
        }

        /**
         * "Not now" leaves the row or picture as it was.
         */
        @Override
        public void cancel() {
        }
    }
}
