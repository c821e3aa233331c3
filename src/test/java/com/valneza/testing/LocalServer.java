package com.valneza.testing;

import com.valneza.App;
import com.valneza.backend.proto.ranking.messages.RankingData.LocationResponse;
import com.valneza.backend.proto.ranking.messages.RankingData.SignUpResult;
import com.valneza.backend.server.BackendServer;
import com.valneza.data.model.realm.User;
import com.valneza.data.model.type.Gender;
import com.valneza.observable.request.ProfileUploader;
import com.valneza.observable.request.RequestLoader;
import com.valneza.util.rpc.AsyncCalls;

import java.io.IOException;
import java.lang.reflect.Field;

import io.grpc.ManagedChannel;
import io.grpc.Status;
import io.realm.Realm;

import org.threeten.bp.LocalDate;

/**
 * The backend stand-in on the app's ports (server_port, photo_base_url) for a test class. The
 * app's channel is opened anew: one left from an earlier class of the same sandbox, which found
 * no server, would still be backing off and fail each call at once.
 */
public final class LocalServer {

    private LocalServer() {
    }

    public static BackendServer start() throws IOException {
        BackendServer server = BackendServer.start();
        try {
            Field field = AsyncCalls.class.getDeclaredField("channel");
            field.setAccessible(true);
            synchronized (AsyncCalls.class) {
                ManagedChannel channel = (ManagedChannel) field.get(null);
                if (channel != null) {
                    channel.shutdownNow();
                    field.set(null, null);
                }
            }
        } catch (ReflectiveOperationException e) {
            server.stop();
            throw new IllegalStateException(e);
        }
        return server;
    }

    /** Empties the local store: it outlives a test class, and another class's server gave out the same ids. */
    public static void clearLocalStore() {
        Realm.getDefaultInstance().executeTransaction(Realm::deleteAll);
    }

    /** signIn with the local store emptied first. */
    public static long signInAnew(App app, String key, String name) {
        clearLocalStore();
        return signIn(app, key, name);
    }

    /** Signs the app in with key through its own calls, signing up (as name) when the key is new; the user id. */
    public static long signIn(App app, String key, String name) {
        SignUpResult result;
        try {
            result = RequestLoader.create(new LocationResponse(), "device", key).toBlocking().single();
        } catch (RuntimeException e) {
            if (Status.fromThrowable(e).getCode() != Status.Code.NOT_FOUND) {
                throw e;
            }
            result = ProfileUploader.create(key, new LocationResponse(), null, Gender.FEMALE, name, "device", "0",
                    LocalDate.of(1995, 5, 5), null, null).toBlocking().single();
        }
        app.repository.saveSession(result.accessToken, new User(result.user), result.friends);
        return result.user.id;
    }
}
