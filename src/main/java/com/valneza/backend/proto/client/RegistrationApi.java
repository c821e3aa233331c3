/*
 * Each descriptor is built once when the class loads: unary or method joins SERVICE_NAME with the
 * call name, sets the call type and wraps the request and response factories as marshallers. The
 * static getters hand out those same instances, and each CallClient method passes one of them with
 * the stub's channel and options to ClientCalls, so one descriptor fixes both the wire name and
 * the message types. Many calls share request and response types, so only the method name on the
 * wire tells which call a message belongs to. Requests reuses method for its own service.
 */
package com.valneza.backend.proto.client;

import com.google.protobuf.nano.MessageNano;
import com.valneza.api.grpc.chat.model.ChatProto.ChatReportRequest;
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
import com.valneza.api.rpc.user.nano.UserProto.UserListQuery;
import com.valneza.api.rpc.user.nano.UserProto.UserListResponse;
import com.valneza.backend.proto.catalog.messages.Catalog.ItemList;
import com.valneza.backend.proto.catalog.messages.Catalog.ProfileResponse;
import com.valneza.backend.proto.catalog.messages.Catalog.PurchaseDetails;
import com.valneza.backend.proto.catalog.messages.Catalog.PurchaseReceipt;
import com.valneza.backend.proto.catalog.messages.Catalog.RankingSearch;
import com.valneza.backend.proto.catalog.messages.Catalog.RecordRequest;
import com.valneza.backend.proto.catalog.messages.Catalog.RecordResponse;
import com.valneza.backend.proto.ranking.messages.RankingData.AvatarResponse;
import com.valneza.backend.proto.ranking.messages.RankingData.CallInfo;
import com.valneza.backend.proto.ranking.messages.RankingData.ModeList;
import com.valneza.backend.proto.ranking.messages.RankingData.NamedRequest;
import com.valneza.backend.proto.ranking.messages.RankingData.PairRequest;
import com.valneza.backend.proto.ranking.messages.RankingData.PairResult;
import com.valneza.backend.proto.ranking.messages.RankingData.PhotoEntry;
import com.valneza.backend.proto.ranking.messages.RankingData.RankingEntry;
import com.valneza.backend.proto.ranking.messages.RankingData.RankingInfo;
import com.valneza.backend.proto.ranking.messages.RankingData.RankingRequest;
import com.valneza.backend.proto.ranking.messages.RankingData.UserReportRequest;
import com.valneza.backend.proto.source.messages.SourceProto.IdRecord;
import com.valneza.backend.proto.source.messages.SourceProto.SourceKey;
import com.valneza.backend.proto.source.messages.SourceProto.SourceQuery;
import com.valneza.backend.proto.source.messages.SourceProto.SourceResult;
import com.valneza.proto.api.call.model.CallProto.CallParameters;
import com.valneza.proto.api.call.model.CallProto.MessageReportRequest;
import com.valneza.proto.api.call.model.CallProto.OutgoingCallRequest;
import com.valneza.proto.api.call.model.CallProto.RandomCallReportRequest;
import com.valneza.proto.api.call.model.CallProto.ReviewList;
import com.valneza.proto.api.call.model.CallProto.ReviewRequest;
import com.valneza.proto.api.call.model.CallProto.Signal;

import java.util.Iterator;

import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.MethodDescriptor;
import io.grpc.protobuf.nano.MessageNanoFactory;
import io.grpc.protobuf.nano.NanoUtils;
import io.grpc.stub.AbstractStub;

import static io.grpc.stub.ClientCalls.blockingServerStreamingCall;
import static io.grpc.stub.ClientCalls.blockingUnaryCall;

/**
 * The signed-in API of the server, gRPC service "valneza.Api", in the style of a generated
 * grpc-java stub: one method descriptor per call (protobuf-nano marshallers), a static getter for
 * each (the server registers its handlers under them), and the blocking client {@link CallClient}.
 * Calls go through AsyncCalls, which attaches the session token.
 */
