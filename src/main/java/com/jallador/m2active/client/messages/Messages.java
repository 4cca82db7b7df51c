/*
 * Defines a set of message classes. Each class holds optional scalar, repeated and nested fields
 * and converts them to and from a tag-based wire form through com.jallador.proto.MessageWriter and
 * MessageReader. Every class follows the same path: setters and add methods fill fields and mark
 * them present, writeTo and getSerializedSize walk the present fields in field-number order, and
 * mergeFrom(MessageReader) routes each incoming tag back to those setters. An unset message-typed
 * field points at its class's shared DEFAULT_INSTANCE, and an unfilled repeated field points at
 * the shared FieldValues.EMPTY_LIST until its first add. Response holds Options, Label, Session,
 * Hint, Config, Caption and Token; Options holds Match entries, each Match holds two Option
 * values, and each Option may hold another Options.
 */
package com.jallador.m2active.client.messages;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Protobuf-style message classes with their wire encoding and decoding.
 */
public final class Messages {

    /**
     * The private constructor keeps Messages itself from being instantiated; it only groups the
     * nested message classes.
     */
    private Messages() {}

    /**
     * Config numbers its fields 1 to 17. Fields 1 to 4 are four leading optional scalars, fields 5
     * to 10 are six repeated int32 lists, field 12 is one repeated bytes list, and six optional
     * int32 values take field 11 and fields 13 to 17. Each optional field pairs a value with a
     * has-flag.
     */
    public static final class Config extends com.jallador.proto.Message {

        /**
         * Response.config starts out pointing at this shared instance, so config() returns a
         * Config with every has-flag false, rather than null, before setConfig or parsing runs.
         */
        public static final Config DEFAULT_INSTANCE = new Config();


// optional enum version = 1 [default = 1];
        private boolean hasVersion;
        /**
         * version() yields 1 even while hasVersion is false. writeTo checks only the flag, so a
         * Config left at its default writes no field 1, while setVersion(1) marks the field
         * present and writes it although the value is unchanged.
         */
        private int version = 1;
        public boolean hasVersion() { return hasVersion; }
        public int version() { return version; }

// optional string name = 2;
        private boolean hasName;
        /**
         * An empty name and an unset name read back the same through name(); only hasName tells
         * them apart, and only a name that has been set reaches the wire.
         */
        private String name = "";
        public boolean hasName() { return hasName; }
        public String name() { return name; }

// optional double ratio = 3;
        private boolean hasRatio;
        /**
         * ratio travels as a 64-bit double, which is why mergeFrom expects tag 25 (field 3, wire
         * type 1) rather than a varint tag.
         */
        private double ratio = 0D;
        public boolean hasRatio() { return hasRatio; }
        public double ratio() { return ratio; }

// optional string label = 4;
        private boolean hasLabel;
        private String label = "";
        public boolean hasLabel() { return hasLabel; }
        public String label() { return label; }

// repeated int32 width = 5;
        private Vector widths = com.jallador.proto.FieldValues.EMPTY_LIST;
        /**
         * Returns the message's own Vector, not a copy. While nothing has been added it is
         * FieldValues.EMPTY_LIST, the same object that every unfilled list in these classes starts
         * from.
         */
        public Vector getWidths() { return widths; }
        /**
         * The count comes straight from the Vector, so it is 0 before the first addWidth, while
         * the field still holds the shared empty constant.
         */
        public int getWidthCount() { return widths.size(); }
        /**
         * Elements are stored wrapped by FieldValues.wrapInt and unwrapped here. An index outside
         * 0 to getWidthCount() minus 1 makes Vector.elementAt throw
         * ArrayIndexOutOfBoundsException.
         */
        public int getWidth(int index) { return com.jallador.proto.FieldValues.unwrapInt(widths.elementAt(index)); }

// repeated int32 height = 6;
        private Vector heights = com.jallador.proto.FieldValues.EMPTY_LIST;
        public Vector getHeights() { return heights; }
        /**
         * Heights keep the order in which addHeight or parsing added them; a caller gets their
         * count from getHeights().size().
         */
        public int getHeight(int index) { return com.jallador.proto.FieldValues.unwrapInt(heights.elementAt(index)); }

// repeated int32 offset = 7;
        private Vector offsets = com.jallador.proto.FieldValues.EMPTY_LIST;
        public Vector getOffsets() { return offsets; }
        /**
         * offsets, sizes, counts and limits follow the same pattern as widths: one wrapped int per
         * element, the live Vector from the get method, and an indexed read through unwrapInt.
         */
        public int getOffset(int index) { return com.jallador.proto.FieldValues.unwrapInt(offsets.elementAt(index)); }

// repeated int32 size = 8;
        private Vector sizes = com.jallador.proto.FieldValues.EMPTY_LIST;
        public Vector getSizes() { return sizes; }
        public int getSize(int index) { return com.jallador.proto.FieldValues.unwrapInt(sizes.elementAt(index)); }

// repeated int32 count = 9;
        private Vector counts = com.jallador.proto.FieldValues.EMPTY_LIST;
        public Vector getCounts() { return counts; }
        public int getCount(int index) { return com.jallador.proto.FieldValues.unwrapInt(counts.elementAt(index)); }

// repeated int32 limit = 10;
        private Vector limits = com.jallador.proto.FieldValues.EMPTY_LIST;
        public Vector getLimits() { return limits; }
        public int getLimit(int index) { return com.jallador.proto.FieldValues.unwrapInt(limits.elementAt(index)); }

// optional int32 max_age = 11;
        private boolean hasMaxAge;
        /**
         * Like the later optional ints, maxAge defaults to 0. It is written only after setMaxAge,
         * or a parsed tag 88, has set hasMaxAge.
         */
        private int maxAge = 0;
        public boolean hasMaxAge() { return hasMaxAge; }
        public int maxAge() { return maxAge; }

// repeated bytes title = 12;
        private Vector titles = com.jallador.proto.FieldValues.EMPTY_LIST;
        /**
         * titles holds ByteArray values wrapped through FieldValues.wrapBytes, so getTitles()
         * exposes the wrapped objects while getTitle(index) returns the unwrapped ByteArray.
         */
        public Vector getTitles() { return titles; }
        public int getTitleCount() { return titles.size(); }
        public com.jallador.proto.ByteArray getTitle(int index) { return com.jallador.proto.FieldValues.unwrapBytes(titles.elementAt(index)); }

// optional int32 depth = 13;
        private boolean hasDepth;
        /**
         * depth, timeout, retries, capacity and ttl (fields 13 to 17) all behave like maxAge: each
         * defaults to 0 and is written only when its flag is set.
         */
        private int depth = 0;
        public boolean hasDepth() { return hasDepth; }
        public int depth() { return depth; }

// optional int32 timeout = 14;
        private boolean hasTimeout;
        private int timeout = 0;
        public boolean hasTimeout() { return hasTimeout; }
        public int timeout() { return timeout; }

// optional int32 retries = 15;
        private boolean hasRetries;
        private int retries = 0;
        public boolean hasRetries() { return hasRetries; }
        public int retries() { return retries; }

// optional int32 capacity = 16;
        private boolean hasCapacity;
        private int capacity = 0;
        public boolean hasCapacity() { return hasCapacity; }
        public int capacity() { return capacity; }

// optional int32 ttl = 17;
        private boolean hasTtl;
        private int ttl = 0;
        public boolean hasTtl() { return hasTtl; }
        public int ttl() { return ttl; }


        /**
         * Writes each present field as a tag plus a value, in ascending field-number order. There
         * is one write per set optional field and one per list element; absent optional fields and
         * empty lists add nothing to the output.
         */
        @Override
        public void writeTo(com.jallador.proto.MessageWriter output) throws java.io.IOException {
            // The flag decides, not the value: a version of 1 set explicitly is written, while the
            // default 1 with the flag clear is not.
            if (hasVersion()) {
                output.writeEnum(1, version());
            }
            if (hasName()) {
                output.writeString(2, name());
            }
            if (hasRatio()) {
                output.writeDouble(3, ratio());
            }
            if (hasLabel()) {
                output.writeString(4, label());
            }
            // A repeated field goes out as one separate field-5 record per element, in list order,
            // so three widths produce three field-5 writes. This matches the one-element-per-tag
            // form that mergeFrom reads under tag 40.
            for (Enumeration _e = getWidths().elements(); _e.hasMoreElements();){
                output.writeInt32(5, com.jallador.proto.FieldValues.unwrapInt(_e.nextElement()));
            }
            for (Enumeration _e = getHeights().elements(); _e.hasMoreElements();){
                output.writeInt32(6, com.jallador.proto.FieldValues.unwrapInt(_e.nextElement()));
            }
            for (Enumeration _e = getOffsets().elements(); _e.hasMoreElements();){
                output.writeInt32(7, com.jallador.proto.FieldValues.unwrapInt(_e.nextElement()));
            }
            for (Enumeration _e = getSizes().elements(); _e.hasMoreElements();){
                output.writeInt32(8, com.jallador.proto.FieldValues.unwrapInt(_e.nextElement()));
            }
            for (Enumeration _e = getCounts().elements(); _e.hasMoreElements();){
                output.writeInt32(9, com.jallador.proto.FieldValues.unwrapInt(_e.nextElement()));
            }
            for (Enumeration _e = getLimits().elements(); _e.hasMoreElements();){
                output.writeInt32(10, com.jallador.proto.FieldValues.unwrapInt(_e.nextElement()));
            }
            if (hasMaxAge()) {
                output.writeInt32(11, maxAge());
            }
            // titles is written between maxAge (11) and depth (13) so that the output keeps
            // strictly rising field numbers.
            for (Enumeration _e = getTitles().elements(); _e.hasMoreElements();){
                output.writeBytes(12, com.jallador.proto.FieldValues.unwrapBytes(_e.nextElement()));
            }
            if (hasDepth()) {
                output.writeInt32(13, depth());
            }
            if (hasTimeout()) {
                output.writeInt32(14, timeout());
            }
            if (hasRetries()) {
                output.writeInt32(15, retries());
            }
            if (hasCapacity()) {
                output.writeInt32(16, capacity());
            }
            if (hasTtl()) {
                output.writeInt32(17, ttl());
            }
        }

