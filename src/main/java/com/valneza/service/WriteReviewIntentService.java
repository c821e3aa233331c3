/*
 * Submits a call review on the IntentService worker thread from a serialized request passed in the
 * Intent, showing progress and outcome in one notification. On success it marks the matching local
 * Review as deleted, syncs the saved anonymous preference with the request and logs a rating
 * event. On failure it maps the gRPC status to a message. For NOT_FOUND, ALREADY_EXISTS and
 * PERMISSION_DENIED it also marks the local Review deleted. The parsed request is kept in a field
 * so the method references used for the RPC and the Realm update can read it.
 */
package com.valneza.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Base64;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.RatingEvent;
import com.valneza.R;
import com.valneza.proto.api.call.model.CallProto;
import com.valneza.api.rpc.registration.nano.RegistrationProto;
import com.valneza.backend.proto.client.RegistrationApi;
import com.valneza.data.model.realm.Review;
import com.valneza.util.rpc.AsyncCalls;
import com.valneza.util.ErrorMessages;
import com.valneza.util.NotificationHelper;
import com.valneza.util.PrefsHelper;
import com.valneza.util.RealmTransactions;

import timber.log.Timber;
import io.grpc.Status;
import io.realm.Realm;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class WriteReviewIntentService extends IntentService {
    private static final String EXTRA_REQUEST = "request";

    /**
     * This differs from the report service's id 3, so the two services' notifications do not
     * replace each other.
     */
    private static final int NOTIFICATION_ID = 4;

    /**
     * Assigned in onHandleIntent before the RPC, and read by submitReviewRequest and
     * markReviewDeleted, which take no request parameter.
     */
    CallProto.ReviewRequest request;

    public static void submitReview(Context context, CallProto.ReviewRequest request) {
        final Intent intent = new Intent(context, WriteReviewIntentService.class);
        intent.putExtra(EXTRA_REQUEST, CallProto.ReviewRequest.toByteArray(request));
        context.startService(intent);
    }

    @SuppressWarnings("unused")
    public WriteReviewIntentService() {
        super(WriteReviewIntentService.class.getSimpleName());
    }

    @Override
    @SuppressWarnings("ResultOfMethodCallIgnored")
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final byte[] requestBody = intent.getByteArrayExtra(EXTRA_REQUEST);
        if (requestBody == null) {
            return;
        }

        final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        final NotificationCompat.Builder notificationBuilder = NotificationHelper.createNotificationBuilder(this, "notifications", R.string.review).
                setPriority(NotificationCompat.PRIORITY_HIGH).setContentText(getString(R.string.submitting_review)).setDefaults(NotificationCompat.DEFAULT_SOUND).setOngoing(true);
        // The ongoing notice is posted before parsing, so even a parse failure ends with an error
        // notification replacing it.
        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());

        try {
            request = CallProto.ReviewRequest.parseFrom(requestBody);
            RegistrationProto.ChatDeleteResponse response = AsyncCalls.query(this::submitReviewRequest);
            if (response == null) {
                throw new NullPointerException("Report response is null");
            }

            // Runs only after a non-null response, and marks the local review by setting its
            // deleted timestamp.
            RealmTransactions.execute(this::markReviewDeleted);

            // The anonymous choice is written only when it differs from the saved preference.
            if (request.anonymous != PrefsHelper.isAnonymous(this)) {
                PrefsHelper.setAnonymous(this, request.anonymous);
            }

            notificationManager.notify(NOTIFICATION_ID, notificationBuilder.setOngoing(false).
                    setContentText(getString(R.string.review_submitted)).build());

            // After 3 seconds the timer emits 0L as notificationId, but the fixed NOTIFICATION_ID
            // is what gets cancelled.
            rx.Observable.timer(3L, TimeUnit.SECONDS).subscribe(notificationId -> {
                cancelNotification(notificationManager, notificationId);
            });

            Answers.getInstance().logRating(new RatingEvent().putContentType("Call Review").putRating(request.rating).
                    putCustomAttribute("Anonymous", request.anonymous ? "True" : "False"));
        } catch (Exception e) {
            // A single-element array lets the lambda passed to getMessage set the flag, since a
            // plain local boolean cannot be assigned from inside a lambda.
            final boolean[] reviewMissing = {false};

            final String message = ErrorMessages.getMessage(this, e, status -> errorMessageFor(reviewMissing, e, status));
            // The local review is marked deleted only when errorMessageFor flagged the status and
            // a request is available to supply the call id.
            if (reviewMissing[0] && request != null) {
                final String id = NotificationHelper.getChannelId(request.callId);
                RealmTransactions.execute(realm -> markReviewDeletedById(id, realm));
            }

            notificationManager.notify(NOTIFICATION_ID, notificationBuilder.setOngoing(false).
                    setAutoCancel(true).setTicker(message).setContentText(message).build());
        }
    }

    private RegistrationProto.ChatDeleteResponse submitReviewRequest(RegistrationApi.CallClient client) {
        return client.submitReview(request);
    }

    private void markReviewDeleted(Realm realm) {
        final String id = NotificationHelper.getChannelId(request.callId);
        // Only a review whose "deleted" field is still null is updated, so repeating the call
        // leaves an already-marked review unchanged.
        final Review review = realm.where(Review.class).isNull("deleted").equalTo("id", id).findFirst();
        if (review != null) {
            review.setDeletedAt(new Date());
        }
    }

    private static void cancelNotification(NotificationManagerCompat notificationManager, Long notificationId) {
        notificationManager.cancel(NOTIFICATION_ID);
    }

    /**
     * NOT_FOUND, ALREADY_EXISTS and PERMISSION_DENIED set the flag so the caller marks the local
     * review deleted. OUT_OF_RANGE carries a Base64 status description that is decoded and placed
     * into the message. Only the remaining codes are logged.
     */
    private String errorMessageFor(boolean[] reviewMissing, Exception e, Status status) {
        String message;
        switch (status.getCode()) {
            case NOT_FOUND:
                reviewMissing[0] = true;
                message = getString(R.string.review_not_found);
                break;
            case OUT_OF_RANGE:
                final String info = new String(Base64.decode(status.getDescription(), Base64.DEFAULT));
                message = getString(R.string.error_review_not_allowed, info);
                break;
            case ALREADY_EXISTS:
                reviewMissing[0] = true;
                message = getString(R.string.review_already_exists);
                break;
            case PERMISSION_DENIED:
                reviewMissing[0] = true;
                message = getString(R.string.review_permission_denied);
                break;
            default:
                Timber.e(e, "Failed to submit");
                message = getString(R.string.review_submit_error);
        }
        return message;
    }

    /**
     * Runs the same query as markReviewDeleted, but takes the id as a parameter, computed by the
     * caller before the transaction.
     */
    private static void markReviewDeletedById(String id, Realm realm) {
        final Review review = realm.where(Review.class).isNull("deleted").equalTo("id", id).findFirst();
        if (review != null) {
            review.setDeletedAt(new Date());
        }
    }
}
