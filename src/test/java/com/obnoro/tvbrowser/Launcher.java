package com.obnoro.tvbrowser;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.obnoro.tvbrowser.database.DbHelper;

import androidx.test.platform.app.InstrumentationRegistry;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import server.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start, as the host does it: starts the stand-in server on the data folder (-Ddata), builds
 * MainActivity from the intent given (-Duri, -Dextras=k=v,k=v) on a database holding the rows given
 * (-Dsql), sends the keys given in order (-Dkeys=DPAD_DOWN,DPAD_CENTER,...; waitN lets N ms pass),
 * prints the toasts and what the app hands on to the device, then the fragment shown, and writes a
 * PNG (-Dpng).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    private static final Pattern MEDIA_URL = Pattern.compile("http://([^\"'?\\s<>]+\\.mp4)[^\"'\\s<>]*");
    /** The start is let run this long before the first key, and each key this long after it. */
    private static final long START_MS = 2000;
    private static final long KEY_STEP_MS = 500;
    private static StubServer server;
    private static int toastsPrinted = 0;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start(new File(System.getProperty("data", "stubs/server/data")), Integer.getInteger("http.proxyPort"));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void launch() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(
                        RuntimeEnvironment.getApplication().getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        String uri = System.getProperty("uri", "");
        if (!uri.isEmpty()) {
            intent.setData(Uri.parse(uri));
        }
        for (String extra : System.getProperty("extras", "").split(",")) {
            if (extra.contains("=")) {
                intent.putExtra(extra.substring(0, extra.indexOf('=')), extra.substring(extra.indexOf('=') + 1));
            }
        }
        // Robolectric's player decodes nothing: it is told what each media URL the data names is (10 min).
        File data = new File(System.getProperty("data", "stubs/server/data"));
        for (File file : FileUtils.listFiles(data, null, true)) {
            Matcher url = MEDIA_URL.matcher(FileUtils.readFileToString(file, StandardCharsets.ISO_8859_1));
            while (url.find()) {
                if (new File(data, url.group(1)).isFile()) {
                    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url.group()), new ShadowMediaPlayer.MediaInfo(600000, 0));
                }
            }
        }
        // Legacy rows an upgraded install would hold (-Dsql=statement;statement).
        for (String sql : System.getProperty("sql", "").split(";")) {
            if (!sql.trim().isEmpty()) {
                DbHelper.getInstance().getWritableDatabase().execSQL(sql);
            }
        }
        // a TV has no touch screen: its windows are never in touch mode; its disk has free space
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 20, 1 << 20);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        android.app.Activity top = pass(START_MS, activity, activity);
        for (String key : System.getProperty("keys", "").split(",")) {
            if (key.isEmpty()) {
                continue;
            }
            if (key.startsWith("wait")) {
                top = pass(Long.parseLong(key.substring(4)), top, activity);
                continue;
            }
            int code = KeyEvent.keyCodeFromString("KEYCODE_" + key);
            // to the dialog in front, else the main activity, through its view root, which also
            // moves the focus for arrows no view takes, as the window does on a device; a player
            // activity takes them directly
            android.app.Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() || top == activity) {
                View window = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : top.getWindow().getDecorView();
                window.getViewRootImpl().windowFocusChanged(true);
                window.getViewRootImpl().dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
                window.getViewRootImpl().dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
            } else {
                top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
                top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
            }
            top = pass(KEY_STEP_MS, top, activity);
        }
        System.out.println("Shown: " + top.getClass().getSimpleName() + (top != activity ? ""
                : " / " + (activity.getCurrentFragment() == null ? "none" : activity.getCurrentFragment().getClass().getSimpleName())));
        View decor = top.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        // then the dialog over it, where it stands
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View window = dialog.getWindow().getDecorView();
            int[] at = new int[2];
            window.getLocationOnScreen(at);
            canvas.save();
            canvas.translate(at[0], at[1]);
            window.draw(canvas);
            canvas.restore();
        }
        File png = new File(System.getProperty("png", "target/screen.png"));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png.getAbsolutePath());
    }

    /**
     * Lets ms pass on the main clock and in real time; an activity the app started (the player) is
     * built as the host would, with its video surface created; a finished one gives way to the main
     * activity. Then prints the toasts shown and what was handed on to the device, once each.
     */
    private static android.app.Activity pass(long ms, android.app.Activity top, MainActivity main) throws Exception {
        for (long left = ms; left > 0; left -= 100) {
            Thread.sleep(Math.min(left, 100));
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(Math.min(left, 100)));
            if (top.isFinishing()) {
                top = main;
            }
            Intent started;
            while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (!isOwn(started)) {
                    System.out.println("Handed on: " + describe(started));
                } else if (!MainActivity.class.getName().equals(started.getComponent().getClassName())) {
                    top = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(android.app.Activity.class), started).setup().get();
                    createSurfaces(top.getWindow().getDecorView());
                }
            }
            while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                System.out.println("Handed on: " + describe(started));
            }
        }
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; toastsPrinted < toasts.size(); toastsPrinted++) {
            System.out.println("Toast: " + texts(toasts.get(toastsPrinted).getView()).trim());
        }
        return top;
    }

    private static boolean isOwn(Intent intent) {
        return intent.getComponent() != null && RuntimeEnvironment.getApplication().getPackageName().equals(intent.getComponent().getPackageName());
    }

    /** Action, data, MIME type, then the component or package it is meant for. */
    private static String describe(Intent intent) {
        StringBuilder s = new StringBuilder(String.valueOf(intent.getAction()));
        for (Object part : new Object[]{intent.getData(), intent.getType(),
                intent.getComponent() != null ? intent.getComponent().flattenToShortString() : intent.getPackage()}) {
            if (part != null) {
                s.append(' ').append(part);
            }
        }
        return s.toString();
    }

    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + " ";
        }
        StringBuilder s = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            s.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return s.toString();
    }

    private static void createSurfaces(View view) {
        if (view instanceof SurfaceView) {
            SurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : ((ShadowSurfaceView.FakeSurfaceHolder) holder).getCallbacks()) {
                callback.surfaceCreated(holder);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                createSurfaces(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
