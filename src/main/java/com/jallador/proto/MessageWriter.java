/*
 * Encodes fields onto a stream. Each write emits a tag varint, which is the field number shifted
 * left three bits and or-ed with the wire type, followed by the value. Each static compute method
 * returns the byte count its matching write produces, so a message's getSerializedSize can be
 * summed from them. Length-delimited values are written from their byte arrays, and nested
 * messages from a fresh toByteArray.
 */
package com.jallador.proto;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes protobuf fields (varints, little-endian fixed64 doubles, length-delimited values) to a stream.
 */
public final class MessageWriter {

    private final OutputStream out;

    public MessageWriter(OutputStream out) {
        this.out = out;
    }

    public void writeInt32(int field, int value) throws IOException {
        writeTag(field, 0);
        writeVarint(value);
    }

    public void writeInt64(int field, long value) throws IOException {
        writeTag(field, 0);
        writeVarint(value);
    }

    public void writeEnum(int field, int value) throws IOException {
        writeInt32(field, value);
    }

    public void writeBool(int field, boolean value) throws IOException {
        writeTag(field, 0);
        // A single byte of 0 or 1, which is what computeBoolSize counts.
        out.write(value ? 1 : 0);
    }

    public void writeDouble(int field, double value) throws IOException {
        writeTag(field, 1);
        long bits = Double.doubleToLongBits(value);
        for (int i = 0; i < 8; i++) {
            // Low byte first, the order readDouble expects.
            out.write((int) (bits >>> (8 * i)) & 0xFF);
        }
    }

    public void writeString(int field, String value) throws IOException {
        writeRaw(field, value.getBytes(StandardCharsets.UTF_8));
    }

    public void writeBytes(int field, ByteArray value) throws IOException {
        writeRaw(field, value.toByteArray());
    }

    // The length is that of the bytes written, not a size the message may have kept from before a change.
    public void writeMessage(int field, Message value) throws IOException {
        writeRaw(field, value.toByteArray());
    }

    private void writeRaw(int field, byte[] bytes) throws IOException {
        writeTag(field, 2);
        writeVarint(bytes.length);
        out.write(bytes);
    }

    private void writeTag(int field, int wireType) throws IOException {
        // Field 1 with wire type 2, for example, gives (1 << 3) | 2 = 0x0A.
        writeVarint((field << 3) | wireType);
    }

    // An int is sign-extended, so a negative value takes ten bytes, as protobuf's int32 does.
    private void writeVarint(long value) throws IOException {
        // Seven bits per byte, with the high bit set on every byte but the last; 300 becomes 0xAC
        // 0x02.
        while ((value & ~0x7FL) != 0) {
            out.write((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.write((int) value);
    }

    public static int computeInt32Size(int field, int value) {
        // The int is widened with its sign, so a negative value counts ten bytes, matching what
        // writeVarint emits.
        return tagSize(field) + varintSize(value);
    }

    public static int computeInt64Size(int field, long value) {
        return tagSize(field) + varintSize(value);
    }

    public static int computeEnumSize(int field, int value) {
        return computeInt32Size(field, value);
    }

    public static int computeBoolSize(int field, boolean value) {
        return tagSize(field) + 1;
    }

    public static int computeDoubleSize(int field, double value) {
        return tagSize(field) + 8;
    }

    public static int computeStringSize(int field, String value) {
        // Encodes the string separately from writeString; both use UTF-8, so the two lengths
        // agree.
        return delimitedSize(field, value.getBytes(StandardCharsets.UTF_8).length);
    }

    public static int computeBytesSize(int field, ByteArray value) {
        return delimitedSize(field, value.size());
    }

    public static int computeMessageSize(int field, Message value) {
        // Uses getSerializedSize, so this total matches the bytes written only while
        // getSerializedSize agrees with what writeTo produces.
        return delimitedSize(field, value.getSerializedSize());
    }

    private static int delimitedSize(int field, int length) {
        return tagSize(field) + varintSize(length) + length;
    }

    private static int tagSize(int field) {
        return varintSize(field << 3);
    }

    private static int varintSize(long value) {
        // Counts one byte per seven bits; for 300 that is 2.
        int size = 1;
        while ((value & ~0x7FL) != 0) {
            size++;
            value >>>= 7;
        }
        return size;
    }
}
