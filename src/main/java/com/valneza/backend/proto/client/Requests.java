/*
 * Builds its three unary descriptors through RegistrationApi.method, so both services name and
 * marshal calls the same way, and RequestContext passes them with the stub's channel and options
 * to ClientCalls. Full names come out as "valneza.Requests/signUp", "valneza.Requests/upload" and
 * "valneza.Requests/send", separate from every "valneza.Api/..." name, so one channel can carry
 * both services.
 */
package com.valneza.backend.proto.client;

import com.google.protobuf.nano.MessageNano;
import com.valneza.api.rpc.registration.nano.RegistrationProto.AckRequest;
import com.valneza.api.rpc.user.nano.UserProto.TextResponse;
import com.valneza.backend.proto.ranking.messages.RankingData.SignUpRequest;
import com.valneza.backend.proto.ranking.messages.RankingData.SignUpResult;
import com.valneza.backend.proto.ranking.messages.RankingData.UploadRequest;
import com.valneza.backend.proto.ranking.messages.RankingData.UploadResult;

import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.MethodDescriptor;
import io.grpc.protobuf.nano.MessageNanoFactory;
import io.grpc.stub.AbstractStub;

import static io.grpc.stub.ClientCalls.blockingUnaryCall;

/**
 * The calls that need no session, gRPC service "valneza.Requests": sign-up, the sign-up profile
 * upload and sending a text. Same style as {@link RegistrationApi}; the blocking client is
 * {@link RequestContext}.
 */
public final class Requests {

    /**
     * A server must register these calls under this exact name; sharing a request type with a
     * valneza.Api call does not route a call there.
     */
    public static final String SERVICE_NAME = "valneza.Requests";

    private Requests() {
    }

    /**
     * Same as the unary helper in RegistrationApi but with this service's name; calling
     * RegistrationApi.method initializes that class, so its descriptors are built along with
     * these.
     */
    private static <Req extends MessageNano, Resp extends MessageNano> MethodDescriptor<Req, Resp> unary(
            String name, MessageNanoFactory<Req> request, MessageNanoFactory<Resp> response) {
        return RegistrationApi.method(MethodDescriptor.MethodType.UNARY, SERVICE_NAME, name, request, response);
    }

    private static final MethodDescriptor<SignUpRequest, SignUpResult> SIGN_UP =
            unary("signUp", SignUpRequest::new, SignUpResult::new);
    private static final MethodDescriptor<UploadRequest, UploadResult> UPLOAD =
            unary("upload", UploadRequest::new, UploadResult::new);
    /**
     * SEND maps AckRequest to TextResponse, while the valneza.Api calls that take AckRequest reply
     * with ChatDeleteResponse; the two services are told apart by name, not by type.
     */
    private static final MethodDescriptor<AckRequest, TextResponse> SEND =
            unary("send", AckRequest::new, TextResponse::new);

    public static MethodDescriptor<SignUpRequest, SignUpResult> signUp() {
        return SIGN_UP;
    }

    public static MethodDescriptor<UploadRequest, UploadResult> upload() {
        return UPLOAD;
    }

    public static MethodDescriptor<AckRequest, TextResponse> send() {
        return SEND;
    }

    /**
     * Cheap to create; withDeadlineAfter and the other with-methods return a copy through build
     * instead of changing this client.
     */
    public static RequestContext newRequestContext(Channel channel) {
        return new RequestContext(channel);
    }

    /**
     * Blocking client: each call waits for the reply and throws io.grpc.StatusRuntimeException on
     * failure.
     */
    public static final class RequestContext extends AbstractStub<RequestContext> {

        private RequestContext(Channel channel) {
            super(channel);
        }

        private RequestContext(Channel channel, CallOptions callOptions) {
            super(channel, callOptions);
        }

        /**
         * Called by AbstractStub's with-methods; returning a RequestContext keeps the call methods
         * on each copy.
         */
        @Override
        protected RequestContext build(Channel channel, CallOptions callOptions) {
            return new RequestContext(channel, callOptions);
        }

        /**
         * Blocks the calling thread until the reply, so it belongs off the main thread; a deadline
         * set with withDeadlineAfter on this client bounds the wait.
         */
        public SignUpResult signUp(SignUpRequest request) {
            return blockingUnaryCall(getChannel(), SIGN_UP, getCallOptions(), request);
        }

        public UploadResult upload(UploadRequest request) {
            return blockingUnaryCall(getChannel(), UPLOAD, getCallOptions(), request);
        }

        public TextResponse send(AckRequest request) {
            return blockingUnaryCall(getChannel(), SEND, getCallOptions(), request);
        }
    }
}
