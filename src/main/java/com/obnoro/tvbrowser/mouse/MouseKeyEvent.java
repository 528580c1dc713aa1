package com.obnoro.tvbrowser.mouse;

import android.view.KeyEvent;

import com.quamerio.lib.direction.Direction;

/**
 * A key sent to the mouse: a D-pad direction moves it, any other key clicks.
 */
public class MouseKeyEvent extends KeyEvent {

    public MouseKeyEvent(KeyEvent event) {
        super(event);
    }

    public Direction getDirection() {
        switch (getKeyCode()) {
            case KEYCODE_DPAD_UP:
                return Direction.UP;
            case KEYCODE_DPAD_DOWN:
                return Direction.DOWN;
            case KEYCODE_DPAD_LEFT:
                return Direction.LEFT;
            case KEYCODE_DPAD_RIGHT:
                return Direction.RIGHT;
            default:
                return null;
        }
    }
}
