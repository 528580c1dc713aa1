/*
 * Builds the home screen from the tab list that MainContents.load reads from its cache file. While
 * that file is missing or does not parse, loadTabs posts itself again every TAB_LIST_RETRY_MS. Tab
 * titles fill the strip, and showTab moves the chosen tab's grid from its per-index
 * TabGridRenderer into pagerContent and reports an exposure. Direction keys passed up from the
 * grid switch tabs or move focus to the action bar, whose buttons open other fragments, and BACK
 * twice closes the activity.
 */
package com.obnoro.tvbrowser.fragment;

import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obnoro.tvbrowser.MainActivity;
import com.obnoro.tvbrowser.R;
import com.obnoro.tvbrowser.action.TabGridRenderer;
import com.obnoro.tvbrowser.analytics.TrackingReporter;
import com.obnoro.tvbrowser.bean.MainContents;
import com.obnoro.tvbrowser.bean.Tab;
import com.obnoro.tvbrowser.util.BrowserUtils;
import com.obnoro.tvbrowser.util.UpgradeManager;
import com.quamerio.lib.android.util.MainThread;
import com.quamerio.lib.direction.Direction;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Home screen: the action bar, the tab strip and one content grid per tab of the cached tab list.
 */
public class MainFragment extends BaseFragment implements FragmentCallback {

    private static final long EXIT_INTERVAL_MS = 2000;
    // how often the tab list is looked for again while the start-up fetch has not written it yet
    private static final long TAB_LIST_RETRY_MS = 500;

    /**
     * Set by UpgradeManager once a forced upgrade was handed to the installer; the home screen
     * then finishes the activity.
     */
    public static boolean sIsForceUpgrade = false;

    /**
     * Renderers by tab index, filled through TabGridRenderer.getOrCreate and emptied for each new
     * view.
     */
    private final Map<Integer, TabGridRenderer> renderers = new HashMap<>();
    /**
     * Null until the cache first parses. loadTabs reads the cache only while this is null, so a
     * later cache write does not change this fragment's tabs.
     */
    private List<Tab> tabs = null;
    private ViewGroup stripTitle = null;
    private ViewGroup pagerContent = null;
    private View actionBar = null;
    private int currentTab = 0;
    // grid cell focused when the home screen was left, focused again when it comes back
    private int focusedIndex = 0;
    /**
     * Starts one interval in the past so the first BACK never counts as the second: at uptime 500,
     * 500 minus -2000 is 2500, which is not under 2000, so only the tip shows.
     */
    private long lastBackTime = -EXIT_INTERVAL_MS;

    private final Runnable loadTabsTask = new Runnable() {
        @Override
        public void run() {
            // A retry that fires after the view is gone does nothing and posts no further retry.
            if (getView() != null) {
                loadTabs();
            }
        }
    };

    private final TabGridRenderer.DirectionKeyHandler keyHandler = new TabGridRenderer.DirectionKeyHandler() {
        @Override
        public boolean onDirectionKey(Direction dir) {
            switch (dir) {
                case LEFT:
                    // At the first or last tab the key is still consumed, so focus does not leave
                    // the grid sideways.
                    if (currentTab > 0) {
                        showTab(currentTab - 1, true);
                    }
                    return true;
                case RIGHT:
                    if (currentTab < tabs.size() - 1) {
                        showTab(currentTab + 1, true);
                    }
                    return true;
                case UP:
                    // If the action bar cannot take focus, false leaves the key to default
                    // handling.
                    return actionBar.requestFocus();
                default:
                    // Any other direction is consumed.
                    return true;
            }
        }
    };

