package com.jallador.m2active.client.media;

import a.a.a.a.h;
import a.a.a.a.i;

import com.jallador.m2active.client.runtime.BaseOperation;
import com.jallador.m2active.client.platform.Bitmap2;
import com.jallador.m2active.client.platform.PlatformFile;
import com.jallador.m2active.client.platform.Platform;

/**
 * Virtual media object representing either a
 * photo, video or audio content.
 *
 */
public class Media extends BaseOperation {
	
	/**
	 * One of the MEDIATYPE values: 1 photo, 2 video, 3 audio.
	 */
	private int type;
	private int size;
	private byte [] data; 
	
	// file-mode
	private PlatformFile file;
	private String mimeType;
		
	/**
	 * Register the media object with lua so it can be constructed
	 * by native code.
	 */
	public static final void register() {
		registerClass("Media", Media.class);
		
		registerConstant("MEDIATYPE_PHOTO", new Double(1));
		registerConstant("MEDIATYPE_VIDEO", new Double(2));
		registerConstant("MEDIATYPE_AUDIO", new Double(3));
			
		registerLocalProperty("type");
		registerLocalProperty("size");
		
		registerMethod("newWithFile", new NewMediaFunction());
		
		commitClass();
	}
	
	/**
	 * Create an empty media object
	 */
	protected Media() {
		super("Media");
	}
	
	/**
	 * Create a media object from raw data.
	 * 
	 * @param aType media type
	 * @param aSize size of the media
	 * @param aData raw media data
	 */
	public Media( int aType, int aSize, byte[] aData ) {
		super("Media");
		// The data constructor leaves file and mimeType null.
		type = aType;
		size = aSize;
		data = aData;
	}
	
	/**
	 * File-mode constructor. Here data stays null, so getData and getBitmap have no bytes.
	 */
	public Media(int aType, int aSize, PlatformFile aFile, String aMimeType) {
		super("Media");

		type = aType;
		size = aSize;
		
		file = aFile;
		mimeType = aMimeType;
	}
	
	/**
	 * Access the internal byte array
	 * @return raw media data
	 */
	public byte [] getData() {
		return data;
	}

	/**
	 * Return the type of media: audio, video, photo.
	 * 
	 * @return type of the media object
	 */
	public int getType(){
		return type;
	}
	
	protected Object localGet( String fieldName ) {
		Object v = null;
		// Only type and size are exposed to lua, both converted to Double.
		if( "type"==fieldName ) {
			v = new Double(type);
		} else if ("size"==fieldName ) {
			v = new Double(size);
		} else {
			v = super.localGet(fieldName);
		}
		return v;
	}
	
	/**
	 * Create a new image object from the media data using
	 * the native bitmap factory
	 * @return image
	 */
	public Bitmap2 getBitmap() {
		return Platform.getInstance().getBitmapFactory().createBitmap(data);
	}
	
	/** Media holds no name; null makes players use an unnamed temp file. */
	public String getName() {
		return null;
	}

	public String getMimeType() {
		return mimeType;
	}
	
	/**
	 * This only applies if we are in 'file-mode' where
	 * we are operating on a file on the device.
	 * 
	 * @return the file backing this media object, or null if created from data
	 */
	public PlatformFile getFile() {
		return file;
	}
	
	private static class NewMediaFunction implements i {
		public int a(h args, int nargs) {
			int returns = 0;
			
			// Expects exactly one File. Any other count, or an unsupported mime type, returns no
			// values.
			if( 1==nargs ) {
				// process the arguments
				File2 file = (File2)args.a(0);
				// Stays -1 only when mimeOk is false, and then no media is built.
				int type       = -1;
				boolean mimeOk = false;
				
				// Matching is exact. jpeg and png map to photo, mp4 to video, mpeg audio to audio;
				// anything else, including another letter case, is rejected.
				if( "image/jpeg".equals(file.getMimeType()) 
				 ||	"image/png".equals(file.getMimeType()) ){
					type = 1; // MEDIATYPE_PHOTO
					mimeOk = true;
				} else if( "video/mp4".equals(file.getMimeType()) ) {
					type = 2; // MEDIATYPE_VIDEO
					mimeOk = true;		
				} else if( "audio/mpeg".equals(file.getMimeType()) ) {
					type = 3; // MEDIATYPE_AUDIO
					mimeOk = true;		
				}
				
				// construct a new media object
				if( mimeOk ){									
					// Loads the whole file into memory and uses the data constructor, so the
					// result has no file or mime type.
					Media media = new Media( type, file.getSize(), file.getBytes());
					args.a(media);
					returns = 1;
				}
			}	
			
			return returns;
		}
	}
}