public final class RegistrationApi {

    /**
     * Forms the service part of every full method name below; a server that registers under
     * another string answers each call with UNIMPLEMENTED.
     */
    public static final String SERVICE_NAME = "valneza.Api";

    /**
     * Only static members and the nested client; the class is never instantiated.
     */
    private RegistrationApi() {
    }

    /** A method of a service (this one or {@link Requests}) with protobuf-nano marshallers. */
    static <Req extends MessageNano, Resp extends MessageNano> MethodDescriptor<Req, Resp> method(
            MethodDescriptor.MethodType type, String service, String name,
            MessageNanoFactory<Req> request, MessageNanoFactory<Resp> response) {
        // Package-private so Requests can build its descriptors the same way.
        // generateFullMethodName gives service + "/" + name, e.g. "valneza.Api" and "sendMessage"
        // become "valneza.Api/sendMessage". The marshallers serialize with MessageNano and parse
        // each incoming message into a fresh instance made by the factory.
        return MethodDescriptor.<Req, Resp>newBuilder()
                .setType(type)
                .setFullMethodName(MethodDescriptor.generateFullMethodName(service, name))
                .setRequestMarshaller(NanoUtils.marshaller(request))
                .setResponseMarshaller(NanoUtils.marshaller(response))
                .build();
    }

    /**
     * Fixes the call type to UNARY and the service to this one; pipe and room are the two
     * descriptors built with method directly, as SERVER_STREAMING.
     */
    private static <Req extends MessageNano, Resp extends MessageNano> MethodDescriptor<Req, Resp> unary(
            String name, MessageNanoFactory<Req> request, MessageNanoFactory<Resp> response) {
        return method(MethodDescriptor.MethodType.UNARY, SERVICE_NAME, name, request, response);
    }

