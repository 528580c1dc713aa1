/*
 * Defines the contract that clients use to play media: the lifecycle operations, the PlayerState
 * values that gate them, and the PlayerListener callbacks through which an implementation reports
 * events. Each callback passes the player itself, so one listener can serve several players.
 */
package com.obnoro.tvbrowser.play.core;

import android.net.Uri;
import android.view.SurfaceHolder;

import java.util.Map;

/**
* Declares the player interface and data structures
* that all kinds of player implement and refer to.
*/
public interface Player {
	
	/**
	 * onStateChanged receives the states before and after each transition, and the other callbacks
	 * mirror the engine's events.
	 */
	interface PlayerListener {
		
		void onVideoSizeChanged(Player player, int width, int height);
		
		void onCompletion(Player player);
		
		boolean onError(Player player, int what, int extra);
		
		void onBufferingUpdate(Player player, int percent);

		void onBufferingStart(Player player);

		void onBufferingEnd(Player player);
		
		void onSeekComplete(Player player);
		
		void onPrepared(Player player);
		
		void onStateChanged(Player player, PlayerState oldState, PlayerState newState);
	}
	
	/**
	 * Gives every callback an empty body, so a client overrides only what it needs. onError
	 * returns false, which reports the error as not handled.
	 */
	class PlayerListenerAdapter implements PlayerListener {

		@Override
		public void onVideoSizeChanged(Player player, int width, int height) {}
		
		@Override
		public void onCompletion(Player player) {}
		
		@Override
		public boolean onError(Player player, int what, int extra) {
			return false;
		}
		
		@Override
		public void onBufferingUpdate(Player player, int percent) {}
		
		@Override
		public void onSeekComplete(Player player) {}
		
		@Override
		public void onPrepared(Player player) {}
		
		@Override
		public void onBufferingStart(Player player) {}

		@Override
		public void onBufferingEnd(Player player) {}

		@Override
		public void onStateChanged(Player player, PlayerState oldState, PlayerState newState) {}
		
	}
	
	/**
	 * <code>Player</code> can only setData when at <code>IDLE</code> state,
	 * and can only call <code>prepareAsync</code> when at <code>INITIALIZED</code>
	 * and <code>STOPPED</code> state.
	 * 
	 */
	enum PlayerState {
		/**
		 * The initial state, and the state that reset returns to in BasePlayer.
		 */
		IDLE,
		INITIALIZED,
		PREPARING,
		PREPARED,
		PLAYING,
		PAUSED,
		STOPPED,
		COMPLETED,
		ERROR,
		RELEASED
	}
	
	void setPlayerListener(PlayerListener listener);
	
	void setDisplay(SurfaceHolder sh);
	
	void reset();
	
	void setScreenOnWhilePlaying(boolean screenOn);
	
	int getDuration();
	
	void setLooping(boolean looping);
	
	boolean isPlaying();
	
	boolean isPaused();
	
	boolean isCompleted();
	
	boolean isReleased();
	
	boolean isIdle();
	
	boolean isSeeking();
	
	void pause();

	void start();

	int getCurrentPosition();

	/**
	 * Target position in milliseconds, passed down to the engine.
	 */
	void seekTo(int i);

	void setDataSource(String path);
	
	int getVideoHeight();
	
	int getVideoWidth();
	
	void prepareAsync();
	
	void release();

    void setDataSource(Uri uri, Map<String, String> headers);
}
