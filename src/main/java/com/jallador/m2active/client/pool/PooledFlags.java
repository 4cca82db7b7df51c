package com.jallador.m2active.client.pool;

/**
 * Единый флаг для всех остальных флагов :)
 */
public class PooledFlags extends PoolItem {

    /**
     * This field is public, so writing it directly skips touch and leaves the timestamp unchanged.
     */
    public int bits = 0;

    public void setBits(int bits) {
        touch();
        this.bits = bits;
    }

    /**
     * Only the low eight bits have getters. For example, bits 0x05 makes isBit0 and isBit2 true
     * and the rest false.
     */
    public boolean isBit0() {
        return (0 != (this.bits & 0x1));
    }

    public boolean isBit1() {
        return (0 != (this.bits & 0x2));
    }

    public boolean isBit2() {
        return (0 != (this.bits & 0x4));
    }

    public boolean isBit3() {
        return (0 != (this.bits & 0x8));
    }

    public boolean isBit4() {
        return (0 != (this.bits & 0x10));
    }

    public boolean isBit5() {
        return (0 != (this.bits & 0x20));
    }

    public boolean isBit6() {
        return (0 != (this.bits & 0x40));
    }

    public boolean isBit7(){
        return (0 != (this.bits & 0x80));
    }

    public int getBits() {
        return this.bits;
    }

    public void reset() {
        this.bits = 0;
        super.reset();
    }
}
