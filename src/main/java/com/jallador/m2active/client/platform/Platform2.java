package com.jallador.m2active.client.platform;

import com.jallador.m2active.client.contacts.Contact;
import com.jallador.m2active.client.controls.ScriptBridge;
import com.jallador.m2active.client.media.File2;
import com.jallador.m2active.client.media.Media;

/**
 * Platform-specific services, obtained through Platform.getPlatform() from the class configured
 * under "platform".
 */
public interface Platform2 {
	/**
	 * Retrieve device name specifier
	 */
	public String getDeviceName();
	
	/**
	 * Get the locale's language code
	 */
	public String getLocaleLanguageCode();
	
	/**
	 * Get the locale's country code
	 */
	public String getLocaleCountryCode();
	
	/**
	 * Get platform-specific OS version 
	 */
	public String getOsVersion();
	/**
	 * Get a platform specific identifier of this device
	 */
	public String getUniqueDeviceId();
	
	/**
	 * Get a second stable identifier of this device, or null if there is none
	 */
	public String getSecondaryDeviceId();
	
	/**
	 * bundle version specifier
	 */
	public String getBundleVersion();
	
	/**
	 * Perform decryption on the device using native classes
	 * @param data input data
	 * @return the decrypted data
	 */
	public byte[] decrypt(byte[] data);

	/**
	 * Return the default language code for the device
	 */
	public String getDeviceLanguageCode();
	
	/**
	 * Terminate the running application.
	 */
	public void exitApplication();
	
	/**
	 * Let device take a photo
	 * @param resId to be passed back
	 * @param maxSize maximum image size
	 * @param target table receiving the result
	 */
	public void pickPhoto(int resId, double maxSize, a.a.a.a.b_2 target);
	
	/**
	 * Let the user pick a contact. As with pickPhoto, resId is passed back and the result goes
	 * into target.
	 */
	public void pickContact(int resId, a.a.a.a.b_2 target);
	
	/**
	 * Let the user record or pick a video, limited by duration. resId and target work as in
	 * pickPhoto.
	 */
	public void pickVideo(int resId, int duration, a.a.a.a.b_2 target);

	/**
	 * Invoke an application to handle the given file.
	 * @param file the file which to display using a 3rd party application
	 * @return {@code true} if an application could be invoked, {@code false} otherwise
	 */
	public boolean invokeApplicationForFile(File2 file);

	/**
	 * Invoke an application to handle the given media
	 * @param media the media which to display using a 3rd party application
	 * @return {@code true} if an application could be invoked, {@code false} otherwise
	 */
	public boolean invokeApplicationForMedia(Media media);

	/**
     * Get identifier of active connection
     */
    public int getActiveConnection();
    
    /**
     * Get the name of the platform
     */
    public String getPlatformName();
    
    /**
     * Get native platform view
     */
    public ScriptBridge getNativeView(String className, Object[] args);
    
    /**
     * Check if a native view class is supported by this platform
     */
    public boolean supportsNativeView(String className);

    /**
     * Check if the platform supports a native component with the given class name.
     * @return {@code true} if supported, {@code false} otherwise
     */
    public boolean supportsNativeComponent(String className);
    
    /**
     * Create a native object, given a supported class name
     */
    public Object getNativeObject(String name);
    
    /**
     * Check if an exit key must be registered and handled
     */
    public boolean requiresExitKey();
    
    /**
     * Get list of contacts stored on the device
     */
    public Contact[] getContactList();
}
