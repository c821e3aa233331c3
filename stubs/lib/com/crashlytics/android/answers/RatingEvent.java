// Stand-in for Answers' rating event (analytics service, not served): plain.
package com.crashlytics.android.answers;

public class RatingEvent extends AnswersEvent<RatingEvent> {
    public RatingEvent putContentType(String type) {
        return putCustomAttribute("contentType", type);
    }

    public RatingEvent putRating(int rating) {
        return putCustomAttribute("rating", rating);
    }
}
