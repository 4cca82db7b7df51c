/*
 * Answers the client's platform queries from Android services, all reached through the running
 * activity as the Context. Pickers start an activity for a result and return at once. Their answer
 * arrives later by request code, and pickPhoto first stores its size class in a static field for
 * that step. Viewers launch ACTION_VIEW intents, and native views are built on the UI thread while
 * the caller waits. The contact methods query ContactsContract tables, one query per kind of data.
 * Native objects are created on first request and then reused.
 */
package com.jallador.m2active.client.android.hal;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;

import com.jallador.m2active.client.android.M2ActiveClient;
import com.jallador.m2active.client.contacts.Contact;
import com.jallador.m2active.client.controls.ScriptBridge;
import com.jallador.m2active.client.controls.map.Coordinate;
import com.jallador.m2active.client.media.File2;
import com.jallador.m2active.client.media.Media;
import com.jallador.m2active.client.platform.Platform;
import com.jallador.m2active.client.platform.Platform2;
import com.jallador.m2active.client.push.PushService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.Vector;

/**
 * Platform2 for Android: device facts, pickers (answered in M2ActiveClient.onActivityResult by
 * request code: 1 photo, 2 video, 3 contact, 4 phone number, 5 e-mail address), contacts,
 * viewers and native views.
 */
public class AndroidPlatform implements Platform2 {

	/** Longest side of picked photos: 1 gives 640, 2 gives 1280, 3 gives 1600 pixels. */
	public static int imageSizeClass = 1;

	/** JPEG quality of picked photos, as a fraction. */
	public static double jpegQuality = 0.85;

	/** The Android 2.0 releases (API 5 and 6) need the menu shown at all times. */
	public static boolean needsAndroid2_0MenuWorkaround() {
		return Build.VERSION.SDK_INT == Build.VERSION_CODES.ECLAIR || Build.VERSION.SDK_INT == Build.VERSION_CODES.ECLAIR_0_1;
	}

	private static Context context() {
		return M2ActiveClient.activeClient;
	}

	public String getDeviceName() {
		return Build.MODEL;
	}

	public String getLocaleLanguageCode() {
		return Locale.getDefault().getLanguage();
	}

	public String getLocaleCountryCode() {
		return Locale.getDefault().getCountry();
	}

	public String getOsVersion() {
		return Build.VERSION.RELEASE;
	}

	/** A random id made on first use and kept in the preferences, so it stays for the install. */
	public String getUniqueDeviceId() {
		// The preferences file and key are fixed names. commit writes synchronously, so the id is
		// on disk when returned; clearing the app's data makes a new id on next use.
		SharedPreferences prefs = context().getSharedPreferences("m2active", Context.MODE_PRIVATE);
		String id = prefs.getString("deviceId", null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			prefs.edit().putString("deviceId", id).commit();
		}
		return id;
	}

	/** Settings.Secure.ANDROID_ID, or null if the device has none. */
	public String getSecondaryDeviceId() {
		return Settings.Secure.getString(context().getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public String getBundleVersion() {
		try {
			// Any lookup failure gives null instead of an exception.
			return context().getPackageManager().getPackageInfo(context().getPackageName(), 0).versionName;
		} catch (Exception e) {
			return null;
		}
	}

	/** Everything shipped or served is plain bytecode: there is no decoder. */
	public byte[] decrypt(byte[] data) {
		return data;
	}

	public String getDeviceLanguageCode() {
		return Locale.getDefault().getLanguage();
	}

	/** Finishing the activity leads to onDestroy, which shuts the client down. */
	public void exitApplication() {
		M2ActiveClient.activeClient.finish();
	}

	private static boolean start(Intent intent, int requestCode) {
		try {
			// The result comes back to the activity under this request code. false means no app
			// handles the intent, and then no result arrives.
			M2ActiveClient.activeClient.startActivityForResult(intent, requestCode);
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}

	/** Picks a photo from the gallery; sizeClass is 1, 2 or 3, kept as imageSizeClass. */
	public void pickPhoto(int resId, double sizeClass, a.a.a.a.b_2 target) {
		// Truncated to an int: 2.0 gives 2, later read as 1280 pixels.
		imageSizeClass = (int) sizeClass;
		start(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 1);
	}

	/** kind 0: a contact, 1: a phone number, 2: a contact whose e-mail address is picked. */
	public void pickContact(int kind, a.a.a.a.b_2 target) {
		// Kind 1 picks from phone rows and the other kinds from contacts. The request code is 3 +
		// kind, so kind 2 answers as 5.
		Uri uri = (kind == 1) ? ContactsContract.CommonDataKinds.Phone.CONTENT_URI : ContactsContract.Contacts.CONTENT_URI;
		start(new Intent(Intent.ACTION_PICK, uri), 3 + kind);
	}

	public void pickVideo(int resId, int duration, a.a.a.a.b_2 target) {
		// Request code 2 marks the result as a video.
		start(new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI), 2);
	}

	private static boolean view(Uri uri, String type) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, type);
		// Lets the receiving app read a content URI that this app serves.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		return AndroidDevice.start(intent);
	}

