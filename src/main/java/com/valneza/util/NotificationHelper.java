/*
 * Turns stored Notification records into display text, icons and intents, and builds, decorates or
 * cancels system notifications. The numeric type of a record selects its text in
 * getNotificationTitle, its icon in getNotificationIconDrawable and its name in
 * getNotificationTypeName. For report, suspension, review, cash and payout types, the text comes
 * from helpers that parse the record's protobuf payload; a payload that fails to parse yields the
 * parse_failure string. applyLargeIcon blocks the calling thread while an image loads.
 * Cancellation and mark-as-read hand their work to background threads and return at once.
 */
package com.valneza.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.valneza.App;
import com.valneza.R;
import com.valneza.data.model.realm.Notification;
import com.valneza.protocol.api.payment.nano.PayoutProto;
import com.valneza.api.rpc.registration.nano.RegistrationProto;
import com.valneza.ui.main.notification.NotificationsActivity;
import com.valneza.ui.widget.AvatarDrawable;
import com.valneza.ui.widget.NotificationIcons;

import java.util.Date;

import io.realm.Realm;
import timber.log.Timber;

public class NotificationHelper {
    // Builds a base notification with the given channel and title
    public static NotificationCompat.Builder createNotificationBuilder(Context context, String channelId, int contentTextRes) {
        // Uses the application context so the builder holds no activity. The content intent wraps
        // an empty Intent with request code 0, immutable so that nobody can fill in a target;
        // callers wanting a target set their own, for example from getNotificationPendingIntent.
        // Lights blink 1000 ms on and 1000 ms off.
        return new NotificationCompat.Builder(context.getApplicationContext(), channelId)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setContentTitle(context.getString(contentTextRes))
                .setSmallIcon(R.drawable.ic_notification)
                .setContentIntent(PendingIntent.getActivity(context.getApplicationContext(), 0, new Intent(), PendingIntent.FLAG_IMMUTABLE))
                .setAutoCancel(true)
                .setColor(0xff795548)
                .setLights(0xffeeff41, 1000, 1000)
                .setCategory(NotificationCompat.CATEGORY_STATUS);
    }

