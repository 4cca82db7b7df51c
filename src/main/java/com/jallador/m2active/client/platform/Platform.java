package com.jallador.m2active.client.platform;

import com.jallador.m2active.client.controls.KeyboardManager;
import com.jallador.m2active.client.controls.Screen;
import com.jallador.m2active.client.crypto.CryptoProvider;
import com.jallador.m2active.client.runtime.Serializer;

/**
 * This class provides access to the platform implementations for creating images,
 * accessing native services etc.
 * Implementation class names are read from the configuration table and
 * instantiated with {@code classPrefix} prepended.
 */
public class Platform {

	/**
	 * the classpath prefix to use for all platform service objects
	 */
	public static String classPrefix = "";
	
	/** the singleton instance that allows access to all platform implementation objects */
	private volatile static Platform instance = null;
	
	/** The custom platform object, if any */
	private static Platform2 platform = null;
	
	/** the configuration data read from /configuration.table */
	private static a.a.a.a.b_2 configuration;
	
	/** the resource loader needed for reading various resources */
	private static ResourceLoader resourceLoader = null;
	
	//declare various Service objects
	private DisplayInfo screen;
	private Storage persistenceManager;
	private SocketFactory socketFactory;
	private DeviceServices device;
	private BitmapFactory2 bitmapFactory;
	private CryptoProvider crypto;
	private FontFactory fontFactory;
	private LocationProvider2 locationProvider;
	private KeyboardManager keyboardManager;
	private HttpClient httpClient;
	private FileFactory fileFactory;
	private VideoPlayer videoPlayer;
	private EmailClient emailClient;
	private AudioPlayer audioPlayer;

	/**
	 * Get singleton instance, creating it if the instance doesn't exist already
	 */
	public static final synchronized Platform getInstance() {
		// The first call reads /configuration.table, so setResourceLoader must already have been
		// called.
		if (null == instance) {
			instance = new Platform();
		}
		
		return instance;
	}
	
	/**
	 * Reset platform (used to clear general data structures) 
	 */
	public static final synchronized void reset() {
		Screen.resetScreens();
		// The next getInstance() builds a new Platform, which rereads the configuration and
		// recreates the instance services. The static Platform2 object is kept.
		instance = null;
	}
	
	/**
	 * Create a new singleton instance. The resource loader must be set using the static
	 * {@code setResourceLoader()} method before first-time use.
	 */
	public Platform() {
		if (null == resourceLoader) {
			throw new IllegalStateException("ResourceLoader not configured yet, can't load configuration");
		}
		// The configuration field is static but is replaced on every construction.
		configuration = Serializer.readTable(resourceLoader.openResource("/configuration.table"));
	}

	/**
	 * Register a platform-specific type of {@code ResourceLoader}. Must be set <b>before</b>
	 * using the first object.
	 * @param loader the resource loader
	 */
	public static final void setResourceLoader(ResourceLoader loader) {
		resourceLoader = loader;
	}
	
	/** Get the current resource loader implementation */
	public static final ResourceLoader getResourceLoader() {
		return resourceLoader;
	}

	/**
	 * Create a service object whose class name is configured under the given key.
	 * @param key the configuration key of the service
	 * @return the service object or {@code null}
	 */
	private Object createService(String key) {
		// A missing key, an unknown class or a failed instantiation all return null. Callers get
		// null instead of an exception.
		String className = (String)configuration.rawget(key);
		if (null != className) {
			try {
				// classPrefix is prepended: prefix "a.b." with value "Screen" loads "a.b.Screen".
				// The class needs a public no-argument constructor.
				return Class.forName(classPrefix + className).newInstance();
				
			} catch (ClassNotFoundException e) {
				System.err.println("ClassNotFoundException: " + e + " : " + Platform.classPrefix + className);
				e.printStackTrace();
			} catch (InstantiationException e) {
			} catch (IllegalAccessException e) {
			}
		}
		return null;
	}
	
	/** Get global screen implementation */
	public synchronized DisplayInfo getScreen()
	{
		if (screen == null) {
			screen = (DisplayInfo)createService("screen");
			// The display is handed to Screen before the DPI is applied.
			Screen.setDisplay(screen);
			// screenDPI is optional and read as a Double.
			Double screenDpi = (Double)configuration.rawget("screenDPI");
			if (null != screenDpi) {
				screen.setDPI(screenDpi.doubleValue());
			}
		}
		return screen;
	}
	
	/** Get global device services implementation */
	public synchronized DeviceServices getDevice()
	{
		if (device == null) {
			device = (DeviceServices)createService("device");
		}
		return device;
	}

	/** Get global CryptoProvider implementation */
	public synchronized CryptoProvider getCrypto()
	{
		if (crypto == null) {
			crypto = (CryptoProvider)createService("crypto");
		}
		return crypto;
	}
	
	/** Get global BitmapFactory instance */
	public BitmapFactory2 getBitmapFactory() {
		if (bitmapFactory == null) {
			bitmapFactory = (BitmapFactory2)createService("bitmapFactory");
		}
		return bitmapFactory;
	}

