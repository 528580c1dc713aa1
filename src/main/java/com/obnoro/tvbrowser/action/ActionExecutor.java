/*
 * Turns an ActionItem into one concrete effect. It can open a web, shopping or internet fragment
 * on the MainActivity, switch the main tab, hand a video or album to the PlayController singleton,
 * queue a download, or start another app's activity or service. execute runs the action when the
 * user picks it. prefetchBackground runs earlier, while the grid is built, and queues background
 * downloads for the same install-dependent cases that execute would otherwise download only on
 * click. For playback, PlayController state is set before the play call, so that order has to be
 * kept.
 */
package com.obnoro.tvbrowser.action;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.obnoro.tvbrowser.BrowserApplication;
import com.obnoro.tvbrowser.MainActivity;
import com.obnoro.tvbrowser.download.DownloadManager;
import com.obnoro.tvbrowser.fragment.BaseFragment;
import com.obnoro.tvbrowser.fragment.FragmentType;
import com.obnoro.tvbrowser.fragment.MainFragment;
import com.obnoro.tvbrowser.play.Album;
import com.obnoro.tvbrowser.play.Video;
import com.obnoro.tvbrowser.play.retry.PlayController;
import com.obnoro.tvbrowser.util.UrlFactory;
import com.quamerio.lib.android.preferences.PreferencesManager;
import com.quamerio.lib.android.util.AppUtils;
import com.quamerio.lib.android.util.Logger;

import java.net.URLDecoder;

public class ActionExecutor {

