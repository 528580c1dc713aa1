/*
 * Builds one tab's horizontally scrolling grid of tiles and drives its focus, clicks and keys.
 * getView inflates the view once and caches it. populateGrid then lays each valid GridItem into
 * the GridLayout with its size, margins and image, and numbers it from 1 upward. The listeners
 * shared by all cells read and write renderer state. Focus scrolls the strip and tracks
 * focusedIndex. A click reports the tile, sets its origin and hands its ActionItem to
 * ActionExecutor. D-pad keys at the grid's outer edge go to an optional DirectionKeyHandler.
 * getOrCreate keeps one renderer per id in a map owned by the caller.
 */
package com.obnoro.tvbrowser.action;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.GridLayout;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.obnoro.tvbrowser.MainActivity;
import com.obnoro.tvbrowser.R;
import com.obnoro.tvbrowser.analytics.TrackingReporter;
import com.obnoro.tvbrowser.bean.DownloadItem;
import com.obnoro.tvbrowser.bean.GridItem;
import com.obnoro.tvbrowser.bean.Tab;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.quamerio.lib.android.util.AppUtils;
import com.quamerio.lib.direction.Direction;

import java.util.List;
import java.util.Map;

public class TabGridRenderer {

    /**
     * The boolean is returned straight from onKey, so true consumes the key and stops the default
     * focus search.
     */
    public static interface DirectionKeyHandler {
        public boolean onDirectionKey(Direction dir);
    }

