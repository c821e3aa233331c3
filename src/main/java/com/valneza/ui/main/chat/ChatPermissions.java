/*
 * Guards four ChatActivity features (camera, storage, call and audio) behind runtime permissions
 * using PermissionsDispatcher helpers. Each request method starts the feature at once when all its
 * permissions are held. Otherwise it shows the activity's rationale with a requester object when
 * the system says one is due, or asks the system directly. Each feature has a fixed request code
 * (storage 0, audio 1, call 2, camera 3), and the activity must pass the system's answer to
 * onRequestPermissionsResult so the same code leads back to the same feature.
 */
package com.valneza.ui.main.chat;

import android.Manifest;
import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

import java.lang.ref.WeakReference;

final class ChatPermissions {

    private static final String[] storagePermissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Audio and call ask for the same three permissions, so once either is granted the other's
     * check passes too.
     */
    private static final String[] audioPermissions = {
            Manifest.permission.CAMERA, Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.RECORD_AUDIO
    };

    private static final String[] callPermissions = {
            Manifest.permission.CAMERA, Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.RECORD_AUDIO
    };

    /**
     * Every entry must be granted for hasSelfPermissions to pass, so camera also depends on write
     * access to external storage.
     */
    private static final String[] cameraPermissions = {
            Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Three outcomes: start now, show the rationale and wait for proceed, or prompt with code 3.
     * When a prompt is shown, nothing starts here; the result arrives later through
     * onRequestPermissionsResult.
     */
    static void requestCamera(ChatActivity activity) {

        if (PermissionUtils.hasSelfPermissions(activity, cameraPermissions)) {
            activity.startCamera();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(activity, cameraPermissions)) {
            activity.showCameraRationale(new CameraPermissionRequester(activity));
        } else {
            ActivityCompat.requestPermissions(activity, cameraPermissions, 3);
        }
    }

    static void requestStorage(ChatActivity activity) {

        if (PermissionUtils.hasSelfPermissions(activity, storagePermissions)) {
            activity.startStorage();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(activity, storagePermissions)) {
            activity.showStorageRationale(new StoragePermissionRequester(activity));
        } else {
            ActivityCompat.requestPermissions(activity, storagePermissions, 0);
        }
    }

    static void requestCall(ChatActivity activity) {

        if (PermissionUtils.hasSelfPermissions(activity, callPermissions)) {
            activity.startCall();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(activity, callPermissions)) {
            activity.showRationale(new CallPermissionRequester(activity));
        } else {
            ActivityCompat.requestPermissions(activity, callPermissions, 2);
        }
    }

    static void requestAudio(ChatActivity activity) {

        if (PermissionUtils.hasSelfPermissions(activity, audioPermissions)) {
            activity.startAudio();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(activity, audioPermissions)) {
            activity.showRationale(new AudioPermissionRequester(activity));
        } else {
            ActivityCompat.requestPermissions(activity, audioPermissions, 1);
        }
    }

    /**
     * Unlisted codes are ignored. After a denial, the denied message appears only when the system
     * no longer offers a rationale, as after the user chose not to be asked again. A plain denial
     * shows nothing.
     */
    static void onRequestPermissionsResult(ChatActivity activity, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case 3:
                // verifyPermissions needs every entry of grantResults to be granted. One refusal
                // among the requested permissions counts as a denial of the feature.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    activity.startCamera();
                } else if (!PermissionUtils.shouldShowRequestPermissionRationale(activity, cameraPermissions)) {
                    activity.showCameraPermissionDenied();
                }
                break;

            case 0:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    activity.startStorage();
                } else if (!PermissionUtils.shouldShowRequestPermissionRationale(activity, storagePermissions)) {
                    activity.showStoragePermissionDenied();
                }
                break;

            case 2:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    activity.startCall();
                } else if (!PermissionUtils.shouldShowRequestPermissionRationale(activity, callPermissions)) {
                    // Call and audio share the generic denied message rather than a
                    // feature-specific one.
                    activity.showPermissionDenied();
                }
                break;

            case 1:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    activity.startAudio();
                } else if (!PermissionUtils.shouldShowRequestPermissionRationale(activity, audioPermissions)) {
                    activity.showPermissionDenied();
                }
                break;
        }
    }

    private static final class AudioPermissionRequester implements PermissionRequest {
        private final WeakReference<ChatActivity> activityRef;

        private AudioPermissionRequester(ChatActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void proceed() {
            ChatActivity activity = this.activityRef.get();
            // The activity may have been collected while the rationale was up. In that case the
            // request is dropped and no result callback follows.
            if (activity == null) return;

            // Request permission from system, this will trigger onRequestPermissionsResult(...)
            ActivityCompat.requestPermissions(activity, audioPermissions, 1);
        }

        /**
         * Cancelling does nothing, so the feature stays off until the user triggers it again.
         */
        @Override
        public void cancel() {

        }
    }

    private static final class CallPermissionRequester implements PermissionRequest {
        private final WeakReference<ChatActivity> activityRef;

        private CallPermissionRequester(ChatActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void proceed() {
            ChatActivity activity = this.activityRef.get();
            if (activity == null) return;

            // Request permission from system, this will trigger onRequestPermissionsResult(...)
            ActivityCompat.requestPermissions(activity, callPermissions, 2);
        }

        @Override
        public void cancel() {

        }
    }

    private static final class StoragePermissionRequester implements PermissionRequest {
        private final WeakReference<ChatActivity> activityRef;

        private StoragePermissionRequester(ChatActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void proceed() {
            ChatActivity activity = this.activityRef.get();
            if (activity == null) return;

            // Request permission from system, this will trigger onRequestPermissionsResult(...)
            ActivityCompat.requestPermissions(activity, storagePermissions, 0);
        }

        @Override
        public void cancel() {

        }
    }

    private static final class CameraPermissionRequester implements PermissionRequest {
        private final WeakReference<ChatActivity> activityRef;

        private CameraPermissionRequester(ChatActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void proceed() {
            ChatActivity activity = this.activityRef.get();
            if (activity == null) return;

            // Request permission from system, this will trigger onRequestPermissionsResult(...)
            ActivityCompat.requestPermissions(activity, cameraPermissions, 3);
        }

        @Override
        public void cancel() {

        }
    }

}
