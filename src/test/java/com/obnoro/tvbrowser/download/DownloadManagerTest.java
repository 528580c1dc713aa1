/*
 * Drives the singleton download manager against the local file server and checks the events it
 * sends to a listener. It covers pausing, resuming and removing a large file; choosing the saved
 * name from Content-Disposition or else from the URL; and the error and queue rules. Each test
 * registers the listener in setUp and removes it in tearDown. Waits are polls with a ten-second
 * limit, because the downloads run on other threads.
 */
package com.obnoro.tvbrowser.download;

import static com.obnoro.tvbrowser.download.DownloadManager.*;
import static org.junit.Assert.*;

import com.obnoro.tvbrowser.ServerTest;
import com.obnoro.tvbrowser.util.AppFiles;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest extends ServerTest {

    static final String FILES = "http://download.example/files/";
    /**
     * One instance for the whole process, so tests must remove every URL they add to keep later
     * runs from seeing old tasks.
     */
    final DownloadManager manager = DownloadManager.INSTANCE;
    /**
     * Copy-on-write because events are appended from download threads while the test thread scans
     * the list.
     */
    final List<String> events = new CopyOnWriteArrayList<>();
    final DownloadListener listener = new DownloadListener() {
        @Override
        public void onEvent(int event, DownloadTask task) {
            // Events not tied to a task arrive with a null task and are recorded as "<event>
            // null", which is what awaitEvent(event, null) matches.
            String url = task == null ? null : task.getUrl();
            events.add(event + " " + url);
        }
    };

    @Before
    public void setUp() {
        // Reports 1 << 20 = 1,048,576 blocks total, free and available for the download root, so
        // the manager's free-space check has known figures.
        ShadowStatFs.registerStats(AppFiles.INSTANCE.getDownloadRootFolder(), 1 << 20, 1 << 20, 1 << 20);
        manager.addOnDownloadListener(listener);
    }

    @After
    public void tearDown() {
        manager.removeOnDownloadListener(listener);
    }

    static void await(Callable<Boolean> condition) throws Exception {
        // Rechecks every 20 ms and fails the test with "timed out" once ten seconds pass without
        // the condition holding.
        for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    void awaitEvent(final int event, final String url) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                return events.contains(event + " " + url);
            }
        });
    }

    DownloadTask task(String url) {
        List<DownloadTask> tasks = manager.getForegroundTasks();
        // A null task list counts as empty, so a URL that is gone simply yields null.
        for (DownloadTask task : tasks == null ? Arrays.<DownloadTask>asList() : tasks) {
            if (task.getUrl().equals(url)) {
                return task;
            }
        }
        return null;
    }

    static boolean isOpen(File file) throws IOException {
        // Each entry in /proc/self/fd is a link to a file this process holds open; comparing
        // canonical paths tells whether any descriptor still points at the file.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            if (fd.getCanonicalPath().equals(file.getCanonicalPath())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void downloadPausedResumedWithRangeAndRemoved() throws Exception {
        // 16 << 20 = 16,777,216 seeded random bytes: large enough that a pause lands mid-transfer,
        // and reproducible for the byte-for-byte check after resume.
        byte[] body = new byte[16 << 20];
        new Random(5).nextBytes(body);
        FileUtils.writeByteArrayToFile(new File(data, "download.example/files/big.bin"), body);
        final File file = new File(AppFiles.INSTANCE.getDownloadFolder(), "big.bin");
        String url = FILES + "big.bin";

        manager.add(url);
        // Polls every 1 ms until the first bytes reach disk, so the pause below hits a download
        // that has really started.
        for (long end = System.currentTimeMillis() + 10000; file.length() == 0; Thread.sleep(1)) {
            assertTrue("not started", System.currentTimeMillis() < end);
        }
        manager.pause(url);
        awaitEvent(TASK_PAUSED, url);
        long paused = file.length();
        // Half a second with no growth beyond 8192 bytes shows the transfer really stopped; up to
        // one buffer may still land after the pause event.
        Thread.sleep(500);
        assertEquals(2, task(url).getState());
        assertFalse(events.contains(DOWNLOAD_SUCCESS + " " + url));
        assertTrue(file.length() < body.length);
        // Progress is a whole percent taken from the partial file, e.g. 4,194,304 of 16,777,216
        // bytes gives 25.
        assertEquals(file.length() * 100 / body.length, task(url).getProgress());
        assertEquals(paused, file.length(), 8192);
        assertFalse(isOpen(file));

        // Narrows the partial file to owner-only access before resuming. After success the test
        // waits for others-read to return and expects rw-r--r--, and the resumed file must equal
        // the body exactly.
        Files.setPosixFilePermissions(file.toPath(), PosixFilePermissions.fromString("rw-------"));
        manager.start(url);
        awaitEvent(DOWNLOAD_SUCCESS, url);
        await(new Callable<Boolean>() {
            public Boolean call() throws IOException {
                return Files.getPosixFilePermissions(file.toPath()).contains(PosixFilePermission.OTHERS_READ);
            }
        });
        assertEquals("rw-r--r--", PosixFilePermissions.toString(Files.getPosixFilePermissions(file.toPath())));
        assertEquals(file.getPath(), task(url).getFilePath());
        assertArrayEquals(body, FileUtils.readFileToByteArray(file));
        assertEquals(100, task(url).getProgress());

        // Removal must delete the file on disk as well as drop the task.
        manager.remove(url);
        awaitEvent(REMOVE_SUCCESS, url);
        assertFalse(file.exists());
        assertNull(task(url));
    }

    @Test
    public void fileNameFromContentDispositionElseUrl() throws Exception {
        // Each .headers file beside a body holds the Content-Disposition line for that file.
        FileUtils.write(new File(data, "download.example/files/get.bin"), "named", "UTF-8");
        FileUtils.write(new File(data, "download.example/files/get.bin.headers"),
                "Content-Disposition: attachment; filename=\"../dir/real name.txt\"", "UTF-8");
        FileUtils.write(new File(data, "download.example/files/dots.bin"), "dots", "UTF-8");
        FileUtils.write(new File(data, "download.example/files/dots.bin.headers"),
                "Content-Disposition: attachment; filename=\"..\"", "UTF-8");
        manager.add(FILES + "get.bin");
        manager.add(FILES + "dots.bin");
        awaitEvent(DOWNLOAD_SUCCESS, FILES + "get.bin");
        awaitEvent(DOWNLOAD_SUCCESS, FILES + "dots.bin");
        String folder = AppFiles.INSTANCE.getDownloadFolder();
        assertEquals("named", FileUtils.readFileToString(new File(folder, "real name.txt"), "UTF-8"));
        assertEquals("dots", FileUtils.readFileToString(new File(folder, "dots.bin"), "UTF-8"));
        // Removing several URLs at once reports a single REMOVE_LIST_SUCCESS with no task.
        manager.remove(FILES + "get.bin", FILES + "dots.bin");
        awaitEvent(REMOVE_LIST_SUCCESS, null);
        assertFalse(new File(folder, "real name.txt").exists());
    }

    @Test
    public void errorsAndQueueRules() throws Exception {
        // Each call here fails in a different way: a non-http scheme, an unknown URL for pause,
        // start and remove, and an empty id array. Each failure must raise its own error event.
        manager.add("ftp://download.example/files/manual.txt");
        manager.pause(FILES + "none");
        manager.start(FILES + "none");
        manager.remove(FILES + "none");
        manager.remove(new String[0]);
        awaitEvent(ERROR_ADD_URL_NOT_VALID, "ftp://download.example/files/manual.txt");
        for (int event : new int[]{ERROR_PAUSE_TASK_NOT_FOUND, ERROR_START_TASK_NOT_FOUND, ERROR_DEL_TASK_NOT_FOUND,
                ERROR_REMOVE_NO_ID_DELIVER}) {
            awaitEvent(event, null);
        }

        final String missing = FILES + "missing.bin";
        // A URL with no file behind it reports the storage error with no task attached, reaches
        // state 3, and leaves no file behind.
        manager.add(missing);
        awaitEvent(ERROR_DOWNLOAD_NO_ENOUGH_STORAGE, null);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return task(missing).getState() == 3;
            }
        });
        assertFalse(new File(AppFiles.INSTANCE.getDownloadFolder(), "missing.bin").exists());
        manager.remove(missing);

        // a longer file of the same name is already there: the ranged request is refused
        final String shorter = FILES + "short.txt";
        FileUtils.write(new File(data, "download.example/files/short.txt"), "short", "UTF-8");
        File local = new File(AppFiles.INSTANCE.getDownloadFolder(), "short.txt");
        FileUtils.write(local, "a longer file of that name", "UTF-8");
        manager.add(shorter);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return task(shorter).getState() == 3;
            }
        });
        assertFalse(events.contains(DOWNLOAD_SUCCESS + " " + shorter));
        assertEquals("a longer file of that name", FileUtils.readFileToString(local, "UTF-8"));
        manager.remove(shorter);

        // a background task is silent until a foreground add takes it over
        String manual = FILES + "manual.txt";
        manager.addBackground(manual);
        // A background task is not listed among the foreground tasks.
        assertNull(task(manual));
        // A foreground add takes over the background task with TASK_TYPE_CHANGED instead of
        // ADD_SUCCESS.
        manager.add(manual);
        awaitEvent(TASK_TYPE_CHANGED, manual);
        awaitEvent(DOWNLOAD_SUCCESS, manual);
        assertFalse(events.contains(ADD_SUCCESS + " " + manual));
        // Adding a finished URL again must download it again, so the wait is for a second
        // DOWNLOAD_SUCCESS, seen when its first and last index differ.
        manager.add(manual);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return events.lastIndexOf(DOWNLOAD_SUCCESS + " " + manual) != events.indexOf(DOWNLOAD_SUCCESS + " " + manual);
            }
        });
        manager.remove(manual);
    }
}
