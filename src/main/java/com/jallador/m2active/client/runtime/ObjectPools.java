package com.jallador.m2active.client.runtime;

import com.jallador.m2active.client.ObjectList;
import com.jallador.m2active.client.pool.PooledFlags;

// Reusable instances of the pooled item types, one pool per type.
public class ObjectPools {
	private final static ObjectList firstPool = new ObjectList();
	private final static ObjectList secondPool = new ObjectList();
	private final static ObjectList thirdPool = new ObjectList();
	private final static ObjectList fourthPool = new ObjectList();
	private final static ObjectList fifthPool = new ObjectList();

	/**
	 * Takes the oldest released item first. An empty pool yields a new instance, so this never
	 * returns null.
	 */
	public final static com.jallador.m2active.client.pool.PoolPoint acquireFirst() {
		synchronized (firstPool) {
			if (firstPool.size() == 0) {
				return new com.jallador.m2active.client.pool.PoolPoint();
			}
			else {
				com.jallador.m2active.client.pool.PoolPoint item = (com.jallador.m2active.client.pool.PoolPoint) firstPool.elementAt(0);
				firstPool.removeAt(0);
				return item;
			}
		}

	}

	/**
	 * Same rule as acquireFirst: oldest released item first, or a new one when the pool is empty.
	 */
	public final static com.jallador.m2active.client.pool.PooledDoublePair acquireSecond() {
		synchronized (secondPool) {
			if (secondPool.size() == 0) {
				return new com.jallador.m2active.client.pool.PooledDoublePair();
			}
			else {
				com.jallador.m2active.client.pool.PooledDoublePair item = (com.jallador.m2active.client.pool.PooledDoublePair) secondPool.elementAt(0);
				secondPool.removeAt(0);
				return item;
			}
		}

	}
	/**
	 * Same rule as acquireFirst: oldest released item first, or a new one when the pool is empty.
	 */
	public final static PooledFlags acquireFlags() {
		synchronized (thirdPool) {
			if (thirdPool.size() == 0) {
				return new com.jallador.m2active.client.pool.PooledFlags();
			}
			else {
				com.jallador.m2active.client.pool.PooledFlags item = (com.jallador.m2active.client.pool.PooledFlags) thirdPool.elementAt(0);
				thirdPool.removeAt(0);
				return item;
			}
		}

	}
	/**
	 * Same rule as acquireFirst: oldest released item first, or a new one when the pool is empty.
	 */
	public final static com.jallador.m2active.client.pool.PooledCharFlag acquireChar() {
		synchronized (fourthPool) {
			if (fourthPool.size() == 0) {
				return new com.jallador.m2active.client.pool.PooledCharFlag();
			}
			else {
				com.jallador.m2active.client.pool.PooledCharFlag item = (com.jallador.m2active.client.pool.PooledCharFlag) fourthPool.elementAt(0);
				fourthPool.removeAt(0);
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
			firstPool.appendElement(item);
		else if (item instanceof com.jallador.m2active.client.pool.PooledDoublePair) 
			secondPool.appendElement(item);
		else if (item instanceof com.jallador.m2active.client.pool.PooledFlags) 
			thirdPool.appendElement(item);
		else if (item instanceof com.jallador.m2active.client.pool.PooledCharFlag) 
			fourthPool.appendElement(item);
	}
}