    private final View.OnClickListener actionBarListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MainActivity activity = (MainActivity) getActivity();
            switch (v.getId()) {
                case R.id.btn_search:
                    activity.showFragment(FragmentType.SEARCH);
                    break;
                case R.id.btn_to_internet:
                    activity.showFragment(FragmentType.TOINTERNET);
                    break;
                case R.id.btn_play_history:
                    // The three hub buttons open the bottom-tab container on the matching inner
                    // tab.
                    openHub(activity, FragmentType.PLAY_HISTORY_376);
                    break;
                case R.id.btn_favorite:
                    openHub(activity, FragmentType.FAVORITE);
                    break;
                case R.id.btn_download:
                    openHub(activity, FragmentType.DOWNLOAD);
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main, container, false);
        renderers.clear(); // the grids of an earlier view belong to its activity
        stripTitle = (ViewGroup) view.findViewById(R.id.strip_title);
        pagerContent = (ViewGroup) view.findViewById(R.id.pager_content);
        actionBar = view.findViewById(R.id.layout_actionbar_linear);
        for (int id : new int[]{R.id.btn_search, R.id.btn_to_internet, R.id.btn_play_history, R.id.btn_favorite, R.id.btn_download}) {
            view.findViewById(id).setOnClickListener(actionBarListener);
        }
        // When tabs are already loaded, this only rebuilds the strip of the new view without
        // reading the cache.
        loadTabs();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Once a forced upgrade has started, the home screen closes instead of checking again or
        // showing a tab.
        if (sIsForceUpgrade) {
            getActivity().finish();
            return;
        }
        UpgradeManager.INSTANCE.checkUpgrade(getActivity());
        // With no tabs yet, loadTabs shows the tab itself once the list arrives, if the page is
        // resumed by then.
        if (tabs != null) {
            showTab(currentTab, false);
        }
    }

    @Override
    public void onPause() {
        TabGridRenderer renderer = renderers.get(currentTab);
        // A negative focused index is stored as 0, and this cell is what a re-show on resume
        // focuses.
        focusedIndex = renderer == null ? 0 : Math.max(renderer.getFocusedIndex(), 0);
        super.onPause();
    }

    private void loadTabs() {
        if (tabs == null) {
            MainContents contents = MainContents.load();
            if (contents == null || contents.getTabList() == null) {
                MainThread.postDelayed(loadTabsTask, TAB_LIST_RETRY_MS);
                return;
            }
            tabs = contents.getTabList();
        }
        stripTitle.removeAllViews();
        for (Tab tab : tabs) {
            TextView title = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.item_strip, stripTitle, false);
            title.setText(tab.getTitle());
            stripTitle.addView(title);
        }
        if (isPageResumed()) {
            showTab(currentTab, false);
        }
    }

    public void selectTab(int tabIndex) {
        showTab(tabIndex, true);
    }

    /**
     * Shows the grid of the tab and reports the home exposure; modified when the user switched to
     * it.
     */
    private void showTab(int index, boolean modified) {
        // An out-of-range index, such as 3 with three tabs, changes nothing and reports nothing.
        if (tabs == null || index < 0 || index >= tabs.size()) {
            return;
        }
        currentTab = index;
        for (int i = 0; i < stripTitle.getChildCount(); i++) {
            stripTitle.getChildAt(i).setSelected(i == index);
        }
        Tab tab = tabs.get(index);
        TabGridRenderer renderer = TabGridRenderer.getOrCreate(getActivity(), tab, index, renderers);
        renderer.setKeyHandler(keyHandler);
        View grid = renderer.getView();
        // A view may have only one parent, so the grid is detached from wherever it was before
        // being added here.
        if (grid.getParent() != null) {
            ((ViewGroup) grid.getParent()).removeView(grid);
        }
        pagerContent.removeAllViews();
        pagerContent.addView(grid);
        // A user switch starts at the first cell, and a re-show restores the cell saved in
        // onPause.
        renderer.focusItem(modified ? 0 : focusedIndex);
        // One exposure is sent per call, resume included; modified tells a user switch from a
        // re-show.
        TrackingReporter.reportHomeExpose(TrackingReporter.getGuid(), tab.getSceneName(),
                TrackingReporter.refreshSessionId(true), String.valueOf(index), tab.getTitle(), modified);
    }

    private void openHub(MainActivity activity, FragmentType tab) {
        // The container is shown before it is told which inner tab to select.
        activity.showFragment(FragmentType.BOTTOM_TAB_CONTAINER);
        ((HomeFragment) FragmentType.BOTTOM_TAB_CONTAINER.getInstance()).selectTab(tab.name());
    }

    @Override
    public boolean handleKeyDown(int keyCode) {
        return false;
    }

    /**
     * MainActivity.handleBack does nothing on the home screen: BACK twice within EXIT_INTERVAL_MS
     * leaves the app.
     */
    @Override
    public boolean handleKeyUp(int keyCode) {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return false;
        }
        long now = SystemClock.uptimeMillis();
        // A BACK at uptime 10000 stores that time and shows the tip. Another at 11500 is 1500 ms
        // later and finishes the activity. One at 12500 instead shows the tip again and restarts
        // the window.
        if (now - lastBackTime < EXIT_INTERVAL_MS) {
            getActivity().finish();
        } else {
            lastBackTime = now;
            BrowserUtils.showToastRes(R.string.toast_exit_tip);
        }
        return true;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return false;
    }

    @Override
    public String getPageName() {
        return FragmentType.MAIN.name();
    }
}
