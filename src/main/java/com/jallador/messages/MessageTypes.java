/*
 * Defines the message classes that turn data into a tag-based binary wire format through
 * com.jallador.proto.MessageWriter and back through MessageReader. Each class keeps a presence
 * flag for every scalar or embedded field, so writeTo and getSerializedSize handle only fields
 * that were set, and getSerializedSize caches its first result in memoizedSize. Decoding runs
 * through mergeFrom(MessageReader), which loops over tags, hands known ones to setters or add
 * methods, skips the rest and stops at tag 0. Repeated fields start as the shared
 * FieldValues.EMPTY_LIST and move to a private Vector on the first add, or on a merge from a
 * non-empty source. Envelope nests many of the other classes and merges repeated occurrences of a
 * nested field by seeding a fresh instance through the typed mergeFrom.
 */
package com.jallador.messages;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Every message is a static nested class of this holder, so the classes refer to one another by
 * simple name whatever their order. Settings2, near the top, uses Envelope, which is declared
 * last.
 */
public final class MessageTypes {
    // Only a container for the message classes; never instantiated.
    private MessageTypes() {}

    /**
     * Holds an int code as field 1 and a string message as field 2, each with its own presence
     * flag. Envelope embeds it as field 12. When that field appears more than once in input,
     * Envelope combines the occurrences through mergeFrom(Header2).
     */
    public static final class Header2 extends com.jallador.proto.Message {
        /**
         * Shared empty instance that Envelope hands out from getHeader until a header is set. The
         * setters change the object in place, so code holding this shared instance must not call
         * them on it, or every Envelope without a header would see the change.
         */
        public static final Header2 DEFAULT_INSTANCE = new Header2();

        /**
         * The flag, not the value, decides whether field 1 is written. setCode(0) makes hasCode
         * true and writes a zero, while a fresh instance writes nothing even though getCode also
         * returns 0.
         */
        private boolean codeSet;
        private int code = 0;
        private boolean messageSet;
        private String message = "";

        /**
         * Cache for getSerializedSize. The value -1 marks it as not computed yet, and the first
         * call replaces it with the summed size.
         */
        private int memoizedSize = -1;

        public boolean hasCode() { return codeSet; }
        public int getCode() { return code; }
        /**
         * Returns this so that calls chain, as in new Header2().setCode(3).setMessage("ok"). The
         * value is stored as given, with no range check.
         */
        public Header2 setCode(int value) {
            codeSet = true;
            code = value;
            return this;
        }

        public boolean hasMessage() { return messageSet; }
        public String getMessage() { return message; }
        public Header2 setMessage(String value) {
            messageSet = true;
            message = value;
            return this;
        }

        /**
         * Writes fields in ascending field-number order, the same order in which getSerializedSize
         * adds them up. Decoding does not rely on that order, since mergeFrom dispatches on each
         * tag it meets.
         */
        @Override
        public void writeTo(com.jallador.proto.MessageWriter output) throws IOException {
            if (hasCode()) {
                output.writeInt32(1, getCode());
            }
            if (hasMessage()) {
                output.writeString(2, getMessage());
            }
        }

        @Override
        public int getSerializedSize() {
            // Every call after the first returns the cached value without looking at the fields
            // again. Traced under the standard wire encoding: code 5 costs 2 bytes (one tag byte,
            // one varint byte) and message "hi" costs 4 (tag, length 2, two bytes of text), so 6
            // is computed and cached.
            int size = memoizedSize;
            if (size != -1) return size;

            size = 0;
            if (hasCode()) {
                size += com.jallador.proto.MessageWriter.computeInt32Size(1, getCode());
            }
            if (hasMessage()) {
                size += com.jallador.proto.MessageWriter.computeStringSize(2, getMessage());
            }
            memoizedSize = size;
            return size;
        }

        /**
         * Copies each field that other has set, replacing this instance's value; fields that other
         * lacks stay as they were. Envelope uses this to seed a fresh Header2 with the values
         * already read, then decodes another field-12 occurrence on top.
         */
        public void mergeFrom(Header2 other) {
            if (other.hasCode()) {
                setCode(other.getCode());
            }
            if (other.hasMessage()) {
                setMessage(other.getMessage());
            }
        }

