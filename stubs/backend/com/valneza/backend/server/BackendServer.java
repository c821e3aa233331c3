// Stand-in for the app's server (test scope): the gRPC server and the upload endpoint on localhost.
package com.valneza.backend.server;

import com.valneza.backend.proto.client.RegistrationApi;
import com.valneza.backend.proto.client.Requests;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import io.grpc.Context;
import io.grpc.Contexts;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;
import io.grpc.Server;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.ServerInterceptors;
import io.grpc.ServerServiceDefinition;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.ServerCalls;

/**
 * The app's server on this machine: gRPC service "valneza.Api" (every call of the app's
 * RegistrationApi stub; the session token header picks the user, UNAUTHENTICATED without a valid
 * one, PERMISSION_DENIED for a suspended user) and "valneza.Requests" (sign-up, no session),
 * both built from the app's own method descriptors, plus the HTTP upload and photo endpoint
 * (FileServer). All state is in memory (Backend) and gone when the server stops.
 *
 * Standalone: {@code mvn -B -q test-compile exec:java -Dexec.classpathScope=test
 * -Dexec.mainClass=com.valneza.backend.server.BackendServer [-Dexec.args="50051 8080"]}.
 */
public final class BackendServer {

    /** The ports the app is set up for: resource strings server_port and photo_base_url. */
    public static final int GRPC_PORT = 50051;
    public static final int HTTP_PORT = 8080;
    public static final String HOST = "localhost";

    /** The header the app's AsyncCalls sends the session token in. */
    static final Metadata.Key<String> SESSION_TOKEN = Metadata.Key.of("session-token", Metadata.ASCII_STRING_MARSHALLER);
    private static final Context.Key<Account> ACCOUNT = Context.key("account");

    /** One call's work on the backend for the signed-in account (null on valneza.Requests). */
    private interface Work<Q, R> {
        R run(Backend backend, Account me, Q request);
    }

    private final Backend backend;
    private final FileServer files;
    private final Server server;
    private volatile boolean verbose;
    private volatile boolean unavailable;

    private BackendServer(Backend backend, FileServer files, int grpcPort) throws IOException {
        this.backend = backend;
        this.files = files;
        this.server = NettyServerBuilder.forAddress(new InetSocketAddress(HOST, grpcPort))
                .addService(ServerInterceptors.intercept(api(), new Authenticate()))
                .addService(requests())
                .build()
                .start();
    }

    /** Starts on the app's ports (50051 and 8080). */
    public static BackendServer start() throws IOException {
        return start(GRPC_PORT, HTTP_PORT);
    }

    /** Starts on these ports (0: any free one); upload URLs point at the HTTP port. */
    public static BackendServer start(int grpcPort, int httpPort) throws IOException {
        Backend backend = new Backend();
        FileServer files = new FileServer(backend, HOST, httpPort);
        backend.uploadBase = "https://" + HOST + ":" + files.port() + "/upload/";
        try {
            return new BackendServer(backend, files, grpcPort);
        } catch (IOException | RuntimeException e) {
            files.stop();
            throw e;
        }
    }

    public int port() {
        return server.getPort();
    }

    public int httpPort() {
        return files.port();
    }

    /** How long a paid call minute lasts (a minute unless a test shortens it). */
    public void setCallMinuteMillis(long millis) {
        synchronized (backend) {
            backend.minuteMs = millis;
        }
    }

    /** The FCM data messages (Firebase's data payload) the server sent the user since the last call. */
    public List<Map<String, String>> takePushes(long userId) {
        synchronized (backend) {
            return backend.takePushes(userId);
        }
    }

    /** How many messages to the user wait for its ack. */
    public int unacked(long userId) {
        synchronized (backend) {
            return backend.unacked(userId);
        }
    }

    /** What users reported, oldest first (a chat's with its transcript). */
    public List<String> reports() {
        synchronized (backend) {
            return new ArrayList<>(backend.reports);
        }
    }

    /** While set, every call of the app's API answers UNAVAILABLE, as a server that is down. */
    public void setUnavailable(boolean unavailable) {
        this.unavailable = unavailable;
    }

    /** While set, the HTTP side answers every upload 503, as an upload server failing. */
    public void setUploadsFailing(boolean failing) {
        files.failing = failing;
    }

    /** Stops both endpoints and waits until the ports are free. */
    public void stop() {
        synchronized (backend) {
            backend.closePipes();
            backend.closeRooms();
        }
        server.shutdownNow();
        try {
            server.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        files.stop();
    }

    public static void main(String[] args) throws Exception {
        BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : GRPC_PORT,
                args.length > 1 ? Integer.parseInt(args[1]) : HTTP_PORT);
        server.verbose = true;
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("backend: gRPC on " + HOST + ":" + server.port() + ", photos on https://" + HOST + ":"
                + server.httpPort() + "/photos/ (Ctrl-C stops)");
        server.server.awaitTermination();
    }

