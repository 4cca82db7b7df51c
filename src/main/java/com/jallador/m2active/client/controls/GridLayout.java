/*
 * Splits the container into equal cells, columns by rows, and fills them row by row with the
 * visible children in list order, skipping those whose visible value is 2. Children beyond the
 * cell count are not placed. nextFocus treats the children as a row-major grid of index positions:
 * up and down step by the column count, and left and right step by one within a row.
 */
package com.jallador.m2active.client.controls;

import com.jallador.m2active.client.ObjectList;

/**
 * Layout strategy that positions all children
 * in a grid.
 *
 */
public class GridLayout implements LayoutStrategy {
	
	/**
	 * Both values are used as divisors. Zero columns also makes the idx % columns checks in nextFocus
	 * throw.
	 */
	private int columns;
	private int rows;

	/**
	 * Constructor
	 */
	public GridLayout(int columns, int rows) {
		super();
		
		this.columns = columns;
		this.rows = rows;
	}

	/**
	 * @see LayoutStrategy#layoutChildren(View2)
	 */
	@Override
	public void layoutChildren(View2 container) {
		double y = 0.0;
		View2 child;
		ObjectList children = container.getSubViews();
		int row;
		int column;
		double x;
		// Cell size, e.g. 320x480 with 4 columns and 6 rows gives 80x80.
		double width = container.width / columns;
		double height = container.height / rows;
        double childWidth;
        double childHeight;


		if (children != null) {
			int i = 0;;
			int count = children.size();
			search: for (row = 0; row < rows; row++) {
				x = 0.0;
				for (column = 0; column < columns; column++) {
					if (i == count) {
						break search;
					}
					child = (View2) children.elementAt(i);
					// Hidden children use no cell; if only hidden children remain, the whole loop
					// ends.
					while (child.visible == 2) {
						i++;
						if (i == count) {
							break search;
						}
						child = (View2) children.elementAt(i);
					}
					
					/*
					 * Assign dimension
					 */
					child.x = Screen.roundToPixel(x) + child.getMarginLeft();
					child.y = Screen.roundToPixel(y) + child.getMarginTop();
					// Width is the rounded right edge minus the cell's x, so each cell's right
					// edge falls on a pixel even when the cell size is fractional.
					childWidth = Screen.roundToPixel(width - child.marginRight - child.marginLeft + x) - x;
					childHeight = Screen.roundToPixel(height - child.marginBottom - child.marginTop + y) - y;
					// x advances by the rounded cell width, keeping columns on pixel steps.
					x += Screen.roundToPixel(width);
					
					// Size and layout are applied only if the child is dirty or its size changed;
					// the position above is always written.
					if (child.layoutDirty || child.width != childWidth || child.height != childHeight) {
						child.width = childWidth;
						child.height = childHeight;
						child.layout();
					}
						
					i++;
				}
				y += Screen.roundToPixel(height);
			}
		}
	}

    /**
     * @see Blender#nextFocus(View2, View2, int)
     */
    @Override
    public View2 nextFocus(View2 container, View2 current, int direction) {
        ObjectList children = container.getSubViews();
        int idx;
        
		if (current != null) {
		    idx = children.indexOf(current);

		    switch (direction) {
		        case 1:
		            // Moving up with 3 columns, idx 4 gives child 1; the top row, where idx is
		            // below columns, returns null.
		            if (idx >= columns) {
		                return (View2) children.elementAt(idx - columns);
		            }
		            return null;
		            
		        case 2:
		            if (idx < children.size() - columns) {
		                return (View2) children.elementAt(idx + columns);
		            }
		            return null;
		            
		        case 4:
		            // Left stops at the first column of each row, and right stops at the last
		            // column or the last child.
		            if (idx > 0 && idx % columns != 0) {
		                return (View2) children.elementAt(idx - 1);
		            }
		            return null;
		            
		        case 8:
		            if (idx < children.size() - 1 && idx % columns != (columns - 1)) {
		                return (View2) children.elementAt(idx + 1);
		            }
		            return null;
		    }
		}
		else if (children != null && children.size() > 0) {
		    switch (direction) {
		        case 1:
		        case 4:
		            return (View2) children.elementAt(children.size() - 1);
		        case 8:
		        case 2:
		            return (View2) children.elementAt(0);
		    }
		}
		
		return null;
    }

}
