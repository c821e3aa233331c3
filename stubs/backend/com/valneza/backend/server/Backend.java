// Stand-in for the app's server (test scope): the in-memory state and the work behind every call.
package com.valneza.backend.server;

import com.google.protobuf.nano.MessageNano;
import com.valneza.api.grpc.chat.model.ChatProto.ChatReportRequest;
import com.valneza.api.grpc.message.proto.MessageProto.IncomingMessage;
import com.valneza.api.grpc.message.proto.MessageProto.OutgoingMessage;
import com.valneza.api.grpc.message.proto.MessageProto.PipeEvent;
import com.valneza.api.grpc.message.proto.MessageProto.SendResult;
import com.valneza.api.rpc.local.nano.LocalProto.LocalRecord;
import com.valneza.api.rpc.registration.nano.RegistrationProto.AckRequest;
import com.valneza.api.rpc.registration.nano.RegistrationProto.ChatDeleteRequest;
import com.valneza.api.rpc.registration.nano.RegistrationProto.ChatDeleteResponse;
import com.valneza.api.rpc.registration.nano.RegistrationProto.IdResponse;
import com.valneza.api.rpc.registration.nano.RegistrationProto.PurchaseRequest;
import com.valneza.api.rpc.registration.nano.RegistrationProto.RandomCallReportResponse;
import com.valneza.api.rpc.registration.nano.RegistrationProto.UploadResponse;
import com.valneza.api.rpc.user.nano.UserProto.CountResponse;
import com.valneza.api.rpc.user.nano.UserProto.ExecutePayload;
import com.valneza.api.rpc.user.nano.UserProto.ExecuteResult;
import com.valneza.api.rpc.user.nano.UserProto.PointsResponse;
import com.valneza.api.rpc.user.nano.UserProto.TextResponse;
import com.valneza.api.rpc.user.nano.UserProto.UserListQuery;
import com.valneza.api.rpc.user.nano.UserProto.UserListResponse;
import com.valneza.backend.proto.catalog.messages.Catalog.Item;
import com.valneza.backend.proto.catalog.messages.Catalog.ItemList;
import com.valneza.backend.proto.catalog.messages.Catalog.ProfileResponse;
import com.valneza.backend.proto.catalog.messages.Catalog.PurchaseDetails;
import com.valneza.backend.proto.catalog.messages.Catalog.PurchaseReceipt;
import com.valneza.backend.proto.catalog.messages.Catalog.RankingSearch;
import com.valneza.backend.proto.catalog.messages.Catalog.RecordRequest;
import com.valneza.backend.proto.catalog.messages.Catalog.RecordResponse;
import com.valneza.backend.proto.ranking.messages.RankingData.AvatarResponse;
import com.valneza.backend.proto.ranking.messages.RankingData.CallInfo;
import com.valneza.backend.proto.ranking.messages.RankingData.ModeItem;
import com.valneza.backend.proto.ranking.messages.RankingData.ModeList;
import com.valneza.backend.proto.ranking.messages.RankingData.NamedRequest;
import com.valneza.backend.proto.ranking.messages.RankingData.PairRequest;
import com.valneza.backend.proto.ranking.messages.RankingData.PairResult;
import com.valneza.backend.proto.ranking.messages.RankingData.PhotoEntry;
import com.valneza.backend.proto.ranking.messages.RankingData.ProfilePhoto;
import com.valneza.backend.proto.ranking.messages.RankingData.RankingEntry;
import com.valneza.backend.proto.ranking.messages.RankingData.RankingInfo;
import com.valneza.backend.proto.ranking.messages.RankingData.RankingRequest;
import com.valneza.backend.proto.ranking.messages.RankingData.RankingUser;
import com.valneza.backend.proto.ranking.messages.RankingData.SignUpRequest;
import com.valneza.backend.proto.ranking.messages.RankingData.SignUpResult;
import com.valneza.backend.proto.ranking.messages.RankingData.UploadRequest;
import com.valneza.backend.proto.ranking.messages.RankingData.UploadResult;
import com.valneza.backend.proto.ranking.messages.RankingData.UserReportRequest;
import com.valneza.backend.proto.ranking.messages.RankingData.UserSettings;
import com.valneza.backend.proto.ranking.messages.RankingData.UserStats;
import com.valneza.backend.proto.source.messages.SourceProto.IdRecord;
import com.valneza.backend.proto.source.messages.SourceProto.SourceKey;
import com.valneza.backend.proto.source.messages.SourceProto.SourceQuery;
import com.valneza.backend.proto.source.messages.SourceProto.SourceResult;
import com.valneza.proto.api.call.model.CallProto.CallCallbacks;
import com.valneza.proto.api.call.model.CallProto.CallParameters;
import com.valneza.proto.api.call.model.CallProto.MessageReportRequest;
import com.valneza.proto.api.call.model.CallProto.OutgoingCallRequest;
import com.valneza.proto.api.call.model.CallProto.RandomCallReportRequest;
import com.valneza.proto.api.call.model.CallProto.Review;
import com.valneza.proto.api.call.model.CallProto.ReviewList;
import com.valneza.proto.api.call.model.CallProto.ReviewRequest;
import com.valneza.proto.api.call.model.CallProto.RoomParameters;
import com.valneza.proto.api.call.model.CallProto.Signal;
import com.valneza.remote.api.rtc.model.RtcProto.IceServer;
import com.valneza.remote.api.user.model.UserProto.Friend;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.stub.ServerCallStreamObserver;
import io.grpc.stub.StreamObserver;

/**
 * Everything the server knows, in memory, and one method per call. The caller (BackendServer)
 * holds this object's lock around each method, so the methods themselves need no locking; pipe
 * cancellations and uploads take the same lock. Failures are thrown as the gRPC status codes the
 * app maps (see each method).
 */
final class Backend {

    /** Message credits a new account starts with. */
    static final int WELCOME_CREDITS = 3;
    /** Hearts a minute a new account asks for its calls. */
    static final int DEFAULT_RATE = 5;
    /** A key from signUp that has no account yet may finish its sign-up this long. */
    static final long SIGN_UP_KEY_TTL_MS = 30 * 60 * 1000L;
    static final long UPLOAD_TICKET_TTL_MS = 15 * 60 * 1000L;
    static final int PAGE = 20;
    static final int LIST_LIMIT = 100;
    static final int REPORTS_TO_SUSPEND = 3;

    /** Message packs bought with hearts: key -> {messages, hearts}, as the app's store offers them. */
    private static final Map<String, int[]> PACKS = new HashMap<>();
    /** Heart packs sold through billing: product id -> hearts including the bonus. */
    private static final Map<String, Integer> HEART_PACKS = new HashMap<>();
    private static final String[] RESERVED_NAMES = {"admin", "staff", "official", "support", "system", "moderator"};
    private static final int[] PALETTE = {0xFFF44336, 0xFFE91E63, 0xFF9C27B0, 0xFF3F51B5, 0xFF2196F3,
            0xFF009688, 0xFF4CAF50, 0xFFFF9800};
    /** Country codes by continent code (the users filter): Asia, Europe, N. and S. America, Africa, Oceania. */
    private static final String[] CONTINENTS = {
            "KR JP CN TW HK MO SG TH VN PH MY ID IN PK BD LK NP MN KH LA MM AE SA QA KW IL JO LB TR IR IQ KZ UZ",
            "GB IE FR DE NL BE LU CH AT IT ES PT DK NO SE FI IS PL CZ SK HU RO BG GR HR SI RS UA BY RU LT LV EE",
            "US CA MX GT CU DO HN NI SV CR PA JM HT PR",
            "BR AR CL CO PE VE EC BO PY UY",
            "EG ZA NG KE MA DZ TN GH ET TZ UG SN CI CM",
            "AU NZ FJ PG"};

