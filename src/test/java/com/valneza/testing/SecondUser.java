package com.valneza.testing;

import com.valneza.api.grpc.message.proto.MessageProto.OutgoingMessage;
import com.valneza.api.grpc.message.proto.MessageProto.SendResult;
import com.valneza.api.rpc.registration.nano.RegistrationProto.ChatDeleteRequest;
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

import java.util.UUID;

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

    /** Buys hearts (a billing pack such as "h.50"); answers the new balance. */
    public int buyHearts(String productId) {
        PurchaseDetails purchase = new PurchaseDetails();
        purchase.productId = productId;
        purchase.orderId = UUID.randomUUID().toString();
        purchase.token = "token";
        return api.getPurchaseReceipt(purchase).point;
    }

    /** A paid call at the callee's rate, or a collect call; the callee's pipe rings. */
    public CallParameters call(long peerId, boolean collect) {
        ChatDeleteRequest peer = new ChatDeleteRequest();
        peer.value = peerId;
        OutgoingCallRequest request = new OutgoingCallRequest();
        request.peerId = peerId;
        request.rate = api.getUser(peer).callRate;
        return collect ? api.placeCollectCall(request) : api.placeCall(request);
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