        /**
         * -1 marks the size as not yet computed; any real size is 0 or more, so the sentinel
         * cannot be mistaken for a result.
         */
        private int memoizedSize = -1;
        @Override
        public int getSerializedSize() {
            // Working on a local copy means the field is written once, after the full sum is
            // known, instead of holding a partial total during the loops.
            int memoizedSize = this.memoizedSize;
            // The sum is built only on the first call; later calls return the stored number
            // without walking the fields again.
            if (memoizedSize == -1) {
                memoizedSize = 0;
                // Each branch here mirrors the matching branch in writeTo, field for field and
                // condition for condition. Adding a field to one method without the other would
                // make the reported size differ from the bytes actually written.
                if (hasVersion()) {
                    memoizedSize += com.jallador.proto.MessageWriter.computeEnumSize(1, version());
                }
                if (hasName()) {
                    memoizedSize += com.jallador.proto.MessageWriter.computeStringSize(2, name());
                }
                if (hasRatio()) {
                    memoizedSize += com.jallador.proto.MessageWriter.computeDoubleSize(3, ratio());
                }
                if (hasLabel()) {
                    memoizedSize += com.jallador.proto.MessageWriter.computeStringSize(4, label());
                }
                // Lists add one per-element size, so an empty list adds 0 and a list of three
                // widths adds three computeInt32Size results.
                for (Enumeration _e = getWidths().elements(); _e.hasMoreElements();){
                    memoizedSize += com.jallador.proto.MessageWriter.computeInt32Size(5, com.jallador.proto.FieldValues.unwrapInt(_e.nextElement()));
                }
                for (Enumeration _e = getHeights().elements(); _e.hasMoreElements();){
                    memoizedSize += com.jallador.proto.MessageWriter.computeInt32Size(6, com.jallador.proto.FieldValues.unwrapInt(_e.nextElement()));
                }
                for (Enumeration _e = getOffsets().elements(); _e.hasMoreElements();){
                    memoizedSize += com.jallador.proto.MessageWriter.computeInt32Size(7, com.jallador.proto.FieldValues.unwrapInt(_e.nextElement()));
                }
                for (Enumeration _e = getSizes().elements(); _e.hasMoreElements();){
                    memoizedSize += com.jallador.proto.MessageWriter.computeInt32Size(8, com.jallador.proto.FieldValues.unwrapInt(_e.nextElement()));
                }
                for (Enumeration _e = getCounts().elements(); _e.hasMoreElements();){
                    memoizedSize += com.jallador.proto.MessageWriter.computeInt32Size(9, com.jallador.proto.FieldValues.unwrapInt(_e.nextElement()));
                }
                for (Enumeration _e = getLimits().elements(); _e.hasMoreElements();){
                    memoizedSize += com.jallador.proto.MessageWriter.computeInt32Size(10, com.jallador.proto.FieldValues.unwrapInt(_e.nextElement()));
                }
                if (hasMaxAge()) {
                    memoizedSize += com.jallador.proto.MessageWriter.computeInt32Size(11, maxAge());
                }
                for (Enumeration _e = getTitles().elements(); _e.hasMoreElements();){
                    memoizedSize += com.jallador.proto.MessageWriter.computeBytesSize(12, com.jallador.proto.FieldValues.unwrapBytes(_e.nextElement()));
                }
                if (hasDepth()) {
                    memoizedSize += com.jallador.proto.MessageWriter.computeInt32Size(13, depth());
                }
                if (hasTimeout()) {
                    memoizedSize += com.jallador.proto.MessageWriter.computeInt32Size(14, timeout());
                }
                if (hasRetries()) {
                    memoizedSize += com.jallador.proto.MessageWriter.computeInt32Size(15, retries());
                }
                if (hasCapacity()) {
                    memoizedSize += com.jallador.proto.MessageWriter.computeInt32Size(16, capacity());
                }
                if (hasTtl()) {
                    memoizedSize += com.jallador.proto.MessageWriter.computeInt32Size(17, ttl());
                }
                // The total is stored after all the branches so the next call skips the work; a
                // Config with nothing set stores and returns 0.
                this.memoizedSize = memoizedSize;
            }
            return memoizedSize;
        }

        /**
         * Creates a fresh Config and reads fields into it until the reader yields tag 0, so every
         * field the input lacks keeps its declared default.
         */
        public static Config parseFrom(com.jallador.proto.MessageReader input) throws java.io.IOException {
            Config message = new Config();
            message.mergeFrom(input);
            return message;
        }

        /**
         * Reads tags in a loop and routes each one to the setter or add method for its field. An
         * optional field that appears twice keeps its last value, and a repeated field appends its
         * elements in arrival order.
         */
        @Override
        public void mergeFrom(com.jallador.proto.MessageReader input) throws java.io.IOException {
            while (true) {
                // A tag packs the field number and wire type as field << 3 | type; each case label
                // below is derived that way.
                int tag = input.readTag();
                switch (tag) {
                    // Field numbers start at 1, so tag 0 cannot name a real field; it ends this
                    // loop and is the only normal way out of the method.
                    case 0:
                        return;
                    // Java takes default only when no case label matches, so its position above
                    // the cases does not matter. Unmatched tags have their value skipped so
                    // parsing can go on. This includes a known field number arriving with a
                    // different wire type, such as tag 9 for field 1.
                    default: {
                        input.skipField(tag);
                        break;
                    }
                    // 8 is field 1 with wire type 0 (varint), carrying the enum value as a plain
                    // int.
                    case 8:
                        setVersion(input.readEnum());
                        break;
                    // 18 and 34 are fields 2 and 4 with wire type 2, the length-prefixed form used
                    // for strings.
                    case 18:
                        setName(input.readString());
                        break;
                    case 25:
                        setRatio(input.readDouble());
                        break;
                    case 34:
                        setLabel(input.readString());
                        break;
                    // 40 is field 5 with wire type 0. Each element arrives under its own tag, so
                    // two tag-40 values, 3 then 7, leave widths as [3, 7].
                    case 40:
                        addWidth(input.readInt32());
                        break;
                    case 48:
                        addHeight(input.readInt32());
                        break;
                    case 56:
                        addOffset(input.readInt32());
                        break;
                    case 64:
                        addSize(input.readInt32());
                        break;
                    case 72:
                        addCount(input.readInt32());
                        break;
                    case 80:
                        addLimit(input.readInt32());
                        break;
                    // setMaxAge overwrites, so if tag 88 appears twice, for example with 10 then
                    // 20, maxAge ends as 20.
                    case 88:
                        setMaxAge(input.readInt32());
                        break;
                    // 98 is field 12 with wire type 2, the length-prefixed form used for bytes.
                    case 98:
                        addTitle(input.readBytes());
                        break;
                    case 104:
                        setDepth(input.readInt32());
                        break;
                    case 112:
                        setTimeout(input.readInt32());
                        break;
                    case 120:
                        setRetries(input.readInt32());
                        break;
                    // 128 is 16 << 3, and 136 below is 17 << 3. On the wire each of these tags
                    // takes two varint bytes, but the switch compares against the whole tag value.
                    case 128:
                        setCapacity(input.readInt32());
                        break;
                    case 136:
                        setTtl(input.readInt32());
                        break;
                }
            }
        }

