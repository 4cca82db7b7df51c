package com.jallador.m2active.client.platform;

/**
 * Loader thread (asynchronously downloads and parses playlists)
 * 
 */
class PlaylistLoader implements Runnable {

	/** the AudioPlayer instance whose content will be parsed */
	final AudioPlayer owner;

	/**
	 * Playlist type, either plsType or m3uType, passed on to parsePlaylist.
	 */
	final String contentType;
	
	PlaylistLoader(AudioPlayer player, String type) {
		this.owner = player;
		this.contentType = type;
	}
	
	@Override
	public void run() {
		try {
			// When the download returns null, the state stays at 2 until the timeout fires.
			String content = owner.downloadPlaylist(owner.contentUrl);
			if (content != null) {
				owner.playlist = owner.parsePlaylist(content, contentType);
				//ready!
				owner.changeStateToStopped(2);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
