/*
 * Declares the playback backend that BasePlayer drives: the media operations it forwards, plus one
 * listener slot through which the backend reports events. Events carry no player object, and state
 * tracking is left to the caller.
 */
package com.obnoro.tvbrowser.play.core;

import android.net.Uri;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.Map;

interface PlayerEngine {

	public interface PlayerEngineListener {
		
		void onVideoSizeChanged(int width, int height);
		
		void onCompletion();
		
		boolean onError(int what, int extra);
		
		void onBufferingUpdate(int percent);

		void onBufferingStart();

		void onBufferingEnd();
		
		void onSeekComplete();
		
		void onPrepared();
	}
	
	/**
	 * BasePlayer installs its single listener here from its constructor.
	 */
	void setEngineListener(PlayerEngineListener listener);
	
	void setDisplay(SurfaceHolder sh);
	
	void reset();
	
	void setScreenOnWhilePlaying(boolean screenOn);
	
	int getDuration();
	
	void pause();

	void start();

	int getCurrentPosition();

	void seekTo(int i);

	/**
	 * Both source setters may throw IOException, which BasePlayer turns into onError with what
	 * 1002.
	 */
	void setDataSource(String path) throws IOException;

    void setSourceWithHeaders(Uri uri, Map<String, String> headers) throws IOException;

	int getVideoHeight();
	
	int getVideoWidth();
	
	void prepareAsync();
	
	void release();
	
}
