/*
 * Checks Serializer's conversion between script tables and protobuf bytes, and the generated
 * message classes it uses. One test encodes a table of strings, numbers, booleans, a nested table
 * and a loaded function into a Response, then decodes it through the same Lua state. Others
 * compare readTable and encodeFields with hand-written bytes, and check that unknown fields are
 * skipped. The last tests check that re-serialising uses current sizes and that merging never
 * shares lists. Expected bytes come from screenEntry and hex, so they do not depend on the encoder
 * being tested.
 */
package com.jallador.m2active.client.runtime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import a.a.a.a.b_2;
import a.a.a.a.c;
import a.a.a.a.d;
import a.a.a.a.f;
import com.jallador.m2active.client.messages.Messages.Response;
import com.jallador.messages.MessageTypes;
import com.jallador.proto.MessageReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class SerializerTest {

    // configuration.table example entry: 0a 1b 0a 08 12 06 "screen" 12 0f 12 0d "AndroidScreen"
    private static byte[] screenEntry() {
        // Built byte by byte, not through Serializer. Each call returns a new array, used both as
        // parser input and as the expected encoder output.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x0a); out.write(0x1b); out.write(0x0a); out.write(0x08); out.write(0x12); out.write(0x06);
        out.writeBytes("screen".getBytes(StandardCharsets.US_ASCII));
        out.write(0x12); out.write(0x0f); out.write(0x12); out.write(0x0d);
        out.writeBytes("AndroidScreen".getBytes(StandardCharsets.US_ASCII));
        return out.toByteArray();
    }

    /**
     * Radix-16 parsing gives 0 to 255 and the cast wraps values above 127, so "ff" becomes -1.
     * trim stops a leading space from giving an empty first part, but a blank string still gives
     * one empty part and parseInt throws NumberFormatException.
     */
    private static byte[] hex(String s) {
        String[] parts = s.trim().split("\\s+");
        byte[] b = new byte[parts.length];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(parts[i], 16);
        return b;
    }

    @Test
    public void tableSurvivesEncodeAndDecode() throws Exception {
        c vm = new c(System.out);
        b_2 table = new d();
        table.rawset("text", "hello");
        table.rawset("number", Double.valueOf(-2.5));
        // The numeric key 1 and the false value under "off" check that keys other than strings and
        // a false value survive the round trip.
        table.rawset(Double.valueOf(1), Boolean.TRUE);
        table.rawset("off", Boolean.FALSE);
        b_2 nested = new d();
        nested.rawset("inner", "x");
        table.rawset("nested", nested);
        table.rawset("fn", a.a.a.a.e.a(new ByteArrayInputStream("return 6 * 7".getBytes()), vm.c()));

        // The request key and id travel in the same message as the table; decodeTable later reads
        // the table from the parsed Response's options.
        byte[] bytes = Serializer.encodeTable("dest", table, 5).toByteArray();
        Response r = Serializer.parseBytes(bytes);
        assertEquals("dest", r.requestKey());
        assertEquals(5, r.requestId());
        // decodeTable gets the same globals that e.a got when the function was loaded.
        b_2 back = Serializer.decodeTable(vm.c(), r.options());

        assertEquals("hello", back.rawget("text"));
        assertEquals(Double.valueOf(-2.5), back.rawget("number"));
        assertEquals(Boolean.TRUE, back.rawget(Double.valueOf(1)));
        assertEquals(Boolean.FALSE, back.rawget("off"));
        assertEquals("x", ((b_2) back.rawget("nested")).rawget("inner"));
        // vm.b is a protected call: slot 0 is the success flag and slot 1 the first return. The
        // decoded function must still compute 6 * 7 = 42, as a Double.
        Object[] result = vm.b((f) back.rawget("fn"), new Object[0]);
        assertEquals(Boolean.TRUE, result[0]);
        assertEquals(Double.valueOf(42), result[1]);
    }

    @Test
    public void configurationTableBytesAreProtobuf() throws Exception {
        b_2 table = Serializer.readTable(new ByteArrayInputStream(screenEntry()));
        assertEquals("AndroidScreen", table.rawget("screen"));
        assertEquals(1, table.getKeys().length);

        b_2 written = new d();
        written.rawset("screen", "AndroidScreen");
        // Encoding an equal table must reproduce the hand-built bytes exactly, so readTable and
        // encodeFields agree on layout and length prefixes.
        assertArrayEquals(screenEntry(), Serializer.encodeFields(written).toByteArray());

        // a number is a little-endian fixed64 double (field 3); a negative int32 takes ten bytes
        b_2 number = new d();
        number.rawset("n", Double.valueOf(1.5));
        assertArrayEquals(hex("0a 10 0a 03 12 01 6e 12 09 19 00 00 00 00 00 00 f8 3f"),
                Serializer.encodeFields(number).toByteArray());
        Response status = new Response();
        status.setRequestId(-1);
        // Only the request id is set, so the message is that one field. -1 is sign-extended to 64
        // bits before varint encoding, as protobuf does for a negative int32.
        assertArrayEquals(hex("10 ff ff ff ff ff ff ff ff ff 01"), status.toByteArray());
        // Parsing must narrow the 64-bit varint back to an int and give -1 again.
        assertEquals(-1, Response.parseFrom(MessageReader.newInstance(status.toByteArray())).requestId());
    }

    @Test
    public void unknownFieldsAreSkipped() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // readTable must skip each of these by its wire type to stay aligned on the entries that
        // follow.
        out.writeBytes(hex("48 96 01"));                      // field 9 varint
        out.writeBytes(hex("79 01 02 03 04 05 06 07 08"));    // field 15 fixed64
        out.writeBytes(hex("7d 01 02 03 04"));                // field 15 fixed32
        // an entry with unknown fields in the Match (7) and in its key Option (6): k = "v"
        out.writeBytes(hex("0a 11 3a 03 61 62 63 0a 05 30 01 12 01 6b 12 03 12 01 76"));
        out.writeBytes(screenEntry());
        b_2 table = Serializer.readTable(new ByteArrayInputStream(out.toByteArray()));

        assertEquals("AndroidScreen", table.rawget("screen"));
        assertEquals("v", table.rawget("k"));
        // Exactly two keys: no skipped field became an entry, and the unknown fields inside the
        // "k" entry did not stop its key and value from being read.
        assertEquals(2, table.getKeys().length);
    }

    @Test
    public void changedMessageIsWrittenWithItsNewLength() throws Exception {
        MessageTypes.Envelope e = new MessageTypes.Envelope().setHeader(new MessageTypes.Header2().setMessage("a"));
        // Serialised once while the header holds "a", then the nested header gets a longer string.
        // A size worked out in the first call must not be reused in the second.
        e.toByteArray();
        e.getHeader().setMessage("longer");
        MessageTypes.Envelope back = MessageTypes.Envelope.parseFrom(MessageReader.newInstance(e.toByteArray()));
        assertEquals("longer", back.getHeader().getMessage());
    }

    @Test
    public void mergedListsAreNotShared() throws Exception {
        MessageTypes.Bundle2 from = new MessageTypes.Bundle2().addItems(new MessageTypes.Profile());
        MessageTypes.Bundle2 into = new MessageTypes.Bundle2();
        into.mergeFrom(from);
        into.addItems(new MessageTypes.Profile());
        // Adding to into must leave from with its one item, so mergeFrom copied the list instead
        // of sharing it.
        assertEquals(1, from.getItemsCount());

        // a Batch the caller set keeps its entries when the envelope merges more from input
        MessageTypes.Batch held = new MessageTypes.Batch().addEntries(new MessageTypes.Pair().setKey("a"));
        MessageTypes.Envelope e = new MessageTypes.Envelope().setBatch(held);
        e.mergeFrom(MessageReader.newInstance(new MessageTypes.Envelope()
                .setBatch(new MessageTypes.Batch().addEntries(new MessageTypes.Pair().setKey("b"))).toByteArray()));
        // held keeps only "a" while the envelope's batch has both "a" and "b". The merge therefore
        // left the caller's object untouched and gave the envelope a batch of its own.
        assertEquals("1 2", held.getEntriesCount() + " " + e.getBatch().getEntriesCount());
    }
}