    /**
     * Returns silently when the activity, the item or its action is null. Each case reads only the
     * fields it needs, so a field missing from the JSON reaches the callee as null or its default,
     * for example tab index -1.
     */
    public static void execute(MainActivity activity, ActionItem ai) {
        if (activity == null || ai == null || ai.getAction() == null) {
            return;
        }
        Logger.debug("ActionExecutor", "actionItem: " + ai);

        // A single Bundle is shared by the whole switch. Only the fragment-opening cases fill it,
        // always under the keys "extra_url", "extra_video_play_origin" or
        // "extra_shopping_channel".
        Bundle args = new Bundle();
        switch (ai.getAction()) {
            case OPEN_WEB:
                // When withParams is true, the stored URL is the one rewritten by
                // UrlFactory.getUrlWithParams; otherwise the raw URL is passed on.
                String webUrl = ai.isWithParams() ? UrlFactory.getUrlWithParams(ai.getWebUrl()) : ai.getWebUrl();
                args.putString("extra_url", webUrl);
                args.putString("extra_video_play_origin", ai.getOrigin());
                activity.showFragmentWithArgs(FragmentType.WEB, args);
                break;

            case OPEN_TAB:
                // The tab switch is attempted only while the activity is resumed and its current
                // fragment is a MainFragment; otherwise the action is dropped with no effect.
                if (activity.isActivityResumed()) {
                    BaseFragment fragment = activity.getCurrentFragment();
                    if (fragment instanceof MainFragment) {
                        ((MainFragment) fragment).selectTab(ai.getTabIndex());
                    }
                }
                break;

            case TO_INTERNET:
                activity.showFragment(FragmentType.TOINTERNET);
                break;

            case OPEN_SHOPPING:
                args.putString("extra_shopping_channel", ai.getCategory());
                activity.showFragmentWithArgs(FragmentType.SHOPPING, args);
                break;

            case PLAY_VIDEO:
                Video v = ai.getVideo();
                // The item's "ctg" value is handed to the video as its category.
                v.setCategory(ai.getVideoCategory());
                // The URL JSON and search keyword are written into the PlayController singleton
                // before playVideo, so the play call sees this item's values rather than those of
                // an earlier one.
                PlayController.getInstance().setVideoUrl(ai.getVideoJson());
                setVideoOrigin(ai);
                PlayController.getInstance().playVideo(v, ai.getType());
                break;

            case PLAY_ALBUM:
                Album a = ai.getAlbum();
                // The image URL is saved under the album's cache key before playback starts.
                saveAlbumImage(a);

                PlayController.getInstance().setPageUrl(ai.getAlbumJson());
                setAlbumOrigin(ai);
                // Playback starts at the album's own current index. The item's type string is
                // passed through unchanged.
                PlayController.getInstance().playAlbumFromSource(a, a.getCurrentIndex(), true, ai.getType());
                break;

            // Opens the same web fragment as OPEN_WEB, but the URL is never rewritten with params.
            case PLAY_HISTORY:
                args.putString("extra_url", ai.getWebUrl());
                args.putString("extra_video_play_origin", ai.getOrigin());
                activity.showFragmentWithArgs(FragmentType.WEB, args);
                break;

            case DOWNLOAD:
                DownloadManager.INSTANCE.add(ai.getDownloadUrl());
                break;

            case DOWNLOAD_APP:
                // If the package is not installed, the download is queued and the method returns.
                // If it is installed, the app is launched instead, when it has a launcher activity.
                if (!AppUtils.isInstalled(ai.getPackageName())) {
                    DownloadManager.INSTANCE.add(ai.getDownloadUrl());
                    return;
                }
                Intent launchIntent = activity.getPackageManager().getLaunchIntentForPackage(ai.getPackageName());
                if (launchIntent == null) {
                    break;
                }
                // NEW_TASK is needed because the launch goes through the application context
                // rather than an activity.
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                BrowserApplication.getInstance().startActivity(launchIntent);
                break;

            case OPEN_APP:
                // Any exception from the install check or the launch falls back to queueing the
                // download URL. A null launch intent therefore also ends in a download.
                try {
                    if (AppUtils.isInstalled(ai.getPackageName())) {
                        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(ai.getPackageName());
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        BrowserApplication.getInstance().startActivity(intent);
                    } else {
                        DownloadManager.INSTANCE.add(ai.getDownloadUrl());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    DownloadManager.INSTANCE.add(ai.getDownloadUrl());
                }
                break;

            case TO_CHANNEL:
                try {
                    // The channel id is URL-decoded before it is sent, so "a%2Fb" is passed as
                    // "a/b". A decode failure, like a missing package, falls back to the download.
                    if (AppUtils.isInstalled("com.elinkway.tvlive2")) {
                        Intent intent = new Intent("com.elinkway.tvlive2.playUrl");
                        String url = URLDecoder.decode(ai.getChannelId(), "UTF-8");
                        intent.putExtra("channel_url", url);
                        BrowserApplication.getInstance().startService(intent);
                    } else {
                        DownloadManager.INSTANCE.add(ai.getDownloadUrl());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    DownloadManager.INSTANCE.add(ai.getDownloadUrl());
                }
                break;

            default:
                break;
        }
    }

    /**
     * The video's own "from" value wins. The item's origin, set before execute is called, is used
     * only when "from" is null.
     */
    private static void setVideoOrigin(ActionItem ai) {
        String origin = (ai.getVideo().getFrom() == null) ? ai.getOrigin() : ai.getVideo().getFrom();
        PlayController.getInstance().setSearchKeyword(origin);
    }

    /**
     * Same fallback as for videos: the album's "from" value if present, otherwise the item's
     * origin.
     */
    private static void setAlbumOrigin(ActionItem ai) {
        String origin = (ai.getAlbum().getFrom() == null) ? ai.getOrigin() : ai.getAlbum().getFrom();
        PlayController.getInstance().setSearchKeyword(origin);
    }

    /**
     * A null or empty image URL skips the write, leaving any value already stored under that key.
     */
    private static void saveAlbumImage(Album a) {
        if (!TextUtils.isEmpty(a.getImageUrl())) {
            PreferencesManager.getDefault().putString(a.getCacheKey(), a.getImageUrl());
        }
    }

    /**
     * Background download happens only for DOWNLOAD and DOWNLOAD_APP when flagged background, and
     * for OPEN_APP and TO_CHANNEL whenever their target package is not installed. Every other
     * action type never prefetches. It uses addBackground rather than add.
     */
    public static void prefetchBackground(ActionItem ai) {
        if (ai == null) {
            return;
        }

        boolean doPrefetch = (ai.getAction() == ActionItem.ActionType.DOWNLOAD && ai.isBackground())
                || (ai.getAction() == ActionItem.ActionType.OPEN_APP && !AppUtils.isInstalled(ai.getPackageName()))
                || (ai.getAction() == ActionItem.ActionType.TO_CHANNEL && !AppUtils.isInstalled("com.elinkway.tvlive2"))
                || (ai.getAction() == ActionItem.ActionType.DOWNLOAD_APP && ai.isBackground() && !AppUtils.isInstalled(ai.getPackageName()));

        if (doPrefetch) {
            DownloadManager.INSTANCE.addBackground(ai.getDownloadUrl());
        }
    }
}
