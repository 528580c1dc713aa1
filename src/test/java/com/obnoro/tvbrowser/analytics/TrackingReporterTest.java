/*
 * Fires three tracking reports and checks that each one reaches the local server's request log: a
 * page-open GET, a home-exposure POST and a play-begin GET. The log is polled until three requests
 * show up or ten seconds pass. Each expected pattern then only has to be found somewhere in the
 * log, so the order in which the requests arrive does not matter.
 */
package com.obnoro.tvbrowser.analytics;

import static org.junit.Assert.*;

import com.obnoro.tvbrowser.ServerTest;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class TrackingReporterTest extends ServerTest {

    @Test
    public void logsReachTheServer() throws Exception {
        TrackingReporter.reportWebPageOpen("http://web.example/a?b=c");
        TrackingReporter.reportHomeExpose("home", "Films", "grid", "3", "Films", false);
        TrackingReporter.reportPlayBegin("v1", "http://media.example/video/1.mp4?a=1&b=2");
        String[] expected = {
                "GET http://log-stats.example/browser.gif\\?.*&type=page_open&url=http%3A%2F%2Fweb.example%2Fa%3Fb%3Dc\\b",
                "POST http://rec-stats.example/col/list_show_app\\n.*\\bcategory=Films\\b.*",
                "GET http://log-stats.example/play.gif\\?.*&type=play&.*\\bplay_url=http%3A%2F%2Fmedia.example%2Fvideo%2F1.mp4%3Fa%3D1%26b%3D2\\b"};
        String log = "";
        // Rereads the whole log every 50 ms for up to ten seconds; the file may not exist yet
        // while the first report is still in flight, so the log counts as empty until it does.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            log = server.logFile().exists() ? FileUtils.readFileToString(server.logFile(), "UTF-8") : "";
            // Splits only before a line that starts a new GET or POST, so a POST body on its own
            // line stays with its request, and three pieces mean at least three requests.
            if (log.split("\n(?=GET|POST)").length >= 3) {
                break;
            }
        }
        for (String line : expected) {
            // The trailing \b stops a longer value from passing, for example a URL ending in
            // b%3Dc3 where b%3Dc is expected.
            assertTrue(line + " in " + log, Pattern.compile(line).matcher(log).find());
        }
    }
}