    /**
     * A constructor reference such as ChatDeleteRequest::new serves as the MessageNanoFactory,
     * since its one method returns a new message. These fields are initialized in declaration
     * order before any getter or client method can run.
     */
    private static final MethodDescriptor<ChatDeleteRequest, CountResponse> ADJUST_COUNT =
            unary("adjustCount", ChatDeleteRequest::new, CountResponse::new);
    /**
     * GET_DEFAULT, GET_ITEM, GET_UPLOAD_URL, GET_PROFILE and PIPE all take a PurchaseRequest and
     * differ only in what comes back.
     */
    private static final MethodDescriptor<PurchaseRequest, ChatDeleteResponse> GET_DEFAULT =
            unary("getDefault", PurchaseRequest::new, ChatDeleteResponse::new);
    /**
     * GET_DETAIL and DELETE_CHAT have the same request and response types, so exchanging their
     * descriptors still compiles and sends the request to the other call.
     */
    private static final MethodDescriptor<ChatDeleteRequest, ChatDeleteResponse> GET_DETAIL =
            unary("getDetail", ChatDeleteRequest::new, ChatDeleteResponse::new);
    /**
     * ExecutePayload and ExecuteResult appear in no other call of this class.
     */
    private static final MethodDescriptor<ExecutePayload, ExecuteResult> EXECUTE =
            unary("execute", ExecutePayload::new, ExecuteResult::new);
    private static final MethodDescriptor<PurchaseRequest, PhotoEntry> GET_ITEM =
            unary("getItem", PurchaseRequest::new, PhotoEntry::new);
    /**
     * The only call here that takes a LocalRecord, and the only one that replies with IdResponse.
     */
    private static final MethodDescriptor<LocalRecord, IdResponse> SYNC_RECORD =
            unary("syncRecord", LocalRecord::new, IdResponse::new);
    private static final MethodDescriptor<PurchaseRequest, UploadResponse> GET_UPLOAD_URL =
            unary("getUploadUrl", PurchaseRequest::new, UploadResponse::new);
    private static final MethodDescriptor<ChatDeleteRequest, CallInfo> GET_USER =
            unary("getUser", ChatDeleteRequest::new, CallInfo::new);
    /**
     * ChatDeleteRequest is the request of ten calls in this class, this one included, so a request
     * built for one of them can be passed to any of the others without a compile error.
     */
    private static final MethodDescriptor<ChatDeleteRequest, PointsResponse> GET_POINTS =
            unary("getPoints", ChatDeleteRequest::new, PointsResponse::new);
    private static final MethodDescriptor<UserListQuery, UserListResponse> LIST_USERS =
            unary("listUsers", UserListQuery::new, UserListResponse::new);
    /**
     * Same types as ADJUST_COUNT (ChatDeleteRequest to CountResponse); only the name "getCount"
     * versus "adjustCount" tells the server which one is meant.
     */
    private static final MethodDescriptor<ChatDeleteRequest, CountResponse> GET_COUNT =
            unary("getCount", ChatDeleteRequest::new, CountResponse::new);
    private static final MethodDescriptor<AvatarResponse, ChatDeleteResponse> GET_COORDINATE_INFO =
            unary("getCoordinateInfo", AvatarResponse::new, ChatDeleteResponse::new);
    private static final MethodDescriptor<ChatDeleteRequest, IdRecord> GET_ID_RECORD =
            unary("getIdRecord", ChatDeleteRequest::new, IdRecord::new);
    private static final MethodDescriptor<ChatDeleteRequest, ItemList> LIST_ITEMS =
            unary("listItems", ChatDeleteRequest::new, ItemList::new);
    /**
     * SUBMIT_REVIEW takes the same ReviewRequest type but replies with ChatDeleteResponse instead
     * of a ReviewList.
     */
    private static final MethodDescriptor<ReviewRequest, ReviewList> GET_REVIEWS =
            unary("getReviews", ReviewRequest::new, ReviewList::new);
    private static final MethodDescriptor<ChatDeleteRequest, ModeList> GET_MODES =
            unary("getModes", ChatDeleteRequest::new, ModeList::new);
    /**
     * Same types as GET_MODES; the two differ only in method name.
     */
    private static final MethodDescriptor<ChatDeleteRequest, ModeList> GET_MODES_BY_TYPE =
            unary("getModesByType", ChatDeleteRequest::new, ModeList::new);
    /**
     * One of thirteen calls here that reply with ChatDeleteResponse, so that reply type says
     * nothing about which call produced it.
     */
    private static final MethodDescriptor<NamedRequest, ChatDeleteResponse> GET_NAMED_INFO =
            unary("getNamedInfo", NamedRequest::new, ChatDeleteResponse::new);
    private static final MethodDescriptor<PairRequest, PairResult> GET_PAIR =
            unary("getPair", PairRequest::new, PairResult::new);
    private static final MethodDescriptor<PurchaseRequest, ProfileResponse> GET_PROFILE =
            unary("getProfile", PurchaseRequest::new, ProfileResponse::new);
    private static final MethodDescriptor<PurchaseDetails, PurchaseReceipt> GET_PURCHASE_RECEIPT =
            unary("getPurchaseReceipt", PurchaseDetails::new, PurchaseReceipt::new);
    /**
     * GET_RANKING_ENTRY and GET_RANKING use distinct request types, so mixing them up fails to
     * compile.
     */
    private static final MethodDescriptor<RankingSearch, RankingEntry> GET_RANKING_ENTRY =
            unary("getRankingEntry", RankingSearch::new, RankingEntry::new);
    private static final MethodDescriptor<RankingRequest, RankingInfo> GET_RANKING =
            unary("getRanking", RankingRequest::new, RankingInfo::new);
    private static final MethodDescriptor<RecordRequest, RecordResponse> GET_RECORD =
            unary("getRecord", RecordRequest::new, RecordResponse::new);
    /**
     * GET_SOURCE_BY_KEY and GET_SOURCE both reply with SourceResult, one from a SourceKey and the
     * other from a SourceQuery.
     */
    private static final MethodDescriptor<SourceKey, SourceResult> GET_SOURCE_BY_KEY =
            unary("getSourceByKey", SourceKey::new, SourceResult::new);
    private static final MethodDescriptor<SourceQuery, SourceResult> GET_SOURCE =
            unary("getSource", SourceQuery::new, SourceResult::new);
    private static final MethodDescriptor<RandomCallReportRequest, RandomCallReportResponse> RANDOM_CALL_REPORT =
            unary("randomCallReport", RandomCallReportRequest::new, RandomCallReportResponse::new);
    /**
     * USER_REPORT, CHAT_REPORT and MESSAGE_REPORT each have their own request type, so a report
     * cannot be sent to the wrong one of the three by accident.
     */
    private static final MethodDescriptor<UserReportRequest, ChatDeleteResponse> USER_REPORT =
            unary("userReport", UserReportRequest::new, ChatDeleteResponse::new);
    private static final MethodDescriptor<ChatReportRequest, ChatDeleteResponse> CHAT_REPORT =
            unary("chatReport", ChatReportRequest::new, ChatDeleteResponse::new);
    private static final MethodDescriptor<MessageReportRequest, ChatDeleteResponse> MESSAGE_REPORT =
            unary("messageReport", MessageReportRequest::new, ChatDeleteResponse::new);
    private static final MethodDescriptor<ReviewRequest, ChatDeleteResponse> SUBMIT_REVIEW =
            unary("submitReview", ReviewRequest::new, ChatDeleteResponse::new);
    private static final MethodDescriptor<OutgoingCallRequest, CallParameters> PLACE_CALL =
            unary("placeCall", OutgoingCallRequest::new, CallParameters::new);
    /**
     * Same types as PLACE_CALL; both return CallParameters for an OutgoingCallRequest and differ
     * only by name.
     */
    private static final MethodDescriptor<OutgoingCallRequest, CallParameters> PLACE_COLLECT_CALL =
            unary("placeCollectCall", OutgoingCallRequest::new, CallParameters::new);
    /**
     * REJECT_CALL, ACK_MESSAGE and SEND_TOKEN all map AckRequest to ChatDeleteResponse, so only
     * the name separates them.
     */
    private static final MethodDescriptor<AckRequest, ChatDeleteResponse> REJECT_CALL =
            unary("rejectCall", AckRequest::new, ChatDeleteResponse::new);
    private static final MethodDescriptor<ChatDeleteRequest, ChatDeleteResponse> DELETE_CHAT =
            unary("deleteChat", ChatDeleteRequest::new, ChatDeleteResponse::new);
    private static final MethodDescriptor<AckRequest, ChatDeleteResponse> ACK_MESSAGE =
            unary("ackMessage", AckRequest::new, ChatDeleteResponse::new);
    /**
     * OutgoingMessage and SendResult come from the same message model as PipeEvent, which the pipe
     * stream delivers.
     */
    private static final MethodDescriptor<OutgoingMessage, SendResult> SEND_MESSAGE =
            unary("sendMessage", OutgoingMessage::new, SendResult::new);
    private static final MethodDescriptor<AckRequest, ChatDeleteResponse> SEND_TOKEN =
            unary("sendToken", AckRequest::new, ChatDeleteResponse::new);
    /** The push pipe: a server stream of messages and call events for the signed-in user. */
    private static final MethodDescriptor<PurchaseRequest, PipeEvent> PIPE = method(
            MethodDescriptor.MethodType.SERVER_STREAMING, SERVICE_NAME, "pipe", PurchaseRequest::new, PipeEvent::new);
    /** A call's room: a server stream of what the other side and the server signal to this side. */
    private static final MethodDescriptor<Signal, Signal> ROOM = method(
            MethodDescriptor.MethodType.SERVER_STREAMING, SERVICE_NAME, "room", Signal::new, Signal::new);
    /**
     * The sending half of a room: ROOM delivers signals to this side as a server stream, and each
     * outgoing signal goes as a separate unary call carrying the same Signal type.
     */
    private static final MethodDescriptor<Signal, ChatDeleteResponse> SIGNAL =
            unary("signal", Signal::new, ChatDeleteResponse::new);

