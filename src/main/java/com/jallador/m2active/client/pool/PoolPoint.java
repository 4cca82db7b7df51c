/*
 * An indexed point kept in an object pool. set stamps the time, and reset zeroes the fields before
 * the base reset releases the item.
 */
package com.jallador.m2active.client.pool;

import com.jallador.m2active.client.runtime.ObjectPools;

public class PoolPoint extends PoolItem {

    private int index;

    private double x;
    private double y;

    public void set(int index, double x, double y) {
        touch();

        this.index = index;

        this.x = x;
        this.y = y;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    /**
     * Subtracts the offsets, so translate(2, 3) on (5, 5) leaves (3, 2).
     */
    public void translate(double x, double y) {
        this.x -= x;
        this.y -= y;
    }

    public void reset() {

        this.index = 0;
        this.x = 0;
        this.y = 0;
        super.reset();
    }

    /**
     * Takes a fresh point from ObjectPools and copies the index and coordinates into it. The copy
     * gets its own timestamp.
     */
    public PoolPoint clone() {
        PoolPoint result = ObjectPools.acquirePoint();
        result.set(index, x, y);
        return result;
    }
}
