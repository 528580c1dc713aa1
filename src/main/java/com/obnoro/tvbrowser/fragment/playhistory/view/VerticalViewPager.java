/*
 * Makes the horizontal ViewPager page vertically under touch and the D-pad. Touch events have
 * their axes swapped before the base class sees them, each visible page is translated so it slides
 * vertically, and reflection replaces the pager's scroller with one of fixed duration.
 * executeKeyEvent moves focus between PlayHistoryItemTab cards. When no card lies in the pressed
 * direction, it tells the PlayHistoryTabMatrix on the next or previous page which tab slot to
 * focus, then turns the page. Every child of the pager is assumed to be a PlayHistoryTabMatrix.
 */
package com.obnoro.tvbrowser.fragment.playhistory.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.FocusFinder;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.Scroller;
import android.widget.TableRow;

import com.quamerio.lib.android.util.Logger;

import java.lang.reflect.Field;

/**
 * 垂直翻页 ViewPager
 */
public class VerticalViewPager extends ViewPager {

    private static final String TAG = VerticalViewPager.class.getSimpleName();

    public VerticalViewPager(Context context) {
        super(context);
        initScroller();
    }

    public VerticalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScroller();
    }

    /**
     * Replaces ViewPager's private mScroller field by reflection. If the field can't be found or
     * set, the stack trace is printed and the stock scroller stays.
     */
    private void initScroller() {
        setPageTransformer(true, new SlideTransformer());
        setOverScrollMode(OVER_SCROLL_NEVER);
        try {
            Field mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            Scroller scroller = new FixedDurationScroller(getContext(), new AccelerateDecelerateInterpolator());
            mScroller.set(this, scroller);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps the event's share of the height onto the width and its share of the width onto the
     * height. In a 1000 x 500 pager, a touch at (200, 250) becomes (500, 100). The event object
     * itself is changed.
     */
    private MotionEvent swapAxes(MotionEvent event) {
        float width = getWidth();
        float height = getHeight();

        float swappedX = (event.getY() / height) * width;
        float swappedY = (event.getX() / width) * height;

        event.setLocation(swappedX, swappedY);

        return event;
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Swaps once for the base class's drag detection, then swaps again to restore the original
        // coordinates: (500, 100) maps back to (200, 250), so children receive the event
        // unchanged.
        boolean intercepted = super.onInterceptTouchEvent(swapAxes(ev));
        swapAxes(ev);
        return intercepted;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Unlike interception, the coordinates are left swapped after this call.
        return super.onTouchEvent(swapAxes(ev));
    }


    @Override
    public boolean executeKeyEvent(KeyEvent event) {
        // Only key-down events for the four D-pad directions are handled; any other action or key
        // returns false.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            int direction = -1;

            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    direction = FOCUS_UP;
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    direction = FOCUS_DOWN;
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    direction = FOCUS_LEFT;
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    direction = FOCUS_RIGHT;
                    break;
                default:
                    break;
            }

            if (direction == -1) {
                return false;
            }

            View cntFocused = findFocus();
            View nextFocus = FocusFinder.getInstance().findNextFocus(this, cntFocused, direction);

            Logger.debug(TAG, "cntFocused == " + cntFocused + " , nextFocus == " + nextFocus);

            // Within a page FocusFinder decides, and a found view other than the current one
            // simply takes focus. If it returns the current view, the method falls through and
            // returns false.
            if (nextFocus != null && nextFocus != cntFocused) {
                return nextFocus.requestFocus();
            }

            // When no card lies in that direction, up on the first page is left unhandled.
            // Otherwise the previous page is told to focus the same tab index before it scrolls
            // in; getCurrentTab requires the focused view to be a PlayHistoryItemTab.
            if (nextFocus == null) {
                if (direction == View.FOCUS_UP) {
                    if (this.getCurrentItem() == 0) {
                        return false;
                    }
                    findPageByIndex(this.getCurrentItem() - 1).focusItem(this.getCurrentTab().getTabIndex());
                    this.setCurrentItem(this.getCurrentItem() - 1, true);
                    return true;
                } else if (direction == View.FOCUS_DOWN) {
                    // Down on the last page finds no matrix, but the key is still reported as
                    // handled, so focus stays where it is.
                    PlayHistoryTabMatrix nextTabMatrix = findPageByIndex(this.getCurrentItem() + 1);
                    if (nextTabMatrix != null) {
                        // 等于null说明已经是最后一页
                        nextTabMatrix.focusItem(getCurrentTab().getTabIndex());
                        this.setCurrentItem(this.getCurrentItem() + 1, true);
                    }
                    return true;
                } else if (direction == View.FOCUS_LEFT || direction == View.FOCUS_RIGHT) {
                    ViewParent parentOfCntFocusedView = cntFocused.getParent();

                    Logger.debug(TAG, "parentOfCntFocusedView == " + parentOfCntFocusedView);

                    // Left and right cross rows only when the focused card sits directly in a
                    // TableRow of a matrix with exactly two rows. Right from the first row moves
                    // to the first card of the second row; right from the last row, or when the
                    // next row is empty, turns the page. Left returns false.
                    if (parentOfCntFocusedView instanceof TableRow) {
                        TableRow parentRow = (TableRow) parentOfCntFocusedView;
                        PlayHistoryTabMatrix parentOfRow = (PlayHistoryTabMatrix) parentRow.getParent();
                        if (parentOfRow.getChildCount() == 2) {
                            int index = indexOfChild(parentOfRow, parentRow);
                            if (index != -1) {
                                if (direction == View.FOCUS_RIGHT) {
                                    TableRow nextTableRow = (TableRow) parentOfRow.getChildAt(index + 1);
                                    // getChildAt returns null past the last child, so index + 1 on
                                    // the second row reads as having no next row.
                                    if (nextTableRow == null || nextTableRow.getChildCount() == 0) {
                                        // 已经是最后一行 翻页
                                        this.setCurrentItem(this.getCurrentItem() + 1, true);
                                        return true;
                                    } else {
                                        return nextTableRow.getChildAt(0).requestFocus();
                                    }
                                } else {
                                    return false;
                                }
                            }
                        }
                    } else {
                        Logger.debug(TAG, new StringBuilder().append("Next Focused ").append("direction ").append(direction == View.FOCUS_RIGHT ? "FOCUS_RIGHT" : "FOCUS_LEFT")
                                .append(" , ").append("parentOfCntFocusedView ").append(parentOfCntFocusedView)
                                .append(" is not a ").append("instance of TableRow").toString());
                        return false;
                    }
                }
            }
        }
        return false;
    }

    private PlayHistoryItemTab getCurrentTab() {
        return (PlayHistoryItemTab) findFocus();
    }

    /**
     * Searches only the pages currently attached as children, matching each matrix's own page
     * index rather than its child position. Returns null when that page isn't attached.
     */
    private PlayHistoryTabMatrix findPageByIndex(int pageIndex) {
        PlayHistoryTabMatrix targetTabMatrix = null;
        for (int j = 0; j < this.getChildCount(); j++) {
            PlayHistoryTabMatrix currentTabMatrixInPager = ((PlayHistoryTabMatrix) this.getChildAt(j));
            if (currentTabMatrixInPager.getPageIndex() == pageIndex) {
                targetTabMatrix = currentTabMatrixInPager;
                break;
            }
        }
        return targetTabMatrix;
    }

    /**
     * Two-argument helper that finds child in the given parent by equals and returns -1 if it is
     * absent.
     */
    private int indexOfChild(ViewGroup parent, View child) {
        int resultIndex = -1;
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (parent.getChildAt(i).equals(child)) {
                resultIndex = i;
                break;
            }
        }
        return resultIndex;
    }

    /**
     * 设置Scroller的ScrollDuration
     */
    private class FixedDurationScroller extends Scroller {

        /**
         * Every scroll runs for 1300 ms, including one given an explicit duration, so page changes
         * from setCurrentItem animate at one fixed speed.
         */
        final private int scrollDuration = 1300;

        public FixedDurationScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy) {
            super.startScroll(startX, startY, dx, dy, scrollDuration);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            super.startScroll(startX, startY, dx, dy, scrollDuration);
        }
    }

    /**
     * 垂直方向 滚动动画效果
     */
    private class SlideTransformer implements PageTransformer {
        /**
         * For a visible page (position from -1 to 1), translationX = width * -position cancels the
         * pager's horizontal offset and translationY = height * position places the page
         * vertically. For example, position 0.5 on a 600 px high page moves it 300 px down. Pages
         * further out are made transparent.
         */
        @Override
        public void transformPage(View view, float position) {
            if (position < -1) {
                view.setAlpha(0);
            } else if (position <= 1) {
                view.setAlpha(1);
                view.setTranslationX(view.getWidth() * -position);
                view.setTranslationY(view.getHeight() * position);
            } else {
                view.setAlpha(0);
            }
        }
    }

}