	/**
	 * Created on first use from the "socketFactory" key. Null if none is configured.
	 */
	public SocketFactory getSocketFactory() {
		if (socketFactory == null) {
			socketFactory = (SocketFactory)createService("socketFactory");
		}
		return socketFactory;
	}

	/** Global font factory */
	public FontFactory getFontFactory() {
		if (fontFactory == null) {
			fontFactory = (FontFactory)createService("fontFactory");
		}
		return fontFactory;
	}
	
	/** Global storage instance */
	public Storage getPersistenceManager(){
		if(persistenceManager == null){
			persistenceManager = (Storage)createService("persistenceManager");
		}
		return persistenceManager;
	}

	/**
	 * Created on first use from the "locationProvider" key. Null if none is configured.
	 */
	public LocationProvider2 getLocationProvider() {
		if (locationProvider == null) {
			locationProvider = (LocationProvider2)createService("locationProvider");
		}
		return locationProvider;
	}
	
	/**Gets global keyboard manager*/
	public KeyboardManager getKeyboardManager(){
		if(keyboardManager == null){
			keyboardManager = (KeyboardManager)createService("keyboardManager");
		}
		return keyboardManager;
	}
	
	/**Get global HttpClient instance*/
	public HttpClient getHttpClient(){
		if(httpClient == null){
			httpClient = (HttpClient)createService("httpClient");
		}
		return httpClient;
	}
	
	/**
	 * Created on first use from the "fileFactory" key. Null if none is configured.
	 */
	public FileFactory getFileFactory(){
		if(fileFactory == null){
			fileFactory = (FileFactory)createService("fileFactory");
		}
		return fileFactory;
	}
	
	/** Create video player instance */
	public VideoPlayer getVideoPlayer() {
		if (videoPlayer == null) {
			videoPlayer = (VideoPlayer)createService("videoPlayer");
		}
		return videoPlayer;
	}
	
	/** Create audio player instance */
	public AudioPlayer getAudioPlayer(){
		if (audioPlayer == null) {
			audioPlayer = (AudioPlayer)createService("audioPlayer");
		}
		return audioPlayer;
	}
	
	/**
	 * Get an interface for sending email messages using the device's native email client
	 */
	public EmailClient getEmailClient() {
		if (emailClient == null) {
			emailClient = (EmailClient)createService("emailClient");
		}
		return emailClient;
	}
	
	/**
	 * Held in a static field, so it survives reset() and is shared by later instances.
	 */
	public Platform2 getPlatform() {
		if (platform == null) {
			platform = (Platform2)createService("platform");
		}
		return platform;
	}

	/**
	 * Get the Id of the profile
	 */
	public Integer getProfileId() {
		Double profileId = (Double)configuration.rawget("profileid");
		// A stored value is truncated, so 12.9 gives 12. A missing key gives -1.
		return (null == profileId) ? new Integer(-1) : new Integer(profileId.intValue());
	}
	
	/**
	 * Get the store for the current implementation
	 * @return the name of the store, "s2m" if no value in the configuration file
	 */
	public String getStore() {
		String store = (String)configuration.rawget("store");
		return (null == store) ? "s2m" : store;
	}

	/**
	 * Get the Google Maps API key for this implementation.
	 */
	public String getGoogleMapsApiKey() {
		// Null when the configuration has no "googleMapsAPIkey" entry.
		return (String)configuration.rawget("googleMapsAPIkey");
	}

	/**
	 * Get the realm answered with M2Auth credentials, null if not configured
	 */
	public String getAuthRealm() {
		return (String)configuration.rawget("authRealm");
	}

	/**
	 * Get a second stable identifier of this device from the platform object
	 */
	public String getSecondaryDeviceId() {
		return getPlatform().getSecondaryDeviceId();
	}

	/**
	 * Get the application name specified for this implementation.
	 * @return the application name, not localized
	 */
	public String getApplicationName() {
		// Null when the configuration has no "applicationName" entry.
		return (String)configuration.rawget("applicationName");
	}

	/**
	 * Get the build type
	 * @return the build type, production if no value in the configuration file
	 */
	public String getBuildType() {
		String buildType = (String)configuration.rawget("buildType");
		return (null == buildType) ? "production" : buildType;
	}

	/**
	 * Get whether the menu should be displayed by default.
	 * Defaults to true.
	 */
	public boolean isDefaultDisplayMenu() {
		Boolean flag = (Boolean)configuration.rawget("defaultDisplayMenu");
		return (null == flag) ? true : flag.booleanValue();
	}
	
	/**
	 * gets a boolean indicating whether the menu should always display, defaults to true
	 */
	public boolean isAlwaysDisplayMenu() {
		Boolean flag = (Boolean)configuration.rawget("alwaysDisplayMenu");
		return (null == flag) ? true : flag.booleanValue();
	}
	
}
