package com.jallador.m2active.client.util;

import com.jallador.m2active.client.ObjectList;

/**
 * A simple implementation of the QuickSort Algorithm
 * that operates on an ObjectList.
 * <p>
 * It is a static class, which does not need to
 * be instantiated, and operates on the source
 * object list "in-place."
 * <p>
 * It uses the middle element of each range as the pivot.
 * <p>
 * To use, simply pass in an ObjectList containing
 * objects that implement the OrderedItem interface.
 */
public class QuickSorter {
	
	/**
	 * The OrderedItem interface, which may be implemented by
	 * any object in an ObjectList that is to be sorted.
	 *
	 * Objects that implement this interface contain a 
	 * compareTo method that returns a comparison of 
	 * the ordering of two objects in the list.
	 *
	 * This method returns a negative, zero or positive value
	 * to specify the relative ordering between the two objects of
	 * the same type in the ObjectList.
	 * E.g., a negative value means obj1 is before obj2.
	 *
	 */
	public static interface OrderedItem {
		public int compareTo(OrderedItem obj) ;
	}
	
	/**
	 *
	 * Sorts all the objects in the list between
	 * index "left" and index "right" in the order
	 * delegated by the comparator compare method
	 * of the objects in the list.
	 *
	 * Default ordering is ascending, but can be
	 * descending if Ascending parameter is set to false.
	 *
	 * Note that array indices start from 0!
	 *
	 * Sort passed list in-place.
	 *
	 */
	public static void sort(ObjectList list, int left, int right, boolean ascending) {
		// Ranges of zero or one element are already sorted. Pass 0 and size-1 to sort the whole
		// list.
		if (left < right) {
			// choose the middle element as pivot & swap to front
			int pivotLoc = (left + right) / 2 ;			
			swap (list, left, pivotLoc) ; // pivot is now at list[left]
			pivotLoc = left ; // set new pivotLoc
			
			// pivotLoc marks the end of the items that belong before the pivot. Items that compare
			// equal stay after it.
			for (int i = left+1; i <= right; i++) {
				OrderedItem obj1 = (OrderedItem) list.elementAt(i) ;
				// The pivot stays at left throughout, because swaps only touch indices above left.
				OrderedItem obj2 = (OrderedItem) list.elementAt(left) ;
				if (ascending) {
					if (obj1.compareTo(obj2) < 0) {
						pivotLoc++; swap (list, pivotLoc, i) ;
					}
				}
				else {
					// The test is reversed so that larger items move before the pivot.
					if (obj1.compareTo(obj2) > 0) {
						pivotLoc++; swap (list, pivotLoc, i) ;
				 	}
				}
			}
			// This puts the pivot at its final position, between the two partitions.
			swap (list, left, pivotLoc)  ; // swap pivot to center 
	
			// The pivot is excluded from both ranges, so each call shrinks.
			sort (list, left, pivotLoc - 1, ascending) ;
			sort (list, pivotLoc + 1, right, ascending) ; 
		}
	}
	/**
	 * Swap two objects in the list at the indicated locations.
     */
	private static void swap (ObjectList list, int i, int j) {
		Object temp = list.elementAt(i) ;
		// ObjectList.setAt takes the value first, then the index.
		list.setAt(list.elementAt(j), i) ;
		list.setAt(temp, j) ;	
	}
}
