package com.valneza.data.model.type;

import android.content.Context;
import android.text.format.DateUtils;

import com.valneza.R;

/**
 * Reads a user's status code. The low byte is the presence (OFFLINE, ONLINE, AWAY); the bits above
 * it are flags the server sets on the profile.
 */
public final class UserUtils {

    public static final int OFFLINE = 0;
    public static final int ONLINE = 1;
    /** Away or in another call. */
    public static final int AWAY = 2;

    /** The profile photo is hidden (not approved or withdrawn). */
    public static final int FLAG_PHOTO_HIDDEN = 0x100;
    /** A chat may only be started with at least the user's required hearts. */
    public static final int FLAG_CHAT_RESTRICTED = 0x200;
    /** The account is blocked. */
    public static final int FLAG_BLOCKED = 0x400;

    private UserUtils() {
    }

    public static int getPresence(int status) {
        return status & 0xff;
    }

    /** Whether the profile photo may be shown, i.e. it is not hidden and the account not blocked. */
    public static boolean isPhotoVisible(int status) {
        return (status & (FLAG_PHOTO_HIDDEN | FLAG_BLOCKED)) == 0;
    }

    public static boolean isChatRestricted(int status) {
        return (status & FLAG_CHAT_RESTRICTED) != 0;
    }

    public static boolean isBlocked(int status) {
        return (status & FLAG_BLOCKED) != 0;
    }

    public static boolean isAway(int status) {
        return getPresence(status) == AWAY;
    }

    /**
     * "Online", "Away", or when the user was last seen, e.g. "Last seen 5 minutes ago".
     */
    public static CharSequence getStatusText(Context context, int status, long lastSeenMillis) {
        switch (getPresence(status)) {
            case ONLINE:
                return context.getString(R.string.status_online);
            case AWAY:
                return context.getString(R.string.status_away);
            default:
                if (lastSeenMillis <= 0) {
                    return context.getString(R.string.status_offline);
                }
                return context.getString(R.string.status_last_seen,
                        DateUtils.getRelativeTimeSpanString(lastSeenMillis, System.currentTimeMillis(),
                                DateUtils.MINUTE_IN_MILLIS));
        }
    }
}
