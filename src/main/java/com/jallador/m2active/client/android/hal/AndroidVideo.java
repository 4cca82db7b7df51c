/*
 * Plays video on the app's own surface through a static MediaPlayer. In full-screen mode it
 * instead posts fullscreenRunnable to the UI handler, and the static SharedVideoView takes over.
 * Player and shared view are static, so every instance drives the same ones. The sibling listener
 * and Runnable classes each hold this object and use its package-private fields. videoState
 * records the last state set by these calls, and externalPlayback decides whether the shared view
 * or the player is paused and stopped.
 */
package com.jallador.m2active.client.android.hal;

import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import com.jallador.m2active.client.android.M2ActiveClient;
import com.jallador.m2active.client.controls.VideoView2;
import com.jallador.m2active.client.platform.Platform;
import com.jallador.m2active.client.platform.VideoPlayer;
import com.jallador.m2active.client.runtime.FocusManager;

import java.io.IOException;

public class AndroidVideo
		implements MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener,
				VideoPlayer {
	public static void configurationChanged(Configuration newConfig) {
		// Forwards only once StartPlaybackTask has made a shared view active.
		if (activeSharedView != null) {
			activeSharedView.onConfigurationChanged(newConfig);
		}
	}

	static MediaPlayer player = null;
	static /* package-private */SharedVideoView sharedView = null;
	static SharedVideoView activeSharedView = null;
	/* package-private */int videoState = 0;
	protected int orientation;
	/* package-private */VideoView2 videoView = null;
	/* package-private */String source = null;
	private boolean fullscreen = false;
	private boolean prepared = false;
	boolean initialized = false;
	/* package-private */boolean externalPlayback = false;
	VideoSurfaceView surfaceView = null;

	MediaPlayer.OnErrorListener errorListener = new ErrorListener(this);

	Runnable fullscreenRunnable = new VideoStarter(this);

	MediaPlayer.OnPreparedListener preparedListener = new PreparedListener(this);

	MediaPlayer.OnCompletionListener completionListener = new CompletionListener(
			this);

	/* package-private */Runnable startRunnable = new StartPlaybackTask(this);

	/* package-private */Runnable showControlsDelayed = new ShowControlsDelayedTask(
			this);

	/* package-private */Runnable hideControlsNow = new HideControlsNowTask(
			this);

	/* package-private */Runnable showControlsNow = new ShowControlsNowTask(
			this);

	/* package-private */Runnable stopVideoRunnable = new StopVideoRunnable(
			this);

	public void seek(long time) {
	}

	public void setVideoView(VideoView2 view) {
		videoView = view;
	}

	public void setFullscreen(boolean fullscreen) {
		this.fullscreen = fullscreen;
	}

	public void setSource(String url) {
		// Sources without a known scheme are taken as http
		if (url != null && !url.startsWith("http") && !url.startsWith("rtsp")
				&& !url.startsWith("content") && !url.startsWith("file")) {
			url = "http://" + url;
		}

		this.source = url;

		Log.i("video", "@@@@@@@@@@@@@@@@@ url: " + url);
	}

	public void init() {
		// The initializer is posted to the UI thread's handler and runs after this returns.
		if (!initialized) {
			M2ActiveClient.activeClient.handler.post(new PlayerInitializer(
					this));
		}
	}

	public void start() {
		if (source != null) {
			if (!fullscreen) {
				externalPlayback = false;

				// player is static and used without a null check, so it must already exist. reset
				// returns it to idle so a new source can be set.
				player.reset();
				player.setOnPreparedListener(this);
				player.setOnCompletionListener(completionListener);
				player.setOnVideoSizeChangedListener(this);
				player.setDisplay(((AndroidScreen) Platform.getInstance().getScreen()).getHolder());
				player.setAudioStreamType(AudioManager.STREAM_MUSIC);
				player.setScreenOnWhilePlaying(true);

				try {
					player.setDataSource(M2ActiveClient.activeClient,
							Uri.parse(source));

					// Preparation is asynchronous, and onPrepared starts playback once it
					// completes.
					player.prepareAsync();
				} catch (IOException e) {
					System.out.println("******* IOException: " + e);
					// Only IOException is caught; other exceptions from setDataSource propagate.
					videoView.notifyVideoView(5);
				}
			} else {
				M2ActiveClient.activeClient.handler.post(fullscreenRunnable);
			}
		} else {
			videoView.notifyVideoView(5);
			Log.e("video", "Can't play, source not set");
		}
	}

	public void pause() {
		// External playback goes to the shared view, otherwise to the player; videoState is
		// updated even when neither exists.
		if (externalPlayback) {
			if (sharedView != null) {
				sharedView.pause();
			}
		} else if (player != null) {
			player.pause();
		}

		videoState = 4;
	}

	public void prepare() {
		if (externalPlayback) {

		}

		videoState = 2;
	}

	public void stop() {
		if (externalPlayback) {
			if (sharedView != null) {
				sharedView.stopPlayback();
			}
		} else if (player != null) {
			player.stop();
		}

		videoState = 5;
	}

	public boolean supportsVideoPlayback() {
		return true;
	}

	public int getVideoState() {
		return videoState;
	}



	public void reset() {
		if (externalPlayback) {
			if (sharedView != null) {
				sharedView.stopPlayback();
			}
		} else {
			if (player != null) {
				player.stop();
			}
		}

		videoState = 0;
	}

	public void close() {
		// Order: stop playback, clear the video view's focus, post stopVideoRunnable for external
		// playback, release the player, reset the view.
		reset();

		// Release target
		FocusManager.clearModalView(videoView);
		FocusManager.clearPrimaryView(videoView);

		if (externalPlayback) {
			// Release playback
			M2ActiveClient.activeClient.handler.post(stopVideoRunnable);
		}

		destroy();

		if (videoView != null) {
			videoView.resetPlayState();
		}
	}

	public void destroy() {
		if (player != null) {
			try {
				// stop throws when the player's state does not allow it; that is ignored so
				// release still runs.
				player.stop();
			} catch (Exception e) {
			}

			player.release();
			// The next init() makes a new player.
			player = null;
			initialized = false;
		}
	}

	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
	}

	public void onPrepared(MediaPlayer mp) {
		// Starts playback as soon as asynchronous preparation finishes.
		mp.start();
	}

	/**
	 * Any failure, including sharedView being null, is only logged.
	 */
	final void showVideoControls(int timeOut) {
		try {
			sharedView.getController().show(timeOut);
		} catch (Exception e) {
			Log.e("video", "error showing video controls", e);
		}
	}

	/**
	 * As with showVideoControls, any failure here is only logged.
	 */
	final void hideVideoControls() {
		try {
			sharedView.getController().hide();
		} catch (Exception e) {
			Log.e("video", "error showing video controls", e);
		}
	}
}
