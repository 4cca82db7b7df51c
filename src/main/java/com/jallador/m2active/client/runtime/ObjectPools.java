package com.jallador.m2active.client.runtime;

import com.jallador.m2active.client.ObjectList;
import com.jallador.m2active.client.pool.PooledFlags;

// Reusable instances of the pooled item types, one pool per type.
public class ObjectPools {
	private final static ObjectList pointPool = new ObjectList();
	private final static ObjectList doublePairPool = new ObjectList();
	private final static ObjectList flagsPool = new ObjectList();
	private final static ObjectList charFlagPool = new ObjectList();

	/**
	 * Takes the oldest released item first. An empty pool yields a new instance, so this never
	 * returns null.
	 */
	public final static com.jallador.m2active.client.pool.PoolPoint acquirePoint() {
		synchronized (pointPool) {
			if (pointPool.size() == 0) {
				return new com.jallador.m2active.client.pool.PoolPoint();
			}
			else {
				com.jallador.m2active.client.pool.PoolPoint item = (com.jallador.m2active.client.pool.PoolPoint) pointPool.elementAt(0);
				pointPool.removeAt(0);
				return item;
			}
		}

	}

	/**
	 * Same rule as acquirePoint: oldest released item first, or a new one when the pool is empty.
	 */
	public final static com.jallador.m2active.client.pool.PooledDoublePair acquireDoublePair() {
		synchronized (doublePairPool) {
			if (doublePairPool.size() == 0) {
				return new com.jallador.m2active.client.pool.PooledDoublePair();
			}
			else {
				com.jallador.m2active.client.pool.PooledDoublePair item = (com.jallador.m2active.client.pool.PooledDoublePair) doublePairPool.elementAt(0);
				doublePairPool.removeAt(0);
				return item;
			}
		}

	}
	/**
	 * Same rule as acquirePoint: oldest released item first, or a new one when the pool is empty.
	 */
	public final static PooledFlags acquireFlags() {
		synchronized (flagsPool) {
			if (flagsPool.size() == 0) {
				return new com.jallador.m2active.client.pool.PooledFlags();
			}
			else {
				com.jallador.m2active.client.pool.PooledFlags item = (com.jallador.m2active.client.pool.PooledFlags) flagsPool.elementAt(0);
				flagsPool.removeAt(0);
				return item;
			}
		}

	}
	/**
	 * Same rule as acquirePoint: oldest released item first, or a new one when the pool is empty.
	 */
	public final static com.jallador.m2active.client.pool.PooledCharFlag acquireChar() {
		synchronized (charFlagPool) {
			if (charFlagPool.size() == 0) {
				return new com.jallador.m2active.client.pool.PooledCharFlag();
			}
			else {
				com.jallador.m2active.client.pool.PooledCharFlag item = (com.jallador.m2active.client.pool.PooledCharFlag) charFlagPool.elementAt(0);
				charFlagPool.removeAt(0);
				return item;
			}
		}

	}

	/**
	 * The item goes to the first pool whose type it matches, checked in the order shown. Items of
	 * any other type are dropped. Nothing here resets the item's state, so it comes back out as it
	 * went in.
	 */
	public final static void release(com.jallador.m2active.client.pool.PoolItem item) {
		if (item instanceof com.jallador.m2active.client.pool.PoolPoint)
			pointPool.appendElement(item);
		else if (item instanceof com.jallador.m2active.client.pool.PooledDoublePair) 
			doublePairPool.appendElement(item);
		else if (item instanceof com.jallador.m2active.client.pool.PooledFlags) 
			flagsPool.appendElement(item);
		else if (item instanceof com.jallador.m2active.client.pool.PooledCharFlag) 
			charFlagPool.appendElement(item);
	}
}
