/*
 * Holds a TextOffset position plus a width and height, with a copying clone and a text form.
 */
package com.jallador.m2active.client.controls;

public class Rectangle extends TextOffset {
    public double width, height;

    public Rectangle(final double x, final double y, final double width, final double height) {
        super(x, y);
        this.width = width;
        this.height = height;
    }
    @Override
    public Rectangle clone() { return new Rectangle(x, y, width, height); }
    /**
     * Appends the size after the position text, so a 3 by 4 area ends in " 3.0x4.0".
     */
    @Override
    public String toString() { return super.toString() + " " + width + "x" + height; }
}
