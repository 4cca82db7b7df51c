/*
 * Tracks script modules as loaded, loading or missing, and obtains them from persistent storage, a
 * bundled resource or the network. loadModule first tries stored bytes under "modules/<name>",
 * then the resource "<name>.lbc", decrypting bytes that lack the expected header, parsing them and
 * posting a ScriptEvent to TaskScheduler. Without local bytes it sends a tagged request through
 * NetworkTransport instead. finishLoading or storeModule later completes a module, and
 * notifyModuleLoaded then drains one-shot ModuleLoader entries and script listeners and runs the
 * moduleLoaded handler. All bookkeeping lives in static collections shared by every call.
 */
package com.jallador.m2active.client.runtime;

import com.jallador.m2active.client.ObjectList;
import com.jallador.m2active.client.platform.Platform;
import com.jallador.m2active.client.platform.Storage;
import com.jallador.m2active.client.errors.ClientException;
import com.jallador.m2active.client.errors.ProtocolException;
import com.jallador.m2active.client.errors.StreamException;
import com.jallador.m2active.client.network.NetworkTransport;
import com.jallador.m2active.client.util.ColorUtil;
import a.a.a.a.b_2;
import a.a.a.a.e;
import a.a.a.a.f;
import a.a.a.a.h;
import a.a.a.a.i;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Hashtable;

public class ModuleManager extends BaseOperation {
	
	/**
	 * Assigned by init; notifyModuleLoaded calls through it, so init must run before any module is
	 * completed.
	 */
	private volatile static ModuleManager instance = null;
	
	/**
	 * Set through the moduleLoaded property and run with the module name on every notification.
	 */
	private static f moduleLoadedHandler = null;
	
	private final static ObjectList loadedModules = new ObjectList();
	
	/**
	 * Maps module name to its Boolean cache flag; a present key means a load is in flight and
	 * blocks a second request for the same name.
	 */
	private final static Hashtable loadingModules = new Hashtable();
	/**
	 * Filled only by refresh requests that go to the network, and cleared per name by storeModule.
	 */
	private final static ObjectList missingModules = new ObjectList();
	
	/**
	 * Name to list of pending entries; notifyModuleLoaded drains it and acts only on ModuleLoader
	 * entries.
	 */
	private final static Hashtable moduleLoadedHandlers = new Hashtable();
	/**
	 * Name to list of script callbacks added by addModuleListener; each list is emptied when the
	 * module is notified.
	 */
	private final static Hashtable moduleListeners = new Hashtable();
	
	public static void init() {
		registerClass("ModuleManager", ModuleManager.class);
		registerMethod("loadModule", new LoadModuleFunction());
		registerMethod("updateModule", new UpdateModuleFunction());
		registerMethod("hasCachedModule", new HasCachedModuleFunction());
		registerMethod("moduleLoaded", new ModuleLoadedFunction());
		registerLocalProperty("moduleLoaded");
		instance = new ModuleManager();
		commitStaticClass(instance);	
	}
	
	protected ModuleManager() {
		super("ModuleManager");
	}
	
	/**
	 * Only the loaded list is cleared; loading and missing entries stay, and later requests for
	 * cleared names load again.
	 */
	public static void clearLoaded() {
		loadedModules.clearAll();
	}
	
