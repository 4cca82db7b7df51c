/*
 * Base for pooled objects: each item carries an in-use flag, an optional payload and its
 * last-touched time. reset clears all three before handing the item back through
 * ObjectPools.release.
 */
package com.jallador.m2active.client.pool;

import com.jallador.m2active.client.runtime.ObjectPools;

public abstract class PoolItem {

    protected boolean inUse = false;
    protected Object payload = null;
    protected long timestamp = -1;

    public void setPayload(Object payload) {
        this.payload = payload;
    }

    public Object getPayload() {
        return this.payload;
    }

    public boolean isInUse() {
        return this.inUse;
    }

    public void markInUse() {
        this.inUse = true;
    }

    public void touch() {
        this.timestamp = System.currentTimeMillis();
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public void reset() {
        inUse = false;
        payload = null;
        timestamp = -1;
        ObjectPools.release(this);
    }
}
