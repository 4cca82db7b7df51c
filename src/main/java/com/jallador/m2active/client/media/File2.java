package com.jallador.m2active.client.media;

import a.a.a.a.h;
import a.a.a.a.i;

import com.jallador.m2active.client.runtime.BaseOperation;
import com.jallador.m2active.client.platform.PlatformFile;
import com.jallador.m2active.client.platform.Platform;

/**
 * Lua-visible file object linking a resource to its mime type.
 *
 */
public class File2 extends BaseOperation {

	private PlatformFile file;
	private String mimeType;
	
	public static final void register() {
		// Visible in lua as "File", matching the name given to super, while the Java class is
		// File2.
		registerClass("File", File2.class);
		
		registerLocalProperty("mimeType");
		registerLocalProperty("size");
				
		registerMethod("new", new NewFileFunction());
		
		commitClass();
	}
	
	public File2(PlatformFile aFile, String aMimeType) {
		super("File");
		
		file = aFile;
		mimeType = aMimeType;
	}
	
	/**
	 * Create an instance of a File object connected to url
	 * @param url resource to create File object for
	 * @param mimeType mime type of the resource
	 */
	public File2(String url, String mimeType){
		super("File");
		
		// The mime type is not checked against the resource. Media's newWithFile depends on it
		// matching exactly.
		this.mimeType = mimeType;
		
		// create a file object and link it to the local resource
		file = Platform.getInstance().getFileFactory().getFileFromUrl(url);
	}

	protected Object localGet(String aName) {
		Object result = null;
		// Size is read from the resource each time rather than cached.
		if("size"==aName){
			result = new Double(file.getSize());
		} else if("mimeType"==aName){
			result = mimeType;
		} else {
			result = super.localGet(aName);
		}
		
		return result;
	}
	
	public String getMimeType(){
		return mimeType;
	}
	
	public int getSize(){
		return file.getSize();
	}
	
	public byte [] getBytes(){
		return file.getBytes();
	}
	
	public PlatformFile getFile(){
		return file;
	}
			
	/**
	 * Factory for creation of File objects linked to a
	 * developer supplied url and specified mime type for
	 * the underlying file resource.
	 *
	 */
	private static class NewFileFunction implements i{
		
		public int a(h args, int nargs) {
			
			// Needs exactly url and mime type; other counts throw. Both are cast to String, so
			// arguments of other types throw too.
			if( 2==nargs ){
				// process the arguments
				String url = (String)args.a(0);
				String mimeType = (String)args.a(1);
				
				File2 file = new File2(url, mimeType);
				args.a(file);
			} else {
				throw new RuntimeException("Incorrect number of arguments, expected: url, mimeType");
			}
			
			// Always one return value, the new File.
			return 1;
		}
	}
}