    /**
     * A touch-up on a cell without focus fires performClick, so a tap runs the same path as the
     * D-pad centre key; the view's own touch handling then only takes focus. A focused cell clicks
     * itself. Returning false leaves the view's own touch handling in place.
     */
    private static final View.OnTouchListener touchClickListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP && !v.isFocused()) {
                v.performClick();
            }
            return false;
        }
    };

    /**
     * Indices start at 1 because findChildByIndex treats 0 as "the top-left cell". focusedIndex is
     * -1 while no cell has focus.
     */
    private int nextIndex = 1;
    private int focusedIndex = -1;

    private HorizontalScrollView scrollView = null;
    private GridLayout gridLayout = null;
    private Activity activity = null;
    private Tab tab = null;
    private List<GridItem> items = null;

    private DirectionKeyHandler keyHandler = null;
    private Gson gson = null;

    private final View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // bringToFront lets the animated cell draw over its neighbours. The animation is
            // chosen from the view's current focus state.
            v.bringToFront();
            v.startAnimation(AnimationUtils.loadAnimation(activity, getZoomAnimation(v)));
            GridItem gi = (GridItem) v.getTag();

            if (hasFocus) {
                // The first column scrolls to the start and the last column scrolls to the cell's
                // right edge. A middle cell nudges the strip by half a cell when it lies within
                // half a cell of either edge. Example: cell 200, viewport 1000, scrollX 300, right
                // 1250 gives fromRight 1000 - 950 = 50, which is under 100, so it scrolls right by
                // 100.
                if (gi.getColumn() == 0) {
                    scrollView.smoothScrollTo(0, 0);
                } else if (gi.getColumn() + gi.getColumnSpec() == gridLayout.getColumnCount()) {
                    scrollView.smoothScrollTo(v.getRight(), 0);
                } else {
                    int srcollX = scrollView.getScrollX();
                    int viewWidth = ((View) scrollView.getParent()).getWidth();
                    int fromRight = viewWidth - (v.getRight() - srcollX);
                    int width = (int) activity.getResources().getDimension(R.dimen.size_cell);
                    if (fromRight < width / 2) {
                        scrollView.smoothScrollBy(width / 2, v.getTop());
                    } else {
                        int fromLeft = v.getLeft() - srcollX;
                        if (fromLeft < width / 2) {
                            scrollView.smoothScrollBy(-width / 2, v.getTop());
                        }
                    }
                }
            }

            // Reset on focus loss, so once focus leaves a cell getFocusedIndex returns -1 until
            // another cell gains focus.
            focusedIndex = hasFocus ? gi.getIndex() : -1;
        }

        // The choice depends on the cell's area in grid units: 1, 2, 3 to 4, or larger. For
        // example, a 2x2 cell has area 4 and takes the third pair.
        private int getZoomAnimation(View v) {
            boolean hasFocus = v.hasFocus();
            GridItem gi = (GridItem) v.getTag();
            int size = gi.getRowSpec() * gi.getColumnSpec();

            if (size == 1) {
                return hasFocus ? R.anim.zoomin_20_center : R.anim.zoomout_20_center;
            } else if (size > 1 && size <= 2) {
                return hasFocus ? R.anim.zoomin_10_center : R.anim.zoomout_10_center;
            } else if (size > 2 && size <= 4) {
                return hasFocus ? R.anim.zoomin_5_center : R.anim.zoomout_5_center;
            } else {
                return hasFocus ? R.anim.zoomin_3_center : R.anim.zoomout_3_center;
            }
        }
    };

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Steps run in order: report, then set the origin, then execute. ActionExecutor
            // therefore sees the origin set for this tab.
            GridItem gi = (GridItem) v.getTag();
            reportItemClick(gi);

            setItemOrigin(gi);
            ActionExecutor.execute((MainActivity) activity, gi.getActionItem());
        }
    };

    private final View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Centre and Enter return false so the view's normal handling turns them into a click.
            // Other keys are looked at only on ACTION_DOWN.
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    break;
                default:
                    if (event.getAction() != KeyEvent.ACTION_DOWN) {
                        break;
                    }

                    if (keyHandler == null) {
                        break;
                    }

                    GridItem gi = (GridItem) v.getTag();
                    // A key goes to the handler only when the cell touches the grid edge in that
                    // direction. Otherwise false lets the GridLayout move focus between its own
                    // cells.
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_LEFT:
                            if (gi.getColumn() == 0) {
                                return keyHandler.onDirectionKey(Direction.LEFT);
                            }
                            break;
                        case KeyEvent.KEYCODE_DPAD_DOWN:
                            // Example: a cell at row 1 with rowSpec 2 ends at row 3. In a grid
                            // with 3 rows that is the bottom edge.
                            int lastRow = gi.getRow() + gi.getRowSpec();
                            if (lastRow == gridLayout.getRowCount()) {
                                return keyHandler.onDirectionKey(Direction.DOWN);
                            }
                            break;
                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                            int lastColumn = gi.getColumn() + gi.getColumnSpec();
                            if (lastColumn == gridLayout.getColumnCount()) {
                                return keyHandler.onDirectionKey(Direction.RIGHT);
                            }
                            break;
                        case KeyEvent.KEYCODE_DPAD_UP:
                            if (gi.getRow() == 0) {
                                return keyHandler.onDirectionKey(Direction.UP);
                            }
                            break;
                    }

                    return false;
            }

            return false;
        }
    };

    public TabGridRenderer(Activity activity, Tab tab) {
        this.activity = activity;
        this.tab = tab;
        // HTML escaping is off, so characters such as '<', '=' or '&' in URLs appear literally in
        // the tracking JSON.
        this.gson = new GsonBuilder().disableHtmlEscaping().create();
    }

    /**
     * Origin defaults to "homepage". It becomes "tuijian" only when the tab's title equals the
     * literal compared below and the item's web URL is non-empty and contains none of the four
     * paths. Items without a web URL keep "homepage", and a null ActionItem is skipped.
     */
    private void setItemOrigin(GridItem gi) {
        ActionItem actionItem = gi.getActionItem();
        if (actionItem != null) {
            String origin = "homepage"; // 其他主页入口标识
            String title = tab.getTitle();
            if (!TextUtils.isEmpty(title) && title.equals("推荐")) {

                String url = actionItem.getWebUrl();
                if (!TextUtils.isEmpty(url) &&
                    !url.contains("/c/tv/") &&
                    !url.contains("/c/movie/") &&
                    !url.contains("/c/zongyi/") &&
                    !url.contains("/c/comic/")) {
                    // 主页入口-推荐
                    origin = "tuijian";
                }
            }

            actionItem.setOrigin(origin);
        }
    }

    /**
     * On a miss, a renderer is created and stored. Later calls with the same id return that
     * renderer built with its original activity and tab, and ignore the arguments passed.
     */
    public static TabGridRenderer getOrCreate(Activity activity, Tab tab, int id, Map<Integer, TabGridRenderer> renderers) {
        TabGridRenderer renderer = renderers.get(id);
        if (renderer == null) {
            renderer = new TabGridRenderer(activity, tab);
            renderers.put(id, renderer);
        }
        return renderer;
    }

    /**
     * The view is built only on the first call. Every call resets the scroll to the start.
     */
    public View getView() {
        if (scrollView == null) {
            inflateView();
        }

        scrollView.scrollTo(0, 0);
        return scrollView;
    }

    private void inflateView() {
        scrollView = (HorizontalScrollView) View.inflate(activity, R.layout.fragment_content, null);
        populateGrid(tab);
        scrollView.setTag(this);
        scrollView.requestDisallowInterceptTouchEvent(true);
    }

    public void setKeyHandler(DirectionKeyHandler handler) {
        keyHandler = handler;
    }

    /**
     * The index follows findChildByIndex: 1 and up selects a numbered cell, and 0 selects the
     * top-left cell. Nothing happens when no cell matches.
     */
    public void focusItem(int index) {
        View child = findChildByIndex(index);
        if (child != null) {
            child.bringToFront();
            child.requestFocus();
        }
    }

    public int getFocusedIndex() {
        return focusedIndex;
    }

    private void populateGrid(Tab tab) {
        // items is kept for the click-position lookup. The GridLayout is found even for an empty
        // tab, which then has no cells.
        items = tab.getItemList();
        gridLayout = (GridLayout) scrollView.findViewById(R.id.layout_grid);
        if (items == null || items.size() < 1) {
            return;
        }

        // The counts are set before any cell is added, because addItemView validates against them
        // and uses them to detect edges.
        gridLayout.setColumnCount(tab.getColumnCount());
        gridLayout.setRowCount(tab.getRowCount());
        for (GridItem item : items) {
            addItemView(item);
        }
    }

    private void addItemView(GridItem item) {
        // Invalid items are skipped and receive no index, so the numbering stays contiguous over
        // the cells actually added.
        if (item == null || !item.isValid(gridLayout.getColumnCount(), gridLayout.getRowCount())) {
            return;
        }

        Context context = gridLayout.getContext();
        View child = View.inflate(context, R.layout.item_content, null);
        child.setOnFocusChangeListener(focusListener);
        child.setOnClickListener(clickListener);
        child.setOnKeyListener(keyListener);
        child.setOnTouchListener(touchClickListener);
        // Must run before the title and picture are read, because it may replace them and the
        // item's action.
        pickAvailableDownload(item);

        if (item.getTitle() != null) {
            String title = item.getTitle().trim();
            if (!TextUtils.isEmpty(title)) {
                TextView txt = (TextView) child.findViewById(R.id.txt_content);
                txt.setVisibility(View.VISIBLE);
                txt.setText(title.trim());
            }
        }

        GridLayout.LayoutParams params = new GridLayout.LayoutParams();
        float cell = context.getResources().getDimension(R.dimen.size_cell);
        int space = (int) context.getResources().getDimension(R.dimen.size_space);

        // 1x1 cells and unlisted shapes take exact multiples of the cell size. The listed larger
        // shapes subtract multiples of the spacing. Example with cell 100 and space 10: a 2x4 cell
        // is 200 - 20 = 180 high and 400 - 60 = 340 wide.
        if (item.getRowSpec() == 1 && item.getColumnSpec() == 1) {
            params.height = (int) (item.getRowSpec() * cell);
            params.width = (int) (item.getColumnSpec() * cell);
        } else if (item.getRowSpec() == 2 && item.getColumnSpec() == 4) {
            params.height = (int) (item.getRowSpec() * cell - (space * 2));
            params.width = (int) (item.getColumnSpec() * cell - (space * 6));
        } else if (item.getRowSpec() == 3 && item.getColumnSpec() == 2) {
            params.height = (int) (item.getRowSpec() * cell - (space * 4));
            params.width = (int) (item.getColumnSpec() * cell - (space * 2));
        } else if (item.getRowSpec() == 1 && item.getColumnSpec() == 2) {
            params.height = (int) (item.getRowSpec() * cell);
            params.width = (int) (item.getColumnSpec() * cell - (space * 2));
        } else if (item.getRowSpec() == 2 && item.getColumnSpec() == 2) {
            params.height = (int) (item.getRowSpec() * cell - (space * 2));
            params.width = (int) (item.getColumnSpec() * cell - (space * 2));
        } else if (item.getRowSpec() == 3 && item.getColumnSpec() == 3) {
            params.height = (int) (item.getRowSpec() * cell - (space * 4));
            params.width = (int) (item.getColumnSpec() * cell - (space * 4));
        } else {
            params.height = (int) (item.getRowSpec() * cell);
            params.width = (int) (item.getColumnSpec() * cell);
        }

        SimpleDraweeView img = (SimpleDraweeView) child.findViewById(R.id.img_content);
        // The image is requested at the computed pixel size so the decode matches the cell. The
        // view's existing controller is passed as the old controller.
        ImageRequest request = ImageRequestBuilder
                .newBuilderWithSource(Uri.parse(item.getPic()))
                .setResizeOptions(new ResizeOptions(params.width, params.height))
                .build();

        PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder();
        DraweeController controller = builder
                .setOldController(img.getController())
                .setImageRequest(request).build();

        img.setController(controller);

        params.columnSpec = GridLayout.spec(item.getColumn(), item.getColumnSpec());
        params.rowSpec = GridLayout.spec(item.getRow(), item.getRowSpec());

        int horizontalPadding = (int) context.getResources().getDimension(R.dimen.padding_main_item_horizontal);
        int verticalPadding = (int) context.getResources().getDimension(R.dimen.padding_main_item_vertical);

        // Sides on the grid's outer edge get the padding. Inner sides get a margin of -space, so
        // neighbouring cells overlap by that amount.
        params.leftMargin = (item.getColumn() == 0) ? horizontalPadding : -space;
        params.topMargin = (item.getRow() == 0) ? verticalPadding : -space;
        params.rightMargin = (item.getColumn() + item.getColumnSpec() == gridLayout.getColumnCount()) ? horizontalPadding : -space;
        params.bottomMargin = (item.getRow() + item.getRowSpec() == gridLayout.getRowCount()) ? verticalPadding : -space;

        // The index is assigned only after validation, using post-increment, so the first added
        // cell is 1.
        item.setIndex(nextIndex++);
        child.setTag(item);
        gridLayout.addView(child, params);

        // Runs once per added cell while the grid is built. It sees the action that
        // pickAvailableDownload may have replaced.
        ActionExecutor.prefetchBackground(item.getActionItem());
    }

    /**
     * Uses the first candidate that is not installed. Failing that, it uses the first installed
     * candidate marked fixed. If neither exists, it falls back to the first candidate. Example: [A
     * installed, B not installed] picks B, while [A installed, B installed] with neither fixed
     * picks A. A null or empty list leaves the item unchanged.
     */
    private void pickAvailableDownload(GridItem item) {
        if (item.getActionItem() != null && item.getActionItem().getAction() == ActionItem.ActionType.DOWNLOAD_APP) {
            List<DownloadItem> downloadItems = item.getActionItem().getDownloadItems();

            if (downloadItems != null) {
                for (int counter = 0; counter < downloadItems.size(); counter++) {
                    DownloadItem downloadItem = downloadItems.get(counter);
                    String packageName = downloadItem.getmItemPackageName();
                    if (!AppUtils.isInstalled(packageName)) {
                        item.setTitle(downloadItem.getmItemTitle());
                        item.setPic(downloadItem.getmItemPic());
                        ActionItem actionItem = ActionItem.forDownloadApp(downloadItem);
                        item.setActionItem(actionItem);
                        break;
                    } else {
                        if (downloadItem.ismItemIsFixed()) {
                            item.setTitle(downloadItem.getmItemTitle());
                            item.setPic(downloadItem.getmItemPic());
                            ActionItem actionItem = ActionItem.forDownloadApp(downloadItem);
                            item.setActionItem(actionItem);
                            break;
                        }
                    }

                    // Reached only when the loop got to the last candidate without a break, which
                    // means no candidate matched.
                    if (downloadItems.size() - 1 == counter) {
                        DownloadItem firstDownItem = downloadItems.get(0);
                        item.setTitle(firstDownItem.getmItemTitle());
                        item.setPic(firstDownItem.getmItemPic());
                        ActionItem actionItem = ActionItem.forDownloadApp(firstDownItem);
                        item.setActionItem(actionItem);
                    }
                }
            }
        }
    }

    private View findChildByIndex(int index) {
        // Indices above the child count return null at once. Index 0 matches the cell at row 0,
        // column 0; any other index is found by a linear scan of the children's tags.
        if (index < 0 || index > gridLayout.getChildCount()) {
            return null;
        }

        int counter = 0;
        while (counter < gridLayout.getChildCount()) {
            View child = gridLayout.getChildAt(counter);
            GridItem item = (GridItem) child.getTag();

            if (index == 0 && item.getRow() == 0 && item.getColumn() == 0) {
                return child;
            }

            if (index == item.getIndex()) {
                return child;
            }
            counter++;
        }

        return null;
    }

    private void reportItemClick(GridItem gi) {
        if (tab != null) {
            String deviceId = TrackingReporter.getGuid();
            String sceneId = tab.getSceneName();
            String title = tab.getTitle();
            String sessionId = TrackingReporter.refreshSessionId(false);
            // The position is the item's index in the tab's full list, which counts skipped
            // invalid items. It is -1 if the item is absent and empty when the list is null.
            String position = (items != null) ? String.valueOf(items.indexOf(gi)) : "";
            String itemJson = gson.toJson(gi);

            TrackingReporter.reportHomeItemClick(deviceId, sceneId, sessionId, position, title, gi, itemJson);
        }
    }
}
