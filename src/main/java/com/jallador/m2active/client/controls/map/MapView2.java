/*
 * Exposes a native map view to scripts. Registration defines a MapView class with View as its
 * parent, and the constructor asks the platform for a native MapView built from a center
 * Coordinate and a radius. The POI methods and moveTo each end in peer.callScript under their own
 * name. Each registered function object checks the argument count, casts the arguments and calls
 * the matching Java method. The two properties are written through to the peer and are not kept on
 * this object.
 */
package com.jallador.m2active.client.controls.map;

import a.a.a.a.h;
import a.a.a.a.i;

import com.jallador.m2active.client.controls.PeeredView;
import com.jallador.m2active.client.platform.Platform;

public class MapView2 extends PeeredView {

	public static final void register() {
		if (Platform.getInstance().getPlatform().supportsNativeView("MapView")) {
			registerClass("MapView", MapView2.class);
			registerParent("View");

			registerMethod("addPOI", new AddPoiFn());
			registerMethod("moveTo", new MoveToFn());
			registerMethod("removePOI", new RemovePoiFn());
			registerMethod("selectPOI", new SelectPoiFn());
			registerMethod("deselectPOI", new DeselectPoiFn());
			registerMethod("newNativeMapView", new NewMapViewFn());

			registerLocalProperty("showCurrentLocation");
			registerLocalProperty("currentLocationImage");

			commitClass();
		}
	}

	/**
	 * The center and radius are passed to getNativeView in an Object array, and the resulting
	 * native view goes to the PeeredView constructor.
	 */
	public MapView2(Coordinate center, Double radius) {
		super("MapView", Platform.getInstance().getPlatform().getNativeView("MapView", new Object[] {
			center, radius }));
	}

	/**
	 * Each of the four POI methods wraps its single argument in a one-element array and forwards
	 * it under its own name. Nothing is checked or recorded on this side.
	 */
	public void addPOI(POI poi) {

		Object[] args = new Object[] {
			poi
		};

		peer.callScript("addPOI", args);
	}

	public void removePOI(POI poi) {

		Object[] args = new Object[] {
			poi
		};

		peer.callScript("removePOI", args);
	}
	
	public void selectPOI(POI poi) {

		Object[] args = new Object[] {
			poi
		};

		peer.callScript("selectPOI", args);
	}

	public void deselectPOI(POI poi) {

		Object[] args = new Object[] {
			poi
		};

		peer.callScript("deselectPOI", args);
	}

	public void moveTo(Coordinate center, Double radius) {

		Object[] args = new Object[] {
			center, radius
		};

		peer.callScript("moveTo", args);
	}

	/**
	 * Setting showCurrentLocation boxes the flag and forwards it at once. Other boolean names fall
	 * back to the parent class.
	 */
	protected boolean localSet(String name, boolean val) {

		if (name == "showCurrentLocation") {
			Object[] args = new Object[] {
				new Boolean(val)
			};

			peer.callScript("showCurrentLocation", args);
			return true;
		}

		return super.localSet(name, val);
	}

	protected boolean localSet(String name, String val) {

		// Only currentLocationImage is handled here, and the string is passed as it is, including
		// null.
		if (name == "currentLocationImage") {
			Object[] args = new Object[] {
				val
			};

			peer.callScript("currentLocationImage", args);
			return true;
		}

		return super.localSet(name, val);
	}

	private final static class AddPoiFn implements i {

		public int a(h args, int nargs) {

			// Two arguments means the receiver, cast to MapView2 at index 0, plus one POI at index
			// 1.
			if (2 != nargs) {
				throw new RuntimeException("Incorrect number of arguments, expecting only 'self'");
			}

			MapView2 self = (MapView2) args.a(0);
			POI poi = (POI) args.a(1);
			self.addPOI(poi);
			return 0;
		}
	}
	
	private final static class SelectPoiFn implements i {

		public int a(h args, int nargs) {

			if (2 != nargs) {
				throw new RuntimeException("Incorrect number of arguments, expecting only 'self'");
			}

			MapView2 self = (MapView2) args.a(0);
			POI poi = (POI) args.a(1);
			self.selectPOI(poi);
			return 0;
		}
	}

	private final static class RemovePoiFn implements i {

		public int a(h args, int nargs) {

			if (2 != nargs) {
				throw new RuntimeException("Incorrect number of arguments, expecting only 'self'");
			}

			MapView2 self = (MapView2) args.a(0);
			POI poi = (POI) args.a(1);
			self.removePOI(poi);
			return 0;
		}
	}

	private final static class DeselectPoiFn implements i {

		public int a(h args, int nargs) {

			if (2 != nargs) {
				throw new RuntimeException("Incorrect number of arguments, expecting only 'self'");
			}

			MapView2 self = (MapView2) args.a(0);
			POI poi = (POI) args.a(1);
			self.deselectPOI(poi);
			return 0;
		}
	}
	
	private final static class MoveToFn implements i {

		public int a(h args, int nargs) {

			// Three arguments are expected: self, center and radius. The radius must be a Double
			// object, and any other type fails the cast.
			if (3 != nargs) {
				throw new RuntimeException("Incorrect number of arguments, expecting center, radius");
			}

			MapView2 self = (MapView2) args.a(0);
			Coordinate center = (Coordinate) args.a(1);
			Double radius = (Double) args.a(2);
			self.moveTo(center, radius);
			return 0;
		}
	}

	private final static class NewMapViewFn implements i {

		public int a(h args, int nargs) {

			// Unlike the instance functions, this one takes no self, so center and radius sit at
			// indices 0 and 1. The new view is passed to args.a and 1 is returned.
			if (2 != nargs) {
				throw new RuntimeException("Incorrect number of arguments, expecting 'center', 'radius'");
			}

			Coordinate center = (Coordinate) args.a(0);
			Double radius = (Double) args.a(1);
			MapView2 result = new MapView2(center, radius);
			args.a(result);
			return 1;
		}
	}
}
