/*
 * Script class Control, registered with View as its parent and no members of its own.
 */
package com.jallador.m2active.client.controls;

public class Control extends View2
{
protected Control(final String viewType) { super(viewType); }

public static void register()
{
	registerClass("Control", Control.class);
	registerParent("View");

	commitClass();
}
}
