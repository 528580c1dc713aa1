/*
 * Adapts the platform MediaPlayer to PlayerEngine by subclassing it, so most engine methods are
 * inherited directly. The constructor registers one MediaPlayer listener of each kind, and each
 * forwards its event to the single PlayerEngineListener. On top of that, completion long before
 * the end is reported as an error, seeks are kept back from the end, and position and duration
 * queries return -1 instead of throwing in an invalid state.
 */
package com.obnoro.tvbrowser.play.core;

import android.media.MediaPlayer;
import android.net.Uri;

import com.obnoro.tvbrowser.BrowserApplication;

import java.io.IOException;
import java.util.Map;

final class SystemMediaPlayer extends MediaPlayer implements PlayerEngine {

	/**
	 * May be null; every forwarder checks it, so events before setEngineListener are dropped.
	 */
	private PlayerEngineListener engineListener = null;
	
	public SystemMediaPlayer() {
		
		super();

		setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
			
			@Override
			public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
				if (engineListener != null) {
					engineListener.onVideoSizeChanged(width, height);
				}
			}
		});
		setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
                // For example, a duration of 3600000 and a position of 3000000 are 600000 apart,
                // which is over 300000, so onError(1003, -1) is raised instead of completion. A
                // position or duration of 0 or less always counts as completion.
                int duration = mp.getDuration();
                int currentPosition = mp.getCurrentPosition();
                // Completing more than five minutes before the end is reported as an error
                if (duration > 0 && currentPosition > 0 && duration - currentPosition > 300 * 1000) {
                    if (engineListener != null) {
                        engineListener.onError(1003, -1);
                    }
                } else {
                    if (engineListener != null) {
                        engineListener.onCompletion();
                    }
                }
			}
		});
	    
	    setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returns the listener's verdict, or false with no listener. A false result makes
                // MediaPlayer go on to its completion callback.
                return engineListener != null && engineListener.onError(what, extra);
			}
		});
	    
	    setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
	    	
	    	@Override
	    	public void onBufferingUpdate(MediaPlayer mp, int percent) {
	    		if (engineListener != null) {
	    			engineListener.onBufferingUpdate(percent);
	    		}
	    	}
	    });
	    
	    setOnInfoListener(new OnInfoListener() {
	    	
	    	@Override
	    	public boolean onInfo(MediaPlayer mp, int what, int extra) {
	    		// Only buffering start and end are handled; any other info code returns false.
	    		boolean handled = false;
	    		if (engineListener != null) {
	    			switch (what) {
	    			case MediaPlayer.MEDIA_INFO_BUFFERING_START:
	    				engineListener.onBufferingStart();
	    				handled = true;
	    				break;
	    			case MediaPlayer.MEDIA_INFO_BUFFERING_END:
	    				engineListener.onBufferingEnd();
	    				handled = true;
                        break;
                    default:
	    			}
	    		}
	    		return handled;
	    	}
	    });
	    
	    setOnSeekCompleteListener(new OnSeekCompleteListener() {
	    	
	    	@Override
	    	public void onSeekComplete(MediaPlayer mp) {
	    		if (engineListener != null) {
	    			engineListener.onSeekComplete();
	    		}
	    	}
	    });
	    
	    setOnPreparedListener(new OnPreparedListener() {
	    	
	    	@Override
	    	public void onPrepared(MediaPlayer mp) {
	    		if (engineListener != null) {
	    			engineListener.onPrepared();
	    		}
	    	}
	    });
	}
	
	/**
	 * PlayerManager reads this and getMaxInstances through throwaway instances.
	 */
	public boolean supportsMultipleInstances() {
		return false;
	}
	
	public int getMaxInstances() {
		return 1;
	}

    @Override
    public void setSourceWithHeaders(Uri uri, Map<String, String> headers) throws IOException {
        // Needs BrowserApplication.playerConfiguration to be set up, since its application context
        // is passed to MediaPlayer.
        super.setDataSource(BrowserApplication.playerConfiguration.getApplicationContext(), uri, headers);
    }

    @Override
	public void setEngineListener(PlayerEngineListener listener) {
		engineListener = listener;
	}

	// Never seek closer than 11 seconds to the end, where the media is longer than that
	@Override
	public void seekTo(int seekMsec) {
        // For example, a duration of 600000 caps any seek at 589000. An unknown duration (0 or -1,
        // a live stream) or one of 11000 or less leaves the target as it is.
        int duration = getDuration();
		if (duration > 11000 && seekMsec >= duration - 11000){
            seekMsec = duration - 11000;
        }
		super.seekTo(seekMsec);
	}

    /**
     * Uses -1 as the value for an unknown position, the same value BasePlayer returns in IDLE and
     * ERROR.
     */
    @Override
    public int getCurrentPosition() {
        int result = -1;
        try {
            result = super.getCurrentPosition();
        } catch (IllegalStateException e) {
            // not in a valid state, report -1
        }

        return result;
    }

    @Override
    public int getDuration() {
        // Unlike getCurrentPosition, this prints the exception trace. A -1 result also makes
        // BasePlayer.seekTo skip its end-of-media check.
        int result = -1;
        try {
            result = super.getDuration();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        return result;
    }
}
