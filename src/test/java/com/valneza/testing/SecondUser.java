package com.valneza.testing;

import com.valneza.api.grpc.message.proto.MessageProto.IncomingMessage;
import com.valneza.api.grpc.message.proto.MessageProto.OutgoingMessage;
import com.valneza.api.grpc.message.proto.MessageProto.PipeEvent;
import com.valneza.api.grpc.message.proto.MessageProto.SendResult;
import com.valneza.api.rpc.registration.nano.RegistrationProto.AckRequest;
import com.valneza.api.rpc.registration.nano.RegistrationProto.ChatDeleteRequest;
import com.valneza.api.rpc.registration.nano.RegistrationProto.PurchaseRequest;
import com.valneza.backend.proto.catalog.messages.Catalog.PurchaseDetails;
import com.valneza.backend.proto.client.RegistrationApi;
import com.valneza.backend.proto.client.Requests;
import com.valneza.backend.proto.ranking.messages.RankingData.CallInfo;
import com.valneza.backend.proto.ranking.messages.RankingData.SignUpRequest;
import com.valneza.backend.proto.ranking.messages.RankingData.SignUpResult;
import com.valneza.backend.proto.ranking.messages.RankingData.UploadRequest;
import com.valneza.proto.api.call.model.CallProto.CallParameters;
import com.valneza.proto.api.call.model.CallProto.OutgoingCallRequest;
import com.valneza.proto.api.call.model.CallProto.ReviewRequest;
import com.valneza.proto.api.call.model.CallProto.Signal;
import com.valneza.remote.api.rtc.model.RtcProto.SdpDescription;

import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import io.grpc.ClientInterceptors;
import io.grpc.ManagedChannel;
import io.grpc.Metadata;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.okhttp.OkHttpChannelBuilder;
import io.grpc.stub.MetadataUtils;

/**
 * Another user of the backend stand-in, signed in over a channel of its own with the app's client
 * stubs, so that messages and calls reach the app's user from someone else.
 */
public final class SecondUser implements AutoCloseable {

    private final ManagedChannel channel;
    public final CallInfo user;
    private final RegistrationApi.CallClient api;

    private SecondUser(ManagedChannel channel, SignUpResult session) {
        this.channel = channel;
        this.user = session.user;
        Metadata headers = new Metadata();
        headers.put(Metadata.Key.of("session-token", Metadata.ASCII_STRING_MARSHALLER), session.accessToken);
        api = RegistrationApi.newCallClient(ClientInterceptors.intercept(channel,
                MetadataUtils.newAttachHeadersInterceptor(headers)));
    }

    /** Signs in with key on localhost:port, signing up first (name, gender 1/2) when it is new. */
    public static SecondUser signIn(int port, String key, String name, int gender) {
        ManagedChannel channel = OkHttpChannelBuilder.forAddress("localhost", port).usePlaintext().build();
        Requests.RequestContext requests = Requests.newRequestContext(channel);
        SignUpRequest signUp = new SignUpRequest();
        signUp.password = key;
        signUp.email = "device-" + key;
        try {
            return new SecondUser(channel, requests.signUp(signUp));
        } catch (StatusRuntimeException e) {
            if (e.getStatus().getCode() != Status.Code.NOT_FOUND) {
                channel.shutdownNow();
                throw e;
            }
        }
        UploadRequest upload = new UploadRequest();
        upload.sessionKey = key;
        upload.callInfo = new CallInfo();
        upload.callInfo.name = name;
        upload.callInfo.gender = gender;
        upload.callInfo.birthDate = "1996-04-01";
        return new SecondUser(channel, requests.upload(upload).data);
    }

    /** The API as this user. */
    public RegistrationApi.CallClient api() {
        return api;
    }

    public SendResult sendMessage(long recipientId, String text) {
        OutgoingMessage message = new OutgoingMessage();
        message.type = 1;
        message.uuid = UUID.randomUUID().toString();
        message.recipientId = recipientId;
        message.content = text;
        return api.sendMessage(message);
    }

    /** The next message pushed on this user's pipe (unacked ones come first), acked; null after 5 s without one. */
    public IncomingMessage nextMessage() {
        try {
            Iterator<PipeEvent> pipe = api.withDeadlineAfter(5, TimeUnit.SECONDS).pipe(new PurchaseRequest());
            while (pipe.hasNext()) {
                PipeEvent event = pipe.next();
                if (event.message != null && event.message.length > 0) {
                    IncomingMessage message = IncomingMessage.parseFrom(event.message);
                    AckRequest ack = new AckRequest();
                    ack.ackId = message.ackId;
                    api.ackMessage(ack);
                    return message;
                }
            }
        } catch (StatusRuntimeException | java.io.IOException e) {
            // no message in time
        }
        return null;
    }

    /** Buys hearts (a billing pack such as "h.50"); answers the new balance. */
    public int buyHearts(String productId) {
        PurchaseDetails purchase = new PurchaseDetails();
        purchase.productId = productId;
        purchase.orderId = UUID.randomUUID().toString();
        purchase.token = "token";
        return api.getPurchaseReceipt(purchase).point;
    }

    /**
     * A paid call at the callee's rate, or a collect call, with its offer in the call's room: the
     * callee's pipe rings.
     */
    public CallParameters call(long peerId, boolean collect) {
        ChatDeleteRequest peer = new ChatDeleteRequest();
        peer.value = peerId;
        OutgoingCallRequest request = new OutgoingCallRequest();
        request.peerId = peerId;
        request.rate = api.getUser(peer).callRate;
        CallParameters placed = collect ? api.placeCollectCall(request) : api.placeCall(request);
        signal(placed.callId, "offer", 0);
        return placed;
    }

    /** This user's pipe (open it before what it should hear is pushed). */
    public Iterator<PipeEvent> pipe() {
        return api.pipe(new PurchaseRequest());
    }

    /** Joins a call's room: "joined" first, then what the other side and the server signal. */
    public Iterator<Signal> join(String callId) {
        Signal join = new Signal();
        join.callId = callId;
        join.type = "join";
        return api.room(join);
    }

    /** Answers a ringing call: joins its room, sends the answer and a candidate, and connects. */
    public Iterator<Signal> answer(String callId) {
        Iterator<Signal> room = join(callId);
        signal(callId, "answer", 0);
        signal(callId, "candidate", 0);
        signal(callId, "connected", 0);
        return room;
    }

    /** One signal into a call's room: an offer or answer gets a plain SDP, "bye" the value as reason. */
    public void signal(String callId, String type, int value) {
        Signal signal = new Signal();
        signal.callId = callId;
        signal.type = type;
        signal.value = value;
        if (type.equals("offer") || type.equals("answer")) {
            signal.sdp = new SdpDescription();
            signal.sdp.type = type.equals("offer") ? 0 : 2;
            signal.sdp.sdp = "v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\n";
        } else if (type.equals("candidate")) {
            signal.sdpMid = "audio";
            signal.candidate = "candidate:1 1 udp 2122260223 127.0.0.1 50000 typ host";
        }
        api.signal(signal);
    }

    /** Gives the other side of a connected call a gift (its code, as Catalog.gifts has it). */
    public void gift(String callId, String code) {
        Signal signal = new Signal();
        signal.callId = callId;
        signal.type = "gift";
        signal.gift = code;
        api.signal(signal);
    }

    /** The caller's review of a call. */
    public void review(String callId, int rating) {
        ReviewRequest review = new ReviewRequest();
        review.callId = callId;
        review.rating = rating;
        api.submitReview(review);
    }

    @Override
    public void close() {
        channel.shutdownNow();
    }
}
