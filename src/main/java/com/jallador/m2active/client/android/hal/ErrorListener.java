/*
 * Logs MediaPlayer errors and reports the three error codes to the video view: server death with
 * 0, the other two with 5. The three info codes are only logged and return true, telling
 * MediaPlayer the problem was handled. Every other path returns false, which under the MediaPlayer
 * contract makes it call the completion listener.
 */
package com.jallador.m2active.client.android.hal;

import android.media.MediaPlayer;
import android.util.Log;

class ErrorListener
		implements MediaPlayer.OnErrorListener {
	final AndroidVideo video;

	ErrorListener(AndroidVideo video) {
		this.video = video;
	}

	public boolean onError(MediaPlayer mp, int what, int extra) {
		switch (what) {
			case MediaPlayer.MEDIA_ERROR_UNKNOWN:
				video.videoView.notifyVideoView(5);
				Log.e("video", "Media error unknown " + what + ", " + extra);

				return false;

			case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
				video.videoView.notifyVideoView(5);
				Log
						.e(
								"video",
								"Media error not valid for progessive playback " + what +
										", " + extra);

				return false;

			case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
				video.videoView.notifyVideoView(0);
				Log.e("video", "Media error server died " + what + ", " +
						extra);

				return false;

			case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
				Log.e("video", "Media info bad interleaving " + what + ", " +
						extra);
				return true;

			case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
				Log.e("video", "Media info not seekable " + what + ", " +
						extra);
				return true;

			case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
				Log
						.e("video", "Media info video track lagging " + what +
								", " + extra);
				return true;

			default:
				// Unlisted codes are only logged and fall through to return false.
				Log.e("video", "Unknown error: " + what + " :: " + extra);
		}

		return false;
	}
}
