package com.jallador.m2active.client.controls;

import com.jallador.m2active.client.ObjectList;

/**
 * Groups children by layoutHintValue (0 to 4) into horizontal strips; the widest strip sets one
 * shared scale for all.
 */
public class ColumnLayout implements LayoutStrategy {

	/**
	 * Performs a layout of the strips.
	 */
	@Override
	public void layoutChildren(View2 parentView) {
		// place the childs		
		ObjectList subViews = parentView.children;
		// maximum number of strips supported by this implementation; the lists are this call's
		// own, as a child laid out below may use this layout too
		ObjectList[] strips = new ObjectList [5];
		// store the weight of the strips
		double [] stripWidths = new double [5];

		for (int i = 0; i < 5; i++){
			strips[i] = new ObjectList(12);
		}
		
		//
		//	Iterate over views and place them per strip
		//
		int size = subViews.size();
		for (int i = 0; i < size; i++) {
			View2 child = (View2) subViews.elementAt(i);
			// Children with a hint of 5 or more are not placed.
			if (child.layoutHintValue < 5){
				strips [child.layoutHintValue].appendElement(child);
			}
		}

		// sum up the preferred widths of each strip
		double maxWeight = 0.0;
		int usedStrips = 0;
		for (int ix = 0; ix < 5; ix++) {

			// get next strip
			ObjectList strip= strips[ix];
			int stripSize = strip.size();
			if (stripSize > 0) {
				usedStrips++;
			}
			double weight = 0.0;
			for (int u = 0; u < stripSize; u++) {
				weight += ((View2) strip.elementAt(u)).preferredWidth;
			}
			stripWidths[ix] = weight;
			if (weight > maxWeight) {
				maxWeight = weight;
			}
		}

		// scale the widest strip to the parent's width
		double totalWidth = parentView.width;
		// A widest strip of 200 in a 400-wide parent gives scale 2, and every child's preferred
		// width is doubled.
		// With no strip wider than 0, the scale is 0.
		double scale = maxWeight > 0.0 ? totalWidth / maxWeight : 0.0;
		// Each used strip gets an equal share of the parent's height; y is then the strip's rank
		// among the used strips times this height.
		double rowHeight = parentView.height / usedStrips;
		int row = 0;
		for (int i = 0; i < 5; i++) {
			
			// 
			//	Align view elements in each strip
			//	
			
			ObjectList strip= strips[i];
			int stripSize = strip.size();
			// center the strip's views horizontally
			double startX = (totalWidth - stripWidths[i] * scale) / 2.0;
			for (int u = 0; u < stripSize; u++){
				View2 curr = (View2)strip.elementAt(u);
				curr.x = startX;
				curr.width = curr.preferredWidth * scale;
				curr.y = row * rowHeight;
				curr.height = rowHeight;
				
				// increment the horizontal position by the current view width
				startX += curr.width;
				
				// recursively layout subviews of the current view
				curr.layout();
			}			
			if (stripSize > 0) {
				row++;
			}
		}
	}

	/**
	 * The strip layout moves no focus.
	 */
	@Override
	public View2 nextFocus(View2 prev, View2 next, int activeIndex){
		// Null tells the caller that no subview takes the focus.
		return null;
	}
}
