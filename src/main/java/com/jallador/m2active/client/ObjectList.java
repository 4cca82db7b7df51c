/*
 * Subclasses ArrayList to offer Vector-style names such as elementAt, insertAt and elements. Each
 * one forwards to a single ArrayList call, first and last add an empty check, and ensureSize pads
 * the list with nulls.
 */
package com.jallador.m2active.client;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class ObjectList extends ArrayList {

	public ObjectList() {
		super();
	}

	public ObjectList(int initialCapacity) {
		super(initialCapacity);
	}

	public ObjectList(int initialCapacity, int ignoredCapacityIncrement) {
		super(initialCapacity);
	}

	public void appendElement(Object element) {
		add(element);
	}

	public Object elementAt(int idx) {
		return get(idx);
	}

	public Enumeration elements() {
		return new IteratorEnumeration(iterator());
	}

	public void removeAt(int idx) {
		remove(idx);
	}

	public boolean removeElement(Object obj) {
		return remove(obj);
	}
	
	public void clearAll() {
		clear();
	}
	
	/**
	 * Takes the element first and the index second, the reverse of ArrayList.add(int, Object);
	 * setAt uses the same order.
	 */
	public void insertAt(Object element, int idx) {
		add(idx, element);
	}
	
	/**
	 * Throws NoSuchElementException on an empty list, where get(0) would throw
	 * IndexOutOfBoundsException; last behaves the same way.
	 */
	public Object first() {
		if (size() > 0) {
			return get(0);
		} else {
			throw new NoSuchElementException();
		}
	}

	public Object last() {
		if (size() > 0) {
			return get(size() - 1);
		} else {
			throw new NoSuchElementException();
		}
	}
	
	public void setAt(Object element, int idx) {
		set(idx, element);
	}
	
	/**
	 * Appends nulls until size reaches requiredSize, so size 2 with requiredSize 5 adds three
	 * nulls, while a longer list or a requiredSize of zero or less is left unchanged.
	 */
	public void ensureSize(int requiredSize) {
		for(int i=0; i < requiredSize; i++) {
			if (i >= size()) {
				add(null); // placeholder
			}
		}
	}
	
	private class IteratorEnumeration implements Enumeration {

		Iterator iterator = null;
		
		public IteratorEnumeration(Iterator iter){
			this.iterator = iter;
		}
		
		@Override
		public boolean hasMoreElements() {
			return iterator.hasNext();
		}

		@Override
		public Object nextElement() {
			return iterator.next();
		}
	}
}
