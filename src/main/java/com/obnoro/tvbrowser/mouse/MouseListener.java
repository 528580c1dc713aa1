package com.obnoro.tvbrowser.mouse;

import com.quamerio.lib.direction.Direction;

public interface MouseListener {
    /** The cursor was pushed against the edge in this direction. */
    void onDirection(Direction direction);
}
