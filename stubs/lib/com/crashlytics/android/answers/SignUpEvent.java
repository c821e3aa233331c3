// Stand-in for Answers' sign-up event (analytics service, not served): plain.
package com.crashlytics.android.answers;

public class SignUpEvent extends AnswersEvent<SignUpEvent> {
    public SignUpEvent putMethod(String method) {
        return putCustomAttribute("method", method);
    }

    public SignUpEvent putSuccess(boolean success) {
        return putCustomAttribute("success", String.valueOf(success));
    }
}
