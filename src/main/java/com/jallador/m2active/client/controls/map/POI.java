/*
 * A point of interest for a map, holding a position, texts, an anchor and callout images, and
 * passing user events on to a script delegate. Scripts create it through the registered "new"
 * function and read or write some of its fields by name. poiClicked and poiStateChanged pass this
 * POI to the delegate through runMethodOnMainThread.
 */
package com.jallador.m2active.client.controls.map;

import a.a.a.a.b_2;
import a.a.a.a.h;
import a.a.a.a.i;

import com.jallador.m2active.client.runtime.BaseOperation;
import com.jallador.m2active.client.controls.ImageManager;
import com.jallador.m2active.client.platform.Platform;

public class POI extends BaseOperation {

	private b_2 delegate;
	public Coordinate position;
	public String title;
	public String subtitle;
	public String detail;

	/**
	 * Starts at 0 and changes only through poiStateChanged.
	 */
	public int state = 0;

	public double anchorX = 0.5;
	public double anchorY = 1.0;

	public String leftCalloutImage = null;
	public String rightCalloutImage = null;

	public Object userData = null;

	protected POI() {
		super("POI");
	}

	public static final void register() {
		if (Platform.getInstance().getPlatform().supportsNativeView("MapView")) {
			registerClass("POI", POI.class);
			registerLocalProperty("title");
			registerLocalProperty("delegate");
			registerLocalProperty("anchorX");
			registerLocalProperty("anchorY");
			registerLocalProperty("leftCalloutImage");
			registerLocalProperty("rightCalloutImage");

			registerMethod("new", new NewPoiFn());

			commitClass();
		}
	}

	/**
	 * Only six names are readable here. Position, subtitle, detail and state are not listed and
	 * fall through to the parent class.
	 */
	protected Object localGet(String name) {

		if (name == "title") {
			return title;
		} else if (name == "delegate") {
			return delegate;
		} else if (name == "anchorX") {
			return new Double(anchorX);
		} else if (name == "anchorY") {
			return new Double(anchorY);
		} else if (name == "leftCalloutImage") {
			return leftCalloutImage;
		} else if (name == "rightCalloutImage") {
			return rightCalloutImage;
		} else {
			return super.localGet(name);
		}
	}

	protected boolean localSet(String name, String val) {

		if (name == "leftCalloutImage") {
			if (val != null && val.startsWith("res://")) {
				ImageManager.getInstance().loadImage(null, val, null);
				leftCalloutImage = val.substring(6);
			} else {
				leftCalloutImage = val;
			}
			return true;
		} else if (name == "rightCalloutImage") {
			if (val != null && val.startsWith("res://")) {
				ImageManager.getInstance().loadImage(null, val, null);
				rightCalloutImage = val.substring(6);
			} else {
				rightCalloutImage = val;
			}
			return true;
		} else if (name == "title") {
			title = val;
			return true;
		} else {
			return super.localSet(name, val);
		}
	}

	protected boolean localSet(String name, double val) {

		if (name == "anchorX") {
			anchorX = val;
			return true;
		} else if (name == "anchorY") {
			anchorY = val;
			return true;
		} else {
			return super.localSet(name, val);
		}
	}

	protected boolean localSet(String name, Object val) {

		if (name == "delegate") {
			delegate = (b_2) val;
			return true;
		} else {
			return super.localSet(name, val);
		}
	}
	
	public void poiClicked() {
		Object[] args = new Object[] {this};
		runMethodOnMainThread(this.delegate, "poiClicked", args);
	}
	
	public void poiStateChanged(int newState) {
		this.state = newState;
		// The delegate receives the POI first and then the new state as a Double. The field is set
		// before the call is made.
		Object[] args = new Object[] {this, new Double(newState)};
		runMethodOnMainThread(this.delegate, "poiStateChanged", args);
	}

	private final static class NewPoiFn implements i {

		public int a(h args, int nargs) {

			// Three arguments give position, title and subtitle at indices 0 to 2. A fourth, when
			// present, sets detail, which otherwise stays null.
			if (3 != nargs && 4 != nargs) {
				throw new RuntimeException("Incorrect number of arguments, expecting only 'self'");
			}

			POI result = new POI();

			result.position = (Coordinate) args.a(0);
			result.title = (String) args.a(1);
			result.subtitle = (String) args.a(2);

			if (4 == nargs) {
				result.detail = (String) args.a(3);
			}

			args.a(result);
			return 1;
		}
	}
}
