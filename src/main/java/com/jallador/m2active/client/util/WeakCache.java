package com.jallador.m2active.client.util;

import java.lang.ref.WeakReference;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A cache that references items with weak references.
 */
public class WeakCache {
	
	 /** Map of items - Items are stored as WeakReference objects. */
    private Hashtable map = new Hashtable();
	
	/**
	 * @param key The key for the cached item.
	 * @return the cached item, or null if it is absent or has been collected.
	 */
	public Object get(Object key) {
		// Null means either an absent key or a collected value.
		Object val = null;
		WeakReference reference = (WeakReference)map.get(key);
		if (reference != null) {
			val = reference.get();
			if (val == null) {
				// Drops the stale entry so collected values don't leave keys behind.
				map.remove(key);
			}
		}
		return val;
	}
	
	/**
	 * @param key Removes the object associated with the key.
	 */
	public void remove(Object key) {
		map.remove(key);
	}
	
	/**
	 * Caches the value under the key, held by a weak reference.
	 */
	public void put(Object key, Object val) {
		// Only the value is weakly held. The key stays until get finds it collected or remove is
		// called.
		map.put(key, new WeakReference(val));
	}
	
	/**
	 * Creates an enumeration with the cache keys.
	 */
	public Enumeration keys() {
		// The keys may include entries whose values were collected.
		return map.keys();
	}
}
