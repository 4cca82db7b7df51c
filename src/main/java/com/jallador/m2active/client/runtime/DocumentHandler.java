/*
 * Gives scripts a static DocumentHandler with one method, openDocument, which hands a Media or
 * File2 to the platform to open in another application. The outcome is reported asynchronously:
 * the listener set through the listener property gets openDocumentSuccess or openDocumentFailed on
 * the main thread, with the same object as argument. Any other argument type is ignored and
 * produces no callback.
 */
package com.jallador.m2active.client.runtime;

import com.jallador.m2active.client.platform.Platform;
import com.jallador.m2active.client.media.File2;
import com.jallador.m2active.client.media.Media;
import a.a.a.a.b_2;
import a.a.a.a.h;
import a.a.a.a.i;

public class DocumentHandler extends BaseOperation {

	/**
	 * Created by init and used by OpenDocumentFunction, so init must run before any openDocument
	 * call.
	 */
	private static DocumentHandler instance = null;
	private b_2 listener = null;

	protected DocumentHandler() {
		super("DocumentHandler");
	}
	
	public final static void init() {
		registerClass("DocumentHandler", DocumentHandler.class);
		registerLocalProperty("listener");
		registerMethod("openDocument", new OpenDocumentFunction());
		instance = new DocumentHandler();
		commitStaticClass(instance);	
	}
	
	protected boolean localSet(String name, Object value) {
		boolean rc = false;
		// Compares by reference, so name must be the identical String instance as the literal, not
		// merely equal text; any other name goes to the superclass.
		if ("listener" == name) {
			this.listener = (b_2) value;
			rc = true;
		}
		else rc = super.localSet(name, value);
		return rc;
	}
	
	public void openMedia(Media media) {
		if(Platform.getInstance().getPlatform().invokeApplicationForMedia(media)) {
			runMethodOnMainThread(listener, "openDocumentSuccess", media);
		}
		else {
			runMethodOnMainThread(listener, "openDocumentFailed", media);
		}
	}
	
	public void openFile(File2 file) {
		if(Platform.getInstance().getPlatform().invokeApplicationForFile(file)) {
			runMethodOnMainThread(listener, "openDocumentSuccess", file);
		}
		else {
			runMethodOnMainThread(listener, "openDocumentFailed", file);
		}
	}
	
	private static class OpenDocumentFunction implements i {

		public int a(h args, int nargs) {
			// Exactly one argument is accepted.
			if(1 != nargs) {
				throw new RuntimeException("Incorrect number of arguments, expecting File or Media object]");
			}
			
			Object param = args.a(0);
			if(param instanceof Media) {
				Media media = (Media) param;
				instance.openMedia(media);
			}
			else if(param instanceof File2) {
				File2 file = (File2) param;
				instance.openFile(file);
			}
			// Returns no results to the script; the result arrives only through the listener
			// callbacks.
			return 0;
		}
	}
}
