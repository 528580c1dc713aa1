package com.obnoro.tvbrowser;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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

    /** The first view under view (itself included) whose text is exactly text, or null. */
    protected static View viewWithText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = viewWithText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