    /**
     * Every getter returns the same static instance each time, so descriptors can be compared by
     * identity or used as map keys.
     */
    public static MethodDescriptor<ChatDeleteRequest, CountResponse> adjustCount() {
        return ADJUST_COUNT;
    }

    /**
     * Code that builds a ClientCall by hand, or an interceptor that checks getFullMethodName, can
     * take the descriptor from here rather than repeating the name string.
     */
    public static MethodDescriptor<PurchaseRequest, ChatDeleteResponse> getDefault() {
        return GET_DEFAULT;
    }

    public static MethodDescriptor<ChatDeleteRequest, ChatDeleteResponse> getDetail() {
        return GET_DETAIL;
    }

    public static MethodDescriptor<ExecutePayload, ExecuteResult> execute() {
        return EXECUTE;
    }

    public static MethodDescriptor<PurchaseRequest, PhotoEntry> getItem() {
        return GET_ITEM;
    }

    public static MethodDescriptor<LocalRecord, IdResponse> syncRecord() {
        return SYNC_RECORD;
    }

    public static MethodDescriptor<PurchaseRequest, UploadResponse> getUploadUrl() {
        return GET_UPLOAD_URL;
    }

    public static MethodDescriptor<ChatDeleteRequest, CallInfo> getUser() {
        return GET_USER;
    }

