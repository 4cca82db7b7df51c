/*
 * Repeated fields are held as raw Vectors of boxed elements. These helpers append one Vector to
 * another and convert element values to and from Object: ints are boxed as Integer, while strings
 * and ByteArray values pass through unchanged.
 */
package com.jallador.proto;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Helpers for repeated fields: the shared empty list and the boxing of element values.
 */
public final class FieldValues {

    /**
     * One Vector is shared by every user and is still mutable, so anything added to it would
     * appear everywhere it is used.
     */
    public static final Vector EMPTY_LIST = new Vector(0);

    private FieldValues() {}

    public static void appendAll(Vector to, Vector from) {
        for (Enumeration e = from.elements(); e.hasMoreElements();) {
            to.addElement(e.nextElement());
        }
    }

    public static Object wrapInt(int value) { return Integer.valueOf(value); }

    /**
     * Throws ClassCastException for a non-Integer element and NullPointerException for null.
     */
    public static int unwrapInt(Object value) { return ((Integer) value).intValue(); }

    public static Object wrapString(String value) { return value; }

    public static String unwrapString(Object value) { return (String) value; }

    public static Object wrapBytes(ByteArray value) { return value; }

    public static ByteArray unwrapBytes(Object value) { return (ByteArray) value; }
}
