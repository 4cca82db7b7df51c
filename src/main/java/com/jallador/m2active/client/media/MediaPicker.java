package com.jallador.m2active.client.media;

import a.a.a.a.h;
import a.a.a.a.i;
import a.a.a.a.b_2;

import com.jallador.m2active.client.runtime.BaseOperation;
import com.jallador.m2active.client.platform.Platform2;
import com.jallador.m2active.client.platform.Platform;

/**
 * Exposes the native photo and video picker to the lua layer.
 */
public class MediaPicker extends BaseOperation {

	// hold a reference so we can access the delegate
	private static MediaPicker instance;
	
	// notification
	b_2 callback = null;
	
	/**
	 * Protected constructor to prevent generic
	 * instantiation bypassing factory 
	 */
	protected MediaPicker() {
		super("MediaPicker");
	}
	
	/**
	 * Register the media picker making itself visible to 
	 * lua process - factory instance is placed under
	 * the name "MediaPicker" on the lua side.
	 */
	public static final void register() {
		// this virtual class links to the lua layer
		registerClass("MediaPicker", MediaPicker.class);

		// photo size constants
		registerConstant("PHOTOSIZE_VGA", new Double(1));
		registerConstant("PHOTOSIZE_1MP", new Double(2));
		registerConstant("PHOTOSIZE_2MP", new Double(3));
		
		// define valid quality values
		registerConstant("VIDEOQUALITY_LOW", new Double(1));
		registerConstant("VIDEOQUALITY_MEDIUM", new Double(2));
		registerConstant("VIDEOQUALITY_HIGH", new Double(3));
		
		// pickPhoto / pickVideo(type, size or quality, callback [, delegate]) - 
		// 		show the native picker and report the result to 'callback'
		registerMethod("pickPhoto", new PickPhotoFunction());
		registerMethod("pickVideo", new PickVideoFunction());
		
		// create a default picker and add the object to the lua layer
		instance = new MediaPicker();
		commitStaticClass(instance);
	}
	
	/**
	 * Null until register has run.
	 */
	public static MediaPicker getInstance() {
		return instance;
	}
	
	/**
	 * The callback is kept on the shared instance; only the delegate goes to the platform. A
	 * second pick replaces the callback, so results of the first go to the newer one.
	 */
	public void pickPhoto(int type, double size, b_2 callback, b_2 delegate){
		Platform2 platform = Platform.getInstance().getPlatform();
		this.callback = callback;
		platform.pickPhoto(type, size, delegate);
	}
	
	public void pickVideo(int type, int quality, b_2 callback, b_2 delegate){
		Platform2 platform = Platform.getInstance().getPlatform();
		this.callback = callback;
		platform.pickVideo(type, quality, delegate);
	}
	
	/**
	 * Callback from platform when the video is ready
	 * @param media object representing the video
	 */
	public void notifyVideoPicked(Media media){
		// callback is shared by photo and video picks. Results are dispatched on the main thread.
		runMethodOnMainThread(callback, "videoPicked", media);
	}
	
	/**
	 * Callback from platform when the video is cancelled
	 */
	public void notifyVideoCancelled(){
		runMethodOnMainThread(callback, "videoCancelled", null);
	}
	
	
	/**
	 * Callback from platform when the photo is ready
	 * @param media object representing the photo
	 */
	public void notifyPhotoPicked(Media media){
		runMethodOnMainThread(callback, "photoPicked", media);
	}
	
	/**
	 * Callback from platform when the photo is cancelled
	 */
	public void notifyPhotoCancelled(){
		runMethodOnMainThread(callback, "photoCancelled", null);
	}
	
	private static final class PickPhotoFunction implements i {
		public int a(h args, int nargs){
			
			// Three to five arguments are accepted. The fourth is taken as delegate only when
			// exactly four are given.
			if( nargs==3 ||
			    nargs==4 ||
			    nargs==5    ) {
								
				// Lua numbers arrive as Double. type is truncated to int while size stays a
				// double; PHOTOSIZE_1MP arrives as 2.0.
				int type = ((Double)args.a(0)).intValue();						// media type
				double size = ((Double)args.a(1)).doubleValue();				// photo size
				b_2 callback = (b_2)args.a(2);						// result delegate
				b_2 delegate = (nargs==4) ? (b_2)(args.a(3)):null;    // optional delegate for use with native components
				
				// calling this method def should result in a picker appearing on the screen and waiting for user 
				// to select media
				MediaPicker.instance.pickPhoto(type, size, callback, delegate);
				 
				
			} else {
				// A wrong count throws into the lua caller, unlike ContactPicker, which only logs.
				throw new RuntimeException("Incorrect number of arguments, expecting <mediatype>,<callback (closure)>");
			}

			// No values returned; the result arrives later through the callback.
			return 0;
		}	
	}
	
	private static final class PickVideoFunction implements i {
		public int a(h args, int nargs){
			
			if( nargs==3 ||
			    nargs==4 ||
			    nargs==5    ) {
								
				int type = ((Double)args.a(0)).intValue();						// media type
				// Quality is truncated to int: 2.7 becomes 2, VIDEOQUALITY_MEDIUM.
				int quality = ((Double)args.a(1)).intValue();						// quality 
				b_2 callback = (b_2)args.a(2);						// result delegate
				b_2 delegate = (nargs==4) ? (b_2)(args.a(3)):null;    // optional delegate for use with native components
				
				// calling this method def should result in a picker appearing on the screen and waiting for user 
				// to select media
				MediaPicker.instance.pickVideo(type, quality, callback, delegate);
				 
				
			} else {
				throw new RuntimeException("Incorrect number of arguments, expecting <mediatype>,<callback (closure)>");
			}

			
			return 0;
		}	
	}
}
