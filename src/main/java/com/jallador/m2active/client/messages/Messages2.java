/*
 * Message classes serialised in the protocol-buffer wire format through MessageReader and
 * MessageWriter. Document2 is the top-level message, and its header, payload, extra and summary
 * fields nest BinaryMessage, BinaryPairMessage, NamedMessage and TextMessage as embedded messages.
 * Each field pairs a value with a has flag that its setter sets, and only flagged fields are
 * written or counted. Reading loops over tags until it gets tag 0, sending known tags to setters
 * and skipping the rest, and getSerializedSize caches its first result.
 */
package com.jallador.m2active.client.messages;

import com.jallador.proto.ByteArray;
import com.jallador.proto.Message;
import com.jallador.proto.MessageReader;
import com.jallador.proto.MessageWriter;

import java.io.IOException;

public final class Messages2 {

	/**
	 * Private constructor, because the class only groups the nested message types.
	 */
	private Messages2() {
	}

	public static final class NamedMessage extends Message {

		/**
		 * Shared empty instance that Document2 uses as the default for unset nested fields;
		 * Document2's reader fills new objects, so this one is not changed by parsing.
		 */
		public static final NamedMessage defaultInstance = new NamedMessage();

		/**
		 * The has flag, not the value, decides whether a field is written or counted.
		 */
		private boolean hasName;
		private String name = "";
		private boolean hasLabel;
		private String label = "";

		/**
		 * -1 means not yet computed. The setters never reset it, so every field must be set before
		 * the first getSerializedSize call.
		 */
		private int memoizedSize = -1;

		public boolean hasName() {
			return hasName;
		}

		public String getName() {
			return this.name;
		}

		public boolean hasLabel() {
			return hasLabel;
		}

		public String getLabel() {
			return this.label;
		}

		@Override
		public void writeTo(MessageWriter output)
				throws IOException {
			// Uses field numbers 2 and 3; no field 1 is written.
			if (hasName()) {
				output.writeString(2, this.getName());
			}
			if (hasLabel()) {
				output.writeString(3, this.getLabel());
			}
		}

		@Override
		public int getSerializedSize() {
			// Sums the encoded size of each present field, tags included, on the first call and
			// returns the cached total afterwards.
			int size = memoizedSize;
			if (size != -1)
				return size;

			size = 0;
			if (hasName()) {
				size += MessageWriter.computeStringSize(2, this.getName());
			}
			if (hasLabel()) {
				size += MessageWriter.computeStringSize(3, this.getLabel());
			}
			this.memoizedSize = size;
			return size;
		}

		/**
		 * Copies only the fields other has set, overwriting ours; fields unset in other leave ours
		 * unchanged.
		 */
		public void mergeFrom(NamedMessage other) {
			if (other.hasName()) {
				this.setName(other.getName());
			}
			if (other.hasLabel()) {
				this.setLabel(other.getLabel());
			}
		}

		@Override
		public void mergeFrom(
				MessageReader input)
				throws IOException {
			// Tag 0 ends the loop, and any unrecognised tag is skipped rather than rejected.
			while (true) {
				int tag = input.readTag();
				switch (tag) {
				case 0:
					return;
				default: {
					input.skipField(tag);
					break;
				}
				// A tag is field number times 8 plus wire type: 18 is field 2 length-delimited
				// (2*8+2), and 26 is field 3 (3*8+2).
				case 18: {
					this.setName(input.readString());
					break;
				}
				case 26: {
					this.setLabel(input.readString());
					break;
				}
				}
			}
		}

		/**
		 * Setters set the has flag and return this so that calls can be chained.
		 */
		public NamedMessage setName(String value) {
			hasName = true;
			name = value;
			return this;
		}

		public NamedMessage setLabel(String value) {
			hasLabel = true;
			label = value;
			return this;
		}
	}

	public static final class TextMessage extends Message {

		/**
		 * Shared empty default for Document2's summary field.
		 */
		public static final TextMessage defaultInstance = new TextMessage();

		private boolean hasText;
		private String text = "";

		private int memoizedSize = -1;

		public boolean hasText() {
			return hasText;
		}

		public String getText() {
			return this.text;
		}

		@Override
		public void writeTo(MessageWriter output)
				throws IOException {
			if (hasText()) {
				// Field 1, which is read back as tag 10 (1*8+2).
				output.writeString(1, this.getText());
			}
		}

		@Override
		public int getSerializedSize() {
			int size = memoizedSize;
			if (size != -1)
				return size;

			size = 0;
			if (hasText()) {
				size += MessageWriter.computeStringSize(1,
						this.getText());
			}
			this.memoizedSize = size;
			return size;
		}

		public void mergeFrom(TextMessage other) {
			if (other.hasText()) {
				this.setText(other.getText());
			}
		}

		@Override
		public void mergeFrom(
				MessageReader input)
				throws IOException {
			while (true) {
				int tag = input.readTag();
				switch (tag) {
				case 0:
					return;
				default: {
					input.skipField(tag);
					break;
				}
				// A repeated text field simply replaces the earlier value.
				case 10: {
					this.setText(input.readString());
					break;
				}
				}
			}
		}

