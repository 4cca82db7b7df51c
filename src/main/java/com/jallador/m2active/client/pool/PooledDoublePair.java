/*
 * A pooled pair of doubles, stamped with the time of each set. Because markInUse does nothing,
 * isInUse stays false for this type.
 */
package com.jallador.m2active.client.pool;

public class PooledDoublePair extends PoolItem {

    double first;
    double second;

    public void set(double first, double second) {
        touch();

        this.first = first;
        this.second = second;
    }

    public double getSecond() {
        return this.second;
    }

    public double getFirst() {
        return this.first;
    }

    public void markInUse() {
        //Intentionally empty: this item is never marked as in use
    }

    public void reset() {
        this.first = 0;
        this.second = 0;
        super.reset();
    }
}