    private ServerServiceDefinition api() {
        ServerServiceDefinition.Builder api = ServerServiceDefinition.builder(RegistrationApi.SERVICE_NAME);
        unary(api, RegistrationApi.adjustCount(), Backend::adjustCount);
        unary(api, RegistrationApi.getDefault(), Backend::getDefault);
        unary(api, RegistrationApi.getDetail(), Backend::getDetail);
        unary(api, RegistrationApi.execute(), Backend::execute);
        unary(api, RegistrationApi.getItem(), Backend::getItem);
        unary(api, RegistrationApi.syncRecord(), Backend::syncRecord);
        unary(api, RegistrationApi.getUploadUrl(), Backend::getUploadUrl);
        unary(api, RegistrationApi.getUser(), Backend::getUser);
        unary(api, RegistrationApi.getPoints(), Backend::getPoints);
        unary(api, RegistrationApi.listUsers(), Backend::listUsers);
        unary(api, RegistrationApi.getCount(), Backend::getCount);
        unary(api, RegistrationApi.getCoordinateInfo(), Backend::getCoordinateInfo);
        unary(api, RegistrationApi.getIdRecord(), Backend::getIdRecord);
        unary(api, RegistrationApi.listItems(), Backend::listItems);
        unary(api, RegistrationApi.getReviews(), Backend::getReviews);
        unary(api, RegistrationApi.getModes(), Backend::getModes);
        unary(api, RegistrationApi.getModesByType(), Backend::getModesByType);
        unary(api, RegistrationApi.getNamedInfo(), Backend::getNamedInfo);
        unary(api, RegistrationApi.getPair(), Backend::getPair);
        unary(api, RegistrationApi.getProfile(), Backend::getProfile);
        unary(api, RegistrationApi.getPurchaseReceipt(), Backend::getPurchaseReceipt);
        unary(api, RegistrationApi.getRankingEntry(), Backend::getRankingEntry);
        unary(api, RegistrationApi.getRanking(), Backend::getRanking);
        unary(api, RegistrationApi.getRecord(), Backend::getRecord);
        unary(api, RegistrationApi.getSourceByKey(), Backend::getSourceByKey);
        unary(api, RegistrationApi.getSource(), Backend::getSource);
        unary(api, RegistrationApi.randomCallReport(), Backend::randomCallReport);
        unary(api, RegistrationApi.userReport(), Backend::userReport);
        unary(api, RegistrationApi.chatReport(), Backend::chatReport);
        unary(api, RegistrationApi.messageReport(), Backend::messageReport);
        unary(api, RegistrationApi.submitReview(), Backend::submitReview);
        unary(api, RegistrationApi.placeCall(), Backend::placeCall);
        unary(api, RegistrationApi.placeCollectCall(), Backend::placeCollectCall);
        unary(api, RegistrationApi.rejectCall(), Backend::rejectCall);
        unary(api, RegistrationApi.deleteChat(), Backend::deleteChat);
        unary(api, RegistrationApi.ackMessage(), Backend::ackMessage);
        unary(api, RegistrationApi.sendMessage(), Backend::sendMessage);
        unary(api, RegistrationApi.sendToken(), Backend::sendToken);
        unary(api, RegistrationApi.signal(), Backend::signal);
        api.addMethod(RegistrationApi.room(), ServerCalls.asyncServerStreamingCall((request, observer) -> {
            synchronized (backend) {
                try {
                    backend.room(ACCOUNT.get(), request, observer);
                } catch (StatusRuntimeException e) {
                    observer.onError(e);
                }
            }
        }));
        api.addMethod(RegistrationApi.pipe(), ServerCalls.asyncServerStreamingCall((request, observer) -> {
            synchronized (backend) {
                backend.openPipe(ACCOUNT.get(), observer);
            }
        }));
        return api.build();
    }

    private ServerServiceDefinition requests() {
        ServerServiceDefinition.Builder requests = ServerServiceDefinition.builder(Requests.SERVICE_NAME);
        unary(requests, Requests.signUp(), Backend::signUp);
        unary(requests, Requests.upload(), Backend::upload);
        unary(requests, Requests.send(), Backend::send);
        return requests.build();
    }

    private <Q, R> void unary(ServerServiceDefinition.Builder service, MethodDescriptor<Q, R> method, Work<Q, R> work) {
        service.addMethod(method, ServerCalls.asyncUnaryCall((request, response) -> {
            R reply;
            try {
                synchronized (backend) {
                    reply = work.run(backend, ACCOUNT.get(), request);
                }
            } catch (StatusRuntimeException e) {
                log(method, e.getStatus());
                response.onError(e);
                return;
            } catch (RuntimeException e) {
                e.printStackTrace();
                log(method, Status.INTERNAL);
                response.onError(Status.INTERNAL.withDescription(e.toString()).asRuntimeException());
                return;
            }
            log(method, Status.OK);
            response.onNext(reply);
            response.onCompleted();
        }));
    }

    private void log(MethodDescriptor<?, ?> method, Status status) {
        if (verbose) {
            System.out.println(method.getFullMethodName() + " " + status.getCode()
                    + (status.getDescription() != null ? " (" + status.getDescription() + ")" : ""));
        }
    }

    /** The session token header to the signed-in account, in the call's Context. */
    private final class Authenticate implements ServerInterceptor {
        @Override
        public <Q, R> ServerCall.Listener<Q> interceptCall(ServerCall<Q, R> call, Metadata headers,
                                                          ServerCallHandler<Q, R> next) {
            Account me;
            synchronized (backend) {
                me = backend.signedIn(headers.get(SESSION_TOKEN));
            }
            Status refused = unavailable ? Status.UNAVAILABLE.withDescription("the server is down")
                    : me == null ? Status.UNAUTHENTICATED.withDescription("no valid session")
                    : me.blocked ? Status.PERMISSION_DENIED.withDescription("the account is suspended") : null;
            if (refused != null) {
                log(call.getMethodDescriptor(), refused);
                call.close(refused, new Metadata());
                return new ServerCall.Listener<Q>() {
                };
            }
            return Contexts.interceptCall(Context.current().withValue(ACCOUNT, me), call, headers, next);
        }
    }
}
