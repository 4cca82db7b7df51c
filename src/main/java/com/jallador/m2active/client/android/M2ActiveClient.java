/*
 * Hosts the client as a map-capable Android activity. onCreate, or reset when the activity resumes
 * without a screen, makes this activity the Platform resource loader, builds the AndroidScreen
 * inside an AbsoluteLayout and starts FocusManager. Lifecycle callbacks pass on to registered
 * listeners and to RuntimeModule. onActivityResult turns photo, video, contact, phone and e-mail
 * picker results into MediaPicker and ContactPicker notifications. The static activeClient and
 * instance fields let other code reach the activity, and onDestroy tears the platform down and
 * exits the process.
 */
package com.jallador.m2active.client.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsoluteLayout;

import com.google.android.maps.MapActivity;
import com.jallador.m2active.client.android.hal.AndroidFile;
import com.jallador.m2active.client.android.hal.AndroidLocationProvider;
import com.jallador.m2active.client.android.hal.AndroidPlatform;
import com.jallador.m2active.client.android.hal.AndroidScreen;
import com.jallador.m2active.client.android.hal.AndroidVideo;
import com.jallador.m2active.client.contacts.Contact;
import com.jallador.m2active.client.contacts.ContactPicker;
import com.jallador.m2active.client.controls.KeyboardManager;
import com.jallador.m2active.client.media.Media;
import com.jallador.m2active.client.platform.Platform;
import com.jallador.m2active.client.platform.ResourceLoader;
import com.jallador.m2active.client.runtime.FocusManager;
import com.jallador.m2active.client.runtime.RuntimeModule;
import com.jallador.m2active.client.runtime.TaskScheduler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

/**
 * Activity hosting the client; it also serves assets to the platform as a ResourceLoader.
 */
public class M2ActiveClient extends MapActivity implements ResourceLoader {

	/** The MA activity */
	public static M2ActiveClient activeClient;

	/**
	 * Set to the newest activity on every onCreate, whereas activeClient is set only by the first
	 * full initialisation and by reset.
	 */
	private static M2ActiveClient instance = null;
	
	/** The screen widget */
	private AndroidScreen screen;

	/**
	 * Holds the screen filling the whole layout; restoreScreen makes it the content view again
	 * after another view replaced it.
	 */
	public AbsoluteLayout rootLayout;
	
	/**
	 * The view last passed to changeScreen; its parent is emptied before the next view is set.
	 */
	private View currentView;

	/**
	 * Created lazily by addLifecycleListener and null until then, so onResume and onPause check
	 * for null before iterating.
	 */
	public List lifecycleListeners;
	
	/** Current Screen orientation - portrait or landscape */
	private int orientation = Configuration.ORIENTATION_UNDEFINED;
	
	public Handler handler = new LocationHandler();
	
	public static M2ActiveClient getInstance() {
		return instance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Updated before the early return below, so getInstance reports this activity even when it
		// skips initialisation.
		instance = this;
		// A later activity created while activeClient is still set skips all setup and leaves
		// screen null, so its onResume calls reset to rebuild everything on that instance.
		if (activeClient != null)
			return;
		try {
			Log.v("CLIENT", "INIT M2ACTIVE CLIENT on " + Build.MANUFACTURER + " "+ Build.PRODUCT+", "+Build.MODEL+", "+Build.DEVICE);

			// Initialise
			activeClient = this;
			// Assigned before Platform.setResourceLoader so the prefix is in place when initialisation
			// runs.
			Platform.classPrefix = "com.jallador.m2active.client.android.hal.";
			Platform.setResourceLoader(this);
			FocusManager.initialize();
	
			// Set up the screen
			screen = (AndroidScreen) Platform.getInstance().getScreen();

			// No title bar
			activeClient.requestWindowFeature(Window.FEATURE_NO_TITLE);

			// Key input reaches KeyHandler through this listener on the screen view.
			screen.setOnKeyListener(new KeyListener());
	
			// Orientation follows the user's preference
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
			
			
			// Started only once the screen and its key listener exist; reset repeats the same
			// initialise, set up, start order.
			FocusManager.start();
			
			rootLayout = new AbsoluteLayout(this);
			rootLayout.addView(screen, AbsoluteLayout.LayoutParams.FILL_PARENT,
					AbsoluteLayout.LayoutParams.FILL_PARENT);
			
			// changeScreen calls setContentView, which has to come after requestWindowFeature
			// above because Android rejects window features requested once content is set.
			changeScreen(rootLayout);

		} catch (Exception e) {
			// A setup failure is only logged; the activity stays open with whatever had been set
			// up.
			Log.e("CLIENT", "Exception", e);
		}
	}
	
