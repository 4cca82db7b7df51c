/*
 * Sets the screen menu label from the target, animates its menu view into edge layout over 300
 * units, then posts a runnable for that menu view.
 */
package com.jallador.m2active.client.controls;

import com.jallador.m2active.client.runtime.AnimatorModule;
import com.jallador.m2active.client.runtime.TaskScheduler;

class DeferredLayout implements Runnable
{
final TabControllerView target;

DeferredLayout(final TabControllerView target)
{
	this.target = target;
}

@Override
public void run()
{
	Screen.setMenuLabel(target.openMenuLabel);

	AnimatorModule.getInstance().setAnimationDuration(300);
	target.menuView.layoutManager = LayoutManagers.edgeLayout;
	target.menuView.layout();
	AnimatorModule.getInstance().commitAnimations();

	// The delay matches the animation duration set above.
	TaskScheduler.getInstance().postDelayed(new TabControllerView.ViewRunnable(target.menuView), 300L);
}
}
