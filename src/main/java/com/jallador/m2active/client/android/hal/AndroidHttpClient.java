/*
 * Runs each HTTP operation on a new thread and keeps operation-to-worker entries so a running
 * operation can be cancelled. The thread drops its entry when the worker ends, however it ends.
 */
package com.jallador.m2active.client.android.hal;

import com.jallador.m2active.client.http.HttpOperation;
import com.jallador.m2active.client.platform.HttpClient;

import java.util.Date;
import java.util.Hashtable;

import org.apache.http.client.utils.DateUtils;
import org.json.JSONException;

/**
 * The "httpClient" service: each operation runs its own HttpWorker on its own thread.
 */
public class AndroidHttpClient implements HttpClient {

	private final Hashtable workers = new Hashtable();

	public void addOperation(final HttpOperation op) {
		final HttpWorker worker = new HttpWorker(op);
		// Stored before the thread starts, so a cancel right after addOperation still finds the
		// worker.
		workers.put(op, worker);
		new Thread(new Runnable() {
			public void run() {
				try {
					worker.run();
				} finally {
					workers.remove(op);
				}
			}
		}, "HttpWorker").start();
	}

	/**
	 * Marks the worker cancelled and completes the operation with status CANCELLED.
	 */
	public void cancelOperation(HttpOperation op) {
		HttpWorker worker = (HttpWorker) workers.remove(op);
		// null once the worker has finished or was already cancelled, so this path completes an
		// operation only once.
		if (worker != null) {
			worker.cancel();
			op.setStatus(HttpOperation.CANCELLED);
			op.complete();
		}
	}

	public String luaTable2JSON(a.a.a.a.b_2 table) {
		try {
			return HttpWorker.tableToJson(table).toString();
		} catch (JSONException e) {
			// A table that cannot become JSON gives null rather than an exception.
			return null;
		}
	}

	/** Parses an HTTP date header (RFC 1123, RFC 1036 or asctime). */
	public static Date parseDate(String value) {
		return DateUtils.parseDate(value);
	}
}
