package com.jallador.m2active.client.platform;

import com.jallador.m2active.client.ObjectList;
import com.jallador.m2active.client.media.File2;
import com.jallador.m2active.client.media.Media;
import java.io.IOException;
import java.util.Timer;

/**
 * Plays audio either as file, in-memory media or an m3u/pls playlist downloaded from an URL. 
 * 
 */
public abstract class AudioPlayer {
	/** no content */
	private static final int CONTENT_NONE = -1;
	/** content set is URL */
	protected static final int CONTENT_URL = 1;
	/** content set is a file */
	private static final int CONTENT_FILE = 2;
	/** content set is media */
	private static final int CONTENT_MEDIA = 3;
	
	/** the current state, 1 meaning stopped */
	protected int state = 1;
	/** the timer object counting timeout periods */
	private Timer timer;
	/** the currently set file, if {@code contentType == CONTENT_FILE} */
	protected PlatformFile file;
	/** the currently set media data, if {@code contentType == CONTENT_MEDIA} */
	protected Media mediaData;
	/** the currently set content url, if {@code contentType == CONTENT_URL} */
	protected String contentUrl;
	/** current position in the playlist, used only in conjunction with playlists */
	protected int position;
	/** the stop code */
	protected int stopCode = -1;
	/** the currently set playlist */
	protected ObjectList playlist;
	/** the timeout after which we cancel playback attempts */
	protected int timeoutMillis = 30 * 1000; //30s is the default
	/** the type of content currently set */
	protected int contentType = CONTENT_NONE;
	/**
	 * the playlist type string for "pls" playlists
	 */
	protected final String plsType = "pls";
	/**
	 * the playlist type string for "m3u" playlists
	 */
	protected final String m3uType = "m3u";
	
	/**
	 * Set content for file-based playback
	 * @param file
	 */
	public void setContent(File2 file) {
		// State 1 means stopped. Any running playback is stopped first, so the old content's
		// handles are closed before the fields are replaced.
		if (state != 1) {
			stop();
		}
		// Only the platform file is kept; the File2 wrapper is not held on to.
		this.file = file.getFile();
		contentType = CONTENT_FILE;
	}
	
	/**
	 * Set content for media-based playback
	 * @param media
	 */
	public void setContent(Media media) {
		// only accept audio
		if (3 != media.getType()) {
			// Both checks run before stop(), so rejected media leaves the current playback
			// untouched. Type 3 is the only media type accepted.
			throw new IllegalArgumentException("Only audio media types allowed in audioplayer");
		}
		if (null == media.getData()) {
			throw new IllegalArgumentException("Media file has no content, data is null");
		}
		if (state != 1) {
			stop();
		}
		this.mediaData = media;
		contentType = CONTENT_MEDIA;
	}
	
