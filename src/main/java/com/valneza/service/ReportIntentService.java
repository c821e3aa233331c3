/*
 * Queues abuse reports (random calls, users and chats) from any Context as Intents whose extras
 * hold a gRPC method name and a serialized request. The service then handles them one at a time on
 * the IntentService worker thread. The static report methods build the request, start the service
 * and log an analytics event. onHandleIntent picks the request type by comparing the method name,
 * parses the bytes and calls the matching send helper, which performs the blocking RPC through
 * AsyncCalls.query. Progress and outcome share a single notification keyed by NOTIFICATION_ID,
 * except for random call reports, which show none. Failures are mapped from gRPC status codes to
 * user-facing strings.
 */
package com.valneza.service;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.valneza.R;
import com.valneza.proto.api.call.model.CallProto;
import com.valneza.api.grpc.chat.model.ChatProto;
import com.valneza.api.rpc.registration.nano.RegistrationProto;
import com.valneza.backend.proto.client.RegistrationApi;
import com.valneza.backend.proto.ranking.messages.RankingData;
import com.valneza.data.MediaTypes;
import com.valneza.data.model.realm.Message;
import com.valneza.data.model.realm.User;
import com.valneza.util.rpc.AsyncCalls;
import com.valneza.util.ErrorMessages;
import com.valneza.util.FileUtils;
import com.valneza.util.NotificationHelper;
import com.valneza.util.RealmTransactions;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import timber.log.Timber;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.realm.Realm;
import io.realm.RealmResults;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.concurrent.TimeUnit;

public class ReportIntentService extends IntentService {
    /**
     * The extras carry the full gRPC method name and the request as bytes, so one handler can
     * route every report type without separate Intent actions.
     */
    private static final String EXTRA_METHOD = "method";
    private static final String EXTRA_REQUEST = "request";

    /**
     * A fixed id lets the reporting, success and error notifications replace one another instead
     * of stacking, and cancelNotification clears the same id.
     */
    private static final int NOTIFICATION_ID = 3;

    /**
     * The request keeps the local capture path, which onHandleIntent later needs to find the image
     * to upload. Analytics is logged as soon as the service is started, before the report is
     * actually sent.
     */
    public static void reportRandomCall(Context context, String callId, int reason, String note, String capturePath) {
        final CallProto.RandomCallReportRequest request = new CallProto.RandomCallReportRequest();
        request.callId = callId;
        request.reason = reason;
        request.note = note;
        request.capturePath = capturePath;

        final Intent intent = new Intent(context, ReportIntentService.class);
        // The service later compares this exact string with each RegistrationApi method name to
        // decide how to parse the bytes.
        intent.putExtra(EXTRA_METHOD, RegistrationApi.randomCallReport().getFullMethodName());
        intent.putExtra(EXTRA_REQUEST, CallProto.RandomCallReportRequest.toByteArray(request));
        context.startService(intent);

        Answers.getInstance().logCustom(new CustomEvent("Report").
                putCustomAttribute("Type", "Random Video Chat").
                putCustomAttribute("Reason", reasonLabel(reason)));
    }

    /**
     * Follows the same steps as reportRandomCall: serialize, start the service, then log the
     * reason label (for example, reason 1 logs "Offensive").
     */
    public static void reportUser(Context context, long userId, int reason) {
        final RankingData.UserReportRequest request = new RankingData.UserReportRequest();
        request.userId = userId;
        request.reason = reason;

        final Intent intent = new Intent(context, ReportIntentService.class);
        intent.putExtra(EXTRA_METHOD, RegistrationApi.userReport().getFullMethodName());
        intent.putExtra(EXTRA_REQUEST, RankingData.UserReportRequest.toByteArray(request));
        context.startService(intent);

        Answers.getInstance().logCustom(new CustomEvent("Report").
                putCustomAttribute("Type", "User").
                putCustomAttribute("Reason", reasonLabel(reason)));
    }

    public static void reportChat(Context context, long chatId, int reason) {
        final ChatProto.ChatReportRequest request = new ChatProto.ChatReportRequest();
        request.chatId = chatId;
        request.reason = reason;

        final Intent intent = new Intent(context, ReportIntentService.class);
        intent.putExtra(EXTRA_METHOD, RegistrationApi.chatReport().getFullMethodName());
        intent.putExtra(EXTRA_REQUEST, ChatProto.ChatReportRequest.toByteArray(request));
        context.startService(intent);

        Answers.getInstance().logCustom(new CustomEvent("Report").
                putCustomAttribute("Type", "Chat").
                putCustomAttribute("Reason", reasonLabel(reason)));
    }

    /**
     * IntentService needs a name for its worker thread, so the simple class name is used.
     */
    public ReportIntentService() {
        super(ReportIntentService.class.getSimpleName());
    }

