/*
 * Lays out one page of play-history entries as two table rows of five tabs, and turns tab clicks
 * into either deletion or playback. bindPage creates or reuses the tabs. Tabs can only be sized
 * once the table has a width and height, so attachItems runs at once or is posted until after the
 * first layout, and binding waits for attachment where needed. A click reads its entry from the
 * shared records list: in edit mode it deletes the entry through PlayHistoryGridFragment and
 * PlayHistoryManager, otherwise it launches the entry through ActionExecutor. focusItem keeps
 * retrying until tabs are attached.
 */
package com.obnoro.tvbrowser.fragment.playhistory.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.obnoro.tvbrowser.MainActivity;
import com.obnoro.tvbrowser.action.ActionExecutor;
import com.obnoro.tvbrowser.action.ActionItem;
import com.obnoro.tvbrowser.analytics.TrackingReporter;
import com.obnoro.tvbrowser.database.PlayHistoryManager;
import com.obnoro.tvbrowser.fragment.FragmentType;
import com.obnoro.tvbrowser.fragment.playhistory.PlayHistoryGridFragment;
import com.obnoro.tvbrowser.fragment.playhistory.model.ContentHistoryItem;
import com.obnoro.tvbrowser.play.Source;
import com.obnoro.tvbrowser.play.Video;
import com.obnoro.tvbrowser.util.BrowserUtils;
import com.obnoro.tvbrowser.util.GlobalLayoutHelper;
import com.obnoro.tvbrowser.util.UrlFactory;
import com.quamerio.lib.android.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class PlayHistoryTabMatrix extends TableLayout {
    private static final String TAG = PlayHistoryTabMatrix.class.getSimpleName();
    /**
     * Tabs in slot order; slot i sits in row i / 5, column i % 5.
     */
    private ArrayList<PlayHistoryItemTab> items;
    /**
     * Page number used to turn a slot into a fragment-wide position, page times ten plus slot.
     */
    private int pageIndex;
    private boolean editMode;

    /**
     * Replaced on every bindPage. Click listeners read it at click time, so a click sees the
     * latest record for its slot.
     */
    private List<ContentHistoryItem> records = new ArrayList<>();

    public PlayHistoryTabMatrix(Context context) {
        super(context);
        init();
    }

    private void init() {
        setOrientation(LinearLayout.VERTICAL);
        items = new ArrayList<>();
    }

    /**
     * The first call creates one tab per record and builds the rows. Later calls keep the existing
     * tabs, drop list entries past records.size(), add tabs for new slots, and rebind them in place.
     */
    public void bindPage(List<ContentHistoryItem> records, int pageIndex) {
        this.records = records;
        this.pageIndex = pageIndex;
        // A non-empty tab list means the rows already exist, so this call rebinds the existing
        // page view.
        if (!items.isEmpty()) {
            for (int i = items.size() - 1; i >= records.size(); --i) {
                items.remove(i);
            }
            // Slots past the existing tabs get new ones, attached now once the page has its size,
            // else by the attachItems that createRows posted.
            for (int i = items.size(); i < records.size(); i++) {
                items.add(new PlayHistoryItemTab(getContext()));
            }
            // A height of zero means the table has not been laid out yet.
            if (getHeight() != 0) {
                attachItems();
            }
            updateItems(records);
            return;
        }
        // On the first bind, tabs are bound before they are attached, and createRows then places
        // them.
        for (int i = 0; i < records.size(); i++) {
            PlayHistoryItemTab tab = new PlayHistoryItemTab(getContext());
            tab.bind(records.get(i), i, getPageIndex());
            items.add(tab);
        }

        createRows();
    }

    /**
     * Binds each record to the tab at its slot. If a slot's tab is not yet in its row because
     * attachment is still posted, the bind is deferred to a global layout callback on that row,
     * added through GlobalLayoutHelper. That callback then binds the same record and index.
     */
    private void updateItems(final List<ContentHistoryItem> data) {
        for (int i = 0; i < data.size(); i++) {
            // For example, record 7 goes to row 1, column 2.
            final int row = i / 5;
            final TableRow tableRow = (TableRow) getChildAt(row);
            PlayHistoryItemTab tab = (PlayHistoryItemTab) tableRow.getChildAt(i % 5);
            if (tab == null) {
                final int index = i;
                GlobalLayoutHelper.addLayoutListener(tableRow, new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        Logger.debug(TAG, "tab == null, row " + row + " .onGlobalLayout called");
                        ((PlayHistoryItemTab)tableRow.getChildAt(index % 5)).bind(data.get(index), index, getPageIndex());
                    }
                });
            } else {
                tab.bind(data.get(i), i, getPageIndex());
            }
        }
    }

    /**
     * Both rows get zero height with weight 1, so they share the table's height equally; the
     * second row is pushed down by 30 scaled pixels.
     */
    private void createRows() {
        for (int i = 0; i < 2; i++) {
            TableRow row = new TableRow(getContext());
            TableLayout.LayoutParams params = new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
            row.setOrientation(LinearLayout.HORIZONTAL);
            if (i == 1) {
                params.setMargins(0, (int) (30 * BrowserUtils.scaleFactor), 0, 0);
            }
            row.setLayoutParams(params);
            addView(row);
        }
        // Tab size is derived from the table's width and each row's height, which are zero before
        // the first layout, so attachment is posted to run after it.
        if (getHeight() == 0) {
            post(new Runnable() {
                @Override
                public void run() {
                    attachItems();
                }
            });
        } else {
            attachItems();
        }

    }

    /**
     * Each tab gets a fixed width and the row's measured height. At scale 1 and a width of 1000,
     * the margin is 24 and each tab is (1000 - 96) / 5 = 180 pixels wide, with the integer
     * division dropping the remainder. Four margins fit between five tabs, which is why only
     * columns after the first get a left margin.
     */
    private void attachItems() {
        for (int i = 0; i < 2; i++) {
            TableRow row = (TableRow) getChildAt(i);

            for (int j = 0; j < 5; j++) {
                int index = i * 5 + j;
                if (index >= items.size())
                    break;
                PlayHistoryItemTab tab = items.get(index);
                // Tabs placed by an earlier call are skipped, so calling this again only adds new
                // tabs and never re-adds or resizes existing ones.
                if (tab.getParent() != null)
                    continue;
                // The listener keeps the slot index rather than the record, so it reads whatever
                // record holds that slot at click time.
                tab.setOnClickListener(new ItemClickListener(index));
                int margin = (int) (24 * BrowserUtils.scaleFactor);
                float itemWidth = (getWidth() - margin * 4) / 5;
                TableRow.LayoutParams params = new TableRow.LayoutParams((int)itemWidth, row.getHeight());
                if (j != 0) {
                    params.setMargins(margin, 0, 0, 0);
                }
                row.addView(tab, params);
            }
        }
    }

    private class ItemClickListener implements OnClickListener {

        /**
         * Slot on this page, from 0 to 9.
         */
        private int position;

        public ItemClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            String webUrl;
            final ContentHistoryItem item = records.get(position);
            if (editMode) {
                // Removing the last item: move the highlight to its predecessor first
                if (position == records.size() - 1) {
                    // When the removed last item is the page's first, the highlight goes to slot 9
                    // of the previous page, or stays on page 0.
                    if (position == 0) {
                        int pageIndex = PlayHistoryTabMatrix.this.pageIndex == 0 ? 0 : PlayHistoryTabMatrix.this.pageIndex - 1;
                        ((PlayHistoryGridFragment) FragmentType.PLAY_HISTORY_376.getInstance()).highlightItem(pageIndex, 9);
                    } else {
                        ((PlayHistoryGridFragment) FragmentType.PLAY_HISTORY_376.getInstance()).highlightItem(PlayHistoryTabMatrix.this.pageIndex, position - 1);
                    }
                }

                // The fragment-wide index is page times ten plus slot, so slot 3 on page 2 removes
                // entry 23. The stored record is also deleted from PlayHistoryManager by content
                // id, unless the fragment runs on mock data.
                PlayHistoryGridFragment instance = (PlayHistoryGridFragment) FragmentType.PLAY_HISTORY_376.getInstance();
                TrackingReporter.logEvent("新版播放记录", "点击菜单删除");
                instance.removeHistoryItem(position + PlayHistoryTabMatrix.this.pageIndex * 10);
                if (!PlayHistoryGridFragment.useMockData) {
                    PlayHistoryManager.deleteContent(item.getContentId());
                }
            } else {
                PlayHistoryGridFragment instance = (PlayHistoryGridFragment) FragmentType.PLAY_HISTORY_376.getInstance();
                PlayHistoryItemTab tab = (PlayHistoryItemTab) v;
                // Before any action runs, the fragment records this tab's page and slot as the
                // pending position.
                instance.setPendingPosition(tab.getPageIndex(), tab.getTabIndex());
                TrackingReporter.reportNewPlayHistoryClick(position, item);
                // Without a detail id, the entry plays directly from a source URL. For a single
                // video this is its first source. For an album it is the first source of the
                // episode at the current index, taken only when that index is above zero and the
                // episode and its first source exist. When no URL is found, nothing is launched.
                if (item.getDetailId() == null) {
                    String sourceUrl = null;
                    if (item.getActionItem().getAction() == ActionItem.ActionType.PLAY_VIDEO) {
                        sourceUrl = item.getActionItem().getVideo().getSources().get(0).getUrl();
                    } else if (item.getActionItem().getAction() == ActionItem.ActionType.PLAY_ALBUM) {
                        int currentIndex = item.getActionItem().getAlbum().getCurrentIndex();
                        if (currentIndex > 0) {
                            Video currentVideo = item.getActionItem().getAlbum().getEpisode(currentIndex);
                            if (currentVideo != null) {
                                Source s = currentVideo.getSources().get(0);
                                if (s != null)
                                    sourceUrl = s.getUrl();
                            }

                        }

                    }
                    Logger.info(TAG, "weburl = " + sourceUrl);
                    if (sourceUrl != null) {
                        ActionItem action = ActionItem.forPlayHistory();
                        action.setWebUrl(sourceUrl);
                        action.setOrigin("playhistory");
                        // The cast requires this view's context to be the MainActivity.
                        ActionExecutor.execute((MainActivity) getContext(), action);
                    }

                } else {
                    // With a detail id, the entry opens its detail page, built from the detail and
                    // content ids.
                    webUrl = UrlFactory.getVideoDetailUrl(item.getDetailId(), item.getContentId());
                    ActionItem action = ActionItem.forPlayHistory();
                    action.setWebUrl(webUrl);
                    action.setOrigin("playhistory");
                    ActionExecutor.execute((MainActivity) getContext(), action);
                }
            }
        }
    }

    /**
     * Stores the flag for the click listener and passes it on to every tab in the list.
     */
    public void setEditMode(boolean isEditMode) {
        this.editMode = isEditMode;
        if (isEditMode) {
            for (PlayHistoryItemTab tab: items) {
                tab.setEditMode(true);
            }
        } else {
            for (PlayHistoryItemTab tab: items) {
                tab.setEditMode(false);
            }
        }
    }

    public int getPageIndex() {
        return pageIndex;
    }

    /**
     * Focuses the tab at a slot (row position / 5, column position % 5) and returns whether focus
     * was taken. While the first row has no tabs, it retries after 100 ms and returns false for
     * now. A slot past the end of its row falls back to slot 0: position 7 in a row holding two
     * tabs focuses the first tab instead.
     */
    public boolean focusItem(final int position) {
        boolean result = false;
        int row = position / 5;
        int column = position % 5;
        TableRow tableRow = (TableRow) getChildAt(row);

        if (!hasItems()) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    focusItem(position);
                }
            }, 100);
        } else {
            if (tableRow.getChildCount() < column + 1) {
                result = focusItem(0);
            } else {
                result = tableRow.getChildAt(column).requestFocus();
            }
        }

        return result;
    }

    private boolean hasItems() {
        // True once attachItems has put at least one tab into the first row.
        TableRow tableRow = (TableRow) getChildAt(0);
        return tableRow != null && tableRow.getChildCount() > 0;
    }

    @Override
    public String toString() {
        // Reports only the page index and the edit-mode flag.
        return "TabMatrix{" +
                "mPageIndex=" + pageIndex +
                ", mIsEditMode=" + editMode +
                '}';
    }
}
