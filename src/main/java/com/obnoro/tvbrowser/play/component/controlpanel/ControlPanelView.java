/*
 * Contract for a playback control panel: callers push duration, position, buffer position, title
 * and play-button visibility, then call show().
 */
package com.obnoro.tvbrowser.play.component.controlpanel;

public interface ControlPanelView {
	public abstract void show();

	public abstract void setDuration(int duration);

	public abstract void setCurrentPosition(int curPos);

	public abstract void setPlayButtonVisible(boolean visible);

	public abstract void setBufferPosition(int buffer);

	public abstract void setTitle(String title);
}