	public boolean invokeApplicationForFile(File2 file) {
		// Only files backed by a java.io.File can be shown; anything else gives false.
		if (file.getFile() == null || !(file.getFile().getFile() instanceof File)) {
			return false;
		}
		// The file reaches the viewer through PrivateFileProvider.uriFor rather than a file: URI,
		// and its own MIME type selects the viewer.
		return view(PrivateFileProvider.uriFor((File) file.getFile().getFile()), file.getMimeType());
	}

	/**
	 * A picked video holds its content URI where the MIME type would be; a file-backed media is
	 * shown from its file; an in-memory photo is written to the cache first.
	 */
	public boolean invokeApplicationForMedia(Media media) {
		if (media.getMimeType() != null) {
			// Checked first, because a picked video carries its URI here. With a null type, the
			// receiving app works out the type from the URI.
			return view(Uri.parse(media.getMimeType()), null);
		}
		if (media.getFile() != null && media.getFile().getFile() instanceof File) {
			return view(Uri.fromFile((File) media.getFile().getFile()), null);
		}
		if (media.getData() != null) {
			// getExternalCacheDir is null when external storage is unavailable, so the internal
			// cache is used then. The fixed name means each call overwrites the previous photo.
			File dir = context().getExternalCacheDir() != null ? context().getExternalCacheDir() : context().getCacheDir();
			File f = new File(dir, "media.jpg");
			try {
				FileOutputStream out = new FileOutputStream(f);
				out.write(media.getData());
				out.close();
			} catch (IOException e) {
				return false;
			}
			return view(Uri.fromFile(f), "image/jpeg");
		}
		return false;
	}

	/** 0 for Wi-Fi (or Ethernet), 1 for any other connection, -1 when not connected. */
	public int getActiveConnection() {
		ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo is null when no network is active.
		if (info == null || !info.isConnected()) {
			return -1;
		}
		int type = info.getType();
		// For example, Wi-Fi gives 0 and a mobile data connection gives 1.
		return (type == ConnectivityManager.TYPE_WIFI || type == ConnectivityManager.TYPE_ETHERNET) ? 0 : 1;
	}

	public String getPlatformName() {
		return "android";
	}

	/**
	 * "WebView" (no args) and "MapView" (args center, radius). Views are made on the UI thread
	 * (a WebView needs its Looper); the calling thread waits for it.
	 */
	public ScriptBridge getNativeView(final String className, final Object[] args) {
		// FutureTask is also a Runnable, so runOnUiThread can run it, and get() then blocks until
		// the view exists. When called on the UI thread itself, runOnUiThread runs the task at
		// once, so get does not wait forever.
		FutureTask task = new FutureTask(new Callable() {
			public Object call() {
				if ("WebView".equals(className)) {
					return new ViewWrapper(new ScriptableWebView(M2ActiveClient.activeClient));
				} else if ("MapView".equals(className)) {
					// args[0] must be a Coordinate and args[1] a Double. A wrong type fails inside
					// call and reaches the caller through get.
					return new MapWrapper(M2ActiveClient.activeClient, (Coordinate) args[0], (Double) args[1],
							Platform.getInstance().getGoogleMapsApiKey());
				}
				// Any other class name gives a null bridge.
				return null;
			}
		});
		M2ActiveClient.activeClient.runOnUiThread(task);
		try {
			return (ScriptBridge) task.get();
		} catch (Exception e) {
			// get wraps a failure of call in an ExecutionException, and only its text survives in
			// the RuntimeException.
			throw new RuntimeException(e.toString());
		}
	}

	/** The maps stand-in draws no tiles, so MapView needs no Maps API key. */
	public boolean supportsNativeView(String className) {
		return "WebView".equals(className) || "MapView".equals(className);
	}

	public boolean supportsNativeComponent(String className) {
		return "DatePicker".equals(className) || "PushService".equals(className);
	}

