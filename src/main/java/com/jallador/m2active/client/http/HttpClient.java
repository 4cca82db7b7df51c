/*
 * Serves as the script-facing HTTP client object: a single instance is created by register(), and
 * the constructor fills the static servers table from Config.httpServers, which the operation
 * constructors use to turn relative urls into full urls. When an HttpOperation needs credentials,
 * authenticate records it as activeOperation, hands realm and host to the script's
 * authenticationHandler, and blocks on lock. The wait ends when the script calls setCredentials or
 * cancelAuthentication, which store or clear the credentials, clear waiting and notify. register
 * must run before getInstance or any of the script functions, since they all use instance.
 */
package com.jallador.m2active.client.http;

import a.a.a.a.b_2;
import a.a.a.a.c;
import a.a.a.a.f;
import a.a.a.a.h;
import a.a.a.a.i;

import com.jallador.m2active.client.platform.Platform;
import com.jallador.m2active.client.runtime.BaseOperation;
import com.jallador.m2active.client.util.ColorUtil;

import java.util.Hashtable;

/**
 * HttpClient holds the configured HTTP servers and forwards authentication requests
 * of HTTP operations to the script's authentication handler.
 */

public class HttpClient extends BaseOperation implements Authenticator {
	
	/**
	 * Assigned only in register(); SetCredentialsFunction and CancelAuthenticationFunction
	 * dereference it.
	 */
	private static HttpClient instance;
	/**
	 * The operation blocked in authenticate, or null when none is waiting; cancelAuthentication
	 * forwards the cancel to it.
	 */
	private static HttpOperation activeOperation;
	/**
	 * Server name to base url; constructors prepend the value to a relative url, e.g. "api" mapped
	 * to "base/" turns "items" into "base/items".
	 */
	protected static Hashtable servers = new Hashtable();
	
	private f authenticationHandler;
	
	/**
	 * Cleared under lock only by storeCredentials and cancelAuthentication.
	 */
	private volatile boolean waiting = false;
	private Object lock = new Object();
	/**
	 * Credentials persist after a call and are returned only when both are non-null.
	 */
	private String username = null;
	private String password = null;

	protected HttpClient() {
		super("HttpClient");
		loadServers();
	}
	
	
	public static void register() {
		registerClass("HttpClient", HttpClient.class);
		registerLocalProperty("authenticationHandler");
		registerMethod("setCredentials", new SetCredentialsFunction());
		registerMethod("cancelAuthentication", new CancelAuthenticationFunction());
		registerMethod("urlencode", new UrlEncodeFunction());
		registerMethod("getJSON", new GetJsonFunction());
		
		instance = new HttpClient();
		commitStaticClass(instance);
	}
	
	public static HttpClient getInstance() {
		return instance;
	}
	
	/**
	 * Called by HttpOperations that need credentials.
	 * Runs the authentication handler set by the script on the main thread and does not return
	 * until the script has called setCredentials or cancelAuthentication.
	 * 
	 * @return username and password, or null if no handler is set or no credentials were given
	 */
	public synchronized String[] authenticate(String realm, String host, HttpOperation op) {
		// With no handler the method returns null at once without waiting; being synchronized,
		// only one operation waits for credentials at a time.
		if (authenticationHandler != null) {
			synchronized(lock) {
				// Set before the handler runs so that a cancel issued during the wait can reach
				// this operation.
				activeOperation = op;
				waiting = true;
				runFunctionOnMainThread(authenticationHandler, new String[]{ realm, host });
				// Looping on waiting keeps the thread blocked after an interrupt or a wakeup that
				// came before waiting was cleared.
				while(waiting) {
					try {
						lock.wait();
					} catch (InterruptedException e) {
						// ignored - we loop around to make sure waiting == false
					}
				}
				activeOperation = null;
			}

			// After a cancel, or a setCredentials call with a null value, this yields null.
			if (username != null && password != null) {
				return new String[] { username, password };
			}
		}

		return null;
	}

	
	/**
	 * Authenticator form, reordering the arguments for the method above.
	 */
	public String[] authenticate(HttpOperation caller, String realm, String host) {
		return authenticate(realm, host, caller);
	}

	/**
	 * Both values are written before waiting is cleared, all under lock, so the woken thread sees
	 * the pair.
	 */
	private void storeCredentials(String username, String password) {
		synchronized (lock) {
			this.password = password;
			this.username = username;
			waiting = false;
			lock.notify();
		}
	}

	
	private void cancelAuthentication() {
		synchronized (lock) {
			// With no waiting operation, the cancel only clears the stored credentials.
			if (activeOperation != null) {
				activeOperation.cancelAuthentication();
			}
			username = null;
			password = null;
			waiting = false;
			lock.notify();
		}
	}



	@Override
	protected boolean localSet(String var, f val) {
		if ("authenticationHandler" == var)
			authenticationHandler = val;
		return super.localSet(var, val);
	}

	// Reads the name -> base url pairs from Config.httpServers
	private void loadServers() {
		// If any lookup yields null or httpServers is not a table, servers stays unchanged.
		c state = BaseOperation.vm;
	
		b_2 root = state.c();
		if (root == null)
			return;
		b_2 config = (b_2)state.a((Object)root, (Object)"Config");
		if (config == null)
			return;
		Object httpServers = config.rawget("httpServers");		
		if (httpServers instanceof b_2) {
			b_2 serverTable = (b_2)httpServers;
			Object[] keys = serverTable.getKeys();
			for (int i=0; i<keys.length; i++) {
				Object key = keys[i];
				Object value = serverTable.rawget(key);
				// Entries whose key or value is not a String are skipped.
				if (key instanceof String && value instanceof String) {
					servers.put(key, value);
				}
			}
		}
	}

	
	private static class UrlEncodeFunction implements i {
		@Override
		public int a(h thread, int argc) {
			// Pushes the one encoded string and returns 1; the functions that push nothing return
			// 0.
			if (1 != argc) {
				throw new IllegalArgumentException("Expected 1 string");
			}
			String inputString = (String)thread.a(0);
			String returnValue = ColorUtil.urlEncode(inputString);
			thread.a(returnValue);
			return 1;
		}
	}
	

	private static class GetJsonFunction implements i {
		@Override
		public int a(h thread, int argc) {
			if (1 != argc) {
				throw new IllegalArgumentException("Expected lua table");
			}
			b_2 inputTable = (b_2)thread.a(0);
			String returnValue = Platform.getInstance().getHttpClient().luaTable2JSON(inputTable);
			thread.a(returnValue);
			return 1;
		}
	}
	

	private static class SetCredentialsFunction implements i {
		@Override
		public int a(h thread, int argc) {
			if (2 != argc) {
				throw new IllegalArgumentException("Expected 2 arguments: username, password");
			}
			String username = (String)thread.a(0);
			String password = (String)thread.a(1);
			// Wakes the thread blocked in authenticate.
			instance.storeCredentials(username, password);
			return 0;
		}
	}
	
	private static class CancelAuthenticationFunction implements i {
		@Override
		public int a(h thread, int argc) {
			if (argc != 0) {
				throw new IllegalArgumentException("Expected no arguments");
			}
			instance.cancelAuthentication();
			return 0;
		}
	}	
}
