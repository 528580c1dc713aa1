/*
 * Shows the download task list and lets the user start, pause or open a task from the list, with
 * delete, clear, help and feedback in a menu. DownloadManager.INSTANCE holds the tasks.
 * onCreateView initializes it and then builds a TaskAdapter whose refresh() re-reads the
 * foreground task list. Between onResume and onPause the fragment listens for manager events,
 * shows a toast for each on the UI thread, then refreshes the adapter. While any task is in state
 * 4, refresh and RefreshHandler call each other, so rows keep updating until no task is in that
 * state.
 */
package com.obnoro.tvbrowser.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obnoro.tvbrowser.BrowserApplication;
import com.obnoro.tvbrowser.MainActivity;
import com.obnoro.tvbrowser.R;
import com.obnoro.tvbrowser.analytics.TrackingReporter;
import com.obnoro.tvbrowser.dialog.MenuDialog;
import com.obnoro.tvbrowser.download.DownloadManager;
import com.obnoro.tvbrowser.download.DownloadTask;
import com.obnoro.tvbrowser.util.BrowserUtils;
import com.obnoro.tvbrowser.util.UrlFactory;

import java.util.List;

import org.apache.commons.io.FilenameUtils;

public class DownloadFragment extends BaseFragment {
    /**
     * Set by suppressFocus and cleared in onDestroyView. While set, onResume leaves focus where it
     * is instead of moving it to the list.
     */
    private boolean focusSuppressed;
    /**
     * Kept by the list's item-selected listener. A value of -1 means no row is selected, and the
     * delete menu item then does nothing.
     */
    private int selectedIndex = -1;
    /**
     * Null until onCreateView creates the TaskAdapter. The menu handlers and the download listener
     * read tasks through this field.
     */
    private BaseAdapter adapter = null;

