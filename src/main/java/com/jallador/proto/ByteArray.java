/*
 * Holds a private byte array that is copied when it comes in through copyFrom and when it goes out
 * through toByteArray, so the bytes cannot change after construction. EMPTY is a shared
 * zero-length instance.
 */
package com.jallador.proto;

/**
 * An immutable run of bytes, the value of a protobuf bytes field.
 */
public final class ByteArray {

    public static final ByteArray EMPTY = new ByteArray(new byte[0]);

    private final byte[] bytes;

    /**
     * Keeps the array without copying; only copyFrom, which passes a clone, and EMPTY call this.
     */
    private ByteArray(byte[] bytes) {
        this.bytes = bytes;
    }

    public static ByteArray copyFrom(byte[] bytes) {
        return new ByteArray(bytes.clone());
    }

    public byte[] toByteArray() {
        return bytes.clone();
    }

    public int size() {
        return bytes.length;
    }
}
