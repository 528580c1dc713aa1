/*
 * Embeds a browser view that is shared across the app, and drives it from a TV remote control.
 * onCreateView takes the view from WebViewFactory and places it in this fragment's container. The
 * first time that instance is seen, it attaches the chrome client, the view client and a
 * JavaScript bridge, then loads the "extra_url" argument. Page callbacks clear per-page flags,
 * inject a page script at several progress points and when the page finishes, and count history
 * entries added during a load so BACK can skip them. Remote keys are passed to page script and to
 * an optional on-screen mouse whose direction events scroll the view. Listeners and receivers are
 * registered in onResume and removed in onPause.
 */
package com.obnoro.tvbrowser.fragment.web;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obnoro.tvbrowser.BrowserApplication;
import com.obnoro.tvbrowser.MainActivity;
import com.obnoro.tvbrowser.R;
import com.obnoro.tvbrowser.action.ActionExecutor;
import com.obnoro.tvbrowser.action.ActionItem;
import com.obnoro.tvbrowser.analytics.TrackingReporter;
import com.obnoro.tvbrowser.bean.WebItem;
import com.obnoro.tvbrowser.database.PlayHistoryManager;
import com.obnoro.tvbrowser.download.DownloadManager;
import com.obnoro.tvbrowser.download.DownloadTask;
import com.obnoro.tvbrowser.fragment.BaseFragment;
import com.obnoro.tvbrowser.fragment.FragmentCallback;
import com.obnoro.tvbrowser.fragment.FragmentType;
import com.obnoro.tvbrowser.fragment.javascript.JavaScriptHolder;
import com.obnoro.tvbrowser.fragment.webview.BrowserView;
import com.obnoro.tvbrowser.fragment.webview.WebChromeClient;
import com.obnoro.tvbrowser.fragment.webview.WebViewClient;
import com.obnoro.tvbrowser.fragment.webview.WebViewFactory;
import com.obnoro.tvbrowser.dialog.MenuDialog;
import com.obnoro.tvbrowser.mouse.MouseController;
import com.obnoro.tvbrowser.mouse.MouseKeyEvent;
import com.obnoro.tvbrowser.mouse.MouseListener;
import com.obnoro.tvbrowser.mouse.MouseView;
import com.obnoro.tvbrowser.play.retry.PlayController;
import com.obnoro.tvbrowser.tvpluginframework.PluginManager;
import com.obnoro.tvbrowser.tvpluginframework.Result;
import com.obnoro.tvbrowser.util.AppConfig;
import com.obnoro.tvbrowser.util.BrowserUtils;
import com.obnoro.tvbrowser.util.InitManager;
import com.obnoro.tvbrowser.util.MetricsReporter;
import com.obnoro.tvbrowser.util.MyProgressbar;
import com.obnoro.tvbrowser.util.UrlFactory;
import com.obnoro.tvbrowser.util.WebItemHistory;
import com.firedata.sdk.Firedata;
import com.firedata.sdk.Props;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.quamerio.lib.android.preferences.PreferencesManager;
import com.quamerio.lib.android.util.IntentUtils;
import com.quamerio.lib.android.util.HttpUtil;
import com.quamerio.lib.android.util.Logger;
import com.quamerio.lib.android.util.MainThread;
import com.quamerio.lib.android.util.UrlUtils;
import com.quamerio.lib.direction.Direction;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Key input arrives through the overridden handleKeyDown, handleKeyUp and dispatchKeyEvent.
 * handleKeyDown returns false unconditionally, so this class acts only on key-up of BACK and MENU
 * and on the remote keys it dispatches.
 */
public class WebFragment extends BaseFragment implements FragmentCallback{

    private static final String TAG = "WebFragment";

    /**
     * Uptime in milliseconds of the DPAD_UP release that opened the current one-second window in
     * the loading dialog. It starts at 0.
     */
    private long lastUpTime;

    /**
     * Shown while a page loads, brought in front of the browser view, and hidden once progress
     * reaches 100.
     */
    private MyProgressbar progressBar;
    /**
     * Holds the shared browser view and the mouse overlay. The mouse reset waits until this
     * container has a non-zero width and height.
     */
    private ViewGroup containerLayout;
    private TextView titleView;
    private TextView urlView;

    /**
     * Recreated in each onCreateView as a MouseView over the container. dispatchKeyEvent consumes
     * remote keys only while the mouse is showing.
     */
    private MouseController mouseController;

    /**
     * A value of 0 means the step is not computed yet. onCreateView sets each step once, to a
     * third of the screen height or width; on a 1080 px tall screen, for example, each vertical
     * scroll moves 360 px.
     */
    private int scrollStepY = 0;
    private int scrollStepX = 0;

    /**
     * The number of history entries added while a page was still loading. handleBack calls goBack
     * this many times. The count returns to 0 when a navigation starts after the previous page had
     * finished, or after a redirect back.
     */
    private int redirectCount;
    /**
     * One-shot flags for the current page. onPageStarted clears them, so the page script is
     * injected at most once past 14% progress and once past 50%.
     */
    private boolean injectedAt14;
    private boolean injectedAt50;

    /**
     * Cleared in onPageStarted, so resetMouseState runs only once during loading, at the first
     * progress callback after the container has been laid out.
     */
    private boolean mouseResetDone;
    /**
     * Updated in onPageStarted and doUpdateVisitedHistory. It selects the script to inject and
     * gives the origin that bridge fetch targets must match.
     */
    private String currentUrl;
    private String pendingJs;

    /**
     * Created only when the shared view is first attached here, and registered on the page under
     * the name "wpa".
     */
    private JsBridge jsBridge;
    /**
     * The instance comes from WebViewFactory and can outlive this fragment; onDestroy destroys it
     * and releases the factory.
     */
    private BrowserView webView;

    /**
     * Shown for URLs that contain "qiguo_cover=1". It is dismissed in onResume, by its own key
     * listener, or by page script through hideLoading.
     */
    private Dialog loadingWebDialog;

    public WebFragment() {
        lastUpTime = 0;
        scrollStepY = 0;
        scrollStepX = 0;
        redirectCount = 0;
        injectedAt14 = false;
        injectedAt50 = false;
        mouseResetDone = false;
        currentUrl = null;
        pendingJs = null;
    }

