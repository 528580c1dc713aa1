/*
 * Shows the stored content play history as a vertically paged grid of ten entries per page, with
 * an edit mode for deleting entries and buttons for a separate older history store. onResume
 * reloads the flat item list, rebuildPages splits it into PlayHistoryTabMatrix tables kept in
 * pageViews, and the inner PlayHistoryAdapter hands those same table objects to the
 * VerticalViewPager and refreshes the page indicator. Static pending fields let other code ask for
 * a page and cell, or for focus on the old-history button, before this screen resumes. onResume
 * applies that request after the pages are rebuilt and then clears it. Delete-all empties the
 * in-memory lists and the pager before it clears stored history.
 */
package com.obnoro.tvbrowser.fragment.playhistory;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.obnoro.tvbrowser.MainActivity;
import com.obnoro.tvbrowser.R;
import com.obnoro.tvbrowser.analytics.TrackingReporter;
import com.obnoro.tvbrowser.database.PlayHistoryDb;
import com.obnoro.tvbrowser.database.PlayHistoryManager;
import com.obnoro.tvbrowser.fragment.BaseFragment;
import com.obnoro.tvbrowser.fragment.FragmentType;
import com.obnoro.tvbrowser.fragment.HomeFragment;
import com.obnoro.tvbrowser.fragment.playhistory.model.ContentHistoryItem;
import com.obnoro.tvbrowser.fragment.playhistory.model.PlayHistoryItem;
import com.obnoro.tvbrowser.fragment.playhistory.view.PlayHistoryTabMatrix;
import com.obnoro.tvbrowser.fragment.playhistory.view.VerticalViewPager;
import com.obnoro.tvbrowser.util.BrowserUtils;

import java.util.ArrayList;
import java.util.List;

public class PlayHistoryGridFragment extends BaseFragment {
  /**
   * When true, onResume shows the 23 generated entries from createMockHistory instead of stored
   * history.
   */
  public static boolean useMockData = false;

  private VerticalViewPager viewPager;
  /**
   * One table per page, with the list index equal to the page index; the adapter returns these
   * same objects, so its count and positions follow this list.
   */
  private List<PlayHistoryTabMatrix> pageViews;
  private PlayHistoryAdapter pagerAdapter;
  private TextView pageIndicator;

  private ViewGroup oldRecordBtnContainer;
  private Button oldRecordBtn;
  private ViewGroup editBtnContainer;
  private TextView editHint;

  /**
   * Flat history list; page p shows the items at indices 10p through 10p+9.
   */
  private List<ContentHistoryItem> historyItems;

  /**
   * Static, so a jump requested through setPendingPosition lasts until the next onResume of
   * whichever instance is shown; -1 in either field means no jump.
   */
  private static int pendingPage = -1;
  private static int pendingIndex = -1;
  private TextView noHistoryHint;
  private boolean hasOldHistory;
  private boolean editMode;

