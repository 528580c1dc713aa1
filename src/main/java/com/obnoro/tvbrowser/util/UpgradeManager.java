/*
 * Checks once per process for a newer app version, offers it in a dialog, downloads the APK on a
 * background thread and hands it to the installer. checkUpgrade queues a Volley request, and the
 * request's listener filters the response and posts showUpgradeDialog to the main looper. The
 * dialog's buttons record an ignored version, close the dialog, or open a progress dialog and
 * start a DownloadThread. That thread reports size, progress, failure or success as UpgradeHandler
 * messages, which update or dismiss mProgressDialog and launch the install. The singleton's fields
 * carry the context and state between these steps.
 */
package com.obnoro.tvbrowser.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.obnoro.tvbrowser.R;
import com.obnoro.tvbrowser.analytics.TrackingReporter;
import com.obnoro.tvbrowser.bean.VersionInfo;
import com.obnoro.tvbrowser.fragment.MainFragment;
import com.obnoro.tvbrowser.request.AppContainer;
import com.obnoro.tvbrowser.request.JsonRequest;
import com.quamerio.lib.android.os.HandlerUtils;
import com.quamerio.lib.android.preferences.PreferencesManager;
import com.quamerio.lib.android.util.AppUtils;
import com.quamerio.lib.android.util.HttpUtil;
import com.quamerio.lib.android.utils.InstallUtils;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public enum UpgradeManager {

    /**
     * Sole enum constant, so the manager and all its dialog state form one shared instance.
     */
    INSTANCE;

    /**
     * Message codes sent from DownloadThread to UpgradeHandler; arg1 carries a byte count for the
     * total and progress codes.
     */
    private static final int MSG_DOWNLOAD_FAIL = 0x0000;
    private static final int MSG_UPDATE_TOTAL = 0x0001;
    private static final int MSG_UPDATE_PROGRESS = 0x0002;
    private static final int MSG_DOWNLOAD_SUCCESS = 0x0003;
    /**
     * verType value marking a forced upgrade: there are no skip buttons, back kills the process,
     * and the progress dialog cannot be cancelled.
     */
    private final int LABEL_MUST_UP_GRADE_VERSION = 1;
    /**
     * Set by the first checkUpgrade call, so later calls send no request and keep the first
     * context.
     */
    private boolean mHasChecked = false;
    private Context mContext = null;
    private ProgressDialog mProgressDialog = null;
    /**
     * Last response from the update request, assigned even when null or rejected; the dialogs, the
     * click listener and the handler all read it.
     */
    private VersionInfo mInfo = null;
    private AlertDialog alertDialog = null;
    /**
     * Static, so it holds no reference to the instance; request failures are only reported to
     * tracking, and no dialog appears.
     */
    private static final com.android.volley.Response.ErrorListener mErrorListener = new com.android.volley.Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            TrackingReporter.reportResult("获取升级信息", error.getLocalizedMessage());
        }
    };

    private final DialogInterface.OnKeyListener mOnAlertDialogKeyListener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            // Back is always consumed; every other key returns false so the dialog's normal key
            // handling still runs.
            boolean consumed = true;
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (mInfo.getVerType() == LABEL_MUST_UP_GRADE_VERSION) {
                    // 强制升级时，back键直接退出应用
                    android.os.Process.killProcess(android.os.Process.myPid());
                } else {
                    // 可选升级时，back直接退出更新窗口
                    alertDialog.cancel();
                }
            } else {
                consumed = false;
            }
            return consumed;
        }
    };

    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Both download buttons share one path: the progress dialog opens before the thread
            // starts, so it exists when the first message arrives. Then the prompt closes.
            switch (view.getId()) {
                case R.id.version_up_must_btn: /**强制升级的自动下载*/
                case R.id.version_up_can_btn: /**可选择升级的自动下载*/
                    showProgressDialog();
                    DownloadThread thread = new DownloadThread(mInfo);
                    thread.start();
                    //使dialog消失
                    alertDialog.cancel();
                    break;
                case R.id.version_up_not_btn: /**过后再说*/
                    alertDialog.cancel();
                    break;
                case R.id.version_up_ignore_btn: /**忽略此版 */
                    // Stores the offered code under the key mListener compares against; e.g.
                    // ignoring 80 stores 80, so a later 80 is skipped but 81 is offered.
                    PreferencesManager.getDefault().putInt("VersionCode", mInfo.getVerCode());
                    alertDialog.cancel();
                    break;
            }
        }
    };

    /**
     * Downloads the given version's URL; it owns no UI and reaches the main side only through
     * handler messages.
     */
    private class DownloadThread extends Thread {

        private Handler handler = null;

        private VersionInfo versionInfo = null;

        private DownloadThread(VersionInfo versionInfo) {
            this.versionInfo = versionInfo;
            // Built here, on the thread that constructs the download thread, rather than inside
            // run; the handler holds the manager weakly.
            handler = new UpgradeHandler(UpgradeManager.this);
        }

        @Override
        public void run() {

            //注意：UpgradeManager中有大量的成员变量初始化操作 ，当前操作运行在子线程中调用该变量时的安全性保证
            if (TextUtils.isEmpty(versionInfo.getUrl())) {
                handler.sendEmptyMessage(MSG_DOWNLOAD_FAIL);
            } else {
                long startAtMs = SystemClock.uptimeMillis();
                try {
                    Request request = new Request.Builder()
                            .url(versionInfo.getUrl())
                            .build();
                    // cost is taken as soon as execute returns, so it times the call but not the
                    // body read that follows.
                    Response response = HttpUtil.execute(request, 8);
                    long cost = SystemClock.uptimeMillis() - startAtMs;
                    if (!response.isSuccessful()) {
                        // On a non-success status the body is closed because this path never reads
                        // it.
                        response.body().close();
                        handler.sendEmptyMessage(MSG_DOWNLOAD_FAIL);
                        TrackingReporter.reportTimedResult("APP下载", "download fail", cost);
                    } else {
                        TrackingReporter.reportTimedResult("APP下载", null, cost);
                        MetricsReporter.recordTiming("api.app_download", cost);
                        long length = response.body().contentLength();
                        //发送消息传递数据给Handler
                        Message message = new Message();
                        message.what = MSG_UPDATE_TOTAL;
                        // contentLength is cast to int for the progress maximum; it is the size
                        // the server reports, not the bytes later read.
                        message.arg1 = (int) length;
                        handler.sendMessage(message);
                        // Runs on this thread; its IOException, including the rethrow from the
                        // write loop, lands in the catch below and becomes a fail message.
                        saveApkStream(response.body().byteStream());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(MSG_DOWNLOAD_FAIL);
                    long cost = SystemClock.uptimeMillis() - startAtMs;
                    TrackingReporter.reportTimedResult("APP下载", "exception: " + e.getLocalizedMessage(), cost);
                }
            }
        }

        /**
         * A null stream sends a failure and returns without touching the file; otherwise any
         * earlier APK is replaced.
         */
        private void saveApkStream(InputStream is) throws IOException {
            if (is == null) {
                handler.sendEmptyMessage(MSG_DOWNLOAD_FAIL);
            } else {
                /**原apk文件存在则先删除*/
                File apkFile = AppFiles.INSTANCE.getUpgradeApkFile();
                if (apkFile.exists()) {
                    // Deleting and recreating leaves an empty file even when the download then
                    // fails part way.
                    apkFile.delete();
                }
                apkFile.createNewFile();
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(apkFile);
                    byte[] buffer = new byte[1024];
                    int length = -1;
                    int total = 0;
                    /**边下载，边存放*/
                    while ((length = is.read(buffer)) != -1) {
                        //还没读完，写入文件
                        fos.write(buffer, 0, length);
                        //计算当前的下载进度
                        total += length;
                        Message message = new Message();
                        message.what = MSG_UPDATE_PROGRESS;
                        // arg1 is the running total, not the chunk size: after three full
                        // 1024-byte reads it is 3072, which setProgress shows against the maximum.
                        message.arg1 = total;
                        handler.sendMessage(message);
                    }
                    //在关闭的操作的时候首先将缓冲的内容写到文件，避免write（）中刚从网络拿到的一点点数据
                    fos.flush();
                    // Passing false as the second argument makes the file readable by every user,
                    // not only the owner.
                    apkFile.setReadable(true, false);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Rethrown so run reports the failure; the finally block still closes both
                    // streams first.
                    throw e;
                } finally {
                    if (fos != null) {
                        fos.close();
                    }
                    is.close();
                }
                // Reached only when the loop ended at end of stream without an exception.
                handler.sendEmptyMessage(MSG_DOWNLOAD_SUCCESS);
            }
        }
    }

    /**
     * Applies download messages to the manager's progress dialog, and does nothing once the weakly
     * held owner is gone.
     */
    private static class UpgradeHandler extends HandlerUtils.WeakReferenceHandler<UpgradeManager> {

        public UpgradeHandler(UpgradeManager to) {
            super(to);
        }

        @Override
        public void handleMessage(Message msg) {
            UpgradeManager upgradeMgr = getOwner();
            if (upgradeMgr != null) {
                switch (msg.what) {
                    case MSG_DOWNLOAD_FAIL:
                        // Every case checks mProgressDialog, so messages arriving with no dialog
                        // are dropped; the failure toast also appears only when a dialog exists.
                        if (upgradeMgr.mProgressDialog != null) {
                            upgradeMgr.mProgressDialog.dismiss();
                            BrowserUtils.showIconToastRes(R.drawable.ic_cry_face, R.string.toast_download_fail);
                        }
                        break;
                    case MSG_UPDATE_TOTAL:
                        if (upgradeMgr.mProgressDialog != null) {
                            upgradeMgr.mProgressDialog.setMax(msg.arg1);
                        }
                        break;
                    case MSG_UPDATE_PROGRESS:
                        if (upgradeMgr.mProgressDialog != null) {
                            upgradeMgr.mProgressDialog.setProgress(msg.arg1);
                        }
                        break;
                    case MSG_DOWNLOAD_SUCCESS:
                        if (upgradeMgr.mProgressDialog != null) {
                            upgradeMgr.mProgressDialog.dismiss();
                            // A forced upgrade sets the fragment's flag before the installer is
                            // launched with the saved file's path.
                            if (upgradeMgr.mInfo.getVerType() == upgradeMgr.LABEL_MUST_UP_GRADE_VERSION) {
                                MainFragment.sIsForceUpgrade = true;
                            }
                            InstallUtils.installApk(upgradeMgr.mContext, AppFiles.INSTANCE.getUpgradeApkFile().getAbsolutePath());
                        }
                }
            }
        }
    }

    /**
     * Accepts a response only when its code is above 72 (so at least 1), its package is this app
     * or not installed, and its code exceeds the stored ignored code (0 when unset). E.g. 73 with
     * nothing ignored shows the dialog, while 72 is reported and dropped.
     */
    private final com.android.volley.Response.Listener<VersionInfo> mListener = new com.android.volley.Response.Listener<VersionInfo>() {
        @Override
        public void onResponse(final VersionInfo info) {
            mInfo = info;
            if (info == null) {
                TrackingReporter.reportResult("获取升级信息", "version info null");
            } else if (info.getVerCode() < 1) {
                TrackingReporter.reportResult("获取升级信息", "version code not valid");
            } else if (info.getVerCode() <= 72) {
                TrackingReporter.reportResult("获取升级信息", "server version not more than current version");
            } else {
                TrackingReporter.reportAction("获取升级信息");
                if ((AppUtils.getCurrentPackageName().equals(info.getPackageName()) || !AppUtils.isInstalled(info.getPackageName()))
                        && PreferencesManager.getDefault().getInt("VersionCode", 0) < info.getVerCode()) {
                    TrackingReporter.reportResult("获取升级信息", info.getPackageName() + " success");
                    // Posting to the context's main looper builds the dialog on the UI thread,
                    // whatever thread delivers the response.
                    new Handler(mContext.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            showUpgradeDialog(info);
                        }
                    });
                } else {
                    TrackingReporter.reportResult("获取升级信息", info.getPackageName() + " failed ");
                }
            }
        }
    };

    /**
     * Only the first call does anything; the request's callbacks later use the context stored here
     * for every dialog.
     */
    public final void checkUpgrade(Context context) {
        if (!mHasChecked) {
            JsonRequest request = new JsonRequest(0, UrlFactory.getUpdateUrl(), VersionInfo.class, mListener, mErrorListener);
            AppContainer.INSTANCE.getContentQueue().add(request);
            mHasChecked = true;
            mContext = context;
        }
    }

    private void showUpgradeDialog(VersionInfo info) {
        // setContentView comes after show so the custom layout replaces the content AlertDialog
        // sets up when shown.
        alertDialog = new AlertDialog.Builder(mContext).create();
        alertDialog.show();
        alertDialog.setOnKeyListener(mOnAlertDialogKeyListener);
        Window window = alertDialog.getWindow();
        window.setContentView(R.layout.up_grade_dialog);

        RelativeLayout rlUpgradeTitle = (RelativeLayout) window
                .findViewById(R.id.version_title_rl);
        RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) rlUpgradeTitle.getLayoutParams();
        // Sizes are fixed design pixels times BrowserUtils.scaleFactor, truncated; with a factor
        // of 1.5 the title area is 1338 by 244.
        params1.width = (int) (892 * BrowserUtils.scaleFactor);
        params1.height = (int) (163 * BrowserUtils.scaleFactor);
        rlUpgradeTitle.setLayoutParams(params1);

        ImageView imgLogo = (ImageView) window.findViewById(R.id.version_title_img);
        RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) imgLogo.getLayoutParams();
        params2.width = (int) (50 * BrowserUtils.scaleFactor);
        params2.height = (int) (50 * BrowserUtils.scaleFactor);
        imgLogo.setLayoutParams(params2);

        RelativeLayout rlUpgradeContent = (RelativeLayout) window.findViewById(R.id.version_content_rl);
        RelativeLayout.LayoutParams params3 = (RelativeLayout.LayoutParams) rlUpgradeContent.getLayoutParams();
        params3.width = (int) (892 * BrowserUtils.scaleFactor);
        params3.height = (int) (472 * BrowserUtils.scaleFactor);
        rlUpgradeContent.setLayoutParams(params3);

        TextView tvUpgradeTitle = (TextView) window.findViewById(R.id.version_title_text);
        // Without a version name the title is just the base string; otherwise the name is appended
        // directly.
        if (info.getVerName() == null) {
            tvUpgradeTitle.setText(mContext.getResources().getString(R.string.version_title_name));
        } else {
            tvUpgradeTitle.setText(mContext.getResources().getString(R.string.version_title_name) + info.getVerName());
        }

        TextView tvUpgradeContent = (TextView) window.findViewById(R.id.version_content);
        tvUpgradeContent.setText(info.getSummary());

        Button btnUpgrade = (Button) window.findViewById(R.id.version_up_must_btn);
        LinearLayout canSelectLayout = (LinearLayout) window.findViewById(R.id.version_up_can_select);

        // Forced upgrades show only the single download button; optional ones show the download,
        // later and ignore buttons, each wired to mOnClickListener.
        if (info.getVerType() == LABEL_MUST_UP_GRADE_VERSION) {
            /*没有忽略版本*/
            btnUpgrade.setVisibility(View.VISIBLE);
            canSelectLayout.setVisibility(View.GONE);
            btnUpgrade.setOnClickListener(mOnClickListener);
            btnUpgrade.requestFocus();
        } else {

            btnUpgrade.setVisibility(View.GONE);
            canSelectLayout.setVisibility(View.VISIBLE);
            /*自动下载安装*/
            Button btnUpgradeOp = (Button) window.findViewById(R.id.version_up_can_btn);
            btnUpgradeOp.requestFocus();
            btnUpgradeOp.setOnClickListener(mOnClickListener);
            /*不升级*/
            Button btnCancel = (Button) window.findViewById(R.id.version_up_not_btn);
            btnCancel.setOnClickListener(mOnClickListener);
            /*忽略此版本*/
            Button btnIgnoreVersion = (Button) window.findViewById(R.id.version_up_ignore_btn);
            btnIgnoreVersion.setOnClickListener(mOnClickListener);
        }
    }

    private void showProgressDialog() {
        // A new dialog is made unless one is already showing, so a second click does not stack
        // dialogs; cancelability follows the upgrade type.
        if (mProgressDialog == null || !mProgressDialog.isShowing()) {
            mProgressDialog = new ProgressDialog(mContext);
            if (mInfo.getVerType() == LABEL_MUST_UP_GRADE_VERSION) {
                mProgressDialog.setCancelable(false);
            } else {
                mProgressDialog.setCancelable(true);
            }
            mProgressDialog.setMessage(mContext.getResources().getString(R.string.hint_upgrade));
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.show();
        }
    }

}
