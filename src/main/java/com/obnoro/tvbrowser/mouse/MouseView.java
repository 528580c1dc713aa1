/*
 * Keeps an ImageView child of the container as the cursor and tracks its point, in container
 * coordinates, in x and y. Every placement goes through moveTo, which positions the image by
 * translation. Direction keys shift and clamp the point. Other keys become a touch tap dispatched
 * to the container at that point.
 */
package com.obnoro.tvbrowser.mouse;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.obnoro.tvbrowser.R;
import com.obnoro.tvbrowser.util.BrowserUtils;
import com.quamerio.lib.direction.Direction;

/**
 * A cursor drawn over the page container. Pushing it against an edge tells the listener to
 * scroll that way; a click is a tap on the container where it points.
 */
public class MouseView implements MouseController {

    private final ViewGroup container;
    private final ImageView cursor;
    private MouseListener listener;
    /**
     * -1 marks a cursor that has never been placed; show centres it on first use.
     */
    private float x = -1;
    private float y = -1;

    public MouseView(ViewGroup container) {
        this.container = container;
        cursor = new ImageView(container.getContext());
        cursor.setImageResource(R.drawable.ic_mouse_normal);
        cursor.setVisibility(View.GONE);
        container.addView(cursor, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void setListener(MouseListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean isShowing() {
        return cursor.getVisibility() == View.VISIBLE;
    }

    @Override
    public void show() {
        if (x < 0) {
            reset();
        }
        cursor.setVisibility(View.VISIBLE);
        // Raises the cursor above children added after it, such as a page view, so it draws on
        // top.
        cursor.bringToFront();
    }

    @Override
    public void hide() {
        cursor.setVisibility(View.GONE);
    }

    // Back to the middle of the container, as for a new page.
    @Override
    public void reset() {
        moveTo(container.getWidth() / 2f, container.getHeight() / 2f);
    }

    @Override
    public boolean sendEvent(MouseKeyEvent event) {
        Direction direction = event.getDirection();
        if (direction == null) {
            long now = SystemClock.uptimeMillis();
            // Both events share one timestamp and point, so the container sees an instant tap. The
            // key's action is not checked, so each non-direction event sent here makes one tap.
            MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
            MotionEvent up = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0);
            container.dispatchTouchEvent(down);
            container.dispatchTouchEvent(up);
            down.recycle();
            up.recycle();
            return true;
        }
        // a held key moves faster
        float step = 20 * BrowserUtils.scaleFactor * Math.min(event.getRepeatCount() + 1, 5);
        // Step example with scaleFactor 1: a fresh press moves 20, repeat 1 moves 40, and repeat 4
        // or above moves 100.
        float nx = x;
        float ny = y;
        switch (direction) {
            case UP:
                ny -= step;
                break;
            case DOWN:
                ny += step;
                break;
            case LEFT:
                nx -= step;
                break;
            case RIGHT:
                nx += step;
                break;
        }
        float maxX = container.getWidth() - 1;
        float maxY = container.getHeight() - 1;
        // The listener is told before clamping, on every press past an edge. With width 1920, x
        // 1910 plus a step of 20 gives 1930, above 1919, so RIGHT is reported and x becomes 1919.
        if ((nx < 0 || ny < 0 || nx > maxX || ny > maxY) && listener != null) {
            listener.onDirection(direction);
        }
        moveTo(Math.max(0, Math.min(nx, maxX)), Math.max(0, Math.min(ny, maxY)));
        return true;
    }

    private void moveTo(float nx, float ny) {
        x = nx;
        y = ny;
        cursor.setTranslationX(x);
        cursor.setTranslationY(y);
    }
}
