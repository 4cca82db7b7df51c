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
     * Only the low eight bits have getters, one for each key command that KeyHandler posts: up,
     * down, left, right, select, menu, back and delete. For example, bits 0x05 makes isUp and
     * isLeft true and the rest false.
     */
    public boolean isUp() {
        return (0 != (this.bits & 0x1));
    }

    public boolean isDown() {
        return (0 != (this.bits & 0x2));
    }

    public boolean isLeft() {
        return (0 != (this.bits & 0x4));
    }

    public boolean isRight() {
        return (0 != (this.bits & 0x8));
    }

    public boolean isSelect() {
        return (0 != (this.bits & 0x10));
    }

    public boolean isMenu() {
        return (0 != (this.bits & 0x20));
    }

    public boolean isBack() {
        return (0 != (this.bits & 0x40));
    }

    public boolean isDelete(){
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
