/*
 * Positions up to four edge views of a container (header, footer, left and right) by the layout
 * hint each child carries. Each view is sized from its preferred height or width and the
 * container's width or height, and is placed just outside the matching container edge. When the
 * animator has pending animations, geometry is written through rawset as Double values; otherwise
 * the fields are assigned directly and layout() is called on each placed child.
 */
package com.jallador.m2active.client.controls;

import com.jallador.m2active.client.ObjectList;
import com.jallador.m2active.client.runtime.AnimatorModule;

public class BorderLayout2 implements LayoutStrategy
{
public BorderLayout2()
{
}

/**
 * Does nothing when the container has no subview list. Children with an unrecognised hint are
 * reported and are not positioned.
 */
public void layoutChildren(View2 container)
{
ObjectList children = container.getSubViews();
if (children != null)
{
	View2 header = null;
	View2 footer = null;
	View2 left = null;
	View2 right = null;
	int numChildren = children.size();
	for (int ix = 0; ix < numChildren; ix ++)
	{
		// If two children share a hint, the later one in the list wins, because each match
		// overwrites the slot.
		View2 child = (View2) children.elementAt(ix);
		// layout hints: 1 = header, 2 = footer, 3 = right, 4 = left
		switch (child.layoutHintValue)
		{
		case 4:
			left = child;
			break;
		case 3:
			right = child;
			break;
		case 2:
			footer = child;
			break;
		case 1:
			header = child;
			break;
		default:
			System.out.println("Invalid layout hint for BorderLayout: " + child.getLayoutHint());
		}
	}
	
	double w = container.width;
	double h = container.height;
	// visibility 2 means the view takes no space
	if (AnimatorModule.getInstance().hasPendingAnimations())
	{
		if (header != null && header.visible != 2)
		{
			header.rawset("height", new Double(header.preferredHeight));
			header.rawset("width", new Double(w));
			header.rawset("x", new Double(0));
			// The negative y puts the header directly above the container: with preferredHeight 30
			// it spans y -30 to 0.
			header.rawset("y", new Double(-header.preferredHeight));
		}
		if (footer != null && footer.visible != 2)
		{
			footer.rawset("height", new Double(footer.preferredHeight));
			footer.rawset("width", new Double(w));
			footer.rawset("x", new Double(0));
			footer.rawset("y", new Double(h));
		}
		if (left != null && left.visible != 2)
		{
			left.rawset("width", new Double(left.preferredWidth));
			left.rawset("height", new Double(h));
			left.rawset("x", new Double(-left.preferredWidth));
			left.rawset("y", new Double(0));
		}
		if (right != null && right.visible != 2)
		{
			right.rawset("width", new Double(right.preferredWidth));
			right.rawset("height", new Double(h));
			// The right view starts at x = w, just past the container's right edge; the left view
			// mirrors this at x = -preferredWidth.
			right.rawset("x", new Double(w));
			right.rawset("y", new Double(0));
		}
	}
	else
	{
		if (header != null && header.visible != 2)
		{
			header.height = header.preferredHeight;
			header.width = w;
			header.x = 0;
			header.y = -header.preferredHeight;
			header.layout();
		}
		if (footer != null && footer.visible != 2)
		{
			footer.height = footer.preferredHeight;
			footer.width = w;
			footer.x = 0;
			footer.y = h;
			footer.layout();
		}
		if (left != null && left.visible != 2)
		{
			left.width = left.preferredWidth;
			left.height = h;
			left.x = -left.preferredWidth;
			left.y = 0;
			left.layout();
		}
		if (right != null && right.visible != 2)
		{
			right.width = right.preferredWidth;
			right.height = h;
			right.x = w;
			right.y = 0;
			right.layout();
		}
	}
}
}

// returns the footer view, if there is one
public View2 nextFocus(View2 parent, View2 replaceWith, int index)
{
// Assumes getSubViews() is non-null here. With several hint-2 children the last one is returned,
// and null if there is none.
ObjectList children = parent.getSubViews();
View2 footer = null;
int numChildren = children.size();
for (int ix = 0; ix < numChildren; ++ ix)
{
	View2 child = (View2) children.elementAt(ix);
	switch (child.layoutHintValue)
	{
	case 4:
	case 3:
	case 1:
		break;
	case 2:
		footer = child;
		break;
	default:
		System.out.println("Invalid layout hint for BorderLayout: " + child.getLayoutHint());
	}
}
return footer;
}

}
