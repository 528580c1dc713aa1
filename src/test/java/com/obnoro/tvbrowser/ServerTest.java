package com.obnoro.tvbrowser;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;

import java.io.File;
import java.nio.file.Files;

import server.StubServer;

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
}
