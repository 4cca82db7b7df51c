package com.jallador.m2active.client.platform;

import com.jallador.m2active.client.controls.VideoView2;

/**
 * Abstraction layer for device specific video player
 */
public interface VideoPlayer {
	
	/**
	 * Sets a VideoView2 in which the video content is displayed.
	 */
	public void setVideoView(VideoView2 videoView);
	
	/**
	 * Set the video source as a url or file name
	 */
	public void setSource(String urlOrFileName);
	
	/**
	 * Initializes the {@code VideoPlayer} instance.
	 */
	public void init();
	
	/**
	 * Open a media source (or start doing so).
	 */
	public void prepare();
	
	/**
	 * Start playback of the prepared source.
	 */
	public void start();
	
	public void stop();
	
	public void pause();
	
	/**
	 * Current player state as an int code defined by the implementation.
	 */
	public int getVideoState();
	
	/**
	 * Release the player. Call prepare() again before reusing it.
	 */
	public void close();
	
	/**
	 * Set whether the video should be displayed in fullscreen mode or not, i.e. embedded.
	 * @param isFullscreen {@code true} for fullscreen, {@code false} otherwise.
	 */
	public void setFullscreen(boolean isFullscreen);

	/**
	 * Check whether video playback is supported at all.
	 */
	public boolean supportsVideoPlayback();
	
}