	/**
	 * Prepares URL-based playback via url or playlist.
	 * For playlists the state changes to 2 while the playlist is loaded in the background,
	 * and back to stopped once it has been parsed. Other urls become a single-entry playlist.
	 * In either case a call to {@code play()} can be made to commence playback.
	 * @param url the url to load from, either being a media URL or a playlist URL
	 */
	public void setContent(String url) {
		System.out.println("Setting content");
		if (state != 1) {
			stop();
		}
		contentUrl = url;
		position = 0;
		contentType = CONTENT_URL;
		// The last four characters decide the type. For example, "x.m3u8" gives "m3u8" and "x.PLS"
		// gives ".pls". A url shorter than four characters makes substring throw.
		String type = contentUrl.substring(contentUrl.length() - 4).toLowerCase();
		//m3u8 as well as m3u are supported by this implementation...
		//.pls files are also supported
		if ("m3u8".equals(type) || ".m3u".equals(type)) {
			type = m3uType;
		} else if (".pls".equals(type)) {
			type = plsType;
		}
		// Playlist urls are downloaded and parsed on a separate thread. Every other url is played
		// directly.
		if (plsType.equals(type) || m3uType.equals(type)) {
			//this is a playlist - if there is any.
			try {
				// State 2 is set before the thread starts, so the timeout timer covers the
				// download. The loader reports stopped with reason 2 once the playlist is parsed.
				changeState(2);
				PlaylistLoader task = new PlaylistLoader(this, type);
				new Thread(task).start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// A plain media url becomes a one-entry playlist, so play() and playNextIfPossible
			// handle both cases the same way.
			playlist = new ObjectList();
			playlist.appendElement(contentUrl);
			
		}
	}

	/**
	 * Starts playback of the current content
	 * @throws IOException 
	 */
	public abstract void play() throws IOException;
	
	/**
	 * Pauses the current playback
	 */
	public abstract void pause();
	
	/**
	 * Stops the current playback, setting state to stopped
	 */
	public void stop() {
		// Acts only when not already stopped, so repeated calls send no second notification. The
		// stop is reported with reason 3.
		if (1 != state) {
			position = 0;
			handleStop();
			changeStateToStopped(3);
		}
	}
	
	/**
	 * Relevant implementation-specific code for stopping playback and 
	 * closing connections and handles.
	 */
	protected abstract void handleStop();
	
	/**
	 * 'Plays' the next file in a playlist if possible..
	 * @param stopReason the stop reason code to use if no further items are in the playlist
	 */
	protected void playNextIfPossible(int stopReason) {
		// Only url content has a playlist to advance through. File and media content report the
		// stop directly.
		if ((CONTENT_URL == contentType) && (null != playlist)) {
			position++;
			// Advances only in state 3 while entries remain. With 3 entries, positions 1 and 2
			// play next, and position 3 stops and resets to 0.
			if ((3 == state) && (position < playlist.size())) {
				//next for playlist
				try {
					stopTimer();
					// The state is set to stopped directly, with no notification, before the next
					// entry starts.
					state = 1;
					play();
				} catch (IOException e) {
					// The entry cannot be played: reset and report it as not found.
					e.printStackTrace();
					handleStop();
					position = 0;
					changeStateToStopped(1);
				}
			} else {
				//reset and report the stop
				handleStop();
				position = 0;
				changeStateToStopped(stopReason);
			}
		} else {
			changeStateToStopped(stopReason);
		}
	}
	
	/**
	 * Every change made here is reported with -1 as the stop reason.
	 */
	protected synchronized void changeState(int newState) {
		//state 2 starts the timeout timer (if none is running yet), state 3 stops it.
		if (2 == newState) {
			startTimer();
		} else if (3 == newState) {
			stopTimer();
		}
		state = newState;
		com.jallador.m2active.client.media.AudioPlayer.getInstance().notifyStateChanged(state, -1);
	}
	
	/**
	 * Change state to stopped, notify listeners with the given stopReason
	 * @param stopReason the stop reason to send with the state change notification.
	 */
	protected synchronized void changeStateToStopped(int stopReason) {
		// The timer is cancelled first, so no timeout stays scheduled for a stopped player.
		stopTimer();
		state = 1;
		com.jallador.m2active.client.media.AudioPlayer.getInstance().notifyStateChanged(1, stopReason);
	}
	
	/**
	 * Start a timeout timer unless one is already running.
	 */
	private synchronized void startTimer() {
		// Only one timer runs at a time. A second change to state 2 keeps the original deadline.
		if (null == timer) {
			timer = new Timer();
			System.out.println("Starting timer");
			timer.schedule(new TimeoutTask(this), timeoutMillis);
		}
	}
	
	/**
	 * Stops a currently running timeout timer.
	 */
	private synchronized void stopTimer() {
		if (null != timer) {
			System.out.println("Stopping timer");
			// A cancelled java.util.Timer cannot be scheduled again, so the field is cleared and
			// startTimer creates a new one.
			timer.cancel();
			timer = null;
		}
	}
	
	/**
	 * Return the current state of the player instance.
	 * @return the current state
	 */
	public int getState() {
		return state;
	}	

	/**
	 * Get the playlist stored at the given URL as plain text.
	 * @param plsUrl the url parseable by the implementation (may include auth info)
	 * @return the entire playlist as a string, including CRLFs or null if the playlist could not be loaded.
	 * @throws IOException 
	 */
	protected abstract String downloadPlaylist(String plsUrl) throws IOException;
	
	/**
	 * Parses the given playlist and creates a collection of the items.
	 * @param playlistText what to parse
	 * @param type what kind of parse operation to perform
	 * @return the list of parsed playlist entries or an empty list
	 */
	protected ObjectList parsePlaylist(String playlistText, String type) {
		ObjectList urls = new ObjectList();
		ObjectList lines = new ObjectList();
		int start = 0;
		int position = 0;
		// Splits on LF only and drops empty lines. CR stays until the later trim, so "a\r\n\nb"
		// yields the lines "a\r" and "b".
		while ((position >= 0) && (position < playlistText.length())) {
			position = playlistText.indexOf("\n", start);
			if (position < 0) {
				//last element, read to the end
				position = playlistText.length();
			}
			String current = playlistText.substring(start, position);
			if (current.length() > 0) {
				lines.appendElement(current);
			}
			start = position + 1;
		}
		int pos;
		if (plsType.equals(type)) {
			try {
				// A pls text must start with "[playlist]" (a trailing CR aside). Any exception is
				// caught and the entries gathered so far are returned.
				if ("[playlist]".equals(((String)lines.elementAt(0)).trim())) {
					for (int i = 0; i < lines.size(); i++) {
						String current = ((String)lines.elementAt(i)).trim();
						if (current.length() > 0 && "file".equalsIgnoreCase(current.substring(0, 4))) {
							//this is an entry...
							pos = current.indexOf("=") + 1;
							urls.appendElement(current.substring(pos));
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (m3uType.equals(type)) {
			//m3u/m3u8 file...
			try {
				for (int i = 0; i < lines.size(); i++) {
					String current = ((String)lines.elementAt(i)).trim();
					// Lines starting with "#" are comments or directives. Every other non-empty
					// line is a url.
					if ((current.length() > 0) && !current.startsWith("#")) {
						urls.appendElement(current);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return urls;
	}

}