    /**
     * Registered in onResume for two actions, but acts only on ACTION_WEB_GOBACK. Because of the
     * &&, handleBack runs only for that action; when it cannot consume the back step, the
     * activity's own handleBack takes over.
     */
    private BroadcastReceiver goBackReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i(TAG, "onReceive: " + action);
            if ("com.obnoro.tvbrowser.ACTION_WEB_GOBACK".equals(action) && !handleBack()) {
                Logger.debug(TAG, "fragment go back.");
                ((MainActivity)getActivity()).handleBack();
            }
        }
    };

    /**
     * Does nothing before onCreateView has set webView. initWebView later loads the same
     * "extra_url" argument itself.
     */
    public void openUrl(String url) {
        if(webView != null){
            Logger.debug(TAG, "load url foreground.");
            webView.loadUrl(url);
        }
    }

    @Override
    public boolean handleKeyDown(int keyCode) {
        return false;
    }

    /**
     * A missing bundle, or an empty or missing "extra_url", leaves the current page unchanged.
     */
    @Override
    public void onReadArguments(Bundle args) {
        if (args != null) {
            String url = args.getString("extra_url");
            if (!TextUtils.isEmpty(url)) {
                openUrl(url);
            }
        }
    }

    /**
     * Analytics properties for the menu events. URL and title become empty strings when the view
     * is not set.
     */
    private Props buildEventProps() {
        return Props.eventProps("url", webView == null ? "" : webView.getUrl()).event("title", webView == null ? "" : webView.getTitle());
    }

    /**
     * Built in onAttach, so it exists before any key handler or loading-dialog listener calls
     * show().
     */
    private MenuDialog menuDialog = null;

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        Logger.debug(TAG, "onAttach.");

        // Every item reports its tracking event, dismisses the menu and then acts. Items are added
        // in the order home, favorite, refresh, forward, zoom in, zoom out, mouse, help, feedback.
        menuDialog = new MenuDialog(activity) {
            @Override
            protected void buildMenu(final MenuDialog menu) {
                menu.addItem(R.string.txt_home, R.drawable.ic_home, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // "Home" leaves the browser through the activity's back handling; it does
                        // not navigate inside the page.
                        TrackingReporter.reportPropsEvent("WEBVIEW", "点击菜单主页", buildEventProps());
                        if (menu != null) menu.dismiss();
                        if (getActivity() != null) {
                            ((MainActivity) getActivity()).handleBack();
                        }
                    }
                }).addItem(R.string.txt_favorite, R.drawable.ic_favorite_menu, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TrackingReporter.reportPropsEvent("WEBVIEW", "点击菜单收藏", buildEventProps());
                        if (menu != null) menu.dismiss();
                        // The favorite records the current URL and title. A thumbnail is added
                        // only when the drawing cache gives a bitmap that is not recycled;
                        // otherwise the item is saved without image data.
                        WebItem item = new WebItem();
                        item.setHref(webView == null ? "" : webView.getUrl());
                        item.setName(webView == null ? "" : webView.getTitle());
                        Bitmap bitmap = webView == null ? null : webView.getDrawingCache();
                        if (null != bitmap && !bitmap.isRecycled()) {
                            Matrix matrix = new Matrix();
                            float newWidth = getResources().getDimensionPixelSize(R.dimen.width_favorite_item);
                            float newHeight = getResources().getDimensionPixelSize(R.dimen.height_favorite_item);
                            // The scale factors are float divisions of the target size by the
                            // capture size. For example, a 1920×1080 capture and a 320×180 target
                            // give 1/6 on both axes.
                            matrix.postScale(newWidth/bitmap.getWidth(), newHeight/bitmap.getHeight());
                            Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            // The scaled copy is compressed as JPEG at quality 100 and then
                            // recycled. The drawing-cache bitmap itself is left untouched.
                            newBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                            newBitmap.recycle();
                            item.setImageData(stream.toByteArray());
                        }
                        // The result appears as a toast through the history listener registered in
                        // onResume. Success and "already added" show different messages.
                        WebItemHistory.getInstance().addItem(item);
                    }
                }).addItem(R.string.txt_refresh, R.drawable.ic_refresh, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TrackingReporter.reportPropsEvent("WEBVIEW", "点击菜单刷新", buildEventProps());
                        if (menu != null) menu.dismiss();
                        if(webView != null) {
                            webView.reload();
                            Logger.debug(TAG, "web reload.");
                        }
                    }
                }).addItem(R.string.txt_forward, R.drawable.ic_forward, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TrackingReporter.reportPropsEvent("WEBVIEW", "点击菜单前进", buildEventProps());
                        if (menu != null) menu.dismiss();
                        if(webView != null) {
                            webView.goForward();
                        }
                    }
                }).addItem(R.string.txt_zoomin, R.drawable.ic_zoomin, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TrackingReporter.reportPropsEvent("WEBVIEW", "点击菜单放大", buildEventProps());
                        if (menu != null) menu.dismiss();
                        if(webView != null) {
                            // zoomIn returns false when the view cannot zoom any further; a toast
                            // then tells the user.
                            if(!webView.zoomIn()) {
                                BrowserUtils.showIconToastRes(R.drawable.ic_sad_face, R.string.toast_can_not_zoom_in);
                            }
                        }
                    }
                }).addItem(R.string.txt_zoomout, R.drawable.ic_zoomout, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TrackingReporter.reportPropsEvent("WEBVIEW", "点击菜单缩小", buildEventProps());
                        if (menu != null) menu.dismiss();
                        if(webView != null) {
                            if(!webView.zoomOut()) {
                                BrowserUtils.showIconToastRes(R.drawable.ic_sad_face, R.string.toast_can_not_zoom_out);
                            }
                        }
                    }
                }).addItem(R.string.txt_mouse, R.drawable.ic_mouse, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        TrackingReporter.reportPropsEvent("WEBVIEW", "点击菜单鼠标", buildEventProps());
                        if (menu != null) menu.dismiss();

                        // Toggles the on-screen mouse. The controller is null until onCreateView
                        // has run.
                        if (mouseController != null) {
                            if (mouseController.isShowing()) {
                                mouseController.hide();
                            } else {
                                mouseController.show();
                            }
                        }
                    }
                }).addItem(R.string.txt_help, R.drawable.ic_help, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        TrackingReporter.reportPropsEvent("WEBVIEW", "点击菜单帮助", buildEventProps());
                        if (menu != null) menu.dismiss();

                        if (webView != null) {

                            // The help page URL is built from this page's name and the current
                            // URL. It loads in the same view, so BACK returns to the page that was
                            // being viewed.
                            String url = UrlFactory.getHelpPageUrl(getPageName(), webView.getUrl());
                            if (webView != null) {
                                webView.loadUrl(url);
                            }
                        }
                    }
                }).addItem(R.string.txt_feedback, R.drawable.ic_feedback, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        TrackingReporter.reportPropsEvent("WEBVIEW", "点击菜单反馈", buildEventProps());
                        if (menu != null) menu.dismiss();

                        if (webView != null) {

                            // Works like the help item, using the feedback URL builder instead.
                            String url = UrlFactory.getFeedbackPageUrl(getPageName(), webView.getUrl());
                            if (webView != null) {
                                webView.loadUrl(url);
                            }
                        }

                    }
                });
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Logger.debug(TAG, "onCreateView.");
        View view = inflater.inflate(R.layout.fragment_web, container, false);

        progressBar = (MyProgressbar) view.findViewById(R.id.layout_loading);
        containerLayout = (ViewGroup)view.findViewById(R.id.layout_container);

        // Each step is computed only while it is 0, so a recreated view keeps the steps already
        // computed.
        if(scrollStepY == 0) {
            scrollStepY = getResources().getDisplayMetrics().heightPixels / 3;
        }

        if(scrollStepX == 0) {
            scrollStepX = getResources().getDisplayMetrics().widthPixels / 3;
        }

        // Direction events from the mouse overlay go to scrollListener, which scrolls the browser
        // view.
        mouseController = new MouseView(containerLayout);
        mouseController.setListener(scrollListener);

        bindViews(view);

        if (!AppConfig.isShowWebViewTitle()) {
            view.findViewById(R.id.layout_webviewtop).setVisibility(View.GONE);
        }

        // initWebView needs containerLayout assigned first. initLoadingDialog must run before
        // onResume, which calls isShowing on the dialog.
        initWebView();
        initLoadingDialog();
        return view;
    }

    private void bindViews(View view) {

        titleView = (TextView) view.findViewById(R.id.txt_title);
        urlView = (TextView) view.findViewById(R.id.txt_web_url);
        // Text size is 28 px times the app scale factor, so a factor of 1.5 gives 42 px.
        urlView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 28 * BrowserUtils.scaleFactor);
    }

    /**
     * Sizes the dialog from reference pixel values times the scale factor. At a factor of 0.5, for
     * example, the background is 510×230, the spinner 85×85, and the texts 27 px and 15 px after
     * the int cast.
     */
    private void initLoadingDialog(){
        loadingWebDialog = new Dialog(getContext(), R.style.loadingWebDialog);
        loadingWebDialog.setContentView(R.layout.layout_loading_web);
        RelativeLayout loadingBackground = (RelativeLayout) loadingWebDialog.findViewById(R.id.bg_loading_web);
        ProgressBar progressBar = (ProgressBar) loadingWebDialog.findViewById(R.id.pg_loading_circle);
        TextView openingText = (TextView) loadingWebDialog.findViewById(R.id.txt_loading_opening_web);
        TextView upTwiceTip = (TextView) loadingWebDialog.findViewById(R.id.txt_loading_up_twice_tip);

        // The cast requires the background's parent in layout_loading_web to be a FrameLayout; any
        // other parent throws ClassCastException.
        ViewGroup.MarginLayoutParams layoutParams = (FrameLayout.LayoutParams) loadingBackground.getLayoutParams();
        layoutParams.width = (int) (1020 * BrowserUtils.scaleFactor);
        layoutParams.height = (int) (460 * BrowserUtils.scaleFactor);
        loadingBackground.setLayoutParams(layoutParams);

        LinearLayout.LayoutParams layoutParams1 = (LinearLayout.LayoutParams) progressBar.getLayoutParams();
        layoutParams1.width = (int) (170 * BrowserUtils.scaleFactor);
        layoutParams1.height = (int) (170 * BrowserUtils.scaleFactor);
        progressBar.setLayoutParams(layoutParams1);

        openingText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (55 * BrowserUtils.scaleFactor));
        upTwiceTip.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (30 * BrowserUtils.scaleFactor));

        // MENU swaps this dialog for the menu dialog. DPAD_UP events are consumed whether pressed
        // or released. Keys with no case return false, so the dialog applies its default handling.
        loadingWebDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                boolean res = false;
                switch (keyCode) {
                    case KeyEvent.KEYCODE_MENU:
                        dialog.dismiss();
                        menuDialog.show();
                        res = true;
                        break;
                    case KeyEvent.KEYCODE_DPAD_UP:
                        // two UP presses within one second close the dialog
                        if (event.getAction() == KeyEvent.ACTION_UP) {
                            // Releases at 5000 and 5600 ms are 600 ms apart, so the second one
                            // closes the dialog. Releases at 5000 and 6200 ms are 1200 ms apart,
                            // so the second one only opens a new window.
                            if (SystemClock.uptimeMillis() - lastUpTime > 1000L) {
                                lastUpTime = SystemClock.uptimeMillis();
                            } else {
                                dialog.dismiss();
                                PlayController.getInstance().setSkipNotify(true);
                            }
                        }
                        res = true;
                        break;
                    case KeyEvent.KEYCODE_BACK:
                        dialog.dismiss();
                        PlayController.getInstance().setSkipNotify(true);
                        // With no redirects recorded, the key is consumed without calling
                        // handleBack. Otherwise handleBack steps back over the redirect chain and
                        // its result becomes the return value.
                        res = redirectCount == 0 || handleBack();
                        break;
                }
                return res;
            }
        });
    }

    /**
     * onCreateView runs before this, so webView and loadingWebDialog are set. A dialog still open
     * from before the fragment was paused is dismissed.
     */
    @Override
    public void onResume(){
        super.onResume();

        Logger.debug(TAG, "onResume.");

        if(loadingWebDialog.isShowing()){
            loadingWebDialog.dismiss();
        }

        MobclickAgent.onResume(getActivity());

        // Focus goes to the browser view so remote keys not consumed by this fragment reach the
        // page.
        webView.getView().requestFocus();

        if (getResources().getBoolean(R.bool.need_show_menu)) {
            BrowserUtils.showUniqueToastRes(R.string.toast_menu_tip);
        }

        // The download listener, the favorite callback and the go-back receiver are each removed
        // again in onPause.
        DownloadManager.INSTANCE.addOnDownloadListener(downloadListener);

        registerFavoriteCallback();

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.obnoro.tvbrowser.ACTION_WEB_GOBACK");
        filter.addAction("com.obnoro.tvbrowser.ACTION_NOTIFY_PLAY_OVER");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(goBackReceiver, filter);
    }

    /**
     * Removes what onResume added. super.onPause runs last, after every unregistration.
     */
    @Override
    public void onPause() {

        Logger.debug(TAG, "onPause.");

        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(goBackReceiver);

        DownloadManager.INSTANCE.removeOnDownloadListener(downloadListener);

        MobclickAgent.onPause(getActivity());

        unregisterFavoriteCallback();

        super.onPause();
    }

    /**
     * BACK clears the skip-notify flag that the loading dialog's BACK sets, then tries handleBack.
     * MENU always opens the menu. The return value tells the caller whether the key was consumed.
     */
    @Override
    public boolean handleKeyUp(int keycode) {
        boolean res = false;
        switch (keycode) {
            case KeyEvent.KEYCODE_BACK: {
                PlayController.getInstance().setSkipNotify(false);
                res = handleBack();
            }
            break;
            case KeyEvent.KEYCODE_MENU: {
                menuDialog.show();
                res = true;
            }
            break;
            default:
                break;
        }
        return res;
    }

    /**
     * On key-down, confirm and direction keys go to the page as the script that JavaScriptHolder
     * builds for the key code, and to the mouse when it is showing. Both key groups are consumed
     * only while the mouse is showing; otherwise normal focus handling also sees them.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        Logger.debug(TAG, "dispatch key: " + keyCode);
        boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_FORWARD:
            case KeyEvent.KEYCODE_ENTER:
                if (down) {
                    if(webView != null){
                        webView.loadUrl(JavaScriptHolder.keyDownScript(keyCode));
                    }
                    if (mouseController.isShowing()) {
                        mouseController.sendEvent(new MouseKeyEvent(event));
                    }
                }
                return mouseController.isShowing();
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (down) {
                    if(webView != null){
                        webView.loadUrl(JavaScriptHolder.keyDownScript(keyCode));
                    }
                    if (mouseController.isShowing()) {
                        mouseController.sendEvent(new MouseKeyEvent(event));
                    }
                }
                return mouseController.isShowing();
        }
        return false;
    }

    /**
     * The enum name WEB is also passed to the help and feedback URL builders.
     */
    @Override
    public String getPageName() {
        return FragmentType.WEB.name();
    }

    /**
     * Child views are removed and the shared view is destroyed before WebViewFactory.release is
     * called.
     */
    @Override
    public void onDestroy() {
        Logger.debug(TAG, "onDestory.");
        release();
        WebViewFactory.getOrCreate(getActivity()).removeAllViews();
        WebViewFactory.getOrCreate(getActivity()).destroy();
        WebViewFactory.release();
        super.onDestroy();
    }

    /**
     * Returns true when the back step was taken here. If the view has history, it goes back once,
     * or once per recorded redirect. For example, from page A a navigation to B that moves on to C
     * before finishing records B and C, so redirectCount reaches 2 and BACK lands on A.
     */
    private boolean handleBack() {
        boolean res = false;
        Logger.debug(TAG, "url before goback: " + webView.getUrl());
        if(webView.canGoBack()){
            // skip back over all pages reached by redirects
            if(redirectCount > 0) {
                while(redirectCount > 0) {
                    Logger.debug(TAG, "webview redirected goback.");
                    webView.goBack();
                    redirectCount--;
                }
                redirectCount = 0;
            } else {
                Logger.debug(TAG, "webview normal goback.");
                if(webView == null) {
                    return false;
                }
                webView.goBack();
            }
            Logger.debug(TAG, "url after goback: " + webView.getUrl());
            res = true;
        }else{// web.main page, quit web
            Logger.debug(TAG, "web fragment goback.");
            MainActivity activity = ((MainActivity) getActivity());
            if (activity == null) {
                res = false;
            } else if (!TextUtils.isEmpty(activity.getPartner())) {
                if (activity.isActivityResumed()) {
                    activity.finish();
                } else {
                    activity.requestFinish();
                }
                res = true;
            }
        }

        return res;
    }

    /**
     * Gets the shared view, attaches it full-size to this fragment's container, sets the
     * background from "extra_url" and loads that URL.
     */
    private void initWebView(){
        // first for this view: the shared view may have been created elsewhere (VideoTagProxy)
        boolean isFirst = webView != WebViewFactory.getOrCreate(getActivity());
        Logger.debug(TAG, "init web view: " + isFirst);
        webView = WebViewFactory.getOrCreate(getActivity());
        if (isFirst) {
            jsBridge = new JsBridge();
            webView.setChromeClient(chromeClient);
            webView.setViewClient(viewClient);
            webView.addJavascriptInterface(jsBridge, "wpa");
            Firedata.bindWebview((android.webkit.WebView) webView, "WEB", null);
        }

        // A view can have only one parent, so the shared view is detached from any container it
        // still sits in before addView.
        if (webView.getView().getParent() != null) {
            ((ViewGroup)webView.getView().getParent()).removeView(webView.getView());
        }

        // Added with MATCH_PARENT for both width and height, so the page fills the container; the
        // progress bar is later brought in front of it.
        containerLayout.addView(webView.getView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        Bundle bundle = getArguments();
        String url = null;
        if (bundle != null) {
            url = bundle.getString("extra_url");
        }

        updateBackground(url);

        if(webView != null){
            webView.loadUrl(url);
        }

        Logger.debug(TAG, "load init url: " + url);
    }

    private void release() {
    }

    /**
     * Removes the listener by the same TAG key that registerFavoriteCallback uses.
     */
    private void unregisterFavoriteCallback(){
        WebItemHistory.getInstance().removeListener(TAG);
    }

    private void registerFavoriteCallback(){
        WebItemHistory.getInstance().addListener(TAG, new WebItemHistory.HistoryListener() {
            @Override
            public void onItemAdded(boolean ret, WebItem item) {
                // The icon toast shows the success text when the add succeeded, and the "already
                // added" text otherwise.
                BrowserUtils.showIconToastRes(R.drawable.ic_smile_face, ret ? R.string.toast_add_fav_success : R.string.toast_fav_added);
            }

            @Override
            public void onItemRemoved(boolean ret, WebItem item) {

            }

            @Override
            public void onCleared(boolean ret) {

            }
        });
    }

    /**
     * Returns early until bindViews has set both text views.
     */
    private void updateTitle(String title) {
        if (titleView == null || urlView == null) {
            return;
        }

        titleView.setText(title);
    }

    /**
     * URLs carrying "qiguo_cover=1" get a 400-unit title and a 720-unit URL field, both times the
     * scale factor. Any other URL widens the title to 1200 and hides the URL with a max width of 0
     * and empty text.
     */
    private void updateUrlDisplay(String url){
        if(!TextUtils.isEmpty(url) && url.contains("qiguo_cover=1")) {
            titleView.setMaxWidth((int) (400 * BrowserUtils.scaleFactor));
            urlView.setMaxWidth((int) (720 * BrowserUtils.scaleFactor));
            urlView.setText(url);
        } else {
            titleView.setMaxWidth((int) (1200 * BrowserUtils.scaleFactor));
            urlView.setMaxWidth(0);
            urlView.setText("");
        }
    }

    /**
     * Called from doUpdateVisitedHistory, so each history update to a marked URL shows the dialog
     * again.
     */
    private void showCoverIfNeeded(String url) {
        if (!TextUtils.isEmpty(url) && url.contains("qiguo_cover=1")) {
            loadingWebDialog.show();
        }
    }

    /**
     * Injects the page script up to three times during loading and once more at onPageFinished.
     * For progress 10, 30, 70, 100 it fires at 30, 70 and 100. A jump from 10 straight to 60 fires
     * both the >14 and >50 injections in one callback.
     */
    private WebChromeClient chromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(BrowserView view, int newProgress) {
            if (newProgress == 100) {
                Logger.debug(TAG, "inject js onProgressChanged: " + newProgress);
                progressBar.setProgress(newProgress);
                progressBar.setVisibility(View.GONE);
                if (webView != null) {
                    webView.loadUrl(JavaScriptHolder.getJavaScriptForUrl(currentUrl));
                }
            } else {
                if (progressBar.getVisibility() == View.GONE) {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.bringToFront();
                }
                progressBar.setProgress(newProgress);

                // Reset mouse state here
                if (!mouseResetDone) {
                    // A zero size means the container has not been laid out. The reset is then
                    // retried on a later progress callback, and onPageFinished resets the mouse in
                    // any case.
                    int w = containerLayout.getWidth();
                    int h = containerLayout.getHeight();
                    if (w > 0 && h > 0) {
                        resetMouseState(currentUrl);
                        mouseResetDone = true;
                    }
                }

                Logger.debug(TAG, "onProgressChanged: " + newProgress);
                if(!injectedAt14 && newProgress > 14) {
                    if (webView != null) {
                        webView.loadUrl(JavaScriptHolder.getJavaScriptForUrl(currentUrl));
                    }
                    Logger.debug(TAG, "inject js onProgressChanged > 14: " + newProgress);
                    injectedAt14 = true;
                }

                if(!injectedAt50 && newProgress > 50) {
                    if (webView != null) {
                        webView.loadUrl(JavaScriptHolder.getJavaScriptForUrl(currentUrl));
                    }
                    Logger.debug(TAG, "inject js onProgressChanged > 50: " + newProgress);
                    injectedAt50 = true;
                }
            }
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            return true;
        }

        // Updates only the title text; the URL field is set separately in onPageStarted.
        @Override
        public void onReceivedTitle(WebView view, String title) {
            Logger.debug(TAG, "onReceivedTitle");
            updateTitle(title);
        }
    };

    private WebViewClient viewClient = new WebViewClient() {
        // Starts true, so the first navigation resets redirectCount. onPageStarted sets it to
        // false and onPageFinished sets it back to true.
        boolean pageFinished = true;

        // The URL of the last history update. It lets the next update check whether the entry just
        // before it is the page last seen.
        String lastVisitedUrl = null;

        // Returns true, which stops the load, for any non-empty URL whose lowercase form does not
        // start with "http". Both http and https, in any case, return false so the view loads them
        // itself.
        @Override
        public boolean shouldOverrideUrlLoading(BrowserView view, String url) {
            boolean ret = false;
            Logger.debug(TAG, "shouldOverrideUrlLoading: " + url);
            if (!TextUtils.isEmpty(url)) {
                if (!url.toLowerCase().startsWith("http")) {
                    Logger.debug(TAG, "ignore url not start with http.");
                    return true;
                }
            }

            updateBackground(url);

            // A navigation that starts before the current page finished keeps the count, so
            // chained redirects add up.
            if(pageFinished) {
                redirectCount = 0;
            }
            return ret;
        }

        // Refreshes the script set, turns off JavaScript through the factory for the rest of the
        // load, reports the page open and clears the per-page flags.
        @Override
        public void onPageStarted(BrowserView view, String url, Bitmap favicon) {
            Logger.debug(TAG, "onPageStarted: " + url);
            JavaScriptHolder.updateJavaScript();
            pageFinished = false;
            WebViewFactory.disableJavaScript();
            TrackingReporter.reportWebPageOpen(url);
            injectedAt14 = false;
            injectedAt50 = false;
            updateUrlDisplay(url);

            // Track new page for mouse reset
            mouseResetDone = false;
            currentUrl = url;
        }

        @Override
        public void onPageFinished(BrowserView view, String url) {
            Logger.debug(TAG, "onPageFinished: " + url);
            // JavaScript is turned back on before the script is injected, so that the script can
            // run. The script is chosen by view.getUrl(), not by the url argument.
            WebViewFactory.enableJavaScript();
            pageFinished = true;
            if (webView != null) {
                webView.loadUrl(JavaScriptHolder.getJavaScriptForUrl(view.getUrl()));
                Logger.debug(TAG, "loadJavaScript");
            }
            Logger.debug(TAG, "inject js onPageFinished");

            // Reset mouse state
            resetMouseState(url);

            // pending js
            if (!TextUtils.isEmpty(pendingJs) && url.contains("video.player.example")) {
                if (webView != null) {
                    webView.loadUrl(pendingJs);
                }
                pendingJs = null;
            }
        }

        @Override
        public void onLoadResource(BrowserView view, String url) {
        }

        // Only logs the error and reports it to analytics; the view's own error handling is left
        // unchanged.
        @Override
        public void onReceivedError(BrowserView view, int errorCode, String description,
                                    String failingUrl) {
            Logger.debug(TAG, "onReceivedError: " + errorCode + " description: " + description + " failingUrl: " + failingUrl);
            TrackingReporter.reportWebPageError(failingUrl, errorCode);
        }

        @Override
        public void onFormResubmission(BrowserView view, Message dontResend, Message resend) {
            Logger.debug(TAG, "onFormResubmission dontResend: " + dontResend + " resend: " + resend);
        }

        @Override
        public void onReceivedSslError(BrowserView view, SslErrorHandler handler,
                                       SslError error) {
            Logger.debug(TAG, "onReceivedSslError");
        }

        @Override
        public void onReceivedHttpAuthRequest(BrowserView view, HttpAuthHandler handler,
                                              String host, String realm) {
            Logger.debug(TAG, "onReceivedHttpAuthRequest host: " + host + " realm: " + realm);
        }

        @Override
        public void onUnhandledKeyEvent(BrowserView view, android.view.KeyEvent event) {
            Logger.debug(TAG, "onUnhandledKeyEvent");
        }

        @Override
        public void onScaleChanged(BrowserView view, float oldScale, float newScale) {
            Logger.debug(TAG, "onScaleChanged oldScale: " + oldScale + " newScale: " + newScale);
        }

        @Override
        public void onReceivedLoginRequest(BrowserView view, String realm, String account,
                                           String args) {
            Logger.debug(TAG,
                    "onReceivedLoginRequest realm: " + realm + " account: " + account + " args: "
                            + args);
        }

        // Counts history entries added while a page is still loading. An entry is counted only
        // when the entry before it is lastVisitedUrl, or when it is the only entry. After going
        // back, the previous entry differs, so that entry is not counted.
        @Override
        public void doUpdateVisitedHistory(BrowserView view, String url, boolean isReload) {
            Logger.debug(TAG, "doUpdateVisitedHistory: " + url + " isReload: " + isReload);
            showCoverIfNeeded(url);

            // Set current url
            currentUrl = url;

            WebBackForwardList backForwardList = view.copyBackForwardList();

            // count pages entered while still loading as redirects
            if (backForwardList != null && backForwardList.getSize() > 1) {
                // The comparison ignores case. Both branches move lastVisitedUrl to the new URL,
                // so the next update compares against this one.
                if (!backForwardList.getItemAtIndex(backForwardList.getSize() - 2)
                        .getUrl()
                        .equalsIgnoreCase(lastVisitedUrl)) {
                    lastVisitedUrl = url;
                } else {
                    lastVisitedUrl = url;
                    if (!pageFinished) {
                        redirectCount++;
                    }
                }
            } else {
                lastVisitedUrl = url;
                if (!pageFinished) {
                    redirectCount++;
                }
            }
        }
    };

    /**
     * Applies the mouse state configured for the URL's site. HIDE hides a visible mouse and SHOW
     * shows a hidden one, with a toast only while the page is resumed; any other state resets the
     * controller.
     */
    private void resetMouseState(String url) {
        AppConfig.MouseSiteState mouseSiteState = AppConfig.getMouseSiteState(url);
        
        Logger.debug(TAG, "resetMouseState url: " + url + " switch: " + mouseSiteState);
        
        switch (mouseSiteState) {
            case HIDE: {
                if (mouseController.isShowing()) {
                    if(isPageResumed())
                        BrowserUtils.showUniqueToast(getResources().getString(R.string.toast_mouse_operate, getResources().getString(R.string.txt_close)));
                    mouseController.hide();
                    // Written only when a site rule hides a mouse that was visible.
                    PreferencesManager.getDefault().putBoolean("key_pre_mouse_visiable", true);
                }
            }
            break;
            case SHOW: {
                if (!mouseController.isShowing()) {
                    if(isPageResumed())
                        BrowserUtils.showUniqueToast(getResources().getString(R.string.toast_mouse_operate, getResources().getString(R.string.txt_open)));
                    mouseController.show();
                }
            }
            break;
            default: {
                mouseController.reset();
            }
            break;
        }
    }

    /**
     * Does nothing while the fragment is detached, because getResources needs an attached
     * fragment.
     */
    private void updateBackground(String url) {
        if (isAdded()) {
            // "qiguo_blank=inside" gives a black background. Any other value, or no parameter at
            // all, gives white.
            if (UrlUtils.getQueryParameter(url, "qiguo_blank") != null) {
                if ("inside".equals(UrlUtils.getQueryParameter(url, "qiguo_blank"))) {
                    webView.setBackgroundColor(getResources().getColor(android.R.color.black));
                } else {
                    webView.setBackgroundColor(getResources().getColor(android.R.color.white));
                }
            } else {
                webView.setBackgroundColor(getResources().getColor(android.R.color.white));
            }
        }
    }

    /**
     * Each direction moves one step and is clamped to the scroll range. The work is posted to the
     * main thread, and webView is checked again when the runnable runs.
     */
    private MouseListener scrollListener = new MouseListener() {
        @Override
        public void onDirection(final Direction direction) {
            if(webView != null){
                MainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        if(webView != null){
                            switch (direction) {
                                case UP:
                                    // UP at scrollY 200 with a 360 px step would reach -160, so
                                    // the view scrolls to 0 instead.
                                    if(webView.getScrollY() - scrollStepY < 0) {
                                        webView.scrollTo(webView.getScrollX() + 0, 0);
                                    } else{
                                        webView.scrollTo(webView.getScrollX() + 0, webView.getScrollY() - scrollStepY);
                                    }
                                    break;
                                case DOWN:
                                    // The bottom limit is the range minus the view height. With a
                                    // range of 5000 and a height of 1080 the limit is 3920, so
                                    // from 3700 a 360 px step clamps to 3700 + 5000 - 1080 - 3700
                                    // = 3920.
                                    if( webView.getScrollY() + scrollStepY > webView.computeVerticalScrollRange() - webView.getHeight() ) {
                                        webView.scrollTo(webView.getScrollX() + 0,
                                                webView.getScrollY() + webView.computeVerticalScrollRange() - webView.getHeight() - webView.getScrollY());
                                    } else {
                                        webView.scrollTo(webView.getScrollX() + 0, webView.getScrollY() + scrollStepY);
                                    }
                                    break;
                                case LEFT:
                                    if(webView.getScrollX() - scrollStepX < 0) {
                                        webView.scrollTo(0, webView.getScrollY() + 0);
                                    } else {
                                        webView.scrollTo(webView.getScrollX() - scrollStepX, webView.getScrollY() + 0);
                                    }
                                    break;
                                case RIGHT:
                                    // Same clamping as DOWN, using the horizontal range and the
                                    // view width.
                                    if(webView.getScrollX() + scrollStepX > webView.computeHorizontalScrollRange() - webView.getWidth()) {
                                        webView.scrollTo(webView.getScrollX() + webView.computeHorizontalScrollRange() - webView.getWidth() - webView.getScrollX(),
                                                webView.getScrollY() + 0);
                                    } else {
                                        webView.scrollTo(webView.getScrollX() + scrollStepX, webView.getScrollY() + 0);
                                    }
                            }
                        }
                    }
                });
            }
        }
    };

    /**
     * Active only between onResume and onPause. Each event is handled on the UI thread of the
     * attached activity.
     */
    private DownloadManager.DownloadListener downloadListener = new DownloadManager.DownloadListener() {
        @Override
        public void onEvent(final int event, final DownloadTask task) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switch (event) {
                        case DownloadManager.ERROR_ADD_URL_NOT_VALID:
                        case DownloadManager.ERROR_START_TASK_NOT_FOUND:
                            BrowserUtils.showIconToastRes(R.drawable.ic_cry_face, R.string.toast_download_fail);
                            break;
                        case DownloadManager.ADD_SUCCESS:
                            BrowserUtils.showToastRes(R.string.toast_added_download_task);
                            break;
                        case DownloadManager.TASK_STARTED:
                        case DownloadManager.TASK_DOWNLOADING:
                            BrowserUtils.showToastRes(R.string.toast_downloading);
                            break;
                        // A finished download is opened with a matching app. When no app can open
                        // the file, the ActivityNotFoundException is caught and printed.
                        case DownloadManager.DOWNLOAD_SUCCESS:
                            if (task != null) {
                                try {
                                    IntentUtils.openFile(BrowserApplication.getInstance(), task.getFilePath());
                                } catch (ActivityNotFoundException e) {
                                    e.printStackTrace();
                                }
                            }
                            break;
                    }
                }
            });
        }
    };

    /**
     * Methods here are exposed to page script under the name "wpa". They run on the thread the
     * browser view uses for JavaScript calls, not on the main thread.
     */
    class JsBridge {
        @SuppressWarnings("unused")
        public long playerGetCurrentTime() {
            return 0;
        }

        @SuppressWarnings("unused")
        public boolean playerSetSrc(String src) {
            Logger.info("devlog", "playerSetSrc: " + src);
            PlayController.getInstance().pageVideoSrc = src;
            LocalBroadcastManager.getInstance(BrowserApplication.getInstance()).sendBroadcast(new Intent("com.obnoro.tvbrowser.ACTION_SETSOURCE_FROM_JS"));
            Logger.info("devlog", "js播放地址，发出广播");
            return true;
        }

        @SuppressWarnings("unused")
        public String getGuid() {
            return TrackingReporter.getGuid();
        }

        @SuppressWarnings("unused")
        public void onUserLogin(String userId) {
            Logger.info("User " + userId + " logged in");
            Firedata.setUserInfo("qiguoUid", userId);
        }

        @SuppressWarnings("unused")
        public void onUserLogout(String userId) {
            Logger.info("User " + userId + " logged out");
            Firedata.removeUserInfo("qiguoUid");
        }

        @SuppressWarnings("unused")
        public void sendMetricsTiming(String metric, int time) {
            MetricsReporter.recordTiming(metric, time);
        }

        @SuppressWarnings("unused")
        public void sendMetricsCount(String metric) {
            MetricsReporter.recordCount(metric);
        }

        @SuppressWarnings("unused")
        public void execute(String json) {
            Logger.info(TAG, "call execute : " + json);
            if(webView != null){
                Gson gson = new Gson();
                ActionItem item = null;
                try {
                    item = gson.fromJson(json, ActionItem.class);
                    Logger.debug("call execute ", "Category :" + item.getCategory() + "VideoCategory :" + item.getVideoCategory() + "Action :" + item.getAction());
                    Logger.debug("call execute ", "ActionItem :" + item.toString());
                }catch (JsonSyntaxException e) {
                    e.printStackTrace();
                    TrackingReporter.reportPlayStart(null, null, 0, "parse_error");
                    Logger.error(TAG, "execute json exception: " + e.getMessage());
                }
                if (item == null) {
                    TrackingReporter.reportPlayStart(null, null, 0, "item_null");
                    return;
                }
                JSONObject jsonObj = null;

                try {
                    // The JSON is parsed a second time so the raw "video" and "album" values can
                    // be kept as JSON text. A missing key throws JSONException, which is caught,
                    // and that field stays unset.
                    jsonObj = new JSONObject(json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (jsonObj != null) {
                    String videoJson = null;
                    try {
                        videoJson = jsonObj.getString("video");
                        item.setVideoJson(videoJson);
                        Logger.debug("videoJson", videoJson + " ");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    String albumJson = null;
                    try {
                        albumJson = jsonObj.getString("album");
                        item.setAlbumJson(albumJson);
                        Logger.debug("albumJson", albumJson + " ");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                TrackingReporter.reportJsExecute(item.getWebUrl());
                // The origin comes from the fragment's arguments and is null when
                // "extra_video_play_origin" is absent. The arguments bundle itself must exist.
                item.setOrigin(getArguments().getString("extra_video_play_origin", null));
                final ActionItem action = item;
                // called on the bridge's thread; fragments change only on the main thread
                MainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        ActionExecutor.execute((MainActivity) getActivity(), action);
                    }
                });
            }
        }

        @SuppressWarnings("unused")
        public int getHostVersionCode() {
            return 72;
        }

        @SuppressWarnings("unused")
        public String fetch(String data) {
            Logger.debug(TAG, "js fetch call: " + data);

            if (TextUtils.isEmpty(data)) {
                Logger.debug(TAG, "js fetch param content null");
                return "param content null";
            }

            RequestParam request;
            try {
                Gson gson = new Gson();
                request = gson.fromJson(data, RequestParam.class);
            } catch (Exception e) {
                Logger.debug(TAG, "js fetch Gson parse error");
                return "Gson parse error";
            }

            if (request == null) {
                Logger.debug(TAG, "js fetch param object null");
                return "param object null";
            }

            // only the page's own origin, as the page itself could reach
            Uri page = Uri.parse(String.valueOf(currentUrl));
            // String.valueOf turns a null URL into "null", which parses with no authority. A null
            // currentUrl is therefore rejected, and a null target fails the match.
            Uri target = Uri.parse(String.valueOf(request.url));
            // Scheme and authority must match, ignoring case. The authority includes the port, so
            // the same host on another port or under another scheme is rejected.
            if (page.getAuthority() == null || !page.getAuthority().equalsIgnoreCase(target.getAuthority())
                    || !String.valueOf(page.getScheme()).equalsIgnoreCase(target.getScheme())) {
                Logger.debug(TAG, "js fetch to another origin: " + request.url);
                return "url not allowed";
            }

            Logger.debug(TAG, "fetch ---- timeout: " + request.timeout);

            // A timeout of 0 is also what Gson leaves when the JSON omits "timeout". It selects
            // the plain path, which reports timing; a non-zero timeout uses HttpUtil's timeout
            // overloads.
            if (request.async)
                requestAsyncWithTimeout(request, request.timeout);
            else {
                String result = requestSyncWithTimeout(request, request.timeout);
                Logger.debug(TAG, "fetch back data request: " + result);
                return result;
            }

            return null;
        }

        @SuppressWarnings("unused")
        public void hideLoading() {
            // Lets page script close the cover dialog once its content is ready.
            if (loadingWebDialog.isShowing()) {
                loadingWebDialog.dismiss();
            }
        }

        @SuppressWarnings("unused")
        public String getEp(String api, String key) {
            Logger.debug(TAG, "js getEp called");

            try {
                int i = 0;
                int len = api.getBytes().length;
                byte[] apiBytes = api.getBytes();
                // pad with spaces up to the next multiple of 16 bytes
                int paddedLength = len / 16 + 1;
                // A 20-byte input gives 20/16+1 = 2 blocks, so 32 bytes with 12 spaces. A 16-byte
                // input also gives 2 blocks, with a full block of 16 spaces added.
                paddedLength *= 16;
                byte[] bytes = new byte[paddedLength];
                for (i = 0; i < len; i++) {
                    bytes[i] = apiBytes[i];
                }
                for (i = len; i < paddedLength; i++) {
                    bytes[i] = (byte) 32;
                }
                try {
                    SecretKeySpec secretKey = new SecretKeySpec(key.getBytes(), "AES");
                    Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
                    cipher.init(Cipher.ENCRYPT_MODE, secretKey);
                    byte[] encrypted = cipher.doFinal(bytes);
                    return Base64.encodeToString(encrypted, Base64.DEFAULT);
                } catch (Exception ep) {
                    ep.printStackTrace();
                    return null;
                }
            } catch (Exception ep) {
                ep.printStackTrace();
                return null;
            }
        }

        @SuppressWarnings("unused")
        public String getPlayHistory(String albumId, String episodeId) {
            String res = PlayHistoryManager.getEpisodeProgressJson(albumId, episodeId);
            return res == null ? "[]" : res;
        }

        /**
         * With a non-zero timeout, the request is executed with that limit and does no tracking.
         * An IOException gives null, as does a response with no body.
         */
        private String requestSyncWithTimeout(final RequestParam request, int timeout) {
            Logger.debug(TAG, "request sync: " + request);
            String res = null;

            if (timeout != 0) {
                Request httpRequest = buildRequest(request);

                try {
                    Response httpResponse = HttpUtil.execute(httpRequest, timeout);
                    if (httpResponse.body() != null) {
                        res = httpResponse.body().string();
                        Logger.debug(TAG, "response: " + res);
                    }
                } catch (IOException ep) {
                    ep.printStackTrace();
                }

                return res;
            } else {
                return requestSync(request);
            }
        }

        /**
         * Times the call with uptime. On success it reports the URL and cost with a null error and
         * records the "api.js_fetch" timing. On IOException it reports the message and the elapsed
         * time instead.
         */
        private String requestSync(RequestParam request) {
            Logger.debug(TAG, "request sync: " + request);
            String res = null;

            Request httpRequest = buildRequest(request);

            long begin = SystemClock.uptimeMillis();
            try {
                Response httpResponse = HttpUtil.execute(httpRequest);
                long costMs = SystemClock.uptimeMillis() - begin;
                TrackingReporter.reportFetchCall(request.url, null, costMs);
                MetricsReporter.recordTiming("api.js_fetch", costMs);
                if (httpResponse.body() != null) {
                    res = httpResponse.body().string();
                    Logger.debug(TAG, "response: " + res);
                }
            } catch (IOException ep) {
                ep.printStackTrace();
                TrackingReporter.reportFetchCall(request.url, ep.getLocalizedMessage(), SystemClock.uptimeMillis() - begin);
            }

            return res;
        }

        /**
         * Builds the OkHttp request from the page's parameters: headers, then URL, then method.
         */
        private Request buildRequest(RequestParam param) {
            Request.Builder request = new Request.Builder();

            // headers
            if (param.headers != null && !param.headers.isEmpty()) {
                for (Map.Entry<String, String> e : param.headers.entrySet()) {
                    // String.valueOf turns a null key or value into the text "null" rather than
                    // skipping the entry.
                    request.addHeader(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
                }
            }

            request.url(param.url);

            // "isPost" selects POST with a form-encoded body built from the "form" map; otherwise
            // the request is a plain GET.
            if (param.post) {
                RequestBody body = null;
                if (param.form != null && !param.form.isEmpty()) {
                    FormEncodingBuilder builder = new FormEncodingBuilder();
                    for (Map.Entry<String, String> e : param.form.entrySet()) {
                        builder.add(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
                    }
                    body = builder.build();
                }
                request.post(body);
            } else {
                request.get();
            }

            return request.build();
        }

        /**
         * With a non-zero timeout, the response body, or null on failure, goes back to the page
         * keyed by reqId, without tracking. A timeout of 0 falls through to requestAsync.
         */
        private void requestAsyncWithTimeout(final RequestParam request, int timeout) {
            if (timeout != 0) {
                Logger.debug(TAG, "request async: " + request);

                Request httpRequest = buildRequest(request);

                HttpUtil.enqueue(httpRequest, new Callback() {
                    @Override
                    public void onFailure(Request failedRequest, IOException e) {
                        if (webView != null) {
                            webView.loadUrl(JavaScriptHolder.wpaFetchCompleteScript(request.reqId, null));
                        }
                    }

                    @Override
                    public void onResponse(Response response) throws IOException {
                        if (webView != null && response.body() != null) {
                            webView.loadUrl(JavaScriptHolder.wpaFetchCompleteScript(request.reqId, response.body().string()));
                        }
                    }
                }, timeout);
            } else {
                requestAsync(request);
            }
        }

        @SuppressWarnings("unused")
        public void usePlugin(String data) {
            // The plugin result's text must begin with "Parsed result: ", which is cut off before
            // the rest goes to the page. For example, "Parsed result: {...}" becomes "{...}".
            InitManager.getInstance().getPluginManager().parse(data, new PluginManager.CallBack() {
                @Override
                public void onResult(@NonNull Result result) {
                    String resultText = result.toString();
                    if (webView != null && !resultText.isEmpty()) {
                        Logger.info("usePlugin", resultText);
                        resultText = resultText.substring("Parsed result: ".length());
                        webView.loadUrl(JavaScriptHolder.fetchPluginScript(resultText));
                    }
                }
            });
        }

        /**
         * The same delivery to the page as the timed variant, plus fetch tracking and the
         * "api.js_fetch" timing metric on both success and failure.
         */
        private void requestAsync(final RequestParam request) {
            Logger.debug(TAG, "request async: " + request);
            Request httpRequest = buildRequest(request);

            final long begin = SystemClock.uptimeMillis();
            HttpUtil.enqueue(httpRequest, new Callback() {
                @Override
                public void onFailure(Request httpRequest, IOException e) {
                    if (webView != null) {
                        webView.loadUrl(JavaScriptHolder.wpaFetchCompleteScript(request.reqId, null));
                    }
                    TrackingReporter.reportFetchCall(request.url, e.getLocalizedMessage(), SystemClock.uptimeMillis() - begin);
                }

                @Override
                public void onResponse(Response response) throws IOException {
                    long costMs = SystemClock.uptimeMillis() - begin;
                    TrackingReporter.reportFetchCall(request.url, null, costMs);
                    MetricsReporter.recordTiming("api.js_fetch", costMs);
                    if (webView != null && response.body() != null) {
                        webView.loadUrl(JavaScriptHolder.wpaFetchCompleteScript(request.reqId, response.body().string()));
                    }
                }
            });
        }

        /**
         * Filled by Gson from the fetch JSON using the serialized names shown. Absent booleans
         * stay false, timeout stays 0, and the maps and strings stay null.
         */
        private class RequestParam {
            @SerializedName("url")
            private String url;
            @SerializedName("isPost")
            private boolean post;
            @SerializedName("async")
            private boolean async;
            @SerializedName("headers")
            private Map<String, String> headers;
            @SerializedName("form")
            private Map<String, String> form;
            @SerializedName("reqId")
            private String reqId;
            @SerializedName("timeout")
            private int timeout;

            @Override
            public String toString() {
                return "RequestParam:" + "(" +
                    "is async: " + async +
                    " ,is post: " + post +
                    " ,url: " + url +
                    " ,id: " + reqId +
                    " ,headers: " + headers +
                    " ,form: " + form +
                    " ,timeout: " + timeout;
            }
        }
    }
}
