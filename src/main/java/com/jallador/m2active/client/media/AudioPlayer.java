package com.jallador.m2active.client.media;

import a.a.a.a.h;
import a.a.a.a.i;
import a.a.a.a.b_2;

import com.jallador.m2active.client.runtime.BaseOperation;
import com.jallador.m2active.client.platform.Platform;

import java.io.IOException;

/**
 * This is an operation which is specific for
 * audio files and streams. It encapsulates the 
 * underlying platform specific media player.
 *
 */
public class AudioPlayer extends BaseOperation {

	/** Singleton instance used for player event dispatch */
	private static AudioPlayer instance;
	
	/** Singleton instance of platform player */

	private static com.jallador.m2active.client.platform.AudioPlayer player;
	
	/**
	 * Set from lua through the listener property. State and duration events are dropped while it
	 * is null.
	 */
	private b_2 listener;
	
	/**
	 * Register the audio player with the native side.
	 */
	public static final void register() {
		// this virtual class links to the lua layer
		registerClass("AudioPlayer", AudioPlayer.class);
		
		// content type abstraction
		registerLocalProperty("content");
		registerLocalProperty("listener");
		
		// constants describing the audio states
		registerConstant("AUDIO_STOPPED", new Double(1) );
		registerConstant("AUDIO_BUFFERING", new Double(2) );
		registerConstant("AUDIO_PLAYING", new Double(3) );
		registerConstant("AUDIO_PAUSED", new Double(4) );
		
		// describe why the buffer was stopped
		registerConstant("AUDIO_STOPREASON_NOTFOUND", new Double(1));
		registerConstant("AUDIO_STOPREASON_ENDOFFILE", new Double(2));
		registerConstant("AUDIO_STOPREASON_USERSTOPPED", new Double(3) );
		registerConstant("AUDIO_STOPREASON_TIMEOUT", new Double(4) );
		
		// play audio
		registerMethod("play", new PlayFunction());
		
		// pause audio
		registerMethod("pause", new PauseFunction());
		
		// stop audio
		registerMethod("stop", new StopFunction());
		
		// create the global audio player object
		instance = new AudioPlayer();
		
		// push the object onto the lua stack
		commitStaticClass(instance);
	}
	
	/**
	 * Private constructor prevents direct construction
	 */
	private AudioPlayer() {
		// Call super so that property get/set methods work
		super("AudioPlayer");
		
		// The engine goes into a static field set by this constructor. The play, pause and stop
		// functions read that field, so register must run first.
		player = Platform.getInstance().getAudioPlayer();
	}
	
	/**
	 * Return the single instance of the audio player connecting
	 * to the platform engine for event notifications.
	 * 
	 * @return Java representation of Lua audio player object
	 */
	public static final AudioPlayer getInstance() {
		return instance;
	}

	/**
	 * Set the audio resource to be played by the engine. Could be local
	 * resource or remote streaming resource.
	 * 
	 * @param fieldName name of property
	 * @param url audio content URL (remote stream or local resource)
	 */
	protected boolean localSet(String fieldName, String url) {
		if ("content" == fieldName) {
			player.setContent(url);
			return true;
		}
		return super.localSet(fieldName, url);
	}

	protected boolean localSet(String fieldName, Object value){
		boolean result = false;
		
		// content accepts only a File or a Media. Any other value, a URL string included, is
		// refused with false and the engine is left unchanged.
		if("content"==fieldName){
			// the content could be a File or a Media object
			if(value instanceof File2){
				File2 file = (File2)value;
				// link this resource to the native audio engine
				player.setContent(file);
				result = true;
			} else if(value instanceof Media){
				Media media = (Media)value;
				player.setContent(media);
				result = true;
			} else {
				result = false;
			}
		} else if ("listener"==fieldName){
			// A listener that is not a LuaValue is refused and the previous listener is kept.
			if(value instanceof b_2){
				this.listener = (b_2)value;
				result = true;
			} else {
				result = false;
			}
		} else {
			result = super.localSet(fieldName, value);
		}
		
		return result;
	}
	
	protected Object localGet( String fieldName ) {
		Object result = null;
		
		if("state"==fieldName) {
			// The engine state is converted to Double for lua.
			result = new Double(player.getState());
		}
		else {
			result = super.localGet(fieldName);
		}
		
		return result;
	}
	

	/**
	 * Notify the state engine when the back end audio player has
	 * a change of state. The possible values are defined as constant from
	 * the AudioPlayer object.
	 * 
	 * AUDIO_STOPPED
	 * AUDIO_BUFFERING
	 * AUDIO_PLAYING
	 * AUDIO_PAUSED
	 * 
	 * AUDIO_STOPREASON_NOTFOUND
	 * AUDIO_STOPREASON_ENDOFFILE
	 * AUDIO_STOPREASON_USERSTOPPED
	 * AUDIO_STOPREASON_TIMEOUT
	 * 
	 * @param state AUDIO_STATE value
	 * @param reason (optional) the cause of the state change
	 */
	public void notifyStateChanged(int state, int reason){
		if(listener!=null){
			System.out.println("listener not null");
			Object [] param;
			// 1 = AUDIO_STOPPED, the only state that carries a reason
			if(1==state){
				// Stopped sends state and reason, e.g. 1.0 and 2.0 for end of file. Other states
				// send the state alone, and reason is ignored.
				param = new Object[] {new Double(state), new Double(reason)};
			} else {
				param = new Object[] {new Double(state)}; 
			}
			
			// Uses runMethodOnObject, not the runMethodOnMainThread that MediaPicker uses.
			runMethodOnObject(listener, "audioPlayerStateChanged", param);
		}
	}
	
	
	public void notifyDurationAvailable(int totalPlaytime){
		if(listener!=null){
			System.out.println("listener not null");
			// Passed as a single Double in whatever unit the engine reports.
			Object [] param = new Object[] {new Double(totalPlaytime)};
			runMethodOnObject(listener, "audioPlayerDurationAvailable", param);
		}
	}
	
	private static final class PlayFunction implements i {
		public int a(h args, int nargs){
			// Play, pause and stop take no arguments; any argument throws. Nothing is returned.
			if(nargs==0){
				// An IOException from play is printed and not passed on, so lua sees no error.
				try {
					AudioPlayer.player.play();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				throw new RuntimeException("Incorrect number of arguments, expecting nothing");
			}
			return 0;
		}
	}

	private static final class PauseFunction implements i {
		public int a(h args, int nargs){
			if(nargs==0){
				AudioPlayer.player.pause();
			} else {
				throw new RuntimeException("Incorrect number of arguments, expecting nothing");
			}
			return 0;
		}
	}
	
	private static final class StopFunction implements i {
		public int a(h args, int nargs){
			if(nargs==0){
				AudioPlayer.player.stop();
			} else {
				throw new RuntimeException("Incorrect number of arguments, expecting nothing");
			}
			return 0;
		}
	}
}
