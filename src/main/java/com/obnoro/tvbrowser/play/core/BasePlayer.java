/*
 * Wraps a PlayerEngine in a state machine over PlayerState, so each public call first checks the
 * current state and returns quietly when the call is not allowed there. Client calls pass through
 * these guarded methods to the engine. Engine events come back through the one listener set in the
 * constructor, which updates the state and the buffering and seeking flags and then forwards the
 * event to the optional PlayerListener. Every state move goes through changeState, which also
 * reports the old and new state. The normal order is setDataSource, prepareAsync, then start once
 * onPrepared has moved the state to PREPARED.
 */
package com.obnoro.tvbrowser.play.core;

import android.net.Uri;
import android.view.SurfaceHolder;

import com.quamerio.lib.android.util.Logger;

import java.io.IOException;
import java.util.Map;

/**
 * Implementation of <code>Player</code> that keeps track of the playback state
 * on top of a <code>PlayerEngine</code>.
 */
class BasePlayer implements Player {
	
	private boolean looping = false;
	/**
	 * True between the engine's buffering-start and buffering-end events.
	 */
	private boolean buffering = false;
	/**
	 * Set when seekTo hands a target to the engine and cleared by the engine's seek-complete
	 * event; isSeeking reports it.
	 */
	private boolean seeking = false;
	/**
	 * Starts at IDLE and is changed only through changeState.
	 */
	private PlayerState state = PlayerState.IDLE;
	private PlayerEngine engine = null;
	/**
	 * Optional; every path that uses it checks it for null first.
	 */
	private PlayerListener listener = null;
	
	/**
	 * Rejects a null engine, then registers one engine listener that turns each engine event into
	 * state changes and calls on this player's listener.
	 */
	BasePlayer(PlayerEngine engine) {
		if (engine == null) {
			throw new NullPointerException("can initial with null player handler.");
		}
		
		this.engine = engine;
		this.engine.setEngineListener(new PlayerEngine.PlayerEngineListener() {
			
			@Override
			public void onVideoSizeChanged(int width, int height) {
				if (listener != null) {
					listener.onVideoSizeChanged(BasePlayer.this, width, height);
				}
			}
			
			@Override
			public void onCompletion() {
				// The state is already COMPLETED when the listener is told, so isCompleted returns
				// true inside that callback.
				changeState(PlayerState.COMPLETED);
				if (listener != null) {
					listener.onCompletion(BasePlayer.this);
				}
			}
			
			@Override
			public boolean onError(int what, int extra) {
				changeState(PlayerState.ERROR);
				// The client listener decides whether the error counts as handled; with no
				// listener the result is false.
				return (listener != null) && listener.onError(BasePlayer.this, what, extra);
			}
			
			@Override
			public void onBufferingUpdate(int percent) {
				if (listener != null) {
					listener.onBufferingUpdate(BasePlayer.this, percent);
				}
			}
			
			@Override
			public void onBufferingStart() {
				buffering = true;
				if (listener != null) {
					listener.onBufferingStart(BasePlayer.this);
				}
			}
			
			@Override
			public void onBufferingEnd() {
				buffering = false;
				if (listener != null) {
					listener.onBufferingEnd(BasePlayer.this);
				}
			}
			
			@Override
			public void onSeekComplete() {
				seeking = false;
				if (listener != null) {
					listener.onSeekComplete(BasePlayer.this);
				}
			}
			
			@Override
			public void onPrepared() {
				// A prepared event that arrives outside PREPARING is dropped, for example after
				// reset has moved a preparing player back to IDLE.
				if (state != PlayerState.PREPARING) {
					return;
				}
				changeState(PlayerState.PREPARED);
				if (listener != null) {
					listener.onPrepared(BasePlayer.this);
				}
			}
		});
	}

	@Override
	public void setPlayerListener(PlayerListener listener) {
		Logger.debug("BasePlayer", "set player listener.");
		this.listener = listener;
	}

	@Override
	public void setDisplay(SurfaceHolder sh) {
		Logger.debug("BasePlayer", "set display.");
		if (sh == null) {
			throw new NullPointerException("can not set null SurfaceHolder.");
		}
		engine.setDisplay(sh);
	}
	