    public static MethodDescriptor<ChatDeleteRequest, PointsResponse> getPoints() {
        return GET_POINTS;
    }

    public static MethodDescriptor<UserListQuery, UserListResponse> listUsers() {
        return LIST_USERS;
    }

    public static MethodDescriptor<ChatDeleteRequest, CountResponse> getCount() {
        return GET_COUNT;
    }

    public static MethodDescriptor<AvatarResponse, ChatDeleteResponse> getCoordinateInfo() {
        return GET_COORDINATE_INFO;
    }

    public static MethodDescriptor<ChatDeleteRequest, IdRecord> getIdRecord() {
        return GET_ID_RECORD;
    }

    public static MethodDescriptor<ChatDeleteRequest, ItemList> listItems() {
        return LIST_ITEMS;
    }

    public static MethodDescriptor<ReviewRequest, ReviewList> getReviews() {
        return GET_REVIEWS;
    }

    public static MethodDescriptor<ChatDeleteRequest, ModeList> getModes() {
        return GET_MODES;
    }

    public static MethodDescriptor<ChatDeleteRequest, ModeList> getModesByType() {
        return GET_MODES_BY_TYPE;
    }

    public static MethodDescriptor<NamedRequest, ChatDeleteResponse> getNamedInfo() {
        return GET_NAMED_INFO;
    }

    public static MethodDescriptor<PairRequest, PairResult> getPair() {
        return GET_PAIR;
    }

    public static MethodDescriptor<PurchaseRequest, ProfileResponse> getProfile() {
        return GET_PROFILE;
    }

    public static MethodDescriptor<PurchaseDetails, PurchaseReceipt> getPurchaseReceipt() {
        return GET_PURCHASE_RECEIPT;
    }

    public static MethodDescriptor<RankingSearch, RankingEntry> getRankingEntry() {
        return GET_RANKING_ENTRY;
    }

    public static MethodDescriptor<RankingRequest, RankingInfo> getRanking() {
        return GET_RANKING;
    }

    public static MethodDescriptor<RecordRequest, RecordResponse> getRecord() {
        return GET_RECORD;
    }

    public static MethodDescriptor<SourceKey, SourceResult> getSourceByKey() {
        return GET_SOURCE_BY_KEY;
    }

    public static MethodDescriptor<SourceQuery, SourceResult> getSource() {
        return GET_SOURCE;
    }

