/*
 * Places a native Android view on the client's root layout for a script view and keeps it in step
 * with the script view's life cycle. Every change to the view is queued through post onto the UI
 * thread, so the script side may call these methods from any thread. Tasks queued from one thread
 * run in the order posted, and resume and destroy depend on that order.
 */
package com.jallador.m2active.client.android.hal;

import android.view.View;
import android.widget.AbsoluteLayout;

import com.jallador.m2active.client.android.M2ActiveClient;
import com.jallador.m2active.client.controls.ScriptBridge;
import com.jallador.m2active.client.platform.Graphics;
import com.jallador.m2active.client.pool.PoolItem;

/**
 * Peer of a script view: an Android view placed on M2ActiveClient.rootLayout at the script
 * view's bounds (millimetres to pixels). All view changes run on the UI thread: resume adds and
 * shows it, destroy hides and removes it, init/pause give and take the focus, setBounds moves it.
 * Calls from script go to the view's invoke.
 */
public class ViewWrapper implements ScriptBridge {

	View view;
	/**
	 * One LayoutParams object is shared with the layout. setBounds edits its fields in place, and
	 * LayoutRefreshTask makes the change take effect.
	 */
	private final AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(0, 0, 0, 0);

	public ViewWrapper(View view) {
		this.view = view;
		view.setLayoutParams(params);
	}

	void post(Runnable task) {
		// runOnUiThread runs the task at once when already on the UI thread and queues it
		// otherwise.
		M2ActiveClient.activeClient.runOnUiThread(task);
	}

	public void init() {
		post(new FocusViewTask(this));
	}

	public void setBounds(double x, double y, double width, double height) {
		double scale = AndroidScreen.scaleFactor;
		// Millimetres to pixels, rounded to nearest: with scaleFactor 6.5, x 10.3 gives 66.95 +
		// 0.5, truncated to 67.
		params.x = (int) (x * scale + 0.5);
		params.y = (int) (y * scale + 0.5);
		params.width = (int) (width * scale + 0.5);
		params.height = (int) (height * scale + 0.5);
		post(new LayoutRefreshTask(this));
	}

	/** The Android view takes its own touches, so script input is not passed on. */
	public void handleInput(PoolItem item) {
	}

	/** The Android view draws itself above the screen. */
	public void paint(Graphics graphics) {
	}

	public void pause() {
		post(new ClearFocusTask(this));
	}

	public void resume() {
		post(new Runnable() {
			public void run() {
				// The parent check lets resume run more than once; addView would throw for a view
				// that already has a parent.
				if (view.getParent() == null) {
					M2ActiveClient.activeClient.rootLayout.addView(view, params);
				}
			}
		});
		// This is posted after the add, so the view is shown only once it is in the layout.
		post(new ShowViewTask(this));
	}

	public void destroy() {
		// Hiding is queued before removal. The parent check lets destroy run twice, or before any
		// resume, without error.
		post(new HideViewTask(this));
		post(new Runnable() {
			public void run() {
				if (view.getParent() != null) {
					M2ActiveClient.activeClient.rootLayout.removeView(view);
				}
			}
		});
	}

	public Object callScript(String function, Object[] args) {
		// The wrapped view must implement ScriptInvoker, or the cast fails; MapWrapper overrides
		// this method for its MapView.
		return ((ScriptInvoker) view).invoke(function, args);
	}
}