    // Sets a round large icon loaded from the image path, or a letter avatar if loading fails
    public static void applyLargeIcon(final Context context, NotificationCompat.Builder builder, String imagePath, String userName, int userId) {
        // Stays null unless the image loads and is drawn; null selects the letter-avatar fallback
        // below.
        Bitmap bitmap = null;
        // The system's large-icon width in pixels is used for both the load size and the canvas,
        // so the loaded square fills the icon exactly.
        int largeIconSize = context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
        if (!TextUtils.isEmpty(imagePath)) {
            try {
                // get() waits for the load to finish or fail. skipMemoryCache keeps the result out
                // of Glide's memory cache, so recycling it below cannot touch a cached entry.
                Bitmap image = Glide.with(context)
                        .load(AvatarLoader.getPhotoUrl(context, imagePath))
                        .asBitmap()
                        .centerCrop()
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .listener(new RequestListener<String, Bitmap>() {
                            // Returning false leaves Glide's normal failure handling in place, so
                            // a load error still reaches get() as an exception and lands in the
                            // catch below.
                            @Override
                            public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                                Timber.e(e, "Failed to load image for notification model=%s", model);
                                return false;
                            }

                            // Returning false lets the bitmap be delivered to the waiting get() as
                            // usual; this listener only logs.
                            @Override
                            public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                Timber.d("onResourceReady model=%s isFromMemoryCache=%s isFirstResource=%s", model, isFromMemoryCache, isFirstResource);
                                return false;
                            }
                        })
                        .into(largeIconSize, largeIconSize)
                        .get();
                // ARGB_8888 has an alpha channel, so pixels outside the circle drawn below stay
                // transparent.
                bitmap = Bitmap.createBitmap(largeIconSize, largeIconSize, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);

                // CLAMP would stretch edge pixels past the image, but the image and canvas share
                // one size here, so it only shapes the fill.
                BitmapShader shader = new BitmapShader(image, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
                paint.setShader(shader);
                RectF rectF = new RectF(0, 0, largeIconSize, largeIconSize);
                // A corner radius of half the side turns the rounded rectangle into a circle: a
                // 128 px icon gets radius 64.
                float round = (float) largeIconSize / 2;
                canvas.drawRoundRect(rectF, round, round, paint);

                // The shader has already been drawn into the new bitmap, so the source image is no
                // longer read.
                image.recycle();
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure, whether from loading, waiting or drawing, discards a partly drawn
                // bitmap so that the avatar fallback is used instead.
                bitmap = null;
            }
        }
        // Also reached when imagePath is null or empty, because no load is attempted then.
        if (bitmap == null) {
            // The fallback avatar is drawn from the user's name and id at the same large-icon
            // size.
            AvatarDrawable drawable = new AvatarDrawable();
            drawable.setUserInfo(userName, userId, true);
            bitmap = drawable.createBitmap(largeIconSize);
            builder.setLargeIcon(bitmap);
        } else {
            builder.setLargeIcon(bitmap);
        }
    }

    //Info : cancel notification
    public static void cancelNotificationsInBackground(Context context, long userId) {
        // The call returns before any cancellation happens; the check and the cancel run on the
        // shared AsyncTask pool.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> cancelMatchingNotifications(context, userId));
    }

    //Info : cancel notification
    private static void cancelMatchingNotifications(Context context, long userId) {
        // The message and call notifications use fixed ids 1 and 2. Each is cancelled only when
        // the user id App stored for it matches, so one user's notification survives a cancel for
        // another user.
        if (App.get(context).getMessageNotificationUserId() == userId) {
            NotificationManagerCompat.from(context).cancel(1);
        }
        if (App.get(context).getCallNotificationUserId() == userId) {
            NotificationManagerCompat.from(context).cancel(2);
        }
    }

    //Info : builds the notification text for its type
    public static String getNotificationTitle(Context context, Notification notification) {
        // The same type codes appear in getNotificationIconDrawable and getNotificationTypeName. A
        // new type therefore needs entries there as well to get its own icon and name instead of
        // the default ones.
        switch (notification.getType()) {
            // 4xx Rankings
            case 400:
                return context.getString(R.string.ranking_user_trending, notification.getSenderName());
            case 401:
                return context.getString(R.string.ranking_user_daily, notification.getSenderName());

            // 500 Friends
            case 500:
                return context.getString(R.string.friend_request, notification.getSenderName());
            case 501:
                return context.getString(R.string.friend_accepted, notification.getSenderName());

            // 700 Private Call
            case 700:
                // The text for type 700 depends on parsing the ReviewInfo payload.
                return getReviewMessage(context, notification);
            case 701:
                return context.getString(R.string.review_call_request, notification.getSenderName());

            // 8xx, 85x Reports & Suspensions
            case 800:
            case 801:
            case 802:
            case 803:
                // All four report types share one builder; the type only changes the subject
                // inside it.
                return getReportResultMessage(context, notification);
            case 850:
            case 851:
            case 852:
            case 853:
                return getSuspensionResultMessage(context, notification);

            // 9xx Notices
            case 900:
                return context.getString(R.string.notice_alert, notification.getMessage());
            case 901:
                return context.getString(R.string.notice_admin_msg, notification.getMessage());
            case 902:
                return context.getString(R.string.new_update_available);

            // 10xx Payments
            case 1000:
                // The message field carries the count as a string, which ConvertUtils formats for
                // display.
                return context.getString(R.string.hearts_purchased, ConvertUtils.formatNumber(notification.getMessage()));
            case 1001: {
                String content;
                // A non-empty payload is decoded as text with the platform default charset and
                // appended in parentheses, for example "… (bonus)".
                if (notification.getPayload() == null || notification.getPayload().length == 0) {
                    content = context.getString(R.string.hearts_earned, ConvertUtils.formatNumber(notification.getMessage()));
                } else {
                    content = context.getString(R.string.hearts_earned, ConvertUtils.formatNumber(notification.getMessage()));
                    content += " (" + new String(notification.getPayload()) + ")";
                }
                return content;
            }
            case 1002:
                return getCashEarnedText(context, notification);
            case 1003:
                return context.getString(R.string.message_purchased, ConvertUtils.formatNumber(notification.getMessage()));
            case 1004:
                return context.getString(R.string.message_earned, ConvertUtils.formatNumber(notification.getMessage()));
            case 1006:
                // Type 1005 has no case here, so it falls to the not_supported default.
                return getPayoutMessage(context, notification);
            default:
                return context.getString(R.string.not_supported);
        }
    }

    //Info : returns the icon for the notification type
    public static Drawable getNotificationIcon(Context context, Notification notification) {
        // Uses a fixed text size of 14 for the icon.
        return getNotificationIconDrawable(context, notification, 14);
    }
    
    //Info : returns the icon for the notification type
    public static Drawable getNotificationIconDrawable(Context context, Notification notification, int textSize) {
        // The order of the cases does not matter; 1002 maps to the cash icon even though it is
        // listed after 1003 and 1004.
        switch (notification.getType()) {
            // 4xx Rankings
            case 400:
                return NotificationIcons.trendingRankingIcon(context, textSize);
            case 401:
                return NotificationIcons.dailyRankingIcon(context, textSize);

            // 500 Friends
            case 500:
            case 501:
                return NotificationIcons.friendIcon(context, textSize);

            // 700 Private Call
            case 700:
            case 701:
                return NotificationIcons.reviewIcon(context, textSize);

            // 8xx, 85x Reports & Suspensions
            case 800:
            case 801:
            case 802:
            case 803:
            case 850:
            case 851:
            case 852:
            case 853:
                return NotificationIcons.reportIcon(context, textSize);

            // 9xx Notices
            case 900:
            case 901:
            case 902:
                return NotificationIcons.noticeIcon(context, textSize);

            // 10xx Payments
            case 1000:
            case 1001:
                return NotificationIcons.heartIcon(context, textSize);
            case 1003:
            case 1004:
                return NotificationIcons.messageIcon(context, textSize);
            case 1002:
                return NotificationIcons.cashIcon(context, textSize);
            case 1006:
                return NotificationIcons.payoutIcon(context, textSize);
            default:
                return NotificationIcons.defaultIcon(context, textSize);
        }
    }

    /**
     * Reason codes 0, 1 and 2 map to fixed texts. Any other code, or a message that is not a
     * number, shows the raw message instead.
     */
    public static String getReportReason(Context context, Notification notification) {
        String reason;
        int code = ConvertUtils.toInteger(notification.getMessage(), -1);
        switch (code) {
            case 0:
                reason = context.getString(R.string.report_reason_spam);
                break;
            case 1:
                reason = context.getString(R.string.report_reason_hateful);
                break;
            case 2:
                reason = context.getString(R.string.report_reason_sexual);
                break;
            default:
                reason = notification.getMessage();
                break;
        }
        return reason;
    }

    /**
     * Type 800 and any unrecognised type both use the user-report subject; for example, type 999
     * gives the same text as 800. The activity name fills the string's placeholder.
     */
    public static String getReportSubject(Context context, int type, String activityName) {
        int textResId;
        switch (type) {
            case 800:
            default:
                textResId = R.string.report_user_subject;
                break;
            case 801:
                textResId = R.string.report_chat_subject;
                break;
            case 802:
                textResId = R.string.report_random_call_subject;
                break;
            case 803:
                textResId = R.string.report_review_subject;
                break;
        }
        return context.getString(textResId, activityName);
    }

    /**
     * Types 850 and unknown types give the profile text. Only 852 uses activityName, and it reuses
     * the random-call subject string from getReportSubject.
     */
    public static String getReportDescription(Context context, int type, String activityName) {
        switch (type) {
            case 850:
            default:
                return context.getString(R.string.report_your_profile);
            case 851:
                return context.getString(R.string.report_your_chat_log);
            case 852:
                return context.getString(R.string.report_random_call_subject, activityName);
            case 853:
                return context.getString(R.string.report_your_review);
        }
    }

    //Info : Report reason message
    public static String getReportResultMessage(Context context, Notification notification) {
        try {
            RegistrationProto.ReportStatus status = RegistrationProto.ReportStatus.parseFrom(notification.getPayload());
            // A code of -1 is tested before the timestamp, so it always gives the thank-you text,
            // whatever the timestamp holds.
            boolean confirmed = status.code == -1;
            String reason = getReportReason(context, notification);
            String data = notification.getSenderName();
            // For type 802, the sender name passes through NameUtils.maskName before it fills
            // the subject.
            if (notification.getType() == 802) {
                data = NameUtils.maskName(data);
            }
            String subject = getReportSubject(context, notification.getType(), data);
            String strMessage;
            if (confirmed) {
                strMessage = context.getString(R.string.report_result_thank_you, subject, reason);
            } else if (status.timestamp == 0) {
                strMessage = context.getString(R.string.report_result_none, subject, reason);
            } else {
                int textResId;
                // Only codes 16, 64 and 128 have specific suspension texts; any other code gets
                // the unknown-suspension text.
                switch (status.code) {
                    case 16:
                        textResId = R.string.report_result_account_suspended;
                        break;
                    case 64:
                        textResId = R.string.report_result_random_video_suspended;
                        break;
                    case 128:
                        textResId = R.string.report_result_messaging_suspended;
                        break;
                    default:
                        textResId = R.string.report_result_unknown_suspended;
                        break;
                }
                // The timestamp is used as epoch milliseconds and formatted with the user's
                // date-only format, unlike getSuspensionResultMessage, which formats date and
                // time.
                String suspendedAt = android.text.format.DateFormat.getDateFormat(context).format(new Date(status.timestamp));
                String suspension = context.getString(textResId, suspendedAt);
                // The banned text combines three parts: the subject, the reason and the dated
                // suspension sentence.
                strMessage = context.getString(R.string.report_result_banned, subject, reason, suspension);
            }
            return strMessage;
        } catch (InvalidProtocolBufferNanoException e) {
            return context.getString(R.string.parse_failure);
        }
    }

    //Info : suspension message
    private static String getSuspensionMessage(Context context, String dateTime, int code) {
        String resultMessage;
        // Its only caller handles code 16 before reaching here, so only 128, 64 or other codes
        // arrive.
        if (code == 128) {
            resultMessage = context.getString(R.string.messaging_suspended, dateTime);
        } else if (code == 64) {
            resultMessage = context.getString(R.string.random_video_chat_suspended, dateTime);
        } else {
            resultMessage = context.getString(R.string.partial_suspension_unknown, dateTime);
        }
        return resultMessage;
    }

    //Info : Suspension message and Report reason
    public static String getSuspensionResultMessage(Context context, Notification notification) {
        try {
            RegistrationProto.ReportStatus status = RegistrationProto.ReportStatus.parseFrom(notification.getPayload());
            String reason = getReportReason(context, notification);
            String data = notification.getSenderName();
            // Type 852 masks the sender name, as 802 does in getReportResultMessage.
            if (notification.getType() == 852) {
                data = NameUtils.maskName(data);
            }
            String description = getReportDescription(context, notification.getType(), data);
            // Uses the default locale's date-and-time format, so the time of day appears as well.
            java.text.DateFormat dateFormat = java.text.DateFormat.getDateTimeInstance();
            String suspendedAt = dateFormat.format(new Date(status.timestamp));
            String strMessage;
            // Code 16 gives the whole-account suspension text; every other code gets a
            // partial-suspension sentence built by getSuspensionMessage.
            if (status.code == 16) {
                strMessage = context.getString(R.string.account_suspension, suspendedAt, description, reason);
            } else {
                String suspension = getSuspensionMessage(context, suspendedAt, status.code);
                strMessage = context.getString(R.string.partial_suspension, suspension, description, reason);
            }
            return strMessage;
        } catch (InvalidProtocolBufferNanoException e) {
            return context.getString(R.string.parse_failure);
        }
    }

    //Info : title for notice types, app name otherwise
    public static String getNotificationTitleForType(Context context, int type) {
        // Only the two notice types get their own titles; 902 and every other type fall back to
        // the app name.
        switch (type) {
            case 900:
                return context.getString(R.string.notice_alert_title);
            case 901:
                return context.getString(R.string.notice_admin_msg_title);
            default:
                return context.getString(R.string.app_name);
        }
    }

    //Info : Marks the notification as read, async
    public static void markNotificationReadAsync(Intent intent) {
        // Each call starts a new thread and returns at once, so callers get no signal when the
        // update is done.
        new Thread(() -> handleNotificationIntent(intent)).start();
    }

    //Info : Marks the notification as read
    private static void handleNotificationIntent(Intent intent) {
        // An intent without the "notification.id" extra is ignored and no transaction is started.
        String notificationId = intent.getStringExtra("notification.id");
        if (notificationId != null) {
            RealmTransactions.execute(realm -> markNotificationRead(notificationId, realm));
        }
    }

    //Info : Marks the notification as read
    private static void markNotificationRead(String notificationId, Realm realm) {
        // State 2 counts as read. Excluding it means an id that is already read finds nothing, and
        // findFirst returns null, so no write happens.
        Notification notification = realm.where(Notification.class)
                .equalTo("id", notificationId)
                .notEqualTo("state", 2)
                .findFirst();
        if (notification != null) {
            notification.setState(2);
        }
    }

    //Info : get NotificationPendingIntent
    public static PendingIntent getNotificationPendingIntent(Context context, Notification notification) {
        // The intent carries this notification's id. Because of the shared request code used
        // below, it replaces the extras of any earlier pending intent.
        Intent intent = NotificationsActivity.createIntent(context, notification.getId());
        // Every call uses request code 1001, and PendingIntent matching ignores extras. Intents
        // that differ only in extras therefore resolve to the same PendingIntent, which
        // FLAG_UPDATE_CURRENT gives this notice's id and FLAG_ONE_SHOT lets be sent once.
        return PendingIntent.getActivity(context, 1001, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    //Info : get Cash earn text
    public static String getCashEarnedText(Context context, Notification notification) {
        try {
            String textEarned;
            // Method 0 credits a call and method 1 a gift, both naming the sender; any other
            // method gets the unknown text without a name.
            RegistrationProto.CashEarnedInfo cashEarnedInfo = RegistrationProto.CashEarnedInfo.parseFrom(notification.getPayload());
            switch (cashEarnedInfo.method) {
                case 0:
                    // The shown amount is two thirds of the stored one, multiplied before
                    // dividing; for an integer amount of 100 this gives 200 / 3 = 66, truncated.
                    textEarned = context.getString(R.string.cash_earned,
                            cashEarnedInfo.amount * 2 / 3,
                            context.getString(R.string.cash_earn_method_call, notification.getSenderName()));
                    break;
                case 1:
                    textEarned = context.getString(R.string.cash_earned,
                            cashEarnedInfo.amount * 2 / 3,
                            context.getString(R.string.cash_earn_method_gift, notification.getSenderName()));
                    break;
                default:
                    textEarned = context.getString(R.string.cash_earned,
                            cashEarnedInfo.amount * 2 / 3,
                            context.getString(R.string.cash_earn_method_unknown));
                    break;
            }
            return textEarned;
        } catch (InvalidProtocolBufferNanoException e) {
            return context.getString(R.string.parse_failure);
        }
    }

    //Info : get Payout message
    public static String getPayoutMessage(Context context, Notification notification) {
        try {
            String message;
            PayoutProto.Payout payout = PayoutProto.Payout.parseFrom(notification.getPayload());
            // Status 0 is a pending request, 1 is done, and any other value is shown as an error.
            // The message field fills the placeholder in each case.
            switch (payout.status) {
                case 0:
                    message = context.getString(R.string.payout_request, notification.getMessage());
                    break;
                case 1:
                    message = context.getString(R.string.payout_done, notification.getMessage());
                    break;
                default:
                    message = context.getString(R.string.payout_error, notification.getMessage());
                    break;
            }
            return message;
        } catch (InvalidProtocolBufferNanoException e) {
            return context.getString(R.string.parse_failure);
        }
    }

    //Info : get Review message
    public static String getReviewMessage(Context context, Notification notification) {
        try {
            RegistrationProto.ReviewInfo reviewInfo = RegistrationProto.ReviewInfo.parseFrom(notification.getPayload());
            // A sender id of zero or below shows the anonymous-user text instead of the stored
            // name.
            String senderName = notification.getSenderId() > 0 ? notification.getSenderName() : context.getString(R.string.anonymous_user);
            // A null or empty message is replaced by "", so the formatted text never shows "null"
            // for the comment.
            String message = context.getString(R.string.review_new,
                    senderName,
                    reviewInfo.count,
                    TextUtils.isEmpty(notification.getMessage()) ? "" : notification.getMessage());
            return message;
        } catch (InvalidProtocolBufferNanoException e) {
            return context.getString(R.string.parse_failure);
        }
    }

    //Info : channel id for the given name
    public static String getChannelId(String channelName) {
        // The name is prefixed with "cr-", so "message" becomes "cr-message".
        return "cr-" + channelName;
    }

    //Info : get Notification Type
    public static String getNotificationTypeName(int type) {
        // The 8xx report codes collapse to REPORT and the 85x codes to SUSPEND. Type 1005 and any
        // unlisted type give UNKNOWN.
        switch (type) {
            case 901:
                return "NOTICE_ADMIN_MESSAGE";
            case 900:
                return "NOTICE_ALERT";
            case 902:
                return "NOTICE_NEW_VERSION";

            case 400:
                return "RANKING_USER_TRENDING";
            case 401:
                return "RANKING_USER_DAILY";

            case 500:
                return "FRIEND_REQUEST";
            case 501:
                return "FRIEND_ACCEPTED";

            case 700:
                return "PRIVATE_CALL_REVIEW_NEW";
            case 701:
                return "PRIVATE_CALL_REVIEW_REQUEST";

            case 800:
            case 801:
            case 802:
            case 803:
                return "REPORT";
            case 850:
            case 851:
            case 852:
            case 853:
                return "SUSPEND";

            case 1000:
                return "HEART_PURCHASE";
            case 1001:
                return "HEART_EARN";
            case 1002:
                return "CASH_EARN";
            case 1003:
                return "MESSAGE_PURCHASE";
            case 1004:
                return "MESSAGE_EARN";
            case 1006:
                return "PAYOUT";

            default:
                return "UNKNOWN";
        }
    }
}
