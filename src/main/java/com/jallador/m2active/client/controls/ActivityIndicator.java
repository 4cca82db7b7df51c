/*
 * Draws a twelve-spoke spinner centred in the view and registers it for scripts with start and
 * stop methods and three properties. start sets the active flag, adds the view to the
 * AnimatorModule and repaints; animate turns the time into a frame index that paintBackground uses
 * to pick the fully opaque spoke, with trailing spokes fading. dispose stops a running spinner and
 * flags it so that attach restarts it.
 */
package com.jallador.m2active.client.controls;

import a.a.a.a.h;
import a.a.a.a.i;
import com.jallador.m2active.client.platform.Graphics;
import com.jallador.m2active.client.runtime.AnimatorModule;

public class ActivityIndicator extends View2
{
private boolean active, showIfInactive = true;
private int frame = 0, spinnerColor = 0;
private boolean resumePending = false;

public ActivityIndicator() { super("ActivityIndicator"); }

public static void register()
{
	registerClass("ActivityIndicator", ActivityIndicator.class);
	registerParent("View");

	registerMethod("start", new StartFunction());
	registerMethod("stop", new StopFunction());

	registerLocalProperty("showIfInactive");
	registerLocalProperty("isActive");
	registerLocalProperty("spinnerColor");

	registerConstant("SPINNER_WHITE", new Double(0));
	registerConstant("SPINNER_GRAY", new Double(1));

	commitClass();
}

@Override
protected void paintBackground(final Graphics g)
{
	if ( active || showIfInactive )
	{
		final double x = width / 2.0;
		final double y = height / 2.0;
		final double EDGE = 2.85;

		// The line width is 0.25 + 2.85/20 = 0.3925, and each spoke runs from radius 0.4 + 2.85/3
		// = 1.35 out to radius 2.85.
		g.setLineWidth(0.25 + EDGE / 20.0);
		g.setAntialias(true);
		for (int i = 0; i < 12; ++i)
		{
			// Spokes sit 30 degrees apart, at i * PI/6 for i = 0..11.
			final double angle = (float)(i * (Math.PI/6.0));
			final double outerCos = EDGE * Math.cos(angle);
			final double outerSin = EDGE * Math.sin(angle);
			final double cos = (0.4 + EDGE / 3.0) * Math.cos(angle);
			final double sin = (0.4 + EDGE / 3.0) * Math.sin(angle);

			int color;
			switch (this.spinnerColor)
			{
			// A spinnerColor of 1 (SPINNER_GRAY) selects gray; every other value, including 0,
			// selects white.
			case 1:
				color = 0x8d8d8f;
				break;
			default:
				color = 0xffffff;
			}

			// The distance counts how many steps spoke i trails the current frame: frame 3 with i
			// = 1 gives (3 + 12 - 1) % 12 = 2, so alpha is 0xd0. An inactive spinner uses 12,
			// which falls to the default alpha of 0x60 for every spoke.
			int distance = active ? (this.frame + 12 - i) % 12 : 12;
			switch (distance)
			{
				case 0: g.setForegroundColor(0xff << 24 | color); break;
				case 1: g.setForegroundColor(0xe8 << 24 | color); break;
				case 2: g.setForegroundColor(0xd0 << 24 | color); break;
				case 3: g.setForegroundColor(0xc0 << 24 | color); break;
				case 4: g.setForegroundColor(0xa0 << 24 | color); break;
				case 5: g.setForegroundColor(0x80 << 24 | color); break;
				default: g.setForegroundColor(0x60 << 24 | color); break;
			}
			g.drawLine(cos + x, sin + y, outerCos + x, outerSin + y);
		}
	}
}

@Override
public boolean animate(final long currentTime)
{
	// Maps time onto 12 frames per 1500-unit cycle, so 750 gives 750 / 1500 * 12 = frame 6.
	this.frame = (int)((currentTime % 1500) / 1500.0 * 12);
	// The result is false whenever the spinner is active, whatever the superclass returns.
	return super.animate(currentTime) && !active;
}

@Override
public boolean isAnimating() { return active || super.isAnimating(); }

public void start()
{
	active = true;
	AnimatorModule.getInstance().addActiveAnimation(this);
	repaintView();
}
public void stop() { active = false; }

private void setShowIfInactive(final boolean showIfInactive)
{
	if ( showIfInactive == this.showIfInactive ) return;

	this.showIfInactive = showIfInactive;
	repaintView();
}

@Override
protected boolean localSet(final String key, final boolean v)
{
	boolean result = false;

	// The == check compares references, so only the identical String instance matches; an equal
	// but distinct string falls through to the superclass.
	if ( "showIfInactive" == key )
	{
		setShowIfInactive(v);
		result = true;
	}
	else
		result = super.localSet(key, v);

	return result;
}

@Override
protected boolean localSet(final String key, final double v)
{
	boolean result = false;

	if ( "spinnerColor" == key )
	{
		spinnerColor = (int)v;
		result = true;
	}
	else
		result = super.localSet(key, v);

	return result;
}

@Override
protected Object localGet(final String key)
{
	Object result = null;

	if ( "showIfInactive" == key )
		result = showIfInactive ? Boolean.TRUE : Boolean.FALSE;
	else if ( "isActive" == key )
		result = active ? Boolean.TRUE : Boolean.FALSE;
	else if ( "spinnerColor" == key )
		result = new Double(spinnerColor);
	else
		result = super.localGet(key);
	return result;
}

@Override
public void dispose()
{
	// Only a running spinner is marked for resumption; a stopped one stays stopped after it is
	// reattached.
	if ( active )
	{
		stop();
		resumePending = true;
	}
}

@Override
public void attach()
{
	if ( resumePending )
	{
		start();
		resumePending = false;
	}
}

private final static class StartFunction implements i
{
	@Override
	public final int a(final h args, final int n)
	{
		// Exactly one argument is required, otherwise this throws.
		if ( n != 1 ) throw new RuntimeException("Incorrect number of arguments, expecting none");

		final ActivityIndicator indicator = (ActivityIndicator)args.a(0);
		indicator.start();

		return 0;
	}
}

private final static class StopFunction implements i
{
	@Override
	public final int a(final h args, final int n)
	{
		if ( n != 1 ) throw new RuntimeException("Incorrect number of arguments, expecting none");

		final ActivityIndicator indicator = (ActivityIndicator)args.a(0);
		indicator.stop();

		return 0;
	}
}
}
