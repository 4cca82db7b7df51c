/*
 * Generated messages supply writeTo, getSerializedSize and mergeFrom. toByteArray sizes its buffer
 * from getSerializedSize and writes the message into it through a MessageWriter.
 */
package com.jallador.proto;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Base of the generated message classes: protobuf wire encoding and decoding.
 */
public abstract class Message {

    public abstract void writeTo(MessageWriter output) throws IOException;

    public abstract int getSerializedSize();

    public abstract void mergeFrom(MessageReader input) throws IOException;

    public byte[] toByteArray() {
        ByteArrayOutputStream out = new ByteArrayOutputStream(getSerializedSize());
        try {
            writeTo(new MessageWriter(out));
        } catch (IOException e) {
            // Turns an IOException into an unchecked exception that keeps only the message text.
            throw new RuntimeException(e.getMessage());
        }
        return out.toByteArray();
    }
}
