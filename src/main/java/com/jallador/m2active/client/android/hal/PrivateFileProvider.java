/*
 * Serves files from the app's private files folder through content URIs. uriFor turns a file
 * inside that folder into a URI whose path is relative to the folder. openFile resolves such a
 * path back against the folder and opens it read-only, after checking that the canonical path
 * stays inside. The other provider operations do nothing and return null or 0.
 */
package com.jallador.m2active.client.android.hal;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.jallador.m2active.client.android.M2ActiveClient;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Lets the viewer that invokeApplicationForFile starts read a file kept private in the app's files
 * folder (such as a download): the viewer gets a content URI and a read grant, not the file's path.
 */
public class PrivateFileProvider extends ContentProvider {

	static final String AUTHORITY = "com.jallador.m2active.client.files";

	/** A content URI for a file in the files folder; a file elsewhere keeps its file URI. */
	static Uri uriFor(File file) {
		// The trailing separator stops a sibling folder whose name merely starts with the same
		// text from counting as inside.
		String folder = M2ActiveClient.activeClient.getFilesDir().getAbsolutePath() + File.separator;
		if (!file.getAbsolutePath().startsWith(folder)) {
			return Uri.fromFile(file);
		}
		// Only the part after the folder becomes the URI path: files/downloads/a.pdf becomes path
		// downloads/a.pdf under AUTHORITY.
		return new Uri.Builder().scheme("content").authority(AUTHORITY)
				.path(file.getAbsolutePath().substring(folder.length())).build();
	}

	/** Opens the file read-only; a path that leads out of the files folder is not found. */
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		File folder = getContext().getFilesDir();
		// Any ".." segments in the URI path survive this join; only getCanonicalPath below
		// resolves them.
		File file = new File(folder, uri.getPath());
		try {
			// Canonical paths resolve ".." and symbolic links, so a path that climbs out of the
			// folder is refused. The separator suffix also refuses the folder itself.
			if (!file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)) {
				throw new FileNotFoundException(uri.toString());
			}
		} catch (IOException e) {
			throw new FileNotFoundException(uri.toString());
		}
		// The mode argument is not consulted; the descriptor is always read-only.
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	public boolean onCreate() {
		// There is nothing to set up, and returning true reports that the provider loaded.
		return true;
	}

	/** The intent that starts the viewer gives the type. */
	public String getType(Uri uri) {
		return null;
	}

	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