	@Override
	public void reset() {
		Logger.debug("BasePlayer", "reset: " + state);
		// IDLE and RELEASED have nothing to reset. From any other state, ERROR included, the state
		// returns to IDLE even if the engine throws IllegalStateException.
		if (state == PlayerState.IDLE || state == PlayerState.RELEASED) {
			return;
		}
		try {
			engine.reset();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
		changeState(PlayerState.IDLE);
	}

	@Override
	public void setScreenOnWhilePlaying(boolean screenOn) {
		Logger.debug("BasePlayer", "setScreenOnWhilePlaying: " + state);
		engine.setScreenOnWhilePlaying(screenOn);
	}

	@Override
	public int getDuration() {
		Logger.debug("BasePlayer", "getDuration: " + state);
		// The engine is asked only in states where media is loaded; every other state gets -1.
		if (state != PlayerState.PREPARED && state != PlayerState.PLAYING && 
			state != PlayerState.PAUSED && state != PlayerState.STOPPED && 
			state != PlayerState.COMPLETED) {
			return -1;
		}
		return engine.getDuration();
	}

	@Override
	public boolean isPlaying() {
		return (state == PlayerState.PLAYING);
	}

	@Override
	public boolean isPaused() {
		return (state == PlayerState.PAUSED);
	}
	
	@Override
	public boolean isCompleted() {
		return (state == PlayerState.COMPLETED);
	}

	@Override
	public boolean isReleased() {
		return (state == PlayerState.RELEASED);
	}

	@Override
	public boolean isIdle() {
		return (state == PlayerState.IDLE);
	}

	@Override
	public boolean isSeeking() {
		return seeking;
	}

	@Override
	public void pause() {
		Logger.debug("BasePlayer", "pause: " + state);
		// Pausing is only allowed while PLAYING.
		if (state != PlayerState.PLAYING) {
			return;
		}
		engine.pause();
		changeState(PlayerState.PAUSED);
	}

	@Override
	public void start() {
		Logger.debug("BasePlayer", "start: " + state);
		// COMPLETED is allowed so that finished media can be started again.
		if (state != PlayerState.PREPARED && 
			state != PlayerState.PAUSED &&
			state != PlayerState.COMPLETED) {
			return;
		}
		engine.start();
		changeState(PlayerState.PLAYING);
	}

	@Override
	public int getCurrentPosition() {
		// Only IDLE and ERROR return -1 without asking the engine.
		if (state == PlayerState.IDLE || state == PlayerState.ERROR) {
			return -1;
		}
		int position = engine.getCurrentPosition();
		Logger.debug("BasePlayer", "getCurrentPosition: " + position);
		return position;
	}

	@Override
	public void seekTo(int position) {
		Logger.debug("BasePlayer", "seekTo: " + position);
		if (state != PlayerState.PLAYING && state != PlayerState.PAUSED) {
			return;
		}
		// A negative target is clamped to the start.
		if (position < 0) {
			position = 0;
		}
		// A target at or past a known positive duration completes playback without asking the
		// engine. With a duration of 600000, seekTo(600000) moves to COMPLETED and calls
		// onCompletion, while seekTo(599000) goes to the engine. A duration of -1 or 0 skips this
		// check.
		if (getDuration() > 0 && position >= getDuration()) {
			changeState(PlayerState.COMPLETED);
			if (listener != null) {
				listener.onCompletion(BasePlayer.this);
			}
		} else {
			seeking = true;
			engine.seekTo(position);
		}
	}

	@Override
	public int getVideoHeight() {
		Logger.debug("BasePlayer", "getVideoHeight: " + engine.getVideoHeight());
		return engine.getVideoHeight();
	}

	@Override
	public int getVideoWidth() {
		Logger.debug("BasePlayer", "getVideoWidth: " + engine.getVideoWidth());
		return engine.getVideoWidth();
	}

	@Override
	public void prepareAsync() {
		Logger.debug("BasePlayer", "prepareAsync: " + state);
		// PREPARING is set before the engine starts, because onPrepared accepts the engine's event
		// only in that state.
		if (state != PlayerState.INITIALIZED && state != PlayerState.STOPPED) {
			return;
		}
		changeState(PlayerState.PREPARING);
		engine.prepareAsync();
	}

	@Override
	public void release() {
		Logger.debug("BasePlayer", "release: " + state);
		// Calling release again has no effect.
		if (state == PlayerState.RELEASED) {
			return;
		}
		engine.release();
		changeState(PlayerState.RELEASED);
	}

	@Override
	public void setDataSource(String path) {
		Logger.debug("BasePlayer", "setDataSource: " + path);
		// Only allowed from IDLE. On IOException the state stays IDLE and the listener gets
		// onError with what 1002 and extra -1; its return value is ignored.
		if (state != PlayerState.IDLE) {
			return;
		}
		try {
			engine.setDataSource(path);
			changeState(PlayerState.INITIALIZED);
		} catch (IOException e) {
			e.printStackTrace();
			if (listener != null) {
				listener.onError(BasePlayer.this, 1002, -1);
			}
		}
		
	}

    @Override
    public void setDataSource(Uri uri, Map<String, String> headers) {
        // The uri and headers must be non-null, because both are logged before the state check.
        Logger.debug("BasePlayer", "setDataSource: " + uri.toString() + " headers: " + headers.toString());
        if (state != PlayerState.IDLE) {
            return;
        }
        try {
            engine.setSourceWithHeaders(uri, headers);
            changeState(PlayerState.INITIALIZED);
        } catch (IOException e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onError(BasePlayer.this, 1002, -1);
            }
        }
	}

	@Override
	public void setLooping(boolean looping) {
		this.looping = looping;
	}
	
	/**
	 * Synchronized on this player. The listener is told after the field changes, even when the old
	 * and new states are the same.
	 */
	private synchronized void changeState(PlayerState state) {
		PlayerState oldState = this.state;
		Logger.debug("BasePlayer", "change state from: " + oldState + " to: " + state);
		this.state = state;
		if (listener != null) {
			listener.onStateChanged(BasePlayer.this, oldState, this.state);
		}
	}
}