    public static MethodDescriptor<RandomCallReportRequest, RandomCallReportResponse> randomCallReport() {
        return RANDOM_CALL_REPORT;
    }

    public static MethodDescriptor<UserReportRequest, ChatDeleteResponse> userReport() {
        return USER_REPORT;
    }

    public static MethodDescriptor<ChatReportRequest, ChatDeleteResponse> chatReport() {
        return CHAT_REPORT;
    }

    public static MethodDescriptor<MessageReportRequest, ChatDeleteResponse> messageReport() {
        return MESSAGE_REPORT;
    }

    public static MethodDescriptor<ReviewRequest, ChatDeleteResponse> submitReview() {
        return SUBMIT_REVIEW;
    }

    /**
     * Same types as placeCollectCall(), so code that picks a descriptor by message type alone
     * cannot tell the two apart.
     */
    public static MethodDescriptor<OutgoingCallRequest, CallParameters> placeCall() {
        return PLACE_CALL;
    }

    public static MethodDescriptor<OutgoingCallRequest, CallParameters> placeCollectCall() {
        return PLACE_COLLECT_CALL;
    }

    public static MethodDescriptor<AckRequest, ChatDeleteResponse> rejectCall() {
        return REJECT_CALL;
    }

    public static MethodDescriptor<ChatDeleteRequest, ChatDeleteResponse> deleteChat() {
        return DELETE_CHAT;
    }

    public static MethodDescriptor<AckRequest, ChatDeleteResponse> ackMessage() {
        return ACK_MESSAGE;
    }

    public static MethodDescriptor<OutgoingMessage, SendResult> sendMessage() {
        return SEND_MESSAGE;
    }

    public static MethodDescriptor<AckRequest, ChatDeleteResponse> sendToken() {
        return SEND_TOKEN;
    }

    /**
     * Full name "valneza.Api/pipe" with type SERVER_STREAMING; it must go through a streaming call
     * such as blockingServerStreamingCall, not blockingUnaryCall.
     */
    public static MethodDescriptor<PurchaseRequest, PipeEvent> pipe() {
        return PIPE;
    }

    /**
     * The only descriptor with the same type on both sides: a Signal request opens the stream and
     * Signal messages come back.
     */
    public static MethodDescriptor<Signal, Signal> room() {
        return ROOM;
    }

    /**
     * Unary, unlike room, although both carry Signal requests.
     */
    public static MethodDescriptor<Signal, ChatDeleteResponse> signal() {
        return SIGNAL;
    }

    /**
     * Creating a client is cheap: it holds the channel and default options, and withDeadlineAfter
     * or withInterceptors from AbstractStub return a new CallClient through build rather than
     * changing this one.
     */
    public static CallClient newCallClient(Channel channel) {
        return new CallClient(channel);
    }

    /**
     * Blocking client: each call waits for the reply and throws io.grpc.StatusRuntimeException on
     * failure.
     */
    public static final class CallClient extends AbstractStub<CallClient> {

        private CallClient(Channel channel) {
            super(channel);
        }

        /**
         * Used by build, so copies keep the channel and take the new options.
         */
        private CallClient(Channel channel, CallOptions callOptions) {
            super(channel, callOptions);
        }

        /**
         * AbstractStub calls this from its with-methods; returning a CallClient keeps the call
         * methods on each copy.
         */
        @Override
        protected CallClient build(Channel channel, CallOptions callOptions) {
            return new CallClient(channel, callOptions);
        }

        public CountResponse adjustCount(ChatDeleteRequest request) {
            // Blocks the calling thread until the reply or an error arrives, so it belongs off the
            // main thread; any deadline or interceptor in the stub's options applies to this
            // single call.
            return blockingUnaryCall(getChannel(), ADJUST_COUNT, getCallOptions(), request);
        }

        public ChatDeleteResponse getDefault(PurchaseRequest request) {
            return blockingUnaryCall(getChannel(), GET_DEFAULT, getCallOptions(), request);
        }