	/**
	 * When local is false the module must be loading and not yet loaded, otherwise it throws; when
	 * local is true both checks, the notification and caching are skipped.
	 */
	public static void finishLoading(String moduleName, f proto, boolean local) {
		
		//  already loaded as final ...
		
		if(!local && loadedModules.contains(moduleName)) throw new IllegalStateException("Module already loaded!");
		
		//  a module arrived that was never requested
		
		if(!local && !loadingModules.containsKey(moduleName)) throw new IllegalStateException("Module loaded that was not loading ?");
		
		loadedModules.appendElement(moduleName);
		
		// For a non-local module the check above guarantees the key exists, so cache is the flag
		// loadModule stored.
		Boolean cache = (Boolean) loadingModules.remove(moduleName);
		
		if(!local) {
			notifyModuleLoaded(moduleName);
			
			/*  cache it for later if requested & truly loaded from server
			 */
		
			if(cache.booleanValue()) {
				// Stored under the same key loadModule reads first; storage failures are only
				// printed, so the module still counts as loaded.
				Storage db = Platform.getInstance().getPersistenceManager();
				try {
					db.store("modules/" + moduleName, proto);
				} 
				catch (StreamException e) {
					e.printStackTrace();
				} 
				catch (ProtocolException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Writes the module to storage without adding it to the loaded list, clears its loading and
	 * missing entries, then notifies waiters.
	 */
	public static void storeModule(String moduleName, f proto) {
		Storage db = Platform.getInstance().getPersistenceManager();
		try {
			db.store("modules/" + moduleName, proto);
		} 
		catch (StreamException e) {
			e.printStackTrace();
		} 
		catch (ProtocolException e) {
			e.printStackTrace();
		}
		
		loadingModules.remove(moduleName);
		missingModules.removeElement(moduleName);
		
		notifyModuleLoaded(moduleName);
	}
	
	/**
	 * Each list is drained from the front, so every callback fires once per notification; entries
	 * of other types are removed silently.
	 */
	private static void notifyModuleLoaded(String moduleName) {
		ObjectList events = (ObjectList) moduleLoadedHandlers.get(moduleName);
		if(null != events) {
			while(events.size() > 0) {
				Object target = events.elementAt(0);
				events.removeAt(0);
				if(target instanceof ModuleLoader) {
					ModuleLoader mloader = (ModuleLoader) target;
					mloader.loadModule(moduleName);
				}
			}
		}
		ObjectList listeners = (ObjectList) moduleListeners.get(moduleName);
		if(null != listeners) {
			while(listeners.size() > 0) {
				Object obj = listeners.elementAt(0);
				listeners.removeAt(0);
				if(obj instanceof b_2) {
					b_2 listener = (b_2) obj;
					runMethodOnObject(listener, "moduleLoaded", moduleName);
				}
			}
		}
		
		/*
		 *  notify we have a module loaded
		 */
		
		instance.runFunctionIfExists(moduleLoadedHandler, moduleName);		
	}
	
	/**
	 * Returns true only when the module is already loaded or loading; a newly started load returns
	 * false.
	 */
	public static boolean requestModule(String from, String moduleName, Boolean cache) {
		return loadModule(from, moduleName, cache, false);
	}
	
	public static boolean loadModule(String from, String moduleName, Boolean cache, boolean refresh) {
		
		/*  do we already have this module? (and not wanting to refresh (=updateModule) ?
		 */
		
		boolean rc = false;
		
		// Example: refresh false with the name already in loadingModules takes the else branch,
		// returns true and notifies nobody.
		if(refresh || (!loadedModules.contains(moduleName) && !loadingModules.containsKey(moduleName))) {
			
			byte[] localBytes = null;
			
			/*  updateModule wants fresh content, so skip the local copies
			 */
			
			if(!refresh) {
				
				Storage db = Platform.getInstance().getPersistenceManager();
				try {
					// Storage errors are swallowed so the bundled resource is tried next.
					localBytes = db.retrieveBytecode("modules/" + moduleName);
				} 
				catch (StreamException e) {
				} 
				catch (ClientException e) {
				}
				if(null == localBytes) {
					localBytes = ColorUtil.readResource(moduleName+".lbc");
				}
			}
			
			if(null != localBytes) {
				try {
					
					// Marked loading with cache FALSE, so finishLoading never writes a locally
					// found copy back to storage.
					loadingModules.put(moduleName, Boolean.FALSE);
					
					/*
					 * if it doesn't start with ESC+Lua, it's probably encrypted for this device).
					 */
					
					if(((byte)27) != localBytes[0] || ((byte)'L') != localBytes[1] || ((byte)'u') != localBytes[2] || ((byte)'a') != localBytes[3]) {
						System.out.println("Attempting decrypt of "+moduleName);
						localBytes = Platform.getInstance().getPlatform().decrypt(localBytes);
						System.out.println("Decryped "+moduleName+", size: "+localBytes.length);					
					}
					ByteArrayInputStream bais = new ByteArrayInputStream(localBytes);
					// Parsing happens here, but the module completes later when the posted
					// ScriptEvent is processed, which is why rc stays false.
					f proto = e.a(bais, BaseOperation.vm.c()); 
					bais.close();
					ScriptEvent event = new ScriptEvent(moduleName, proto, false);
					TaskScheduler.getInstance().postEvent(event);
				}
				catch (IOException ioe) {
					// Not loading any more, so a later request tries again.
					ioe.printStackTrace();
					// Removing the entry lets a later request try again.
					loadingModules.remove(moduleName);
				}
				rc = false;
			}
			else {
				// A refresh records the name as missing instead of loading; a normal request
				// stores the cache flag for finishLoading.
				if(refresh) missingModules.appendElement(moduleName);
				else loadingModules.put(moduleName, cache);
				// from is passed as the message tag and the module name as the payload.
				NetworkTransport.getInstance().sendTaggedMessage(from, moduleName);
				rc = false;
			}
		}
		else {
			/*
			 *  already loaded or still loading: notify only if it is loaded
			 */
			if(loadedModules.contains(moduleName)) {
				notifyModuleLoaded(moduleName);
			}
			rc = true;
		}
		return rc;
	}
	
	public static boolean isMissing(String moduleName) {
		return missingModules.contains(moduleName);
	}
	
	public static boolean isLoaded(String moduleName) {
		return loadedModules.contains(moduleName);
	}
	
	/**
	 * Lists are created on first use; the same callback can be added twice and then fires twice.
	 */
	private static void addModuleListener(String moduleName, b_2 callback) {
		ObjectList events = (ObjectList) moduleListeners.get(moduleName);
		if(null == events) {
			events = new ObjectList();
			moduleListeners.put(moduleName, events);
		}
		events.appendElement(callback);
	}
	
	protected boolean localSet(String name, boolean value) {
		return false;
	}

	protected boolean localSet(String name, double value) {
		return false;
	}

	protected boolean localSet(String name, String value) {
		return false;
	}

	/**
	 * Of all the property setters, only a value of type f named moduleLoaded is accepted; the
	 * others all return false.
	 */
	protected boolean localSet(String name, f value) {
		boolean rc = false;
		// Reference comparison, so the caller must pass the identical String instance.
		if("moduleLoaded" == name) {
			moduleLoadedHandler = value;
			rc = true;
		}
		return rc;
	}

	protected boolean localSet(String name, Object value) {
		return false;
	}

	/**
	 * Takes exactly one name and returns one Boolean saying whether it is in the loaded list.
	 */
	private static class ModuleLoadedFunction implements i {

		public int a(h ev, int nargs) {
			if(1 != nargs) {
				throw new RuntimeException("Incorrect number of arguments, expecting one ore more strings");
			}
			String moduleName = (String) ev.a(0);
			if(isLoaded(moduleName)) {
				ev.a(Boolean.TRUE);
			}
			else {
				ev.a(Boolean.FALSE);
			}
			return 1;
		}
	}
	
	/**
	 * Checks only storage under "modules/<name>", not bundled resources; a storage failure becomes
	 * RuntimeException "PersistenceUnavailable".
	 */
	private static class HasCachedModuleFunction implements i {

		public int a(h ev, int nargs) {
			if(1 != nargs) {
				throw new RuntimeException("Incorrect number of arguments, expecting one ore more strings");
			}
			        	
			Storage db = Platform.getInstance().getPersistenceManager();
			        	
			String moduleName = (String) ev.a(0);
			boolean exists = false;
			try {
				exists = db.fileExists("modules/"+moduleName);
			}
			catch (StreamException e) {
				throw new RuntimeException("PersistenceUnavailable");
			}
			        	
			ev.a(exists ? Boolean.TRUE : Boolean.FALSE);
			return 1;
		}
	}

	/**
	 * Takes a destination, a name and an optional callback; refresh true skips local copies and
	 * always sends a network request, and nothing is returned to the script.
	 */
	private static class UpdateModuleFunction implements i {

		public int a(h ev, int nargs) {
			if((2 != nargs) && (3 != nargs)) {
				throw new RuntimeException("Incorrect number of arguments, expecting string destination, string modulename, optional callback");
			}
			String from = (String) ev.a(0);
			String moduleName = (String) ev.a(1);
			if(3 == nargs) {
				addModuleListener(moduleName, (b_2) ev.a(2));
			}
			loadModule(from, moduleName, Boolean.FALSE, true);
			return 0;
		}
	}

	/**
	 * Takes a destination, a name, a cache flag and an optional callback; the callback is
	 * registered before the request so an already loaded module still notifies it.
	 */
	private static class LoadModuleFunction implements i {

		public int a(h ev, int nargs) {
			if((3 != nargs) && (4 != nargs)) {
				throw new RuntimeException("Incorrect number of arguments, expecting string destination, string modulename, boolean cache, and optional callback");
			}
			String from = (String) ev.a(0);
			String moduleName = (String) ev.a(1);
			Boolean cache = (Boolean) ev.a(2);		
			if(4 == nargs) {
				addModuleListener(moduleName, (b_2) ev.a(3));
			}
			if(requestModule(from, moduleName, cache)) {
				ev.a(Boolean.TRUE);
			}
			else {
				ev.a(Boolean.FALSE);
			}
			return 1;
		}
	}
}
