// Stand-in for the app's server (test scope): one account of the in-memory backend.
package com.valneza.backend.server;

import com.valneza.backend.proto.ranking.messages.RankingData.CallInfo;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * One account: its profile, its balances and what the server keeps about it. The status code is
 * read by the app as UserUtils does: presence in the low byte, flags above it.
 */
final class Account {

    static final int ONLINE = 1;
    static final int FLAG_CHAT_RESTRICTED = 0x200;
    static final int FLAG_BLOCKED = 0x400;

    /** A review the account received for a call. */
    static final class Review {
        final long reviewerId;
        final boolean anonymous;
        final int rate;
        final int seconds;
        final long createdAt;

        Review(long reviewerId, boolean anonymous, int rate, int seconds, long createdAt) {
            this.reviewerId = reviewerId;
            this.anonymous = anonymous;
            this.rate = rate;
            this.seconds = seconds;
            this.createdAt = createdAt;
        }
    }

    final long id;
    /** The sign-in key the account was made with; signing up with it again signs in. */
    final String key;
    final long created;

    String deviceId = "";
    String pushToken = "";
    /** The one valid session token; a new sign-in replaces it. */
    String token;

    String name;
    int gender;
    String birthDate;
    String countryCode = "";
    int color;
    String photoPath = "";
    String statusMessage = "";
    String language = "";
    String email = "";
    String phone = "";
    double latitude;
    double longitude;
    String address = "";
    int callRate;
    /** Hearts a stranger needs to start a chat; above 0 the status carries FLAG_CHAT_RESTRICTED. */
    int requiredHearts;

    /** Heart balance (CallInfo.point). */
    int hearts;
    /** Hearts earned in calls and not paid out (CallInfo.cash). */
    int cash;
    /** All hearts ever earned in calls; gives the level. */
    int earned;
    /** Message credits, the app's counter item 1. */
    int credits;
    long creditsTime;
    /** The account's own counter (adjustCount / getCount) and when it last changed. */
    int count;
    long countTime;

    /** Set at sign-up and by a sign-in from another device; the app clears its cache when it changes. */
    long lastLoginTime;
    long lastSeen;
    int openPipes;
    boolean blocked;
    LocalDate lastAttendance;

    final Set<Long> reporters = new HashSet<>();
    final Set<Long> records = new HashSet<>();
    final Set<String> pairs = new HashSet<>();
    final List<String> receipts = new ArrayList<>();
    final List<Review> reviews = new ArrayList<>();

    Account(long id, String key, long created) {
        this.id = id;
        this.key = key;
        this.created = created;
    }

    int status() {
        return (openPipes > 0 ? ONLINE : 0)
                | (requiredHearts > 0 ? FLAG_CHAT_RESTRICTED : 0)
                | (blocked ? FLAG_BLOCKED : 0);
    }

    int level() {
        return 1 + Math.min(9, earned / 500);
    }

    float reviewScore() {
        if (reviews.isEmpty()) {
            return 0f;
        }
        int sum = 0;
        for (Review review : reviews) {
            sum += review.rate;
        }
        return (float) sum / reviews.size();
    }

    /** What anybody may see: no balances, contact data or location. */
    CallInfo publicInfo() {
        CallInfo info = new CallInfo();
        info.id = id;
        info.name = name;
        info.gender = gender;
        info.birthDate = birthDate;
        info.countryCode = countryCode;
        info.color = color;
        info.photoPath = photoPath;
        info.status = status();
        info.level = level();
        info.callRate = callRate;
        info.statusMessage = statusMessage;
        info.reviewCount = reviews.size();
        info.reviewScore = reviewScore();
        info.requiredHearts = requiredHearts;
        info.lastSeen = lastSeen;
        return info;
    }

    /** The account as its owner gets it. */
    CallInfo fullInfo() {
        CallInfo info = publicInfo();
        info.language = language;
        info.email = email;
        info.phone = phone;
        info.latitude = latitude;
        info.longitude = longitude;
        info.address = address;
        info.point = hearts;
        info.cash = cash;
        info.lastLoginTime = lastLoginTime;
        return info;
    }
}