    @Override
    @SuppressWarnings("ResultOfMethodCallIgnored")
    protected void onHandleIntent(Intent intent) {
        // A null Intent or missing extras leaves nothing to send, so the method returns without
        // posting any notification.
        if (intent == null) {
            return;
        }

        final String method = intent.getStringExtra(EXTRA_METHOD);
        final byte[] requestBody = intent.getByteArrayExtra(EXTRA_REQUEST);
        if (method == null || requestBody == null) {
            return;
        }

        // This is computed once because it controls three notification points: the ongoing notice,
        // the success path and the error notice are all skipped for random call reports.
        final boolean isRandomCallReport = method.equals(RegistrationApi.randomCallReport().getFullMethodName());

        final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        final NotificationCompat.Builder notificationBuilder = NotificationHelper.
                createNotificationBuilder(this, "notifications", R.string.report).setDefaults(Notification.DEFAULT_VIBRATE).
                setContentText(getString(R.string.reporting)).setOngoing(true);

        final Notification notification = notificationBuilder.build();
        if (!isRandomCallReport) {
            notificationManager.notify(NOTIFICATION_ID, notification);
        }

        // Each branch sets this before parsing, so the catch block knows which "not found" text
        // belongs to the failed request. It stays null if the method name matches none of the four
        // branches.
        String notFoundMessage = null;
        try {
            // Stays null when no branch matches, which then triggers the throw below and ends in
            // the error path.
            Object response = null;
            if (RegistrationApi.randomCallReport().getFullMethodName().equals(method)) {
                // Random call report request
                notFoundMessage = getString(R.string.report_random_call_not_found);
                final CallProto.RandomCallReportRequest request = CallProto.RandomCallReportRequest.parseFrom(requestBody);
                response = sendRandomCallReport(request);
            } else if (RegistrationApi.userReport().getFullMethodName().equals(method)) {
                // Report user request
                notFoundMessage = getString(R.string.report_user_not_found);
                final RankingData.UserReportRequest request = RankingData.UserReportRequest.parseFrom(requestBody);
                response = sendUserReport(request);
            } else if (RegistrationApi.chatReport().getFullMethodName().equals(method)) {
                // Report chat request
                notFoundMessage = getString(R.string.report_chat_not_found);
                final ChatProto.ChatReportRequest request = ChatProto.ChatReportRequest.parseFrom(requestBody);
                response = sendChatReport(request);
            } else if (RegistrationApi.messageReport().getFullMethodName().equals(method)) {
                // Report message request
                notFoundMessage = getString(R.string.report_chat_not_found);
                final CallProto.MessageReportRequest request = CallProto.MessageReportRequest.parseFrom(requestBody);
                response = sendMessageReport(request);
            }

            // A null response, or any random call report, becomes an exception. For random call
            // reports the success notification is therefore never posted, and control goes to the
            // catch block, whose notice isRandomCallReport also suppresses.
            if (response == null || isRandomCallReport) {
                throw new NullPointerException("Report response is null");
            }

            notificationManager.notify(NOTIFICATION_ID, notificationBuilder.setOngoing(false).
                    setContentText(getString(R.string.user_reported)).build());

            // After 3 seconds the timer emits 0L, which arrives as notificationId, but
            // cancelNotification removes the fixed NOTIFICATION_ID.
            rx.Observable.timer(3L, TimeUnit.SECONDS).subscribe(notificationId -> {
                cancelNotification(notificationManager, notificationId);
            });
        } catch (Exception e) {
            // Copied into an effectively final local so the lambda below can capture it, because
            // notFoundMessage is reassigned inside the try block.
            final String errorNotFoundMessage = notFoundMessage;
            // ErrorMessages.getMessage receives the exception plus a callback that turns a gRPC
            // Status into text through errorMessageFor.
            final String message = ErrorMessages.getMessage(this, e, status -> errorMessageFor(errorNotFoundMessage, e, status));
            if (!isRandomCallReport) {
                // The error notice is dismissible (not ongoing, auto-cancel) and shows the message
                // as both ticker and content text.
                notificationManager.notify(NOTIFICATION_ID, notificationBuilder.setOngoing(false).
                        setAutoCancel(true).setTicker(message).setContentText(message).build());
            }
        }
    }

    private static void cancelNotification(NotificationManagerCompat notificationManager, Long notificationId) {
        notificationManager.cancel(NOTIFICATION_ID);
    }

    /**
     * NOT_FOUND uses the per-request string chosen in onHandleIntent, which is null if no branch
     * matched. RESOURCE_EXHAUSTED is what sendChatReport throws when no messages qualify for a
     * transcript. Only unmapped codes are logged.
     */
    private String errorMessageFor(String errorNotFoundMessage, Exception e, Status status) {
        String message;
        switch (status.getCode()) {
            case NOT_FOUND:
                message = errorNotFoundMessage;
                break;
            case ALREADY_EXISTS:
                message = getString(R.string.report_error_duplicated);
                break;
            case FAILED_PRECONDITION:
                message = getString(R.string.report_user_already_suspended);
                break;
            case RESOURCE_EXHAUSTED:
                message = getString(R.string.report_chat_empty_message);
                break;
            default:
                Timber.e(e, "Failed to report");
                message = getString(R.string.report_error);
        }
        return message;
    }

