/*
 * Decodes protobuf wire data one byte at a time and counts the bytes consumed in position. limit
 * bounds what the message being read may use: readMessage narrows it to the embedded length, lets
 * the message merge itself, skips whatever was left unread and then restores the outer limit.
 * Value reads go through readByte or readRaw, which throw EOFException past the limit or at the
 * end of the stream. readTag instead returns 0 in both cases, which is how a mergeFrom loop stops.
 */
package com.jallador.proto;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads protobuf fields from a stream. readTag returns 0 at the end of the input or of the
 * message being read by readMessage.
 */
public final class MessageReader {

    private final InputStream in;
    private long position;
    /**
     * Starts unbounded, so the outermost message runs until the end of the stream.
     */
    private long limit = Long.MAX_VALUE;

    private MessageReader(InputStream in) {
        this.in = in;
    }

    public static MessageReader newInstance(byte[] bytes) {
        return new MessageReader(new ByteArrayInputStream(bytes));
    }

    public static MessageReader newInstance(InputStream in) {
        return new MessageReader(in);
    }

    public int readTag() throws IOException {
        if (position >= limit) {
            return 0;
        }
        // The first byte is read directly so that a clean end of input gives 0. The continuation
        // bytes go through readByte, so a tag cut short throws instead.
        int b = in.read();
        if (b < 0) {
            return 0;
        }
        position++;
        long tag = b & 0x7F;
        for (int shift = 7; (b & 0x80) != 0; shift += 7) {
            b = readByte();
            tag |= (long) (b & 0x7F) << shift;
        }
        // Field number 0 is rejected. Byte 0x08, for example, is tag 8, which is field 1 with wire
        // type 0.
        if (tag >>> 3 == 0) {
            throw new IOException("Invalid tag");
        }
        return (int) tag;
    }

    public void skipField(int tag) throws IOException {
        switch (tag & 7) {
            case 0:
                readVarint();
                break;
            case 1:
                skip(8);
                break;
            case 2:
                skip(readInt32());
                break;
            case 3:
                // group start: skip fields up to the matching end tag
                while (true) {
                    int t = readTag();
                    // The end tag has the same field number with wire type 4; a group that opens
                    // with 0x0B (field 1, type 3) closes at 0x0C.
                    if (t == 0 || t == ((tag & ~7) | 4)) {
                        break;
                    }
                    skipField(t);
                }
                break;
            case 4:
                break;
            case 5:
                skip(4);
                break;
            default:
                throw new IOException("Invalid wire type " + (tag & 7));
        }
    }

    public int readInt32() throws IOException {
        // Truncates the 64-bit varint, so a negative int written sign-extended in ten bytes comes
        // back as the same int.
        return (int) readVarint();
    }

    public long readInt64() throws IOException {
        return readVarint();
    }

    public int readEnum() throws IOException {
        return readInt32();
    }

    public boolean readBool() throws IOException {
        return readVarint() != 0;
    }

    public double readDouble() throws IOException {
        long bits = 0;
        for (int i = 0; i < 8; i++) {
            // Little-endian: the first byte read becomes the lowest eight bits, mirroring
            // writeDouble.
            bits |= (long) readByte() << (8 * i);
        }
        return Double.longBitsToDouble(bits);
    }

    public String readString() throws IOException {
        return new String(readRaw(), StandardCharsets.UTF_8);
    }

    public ByteArray readBytes() throws IOException {
        return ByteArray.copyFrom(readRaw());
    }

    public void readMessage(Message message) throws IOException {
        int length = readInt32();
        long oldLimit = limit;
        // Rejects an embedded length that would run past the end of the enclosing message.
        limit = position + length;
        if (limit > oldLimit) {
            throw new EOFException("Message truncated");
        }
        message.mergeFrom(this);
        // Consumes whatever mergeFrom left unread, so reading in the outer message resumes right
        // after this embedded one.
        skip((int) (limit - position));
        limit = oldLimit;
    }

    private byte[] readRaw() throws IOException {
        int length = readInt32();
        // Checked against the current limit before allocating, so a corrupt length cannot run
        // beyond the enclosing message.
        if (length < 0 || position + length > limit) {
            throw new EOFException("Message truncated");
        }
        byte[] bytes = new byte[length];
        // read may return fewer bytes than asked for, so the loop keeps going until the array is
        // full.
        for (int off = 0; off < length;) {
            int n = in.read(bytes, off, length - off);
            if (n < 0) {
                throw new EOFException("Message truncated");
            }
            off += n;
        }
        position += length;
        return bytes;
    }

    private long readVarint() throws IOException {
        long value = 0;
        // Shifts 0 through 63 allow at most ten bytes; a tenth byte that still has its
        // continuation bit set is treated as malformed.
        for (int shift = 0; shift < 64; shift += 7) {
            int b = readByte();
            value |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
        throw new IOException("Malformed varint");
    }

    private int readByte() throws IOException {
        if (position >= limit) {
            throw new EOFException("Message truncated");
        }
        int b = in.read();
        if (b < 0) {
            throw new EOFException("Message truncated");
        }
        position++;
        return b;
    }

    private void skip(int n) throws IOException {
        if (n < 0) {
            throw new IOException("Negative length");
        }
        for (int i = 0; i < n; i++) {
            readByte();
        }
    }
}
