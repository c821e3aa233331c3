package com.valneza.util.rpc;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.valneza.App;
import com.valneza.R;
import com.valneza.backend.proto.client.RegistrationApi;
import com.valneza.backend.proto.client.Requests;
import com.valneza.data.SessionManager;
import com.valneza.ui.alert.UnauthorizedActivity;

import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.ClientCall;
import io.grpc.ClientInterceptor;
import io.grpc.ClientInterceptors;
import io.grpc.ForwardingClientCall;
import io.grpc.ForwardingClientCallListener;
import io.grpc.ManagedChannel;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;
import io.grpc.Status;
import io.grpc.okhttp.OkHttpChannelBuilder;
import io.grpc.stub.MetadataUtils;
import rx.functions.Action1;
import rx.functions.Func1;

/**
 * Runs a server call on the caller's thread: the function gets a blocking stub and its result is
 * returned. A failed call throws io.grpc.StatusRuntimeException. One plaintext gRPC channel is
 * opened lazily to the host and port of the resource strings server_host / server_port; while a
 * user is signed in, every call carries the session token in the {@link #SESSION_TOKEN} header, and
 * a call the server refuses for that token (UNAUTHENTICATED) opens UnauthorizedActivity, which signs
 * out and returns to the sign-in screen.
 */
public class AsyncCalls {

    /** Header with SessionManager.getSessionToken() of the signed-in user. */
    public static final Metadata.Key<String> SESSION_TOKEN =
            Metadata.Key.of("session-token", Metadata.ASCII_STRING_MARSHALLER);

    private static Context context;
    private static ManagedChannel channel;

    /**
     * Called once from App.onCreate; the application context gives the server address and the
     * session.
     */
    public static void init(Context context) {
        AsyncCalls.context = context.getApplicationContext();
    }

    /** A call on the API stub, returning its reply. */
    public static <R> R query(Func1<RegistrationApi.CallClient, R> call) {
        return call.call(RegistrationApi.newCallClient(sessionChannel()));
    }

    /** A call on the API stub whose reply is not used. */
    public static void execute(Action1<RegistrationApi.CallClient> call) {
        call.call(RegistrationApi.newCallClient(sessionChannel()));
    }

    /** A call on the sign-up stub (sign-up, profile upload, text), returning its reply. */
    public static <R> R queryContext(Func1<Requests.RequestContext, R> call) {
        return call.call(Requests.newRequestContext(sessionChannel()));
    }

    private static synchronized ManagedChannel channel() {
        if (channel == null) {
            if (context == null) {
                throw new IllegalStateException("AsyncCalls.init(Context) was not called");
            }
            String host = context.getString(R.string.server_host);
            int port = Integer.parseInt(context.getString(R.string.server_port));
            channel = OkHttpChannelBuilder.forAddress(host, port)
                    .usePlaintext()
                    .build();
        }
        return channel;
    }

    /**
     * The channel, with the session token attached when a user is signed in.
     */
    private static Channel sessionChannel() {
        ManagedChannel channel = channel();
        SessionManager session = App.get(context).repository;
        if (session == null || session.isLoggedOut()) {
            return channel;
        }
        String token = session.getSessionToken();
        Metadata headers = new Metadata();
        headers.put(SESSION_TOKEN, token);
        return ClientInterceptors.intercept(channel, MetadataUtils.newAttachHeadersInterceptor(headers),
                new SessionRefusedInterceptor(token));
    }

    /**
     * Watches each call made with a session token: when the server answers UNAUTHENTICATED and
     * that token is still the session's, UnauthorizedActivity is opened on the main thread.
     */
    private static final class SessionRefusedInterceptor implements ClientInterceptor {
        private final String token;

        SessionRefusedInterceptor(String token) {
            this.token = token;
        }

        @Override
        public <ReqT, RespT> ClientCall<ReqT, RespT> interceptCall(MethodDescriptor<ReqT, RespT> method,
                CallOptions callOptions, Channel next) {
            return new ForwardingClientCall.SimpleForwardingClientCall<ReqT, RespT>(next.newCall(method, callOptions)) {
                @Override
                public void start(Listener<RespT> responseListener, Metadata headers) {
                    super.start(new ForwardingClientCallListener.SimpleForwardingClientCallListener<RespT>(responseListener) {
                        @Override
                        public void onClose(Status status, Metadata trailers) {
                            if (status.getCode() == Status.Code.UNAUTHENTICATED) {
                                new Handler(Looper.getMainLooper()).post(() -> onSessionRefused(token));
                            }
                            super.onClose(status, trailers);
                        }
                    }, headers);
                }
            };
        }
    }

    /** The last token the server refused; touched on the main thread only. */
    private static String refusedToken;

    /** Several refused calls of one session open the screen once. */
    private static void onSessionRefused(String token) {
        SessionManager session = App.get(context).repository;
        if (token.equals(refusedToken) || session == null || session.isLoggedOut()
                || !token.equals(session.getSessionToken())) {
            return;
        }
        refusedToken = token;
        context.startActivity(new Intent(context, UnauthorizedActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