		public TextMessage setText(String value) {
			hasText = true;
			text = value;
			return this;
		}
	}

	public static final class BinaryMessage extends Message {

		public static final BinaryMessage defaultInstance = new BinaryMessage();

		private boolean hasValue;
		/**
		 * Starts as ByteArray.EMPTY with hasValue false, so an unset value is neither written nor
		 * counted.
		 */
		private ByteArray value = ByteArray.EMPTY;

		private int memoizedSize = -1;

		public boolean hasValue() {
			return hasValue;
		}

		public ByteArray getValue() {
			return this.value;
		}

		@Override
		public void writeTo(MessageWriter output)
				throws IOException {
			if (hasValue()) {
				output.writeBytes(1, this.getValue());
			}
		}

		@Override
		public int getSerializedSize() {
			int size = memoizedSize;
			if (size != -1)
				return size;

			size = 0;
			if (hasValue()) {
				// Counts the byte field under field 1, matching writeTo.
				size += MessageWriter.computeBytesSize(1,
						this.getValue());
			}
			this.memoizedSize = size;
			return size;
		}

		public void mergeFrom(BinaryMessage other) {
			if (other.hasValue()) {
				this.setValue(other.getValue());
			}
		}

		@Override
		public void mergeFrom(
				MessageReader input)
				throws IOException {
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
					this.setValue(input.readBytes());
					break;
				}
				}
			}
		}

		/**
		 * Stores the given ByteArray reference itself.
		 */
		public BinaryMessage setValue(ByteArray value) {
			hasValue = true;
			this.value = value;
			return this;
		}
	}

	public static final class BinaryPairMessage extends Message {

		public static final BinaryPairMessage defaultInstance = new BinaryPairMessage();

		private boolean hasFirst;
		/**
		 * Each half has its own has flag, so either one can be present without the other.
		 */
		private ByteArray first = ByteArray.EMPTY;
		private boolean hasSecond;
		private ByteArray second = ByteArray.EMPTY;

		private int memoizedSize = -1;

		public boolean hasFirst() {
			return hasFirst;
		}

		public ByteArray getFirst() {
			return this.first;
		}

		public boolean hasSecond() {
			return hasSecond;
		}

		public ByteArray getSecond() {
			return this.second;
		}

		@Override
		public void writeTo(MessageWriter output)
				throws IOException {
			if (hasFirst()) {
				output.writeBytes(1, this.getFirst());
			}
			if (hasSecond()) {
				output.writeBytes(2, this.getSecond());
			}
		}

		@Override
		public int getSerializedSize() {
			int size = memoizedSize;
			if (size != -1)
				return size;

			size = 0;
			if (hasFirst()) {
				size += MessageWriter.computeBytesSize(1,
						this.getFirst());
			}
			if (hasSecond()) {
				size += MessageWriter.computeBytesSize(2,
						this.getSecond());
			}
			this.memoizedSize = size;
			return size;
		}

		public void mergeFrom(BinaryPairMessage other) {
			if (other.hasFirst()) {
				this.setFirst(other.getFirst());
			}
			if (other.hasSecond()) {
				this.setSecond(other.getSecond());
			}
		}

		@Override
		public void mergeFrom(
				MessageReader input)
				throws IOException {
			while (true) {
				int tag = input.readTag();
				switch (tag) {
				case 0:
					return;
				default: {
					input.skipField(tag);
					break;
				}
				// Tag 10 is field 1 and tag 18 is field 2, both length-delimited byte fields.
				case 10: {
					this.setFirst(input.readBytes());
					break;
				}
				case 18: {
					this.setSecond(input.readBytes());
					break;
				}
				}
			}
		}

		public BinaryPairMessage setFirst(ByteArray value) {
			hasFirst = true;
			first = value;
			return this;
		}

		public BinaryPairMessage setSecond(ByteArray value) {
			hasSecond = true;
			second = value;
			return this;
		}
	}

	public static final class Document2 extends Message {

		public static final Document2 defaultInstance = new Document2();

		private boolean hasTitle;
		private String title = "";
		private boolean hasRevision;
		/**
		 * getRevision returns 1 when no revision was set or read, but hasRevision stays false and
		 * nothing is written.
		 */
		private int revision = 1;
		private boolean hasHeader;
		private BinaryMessage header = BinaryMessage.defaultInstance;
		private boolean hasPayload;
		private BinaryPairMessage payload = BinaryPairMessage.defaultInstance;
		private boolean hasLabel;
		private String label = "";
		private boolean hasExtra;
		private NamedMessage extra = NamedMessage.defaultInstance;
		private boolean hasSummary;
		private TextMessage summary = TextMessage.defaultInstance;

		private int memoizedSize = -1;

		public boolean hasTitle() {
			return hasTitle;
		}

		public String getTitle() {
			return this.title;
		}

		public boolean hasRevision() {
			return hasRevision;
		}

		public int getRevision() {
			return this.revision;
		}

		public boolean hasHeader() {
			return hasHeader;
		}

		public BinaryMessage getHeader() {
			return this.header;
		}

		public boolean hasPayload() {
			return hasPayload;
		}

		public BinaryPairMessage getPayload() {
			return this.payload;
		}

		public boolean hasLabel() {
			return hasLabel;
		}

		public String getLabel() {
			return this.label;
		}

		public boolean hasExtra() {
			return hasExtra;
		}

		public NamedMessage getExtra() {
			return this.extra;
		}

		public boolean hasSummary() {
			return hasSummary;
		}

		public TextMessage getSummary() {
			return this.summary;
		}

		@Override
		public void writeTo(MessageWriter output)
				throws IOException {
			if (hasTitle()) {
				output.writeString(1, this.getTitle());
			}
			if (hasRevision()) {
				// Revision is field 3 as an int32; this message uses fields 1 and 3 to 8 and
				// writes nothing as field 2.
				output.writeInt32(3, this.getRevision());
			}
			if (hasHeader()) {
				// Nested messages are written embedded under fields 4, 5, 7 and 8.
				output.writeMessage(4, this.getHeader());
			}
			if (hasPayload()) {
				output.writeMessage(5, this.getPayload());
			}
			if (hasLabel()) {
				output.writeString(6, this.getLabel());
			}
			if (hasExtra()) {
				output.writeMessage(7, this.getExtra());
			}
			if (hasSummary()) {
				output.writeMessage(8, this.getSummary());
			}
		}

		@Override
		public int getSerializedSize() {
			// Cached in the same way as in the nested types.
			int size = memoizedSize;
			if (size != -1)
				return size;

			size = 0;
			if (hasTitle()) {
				size += MessageWriter.computeStringSize(1,
						this.getTitle());
			}
			if (hasRevision()) {
				size += MessageWriter.computeInt32Size(3,
						this.getRevision());
			}
			if (hasHeader()) {
				size += MessageWriter.computeMessageSize(4,
						this.getHeader());
			}
			if (hasPayload()) {
				size += MessageWriter.computeMessageSize(5,
						this.getPayload());
			}
			if (hasLabel()) {
				size += MessageWriter.computeStringSize(6,
						this.getLabel());
			}
			if (hasExtra()) {
				size += MessageWriter.computeMessageSize(7,
						this.getExtra());
			}
			if (hasSummary()) {
				size += MessageWriter.computeMessageSize(8,
						this.getSummary());
			}
			this.memoizedSize = size;
			return size;
		}

		/**
		 * Builds a fresh document and fills it from the reader until tag 0.
		 */
		public static Document2 parseFrom(
				MessageReader input)
				throws IOException {
			Document2 result = new Document2();
			result.mergeFrom(input);
			return result;
		}

		@Override
		public void mergeFrom(MessageReader input)
				throws IOException {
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
					this.setTitle(input.readString());
					break;
				}
				// Tag 24 is field 3 with wire type 0, a varint (3*8+0).
				case 24: {
					this.setRevision(input.readInt32());
					break;
				}
				// Tag 34 is field 4. A repeated occurrence merges into a fresh copy of the current
				// header instead of replacing it, and the fresh object leaves the shared
				// defaultInstance untouched.
				case 34: {
					BinaryMessage message = new BinaryMessage();
					if (hasHeader()) {
						message.mergeFrom(getHeader());
					}
					input.readMessage(message);
					this.setHeader(message);
					break;
				}
				// Same merge-into-a-copy handling for field 5, tag 42 (5*8+2).
				case 42: {
					BinaryPairMessage message = new BinaryPairMessage();
					if (hasPayload()) {
						message.mergeFrom(getPayload());
					}
					input.readMessage(message);
					this.setPayload(message);
					break;
				}
				case 50: {
					this.setLabel(input.readString());
					break;
				}
				// Same merge-into-a-copy handling for field 7, tag 58.
				case 58: {
					NamedMessage message = new NamedMessage();
					if (hasExtra()) {
						message.mergeFrom(getExtra());
					}
					input.readMessage(message);
					this.setExtra(message);
					break;
				}
				// Same merge-into-a-copy handling for field 8, tag 66.
				case 66: {
					TextMessage message = new TextMessage();
					if (hasSummary()) {
						message.mergeFrom(getSummary());
					}
					input.readMessage(message);
					this.setSummary(message);
					break;
				}
				}
			}
		}

		public Document2 setTitle(String value) {
			hasTitle = true;
			title = value;
			return this;
		}

		public Document2 setRevision(int value) {
			hasRevision = true;
			revision = value;
			return this;
		}

		/**
		 * Stores the given nested message as it is, so later changes to that object show through
		 * this document.
		 */
		public Document2 setHeader(BinaryMessage value) {
			hasHeader = true;
			header = value;
			return this;
		}

		public Document2 setPayload(BinaryPairMessage value) {
			hasPayload = true;
			payload = value;
			return this;
		}

		public Document2 setLabel(String value) {
			hasLabel = true;
			label = value;
			return this;
		}

		public Document2 setExtra(NamedMessage value) {
			hasExtra = true;
			extra = value;
			return this;
		}

		public Document2 setSummary(TextMessage value) {
			hasSummary = true;
			summary = value;
			return this;
		}
	}
}
