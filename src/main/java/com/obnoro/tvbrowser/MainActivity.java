/*
 * Hosts every screen as a fragment in one container and routes input and intents to it. Before app
 * initialization an intent opens the splash fragment with a bundle naming the target fragment.
 * Afterwards a data URI opens the web fragment, an IsOtherTag extra opens favorites or history,
 * and otherwise the main fragment is shown. Key events go first to the current fragment when it
 * implements FragmentCallback, and back releases pop the back stack or return to the main
 * fragment. A local broadcast receiver, registered in onCreate and removed in onDestroy, starts
 * player activities and shows play-error toasts.
 */
package com.obnoro.tvbrowser;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.obnoro.tvbrowser.analytics.TrackingReporter;
import com.obnoro.tvbrowser.fragment.BaseFragment;
import com.obnoro.tvbrowser.fragment.FragmentCallback;
import com.obnoro.tvbrowser.fragment.FragmentType;
import com.obnoro.tvbrowser.fragment.MainFragment;
import com.obnoro.tvbrowser.util.AppInitializer;
import com.obnoro.tvbrowser.util.BrowserUtils;
import com.obnoro.tvbrowser.util.background.BackgroundManager;
import com.quamerio.lib.android.util.Logger;
import com.quamerio.lib.android.util.MainThread;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class MainActivity extends FragmentActivity {

    private static final String TAG = "MainActivity";

    /**
     * Set to a soft reference to the newest instance in onCreate and set to null in onDestroy.
     */
    private static Reference<MainActivity> activityRef = null;

    /**
     * Set by requestFinish and read in onResume, so the activity finishes the next time it resumes
     * rather than immediately.
     */
    private boolean finishRequested = false;

    /**
     * True between onResume and onPause; exposed through isActivityResumed.
     */
    private boolean resumed = false;

    /**
     * Set on back key down and cleared on back key up, so onKeyUp only acts on a back release
     * whose press also reached this activity.
     */
    private boolean backKeyPressed = false;

    private ImageSwitcher backgroundSwitcher = null;

    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.obnoro.tvbrowser.ACTION_START_PLAY_ACTIVITY".equals(intent.getAction())) {
                String sdkType = intent.getStringExtra("sdkType");
                Intent playerIntent;
                // A non-null sdkType extra selects PlayerActivity and its absence selects
                // VideoActivity; either way all extras of the broadcast are copied onto the player
                // intent.
                if (sdkType != null) {
                    playerIntent = new Intent(MainActivity.this, PlayerActivity.class);
                } else {
                    playerIntent = new Intent(MainActivity.this, VideoActivity.class);
                }
                playerIntent.setAction("com.obnoro.tvbrowser.ACTION_START_PLAY");
                playerIntent.putExtras(intent);
                startActivity(playerIntent);
            } else if ("com.obnoro.tvbrowser.ACTION_VIDEO_NOT_VALID".equals(intent.getAction())) {
                MainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        BrowserUtils.showToastRes(R.string.toast_play_error);
                    }
                });
            }
        }
    };

    /**
     * Finishing is deferred to onResume; see finishRequested.
     */
    public void requestFinish() {
        this.finishRequested = true;
    }

    public void showFragment(FragmentType fragmentType) {
        showFragmentWithArgs(fragmentType, null);
    }

    /**
     * Uses the single fragment instance held by the given type, so showing the same type again
     * reuses that object and its arguments bundle.
     */
    public void showFragmentWithArgs(FragmentType fragmentType, Bundle args) {
        Logger.debug(TAG, "switch fragment: " + fragmentType.name());
        FragmentManager fragmentManager = getSupportFragmentManager();

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        BaseFragment fragment = fragmentType.getInstance();

        if (args != null) {
            // Merges into the fragment's existing arguments, so keys from earlier calls stay
            // unless overwritten.
            fragment.getArguments().putAll(args);
        }

        // An already added fragment only receives onReadArguments with the new args, which may be
        // null; no transaction runs, so the back stack and background stay as they are.
        if (fragment.isAdded()) {
            //Fragment is already added (navigating back to it)
            //explicitly call the read arguments function to make sure
            //we handle any data passed in the new arguments
            fragment.onReadArguments(args);
        } else {
            //Set layout and add fragment
            try {
                // An exception from replace is printed and the transaction is still committed.
                transaction.replace(R.id.layout_container, fragment, fragmentType.name());
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Only types that can resume are pushed on the back stack, so other screens are not
            // returned to by popping.
            if (fragmentType.canResume()) {
                transaction.addToBackStack(null);
            }
            // Commits even after state was saved; executePendingTransactions then runs it
            // synchronously, so getCurrentFragment sees the new fragment right away.
            transaction.commitAllowingStateLoss();
            fragmentManager.executePendingTransactions();
            setBackground(fragmentType.getBackgroundTag());
        }
    }

    /**
     * An empty tag leaves the background unchanged. Otherwise BackgroundManager maps the tag to an
     * image path: an empty path falls back to the bg_main drawable, and any other path is loaded
     * as a URI.
     */
    public void setBackground(String backgroundTag) {
        if (! TextUtils.isEmpty(backgroundTag)) {
            String path = BackgroundManager.getInstance().fetchBackground(backgroundTag);
            Logger.debug(TAG, "switch background: " + backgroundTag + " path: " + path);
            if (TextUtils.isEmpty(path)) {
                backgroundSwitcher.setImageResource(R.drawable.bg_main);
            } else {
                backgroundSwitcher.setImageURI(Uri.parse(path));
            }
        }
    }

    /**
     * Runs setBackground through MainThread after delayMillis; the tag is captured when this is
     * called.
     */
    public void setBackgroundDelayed(final String backgroundTag, long delayMillis) {
        MainThread.postDelayed(new Runnable() {
            @Override
            public void run() {
                setBackground(backgroundTag);
            }
        }, delayMillis);
    }

    public boolean isActivityResumed() {
        return this.resumed;
    }

    /**
     * Null when the activity has no intent or the extra is missing.
     */
    public String getPartner() {
        return (getIntent() == null ? null : getIntent().getStringExtra("extra_partner"));
    }

    /**
     * Returns null before any fragment has been shown; the cast requires every fragment placed in
     * layout_container to extend BaseFragment.
     */
    public BaseFragment getCurrentFragment() {
        return (BaseFragment)getSupportFragmentManager().findFragmentById(R.id.layout_container);
    }

    /**
     * Always returns true, so the back key counts as handled even on the main fragment, where
     * nothing changes. Elsewhere, with a back stack count of 1 the main fragment is shown, while
     * with a count of 3 the top entry is popped, leaving 2.
     */
    public boolean handleBack() {
        if (!(getCurrentFragment() instanceof MainFragment)) {
            FragmentManager fm = getSupportFragmentManager();
            if (fm.getBackStackEntryCount() < 2) {
                showFragment(FragmentType.MAIN);
                Logger.debug(TAG, "last fragment is not main, swith to it.");
            } else {
                // Clears the saved-state flag first so popBackStack is allowed after state was
                // saved.
                noteStateNotSaved();
                fm.popBackStack();
                Logger.debug(TAG, "pop fragment.");
            }
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                backKeyPressed = true;
                break;
            default:
                break;
        }
        BaseFragment fragment = getCurrentFragment();
        if (fragment instanceof FragmentCallback) {
            // The fragment gets the key first; default handling runs only when it returns false.
            return ((FragmentCallback) fragment).handleKeyDown(keyCode) || super.onKeyDown(keyCode, event);
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Stays true when the fragment consumes a back release or when the fragment shows its menu
        // dialog.
        boolean handled = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // A back release without a recorded press leaves handled true, so it is swallowed.
                if (backKeyPressed) {
                    TrackingReporter.reportEvent("综合", "按下后退");
                    backKeyPressed = false;
                    BaseFragment fragment = getCurrentFragment();
                    if (fragment instanceof FragmentCallback && ((FragmentCallback) fragment).handleKeyUp(keyCode)) {
                        break;
                    }
                    handled = handleBack();
                }
                break;
            case KeyEvent.KEYCODE_MENU:
                // When showMenuDialog returns false the case falls through to default, so the
                // fragment's handleKeyUp and then the default handling are tried.
                if (getCurrentFragment() != null && getCurrentFragment().showMenuDialog()) {
                    TrackingReporter.reportEvent("综合", "按下菜单");
                    break;
                }
                // not handled by the fragment: treat like any other key
            default:
                BaseFragment fragment = getCurrentFragment();
                if (fragment instanceof FragmentCallback) {
                    handled = ((FragmentCallback) fragment).handleKeyUp(keyCode) || super.onKeyUp(keyCode, event);
                } else {
                    handled = super.onKeyUp(keyCode, event);
                }
                break;
        }
        return handled;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The fragment sees every key event before normal dispatch, which runs only if it returns
        // false. Because onKeyDown and onKeyUp are reached through that normal dispatch, a key
        // consumed here skips them.
        BaseFragment fragment = getCurrentFragment();
        if (fragment instanceof FragmentCallback) {
            return ((FragmentCallback) fragment).dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityRef = new SoftReference<>(this);
        setContentView(R.layout.activity_main);
        backgroundSwitcher = (ImageSwitcher) findViewById(R.id.is_background);
        // Each view the switcher creates is a full-size image stretched with FIT_XY.
        backgroundSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                ImageView imageView = new ImageView(MainActivity.this);
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                imageView.setLayoutParams(new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.FILL_PARENT,
                        FrameLayout.LayoutParams.FILL_PARENT));
                return imageView;
            }
        });
        // Keeps the screen on while this activity exists; the flag is cleared in onDestroy.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Picks the first fragment from the launch intent before the receiver is registered.
        handleIntent(getIntent());
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.obnoro.tvbrowser.ACTION_START_PLAY_ACTIVITY");
        filter.addAction("com.obnoro.tvbrowser.ACTION_VIDEO_NOT_VALID");
        // Registered with LocalBroadcastManager, so only broadcasts sent through the same local
        // manager reach it.
        LocalBroadcastManager.getInstance(this).registerReceiver(actionReceiver, filter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        MobclickAgent.onResume(this);
        Logger.debug(TAG, "onResume");
        // Finishing here lets a request made while paused take effect once the activity returns.
        if (finishRequested) {
            finish();
        }
    }

    @Override
    protected void onPause() {
        Logger.debug(TAG, "onPause");
        resumed = false;
        MobclickAgent.onPause(this);
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent, and therefore getPartner, return the newest intent.
        setIntent(intent);
        Logger.debug(TAG, "onNewIntent");
        handleIntent(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    @Override
    protected void onDestroy() {
        Logger.debug(TAG, "onDestroy");
        LocalBroadcastManager.getInstance(this).unregisterReceiver(actionReceiver);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        activityRef.clear();
        activityRef = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        try {
            // Clears the saved-state flag before the back stack pops; an IllegalStateException
            // from the pop is printed and the press is dropped.
            noteStateNotSaved();
            super.onBackPressed();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    // Reflectively clears the fragment manager's saved-state flag so that back stack changes are allowed
    private void noteStateNotSaved() {
        try {
            // Reads the field named mFragments from the direct superclass, so this depends on
            // MainActivity extending FragmentActivity directly and on that field existing. Any
            // failure is logged and otherwise ignored.
            Class clazz = this.getClass().getSuperclass();
            Logger.debug(TAG, "super class name: " + clazz.getName());
            String fragmentsName = "mFragments";
            Field fragmentsField = clazz.getDeclaredField(fragmentsName);
            fragmentsField.setAccessible(true);
            Object mFragments = fragmentsField.get(this);
            // getDeclaredMethod searches only the object's own class, not its superclasses.
            Method noteMethod = mFragments.getClass().getDeclaredMethod("noteStateNotSaved");
            noteMethod.invoke(mFragments);
            Logger.debug(TAG, "hack set state saved success.");
        } catch (Exception e) {
            Logger.debug(TAG, "hack set state saved fail: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    private void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // Before initialization the splash fragment receives a bundle naming the target fragment
        // instead of that fragment being shown directly.
        if (AppInitializer.INSTANCE.isInitialled()) {
            // Tries the data URI first, then the IsOtherTag extra. The main fragment is shown only
            // when neither applies and the container is still empty, so a new intent without
            // either keeps the current screen.
            if (!handleDataUri(intent) && !handleOtherTag(intent) && getCurrentFragment() == null) {
                showFragment(FragmentType.MAIN);
            }
        } else {
            Bundle bundle = createStartBundle(intent);
            showFragmentWithArgs(FragmentType.SPLASH, bundle);
        }
    }

    /**
     * Uses the same priority as handleIntent: a data URI selects WEB with extra_url, otherwise an
     * IsOtherTag value selects FAVORITE or PLAY_HISTORY_376, and otherwise MAIN is used. The
     * result is never null.
     */
    private Bundle createStartBundle(Intent intent) {
        Bundle bundle = createDataBundle(intent);
        if (bundle == null) {
            bundle = createOtherTagBundle(intent);
        }
        if (bundle == null) {
            bundle = new Bundle();
            bundle.putString("extra_fragment_name", FragmentType.MAIN.name());
        }
        return bundle;
    }

    private Bundle createOtherTagBundle(Intent intent) {
        Bundle bundle = null;
        // Only the exact values favorite and history are recognized; any other value, empty or
        // not, yields null.
        String OtherTag = intent.getStringExtra("IsOtherTag");
        //other interface check
        if (! TextUtils.isEmpty(OtherTag)) {
            if ("favorite".equals(OtherTag)) {
                bundle = new Bundle();
                bundle.putString("extra_fragment_name", FragmentType.FAVORITE.name());
            } else if ("history".equals(OtherTag)) {
                //show history fragment
                bundle = new Bundle();
                bundle.putString("extra_fragment_name", FragmentType.PLAY_HISTORY_376.name());
            }
        }
        return bundle;
    }

    private Bundle createDataBundle(Intent intent) {
        //url check
        //直接打开web兼容的链接
        Bundle bundle = null;
        Uri data = intent.getData();
        // Any data URI, whatever its scheme, is passed whole as extra_url.
        if (data != null) {
            bundle = new Bundle();
            bundle.putString("extra_url", data.toString());
            bundle.putString("extra_fragment_name", FragmentType.WEB.name());
        }
        return bundle;
    }

    private boolean handleDataUri(Intent intent) {
        boolean handled = false;
        //url check
        //直接打开web兼容的链接
        Uri data = intent.getData();
        // Any non-null data URI counts as handled, so handleIntent then skips the IsOtherTag
        // extra.
        if (data != null) {
            openWebUrl(data.toString());
            handled = true;
        }
        return handled;
    }

    private void openWebUrl(String url) {
        // An empty URL shows nothing.
        if (!TextUtils.isEmpty(url)) {
            Bundle bundle = new Bundle();
            bundle.putString("extra_url", url);

            showFragmentWithArgs(FragmentType.WEB, bundle);
        }
    }

    private boolean handleOtherTag(Intent intent) {
        boolean handled = false;
        // Reads the same extra as createOtherTagBundle but shows the fragment directly; values
        // other than favorite and history return false.
        String OtherTag = intent.getStringExtra("IsOtherTag");
        //other interface check
        if (! TextUtils.isEmpty(OtherTag)) {
            if ("favorite".equals(OtherTag)) {
                showFragment(FragmentType.FAVORITE);
                handled = true;
            } else if ("history".equals(OtherTag)) {
                //show history fragment
                showFragment(FragmentType.PLAY_HISTORY_376);
                handled = true;
            }
        }
        return handled;
    }
}
