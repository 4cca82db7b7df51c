/*
 * Holds a mutable x,y pair; clone copies both fields into a new instance and toString joins them
 * with a comma.
 */
package com.jallador.m2active.client.controls;

/**
 * A position in layout units (x, y); Rectangle adds a size to it.
 */
public class TextOffset {
    public double x, y;

    public TextOffset(final double x, final double y) {
        this.x = x;
        this.y = y;
    }

    public TextOffset clone() { return new TextOffset(x, y); }

    public String toString() { return x + "," + y; }
}