    static {
        PACKS.put("m.4", new int[]{1, 4});
        PACKS.put("m.50", new int[]{10, 50});
        PACKS.put("m.300", new int[]{50, 300});
        PACKS.put("m.1000", new int[]{100, 1000});
        HEART_PACKS.put("h.50", 50);
        HEART_PACKS.put("h.100", 104);
        HEART_PACKS.put("h.200", 210);
        HEART_PACKS.put("h.500", 540);
        HEART_PACKS.put("h.1000", 1100);
        HEART_PACKS.put("h.2000", 2250);
    }

    /** A conversation between two accounts; its id is the app's chat id. */
    static final class Chat {
        final long id;
        final long a;
        final long b;
        final Set<Long> hiddenFor = new HashSet<>();
        final Set<Long> reportedBy = new HashSet<>();

        Chat(long id, long a, long b) {
            this.id = id;
            this.a = a;
            this.b = b;
        }

        boolean has(long user) {
            return a == user || b == user;
        }

        long peer(long user) {
            return a == user ? b : a;
        }
    }

    /** A chat message; kept until the recipient acks it on its pipe or it goes out as FCM data. */
    static final class Msg {
        final long id;
        final Chat chat;
        final long senderId;
        final long recipientId;
        final int type;
        final String content;
        final String uuid;
        final long created;
        boolean acked;
        /** The extra sent with it when it is not the sender's profile (a gift's cash earned, as text). */
        byte[] extra;

        Msg(long id, Chat chat, long senderId, long recipientId, int type, String content, String uuid, long created) {
            this.id = id;
            this.chat = chat;
            this.senderId = senderId;
            this.recipientId = recipientId;
            this.type = type;
            this.content = content;
            this.uuid = uuid;
            this.created = created;
        }
    }

    /**
     * A placed call. outcome 0 while it stands (and after it connected), -5 rejected by the callee,
     * -2 cancelled by the caller. Its room: each side's stream (0 caller, 1 callee) and the
     * signals waiting for a side that has not joined yet.
     */
    static final class Call {
        final String id;
        final Chat chat;
        final long callerId;
        final long calleeId;
        final boolean collect;
        final int rate;
        final long created;
        long ended;
        int outcome;
        boolean reviewed;
        long[] earning;
        final Set<Long> reportedBy = new HashSet<>();
        /** The callee's pipe got the ring (with the caller's offer). */
        boolean rung;
        /** When the media connected (the call was answered); 0 before. */
        long connected;
        ScheduledFuture<?> billing;
        @SuppressWarnings("unchecked")
        final ServerCallStreamObserver<Signal>[] sides = new ServerCallStreamObserver[2];
        final List<List<Signal>> waiting = Arrays.asList(new ArrayList<>(), new ArrayList<>());

        Call(String id, Chat chat, long callerId, long calleeId, boolean collect, int rate, long created) {
            this.id = id;
            this.chat = chat;
            this.callerId = callerId;
            this.calleeId = calleeId;
            this.collect = collect;
            this.rate = rate;
            this.created = created;
        }
    }

    private static final class Ticket {
        final long accountId;
        final boolean capture;
        final long expires;

        Ticket(long accountId, boolean capture, long expires) {
            this.accountId = accountId;
            this.capture = capture;
            this.expires = expires;
        }
    }

    private final SecureRandom random = new SecureRandom();
    /** Where FileServer takes uploads: "https://host:port/upload/". */
    String uploadBase;

    private final Map<Long, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Account> byKey = new HashMap<>();
    private final Map<String, Account> byToken = new HashMap<>();
    /** Keys that signUp saw without an account: key -> {expiry, device id}. */
    private final Map<String, Object[]> pendingKeys = new HashMap<>();
    private final Map<Long, Chat> chats = new LinkedHashMap<>();
    private final Map<String, Chat> chatsByPair = new HashMap<>();
    private final Map<Long, Msg> messages = new LinkedHashMap<>();
    private final Map<String, Call> calls = new HashMap<>();
    /** Hearts earned in calls: {userId, hearts, time}; the rankings add them up. */
    private final List<long[]> earnings = new ArrayList<>();
    private final Map<Long, List<ServerCallStreamObserver<PipeEvent>>> pipes = new HashMap<>();
    private final Map<String, Ticket> tickets = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Set<String> orders = new HashSet<>();
    final List<String> reports = new ArrayList<>();
    final List<String> texts = new ArrayList<>();
    /** FCM data messages for users with a push token whose pipe was closed: user id -> data maps. */
    private final Map<Long, List<Map<String, String>>> fcm = new HashMap<>();

    private long nextAccountId = 1000;
    private long nextChatId = 100;
    private long nextMessageId = 1;
    private long nextCallId = 1;
    private long nextRecordId = 1;
    private long nextFileId = 1;
    private long lastReviewTime;

    // ---- helpers ------------------------------------------------------------------------------

    static StatusRuntimeException fail(Status status, String description) {
        return status.withDescription(description).asRuntimeException();
    }

