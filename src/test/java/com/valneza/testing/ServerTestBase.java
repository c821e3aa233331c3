package com.valneza.testing;

import com.valneza.backend.server.BackendServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import java.io.IOException;

/**
 * A test class against the backend stand-in: the server runs on the app's ports (see
 * {@link LocalServer#start()}) while the class runs.
 */
public abstract class ServerTestBase {

    protected static BackendServer server;

    @BeforeClass
    public static void startServer() throws IOException {
        server = LocalServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }
}