        @Override
        public void mergeFrom(com.jallador.proto.MessageReader input) throws IOException {
            // The loop's only exit is a tag of 0, which no real field can produce because field
            // number 0 is not allowed. The loop therefore relies on readTag yielding 0 once this
            // message's bytes run out. If the reader throws an IOException, the fields read so far
            // stay set.
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return;
                    // This branch is written before the cases but is still reached only by tags
                    // that no case names. Unknown fields are skipped and not kept anywhere, so
                    // writing this message back out does not reproduce them.
                    default:
                        input.skipField(tag);
                        break;
                    // Tag 8 is field 1 shifted left three bits, with wire type 0 (varint). A
                    // field-1 value sent under a different wire type does not match here and is
                    // skipped by the default branch.
                    case 8: {
                        setCode(input.readInt32());
                        break;
                    }
                    // Tag 18 is field 2 (16) plus wire type 2, the length-delimited type used for
                    // strings. If field 2 occurs twice, the second string replaces the first.
                    case 18: {
                        setMessage(input.readString());
                        break;
                    }
                }
            }
        }
    }

    /**
     * Holds one repeated list of Envelope messages as field 1 and nothing else. Unlike the other
     * list holders, it has no mergeFrom of its own type; it is built by parseFrom or by
     * addEntries.
     */
    public static final class Settings2 extends com.jallador.proto.Message {
        public static final Settings2 DEFAULT_INSTANCE = new Settings2();

        /**
         * Keeps Envelope elements in the order they were added or read, and writeTo emits them in
         * that same order.
         */
        private Vector entries = com.jallador.proto.FieldValues.EMPTY_LIST;

        private int memoizedSize = -1;

        /**
         * While nothing has been added, this returns the shared FieldValues.EMPTY_LIST, so callers must
         * not add to or clear the returned vector. After a merge, the vector may also be held by
         * another message.
         */
        public Vector getEntriesList() { return entries; }
        public int getEntriesCount() { return entries.size(); }
        /**
         * Casts the stored element to Envelope. An index outside 0 to count minus 1 makes
         * Vector.elementAt throw ArrayIndexOutOfBoundsException.
         */
        public Envelope getEntries(int index) { return (Envelope)entries.elementAt(index); }
        public Settings2 addEntries(Envelope value) {
            // An identity test against the shared sentinel, rather than isEmpty, picks out exactly
            // the object that must never grow. The first add therefore allocates a private Vector,
            // and later adds reuse it.
            if (entries == com.jallador.proto.FieldValues.EMPTY_LIST) {
                entries = new Vector();
            }
            entries.addElement(value);
            return this;
        }

        /**
         * Writes each element as its own field-1 occurrence. Three entries give three
         * length-delimited records with the same tag, and an empty list writes nothing.
         */
        @Override
        public void writeTo(com.jallador.proto.MessageWriter output) throws IOException {
            for (Enumeration e = getEntriesList().elements(); e.hasMoreElements();) {
                Envelope value = (Envelope)e.nextElement();
                output.writeMessage(1, value);
            }
        }

        @Override
        public int getSerializedSize() {
            // Adds one computeMessageSize term per Envelope, so the result grows with the nested
            // sizes. With no entries, 0 is cached and returned from then on.
            int size = memoizedSize;
            if (size != -1) return size;

            size = 0;
            for (Enumeration e = getEntriesList().elements(); e.hasMoreElements();) {
                Envelope value = (Envelope)e.nextElement();
                size += com.jallador.proto.MessageWriter.computeMessageSize(1, value);
            }
            memoizedSize = size;
            return size;
        }

        /**
         * A new instance starts with the sentinel list, so the first Envelope read through
         * mergeFrom moves the list to a private Vector owned by the returned message.
         */
        public static Settings2 parseFrom(com.jallador.proto.MessageReader input) throws IOException {
            Settings2 message = new Settings2();
            message.mergeFrom(input);
            return message;
        }

        @Override
        public void mergeFrom(com.jallador.proto.MessageReader input) throws IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return;
                    default:
                        input.skipField(tag);
                        break;
                    // Tag 10 is field 1 with wire type 2. Each occurrence builds a fresh Envelope,
                    // fills it through readMessage and appends it. Repeated occurrences become
                    // separate entries, unlike Envelope's singular message fields, which merge.
                    case 10: {
                        Envelope value = new Envelope();
                        input.readMessage(value);
                        addEntries(value);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Holds width as field 1, coded as int32, and height as field 2, coded through the enum calls.
     * Envelope embeds it as field 3.
     */
    public static final class Dimensions extends com.jallador.proto.Message {
        public static final Dimensions DEFAULT_INSTANCE = new Dimensions();

        private boolean widthSet;
        private int width = 0;
        private boolean heightSet;
        private int height = 0;

        private int memoizedSize = -1;

        public boolean hasWidth() { return widthSet; }
        public int getWidth() { return width; }
        public Dimensions setWidth(int value) {
            widthSet = true;
            width = value;
            return this;
        }

        public boolean hasHeight() { return heightSet; }
        public int getHeight() { return height; }
        public Dimensions setHeight(int value) {
            heightSet = true;
            height = value;
            return this;
        }

        /**
         * Height goes through writeEnum here, computeEnumSize in getSerializedSize and readEnum in
         * mergeFrom, so all three paths use the enum codec for field 2. A change to one of these
         * three calls must be made to the other two as well.
         */
        @Override
        public void writeTo(com.jallador.proto.MessageWriter output) throws IOException {
            if (hasWidth()) {
                output.writeInt32(1, getWidth());
            }
            if (hasHeight()) {
                output.writeEnum(2, getHeight());
            }
        }

        @Override
        public int getSerializedSize() {
            // For width 640 alone, the standard encoding gives one tag byte plus two varint bytes,
            // so 3 is computed and cached.
            int size = memoizedSize;
            if (size != -1) return size;

            size = 0;
            if (hasWidth()) {
                size += com.jallador.proto.MessageWriter.computeInt32Size(1, getWidth());
            }
            if (hasHeight()) {
                size += com.jallador.proto.MessageWriter.computeEnumSize(2, getHeight());
            }
            memoizedSize = size;
            return size;
        }

        /**
         * Copies only the dimensions that other has set: merging {height=2} into {width=5} gives
         * width 5 and height 2. Envelope relies on this when field 3 appears more than once.
         */
        public void mergeFrom(Dimensions other) {
            if (other.hasWidth()) {
                setWidth(other.getWidth());
            }
            if (other.hasHeight()) {
                setHeight(other.getHeight());
            }
        }

        @Override
        public void mergeFrom(com.jallador.proto.MessageReader input) throws IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return;
                    default:
                        input.skipField(tag);
                        break;
                    case 8: {
                        setWidth(input.readInt32());
                        break;
                    }
                    // Tag 16 is field 2 shifted left three bits, with wire type 0. Enum values
                    // travel as varints, the same wire type that int32 uses.
                    case 16: {
                        setHeight(input.readEnum());
                        break;
                    }
                }
            }
        }
    }

    /**
     * Three optional int32 coordinates as fields 1, 2 and 3. Envelope embeds it as field 2.
     */
    public static final class Coordinates extends com.jallador.proto.Message {
        public static final Coordinates DEFAULT_INSTANCE = new Coordinates();

        /**
         * Each coordinate has its own flag, so sending only y writes one field. On the receiving
         * side, x and z then read as 0, with hasX and hasZ false.
         */
        private boolean xSet;
        private int x = 0;
        private boolean ySet;
        private int y = 0;
        private boolean zSet;
        private int z = 0;

        private int memoizedSize = -1;

        public boolean hasX() { return xSet; }
        public int getX() { return x; }
        public Coordinates setX(int value) {
            xSet = true;
            x = value;
            return this;
        }

        public boolean hasY() { return ySet; }
        public int getY() { return y; }
        public Coordinates setY(int value) {
            ySet = true;
            y = value;
            return this;
        }

        public boolean hasZ() { return zSet; }
        public int getZ() { return z; }
        public Coordinates setZ(int value) {
            zSet = true;
            z = value;
            return this;
        }

        /**
         * Each coordinate is written with writeInt32. Under the standard encoding, a negative
         * coordinate takes the full ten-byte varint, so negative values cost far more than small
         * positive ones.
         */
        @Override
        public void writeTo(com.jallador.proto.MessageWriter output) throws IOException {
            if (hasX()) {
                output.writeInt32(1, getX());
            }
            if (hasY()) {
                output.writeInt32(2, getY());
            }
            if (hasZ()) {
                output.writeInt32(3, getZ());
            }
        }

        @Override
        public int getSerializedSize() {
            // With x=1, y=2 and z=3, the standard encoding spends one tag byte and one varint byte
            // on each, so 6 is computed once and cached.
            int size = memoizedSize;
            if (size != -1) return size;

            size = 0;
            if (hasX()) {
                size += com.jallador.proto.MessageWriter.computeInt32Size(1, getX());
            }
            if (hasY()) {
                size += com.jallador.proto.MessageWriter.computeInt32Size(2, getY());
            }
            if (hasZ()) {
                size += com.jallador.proto.MessageWriter.computeInt32Size(3, getZ());
            }
            memoizedSize = size;
            return size;
        }

        /**
         * Applies other's set coordinates one at a time. Merging {x=1} into {x=5, y=2} yields x=1
         * and y=2, with z still unset.
         */
        public void mergeFrom(Coordinates other) {
            if (other.hasX()) {
                setX(other.getX());
            }
            if (other.hasY()) {
                setY(other.getY());
            }
            if (other.hasZ()) {
                setZ(other.getZ());
            }
        }

        @Override
        public void mergeFrom(com.jallador.proto.MessageReader input) throws IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return;
                    default:
                        input.skipField(tag);
                        break;
                    case 8: {
                        setX(input.readInt32());
                        break;
                    }
                    case 16: {
                        setY(input.readInt32());
                        break;
                    }
                    // Tag 24 is field 3 times eight with wire type 0, matching writeInt32(3, ...)
                    // in writeTo.
                    case 24: {
                        setZ(input.readInt32());
                        break;
                    }
                }
            }
        }
    }

    /**
     * A string key as field 1 and an int32 value as field 2; Batch keeps a list of these as its
     * field 2. Pair has no mergeFrom(Pair), so it is filled only by a reader or by its setters.
     */
    public static final class Pair extends com.jallador.proto.Message {
        public static final Pair DEFAULT_INSTANCE = new Pair();

        private boolean keySet;
        private String key = "";
        private boolean valueSet;
        private int value = 0;

        private int memoizedSize = -1;

        public boolean hasKey() { return keySet; }
        public String getKey() { return key; }
        public Pair setKey(String value) {
            keySet = true;
            key = value;
            return this;
        }

        public boolean hasValue() { return valueSet; }
        public int getValue() { return value; }
        /**
         * The parameter has the same name as the field, so the assignment needs this.value.
         * Without it, the parameter would be assigned to itself and the field would stay
         * unchanged.
         */
        public Pair setValue(int value) {
            valueSet = true;
            this.value = value;
            return this;
        }

        @Override
        public void writeTo(com.jallador.proto.MessageWriter output) throws IOException {
            if (hasKey()) {
                output.writeString(1, getKey());
            }
            if (hasValue()) {
                output.writeInt32(2, getValue());
            }
        }

        /**
         * For a three-character ASCII key and value 1, the standard encoding gives 5 bytes for the
         * key (tag, length, three bytes) plus 2 for the value, so 7 is cached.
         */
        @Override
        public int getSerializedSize() {
            int size = memoizedSize;
            if (size != -1) return size;

            size = 0;
            if (hasKey()) {
                size += com.jallador.proto.MessageWriter.computeStringSize(1, getKey());
            }
            if (hasValue()) {
                size += com.jallador.proto.MessageWriter.computeInt32Size(2, getValue());
            }
            memoizedSize = size;
            return size;
        }

        @Override
        public void mergeFrom(com.jallador.proto.MessageReader input) throws IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return;
                    default:
                        input.skipField(tag);
                        break;
                    // Tag 10 is field 1 with wire type 2, matching the string written by
                    // writeString(1, ...). Tag 16 below is field 2 as a varint.
                    case 10: {
                        setKey(input.readString());
                        break;
                    }
                    case 16: {
                        setValue(input.readInt32());
                        break;
                    }
                }
            }
        }
    }

    /**
     * Holds count as field 1, coded through the enum calls, and a double ratio as field 2.
     * Envelope embeds it as field 7.
     */
    public static final class Measure extends com.jallador.proto.Message {
        public static final Measure DEFAULT_INSTANCE = new Measure();

        private boolean countSet;
        private int count = 0;
        private boolean ratioSet;
        /**
         * hasRatio separates an explicit 0.0 from an unset ratio, which also reads as 0.
         */
        private double ratio = 0;

        private int memoizedSize = -1;

        public boolean hasCount() { return countSet; }
        public int getCount() { return count; }
        public Measure setCount(int value) {
            countSet = true;
            count = value;
            return this;
        }

        public boolean hasRatio() { return ratioSet; }
        public double getRatio() { return ratio; }
        public Measure setRatio(double value) {
            ratioSet = true;
            ratio = value;
            return this;
        }

        @Override
        public void writeTo(com.jallador.proto.MessageWriter output) throws IOException {
            if (hasCount()) {
                output.writeEnum(1, getCount());
            }
            if (hasRatio()) {
                output.writeDouble(2, getRatio());
            }
        }

        /**
         * Under the standard encoding, a double always occupies eight fixed bytes, so field 2 adds
         * 9 bytes with its tag whatever the ratio holds. Count adds its tag byte plus a varint.
         */
        @Override
        public int getSerializedSize() {
            int size = memoizedSize;
            if (size != -1) return size;

            size = 0;
            if (hasCount()) {
                size += com.jallador.proto.MessageWriter.computeEnumSize(1, getCount());
            }
            if (hasRatio()) {
                size += com.jallador.proto.MessageWriter.computeDoubleSize(2, getRatio());
            }
            memoizedSize = size;
            return size;
        }

        /**
         * Keeps count and ratio unless other set them. Envelope calls this before reading another
         * field-7 occurrence.
         */
        public void mergeFrom(Measure other) {
            if (other.hasCount()) {
                setCount(other.getCount());
            }
            if (other.hasRatio()) {
                setRatio(other.getRatio());
            }
        }

        @Override
        public void mergeFrom(com.jallador.proto.MessageReader input) throws IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return;
                    default:
                        input.skipField(tag);
                        break;
                    case 8: {
                        setCount(input.readEnum());
                        break;
                    }
                    // Tag 17 is field 2 (16) plus wire type 1, the fixed 64-bit type that doubles
                    // use. It differs from the varint tags 8 and 16 used for integer fields in
                    // this file.
                    case 17: {
                        setRatio(input.readDouble());
                        break;
                    }
                }
            }
        }
    }

    /**
     * An int32 position as field 1 and a boolean visible flag as field 2. Envelope embeds it as
     * field 4.
     */
    public static final class Placement extends com.jallador.proto.Message {
        public static final Placement DEFAULT_INSTANCE = new Placement();

        private boolean positionSet;
        private int position = 0;
        private boolean visibleSet;
        private boolean visible = false;

        private int memoizedSize = -1;

        public boolean hasPosition() { return positionSet; }
        public int getPosition() { return position; }
        public Placement setPosition(int value) {
            positionSet = true;
            position = value;
            return this;
        }

        /**
         * The boolean getter is named isVisible rather than getVisible, and that is the name that
         * writeTo, getSerializedSize and mergeFrom(Placement) call.
         */
        public boolean hasVisible() { return visibleSet; }
        public boolean isVisible() { return visible; }
        public Placement setVisible(boolean value) {
            visibleSet = true;
            visible = value;
            return this;
        }

        @Override
        public void writeTo(com.jallador.proto.MessageWriter output) throws IOException {
            if (hasPosition()) {
                output.writeInt32(1, getPosition());
            }
            if (hasVisible()) {
                output.writeBool(2, isVisible());
            }
        }

        @Override
        public int getSerializedSize() {
            int size = memoizedSize;
            if (size != -1) return size;

            size = 0;
            if (hasPosition()) {
                size += com.jallador.proto.MessageWriter.computeInt32Size(1, getPosition());
            }
            if (hasVisible()) {
                size += com.jallador.proto.MessageWriter.computeBoolSize(2, isVisible());
            }
            memoizedSize = size;
            return size;
        }

        /**
         * Used by Envelope to carry over position and visibility before another field-4 occurrence
         * is read. Fields that other left unset leave this instance's values alone.
         */
        public void mergeFrom(Placement other) {
            if (other.hasPosition()) {
                setPosition(other.getPosition());
            }
            if (other.hasVisible()) {
                setVisible(other.isVisible());
            }
        }

        @Override
        public void mergeFrom(com.jallador.proto.MessageReader input) throws IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return;
                    default:
                        input.skipField(tag);
                        break;
                    case 8: {
                        setPosition(input.readInt32());
                        break;
                    }
                    // Tag 16 is field 2 with varint wire type; readBool turns the varint into a
                    // boolean for setVisible.
                    case 16: {
                        setVisible(input.readBool());
                        break;
                    }
                }
            }
        }
    }

    /**
     * Holds a single int32 slot number as field 1, which Envelope embeds as field 5.
     */
    public static final class Slot extends com.jallador.proto.Message {
        public static final Slot DEFAULT_INSTANCE = new Slot();

        private boolean slotSet;
        private int slot = 0;

        private int memoizedSize = -1;

        public boolean hasSlot() { return slotSet; }
        public int getSlot() { return slot; }
        public Slot setSlot(int value) {
            slotSet = true;
            slot = value;
            return this;
        }

        @Override
        public void writeTo(com.jallador.proto.MessageWriter output) throws IOException {
            if (hasSlot()) {
                output.writeInt32(1, getSlot());
            }
        }

        /**
         * An unset slot gives a size of 0, which is cached like any other size.
         */
        @Override
        public int getSerializedSize() {
            int size = memoizedSize;
            if (size != -1) return size;

            size = 0;
            if (hasSlot()) {
                size += com.jallador.proto.MessageWriter.computeInt32Size(1, getSlot());
            }
            memoizedSize = size;
            return size;
        }

        public void mergeFrom(Slot other) {
            if (other.hasSlot()) {
                setSlot(other.getSlot());
            }
        }

        @Override
        public void mergeFrom(com.jallador.proto.MessageReader input) throws IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return;
                    default:
                        input.skipField(tag);
                        break;
                    // Tag 8 is field 1 as a varint; a repeated occurrence overwrites the earlier
                    // slot.
                    case 8: {
                        setSlot(input.readInt32());
                        break;
                    }
                }
            }
        }
    }

    /**
     * Wraps one string as field 1. Envelope embeds it as field 6.
     */
    public static final class Caption extends com.jallador.proto.Message {
        public static final Caption DEFAULT_INSTANCE = new Caption();

        private boolean captionSet;
        private String caption = "";

        private int memoizedSize = -1;

        public boolean hasCaption() { return captionSet; }
        public String getCaption() { return caption; }
        public Caption setCaption(String value) {
            captionSet = true;
            caption = value;
            return this;
        }

        @Override
        public void writeTo(com.jallador.proto.MessageWriter output) throws IOException {
            if (hasCaption()) {
                output.writeString(1, getCaption());
            }
        }

        @Override
        public int getSerializedSize() {
            int size = memoizedSize;
            if (size != -1) return size;

            size = 0;
            if (hasCaption()) {
                size += com.jallador.proto.MessageWriter.computeStringSize(1, getCaption());
            }
            memoizedSize = size;
            return size;
        }

        /**
         * Replaces the caption only if other set one. Envelope calls this to seed a fresh Caption
         * before another field-6 occurrence, so the later string wins if both occurrences carry
         * one.
         */
        public void mergeFrom(Caption other) {
            if (other.hasCaption()) {
                setCaption(other.getCaption());
            }
        }

        @Override
        public void mergeFrom(com.jallador.proto.MessageReader input) throws IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return;
                    default:
                        input.skipField(tag);
                        break;
                    // Tag 10 is field 1 with wire type 2. A second occurrence replaces the
                    // caption; it does not append to it.
                    case 10: {
                        setCaption(input.readString());
                        break;
                    }
                }
            }
        }
    }

    /**
     * Wraps one int as field 1, coded through the enum calls. Envelope embeds it as field 8.
     */
    public static final class Index extends com.jallador.proto.Message {
        public static final Index DEFAULT_INSTANCE = new Index();

        private boolean indexSet;
        private int index = 0;

        private int memoizedSize = -1;

        public boolean hasIndex() { return indexSet; }
        public int getIndex() { return index; }
        public Index setIndex(int value) {
            indexSet = true;
            index = value;
            return this;
        }

        @Override
        public void writeTo(com.jallador.proto.MessageWriter output) throws IOException {
            if (hasIndex()) {
                output.writeEnum(1, getIndex());
            }
        }

        @Override
        public int getSerializedSize() {
            int size = memoizedSize;
            if (size != -1) return size;

            size = 0;
            if (hasIndex()) {
                size += com.jallador.proto.MessageWriter.computeEnumSize(1, getIndex());
            }
            memoizedSize = size;
            return size;
        }

        /**
         * Replaces the index only when other set one.
         */
        public void mergeFrom(Index other) {
            if (other.hasIndex()) {
                setIndex(other.getIndex());
            }
        }

        @Override
        public void mergeFrom(com.jallador.proto.MessageReader input) throws IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return;
                    default:
                        input.skipField(tag);
                        break;
                    // Tag 8 is field 1 as a varint. readEnum returns the raw number, and setIndex
                    // stores it without checking it against any set of known values.
                    case 8: {
                        setIndex(input.readEnum());
                        break;
                    }
                }
            }
        }
    }

    /**
     * Same shape as Index: one enum-coded int as field 1. Envelope embeds it as field 9.
     */
    public static final class Counter extends com.jallador.proto.Message {
        public static final Counter DEFAULT_INSTANCE = new Counter();

        private boolean countSet;
        private int count = 0;

        private int memoizedSize = -1;

        public boolean hasCount() { return countSet; }
        public int getCount() { return count; }
        public Counter setCount(int value) {
            countSet = true;
            count = value;
            return this;
        }

        @Override
        public void writeTo(com.jallador.proto.MessageWriter output) throws IOException {
            if (hasCount()) {
                output.writeEnum(1, getCount());
            }
        }

        @Override
        public int getSerializedSize() {
            int size = memoizedSize;
            if (size != -1) return size;

            size = 0;
            if (hasCount()) {
                size += com.jallador.proto.MessageWriter.computeEnumSize(1, getCount());
            }
            memoizedSize = size;
            return size;
        }

        /**
         * Keeps this count unless other set one, in which case other's value replaces it.
         */
        public void mergeFrom(Counter other) {
            if (other.hasCount()) {
                setCount(other.getCount());
            }
        }

        @Override
        public void mergeFrom(com.jallador.proto.MessageReader input) throws IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return;
                    default:
                        input.skipField(tag);
                        break;
                    case 8: {
                        setCount(input.readEnum());
                        break;
                    }
                }
            }
        }
    }

    /**
     * One boolean as field 1. Envelope embeds it as field 10.
     */
    public static final class Toggle extends com.jallador.proto.Message {
        public static final Toggle DEFAULT_INSTANCE = new Toggle();

        private boolean enabledSet;
        private boolean enabled = false;

        private int memoizedSize = -1;

        /**
         * isEnabled returns false both when the field is unset and when it is set to false; only
         * hasEnabled tells the two apart.
         */
        public boolean hasEnabled() { return enabledSet; }
        public boolean isEnabled() { return enabled; }
        public Toggle setEnabled(boolean value) {
            enabledSet = true;
            enabled = value;
            return this;
        }

        @Override
        public void writeTo(com.jallador.proto.MessageWriter output) throws IOException {
            if (hasEnabled()) {
                output.writeBool(1, isEnabled());
            }
        }

        @Override
        public int getSerializedSize() {
            int size = memoizedSize;
            if (size != -1) return size;

            size = 0;
            if (hasEnabled()) {
                size += com.jallador.proto.MessageWriter.computeBoolSize(1, isEnabled());
            }
            memoizedSize = size;
            return size;
        }

        /**
         * Copies enabled only when other set it, so an explicit false in other overwrites a true
         * here.
         */
        public void mergeFrom(Toggle other) {
            if (other.hasEnabled()) {
                setEnabled(other.isEnabled());
            }
        }

        @Override
        public void mergeFrom(com.jallador.proto.MessageReader input) throws IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return;
                    default:
                        input.skipField(tag);
                        break;
                    // Tag 8 is field 1 as a varint, decoded by readBool.
                    case 8: {
                        setEnabled(input.readBool());
                        break;
                    }
                }
            }
        }
    }

    /**
     * One string as field 1. Envelope embeds it as field 26, the highest field number Envelope
     * uses.
     */
    public static final class Description extends com.jallador.proto.Message {
        public static final Description DEFAULT_INSTANCE = new Description();

        private boolean descriptionSet;
        private String description = "";

        private int memoizedSize = -1;

        public boolean hasDescription() { return descriptionSet; }
        public String getDescription() { return description; }
        public Description setDescription(String value) {
            descriptionSet = true;
            description = value;
            return this;
        }

        @Override
        public void writeTo(com.jallador.proto.MessageWriter output) throws IOException {
            if (hasDescription()) {
                output.writeString(1, getDescription());
            }
        }

        @Override
        public int getSerializedSize() {
            int size = memoizedSize;
            if (size != -1) return size;

            size = 0;
            if (hasDescription()) {
                size += com.jallador.proto.MessageWriter.computeStringSize(1, getDescription());
            }
            memoizedSize = size;
            return size;
        }

        /**
         * Copies the description only when other set it. Envelope seeds a fresh Description with
         * this before reading a later field-26 occurrence.
         */
        public void mergeFrom(Description other) {
            if (other.hasDescription()) {
                setDescription(other.getDescription());
            }
        }

        @Override
        public void mergeFrom(com.jallador.proto.MessageReader input) throws IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return;
                    default:
                        input.skipField(tag);
                        break;
                    // Tag 10 is field 1 with wire type 2; a later occurrence replaces the earlier
                    // text.
                    case 10: {
                        setDescription(input.readString());
                        break;
                    }
                }
            }
        }
    }

    /**
     * One string as field 1. Envelope embeds it as field 13, the last number before Envelope's
     * numbering jumps to 20.
     */
    public static final class Text extends com.jallador.proto.Message {
        public static final Text DEFAULT_INSTANCE = new Text();

        private boolean textSet;
        private String text = "";

        private int memoizedSize = -1;

        public boolean hasText() { return textSet; }
        public String getText() { return text; }
        public Text setText(String value) {
            textSet = true;
            text = value;
            return this;
        }

        @Override
        public void writeTo(com.jallador.proto.MessageWriter output) throws IOException {
            if (hasText()) {
                output.writeString(1, getText());
            }
        }

        @Override
        public int getSerializedSize() {
            int size = memoizedSize;
            if (size != -1) return size;

            size = 0;
            if (hasText()) {
                size += com.jallador.proto.MessageWriter.computeStringSize(1, getText());
            }
            memoizedSize = size;
            return size;
        }

        /**
         * Envelope uses this to keep the text from an earlier field-13 occurrence when a later
         * occurrence carries no text of its own.
         */
        public void mergeFrom(Text other) {
            if (other.hasText()) {
                setText(other.getText());
            }
        }

        @Override
        public void mergeFrom(com.jallador.proto.MessageReader input) throws IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return;
                    default:
                        input.skipField(tag);
                        break;
                    case 10: {
                        setText(input.readString());
                        break;
                    }
                }
            }
        }
    }

    /**
     * Six optional fields: start time, end time and duration as varints, a title string, then
     * priority and flags as int32. Field numbers run 1, 2, 3, then 5, 6, 7; writeTo,
     * getSerializedSize and mergeFrom all leave out 4. Envelope embeds it as field 1.
     */
    public static final class Timing extends com.jallador.proto.Message {
        public static final Timing DEFAULT_INSTANCE = new Timing();

        private boolean startTimeSet;
        private int startTime = 0;
        private boolean endTimeSet;
        private int endTime = 0;
        private boolean durationSet;
        private int duration = 0;
        private boolean titleSet;
        private String title = "";
        private boolean prioritySet;
        private int priority = 0;
        private boolean flagsSet;
        private int flags = 0;

        private int memoizedSize = -1;

        public boolean hasStartTime() { return startTimeSet; }
        public int getStartTime() { return startTime; }
        public Timing setStartTime(int value) {
            startTimeSet = true;
            startTime = value;
            return this;
        }

        public boolean hasEndTime() { return endTimeSet; }
        public int getEndTime() { return endTime; }
        public Timing setEndTime(int value) {
            endTimeSet = true;
            endTime = value;
            return this;
        }

        public boolean hasDuration() { return durationSet; }
        public int getDuration() { return duration; }
        public Timing setDuration(int value) {
            durationSet = true;
            duration = value;
            return this;
        }

        public boolean hasTitle() { return titleSet; }
        public String getTitle() { return title; }
        public Timing setTitle(String value) {
            titleSet = true;
            title = value;
            return this;
        }

        public boolean hasPriority() { return prioritySet; }
        public int getPriority() { return priority; }
        public Timing setPriority(int value) {
            prioritySet = true;
            priority = value;
            return this;
        }

        public boolean hasFlags() { return flagsSet; }
        public int getFlags() { return flags; }
        public Timing setFlags(int value) {
            flagsSet = true;
            flags = value;
            return this;
        }

        /**
         * Duration goes through writeEnum while the other integers use writeInt32. mergeFrom reads
         * duration back with readEnum under tag 24.
         */
        @Override
        public void writeTo(com.jallador.proto.MessageWriter output) throws IOException {
            if (hasStartTime()) {
                output.writeInt32(1, getStartTime());
            }
            if (hasEndTime()) {
                output.writeInt32(2, getEndTime());
            }
            if (hasDuration()) {
                output.writeEnum(3, getDuration());
            }
            // After duration (field 3), the next number written is 5, for the title.
            if (hasTitle()) {
                output.writeString(5, getTitle());
            }
            if (hasPriority()) {
                output.writeInt32(6, getPriority());
            }
            if (hasFlags()) {
                output.writeInt32(7, getFlags());
            }
        }

        @Override
        public int getSerializedSize() {
            // The size is computed once. With only startTime 10 and endTime 20 set, each costs a
            // tag byte and a varint byte under the standard encoding, so 4 is cached.
            int size = memoizedSize;
            if (size != -1) return size;

            size = 0;
            if (hasStartTime()) {
                size += com.jallador.proto.MessageWriter.computeInt32Size(1, getStartTime());
            }
            if (hasEndTime()) {
                size += com.jallador.proto.MessageWriter.computeInt32Size(2, getEndTime());
            }
            if (hasDuration()) {
                size += com.jallador.proto.MessageWriter.computeEnumSize(3, getDuration());
            }
            if (hasTitle()) {
                size += com.jallador.proto.MessageWriter.computeStringSize(5, getTitle());
            }
            if (hasPriority()) {
                size += com.jallador.proto.MessageWriter.computeInt32Size(6, getPriority());
            }
            if (hasFlags()) {
                size += com.jallador.proto.MessageWriter.computeInt32Size(7, getFlags());
            }
            memoizedSize = size;
            return size;
        }

        /**
         * Checks each of the six flags on its own. Merging other {title="b", flags=2} into this
         * {startTime=10, title="a"} gives startTime 10, title "b" and flags 2.
         */
        public void mergeFrom(Timing other) {
            if (other.hasStartTime()) {
                setStartTime(other.getStartTime());
            }
            if (other.hasEndTime()) {
                setEndTime(other.getEndTime());
            }
            if (other.hasDuration()) {
                setDuration(other.getDuration());
            }
            if (other.hasTitle()) {
                setTitle(other.getTitle());
            }
            if (other.hasPriority()) {
                setPriority(other.getPriority());
            }
            if (other.hasFlags()) {
                setFlags(other.getFlags());
            }
        }

        @Override
        public void mergeFrom(com.jallador.proto.MessageReader input) throws IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return;
                    default:
                        input.skipField(tag);
                        break;
                    case 8: {
                        setStartTime(input.readInt32());
                        break;
                    }
                    case 16: {
                        setEndTime(input.readInt32());
                        break;
                    }
                    case 24: {
                        setDuration(input.readEnum());
                        break;
                    }
                    // Tag 42 is field 5 times eight (40) plus wire type 2, matching writeString(5,
                    // ...). A field-4 value, if one arrives, lands in the default branch and is
                    // skipped.
                    case 42: {
                        setTitle(input.readString());
                        break;
                    }
                    // Tags 48 and 56 are fields 6 and 7 as varints, read with readInt32 to match
                    // writeInt32.
                    case 48: {
                        setPriority(input.readInt32());
                        break;
                    }
                    case 56: {
                        setFlags(input.readInt32());
                        break;
                    }
                }
            }
        }
    }

    /**
     * Nine fields: an enabled flag, title and subtitle strings, a level, a version, a repeated
     * list of Profile children as field 6, a 64-bit timestamp, and code and note strings. Settings
     * keeps a list of Items as its field 5. Item has no mergeFrom(Item), so it is filled only by a
     * reader or by its setters.
     */
    public static final class Item extends com.jallador.proto.Message {
        public static final Item DEFAULT_INSTANCE = new Item();

        private boolean enabledSet;
        private boolean enabled = false;
        private boolean titleSet;
        private String title = "";
        private boolean subtitleSet;
        private String subtitle = "";
        private boolean levelSet;
        private int level = 0;
        private boolean versionSet;
        /**
         * version starts at 1, not 0. getVersion returns 1 while hasVersion is false, and because
         * writeTo skips unset fields, a message decoded by this class without field 5 also reports
         * 1. Calling setVersion(1) marks the field set, so it is then written.
         */
        private int version = 1;
        /**
         * Shared empty sentinel until the first addChildren call; identity with
         * FieldValues.EMPTY_LIST is what tells the two states apart.
         */
        private Vector children = com.jallador.proto.FieldValues.EMPTY_LIST;
        private boolean timestampSet;
        private long timestamp = 0L;
        private boolean codeSet;
        private String code = "";
        private boolean noteSet;
        private String note = "";

        private int memoizedSize = -1;

        public boolean hasEnabled() { return enabledSet; }
        public boolean isEnabled() { return enabled; }
        public Item setEnabled(boolean value) {
            enabledSet = true;
            enabled = value;
            return this;
        }

        public boolean hasTitle() { return titleSet; }
        public String getTitle() { return title; }
        public Item setTitle(String value) {
            titleSet = true;
            title = value;
            return this;
        }

        public boolean hasSubtitle() { return subtitleSet; }
        public String getSubtitle() { return subtitle; }
        public Item setSubtitle(String value) {
            subtitleSet = true;
            subtitle = value;
            return this;
        }

        public boolean hasLevel() { return levelSet; }
        public int getLevel() { return level; }
        public Item setLevel(int value) {
            levelSet = true;
            level = value;
            return this;
        }

        public boolean hasVersion() { return versionSet; }
        public int getVersion() { return version; }
        public Item setVersion(int value) {
            versionSet = true;
            version = value;
            return this;
        }

        /**
         * Returns the live vector. Before any child is added, this is the shared
         * FieldValues.EMPTY_LIST, which callers must not add to, because other messages start from
         * that same object.
         */
        public Vector getChildrenList() { return children; }
        public int getChildrenCount() { return children.size(); }
        /**
         * Casts the element to Profile; an index out of range throws from Vector.elementAt.
         */
        public Profile getChildren(int index) { return (Profile)children.elementAt(index); }
        public Item addChildren(Profile value) {
            // The first add replaces the sentinel with a private Vector, so the shared list stays
            // empty for every other message.
            if (children == com.jallador.proto.FieldValues.EMPTY_LIST) {
                children = new Vector();
            }
            children.addElement(value);
            return this;
        }

        public boolean hasTimestamp() { return timestampSet; }
        public long getTimestamp() { return timestamp; }
        public Item setTimestamp(long value) {
            timestampSet = true;
            timestamp = value;
            return this;
        }

        public boolean hasCode() { return codeSet; }
        public String getCode() { return code; }
        public Item setCode(String value) {
            codeSet = true;
            code = value;
            return this;
        }

        public boolean hasNote() { return noteSet; }
        public String getNote() { return note; }
        public Item setNote(String value) {
            noteSet = true;
            note = value;
            return this;
        }

        /**
         * Emits fields 1 to 9 in order. The loop that writes the children as field 6 sits between
         * version and timestamp, so the output keeps ascending field numbers.
         */
        @Override
        public void writeTo(com.jallador.proto.MessageWriter output) throws IOException {
            if (hasEnabled()) {
                output.writeBool(1, isEnabled());
            }
            if (hasTitle()) {
                output.writeString(2, getTitle());
            }
            if (hasSubtitle()) {
                output.writeString(3, getSubtitle());
            }
            if (hasLevel()) {
                output.writeInt32(4, getLevel());
            }
            if (hasVersion()) {
                output.writeEnum(5, getVersion());
            }
            for (Enumeration e = getChildrenList().elements(); e.hasMoreElements();) {
                Profile value = (Profile)e.nextElement();
                output.writeMessage(6, value);
            }
            if (hasTimestamp()) {
                // timestamp is the only 64-bit integer in Item. It is written with writeInt64, so
                // values beyond the int range are kept whole.
                output.writeInt64(7, getTimestamp());
            }
            if (hasCode()) {
                output.writeString(8, getCode());
            }
            if (hasNote()) {
                output.writeString(9, getNote());
            }
        }

        @Override
        public int getSerializedSize() {
            int size = memoizedSize;
            if (size != -1) return size;

            size = 0;
            if (hasEnabled()) {
                size += com.jallador.proto.MessageWriter.computeBoolSize(1, isEnabled());
            }
            if (hasTitle()) {
                size += com.jallador.proto.MessageWriter.computeStringSize(2, getTitle());
            }
            if (hasSubtitle()) {
                size += com.jallador.proto.MessageWriter.computeStringSize(3, getSubtitle());
            }
            if (hasLevel()) {
                size += com.jallador.proto.MessageWriter.computeInt32Size(4, getLevel());
            }
            if (hasVersion()) {
                size += com.jallador.proto.MessageWriter.computeEnumSize(5, getVersion());
            }
            // Adds one computeMessageSize term per child Profile; with no children, the loop adds
            // nothing.
            for (Enumeration e = getChildrenList().elements(); e.hasMoreElements();) {
                Profile value = (Profile)e.nextElement();
                size += com.jallador.proto.MessageWriter.computeMessageSize(6, value);
            }
            if (hasTimestamp()) {
                size += com.jallador.proto.MessageWriter.computeInt64Size(7, getTimestamp());
            }
            if (hasCode()) {
                size += com.jallador.proto.MessageWriter.computeStringSize(8, getCode());
            }
            if (hasNote()) {
                size += com.jallador.proto.MessageWriter.computeStringSize(9, getNote());
            }
            memoizedSize = size;
            return size;
        }

        @Override
        public void mergeFrom(com.jallador.proto.MessageReader input) throws IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return;
                    default:
                        input.skipField(tag);
                        break;
                    case 8: {
                        setEnabled(input.readBool());
                        break;
                    }
                    case 18: {
                        setTitle(input.readString());
                        break;
                    }
                    case 26: {
                        setSubtitle(input.readString());
                        break;
                    }
                    case 32: {
                        setLevel(input.readInt32());
                        break;
                    }
                    // Tag 40 is field 5 as a varint, read through readEnum to match writeEnum.
                    case 40: {
                        setVersion(input.readEnum());
                        break;
                    }
                    // Tag 50 is field 6 with wire type 2. Each occurrence makes a new Profile and
                    // appends it; children are not merged with one another.
                    case 50: {
                        Profile value = new Profile();
                        input.readMessage(value);
                        addChildren(value);
                        break;
                    }
                    // Tag 56 is field 7 as a varint, read with readInt64 to match writeInt64.
                    case 56: {
                        setTimestamp(input.readInt64());
                        break;
                    }
                    // Tags 66 and 74 are fields 8 and 9, both length-delimited strings.
                    case 66: {
                        setCode(input.readString());
                        break;
                    }
                    case 74: {
                        setNote(input.readString());
                        break;
                    }
                }
            }
        }
    }

    /**
     * Eight optional fields numbered 1 to 8 with no gaps: five strings and three int32 values.
     * Item, Bundle2 and GroupList keep lists of Profiles. Profile has no mergeFrom(Profile), so
     * when Bundle2 or GroupList copies its list in mergeFrom, both messages refer to the same
     * Profile objects.
     */
    public static final class Profile extends com.jallador.proto.Message {
        public static final Profile DEFAULT_INSTANCE = new Profile();

        private boolean nameSet;
        private String name = "";
        private boolean labelSet;
        private String label = "";
        private boolean countSet;
        private int count = 0;
        private boolean summarySet;
        private String summary = "";
        private boolean rankSet;
        private int rank = 0;
        private boolean scoreSet;
        private int score = 0;
        private boolean ownerSet;
        private String owner = "";
        private boolean regionSet;
        private String region = "";

        private int memoizedSize = -1;

        public boolean hasName() { return nameSet; }
        public String getName() { return name; }
        public Profile setName(String value) {
            nameSet = true;
            name = value;
            return this;
        }

        public boolean hasLabel() { return labelSet; }
        public String getLabel() { return label; }
        public Profile setLabel(String value) {
            labelSet = true;
            label = value;
            return this;
        }

        public boolean hasCount() { return countSet; }
        public int getCount() { return count; }
        public Profile setCount(int value) {
            countSet = true;
            count = value;
            return this;
        }

        public boolean hasSummary() { return summarySet; }
        public String getSummary() { return summary; }
        public Profile setSummary(String value) {
            summarySet = true;
            summary = value;
            return this;
        }

        public boolean hasRank() { return rankSet; }
        public int getRank() { return rank; }
        public Profile setRank(int value) {
            rankSet = true;
            rank = value;
            return this;
        }

        public boolean hasScore() { return scoreSet; }
        public int getScore() { return score; }
        public Profile setScore(int value) {
            scoreSet = true;
            score = value;
            return this;
        }

        public boolean hasOwner() { return ownerSet; }
        public String getOwner() { return owner; }
        public Profile setOwner(String value) {
            ownerSet = true;
            owner = value;
            return this;
        }

        public boolean hasRegion() { return regionSet; }
        public String getRegion() { return region; }
        public Profile setRegion(String value) {
            regionSet = true;
            region = value;
            return this;
        }

        @Override
        public void writeTo(com.jallador.proto.MessageWriter output) throws IOException {
            if (hasName()) {
                output.writeString(1, getName());
            }
            if (hasLabel()) {
                output.writeString(2, getLabel());
            }
            if (hasCount()) {
                output.writeInt32(3, getCount());
            }
            if (hasSummary()) {
                output.writeString(4, getSummary());
            }
            if (hasRank()) {
                output.writeInt32(5, getRank());
            }
            if (hasScore()) {
                output.writeInt32(6, getScore());
            }
            if (hasOwner()) {
                output.writeString(7, getOwner());
            }
            if (hasRegion()) {
                output.writeString(8, getRegion());
            }
        }

        @Override
        public int getSerializedSize() {
            // With only name "ab" and count 7 set, the standard encoding gives 4 bytes for the
            // name (tag, length, two bytes) and 2 for the count, so 6 is cached.
            int size = memoizedSize;
            if (size != -1) return size;

            size = 0;
            if (hasName()) {
                size += com.jallador.proto.MessageWriter.computeStringSize(1, getName());
            }
            if (hasLabel()) {
                size += com.jallador.proto.MessageWriter.computeStringSize(2, getLabel());
            }
            if (hasCount()) {
                size += com.jallador.proto.MessageWriter.computeInt32Size(3, getCount());
            }
            if (hasSummary()) {
                size += com.jallador.proto.MessageWriter.computeStringSize(4, getSummary());
            }
            if (hasRank()) {
                size += com.jallador.proto.MessageWriter.computeInt32Size(5, getRank());
            }
            if (hasScore()) {
                size += com.jallador.proto.MessageWriter.computeInt32Size(6, getScore());
            }
            if (hasOwner()) {
                size += com.jallador.proto.MessageWriter.computeStringSize(7, getOwner());
            }
            if (hasRegion()) {
                size += com.jallador.proto.MessageWriter.computeStringSize(8, getRegion());
            }
            memoizedSize = size;
            return size;
        }

        @Override
        public void mergeFrom(com.jallador.proto.MessageReader input) throws IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return;
                    default:
                        input.skipField(tag);
                        break;
                    // Tags follow field times eight plus wire type. The strings arrive under tags
                    // 10, 18, 34, 58 and 66 with wire type 2, and the integers under 24, 40 and 48
                    // with wire type 0.
                    case 10: {
                        setName(input.readString());
                        break;
                    }
                    case 18: {
                        setLabel(input.readString());
                        break;
                    }
                    case 24: {
                        setCount(input.readInt32());
                        break;
                    }
                    case 34: {
                        setSummary(input.readString());
                        break;
                    }
                    case 40: {
                        setRank(input.readInt32());
                        break;
                    }
                    case 48: {
                        setScore(input.readInt32());
                        break;
                    }
                    case 58: {
                        setOwner(input.readString());
                        break;
                    }
                    case 66: {
                        setRegion(input.readString());
                        break;
                    }
                }
            }
        }
    }

    /**
     * Carries two repeated lists: Profile items as field 1 and Record extras as field 2. Envelope
     * embeds it as field 21.
     */
    public static final class Bundle2 extends com.jallador.proto.Message {
        public static final Bundle2 DEFAULT_INSTANCE = new Bundle2();

        /**
         * Both lists start as the shared sentinel and are replaced independently, so one can be
         * private while the other is still shared.
         */
        private Vector items = com.jallador.proto.FieldValues.EMPTY_LIST;
        private Vector extras = com.jallador.proto.FieldValues.EMPTY_LIST;

        private int memoizedSize = -1;

        public Vector getItemsList() { return items; }
        public int getItemsCount() { return items.size(); }
        public Profile getItems(int index) { return (Profile)items.elementAt(index); }
        public Bundle2 addItems(Profile value) {
            // Identity with the sentinel, not emptiness, triggers the swap to a private Vector.
            // addExtras below does the same for its own list.
            if (items == com.jallador.proto.FieldValues.EMPTY_LIST) {
                items = new Vector();
            }
            items.addElement(value);
            return this;
        }

        public Vector getExtrasList() { return extras; }
        public int getExtrasCount() { return extras.size(); }
        public Record getExtras(int index) { return (Record)extras.elementAt(index); }
        public Bundle2 addExtras(Record value) {
            if (extras == com.jallador.proto.FieldValues.EMPTY_LIST) {
                extras = new Vector();
            }
            extras.addElement(value);
            return this;
        }

        /**
         * All items are written before any extras, so field-1 records come before field-2 records
         * on the wire.
         */
        @Override
        public void writeTo(com.jallador.proto.MessageWriter output) throws IOException {
            for (Enumeration e = getItemsList().elements(); e.hasMoreElements();) {
                Profile value = (Profile)e.nextElement();
                output.writeMessage(1, value);
            }
            for (Enumeration e = getExtrasList().elements(); e.hasMoreElements();) {
                Record value = (Record)e.nextElement();
                output.writeMessage(2, value);
            }
        }

        @Override
        public int getSerializedSize() {
            // Sums the nested sizes of both lists; an instance with neither list filled caches 0.
            int size = memoizedSize;
            if (size != -1) return size;

            size = 0;
            for (Enumeration e = getItemsList().elements(); e.hasMoreElements();) {
                Profile value = (Profile)e.nextElement();
                size += com.jallador.proto.MessageWriter.computeMessageSize(1, value);
            }
            for (Enumeration e = getExtrasList().elements(); e.hasMoreElements();) {
                Record value = (Record)e.nextElement();
                size += com.jallador.proto.MessageWriter.computeMessageSize(2, value);
            }
            memoizedSize = size;
            return size;
        }

        /**
         * When this list is empty, it becomes a copy of the other message's vector, so the two
         * messages never hold the same Vector. If both sides are non-empty, the lists are combined
         * through FieldValues.appendAll. An empty source leaves this list as it was, so the shared
         * EMPTY sentinel is only ever swapped out by the add methods or by a copy of a non-empty
         * vector.
         */
        public void mergeFrom(Bundle2 other) {
            if (!other.items.isEmpty()) {
                if (items.isEmpty()) {
                    // The Vector copy constructor puts the same Profile references into a new
                    // Vector, so the lists are separate but the elements are shared with other.
                    items = new Vector(other.items);
                } else {
                    // Reaching this branch means items is non-empty and therefore a private
                    // Vector, so appendAll never writes into the shared sentinel.
                    com.jallador.proto.FieldValues.appendAll(items, other.items);
                }
            }
            if (!other.extras.isEmpty()) {
                if (extras.isEmpty()) {
                    extras = new Vector(other.extras);
                } else {
                    com.jallador.proto.FieldValues.appendAll(extras, other.extras);
                }
            }
        }

        @Override
        public void mergeFrom(com.jallador.proto.MessageReader input) throws IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return;
                    default:
                        input.skipField(tag);
                        break;
                    // Tag 10 is field 1 with wire type 2, and each occurrence appends one new
                    // Profile. Tag 18 below does the same for Record extras under field 2.
                    case 10: {
                        Profile value = new Profile();
                        input.readMessage(value);
                        addItems(value);
                        break;
                    }
                    case 18: {
                        Record value = new Record();
                        input.readMessage(value);
                        addExtras(value);
                        break;
                    }
                }
            }
        }
    }

    /**
     * A string and two int32 values as fields 1 to 3; Bundle2 keeps these as its extras list.
     * Because there is no mergeFrom(Record), the copy path of Bundle2.mergeFrom carries Record
     * objects over by reference instead of combining their fields.
     */
    public static final class Record extends com.jallador.proto.Message {
        public static final Record DEFAULT_INSTANCE = new Record();

        private boolean textSet;
        private String text = "";
        private boolean numberSet;
        private int number = 0;
        private boolean otherSet;
        private int other = 0;

        private int memoizedSize = -1;

        public boolean hasText() { return textSet; }
        public String getText() { return text; }
        public Record setText(String value) {
            textSet = true;
            text = value;
            return this;
        }

        public boolean hasNumber() { return numberSet; }
        public int getNumber() { return number; }
        public Record setNumber(int value) {
            numberSet = true;
            number = value;
            return this;
        }

        public boolean hasOther() { return otherSet; }
        public int getOther() { return other; }
        public Record setOther(int value) {
            otherSet = true;
            other = value;
            return this;
        }

        @Override
        public void writeTo(com.jallador.proto.MessageWriter output) throws IOException {
            if (hasText()) {
                output.writeString(1, getText());
            }
            if (hasNumber()) {
                output.writeInt32(2, getNumber());
            }
            if (hasOther()) {
                output.writeInt32(3, getOther());
            }
        }

        @Override
        public int getSerializedSize() {
            int size = memoizedSize;
            if (size != -1) return size;

            size = 0;
            if (hasText()) {
                size += com.jallador.proto.MessageWriter.computeStringSize(1, getText());
            }
            if (hasNumber()) {
                size += com.jallador.proto.MessageWriter.computeInt32Size(2, getNumber());
            }
            if (hasOther()) {
                size += com.jallador.proto.MessageWriter.computeInt32Size(3, getOther());
            }
            memoizedSize = size;
            return size;
        }

        /**
         * Tags 10, 16 and 24 are fields 1, 2 and 3: one string with wire type 2, followed by two
         * varints.
         */
        @Override
        public void mergeFrom(com.jallador.proto.MessageReader input) throws IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return;
                    default:
                        input.skipField(tag);
                        break;
                    case 10: {
                        setText(input.readString());
                        break;
                    }
                    case 16: {
                        setNumber(input.readInt32());
                        break;
                    }
                    case 24: {
                        setOther(input.readInt32());
                        break;
                    }
                }
            }
        }
    }

    /**
     * Name, label and tag strings, a priority, a repeated list of Items as field 5, and a weight
     * as field 6. Envelope embeds it as field 20.
     */
    public static final class Settings extends com.jallador.proto.Message {
        public static final Settings DEFAULT_INSTANCE = new Settings();

        private boolean nameSet;
        private String name = "";
        private boolean labelSet;
        private String label = "";
        private boolean tagSet;
        private String tag = "";
        private boolean prioritySet;
        private int priority = 0;
        /**
         * Shared sentinel until addEntries or mergeFrom replaces it.
         */
        private Vector entries = com.jallador.proto.FieldValues.EMPTY_LIST;
        private boolean weightSet;
        private int weight = 0;

        private int memoizedSize = -1;

        public boolean hasName() { return nameSet; }
        public String getName() { return name; }
        public Settings setName(String value) {
            nameSet = true;
            name = value;
            return this;
        }

        public boolean hasLabel() { return labelSet; }
        public String getLabel() { return label; }
        public Settings setLabel(String value) {
            labelSet = true;
            label = value;
            return this;
        }

        public boolean hasTag() { return tagSet; }
        public String getTag() { return tag; }
        public Settings setTag(String value) {
            tagSet = true;
            tag = value;
            return this;
        }

        public boolean hasPriority() { return prioritySet; }
        public int getPriority() { return priority; }
        public Settings setPriority(int value) {
            prioritySet = true;
            priority = value;
            return this;
        }

        public Vector getEntriesList() { return entries; }
        public int getEntriesCount() { return entries.size(); }
        public Item getEntries(int index) { return (Item)entries.elementAt(index); }
        public Settings addEntries(Item value) {
            // Identity with the sentinel, not emptiness, triggers the swap to a private Vector on
            // the first add.
            if (entries == com.jallador.proto.FieldValues.EMPTY_LIST) {
                entries = new Vector();
            }
            entries.addElement(value);
            return this;
        }

        public boolean hasWeight() { return weightSet; }
        public int getWeight() { return weight; }
        public Settings setWeight(int value) {
            weightSet = true;
            weight = value;
            return this;
        }

        /**
         * Fields come out in ascending number: strings 1 to 3, priority 4, one field-5 record per
         * Item, then weight 6.
         */
        @Override
        public void writeTo(com.jallador.proto.MessageWriter output) throws IOException {
            if (hasName()) {
                output.writeString(1, getName());
            }
            if (hasLabel()) {
                output.writeString(2, getLabel());
            }
            if (hasTag()) {
                output.writeString(3, getTag());
            }
            if (hasPriority()) {
                output.writeInt32(4, getPriority());
            }
            for (Enumeration e = getEntriesList().elements(); e.hasMoreElements();) {
                Item value = (Item)e.nextElement();
                output.writeMessage(5, value);
            }
            if (hasWeight()) {
                output.writeInt32(6, getWeight());
            }
        }

        @Override
        public int getSerializedSize() {
            int size = memoizedSize;
            if (size != -1) return size;

            size = 0;
            if (hasName()) {
                size += com.jallador.proto.MessageWriter.computeStringSize(1, getName());
            }
            if (hasLabel()) {
                size += com.jallador.proto.MessageWriter.computeStringSize(2, getLabel());
            }
            if (hasTag()) {
                size += com.jallador.proto.MessageWriter.computeStringSize(3, getTag());
            }
            if (hasPriority()) {
                size += com.jallador.proto.MessageWriter.computeInt32Size(4, getPriority());
            }
            for (Enumeration e = getEntriesList().elements(); e.hasMoreElements();) {
                Item value = (Item)e.nextElement();
                size += com.jallador.proto.MessageWriter.computeMessageSize(5, value);
            }
            if (hasWeight()) {
                size += com.jallador.proto.MessageWriter.computeInt32Size(6, getWeight());
            }
            memoizedSize = size;
            return size;
        }

        /**
         * Scalar fields are copied only when set in other. Merging other {name="n", weight=3} into
         * this {name="m", priority=1} gives name "n", priority 1 and weight 3.
         */
        public void mergeFrom(Settings other) {
            if (other.hasName()) {
                setName(other.getName());
            }
            if (other.hasLabel()) {
                setLabel(other.getLabel());
            }
            if (other.hasTag()) {
                setTag(other.getTag());
            }
            if (other.hasPriority()) {
                setPriority(other.getPriority());
            }
            // Entries follow the Bundle2 rule. An empty list here becomes a copy of other's
            // vector. An empty source changes nothing.
            if (!other.entries.isEmpty()) {
                if (entries.isEmpty()) {
                    entries = new Vector(other.entries);
                } else {
                    com.jallador.proto.FieldValues.appendAll(entries, other.entries);
                }
            }
            if (other.hasWeight()) {
                setWeight(other.getWeight());
            }
        }

        @Override
        public void mergeFrom(com.jallador.proto.MessageReader input) throws IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return;
                    default:
                        input.skipField(tag);
                        break;
                    case 10: {
                        setName(input.readString());
                        break;
                    }
                    case 18: {
                        setLabel(input.readString());
                        break;
                    }
                    case 26: {
                        setTag(input.readString());
                        break;
                    }
                    case 32: {
                        setPriority(input.readInt32());
                        break;
                    }
                    // Tag 42 is field 5 with wire type 2; each occurrence appends one new Item.
                    case 42: {
                        Item value = new Item();
                        input.readMessage(value);
                        addEntries(value);
                        break;
                    }
                    // Tag 48 is field 6 as a varint, for weight.
                    case 48: {
                        setWeight(input.readInt32());
                        break;
                    }
                }
            }
        }
    }

    /**
     * One repeated list of Profiles as field 1. Envelope embeds it as field 23.
     */
    public static final class GroupList extends com.jallador.proto.Message {
        public static final GroupList DEFAULT_INSTANCE = new GroupList();

        private Vector groups = com.jallador.proto.FieldValues.EMPTY_LIST;

        private int memoizedSize = -1;

        public Vector getGroupsList() { return groups; }
        public int getGroupsCount() { return groups.size(); }
        public Profile getGroups(int index) { return (Profile)groups.elementAt(index); }
        public GroupList addGroups(Profile value) {
            // Identity with the sentinel, not emptiness, triggers the swap to a private Vector.
            if (groups == com.jallador.proto.FieldValues.EMPTY_LIST) {
                groups = new Vector();
            }
            groups.addElement(value);
            return this;
        }

        @Override
        public void writeTo(com.jallador.proto.MessageWriter output) throws IOException {
            for (Enumeration e = getGroupsList().elements(); e.hasMoreElements();) {
                Profile value = (Profile)e.nextElement();
                output.writeMessage(1, value);
            }
        }

        @Override
        public int getSerializedSize() {
            int size = memoizedSize;
            if (size != -1) return size;

            size = 0;
            // One computeMessageSize term per Profile: three groups give three terms, and no
            // groups give a cached 0.
            for (Enumeration e = getGroupsList().elements(); e.hasMoreElements();) {
                Profile value = (Profile)e.nextElement();
                size += com.jallador.proto.MessageWriter.computeMessageSize(1, value);
            }
            memoizedSize = size;
            return size;
        }

        public void mergeFrom(GroupList other) {
            // Same rule as Bundle2. When this list is empty, it becomes a copy of other's
            // non-empty vector.
            if (!other.groups.isEmpty()) {
                if (groups.isEmpty()) {
                    groups = new Vector(other.groups);
                } else {
                    com.jallador.proto.FieldValues.appendAll(groups, other.groups);
                }
            }
        }

        @Override
        public void mergeFrom(com.jallador.proto.MessageReader input) throws IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return;
                    default:
                        input.skipField(tag);
                        break;
                    // Tag 10 is field 1 with wire type 2; each occurrence appends one new Profile.
                    case 10: {
                        Profile value = new Profile();
                        input.readMessage(value);
                        addGroups(value);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Wraps one 64-bit integer as field 1. Envelope embeds it as field 22.
     */
    public static final class LongValue extends com.jallador.proto.Message {
        public static final LongValue DEFAULT_INSTANCE = new LongValue();

        private boolean valueSet;
        private long value = 0L;

        private int memoizedSize = -1;

        public boolean hasValue() { return valueSet; }
        public long getValue() { return value; }
        /**
         * this.value reaches the field past the parameter of the same name.
         */
        public LongValue setValue(long value) {
            valueSet = true;
            this.value = value;
            return this;
        }

        @Override
        public void writeTo(com.jallador.proto.MessageWriter output) throws IOException {
            if (hasValue()) {
                output.writeInt64(1, getValue());
            }
        }

        @Override
        public int getSerializedSize() {
            int size = memoizedSize;
            if (size != -1) return size;

            size = 0;
            // For value 300, the standard encoding spends one tag byte and two varint bytes, so 3
            // is cached.
            if (hasValue()) {
                size += com.jallador.proto.MessageWriter.computeInt64Size(1, getValue());
            }
            memoizedSize = size;
            return size;
        }

        /**
         * Replaces the value only when other set it, so an explicit 0 in other overwrites a
         * non-zero value here.
         */
        public void mergeFrom(LongValue other) {
            if (other.hasValue()) {
                setValue(other.getValue());
            }
        }

        @Override
        public void mergeFrom(com.jallador.proto.MessageReader input) throws IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return;
                    default:
                        input.skipField(tag);
                        break;
                    case 8: {
                        setValue(input.readInt64());
                        break;
                    }
                }
            }
        }
    }

    /**
     * One boolean as field 1, read back through getFlag rather than an is-prefixed getter.
     * Envelope embeds it as field 24.
     */
    public static final class Flag extends com.jallador.proto.Message {
        public static final Flag DEFAULT_INSTANCE = new Flag();

        private boolean flagSet;
        private boolean flag = false;

        private int memoizedSize = -1;

        public boolean hasFlag() { return flagSet; }
        public boolean getFlag() { return flag; }
        public Flag setFlag(boolean value) {
            flagSet = true;
            flag = value;
            return this;
        }

        @Override
        public void writeTo(com.jallador.proto.MessageWriter output) throws IOException {
            if (hasFlag()) {
                output.writeBool(1, getFlag());
            }
        }

        @Override
        public int getSerializedSize() {
            int size = memoizedSize;
            if (size != -1) return size;

            size = 0;
            if (hasFlag()) {
                size += com.jallador.proto.MessageWriter.computeBoolSize(1, getFlag());
            }
            memoizedSize = size;
            return size;
        }

        /**
         * An explicit false in other replaces a true here, because the flag, not the value, is
         * tested.
         */
        public void mergeFrom(Flag other) {
            if (other.hasFlag()) {
                setFlag(other.getFlag());
            }
        }

        @Override
        public void mergeFrom(com.jallador.proto.MessageReader input) throws IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return;
                    default:
                        input.skipField(tag);
                        break;
                    // Tag 8 is field 1 as a varint, decoded by readBool.
                    case 8: {
                        setFlag(input.readBool());
                        break;
                    }
                }
            }
        }
    }

    /**
     * A priority as field 1 and a repeated list of Pairs as field 2. Envelope embeds it as field
     * 11.
     */
    public static final class Batch extends com.jallador.proto.Message {
        public static final Batch DEFAULT_INSTANCE = new Batch();

        private boolean prioritySet;
        private int priority = 0;
        private Vector entries = com.jallador.proto.FieldValues.EMPTY_LIST;

        private int memoizedSize = -1;

        public boolean hasPriority() { return prioritySet; }
        public int getPriority() { return priority; }
        public Batch setPriority(int value) {
            prioritySet = true;
            priority = value;
            return this;
        }

        public Vector getEntriesList() { return entries; }
        public int getEntriesCount() { return entries.size(); }
        public Pair getEntries(int index) { return (Pair)entries.elementAt(index); }
        public Batch addEntries(Pair value) {
            // Identity with the sentinel triggers the swap to a private Vector on the first add.
            if (entries == com.jallador.proto.FieldValues.EMPTY_LIST) {
                entries = new Vector();
            }
            entries.addElement(value);
            return this;
        }

        /**
         * Priority is written before the Pair records, keeping field 1 ahead of field 2.
         */
        @Override
        public void writeTo(com.jallador.proto.MessageWriter output) throws IOException {
            if (hasPriority()) {
                output.writeInt32(1, getPriority());
            }
            for (Enumeration e = getEntriesList().elements(); e.hasMoreElements();) {
                Pair value = (Pair)e.nextElement();
                output.writeMessage(2, value);
            }
        }

        @Override
        public int getSerializedSize() {
            int size = memoizedSize;
            if (size != -1) return size;

            size = 0;
            if (hasPriority()) {
                size += com.jallador.proto.MessageWriter.computeInt32Size(1, getPriority());
            }
            for (Enumeration e = getEntriesList().elements(); e.hasMoreElements();) {
                Pair value = (Pair)e.nextElement();
                size += com.jallador.proto.MessageWriter.computeMessageSize(2, value);
            }
            memoizedSize = size;
            return size;
        }

        /**
         * Priority is replaced only when other set it. The Pair objects themselves are never
         * combined, since Pair has no merge method; they are only listed.
         */
        public void mergeFrom(Batch other) {
            if (other.hasPriority()) {
                setPriority(other.getPriority());
            }
            // Same rule as Bundle2. When this list is empty, it becomes a copy of other's
            // non-empty vector.
            if (!other.entries.isEmpty()) {
                if (entries.isEmpty()) {
                    entries = new Vector(other.entries);
                } else {
                    com.jallador.proto.FieldValues.appendAll(entries, other.entries);
                }
            }
        }

        @Override
        public void mergeFrom(com.jallador.proto.MessageReader input) throws IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return;
                    default:
                        input.skipField(tag);
                        break;
                    // Tag 8 is field 1 as a varint. Tag 18 below is field 2 with wire type 2, and
                    // each of its occurrences appends one new Pair.
                    case 8: {
                        setPriority(input.readInt32());
                        break;
                    }
                    case 18: {
                        Pair value = new Pair();
                        input.readMessage(value);
                        addEntries(value);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Top-level message made mostly of single embedded messages of the other classes, plus an
     * int32 revision. Field numbers run 1 to 13 and then 20 to 26. Settings2 keeps lists of
     * Envelopes, and parseFrom builds one from a reader.
     */
    public static final class Envelope extends com.jallador.proto.Message {
        public static final Envelope DEFAULT_INSTANCE = new Envelope();

        private boolean timingSet;
        /**
         * Unset message fields point at the shared DEFAULT_INSTANCE of their class, so the message
         * getters of a fresh Envelope do not return null. hasTiming and its sibling has-methods,
         * not the returned object, tell whether a field is present.
         */
        private Timing timing = Timing.DEFAULT_INSTANCE;
        private boolean coordinatesSet;
        private Coordinates coordinates = Coordinates.DEFAULT_INSTANCE;
        private boolean dimensionsSet;
        private Dimensions dimensions = Dimensions.DEFAULT_INSTANCE;
        private boolean placementSet;
        private Placement placement = Placement.DEFAULT_INSTANCE;
        private boolean slotSet;
        private Slot slot = Slot.DEFAULT_INSTANCE;
        private boolean captionSet;
        private Caption caption = Caption.DEFAULT_INSTANCE;
        private boolean measureSet;
        private Measure measure = Measure.DEFAULT_INSTANCE;
        private boolean indexSet;
        private Index index = Index.DEFAULT_INSTANCE;
        private boolean counterSet;
        private Counter counter = Counter.DEFAULT_INSTANCE;
        private boolean toggleSet;
        private Toggle toggle = Toggle.DEFAULT_INSTANCE;
        private boolean batchSet;
        private Batch batch = Batch.DEFAULT_INSTANCE;
        private boolean headerSet;
        private Header2 header = Header2.DEFAULT_INSTANCE;
        private boolean textSet;
        private Text text = Text.DEFAULT_INSTANCE;
        private boolean settingsSet;
        private Settings settings = Settings.DEFAULT_INSTANCE;
        private boolean bundleSet;
        private Bundle2 bundle = Bundle2.DEFAULT_INSTANCE;
        private boolean longValueSet;
        private LongValue longValue = LongValue.DEFAULT_INSTANCE;
        private boolean groupsSet;
        private GroupList groups = GroupList.DEFAULT_INSTANCE;
        private boolean flagSet;
        private Flag flag = Flag.DEFAULT_INSTANCE;
        private boolean revisionSet;
        /**
         * revision is the one plain scalar in Envelope; it is written with writeInt32 as field 25
         * rather than wrapped in a message.
         */
        private int revision = 0;
        private boolean descriptionSet;
        private Description description = Description.DEFAULT_INSTANCE;

        private int memoizedSize = -1;

        public boolean hasTiming() { return timingSet; }
        public Timing getTiming() { return timing; }
        /**
         * Stores the given object itself with no copy, so changes made later through the caller's
         * reference are part of this Envelope too.
         */
        public Envelope setTiming(Timing value) {
            timingSet = true;
            timing = value;
            return this;
        }

        public boolean hasCoordinates() { return coordinatesSet; }
        public Coordinates getCoordinates() { return coordinates; }
        public Envelope setCoordinates(Coordinates value) {
            coordinatesSet = true;
            coordinates = value;
            return this;
        }

        public boolean hasDimensions() { return dimensionsSet; }
        public Dimensions getDimensions() { return dimensions; }
        public Envelope setDimensions(Dimensions value) {
            dimensionsSet = true;
            dimensions = value;
            return this;
        }

        public boolean hasPlacement() { return placementSet; }
        public Placement getPlacement() { return placement; }
        public Envelope setPlacement(Placement value) {
            placementSet = true;
            placement = value;
            return this;
        }

        public boolean hasSlot() { return slotSet; }
        public Slot getSlot() { return slot; }
        public Envelope setSlot(Slot value) {
            slotSet = true;
            slot = value;
            return this;
        }

        public boolean hasCaption() { return captionSet; }
        public Caption getCaption() { return caption; }
        public Envelope setCaption(Caption value) {
            captionSet = true;
            caption = value;
            return this;
        }

        public boolean hasMeasure() { return measureSet; }
        public Measure getMeasure() { return measure; }
        public Envelope setMeasure(Measure value) {
            measureSet = true;
            measure = value;
            return this;
        }

        public boolean hasIndex() { return indexSet; }
        public Index getIndex() { return index; }
        public Envelope setIndex(Index value) {
            indexSet = true;
            index = value;
            return this;
        }

        public boolean hasCounter() { return counterSet; }
        public Counter getCounter() { return counter; }
        public Envelope setCounter(Counter value) {
            counterSet = true;
            counter = value;
            return this;
        }

        public boolean hasToggle() { return toggleSet; }
        public Toggle getToggle() { return toggle; }
        public Envelope setToggle(Toggle value) {
            toggleSet = true;
            toggle = value;
            return this;
        }

        public boolean hasBatch() { return batchSet; }
        public Batch getBatch() { return batch; }
        public Envelope setBatch(Batch value) {
            batchSet = true;
            batch = value;
            return this;
        }

        public boolean hasHeader() { return headerSet; }
        public Header2 getHeader() { return header; }
        public Envelope setHeader(Header2 value) {
            headerSet = true;
            header = value;
            return this;
        }

        public boolean hasText() { return textSet; }
        public Text getText() { return text; }
        public Envelope setText(Text value) {
            textSet = true;
            text = value;
            return this;
        }

        public boolean hasSettings() { return settingsSet; }
        public Settings getSettings() { return settings; }
        public Envelope setSettings(Settings value) {
            settingsSet = true;
            settings = value;
            return this;
        }

        public boolean hasBundle() { return bundleSet; }
        public Bundle2 getBundle() { return bundle; }
        public Envelope setBundle(Bundle2 value) {
            bundleSet = true;
            bundle = value;
            return this;
        }

        public boolean hasLongValue() { return longValueSet; }
        public LongValue getLongValue() { return longValue; }
        public Envelope setLongValue(LongValue value) {
            longValueSet = true;
            longValue = value;
            return this;
        }

        public boolean hasGroups() { return groupsSet; }
        public GroupList getGroups() { return groups; }
        public Envelope setGroups(GroupList value) {
            groupsSet = true;
            groups = value;
            return this;
        }

        public boolean hasFlag() { return flagSet; }
        public Flag getFlag() { return flag; }
        public Envelope setFlag(Flag value) {
            flagSet = true;
            flag = value;
            return this;
        }

        public boolean hasRevision() { return revisionSet; }
        public int getRevision() { return revision; }
        public Envelope setRevision(int value) {
            revisionSet = true;
            revision = value;
            return this;
        }

        public boolean hasDescription() { return descriptionSet; }
        public Description getDescription() { return description; }
        public Envelope setDescription(Description value) {
            descriptionSet = true;
            description = value;
            return this;
        }

        /**
         * Writes each embedded message that is set with writeMessage, as a length-delimited field
         * holding its bytes. An unset field is skipped even though its getter returns a default
         * instance.
         */
        @Override
        public void writeTo(com.jallador.proto.MessageWriter output) throws IOException {
            if (hasTiming()) {
                output.writeMessage(1, getTiming());
            }
            if (hasCoordinates()) {
                output.writeMessage(2, getCoordinates());
            }
            if (hasDimensions()) {
                output.writeMessage(3, getDimensions());
            }
            if (hasPlacement()) {
                output.writeMessage(4, getPlacement());
            }
            if (hasSlot()) {
                output.writeMessage(5, getSlot());
            }
            if (hasCaption()) {
                output.writeMessage(6, getCaption());
            }
            if (hasMeasure()) {
                output.writeMessage(7, getMeasure());
            }
            if (hasIndex()) {
                output.writeMessage(8, getIndex());
            }
            if (hasCounter()) {
                output.writeMessage(9, getCounter());
            }
            if (hasToggle()) {
                output.writeMessage(10, getToggle());
            }
            if (hasBatch()) {
                output.writeMessage(11, getBatch());
            }
            if (hasHeader()) {
                output.writeMessage(12, getHeader());
            }
            if (hasText()) {
                output.writeMessage(13, getText());
            }
            // Field numbers jump from 13 to 20 here. The tags in mergeFrom are built from these
            // numbers, so a number changed on this side alone would make that field unreadable by
            // mergeFrom.
            if (hasSettings()) {
                output.writeMessage(20, getSettings());
            }
            if (hasBundle()) {
                output.writeMessage(21, getBundle());
            }
            if (hasLongValue()) {
                output.writeMessage(22, getLongValue());
            }
            if (hasGroups()) {
                output.writeMessage(23, getGroups());
            }
            if (hasFlag()) {
                output.writeMessage(24, getFlag());
            }
            // Revision is written directly as a varint under field 25, with no nested message.
            if (hasRevision()) {
                output.writeInt32(25, getRevision());
            }
            if (hasDescription()) {
                output.writeMessage(26, getDescription());
            }
        }

        @Override
        public int getSerializedSize() {
            // Computed once and cached, as in the other classes. Under the standard encoding, each
            // embedded field adds computeMessageSize, which counts its tag, its length prefix and
            // the nested size.
            int size = memoizedSize;
            if (size != -1) return size;

            size = 0;
            if (hasTiming()) {
                size += com.jallador.proto.MessageWriter.computeMessageSize(1, getTiming());
            }
            if (hasCoordinates()) {
                size += com.jallador.proto.MessageWriter.computeMessageSize(2, getCoordinates());
            }
            if (hasDimensions()) {
                size += com.jallador.proto.MessageWriter.computeMessageSize(3, getDimensions());
            }
            if (hasPlacement()) {
                size += com.jallador.proto.MessageWriter.computeMessageSize(4, getPlacement());
            }
            if (hasSlot()) {
                size += com.jallador.proto.MessageWriter.computeMessageSize(5, getSlot());
            }
            if (hasCaption()) {
                size += com.jallador.proto.MessageWriter.computeMessageSize(6, getCaption());
            }
            if (hasMeasure()) {
                size += com.jallador.proto.MessageWriter.computeMessageSize(7, getMeasure());
            }
            if (hasIndex()) {
                size += com.jallador.proto.MessageWriter.computeMessageSize(8, getIndex());
            }
            if (hasCounter()) {
                size += com.jallador.proto.MessageWriter.computeMessageSize(9, getCounter());
            }
            if (hasToggle()) {
                size += com.jallador.proto.MessageWriter.computeMessageSize(10, getToggle());
            }
            if (hasBatch()) {
                size += com.jallador.proto.MessageWriter.computeMessageSize(11, getBatch());
            }
            if (hasHeader()) {
                size += com.jallador.proto.MessageWriter.computeMessageSize(12, getHeader());
            }
            if (hasText()) {
                size += com.jallador.proto.MessageWriter.computeMessageSize(13, getText());
            }
            if (hasSettings()) {
                size += com.jallador.proto.MessageWriter.computeMessageSize(20, getSettings());
            }
            if (hasBundle()) {
                size += com.jallador.proto.MessageWriter.computeMessageSize(21, getBundle());
            }
            if (hasLongValue()) {
                size += com.jallador.proto.MessageWriter.computeMessageSize(22, getLongValue());
            }
            if (hasGroups()) {
                size += com.jallador.proto.MessageWriter.computeMessageSize(23, getGroups());
            }
            if (hasFlag()) {
                size += com.jallador.proto.MessageWriter.computeMessageSize(24, getFlag());
            }
            if (hasRevision()) {
                size += com.jallador.proto.MessageWriter.computeInt32Size(25, getRevision());
            }
            if (hasDescription()) {
                size += com.jallador.proto.MessageWriter.computeMessageSize(26, getDescription());
            }
            memoizedSize = size;
            return size;
        }

        /**
         * Starts from a new Envelope whose message fields all hold default instances, then reads
         * until the end tag. With input that ends at once, the result has nothing set.
         */
        public static Envelope parseFrom(com.jallador.proto.MessageReader input) throws IOException {
            Envelope messageDefaultMessage = new Envelope();
            messageDefaultMessage.mergeFrom(input);
            return messageDefaultMessage;
        }

        @Override
        public void mergeFrom(com.jallador.proto.MessageReader input) throws IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return;
                    default:
                        input.skipField(tag);
                        break;
                    // Tag 10 is field 1 (8) with wire type 2. A fresh Timing is seeded from the
                    // present one, then the new bytes are read on top, so when field 1 occurs
                    // twice the two occurrences are combined and later values win. The old Timing
                    // object, which may be a caller's or the shared default, is not written to.
                    case 10: {
                        Timing value = new Timing();
                        // hasTiming decides the seeding, so when the field is unset the fresh
                        // Timing starts empty instead of copying the default instance.
                        if (hasTiming()) {
                            value.mergeFrom(getTiming());
                        }
                        input.readMessage(value);
                        setTiming(value);
                        break;
                    }
                    // Tag 18 is field 2 with wire type 2; Coordinates goes through the same
                    // seed-then-read steps as Timing.
                    case 18: {
                        Coordinates value = new Coordinates();
                        if (hasCoordinates()) {
                            value.mergeFrom(getCoordinates());
                        }
                        input.readMessage(value);
                        setCoordinates(value);
                        break;
                    }
                    // Tag 26 is field 3. Seeding through Dimensions.mergeFrom keeps the width from
                    // an earlier occurrence when the later one only sets height.
                    case 26: {
                        Dimensions value = new Dimensions();
                        if (hasDimensions()) {
                            value.mergeFrom(getDimensions());
                        }
                        input.readMessage(value);
                        setDimensions(value);
                        break;
                    }
                    // Tag 34 is field 4, for Placement.
                    case 34: {
                        Placement value = new Placement();
                        if (hasPlacement()) {
                            value.mergeFrom(getPlacement());
                        }
                        input.readMessage(value);
                        setPlacement(value);
                        break;
                    }
                    // Tag 42 is field 5, for Slot.
                    case 42: {
                        Slot value = new Slot();
                        if (hasSlot()) {
                            value.mergeFrom(getSlot());
                        }
                        input.readMessage(value);
                        setSlot(value);
                        break;
                    }
                    // Tag 50 is field 6, for Caption.
                    case 50: {
                        Caption value = new Caption();
                        if (hasCaption()) {
                            value.mergeFrom(getCaption());
                        }
                        input.readMessage(value);
                        setCaption(value);
                        break;
                    }
                    // Tag 58 is field 7. A Measure seeded this way keeps its ratio when the next
                    // occurrence carries only count.
                    case 58: {
                        Measure value = new Measure();
                        if (hasMeasure()) {
                            value.mergeFrom(getMeasure());
                        }
                        input.readMessage(value);
                        setMeasure(value);
                        break;
                    }
                    // Tag 66 is field 8, for Index.
                    case 66: {
                        Index value = new Index();
                        if (hasIndex()) {
                            value.mergeFrom(getIndex());
                        }
                        input.readMessage(value);
                        setIndex(value);
                        break;
                    }
                    // Tag 74 is field 9, for Counter.
                    case 74: {
                        Counter value = new Counter();
                        if (hasCounter()) {
                            value.mergeFrom(getCounter());
                        }
                        input.readMessage(value);
                        setCounter(value);
                        break;
                    }
                    // Tag 82 is field 10 (80) plus wire type 2, for Toggle.
                    case 82: {
                        Toggle value = new Toggle();
                        if (hasToggle()) {
                            value.mergeFrom(getToggle());
                        }
                        input.readMessage(value);
                        setToggle(value);
                        break;
                    }
                    // Tag 90 is field 11, for Batch.
                    case 90: {
                        Batch value = new Batch();
                        // Batch is seeded the same way, with a copy of the old entries vector, so
                        // Pair entries read next do not reach the previous Batch.
                        if (hasBatch()) {
                            value.mergeFrom(getBatch());
                        }
                        input.readMessage(value);
                        setBatch(value);
                        break;
                    }
                    // Tag 98 is field 12, for Header2.
                    case 98: {
                        Header2 value = new Header2();
                        if (hasHeader()) {
                            value.mergeFrom(getHeader());
                        }
                        input.readMessage(value);
                        setHeader(value);
                        break;
                    }
                    // Tag 106 is field 13, for Text.
                    case 106: {
                        Text value = new Text();
                        if (hasText()) {
                            value.mergeFrom(getText());
                        }
                        input.readMessage(value);
                        setText(value);
                        break;
                    }
                    // Tag 162 is field 20 times eight plus 2. Field numbers of 16 and above give
                    // tags of 128 or more, which take two varint bytes on the wire, so fields 20
                    // to 26 each cost one more tag byte than fields 1 to 13.
                    case 162: {
                        Settings value = new Settings();
                        // Here mergeFrom(Settings) gives the copy its own copy of the old
                        // instance's entries, so entries read below do not reach the previous
                        // Settings.
                        if (hasSettings()) {
                            value.mergeFrom(getSettings());
                        }
                        input.readMessage(value);
                        setSettings(value);
                        break;
                    }
                    // Tag 170 is field 21, for Bundle2.
                    case 170: {
                        Bundle2 value = new Bundle2();
                        // Bundle2 is seeded the same way. Non-empty items and extras vectors of
                        // the old instance are copied, so anything read next does not reach the
                        // previous Bundle2.
                        if (hasBundle()) {
                            value.mergeFrom(getBundle());
                        }
                        input.readMessage(value);
                        setBundle(value);
                        break;
                    }
                    // Tag 178 is field 22, for LongValue. Because of the seeding, a later
                    // occurrence without a value keeps the earlier one.
                    case 178: {
                        LongValue value = new LongValue();
                        if (hasLongValue()) {
                            value.mergeFrom(getLongValue());
                        }
                        input.readMessage(value);
                        setLongValue(value);
                        break;
                    }
                    // Tag 186 is field 23, for GroupList.
                    case 186: {
                        GroupList value = new GroupList();
                        // GroupList is seeded the same way. A non-empty groups vector is copied,
                        // so groups read next do not reach the previous instance.
                        if (hasGroups()) {
                            value.mergeFrom(getGroups());
                        }
                        input.readMessage(value);
                        setGroups(value);
                        break;
                    }
                    // Tag 194 is field 24, for Flag.
                    case 194: {
                        Flag value = new Flag();
                        if (hasFlag()) {
                            value.mergeFrom(getFlag());
                        }
                        input.readMessage(value);
                        setFlag(value);
                        break;
                    }
                    // Tag 200 is field 25 times eight with wire type 0. Revision is read straight
                    // from the varint, so a repeated occurrence simply replaces the value, with no
                    // seeding.
                    case 200: {
                        setRevision(input.readInt32());
                        break;
                    }
                    // Tag 210 is field 26 (208) plus 2, for Description, the last field Envelope
                    // reads.
                    case 210: {
                        Description value = new Description();
                        if (hasDescription()) {
                            value.mergeFrom(getDescription());
                        }
                        input.readMessage(value);
                        setDescription(value);
                        break;
                    }
                }
            }
        }
    }
}
