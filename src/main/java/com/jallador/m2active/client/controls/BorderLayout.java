/*
 * Places up to five children of a container by their layout hint value: north as a band across the
 * top, south across the bottom, west and east on the sides between them, and center in what is
 * left. layoutChildren sorts the children into five slots. It then sizes north, south, west, east
 * and center in that order, and each step fixes yStart, contentHeight, xStart or contentWidth for
 * the ones after it. Children whose visible value is 2 get no bounds. nextFocus sorts the children
 * the same way and walks the slots by direction code.
 */
package com.jallador.m2active.client.controls;

import com.jallador.m2active.client.ObjectList;
import com.jallador.m2active.client.runtime.AnimatorModule;

/**
 * The border layout manager places its children at the
 * 4 edges (north, south, 
 * east/west) and center. The size of the children
 * is computed from their specified height and/or
 * width. The remaining area is given to the center view.
 */
public class BorderLayout implements LayoutStrategy {

	/**
	 * Constructor
	 */
	public BorderLayout() {
		super();
	}
	/**
	 * Lays out the children of container.
	 * @param container  View to be layed out
	 */
	@Override
	public void layoutChildren(View2 container) {
		View2 north = null;
		View2 center = null;
		View2 south = null;
		View2 east = null;
		View2 west = null;
		ObjectList children = container.getSubViews();
		if (children != null) {
			int i;
			View2 child;
			int count = children.size();

			// layout hints: 0 center, 1 north, 2 south, 3 east, 4 west
			for (i=0; i<count; i++) {
				child = (View2) children.elementAt(i);
				// Each hint holds one child, so a later child with the same hint replaces the
				// earlier one in its slot and only the last is laid out.
				switch (child.layoutHintValue) {
					case 0:
						center = child;
						break;
					case 1:
						north = child;
						break;
					case 2:
						south = child;
						break;
					case 3:
						east = child;
						break;
					case 4:
						west = child;
						break;
					default:
						// A child with any other hint is reported and stays in no slot, so this
						// layout leaves its bounds as they are.
						System.out.println("Invalid layout hint for BorderLayout: " + child.getLayoutHint());
				}
			}

            // Read once, so all five children in one pass take the same path: through rawset while
            // the animator has pending animations, and by direct field writes otherwise.
            boolean animation = AnimatorModule.getInstance().hasPendingAnimations();
			double contentWidth = container.width;
			double contentHeight = container.height;

			double newWidth;
			double newHeight;
			double newX;
			double newY;
			// Top edge of the area below the north band; it stays 0 without a visible north child.
			double yStart = 0.0;
			
			// north		
			if (north != null && north.visible != 2) {
				// Kept to decide below whether the child must lay out its own children again.
				double oldWidth = north.width;
				double oldHeight = north.height;
		        			    
			    newX = Screen.roundToPixel(north.getMarginLeft());
			    newY = Screen.roundToPixel(north.getMarginTop());
			    newWidth = contentWidth - Screen.roundToPixel(north.getMarginLeft())
			                - Screen.roundToPixel(north.getMarginRight());
			    newHeight = Screen.roundToPixel(north.preferredHeight);
				// Full north band height with both margins, e.g. preferredHeight 40 with top and
				// bottom margins of 5 gives yStart 50.
				yStart = Screen.roundToPixel(north.marginTop) 
				        + Screen.roundToPixel(north.marginBottom) + newHeight;
			
				if (animation) {
				    north.rawset("x", new Double(newX));
				    north.rawset("y", new Double(newY));
				    north.rawset("width", new Double(newWidth));
				    north.rawset("height", new Double(newHeight));
				}
				else {
				    north.x = newX;
				    north.y = newY;
				    north.width = newWidth;
				    north.height = newHeight;
				}			
				// A child is laid out again only if it was marked dirty or its size changed; a
				// pure move keeps its inner layout.
				if (north.layoutDirty || north.width != oldWidth || north.height != oldHeight) {
					north.layout();
				}
			}

			// south		
			if (south != null && south.visible != 2) {
				double oldWidth = south.width;
				double oldHeight = south.height;
		
			    newHeight = Screen.roundToPixel(south.preferredHeight);
			    // After this, contentHeight is the y where the south band starts, its top margin
			    // included. For example, height 480 with a south child of 50 and no margins gives 430.
			    contentHeight = contentHeight - newHeight - Screen.roundToPixel(south.getMarginBottom()) 
			            - Screen.roundToPixel(south.getMarginTop());
			    newY = contentHeight + Screen.roundToPixel(south.getMarginTop());
			    newWidth = contentWidth - south.getMarginLeft() - south.getMarginRight();
			    newX = south.getMarginLeft();
				
				if (animation) {
				    south.rawset("x", new Double(newX));
				    south.rawset("y", new Double(newY));
				    south.rawset("width", new Double(newWidth));
				    south.rawset("height", new Double(newHeight));
				}
				else {
					south.height = newHeight;
					south.width = newWidth;
					south.x = newX;
					south.y = newY;
				}
				if (south.layoutDirty || south.width != oldWidth || south.height != oldHeight) {
					south.layout();
				}
			}
			// Right edge of the west band; it stays 0 without a visible west child, so center then
			// starts at the container's left edge.
			double xStart = 0.0;

			// west		
			if (west != null && west.visible != 2) {
				double oldWidth = west.width;
				double oldHeight = west.height;
		            		    
			    // A preferredWidth of -1 gives the side band the whole content width.
			    if (west.preferredWidth == -1.0f) {
			        newWidth = Screen.roundToPixel(contentWidth);
			    }
			    else {
			        newWidth = Screen.roundToPixel(west.preferredWidth);
			    }
		        xStart = newWidth + Screen.roundToPixel(west.getMarginLeft()) 
		            + Screen.roundToPixel(west.getMarginRight());
			    // The side band fills the height between the north band and the top of the south
			    // band, less its own margins.
			    newHeight = contentHeight - yStart - Screen.roundToPixel(west.getMarginTop())
		            - Screen.roundToPixel(west.getMarginBottom());
			    newX = Screen.roundToPixel(west.getMarginLeft());
			    newY = yStart + Screen.roundToPixel(west.getMarginTop());
			    
				if (animation) {
				    west.rawset("x", new Double(newX));
				    west.rawset("y", new Double(newY));
				    west.rawset("width", new Double(newWidth));
				    west.rawset("height", new Double(newHeight));
				}
				else {
					west.width = newWidth;
					west.height = newHeight;
					west.x = newX;
					west.y = newY;
				}
				if (west.layoutDirty || west.width != oldWidth || west.height != oldHeight) {
					west.layout();
				}
			}		

			// east		
			if (east != null && east.visible != 2) {
				double oldWidth = east.width;
				double oldHeight = east.height;
		            		    
			    if (east.preferredWidth == -1.0f) {
			        newWidth = Screen.roundToPixel(contentWidth);
			    }
			    else {
			        newWidth = Screen.roundToPixel(east.preferredWidth);
			    }
			
			    // East uses the same vertical span as west.
			    newHeight = contentHeight - yStart - Screen.roundToPixel(east.getMarginTop())
			                - Screen.roundToPixel(east.getMarginBottom());
			    // East is right-aligned: container 320 wide, east width 80 and no margin give x
			    // 240.
			    newX = contentWidth - newWidth - Screen.roundToPixel(east.getMarginRight());
			    newY = yStart + Screen.roundToPixel(east.getMarginTop());
			    // After this, contentWidth is the left edge of the east band including its left
			    // margin, so center ends there; 320 - 80 gives 240.
			    contentWidth = contentWidth - newWidth 
			            - Screen.roundToPixel(east.getMarginRight())
			            - Screen.roundToPixel(east.getMarginLeft());
				if (animation) {
				    east.rawset("x", new Double(newX));
				    east.rawset("y", new Double(newY));
				    east.rawset("width", new Double(newWidth));
				    east.rawset("height", new Double(newHeight));
				}
				else {
					east.width = newWidth;
					east.height = newHeight;
					east.x = newX;
					east.y = newY;
				}
				if (east.layoutDirty || east.width != oldWidth || east.height != oldHeight) {
					east.layout();
				}
			}		

			// center		
			if (center != null && center.visible != 2) {
				double oldWidth = center.width;
				double oldHeight = center.height;
		            		    
			    // Center starts right of the west band and below the north band, offset by its own
			    // margins.
			    newX = xStart + center.marginLeft;
			    newY = yStart + center.marginTop;
			    // Traced with a 320x480 container, north 40, south 50, west 60, east 80 and no
			    // margins: center gets x 60, y 40, height 430 - 40 = 390 and width 240 - 60 = 180.
			    newHeight = contentHeight - yStart - Screen.roundToPixel(center.getMarginBottom())
			                - Screen.roundToPixel(center.getMarginTop());
			    newWidth = contentWidth - xStart - Screen.roundToPixel(center.getMarginLeft())
			                - Screen.roundToPixel(center.getMarginRight());
				if (animation) {
				    center.rawset("x", new Double(newX));
				    center.rawset("y", new Double(newY));
				    center.rawset("width", new Double(newWidth));
				    center.rawset("height", new Double(newHeight));
				}
				else {
					center.x = newX;
					center.y = newY;
					center.height = newHeight;
					center.width = newWidth;
				}
				if (center.layoutDirty || center.width != oldWidth || center.height != oldHeight) {
					center.layout();
				}
			}								        

		}
	}
	