	/**
	 * Hides the on-screen keyboard; onResume schedules it through TaskScheduler with a delay of
	 * 300.
	 */
	private class DelayedTask implements Runnable {

		@Override
		public void run() {
			KeyboardManager.getInstance().hide();
		}
		
	}

	/**
	 * Clearing the old view's parent first detaches that view, so it can be passed here again
	 * later without still having a parent, as restoreScreen does with rootLayout.
	 */
	public void changeScreen(View view) {
		if (currentView != null) {
			ViewGroup parent = (ViewGroup) currentView.getParent();
			if (parent != null) {
				parent.removeAllViews();
			}
		}
		currentView = view;
		setContentView(currentView);
	}
	
	public void restoreScreen() {
		changeScreen(rootLayout);
	}
	
	/**
	 * Called when the activity resumes. 
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// Rebuilds the whole client when this activity never initialised (screen null) or
		// activeClient was cleared, so screen is set before the repaint below.
		if (activeClient == null || screen == null) {
			reset();
		}
		screen.requestRepaint();
		if (lifecycleListeners != null) {
			// Listeners start in registration order, and onPause stops them in the same order.
			for (Iterator i = lifecycleListeners.iterator(); i.hasNext();) {
				Listener listener = (Listener) i.next();
				listener.start();
			}
		}
		RuntimeModule.notifyResumed();
		// Runs after the resume notifications above, once the delay of 300 has passed.
		TaskScheduler.getInstance().postDelayed(new DelayedTask(),300);
	}

	/**
	 * Called when the activity ends.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		Log.v("CLIENT", "DESTROY M2ACTIVE CLIENT");

		// Same teardown as the start of reset: focus handling, then platform state, then location
		// updates if a provider exists.
		FocusManager.shutdown();
		Platform.reset();
		AndroidLocationProvider alp = AndroidLocationProvider.getInstance();
		if (alp != null) 
			alp.stopLocationUpdates();
		
		activeClient = null;
		
		// Ends the process after cleanup, so static state such as activeClient and the Platform
		// settings starts afresh on the next launch.
		System.exit(0);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (lifecycleListeners != null) {
			for (Iterator i = lifecycleListeners.iterator(); i.hasNext();) {
				Listener listener = (Listener) i.next();
				listener.stop();
			}
		}
		RuntimeModule.notifyPaused();
	}

	/**
	 * Returns the orientation: {@link Configuration#ORIENTATION_LANDSCAPE} or
	 * {@link Configuration#ORIENTATION_PORTRAIT}
	 * 
	 * @return the orientation
	 */
	public int getOrientation() {
		// Stays ORIENTATION_UNDEFINED until the first onConfigurationChanged call.
		return orientation;
	}

	/**
	 * Called when the screen configuration has changed
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// This is the only place orientation changes; the new configuration then goes on to the
		// video layer.
		orientation = newConfig.orientation;
		AndroidVideo.configurationChanged(newConfig);
		Platform.getInstance().getScreen();
	}

	public Handler getHandler() {
		return handler;
	}

	/**
	 * Tears down and reinitialises the client as onDestroy and onCreate do, but without exiting,
	 * binding Platform, activeClient and the screen to this activity. Errors from
	 * FocusManager.initialize are ignored, while any others propagate to onResume.
	 */
	private void reset() {
		FocusManager.shutdown();
		Platform.reset();
		AndroidLocationProvider alp = AndroidLocationProvider.getInstance();
		if (alp != null) 
			alp.stopLocationUpdates();
		
		activeClient = this;
		// The prefix is set before setResourceLoader, in the same order as in onCreate.
		Platform.classPrefix = "com.jallador.m2active.client.android.hal.";
		Platform.setResourceLoader(this);
		try {
			FocusManager.initialize();
		} catch (Exception ex) {
			
		}
		screen = (AndroidScreen) Platform.getInstance().getScreen();

		// No title bar
		activeClient.requestWindowFeature(Window.FEATURE_NO_TITLE);

		screen.setOnKeyListener(new KeyListener());
		
		FocusManager.start();
		rootLayout = new AbsoluteLayout(this);
		rootLayout.addView(screen, AbsoluteLayout.LayoutParams.FILL_PARENT,
				AbsoluteLayout.LayoutParams.FILL_PARENT);
		changeScreen(rootLayout);
		
	}

