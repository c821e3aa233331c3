package com.valneza.ui.call;

import android.Manifest;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

/**
 * Camera and microphone for answering a video call from IncomingCallFragment. Granted: the call
 * is answered at once. Otherwise the rationale is shown when the system says so, or the
 * permissions are requested through the fragment.
 */
final class IncomingCallPermissions {

    private static final int REQUEST_ANSWER_CALL = 4;

    private static final String[] callPermissions = {
            Manifest.permission.CAMERA, Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.RECORD_AUDIO
    };

    private IncomingCallPermissions() {
    }

    static void answerCallWithCheck(IncomingCallFragment fragment) {
        if (PermissionUtils.hasSelfPermissions(fragment.getActivity(), callPermissions)) {
            fragment.answerCall();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(fragment, callPermissions)) {
            fragment.showPermissionRationale(new AnswerCallRequest(fragment));
        } else {
            fragment.requestPermissions(callPermissions, REQUEST_ANSWER_CALL);
        }
    }

    /**
     * A refusal for good shows the denied notice; a refusal the system will ask again shows
     * nothing, and the next tap on accept shows the rationale.
     */
    static void onRequestPermissionsResult(IncomingCallFragment fragment, int requestCode, int[] grantResults) {
        if (requestCode != REQUEST_ANSWER_CALL) {
            return;
        }
        if (PermissionUtils.verifyPermissions(grantResults)) {
            fragment.answerCall();
        } else if (!PermissionUtils.shouldShowRequestPermissionRationale(fragment, callPermissions)) {
            fragment.showPermissionDeniedNotice();
        }
    }

    /** Holds the fragment weakly, so a pending dialog does not keep a closed screen alive. */
    private static final class AnswerCallRequest implements PermissionRequest {
        private final WeakReference<IncomingCallFragment> fragmentRef;

        private AnswerCallRequest(IncomingCallFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void proceed() {
            IncomingCallFragment fragment = fragmentRef.get();
            if (fragment == null || !fragment.isAdded()) return;
            fragment.requestPermissions(callPermissions, REQUEST_ANSWER_CALL);
        }

        @Override
        public void cancel() {
        }
    }
}
