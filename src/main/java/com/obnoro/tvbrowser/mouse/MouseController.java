package com.obnoro.tvbrowser.mouse;

/**
 * A remote-control cursor: while it shows, the D-pad moves it and CENTER/ENTER click where it points.
 */
public interface MouseController {
    void setListener(MouseListener listener);

    boolean isShowing();

    void show();

    void hide();

    void reset();

    boolean sendEvent(MouseKeyEvent event);
}
