package com.valneza.testing;

import com.valneza.backend.server.BackendServer;
import com.valneza.util.rpc.AsyncCalls;

import java.io.IOException;
import java.lang.reflect.Field;

import io.grpc.ManagedChannel;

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
}