        /**
         * Optional fields that other has set overwrite this message's values. Repeated fields are
         * either copied or appended after this message's elements. Fields other has not set leave
         * this message unchanged.
         */
        public void mergeFrom(Config other) {
            // Scalars from other replace this message's values only where other has the flag set,
            // so merging a Config whose version was never set keeps this message's version.
            if (other.hasVersion()) {
                setVersion(other.version());
            }
            if (other.hasName()) {
                setName(other.name());
            }
            if (other.hasRatio()) {
                setRatio(other.ratio());
            }
            if (other.hasLabel()) {
                setLabel(other.label());
            }
            // An empty list in other leaves this list untouched, even when this list still points
            // at the shared empty constant.
            if (!other.widths.isEmpty()) {
                if (this.widths.isEmpty()) {
                    // When this list is empty it takes a copy of the other message's Vector, so
                    // a later addWidth on either one does not show up in the other. Every list
                    // below, and in the other classes' mergeFrom methods, is copied the same way.
                    this.widths = new Vector(other.widths);
                } else {
                    // When both lists already hold elements, other's elements go after this
                    // message's own: [1, 2] merged with [3] gives [1, 2, 3].
                    com.jallador.proto.FieldValues.appendAll(this.widths, other.widths);
                }
            }
            if (!other.heights.isEmpty()) {
                if (this.heights.isEmpty()) {
                    this.heights = new Vector(other.heights);
                } else {
                    com.jallador.proto.FieldValues.appendAll(this.heights, other.heights);
                }
            }
            if (!other.offsets.isEmpty()) {
                if (this.offsets.isEmpty()) {
                    this.offsets = new Vector(other.offsets);
                } else {
                    com.jallador.proto.FieldValues.appendAll(this.offsets, other.offsets);
                }
            }
            if (!other.sizes.isEmpty()) {
                if (this.sizes.isEmpty()) {
                    this.sizes = new Vector(other.sizes);
                } else {
                    com.jallador.proto.FieldValues.appendAll(this.sizes, other.sizes);
                }
            }
            if (!other.counts.isEmpty()) {
                if (this.counts.isEmpty()) {
                    this.counts = new Vector(other.counts);
                } else {
                    com.jallador.proto.FieldValues.appendAll(this.counts, other.counts);
                }
            }
            if (!other.limits.isEmpty()) {
                if (this.limits.isEmpty()) {
                    this.limits = new Vector(other.limits);
                } else {
                    com.jallador.proto.FieldValues.appendAll(this.limits, other.limits);
                }
            }
            if (other.hasMaxAge()) {
                setMaxAge(other.maxAge());
            }
            if (!other.titles.isEmpty()) {
                if (this.titles.isEmpty()) {
                    this.titles = new Vector(other.titles);
                } else {
                    com.jallador.proto.FieldValues.appendAll(this.titles, other.titles);
                }
            }
            if (other.hasDepth()) {
                setDepth(other.depth());
            }
            if (other.hasTimeout()) {
                setTimeout(other.timeout());
            }
            if (other.hasRetries()) {
                setRetries(other.retries());
            }
            if (other.hasCapacity()) {
                setCapacity(other.capacity());
            }
            if (other.hasTtl()) {
                setTtl(other.ttl());
            }
        }

        /**
         * Each setter marks its field present and returns this, so calls can chain, as in new
         * Config().setVersion(2).setRatio(0.5).
         */
        public Config setVersion(int version) {
            hasVersion = true;
            this.version = version;
            return this;
        }

        public Config setName(String name) {
            hasName = true;
            this.name = name;
            return this;
        }

        public Config setRatio(double ratio) {
            hasRatio = true;
            this.ratio = ratio;
            return this;
        }

        public Config setLabel(String label) {
            hasLabel = true;
            this.label = label;
            return this;
        }

        /**
         * Before the first add, widths is the shared FieldValues.EMPTY_LIST. Replacing it with a
         * new Vector keeps the element out of that shared object and out of every other message
         * that points at it.
         */
        public Config addWidth(int width) {
            if (widths.isEmpty()) {
                widths = new Vector();
            }
            widths.addElement(com.jallador.proto.FieldValues.wrapInt(width));
            return this;
        }

        public Config addHeight(int height) {
            if (heights.isEmpty()) {
                heights = new Vector();
            }
            heights.addElement(com.jallador.proto.FieldValues.wrapInt(height));
            return this;
        }

        public Config addOffset(int offset) {
            if (offsets.isEmpty()) {
                offsets = new Vector();
            }
            offsets.addElement(com.jallador.proto.FieldValues.wrapInt(offset));
            return this;
        }

        public Config addSize(int size) {
            if (sizes.isEmpty()) {
                sizes = new Vector();
            }
            sizes.addElement(com.jallador.proto.FieldValues.wrapInt(size));
            return this;
        }

        public Config addCount(int count) {
            if (counts.isEmpty()) {
                counts = new Vector();
            }
            counts.addElement(com.jallador.proto.FieldValues.wrapInt(count));
            return this;
        }

        public Config addLimit(int limit) {
            if (limits.isEmpty()) {
                limits = new Vector();
            }
            limits.addElement(com.jallador.proto.FieldValues.wrapInt(limit));
            return this;
        }

        public Config setMaxAge(int maxAge) {
            hasMaxAge = true;
            this.maxAge = maxAge;
            return this;
        }

        /**
         * addTitle stores each ByteArray through FieldValues.wrapBytes, the counterpart of the
         * unwrapBytes call that getTitle and writeTo use.
         */
        public Config addTitle(com.jallador.proto.ByteArray title) {
            if (titles.isEmpty()) {
                titles = new Vector();
            }
            titles.addElement(com.jallador.proto.FieldValues.wrapBytes(title));
            return this;
        }

        public Config setDepth(int depth) {
            hasDepth = true;
            this.depth = depth;
            return this;
        }

        public Config setTimeout(int timeout) {
            hasTimeout = true;
            this.timeout = timeout;
            return this;
        }

        public Config setRetries(int retries) {
            hasRetries = true;
            this.retries = retries;
            return this;
        }

        public Config setCapacity(int capacity) {
            hasCapacity = true;
            this.capacity = capacity;
            return this;
        }

        public Config setTtl(int ttl) {
            hasTtl = true;
            this.ttl = ttl;
            return this;
        }

    }

    /**
     * Hint carries an enum kind defaulting to 1, a string, a double and a repeated string list
     * under field number 5. It is filled by calling mergeFrom on an instance, which is how
     * Response reads its field 7.
     */
    public static final class Hint extends com.jallador.proto.Message {

        /**
         * Response.hint starts out pointing at this shared instance, so hint() returns a Hint with
         * every flag clear, not null, before a Hint is set or parsed.
         */
        public static final Hint DEFAULT_INSTANCE = new Hint();


// optional enum kind = 1 [default = 1];
        private boolean hasKind;
        /**
         * Like Config.version, kind reads as 1 before it is set, but it is written only once
         * setKind or a parsed tag 8 marks it present.
         */
        private int kind = 1;
        public boolean hasKind() { return hasKind; }
        public int kind() { return kind; }

// optional string text = 2;
        private boolean hasText;
        private String text = "";
        public boolean hasText() { return hasText; }
        public String text() { return text; }

// optional double weight = 3;
        private boolean hasWeight;
        private double weight = 0D;
        public boolean hasWeight() { return hasWeight; }
        public double weight() { return weight; }

// repeated string tag = 5;
        private Vector tags = com.jallador.proto.FieldValues.EMPTY_LIST;
        /**
         * Returns the live list of wrapped strings. Each element has to pass through
         * FieldValues.unwrapString, as writeTo does, to get the String back.
         */
        public Vector getTags() { return tags; }


        @Override
        public void writeTo(com.jallador.proto.MessageWriter output) throws java.io.IOException {
            if (hasKind()) {
                output.writeEnum(1, kind());
            }
            if (hasText()) {
                output.writeString(2, text());
            }
            if (hasWeight()) {
                output.writeDouble(3, weight());
            }
            // Each tag string is written as its own field-5 record, in list order.
            for (Enumeration _e = getTags().elements(); _e.hasMoreElements();){
                output.writeString(5, com.jallador.proto.FieldValues.unwrapString(_e.nextElement()));
            }
        }

        /**
         * Same -1 sentinel as in Config: Hint's size is summed on the first call and reused on
         * later ones.
         */
        private int memoizedSize = -1;
        @Override
        public int getSerializedSize() {
            int memoizedSize = this.memoizedSize;
            if (memoizedSize == -1) {
                memoizedSize = 0;
                if (hasKind()) {
                    memoizedSize += com.jallador.proto.MessageWriter.computeEnumSize(1, kind());
                }
                if (hasText()) {
                    memoizedSize += com.jallador.proto.MessageWriter.computeStringSize(2, text());
                }
                if (hasWeight()) {
                    memoizedSize += com.jallador.proto.MessageWriter.computeDoubleSize(3, weight());
                }
                for (Enumeration _e = getTags().elements(); _e.hasMoreElements();){
                    memoizedSize += com.jallador.proto.MessageWriter.computeStringSize(5, com.jallador.proto.FieldValues.unwrapString(_e.nextElement()));
                }
                this.memoizedSize = memoizedSize;
            }
            return memoizedSize;
        }