    /**
     * Required by MapActivity; false tells the maps library that no route is shown.
     */
    protected boolean isRouteDisplayed() {
        return false;
    }
    
    public void addLifecycleListener(Listener listener) {
    	
    	// The list is created on the first registration, and duplicates are not checked, so a
    	// listener added twice is started and stopped twice.
    	if (lifecycleListeners == null) {
    		lifecycleListeners = new LinkedList();
    	}
    	
		lifecycleListeners.add(listener);
    }
    
    public void removeLifecycleListener(Listener listener) {

    	if (lifecycleListeners != null) {
    		// Removing a listener that is not registered, or removing one before any was added,
    		// does nothing.
    		lifecycleListeners.remove(listener);
    	}
    }

	/**
	 * Opens an asset by name with one leading slash removed, so "/img/a.png" becomes "img/a.png";
	 * returns null instead of throwing when the asset cannot be opened.
	 */
	@Override
	public InputStream openResource(String resourcename)
	{
		InputStream is = null;
		// resource names may begin with a slash character "/resource_name"
		try {
			String name = resourcename;
			if (name.startsWith("/"))
				name = name.substring(1);
			is = activeClient.getResources().getAssets().open(name);
		} catch (IOException e) {
			
		}
		return is;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Request codes: 1 photo, 2 video, 3 contact, 4 phone number, 5 e-mail, and any other code
		// goes to the superclass. For 1 and 2, pick versus cancel depends only on whether data is
		// null, whatever the resultCode.
		if (requestCode == 1) {
			// Photo request
			if (data != null) {
				File file = new File(getRealPathFromURI(data.getData()));
				Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
				
				// Target for the longer side: 640 by default, 1280 for imageSizeClass 2, 1600 for
				// 3.
				double maxSize = 640;
	    		if (AndroidPlatform.imageSizeClass == 2) {
	    			maxSize = 1280;
	    		} else
	    			if (AndroidPlatform.imageSizeClass == 3) {
	    				maxSize = 1600;
	    			}
	    		
	    		// The factor fits the longer side to maxSize and can enlarge as well as shrink:
	    		// with maxSize 640, a 2000x1500 photo gets 0.32 and becomes 640x480, and a 320x240
	    		// one gets 2.0 and also becomes 640x480.
	    		double factor = 1.0;
	    		if (bitmap.getWidth() > bitmap.getHeight()) {
	    			factor = maxSize/bitmap.getWidth();
	    		} else {
	    			factor = maxSize/bitmap.getHeight();
	    		}
	    		
	    		// Only an exact factor of 1.0, meaning the longer side already equals maxSize,
	    		// skips scaling.
	    		if (factor != 1.0) {
	    			int w = (int)(bitmap.getWidth()*factor+0.5);
	    			int h = (int)(bitmap.getHeight()*factor+0.5);
	    			System.out.println("Scaling from "+bitmap.getWidth()+"x"+bitmap.getHeight()+" to "+w+"x"+h);
	    			bitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);
	    		}
	    		
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
	    		// jpegQuality is a fraction turned into a rounded percentage; for example 0.85
	    		// gives 85.5, truncated to 85.
	    		bitmap.compress(Bitmap.CompressFormat.JPEG, (int) (AndroidPlatform.jpegQuality*100.0+0.5), bos);
				// The size passed is the original file's length, not the length of the
				// recompressed JPEG bytes.
				Media media = new Media(1,(int)file.length(), bos.toByteArray());
				try {
					bos.close();
				} catch (IOException ex) {
				}
					
				com.jallador.m2active.client.media.MediaPicker.getInstance().notifyPhotoPicked(media);
			} else {
				com.jallador.m2active.client.media.MediaPicker.getInstance().notifyPhotoCancelled();
			}
				
		} else 
		if (requestCode == 2) {
			// Video request
			if (data != null) {
				File file = new File(getRealPathFromURI(data.getData()));
				// The video is not read into memory; the media object wraps the file and keeps the
				// content URI as text.
				Media media = new Media(2, (int) file.length(), new AndroidFile(file), data.getData().toString());
				com.jallador.m2active.client.media.MediaPicker.getInstance().notifyVideoPicked(media);
			} else {
				com.jallador.m2active.client.media.MediaPicker.getInstance().notifyVideoCancelled();
			}				 			 
		} else if (requestCode == 3 || requestCode == 4 || requestCode == 5) {
			// Contact, phone number and e-mail address requests
			switch (resultCode) {
				case Activity.RESULT_CANCELED:
					ContactPicker.fireContactPickCancelled();
					break;
					
				case Activity.RESULT_OK:
					if (data != null) {
						switch (requestCode) {
							case 3 :
								// Got a contact
								Cursor rawContact = managedQuery(data.getData(),null,null,null,null);

								// An empty cursor is reported as a cancelled pick.
								if (rawContact.moveToFirst()) {
									Contact contact = AndroidPlatform.getContactDetailsFromCursor(rawContact);
									ContactPicker.fireContactPicked(contact);
								}
								else {
									ContactPicker.fireContactPickCancelled();
								}
								
								break;
								
							case 4 :
								// Got a phone number
								Uri uri = data.getData();
							    // The last path segment of the picked URI is used as the lookup
							    // key, and a null number is reported as a cancellation.
							    String phoneNumberUri = uri.getLastPathSegment();
							    activeClient.getContentResolver();
							    String phNum = AndroidPlatform.getPhoneNumber(phoneNumberUri);
							    if (phNum != null)
							    	ContactPicker.firePhonePicked(phNum);
							    else
							    	ContactPicker.fireContactPickCancelled();
							    
								break;
							case 5 :
								// Got a contact to pick an e-mail address from
								rawContact = managedQuery(data.getData(),null,null,null,null);
								
								if (rawContact.moveToFirst()) {
									Contact dialogContact = AndroidPlatform.getContactDetailsFromCursor(rawContact);
									Vector emails = new Vector();
									// Collects every stored address; the order follows the
									// enumeration order of emailAddresses, not the type names.
									for (Enumeration enu = dialogContact.emailAddresses.keys();enu.hasMoreElements();) {
										String type = (String) enu.nextElement();
										emails.add((String)dialogContact.emailAddresses.get(type));
									}
									
									// No address fires a cancel, exactly one is picked at once,
									// and two or more open a dialog whose listeners fire the pick
									// or the cancel later.
									if (emails.size() == 0) {
										ContactPicker.fireContactPickCancelled();
									} else
									if (emails.size() == 1) {
										ContactPicker.fireEmailPicked((String)emails.firstElement());
									}
									else {
										
										// ItemClickListener indexes this same array, so dialog row
										// positions match the entries it reports.
										CharSequence[] sel = new CharSequence[emails.size()];
										for (int i=0;i<emails.size();i++) {
											sel[i] = (CharSequence) emails.elementAt(i);
										}
										
										AlertDialog.Builder builder = new AlertDialog.Builder(this);
										builder.setTitle("Please select an email address:");
										
										builder.setItems(sel, new ItemClickListener(this,sel));
										builder.setOnCancelListener(new CancelListener(this));
										AlertDialog d = builder.create();
										d.show();
									}
								}
								else {
									ContactPicker.fireContactPickCancelled();
								}
								
								break;
							}
						} else {
							ContactPicker.fireContactPickCancelled();
						}
					break;
			}
			} else {
			super.onActivityResult(requestCode, resultCode, data);
		}

		
	}
	
    /**
     * Resolves a content URI to a file path by reading the MediaStore DATA column of the first
     * result row; the photo and video branches build File objects from that path.
     */
    public String getRealPathFromURI(Uri contentUri) { 
    	String[] proj = { MediaStore.Images.Media.DATA };
    	Cursor cursor = managedQuery(contentUri, proj, null, null, null);
    	int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA); 
    	cursor.moveToFirst();
    	return cursor.getString(column_index); 
    } 
}