        public ChatDeleteResponse getDetail(ChatDeleteRequest request) {
            return blockingUnaryCall(getChannel(), GET_DETAIL, getCallOptions(), request);
        }

        public ExecuteResult execute(ExecutePayload request) {
            return blockingUnaryCall(getChannel(), EXECUTE, getCallOptions(), request);
        }

        public PhotoEntry getItem(PurchaseRequest request) {
            return blockingUnaryCall(getChannel(), GET_ITEM, getCallOptions(), request);
        }

        public IdResponse syncRecord(LocalRecord request) {
            return blockingUnaryCall(getChannel(), SYNC_RECORD, getCallOptions(), request);
        }

        public UploadResponse getUploadUrl(PurchaseRequest request) {
            return blockingUnaryCall(getChannel(), GET_UPLOAD_URL, getCallOptions(), request);
        }

        public CallInfo getUser(ChatDeleteRequest request) {
            return blockingUnaryCall(getChannel(), GET_USER, getCallOptions(), request);
        }

        public PointsResponse getPoints(ChatDeleteRequest request) {
            return blockingUnaryCall(getChannel(), GET_POINTS, getCallOptions(), request);
        }

        public UserListResponse listUsers(UserListQuery request) {
            return blockingUnaryCall(getChannel(), LIST_USERS, getCallOptions(), request);
        }

        public CountResponse getCount(ChatDeleteRequest request) {
            // Sends to "valneza.Api/getCount"; its argument and result types match adjustCount, so
            // the method name is all that separates the two at a call site.
            return blockingUnaryCall(getChannel(), GET_COUNT, getCallOptions(), request);
        }

        public ChatDeleteResponse getCoordinateInfo(AvatarResponse request) {
            return blockingUnaryCall(getChannel(), GET_COORDINATE_INFO, getCallOptions(), request);
        }

        public IdRecord getIdRecord(ChatDeleteRequest request) {
            return blockingUnaryCall(getChannel(), GET_ID_RECORD, getCallOptions(), request);
        }

        public ItemList listItems(ChatDeleteRequest request) {
            return blockingUnaryCall(getChannel(), LIST_ITEMS, getCallOptions(), request);
        }

        public ReviewList getReviews(ReviewRequest request) {
            return blockingUnaryCall(getChannel(), GET_REVIEWS, getCallOptions(), request);
        }

        public ModeList getModes(ChatDeleteRequest request) {
            return blockingUnaryCall(getChannel(), GET_MODES, getCallOptions(), request);
        }

        public ModeList getModesByType(ChatDeleteRequest request) {
            return blockingUnaryCall(getChannel(), GET_MODES_BY_TYPE, getCallOptions(), request);
        }

        public ChatDeleteResponse getNamedInfo(NamedRequest request) {
            return blockingUnaryCall(getChannel(), GET_NAMED_INFO, getCallOptions(), request);
        }

        public PairResult getPair(PairRequest request) {
            return blockingUnaryCall(getChannel(), GET_PAIR, getCallOptions(), request);
        }

        public ProfileResponse getProfile(PurchaseRequest request) {
            return blockingUnaryCall(getChannel(), GET_PROFILE, getCallOptions(), request);
        }

        public PurchaseReceipt getPurchaseReceipt(PurchaseDetails request) {
            return blockingUnaryCall(getChannel(), GET_PURCHASE_RECEIPT, getCallOptions(), request);
        }

        public RankingEntry getRankingEntry(RankingSearch request) {
            return blockingUnaryCall(getChannel(), GET_RANKING_ENTRY, getCallOptions(), request);
        }

        public RankingInfo getRanking(RankingRequest request) {
            return blockingUnaryCall(getChannel(), GET_RANKING, getCallOptions(), request);
        }

        public RecordResponse getRecord(RecordRequest request) {
            return blockingUnaryCall(getChannel(), GET_RECORD, getCallOptions(), request);
        }

