package com.bratalia;

import java.net.BindException;

import server.ReaderServer;

/**
 * Starts the stand-in server (stubs/server) once per test JVM, on the ports the app's URLs imply;
 * the surefire settings (hosts file, trust store) point the app at it.
 */
public final class TestServer {
    private static boolean started;

    private TestServer() {
    }

    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        try {
            ReaderServer.main(new String[]{System.getProperty("server.data"), System.getProperty("server.assets")});
        } catch (BindException e) {
            // already listening: started by an earlier sandbox of this JVM, or by stubs/server/run.sh
        }
        started = true;
    }
}