    @Override
    protected MenuDialog createMenuDialog(Activity activity) {
        // Builds four items in this order: delete, clear, help, feedback. Each handler logs an
        // analytics event and dismisses the menu before acting.
        return new MenuDialog(activity) {
            @Override
            protected void buildMenu(final MenuDialog menu) {
                menu.addItem(R.string.txt_delete, R.drawable.ic_delete, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TrackingReporter.logEvent("下载", "点击菜单删除");
                        menu.dismiss();
                        // The task is handed to the manager by URL only. This handler shows no
                        // toast of its own.
                        if (selectedIndex != -1) {
                            DownloadTask task = (DownloadTask) adapter.getItem(selectedIndex);
                            DownloadManager.INSTANCE.remove(task.getUrl());
                        }
                    }
                })
                        .addItem(R.string.txt_clear, R.drawable.ic_clear, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                TrackingReporter.logEvent("下载", "点击菜单清空");
                                menu.dismiss();
                                // An empty list shows the failure toast without calling the
                                // manager. Otherwise the success toast is shown right after the
                                // remove call, not in response to a manager event. For example,
                                // three rows give a three-entry URL array in row order.
                                if (adapter.getCount() > 0) {
                                    // URLs are collected in adapter order, and the array is sized
                                    // from the count at this moment.
                                    String[] urls = new String[adapter.getCount()];
                                    for (int i = 0; i < adapter.getCount(); i++) {
                                        DownloadTask downloadTask = (DownloadTask) adapter.getItem(i);
                                        urls[i] = downloadTask.getUrl();
                                    }

                                    DownloadManager.INSTANCE.remove(urls);
                                    BrowserUtils.showIconToastRes(R.drawable.ic_smile_face, R.string.toast_clear_success);
                                } else {
                                    BrowserUtils.showIconToastRes(R.drawable.ic_cry_face, R.string.toast_clear_fail);
                                }
                            }
                        })
                        .addItem(R.string.txt_help, R.drawable.ic_help, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                TrackingReporter.logEvent("下载", "点击菜单帮助");
                                menu.dismiss();
                                // The help URL is built from the page name "DOWNLOAD" and opened
                                // in the WEB fragment through the "extra_url" argument. The cast
                                // requires the host activity to be MainActivity.
                                String url = UrlFactory.getHelpPageUrl(getPageName());
                                Bundle args = new Bundle();
                                args.putString("extra_url", url);
                                ((MainActivity) getActivity()).showFragmentWithArgs(
                                        FragmentType.WEB, args);
                            }
                        })
                        .addItem(R.string.txt_feedback, R.drawable.ic_feedback, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                TrackingReporter.logEvent("下载", "点击菜单反馈");
                                menu.dismiss();
                                // Same pattern as help, but with the feedback page URL for this
                                // page.
                                String url = UrlFactory.getFeedbackPageUrl(getPageName());
                                Bundle args = new Bundle();
                                args.putString("extra_url", url);
                                ((MainActivity) getActivity()).showFragmentWithArgs(
                                        FragmentType.WEB, args);
                            }
                        });
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle extra) {
        // Inflates without attaching, so the container only supplies layout parameters.
        View view = inflater.inflate(R.layout.fragment_download, container, false);
        ImageView headImg = (ImageView) view.findViewById(R.id.head_image);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) headImg.getLayoutParams();
        // The head image is a square of 70 units times the scale factor, and the int cast
        // truncates. For example, a factor of 1.5 gives 105 px, and a factor of 1.25 gives 87.5,
        // which becomes 87.
        params.width = (int) (70 * BrowserUtils.scaleFactor);
        params.height = (int) (70 * BrowserUtils.scaleFactor);
        headImg.setLayoutParams(params);
        ImageView menuHint = (ImageView) view.findViewById(R.id.menu_hint);
        RelativeLayout.LayoutParams params3 = (RelativeLayout.LayoutParams) menuHint.getLayoutParams();
        // The menu hint keeps a 429 by 48 ratio after scaling. For example, a factor of 2 gives
        // 858 by 96 px.
        params3.width = (int) (429 * BrowserUtils.scaleFactor);
        params3.height = (int) (48 * BrowserUtils.scaleFactor);
        menuHint.setLayoutParams(params3);

        ListView listView = (ListView) view.findViewById(R.id.list_download);
        // A click acts on the task's state. States 0, 2 and 3 ask the manager to start the URL, 1
        // and 4 pause it, and 5 opens the file. Any other state only gets the click report.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (adapter != null) {
                    DownloadTask task = (DownloadTask) adapter.getItem(position);
                    // The report is sent before the switch, so it records the state the click
                    // acted on.
                    TrackingReporter.reportDownloadClick(position, task.getUrl(), task.getState());

                    switch (task.getState()) {
                        case 0:
                        case 2:
                        case 3:
                            DownloadManager.INSTANCE.start(task.getUrl());
                            break;
                        case 1:
                        case 4:
                            DownloadManager.INSTANCE.pause(task.getUrl());
                            break;
                        case 5:
                            // completed: open the downloaded file
                            try {
                                com.quamerio.lib.android.util.IntentUtils.openFile(BrowserApplication.getContext(), task.getFilePath());
                            } catch (ActivityNotFoundException e) {
                                e.printStackTrace();
                            }
                            break;
                    }

                }
            }
        });
        // Selection changes as the user moves through rows. onNothingSelected resets the index to
        // -1, which turns the delete item into a no-op.
        listView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedIndex = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                selectedIndex = -1;
            }
        });
        // Initialization comes before the adapter because TaskAdapter's constructor calls refresh
        // at once, and refresh reads the manager's foreground tasks.
        DownloadManager.INSTANCE.init();
        adapter = new TaskAdapter();
        listView.setAdapter(adapter);
        // The ListView shows this layout instead of rows whenever the adapter count is 0, for
        // example before any task exists or after a clear.
        listView.setEmptyView(view.findViewById(R.id.layout_download_empty));
        return view;
    }

    /**
     * Registered in onResume and removed in onPause, so events reach this fragment only while it
     * is resumed.
     */
    private final DownloadManager.DownloadListener downloadListener = new DownloadManager.DownloadListener() {

        @Override
        public void onEvent(final int msg, final DownloadTask task) {
            // An event is handled when it has no task or when the task's type is not 1. Events for
            // type-1 tasks get no report, toast or refresh.
            if (task == null || task.getType() != 1) {
                TrackingReporter.reportDownloadEvent(msg);
                // runOnUiThread runs the block at once when already on the UI thread and posts it
                // otherwise, so toasts and the refresh always happen on the UI thread.
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        switch (msg) {
                            // Any code not listed below, including error codes without their own
                            // case, gets the generic failure toast.
                            default:
                                BrowserUtils.showIconToastRes(R.drawable.ic_cry_face, R.string.toast_download_fail);
                                break;
                            case DownloadManager.ERROR_ALREADY_EXIST:
                                BrowserUtils.showToastRes(R.string.toast_download_duplicate);
                                break;
                            case DownloadManager.ADD_SUCCESS:
                                BrowserUtils.showToastRes(R.string.toast_added_download_task);
                                break;
                            case DownloadManager.DOWNLOAD_SUCCESS:
                                // This check is needed because events with a null task also pass
                                // the filter above.
                                if (task != null) {
                                    BrowserUtils.showToast(getResources().getString(R.string.toast_download_success, task.getFileName()));
                                    // FilenameUtils.getExtension returns the text after the last
                                    // dot, compared here without regard to case. For example,
                                    // "app.APK" gives "APK" and the file is opened at once, while
                                    // "app.apk.zip" gives "zip" and only the toast is shown.
                                    if ("APK".equalsIgnoreCase(FilenameUtils.getExtension(task.getFileName())))
                                        try {
                                            com.quamerio.lib.android.util.IntentUtils.openFile(BrowserApplication.getContext(), task.getFilePath());
                                        } catch (ActivityNotFoundException e) {
                                            e.printStackTrace();
                                        }
                                }
                                break;
                            case DownloadManager.ERROR_DOWNLOAD_NO_ENOUGH_STORAGE:
                                BrowserUtils.showIconToastRes(R.drawable.ic_sad_face, R.string.toast_space_full);
                                break;
                            case DownloadManager.REMOVE_SUCCESS:
                                BrowserUtils.showIconToastRes(R.drawable.ic_smile_face, R.string.toast_del_download_success);
                                break;
                            case DownloadManager.REMOVE_LIST_SUCCESS:
                                BrowserUtils.showIconToastRes(R.drawable.ic_smile_face, R.string.toast_clear_success);
                                break;
                            case DownloadManager.TASK_PAUSED:
                                BrowserUtils.showToastRes(R.string.toast_task_paused);
                                break;
                            case DownloadManager.TASK_STARTED:
                                BrowserUtils.showToastRes(R.string.toast_task_started);
                                break;
                            // These codes show nothing, but the adapter refresh after the switch
                            // still runs for them as for every other code.
                            case DownloadManager.TASK_TYPE_CHANGED:
                            case DownloadManager.TASK_START_DOWNLOAD:
                            case DownloadManager.TASK_DOWNLOADING:
                                // type changed, download started, downloading: no failures
                                break;
                        }

                        ((TaskAdapter) adapter).refresh();
                    }
                });
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Registers on every resume; onPause removes the same listener object.
        DownloadManager.INSTANCE.addOnDownloadListener(downloadListener);

        // Focus moves to the list on each resume unless suppressFocus was called for the current
        // view.
        if (!focusSuppressed) {
            View listView = getView().findViewById(R.id.list_download);
            listView.requestFocus();
        }
    }

    @Override
    public void onPause() {
        // The listener is removed before super.onPause, so no event is handled once pausing
        // begins.
        DownloadManager.INSTANCE.removeOnDownloadListener(downloadListener);
        super.onPause();
    }

    /**
     * The effect lasts until onDestroyView clears it, so it covers every resume of the current
     * view.
     */
    public void suppressFocus() {
        focusSuppressed = true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared here so that a recreated view takes list focus again on resume.
        focusSuppressed = false;
    }

    /**
     * Adapter over the manager's foreground task list. Each refresh replaces the list, starts or
     * stops the repeating refresh, and tells the ListView to rebind.
     */
    private class TaskAdapter extends BaseAdapter {
        /**
         * Null before the first refresh. The count and item methods treat null as an empty list.
         */
        private List<DownloadTask> tasks = null;
        /**
         * Created on the first refresh and reused afterwards, so removeMessages clears messages
         * that earlier calls sent.
         */
        private android.os.Handler handler = null;

        /**
         * Loads tasks immediately, so the list is filled as soon as the adapter is set on the
         * ListView.
         */
        public TaskAdapter() {
            refresh();
        }

        @Override
        public int getCount() {
            return tasks == null ? 0 : tasks.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns null instead of throwing when the list is null or the position is out of
            // range, for example -1 or a value equal to the size.
            return tasks == null || position < 0 || position >= tasks.size() ? null
                    : tasks.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DownloadTask task = (DownloadTask) getItem(position);
            if (task == null) {
                return null;
            }

            // A freshly inflated row gets a ViewHolder stored in its tag. Recycled rows reuse that
            // holder and skip the findViewById lookups.
            View view = convertView;
            if (view == null) {
                view = View.inflate(getActivity(), R.layout.item_download, null);
                ViewHolder holder = new ViewHolder();
                holder.iconView = (ImageView) view.findViewById(R.id.img_icon);
                holder.nameView = (TextView) view.findViewById(R.id.txt_file_name);
                holder.sizeView = (TextView) view.findViewById(R.id.txt_file_size);
                holder.speedView = (TextView) view.findViewById(R.id.txt_speed);
                holder.percentView = (TextView) view.findViewById(R.id.txt_percent);
                view.setTag(holder);
            }

            ViewHolder holder = (ViewHolder) view.getTag();
            // The icon depends only on the file extension: ".apk" in any case gets the APK icon,
            // and everything else gets the generic file icon.
            if ("APK".equalsIgnoreCase(FilenameUtils.getExtension(task.getFileName()))) {
                holder.iconView.setImageResource(R.drawable.ic_apk);
            } else {
                holder.iconView.setImageResource(R.drawable.ic_file);
            }
            holder.nameView.setText(task.getFileName());
            holder.sizeView.setText(com.quamerio.lib.android.util.FormatUtils.formatSize(task.getTotalSize()));

            // Every branch sets both the speed view and the percent text, so a recycled row never
            // keeps values from another task. For example, state 4 with progress 42 shows "42%"
            // and the speed, while state 5 hides the speed.
            switch (task.getState()) {
                case 4:
                    // downloading: show speed and progress
                    holder.speedView.setVisibility(View.VISIBLE);
                    holder.speedView.setText(getString(R.string.txt_speed, com.quamerio.lib.android.util.FormatUtils.formatSize(task.getSpeed())));
                    holder.percentView.setText(String.format("%d%%", task.getProgress()));
                    break;
                case 5:
                    holder.speedView.setVisibility(View.GONE);
                    holder.percentView.setText(R.string.txt_complete);
                    break;
                default:
                    holder.speedView.setVisibility(View.GONE);
                    holder.percentView.setText("");
                    break;
            }

            return view;
        }

        public void refresh() {
            // Replaces the list with the manager's current foreground tasks. The rows then show
            // the list as it was at this call.
            tasks = DownloadManager.INSTANCE.getForegroundTasks();
            if (handler == null) {
                handler = new RefreshHandler(this);
            }

            // Message 0 makes RefreshHandler call refresh again, which sends message 0 again while
            // a task remains in state 4. Once no task is in that state, pending messages are
            // removed and the cycle stops.
            if (hasDownloadingTask()) {
                handler.sendEmptyMessage(0);
            } else {
                handler.removeMessages(0);
            }

            // Makes the ListView rebind rows, or show the empty view, from the new list.
            notifyDataSetChanged();
        }

        /**
         * Returns true as soon as one task has state 4. A null or empty list returns false.
         */
        private boolean hasDownloadingTask() {
            if (tasks == null || tasks.size() < 1) {
                return false;
            }

            for (DownloadTask t : tasks) {
                if (t.getState() == 4) {
                    return true;
                }
            }

            return false;
        }

        /**
         * Caches a row's child views so getView does not look them up on every bind.
         */
        private class ViewHolder {
            private ImageView iconView;
            private TextView nameView;
            private TextView sizeView;
            private TextView speedView;
            private TextView percentView;
        }
    }

    /**
     * A static nested class holds no implicit reference to the fragment. It reaches the adapter
     * only through getOwner.
     */
    private static class RefreshHandler extends com.quamerio.lib.android.os.HandlerUtils.WeakReferenceHandler<TaskAdapter> {

        public RefreshHandler(TaskAdapter adapter) {
            super(adapter);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // If getOwner returns null, the message is dropped and the refresh cycle ends.
                    if (getOwner() != null) {
                        getOwner().refresh();
                    }
                    break;
            }
        }

    }

    @Override
    public boolean shouldRestoreFocus() {
        return true;
    }

    @Override
    public String getPageName() {
        // Gives "DOWNLOAD", which the help and feedback items pass to UrlFactory.
        return FragmentType.DOWNLOAD.name();
    }
}
