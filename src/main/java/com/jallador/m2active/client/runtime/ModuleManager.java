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

/**
 * Tracks module state: loadedModules for finished loads, loadingModules maps a pending name to its
 * cache flag, and missingModules holds names requested by refresh.
 */
public class ModuleManager extends BaseOperation {
	
	private volatile static ModuleManager instance = null;
	
	private static f moduleLoadedHandler = null;
	
	private final static ObjectList loadedModules = new ObjectList();
	
	private final static Hashtable loadingModules = new Hashtable();
	private final static ObjectList missingModules = new ObjectList();
	
	private final static Hashtable moduleLoadedHandlers = new Hashtable();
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
	
	public static void clearLoaded() {
		loadedModules.clearAll();
	}
	
	/**
	 * Local loads skip both checks, because they come from storage or resources rather than a
	 * server reply.
	 */
	public static void finishLoading(String loadedName, f proto, boolean local) {
		
		//  already loaded as final ...
		
		if(!local && loadedModules.contains(loadedName)) throw new IllegalStateException("Module already loaded!");
		
		//  a module arrived that was never requested
		
		if(!local && !loadingModules.containsKey(loadedName)) throw new IllegalStateException("Module loaded that was not loading ?");
		
		loadedModules.appendElement(loadedName);
		
		// For non-local loads the check above guarantees an entry exists, so cache is non-null
		// wherever it is read.
		Boolean cache = (Boolean) loadingModules.remove(loadedName);
		
		// Local loads neither notify here nor get stored again.
		if(!local) {
			notifyModuleLoaded(loadedName);
			
			/*  cache it for later if requested & truly loaded from server
			 */
		
			if(cache.booleanValue()) {
				Storage db = Platform.getInstance().getPersistenceManager();
				try {
					db.store("modules/" + loadedName, proto);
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
	 * Handles refreshed content: it stores it and clears the loading and missing states, but does
	 * not add the name to loadedModules.
	 */
	public static void storeModule(String loadedName, f proto) {
		Storage db = Platform.getInstance().getPersistenceManager();
		try {
			db.store("modules/" + loadedName, proto);
		} 
		catch (StreamException e) {
			e.printStackTrace();
		} 
		catch (ProtocolException e) {
			e.printStackTrace();
		}
		
		loadingModules.remove(loadedName);
		missingModules.removeElement(loadedName);
		
		notifyModuleLoaded(loadedName);
	}
	
	/**
	 * Each list is drained, and every entry is removed before it is called, so each callback fires
	 * once per notification.
	 */
	private static void notifyModuleLoaded(String loadedName) {
		ObjectList events = (ObjectList) moduleLoadedHandlers.get(loadedName);
		if(null != events) {
			while(events.size() > 0) {
				Object target = events.elementAt(0);
				events.removeAt(0);
				if(target instanceof ModuleLoader) {
					ModuleLoader mloader = (ModuleLoader) target;
					mloader.loadModule(loadedName);
				}
			}
		}
		ObjectList listeners = (ObjectList) moduleListeners.get(loadedName);
		if(null != listeners) {
			while(listeners.size() > 0) {
				Object obj = listeners.elementAt(0);
				listeners.removeAt(0);
				if(obj instanceof b_2) {
					b_2 listener = (b_2) obj;
					runMethodOnObject(listener, "moduleLoaded", loadedName);
				}
			}
		}
		
		/*
		 *  notify we have a module loaded
		 */
		
		instance.runFunctionIfExists(moduleLoadedHandler, loadedName);		
	}
	
	public static boolean requestModule(String from, String loadedName, Boolean cache) {
		return loadModule(from, loadedName, cache, false);
	}
	
	/**
	 * Returns true only when the module is already loaded or still loading. It returns false when
	 * a new load was started, either locally or over the network.
	 */
	public static boolean loadModule(String from, String loadedName, Boolean cache, boolean refresh) {
		
		/*  do we already have this module? (and not wanting to refresh (=updateModule) ?
		 */
		
		boolean rc = false;
		
		// Refresh bypasses the loaded and loading checks, so an update is always requested.
		if(refresh || (!loadedModules.contains(loadedName) && !loadingModules.containsKey(loadedName))) {
			
			byte[] localBytes = null;
			
			/*  updateModule wants fresh content, so skip the local copies
			 */
			
			if(!refresh) {
				
				Storage db = Platform.getInstance().getPersistenceManager();
				try {
					localBytes = db.retrieveBytecode("modules/" + loadedName);
				} 
				catch (StreamException e) {
				} 
				catch (ClientException e) {
				}
				if(null == localBytes) {
					localBytes = ColorUtil.readResource(loadedName+".lbc");
				}
			}
			
			if(null != localBytes) {
				try {
					
					// Local copies are marked with cache FALSE, so they are never written back to
					// storage.
					loadingModules.put(loadedName, Boolean.FALSE);
					
					/*
					 * if it doesn't start with ESC+Lua, it's probably encrypted for this device).
					 */
					
					if(((byte)27) != localBytes[0] || ((byte)'L') != localBytes[1] || ((byte)'u') != localBytes[2] || ((byte)'a') != localBytes[3]) {
						System.out.println("Attempting decrypt of "+loadedName);
						localBytes = Platform.getInstance().getPlatform().decrypt(localBytes);
						System.out.println("Decryped "+loadedName+", size: "+localBytes.length);					
					}
					ByteArrayInputStream bais = new ByteArrayInputStream(localBytes);
					f proto = e.a(bais, BaseOperation.vm.c()); 
					bais.close();
					ScriptEvent remote = new ScriptEvent(loadedName, proto, false);
					TaskScheduler.getInstance().postEvent(remote);
				}
				catch (IOException ioe) {
					// Not loading any more, so a later request tries again.
					ioe.printStackTrace();
					loadingModules.remove(loadedName);
				}
				rc = false;
			}
			else {
				// Refresh requests are tracked as missing rather than loading, and storeModule
				// clears them once the content arrives.
				if(refresh) missingModules.appendElement(loadedName);
				else loadingModules.put(loadedName, cache);
				NetworkTransport.getInstance().sendTaggedMessage(from, loadedName);
				rc = false;
			}
		}
		else {
			/*
			 *  already loaded or still loading: notify only if it is loaded
			 */
			if(loadedModules.contains(loadedName)) {
				// Notifying again here fires listeners added just before this call, as
				// LoadModuleFunction does.
				notifyModuleLoaded(loadedName);
			}
			rc = true;
		}
		return rc;
	}
	
	public static boolean isMissing(String loadedName) {
		return missingModules.contains(loadedName);
	}
	
	public static boolean isLoaded(String loadedName) {
		return loadedModules.contains(loadedName);
	}
	
	private static void addModuleListener(String loadedName, b_2 callback) {
		ObjectList events = (ObjectList) moduleListeners.get(loadedName);
		if(null == events) {
			events = new ObjectList();
			moduleListeners.put(loadedName, events);
		}
		events.appendElement(callback);
	}
	
	/**
	 * Only moduleLoaded set to an f value is accepted; every other property assignment returns
	 * false.
	 */
	protected boolean localSet(String name, boolean value) {
		return false;
	}

	protected boolean localSet(String name, double value) {
		return false;
	}

	protected boolean localSet(String name, String value) {
		return false;
	}

	protected boolean localSet(String name, f value) {
		boolean rc = false;
		if("moduleLoaded" == name) {
			moduleLoadedHandler = value;
			rc = true;
		}
		return rc;
	}

	protected boolean localSet(String name, Object value) {
		return false;
	}

	private static class ModuleLoadedFunction implements i {

		public int a(h ev, int nargs) {
			if(1 != nargs) {
				throw new RuntimeException("Incorrect number of arguments, expecting one ore more strings");
			}
			String loadedName = (String) ev.a(0);
			if(isLoaded(loadedName)) {
				ev.a(Boolean.TRUE);
			}
			else {
				ev.a(Boolean.FALSE);
			}
			return 1;
		}
	}
	
	private static class HasCachedModuleFunction implements i {

		public int a(h ev, int nargs) {
			if(1 != nargs) {
				throw new RuntimeException("Incorrect number of arguments, expecting one ore more strings");
			}
			        	
			Storage db = Platform.getInstance().getPersistenceManager();
			        	
			String loadedName = (String) ev.a(0);
			boolean exists = false;
			try {
				exists = db.fileExists("modules/"+loadedName);
			}
			catch (StreamException e) {
				// Storage failures reach the script as a RuntimeException named
				// PersistenceUnavailable.
				throw new RuntimeException("PersistenceUnavailable");
			}
			        	
			ev.a(exists ? Boolean.TRUE : Boolean.FALSE);
			return 1;
		}
	}

	private static class UpdateModuleFunction implements i {

		public int a(h ev, int nargs) {
			if((2 != nargs) && (3 != nargs)) {
				throw new RuntimeException("Incorrect number of arguments, expecting string destination, string modulename, optional callback");
			}
			String from = (String) ev.a(0);
			String loadedName = (String) ev.a(1);
			if(3 == nargs) {
				addModuleListener(loadedName, (b_2) ev.a(2));
			}
			// Updates never set the cache flag; the refreshed content is stored through
			// storeModule instead.
			loadModule(from, loadedName, Boolean.FALSE, true);
			return 0;
		}
	}

	private static class LoadModuleFunction implements i {

		public int a(h ev, int nargs) {
			if((3 != nargs) && (4 != nargs)) {
				throw new RuntimeException("Incorrect number of arguments, expecting string destination, string modulename, boolean cache, and optional callback");
			}
			String from = (String) ev.a(0);
			String loadedName = (String) ev.a(1);
			Boolean cache = (Boolean) ev.a(2);		
			boolean loaded = false;							
			// The listener is registered before the request, so an already loaded module notifies
			// it immediately.
			if(!loaded && (4 == nargs)) {
				addModuleListener(loadedName, (b_2) ev.a(3));
			}
			// The script gets TRUE only if the module was already loaded or loading.
			if(requestModule(from, loadedName, cache)) {
				ev.a(Boolean.TRUE);
			}
			else {
				ev.a(Boolean.FALSE);
			}
			return 1;
		}
	}
}