        public SourceResult getSourceByKey(SourceKey request) {
            return blockingUnaryCall(getChannel(), GET_SOURCE_BY_KEY, getCallOptions(), request);
        }

        public SourceResult getSource(SourceQuery request) {
            return blockingUnaryCall(getChannel(), GET_SOURCE, getCallOptions(), request);
        }

        public RandomCallReportResponse randomCallReport(RandomCallReportRequest request) {
            return blockingUnaryCall(getChannel(), RANDOM_CALL_REPORT, getCallOptions(), request);
        }

        public ChatDeleteResponse userReport(UserReportRequest request) {
            return blockingUnaryCall(getChannel(), USER_REPORT, getCallOptions(), request);
        }

        public ChatDeleteResponse chatReport(ChatReportRequest request) {
            return blockingUnaryCall(getChannel(), CHAT_REPORT, getCallOptions(), request);
        }

        public ChatDeleteResponse messageReport(MessageReportRequest request) {
            return blockingUnaryCall(getChannel(), MESSAGE_REPORT, getCallOptions(), request);
        }

        public ChatDeleteResponse submitReview(ReviewRequest request) {
            return blockingUnaryCall(getChannel(), SUBMIT_REVIEW, getCallOptions(), request);
        }

        public CallParameters placeCall(OutgoingCallRequest request) {
            // placeCall and placeCollectCall take and return the same types; the choice between
            // them is made only by which method is called.
            return blockingUnaryCall(getChannel(), PLACE_CALL, getCallOptions(), request);
        }

        public CallParameters placeCollectCall(OutgoingCallRequest request) {
            return blockingUnaryCall(getChannel(), PLACE_COLLECT_CALL, getCallOptions(), request);
        }

        public ChatDeleteResponse rejectCall(AckRequest request) {
            // rejectCall, ackMessage and sendToken all send an AckRequest and return
            // ChatDeleteResponse.
            return blockingUnaryCall(getChannel(), REJECT_CALL, getCallOptions(), request);
        }

        public ChatDeleteResponse deleteChat(ChatDeleteRequest request) {
            return blockingUnaryCall(getChannel(), DELETE_CHAT, getCallOptions(), request);
        }

        public ChatDeleteResponse ackMessage(AckRequest request) {
            return blockingUnaryCall(getChannel(), ACK_MESSAGE, getCallOptions(), request);
        }

        public SendResult sendMessage(OutgoingMessage request) {
            return blockingUnaryCall(getChannel(), SEND_MESSAGE, getCallOptions(), request);
        }

        public ChatDeleteResponse sendToken(AckRequest request) {
            return blockingUnaryCall(getChannel(), SEND_TOKEN, getCallOptions(), request);
        }

        /**
         * Opens the pipe. The iterator blocks for each next push and ends when the server closes
         * the stream; cancel the surrounding io.grpc.Context to close it from this side.
         */
        public Iterator<PipeEvent> pipe(PurchaseRequest request) {
            // Returns as soon as the stream is started; a failure shows up as
            // StatusRuntimeException from hasNext or next, not from this method. A caller that
            // stops reading before the end should cancel the context, or the stream stays open.
            return blockingServerStreamingCall(getChannel(), PIPE, getCallOptions(), request);
        }

        /**
         * Joins a call's room (request.callId): the iterator gives "joined" first, then what is
         * signalled to this side, and ends when the room closes; cancel the surrounding
         * io.grpc.Context to leave.
         */
        public Iterator<Signal> room(Signal request) {
            // As with pipe, failures surface while iterating. This stream only carries signals
            // toward this side, so anything this side wants to say to the room has to go through
            // signal.
            return blockingServerStreamingCall(getChannel(), ROOM, getCallOptions(), request);
        }

        /** Sends one signal into a call's room (request.callId). */
        public ChatDeleteResponse signal(Signal request) {
            // A unary call, so it returns once the server has answered for this one signal.
            return blockingUnaryCall(getChannel(), SIGNAL, getCallOptions(), request);
        }
    }
}