    /**
     * The capture file must exist locally before any RPC is made; otherwise FileNotFoundException
     * goes to the catch block in onHandleIntent.
     */
    private RegistrationProto.RandomCallReportResponse sendRandomCallReport(CallProto.RandomCallReportRequest request) throws Exception {
        final File capture = new File(request.capturePath);
        if (!capture.exists()) {
            throw new FileNotFoundException("File not found at " + request.capturePath);
        }

        Timber.i("randomCallReported request=%s", request.toString());

        // The request sent to the server carries an empty path, while the local File created above
        // still points at the capture.
        request.capturePath = "";
        RegistrationProto.RandomCallReportResponse response = AsyncCalls.query(client -> callRandomCallReport(request, client));
        // The upload happens only when the server returns a non-empty uploadUrl; otherwise the
        // capture file stays on disk and the response is returned unchanged.
        if (response != null && !response.uploadUrl.isEmpty()) {
            Timber.i("uploadUrl=%s", response.uploadUrl);

            try {
                final OkHttpClient okHttpClient = new OkHttpClient();
                final MultipartBuilder multipartBuilder = new MultipartBuilder().
                        type(MultipartBuilder.FORM).addFormDataPart("capture", "capture", RequestBody.create(MediaTypes.webp, capture));

                // Posts the image as multipart form field "capture" with the webp media type, then
                // closes the response body. The HTTP status is not checked and any exception is
                // swallowed, so upload problems never reach the caller.
                okHttpClient.newCall(new Request.Builder().url(response.uploadUrl).post(multipartBuilder.build()).build()).execute().body().close();
            } catch (Exception ignore) {
                // Ignore...
            } finally {
                // The capture is deleted whether or not the upload succeeded.
                FileUtils.delete(capture);
            }
        }
        return response;
    }

    private static RegistrationProto.RandomCallReportResponse callRandomCallReport(CallProto.RandomCallReportRequest request, RegistrationApi.CallClient client) {
        return client.randomCallReport(request);
    }

    private RegistrationProto.ChatDeleteResponse sendUserReport(RankingData.UserReportRequest request) throws Exception {
        return AsyncCalls.query(client -> callUserReport(request, client));
    }

    private static RegistrationProto.ChatDeleteResponse callUserReport(RankingData.UserReportRequest request, RegistrationApi.CallClient client) {
        return client.userReport(request);
    }

    private RegistrationProto.ChatDeleteResponse sendChatReport(ChatProto.ChatReportRequest request) throws Exception {
        // Builds the transcript in a Realm transaction from locally stored messages. A null result
        // means no message qualified, and it is raised as RESOURCE_EXHAUSTED so that
        // errorMessageFor shows the empty-chat text.
        final String transcript = RealmTransactions.executeForResult(realm -> buildChatTranscript(request, realm));
        if (transcript == null) {
            throw new StatusRuntimeException(Status.RESOURCE_EXHAUSTED);
        }

        request.transcript = transcript;
        return AsyncCalls.query(client -> callChatReport(request, client));
    }

    private static String buildChatTranscript(ChatProto.ChatReportRequest request, Realm realm) {
        // Selects this chat's messages with a non-zero userId and a type of 1 or 4, ordered by
        // "updated".
        final RealmResults<Message> messages = realm.where(Message.class).
                equalTo("chatId", request.chatId).notEqualTo("userId", 0).beginGroup().equalTo("type", 1).
                or().equalTo("type", 4).endGroup().findAllSorted("updated");
        if (messages.size() == 0) {
            return null;
        }

        final StringBuilder builder = new StringBuilder();
        // Only the last 25 messages go into the transcript
        for (int i = messages.size() > 25 ? messages.size() - 25 : 0; i < messages.size(); i++) {
            final Message message = messages.get(i);
            // Each line reads "sender name: content", with the sender looked up by id in the User
            // table; type 4 messages get "(P) " before the content.
            builder.append(realm.where(User.class).equalTo("id", message.getSenderId()).findFirst().getName()).append(": ");
            if (message.getType() == 4) {
                builder.append("(P) ");
            }
            builder.append(message.getContent()).append("\n");
        }
        return builder.toString();
    }

    private static RegistrationProto.ChatDeleteResponse callChatReport(ChatProto.ChatReportRequest request, RegistrationApi.CallClient client) {
        return client.chatReport(request);
    }

    private RegistrationProto.ChatDeleteResponse sendMessageReport(CallProto.MessageReportRequest request) throws Exception {
        return AsyncCalls.query(client -> callMessageReport(request, client));
    }

    private static RegistrationProto.ChatDeleteResponse callMessageReport(CallProto.MessageReportRequest request, RegistrationApi.CallClient client) {
        return client.messageReport(request);
    }

    /**
     * Turns the numeric reason into an analytics label: 0 is Spam, 1 Offensive, 2 Sexual, and any
     * other value, including negatives, is Other.
     */
    private static String reasonLabel(int reason) {
        switch (reason) {
            case 0:
                return "Spam";
            case 1:
                return "Offensive";
            case 2:
                return "Sexual";
            default:
                return "Other";
        }
    }
}
