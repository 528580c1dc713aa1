/*
 * Lists the stored play history rows and lets the user replay, delete or clear them. onCreateView
 * loads PlayHistoryDb's list once into an ArrayAdapter whose rows show a title, the date and the
 * resume position. A click turns the row into an ActionItem and hands it to ActionExecutor. The
 * menu dialog acts on the same adapter and changes it only after the database call succeeds, so
 * the list matches the stored rows.
 */
package com.obnoro.tvbrowser.fragment.playhistory;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obnoro.tvbrowser.MainActivity;
import com.obnoro.tvbrowser.R;
import com.obnoro.tvbrowser.action.ActionExecutor;
import com.obnoro.tvbrowser.action.ActionItem;
import com.obnoro.tvbrowser.analytics.TrackingReporter;
import com.obnoro.tvbrowser.database.PlayHistoryDb;
import com.obnoro.tvbrowser.fragment.BaseFragment;
import com.obnoro.tvbrowser.fragment.FragmentType;
import com.obnoro.tvbrowser.fragment.playhistory.model.PlayHistoryItem;
import com.obnoro.tvbrowser.dialog.MenuDialog;
import com.obnoro.tvbrowser.util.BrowserUtils;
import com.quamerio.lib.android.util.DurationFormatter;

import java.util.ArrayList;
import java.util.List;

/**
 * The old play history: the rows of PlayHistoryDb, newest first. A click runs the row's action, or
 * opens its URL; the menu deletes the selected row or clears them all.
 */
public class PlayHistoryFragment extends BaseFragment {
    /**
     * Kept as fields because the menu listeners read the list's selection and change the adapter's
     * rows.
     */
    private ListView listView = null;
    private ArrayAdapter<PlayHistoryItem> adapter = null;

    @Override
    protected MenuDialog createMenuDialog(Activity activity) {
        return new MenuDialog(activity) {
            @Override
            protected void buildMenu(final MenuDialog menu) {
                // Delete acts on the list's selected row, taken from the ListView's selection
                // rather than from a click position.
                menu.addItem(R.string.txt_delete, R.drawable.ic_delete, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TrackingReporter.logEvent("播放记录", "点击菜单删除");
                        // The dialog is closed before the database work, and a toast then reports
                        // the result.
                        menu.dismiss();
                        PlayHistoryItem item = (PlayHistoryItem) listView.getSelectedItem();
                        boolean success = PlayHistoryDb.removeHistory(item);
                        // The adapter changes only on success, so a row whose delete failed stays
                        // visible.
                        if (success) {
                            adapter.remove(item);
                        }
                        BrowserUtils.showIconToastRes(success ? R.drawable.ic_smile_face : R.drawable.ic_cry_face,
                                success ? R.string.toast_delete_success : R.string.toast_delete_fail);
                    }
                }).addItem(R.string.txt_clear, R.drawable.ic_clear, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TrackingReporter.logEvent("播放记录", "点击菜单清空");
                        menu.dismiss();
                        boolean success = PlayHistoryDb.clearHistory();
                        if (success) {
                            // After a successful clear the adapter is emptied too, which lets the
                            // list's empty view appear.
                            adapter.clear();
                        }
                        BrowserUtils.showIconToastRes(success ? R.drawable.ic_smile_face : R.drawable.ic_cry_face,
                                success ? R.string.toast_clear_success : R.string.toast_clear_fail);
                    }
                });
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle extra) {
        View view = inflater.inflate(R.layout.fragment_player_history, container, false);
        List<PlayHistoryItem> items = PlayHistoryDb.getHistoryList();
        // With this constructor super.getView inflates item_player_history and puts the item's
        // toString into movie_title, which getView then overwrites. A null list from the database
        // is replaced with an empty one.
        adapter = new ArrayAdapter<PlayHistoryItem>(inflater.getContext(), R.layout.item_player_history, R.id.movie_title,
                items == null ? new ArrayList<PlayHistoryItem>() : items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // super.getView handles inflation and recycling; the second text view then gets
                // the formatted date, followed by the played position formatted by
                // DurationFormatter.
                View row = super.getView(position, convertView, parent);
                PlayHistoryItem item = getItem(position);
                ActionItem action = item.getAction();
                // The title falls back in order: the album title, then the video title, then the
                // row's URL. An action with only a video shows the video's title.
                String title = item.getUrl();
                if (action != null && action.getAlbum() != null) {
                    title = action.getAlbum().getTitle();
                } else if (action != null && action.getVideo() != null) {
                    title = action.getVideo().getTitle();
                }
                ((TextView) row.findViewById(R.id.movie_title)).setText(title);
                ((TextView) row.findViewById(R.id.movie_already_time)).setText(BrowserUtils.formatPublishTime(item.getDate())
                        + " " + getString(R.string.txt_already_time, DurationFormatter.format(item.getPosition(), true)));
                return row;
            }
        };
        listView = (ListView) view.findViewById(R.id.list_player_history);
        // While the adapter is empty, the ListView is hidden and player_history_empty is shown
        // instead.
        listView.setEmptyView(view.findViewById(R.id.player_history_empty));
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                PlayHistoryItem item = adapter.getItem(position);
                TrackingReporter.reportPlayHistoryClick(position, item);
                ActionItem action = item.getAction();
                // A row stored without an action is replayed as a play-history action that opens
                // the row's saved URL.
                if (action == null) {
                    action = ActionItem.forPlayHistory();
                    action.setWebUrl(item.getUrl());
                }
                // Every action started from this list is tagged with the origin "playhistory",
                // including actions that were stored with the row.
                action.setOrigin("playhistory");
                ActionExecutor.execute((MainActivity) getActivity(), action);
            }
        });
        return view;
    }

    @Override
    protected View getDefaultFocusView() {
        return listView;
    }

    @Override
    public String getPageName() {
        return FragmentType.PLAY_HISTORY.name();
    }
}