    /** OUT_OF_RANGE with the refused text in Base64, which the app decodes into its message. */
    static StatusRuntimeException refused(String text) {
        return fail(Status.OUT_OF_RANGE, Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static long now() {
        return System.currentTimeMillis();
    }

    private String newToken() {
        byte[] bytes = new byte[18];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private Account account(long id) {
        Account account = accounts.get(id);
        if (account == null) {
            throw fail(Status.NOT_FOUND, "no user " + id);
        }
        return account;
    }

    private Account peer(Account me, long id) {
        if (id == me.id) {
            throw fail(Status.INVALID_ARGUMENT, "that is you");
        }
        return account(id);
    }

    private Chat chatOf(Account me, long chatId) {
        Chat chat = chats.get(chatId);
        if (chat == null || !chat.has(me.id)) {
            throw fail(Status.NOT_FOUND, "no chat " + chatId);
        }
        return chat;
    }

    private Chat chatBetween(long a, long b) {
        String pair = Math.min(a, b) + "-" + Math.max(a, b);
        Chat chat = chatsByPair.get(pair);
        if (chat == null) {
            chat = new Chat(nextChatId++, a, b);
            chats.put(chat.id, chat);
            chatsByPair.put(pair, chat);
        }
        return chat;
    }

    private Call callOf(Account me, String callId) {
        Call call = calls.get(callId);
        if (call == null || (call.callerId != me.id && call.calleeId != me.id)) {
            throw fail(Status.NOT_FOUND, "no call " + callId);
        }
        return call;
    }

    private PhotoEntry creditsEntry(Account me) {
        PhotoEntry entry = new PhotoEntry();
        entry.item = 1;
        entry.count = me.credits;
        entry.timestamp = me.creditsTime;
        return entry;
    }

    private void addCredits(Account me, int n) {
        me.credits += n;
        me.creditsTime = now();
    }

    /** A session for the account: a new token (the old one stops working) and its data. */
    private SignUpResult session(Account account) {
        if (account.token != null) {
            byToken.remove(account.token);
        }
        account.token = newToken();
        byToken.put(account.token, account);
        account.lastSeen = now();

        SignUpResult result = new SignUpResult();
        result.user = account.fullInfo();
        result.settings = new UserSettings();
        result.stats = new UserStats();
        result.photos = new PhotoEntry[]{creditsEntry(account)};
        result.accessToken = account.token;
        List<Friend> friends = new ArrayList<>();
        for (Chat chat : chats.values()) {
            if (chat.has(account.id)) {
                Friend friend = new Friend();
                friend.id = chat.peer(account.id);
                friends.add(friend);
            }
        }
        result.friends = friends.toArray(new Friend[0]);
        result.photo = new ProfilePhoto();
        return result;
    }

    /** The signed-in account of a session token, or null. Each call marks it as seen. */
    Account signedIn(String token) {
        Account account = token == null ? null : byToken.get(token);
        if (account != null) {
            account.lastSeen = now();
        }
        return account;
    }

    private String uploadUrl(Account me, boolean capture) {
        String ticket = newToken();
        tickets.put(ticket, new Ticket(me.id, capture, now() + UPLOAD_TICKET_TTL_MS));
        return uploadBase + ticket;
    }

    private static void checkName(String name) {
        if (name == null || name.length() < 2 || name.length() > 16) {
            throw fail(Status.INVALID_ARGUMENT, "a name has 2 to 16 characters");
        }
        for (int i = 0; i < name.length(); i++) {
            if (Character.isWhitespace(name.charAt(i))) {
                throw fail(Status.INVALID_ARGUMENT, "a name has no spaces");
            }
        }
        String lower = name.toLowerCase(Locale.ROOT);
        for (String word : RESERVED_NAMES) {
            if (lower.contains(word)) {
                throw refused(word);
            }
        }
    }

    private static String checkBirthDate(String value) {
        LocalDate date;
        try {
            date = LocalDate.parse(value);
        } catch (DateTimeParseException | NullPointerException e) {
            throw fail(Status.INVALID_ARGUMENT, "a birth date is yyyy-MM-dd");
        }
        if (Period.between(date, LocalDate.now()).getYears() < 12) {
            throw fail(Status.INVALID_ARGUMENT, "users are 12 or older");
        }
        return date.toString();
    }

    private static int parseInt(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException | NullPointerException e) {
            throw fail(Status.INVALID_ARGUMENT, "not a number: " + value);
        }
    }

    private static int continentOf(String countryCode) {
        for (int i = 0; i < CONTINENTS.length; i++) {
            if (!countryCode.isEmpty() && (" " + CONTINENTS[i] + " ").contains(" " + countryCode.toUpperCase(Locale.ROOT) + " ")) {
                return i;
            }
        }
        return -1;
    }

    // ---- sign-up and sign-in (valneza.Requests) -----------------------------------------------

    /**
     * The key (in password) of an account signs it in on this device; any other key is held for a
     * sign-up by upload and answered NOT_FOUND, which sends the app to the profile setup.
     */
    SignUpResult signUp(Account none, SignUpRequest request) {
        if (request.password.isEmpty()) {
            throw fail(Status.INVALID_ARGUMENT, "no sign-in key");
        }
        Account account = byKey.get(request.password);
        if (account == null) {
            pendingKeys.put(request.password, new Object[]{now() + SIGN_UP_KEY_TTL_MS, request.email});
            throw fail(Status.NOT_FOUND, "no account for this key yet");
        }
        // The app clears its cached data when this changes: a sign-in from another device.
        if (!request.email.equals(account.deviceId)) {
            account.deviceId = request.email;
            account.lastLoginTime = now();
        }
        if (request.location != null) {
            account.pushToken = request.location.token;
        }
        return session(account);
    }

    /**
     * Finishes a sign-up: the key must have come through signUp lately (NOT_FOUND otherwise, the
     * app's expired sign-in), the name must be allowed (OUT_OF_RANGE, the refused word in Base64).
     * The url answered is where the app posts the photo when it has one.
     */
    UploadResult upload(Account none, UploadRequest request) {
        Object[] pending = pendingKeys.get(request.sessionKey);
        if (pending == null || (Long) pending[0] < now() || byKey.containsKey(request.sessionKey)) {
            pendingKeys.remove(request.sessionKey);
            throw fail(Status.NOT_FOUND, "the sign-in key has expired");
        }
        CallInfo profile = request.callInfo != null ? request.callInfo : new CallInfo();
        checkName(profile.name);
        if (profile.gender != 1 && profile.gender != 2) {
            throw fail(Status.INVALID_ARGUMENT, "gender is 1 (male) or 2 (female)");
        }
        String birthDate = checkBirthDate(profile.birthDate);

        Account account = new Account(nextAccountId++, request.sessionKey, now());
        account.deviceId = (String) pending[1];
        account.lastLoginTime = account.created;
        account.name = profile.name;
        account.gender = profile.gender;
        account.birthDate = birthDate;
        account.countryCode = profile.countryCode;
        account.color = profile.color != 0 ? profile.color : PALETTE[(int) (account.id % PALETTE.length)];
        account.statusMessage = profile.statusMessage;
        account.language = profile.language;
        account.email = profile.email;
        account.phone = profile.phone;
        account.latitude = profile.latitude;
        account.longitude = profile.longitude;
        account.address = profile.address;
        account.callRate = DEFAULT_RATE;
        if (request.location != null) {
            account.pushToken = request.location.token;
        }
        addCredits(account, WELCOME_CREDITS);
        accounts.put(account.id, account);
        byKey.put(account.key, account);
        pendingKeys.remove(request.sessionKey);

        UploadResult result = new UploadResult();
        result.data = session(account);
        result.url = request.hasFiles ? uploadUrl(account, false) : "";
        return result;
    }

    /** A text to the operators (e.g. an inquiry); an empty one is refused. */
    TextResponse send(Account none, AckRequest request) {
        if (request.text.trim().isEmpty()) {
            throw fail(Status.INVALID_ARGUMENT, "empty text");
        }
        texts.add(request.text);
        return new TextResponse();
    }

    // ---- profile ------------------------------------------------------------------------------

    CallInfo getUser(Account me, ChatDeleteRequest request) {
        Account account = account(request.value);
        return account == me ? me.fullInfo() : account.publicInfo();
    }

    PointsResponse getPoints(Account me, ChatDeleteRequest request) {
        account(request.value);
        return new PointsResponse();
    }

    ProfileResponse getProfile(Account me, PurchaseRequest request) {
        return new ProfileResponse();
    }

    /**
     * One profile field by code: 0 name, 1 status message, 2 call rate, 3 color, 4 birth date,
     * 5 hearts required to start a chat. An unknown code is NOT_FOUND, a refused name OUT_OF_RANGE,
     * a rate above 10 without at least 3 reviews averaging 4 FAILED_PRECONDITION, a bad value
     * INVALID_ARGUMENT.
     */
    ChatDeleteResponse getNamedInfo(Account me, NamedRequest request) {
        String value = request.name;
        switch (request.code) {
            case 0:
                checkName(value);
                me.name = value;
                break;
            case 1:
                if (value.length() > 60) {
                    throw fail(Status.INVALID_ARGUMENT, "a status has at most 60 characters");
                }
                me.statusMessage = value;
                break;
            case 2:
                int rate = parseInt(value);
                if (rate < 0 || rate > 30 || rate % 5 != 0) {
                    throw fail(Status.INVALID_ARGUMENT, "a rate is 0 to 30 in steps of 5");
                }
                if (rate > 10 && (me.reviews.size() < 3 || me.reviewScore() < 4f)) {
                    throw fail(Status.FAILED_PRECONDITION, "rates above 10 need 3 reviews averaging 4");
                }
                me.callRate = rate;
                break;
            case 3:
                me.color = parseInt(value);
                break;
            case 4:
                me.birthDate = checkBirthDate(value);
                break;
            case 5:
                int hearts = parseInt(value);
                if (hearts < 0) {
                    throw fail(Status.INVALID_ARGUMENT, "hearts can't be negative");
                }
                me.requiredHearts = hearts;
                break;
            default:
                throw fail(Status.NOT_FOUND, "no profile field " + request.code);
        }
        return new ChatDeleteResponse();
    }

    ChatDeleteResponse getCoordinateInfo(Account me, AvatarResponse request) {
        if (Math.abs(request.latitude) > 90 || Math.abs(request.longitude) > 180) {
            throw fail(Status.INVALID_ARGUMENT, "no such place");
        }
        me.latitude = request.latitude;
        me.longitude = request.longitude;
        me.address = request.address;
        return new ChatDeleteResponse();
    }

    /** Takes the location off the profile. */
    ChatDeleteResponse getDefault(Account me, PurchaseRequest request) {
        me.latitude = 0;
        me.longitude = 0;
        me.address = "";
        return new ChatDeleteResponse();
    }

    /** Where to post a photo: a profile picture (parts profile and thumb) or a chat photo (photo). */
    UploadResponse getUploadUrl(Account me, PurchaseRequest request) {
        UploadResponse response = new UploadResponse();
        response.url = uploadUrl(me, false);
        return response;
    }

    ChatDeleteResponse sendToken(Account me, AckRequest request) {
        if (request.token.isEmpty()) {
            throw fail(Status.INVALID_ARGUMENT, "empty token");
        }
        me.pushToken = request.token;
        return new ChatDeleteResponse();
    }

    /** Takes value from the account's counter (a negative value adds); it can't go below 0. */
    CountResponse adjustCount(Account me, ChatDeleteRequest request) {
        long count = me.count - request.value;
        if (count < 0) {
            throw fail(Status.FAILED_PRECONDITION, "the count is " + me.count);
        }
        me.count = (int) count;
        me.countTime = now();
        return getCount(me, idRequest(me.id));
    }

    CountResponse getCount(Account me, ChatDeleteRequest request) {
        Account account = account(request.value);
        CountResponse response = new CountResponse();
        response.count = account.count;
        response.timestamp = account.countTime;
        return response;
    }

    private static ChatDeleteRequest idRequest(long id) {
        ChatDeleteRequest request = new ChatDeleteRequest();
        request.value = id;
        return request;
    }

    /** Keeps a record of the app's; one it sent before keeps its id, a new one gets the next. */
    IdResponse syncRecord(Account me, LocalRecord request) {
        IdResponse response = new IdResponse();
        response.id = me.records.contains(request.id) ? request.id : nextRecordId++;
        me.records.add(response.id);
        return response;
    }

    ChatDeleteResponse getDetail(Account me, ChatDeleteRequest request) {
        if (!me.records.contains(request.value)) {
            throw fail(Status.NOT_FOUND, "no record " + request.value);
        }
        return new ChatDeleteResponse();
    }

    ExecuteResult execute(Account me, ExecutePayload request) {
        return new ExecuteResult();
    }

    SourceResult getSource(Account me, SourceQuery request) {
        return new SourceResult();
    }

    SourceResult getSourceByKey(Account me, SourceKey request) {
        return new SourceResult();
    }

    /** Remembers a pairing of the user with another user (id) of a kind (type). */
    PairResult getPair(Account me, PairRequest request) {
        peer(me, request.id);
        me.pairs.add(request.id + ":" + request.type);
        return new PairResult();
    }

    // ---- users --------------------------------------------------------------------------------

    /**
     * Other users, not suspended ones. Filters: gender 1/2 (else any), continent 0-5 (else any),
     * region a country code ("ALL" or empty: any). Sort: 0 newest, 1 best reviewed, 2 lowest rate,
     * otherwise online first, then the most recently seen.
     */
    UserListResponse listUsers(Account me, UserListQuery query) {
        List<Account> found = new ArrayList<>();
        for (Account account : accounts.values()) {
            if (account == me || account.blocked
                    || (query.gender == 1 || query.gender == 2) && account.gender != query.gender
                    || query.continent >= 0 && continentOf(account.countryCode) != query.continent
                    || !query.region.isEmpty() && !"ALL".equalsIgnoreCase(query.region)
                    && !query.region.equalsIgnoreCase(account.countryCode)) {
                continue;
            }
            found.add(account);
        }
        Comparator<Account> order;
        switch (query.sort) {
            case 0:
                order = Comparator.comparingLong((Account a) -> a.created).reversed();
                break;
            case 1:
                order = Comparator.comparingDouble((Account a) -> a.reviewScore()).reversed();
                break;
            case 2:
                order = Comparator.comparingInt((Account a) -> a.callRate);
                break;
            default:
                order = Comparator.comparingInt((Account a) -> a.openPipes > 0 ? 0 : 1)
                        .thenComparing(Comparator.comparingLong((Account a) -> a.lastSeen).reversed());
        }
        found.sort(order.thenComparingLong(a -> a.id));
        UserListResponse response = new UserListResponse();
        response.users = new CallInfo[Math.min(found.size(), LIST_LIMIT)];
        for (int i = 0; i < response.users.length; i++) {
            response.users[i] = found.get(i).publicInfo();
        }
        return response;
    }

    /** The ways a user (value) can be called: 1 paid, 2 collect (when the user's rate is above 0). */
    ModeList getModes(Account me, ChatDeleteRequest request) {
        return modes(account(request.value), 0);
    }

    /** The same, of one type (id). */
    ModeList getModesByType(Account me, ChatDeleteRequest request) {
        return modes(account(request.value), request.id);
    }

    private static ModeList modes(Account account, long type) {
        List<ModeItem> modes = new ArrayList<>();
        if (type == 0 || type == 1) {
            modes.add(new ModeItem());
        }
        if ((type == 0 || type == 2) && account.callRate > 0) {
            modes.add(new ModeItem());
        }
        ModeList list = new ModeList();
        list.modes = modes.toArray(new ModeItem[0]);
        return list;
    }

    // ---- hearts, credits, store ---------------------------------------------------------------

    /** Attendance: once a day (ALREADY_EXISTS after that) one free message credit. */
    PhotoEntry getItem(Account me, PurchaseRequest request) {
        LocalDate today = LocalDate.now();
        if (today.equals(me.lastAttendance)) {
            throw fail(Status.ALREADY_EXISTS, "already checked in today");
        }
        me.lastAttendance = today;
        addCredits(me, 1);
        return creditsEntry(me);
    }

    /** A message pack for hearts: the new heart balance and credits, RESOURCE_EXHAUSTED when short. */
    RecordResponse getRecord(Account me, RecordRequest request) {
        int[] pack = PACKS.get(request.key);
        if (pack == null) {
            throw fail(Status.NOT_FOUND, "no pack " + request.key);
        }
        if (me.hearts < pack[1]) {
            throw fail(Status.RESOURCE_EXHAUSTED, "the pack costs " + pack[1] + " hearts");
        }
        me.hearts -= pack[1];
        addCredits(me, pack[0]);
        me.receipts.add(request.key);
        RecordResponse response = new RecordResponse();
        response.item = me.hearts;
        response.entry = creditsEntry(me);
        return response;
    }

    /** A billing purchase of hearts, once per order: the new heart balance and the credits. */
    PurchaseReceipt getPurchaseReceipt(Account me, PurchaseDetails request) {
        Integer hearts = HEART_PACKS.get(request.productId);
        if (hearts == null) {
            throw fail(Status.NOT_FOUND, "no product " + request.productId);
        }
        if (request.orderId.isEmpty() || request.token.isEmpty()) {
            throw fail(Status.INVALID_ARGUMENT, "no order or purchase token");
        }
        if (!orders.add(request.orderId)) {
            throw fail(Status.ALREADY_EXISTS, "order " + request.orderId + " was counted");
        }
        me.hearts += hearts;
        me.receipts.add(request.productId);
        PurchaseReceipt receipt = new PurchaseReceipt();
        receipt.point = me.hearts;
        receipt.count = me.credits;
        return receipt;
    }

    /** One item per pack the user bought. */
    ItemList listItems(Account me, ChatDeleteRequest request) {
        ItemList list = new ItemList();
        list.items = new Item[me.receipts.size()];
        for (int i = 0; i < list.items.length; i++) {
            list.items[i] = new Item();
        }
        return list;
    }

    // ---- rankings -----------------------------------------------------------------------------

    /** The period's bounds: 0 this week (from Monday), 1 this month, otherwise today; back periods ago. */
    private static long[] window(int period, int back) {
        ZoneId zone = ZoneId.systemDefault();
        LocalDate today = LocalDate.now(zone);
        LocalDate start;
        LocalDate end;
        if (period == 0) {
            start = today.with(DayOfWeek.MONDAY).minusWeeks(back);
            end = start.plusWeeks(1);
        } else if (period == 1) {
            start = today.withDayOfMonth(1).minusMonths(back);
            end = start.plusMonths(1);
        } else {
            start = today.minusDays(back);
            end = start.plusDays(1);
        }
        return new long[]{start.atStartOfDay(zone).toInstant().toEpochMilli(),
                end.atStartOfDay(zone).toInstant().toEpochMilli()};
    }

    /** Users by hearts earned in calls in the window, best first; type 1/2 keeps one gender. */
    private List<long[]> rank(int type, long[] window) {
        Map<Long, Long> scores = new HashMap<>();
        for (long[] earning : earnings) {
            if (earning[2] >= window[0] && earning[2] < window[1]) {
                scores.merge(earning[0], earning[1], Long::sum);
            }
        }
        List<long[]> ranked = new ArrayList<>();
        for (Map.Entry<Long, Long> score : scores.entrySet()) {
            Account account = accounts.get(score.getKey());
            if (score.getValue() > 0 && !account.blocked
                    && (type != 1 && type != 2 || account.gender == type)) {
                ranked.add(new long[]{account.id, score.getValue()});
            }
        }
        ranked.sort((x, y) -> x[1] != y[1] ? Long.compare(y[1], x[1]) : Long.compare(x[0], y[0]));
        return ranked;
    }

    private RankingUser rankingUser(List<long[]> ranked, List<long[]> before, int index) {
        RankingUser user = new RankingUser();
        user.callInfo = accounts.get(ranked.get(index)[0]).publicInfo();
        user.ranking = index + 1;
        user.score = ranked.get(index)[1];
        int previous = 0;
        for (int i = 0; i < before.size(); i++) {
            if (before.get(i)[0] == ranked.get(index)[0]) {
                previous = i + 1;
            }
        }
        user.isNew = previous == 0;
        user.difference = previous == 0 ? 0 : previous - user.ranking;
        return user;
    }

    RankingInfo getRanking(Account me, RankingRequest request) {
        long[] window = window(request.period, 0);
        List<long[]> ranked = rank(request.type, window);
        List<long[]> before = rank(request.type, window(request.period, 1));
        RankingInfo info = new RankingInfo();
        info.startTime = window[0];
        info.endTime = window[1] - 1;
        info.timestamp = now();
        info.users = new RankingUser[Math.min(ranked.size(), LIST_LIMIT)];
        for (int i = 0; i < info.users.length; i++) {
            info.users[i] = rankingUser(ranked, before, i);
        }
        return info;
    }

    /** A user's place in a ranking; no user in the entry when unranked. */
    RankingEntry getRankingEntry(Account me, RankingSearch search) {
        account(search.userId);
        List<long[]> ranked = rank(search.type, window(search.period, 0));
        RankingEntry entry = new RankingEntry();
        for (int i = 0; i < ranked.size(); i++) {
            if (ranked.get(i)[0] == search.userId) {
                entry.user = rankingUser(ranked, rank(search.type, window(search.period, 1)), i);
            }
        }
        return entry;
    }

    // ---- chats and the pipe -------------------------------------------------------------------

    /**
     * A message to another user, delivered on the recipient's pipe. Until the recipient has
     * written back each message takes a credit (RESOURCE_EXHAUSTED without one); a first message
     * to a user who asks hearts for chats needs that many (FAILED_PRECONDITION). A uuid sent
     * before answers the first send again.
     */
    SendResult sendMessage(Account me, OutgoingMessage request) {
        Account peer = peer(me, request.recipientId);
        if (request.content.isEmpty()) {
            throw fail(Status.INVALID_ARGUMENT, "empty message");
        }
        Chat chat = chatBetween(me.id, peer.id);
        boolean started = false;
        boolean answered = false;
        for (Msg msg : messages.values()) {
            if (msg.chat == chat) {
                started = true;
                answered |= msg.senderId == peer.id;
                if (msg.senderId == me.id && !request.uuid.isEmpty() && request.uuid.equals(msg.uuid)) {
                    return sendResult(me, msg);
                }
            }
        }
        if (!started && peer.requiredHearts > me.hearts) {
            throw fail(Status.FAILED_PRECONDITION, peer.name + " takes chats from " + peer.requiredHearts + " hearts");
        }
        if (!answered) {
            if (me.credits <= 0) {
                throw fail(Status.RESOURCE_EXHAUSTED, "no message credits");
            }
            addCredits(me, -1);
        }
        Msg msg = new Msg(nextMessageId++, chat, me.id, peer.id, request.type, request.content, request.uuid, now());
        deliver(msg, peer);
        return sendResult(me, msg);
    }

    /**
     * Keeps the message in its chat (shown again to both) and sends it on the recipient's pipe or
     * as FCM data.
     */
    private void deliver(Msg msg, Account peer) {
        messages.put(msg.id, msg);
        msg.chat.hiddenFor.clear();
        push(peer.id, messageEvent(msg));
        if (peer.openPipes == 0 && !peer.pushToken.isEmpty()) {
            fcm.computeIfAbsent(peer.id, id -> new ArrayList<>()).add(messagePush(msg));
            msg.acked = true; // delivered as FCM data: not replayed on the pipe
        }
    }

    private static SendResult sendResult(Account me, Msg msg) {
        SendResult result = new SendResult();
        result.chatId = msg.chat.id;
        result.timestamp = msg.created;
        result.messageId = msg.id;
        result.count = me.credits;
        return result;
    }

    /** A message as FCM data ("type" m), under the keys the app's RemoteMessageParser reads. */
    private Map<String, String> messagePush(Msg msg) {
        Map<String, String> data = new HashMap<>();
        data.put("type", "m");
        data.put("m_type", String.valueOf(msg.type));
        data.put("created", String.valueOf(msg.created));
        data.put("uid", msg.uuid);
        data.put("m_id", String.valueOf(msg.id));
        data.put("u_id", String.valueOf(msg.senderId));
        data.put("c_id", String.valueOf(msg.chat.id));
        data.put("cntnt", msg.content);
        data.put("meta", Base64.getEncoder().encodeToString(extra(msg)));
        return data;
    }

    /** The FCM data messages sent to a user since the last call. */
    List<Map<String, String>> takePushes(long userId) {
        List<Map<String, String>> sent = fcm.remove(userId);
        return sent != null ? sent : new ArrayList<>();
    }

    /** Messages to a user that it has not acked yet. */
    int unacked(long userId) {
        int count = 0;
        for (Msg msg : messages.values()) {
            count += msg.recipientId == userId && !msg.acked ? 1 : 0;
        }
        return count;
    }

    /** A message's extra: its own, or else the sender's profile. */
    private byte[] extra(Msg msg) {
        return msg.extra != null ? msg.extra : MessageNano.toByteArray(accounts.get(msg.senderId).publicInfo());
    }

    private PipeEvent messageEvent(Msg msg) {
        IncomingMessage incoming = new IncomingMessage();
        incoming.type = msg.type;
        incoming.chatId = msg.chat.id;
        incoming.senderId = msg.senderId;
        incoming.content = msg.content;
        incoming.extra = extra(msg);
        incoming.ackId = "m" + msg.id;
        incoming.created = msg.created;
        incoming.uid = msg.uuid;
        incoming.messageId = msg.id;
        PipeEvent event = new PipeEvent();
        event.message = MessageNano.toByteArray(incoming);
        return event;
    }

    /** The recipient got a message (ackId from the pipe); it is not sent again. */
    ChatDeleteResponse ackMessage(Account me, AckRequest request) {
        Msg msg = request.ackId.startsWith("m") ? messages.get(parseAck(request.ackId)) : null;
        if (msg == null || msg.recipientId != me.id) {
            throw fail(Status.NOT_FOUND, "no message " + request.ackId);
        }
        msg.acked = true;
        return new ChatDeleteResponse();
    }

    private static long parseAck(String ackId) {
        try {
            return Long.parseLong(ackId.substring(1));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** The user leaves a chat: it is hidden and its undelivered messages dropped, until a new one. */
    ChatDeleteResponse deleteChat(Account me, ChatDeleteRequest request) {
        Chat chat = chatOf(me, request.chatId);
        chat.hiddenFor.add(me.id);
        // The other side's pipe hears of it (type -1, not stored, no ack): its app cleans the chat.
        IncomingMessage dismissal = new IncomingMessage();
        dismissal.type = -1;
        dismissal.chatId = chat.id;
        dismissal.senderId = me.id;
        PipeEvent event = new PipeEvent();
        event.message = MessageNano.toByteArray(dismissal);
        push(chat.peer(me.id), event);
        for (Msg msg : messages.values()) {
            if (msg.chat == chat && msg.recipientId == me.id) {
                msg.acked = true;
            }
        }
        return new ChatDeleteResponse();
    }

    /** Opens a chat (id) again for the user and answers the message credits. */
    IdRecord getIdRecord(Account me, ChatDeleteRequest request) {
        chatOf(me, request.id).hiddenFor.remove(me.id);
        IdRecord record = new IdRecord();
        record.count = me.credits;
        return record;
    }

    /**
     * The signed-in user's pipe: what is pushed to the user while it is open, first the messages
     * not acked yet. The user shows online while a pipe is open.
     */
    void openPipe(Account me, StreamObserver<PipeEvent> observer) {
        ServerCallStreamObserver<PipeEvent> stream = (ServerCallStreamObserver<PipeEvent>) observer;
        stream.setOnCancelHandler(() -> {
            synchronized (this) {
                closePipe(me, stream);
            }
        });
        pipes.computeIfAbsent(me.id, id -> new ArrayList<>()).add(stream);
        me.openPipes++;
        for (Msg msg : messages.values()) {
            if (msg.recipientId == me.id && !msg.acked) {
                send(me, stream, messageEvent(msg));
            }
        }
    }

    private void closePipe(Account me, ServerCallStreamObserver<PipeEvent> stream) {
        List<ServerCallStreamObserver<PipeEvent>> open = pipes.get(me.id);
        if (open != null && open.remove(stream)) {
            me.openPipes--;
            me.lastSeen = now();
        }
    }

    private void push(long userId, PipeEvent event) {
        List<ServerCallStreamObserver<PipeEvent>> open = pipes.get(userId);
        if (open != null) {
            for (ServerCallStreamObserver<PipeEvent> stream : new ArrayList<>(open)) {
                send(accounts.get(userId), stream, event);
            }
        }
    }

    private void send(Account me, ServerCallStreamObserver<PipeEvent> stream, PipeEvent event) {
        try {
            stream.onNext(event);
        } catch (RuntimeException closed) {
            closePipe(me, stream);
        }
    }

    /** Ends every pipe (the server stops). */
    void closePipes() {
        for (Map.Entry<Long, List<ServerCallStreamObserver<PipeEvent>>> open : pipes.entrySet()) {
            for (ServerCallStreamObserver<PipeEvent> stream : open.getValue()) {
                try {
                    stream.onCompleted();
                } catch (RuntimeException ignored) {
                    // already closed
                }
            }
        }
        pipes.clear();
    }

    // ---- calls --------------------------------------------------------------------------------

    CallParameters placeCall(Account me, OutgoingCallRequest request) {
        return call(me, request, false);
    }

    CallParameters placeCollectCall(Account me, OutgoingCallRequest request) {
        return call(me, request, true);
    }

    /**
     * Places a call; the callee's pipe rings once the caller's offer is in the room (signal). A paid call costs the callee's rate a minute: the
     * first minute is taken now (RESOURCE_EXHAUSTED when the caller's hearts are short,
     * FAILED_PRECONDITION when the rate offered is below the callee's) and goes to the callee. A
     * collect call is paid by the callee at the caller's rate, so the caller needs a rate and the
     * callee a minute's hearts (FAILED_PRECONDITION otherwise).
     */
    private CallParameters call(Account me, OutgoingCallRequest request, boolean collect) {
        Account callee = peer(me, request.peerId);
        if (callee.blocked) {
            throw fail(Status.FAILED_PRECONDITION, "the user is suspended");
        }
        int rate = collect ? me.callRate : callee.callRate;
        if (collect && (rate <= 0 || callee.hearts < rate)) {
            throw fail(Status.FAILED_PRECONDITION, "no collect call at rate " + rate);
        }
        if (!collect && request.rate < rate) {
            throw fail(Status.FAILED_PRECONDITION, "the rate is " + rate);
        }
        if (!collect && me.hearts < rate) {
            throw fail(Status.RESOURCE_EXHAUSTED, "a minute costs " + rate + " hearts");
        }
        Call call = new Call("c" + nextCallId++, chatBetween(me.id, callee.id), me.id, callee.id, collect, rate, now());
        calls.put(call.id, call);
        if (!collect && rate > 0) {
            me.hearts -= rate;
            call.earning = earn(callee, rate);
        }

        CallParameters parameters = new CallParameters();
        parameters.callId = call.id;
        parameters.peerId = callee.id;
        parameters.chatId = call.chat.id;
        parameters.created = call.created;
        return parameters;
    }

    private long[] earn(Account account, int hearts) {
        account.cash += hearts;
        account.earned += hearts;
        long[] earning = {account.id, hearts, now()};
        earnings.add(earning);
        return earning;
    }

    private static CallCallbacks callEvent(Call call, Account from, long time) {
        CallCallbacks event = new CallCallbacks();
        event.id = call.id;
        event.chatId = call.chat.id;
        event.userId = from.id;
        event.timestamp = time;
        event.status = call.outcome;
        event.statusUpdate = call.collect ? call.rate : 0;
        return event;
    }

    private static PipeEvent callPush(CallCallbacks event) {
        PipeEvent push = new PipeEvent();
        push.call = MessageNano.toByteArray(event);
        return push;
    }

    /**
     * Ends a call that did not happen: the callee rejects it (-5) or the caller cancels it (-2).
     * The first minute goes back to the caller, and the other side's pipe hears of it. A call
     * that has ended already stays as it is.
     */
    ChatDeleteResponse rejectCall(Account me, AckRequest request) {
        Call call = callOf(me, request.callId);
        if (call.ended == 0 && call.connected != 0) {
            hangUp(call, side(call, me), 0);
        } else if (call.ended == 0) {
            call.ended = now();
            call.outcome = me.id == call.calleeId ? -5 : -2;
            if (call.earning != null) {
                accounts.get(call.callerId).hearts += call.rate;
                Account callee = accounts.get(call.calleeId);
                callee.cash -= call.rate;
                callee.earned -= call.rate;
                earnings.remove(call.earning);
                call.earning = null;
            }
            push(me.id == call.calleeId ? call.callerId : call.calleeId, callPush(callEvent(call, me, call.ended)));
            toSide(call, 1 - side(call, me), notice(call, "cancelled", call.outcome));
        }
        return new ChatDeleteResponse();
    }

    // ---- call rooms (signalling) --------------------------------------------------------------

    /** How long a call minute lasts; each one after the first is paid when it starts. */
    long minuteMs = 60 * 1000L;
    private final ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "call-minutes");
        thread.setDaemon(true);
        return thread;
    });

    private static int side(Call call, Account me) {
        return me.id == call.callerId ? 0 : 1;
    }

    private static Signal notice(Call call, String type, int value) {
        Signal signal = new Signal();
        signal.callId = call.id;
        signal.type = type;
        signal.value = value;
        return signal;
    }

    private IceServer[] iceServers() {
        IceServer stun = new IceServer();
        stun.urls = new String[]{"stun:" + BackendServer.HOST + ":3478"};
        return new IceServer[]{stun};
    }

    /** To one side's stream, or kept until that side joins. */
    private void toSide(Call call, int side, Signal signal) {
        ServerCallStreamObserver<Signal> stream = call.sides[side];
        if (stream == null) {
            call.waiting.get(side).add(signal);
            return;
        }
        try {
            stream.onNext(signal);
        } catch (RuntimeException closed) {
            call.sides[side] = null;
        }
    }

    /**
     * Joins a call's room: "joined" (with the ICE servers) comes first, then what waited for this
     * side. A call that has ended answers how it ended. Leaving the room (the stream cancelled)
     * while the call stands ends it: before it connected as a cancel, after as "left".
     */
    void room(Account me, Signal request, StreamObserver<Signal> observer) {
        Call call = callOf(me, request.callId);
        ServerCallStreamObserver<Signal> stream = (ServerCallStreamObserver<Signal>) observer;
        int side = side(call, me);
        if (call.ended != 0) {
            stream.onNext(call.connected != 0 ? notice(call, "bye", 0) : notice(call, "cancelled", call.outcome));
            stream.onCompleted();
            return;
        }
        stream.setOnCancelHandler(() -> {
            synchronized (this) {
                leave(call, side, stream);
            }
        });
        call.sides[side] = stream;
        Signal joined = notice(call, "joined", 0);
        joined.room = new RoomParameters();
        joined.room.iceServers = iceServers();
        toSide(call, side, joined);
        List<Signal> waiting = new ArrayList<>(call.waiting.get(side));
        call.waiting.get(side).clear();
        for (Signal signal : waiting) {
            toSide(call, side, signal);
        }
    }

    private void leave(Call call, int side, ServerCallStreamObserver<Signal> stream) {
        if (call.sides[side] != stream) {
            return;
        }
        call.sides[side] = null;
        if (call.ended == 0 && call.connected != 0) {
            end(call);
            toSide(call, 1 - side, notice(call, "left", 0));
        } else if (call.ended == 0) {
            AckRequest cancel = new AckRequest();
            cancel.callId = call.id;
            rejectCall(accounts.get(side == 0 ? call.callerId : call.calleeId), cancel);
        }
    }

    /**
     * One signal from a side of the room. The caller's offer rings the callee's pipe (the ring
     * carries the offer and the ICE servers); the answer and ICE candidates go to the other side;
     * "connected" starts the paid minutes; "gift" gives the other side a gift; "bye" hangs up, or
     * cancels a call that has not connected. Signals for an ended call are dropped.
     */
    ChatDeleteResponse signal(Account me, Signal signal) {
        Call call = callOf(me, signal.callId);
        int side = side(call, me);
        if (call.ended != 0) {
            return new ChatDeleteResponse();
        }
        switch (signal.type) {
            case "offer":
                if (side == 0 && !call.rung) {
                    call.rung = true;
                    CallCallbacks ring = callEvent(call, me, call.created);
                    ring.callInfo = new RoomParameters();
                    ring.callInfo.caller = me.publicInfo();
                    ring.callInfo.sdpDescription = signal.sdp;
                    ring.callInfo.iceServers = iceServers();
                    push(call.calleeId, callPush(ring));
                }
                break;
            case "answer":
            case "candidate":
                toSide(call, 1 - side, signal);
                break;
            case "connected":
                if (call.connected == 0) {
                    call.connected = now();
                    startMinutes(call);
                }
                break;
            case "gift":
                giveGift(call, side, me, signal.gift);
                break;
            case "bye":
                if (call.connected != 0) {
                    hangUp(call, side, signal.value);
                } else {
                    AckRequest cancel = new AckRequest();
                    cancel.callId = call.id;
                    rejectCall(me, cancel);
                }
                break;
            default:
                throw fail(Status.INVALID_ARGUMENT, "no signal " + signal.type);
        }
        return new ChatDeleteResponse();
    }

    /**
     * A gift in a connected call (FAILED_PRECONDITION before it connects, INVALID_ARGUMENT for no
     * such gift): its price goes from the giver's hearts (RESOURCE_EXHAUSTED, nothing changed, when
     * they are short) to the other side's cash; the giver hears its hearts, the other side its
     * cash and the gift, and its chat gets the gift (type 7, the code as content, the cash earned
     * as text in its extra).
     */
    private void giveGift(Call call, int side, Account me, String code) {
        int price = giftPrice(code);
        if (call.connected == 0) {
            throw fail(Status.FAILED_PRECONDITION, "the call has not connected");
        }
        if (price == 0) {
            throw fail(Status.INVALID_ARGUMENT, "no gift " + code);
        }
        if (me.hearts < price) {
            throw fail(Status.RESOURCE_EXHAUSTED, "the gift costs " + price + " hearts");
        }
        Account receiver = accounts.get(side == 0 ? call.calleeId : call.callerId);
        me.hearts -= price;
        earn(receiver, price);
        tellBalances(call, side, me, receiver);
        Signal gift = notice(call, "gift", price);
        gift.gift = code;
        toSide(call, 1 - side, gift);
        Msg msg = new Msg(nextMessageId++, call.chat, me.id, receiver.id, 7, code, "", now());
        msg.extra = String.valueOf(price).getBytes(StandardCharsets.UTF_8);
        deliver(msg, receiver);
    }

    /** A gift's price in hearts by its code; 0 for no such gift. */
    private static int giftPrice(String code) {
        switch (code) {
            case "g.v2.watch":
                return 1000;
            case "g.v2.ring":
                return 500;
            case "g.v2.martini":
                return 200;
            case "g.v2.tiramisu":
                return 100;
            case "g.v2.sundae":
                return 50;
            case "g.v2.cherry":
                return 30;
            case "g.v2.cookie":
                return 10;
            default:
                return 0;
        }
    }

    private void hangUp(Call call, int side, int reason) {
        end(call);
        toSide(call, 1 - side, notice(call, "bye", reason));
    }

    private void end(Call call) {
        call.ended = now();
        if (call.billing != null) {
            call.billing.cancel(false);
            call.billing = null;
        }
    }

    /**
     * The paid minutes of a connected call: the payer (the caller, or the callee of a collect
     * call) pays the rate each minute to the other side, the first one of a paid call having been
     * paid when it was placed. Each side hears its balance; when the payer can't pay a minute the
     * call ends ("no_points" to the payer, "left" to the other side).
     */
    private void startMinutes(Call call) {
        if (call.rate <= 0) {
            return;
        }
        if (call.collect && !payMinute(call)) {
            return;
        }
        tellBalances(call);
        call.billing = clock.scheduleAtFixedRate(() -> {
            synchronized (this) {
                if (call.ended == 0 && payMinute(call)) {
                    tellBalances(call);
                }
            }
        }, minuteMs, minuteMs, TimeUnit.MILLISECONDS);
    }

    private boolean payMinute(Call call) {
        int payerSide = call.collect ? 1 : 0;
        Account payer = accounts.get(call.collect ? call.calleeId : call.callerId);
        if (payer.hearts < call.rate) {
            end(call);
            toSide(call, payerSide, notice(call, "no_points", payer.hearts));
            toSide(call, 1 - payerSide, notice(call, "left", 0));
            return false;
        }
        payer.hearts -= call.rate;
        earn(accounts.get(call.collect ? call.callerId : call.calleeId), call.rate);
        return true;
    }

    private void tellBalances(Call call) {
        tellBalances(call, call.collect ? 1 : 0, accounts.get(call.collect ? call.calleeId : call.callerId),
                accounts.get(call.collect ? call.callerId : call.calleeId));
    }

    /** One side hears its hearts (enough: it can pay the next minute, or pays none), the other its cash. */
    private void tellBalances(Call call, int side, Account payer, Account earner) {
        Signal points = notice(call, "points", payer.hearts);
        points.enough = payer.hearts >= call.rate || side != (call.collect ? 1 : 0);
        toSide(call, side, points);
        toSide(call, 1 - side, notice(call, "cash", earner.cash));
    }

    /** Ends the rooms' streams and the paid minutes (the server stops). */
    void closeRooms() {
        clock.shutdownNow();
        for (Call call : calls.values()) {
            for (ServerCallStreamObserver<Signal> stream : call.sides) {
                if (stream != null) {
                    try {
                        stream.onCompleted();
                    } catch (RuntimeException ignored) {
                        // already closed
                    }
                }
            }
        }
    }

    // ---- reviews ------------------------------------------------------------------------------

    /**
     * The caller reviews the callee once per call: NOT_FOUND for an unknown call, PERMISSION_DENIED
     * for anybody but the caller, ALREADY_EXISTS the second time, OUT_OF_RANGE (reason in Base64)
     * for a call that was not answered or a rating outside 1-5.
     */
    ChatDeleteResponse submitReview(Account me, ReviewRequest request) {
        Call call = calls.get(request.callId);
        if (call == null) {
            throw fail(Status.NOT_FOUND, "no call " + request.callId);
        }
        if (call.callerId != me.id) {
            throw fail(Status.PERMISSION_DENIED, "only the caller reviews a call");
        }
        if (call.reviewed) {
            throw fail(Status.ALREADY_EXISTS, "the call has a review");
        }
        if (call.outcome != 0) {
            throw refused("the call was not answered");
        }
        if (request.rating < 1 || request.rating > 5) {
            throw refused("a rating is 1 to 5");
        }
        call.reviewed = true;
        long createdAt = lastReviewTime = Math.max(now(), lastReviewTime + 1);
        int seconds = (int) (((call.ended > 0 ? call.ended : now()) - call.created) / 1000);
        accounts.get(call.calleeId).reviews.add(new Account.Review(me.id, request.anonymous,
                request.rating, seconds, createdAt));
        return new ChatDeleteResponse();
    }

    /** A user's reviews, newest first, PAGE at a time: those older than lastCreated when it is set. */
    ReviewList getReviews(Account me, ReviewRequest request) {
        Account account = account(request.userId);
        List<Review> page = new ArrayList<>();
        for (int i = account.reviews.size() - 1; i >= 0 && page.size() < PAGE; i--) {
            Account.Review kept = account.reviews.get(i);
            if (request.lastCreated > 0 && kept.createdAt >= request.lastCreated) {
                continue;
            }
            Review review = new Review();
            review.call = kept.anonymous ? new CallInfo() : accounts.get(kept.reviewerId).publicInfo();
            review.rate = kept.rate;
            review.durationSeconds = kept.seconds;
            review.createdAt = kept.createdAt;
            page.add(review);
        }
        ReviewList list = new ReviewList();
        list.reviews = page.toArray(new Review[0]);
        return list;
    }

    // ---- reports ------------------------------------------------------------------------------

    /**
     * NOT_FOUND for an unknown user, FAILED_PRECONDITION when already suspended, ALREADY_EXISTS a
     * second time; the third reporter suspends the user.
     */
    ChatDeleteResponse userReport(Account me, UserReportRequest request) {
        Account account = peer(me, request.userId);
        if (account.blocked) {
            throw fail(Status.FAILED_PRECONDITION, "already suspended");
        }
        if (!account.reporters.add(me.id)) {
            throw fail(Status.ALREADY_EXISTS, "already reported");
        }
        account.blocked = account.reporters.size() >= REPORTS_TO_SUSPEND;
        reports.add("user " + account.id + " by " + me.id + " reason " + request.reason);
        return new ChatDeleteResponse();
    }

    /** A chat with its transcript: NOT_FOUND, ALREADY_EXISTS, RESOURCE_EXHAUSTED for no transcript. */
    ChatDeleteResponse chatReport(Account me, ChatReportRequest request) {
        Chat chat = chatOf(me, request.chatId);
        if (request.transcript.trim().isEmpty()) {
            throw fail(Status.RESOURCE_EXHAUSTED, "no messages to report");
        }
        if (!chat.reportedBy.add(me.id)) {
            throw fail(Status.ALREADY_EXISTS, "already reported");
        }
        reports.add("chat " + chat.id + " by " + me.id + " reason " + request.reason + ":\n" + request.transcript);
        return new ChatDeleteResponse();
    }

    ChatDeleteResponse messageReport(Account me, MessageReportRequest request) {
        reports.add("message by " + me.id);
        return new ChatDeleteResponse();
    }

    /** A call with a capture, which the app posts to the url answered. */
    RandomCallReportResponse randomCallReport(Account me, RandomCallReportRequest request) {
        Call call = callOf(me, request.callId);
        if (!call.reportedBy.add(me.id)) {
            throw fail(Status.ALREADY_EXISTS, "already reported");
        }
        reports.add("call " + call.id + " by " + me.id + " reason " + request.reason + ": " + request.note);
        RandomCallReportResponse response = new RandomCallReportResponse();
        response.uploadUrl = uploadUrl(me, true);
        return response;
    }

    // ---- uploaded files (FileServer) ----------------------------------------------------------

    /**
     * Keeps the files posted to an upload ticket (used once) and answers the stored path: of the
     * profile part, which becomes the user's photo, else of the photo part (a chat photo), else
     * of the first part. Null for an unknown or used ticket.
     */
    String acceptUpload(String ticketId, Map<String, Object[]> parts) {
        Ticket ticket = tickets.remove(ticketId);
        if (ticket == null || ticket.expires < now() || parts.isEmpty()) {
            return null;
        }
        Account account = accounts.get(ticket.accountId);
        long n = nextFileId++;
        Map<String, String> paths = new HashMap<>();
        String first = null;
        for (Map.Entry<String, Object[]> part : parts.entrySet()) {
            String type = String.valueOf(part.getValue()[0]);
            String path = (ticket.capture ? "captures/" : account.id + "/") + n + "-" + part.getKey()
                    + (type.contains("webp") ? ".webp" : type.contains("jpeg") ? ".jpg" : ".bin");
            files.put(path, (byte[]) part.getValue()[1]);
            paths.put(part.getKey(), path);
            first = first != null ? first : path;
        }
        if (paths.containsKey("profile") && !ticket.capture) {
            account.photoPath = paths.get("profile");
            return account.photoPath;
        }
        return paths.containsKey("photo") ? paths.get("photo") : first;
    }

    /** A stored photo by path; captures are kept for the operators, not served. */
    byte[] file(String path) {
        return path.startsWith("captures/") ? null : files.get(path);
    }
}
