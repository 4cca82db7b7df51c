/*
 * Holds shared LayoutStrategy instances and registers them for scripts as constants, along with a
 * gridLayout method and five direction constants. getGridLayout caches one GridLayout per width
 * and height through weak references, so callers asking for the same size share one instance while
 * it stays reachable and get a new one once it has been collected.
 */
package com.jallador.m2active.client.controls;

import a.a.a.a.h;
import a.a.a.a.i;
import com.jallador.m2active.client.runtime.BaseOperation;
import java.lang.ref.WeakReference;
import java.util.Hashtable;

public abstract class LayoutManagers extends BaseOperation
{
/**
 * Keys have the form "grid:W,H" and values are WeakReferences to GridLayout objects.
 */
private static final Hashtable gridCache = new Hashtable();
public static final LayoutStrategy horizontalBoxLayout = new HorizontalLayout();
public static final LayoutStrategy horizontalDistributedBoxLayout = new HorizontalDistributedBoxLayout();
public static final LayoutStrategy verticalBoxLayout = new VerticalLayout();
public static final LayoutStrategy limitedVerticalBoxLayout = new FlowLayout();
public static final LayoutStrategy centerLayout = new CenterLayout();
public static final LayoutStrategy borderLayout = new BorderLayout();
public static final LayoutStrategy absoluteLayout = new NearestNavigationLayout();
public static final LayoutStrategy edgeLayout = new BorderLayout2();
public static final LayoutStrategy keyboardLayout = new ColumnLayout();
public static final LayoutStrategy scriptLayout = new ScriptLayout();

// Use grid layout cache
private final static class GridLayoutFunction implements i
{
	@Override
	public final int a(final h args, final int n)
	{
		// Exactly two arguments are required; each Double is truncated to an int, so 3.7 becomes
		// 3.
		if ( n != 2 ) throw new RuntimeException("Incorrect number of arguments, expecting width/height");
		args.a(getGridLayout((int)((Double)args.a(0)).doubleValue(), (int)((Double)args.a(1)).doubleValue()));
		return 1;
	}
}

public static final void register()
{
	registerClass("LayoutManagers", LayoutManagers.class);

	registerConstant("horizontalBoxLayout", horizontalBoxLayout);
	registerConstant("horizontalDistributedBoxLayout", horizontalDistributedBoxLayout);
	registerConstant("verticalBoxLayout", verticalBoxLayout);
	registerConstant("limitedVerticalBoxLayout", limitedVerticalBoxLayout);
	registerConstant("centerLayout", centerLayout);
	registerConstant("borderLayout", borderLayout);
	registerConstant("absoluteLayout", absoluteLayout);
	registerConstant("edgeLayout", edgeLayout);
	registerConstant("keyboardLayout", keyboardLayout);
	registerConstant("scriptLayout", scriptLayout);

	registerMethod("gridLayout", new GridLayoutFunction());

	// Direction codes run from 0 for CENTER to 4 for WEST.
	registerConstant("CENTER", new Double(0.0));
	registerConstant("NORTH", new Double(1.0));
	registerConstant("SOUTH", new Double(2.0));
	registerConstant("EAST", new Double(3.0));
	registerConstant("WEST", new Double(4.0));

	commitClass();
}

protected LayoutManagers() { super("LayoutManagers"); }

public static final GridLayout getGridLayout(final int width, final int height)
{
	// Holding the lock across lookup and creation stops two callers from building separate grids
	// for the same size.
	synchronized ( gridCache )
	{
		// For example, getGridLayout(3, 2) looks up the key "grid:3,2".
		final WeakReference cachedRef = (WeakReference)gridCache.get("grid:"+width+","+height);
		if ( cachedRef != null )
		{
			final GridLayout cached = (GridLayout)cachedRef.get();
			// A null referent means the grid was collected; the code falls through to build a new
			// one and replace the stale entry.
			if ( cached != null ) return cached;
		}

		final GridLayout grid = new GridLayout(width, height);
		final WeakReference newRef = new WeakReference(grid);
		gridCache.put("grid:"+width+","+height, newRef);
		return grid;
	}
}
}