  /**
   * Set when the old-history button opens the older screen, so that the next onResume here puts
   * focus back on that button.
   */
  private static boolean jumpToOldHistory;

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    pageViews = new ArrayList<>();
    // Checked once per instance and cleared when the old history is deleted; onResume and
    // setEditMode reuse the cached flag.
    List<PlayHistoryItem> oldHistories = PlayHistoryDb.getHistoryList();
    hasOldHistory = !(oldHistories == null || oldHistories.isEmpty());
  }

  public boolean needsPendingJump(){
    return hasPendingPosition() || jumpToOldHistory;
  }

  public void applyPendingJump(){
    // A page jump takes priority over the old-history focus. The page change is applied without
    // animation, highlightItem only queues the cell, and the notifyDataSetChanged call below is
    // what actually focuses it.
    if (hasPendingPosition()){
      viewPager.setCurrentItem(pendingPage, false);
      highlightItem(pendingPage, pendingIndex);
      // Cleared before notifying so that a later resume does not repeat the jump.
      pendingPage = pendingIndex = -1;
      pagerAdapter.notifyDataSetChanged();
    } else if (jumpToOldHistory){
      oldRecordBtn.requestFocus();
      jumpToOldHistory = false;
    }
  }

  private boolean hasPendingPosition(){
    return (pendingIndex != -1 && pendingPage != -1);
  }

  public void clearPendingJump(){
    // Drops both kinds of pending request without applying them.
    pendingIndex = pendingPage = -1;
    jumpToOldHistory = false;
  }

  // Splits the history items into pages of ten entries each.
  private void rebuildPages(){
    // Example: 23 items give ceil(2.3) = 3 pages; 0 items give 0.
    int pageCnt = (int) Math.ceil(historyItems.size() / (double)10);
    // When there are more tables than pages, the last table is emptied and dropped; one table is
    // dropped per call.
    if (!pageViews.isEmpty() && pageViews.size() > pageCnt){
      pageViews.get(pageViews.size() - 1).removeAllViews();
      pageViews.remove(pageViews.size() - 1);
    }
    // Pages that history recorded since the last rebuild needs are added empty and bound below.
    while (!pageViews.isEmpty() && pageViews.size() < pageCnt){
      pageViews.add(new PlayHistoryTabMatrix(getContext()));
    }

    List<ContentHistoryItem> pageItemList = new ArrayList<>();
    // With no tables yet, they are created while walking the items, and each time i/10 reaches a
    // new page the gathered items are bound to the previous page. For 23 items, i=10 binds items
    // 0-9 to page 0, i=20 binds items 10-19 to page 1, and the tail 20-22 goes to page 2 after the
    // loop.
    if (pageViews.isEmpty()){
      PlayHistoryTabMatrix table;
      int pageIndex = 0;
      for (int i = 0; i < historyItems.size(); i++){
        if (i / 10 != pageIndex){
          pageIndex = i / 10;
          table = new PlayHistoryTabMatrix(getContext());
          pageViews.add(table);
          table.bindPage(pageItemList, pageIndex - 1);
          pageItemList = new ArrayList<>();
        }
        pageItemList.add(historyItems.get(i));
      }
      // Binds the final, possibly partial page; with no items this is skipped, so an empty history
      // leaves pageViews empty.
      if (!pageItemList.isEmpty()){
        table = new PlayHistoryTabMatrix(getContext());
        pageViews.add(table);
        table.bindPage(pageItemList, pageIndex);
      }
    } else {
      // Existing tables are reused and rebound in place; pageViews holds pageCnt tables by now.
      int pageIndex = 0;
      for (int i = 0; i < historyItems.size(); i++){
        if (i / 10 != pageIndex){
          pageIndex = i / 10;
          pageViews.get(pageIndex - 1).bindPage(pageItemList, pageIndex - 1);
          pageItemList = new ArrayList<>();
        }
        pageItemList.add(historyItems.get(i));
      }
      if (!pageItemList.isEmpty()){
        // The tail goes to the last table, which matches the last page reached only when
        // pageViews.size() equals the page count.
        pageViews.get(pageViews.size() - 1).bindPage(pageItemList, pageIndex);
      }
    }
  }

  private List<ContentHistoryItem> createMockHistory(){
    List<ContentHistoryItem> mockData = new ArrayList<>();
    // Categories are tested in order, so multiples of 4 are movies even when they are also
    // divisible by 3 or 2. i=0 and i=12 give movies, i=3 and i=6 give tv, i=2 gives the variety
    // category, and i=1 gives web with 25 of 120 minutes played.
    for (int i = 0; i < 23; i++){
      ContentHistoryItem contentHistoryItem = new ContentHistoryItem(
          "episode_id",
          "episode_title",
          -1,
          "mDate",
          45 * 60 * 1000,
          120 * 60 * 1000,
          "content_id",
          "TAB " + (i + 1),
          "content_category",
          -1
      );

      if (i % 4 == 0) {
        // movie
        contentHistoryItem.setContentCategory("movie");
        contentHistoryItem.setContentTitle("电影 " + (i + 1));
      } else if (i % 3 == 0) {
        // tv
        contentHistoryItem.setContentCategory("tv");
        contentHistoryItem.setCurrentEpisode(10);
        contentHistoryItem.setTotalEpisodes(30);
        contentHistoryItem.setContentTitle("电视剧 " + (i + 1));
      } else if (i % 2 == 0) {
        // variety show
        contentHistoryItem.setContentCategory("zongyi");
        contentHistoryItem.setCurrentEpisode(15);
        contentHistoryItem.setTotalEpisodes(45);
        contentHistoryItem.setContentTitle("综艺 " + (i + 1));
      } else {
        // web
        contentHistoryItem.setContentCategory(null);
        contentHistoryItem.setPlayedTime(25 * 60 * 1000);
        contentHistoryItem.setTotalTime(120 * 60 * 1000);
        contentHistoryItem.setContentTitle("网页视频 " + (i + 1));
      }

      mockData.add(contentHistoryItem);
    }
    return mockData;
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle extras) {
    View rootView = inflater.inflate(R.layout.play_history_fragment, container, false);

    RelativeLayout statusBar = (RelativeLayout) rootView.findViewById(R.id.status_bar);

    oldRecordBtnContainer = (ViewGroup) rootView.findViewById(R.id.old_record_btn_container);
    oldRecordBtn = (Button) rootView.findViewById(R.id.old_record_btn);
    Button delOldRecordBtn = (Button) rootView.findViewById(R.id.delete_old_record_btn);

    editBtnContainer = (ViewGroup) rootView.findViewById(R.id.edit_btn_container);
    editHint = (TextView) rootView.findViewById(R.id.edit_hint);
    viewPager = (VerticalViewPager) rootView.findViewById(R.id.viewpager);
    noHistoryHint = (TextView) rootView.findViewById(R.id.no_history_hint);
    Button doneBtn = (Button) rootView.findViewById(R.id.edit_done_btn);
    Button deleteAllBtn = (Button) rootView.findViewById(R.id.delete_all_btn);
    pageIndicator = (TextView) rootView.findViewById(R.id.page_indicator);

    // Sizes are design values multiplied by BrowserUtils.scaleFactor and applied in raw pixels
    // (COMPLEX_UNIT_PX), so they follow that factor rather than screen density. The done and
    // delete-all buttons share one params object, and the two old-history buttons share another.
    LinearLayout.LayoutParams btnLmt = new LinearLayout.LayoutParams(
        (int) (180 * BrowserUtils.scaleFactor),
        LinearLayout.LayoutParams.MATCH_PARENT);
    int leftMargin = (int) (6 * BrowserUtils.scaleFactor);
    int rightMargin = (int) (20 * BrowserUtils.scaleFactor);
    btnLmt.setMargins(leftMargin, 0, rightMargin, 0);
    doneBtn.setLayoutParams(btnLmt);
    deleteAllBtn.setLayoutParams(btnLmt);

    editHint.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30 * BrowserUtils.scaleFactor);

    RelativeLayout.LayoutParams statusBarLmt = new RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.MATCH_PARENT,
        (int) (60 * BrowserUtils.scaleFactor)
    );
    statusBarLmt.addRule(RelativeLayout.CENTER_VERTICAL);
    statusBarLmt.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    statusBar.setLayoutParams(statusBarLmt);

    noHistoryHint.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * BrowserUtils.scaleFactor);

    int btnPadding = (int) (10 * BrowserUtils.scaleFactor);
    LinearLayout.LayoutParams oldBtnLmt = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT,
        LinearLayout.LayoutParams.MATCH_PARENT
    );
    oldBtnLmt.setMargins(leftMargin, 0, rightMargin, 0);
    oldRecordBtn.setLayoutParams(oldBtnLmt);
    delOldRecordBtn.setLayoutParams(oldBtnLmt);
    oldRecordBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30 * BrowserUtils.scaleFactor);
    delOldRecordBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30 * BrowserUtils.scaleFactor);
    oldRecordBtn.setPadding(btnPadding, btnPadding, btnPadding, btnPadding);
    delOldRecordBtn.setPadding(btnPadding, btnPadding, btnPadding, btnPadding);
    pageIndicator.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30 * BrowserUtils.scaleFactor);
    doneBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30 * BrowserUtils.scaleFactor);
    deleteAllBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30 * BrowserUtils.scaleFactor);

    oldRecordBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Set before the other screen is shown, so that coming back here focuses this button again
        // through applyPendingJump.
        jumpToOldHistory = true;
        TrackingReporter.logEvent("新版播放记录", "切换至旧版历史");
        ((MainActivity) getActivity()).showFragment(FragmentType.PLAY_HISTORY);
      }
    });

    delOldRecordBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        TrackingReporter.logEvent("新版播放记录", "删除旧版历史");
        // The flag and the container change only when the clear reports success, so after a failed
        // clear the buttons stay available.
        if (PlayHistoryDb.clearHistory()){
          hasOldHistory = false;
          oldRecordBtnContainer.setVisibility(View.GONE);
        }
      }
    });

    doneBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        setEditMode(false);
        navigateToPlayHistoryTab();
      }
    });

    deleteAllBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The in-memory lists are emptied before notifying, so the adapter count is 0, which sets
        // the indicator to 0/0 and shows the empty hint. Stored history is cleared only after edit
        // mode ends and focus returns to the tab.
        pageViews.clear();
        historyItems.clear();
        pagerAdapter.notifyDataSetChanged();
        setEditMode(false);
        navigateToPlayHistoryTab();
        TrackingReporter.logEvent("新版播放记录", "点击菜单删除全部");
        PlayHistoryManager.clearAll();
      }
    });

    viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

      }

      @Override
      public void onPageSelected(int position) {
        // Positions are zero-based, so page 0 shows as 1 of the total.
        pageIndicator.setText(Html.fromHtml(
            getResources().getString(R.string.page_indicator, position + 1, pageViews.size())));
      }

      @Override
      public void onPageScrollStateChanged(int state) {

      }
    });

    pagerAdapter = new PlayHistoryAdapter();
    viewPager.setAdapter(pagerAdapter);

    editHint.setText(Html.fromHtml(getResources().getString(R.string.hint_of_play_history_fragment)));
    noHistoryHint.setText(Html.fromHtml(getResources().getString(R.string.hint_of_no_new_history)));

    // The indicator starts at 0 of 0 when no pages exist yet, otherwise at page 1.
    pageIndicator.setText(Html.fromHtml(getResources().getString(R.string.page_indicator, pageViews.isEmpty() ? 0 : 1,
        pageViews.size())));

    return rootView;
  }

  @Override
  public void onResume() {
    super.onResume();
    // Uses the flag cached in onCreate or cleared by the delete button, without querying the old
    // store again.
    if (hasOldHistory){
      oldRecordBtnContainer.setVisibility(View.VISIBLE);
    } else {
      oldRecordBtnContainer.setVisibility(View.GONE);
    }
    if (useMockData){
      historyItems = createMockHistory();
    } else {
      historyItems = PlayHistoryManager.getAllContentHistories();
    }
    // A null result is treated as an empty history so that rebuildPages and the adapter always get
    // a list.
    if (historyItems == null){
      historyItems = new ArrayList<>();
    }
    rebuildPages();
    pagerAdapter.notifyDataSetChanged();
    updateEmptyState();
    // The jump runs last because it needs the rebuilt pages and the refreshed adapter;
    // highlightItem ignores a page index outside the current page count.
    if (needsPendingJump()){
      applyPendingJump();
    }
  }

  @Override
  public String getPageName() {
    // navigateToPlayHistoryTab passes this same name to focusTab.
    return FragmentType.PLAY_HISTORY_376.name();
  }

  private class PlayHistoryAdapter extends PagerAdapter {
    /**
     * A highlight queued by setPendingHighlight is applied on the next notifyDataSetChanged and
     * then dropped.
     */
    private boolean hasPendingHighlight = false;
    private int pendingItemIndex;
    private int pendingPageIndex;

    public void setPendingHighlight(int pageIndex, int itemIndex){
      pendingItemIndex = itemIndex;
      pendingPageIndex = pageIndex;
      hasPendingHighlight = true;
    }

    @Override
    public int getItemPosition(Object object) {
      // Tables still in pageViews report their current index, and removed ones report
      // POSITION_NONE so that the pager destroys them.
      PlayHistoryTabMatrix tabMatrix = (PlayHistoryTabMatrix) object;
      int position = pageViews.indexOf(tabMatrix);
      return position == -1 ? POSITION_NONE : position;
    }

    @Override
    public int getCount() {
      return pageViews.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
      return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
      PlayHistoryTabMatrix tabMatrix = pageViews.get(position);
      // Tables are reused across refreshes and may still sit in a container, so each is detached
      // first because a View can have only one parent.
      ViewGroup parent = (ViewGroup) tabMatrix.getParent();
      if (parent != null){
        parent.removeView(tabMatrix);
      }
      container.addView(tabMatrix);
      return tabMatrix;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
      View child = (View) object;
      if (child != null){
        container.removeView(child);
      }
    }

    @Override
    public void notifyDataSetChanged() {
      super.notifyDataSetChanged();
      if (getCount() > 0){
        pageIndicator.setText(
            Html.fromHtml(
                getResources().getString(R.string.page_indicator, viewPager.getCurrentItem()+1, getCount()))
        );
        // An offscreen limit equal to the page count keeps every page instantiated at once.
        viewPager.setOffscreenPageLimit(pageViews.size());
      } else {
        pageIndicator.setText(
            Html.fromHtml(
                getResources().getString(R.string.page_indicator, 0, 0))
        );
        updateEmptyState();
      }

      // Only a non-empty page list is checked here; the page index was checked against pageViews
      // when highlightItem queued it.
      if (hasPendingHighlight){
        if (!pageViews.isEmpty()){
          pageViews.get(pendingPageIndex).focusItem(pendingItemIndex);
        }
        hasPendingHighlight = false;
      }
    }
  }

  private void navigateToPlayHistoryTab(){
    // Shown on its own (IsOtherTag=history), the screen has no hub to go back to.
    if (FragmentType.BOTTOM_TAB_CONTAINER.getInstance().isAdded()){
      ((HomeFragment)FragmentType.BOTTOM_TAB_CONTAINER.getInstance()).focusTab(FragmentType.PLAY_HISTORY_376.name());
    }
  }

  public void setEditMode(boolean on){
    // Entering edit mode always hides the old-history container, and leaving it shows the
    // container again only if old history still exists. Every table gets the same mode, and the
    // adapter refresh then updates the indicator.
    editMode = on;
    if (on){
      editBtnContainer.setVisibility(View.VISIBLE);
      editHint.setVisibility(View.GONE);
      oldRecordBtnContainer.setVisibility(View.GONE);
    } else {
      editBtnContainer.setVisibility(View.GONE);
      editHint.setVisibility(View.VISIBLE);
      if (hasOldHistory){
        oldRecordBtnContainer.setVisibility(View.VISIBLE);
      }
    }
    for (PlayHistoryTabMatrix tabMatrix : pageViews){
      tabMatrix.setEditMode(on);
    }
    pagerAdapter.notifyDataSetChanged();
  }

  public boolean isEditMode(){
    return editMode;
  }

  private void updateEmptyState(){
    // With pages present only visibility changes. With none, the hint text depends on whether old
    // history remains, and the old-history case uses the HTML-formatted string.
    if (pageViews.size() == 0){
      viewPager.setVisibility(View.GONE);
      noHistoryHint.setVisibility(View.VISIBLE);
      if (hasOldHistory){
        noHistoryHint.setText(Html.fromHtml(getResources().getString(R.string.hint_of_no_new_history)));
      } else {
        noHistoryHint.setText(getResources().getString(R.string.hint_of_no_history));
      }
    } else {
      noHistoryHint.setVisibility(View.GONE);
      viewPager.setVisibility(View.VISIBLE);
    }
  }

  public void removeHistoryItem(int flatIndex){
    // The last cell of the last page goes away; pages are then rebound.
    int size = historyItems.size();
    // For 23 items: pageIndex = ceil(2.3) - 1 = 2, pos = 22 % 10 = 2, which gives row 0, col 2.
    // For 10 items: page 0, pos 9, row 1, col 4. Each page is read as TableRows of five cells.
    int pageIndex = (int) Math.ceil(size / 10.) - 1;
    int pos = (size - 1) % 10;
    int row = pos / 5;
    int col = pos % 5;
    PlayHistoryTabMatrix matrix = pageViews.get(pageIndex);
    TableRow tableRow = (TableRow) matrix.getChildAt(row);
    tableRow.removeViewAt(col);
    // The item at flatIndex leaves the list, and rebuildPages rebinds the remaining items so later
    // entries shift back one cell.
    historyItems.remove(flatIndex);
    rebuildPages();
    pagerAdapter.notifyDataSetChanged();
    // Edit mode stays on while pages remain; removing the last item ends edit mode and returns
    // focus to the tab.
    if (!pageViews.isEmpty()){
      setEditMode(true);
    } else {
      setEditMode(false);
      navigateToPlayHistoryTab();
    }
  }

  public void highlightItem(int pageIndex, int itemIndex){
    // Out-of-range pages are ignored, so nothing is queued in the adapter.
    if (pageViews == null || pageIndex < 0 || pageIndex >= pageViews.size()){
      return;
    }
    pagerAdapter.setPendingHighlight(pageIndex, itemIndex);
  }

  /**
   * Only stores the request; it takes effect on the next onResume through applyPendingJump.
   */
  public void setPendingPosition(int page, int index){
    pendingPage = page;
    pendingIndex = index;
  }
}