    /**
     * @see Blender#nextFocus(View2, View2, int)
     */
    @Override
    public View2 nextFocus(View2 container, View2 current, int direction) {
        // Uses the same slot sorting as layoutChildren, so focus moves only between the five
        // hinted children. Directions are 1 up, 2 down, 4 left and 8 right, and null means no
        // further child that way inside this container.
        View2 north = null;
        View2 west = null;
        View2 center = null;
        View2 east = null;
        View2 south = null;
        View2 child;
		ObjectList children = container.getSubViews();
		int count = children.size();        
		/*
		 * Get children we are interested in
		 */
		for (int i=0; i<count; i++) {
			child = (View2) children.elementAt(i);
			switch (child.layoutHintValue) {
				case 0:
					center = child;
					break;
				case 1:
					north = child;
					break;
				case 2:
					south = child;
					break;
				case 3:
					east = child;
					break;
				case 4:
					west = child;
					break;
				default:
					System.out.println("Invalid layout hint for BorderLayout: " + child.getLayoutHint());
			}
		}	        
        
        /*
         * Traverse upwards, from south towards north
         */
        if (direction == 1) {
            // With no current child, focus enters from the side opposite to the movement: moving
            // up starts at south, then center, east, west and finally north, which may itself be
            // null.
            if (current == null) {
                if (south != null) {
                    return south;
                }
                if (center != null) {
                    return center;
                }
                if (east != null) {
                    return east;
                }
                if (west != null) {
                    return west;
                }
                return north;
            }
            // North is the top band, so moving up from it leaves the container.
            if (north == current) {
                return null;
            }
            // All three middle children sit directly below north.
            if (west == current || center == current || east == current) {
                return north;
            }           
            // From south the middle row is tried center first, then west and east, before north.
            if (south == current) {
                if (center != null) {
                    return center;
                }
                if (west != null) {
                    return west;
                }
                if (east != null) {
                    return east;
                }
                return north;
            }
        }
        /*
         * Traverse downwards, from north towards south
         */
        else if (direction == 2) {
            // Moving down enters from the top: north, then center, west, east and south.
            if (current == null) {
                if (north != null) {
                    return north;
                }
                if (center != null) {
                    return center;
                }
                if (west != null) {
                    return west;
                }
                if (east != null) {
                    return east;
                }
                return south;
            }
            if (north == current) {
                if (center != null) {
                    return center;
                }
                if (west != null) {
                    return west;
                }
                if (east != null) {
                    return east;
                }
                return south;
            }
            // Without a south child the middle row has nothing below it, and the method falls
            // through to null.
            if (south != null && (west == current || center == current || east == current)) {
                return south;
            }           
        }
        /*
         * Traverse to the left, from east towards west
         */
        else if (direction == 4) {
            if (current == null) {
                if (east != null) {
                    return east;
                }
                if (center != null) {
                    return center;
                }
                if (west != null) {
                    return west;
                }
                if (south != null) {
                    return south;
                }
                return north;
            }
            // West and the full-width bands have nothing to their left inside this layout.
            if (north == current || west == current || south == current) {
                return null;
            }
            // From east, center is next to the left, or west when there is no center.
            if (east == current) {
                if (center != null) {
                    return center;
                }
                return west;
            }
            if (center == current) {
                return west;
            }
        }                   
        /*
         * Traverse to the right, from west towards east
         */
        else if (direction == 8) {
            // Moving right enters at west, then center, east, north and south.
            if (current == null) {
                if (west != null) {
                    return west;
                }
                if (center != null) {
                    return center;
                }
                if (east != null) {
                    return east;
                }
                if (north != null) {
                    return north;
                }
                return south;
            }
            // East and the full-width bands have nothing to their right inside this layout.
            if (north == current || east == current || south == current) {
                return null;
            }
            if (west == current) {
                if (center != null) {
                    return center;
                }
                return east;
            }
            if (center == current) {
                return east;
            }
        }                   
        
        // Reached for any other direction code, and for a current child that is in no slot or has
        // no neighbor in that direction.
        return null;
    }

}
