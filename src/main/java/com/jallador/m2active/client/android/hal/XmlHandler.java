/*
 * A SAX handler that turns an XML document into nested tables as the parser reports events. Two
 * stacks run side by side: tables holds the table of each open element above the root result, and
 * texts holds the text gathered for that element. startElement links a new table into its parent
 * and pushes onto both stacks. endElement pops both stacks and stores the trimmed text.
 */
package com.jallador.m2active.client.android.hal;

import a.a.a.a.b_2;
import a.a.a.a.d;

import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Builds a table from a parsed XML document, the inverse of HttpWorker.writeXmlTable:
 * attributes become keys, text becomes "xmlelementvalue", a child element is stored under its
 * tag and repeated tags become a 1-based sequence. The result is {rootTag = table}.
 */
public class XmlHandler extends DefaultHandler {

	/**
	 * The outer table. The constructor pushes it before any element arrives, and it is never
	 * popped.
	 */
	private final b_2 result = new d();
	private final Stack tables = new Stack();
	private final Stack texts = new Stack();

	public XmlHandler() {
		tables.push(result);
	}

	public b_2 getResult() {
		return result;
	}

	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// qName is preferred; localName is the fallback when the parser gives no qualified name,
		// as namespace-aware parsers may.
		String tag = qName.length() > 0 ? qName : localName;
		b_2 table = new d();
		for (int i = 0; i < attributes.getLength(); i++) {
			String name = attributes.getQName(i).length() > 0 ? attributes.getQName(i) : attributes.getLocalName(i);
			table.rawset(name, attributes.getValue(i));
		}

		b_2 parent = (b_2) tables.peek();
		Object existing = parent.rawget(tag);
		if (existing == null) {
			parent.rawset(tag, table);
		} else {
			// Trace for three <item> siblings: the first is stored as a plain table. The second
			// finds no [1], so the first is wrapped as {1 = first} and the second goes in at 2.
			// The third finds [1] and goes in at 3.
			b_2 sequence = (b_2) existing;
			// Element tables have only string keys, so a table holding [1] is a sequence made here.
			if (sequence.rawget(new Double(1)) == null) {
				sequence = new d();
				sequence.rawset(new Double(1), existing);
				parent.rawset(tag, sequence);
			}
			// len() is the current length, so each new element takes the next 1-based index.
			sequence.rawset(new Double(sequence.len() + 1), table);
		}
		tables.push(table);
		texts.push(new StringBuffer());
	}

	public void characters(char[] ch, int start, int length) {
		// Text that arrives before the first element starts has no buffer and is dropped.
		if (!texts.isEmpty())
			((StringBuffer) texts.peek()).append(ch, start, length);
	}

	public void endElement(String uri, String localName, String qName) {
		b_2 table = (b_2) tables.pop();
		// Trimming removes indentation, so whitespace-only text stores nothing. Text split around
		// child elements is joined into one value.
		String text = texts.pop().toString().trim();
		if (text.length() > 0)
			table.rawset("xmlelementvalue", text);
	}
}
