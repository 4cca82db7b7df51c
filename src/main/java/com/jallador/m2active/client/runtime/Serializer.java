/*
 * Converts between script tables and message objects. Each table entry becomes a Match whose left
 * is the encoded key and whose right is the encoded value. An Option holds a Double as weight, a
 * String as name, a Boolean as enabled, a nested table as choices, or a function's bytes as label.
 * parseBytes and readTable print IO errors and return null, while readFont lets them propagate.
 */
package com.jallador.m2active.client.runtime;

import a.a.a.a.b_2;
import a.a.a.a.d;
import a.a.a.a.f;
import com.jallador.proto.ByteArray;
import com.jallador.proto.MessageReader;
import com.jallador.m2active.client.messages.Messages.Config;
import com.jallador.m2active.client.messages.Messages.Match;
import com.jallador.m2active.client.messages.Messages.Option;
import com.jallador.m2active.client.messages.Messages.Options;
import com.jallador.m2active.client.messages.Messages.Response;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Serializer extends BaseOperation {
	private Serializer() {
		super("Serializer");
	}

	public final static com.jallador.m2active.client.messages.Messages.Response parseBytes(byte[] bytes) {
	    MessageReader content = MessageReader.newInstance(bytes);

	    Response response = null;
	    try {
			response = Response.parseFrom(content);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return response;
	}
	public final static b_2 readTable(InputStream bytes) {
	    Options options;
	    b_2 table = null;
		try {
			options = Options.parseFrom(MessageReader.newInstance(bytes));
			table = Serializer.decodeTable(null, options);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return table;
	}
	public final static Config readFont(InputStream bytes) throws IOException {
		return Config.parseFrom(MessageReader.newInstance(bytes));
	}
	
	/**
	 * Encodes the table exactly as encodeFields does, then wraps it in a Response whose request id
	 * is the status argument.
	 */
	public final static Response encodeTable(String reqkey, b_2 root, int status) {
		com.jallador.m2active.client.messages.Messages.Options options = new com.jallador.m2active.client.messages.Messages.Options();

		// The root must actually be a d, or the cast throws a ClassCastException.
		Object[] keys = ((d)root).getKeys();
		for(int j=0; j < keys.length; j++) {
			Match m = new Match();
			m.setLeft(Serializer.encodeValue(keys[j]));

			Option r = Serializer.encodeValue(root.rawget(keys[j]));

			// A value of an unsupported type leaves right unset, which decodeTable turns back into
			// a null value.
			if (r != null) {
				m.setRight(r);
			}			

			options.addEntry(m);
		}

		com.jallador.m2active.client.messages.Messages.Response resp = new com.jallador.m2active.client.messages.Messages.Response();
		resp.setRequestKey(reqkey);
		resp.setOptions(options);
		resp.setRequestId(status);

		return resp;
	}

	public final static com.jallador.m2active.client.messages.Messages.Options encodeFields(b_2 root) {
		com.jallador.m2active.client.messages.Messages.Options options = new com.jallador.m2active.client.messages.Messages.Options();

		Object[] keys = ((d)root).getKeys();
		for(int j=0; j < keys.length; j++) {
			Match m = new Match();
			m.setLeft(Serializer.encodeValue(keys[j]));

			Option r = Serializer.encodeValue(root.rawget(keys[j]));

			if (r != null) {
				m.setRight(r);
			}			

			options.addEntry(m);
		}

		return options;
	}
	
	public final static b_2 decodeTable(b_2 globals, Options options) {
		b_2 table = new d();

		int len = options.getEntryCount();
		for(int j=0; j < len; j++) {
			Match m = options.getEntry(j);
			// Entries are applied in order, so a key that appears twice keeps its last value.
			table.rawset(
					Serializer.decodeValue(globals, m.left()),
					m.hasRight() ? Serializer.decodeValue(globals, m.right()) : null
					);
		}

		return table;
	}

	public final static Option encodeValue(Object value) {
		Option r = new Option();

		if (value instanceof Double) {
			r.setWeight(((Double)value).doubleValue());
		} else if (value instanceof String) {
			r.setName((String)value);
		} else if (value instanceof Boolean) {
			r.setEnabled(((Boolean)value).booleanValue());
		} else if (value instanceof b_2) {
			r.setChoices(Serializer.encodeFields((b_2) value));
		} else if (value instanceof f) {
			f fx = (f) value;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				// The bytes written to out by fx.a.a are copied into the label; on an IOException
				// the Option comes back with no field set.
				fx.a.a(out);

				ByteArray bytes = ByteArray.copyFrom(out.toByteArray());

				out.close();

				r.setLabel(bytes);
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			r = null;
		}

		return r;
	}

	public final static Object decodeValue(b_2 globals, Option option) {
		Object r;

		// The checks run in a fixed order: enabled, weight, name, choices, label. An Option with
		// several fields set decodes as the first of these.
		if (option.hasEnabled()) {
			r = Boolean.FALSE;

			if (option.enabled())
				r = Boolean.TRUE;
		}
		else if (option.hasWeight()) {
			r = new Double(option.weight());
		}
		else if (option.hasName()) {
			r = option.name();
		}
		else if (option.hasChoices()) {
			r = Serializer.decodeTable(globals, option.choices());
		} 
		else if (option.hasLabel()) {
			ByteArray bytes = option.label();

			ByteArrayInputStream in = new ByteArrayInputStream(bytes.toByteArray());
			try {
				// A decoded function is returned straight away, and globals is passed on to its
				// loader; if loading throws, the error is printed and null is returned.
				return a.a.a.a.e.a(in, globals);
			} catch (IOException e) {
				e.printStackTrace();
			}
			r = null;
		} else {
			r = null;
		}

		return r;
	}

	public static void init() {
		registerClass("Serializer", Serializer.class);
		commitClass();
	}

	/**
	 * Every key reads as null on this class.
	 */
	@Override
	protected Object localGet(String key) { return null; }

}