	private AndroidPicker picker;
	private PushService pushService;

	public Object getNativeObject(String name) {
		if ("DatePicker".equals(name)) {
			// Made once and kept, so every caller shares the same picker and its remembered
			// dialog.
			if (picker == null) {
				picker = new AndroidPicker();
			}
			return picker;
		} else if ("PushService".equals(name)) {
			if (pushService == null) {
				pushService = new PushService();
			}
			return pushService;
		}
		return null;
	}

	/** Back must exit the application. */
	public boolean requiresExitKey() {
		return true;
	}

	public Contact[] getContactList() {
		// Reads all contacts with no projection or filter. Each contact then costs three more
		// queries in getContactDetailsFromCursor, and a null cursor gives an empty array.
		Cursor cursor = context().getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
		Vector contacts = new Vector();
		if (cursor != null) {
			while (cursor.moveToNext()) {
				contacts.add(getContactDetailsFromCursor(cursor));
			}
			cursor.close();
		}
		Contact[] result = new Contact[contacts.size()];
		contacts.copyInto(result);
		return result;
	}

	private static String column(Cursor c, String name) {
		int index = c.getColumnIndex(name);
		// A column absent from the cursor gives null instead of an exception.
		return (index < 0) ? null : c.getString(index);
	}

	/** Puts value under its type label; a repeated label gets a number appended. */
	private static void put(Hashtable table, String label, String value) {
		if (value == null) return;
		if (label == null) label = "other";
		String key = label;
		// Two "Mobile" numbers become "Mobile" and "Mobile 2", and a third becomes "Mobile 3".
		for (int n = 2; table.containsKey(key); n++) {
			key = label + " " + n;
		}
		table.put(key, value);
	}

	/**
	 * Builds a Contact from the current row of a ContactsContract.Contacts cursor: names, and
	 * phone numbers and e-mail addresses keyed by their type label.
	 */
	public static Contact getContactDetailsFromCursor(Cursor cursor) {
		Context ctx = context();
		// The contact's _ID selects its rows in the three data queries below.
		String id = column(cursor, ContactsContract.Contacts._ID);
		Contact contact = new Contact();
		contact.displayName = column(cursor, ContactsContract.Contacts.DISPLAY_NAME);
		contact.phoneNumbers = new Hashtable();
		contact.emailAddresses = new Hashtable();
		String[] args = { id };

		// The StructuredName row carries the split names; only the first such row is read.
		Cursor c = ctx.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null,
				ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?",
				new String[] { id, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE }, null);
		if (c != null) {
			if (c.moveToFirst()) {
				contact.firstName = column(c, ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);
				contact.middleName = column(c, ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME);
				contact.lastName = column(c, ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME);
			}
			c.close();
		}

		c = ctx.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
				ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?", args, null);
		if (c != null) {
			while (c.moveToNext()) {
				// getTypeLabel turns the type code into a localised label such as "Home". When the
				// type is TYPE_CUSTOM, it uses the custom LABEL text.
				int type = c.getInt(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
				put(contact.phoneNumbers,
						ContactsContract.CommonDataKinds.Phone.getTypeLabel(ctx.getResources(), type,
								column(c, ContactsContract.CommonDataKinds.Phone.LABEL)).toString(),
						column(c, ContactsContract.CommonDataKinds.Phone.NUMBER));
			}
			c.close();
		}

		c = ctx.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
				ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=?", args, null);
		if (c != null) {
			while (c.moveToNext()) {
				// Uses the same labelling as phone numbers, so e-mail keys follow the same
				// numbering.
				int type = c.getInt(c.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
				put(contact.emailAddresses,
						ContactsContract.CommonDataKinds.Email.getTypeLabel(ctx.getResources(), type,
								column(c, ContactsContract.CommonDataKinds.Email.LABEL)).toString(),
						column(c, ContactsContract.CommonDataKinds.Email.ADDRESS));
			}
			c.close();
		}
		return contact;
	}

	/** The number of the phone data row with the given id, null if none. */
	public static String getPhoneNumber(String dataId) {
		// Selects by the phone row's own _ID, not by CONTACT_ID.
		Cursor c = context().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER },
				ContactsContract.CommonDataKinds.Phone._ID + "=?", new String[] { dataId }, null);
		String number = null;
		if (c != null) {
			if (c.moveToFirst()) {
				// Index 0 is NUMBER, the only projected column.
				number = c.getString(0);
			}
			c.close();
		}
		return number;
	}
}