        /**
         * Overwrites kind, text and weight when they repeat, appends one string for every tag
         * record, and returns at tag 0.
         */
        @Override
        public void mergeFrom(com.jallador.proto.MessageReader input) throws java.io.IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return;
                    default: {
                        input.skipField(tag);
                        break;
                    }
                    case 8:
                        setKind(input.readEnum());
                        break;
                    case 18:
                        setText(input.readString());
                        break;
                    case 25:
                        setWeight(input.readDouble());
                        break;
                    // 42 is 5 << 3 | 2, so three tag-42 records add three tags in the order read.
                    case 42:
                        addTag(input.readString());
                        break;
                }
            }
        }

        /**
         * Scalars present in other overwrite; tags are copied when this list is empty, or
         * appended otherwise.
         */
        public void mergeFrom(Hint other) {
            // Kind, text and weight from other overwrite this message's values only when other's
            // flags are set.
            if (other.hasKind()) {
                setKind(other.kind());
            }
            if (other.hasText()) {
                setText(other.text());
            }
            if (other.hasWeight()) {
                setWeight(other.weight());
            }
            if (!other.tags.isEmpty()) {
                if (this.tags.isEmpty()) {
                    this.tags = new Vector(other.tags);
                } else {
                    com.jallador.proto.FieldValues.appendAll(this.tags, other.tags);
                }
            }
        }

        /**
         * setKind(1) still sets hasKind, so the value is then written even though it equals the
         * default.
         */
        public Hint setKind(int kind) {
            hasKind = true;
            this.kind = kind;
            return this;
        }

        public Hint setText(String text) {
            hasText = true;
            this.text = text;
            return this;
        }

        public Hint setWeight(double weight) {
            hasWeight = true;
            this.weight = weight;
            return this;
        }

        /**
         * The first tag replaces the shared empty constant with a new Vector, and later tags
         * append to that Vector.
         */
        public Hint addTag(String tag) {
            if (tags.isEmpty()) {
                tags = new Vector();
            }
            tags.addElement(com.jallador.proto.FieldValues.wrapString(tag));
            return this;
        }

    }

    /**
     * Session holds a string ref, a bytes label, two repeated int32 lists and four optional ints,
     * numbered 1 to 8. Response reads it as field 6, and Session.parseFrom reads one on its own.
     */
    public static final class Session extends com.jallador.proto.Message {

        /**
         * Response.session starts out pointing at this shared instance, so session() never returns
         * null.
         */
        public static final Session DEFAULT_INSTANCE = new Session();


// optional string ref = 1;
        private boolean hasRef;
        private String ref = "";
        public boolean hasRef() { return hasRef; }
        public String ref() { return ref; }

// optional bytes label = 2;
        private boolean hasLabel;
        /**
         * An unset label reads back as ByteArray.EMPTY; hasLabel alone separates an unset label
         * from an empty value that was set.
         */
        private com.jallador.proto.ByteArray label = com.jallador.proto.ByteArray.EMPTY;
        public boolean hasLabel() { return hasLabel; }
        public com.jallador.proto.ByteArray label() { return label; }

// repeated int32 rank = 3;
        private Vector ranks = com.jallador.proto.FieldValues.EMPTY_LIST;
        /**
         * ranks and scores each return the live Vector. getRank and getScore unwrap one element,
         * and an out-of-range index throws from Vector.elementAt.
         */
        public Vector getRanks() { return ranks; }
        public int getRankCount() { return ranks.size(); }
        public int getRank(int index) { return com.jallador.proto.FieldValues.unwrapInt(ranks.elementAt(index)); }

// repeated int32 score = 4;
        private Vector scores = com.jallador.proto.FieldValues.EMPTY_LIST;
        public Vector getScores() { return scores; }
        public int getScoreCount() { return scores.size(); }
        public int getScore(int index) { return com.jallador.proto.FieldValues.unwrapInt(scores.elementAt(index)); }

// optional int32 start = 5;
        private boolean hasStart;
        private int start = 0;
        public boolean hasStart() { return hasStart; }
        public int start() { return start; }

// optional int32 end = 6;
        private boolean hasEnd;
        private int end = 0;
        public boolean hasEnd() { return hasEnd; }
        public int end() { return end; }

// optional int32 priority = 7;
        private boolean hasPriority;
        private int priority = 0;
        public boolean hasPriority() { return hasPriority; }
        public int priority() { return priority; }

// optional int32 backoff = 8;
        private boolean hasBackoff;
        private int backoff = 0;
        public boolean hasBackoff() { return hasBackoff; }
        public int backoff() { return backoff; }


        /**
         * Writes ref, label, every rank, every score, then the four ints, keeping fields 1 to 8 in
         * ascending order.
         */
        @Override
        public void writeTo(com.jallador.proto.MessageWriter output) throws java.io.IOException {
            if (hasRef()) {
                output.writeString(1, ref());
            }
            if (hasLabel()) {
                output.writeBytes(2, label());
            }
            // Each rank is a separate field-3 record, so a Session with ranks [5, 9] writes two
            // field-3 varints.
            for (Enumeration _e = getRanks().elements(); _e.hasMoreElements();){
                output.writeInt32(3, com.jallador.proto.FieldValues.unwrapInt(_e.nextElement()));
            }
            for (Enumeration _e = getScores().elements(); _e.hasMoreElements();){
                output.writeInt32(4, com.jallador.proto.FieldValues.unwrapInt(_e.nextElement()));
            }
            if (hasStart()) {
                output.writeInt32(5, start());
            }
            if (hasEnd()) {
                output.writeInt32(6, end());
            }
            if (hasPriority()) {
                output.writeInt32(7, priority());
            }
            if (hasBackoff()) {
                output.writeInt32(8, backoff());
            }
        }

        /**
         * Memoized like the other classes: -1 means the size has not yet been summed.
         */
        private int memoizedSize = -1;
        @Override
        public int getSerializedSize() {
            int memoizedSize = this.memoizedSize;
            if (memoizedSize == -1) {
                memoizedSize = 0;
                if (hasRef()) {
                    memoizedSize += com.jallador.proto.MessageWriter.computeStringSize(1, ref());
                }
                if (hasLabel()) {
                    memoizedSize += com.jallador.proto.MessageWriter.computeBytesSize(2, label());
                }
                for (Enumeration _e = getRanks().elements(); _e.hasMoreElements();){
                    memoizedSize += com.jallador.proto.MessageWriter.computeInt32Size(3, com.jallador.proto.FieldValues.unwrapInt(_e.nextElement()));
                }
                for (Enumeration _e = getScores().elements(); _e.hasMoreElements();){
                    memoizedSize += com.jallador.proto.MessageWriter.computeInt32Size(4, com.jallador.proto.FieldValues.unwrapInt(_e.nextElement()));
                }
                if (hasStart()) {
                    memoizedSize += com.jallador.proto.MessageWriter.computeInt32Size(5, start());
                }
                if (hasEnd()) {
                    memoizedSize += com.jallador.proto.MessageWriter.computeInt32Size(6, end());
                }
                if (hasPriority()) {
                    memoizedSize += com.jallador.proto.MessageWriter.computeInt32Size(7, priority());
                }
                if (hasBackoff()) {
                    memoizedSize += com.jallador.proto.MessageWriter.computeInt32Size(8, backoff());
                }
                this.memoizedSize = memoizedSize;
            }
            return memoizedSize;
        }

        /**
         * Reads a standalone Session into a fresh instance, stopping at tag 0, so fields the input
         * lacks stay at their defaults.
         */
        public static Session parseFrom(com.jallador.proto.MessageReader input) throws java.io.IOException {
            Session message = new Session();
            message.mergeFrom(input);
            return message;
        }

        /**
         * Overwrites the six optional fields when they repeat, and appends each rank and score one
         * per tag.
         */
        @Override
        public void mergeFrom(com.jallador.proto.MessageReader input) throws java.io.IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return;
                    default: {
                        input.skipField(tag);
                        break;
                    }
                    // ref is field 1 length-delimited, so its tag is 1 << 3 | 2 = 10. The
                    // varint fields 5 to 8 use 40, 48, 56 and 64.
                    case 10:
                        setRef(input.readString());
                        break;
                    // 18 is field 2 with wire type 2, read as raw bytes rather than as a string.
                    case 18:
                        setLabel(input.readBytes());
                        break;
                    // 24 and 32 are fields 3 and 4 as varints, with one list element per tag.
                    case 24:
                        addRank(input.readInt32());
                        break;
                    case 32:
                        addScore(input.readInt32());
                        break;
                    // start, end, priority and backoff are overwritten when they repeat: two start
                    // records carrying 1 then 4 leave start at 4.
                    case 40:
                        setStart(input.readInt32());
                        break;
                    case 48:
                        setEnd(input.readInt32());
                        break;
                    case 56:
                        setPriority(input.readInt32());
                        break;
                    case 64:
                        setBackoff(input.readInt32());
                        break;
                }
            }
        }

        /**
         * Copies the present scalars from other and applies the copy-or-append rule to ranks and
         * scores. The label ByteArray is taken as the same object, through setLabel.
         */
        public void mergeFrom(Session other) {
            if (other.hasRef()) {
                setRef(other.ref());
            }
            if (other.hasLabel()) {
                setLabel(other.label());
            }
            // Merging a Session whose ranks are [2] into one whose ranks are [1] gives [1, 2];
            // merging it into one with no ranks gives a new Vector holding [2].
            if (!other.ranks.isEmpty()) {
                if (this.ranks.isEmpty()) {
                    this.ranks = new Vector(other.ranks);
                } else {
                    com.jallador.proto.FieldValues.appendAll(this.ranks, other.ranks);
                }
            }
            if (!other.scores.isEmpty()) {
                if (this.scores.isEmpty()) {
                    this.scores = new Vector(other.scores);
                } else {
                    com.jallador.proto.FieldValues.appendAll(this.scores, other.scores);
                }
            }
            if (other.hasStart()) {
                setStart(other.start());
            }
            if (other.hasEnd()) {
                setEnd(other.end());
            }
            if (other.hasPriority()) {
                setPriority(other.priority());
            }
            if (other.hasBackoff()) {
                setBackoff(other.backoff());
            }
        }

        public Session setRef(String ref) {
            hasRef = true;
            this.ref = ref;
            return this;
        }

        /**
         * Stores the ByteArray as given. Passing ByteArray.EMPTY still sets hasLabel, so an empty
         * field 2 is then written.
         */
        public Session setLabel(com.jallador.proto.ByteArray label) {
            hasLabel = true;
            this.label = label;
            return this;
        }

        /**
         * Replaces the shared empty constant with a new Vector before the first rank is added.
         */
        public Session addRank(int rank) {
            if (ranks.isEmpty()) {
                ranks = new Vector();
            }
            ranks.addElement(com.jallador.proto.FieldValues.wrapInt(rank));
            return this;
        }

        public Session addScore(int score) {
            if (scores.isEmpty()) {
                scores = new Vector();
            }
            scores.addElement(com.jallador.proto.FieldValues.wrapInt(score));
            return this;
        }

        public Session setStart(int start) {
            hasStart = true;
            this.start = start;
            return this;
        }

        public Session setEnd(int end) {
            hasEnd = true;
            this.end = end;
            return this;
        }

        public Session setPriority(int priority) {
            hasPriority = true;
            this.priority = priority;
            return this;
        }

        public Session setBackoff(int backoff) {
            hasBackoff = true;
            this.backoff = backoff;
            return this;
        }

    }

    /**
     * Label wraps one optional string as field 1; Response reads it as its field 5.
     */
    public static final class Label extends com.jallador.proto.Message {

        /**
         * Response.label starts out pointing at this shared instance, whose text() is the declared
         * default and whose hasText is false.
         */
        public static final Label DEFAULT_INSTANCE = new Label();


// optional string text = 1;
        private boolean hasText;
        private String text = "";
        public boolean hasText() { return hasText; }
        public String text() { return text; }


        /**
         * Writes nothing at all when text is unset, so an unset Label serializes to zero bytes.
         */
        @Override
        public void writeTo(com.jallador.proto.MessageWriter output) throws java.io.IOException {
            if (hasText()) {
                output.writeString(1, text());
            }
        }

        /**
         * The size is 0 for an unset Label and the string's field size otherwise, cached after the
         * first call.
         */
        private int memoizedSize = -1;
        @Override
        public int getSerializedSize() {
            int memoizedSize = this.memoizedSize;
            if (memoizedSize == -1) {
                memoizedSize = 0;
                if (hasText()) {
                    memoizedSize += com.jallador.proto.MessageWriter.computeStringSize(1, text());
                }
                this.memoizedSize = memoizedSize;
            }
            return memoizedSize;
        }

        /**
         * Tag 10 is field 1 with wire type 2; a second tag-10 record overwrites the first text,
         * and every other tag is skipped.
         */
        @Override
        public void mergeFrom(com.jallador.proto.MessageReader input) throws java.io.IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return;
                    default: {
                        input.skipField(tag);
                        break;
                    }
                    case 10:
                        setText(input.readString());
                        break;
                }
            }
        }

        /**
         * Text is copied only if other has set it, so merging in a Label that was never set
         * changes nothing.
         */
        public void mergeFrom(Label other) {
            if (other.hasText()) {
                setText(other.text());
            }
        }

        public Label setText(String text) {
            hasText = true;
            this.text = text;
            return this;
        }

    }

    /**
     * Option holds a bool flag, a name, a weight, a nested Options and a bytes label. Each side of
     * a Match carries one Option, and its choices field lets Options nest inside itself through
     * Match and Option.
     */
    public static final class Option extends com.jallador.proto.Message {

        /**
         * Match.left and Match.right start out pointing at this shared instance.
         */
        public static final Option DEFAULT_INSTANCE = new Option();


// optional bool enabled = 1;
        private boolean hasEnabled;
        /**
         * enabled defaults to false, but setEnabled(false) still marks it present, so a false
         * value can reach the wire.
         */
        private boolean enabled = false;
        public boolean hasEnabled() { return hasEnabled; }
        public boolean enabled() { return enabled; }

// optional string name = 2;
        private boolean hasName;
        private String name = "";
        public boolean hasName() { return hasName; }
        public String name() { return name; }

// optional double weight = 3;
        private boolean hasWeight;
        private double weight = 0D;
        public boolean hasWeight() { return hasWeight; }
        public double weight() { return weight; }

// optional Options choices = 4;
        private boolean hasChoices;
        /**
         * Until it is set, choices points at the shared Options.DEFAULT_INSTANCE; mergeChoices
         * checks for that object so that it never merges entries into it.
         */
        private Options choices = Options.DEFAULT_INSTANCE;
        public boolean hasChoices() { return hasChoices; }
        public Options choices() { return choices; }

// optional bytes label = 5;
        private boolean hasLabel;
        private com.jallador.proto.ByteArray label = com.jallador.proto.ByteArray.EMPTY;
        public boolean hasLabel() { return hasLabel; }
        public com.jallador.proto.ByteArray label() { return label; }


        /**
         * Fields go out in order 1 to 5, with choices written as a nested message between weight
         * and label.
         */
        @Override
        public void writeTo(com.jallador.proto.MessageWriter output) throws java.io.IOException {
            if (hasEnabled()) {
                output.writeBool(1, enabled());
            }
            if (hasName()) {
                output.writeString(2, name());
            }
            if (hasWeight()) {
                output.writeDouble(3, weight());
            }
            // writeMessage emits choices as field 4, a nested message holding the entries of that
            // Options object.
            if (hasChoices()) {
                output.writeMessage(4, choices());
            }
            if (hasLabel()) {
                output.writeBytes(5, label());
            }
        }

        private int memoizedSize = -1;
        @Override
        public int getSerializedSize() {
            int memoizedSize = this.memoizedSize;
            if (memoizedSize == -1) {
                memoizedSize = 0;
                if (hasEnabled()) {
                    memoizedSize += com.jallador.proto.MessageWriter.computeBoolSize(1, enabled());
                }
                if (hasName()) {
                    memoizedSize += com.jallador.proto.MessageWriter.computeStringSize(2, name());
                }
                if (hasWeight()) {
                    memoizedSize += com.jallador.proto.MessageWriter.computeDoubleSize(3, weight());
                }
                // choices is sized through computeMessageSize as a field-4 nested message,
                // matching the writeMessage call in writeTo.
                if (hasChoices()) {
                    memoizedSize += com.jallador.proto.MessageWriter.computeMessageSize(4, choices());
                }
                if (hasLabel()) {
                    memoizedSize += com.jallador.proto.MessageWriter.computeBytesSize(5, label());
                }
                this.memoizedSize = memoizedSize;
            }
            return memoizedSize;
        }

        /**
         * Scalars and label are overwritten when they repeat, while a repeated choices record
         * merges into the earlier one, as the comment at tag 34 explains.
         */
        @Override
        public void mergeFrom(com.jallador.proto.MessageReader input) throws java.io.IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return;
                    default: {
                        input.skipField(tag);
                        break;
                    }
                    // 8 is field 1 as a varint carrying the bool value.
                    case 8:
                        setEnabled(input.readBool());
                        break;
                    case 18:
                        setName(input.readString());
                        break;
                    // 25 is field 3 with wire type 1, a 64-bit double.
                    case 25:
                        setWeight(input.readDouble());
                        break;
                    // A second choices entry in the same input is merged into the first, not
                    // substituted for it. The new Options starts from the current entries and the
                    // wire data is added after them. Options.mergeFrom copies the current
                    // entries, so entries read here do not reach the Options being replaced.
                    case 34: {
                        Options value = new Options();
                        if (hasChoices()) {
                            value.mergeFrom(choices());
                        }
                        input.readMessage(value);
                        setChoices(value);
                        break;
                    }
                    // 42 is 5 << 3 | 2, the length-prefixed bytes label.
                    case 42:
                        setLabel(input.readBytes());
                        break;
                }
            }
        }

        /**
         * Scalars and label are overwritten when present in other. choices goes through
         * mergeChoices instead of setChoices, so existing entries are kept and other's entries are
         * added after them.
         */
        public void mergeFrom(Option other) {
            if (other.hasEnabled()) {
                setEnabled(other.enabled());
            }
            if (other.hasName()) {
                setName(other.name());
            }
            if (other.hasWeight()) {
                setWeight(other.weight());
            }
            if (other.hasChoices()) {
                mergeChoices(other.choices());
            }
            if (other.hasLabel()) {
                setLabel(other.label());
            }
        }

        public Option setEnabled(boolean enabled) {
            hasEnabled = true;
            this.enabled = enabled;
            return this;
        }

        public Option setName(String name) {
            hasName = true;
            this.name = name;
            return this;
        }

        public Option setWeight(double weight) {
            hasWeight = true;
            this.weight = weight;
            return this;
        }

        /**
         * Replaces choices with the given object as it is and marks it present; unlike
         * mergeChoices, any entries held before are dropped.
         */
        public Option setChoices(Options choices) {
            hasChoices = true;
            this.choices = choices;
            return this;
        }
        /**
         * There are two outcomes. When this Option already holds an Options of its own, other's
         * entries are merged into that object in place. Otherwise this Option takes other's
         * Options object itself, not a copy, so both messages then refer to the same Options.
         */
        public Option mergeChoices(Options other)
        {
            // The DEFAULT_INSTANCE test matters because setChoices(Options.DEFAULT_INSTANCE) sets
            // hasChoices without giving this Option an object of its own. Merging then would
            // change the shared default, so that case takes the else branch.
            if (hasChoices() && choices != Options.DEFAULT_INSTANCE) {
                choices.mergeFrom(other);
            }
            else
                choices = other;
            // The flag is set in both branches, so after any call choices counts as present and
            // writeTo emits field 4.
            hasChoices = true;
            return this;
        }

        public Option setLabel(com.jallador.proto.ByteArray label) {
            hasLabel = true;
            this.label = label;
            return this;
        }

    }

    /**
     * Options is a list of Match entries under field 1 and nothing else; it is reached from
     * Response field 4 and from each Option's choices.
     */
    public static final class Options extends com.jallador.proto.Message {

        /**
         * Shared starting value for Response.options and Option.choices; Option.mergeChoices does
         * not merge into it.
         */
        public static final Options DEFAULT_INSTANCE = new Options();


// repeated Match entry = 1;
        private Vector entries = com.jallador.proto.FieldValues.EMPTY_LIST;
        /**
         * Returns the live Vector of Match objects. Unlike the int lists, these elements are
         * stored unwrapped, so readers cast them rather than unwrap them.
         */
        public Vector getEntries() { return entries; }
        public int getEntryCount() { return entries.size(); }
        /**
         * The cast holds only while entries receives nothing but Match objects, through addEntry
         * or lists copied from another Options.
         */
        public Match getEntry(int index) { return (Match)entries.elementAt(index); }


        /**
         * Each entry is written as its own field-1 nested message, in list order.
         */
        @Override
        public void writeTo(com.jallador.proto.MessageWriter output) throws java.io.IOException {
            for (Enumeration _e = getEntries().elements(); _e.hasMoreElements();){
                output.writeMessage(1, (Match)_e.nextElement());
            }
        }

        /**
         * Sums one computeMessageSize per entry, so an Options with no entries has size 0; the
         * result is cached after the first call.
         */
        private int memoizedSize = -1;
        @Override
        public int getSerializedSize() {
            int memoizedSize = this.memoizedSize;
            if (memoizedSize == -1) {
                memoizedSize = 0;
                for (Enumeration _e = getEntries().elements(); _e.hasMoreElements();){
                    memoizedSize += com.jallador.proto.MessageWriter.computeMessageSize(1, (Match)_e.nextElement());
                }
                this.memoizedSize = memoizedSize;
            }
            return memoizedSize;
        }

        /**
         * Reads a standalone Options into a fresh instance, adding one Match per field-1 record
         * until tag 0.
         */
        public static Options parseFrom(com.jallador.proto.MessageReader input) throws java.io.IOException {
            Options message = new Options();
            message.mergeFrom(input);
            return message;
        }

        /**
         * Only tag 10, field 1 with wire type 2, is recognized here; every other tag is skipped.
         */
        @Override
        public void mergeFrom(com.jallador.proto.MessageReader input) throws java.io.IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return;
                    default: {
                        input.skipField(tag);
                        break;
                    }
                    // Unlike the singular nested fields in Option and Response, each tag 10
                    // creates a separate Match rather than merging into an earlier one, because
                    // entries is repeated: two tag-10 records make two entries.
                    case 10: {
                        Match value = new Match();
                        // If readMessage throws, addEntry is never reached, so no partly read
                        // Match enters the list.
                        input.readMessage(value);
                        addEntry(value);
                        break;
                    }
                }
            }
        }

        public void mergeFrom(Options other) {
            // The same copy-or-append rule as Config.mergeFrom applies. The Match objects
            // themselves are shared, not copied.
            if (!other.entries.isEmpty()) {
                if (this.entries.isEmpty()) {
                    this.entries = new Vector(other.entries);
                } else {
                    com.jallador.proto.FieldValues.appendAll(this.entries, other.entries);
                }
            }
        }

        /**
         * Appends the given Match object itself, so changes made to it later show up when this
         * Options is written.
         */
        public Options addEntry(Match entry) {
            // Compares by identity with the shared constant rather than calling isEmpty: only the
            // shared list is swapped out, and a Vector this message already owns is reused even
            // when it is empty.
            if (entries == com.jallador.proto.FieldValues.EMPTY_LIST) {
                entries = new Vector();
            }
            entries.addElement(entry);
            return this;
        }

    }

    /**
     * Match pairs two optional Option messages, left as field 1 and right as field 2, and is read
     * as an entry of Options.
     */
    public static final class Match extends com.jallador.proto.Message {

        public static final Match DEFAULT_INSTANCE = new Match();


// optional Option left = 1;
        private boolean hasLeft;
        /**
         * Starts at Option.DEFAULT_INSTANCE, so left() returns an Option with all flags clear
         * until it is set.
         */
        private Option left = Option.DEFAULT_INSTANCE;
        public boolean hasLeft() { return hasLeft; }
        public Option left() { return left; }

// optional Option right = 2;
        private boolean hasRight;
        private Option right = Option.DEFAULT_INSTANCE;
        public boolean hasRight() { return hasRight; }
        public Option right() { return right; }


        /**
         * Writes left and then right as nested messages; a side that is unset is omitted.
         */
        @Override
        public void writeTo(com.jallador.proto.MessageWriter output) throws java.io.IOException {
            if (hasLeft()) {
                output.writeMessage(1, left());
            }
            if (hasRight()) {
                output.writeMessage(2, right());
            }
        }

        private int memoizedSize = -1;
        @Override
        public int getSerializedSize() {
            int memoizedSize = this.memoizedSize;
            if (memoizedSize == -1) {
                memoizedSize = 0;
                if (hasLeft()) {
                    memoizedSize += com.jallador.proto.MessageWriter.computeMessageSize(1, left());
                }
                if (hasRight()) {
                    memoizedSize += com.jallador.proto.MessageWriter.computeMessageSize(2, right());
                }
                this.memoizedSize = memoizedSize;
            }
            return memoizedSize;
        }

        /**
         * A second left or right record merges into the first one instead of replacing it, through
         * the copy-then-read step below.
         */
        @Override
        public void mergeFrom(com.jallador.proto.MessageReader input) throws java.io.IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return;
                    default: {
                        input.skipField(tag);
                        break;
                    }
                    case 10: {
                        // A fresh Option receives the current left's fields first and the wire
                        // fields second. If a first record set enabled and a second record does
                        // not mention it, enabled survives.
                        Option value = new Option();
                        // Option.mergeFrom hands the new Option the current left's Options through
                        // mergeChoices, so the two share one Options object. That lasts until a
                        // field-4 record in the new data builds a replacement through Option's
                        // tag-34 case, which copies the entries first.
                        if (hasLeft()) {
                            value.mergeFrom(left());
                        }
                        input.readMessage(value);
                        // The earlier left Option object is not modified here; setLeft installs
                        // the new one.
                        setLeft(value);
                        break;
                    }
                    // The same merge step applies to right under tag 18, field 2 with wire type 2.
                    case 18: {
                        Option value = new Option();
                        if (hasRight()) {
                            value.mergeFrom(right());
                        }
                        input.readMessage(value);
                        setRight(value);
                        break;
                    }
                }
            }
        }

        /**
         * Stores the given Option object as it is and marks it present.
         */
        public Match setLeft(Option left) {
            hasLeft = true;
            this.left = left;
            return this;
        }

        public Match setRight(Option right) {
            hasRight = true;
            this.right = right;
            return this;
        }

    }

    /**
     * Token holds a name, a bytes code and an active flag, numbered 1 to 3; Response reads it as
     * its field 11.
     */
    public static final class Token extends com.jallador.proto.Message {

        /**
         * Response.token starts out pointing at this shared instance.
         */
        public static final Token DEFAULT_INSTANCE = new Token();


// optional string name = 1;
        private boolean hasName;
        private String name = "";
        public boolean hasName() { return hasName; }
        public String name() { return name; }

// optional bytes code = 2;
        private boolean hasCode;
        private com.jallador.proto.ByteArray code = com.jallador.proto.ByteArray.EMPTY;
        public boolean hasCode() { return hasCode; }
        public com.jallador.proto.ByteArray code() { return code; }

// optional bool active = 3;
        private boolean hasActive;
        /**
         * active defaults to false, but a false value set explicitly is still written as field 3.
         */
        private boolean active = false;
        public boolean hasActive() { return hasActive; }
        public boolean active() { return active; }


        /**
         * Writes name, code and active in field order, skipping any field whose flag is clear.
         */
        @Override
        public void writeTo(com.jallador.proto.MessageWriter output) throws java.io.IOException {
            if (hasName()) {
                output.writeString(1, name());
            }
            if (hasCode()) {
                output.writeBytes(2, code());
            }
            if (hasActive()) {
                output.writeBool(3, active());
            }
        }

        /**
         * The size is cached the same way as in the other classes; a Token with no flags set has
         * size 0.
         */
        private int memoizedSize = -1;
        @Override
        public int getSerializedSize() {
            int memoizedSize = this.memoizedSize;
            if (memoizedSize == -1) {
                memoizedSize = 0;
                if (hasName()) {
                    memoizedSize += com.jallador.proto.MessageWriter.computeStringSize(1, name());
                }
                if (hasCode()) {
                    memoizedSize += com.jallador.proto.MessageWriter.computeBytesSize(2, code());
                }
                if (hasActive()) {
                    memoizedSize += com.jallador.proto.MessageWriter.computeBoolSize(3, active());
                }
                this.memoizedSize = memoizedSize;
            }
            return memoizedSize;
        }

        @Override
        public void mergeFrom(com.jallador.proto.MessageReader input) throws java.io.IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return;
                    default: {
                        input.skipField(tag);
                        break;
                    }
                    // 10 and 18 are fields 1 and 2 with wire type 2; 24 is field 3 as a varint
                    // bool.
                    case 10:
                        setName(input.readString());
                        break;
                    case 18:
                        setCode(input.readBytes());
                        break;
                    case 24:
                        setActive(input.readBool());
                        break;
                }
            }
        }

        /**
         * Copies only the fields other has set; code is taken as the same ByteArray object.
         */
        public void mergeFrom(Token other) {
            if (other.hasName()) {
                setName(other.name());
            }
            if (other.hasCode()) {
                setCode(other.code());
            }
            if (other.hasActive()) {
                setActive(other.active());
            }
        }

        public Token setName(String name) {
            hasName = true;
            this.name = name;
            return this;
        }

        /**
         * Stores the ByteArray as given and marks it present, even when it is ByteArray.EMPTY.
         */
        public Token setCode(com.jallador.proto.ByteArray code) {
            hasCode = true;
            this.code = code;
            return this;
        }

        public Token setActive(boolean active) {
            hasActive = true;
            this.active = active;
            return this;
        }

    }

    /**
     * Caption has the same single-string layout as Label, with text as field 1, and Response reads
     * it as its field 10.
     */
    public static final class Caption extends com.jallador.proto.Message {

        /**
         * Response.caption starts out pointing at this shared instance.
         */
        public static final Caption DEFAULT_INSTANCE = new Caption();


// optional string text = 1;
        private boolean hasText;
        private String text = "";
        public boolean hasText() { return hasText; }
        public String text() { return text; }


        /**
         * Nothing is written when text is unset, so an unset Caption serializes to zero bytes.
         */
        @Override
        public void writeTo(com.jallador.proto.MessageWriter output) throws java.io.IOException {
            if (hasText()) {
                output.writeString(1, text());
            }
        }

        private int memoizedSize = -1;
        @Override
        public int getSerializedSize() {
            int memoizedSize = this.memoizedSize;
            if (memoizedSize == -1) {
                memoizedSize = 0;
                if (hasText()) {
                    memoizedSize += com.jallador.proto.MessageWriter.computeStringSize(1, text());
                }
                this.memoizedSize = memoizedSize;
            }
            return memoizedSize;
        }

        /**
         * Tag 10 overwrites text, and every other tag is skipped.
         */
        @Override
        public void mergeFrom(com.jallador.proto.MessageReader input) throws java.io.IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return;
                    default: {
                        input.skipField(tag);
                        break;
                    }
                    case 10:
                        setText(input.readString());
                        break;
                }
            }
        }

        /**
         * Text is taken from other only when other has set it.
         */
        public void mergeFrom(Caption other) {
            if (other.hasText()) {
                setText(other.text());
            }
        }

        public Caption setText(String text) {
            hasText = true;
            this.text = text;
            return this;
        }

    }

    /**
     * In the class body, service_name and device_token (fields 20 and 21) are declared before
     * screen_dpi, page_size and build_number (12 to 14). writeTo and getSerializedSize still handle them
     * strictly by field number.
     */
    public static final class Response extends com.jallador.proto.Message {

        /**
         * A shared Response with every flag clear and every nested field at its own class's
         * default instance.
         */
        public static final Response DEFAULT_INSTANCE = new Response();


// optional string request_key = 1;
        private boolean hasRequestKey;
        private String requestKey = "";
        public boolean hasRequestKey() { return hasRequestKey; }
        public String requestKey() { return requestKey; }

// optional int32 request_id = 2;
        private boolean hasRequestId;
        private int requestId = 0;
        public boolean hasRequestId() { return hasRequestId; }
        public int requestId() { return requestId; }

// optional enum version = 3 [default = 1];
        private boolean hasVersion;
        /**
         * This version default of 1 sits at field 3 here, not field 1 as in Config, so its tag is
         * 24.
         */
        private int version = 1;
        public boolean hasVersion() { return hasVersion; }
        public int version() { return version; }

// optional Options options = 4;
        private boolean hasOptions;
        /**
         * options() returns the shared Options.DEFAULT_INSTANCE until setOptions or a parsed tag
         * 34 installs an object of its own.
         */
        private Options options = Options.DEFAULT_INSTANCE;
        public boolean hasOptions() { return hasOptions; }
        public Options options() { return options; }

// optional Label label = 5;
        private boolean hasLabel;
        private Label label = Label.DEFAULT_INSTANCE;
        public boolean hasLabel() { return hasLabel; }
        public Label label() { return label; }

// optional Session session = 6;
        private boolean hasSession;
        private Session session = Session.DEFAULT_INSTANCE;
        public boolean hasSession() { return hasSession; }
        public Session session() { return session; }

// optional Hint hint = 7;
        private boolean hasHint;
        private Hint hint = Hint.DEFAULT_INSTANCE;
        public boolean hasHint() { return hasHint; }
        public Hint hint() { return hint; }

// optional Config config = 8;
        private boolean hasConfig;
        private Config config = Config.DEFAULT_INSTANCE;
        public boolean hasConfig() { return hasConfig; }
        public Config config() { return config; }

// optional Caption caption = 10;
        private boolean hasCaption;
        private Caption caption = Caption.DEFAULT_INSTANCE;
        public boolean hasCaption() { return hasCaption; }
        public Caption caption() { return caption; }

// optional Token token = 11;
        private boolean hasToken;
        private Token token = Token.DEFAULT_INSTANCE;
        public boolean hasToken() { return hasToken; }
        public Token token() { return token; }

// optional string service_name = 20;
        private boolean hasServiceName;
        /**
         * service_name is field 20; its tag is 20 << 3 | 2 = 162, which takes two varint bytes on
         * the wire.
         */
        private String serviceName = "";
        public boolean hasServiceName() { return hasServiceName; }
        public String serviceName() { return serviceName; }

// optional string device_token = 21;
        private boolean hasDeviceToken;
        private String deviceToken = "";
        public boolean hasDeviceToken() { return hasDeviceToken; }
        public String deviceToken() { return deviceToken; }

// optional int32 screen_dpi = 12;
        private boolean hasScreenDpi;
        /**
         * screen_dpi is field 12, so it is read under tag 96 and written between token (11) and
         * page_size (13).
         */
        private int screenDpi = 0;
        public boolean hasScreenDpi() { return hasScreenDpi; }
        public int screenDpi() { return screenDpi; }

// optional int32 page_size = 13;
        private boolean hasPageSize;
        private int pageSize = 0;
        public boolean hasPageSize() { return hasPageSize; }
        public int pageSize() { return pageSize; }

// optional int32 build_number = 14;
        private boolean hasBuildNumber;
        private int buildNumber = 0;
        public boolean hasBuildNumber() { return hasBuildNumber; }
        public int buildNumber() { return buildNumber; }


        /**
         * Writes fields 1 to 14 and then 20 and 21 in ascending order, skipping every field whose
         * flag is clear.
         */
        @Override
        public void writeTo(com.jallador.proto.MessageWriter output) throws java.io.IOException {
            if (hasRequestKey()) {
                output.writeString(1, requestKey());
            }
            if (hasRequestId()) {
                output.writeInt32(2, requestId());
            }
            if (hasVersion()) {
                output.writeEnum(3, version());
            }
            // Each nested field is written through writeMessage as a nested message under its own
            // field number, so options goes out as field 4.
            if (hasOptions()) {
                output.writeMessage(4, options());
            }
            if (hasLabel()) {
                output.writeMessage(5, label());
            }
            if (hasSession()) {
                output.writeMessage(6, session());
            }
            if (hasHint()) {
                output.writeMessage(7, hint());
            }
            if (hasConfig()) {
                output.writeMessage(8, config());
            }
            if (hasCaption()) {
                output.writeMessage(10, caption());
            }
            if (hasToken()) {
                output.writeMessage(11, token());
            }
            if (hasScreenDpi()) {
                output.writeInt32(12, screenDpi());
            }
            if (hasPageSize()) {
                output.writeInt32(13, pageSize());
            }
            if (hasBuildNumber()) {
                output.writeInt32(14, buildNumber());
            }
            if (hasServiceName()) {
                output.writeString(20, serviceName());
            }
            if (hasDeviceToken()) {
                output.writeString(21, deviceToken());
            }
        }

        /**
         * Nested fields are sized through computeMessageSize and the rest like the scalar fields
         * in Config; the total is computed once and cached.
         */
        private int memoizedSize = -1;
        @Override
        public int getSerializedSize() {
            int memoizedSize = this.memoizedSize;
            if (memoizedSize == -1) {
                memoizedSize = 0;
                if (hasRequestKey()) {
                    memoizedSize += com.jallador.proto.MessageWriter.computeStringSize(1, requestKey());
                }
                if (hasRequestId()) {
                    memoizedSize += com.jallador.proto.MessageWriter.computeInt32Size(2, requestId());
                }
                if (hasVersion()) {
                    memoizedSize += com.jallador.proto.MessageWriter.computeEnumSize(3, version());
                }
                if (hasOptions()) {
                    memoizedSize += com.jallador.proto.MessageWriter.computeMessageSize(4, options());
                }
                if (hasLabel()) {
                    memoizedSize += com.jallador.proto.MessageWriter.computeMessageSize(5, label());
                }
                if (hasSession()) {
                    memoizedSize += com.jallador.proto.MessageWriter.computeMessageSize(6, session());
                }
                if (hasHint()) {
                    memoizedSize += com.jallador.proto.MessageWriter.computeMessageSize(7, hint());
                }
                if (hasConfig()) {
                    memoizedSize += com.jallador.proto.MessageWriter.computeMessageSize(8, config());
                }
                if (hasCaption()) {
                    memoizedSize += com.jallador.proto.MessageWriter.computeMessageSize(10, caption());
                }
                if (hasToken()) {
                    memoizedSize += com.jallador.proto.MessageWriter.computeMessageSize(11, token());
                }
                if (hasScreenDpi()) {
                    memoizedSize += com.jallador.proto.MessageWriter.computeInt32Size(12, screenDpi());
                }
                if (hasPageSize()) {
                    memoizedSize += com.jallador.proto.MessageWriter.computeInt32Size(13, pageSize());
                }
                if (hasBuildNumber()) {
                    memoizedSize += com.jallador.proto.MessageWriter.computeInt32Size(14, buildNumber());
                }
                if (hasServiceName()) {
                    memoizedSize += com.jallador.proto.MessageWriter.computeStringSize(20, serviceName());
                }
                if (hasDeviceToken()) {
                    memoizedSize += com.jallador.proto.MessageWriter.computeStringSize(21, deviceToken());
                }
                this.memoizedSize = memoizedSize;
            }
            return memoizedSize;
        }

        /**
         * Reads a complete Response into a fresh instance until tag 0, with nested messages built
         * through their own mergeFrom methods.
         */
        public static Response parseFrom(com.jallador.proto.MessageReader input) throws java.io.IOException {
            Response message = new Response();
            message.mergeFrom(input);
            return message;
        }

        /**
         * Scalars and strings are overwritten when they repeat. Each nested message field merges a
         * repeated record into the earlier one, and unknown tags are skipped.
         */
        @Override
        public void mergeFrom(com.jallador.proto.MessageReader input) throws java.io.IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return;
                    default: {
                        input.skipField(tag);
                        break;
                    }
                    case 10:
                        setRequestKey(input.readString());
                        break;
                    // 16 is field 2 and 24 is field 3, both varints.
                    case 16:
                        setRequestId(input.readInt32());
                        break;
                    case 24:
                        setVersion(input.readEnum());
                        break;
                    // Repeated occurrences of field 4 merge, as in Option.mergeFrom(reader). The
                    // new value gets a copy of the current entries and receives the newly read
                    // entries.
                    case 34: {
                        Options value = new Options();
                        if (hasOptions()) {
                            value.mergeFrom(options());
                        }
                        input.readMessage(value);
                        setOptions(value);
                        break;
                    }
                    // Label, Session, Hint, Config, Caption and Token all follow the same
                    // merge-on-repeat step. A fresh instance copies the current value through its
                    // mergeFrom(other), the wire data is read into it, and the setter installs it.
                    case 42: {
                        Label value = new Label();
                        if (hasLabel()) {
                            value.mergeFrom(label());
                        }
                        input.readMessage(value);
                        setLabel(value);
                        break;
                    }
                    // For Session, merging on repeat appends lists but replaces scalars: a first
                    // record with ranks [1] and start 2, followed by a second with ranks [3] and
                    // start 5, gives ranks [1, 3] and start 5.
                    case 50: {
                        Session value = new Session();
                        if (hasSession()) {
                            value.mergeFrom(session());
                        }
                        input.readMessage(value);
                        setSession(value);
                        break;
                    }
                    case 58: {
                        Hint value = new Hint();
                        if (hasHint()) {
                            value.mergeFrom(hint());
                        }
                        input.readMessage(value);
                        setHint(value);
                        break;
                    }
                    // Config.mergeFrom gives the new Config its own copies of the earlier lists,
                    // so elements read from this record do not change the Config that config()
                    // returned before.
                    case 66: {
                        Config value = new Config();
                        if (hasConfig()) {
                            value.mergeFrom(config());
                        }
                        input.readMessage(value);
                        setConfig(value);
                        break;
                    }
                    // 82 is 10 << 3 | 2 and 90 below is 11 << 3 | 2.
                    case 82: {
                        Caption value = new Caption();
                        if (hasCaption()) {
                            value.mergeFrom(caption());
                        }
                        input.readMessage(value);
                        setCaption(value);
                        break;
                    }
                    case 90: {
                        Token value = new Token();
                        if (hasToken()) {
                            value.mergeFrom(token());
                        }
                        input.readMessage(value);
                        setToken(value);
                        break;
                    }
                    // 96, 104 and 112 are fields 12, 13 and 14 read as varints.
                    case 96:
                        setScreenDpi(input.readInt32());
                        break;
                    case 104:
                        setPageSize(input.readInt32());
                        break;
                    case 112:
                        setBuildNumber(input.readInt32());
                        break;
                    // 162 and 170 are fields 20 and 21 with wire type 2, read as strings.
                    case 162:
                        setServiceName(input.readString());
                        break;
                    case 170:
                        setDeviceToken(input.readString());
                        break;
                }
            }
        }

        /**
         * Each setter marks its field present and returns this so that calls can chain.
         */
        public Response setRequestKey(String requestKey) {
            hasRequestKey = true;
            this.requestKey = requestKey;
            return this;
        }

        public Response setRequestId(int requestId) {
            hasRequestId = true;
            this.requestId = requestId;
            return this;
        }

        public Response setVersion(int version) {
            hasVersion = true;
            this.version = version;
            return this;
        }

        /**
         * Stores the given Options object itself, so a later addEntry on the object returned by
         * options() changes what this Response writes.
         */
        public Response setOptions(Options options) {
            hasOptions = true;
            this.options = options;
            return this;
        }

        public Response setLabel(Label label) {
            hasLabel = true;
            this.label = label;
            return this;
        }

        public Response setSession(Session session) {
            hasSession = true;
            this.session = session;
            return this;
        }

        public Response setHint(Hint hint) {
            hasHint = true;
            this.hint = hint;
            return this;
        }

        /**
         * setConfig(Config.DEFAULT_INSTANCE) still marks config present, and writeTo then writes
         * field 8 holding whatever that shared instance contains.
         */
        public Response setConfig(Config config) {
            hasConfig = true;
            this.config = config;
            return this;
        }

        public Response setCaption(Caption caption) {
            hasCaption = true;
            this.caption = caption;
            return this;
        }

        public Response setToken(Token token) {
            hasToken = true;
            this.token = token;
            return this;
        }

        public Response setServiceName(String serviceName) {
            hasServiceName = true;
            this.serviceName = serviceName;
            return this;
        }

        public Response setDeviceToken(String deviceToken) {
            hasDeviceToken = true;
            this.deviceToken = deviceToken;
            return this;
        }

        public Response setScreenDpi(int screenDpi) {
            hasScreenDpi = true;
            this.screenDpi = screenDpi;
            return this;
        }

        public Response setPageSize(int pageSize) {
            hasPageSize = true;
            this.pageSize = pageSize;
            return this;
        }

        public Response setBuildNumber(int buildNumber) {
            hasBuildNumber = true;
            this.buildNumber = buildNumber;
            return this;
        }

    }

}
