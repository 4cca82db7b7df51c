/*
 * A pooled holder for one character and one boolean. set records the time of the write, and reset
 * clears both values before the base reset releases the item.
 */
package com.jallador.m2active.client.pool;

public class PooledCharFlag extends PoolItem {

    boolean flag;
    char symbol;

    public void set(char symbol, boolean flag) {
        touch();

        this.symbol = symbol;
        this.flag = flag;
    }

    public char getSymbol() {
        return symbol;
    }

    public boolean isFlag() {
        return flag;
    }

    public void reset() {
        this.flag = false;
        this.symbol = 0;
        super.reset();
    }
}
