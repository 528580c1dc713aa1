package com.obnoro.tvbrowser;

import android.os.Looper;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import server.StubServer;

import static org.robolectric.Shadows.shadowOf;

/** Starts the stand-in server on a copy of the shipped data, on the port the proxy setting names. */
public abstract class ServerTest {

    protected static StubServer server;
    protected static File data;

    @BeforeClass
    public static void startServer() throws Exception {
        data = Files.createTempDirectory("data").toFile();
        FileUtils.copyDirectory(new File("stubs/server/data"), data);
        server = StubServer.start(data, Integer.getInteger("http.proxyPort"), new File(data, "requests.log"));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Lets the main looper run until the condition holds, for ten seconds at most. */
    protected static boolean idleUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return condition.call();
    }
}
